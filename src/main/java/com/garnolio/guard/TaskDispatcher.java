/*
 * Runs one of many small, unrelated jobs behind one Runnable, so callers can post work to handlers
 * and executors without a separate class for each. run() switches on kind and casts target and
 * argument to the types that case expects, so a wrong pairing fails with ClassCastException only
 * when the task runs. Some cases queue more work by posting new TaskDispatcher instances: kind 0
 * posts kind 3, which wraps either an editor action or a kind 2 error report, and the default
 * deletion case posts kind 26 with its result. Kinds 24 and 25 hand off to private helpers that
 * clear a shared busy flag in their finally blocks, whatever the outcome.
 */
package com.garnolio.guard;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnolio.astra.hardened.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Runs one of several small tasks; {@code kind} selects the task and
 * {@code target} and {@code argument} carry its inputs.
 */
public final class TaskDispatcher implements Runnable {
	/**
	 * Chooses the case in run(). Values 0 to 28 have their own cases, and any other value falls to
	 * the default file or package deletion task.
	 */
	public final int kind;
	/**
	 * The type of target and argument depends entirely on kind. For example, kind 5 expects an
	 * AtomicBoolean and a PromptThenRunTask, and kind 26 expects a JSONObject and an
	 * AutomaticThreat.
	 */
	public final Object target;
	public final Object argument;

