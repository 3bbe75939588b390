package com.belnenex.vst.store;

import static com.belnenex.vst.OnlineJobsTest.await;
import static com.belnenex.vst.OnlineJobsTest.next;
import static com.belnenex.vst.OnlineJobsTest.startBox;
import static com.belnenex.vst.OnlineJobsTest.startCatalogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.AppDetailActivity;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.AppInfoHelper;
import com.zalletia.belnenex.tvremote.AppNStoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import stubs.box.BoxStandIn;
import stubs.online.CatalogueServer;

/**
 * S1 (app store) and R5 (the box's app manager), started from AppNStoreActivity and driven by clicks,
 * against the catalogue stand-in (through the proxy properties) and the box stand-in (HTTP 8090, TCP).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
	private CatalogueServer server;
	private BoxStandIn box;
	private ContextApp app;

	@Before
	public void setUp() throws Exception {
		server = startCatalogue();
		app = ContextApp.getInstance();
		box = startBox(app, 120000);
		box.setDownloadMillis(1500);
	}

	@After
	public void tearDown() {
		app.setConnection(null, null, 0);
		box.stop();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The row view that the list shows for the adapter position (headers included). */
	static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private AppNStoreActivity openStore() {
		return openStore(Robolectric.buildActivity(AppNStoreActivity.class).setup().get());
	}

	private AppNStoreActivity openStore(AppNStoreActivity store) {
		store.findViewById(R.id.btn_apps_store).performClick();
		await("categories", () -> {
			ViewPager pager = store.findViewById(R.id.appstore_pager);
			return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 3;
		});
		return store;
	}

	/** S1: categories, a category's pages, detail by id, install on the box, then open it. */
	@Test
	public void storeBrowseToInstallAndOpen() {
		AppNStoreActivity store = openStore();
		// the store tab takes the place of the box's apps
		assertFalse(store.findViewById(R.id.lv_apps).isShown());
		ViewPager pager = store.findViewById(R.id.appstore_pager);
		assertEquals("Games", pager.getAdapter().getPageTitle(0).toString());
		await("Games page", () -> store.findViewById(R.id.applist) != null);
		ListView list = store.findViewById(R.id.applist);
		await("first page of Games", () -> list.getAdapter().getCount() > 2);
		// 7 games in pages of 6: scrolling to the end gets the second page
		ListAdapter rows = list.getAdapter();
		await("second page", () -> {
			row(list, rows.getCount() - 1);
			return rows.getCount() == 7 + 2;
		});

		// a row's install button asks the box to download it, and the row follows the box's lists
		Button install = row(list, 2).findViewById(R.id.btAction);
		assertEquals("安装", install.getText().toString());
		install.performClick();
		assertTrue(box.waitFor("downloadapk?url=", 5000));
		assertTrue(box.waitFor("title=com.example.app02", 100));
		await("installed row", () -> "打开".equals(((Button) row(list, 2).findViewById(R.id.btAction)).getText().toString()));

		// a row opens the detail, fetched by id
		list.performItemClick(row(list, 1), 1, 1);
		AppDetailActivity detail = next(store, AppDetailActivity.class);
		await("detail", () -> "Block Puzzle".equals(((TextView) detail.findViewById(R.id.tv_app_detail_title)).getText().toString()));
		Button option = detail.findViewById(R.id.btn_app_details_option);
		await("install state", () -> "安装".equals(option.getText().toString()));
		option.performClick();
		assertTrue(box.waitFor("title=com.example.app01", 5000));
		assertFalse(option.isEnabled());
		await("installed", () -> "打开".equals(option.getText().toString()));
		option.performClick();
		assertTrue(box.waitFor("TCP STARTAPPEVNET com.example.app01", 5000));

		// the last category's page: the first page's view goes away
		detail.finish();
		pager.setCurrentItem(2);
		await("Tools page", () -> {
			View page = pager.getChildAt(pager.getChildCount() - 1);
			ListView tools = page.findViewById(R.id.applist);
			return tools.getAdapter().getCount() == 3 + 2
					&& "File Helper".equals(((TextView) row(tools, 1).findViewById(R.id.tv_store_app_name)).getText().toString());
		});
	}

	/** S1: the detail's install waits for a detail that has not come; a download of no size yet shows 0%. */
	@Test
	public void detailInstallBeforeDetailOrSize() throws Exception {
		ActivityController<AppNStoreActivity> controller = Robolectric.buildActivity(AppNStoreActivity.class).setup();
		AppNStoreActivity store = openStore(controller.get());
		await("Games page", () -> store.findViewById(R.id.applist) != null);
		ListView list = store.findViewById(R.id.applist);
		await("first page of Games", () -> list.getAdapter().getCount() > 2);

		// the catalogue is gone, so the detail never comes
		server.stop();
		list.performItemClick(row(list, 2), 2, 2);
		controller.pause();
		AppDetailActivity none = next(store, AppDetailActivity.class);
		((Button) none.findViewById(R.id.btn_app_details_option)).performClick();
		assertFalse(box.waitFor("downloadapk", 500));
		none.finish();
		controller.resume();

		// the box does not know the download's size yet
		server = startCatalogue();
		box.setDownloadTotal(0);
		list.performItemClick(row(list, 1), 1, 1);
		AppDetailActivity detail = next(store, AppDetailActivity.class);
		await("detail", () -> "Block Puzzle".equals(((TextView) detail.findViewById(R.id.tv_app_detail_title)).getText().toString()));
		Button option = detail.findViewById(R.id.btn_app_details_option);
		option.performClick();
		await("installed", () -> "打开".equals(option.getText().toString()));
		assertTrue(box.waitFor("-> 200 1 downloading", 100));
	}

	/**
	 * S1: a category page rebuilt with its screen (as after the process was let go) loads its apps
	 * again, and the screen holds its two tabs once.
	 */
	@Test
	public void categoryPageLoadsAfterRecreate() {
		ActivityController<AppNStoreActivity> controller = Robolectric.buildActivity(AppNStoreActivity.class).setup();
		AppNStoreActivity store = openStore(controller.get());
		await("Games page", () -> store.findViewById(R.id.applist) != null
				&& ((ListView) store.findViewById(R.id.applist)).getAdapter().getCount() > 2);
		AppNStoreActivity again = controller.recreate().get();
		await("Games again", () -> {
			ListView list = again.findViewById(R.id.applist);
			return list != null && list.getAdapter().getCount() > 2;
		});
		assertEquals(2, again.getSupportFragmentManager().getFragments().stream()
				.filter(tab -> tab.getId() == R.id.apps_store_container).count());
	}

	/** S1: search by a name with a space; a result opens its detail from the parcel. */
	@Test
	public void searchFindsAppByName() {
		AppNStoreActivity store = openStore();
		store.findViewById(R.id.appstore_right_layout).performClick();
		await("search screen", () -> store.findViewById(R.id.app_search_edit) != null);
		EditText edit = store.findViewById(R.id.app_search_edit);
		edit.setText("Movie Box");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = store.findViewById(R.id.app_search_list);
		await("results", () -> results.getAdapter().getCount() == 1);
		assertEquals("Movie Box Player", ((TextView) row(results, 0).findViewById(R.id.tv_store_app_name)).getText().toString());

		results.performItemClick(row(results, 0), 0, 0);
		AppDetailActivity detail = next(store, AppDetailActivity.class);
		assertEquals("Movie Box Player", ((TextView) detail.findViewById(R.id.tv_app_detail_title)).getText().toString());

		// cancel closes the search; it opens again for another word
		store.findViewById(R.id.app_search_cancel).performClick();
		await("search closed", () -> store.findViewById(R.id.app_search_edit) == null);
		store.findViewById(R.id.appstore_right_layout).performClick();
		await("search again", () -> store.findViewById(R.id.app_search_edit) != null);
		edit.setText("weather");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await("other results", () -> results.getAdapter().getCount() == 1
				&& "Weather Now".equals(((TextView) row(results, 0).findViewById(R.id.tv_store_app_name)).getText().toString()));
	}

	/** R5: the box's installed apps, open one and uninstall another. */
	@Test
	public void boxAppsOpenAndUninstall() {
		AppNStoreActivity store = Robolectric.buildActivity(AppNStoreActivity.class).setup().get();
		ListView apps = store.findViewById(R.id.lv_apps);
		await("installed apps", () -> apps.getAdapter().getCount() == 3);
		assertEquals("Video Player", ((TextView) row(apps, 0).findViewById(R.id.ItemText)).getText().toString());

		row(apps, 0).findViewById(R.id.btn_app_open).performClick();
		assertTrue(box.waitFor("TCP STARTAPPEVNET com.example.tv.player", 5000));

		row(apps, 1).findViewById(R.id.btn_app_uninstall).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(box.waitFor("TCP uninstallApp com.example.tv.browser", 5000));
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Settings", ((TextView) row(apps, 1).findViewById(R.id.ItemText)).getText().toString());
	}

	/** R5's app list loader (AppInfoHelper): a box that hangs up ends the load; no thread keeps reading. */
	@Test
	public void appListLoadEndsWhenTheBoxHangsUp() throws Exception {
		try (ServerSocket hangUp = new ServerSocket(0, 1, InetAddress.getByName(BoxStandIn.BOX_HOST))) {
			app.setConnection(new Socket(BoxStandIn.BOX_HOST, hangUp.getLocalPort()), BoxStandIn.BOX_HOST, hangUp.getLocalPort());
			hangUp.accept().close();
			new AppInfoHelper().loadAppInfo(app, false);
			await("the loader to end", () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("AppInfoHelper$ReceiverThread")));
		}
	}

	/** An empty search word sends nothing and shows no "not found". */
	@Test
	public void emptySearchWordSearchesNothing() {
		AppNStoreActivity store = openStore();
		store.findViewById(R.id.appstore_right_layout).performClick();
		await("search screen", () -> store.findViewById(R.id.app_search_edit) != null);
		EditText edit = store.findViewById(R.id.app_search_edit);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, store.findViewById(R.id.app_search_empty_view).getVisibility());
		assertEquals(View.GONE, ((View) store.findViewById(R.id.app_search_list).getParent())
				.findViewById(R.id.view_loading).getVisibility());
	}

	/** Failed requests: the store shows its "could not load" view, the box's list stays empty. */
	@Test
	public void failedRequestsShowNothingLoaded() {
		server.stop();
		// the box at the saved address is gone
		app.setConnection(null, "127.0.0.3", box.tcpPort());
		AppNStoreActivity store = Robolectric.buildActivity(AppNStoreActivity.class).setup().get();
		await("apps progress hidden", () -> store.findViewById(R.id.apps_loadingProgress).getVisibility() == View.GONE);
		assertEquals(0, ((ListView) store.findViewById(R.id.lv_apps)).getAdapter().getCount());
		store.findViewById(R.id.btn_apps_store).performClick();
		await("store failure", () -> {
			View empty = store.findViewById(R.id.view_load_data_null);
			return empty != null && empty.getVisibility() == View.VISIBLE;
		});
		// search stays closed while no category has loaded
		store.findViewById(R.id.appstore_right_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, store.findViewById(R.id.app_search_edit));
	}
}
