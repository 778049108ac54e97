package tasks;

import com.branevik.client.Common;

/**
    Access to the server for tasks, through the class named by Common.taskBridgeClass().
    Where that class is missing there is no bridge, and callers get an exception.
*/
public class Bridge {
    static Object instance() {
        try {
            // A new bridge is built on every call. Any Throwable while loading or constructing it
            // gives null.
            return(Common.common_classLoader.loadClass(Common.taskBridgeClass()).getConstructor().newInstance());
        }
        catch(Throwable e) {
            // no bridge here, so no server here
            return(null);
        }
    }

    /**
     * Calls a method of the bridge by name through reflection
     */
    public static Object call(String method, Class[] types, Object... args) throws Exception {
        Object bridge = instance();
        if(bridge == null) {
            throw new Exception("No bridge to the server here (" + method + ").");
        }
        try {
            // getDeclaredMethod needs the exact parameter types and finds only methods declared on
            // the bridge class itself, not inherited ones.
            return(bridge.getClass().getDeclaredMethod(method, types).invoke(bridge, args));
        }
        catch(java.lang.reflect.InvocationTargetException e) {
            // the real reason, not the reflection wrapper around it
            Throwable cause = e.getCause();
            if(cause instanceof Exception) {
                throw(((Exception)cause));
            }
            if(cause instanceof Error) {
                throw(((Error)cause));
            }
            // If the cause is neither an Exception nor an Error, such as null, the wrapper itself
            // is thrown.
            throw(e);
        }
    }
}
