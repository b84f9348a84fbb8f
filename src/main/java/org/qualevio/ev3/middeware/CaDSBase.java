package org.qualevio.ev3.middeware;

import lejos.hardware.BrickFinder;
import lejos.hardware.Button;
import lejos.hardware.lcd.Font;
import lejos.hardware.lcd.GraphicsLCD;
import lejos.hardware.lcd.LCD;
import lejos.utility.Delay;

import org.qualevio.ev3.simulation.CaDSEV3GripperSimulation;
import org.qualevio.ev3.simulation.CaDSEVGrippeGrapSimulation;
import org.qualevio.ev3.simulation.CaDSEVGripperRotateHorizontallySimulation;
import org.qualevio.ev3.simulation.CaDSEVGripperRotateVerticalSimulation;

/**
 * Base class for accessing the CaDS Gripper (Middeware Layer)
 */
public class CaDSBase {

	public static final int SIMULATION = 1;
	public static final int REAL = 2;

	/**
	 * Shared by all instances. Set only in start(); getEVGripper() returns null until then.
	 */
	static ICaDSEVGripper g = null;

	// needed elements for visual output of status
	GraphicsLCD aLcd;

	static final boolean sound =false;

	static final boolean contectWithWebsocket = false;

	static final boolean useButtons=true;
	static final boolean doGripper=true;

	private void doTestBeep() {
	}

	private void doAllLights() {
		Button.LEDPattern(4);
	}

	private void writeSplashScreen() {
		Button.LEDPattern(3);

		int width = aLcd.getWidth();
		int height = aLcd.getHeight();
		aLcd.setFont(Font.getLargeFont());
		aLcd.drawString("HAW CaDS", width / 2, height / 2,
		65);
		// Blocks init() for 4 seconds while the splash screen is shown.
		Delay.msDelay(4000);
		Button.LEDPattern(5);
		Button.LEDPattern(0);
	}

	/**
	 * start a cycle seq. on EV3 device: clears the display and resets the LEDs
	 */
	public void startCycleSeq() {
		LCD.clearDisplay();
		aLcd.clear();
		aLcd.refresh();
		doTestBeep();
		Delay.msDelay(500);
		Button.LEDPattern(0);
		aLcd.clear();
		aLcd.refresh();

	}

	/**
	 * initialises the display, the lights and shows the splash screen
	 */
	public void init() {
		aLcd = BrickFinder.getDefault().getGraphicsLCD();
		aLcd.clear();
		LCD.clearDisplay();
		aLcd.refresh();

		doAllLights();
		doTestBeep();
		writeSplashScreen();
	}

	/**
	 * register a ICaDsEV3StatusListener to the low level elements of the ICaDSEVGripper
	 *
	 * @param type of ICaDSEVGripper
	 * @param aListener as ICaDsEV3StatusListener for informing the application
	 */
	public static void registerICaDsEV3StatusListener(int type,ICaDsEV3StatusListener aListener) {
		// An unknown type registers the listener nowhere.
		switch (type) {
		case SIMULATION:
			CaDSEVGripperRotateHorizontallySimulation.register(aListener);
			CaDSEVGripperRotateVerticalSimulation.register(aListener);
			CaDSEVGrippeGrapSimulation.register(aListener);
			break;
		case REAL:
			CaDSEVGripperRotateHorizontally.register(aListener);
			CaDSEVGripperRotateVertical.register(aListener);
			CaDSEVGrippeGrap.register(aListener);
			break;
		}

	}

	/**
	 * returns the current gripper
	 * @return instance of ICaDSEVGripper
	 */
	public synchronized ICaDSEVGripper getEVGripper() {
		return CaDSBase.g;
	}

	/**
	 * starting the lejos programm on EV3
	 *
	 * @param type of the ICaDSEVGripper
	 * @param aListener as ICaDsEV3StatusListener for informing the application
	 * @throws Exception if something went wrong
	 */
	public static void start(int type,ICaDsEV3StatusListener aListener)
			throws Exception {
		final CaDSBase aBase = new CaDSBase();
		CaDSWebSocketsClient aWSClient = new CaDSWebSocketsClient();
		try {

			// An unsupported type only prints an error and leaves g unassigned, so the calls after
			// the switch run on whatever g already holds.
			switch (type) {
			case SIMULATION:
				CaDSBase.g = new CaDSEV3GripperSimulation();
				break;
			case REAL:
				// For REAL, the display and splash come first, so the gripper is created about 4
				// seconds after start is called.
				aBase.init();
				CaDSBase.g = new CaDSEVGripper();
				if (useButtons){
					// Buttons are registered before the gripper is initialised. Presses arriving
					// in between reach an existing but uninitialised gripper.
					CaDSEV3Buttons.registerButtons(aBase);
				}
				aBase.startCycleSeq();
				break;
			default:
				System.err.println("[ERROR] CaDS Middleware - Not supported type");
				break;
			}
			// init gripper for use
			g.initGripper();
			// register the listener for the gripper status messages
			registerICaDsEV3StatusListener(type, aListener);

			// control if shutdown is needed (e.g. exiting simulation)
			while (!Thread.currentThread().isInterrupted()) {
				// Only the simulation can end on its own. For REAL, the loop runs until this
				// thread is interrupted.
				if (type == SIMULATION){
					if (!((CaDSEV3GripperSimulation) g).isAlive()){
						g.teardown();
						Thread.currentThread().interrupt();
						// stop the websocket client
						aWSClient.tearDown();
						return;
					}
				}
				// Checks the simulation every 50 ms.
				Delay.msDelay(50);

			}
		} catch (Exception e) {
			if (CaDSBase.g!=null){
			g.teardown();
			}
			e.printStackTrace();
		}finally{
			// Also runs after the return above and after the catch, so teardown can be called more
			// than once per start.
			if (CaDSBase.g!=null){
				g.teardown();
				}
		}
	}
}
