/*
 * Stand-in for the database: what Query, RelationshipQuery and PathQuery share. The results are
 * the objects whose keys match the set patterns and that pass the where expression, sorted by the
 * values of the orderBy keys in turn, at most the object limit of them.
 */
package matrix.db;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.util.MatrixException;
import matrix.util.StringList;

abstract class ObjectQuery {
    final Map<String, String> _patterns = new HashMap<>();
    private Predicate<Map<String, List<String>>> _where = o -> true;
    private short _limit;

    public void setVaultPattern(final String vault) {
        _patterns.put("vault", vault);
    }

    public void setObjectLimit(final short limit) {
        _limit = limit;
    }

    public void setWhereExpression(final String where) throws MatrixException {
        // Only one == or != test is understood here; the database also accepts && and || between
        // tests.
        _where = Store.where(where);
    }

    public void close(final Context context) {
    }

    boolean accept(final Map<String, List<String>> object) {
        return true;
    }

    List<Map<String, List<String>>> find(final Context context, final String kind, final StringList orderBy) {
        Comparator<Map<String, List<String>>> order = (a, b) -> 0;
        for (String key : orderBy) {
            order = order.thenComparing(o -> Store.first(o, key), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        }
        return context.store().list(kind).stream()
                .filter(o -> _patterns.entrySet().stream().allMatch(p -> Store.matches(p.getValue(), Store.first(o, p.getKey()))))
                .filter(_where).filter(this::accept).sorted(order)
                .limit(_limit > 0 ? _limit : Long.MAX_VALUE).collect(Collectors.toList());
    }
}
