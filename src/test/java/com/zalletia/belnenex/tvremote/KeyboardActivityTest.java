/*
 * Tests KeyboardActivity against a BoxStandIn reached over a real TCP socket, checking the lines
 * the box logs, such as "TCP CONTENT ..." for typed text and "TCP KEYEVENT <code>" for keys. Each
 * test starts a box, joins the ContextApp singleton to it through BoxLink.connect, builds the
 * screen from an intent with FLAG_ACTIVITY_CLEAR_TOP, and types through an InputConnection taken
 * from the feedback field. tearDown has to follow every test, because setUp leaves the activity,
 * the app's connection and the box open. One test swaps in a server that reads nothing, to show
 * that typing does not wait on the network.
 */
package com.zalletia.belnenex.tvremote;

import static com.zalletia.belnenex.main.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import stubs.box.BoxStandIn;

/** R2: KeyboardActivity as the remote opens it; what the soft keyboard types reaches the box. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {
	private BoxStandIn box;
	private ContextApp app;
	private ActivityController<KeyboardActivity> controller;
	private KeyboardActivity activity;
	/**
	 * Made once in setUp from the field's onCreateInputConnection; tests type with commitText and
	 * deleteSurroundingText on it instead of sending key events.
	 */
	private InputConnection input;

	@Before
	public void setUp() throws Exception {
		box = BoxStandIn.start("Box1", 0, 0, "sn=0x10001");
		// connect stores the socket in the ContextApp singleton, so every test shares the app's
		// one connection slot until tearDown clears it.
		app = BoxLink.connect(box, "sn=0x10001");
		// as NewRemoteMainActivity.openActivity starts it
		Intent intent = new Intent(app, KeyboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		controller = Robolectric.buildActivity(KeyboardActivity.class, intent).setup();
		activity = controller.get();
		FadingTextView field = activity.findViewById(R.id.text_feedback_chars);
		input = field.onCreateInputConnection(new EditorInfo());
	}

	@After
	public void tearDown() {
		// The connection is cleared on the singleton so that the next test's setUp does not find
		// this test's socket. The box is stopped last.
		controller.pause().stop().destroy();
		app.setConnection(null, null, 0);
		box.stop();
	}

	/**
	 * A full press, down then up, as the key handlers would get it from hardware.
	 */
	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void typedTextAndEnterReachTheBox() {
		// The first commit is expected twice, once with a leading 1 and once with 0. The second
		// number is the field's length before the commit: 0 before "ab", then 2 before "c".
		input.commitText("ab", 1);
		assertTrue(box.waitFor("TCP CONTENT 1 0 ab", 3000));
		assertTrue(box.waitFor("TCP CONTENT 0 0 ab", 3000));
		input.commitText("c", 1);
		assertTrue(box.waitFor("TCP CONTENT 0 2 abc", 3000));
		// Enter must reach the box as code 66, finish the screen and clear the static instance.
		key(KeyEvent.KEYCODE_ENTER);
		assertTrue(box.waitFor("TCP KEYEVENT 66", 3000));
		assertTrue(activity.isFinishing());
		assertNull(KeyboardActivity.instance);
	}

	@Test
	public void deleteIsSentAsAKeyOnlyWhenTheFieldIsEmpty() throws Exception {
		// Deleting the only character sends "CONTENT 0 1": the length was 1 before and the text is
		// now empty. DEL on the empty field must then go out as key 67.
		input.commitText("a", 1);
		input.deleteSurroundingText(1, 0);
		assertTrue(box.waitFor("TCP CONTENT 0 1", 3000));
		key(KeyEvent.KEYCODE_DEL);
		assertTrue(box.waitFor("TCP KEYEVENT 67", 3000));

		input.commitText("b", 1);
		assertTrue(box.waitFor("TCP CONTENT 0 0 b", 3000));
		key(KeyEvent.KEYCODE_DEL);
		// Gives a stray second key event time to arrive. DEL on the non-empty "b" must not be sent
		// as a key, so the count stays at the one from the empty field.
		Thread.sleep(300);
		assertEquals(1, box.log().stream().filter(l -> l.equals("TCP KEYEVENT 67")).count());
	}

	@Test
	public void typingGoesOnWhileTheBoxIsSlowAndKeepsItsOrder() throws Exception {
		// a box that takes the connection but reads nothing for ten seconds
		try (ServerSocket slow = new ServerSocket()) {
			// 1024-byte buffers on both ends fill after a few messages. If commitText blocked on
			// the socket, the loop would stall until the reader's 10 s wait ran out, and reading
			// would already be true at the assertFalse.
			slow.setReceiveBufferSize(1024);
			slow.bind(new InetSocketAddress(BoxStandIn.BOX_HOST, 0));
			Socket phone = new Socket();
			phone.setSendBufferSize(1024);
			phone.connect(slow.getLocalSocketAddress());
			// The phone connects before accept; the connection waits in the backlog, so accept
			// returns it at once.
			app.setConnection(phone, BoxStandIn.BOX_HOST, slow.getLocalPort());
			Socket peer = slow.accept();
			CountDownLatch typed = new CountDownLatch(1);
			AtomicBoolean reading = new AtomicBoolean();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			new Thread(() -> {
				try {
					typed.await(10, TimeUnit.SECONDS);
					reading.set(true);
					peer.getInputStream().transferTo(got);
				} catch (Exception e) {
				}
			}).start();
			// Each message carries the whole text, which grows by 5 characters per commit up to
			// 500, so together they are far more than the buffers hold.
			for (int i = 0; i < 100; i++) {
				input.commitText("word ", 1);
			}
			assertFalse("typing waited for the box", reading.get());
			typed.countDown();
			// The last commit is sent with length 495, which is 99 × 5, followed by all 100 words.
			assertTrue(until(() -> got.toString().endsWith("495 " + "word ".repeat(100) + "\r\n\r\n"), 5000));
			// Only messages with a leading 0 match, so each commit counts once. The sizes must run
			// 0, 5, ..., 495 in order, which shows that no message was lost or reordered while the
			// box was slow.
			List<Integer> sizes = Pattern.compile("CONTENT\r\n0\r\n(\\d+) ").matcher(got.toString()).results()
					.map(r -> Integer.valueOf(r.group(1))).collect(Collectors.toList());
			assertEquals(IntStream.range(0, 100).map(i -> 5 * i).boxed().collect(Collectors.toList()), sizes);
		}
	}

	@Test
	public void boxCommandOtherThanShowClosesIt() throws Exception {
		// the remote's listener closes the open keyboard screen
		ActivityController<NewRemoteMainActivity> remote = Robolectric.buildActivity(NewRemoteMainActivity.class,
				new Intent(app, NewRemoteMainActivity.class)).setup();
		// A remote screen is built first so its listener is running to receive the command.
		box.hideKeyboard();
		assertTrue(until(activity::isFinishing, 3000));
		// tearDown only handles the keyboard controller, so the remote is finished and torn down
		// here.
		remote.get().finish();
		remote.pause().stop().destroy();
	}
}
