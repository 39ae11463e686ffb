// Stand-in for the book server (its PHP pages under /app/kvdb/, the covers, the books and the
// update file), which can't be had here. A small working replacement kept in memory, answering
// with the words the app's handlers test for. Run from the repository's root:
//   java stubs/server/BookServer.java 8080
// and start the app with -Dxrs.server=http://127.0.0.1:8080 (AppConst.server).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BookServer {
	static final Path DIR = Paths.get("stubs/server");
	static final int VIP_POINTS = 1000000;
	static final long SESSION_MILLIS = 24 * 3600 * 1000L;
	/** parameters that HttpFactory URL-encodes once more (encodedString) */
	static final List<String> ENCODED_TWICE = Arrays.asList("uid", "p", "nick_name", "login_id", "old_pwd", "new_pwd",
			"openid", "loginname", "nickname");

	static class Account {
		String loginName, password, nickName, openId;
		int points, vip;
		String books = "";
		List<String> payHistory = new ArrayList<>();
	}

	static final Map<String, Account> accounts = new ConcurrentHashMap<>();
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	static final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("book server on http://127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/kvdb/", BookServer::page);
		server.createContext("/app/cover/", ex -> file(ex, "cover"));
		server.createContext("/app/books/", ex -> file(ex, "books"));
		server.createContext("/app/update.json", ex -> send(ex, 200,
				Files.readString(DIR.resolve("update.json")).getBytes("GB2312")));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** a cover or a book: the rest of the path is the GB2312-encoded cover_url or download_url */
	static void file(HttpExchange ex, String folder) throws IOException {
		String raw = ex.getRequestURI().getRawPath().substring(("/app/" + folder + "/").length());
		Path base = DIR.resolve("files").resolve(folder).normalize();
		Path path = base.resolve(URLDecoder.decode(raw, "GB2312")).normalize();
		if (!path.startsWith(base) || !Files.isRegularFile(path)) {
			send(ex, 404, new byte[0]);
		} else {
			send(ex, 200, Files.readAllBytes(path));
		}
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		// a form that the app posts (the pages that take a password) comes in the request's body
		String query = ex.getRequestMethod().equals("POST")
				? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String key = pair.substring(0, eq);
					String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
					params.put(key, ENCODED_TWICE.contains(key) ? URLDecoder.decode(value, "UTF-8") : value);
				}
			}
		}
		return params;
	}

	static Account sessionAccount(HttpExchange ex) {
		for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("XRS_COOKIE") && sessions.containsKey(kv[1])
						&& sessionExpiry.get(kv[1]) > System.currentTimeMillis()) {
					return accounts.get(sessions.get(kv[1]));
				}
			}
		}
		return null;
	}

	/** logs the account in: sets XRS_COOKIE with an expiry and answers the user data */
	static String login(HttpExchange ex, Account a) {
		String token = UUID.randomUUID().toString();
		long expiry = System.currentTimeMillis() + SESSION_MILLIS;
		sessions.put(token, a.loginName);
		sessionExpiry.put(token, expiry);
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().add("Set-Cookie", "XRS_COOKIE=" + token + "; Expires=" + format.format(new Date(expiry)) + "; Path=/");
		return "{\"login_name\":" + quote(a.loginName) + ",\"nick_name\":" + quote(a.nickName) + ",\"vip\":" + a.vip
				+ ",\"ads\":0,\"books\":" + quote(a.books) + "}";
	}

	static String quote(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	static Account byOpenId(String openId) {
		for (Account a : accounts.values()) {
			if (openId != null && openId.equals(a.openId)) {
				return a;
			}
		}
		return null;
	}

	static void page(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/app/kvdb/".length());
		String answer;
		try {
			answer = answer(ex, name, params(ex));
		} catch (RuntimeException e) {
			answer = null;
		}
		if (answer == null) {
			send(ex, 404, new byte[0]);
		} else {
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
			send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	static synchronized String answer(HttpExchange ex, String page, Map<String, String> p) throws IOException {
		switch (page) {
		case "Register.php": {
			String uid = p.get("uid");
			if (uid == null || uid.isEmpty() || p.get("p") == null || p.get("p").isEmpty()) {
				return "REGISTER_FAILED";
			}
			if (accounts.containsKey(uid)) {
				return "LOGIN_ID_EXSIST";
			}
			Account a = new Account();
			a.loginName = uid;
			a.password = p.get("p");
			a.nickName = p.getOrDefault("nick_name", uid);
			a.openId = p.get("open_id");
			accounts.put(uid, a);
			return "REGISTER_SUCCESS";
		}
		case "Login.php": {
			Account a = accounts.get(p.getOrDefault("uid", ""));
			return a != null && a.password.equals(p.get("p")) ? login(ex, a) : "LOGIN_ID_PWD_INVALID";
		}
		case "QueryUser.php": {
			Account a = byOpenId(p.get("open_id"));
			return a == null ? "QUERY_USER_FAILED" : login(ex, a);
		}
		case "SOCIALLogin.php": {
			String openId = p.get("openid");
			if (openId == null || openId.isEmpty()) {
				return "SOCIAL_LOGIN_FAILED";
			}
			Account a = byOpenId(openId);
			if (a == null) {
				a = new Account();
				a.loginName = openId;
				a.nickName = p.getOrDefault("nickname", openId);
				a.password = UUID.randomUUID().toString();
				a.openId = openId;
				accounts.put(openId, a);
			}
			return login(ex, a);
		}
		case "SOCIALBound.php": {
			Account a = accounts.get(p.getOrDefault("loginname", ""));
			if (a == null || p.get("openid") == null || p.get("openid").isEmpty()) {
				return "SOCIAL_BOUND_FAILED";
			}
			a.openId = p.get("openid");
			return login(ex, a);
		}
		case "QueryCartItem.php":
			return Files.readString(DIR.resolve("cart.json"));
		case "QueryMessage.php":
			return Files.readString(DIR.resolve("messages.json"));
		default:
			break;
		}
		// the pages below need a logged-in account
		Account a = sessionAccount(ex);
		if (page.equals("ServerTest.php")) {
			return a == null ? "LOGIN_EXPIRED" : "SERVER_OK";
		}
		if (a == null || !a.loginName.equals(p.get("login_id"))) {
			return "LOGIN_EXPIRED";
		}
		switch (page) {
		case "ModifyPwd.php":
			if (!a.password.equals(p.get("old_pwd"))) {
				return "LOGIN_ID_PWD_INVALID";
			}
			a.password = p.get("new_pwd");
			return "MODIFY_SUCCESS";
		case "QueryPoints.php":
			return String.valueOf(a.points);
		case "BuyBookNew.php":
		case "BuyBook.php": {
			int spend;
			try {
				spend = Integer.parseInt(p.get("spend_points"));
				Integer.parseInt(p.get("book_id"));
			} catch (NumberFormatException e) {
				return "BUY_BOOK_FAILED";
			}
			if (a.points < spend) {
				return "POINTS_NOT_ENOUGH";
			}
			a.points -= spend;
			if (page.equals("BuyBook.php")) {
				a.books = (a.books.isEmpty() ? "," : a.books) + p.get("book_id") + ",";
			}
			return "BUY_BOOK_SUCCESS";
		}
		case "QueryBooks.php":
			return a.books.isEmpty() ? "NO_BOOKS" : a.books;
		case "AddPointsNew.php":
		case "AddPointsEx.php": {
			int points;
			try {
				points = Integer.parseInt(p.get("points"));
				Integer.parseInt(p.get("pay"));
			} catch (NumberFormatException e) {
				return "ADD_POINTS_FAILED";
			}
			a.points += points;
			if (points == VIP_POINTS) {
				a.vip = 1;
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			a.payHistory.add("{\"ORDER_ID\":" + quote(p.get("order_id")) + ",\"UPDATE_TIME\":" + quote(time)
					+ ",\"MONEY\":" + quote(p.get("pay")) + ",\"PAY_TYPE\":" + quote(p.get("order_type")) + "}");
			return "UPDATE_POINTS_SUCCESS";
		}
		case "QueryPayHistory.php":
			return a.payHistory.isEmpty() ? "NO_DATA" : "[" + String.join(",", a.payHistory) + "]";
		default:
			return null;
		}
	}
}
