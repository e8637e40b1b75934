/*
 * Stand-in for the media server (a host, not rebuilt here): only the members the gateway calls.
 */
package com.wowza.wms.logging;

/**
 * The media server's log; this stand-in writes to stderr.
 */
public class WMSLogger {

	public void error(String message, Throwable e) {
		System.err.println("ERROR " + message);
		if (e != null) {
			e.printStackTrace();
		}
	}
}
