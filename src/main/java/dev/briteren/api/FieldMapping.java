/*
 * Pairs a runtime class and field with readable names for display.
 */
package dev.briteren.api;

public record FieldMapping(
    String readableClass, String readableField, String runtimeClass, String runtimeField) {}
