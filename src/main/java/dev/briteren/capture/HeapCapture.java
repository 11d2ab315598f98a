/*
 * Marks objects so their holding paths can be found in a heap dump. track registers a marker that
 * holds the target only weakly and returns the marker's UUID bits as a token. addOwner swaps the
 * registered marker for a copy with one more owner marker, whose references are to be skipped.
 * take copies the registered markers, writes a dump of live objects to a fresh file, and hands the
 * dump, markers and owners to a newly started worker client. Tracking and owners therefore count
 * only if they are set up before take; path then queries that one worker, and close stops it and
 * deletes the dump.
 */
package dev.briteren.capture;

import com.sun.management.HotSpotDiagnosticMXBean;
import dev.briteren.api.EdgeKey;
import dev.briteren.api.MappingSet;
import dev.briteren.api.PathReport;
import dev.briteren.api.TrackingToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class HeapCapture implements AutoCloseable {
  private final Path dump;
  private final MatWorkerClient client;
  private final MappingSet mappings;

  private HeapCapture(Path dump, MatWorkerClient client, MappingSet mappings) {
    this.dump = dump;
    this.client = client;
    this.mappings = mappings;
  }

  /**
   * The token is the same 128 bits that the marker stores as tokenHigh and tokenLow, so the worker
   * can match a marker in the dump to a requested token.
   */
  public static TrackingToken track(Object target) {
    UUID id = UUID.randomUUID();
    ProbeRegistry.register(id, marker(id, target, null, null, null, null, -1));
    return new TrackingToken(id.getMostSignificantBits(), id.getLeastSignificantBits());
  }

  /**
   * The owner's references through the selector are left out of every path: ALL or null for all,
   * FIELD with the field's readable name, ARRAY_ELEMENT with an index.
   */
  public static void addOwner(
      TrackingToken target,
      Object owner,
      String selectorKind,
      String selectorName,
      int selectorArrayIndex) {
    UUID id = new UUID(target.high(), target.low());
    ProbeMarker tracked = ProbeRegistry.marker(id);
    // Builds a new array one slot longer instead of changing the registered marker's array in
    // place.
    ProbeMarker[] owners =
        Arrays.copyOf(tracked.ownerMarkers, tracked.ownerMarkers.length + 1);
    // The owner marker gets a fresh id that is never returned, and it points back at the tracked
    // marker through its tracked array.
    owners[owners.length - 1] =
        marker(
            UUID.randomUUID(),
            owner,
            null,
            new ProbeMarker[] {tracked},
            selectorKind,
            selectorName,
            selectorArrayIndex);
    // The replacement copies the token bits, so the caller's existing token still finds the
    // marker.
    ProbeRegistry.updateRoot(
        id,
        new ProbeMarker(
            tracked.tokenHigh,
            tracked.tokenLow,
            tracked.target,
            owners,
            tracked.trackedMarkers,
            tracked.selectorKind,
            tracked.selectorName,
            tracked.selectorArrayIndex));
  }

  public static void release(TrackingToken target) {
    // Drops the marker from the registry, so later captures report NOT_FOUND even while the object
    // is still reachable.
    ProbeRegistry.remove(new UUID(target.high(), target.low()));
  }

  public static HeapCapture take(MappingSet mappings) {
    // Snapshot taken before the dump, so markers registered after this point are not sent to the
    // worker.
    List<ProbeMarker> targets = List.copyOf(ProbeRegistry.markers());
    HeapCapture capture = new HeapCapture(tempDump(), MatWorkerClient.start(), mappings);
    boolean opened = false;
    try {
      // With live set to true, dumpHeap writes only reachable objects, so a target kept by nothing
      // but its weak marker is absent from the dump.
      ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
          .dumpHeap(capture.dump.toString(), true);
      // Owner markers from every target are flattened into a single array and sent apart from the
      // targets.
      capture.client.open(
          capture.dump,
          targets.toArray(ProbeMarker[]::new),
          targets.stream()
              .flatMap(marker -> Arrays.stream(marker.ownerMarkers))
              .toArray(ProbeMarker[]::new),
          mappings);
      // Set only after open succeeds; any exception before this leaves the flag false, so finally
      // stops the worker and deletes a partly written dump.
      opened = true;
      return capture;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      if (!opened) {
        capture.close();
      }
    }
  }

  /**
   * Ignored edges are keys from an earlier report of this capture, to ask for the next path.
   */
  public PathReport path(TrackingToken target, Collection<EdgeKey> ignored) {
    return client.path(target, ignored, mappings);
  }

  @Override
  public void close() {
    // The client is closed before the delete, so a failing delete still leaves the worker stopped.
    client.close();
    try {
      Files.deleteIfExists(dump);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static ProbeMarker marker(
      UUID id,
      Object target,
      ProbeMarker[] ownerMarkers,
      ProbeMarker[] trackedMarkers,
      String selectorKind,
      String selectorName,
      int selectorArrayIndex) {
    return new ProbeMarker(
        id.getMostSignificantBits(),
        id.getLeastSignificantBits(),
        new WeakReference<>(target),
        ownerMarkers,
        trackedMarkers,
        selectorKind,
        selectorName,
        selectorArrayIndex);
  }

  /**
   * A fresh path, as dumpHeap refuses to overwrite a file.
   */
  private static Path tempDump() {
    try {
      // createTempFile picks an unused name in the temp directory; deleting the file keeps only
      // the name.
      Path dump = Files.createTempFile("briteren", ".hprof");
      Files.delete(dump);
      return dump;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
