import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The stand-in for VK's API servers (stubs/vk-api), a program of its own: it answers for api.vk.com,
 * api.vkontakte.ru, oauth.vk.com and vk.com (the hosts file maps them to 127.0.0.1) on 127.0.0.1:443
 * (HTTPS) and 127.0.0.1:80 (HTTP) with the same handlers: /method/NAME, /oauth/token, the /authorize
 * page, the long poll (/im), uploads (/upload.php), uploaded files (/upload/...) and placeholder
 * images (/photos/..., /images/..., /captcha.php). Requests run on a thread pool.
 * Usage: java VkApiServer SEED_JSON KEYSTORE_P12 PASSWORD (stubs/vk-api/with-server.sh runs it).
 */
public final class VkApiServer {
	private static final String BLANK = "https://oauth.vk.com/blank.html";

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		VkApi api = new VkApi((Map<String, Object>) VkScript.parse(Files.readString(Path.of(args[0]))));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keys.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		ExecutorService pool = Executors.newCachedThreadPool();
		HttpHandler handler = ex -> {
			try {
				handle(api, ex);
			} catch (Exception e) {
				e.printStackTrace();
				if (ex.getResponseCode() < 0) ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		};
		for (HttpServer s : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50), https)) {
			s.createContext("/", handler);
			s.setExecutor(pool);
			s.start();
		}
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(api::sweep, 30, 30, TimeUnit.SECONDS);
		System.out.println("VK API stand-in listening on 127.0.0.1:443 and 127.0.0.1:80");
	}

	private static void handle(VkApi api, HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		if (!type.startsWith("multipart/")) p.putAll(form(new String(body, UTF_8)));
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
		if (path.startsWith("/method/")) {
			Map<String, Object> r;
			try {
				r = VkApi.obj("response", api.call(path.substring(8), p, api.uid(p.get("access_token"))));
			} catch (VkApi.ApiError e) {
				List<Object> params = new java.util.ArrayList<>();
				p.forEach((k, v) -> params.add(VkApi.obj("key", k, "value", v)));
				r = VkApi.obj("error", VkApi.obj("error_code", e.code, "error_msg", e.getMessage(), "request_params", params));
				System.out.println("  error " + e.code + " " + e.getMessage());
			}
			json(ex, 200, r);
		} else if (path.equals("/oauth/token") || path.equals("/token")) {
			Map<String, Object> r = api.login(p.get("username"), p.get("password"), p.get("captcha_sid"), p.get("captcha_key"));
			json(ex, r.containsKey("error") ? 401 : 200, r);
		} else if (path.equals("/authorize")) {
			// This page reads only redirect_uri and the login fields and ignores client_id, scope
			// and response_type, whereas VK rejects an authorize request that lacks a valid
			// client_id.
			String redirect = p.getOrDefault("redirect_uri", BLANK), error = "";
			if (ex.getRequestMethod().equals("POST")) {
				Map<String, Object> r = api.login(p.get("email"), p.get("pass"), p.get("captcha_sid"), p.get("captcha_key"));
				if (!r.containsKey("error")) {
					ex.getResponseHeaders().set("Location", redirect + "#access_token=" + r.get("access_token") + "&expires_in=0&user_id=" + r.get("user_id"));
					ex.sendResponseHeaders(302, -1);
					return;
				}
				error = "need_captcha".equals(r.get("error")) ? "<p>Enter the code from the picture</p><img src=\"" + r.get("captcha_img")
						+ "\"><input type=\"hidden\" name=\"captcha_sid\" value=\"" + r.get("captcha_sid") + "\"><input name=\"captcha_key\">"
						: "<p>Wrong login or password</p>";
			}
			send(ex, 200, "text/html; charset=utf-8", ("<html><body><form method=\"post\" action=\"/authorize\">"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\">"
					+ "Phone or e-mail <input name=\"email\"> Password <input type=\"password\" name=\"pass\">" + error
					+ "<input type=\"submit\" value=\"Log in\"></form></body></html>").getBytes(UTF_8));
		} else if (path.equals("/blank.html")) {
			send(ex, 200, "text/html", new byte[0]);
		} else if (path.equals("/im")) {
			json(ex, 200, api.poll(p.get("key"), number(p.get("ts"), -1), number(p.get("wait"), 25)));
		} else if (path.equals("/upload.php") && type.startsWith("multipart/")) {
			String act = p.getOrDefault("act", ""), field = act.equals("video") ? "video_file" : act.matches("doc|audio") ? "file" : "photo";
			Object[] file = part(body, type, field);
			json(ex, 200, file == null ? VkApi.obj("error", "no file in field " + field)
					: api.upload(act, number(p.get("uid"), 0), p.get("vid"), (String) file[0], (byte[]) file[1]));
		} else if (path.startsWith("/upload/") && api.file(path) != null) {
			String mime = URLConnection.guessContentTypeFromName(path);
			send(ex, 200, mime == null ? "application/octet-stream" : mime, api.file(path));
		} else if (path.startsWith("/photos/") || path.startsWith("/images/") || path.equals("/captcha.php")) {
			send(ex, 200, "image/png", png(path));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
		}
	}

	private static long number(String s, long def) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
		}
		return m;
	}

	/** The named part of a multipart/form-data body: {file name, bytes}, or null. */
	private static Object[] part(byte[] body, String type, String field) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!b.find()) return null;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
			if (n.find() && n.group(1).equals(field)) {
				Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
				String name = f.find() ? new String(f.group(1).getBytes(ISO_8859_1), UTF_8) : field;
				return new Object[] {name.replaceAll(".*[/\\\\]", ""), part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1)};
			}
		}
		return null;
	}

	/** A placeholder image: one solid colour per name (u1_big.png and u1.png share it); the captcha is grey lines. */
	private static byte[] png(String path) throws IOException {
		boolean captcha = path.equals("/captcha.php");
		BufferedImage img = new BufferedImage(captcha ? 130 : 100, captcha ? 50 : 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[_.].*", "");
		// Unlike VK, which returns the stored picture, any /photos/ or /images/ path gets a
		// generated solid square whose colour depends only on the name before the first underscore
		// or dot.
		g.setColor(captcha ? Color.LIGHT_GRAY : Color.getHSBColor((name.hashCode() * 0x9E3779B9 >>> 16) / 65536f, 0.45f, 0.85f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		Random r = new Random();
		g.setColor(Color.DARK_GRAY);
		// Unlike a VK captcha, no characters are drawn, so the picture shows nothing to type back.
		for (int k = 0; captcha && k < 12; k++) g.drawLine(r.nextInt(130), r.nextInt(50), r.nextInt(130), r.nextInt(50));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, int code, Object o) throws IOException {
		StringBuilder b = new StringBuilder();
		write(b, o);
		send(ex, code, "application/json; charset=utf-8", b.toString().getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) ex.getResponseBody().write(data);
	}

	/** The JSON writer: Map, List, String, numbers, booleans, null. */
	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			((Map<?, ?>) o).forEach((k, v) -> {
				if (b.charAt(b.length() - 1) != '{') b.append(',');
				write(b, String.valueOf(k));
				b.append(':');
				write(b, v);
			});
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (Object e : (List<?>) o) {
				if (b.charAt(b.length() - 1) != '[') b.append(',');
				write(b, e);
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else {
			b.append(o);
		}
	}
}
