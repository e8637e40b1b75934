/*
 * Base RTMP client that links an optional Wowza IClient, a softphone and a set of Wowza publishers
 * kept per key. Every constructor stores account and connection settings, then calls initStreamer
 * before it creates the softphone through SoftphoneFactory. Media coming from the softphone side
 * passes through three steps: streamStart creates or republishes the publishers for a key,
 * playAudio or playVideo feed them, and streamAudioStop or streamVideoStop unpublish, close and
 * drop them. Media handed to writeAudio and writeVideo goes the other way, forwarded unchanged to
 * the softphone.
 */
package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.stream.publish.Publisher;
import com.wowza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import javax.sip.RequestEvent;

/*
 *  Base Wowza Media Server client through which the Norvanix
 *  application interacts via the IRtmpClient interface.
 */

public abstract class AbstractRtmpClient implements IRtmpClient{

	/**
	 * Used only when the custom softphone cannot be created; every other path logs through
	 * Logger.logger.
	 */
	protected static WMSLogger log = WMSLoggerFactory.getLogger(null);
	
	protected String login;
    protected String authenticationName;
	protected String pwd;
	protected String sipProviderAddress;
	protected int sipProviderPort;
	/**
	 * Default frame size is 176x144; constructors that take Integer width and height keep these
	 * values when they are passed null.
	 */
	protected int width = 176;
	protected int height = 144;
	protected String visibleName;

	
	protected IClient client;
	/**
	 * Both maps are keyed by the key given to streamStart, not by the published stream name;
	 * playAudio and playVideo must look entries up with that same key.
	 */
	protected Map<String, Publisher> streamersAudio;
	protected Map<String, Publisher> streamersVideo;
	
	/**
	 * Stays null if SoftphoneFactory throws during construction, because that failure is only
	 * logged.
	 */
	protected ISoftphone softphone;

	/**
	 * Only one constructor sets vhost and appInstance; when they are null, createPublisher
	 * substitutes the Wowza defaults.
	 */
	protected String vhost;
	protected String appInstance;
	protected String appName;

	protected String mode;
	protected boolean regRequired = true;

	protected String supportedResolutions;

	/**
	 * Changed from 103 only by the constructor that takes an RtmpClientConfig.
	 */
	protected int majorMinorPlayerVersion = 103;
	protected RtmpClientConfig rtmpClientConfig;

	@Override
	public String getSupportedResolutions() {
		return supportedResolutions;
	}

	public void setSupportedResolutions(String supportedResolutions) {
		this.supportedResolutions = supportedResolutions;
	}

	public ISoftphone getSoftphone() {
		return softphone;
	}

	
	public IClient getClient() {
		return client;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return pwd;
	}

	public String getSipProviderAddress() {
		return sipProviderAddress;
	}

