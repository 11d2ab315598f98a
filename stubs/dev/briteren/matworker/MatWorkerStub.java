/*
 * Answers open, path and close requests from standard input. Open reads the dump, pairs each
 * ProbeMarker whose referent is still set with its token, keeps the requested targets and stores
 * each found owner as an object index plus selector. The graph, mappings, targets and expected set
 * are then reused by later path requests, so path needs a successful open first. Path walks strong
 * references from the GC roots, skipping expected owners' references and ignored edges, then
 * rebuilds the route backwards from the target. Any other op is answered CLOSED, and close also
 * ends the loop.
 */
package dev.briteren.matworker;

import dev.briteren.api.FieldMapping;
import dev.briteren.api.MappingSet;
import dev.briteren.protocol.JsonProtocol;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.sequences.Sequence;
import shark.CloseableHeapGraph;
import shark.GcRoot;
import shark.HeapField;
import shark.HeapObject;
import shark.HeapObject.HeapClass;
import shark.HeapObject.HeapInstance;
import shark.HeapObject.HeapObjectArray;
import shark.HeapObject.HeapPrimitiveArray;
import shark.HeapValue;
import shark.HprofHeapGraph;
import shark.HprofIndex;

/**
 * Stand-in for the MAT worker application (dev.briteren.matworker.application) that runs inside
 * Eclipse Memory Analyzer, which no registry serves. It reads the dump with shark-graph and
 * answers the client's requests, one JSON object a line. Retained sizes need MAT's dominator tree
 * and are left out.
 */
public final class MatWorkerStub {
  private static final String MARKER = "dev.briteren.capture.ProbeMarker";

  private CloseableHeapGraph graph;
  private MappingSet mappings;
  /** Tracked objects by "high:low" token. */
  private final Map<String, HeapObject> targets = new HashMap<>();
  /** "ownerIndex *" for all of an owner's references, "ownerIndex name" for a field or [i]. */
  private final Set<String> expected = new HashSet<>();

  private record Ref(String name, String declaringClass, HeapObject target) {}

  private record Step(HeapObject source, Ref ref) {}

