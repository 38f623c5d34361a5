/*
 * Stand-in for the database's Relationship: the relationships found by physical id or id.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {

    public static RelationshipWithSelectList getSelectRelationshipData(final Context context, final String[] ids, final StringList selects)
            throws MatrixException {
        return getSelectRelationshipData(context, ids, selects, false);
    }

    public static RelationshipWithSelectList getSelectRelationshipData(final Context context, final String[] ids, final StringList selects,
            final boolean useDefaultSelectables) throws MatrixException {
        final RelationshipWithSelectList list = new RelationshipWithSelectList();
        for (Map<String, List<String>> object : context.store().findAll("rel", ids)) {
            list.add(new RelationshipWithSelect(object, selects));
        }
        return list;
    }
}
