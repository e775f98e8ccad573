/*
 * Callback pair: onComplete receives the response text, and onError receives a BaseException.
 */
package com.galrazo.carclub.utils.net;

import com.galrazo.carclub.core.BaseException;

public interface RequestListener {
	public abstract void onComplete(String response);

	public abstract void onError(BaseException e);
}
