/*
 * Wraps an overlay containment test as a BooleanSupplier, so the test runs again on each call
 * instead of once.
 */
package com.garnolio.guard;

import java.util.function.BooleanSupplier;

public final class ContainmentCheck implements BooleanSupplier {
  public final int mode;
  public final GuardEngine engine;
  public final String packageName;
  public final GuardEngine.OverlayContainment containment;

  public ContainmentCheck(final GuardEngine engine, final String packageName, final GuardEngine.OverlayContainment containment, final int kind) {
    this.mode = kind;
    this.engine = engine;
    this.packageName = packageName;
    this.containment = containment;
  }

  @Override
  public boolean getAsBoolean() {
    // Modes 0 and 1 return the containment result alone. Any other mode also requires that
    // emergency prompts are not suppressed for the package.
    if (mode == 0) {
      return engine.isOverlayContained(packageName, containment);
    }
    if (mode == 1) {
      return engine.isOverlayContained(packageName, containment);
    }
    return engine.isOverlayContained(packageName, containment) && !EmergencyPrompt.isSuppressed(engine, packageName);
  }
}
