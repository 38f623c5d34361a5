/*
 * Stand-in for the database's RelationshipQuery, by relationship type and vault.
 */
package matrix.db;

import java.util.stream.Collectors;

import matrix.util.StringList;

public class RelationshipQuery extends ObjectQuery {

    public void setRelationshipType(final String type) {
        _patterns.put("type", type);
    }

    public RelationshipQueryIterator getIterator(final Context context, final StringList selects, final short pageSize, final StringList orderBy,
            final boolean useDefaultSelectables) {
        return new RelationshipQueryIterator(find(context, "rel", orderBy).stream().map(o -> new RelationshipWithSelect(o, selects)).collect(Collectors.toList()));
    }
}
