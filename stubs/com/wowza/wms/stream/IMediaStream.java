/*
 * Stand-in for the media server (a host, not rebuilt here): only the members the gateway calls.
 */
package com.wowza.wms.stream;

/**
 * A stream published on the media server.
 */
public interface IMediaStream {

	public String getName();
}
