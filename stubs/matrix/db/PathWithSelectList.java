/*
 * Stand-in for the database's PathWithSelectList: a list of PathWithSelect.
 */
package matrix.db;

import java.util.List;
import java.util.Vector;

public class PathWithSelectList extends Vector<PathWithSelect> {

    public List<PathWithSelect> getTypedList() {
        return this;
    }
}
