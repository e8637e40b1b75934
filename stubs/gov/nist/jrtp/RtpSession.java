/*
 * Stand-in for NIST's RTP library (gov.nist.jrtp), which no registry serves: RTP over one UDP
 * socket, with a receiving thread that feeds the listeners.
 */
package gov.nist.jrtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One RTP session: a local UDP port, the remote address and port packets are sent to, and the
 * listeners of what is received.
 */
public class RtpSession {

	private final DatagramSocket socket;
	private final List<RtpListener> listeners = new CopyOnWriteArrayList<RtpListener>();
	private volatile InetSocketAddress remote;
	private Thread receiver;

	/**
	 * Binds the local port.
	 */
	public RtpSession(InetAddress localAddress, int localPort) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(localAddress, localPort));
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void setRemoteAddress(String address, int port) {
		remote = new InetSocketAddress(address, port);
	}

	public void addRtpListener(RtpListener listener) {
		listeners.add(listener);
	}

	/**
	 * Sends the packet to the remote address.
	 *
	 * @throws IOException when no remote address is set or the socket fails
	 */
	public void sendRtpPacket(RtpPacket rtpPacket) throws IOException {
		InetSocketAddress target = remote;
		if (target == null) {
			throw new IOException("RTP session on port " + getLocalPort() + " has no remote address");
		}
		byte[] data = rtpPacket.getData();
		socket.send(new DatagramPacket(data, data.length, target));
	}

	/**
	 * Starts the thread that receives packets and hands them to the listeners.
	 */
	public synchronized void receiveRTPPackets() {
		if (receiver != null) {
			return;
		}
		receiver = new Thread("RtpSession-" + getLocalPort()) {
			@Override
			public void run() {
				byte[] buffer = new byte[65536];
				while (!socket.isClosed()) {
					DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(datagram);
						RtpPacket packet = new RtpPacket(datagram.getData(), datagram.getLength());
						for (RtpListener listener : listeners) {
							listener.handleRtpPacketEvent(new RtpPacketEvent(RtpSession.this, packet));
						}
					} catch (Exception e) {
						if (!socket.isClosed()) {
							for (RtpListener listener : listeners) {
								listener.handleRtpErrorEvent(new RtpErrorEvent(RtpSession.this, e));
							}
						}
					}
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	/**
	 * Closes the socket, which ends the receiving thread.
	 */
	public void stopRtpPacketReceiver() {
		socket.close();
	}
}
