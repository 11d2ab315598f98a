/*
 * Runs real captures against the MatWorkerStub, which is started in a child JVM that uses this
 * JVM's java binary and class path. All probes are registered before the single take, one for each
 * situation: a target held in HELD, one released, one held by nothing, one held only by an
 * expected owner, one held by both an owner's field and HELD, and one reachable through two fields
 * of the same holder. Each test then asks the shared capture for a path and checks its status or
 * the runtime names of the last edges.
 */
package dev.briteren.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.briteren.api.FieldMapping;
import dev.briteren.api.MappingSet;
import dev.briteren.api.PathEdge;
import dev.briteren.api.PathReport;
import dev.briteren.api.PathStatus;
import dev.briteren.api.TrackingToken;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Targets live in fields: a local of the thread that takes the dump would itself be a GC root.
 */
final class HeapCaptureTest {
  static final class Holder {
    Object first;
    Object second;
  }

  static final List<Object> HELD = new ArrayList<>();
  static final Holder OWNED = new Holder();
  static final Holder OWNED_FIELD = new Holder();
  static final Holder TWICE = new Holder();
  static TrackingToken listed;
  static TrackingToken released;
  static TrackingToken dropped;
  static TrackingToken owned;
  static TrackingToken ownedField;
  static TrackingToken twice;
  static HeapCapture capture;

  @BeforeAll
  static void takeCapture() {
    // Set before take, because starting the worker client reads this command; closeCapture clears
    // it again.
    System.setProperty(
        "briteren.mat.worker.command",
        Path.of(System.getProperty("java.home"), "bin", "java")
            + " -cp "
            + System.getProperty("java.class.path")
            + " dev.briteren.matworker.MatWorkerStub");
    HELD.add(new Object());
    HELD.add(new Object());
    listed = HeapCapture.track(HELD.get(0));
    released = HeapCapture.track(HELD.get(1));
    // HELD[1] still keeps this object alive, so its NOT_FOUND shows that the registry, not
    // reachability, decides what the worker sees.
    HeapCapture.release(released);
    // Nothing but the weak marker refers to this object, so the live dump leaves it out.
    dropped = HeapCapture.track(new Object());
    OWNED.first = new Object();
    owned = HeapCapture.track(OWNED.first);
    // ALL skips every reference out of OWNED, and OWNED.first is the only strong holder, so the
    // result is UNREACHABLE.
    HeapCapture.addOwner(owned, OWNED, "ALL", null, -1);
    // Stored at HELD[2] as well, so a path remains once OWNED_FIELD's first field is skipped.
    HELD.add(OWNED_FIELD.first = new Object());
    ownedField = HeapCapture.track(OWNED_FIELD.first);
    // The owner names the field by its readable name primary; the stub matches it through the
    // Holder mapping below, which maps runtime first to primary.
    HeapCapture.addOwner(ownedField, OWNED_FIELD, "FIELD", "primary", -1);
    // The same object sits in both fields, so ignoring one field edge leaves the other field as
    // the next path.
    TWICE.first = TWICE.second = new Object();
    twice = HeapCapture.track(TWICE.first);
    capture =
        HeapCapture.take(
            new MappingSet(
                List.of(
                    new FieldMapping("Readable", "held", HeapCaptureTest.class.getName(), "HELD"),
                    new FieldMapping("Holder", "primary", Holder.class.getName(), "first"))));
  }

  @AfterAll
  static void closeCapture() {
    // Stops the worker and deletes the dump file after every test has used the shared capture.
    capture.close();
    System.clearProperty("briteren.mat.worker.command");
  }

  @Test
  void findsThePathFromARootThroughFieldsAndElements() {
    PathReport report = capture.path(listed, List.of());
    assertEquals(PathStatus.FOUND, report.status());
    assertFalse(report.nodes().get(0).roots().isEmpty());
    // The path ends with HeapCaptureTest's static HELD, then ArrayList's elementData array, then
    // element 0.
    assertEquals(List.of("HELD", "elementData", "[0]"), lastNames(report, 3));
  }

  @Test
  void releasedOrCollectedTargetsAreNotFound() {
    assertEquals(PathStatus.NOT_FOUND, capture.path(released, List.of()).status());
    assertEquals(PathStatus.NOT_FOUND, capture.path(dropped, List.of()).status());
  }

  @Test
  void expectedOwnersReferencesAreLeftOut() {
    assertEquals(PathStatus.UNREACHABLE, capture.path(owned, List.of()).status());
    // Without the owner, the shorter path runs through OWNED_FIELD.first.
    assertEquals(
        List.of("HELD", "elementData", "[2]"), lastNames(capture.path(ownedField, List.of()), 3));
  }

  @Test
  void anIgnoredEdgeGivesTheNextPath() {
    PathReport first = capture.path(twice, List.of());
    PathEdge last = first.edges().get(first.edges().size() - 1);
    // Ignores only the final field edge (first or second), so the next shortest path still leaves
    // the TWICE holder but through the other field.
    PathReport next = capture.path(twice, List.of(last.key()));
    assertEquals("TWICE", lastNames(first, 2).get(0));
    assertEquals("TWICE", lastNames(next, 2).get(0));
    assertNotEquals(last.runtimeName(), lastNames(next, 1).get(0));
  }

  @Test
  void mappingsGiveReadableNames() {
    PathReport report = capture.path(listed, List.of());
    // Nodes number one more than edges; with e edges, the HELD edge is edges[e-3] and its source,
    // the test class, is nodes[e-3] = nodes[size-4].
    assertEquals("Readable", report.nodes().get(report.nodes().size() - 4).displayClassName());
    assertEquals("held", report.edges().get(report.edges().size() - 3).displayName());
  }

  private static List<String> lastNames(PathReport report, int count) {
    List<PathEdge> edges = report.edges();
    // subList throws if the report has fewer than count edges, as an empty NOT_FOUND report would.
    return edges.subList(edges.size() - count, edges.size()).stream()
        .map(PathEdge::runtimeName)
        .toList();
  }
}
