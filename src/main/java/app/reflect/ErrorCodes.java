/*
 * A static initializer numbers nine reflection failure names 1 through 9 in a local map, alongside
 * the SUCCESS constant 0.
 */
package app.reflect;

import java.util.HashMap;

public abstract class ErrorCodes {
    public static final int SUCCESS = 0x0;

    static {
        HashMap<String, Integer> errorCodes = new HashMap<>();
        errorCodes.put("generic-error", 0x1);
        errorCodes.put("no-such-class", 0x2);
        errorCodes.put("no-such-field", 0x3);
        errorCodes.put("no-such-method", 0x4);
        errorCodes.put("illegal-class-access", 0x5);
        errorCodes.put("illegal-field-access", 0x6);
        errorCodes.put("illegal-method-access", 0x7);
        errorCodes.put("class-change-error", 0x8);
        errorCodes.put("instantiation-error", 0x9);
    }
}
