/*
 * Integer RTP payload type numbers for codecs and telephone events; the array at the end groups
 * the four values declared first.
 */
package com.norvanix.sdk.media;

public interface IPayloadType {

	public static int PCMU = 0;
	public static int PCMA = 8;
	public static int G729 = 18;
	public static int H263 = 34;
	
	public static int SPEEX_8000 = 98;
	public static int SPEEX_16000 = 100;
	public static int TELEPHONE_EVENT = 101;
	public static int H264 = 119;
	
	public static int SPARK = 127;
	
	public static int[] STATIC_RTP_PAYLOAD_TYPES = {PCMU, PCMA, G729, H263};
		
}
