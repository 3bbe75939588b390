package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/** The mirror's frame assembly (R3, R4): a frame with a lost fragment is not passed on as whole. */
public class JpgHelperTest {
	/**
	 * Sends frames 1, 2, ... of the given sizes through a helper that takes its own packets back, but
	 * for the lost ones (frame, fragment index); whether each completed frame came out whole.
	 */
	private static List<Boolean> wholeFrames(int[] sizes, BiPredicate<Integer, Integer> lost) {
		List<Boolean> whole = new ArrayList<>();
		JpgHelper helper = new JpgHelper();
		helper.setJpgHelperCallback(new JpgHelper.JpgHelperCallback() {
			@Override
			public void onPacketReady(byte[] buffer, SocketAddress address) {
				// Offset 40 is read as the frame number and offset 20 as the fragment index, the
				// pair the lost predicate is asked about. The packet goes back as a copy of the
				// buffer.
				if (!lost.test(JpgHelper.readInt(buffer, 40), JpgHelper.readInt(buffer, 20))) {
					helper.handlePacket(null, buffer.clone());
				}
			}

			@Override
			public void onJpgComplete(int frame, ByteArrayOutputStream bos, boolean good, String ip) {
				whole.add(good);
			}
		});
		for (int frame = 1; frame <= sizes.length; frame++) {
			// Frames are numbered from 1, and frame n carries sizes[n - 1] bytes of picture.
			helper.sendJpg(frame, frame, frame, new byte[1444], new byte[sizes[frame - 1]], null);
		}
		return whole;
	}

	/**
	 * Four frames give four completions. Entries 1 to 3 are frames 2 to 4, so frame 3's lost
	 * fragment is the middle false.
	 */
	@Test
	public void frameWithALostFragmentIsMarkedBroken() {
		// fragment 1 of frame 3 is lost
		List<Boolean> whole = wholeFrames(new int[] {3500, 3500, 3500, 3500}, (frame, index) -> frame == 3 && index == 1);
		// frame 1 only empties the buffer that all helpers share
		assertEquals(List.of(true, false, true), whole.subList(1, whole.size()));
	}

	@Test
	public void twoFragmentFramesClosedByTheNextFrameAreWhole() {
		// frames 2 and 3 have two fragments; the next frame's first fragment closes each
		List<Boolean> whole = wholeFrames(new int[] {3500, 2000, 2000, 3500}, (frame, index) -> false);
		assertEquals(List.of(true, true, true), whole.subList(1, whole.size()));
	}
}
