/*
 * A fixed set of outcomes with no fields or behaviour of its own.
 */
package com.garnolio.guard;

/** 提示条准备显示新消息时的处理方式：立即开始、替换当前消息或排队。 */
enum NoticeQueuePolicy$Decision {
  START,
  REPLACE_IMMEDIATELY,
  REPLACE_WITH_TRANSITION,
  QUEUE,
  SHORTEN_AND_QUEUE
}
