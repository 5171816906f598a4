package tech.calnolix.portal;

import java.lang.reflect.Method;

/** Calls the host's stand-ins (package standin) where they run: in the system class loader, not in a test's sandbox. */
final class StandIns {
    private StandIns() {}

    /** Invokes the static method of that name in standin.className whose parameter count matches args. */
    static Object call(String className, String method, Object... args) throws Exception {
        Class<?> type = Class.forName("standin." + className, true, ClassLoader.getSystemClassLoader());
        for (Method candidate : type.getMethods())
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length)
                return candidate.invoke(null, args);
        throw new NoSuchMethodException(className + "." + method);
    }
}
