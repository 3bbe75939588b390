/*
 * Splits a frame's bytes into packets of up to 1400 payload bytes, each behind a 44-byte
 * big-endian header, and reassembles such packets back into frames. sendJpg writes each packet
 * into a caller-supplied buffer and hands it to onPacketReady. handlePacket parses the header and
 * appends payloads in index order to a static buffer that every instance shares, then reports each
 * finished frame through onJpgComplete. Receive progress lives in lastChunkIndex, inSequence,
 * frameLength and frameNumber, so one stream's packets must reach one instance in arrival order.
 */
package com.zalletia.belnenex.tvremote;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;

public class JpgHelper {
    /**
     * Written at offset 0 of every packet; handlePacket ignores any packet whose version differs.
     */
    private static final int VERSION = 1;
    /**
     * Static, so every instance appends to and resets this same buffer; it grows past its initial
     * 500 KB capacity when a frame needs it.
     */
    private static final ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream(500 * 1024);

    /**
     * Index of the last packet accepted for the current frame; it is 0 both at the start and after
     * a frame has been emitted.
     */
    private int lastChunkIndex;
    /**
     * Cleared when a gap in packet indexes is seen; while cleared, the next emitted frame reports
     * itself incomplete.
     */
    private boolean inSequence = true;
    private int frameLength;
    private int frameNumber;
    private JpgHelperCallback callback;

