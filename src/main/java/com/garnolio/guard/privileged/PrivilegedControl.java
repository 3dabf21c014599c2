/*
 * Binder stub that exposes the control operations of a privileged service only to the single
 * manager UID given at construction. Each IPC method first calls requireManager, which compares
 * Binder.getCallingUid with that UID and throws SecurityException on a mismatch. Some methods also
 * check the shape of their arguments before forwarding to the Host callback interface. status,
 * execute and selfRecovery clear the caller identity around the host call, so the host runs as the
 * service itself, and restore it in finally. The other methods call the host with the caller
 * identity still in place.
 */
package com.garnolio.guard.privileged;

import android.os.Binder;
import android.os.IBinder;

import com.garnolio.guard.CommandPolicy;
import com.garnolio.guard.IPrivilegedControl;

/**
 * 只接受管理端发起的控制 IPC。
 */
final class PrivilegedControl extends IPrivilegedControl.Stub {
    /** 控制操作的服务端语义宿主。 */
    private final Host host;
    /** 已由安装身份证明的管理端 UID。 */
    private final int managerUid;
    /** 管理端包名，仅用于错误说明。 */
    private final String managerPackage;

    /**
     * 创建绑定到特定管理端的控制接口。
     *
     * @param host          服务端控制宿主
     * @param managerUid    管理端 UID
     * @param managerPackage 管理端包名
     */
    public PrivilegedControl(Host host, int managerUid, String managerPackage) {
        this.host = host;
        this.managerUid = managerUid;
        this.managerPackage = managerPackage;
    }

    /**
     * 描述调用方来源。
     *
     * @return uid 和 pid
     */
    public static String describeCaller() {
        // Outside a binder transaction, Binder reports this process's own uid and pid.
        return "uid=" + Binder.getCallingUid() + " pid=" + Binder.getCallingPid();
    }

    /**
     * 确认当前调用来自安装时记录的管理端。
     *
     * @throws SecurityException 不是管理端 UID
     */
    private void requireManager() {
        // Only the uid is compared; managerPackage appears only in the error message.
        if (Binder.getCallingUid() != managerUid) {
            throw new SecurityException("只有 " + managerPackage + "（uid " + managerUid
                    + "）可以控制特权服务端");
        }
    }

