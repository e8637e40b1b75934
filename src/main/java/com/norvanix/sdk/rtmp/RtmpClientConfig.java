/*
 * Holds one client's connection and display settings in fields set once by the constructor and
 * read through getters, with no setters. Values are stored as given, without checks, so null
 * strings pass through to whoever reads them.
 */
package com.norvanix.sdk.rtmp;

/**
 * Settings of one RTMP client, handed to the AbstractRtmpClient constructor that takes them.
 */
public class RtmpClientConfig {

	/**
	 * Used by ConsoleClient as the visible name too.
	 */
	private String login;
	/**
	 * ConsoleClient passes null here.
	 */
	private String authenticationName;
	private String password;
	private String sipProviderAddress;
	/**
	 * Port of the SIP provider at sipProviderAddress.
	 */
	private int sipProviderPort;
	private String visibleName;
	/**
	 * Whether the softphone should register with the provider; ConsoleClient defaults it to false.
	 */
	private boolean regRequired;
	private String applicationName;
	private String mode;
	/**
	 * Video width and height in pixels; ConsoleClient uses 176 by 144.
	 */
	private int width;
	private int height;
	/**
	 * ConsoleClient passes null here.
	 */
	private String supportedResolutions;
	private int majorMinorPlayerVersion;

	/**
	 * @param majorMinorPlayerVersion the Flash Player version as major * 10 + minor, 103 for 10.3
	 */
	public RtmpClientConfig(String login, String authenticationName, String password, String sipProviderAddress, int sipProviderPort,
			String visibleName, boolean regRequired, String applicationName, String mode, int width, int height,
			String supportedResolutions, int majorMinorPlayerVersion) {
		this.login = login;
		this.authenticationName = authenticationName;
		this.password = password;
		this.sipProviderAddress = sipProviderAddress;
		this.sipProviderPort = sipProviderPort;
		this.visibleName = visibleName;
		this.regRequired = regRequired;
		this.applicationName = applicationName;
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.supportedResolutions = supportedResolutions;
		this.majorMinorPlayerVersion = majorMinorPlayerVersion;
	}

	public String getLogin() {
		return login;
	}

	public String getAuthenticationName() {
		return authenticationName;
	}

	public String getPassword() {
		return password;
	}

	public String getSipProviderAddress() {
		return sipProviderAddress;
	}

	public int getSipProviderPort() {
		return sipProviderPort;
	}

	public String getVisibleName() {
		return visibleName;
	}

	public boolean isRegRequired() {
		return regRequired;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getMode() {
		return mode;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getSupportedResolutions() {
		return supportedResolutions;
	}

	public int getMajorMinorPlayerVersion() {
		return majorMinorPlayerVersion;
	}
}
