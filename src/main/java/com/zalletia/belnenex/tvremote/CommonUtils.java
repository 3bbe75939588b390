package com.zalletia.belnenex.tvremote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

final class CommonUtils {

	private static final int CAPTURE_PORT = 48689;
	private static final long CAPTURE_TIMEOUT_MS = 3000L;

	private CommonUtils() {
	}

	static Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Asks the box at ip for one frame of its screen (the mirror's "getScreenCap" request to UDP
	 * 48689), puts the JPEG fragments of one frame together and saves the JPEG under Pictures.
	 * Returns the saved file's path, or "" when no whole frame came within 3 s or it could not be
	 * saved. It reads the fragments with its own socket and buffers, so a running mirror is not
	 * disturbed.
	 */
	static String captureScreen(String ip) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// The 100 ms receive timeout wakes the loop even when nothing arrives, so it can
			// resend the request and check the 3 s deadline.
			socket.setSoTimeout(100);
			byte[] text = "getScreenCap".getBytes();
			// Request layout: int 26 at offset 0, the text length at offset 12, the text from
			// offset 20. "getScreenCap" is 12 bytes, so it ends at 32 and the rest stays zero.
			byte[] request = new byte[50];
			JpgHelper.writeInt(request, 0, 26);
			JpgHelper.writeInt(request, 12, text.length);
			System.arraycopy(text, 0, request, 20, text.length);
			DatagramPacket requestPacket = new DatagramPacket(request, request.length, InetAddress.getByName(ip), CAPTURE_PORT);

			// Longer datagrams are cut to 1450 bytes, so the payload size is checked against the
			// received length, not the buffer.
			byte[] buffer = new byte[1450];
			byte[][] chunks = null;
			long frameTime = 0;
			int received = 0;
			long lastRequest = 0;
			long deadline = System.currentTimeMillis() + CAPTURE_TIMEOUT_MS;
			while (System.currentTimeMillis() < deadline) {
				// Asked again every 100 ms until fragments come, then every 500 ms for a lost one.
				if (System.currentTimeMillis() - lastRequest >= (chunks == null ? 100 : 500)) {
					socket.send(requestPacket);
					lastRequest = System.currentTimeMillis();
				}
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				// Only type-1 datagrams with the full 44-byte header are fragments. The payload
				// starts at offset 44.
				if (packet.getLength() < 44 || JpgHelper.readInt(buffer, 0) != 1) {
					continue;
				}
				long timestamp = JpgHelper.readLong(buffer, 8);
				int total = JpgHelper.readInt(buffer, 16);
				int index = JpgHelper.readInt(buffer, 20);
				int last = JpgHelper.readInt(buffer, 24);
				int size = JpgHelper.readInt(buffer, 36);
				// Keeps the copy and the array index in range: index must lie in 0..last and size
				// within this datagram's payload.
				if (index < 0 || last < index || size < 0 || size > packet.getLength() - 44) {
					continue;
				}
				// A new timestamp or fragment count starts a new frame and drops the partial one,
				// so fragments of different frames are never joined.
				if (chunks == null || timestamp != frameTime || chunks.length != last + 1) {
					chunks = new byte[last + 1][];
					frameTime = timestamp;
					received = 0;
				}
				// A repeated fragment is ignored, so received counts each index once.
				if (chunks[index] == null) {
					chunks[index] = Arrays.copyOfRange(buffer, 44, 44 + size);
					received++;
				}
				if (received == chunks.length) {
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream(total);
					for (byte[] chunk : chunks) {
						jpeg.write(chunk);
					}
					// The joined length must match the header's total. Otherwise the frame is
					// dropped and collecting starts over.
					if (jpeg.size() == total) {
						return save(jpeg.toByteArray());
					}
					chunks = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return "";
	}

	private static String save(byte[] jpeg) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, "tv_capture_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return file.getAbsolutePath();
	}
}