    /**
     * Reads four bytes as a big-endian int, so bytes 00 00 05 78 give 1400. The middle shift pair
     * moves the second byte into bits 16–23 without sign extension.
     */
    public static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset + 3] & 0xFF)) | ((bytes[offset + 2] << 8) & 0xFF00) | ((bytes[offset + 1] << 24) >>> 8) | (bytes[offset] << 24);
    }

    /**
     * Inverse of readInt: stores the high byte first, from offset through offset+3.
     */
    public static void writeInt(byte[] bytes, int offset, int value) {
        byte i = (byte) (value >> 24 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 16 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 8 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value & 0xFF);
        bytes[offset++] = i;
    }


    /**
     * Stores the value big-endian in eight bytes from offset, in the layout readLong expects.
     */
    public static void writeLong(byte[] bytes, int offset, long value) {
        byte i = (byte) (value >> 56 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 48 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 40 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 32 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 24 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 16 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value >> 8 & 0xFF);
        bytes[offset++] = i;
        i = (byte) (value & 0xFF);
        bytes[offset++] = i;

    }

    /**
     * Shifts each byte in from the left; the XOR acts as an OR because the low eight bits are zero
     * after the shift.
     */
    public static long readLong(final byte[] in, final int offset) {
        long result = 0;
        for (int i = offset; i < offset + 8; i++) {
            result <<= 8;
            result ^= (long) in[i] & 0xFF;
        }
        return result;
    }

    /**
     * The buffer must hold at least 1444 bytes (44 header plus 1400 payload) and is overwritten
     * for every packet, so onPacketReady must finish with it before returning. An empty jpgData
     * sends nothing.
     */
    public void sendJpg(long sequence, long timestamp, int frame, byte[] buffer, byte[] jpgData, SocketAddress address) {
        final int jpgDataLength = jpgData.length; // Dzielimy plik jpeg
        final int iterations = jpgDataLength / 1400;
        final int restChunkRemainder = jpgData.length % 1400;
        // The count field carries the index of the final packet, not the number of packets. For
        // 3000 bytes there are packets 0 and 1 of 1400 bytes and packet 2 of 200, with a count of
        // 2. For 2800 bytes there are packets 0 and 1, with a count of 1.
        int chunkCount;
        if (restChunkRemainder > 0)
            chunkCount = iterations;
        else {
            chunkCount = iterations - 1;
        }
        for (int i = 0; i < iterations; i++) {
            writeInt(buffer, 0, VERSION); //wersja protokołu
            writeInt(buffer, 4, 1); //kod komendy
            writeLong(buffer, 8, timestamp); //timestamp
            writeInt(buffer, 16, jpgDataLength); //wielkość danych jpeg
            writeInt(buffer, 20, i); //indeks pakietu
            writeInt(buffer, 24, chunkCount); //liczba pakietów
            writeLong(buffer, 28, sequence); //numer sekwencji
            writeInt(buffer, 36, 1400); //wielkość pakietu
            writeInt(buffer, 40, frame); //Numer klatki jpeg
            System.arraycopy(jpgData, i * 1400, buffer, 44, 1400);
            if (callback != null) {
                callback.onPacketReady(buffer,address);
            }
        }
        // Trailing partial packet. Bytes past 44+restChunkRemainder still hold the previous
        // payload, so the size field at offset 36 is what tells a receiver where the data ends.
        if (restChunkRemainder > 0) {
            writeInt(buffer, 0, VERSION);
            writeInt(buffer, 4, 1);
            writeLong(buffer, 8, timestamp);
            writeInt(buffer, 16, jpgDataLength);
            writeInt(buffer, 20, iterations);
            writeInt(buffer, 24, chunkCount);
            writeLong(buffer, 28, sequence);
            writeInt(buffer, 36, restChunkRemainder);
            writeInt(buffer, 40, frame);
            System.arraycopy(jpgData, iterations * 1400, buffer, 44, restChunkRemainder);
            if (callback != null) {
                callback.onPacketReady(buffer,address);
            }
        }

    }

    /**
     * Packets shorter than a header, or whose size field runs past the array, are dropped before
     * any state changes.
     */
    public void handlePacket(String ip, byte[] buffer){
        if (buffer == null || buffer.length < 44) {
            return;
        }
        int version = readInt(buffer, 0);
        readInt(buffer, 4);
        long timestamp;
        timestamp = readLong(buffer, 8);
        int totalChunkLength = readInt(buffer, 16);
        int chunkIndex = readInt(buffer, 20);
        int chunkCount = readInt(buffer, 24);
        long chunkSequence = readLong(buffer, 28);
        int chunkSize = readInt(buffer, 36);
        int number = readInt(buffer, 40);
        boolean frameComplete = false;

        if (chunkSize < 0 || chunkSize > buffer.length - 44) {
            return;
        }

        if (version == VERSION) {
            // Closes a frame when the index equals the count field and a packet after the first
            // was already accepted. A frame whose last index is 1 never matches here, since
            // lastChunkIndex is still 0 then; that frame is flushed when the next frame's index 0
            // arrives.
            if (lastChunkIndex > 0 && lastChunkIndex < chunkCount && chunkCount == chunkIndex) { //Przypadek, gdzie indeks jest ostatniego chunka a poprzedni nie wskazuje na 0
                lastChunkIndex = 0;
                frameBuffer.write(buffer, 44, chunkSize);
                // frameComplete is set when the frame arrived in sequence and matches the
                // announced length.
                if (inSequence && totalChunkLength == frameBuffer.size())
                    frameComplete = true;
                if (callback != null) {
                    // The callback receives the shared buffer, which is reset right after it
                    // returns, so it must read or copy the bytes first.
                    callback.onJpgComplete(frameNumber, frameBuffer, frameComplete, ip);
                }
                inSequence = true;
                frameBuffer.reset();
            } else if (!(chunkIndex == 0 && lastChunkIndex == 0)) {
                if (chunkIndex > 0 && chunkIndex == lastChunkIndex + 1) { //Jesli indeks jest wiekszy niż 0 oraz poprzedni index+1
                    lastChunkIndex = chunkIndex;
                    frameBuffer.write(buffer, 44, chunkSize);
                } else if (chunkIndex == 0 && lastChunkIndex > 0) { // jeśli index == 0 oraz poprzedni chunk jest wiekszy od 0
                    lastChunkIndex = chunkIndex;
                    // As for a last index: set when the frame arrived in sequence and matches the
                    // announced length.
                    if (inSequence && frameLength == frameBuffer.size()) //Walidacja spojnosci danych
                        frameComplete = true;
                    if (callback != null) {
                        callback.onJpgComplete(frameNumber, frameBuffer, frameComplete, ip);
                    }
                    inSequence = true;
                    frameBuffer.reset();
                    frameBuffer.write(buffer, 44, chunkSize);
                } else { // Sytuacja, gdzie dane zostały zgubione
                    lastChunkIndex = chunkIndex;
                    inSequence = false;
                }

            } else
                frameBuffer.write(buffer, 44, chunkSize);
            // Updated only after the branches above, so a flush on the next frame's index 0 still
            // reports the previous frame's length and number.
            frameLength = totalChunkLength;
            frameNumber = number;
        }
    }

    public interface JpgHelperCallback{
        void onPacketReady(byte[] buffer, SocketAddress address);
        void onJpgComplete(int frameNumber, ByteArrayOutputStream bos, boolean frameComplete, String ip);
    }

    public JpgHelperCallback getJpgHelperCallback(){
        return this.callback;
    }

    public void setJpgHelperCallback(JpgHelperCallback callback){
        this.callback = callback;
    }
}
