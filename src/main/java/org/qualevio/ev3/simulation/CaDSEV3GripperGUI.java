/*
 * Builds and shows a JavaFX 3D scene of a gripper arm above a checkerboard, and lets other threads
 * drive it through synchronized step, grab and release methods. The arm position lives in two
 * static counters: horizontal -16..144 and vertical 18..66. Each step changes a counter and posts
 * the matching rotation of the arm node to the JavaFX thread with Platform.runLater. start builds
 * the camera, axes and gripper in that order, then wires the keys, which call the same step
 * methods. buildGripper publishes the instance that getGUI hands to the simulation classes, so
 * getGUI fails until the window has started.
 */
package org.qualevio.ev3.simulation;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

import lejos.utility.Delay;

public class CaDSEV3GripperGUI extends Application {
	final static String VERSION = "0.1";
	final Group root = new Group();
	/**
	 * Set by buildGripper during start; getGUI throws while it is still null.
	 */
	protected static CaDSEV3GripperGUI myGUI = null;

	// ----------------------------------------------------------------------------
	// 3d camera objects
	private static final double CAMERA_INITIAL_DISTANCE = -450;
	/**
	 * Degrees, applied to the outermost camera transform in buildCamera.
	 */
	private static final double CAMERA_INITIAL_X_ANGLE = 110.0;
	private static final double CAMERA_INITIAL_Y_ANGLE = 320.0;
	private static final double CAMERA_NEAR_CLIP = 0.1;
	private static final double CAMERA_FAR_CLIP = 10000.0;
	private static final double AXIS_LENGTH = 250.0;
	final CaDSEV3XFormGripper axisGroup = new CaDSEV3XFormGripper();
	final CaDSEV3XFormGripper aGripperSkel = new CaDSEV3XFormGripper();
	final CaDSEV3XFormGripper world = new CaDSEV3XFormGripper();
	/**
	 * The true flag puts the eye at the camera's own position, which is why the camera is moved
	 * back by CAMERA_INITIAL_DISTANCE.
	 */
	final PerspectiveCamera camera = new PerspectiveCamera(true);
	final CaDSEV3XFormGripper cameraXform = new CaDSEV3XFormGripper();
	final CaDSEV3XFormGripper cameraXform2 = new CaDSEV3XFormGripper();
	final CaDSEV3XFormGripper cameraXform3 = new CaDSEV3XFormGripper();
	
	CaDSEV3XFormGripper gripper_XYZ = null;
	CaDSEV3XFormGripper gripper_base = null;
	CaDSEV3XFormGripper gripper_body = null;
	CaDSEV3XFormGripper gripper_arm_side = null;
	CaDSEV3XFormGripper gripper_arm_form = null;
	CaDSEV3XFormGripper gripper_grap_side = null;
	CaDSEV3XFormGripper gripper_grap_form = null;
	CaDSEV3XFormGripper gripper_root = null;
	Sphere gripper_grap_hinge = null;
	
	// ----------------------------------------------------------------------------
	// camera 3d navigation
	private void buildCamera() {
		// The camera sits inside three nested transforms; it is pushed 450 units back along Z, so
		// turning the outer transform's rx and ry swings it around the origin.
		root.getChildren().add(cameraXform);
		cameraXform.getChildren().add(cameraXform2);
		cameraXform2.getChildren().add(cameraXform3);
		cameraXform3.getChildren().add(camera);
		// Rolls the camera half a turn about its viewing axis.
		cameraXform3.setRotateZ(180.0);
		
		camera.setNearClip(CAMERA_NEAR_CLIP);
		camera.setFarClip(CAMERA_FAR_CLIP);
		camera.setTranslateZ(CAMERA_INITIAL_DISTANCE);
		cameraXform.ry.setAngle(CAMERA_INITIAL_Y_ANGLE);
		cameraXform.rx.setAngle(CAMERA_INITIAL_X_ANGLE);
	}

