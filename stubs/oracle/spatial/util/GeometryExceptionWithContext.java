// Stand-in (small working replacement) for Oracle's spatial Java library, written from the project's callers.
package oracle.spatial.util;

/** Thrown for geometry input that cannot be converted. */
public class GeometryExceptionWithContext extends Exception {
	public GeometryExceptionWithContext(String message) {
		super(message);
	}
}
