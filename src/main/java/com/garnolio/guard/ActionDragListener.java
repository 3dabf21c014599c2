/*
 * Starts a drag of an action row on long press, putting the action text in a shared one-element
 * array and passing the draft to the drag as its local state.
 */
package com.garnolio.guard;

import android.content.ClipData;
import android.view.View;
import android.widget.LinearLayout;

public final class ActionDragListener implements View.OnLongClickListener {
    public final String[] textHolder;
    public final String text;
    public final LinearLayout container;
    public final TreatmentActionDraft draft;

    public ActionDragListener(String[] textHolder, String text, LinearLayout container, TreatmentActionDraft draft) {
        this.textHolder = textHolder;
        this.text = text;
        this.container = container;
        this.draft = draft;
    }

    public final boolean onLongClick(View view) {
        // Remember the dragged action; cleared again if the drag does not start.
        textHolder[0] = text;
        ClipData clipData = ClipData.newPlainText("action", text);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(container);

        // Flags 0 keeps the drag within this app's windows, and drop handlers can read the draft
        // as local state.
        boolean dragStarted = container.startDragAndDrop(clipData, shadowBuilder, draft, 0);
        if (dragStarted) {
            container.setAlpha(0.55f);
            container.performHapticFeedback(0);
        } else {
            textHolder[0] = null;
        }
        // Returning false leaves the long click unconsumed when no drag began.
        return dragStarted;
    }
}
