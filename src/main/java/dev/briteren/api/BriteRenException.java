/*
 * Unchecked failure that carries a PathStatus, so callers can tell which stage failed as well as
 * reading the message and optional cause.
 */
package dev.briteren.api;

public final class BriteRenException extends RuntimeException {
  private final PathStatus status;

  public BriteRenException(PathStatus status, String message) {
    this(status, message, null);
  }

  public BriteRenException(PathStatus status, String message, Throwable cause) {
    super(message, cause);
    this.status = status;
  }

  public PathStatus status() {
    return status;
  }
}
