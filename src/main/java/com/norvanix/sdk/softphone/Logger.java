package com.norvanix.sdk.softphone;

import com.norvanix.sdk.rtmp.Config;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Softphone log over log4j. Usable before init() and before Config exists: messages go to
 * stderr until init() applies conf/log4j.properties, when the AppHome folder holds one.
 */
public class Logger {

	public static final Logger logger = new Logger();

	private static final String PATTERN = "%d{HH:mm:ss,SSS} %-5p [%t] [%X{callId}] %m%n";

	private final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("com.norvanix");

	/** Verbosity of info(int, String), read from "log_level" once Config exists. */
	private volatile int verbosity = -1;

	static {
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout(PATTERN), ConsoleAppender.SYSTEM_ERR));
			root.setLevel(org.apache.log4j.Level.INFO);
		}
	}

	/**
	 * Applies conf/log4j.properties under the media server's home, when there is one. Config's
	 * constructor calls it, so it must not ask for Config.getInstance().
	 */
	public static void init() {
		File file = new File(System.getProperty("com.wowza.wms.AppHome"), "conf/log4j.properties");
		if (file.isFile()) {
			PropertyConfigurator.configure(file.getPath());
		}
		logger.info("Logger initialized");
	}

	private int getVerbosity() {
		if (verbosity < 0) {
			Config config = Config.getInstance();
			if (config == null) {
				return 0;
			}
			try {
				verbosity = Integer.parseInt(config.getProperty("log_level").trim());
			} catch (Exception e) {
				verbosity = 0;
			}
		}
		return verbosity;
	}

	public void info(String message) {
		log.info(message);
	}

	/**
	 * Logs the message when level is at or below the configured verbosity.
	 */
	public void info(int level, String message) {
		if (level <= getVerbosity()) {
			log.info(message);
		}
	}

	public void debug(String message) {
		log.debug(message);
	}

	public void error(String message) {
		log.error(message);
	}

	public void error(String message, Throwable e) {
		log.error(message, e);
	}

	public void error(Throwable e) {
		log.error(e.getMessage(), e);
	}

	/**
	 * Logs a SIP message with its direction and method.
	 */
	public void sipLog(String direction, String method, String message) {
		info(4, direction + " " + method + "\n" + message);
	}
}
