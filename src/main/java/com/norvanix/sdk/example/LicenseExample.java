package com.norvanix.sdk.example;

import com.norvanix.license.HardwareId;
import com.norvanix.license.LicenseData;
import com.norvanix.license.LicenseTemplateLoader;

/**
 * The shortest start of the licence tools: makes the server key of a template for a server id,
 * and prints the key, whether it verifies for that id, and its details read back.
 */
public class LicenseExample {

	private static final String USAGE = "usage: LicenseExample <starter|unlimited|unlimited-video|developer|solution-base|solution-full> [server id]";

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println(USAGE);
			System.exit(1);
		}
		String serverId = args.length > 1 ? args[1] : HardwareId.computeId();
		String key = LicenseTemplateLoader.loadTemplate(args[0]).createServerKey(serverId);
		System.out.println("key: " + key);
		System.out.println("verified for " + serverId + ": " + LicenseData.verify(key, serverId));
		System.out.println(LicenseData.parse2(key).toLicenseDetails());
	}
}
