/*
 * Models one protocol frame: a 12-byte header (magic, version, a 2-byte field, bodyLength)
 * followed by a body that starts with the command and extra ints. toByteBuffer serializes outgoing
 * packets and parseHeader reads incoming headers.
 */
package app.session;

import app.session.api.ProtocolMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Packet implements ProtocolMessage {

	/**
	 * Shared by all packets: each constructor stores the next value in headReserved, starting at 2
	 * and wrapping to 0 after Short.MAX_VALUE.
	 */
	public static short sequence = 1;

	public int magic = 1380142419;
	public short version = 1;
	public short headReserved;
	public int bodyLength;
	public int command;
	public int extra;
	public byte[] body;

	public Packet() {
		this.headReserved = (sequence >= Short.MAX_VALUE ? (sequence = 0) : (++sequence));
	}

	/**
	 * Consumes exactly 12 bytes; the 2-byte field goes into extra, which readPacket overwrites
	 * when a body follows.
	 */
	public void parseHeader(ByteBuffer byteBuffer) throws InvalidMessageException {
		magic = byteBuffer.getInt();
		version = byteBuffer.getShort();
		extra = byteBuffer.getShort();
		bodyLength = byteBuffer.getInt();
		if (magic != 1380142419 || version < 1) {
			throw new InvalidMessageException(magic, version);
		}
	}

	@Override
	public ByteBuffer toByteBuffer() throws IOException {

		// bodyLength includes command and extra, so a 5-byte body gives bodyLength 13 and a
		// 25-byte buffer, returned with its position at the end.
		ByteBuffer bb = ByteBuffer.allocate(12 + (body != null ? body.length : 0) + 8);
		if (bb != null) {
			bb.putInt(magic);
			bb.putShort(version);
			bb.putShort(headReserved);
			if (body != null) {
				bb.putInt(bodyLength = body.length + 8); // length includes command and extra
				bb.putInt(command);
				bb.putInt(extra);
				bb.put(body);
			} else {
				bb.putInt(8); // length includes command and extra
				bb.putInt(command);
				bb.putInt(extra);
			}

			return bb;
		}

		throw new IOException("the output stream is null.");
	}

	public Packet(int command, int extra, byte[] body) {
		this.headReserved = (sequence >= Short.MAX_VALUE ? (sequence = 0) : (++sequence));
		this.command = command;
		this.extra = extra;
		this.body = body;
	}

	@Override
	public int getCommand() {
		return command;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (Packet.class != obj.getClass())
			return false;
		Packet other = (Packet) obj;
		if (bodyLength != other.bodyLength)
			return false;
		if (magic != other.magic) {
			return false;
		}
		if (!Arrays.equals(body, other.body)) {
			return false;
		}
		if (headReserved != other.headReserved) {
			return false;
		}
		if (version != other.version) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bodyLength;
		result = prime * result + magic;
		result = prime * result + Arrays.hashCode(body);
		result = prime * result + headReserved;
		result = prime * result + version;
		return result;
	}

	@Override
	public String toString() {
		return Packet.class.getSimpleName() + " [magic=" + magic + ", version=" + version + ", headReserved=" + headReserved + ", length=" + bodyLength + "] ";
	}

}
