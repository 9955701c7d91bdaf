package agent;

/**
 * What Connection.send writes: the bytes of one whole packet.
 */
public interface Sendable {
	public byte[] toBytes();
}
