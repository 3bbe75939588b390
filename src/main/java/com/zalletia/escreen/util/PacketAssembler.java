/*
 * Splits a byte message into fixed-size chunks, each behind a 44-byte big-endian header, and
 * reassembles such chunks on receipt. sendPackets writes every chunk into the caller's sendBuffer
 * and hands it to the listener's onChunkSent. receivePacket appends payloads to one buffer and
 * hands the gathered bytes to onDataReady when the next message's first chunk arrives. The receive
 * state lives in instance fields, so chunks from different senders fed to one assembler mix in the
 * same buffer.
 */
package com.zalletia.escreen.util;

import static com.zalletia.escreen.BelneNexConstants.PACKET_SIZE;

import java.io.ByteArrayOutputStream;

public class PacketAssembler {
	private static final int START_FLAG = 1;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private int totalLength;
	private int lastSeq;
	private boolean ready = true;
	private PacketListener listener;
	public interface PacketListener {
		public void onDataReady(int streamKind, byte[] data, boolean all,
				String event);
		public void onChunkSent(byte[] data);
	}

	private int errorCount;

	/**
	 * Big-endian: bytes 00 00 01 02 give 258; the shifts and masks keep each sign-extended byte
	 * within its own eight bits.
	 */
	public static int readInt(byte[] data, int offset) {
		return (data[offset + 3] & 0xFF) | (data[offset + 2] << 8 & 0xFF00)
				| (data[offset + 1] << 24 >>> 8) | (data[offset] << 24);
	}

	public static void writeInt(byte[] array, int offset, int value) {
		array[offset + 0] = (byte) (value >> 24 & 0xff);
		array[offset + 1] = (byte) (value >> 16 & 0xff);
		array[offset + 2] = (byte) (value >> 8 & 0xff);
		array[offset + 3] = (byte) (value & 0xff);
	}

	public static void writeLong(byte[] array, int offset, long value) {
		array[offset + 0] = (byte) (value >> 56 & 0xff);
		array[offset + 1] = (byte) (value >> 48 & 0xff);
		array[offset + 2] = (byte) (value >> 40 & 0xff);
		array[offset + 3] = (byte) (value >> 32 & 0xff);
		array[offset + 4] = (byte) (value >> 24 & 0xff);
		array[offset + 5] = (byte) (value >> 16 & 0xff);
		array[offset + 6] = (byte) (value >> 8 & 0xff);
		array[offset + 7] = (byte) (value & 0xff);
	}

	/**
	 * Big-endian like writeLong; the XOR acts as OR because the low eight bits are zero after each
	 * shift.
	 */
	public static long readLong(byte[] array, int offset) {
		long result = 0;
		for (int o = offset; o < offset + 8; o++) {
			result <<= 8;
			result ^= array[o] & 0xFF;
		}
		return result;
	}

	public PacketListener getListener() {
		return listener;
	}

	/**
	 * sendBuffer must hold at least 44 plus PACKET_SIZE bytes and is reused for every chunk, so
	 * the listener must finish with it or copy it before returning. E.g. two and a half chunks of
	 * data send sequences 0 and 1 full and 2 with the remainder, each header giving lastSeq 2;
	 * empty data sends nothing.
	 */
	public void sendPackets(int streamKind, long timestamp, long id,
			int streamId, byte[] sendBuffer, byte[] dataToSend) {
		int dataSize = dataToSend.length;
		int chunks = dataSize / PACKET_SIZE;
		int leftOver = dataToSend.length % PACKET_SIZE;
		int lastSeq = 0;
		if (leftOver > 0) {
			lastSeq = chunks;
		} else {
			lastSeq = chunks - 1;
		}
		for (int i = 0; i < chunks; i++) {
			writeInt(sendBuffer, 0, START_FLAG);
			writeInt(sendBuffer, 4, streamKind); // stream kind
			writeLong(sendBuffer, 8, id); // stream id
			writeInt(sendBuffer, 16, dataSize); // data length
			writeInt(sendBuffer, 20, i); // sequence
			writeInt(sendBuffer, 24, lastSeq); // lastSeq
			writeLong(sendBuffer, 28, timestamp); // timestamp
			writeInt(sendBuffer, 36, PACKET_SIZE); // chunk size
			writeInt(sendBuffer, 40, streamId); // sub stream id
			System.arraycopy(dataToSend, PACKET_SIZE * i, sendBuffer, 44,
					PACKET_SIZE);
			if (listener != null) {
				listener.onChunkSent(sendBuffer);
			}
		}
		if (leftOver > 0) {
			writeInt(sendBuffer, 0, START_FLAG);
			writeInt(sendBuffer, 4, streamKind); // stream kind
			writeLong(sendBuffer, 8, id); // stream id
			writeInt(sendBuffer, 16, dataSize); // data length
			writeInt(sendBuffer, 20, chunks); // sequence
			writeInt(sendBuffer, 24, lastSeq); // lastSeq
			writeLong(sendBuffer, 28, timestamp); // timestamp
			writeInt(sendBuffer, 36, leftOver); // chunk size
			writeInt(sendBuffer, 40, streamId); // subStreamId
			System.arraycopy(dataToSend, PACKET_SIZE * chunks, sendBuffer,
					44, leftOver);
			if (listener != null) {
				listener.onChunkSent(sendBuffer);
			}
		}
	}

	public void setListener(PacketListener listener) {
		this.listener = listener;
	}

	private int streamId;

	/**
	 * Header layout matches sendPackets: flag, kind, stream id, total length, index, last
	 * sequence, timestamp, chunk size, sub stream id, then payload from byte 44.
	 */
	public void receivePacket(String from, byte[] packet) {
		if (packet == null || packet.length < 44) {
			return;
		}
		int startFlag = readInt(packet, 0);
		int streamKind = readInt(packet, 4);
		long id = readLong(packet, 8);
		int totalLen = readInt(packet, 16);
		int index = readInt(packet, 20);
		int lastSeq = readInt(packet, 24);
		long timestamp = readLong(packet, 28);
		int chunkSize = readInt(packet, 36);
		int curStreamId = readInt(packet, 40);
		// Drops chunks whose stated size runs past the bytes actually received.
		if (index < 0 || chunkSize < 0 || chunkSize > packet.length - 44) {
			return;
		}
		if (startFlag == START_FLAG) {
			if (index == 0 && buffer.size() == 0) {
				buffer.write(packet, 44, chunkSize);
			} else if (index > 0 && index == this.lastSeq + 1) {
				this.lastSeq = index;
				buffer.write(packet, 44, chunkSize);
			} else if (index == 0) {
				this.lastSeq = index;
				byte[] data = buffer.toByteArray();
				boolean all = false;
				if (this.errorCount < 3 && listener != null) {
					all = true;
				}
				listener.onDataReady(streamId, data, all, from);
				ready = true;
				errorCount = 0;
				buffer.reset();
				buffer.write(packet, 44, chunkSize);
			} else {
				errorCount++;
				this.lastSeq = index;
				buffer.write(packet, 44, chunkSize);
				ready = false;
			}
			totalLength = totalLen;
			streamId = curStreamId;
		}
	}
}
