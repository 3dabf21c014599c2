/*
 * Turns a Binder caller's uid and claimed package name into an Identity by checking the uid's
 * Android user, its package list, its install records and its signing certificates, and throws
 * SecurityException at the first mismatch. Each package's signing fingerprint is pinned the first
 * time it is seen, so later calls must present the same fingerprint until noteInstallation or
 * invalidate drops the pin. candidates takes a package inventory at most every five seconds, and
 * installedUid, isSystem and providerAuthority read that inventory. Install stamps are tracked,
 * and a changed or vanished stamp clears that package's pin and label and queues its name for
 * drainChanges.
 */
package com.garnolio.guard.privileged;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.garnolio.guard.CommandPolicy;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 客户端身份解析：把一个 Binder 调用者（uid + 自称包名）解析为已校验的客户端身份。
 * 校验链：非应用 UID 拒绝 → 越界用户拒绝 → 拒绝官方 Shizuku / Evmefen → 自称包名与 UID 不一致拒绝
 * → 安装身份校验 → 签名锚定（首次记录指纹、之后必须一致）。
 *
 * <p>同时缓存已安装应用清单、签名指纹、标签与安装戳（uid + firstInstallTime）；安装戳变化或应用消失时
 * 清除相关缓存并记入变更集合，由 {@link #drainChanges} 取出。
 */
final class ClientRegistry {

    static final String V3_SUPPORT_METADATA = "moe.shizuku.client.V3_SUPPORT";
    static final String MANAGER_PERMISSION = "moe.shizuku.manager.permission.MANAGER";
    static final String OFFICIAL_MANAGER = "moe.shizuku.privileged.api";
    static final String EVMEFEN_MANAGER = "com.rosan.evmefen";
    static final String PROVIDER_SUFFIX = ".shizuku";
    static final String EXTRA_BINDER = "moe.shizuku.privileged.api.intent.extra.BINDER";

    private final Context context;
    private final PackageManager packages;
    private final int userId;
    private final int managerUid;
    private final String managerPackage;
    /**
     * Package name to its sorted SHA-256 fingerprint string; filled by putIfAbsent in identify and
     * emptied for a package whose stamp changes or that is invalidated.
     */
    private final Map<String, String> pinned = new ConcurrentHashMap<>();
    /**
     * Display labels cached by label, including the package-name fallback when the lookup fails.
     */
    private final Map<String, String> labels = new ConcurrentHashMap<>();
    /**
     * Package name to its stamp "uid:firstInstallTime"; comparing against this map is how
     * reinstalls are detected.
     */
    private final Map<String, String> installations = new ConcurrentHashMap<>();
    private final Set<String> changed = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole by candidates and never mutated, so lock-free readers see either the old
     * snapshot or the new one.
     */
    private volatile Map<String, PackageInfo> inventory = Collections.emptyMap();
    private volatile List<String> candidateCache = Collections.emptyList();
    /**
     * elapsedRealtime in ms of the last successful scan; 0 forces the next candidates call to
     * rescan.
     */
    private volatile long inventoryAt;

    public ClientRegistry(Context context, int userId, int managerUid, String managerPackage) {
        this.context = context;
        this.packages = context.getPackageManager();
        this.userId = userId;
        this.managerUid = managerUid;
        this.managerPackage = managerPackage;
    }

    public Context context() {
        return context;
    }

    /** 调用者 UID 是否为 manager。 */
    public boolean isManagerUid(int uid) {
        return uid == managerUid;
    }

    /** 给定包名是否为 manager 自身。 */
    public boolean isOwnPackage(String pkg) {
        return managerPackage.equals(pkg);
    }

    /** 校验并把 (uid, pkg) 解析为已信任身份；失败抛出 SecurityException。 */
    public Identity identify(int uid, String pkg) {
        if (uid < Process.FIRST_APPLICATION_UID) {
            throw new SecurityException("调用者不是应用进程（uid=" + uid + "）");
        }
        // A uid encodes its Android user as uid / 100000, so uid 1010123 belongs to user 10 and is
        // refused when userId is 0.
        if (uid / 100000 != userId) {
            throw new SecurityException("调用者不属于当前 Android 用户");
        }
        String[] names = packages.getPackagesForUid(uid);
        if (names == null || names.length == 0) {
            throw new SecurityException("无法解析调用者包名");
        }
        // Sorting makes the default package below independent of the order the platform returns
        // names in.
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        // Any one of these packages sharing the uid is enough to refuse the whole uid.
        for (String name : list) {
            if (OFFICIAL_MANAGER.equals(name) || EVMEFEN_MANAGER.equals(name)) {
                throw new SecurityException("不与官方 Shizuku / Evmefen 竞争服务端位置");
            }
        }
        // A null or empty claim falls back to the first sorted name, e.g. ["b.app", "a.app"]
        // selects "a.app".
        String selected = pkg == null || pkg.isEmpty() ? list.get(0) : pkg;
        if (!list.contains(selected)) {
            throw new SecurityException("自称包名与调用者 UID 不一致");
        }
        String signature = null;
        boolean system = false;
        List<String> stamps = new ArrayList<>();
        // Every package sharing the uid is checked, not only the selected one.
        for (String name : list) {
            final PackageInfo pi;
            try {
                pi = packages.getPackageInfo(name, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new SecurityException("客户端已卸载", e);
            }
            // Catches a package reinstalled under a different uid between getPackagesForUid and
            // this lookup.
            if (pi.applicationInfo == null || pi.applicationInfo.uid != uid) {
                throw new SecurityException("客户端安装身份已变化");
            }
            // Recording the stamp before the pin check means a reinstall first drops the old pin,
            // so the new signature is pinned instead of rejected.
            noteInstallation(name, stamp(pi));
            String current = signatureOf(name);
            // putIfAbsent pins atomically, so concurrent first calls for the same package agree on
            // one fingerprint.
            String old = pinned.putIfAbsent(name, current);
            if (old != null && !old.equals(current)) {
                throw new SecurityException("客户端签名与登记记录不一致：" + name);
            }
            if (signature == null) {
                signature = current;
            } else if (!signature.equals(current)) {
                throw new SecurityException("同 UID 应用的签名不一致：" + name);
            }
            // One entry per package, combined with the uid into the authorization key.
            stamps.add(name + ":" + pi.firstInstallTime + ":" + current);
            // The identity counts as system if any package sharing the uid does.
            system |= isSystem(name);
        }
        boolean named = uid == managerUid || managerPackage.equals(selected);
        return new Identity(uid, selected, Collections.unmodifiableList(list),
                signature, InstallationIdentity.key(uid, stamps), named, system, label(selected));
    }

    /**
     * Returns the sorted names of packages in this user that export a provider matching their own
     * name plus PROVIDER_SUFFIX, and refreshes the inventory and stamps as a side effect.
     */
    public synchronized List<String> candidates() {
        long now = SystemClock.elapsedRealtime();
        // With a scan at 12000 ms, a call at 16999 returns the cache and a call at 17000 rescans.
        if (inventoryAt != 0 && now - inventoryAt < 5_000) {
            return candidateCache;
        }
        List<PackageInfo> installed;
        try {
            installed = packages.getInstalledPackages(
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        } catch (Throwable e) {
            ServerLog.warn("无法枚举已安装应用：" + SystemContexts.rootCause(e));
            // inventoryAt stays unchanged on failure, so the next call tries again.
            return candidateCache;
        }
        if (installed == null) return candidateCache;
        List<String> result = new ArrayList<>();
        Map<String, PackageInfo> snapshot = new HashMap<>();
        for (PackageInfo pi : installed) {
            if (pi == null || pi.packageName == null || pi.applicationInfo == null) continue;
            if (pi.applicationInfo.uid / 100000 != userId) continue;
            snapshot.put(pi.packageName, pi);
            // Each scan refreshes the stamp of every package, so a scan also detects reinstalls.
            noteInstallation(pi.packageName, stamp(pi));
            // Packages without providers still enter the snapshot so the other lookups can use
            // them.
            if (pi.providers == null) continue;
            String expected = pi.packageName + PROVIDER_SUFFIX;
            for (ProviderInfo provider : pi.providers) {
                if (provider != null && provider.authority != null
                        && ProviderAuthorities.contains(provider.authority, expected)
                        && provider.exported) {
                    result.add(pi.packageName);
                    // break adds a package at most once even if several providers match.
                    break;
                }
            }
        }
        Collections.sort(result);
        // 已不在当前清单中的应用视为消失
        for (String name : new ArrayList<>(installations.keySet())) {
            if (!snapshot.containsKey(name)) {
                invalidate(name);
            }
        }
        inventory = Collections.unmodifiableMap(snapshot);
        candidateCache = Collections.unmodifiableList(result);
        // Set after the invalidate calls above, so their reset to 0 does not force an immediate
        // rescan.
        inventoryAt = now;
        return candidateCache;
    }

    /**
     * Only forces a rescan on the next candidates call; pins, labels and stamps are kept.
     */
    public synchronized void refreshInventory() {
        inventoryAt = 0;
    }

    /**
     * Prefers the inventory snapshot, which can be up to one scan old, and returns -1 when the
     * package is not installed.
     */
    public int installedUid(String pkg) {
        PackageInfo cached = inventory.get(pkg);
        if (cached != null && cached.applicationInfo != null) {
            return cached.applicationInfo.uid;
        }
        try {
            return packages.getApplicationInfo(pkg, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public boolean isInstalled(String pkg) {
        try {
            return packages.getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A package with no ApplicationInfo, or one flagged as system or as an updated system app,
     * counts as system.
     */
    public boolean isSystem(String pkg) {
        try {
            PackageInfo cached = inventory.get(pkg);
            ApplicationInfo application = cached != null
                    ? cached.applicationInfo
                    : packages.getApplicationInfo(pkg, 0);
            return application == null
                    || (application.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The cached value, even the package-name fallback, stays until a stamp change or invalidate
     * removes it.
     */
    public String label(String pkg) {
        String cached = labels.get(pkg);
        if (cached != null) {
            return cached;
        }
        String printed = pkg;
        try {
            ApplicationInfo application = packages.getApplicationInfo(pkg, 0);
            CharSequence label = packages.getApplicationLabel(application);
            if (label != null && label.length() > 0) {
                printed = label.toString();
            }
        } catch (Throwable ignored) {}
        labels.put(pkg, printed);
        return printed;
    }

    /**
     * Unlike stamp, this string includes lastUpdateTime, so an update changes it; an uninstalled
     * package or one without ApplicationInfo gives "".
     */
    public String deletionIdentity(String pkg) {
        try {
            PackageInfo info = packages.getPackageInfo(pkg, 0);
            if (info.applicationInfo == null) return "";
            return pkg + '|' + info.applicationInfo.uid + '|' + info.firstInstallTime + '|' + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Reports whether pkg has been granted MANAGER_PERMISSION.
     */
    public boolean holdsManagerPermission(String pkg) {
        try {
            int status = packages.checkPermission(MANAGER_PERMISSION, pkg);
            return status == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Synchronized on the same monitor as noteInstallation and invalidate, so no name is added
     * between the copy and the clear and then lost.
     */
    public synchronized Set<String> drainChanges() {
        Set<String> result = new HashSet<>(changed);
        changed.clear();
        return result;
    }

    public int pinnedCount() {
        return pinned.size();
    }

    /**
     * Uses the same sorted-first rule as identify's default, but without the user check.
     */
    public String packageOf(int uid) {
        if (uid < Process.FIRST_APPLICATION_UID) return null;
        String[] names = packages.getPackagesForUid(uid);
        if (names == null || names.length == 0) return null;
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list.get(0);
    }

    /**
     * Runs the full identify chain, so it can throw SecurityException; returns null when the
     * package is not installed.
     */
    public Identity installedIdentity(String pkg) {
        try {
            ApplicationInfo application = packages.getPackageInfo(pkg, 0).applicationInfo;
            return application == null ? null : identify(application.uid, pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns an empty list for non-application or other-user uids; the names are not sorted.
     */
    public List<String> packagesForUid(int uid) {
        if (uid < Process.FIRST_APPLICATION_UID || uid / 100000 != userId) return Collections.emptyList();
        String[] names = packages.getPackagesForUid(uid);
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }

    /**
     * Returns the recorded stamp when there is one; otherwise looks the package up live and
     * records it, and returns null for missing or other-user packages.
     */
    public String installationStamp(String pkg) {
        String known = installations.get(pkg);
        if (known != null) return known;
        try {
            PackageInfo info = packages.getPackageInfo(pkg, 0);
            if (info.applicationInfo == null || info.applicationInfo.uid / 100000 != userId) {
                return null;
            }
            String stamp = stamp(info);
            noteInstallation(pkg, stamp);
            return stamp;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 记录安装戳；与旧值不同时清除该包的签名与标签缓存并记为变更。 */
    private synchronized void noteInstallation(String pkg, String stamp) {
        String old = installations.put(pkg, stamp);
        if (old != null && !old.equals(stamp)) {
            pinned.remove(pkg);
            labels.remove(pkg);
            changed.add(pkg);
        }
    }

    /**
     * uid 10123 with firstInstallTime 555 gives "10123:555".
     */
    private static String stamp(PackageInfo info) {
        return info.applicationInfo.uid + ":" + info.firstInstallTime;
    }

    /**
     * Drops every cached fact about pkg, marks the inventory stale and reports the package as
     * changed.
     */
    public synchronized void invalidate(String pkg) {
        inventoryAt = 0;
        pinned.remove(pkg);
        labels.remove(pkg);
        installations.remove(pkg);
        changed.add(pkg);
    }

    /**
     * Returns the expected authority, the package name plus PROVIDER_SUFFIX, only if an exported
     * provider of pkg matches it; otherwise returns null.
     */
    public String providerAuthority(String pkg) {
        if (pkg == null || !CommandPolicy.isValidPackageName(pkg)) {
            return null;
        }
        try {
            PackageInfo cached = inventory.get(pkg);
            PackageInfo info = cached != null ? cached : packages.getPackageInfo(pkg,
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            if (info == null || info.providers == null) {
                return null;
            }
            String expected = pkg + PROVIDER_SUFFIX;
            for (ProviderInfo provider : info.providers) {
                if (provider != null && ProviderAuthorities.contains(provider.authority, expected)
                        && provider.exported) {
                    return expected;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 所有 APK 签名证书的 SHA-256 十六进制指纹，排序后以冒号连接。 */
    private String signatureOf(String pkg) {
        try {
            final Signature[] signatures;
            // API 28 and later read the current APK signers from signingInfo; older releases use
            // the deprecated signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = packages.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info == null || info.signingInfo == null) {
                    throw new SecurityException("无法确认签名");
                }
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = packages.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                signatures = info == null ? null : info.signatures;
            }
            if (signatures == null || signatures.length == 0) {
                throw new SecurityException("缺少签名");
            }
            List<String> hashes = new ArrayList<>();
            // digest() resets the MessageDigest after each call, so one instance serves every
            // certificate.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                byte[] bytes = digest.digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder(bytes.length * 2);
                for (byte b : bytes) {
                    // Masking gives 0 to 255, so each byte prints as exactly two lowercase hex
                    // digits.
                    hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                hashes.add(hex.toString());
            }
            // Sorting makes the fingerprint independent of certificate order, so the same signer
            // set always yields the same pinned string.
            Collections.sort(hashes);
            return String.join(":", hashes);
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable e) {
            throw new SecurityException("无法确认客户端签名：" + SystemContexts.rootCause(e));
        }
    }

    /** 一次调用解析出的不可变身份快照。 */
    public static final class Identity {
        final int uid;
        final String pkg;
        final List<String> packages;
        final String signature;
        final String authorizationKey;
        final boolean manager;
        final boolean system;
        final String label;

        public Identity(int uid, String pkg, List<String> packages, String signature,
                        String authorizationKey, boolean manager, boolean system, String label) {
            this.uid = uid;
            this.pkg = pkg;
            this.packages = packages;
            this.signature = signature;
            this.authorizationKey = authorizationKey;
            this.manager = manager;
            this.system = system;
            this.label = label;
        }

        @Override
        public String toString() {
            return pkg + "/" + uid;
        }
    }
}
