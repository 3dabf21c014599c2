package com.garnolio.guard;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;

import com.garnolio.astra.hardened.R;

/**
 * Mode 0 styles a w2.f bottom sheet when it is shown. Other modes wire the save button of an e.f
 * dialog.
 */
public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {

    public final NativeHomeUi host;
    public final int mode;
    public final e.y_2 dialog;

    public BottomSheetShowListener2(NativeHomeUi host, e.y_2 dialog, int mode) {
        this.mode = mode;
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        switch (mode) {
            case 0: {
                w2.f sheetDialog = (w2.f) dialog;
                NativeHomeUi host = this.host;
                View bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                // If the sheet view is absent, nothing is styled.
                if (bottomSheet != null) {
                    // Fields e and f are rounded to 28 dp, and g and h are left square. With a
                    // droketTheme, the radius becomes 32 dp and a 1 dp border in its borderColor
                    // is added.
                    s3.m_2 shapeModel = new s3.m_2(0);
                    shapeModel.a = new s3.k_2();
                    shapeModel.b = new s3.k_2();
                    shapeModel.c = new s3.k_2();
                    shapeModel.d = new s3.k_2();
                    shapeModel.e = new s3.a_2(host.dp(28));
                    shapeModel.f = new s3.a_2(host.dp(28));
                    shapeModel.g = new s3.a_2(0.0F);
                    shapeModel.h = new s3.a_2(0.0F);
                    shapeModel.i = new s3.e_2(0);
                    shapeModel.j = new s3.e_2(0);
                    shapeModel.k = new s3.e_2(0);
                    shapeModel.l = new s3.e_2(0);
                    s3.h_2 shape = new s3.h_2(shapeModel);
                    shape.l(ColorStateList.valueOf(host.accentColor));
                    if (host.droketTheme != null) {
                        s3.m_2 outlinedModel = new s3.m_2(0);
                        outlinedModel.a = new s3.k_2();
                        outlinedModel.b = new s3.k_2();
                        outlinedModel.c = new s3.k_2();
                        outlinedModel.d = new s3.k_2();
                        outlinedModel.e = new s3.a_2(host.dp(32));
                        outlinedModel.f = new s3.a_2(host.dp(32));
                        outlinedModel.g = new s3.a_2(0.0F);
                        outlinedModel.h = new s3.a_2(0.0F);
                        outlinedModel.i = new s3.e_2(0);
                        outlinedModel.j = new s3.e_2(0);
                        outlinedModel.k = new s3.e_2(0);
                        outlinedModel.l = new s3.e_2(0);
                        shape.setShapeAppearanceModel(outlinedModel);
                        float strokeWidth = host.dp(1);
                        int strokeColor = host.droketTheme.borderColor;
                        // The stroke width is set through the field directly, so invalidateSelf is
                        // needed for the new width to be drawn.
                        shape.b_2.j = strokeWidth;
                        shape.invalidateSelf();
                        shape.p(ColorStateList.valueOf(strokeColor));
                    }
                    bottomSheet.setBackground(shape);
                    sheetDialog.i().H(3);
                }
                break;
            }
            default: {
                e.f shownDialog2 = (e.f) this.dialog;
                NativeHomeUi host = this.host;
                View saveButton = shownDialog2.h(DialogInterface.BUTTON_POSITIVE);
                // This replaces the save button's click handling, so clicks go to
                // CustomizeClickListener mode 1.
                saveButton.setOnClickListener(new CustomizeClickListener(host, 1, shownDialog2));
                break;
            }
        }
    }
}
