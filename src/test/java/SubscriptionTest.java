/*
 * Launches SubscriptionServer as a separate JVM on a free loopback port, then starts the game with
 * Subscription-URL pointing at it. It follows the subscription canvas from the request to the
 * refusal screen, and then to the program's end on #; the After method kills the server process.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** Job 1: with Subscription-URL set, the check asks the server, which refuses, and # ends the program. */
public class SubscriptionTest {
	Process server;

	@Test
	public void refusedSubscriptionShowsInvalidAndPoundEnds() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// Passing a .java file straight to the java launcher relies on the JDK's single-file
		// source mode.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SubscriptionServer.java", "" + port).start();
		// Blocks until the server prints its first line, so the game never connects before the
		// socket is bound.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("listening"));

		Emulator.start(Emulator.descriptorWith("Subscription-URL: http://127.0.0.1:" + port + "/check"));
		assertTrue(Emulator.display().getCurrent() instanceof SubscriptionCanvas);
		Emulator.waitUntil("the server's answer", 5000, new Emulator.Condition() { public boolean holds() { return SubscriptionCanvas.state == 2; } });
		assertFalse(SubscriptionCanvas.valid);
		// A lit pixel at (130, 200) of the current frame is the sign, taken by this test, that the
		// refusal text has been drawn.
		Emulator.waitUntil("Invalid subscription ... #Exit", 5000, new Emulator.Condition() { public boolean holds() { return Emulator.frame() != null && Emulator.hasLitPixel(Emulator.frame(), 130, 200); } });
		// The canvas appends "?&p=" and a value to the descriptor's URL before requesting it.
		assertTrue(SubscriptionCanvas.url.startsWith("http://127.0.0.1:" + port + "/check?&p="));
		assertNull("the game does not start", GameCanvas.instance);
		// no release: the program may end before one could be sent
		Emulator.display().keyPressed(Emulator.POUND);
		Emulator.waitUntil("the program's end", 10000, new Emulator.Condition() { public boolean holds() { return Emulator.ended(); } });
	}

	@After
	public void stopServer() {
		// server stays null if the test failed before the process was launched.
		if (server != null) server.destroy();
	}
}
