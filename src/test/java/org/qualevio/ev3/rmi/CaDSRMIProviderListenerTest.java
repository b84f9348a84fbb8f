/*
 * Checks the provider's stop orders with a recorder that counts stop_v and stop_h calls instead of
 * driving motors. One provider, built before any test, returns that recorder. Its listener is fed
 * built GRIPPER_INFO messages, and a remote stop arrives through a stub resolved by the broker.
 */
package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.qualevio.ev3.middeware.CaDSEV3StudentImplementation;

import ralraRen.IIDLCaDSEV3RMIMoveVertical;

/** The provider's stop orders: the status listener's stop rule and the remote stop. */
public class CaDSRMIProviderListenerTest {

	/**
	 * volatile because a remote stop can run on a skeleton thread; both counters are reset before
	 * each test.
	 */
	static volatile int vStops = 0;
	static volatile int hStops = 0;
	static int port;
	static CaDSRMIProvider provider;

	/**
	 * Overrides only the two stops, each just counting its calls.
	 */
	static final CaDSEV3StudentImplementation recorder = new CaDSEV3StudentImplementation(null, null, null) {
		@Override
		public void stop_v() {
			vStops++;
		}

		@Override
		public void stop_h() {
			hStops++;
		}
	};

	@BeforeClass
	public static void registerProvider() throws Exception {
		port = NameServerFixture.start();
		// Overriding getCaDSEV3StudentImplementation sends every stop the provider makes to the
		// recorder.
		provider = new CaDSRMIProvider("Rule", 1, "localhost", port) {
			@Override
			public synchronized CaDSEV3StudentImplementation getCaDSEV3StudentImplementation() {
				return recorder;
			}
		};
	}

	@Before
	public void resetStops() {
		vStops = 0;
		hStops = 0;
	}

	@SuppressWarnings("unchecked")
	static JSONObject info(String state, long angle) {
		JSONObject j = new JSONObject();
		j.put("type", "GRIPPER_INFO");
		j.put("state", state);
		j.put("angle", angle);
		return j;
	}

	@Test
	public void stopsWhenTheReadingCrossesTheTarget() throws Exception {
		// provider.new binds the inner listener to this provider, whose targets the test sets.
		CaDSRMIProvider.MyGripperMiddlewareImplementationMoveGrapperListener l = provider.new MyGripperMiddlewareImplementationMoveGrapperListener(provider);

		// rising towards 30
		provider.setVTargetPercent(30);
		l.onStatusMessage(info("vertical", 10));
		l.onStatusMessage(info("vertical", 20));
		assertEquals(0, vStops);
		// 10 and 20 are still below the target of 30; 31 passes it, so exactly one vertical stop
		// is made.
		l.onStatusMessage(info("vertical", 31));
		assertEquals(1, vStops);

		// falling towards 20
		provider.setVTargetPercent(20);
		l.onStatusMessage(info("vertical", 25));
		assertEquals(1, vStops);
		// Coming from 31, the reading 25 is still above the new target of 20; 19 passes it, giving
		// the second stop.
		l.onStatusMessage(info("vertical", 19));
		assertEquals(2, vStops);

		// already standing on the target: no stop
		provider.setVTargetPercent(19);
		l.onStatusMessage(info("vertical", 18));
		// The last reading, 19, already equals the target, so 18 does not count as crossing it.
		assertEquals(2, vStops);

		// the horizontal unit follows the same rule
		provider.setHTargetPercent(40);
		l.onStatusMessage(info("horizontally", 30));
		assertEquals(0, hStops);
		l.onStatusMessage(info("horizontally", 41));
		assertEquals(1, hStops);
		// The crossing reading of 41 is also kept as the current horizontal percent.
		assertEquals(41, provider.getHCurrPercent());
	}

	@Test
	public void remoteVerticalStopStopsTheVerticalUnit() throws Exception {
		IIDLCaDSEV3RMIMoveVertical vertical = (IIDLCaDSEV3RMIMoveVertical) new CaDSGrapperBroker("localhost", port).resolve("Rule",
				"IDLCaDSEV3RMIMoveVertical");
		// stop returns only after the call has run on the provider, so the counts can be checked
		// right away.
		vertical.stop(1); // the skeleton answers once the call has run
		assertEquals(1, vStops);
		assertEquals(0, hStops);
	}
}
