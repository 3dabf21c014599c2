package com.garnolio.guard.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * Finds this device's own wireless debugging service of one type ("_adb-tls-pairing._tcp" or
 * "_adb-tls-connect._tcp") through NsdManager and reports its host and port. NsdManager callbacks
 * are moved to the main thread; everything posted carries the generation and is dropped once
 * stop() has moved it on. For the connect type, the port adbd publishes in the system property
 * "service.adb.tls.port" is used when mDNS cannot be started or has found nothing after 3 s.
 */
public final class AdbMdns implements NsdManager.DiscoveryListener {
    static final String CONNECT_TYPE = "_adb-tls-connect._tcp";
    static final String TLS_PORT_PROPERTY = "service.adb.tls.port";
    private static final long PROPERTY_DELAY_MS = 3000;
    /** NsdManager before Android 14 runs one resolve at a time; a busy resolve is retried. */
    private static final int MAX_RESOLVE_RETRIES = 10;
    private static final long RESOLVE_RETRY_MS = 300;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String serviceType;
    private final Listener listener;
    private NsdManager nsd;
    private boolean discovering;
    volatile int generation;
    private boolean running;

    public interface Listener {
        void onEndpoint(String host, int port);

        void onPort(int port);

        void onError(String message);
    }

    /** One service being resolved, with how often the resolve has been retried. */
    public static final class ResolveRequest {
        final NsdServiceInfo info;
        final int generation;
        int retries;
        int errorCode;

        ResolveRequest(NsdServiceInfo info, int generation) {
            this.info = info;
            this.generation = generation;
        }
    }

    public AdbMdns(Context context, String serviceType, Listener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceType = serviceType;
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        int current = ++generation;
        try {
            nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            if (nsd == null) {
                throw new IllegalStateException("NsdManager 不可用");
            }
            nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
            discovering = true;
        } catch (RuntimeException error) {
            nsd = null;
            startFailed("mDNS 发现无法启动：" + error.getMessage());
            return;
        }
        if (CONNECT_TYPE.equals(serviceType)) {
            handler.postDelayed(() -> readTlsPortProperty(current), PROPERTY_DELAY_MS);
        }
    }

    public void stop() {
        running = false;
        generation++;
        handler.removeCallbacksAndMessages(null);
        if (nsd != null && discovering) {
            discovering = false;
            try {
                nsd.stopServiceDiscovery(this);
            } catch (RuntimeException ignored) {
                // Discovery that never registered or already ended has nothing to stop.
            }
        }
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        handler.post(new AdbMdnsPairTask(this, errorCode, 0));
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        handler.post(new AdbMdnsPairTask(this, errorCode, 1));
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        handler.post(new AdbMdnsDispatchTask(this, generation, info, 4));
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
    }

    private boolean current(int value) {
        return running && value == generation;
    }

    private void startFailed(String message) {
        discovering = false;
        if (CONNECT_TYPE.equals(serviceType)) {
            readTlsPortProperty(generation);
        }
        listener.onError(message);
    }

    private void readTlsPortProperty(int value) {
        new Thread(() -> handler.post(new AdbMdnsDispatchTask(this, systemProperty(TLS_PORT_PROPERTY), value, 3)),
                "moonshot-adb-port").start();
    }

    void resolve(ResolveRequest request) {
        if (nsd == null || !current(request.generation)) {
            return;
        }
        try {
            nsd.resolveService(request.info, new AdbMdns$2(this, request));
        } catch (RuntimeException error) {
            listener.onError("mDNS 解析失败：" + error.getMessage());
        }
    }

    void resolveFailed(ResolveRequest request) {
        if (!current(request.generation)) {
            return;
        }
        if (request.errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && request.retries++ < MAX_RESOLVE_RETRIES) {
            handler.postDelayed(new AdbMdnsDispatchTask(this, request, request.generation, 0), RESOLVE_RETRY_MS);
            return;
        }
        listener.onError("mDNS 解析失败（错误码 " + request.errorCode + "）");
    }

    /**
     * Only a service on this device counts: wireless debugging of other phones on the same
     * network is advertised under the same type.
     */
    void resolved(NsdServiceInfo info) {
        InetAddress address = info.getHost();
        int port = info.getPort();
        if (port <= 0 || port > 65535) {
            return;
        }
        if (address == null) {
            listener.onPort(port);
            return;
        }
        try {
            if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null) {
                return;
            }
        } catch (Exception ignored) {
            // Interfaces that cannot be listed do not rule the service out.
        }
        listener.onEndpoint(address.getHostAddress(), port);
    }

    static String systemProperty(String name) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            try {
                Method get = properties.getMethod("get", String.class);
                return (String) get.invoke(null, name);
            } catch (ReflectiveOperationException hidden) {
                return (String) HiddenApiBypass.invoke(properties, null, "get", name);
            }
        } catch (Throwable error) {
            return "";
        }
    }

    static void runStartCallback(AdbMdns mdns, int errorCode) {
        if (!mdns.running) {
            return;
        }
        mdns.startFailed("mDNS 发现启动失败（错误码 " + errorCode + "）");
    }

    static void runStopCallback(AdbMdns mdns, int errorCode) {
        // A failed stop leaves nothing to undo: results of this browser are already dropped.
        mdns.discovering = false;
    }

    static void runResolveCallback(AdbMdns mdns, int generation, NsdServiceInfo info) {
        if (!mdns.current(generation) || info == null) {
            return;
        }
        mdns.resolve(new ResolveRequest(info, generation));
    }

    static void runRetryResolveCallback(AdbMdns mdns, ResolveRequest request, int generation) {
        if (mdns.current(generation)) {
            mdns.resolve(request);
        }
    }

    static void runSystemPropertyCallback(AdbMdns mdns, String value, int generation) {
        if (!mdns.current(generation) || value == null) {
            return;
        }
        try {
            int port = Integer.parseInt(value.trim());
            if (port > 0 && port <= 65535) {
                mdns.listener.onPort(port);
            }
        } catch (NumberFormatException ignored) {
            // No port published: wireless debugging is off or not yet listening.
        }
    }
}
