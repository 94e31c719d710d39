// Stand-in for the two outside servers the game posts to, reached through src/test/hosts:
// the stats server of DownloadCheck.sendSMSAgreement (https://stats.example/common/download_check/)
// and the push server of C2DM.sendToServer (https://push.example/common/c2dm/, http://push-dev.example/common/c2dm/).
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;
import org.json.JSONObject;

/** HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443; every path answers on both. */
public final class StandIn implements AutoCloseable {
	static final String SENDER = "standin-sender@push.example";

	private interface Answer { String to(Headers h, String body) throws Exception; }

	private final Map<String, String> registrations = new ConcurrentHashMap<>();	// udid -> registration_id
	private final HttpServer http;
	private final HttpsServer https;

	public StandIn(String keystore, char[] pw) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");	// server side pinned to the JDK's TLS
		ctx.init(kmf.getKeyManagers(), null, null);
		ctx.createSSLEngine();	// initialise SunJSSE statics (NamedGroup) while the JDK providers are still first
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		route("/common/download_check/v20110419.c2s", this::downloadCheck);
		route("/common/c2dm/sender.c2s", (h, body) -> new JSONObject().put("sender", SENDER).toString());
		route("/common/c2dm/register.c2s", this::register);
		route("/common/c2dm/unregister.c2s", this::unregister);
		http.start();
		https.start();
	}

	/** POSTs only; a failed request gets an error text that does not start with OK. */
	private void route(String path, Answer answer) {
		HttpHandler h = ex -> {
			try (ex) {
				String out;
				try {
					out = "POST".equals(ex.getRequestMethod())
							? answer.to(ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), UTF_8))
							: "ERROR method " + ex.getRequestMethod();
				} catch (Exception e) {
					out = "ERROR " + e.getMessage();
				}
				byte[] b = out.getBytes(UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			}
		};
		http.createContext(path, h);
		https.createContext(path, h);
	}

	/** Form field data = Base64 of a JSON text; C2S-Data-Verify = SHA-1 of that text, C2S-Data-Key = SHA-1 of appid + deviceid + datelocal. */
	private String downloadCheck(Headers h, String body) throws Exception {
		String data = Arrays.stream(body.split("&")).filter(p -> p.startsWith("data=")).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no data field")).substring(5);
		byte[] json = Base64.getDecoder().decode(URLDecoder.decode(data, UTF_8));
		if (!sha1(json).equals(h.getFirst("C2S-Data-Verify"))) return "ERROR data verify mismatch";
		JSONObject j = new JSONObject(new String(json, UTF_8));
		String key = j.getString("com2usappid") + j.getString("deviceid") + j.getString("datelocal");
		return sha1(key.getBytes(UTF_8)).equals(h.getFirst("C2S-Data-Key")) ? "OK" : "ERROR data key mismatch";
	}

	private String register(Headers h, String body) throws Exception {
		JSONObject j = new JSONObject(body);
		Object id = j.opt("registration_id");
		if (id == null || id == JSONObject.NULL || id.toString().isEmpty()) return "ERROR no registration_id";
		registrations.put(j.optString("udid"), id.toString());
		return "OK";
	}

	private String unregister(Headers h, String body) throws Exception {
		registrations.remove(new JSONObject(body).optString("udid"));
		return "OK";
	}

	private static String sha1(byte[] b) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
	}

	@Override public void close() {
		http.stop(0);
		https.stop(0);
	}
}
