package com.galdelio.common.util;

import java.lang.reflect.Field;

/**
 * Reads fields by name.
 */
public class ReflectUtils {

    /**
     * The value of the target's field with that name, private ones included; null when the class
     * has no such field.
     */
    public static Object getFieldValue(String fieldName, Object target) {
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }
}
