/*
 * Stand-in for the database's RelationshipQueryIterator: the results of a relationship query.
 */
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends ResultIterator<RelationshipWithSelect> {

    RelationshipQueryIterator(final List<RelationshipWithSelect> results) {
        super(results);
    }
}
