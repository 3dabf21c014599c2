package com.garnolio.guard.privileged;

/**
 * 解析安装后的 ContentProvider authority 集合。
 */
final class ProviderAuthorities {
    /** 工具类不创建实例。 */
    private ProviderAuthorities() {
    }

    /**
     * 判断分号分隔的 authority 列表是否包含目标值。
     *
     * @param authorities provider 元数据中的 authority 字段
     * @param target 要查找的 authority
     * @return true 表示列表中包含目标 authority
     */
    public static boolean contains(String authorities, String target) {
        // A null or empty target returns false, so an empty entry such as the tail of "a;" is
        // never reported as a match.
        if (authorities == null || target == null || target.isEmpty()) {
            return false;
        }
        // Each entry is trimmed before comparing, so "a.one; a.two" contains "a.two".
        for (String authority : authorities.split(";")) {
            if (target.equals(authority.trim())) {
                return true;
            }
        }
        return false;
    }
}
