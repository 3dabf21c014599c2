/*
 * Builds an identity made of a com.groupId.appName package name and a random dotted version
 * string, and generates random lowercase alphanumeric names. All randomness comes from one shared
 * SecureRandom.
 */
package com.garnolio.guard;

import java.security.SecureRandom;

/**
 * 包名由两段名称拼出，版本号随机生成。
 */
final class RandomIdentity {
    public static final SecureRandom random = new SecureRandom();
    private static final String lowercase = "abcdefghijklmnopqrstuvwxyz";
    private static final String alphanumeric = lowercase + "0123456789";

    public final String packageName;
    public final String versionName;

    public RandomIdentity(String groupId, String appName) {
        packageName = "com." + groupId + "." + appName;
        // The first part ranges from 1 to 90, the second from 0 to 99 and the third from 0 to 999,
        // for example '37.4.812'.
        versionName = (random.nextInt(90) + 1) + "." + random.nextInt(100) + "." + random.nextInt(1000);
    }

    public static String randomName(int len) {
        StringBuilder sb = new StringBuilder(len);
        // Make sure it starts with a letter
        sb.append(lowercase.charAt(random.nextInt(lowercase.length())));
        for (int i = 1; i < len; i++) {
            sb.append(alphanumeric.charAt(random.nextInt(alphanumeric.length())));
        }
        // Ensure at least one number is present
        int numberPos = 1 + random.nextInt(len - 1);
        sb.setCharAt(numberPos, (char) ('0' + random.nextInt(10)));
        return sb.toString();
    }
}
