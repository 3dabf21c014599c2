/*
 * Compares a package's described state with an expected string. Any exception or LinkageError
 * yields false. Kind 0 compares the installed description of package `key` and rejects suppressed,
 * exempt or pending-prompt packages. Kind 1 swaps the roles of the two strings. Other kinds
 * require an active engine and use describe rather than describeInstalled.
 */
package com.garnolio.guard;

import java.util.function.BooleanSupplier;

public final class RecoveryCondition implements BooleanSupplier {
  public final int kind;
  public final String key;
  public final String expected;
  public final GuardEngine engine;

  public RecoveryCondition(int kind, GuardEngine engine, String key, String expected) {
    this.kind = kind; this.engine = engine; this.key = key; this.expected = expected;
  }

  @Override
  public final boolean getAsBoolean() {
    switch (kind) {case 0 -> {try {
      // A suppressed or exempt package, or one with a pending prompt, is never reported as
      // matching.
      if (engine.suppressedPackages.contains(key)
          || engine.isExempt(key)
          || EmergencyPrompt.hasPendingPrompt(engine, key)) return false;
      return expected.equals(InterventionSnapshot.describeInstalled(engine.context, key));
    } catch (Exception | LinkageError stateError) {
      return false;
    }
  }

  case 1 -> {try {
      // Here `expected` holds the package name and `key` holds the description to match.
      return key.equals(InterventionSnapshot.describeInstalled(engine.context, expected));
    } catch (Exception | LinkageError stateError) {
      return false;
    }
  }

  // The engine must be active and the package neither suppressed nor exempt before any description
  // is built.
  default -> {if (!(engine.isActive()
        && !engine.suppressedPackages.contains(key) && !engine.isExempt(key))) return false;
    try {
      return expected.equals(InterventionSnapshot.describe(engine.context, key));
    } catch (Exception | LinkageError stateError) {
      return false;
    }
  }}
  }
}