	// ----------------------------------------------------------------------------
	private void buildAxes() {
		final PhongMaterial xAxisMaterial = new PhongMaterial();
		xAxisMaterial.setDiffuseColor(Color.DARKRED);
		xAxisMaterial.setSpecularColor(Color.RED);

		final PhongMaterial yAxisMaterial = new PhongMaterial();
		yAxisMaterial.setDiffuseColor(Color.DARKGREEN);
		yAxisMaterial.setSpecularColor(Color.GREEN);

		final PhongMaterial zAxisMaterial = new PhongMaterial();
		zAxisMaterial.setDiffuseColor(Color.DARKBLUE);
		zAxisMaterial.setSpecularColor(Color.BLUE);

		final Box xAxis = new Box(AXIS_LENGTH, 1, 1);
		final Box yAxis = new Box(1, AXIS_LENGTH, 1);
		final Box zAxis = new Box(1, 1, AXIS_LENGTH);

		xAxis.setMaterial(xAxisMaterial);
		yAxis.setMaterial(yAxisMaterial);
		zAxis.setMaterial(zAxisMaterial);

		axisGroup.getChildren().addAll(xAxis, yAxis, zAxis);
		// Starts hidden; the X key toggles it.
		axisGroup.setVisible(false);
		world.getChildren().addAll(axisGroup);
	}

	// ----------------------------------------------------------------------------
	public synchronized void doGrap() {
	  // A grab stores false, so isGrapped() reads false afterwards and the grab simulation reports
	  // angle 100.
	  setGrapped(false);
		PhongMaterial redMaterial = new PhongMaterial();
		redMaterial.setDiffuseColor(Color.DARKRED);
	  redMaterial.setSpecularColor(Color.RED);
	  // Called from non-JavaFX threads, so the material swap is posted to the JavaFX thread; the
	  // lambda captures this call's own material object.
	  Platform.runLater(() -> gripper_grap_hinge.setMaterial(redMaterial));
	}

	/**
	 * Starts true, so before the first grab or release isGrapped() reports true.
	 */
	private boolean isGrapped = true;
	// ----------------------------------------------------------------------------
	public synchronized void doRelease() {
		// Release stores true, the reverse of doGrap.
		setGrapped(true);
		PhongMaterial greenMaterial = new PhongMaterial();
		greenMaterial.setDiffuseColor(Color.GREEN);
	  greenMaterial.setSpecularColor(Color.YELLOW);
	  Platform.runLater(() -> gripper_grap_hinge.setMaterial(greenMaterial));
	}
	
	// ----------------------------------------------------------------------------
	private static final int WIDTH = 40;
	private static final int HEIGHT = 40;
	private static final int BOARD_SIZE = 320;
	/**
	 * Static, so shared by every instance, while the synchronized methods lock only their own
	 * instance; both start at their lower bound.
	 */
	private static int H_COUNTER = -16;
	private static int V_COUNTER = 18;
	/**
	 * Raises V by one degree, ignored at 66. The scene node itself is changed on the JavaFX
	 * thread. The 50 ms pause holds the lock, so steps from all threads run one at a time and the
	 * status getters wait. From the key handler, it also holds up the JavaFX event thread.
	 */
	public synchronized void doStepUP() {
		// 66 is the upper bound; at it the call returns at once, without the pause.
		if(V_COUNTER>=66) {
			return;
		}
		V_COUNTER++;
		// The lambda reads the static counter when it runs on the JavaFX thread, not when it is
		// posted, so several quick steps can land as one rotation to the latest value.
		Platform.runLater(() -> gripper_arm_side.setRotateY(V_COUNTER));
		Delay.msDelay(50);
	}

	// ----------------------------------------------------------------------------
	public synchronized void doStepDown() {
		// 18 is both the floor and the start value, so a down step is refused until an up step has
		// run.
		if(V_COUNTER<=18) {
			return;
		}
		V_COUNTER--;
		Platform.runLater(() -> gripper_arm_side.setRotateY(V_COUNTER));
		Delay.msDelay(50);
	}

