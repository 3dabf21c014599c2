/*
 * Supplies a candidate's timestamp as a long key.
 */
package com.garnolio.guard;

import java.util.function.ToLongFunction;

public final class CandidateLongKeyExtractor implements ToLongFunction {
  @Override
  public final long applyAsLong(Object candidate) {
    return ((ManualTargetPolicy$Candidate) candidate).timestamp;
  }
}
