/*
 * Stand-in for the database's Context: the session of one user. A write transaction keeps a copy
 * of the store: abort puts it back, commit drops it; abort with no transaction does nothing.
 */
package matrix.db;

import matrix.util.MatrixException;

public class Context {
    private final String _user;
    private boolean _active;
    private Store _saved;

    public Context(final String user) {
        _user = user;
    }

    String getUser() {
        return _user;
    }

    Store store() {
        return Store.shared();
    }

    public void start(final boolean update) throws MatrixException {
        _active = true;
        _saved = update ? Store.shared().copy() : null;
    }

    public void commit() throws MatrixException {
        _saved = null;
        abort();
    }

    public void abort() throws MatrixException {
        if (_saved != null) {
            Store.publish(_saved);
            _saved = null;
        }
        _active = false;
    }

    public boolean isTransactionActive() {
        return _active;
    }
}
