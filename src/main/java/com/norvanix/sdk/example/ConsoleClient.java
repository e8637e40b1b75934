/*
 * Runs the gateway from a terminal: main builds one client from the command-line arguments, then
 * hands each stdin line to execute until input ends or quit is typed. Commands act on
 * currentCallId, which the call command and the RING or CALLING notifications set, so commands
 * follow the newest call. The audio and videofile commands start a thread that reads FLV tags from
 * a file and writes them to the softphone, paced by their timestamps. Once running, output goes
 * through the locked print, so lines from the stdin loop, publish threads and softphone callbacks
 * do not mix.
 */
package com.norvanix.sdk.example;

import com.norvanix.sdk.rtmp.AbstractRtmpClient;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.RtmpClientConfig;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sip.call.CallHandle;
import com.wowza.wms.client.IClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.sip.RequestEvent;
import javax.sip.header.CallIdHeader;

/**
 * The shortest start of the gateway: it does the media server's part (a client, and the FLV tags
 * a Flash client publishes, read from files) and the application's part (an RTMP client that
 * prints each notification as one line on stdout), driven by commands typed on stdin.
 */
public class ConsoleClient extends AbstractRtmpClient {

	/**
	 * Arguments five and six are optional: register is false and the player version is 103 when
	 * they are absent.
	 */
	private static final String USAGE = "usage: ConsoleClient <login> <password> <sip provider address> <sip provider port> [register: true|false] [player version, e.g. 103]";

	/** The call the commands act on: the last one placed or ringing. */
	private volatile String currentCallId;

