package com.samsung.android.camera.core2.local.internal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a full generic type, such as {@code int[]} or {@code Range<Integer>}, for the vendor
 * keys: subclass it anonymously ({@code new TypeReference<Range<Integer>>() {}}), or wrap a plain
 * class with {@link #createSpecializedTypeReference(Class)}.
 */
public abstract class TypeReference<T> {
    private final Type mType;

    protected TypeReference() {
        // A raw anonymous subclass has a Class, not a ParameterizedType, as its generic
        // superclass, so this cast throws ClassCastException.
        ParameterizedType thisType = (ParameterizedType) getClass().getGenericSuperclass();
        mType = thisType.getActualTypeArguments()[0];
    }

    private TypeReference(Type type) {
        mType = type;
    }

    public static <T> TypeReference<T> createSpecializedTypeReference(Class<T> klass) {
        // The empty body only lets the abstract class be instantiated; the private constructor
        // skips the reflection above.
        return new TypeReference<T>(klass) {
        };
    }

    public Type getType() {
        return mType;
    }
}
