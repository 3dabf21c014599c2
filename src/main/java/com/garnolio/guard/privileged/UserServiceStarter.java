/*
 * Entry point of a separate process that loads a client's Binder service class from its APK and
 * hands it to the privileged server. main checks the arguments, builds a Context for the host
 * package under the requested Android user, instantiates the service through a DexClassLoader,
 * fetches the server Binder from a content provider using the control token, then attaches the
 * service with token, component and tag options. Each failing stage exits with its own status: 2
 * bad arguments, 3 no instance, 4 no server Binder, 5 any thrown error.
 */
package com.garnolio.guard.privileged;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import com.garnolio.guard.CommandPolicy;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IShizukuService;

public final class UserServiceStarter {
    public static void main(String[] rawArguments) {
        SystemContexts.setName("moonshot_user_service");
        Arguments args = Arguments.parse(rawArguments);
        if (!args.valid()) {
            System.err.println("用户服务启动失败：参数不完整");
            System.exit(2);
            return;
        }
        try {
            // Prepared first so Looper.loop at the end has a main looper; loop blocks, keeping the
            // process alive while the attached Binder is served.
            SystemContexts.prepareMainLooper();
            Context base = SystemContexts.acquire();
            Context context = hostContext(args, base);
            IBinder service = instantiate(args, context);
            if (service == null) {
                System.err.println("用户服务启动失败：无法取得服务实例");
                System.exit(3);
                return;
            }
            IBinder serverBinder = fetchServerBinder(args);
            if (serverBinder == null) {
                System.err.println("用户服务启动失败：无法取得服务端 Binder（Moonshot 主 APK 未响应）");
                System.exit(4);
                return;
            }
            Bundle options = new Bundle();
            // Bundle options are strings, so the numeric service token is converted with
            // String.valueOf.
            options.putString("shizuku:user-service-arg-token", String.valueOf(args.serviceToken));
            options.putString("shizuku:user-service-arg-component", args.component);
            options.putString("shizuku:user-service-arg-tag", args.tag);
            IShizukuService.Stub.asInterface(serverBinder).attachUserService(service, options);
            Looper.loop();
        } catch (Throwable exception) {
            System.err.println("用户服务启动失败：" + SystemContexts.rootCause(exception));
            System.exit(5);
        }
    }

    /**
     * 通过授权 Provider 取回服务端 Binder；任何一步失败都返回 null。
     */
    private static IBinder fetchServerBinder(Arguments args) {
        Object provider = null;
        try {
            provider = ProviderBridge.getContentProviderExternal(args.authority, args.userId, args.authority);
            Object stable = ProviderBridge.providerOf(provider);
            if (stable == null) return null;
            Bundle input = new Bundle();
            input.putString("token", args.controlToken);
            // requestId reuses the numeric service token as text.
            input.putString("requestId", String.valueOf(args.serviceToken));
            Bundle output = ProviderBridge.call(stable, args.authority, "getService", null, input);
            if (output == null) return null;
            // The class loader is set before reading the parcelable so BinderContainer can be
            // unmarshalled with this process's classes.
            output.setClassLoader(UserServiceStarter.class.getClassLoader());
            BinderContainer container = output.getParcelable("service");
            return container == null ? null : container.binder;
        } catch (Throwable exception) {
            System.err.println("取回服务端 Binder 失败：" + SystemContexts.rootCause(exception));
            return null;
        } finally {
            // The provider is released in finally whenever it was obtained, including after the
            // early null returns.
            if (provider != null) ProviderBridge.removeContentProviderExternal(args.authority);
        }
    }

