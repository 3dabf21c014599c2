package com.garnolio.guard.privileged;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 服务端进程入口：解析参数、建立系统上下文、组装各组件，写入状态文件后进入主线程消息循环。
 */
public final class ServerBootstrap {

    private static volatile PrivilegedServer server;

    private ServerBootstrap() {
    }

    public static void exit() {
        quit(0);
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", " ").replace("\r", " ");
    }

    /** 重写状态文件以刷新 updatedAt。 */
    public static void heartbeat(ServerEnvironment environment) {
        writeState(environment, "running", "已接管");
    }

    public static void main(String[] arguments) {
        SystemContexts.setName(ServerConstants.PROCESS_NAME);
        ServerEnvironment environment;
        try {
            environment = ServerEnvironment.parse(arguments);
        } catch (Throwable e) {
            // 参数无效：还不知道状态目录，只能写 stderr
            System.err.println("Moonshot 服务端启动失败：参数无效 - " + e.getMessage());
            System.exit(2);
            return;
        }
        ServerLog.open(environment.logFile());
        ServerLog.info("开始引导：pid=" + android.os.Process.myPid()
            + " uid=" + android.os.Process.myUid() + " " + environment.describe());
        try {
            SystemContexts.prepareMainLooper();
            Context context = SystemContexts.acquire();
            if (context == null) {
                ServerLog.error("无法建立系统上下文：" + SystemContexts.failure());
                System.err.println("Moonshot 服务端启动失败：" + SystemContexts.failure());
                System.exit(3);
                return;
            }
            writeState(environment, "starting", "正在建立通道");
            ClientRegistry registry = new ClientRegistry(context, environment.userId(),
                environment.managerUid(), environment.packageName());
            BinderDistributor distribution = new BinderDistributor(registry, environment);
            SystemSuppressor suppressor = new SystemSuppressor(environment, registry);
            ScriptWatchdog watchdog = new ScriptWatchdog(environment, registry, suppressor);
            server = new PrivilegedServer(context, environment, registry, distribution,
                suppressor, watchdog, new PrivilegedServer.Lifecycle() {
                    @Override
                    public void onShutdownRequested(String reason) {
                        ServerLog.info("收到退出请求：" + reason);
                        ServerBootstrap.exit();
                    }

                    @Override
                    public void onManagerLost(long missMs) {
                        ServerLog.warn("管理端失联 " + missMs + "ms，保持服务端运行并等待管理端恢复");
                    }
                });
            server.start();
            writeState(environment, "running", "已接管");
            ServerLog.info("服务端就绪，secontext=" + readSELinuxContext());
        } catch (Throwable e) {
            ServerLog.error("引导失败：" + SystemContexts.rootCause(e));
            writeState(environment, "failed", SystemContexts.rootCause(e));
            System.err.println("Moonshot 服务端引导失败：" + SystemContexts.rootCause(e));
            System.exit(5);
            return;
        }
        // 进入主线程消息循环
        android.os.Looper.loop();
    }

    private static void quit(int code) {
        PrivilegedServer current = server;
        if (current != null) {
            try {
                current.shutdown();
            } catch (Throwable e) {
                ServerLog.warn("关闭服务端异常：" + SystemContexts.rootCause(e));
            }
        }
        Looper looper = android.os.Looper.getMainLooper();
        if (looper != null) {
            looper.quitSafely();
        }
        ServerLog.info("服务端进程退出，code=" + code);
        // 另起线程退出进程
        new Thread(() -> System.exit(code), "moonshot-exit").start();
    }

    private static String readSELinuxContext() {
        try (FileInputStream inputStream = new FileInputStream("/proc/self/attr/current")) {
            return new String(readAll(inputStream), StandardCharsets.UTF_8)
                .replace("\u0000", "").trim();
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static void writeState(ServerEnvironment environment, String state, String detail) {
        File directory = environment.stateDirectory();
        boolean exists = directory.exists();
        if (!exists && !directory.mkdirs()) {
            ServerLog.warn("状态目录不可写：" + directory.getAbsolutePath());
            return;
        }
        // 新建的状态目录收紧为 700 权限
        if (!exists) {
            try {
                Runtime.getRuntime().exec(new String[]{"/system/bin/chmod", "700",
                    directory.getAbsolutePath()}).waitFor();
            } catch (Throwable ignored) {
            }
        }
        String document = "{\"state\":\"" + state + "\",\"pid\":"
            + android.os.Process.myPid() + ",\"uid\":" + android.os.Process.myUid()
            + ",\"updatedAt\":" + System.currentTimeMillis()
            + ",\"pkg\":\"" + escape(environment.packageName()) + "\""
            + ",\"apk\":\"" + escape(environment.apkPath()) + "\""
            + ",\"detail\":\"" + escape(detail) + "\"}\n";
        try (FileOutputStream outputStream = new FileOutputStream(environment.stateFile(), false)) {
            outputStream.write(document.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ServerLog.warn("状态写入失败：" + SystemContexts.rootCause(e));
        }
    }
}
