/*
 * Logs labelled hex dumps of an FLV payload and its H.263 counterpart, each cut to about 33 bytes.
 */
package com.norvanix.media.rtp;

import com.norvanix.sdk.softphone.Logger;

public class PacketDump {
	static final String HEX_DIGITS = "0123456789ABCDEF";

	public static void logDump(byte[] flvData, byte[] h263Data, String name)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("\n").append(name).append(" [FLV] ");
		// An empty array leaves the label with nothing after it.
		if(flvData.length!=0) 
			sb.append(toHex(flvData));
		sb.append("\n").append(name).append(" [H.263] ");
		if (h263Data.length != 0)
			sb.append(toHex(h263Data));
		
		Logger.logger.info(4, sb.toString());
	}

	private static String toHex(byte[] in) 
	{
		if(in==null) return null;
		
		StringBuilder out = new StringBuilder(2 * in.length);
		for (byte b : in) {
			out.append(HEX_DIGITS.charAt((b & 0xF0) >> 4)).append(
					HEX_DIGITS.charAt(b & 0x0F)).append(" ");
		}
		String s = out.toString();
		// Each byte takes three characters, so anything longer than 33 bytes is cut to 100
		// characters, which is 33 full bytes plus one digit, followed by an ellipsis.
		if(s.length()>100) { 
			return s.substring(0, 100)+"...";
		} else {
			return s;
		}
	}
}
