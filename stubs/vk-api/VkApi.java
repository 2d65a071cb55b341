/*
 * Answers VK API calls from state held in memory: call checks the token's user and dispatches on
 * the method name, and changes append long-poll events to per-user lists. poll returns those
 * events by index from ts, and notifyAll wakes any waiting poll. Each method that reads or changes
 * the state from outside is synchronized on the instance, so one runs at a time, and poll's wait
 * releases the lock while it sleeps.
 */
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for VK's API servers (stubs/vk-api): the in-memory state (accounts, users,
 * friends, chats, messages, media, uploaded files, long-poll events), seeded from seed.json, and
 * the API methods that work on it with VK's answer shapes.
 */
final class VkApi {
	static final long CHAT = 2000000000L;
	static final String PHOTOS = "http://vk.com/photos/", HOST = "https://api.vk.com";

	static final class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	record Account(String password, long uid, boolean captcha) {}

	record Upload(long uid, String url, String name, String hash, long size) {}

	static final class User {
		long uid, seen, active;
		String first, last, phone;
		String[] photos;
		boolean online;
	}

	static final class Chat {
		long id, admin;
		String title;
		final List<Long> users = new ArrayList<>();
	}

	static final class Msg {
		long mid, from, peer, chat, date;
		String body;
		boolean read;
		final List<Object> att = new ArrayList<>(), fwd = new ArrayList<>();
		Map<String, Object> geo;
		final Set<Long> who = new HashSet<>(), deleted = new HashSet<>();
	}

	private final SecureRandom rnd = new SecureRandom();
	private final String captchaKey;
	private final Set<String> captchas = new HashSet<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String[]> signups = new HashMap<>();
	private final Map<String, Long> tokens = new HashMap<>(), keys = new HashMap<>(), devices = new HashMap<>();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> friends = new HashMap<>(), requests = new HashMap<>();
	private final Map<Long, Chat> chats = new HashMap<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final Map<String, Map<String, Object>> media = new HashMap<>();
	private final Map<String, Object> videoFiles = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<Long, List<Object>> events = new HashMap<>();
	private final Map<Long, List<String>> walls = new HashMap<>();
	private long ids;

	VkApi(Map<String, Object> seed) {
		captchaKey = (String) seed.get("captcha_key");
		load(seed);
	}

