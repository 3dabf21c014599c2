/*
 * Tests CommandPolicy.evaluate, which sorts an argv into BLOCK, ALLOW or NEED_CONFIRM with a
 * message, a category and a needsConfirm flag. It also tests ShortcutExecutionPolicy, which checks
 * a shortcut's argv, turns it into a Plan, and checks that plan again before it runs. OWN is
 * passed to every call as the app's own package, and PROTECTED as the user's protected set.
 */
package com.garnolio.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashSet;
import org.junit.Test;

public class CommandPolicyTest {
    private static final String OWN = "com.garnolio.astra.hardened";
    /**
     * Only com.bank.app is passed, yet two more packages below are blocked as protected, so
     * evaluate protects some packages by itself.
     */
    private static final HashSet<String> PROTECTED = new HashSet<>(Collections.singleton("com.bank.app"));

    private static CommandPolicy.Result eval(String... argv) {
        return CommandPolicy.evaluate(argv, OWN, PROTECTED);
    }

    /**
     * A blocked result must also have needsConfirm false.
     */
    private static void blocked(String message, String... argv) {
        CommandPolicy.Result result = eval(argv);
        assertEquals(String.join(" ", argv), CommandPolicy.Decision.BLOCK, result.decision);
        assertTrue(result.message, result.message.contains(message));
        assertFalse(result.needsConfirm);
    }

    @Test
    public void blocksHarmToTheAppProtectedPackagesAndTheDevice() {
        blocked("本体", "am", "force-stop", OWN);
        // The force-stop is found after the ; inside an sh -c script, so scripts are looked into.
        blocked("本体", "sh", "-c", "id; am force-stop " + OWN);
        // Setting the accessibility service list to one without this app, or turning accessibility
        // off, counts as harm to the app. A list that keeps OWN, checked further down, only needs
        // confirmation.
        blocked("本体", "settings", "put", "secure", "enabled_accessibility_services", "com.other.app/.Svc");
        blocked("本体", "settings", "put", "secure", "accessibility_enabled", "0");
        blocked("受保护应用（com.bank.app）", "pm", "clear", "com.bank.app");
        blocked("受保护应用（com.android.settings）", "am", "force-stop", "com.android.settings");
        blocked("受保护应用（com.topjohnwu.magisk）", "pm", "uninstall", "com.topjohnwu.magisk");
        blocked("禁止重启", "reboot");
        blocked("禁止重启", "su", "-c", "reboot");
        blocked("禁止批量删除", "rm", "-rf", "/sdcard/");
        blocked("设备管理员", "dpm", "set-device-owner", "com.x.y/.Admin");
        // A program given by a path under /data/local/tmp is blocked, while /system/bin/id is
        // allowed below.
        blocked("自带路径", "/data/local/tmp/tool");
        blocked("参数无效", "");
        assertEquals("admin", eval("dpm", "set-device-owner", "com.x.y/.Admin").category);
    }

    @Test
    public void allowsReadOnlyAndAsksConfirmationForChanges() {
        // Reading is allowed even for a protected package, as the dumpsys entry shows.
        for (String[] argv : new String[][] {{"dumpsys", "package", "com.bank.app"}, {"pm", "list", "packages"},
                {"settings", "get", "secure", "accessibility_enabled"}, {"/system/bin/id", "-u"}}) {
            CommandPolicy.Result result = eval(argv);
            assertEquals(String.join(" ", argv), CommandPolicy.Decision.ALLOW, result.decision);
            assertFalse(result.needsConfirm);
        }
        CommandPolicy.Result stop = eval("am", "force-stop", "com.example.app");
        assertTrue(stop.needsConfirm);
        assertTrue(stop.message, stop.message.contains("停止、停用"));
        assertEquals("normal", stop.category);
        // Starting an activity of a protected package needs confirmation rather than a block.
        CommandPolicy.Result start = eval("am", "start", "-n", "com.bank.app/.Main");
        assertEquals(CommandPolicy.Decision.NEED_CONFIRM, start.decision);
        assertTrue(start.message, start.message.contains("改变系统或应用状态"));
        assertEquals("system", eval("settings", "put", "global", "adb_enabled", "1").category);
        // Three packages in one pm disable-user call make the category bulk.
        assertEquals("bulk", eval("pm", "disable-user", "a.b.c", "d.e.f", "g.h.i").category);
        assertEquals(CommandPolicy.Decision.NEED_CONFIRM, eval("settings", "put", "secure",
                "enabled_accessibility_services", "com.other.app/.A:" + OWN + "/.Guard").decision);
    }

    @Test
    public void shortcutPlanChecksUserConfirmationAndTargetIdentity() {
        HashSet<String> none = new HashSet<>();
        String[] stop = {"am", "force-stop", "--user", "0", "com.example.app"};
        expectRefusal("只能作用于当前 Android 用户", () -> ShortcutExecutionPolicy.validateCommand(
                new String[] {"am", "force-stop", "--user", "10", "com.example.app"}, OWN, none, "0"));
        expectRefusal("无法确认当前 Android 用户", () -> ShortcutExecutionPolicy.validateCommand(stop, OWN, none, "x"));
        expectRefusal("本体", () -> ShortcutExecutionPolicy.validateCommand(
                new String[] {"am", "force-stop", OWN}, OWN, none, "0"));
        // An empty target key is refused for a command aimed at a package.
        expectRefusal("无法确认目标安装身份", () -> ShortcutExecutionPolicy.createPlan("s1", "sig", stop, OWN, none, "0", ""));

        ShortcutExecutionPolicy.Plan plan = ShortcutExecutionPolicy.createPlan("s1", "sig", stop, OWN, none, "0", "key");
        assertEquals("com.example.app", plan.targetLabel);
        // Changing the caller's array afterwards leaves plan.argv as it was.
        stop[4] = "com.changed.app";
        assertEquals("com.example.app", plan.argv[4]);
        // verifyPlan takes the shortcut's current signature, the target's current key and whether
        // the user confirmed. A missing confirmation, a changed signature or a changed key is each
        // refused, and the exact match that follows passes.
        expectRefusal("尚未确认", () -> ShortcutExecutionPolicy.verifyPlan(plan, "sig", "key", OWN, none, "0", false));
        expectRefusal("已被修改或删除", () -> ShortcutExecutionPolicy.verifyPlan(plan, "sig2", "key", OWN, none, "0", true));
        expectRefusal("目标安装身份已变化", () -> ShortcutExecutionPolicy.verifyPlan(plan, "sig", "other", OWN, none, "0", true));
        ShortcutExecutionPolicy.verifyPlan(plan, "sig", "key", OWN, none, "0", true);

        // A read-only plan may have a null key, and it passes without confirmation.
        ShortcutExecutionPolicy.Plan read = ShortcutExecutionPolicy.createPlan("s2", "sig", new String[] {"pm", "list", "packages"},
                OWN, none, "0", null);
        ShortcutExecutionPolicy.verifyPlan(read, "sig", null, OWN, none, "0", false);
        // A package the user protects later makes the confirmed plan fail its re-check.
        expectRefusal("受保护应用", () -> ShortcutExecutionPolicy.verifyPlan(plan, "sig", "key", OWN,
                new HashSet<>(Collections.singleton("com.example.app")), "0", true));
    }

    private static void expectRefusal(String message, Runnable action) {
        try {
            action.run();
            fail("accepted: " + message);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
