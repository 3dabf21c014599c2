/*
 * Declares an empty abstract class that gives subclasses no fields or methods.
 */
package com.garnolio.guard.privileged;

public abstract class PrivilegedBase {}
