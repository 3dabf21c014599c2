/*
 * Defers one of two service callbacks, chosen by which constructor built it: mode 0 delivers an
 * ADB launch result to AdbPairingService, and mode 1 processes an accessibility window event for
 * EmergencyAccessibilityService. The int, boolean and object fields are shared slots whose meaning
 * depends on mode.
 */
package com.garnolio.guard;

import android.app.Service;

import org.json.JSONObject;

public final class ServiceTask implements Runnable {
    public final int mode;
    public final Service target;
    public final int value;
    public final boolean flag;
    public final Object payload;

    public ServiceTask(AdbPairingService target, int port, boolean success, JSONObject error) {
        this.mode = 0;
        this.target = target;
        this.value = port;
        this.flag = success;
        this.payload = error;
    }

    public ServiceTask(EmergencyAccessibilityService target, String source, int eventType, boolean contentChanged) {
        this.mode = 1;
        this.target = target;
        this.payload = source;
        this.value = eventType;
        this.flag = contentChanged;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ((AdbPairingService) target).handleLaunchResult(value, flag, (JSONObject) payload);
                break;
            case 1:
            default: {
                EmergencyAccessibilityService service = (EmergencyAccessibilityService) target;
                String packageName = (String) payload;
                int eventType = value;
                boolean contentChanged = flag;
                
                // Only act if this service instance is still the connected one.
                if (EmergencyAccessibilityService.connectedService == service) {
                    // A package whose window is showing is noted as a risk package, but handled
                    // only when the service also finds an active window of that package.
                    if (service.isWindowShowing(eventType, packageName)) {
                        // The application object must be a GuardApp, or this cast throws.
                        GuardApp app = (GuardApp) service.getApplicationContext();
                        GuardEngine engine = app.engine;
                        
                        engine.noteRiskPackage(packageName);
                        if (service.hasActiveWindowOf(packageName)) {
                            engine.handleRiskPackage(packageName, contentChanged);
                        }
                    }
                }
                break;
            }
        }
    }
}
