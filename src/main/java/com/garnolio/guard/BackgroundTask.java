/*
 * Runs one of five background jobs chosen by an integer mode, each acting on a content Uri for a
 * MainActivity: merging a JSON shortcut file into AdbShortcutStore, decoding a picked image,
 * saving a wallpaper baseline, statically scanning every APK under a document tree, or writing a
 * log export. Each branch catches its own errors and reports them through NativeNotice, the
 * engine's status or postActionResult, so run() returns normally after a failure. Follow-up UI
 * work is posted with runOnUiThread. The tree scan shares TrendAntivirusEngine.scanProgress,
 * resetting and updating it for each file and checking it for a stop request.
 */
package com.garnolio.guard;

import android.graphics.Bitmap;
import android.net.Uri;

import com.veltato.trend.TrendScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
	/**
	 * Picks the branch in run(): 0 imports shortcuts, 1 decodes a bubble icon, 2 saves a wallpaper
	 * baseline, 3 scans a tree, and any other value exports logs.
	 */
	public final int mode;
	public final MainActivity activity;
	public final Uri uri;

	public BackgroundTask(MainActivity activity, Uri uri, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.uri = uri;
	}

	@Override // java.lang.Runnable
	public final void run() {
		switch (this.mode) {
			case 0:
				MainActivity activity = this.activity;
				Uri uri = this.uri;
				WeakReference weakReference = MainActivity.currentActivity;
				int imported = 0;
				try {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
						if (input == null) {
							throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u6307\u4ee4\u6587\u4ef6");
						}
						byte[] chunk = new byte[8192];
						while (true) {
							int read = input.read(chunk);
							if (read == -1) {
								break;
							}
							// The size is checked before writing, so the buffer never passes
							// 1048576 bytes: a file of exactly 1048576 bytes is accepted, and one
							// more byte fails.
							if (buffer.size() + read > 1048576) {
								throw new IOException("\u6307\u4ee4\u6587\u4ef6\u4e0d\u80fd\u8d85\u8fc7 1 MB");
							}
							buffer.write(chunk, 0, read);
						}
					}
					String sourceJson = buffer.toString(StandardCharsets.UTF_8.name());
					// Holding the class lock makes load, merge and save one step for all code that
					// locks AdbShortcutStore.class, so another save cannot land between load and
					// save and be overwritten.
					synchronized (AdbShortcutStore.class) {
						JSONArray current = AdbShortcutStore.load(activity);
						JSONArray next = AdbShortcutStore.mergeImport(sourceJson, current);
						// The import count is the growth of the list, for example 5 stored and 8
						// merged gives 3; storage is written only when it grew.
						imported = next.length() - current.length();
						if (imported > 0) {
							AdbShortcutStore.save(activity, next);
						}
					}
					String title = imported == 0 ? "\u6ca1\u6709\u65b0\u589e\u6307\u4ee4" : "\u5df2\u5bfc\u5165 " + imported + " \u6761\u6307\u4ee4";
					NativeNotice.showNotice(activity, title, "success", false);
					activity.runOnUiThread(new ActivityTask(activity, 13));
					return;
				} catch (Exception error) {
					String message = error.getMessage();
					// Falls back to a fixed text when the exception has no usable message.
					if (message == null || message.trim().isEmpty()) {
						message = "\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6";
					}
					NativeNotice.showNotice(activity, "\u5bfc\u5165\u5931\u8d25\uff1a" + message, "error", false);
					return;
				}
			case 1:
				MainActivity activity2 = this.activity;
				Uri uri2 = this.uri;
				WeakReference weakReference2 = MainActivity.currentActivity;
				try {
					Bitmap selected = BubbleIconEditor.decodeBitmap(activity2, uri2);
					activity2.runOnUiThread(new BubbleIconTask(activity2, selected, 1));
					return;
				} catch (Exception | OutOfMemoryError unused) {
					NativeNotice.showNotice(activity2, "\u56FE\u7247\u65E0\u6CD5\u8BFB\u53D6\uFF0C\u8BF7\u9009\u62E9\u5176\u4ED6\u56FE\u7247", "error", false);
					return;
				}
			case 2:
				MainActivity activity3 = this.activity;
				Uri uri3 = this.uri;
				WeakReference weakReference3 = MainActivity.currentActivity;
				try {
					WallpaperMonitor.saveSelectedBaseline(activity3, uri3);
					NativeNotice.showNotice(activity3, "\u5DF2\u4FDD\u5B58\u6062\u590D\u56FE\u7247\uFF0C\u8BF7\u5F00\u542F\u58C1\u7EB8\u6062\u590D", "success", false);
				} catch (Exception error2) {
					NativeNotice.showNotice(activity3, "\u56FE\u7247\u672A\u4FDD\u5B58\uFF1A" + error2.getMessage(), "error", false);
				}
				// Runs after both success and failure, so the UI reflects whichever outcome
				// occurred.
				activity3.refreshUi();
				return;
			case 3:
				MainActivity activity4 = this.activity;
				Uri tree = this.uri;
				WeakReference weakReference4 = MainActivity.currentActivity;
				try {
					ArrayList<Uri> targets = new ArrayList<>();
					activity4.collectTreeApks(tree, targets);
					// The pending count is set before any scanning; an empty tree reports
					// completion and returns without loading the scanner.
					TrendAntivirusEngine.scanProgress.setPendingCount(targets.size());
					if (targets.isEmpty()) {
						TrendAntivirusEngine.reportStatus("completed", "\u76ee\u5f55\u4e2d\u6ca1\u6709 APK");
						NativeNotice.showNotice(activity4, "\u76ee\u5f55\u4e2d\u6ca1\u6709 APK", "question", false);
						return;
					}
					TrendScanner.loadFromApk();
					int shown = 0;
					int incomplete = 0;
					for (Uri apk : targets) {
						// A nanoTime-based name gives each APK its own cache copy, which the
						// finally block deletes.
						File tempApk = new File(activity4.getCacheDir(), "tree-" + System.nanoTime() + ".apk");
						String displayName = activity4.queryDisplayName(apk);
						if (displayName.isEmpty()) {
							displayName = "APK \u6587\u4ef6";
						}
						// Tells finishScan whether this file's check was left incomplete
						boolean failed = false;
						try {
							// resetScanProgress is called at every stage and after each chunk
							// read, so it runs repeatedly during long copies and between analysis
							// steps.
							TrendAntivirusEngine.resetScanProgress();
							TrendAntivirusEngine.scanProgress.beginPackage("", displayName);
							TrendAntivirusEngine.scanProgress.setActivity("\u6b63\u5728\u8bfb\u53d6\uff1a" + displayName);
							try (InputStream input = activity4.getContentResolver().openInputStream(apk);
									OutputStream output = new FileOutputStream(tempApk)) {
								if (input == null) {
									throw new Exception("\u65e0\u6cd5\u8bfb\u53d6 APK");
								}
								byte[] chunk2 = new byte[32768];
								long total = 0;
								while (true) {
									int read2 = input.read(chunk2);
									if (read2 == -1) {
										break;
									}
									TrendAntivirusEngine.resetScanProgress();
									total += read2;
									// The limit is 256 MiB (268435456 bytes); going past it aborts
									// this file after a partial copy, which is then counted as
									// incomplete and deleted.
									if (total > 268435456L) {
										throw new Exception("APK \u8d85\u8fc7 256 MB");
									}
									output.write(chunk2, 0, read2);
								}
							}
							TrendAntivirusEngine.resetScanProgress();
							TrendAntivirusEngine.scanProgress.setActivity("\u6B63\u5728\u5206\u6790\uFF1A" + displayName);
							// The scanner receives the path of the cached copy, not the content
							// Uri.
							JSONObject apkReport = new JSONObject(TrendScanner.scanApkJson(tempApk.getAbsolutePath()));
							TrendAntivirusEngine.resetScanProgress();
							// An error field or a missing verdict goes to the generic catch,
							// marking the file incomplete rather than clean.
							if (apkReport.has("error") || !apkReport.has("verdict")) {
								throw new Exception(apkReport.optString("error", "\u626B\u63CF\u5F15\u64CE\u6CA1\u6709\u8FD4\u56DE\u6709\u6548\u7ED3\u679C"));
							}
							boolean suspiciousApk = "suspicious".equals(apkReport.optString("verdict")) || "malicious".equals(apkReport.optString("verdict"));
							// If manifest parsing throws IOException, the engine's verdict stands
							// unchanged.
							try {
								// Above 50 entries the verdict only counts when the scan policy confirms it
								if (LauncherManifest.parseManifest(tempApk, 51).activityCount > 50) {
									suspiciousApk = suspiciousApk && AntivirusScanPolicy.isMaliciousVerdict(apkReport);
								}
							} catch (IOException unused2) {
							}
							if (suspiciousApk) {
								JSONObject record = AntivirusApkReport.buildReport(activity4, apkReport, apk, displayName, tempApk);
								// Ignored records are neither counted nor added to the threat
								// list.
								if (!TrendAntivirusEngine.isIgnored(activity4, record.optString("ignoreKey"))) {
									shown++;
									TrendAntivirusEngine.scanProgress.addThreat(record);
								}
							}
						} catch (InterruptedException stopped) {
							// Rethrowing sends a stop to the outer handler, ending the whole loop;
							// any other exception only marks this file incomplete and moves on.
							throw stopped;
						} catch (Exception error3) {
							failed = true;
							incomplete++;
							AppLog.log("WARN", "trendAntivirus", displayName + "\uFF1A\u9759\u6001\u626B\u63CF\u672A\u5B8C\u6210\uFF0C" + error3.getMessage());
						} finally {
							// finishScan is skipped once a stop is requested, but the temporary
							// copy is deleted in every case.
							if (!TrendAntivirusEngine.scanProgress.isStopRequested()) {
								TrendAntivirusEngine.finishScan(failed);
							}
							tempApk.delete();
						}
					}
					String summary = "\u76EE\u5F55\u626B\u63CF\u5B8C\u6210\uFF0C\u53D1\u73B0 " + shown + " \u4E2A\u98CE\u9669\u6587\u4EF6";
					if (incomplete > 0) {
						summary = summary + "\uFF0C" + incomplete + " \u4E2A\u6587\u4EF6\u672A\u5B8C\u6210\u68C0\u67E5";
					}
					TrendAntivirusEngine.reportStatus("completed", summary);
					// A notice appears only when no threats were shown; with shown 0 and
					// incomplete 2 it uses the question style, with both 0 the success style.
					if (shown == 0) {
						NativeNotice.showNotice(activity4, summary, incomplete > 0 ? "question" : "success", false);
						return;
					}
					return;
				} catch (InterruptedException unused3) {
					// Reporting the cancellation is itself guarded so a failure there cannot
					// escape run().
					try {
						TrendAntivirusEngine.reportStatus("cancelled", "\u626B\u63CF\u5DF2\u505C\u6B62");
						return;
					} catch (Exception e2) {
						return;
					}
				} catch (Exception | LinkageError error5) {
					try {
						TrendAntivirusEngine.reportStatus("failed", "\u76EE\u5F55\u626B\u63CF\u5931\u8D25\uFF1A" + error5.getMessage());
					} catch (Exception ignored) {
					}
					NativeNotice.showNotice(activity4, "\u76EE\u5F55\u626B\u63CF\u5931\u8D25\uFF1A" + error5.getMessage(), "error", false);
					return;
				}
			default:
				MainActivity activity5 = this.activity;
				Uri uri5 = this.uri;
				WeakReference weakReference5 = MainActivity.currentActivity;
				// Writes the log export as JSON indented by two spaces in UTF-8; the stream is
				// closed by try-with-resources and any failure posts a failed export result.
				try (OutputStream output = activity5.getContentResolver().openOutputStream(uri5)) {
					if (output == null) {
						throw new Exception("\u65E0\u6CD5\u5199\u5165\u6587\u4EF6");
					}
					output.write(activity5.guardEngine.buildLogExport().toString(2).getBytes(StandardCharsets.UTF_8));
					activity5.guardEngine.postActionResult("export", "", true, "\u65e5\u5fd7\u5df2\u5bfc\u51fa");
				} catch (Exception error6) {
					activity5.guardEngine.postActionResult("export", "", false, error6.getMessage());
				}
				return;
		}
	}
}
