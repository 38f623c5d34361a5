/*
 * Stand-in for the database: the in-memory store behind the matrix.db stand-ins. One per process,
 * loaded at first use from data.json (stubs/data.json, on the classpath), shaped
 * {"bus":[...],"rel":[...],"path":[...]}; each object maps its select keys to their values.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.util.MatrixException;

final class Store {
    private static final Pattern WHERE = Pattern.compile("(.+?)\\s*(==|!=)\\s*([\"']?)(.*)\\3");

    private static Store _shared;

    private final Map<String, List<Map<String, List<String>>>> _kinds = new HashMap<>();

    static synchronized Store shared() {
        if (_shared == null) {
            _shared = new Store();
            try (JsonReader reader = Json.createReader(Store.class.getResourceAsStream("/data.json"))) {
                for (Map.Entry<String, JsonValue> kind : reader.readObject().entrySet()) {
                    for (JsonValue item : (JsonArray) kind.getValue()) {
                        final Map<String, List<String>> object = new LinkedHashMap<>();
                        for (Map.Entry<String, JsonValue> e : ((JsonObject) item).entrySet()) {
                            object.put(e.getKey(), e.getValue() instanceof JsonString ? List.of(((JsonString) e.getValue()).getString())
                                    : ((JsonArray) e.getValue()).getValuesAs(JsonString::getString));
                        }
                        _shared.list(kind.getKey()).add(object);
                    }
                }
            }
        }
        return _shared;
    }

    static synchronized void publish(final Store store) {
        _shared = store;
    }

    /** Values are never changed in place, only replaced, so copying each object's map is enough. */
    Store copy() {
        final Store copy = new Store();
        _kinds.forEach((kind, objects) -> objects.forEach(o -> copy.list(kind).add(new LinkedHashMap<>(o))));
        return copy;
    }

    List<Map<String, List<String>>> list(final String kind) {
        return _kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    Map<String, List<String>> find(final String kind, final String physicalidOrId) {
        for (Map<String, List<String>> object : list(kind)) {
            if (physicalidOrId.equals(first(object, "physicalid")) || physicalidOrId.equals(first(object, "id"))) {
                return object;
            }
        }
        return null;
    }

    List<Map<String, List<String>>> findAll(final String kind, final String[] physicalidsOrIds) {
        final List<Map<String, List<String>>> found = new ArrayList<>();
        for (String id : physicalidsOrIds) {
            final Map<String, List<String>> object = find(kind, id);
            if (object != null) {
                found.add(object);
            }
        }
        return found;
    }

    /** A business object goes with the relationships connected to it. */
    void remove(final String kind, final String physicalidOrId) throws MatrixException {
        final Map<String, List<String>> object = find(kind, physicalidOrId);
        if (object == null) {
            throw new MatrixException("No " + kind + " with id " + physicalidOrId);
        }
        list(kind).remove(object);
        final String physicalid = first(object, "physicalid");
        if (kind.equals("bus")) {
            list("rel").removeIf(r -> physicalid.equals(first(r, "from.physicalid")) || physicalid.equals(first(r, "to.physicalid")));
        }
    }

    static String first(final Map<String, List<String>> object, final String key) {
        final List<String> values = object.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A pattern: alternatives separated by commas, where * matches any run of characters. */
    static boolean matches(final String pattern, final String value) {
        for (String alternative : pattern.split(",")) {
            final String regex = Arrays.stream(alternative.trim().split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
            if (Pattern.matches(regex, value == null ? "" : value)) {
                return true;
            }
        }
        return false;
    }

    /** A where expression: SELECT == VALUE or SELECT != VALUE, VALUE optionally quoted; blank keeps all. */
    static Predicate<Map<String, List<String>>> where(final String expression) throws MatrixException {
        if (expression == null || expression.isBlank()) {
            return o -> true;
        }
        final Matcher m = WHERE.matcher(expression.trim());
        if (!m.matches()) {
            throw new MatrixException("Unsupported where expression: " + expression);
        }
        final String key = m.group(1);
        final boolean equal = m.group(2).equals("==");
        final String value = m.group(4);
        return o -> o.getOrDefault(key, List.of()).contains(value) == equal;
    }
}
