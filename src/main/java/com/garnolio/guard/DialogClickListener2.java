/*
 * Handles a dialog button press in one of two ways, fixed by which constructor built the listener.
 * The LinearLayout constructor sets mode 0, which reads the user's choice from the dialog view and
 * switches the launcher icon only when that choice differs from flag. The String constructor sets
 * mode 1, which sends a request through NativeHomeUi carrying the package name and a false value,
 * with flag choosing which action name is sent.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.json.JSONException;
import org.json.JSONObject;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final NativeHomeUi home;
    /**
     * Holds a LinearLayout in mode 0 and a package name String in mode 1; the casts in onClick
     * rely on this pairing.
     */
    public final Object target;
    /**
     * In mode 0 this is the icon state the dialog opened with; in mode 1 it only selects the
     * action name.
     */
    public final boolean flag;
    public final int mode;

    public DialogClickListener2(NativeHomeUi home, LinearLayout target, boolean flag) {
        // Mode 0 is always paired with a LinearLayout target.
        mode = 0;
        this.home = home;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                LinearLayout dialogView = (LinearLayout) target;
                NativeHomeUi me = home;
                Activity activity = me.activity;
                // The dialog view's second child must be the choices layout. A checked last
                // RadioButton means the alternate icon was chosen.
                LinearLayout choices = (LinearLayout) dialogView.getChildAt(1);
                boolean newIcon = ((RadioButton) choices.getChildAt(
                        choices.getChildCount() - 1))
                        .isChecked();
                // Nothing happens when the choice equals the starting state. A RuntimeException
                // from either call leaves the activity open and shows a notice instead.
                if (newIcon != flag) {
                    try {
                        LauncherIcons.setAlternateIcon(activity, newIcon);
                        activity.finishAffinity();
                    } catch (RuntimeException e) {
                        me.showNotice("图标更换失败，请重试");
                    }
                }
                break;
            }
            // Any mode other than 0 lands here, and only the String constructor sets one.
            default: {
                String packageName = (String) target;
                String action;
                if (flag) {
                    action = "setScriptAllowlist";
                } else {
                    action = "whitelist";
                }
                JSONObject payload = NativeHomeUi.jsonOf(
                    "packageName",
                    packageName
                );
                // If put throws, the exception is dropped and the request is still sent without
                // the value field.
                try {
                    payload.put(
                        "value",
                        Boolean.FALSE
                    );
                } catch (JSONException e) {
                }
                home.sendRequest(
                    action,
                    payload,
                    null
                );
                break;
            }
        }
    }

    public DialogClickListener2(NativeHomeUi home, boolean newIcon, String packageName) {
        // The parameter named newIcon only picks the action here: true sends setScriptAllowlist,
        // false sends whitelist.
        mode = 1;
        this.home = home;
        flag = newIcon;
        target = packageName;
    }
}
