/*
 * Stand-in for the media server (a host, not rebuilt here): only the members the gateway calls.
 */
package com.wowza.wms.amf;

import java.util.LinkedHashMap;

/**
 * An AMF object: named values sent to a Flash client.
 */
public class AMFDataObj extends LinkedHashMap<String, Object> {
}
