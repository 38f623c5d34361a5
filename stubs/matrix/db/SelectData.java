/*
 * Stand-in for the database: the values selected on one object, shared by the *WithSelect
 * stand-ins. Each asked key gives the object's values for it, empty when the object lacks it.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

abstract class SelectData {
    private final Map<String, List<String>> _object;
    private final StringList _keys;

    SelectData(final Map<String, List<String>> object, final StringList keys) {
        _object = object;
        _keys = keys;
    }

    public StringList getSelectKeys() {
        return _keys;
    }

    public StringList getSelectDataList(final String key) {
        final StringList values = new StringList();
        if (_keys.contains(key)) {
            values.addAll(_object.getOrDefault(key, List.of()));
        }
        return values;
    }

    public String getSelectData(final String key) {
        final StringList values = getSelectDataList(key);
        return values.isEmpty() ? null : values.get(0);
    }

    String getId() {
        return Store.first(_object, "id");
    }
}