	@SuppressWarnings("unchecked")
	private synchronized void load(Map<String, Object> seed) {
		long now = now();
		for (Object o : (List<?>) seed.get("users")) {
			List<Object> u = (List<Object>) o;
			User x = addUser((Long) u.get(0), (String) u.get(1), (String) u.get(2), (String) u.get(3));
			x.online = u.size() > 4;
			x.seen = now - 3600;
		}
		for (Object o : (List<?>) seed.get("accounts")) {
			List<Object> a = (List<Object>) o;
			accounts.put(key((String) a.get(0)), new Account((String) a.get(1), (Long) a.get(2), a.size() > 3));
		}
		for (Object o : (List<?>) seed.get("friends")) link((Long) ((List<?>) o).get(0), (Long) ((List<?>) o).get(1));
		for (Object o : (List<?>) seed.get("requests")) set(requests, (Long) ((List<?>) o).get(1)).add((Long) ((List<?>) o).get(0));
		for (Object o : (List<?>) seed.get("chats")) {
			List<Long> members = (List<Long>) ((List<?>) o).get(1);
			createChat(members.get(0), (String) ((List<?>) o).get(0), members);
		}
		Map<String, String> texts = (Map<String, String>) seed.get("files");
		for (Object o : (List<?>) seed.get("media")) {
			List<Object> m = (List<Object>) o;
			String type = (String) m.get(0), name = m.size() > 2 ? (String) m.get(2) : null;
			byte[] data = name == null ? null : texts.get(name).getBytes(StandardCharsets.UTF_8);
			String url = name == null ? null : store(name, data);
			long owner = (Long) m.get(1);
			if (type.equals("photo")) photo(owner, null);
			else if (type.equals("doc")) doc(owner, name, url, data.length);
			else if (type.equals("audio")) media("audio", owner, "artist", m.get(3), "title", m.get(4), "duration", m.get(5), "url", url);
			else videoFiles.put("video" + owner + "_" + video(owner, (String) m.get(3), (Long) m.get(4)).get("vid"), obj("mp4_240", url, "mp4_360", url));
		}
		for (Object o : (List<?>) seed.get("messages")) {
			List<Object> m = (List<Object>) o;
			String to = String.valueOf(m.get(1));
			List<String> geo = m.size() > 7 ? (List<String>) m.get(7) : List.of("", "", "");
			Msg x = send((Long) m.get(0), to.startsWith("c") ? 0 : Long.parseLong(to), to.startsWith("c") ? Long.parseLong(to.substring(1)) : 0,
					(String) m.get(4), m.size() > 5 ? (String) m.get(5) : "", m.size() > 6 ? (String) m.get(6) : "", geo.get(0), geo.get(1), now - (Long) m.get(2));
			x.read = (Long) m.get(3) == 1;
			if (x.geo != null) x.geo.put("place", obj("title", geo.get(2)));
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	String token() {
		return new BigInteger(160, rnd).toString(16);
	}

	/** A login as stored: an e-mail in lower case, a phone as its digits. */
	private static String key(String login) {
		return login == null ? "" : login.contains("@") ? login.trim().toLowerCase() : digits(login);
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	private static Set<Long> set(Map<Long, Set<Long>> m, long k) {
		return m.computeIfAbsent(k, x -> new LinkedHashSet<>());
	}

	synchronized Long uid(String token) {
		return token == null ? null : tokens.get(token);
	}

	/** oauth/token and the authorize page: a token answer, or {"error":...}. */
	synchronized Map<String, Object> login(String login, String password, String sid, String key) {
		Account a = accounts.get(key(login));
		if (a != null && a.captcha() && !(sid != null && captchas.remove(sid) && captchaKey.equals(key))) {
			String s = token().substring(0, 12);
			captchas.add(s);
			return obj("error", "need_captcha", "captcha_sid", s, "captcha_img", HOST + "/captcha.php?sid=" + s);
		}
		if (a == null || !a.password().equals(password)) return obj("error", "invalid_client", "error_description", "Username or password is incorrect");
		String t = token();
		tokens.put(t, a.uid());
		return obj("access_token", t, "expires_in", 0, "user_id", a.uid());
	}

	private User addUser(long uid, String first, String last, String phone) {
		User u = new User();
		u.uid = uid;
		u.first = first;
		u.last = last;
		u.phone = phone;
		u.photos = new String[] {PHOTOS + "u" + uid + ".png", PHOTOS + "u" + uid + "_big.png", PHOTOS + "u" + uid + "_m.png"};
		users.put(uid, u);
		return u;
	}

	private Map<String, Object> user(long uid) {
		User u = users.get(uid);
		return obj("uid", uid, "first_name", u.first, "last_name", u.last, "photo", u.photos[0], "photo_big", u.photos[1],
				"photo_medium_rec", u.photos[2], "online", u.online ? 1 : 0);
	}

	private List<Object> users(Iterable<Long> uids) {
		List<Object> l = new ArrayList<>();
		for (long id : uids) if (users.containsKey(id)) l.add(user(id));
		return l;
	}

	private void link(long a, long b) {
		set(friends, a).add(b);
		set(friends, b).add(a);
	}

	private void event(long uid, Object... e) {
		events.computeIfAbsent(uid, x -> new ArrayList<>()).add(List.of(e));
		notifyAll();
	}

	/** The long poll: the key's user's events after ts, waiting for one up to half a second short of wait seconds. */
	synchronized Map<String, Object> poll(String key, long ts, long wait) throws InterruptedException {
		Long uid = keys.get(key);
		if (uid == null) return obj("failed", 2);
		List<Object> ev = events.computeIfAbsent(uid, x -> new ArrayList<>());
		if (ts < 0 || ts > ev.size()) return obj("failed", 1, "ts", ev.size());
		long end = System.currentTimeMillis() + Math.min(wait, 90) * 1000 - 500;
		while (ev.size() <= ts && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
		return obj("ts", ev.size(), "updates", new ArrayList<>(ev.subList((int) ts, ev.size())));
	}

	/** Friends that set themselves online and were idle 15 minutes go offline. */
	synchronized void sweep() {
		for (User u : users.values()) {
			if (u.online && u.active > 0 && now() - u.active > 900) {
				u.online = false;
				for (long f : set(friends, u.uid)) event(f, 9, -u.uid, 0);
			}
		}
	}

	private String store(String name, byte[] data) {
		String path = "/upload/" + (++ids) + "/" + name.replaceAll("[^\\w.-]", "_");
		files.put(path, data);
		return HOST + path;
	}

	synchronized byte[] file(String path) {
		return files.get(path);
	}

	/** A multipart upload to an upload_url: stores the file and answers what the save method takes. */
	synchronized Map<String, Object> upload(String act, long uid, String vid, String name, byte[] data) {
		String url = store(name, data), hash = token().substring(0, 16), id = String.valueOf(ids);
		uploads.put(id, new Upload(uid, url, name, hash, data.length));
		switch (act) {
			case "doc": return obj("file", id + "|" + hash);
			case "audio": return obj("server", 1, "audio", id, "hash", hash);
			case "video": {
				String k = "video" + uid + "_" + vid;
				if (!media.containsKey(k)) return obj("error", "unknown video");
				// The duration is estimated from the byte count, one second per 50000 bytes plus
				// one (120000 bytes gives 3), where VK reports the video's real length.
				media.get(k).put("duration", data.length / 50000 + 1);
				videoFiles.put(k, obj("mp4_240", url));
				return obj("size", data.length);
			}
			default: return obj("server", 1, "photo", id, "hash", hash);
		}
	}

	private Upload uploaded(String id, String hash, long uid) {
		Upload u = id == null ? null : uploads.get(id);
		if (u == null || u.uid() != uid || !u.hash().equals(hash)) throw new ApiError(100, "One of the parameters specified was missing or invalid: upload");
		uploads.remove(id);
		return u;
	}

	private Map<String, Object> media(String type, long owner, Object... kv) {
		long id = 1;
		while (media.containsKey(type + owner + "_" + id)) id++;
		Map<String, Object> m = obj(type.charAt(0) + "id", id, "owner_id", owner);
		m.putAll(obj(kv));
		media.put(type + owner + "_" + id, m);
		return m;
	}

	private Map<String, Object> photo(long owner, String url) {
		Map<String, Object> m = media("photo", owner);
		String n = PHOTOS + "p" + owner + "_" + m.get("pid");
		m.put("src", url == null ? n + ".png" : url);
		m.put("src_big", url == null ? n + "_big.png" : url);
		return m;
	}

	private Map<String, Object> doc(long owner, String title, String url, long size) {
		return media("doc", owner, "title", title, "size", size, "ext", title.contains(".") ? title.substring(title.lastIndexOf('.') + 1).toLowerCase() : "", "url", url);
	}

	private Map<String, Object> video(long owner, String title, long duration) {
		Map<String, Object> m = media("video", owner, "title", title, "duration", duration);
		m.put("image", PHOTOS + "v" + owner + "_" + m.get("vid") + ".png");
		return m;
	}

	private Chat createChat(long admin, String title, List<Long> members) {
		Chat c = new Chat();
		c.id = chats.size() + 1;
		c.admin = admin;
		c.title = title;
		for (long u : members) if (!c.users.contains(u)) c.users.add(u);
		chats.put(c.id, c);
		return c;
	}

	private Chat chat(long id, long me) {
		Chat c = chats.get(id);
		if (c == null || !c.users.contains(me)) throw new ApiError(15, "Access denied: no access to this chat");
		return c;
	}

	private long peer(Msg m, long me) {
		return m.chat > 0 ? CHAT + m.chat : m.from == me ? m.peer : m.from;
	}

	private boolean sees(Msg m, long me) {
		return m.who.contains(me) && !m.deleted.contains(me);
	}

	private Msg msg(long mid, long me) {
		for (Msg m : msgs) if (m.mid == mid && sees(m, me)) return m;
		return null;
	}

	private Map<String, Object> render(Msg m, long me) {
		Map<String, Object> o = obj("mid", m.mid, "uid", m.chat > 0 ? m.from : peer(m, me), "from_id", m.from, "date", m.date,
				"read_state", m.read ? 1 : 0, "out", m.from == me ? 1 : 0);
		Chat c = chats.get(m.chat);
		o.put("title", c == null ? " ... " : c.title);
		o.put("body", m.body);
		if (m.body.codePoints().anyMatch(x -> x > 0xFFFF || x >= 0x2300 && x < 0x2800)) o.put("emoji", 1);
		if (c != null) {
			StringBuilder active = new StringBuilder();
			for (long u : c.users) if (u != me) active.append(active.length() > 0 ? "," : "").append(u);
			o.putAll(obj("chat_id", c.id, "chat_active", active.toString(), "users_count", c.users.size(), "admin_id", c.admin));
		}
		return extras(o, m);
	}

	private static Map<String, Object> extras(Map<String, Object> o, Msg m) {
		if (!m.att.isEmpty()) o.put("attachments", m.att);
		if (!m.fwd.isEmpty()) o.put("fwd_messages", m.fwd);
		if (m.geo != null) o.put("geo", m.geo);
		return o;
	}

	private Msg send(long from, long uid, long chat, String body, String att, String fwd, String lat, String lon, long date) {
		Msg m = new Msg();
		m.mid = msgs.isEmpty() ? 1 : msgs.get(msgs.size() - 1).mid + 1;
		m.from = from;
		m.peer = uid;
		m.chat = chat;
		m.date = date;
		m.body = body == null ? "" : body;
		if (chat > 0) m.who.addAll(chat(chat, from).users);
		else if (users.containsKey(uid)) m.who.addAll(List.of(from, uid));
		else throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
		Map<String, Object> attach = obj();
		for (String id : ids(att, false)) {
			Map<String, Object> a = media.get(id);
			if (a == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: attachment " + id);
			String type = id.replaceAll("\\d.*", "");
			m.att.add(obj("type", type, type, a));
			attach.put("attach" + m.att.size() + "_type", type);
			attach.put("attach" + m.att.size(), id.substring(type.length()));
		}
		for (long id : uids(fwd)) {
			Msg f = msg(id, from);
			if (f != null) m.fwd.add(extras(obj("uid", f.from, "date", f.date, "body", f.body), f));
		}
		if (lat != null && !lat.isEmpty() && lon != null && !lon.isEmpty()) m.geo = obj("type", "point", "coordinates", lat + " " + lon);
		if (m.body.isEmpty() && m.att.isEmpty() && m.fwd.isEmpty() && m.geo == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
		msgs.add(m);
		if (chat > 0) attach.put("from", String.valueOf(from));
		for (long w : m.who) event(w, 4, m.mid, (w == from ? 3 : 1) + (chat > 0 ? 16 : 0), peer(m, w), m.date, chat > 0 ? chats.get(chat).title : " ... ", m.body, attach);
		// The push C2DM would carry to each registered device of the other side.
		for (Map.Entry<String, Long> d : devices.entrySet()) if (d.getValue() != from && m.who.contains(d.getValue())) System.out.println("PUSH " + d.getKey() + " " + m.mid);
		return m;
	}

	private static List<String> ids(String csv, boolean numbers) {
		List<String> l = new ArrayList<>();
		if (csv != null) for (String s : csv.split(",")) if (!s.isBlank() && (!numbers || s.trim().matches("-?\\d+"))) l.add(s.trim());
		return l;
	}

	private static List<Long> uids(String csv) {
		List<Long> l = new ArrayList<>();
		for (String s : ids(csv, true)) l.add(Long.parseLong(s));
		return l;
	}

	private static String need(Map<String, String> p, String k) {
		String v = p.get(k);
		if (v == null || v.isEmpty()) throw new ApiError(100, "One of the parameters specified was missing or invalid: " + k + " is undefined");
		return v;
	}

	private static long num(Map<String, String> p, String k) {
		try {
			return Long.parseLong(need(p, k).trim());
		} catch (NumberFormatException e) {
			throw new ApiError(100, "One of the parameters specified was missing or invalid: " + k + " not integer");
		}
	}

	private static long num(Map<String, String> p, String k, long def) {
		return p.get(k) == null || p.get(k).isEmpty() ? def : num(p, k);
	}

	private static List<Object> counted(List<?> all, Map<String, String> p, long count) {
		List<Object> l = new ArrayList<>();
		l.add((long) all.size());
		long from = num(p, "offset", 0), to = Math.min(all.size(), from + num(p, "count", count));
		for (long k = from; k < to; k++) l.add(all.get((int) k));
		return l;
	}

	/** The conversation a uid or chat_id parameter names, as a long-poll peer id. */
	private long target(Map<String, String> p, long me) {
		if (p.get("chat_id") != null && !p.get("chat_id").isEmpty()) return CHAT + chat(num(p, "chat_id"), me).id;
		long uid = num(p, "uid");
		if (!users.containsKey(uid)) throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
		return uid;
	}

	/** Messages the user sees, newest first, that pass the filter. */
	private List<Object> find(long me, java.util.function.Predicate<Msg> filter) {
		List<Object> l = new ArrayList<>();
		for (int k = msgs.size() - 1; k >= 0; k--) if (sees(msgs.get(k), me) && filter.test(msgs.get(k))) l.add(render(msgs.get(k), me));
		return l;
	}

	private void phoneFree(String phone) {
		if (phone == null || !phone.trim().matches("\\+?[\\d ()-]+") || digits(phone).length() < 10 || digits(phone).length() > 15) throw new ApiError(1000, "Invalid phone number");
		boolean used = accounts.containsKey(key(phone));
		for (User u : users.values()) used |= digits(phone).equals(digits(u.phone));
		if (used) throw new ApiError(1004, "This phone number is already used by another user");
	}

	private void chatChanged(Chat c) {
		for (long u : c.users) event(u, 51, c.id, 1);
	}

	/** One API method for the token's user (me; null without a token). */
	synchronized Object call(String method, Map<String, String> p, Long me) {
		if (!method.startsWith("auth.") && me == null) throw new ApiError(5, "User authorization failed: invalid access_token.");
		switch (method) {
			case "auth.checkPhone":
				phoneFree(p.get("phone"));
				return 1L;
			case "auth.signup": {
				String phone = p.get("phone");
				phoneFree(phone);
				String code = String.valueOf(10000 + rnd.nextInt(90000));
				signups.put(key(phone), new String[] {phone.trim(), need(p, "first_name"), need(p, "last_name"), code});
				// VK sends this confirmation code to the phone by SMS; here it is only printed to
				// standard output.
				System.out.println("SMS " + phone.trim() + " " + code);
				return obj("sid", token());
			}
			case "auth.confirm": {
				String[] s = signups.get(key(need(p, "phone")));
				if (s == null || !s[3].equals(p.get("code"))) throw new ApiError(1110, "Incorrect code");
				String password = need(p, "password");
				signups.remove(key(s[0]));
				long uid = 1;
				while (users.containsKey(uid)) uid++;
				addUser(uid, s[1], s[2], s[0]).seen = now();
				accounts.put(key(s[0]), new Account(password, uid, false));
				return obj("success", 1, "uid", uid);
			}
			case "execute":
				try {
					return VkScript.execute(need(p, "code"), (m, params) -> call(m, params, me));
				} catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
					throw new ApiError(12, "Unable to compile code: " + e.getMessage());
				}
			case "users.get": {
				String u = p.get("uids");
				return users(new LinkedHashSet<>(u == null ? List.of(me) : uids(u)));
			}
			case "users.search": {
				String q = p.getOrDefault("q", "").toLowerCase();
				List<Object> l = new ArrayList<>();
				for (User u : users.values()) if (u.uid != me && (u.first + " " + u.last).toLowerCase().contains(q)) l.add(user(u.uid));
				return counted(l, p, 20);
			}
			case "friends.get":
				return p.containsKey("fields") ? users(set(friends, me)) : new ArrayList<Object>(set(friends, me));
			case "friends.getOnline": {
				List<Object> l = new ArrayList<>();
				for (long f : set(friends, me)) if (users.get(f).online) l.add(f);
				return l;
			}
			case "friends.getRequests":
				return new ArrayList<Object>(set(requests, me));
			case "friends.getSuggestions": {
				List<Long> l = new ArrayList<>();
				for (long u : users.keySet()) if (u != me && !set(friends, me).contains(u) && !set(requests, me).contains(u) && !set(requests, u).contains(me)) l.add(u);
				return users(l);
			}
			case "friends.getByPhones": {
				List<Object> l = new ArrayList<>();
				for (String phone : ids(need(p, "phones"), false)) {
					for (long f : set(friends, me)) {
						if (!digits(phone).isEmpty() && digits(phone).equals(digits(users.get(f).phone))) {
							Map<String, Object> u = user(f);
							u.put("phone", phone);
							l.add(u);
						}
					}
				}
				return l;
			}
			case "friends.add": {
				long uid = num(p, "uid");
				if (!users.containsKey(uid) || uid == me) throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
				if (set(friends, me).contains(uid)) return 2L;
				if (set(requests, me).remove(uid)) {
					link(me, uid);
					return 2L;
				}
				set(requests, uid).add(me);
				return 1L;
			}
			case "friends.delete": {
				long uid = num(p, "uid");
				set(friends, uid).remove(me);
				set(requests, uid).remove(me);
				set(friends, me).remove(uid);
				set(requests, me).remove(uid);
				return 1L;
			}
			case "messages.getDialogs": {
				Set<Long> seen = new HashSet<>();
				return counted(find(me, m -> seen.add(peer(m, me))), p, 20);
			}
			case "messages.getHistory": {
				long peer = target(p, me);
				return counted(find(me, m -> peer(m, me) == peer), p, 20);
			}
			case "messages.get":
				return counted(find(me, m -> m.from != me && (!m.read || (num(p, "filters", 0) & 1) == 0)), p, 20);
			case "messages.getById": {
				List<Long> mids = uids(need(p, "mids"));
				return counted(find(me, m -> mids.contains(m.mid)), p, 100);
			}
			case "messages.search": {
				String q = need(p, "q").toLowerCase();
				return counted(find(me, m -> m.body.toLowerCase().contains(q)), p, 20);
			}
			case "messages.send": {
				long peer = target(p, me);
				return send(me, peer < CHAT ? peer : 0, peer < CHAT ? 0 : peer - CHAT, p.get("message"), p.get("attachment"), p.get("forward_messages"),
						p.get("lat"), p.get("long"), now()).mid;
			}
			case "messages.delete": {
				Map<String, Object> r = obj();
				for (long mid : uids(need(p, "mids"))) {
					Msg m = msg(mid, me);
					r.put(String.valueOf(mid), m == null ? 0 : 1);
					if (m != null) {
						m.deleted.add(me);
						event(me, 0, mid);
					}
				}
				return r;
			}
			case "messages.deleteDialog": {
				long peer = target(p, me);
				for (Msg m : msgs) if (sees(m, me) && peer(m, me) == peer) m.deleted.add(me);
				return 1L;
			}
			case "messages.markAsRead": {
				for (long mid : uids(need(p, "mids"))) {
					Msg m = msg(mid, me);
					if (m != null && m.from != me && !m.read) {
						m.read = true;
						for (long w : m.who) event(w, 3, mid, 1, peer(m, w));
					}
				}
				return 1L;
			}
			case "messages.createChat": {
				List<Long> members = new ArrayList<>(List.of(me));
				for (long u : uids(need(p, "uids"))) if (set(friends, me).contains(u)) members.add(u);
				if (members.size() < 2) throw new ApiError(100, "One of the parameters specified was missing or invalid: uids");
				String title = p.getOrDefault("title", "");
				if (title.isEmpty()) for (long u : members) title += (title.isEmpty() ? "" : ", ") + users.get(u).first;
				return createChat(me, title, members).id;
			}
			case "messages.editChat": {
				Chat c = chat(num(p, "chat_id"), me);
				c.title = need(p, "title");
				chatChanged(c);
				return 1L;
			}
			case "messages.addChatUser": {
				Chat c = chat(num(p, "chat_id"), me);
				long uid = num(p, "uid");
				if (!set(friends, me).contains(uid)) throw new ApiError(15, "Access denied: the user is not your friend");
				if (!c.users.contains(uid)) c.users.add(uid);
				chatChanged(c);
				return 1L;
			}
			case "messages.removeChatUser": {
				Chat c = chat(num(p, "chat_id"), me);
				long uid = num(p, "uid");
				if (uid != me && c.admin != me) throw new ApiError(15, "Access denied: only the chat's creator removes others");
				chatChanged(c);
				c.users.remove(uid);
				return 1L;
			}
			case "messages.getChat": {
				Chat c = chat(num(p, "chat_id"), me);
				return obj("chat_id", c.id, "title", c.title, "admin_id", c.admin, "users", new ArrayList<>(c.users));
			}
			case "messages.getLastActivity": {
				User u = users.get(num(p, "uid"));
				if (u == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
				return obj("online", u.online ? 1 : 0, "time", u.seen);
			}
			case "messages.setActivity": {
				long peer = target(p, me);
				if ("typing".equals(p.get("type"))) {
					if (peer < CHAT) event(peer, 61, me, 1);
					else for (long u : chats.get(peer - CHAT).users) if (u != me) event(u, 62, me, peer - CHAT);
				}
				return 1L;
			}
			case "messages.getLongPollServer": {
				String key = token();
				keys.put(key, me);
				return obj("key", key, "server", "api.vk.com/im", "ts", events.computeIfAbsent(me, x -> new ArrayList<>()).size());
			}
			case "account.setOnline": {
				User u = users.get(me);
				u.seen = u.active = now();
				if (!u.online) for (long f : set(friends, me)) event(f, 8, -me, 0);
				u.online = true;
				return 1L;
			}
			case "account.registerDevice":
				devices.put(need(p, "token"), me);
				return 1L;
			case "account.unregisterDevice":
				devices.remove(need(p, "token"));
				return 1L;
			case "wall.post": {
				List<String> wall = walls.computeIfAbsent(me, x -> new ArrayList<>());
				wall.add(need(p, "message"));
				return obj("post_id", wall.size());
			}
			case "photos.getMessagesUploadServer":
				return obj("upload_url", HOST + "/upload.php?act=photo&uid=" + me);
			case "photos.getProfileUploadServer":
				return obj("upload_url", HOST + "/upload.php?act=profile&uid=" + me);
			case "audio.getUploadServer":
				return obj("upload_url", HOST + "/upload.php?act=audio&uid=" + me);
			case "docs.getUploadServer":
				return obj("upload_url", HOST + "/upload.php?act=doc&uid=" + me);
			case "photos.saveMessagesPhoto": {
				Map<String, Object> m = photo(me, uploaded(p.get("photo"), p.get("hash"), me).url());
				m.put("id", "photo" + me + "_" + m.get("pid"));
				return List.of(m);
			}
			case "photos.saveProfilePhoto": {
				String url = uploaded(p.get("photo"), p.get("hash"), me).url();
				users.get(me).photos = new String[] {url, url, url};
				return obj("photo_src", url);
			}
			case "audio.save": {
				Upload u = uploaded(p.get("audio"), p.get("hash"), me);
				String name = u.name().replaceAll("\\.\\w+$", "");
				int dash = name.indexOf(" - ");
				// Duration is estimated from size at 16000 bytes a second plus one (48000 bytes
				// gives 4), where VK reports the track's real length.
				return media("audio", me, "artist", p.getOrDefault("artist", dash > 0 ? name.substring(0, dash) : ""),
						"title", p.getOrDefault("title", dash > 0 ? name.substring(dash + 3) : name), "duration", u.size() / 16000 + 1, "url", u.url());
			}
			case "docs.save": {
				String[] f = need(p, "file").split("\\|");
				Upload u = uploaded(f[0], f.length > 1 ? f[1] : "", me);
				return List.of(doc(me, p.getOrDefault("title", u.name()), u.url(), u.size()));
			}
			case "video.save": {
				Map<String, Object> v = video(me, p.getOrDefault("name", "Video"), 0);
				return obj("upload_url", HOST + "/upload.php?act=video&uid=" + me + "&vid=" + v.get("vid"), "vid", v.get("vid"), "owner_id", me);
			}
			case "video.get": {
				List<Object> l = new ArrayList<>();
				for (String id : ids(need(p, "videos"), false)) {
					Map<String, Object> v = media.get("video" + id);
					if (v != null) {
						v = new LinkedHashMap<>(v);
						v.put("files", videoFiles.getOrDefault("video" + id, obj()));
						l.add(v);
					}
				}
				return counted(l, p, 100);
			}
			default:
				throw new ApiError(3, "Unknown method passed");
		}
	}
}
