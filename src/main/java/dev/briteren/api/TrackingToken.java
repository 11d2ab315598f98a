package dev.briteren.api;

/**
 * The 128-bit token of one probe: the most and least significant bits of its UUID.
 */
public record TrackingToken(long high, long low) {}
