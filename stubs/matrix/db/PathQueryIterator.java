/*
 * Stand-in for the database's PathQueryIterator: the results of a path query.
 */
package matrix.db;

import java.util.List;

public class PathQueryIterator extends ResultIterator<PathWithSelect> {

    PathQueryIterator(final List<PathWithSelect> results) {
        super(results);
    }
}
