/*
 * Plays tone type 28 for 85 ms in mode 0; any other mode releases the ToneGenerator, after which
 * it can no longer play.
 */
package com.garnolio.guard;

import android.media.ToneGenerator;

public final class ToneStopper implements Runnable {
  public final ToneGenerator tone;
  public final int mode;

  public ToneStopper(final ToneGenerator tone, final int kind) {
    this.mode = kind;
    this.tone = tone;
  }

  @Override
  public void run() {
    if (mode == 0) {
      tone.startTone(28, 85);
    } else {
      tone.release();
    }
  }
}
