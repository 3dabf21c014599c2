/*
 * Keeps per-client allow or deny decisions for one manager package, user and store purpose in
 * memory, and mirrors them to one binary file whose name is built from those values. Every
 * constructor chains down to the six-argument one. That constructor validates the identity, on
 * Android first fixes the owner and mode of the directory and any existing file, and then calls
 * load. load installs the file's contents only if every header field and every record checks out;
 * otherwise the map stays empty. remember and revoke build a copy of the map, and persist writes
 * it to a temporary file, atomically moves that over the old file and only then installs the copy.
 */
package com.garnolio.guard.privileged;

import android.system.ErrnoException;
import android.system.StructStat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 保存客户端长期授权的最小状态文件。
 */
final class PermissionDecisionStore {
    /** 授权文件魔数，区分本服务数据格式。 */
    private static final int MAGIC = 0x4D535031;
    /** 最多保留的客户端决定数量。 */
    private static final int MAX_ENTRIES = 4096;
    /** 授权文件的体积上限。 */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    /** 持久化后的一条应用授权决定。 */
    public static final class Decision {
        /** 客户端 UID。 */
        final int uid;
        /** 签名身份。 */
        final String signature;
        /** true 为允许，false 为拒绝。 */
        final boolean allowed;

        /**
         * 建立一条客户端授权决定。
         *
         * @param uid      客户端 UID
         * @param signature 签名身份
         * @param allowed  是否允许
         */
        public Decision(int uid, String signature, boolean allowed) {
            // In this file a Decision is built only after validIdentity has passed, in remember
            // and in load.
            this.uid = uid;
            this.signature = signature;
            this.allowed = allowed;
        }
    }

    /** 管理端包名。 */
    private final String manager;
    /** 当前用户空间。 */
    private final int user;
    /** 授权持久化文件。 */
    private final File file;
    /** 授权目录归属规范化后记录的 dev/inode，用于发现目录被替换。 */
    private StructStat directoryIdentity;
    /** false 表示存储未通过安全核验，拒绝持久授权。 */
    private boolean storageUsable = true;
    /** true 表示按 Android 边界执行严格的归属和链接检查。 */
    private final boolean androidStorage;
    /** 当前内存中的授权副本。 */
    private Map<String, Decision> decisions = new LinkedHashMap<>();

    /**
     * 建立应用授权决定存储。
     *
     * @param environment 安装身份与状态目录
     */
    public PermissionDecisionStore(ServerEnvironment environment) {
        // The ServerEnvironment constructors pass androidStorage true, so prepareAndroidStorage
        // and the lstat-based checks run; the File-based constructors pass false. The store name
        // defaults to "permission-decisions".
        this(environment.stateDirectory(), environment.packageName(), environment.userId(), true);
    }

    /**
     * 建立指定用途的应用授权决定存储。
     *
     * @param environment 安装身份与状态目录
     * @param store 授权用途库名
     */
    public PermissionDecisionStore(ServerEnvironment environment, String store) {
        // installTime defaults to 0 through the five-argument constructor, so this overload throws
        // for "command-denials".
        this(environment.stateDirectory(), environment.packageName(), environment.userId(),
                true, store);
    }

    /**
     * 建立绑定管理端安装时间的指定用途授权决定存储。
     *
     * @param environment 安装身份与状态目录
     * @param store 授权用途库名
     * @param installTime 管理端安装时间
     */
    public PermissionDecisionStore(ServerEnvironment environment, String store,
            long installTime) {
        // installTime becomes part of the file name only for the "command-denials" store.
        this(environment.stateDirectory(), environment.packageName(), environment.userId(),
                true, store, installTime);
    }

    /**
     * 用指定状态路径建立授权决定存储。
     *
     * @param stateDirectory 测试或服务使用的用户状态目录，必须已经是规范路径
     * @param manager        管理端包名
     * @param user           用户空间
     */
    public PermissionDecisionStore(File stateDirectory, String manager, int user) {
        // With androidStorage false, nothing is prepared, persist skips normalizeAndroidFile, and
        // the verify methods keep only their path and file-type checks.
        this(stateDirectory, manager, user, false);
    }

    /**
     * 用指定状态路径、用途和管理端安装时间建立授权决定存储。
     *
     * @param stateDirectory 测试或服务使用的用户状态目录，必须已经是规范路径
     * @param manager        管理端包名
     * @param user           用户空间
     * @param store 授权用途库名
     * @param installTime 管理端安装时间，不能为负；拒绝库必须大于 0
     */
    public PermissionDecisionStore(File stateDirectory, String manager, int user,
            String store, long installTime) {
        this(stateDirectory, manager, user, false, store, installTime);
    }

