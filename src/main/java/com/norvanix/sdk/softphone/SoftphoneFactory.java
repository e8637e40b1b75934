package com.norvanix.sdk.softphone;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;

/**
 * Makes the softphone of an RTMP client.
 */
public class SoftphoneFactory {

	/**
	 * A softphone that calls through the SIP provider of the settings.
	 */
	public static ISoftphone newSoftphone(IRtmpClient rtmpClient) throws SoftphoneFactoryException {
		Config config = Config.getInstance();
		try {
			return new Softphone(rtmpClient, config.getProperty("sip_provider_address"),
					Integer.parseInt(config.getProperty("sip_provider_port")));
		} catch (NumberFormatException e) {
			throw new SoftphoneFactoryException("Invalid sip_provider_port setting", e);
		}
	}

	/**
	 * A softphone that calls through the client's own SIP provider.
	 */
	public static ISoftphone newCustomSoftphone(IRtmpClient rtmpClient) throws SoftphoneFactoryException {
		return new Softphone(rtmpClient, rtmpClient.getSipProviderAddress(), rtmpClient.getSipProviderPort());
	}
}
