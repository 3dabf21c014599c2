/*
 * Builds and runs a music screen in code: a now-playing card with play and stop buttons, tabs that
 * switch between search results and favorites, a search box with a spinner and status line, and a
 * list of track rows. onCreate picks the palette and an optional premium theme, restores saved
 * search state, and then builds the views through factory helpers that apply that palette and
 * theme. Searches need a stored consent flag and run on a small bounded executor; renderResults
 * draws their results. While the screen is resumed, a main-thread poller redraws the now-playing
 * card from the playback service's session state every 500 ms.
 */
package com.garnolio.guard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class MusicActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        // The night mode is set on the delegate before super.onCreate so it is in effect when the
        // activity is created; 2, 1 and -1 are AppCompat's yes, no and follow-system modes, so any
        // other theme string follows the system.
        String theme = getSharedPreferences("ui", 0).getString("theme", "system");
        getDelegate().setLocalNightMode("dark".equals(theme) ? 2 : "light".equals(theme) ? 1 : -1);
        super.onCreate(bundle);
        // Flag 8192 is FLAG_SECURE, which keeps the window out of screenshots and off non-secure
        // displays while privacy mode is on.
        if (getSharedPreferences("ui", 0).getBoolean("privacyMode", false)) getWindow().addFlags(8192);
        // Masks uiMode with the night mask (48) and compares it with night-yes (32), so the
        // palette follows the mode actually applied rather than the stored preference.
        boolean darkMode = (getResources().getConfiguration().uiMode & 48) == 32;
        String preset = getSharedPreferences("ui", 0).getString("appearancePreset", "original");
        // Each palette array is read by index: 0 background, 1 surface, 2 primary text, 3
        // secondary text, 4 accent. These fields must be set before any view factory runs.
        int[] p = darkMode ? AppearancePresets.findPreset(preset).darkColors : AppearancePresets.findPreset(preset).lightColors;
        backgroundColor = p[0];
        surfaceColor = p[1];
        primaryTextColor = p[2];
        secondaryTextColor = p[3];
        accentColor = p[4];
        if (bundle != null) {
            favorites = bundle.getBoolean("favorites");
            lastQuery = bundle.getString("lastQuery", "");
            // The restored page is clamped to 1..100; a saved 0 becomes 1 and a saved 250 becomes
            // 100.
            page = Math.max(1, Math.min(100, bundle.getInt("page", 1)));
            moreAvailable = bundle.getBoolean("moreAvailable", false);
            pendingSearch = bundle.getBoolean("pendingSearch", false);
            pendingQuery = bundle.getString("pendingQuery", "");
            pendingAppend = bundle.getBoolean("pendingAppend", false);
            try {
                JSONArray array = new JSONArray(bundle.getString("results", "[]"));
                // At most 300 tracks are restored, the same cap that startSearch and renderResults
                // use.
                for (int i = 0; i < Math.min(300, array.length()); i++)
                    trackResults.add(MusicTrack.fromJson(array.getJSONObject(i)));
            } catch (Exception e) {
                // Any parse failure drops every restored track instead of keeping a partial list.
                trackResults.clear();
            }
        }
        SharedPreferences uiPreferences = getSharedPreferences("ui", 0);
        AppearanceProfile profile;
        if ("custom".equals(uiPreferences.getString("appearancePreset", "original"))) {
            // A RuntimeException while parsing the custom profile leaves profile null, so the
            // droket check below still runs.
            try { profile = AppearanceProfile.fromJson(uiPreferences.getString("appearanceActiveProfileJson", "")); } catch (RuntimeException e) { profile = null; }
        } else {
            profile = null;
        }
        // The premium theme is created only when no custom profile loaded, the preset is droket
        // and the stored variant maps to the premium tier; otherwise premiumTheme stays null and
        // plain palette styling applies.
        if (profile == null) {
            String variant = getSharedPreferences("ui", 0).getString("appearanceDroketVariant", "premium");
            if ("droket".equals(preset) && "premium".equals(AppearancePresets.tierFor(variant)))
                premiumTheme = new DroketPremiumTheme(darkMode);
        }
        // View building starts only after the palette and premiumTheme are settled, because every
        // factory helper reads them.
        LinearLayout root = createColumn();
        root.setBackgroundColor(backgroundColor);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, new MultiCallbackAdapter(this));
        LinearLayout toolbar = createRow();
        MaterialButton back = createIconButton(6, new MusicActivityAction(this, 5), "返回主应用");
        back.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        toolbar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = createTextView(28, "音乐", true);
        title.setPadding(dp(8), 0, 0, 0);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(toolbar);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = createColumn();
        content.setPadding(0, dp(18), 0, dp(20));
        scroll.addView(content);
        // Weight 1 with zero height lets the scroll area take all the space left under the
        // toolbar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout now = createColumn();
        now.setPadding(dp(22), dp(22), dp(22), dp(16));
        LinearLayout nowHeader = createRow();
        nowHeader.addView(createTextView(13, "当前播放", false), new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView burst = new ImageView(this);
        burst.setImageDrawable(new MusicGlyph(0, accentColor, false));
        burst.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        nowHeader.addView(burst, new LinearLayout.LayoutParams(dp(28), dp(28)));
        now.addView(nowHeader);
        addSpacer(now, 14);
        trackTitleText = createTextView(24, "选择一首喜欢的音乐", true);
        trackTitleText.setMaxLines(2);
        trackTitleText.setEllipsize(TextUtils.TruncateAt.END);
        now.addView(trackTitleText);
        addSpacer(now, 6);
        trackArtistText = createTextView(13, "搜索歌曲，或从收藏中播放", false);
        trackArtistText.setMaxLines(1);
        trackArtistText.setEllipsize(TextUtils.TruncateAt.END);
        now.addView(trackArtistText);
        addSpacer(now, 4);
        playbackStateText = createTextView(12, "尚未播放", false);
        playbackStateText.setTextColor(accentColor);
        now.addView(playbackStateText);
        addSpacer(now, 14);
        LinearLayout playerControls = createRow();
        playButton = createButton("播放", new MusicActivityAction(this, 0));
        playButton.setIcon(new MusicGlyph(3, accentColor, false));
        playButton.setIconSize(dp(20));
        playButton.setIconTint(ColorStateList.valueOf(accentColor));
        LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(0, dp(56), 1f);
        playLp.rightMargin = dp(10);
        playerControls.addView(playButton, playLp);
        MaterialButton stop = createButton("停止", new MusicStopAction(this));
        stop.setIcon(new MusicGlyph(5, accentColor, false));
        stop.setIconSize(dp(18));
        stop.setIconTint(ColorStateList.valueOf(accentColor));
        playerControls.addView(stop, new LinearLayout.LayoutParams(0, dp(56), 1f));
        now.addView(playerControls);
        // The now-playing card is tinted 10% toward the accent so it stands apart from plain
        // surface cards.
        MaterialCardView nowCard = wrapInCard(now); nowCard.setCardBackgroundColor(blendColor(0.1f));
        content.addView(nowCard); addSpacer(content, 14);

        LinearLayout tabs = createRow();
        resultsTab = createButton("搜索结果", new MusicActivityAction(this, 6));
        favoritesTab = createButton("我的收藏", new MusicActivityAction(this, 7));
        styleTabIcon(resultsTab, 1); styleTabIcon(favoritesTab, 2);
        LinearLayout.LayoutParams tabLeft = new LinearLayout.LayoutParams(0, dp(68), 1f); tabLeft.rightMargin = dp(6);
        LinearLayout.LayoutParams tabRight = new LinearLayout.LayoutParams(0, dp(68), 1f); tabRight.leftMargin = dp(6);
        tabs.addView(resultsTab, tabLeft); tabs.addView(favoritesTab, tabRight); content.addView(tabs); addSpacer(content, 14);

        LinearLayout searchPanel = createColumn(); searchPanel.setPadding(dp(16), dp(14), dp(16), dp(12));
        LinearLayout searchRow = createRow();
        searchInput = new EditText(this);
        searchInput.setTextColor(primaryTextColor);
        searchInput.setHintTextColor(secondaryTextColor);
        searchInput.setHint("搜索歌曲或歌手");
        searchInput.setTextSize(15);
        searchInput.setPadding(dp(8), 0, dp(8), 0);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setText(lastQuery);
        // Input is capped at 100 characters before it reaches MusicApiClient.normalizeKeyword.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        if (premiumTheme != null) premiumTheme.styleInput(searchInput);
        searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, dp(56), 1f));
        searchButton = createIconButton(1, new MusicActivityAction(this, 2), "搜索");
        searchRow.addView(searchButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        searchPanel.addView(searchRow);
        LinearLayout progressRow = createRow(); progressRow.setPadding(dp(8), dp(8), dp(8), 0);
        CircularProgressIndicator indicator = new CircularProgressIndicator(this);
        // The spinner starts hidden; setSearching shows and hides it.
        progressIndicator = indicator; progressIndicator.setIndeterminate(true); progressIndicator.setIndicatorColor(accentColor); progressIndicator.setIndicatorSize(dp(18)); progressIndicator.setTrackThickness(dp(2)); progressIndicator.setVisibility(android.view.View.GONE);
        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(dp(24), dp(24)); spinnerLp.rightMargin = dp(8); progressRow.addView(progressIndicator, spinnerLp);
        statusText = createTextView(12, "", false); progressRow.addView(statusText, new LinearLayout.LayoutParams(0, -2, 1f));
        searchPanel.addView(progressRow);
        content.addView(wrapInCard(searchPanel)); addSpacer(content, 18);

        resultsContainer = createColumn(); content.addView(resultsContainer);
        loadMoreButton = createButton("加载更多", new MusicActivityAction(this, 3));
        content.addView(loadMoreButton, new LinearLayout.LayoutParams(-1, dp(52)));
        setContentView(root);
        refreshNowPlaying();
        // Runs after the views exist and replaces the lastQuery text set earlier with the text
        // that was in the box, which can differ from the last term actually searched.
        if (bundle != null) searchInput.setText(bundle.getString("query", lastQuery));
        // Draws either the restored trackResults or the favorites, depending on the restored
        // favorites flag.
        renderResults();
    }

    @Override
    public final void onResume() {
        // Polling starts on resume and is removed on pause, so the card updates only while the
        // screen is visible. Consent is checked on every resume, and the given action runs at once
        // if consent is already stored.
        super.onResume(); mainHandler.post(progressPoller);
        requireConsent(new MusicActivityAction(this, 1));
    }

    @Override
    public final void onPause() { mainHandler.removeCallbacks(progressPoller); super.onPause(); }
    /**
     * Teardown bumps searchToken, cancels the running search, interrupts the executor threads,
     * drops every pending handler message including the poller, and dismisses the consent dialog
     * so its window is not left attached to a destroyed activity.
     */
    @Override
    public final void onDestroy() { searchToken += 1; if (searchFuture != null) searchFuture.cancel(true); searchExecutor.shutdownNow(); mainHandler.removeCallbacksAndMessages(null); if (consentDialog != null) consentDialog.dismiss(); super.onDestroy(); }

    /**
     * Re-posts itself every 500 ms; the finishing and destroyed checks end the chain if the
     * activity is going away before onPause removes it.
     */
    public final Runnable progressPoller = new Runnable() { @Override public final void run() { if (!isFinishing() && !isDestroyed()) { refreshNowPlaying(); mainHandler.postDelayed(this, 500L); } } };

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // The in-flight search (loading, currentQuery, appending) is saved under the pending keys,
        // which onCreate restores into the pending fields. query holds the text in the box, while
        // lastQuery holds the last term searched.
        bundle.putBoolean("favorites", favorites); bundle.putString("query", searchInput.getText().toString()); bundle.putString("lastQuery", lastQuery); bundle.putInt("page", page); bundle.putBoolean("moreAvailable", moreAvailable); bundle.putBoolean("pendingSearch", loading); bundle.putString("pendingQuery", currentQuery); bundle.putBoolean("pendingAppend", appending);
        // Results are stored as a JSON array string, which onCreate parses back under the
        // 300-track cap.
        JSONArray array = new JSONArray(); for (MusicTrack t : trackResults) array.put(t.toJson()); bundle.putString("results", array.toString()); super.onSaveInstanceState(bundle);
    }

    public final void refreshNowPlaying() {
        MusicPlaybackService.Snapshot s = new MusicPlaybackService.Snapshot(MusicPlaybackService.session.getState());
        // The key joins status, message and track id. When it matches the previous key nothing is
        // redrawn, so each 500 ms poll costs little while playback is unchanged.
        String key = s.status + s.message + (s.track == null ? "" : s.track.id);
        if (lastSnapshotKey.equals(key)) return; lastSnapshotKey = key;
        trackTitleText.setText(s.track == null ? "选择一首喜欢的音乐" : s.track.title);
        trackArtistText.setText(s.track == null ? "搜索歌曲，或从收藏中播放" : (s.track.artist.isEmpty() ? "未知歌手" : s.track.artist));
        // Only the error status shows the service's message; any other status not listed reads as
        // not yet played.
        playbackStateText.setText("playing".equals(s.status) ? "正在播放" : "paused".equals(s.status) ? "已暂停" : "loading".equals(s.status) ? "正在准备播放" : "error".equals(s.status) ? s.message : "尚未播放");
        // Loading counts as active, so the button offers pause while a track is being prepared;
        // with no track the button is disabled.
        boolean active = "playing".equals(s.status) || "loading".equals(s.status);
        playButton.setEnabled(s.track != null); playButton.setText(active ? "暂停" : "播放"); playButton.setIcon(new MusicGlyph(active ? 4 : 3, accentColor, false));
    }

    public final void renderResults() {
        resultsTab.setCheckable(true); favoritesTab.setCheckable(true);
        // The list is rebuilt from scratch on each call. Favorite ids are collected first so every
        // row, search results included, shows the right heart state.
        resultsContainer.removeAllViews(); resultsTab.setChecked(!favorites); favoritesTab.setChecked(favorites); styleTabButton(resultsTab, !favorites); styleTabButton(favoritesTab, favorites); HashSet<String> favoriteIds = new HashSet<>();
        List<MusicTrack> favoriteTracks;
        // If favorites cannot be loaded, the whole list becomes an unavailable state and load more
        // is hidden (8 is View.GONE), even on the results tab.
        try { favoriteTracks = MusicLibrary.loadFavorites(this); for (MusicTrack t : favoriteTracks) favoriteIds.add(t.id); } catch (RuntimeException e) { statusText.setText("收藏记录无法读取"); loadMoreButton.setVisibility(8); showEmptyState("收藏暂不可用", 2, "请稍后重新打开音乐页"); return; }
        List<MusicTrack> tracks = favorites ? favoriteTracks : trackResults;
        // Load more shows only on the results tab, with more pages reported, fewer than 10 pages
        // fetched and under 300 tracks. For example, page 10 or 300 tracks hides it even when
        // moreAvailable is true.
        statusText.setText(tracks.isEmpty() ? (favorites ? "尚无收藏" : "输入关键词开始搜索") : tracks.size() + " 首"); loadMoreButton.setVisibility(!favorites && moreAvailable && page < 10 && tracks.size() < 300 ? android.view.View.VISIBLE : android.view.View.GONE);
        // The empty state has three variants: no favorites, no search yet (lastQuery empty), and a
        // search that found nothing.
        if (tracks.isEmpty()) { showEmptyState(favorites ? "收藏喜欢的音乐" : lastQuery.isEmpty() ? "从一首歌开始" : "换个关键词试试", favorites ? 2 : 0, favorites ? "点击曲目旁的爱心，下次更快找到它" : lastQuery.isEmpty() ? "输入歌名或歌手，发现想听的音乐" : "暂时没有找到匹配的歌曲"); return; }
        for (MusicTrack t : tracks) {
            LinearLayout rowForTrack = createRow(); rowForTrack.setPadding(dp(16), dp(14), dp(10), dp(14)); LinearLayout info = createColumn(); TextView name = createTextView(16, t.title, true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name); addSpacer(info, 5); TextView artist = createTextView(12, t.artist.isEmpty() ? "未知歌手" : t.artist, false); artist.setMaxLines(1); artist.setEllipsize(TextUtils.TruncateAt.END); info.addView(artist); LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1f); infoLp.rightMargin = dp(8); rowForTrack.addView(info, infoLp);
            // Each row gets its own MusicTask for the favorite toggle and another for play, both
            // bound to that track. A filled heart in the accent color marks a track that is
            // already a favorite.
            boolean f = favoriteIds.contains(t.id); MaterialButton fav = createIconButton(2, new MusicTask(this, t, 1), (f ? "取消收藏 " : "收藏 ") + t.title); fav.setIcon(new MusicGlyph(2, f ? accentColor : secondaryTextColor, f)); fav.setIconTint(ColorStateList.valueOf(f ? accentColor : secondaryTextColor)); fav.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            rowForTrack.addView(fav, new LinearLayout.LayoutParams(dp(48), dp(48))); rowForTrack.addView(createIconButton(3, new MusicTask(this, t, 2), "播放 " + t.title), new LinearLayout.LayoutParams(dp(48), dp(48))); LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2); rowLp.bottomMargin = dp(10); resultsContainer.addView(wrapInCard(rowForTrack), rowLp);
        }
    }

    public final void startSearch(boolean append) {
        // Without stored consent the search is deferred: the consent dialog receives a task that
        // carries the append flag, and no state changes here.
        if (!getSharedPreferences("music", 0).getBoolean("consent", false)) { requireConsent(new MenuActionTask(this, append, 2)); return; }
        // An IllegalArgumentException from normalization is shown as an error on the input and
        // stops the search.
        String query; try { query = MusicApiClient.normalizeKeyword(searchInput.getText().toString()); } catch (IllegalArgumentException e) { searchInput.setError(e.getMessage()); return; }
        // An append is ignored while a search runs, or once 300 tracks or page 10 are reached; a
        // fresh search is not blocked by this check.
        if (append && (loading || trackResults.size() >= 300 || page >= 10)) return;
        // Continuing needs append, the same normalized query as lastQuery, and moreAvailable. On
        // page 3 with all three met the next page is 4; a changed query restarts at page 1 with
        // appending false. The token bump, cancel and purge retire the previous search and drop
        // cancelled queued work, and the view is forced to the results tab.
        boolean continuing = append && query.equals(lastQuery) && moreAvailable; int nextPage = continuing ? page + 1 : 1; searchToken += 1; if (searchFuture != null) searchFuture.cancel(true); searchExecutor.purge(); favorites = false; setSearching(true); statusText.setText("正在搜索"); currentQuery = query; appending = continuing;
        // With two threads and a one-slot queue under AbortPolicy, a submit throws while both
        // threads and the slot are occupied, for example by cancelled searches still finishing.
        // The busy state is then reset and the user is asked to retry.
        try { searchFuture = searchExecutor.submit(new MusicSearchTask(this, query, nextPage, searchToken, continuing)); } catch (RejectedExecutionException e) { setSearching(false); statusText.setText("正在结束上次搜索，请稍后重试"); }
    }

    /**
     * Builds a centered card with a tinted rounded icon, a title and a detail line, and appends it
     * to resultsContainer; renderResults clears the container before calling it.
     */
    public final void showEmptyState(String title, int iconKind, String detail) { LinearLayout state = createColumn(); state.setGravity(Gravity.CENTER_HORIZONTAL); state.setPadding(dp(24), dp(34), dp(24), dp(36)); ImageView icon = new ImageView(this); icon.setImageDrawable(new MusicGlyph(iconKind, accentColor, false)); icon.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO); icon.setPadding(dp(15), dp(15), dp(15), dp(15)); GradientDrawable bg = new GradientDrawable(); bg.setColor(blendColor(0.10f)); bg.setCornerRadius(dp(22)); icon.setBackground(bg); state.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60))); addSpacer(state, 16); TextView big = createTextView(17, title, true); big.setGravity(Gravity.CENTER); state.addView(big); addSpacer(state, 8); TextView small = createTextView(13, detail, false); small.setGravity(Gravity.CENTER); state.addView(small); resultsContainer.addView(wrapInCard(state)); }

    /**
     * loading is the flag that blocks appends and is saved as pendingSearch. While busy, load more
     * is disabled and the spinner is shown.
     */
    public final void setSearching(boolean busy) { loading = busy; searchButton.setEnabled(true); loadMoreButton.setEnabled(!busy); progressIndicator.setVisibility(busy ? android.view.View.VISIBLE : android.view.View.GONE); }

    /**
     * Runs the action at once if consent is stored. Otherwise it shows a single consent dialog,
     * and returns early when one is already showing so that repeated resumes or taps do not stack
     * dialogs.
     */
    public final void requireConsent(final Runnable action) { final SharedPreferences preferences = getSharedPreferences("music", 0); if (preferences.getBoolean("consent", false)) { action.run(); return; } final Dialog existing = consentDialog; if (existing != null && existing.isShowing()) return; LinearLayout message = createColumn(); message.setPadding(dp(24), dp(16), dp(24), dp(8)); message.setGravity(Gravity.CENTER_HORIZONTAL); message.addView(new GavelView(), new LinearLayout.LayoutParams(dp(72), dp(72))); TextView msgT = createTextView(22, "音乐使用须知", true); msgT.setGravity(Gravity.CENTER); msgT.setPadding(0, dp(16), 0, dp(12)); message.addView(msgT); TextView msg = createTextView(14, "音乐由第三方提供，可能暂时无法搜索或播放。请遵守版权规则；本功能不解锁付费资源。播放会使用网络，并在后台持续，可随时从通知暂停或停止。", false); msg.setLineSpacing(dp(3), 1); message.addView(msg);
        MaterialAlertDialogBuilder builder = premiumTheme == null ? new MaterialAlertDialogBuilder(this, 0) : premiumTheme.createDialogBuilder(this);
        // Tapping outside does not dismiss the dialog. The positive button starts with a null
        // listener, and its real listener is attached only after show(), because getButton returns
        // the button only once the dialog is shown.
        builder.setView(message); builder.setNegativeButton("返回", new DialogClickHandler(2, this)); builder.setPositiveButton("我已了解", null); consentDialog = builder.create(); consentDialog.setCanceledOnTouchOutside(false); consentDialog.setOnCancelListener(new MusicConsentCancelListener(this)); consentDialog.show();
        // Ignores taps while another window covers the dialog, so acceptance takes a direct tap.
        consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setFilterTouchesWhenObscured(true);
        // A listener attached to the button view this way replaces the dialog's auto-dismiss
        // handling. It receives the preferences and the pending action.
        consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new MusicConsentAcceptListener(this, preferences, action)); }

    /**
     * Mixes each channel linearly from surface toward accent and returns an opaque color, dropping
     * alpha. With surface red 255, accent red 0 and fraction 0.1, red is round(229.5) = 230.
     */
    public final int blendColor(float fraction) { float sr = surfaceColor >> 16 & 255, sg = surfaceColor >> 8 & 255, sb = surfaceColor & 255, ar = accentColor >> 16 & 255, ag = accentColor >> 8 & 255, ab = accentColor & 255; return Color.rgb(Math.round(sr * (1 - fraction) + ar * fraction), Math.round(sg * (1 - fraction) + ag * fraction), Math.round(sb * (1 - fraction) + ab * fraction)); }
    public final void addSpacer(LinearLayout layout, int height) { layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Switching to favorites cancels any running search by bumping the token and cancelling the
     * future. Switching back only re-renders and does not restart a search.
     */
    public final void setFavoritesMode(boolean f) { favorites = f; if (f) { searchToken += 1; if (searchFuture != null) searchFuture.cancel(true); setSearching(false); } renderResults(); }
    public final LinearLayout createColumn() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public final LinearLayout createRow() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * Bold text uses the primary color and medium sans-serif, other text the secondary color. When
     * the premium theme is present it restyles the text by size.
     */
    public final TextView createTextView(int sp, String txt, boolean b) { TextView t = new TextView(this); t.setText(txt); t.setTextSize(sp); t.setTextColor(b ? primaryTextColor : secondaryTextColor); if (b) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); t.setLineSpacing(dp(2), 1); if (premiumTheme != null) DroketPremiumTheme.styleText(t, sp); return t; }
    /**
     * Every button ignores obscured touches and routes clicks through ActionClickListener with the
     * given action. The premium theme styles the button after the defaults, so its settings win.
     */
    public final MaterialButton createButton(String txt, final Runnable action) { MaterialButton b = new MaterialButton(this, null); b.setText(txt); b.setTextColor(accentColor); b.setBackgroundTintList(ColorStateList.valueOf(blendColor(0.07f))); b.setCornerRadius(dp(20)); b.setMinimumHeight(dp(48)); b.setAllCaps(false); b.setInsetTop(0); b.setInsetBottom(0); if (premiumTheme != null) premiumTheme.styleButton(b); b.setFilterTouchesWhenObscured(true); b.setOnClickListener(new ActionClickListener(action, 0)); return b; }
    /**
     * Icon buttons have no text, so the label becomes the content description. The 48dp minimums
     * keep a standard touch target, while zero padding centers the icon.
     */
    public final MaterialButton createIconButton(int kind, Runnable action, String label) { MaterialButton button = createButton("", action); button.setIcon(new MusicGlyph(kind, accentColor, false)); button.setIconSize(dp(22)); button.setIconTint(ColorStateList.valueOf(accentColor)); button.setIconPadding(0); button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START); button.setPadding(0, 0, 0, 0); button.setMinWidth(0); button.setMinimumWidth(dp(48)); button.setMinHeight(0); button.setMinimumHeight(dp(48)); button.setStrokeWidth(0); button.setContentDescription(label); return button; }
    public final void styleTabIcon(MaterialButton b, int kind) { b.setIcon(new MusicGlyph(kind, accentColor, false)); b.setIconSize(dp(24)); b.setIconPadding(dp(8)); b.setIconTint(ColorStateList.valueOf(accentColor)); b.setTextSize(15); b.setPadding(dp(14), 0, dp(14), 0); b.setCornerRadius(dp(24)); b.setCheckable(true); }
    /**
     * A selected tab gets a 16% accent tint and a 1dp stroke. The stroke color is always set but
     * shows only when the width is nonzero.
     */
    public final void styleTabButton(MaterialButton button, boolean selected) { button.setBackgroundTintList(ColorStateList.valueOf(selected ? blendColor(0.16f) : surfaceColor)); button.setStrokeWidth(selected ? dp(1) : 0); button.setStrokeColor(ColorStateList.valueOf(blendColor(0.36f))); button.setTextColor(selected ? accentColor : primaryTextColor); button.setIconTint(ColorStateList.valueOf(selected ? accentColor : secondaryTextColor)); }
    /**
     * With the premium theme, the card comes from that theme and keeps its own styling; otherwise
     * it is a flat card with a 24dp radius in the surface color.
     */
    public final MaterialCardView wrapInCard(LinearLayout v) { MaterialCardView c = premiumTheme == null ? new MaterialCardView(this) : premiumTheme.createCard(this); if (premiumTheme == null) { c.setRadius(dp(24)); c.setCardElevation(0); c.setStrokeWidth(0); c.setCardBackgroundColor(surfaceColor); } c.addView(v); return c; }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) is 132.
     */
    public final int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Null unless onCreate selected the premium theme; every factory helper checks it.
     */
    public DroketPremiumTheme premiumTheme;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two threads and a single-slot queue with AbortPolicy allow two running searches and one
     * waiting; anything more is rejected, and startSearch handles the rejection.
     */
    public final ThreadPoolExecutor searchExecutor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy());
    public EditText searchInput; public MaterialButton searchButton; public MaterialButton resultsTab; public MaterialButton favoritesTab; public CircularProgressIndicator progressIndicator; public MaterialButton loadMoreButton; public MaterialButton playButton; public TextView statusText; public TextView trackTitleText; public TextView trackArtistText; public TextView playbackStateText; public LinearLayout resultsContainer; public String lastQuery = ""; public String lastSnapshotKey = "";
    /**
     * searchToken grows by one on each new search, each switch to favorites, and on destroy. Each
     * MusicSearchTask receives the value current when it was submitted.
     */
    public boolean favorites; public boolean loading; public int page = 1; public boolean moreAvailable; public String currentQuery = ""; public boolean appending; public String pendingQuery = ""; public boolean pendingSearch; public boolean pendingAppend; public long searchToken; public Future<?> searchFuture;
    /**
     * trackResults accumulates results across pages; the append guard stops requesting more once
     * it holds 300 tracks.
     */
    public final ArrayList<MusicTrack> trackResults = new ArrayList<>(); public AlertDialog consentDialog;
    public int backgroundColor; public int surfaceColor; public int primaryTextColor; public int secondaryTextColor; public int accentColor;

    public static final int NO_FLAGS = 0;

    /**
     * Draws the consent dialog's gavel icon in a fixed 72-unit coordinate space, scaled to the
     * smaller side of the view.
     */
    public final class GavelView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public GavelView() { super(MusicActivity.this); setContentDescription("法槌"); }
        @Override public final void onDraw(Canvas canvas) {
            // For a 144px square view the scale is 2, so the radius-34 circle centered at 36 fills
            // the view with a small margin.
            float scale = Math.min(getWidth(), getHeight()) / 72f;
            canvas.save();
            canvas.scale(scale, scale);
            paint.setColor(0xFFF9DFDB); canvas.drawCircle(36, 36, 34, paint);
            paint.setColor(0xFFAF433B);
            // The head and handle are rotated together by -38 degrees around (35,33); the inner
            // restore keeps the base below unrotated.
            canvas.save(); canvas.rotate(-38, 35, 33);
            canvas.drawRoundRect(21, 17, 49, 30, 4, 4, paint);
            canvas.drawRoundRect(31, 27, 38, 52, 3, 3, paint);
            canvas.restore();
            canvas.drawRoundRect(22, 54, 51, 60, 3, 3, paint);
            canvas.restore();
        }
    }
}
