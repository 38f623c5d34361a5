/*
 * Stand-in for the database's StringList: a list of strings.
 */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

    public StringList() {
    }

    public StringList(final int capacity) {
        super(capacity);
    }
}
