/*
 * Reads private fields and calls private no-argument methods through reflection, returning null or
 * an empty list instead of throwing on any failure. getFieldValues scans a class's declared fields
 * and reads each matching one through getFieldValue.
 */
package com.syvano.ads.applovin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class ReflectionUtils {

    /**
     * Returns null when the field is missing, inaccessible, null, or not an instance of
     * expectedType. Only fields declared on cls itself are found, not inherited ones, and ctx is
     * ignored for static fields.
     */
    static <T> T getFieldValue(Class<?> cls, String fieldName, Class<T> expectedType, Object ctx) {
        T value = null;
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object fieldValObj = field.get(ctx);
            if (expectedType.isInstance(fieldValObj)) {
                value = expectedType.cast(fieldValObj);
            }
        } catch (Exception ignored) {
            // Silent fail.
        }
        return value;
    }

    static <T> List<T> getFieldValues(Class<?> cls, Class<T> expectedType, Object ctx) {
        List<T> values = new ArrayList<>(0);
        try {
            for (Field f : cls.getDeclaredFields()) {
                f.setAccessible(true);
                // Exact type match: fields declared as a subtype or supertype of expectedType are
                // skipped, and null values are left out.
                if (f.getType().equals(expectedType)) {
                    T val = getFieldValue(cls, f.getName(), expectedType, ctx);
                    if (val != null) values.add(val);
                }
            }
        } catch (Exception ignored) {
            // Silent fail.
        }
        return values;
    }

    static <T> T invokeMethod(Class<?> cls, String methodName, Class<T> expectedReturnType, Object ctx, Object... parameters) {
        T value = null;
        try {
            // Looked up with no parameter types, so only a no-argument method matches, and
            // parameters must be empty for invoke to succeed.
            Method method = cls.getDeclaredMethod(methodName);
            method.setAccessible(true);
            Object retObj = method.invoke(ctx, parameters);
            if (expectedReturnType.isInstance(retObj)) value = expectedReturnType.cast(retObj);
        } catch (Exception ignored) {
            // Silent fail.
        }
        return value;
    }

}
