/*
 * Stand-in for the database's MatrixException.
 */
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException(final String message) {
        super(message);
    }
}
