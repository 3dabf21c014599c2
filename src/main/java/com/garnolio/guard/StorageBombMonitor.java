/*
 * Watches shared storage and the device data partition for sudden bursts of new files or growth,
 * then records events, posts a rescue notification or asks the engine to intervene. Static enable
 * and start methods keep at most one monitor, running on its own HandlerThread, where pollTask
 * repeats every second, or every 100 ms after a full result page. Each poll samples free space,
 * refreshes MediaStore volumes and pages through rows by generation. Rows pass from the scan
 * methods to recordMediaRow, which diffs sizes against cached Samples and settles an owner, and
 * then to recordWrite, which sums ten-second windows per owner and fires at 1024 files or 2 GiB.
 */
package com.garnolio.guard;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a ContentObserver on the external files URI; onChange only brings the next poll
 * forward, and all real work happens in pollTask.
 */
final class StorageBombMonitor extends ContentObserver {
    /**
     * Set by setStorageEnabled on the caller's thread and read on the handler thread to end scan
     * loops and stop rescheduling, hence volatile.
     */
    public volatile boolean stopped;
    public final Context context;
    public final Handler handler; public final HandlerThread thread; public final HashMap<String, Volume> volumes = new HashMap<>(); public final GuardEngine engine;
    /**
     * samples is access-ordered, so get and put move an entry to the end and removing the first
     * key evicts the least recently touched file; it is capped at 8192. windows is keyed by
     * package, or by a "creator-hint:" prefixed hint for unconfirmed writes.
     */
    public final LinkedHashMap<String, Sample> samples = new LinkedHashMap<>(256, .75f, true); public final HashMap<String, Window> windows = new HashMap<>();
    /**
     * Both maps are insertion-ordered, so dropping the first key removes the oldest entry;
     * ownerCache is cleared at the start of every poll.
     */
    public final LinkedHashMap<String, String> ownerCache = new LinkedHashMap<>(); public final LinkedHashMap<String, Long> lastBurstAlertMs = new LinkedHashMap<>();
    /**
     * An 11-slot ring of free-space samples taken at least 1 s apart, enough to span a 10 s
     * window. The negative starting values let the first sample and the first warning pass their
     * throttles at once.
     */
    public final long[] sampleTimesMs = new long[11], sampleAvailableBytes = new long[11]; public int sampleIndex; public long lastSampleMs = -1_000L, lastPressureWarnMs = -30_000L;
    /**
     * Read and replaced only inside the static synchronized methods below.
     */
    public static StorageBombMonitor activeMonitor;
    public boolean observerRegistered; public long lastVolumeRefreshMs, lastUnknownOwnerWarnMs; private static final String unavailableReason = "文件归因仅覆盖 MediaStore 可观察的共享存储；设备空间压力可告警，但无法归因私有目录写入。";
    /**
     * Unreadable stored JSON yields an empty array instead of an exception.
     */
    public static JSONArray loadAdvancedLogs(Context context) { try { return new JSONArray(context.getSharedPreferences("experimental",0).getString("advanced-logs","[]")); } catch (Exception ignored) { return new JSONArray(); } }
    /**
     * bytes is the last seen size; timestampMs is when the file was seen being created, or 0 when
     * that is unknown or the file sits in an excluded directory.
     */
    public static final class Sample { public final long bytes,timestampMs; public final String owner; public Sample(long bytes,long timestampMs,String owner){this.owner=owner;this.bytes=bytes;this.timestampMs=timestampMs;} }
    /**
     * The two Long.MAX_VALUE cursors make the first change query skip every row at the baseline
     * generation, so only later generations count. addedGenerationLimit pins the baseline scan to
     * files that existed when the volume was first seen.
     */
    public static final class Volume { public final String name; public long addedGeneration,modifiedGeneration,addedGenerationLimit,scanCursorId,addedCursorId,modifiedCursorId; public int scanCount; public String lastVersion; public Volume(long generation,String name){this.name=name; addedGeneration=generation; modifiedGeneration=generation; addedGenerationLimit=generation; scanCursorId=0; scanCount=0; addedCursorId=Long.MAX_VALUE; modifiedCursorId=Long.MAX_VALUE;}}
    /**
     * Ten one-second buckets indexed by second modulo 10; secondStamps tells whether a bucket
     * belongs to the current pass of the ring. owners gathers up to 32 file locations as evidence.
     */
    public static final class Window { public final long[] secondStamps=new long[10], bytesPerSecond=new long[10]; public final int[] countPerSecond=new int[10]; public final JSONArray owners=new JSONArray(); public long lastUpdateMs;}
    public StorageBombMonitor(Context context,HandlerThread thread) {
        // The observer's handler and the monitor's handler share one looper, so onChange and
        // pollTask never run at the same time.
        super(new Handler(thread.getLooper())); this.context=context; this.thread=thread; handler=new Handler(thread.getLooper());
        engine=GuardApp.engineFrom(context);
    }