	/**
	 * Only stores its inputs and checks nothing, so a mismatch between kind and the object types
	 * shows up only when run() casts them.
	 */
	public TaskDispatcher(Object target, int kind, Object argument) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	/**
	 * The unchecked casts are to the generic AtomicReference in cases 7 and 8 and to LinkedHashSet
	 * in case 19.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		switch (kind) {
			// Saves the profile on whatever thread runs this task, then posts the outcome to the
			// owner's main handler. OutOfMemoryError is caught along with exceptions so that case
			// 2 can replace it with a fixed message about the background image.
			case 0 -> {
				AppearanceProfileUi owner = (AppearanceProfileUi) target;
				Handler handler = owner.mainHandler;
				AppearanceProfile value = (AppearanceProfile) argument;
				try {
					AppearanceProfileFiles.saveProfile(owner.context, value);
					// The editor action is wrapped in kind 3, so it runs only if the owner is
					// still alive when the handler gets to it.
					handler.post(new TaskDispatcher(owner, 3, new AppearanceEditorAction(owner, 13)));
				} catch (Exception | OutOfMemoryError error) {
					// the error report also goes through the kind 3 gate
					handler.post(new TaskDispatcher(owner, 3, new TaskDispatcher(owner, 2, error)));
				}
			}
			// Stores the requested page on the owner before asking the home UI to open that
			// section.
			case 1 -> {
				AppearanceProfileUi owner = (AppearanceProfileUi) target;
				owner.page = (String) argument;
				owner.homeUi.openSection(owner.page);
			}
			// Clears applying, so case 4 can save drafts again after an apply that failed.
			case 2 -> {
				AppearanceProfileUi owner = (AppearanceProfileUi) target;
				Throwable error = (Throwable) argument;
				owner.applying = false;
				owner.toast("外观未应用："
					+ (error instanceof OutOfMemoryError
					? "背景图片无法加载"
					: error.getMessage()));
			}
			case 3 -> {
				AppearanceProfileUi owner = (AppearanceProfileUi) target;
				Runnable action = (Runnable) argument;
				// filePending is cleared even when the owner is detached, so it never stays stuck; the
				// action itself only runs while attached.
				owner.filePending = false;
				if (owner.isAlive()) {
					action.run();
				}
			}
			// Saves the draft only if one exists, the owner is not destroyed and no apply is in
			// progress. The draft epoch is saved together with the draft.
			case 4 -> {
				AppearanceProfileUi owner = (AppearanceProfileUi) target;
				AppCompatActivity state = (AppCompatActivity) argument;
				if (owner.draft != null && !owner.destroyed
					&& !owner.applying) {
					AppearanceProfileFiles.saveDraft(
						state, owner.draft, owner.draftEpoch);
				}
			}
			// compareAndSet lets onClean run at most once across every task that shares the same
			// AtomicBoolean, however many of them run.
			case 5 -> {
				AtomicBoolean done = (AtomicBoolean) target;
				PromptThenRunTask onClean =
						(PromptThenRunTask) argument;
				if (done.compareAndSet(
					false, true)) {
					onClean.run();
				}
			}
			// Reports that the overlay could not be shown through three channels: the event log,
			// an in-app notice and a security alert notification.
			case 6 -> {
				GuardEngine engine = (GuardEngine) target;
				RuntimeException ex =
						(RuntimeException) argument;
				engine.logEvent("prompt", "",
						false, "无法显示安全悬浮页："
								+ ex.getMessage());
				NativeNotice.showNotice(engine.context,
						"安全提示无法显示，请打开 Moonshot 查看介入状态",
						"repair", true);
				RescueNotification.showSecurityAlert(
						engine.context, "安全提示无法显示，请打开 Moonshot 查看介入状态");
			}
			// Dismisses the current overlay, then bumps promptGeneration under promptLock, so a
			// holder of an earlier generation value sees a mismatch.
			case 7 -> {
				AtomicReference<EmergencyPrompt.Overlay>
						active = (AtomicReference<EmergencyPrompt.Overlay>) target;
				GuardEngine engine =
						(GuardEngine) argument;
				EmergencyPrompt.dismiss(active.get());
				long releaseToken;
				synchronized (engine.promptLock) {
					engine.promptGeneration.incrementAndGet();
					// The release token is read and zeroed under the lock, so each pending release
					// is consumed by only one task. A value of 0 or less means nothing is pending.
					releaseToken = engine.pendingRelease;
					engine.pendingRelease = 0L;
					if (releaseToken > 0L) {
						EmergencyPrompt.release(releaseToken, engine);
					}
				}
				if (releaseToken > 0L) {
					// The follow-up work goes to the executor outside the lock, so it does not run
					// while promptLock is held.
					engine.executor.execute(new EmergencyRunnable(engine, releaseToken, 7));
				}
				EmergencyPrompt.mainHandler.post(new BubbleCleanupTask(3));
			}
			// The cleanup is posted before the action runs, so it is already queued even if
			// action.run() throws.
			case 8 -> {
				AtomicReference<EmergencyPrompt.Overlay>
						active = (AtomicReference<EmergencyPrompt.Overlay>) target;
				DecisionTask action =
						(DecisionTask) argument;
				EmergencyPrompt.mainHandler.post(new CleanupTask(5, active));
				action.run();
			}
			case 9 -> {
				EmergencyPrompt.Overlay active =
						(EmergencyPrompt.Overlay) target;
				GuardEngine engine =
						(GuardEngine) argument;
				EmergencyPrompt.dismiss(active);
				// FLAG_ACTIVITY_NEW_TASK is needed because engine.context may be a non-activity
				// context, and Android requires the flag when starting an activity from one.
				engine.context.startActivity(new Intent(
						engine.context, MainActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			case 10 -> {
				GuardEngine engine =
						(GuardEngine) target;
				SharedPreferences preferences =
						(SharedPreferences) argument;
				try {
					engine.loadBuiltinWhitelist();
					// The flag is written only after loadBuiltinWhitelist returns normally. On
					// failure it stays unset and whitelistState becomes "failed".
					preferences.edit().putBoolean(
							"builtin-auto-load-v3",
							true).apply();
				} catch (Exception | LinkageError error) {
					engine.whitelistState = "failed";
					AppLog.log("WARN",
							"defaultWhitelist",
							"静默恢复默认名单失败："
									+ error.getMessage());
				}
			}
			case 11 -> {
				GuardKeepAliveService service =
						(GuardKeepAliveService) target;
				GuardEngine engine =
						(GuardEngine) argument;
				// Restarts keep-alive if the guard is enabled or the service says it should stay
				// alive. A RuntimeException from the restart is logged and not rethrown.
				if (engine.isGuardEnabled()
						|| GuardKeepAliveService.shouldStayAlive(service)) {
					try {
						GuardKeepAliveService.startKeepAlive(service);
					} catch (RuntimeException error) {
						AppLog.log("WARN",
								"keepAlive",
								"任务移除后重启失败："
										+ error);
					}
				}
			}
			case 12 -> {
				GuardKeepAliveService service =
						(GuardKeepAliveService) target;
				Intent intent =
						(Intent) argument;
				GuardEngine engine = ((GuardApp)
						service.getApplicationContext())
						.engine;
				// An intent that already carries the recovery extra is handled as is. A null
				// intent, or one without the extra, falls to the else branch.
				if (intent != null && intent.hasExtra("moonshot_recovery")) {
					engine.strongProtection.handleIntent(intent);
				} else {
					StrongProtection protection = engine.strongProtection;
					// Builds a recovery intent from the stored token only when no recovery is
					// running, "wanted" is set and the engine is not protecting. A missing token
					// becomes an empty string.
					if (!protection.recovering
							&& protection.preferences.getBoolean("wanted", false)
							&& !protection.engine.isProtecting()) {
						protection.handleIntent(new Intent().putExtra("moonshot_recovery",
								protection.preferences.getString("token", "")));
					}
				}
			}
			case 13 -> {
				Context context = (Context) target;
				Runnable onFinished =
						(Runnable) argument;
				try {
					// In pure mode this cancels the notification, posts cleanup 8 and returns. The
					// finally block still calls onFinished.
					if (PureModePolicy.isPureModeEnabled(context)) {
						NotificationManager notifications = context.getSystemService(NotificationManager.class);
						if (notifications != null) {
							notifications.cancel(446);
						}
						KnownThreatMonitor.mainHandler.post(new BubbleCleanupTask(8));
						return;
					}
					SharedPreferences memory =
							context.getSharedPreferences(
									"known-threat",
									Context.MODE_PRIVATE);
					try {
						PackageInfo packageInfo =
								context.getPackageManager().getPackageInfo(
										"com.servers.ozzbzk",
										0);
						// Installation fingerprint, for example "1000:2000" for firstInstallTime
						// 1000 and lastUpdateTime 2000. An update or reinstall changes it.
						String newInstallation =
								packageInfo.firstInstallTime + ":"
										+ packageInfo.lastUpdateTime;
						// Counts as already handled only if "active" is set and the stored
						// fingerprint matches. A new fingerprint re-arms the notification and
						// resets "prompted" and "ignored".
						boolean hadOneShot =
								memory.getBoolean("active", false)
										&& newInstallation.equals(
										memory.getString(
												"installation",
												""));
						// Pure mode is checked again after the package lookup, because it may have
						// been turned on in the meantime. This return skips the cleanup 9 post
						// below.
						if (PureModePolicy.isPureModeEnabled(context)) {
							NotificationManager notifications = context.getSystemService(NotificationManager.class);
							if (notifications != null) {
								notifications.cancel(446);
							}
							return;
						}
						if (!hadOneShot) {
							memory.edit()
									.putBoolean("active", true)
									.putBoolean("prompted", false)
									.putBoolean("ignored", false)
									.putString("installation",
											newInstallation)
									.apply();
							KnownThreatMonitor.showNotification(context);
						}
					} catch (PackageManager.NameNotFoundException absent) {
						// Once the package is gone, all remembered state is cleared and its
						// notification is cancelled, so a later install starts fresh.
						memory.edit().clear().apply();
						NotificationManager notifications = context.getSystemService(NotificationManager.class);
						if (notifications != null) {
							notifications.cancel(446);
						}
					}
					KnownThreatMonitor.mainHandler.post(new BubbleCleanupTask(9));
				} catch (RuntimeException error) {
					AppLog.log("WARN", "knownThreat",
							"已知样本安装状态查询失败："
									+ error.getMessage());
				} finally {
					// Runs on every path, including the early returns and a logged
					// RuntimeException.
					if (onFinished != null) {
						onFinished.run();
					}
				}
			}
			case 14 -> {
				MainActivity context = (MainActivity) target;
				JSONArray rows = (JSONArray) argument;
				// Locking on the monitor class keeps this read, merge and write in step with other
				// code that locks the same class.
				synchronized (ShizukuPermissionMonitor.class) {
					// The set is copied because Android forbids changing the set that getStringSet
					// returns. Null rows are skipped, and duplicate keys collapse in the set.
					HashSet<String> warned = new HashSet<>(
							context.getSharedPreferences(
									"shizuku-watch",
									Context.MODE_PRIVATE)
									.getStringSet("warned", Collections.emptySet()));
					for (int index = 0; index < rows.length(); index += 1) {
						JSONObject row = rows.optJSONObject(index);
						if (row != null) {
							warned.add(ShizukuPermissionMonitor.toWarningKey(row));
						}
					}
					context.getSharedPreferences(
							"shizuku-watch",
							Context.MODE_PRIVATE)
							.edit()
							.putStringSet("warned", warned)
							.apply();
				}
			}
			// Shows the check failure as an error notice. Case 16 below shows style operation
			// failures as a plain notice.
			case 15 -> {
				MainActivity owner = (MainActivity) target;
				Throwable error = (Throwable) argument;
				NativeNotice.showNotice(owner,
						"检查失败：" + error.getMessage(),
						"error", false);
			}
			case 16 -> {
				MainActivity owner = (MainActivity) target;
				Exception error = (Exception) argument;
				NativeNotice.showPlainNotice(owner,
						"风格操作失败："
								+ error.getMessage());
			}
			case 17 -> {
				NativeHomeUi owner = (NativeHomeUi) target;
				EditText signaturePackage =
						(EditText) argument;
				NativeHomeTask callback = new NativeHomeTask(owner, 4, signaturePackage);
				// If a chooser dialog is already showing, the task returns and the callback built
				// above is never used.
				if (owner.shizukuChoice != null
						&& owner.shizukuChoice.isShowing()) {
					return;
				}
				ProgressBar progress =
						new ProgressBar(owner.activity);
				progress.setIndeterminate(true);
				LinearLayout content =
						owner.createColumn();
				content.setGravity(Gravity.CENTER);
				content.setPadding(owner.dp(28),
						owner.dp(30),
						owner.dp(28),
						owner.dp(30));
				content.addView(progress,
						new LinearLayout.LayoutParams(
								owner.dp(40),
								owner.dp(40)));
				content.addView(
						owner.createTextView(14,
								"正在读取应用列表",
								false),
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				MaterialAlertDialogBuilder builder = owner.createDialogBuilder()
						.setTitle("选择应用");
				builder.setView(content);
				builder.setNegativeButton("取消",
						null);
				// The dialog is stored before show(), so a repeated call sees it in the check
				// above. The dismiss listener is registered before the dialog appears.
				owner.shizukuChoice = builder.create();
				owner.shizukuChoice
						.setOnDismissListener(new HomeDismissListener(owner, 1));
				owner.shizukuChoice.show();
				// The "apps" reply goes to a kind 5 task that wraps the kind 4 callback holding
				// the signature package field.
				owner.requests.send("apps",
						new JSONObject(), new NativeHomeTask(owner, 5, callback));
			}
			case 18 -> {
				NativeHomeUi owner = (NativeHomeUi) target;
				AlertDialog dialog =
						(AlertDialog) argument;
				dialog.dismiss();
				View visibleContent = owner.contentLayout;
				// When motion is enabled, the content fades from 0.96 to full opacity over 180 ms
				// after the dialog closes.
				if (NativeMotion.isMotionEnabled(owner.activity)) {
					visibleContent.setAlpha(0.96F);
					visibleContent.animate()
							.alpha(1F)
							.setDuration(180L)
							.start();
				}
			}
			case 19 -> {
				NativeHomeUi owner = (NativeHomeUi) target;
				LinkedHashSet<String> batch =
						(LinkedHashSet<String>) argument;
				// Sends the batch with the flag false and the owner's current root availability.
				owner.sendBatchPackages(batch, false, owner.rootAvailable);
			}
			case 20 -> {
				NativeHomeUi$13$1 listener = (NativeHomeUi$13$1) target;
				AlertDialog dialog = (AlertDialog) argument;
				AppearanceProfile.Role role =
						AppearanceProfile.Role.DIALOG;
				NativeHomeUi dialogOwner = listener.builder.ui;
				// Without an appearance profile or a scene, or without a window, the dialog keeps
				// its default look.
				if (dialogOwner.appearanceProfile == null
						|| dialogOwner.scene == null) {
					return;
				}
				Window window = dialog.getWindow();
				if (window == null) {
					return;
				}
				View decor = window.getDecorView();
				window.setBackgroundDrawable(
						new AppearanceProfileTheme.Surface(
								decor,
								dialogOwner.appearanceProfile,
								role,
								dialogOwner.scene));
				TextView alertTitle = decor.findViewById(R.id.alertTitle);
				// The title colour is changed only when the title exists and isAppearanceTitle
				// accepts its text.
				if (alertTitle != null
						&& listener.builder.title != null
						&& AppearanceProfileTheme
						.isAppearanceTitle(
								listener.builder.title
										.toString())) {
					alertTitle.setTextColor(
							dialogOwner
									.appearanceProfile
									.component(role).textColor);
				}
				dialogOwner.applyRoleColor(decor, role);
				int[] ids = {
						DialogInterface.BUTTON_POSITIVE,
						DialogInterface.BUTTON_NEGATIVE,
						DialogInterface.BUTTON_NEUTRAL
				};
				// Applies the button profile to each of the positive, negative and neutral buttons
				// that the dialog actually has.
				for (int id : ids) {
					Button button = dialog.getButton(id);
					if (button != null) {
						AppearanceProfileTheme.applyProfile(button,
								dialogOwner.appearanceProfile,
								AppearanceProfile.Role.BUTTON,
								dialogOwner.scene);
					}
				}
			}
			case 21 -> {
				PrivilegedInstaller owner = (PrivilegedInstaller) target;
				SharedPreferences memory =
						(SharedPreferences) argument;
				InstallationOutcomePolicy$Decision action;
				try {
					String expected =
							memory.getString(
									"handoff-package", "");
					boolean verified;
					try {
						// Compares the stored certificate digest with the hex digest of the
						// installed signer. Any failure counts as not verified and sets a waiting
						// status.
						verified = SignatureGuard.sameDigest(
								memory.getString(
										"handoff-certificate", ""),
								SignatureGuard.hex(
										SignatureGuard.installedSigner(
												owner.context, expected)));
					} catch (Exception | LinkageError ignored) {
						verified = false;
						owner.statusMessage =
								"安装结果尚未确认，请稍候";
					}
					long current = SystemClock.elapsedRealtime();
					long due = owner.nextCheckTime;
					// Example: with nextCheckTime 50000, an unverified check at 49000 gives WAIT,
					// and one at 50000 or later gives SYSTEM_INSTALL. WAIT changes nothing.
					action = verified
							? InstallationOutcomePolicy$Decision.INSTALLED
							: current >= due
							? InstallationOutcomePolicy$Decision
							.SYSTEM_INSTALL
							: InstallationOutcomePolicy$Decision.WAIT;
					if (action == InstallationOutcomePolicy$Decision.INSTALLED) {
						owner.completeInstall(expected);
					} else if (action == InstallationOutcomePolicy$Decision
							.SYSTEM_INSTALL
							&& "install_result_unknown".equals(
							memory.getString("handoff-stage", ""))) {
						if (memory.edit().putString("handoff-stage",
								"system_install_pending")
								.commit()) {
							owner.statusMessage = "特权安装结果未确认，请在系统安装器中完成安装";
						} else {
							owner.statusMessage =
									"无法保存系统安装任务，请重新打开安装器";
						}
					}
				} finally {
					// Clears running on every path, including when completeInstall throws.
					owner.running.set(false);
				}
			}
			case 22 -> {
				ScanJob owner = (ScanJob) target;
				JobParameters job = (JobParameters) argument;
				boolean reschedule = false;
				try {
					GuardEngine engine =
							((GuardApp) owner.getApplicationContext()).engine;
					String packageName =
							engine.watchedPackage;
					if (PackageWatch.isProtectedPackage(owner, packageName)) {
						PackageWatch.rescanPackage(owner.getApplicationContext(), packageName);
					}
				} catch (Exception error) {
					// Any failure asks the scheduler to reschedule the job, and the error is
					// logged.
					reschedule = true;
					((GuardApp) owner.getApplicationContext()).engine.logEvent("scan", "", false, error.getMessage());
				}
				// jobFinished is skipped when this thread has been interrupted.
				if (!Thread.currentThread().isInterrupted()) {
					owner.jobFinished(job, reschedule);
				}
			}
			case 23 -> {
				ShizukuExtensionServer.sendAttachReply((ShizukuExtensionServer) target,
						(ShizukuExtensionServer.Session) argument);
			}
			case 24 -> {
				scanSignatures();
			}
			case 25 -> {
				recoverProtection();
			}
			case 26 -> {
				JSONObject response = (JSONObject) target;
				TrendAntivirusEngine.AutomaticThreat threat = (TrendAntivirusEngine.AutomaticThreat) argument;
				// On success, removes threats keyed by the file URI, or by the package name when
				// there is no file. On failure, shows the message, puts the threat back under its
				// key and schedules a retry.
				if (response.optBoolean("ok")) {
					String source = threat.sourceFile == null ? threat.packageName
							: Uri.fromFile(threat.sourceFile).toString();
					TrendAntivirusEngine.scanProgress.removeThreats(source);
				} else {
					NativeNotice.showPlainNotice(threat.context,
							response.optString("message", "删除未完成"));
					TrendAntivirusEngine.pendingThreats.put(threat.key, threat);
					TrendAntivirusEngine.scheduleRetry();
				}
			}
			case 27 -> {
				File source = (File) target;
				TrendAntivirusEngine.AutomaticThreat threat = (TrendAntivirusEngine.AutomaticThreat) argument;
				// Removes the pending entries that the filter matches for this file, then adds the
				// new threat.
				TrendAntivirusEngine.pendingThreats.entrySet().removeIf(new SourceFileFilter(0, source));
				TrendAntivirusEngine.addPendingThreat(threat);
			}
			case 28 -> {
				String label = (String) target;
				TrendAntivirusEngine.AutomaticThreat threat = (TrendAntivirusEngine.AutomaticThreat) argument;
				// Does the same as case 27, but matches entries with a label prefix filter.
				TrendAntivirusEngine.pendingThreats.entrySet().removeIf(new PrefixFilter(label, 1));
				TrendAntivirusEngine.addPendingThreat(threat);
			}
			default -> {
				TrendAntivirusEngine.AutomaticThreat threat = (TrendAntivirusEngine.AutomaticThreat) target;
				GuardEngine engine = (GuardEngine) argument;
				JSONObject result;
				if (threat.sourceFile == null) {
					result = engine.removePackage(threat.packageName, threat.note);
				} else {
					try {
						// The && short-circuits, so the file is deleted only when
						// isSourceUnchanged() holds.
						boolean deleted = threat.isSourceUnchanged()
								&& threat.sourceFile.delete();
						result = new JSONObject().put("ok", deleted).put("message",
								deleted ? "APK 已删除"
										: "文件已变化或删除失败，请重新扫描");
					} catch (Exception ignored) {
						result = ProcessRunner.failureResult("文件删除失败");
					}
				}
				// The result goes back to the main handler as kind 26, which either clears the
				// threat or queues it again.
				TrendAntivirusEngine.mainHandler.post(new TaskDispatcher(result, 26, threat));
			}
		}
	}

	private final void scanSignatures() {
		EmergencyAccessibilityService owner = (EmergencyAccessibilityService) target;
		String packageName = (String) argument;
		try {
			GuardEngine engine =
					((GuardApp) owner.getApplicationContext())
							.engine;
			// shouldMonitor is checked before each costly step and before logging, so monitoring
			// that stops partway ends the scan quietly.
			if (!SignatureMonitor.shouldMonitor(engine, packageName)) {
				return;
			}
			PackageInfo packageInfo = owner.getPackageManager().getPackageInfo(
					packageName, 0);
			ApplicationInfo application =
					packageInfo.applicationInfo;
			// System apps and updated system apps are skipped. So is a package whose info has no
			// applicationInfo.
			if (application == null
					|| (application.flags
					& (ApplicationInfo.FLAG_SYSTEM
					| ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
				return;
			}
			String state = packageName + ":"
					+ packageInfo.firstInstallTime + ":"
					+ packageInfo.lastUpdateTime;
			String label = owner.getPackageManager()
					.getApplicationLabel(application)
					.toString();
			// Packages that the feed classifies as anything other than NONE, and packages marked
			// ignored in "signature-ignored", are not hashed.
			if (RemoteThreatFeed.classify(packageName,
					label) != RemoteThreatFeed.FeatureClass.NONE) {
				return;
			}
			SharedPreferences preferences =
					owner.getSharedPreferences(
							"signature-ignored",
							Context.MODE_PRIVATE);
			if (preferences.getBoolean(
					packageName, false)) {
				return;
			}
			ArrayList<String> files =
					new ArrayList<>();
			files.add(application.sourceDir);
			String[] splitFiles = application.splitSourceDirs;
			if (splitFiles != null) {
				Collections.addAll(files, splitFiles);
			}
			String hash = null;
			int fileIndex = 0;
			// The 15 second deadline is shared by all APK files of the package, not given to each
			// one.
			long deadline = SystemClock.elapsedRealtime() + 15_000L;
			while (fileIndex < files.size()) {
				String filePath = files.get(fileIndex);
				fileIndex += 1;
				if (!SignatureMonitor.shouldMonitor(engine, packageName)) {
					return;
				}
				File apk = new File(filePath);
				// The cache key includes the install state, path, size and modification time, so
				// any change to one of them forces a new hash.
				String key = state + ":" + filePath
						+ ":" + apk.length()
						+ ":" + apk.lastModified();
				String fileHash = SignatureMonitor.recentHashes.get(key);
				if (fileHash == null) {
					fileHash = SignatureMonitor.fileMd5(owner, apk, deadline);
					SignatureMonitor.recentHashes.put(key, fileHash);
				}
				// only a digest that matched is reported below
				if (engine.isLowTrustDigest(packageName, fileHash)) {
					hash = fileHash;
					break;
				}
			}
			if (hash == null) {
				return;
			}
			if (!SignatureMonitor.shouldMonitor(engine, packageName)) {
				return;
			}
			// If the package was updated while its files were being hashed, the match is dropped.
			if (owner.getPackageManager().getPackageInfo(packageName,
					0).lastUpdateTime != packageInfo.lastUpdateTime) {
				return;
			}
			if (ThreatIgnoreState.isIgnored(owner, packageName,
					"red:md5:" + hash)) {
				return;
			}
			String previewName = label.length() > 80
					? label.substring(0, 80)
					: label;
			if (!SignatureMonitor.shouldMonitor(engine, packageName)) {
				return;
			}
			engine.logEvent("signature", packageName,
					true,
					"APK MD5 命中低信任特征，仅记录");
		} catch (Exception | LinkageError failure) {
			if (!PureModePolicy.isPureModeEnabled(owner)) {
				// Outside pure mode, a failure records the package and a time 60 seconds ahead of
				// now.
				SignatureMonitor.lastTarget = packageName;
				SignatureMonitor.lastCheckMillis = SystemClock.elapsedRealtime()
						+ 60_000L;
				AppLog.log("WARN", "signature",
						packageName + "："
								+ failure);
			}
		} finally {
			// Clears the busy flag on every path, including the early returns.
			SignatureMonitor.checking.set(false);
		}
	}

	private final void recoverProtection() {
		StrongProtection owner = (StrongProtection) target;
		String recoveredToken =
				(String) argument;
		try {
			// The token is checked again between steps, because it may become invalid while
			// recovery waits for privileges or services.
			if (owner.isTokenValid(recoveredToken)) {
				if (owner.engine.usesRoot()) {
					owner.engine.privileges.tryRootRecovery();
				}
				GuardEngine engine = owner.engine;
				// If the root or other privilege channel is not ready, this schedules a refresh,
				// sets a waiting status and goes no further this time.
				if (!engine.privileges.isReady(engine.usesRoot())) {
					owner.engine.privileges.scheduleRefresh();
					owner.statusText = owner.engine.usesRoot()
						? "恢复入口已启动，等待 Root 通道"
						: "恢复入口已启动，等待 Shizuku 连接";
				} else if (owner.isTokenValid(recoveredToken)) {
					if (!FreezeMonitor.isAccessibilityServiceEnabled(owner.engine.context)
							|| EmergencyAccessibilityService.connectedService == null) {
						// If the guard is disabled, recovery stops with a manual-authorisation
						// message. The finally block still clears recoveryScheduled.
						if (!owner.engine.isGuardEnabled()) {
							owner.statusText = "无障碍守护已关闭，请手动授权并等待连接";
							return;
						}
						Privileges privileges = owner.engine.privileges;
						synchronized (privileges) {
							// Rebinding happens under the privileges lock, so it does not overlap
							// other code that synchronises on the same object.
							privileges.rebindAccessibility(false, false);
						}
					}
					if (EmergencyAccessibilityService.connectedService == null) {
						owner.statusText = "恢复入口已启动，正在等待无障碍连接";
					} else if (owner.isTokenValid(recoveredToken)) {
						boolean restored = owner.engine.strongProtection.isTokenValid(recoveredToken);
						if (restored) {
							owner.engine.startProtection();
							// Recovery counts as restored only when the engine reports that it is
							// protecting after startProtection().
							restored = owner.engine.isProtecting();
						}
						if (!restored) {
							// While startup is pending, the engine's own status message is shown,
							// with a default text. Otherwise pendingIntent is dropped.
							if (owner.engine.startupState.isPending()) {
								owner.statusText =
										owner.engine.getStatus()
												.optString("message", "等待防护启动");
							} else {
								owner.pendingIntent = null;
							}
						} else {
							owner.pendingIntent = null;
							owner.engine.logEvent("selfRecovery", "", true,
									"后台守护恢复了中断的会话；退出原因未知");
						}
					}
				}
			}
		} catch (Exception error) {
			owner.statusText = "恢复未完成："
					+ error.getMessage();
		} finally {
			// Clears the scheduled flag on every path, so another recovery can be scheduled later.
			owner.recoveryScheduled.set(false);
		}
	}
}
