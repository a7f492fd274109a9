/*
 * Checks that ending a service plan and asking for a refund, both carrying bank details and a
 * password, reach the mock server only through a CONNECT tunnel upgraded to TLS. send queues the
 * tunnel and the answer, runs the manager call and waits for its handler. take then reads the
 * recorded CONNECT and the tunnelled request in that order and returns the JSON body that was
 * sent.
 */
package com.valbedor.heartmark.business;

import static org.junit.Assert.*;

import android.content.Context;

import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.application.AppContext;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** End of service and refund: bank details and password go over the encrypted path. */
@RunWith(RobolectricTestRunner.class)
public class PatientManagerEncryptedTest {

	@Rule
	public ServiceRule service = new ServiceRule(true);

	private final PatientManager pm = PatientManager.getInstance();

	@Test
	public void endServiceAndRefundOverHttps() throws Exception {
		Context ctx = AppContext.getAppContext();
		Got<JSONObject> ended = send("{'refund_amount':'30.00'}",
				g -> pm.terminalService(ctx, "7", "1001", "工行", "6222", "张三", new JSONArray(List.of(1)), "无效", "pw", g));
		JSONObject body = take("/health_service/v1/patient/patient_plan/unsub");
		assertEquals("6222", body.getString("bank_account_number"));
		assertEquals("pw", body.getString("password"));
		assertEquals("[1]", body.getJSONArray("reason_codes").toString());
		assertEquals("30.00", ended.data.getString("refund_amount"));

		Got<JSONObject> refund = send("{'withdrew_order_id':'w1'}",
				g -> pm.patientRefundService(ctx, "30.00", "w1", "1001", "工行", "6222", "张三", "pw", g));
		body = take("/health_service/v1/patient/refund");
		assertEquals("30.00", body.getString("back_amount"));
		assertEquals("pw", body.getString("password"));
		assertEquals("w1", refund.data.getString("withdrew_order_id"));
	}

	private <T> Got<T> send(String msgData,
			java.util.function.Consumer<Got<T>> request) throws Exception {
		// Answers the CONNECT; MockWebServer then switches the socket to TLS, which is what gives
		// the next recorded request a handshake.
		service.server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
		// Closing the connection after this answer makes the following exchange open a new tunnel,
		// so take sees a fresh CONNECT for the refund as well.
		service.server.enqueue(new MockResponse().setBody(PatientManagerTest.v1(msgData))
				.setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
		Got<T> got = new Got<>();
		request.accept(got);
		ServiceRule.idleUntil(() -> got.called());
		return got;
	}

	/** The request through the tunnel: encrypted, to the given path; its JSON body. */
	private JSONObject take(String path) throws Exception {
		// The CONNECT must be recorded before the request it carries, and a non-null handshake
		// shows that request went over TLS.
		assertTrue(service.takeRequest().getRequestLine().startsWith("CONNECT api.service.example.com:443"));
		RecordedRequest req = service.takeRequest();
		assertNotNull(req.getHandshake());
		assertEquals(path, req.getPath());
		return ServiceRule.v1Body(req);
	}
}
