package dev.briteren.api;

/**
 * The worker follows strong references only.
 */
public enum ReferenceKind {
  STRONG
}
