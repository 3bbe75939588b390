package com.belnenex.vst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.FloatController;
import com.belnenex.vst.activity.VSTVideoPlayerControlActivity;
import com.belnenex.vst.activity.VstRecentUpdateVideosActivity;
import com.belnenex.vst.activity.VstSelectSetActivity;
import com.belnenex.vst.activity.VstVideoDetailActivity;
import com.belnenex.vst.fragment.onlineVideosFragment;
import com.belnenex.znyy.model.channel;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movieSection;
import com.belnenex.znyy.model.moviesource;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.OnlineMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.box.BoxStandIn;
import stubs.online.CatalogueServer;

/**
 * V1-V6: the online screens, started from OnlineMainActivity and driven by clicks, against the
 * catalogue stand-in (reached through the proxy properties) and the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
	/**
	 * Started anew for every test by setUp.
	 */
	private CatalogueServer server;
	/**
	 * Null unless the test called startBox; tearDown checks for that.
	 */
	private BoxStandIn box;
	private ContextApp app;

	@Before
	public void setUp() throws Exception {
		server = startCatalogue();
		app = ContextApp.getInstance();
	}

	/** The catalogue stand-in, reached as the app reaches the catalogue: through the proxy properties. */
	public static CatalogueServer startCatalogue() throws Exception {
		// The port is read back from the server for the proxy property, so the property names the
		// port it actually listens on.
		CatalogueServer server = CatalogueServer.start(new File("stubs/catalogue.json"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		return server;
	}

	/**
	 * The box, connected as DevicesService connects to the box it found. Its fixed ports may be held a
	 * while by another run on this machine, so binding is tried again for up to waitMs.
	 */
	public static BoxStandIn startBox(ContextApp app, long waitMs) throws Exception {
		BoxStandIn box = null;
		// The deadline is set once, so waitMs bounds all retries together; with 300000 and 300 ms
		// pauses that is at most about a thousand attempts.
		long end = System.currentTimeMillis() + waitMs;
		while (box == null) {
			try {
				box = BoxStandIn.start("TV", 0, 0, "sn=0x10004");
			} catch (java.net.BindException e) {
				// Only BindException is retried, and any other failure goes straight to the
				// caller; once the deadline has passed, the last bind error is rethrown.
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		// tearDown undoes this by passing null, null and 0.
		app.setConnection(new Socket(box.host(), box.tcpPort()), box.host(), box.tcpPort());
		return box;
	}

	@After
	public void tearDown() {
		// app is still null if startCatalogue threw in setUp before app was assigned.
		if (app != null) {
			app.setConnection(null, null, 0);
		}
		if (box != null) {
			box.stop();
		}
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Polls done for up to 15 seconds and fails with the given description when time runs out.
	 * Between checks it runs the main looper forward by 20 ms of its clock and sleeps 10 ms of
	 * real time, so background network and socket threads can progress as well.
	 */
	public static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Work that background threads post to the main thread runs only when the main looper
			// is advanced here, so without this step done could never become true.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Wrapping the interrupt in an unchecked exception means await needs no throws
				// clause, which lets it be called inside lambdas.
				throw new RuntimeException(e);
			}
		}
	}

	/** The wrapped adapter position of the grid's first item (headers and blanks are skipped). */
	static int firstItem(AdapterView<?> grid) {
		// Positions are scanned in order and null items count as headers or blanks: with a header
		// at 0 and a title at 1, it returns 1. Callers read -1 as nothing loaded yet.
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			if (grid.getAdapter().getItem(p) != null) {
				return p;
			}
		}
		return -1;
	}

	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Each call takes the next started intent recorded on from, so two calls look at two
		// different starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent the source started, so the extras the source
		// set reach it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private OnlineMainActivity online() {
		return Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
	}

	/** The view of the video tab's page at position, while it is attached. */
	static View page(OnlineMainActivity a, int position) {
		// This is the tag form that FragmentPagerAdapter gives its pages: the pager's id, then the
		// position.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		// A detached fragment counts as no page, which is how v1 sees page 0 leave after the move
		// to tab 2.
		return f == null || f.isDetached() ? null : f.getView();
	}

	/** The first page's grid of the video tab, once its first section has come. */
	private AdapterView<?> firstPageGrid(OnlineMainActivity a) {
		ViewPager pager = a.findViewById(R.id.pager);
		await("top lists", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		await("page 0", () -> page(a, 0) != null);
		AdapterView<?> grid = page(a, 0).findViewById(R.id.paging_grid_view);
		// Checking the child count as well means rows have been laid out, so callers can use
		// getChildAt.
		await("first section", () -> grid.getAdapter() != null && firstItem(grid) >= 0 && grid.getChildCount() > 0);
		return grid;
	}

	@Test
	public void v1_catalogueSectionsAndMore() {
		OnlineMainActivity a = online();
		AdapterView<?> grid = firstPageGrid(a);
		ViewPager pager = a.findViewById(R.id.pager);
		assertEquals("Movies", pager.getAdapter().getPageTitle(0));
		// the first type ("All") is skipped: the first section is Action
		View header = grid.getChildAt(0);
		assertEquals("Action", ((TextView) header.findViewById(R.id.header)).getText().toString());
		// the section's titles start below its header row
		assertTrue(grid.getChildAt(firstItem(grid)).getTop() >= header.getBottom());
		// away to the last tab and back: page 0 is attached again with its sections
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(2).performClick();
		// computeScroll stands in for the frames that end the pager's smooth scroll
		await("page 2", () -> {
			pager.computeScroll();
			return page(a, 2) != null && page(a, 0) == null;
		});
		tabs.getChildAt(0).performClick();
		await("page 0 again", () -> {
			pager.computeScroll();
			return page(a, 0) != null && page(a, 0).findViewById(R.id.header) != null;
		});
		assertEquals("Action", ((TextView) page(a, 0).findViewById(R.id.header)).getText().toString());

		header.performClick();
		VstRecentUpdateVideosActivity more = next(a, VstRecentUpdateVideosActivity.class);
		assertEquals("Movies(Action)", ((TextView) more.findViewById(R.id.recent_title)).getText().toString());
		AdapterView<?> list = more.findViewById(R.id.paging_grid_view);
		await("titles of Action", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 21);
		movie m = ((movieSection) list.getAdapter().getItem(firstItem(list))).getMovie();
		assertEquals(1, m.getTopid());
		// a rotation keeps one list: the restored one is replaced, not covered by a second
		ActivityController<VstRecentUpdateVideosActivity> rotated = Robolectric.buildActivity(VstRecentUpdateVideosActivity.class,
				more.getIntent()).setup().recreate();
		assertEquals(1, rotated.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void v1_rotationGivesOneCatalogueOnTheNewScreen() {
		ActivityController<OnlineMainActivity> c = Robolectric.buildActivity(OnlineMainActivity.class).setup();
		OnlineMainActivity old = c.get();
		firstPageGrid(old);
		OnlineMainActivity a = c.recreate().get();
		int catalogues = 0;
		// Each fragment with a view must be bound to the new screen's context; a view whose
		// context is the old screen would mean the old fragment survived the rotation.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			catalogues += f instanceof onlineVideosFragment ? 1 : 0;
			assertTrue("a view of the old screen is kept", f.getView() == null || f.getView().getContext() != old);
		}
		assertEquals(1, catalogues);
		ViewPager pager = a.findViewById(R.id.pager);
		await("top lists", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(2).performClick();
		await("page 2", () -> {
			pager.computeScroll();
			return page(a, 2) != null;
		});
	}

	@Test
	public void v2_videoSearch() {
		OnlineMainActivity a = online();
		firstPageGrid(a);
		a.findViewById(R.id.online_video_right_layout).performClick();
		// Running the looper applies what the click posted, so the search pane exists before its
		// list is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> top = a.findViewById(R.id.vst_video_search_list);
		await("top titles", () -> top.getAdapter().getCount() > 0);
		assertTrue(top.getAdapter().getCount() <= 8);
		View search = a.findViewById(R.id.vst_video_content);
		EditText edit = a.findViewById(R.id.vst_video_searchEdit);
		edit.setText("Harbor");
		// setText alone doesn't search; the editor action with IME_ACTION_SEARCH starts the
		// request.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AdapterView<?> grid = search.findViewById(R.id.paging_grid_view);
		await("matches", () -> firstItem(grid) >= 0);
		assertEquals("Harbor Run", ((movieSection) grid.getAdapter().getItem(firstItem(grid))).getMovie().getMvname());
		closeAndReopen(a, R.id.vst_video_search_cancel, R.id.vst_video_searchEdit, R.id.online_video_right_layout);
	}

	/**
	 * The movie behind the first grid item, set by detailOfFirstTitle; v3 and v5 build the box
	 * messages they expect from it.
	 */
	private movie clicked;

	private VstVideoDetailActivity detailOfFirstTitle(OnlineMainActivity a) {
		AdapterView<?> grid = firstPageGrid(a);
		int p = firstItem(grid);
		clicked = ((movieSection) grid.getAdapter().getItem(p)).getMovie();
		// The click passes no view and uses the position as the id.
		grid.performItemClick(null, p, p);
		VstVideoDetailActivity detail = next(a, VstVideoDetailActivity.class);
		RadioGroup sources = detail.findViewById(R.id.video_details_resources);
		await("sources", () -> sources.getChildCount() == 2);
		return detail;
	}

	@Test
	public void v3_detailPlaysSourceOnTv() throws Exception {
		box = startBox(app, 300000);
		OnlineMainActivity a = online();
		VstVideoDetailActivity detail = detailOfFirstTitle(a);
		assertTrue(((TextView) detail.findViewById(R.id.videodetail_title)).getText().toString().startsWith(clicked.getMvname()));
		RadioGroup sources = detail.findViewById(R.id.video_details_resources);
		// Index 1 is the second source, so the expected volumeid ends in "-v2"; in v5 the first
		// episode gives "-v1".
		sources.getChildAt(1).performClick();
		// The box's log is the failure message, so a timeout shows what the box did receive.
		assertTrue(box.log().toString(), box.waitFor("UDP12306 1793 mvname=" + clicked.getMvname() + "&mvid=" + clicked.getMvid() + "&volumeid="
				+ clicked.getMvid() + "-v2", 5000));
		// back gets the default key-down handling, so its key-up closes the screen
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void v4_liveChannelsAndChannelSearch() throws Exception {
		box = startBox(app, 300000);
		OnlineMainActivity a = online();
		a.findViewById(R.id.online_mychannels).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = a.findViewById(R.id.channel_pager);
		await("channel groups", () -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
		assertFalse("the videos page is hidden under the channels", a.findViewById(R.id.pager).isShown());
		AdapterView<?> grid = pager.getChildAt(0).findViewById(R.id.grid_view);
		await("channels", () -> grid.getAdapter().getCount() > 0);
		// The first channel is taken before the click so the expected channel_name can be built
		// from it.
		channel first = (channel) grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		// the control screen in TV mode plays the channel, and its channel keys reach the box
		VSTVideoPlayerControlActivity player = next(a, VSTVideoPlayerControlActivity.class);
		assertTrue(box.log().toString(), box.waitFor("UDP12306 1794 channel_name=" + first.getName(), 5000));
		player.findViewById(R.id.ibutn_nextitem).performClick();
		assertTrue(box.log().toString(), box.waitFor("UDP12306 1797 playsetkeycode=22", 5000));
		player.findViewById(R.id.ll_videoback).performClick();

		a.findViewById(R.id.online_channel_right_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> list = a.findViewById(R.id.vst_channel_search_list);
		// The count is taken before the filter; setText alone narrows the list, and "lakeside"
		// still matches "Lakeside TV", so the filter ignores case.
		int all = list.getAdapter().getCount();
		((EditText) a.findViewById(R.id.vst_channel_searchEdit)).setText("lakeside");
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(all > 1);
		list.performItemClick(null, 0, 0);
		assertTrue(box.log().toString(), box.waitFor("UDP12306 1794 channel_name=Lakeside TV", 5000));
		closeAndReopen(a, R.id.vst_channel_search_cancel, R.id.vst_channel_searchEdit, R.id.online_channel_right_layout);
	}

	@Test
	public void v4_channelsAfterRotation() {
		ActivityController<OnlineMainActivity> c = Robolectric.buildActivity(OnlineMainActivity.class).setup();
		c.get().findViewById(R.id.online_mychannels).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager before = c.get().findViewById(R.id.channel_pager);
		await("channel groups", () -> before.getAdapter().getCount() > 0 && before.getChildCount() > 0);
		OnlineMainActivity a = c.recreate().get();
		// The channels button is clicked again on the new screen before its pager is checked.
		a.findViewById(R.id.online_mychannels).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = a.findViewById(R.id.channel_pager);
		assertFalse("the videos page is hidden under the channels", a.findViewById(R.id.pager).isShown());
		await("channels", () -> pager.getChildCount() > 0
				&& ((AdapterView<?>) pager.getChildAt(0).findViewById(R.id.grid_view)).getAdapter().getCount() > 0);
	}

	@Test
	public void v5_playerControlFromEpisodePicker() throws Exception {
		box = startBox(app, 300000);
		OnlineMainActivity a = online();
		VstVideoDetailActivity detail = detailOfFirstTitle(a);
		detail.findViewById(R.id.select_set).performClick();
		VstSelectSetActivity sets = next(detail, VstSelectSetActivity.class);
		AdapterView<?> grid = sets.findViewById(R.id.paging_grid_view);
		await("episodes", () -> grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 0, 0);
		VSTVideoPlayerControlActivity player = next(sets, VSTVideoPlayerControlActivity.class);
		assertTrue(box.log().toString(), box.waitFor("UDP12306 1793 mvname=" + clicked.getMvname() + "&mvid=" + clicked.getMvid() + "&volumeid="
				+ clicked.getMvid() + "-v1", 5000));
		// the status poll (1795) answers the duration, which the seek bar takes
		SeekBar seek = player.findViewById(R.id.sb_duration);
		// A SeekBar's max starts at 100, so a larger max shows that the reported duration has
		// arrived.
		await("status", () -> seek.getMax() > 100);
		player.findViewById(R.id.ibutn_pause).performClick();
		assertTrue(box.log().toString(), box.waitFor("UDP12306 1792 playpause=1", 5000));
		player.findViewById(R.id.ll_videoback).performClick();
		assertTrue(box.log().toString(), box.waitFor("UDP12306 1798", 5000));
		assertTrue(player.isFinishing());
		// a rotation destroys the screen without finish: its listener closes, the new one's stays
		ActivityController<VSTVideoPlayerControlActivity> rotated = Robolectric.buildActivity(VSTVideoPlayerControlActivity.class,
				player.getIntent()).setup().recreate();
		// After the finished player and a recreated one, exactly one listener thread must stay
		// alive.
		await("one status listener", () -> listeners() == 1);
		rotated.get().findViewById(R.id.ll_videoback).performClick();
	}

	/** The search pane closes with its cancel and opens again from its button. */
	private static void closeAndReopen(Activity a, int cancel, int searchEdit, int open) {
		// The looper is run after each click so the pane change takes effect; a null from
		// findViewById means the pane's views have left the view tree, not just been hidden.
		a.findViewById(cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, a.findViewById(searchEdit));
		a.findViewById(open).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(a.findViewById(searchEdit));
	}

	private static int listeners() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads are counted by name across the whole JVM, so a live thread of that name left
			// behind by an earlier test is counted too.
			n += t.isAlive() && "ZNYYControlSocket".equals(t.getName()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void v5_previousWithNoSources() {
		// An empty source list: pressing previous on it must leave the screen open.
		Intent intent = new Intent(app, VSTVideoPlayerControlActivity.class).putParcelableArrayListExtra("videosources",
				new ArrayList<moviesource>());
		VSTVideoPlayerControlActivity player = Robolectric.buildActivity(VSTVideoPlayerControlActivity.class, intent).setup().get();
		player.findViewById(R.id.ibutn_lastitem).performClick();
		assertFalse(player.isFinishing());
		player.findViewById(R.id.ll_videoback).performClick();
	}

	@Test
	public void v6_floatingRemoteSendsKeys() throws Exception {
		box = startBox(app, 300000);
		OnlineMainActivity a = online();
		// The shadow lists every view added through the window manager, including the activity's
		// decor view.
		List<View> views = ((ShadowWindowManagerImpl) shadowOf(a.getWindowManager())).getViews();
		View floating = null;
		// The view kept is the last one that isn't the decor view.
		for (View v : views) {
			if (v != a.getWindow().getDecorView()) {
				floating = v;
			}
		}
		assertNotNull("floating button", floating);
		long t = SystemClock.uptimeMillis();
		floating.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The up event comes 50 ms after the down event at the same point, so together they make a
		// tap.
		floating.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		FloatController remote = next(a, FloatController.class);
		View up = remote.findViewById(R.id.btn_float_volum_add);
		t = SystemClock.uptimeMillis();
		up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		up.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(box.log().toString(), box.waitFor("KEYEVENT 24", 5000));
		// a touch on the screen outside the pad closes it
		remote.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 300, 400, 0));
		assertTrue(remote.isFinishing());
	}
}
