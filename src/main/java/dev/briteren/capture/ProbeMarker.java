/*
 * Holds one probe: a token stored as two 64-bit halves, a weak reference to the probed object so
 * the marker does not keep it reachable, owner and tracked marker arrays, and an owner selector.
 * MatWorkerClient.open sends the token halves, plus the selector for owners.
 */
package dev.briteren.capture;

import java.lang.ref.WeakReference;

public final class ProbeMarker {
  public final long tokenHigh;
  public final long tokenLow;
  public final WeakReference<Object> target;
  public final ProbeMarker[] ownerMarkers;
  public final ProbeMarker[] trackedMarkers;
  public final String selectorKind;
  public final String selectorName;
  public final int selectorArrayIndex;

  ProbeMarker(
      long tokenHigh,
      long tokenLow,
      WeakReference<Object> target,
      ProbeMarker[] ownerMarkers,
      ProbeMarker[] trackedMarkers,
      String selectorKind,
      String selectorName,
      int selectorArrayIndex) {
    this.tokenHigh = tokenHigh;
    this.tokenLow = tokenLow;
    this.target = target;
    // Null arrays become empty ones, so loops over them need no null checks.
    this.ownerMarkers = ownerMarkers == null ? new ProbeMarker[0] : ownerMarkers;
    this.trackedMarkers = trackedMarkers == null ? new ProbeMarker[0] : trackedMarkers;
    this.selectorKind = selectorKind;
    this.selectorName = selectorName;
    this.selectorArrayIndex = selectorArrayIndex;
  }
}
