/*
 * Stand-in for libsu's com.topjohnwu.superuser.CallbackList (topjohnwu/libsu, not served by Maven
 * Central). Only the members the app calls. Unlike libsu, which posts onAddElement to the main
 * thread, this calls it on the thread that adds the element (the shell's output reader).
 */
package com.topjohnwu.superuser;

import java.util.AbstractList;
import java.util.List;

public abstract class CallbackList<E> extends AbstractList<E> {
    protected final List<E> mBase;

    protected CallbackList(List<E> base) {
        this.mBase = base;
    }

    /** Called for each element added to the list. */
    public abstract void onAddElement(E e);

    @Override
    public void add(int index, E element) {
        if (mBase != null) mBase.add(index, element);
        onAddElement(element);
    }

    @Override
    public E get(int index) {
        return mBase == null ? null : mBase.get(index);
    }

    @Override
    public int size() {
        return mBase == null ? 0 : mBase.size();
    }
}
