/*
 * Handler that holds its target only weakly, so getReference returns null once the target is
 * garbage-collected.
 */
package util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

	private WeakReference<T> reference;

	public WeakHandler(T reference)	{
		this.reference = new WeakReference<T>(reference);
	}
	
	public T getReference() {
		return reference.get();
	}
}
