/*
 * Handles drag events over a list of treatment actions so that a dragged action can be moved
 * within the draft. Only drags whose local state is this draft are handled. pendingAction is a
 * one-element array holding the dragged action's name. While dragging, the listener highlights the
 * row under the pointer and scrolls near the edges. A drop moves the action and then runs onDrop
 * and afterDrop[0].
 */
package com.garnolio.guard;

import android.graphics.Color;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class TreatmentDragListener implements View.OnDragListener {
    public final NativeHomeUi ui;

    public final TreatmentActionDraft draft;

    public final String[] pendingAction;

    public final LinearLayout container;

    public final ScrollView scrollView;

    public final Renderer onDrop;

    public final Runnable[] afterDrop;

    public TreatmentDragListener(NativeHomeUi ui, TreatmentActionDraft draft, String[] pendingAction, LinearLayout container, ScrollView scrollView, Renderer onDrop, Runnable[] afterDrop) {
        this.ui = ui;
        this.draft = draft;
        this.pendingAction = pendingAction;
        this.container = container;
        this.scrollView = scrollView;
        this.onDrop = onDrop;
        this.afterDrop = afterDrop;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        Object localState = event.getLocalState();
        TreatmentActionDraft draft = this.draft;
        // Drags started for another draft are reported as unhandled.
        if (localState != draft) return false;
        int action = event.getAction();
        String[] pendingAction = this.pendingAction;
        // On ACTION_DRAG_STARTED the drag is accepted only when a pending action name is set.
        // Returning false there stops this view from receiving the rest of that drag's events.
        if (action != DragEvent.ACTION_DRAG_STARTED) {
            LinearLayout container = this.container;
            if (action == DragEvent.ACTION_DRAG_LOCATION) {
                int index = NativeHomeUi.indexAt(container, event.getY());
                for (int i = 0; i < container.getChildCount(); i++) {
                    NativeHomeUi ui = this.ui;
                    // The target row gets the accent color's RGB with alpha 0x18. accentColor &
                    // 0xFFFFFF drops the alpha and | 0x18000000 adds the new one, so 0xFF3366CC
                    // becomes 0x183366CC. Every other row gets color 0.
                    container.getChildAt(i).setBackground(ui.roundedBackground(
                        i == index ? ui.accentColor & 0xFFFFFF | 0x18000000 : 0, 12));
                }
                int[] containerLocation = new int[2];
                int[] scrollLocation = new int[2];
                container.getLocationOnScreen(containerLocation);
                ScrollView scrollView = this.scrollView;
                scrollView.getLocationOnScreen(scrollLocation);
                // Converts the event's y, which is relative to the container, into a y relative to
                // the scroll view's top. For example, a container top at screen y 500, a scroll
                // view top at 200 and an event y of 10 give 310.
                float absoluteY = containerLocation[1] + event.getY() - scrollLocation[1];
                NativeHomeUi ui = this.ui;
                // Auto-scroll when dragging near the top or bottom edge.
                if (absoluteY < ui.dp(48)) scrollView.smoothScrollBy(0, -ui.dp(20));
                else if (absoluteY > scrollView.getHeight() - ui.dp(48)) scrollView.smoothScrollBy(0, ui.dp(20));
                return true;
            }
            if (action == DragEvent.ACTION_DROP) {
                String dragged = pendingAction[0];
                // A drop with no pending action name is rejected.
                if (dragged == null) return false;
                // The row index under the drop point is the target. The list is re-rendered,
                // afterDrop runs and haptic feedback is given only when moveAction reports a
                // change. A drop that moves nothing still returns true.
                if (draft.moveAction(NativeHomeUi.indexAt(container, event.getY()), dragged)) {
                    onDrop.run(); afterDrop[0].run(); container.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); return true;
                }
                return true;
            }
            // Leaving the view or ending the drag resets every row's alpha and background.
            if (action == DragEvent.ACTION_DRAG_ENDED || action == DragEvent.ACTION_DRAG_EXITED) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setAlpha(1);
                    container.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
                // Only the end of the drag clears the pending name, so leaving and re-entering the
                // view keeps the same drag usable.
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) pendingAction[0] = null;
                return true;
            }
        } else if (pendingAction[0] == null) return false;
        return true;
    }

}
