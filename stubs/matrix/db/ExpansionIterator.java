/*
 * Stand-in for the database's ExpansionIterator: the results of an expansion.
 */
package matrix.db;

import java.util.List;

public class ExpansionIterator extends ResultIterator<RelationshipWithSelect> {

    ExpansionIterator(final List<RelationshipWithSelect> results) {
        super(results);
    }
}