	public ConsoleClient(RtmpClientConfig rtmpClientConfig) {
		// An empty anonymous IClient takes the place of the media server's client connection.
		super(rtmpClientConfig, new IClient() {
		});
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.out.println(USAGE);
			System.exit(1);
		}
		Config.getInstance();
		// The login also serves as the visible name, the authentication name and supported
		// resolutions are null, and the video size is 176 by 144.
		ConsoleClient client = new ConsoleClient(new RtmpClientConfig(args[0], null, args[1], args[2], Integer.parseInt(args[3]), args[0],
				args.length > 4 && Boolean.parseBoolean(args[4]), "norvanix", "console", 176, 144, null,
				args.length > 5 ? Integer.parseInt(args[5]) : 103));
		if (client.getSoftphone() == null) {
			System.out.println("ERROR no softphone");
			System.exit(1);
		}
		print("READY " + client.getLogin());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// The loop ends at end of input or when execute returns false for quit.
		while ((line = in.readLine()) != null && client.execute(line.trim())) {
		}
		// Exiting ends the JVM even while publish threads are still sending tags.
		System.exit(0);
	}

	/**
	 * Synchronized because publish threads and softphone callbacks print from other threads.
	 */
	private static synchronized void print(String line) {
		System.out.println(line);
	}

	/**
	 * Runs one command line.
	 *
	 * @return false for quit
	 */
	public boolean execute(String line) {
		// An empty line splits into a single empty word, which the length check below lets
		// through.
		String[] words = line.split("\\s+");
		String command = words[0];
		try {
			if (command.equals("quit")) {
				softphone.hangupAll();
				return false;
			} else if (command.length() == 0) {
				return true;
			} else if (command.equals("call") && words.length > 1) {
				// Form is "call <to> [video]"; the new call becomes the one later commands act on.
				currentCallId = softphone.call(words[1], words.length > 2 && words[2].equals("video")).getId();
				return true;
			}
			// String.valueOf turns a null id into the text "null" before any call exists; an id
			// with no call is caught by isFake below.
			CallHandle call = softphone.getCall(String.valueOf(currentCallId));
			if (call.isFake()) {
				print("ERROR no call");
			} else if (command.equals("answer")) {
				call.answer(words.length > 1 && words[1].equals("video"));
			} else if (command.equals("hangup")) {
				call.hangup();
			} else if (command.equals("hold") || command.equals("unhold")) {
				call.hold(command.equals("hold"));
			} else if (command.equals("transfer") && words.length > 1) {
				call.transfer(words[1]);
			} else if (command.equals("dtmf") && words.length > 1) {
				call.sendDtmf(words[1]);
			} else if (command.equals("video")) {
				call.updateCallToVideo();
			} else if ((command.equals("audio") || command.equals("videofile")) && words.length > 1) {
				// Tag type 8 is FLV audio and 9 is FLV video.
				publish(call.getId(), words[1], command.equals("audio") ? 8 : 9);
			} else {
				print("ERROR unknown command: " + line);
			}
		} catch (Exception e) {
			// For example "ERROR <message>: <cause message>" when the exception wraps a cause.
			print("ERROR " + e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
		}
		// Reached for quit only when hangupAll threw, so quit still ends the loop.
		return !command.equals("quit");
	}

	/**
	 * Hands the FLV file's tags of the given type to the softphone under the call's id, at the
	 * pace of their timestamps, as the media server does with what a Flash client publishes.
	 */
	private void publish(final String callId, final String file, final int tagType) {
		// One thread per file keeps stdin read while the file plays.
		new Thread("Publish-" + file) {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(new FileInputStream(file));
					// Skips the 9-byte FLV header and the 4-byte size of the absent previous tag.
					in.skipBytes(13);
					long start = System.currentTimeMillis();
					int count = 0;
					while (true) {
						// read returns -1 only at a clean end between tags.
						int type = in.read();
						if (type < 0) {
							break;
						}
						// A 24-bit size: bytes 00 01 2C give 300.
						int size = in.readUnsignedByte() << 16 | in.readUnsignedShort();
						// Three timestamp bytes plus an extended byte as the top 8 bits: 00 03 E8
						// then 00 give 1000 ms.
						long timestamp = (in.readUnsignedByte() << 16 | in.readUnsignedShort()) | (long) in.readUnsignedByte() << 24;
						// Stream id, unused.
						in.skipBytes(3);
						byte[] data = new byte[size];
						in.readFully(data);
						in.skipBytes(4);
						// Tags of the other type and empty tags are still read whole, so the
						// stream stays at a tag boundary.
						if (type != tagType || size == 0) {
							continue;
						}
						// A tag at 1000 ms read 400 ms after start sleeps 600 ms; a late tag is
						// sent at once.
						long delay = start + timestamp - System.currentTimeMillis();
						if (delay > 0) {
							Thread.sleep(delay);
						}
						if (tagType == 8) {
							writeAudio(callId, data, size, timestamp);
						} else {
							writeVideo(callId, data, size, timestamp);
						}
						count++;
					}
					in.close();
					print("PUBLISHED " + callId + " " + file + " " + count + " tags");
				} catch (EOFException e) {
					print("ERROR truncated FLV file " + file);
				} catch (Exception e) {
					print("ERROR " + file + ": " + e);
				}
			}
		}.start();
	}

	public void notifyCallState(String callId, SoftphoneCallState state, SipHeader sipHeader) {
		// Makes an incoming or outgoing call the target of later commands.
		if (state == SoftphoneCallState.RING || state == SoftphoneCallState.CALLING) {
			currentCallId = callId;
		}
		print("STATE " + callId + " " + state + (sipHeader != null ? " " + sipHeader : ""));
	}

	public void notifyBalance(String balance, SipHeader sipHeader) {
		// Uses sipHeader without a null check, unlike notifyCallState.
		print("BALANCE " + sipHeader.getCallId() + " " + balance);
	}

	public void notifyStatus(String status) {
		print("STATUS " + status);
	}

	@Override
	public void notifyAudioCodec(String audioCodec) {
		print("AUDIO_CODEC " + audioCodec);
	}

	@Override
	public void notifyMessage(InstantMessage message) {
		print("MESSAGE " + message.getCallId() + " " + message.getFrom() + " " + oneLine(message.getBody()));
	}

	@Override
	public void notifyRequest(RequestEvent event) {
		// The raw body is decoded with the platform's default charset.
		byte[] body = event.getRequest().getRawContent();
		print("REQUEST " + ((CallIdHeader) event.getRequest().getHeader(CallIdHeader.NAME)).getCallId() + " "
				+ event.getRequest().getMethod() + (body != null ? " " + oneLine(new String(body)) : ""));
	}

	private static String oneLine(String text) {
		// Collapses all whitespace, newlines included, so "hi\n  there " prints as "hi there".
		return text.trim().replaceAll("\\s+", " ");
	}
}
