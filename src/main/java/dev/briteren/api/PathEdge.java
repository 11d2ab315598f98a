/*
 * One reference on a path; its key can be sent back as ignored.
 */
package dev.briteren.api;

public record PathEdge(EdgeKey key, String runtimeName, String displayName, ReferenceKind kind) {}
