/*
 * Builds a node instance by reflection from a requested class and constructor arguments. It works
 * out constructor parameter types from the arguments' runtime classes. It then asks NodeFeature
 * which concrete class to build, trying in turn the primary target, then the alternative, then a
 * default class, and finally a dummy class. Each attempt is wrapped in a trace section. A
 * constructor that throws surfaces as InvalidOperationException, and any other reflection failure
 * surfaces as IllegalArgumentException.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.sec.android.app.TraceWrapper;

import java.lang.reflect.InvocationTargetException;

public class NodeFactory {
    private static final CLog.Tag TAG = new CLog.Tag(NodeFactory.class.getSimpleName());

    public static <Node_T> Node_T create(Class<Node_T> nodeClass, Object... nodeArgs) {
        ConditionChecker.checkNotNull(nodeClass, "nodeClass");
        // Null arguments are rejected up front because getClass() is called on every argument
        // below.
        ConditionChecker.checkArrayElementsNotNull(nodeArgs, "nodeArgs");

        Node_T nodeInstance = null;
        // The parameter types are the arguments' exact runtime classes. A constructor declared
        // with a wider type, for example Object when a String is passed, is therefore not found by
        // getDeclaredConstructor and ends in the Exception branch.
        Class<?>[] paramClazz = new Class<?>[nodeArgs.length];
        for (int i = 0; i < nodeArgs.length; i++) {
            paramClazz[i] = nodeArgs[i].getClass();

            // anonymous classes are matched by their first interface or their superclass
            if (paramClazz[i].isAnonymousClass()) {
                // An anonymous class can't appear in a constructor signature, so it is replaced by
                // its first interface, or by its superclass if it has none. For example, an
                // anonymous Runnable becomes Runnable.
                Class<?>[] interfaces = paramClazz[i].getInterfaces();
                if (interfaces.length > 0)  paramClazz[i] = interfaces[0];
                else paramClazz[i] = paramClazz[i].getSuperclass();
            }
        }

        // When target classes are registered, the primary is tried first and the alternative
        // serves as a fallback.
        NodeFeature.TargetNodeClasses targetNodeClasses = NodeFeature.getTargetNodeClasses(nodeClass);
        if (targetNodeClasses != null) {
            try {
                TraceWrapper.traceBegin(targetNodeClasses.primary.getSimpleName() + "-createNodeInstance");
                nodeInstance = (Node_T) targetNodeClasses.primary.getDeclaredConstructor(paramClazz).newInstance(nodeArgs);
                TraceWrapper.traceEnd();
                return nodeInstance;
            } catch (InvocationTargetException e) {
                TraceWrapper.traceEnd();
                // When an alternative exists, the failure is swallowed and control falls through
                // to try the alternative.
                if (targetNodeClasses.alternative == null) {
                    throw new InvalidOperationException("create fail - " + e.getTargetException());
                }
            } catch (Exception e) {
                // The trace is closed on every exit path so that begin and end calls stay paired.
                TraceWrapper.traceEnd();

                if (targetNodeClasses.alternative == null) {
                    throw new IllegalArgumentException("create fail - " + e);
                }
            }

            // This point is reached only when the primary failed and an alternative is set.
            try {
                TraceWrapper.traceBegin(targetNodeClasses.alternative.getSimpleName() + "-createNodeInstance(alternative)");
                nodeInstance = (Node_T) targetNodeClasses.alternative.getDeclaredConstructor(paramClazz).newInstance(nodeArgs);
                TraceWrapper.traceEnd();
                return nodeInstance;
            } catch (InvocationTargetException e) {
                TraceWrapper.traceEnd();
                throw new InvalidOperationException("create fail - " + e.getTargetException());
            } catch (Exception e) {
                TraceWrapper.traceEnd();
                throw new IllegalArgumentException("create fail - " + e);
            }
        } else {
            // Without target classes, a default class is tried, and its failure is final.
            Class<?> defaultNodeClass = NodeFeature.getDefaultNodeClass(nodeClass);

            if (defaultNodeClass != null) {
                try {
                    TraceWrapper.traceBegin(defaultNodeClass.getSimpleName() + "-createNodeInstance(default)");
                    nodeInstance = (Node_T) defaultNodeClass.getDeclaredConstructor(paramClazz).newInstance(nodeArgs);
                    TraceWrapper.traceEnd();
                    return nodeInstance;
                } catch (InvocationTargetException e) {
                    TraceWrapper.traceEnd();
                    throw new InvalidOperationException("create fail - " + e.getTargetException());
                } catch (Exception e) {
                    TraceWrapper.traceEnd();
                    throw new IllegalArgumentException("create fail - " + e);
                }
            } else {
                // The dummy node is the last resort; it is built with its no-argument constructor,
                // so nodeArgs are ignored.
                Class<?> dummyNodeClass = NodeFeature.getDummyNodeClass(nodeClass);
                if (dummyNodeClass == null) {
                    throw new IllegalArgumentException("create fail - can't find any target node classes from " + nodeClass.getCanonicalName());
                } else {
                    CLog.w(TAG, "creating dummyNode which is instance of " + dummyNodeClass.getCanonicalName());

                    try {
                        TraceWrapper.traceBegin(dummyNodeClass.getSimpleName() + "-createNodeInstance(dummy)");
                        nodeInstance = (Node_T) dummyNodeClass.getDeclaredConstructor().newInstance();
                        TraceWrapper.traceEnd();
                        return nodeInstance;
                    } catch (InvocationTargetException e) {
                        TraceWrapper.traceEnd();
                        throw new InvalidOperationException("create fail - " + e.getTargetException());
                    } catch (Exception e) {
                        TraceWrapper.traceEnd();
                        throw new IllegalArgumentException("create fail - " + e);
                    }
                }
            }
        }
    }
}
