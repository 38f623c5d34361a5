/*
 * Stand-in for the database's PathWithSelect: the selected values of a path.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathWithSelect extends SelectData {

    PathWithSelect(final Map<String, List<String>> object, final StringList keys) {
        super(object, keys);
    }

    public void remove(final Context context) throws MatrixException {
        context.store().remove("path", getId());
    }
}
