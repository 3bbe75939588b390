/*
 * STAND-IN, not part of the app: a small local replacement for the two online servers that the app
 * talks to, the video/live-TV catalogue (http://media.example/showcome/ex/api/*.action) and the
 * app-store API (http://openapi.<host>/v1/*.json). It serves every answer from a JSON
 * catalogue file (see stubs/catalogue.json), computing it from the request's parameters, in the
 * JSON shapes that com.belnenex.znyy.model parses with Jackson 1.9. Listens on loopback only.
 *
 * The app's URLs stay as written: runs point the fixed hosts here with the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so proxy-form request lines
 * ("GET http://media.example/showcome/ex/api/mvlist.action?x=y HTTP/1.1") are answered by path,
 * whatever the host; origin-form requests work the same.
 *
 * The paths and query parameters that the app's requests use, and only those:
 *   .../mvtypemenu.action    none                     -> {code,data:{list:[{"<topid>":[{typeid,typename}]}]}}
 *   .../toplist.action       none                     -> {code,data:{list:[{idx,name,picture,topid}],info:{vsn,groupkey,groupvalue}}}
 *   .../mvtypelist.action    typeid, start, size      -> {code,data:{list:[movie],info:{start,total,size}}}
 *   .../mvlist.action        topid, keyword, mvid (recommendations), start, size -> as mvtypelist
 *   .../voicebase.action     mvid                     -> {code,data:{info:movie}}
 *   .../mvindex.action       mvid, start              -> {code,data:{list:[{"<sourcegroup>":[moviesource]}],info:{mvid,size,fore,next,group}}}
 *   .../channelslist.action  none                     -> {code,data:{info:{vsn,groupkey,group},list:[{type,records:[channel]}]}}
 *   /v1/schemas/type.json    none                     -> {status,data:[{term,label,lang}],extra_data}
 *   /v1/list.json            term, page               -> {status,data:[appsOverview],extra_data:{total}}
 *   /v1/search.json          keyword, page            -> {status,data:[appDetails],extra_data:{total}}
 *   /v1/app.json             id                       -> {status,data:appDetails,extra_data:{total}}
 *   any path ending .png     -> a 48x48 PNG of one solid colour
 * start is a 1-based item offset, as the screens add the item count to it; size defaults to 20
 * titles; sources come 10 at a time, store pages (page is 1-based) 6 apps. topid absent or 0 in
 * mvlist: all top lists. mvlist orders by score, mvtypelist by refreshtime (newest first); a keyword
 * matches mvname, actor, director or key; mvid without keyword gives the other titles of its top
 * list sharing a type (recommendations). A store keyword is matched in title, package_name and
 * publisher.
 * In the catalogue, "{server}" in any string is served as http://127.0.0.1:<port>.
 */
