/*
 * Runs the generated skeletons of the three remote objects against the name server and calls them
 * through stubs from the broker. The tests check that a stub reaches only its own skeleton's
 * implementation, that reset connections do not stop a skeleton, that teardown ends the service
 * thread, and that failures, including a reply that never comes, raise at the stub. A last test
 * checks that the consumer resolves its moving objects again after a failed stop.
 */
package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;
import zenviTec.IDLCaDSEV3RMIMoveGrapperStub;
import evneVel.IDLCaDSEV3RMIMoveGrapperSkeleton;
import evneVel.IDLCaDSEV3RMIMoveHorizontallySkeleton;
import evneVel.IDLCaDSEV3RMIMoveVerticalSkeleton;

/** Skeletons and stubs of the three remote objects, talking through the name server. */
public class CaDSRMIRemoteObjectTest {

	static int port;

	@BeforeClass
	public static void nameServer() throws Exception {
		port = NameServerFixture.start();
	}

	/**
	 * Counts every call; when fail is set each call throws after being counted, and release goes
	 * through grap, so both behave the same.
	 */
	static class Grapper implements IIDLCaDSEV3RMIMoveGrapper {
		final AtomicInteger calls = new AtomicInteger();
		boolean fail;

		public void grap(int index) {
			calls.incrementAndGet();
			if (fail) {
				throw new IllegalStateException("motor stalled");
			}
		}

		public void release(int index) {
			grap(index);
		}
	}

	/**
	 * Both moves throw and stop does nothing, so one skeleton serves both a failing call and a
	 * succeeding one.
	 */
	static class Mover implements IIDLCaDSEV3RMIMoveHorizontally, IIDLCaDSEV3RMIMoveVertical {
		public void moveMoveHorizontallyToDegree(int motor, int degree) {
			throw new IllegalStateException("motor stalled");
		}

		public void moveVerticalToDegree(int motor, int degree) {
			throw new IllegalStateException("motor stalled");
		}

		public void stop(int motor) {
		}
	}

	/**
	 * Registers the skeleton under the given ID on the shared name server, then calls run.
	 */
	static IDLCaDSEV3RMIMoveGrapperSkeleton grapper(String id, IIDLCaDSEV3RMIMoveGrapper impl) {
		IDLCaDSEV3RMIMoveGrapperSkeleton s = new IDLCaDSEV3RMIMoveGrapperSkeleton(impl);
		s.rebind(id, "localhost", port);
		s.run();
		return s;
	}

	/**
	 * A new broker for each call, so every resolve asks the name server again.
	 */
	static Object resolve(String id, String object) {
		return new CaDSGrapperBroker("localhost", port).resolve(id, object);
	}

	@Test
	public void eachSkeletonServesOnlyItsOwnImplementation() throws Exception {
		Grapper a = new Grapper();
		Grapper b = new Grapper();
		grapper("A", a);
		grapper("B", b);
		IIDLCaDSEV3RMIMoveGrapper stub = (IIDLCaDSEV3RMIMoveGrapper) resolve("A", "IDLCaDSEV3RMIMoveGrapper");
		for (int i = 0; i < 10; i++) {
			stub.grap(i);
		}
		// Ten calls through A's stub reach A only; B stays at zero.
		assertEquals(10, a.calls.get());
		assertEquals(0, b.calls.get());
	}

