/*
 * Connects a gripper GUI to remote robot components: the consumer implements the three move
 * interfaces and forwards each call to stubs that CaDSGrapperBroker resolves for the chosen
 * service ID. The GUI calls register first, which lists the services, picks the ID and resolves
 * the stubs; update later switches to another ID and resolves again. A failed move call triggers a
 * fresh resolve. main parses paired options and starts the FX or Swing GUI with the consumer in
 * all four roles.
 */
package org.qualevio.ev3.rmi;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import java.util.Map;

import javax.swing.SwingUtilities;

import org.qualevio.ev3.gui.CaDSGripperGUIFX;
import org.qualevio.ev3.gui.ICaDSGUIUpdater;
import org.qualevio.ev3.swing.CaDSGripperGUISwing;

public class CaDSRMIConsumer implements IIDLCaDSEV3RMIMoveGrapper,
		IIDLCaDSEV3RMIMoveHorizontally, IIDLCaDSEV3RMIMoveVertical,
		ICADSRMIComsumer {
	
	/**
	 * Static, so main tears down whichever GUI last registered with any consumer.
	 */
	static ICaDSGUIUpdater gui = null;
	IIDLCaDSEV3RMIMoveGrapper grapper = null;
	IIDLCaDSEV3RMIMoveHorizontally horizontally = null;
	IIDLCaDSEV3RMIMoveVertical vertical = null;
	CaDSGrapperBroker aBrocker = null;
	String aID = null;

	
	/**
	 * Creating the broker probes the name server and exits the process if the server is
	 * unreachable.
	 */
	public CaDSRMIConsumer(String anAID, String aHost, int aPort) {
		aBrocker = new CaDSGrapperBroker(aHost, aPort);
		aID = anAID;
	}

	@Override
	public void grap(int aSpeed) {
		if (grapper != null) {
			try {
				grapper.grap(aSpeed);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void release(int aSpeed) {
		if (grapper != null) {
			try {
				grapper.release(aSpeed);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void register(ICaDSGUIUpdater aGUI) {
		
		this.gui = aGUI;
		// Find the gripper functions in the list of services from the
		// nameserver
		Map<String, Integer> aMap = aBrocker.findGripperServices();
		String aDefaultID = null;
		String aLastID = null;
		for (Map.Entry<String, Integer> aEntry : aMap.entrySet()) {
			if (aID.equals(aEntry.getKey())) {
				aDefaultID = aEntry.getKey();
			}
			aLastID = aEntry.getKey();
			// Add service to GUI
			gui.addService(aEntry.getKey());
		}
	
		if (aDefaultID == null) {
			System.err.println("Found not default service");
			if(aLastID != null)
			{
				aID = aLastID;
			}			
		}
		callGripperComponents();
	}
	

	/**
	 * Any resolve may return null, for example on a NOK answer. grap and release skip a null stub,
	 * while the move and stop calls end in their catch blocks.
	 */
	public synchronized void callGripperComponents() {
		grapper = (IIDLCaDSEV3RMIMoveGrapper) aBrocker.resolve(aID,
				"IDLCaDSEV3RMIMoveGrapper");
		horizontally = (IIDLCaDSEV3RMIMoveHorizontally) aBrocker.resolve(aID,
				"IDLCaDSEV3RMIMoveHorizontally");
		vertical = (IIDLCaDSEV3RMIMoveVertical) aBrocker.resolve(aID,
				"IDLCaDSEV3RMIMoveVertical");
		this.gui.setChoosenService(aID, -1, -1);
	}

	// Should be called before object is destroyed
	public void teardown() {
		Thread.currentThread().interrupt();
	}

	@Override
	protected void finalize() throws Throwable {
	}

	@Override
	public synchronized void moveVerticalToDegree(int aDegree, int aSpeed) {
		try {
			// On any failure, including the NullPointerException from a null stub, the stub is
			// resolved again. The failed move is not sent again.
			vertical.moveVerticalToDegree(aDegree, aSpeed);
		} catch (Exception e) {
			System.err.println("[ERROR] Object is not anymore available .. retry resolve");
			vertical = (IIDLCaDSEV3RMIMoveVertical) aBrocker.resolve(aID,
					"IDLCaDSEV3RMIMoveVertical");
		}
	}

	@Override
	public synchronized void moveMoveHorizontallyToDegree(int aDegree, int aSpeed) {
		try {
			horizontally.moveMoveHorizontallyToDegree(aDegree, aSpeed);
		} catch (Exception e) {
			System.err.println("[ERROR] Object is not anymore available .. retry resolve");
			horizontally = (IIDLCaDSEV3RMIMoveHorizontally) aBrocker.resolve(aID,
					"IDLCaDSEV3RMIMoveHorizontally");
		}
	}

	@Override
	public void stop(int aSpeed) {
		// If the horizontal stop throws, the vertical stop is not attempted, and both stubs are
		// resolved again.
		try {
			horizontally.stop(aSpeed);
			vertical.stop(aSpeed);
		} catch (Exception e) {
			System.err.println("[ERROR] Object is not anymore available .. retry resolve");
			horizontally = (IIDLCaDSEV3RMIMoveHorizontally) aBrocker.resolve(aID, "IDLCaDSEV3RMIMoveHorizontally");
			vertical = (IIDLCaDSEV3RMIMoveVertical) aBrocker.resolve(aID, "IDLCaDSEV3RMIMoveVertical");
		}
	}

	public static void main(String[] args) {
		
		
		String aID = "Default";
		String nhost = "localhost";
		String aGUIType = "s";
		int port = 4096;
		int i = 0;
		
		System.out.println("[INFO] Prepare for parameter set (use -help for help)");
	
		// An odd count is only reported, and a trailing unpaired option is ignored. For example,
		// -h host -p stops after -h because the loop needs i below args.length - 1.
		if (args.length % 2 == 1) {
			System.err.println("[ERROR] Invalid parameter set");
		}

		// Options are read only when there are at least two arguments, so a lone -help prints
		// nothing. With a value after it, the help is printed and -help is then reported as
		// unknown.
		if (args.length > 1) {
			if (args[0].equals("-help")) {
				System.out.println("Help:");
				System.out.println("-h - Set the hostname for nameserver <default: \"localhost\">");
				System.out.println("-p - Set the port for nameserver <default: \"4096\">");
				System.out.println("-ID - Set the default ID  <default: \"Default\">");
				System.out.println("-G - Set the default GUI s=Swing f=FX  <default: \"s\">");
			}
			do {
				switch (args[i]) {
				case "-h": {
					nhost = args[i + 1];
					System.out.println("[INFO] Use host " + nhost);
					break;
				}
				case "-p": {
					// Integer.valueOf throws NumberFormatException on a non-numeric port, which
					// ends main.
					port = Integer.valueOf(args[i + 1]);
					System.out.println("[INFO] Use port " + port);
					break;
				}
				case "-ID": {
					aID = args[i + 1];
					System.out.println("[INFO] Use ID " + aID);
					break;
				}
				case "-G": {
					aGUIType = args[i + 1];
					System.out.println("[INFO] Use GUI " + aGUIType);
					break;
				}
				default: {
					System.err.println("[ERROR] Unknow Parameter" + args[i] + args[i + 1]);
				}
				}
				i += 2;
			} while (i < args.length - 1);
		}
		System.out.println("[INFO] Start CaDS RMI Consumer");

		
		// Only f selects the FX GUI; any other value falls through to Swing.
		switch (aGUIType) {
		
		case "f": {
		
			CaDSRMIConsumer aConsumer = new CaDSRMIConsumer(aID,nhost,port);
			
			
			CaDSGripperGUIFX.startGUI(aConsumer,aConsumer,aConsumer,aConsumer);
			try {
				Thread.currentThread().notifyAll();
			} catch (IllegalMonitorStateException e) {
			}
			Thread.currentThread().interrupt();
			// gui is set only when a GUI calls register, so it may still be null here.
			if(CaDSRMIConsumer.gui != null)
			{
				CaDSRMIConsumer.gui.teardown();
			}
			
			break;
		}
		default: {

			// Runs on the Swing event dispatch thread, so the consumer and the window are created
			// there. The constructor body runs after the field initializers, so the passed values
			// replace the defaults.
			class SwingGUI implements Runnable {
				SwingGUI(String anID, String aHost, int aPort) {
					aID = anID;
					nhost = aHost;
					port = aPort;
				}
				String aID = "Default";
				String nhost = "localhost";
				int port = 4096;
				@Override
				public void run() {
					try {
						
						CaDSRMIConsumer aConsumer = new CaDSRMIConsumer(aID,	nhost, port);
						new CaDSGripperGUISwing(aConsumer,aConsumer,aConsumer,aConsumer);
						try {
							Thread.currentThread().notifyAll();
						} catch (IllegalMonitorStateException e) {
						}
						Thread.currentThread().interrupt();
						if(CaDSRMIConsumer.gui != null)
						{
							CaDSRMIConsumer.gui.teardown();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			;
			// Java Swing Event Dispatcher Thread (EDT)
			SwingUtilities.invokeLater(new SwingGUI(aID, nhost, port));
		}
		}
		System.out.println("[INFO] End CaDS RMI Consumer");
	}

	/*
	 * (non-Javadoc)
	 * @see org.qualevio.ev3.rmi.ICADSRMIComsumer#update(java.lang.String)
	 */
	@Override
	public synchronized void update(String anID) {
		// Resolves all three stubs for the new ID. The GUI receives setChoosenService twice, once
		// inside callGripperComponents and once here.
		aID = anID;
		callGripperComponents();
		gui.setChoosenService(aID, -1, -1);
	}

}
