/*
 * Handler callback that applies worker messages for one packaging job to the shared session. A
 * message counts only while the session is generating and both the session's job and the message's
 * job field equal this callback's job id. what 4 completes after a version check, 6 stores the
 * pid, 3 updates stage and progress, and 5 fails the job.
 */
package com.garnolio.guard;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;

public final class PackagingMessageHandler2
implements Handler.Callback {
    public final PackagingSession session;
    public final String jobId;

    public PackagingMessageHandler2(PackagingSession session, String jobId) {
        this.session = session;
        this.jobId = jobId;
    }

    @Override
    public final boolean handleMessage(Message message) {
        PackagingSession packagingSession = this.session;
        // Ignore messages that do not belong to the running job
        if (!packagingSession.generating) return true;
        if (!this.jobId.equals(packagingSession.jobId)) return true;
        if (!this.jobId.equals(message.getData().getString("job"))) return true;
        BaseBundle bundle = message.getData();
        // Completion is handled before the timeout check below is reached.
        if (message.what == 4) {
            if (!this.session.versionName.equals(bundle.getString("version", ""))) {
                this.session.failGeneration("\u751f\u6210\u7248\u672c\u56de\u62a5\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u8bd5");
                return true;
            }
            String string = bundle.getString("certificate", "");
            this.session.completeGeneration(bundle.getLong("completedAt"), string);
            return true;
        }
        // checkTimeout can clear generating, which is why the flag is read again before the
        // remaining codes are handled.
        this.session.checkTimeout();
        if (!this.session.generating) return true;
        if (message.what == 6) {
            this.session.jobPid = bundle.getInt("pid");
            return true;
        }
        if (message.what == 3) {
            this.session.statusText = bundle.getString("stage", "\u6b63\u5728\u751f\u6210");
            this.session.readyVersion = bundle.getLong("done");
            this.session.readyEpoch = bundle.getLong("total");
            return true;
        }
        // Unknown codes are ignored, and every path returns true so each message counts as
        // handled.
        if (message.what != 5) return true;
        this.session.failGeneration(bundle.getString("error", "\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"));
        return true;
    }
}
