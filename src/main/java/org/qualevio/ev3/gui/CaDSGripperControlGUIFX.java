/*
 * Controller for a JavaFX panel that drives a gripper's vertical, horizontal and grip axes through
 * three remote interfaces. Slider events put JSON commands on a shared static queue. The worker
 * thread started in initialize waits until all three interfaces are set and sends the current
 * slider positions. It then consumes the queue, starting a short-lived thread for each axis whose
 * slider differs from the last position sent, and also resends changed positions whenever the
 * queue stays empty for 400 ms. Grip toggling calls its remote interface directly on the calling
 * thread, and every transaction ID comes from one class-wide counter.
 */
package org.qualevio.ev3.gui;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;

import lejos.utility.Delay;

import org.qualevio.ev3.rmi.ICADSRMIComsumer;
import org.json.simple.JSONObject;

/**
 * Controller class to control the CaDS Gripper with interfaces and local control.
 * 
 * Most of the stuff is command synced using a single thread and a command queue.
 *
 */
public class CaDSGripperControlGUIFX implements Initializable, Runnable
{

	/**
	 * Static, so one queue is shared by every controller instance; the slider handlers put
	 * commands here and run takes them.
	 */
	private static BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<JSONObject>();
	
	@FXML
	Button aGrapActionButton;
	@FXML
	Slider aVertical;
	@FXML
	Slider aHorizontially;
	@FXML
	ComboBox DropBox;

	
	/**
	 * Static and starting at the lowest int, so IDs from all instances count upward from
	 * Integer.MIN_VALUE.
	 */
	static int transactionID = Integer.MIN_VALUE;
	IIDLCaDSEV3RMIMoveGrapper g = null;
	IIDLCaDSEV3RMIMoveHorizontally h = null;
	IIDLCaDSEV3RMIMoveVertical v = null;
	
	String aID = null;
	
	ICADSRMIComsumer consumer = null;

	// the worker thread started in initialize, which teardown interrupts
	Thread worker = null;

	/**
	 * Grip state that handleGrapAction flips on each press; true means the next press calls
	 * release.
	 */
	private boolean grapped = true;
	
	/**
	 * Last requested positions, read and written through accessors that lock this instance,
	 * because both the worker thread and the handlers update them.
	 */
	int target_v = 0;
	int target_h = 0;
	boolean target_g = true;
	
	public synchronized int getTarget_v() {
		return target_v;
	}

	public synchronized void setTarget_v(int target_v) {
		this.target_v = target_v;
	}


	public synchronized int getTarget_h() {
		return target_h;
	}


	public synchronized void setTarget_h(int target_h) {
		this.target_h = target_h;
	}


	public synchronized boolean getTarget_g() {
		return target_g;
	}


	public synchronized void setTarget_g(boolean target_g) {
		this.target_g = target_g;
	}


	@FXML
	private void doDropBoxAction()
	{
		// Only a changed selection reloads; LoadJob runs on its own thread, so the remote update
		// call happens off the caller's thread.
		if(!aID.equals(DropBox.getValue()))
		{
			aID = (String) DropBox.getValue();
			new Thread(new LoadJob(consumer)).start();
		}
	}
	
	public int getVAngle()
	{
	    // The slider value is truncated toward zero, e.g. 42.9 becomes 42.
	    return (int) this.aVertical.getValue();
	}
	
	public int getHAngle()
	{
	    return (int) this.aHorizontially.getValue();
	}
	
