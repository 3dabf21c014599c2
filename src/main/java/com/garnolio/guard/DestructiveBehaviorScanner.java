/*
 * Statically scans an installed package's DEX bytecode for destructive patterns and passes the
 * resulting facts to a native core for a profile. scanPackage takes the component class names from
 * the manifest data, reads every top-level classes*.dex of the base and split APKs within size,
 * count and time limits, and builds one Node per method with code that records its callees,
 * API-use flags and a per-register taint for sensitive storage roots. It then walks the call graph
 * from lifecycle entry points, and from crash handlers, to derive the facts. checkDeadline runs
 * throughout, and every exceeded limit throws IOException instead of giving a partial result.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and a static nested class; being abstract keeps it from being
 * instantiated.
 */
abstract class DestructiveBehaviorScanner {
    /**
     * A single budget for one scanPackage call, shared by parsing, graph walks and the native
     * call, since the deadline is computed once at the start.
     */
    private static final long DEFAULT_CHECK_BUDGET_MS = 6000;
    /**
     * dexFiles is never reset between APKs, so a seventh classes*.dex anywhere across the base and
     * split APKs fails the whole scan.
     */
    private static final int MAX_DEX_COUNT = 6;
    /**
     * Counted per APK, because the entries counter restarts for each zip, and it covers every
     * entry, not just DEX files.
     */
    private static final int MAX_DEX_ENTRIES = 50000;
    /**
     * 12 MiB, or 12,582,912 bytes, checked for each DEX entry against both its declared size and
     * the bytes actually decompressed.
     */
    private static final long MAX_DEX_TOTAL_BYTES = 12L * 1024L * 1024L;
    /**
     * Counts every method, including abstract and native ones without code, because the increment
     * comes before the null-implementation check.
     */
    private static final int MAX_METHOD_COUNT = 40000;
    private static final int MAX_INSTRUCTION_COUNT = 1_200_000;
    /**
     * Checked right after each callee is added, so the scan fails on the 257th entry recorded for
     * one method.
     */
    private static final int MAX_CALLEES_PER_METHOD = 256;
    /**
     * Bounds the BFS queue length in collectReachable, not the size of the reachable set.
     */
    private static final int MAX_REACHABLE_METHODS = 100000;
    /**
     * Once 24 distinct samples are kept, further matches are dropped silently rather than failing
     * the scan.
     */
    private static final int MAX_DEX_SENSITIVE_SAMPLES = 24;

    /**
     * One Node per method with code, keyed by methodKey; the inherited callees, allocatedTypes,
     * foregroundLaunch, queriesRunningApps and killsBackgroundProcesses members are filled in the
     * same bytecode pass.
     */
    public static final class Node extends ForegroundAttackPolicy.Calls {
        /**
         * Keys of callees invoked with at least one argument register, receiver included, that
         * held a sensitive-root taint at the call.
         */
        public final HashSet<String> taintedCallees = new HashSet<>();
        /**
         * Class descriptors of objects passed to Thread.setDefaultUncaughtExceptionHandler, known
         * only when the argument register was filled by NEW_INSTANCE earlier in the same method.
         */
        public final HashSet<String> crashHandlerTypes = new HashSet<>();
        /**
         * listsFiles, deletesFiles and callsItself together mark a method as a recursive-delete
         * candidate; each flag is OR-accumulated over all invokes in the method.
         */
        public boolean listsFiles;
        public boolean deletesFiles;
        public boolean callsItself;
        public boolean writesWallpaper;
        /**
         * setsAlarm, killsProcess and createsPendingActivity are only judged together, over
         * everything reachable from a crash handler.
         */
        public boolean setsAlarm;
        public boolean killsProcess;
        public boolean createsPendingActivity;
        public boolean startsActivity;
    }

