/*
 * Shared constants for the privileged server: provider authority suffix, provider method and extra
 * keys, timing intervals, suppression mode names, process and session limits, state and log file
 * locations, and protocol version numbers.
 */
package com.garnolio.guard.privileged;

final class ServerConstants {
    private ServerConstants() {
    }

    // Control Provider 授权后缀
    static final String CONTROL_PROVIDER_SUFFIX = ".privileged";

    // Provider 方法名
    static final String METHOD_GET_SERVICE = "getService";
    static final String METHOD_PUSH_CONTROL = "pushControl";

    static final String METHOD_PUSH_APPROVAL = "pushApproval";

    static final String EXTRA_CLIENT_KIND = "moonshot:service-kind";

    static final String EXTRA_SERVICE = "service";

    static final String EXTRA_APPROVAL = "moonshot:approval";

    static final String METHOD_DISMISS_APPROVAL = "dismissApproval";

    static final String METHOD_PING = "ping";

    static final String EXTRA_RUNTIME_ENABLED = "runtimeEnabled";

    static final String EXTRA_REQUEST_ID = "requestId";

    static final String EXTRA_CONTROL = "control";
    static final String EXTRA_STATE = "state";
    static final String EXTRA_REASON = "reason";
    static final String EXTRA_ACCEPTED = "accepted";

    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_MANAGER = "moonshot:manager";
    static final String EXTRA_OFFICIAL_SERVICE = "moonshot:official-service";
    static final String EXTRA_MANAGER_TOKEN = "moonshot:token";

    /**
     * 30 seconds.
     */
    static final long APPROVAL_TIMEOUT_MS = 30_000L;

    // 管理端失联宽限时间
    static final long MANAGER_GRACE_MS = 90_000L;

    /**
     * One second.
     */
    static final long CLIENT_DISCOVERY_INTERVAL_MS = 1_000L;

    /**
     * Five seconds.
     */
    static final long PUSH_INTERVAL_MS = 5_000L;

    // 脚本进程巡检间隔
    static final long WATCHDOG_INTERVAL_MS = 15_000L;

    // 系统抑制模式
    static final String SUPPRESSION_OFF = "off";
    static final String SUPPRESSION_TARGETED = "targeted";
    static final String SUPPRESSION_ALL = "all";

    /**
     * Ten seconds.
     */
    static final long PROCESS_TIMEOUT_MS = 10_000L;

    /**
     * 65536 bytes.
     */
    static final int MAX_PROCESS_OUTPUT = 64 * 1024;

    static final int MAX_SESSIONS = 32;
    static final int MAX_PROCESSES = 8;
    static final String PROCESS_NAME = "moonshot_server";
    /**
     * Includes the uid of the process that loads this class, e.g. uid 2000 gives
     * "/data/local/tmp/moonshot-privileged-2000".
     */
    static final String STATE_DIRECTORY = "/data/local/tmp/moonshot-privileged-" + android.os.Process.myUid();
    static final String STATE_FILE = "state.json";
    static final String LOG_FILE = "server.log";
    /**
     * 524288 bytes.
     */
    static final long LOG_LIMIT_BYTES = 512 * 1024;
    // 服务端协议版本
    static final int SERVER_VERSION = 13;
    /**
     * Reported alongside SERVER_VERSION.
     */
    static final int SERVER_PATCH_VERSION = 24;
}
