/*
 * One Runnable that holds three tasks; taskId, set by the constructor, picks which one runs. Task
 * 0 shows the emergency overlay for a package and file. Task 1 removes the overlay held in a
 * shared AtomicReference and shows a replacement through that same reference. Task 2 queues an
 * automatic threat for a package unless one is already pending, then shows the next one. The
 * generic fields hold different types for each task and run() casts them back, so a task only
 * works with the fields that its own constructor sets.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.Handler;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicReference;

public final class EmergencyPromptTask2 implements Runnable {
    public final int taskId;
    public final Object target;
    public final String packageName;
    public final String filePath;
    public final long timeMillis;
    public final String label;
    /**
     * Holds an EmergencyPrompt.Decision for tasks 0 and 1 and a String for task 2, so its type is
     * Object.
     */
    public final Object decision;
    /**
     * Typed as Serializable because it holds an AtomicReference in tasks 0 and 1 and a String in
     * task 2, and both types implement that interface.
     */
    public final Serializable reference;

    public EmergencyPromptTask2(GuardEngine guardEngine, String str, String str2, long j, String str3, EmergencyPrompt.Decision decision, AtomicReference atomicReference) {
        this.taskId = 0;
        this.target = guardEngine;
        this.packageName = str;
        this.filePath = str2;
        this.timeMillis = j;
        this.label = str3;
        this.decision = decision;
        this.reference = atomicReference;
    }

    @Override
    public final void run() {
        int i = this.taskId;
        Serializable serializable = this.reference;
        Object obj = this.decision;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                GuardEngine guardEngine = (GuardEngine) obj2;
                EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) obj;
                AtomicReference atomicReference = (AtomicReference) serializable;
                // Passes true in the sixth argument; task 1 goes through showReplacementOverlay,
                // which takes no such flag.
                EmergencyPrompt.showOverlay(guardEngine, this.packageName, this.filePath, this.timeMillis, this.label, true, decision, atomicReference);
                break;
            case 1:
                AtomicReference atomicReference2 = (AtomicReference) serializable;
                GuardEngine guardEngine2 = (GuardEngine) obj2;
                EmergencyPrompt.Decision decision2 = (EmergencyPrompt.Decision) obj;
                Handler handler = EmergencyPrompt.mainHandler;
                // Removes whatever overlay the reference currently holds before the replacement is
                // built, then passes the same reference on to the replacement.
                EmergencyPrompt.removeOverlay((EmergencyPrompt.Overlay) atomicReference2.get());
                EmergencyPrompt.showReplacementOverlay(guardEngine2, this.packageName, this.filePath, this.timeMillis, this.label, decision2, atomicReference2);
                break;
            default:
                Context context = (Context) obj2;
                String filePath = this.filePath;
                String str = (String) obj;
                String str2 = (String) serializable;
                AbstractMap abstractMap = TrendAntivirusEngine.pendingThreats;
                String str3 = this.packageName;
                // Keyed by package name. A package already in pendingThreats is skipped, so a
                // repeat report adds nothing and does not call showNextThreat again.
                if (!abstractMap.containsKey(str3)) {
                    String iconUrl = "";
                    try {
                        // Any exception from describeInstalled is swallowed and the empty default
                        // stays, so the threat is still queued without that value.
                        iconUrl = InterventionSnapshot.describeInstalled(context, filePath);
                    } catch (Exception unused) {
                    }
                    // Stores the application context taken from the given one, not the given
                    // context itself.
                    abstractMap.put(str3, new TrendAntivirusEngine.AutomaticThreat(context.getApplicationContext(), filePath, this.label, str, "", str3, iconUrl, this.timeMillis, str2));
                    TrendAntivirusEngine.showNextThreat();
                }
                break;
        }
    }

    public EmergencyPromptTask2(String str, Context context, String str2, String str3, String str4, long j, String str5) {
        this.taskId = 2;
        this.packageName = str;
        this.target = context;
        this.filePath = str2;
        this.label = str3;
        this.decision = str4;
        this.timeMillis = j;
        this.reference = str5;
    }

    public EmergencyPromptTask2(AtomicReference atomicReference, GuardEngine guardEngine, String str, String str2, long j, String str3, EmergencyPrompt.Decision decision) {
        this.taskId = 1;
        this.reference = atomicReference;
        this.target = guardEngine;
        this.packageName = str;
        this.filePath = str2;
        this.timeMillis = j;
        this.label = str3;
        this.decision = decision;
    }
}