    /**
     * Either returns a complete result or throws IOException: in pure mode, on any exceeded limit,
     * on timeout or interrupt, or when the native core reports failure.
     */
    public static JSONObject scanPackage(Context context, PackageInfo info)
            throws IOException, JSONException {
        // Checked before any file is opened, so pure mode costs no parsing at all.
        if (PureModePolicy.isPureModeEnabled(context)) {
            throw new IOException("纯净模式不进行 DEX 行为分析");
        }
        // elapsedRealtime is monotonic, so changing the wall clock cannot stretch or shrink the
        // budget.
        long deadline = SystemClock.elapsedRealtime() + DEFAULT_CHECK_BUDGET_MS;
        HashMap<String, Node> nodes = new HashMap<>();
        HashSet<String> entryPoints = new HashSet<>();
        HashSet<String> crashHandlers = new HashSet<>();
        HashSet<String> threadRunners = new HashSet<>();
        HashSet<String> componentTypes = new HashSet<>();

        ApplicationInfo app = info.applicationInfo;
        if (app == null) throw new IOException("应用信息不可读取");
        // Manifest names may be relative; toClassDescriptor turns them into descriptors such as
        // Lcom/x/Main; to match ClassDef.getType().
        if (app.className != null) {
            componentTypes.add(toClassDescriptor(app.className, info.packageName));
        }
        if (info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                componentTypes.add(toClassDescriptor(activity.name, info.packageName));
            }
        }
        if (info.services != null) {
            for (ServiceInfo service : info.services) {
                componentTypes.add(toClassDescriptor(service.name, info.packageName));
            }
        }

        // Base APK first, then splits; all of them feed one nodes map, so a call from one split
        // into a class of another still resolves during graph walks.
        ArrayList<String> apkPaths = new ArrayList<>();
        apkPaths.add(app.sourceDir);
        if (app.splitSourceDirs != null) Collections.addAll(apkPaths, app.splitSourceDirs);
        // Insertion-ordered and duplicate-free, so the reported words keep their first-seen order.
        Set<String> dexSensitiveWords = new LinkedHashSet<>();
        int dexFiles = 0;
        int methodCount = 0;
        int instructions = 0;

