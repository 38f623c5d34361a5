/*
 * Stand-in for the database's BusinessObjectWithSelectList: a list of BusinessObjectWithSelect.
 */
package matrix.db;

import java.util.List;
import java.util.Vector;

public class BusinessObjectWithSelectList extends Vector<BusinessObjectWithSelect> {

    public List<BusinessObjectWithSelect> getTypedList() {
        return this;
    }
}
