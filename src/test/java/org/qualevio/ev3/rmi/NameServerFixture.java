/*
 * Starts a name server on a free port in a daemon thread and returns once that port accepts
 * connections. ask sends one JSON line on a new connection and parses the single reply line, or
 * returns null if none comes. awaitObject repeats a resolve until it reports OK.
 */
package org.qualevio.ev3.rmi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.qualevio.ev3.Await;

/** Starts a CaDSNameServer on a free port and talks to it one JSON line at a time. */
public class NameServerFixture {

	public static int start() throws Exception {
		// Starts at a random port from 20000 to 29999 and steps up until a ServerSocket can bind
		// one.
		int port = 20000 + (int) (Math.random() * 10000);
		while (!free(port)) {
			port++;
		}
		final int p = port;
		Thread t = new Thread(() -> {
			try {
				// Runs on a daemon thread so it does not keep the JVM alive; a startup error is
				// only printed, and the polling below then times out.
				new CaDSNameServer(p).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// Tries up to 100 times, 50 ms apart, until a connection succeeds, then throws.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return port;
			} catch (Exception notYet) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("name server did not start");
	}

	static boolean free(int port) {
		try (ServerSocket probe = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses one connection per request; a reply of null means the server closed without answering.
	 */
	public static JSONObject ask(int port, String line) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
			String reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			return reply == null ? null : (JSONObject) new JSONParser().parse(reply);
		}
	}

	/** Waits until the name server resolves the object. */
	public static void awaitObject(int port, String objectName) throws Exception {
		// Repeats the resolve until the name server answers with State "OK".
		Await.until(objectName + " registered", 30,
				() -> "OK".equals(ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"" + objectName + "\"}").get("State")));
	}
}
