package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The mirror's frame assembly (R3, R4): a frame with a lost fragment is not passed on as whole. */
public class JpgHelperTest {
	@Test
	public void frameWithALostFragmentIsMarkedBroken() {
		List<Boolean> whole = new ArrayList<>();
		JpgHelper helper = new JpgHelper();
		helper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback() {
			@Override
			public void onPacketReady(byte[] buffer, SocketAddress address) {
				// fragment 1 of frame 3 is lost
				if (JpgHelper.readInt(buffer, 40) != 3 || JpgHelper.readInt(buffer, 20) != 1) {
					helper.handlePacket(null, buffer.clone());
				}
			}

			@Override
			public void onJpgComplete(int frame, ByteArrayOutputStream bos, boolean good, String ip) {
				whole.add(good);
			}
		});
		for (int frame = 1; frame <= 4; frame++) {
			helper.sendJpg(frame, frame, frame, new byte[1444], new byte[3500], null);
		}
		// frame 1 only empties the buffer that all helpers share
		assertEquals(List.of(true, false, true), whole.subList(1, whole.size()));
	}

	@Test
	public void twoFragmentFramesClosedByTheNextFrameAreWhole() {
		List<Boolean> whole = new ArrayList<>();
		JpgHelper helper = new JpgHelper();
		helper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback() {
			@Override
			public void onPacketReady(byte[] buffer, SocketAddress address) {
				helper.handlePacket(null, buffer.clone());
			}

			@Override
			public void onJpgComplete(int frame, ByteArrayOutputStream bos, boolean good, String ip) {
				whole.add(good);
			}
		});
		// frames 2 and 3 have two fragments; the next frame's first fragment closes each
		int[] sizes = {3500, 2000, 2000, 3500};
		for (int frame = 1; frame <= 4; frame++) {
			helper.sendJpg(frame, frame, frame, new byte[1444], new byte[sizes[frame - 1]], null);
		}
		assertEquals(List.of(true, true, true), whole.subList(1, whole.size()));
	}
}
