package com.garnolio.guard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * The fixed, soft "Droket premium" look for the music screen: the droket preset's surface and
 * accent, large round corners and a thin border (the same border NativeHomeUi's DroketTheme
 * draws) instead of elevation.
 */
public final class DroketPremiumTheme {
    public final int surfaceColor;
    public final int accentColor;
    public final int borderColor;

    public DroketPremiumTheme(boolean darkMode) {
        AppearancePresets.Preset preset = AppearancePresets.findPreset("droket");
        int[] colors = darkMode ? preset.darkColors : preset.lightColors;
        surfaceColor = colors[1];
        accentColor = colors[4];
        borderColor = darkMode ? 0x33FFFFFF : 0x22000000;
    }

    /** A dialog on a 32 dp rounded surface with the border. */
    public MaterialAlertDialogBuilder createDialogBuilder(Context context) {
        MaterialShapeDrawable background = new MaterialShapeDrawable(
                ShapeAppearanceModel.builder().setAllCornerSizes(dp(context, 32)).build());
        background.setFillColor(ColorStateList.valueOf(surfaceColor));
        background.setStroke(dp(context, 1), borderColor);
        return new MaterialAlertDialogBuilder(context).setBackground(background);
    }

    /** A flat card with 28 dp corners and the border. */
    public MaterialCardView createCard(Context context) {
        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(dp(context, 28));
        card.setCardElevation(0);
        card.setCardBackgroundColor(surfaceColor);
        card.setStrokeWidth(dp(context, 1));
        card.setStrokeColor(borderColor);
        return card;
    }

    /** Pill-shaped buttons with the border. */
    public void styleButton(MaterialButton button) {
        button.setCornerRadius(dp(button, 24));
        button.setStrokeWidth(dp(button, 1));
        button.setStrokeColor(ColorStateList.valueOf(borderColor));
    }

    /** A rounded, bordered field; selected text is highlighted in the accent. */
    public void styleInput(EditText input) {
        GradientDrawable field = new GradientDrawable();
        field.setColor(surfaceColor);
        field.setCornerRadius(dp(input, 20));
        field.setStroke(dp(input, 1), borderColor);
        input.setBackground(field);
        input.setHighlightColor((accentColor & 0x00FFFFFF) | 0x40000000);
    }

    /** Titles (20 sp and up) are set medium and slightly tighter; smaller text slightly looser. */
    public static void styleText(TextView text, int sp) {
        if (sp >= 20) {
            text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            text.setLetterSpacing(-0.01f);
        } else {
            text.setLetterSpacing(0.01f);
        }
    }

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int dp(View view, float value) {
        return dp(view.getContext(), value);
    }
}
