/*
 * Stand-in for the database's Query on business objects, by type, name, revision and vault.
 */
package matrix.db;

import java.util.stream.Collectors;

import matrix.util.StringList;

public class Query extends ObjectQuery {

    public void setBusinessObjectType(final String type) {
        _patterns.put("type", type);
    }

    public void setBusinessObjectName(final String name) {
        _patterns.put("name", name);
    }

    public void setBusinessObjectRevision(final String revision) {
        _patterns.put("revision", revision);
    }

    /** The stand-in has no type hierarchy: this changes nothing. */
    public void setExpandType(final boolean expandType) {
    }

    public QueryIterator getIterator(final Context context, final StringList selects, final short pageSize, final StringList orderBy,
            final boolean useDefaultSelectables) {
        return new QueryIterator(find(context, "bus", orderBy).stream().map(o -> new BusinessObjectWithSelect(o, selects)).collect(Collectors.toList()));
    }
}
