/*
 * Connects the app to a root-side recovery watchdog for a leased session. recoverSession either
 * stops the current watchdog or checks the session token, starts the root process when needed,
 * waits for the watchdog binder and forwards the request to it. All state is static, and the
 * method synchronizes on the class so concurrent callers take these steps one at a time.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.IBinder;
import android.os.SystemClock;

import org.json.JSONObject;

abstract class RootRecoveryClient {
    public static String sessionToken="";
    /**
     * The live watchdog interface for the session in sessionToken, or null when there is none.
     */
    public static IRecoveryWatchdog watchdog=null;

    // 最近一次启动的会话及时间，用于 10 秒内避免重复启动。
    public static String lastStartedSession="";
    public static long lastStartTime=0;

    public static synchronized JSONObject recoverSession(Context context,String session,IBinder watchdogCallback,boolean active){
        try{
            // Deactivation always returns ok: it tells a live watchdog to stop by passing an empty
            // session, then forgets the watchdog, its session and the last start.
            if(!active){
                lastStartedSession="";
                if(watchdog!=null&&watchdog.asBinder().isBinderAlive()){watchdog.selfRecovery("",watchdogCallback,false);}
                watchdog=null; sessionToken=""; return new JSONObject().put("ok",true);
            }
            // A session that no longer matches the recovery lease is refused before any root work
            // starts.
            if(!RecoveryLease.matchesToken(context,session)) return ProcessRunner.failureResult("后台恢复会话已停止");
            // 会话变化时先关闭旧监听。
            if(watchdog!=null&&!session.equals(sessionToken)){
                if(watchdog.asBinder().isBinderAlive()){watchdog.selfRecovery("",watchdogCallback,false);}
                watchdog=null; sessionToken="";
            }
            if(watchdog!=null&&watchdog.asBinder().isBinderAlive()) return new JSONObject(watchdog.selfRecovery(session,watchdogCallback,true));

            long nowElapsed=SystemClock.elapsedRealtime();
            // The same session is not started again within 10 s; for example, a second call 3 s
            // after a start skips RootStarter and only waits for the watchdog.
            if(!session.equals(lastStartedSession)||nowElapsed-lastStartTime>=10000){
                lastStartedSession=session;
                lastStartTime=nowElapsed;
                JSONObject start=RootStarter.startRecovery(context,session);
                if(!start.optBoolean("ok")) return start;
            }
            // 最多等待 4 秒，直到守护进程连接。
            long deadline=SystemClock.elapsedRealtime()+4000;
            while((watchdog==null||!watchdog.asBinder().isBinderAlive())&&SystemClock.elapsedRealtime()<deadline){
                // wait releases the class lock while it blocks, so another synchronized caller can
                // set watchdog and notify; Math.max(1, …) avoids wait(0), which would block with
                // no timeout.
                RootRecoveryClient.class.wait(Math.max(1,deadline-SystemClock.elapsedRealtime()));
            }
            if(watchdog!=null&&watchdog.asBinder().isBinderAlive())return new JSONObject(watchdog.selfRecovery(session,watchdogCallback,true));
            return ProcessRunner.failureResult("Root 后台恢复连接尚未就绪");
        }catch(Exception e){return ProcessRunner.failureResult("Root 后台恢复未连接："+e.getClass().getSimpleName());}
    }
}
