// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The packet framing of RequestEncoder.encodePacket: a 10-byte big-endian header (2-byte
 * protocol marker, 0 for a MessagingProto.Envelope and 3 for a StreamingProto.StreamEnvelope,
 * 2-byte message type, 4-byte payload length, CR LF) followed by the payload.
 */
public final class Framing {

	public static final int HEADER_LENGTH = 10;
	public static final int MESSAGING = 0;
	public static final int STREAM = 3;
	/** Longest payload read; a longer length field ends the connection. */
	public static final int MAX_PAYLOAD = 1 << 20;

	/** One received packet. */
	public static final class Packet {
		public final int marker;
		public final int type;
		public final byte[] payload;

		Packet(int marker, int type, byte[] payload) {
			this.marker = marker;
			this.type = type;
			this.payload = payload;
		}
	}

	private Framing() {
	}

	/** The framed bytes of one packet. */
	public static byte[] encode(int marker, int type, byte[] payload) {
		ByteBuffer packet = ByteBuffer.allocate(HEADER_LENGTH + payload.length);
		packet.putShort((short) marker).putShort((short) type).putInt(payload.length).put((byte) '\r').put((byte) '\n');
		packet.put(payload);
		return packet.array();
	}

	/** Writes one packet and flushes. */
	public static void write(OutputStream out, int marker, int type, byte[] payload) throws IOException {
		out.write(encode(marker, type, payload));
		out.flush();
	}

	/** Reads one packet; null at the end of the stream before a header starts. */
	public static Packet read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[HEADER_LENGTH];
		int first = data.read();
		if (first < 0)
			return null;
		header[0] = (byte) first;
		data.readFully(header, 1, HEADER_LENGTH - 1);
		ByteBuffer fields = ByteBuffer.wrap(header);
		int marker = fields.getShort();
		int type = fields.getShort() & 0xFFFF;
		int length = fields.getInt();
		if ((marker != MESSAGING && marker != STREAM) || fields.get() != '\r' || fields.get() != '\n'
				|| length < 0 || length > MAX_PAYLOAD)
			throw new IOException("bad packet header: marker " + marker + ", type " + type + ", length " + length);
		byte[] payload = new byte[length];
		try {
			data.readFully(payload);
		} catch (EOFException e) {
			throw new IOException("stream ended inside a packet", e);
		}
		return new Packet(marker, type, payload);
	}
}
