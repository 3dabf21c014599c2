/*
 * Holds two fixed message pools, one for daytime and one for night, plus tap and selection state;
 * the index and timestamp fields start at -1, outside any array index.
 */
package com.garnolio.guard;

final class HomeEasterEggPolicy {
    public static final String[] DAILY_MESSAGES = {
            "别急，进度条也在努力。", "今天适合把小事做好。", "你正在被宇宙温柔地加载中。",
            "bug 会有的，面包也会有的。", "愿你的缓存里全是快乐。", "你已成功抵达今日份好运。",
            "允许自己慢一点，反正终点不会跑。", "今天的你，已经比昨天多了一点勇敢。",
            "如果不知道选什么，就选让自己舒服的那个。", "世界很大，但此刻你只需要照顾好这一小会儿。"
    };
    public static final String[] NIGHT_MESSAGES = {
            "这么晚还没睡？开发者已经睡了，但彩蛋替你值班。",
            "早点休息，明天再继续。", "今天已经很努力了，剩下的交给明天。",
            "夜深了，愿你有个不用调试的好梦。"
    };
    public long lastTapAt;
    public int tapCount;
    public long lastTimestamp = -1;
    /**
     * Starts at -1, which is not a valid index into either message pool.
     */
    public int lastMessageIndex = -1;
    public int lastNightIndex = -1;

    public HomeEasterEggPolicy() { }

}
