package com.valbedor.heartmark;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Test support: the app's back-end services as a local MockWebServer that the JVM's proxy settings
 * point at, so the addresses the app names stay as they are.
 */
public class ServiceRule extends ExternalResource {

	/**
	 * One server per test; it hands out the queued answers in order, one per request.
	 */
	public final MockWebServer server = new MockWebServer();
	private final boolean https;

	public ServiceRule() {
		this(false);
	}

	/** With https, the server answers the encrypted path as a CONNECT tunnel. */
	public ServiceRule(boolean https) {
		this.https = https;
	}

	@Override
	protected void before() throws IOException {
		if (https) {
			// The certificate names the host the app calls, so hostname verification passes inside
			// the tunnel.
			HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("api.service.example.com").build();
			HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
			HandshakeCertificates clientCerts = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
			// Connections opened from now on use this factory, and nothing here resets it for the
			// rest of the JVM.
			HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
			// The second argument makes the server take CONNECT requests as tunnels, as a proxy
			// would.
			server.useHttps(serverCerts.sslSocketFactory(), true);
		}
		server.start();
		String port = String.valueOf(server.getPort());
		// These proxy settings are JVM-wide and after() does not clear them, so later code in the
		// same JVM keeps going to this port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		// Empty so that no host, not even localhost, bypasses the proxy.
		System.setProperty("http.nonProxyHosts", "");
	}

	@Override
	protected void after() {
		try {
			server.shutdown();
		} catch (IOException ignored) {
		}
	}

	public void enqueue(String body) {
		server.enqueue(new MockResponse().setBody(body));
	}

	/** A v1 envelope. */
	public void enqueueV1(int code, String reason, String msgData) {
		// reason and msgData go in unescaped: reason must hold no quote, and msgData must itself
		// be JSON, such as "{}" or "null".
		enqueue("{\"code\":" + code + ",\"reason\":\"" + reason + "\",\"msg_data\":" + msgData + "}");
	}

	public RecordedRequest takeRequest() throws InterruptedException {
		// Waits up to 10 seconds; null means no request arrived in that time.
		RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
		if (request == null) {
			throw new AssertionError("no request reached the service");
		}
		return request;
	}

	/** The JSON body of a v1 request. */
	public static JSONObject v1Body(RecordedRequest request) throws Exception {
		return new JSONObject(request.getBody().readUtf8());
	}

	/** The JSON of the form field ht of a v3 request. */
	public static JSONObject v3Body(RecordedRequest request) throws Exception {
		String form = request.getBody().readUtf8();
		for (String pair : form.split("&")) {
			if (pair.startsWith("ht=")) {
				// substring(3) drops "ht=", and the value is URL-decoded as UTF-8 before parsing.
				return new JSONObject(URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8.name()));
			}
		}
		throw new AssertionError("no ht field in " + form);
	}

	/** Runs the main looper for a while: for answers that should change nothing. */
	public static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition holds only once the time has passed, so the looper keeps being idled until
		// then.
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper until the condition holds: async answers arrive on the main thread. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 10 seconds in all, with a 10 ms sleep between rounds so background threads can post
		// their results.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The condition is checked after each idle, so the looper runs at least once even if
			// it already holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the main thread");
			}
			Thread.sleep(10);
		}
	}
}
