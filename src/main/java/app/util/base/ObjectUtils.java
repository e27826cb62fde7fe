/*
 * Thin wrappers over java.util.Objects; both methods accept null arguments.
 */
package app.util.base;

import java.util.Objects;

public class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object... objects) {
        return Objects.hash(objects);
    }
}
