/*
 * Stand-in for the media server (a host, not rebuilt here): only the members the gateway calls.
 */
package com.wowza.wms.client;

/**
 * A Flash client connected to the media server.
 */
public interface IClient {
}
