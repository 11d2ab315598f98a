package dev.briteren.api;

public enum PathStatus {
  FOUND,
  /** The dump holds no live target for the token: it was collected, or no probe has it. */
  NOT_FOUND,
  /**
   * The target is in the dump, but no path reaches it once weak references, expected owners'
   * references and ignored edges are left out.
   */
  UNREACHABLE,
  MAT_UNAVAILABLE,
  PARSE_FAILED,
  WORKER_FAILED,
  TIMEOUT,
  CANCELLED
}
