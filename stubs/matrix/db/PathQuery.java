/*
 * Stand-in for the database's PathQuery, by path type and vault, and by a condition on the
 * physical ids of the path's elements (element.physicalid).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.util.StringList;

public class PathQuery extends ObjectQuery {

    public static final class QueryKind {
        private QueryKind() {
        }
    }

    public static final QueryKind STARTS_WITH_SEQUENCE = new QueryKind();
    public static final QueryKind ENDS_WITH_SEQUENCE = new QueryKind();
    public static final QueryKind CONTAINS_SEQUENCE = new QueryKind();
    public static final QueryKind STARTS_WITH_ANY = new QueryKind();
    public static final QueryKind ENDS_WITH_ANY = new QueryKind();
    public static final QueryKind CONTAINS_ANY = new QueryKind();

    private QueryKind _kind;
    private final List<String> _ids = new ArrayList<>();

    public void setPathType(final String type) {
        _patterns.put("type", type);
    }

    /** The elements start with, end with or contain this run of ids, in this order. */
    public void setCriterion(final QueryKind kind, final List<String> sequence) {
        _kind = kind;
        _ids.addAll(sequence);
    }

    /** The first, the last or any element is one of the ids given. */
    public void setCriteria(final QueryKind kind, final List<List<String>> criteria) {
        _kind = kind;
        criteria.forEach(_ids::addAll);
    }

    @Override
    boolean accept(final Map<String, List<String>> object) {
        final List<String> elements = object.getOrDefault("element.physicalid", List.of());
        if (_kind == null) {
            return true;
        } else if (_kind == STARTS_WITH_SEQUENCE) {
            return Collections.indexOfSubList(elements, _ids) == 0;
        } else if (_kind == ENDS_WITH_SEQUENCE) {
            final int at = Collections.lastIndexOfSubList(elements, _ids);
            return at >= 0 && at == elements.size() - _ids.size();
        } else if (_kind == CONTAINS_SEQUENCE) {
            return Collections.indexOfSubList(elements, _ids) >= 0;
        } else if (elements.isEmpty()) {
            return false;
        } else if (_kind == STARTS_WITH_ANY) {
            return _ids.contains(elements.get(0));
        } else if (_kind == ENDS_WITH_ANY) {
            return _ids.contains(elements.get(elements.size() - 1));
        }
        return !Collections.disjoint(elements, _ids);
    }

    public PathQueryIterator getIterator(final Context context, final StringList selects, final short pageSize, final StringList orderBy,
            final boolean useDefaultSelectables) {
        return new PathQueryIterator(find(context, "path", orderBy).stream().map(o -> new PathWithSelect(o, selects)).collect(Collectors.toList()));
    }
}