    /**
     * Storage watching needs both the consent flag and the feature flag.
     */
    public static boolean isStorageEnabled(Context context){ SharedPreferences p=context.getSharedPreferences("experimental",0); return p.getBoolean("storage-consent-b202",false)&&p.getBoolean("storage-bomb",false); }
    public static synchronized void setStorageEnabled(Context context,boolean enabled){
        // Both flags are written together and any stored status reason is cleared, so the next
        // poll records its reason afresh.
        context.getSharedPreferences("experimental",0).edit().putBoolean("storage-bomb",enabled).putBoolean("storage-consent-b202",enabled).remove("storage-unavailable-reason").apply();
        if (enabled) { LauncherBombMonitor.ensureInstance(context); startMonitor(context); } else if (activeMonitor!=null){
            // Pending polls are removed first; the cleanup is then posted to the same thread, so
            // it runs after a poll already in progress and unregisters the observer before the
            // thread quits.
            StorageBombMonitor monitor=activeMonitor; activeMonitor=null; monitor.stopped=true; monitor.handler.removeCallbacksAndMessages(null); monitor.handler.post(()->{if(monitor.observerRegistered){monitor.context.getContentResolver().unregisterContentObserver(monitor);monitor.observerRegistered=false;} monitor.thread.quitSafely();});
        }
    }
    public static synchronized void startMonitor(Context context){
        // No-op when disabled or already running, which keeps a single monitor.
        if(!isStorageEnabled(context)||activeMonitor!=null)return;
        // Holds the application context, since the monitor outlives any caller.
        HandlerThread thread=new HandlerThread("moonshot-storage-watch"); thread.start(); activeMonitor=new StorageBombMonitor(context.getApplicationContext(),thread); activeMonitor.handler.post(activeMonitor.pollTask);
    }
    /**
     * Throttled to one sample per second. drop is the largest fall in free space from any sample
     * within the last 10 s to now, computed before the new sample is stored so it never compares
     * with itself. Example: 12 GiB free 8 s ago and 9.5 GiB now gives 2.5 GiB, over the 2 GiB
     * threshold, so it warns and then stays quiet for 30 s. Sampling failures share that same 30 s
     * throttle.
     */
    public static void sampleStorage(StorageBombMonitor monitor){ long[] sampleTimesMs=monitor.sampleTimesMs,sampleAvailableBytes=monitor.sampleAvailableBytes; long now=SystemClock.elapsedRealtime(); if(now-monitor.lastSampleMs<1_000)return; monitor.lastSampleMs=now; try{long available=new StatFs(Environment.getDataDirectory().getAbsolutePath()).getAvailableBytes(),drop=0;for(int i=0;i<sampleTimesMs.length;i++)if(sampleTimesMs[i]>0&&now-sampleTimesMs[i]<=10_000L)drop=Math.max(drop,sampleAvailableBytes[i]-available); sampleTimesMs[monitor.sampleIndex]=now; sampleAvailableBytes[monitor.sampleIndex]=available; monitor.sampleIndex=(monitor.sampleIndex+1)%sampleTimesMs.length; if(drop>=2L*1024L*1024L*1024L&&now-monitor.lastPressureWarnMs>=30_000L){ monitor.lastPressureWarnMs=now; String reason="设备数据分区 10 秒内可用空间净减少 "+drop+" 字节；包含未索引文件和私有目录占用的空间变化。无法确定写入应用，也可能是正常下载或系统更新；仅告警，不猜测归因、不自动删除文件。"; monitor.engine.recordEventWithEvidence("deviceStoragePressure","",false,reason,new JSONArray()); RescueNotification.notifyRescueKind(monitor.context,"设备存储空间快速减少，请检查正在运行的下载或应用"); } }catch(Exception failure){ if(now-monitor.lastPressureWarnMs>=30_000L){monitor.lastPressureWarnMs=now;monitor.engine.recordEvent("deviceStoragePressure","",false,"设备空间采样暂不可用："+failure.getClass().getSimpleName());}}}
    /**
     * Writes and logs only when the reason changes; with nothing stored, the default reason counts
     * as already recorded.
     */
    public static void recordStorageReason(Context context,String reason){ if(reason.equals(context.getSharedPreferences("experimental",0).getString("storage-unavailable-reason",unavailableReason)))return; context.getSharedPreferences("experimental",0).edit().putString("storage-unavailable-reason",reason).apply(); AppLog.log("WARN","storageBombMonitor",reason); }
    /**
     * fast becomes true when any scan filled a page, so the next poll comes sooner.
     */
    public final Runnable pollTask = new Runnable() { public void run(){ boolean fast=false;
        // The cache is cleared so package lookups reflect installs and updates since the last
        // poll.
        if(stopped||!isStorageEnabled(context))return; try{ ownerCache.clear(); sampleStorage(StorageBombMonitor.this);
        // Below API 30 only free-space sampling runs. With all-files access, the observer is
        // registered once, and every 30 s the volume list is refreshed: volumes that vanished are
        // dropped and new ones are added, at most 8, with their current generation as baseline.
        if(Build.VERSION.SDK_INT<30)recordStorageReason(context,"共享文件增量归因需要 Android 11 或更高版本；设备空间压力监测继续运行。");
        else if(Environment.isExternalStorageManager()){ if(!observerRegistered){context.getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"),true,StorageBombMonitor.this);observerRegistered=true;} long now=SystemClock.elapsedRealtime(); if(volumes.isEmpty()||now-lastVolumeRefreshMs>=30_000L){ Set<String> names=MediaStore.getExternalVolumeNames(context);volumes.keySet().retainAll(names); for(String name:names)if(!volumes.containsKey(name)&&volumes.size()<8){long generation=MediaStore.getGeneration(context,name); volumes.put(name,new Volume(generation,name));} lastVolumeRefreshMs=now;} for(Volume volume:volumes.values())if(!stopped){
        // A changed database version, or a generation lower than the one already reached, means
        // MediaStore was rebuilt, so all cursors and cached samples and windows are reset. After
        // that come the baseline scan, the new-file pass and the modified pass, in that order.
        long currentGeneration=MediaStore.getGeneration(context,volume.name); String version=MediaStore.getVersion(context,volume.name); if(volume.lastVersion!=null&&(!volume.lastVersion.equals(version)||currentGeneration<volume.modifiedGeneration)){volume.addedGeneration=volume.modifiedGeneration=volume.addedGenerationLimit=currentGeneration;volume.scanCursorId=0;volume.scanCount=0;volume.addedCursorId=volume.modifiedCursorId=Long.MAX_VALUE;samples.clear();windows.clear();engine.recordEvent("storageBombMonitor","",false,"媒体数据库已重建，重新建立基线；重建期间的变化无法完整归因。");}volume.lastVersion=version; fast|=scanNewFiles(StorageBombMonitor.this,volume); fast|=scanMediaChanges(StorageBombMonitor.this,volume,true); fast|=scanMediaChanges(StorageBombMonitor.this,volume,false);} pruneWindows(now); recordStorageReason(context,unavailableReason+"相册目录 DCIM、Pictures、Movies 不参与计数；其他目录 10 秒内新增 1024 个文件或累计增长 2 GiB 才触发保护。");
        } else { if(observerRegistered){context.getContentResolver().unregisterContentObserver(StorageBombMonitor.this); observerRegistered=false;} recordStorageReason(context,"共享文件归因等待所有文件访问权限；设备空间压力监测继续运行，防护开关保持开启。"+unavailableReason);}
    }catch(Exception failure){ recordStorageReason(context,"共享存储监控暂不可用，将自动重试："+failure.getClass().getSimpleName()+"。"+unavailableReason);} finally { if(!stopped&&isStorageEnabled(context))handler.postDelayed(this,fast?100L:1_000L);} } };
    /**
     * Baseline pass: it records the size of files that existed at start with timestamp 0, so their
     * later growth is diffed against a known size instead of counting as new. It pages by _id in
     * steps of 512; a short page marks the scan done. Example: 1200 files take pages of 512, 512
     * and 176, and the third sets scanCount to 8192 and returns false.
     */
    public static boolean scanNewFiles(StorageBombMonitor monitor,Volume volume){
        if(volume.scanCount>=8_192)return false; Bundle args=new Bundle(); args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,"_id>? AND generation_added<=?"); args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,new String[]{""+volume.scanCursorId,""+volume.addedGenerationLimit}); args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,new String[]{MediaStore.Files.FileColumns._ID}); args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,ContentResolver.QUERY_SORT_DIRECTION_ASCENDING); args.putInt(ContentResolver.QUERY_ARG_LIMIT,512); int rows=0; try(Cursor cursor=monitor.context.getContentResolver().query(MediaStore.Files.getContentUri(volume.name),new String[]{MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.SIZE,MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME},args,null)){ if(cursor==null)return false; while(rows<512&&!monitor.stopped&&cursor.moveToNext()){volume.scanCursorId=cursor.getLong(0); String key=volume.name+":"+volume.scanCursorId; if(!monitor.samples.containsKey(key))monitor.samples.put(key,new Sample(Math.max(0,cursor.getLong(1)),0,cursor.getString(2))); if(monitor.samples.size()>8_192)monitor.samples.remove(monitor.samples.keySet().iterator().next());rows++;volume.scanCount++;} } if(rows<512)volume.scanCount=8_192; return rows==512&&volume.scanCount<8_192; }

    /**
     * Keyset pagination over (generation, _id) on generation_added or generation_modified; the
     * cursor moves past every row read, and a full page returns true so the poll comes back within
     * 100 ms.
     */
    public static boolean scanMediaChanges(StorageBombMonitor monitor,Volume volume,boolean added){
        String generationColumn=added?MediaStore.Files.FileColumns.GENERATION_ADDED:MediaStore.Files.FileColumns.GENERATION_MODIFIED; long generation=added?volume.addedGeneration:volume.modifiedGeneration,cursor=added?volume.addedCursorId:volume.modifiedCursorId;
        // Example: generation 40 and cursor 17 select rows with generation above 40, or equal to
        // 40 with _id above 17; sorting on both columns makes that resume point exact.
        Bundle args=new Bundle(); args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,"("+generationColumn+">? OR ("+generationColumn+"=? AND _id>?))"); args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,new String[]{""+generation,generation+"",cursor+""}); args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,new String[]{generationColumn,MediaStore.Files.FileColumns._ID}); args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,ContentResolver.QUERY_SORT_DIRECTION_ASCENDING); args.putInt(ContentResolver.QUERY_ARG_LIMIT,512);
        int rows=0; try(Cursor results=monitor.context.getContentResolver().query(MediaStore.Files.getContentUri(volume.name),new String[]{MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.SIZE,MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME,MediaStore.MediaColumns.RELATIVE_PATH,MediaStore.MediaColumns.DISPLAY_NAME,generationColumn,MediaStore.Files.FileColumns.GENERATION_ADDED},args,null)){
            // Thrown so pollTask's catch records that the scan is unavailable.
            if(results==null)throw new IllegalStateException("媒体数据库没有返回结果");
            // The modified pass handles only rows the added pass has already reached, so a
            // brand-new file is first counted as a creation and not as a modification.
            while(rows<512&&!monitor.stopped&&results.moveToNext()){ long id=results.getLong(0),rowGeneration=results.getLong(5),rowAddedGeneration=results.getLong(6); if(added||rowAddedGeneration<volume.addedGeneration||(rowAddedGeneration==volume.addedGeneration&&id<=volume.addedCursorId))monitor.recordMediaRow(volume.name+":"+id,results,added); if(added){volume.addedGeneration=rowGeneration;volume.addedCursorId=id;}else{volume.modifiedGeneration=rowGeneration;volume.modifiedCursorId=id;} rows++; }
        } return rows==512; }
    /**
     * The relative path is normalised: backslashes become slashes, absolute paths and paths with a
     * colon are not checked, "." is dropped and ".." pops a segment, and escaping above the root
     * leaves the flag false. Example: "./DCIM/Camera/" is excluded, but "Pictures/../Download/"
     * resolves to Download and is counted. measured is growth only when the owner matches the
     * cached sample (shrinking gives 0); otherwise a new file counts its full size and a modified
     * one 0.
     */
    public final void recordMediaRow(String key,Cursor row,boolean newFile){
        // Files under DCIM, Pictures or Movies are not counted.
        final String ownerHint=row.getString(2),path=(row.isNull(3)?"":row.getString(3)).replace('\\','/'); boolean inSharedCreationDirectory=false; if(!path.isEmpty()&&!path.startsWith("/")&&path.indexOf(':')<0){ ArrayDeque<String> parts=new ArrayDeque<>(); boolean escaped=false; for(String part:path.split("/"))if(!part.isEmpty()&&!part.equals(".")){if(part.equals("..")){if(parts.isEmpty()){escaped=true;break;}parts.removeLast();}else parts.addLast(part);} if(!escaped&&!parts.isEmpty()){String first=parts.getFirst().toLowerCase(Locale.ROOT);inSharedCreationDirectory=first.equals("dcim")||first.equals("pictures")||first.equals("movies");}} String location=(row.isNull(3)?"":row.getString(3))+(row.isNull(4)?"":row.getString(4)); long bytes=Math.max(0,row.getLong(1)); Sample previous=samples.get(key); long measured=previous!=null&&Objects.equals(ownerHint,previous.owner)?Math.max(0,bytes-previous.bytes):(newFile?bytes:0); long now=SystemClock.elapsedRealtime(),recordedAtMs=newFile?now:(previous!=null&&Objects.equals(ownerHint,previous.owner)?previous.timestampMs:0);
        // Excluded files keep timestamp 0, so no later growth looks like a recent creation.
        long rememberedAtMs=inSharedCreationDirectory?0:recordedAtMs;
        samples.put(key,new Sample(bytes,rememberedAtMs,ownerHint)); if(samples.size()>8_192)samples.remove(samples.keySet().iterator().next());
        // Excluded files and modifications without growth add nothing to any window.
        if(inSharedCreationDirectory||(measured==0&&!newFile))return;
        // Without an owner the write goes to an unconfirmed window.
        if(ownerHint==null||ownerHint.isEmpty()){
            recordWrite("",newFile?1:0,measured,location,now,false);
            return;
        }
        // The owner is confirmed only for files seen being created within the last 10 s; older or
        // baseline files only give a hint. Example: a file created 12 s ago that grows is counted
        // as unconfirmed.
        if(recordedAtMs<=0||now-recordedAtMs>10_000L){
            recordWrite(ownerHint,0,measured,location,now,false);
            return;
        }
        String resolved=ownerCache.get(ownerHint); if(resolved==null){
            String candidate="";
            if(!ownerHint.isEmpty()){
                // A hint becomes a candidate only if it is not this app, not exempt and not a
                // system or updated system app; an uninstalled package stays "".
                if(!ownerHint.equals(engine.context.getPackageName())&&!engine.isExemptPackage(ownerHint)){
                    try{ if((engine.context.getPackageManager().getApplicationInfo(ownerHint,0).flags&(ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))==0)candidate=ownerHint; }catch(PackageManager.NameNotFoundException ignored){}
                }
            } else {
                String target=engine.targetPackage;
                if(target==null||target.isEmpty()||target.equals(engine.context.getPackageName())||engine.isExcludedTarget(target)){
                    ArrayList<ManualTargetPolicy$Candidate> candidates=engine.manualTargetCandidates();
                    target=candidates.isEmpty()?"":candidates.get(0).source;
                }
                if(target!=null&&!target.isEmpty()&&!target.equals(engine.context.getPackageName())&&!engine.isExcludedTarget(target)&&!engine.isExemptPackage(target))candidate=target;
            }
            // Lookups are cached per poll and capped at 256, evicting the oldest.
            ownerCache.put(ownerHint,candidate); if(ownerCache.size()>256)ownerCache.remove(ownerCache.keySet().iterator().next()); resolved=candidate; }
        // Writes whose owner was rejected above are dropped.
        if(!ownerHint.isEmpty()&&ownerHint.equals(resolved))recordWrite(resolved,newFile?1:0,measured,location,now,true);
    }
    public final void recordWrite(String owner,int files,long bytes,String path,long now,boolean confirmed){
        // The prefix keeps confirmed and unconfirmed counts for one package apart. When 256
        // windows exist, idle ones are pruned first; if the map is still full, the write is
        // dropped, with a warning at most every 30 s.
        String key=confirmed?owner:"creator-hint:"+owner; Window window=windows.get(key); if(window==null){if(windows.size()>=256){pruneWindows(now);if(windows.size()>=256){if(now-lastUnknownOwnerWarnMs>=30_000L){ lastUnknownOwnerWarnMs=now; engine.recordEvent("storageBombMonitor","",false,"共享存储活跃创建者超过监控上限；部分变化未统计。");}return;}}windows.put(key,window=new Window());}
        // Example: now = 123456 ms gives second 123 and bucket 3; a stamp other than 123 means the
        // bucket is stale and is reset.
        long seconds=now/1_000,index=seconds%10; if(window.secondStamps[(int) index]!=seconds){window.secondStamps[(int) index]=seconds;window.bytesPerSecond[(int) index]=0;window.countPerSecond[(int) index]=0;}
        // Byte sums saturate at Long.MAX_VALUE and a bucket's file count caps at 1024. Only
        // buckets stamped within the last 10 distinct seconds add to the totals.
        long nextBytes=window.bytesPerSecond[(int) index];window.bytesPerSecond[(int) index]=bytes>Long.MAX_VALUE-nextBytes?Long.MAX_VALUE:(nextBytes+bytes);window.countPerSecond[(int) index]=Math.min(1_024,window.countPerSecond[(int) index]+files);window.lastUpdateMs=now; if(window.owners.length()<32)window.owners.put(path); long windowBytes=0;int windowFiles=0;for(int i=0;i<10;i++)if(seconds-window.secondStamps[i]<10){long nextWindowBytes=window.bytesPerSecond[i];windowBytes=nextWindowBytes>Long.MAX_VALUE-windowBytes?Long.MAX_VALUE:(windowBytes+nextWindowBytes);windowFiles+=window.countPerSecond[i];}
        StorageBurstPolicy$Decision none=StorageBurstPolicy$Decision.NONE;
        // Fires at 2 GiB or 1024 files within the window.
        if((windowBytes<2147483648L&&windowFiles<1_024?none:StorageBurstPolicy$Decision.INTERVENE)!=none){
            // Alerts for a key are throttled to one per 30 s, and the tracker is capped at 256
            // keys.
            Long lastAlert=lastBurstAlertMs.get(key); if(lastAlert!=null&&now-lastAlert<30_000)return; lastBurstAlertMs.put(key,now); if(lastBurstAlertMs.size()>256)lastBurstAlertMs.remove(lastBurstAlertMs.keySet().iterator().next());
            String reason="共享存储突增：约 10 秒内新增 "+windowFiles+" 个文件、可观察增长 "+windowBytes+" 字节。阈值不是恶意判定；不自动删除用户文件。";
            // Unconfirmed bursts only record an event and notify; confirmed ones go to
            // engine.intervene. The window is then removed so counting starts again.
            if(!confirmed){ if(!owner.isEmpty())reason+="历史文件创建者线索："+owner+"；创建者不等于当前写入者。";else reason+="创建者未知。";reason+="无法可靠归因当前写入应用，仅告警。"; engine.recordEventWithEvidence("storageBombUnknownOwner","",false,reason,window.owners); RescueNotification.notifyRescueKind(context,"共享文件快速增加或增长，无法确定写入应用，请查看事件记录"); } else engine.intervene(owner,reason,window.owners,false); windows.remove(key);
        }
    }
    /**
     * Drops windows idle more than 11 s, just past the 10 s span, so none still holding an
     * in-range bucket is lost.
     */
    public final void pruneWindows(long now){ Iterator<Window> iterator=windows.values().iterator(); while(iterator.hasNext())if(now-iterator.next().lastUpdateMs>11_000)iterator.remove(); }
    /**
     * Puts the newest entry first and keeps at most 50 entries.
     */
    public static synchronized void appendAdvancedLog(Context context,JSONObject entry){ JSONArray previous=loadAdvancedLogs(context),updated=new JSONArray();updated.put(entry);for(int i=0;i<previous.length()&&updated.length()<50;i++)updated.put(previous.opt(i));context.getSharedPreferences("experimental",0).edit().putString("advanced-logs",updated.toString()).apply(); }
    /**
     * Coalesces bursts of change callbacks into at most one pending poll, 100 ms out.
     */
    @Override public final void onChange(boolean selfChange, Uri uri) { if(!stopped&&!handler.hasCallbacks(pollTask))handler.postDelayed(pollTask,100); }
}
