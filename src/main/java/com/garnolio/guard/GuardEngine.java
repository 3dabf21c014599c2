package com.garnolio.guard;

import android.content.Context;

public final class GuardEngine {
    public final Context context;
    public GuardEngine(Context context) { this.context = context; }
    public static final class BehaviorWatch {}
    public static final class OverlayContainment {}
    public static final class DeferredContainment {}
}
