/*
 * Exercises MatWorkerClient against shell commands set through the worker command property instead
 * of a real worker. Most commands come from answering, which reads one request line and prints a
 * fixed reply, so each test controls exactly what the client receives. The tests cover how start
 * picks and splits the command, which PathStatus each exchange failure gives, and how a path reply
 * becomes a report. clearSettings removes every briteren. property after each test, so each test
 * starts unconfigured.
 */
package dev.briteren.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.briteren.api.BriteRenException;
import dev.briteren.api.EdgeKey;
import dev.briteren.api.FieldMapping;
import dev.briteren.api.MappingSet;
import dev.briteren.api.NodeKind;
import dev.briteren.api.PathEdge;
import dev.briteren.api.PathNode;
import dev.briteren.api.PathReport;
import dev.briteren.api.PathStatus;
import dev.briteren.api.ReferenceKind;
import dev.briteren.api.TrackingToken;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

final class MatWorkerClientTest {
  private static final String COMMAND = "briteren.mat.worker.command";
  private static final MappingSet NO_MAPPINGS = new MappingSet(List.of());

  @AfterEach
  void clearSettings() {
    // Removing keys from the key set also removes them from the system properties.
    System.getProperties().keySet().removeIf(key -> key.toString().startsWith("briteren."));
  }

  @Test
  void choosesAndSplitsTheWorkerCommand() {
    // With neither property set, start throws MAT_UNAVAILABLE carrying this message.
    assertEquals(
        "MAT worker is not configured; set -Dbriteren.mat.worker.command or -Dbriteren.mat.runtime",
        unavailable());
    // The runtime directory yields its MemoryAnalyzer launcher with the worker application and
    // -nosplash; consoleLog true appends -consoleLog.
    System.setProperty("briteren.mat.runtime", "/missing");
    assertEquals(
        "Unable to start MAT worker: [/missing/MemoryAnalyzer, -application,"
            + " dev.briteren.matworker.application, -nosplash]",
        unavailable());
    System.setProperty("briteren.mat.consoleLog", "true");
    assertEquals(
        "Unable to start MAT worker: [/missing/MemoryAnalyzer, -application,"
            + " dev.briteren.matworker.application, -nosplash, -consoleLog]",
        unavailable());
    // The command takes precedence over the still-set runtime. Whitespace runs split words, either
    // quote kind groups, the other kind stays literal, empty quoted words drop out, and an
    // unclosed quote runs to the end.
    System.setProperty(COMMAND, "/missing/worker  \"a b\" 'x\"y' \"\" 'open");
    assertEquals("Unable to start MAT worker: [/missing/worker, a b, x\"y, open]", unavailable());
    // Both words are empty quotes, so nothing is left after splitting.
    System.setProperty(COMMAND, "\"\" ''");
    assertEquals("Empty MAT worker command", unavailable());
  }

  @Test
  void exchangeFailsWhenTheWorkerIsSilentExitsOrAnswersNoJson() {
    // true exits without answering and not json fails to parse, and both give WORKER_FAILED; with
    // a 200 ms limit, sleep 5 gives TIMEOUT.
    assertEquals(PathStatus.WORKER_FAILED, openFailure("true"));
    assertEquals(PathStatus.WORKER_FAILED, openFailure(answering("not json")));
    System.setProperty("briteren.mat.timeoutMillis", "200");
    assertEquals(PathStatus.TIMEOUT, openFailure("sleep 5"));
  }

  @Test
  void openFailsOnAnyStatusButOpen() {
    // A reply whose status is not OPEN fails the open: CLOSED becomes PARSE_FAILED, while TIMEOUT
    // keeps its own status.
    assertEquals(PathStatus.PARSE_FAILED, openFailure(answering("{\"status\":\"CLOSED\"}")));
    assertEquals(PathStatus.TIMEOUT, openFailure(answering("{\"status\":\"TIMEOUT\"}")));
  }

  @Test
  void pathReadsNodesAndEdgesThroughTheMappings() {
    MappingSet mappings =
        new MappingSet(
            List.of(
                new FieldMapping("Cache", "entries", "a", "f"),
                new FieldMapping("Base", "value", "c", "g")));
    // Node 2's unknown kind becomes OBJECT, and missing address, retained size and roots become 0,
    // 0 and empty. Edge f has no declaring class, so it is mapped through its source node's class
    // a to entries. Edge g is mapped through declaring class c to value. Edge h, whose source 9 is
    // not a node, keeps its name, and the unknown edge kind reads as STRONG.
    PathReport report =
        path(
            "{\"status\":\"FOUND\",\"warnings\":[\"partial\"],\"nodes\":["
                + "{\"id\":1,\"kind\":\"CLASS\",\"runtimeClass\":\"a\",\"roots\":[\"StickyClass\"]},"
                + "{\"id\":2,\"kind\":\"ODD\",\"runtimeClass\":\"b\",\"shallow\":16}],\"edges\":["
                + "{\"source\":1,\"target\":2,\"name\":\"f\",\"kind\":\"ODD\"},"
                + "{\"source\":2,\"target\":3,\"name\":\"g\",\"declaringClass\":\"c\"},"
                + "{\"source\":9,\"target\":3,\"name\":\"h\"}]}",
            mappings);
    assertEquals(PathStatus.FOUND, report.status());
    assertEquals(List.of("partial"), report.warnings());
    assertEquals(
        List.of(
            new PathNode(1, 0, NodeKind.CLASS, "a", "Cache", "a", 0, 0, List.of("StickyClass")),
            new PathNode(2, 0, NodeKind.OBJECT, "b", "b", "b", 16, 0, List.of())),
        report.nodes());
    assertEquals(
        List.of(
            new PathEdge(new EdgeKey(1, "f", 2), "f", "entries", ReferenceKind.STRONG),
            new PathEdge(new EdgeKey(2, "g", 3), "g", "value", ReferenceKind.STRONG),
            new PathEdge(new EdgeKey(9, "h", 3), "h", "h", ReferenceKind.STRONG)),
        report.edges());
    // A reply with no status counts as a worker failure.
    assertEquals(PathStatus.WORKER_FAILED, path("{\"nodes\":[]}", mappings).status());
  }

  private static String unavailable() {
    BriteRenException failure = assertThrows(BriteRenException.class, MatWorkerClient::start);
    assertEquals(PathStatus.MAT_UNAVAILABLE, failure.status());
    return failure.getMessage();
  }

  /** A worker that reads one request and answers it with the given line. */
  private static String answering(String reply) {
    // The reply is passed as the script's $0 inside single quotes, so a reply must not contain a
    // single quote.
    return "sh -c 'read request; echo \"$0\"' '" + reply + "'";
  }

  private static PathStatus openFailure(String command) {
    System.setProperty(COMMAND, command);
    // try-with-resources stops the worker process even when the assertion throws.
    try (MatWorkerClient client = MatWorkerClient.start()) {
      return assertThrows(
              BriteRenException.class,
              () ->
                  client.open(
                      Path.of("heap.hprof"), new ProbeMarker[0], new ProbeMarker[0], NO_MAPPINGS))
          .status();
    }
  }

  private static PathReport path(String reply, MappingSet mappings) {
    System.setProperty(COMMAND, answering(reply));
    try (MatWorkerClient client = MatWorkerClient.start()) {
      return client.path(new TrackingToken(1, 2), List.of(), mappings);
    }
  }
}
