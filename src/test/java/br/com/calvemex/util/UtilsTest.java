/*
 * Tests Utils' HTTP, XML and connectivity helpers and Client.sendRequest against a local
 * HttpServer started before each test and stopped after it. The server echoes the posted form
 * inside an XML element on /xml and answers any other path with plain text. A second address
 * points at a closed port so that connection failures can be tested too. The asynchronous test
 * polls the main looper until the callback fires and records which thread it ran on.
 */
package br.com.calvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Utils utils = new Utils();
	private HttpServer server;
	private String url;

	/** Replies to /xml with the posted form inside an XML element, to anything else with plain text. */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when building url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes());
			// The & is escaped so the reply is well-formed XML. getTextContent turns it back into
			// "numero=5511999&msg=Taxi".
			byte[] reply = (exchange.getRequestURI().getPath().equals("/xml") ? "<ok>" + form.replace("&", "&amp;") + "</ok>" : "sem xml").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Binds a free port and closes it at once, so a request to the returned address normally finds
	 * nothing listening.
	 */
	private static String deadUrl() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/xml";
		}
	}

	@Test
	public void postReturnsRootOfXmlReply() throws IOException {
		List<org.apache.http.NameValuePair> pairs = Arrays.asList(
				new BasicNameValuePair("numero", "5511999"), new BasicNameValuePair("msg", "Taxi"));
		Element root = utils.getXMLHttpPost(url + "/xml", pairs);
		assertEquals("ok", root.getTagName());
		assertEquals("numero=5511999&msg=Taxi", root.getTextContent());

		// A plain-text reply and a refused connection both come back as null, not as an exception.
		assertNull(utils.getXMLHttpPost(url + "/texto", pairs));
		assertNull(utils.getXMLHttpPost(deadUrl(), pairs));
	}

	@Test
	public void failedReadsAndParsesGiveNullOrEmpty() {
		assertNull(utils.textToXML(null));
		// A document that declares an internal entity must give null, not the expanded text.
		assertNull(utils.textToXML("<!DOCTYPE ok [<!ENTITY e \"x\">]><ok>&e;</ok>"));

		HttpResponse broken = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// The body throws on the first read, so reading it gives "" and parsing it gives null.
		broken.setEntity(new InputStreamEntity(new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection lost");
			}
		}));
		assertEquals("", utils.responseToString(broken));
		assertNull(utils.responseToXML(broken));
	}

	@Test
	public void isOnlineIsTrueWithActiveNetwork() {
		// The offline branch and its warning are tested through the main screen in AppTest.
		assertTrue(utils.isOnline(RuntimeEnvironment.getApplication()));
	}

	private HttpResponse received;
	private Thread receivedOn;

	/**
	 * Polls for up to 500 × 10 ms = 5 s, idling the main looper so the posted callback can run. It
	 * stops as soon as receivedOn is set.
	 */
	private void send(String address) throws InterruptedException {
		Client.sendRequest(new HttpGet(address), response -> {
			received = response;
			receivedOn = Thread.currentThread();
		});
		for (int i = 0; i < 500 && receivedOn == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void sendRequestDeliversResponseOnCallersLooper() throws Exception {
		send(url + "/texto");
		// The test runs on the main looper's thread, so this shows the callback is delivered on
		// the caller's looper.
		assertSame(Looper.getMainLooper().getThread(), receivedOn);
		assertEquals("sem xml", utils.responseToString(received));

		// Reset so the loop waits for the second callback instead of exiting at once.
		receivedOn = null;
		send(deadUrl());
		assertNotNull(receivedOn);
		assertNull(received);
	}
}
