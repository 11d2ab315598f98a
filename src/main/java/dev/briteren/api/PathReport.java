package dev.briteren.api;

import java.util.List;

/**
 * Nodes run from the GC root to the target, and edges between them in the same order.
 */
public record PathReport(
    PathStatus status,
    List<PathNode> nodes,
    List<PathEdge> edges,
    List<String> warnings,
    MappingSet mappings) {}