    /**
     * 用指定状态路径和平台边界建立授权决定存储。
     *
     * @param stateDirectory 已规范化的用户状态目录
     * @param manager 管理端包名
     * @param user 用户空间
     * @param androidStorage true 表示按 Android 安装边界执行严格存储检查
     */
    private PermissionDecisionStore(File stateDirectory, String manager, int user,
            boolean androidStorage) {
        // Default purpose for plain client permission decisions.
        this(stateDirectory, manager, user, androidStorage, "permission-decisions");
    }

    /**
     * 打开指定用途的授权存储。
     *
     * @param stateDirectory 用户状态目录
     * @param manager 管理端包名
     * @param user 用户空间
     * @param androidStorage 是否启用 Android 严格文件检查
     * @param store 授权用途库名
     */
    private PermissionDecisionStore(File stateDirectory, String manager, int user,
            boolean androidStorage, String store) {
        // An installTime of 0 is accepted for the two non-denial stores and rejected for
        // "command-denials".
        this(stateDirectory, manager, user, androidStorage, store, 0L);
    }

    /**
     * 打开指定用途和安装身份的授权存储。
     *
     * @param stateDirectory 用户状态目录
     * @param manager 管理端包名
     * @param user 用户空间
     * @param androidStorage 是否启用 Android 严格文件检查
     * @param store 授权用途库名
     * @param installTime 管理端安装时间，非拒绝库允许 0
     */
    private PermissionDecisionStore(File stateDirectory, String manager, int user,
            boolean androidStorage, String store, long installTime) {
        // manager and user are written into the file header and the file name, so they are checked
        // before either is used.
        if (manager == null || !validPackage(manager) || user < 0) {
            throw new IllegalArgumentException("管理端授权存储身份无效");
        }
        // Only these three purpose names are accepted, which keeps the file name within a fixed
        // set of prefixes.
        if (!"permission-decisions".equals(store)
                && !"command-exemptions".equals(store)
                && !"command-denials".equals(store)) {
            throw new IllegalArgumentException("授权存储用途无效");
        }
        // Negative times are rejected for every store; the denial store also needs a value above
        // 0.
        if (installTime < 0
                || ("command-denials".equals(store) && installTime <= 0)) {
            throw new IllegalArgumentException("管理端安装身份无效");
        }
        this.manager = manager;
        this.user = user;
        this.androidStorage = androidStorage;
        // Example: store "command-denials", manager "a.b", user 0, installTime 5 gives
        // "command-denials-a.b-0-5.bin"; with store "permission-decisions" the same values give
        // "permission-decisions-a.b-0.bin".
        this.file = new File(stateDirectory, store + "-" + manager + "-" + user
                + ("command-denials".equals(store) ? "-" + installTime : "")
                + ".bin");
        // A failed preparation does not fail construction. It clears storageUsable, after which
        // load returns at once, lookup returns null and remember throws.
        if (androidStorage) {
            // 先固定目录和既有文件的归属与权限；失败时只停用持久授权。
            try {
                prepareAndroidStorage();
            } catch (IOException e) {
                storageUsable = false;
                ServerLog.warn("授权决定存储不可用，拒绝持久授权：" + e.getMessage());
            }
        }
        // Runs after manager and user are set, because load compares the file header against them.
        load();
    }

