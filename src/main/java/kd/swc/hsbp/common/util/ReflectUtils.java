/*
 * Reads fields that a class does not expose.
 */
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * The value of the named field, declared on the object's class or a superclass; null when no
     * class declares it or the object is null.
     */
    public static Object getFieldValue(String fieldName, Object target) {
        if (target == null) {
            return null;
        }
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return null;
    }
}
