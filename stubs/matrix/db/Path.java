/*
 * Stand-in for the database's Path: the paths found by physical id or id.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path {

    public static PathWithSelectList getSelectPathData(final Context context, final String[] ids, final StringList selects) throws MatrixException {
        return getSelectPathData(context, ids, selects, false);
    }

    public static PathWithSelectList getSelectPathData(final Context context, final String[] ids, final StringList selects,
            final boolean useDefaultSelectables) throws MatrixException {
        final PathWithSelectList list = new PathWithSelectList();
        for (Map<String, List<String>> object : context.store().findAll("path", ids)) {
            list.add(new PathWithSelect(object, selects));
        }
        return list;
    }
}