package stubs.online;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CatalogueServer {

	private static final String[] MOVIE_KEYS = { "mvid", "mvname", "topid", "gtypid", "grouptype", "score",
			"currentVolume", "size", "maxvolume", "definition", "imgpath", "bigimg", "playtime", "refreshtime",
			"director", "actor", "mvarea", "language", "introduction", "key", "times" };
	private static final String[] SOURCE_KEYS = { "sourcegroup", "imgpath", "bigimg", "introduction", "volumeid",
			"index", "name", "mvid" };
	private static final String[] CHANNEL_KEYS = { "no", "repeat", "name", "mvid", "area" };
	private static final String[] OVERVIEW_KEYS = { "id", "title", "package_name", "icon", "download_url",
			"file_size", "hid", "kinds", "type", "update_time", "url", "version_code", "version_name" };
	private static final String[] DETAIL_KEYS = { "id", "title", "package_name", "icon", "download_url",
			"file_size", "hid", "kinds", "type", "update_time", "url", "version_code", "version_name", "change_logs",
			"compatibility", "description", "file_md5", "highlight", "publisher", "screenshots", "sdk_version",
			"sdk_version_txt", "sign" };
	private static final String[] CATEGORY_KEYS = { "term", "label", "lang" };

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Object> cat;
	private final HttpServer server;
	private final ExecutorService pool;

	private CatalogueServer(File catalogueJson, int port) throws IOException {
		cat = mapper.readValue(catalogueJson, new TypeReference<LinkedHashMap<String, Object>>() {
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "catalogue-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	public static CatalogueServer start(File catalogueJson, int port) throws IOException {
		return new CatalogueServer(catalogueJson, port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: CatalogueServer <catalogue.json> [port]");
			System.exit(2);
		}
		CatalogueServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("catalogue server on 127.0.0.1:" + s.port()
				+ " (use it as HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}

	// ---- dispatch ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			parseQuery(uri.getRawQuery(), p);
			System.out.println("catalogue-server: " + ex.getRequestMethod() + " " + uri + " " + p);
			String lower = path.toLowerCase(Locale.ROOT);
			if (lower.endsWith(".png")) {
				send(ex, 200, "image/png", png(path));
				return;
			}
			Object answer = answer(lower, p);
			if (answer == null) {
				send(ex, 404, "text/plain; charset=utf-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String json = mapper.writeValueAsString(answer).replace("{server}", "http://127.0.0.1:" + port());
			send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object answer(String path, Map<String, String> p) {
		int slash = path.lastIndexOf('/');
		String last = path.substring(slash + 1);
		if (last.endsWith(".action")) {
			String a = last.substring(0, last.length() - ".action".length());
			switch (a) {
			case "mvtypemenu":
				return mvtypemenu();
			case "toplist":
				return toplist();
			case "mvtypelist":
				return mvtypelist(p);
			case "mvlist":
				return mvlist(p);
			case "voicebase":
				return voicebase(p);
			case "mvindex":
				return sources(p);
			case "channelslist":
				return channelslist();
			default:
				return null;
			}
		}
		if (path.endsWith("/v1/schemas/type.json")) {
			return appCategories();
		}
		if (path.endsWith("/v1/list.json")) {
			return appList(p);
		}
		if (path.endsWith("/v1/search.json")) {
			return appSearch(p);
		}
		if (path.endsWith("/v1/app.json")) {
			return appById(p);
		}
		return null;
	}

	// ---- catalogue answers ----

	private Map<String, Object> root(Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", data == null ? 404 : 200);
		m.put("data", data);
		return m;
	}

	private Object mvtypemenu() {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> top : list("toplists")) {
			int topid = num(top.get("topid"));
			List<Object> types = new ArrayList<Object>();
			for (Map<String, Object> t : list("types")) {
				if (num(t.get("topid")) == topid) {
					types.add(pick(t, "typeid", "typename"));
				}
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put(String.valueOf(topid), types);
			list.add(m);
		}
		return root(map("list", list));
	}

	private Object toplist() {
		List<Object> items = new ArrayList<Object>();
		List<Integer> ids = new ArrayList<Integer>();
		for (Map<String, Object> top : list("toplists")) {
			items.add(pick(top, "idx", "name", "picture", "topid"));
			ids.add(num(top.get("topid")));
		}
		return root(map("list", items, "info", map("vsn", "1", "groupkey", "topid", "groupvalue", ids)));
	}

	private Object mvtypelist(Map<String, String> p) {
		String typeid = get(p, "typeid");
		Map<String, Object> type = typeid == null ? null : find(list("types"), "typeid", typeid);
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list("titles")) {
			if (typeid != null && !inType(m, type)) {
				continue;
			}
			hits.add(m);
		}
		sortBy(hits, "refreshtime");
		return movies(hits, p, 20);
	}

	private Object mvlist(Map<String, String> p) {
		String topid = get(p, "topid");
		String kw = get(p, "keyword");
		String mvid = get(p, "mvid");
		Map<String, Object> like = kw == null && mvid != null ? find(list("titles"), "mvid", mvid) : null;
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list("titles")) {
			if (topid != null && !topid.trim().isEmpty() && !"0".equals(topid.trim())
					&& !String.valueOf(num(m.get("topid"))).equals(topid.trim())) {
				continue;
			}
			if (kw != null) {
				String k = kw.trim().toLowerCase(Locale.ROOT);
				if (!(text(m, "mvname").contains(k) || text(m, "actor").contains(k) || text(m, "director").contains(k)
						|| text(m, "key").contains(k))) {
					continue;
				}
			} else if (mvid != null) {
				// recommendations: other titles of the same top list sharing a type
				if (like == null || like == m || num(m.get("topid")) != num(like.get("topid"))
						|| Collections.disjoint(typeids(m), typeids(like))) {
					continue;
				}
			}
			hits.add(m);
		}
		sortBy(hits, "score");
		return movies(hits, p, 20);
	}

	private Object movies(List<Map<String, Object>> hits, Map<String, String> p, int defSize) {
		int start = Math.max(1, intParam(p, 1, "start"));
		int size = intParam(p, defSize, "size");
		List<Object> out = new ArrayList<Object>();
		for (int i = start - 1; i < hits.size() && out.size() < size; i++) {
			out.add(movie(hits.get(i)));
		}
		return root(map("list", out, "info", map("start", start, "total", hits.size(), "size", out.size())));
	}

	private Object voicebase(Map<String, String> p) {
		Map<String, Object> m = find(list("titles"), "mvid", get(p, "mvid"));
		return root(m == null ? null : map("info", movie(m)));
	}

	private Object sources(Map<String, String> p) {
		Map<String, Object> m = find(list("titles"), "mvid", get(p, "mvid"));
		if (m == null) {
			return root(null);
		}
		List<Map<String, Object>> all = maps(m.get("sources"));
		Set<String> groups = new LinkedHashSet<String>();
		for (Map<String, Object> s : all) {
			groups.add(String.valueOf(num(s.get("sourcegroup"))));
		}
		int start = Math.max(1, intParam(p, 1, "start"));
		int size = 10;
		Map<String, List<Object>> byGroup = new LinkedHashMap<String, List<Object>>();
		int n = 0;
		for (int i = start - 1; i < all.size() && n < size; i++, n++) {
			Map<String, Object> s = all.get(i);
			Map<String, Object> o = pick(s, SOURCE_KEYS);
			o.put("mvid", m.get("mvid"));
			if (!o.containsKey("imgpath")) {
				o.put("imgpath", m.get("imgpath"));
			}
			String g = String.valueOf(num(s.get("sourcegroup")));
			if (!byGroup.containsKey(g)) {
				byGroup.put(g, new ArrayList<Object>());
			}
			byGroup.get(g).add(o);
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, List<Object>> e : byGroup.entrySet()) {
			list.add(map(e.getKey(), e.getValue()));
		}
		int next = start - 1 + n < all.size() ? start + n : 0;
		int fore = start > 1 ? Math.max(1, start - size) : 0;
		return root(map("list", list, "info", map("mvid", m.get("mvid"), "size", all.size(), "fore",
				fore == 0 ? "" : String.valueOf(fore), "next", next == 0 ? "" : String.valueOf(next), "group",
				new ArrayList<String>(groups))));
	}

	private Object channelslist() {
		List<String> groups = new ArrayList<String>();
		for (Object g : objs(cat.get("channelgroups"))) {
			groups.add(String.valueOf(g));
		}
		List<Object> list = new ArrayList<Object>();
		for (String g : groups) {
			List<Object> records = new ArrayList<Object>();
			for (Map<String, Object> c : list("channels")) {
				if (g.equals(c.get("type"))) {
					records.add(pick(c, CHANNEL_KEYS));
				}
			}
			list.add(map("type", g, "records", records));
		}
		return root(map("info", map("vsn", num(cat.get("channelvsn")), "groupkey", "type", "group", groups), "list",
				list));
	}

	// ---- app-store answers ----

	private Map<String, Object> status(Object data, Object extra) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", data == null ? "error" : "success");
		m.put("data", data);
		m.put("extra_data", extra);
		return m;
	}

	private Object appCategories() {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : list("appcategories")) {
			out.add(pick(c, CATEGORY_KEYS));
		}
		return status(out, String.valueOf(out.size()));
	}

	private List<Map<String, Object>> appsOfTerm(String term) {
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : list("apps")) {
			if (term == null || term.trim().equals(String.valueOf(num(a.get("term"))))) {
				hits.add(a);
			}
		}
		return hits;
	}

	private List<Object> appPage(List<Map<String, Object>> hits, Map<String, String> p, String[] keys) {
		int page = Math.max(1, intParam(p, 1, "page"));
		int limit = 6;
		List<Object> out = new ArrayList<Object>();
		for (int i = (page - 1) * limit; i < hits.size() && out.size() < limit; i++) {
			out.add(pick(hits.get(i), keys));
		}
		return out;
	}

	private Object appList(Map<String, String> p) {
		List<Map<String, Object>> hits = appsOfTerm(get(p, "term"));
		return status(appPage(hits, p, OVERVIEW_KEYS), map("total", hits.size()));
	}

	private Object appSearch(Map<String, String> p) {
		String kw = get(p, "keyword");
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		String k = kw == null ? "" : kw.trim().toLowerCase(Locale.ROOT);
		for (Map<String, Object> a : list("apps")) {
			if (text(a, "title").contains(k) || text(a, "package_name").contains(k) || text(a, "publisher").contains(k)) {
				hits.add(a);
			}
		}
		return status(appPage(hits, p, DETAIL_KEYS), map("total", hits.size()));
	}

	private Object appById(Map<String, String> p) {
		Map<String, Object> a = find(list("apps"), "id", get(p, "id"));
		return status(a == null ? null : pick(a, DETAIL_KEYS), map("total", a == null ? 0 : 1));
	}

	// ---- images ----

	/** A 48x48 PNG of one colour picked from the path. */
	static byte[] png(String path) {
		int rgb = (path.hashCode() & 0x7f7f7f) | 0x404040;
		int w = 48, h = 48;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
				.put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
	}

	// ---- helpers ----

	private Map<String, Object> movie(Map<String, Object> m) {
		return pick(m, MOVIE_KEYS);
	}

	private boolean inType(Map<String, Object> m, Map<String, Object> type) {
		if (type == null) {
			return false;
		}
		if (truth(type.get("all"))) {
			return num(m.get("topid")) == num(type.get("topid"));
		}
		return typeids(m).contains(num(type.get("typeid")));
	}

	private List<Integer> typeids(Map<String, Object> m) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : objs(m.get("typeids"))) {
			ids.add(num(o));
		}
		return ids;
	}

	private static void sortBy(List<Map<String, Object>> hits, final String key) {
		Collections.sort(hits, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				Object x = a.get(key), y = b.get(key);
				if (x instanceof Number && y instanceof Number) {
					return Double.compare(((Number) y).doubleValue(), ((Number) x).doubleValue());
				}
				return String.valueOf(y).compareTo(String.valueOf(x));
			}
		});
	}

	private List<Map<String, Object>> list(String key) {
		return maps(cat.get(key));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(Object o) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object e : objs(o)) {
			if (e instanceof Map) {
				out.add((Map<String, Object>) e);
			}
		}
		return out;
	}

	private static List<?> objs(Object o) {
		return o instanceof List ? (List<?>) o : Collections.emptyList();
	}

	private static Map<String, Object> find(List<Map<String, Object>> l, String key, String value) {
		if (value == null) {
			return null;
		}
		for (Map<String, Object> m : l) {
			if (m.get(key) != null && String.valueOf(m.get(key)).equals(value.trim())) {
				return m;
			}
		}
		return null;
	}

	private static Map<String, Object> pick(Map<String, Object> m, String... keys) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (String k : keys) {
			if (m.containsKey(k)) {
				o.put(k, m.get(k));
			}
		}
		return o;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			o.put(String.valueOf(kv[i]), kv[i + 1]);
		}
		return o;
	}

	private static String text(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : String.valueOf(v).toLowerCase(Locale.ROOT);
	}

	private static int num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? 0 : Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean truth(Object o) {
		return Boolean.TRUE.equals(o) || "true".equals(String.valueOf(o));
	}

	/** The parameter if given and not empty. */
	private static String get(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null || v.isEmpty() ? null : v;
	}

	private static int intParam(Map<String, String> p, int def, String name) {
		String v = get(p, name);
		if (v == null) {
			return def;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static void parseQuery(String q, Map<String, String> into) {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				into.put(k, v);
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
