/*
 * Plain holder for one chunk's stream fields and payload bytes.
 */
package com.zalletia.escreen.util;

public class Packet {
	int kind;
	int streamId;
	int seq;
	int total;
	int index;
	byte[] payload;
}
