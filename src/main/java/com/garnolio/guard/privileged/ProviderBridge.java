/*
 * Reaches hidden activity manager and content provider interfaces through reflection so this code
 * can fetch a provider from outside an app, call it, and watch process and UID lifecycle events.
 * Each system call starts from activityManager() for the service object and findMethod() for the
 * method, so signature differences between platform releases become run-time lookups that fall
 * back or fail. call() probes the known IContentProvider.call signatures and caches the first that
 * succeeds in a shared static field. The observe methods register a local Binder that decodes raw
 * transactions into ProcessListener calls, and return a Runnable that undoes the registration.
 */
package com.garnolio.guard.privileged;

import android.app.ActivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.system.Os;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProviderBridge {
    /**
     * First call signature that completed, shared by all threads; it is only ever set, so once a
     * call succeeds, call() stops probing.
     */
    private static volatile ResolvedCall resolvedCall;

    private ProviderBridge() {
    }

    /**
     * Reads the public field named provider from the holder returned by
     * getContentProviderExternal; null input gives null, and any reflection failure becomes an
     * IllegalStateException carrying the root cause.
     */
    public static Object providerOf(Object holderAppThread) {
        if (holderAppThread == null) return null;
        try {
            Field provider = holderAppThread.getClass().getField("provider");
            provider.setAccessible(true);
            return provider.get(holderAppThread);
        } catch (Throwable t) {
            throw new IllegalStateException("无法从 ContentProviderHolder 取出 IContentProvider："
                    + SystemContexts.rootCause(t));
        }
    }

    /**
     * True when providerOf finds a non-null provider field on the given object; any failure yields
     * false instead of an exception.
     */
    public static boolean usable(Object iContentProvider) {
        try {
            return providerOf(iContentProvider) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Releases the external reference taken by getContentProviderExternal, passing a null token;
     * every failure is swallowed, so cleanup in a finally block cannot replace the original error.
     */
    public static void removeContentProviderExternal(String authority) {
        try {
            Object am = activityManager();
            findMethod(am, "removeContentProviderExternal", String.class, IBinder.class)
                    .invoke(am, authority, null);
        } catch (Throwable ignored) {
        }
    }

    public static Object getContentProviderExternal(String authority, int userId, String tag) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object am = activityManager();
        // The four-argument overload with a tag is tried first, and the three-argument one only
        // when that method is missing; errors raised by the call itself propagate.
        try {
            Method newerRequest = findMethod(am, "getContentProviderExternal",
                    String.class, int.class, IBinder.class, String.class);
            return newerRequest.invoke(am, authority, userId, null, tag);
        } catch (NoSuchMethodException ignored) {
            Method olderRequest = findMethod(am, "getContentProviderExternal",
                    String.class, int.class, IBinder.class);
            return olderRequest.invoke(am, authority, userId, null);
        }
    }

    /** 先找实际类，再找其实现的接口。 */
    private static Method findMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // If the concrete class has no matching public method, the interfaces of the class and its
        // superclasses are tried in collection order, and the first NoSuchMethodException is
        // rethrown when none matches.
        try {
            return target.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException first) {
            for (Class<?> type : interfacesOf(target.getClass())) {
                try {
                    return type.getMethod(name, parameterTypes);
                } catch (NoSuchMethodException ignored) {
                    // 该接口没有此方法，继续找下一个接口。
                }
            }
            throw first;
        }
    }

    /**
     * Collects interfaces declared directly by the class and by each superclass, without
     * duplicates; interfaces that those interfaces extend are not added.
     */
    private static List<Class<?>> interfacesOf(Class<?> type) {
        ArrayList<Class<?>> result = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Class<?> interfaceType : current.getInterfaces()) {
                if (!result.contains(interfaceType)) result.add(interfaceType);
            }
        }
        return result;
    }

    /**
     * Gets the service object through the static getService method; a null result becomes an
     * IllegalStateException, so callers never receive null.
     */
    private static Object activityManager() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = Class.forName("android.app.ActivityManager").getMethod("getService");
        Object result = method.invoke(null);
        if (result == null) throw new IllegalStateException("无法获取 IActivityManager");
        return result;
    }

    /**
     * Copies extras so the caller's Bundle does not gain the binder entry, stores the binder under
     * key, and discards the reply.
     */
    public static void sendBinder(Object iContentProvider, String authority, String method,
                                  String key, IBinder binder, Bundle extras) {
        Bundle payload = extras == null ? new Bundle() : new Bundle(extras);
        payload.putBinder(key, binder);
        call(iContentProvider, authority, method, null, payload);
    }

    public static Bundle call(Object iContentProvider, String authority, String method,
                              String arg, Bundle extras) {
        try {
            if (iContentProvider == null) {
                throw new IllegalStateException("Provider 不可用：" + authority);
            }
            // 让请求 Bundle 按本类的 ClassLoader 解包。
            if (extras != null) extras.setClassLoader(ProviderBridge.class.getClassLoader());
            // After one successful probe, every later call reuses that method and argument layout,
            // so a failure here is thrown directly rather than retried with other shapes.
            ResolvedCall known = resolvedCall;
            if (known != null) {
                return invoke(known.method, known.shape, iContentProvider, authority, method, arg, extras);
            }

            // Shapes are tried in enum order. A shape whose method does not exist is skipped, and
            // one whose invocation throws is recorded so the next can be tried. If some candidates
            // existed but all threw, the last exception is rethrown; if none existed, the state
            // exception below reports it.
            Exception failure = null;
            for (Shape shape : Shape.values()) {
                Method candidate = findCall(shape);
                if (candidate == null) continue;
                try {
                    Bundle result = invoke(candidate, shape, iContentProvider, authority, method, arg, extras);
                    resolvedCall = new ResolvedCall(candidate, shape);
                    return result;
                } catch (Exception e) {
                    failure = e;
                }
            }
            if (failure != null) throw failure;
            throw new IllegalStateException("当前系统不提供 IContentProvider.call 兼容签名");
        } catch (Throwable t) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneak(t);
        }
    }

    private static Bundle invoke(Method method, Shape shape, Object target, String authority,
                                 String name, String arg, Bundle extras) {
        try {
            Object[] arguments;
            // Builds arguments in the same order findCall used for the shape: the attribution
            // source, or null for each package and tag slot, then the authority when the shape has
            // one, then name, arg and extras.
            switch (shape) {
                case ATTRIBUTION_SOURCE:
                    arguments = new Object[]{attributionSource(), authority, name, arg, extras};
                    break;
                case PACKAGE_AND_TAG:
                    arguments = new Object[]{null, null, authority, name, arg, extras};
                    break;
                case PACKAGE_AND_AUTHORITY:
                    arguments = new Object[]{null, authority, name, arg, extras};
                    break;
                case PACKAGE_ONLY:
                default:
                    arguments = new Object[]{null, name, arg, extras};
                    break;
            }
            // Exceptions raised by the target arrive wrapped in InvocationTargetException and are
            // rethrown as that wrapper.
            return (Bundle) method.invoke(target, arguments);
        } catch (Throwable t) {
            throw sneak(t);
        }
    }

    /**
     * Looks up the IContentProvider.call overload for the shape; any failure, including a missing
     * class, returns null so call() skips that shape.
     */
    private static Method findCall(Shape shape) {
        try {
            Class<?> provider = Class.forName("android.content.IContentProvider");
            switch (shape) {
                case ATTRIBUTION_SOURCE:
                    return provider.getMethod("call", Class.forName("android.content.AttributionSource"),
                            String.class, String.class, String.class, Bundle.class);
                case PACKAGE_AND_TAG:
                    return provider.getMethod("call", String.class, String.class, String.class,
                            String.class, String.class, Bundle.class);
                case PACKAGE_AND_AUTHORITY:
                    return provider.getMethod("call", String.class, String.class, String.class,
                            String.class, Bundle.class);
                case PACKAGE_ONLY:
                default:
                    return provider.getMethod("call", String.class, String.class, String.class, Bundle.class);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds an AttributionSource for this process's uid with a null tag and package name; if any
     * step fails it returns null, which is then passed as the first call argument.
     */
    private static Object attributionSource() {
        try {
            Class<?> builderClass = Class.forName("android.content.AttributionSource$Builder");
            Constructor<?> constructor = builderClass.getConstructor(int.class);
            Object builder = constructor.newInstance(Os.getuid());
            Object tagged = builderClass.getMethod("setAttributionTag", String.class).invoke(builder, new Object[]{null});
            Object packaged = builderClass.getMethod("setPackageName", String.class).invoke(tagged, new Object[]{null});
            return builderClass.getMethod("build").invoke(packaged);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Receives decoded events; UID events carry no pid and always report 0.
     */
    public interface ProcessListener {
        void onActive(int pid, int uid);
        void onGone(int pid, int uid);
    }

    /**
     * Failures are logged rather than thrown, so undoing a registration does not raise errors to
     * the caller.
     */
    static void unregisterProcessObserver(Object am, Class<?> listenerType, Object listener) {
        try {
            findMethod(am, "unregisterProcessObserver", listenerType).invoke(am, listener);
        } catch (Throwable t) {
            ServerLog.warn("进程监听释放失败：" + SystemContexts.rootCause(t));
        }
    }

    static void unregisterUidObserver(Object am, Class<?> listenerType, Object listener) {
        try {
            findMethod(am, "unregisterUidObserver", listenerType).invoke(am, listener);
        } catch (Throwable t) {
            ServerLog.warn("UID 监听释放失败：" + SystemContexts.rootCause(t));
        }
    }

    public static Runnable observeUids(ProcessListener listener) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> observerClass = Class.forName("android.app.IUidObserver");
        Class<?> observerStub = Class.forName("android.app.IUidObserver$Stub");
        // Maps each transaction code, read from the stub's TRANSACTION_ constant, to its method
        // name; names missing on this platform are skipped, but onUidActive is required.
        Map<Integer, String> events = new HashMap<>();
        for (String name : new String[]{"onUidActive", "onUidGone", "onUidCachedChanged"}) {
            try {
                Field field = observerStub.getDeclaredField("TRANSACTION_" + name);
                field.setAccessible(true);
                events.put(field.getInt(null), name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (!events.containsValue("onUidActive")) {
            throw new IllegalStateException("系统不提供 UID 活跃监听");
        }

        // A raw Binder decodes transactions itself, so no generated stub subclass is needed; codes
        // not in the map get default Binder handling.
        Binder binder = new Binder() {
            { attachInterface(null, "android.app.IUidObserver"); }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                String opaque = events.get(code);
                if (opaque == null) return super.onTransact(code, data, reply, flags);
                // Only callbacks whose calling uid is the system uid are accepted.
                if (Binder.getCallingUid() != Process.SYSTEM_UID) {
                    throw new SecurityException("UID 事件来源不是系统");
                }
                data.enforceInterface("android.app.IUidObserver");
                int uid = data.readInt();
                // onUidGone reports gone. onUidActive reports active without reading the second
                // int, because of short-circuit evaluation. For onUidCachedChanged only a second
                // int of 0 reports active. Any other mapped code gets no listener call but still a
                // successful reply.
                if ("onUidGone".equals(opaque)) {
                    listener.onGone(0, uid);
                } else if ("onUidActive".equals(opaque) || data.readInt() == 0) {
                    // onUidCachedChanged 的第二个参数为 0 表示离开缓存状态。
                    listener.onActive(0, uid);
                }
                if (reply != null) reply.writeNoException();
                return true;
            }
        };
        // The proxy implements IUidObserver only so registerUidObserver accepts it; asBinder hands
        // back the local Binder, which receives the system's transactions.
        Object observer = Proxy.newProxyInstance(observerClass.getClassLoader(),
                new Class<?>[]{observerClass},
                (proxy, invoked, args) -> uidObserverHandler(binder, proxy, invoked, args));
        Object am = activityManager();
        // Bit 4 is added only from API 27, so the mask is 16|2|8 = 26 there and 2|8 = 10 before;
        // it is passed with -1 and a null package name.
        int which = (Build.VERSION.SDK_INT >= 27 ? 1 << 4 : 0) | (1 << 1) | (1 << 3);
        Method method = findMethod(am, "registerUidObserver",
                observerClass, int.class, int.class, String.class);
        method.invoke(am, observer, which, -1, null);
        // Unregisters the same proxy on the same manager object it was registered with.
        return () -> unregisterUidObserver(am, observerClass, observer);
    }

    /**
     * Answers Object methods and asBinder on the proxy; every other interface method returns null.
     */
    static Object uidObserverHandler(Binder local, Object proxy, Method method, Object[] args) {
        if ("asBinder".equals(method.getName())) return local;
        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
        if ("equals".equals(method.getName())) return proxy == args[0];
        if ("toString".equals(method.getName())) return "MoonshotUidObserver";
        return null;
    }

    public static Runnable observeProcesses(ProcessListener listener)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> observerClass = Class.forName("android.app.IProcessObserver");
        Class<?> observerStub = Class.forName("android.app.IProcessObserver$Stub");
        Map<Integer, String> events = new HashMap<>();
        for (String name : new String[]{
                "onForegroundActivitiesChanged", "onForegroundServicesChanged",
                "onProcessDied", "onProcessStarted"}) {
            try {
                Field field = observerStub.getDeclaredField("TRANSACTION_" + name);
                field.setAccessible(true);
                events.put(field.getInt(null), name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Unlike the UID observer, any one recognised transaction is enough to proceed.
        if (events.isEmpty()) throw new IllegalStateException("系统不提供可识别的进程监听事务");

        Binder binder = new Binder() {
            { attachInterface(null, "android.app.IProcessObserver"); }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                String opaque = events.get(code);
                if (opaque == null) return super.onTransact(code, data, reply, flags);
                if (Binder.getCallingUid() != Process.SYSTEM_UID) {
                    // 只接受 system_server 发来的回调。
                    throw new SecurityException("进程事件来源不是系统");
                }
                data.enforceInterface("android.app.IProcessObserver");
                // Every recognised transaction begins with pid and uid. onProcessStarted passes
                // its third int in the uid position. Foreground changes report active only when
                // the third int is non-zero and never report gone.
                int pid = data.readInt();
                int uid = data.readInt();
                if ("onProcessDied".equals(opaque)) {
                    listener.onGone(pid, uid);
                } else if ("onProcessStarted".equals(opaque)) {
                    listener.onActive(pid, data.readInt());
                } else {
                    // 前台 Activity / 前台服务变化：第三个参数非零即视为活跃。
                    boolean foreground = data.readInt() != 0;
                    if (foreground) {
                        listener.onActive(pid, uid);
                    }
                }
                if (reply != null) reply.writeNoException();
                return true;
            }
        };
        Object observer = Proxy.newProxyInstance(observerClass.getClassLoader(),
                new Class<?>[]{observerClass},
                (proxy, invoked, args) -> processObserverHandler(binder, proxy, invoked, args));
        Object am = activityManager();
        findMethod(am, "registerProcessObserver", observerClass).invoke(am, observer);
        return () -> unregisterProcessObserver(am, observerClass, observer);
    }

    /**
     * Same handling as uidObserverHandler, differing only in the toString text.
     */
    static Object processObserverHandler(Binder local, Object proxy, Method method, Object[] args) {
        if ("asBinder".equals(method.getName())) return local;
        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
        if ("equals".equals(method.getName())) return proxy == args[0];
        if ("toString".equals(method.getName())) return "MoonshotProcessObserver";
        return null;
    }

    /**
     * The returned list's element type is not checked; the cast only satisfies the compiler.
     */
    @SuppressWarnings("unchecked")
    public static List<ActivityManager.RunningAppProcessInfo> runningAppProcesses()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object am = activityManager();
        return (List<ActivityManager.RunningAppProcessInfo>)
                findMethod(am, "getRunningAppProcesses").invoke(am);
    }

    /**
     * The unchecked generic cast lets a checked throwable pass as unchecked; the RuntimeException
     * return type lets callers write throw sneak(t), though the method always throws.
     */
    private static <T extends Throwable> RuntimeException sneak(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Each constant names one IContentProvider.call parameter layout, and arity is its parameter
     * count, e.g. PACKAGE_AND_TAG has six.
     */
    public enum Shape {
        ATTRIBUTION_SOURCE(5),
        PACKAGE_AND_TAG(6),
        PACKAGE_AND_AUTHORITY(5),
        PACKAGE_ONLY(4);

        final int arity;

        Shape(int arity) {
            this.arity = arity;
        }
    }

    /**
     * Keeps the method and its shape together, because invoke builds arguments from the shape.
     */
    public static final class ResolvedCall {
        final Method method;
        final Shape shape;

        public ResolvedCall(Method method, Shape shape) {
            this.method = method;
            this.shape = shape;
        }
    }
}
