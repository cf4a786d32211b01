// Stand-in for the Compass server that the Lorry app talks to: every WebService call
// (<name>.action, form-encoded), the four multipart posts (register, update_persional,
// hzc_message, czh_message), uploaded images under images/ and the latest apk under apk/.
// Everything it stores is kept in memory; the fixed catalogue (mall, operators, latest version)
// comes from seed.json beside this file.
package compass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one HTTP context on the loopback address and answers every request in handle: a path
 * ending in .action is parsed by readParams into a parameter map plus at most one uploaded file,
 * then passed to action; an images/ path returns stored bytes; the apk path returns a zip built on
 * the fly. Stored records live in the tables and images maps, which are reached only under this
 * object's lock. The seed JSON supplies the fixed version, operators, categories and mall items.
 * insert gives each record a sequential string id and a timestamp, and find, owned and row turn
 * records into reply shapes.
 */
public final class CompassServer implements HttpHandler {

	/**
	 * Context path; handle strips exactly its length from the request path, so
	 * "/Compass/login.action" becomes "login.action".
	 */
	private static final String BASE = "/Compass/";
	/**
	 * getRoadCondition keeps only reports within this many kilometres, as measured by km.
	 */
	private static final double ROAD_RADIUS_KM = 50;
	private static final Charset UTF_8 = StandardCharsets.UTF_8;

	private HttpServer http;
	private int port;
	/**
	 * Parsed once at construction and only read afterwards; its "images" object is copied into
	 * images at start-up.
	 */
	private final JSONObject seed;
	/**
	 * Table name to records in insertion order; nothing is ever removed, so a record's position
	 * plus one equals the id insert gave it.
	 */
	private final Map<String, List<JSONObject>> tables = new HashMap<>();
	/**
	 * Seed images and uploads share this map, and save derives new names from its size.
	 */
	private final Map<String, byte[]> images = new HashMap<>();
	/**
	 * Source of the six-digit codes that getCaptcha and getPwdCaptcha hand out.
	 */
	private final Random random = new Random();

	/**
	 * One file part of a multipart body: the client's file name, used only for its extension, and
	 * the raw bytes.
	 */
	private record Upload(String name, byte[] data) {
	}

