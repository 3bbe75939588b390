/*
 * Part of the TV box stand-in (see BoxStandIn): draws the box's screen (1280x720 scaled to 640x360:
 * a background, a clock and the state text) and encodes it as a JPEG, headless. The JPEG is made
 * bigger than two 1400-byte fragments (a COM segment pads it) because JpgHelper completes a frame
 * only when its last index (2 or more) follows the previous one.
 */
package stubs.box;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

class BoxScreen {
	static final int W = 640, H = 360;
	private static final int MIN_BYTES = 2801;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	synchronized byte[] jpeg(String text) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x10, 0x30, 0x60));
		g.fillRect(0, 0, W, H);
		g.setColor(new Color(0x20, 0x60, 0xa0));
		g.fillRect(0, 0, W, 40);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), W - 110, 28);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
		int y = 28;
		for (String line : text.split("\n")) {
			g.drawString(line, 16, y);
			y += 30;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] j = out.toByteArray();
		if (j.length >= MIN_BYTES) {
			return j;
		}
		// insert a comment segment (FF FE, length) after SOI to reach the minimum size
		int pad = MIN_BYTES - j.length;
		int segLen = Math.max(pad - 2, 2);
		byte[] r = new byte[j.length + 2 + segLen];
		r[0] = j[0];
		r[1] = j[1];
		r[2] = (byte) 0xff;
		r[3] = (byte) 0xfe;
		r[4] = (byte) (segLen >> 8);
		r[5] = (byte) segLen;
		System.arraycopy(j, 2, r, 4 + segLen, j.length - 2);
		return r;
	}
}
