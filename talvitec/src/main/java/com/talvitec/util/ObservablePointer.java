package com.talvitec.util;

import java.util.Observable;

/**
 * Holds a reference to a value and tells its observers each time it is set, even to the same
 * value. Observers get the previous value as the argument and read the new one from the pointer.
 */
public class ObservablePointer<T> extends Observable {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        T old = this.value;
        this.value = value;
        setChanged();
        notifyObservers(old);
    }

    /** The same as get. */
    public T dereference() {
        return get();
    }

    /** The same as set. */
    public void pointTo(T value) {
        set(value);
    }
}
