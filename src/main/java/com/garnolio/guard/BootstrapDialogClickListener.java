/*
 * Click handler for bootstrap dialogs: mode 0 asks the system to uninstall this app, and any other
 * mode resumes bootstrap.
 */
package com.garnolio.guard;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class BootstrapDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BootstrapActivity activity;

    public BootstrapDialogClickListener(BootstrapActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode != 0) {
            activity.continueBootstrap();
            return;
        }
        // Removal is offered only after the privileged installer status reports readyToRemove;
        // otherwise the current instance is kept and a notice says so.
        if (!activity.privilegedInstaller.getStatus().optBoolean("readyToRemove")) {
            NativeNotice.showPlainNotice(activity, "新实例尚未就绪，保留原实例");
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException exception) {
            NativeNotice.showPlainNotice(activity, "请从系统设置移除安装器");
        }
    }
}
