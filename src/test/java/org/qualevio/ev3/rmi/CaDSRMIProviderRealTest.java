/*
 * Starts the provider in REAL mode on EV3BrickStandIn with an empty input stream, and waits until
 * status messages show a calibrated gripper. It then moves the vertical unit to 30 through the
 * remote stub and checks that motor B has come to rest near that target.
 */
package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.qualevio.ev3.Await;
import org.qualevio.ev3.middeware.CaDSBase;

import ev3brick.EV3BrickStandIn;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;

/** CaDSRMIProvider started REAL on the EV3 brick stand-in, driven through its remote stub. */
public class CaDSRMIProviderRealTest {

	final Map<String, Long> latest = new ConcurrentHashMap<String, Long>();

	@Test
	public void remoteMoveVerticalDrivesMotorBToTheTarget() throws Exception {
		EV3BrickStandIn.install(new ByteArrayInputStream(new byte[0]));
		CaDSBase.registerICaDsEV3StatusListener(CaDSBase.REAL, m -> latest.put((String) m.get("state"), (Long) m.get("angle")));
		int port = NameServerFixture.start();
		CaDSRMIProvider.main(new String[] { "-h", "localhost", "-p", "" + port, "-ID", "Brick" });
		// Calibration counts as done once a "grap" status has arrived; the vertical unit must then
		// read 0.
		Await.until("calibrated gripper", 30, () -> latest.containsKey("grap"));
		assertTrue(latest.get("vertical") == 0);

		IIDLCaDSEV3RMIMoveVertical vertical = (IIDLCaDSEV3RMIMoveVertical) new CaDSGrapperBroker("localhost", port).resolve("Brick",
				"IDLCaDSEV3RMIMoveVertical");
		assertNotNull(vertical);
		vertical.moveVerticalToDegree(1, 30);
		// The reading taken when the call returns must match one taken 300 ms later and lie
		// between 29 and 33, which shows that the motor stopped on target.
		long reached = latest.get("vertical");
		Thread.sleep(300);
		assertTrue("stopped at " + reached, reached == latest.get("vertical") && reached >= 29 && reached <= 33);
	}
}
