/*
 * Runs one delayed check chosen by kind. Kind 0 asks AdbPairingService to await control. Kind 1
 * records an interaction time if the accessibility service shows the window. Kind 2 ends a Shizuku
 * user-service bind that timed out.
 */
package com.garnolio.guard;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

public final class TimedAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int attempt;
    public final long token;

    /**
     * The service form takes kind as its last argument, and attempt and token mean different
     * things for each kind.
     */
    public TimedAction(Service service, int i, long j, int i2) {
        this.kind = i2;
        this.target = service;
        this.attempt = i;
        this.token = j;
    }

    public TimedAction(Privileges privileges, long token, ServiceConnection connection, int attempt) {
        this.kind = 2;
        this.target = privileges;
        this.token = token;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((AdbPairingService) this.target).awaitControl(this.attempt, this.token);
                return;
            case 1: {
                EmergencyAccessibilityService emergencyAccessibilityService = (EmergencyAccessibilityService) this.target;
                int attempt = this.attempt;
                long time = this.token;
                // Acts only while this instance is still the connected service, so a check left
                // over from another instance does nothing.
                if (EmergencyAccessibilityService.connectedService == emergencyAccessibilityService) {
                    if (emergencyAccessibilityService.isWindowShowing(attempt, emergencyAccessibilityService.settingsPackage)) {
                        // For kind 1, token is a timestamp that becomes the last interaction time
                        // once the window check passes.
                        EmergencyAccessibilityService.lastInteractionTime = time;
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                Privileges privileges = (Privileges) this.target;
                long generation = this.token;
                int attempt = this.attempt;
                // The timeout applies only while a bind is in progress, no executor has arrived,
                // and bindGeneration still equals the captured token. A check left over from an
                // earlier bind sees a different generation and does nothing.
                if (privileges.binding && privileges.remoteExecutor == null && generation == privileges.bindGeneration) {
                    // Ask Shizuku to drop the user service that never connected.
                    try {
                        rikka.shizuku.Shizuku.UserServiceArgs args = privileges.componentConfig;
                        // Shizuku rethrows a RemoteException unchecked and the outer catch swallows it.
                        // Any failure to remove the service still falls through to recording the
                        // timeout below.
                        rikka.shizuku.Shizuku.unbindUserService(args, null, true);
                    } catch (Exception e) {
                    }
                    // The error names the attempt number, and binding is cleared before
                    // onRecoveryFailed runs.
                    privileges.bindError = "Shizuku.bindUserService: 连接超时（8000ms，第 " + attempt + " 次）";
                    privileges.binding = false;
                    privileges.onRecoveryFailed();
                    return;
                }
                return;
            }
        }
    }
}
