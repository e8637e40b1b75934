/*
 * Stand-in for the media server (a host, not rebuilt here): only the members the gateway calls.
 */
package com.wowza.wms.vhost;

/**
 * A virtual host of the media server, by name.
 */
public class VHostSingleton {

	private final String name;

	private VHostSingleton(String name) {
		this.name = name;
	}

	public static VHostSingleton getInstance(String name) {
		return new VHostSingleton(name);
	}

	public String getName() {
		return name;
	}
}
