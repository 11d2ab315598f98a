/*
 * One heap object on a path, with its class names, sizes and the GC root kinds that hold it.
 */
package dev.briteren.api;

import java.util.List;

public record PathNode(
    int id,
    long address,
    NodeKind kind,
    String runtimeClassName,
    String displayClassName,
    String displayName,
    long shallowSize,
    long retainedSize,
    List<String> roots) {}
