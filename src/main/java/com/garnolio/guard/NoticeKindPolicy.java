/*
 * Maps notice text to one of three kind strings by checking keyword groups in a fixed order, and
 * the first group that matches wins. "Unknown" wording gives question, failure words give error,
 * blocking successes give success, and stop or deny words give error. Everything else gives
 * success.
 */
package com.garnolio.guard;

import java.util.Locale;

/** 根据公告文本判断通知类型：提问、错误或成功。 */
abstract class NoticeKindPolicy {

  /**
   * 按优先级依次匹配问题、错误和成功关键词；空文本或未命中关键词时返回成功。
   */
  public static String classify(final String text) {
    if (text == null || text.isEmpty()) return "success";
    // Only the English phrases are matched on the lowercased copy; the Chinese checks use the
    // original text.
    final String lower = text.toLowerCase(Locale.ROOT);
    if ((text.contains("未知") && (text.contains("错误") || text.contains("异常") || text.contains("故障") || text.contains("问题") || lower.contains("bug")))
        || lower.contains("unknown bug")
        || lower.contains("unknown error")) return "question";
    if (containsAny(text, "失败", "无法", "错误", "异常", "无效", "未完成", "未找到", "不存在", "不支持", "未开启", "未授权", "没有可", "未保存")) return "error";
    // This group is checked before the later error group. "已禁止" contains "禁止", which is in that
    // later group, so it is classed as success.
    if (containsAny(text, "已拦截", "已阻止", "已阻断", "已禁止", "拦截成功")) return "success";
    if (containsAny(text, "关闭", "已暂停", "已停止", "已禁用", "已断开", "拒绝", "禁止", "非法")) return "error";
    return "success";
  }

  public static boolean containsAny(final String text, final String... needles) {
    for (final String needle : needles) if (text.contains(needle)) return true;
    return false;
  }
}