	@FXML private synchronized void handleGrapAction()
	{
		// When grapped is true this releases and records false as the target, otherwise it grips
		// and records true; a remote exception is printed and the target is still recorded.
		if(grapped)
		{
			if(g!=null)
			{
				try {
					g.release(getTransactionID());
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.setTarget_g(false);
			}
		}
		else
		{
			if(g!=null)
			{
				try {
					g.grap(getTransactionID());
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.setTarget_g(true);
			}
		}
		// Flips even when g is null and nothing was sent.
		grapped = !grapped;

	}
	
	@FXML private synchronized void mouseVerticalAction()
	{
		handleVerticalAction();
	}
	
	@FXML private synchronized void mouseHorizontallyAction()
	{
		handleHorizontallyAction();
	}
	
	private synchronized void handleHorizontallyAction()
	{
		// The command carries a type string, the truncated degree and a transaction ID; the ID
		// sent to the gripper later is drawn again by ActionClass.
		JSONObject object = new JSONObject();
		object.put("type", "handleHorizontallyAction");
		object.put("degree", (long) (this.aHorizontially.getValue()));
		object.put("tid", (long) getTransactionID());
		try {
			// LinkedBlockingQueue built without a capacity is unbounded, so put does not wait for
			// space.
			queue.put(object);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private synchronized void handleVerticalAction()
	{
		JSONObject object = new JSONObject();
		// The worker tells vertical and horizontal commands apart only by this type string.
		object.put("type", "handleVerticalAction");
		object.put("degree", (long) (this.aVertical.getValue()));
		object.put("tid", (long) getTransactionID());
		try {
			queue.put(object);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void reset()
	{
		// Both sliders span 0 to 100, with major ticks every 50, five minor ticks between them,
		// and a keyboard step of 10; horizontal starts at 100 and vertical at 0.
		aHorizontially.setMin(0);
		aHorizontially.setMax(100);
		aHorizontially.setValue(100);
		aHorizontially.setShowTickLabels(true);
		aHorizontially.setShowTickMarks(true);
		aHorizontially.setMajorTickUnit(50);
		aHorizontially.setMinorTickCount(5);
		aHorizontially.setBlockIncrement(10);

		aVertical.setMin(0);
		aVertical.setMax(100);
		aVertical.setValue(0);
		aVertical.setShowTickLabels(true);
		aVertical.setShowTickMarks(true);
		aVertical.setMajorTickUnit(50);
		aVertical.setMinorTickCount(5);
		aVertical.setBlockIncrement(10);
	}
	
	public int getTransactionID()
	{
		// Post-increment: returns the current ID, then advances it, one caller at a time. Past
		// Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
		synchronized (CaDSGripperControlGUIFX.class) {
			return CaDSGripperControlGUIFX.transactionID++;
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// run polls every 50 ms until g, h and v are all set, so nothing is sent before the
		// interfaces arrive.
		worker = new Thread(this);
		worker.start();
		reset();
	}


	/**
	 * Java picks among the three overloads by the argument's static type; the horizontal and
	 * vertical ones also queue a move to the current slider value.
	 */
	public void setCaDSRMIConsumerGrapper(IIDLCaDSEV3RMIMoveGrapper g2) {
		this.g = g2;
		
	}
	
	public void setCaDSRMIConsumerGrapper(IIDLCaDSEV3RMIMoveHorizontally h2) {
		this.h = h2;
		handleHorizontallyAction();
	}

	public void setCaDSRMIConsumerGrapper(IIDLCaDSEV3RMIMoveVertical v2) {
		this.v = v2;
		handleVerticalAction();
	}

	/**
	 * Carries one axis move so the worker can start it on a new thread; doVertical selects v,
	 * otherwise h, and each call draws a fresh transaction ID.
	 */
	private class ActionClass implements Runnable
	{
		CaDSGripperControlGUIFX c = null;
		boolean doVertical = false;
		int angle = 0;
		
		ActionClass(CaDSGripperControlGUIFX c, boolean doVertical, int aValue)
		{
			this.c = c;
			this.doVertical = doVertical;
			this.angle=aValue;
		}

		@Override
		public void run() {
			if(doVertical)
			{
				try {
					v.moveVerticalToDegree(getTransactionID(), angle);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			else
			{
				try {
					h.moveMoveHorizontallyToDegree(getTransactionID(), angle);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}
		
	}
	
	@Override
	public void run() {
		// Both start at 0 and the initial moves below leave them unchanged, so a horizontal slider
		// at its initial 100 is sent once more on the first idle poll.
		int lastVertical = 0;
		int lastHorizontal = 0;
		
		System.out.println("[INFO] Wait for Gripper");
		while(g==null || h==null || v==null)
			Delay.msDelay(50);
		System.out.println("[INFO] Gripper ready .. reinit");
		try {
			// Synchronizes the gripper with the sliders once before any queued command is handled;
			// failures are printed and the target is still set.
			v.moveVerticalToDegree(getTransactionID(), (int) (aVertical.getValue()));
		} catch (Exception e) {
			e.printStackTrace();
		}	
		setTarget_v((int) (aVertical.getValue()));
		
		try {
			h.moveMoveHorizontallyToDegree(getTransactionID(), (int) (aHorizontially.getValue()));
		} catch (Exception e) {
			e.printStackTrace();
		}	
		setTarget_h((int) (aHorizontially.getValue()));
		
		System.out.println("[INFO] reinit called");
		
		// Ends when teardown interrupts the worker, either at this check or inside poll.
		while (!Thread.currentThread().isInterrupted())
		{
			JSONObject object = null;
			boolean verticalChanged = false;
			boolean horizontalChanged = false;
			
			try {
				// Returns null after 400 ms without a command, which sends control into the idle
				// branch.
				object = queue.poll(400, TimeUnit.MILLISECONDS);
				if(object==null)
				{
					// No queued command: resend slider positions that differ from the last handled ones
					if(v!=null && lastVertical != (int) (this.aVertical.getValue()))
					{
						lastVertical = (int) (this.aVertical.getValue());
						// The move runs on a new thread so the worker does not wait for the remote
						// call; moves of the same axis can therefore overlap.
						new Thread(new ActionClass(this, true, lastVertical)).start();
						this.setTarget_v(lastVertical);
					}
					if(h!=null && lastHorizontal != (int) (this.aHorizontially.getValue()))
					{
						lastHorizontal = (int) (this.aHorizontially.getValue());
						new Thread(new ActionClass(this, false, lastHorizontal)).start();
						this.setTarget_h(lastHorizontal);
					}
					continue;
				}
			} catch (InterruptedException e) {
				// teardown's interrupt reaches here while the worker waits in poll, and the loop
				// ends.
				System.err.println("[WARNING] Close synced queue");
				break;
			}
			
			
			
			// lastVertical and lastHorizontal hold the positions last sent. A command therefore
			// moves only the axes whose slider changed since then.
			if(lastVertical != (int) (this.aVertical.getValue()))
			{
				verticalChanged = true;
				lastVertical = (int) (this.aVertical.getValue());
			}
				
			if(lastHorizontal != (int) (this.aHorizontially.getValue()))
			{
				horizontalChanged = true;
				lastHorizontal = (int) (this.aHorizontially.getValue());
			}
			
			
				
			// The type only decides which target is recorded; moves come from the slider
			// comparison above, so a vertical command also sends a pending horizontal change.
			switch((String) object.get("type"))
			{
			case "handleVerticalAction":
				this.setTarget_v(lastVertical);
				break;
			case "handleHorizontallyAction":
				this.setTarget_h(lastHorizontal);
				break;
			default:
				// Any other type prints a message and ends the whole process with status -1.
				System.err.println("Controller runs amok");
				System.exit(-1);
			}
			
			// process
			if(horizontalChanged)
			{
				// Each axis gets its own thread, so the horizontal move starting first does not
				// fix the order in which the gripper receives them.
				new Thread(new ActionClass(this, false, lastHorizontal)).start();
			}
			
			if(verticalChanged)
			{
				new Thread(new ActionClass(this, true, lastVertical)).start();
			}
		}		
	}
	
	private class LoadJob implements Runnable {
		ICADSRMIComsumer c = null;

		public LoadJob(ICADSRMIComsumer aConsumer)
		{
			this.c = aConsumer;
		}
		
		@Override
		public void run() {
			// aID is read when the job runs, not when it is created, so a later selection can
			// change what is requested.
			c.update(aID);
			System.out.println("[Info] call Service "+aID);
		}
	}

	
	public void addService(String serviceName) {
		// Appends without checking, so a name added twice appears twice.
		DropBox.getItems().add(serviceName);
		
	}

	public void setChoosenService(String serviceName) {
		// Sets aID without calling update, so doDropBoxAction reloads only when a different entry
		// is picked later.
		DropBox.setPromptText(serviceName);
		aID = serviceName;
	}

	public void teardown() {
		// The worker is the thread started in initialize; once interrupted, run leaves its loop
		// and sends nothing more.
		worker.interrupt();
	}

	public void setConsumer(ICADSRMIComsumer aConsumer) {
		// LoadJob receives this consumer when a selection changes.
		consumer = aConsumer;
	}
}
