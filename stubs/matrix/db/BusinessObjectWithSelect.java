/*
 * Stand-in for the database's BusinessObjectWithSelect: the selected values of a business object.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends SelectData {

    BusinessObjectWithSelect(final Map<String, List<String>> object, final StringList keys) {
        super(object, keys);
    }

    public String getObjectId() {
        return getId();
    }
}
