/*
 * Bundles deferred steps, chosen by kind, that share four untyped slots recast per kind. Kinds 0
 * to 3 serve the emergency prompt: one presents a decision with its deadline task, two run a
 * reject or an action once while the deadline holds, and one runs an action only while its overlay
 * and session stay current. Kind 4 confirms an app deletion and finishes the prompt in a finally
 * step, and kind 5 starts asynchronous preparation of a music track. Any other kind applies a
 * decoded background bitmap to the home screen or recycles it.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MultiStepTask implements Runnable {

    public final int kind;

    public final Object primary;
    public final long token;
    public final Object secondary;
    public final Object context;

    /**
     * Takes the slot layout as given; kind 5 and the background kind have no dedicated
     * constructor.
     */
    public MultiStepTask(Object primary, long token, Object secondary, Object context, int marker) {
        this.kind = marker;
        this.primary = primary;
        this.token = token;
        this.secondary = secondary;
        this.context = context;
    }
    public MultiStepTask(EmergencyPrompt.Decision decision, AtomicReference current, GuardEngine engine, long deadline) {
        this.kind = 0;
        primary = decision;
        secondary = current;
        context = engine;
        token = deadline;
    }
    /**
     * run casts reject to PromptCallback for kind 1 and to ActionRunnable for kind 2, so it must
     * match the marker.
     */
    public MultiStepTask(GuardEngine engine, long deadline, AtomicBoolean finished, Runnable reject, int marker) {
        this.kind = marker;
        context = engine;
        token = deadline;
        primary = finished;
        secondary = reject;
    }
    /**
     * value must still equal the session generation when run executes, or the action is skipped.
     */
    public MultiStepTask(EmergencyPrompt.Overlay shown, EmergencyPrompt.Decision decision, long value, Runnable action) {
        this.kind = 3;
        secondary = shown;
        primary = decision;
        token = value;
        context = action;
    }
    public MultiStepTask(GuardEngine guardEngine, String appName, GuardEngine.BehaviorWatch watch, long id) {
        this.kind = 4;
        context = guardEngine;
        primary = appName;
        secondary = watch;
        token = id;
    }
public void run() {
  switch (kind) {
case 0:
{EmergencyPrompt.Decision decision=((EmergencyPrompt.Decision)primary);AtomicReference current=((AtomicReference)secondary);GuardEngine engine=((GuardEngine)context);long deadline=token;EmergencyPrompt.present(decision.session.closed,decision.payload,current,new DeadlineTask(decision,engine,deadline,0));return;}
// compareAndSet lets the reject run at most once across every task sharing finished, and only
// while the deadline is still valid for the engine.
case 1:
{GuardEngine engine=((GuardEngine)context);long requestedDeadline=token;AtomicBoolean finished=((AtomicBoolean)primary);PromptCallback reject=((PromptCallback)secondary);if(EmergencyPrompt.isStillValid(requestedDeadline,engine)&&finished.compareAndSet(false,true))reject.run();return;}
// Same once-only gate as kind 1, for the positive action.
case 2:
{GuardEngine engine=((GuardEngine)context);long requestedDeadline=token;AtomicBoolean finished=((AtomicBoolean)primary);ActionRunnable action=((ActionRunnable)secondary);if(EmergencyPrompt.isStillValid(requestedDeadline,engine)&&finished.compareAndSet(false,true))action.run();return;}
// Every check must hold: the overlay is visible and attached, the session is open with the same
// generation, and the decision is pending. A nonzero token must also still be an active prompt,
// while a zero token skips that check.
case 3:
{EmergencyPrompt.Overlay shown=((EmergencyPrompt.Overlay)secondary);EmergencyPrompt.Decision decision=((EmergencyPrompt.Decision)primary);long value=token;Runnable action=((Runnable)context);if(shown.visible&&shown.view.isAttachedToWindow()&&!decision.session.closed.get()&&decision.session.generation()==value&&decision.isPending()&&(decision.token==0||decision.engine.isPromptActive(decision.token)))action.run();return;}
// A failed deletion is only logged, and the prompt id is finished whether the deletion succeeds or
// throws.
case 4:
{GuardEngine engine=((GuardEngine)context);String appName=((String)primary);GuardEngine.BehaviorWatch watch=((GuardEngine.BehaviorWatch)secondary);long id=token;try{engine.confirmDeletion(appName,watch,"已选择删除应用");}catch(Exception|LinkageError error){engine.logEvent("promptDeletion",appName,false,"删除确认待恢复，将继续处理");
}finally{engine.finishPrompt(id);
}return;}
// Does nothing once the service is released or the session no longer loads this id. The player is
// stored on the service before setup, and any failure in setup or setDataSource fails playback for
// this id.
case 5:
{MusicPlaybackService service=((MusicPlaybackService)primary);long id=token;MusicTrack track=((MusicTrack)secondary);String url=((String)context);if(!service.released){MusicPlaybackPolicy.Session session=MusicPlaybackService.session;if(session.isLoading(id)&&session.isLoading(id))try{MediaPlayer player=new MediaPlayer();service.player=player;service.currentTrack=track;service.currentId=id;player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
player.setWakeMode(service,PowerManager.PARTIAL_WAKE_LOCK);
player.setOnPreparedListener(new MusicPreparedListener(service,id));
player.setOnCompletionListener(new PlaybackCompletionListener(service));
player.setOnErrorListener(new MusicPlaybackErrorListener(service));
// This header tells the platform media player not to follow redirects across domains.
Map<String,String> headers=new HashMap<String,String>();headers.put("android-allow-cross-domain-redirect","0");
player.setDataSource(service,Uri.parse(url),headers);
// Preparation goes on in the background, and the prepared listener gets the id so it can match the
// result to this request.
player.prepareAsync();
}catch(Exception error){service.failPlayback(id,"无法准备播放资源，请重新选择曲目");
}}return;}
// The image is applied only if the UI still exists, this request is still the latest
// backgroundRequest, the UI is visible and attached, the activity is alive and the path is still
// selected. A null image still clears the loading state and reapplies the background, then shows
// an error.
default:
{Reference<NativeHomeUi> holder=((WeakReference<NativeHomeUi>)primary);long requestedDeadline=token;String requestedPath=((String)secondary);Bitmap image=((Bitmap)context);NativeHomeUi home=holder.get();if(home!=null){ImageView bg=home.backgroundImage;Activity activity=home.activity;if(requestedDeadline==home.backgroundRequest&&home.visible&&home.rootLayout.isAttachedToWindow()&&!activity.isFinishing()&&!activity.isDestroyed()&&requestedPath.equals(home.selectedBackground())){home.loadingSource=null;home.loadingTask=null;home.backgroundPath=requestedPath;if(image!=null){bg.setImageBitmap(image);bg.setVisibility(View.VISIBLE);}home.applyBackground();home.backdrop.notifyChanged();if(image==null)home.showError("背景图片无法读取，请重新选择图片");return;}}
// 结果已过期或界面已关闭时回收未使用的位图
if(image!=null)image.recycle();return;}
}}
}
