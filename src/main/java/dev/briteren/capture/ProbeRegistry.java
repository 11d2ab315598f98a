/*
 * Process-wide ConcurrentHashMap from UUID to marker. register and updateRoot both overwrite any
 * existing entry. markers returns the map's live values view, not a copy.
 */
package dev.briteren.capture;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ProbeRegistry {
  private static final Map<UUID, ProbeMarker> ROOTS = new ConcurrentHashMap<>();

  private ProbeRegistry() {}

  static void register(UUID id, ProbeMarker marker) {
    ROOTS.put(id, marker);
  }

  static void updateRoot(UUID id, ProbeMarker marker) {
    ROOTS.put(id, marker);
  }

  static void remove(UUID id) {
    ROOTS.remove(id);
  }

  static ProbeMarker marker(UUID id) {
    return ROOTS.get(id);
  }

  static Collection<ProbeMarker> markers() {
    return ROOTS.values();
  }
}
