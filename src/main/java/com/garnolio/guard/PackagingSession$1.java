/*
 * Connection for a single job id. Each callback first checks that the session is still generating
 * that same job, so callbacks from an older binding are ignored. On connect it sends message type
 * 1 with the job details, an absolute deadline of startedAt + 300 000 and replyTo set. Dead or
 * null bindings and disconnects fail the job unless the completion marker shows it already
 * finished.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

class PackagingSession$1 implements ServiceConnection {
	public final PackagingSession session;
	public final String jobId;
	public final Messenger replyMessenger;

	public PackagingSession$1(PackagingSession session, String jobId, Messenger replyMessenger) {
		this.session=session;this.jobId=jobId;this.replyMessenger=replyMessenger;
	}

			@Override public void onBindingDied(ComponentName name) {
				if(session.generating&&jobId.equals(session.jobId)&&!session.verifyCompletionMarker())session.failGeneration("生成服务连接已失效，请重试");
			}

			@Override public void onNullBinding(ComponentName name) {
				if(session.generating&&jobId.equals(session.jobId)&&!session.verifyCompletionMarker())session.failGeneration("生成服务不可用");
			}

			@Override public void onServiceConnected(ComponentName name, IBinder binder) {
				if(!session.generating||!jobId.equals(session.jobId))return;session.jobMessenger=new Messenger(binder);
				Bundle data=new Bundle();data.putString("job",jobId);data.putString("package",session.packageName);
				data.putString("label",session.label);data.putString("version",session.versionName);
				data.putLong("deadline",session.startedAt+300000L);
				Message start=Message.obtain(null,1);
				start.setData(data);start.replyTo=replyMessenger;
				try{session.jobMessenger.send(start);}catch(RemoteException failure){session.failGeneration("无法连接生成进程，请重试");}
			}

			/**
			 * An elapsed time of 300 000 ms or more separates the timeout message from the
			 * process-ended one.
			 */
			@Override public void onServiceDisconnected(ComponentName name) { if(!session.generating||!jobId.equals(session.jobId)||session.verifyCompletionMarker())return;session.failGeneration(SystemClock.elapsedRealtime()-session.startedAt>=300000L?"生成超过 300 秒，已停止":"生成进程已结束，请重试");}
}
