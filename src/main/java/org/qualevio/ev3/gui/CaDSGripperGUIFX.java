/*
 * JavaFX application that loads the control layout, hands its controller the consumer and remote
 * interfaces that startGUI stored in static fields, and forwards service updates to it. startGUI
 * must set those fields before launch, because launch constructs the instance and start reads them
 * on the JavaFX thread. setChoosenService passes the interfaces to the controller again and can
 * move either axis straight to its slider angle.
 */
package org.qualevio.ev3.gui;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;
import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;
import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import java.lang.reflect.InvocationTargetException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.qualevio.ev3.rmi.ICADSRMIComsumer;

/**
 * JavaFX GUI used to control the Gripper using all exposed interfaces.
 *
 */
public class CaDSGripperGUIFX extends Application implements ICaDSGUIUpdater
{

	public final static String VERSION="v0.1";
	CaDSGripperControlGUIFX aController=null;
	/**
	 * Static because launch builds the application instance itself, so values reach it only
	 * through class fields.
	 */
	static ICADSRMIComsumer consumer=null;
	static IIDLCaDSEV3RMIMoveGrapper g = null;
	static IIDLCaDSEV3RMIMoveVertical v = null;
	static IIDLCaDSEV3RMIMoveHorizontally h = null;

	public CaDSGripperGUIFX()
	{
	}

	public void initRootLayout(Stage primaryStage) throws Exception
	{
		// Load root layout from fxml file.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("ControlGui.fxml"));
		Pane rootLayout = loader.load();
		primaryStage.setScene(new Scene(rootLayout));
		primaryStage.setTitle("CaDS Gripper Control (API Check) GUI "+VERSION);
		primaryStage.show();

		// The controller is created by FXMLLoader during load, which also runs its initialize and
		// starts the worker thread.
		aController = (CaDSGripperControlGUIFX) loader.getController();

		// Registers only when a consumer exists, but the controller receives it even when it is
		// null.
		if(consumer!=null)
			consumer.register(this);
		aController.setConsumer(consumer);
		
		// The h and v setters also queue a move to the current slider value.
		if(g!=null)
			aController.setCaDSRMIConsumerGrapper(g);
		if(h!=null)
			aController.setCaDSRMIConsumerGrapper(h);
		if(v!=null)
			aController.setCaDSRMIConsumerGrapper(v);
	}

	@Override
	public void start(Stage aPrimaryStage)
	{

		try {	
			
			initRootLayout(aPrimaryStage);
			
		} 
		
		catch(InvocationTargetException e)
		{
			e.getCause();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void teardown() {
		// Interrupts the calling thread as well as the controller's worker.
		Thread.currentThread().interrupt();
		aController.teardown();
	}
	
	public static void startGUI(ICADSRMIComsumer aConsumer,	IIDLCaDSEV3RMIMoveGrapper aG, IIDLCaDSEV3RMIMoveVertical aV, IIDLCaDSEV3RMIMoveHorizontally aH)
	{
		g = aG;
		h = aH;
		v = aV;
		consumer = aConsumer;
		// launch returns only when the application exits.
		launch(new String[] {});
	}
	
	public void updateComboBox() {
	}

	public void updateHorizontallySlider() {}
	
	public void updateVerticalSlider() {}

	public static void main(String[] args) {
		// With all interfaces null the controller's worker keeps polling for them; System.exit
		// ends the process once the window closes.
		startGUI(null, null,null,null);
		System.exit(0);
	}

	@Override
	public void addService(String serviceName) {
		aController.addService(serviceName);
	}

	@Override
	public void setChoosenService(String _id, int v_flag, int h_flag) {
		aController.setChoosenService(_id);
		if(g!=null)
			aController.setCaDSRMIConsumerGrapper(g);
		if(h!=null)
			aController.setCaDSRMIConsumerGrapper(h);
		if(v!=null)
			aController.setCaDSRMIConsumerGrapper(v);
		// A flag of -1 sends the vertical axis to the slider angle immediately on the calling
		// thread rather than through the queue.
		if(v_flag == -1)
		{
			try {
				v.moveVerticalToDegree(aController.getTransactionID(), aController.getVAngle());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Same for the horizontal axis, using a separate transaction ID.
		if(h_flag == -1)
		{
			try {
				h.moveMoveHorizontallyToDegree(aController.getTransactionID(), aController.getHAngle());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
