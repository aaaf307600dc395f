/*
 * Callback base whose error and result hooks do nothing unless overridden.
 */
package com.taldania.wastelibrary.comm;

public abstract class CommunicationCallback {
	public CommunicationCallback() {
		
	}
	
	public void error(int errorCode) {
		
	}
	
	public <T> void result(T result) {
		
	}
}