    @Override
    public String status() {
        requireManager();
        // The token returned here must be passed back to restoreCallingIdentity so that later code
        // on this binder thread sees the real caller again.
        long identity = Binder.clearCallingIdentity();
        try {
            return host.statusJson();
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    @Override
    public String execute(String[] arguments) {
        requireManager();
        // Accepts 1 to 32 arguments; null or empty arrays are rejected before the host is called.
        if (arguments == null || arguments.length == 0 || arguments.length > 32) {
            throw new SecurityException("命令参数无效");
        }
        // 以服务端自身身份执行维护命令。
        long identity = Binder.clearCallingIdentity();
        try {
            return host.executeManager(arguments);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    @Override
    public void approve(String id, boolean allowed) {
        requireManager();
        // The id must be "perm-" or "cmd-" followed by 32 lowercase hex digits, for example "cmd-"
        // plus 32 zeros.
        if (id == null || !id.matches("(perm|cmd)-[0-9a-f]{32}")) {
            throw new SecurityException("审批标识无效");
        }
        // A false result from the host is only logged, so the caller gets no error for an unknown
        // or expired id.
        if (!host.approve(id, allowed)) {
            ServerLog.warn("无效或已过期的审批标识：" + id);
        }
    }

    @Override
    public void approveWithMode(String id, int mode) {
        requireManager();
        if (id == null || !id.matches("(perm|cmd)-[0-9a-f]{32}")) {
            throw new SecurityException("审批标识无效");
        }
        // Only modes 0 through 4 reach the host; the meaning of each mode is defined by the Host
        // implementation.
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3 && mode != 4) {
            throw new SecurityException("裁决档位无效：" + mode);
        }
        if (!host.approveMode(id, mode)) {
            ServerLog.warn("无效或已过期的审批标识：" + id);
        }
    }

    @Override
    public void notifyPackageChanged(String packageName, boolean added, boolean replaced) {
        requireManager();
        // Uses the package name rules from CommandPolicy.
        if (!CommandPolicy.isValidPackageName(packageName)) {
            throw new SecurityException("安装事件包名无效");
        }
        host.applyPackageChange(packageName, added, replaced);
    }

    @Override
    public void setAllowlist(String[] allowlist) {
        requireManager();
        host.applyAllowlist(allowlist);
    }

    @Override
    public void setScope(String[] scope, boolean strict) {
        requireManager();
        host.applyScope(scope, strict);
    }

    @Override
    public void setClientAccessEnabled(boolean enabled) {
        requireManager();
        host.setClientAccessEnabled(enabled);
    }

    @Override
    public void setSuppression(String level, boolean suppression, boolean declaration,
                               boolean autostart) {
        requireManager();
        if (!ServerEnvironment.validSuppression(level)) {
            throw new SecurityException("剥夺档位无效：" + level);
        }
        host.applySuppression(level, suppression, declaration, autostart);
    }

    @Override
    public String selfRecovery(String profile, IBinder cancel, boolean requestAutostart) {
        requireManager();
        // The cancel binder is passed to the host unchanged.
        long identity = Binder.clearCallingIdentity();
        try {
            return host.selfRecovery(profile, cancel, requestAutostart);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    @Override
    public void setClientPermission(String packageName, boolean allowed) {
        requireManager();
        if (!CommandPolicy.isValidPackageName(packageName)) {
            throw new SecurityException("应用包名无效");
        }
        host.setClientPermission(packageName, allowed);
    }

    @Override
    public boolean scheduleThreatDeletion(String fileKey, String componentId, String targetDigest,
                                          long delayMillis) {
        requireManager();
        // The host's result is returned directly to the manager.
        return host.scheduleThreatDeletion(fileKey, componentId, targetDigest, delayMillis);
    }

    @Override
    public void cancelThreatDeletion(String fileKey, boolean stopTracking) {
        requireManager();
        host.cancelThreatDeletion(fileKey, stopTracking);
    }

    @Override
    public void shutdown() {
        requireManager();
        // The host receives a fixed reason string.
        host.requestShutdown("管理端要求停止");
    }

    /**
     * 控制调用对应的宿主接口。
     */
    public interface Host {
        /** 返回状态文本。 */
        String statusJson();

        /** 执行维护命令。 */
        String executeManager(String[] arguments);

        /** 处理审批回复。 */
        boolean approve(String requestId, boolean allowed);

        /** 处理审批和裁决档位。 */
        boolean approveMode(String requestId, int decisionMode);

        /** 更新安装包事件。 */
        void applyPackageChange(String packageName, boolean installed, boolean replacing);

        /** 更新放行清单。 */
        void applyAllowlist(String[] packages);

        /** 更新受管包名。 */
        void applyScope(String[] packages, boolean strict);

        /** 更新客户端访问开关。 */
        void setClientAccessEnabled(boolean enabled);

        /** 更新剥夺档位。 */
        void applySuppression(String profile, boolean common, boolean christian, boolean autostart);

        /** 更新应用级权限。 */
        void setClientPermission(String packageName, boolean allowed);

        /** 安排威胁模型的精确目标删除。 */
        boolean scheduleThreatDeletion(
                String fileKey, String componentId, String targetDigest, long delayMillis);

        /** 取消威胁模型的精确目标删除。 */
        void cancelThreatDeletion(String fileKey, boolean stopTracking);

        /** 请求服务停止。 */
        void requestShutdown(String reason);

        /** 处理独立恢复流程。 */
        String selfRecovery(String actionProfile, IBinder cancelToken, boolean arm);
    }
}
