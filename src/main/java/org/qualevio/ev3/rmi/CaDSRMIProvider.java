/*
 * Exposes an EV3 gripper's grab/release, vertical moves and horizontal moves as three remote
 * servants, each served by a skeleton on its own thread under the same ID, host and port. A move
 * call stores a target percent in static shared fields and starts the motor in one direction. A
 * status listener reads GRIPPER_INFO messages, records the current position and stops that axis
 * once the position reaches or passes the target. main reads flag/value pairs, builds the provider
 * and runs it on a thread whose run starts the middleware and then tears down all three servants.
 */
package org.qualevio.ev3.rmi;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import evneVel.IDLCaDSEV3RMIMoveGrapperSkeleton;
import evneVel.IDLCaDSEV3RMIMoveHorizontallySkeleton;
import evneVel.IDLCaDSEV3RMIMoveVerticalSkeleton;

import lejos.utility.Delay;

import org.qualevio.ev3.middeware.CaDSBase;
import org.qualevio.ev3.middeware.CaDSEV3StudentImplementation;
import org.qualevio.ev3.middeware.ICaDSGripperFeedBack;
import org.qualevio.ev3.middeware.ICaDsEV3StatusListener;
import org.json.simple.JSONObject;

public class CaDSRMIProvider implements Runnable {
	CaDSBase base = null;
	CaDSEV3StudentImplementation call = null;
	

	/**
	 * Chooses the middleware mode in run; the constructor always overwrites this default.
	 */
	private int kind = CaDSBase.SIMULATION;
	/**
	 * Static, so these servants are shared by every provider instance, and run tears down
	 * whichever were created last.
	 */
	private static MyGripperMiddlewareImplementationMoveGrapper g = null;
	private static MyGripperMiddlewareImplementationMoveVertical v = null;
	private static MyGripperMiddlewareImplementationMoveHorizontally h = null;

	/**
	 * Target and current positions in percent, static and shared. Targets start at 0 and currents
	 * at 1, so a first move to 0 is treated as a move downward or rightward.
	 */
	private static int vT = 0;
	private static int hT = 0;
	private static int vC = 1;
	private static int hC = 1;

	public synchronized void setVTargetPercent(int _vT) {
		this.vT = _vT;
	}

	public synchronized int getVTargetPercent() {
		return this.vT;
	}

	public synchronized void setHTargetPercent(int _hT) {
		this.hT = _hT;
	}

	public synchronized int getHTargetPercent() {
		return this.hT;
	}

	public synchronized int getHCurrPercent() {
		return this.hC;
	}

	public synchronized int getVCurrPercent() {
		return this.vC;
	}

	/**
	 * One class serves as both the status listener and the feedback sink for the student
	 * implementation; it only reacts to status messages.
	 */
	protected class MyGripperMiddlewareImplementationMoveGrapperListener implements ICaDsEV3StatusListener, ICaDSGripperFeedBack {
		private CaDSRMIProvider p = null;

		MyGripperMiddlewareImplementationMoveGrapperListener(CaDSRMIProvider _p) {
			p = _p;
		}

		/**
		 * The direction is inferred by comparing the new angle with the previous position. Rising:
		 * stop once target <= current. Falling or unchanged: stop once target >= current. Example:
		 * vC 40, target 60, angle 65 gives rising, vC becomes 65, 60 <= 65, so stop_v is called.
		 */
		private void doGripperInfo(JSONObject j) {
			switch ((String) j.get("state")) {
			case "vertical": {
				boolean mirror_stop_mark = false;
				// json-simple holds JSON integers as Long, so the value is unboxed as long and
				// narrowed to int.
				long angle = (long) j.get("angle");

				if (p.getVCurrPercent() < (int) angle) {
					mirror_stop_mark = true;
				}

				int old_postion = p.getVCurrPercent();

				// The position is stored before any check, so it stays current even when the
				// method returns early.
				vC = (int) angle;

				// If the previous position already equalled the target, no stop is sent.
				if (p.getVTargetPercent() == old_postion) {
					return;
				}

				if (mirror_stop_mark) {
					if (p.getVTargetPercent() <= p.getVCurrPercent()) {
						// Now in target range
						if (old_postion == (int) angle) {
							return;
						}

						// Reached only when the angle actually changed, so repeated equal reports
						// don't send repeated stops.
						p.getCaDSEV3StudentImplementation().stop_v();
					}
				} else {
					if (p.getVTargetPercent() >= p.getVCurrPercent()) {
						// Now in target range
						if (old_postion == (int) angle) {
							return;
						}

						p.getCaDSEV3StudentImplementation().stop_v();
					}
				}
			}
			break;
			// Mirrors the vertical case for the horizontal axis, using hC and stop_h.
			case "horizontally": {
				long angle = (long) j.get("angle");
				boolean mirror_stop_mark = false;

				int old_postion = p.getHCurrPercent();

				if (p.getHCurrPercent() < (int) angle) {
					mirror_stop_mark = true;
				}
				hC = (int) angle;

				if (p.getHTargetPercent() == old_postion) {
					// Already target position (first match)
					return;
				}

				if (mirror_stop_mark) {
					if (p.getHTargetPercent() <= p.getHCurrPercent()) {
						// Now in target range
						if (old_postion == (int) angle) {
							return;
						}

						p.getCaDSEV3StudentImplementation().stop_h();
					}
				} else {
					if (p.getHTargetPercent() >= p.getHCurrPercent()) {
						// Now in target range
						if (old_postion == (int) angle) {
							return;
						}

						p.getCaDSEV3StudentImplementation().stop_h();
					}
				}
			}
			break;
			}
		}

