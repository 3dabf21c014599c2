/*
 * Handles taps for three kinds of views, chosen by the kind field: 0 opens an intervention
 * confirmation prompt from the bubble, 1 selects a navigation item on the home UI, and any other
 * value checks one radio button in a column of rows. context holds the object that kind needs and
 * is cast without any check, so a mismatch throws ClassCastException.
 */
package com.garnolio.guard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public final class BubbleClickListener implements View.OnClickListener {
    public final int kind;
    public final Object context;
    public final int position;

    public BubbleClickListener(Object context, int position, int kind) {
        this.kind = kind;
        this.context = context;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object context = this.context;
        int position = this.position;
        switch (kind) {
            case 0:
                Context client = (Context)context;
                NativePrompt.Handle prompt = InterventionBubble.prompt;
                // A prompt that is still showing blocks another, so repeated taps never stack
                // dialogs.
                if (prompt != null && prompt.dialog.isShowing()) {
                    return;
                }

                GuardEngine engine = GuardApp.engineFrom(client);
                if (engine.canIntervene()) {
                    try {
                        // Storing the handle in InterventionBubble.prompt is what lets the
                        // isShowing check above see it on the next tap.
                        InterventionBubble.prompt = NativePrompt.show(client, "守护介入", "确认立即介入？", "取消", "介入", null, new GuardTask(engine, 23), 0, position);
                    } catch (RuntimeException e) {
                        AppLog.log("WARN", "bubble", "介入确认显示失败：" + e.getClass().getSimpleName());
                    }
                }
                break;
            case 1:
                ((NativeHomeUi)context).navigationBar.setSelectedItemId(position);
                break;
            default:
                ViewGroup group = (LinearLayout)context;
                int childCount = group.getChildCount();

                for(int index = 0; index < childCount; ++index) {
                    ViewGroup row = (LinearLayout)group.getChildAt(index);
                    int rowChildCount = row.getChildCount();
                    // The radio button is the last child of each row.
                    CompoundButton button = (RadioButton)row.getChildAt(rowChildCount - 1);
                    // Example: with position 2, only row 2's button ends up checked and every
                    // other row is unchecked.
                    button.setChecked(index == position);
                }
        }

    }
}
