/*
 * Stand-in for the database's Context: the session of one user. A write transaction works on its
 * own copy of the store: commit publishes that copy, abort or a transaction never ended drops it.
 */
package matrix.db;

import matrix.util.MatrixException;

public class Context {
    private final String _user;
    private boolean _active;
    private Store _work;

    public Context(final String user) {
        _user = user;
    }

    String getUser() {
        return _user;
    }

    Store store() {
        return _work != null ? _work : Store.shared();
    }

    public void start(final boolean update) throws MatrixException {
        _active = true;
        _work = update ? Store.shared().copy() : null;
    }

    public void commit() throws MatrixException {
        if (_work != null) {
            Store.publish(_work);
        }
        abort();
    }

    public void abort() throws MatrixException {
        _work = null;
        _active = false;
    }

    public boolean isTransactionActive() {
        return _active;
    }
}
