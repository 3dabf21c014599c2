/*
 * Delayed check for one playback request. Mode 0 fails the request with a resource timeout
 * message. Any other mode fails it with an unavailable-track message, but only if playback has not
 * started. Both call failPlayback only when requests.finish returns true for this id.
 */
package com.garnolio.guard;

public final class PlaybackNoticeTask implements Runnable {
  public final MusicPlaybackService service;
  public final long requestId;
  public final int mode;

  public PlaybackNoticeTask(MusicPlaybackService service, long requestId, int mode) {
    this.mode = mode; this.service = service; this.requestId = requestId;
  }

  @Override
  public final void run() {
    switch (mode) {case 0 -> {
    if (MusicPlaybackService.requests.finish(requestId))
      service.failPlayback(requestId, "读取播放资源超时，请重试");
  }

  default -> {
    // playbackStarted is tested first, so finish is not called once playback has begun.
    if (!service.playbackStarted && MusicPlaybackService.requests.finish(requestId))
      service.failPlayback(
          requestId, "该曲目暂不可播放，请选择提供方公开可用的曲目");
  }}
  }
}
