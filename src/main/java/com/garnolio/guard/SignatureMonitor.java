/*
 * Decides whether the foreground app qualifies for an APK check and queues at most one check task
 * at a time on a single background executor. The checking flag is claimed by compare-and-set
 * before a task is queued. lastTarget and lastCheckMillis let requestCheck skip the same package
 * until an elapsed-realtime deadline passes. fileMd5 hashes a file in 64 KiB chunks and stops
 * early on pure mode, thread interrupt or deadline.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SignatureMonitor {
    public static final Handler mainHandler=new Handler(Looper.getMainLooper());
    public static final ExecutorService executor=Executors.newSingleThreadExecutor();
    public static final AtomicBoolean checking=new AtomicBoolean();
    /**
     * The access-ordered map (true as the third argument) drops the least recently used entry once
     * it holds more than 128.
     */
    public static final Map<String,String> recentHashes=new LinkedHashMap<String,String>(64,.75f,true){
        @Override public final boolean removeEldestEntry(Map.Entry<String,String>eldest){return size()>128;}
    };
    public static volatile String lastTarget="";
    /**
     * Compared as a future deadline in elapsedRealtime: a request for lastTarget is skipped while
     * the current time is still below it.
     */
    public static volatile long lastCheckMillis;
    /**
     * Every condition must hold: pure mode off, protection active, the feature and signature
     * options enabled, the package not exempt, not this app, currently in the foreground, and the
     * accessibility service connected.
     */
    public static boolean shouldMonitor(GuardEngine guard,String packageName)throws NoSuchAlgorithmException,JSONException{
        if(PureModePolicy.isPureModeEnabled(guard.context))return false;
        JSONObject setup=guard.config();
        return guard.isProtectionActive()&&setup.optBoolean("enabled")&&setup.optBoolean("signatureEnabled")&&
            !guard.isExempt(packageName)&&!packageName.equals(guard.context.getPackageName())&&
            packageName.equals(guard.foregroundPackage)&&EmergencyAccessibilityService.connectedService!=null;
    }
    public static void requestCheck(EmergencyAccessibilityService service,String packageName){
        if(PureModePolicy.isPureModeEnabled(service)||packageName==null||packageName.isEmpty()||checking.get())return;
        if(packageName.equals(lastTarget)&&SystemClock.elapsedRealtime()<lastCheckMillis)return;
        // The get check above is only a fast exit; this compare-and-set makes sure only one of two
        // racing callers queues a task.
        if(!checking.compareAndSet(false,true))return;
        executor.execute(new TaskDispatcher(service,24,packageName));
    }
    /**
     * validUntil is an elapsedRealtime deadline; pure mode, thread interrupt or a passed deadline
     * each abort with InterruptedIOException, checked once per chunk. Output is 32 lowercase hex
     * characters: a digest byte 0xAB becomes 'a' then 'b'.
     */
    public static String fileMd5(Context context,File file,long validUntil)throws IOException,NoSuchAlgorithmException{
        if(PureModePolicy.isPureModeEnabled(context))throw new InterruptedIOException("纯净模式不执行本地特征排查");
        MessageDigest digest=MessageDigest.getInstance("MD5");
        try(FileInputStream input=new FileInputStream(file)){
            byte[]chunk=new byte[65536];int length;
            while((length=input.read(chunk))!=-1){
                if(PureModePolicy.isPureModeEnabled(context))throw new InterruptedIOException("已切换纯净模式，停止本地特征排查");
                if(Thread.currentThread().isInterrupted()||SystemClock.elapsedRealtime()>validUntil)
                    throw new InterruptedIOException("本次 APK 特征检查超时");
                digest.update(chunk,0,length);
            }
        }
        StringBuilder output=new StringBuilder(32);
        for(byte value:digest.digest())output.append(Character.forDigit((value&255)>>>4,16)).append(Character.forDigit(value&15,16));
        return output.toString();
    }
}