    /**
     * 读取磁盘授权状态；损坏文件不会拖垮开机权限服务。
     */
    private void load() {
        if (!storageUsable) {
            return;
        }
        // A missing file means no stored decisions, so the map stays empty.
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Records are parsed into a separate map, so a failure partway through never changes
        // decisions.
        Map<String, Decision> loaded = new LinkedHashMap<>();
        try {
            verifyDirectory();
            verifyRegularFile(file);
            // The size is checked without following links before any byte is read.
            if (Files.readAttributes(file.toPath(), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).size() > MAX_BYTES) {
                return;
            }
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                    Channels.newInputStream(Files.newByteChannel(file.toPath(),
                            StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))))) {
                // Header layout: int magic, UTF manager, int user. A file written for another
                // manager or user is ignored.
                if (input.readInt() != MAGIC || !manager.equals(input.readUTF())
                        || input.readInt() != user) {
                    return;
                }
                // A negative count or one above MAX_ENTRIES rejects the file before any records
                // are read.
                int count = input.readInt();
                if (count < 0 || count > MAX_ENTRIES) {
                    return;
                }
                // Record layout: UTF package, int uid, UTF signature, one byte. This matches what
                // persist writes, where writeBoolean stores 1 or 0.
                for (int index = 0; index < count; index++) {
                    String packageName = input.readUTF();
                    int uid = input.readInt();
                    String signature = input.readUTF();
                    int allowedRaw = input.readUnsignedByte();
                    // Any other byte value rejects the whole file, not just this record.
                    if (allowedRaw != 0 && allowedRaw != 1) {
                        return;
                    }
                    boolean allowed = allowedRaw == 1;
                    // put returns the earlier value for a repeated package name, so a duplicate
                    // also rejects the file.
                    if (!validIdentity(packageName, uid, signature)
                            || loaded.put(packageName, new Decision(uid,
                                    signature, allowed)) != null) {
                        return;
                    }
                }
                // Trailing bytes after the last record reject the file.
                if (input.read() != -1) {
                    return;
                }
                // The directory is checked again after reading, so contents read from a directory
                // whose identity has changed are not installed.
                verifyDirectory();
                decisions = loaded;
            }
        } catch (IOException | RuntimeException ignored) {
            // 未能完整解析的状态一律不信任，保留空白授权视图。
        }
    }

    /**
     * 记录或覆盖一条已通过真实管理端确认的长期授权。
     *
     * @param packageName 客户端包名
     * @param uid         客户端 UID
     * @param signature   签名身份
     * @param allowed     是否允许
     * @throws IOException 状态无法安全持久化
     */
    public synchronized void remember(String packageName, int uid, String signature,
            boolean allowed)
            throws IOException {
        // Identity is validated before the storage check, so invalid input throws the identity
        // error even when storage is unusable.
        if (!validIdentity(packageName, uid, signature)) {
            throw new IOException("客户端授权身份无效");
        }
        if (!storageUsable) {
            throw new IOException("授权决定存储权限未通过安全核验");
        }
        // Changes go into a copy; decisions changes only if persist completes.
        Map<String, Decision> next = new LinkedHashMap<>(decisions);
        next.put(packageName, new Decision(uid, signature, allowed));
        // Overwriting an existing package keeps the size the same. A new package added to 4096
        // entries gives 4097 and throws.
        if (next.size() > MAX_ENTRIES) {
            throw new IOException("授权决定数量超过上限");
        }
        persist(next);
    }

    /**
     * 撤销指定客户端的授权决定并原子写入持久状态。
     *
     * @param packageName 客户端包名
     * @throws IOException 授权状态不安全或无法持久化
     */
    public synchronized void revoke(String packageName) throws IOException {
        // An unknown package returns without touching disk, even when storage is unusable.
        if (!decisions.containsKey(packageName)) {
            return;
        }
        if (!storageUsable) {
            throw new IOException("授权决定存储不可用");
        }
        Map<String, Decision> next = new LinkedHashMap<>(decisions);
        next.remove(packageName);
        persist(next);
    }

    /**
     * 清除应用授权状态。
     */
    public synchronized void clear() {
        // The in-memory map is cleared even if the delete fails; that failure is only logged.
        decisions.clear();
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException exception) {
            ServerLog.warn("授权决定清理失败：" + exception.getMessage());
        }
    }

    /**
     * 除非已记录的决定与给定身份完全一致，否则撤销该客户端的决定。
     *
     * @param packageName 客户端包名
     * @param uid 客户端 UID
     * @param signature 签名身份
     * @throws IOException 授权状态不安全或无法持久化
     */
    public synchronized void revokeExcept(String packageName, int uid,
            String signature) throws IOException {
        Decision decision = decisions.get(packageName);
        // A record is kept only when both uid and signature match. Absence or any mismatch goes to
        // revoke, which does nothing for an absent package.
        if (decision != null && decision.uid == uid && decision.signature.equals(signature)) {
            return;
        }
        revoke(packageName);
    }

    /**
     * 是否存在与当前身份一致的持久授权。
     *
     * @param packageName 客户端包名
     * @param uid         客户端 UID
     * @param signature   签名身份
     * @return true 为允许，false 为拒绝，null 为无记录
     */
    public synchronized Boolean lookup(String packageName, int uid, String signature) {
        // Unusable storage and invalid input both give null, the same result as having no record.
        if (!storageUsable || !validIdentity(packageName, uid, signature)) {
            return null;
        }
        Decision decision = decisions.get(packageName);
        // A record under this package with another uid or signature counts as no record, not as a
        // denial.
        if (decision == null || decision.uid != uid
                || !decision.signature.equals(signature)) {
            return null;
        }
        return decision.allowed;
    }

    /**
     * 返回当前用途存储已有记录的客户端包名快照。
     *
     * @return 包名集合
     */
    public synchronized Set<String> packages() {
        // Returns a copy, so callers can iterate over it without holding this object's lock.
        return new HashSet<String>(decisions.keySet());
    }

    /**
     * 先在规范目录内生成完整文件，再必要归属固定后原子替换旧授权状态。
     */
    private void persist(Map<String, Decision> next) throws IOException {
        // Creates the state directory if it is missing.
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("授权决定目录不可写");
        }
        verifyDirectory();
        verifyRegularFile(file);
        // The temporary file is created in the same directory, so the later ATOMIC_MOVE stays
        // within one file system.
        File temporary = File.createTempFile("permission-decision-", ".tmp", parent);
        FileChannel channel = null;
        try {
            verifyRegularFile(temporary);
            channel = FileChannel.open(temporary.toPath(),
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            try (DataOutputStream output = new DataOutputStream(Channels.newOutputStream(channel))) {
                // Same layout that load expects: header, count, then one record per map entry in
                // iteration order.
                output.writeInt(MAGIC);
                output.writeUTF(manager);
                output.writeInt(user);
                output.writeInt(next.size());
                for (Map.Entry<String, Decision> entry : next.entrySet()) {
                    Decision decision = entry.getValue();
                    output.writeUTF(entry.getKey());
                    output.writeInt(decision.uid);
                    output.writeUTF(decision.signature);
                    output.writeBoolean(decision.allowed);
                }
                // flush and then force(true) put the contents and metadata on disk before the
                // rename makes the new file visible.
                output.flush();
                channel.force(true);
            }
            // Closing here and setting channel to null keeps the finally block from closing it a
            // second time.
            channel.close();
            channel = null;
            // The size is known only after writing; an oversized result throws, and the finally
            // block removes the temporary file.
            if (Files.readAttributes(temporary.toPath(), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).size() > MAX_BYTES) {
                throw new IOException("授权决定文件超过上限");
            }
            // On Android the new file gets its owner and mode fixed before it replaces the old
            // one.
            if (androidStorage) {
                normalizeAndroidFile(temporary, false);
            }
            // Checked again just before the move, because time has passed since the checks before
            // createTempFile.
            verifyDirectory();
            verifyRegularFile(file);
            // REPLACE_EXISTING lets the move overwrite the current file.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            verifyDirectory();
            verifyRegularFile(file);
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // 传播真实异常。
                }
            }
            // After a successful move the temporary path no longer exists, so the delete does
            // nothing; after a failure it removes the partial file.
            verifyDirectory();
            Files.deleteIfExists(temporary.toPath());
        }
        // The new map is installed only after the file is in place.
        decisions = next;
    }

    /**
     * 规范化真实 Android 授权目录和已有的授权文件。
     *
     * 目录经 file descriptor 规范化后记录其 dev/inode，供后续判断目录是否仍是校验对象。
     */
    private void prepareAndroidStorage() throws IOException {
        // The directory is checked first; an existing file is then normalized only after the
        // directory's identity has been recorded.
        File target = file.getParentFile().getAbsoluteFile();
        if (!target.equals(target.getCanonicalFile())
                || Files.isSymbolicLink(target.toPath())) {
            throw new IOException("授权决定目录不是规范路径");
        }
        // Records directoryIdentity, which the verifyDirectory call on the next line compares
        // against.
        normalizeAndroidFile(target, true);
        verifyDirectory();
        if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            verifyRegularFile(file);
            normalizeAndroidFile(file, false);
        }
    }

    /** 要求 root 或 shell(2000) 归属，并将归属和权限收紧为 shell 所有。 */
    private void normalizeAndroidFile(File target, boolean directory) throws IOException {
        FileDescriptor fd = null;
        try {
            // O_NOFOLLOW makes the open fail on a symbolic link, and O_NONBLOCK keeps the open
            // from waiting on a FIFO before fstat can reject it.
            int flags = android.system.OsConstants.O_RDONLY
                    | android.system.OsConstants.O_NOFOLLOW
                    | android.system.OsConstants.O_CLOEXEC
                    | android.system.OsConstants.O_NONBLOCK;
            fd = android.system.Os.open(target.getAbsolutePath(), flags, 0);
            // fstat on the open descriptor makes the checks and the later fchown and fchmod act on
            // the same object.
            StructStat status = android.system.Os.fstat(fd);
            // With && binding tighter than ||, this rejects an owner other than uid 0 or 2000, a
            // directory target that is not a directory, and a file target that is not a regular
            // file or has more than one link.
            if ((status.st_uid != 0 && status.st_uid != 2000
                    || directory && !android.system.OsConstants.S_ISDIR(status.st_mode)
                    || !directory
                    && (!android.system.OsConstants.S_ISREG(status.st_mode)
                    || status.st_nlink != 1))) {
                throw new IOException("授权决定存储归属无效");
            }
            // As root, the owner becomes 2000:2000, with mode 0771 for the directory or 0660 for
            // the file.
            if (android.os.Process.myUid() == 0) {
                android.system.Os.fchown(fd, 2000, 2000);
                android.system.Os.fchmod(fd, directory ? 0771 : 0660);
            } else if (android.os.Process.myUid() == 2000) {
                if (status.st_uid == 2000) {
                    android.system.Os.fchmod(fd, directory ? 0771 : 0660);
                }
            } else {
                throw new IOException("当前身份不能管理特权授权存储");
            }
            if (directory) {
                // Taken after fchown and fchmod; those calls do not change st_dev or st_ino.
                directoryIdentity = android.system.Os.fstat(fd);
            }
        } catch (android.system.ErrnoException exception) {
            throw new IOException("授权决定存储权限迁移失败", exception);
        } finally {
            if (fd != null) {
                try {
                    android.system.Os.close(fd);
                } catch (ErrnoException ignored) {
                    // 原始错误已能说明安全边界失败。
                }
            }
        }
    }

    /** 检查身份合法。 */
    private boolean validIdentity(String packageName, int uid, String signature) {
        // The user is the uid divided by 100000. For example, user 10 with uid 1010123 gives
        // 1010123 / 100000 = 10, which passes. The signature is one to sixteen 64-digit lowercase
        // hex groups joined by colons.
        return validPackage(packageName) && uid >= 10000 && uid / 100000 == user
                && signature != null && signature.matches("[0-9a-f]{64}(?::[0-9a-f]{64}){0,15}");
    }

    /** 检查包名安全。 */
    private static boolean validPackage(String packageName) {
        // The regex needs at least one dot, and the first character must be a letter.
        return packageName != null && packageName.length() <= 255
                && packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }

    /** 授权目录必须是规范路径而非符号链接；Android 上还须仍是已记录的同一目录。 */
    private void verifyDirectory() throws IOException {
        File directory = file.getParentFile().getAbsoluteFile();
        // If any path component is a link, the canonical form differs from the absolute one and
        // this check fails.
        if (!directory.equals(directory.getCanonicalFile())
                || Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("授权决定目录不是规范路径");
        }
        if (!androidStorage) {
            return;
        }
        try {
            android.system.StructStat current =
                    android.system.Os.lstat(directory.getPath());
            // directoryIdentity is null when preparation did not get that far, so every check on
            // Android then fails.
            if (directoryIdentity == null
                    || current.st_dev != directoryIdentity.st_dev
                    || current.st_ino != directoryIdentity.st_ino) {
                throw new IOException("授权决定目录身份已变化");
            }
        } catch (android.system.ErrnoException exception) {
            throw new IOException("无法核验授权决定目录", exception);
        }
    }

    /** 授权文件本身若已存在，必须是普通文件而不能是特殊对象或链接。 */
    private void verifyRegularFile(File target) throws IOException {
        // Comparing the canonical path with the absolute path catches links anywhere in the path,
        // not just at the final component.
        if (!target.getAbsoluteFile().equals(target.getCanonicalFile())
                || Files.isSymbolicLink(target.toPath())) {
            throw new IOException("授权决定文件不能是符号链接");
        }
        if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("授权决定路径不是普通文件");
        }
        // A missing file passes, so persist can create the first file.
        if (!androidStorage
                || !Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            android.system.StructStat status =
                    android.system.Os.lstat(target.getAbsolutePath());
            // With && binding tighter than ||, this rejects a link count other than 1, or an owner
            // that is neither uid 0 nor 2000.
            if (status.st_nlink != 1 || status.st_uid != 0
                    && status.st_uid != 2000) {
                throw new IOException("授权决定文件归属或链接数无效");
            }
        } catch (android.system.ErrnoException exception) {
            throw new IOException("无法核验授权决定文件", exception);
        }
    }
}
