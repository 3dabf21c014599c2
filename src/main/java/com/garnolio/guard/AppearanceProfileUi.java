/*
 * Runs an appearance editor: a full-screen live preview of the home UI plus bottom sheets and
 * dialogs, all editing one AppearanceProfile draft held in the field draft. The preview's frame
 * takes every touch itself, turning drags into preview scrolling and taps into a title editor or a
 * component editor for the touched part. Each edit builds a new profile and hands it to
 * applyDraft, which swaps the draft and reschedules two debounced tasks on the main handler.
 * Picking, importing and exporting files is a state machine kept in the "ui" preferences under
 * AppearanceProfileFiles.LOCK: beginFileOperation writes "choosing", handleActivityResult moves it
 * to "running", and handleResult consumes "result" and clears it. destroy undoes what the
 * constructor registers and releases the preview.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.garnolio.astra.hardened.R;

import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;

/**
 * State is kept in public mutable fields shared with the helper action classes, so all of it is
 * expected to be touched on the main thread.
 */
final class AppearanceProfileUi {
  public final AppCompatActivity context;
  /**
   * Main-thread handler used to debounce refreshTask and uiTask; both are removed before each
   * repost so only the latest request stays queued.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Single-thread executor, so work submitted to it runs one job at a time in submission order;
   * destroy shuts it down.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final TaskDispatcher refreshTask;
  public final AppearanceEditorAction uiTask;
  public final AppearanceProfileListener prefsListener;
  /**
   * Guards animation start in refreshPreview and result handling in handleResult; destroy clears
   * it before anything else.
   */
  public boolean active;
  public boolean destroyed;
  public AppearanceProfile draft;
  /**
   * Epoch token read from AppearanceProfileFiles; it is re-read after every point where the stored
   * epoch changes (showEditor, beginFileOperation, handleResult).
   */
  public String draftEpoch;
  /**
   * Component role that the component controls edit; updateComponent writes only this role's
   * entry.
   */
  public AppearanceProfile.Role role = AppearanceProfile.Role.CARD;
  /**
   * Preview section passed to NativeHomeUi.openSection when a new preview is built.
   */
  public String page = "home";
  /**
   * Cleared elsewhere when the name is rejected; confirmApply refuses to open the apply dialog
   * while it is false, and showEditor resets it to true.
   */
  public boolean nameValid = true;
  /**
   * Set while a file choice or file operation is in flight; isBusy also checks the stored state,
   * so either source blocks applying.
   */
  public boolean filePending;
  public boolean applying;
  /**
   * At most one sheet is kept: each new editor or sheet dismisses the previous one first.
   */
  public BottomSheetDialog sheet;
  public MaterialButton themeButton;
  public MaterialButton componentButton;
  public LinearLayout componentContainer;
  public NativeHomeUi homeUi;
  public FrameLayout previewView;

  /**
   * Reads the current epoch first, then creates the debounced tasks and registers the preferences
   * listener that destroy later unregisters.
   */
  public AppearanceProfileUi(AppCompatActivity context) {
    this.context = context;
    this.draftEpoch = AppearanceProfileFiles.getDraftEpoch(context);
    this.refreshTask = new TaskDispatcher(this, 4, context);
    this.uiTask = new AppearanceEditorAction(this, 16);
    this.prefsListener = new AppearanceProfileListener(this);
    context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        .registerOnSharedPreferenceChangeListener(prefsListener);
  }

  /**
   * Whole numbers lose the decimal, others keep one place with a dot in any locale: 3.0 gives "3",
   * 0.5 gives "0.5".
   */
  public static String formatValue(float value) {
    return value == Math.round(value) ? String.valueOf(Math.round(value))
        : String.format(Locale.ROOT, "%.1f", value);
  }

  /**
   * Also false once the activity is finishing, so callbacks arriving after a back press do not
   * rebuild the UI.
   */
  public final boolean isAlive() {
    return !destroyed && !context.isFinishing() && !context.isDestroyed();
  }

  public final MaterialAlertDialogBuilder newDialogBuilder() {
    return new MaterialAlertDialogBuilder(context, 0);
  }

