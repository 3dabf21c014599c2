/*
 * Obtains the Shizuku service binder from the chosen manager app and hands it to the Shizuku
 * library. connectToManager re-verifies the selection through ShizukuManagerChooser. It then sends
 * a REQUEST_BINDER intent carrying a local callback Binder, and blocks until the manager calls
 * back or four seconds pass. The result is cached in connectedPackage and connectedBinder. The
 * call must run off the main thread unless the cached binder can be reused.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

abstract class ShizukuManagerConnection {
  /**
   * Both fields are read and written only inside the synchronized connectToManager, so the class
   * lock guards them.
   */
  public static String connectedPackage = "";
  public static IBinder connectedBinder;

  /**
   * Used for both broadcast receivers and activities; a target guarded by a permission qualifies
   * only if this app holds that permission.
   */
  public static boolean isValidReceiver(Context context, String packageName, ActivityInfo receiver) {
    return receiver != null && packageName.equals(receiver.packageName) && receiver.enabled && receiver.exported && (receiver.permission == null || context.checkSelfPermission(receiver.permission) == android.content.pm.PackageManager.PERMISSION_GRANTED);
  }

  /**
   * An empty selection returns without error; a selection that no longer passes verification
   * throws before any request is sent.
   */
  public static synchronized void connectToManager(Context context, boolean includeAll) throws PackageManager.NameNotFoundException, RemoteException, InterruptedException {
    String packageName = context.getSharedPreferences("authorization-selection", 0).getString("shizuku-manager-package", "");
    if (packageName.isEmpty()) {
      return;
    }
    String verifiedPackage = ShizukuManagerChooser.getVerifiedManagerPackage(context);
    if (!packageName.equals(verifiedPackage)) {
      throw new IllegalStateException("所选 Shizuku 客户端已卸载或身份变化，请重新选择");
    }
    // Reuses the cached binder while it is alive and still the one attached to Shizuku.
    // This return comes before the main-thread check, so the cached path also works on the main
    // thread.
    if (verifiedPackage.equals(connectedPackage) && connectedBinder != null && connectedBinder.isBinderAlive() && rikka.shizuku.Shizuku.getBinder() == connectedBinder) {
      return;
    }
    // The wait below can block for up to four seconds, which is why the uncached path is refused
    // on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("客户端连接需要在后台执行");
    }
    int expectedUid = context.getPackageManager().getApplicationInfo(verifiedPackage, 0).uid;
    CountDownLatch registered = new CountDownLatch(1);
    AtomicReference binderReference = new AtomicReference();
    AtomicBoolean pending = new AtomicBoolean(true);
    // 只接受来自所选客户端 uid 的一次性回传
    Binder binder = new Binder() {
      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1 || Binder.getCallingUid() != expectedUid || !pending.compareAndSet(true, false)) {
          return false;
        }
        try {
          binderReference.set(data.readStrongBinder());
        } finally {
          registered.countDown();
        }
        return true;
      }
    };

    Bundle data = new Bundle();
    data.putBinder("binder", binder);
    Intent request = new Intent("rikka.shizuku.intent.action.REQUEST_BINDER").setPackage(verifiedPackage).putExtra("data", data);
    try {
      ActivityInfo receiver = null;
      for (ResolveInfo item : context.getPackageManager().queryBroadcastReceivers(request, 0)) {
        if (isValidReceiver(context, verifiedPackage, item.activityInfo)) {
          receiver = item.activityInfo;
          break;
        }
      }
      // A broadcast receiver is preferred; activities are tried only when includeAll is set.
      if (receiver == null) {
        if (!includeAll) {
          throw new IllegalStateException("所选客户端需要在内置特权页面重新授权");
        }
        ActivityInfo activity = null;
        for (ResolveInfo item : context.getPackageManager().queryIntentActivities(request, 0)) {
          if (isValidReceiver(context, verifiedPackage, item.activityInfo)) {
            activity = item.activityInfo;
            break;
          }
        }
        if (activity == null) {
          throw new IllegalStateException("所选应用未提供兼容的 Shizuku 请求接口");
        }
        request.setComponent(new ComponentName(verifiedPackage, activity.name)).addFlags(268435456);
        // The intent is handed, together with the latch and the pending flag, to a task posted on
        // the main looper, while this thread goes on to wait.
        new Handler(Looper.getMainLooper()).post(new DispatchedTask(pending, context, request, registered, 17));
      } else {
        request.setComponent(new ComponentName(verifiedPackage, receiver.name));
        context.sendBroadcast(request);
      }

      if (!registered.await(4, TimeUnit.SECONDS)) {
        throw new IllegalStateException("所选 Shizuku 客户端连接超时，请启动其服务后重试");
      }
    } finally {
      // Clearing pending after success, timeout or exception makes any late callback fail
      // compareAndSet and be refused.
      pending.set(false);
    }
    IBinder service = (IBinder) binderReference.get();
    if (service == null || !service.isBinderAlive()) {
      throw new IllegalStateException("请先启动所选 Shizuku 客户端的服务，再重试授权");
    }
    String descriptor = service.getInterfaceDescriptor();
    if (!"moe.shizuku.server.IShizukuService".equals(descriptor)) {
      throw new IllegalStateException("所选客户端未返回兼容的 Shizuku 服务");
    }
    // The selection is checked again because it may have changed during the wait; only after that
    // is the binder passed to Shizuku and cached.
    if (!verifiedPackage.equals(ShizukuManagerChooser.getVerifiedManagerPackage(context))) {
      throw new IllegalStateException("授权期间客户端选择已变化，请重试");
    }
    if (rikka.shizuku.Shizuku.getBinder() != service) {
      rikka.shizuku.Shizuku.onBinderReceived(service, context.getPackageName());
    }
    connectedPackage = verifiedPackage;
    connectedBinder = service;
  }
}
