package com.norvanix.media;

import java.net.URI;
import java.security.SecureRandom;

/**
 * The MSRP end of a call's message section.
 */
public class MsrpSession {
	private static final SecureRandom random = new SecureRandom();

	private final URI localPath;

	MsrpSession(String address, int port) {
		localPath = URI.create("msrp://" + address + ":" + port + "/" + Long.toHexString(random.nextLong()) + ";tcp");
	}

	/**
	 * @return msrp://&lt;address&gt;:&lt;port&gt;/&lt;random session id&gt;;tcp
	 */
	public URI getLocalPath() {
		return localPath;
	}
}
