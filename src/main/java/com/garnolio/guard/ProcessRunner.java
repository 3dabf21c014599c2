/*
 * Builds failure results as JSON with ok set to false and the given message, or a default message
 * when it is null.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public abstract class ProcessRunner {
    /** 构造失败结果：ok=false，附带消息。 */
    public static JSONObject failureResult(String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("ok", false).put("message", message == null ? "操作失败" : message);
        } catch (Exception ignored) {
        }
        return object;
    }
}
