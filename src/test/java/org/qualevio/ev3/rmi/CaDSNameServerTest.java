/*
 * Exercises the name server through its one-line JSON protocol. A rebound object can be resolved,
 * is listed by services, and is gone after bye. Malformed or cut-off first requests get no reply
 * but leave the server accepting later connections.
 */
package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class CaDSNameServerTest {

	@Test
	public void rebindResolveServicesAndBye() throws Exception {
		int port = NameServerFixture.start();
		// The function is sent with ID 1 as Function_1parameter_0, and the resolve below expects
		// it back as Function_0parameter_0.
		NameServerFixture.ask(port, "{\"Type\":\"rebind\",\"ObjectName\":\"Obj_Svc\",\"Service\":\"Svc\","
				+ "\"Function\":\"stop\",\"ID\":1,\"ObjectPort\":5123,\"Function_1parameter_0\":\"int\"}");

		JSONObject resolved = NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"Obj_Svc\"}");
		assertEquals("OK", resolved.get("State"));
		// Numbers come back as Long, so the expected port is 5123L.
		assertEquals(5123L, resolved.get("Port"));
		assertTrue(((String) resolved.get("Host")).length() > 0);
		assertEquals("int", resolved.get("Function_0parameter_0"));

		assertEquals("NOK", NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"Nobody\"}").get("State"));
		assertTrue(NameServerFixture.ask(port, "{\"Type\":\"services\"}").containsValue("Svc"));

		// bye names the service "Svc", not the object "Obj_Svc", and the resolve below shows that
		// the object goes with it.
		NameServerFixture.ask(port, "{\"Type\":\"bye\",\"ObjectName\":\"Svc\"}");
		assertFalse(NameServerFixture.ask(port, "{\"Type\":\"services\"}").containsValue("Svc"));
		assertEquals("NOK", NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"Obj_Svc\"}").get("State"));
	}

	@Test(timeout = 20000)
	public void badOrUnansweredFirstRequestsLeaveTheServerServing() throws Exception {
		int port = NameServerFixture.start();
		try (Socket reset = new Socket("localhost", port)) {
			reset.getOutputStream().write("{\"Type\":".getBytes());
			// A linger time of 0 makes close send a reset after half a request; the sleep gives
			// the server time to hit that error.
			reset.setSoLinger(true, 0);
		}
		Thread.sleep(200);
		for (String first : new String[] { "not json", "[1]", "{\"Name\":\"x\"}", "{\"Type\":\"bye\",\"ObjectName\":\"None\"}" }) {
			// Each of these first requests, even a bye for an unknown name, gets no reply line, so
			// ask returns null.
			assertNull(first, NameServerFixture.ask(port, first));
		}
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(5000);
			new PrintWriter(s.getOutputStream(), true).println("{\"Type\":\"services\"}");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// A services request is answered with Type "rply".
			assertEquals("rply", ((JSONObject) new JSONParser().parse(in.readLine())).get("Type"));
			// the server closes the connection after its reply
			assertNull(in.readLine());
		}
	}
}
