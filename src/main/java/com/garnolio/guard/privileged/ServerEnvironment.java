/*
 * Holds the privileged server's launch settings, parsed from "--key=value" arguments, plus a
 * client scope, allowlist and suppression policy that later setter calls can replace at runtime.
 * parse checks the required options and builds the instance. List values go through
 * packageSnapshot, which rejects the whole list if any entry fails the package-name check, so an
 * exception leaves the previous set in place. Mutable fields are volatile, setters are
 * synchronized, and each set is an unmodifiable snapshot replaced whole. acceptsClient, isAllowed
 * and isSuppressionTarget combine these fields into per-package decisions.
 */
package com.garnolio.guard.privileged;

import com.garnolio.guard.CommandPolicy;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class ServerEnvironment {
    /**
     * Packages that isAllowed always reports as allowed, whatever the configurable allowlist
     * holds; unmodifiable, kept in insertion order, and returned as-is by
     * permanentProtectedPackages.
     */
    private static final Set<String> PERMANENT_PROTECTED_PACKAGES;

    static {
        Set<String> protectedPackages = new LinkedHashSet<>();
        protectedPackages.add("moe.shizuku.privileged.api");
        protectedPackages.add("com.rosan.evmefen");
        protectedPackages.add("com.topjohnwu.magisk");
        protectedPackages.add("io.github.vvb2060.magisk");
        protectedPackages.add("io.github.huskydg.magisk");
        protectedPackages.add("me.weishu.kernelsu");
        protectedPackages.add("me.weishu.kernelsu.pr");
        protectedPackages.add("me.weishu.kernelsu.dev");
        protectedPackages.add("me.weishu.kernelsu.nss");
        protectedPackages.add("com.rifsxd.ksunext");
        protectedPackages.add("com.sukisu.ultra");
        protectedPackages.add("com.sukisu.ultra.pr");
        protectedPackages.add("com.bmax.apatch");
        protectedPackages.add("me.bmax.apatch");
        PERMANENT_PROTECTED_PACKAGES = Collections.unmodifiableSet(protectedPackages);
    }

    private final String packageName;
    private final String apkPath;
    private final int managerUid;
    private final int userId;
    private final String token;
    private final String requestedChannel;
    /**
     * Only ever replaced as a whole by applyAllowlist, never changed in place, so a reader holding
     * an older reference still sees a complete set.
     */
    private volatile Set<String> allowlist = Collections.EMPTY_SET;
    /**
     * Serves two roles: the packages acceptsClient admits when allClients is false, and the
     * targets of isSuppressionTarget in "targeted" mode.
     */
    private volatile Set<String> selectedPackages = Collections.EMPTY_SET;
    private volatile boolean allClients;
    /**
     * Holds only "off", "targeted" or "all", because parse and setSuppression map any other value
     * to "off".
     */
    private volatile String suppressionMode = "off";
    private volatile boolean stripAccessibility = true;
    private volatile boolean stripOverlay = true;
    private volatile boolean stopScripts = true;

    private ServerEnvironment(String packageName, String apkPath, int managerUid,
                              int userId, String token, String requestedChannel) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.managerUid = managerUid;
        this.userId = userId;
        this.token = token;
        this.requestedChannel = requestedChannel;
    }

    private void applyAllowlist(String value) {
        allowlist = packageSnapshot(value);
    }

    private void applyClientList(String value) {
        selectedPackages = packageSnapshot(value);
    }

    /**
     * Skips null and empty entries and comma-joins the rest, so the result can go back through
     * packageSnapshot; for example {"a", "", null, "b"} becomes "a,b", and an empty array gives
     * "".
     */
    private static String join(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Trims each comma-separated entry and validates it. A single invalid name throws before
     * anything is assigned, so the caller's field keeps its old set. Duplicates collapse to their
     * first position. Null or "" gives an empty set.
     */
    private static Set<String> packageSnapshot(String value) {
        Set<String> result = new LinkedHashSet<>();
        for (String item : split(value)) {
            String normalized = item.trim();
            if (!CommandPolicy.isValidPackageName(normalized)) {
                throw new IllegalArgumentException("名单包名无效，保留原有策略");
            }
            result.add(normalized);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Only arguments starting with "--" count. "--key" with no "=" maps to "", and a repeated key
     * keeps its last value. pkg and apk must be non-empty, the token must be 32 to 64 lowercase
     * hex characters, and uid must be at least 10000.
     */
    public static ServerEnvironment parse(String[] args) {
        Map<String, String> values = new LinkedHashMap<>();
        if (args != null) {
            for (String arg : args) {
                if (arg == null || !arg.startsWith("--")) continue;
                int equal = arg.indexOf('=');
                if (equal < 0) values.put(arg.substring(2), "");
                else values.put(arg.substring(2, equal), arg.substring(equal + 1));
            }
        }
        String packageName = values.get("pkg");
        String apk = values.get("apk");
        String token = values.get("token");
        if (packageName == null || packageName.isEmpty()) throw new IllegalArgumentException("缺少 --pkg 参数");
        if (apk == null || apk.isEmpty()) throw new IllegalArgumentException("缺少 --apk 参数");
        if (token == null || !token.matches("[a-f0-9]{32,64}")) throw new IllegalArgumentException("--token 无效");
        int uid = parseInt(values.get("uid"), -1);
        // A missing or unparsable uid becomes -1 through parseInt, so it fails this same check.
        if (uid < 10000) throw new IllegalArgumentException("--uid 无效");
        // Without --user, the user is derived from the uid; for example uid 1010123 gives 1010123
        // / 100000 = 10.
        int user = parseInt(values.get("user"), uid / 100000);
        ServerEnvironment environment = new ServerEnvironment(
                packageName, apk, uid, user, token,
                values.containsKey("channel")
                        ? values.get("channel")
                        : "");
        // Any scope other than exactly "selected", including a missing one, admits all clients.
        environment.allClients = !"selected".equals(values.get("scope"));
        // An invalid name in either list throws from here, so parse fails as a whole.
        environment.applyClientList(values.get("clients"));
        environment.applyAllowlist(values.get("allowlist"));
        String suppression = values.get("suppress");
        environment.suppressionMode = validSuppression(suppression) ? suppression : "off";
        // These three flags default to true; only the literal value "0" turns one off.
        environment.stripAccessibility = !"0".equals(values.get("strip-accessibility"));
        environment.stripOverlay = !"0".equals(values.get("strip-overlay"));
        environment.stopScripts = !"0".equals(values.get("stop-scripts"));
        if (!environment.isSuppressionEnabled()) environment.suppressionMode = "off";
        return environment;
    }

    /**
     * Trims before parsing, so " 10123 " gives 10123. Null or non-numeric text returns the
     * fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String[] split(String value) {
        // String.split drops trailing empty strings, so "a,b," yields two entries, while "a,,b"
        // passes an empty middle entry on to the package-name check.
        return value == null || value.isEmpty() ? new String[0] : value.split(",");
    }

    public static boolean validSuppression(String value) {
        return "off".equals(value) || "targeted".equals(value) || "all".equals(value);
    }

    /**
     * A null name is rejected. The manager's own package is always accepted; any other package
     * needs all-clients mode or membership in selectedPackages.
     */
    public boolean acceptsClient(String packageName) {
        if (packageName == null) return false;
        if (packageName.equals(this.packageName)) return true;
        return allClients || selectedPackages.contains(packageName);
    }

    public boolean allClients() { return allClients; }

    public Set<String> allowlist() { return allowlist; }

    public String apkPath() { return apkPath; }

    /**
     * Reports only the number of selected packages, and leaves out the token and the APK path.
     */
    public String describe() {
        return "pkg=" + packageName
                + " uid=" + managerUid
                + " user=" + userId
                + " scope=" + (allClients ? "all" : "selected(" + selectedPackages.size() + ")")
                + " suppression=" + suppressionMode
                + " channel=" + requestedChannel;
    }

    /**
     * A null name counts as allowed. Otherwise the manager's own package, the permanent protected
     * set or the configurable allowlist qualifies.
     */
    public boolean isAllowed(String packageName) {
        if (packageName == null) return true;
        if (packageName.equals(this.packageName)) return true;
        if ("moe.shizuku.privileged.api".equals(packageName)) return true;
        if ("com.rosan.evmefen".equals(packageName)) return true;
        if (PERMANENT_PROTECTED_PACKAGES.contains(packageName)) return true;
        return allowlist.contains(packageName);
    }

    public boolean isSuppressionEnabled() {
        return !"off".equals(suppressionMode);
    }

    /**
     * Null or empty names never qualify. In "all" mode any other name is a target, in "targeted"
     * mode only selectedPackages are, and in "off" mode none are.
     */
    public boolean isSuppressionTarget(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        if ("all".equals(suppressionMode)) return true;
        if ("targeted".equals(suppressionMode)) return selectedPackages.contains(packageName);
        return false;
    }

    public File logFile() { return new File(stateDirectory(), "server.log"); }

    public int managerUid() { return managerUid; }

    public String packageName() { return packageName; }

    public Set<String> permanentProtectedPackages() { return PERMANENT_PROTECTED_PACKAGES; }

    public String requestedChannel() { return requestedChannel; }

    public Set<String> selectedPackages() { return selectedPackages; }

    /**
     * A null array clears the allowlist, since packageSnapshot(null) returns an empty set.
     */
    public synchronized void setAllowlist(String[] packages) {
        applyAllowlist(packages == null ? null : join(packages));
    }

    /**
     * If packageSnapshot throws, neither field changes. A reader running between the two writes
     * can see the new list together with the old allClients flag.
     */
    public synchronized void setScope(String[] packages, boolean allClients) {
        selectedPackages = packageSnapshot(packages == null ? null : join(packages));
        this.allClients = allClients;
    }

    /**
     * An unrecognized mode becomes "off", but the three strip and stop flags are stored anyway.
     */
    public synchronized void setSuppression(String mode, boolean accessibility,
                                            boolean overlay, boolean scripts) {
        suppressionMode = validSuppression(mode) ? mode : "off";
        stripAccessibility = accessibility;
        stripOverlay = overlay;
        stopScripts = scripts;
    }

    /**
     * stateFile and logFile both build on this, creating a new File on each call.
     */
    public File stateDirectory() { return new File(ServerConstants.STATE_DIRECTORY); }

    public File stateFile() { return new File(stateDirectory(), "state.json"); }

    public boolean stopScripts() { return stopScripts; }

    public boolean stripAccessibility() { return stripAccessibility; }

    public boolean stripOverlay() { return stripOverlay; }

    public String suppressionMode() { return suppressionMode; }

    public String token() { return token; }

    public int userId() { return userId; }
}
