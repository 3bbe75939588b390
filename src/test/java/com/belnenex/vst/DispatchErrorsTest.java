/*
 * Checks the failure paths of the catalogue requests in three ways: by removing the active
 * network, by pointing the standard Java HTTP proxy properties at a local HttpServer that returns
 * non-JSON, and by serving a top list whose type menu is empty. The two fields hold whichever
 * servers a test started, and tearDown stops only those that are set. Waiting goes through
 * OnlineJobsTest.await, which advances the main looper between checks so callbacks posted to the
 * main thread get to run.
 */
package com.belnenex.vst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.belnenex.cvte.client.R;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;
import com.sun.net.httpserver.HttpServer;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.OnlineMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.online.CatalogueServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The dispatch's error paths: without a network and with an answer that doesn't parse, the caller
 * gets onStart and then a null result, and the screen shows its empty view in place of "Loading".
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchErrorsTest {
	/**
	 * The local server from proxyAnswering; it stays null in tests that don't call it, which is
	 * why tearDown checks it.
	 */
	private HttpServer garbage;
	private CatalogueServer server;

	@After
	public void tearDown() {
		if (garbage != null) {
			garbage.stop(0);
		}
		if (server != null) {
			server.stop();
		}
		// System properties are JVM-wide, so without clearing them a later test would send its
		// requests to a proxy port that no longer listens.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void withoutNetworkTheCatalogueShowsItsEmptyView() throws Exception {
		// the catalogue would answer: only the missing network keeps it empty
		server = OnlineJobsTest.startCatalogue();
		ConnectivityManager cm = (ConnectivityManager) ContextApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network in the shadow ConnectivityManager is the only thing that makes the
		// app see no connection, since the catalogue started above stays reachable.
		shadowOf(cm).setActiveNetworkInfo(null);
		OnlineMainActivity a = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
		View empty = a.findViewById(R.id.view_load_data_null);
		OnlineJobsTest.await("empty view", () -> empty.getVisibility() == View.VISIBLE);
		// Besides the empty view being visible, the loading view must be gone, so the two are not
		// shown together.
		assertEquals(View.GONE, a.findViewById(R.id.view_loading).getVisibility());
	}

	/** Points the app's HTTP proxy at a server that answers each request URI with the given body. */
	private void proxyAnswering(Function<String, String> answer) throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort() for the proxy property.
		garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		garbage.createContext("/", ex -> {
			// Because the request comes through an HTTP proxy, its request line carries the full
			// URL, so the answer function can match on any part of it.
			byte[] body = answer.apply(ex.getRequestURI().toString()).getBytes();
			// The length is sent before the body so the client reads exactly that many bytes;
			// close then ends the exchange.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		garbage.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + garbage.getAddress().getPort());
	}

	@Test
	public void answersThatDoNotParseGiveNull() throws Exception {
		proxyAnswering(uri -> "<html>not json</html>");
		final List<String> calls = new ArrayList<>();
		new ZNYYNetworkAsyncTask(ContextApp.getInstance(), 4, new ZNYYAPI(URLManager.getDetailParams(1, "m001")),
				new ZNYYNetworkAsyncTask.OnNetworkResult() {
					@Override
					public void onStart() {
						calls.add("start");
					}

					@Override
					public void onResult(Object obj) {
						calls.add("result " + obj);
					}
				}).execute();
		// The task reports on another thread, so the test waits for both calls and then checks
		// their order and that the result is null.
		OnlineJobsTest.await("result", () -> calls.size() >= 2);
		assertEquals("[start, result null]", calls.toString());
	}

	@Test
	public void aTopListWithoutTypesGetsItsTab() throws Exception {
		// the type menu has no entry for the one top list
		proxyAnswering(uri -> uri.contains("toplist")
				? "{\"code\":200,\"data\":{\"list\":[{\"idx\":1,\"topid\":1,\"name\":\"Movies\"}]}}"
				: "{\"code\":200,\"data\":{\"list\":[]}}");
		OnlineMainActivity a = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
		ViewPager pager = a.findViewById(R.id.pager);
		// Both the adapter and an attached page 0 are awaited, because the title is read only once
		// the tab exists.
		OnlineJobsTest.await("the tab", () -> pager.getAdapter() != null && OnlineJobsTest.page(a, 0) != null);
		assertEquals("Movies", pager.getAdapter().getPageTitle(0));
	}
}
