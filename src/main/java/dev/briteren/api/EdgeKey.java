/*
 * Identifies one reference by source id, runtime name and target id.
 */
package dev.briteren.api;

public record EdgeKey(int sourceId, String runtimeReferenceName, int targetId) {}
