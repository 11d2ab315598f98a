/*
 * Looks up readable names by scanning the mapping list in order, so the first matching entry wins
 * when entries repeat.
 */
package dev.briteren.api;

import java.util.List;

/**
 * Names without a mapping are shown as their runtime names.
 */
public record MappingSet(List<FieldMapping> fieldMappings) {
  /**
   * Matches on the class alone, so any of the class's field mappings supplies its readable class
   * name.
   */
  public String displayClass(String runtimeClass) {
    return fieldMappings.stream()
        .filter(mapping -> mapping.runtimeClass().equals(runtimeClass))
        .map(FieldMapping::readableClass)
        .findFirst()
        .orElse(runtimeClass);
  }

  /**
   * Both names must match: with ("Cache","entries","a","f"), field a.f shows as entries while a.g
   * stays g.
   */
  public String displayField(String runtimeClass, String runtimeField) {
    return fieldMappings.stream()
        .filter(mapping -> mapping.runtimeClass().equals(runtimeClass))
        .filter(mapping -> mapping.runtimeField().equals(runtimeField))
        .map(FieldMapping::readableField)
        .findFirst()
        .orElse(runtimeField);
  }
}