	// ----------------------------------------------------------------------------
	public synchronized void doStepRight() {
		// doStepRight lowers the counter; -16 is both the floor and the start value, so right
		// steps are refused at start.
		if(H_COUNTER<=-16) {
			return;
		}
		H_COUNTER--;
		Platform.runLater(() -> gripper_arm_side.setRotateZ(H_COUNTER));
		Delay.msDelay(50);
	}

	// ----------------------------------------------------------------------------
  public synchronized void doStepLeft() {
  	// 144 is the ceiling; from -16 that is 160 steps, the span the horizontal simulation divides
  	// by.
  	if(H_COUNTER>=144) {
  		return;
  	}
		H_COUNTER++;
		Platform.runLater(() -> gripper_arm_side.setRotateZ(H_COUNTER));
		Delay.msDelay(50);
	}

  // ----------------------------------------------------------------------------
  private synchronized void handleMouse(final Scene scene, final Node root) {
  }

  // ----------------------------------------------------------------------------
	private synchronized void handleKeyboard(final Scene scene, final Node root) {
		// The handler runs on the JavaFX thread and calls the synchronized step methods directly,
		// so it waits for any step another thread is holding.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(final KeyEvent event) {
				switch (event.getCode()) {
				// -------------------------------------------------------------------------------
				// ----- manipulation -----
				case X:
					// Toggles the axis boxes built by buildAxes.
					axisGroup.setVisible(!axisGroup.isVisible());
					break;
					
				// -------------------------------------------------------------------------------
				// ----- gripper move himself -----
				case RIGHT:
					// The right arrow raises H_COUNTER through doStepLeft, and the left arrow
					// lowers it through doStepRight.
					doStepLeft();
					break;

				case LEFT:
					doStepRight();
					break;

				case UP:
					doStepUP();
					break;

				case DOWN:
					doStepDown();
					break;

				// -------------------------------------------------------------------------------
				// ----- gripper -----
				case R:
					// R grabs and G releases, changing both the stored flag and the hinge color.
					doGrap();
					break;

				case G:
					doRelease();
					break;

				case V:
					// Hides or shows the whole model, board and markers included.
					aGripperSkel.setVisible(!aGripperSkel.isVisible());
					break;
				}
			}
		});
	}

	// ----------------------------------------------------------------------------
	private void buildGripper() {
		// getGUI succeeds from here on while the fields below are still being filled; work posted
		// with runLater in the meantime runs only after start returns on the JavaFX thread, by
		// which point the gripper nodes are set.
		myGUI = this;
		
		gripper_XYZ = new CaDSEV3XFormGripper();
		gripper_base = new CaDSEV3XFormGripper();
		gripper_body = new CaDSEV3XFormGripper();
		gripper_arm_side = new CaDSEV3XFormGripper();
		gripper_arm_form = new CaDSEV3XFormGripper();
		gripper_grap_side = new CaDSEV3XFormGripper();
		gripper_grap_form = new CaDSEV3XFormGripper();
		// gripper_root is added to the model later but gets no children here.
		gripper_root = new CaDSEV3XFormGripper();
		
		PhongMaterial redMaterial=new PhongMaterial();
		redMaterial.setDiffuseColor(Color.DARKRED);
		redMaterial.setSpecularColor(Color.RED);

		PhongMaterial whiteMaterial=new PhongMaterial();
		whiteMaterial.setDiffuseColor(Color.WHITE);
		whiteMaterial.setSpecularColor(Color.LIGHTBLUE);

		PhongMaterial blueMaterial=new PhongMaterial();
		blueMaterial.setDiffuseColor(Color.BLUE);
		blueMaterial.setSpecularColor(Color.LIGHTBLUE);

		PhongMaterial darkGreyMaterial = new PhongMaterial();
		darkGreyMaterial.setDiffuseColor(Color.DARKGREY);
		darkGreyMaterial.setSpecularColor(Color.GREY);

		PhongMaterial lightGreyMaterial = new PhongMaterial();
		lightGreyMaterial.setDiffuseColor(Color.LIGHTGREY);
		lightGreyMaterial.setSpecularColor(Color.LIGHTGREY);

		// ----- base plate -----
		Sphere body=new Sphere(45.0f);
		body.setMaterial(darkGreyMaterial);

		// ----- arm -----
		// --- arm -> gripper connection bubble ---
		Sphere armJoint=new Sphere(15.0f);
		armJoint.setMaterial(whiteMaterial);
		armJoint.setTranslateX(0f);

		// --- gripper ---
		gripper_grap_hinge=new Sphere(17.0f);
		// The hinge starts red; doGrap and doRelease swap its material.
		gripper_grap_hinge.setMaterial(redMaterial);
		gripper_grap_hinge.setTranslateZ(0);
		
		// --- side arm ---
		Cylinder armCylinder=new Cylinder(5.0f, 70);
		armCylinder.setMaterial(blueMaterial);
		armCylinder.setTranslateX(35f);
		armCylinder.setRotationAxis(Rotate.Z_AXIS);
		armCylinder.setRotate(90);
				
		// ----- gripper -----
		Cylinder grapCylinder=new Cylinder(5.0f, 72);
		grapCylinder.setMaterial(darkGreyMaterial);
		grapCylinder.setTranslateX(20f);
		grapCylinder.setRotationAxis(Rotate.Z_AXIS);
		grapCylinder.setRotate(90);
		
		// dummy marker
		final Sphere marker1   = new Sphere(15.0f);
    marker1.setMaterial(lightGreyMaterial);

    final Sphere marker2   = new Sphere(15.0f);
    marker2.setMaterial(lightGreyMaterial);

    final Sphere marker3   = new Sphere(15.0f);
    marker3.setMaterial(lightGreyMaterial);

    // Marker coordinates are in board space, inside the 0 to 320 square, lifted 15 along Z.
    marker1.setTranslateX(25);
		marker1.setTranslateZ(15);
    marker1.setTranslateY(140);
    
    marker2.setTranslateX(136);
		marker2.setTranslateZ(15);
    marker2.setTranslateY(245);

    marker3.setTranslateX(260);
		marker3.setTranslateZ(15);
    marker3.setTranslateY(150);

		// make the construction
		gripper_base.getChildren().add(gripper_body);
		gripper_base.getChildren().add(gripper_arm_side);
		gripper_arm_form.getChildren().add(gripper_grap_side);
		gripper_body.getChildren().add(body);
		gripper_arm_side.getChildren().add(gripper_arm_form);
		gripper_grap_side.getChildren().add(gripper_grap_form);
		gripper_arm_form.getChildren().add(armJoint);
		gripper_grap_form.getChildren().add(gripper_grap_hinge);
		gripper_arm_side.getChildren().add(armCylinder);
		gripper_grap_side.getChildren().add(grapCylinder);
		
		// move section slightly
		gripper_arm_form.setTx(70f);
		gripper_grap_form.setTx(72);

		// start building
		gripper_base.setTz(-40.0f);
		gripper_base.setTy(30.0f);
		// This later setTz replaces the -40 set above, leaving the base at z -30.
		gripper_base.setTz(-30.0f);
		gripper_XYZ.getChildren().add(gripper_base);

		// rotate to produce the good look
		gripper_grap_side.setRotateY(80.0f);
		gripper_base.setRotateY(135.0f);

		gripper_arm_form.setRotateY(-140f);

		// ----- Initial Board -----
		final CaDSEV3XFormGripper board = new CaDSEV3XFormGripper();
		
		// oddRow flips per column and seeds oddCol, which flips per row, so the colors alternate
		// both ways. Trace: x 0, y 0 gives oddCol true and a white square; x 40, y 0 gives false
		// and black; x 0, y 40 is also black.
		boolean oddRow = true;
		for (int x = 0; x < BOARD_SIZE; x += WIDTH) {
			oddRow = !oddRow;
			boolean oddCol = oddRow;
			for (int y = 0; y < BOARD_SIZE; y += HEIGHT) {
				oddCol = ! oddCol;
				if (oddCol) {
          final Rectangle rectangle = 
          		RectangleBuilder.create()
          		.width(WIDTH).height(HEIGHT).x(x).y(y).styleClass("gradientField").build();
          rectangle.setStroke(Color.WHITE);
          rectangle.setFill(Color.WHITE);
          board.getChildren().add(rectangle);

				} else {
          final Rectangle rectangle = 
          		RectangleBuilder.create()
          		.width(WIDTH).height(HEIGHT).x(x).y(y).styleClass("gradientField").build();
          rectangle.setStroke(Color.BLACK);
          rectangle.setFill(Color.BLACK);
					board.getChildren().add(rectangle);
				}
			}
		}
		// The board is tilted and moved as one node; the markers added to it afterwards share this
		// placement.
		board.setRotateY(-40f);
		board.setRotateX(-20f);
		board.setRotateZ(30f);
		
		board.setTy(-140f);
		board.setTz(-120f);
		board.setTx(-30f);

		board.getChildren().add(marker1);
		board.getChildren().add(marker2);
		board.getChildren().add(marker3);
		
		aGripperSkel.getChildren().add(board);
		aGripperSkel.getChildren().add(gripper_XYZ);
		aGripperSkel.getChildren().add(gripper_root);
		
		aGripperSkel.setTx(-20.0f);
		aGripperSkel.setTy(-20.0f);
		aGripperSkel.setTz(10.0f);
		
		// Applies the start counters so the drawn pose matches the status getters before any step;
		// this runs on the JavaFX thread inside start, so no runLater is needed.
		gripper_arm_side.setRotateZ(H_COUNTER);
		gripper_arm_side.setRotateY(V_COUNTER);
		world.getChildren().addAll(aGripperSkel);
	}

	// ----------------------------------------------------------------------------
	@Override
	public void start(Stage primaryStage) {
		// world joins root before buildCamera adds the camera transforms.
		root.getChildren().add(world);
		root.setDepthTest(DepthTest.ENABLE);

		// Build the Scene Graph
		buildCamera();
		buildAxes();
		buildGripper();

		// The last argument requests a depth buffer, so 3D shapes hide each other correctly
		// together with the depth test set on root.
		final Scene scene = new Scene(root, 1024, 768, true);
		scene.setFill(Color.GREY);
		handleKeyboard(scene, world);
		handleMouse(scene, world);

		primaryStage.setTitle("HAW CaDS - Lego Gripper Simulation " + VERSION);
		primaryStage.setScene(scene);
		primaryStage.show();
		scene.setCamera(camera);
	}

	// ----------------------------------------------------------------------------
	public static void startGUI(String[] args) {
		// launch blocks until the JavaFX application exits; System.exit then ends the whole
		// process, including the simulation threads.
		launch(args);
		System.exit(0);
	}

	// ----------------------------------------------------------------------------
	public synchronized int getVerticalStatus() {
		// The raw counter in 18..66, with no scaling.
		return V_COUNTER;
	}

	// ----------------------------------------------------------------------------
	public synchronized int getHorizontallyStatus() {
		// The raw counter in -16..144; the horizontal simulation scales it to 0..100.
		return H_COUNTER;
	}

	// ----------------------------------------------------------------------------
	public synchronized static CaDSEV3GripperGUI getGUI() throws Exception {
		// Static synchronized, so it locks the class, not the instance. It throws a plain
		// Exception until buildGripper has run; callers catch it and try again on a later call.
		if(CaDSEV3GripperGUI.myGUI==null) {
			throw new Exception();
		}
		return CaDSEV3GripperGUI.myGUI;
	}

	// ----------------------------------------------------------------------------
	public synchronized boolean isGrapped() {
		// False after doGrap; true after doRelease and at start.
		return isGrapped;
	}

	// ----------------------------------------------------------------------------
	private synchronized void setGrapped(boolean isGrapped) {
		this.isGrapped = isGrapped;
	}
}
