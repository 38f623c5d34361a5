/*
 * Stand-in for the database's QueryIterator: the results of a query.
 */
package matrix.db;

import java.util.List;

public class QueryIterator extends ResultIterator<BusinessObjectWithSelect> {

    QueryIterator(final List<BusinessObjectWithSelect> results) {
        super(results);
    }
}
