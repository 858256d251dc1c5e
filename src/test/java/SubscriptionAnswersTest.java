/*
 * Calls SubscriptionCanvas.checkSubscription against a local HTTP server that returns a chosen
 * body, and against a port with nothing listening on it.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The subscription check counts only the valid code; every other answer, or none, is refused. */
public class SubscriptionAnswersTest {
	@BeforeClass
	public static void device() {
		Emulator.deviceOnly();
	}

	/**
	 * Binds port 0, so the system picks a free loopback port. Every path then gets status 200 with
	 * the given body, and the returned URL carries the same "/check?&p=1" shape the game builds.
	 */
	static String answering(final String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().close();
				// body.length() equals the byte count only for single-byte characters, and the
				// bodies used here are ASCII.
				exchange.sendResponseHeaders(200, body.length());
				exchange.getResponseBody().write(body.getBytes());
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/check?&p=1";
	}

	@Test
	public void refusesXAnyOtherBodyAndNoServer() throws Exception {
		assertFalse(SubscriptionCanvas.checkSubscription(answering("X")));
		// A body that looks like a code but is not the valid one is refused as well.
		assertFalse(SubscriptionCanvas.checkSubscription(answering("S20500102")));
		// Binding and then closing port 0 yields a port that is very likely unused, so the later
		// connection is refused.
		ServerSocket probe = new ServerSocket(0);
		int closedPort = probe.getLocalPort();
		probe.close();
		try {
			// Only an IOException passes this test: returning false reaches fail(), and returning
			// true trips the assertion.
			assertFalse(SubscriptionCanvas.checkSubscription("http://127.0.0.1:" + closedPort + "/check?&p=1"));
			fail("no server answers");
		} catch (IOException expected) {
		}
	}
}
