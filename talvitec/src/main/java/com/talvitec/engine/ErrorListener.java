package com.talvitec.engine;

import java.util.EventListener;

/**
 * 
 * A listener interface for reporting errors.
 *
 */
public interface ErrorListener extends EventListener {
	/**
	 * Called while the engine holds its lock, usually on the worker thread.
	 */
	void errorOccurred(Throwable e);
}
