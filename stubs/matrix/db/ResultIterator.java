/*
 * Stand-in for the database: the results of a query or an expansion, read one at a time; base of
 * the iterator stand-ins.
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

class ResultIterator<T> {
    private final Iterator<T> _results;

    ResultIterator(final List<T> results) {
        _results = results.iterator();
    }

    public boolean hasNext() {
        return _results.hasNext();
    }

    public T next() {
        return _results.next();
    }

    public void close() {
    }
}
