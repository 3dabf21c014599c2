/*
 * Performs one of two UI rendering jobs chosen by mode; constructor arguments are stored as Object
 * and cast back in run. Mode 0 fills the current overlay with one button per manual-target
 * candidate and places each one before a given action button. Mode 1 rebuilds a list of treatment
 * actions from a TreatmentActionDraft, with one row per entry in actionOrder. Each row has a
 * checkbox, a label, an optional mode note, a long-press handler and up/down buttons. Changes in a
 * row flow back through listeners that share the draft, a TaskRunnable and a Runnable array.
 */
package com.garnolio.guard;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.garnolio.astra.hardened.R;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.google.android.material.checkbox.MaterialCheckBox;

public final class RuleListRenderTask implements Runnable {
    public final int mode;
    /**
     * The same six Object fields carry different types in each mode; the casts at the start of
     * each case show which.
     */
    public final Object container;
    public final Object layout;
    public final Object model;
    public final Object engine;
    public final Serializable actions;
    public final Object buttons;

    public RuleListRenderTask(Object container, Object layout, Object model, Object engine,
                       Serializable actions, Object buttons, int mode) {
        this.mode = mode;
        this.container = container;
        this.layout = layout;
        this.model = model;
        this.engine = engine;
        this.actions = actions;
        this.buttons = buttons;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                EmergencyPrompt.Overlay overlay = (EmergencyPrompt.Overlay) container;
                List<ManualTargetPolicy$Candidate> candidates = (List<ManualTargetPolicy$Candidate>) layout;
                AtomicReference<EmergencyPrompt.Overlay> reference = (AtomicReference<EmergencyPrompt.Overlay>) model;
                GuardEngine prompt = (GuardEngine) engine;
                String action = (String) actions;
                MaterialButton actionButtons = (MaterialButton) buttons;
                // The overlay may have been replaced or detached before this runs; in that case
                // nothing is added.
                if (EmergencyPrompt.currentOverlay != overlay || !overlay.attached) {
                    return;
                }
                overlay.messageView.setText(candidates.isEmpty() ? "没有可选的第三方应用" : "选择要介入的应用");
                for (ManualTargetPolicy$Candidate candidate : candidates) {
                    // The first line is trackId when non-empty, otherwise source, and the second
                    // line is always source; for example, an empty trackId and source "x" give
                    // "x\nx".
                    String label = new StringBuilder().append(candidate.trackId.isEmpty() ? candidate.source : candidate.trackId).append("\n").append(candidate.source).toString();
                    View row = overlay.addButton(2, new DispatchedTask(reference, prompt, action, candidate), label);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)row.getLayoutParams();
                    // The row from addButton is removed from buttonContainer and re-added at the
                    // current index of actionButtons with its original params. Because that index
                    // is read again for each candidate, every row lands just before the button and
                    // the candidates keep their list order.
                    overlay.buttonContainer.removeView(row);
                    overlay.buttonContainer.addView(row, overlay.buttonContainer.indexOfChild(actionButtons), params);
                }
                return;
            }
            case 1: {
                NativeHomeUi home = (NativeHomeUi) container;
                LinearLayout linearLayout = (LinearLayout) layout;
                TreatmentActionDraft actionDraft = (TreatmentActionDraft) model;
                TaskRunnable task = (TaskRunnable) engine;
                Runnable[] runnables = (Runnable[]) actions;
                String[] values = (String[])buttons;
                // Removing the old rows makes each run rebuild the whole list from the draft.
                linearLayout.removeAllViews();
                // index decides which buttons are enabled: up is disabled on the first row and
                // down on the last.
                for (int index = 0; index < actionDraft.actionOrder.size(); ++index) {
                    String action = (String) actionDraft.actionOrder.get(index);
                    LinearLayout row = home.createRow();
                    row.setMinimumHeight(home.dp(62));
                    MaterialCheckBox checkBox = new MaterialCheckBox(home.activity, null);
                    checkBox.setContentDescription(actionDraft.labelFor(action));
                    checkBox.setChecked(actionDraft.enabledActions.contains(action));
                    // state_checked maps to accentColor3, and the empty state set is the fallback
                    // with accentColor2. Order matters, because ColorStateList uses the first set
                    // that matches.
                    checkBox.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{home.accentColor3, home.accentColor2}));
                    row.addView((View)checkBox, new LinearLayout.LayoutParams(home.dp(44), home.dp(52)));
                    LinearLayout textColumn = home.createColumn();
                    textColumn.addView((View)home.createTextView(16, actionDraft.labelFor(action), false));
                    // Balanced mode with disable gets the auto-restore note, and strict or extreme
                    // mode with uninstall gets the reconfirm note. Any other combination gives an
                    // empty string, so no second text line is added.
                    String description = "balanced".equals(actionDraft.mode) && "disable".equals(action) ? "冻结一秒后自动恢复" : (("strict".equals(actionDraft.mode) || "extreme".equals(actionDraft.mode)) && "uninstall".equals(action) ? "再次确认后执行" : "");
                    if (!description.isEmpty()) {
                        textColumn.addView((View)home.createTextView(12, description, false));
                    }
                    // A width of 0 with weight 1 and WRAP_CONTENT height makes the text column
                    // take the space left between the checkbox and the buttons.
                    row.addView((View)textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    checkBox.setOnCheckedChangeListener(new CheckChangeListener(actionDraft, action, task, runnables));
                    // Tapping the text toggles the checkbox, which then notifies its
                    // CheckChangeListener.
                    textColumn.setOnClickListener(new CheckToggleClickListener(checkBox, 2));
                    // A single listener instance is shared by the row, the text column and the
                    // checkbox, so a long press on any of them goes to the same handler.
                    ActionDragListener dragListener = new ActionDragListener(values, action, row, actionDraft);
                    row.setOnLongClickListener((View.OnLongClickListener)dragListener);
                    textColumn.setOnLongClickListener((View.OnLongClickListener)dragListener);
                    checkBox.setOnLongClickListener((View.OnLongClickListener)dragListener);
                    LinearLayout actions = home.createColumn();
                    // Each DraftStepRunnable captures the row index at build time; mode 0 moves up
                    // and mode 1 moves down.
                    ImageButton upButton = home.createIconButton(R.drawable.ic_arrow_up, "\u4e0a\u79fb " + actionDraft.labelFor(action), index > 0, new DraftStepRunnable(actionDraft, action, index, task, runnables, 0));
                    ImageButton downButton = home.createIconButton(R.drawable.ic_arrow_down, "\u4e0b\u79fb " + actionDraft.labelFor(action), index < actionDraft.actionOrder.size() - 1, new DraftStepRunnable(actionDraft, action, index, task, runnables, 1));
                    actions.addView((View)upButton, new LinearLayout.LayoutParams(home.dp(40), home.dp(32)));
                    actions.addView((View)downButton, new LinearLayout.LayoutParams(home.dp(40), home.dp(32)));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(home.dp(40), home.dp(64));
                    lp.leftMargin = home.dp(8);
                    row.addView((View)actions, (ViewGroup.LayoutParams)lp);
                    linearLayout.addView((View)row);
                }
                return;
            }
        }
    }
}
