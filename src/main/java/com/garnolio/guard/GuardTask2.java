/*
 * Runs one of three background jobs, chosen by which constructor built it, with the shared Object
 * fields and flag recast per kind. Kind 0 shows an emergency prompt, either to intervene on a
 * blocked command or to grant built-in privileges. A scheduled timeout and two buttons share one
 * finished flag and overlay reference. Kind 1 rechecks a launcher or storage bomb trigger, freezes
 * the package, records the result and then drops the package from the engine's pending set. Any
 * other kind is a throttled watch pass that revokes accessibility or overlay permission again when
 * an app regains it.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuardTask2 implements Runnable {

    public final int kind;

    public final Object primary;
    public final Object text;
    public final Object extra;
    public final Object holder;
    public final boolean flag;
    /**
     * installed picks the dangerous-command wording and command text; otherwise the prompt asks
     * for privilege authorization.
     */
    public GuardTask2(JSONObject request, Runnable cancelled, Context appContext, boolean installed, Runnable stopFallback) {
        this.kind = 0;
        this.primary = request;
        this.text = cancelled;
        this.holder = appContext;
        this.flag = installed;
        this.extra = stopFallback;
    }

    /**
     * disable becomes flag, which picks the launcher path (true) or the storage path (false).
     * immediateResult opens the recorded detail text.
     */
    public GuardTask2(GuardEngine engine, boolean disable, String reason, String immediateResult, JSONArray taskIds) {
        this.kind = 1;
        this.primary = engine;
        this.flag = disable;
        this.text = reason;
        this.extra = immediateResult;
        this.holder = taskIds;
    }

    /**
     * The token must match the engine's watch token for the package for run to do anything.
     * systemApp becomes flag and is passed to revokeUiPermissions.
     */
    public GuardTask2(GuardEngine engine, String token, String packageName, AtomicLong lastCheckHolder, boolean systemApp) {
        this.kind = 2;
        this.primary = engine;
        this.text = token;
        this.extra = packageName;
        this.holder = lastCheckHolder;
        this.flag = systemApp;
    }
