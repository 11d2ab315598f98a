/*
 * Puts a StringBuilder into a static list, tracks it, takes a capture with no mappings and prints
 * the report's status. It then prints each node's display class and roots, followed by the display
 * name of the edge that leaves it.
 */
package dev.briteren.example;

import dev.briteren.api.MappingSet;
import dev.briteren.api.PathNode;
import dev.briteren.api.PathReport;
import dev.briteren.api.TrackingToken;
import dev.briteren.capture.HeapCapture;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks an object kept in a static list and prints the path that holds it.
 */
final class Example {
  static final List<Object> CACHE = new ArrayList<>();

  public static void main(String[] args) {
    CACHE.add(new StringBuilder("cached"));
    TrackingToken token = HeapCapture.track(CACHE.get(0));
    // Closing the capture stops the worker and deletes the dump, even if printing fails.
    try (HeapCapture capture = HeapCapture.take(new MappingSet(List.of()))) {
      PathReport report = capture.path(token, List.of());
      System.out.println(report.status());
      for (int i = 0; i < report.nodes().size(); i++) {
        PathNode node = report.nodes().get(i);
        System.out.println("  " + node.displayClassName() + " " + node.roots());
        // Edges number one fewer than nodes, so the target, printed last, gets no edge line.
        if (i < report.edges().size()) {
          System.out.println("    ." + report.edges().get(i).displayName());
        }
      }
    }
  }
}
