package com.garnolio.guard;

import java.util.TreeSet;
import java.util.function.Function;

/**
 * Kinds 0–2 and 7 and above ignore the argument and return a new object each call. Kinds 3–6
 * require a ManualTargetPolicy$Candidate, and kinds 4 and 5 return the same field.
 */
public final class MappingFunction implements Function {
  public final int kind;

  public MappingFunction(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(Object packageName) {
    switch (kind) {
      case 0: {
        return new DynamicBehaviorEngine.Sample(0);
      }

      case 1: {
        return new WmsPromptTakeoverState();
      }

      case 2: {
        return new WmsPromptTakeoverState();
      }

      case 3: {
        return ((ManualTargetPolicy$Candidate) packageName).trackId;
      }

      case 4: {
        return ((ManualTargetPolicy$Candidate) packageName).source;
      }

      case 5: {
        return ((ManualTargetPolicy$Candidate) packageName).source;
      }

      case 6: {
        // Negated, so pinned candidates map to false and sort before unpinned ones when used as a
        // Boolean sort key.
        return !((ManualTargetPolicy$Candidate) packageName).pinned;
      }

      case 7: {
        return new TreeSet<>();
      }

      default: {
        return new TreeSet<>();
      }
    }
  }
}
