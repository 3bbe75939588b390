/*
 * Holds an NTP-format timestamp as unsigned 32-bit seconds plus a 32-bit binary fraction (units of
 * 1/2^32 s), converting it to and from milliseconds, double seconds, a Date and 8 bytes in a
 * ByteBuffer. The static factories build fresh instances, while currentSeconds and readSeconds
 * reuse one shared static instance, so concurrent calls overwrite each other's fields.
 */
package com.belnenex.mirror;

import java.nio.ByteBuffer;
import java.util.Date;

public class NtpTimestamp {
    private long seconds;
    private long fraction;

    private NtpTimestamp() {
    }

    private static NtpTimestamp instance = new NtpTimestamp();

    public static double currentSeconds() {
        instance.setNow();
        return instance.toSeconds();
    }

    public static double readSeconds(ByteBuffer buffer, int offset) {
        instance.readFrom(buffer, offset);
        return instance.toSeconds();
    }

    public static NtpTimestamp fromMillis(long millis) {
        NtpTimestamp t = new NtpTimestamp();
        t.setMillis(millis);
        return t;
    }

    public static NtpTimestamp now() {
        NtpTimestamp t = new NtpTimestamp();
        t.setNow();
        return t;
    }

    public static NtpTimestamp fromBuffer(ByteBuffer buffer, int offset) {
        NtpTimestamp t = new NtpTimestamp();
        t.readFrom(buffer, offset);
        return t;
    }

    /**
     * Splits milliseconds into whole seconds and a scaled fraction; for example 1500 ms gives
     * seconds 1 and fraction 0.5 × 2^32 = 2147483648.
     */
    public void setMillis(long millis) {
        this.seconds = millis / 1000;

        double fract = millis % 1000;
        this.fraction = (long) ((fract / 1000) * 4294967296.0);
    }

    public void setNow() {
        // shift from the Unix epoch (1970) to the NTP epoch (1900), in milliseconds
        setMillis(System.currentTimeMillis() + 2208988800000L);
    }

    public void readFrom(ByteBuffer buffer, int offset) {
        // Masking with 0xFFFFFFFFL turns each signed int read into its unsigned 32-bit value.
        this.seconds = buffer.getInt(offset) & 0xFFFFFFFFL;
        this.fraction = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
    }


    public long toMillis() {
        long baseSecs = this.seconds * 1000;

        // Scales the fraction back to milliseconds with truncation; fraction 2147483648 gives
        // 2147483648000 / 4294967296 = 500.
        long millis = (this.fraction * 1000) / 4294967296L;

        return baseSecs + millis;
    }

    public void writeTo(ByteBuffer buffer, int offset) {
        // The casts keep the low 32 bits of each field, written in the buffer's byte order, which
        // mirrors readFrom.
        buffer.putInt(offset, (int) this.seconds);
        buffer.putInt(offset + 4, (int) this.fraction);
    }

    public Date toDate() {
        // Subtracts the same epoch offset that setNow adds, turning NTP milliseconds back into
        // Unix milliseconds.
        return new Date(toMillis() - 2208988800000L);
    }

    public double toSeconds() {
        return this.seconds + (this.fraction / 4294967296.0);
    }
}
