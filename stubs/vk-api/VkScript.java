/*
 * Evaluates a script in one pass straight over the source text: the cursor i moves forward while
 * statement() and the recursive-descent expression methods read and evaluate at the same time,
 * with no syntax tree. Branches that are not taken are still parsed, but the run flag stops their
 * assignments, returns and API calls. A return sets result and done, and any later statements are
 * parsed without effect. execute passes each API.method call to the supplied function, with its
 * arguments turned into strings by param, and parse uses the same expression reader to read JSON.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Part of the stand-in for VK's API servers (stubs/vk-api): evaluates the subset of VKScript that
 * the app's script_* strings use for the execute method. Statements: var, assignment, return,
 * if/else, blocks; expressions: literals (JSON is a subset, so the seed file is read with it too),
 * API.method({...}) calls, .field, .length, [index], @.field over arrays, + (numbers, strings, arrays), == and !=.
 * Values: Long, Double, String, Boolean, null, List, Map.
 */
final class VkScript {
	private final String s;
	private final BiFunction<String, Map<String, String>, Object> api;
	private final Map<String, Object> vars = new LinkedHashMap<>();
	private int i;
	private boolean run = true, done;
	private Object result;

	private VkScript(String s, BiFunction<String, Map<String, String>, Object> api) {
		this.s = s;
		this.api = api;
	}

	/** Runs the script; api answers each API.method call with its response value. */
	static Object execute(String code, BiFunction<String, Map<String, String>, Object> api) {
		VkScript v = new VkScript(code, api);
		while (v.more()) v.statement();
		return v.result;
	}

	/** Reads one JSON value. */
	static Object parse(String json) {
		VkScript v = new VkScript(json, null);
		Object o = v.expr();
		if (v.more()) throw v.error();
		return o;
	}

	private boolean more() {
		while (i < s.length()) {
			if (!Character.isWhitespace(s.charAt(i))) return true;
			i++;
		}
		return false;
	}

	private boolean eat(String t) {
		if (!more() || !s.startsWith(t, i)) return false;
		if (Character.isLetter(t.charAt(0)) && i + t.length() < s.length() && Character.isLetterOrDigit(s.charAt(i + t.length()))) return false;
		if (t.equals("=") && s.startsWith("==", i)) return false;
		i += t.length();
		return true;
	}

	private void expect(String t) {
		if (!eat(t)) throw error();
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("VKScript syntax error at " + i + ": " + s.substring(i, Math.min(s.length(), i + 30)));
	}

