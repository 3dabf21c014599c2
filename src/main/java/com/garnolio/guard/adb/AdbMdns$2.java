/*
 * Receives NsdManager resolve results for one request and posts them to AdbMdns's main-thread
 * handler, tagged with the request's generation. The static methods pass a result on only while
 * that generation still matches AdbMdns.generation.
 */
package com.garnolio.guard.adb;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * The resolve listener of one AdbMdns.ResolveRequest. Its results are moved to the main thread
 * and checked against the generation there.
 */
public final class AdbMdns$2 implements NsdManager.ResolveListener {
    final AdbMdns mdns;
    final AdbMdns.ResolveRequest request;

    AdbMdns$2(AdbMdns mdns, AdbMdns.ResolveRequest request) {
        this.mdns = mdns;
        this.request = request;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        // Stored on the request so resolveFailed can spot FAILURE_ALREADY_ACTIVE and retry the
        // same request.
        request.errorCode = errorCode;
        mdns.handler.post(new AdbMdnsDispatchTask(this, request, request.generation, 1));
    }

    @Override
    public void onServiceResolved(NsdServiceInfo info) {
        mdns.handler.post(new AdbMdnsDispatchTask(this, request.generation, info, 2));
    }

    static void runRequestCallback(AdbMdns$2 resolver, AdbMdns.ResolveRequest request, int generation) {
        // stop() increments the generation, so a failure from before a stop is dropped here.
        if (generation == resolver.mdns.generation) {
            resolver.mdns.resolveFailed(request);
        }
    }

    static void runServiceInfoCallback(AdbMdns$2 resolver, int generation, NsdServiceInfo info) {
        if (generation == resolver.mdns.generation && info != null) {
            resolver.mdns.resolved(info);
        }
    }
}
