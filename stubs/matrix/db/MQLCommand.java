/*
 * Stand-in for the database's MQLCommand. It carries out, on the in-memory store, the commands
 * that WSImplementation builds and no others:
 *   approve|unsign bus ID signature S [comment C]
 *   promote|demote bus ID
 *   mod bus ID reserve [user U] [comment C]
 *   mod bus ID unreserve
 *   mod bus|connection|path ID FIELD VALUE[,VALUE...] [FIELD VALUE[,VALUE...] ...]
 * $N stands for args.get(N-1). getError() is "" on success, else the reason, and then the store
 * is left as it was.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class MQLCommand {
    private String _error = "";

    public void executeCommand(final Context context, final String command, final List<String> args) {
        final List<List<String>> tokens = new ArrayList<>();
        for (String token : command.trim().split("\\s+")) {
            final List<String> values = new ArrayList<>();
            for (String part : token.split(",")) {
                values.add(part.startsWith("$") ? args.get(Integer.parseInt(part.substring(1)) - 1) : part);
            }
            tokens.add(values);
        }
        try {
            run(context, tokens);
            _error = "";
        } catch (MatrixException e) {
            _error = e.getMessage();
        }
    }

    public String getError() {
        return _error;
    }

    private static void run(final Context context, final List<List<String>> t) throws MatrixException {
        final String verb = word(t, 0);
        final String kind = word(t, 1);
        final String id = word(t, 2);
        final boolean mod = verb.equals("mod");
        if (!kind.equals("bus") && !(mod && (kind.equals("connection") || kind.equals("path")))) {
            throw new MatrixException("Unsupported command: " + verb + " " + kind);
        }
        final Map<String, List<String>> object = context.store().find(kind.equals("connection") ? "rel" : kind, id);
        if (object == null) {
            throw new MatrixException("No " + kind + " with id " + id);
        }
        final String argument = mod && t.size() > 3 ? word(t, 3) : "";

        if (verb.equals("approve") || verb.equals("unsign")) {
            final Map<String, List<String>> options = pairs(t, 3, List.of("signature", "comment"));
            final String signature = "signature[" + word(options.get("signature")) + "]";
            if (!object.containsKey(signature + ".approved")) {
                throw new MatrixException("No " + signature + " on " + id);
            }
            object.put(signature + ".approved", List.of(verb.equals("approve") ? "TRUE" : "FALSE"));
            if (options.containsKey("comment")) {
                object.put(signature + ".comment", options.get("comment"));
            }
        } else if (verb.equals("promote") || verb.equals("demote")) {
            final List<String> states = object.getOrDefault("state", List.of());
            final int from = states.indexOf(Store.first(object, "current"));
            final int to = from + (verb.equals("promote") ? 1 : -1);
            if (t.size() != 3 || from < 0 || to < 0 || to >= states.size()) {
                throw new MatrixException("Cannot " + verb + " " + id + " from state " + Store.first(object, "current"));
            }
            object.put("current", List.of(states.get(to)));
        } else if (!mod) {
            throw new MatrixException("Unsupported command: " + verb);
        } else if (kind.equals("bus") && argument.equals("reserve")) {
            final Map<String, List<String>> options = pairs(t, 4, List.of("user", "comment"));
            final String user = options.containsKey("user") ? word(options.get("user")) : context.getUser();
            if ("TRUE".equals(Store.first(object, "reserved")) && !user.equals(Store.first(object, "reservedby"))) {
                throw new MatrixException(id + " is reserved by " + Store.first(object, "reservedby"));
            }
            object.put("reserved", List.of("TRUE"));
            object.put("reservedby", List.of(user));
            if (options.containsKey("comment")) {
                object.put("reservedcomment", options.get("comment"));
            }
        } else if (kind.equals("bus") && argument.equals("unreserve") && t.size() == 4) {
            object.put("reserved", List.of("FALSE"));
            object.remove("reservedby");
            object.remove("reservedcomment");
        } else {
            final Map<String, List<String>> fields = pairs(t, 3, null);
            for (String field : fields.keySet()) {
                if (!object.containsKey(field)) {
                    throw new MatrixException("No field " + field + " on " + kind + " " + id);
                }
            }
            object.putAll(fields);
        }
    }

    /** The tokens from start on, as keyword and value pairs; keywords must be among names unless names is null. */
    private static Map<String, List<String>> pairs(final List<List<String>> t, final int start, final Collection<String> names) throws MatrixException {
        final Map<String, List<String>> pairs = new LinkedHashMap<>();
        for (int i = start; i < t.size(); i += 2) {
            if (i + 1 >= t.size() || (names != null && !names.contains(word(t, i)))) {
                throw new MatrixException("Unexpected argument: " + word(t, i));
            }
            pairs.put(word(t, i), List.copyOf(t.get(i + 1)));
        }
        return pairs;
    }

    private static String word(final List<List<String>> t, final int i) throws MatrixException {
        if (i >= t.size()) {
            throw new MatrixException("Incomplete command");
        }
        return word(t.get(i));
    }

    private static String word(final List<String> values) {
        return values == null ? null : values.get(0);
    }
}
