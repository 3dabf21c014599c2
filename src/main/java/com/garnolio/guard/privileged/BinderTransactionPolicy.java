/*
 * Classifies binder transactions for the command policy. Manager-side calls are allowed outright,
 * transactions whose method name looks read-only are allowed, and everything else, including
 * unresolved codes, needs confirmation. Codes are mapped to method names by reflecting on the
 * interface's Stub class: first a static getDefaultTransactionName, then static int constants
 * named TRANSACTION_x or X_TRANSACTION. Results, including misses, go into a bounded
 * least-recently-used cache shared across threads.
 */
package com.garnolio.guard.privileged;

import com.garnolio.guard.CommandPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** 用运行时 Java 接口解析 Binder code；未知方法保守要求用户确认。 */
final class BinderTransactionPolicy {
    private static final int MAX_CACHED_TRANSACTIONS = 512;
    /**
     * A letter followed by up to 255 letters, digits, underscores, dots or dollar signs. It gates
     * both class loading and embedding the descriptor in reason text.
     */
    private static final Pattern DESCRIPTOR = Pattern.compile("[A-Za-z][A-Za-z0-9_.$]{0,255}");
    /**
     * Matches combined names such as "getAndSet", which must not count as read-only.
     */
    private static final Pattern MIXED_QUERY = Pattern.compile("And[A-Z]");
    // 按访问顺序淘汰的缓存；未能解析的名称也以 null 记录。
    private static final Map<String, String> TRANSACTION_NAMES =
            new LinkedHashMap<String, String>(64, 0.75f, true) {
                // Checked after each put; with access order enabled, the least recently used entry
                // is evicted once the size exceeds 512.
                @Override public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_CACHED_TRANSACTIONS;
                }
            };

    private BinderTransactionPolicy() {
    }

    /** 解析事务名后判定；管理端调用直接放行。 */
    public static CommandVerdict.Verdict evaluate(String descriptor, int code,
                                                  boolean managerSideCall) {
        if (managerSideCall) {
            return verdict(CommandPolicy.Decision.ALLOW, "管理端系统操作", "system", true);
        }
        return evaluateResolved(descriptor, code, transactionName(descriptor, code), false);
    }

    /** 按已解析的事务名判定：只读查询放行，其余需要确认。 */
    public static CommandVerdict.Verdict evaluateResolved(String descriptor, int code,
                                                          String transactionName,
                                                          boolean managerSideCall) {
        if (managerSideCall) return verdict(CommandPolicy.Decision.ALLOW, "管理端系统操作", "system", true);
        String operation = operation(descriptor, code, transactionName);
        // The scope is "admin" when the descriptor contains ".admin.", and "system" otherwise.
        String scope = descriptor != null && descriptor.contains(".admin.")
                ? "admin" : "system";
        // An unresolved name is never read-only, so an unknown code falls through to confirmation.
        if (transactionName != null && isReadOnly(transactionName)) {
            return verdict(CommandPolicy.Decision.ALLOW, "只读系统查询：" + operation, scope, false);
        }
        return verdict(CommandPolicy.Decision.NEED_CONFIRM, "需要确认系统操作：" + operation, scope, false);
    }

    /**
     * For example, "getPackageInfo" passes because "get" is followed by an uppercase 'P'.
     * "getaway" fails that test, and "getOrCreateX" is rejected by the OrCreate check.
     */
    private static boolean isReadOnly(String method) {
        if (!method.matches("[A-Za-z][A-Za-z0-9_]{0,127}")) return false;
        String lower = method.toLowerCase(Locale.ROOT);
        if (MIXED_QUERY.matcher(method).find() || method.contains("OrCreate")
                || method.contains("OrRestore") || method.contains("IntentSender")
                || method.contains("ContentProvider")) return false;
        if (lower.equals("getservice") || lower.equals("getapptasks")
                || lower.equals("getpackageinstaller")) {
            return false;
        }
        for (String prefix : new String[]{"get", "is", "has", "check", "query", "list", "resolve"}) {
            if (method.startsWith(prefix) && method.length() > prefix.length()
                    && Character.isUpperCase(method.charAt(prefix.length()))) return true;
        }
        // A bare "query" counts as read-only; a bare "get" or "is" does not.
        return method.equals("query");
    }

    /**
     * For example, descriptor "android.os.IFoo", code 7 and a null method give
     * "android.os.IFoo.transaction#7". A descriptor that fails the pattern is replaced by
     * placeholder text.
     */
    public static String operation(String descriptor, int code, String method) {
        String safeDescriptor = descriptor != null && DESCRIPTOR.matcher(descriptor).matches()
                ? descriptor : "未知接口";
        String operation = method == null || method.isEmpty() ? "transaction#" + code : method;
        return safeDescriptor + "." + operation;
    }

    private static CommandVerdict.Verdict verdict(CommandPolicy.Decision decision, String reason,
                                                  String namespace, boolean managerSideCall) {
        return new CommandVerdict.Verdict(decision, reason, namespace,
                Collections.<String>emptyList(), managerSideCall);
    }

    /** 先用 getDefaultTransactionName，再在公开与声明的 int 常量中查找事务码对应的方法名。 */
    public static String resolveTransactionName(Class<?> binderStub, int code) {
        try {
            Method getter = binderStub.getDeclaredMethod("getDefaultTransactionName", int.class);
            // Only a static getter is invoked, because the call passes a null receiver.
            if (Modifier.isStatic(getter.getModifiers())) {
                getter.setAccessible(true);
                Object value = getter.invoke(null, code);
                if (value instanceof String && !((String) value).isEmpty()) {
                    return (String) value;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // getFields also sees inherited public constants. The loop below then walks the superclass
        // chain for non-public ones.
        for (Field field : binderStub.getFields()) {
            String method = methodFromField(field, code);
            if (method != null) return method;
        }
        for (Class<?> type = binderStub; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String method = methodFromField(field, code);
                if (method != null) return method;
            }
        }
        return null;
    }

    /**
     * 只为 android. 与 com.android.internal. 接口解析事务名，结果（包括 null）会被缓存。
     * 无法解析时返回 null。
     */
    public static String transactionName(String descriptor, int code) {
        // The descriptor is validated before it is concatenated into a class name. Non-positive
        // codes are never resolved.
        if (descriptor != null && !DESCRIPTOR.matcher(descriptor).matches()) return null;
        if (descriptor == null || code <= 0) return null;
        if (!descriptor.startsWith("android.")
                && !descriptor.startsWith("com.android.internal.")) return null;
        String key = descriptor + ":" + code;
        synchronized (TRANSACTION_NAMES) {
            // containsKey separates a cached null miss from an absent key.
            if (TRANSACTION_NAMES.containsKey(key)) return TRANSACTION_NAMES.get(key);
        }
        // Reflection runs outside the lock, so concurrent misses for one key may each resolve it
        // and store their result.
        String resolved = null;
        try {
            // initialize is false, so loading the Stub does not run its static initializers.
            Class<?> stub = Class.forName(descriptor + "$Stub", false,
                    BinderTransactionPolicy.class.getClassLoader());
            resolved = resolveTransactionName(stub, code);
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
            // IContentProvider 没有 Stub 时回退到 ContentProviderNative。
            if ("android.content.IContentProvider".equals(descriptor)) {
                try {
                    resolved = resolveTransactionName(Class.forName(
                            "android.content.ContentProviderNative", false,
                            BinderTransactionPolicy.class.getClassLoader()), code);
                } catch (ReflectiveOperationException | LinkageError | SecurityException
                        ignored2) {
                }
            }
        }
        synchronized (TRANSACTION_NAMES) {
            TRANSACTION_NAMES.put(key, resolved);
        }
        return resolved;
    }

    private static String methodFromField(Field field, int code) {
        // Only static int fields can hold transaction codes.
        if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) return null;
        String name = field.getName();
        boolean current = name.startsWith("TRANSACTION_");
        boolean legacy = name.endsWith("_TRANSACTION");
        if (!current && !legacy) return null;
        try {
            field.setAccessible(true);
            if (field.getInt(null) != code) return null;
            // For example, TRANSACTION_getTasks gives "getTasks", and GET_RECENT_TASKS_TRANSACTION
            // gives "getRecentTasks".
            return current ? name.substring("TRANSACTION_".length())
                    : legacyMethodName(name.substring(0, name.length() - "_TRANSACTION".length()));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** 把 UPPER_SNAKE 常量名转换为 camelCase 方法名。 */
    private static String legacyMethodName(String snake) {
        // Empty pieces from doubled underscores are skipped, so "START__ACTIVITY" becomes
        // "startActivity".
        String[] words = snake.toLowerCase(Locale.ROOT).split("_");
        StringBuilder name = new StringBuilder(words[0]);
        for (int index = 1; index < words.length; index++) {
            if (words[index].isEmpty()) continue;
            name.append(Character.toUpperCase(words[index].charAt(0)))
                    .append(words[index].substring(1));
        }
        return name.toString();
    }
}
