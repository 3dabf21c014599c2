/*
 * Runs an antivirus scan of one file as a Runnable so the scan can be posted for later execution;
 * both mode values call the same scanFile.
 */
package com.garnolio.guard;

import android.content.Context;

import java.io.File;

public final class DownloadScanTask implements Runnable {
  public final Context context;
  public final File file;
  public final int mode;

  public DownloadScanTask(final Context context, final File file, final int kind) {
    this.mode = kind;
    this.context = context;
    this.file = file;
  }

  @Override
  public void run() {
    if (mode == 0) {
      TrendAntivirusEngine.scanFile(context, file);
    } else {
      TrendAntivirusEngine.scanFile(context, file);
    }
  }
}
