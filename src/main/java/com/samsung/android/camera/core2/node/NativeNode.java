/*
 * Wraps one native node handle and routes typed calls and callbacks through the node-jni library.
 * loadLibrary lazily creates a shared map from Java classes to converter handles. Command and
 * NativeCallback subclasses look up their generic type arguments in that map in their constructors
 * and keep the handles they find. nativeCall then passes the command key, those handles and up to
 * three arguments, together with this node's handle, to the native side. A class missing from the
 * map when a command is built stays at 0 for that command.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ReflectionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NativeNode {
    private static final CLog.Tag NATIVE_TAG = new CLog.Tag(NativeNode.class.getSimpleName());

    static {
        // Runs when the class is initialized, so the map exists and the library is loaded before
        // any instance reads them.
        loadLibrary();
    }

    /**
     * Java code here never assigns this; it is only read and handed to every native method as this
     * node's handle.
     */
    private long mNativeNodeRef;

    public NativeNode(int key) {
        // A false result from the native load aborts construction, so no NativeNode object exists
        // for a key that failed to load.
        if (!loadNativeNode(key))
            throw new InvalidOperationException(String.format(Locale.UK, "load nativeNode(id: %d) fail", key));
    }

    public static void loadLibrary() {
        // The null check lets this class and both nested classes call this repeatedly while the
        // library is loaded and the map seeded only once.
        if (TypeConverters == null) {
            TypeConverters = new HashMap<>();
            // Void and Object map to 0, so a command returning Void or taking Object arguments
            // resolves without an error log.
            TypeConverters.put(Void.class, 0L);
            TypeConverters.put(Object.class, 0L);
            System.loadLibrary("node-jni");
        }
    }

    private static void putTypeConverter(Class<?> Clazz, long typeConverter) {
        // A later entry for the same class replaces the earlier one, and commands built earlier
        // keep the long value they already copied.
        TypeConverters.put(Clazz, typeConverter);
    }

    @SuppressWarnings("unchecked")
    public <RET> RET nativeCall(Command<RET> command, Object... args) {
        long[] getTypeConverters = command.mGetTypeConverters;

        // A single one-dimensional reference array can be bound by Java as the varargs array
        // itself: nativeCall(cmd, names) with a String[] names makes args == names. The whole
        // array is therefore passed as arg0 with a count of 1 instead of being unpacked.
        if (command.mOnlySingleDimenRefArrayArg)
            return (RET) _nativeCall(mNativeNodeRef, command.mKey, command.mNewTypeConverter, 1,
                    getTypeConverters[0], 0L, 0L, args, null, null);

        // copyOf pads to three slots with null or drops anything past the third, while argCount
        // keeps the real length; for example, two args give objArgs [a, b, null] and argCount 2.
        Object[] objArgs = Arrays.copyOf(args, 3);
        return (RET) _nativeCall(mNativeNodeRef, command.mKey, command.mNewTypeConverter, args.length,
                getTypeConverters[0], getTypeConverters[1], getTypeConverters[2], objArgs[0], objArgs[1], objArgs[2]);
    }

    public void releaseNode() {
        releaseNativeNode(mNativeNodeRef);
    }

    @SuppressWarnings("unchecked")
    public void setNativeCallback(NativeCallback nativeCallback) {
        // Forwards the callback object itself with its key and the three converter handles
        // resolved when it was built.
        setNativeCallback(mNativeNodeRef, nativeCallback.mKey, nativeCallback, nativeCallback.mNewTypeConverters);
    }

    /**
     * Native Call 호출시 필요한 객체
     *
     * @param <RET> Native Call 함수의 반환 결과 타입
     */
    public static abstract class Command<RET> {
        static {
            // Calling loadLibrary also triggers NativeNode's own static initialization, so
            // TypeConverters is non-null before any Command constructor reads it.
            NativeNode.loadLibrary();
        }

        /**
         * One slot per argument position; positions with no argument or no known class stay 0.
         */
        private final long[] mGetTypeConverters = new long[3];
        private final long mNewTypeConverter;
        private final boolean mOnlySingleDimenRefArrayArg;
        private final int mKey;

        /**
         * Native Call 함수를 구분하기 위한 key 와 Native Call 함수 반환 타입(RET) 및 인자 타입(ARG1, ARG2, ARG3) 전달 필요
         *
         * @param key      Native Call 함수 구분자
         * @param argClazz 전달 인자 타입
         */
        @SuppressWarnings("unchecked")
        public Command(int key, Class<?>... argClazz) {
            mKey = key;

            Class Clazz = getClass();
            // Reads the subclass's first generic superclass argument, so a subclass of
            // Command<Integer> resolves Integer; a null result falls back to 0.
            Class<?> retClazz = ReflectionUtils.getGenericSuperParameterClass(Clazz, 0);
            if (retClazz != null) {
                Long retClassTypeConverter = TypeConverters.get(retClazz);
                if (retClassTypeConverter != null) {
                    mNewTypeConverter = retClassTypeConverter;
                } else {
                    mNewTypeConverter = 0;
                    CLog.e(NATIVE_TAG, "Command key(%d) - RET Template Class(%s), can't find newTypeConverter",
                            key, retClazz);
                }
            } else {
                mNewTypeConverter = 0;
            }

            Long argClassTypeConverter;
            // At most three argument classes are used and extra ones are ignored, matching the
            // three object slots of the native call.
            for (int i = 0; i < argClazz.length && i < 3; i++) {
                argClassTypeConverter = TypeConverters.get(argClazz[i]);
                if (argClassTypeConverter != null) {
                    mGetTypeConverters[i] = argClassTypeConverter;
                } else {
                    CLog.e(NATIVE_TAG, "Command key(%d) - ARG[%d] Template Class(%s), can't find getTypeConverter",
                            key, i, argClazz[i]);
                }
            }

            // True only for exactly one argument class that is a single-level array of a
            // non-primitive type: String[].class qualifies, while int[].class and String[][].class
            // do not.
            mOnlySingleDimenRefArrayArg = 1 == argClazz.length && argClazz[0].isArray() &&
                    !argClazz[0].getComponentType().isArray() && !argClazz[0].getComponentType().isPrimitive();
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - key(%d)", getClass().getName(), mKey);
        }
    }

    /**
     * Native meta data callback 객체
     *
     * @param <ARG1> 호출 데이터의 타입
     * @param <ARG2> 호출 데이터의 타입
     * @param <ARG3> 호출 데이터의 타입
     */
    public static abstract class NativeCallback<ARG1, ARG2, ARG3> {
        static {
            NativeNode.loadLibrary();
        }

        private final int mKey;
        /**
         * Slots for classes absent from the map stay 0 after an error log.
         */
        private final long[] mNewTypeConverters = new long[3];

        public NativeCallback(int key) {
            mKey = key;

            // Resolves every type argument the subclass gives its generic superclass;
            // NativeCallback<Integer, Void, Void> yields three classes, looked up in order.
            Class[] argClazz = ReflectionUtils.getGenericSuperAllParameterClasses(getClass());
            Long typeConvert;
            for (int i = 0; i < argClazz.length; i++) {
                typeConvert = TypeConverters.get(argClazz[i]);
                if (typeConvert != null) {
                    mNewTypeConverters[i] = typeConvert;
                } else {
                    CLog.e(NATIVE_TAG, "NativeCallback key(%d) - ARG[%d] Template Class(%s), can't find newTypeConverter",
                            key, i, argClazz[i]);
                }
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - key(%d)", getClass().getName(), mKey);
        }

        /**
         * Native 로 부터 meta data 를 전달 받기 위해 사용되는 callback method
         *
         * @param arg1 meta data
         * @param arg2 meta data
         * @param arg3 meta data
         */
        public abstract void onPostEventFromNative(ARG1 arg1, ARG2 arg2, ARG3 arg3);
    }

    /**
     * Because it has no initializer, this field keeps the map created by the earlier static block
     * instead of being reset when static initialization reaches this declaration.
     */
    private static Map<Class<?>, Long> TypeConverters;

    /**
     * Returns false when the native node for this key cannot be loaded, which the constructor
     * turns into an exception.
     */
    private native boolean loadNativeNode(int key);

    private native void releaseNativeNode(long nativeNodeRef);

    /**
     * argCount carries the caller's real argument count, which may differ from the three object
     * slots actually passed.
     */
    private native <RET> RET _nativeCall(long nativeNodeRef, int key, long newTypeConverter,
                                         int argCount, long getTypeConverter0, long getTypeConverter1, long getTypeConverter2,
                                         Object arg0, Object arg1, Object arg2);

    private native void setNativeCallback(long nativeNodeRef, int key, NativeCallback callback, long[] newTypeConverters);

}
