/*
 * Stand-in for the database's BusinessObject, found by its physical id or its id.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
    private final String _id;

    public BusinessObject(final String physicalidOrId) {
        _id = physicalidOrId;
    }

    public boolean exists(final Context context) throws MatrixException {
        return context.store().find("bus", _id) != null;
    }

    public BusinessObjectWithSelect select(final Context context, final StringList selects) throws MatrixException {
        return select(context, selects, false);
    }

    public BusinessObjectWithSelect select(final Context context, final StringList selects, final boolean useDefaultSelectables) throws MatrixException {
        final Map<String, List<String>> object = context.store().find("bus", _id);
        if (object == null) {
            throw new MatrixException("No bus with id " + _id);
        }
        return new BusinessObjectWithSelect(object, selects);
    }

    public void remove(final Context context) throws MatrixException {
        context.store().remove("bus", _id);
    }

    /** Each id is a metatype prefix, B, R or P, followed by an id or physical id. */
    public static void remove(final Context context, final String[] ids, final boolean checkAccess) throws MatrixException {
        for (String id : ids) {
            final int kind = id.isEmpty() ? -1 : "BRP".indexOf(id.charAt(0));
            if (kind < 0) {
                throw new MatrixException("No object with id " + id);
            }
            context.store().remove(new String[] { "bus", "rel", "path" }[kind], id.substring(1));
        }
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(final Context context, final String[] ids, final StringList selects)
            throws MatrixException {
        final BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (Map<String, List<String>> object : context.store().findAll("bus", ids)) {
            list.add(new BusinessObjectWithSelect(object, selects));
        }
        return list;
    }

    /**
     * Walks level by level from this object, recurseLevel levels (0: all), following the
     * relationships that start from a reached object (getFrom) or end at it (getTo), whose type
     * matches relPattern and whose other end's type matches typePattern, and that pass the where
     * expressions. Each relationship is given once, at most limit of them when limit > 0. The
     * arguments after limit change nothing in the stand-in.
     */
    public ExpansionIterator getExpansionIterator(final Context context, final String relPattern, final String typePattern, final StringList busSelects,
            final StringList relSelects, final boolean getTo, final boolean getFrom, final short recurseLevel, final String objectWhere, final String relWhere,
            final short limit, final boolean getTerminateInfo, final boolean getPremisData, final short recordBatchSize, final boolean expandRoot,
            final StringList fixedPoints, final boolean substitute, final String filter, final boolean orderToOrFromFirst) throws MatrixException {
        final Store store = context.store();
        final Predicate<Map<String, List<String>>> objectTest = Store.where(objectWhere);
        final Predicate<Map<String, List<String>>> relTest = Store.where(relWhere);
        final List<RelationshipWithSelect> results = new ArrayList<>();
        final Set<Map<String, List<String>>> given = new HashSet<>();
        final Set<String> reached = new HashSet<>();
        List<Map<String, List<String>>> level = List.of(store.find("bus", _id));
        reached.add(_id);

        for (int depth = 1; (recurseLevel == 0 || depth <= recurseLevel) && !level.isEmpty(); depth++) {
            final List<Map<String, List<String>>> next = new ArrayList<>();
            for (Map<String, List<String>> origin : level) {
                final String originId = Store.first(origin, "physicalid");
                for (Map<String, List<String>> rel : store.list("rel")) {
                    final String from = Store.first(rel, "from.physicalid");
                    final String to = Store.first(rel, "to.physicalid");
                    final String other = getFrom && originId.equals(from) ? to : getTo && originId.equals(to) ? from : null;
                    final Map<String, List<String>> target = other == null ? null : store.find("bus", other);
                    if (target == null || given.contains(rel) || !Store.matches(relPattern, Store.first(rel, "type"))
                            || !Store.matches(typePattern, Store.first(target, "type")) || !objectTest.test(target) || !relTest.test(rel)) {
                        continue;
                    }
                    given.add(rel);
                    results.add(new RelationshipWithSelect(rel, relSelects, new BusinessObjectWithSelect(origin, busSelects),
                            new BusinessObjectWithSelect(target, busSelects), new BusinessObjectWithSelect(store.find("bus", from), busSelects)));
                    if (limit > 0 && results.size() >= limit) {
                        return new ExpansionIterator(results);
                    }
                    if (reached.add(other)) {
                        next.add(target);
                    }
                }
            }
            level = next;
        }
        return new ExpansionIterator(results);
    }
}
