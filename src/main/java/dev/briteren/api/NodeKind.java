package dev.briteren.api;

/**
 * An instance, an object array, or a class holding references through its static fields.
 */
public enum NodeKind {
  OBJECT,
  ARRAY,
  CLASS
}