	private String ident() {
		more();
		int b = i;
		while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) i++;
		if (b == i || Character.isDigit(s.charAt(b))) throw error();
		return s.substring(b, i);
	}

	private void statement() {
		if (eat("{")) {
			while (!eat("}")) statement();
			return;
		}
		if (eat("if")) {
			expect("(");
			Object c = expr();
			expect(")");
			boolean was = run, yes = truth(c);
			run = was && yes;
			statement();
			run = was && !yes;
			if (eat("else")) statement();
			run = was && !done;
			return;
		}
		if (eat("return")) {
			Object v = expr();
			if (run) {
				result = v;
				done = true;
				run = false;
			}
		} else {
			eat("var");
			int b = i;
			String name = ident();
			if (eat("=")) {
				Object v = expr();
				if (run) vars.put(name, v);
			} else {
				i = b;
				expr();
			}
		}
		eat(";");
	}

	private Object expr() {
		Object a = sum();
		if (eat("==")) return same(a, sum());
		if (eat("!=")) return !same(a, sum());
		return a;
	}

	private Object sum() {
		Object a = postfix(primary());
		while (eat("+")) a = plus(a, postfix(primary()));
		return a;
	}

	private Object postfix(Object v) {
		while (true) {
			if (eat("@.")) v = pluck(v, ident());
			else if (eat(".")) {
				String f = ident();
				v = f.equals("length") && (v instanceof List || v instanceof String)
						? (Object) (long) (v instanceof List ? ((List<?>) v).size() : ((String) v).length())
						: v instanceof Map ? ((Map<?, ?>) v).get(f) : null;
			} else if (eat("[")) {
				Object k = expr();
				expect("]");
				v = v instanceof List && num(k) >= 0 && num(k) < ((List<?>) v).size() ? ((List<?>) v).get((int) num(k))
						: v instanceof Map ? ((Map<?, ?>) v).get(String.valueOf(k)) : null;
			} else return v;
		}
	}

	private Object primary() {
		if (!more()) throw error();
		char c = s.charAt(i);
		if (c == '"' || c == '\'') return string(c);
		if (Character.isDigit(c) || c == '-') {
			int b = i++;
			while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
			String n = s.substring(b, i);
			return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
		}
		if (eat("(")) {
			Object v = expr();
			expect(")");
			return v;
		}
		if (eat("[")) {
			List<Object> l = new ArrayList<>();
			while (!eat("]")) {
				l.add(expr());
				if (!eat(",")) {
					expect("]");
					break;
				}
			}
			return l;
		}
		if (eat("{")) {
			Map<String, Object> m = new LinkedHashMap<>();
			while (!eat("}")) {
				more();
				String k = s.charAt(i) == '"' || s.charAt(i) == '\'' ? string(s.charAt(i)) : ident();
				expect(":");
				m.put(k, expr());
				if (!eat(",")) {
					expect("}");
					break;
				}
			}
			return m;
		}
		String id = ident();
		switch (id) {
			case "true": return true;
			case "false": return false;
			case "null": return null;
			case "API": {
				StringBuilder method = new StringBuilder();
				while (eat(".")) method.append(method.length() > 0 ? "." : "").append(ident());
				expect("(");
				Object arg = eat(")") ? null : expr();
				if (arg != null) expect(")");
				if (!run) return null;
				Map<String, String> params = new LinkedHashMap<>();
				if (arg instanceof Map) ((Map<?, ?>) arg).forEach((k, v) -> {
					if (v != null) params.put((String) k, param(v));
				});
				return api.apply(method.toString(), params);
			}
			default:
				if (run && !vars.containsKey(id)) throw new IllegalArgumentException("VKScript: undefined " + id);
				return vars.get(id);
		}
	}

	private String string(char q) {
		StringBuilder b = new StringBuilder();
		i++;
		while (true) {
			if (i >= s.length()) throw error();
			char c = s.charAt(i++);
			if (c == q) return b.toString();
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = s.charAt(i++);
			switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(c);
			}
		}
	}

	/** Field extraction over an array: objects give their field, nested arrays are searched too. */
	private static List<Object> pluck(Object v, String field) {
		List<Object> out = new ArrayList<>();
		if (v instanceof List) for (Object e : (List<?>) v) {
			if (e instanceof Map && ((Map<?, ?>) e).get(field) != null) out.add(((Map<?, ?>) e).get(field));
			else if (e instanceof List) out.addAll(pluck(e, field));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Object plus(Object a, Object b) {
		if (a instanceof List || b instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object o : new Object[] {a, b}) {
				if (o instanceof List) l.addAll((List<Object>) o);
				else if (o != null) l.add(o);
			}
			return l;
		}
		if (a == null) return b;
		if (b == null) return a;
		if (a instanceof String || b instanceof String) return param(a) + param(b);
		if (a instanceof Long && b instanceof Long) return (Long) a + (Long) b;
		return num(a) + num(b);
	}

	private static double num(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) return num(a) == num(b);
		return a == null ? b == null : a.equals(b);
	}

	static boolean truth(Object o) {
		return o != null && !Boolean.FALSE.equals(o) && !"".equals(o) && !(o instanceof Number && num(o) == 0);
	}

	/** A value as an API parameter: arrays are joined with commas, booleans are 1/0. */
	static String param(Object v) {
		if (v instanceof List) {
			StringBuilder b = new StringBuilder();
			for (Object e : (List<?>) v) if (e != null) b.append(b.length() > 0 ? "," : "").append(param(e));
			return b.toString();
		}
		if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
		if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		return String.valueOf(v);
	}
}
