/*
 * Stand-in for the database's RelationshipWithSelect: the selected values of a relationship and,
 * when an expansion gave it, the objects it was reached from, leads to, and starts from.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipWithSelect extends SelectData {
    private final BusinessObjectWithSelect _origin;
    private final BusinessObjectWithSelect _target;
    private final BusinessObjectWithSelect _from;

    RelationshipWithSelect(final Map<String, List<String>> object, final StringList keys) {
        this(object, keys, null, null, null);
    }

    RelationshipWithSelect(final Map<String, List<String>> object, final StringList keys, final BusinessObjectWithSelect origin,
            final BusinessObjectWithSelect target, final BusinessObjectWithSelect from) {
        super(object, keys);
        _origin = origin;
        _target = target;
        _from = from;
    }

    public BusinessObjectWithSelect getOrigin() {
        return _origin;
    }

    public BusinessObjectWithSelect getTarget() {
        return _target;
    }

    public BusinessObjectWithSelect getFrom() {
        return _from;
    }

    public void remove(final Context context) throws MatrixException {
        context.store().remove("rel", getId());
    }
}
