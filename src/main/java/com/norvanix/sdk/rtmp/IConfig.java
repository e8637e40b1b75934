package com.norvanix.sdk.rtmp;

/**
 * Server configuration settings.
 */
public interface IConfig {

	public String getProperty(String key);
}