	/**
	 * Loads seed.json from beside this class on the class path, decodes each base64 entry under
	 * "images" and creates the seven empty tables before listen, so a request never meets a
	 * missing table.
	 */
	private CompassServer(int port) throws IOException, JSONException {
		try (InputStream in = CompassServer.class.getResourceAsStream("seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
		JSONObject seedImages = seed.getJSONObject("images");
		for (Iterator<String> it = seedImages.keys(); it.hasNext();) {
			String name = it.next();
			images.put(name, Base64.getDecoder().decode(seedImages.getString(name)));
		}
		for (String t : new String[] {"users", "captchas", "trucks", "goods", "roads", "contacts", "messages"}) {
			tables.put(t, new ArrayList<>());
		}
		listen(port);
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext(BASE, this);
		http.start();
		this.port = http.getAddress().getPort();
	}

	/** Starts a server on 127.0.0.1 (port 0: a free port). */
	public static CompassServer start(int port) throws IOException {
		// JSON errors in the seed are rethrown as IOException, so callers handle one exception
		// type.
		try {
			return new CompassServer(port);
		} catch (JSONException e) {
			throw new IOException("bad seed.json", e);
		}
	}

	/** The address to give the app as lorry.server, e.g. "http://127.0.0.1:PORT/Compass/". */
	public String url() {
		return "http://127.0.0.1:" + port + BASE;
	}

	/** Stops answering, as a server that is down; restart() answers again, with the same state. */
	public void stop() {
		// stop(0) closes the listener at once; tables, images and port stay in this object, which
		// is what lets restart resume with the same state.
		http.stop(0);
	}

	public void restart() throws IOException {
		listen(port);
	}

	/**
	 * A copy of what the server stored in one table: "users", "captchas", "trucks", "goods",
	 * "roads", "contacts" or "messages". Each record has "id" and "time" and the fields it was
	 * sent with (users, trucks and goods keep the multipart part names; trucks and goods also
	 * "status" 0 open / 1 finished and "image").
	 */
	public synchronized JSONArray table(String name) {
		try {
			// Serializing and parsing again yields a deep copy, so changes to the returned array
			// never reach the stored records.
			return new JSONArray(new JSONArray(tables.get(name)).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The bytes served as images/NAME, or null. */
	public synchronized byte[] image(String name) {
		// Returns the stored array itself, not a copy.
		return images.get(name);
	}

	public static void main(String[] args) throws IOException {
		// Port 8080 unless a first argument gives another; 0 picks a free port.
		CompassServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Compass stand-in at " + server.url() + " (run the app with -Dlorry.server="
				+ server.url() + ")");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// All outcomes meet at the end: null output becomes a 404 with an empty body, any
		// exception becomes a 500 whose body is the exception text, anything else a 200.
		int code = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath().substring(BASE.length());
			// Built from the Host header, so apk and image links in replies point back at whatever
			// address the client used.
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + BASE;
			if (path.endsWith(".action")) {
				Map<String, String> p = new HashMap<>();
				// Parameters are parsed before the lock is taken; only action and its table
				// changes run inside it.
				Upload upload = readParams(ex, p);
				String action = path.substring(0, path.length() - ".action".length());
				String text;
				synchronized (this) {
					text = action(action, p, upload, base);
				}
				// Only update_persional is encoded in GB2312; every other reply is UTF-8, and the
				// Content-Type names whichever was used.
				Charset cs = action.equals("update_persional") ? Charset.forName("GB2312") : UTF_8;
				type = "text/plain; charset=" + cs.name();
				// An unknown action returns null, which becomes a 404 below.
				out = text == null ? null : text.getBytes(cs);
			} else if (path.startsWith("images/")) {
				out = image(path.substring("images/".length()));
				type = path.endsWith(".png") ? "image/png" : "image/jpeg";
			} else if (path.equals("apk/" + seed.getJSONObject("version").getString("apk"))) {
				out = apk();
				type = "application/vnd.android.package-archive";
			} else {
				out = null;
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes(UTF_8);
		}
		if (out == null) {
			code = 404;
			out = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpExchange there is no body, which the empty 404 reply needs.
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The reply text for one action, or null for an unknown one. */
	private String action(String action, Map<String, String> p, Upload upload, String base)
			throws JSONException {
		switch (action) {
		case "checkUpdateInfo": {
			JSONObject v = seed.getJSONObject("version");
			// True only when the seed version is newer; for example seed "1.2" against client
			// "1.10" compares 2 with 10, so flag is false.
			boolean flag = compareVersions(v.getString("name"), p.get("versionName")) > 0;
			JSONObject r = new JSONObject().put("flag", flag);
			if (flag) {
				r.put("apkUrl", base + "apk/" + v.getString("apk")).put("latestVersion", v.getString("name"));
			}
			return r.toString();
		}
		case "getCaptcha":
		case "getPwdCaptcha": {
			// A sign-up code only for a new phone, a password code only for a registered one.
			String phone = p.get("phone");
			// Comparing two booleans with == acts as equivalence: getPwdCaptcha for an unknown
			// phone gives true == false, so flag is false.
			boolean flag = (find("users", "phone", phone) == null) == action.equals("getCaptcha");
			// Six digits with leading zeros, so 42 becomes "000042"; a refused request gets an
			// empty code.
			String code = flag ? String.format("%06d", random.nextInt(1000000)) : "";
			if (flag) {
				// Codes are only recorded here; tests can read them back through
				// table("captchas").
				insert("captchas", new JSONObject().put("phone", phone).put("code", code).put("kind", action));
			}
			return new JSONObject().put("flag", flag).put("random", code).toString();
		}
		case "register": {
			// Flag -1 means the phone is already registered, 0 a missing phone or password, 1
			// success; the duplicate check comes first.
			if (find("users", "phone", p.get("phone")) != null) {
				return "{\"flag\":-1}";
			}
			if (empty(p.get("phone")) || empty(p.get("password"))) {
				return "{\"flag\":0}";
			}
			// The whole parameter map becomes the user record, so every multipart text part is
			// kept under its own name, and carid is simply the user's id.
			JSONObject u = insert("users", new JSONObject(p));
			u.put("carid", u.getString("id")).put("touxiang", save(upload, "user", ""));
			return new JSONObject().put("flag", 1).put("carid", u.getString("carid"))
					.put("userid", u.getString("id")).toString();
		}
		case "login": {
			// The phone arrives as "user"; uid "-2" means no such phone, "-1" a wrong password.
			JSONObject u = find("users", "phone", p.get("user"));
			if (u == null) {
				return "{\"uid\":\"-2\"}";
			}
			if (!u.getString("password").equals(p.get("pwd"))) {
				return "{\"uid\":\"-1\"}";
			}
			// Each login overwrites the previous login's device, place and time on the user
			// record.
			u.put("login", new JSONObject().put("phoneType", p.get("phoneType"))
					.put("longitude", p.get("longitude")).put("latitude", p.get("latitude"))
					.put("address", p.get("address")).put("time", now()));
			return new JSONObject().put("uid", u.getString("id")).put("car_Id", u.getString("carid")).toString();
		}
		case "modifyPwd": {
			JSONObject u = find("users", "phone", p.get("phone"));
			// Only an unknown phone or an empty pwd is refused.
			if (u == null || empty(p.get("pwd"))) {
				return "{\"flag\":0}";
			}
			u.put("password", p.get("pwd"));
			return new JSONObject().put("flag", 1).put("carid", u.getString("carid"))
					.put("userid", u.getString("id")).toString();
		}
		case "getYunyingP": {
			// Provinces in seed order, one per operator entry.
			JSONArray ops = seed.getJSONArray("operators"), r = new JSONArray();
			for (int i = 0; i < ops.length(); i++) {
				r.put(ops.getJSONObject(i).getString("province"));
			}
			return r.toString();
		}
		case "getYunying": {
			// First entry whose province matches; an unknown province gives an empty list.
			JSONArray ops = seed.getJSONArray("operators");
			for (int i = 0; i < ops.length(); i++) {
				if (ops.getJSONObject(i).getString("province").equals(p.get("province"))) {
					return ops.getJSONObject(i).getJSONArray("list").toString();
				}
			}
			return "[]";
		}
		case "getPersonalInfo": {
			// An unknown uid gives an empty object rather than an error.
			JSONObject u = find("users", "id", p.get("uid")), r = new JSONObject();
			if (u != null) {
				r.put("nickName", u.optString("nickName")).put("touxiang", u.optString("touxiang"))
						.put("realName", u.optString("realName")).put("chepai", u.optString("chepai"));
				// yunying holds an operator id; when it matches one in the seed, the reply gets
				// the "province-name" label and the id through getInt, which also accepts a
				// numeric string.
				String operator = operatorName(u.optString("yunying"));
				if (operator != null) {
					r.put("yunying", operator).put("yunyingid", u.getInt("yunying"));
				}
			}
			return r.toString();
		}
		case "update_persional": {
			JSONObject u = find("users", "id", p.get("userId"));
			if (u == null) {
				// Replies here are plain "0" or "1", not JSON.
				return "0";
			}
			// Only these four fields are copied, each only when sent, so omitted fields keep their
			// stored values.
			for (String k : new String[] {"nickName", "chepai", "yunying", "realName"}) {
				if (p.containsKey(k)) {
					u.put(k, p.get(k));
				}
			}
			// Without a new image the previous name stays.
			u.put("touxiang", save(upload, "user", u.optString("touxiang")));
			return "1";
		}
		case "getTruckInfo": {
			// The registered truck, overridden by the user's latest published one.
			JSONObject u = find("users", "id", p.get("userId")), r = new JSONObject();
			if (u != null) {
				r.put("edzz", u.optString("weight")).put("kygd", u.optString("height"))
						.put("kycd", u.optString("length")).put("kykd", u.optString("width"))
						.put("cph", u.optString("chepai")).put("driver_name", u.optString("realName"))
						.put("phone", u.optString("phone")).put("chexing", "");
				List<JSONObject> mine = owned("trucks", u.getString("id"));
				if (!mine.isEmpty()) {
					// owned lists newest first, so index 0 is the most recently published truck.
					JSONObject t = mine.get(0);
					// chexing changes from the empty string of the registration data to the
					// truck's integer type.
					r.put("edzz", t.optString("weight")).put("kygd", t.optString("height"))
							.put("kycd", t.optString("length")).put("kykd", t.optString("width"))
							.put("cph", t.optString("license")).put("driver_name", t.optString("name"))
							.put("phone", t.optString("phone")).put("chexing", t.getInt("type"));
				}
			}
			return r.toString();
		}
		case "czh_message":
		case "hzc_message": {
			boolean truck = action.equals("czh_message");
			if (find("users", "id", p.get("userId")) == null) {
				return "0";
			}
			// These parses only validate: a missing or non-numeric lat, lon or type throws, which
			// handle turns into a 500 before anything is stored.
			Double.parseDouble(p.get("lat"));
			Double.parseDouble(p.get("lon"));
			Integer.parseInt(p.get(truck ? "type" : "truckType"));
			// The stored record is the raw parameter map, so userId, start, end and the size
			// fields keep the client's part names.
			JSONObject e = insert(truck ? "trucks" : "goods", new JSONObject(p));
			// Status 0 keeps the entry listed until finishTruck or finishGood sets 1.
			e.put("status", 0).put("image", save(upload, truck ? "truck" : "good", ""));
			return "1";
		}
		case "getPublishTrucks":
		case "getPublishGoods": {
			// Open entries, nearest first; distance in km.
			boolean truck = action.equals("getPublishTrucks");
			double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject e : tables.get(truck ? "trucks" : "goods")) {
				// Finished entries are left out.
				if (e.getInt("status") == 0) {
					double km = km(lat, lon, e.getDouble("lat"), e.getDouble("lon"));
					// Rounded to two decimals: 12.3456 km gives round(1234.56) = 1235, then 12.35.
					rows.add(row(e, truck, base).put("distance", Math.round(km * 100) / 100.0));
				}
			}
			// Sorted on the rounded value; List.sort is stable, so ties keep table order.
			rows.sort(Comparator.comparingDouble(r -> r.optDouble("distance")));
			return new JSONArray(rows).toString();
		}
		case "getMyPublish": {
			// kind 1: goods, 2: trucks; newest first.
			String kind = p.get("kind");
			// Any other kind, absent included, yields an empty list.
			if (!"1".equals(kind) && !"2".equals(kind)) {
				return "[]";
			}
			JSONArray r = new JSONArray();
			for (JSONObject e : owned(kind.equals("2") ? "trucks" : "goods", p.get("userId"))) {
				r.put(row(e, kind.equals("2"), base));
			}
			return r.toString();
		}
		case "getDetailTruck": {
			JSONObject e = find("trucks", "id", p.get("id"));
			// The list row plus the truck's plate, driver and phone under the detail keys.
			return e == null ? "{}" : row(e, true, base).put("chepai", e.optString("license"))
					.put("driver_name", e.optString("name")).put("phone", e.optString("phone")).toString();
		}
		case "getDetailGood": {
			JSONObject e = find("goods", "id", p.get("id"));
			// The list row plus count, valid time and sender fields under the detail keys; an
			// unknown id gives "{}".
			return e == null ? "{}" : row(e, false, base).put("zjs", e.optString("goodCount"))
					.put("yxsj", e.optString("validTime")).put("name", e.optString("sendName"))
					.put("phone", e.optString("sendNum")).put("true_name", e.optString("realName"))
					.put("pid", e.optString("idNum")).toString();
		}
		case "finishTruck":
		case "finishGood": {
			// Only the owner can finish an entry, and only an open one.
			JSONObject e = find(action.equals("finishTruck") ? "trucks" : "goods", "id", p.get("id"));
			// Three cases share the reply "0": unknown id, an entry owned by another user, or one
			// already finished.
			if (e == null || !e.optString("userId").equals(p.get("userId")) || e.getInt("status") != 0) {
				return "0";
			}
			e.put("status", 1);
			return "1";
		}
		case "getMallCategory":
			return seed.getJSONArray("categories").toString();
		case "getMallInfo": {
			JSONArray items = seed.getJSONArray("items"), r = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// Items match on their category string; unlike truck and goods rows, mall images
				// go out as bare names without the base URL, and list rows show only the first.
				if (item.getString("category").equals(p.get("categoryId"))) {
					JSONArray img = item.optJSONArray("images");
					JSONObject row = itemRow(item);
					if (img != null && img.length() > 0) {
						row.put("images", img.getString(0));
					}
					r.put(row);
				}
			}
			return r.toString();
		}
		case "getMallDetail": {
			JSONObject item = item(p.get("id"));
			if (item == null) {
				return "{}";
			}
			JSONArray img = item.optJSONArray("images"), spec = item.optJSONArray("array");
			List<String> names = new ArrayList<>();
			for (int i = 0; img != null && i < img.length(); i++) {
				names.add(img.getString(i));
			}
			// All image names joined by commas, so ["a.jpg","b.jpg"] gives "a.jpg,b.jpg"; a
			// missing spec array becomes [].
			return itemRow(item).put("image", String.join(",", names))
					.put("array", spec == null ? new JSONArray() : spec).toString();
		}
		case "contactMe": {
			// Both the user and the item must exist.
			if (find("users", "id", p.get("userId")) == null || item(p.get("id")) == null) {
				return "0";
			}
			insert("contacts", new JSONObject().put("userId", p.get("userId")).put("itemId", p.get("id")));
			return "1";
		}
		case "leaveMsg": {
			// A message needs no user, only a known item and a non-empty ps.
			if (item(p.get("id")) == null || empty(p.get("ps"))) {
				return "0";
			}
			insert("messages", new JSONObject().put("itemId", p.get("id")).put("name", p.get("name"))
					.put("phone", p.get("phone")).put("ps", p.get("ps")));
			return "1";
		}
		case "uploadRoadConditon": {
			JSONObject u = find("users", "id", p.get("userId"));
			// state is parsed before the user check, so a missing or non-numeric state gives a 500
			// whatever the user; accepted states run from 1 to 6.
			int state = Integer.parseInt(p.get("state"));
			if (u == null || state < 1 || state > 6) {
				return "0";
			}
			insert("roads", new JSONObject().put("userId", u.getString("id"))
					.put("lat", Double.parseDouble(p.get("lat"))).put("lon", Double.parseDouble(p.get("lon")))
					.put("state", state).put("address", p.getOrDefault("addr", "")));
			return "1";
		}
		case "getRoadCondition": {
			// Reports within ROAD_RADIUS_KM, nearest first.
			double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject e : tables.get("roads")) {
				// The unrounded distance is filtered, so a report 49.99 km away is kept and one
				// 50.01 km away is dropped.
				double km = km(lat, lon, e.getDouble("lat"), e.getDouble("lon"));
				if (km <= ROAD_RADIUS_KM) {
					// The reporter is looked up on every request, so replies show the current
					// nickname and avatar.
					JSONObject u = find("users", "id", e.getString("userId"));
					rows.add(new JSONObject().put("lat", e.getDouble("lat")).put("long", e.getDouble("lon"))
							.put("state", e.getInt("state")).put("time", e.getString("time"))
							.put("address", e.getString("address")).put("touxiang", u.optString("touxiang"))
							.put("nickname", u.optString("nickName")).put("distance", km));
				}
			}
			rows.sort(Comparator.comparingDouble(r -> r.optDouble("distance")));
			return new JSONArray(rows).toString();
		}
		default:
			// Null becomes a 404 in handle.
			return null;
		}
	}

	/** A truck or goods entry as the lists show it. */
	private static JSONObject row(JSONObject e, boolean truck, String base) throws JSONException {
		// Maps stored part names onto list keys; a stored image name becomes a full URL under
		// base, no image an empty string.
		String image = e.optString("image");
		JSONObject r = new JSONObject().put("id", e.getString("id")).put("chufa", e.optString("start"))
				.put("createDate", e.getString("time")).put("zhuangtai", e.getInt("status"))
				.put("images", image.isEmpty() ? "" : base + "images/" + image);
		if (truck) {
			return r.put("daoda", e.optString("end")).put("chexing", e.getInt("type"))
					.put("edzz", e.optString("weight")).put("kycd", e.optString("length"))
					.put("kykd", e.optString("width")).put("kygd", e.optString("height"));
		}
		// flag is 1 while validTime is today or later, as valid decides.
		return r.put("mudi", e.optString("end")).put("chexing", e.getInt("truckType"))
				.put("zzl", e.optString("goodWeight")).put("hwlx", e.optString("goodType"))
				.put("ztj", e.optString("goodVolume")).put("flag", valid(e.optString("validTime")) ? 1 : 0);
	}

	/**
	 * price and marketPrice appear only when the item has them, as integers.
	 */
	private static JSONObject itemRow(JSONObject item) throws JSONException {
		JSONObject r = new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
				.put("discount", item.getString("discount")).put("detail", item.optString("detail"));
		for (String k : new String[] {"price", "marketPrice"}) {
			if (item.has(k)) {
				r.put(k, item.getInt(k));
			}
		}
		return r;
	}

	/**
	 * Linear search of the seed items by id; null when none matches.
	 */
	private JSONObject item(String id) throws JSONException {
		JSONArray items = seed.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("id").equals(id)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** "province-name" of an operator id, or null. */
	private String operatorName(String id) throws JSONException {
		JSONArray ops = seed.getJSONArray("operators");
		for (int i = 0; i < ops.length(); i++) {
			JSONArray list = ops.getJSONObject(i).getJSONArray("list");
			for (int j = 0; j < list.length(); j++) {
				if (list.getJSONObject(j).getString("id").equals(id)) {
					return ops.getJSONObject(i).getString("province") + "-" + list.getJSONObject(j).getString("name");
				}
			}
		}
		return null;
	}

	/**
	 * First record whose field equals value; a null value never matches, and a missing field reads
	 * as "", so an empty value matches records lacking the field.
	 */
	private JSONObject find(String table, String key, String value) {
		for (JSONObject e : tables.get(table)) {
			if (value != null && value.equals(e.optString(key))) {
				return e;
			}
		}
		return null;
	}

	/** The user's entries in a table, newest first. */
	private List<JSONObject> owned(String table, String userId) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject e : tables.get(table)) {
			if (e.optString("userId").equals(userId)) {
				r.add(0, e);
			}
		}
		return r;
	}

	/**
	 * The id is the size before adding plus one, so the third record gets "3"; put replaces any id
	 * or time the client sent in the raw parameter map.
	 */
	private JSONObject insert(String table, JSONObject e) throws JSONException {
		List<JSONObject> list = tables.get(table);
		list.add(e.put("id", String.valueOf(list.size() + 1)).put("time", now()));
		return e;
	}

	/** Keeps an uploaded image under a new name and returns that name, or old without one. */
	private String save(Upload upload, String prefix, String old) {
		if (upload == null || upload.data().length == 0) {
			return old;
		}
		int dot = upload.name().lastIndexOf('.');
		String name = prefix + (images.size() + 1) + (dot < 0 ? ".jpg" : upload.name().substring(dot).toLowerCase());
		images.put(name, upload.data());
		return name;
	}

	/**
	 * A zip holding one version.txt entry with the seed version name, rebuilt on each request.
	 */
	private byte[] apk() throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(seed.getJSONObject("version").getString("name").getBytes(UTF_8));
		}
		return bytes.toByteArray();
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Server local time, the same format every record's time field uses.
	 */
	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** A goods entry is valid until the end of its valid date (y-M-d); an unreadable date counts as valid. */
	private static boolean valid(String date) {
		try {
			String[] f = date.trim().split("\\D+");
			return !LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]))
					.isBefore(LocalDate.now());
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** > 0 when version a is newer than b; no b counts as oldest. */
	private static int compareVersions(String a, String b) {
		if (empty(b)) {
			return 1;
		}
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** Great-circle distance in km (haversine). */
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/**
	 * The query is read before the body, so a body field overrides a query field of the same name;
	 * a body that is not multipart is form-decoded, an empty one included.
	 */
	private static Upload readParams(HttpExchange ex, Map<String, String> p) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (ex.getRequestURI().getRawQuery() != null) {
			form(ex.getRequestURI().getRawQuery(), p);
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			// The boundary may be quoted; a multipart type without one yields no body fields and
			// no upload.
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			return m.find() ? multipart(body, m.group(1), p) : null;
		}
		// ISO-8859-1 keeps one char per byte; URLDecoder then decodes percent escapes as UTF-8.
		form(new String(body, StandardCharsets.ISO_8859_1), p);
		return null;
	}

	private static void form(String s, Map<String, String> p) {
		// A pair without '=' maps its name to "", empty pairs as in "a=1&&b=2" are skipped, and a
		// repeated name keeps the last value.
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
	}

	/** Text parts go into p (in their charset); the file part, if any, is returned. */
	private static Upload multipart(byte[] body, String boundary, Map<String, String> p) {
		// Prefixing CRLF lets the first boundary match the same "\r\n--boundary" delimiter as the
		// rest, so one pattern finds every part.
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Upload upload = null;
		int pos = indexOf(data, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(data, delim, headEnd);
			// Stops at a part with no header end or no following delimiter, such as the closing
			// "--boundary--".
			if (next < 0) {
				break;
			}
			// Part headers are read as UTF-8; the content keeps its raw bytes.
			String head = new String(data, start, headEnd - start, UTF_8);
			byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
			// The lookbehind stops name= from matching inside filename=.
			Matcher name = Pattern.compile("(?<![\\w])name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(head);
			// Any part with a filename is the upload, even an empty one, and a later file part
			// replaces an earlier one; text parts use their own charset, else UTF-8.
			if (file.find()) {
				upload = new Upload(file.group(1), content);
			} else if (name.find()) {
				p.put(name.group(1), new String(content, charset.find() ? Charset.forName(charset.group(1)) : UTF_8));
			}
			pos = next;
		}
		return upload;
	}

	/**
	 * Brute-force byte search from from; -1 when nothing matches or the pattern is longer than
	 * what remains.
	 */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
