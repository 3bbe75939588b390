package unnamed;

/**
 * One UDP datagram that UdpResponder received: its bytes, handed on as they arrived. Read it with
 * new RemoteMessage(packet).
 */
public class IncomingPacket {
	private final byte[] data;

	public IncomingPacket(byte[] data) {
		// The array is kept as given. UdpResponder passes a copy cut to the datagram's length.
		this.data = data;
	}

	/** The received bytes, exactly the datagram's length. */
	public byte[] getData() {
		return data;
	}
}
