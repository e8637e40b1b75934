/*
 * Checks that listing a SipCallRegistry's call ids while another thread adds and removes calls
 * throws nothing: the main thread changes calls until the reader's 20000 reads end, then asserts
 * the reader caught no throwable.
 */
package com.norvanix.sip.call;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SipCallRegistryTest {

	@Test
	public void callIdsAreReadWhileCallsComeAndGo() throws Exception {
		final SipCallRegistry registry = new SipCallRegistry();
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread reader = new Thread(() -> {
			try {
				for (int i = 0; i < 20000; i++) {
					registry.getCallIds();
				}
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		reader.start();
		for (int i = 0; reader.isAlive(); i++) {
			final String id = "call" + i % 50;
			// The proxy answers getId with this id and null for every other method.
			registry.addCall((CallHandle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CallHandle.class},
					(proxy, method, args) -> method.getName().equals("getId") ? id : null));
			// At i=0 this adds call0 and removes call25, so each id is removed 25 steps after it
			// was added.
			registry.removeCall("call" + (i + 25) % 50);
		}
		assertNull(failure.get());
	}
}
