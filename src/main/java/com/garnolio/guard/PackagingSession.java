/*
 * Main-process state for one packaging job, mirrored into the "installation" preferences so a
 * restart can tell an interrupted job from a finished one. A job runs while generating is true. It
 * ends in one of three ways: completeGeneration after its completion marker passes the checks,
 * failGeneration, or the 300 000 ms timeout fired through checkTimeout. Success moves signed.apk
 * into the installed APK location, records the certificate fingerprint for the package and sets
 * ready. Every ending unbinds the generator service.
 */
package com.garnolio.guard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

final class PackagingSession {
	public static PackagingSession instance;
	public final Context context; public final SharedPreferences prefs; public final Handler handler=new Handler(Looper.getMainLooper());
	public String statusText="填写安装信息后开始生成";
	public long readyVersion,readyEpoch; public boolean generating; public String jobId,packageName,label,versionName,failureMessage; public long startedAt;
	public ServiceConnection connection; public int jobPid; public Messenger jobMessenger;
	public final DispatchTask timeoutTask=new DispatchTask(10,this);
	/**
	 * A stored job is restored only if its id has the 36-character hex-and-dash form and 0 <
	 * startedAt ≤ elapsedRealtime. A reboot resets elapsedRealtime, so a later start time rejects
	 * the job. A valid job is never resumed here: it survives only if its marker completes it at
	 * once. Otherwise every flag is cleared.
	 */
	public PackagingSession(Context c){context=c;prefs=context.getSharedPreferences("installation",Context.MODE_PRIVATE);
		if(prefs.getBoolean("generating",false)){jobId=prefs.getString("generation-job","");packageName=prefs.getString("requested-package","");label=prefs.getString("requested-label","");
			versionName=prefs.getString("requested-version","");startedAt=prefs.getLong("generation-started",0);generating=jobId.matches("[a-f0-9-]{36}")&&startedAt>0&&startedAt<=SystemClock.elapsedRealtime();
		if(!generating||!verifyCompletionMarker()){generating=false;failureMessage="上次生成已中断，请重新开始";prefs.edit().putBoolean("generating",false).putBoolean("ready",false).putBoolean("install-after-generation",false).apply();}}}
	/**
	 * Identity format 5 is the value completeGeneration writes, so output saved in any other
	 * format never counts as ready.
	 */
	public boolean isReady(){return prefs.getBoolean("ready",false)&&prefs.getInt("identity-format",0)==5&&InstallProvider.getInstalledApkFile(context).isFile();}
	/**
	 * The marker is checked first, so a job that finished right at the limit is completed rather
	 * than timed out.
	 */
	public void checkTimeout(){if(generating&&verifyCompletionMarker()){return;}if(generating&&SystemClock.elapsedRealtime()-startedAt>=300000L)timeoutTask.run();}
	/** Reads the job's completion marker (job id, certificate fingerprint, version, finish time) and completes the job when it matches. */
	public boolean verifyCompletionMarker(){if(!generating||jobId==null)return false;final File marker=new File(jobDir(jobId),"complete.bin");
		// A marker larger than 512 bytes, a mismatched job or version, or trailing bytes after the
		// four fields is rejected. IOException, including a truncated file, means not complete.
		// Returns true only when completeGeneration actually cleared generating.
		if(!marker.isFile()||marker.length()>512)return false;try(DataInputStream in=new DataInputStream(new FileInputStream(marker))){final String job=in.readUTF();final String certificate=in.readUTF();final String version=in.readUTF();final long deadline=in.readLong();if(!jobId.equals(job)||!versionName.equals(version)||in.read()!=-1)return false;completeGeneration(deadline,certificate);return !generating;}catch(IOException error){return false;}}
	/**
	 * Does nothing unless a job is generating, so racing callbacks fail it only once. It sends
	 * message type 2 with the job id. The pid is killed only after it is verified as this app's
	 * packaging process. The job directory and pid are captured before unbindGenerator zeroes
	 * jobPid, then passed to UiDispatchTask code 5 after 1500 ms.
	 */
	public void failGeneration(String message){if(!generating)return;generating=false;failureMessage=message;SystemClock.elapsedRealtime();handler.removeCallbacks(timeoutTask);if(jobMessenger!=null){Message m=Message.obtain(null,2);Bundle b=new Bundle();b.putString("job",jobId);m.setData(b);try{jobMessenger.send(m);}catch(RemoteException ignored){}}if(isPackagingPid(jobPid))android.os.Process.killProcess(jobPid);File job=jobDir(jobId);int pid=jobPid;unbindGenerator();prefs.edit().putBoolean("ready",false).putBoolean("generating",false).putBoolean("install-after-generation",false).apply();handler.postDelayed(new UiDispatchTask(this,pid,job,5),1500);}
	/**
	 * Return values are ignored, and the directory delete succeeds only once the directory is
	 * empty.
	 */
	public static void deleteJobFiles(File job){new File(job,"signed.apk").delete();new File(job,"unsigned.apk").delete();new File(job,"complete.bin").delete();new File(job,"complete.tmp").delete();job.delete();}
	/**
	 * Example: startedAt 10 000 allows marker times from 10 000 to 310 000, so 320 000 fails. The
	 * APK is staged as installed.tmp, by hard link or else by copy plus fsync, then renamed over
	 * the target, atomically where supported. If saving fails, the stored generating flag stays
	 * true, so the next session retries from the marker. If the synchronous commit fails, the
	 * trusted-cert entry reverts to its previous value. Job files are deleted only after success.
	 */
	public void completeGeneration(long completionDeadline,String identityFingerprint){final long deadline=startedAt+300000L;if(!generating)return;if(completionDeadline<startedAt||completionDeadline>deadline){failGeneration("生成结果超过期限，请重试");return;}File job=jobDir(jobId),signed=new File(job,"signed.apk"),target=InstallProvider.getInstalledApkFile(context);if(!identityFingerprint.matches("[a-f0-9]{64}")||!signed.isFile()||signed.length()==0){failGeneration("生成结果不完整，请重试");return;}try{File tempApk=new File(target.getParentFile(),"installed.tmp");Files.deleteIfExists(tempApk.toPath());try{Files.createLink(tempApk.toPath(),signed.toPath());}catch(Exception ignored){Files.copy(signed.toPath(),tempApk.toPath(),StandardCopyOption.REPLACE_EXISTING);try(RandomAccessFile out=new RandomAccessFile(tempApk,"rw")){out.getFD().sync();}}try{Files.move(tempApk.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException unsupported){Files.move(tempApk.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING);}}catch(Exception installFailure){generating=false;failureMessage="安装包已生成，暂时无法保存。请重新打开后继续";SystemClock.elapsedRealtime();handler.removeCallbacks(timeoutTask);unbindGenerator();return;}String key="trusted-cert:"+packageName;String previousFingerprint=prefs.getString(key,null);if(!prefs.edit().putString("package",packageName).putString("label-v2",label).putString("version-name",versionName).putString("certificate",identityFingerprint).putInt("identity-format",5).putString(key,identityFingerprint).putBoolean("ready",true).putBoolean("generating",false).commit()){SharedPreferences.Editor trustRollback=prefs.edit();if(previousFingerprint==null)trustRollback.remove(key);else trustRollback.putString(key,previousFingerprint);trustRollback.putBoolean("ready",false).putBoolean("generating",true).apply();generating=false;failureMessage="安装包已保留，无法保存安装信息。请重新打开后继续";SystemClock.elapsedRealtime();handler.removeCallbacks(timeoutTask);unbindGenerator();return;}SystemClock.elapsedRealtime();generating=false;statusText="安装包已就绪";readyEpoch=1L;readyVersion=1L;handler.removeCallbacks(timeoutTask);unbindGenerator();deleteJobFiles(job);}
	/**
	 * IllegalArgumentException from an unbound connection is ignored, and the fields are cleared
	 * every time, so repeated calls are harmless.
	 */
	public void unbindGenerator(){if(connection!=null){try{context.unbindService(connection);}catch(IllegalArgumentException ignored){}}connection=null;jobMessenger=null;jobPid=0;}
	/**
	 * Accepts only a positive pid that is not this process, with the same uid and the ":packaging"
	 * name, so failGeneration can kill only this app's generator.
	 */
	public File jobDir(String id){return new File(InstallProvider.getInstalledApkFile(context).getParentFile(),"job-"+id);}public boolean isPackagingPid(int pid){if(pid<=0||pid==android.os.Process.myPid())return false;ActivityManager manager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);List<ActivityManager.RunningAppProcessInfo> processes=manager==null?null:manager.getRunningAppProcesses();if(processes==null)return false;for(ActivityManager.RunningAppProcessInfo process:processes){if(process.pid==pid&&process.uid==android.os.Process.myUid()&&process.processName.equals(context.getPackageName()+":packaging"))return true;}return false;}
}
