package com.teldedor.laguputihabuabu;

import android.os.Binder;

/**
 * The binder that AudioCacheService returns from onBind: it hands a bound client the controller.
 */
public class AudioCacheBinder<T extends AudioCacheController> extends Binder {
	private final T controller;

	public AudioCacheBinder(T controller) {
		this.controller = controller;
	}

	public T getController() {
		return controller;
	}
}
