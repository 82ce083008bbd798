/*
 * Checks whether a class name loads through Class.forName; a class that can't be found yields
 * false.
 */
package app.common;

public class ClassUtils {
    public static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