        for (String path : apkPaths) {
            // try-with-resources closes each APK even when a limit or deadline check throws
            // midway.
            try (ZipFile zip = new ZipFile(path)) {
                checkDeadline(context, deadline);
                Enumeration<? extends ZipEntry> all = zip.entries();
                int entries = 0;
                while (all.hasMoreElements()) {
                    checkDeadline(context, deadline);
                    entries++;
                    // The count is taken before nextElement, so the limit also trips on resource
                    // and asset entries.
                    if (entries > MAX_DEX_ENTRIES) throw new IOException("APK 条目超过行为检查上限");
                    ZipEntry entry = all.nextElement();
                    // String.matches needs the whole name to match, so only root-level
                    // classes.dex, classes2.dex and so on are parsed; DEX files in subfolders are
                    // skipped.
                    if (!entry.getName().matches("classes[0-9]*[.]dex")) continue;
                    dexFiles++;
                    // getSize() is -1 when the size is unknown, so such entries fail the scan here
                    // rather than being read without a declared bound.
                    if (dexFiles > MAX_DEX_COUNT || entry.getSize() <= 0 || entry.getSize() > MAX_DEX_TOTAL_BYTES) {
                        throw new IOException("DEX 超过行为检查上限");
                    }
                    byte[] dexData;
                    try (InputStream input = zip.getInputStream(entry);
                         ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            checkDeadline(context, deadline);
                            // The declared size can differ from the real stream, so the copy is
                            // capped again per chunk before the buffer grows past the limit.
                            if (raw.size() + read > MAX_DEX_TOTAL_BYTES) throw new IOException("DEX 解压超过上限");
                            raw.write(buffer, 0, read);
                        }
                        dexData = raw.toByteArray();
                    }

                    // dexlib2 parses the bytes in memory, with opcodes resolved for API level 20.
                    Iterable<?> reader = new org.jf.dexlib2.dexbacked.DexBackedDexFile(org.jf.dexlib2.Opcodes.forApi(20), dexData).getClasses();
                    Iterator<?> classIter = reader.iterator();
                    while (classIter.hasNext()) {
                        org.jf.dexlib2.iface.ClassDef type = (org.jf.dexlib2.iface.ClassDef) classIter.next();
                        for (org.jf.dexlib2.iface.Method methodDef : type.getMethods()) {
                            checkDeadline(context, deadline);
                            methodCount++;
                            if (methodCount > MAX_METHOD_COUNT) {
                                throw new IOException("方法数超过行为检查上限");
                            }
                            org.jf.dexlib2.iface.MethodImplementation code = methodDef.getImplementation();
                            // Methods without code get no Node, so calls into them are recorded as
                            // callees but never followed in graph walks.
                            if (code == null) continue;
                            org.jf.dexlib2.iface.reference.MethodReference method = methodDef;
                            String id = methodKey(method);
                            Node node = new Node();
                            // A method key seen again in a later DEX file replaces the earlier
                            // Node.
                            nodes.put(id, node);

                            // Only methods declared directly in a manifest component class can be
                            // entry points; lifecycle methods inherited from a superclass are not
                            // seen.
                            boolean entryType = componentTypes.contains(type.getType());
                            // Any class's run()V counts, whether or not it implements Runnable;
                            // the set goes to ForegroundAttackPolicy.
                            boolean runMethod = "run".equals(method.getName()) &&
                                "()V".equals(methodDescriptor(method));
                            if (runMethod) threadRunners.add(id);
                            if (entryType && "onCreate".equals(method.getName()) &&
                                    ("()V".equals(methodDescriptor(method)) ||
                                     "(Landroid/os/Bundle;)V".equals(methodDescriptor(method)))) {
                                entryPoints.add(id);
                            } else if (entryType && "onRequestPermissionsResult".equals(
                                    method.getName()) && "(I[Ljava/lang/String;[I)V".equals(
                                    methodDescriptor(method))) {
                                entryPoints.add(id);
                            } else if (entryType && "onStartCommand".equals(method.getName()) &&
                                    "(Landroid/content/Intent;II)I".equals(methodDescriptor(method))) {
                                entryPoints.add(id);
                            } else if (entryType && "onStart".equals(method.getName()) &&
                                    "(Landroid/content/Intent;I)V".equals(methodDescriptor(method))) {
                                entryPoints.add(id);
                            }

                            // The interface must be listed on the class itself; a handler that
                            // inherits it from a superclass is not recorded.
                            if (type.getInterfaces().contains("Ljava/lang/Thread$UncaughtExceptionHandler;") &&
                                    "uncaughtException".equals(method.getName()) &&
                                    "(Ljava/lang/Thread;Ljava/lang/Throwable;)V".equals(
                                            methodDescriptor(method))) {
                                crashHandlers.add(id);
                            }

                            // Per-method register state walked in straight-line order, ignoring
                            // branches: taints says whether a register holds a sensitive root path
                            // or a File built from one, types which class NEW_INSTANCE put in it.
                            HashMap<Integer, Boolean> taints = new HashMap<>();
                            HashMap<Integer, String> types = new HashMap<>();
                            // Set when the previous instruction was an invoke returning a sensitive root path;
                            // only the directly following MOVE_RESULT picks it up.
                            boolean lastResultRoot = false;
                            Iterator<? extends org.jf.dexlib2.iface.instruction.Instruction> iter = code.getInstructions().iterator();
                            while (iter.hasNext()) {
                                org.jf.dexlib2.iface.instruction.Instruction insn = iter.next();
                                // The flag is captured and cleared at once, so it survives exactly
                                // one instruction.
                                boolean resultRoot = lastResultRoot;
                                lastResultRoot = false;
                                instructions++;
                                // The mask makes the deadline check run once every 256
                                // instructions, keeping the cost of the hot loop low.
                                if ((instructions & 255) == 0) checkDeadline(context, deadline);
                                if (instructions > MAX_INSTRUCTION_COUNT) {
                                    throw new IOException("指令数超过行为检查上限");
                                }
                                String insnName = insn.getOpcode().name();
                                // Covers MOVE_RESULT, MOVE_RESULT_WIDE and MOVE_RESULT_OBJECT; the
                                // stored taint comes from the previous invoke, and any known type
                                // is dropped because the return type is not tracked.
                                if (insnName.startsWith("MOVE_RESULT")) {
                                    if (insn instanceof org.jf.dexlib2.iface.instruction.OneRegisterInstruction) {
                                        int to = ((org.jf.dexlib2.iface.instruction.OneRegisterInstruction) insn).getRegisterA();
                                        taints.put(to, resultRoot);
                                        types.remove(to);
                                    }
                                    continue;
                                }
                                // Copies taint and type from source to destination; for example,
                                // with v1 tainted, move-object v2, v1 leaves v2 tainted too.
                                if (insnName.startsWith("MOVE_OBJECT") && insn instanceof org.jf.dexlib2.iface.instruction.TwoRegisterInstruction) {
                                    org.jf.dexlib2.iface.instruction.TwoRegisterInstruction mov = (org.jf.dexlib2.iface.instruction.TwoRegisterInstruction) insn;
                                    taints.put(mov.getRegisterA(), taints.getOrDefault(mov.getRegisterB(), Boolean.FALSE));
                                    if (types.containsKey(mov.getRegisterB())) {
                                        types.put(mov.getRegisterA(), types.get(mov.getRegisterB()));
                                    } else {
                                        types.remove(mov.getRegisterA());
                                    }
                                    continue;
                                }
                                // Any other write to register A erases what was known about it, so
                                // a reused register never keeps a stale taint or type.
                                if (insn.getOpcode().setsRegister() && insn instanceof org.jf.dexlib2.iface.instruction.OneRegisterInstruction) {
                                    int to = ((org.jf.dexlib2.iface.instruction.OneRegisterInstruction) insn).getRegisterA();
                                    taints.remove(to);
                                    types.remove(to);
                                }
                                if (!(insn instanceof org.jf.dexlib2.iface.instruction.ReferenceInstruction)) {
                                    continue;
                                }
                                org.jf.dexlib2.iface.reference.Reference ref = ((org.jf.dexlib2.iface.instruction.ReferenceInstruction) insn).getReference();
                                // NEW_INSTANCE records the allocated class for the register, for
                                // crash-handler typing, and on the Node for
                                // ForegroundAttackPolicy.
                                if (ref instanceof org.jf.dexlib2.iface.reference.TypeReference && insnName.equals("NEW_INSTANCE") &&
                                        insn instanceof org.jf.dexlib2.iface.instruction.OneRegisterInstruction) {
                                    String allocated = ((org.jf.dexlib2.iface.reference.TypeReference) ref).getType();
                                    types.put(((org.jf.dexlib2.iface.instruction.OneRegisterInstruction) insn).getRegisterA(), allocated);
                                    node.allocatedTypes.add(allocated);
                                    continue;
                                }
                                // Covers CONST_STRING and CONST_STRING_JUMBO; every literal is
                                // checked for a sensitive word, with an empty result taken as no
                                // match, and the register is tainted only when the literal is a
                                // sensitive root.
                                if (ref instanceof org.jf.dexlib2.iface.reference.StringReference && insnName.startsWith("CONST_STRING") &&
                                        insn instanceof org.jf.dexlib2.iface.instruction.OneRegisterInstruction) {
                                    String constant = ((org.jf.dexlib2.iface.reference.StringReference) ref).getString();
                                    String sample = ActiveSecurity.matchSensitiveWord(constant);
                                    if (!sample.isEmpty() &&
                                            dexSensitiveWords.size() < MAX_DEX_SENSITIVE_SAMPLES) {
                                        dexSensitiveWords.add(sample);
                                    }
                                    taints.put(((org.jf.dexlib2.iface.instruction.OneRegisterInstruction) insn).getRegisterA(), isSensitiveRoot(constant));
                                    continue;
                                }
                                // Field accesses, array fills and other non-invoke references end
                                // here with no effect on the graph.
                                if (!(ref instanceof org.jf.dexlib2.iface.reference.MethodReference) || !insnName.startsWith("INVOKE_")) {
                                    continue;
                                }
                                org.jf.dexlib2.iface.reference.MethodReference target = (org.jf.dexlib2.iface.reference.MethodReference) ref;
                                String targetId = methodKey(target);
                                String owner = target.getDefiningClass();
                                String name = target.getName();
                                // Framework callees with no Node are recorded too; graph walks
                                // skip them since they are absent from nodes.
                                node.callees.add(targetId);
                                if (node.callees.size() > MAX_CALLEES_PER_METHOD) {
                                    throw new IOException("调用图超过行为检查上限");
                                }
                                // The taint test includes the receiver register, so calling a
                                // method on a tainted File counts as a tainted call.
                                int[] registers = invokeRegisters(insn);
                                boolean tainted = false;
                                for (int reg : registers) {
                                    tainted |= taints.getOrDefault(reg, Boolean.FALSE);
                                }
                                if (tainted) node.taintedCallees.add(targetId);
                                // Only direct self-recursion is detected; recursion through a
                                // second method leaves callsItself false.
                                if (id.equals(targetId)) node.callsItself = true;
                                node.listsFiles |= owner.equals("Ljava/io/File;") && name.equals("listFiles");
                                node.deletesFiles |= owner.equals("Ljava/io/File;") && name.equals("delete");
                                node.writesWallpaper |= owner.equals("Landroid/app/WallpaperManager;") &&
                                    (name.equals("setResource") || name.equals("setBitmap") ||
                                     name.equals("setStream"));
                                node.setsAlarm |= owner.equals("Landroid/app/AlarmManager;") &&
                                    (name.equals("set") || name.equals("setExact") ||
                                     name.equals("setAndAllowWhileIdle") ||
                                     name.equals("setExactAndAllowWhileIdle"));
                                node.killsProcess |= owner.equals("Landroid/os/Process;") &&
                                    name.equals("killProcess");
                                node.createsPendingActivity |= owner.equals("Landroid/app/PendingIntent;") &&
                                    name.equals("getActivity");
                                // The owner may be a framework context class or any manifest
                                // component class, because compiled code often names the calling
                                // subclass as the owner of startActivity.
                                node.startsActivity |= (owner.equals("Landroid/content/Context;") ||
                                    owner.equals("Landroid/content/ContextWrapper;") ||
                                    owner.equals("Landroid/app/Activity;") ||
                                    owner.equals("Landroid/app/Service;") ||
                                    componentTypes.contains(owner)) &&
                                    (name.equals("startActivity") || name.equals("startActivities") ||
                                     name.equals("startActivityForResult"));
                                // Mirrors startsActivity into the inherited field read by
                                // ForegroundAttackPolicy.
                                node.foregroundLaunch |= node.startsActivity;
                                node.queriesRunningApps |= owner.equals("Landroid/app/ActivityManager;") &&
                                    (name.equals("getRunningTasks") ||
                                     name.equals("getRunningAppProcesses"));
                                node.killsBackgroundProcesses |= owner.equals("Landroid/app/ActivityManager;") &&
                                    name.equals("killBackgroundProcesses");

                                // setDefaultUncaughtExceptionHandler is static with one argument,
                                // so registers[0] is the handler object.
                                if (owner.equals("Ljava/lang/Thread;") &&
                                        name.equals("setDefaultUncaughtExceptionHandler") &&
                                        registers.length == 1 &&
                                        types.containsKey(registers[0])) {
                                    node.crashHandlerTypes.add(types.get(registers[0]));
                                }
                                // The return value of getExternalStorageDirectory is treated as a
                                // sensitive root.
                                boolean extRoot = owner.equals("Landroid/os/Environment;") &&
                                    name.equals("getExternalStorageDirectory");
                                // Marks the constructed File as tainted; for example, const-string
                                // v0 "/sdcard", new-instance v1 File, then invoke-direct {v1, v0}
                                // File.<init>(String) leaves v1 tainted.
                                if (owner.equals("Ljava/io/File;") && name.equals("<init>") &&
                                        methodDescriptor(target).equals("(Ljava/lang/String;)V") &&
                                        tainted && registers.length > 0) {
                                    taints.put(registers[0], Boolean.TRUE);
                                }
                                // The path string of a tainted File stays tainted once moved into
                                // a register.
                                if (owner.equals("Ljava/io/File;") &&
                                        (name.equals("getAbsolutePath") || name.equals("getPath"))) {
                                    extRoot |= tainted;
                                }
                                // Consumed only if the very next instruction is a MOVE_RESULT;
                                // otherwise it is cleared at the top of the loop.
                                lastResultRoot = extRoot;
                            }
                        }
                    }
                }
            }
        }

        // Only methods reachable from lifecycle entry points count as evidence; behavior in
        // unreachable code does not set the launch facts.
        HashSet<String> rootedReachable = collectReachable(context, entryPoints, nodes, deadline);
        HashSet<String> recoveryMethods = new HashSet<>();
        boolean actualRecursiveDeletion = false;
        boolean lockScreenEvidence = false;
        boolean actualActivityLaunch = false;
        // nodes.get never returns null here, since collectReachable adds only keys present in
        // nodes.
        for (String id : rootedReachable) {
            Node node = nodes.get(id);
            lockScreenEvidence |= node.writesWallpaper;
            actualActivityLaunch |= node.startsActivity;
            recoveryMethods.addAll(node.crashHandlerTypes);
            // Recursive deletion needs a reachable method that passes a tainted argument to a
            // method that lists files, deletes files and calls itself.
            for (String callee : node.taintedCallees) {
                Node target = nodes.get(callee);
                if (target != null && target.listsFiles && target.deletesFiles && target.callsItself) {
                    actualRecursiveDeletion = true;
                }
            }
        }

        boolean crashRecovery = false;
        for (String handler : crashHandlers) {
            // Handler keys look like Lcom/x/H;->uncaughtException(...)V, so the text before "->"
            // is the class descriptor, which must have been installed from reachable code.
            if (!recoveryMethods.contains(handler.substring(0, handler.indexOf("->")))) continue;
            boolean alarm = false;
            boolean kill = false;
            boolean pendingActivity = false;
            // Alarm, kill and pending activity may each come from a different method, as long as
            // all are reachable from the same handler.
            for (String id : collectReachable(context, Collections.singleton(handler), nodes, deadline)) {
                Node node = nodes.get(id);
                alarm |= node.setsAlarm;
                kill |= node.killsProcess;
                pendingActivity |= node.createsPendingActivity;
            }
            crashRecovery |= alarm && kill && pendingActivity;
        }

        JSONArray jsonSensitiveWords = new JSONArray();
        for (String word : dexSensitiveWords) jsonSensitiveWords.put(word);
        boolean capabilityForegroundKillLoop =
            ForegroundAttackPolicy.hasAttackChain(
                entryPoints, nodes, threadRunners, deadline);
        // Checked again so that an analysis finishing after the budget still fails instead of
        // reporting.
        checkDeadline(context, deadline);
        JSONObject facts = new JSONObject()
            .put("complete", true)
            .put("launchRootedRecursiveDelete", actualRecursiveDeletion)
            .put("launchWallpaperWrite", lockScreenEvidence)
            .put("registeredCrashRestart", crashRecovery)
            .put("dexSensitiveWords", jsonSensitiveWords)
            .put("dexSensitiveMatch", jsonSensitiveWords.length() > 0)
            .put("dexJumpMatch", actualActivityLaunch)
            .put("capabilityForegroundKillLoop", capabilityForegroundKillLoop);
        // The facts are sent as the params of a destructiveProfile request, and the reply is
        // parsed as JSON that must carry ok set to true.
        JSONObject coreResult = new JSONObject(NativeCore.core("destructiveProfile", new JSONObject()
            .put("params", facts).toString()));
        checkDeadline(context, deadline);
        if (!coreResult.optBoolean("ok")) {
            throw new IOException(coreResult.optString("message", "行为核心不可用"));
        }
        // The facts are attached to the core's reply, several of them also at top level, and
        // observedFileActor is always false from this static scan.
        return coreResult.put("facts", facts)
            .put("dexSensitiveWords", jsonSensitiveWords)
            .put("dexSensitiveMatch", jsonSensitiveWords.length() > 0)
            .put("dexJumpMatch", actualActivityLaunch)
            .put("capabilityForegroundKillLoop", capabilityForegroundKillLoop)
            .put("observedFileActor", false);
    }

    /**
     * Called often throughout the scan, so switching to pure mode, interrupting the thread or
     * running out of time stops it soon; isInterrupted leaves the interrupt flag set.
     */
    public static void checkDeadline(Context context, long deadline) throws IOException {
        if (PureModePolicy.isPureModeEnabled(context)) {
            throw new IOException("已切换纯净模式，停止 DEX 行为分析");
        }
        if (Thread.currentThread().isInterrupted() ||
                SystemClock.elapsedRealtime() > deadline) {
            throw new IOException("行为检查超时，未自动处置");
        }
    }

    /**
     * Exact string checks with no normalization: /storage/emulated/0 and /storage/emulated/0/
     * match, but /sdcard/Download and /storage/emulated do not.
     */
    public static boolean isSensitiveRoot(String path) {
        return path.equals("/") || path.equals("/sdcard") || path.equals("/sdcard/") ||
            path.equals("/storage") || path.equals("/storage/") ||
            path.matches("/storage/emulated/[0-9]+/?");
    }

    /**
     * For example Lcom/x/A;->run()V, the same form used for node keys, callees and entry points.
     */
    public static String methodKey(org.jf.dexlib2.iface.reference.MethodReference method) {
        return method.getDefiningClass() + "->" + method.getName() + methodDescriptor(method);
    }

    /**
     * Breadth-first walk over callees that have Nodes; roots absent from nodes are skipped, and
     * each method is expanded at most once.
     */
    public static HashSet<String> collectReachable(
            Context context, Set<String> roots,
            HashMap<String, Node> nodes, long deadline) throws IOException {
        HashSet<String> reachable = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>(roots);
        while (!queue.isEmpty()) {
            checkDeadline(context, deadline);
            String current = queue.removeFirst();
            Node node = nodes.get(current);
            if (node != null && reachable.add(current)) {
                for (String called : node.callees) {
                    // A method reached from two parents before being visited can sit in the queue
                    // twice; reachable.add in the visit step drops the second copy.
                    if (nodes.containsKey(called) && !reachable.contains(called)) queue.addLast(called);
                }
            }
            // Measured after each expansion, so a single method with many callees can trip it.
            if (queue.size() > MAX_REACHABLE_METHODS) {
                throw new IOException("调用图遍历超过上限");
            }
        }
        return reachable;
    }

    public static String methodDescriptor(org.jf.dexlib2.iface.reference.MethodReference method) {
        StringBuilder builder = new StringBuilder("(");
        for (CharSequence parameter : method.getParameterTypes()) builder.append(parameter);
        return builder.append(')').append(method.getReturnType()).toString();
    }

    /**
     * ".Main" and "Main" with package com.x both give Lcom/x/Main;, while "com.y.Z" gives
     * Lcom/y/Z;; a $ for inner classes is kept.
     */
    public static String toClassDescriptor(String className, String packageName) {
        StringBuilder builder = new StringBuilder("L");
        if (className.startsWith(".")) className = packageName + className;
        else if (!className.contains(".")) className = packageName + "." + className;
        return builder.append(className.replace('.', '/')).append(';').toString();
    }

    /**
     * The five-slot form is cut to getRegisterCount(); the range form lists consecutive registers
     * starting at getStartRegister(). Any other instruction yields no registers, so it never counts as tainted.
     */
    public static int[] invokeRegisters(org.jf.dexlib2.iface.instruction.Instruction instruction) {
        // For example, invoke-virtual {v3, v5} has a count of 2 and yields [3, 5].
        if (instruction instanceof org.jf.dexlib2.iface.instruction.FiveRegisterInstruction) {
            org.jf.dexlib2.iface.instruction.FiveRegisterInstruction cursor = (org.jf.dexlib2.iface.instruction.FiveRegisterInstruction) instruction;
            return Arrays.copyOf(new int[] {
                cursor.getRegisterC(), cursor.getRegisterD(), cursor.getRegisterE(), cursor.getRegisterF(), cursor.getRegisterG()
            }, cursor.getRegisterCount());
        }
        // For example, a start register of 10 with a count of 3 yields [10, 11, 12].
        if (instruction instanceof org.jf.dexlib2.iface.instruction.RegisterRangeInstruction) {
            org.jf.dexlib2.iface.instruction.RegisterRangeInstruction cursor = (org.jf.dexlib2.iface.instruction.RegisterRangeInstruction) instruction;
            int[] result = new int[cursor.getRegisterCount()];
            for (int i = 0; i < result.length; i++) result[i] = cursor.getStartRegister() + i;
            return result;
        }
        return new int[0];
    }
}
