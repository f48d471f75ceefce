/*
 * Stand-in for the app's backend server (part of standin.server.SchoolServer): the tiny JSON
 * writer and reader it uses, since org.json exists only inside Android. Maps write as objects
 * (a null value drops its key, so JSON null is never sent), lists as arrays.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private Json() {
	}

	/** An ordered object from key/value pairs; pairs whose value is null are left out. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				m.put((String) kv[i], kv[i + 1]);
			}
		}
		return m;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("\"\"");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (!first) {
					sb.append(',');
				}
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			string(sb, v.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/**
	 * Reads one JSON value: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or
	 * Double, true/false Booleans, null null. Throws IllegalArgumentException on bad text.
	 */
	static Object parse(String text) {
		Reader r = new Reader(text);
		r.ws();
		Object v = r.value();
		r.ws();
		if (r.pos != text.length()) {
			throw new IllegalArgumentException("trailing text at " + r.pos);
		}
		return v;
	}

	private static final class Reader {
		final String s;
		int pos;

		Reader(String s) {
			this.s = s;
		}

		void ws() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		char peek() {
			if (pos >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			return s.charAt(pos);
		}

		void expect(char c) {
			if (peek() != c) {
				throw new IllegalArgumentException("expected " + c + " at " + pos);
			}
			pos++;
		}

		Object value() {
			char c = peek();
			if (c == '{') {
				pos++;
				Map<String, Object> m = new LinkedHashMap<>();
				ws();
				if (peek() == '}') {
					pos++;
					return m;
				}
				while (true) {
					ws();
					String k = str();
					ws();
					expect(':');
					ws();
					m.put(k, value());
					ws();
					if (peek() == ',') {
						pos++;
						continue;
					}
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				pos++;
				List<Object> l = new ArrayList<>();
				ws();
				if (peek() == ']') {
					pos++;
					return l;
				}
				while (true) {
					ws();
					l.add(value());
					ws();
					if (peek() == ',') {
						pos++;
						continue;
					}
					expect(']');
					return l;
				}
			}
			if (c == '"') {
				return str();
			}
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String num = s.substring(start, pos);
			if (num.isEmpty()) {
				throw new IllegalArgumentException("unexpected " + c + " at " + start);
			}
			try {
				if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) {
					return Long.valueOf(num);
				}
				return Double.valueOf(num);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad number " + num);
			}
		}

		String str() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = peek();
				pos++;
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = peek();
				pos++;
				switch (e) {
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'u':
					if (pos + 4 > s.length()) {
						throw new IllegalArgumentException("bad escape");
					}
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default:
					sb.append(e);
				}
			}
		}
	}
}
