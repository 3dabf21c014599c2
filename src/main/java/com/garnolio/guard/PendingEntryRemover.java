/*
 * Removes id-to-target entries that belong to this engine and, when `tag` is non-null, carry that
 * tag; a null tag matches any tag. The id leaves activePromptIds only if the two-argument remove
 * succeeds, that is, only while the id still maps to this exact target.
 */
package com.garnolio.guard;

import java.util.function.BiConsumer;

public final class PendingEntryRemover implements BiConsumer {
  public final GuardEngine engine;
  public final String tag;

  public PendingEntryRemover(GuardEngine engine, String tag) {
    this.engine = engine; this.tag = tag;
  }

  @Override
  public final void accept(Object packageName, Object attempt) {
    Long id = (Long) packageName;
    EmergencyPrompt.ProcessingTarget target = (EmergencyPrompt.ProcessingTarget) attempt;
    if (target.engine == engine && (tag == null || tag.equals(target.tag))
        && EmergencyPrompt.processingTargets.remove(id, target)) engine.activePromptIds.remove(id);
  }
}
