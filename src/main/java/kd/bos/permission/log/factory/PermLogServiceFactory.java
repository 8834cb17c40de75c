/*
 * Creates the diff handler that a business type names by its class name.
 */
package kd.bos.permission.log.factory;

import kd.bos.exception.KDBizException;

public class PermLogServiceFactory {

    /**
     * A new instance of the named class, made with its no-argument constructor; a name that does
     * not load gives a KDBizException.
     */
    public static Object getServiceByClassName(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDBizException("PermLogServiceFactory: cannot create " + className + ": " + e);
        }
    }
}
