/*
 * A distinct reflection exception type that passes its cause, message and arguments unchanged to
 * BaseReflectionException.
 */
package app.reflect;

import errors.BaseReflectionException;

public final class ReflectionAccessException extends BaseReflectionException {
    public ReflectionAccessException(Exception e, String s, Object[] args) {
        super(e, s, args);
    }
}
