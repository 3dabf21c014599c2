/*
 * Maps a checked toggle button id to a label through the parallel `indices` and `labels` arrays,
 * and passes that label to the callback. Unchecks are ignored. Every matching index fires, so a
 * duplicated id calls the callback once per match. `labels` must be at least as long as `indices`.
 */
package com.garnolio.guard;

import java.util.function.Consumer;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class IndexedSelectionListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
  public final int[] indices; public final Consumer callback; public final String[] labels;

  public IndexedSelectionListener(int[] indices, Consumer callback, String[] labels) {
    this.indices = indices; this.callback = callback; this.labels = labels;
  }

  @Override
  public final void onButtonChecked(MaterialButtonToggleGroup group, int position, boolean checked) {
    if (checked)
      for (int i = 0; i < indices.length; i++)
        if (indices[i] == position) callback.accept(labels[i]);
  }
}
