/*
 * Process-wide settings, loaded once while the class initializes. The static block chooses the
 * native library extension and reads the server home; the eager singleton then reads
 * norvanix.properties, validates it, reads the version files and sets the VIDEO_ENABLED and
 * WORK_AROUND flags. Problems are logged rather than thrown, so startup continues even with a
 * missing or invalid file.
 */
package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.media.Timing;
import com.norvanix.sdk.softphone.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Class manages property file containing server configuration settings
 * with Singleton pattern
 * 
 */

public class Config implements IConfig {

	public static String WOWZA_HOME;
	
	/**
	 * Build version of the norvanix softphone WOWZA MEDIA SERVER plugin
	 */
	@Deprecated
	public static String BUILD = "201101111940";
	
	public static final String OS_ARCH_X8664 = "x8664";
	public static final String OS_ARCH_X86 = "X86";

	public static String osArch = null;
	
	/**
	 * Softphone auto timer adjust.
	 */
	@Deprecated
	public static Timing timing;
	
	/**
	 * Caches its result on the first call. Any os.arch containing 64 maps to x8664, because that
	 * test comes before the 86 test, so x86_64 gives x8664 and i386 gives X86; any other value is
	 * kept as reported and logged.
	 */
	public static String getOsArch() {
		
		if (osArch == null) {
			osArch = System.getProperty("os.arch");
			Logger.logger.info(4,"Config.getOsArch() detecting os architect: " + osArch);
			if (osArch.matches(".*64.*")) {
				osArch = OS_ARCH_X8664;
			} else if (osArch.matches(".*86.*")) {
				osArch = OS_ARCH_X86;
			} else {
				Logger.logger.error("Config.getOsArch() UNKNOWN OS ARCHITECT: " + osArch);
			}
		}
		return osArch;
	}
	
	/**
	 * Must stay above the static block. Field initializers and static blocks run in textual order,
	 * so a later "= null" would erase the value the block sets.
	 */
	private static String extension = null; 

	static 
	{
		try {
			if (System.getProperty("os.name").toLowerCase().matches(".*win.*")) {
				extension = ".dll";
			} else {
				extension = ".so";
			}
		} catch (Throwable e) {
			Logger.logger.error(e);
		}

		// Set here, before the config field further down is initialized, so the constructor can
		// build the conf file paths from it.
		WOWZA_HOME = System.getProperty("com.wowza.wms.AppHome");
 	}

	public static String getExtension() {
		return extension;
	}

	/**
	 * flag switch testing mode on/off 
	 */
	
	@Deprecated
	public static final boolean DEMO = false;

	/**
	 * Initialized before config, so this false does not overwrite the value the constructor
	 * assigns.
	 */
	public static boolean VIDEO_ENABLED = false;
	
	public static boolean WORK_AROUND = false; 

	private Properties props;

	private String version = "";
	private String patchVersion = "";
	/**
	 * Created during class initialization, after the static block and the flag initializers above
	 * it. Moving this line higher would let those initializers reset what the constructor sets.
	 */
	private static Config config = new Config();
	
	public Properties getProperties() {
		return props;
	}

	public static synchronized Config getInstance() {

		return config;
	}

	private Config() {
		
		props = new Properties();
		// A missing or unreadable file is logged and leaves props empty; the validation below
		// still runs on the empty properties.
		try (FileInputStream in = new FileInputStream(WOWZA_HOME + "/conf/norvanix.properties")) {
			props.load(in);
		}
		catch (Exception e) {
			Logger.logger.error("Error norvanix init", e);
		}

		//
		// Validate properties
		//
		ConfigValidator validator = new ConfigValidator(props);
		List<String> errors = validator.validateProperties();

		// Errors are numbered from 1 into a single banner, for example "*** 1. <text>", and are
		// only logged; construction continues.
		if (!errors.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			sb.append("\n");
			sb.append("*************************\n");
			sb.append("NORVANIX PANIC!\n");
			int i = 0;
			for (Iterator<String> iterator = errors.iterator(); iterator.hasNext();) {
				String errorText = iterator.next();
				sb.append("*** " + (++i) + ". " + errorText + "\n");
			}
			sb.append("*** Config norvanix.properties is invalid.\n");
			sb.append("*** Please fix errors and restart the server.\n");
			sb.append("*************************\n");
			Logger.logger.error(sb.toString());
		}
		else {
			Logger.logger.info("Norvanix config validated success");
		}
		
		try (FileInputStream in = new FileInputStream(WOWZA_HOME + "/conf/norvanix.version")) {
			int r;
			byte[] b = new byte[255];
			// Reads the file in 255-byte chunks and appends each chunk as text in the platform
			// charset, so version holds the whole file, including any trailing newline.
			while((r = in.read(b) ) > 0) {
				version += new String(b, 0, r);
			}
		}
		catch (Exception e) {
			Logger.logger.error("Error read version of norvanix", e);
		}
		
		try (FileInputStream in = new FileInputStream(WOWZA_HOME + "/conf/norvanix_patch.version")) {
			int r;
			byte[] b = new byte[255];
			while((r = in.read(b) ) > 0) {
				patchVersion += new String(b, 0, r);
			}
			Logger.logger.info("Installed PATCH with version: " + patchVersion);
		} catch (FileNotFoundException e) {
			Logger.logger.info("Patches NOT installed");
		} catch (Exception e) {
			Logger.logger.error("Error read version of norvanix", e);
		}
		
		String videoEnabled = props.getProperty("video_enabled");
		try {
			// parseBoolean returns false for null or for any text other than "true" in any case,
			// so an absent property disables video.
			VIDEO_ENABLED = Boolean.parseBoolean(videoEnabled);
			Logger.logger.info("Config VIDEO_ENABLED: " + VIDEO_ENABLED);
		} catch (Exception e) {
		}
		
		String workAround = props.getProperty("work_around");
		try {
			WORK_AROUND = Boolean.parseBoolean(workAround);
		} catch (Exception e) {
		}
		
		Logger.init();
	}

	public String getProperty(String key) {

		return props.getProperty(key);
	}	
	
	/**
	 * Changes only the in-memory properties; nothing is written back to the file.
	 */
	public void setProperty(String key, String value) {

		props.setProperty(key, value);
	}
	
	public String getVersion() {
		return version;
	}

	/**
	 * Returns the patch version text read at startup, which is empty when no patch file exists.
	 */
	public String getVersionPath() {
		return patchVersion;
	}

}
