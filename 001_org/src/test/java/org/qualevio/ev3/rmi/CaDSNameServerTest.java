package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONObject;
import org.junit.Test;

public class CaDSNameServerTest {

	@Test
	public void rebindResolveServicesAndBye() throws Exception {
		int port = NameServerFixture.start();
		NameServerFixture.ask(port, "{\"Type\":\"rebind\",\"ObjectName\":\"Obj_Svc\",\"Service\":\"Svc\","
				+ "\"Function\":\"stop\",\"ID\":1,\"ObjectPort\":5123,\"Function_1parameter_0\":\"int\"}");

		JSONObject resolved = NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"Obj_Svc\"}");
		assertEquals("OK", resolved.get("State"));
		assertEquals(5123L, resolved.get("Port"));
		assertTrue(((String) resolved.get("Host")).length() > 0);
		assertEquals("int", resolved.get("Function_0parameter_0"));

		assertEquals("NOK", NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"Nobody\"}").get("State"));
		assertTrue(NameServerFixture.ask(port, "{\"Type\":\"services\"}").containsValue("Svc"));

		NameServerFixture.ask(port, "{\"Type\":\"bye\",\"ObjectName\":\"Svc\"}");
		assertFalse(NameServerFixture.ask(port, "{\"Type\":\"services\"}").containsValue("Svc"));
		assertEquals("NOK", NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"Obj_Svc\"}").get("State"));
	}
}
