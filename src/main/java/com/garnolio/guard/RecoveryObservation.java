/*
 * Compares an expected observation string with a current one. Equal non-empty strings match.
 * Otherwise the first four colon-separated fields of current, joined with '|', must equal
 * expected; for example 'a:b:c:d:e' matches 'a|b|c|d'.
 */
package com.garnolio.guard;

abstract class RecoveryObservation {
    public enum Status { ABSENT, RESTRICTED, RESTORED, UNKNOWN }

    /** current 可带冒号分隔的附加段；其前四段以 | 连接后与 expected 比较。 */
    public static boolean matchesObservation(String expected, String current) {
        if (expected == null || current == null || expected.isEmpty() || current.isEmpty()) {
            return false;
        }
        if (expected.equals(current)) {
            return true;
        }
        String[] parts = current.split(":", 5);
        return parts.length >= 4 && expected.equals(String.join("|",
                parts[0], parts[1], parts[2], parts[3]));
    }
}