  public static void main(String[] args) throws IOException {
    BufferedReader in =
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    MatWorkerStub worker = new MatWorkerStub();
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      Map<String, Object> request = JsonProtocol.object(line);
      Object op = request.get("op");
      System.out.println(
          JsonProtocol.stringify(
              "open".equals(op)
                  ? worker.open(request)
                  : "path".equals(op) ? worker.path(request) : Map.of("status", "CLOSED")));
      if ("close".equals(op)) {
        return;
      }
    }
  }

  private Map<String, Object> open(Map<String, Object> request) {
    try {
      graph =
          HprofHeapGraph.Companion.openHeapGraph(
              new File((String) request.get("dump")),
              null,
              HprofIndex.Companion.defaultIndexedGcRootTags());
    } catch (Exception e) {
      return Map.of("status", "PARSE_FAILED", "message", String.valueOf(e));
    }
    mappings =
        new MappingSet(
            maps(request.get("fieldMappings")).stream()
                .map(
                    mapping ->
                        new FieldMapping(
                            (String) mapping.get("readableClass"),
                            (String) mapping.get("readableField"),
                            (String) mapping.get("runtimeClass"),
                            (String) mapping.get("runtimeField")))
                .toList());
    Map<String, HeapObject> tracked = new HashMap<>();
    HeapClass markerClass = graph.findClassByName(MARKER);
    if (markerClass != null) {
      for (HeapInstance marker : each(markerClass.getInstances())) {
        HeapValue referent =
            marker
                .get(MARKER, "target")
                .getValueAsInstance()
                .get("java.lang.ref.Reference", "referent")
                .getValue();
        if (referent.isNonNullReference()) {
          tracked.put(
              Long.toUnsignedString(marker.get(MARKER, "tokenHigh").getValue().getAsLong())
                  + ":"
                  + Long.toUnsignedString(marker.get(MARKER, "tokenLow").getValue().getAsLong()),
              referent.getAsObject());
        }
      }
    }
    for (Map<String, Object> target : maps(request.get("targets"))) {
      String token = target.get("high") + ":" + target.get("low");
      if (tracked.containsKey(token)) {
        targets.put(token, tracked.get(token));
      }
    }
    for (Map<String, Object> owner : maps(request.get("owners"))) {
      HeapObject object = tracked.get(owner.get("high") + ":" + owner.get("low"));
      if (object != null) {
        String selector =
            switch (String.valueOf(owner.get("kind"))) {
              case "FIELD" -> String.valueOf(owner.get("name"));
              case "ARRAY_ELEMENT" -> "[" + owner.get("index") + "]";
              default -> "*";
            };
        expected.add(object.getObjectIndex() + " " + selector);
      }
    }
    return Map.of("status", "OPEN");
  }

  /**
   * Breadth-first from the GC roots over strong references, so the path found is a shortest one.
   */
  private Map<String, Object> path(Map<String, Object> request) {
    HeapObject current = targets.get(request.get("targetHigh") + ":" + request.get("targetLow"));
    if (current == null) {
      return Map.of("status", "NOT_FOUND");
    }
    int target = current.getObjectIndex();
    Set<String> ignored = new HashSet<>();
    for (Map<String, Object> edge : maps(request.get("ignored"))) {
      ignored.add(edge.get("source") + " " + edge.get("target") + " " + edge.get("name"));
    }
    Map<Integer, List<String>> roots = new HashMap<>();
    Map<Integer, Step> steps = new HashMap<>();
    ArrayDeque<HeapObject> queue = new ArrayDeque<>();
    for (GcRoot root : graph.getGcRoots()) {
      HeapObject object = graph.findObjectByIdOrNull(root.getId());
      if (object != null) {
        List<String> kinds =
            roots.computeIfAbsent(object.getObjectIndex(), index -> new ArrayList<>());
        if (kinds.isEmpty()) {
          steps.put(object.getObjectIndex(), null);
          queue.add(object);
        }
        kinds.add(root.getClass().getSimpleName());
      }
    }
    while (!queue.isEmpty() && !steps.containsKey(target)) {
      HeapObject source = queue.poll();
      int index = source.getObjectIndex();
      for (Ref ref : references(source)) {
        int next = ref.target.getObjectIndex();
        if (!steps.containsKey(next)
            && !expected.contains(index + " *")
            && !expected.contains(index + " " + ref.name)
            && !expected.contains(
                index + " " + mappings.displayField(ref.declaringClass, ref.name))
            && !ignored.contains(index + " " + next + " " + ref.name)) {
          steps.put(next, new Step(source, ref));
          queue.add(ref.target);
        }
      }
    }
    if (!steps.containsKey(target)) {
      return Map.of("status", "UNREACHABLE");
    }
    LinkedList<Object> nodes = new LinkedList<>();
    LinkedList<Object> edges = new LinkedList<>();
    for (Step step = steps.get(target); ; step = steps.get(step.source.getObjectIndex())) {
      nodes.addFirst(node(current, roots.getOrDefault(current.getObjectIndex(), List.of())));
      if (step == null) {
        break;
      }
      edges.addFirst(
          Map.of(
              "source", step.source.getObjectIndex(),
              "target", current.getObjectIndex(),
              "name", step.ref.name,
              "declaringClass", step.ref.declaringClass,
              "kind", "STRONG"));
      current = step.source;
    }
    return Map.of("status", "FOUND", "nodes", nodes, "edges", edges);
  }

  /**
   * Instance fields but Reference.referent, static fields of a class, object array elements.
   */
  private static List<Ref> references(HeapObject object) {
    List<Ref> refs = new ArrayList<>();
    if (object instanceof HeapInstance instance) {
      for (HeapField field : each(instance.readFields())) {
        String declaringClass = field.getDeclaringClass().getName();
        if (!declaringClass.equals("java.lang.ref.Reference")
            || !field.getName().equals("referent")) {
          add(refs, field.getName(), declaringClass, field.getValue());
        }
      }
    } else if (object instanceof HeapClass type) {
      for (HeapField field : each(type.readStaticFields())) {
        add(refs, field.getName(), type.getName(), field.getValue());
      }
    } else if (object instanceof HeapObjectArray array) {
      int i = 0;
      for (HeapValue element : each(array.readElements())) {
        add(refs, "[" + i++ + "]", "", element);
      }
    }
    return refs;
  }

  private static void add(List<Ref> refs, String name, String declaringClass, HeapValue value) {
    // A dump can hold references to objects that it leaves out.
    HeapObject target =
        value.isNonNullReference()
            ? value.getGraph().findObjectByIdOrNull(value.getAsNonNullObjectId())
            : null;
    if (target != null) {
      refs.add(new Ref(name, declaringClass, target));
    }
  }

  private static Map<String, Object> node(HeapObject object, List<String> roots) {
    String kind = "ARRAY";
    String type;
    long shallow;
    if (object instanceof HeapInstance instance) {
      kind = "OBJECT";
      type = instance.getInstanceClassName();
      shallow = instance.getByteSize();
    } else if (object instanceof HeapClass heapClass) {
      kind = "CLASS";
      type = heapClass.getName();
      shallow = heapClass.getRecordSize();
    } else if (object instanceof HeapObjectArray array) {
      type = array.getArrayClassName();
      shallow = array.getByteSize();
    } else {
      HeapPrimitiveArray array = (HeapPrimitiveArray) object;
      type = array.getArrayClassName();
      shallow = array.getByteSize();
    }
    return Map.of(
        "id", object.getObjectIndex(),
        "address", object.getObjectId(),
        "kind", kind,
        "runtimeClass", type,
        "shallow", shallow,
        "roots", roots);
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> maps(Object list) {
    return (List<Map<String, Object>>) list;
  }

  private static <T> Iterable<T> each(Sequence<T> sequence) {
    return sequence::iterator;
  }
}
