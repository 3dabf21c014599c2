/*
 * Builds a report of packages whose enabled, suspended or hidden state needs attention, and checks
 * and resolves which package owns a uid. run() merges the installed-app list with the engine's
 * stored records and asks the privileges helper for each package's state. It drops entries that
 * need no report and emits one JSON row per remaining package, with a flag saying whether the
 * stored record still matches the package. verifyOwner and resolvePackage both query the package
 * manager. mode only changes whether verifyOwner also requires this process's uid range.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.garnolio.guard.RecoveryObservation.Status;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppOwnerScanner implements MainActivity.Work, WmsOverlayPolicy.OwnerVerifier, WmsOverlayPolicy.OwnerResolver {
  /**
   * Picks the rule in verifyOwner: modes 1 and 3 test the uid alone, and any other value also
   * applies the uid-range test. Every branch of resolvePackage does the same lookup.
   */
  public final int mode;
  public final GuardEngine engine;

  public AppOwnerScanner(final GuardEngine engine, final int mode) {
    this.mode = mode;
    this.engine = engine;
  }

  @Override
  public JSONObject run() throws JSONException {
    final GuardEngine engine = this.engine;
    final Privileges package_trust = engine.privileges;
    final Context host = engine.context;
    final PackageManager pm = host.getPackageManager();
    final HashMap records = engine.loadRecords();
    // Insertion order puts installed packages first, in the order the package manager lists them,
    // then packages known only from records.
    final LinkedHashMap<String, ApplicationInfo> targets = new LinkedHashMap<String, ApplicationInfo>();
    final List<ApplicationInfo> installed = pm.getInstalledApplications(8704);
    for (ApplicationInfo current : installed) {
      targets.put(current.packageName, current);
    }

    Iterator keys = records.keySet().iterator();
    while (keys.hasNext()) {
      final String pkg = (String) keys.next();
      // A package with a record that is no longer listed gets a null ApplicationInfo. It is still
      // checked, so its record can be cleared as ABSENT.
      if (!targets.containsKey(pkg)) {
        targets.put(pkg, null);
      }
    }

    final JSONArray apps = new JSONArray();
    int unknown = 0;
    for (Map.Entry<String, ApplicationInfo> item : targets.entrySet()) {
      final String pack_name = (String) item.getKey();
      // The app's own package is never reported.
      if (host.getPackageName().equals(pack_name)) continue;
      JSONObject state = package_trust.queryPackageState(pack_name);
      // A state that reports disabled but has not been checked for hiding is re-queried through
      // the engine's verifier before its status is taken.
      if (state.has("disabled") && !state.optBoolean("hiddenVerified")) {
        state = package_trust.verifyHiddenState(pack_name, engine.stateVerifier());
      }

      final Status status = GuardEngine.statusOf(state);
      final JSONObject record = (JSONObject) records.get(pack_name);
      // A gone package drops out of the report. Its record is cleared only when it holds a
      // non-empty installation identity, so a record without one is kept.
      if (status == Status.ABSENT) {
        String installation_id = "";
        if (record != null) installation_id = record.optString("installationIdentity");
        if (!installation_id.isEmpty()) engine.clearRecord(pack_name, installation_id, true);
        continue;
      }

      if (status == Status.RESTORED) {
        continue;
      } else if (status == Status.UNKNOWN) {
        // The count is taken before any skip, so unknownCount can exceed the number of rows marked
        // stateUnknown.
        ++unknown;
        if (record == null && !state.optBoolean("disabled") && !state.optBoolean("suspended") && !state.optBoolean("hidden")) {
          continue;
        }
      }

      final ApplicationInfo info = (ApplicationInfo) item.getValue();
      // Skips a package that has any of the 129 flag bits set, has no record, is neither suspended
      // nor hidden, and has an enabledSetting other than 3. Such a package with enabledSetting 3
      // is still reported.
      if (info != null && (info.flags & 129) != 0 && record == null && !state.optBoolean("suspended") && !state.optBoolean("hidden") && state.optInt("enabledSetting", 0) != 3) {
        continue;
      }

      String installation_id = "";

      // A failed identity lookup, including a LinkageError, leaves the identity empty instead of
      // aborting the whole scan.
      try {
        installation_id = InterventionSnapshot.describeInstalled(host, pack_name);
      } catch (Exception | LinkageError ignored) {
        // ignored
      }

      // Owned requires a record whose stored identity matches, per matchesObservation, the
      // identity read now.
      final boolean owned = record != null && RecoveryObservation.matchesObservation(record.optString("installationIdentity"), installation_id);
      // Record-only packages have no ApplicationInfo, so the package name is used as the label.
      final String label = info == null ? pack_name : pm.getApplicationLabel(info).toString();
      apps.put(new JSONObject().put("packageName", pack_name).put("name", label).put("disabled", state.optBoolean("disabled")).put("suspended", state.optBoolean("suspended")).put("hidden", state.optBoolean("hidden")).put("owned", owned).put("stateUnknown", status == Status.UNKNOWN).put("installationIdentity", installation_id));
    }

    // checkedAt is wall-clock milliseconds taken at the end of the scan.
    return new JSONObject().put("ok", true).put("apps", apps).put("unknownCount", unknown).put("checkedAt", System.currentTimeMillis());
  }

  @Override
  public boolean verifyOwner(final int uid, final String packageName) {
    // Every branch looks up the package's uid with flag 512. It returns false when the lookup
    // throws, for example for a package that is not installed.
    switch (mode) {
      case 5: {
        final GuardEngine engine = this.engine;
        try {
          // uid / 100000 compares the range each uid falls in. For example, 1010123 and 1099999
          // both give 10 and pass, while 10123 gives 0 and fails against a process in range 10.
          if (engine.context.getPackageManager().getApplicationInfo(packageName, 512).uid == uid && uid / 100000 == Process.myUid() / 100000) {
            return true;
          }
        } catch (Exception error) {
        }

        return false;
      }
      // Modes 3 and 1 accept a matching uid without the range test.
      case 3: {
        final GuardEngine engine = this.engine;
        try {
          if (engine.context.getPackageManager().getApplicationInfo(packageName, 512).uid == uid) {
            return true;
          }
        } catch (Exception error) {
        }

        return false;
      }
      case 1: {
        final GuardEngine engine = this.engine;
        try {
          if (engine.context.getPackageManager().getApplicationInfo(packageName, 512).uid == uid) {
            return true;
          }
        } catch (Exception error) {
        }

        return false;
      }
      default:
        break;
    }

    final GuardEngine engine = this.engine;
    try {
      if (engine.context.getPackageManager().getApplicationInfo(packageName, 512).uid == uid && uid / 100000 == Process.myUid() / 100000) {
        return true;
      }
    } catch (Exception error) {
    }

    return false;
  }

  @Override
  public String resolvePackage(final int uid) {
    // Returns a name only when exactly one package shares the uid; a null array or several names
    // give null.
    switch (mode) {
      case 6: {
        String[] packages = this.engine.context.getPackageManager().getPackagesForUid(uid);
        String packageName;
        if (packages == null || packages.length != 1) {
          packageName = null;
        } else {
          packageName = packages[0];
        }

        return packageName;
      }
      case 4: {
        String[] packages = this.engine.context.getPackageManager().getPackagesForUid(uid);
        String packageName;
        if (packages == null || packages.length != 1) {
          packageName = null;
        } else {
          packageName = packages[0];
        }

        return packageName;
      }
      case 2: {
        String[] packages = this.engine.context.getPackageManager().getPackagesForUid(uid);
        String packageName;
        if (packages == null || packages.length != 1) {
          packageName = null;
        } else {
          packageName = packages[0];
        }

        return packageName;
      }
      default:
        break;
    }

    String[] packages = this.engine.context.getPackageManager().getPackagesForUid(uid);
    String packageName;
    if (packages == null || packages.length != 1) {
      packageName = null;
    } else {
      packageName = packages[0];
    }

    return packageName;
  }
}
