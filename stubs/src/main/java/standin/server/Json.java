/*
 * Stand-in for the app's backend server (part of standin.server.SchoolServer): the tiny JSON
 * writer and reader it uses, since org.json exists only inside Android. Maps write as objects,
 * lists as arrays; Json.obj leaves out null values, so JSON null is never sent.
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
		if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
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
		} else if (v instanceof Number) {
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
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/**
	 * Reads the JSON text the client sends (JSONArray.toString of strings, numbers and flat
	 * objects): objects become LinkedHashMaps, arrays ArrayLists, numbers Long.
	 */
	static Object parse(String text) {
		return new Reader(text).value();
	}

	private static final class Reader {
		final String s;
		int pos;

		Reader(String s) {
			this.s = s;
		}

		/** The next character that is not white space (the reader stays on it). */
		char next() {
			while (Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
			return s.charAt(pos);
		}

		Object value() {
			char c = next();
			if (c == '{') {
				pos++;
				Map<String, Object> m = new LinkedHashMap<>();
				while (next() != '}') {
					String k = str();
					next();
					pos++; // ':'
					m.put(k, value());
					if (next() == ',') {
						pos++;
					}
				}
				pos++;
				return m;
			}
			if (c == '[') {
				pos++;
				List<Object> l = new ArrayList<>();
				while (next() != ']') {
					l.add(value());
					if (next() == ',') {
						pos++;
					}
				}
				pos++;
				return l;
			}
			if (c == '"') {
				return str();
			}
			int start = pos;
			while (pos < s.length() && "+-0123456789".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			return Long.valueOf(s.substring(start, pos));
		}

		String str() {
			pos++; // the opening quote
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = s.charAt(pos++);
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
				case 'u':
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