	@Test(timeout = 20000)
	public void aClientThatResetsLeavesTheSkeletonsServing() throws Exception {
		Grapper g = new Grapper();
		grapper("Reset", g);
		IDLCaDSEV3RMIMoveHorizontallySkeleton h = new IDLCaDSEV3RMIMoveHorizontallySkeleton(new Mover());
		h.rebind("Reset", "localhost", port);
		h.run();
		for (String object : new String[] { "IDLCaDSEV3RMIMoveGrapper", "IDLCaDSEV3RMIMoveHorizontally" }) {
			JSONObject where = NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"" + object + "_Reset\"}");
			// Each skeleton gets half a request and then a reset close; the working calls after
			// the loop show that both still serve.
			Socket s = new Socket("localhost", (int) (long) (Long) where.get("Port"));
			s.getOutputStream().write("{\"Type\":\"Req".getBytes());
			s.setSoLinger(true, 0);
			s.close();
			Thread.sleep(200);
		}
		((IIDLCaDSEV3RMIMoveGrapper) resolve("Reset", "IDLCaDSEV3RMIMoveGrapper")).grap(1);
		assertEquals(1, g.calls.get());
		((IIDLCaDSEV3RMIMoveHorizontally) resolve("Reset", "IDLCaDSEV3RMIMoveHorizontally")).stop(1);
	}

	@Test
	public void teardownEndsTheServiceThreads() throws Exception {
		Object[] skeletons = { new IDLCaDSEV3RMIMoveHorizontallySkeleton(new Mover()), new IDLCaDSEV3RMIMoveVerticalSkeleton(new Mover()) };
		for (Object s : skeletons) {
			((Runnable) s).run();
			Field service = s.getClass().getDeclaredField("skeleton_service");
			service.setAccessible(true);
			Thread t = (Thread) service.get(s);
			Thread.sleep(300);
			s.getClass().getMethod("teardown").invoke(s);
			t.join(2000);
			assertFalse(s.getClass().getSimpleName(), t.isAlive());
		}
	}

	@Test
	public void remoteFailuresRaiseAtTheStub() throws Exception {
		Grapper g = new Grapper();
		g.fail = true;
		grapper("Fail", g);
		IDLCaDSEV3RMIMoveHorizontallySkeleton h = new IDLCaDSEV3RMIMoveHorizontallySkeleton(new Mover());
		h.rebind("Fail", "localhost", port);
		h.run();
		IDLCaDSEV3RMIMoveVerticalSkeleton v = new IDLCaDSEV3RMIMoveVerticalSkeleton(new Mover());
		v.rebind("Fail", "localhost", port);
		v.run();

		IIDLCaDSEV3RMIMoveGrapper gs = (IIDLCaDSEV3RMIMoveGrapper) resolve("Fail", "IDLCaDSEV3RMIMoveGrapper");
		IIDLCaDSEV3RMIMoveHorizontally hs = (IIDLCaDSEV3RMIMoveHorizontally) resolve("Fail", "IDLCaDSEV3RMIMoveHorizontally");
		IIDLCaDSEV3RMIMoveVertical vs = (IIDLCaDSEV3RMIMoveVertical) resolve("Fail", "IDLCaDSEV3RMIMoveVertical");
		raises(() -> gs.grap(1));
		raises(() -> hs.moveMoveHorizontallyToDegree(1, 50));
		raises(() -> vs.moveVerticalToDegree(1, 50));
		// stop succeeds on Mover, and nothing fails when it returns normally, so a good reply is
		// not reported as an error.
		hs.stop(1);

		// a server that takes the request and closes without a reply
		try (ServerSocket mute = new ServerSocket(0)) {
			Thread closer = new Thread(() -> {
				try {
					while (true) {
						Socket s = mute.accept();
						s.getInputStream().read();
						s.close();
					}
				} catch (Exception closed) {
				}
			});
			closer.setDaemon(true);
			closer.start();
			JSONObject where = new JSONObject();
			where.put("Host", "localhost");
			where.put("Port", (long) mute.getLocalPort());
			IDLCaDSEV3RMIMoveGrapperStub stub = new IDLCaDSEV3RMIMoveGrapperStub(where);
			raises(() -> stub.release(1));
		}
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes on any Exception; a normal return fails the test.
	 */
	static void raises(Call call) {
		try {
			call.run();
		} catch (Exception expected) {
			return;
		}
		fail("the remote failure was reported as success");
	}

	@Test
	public void aFailedStopResolvesTheMovingObjectsAgain() throws Exception {
		Mover m = new Mover();
		CaDSRMIConsumer consumer = new CaDSRMIConsumer("Stale", "localhost", port);
		// The consumer's stubs point at this ServerSocket's port, which is closed when the block
		// ends, so stop cannot reach them.
		try (ServerSocket gone = new ServerSocket(0)) {
			for (String object : new String[] { "IDLCaDSEV3RMIMoveHorizontally", "IDLCaDSEV3RMIMoveVertical" }) {
				NameServerFixture.ask(port, "{\"Type\":\"rebind\",\"ObjectName\":\"" + object + "_Stale\",\"Service\":\"Stale\","
						+ "\"Function\":\"stop\",\"ID\":1,\"ObjectPort\":" + gone.getLocalPort() + ",\"Function_1parameter_0\":\"int\"}");
			}
			consumer.horizontally = (IIDLCaDSEV3RMIMoveHorizontally) resolve("Stale", "IDLCaDSEV3RMIMoveHorizontally");
			consumer.vertical = (IIDLCaDSEV3RMIMoveVertical) resolve("Stale", "IDLCaDSEV3RMIMoveVertical");
		}
		IIDLCaDSEV3RMIMoveHorizontally staleH = consumer.horizontally;
		IIDLCaDSEV3RMIMoveVertical staleV = consumer.vertical;

		// the service comes back on a new port
		new IDLCaDSEV3RMIMoveHorizontallySkeleton(m).rebind("Stale", "localhost", port);
		new IDLCaDSEV3RMIMoveVerticalSkeleton(m).rebind("Stale", "localhost", port);
		consumer.stop(1);
		assertNotNull(consumer.horizontally);
		assertNotNull(consumer.vertical);
		assertNotSame(staleH, consumer.horizontally);
		assertNotSame(staleV, consumer.vertical);
	}
}
