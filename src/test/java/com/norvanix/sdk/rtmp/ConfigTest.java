/*
 * Checks that the shipped settings load into the Config singleton and pass ConfigValidator, and
 * that the validator reports a missing key and each malformed value with its own message.
 */
package com.norvanix.sdk.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void shippedSettingsLoadAndValidate() {
		Config config = Config.getInstance();
		assertEquals("127.0.0.1", config.getProperty("ip"));
		assertEquals("2.0.0", config.getVersion().trim());
		assertTrue(Config.VIDEO_ENABLED);
		assertTrue(new ConfigValidator(config.getProperties()).validateProperties().isEmpty());
	}

	@Test
	public void missingAndMalformedKeysAreReported() {
		// The clone keeps these changes off the shared singleton's properties.
		Properties props = (Properties) Config.getInstance().getProperties().clone();
		props.remove("sip_port");
		props.setProperty("max_drop_rate", "often");
		props.setProperty("video_enabled", "yes");
		// A comma-separated list is checked entry by entry, and the message names only the bad
		// entry.
		props.setProperty("audio_codecs", "0,speex");
		props.setProperty("dtmf", "tones");
		List<String> errors = new ConfigValidator(props).validateProperties();
		// Messages follow the validator's own order, not the order of the changes: max_drop_rate
		// was set first but is reported after video_enabled.
		assertEquals(Arrays.asList("Required property 'sip_port' is missing",
				"Property 'video_enabled' must be true or false: yes",
				"Property 'max_drop_rate' must be a number: often",
				"Property 'audio_codecs' must be a number: speex",
				"Property 'dtmf' must be info, info_relay or rfc2833: tones"), errors);
	}
}
