/*
 * Handles messages for PackagingService: code 1 starts a packaging job, code 2 asks for an orphan
 * check, and every other code is consumed without action. A start needs a reply messenger and a
 * 36-character job id made of lowercase hex and dashes. It is refused if a job is still active or
 * the service is not running in its packaging process. An accepted job records the client and id,
 * marks the service busy, schedules cleanup at the deadline and runs PackagingTask on the worker.
 */
package com.garnolio.guard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public final class PackagingMessageHandler implements Handler.Callback {
    public final PackagingService service;

    public PackagingMessageHandler(PackagingService packagingService) {
        this.service = packagingService;
    }

    @Override
    public final boolean handleMessage(Message message) {
        PackagingService packagingService = this.service;
        switch (message.what) {
            case 1:
                if (message.replyTo != null) {
                    Bundle data = message.getData();
                    String job = data.getString("job", "");
                    // A malformed job id is dropped without any reply.
                    if (job.matches("[a-f0-9-]{36}")) {
                        // The busy reply goes straight to the requester's messenger rather than
                        // through sendToClient, so the running job's client and id stay unchanged.
                        if (packagingService.jobActive) {
                            Bundle bundle = new Bundle();
                            bundle.putString("job", job);
                            bundle.putString("error", "上一任务仍在结束，请稍后重试");
                            Message reply = Message.obtain(null, 5);
                            reply.setData(bundle);
                            try {
                                message.replyTo.send(reply);
                            } catch (RemoteException ignored) {
                            }
                        } else if (!PackagingService.isPackagingProcess(packagingService)) {
                            // The client and job are recorded first so that sendToClient delivers
                            // the error to this requester.
                            packagingService.clientMessenger = message.replyTo;
                            packagingService.jobId = job;
                            Bundle errorBundle = new Bundle();
                            errorBundle.putString("error", "打包进程配置不正确");
                            packagingService.sendToClient(5, errorBundle);
                        } else {
                            packagingService.clientMessenger = message.replyTo;
                            packagingService.jobId = job;
                            packagingService.jobActive = true;
                            synchronized (packagingService.lock) {
                                // Clears any pending bundle under the lock, then removes and
                                // reposts flushTask so only one flush is queued.
                                packagingService.pendingBundle = null;
                            }
                            packagingService.mainHandler.removeCallbacks(packagingService.flushTask);
                            packagingService.mainHandler.post(packagingService.flushTask);
                            // The job never runs longer than five minutes, whatever deadline the client asks for.
                            long deadline = Math.min(data.getLong("deadline"), SystemClock.elapsedRealtime() + 300000);
                            // Cleanup runs after deadline minus now, floored at zero. A missing
                            // deadline reads as 0, which min keeps, so cleanup is scheduled at
                            // once.
                            packagingService.scheduledTask = packagingService.scheduler.schedule(new CleanupTask(18, packagingService), Math.max(0L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
                            Bundle pidBundle = new Bundle();
                            pidBundle.putInt("pid", android.os.Process.myPid());
                            // Code 6 reports this process's pid to the client before the work
                            // starts.
                            packagingService.sendToClient(6, pidBundle);
                            packagingService.worker.execute(new PackagingTask(packagingService, job, data.getString("package", ""), data.getString("label", ""), data.getString("version", ""), deadline));
                        }
                    }
                }
                return true;
            case 2:
                // Only a message naming the current job triggers killIfOrphaned.
                if (packagingService.jobId != null && packagingService.jobId.equals(message.getData().getString("job"))) {
                    packagingService.killIfOrphaned();
                }
                return true;
            default:
                return true;
        }
    }
}
