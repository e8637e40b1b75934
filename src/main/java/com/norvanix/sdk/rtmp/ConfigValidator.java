/*
 * Validates a Properties set and collects every problem as a message instead of stopping at the
 * first. Each group of keys gets its own check: required keys must be non-blank, booleans must be
 * true or false ignoring case, numbers and comma lists must parse, and dtmf must be one of three
 * words. Blank values count as absent, so optional keys left blank are never checked.
 */
package com.norvanix.sdk.rtmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Checks norvanix.properties: required keys present, and every value that the code parses
 * parseable.
 */
public class ConfigValidator {

	/**
	 * sip_port is also in INTEGERS, so it must be both present and numeric.
	 */
	private static final String[] REQUIRED = {"ip", "sip_port", "media_port_from", "media_port_to", "audio_codecs", "user_agent"};
	private static final String[] BOOLEANS = {"force_h264_to_sorenson", "in_jitter_buffer_enabled", "out_jitter_buffer_enabled",
		"speex_g711_speex_transcoding", "video_enabled", "video_resolution_detecting", "work_around"};
	/**
	 * Parsed as long, so a value such as 3000000000 passes here.
	 */
	private static final String[] INTEGERS = {"sip_port", "media_port_from", "media_port_to", "max_queue_size", "min_queue_size",
		"timing_shift", "sip_provider_port", "log_level"};
	private static final String[] FLOATS = {"max_drop_rate", "min_drop_rate"};
	private static final String[] INTEGER_LISTS = {"audio_codecs", "video_codecs"};

	private Properties props;

	public ConfigValidator(Properties props) {
		this.props = props;
	}

	/**
	 * @return the error texts, empty when the settings are valid
	 */
	public List<String> validateProperties() {
		// Every check runs, so one call reports all problems together.
		List<String> errors = new ArrayList<String>();
		for (String key : REQUIRED) {
			if (value(key) == null) {
				errors.add("Required property '" + key + "' is missing");
			}
		}
		for (String key : BOOLEANS) {
			String value = value(key);
			if (value != null && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
				errors.add("Property '" + key + "' must be true or false: " + value);
			}
		}
		for (String key : INTEGERS) {
			checkNumbers(errors, key, value(key), false);
		}
		for (String key : FLOATS) {
			checkNumbers(errors, key, value(key), true);
		}
		// Each item is checked on its own: "0,,8" yields an error for the empty middle item.
		for (String key : INTEGER_LISTS) {
			String value = value(key);
			if (value != null) {
				for (String item : value.split(",")) {
					checkNumbers(errors, key, item.trim(), false);
				}
			}
		}
		String dtmf = value("dtmf");
		// Compared case-sensitively, unlike the booleans.
		if (dtmf != null && !dtmf.equals("info") && !dtmf.equals("info_relay") && !dtmf.equals("rfc2833")) {
			errors.add("Property 'dtmf' must be info, info_relay or rfc2833: " + dtmf);
		}
		String activity = value("rtp_activity_detecting");
		// Only the part after the comma is checked, and only when there are exactly two parts.
		if (activity != null && activity.split(",").length == 2) {
			checkNumbers(errors, "rtp_activity_detecting", activity.split(",")[1].trim(), false);
		}
		return errors;
	}

	private String value(String key) {
		String value = props.getProperty(key);
		// Trims the value and returns null when it is missing or blank.
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	private void checkNumbers(List<String> errors, String key, String value, boolean decimal) {
		if (value == null) {
			return;
		}
		try {
			if (decimal) {
				Float.parseFloat(value);
			} else {
				Long.parseLong(value);
			}
		} catch (NumberFormatException e) {
			errors.add("Property '" + key + "' must be a number: " + value);
		}
	}
}
