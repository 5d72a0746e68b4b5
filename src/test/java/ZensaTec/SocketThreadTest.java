/*
 * Starts one SocketThread on port 3344 and tests it over plain TCP sockets, one line per message.
 * The test class acts as both the ServerInterface and the listener passed to the SocketThread
 * constructor, and a second listener is attached afterwards. Events from each listener go into
 * their own queue, so a test can check that both fired. One server serves every test, so the tests
 * share its state and the queues.
 */
package ZensaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

// Plays the embedding program: hands in its ServerInterface and listener, and talks to port 3344.
public class SocketThreadTest implements ServerInterface, PropertyChangeListener {

	private static final JSONObject cats = new JSONObject();
	/**
	 * Static, because JUnit makes a new instance per test, but events arrive through the one
	 * caller built in startServer.
	 */
	private static final BlockingQueue<PropertyChangeEvent> forms = new LinkedBlockingQueue<>();
	/**
	 * Filled only through addPropertyChangeListener, separate from the constructor's listener.
	 */
	private static final BlockingQueue<PropertyChangeEvent> addedForms = new LinkedBlockingQueue<>();

	@Override
	public JSONObject getCats() {
		return cats;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		forms.add(evt);
	}

	@SuppressWarnings("unchecked")
	@BeforeClass
	public static void startServer() throws Exception {
		cats.put("value", "cats");
		cats.put("cats", "Food");
		SocketThreadTest caller = new SocketThreadTest();
		SocketThread server = new SocketThread(caller, caller);
		server.addPropertyChangeListener(addedForms::add);
		// Daemon thread, so a start() that blocks forever does not keep the JVM alive after the
		// tests.
		Thread t = new Thread(server::start);
		t.setDaemon(true);
		t.start();
		for (int tries = 0;; tries++) {
			try (Socket probe = connect()) {
				return;
			} catch (IOException e) {
				// Gives up after 101 failed probes 100 ms apart, about ten seconds, and rethrows
				// the last connect error.
				if (tries == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", 3344);
		// A missing reply makes readLine throw after five seconds instead of hanging the suite.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static BufferedReader in(Socket socket) throws IOException {
		return new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	private static PrintStream out(Socket socket) throws IOException {
		// Autoflush sends each println at once; without it the server would wait on buffered data.
		return new PrintStream(socket.getOutputStream(), true);
	}

	@Test
	public void initialConnectionGetsCatsAndOtherLinesNothing() throws Exception {
		try (Socket socket = connect()) {
			out(socket).println("hello");
			out(socket).println("initialConnection");
			// Expecting cats as the very first line shows that "hello" produced no reply.
			assertEquals(cats.toJSONString(), in(socket).readLine());
		}
	}

	@Test
	public void formIsAnsweredAndHandedToBothListeners() throws Exception {
		String form = "{\"no\":1,\"name\":\"Ana\"}";
		try (Socket socket = connect()) {
			out(socket).println(form);
			JSONParser parser = new JSONParser();
			// Both sides are parsed, so key order in the reply does not matter.
			assertEquals(parser.parse("{\"value\":\"msg\",\"msg\":\"Recieved!\"}"), parser.parse(in(socket).readLine()));
			for (BlockingQueue<PropertyChangeEvent> queue : Arrays.asList(forms, addedForms)) {
				PropertyChangeEvent evt = queue.poll(5, TimeUnit.SECONDS);
				assertEquals("cat", evt.getPropertyName());
				assertEquals(parser.parse(form), evt.getNewValue());
			}
		}
	}

	@Test
	public void dotEndsTheSession() throws Exception {
		try (Socket socket = connect()) {
			BufferedReader in = in(socket);
			out(socket).println(".");
			assertEquals("Overall message is:", in.readLine());
			// Null means the server closed the connection after its closing line.
			assertNull(in.readLine());
		}
	}

	@Test
	public void malformedFormFiresNothingAndServerGoesOn() throws Exception {
		try (Socket bad = connect(); Socket good = connect()) {
			out(bad).println("{\"no\":");
			out(good).println("initialConnection");
			assertEquals(cats.toJSONString(), in(good).readLine());
			assertNull(forms.poll(1, TimeUnit.SECONDS));
			// Zero wait is enough here, since the one-second poll above already gave any event
			// time to arrive.
			assertNull(addedForms.poll(0, TimeUnit.SECONDS));
		}
	}
}
