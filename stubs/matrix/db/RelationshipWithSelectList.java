/*
 * Stand-in for the database's RelationshipWithSelectList: a list of RelationshipWithSelect.
 */
package matrix.db;

import java.util.List;
import java.util.Vector;

public class RelationshipWithSelectList extends Vector<RelationshipWithSelect> {

    public List<RelationshipWithSelect> getTypedList() {
        return this;
    }
}
