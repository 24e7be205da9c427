/*
 * Resolves java.lang.reflect Type objects, as found in generic superclass declarations, to
 * concrete Class objects. Array types are handled by unwrapping GenericArrayType layers to count
 * dimensions and reach the innermost component, whose raw class is taken from a ParameterizedType
 * or used directly when it is already a Class. The two superclass methods read the direct
 * superclass's type arguments and resolve each with the same rules, using getArrayClass for
 * generic arrays. Input that cannot be resolved, such as a type variable, is logged and yields
 * null rather than an exception.
 */
package com.samsung.android.camera.core2.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ReflectionUtils {

    private static final CLog.Tag TAG = new CLog.Tag(ReflectionUtils.class.getSimpleName());

    /**
     * Rebuilds the runtime array class for a generic array type: List<String>[][] has two
     * GenericArrayType layers, so dimension is 2 and the raw component is List; a zero-length
     * two-dimensional List array is created only to read its class, List[][].class.
     */
    public static Class<?> getArrayClass(GenericArrayType type) {
        if (type == null) {
            return null;
        }

        Class<?> clazz;
        int dimension = 1;
        Type genericType = type.getGenericComponentType();
        while (genericType instanceof GenericArrayType) {
            ++dimension;
            genericType = ((GenericArrayType) genericType).getGenericComponentType();
        }

        if (genericType instanceof ParameterizedType) {
            clazz = (Class<?>) ((ParameterizedType) genericType).getRawType();
        } else if (genericType instanceof Class<?>) {
            clazz = (Class<?>) genericType;
        } else {
            // Reached when the innermost component is a type variable or wildcard, so T[] yields
            // null.
            CLog.e(TAG, "getArrayClass fail - can't get Class object from type(%s)", genericType);
            return null;
        }

        return Array.newInstance(clazz, new int[dimension]).getClass();
    }

    /**
     * Same counting as getArrayClass without resolving the component; null yields 0.
     */
    public static int getArrayDimension(GenericArrayType type) {
        if (type == null) {
            return 0;
        }

        int dimension = 1;
        Type genericType = type.getGenericComponentType();
        while (genericType instanceof GenericArrayType) {
            ++dimension;
            genericType = ((GenericArrayType) genericType).getGenericComponentType();
        }
        return dimension;
    }

    /**
     * Class-based counterpart: int[][][] yields 3, while null or a non-array class yields 0.
     */
    public static int getArrayDimension(Class<?> arrayClass) {
        if (arrayClass != null && arrayClass.isArray()) {
            int dimension = 1;
            Class<?> componentType = arrayClass.getComponentType();
            while (componentType.isArray()) {
                ++dimension;
                componentType = componentType.getComponentType();
            }
            return dimension;
        } else {
            return 0;
        }
    }

    /**
     * Returns the innermost component's raw class, e.g. Map<K,V>[][] gives Map.class, without
     * rebuilding the array class.
     */
    public static Class<?> getArrayComponentClass(GenericArrayType type) {
        if (type == null) {
            return null;
        }

        Type genericType = type.getGenericComponentType();
        while (genericType instanceof GenericArrayType) {
            genericType = ((GenericArrayType) genericType).getGenericComponentType();
        }

        if (genericType instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) genericType).getRawType();
        } else if (genericType instanceof Class<?>) {
            return (Class<?>) genericType;
        } else {
            CLog.e(TAG, "getGenericArrayRawComponentClass fail - can't get Class object from type(%s)", genericType);
            return null;
        }
    }

    /**
     * String[][].class yields String.class; null or a non-array class yields null.
     */
    public static Class<?> getArrayComponentClass(Class<?> arrayClass) {
        if (arrayClass != null && arrayClass.isArray()) {
            Class<?> componentType = arrayClass.getComponentType();
            while (componentType.isArray()) {
                componentType = componentType.getComponentType();
            }
            return componentType;
        } else {
            return null;
        }
    }

    /**
     * For class Foo extends Base<String, List<Integer>[]>, index 0 gives String.class and index 1
     * gives List[].class. Only the direct superclass is read, so a raw or non-generic parent, or
     * an index at or past the argument count, logs and returns null.
     */
    public static Class<?> getGenericSuperParameterClass(Class<?> derivedClass, int index) {
        if (derivedClass == null) {
            return null;
        }

        ParameterizedType type = derivedClass.getGenericSuperclass() instanceof ParameterizedType
                ? (ParameterizedType) derivedClass.getGenericSuperclass() : null;
        if (type == null) {
            CLog.e(TAG, "getGenericSuperParameterClass fail - can't get GenericSuperclass from %s", derivedClass);
            return null;
        }

        Type[] types = type.getActualTypeArguments();
        if (types.length <= index) {
            CLog.e(TAG, "getGenericSuperParameterClass fail - can't get actualTypeArguments length(%d) of %s is less than or equal with index(%d)", types.length, type, index);
            return null;
        }

        Type argType = types[index];
        if (argType instanceof GenericArrayType) {
            return getArrayClass((GenericArrayType) argType);
        } else if (argType instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) argType).getRawType();
        } else if (argType instanceof Class<?>) {
            return (Class<?>) argType;
        } else {
            CLog.e(TAG, "getGenericSuperParameterClass fail - can't get actualTypeArgument class with index(%d) from %s", index, type);
            return null;
        }
    }

    /**
     * Resolves every type argument of the direct superclass with the same rules as
     * getGenericSuperParameterClass; a single unresolvable argument, such as a type variable,
     * makes the whole result null instead of leaving a gap in the array.
     */
    public static Class<?>[] getGenericSuperAllParameterClasses(Class<?> derivedClass) {
        if (derivedClass == null) {
            return null;
        }

        ParameterizedType type = derivedClass.getGenericSuperclass() instanceof ParameterizedType
                ? (ParameterizedType) derivedClass.getGenericSuperclass() : null;
        if (type == null) {
            CLog.e(TAG, "getGenericSuperAllParameterClasses fail - can't get GenericSuperclass from %s", derivedClass);
            return null;
        }

        Class<?>[] classArgs;
        Type[] typeArgs = type.getActualTypeArguments();
        classArgs = new Class[typeArgs.length];

        for (int i = 0; i < typeArgs.length; ++i) {
            Type argType = typeArgs[i];
            if (argType instanceof GenericArrayType) {
                classArgs[i] = getArrayClass((GenericArrayType) argType);
            } else if (argType instanceof ParameterizedType) {
                classArgs[i] = (Class<?>) ((ParameterizedType) argType).getRawType();
            } else if (argType instanceof Class<?>) {
                classArgs[i] = (Class<?>) argType;
            } else {
                CLog.e(TAG, "getGenericSuperAllParameterClasses fail - can't get actualTypeArgument class from %s", type);
                return null;
            }
        }

        return classArgs;
    }
}