	public int getSipProviderPort() {
		return sipProviderPort;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getVisibleName() {
		return visibleName;
	}

	public void setClient(IClient client) {
		this.client = client;
	}

	public boolean isRegRequired() {
		return regRequired;
	}

	public String getMode() {
		return mode;
	}

    @Override
    public String getAuthenticationName() {
        return authenticationName;
    }

    public void setAuthenticationName(String authenticationName) {
        this.authenticationName = authenticationName;
    }

    /**
     * Constructors that take a SIP provider address, and the RtmpClientConfig one, use
     * initCustomSoftphone; the shorter ones without an address use initSoftphone.
     */
    public AbstractRtmpClient(String login, String pwd, IClient client, String sipProviderAddress, int sipProviderPort, String visibleName, boolean regRequired, String appName, String mode) {
		
		this.login = login;
		this.pwd = pwd;
		this.sipProviderAddress = sipProviderAddress;
		this.visibleName = visibleName;
		this.regRequired = regRequired;
		this.appName = appName;
		this.client = client;
		this.sipProviderPort = sipProviderPort;
		this.mode = mode;
		// initStreamer runs before the factory is handed this, so streamersAudio and
		// streamersVideo are already set when the factory receives the client.
		initStreamer();
		initCustomSoftphone();
	}

	public AbstractRtmpClient(String login, String pwd, IClient client, String sipProviderAddress, int sipProviderPort, String visibleName, boolean regRequired, String appName, String mode, Integer width, Integer height) {

		this.login = login;
		this.pwd = pwd;
		this.sipProviderAddress = sipProviderAddress;
		this.visibleName = visibleName;
		this.regRequired = regRequired;
		this.appName = appName;
		this.client = client;
		this.sipProviderPort = sipProviderPort;
		this.mode = mode;
		// A null argument keeps the 176x144 default instead of failing on unboxing.
		if (width != null)
			this.width = width;
		if (height != null)
			this.height = height;
		
		initStreamer();
		initCustomSoftphone();
	}

	public AbstractRtmpClient(String login, String pwd, IClient client, String sipProviderAddress, int sipProviderPort, String visibleName, boolean regRequired, String appName, String mode, Integer width, Integer height, String supportedResolutions) {

		this.login = login;
		this.pwd = pwd;
		this.sipProviderAddress = sipProviderAddress;
		this.visibleName = visibleName;
		this.regRequired = regRequired;
		this.appName = appName;
		this.client = client;
		this.sipProviderPort = sipProviderPort;
		this.mode = mode;
		if (width != null)
			this.width = width;
		if (height != null)
			this.height = height;
		this.supportedResolutions = supportedResolutions;
		
		initStreamer();
		initCustomSoftphone();
	}
	
	/**
	 * The only constructor that sets vhost and appInstance, which createPublisher uses for the
	 * publisher's virtual host and application instance.
	 */
	public AbstractRtmpClient(String login, String pwd, IClient client, String sipProviderAddress, int sipProviderPort, String visibleName, boolean regRequired, String vhost, String appName, String appInstance, String mode) {
		
		this.login = login;
		this.pwd = pwd;
		this.sipProviderAddress = sipProviderAddress;
		this.visibleName = visibleName;
		this.regRequired = regRequired;
		this.vhost = vhost;
		this.appInstance = appInstance;
		this.appName = appName;
		this.client = client;
		this.sipProviderPort = sipProviderPort;
		this.mode = mode;
		initStreamer();
		initCustomSoftphone();
	}

    public AbstractRtmpClient(String login, String authenticationName, String pwd,  IClient client, String sipProviderAddress, int sipProviderPort, String visibleName, boolean regRequired, String appName, String mode) {

        this.login = login;
        this.authenticationName = authenticationName;
        this.pwd = pwd;
        this.sipProviderAddress = sipProviderAddress;
        this.visibleName = visibleName;
        this.regRequired = regRequired;
        this.appName = appName;
        this.client = client;
        this.sipProviderPort = sipProviderPort;
        this.mode = mode;
        initStreamer();
        initCustomSoftphone();
    }

	/**
	 * No IClient or SIP provider is given here, so client stays null until setClient is called.
	 */
	public AbstractRtmpClient(String login, String pwd, boolean regRequired, String appName, String mode) {

		this.login = login;
		this.pwd = pwd;
		this.regRequired = regRequired;
		this.appName = appName;
		this.mode = mode;
		initStreamer();
		initSoftphone();
	}

	public AbstractRtmpClient(String login, String pwd, IClient client, boolean regRequired, String appName, String mode) {
		
		this.login = login;
		this.pwd = pwd;
		this.client = client;
		this.regRequired = regRequired;
		this.appName = appName;
		this.mode = mode;
		initStreamer();
		initSoftphone();
	}

	public AbstractRtmpClient(String login, String pwd, IClient client, String appName, String mode) {
		
		this.login = login;
		this.pwd = pwd;
		this.client = client;
		this.appName = appName;
		this.mode = mode;
		initStreamer();
		initSoftphone();
	}
	
	public AbstractRtmpClient(String login, String pwd, String appName, String mode) {

		this.login = login;
		this.pwd = pwd;
		this.appName = appName;
		this.mode = mode;
		initStreamer();
		initSoftphone();
	}

	/**
	 * Copies every setting from rtmpClientConfig and keeps the config object itself. This is the
	 * only constructor that sets the field returned by getRtmpClientConfig.
	 */
	protected AbstractRtmpClient(RtmpClientConfig rtmpClientConfig, IClient client) {
		super();

		this.rtmpClientConfig = rtmpClientConfig;
		
		this.client = client;
		this.login = rtmpClientConfig.getLogin();
        this.authenticationName = rtmpClientConfig.getAuthenticationName();
		this.pwd = rtmpClientConfig.getPassword();		
		this.sipProviderAddress = rtmpClientConfig.getSipProviderAddress();		
		this.sipProviderPort = rtmpClientConfig.getSipProviderPort();		
		this.visibleName = rtmpClientConfig.getVisibleName();		
		this.regRequired = rtmpClientConfig.isRegRequired();		
		this.appName = rtmpClientConfig.getApplicationName();		
		this.mode = rtmpClientConfig.getMode();		
		this.width = rtmpClientConfig.getWidth();		
		this.height = rtmpClientConfig.getHeight();
        this.supportedResolutions = rtmpClientConfig.getSupportedResolutions();
		this.majorMinorPlayerVersion = rtmpClientConfig.getMajorMinorPlayerVersion();
		
		initStreamer();
		initCustomSoftphone();
	}

	/**
	 * Called from every constructor. Calling it after streamStart would replace the maps and lose
	 * track of open publishers, which streamAudioStop and streamVideoStop could then no longer
	 * reach.
	 */
	protected void initStreamer() {
		streamersAudio = new HashMap<String, Publisher>();
		streamersVideo = new HashMap<String, Publisher>();
	}

	/**
	 * Each call builds a new live FLV publisher on appName; when vhost or appInstance is null, it
	 * uses _defaultVHost_ or _definst_ in its place.
	 */
	private Publisher createPublisher() {
		String virtualHost = null;
		String applicationInstance = null;

		if (vhost == null) {
			virtualHost = ("_defaultVHost_");
		} else {
			virtualHost = (vhost);
		}

		if (appInstance == null) {
			applicationInstance = ("_definst_");
		} else {
			applicationInstance = (appInstance);
		}

		Publisher publisher = Publisher.createInstance(VHostSingleton.getInstance(virtualHost), appName, applicationInstance);
		publisher.setFileExtension("flv");
		publisher.setStreamType("live");
		return publisher;
	}

	/**
	 * A factory failure is only logged and leaves softphone unchanged, which is null during
	 * construction, so callers must not rely on softphone being set.
	 */
	protected void initCustomSoftphone() {
		
		try {
			Logger.logger.info(4, "Create custom Softphone instance for " + this.login);
			softphone = SoftphoneFactory.newCustomSoftphone(this);
		} catch (SoftphoneFactoryException e) {
			log.error("Can not create Softphone", e);
		}
	}

	/**
	 * Same as initCustomSoftphone, but asks the factory for a standard softphone and logs failures
	 * through Logger.logger.
	 */
	protected void initSoftphone() {
		
		try {
			Logger.logger.info(4, "Create Softphone instance for " + this.login);
			softphone = SoftphoneFactory.newSoftphone(this);
		} catch (SoftphoneFactoryException e) {
			Logger.logger.error("Can not create Softphone", e);
		}
	}

	public void streamStart(String key) {
		Publisher publisherAudio = null;
		Publisher publisherVideo = null;
		// For login user1 and key k1 this gives INCOMING_user1_k1; the video stream adds a VIDEO_
		// prefix, giving VIDEO_INCOMING_user1_k1.
		String streamName = "INCOMING_" + this.login + "_" + key;
		
		// An existing publisher for key is unpublished and published again; otherwise a new one is
		// stored under key.
		publisherAudio = streamersAudio.get(key);
		
		if (publisherAudio != null) {
			publisherAudio.unpublish();
		} else {
			publisherAudio = createPublisher();
			streamersAudio.put(key, publisherAudio);
		}
		
		// Audio is always published; video is published only when Config.VIDEO_ENABLED is set,
		// which Config reads from the video_enabled property.
		publisherAudio.publish(streamName, "live");
		
		if (Config.VIDEO_ENABLED) {
			publisherVideo = streamersVideo.get(key);
			
			if (publisherVideo != null) {
				publisherVideo.unpublish();
			} else {
				publisherVideo = createPublisher();
				streamersVideo.put(key, publisherVideo);
			}
			
			publisherVideo.publish("VIDEO_" + streamName, "live");
		}
	}

	/**
	 * Unpublishes, closes and forgets the audio publisher for key; an unknown key does nothing, so
	 * repeated stops have no effect.
	 */
	public void streamAudioStop(String key) {
		Publisher publisherAudio = streamersAudio.get(key);
		if (publisherAudio != null) {
			publisherAudio.unpublish();
			publisherAudio.close();
			streamersAudio.remove(key);
		}
	}

	public void streamVideoStop(String key) {
		// Gated on Config.VIDEO_ENABLED, like the video branch of streamStart; an unknown key does
		// nothing.
		if (Config.VIDEO_ENABLED) {
			
			Publisher publisherVideo = streamersVideo.get(key);
			
			if (publisherVideo != null) {
				publisherVideo.unpublish();
				publisherVideo.close();
				streamersVideo.remove(key);
			}
		}
	}

	/**
	 * Forwards outgoing media to the softphone unchanged, so the softphone must already have been
	 * created.
	 */
	public void writeAudio(String streamName, byte[] data, int length, long timecode) {
		softphone.writeAudio(streamName, data, length, timecode);
	}

	public void writeVideo(String streamName, byte[] data, int length, long timecode) {
		softphone.writeVideo(streamName, data, length, timecode);
	}

	/**
	 * Older form with no stream name and no timecode, passed through to the softphone's matching
	 * overload.
	 */
	@Deprecated
	public void writeAudio(byte[] data, int length) {
		softphone.writeAudio(data, length);
	}

	@Deprecated
	public void writeVideo(byte[] data, int length, long timecode) {
		softphone.writeVideo(data, length, timecode);
	}

	/**
	 * streamName must be the key used in streamStart, because the map is keyed by it. The method
	 * logs and returns without error when no publisher exists or the publisher has no stream.
	 */
	public void playAudio(String streamName, byte[] data, long timecode) {
		Publisher streamerAudio = streamersAudio.get(streamName);
		
		if (streamerAudio == null) {
			Logger.logger.error("AbstractRtmpClient.playAudio() streamerAudio is NULL");
			return;
		}
		
		if (streamerAudio.getStream() == null) {
			Logger.logger.error("AbstractRtmpClient.playAudio() streamerAudio.getStream() is NULL");
			return;
		}
		
		try {
			// The whole array is sent and the stream name is looked up only for the debug line;
			// any exception, including one from a null data array, is logged and not thrown.
			streamerAudio.addAudioData(data, data.length, timecode);
			
			Logger.logger.debug("AbstractRtmpClient.playAudio(): " + "data:" + data.length + " timecode: " + timecode + " streamname: "
					+ streamerAudio.getStream().getName());
		} catch (Exception e) {
			Logger.logger.error(e);
		}
	}

	/**
	 * Same lookup and checks as playAudio, but against the video publishers. With video disabled
	 * from the start, this map stays empty, so every call logs that the streamer is null.
	 */
	public void playVideo(String streamName, byte[] data, long timecode) {
		Publisher streamerVideo = streamersVideo.get(streamName);
		
		if (streamerVideo == null) {
			Logger.logger.error("AbstractRtmpClient.playVideo() streamerVideo is NULL");
			return;
		}
		
		if (streamerVideo.getStream() == null) {
			Logger.logger.error("AbstractRtmpClient.playVideo() streamerVideo.getStream() is NULL");
			return;
		}
		
		try {
			streamerVideo.addVideoData(data, data.length, timecode);
			Logger.logger.debug("AbstractRtmpClient.playVideo() " + "data:" + data.length + " timecode: " + timecode);
		} catch (Exception e) {
			Logger.logger.error(e);
		}
	}

	/**
	 * These hooks are empty here; subclasses override them to handle SIP requests, instant
	 * messages or audio codec notifications.
	 */
	@Override
	public void notifyRequest(RequestEvent event) {
		
	}

	@Override
	public void notifyMessage(InstantMessage message) {
		
	}

	/**
	 * Null unless the client was built through the RtmpClientConfig constructor.
	 */
	@Override
	public RtmpClientConfig getRtmpClientConfig() {
		return rtmpClientConfig;
	}

	@Override
	public void notifyAudioCodec(String audioCodec) {
		
	}

}