  /**
   * Converts dp to pixels and rounds: 8 dp at density 2.75 gives 22 px.
   */
  public final int dp(float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Rebuilds the whole screen from scratch for a draft; it is also called after a file result, so
   * it first tears down any previous sheet and preview.
   */
  public final void showEditor(AppearanceProfile loadedDraft) {
    if (!isAlive()) {
      return;
    }
    // Drops a queued uiTask so it cannot act on the draft being replaced.
    mainHandler.removeCallbacks(uiTask);
    if (sheet != null) {
      sheet.dismiss();
    }
    // The old preview is detached and released before homeUi is nulled, so refreshPreview later
    // builds a fresh one for the new draft.
    if (homeUi != null) {
      if (previewView != null) {
        previewView.removeAllViews();
      }
      homeUi.releaseViews();
    }
    homeUi = null;
    draft = loadedDraft;
    nameValid = true;
    // The epoch is re-read before saving so the stored draft is tagged with the current epoch
    // rather than a stale one.
    draftEpoch = AppearanceProfileFiles.getDraftEpoch(context);
    AppearanceProfileFiles.saveDraft(context, loadedDraft, draftEpoch);
    // Night mode is taken from the resource configuration, and only the text and background
    // colours of this screen follow it.
    boolean dark = (context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    LinearLayout root = createColumn();
    root.setBackgroundColor(dark ? 0xff201b17 : 0xfff8f5f1);
    LinearLayout header = createRow();
    header.setPadding(dp(8), dp(4), dp(8), dp(4));
    header.addView(createButton("返回", new CleanupTask(13, context)));
    TextView title = createText("自定义外观", 20, true);
    title.setTextColor(dark ? 0xfff1e2d6 : 0xff29221c);
    title.setPadding(dp(12), 0, 0, 0);
    header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    header.addView(createButton("应用", new AppearanceEditorAction(this, 11)));
    root.addView(header);
    TextView hint = createText(
        "轻触标题改文字，轻触卡片改材质；滑动浏览预览", 12, false);
    hint.setTextColor(dark ? 0xffcebcae : 0xff74685e);
    hint.setPadding(dp(18), dp(3), dp(18), dp(8));
    root.addView(hint);
    // This frame never calls super.dispatchTouchEvent, so the preview's own views never receive
    // touches; every gesture is consumed here and turned into scrolling or editor selection.
    previewView = new FrameLayout(context) {
      private float startX;
      private float startY;
      private float lastY;
      private boolean moved;

      @Override
      public boolean dispatchTouchEvent(MotionEvent event) {
        android.content.Context context = AppearanceProfileUi.this.context;
        // Before a preview exists, touches are swallowed without effect.
        if (homeUi == null) {
          return true;
        }
        // Raw screen coordinates are used so positions stay comparable with findViewAt, which
        // searches the preview hierarchy by screen position.
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            startX = event.getRawX();
            lastY = startY = event.getRawY();
            moved = false;
            return true;
          case MotionEvent.ACTION_MOVE:
            // Once movement on either axis exceeds the system touch slop the gesture counts as a
            // drag for the rest of the stroke, and the final lift no longer counts as a tap.
            if (Math.abs(event.getRawY() - startY) > ViewConfiguration.get(context)
                .getScaledTouchSlop()
                || Math.abs(event.getRawX() - startX) > ViewConfiguration
                    .get(context).getScaledTouchSlop()) {
              moved = true;
            }
            if (moved) {
              NativeHomeUi scrolledUi = homeUi;
              // Scroll delta is the vertical finger travel since the previous event: lastY 500 and
              // current 480 give distance 20, so scrollBy(0, 20) moves the content with the
              // finger.
              int distance = Math.round(lastY - event.getRawY());
              if (scrolledUi.canNavigate) {
                scrolledUi.scrollView.scrollBy(0, distance);
              }
            }
            lastY = event.getRawY();
            return true;
          case MotionEvent.ACTION_UP:
            // Only a stroke that never passed the slop is handled as a tap.
            if (!moved) {
              NativeHomeUi touchedUi = homeUi;
              float rawX = event.getRawX();
              float rawY = event.getRawY();
              RoleSelector selector = new RoleSelector(AppearanceProfileUi.this);
              WeakHashMap titles = touchedUi.editableTitles;
              if (touchedUi.canNavigate) {
                // A hit on a registered editable title opens the label editor for that title's key
                // instead of a component editor.
                View hit = touchedUi.findViewAt(touchedUi.rootLayout, rawX, rawY);
                if (hit != null && titles.containsKey(hit)) {
                  editLabel((String) titles.get(hit));
                  return true;
                }
                // Walk up from the touched view to find the component it belongs to.
                View current = hit;
                // At each ancestor the navigation views are checked first, then button, input and
                // card, so the nearest matching ancestor decides; a text inside a card resolves to
                // CARD.
                while (current != null) {
                  if (current == touchedUi.navigationBar || current == touchedUi.navigationRail
                      || current == touchedUi.navigationBackground) {
                    selector.select(AppearanceProfile.Role.NAVIGATION);
                    return true;
                  }
                  if (current instanceof MaterialButton) {
                    selector.select(AppearanceProfile.Role.BUTTON);
                    return true;
                  }
                  if (current instanceof EditText) {
                    selector.select(AppearanceProfile.Role.INPUT);
                    return true;
                  }
                  if (current instanceof MaterialCardView) {
                    selector.select(AppearanceProfile.Role.CARD);
                    return true;
                  }
                  current = current.getParent() instanceof View ? (View) current.getParent() : null;
                }
                // Reached only when no ancestor matched: a plain TextView hit maps to TEXT, and
                // anything else, including no hit at all, maps to BACKGROUND.
                selector.select(hit instanceof TextView
                    ? AppearanceProfile.Role.TEXT : AppearanceProfile.Role.BACKGROUND);
              }
            }
            return true;
          default:
            return true;
        }
      }
    };
    previewView.setContentDescription("主应用实时界面预览，可点击编辑");
    // Weight 1 with zero height lets the preview take all height left between header, hint and the
    // bottom rows.
    root.addView(previewView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout pageTabs = createRow();
    pageTabs.setPadding(dp(10), dp(4), dp(10), 0);
    // Keys and labels are parallel arrays; each button gets a task bound to its own key.
    String[] pageKeys = {"home", "automatic", "settings"};
    String[] pageLabels = {"主页", "自动防护", "设置"};
    for (int index = 0; index < pageKeys.length; index++) {
      final String targetPage = pageKeys[index];
      MaterialButton pageButton = createButton(pageLabels[index], new TaskDispatcher(this, 1, targetPage));
      pageTabs.addView(pageButton, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    root.addView(pageTabs);
    LinearLayout bottom = createRow();
    bottom.setPadding(dp(10), 0, dp(10), dp(6));
    bottom.addView(createButton("详细设置", new AppearanceEditorAction(this, 14)),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    bottom.addView(createButton("保存配置", new AppearanceEditorAction(this, 15)),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(bottom);
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root,
        new ScanActions(4));
    context.setContentView(root);
    androidx.core.view.ViewCompat.requestApplyInsets(root);
    // homeUi is null here, so this call builds the preview for the new draft.
    refreshPreview();
  }

  /**
   * Builds the preview on first call, and later only pushes the current draft into the existing
   * one; without a frame or a draft it does nothing.
   */
  public final void refreshPreview() {
    if (previewView == null || draft == null) {
      return;
    }
    // The saved page is opened on build, and animations start only while the editor is active.
    if (homeUi == null) {
      homeUi = new NativeHomeUi(context, new ScanActions(1), draft);
      previewView.addView(homeUi.rootLayout, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      homeUi.openSection(page);
      if (active) {
        homeUi.startAnimations();
      }
    } else if (homeUi.canNavigate) {
      homeUi.appearanceProfile = draft;
      homeUi.autoRefresh = true;
      homeUi.refreshContent();
    }
  }

  /**
   * Shows either the full settings sheet (complete) or a short sheet for the current role; both
   * share refreshComponentControls for the per-component sliders.
   */
  public final void showEditorSheet(boolean complete) {
    if (sheet != null) {
      sheet.dismiss();
    }
    sheet = new BottomSheetDialog(context);
    LinearLayout root = createColumn();
    root.setPadding(dp(20), dp(12), dp(20), dp(20));
    LinearLayout header = createRow();
    // The short sheet is titled with the role's label, the full one with a fixed title.
    TextView title = createText(complete ? "详细定制" : role.label, 20, true);
    header.addView(title, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    header.addView(createButton("完成", new AppearanceEditorAction(this, 1)));
    root.addView(header);
    LinearLayout content;
    if (complete) {
      content = createColumn();
      content.setPadding(0, 0, 0, dp(8));
      EditText nameInput = createEditText("外观名称", 32, draft.name);
      content.addView(nameInput);
      AppSelectionHandler nameConsumer = new AppSelectionHandler(this, 0, nameInput);
      // Each text change is forwarded to the name handler as the full current string.
      nameInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          nameConsumer.accept(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });
      String themeMode = draft.themeMode;
      // Any themeMode other than "dark" or "light", including null, is labelled as following the
      // system.
      themeButton = createButton("主题模式 · ".concat("dark".equals(themeMode) ? "暗色"
          : "light".equals(themeMode) ? "明亮" : "跟随系统"),
          new AppearanceEditorAction(this, 4));
      content.addView(themeButton);
      content.addView(createButton("选择背景图片",
          new AppearanceEditorAction(this, 2)));
      content.addView(createButton("移除背景图片",
          new AppearanceEditorAction(this, 5)));
      createSlider(content, "背景亮度", draft.backgroundBrightness, 125f, 1f, "%",
          new AppearanceValueConsumer(this, 1));
      componentButton = createButton("编辑组件 · ".concat(role.label),
          new AppearanceEditorAction(this, 6));
      content.addView(componentButton);
      componentContainer = createColumn();
      content.addView(componentContainer);
      refreshComponentControls();
      content.addView(new android.view.View(context), new LinearLayout.LayoutParams(1, dp(8)));
      content.addView(createText("普通标题文字", 16, true));
      content.addView(createText(
          "可替换栏目和外观设置标题。品牌、权限、安全确认与防护状态保持原文。", 12, false));
      content.addView(createButton("编辑文字替换",
          new AppearanceEditorAction(this, 7)));
      LinearLayout shareRow = createRow();
      shareRow.addView(createButton("导入 JSON",
          new AppearanceEditorAction(this, 8)),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      shareRow.addView(createButton("导出 JSON",
          new AppearanceEditorAction(this, 9)),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      content.addView(shareRow);
      content.addView(createButton("恢复基础外观",
          new AppearanceEditorAction(this, 10)));
    } else {
      content = createColumn();
      componentButton = null;
      componentContainer = createColumn();
      content.addView(componentContainer);
      refreshComponentControls();
      // Only the background role gets the image and brightness controls in the short sheet.
      if (role == AppearanceProfile.Role.BACKGROUND) {
        content.addView(createButton("选择背景图片",
            new AppearanceEditorAction(this, 2)));
        content.addView(createButton("移除背景图片",
            new AppearanceEditorAction(this, 3)));
        createSlider(content, "背景亮度", draft.backgroundBrightness, 125f, 1f, "%",
            new AppearanceValueConsumer(this, 0));
      }
    }
    NestedScrollView scroll = new NestedScrollView(context);
    scroll.addView(content);
    // Sheet content height is a fraction of screen height: 2400 px gives 1488 px for the full
    // sheet and 1008 px for the short one.
    int height = Math.round(context.getResources().getDisplayMetrics().heightPixels
        * (complete ? .62f : .42f));
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height));
    sheet.setContentView(root);
    sheet.show();
    // State 3 is BottomSheetBehavior's expanded state; with skipCollapsed set, dragging down hides
    // the sheet instead of stopping at a collapsed height.
    sheet.getBehavior().setState(3);
    sheet.getBehavior().setSkipCollapsed(true);
  }

  /**
   * Requires componentContainer and draft to be set; it clears the container and rebuilds every
   * control from the current role's component, so calling it again reflects the latest values.
   */
  public final void refreshComponentControls() {
    componentContainer.removeAllViews();
    AppearanceProfile.Component component = draft.component(role);
    componentContainer.addView(createOptionButton("表面颜色", component.color,
        new AppearanceValueConsumer(this, 2)));
    // The background role relabels the second colour, but it is still stored in textColor.
    componentContainer.addView(createOptionButton(
        role == AppearanceProfile.Role.BACKGROUND ? "高光颜色" : "文字颜色",
        component.textColor,
        new AppearanceValueConsumer(this, 3)));
    componentContainer.addView(createOptionButton("描边颜色", component.strokeColor,
        new AppearanceValueConsumer(this, 4)));
    createSlider(componentContainer, "圆角", component.cornerRadius, 64f, 1f, " dp",
        new AppearanceValueConsumer(this, 5));
    createSlider(componentContainer, "描边宽度", component.strokeWidth, 8f, .5f, " dp",
        new AppearanceValueConsumer(this, 6));
    MaterialButton materialButton = createButton(
        "表面材质 · ".concat(component.material.label), new AppearanceEditorAction(this, 12));
    componentContainer.addView(materialButton);
    createSlider(componentContainer, "表面不透明度", component.opacity, 100f, 1f, "%",
        new AppearanceValueConsumer(this, 7));
    createSlider(componentContainer, "磨砂强度", component.blur, 100f, 1f, "%",
        new AppearanceValueConsumer(this, 8));
  }

  /**
   * Swaps the draft at once but defers the follow-up work: removing then reposting means a burst
   * of slider changes runs uiTask once, 40 ms after the last change, and refreshTask once, 300 ms
   * after it.
   */
  public final void applyDraft(AppearanceProfile updatedDraft) {
    draft = updatedDraft;
    mainHandler.removeCallbacks(refreshTask);
    mainHandler.postDelayed(refreshTask, 300);
    mainHandler.removeCallbacks(uiTask);
    mainHandler.postDelayed(uiTask, 40);
  }

  /**
   * Keys not in replaceableLabels are ignored, so only listed titles can be renamed.
   */
  public final void editLabel(String key) {
    String original = (String) AppearanceProfile.replaceableLabels.get(key);
    if (original == null) {
      return;
    }
    LinearLayout content = createColumn();
    content.setPadding(dp(20), dp(12), dp(20), 0);
    // The input starts from the existing override, or from the original text when none is stored.
    EditText input = createEditText("新的标题", 64,
        (String) draft.labelOverrides.getOrDefault(key, original));
    content.addView(input);
    MaterialAlertDialogBuilder builder = newDialogBuilder();
    String title = "替换 · ".concat(original);
    builder.setTitle(title);
    builder.setView(content);
    // The neutral button keeps the dialog's default dismissing listener, while the positive one is
    // replaced after show below.
    ProfileDialogClickListener resetAction = new ProfileDialogClickListener(this, 1, key);
    builder.setNeutralButton("恢复原文", resetAction);
    builder.setNegativeButton("取消", null);
    builder.setPositiveButton("保存", null);
    AlertDialog dialog = builder.create();
    dialog.show();
    // The positive button is rebound so an invalid title keeps the dialog open.
    dialog.getButton(-1).setOnClickListener(new ClickAction(this, key, input, dialog, 0));
  }

  /**
   * If no activity can take the intent, the stored file choice is cancelled and filePending
   * cleared, so the editor does not stay blocked.
   */
  public final void startFilePicker(int requestCode, Intent intent) {
    try {
      context.startActivityForResult(intent, requestCode);
    } catch (RuntimeException exception) {
      AppearanceProfileFiles.cancelFileChoice(context, requestCode);
      filePending = false;
      toast("系统文件选择器暂不可用，请稍后重试");
    }
  }

  /**
   * Returns false for foreign request codes so the caller can pass them on; any of the three
   * handled codes returns true whatever the outcome.
   */
  public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != 180 && requestCode != 181 && requestCode != 182) {
      return false;
    }
    // A result of -1 (RESULT_OK) with a URI counts as a pick; everything else cancels the stored
    // choice below.
    if (resultCode == -1 && data != null && data.getData() != null) {
      Uri uri = data.getData();
      // Keep only the read/write grant flags.
      int grantFlags = data.getFlags() & 3;
      // Persisting the grant lets the URI be read after this result; failures are ignored and the
      // URI is still processed.
      if (grantFlags != 0) {
        try {
          context.getContentResolver().takePersistableUriPermission(uri, grantFlags);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
      }
      // Set before the claim so isBusy blocks applying even if the stored state is not claimed
      // here.
      filePending = true;
      boolean claimed;
      synchronized (AppearanceProfileFiles.LOCK) {
        SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        String operationId = prefs.getString("appearanceFileOperationId", "");
        String status = prefs.getString("appearanceFileOperationStatus", "");
        int pendingRequest = prefs.getInt("appearanceFileOperationRequest", -1);
        // The result is claimed only if the stored operation is still "choosing" for this same
        // request code; a stale or mismatched result leaves the stored state as it is.
        claimed = operationId != null && !operationId.isEmpty()
            && "choosing".equals(status) && pendingRequest == requestCode;
        if (claimed) {
          prefs.edit()
              .putString("appearanceFileOperationStatus", "running")
              .putString("appearanceFileOperationUri", uri.toString())
              .apply();
        }
      }
      // Processing starts outside the lock, after the state has been moved to "running".
      if (claimed) {
        AppearanceProfileFiles.resumePendingFileOperation(context);
      }
      if (active) {
        handleResult();
      }
      return true;
    }
    // Cancelled or empty picks clear the stored choice for this request code.
    AppearanceProfileFiles.cancelFileChoice(context, requestCode);
    filePending = false;
    return true;
  }

  /**
   * Adds a caption and a slider to parent; the caption shows label, formatted value and unit, and
   * the updater keeps it in step while forwarding changes to onChange.
   */
  public final Slider createSlider(LinearLayout parent, String label, float value, float max,
      float step, String unit, Consumer onChange) {
    TextView caption = createText(label + " · " + formatValue(value) + unit, 12, true);
    parent.addView(caption);
    Slider slider = new Slider(context);
    slider.setValueFrom(0f);
    slider.setValueTo(max);
    slider.setStepSize(step);
    // The start value is snapped to the step and clamped to 0..max, as the Slider requires: value
    // 3.3 with step .5 gives round(6.6) = 7, so 3.5.
    slider.setValue(Math.max(0f, Math.min(max, Math.round(value / step) * step)));
    slider.setContentDescription(label);
    slider.setFilterTouchesWhenObscured(true);
    parent.addView(slider);
    slider.addOnChangeListener(new ProgressTextUpdater(caption, label, unit, onChange, 0));
    return slider;
  }

  /**
   * Registers a new file operation unless one is already pending; returns false and shows a notice
   * when blocked.
   */
  public final boolean beginFileOperation(int requestCode, AppearanceProfile profile) {
    String operationId;
    // The pending check and the write happen under one lock, so two callers cannot both start an
    // operation.
    synchronized (AppearanceProfileFiles.LOCK) {
      if (AppearanceProfileFiles.hasPendingFileOperation(context)) {
        operationId = null;
      } else {
        operationId = UUID.randomUUID().toString();
        // The new id also becomes the draft epoch, and leftovers from an earlier operation's URI,
        // result and error are removed.
        context.getSharedPreferences("ui", Context.MODE_PRIVATE)
            .edit()
            .putString("appearanceFileOperationId", operationId)
            .putInt("appearanceFileOperationRequest", requestCode)
            .putString("appearanceFileOperationStatus", "choosing")
            .putString("appearanceFileOperationSnapshot", profile.toJson())
            .putString("appearanceDraftEpoch", operationId)
            .remove("appearanceFileOperationUri")
            .remove("appearanceFilePendingResult")
            .remove("appearanceFilePendingError")
            .apply();
      }
    }
    // A null id means another operation was already pending.
    if (operationId == null) {
      toast("正在选择或处理文件，请稍候");
      return false;
    }
    // Preferences apply() updates memory at once, so this read sees the epoch just written.
    draftEpoch = AppearanceProfileFiles.getDraftEpoch(context);
    filePending = true;
    return true;
  }

  /**
   * Consumes a finished file operation, if any, and shows its outcome; does nothing unless alive
   * and active.
   */
  public final void handleResult() {
    if (!isAlive() || !active) {
      return;
    }
    AppearanceProfileFiles.resumePendingFileOperation(context);
    AppearanceProfileFiles.FileResult result;
    synchronized (AppearanceProfileFiles.LOCK) {
      SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
      // Only the "result" status is consumed; any other status leaves the stored state for a later
      // call.
      if (!"result".equals(prefs.getString("appearanceFileOperationStatus", ""))) {
        result = null;
      } else {
        prefs.getString("appearanceFileOperationId", "");
        int requestCode = prefs.getInt("appearanceFileOperationRequest", -1);
        String path = prefs.getString("appearanceFilePendingResult", "");
        String message = prefs.getString("appearanceFilePendingError", "");
        result = new AppearanceProfileFiles.FileResult(path, requestCode, message);
        SharedPreferences.Editor editor =
            AppearanceProfileFiles.clearFileOperationState(prefs.edit());
        // On success the returned path string is stored as the draft JSON; on error nothing is
        // stored.
        if (message.isEmpty() && !path.isEmpty()) {
          editor.putString("appearanceProfileDraftJson", path);
        }
        // A fresh random epoch marks the state change after every consumed result.
        editor.putString("appearanceDraftEpoch", UUID.randomUUID().toString())
            .apply();
      }
    }
    // Recomputed from storage after clearing, so a new operation already pending keeps the editor
    // busy.
    filePending = AppearanceProfileFiles.hasPendingFileOperation(context);
    if (result == null) {
      return;
    }
    // A queued refresh is dropped before the draft is replaced by the result.
    mainHandler.removeCallbacks(refreshTask);
    draftEpoch = AppearanceProfileFiles.getDraftEpoch(context);
    String errorMessage = result.message;
    if (!errorMessage.isEmpty()) {
      toast("外观操作失败：" + errorMessage);
      return;
    }
    // 181 is an export, 180 an import; anything else loaded a background.
    if (result.code == 181) {
      toast("自定义外观已导出，图片已包含在 JSON 中");
      return;
    }
    // Reached for 180 and any code other than 181; the stored string is parsed and the editor is
    // rebuilt around it.
    AppearanceProfile loaded = AppearanceProfile.fromJson(result.path);
    draft = loaded;
    showEditor(loaded);
    if (result.code == 180) {
      MaterialAlertDialogBuilder builder = newDialogBuilder();
      builder.setTitle("外观已导入");
      builder.setMessage("已通过配置校验。可继续编辑预览，或应用后重新打开。");
      builder.setNegativeButton("继续编辑", null);
      builder.setPositiveButton("应用", new ProfileDialogClickListener2(this, loaded, 0));
      builder.show();
    } else {
      toast("背景已载入，可继续预览和编辑");
    }
  }

  /**
   * Busy file work is checked before the name, so a pending operation takes priority in the notice
   * shown.
   */
  public final void confirmApply(AppearanceProfile appliedDraft) {
    if (isBusy()) {
      toast("正在选择或处理文件，请稍候");
      return;
    }
    if (!nameValid) {
      toast("请先修正外观名称");
      return;
    }
    MaterialAlertDialogBuilder builder = newDialogBuilder();
    builder.setTitle("应用自定义外观");
    builder.setMessage("应用后仅退出当前界面，请手动重新打开。防护与保活服务继续运行。");
    builder.setNegativeButton("继续编辑", null);
    builder.setPositiveButton("应用并退出界面", new ProfileDialogClickListener2(this, appliedDraft, 1));
    builder.show();
  }

  /**
   * True while the in-memory flag is set or the stored state still reports a pending operation.
   */
  public final boolean isBusy() {
    return filePending || AppearanceProfileFiles.hasPendingFileOperation(context);
  }

  /**
   * Stops everything in order: inactive first, then the pending refresh is run directly instead of
   * waiting, then the editor is marked destroyed.
   */
  public final void destroy() {
    active = false;
    mainHandler.removeCallbacks(refreshTask);
    // The refresh runs before destroyed is set, while isAlive can still be true.
    refreshTask.run();
    destroyed = true;
    mainHandler.removeCallbacks(uiTask);
    if (sheet != null) {
      sheet.dismiss();
    }
    if (homeUi != null) {
      if (previewView != null) {
        previewView.removeAllViews();
      }
      homeUi.releaseViews();
      homeUi = null;
    }
    previewView = null;
    // shutdown lets jobs already submitted finish but accepts no new ones.
    executor.shutdown();
    context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        .unregisterOnSharedPreferenceChangeListener(prefsListener);
  }

  public final LinearLayout createColumn() {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  public final LinearLayout createRow() {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  /**
   * The button text shows the colour as formatted by AppearanceProfile.formatColor.
   */
  public final MaterialButton createOptionButton(
      String label, int color, Consumer setter) {
    return createButton(label + " · " + AppearanceProfile.formatColor(color),
        new UiActionTask(this, label, color, setter, 0));
  }

  /**
   * Every button uses the outlined style and shares size, radius and minimum height; clicks go
   * through ButtonClickListener, which receives the action and the button.
   */
  public final MaterialButton createButton(String label, Runnable action) {
    MaterialButton button = new MaterialButton(
        context, null, R.attr.materialButtonOutlinedStyle);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(13);
    button.setLetterSpacing(0);
    button.setMinHeight(dp(44));
    button.setCornerRadius(dp(16));
    // Touches are discarded while another visible window covers this one.
    button.setFilterTouchesWhenObscured(true);
    button.setOnClickListener(new ButtonClickListener(action, button, 0));
    return button;
  }

  public final EditText createEditText(String hint, int maxLength, String text) {
    EditText editText = new EditText(context);
    editText.setHint(hint);
    editText.setText(text);
    editText.setTextSize(14);
    editText.setSingleLine(true);
    editText.setInputType(InputType.TYPE_CLASS_TEXT);
    // The length filter caps typed and pasted text at maxLength characters.
    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    editText.setFilterTouchesWhenObscured(true);
    return editText;
  }

  public final TextView createText(String text, float size, boolean bold) {
    TextView textView = new TextView(context);
    textView.setText(text);
    textView.setTextSize(size);
    if (bold) {
      textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return textView;
  }

  public final void toast(String message) {
    NativeNotice.showPlainNotice(context, message);
  }

  /**
   * Each null argument keeps the current value, so a call with only cornerRadius set to 12 changes
   * just the radius of the current role's component.
   */
  public final void updateComponent(Integer surfaceColor, Integer foregroundColor,
      Integer strokeColor, Float cornerRadius, Float strokeWidth,
      AppearanceProfile.Material material, Integer opacity, Integer frostStrength) {
    AppearanceProfile.Component current = draft.component(role);
    AppearanceProfile profile = draft;
    AppearanceProfile.Role currentRole = role;
    AppearanceProfile.Component updated = new AppearanceProfile.Component(
        surfaceColor == null ? current.color : surfaceColor.intValue(),
        foregroundColor == null ? current.textColor : foregroundColor.intValue(),
        strokeColor == null ? current.strokeColor : strokeColor.intValue(),
        cornerRadius == null ? current.cornerRadius : cornerRadius.floatValue(),
        strokeWidth == null ? current.strokeWidth : strokeWidth.floatValue(),
        material == null ? current.material : material,
        opacity == null ? current.opacity : opacity.intValue(),
        frostStrength == null ? current.blur : frostStrength.intValue());
    // The component map is copied, so the previous draft's map keeps its old entry; the other
    // profile fields are passed through as they are.
    EnumMap components = new EnumMap<>(profile.components);
    components.put(currentRole, updated);
    applyDraft(new AppearanceProfile(profile.name, profile.themeMode, profile.backgroundImage,
        profile.backgroundBrightness, components, profile.labelOverrides, profile.metadata));
  }

  /**
   * Sets the role and opens the short sheet for it; used by preview taps.
   */
  private static final class RoleSelector {
    final AppearanceProfileUi ui;

    RoleSelector(AppearanceProfileUi ui) {
      this.ui = ui;
    }

    void select(AppearanceProfile.Role role) {
      ui.role = role;
      ui.showEditorSheet(false);
    }
  }

  /**
   * Draws a crescent in the view's top-left square, sized by the shorter side.
   */
  public final class MoonView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int color = Color.WHITE;

    public MoonView() {
      super(context);
      setContentDescription("月亮预览");
    }

    @Override
    public final void onDraw(Canvas canvas) {
      // For size 100 the main circle is at (43, 50) with radius 32 and the cut circle at (61, 36)
      // with radius 30.72.
      float size = Math.min(getWidth(), getHeight());
      float radius = size * .32f;
      Path moon = new Path();
      moon.addCircle(size * .43f, size * .50f, radius, Path.Direction.CW);
      Path cut = new Path();
      cut.addCircle(size * .61f, size * .36f, radius * .96f, Path.Direction.CW);
      // Subtracting the shifted, slightly smaller circle leaves the crescent.
      moon.op(cut, Path.Op.DIFFERENCE);
      paint.setColor(color);
      canvas.drawPath(moon, paint);
      // Two small dots drawn with the same paint and colour as the crescent.
      canvas.drawCircle(size * .8f, size * .23f, size * .025f, paint);
      canvas.drawCircle(size * .73f, size * .67f, size * .02f, paint);
    }
  }
}
