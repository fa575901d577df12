/*
 * Stand-in for the web sites the app talks to, which cannot be had here (see README): one small server
 * on 127.0.0.1, HTTP on port 80 and HTTPS on port 443, that answers each site by the request's Host.
 * The JVM that runs it resolves the sites' names to 127.0.0.1 through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file) and trusts the self-signed certificate that the build makes
 * (-Djavax.net.ssl.trustStore); the server presents the same certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {

	/** One site of the stand-in. */
	public interface Site {
		void handle(Request request) throws Exception;
	}

	private static final Map<String, Site> SITES = new HashMap<>();
	private static boolean started;

	static {
		RwBy rwBy = new RwBy();
		SITES.put("poezd.rw.by", rwBy);
		SITES.put("www.rw.by", rwBy);
		SITES.put("pass.rzd.ru", new RzdRu());
		Banks banks = new Banks();
		SITES.put("ibank.asb.by", banks);
		SITES.put("pay100.paysec.by", banks);
		SITES.put("paygate.transcredit.ru", banks);
		GoogleApis google = new GoogleApis();
		SITES.put("oauth2.googleapis.com", google);
		SITES.put("storage.googleapis.com", google);
	}

	private StandIn() {
	}

	/** Starts the stand-in once in this JVM. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", StandIn::dispatch);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "stand-in");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
		started = true;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Site> T site(String host) {
		return (T) SITES.get(host);
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			Site site = SITES.get(request.host);
			if (site == null) {
				request.send(404, "text/plain", "unknown site " + request.host);
			} else {
				site.handle(request);
			}
		} catch (Exception e) {
			byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, body.length);
			exchange.getResponseBody().write(body);
		} finally {
			exchange.close();
		}
	}

	/** A request to a site and its answer. */
	public static final class Request {
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, String> cookies = new HashMap<>();
		public final byte[] body;
		private final HttpExchange exchange;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
			path = exchange.getRequestURI().getRawPath();
			parse(exchange.getRequestURI().getRawQuery());
			boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
			try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
					ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				in.transferTo(out);
				body = out.toByteArray();
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
			List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null) {
				for (String header : cookieHeaders) {
					for (String pair : header.split(";\\s*")) {
						int eq = pair.indexOf('=');
						if (eq > 0) {
							cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
						}
					}
				}
			}
		}

		private void parse(String encoded) {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}

		public String param(String name) {
			return params.getOrDefault(name, "");
		}

		/** The value of the first parameter whose name ends with the suffix, or null. */
		public String paramEnding(String suffix) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey().endsWith(suffix)) {
					return entry.getValue();
				}
			}
			return null;
		}

		public void setCookie(String name, String value) {
			exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
		}

		public void redirectHeader(String location) {
			exchange.getResponseHeaders().set("Location", location);
		}

		public void send(int status, String contentType, String text) throws IOException {
			send(status, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public void send(int status, String contentType, byte[] data) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}

		public void html(String body) throws IOException {
			send(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>");
		}
	}
}
