/*
 * Stand-in for the app's backend server (HOST in the manifest): a small HTTP server on 127.0.0.1
 * that answers every path WebAPI and LibWebAPI call, with the envelope
 * {"errcode":-1,"result":{...}} on success and {"errcode":0,"result":{"msg":"..."}} on error.
 * It takes form bodies (x-www-form-urlencoded, UTF-8) and multipart bodies with the client's
 * boundary of nine asterisks, recognised by the body starting with "--*********" whatever the
 * Content-Type says. The caller is the form field user_id. State lives in memory (SchoolData);
 * uploaded files are kept and served back over GET and POST under /static/.
 *
 * Start: java standin.server.SchoolServer [port] [--apk <file> --apk-ver <version>]
 * Without a port it takes the one of the HOST meta-data in ./AndroidManifest.xml. With an APK
 * (also the system properties schoolserver.apk and schoolserver.apk.ver), the version check offers
 * that file to clients whose version is older.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SchoolServer {

	/** The client's multipart boundary line. */
	private static final String MULTIPART_START = "--*********";
	/** The stand-in SMS gateway's outbox: phone -> the last verification code texted to it. */
	private static final Map<String, String> SMS = new ConcurrentHashMap<>();

	private final HttpServer server;
	private final SchoolData data;

	private SchoolServer(HttpServer server, SchoolData data) {
		this.server = server;
		this.data = data;
	}

	/**
	 * Starts a server on 127.0.0.1:port (0 picks a free port); a port already held throws
	 * BindException. The APK offered by the version check comes from the system properties
	 * schoolserver.apk and schoolserver.apk.ver, when set.
	 */
	public static SchoolServer start(int port) throws IOException {
		byte[] apk = null;
		String apkVer = null;
		String apkPath = System.getProperty("schoolserver.apk");
		if (apkPath != null && !apkPath.isEmpty()) {
			apkVer = System.getProperty("schoolserver.apk.ver");
			if (apkVer == null || apkVer.isEmpty()) {
				throw new IOException("schoolserver.apk.ver (--apk-ver) is needed with an APK");
			}
			apk = Files.readAllBytes(new File(apkPath).toPath());
		}
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		SchoolServer s = new SchoolServer(server,
				new SchoolData("http://127.0.0.1:" + server.getAddress().getPort(), apk, apkVer));
		server.createContext("/", s::exchange);
		server.start();
		return s;
	}

	/** Texts the verification code to the phone: printed on the console and kept in the outbox. */
	static void sendSms(String phone, String code) {
		System.out.println("SMS to " + phone + ": 验证码 " + code);
		SMS.put(phone, code);
	}

	/** The last verification code texted to the phone, taken from the outbox as its owner reads it; null if none. */
	public static String readSms(String phone) {
		return SMS.remove(phone);
	}

	/** The port the server listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops the server; its state goes with it. */
	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Integer port = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--apk") && i + 1 < args.length) {
				System.setProperty("schoolserver.apk", args[++i]);
			} else if (args[i].equals("--apk-ver") && i + 1 < args.length) {
				System.setProperty("schoolserver.apk.ver", args[++i]);
			} else if (args[i].matches("\\d+")) {
				port = Integer.valueOf(args[i]);
			} else {
				System.err.println("usage: SchoolServer [port] [--apk <file> --apk-ver <version>]");
				System.exit(2);
			}
		}
		if (port == null) {
			port = manifestPort(new File("AndroidManifest.xml"));
		}
		SchoolServer s = start(port);
		System.out.println("SchoolServer listening on http://127.0.0.1:" + s.getPort());
	}

	/** The port of the HOST meta-data value in an AndroidManifest.xml. */
	static int manifestPort(File manifest) throws IOException {
		String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<meta-data\\b[^>]*>").matcher(xml);
		while (m.find()) {
			String tag = m.group();
			if (tag.matches("(?s).*android:name\\s*=\\s*\"HOST\".*")) {
				Matcher v = Pattern.compile("android:value\\s*=\\s*\"([^\"]*)\"").matcher(tag);
				if (v.find()) {
					return URI.create(v.group(1).trim()).getPort();
				}
			}
		}
		throw new IOException("no HOST meta-data in " + manifest);
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/static/")) {
				serveFile(ex, path);
				return;
			}
			SchoolData.Req req = new SchoolData.Req();
			if (startsWith(body, MULTIPART_START.getBytes(StandardCharsets.US_ASCII))) {
				parseMultipart(body, req);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), req);
			}
			Object result;
			int errcode;
			int status = 200;
			try {
				synchronized (data) {
					result = data.handle(path, req);
				}
				errcode = -1;
				if (result == null) {
					status = 404;
					errcode = 0;
					result = Json.obj("msg", "没有这个接口：" + path);
				}
			} catch (SchoolData.ApiError e) {
				errcode = 0;
				result = Json.obj("msg", e.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				errcode = 0;
				result = Json.obj("msg", "服务器错误");
			}
			byte[] out = Json.write(Json.obj("errcode", errcode, "result", result)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		byte[] f = data.files.get(path);
		if (f == null) {
			f = "not found".getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(404, f.length);
		} else {
			String type = URLConnection.guessContentTypeFromName(path);
			ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			ex.sendResponseHeaders(200, f.length);
		}
		try (OutputStream os = ex.getResponseBody()) {
			os.write(f);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		return indexOf(data, prefix, 0) == 0;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void parseForm(String body, SchoolData.Req req) {
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			req.fields.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	/**
	 * Splits a multipart body by the delimiter on its first line. Text parts become fields, parts
	 * with a filename become files named by the basename of that (device) path.
	 */
	private static void parseMultipart(byte[] body, SchoolData.Req req) {
		int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.US_ASCII), 0);
		if (lineEnd < 0) {
			return;
		}
		String delimiter = new String(body, 0, lineEnd, StandardCharsets.ISO_8859_1).trim();
		byte[] next = ("\r\n" + delimiter).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		int pos = lineEnd + 2;
		while (pos < body.length) {
			int end = indexOf(body, next, pos);
			if (end < 0) {
				end = body.length;
			}
			int h = indexOf(body, headEnd, pos);
			if (h >= 0 && h <= end) {
				String headers = new String(body, pos, h - pos, StandardCharsets.UTF_8);
				int start = h + 4;
				byte[] content = new byte[Math.max(0, end - start)];
				System.arraycopy(body, start, content, 0, content.length);
				addPart(headers, content, req);
			}
			pos = end + next.length;
			if (pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-')) {
				break;
			}
			pos += 2; // CRLF after the delimiter
		}
	}

	private static void addPart(String headers, byte[] content, SchoolData.Req req) {
		String name = null;
		String filename = null;
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				Matcher f = FILENAME.matcher(line);
				if (f.find()) {
					filename = f.group(1);
				}
				Matcher n = NAME.matcher(line);
				if (n.find()) {
					name = n.group(1);
				}
			}
		}
		if (name == null) {
			return;
		}
		if (filename == null) {
			req.fields.put(name, new String(content, StandardCharsets.UTF_8));
			return;
		}
		SchoolData.Part p = new SchoolData.Part();
		String base = filename.replace('\\', '/');
		p.filename = base.substring(base.lastIndexOf('/') + 1);
		p.data = content;
		req.files.put(name, p);
	}
}