    /**
     * 以目标 Android 用户创建宿主包的 Context，并核对包名、用户与 APK 路径。
     */
    private static Context hostContext(Arguments args, Context base)
            throws PackageManager.NameNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Rejects before any reflection when there is no base context or the user was missing or
        // unparsable (-1).
        if (base == null || args.userId < 0) {
            throw new SecurityException("无法核实用户服务的 Android 用户");
        }
        String component = args.component;
        // The package name is the text before the first slash; com.app/com.app.Svc gives com.app.
        String packageName = component.substring(0, component.indexOf('/'));
        // The int constructor is looked up with getDeclaredConstructor and made accessible before
        // use.
        Constructor<UserHandle> userConstructor = UserHandle.class.getDeclaredConstructor(int.class);
        userConstructor.setAccessible(true);
        UserHandle user = userConstructor.newInstance(args.userId);
        Method createPackage = Context.class.getMethod("createPackageContextAsUser",
                String.class, int.class, UserHandle.class);
        Context host = (Context) createPackage.invoke(base, packageName, 0, user);
        ApplicationInfo application = host.getPackageManager().getApplicationInfo(packageName, 512);
        Method currentUser = Context.class.getMethod("getUserId");
        int hostUser = (int) currentUser.invoke(host);
        // uid / 100000 即该应用所属的 Android 用户
        if (!packageName.equals(host.getPackageName())
                || hostUser != args.userId
                || application.uid / 100000 != args.userId
                || !args.apk.equals(application.sourceDir)) {
            throw new SecurityException("用户服务的宿主包或 Android 用户不一致");
        }
        return host;
    }

    private static IBinder instantiate(Arguments args, Context context) throws ClassNotFoundException {
        String component = args.component;
        int slash = component.indexOf('/');
        // The class name is the text after the first slash; com.app/com.app.Svc loads com.app.Svc.
        String className = component.substring(slash + 1);

        // One directory per service token keeps each token's optimized dex separate; the readable
        // and executable flags for all users are set even when it already existed.
        File optimizedDirectory = new File(ServerConstants.STATE_DIRECTORY + "/dex/" + args.serviceToken);
        if (!optimizedDirectory.exists() && !optimizedDirectory.mkdirs()) {
            throw new IllegalStateException("无法创建 dex 优化目录：" + optimizedDirectory.getAbsolutePath());
        }
        optimizedDirectory.setReadable(true, false);
        optimizedDirectory.setExecutable(true, false);
        String libraryPath = context.getApplicationInfo().nativeLibraryDir;
        // 以启动类自身的 ClassLoader 作父级。
        ClassLoader loader = new DexClassLoader(clientClassPath(args.apk, context.getApplicationInfo().splitSourceDirs),
                optimizedDirectory.getAbsolutePath(), libraryPath, UserServiceStarter.class.getClassLoader());
        Class<?> type = loader.loadClass(className);
        Object instance = construct(type, context);
        if (instance == null) throw new IllegalStateException("无法实例化 " + className);
        if (!(instance instanceof IBinder)) {
            throw new IllegalStateException(className + " 不是 Binder 实现（应继承自有 AIDL 的 Stub）");
        }
        IBinder binder = (IBinder) instance;
        return binder;
    }

    /** 基础 APK 与各分包 APK 的路径去重后按路径分隔符拼接。 */
    public static String clientClassPath(String baseApk, String[] splitApks) {
        LinkedHashSet<String> entries = new LinkedHashSet<>();
        entries.add(baseApk);
        if (splitApks != null) {
            for (String split : splitApks) {
                if (split != null && !split.isEmpty()) entries.add(split);
            }
        }
        return String.join(File.pathSeparator, entries);
    }

    /**
     * Tries a public Context constructor first, then a declared no-argument one; every failure,
     * even one thrown inside a constructor, is swallowed and ends in null.
     */
    private static Object construct(Class<?> type, Context context) {
        try {
            Constructor<?> withContext = type.getConstructor(Context.class);
            withContext.setAccessible(true);
            return withContext.newInstance(context);
        } catch (Throwable ignored) {
        }
        try {
            Constructor<?> empty = type.getDeclaredConstructor();
            empty.setAccessible(true);
            return empty.newInstance();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Holds --key=value command-line options; -1 marks an int that was missing or could not be
     * parsed.
     */
    public static final class Arguments {
        String apk;
        String component;
        String tag;
        String authority;
        String manager;
        String controlToken;
        int serviceToken = -1;
        int userId = -1;

        private Arguments() {
        }

        public static Arguments parse(String[] input) {
            Arguments arguments = new Arguments();
            if (input == null) return arguments;
            for (String value : input) {
                // Entries without the -- prefix or an = sign are skipped, unknown keys are ignored
                // and a repeated key keeps its last value. Example: --user=10 sets userId 10,
                // --user=x resets it to -1.
                if (value == null || !value.startsWith("--")) continue;
                int separator = value.indexOf('=');
                if (separator < 0) continue;
                String key = value.substring(2, separator);
                String item = value.substring(separator + 1);
                switch (key) {
                    case "apk": arguments.apk = item; break;
                    case "component": arguments.component = item; break;
                    case "tag": arguments.tag = item; break;
                    case "authority": arguments.authority = item; break;
                    case "manager": arguments.manager = item; break;
                    case "control-token": arguments.controlToken = item; break;
                    case "service-token":
                        try { arguments.serviceToken = Integer.parseInt(item); } catch (NumberFormatException ignored) { arguments.serviceToken = -1; }
                        break;
                    case "user":
                        try { arguments.userId = Integer.parseInt(item); } catch (NumberFormatException ignored) { arguments.userId = -1; }
                        break;
                    default: break;
                }
            }
            return arguments;
        }

        /**
         * tag and manager are not required; the control token must be 32 to 64 lowercase hex
         * characters and the service token positive.
         */
        public boolean valid() {
            return apk != null && !apk.isEmpty()
                    && component != null && CommandPolicy.isValidComponent(component)
                    && authority != null && !authority.isEmpty()
                    && controlToken != null && controlToken.matches("[a-f0-9]{32,64}")
                    && serviceToken > 0 && userId >= 0;
        }
    }

    private UserServiceStarter() {
    }
}
