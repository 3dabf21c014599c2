/*
 * When the dialog is shown, this finds the sheet's design_bottom_sheet container, clears its
 * background and expands the sheet's behavior. If the container cannot be found, nothing is
 * changed.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.view.View;

import com.garnolio.astra.hardened.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final BottomSheetDialog sheet;

    public BottomSheetShowListener(BottomSheetDialog sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog sheet = this.sheet;
        View viewFindViewById_bottomSheet;
        viewFindViewById_bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (viewFindViewById_bottomSheet != null) {
            // Color 0 is fully transparent, so only the sheet's own content draws a background
            // behind it.
            viewFindViewById_bottomSheet.setBackgroundColor(0);
            // Show the sheet fully expanded.
            sheet.getBehavior().setState(3);
        }
    }
}
