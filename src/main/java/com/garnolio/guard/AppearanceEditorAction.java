/*
 * Runs one editor action against an AppearanceProfileUi, chosen by the integer given at
 * construction, so one Runnable class can serve buttons, handler posts and dialogs alike. Actions
 * either change the draft through applyDraft, open a dialog whose listener receives the choice,
 * save the draft to preferences, close the screen, or start a document picker tagged with request
 * code 180, 181 or 182. A picker starts only after beginFileOperation accepts the profile it is
 * given. Values outside 0 to 15 fall to the default branch, which refreshes the preview.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AppearanceEditorAction implements Runnable {
    public final int mode;
    public final AppearanceProfileUi owner;

    public AppearanceEditorAction(AppearanceProfileUi ui, int selector) {
        this.mode = selector;
        this.owner = ui;
    }

    @Override
    public void run() {
        AppearanceProfileUi ui = this.owner;
        switch (this.mode) {
            case 0:
                // A result is handled only while the UI reports itself active; otherwise the
                // action does nothing.
                if (ui.active) {
                    ui.handleResult();
                }
                return;
            case 1:
                ui.sheet.dismiss();
                return;
            case 2:
                // While a file operation is running a second one is refused with a toast, so two
                // pickers cannot overlap.
                if (ui.isBusy()) {
                    ui.toast("正在选择或处理文件，请稍候");
                } else {
                    // The queued refresh is cancelled and run at once, so it cannot fire later
                    // during the file operation and its effect comes before draft is read below.
                    ui.mainHandler.removeCallbacks(ui.refreshTask);
                    ui.refreshTask.run();
                    // Request code 182 opens images; the persistable read grant lets the chosen
                    // image URI be used after the picker closes.
                    if (ui.beginFileOperation(182, ui.draft)) {
                        ui.startFilePicker(182,
                                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
                    }
                }
                return;
            case 3:
                // Cases 3 and 5 do the same thing: both remove the background image.
                ui.applyDraft(ui.draft.withBackground(null));
                return;
            case 4: {
                // This array is parallel to the shown labels: index 0 is system, 1 light, 2 dark,
                // and the listener uses it to turn the tapped index back into a mode string.
                String[] modes = {"system", "light", "dark"};
                // Preselection starts at dark. "light" gives 1, and any value other than "dark",
                // null included, gives 0; for example "sepia" selects the system row.
                int checked = 2;
                if ("light".equals(ui.draft.themeMode)) {
                    checked = 1;
                } else if (!"dark".equals(ui.draft.themeMode)) {
                    checked = 0;
                }
                MaterialAlertDialogBuilder builder = ui.newDialogBuilder();
                builder.setTitle("主题模式");
                builder.setSingleChoiceItems(new String[]{"跟随系统", "明亮", "暗色"}, checked,
                        new ThemeChoiceListener(ui, modes, 0));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            }
            case 5:
                ui.applyDraft(ui.draft.withBackground(null));
                return;
            case 6: {
                // Rows follow Role.values() order, so the current role's ordinal is its row index
                // and the listener maps a tapped index back through the same array.
                final AppearanceProfile.Role[] roles = AppearanceProfile.Role.values();
                String[] titles = new String[roles.length];
                for (int i = 0; i < roles.length; i++) {
                    titles[i] = roles[i].label;
                }
                MaterialAlertDialogBuilder builder = ui.newDialogBuilder();
                builder.setTitle("选择组件");
                builder.setSingleChoiceItems(titles, ui.role.ordinal(), new ProfileDialogClickListener(ui, 0, roles));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            }
            case 7: {
                // Rows follow the key order of replaceableLabels, and the same keys array goes to
                // the listener, so row j always stands for keys[j].
                String[] keys = (String[]) AppearanceProfile.replaceableLabels.keySet().toArray(new String[0]);
                String[] items = new String[keys.length];
                int j = 0;
                while (j < keys.length) {
                    AppearanceProfile draft = ui.draft;
                    String key = keys[j];
                    Map defaults = AppearanceProfile.replaceableLabels;
                    String title = (String) defaults.get(key);
                    // A custom title only replaces the built-in default for known keys.
                    if (defaults.containsKey(key) && ((String) defaults.get(key)).equals(title)) {
                        // The draft's override wins where one exists; a key with default "A" and
                        // override "B" is shown as "B", one without an override as "A".
                        title = (String) draft.labelOverrides.getOrDefault(key, title);
                    }
                    items[j] = title;
                    ++j;
                }
                MaterialAlertDialogBuilder builder = ui.newDialogBuilder();
                builder.setTitle("选择标题");
                // A plain item list has no preselected row; a tap passes its index to the listener
                // in mode 1.
                builder.setItems(items, new ThemeChoiceListener(ui, keys, 1));
                builder.setNegativeButton("关闭", null);
                builder.show();
                return;
            }
            case 8: {
                if (ui.isBusy()) {
                    ui.toast("正在选择或处理文件，请稍候");
                } else {
                    ui.mainHandler.removeCallbacks(ui.refreshTask);
                    ui.refreshTask.run();
                    AppearanceProfile profile = ui.draft;
                    // Request code 180 imports; when there is no draft, the saved draft profile is
                    // loaded and passed instead.
                    if (ui.beginFileOperation(180, profile == null ? AppearanceProfileFiles.loadDraftProfile(ui.context) : profile)) {
                        ui.startFilePicker(180,
                                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain", "application/octet-stream"})
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
                    }
                }
                return;
            }
            case 9: {
                if (ui.isBusy()) {
                    ui.toast("正在选择或处理文件，请稍候");
                } else if (!ui.nameValid) {
                    ui.toast("请先修正外观名称");
                } else {
                    // Here the profile is taken before the pending refresh runs, falling back to
                    // the active profile when there is no draft.
                    AppearanceProfile profile = ui.draft != null ? ui.draft : AppearanceProfileFiles.loadActiveProfile(ui.context);
                    ui.mainHandler.removeCallbacks(ui.refreshTask);
                    ui.refreshTask.run();
                    if (ui.beginFileOperation(181, profile)) {
                        // Request code 181 exports; CREATE_DOCUMENT suggests a file name and asks
                        // for write access to the new document.
                        ui.startFilePicker(181,
                                new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                                        .putExtra(Intent.EXTRA_TITLE, "lunaris-appearance.json")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
                    }
                }
                return;
            }
            case 10: {
                MaterialAlertDialogBuilder builder = ui.newDialogBuilder();
                builder.setTitle("恢复基础外观");
                builder.setMessage("草稿的组件配色、文字与图片将恢复。已应用的外观不会立即改变。");
                builder.setNegativeButton("取消", null);
                // Only asks for confirmation; DialogClickHandler performs the reset.
                builder.setPositiveButton("恢复", new DialogClickHandler(0, ui));
                builder.show();
                return;
            }
            case 11:
                ui.confirmApply(ui.draft);
                return;
            case 12: {
                AppearanceProfile.Material[] materials = AppearanceProfile.Material.values();
                String[] labels = new String[materials.length];
                for (int i = 0; i < materials.length; i++) {
                    labels[i] = materials[i].label;
                }
                MaterialAlertDialogBuilder builder = ui.newDialogBuilder();
                builder.setTitle("表面材质");
                // The checked row is the material of the current role's component in the draft.
                builder.setSingleChoiceItems(labels, ui.draft.component(ui.role).material.ordinal(), new ProfileDialogClickListener(ui, 2, materials));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            }
            case 13: {
                // The pending refresh is removed so it does not run after the screen starts
                // closing.
                ui.mainHandler.removeCallbacks(ui.refreshTask);
                Activity activity = ui.context;
                if (activity instanceof AppearanceEditorActivity) {
                    // From the standalone editor activity, all activities below it in the task are
                    // finished too; any other host only finishes itself.
                    activity.finishAffinity();
                } else {
                    activity.finish();
                }
                return;
            }
            case 14:
                ui.showEditorSheet(true);
                return;
            case 15: {
                // Saving needs a valid name; a null draft throws instead of showing a toast.
                if (!ui.nameValid) {
                    ui.toast("请先修正外观名称");
                } else {
                    ui.mainHandler.removeCallbacks(ui.refreshTask);
                    ui.refreshTask.run();
                    Context context = ui.context;
                    AppearanceProfile profile = ui.draft;
                    if (profile == null) {
                        throw new IllegalArgumentException("外观配置为空");
                    }
                    // The draft's JSON becomes the applied profile and the stored draft key is
                    // removed in the same edit; apply writes to disk asynchronously.
                    context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                            .putString("appearanceProfileJson", profile.toJson())
                            .remove("appearanceProfileDraftJson").apply();
                    ui.toast("配置已保存");
                }
                return;
            }
            default:
                // The preview is refreshed only while the editor is not destroyed and the preview
                // has been built.
                if (!ui.destroyed && ui.previewView != null) {
                    ui.refreshPreview();
                }
        }
    }
}
