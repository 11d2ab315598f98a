/*
 * Runs an external heap-analysis worker process and talks to it with one JSON object per line.
 * start builds the launch command from system properties and starts the process, with its stderr
 * going to this JVM's stderr. open sends the dump path, target and owner tokens, and field
 * mappings. path asks for a reference path to one token and turns the reply into PathNode and
 * PathEdge values using the mappings for display names. Every call goes through exchange, which
 * writes one request line and then waits, with a timeout, for one reply line; close asks the
 * worker to stop and then ends the process.
 */
package dev.briteren.capture;

import dev.briteren.api.EdgeKey;
import dev.briteren.api.FieldMapping;
import dev.briteren.api.BriteRenException;
import dev.briteren.api.MappingSet;
import dev.briteren.api.NodeKind;
import dev.briteren.api.PathEdge;
import dev.briteren.api.PathNode;
import dev.briteren.api.PathReport;
import dev.briteren.api.PathStatus;
import dev.briteren.api.ReferenceKind;
import dev.briteren.api.TrackingToken;
import dev.briteren.protocol.JsonProtocol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class MatWorkerClient implements AutoCloseable {
  /**
   * Shared cached pool that runs the blocking readLine calls. Its threads are daemons, so a read
   * left blocked after a timeout does not keep the JVM alive.
   */
  private static final ExecutorService IO_EXECUTOR =
      Executors.newCachedThreadPool(
          runnable -> {
            Thread thread = new Thread(runnable, "briteren-mat-worker-io");
            thread.setDaemon(true);
            return thread;
          });
  private final Process process;
  /**
   * Writes UTF-8 requests to the worker's standard input.
   */
  private final BufferedWriter input;
  /**
   * Reads UTF-8 replies from the worker's standard output.
   */
  private final BufferedReader output;

  private MatWorkerClient(Process process) {
    this.process = process;
    this.input =
        new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
    this.output =
        new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
  }

  /**
   * An IOException from launching becomes MAT_UNAVAILABLE and carries the full command;
   * configuration errors come straight from command().
   */
  static MatWorkerClient start() {
    List<String> command = command();
    try {
      Process process =
          new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      return new MatWorkerClient(process);
    } catch (IOException e) {
      throw new BriteRenException(
          PathStatus.MAT_UNAVAILABLE, "Unable to start MAT worker: " + command, e);
    }
  }

  /**
   * An explicit command property wins. Otherwise the runtime directory is used, for example
   * "/opt/mat" on Linux gives [/opt/mat/MemoryAnalyzer, -application,
   * dev.briteren.matworker.application, -nosplash]. If neither is set, MAT_UNAVAILABLE is thrown.
   */
  private static List<String> command() {
    String configured = System.getProperty("briteren.mat.worker.command");
    if (configured != null && !configured.isBlank()) {
      return splitCommand(configured);
    }
    String runtime = System.getProperty("briteren.mat.runtime");
    if (runtime != null && !runtime.isBlank()) {
      Path root = Path.of(runtime);
      // Any os.name containing "win", in any case, selects the .exe launcher.
      String executable =
          System.getProperty("os.name", "").toLowerCase().contains("win")
              ? "MemoryAnalyzer.exe"
              : "MemoryAnalyzer";
      List<String> command =
          new ArrayList<>(
              List.of(
                  root.resolve(executable).toString(),
                  "-application",
                  "dev.briteren.matworker.application",
                  "-nosplash"));
      // Boolean.getBoolean is true only when the property's value is "true", ignoring case.
      if (Boolean.getBoolean("briteren.mat.consoleLog")) {
        command.add("-consoleLog");
      }
      return command;
    }
    throw new BriteRenException(
        PathStatus.MAT_UNAVAILABLE,
        "MAT worker is not configured; set -Dbriteren.mat.worker.command or -Dbriteren.mat.runtime");
  }

  /**
   * Splits on whitespace outside quotes, and the quote marks themselves are dropped. The other
   * kind of quote inside a quoted run is kept, so `run "my file" 'a"b'` yields [run, my file,
   * a"b]. An unclosed quote runs to the end of the string, and an empty quoted pair adds no token.
   */
  private static List<String> splitCommand(String command) {
    List<String> parts = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean quoted = false;
    char quote = 0;
    for (int i = 0; i < command.length(); i++) {
      char c = command.charAt(i);
      if (c == '\'' || c == '"') {
        if (quoted && c == quote) {
          quoted = false;
        } else if (!quoted) {
          quoted = true;
          quote = c;
        } else {
          current.append(c);
        }
      } else if (Character.isWhitespace(c) && !quoted) {
        if (current.length() > 0) {
          parts.add(current.toString());
          current.setLength(0);
        }
      } else {
        current.append(c);
      }
    }
    if (current.length() > 0) {
      parts.add(current.toString());
    }
    // A blank command, or one with only quotes, would leave nothing to start.
    if (parts.isEmpty()) {
      throw new BriteRenException(PathStatus.MAT_UNAVAILABLE, "Empty MAT worker command");
    }
    return parts;
  }

  /**
   * Tokens are sent as unsigned decimal strings, so a half of -1L is sent as
   * "18446744073709551615". Null owner selectors are replaced by "ALL" and "" because Map.of
   * rejects null values.
   */
  void open(Path dump, ProbeMarker[] targets, ProbeMarker[] owners, MappingSet mappings) {
    Map<String, Object> request = new HashMap<>();
    request.put("op", "open");
    request.put("version", 1);
    request.put("dump", dump.toAbsolutePath().toString());
    List<Object> targetList = new ArrayList<>();
    for (ProbeMarker target : targets) {
      targetList.add(
          Map.of(
              "high", Long.toUnsignedString(target.tokenHigh),
              "low", Long.toUnsignedString(target.tokenLow)));
    }
    request.put("targets", targetList);

    List<Object> ownerList = new ArrayList<>();
    for (ProbeMarker owner : owners) {
      ownerList.add(
          Map.of(
              "high", Long.toUnsignedString(owner.tokenHigh),
              "low", Long.toUnsignedString(owner.tokenLow),
              "kind", owner.selectorKind == null ? "ALL" : owner.selectorKind,
              "name", owner.selectorName == null ? "" : owner.selectorName,
              "index", owner.selectorArrayIndex));
    }
    request.put("owners", ownerList);

    List<Object> fieldMappings = new ArrayList<>();
    // Map.of throws if any mapping part is null.
    for (FieldMapping mapping : mappings.fieldMappings()) {
      fieldMappings.add(
          Map.of(
              "readableClass", mapping.readableClass(),
              "readableField", mapping.readableField(),
              "runtimeClass", mapping.runtimeClass(),
              "runtimeField", mapping.runtimeField()));
    }
    request.put("fieldMappings", fieldMappings);

    Map<String, Object> response = exchange(request);
    String status = string(response, "status");
    // Any status other than OPEN fails. The thrown status is the reply's own status if it names a
    // PathStatus, otherwise PARSE_FAILED.
    if (!"OPEN".equals(status)) {
      throw failure(response, PathStatus.PARSE_FAILED, "MAT worker failed to open dump");
    }
  }

  /**
   * Each ignored edge is sent as source, target and name, the same fields this method puts into
   * each EdgeKey it returns. The mappings only rename classes and fields in the reply and are not
   * sent.
   */
  PathReport path(
      TrackingToken target, Collection<EdgeKey> ignored, MappingSet mappings) {
    List<Object> ignoredJson = new ArrayList<>();
    for (EdgeKey edge : ignored) {
      ignoredJson.add(
          Map.of(
              "source", edge.sourceId(),
              "target", edge.targetId(),
              "name", edge.runtimeReferenceName()));
    }
    Map<String, Object> request =
        Map.of(
            "op", "path",
            "targetHigh", Long.toUnsignedString(target.high()),
            "targetLow", Long.toUnsignedString(target.low()),
            "ignored", ignoredJson);
    Map<String, Object> response = exchange(request);
    // A missing status reads as "", which no constant matches, so it falls back to WORKER_FAILED.
    PathStatus status = enumValue(PathStatus.class, string(response, "status"), PathStatus.WORKER_FAILED);
    List<String> warnings = strings(response.get("warnings"));
    List<PathNode> nodes = new ArrayList<>();
    // Nodes are indexed by id so edges can find their source node's class. A node with no id gets
    // 0.
    Map<Integer, PathNode> byId = new HashMap<>();
    for (Object raw : list(response.get("nodes"))) {
      Map<String, Object> node = map(raw);
      int id = integer(node, "id");
      String runtimeClass = string(node, "runtimeClass");
      String displayClass = mappings.displayClass(runtimeClass);
      PathNode value =
          new PathNode(
              id,
              longValue(node, "address"),
              enumValue(NodeKind.class, string(node, "kind"), NodeKind.OBJECT),
              runtimeClass,
              displayClass,
              stringOr(node, "displayName", runtimeClass),
              longValue(node, "shallow"),
              longValue(node, "retained"),
              strings(node.get("roots")));
      nodes.add(value);
      byId.put(id, value);
    }

    List<PathEdge> edges = new ArrayList<>();
    for (Object raw : list(response.get("edges"))) {
      Map<String, Object> edge = map(raw);
      int source = integer(edge, "source");
      int targetId = integer(edge, "target");
      String runtimeName = string(edge, "name");
      PathNode sourceNode = byId.get(source);
      String declaringClass = stringOr(edge, "declaringClass", "");
      // If the edge names no declaring class, the source node's runtime class is used instead. If
      // that is also unknown, the raw reference name is shown unchanged.
      String fieldClass =
          declaringClass.isEmpty() && sourceNode != null
              ? sourceNode.runtimeClassName()
              : declaringClass;
      String displayName =
          fieldClass.isEmpty() ? runtimeName : mappings.displayField(fieldClass, runtimeName);
      EdgeKey key = new EdgeKey(source, runtimeName, targetId);
      edges.add(
          new PathEdge(
              key,
              runtimeName,
              displayName,
              enumValue(ReferenceKind.class, string(edge, "kind"), ReferenceKind.STRONG)));
    }
    return new PathReport(status, nodes, edges, warnings, mappings);
  }

  /**
   * The flush is needed so the worker sees the whole line before the blocking read. A null line
   * means end of stream and becomes WORKER_FAILED.
   */
  private Map<String, Object> exchange(Map<String, Object> request) {
    try {
      input.write(JsonProtocol.stringify(request));
      input.newLine();
      input.flush();
      String line = readResponseWithTimeout();
      if (line == null) {
        throw new IOException("MAT worker exited without a response");
      }
      return JsonProtocol.object(line);
    } catch (TimeoutException e) {
      // Ending the process also ends the output stream the abandoned reader thread is blocked on.
      // The client cannot be used after this.
      process.destroyForcibly();
      throw new BriteRenException(PathStatus.TIMEOUT, "MAT worker timed out", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the cancellation.
      Thread.currentThread().interrupt();
      process.destroyForcibly();
      throw new BriteRenException(PathStatus.CANCELLED, "MAT worker exchange was interrupted", e);
    } catch (ExecutionException e) {
      // A read IOException arrives wrapped in a RuntimeException, and that wrapper becomes the
      // cause.
      Throwable cause = e.getCause() == null ? e : e.getCause();
      throw new BriteRenException(PathStatus.WORKER_FAILED, "MAT worker protocol failure", cause);
    } catch (IOException | IllegalArgumentException e) {
      throw new BriteRenException(PathStatus.WORKER_FAILED, "MAT worker protocol failure", e);
    }
  }

  private String readResponseWithTimeout()
      throws InterruptedException, ExecutionException, TimeoutException {
    // Default timeout is 300000 ms, and values of zero or below are raised to 1 ms. The same limit
    // applies to every exchange, including the one sent by close.
    long timeoutMillis = Long.getLong("briteren.mat.timeoutMillis", 300_000L);
    return CompletableFuture.supplyAsync(
            () -> {
              try {
                return output.readLine();
              } catch (IOException e) {
                throw new RuntimeException(e);
              }
            },
            IO_EXECUTOR)
        .get(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS);
  }

  private static BriteRenException failure(
      Map<String, Object> response, PathStatus fallback, String message) {
    PathStatus status =
        enumValue(PathStatus.class, string(response, "status"), fallback);
    return new BriteRenException(
        status, message + ": " + stringOr(response, "message", "unknown error"));
  }

  /**
   * A missing key gives "", and other values go through String.valueOf, so the number 5 gives "5".
   */
  private static String string(Map<String, Object> map, String key) {
    Object value = map.get(key);
    return value == null ? "" : String.valueOf(value);
  }

  private static String stringOr(Map<String, Object> map, String key, String fallback) {
    String value = string(map, key);
    return value.isEmpty() ? fallback : value;
  }

  /**
   * A missing key gives 0. intValue keeps only the low 32 bits of larger numbers.
   */
  private static int integer(Map<String, Object> map, String key) {
    return ((Number) map.getOrDefault(key, 0L)).intValue();
  }

  private static long longValue(Map<String, Object> map, String key) {
    return ((Number) map.getOrDefault(key, 0L)).longValue();
  }

  private static Map<String, Object> map(Object raw) {
    return (Map<String, Object>) raw;
  }

  /**
   * Anything that is not a List, including a missing key, gives an empty list. So missing nodes,
   * edges or warnings produce empty results rather than errors.
   */
  private static List<Object> list(Object raw) {
    return raw instanceof List<?> list ? (List<Object>) list : List.of();
  }

  private static List<String> strings(Object raw) {
    return list(raw).stream().map(String::valueOf).toList();
  }

  /**
   * Names must match a constant exactly, including case. Any exception, for example from an
   * unknown or empty name, gives the fallback.
   */
  private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
    try {
      return Enum.valueOf(type, value);
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Sends a close request only while the process is alive and ignores any failure. It then asks
   * the process to exit, waits up to two seconds, and forcibly destroys it if it is still running.
   */
  @Override
  public void close() {
    try {
      if (process.isAlive()) {
        exchange(Map.of("op", "close"));
      }
    } catch (Exception ignored) {
      // Process shutdown is best-effort.
    }
    process.destroy();
    try {
      if (!process.waitFor(2, TimeUnit.SECONDS)) {
        process.destroyForcibly();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      process.destroyForcibly();
    }
  }
}
