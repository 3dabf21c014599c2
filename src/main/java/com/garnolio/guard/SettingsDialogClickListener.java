/*
 * Dispatches clicks from several home-screen dialogs by mode, using the clicked index which only
 * in modes 3, 5, 6, 7 and the default. Most modes hand the choice to NativeHomeUi as a named
 * request or a section or theme action. The reset path of mode 5 clears the stored background
 * itself, and mode 4 saves the bundled donation QR image. The default opens a system file picker
 * whose pick returns to the activity under a request code.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.garnolio.astra.hardened.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    public final NativeHomeUi host;
    public final int mode;

    public SettingsDialogClickListener(NativeHomeUi host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                host.sendRequest(
                        "saveActive",
                        NativeHomeUi.jsonOf("enabled", false),
                        new ResultCallback(host, null, 4)
                );
                break;
            case 1:
                host.enableBuiltinTheme();
                break;
            case 2:
                host.openSection("builtin");
                break;
            case 3: {
                dialog.dismiss();
                // Only the first item turns on full protection. For it, the pending query is
                // cleared and an empty target is sent with the request.
                JSONObject params = NativeHomeUi.jsonOf("fullProtection", which == 0);
                if (which == 0) {
                    host.pendingQuery = "";
                    try { params.put("target", ""); } catch (JSONException ignored) {}
                }
                // The request is wrapped so it can run either right away or through the disarm
                // callback below.
                NativeHomeAction send = new NativeHomeAction(host, params, 3);
                // 已布防或布防中时先撤防再发送
                if (host.settings.optBoolean("armed") || host.getSectionConfig("armStatus").optBoolean("pending")) {
                    // send is passed to the disarm request's callback rather than run here.
                    host.sendRequest("disarm", new JSONObject(), new KeyCollector(2, send));
                } else {
                    send.run();
                }
                break;
            }
            case 4:
                saveDonationQr(host.activity);
                break;
            case 5: {
                // Index 0 asks for a new image through a request, and any other index restores the
                // default background below.
                if (which == 0) {
                    host.sendRequest("backgroundImage", new JSONObject(), null);
                    break;
                }
                ImageView image = host.backgroundImage;
                Context context = host.activity;
                SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
                // The stored Uri is read before removal so that its read grant can still be
                // released.
                String oldUri = prefs.getString("backgroundUri", "");
                prefs.edit().remove("backgroundUri").apply();
                if (!oldUri.isEmpty()) {
                    try {
                        // The persistable grant is given back. A missing grant or a malformed Uri
                        // throws, which is ignored because the preference is already gone.
                        context.getContentResolver().releasePersistableUriPermission(
                                Uri.parse(oldUri),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException | IllegalArgumentException ignored) {
                    }
                }
                host.cancelPending();
                host.appliedKey = null;
                // The image is cleared and hidden before the blur and backdrop updates, so they
                // see no custom background, and the content refresh comes last.
                image.setImageDrawable(null);
                image.setVisibility(View.GONE);
                host.updateBackgroundBlur();
                host.backdrop.notifyChanged();
                host.autoRefresh = true;
                host.refreshContent();
                host.showNotice("已恢复默认背景");
                break;
            }
            case 6: {
                // Index 0 picks a new bubble image, and any other index resets it.
                boolean choose = which == 0;
                host.sendRequest(choose ? "bubbleImage" : "resetBubbleImage", new JSONObject(), null);
                break;
            }
            case 7: {
                dialog.dismiss();
                // which indexes this array, so item 2 selects dark. An index outside 0 to 2 throws
                // ArrayIndexOutOfBoundsException.
                String[] modes = {"system", "light", "dark"};
                JSONObject params = NativeHomeUi.jsonOf("theme", modes[which]);
                host.sendRequest("setUiTheme", params, null);
                break;
            }
            case 8:
                host.showAppearanceMarket();
                break;
            default: {
                Activity activity = host.activity;
                try {
                    // Index 0 opens a single-file chooser for any type under request code 84.
                    // Other indexes open a folder tree picker with a persistable grant under
                    // request code 85, so the activity's result handler can tell the two apart.
                    if (which == 0) {
                        activity.startActivityForResult(
                                Intent.createChooser(
                                        new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                                                .addCategory(Intent.CATEGORY_OPENABLE)
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                                        "选择 APK 文件"),
                                84);
                    } else {
                        activity.startActivityForResult(
                                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                                85);
                    }
                } catch (RuntimeException error) {
                    // ActivityNotFoundException is a RuntimeException and is thrown when no app
                    // can handle the intent.
                    host.showNotice("没有可用的文件管理器");
                }
                break;
            }
        }
    }

    /**
     * Android 10 and later insert a PNG into the shared Pictures/Moonshot folder through
     * MediaStore, while older versions write to the app-specific external pictures folder. Every
     * failure, including a null Uri, a null stream or a failed compress turned into IOException,
     * reaches the single catch and shows the failure notice.
     */
    private static void saveDonationQr(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.donation_qr);
        // decodeResource returns null when the image cannot be decoded, and then nothing is
        // written.
        if (bitmap == null) {
            NativeNotice.showPlainNotice(context, "赞赏码保存失败");
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "moonshot-donation-qr.png");
                values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Moonshot");
                android.net.Uri uri = context.getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new java.io.IOException("无法创建媒体记录");
                try (java.io.OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    // PNG is lossless, so the quality of 100 has no effect on the output.
                    if (out == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw new java.io.IOException("图片写入失败");
                    }
                }
            } else {
                File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (directory == null) throw new java.io.IOException("存储不可用");
                // An existing directory is reused, and if mkdirs fails on a new one the save is
                // aborted.
                if (!directory.exists() && !directory.mkdirs())
                    throw new java.io.IOException("无法创建目录");
                File output = new File(directory, "moonshot-donation-qr.png");
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(output)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                        throw new java.io.IOException("图片写入失败");
                }
            }
            NativeNotice.showPlainNotice(context, "赞赏码已保存");
        } catch (Exception error) {
            NativeNotice.showPlainNotice(context, "赞赏码保存失败");
        } finally {
            // Once decoded, the bitmap is recycled on every path, including failures.
            bitmap.recycle();
        }
    }
}
