/*
 * Runs one of three music actions for an activity and a track. Kind 0 moves the shared session to
 * a new loading state with the next id, then either fails that id when consent is missing or sends
 * a play command tagged with it. Kind 1 toggles the track in favorites and redraws the results.
 */
package com.garnolio.guard;

public final class MusicTask implements Runnable {

    public final int kind;

    public final MusicActivity activity;
    public final MusicTrack track;

    public MusicTask(MusicActivity owner, MusicTrack item, int marker) {
        this.kind = marker;
        this.activity = owner;
        this.track = item;
    }
public void run() {
  switch (kind) {
// The service-class lock keeps the id bump and the command together as one step. For example, a
// state with id 7 becomes a loading state with id 8, and 8 tags the failure or the PLAY command.
case 0:
{MusicActivity activity=this.activity;MusicTrack track=this.track;synchronized(MusicPlaybackService.class){MusicPlaybackPolicy.Session session=MusicPlaybackService.session;long version;synchronized(session){session.state=new MusicPlaybackPolicy.State(version=session.state.id+1L,track,"loading","正在读取播放资源");
}if(!activity.getSharedPreferences("music",0).getBoolean("consent",false))MusicPlaybackService.failRequest(version,"请先阅读并接受音乐使用说明");
else MusicPlaybackService.sendCommand(activity,"com.garnolio.guard.music.PLAY",version,track);
}return;}
// A match in favorites turns the tap into a removal; any exception shows an error notice and skips
// the redraw.
case 1:
{MusicActivity activity=this.activity;MusicTrack track=this.track;try{boolean saved=false;synchronized(MusicLibrary.class){for(MusicTrack item:MusicLibrary.loadFavorites(activity))if(MusicLibrary.isSameTrack(item,track)){saved=true;break;}
}if(saved)MusicLibrary.removeFavorite(activity,track);
else MusicLibrary.addFavorite(activity,track);
activity.renderResults();}catch(Exception error){NativeNotice.showNotice(activity,"收藏保存失败","error",false);}return;}
// Defers the kind 0 play request until consent is stored (at once when it already is).
default:
{MusicActivity activity=this.activity;MusicTrack track=this.track;activity.requireConsent(new MusicTask(activity,track,0));return;}
}}
}
