/*
 * Stand-in for the media server (a host, not rebuilt here): only the members the gateway calls.
 */
package com.wowza.wms.logging;

public class WMSLoggerFactory {

	private static final WMSLogger logger = new WMSLogger();

	public static WMSLogger getLogger(Class<?> type) {
		return logger;
	}
}