		@Override
		public synchronized void onStatusMessage(JSONObject j) {
			// Any type other than GRIPPER_INFO is ignored.
			switch ((String) j.get("type")) {
			// New information from gripper
			case "GRIPPER_INFO": {
				doGripperInfo(j);
			}
			break;
			}
		}

		@Override
		public synchronized void giveFeedbackByJSonTo(JSONObject data) {
			// Nothing to do here
		}
	}

	private class MyGripperMiddlewareImplementationMoveGrapper implements IIDLCaDSEV3RMIMoveGrapper {
		CaDSRMIProvider p = null;
		IDLCaDSEV3RMIMoveGrapperSkeleton g = null;

		/**
		 * The skeleton is bound and its thread started inside the constructor, so remote calls can
		 * arrive as soon as this returns.
		 */
		public MyGripperMiddlewareImplementationMoveGrapper(CaDSRMIProvider _p, String aID, String _nhost, int _port) {
			p = _p;

			g = new IDLCaDSEV3RMIMoveGrapperSkeleton(this);
			g.rebind(aID, _nhost, _port);

			// Start skeleton in own thread
			Thread skeleton = new Thread(g);
			skeleton.start();
		}

		/**
		 * Each servant's teardown stops its own skeleton and also tears down the shared student
		 * implementation.
		 */
		public void teardown() {
			g.teardown();
			p.getCaDSEV3StudentImplementation().teardown();
		}

		@Override
		public void grap(int id) {
			p.getCaDSEV3StudentImplementation().doGrap();
		}

		@Override
		public void release(int id) {
			p.getCaDSEV3StudentImplementation().doRelease();
		}
	}

	private class MyGripperMiddlewareImplementationMoveHorizontally implements IIDLCaDSEV3RMIMoveHorizontally {
		CaDSRMIProvider p = null;
		IDLCaDSEV3RMIMoveHorizontallySkeleton h = null;
		MyGripperMiddlewareImplementationMoveGrapperListener l = null;

		public MyGripperMiddlewareImplementationMoveHorizontally(CaDSRMIProvider _p, String aID, MyGripperMiddlewareImplementationMoveGrapperListener _l, String _nhost,
				int _port) {
			p = _p;
			l = _l;
			h = new IDLCaDSEV3RMIMoveHorizontallySkeleton(this);
			h.rebind(aID, _nhost, _port);

			// Start skeleton in own thread
			Thread skeleton = new Thread(h);
			skeleton.start();
		}

		public void teardown() {
			h.teardown();
			p.getCaDSEV3StudentImplementation().teardown();
		}

		@Override
		public void moveMoveHorizontallyToDegree(int id, int percent) {
			p.setHTargetPercent(percent);

			if (p.getHCurrPercent() > percent) {
				p.getCaDSEV3StudentImplementation().moveRight();
			} else if (p.getHCurrPercent() < percent) {
				p.getCaDSEV3StudentImplementation().moveLeft();
			}
		}

		@Override
		public void stop(int id) {
			p.getCaDSEV3StudentImplementation().stop_h();
		}
	}

	private class MyGripperMiddlewareImplementationMoveVertical implements IIDLCaDSEV3RMIMoveVertical {
		CaDSRMIProvider p = null;
		IDLCaDSEV3RMIMoveVerticalSkeleton v = null;
		MyGripperMiddlewareImplementationMoveGrapperListener l;

		public MyGripperMiddlewareImplementationMoveVertical(CaDSRMIProvider _p, String aID, MyGripperMiddlewareImplementationMoveGrapperListener _l, String _nhost, int _port) {
			p = _p;
			l = _l;
			v = new IDLCaDSEV3RMIMoveVerticalSkeleton(this);
			v.rebind(aID, _nhost, _port);

			// Start skeleton in own thread
			Thread skeleton = new Thread(v);
			skeleton.start();
		}

		public void teardown() {
			v.teardown();
			p.getCaDSEV3StudentImplementation().teardown();
		}

		@Override
		public void moveVerticalToDegree(int id, int percent) {
			p.setVTargetPercent(percent);

			if (p.getVCurrPercent() > percent) {
				p.getCaDSEV3StudentImplementation().moveDown();
			} else if (p.getVCurrPercent() < percent) {
				p.getCaDSEV3StudentImplementation().moveUP();
			}
		}

