/*
 * Styling and button wiring happen in the show callback because the sheet container and the alert
 * buttons exist only once the dialog is shown.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;

import com.garnolio.astra.hardened.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Mode 0 styles a BottomSheetDialog bottom sheet when it is shown. Other modes wire the save button of an AlertDialog
 * dialog.
 */
public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {

    public final NativeHomeUi host;
    public final int mode;
    /**
     * The field is typed as the common base and cast per mode, so the dialog's concrete type must
     * match the mode or a ClassCastException follows.
     */
    public final AppCompatDialog dialog;

    public BottomSheetShowListener2(NativeHomeUi host, AppCompatDialog dialog, int mode) {
        this.mode = mode;
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        switch (mode) {
            case 0: {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
                NativeHomeUi host = this.host;
                // A layout without the Material sheet container returns null here, and the sheet
                // keeps its default look.
                View bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // The top corners are rounded to 28 dp, and the bottom ones are left square. With a
                    // droketTheme, the radius becomes 32 dp and a 1 dp border in its borderColor
                    // is added.
                    ShapeAppearanceModel shapeModel = ShapeAppearanceModel.builder()
                            .setTopLeftCornerSize(host.dp(28)).setTopRightCornerSize(host.dp(28)).build();
                    MaterialShapeDrawable shape = new MaterialShapeDrawable(shapeModel);
                    shape.setFillColor(ColorStateList.valueOf(host.accentColor));
                    if (host.droketTheme != null) {
                        ShapeAppearanceModel outlinedModel = ShapeAppearanceModel.builder()
                                .setTopLeftCornerSize(host.dp(32)).setTopRightCornerSize(host.dp(32)).build();
                        // The outlined model replaces the 28 dp model as a whole rather than
                        // adjusting it.
                        shape.setShapeAppearanceModel(outlinedModel);
                        float strokeWidth = host.dp(1);
                        int strokeColor = host.droketTheme.borderColor;
                        shape.setStrokeWidth(strokeWidth);
                        shape.setStrokeColor(ColorStateList.valueOf(strokeColor));
                    }
                    bottomSheet.setBackground(shape);
                    // State 3 is BottomSheetBehavior.STATE_EXPANDED, so the sheet opens fully
                    // instead of at its peek height.
                    sheetDialog.getBehavior().setState(3);
                }
                break;
            }
            default: {
                AlertDialog shownDialog2 = (AlertDialog) this.dialog;
                NativeHomeUi host = this.host;
                View saveButton = shownDialog2.getButton(DialogInterface.BUTTON_POSITIVE);
                // A listener set on the button view replaces the dialog's own handler. A click
                // then no longer dismisses the dialog by itself, and CustomizeClickListener
                // decides what happens.
                saveButton.setOnClickListener(new CustomizeClickListener(host, 1, shownDialog2));
                break;
            }
        }
    }
}
