/*
 * Runs one of three deferred UI actions picked by actionKind, casting the stored activity to the
 * type that action needs and passing actionFlag through. Kind 0 shows a wallpaper-recovery notice
 * or prompt on MainActivity, kind 1 asks MainActivity for its channel notice, and any other kind
 * starts a search on MusicActivity.
 */
package com.garnolio.guard;
import androidx.appcompat.app.AppCompatActivity;

public final class MenuActionTask implements Runnable {
    public final int actionKind;
    public final AppCompatActivity actionTarget;
    public final boolean actionFlag;

    public MenuActionTask(AppCompatActivity actionTarget, boolean actionFlag, int actionKind) {
        this.actionKind = actionKind;
        this.actionTarget = actionTarget;
        this.actionFlag = actionFlag;
    }

    @Override
    public final void run() {
        switch (actionKind) {
            case 0: {
                // The cast throws ClassCastException if the stored activity is not a MainActivity;
                // the constructor does not check this.
                final MainActivity mainActivity = (MainActivity) actionTarget;
                final boolean tooEarly = actionFlag;
                // Skips the UI work when the activity is destroyed or finishing, so no notice or
                // prompt is shown on an activity that is going away.
                if (mainActivity.destroyed || mainActivity.isFinishing()) return;
                // With the flag set only a success notice appears; otherwise the image-selection
                // prompt opens with a MainActivityAction of kind 2 as its action.
                if (tooEarly) {
                    NativeNotice.showNotice(mainActivity, "恢复基线已就绪，请在扩展防护开启壁纸恢复", "success", false);
                } else {
                    NativePrompt.show(mainActivity, "选择恢复图片", WallpaperMonitor.getStatusText(mainActivity) + "\n你可以选择自己的图片作为恢复目标；不会因此修改当前壁纸。", "暂不设置", "选择图片", null, new MainActivityAction(mainActivity, 2), 0, 0);
                }
                break;
            }
            case 1: {
                final MainActivity mainActivity = (MainActivity) actionTarget;
                final boolean refresh = actionFlag;
                mainActivity.showChannelNotice(refresh);
                break;
            }
            default: {
                // The default branch covers every kind other than 0 and 1, so the stored activity
                // must then be a MusicActivity.
                final MusicActivity musicActivity = (MusicActivity) actionTarget;
                final boolean force = actionFlag;
                musicActivity.startSearch(force);
                break;
            }
        }
    }
}