		@Override
		public void stop(int id) {
			p.getCaDSEV3StudentImplementation().stop_v();
		}

	}

	/**
	 * The local base shadows the field, so the field stays null. The same listener instance is
	 * passed as both status listener and feedback handler.
	 */
	public CaDSRMIProvider(String aID, int _kind, String nhost, int port) {

		CaDSBase base = new CaDSBase();
		kind = _kind;
		MyGripperMiddlewareImplementationMoveGrapperListener l = new MyGripperMiddlewareImplementationMoveGrapperListener(this);
		call = new CaDSEV3StudentImplementation(base, l, l);
		// Wait for gripper initialization and ready...
		System.out.print("[INFO] Wait for gripper");
		// Polls every 50 ms for as long as getEVGripper returns non-null, printing a dot each
		// time.
		while (base.getEVGripper() != null) {
			Delay.msDelay(50);
			System.out.print(".");
		}
		System.out.print("\n");

		// Create implementation
		g = new MyGripperMiddlewareImplementationMoveGrapper(this, aID, nhost, port);
		// The vertical and horizontal servants receive the listener but never call it.
		v = new MyGripperMiddlewareImplementationMoveVertical(this, aID, l, nhost, port);
		h = new MyGripperMiddlewareImplementationMoveHorizontally(this, aID, l, nhost, port);
	}

	/**
	 * Blocks in CaDSBase.start with a new listener, separate from the one given to the student
	 * implementation. An unsupported kind exits the process with -1. Start exceptions are printed,
	 * and the servants are torn down in every case that returns.
	 */
	public void run() {
		try {
			switch (this.kind) {
			case CaDSBase.SIMULATION:
				CaDSBase.start(CaDSBase.SIMULATION, new MyGripperMiddlewareImplementationMoveGrapperListener(this));
				break;

			case CaDSBase.REAL:
				CaDSBase.start(CaDSBase.REAL, new MyGripperMiddlewareImplementationMoveGrapperListener(this));
				break;

			default:
				System.err.println("[ERROR] Middleware Type not supported");
				System.exit(-1);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleanup rmi skeleton
		g.teardown();
		v.teardown();
		h.teardown();
	}

	public synchronized CaDSEV3StudentImplementation getCaDSEV3StudentImplementation() {
		return call;
	}

	/**
	 * Defaults are REAL mode, ID "Default", the fixed host shown and port 4096. The help text
	 * lists defaults that differ from these values.
	 */
	public static void main(String[] args) {
		int kind = CaDSBase.REAL;
		String aID = "Default";
		String nhost = "10.0.1.10";
		int port = 4096;

		int args_cnt = 0;

		try {
			// Parameter mode
			System.out.println("[INFO] Prepare for parameter set (use -help for help)");

			// Check Parameter/Parameter count
			if (args.length % 2 == 1) {
				System.err.println("[ERROR] Invalid parameter set");
			}

			// A single argument, including a lone -help, is ignored.
			if (args.length > 1) {
				// Read through parameter
				if (args[args_cnt].equals("-help")) {
					// Print all possible parameters
					System.out.println("Help:");
					System.out.println("-h - Set the hostname for nameserver <default: \"localhost\">");
					System.out.println("-p - Set the port for nameserver <default: \"4096\">");
					System.out.println("-ID - Set the ID/Name of Server <default: \"Default\">");
					System.out.println("-S - Set kind of instance:  true=Simulation  <default: \"false\">");
				}
				// -help is printed only when it comes first; the loop then treats it as an unknown
				// flag paired with the next argument.
				do {
					switch (args[args_cnt]) {
					case "-S": {
						// Only "true" (any case) selects SIMULATION. Any other value
						// leaves kind at REAL.
						boolean bkind = Boolean.valueOf(args[args_cnt + 1]);

						if (bkind) {
							kind = CaDSBase.SIMULATION;
						}

						// Printed for any -S value, even when kind stays REAL.
						System.out.println("[INFO] Run in simulation mode");
					}
						break;

					case "-h":
						nhost = args[args_cnt + 1];
						System.out.println("[INFO] Use host " + nhost);
						break;

					case "-p":
						// A non-numeric port throws NumberFormatException, which the outer catch
						// prints, and no provider starts.
						port = Integer.valueOf(args[args_cnt + 1]);
						System.out.println("[INFO] Use port " + port);
						break;

					// Set ID/name
					case "-ID":
						aID = args[args_cnt + 1];
						System.out.println("[INFO] Use ID " + aID);

						break;

					default:
						System.err.println("[ERROR] Unknow Parameter" + args[args_cnt] + args[args_cnt + 1]);
						break;
					}

					args_cnt += 2;
				} while (args_cnt != args.length);
			}

			// The constructor, including the gripper wait and skeleton binding, runs on the main
			// thread before run starts.
			Thread app = new Thread(new CaDSRMIProvider(aID, kind, nhost, port));

			app.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
