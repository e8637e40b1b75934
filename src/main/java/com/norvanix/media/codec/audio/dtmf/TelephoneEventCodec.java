package com.norvanix.media.codec.audio.dtmf;

import com.norvanix.media.codec.audio.AudioCodec;
import com.norvanix.media.format.Format;
import com.norvanix.sdk.media.IPayloadType;

import java.util.Collections;

/**
 * RFC 2833 telephone events (DTMF digits 0-15), never chosen as the call's codec.
 */
public class TelephoneEventCodec extends AudioCodec {

	public TelephoneEventCodec() {
		super(IPayloadType.TELEPHONE_EVENT, "telephone-event", 8000, Collections.singletonList(new Format("0-15", null)));
	}
}