public void run() {
  switch (kind) {
case 0:
{JSONObject request=((JSONObject)primary);Runnable cancelled=((Runnable)text);Context appContext=((Context)holder);boolean installed=flag;Runnable stopFallback=((Runnable)extra);
// A request without expiresAt gets 30,000 ms from now on the elapsed-realtime clock, which
// wall-clock changes do not move.
long expiresAt = request.optLong("expiresAt", SystemClock.elapsedRealtime() + 30_000);
// 已有提示在显示或请求已过期时直接结束
if (EmergencyPrompt.active != null || expiresAt <= SystemClock.elapsedRealtime()) { EmergencyPrompt.finishRequest(request); cancelled.run(); break; }
// Reaches the shared engine by assuming the application object is GuardApp.
GuardEngine engine = ((GuardApp) appContext.getApplicationContext()).engine;
String appName = request.optString("name", request.optString("packageName"));
String title = installed ? "危险指令已拦截" : "内置特权授权";
String subtitle = installed ? "是否介入此应用？" : "是否允许此应用使用内置特权服务？";
EmergencyPrompt.Overlay o = EmergencyPrompt.createOverlay(engine, title, subtitle);
// With no overlay the request is finished and cancelled, and a notification takes the prompt's
// place.
if (o == null) { EmergencyPrompt.finishRequest(request); cancelled.run(); RescueNotification.notifySecurityKind(appContext, installed ? "危险指令已拦截" : "授权未确认，已拒绝"); break; }
o.dangerMode = installed; o.prepare();
if (installed) o.setCommandText(request.optString("commandText"));
o.cancelLabel = installed ? "取消本次介入" : "拒绝授权";
AtomicBoolean finished = new AtomicBoolean(); AtomicReference<EmergencyPrompt.Overlay> current = new AtomicReference<>(o);
// The timeout fires when expiresAt is reached, at least 1 ms out. For example, an expiry 5,000 ms
// ahead schedules 5,000 ms, and one already due gets 1 ms. Button 1 carries stopFallback and
// button 2 the cancel action.
ScheduledFuture<?> timeout = EmergencyPrompt.scheduler.schedule(new BinderCommandTask(finished, current, request, cancelled, 0), Math.max(1, expiresAt - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS); o.setButton(1, new ChoiceAction(finished, timeout, current, stopFallback, 0), installed ? "介入" : "给"); o.setButton(2, new ChoiceAction(finished, timeout, current, cancelled, 1), installed ? "不介入" : "不给");
// If showing fails, finished is set and the timeout is cancelled without interrupting, and only
// then is the request finished and cancelled. On success a third action on the cancel path is kept
// as revokeAction.
if (!EmergencyPrompt.showOverlay(engine, o, current, finished, 0, appName + (installed ? "\n" + request.optString("reason", "此指令已被阻止") : "\n请求特权授权"), expiresAt)) { finished.set(true); timeout.cancel(false); EmergencyPrompt.finishRequest(request); cancelled.run(); } else EmergencyPrompt.revokeAction = new ChoiceAction(finished, timeout, current, cancelled, 2);
break;}
case 1:
{GuardEngine engine=((GuardEngine)primary);boolean started=flag;String triggerPackage=((String)text);String successReason=((String)extra);JSONArray taskIds=((JSONArray)holder);Context appContext=engine.context;ConcurrentHashMap.KeySetView activePackages=engine.pendingBombChecks;String event=started?"launcherBomb":"storageBomb";
// Storage protection and the engine's handling rule are checked before the signature check and
// again after it. A change made in between still stops the freeze, and the launcher path also
// needs too many entries.
try{if(!StorageBombMonitor.isStorageEnabled(appContext)||!engine.shouldHandleBomb(triggerPackage))break;
// The detail joins the reason with the freeze outcome, or with the failure message and a default
// when it has none.
SignatureGuard.requireTrusted();if(started&&!LauncherBombMonitor.hasTooManyEntries(appContext,triggerPackage)||!StorageBombMonitor.isStorageEnabled(appContext)||!engine.shouldHandleBomb(triggerPackage))break;JSONObject freezeResult=engine.freezeApp(triggerPackage);boolean success=freezeResult.optBoolean("ok");String detail=successReason+"；"+("持续冻结"+(success?"成功，恢复记录已写入恢复中心":"失败："+freezeResult.optString("message","执行通道不可用"))+"；未卸载应用，未删除共享文件");
// The finally step removes the package from the pending set on every exit from the try, including
// the early breaks; any exception or linkage error is recorded as a failed action.
engine.recordBombAction(event,triggerPackage,success,detail,taskIds);if(success)RescueNotification.notifyRescueKind(appContext,"已冻结风险应用，请在恢复中心处理");else RescueNotification.notifyRescueKind(appContext,started?"入口防护处置失败，请检查执行通道":"大量写入防护处置失败，请检查执行通道");}catch(Exception|LinkageError error){engine.recordBombAction(event,triggerPackage,false,successReason+"；处置失败："+error.getMessage(),taskIds);}finally{activePackages.remove(triggerPackage);}break;}
default:
{GuardEngine engine = ((GuardEngine) primary); String expectedState = ((String) text); String interveneApp = ((String) extra); AtomicLong lastCheck = ((AtomicLong) holder); boolean requireOverlayAndA11y = flag; Privileges privileges = engine.privileges;
// Stops as soon as the engine holds a different token for the package, which ends superseded
// watches. Otherwise it runs at most once per 2,000 ms per lastCheck unless throttling is
// bypassed. For example, a pass 1,500 ms after the last is skipped.
try { if (!expectedState.equals(engine.watchTokens.get(interveneApp))) break; long now = SystemClock.elapsedRealtime(); if (!engine.bypassThrottle() && now - lastCheck.get() < 2_000) break; lastCheck.set(now);
// Only a guarded package that is not allowed, kept or excluded is inspected; any other package
// falls to the stopWatch below.
if (engine.isGuardActive() && !engine.isAllowed(interveneApp) && !engine.keptPackages.contains(interveneApp) && !engine.isExcluded(interveneApp)) {
// The token equals the package's described snapshot; once that description changes, this watch
// ends.
if (!expectedState.equals(InterventionSnapshot.describe(privileges.context, interveneApp))) { engine.stopWatch(interveneApp, expectedState); break; }
if (engine.isWatchClosed(interveneApp)) break;
// Stops only when the query succeeds and reports the app uninstalled; a failed query falls through
// to the permission check.
JSONObject exists = privileges.checkInstalled(interveneApp); if (exists.optBoolean("ok") && !exists.optBoolean("installed")) { engine.stopWatch(interveneApp, expectedState); break; }
// The fresh state is stored before ok is checked, so a failed query is recorded as well as
// reported.
JSONObject revocationState = privileges.queryUiPermissions(interveneApp); engine.updateWatchState(interveneApp, expectedState, null, revocationState); if (!revocationState.optBoolean("ok")) { engine.reportWatchFailure(interveneApp, expectedState, "无障碍/悬浮窗状态巡检失败：" + revocationState.optString("message")); break; }
// Either accessibility or overlay being on is enough to revoke again.
boolean needIntervene = revocationState.optBoolean("accessibility") || revocationState.optBoolean("overlay");
if (needIntervene) {
// After a successful revoke the state is queried again so the stored watch state shows the result.
// The watch stays in place either way.
JSONObject intervention = privileges.revokeUiPermissions(interveneApp, requireOverlayAndA11y, new InterventionCommandTask(2, engine, interveneApp, expectedState)); if (intervention.optBoolean("ok")) { engine.updateWatchState(interveneApp, expectedState, null, privileges.queryUiPermissions(interveneApp)); engine.logEvent("accessibilityRevoke", interveneApp, true, "检测到界面权限恢复，已再次撤销，独立恢复由行为引擎记录"); } else engine.logEvent("accessibilityWatch", interveneApp, false, intervention.optString("message", "权限撤销未确认")); break;
}
// No permission came back, so the watch stays for the next pass.
break;
}
// Reached only when guard rules no longer apply to the package.
engine.stopWatch(interveneApp, expectedState);
} catch (Exception | LinkageError error) { engine.reportWatchFailure(interveneApp, expectedState, "无障碍/悬浮窗巡检异常：" + error.getMessage()); engine.logEvent("accessibilityWatch", interveneApp, false, error.getMessage()); }
break;}
}}
}
