/*
 * Declares only a log tag constant and has no behavior of its own.
 */
package com.galrazo.carclub.mqtt;

public class MessageAnalysis{
	
	private static final String TAG = MessageAnalysis.class.getCanonicalName();
}
