package org.qualevio.ev3.simulation;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Group of the 3d gripper scene that carries its own translation and its rotations about X, Y and
 * Z.
 */
public class CaDSEV3XFormGripper extends Group {

	private Translate t = new Translate();
	public Rotate rx = new Rotate(0, Rotate.X_AXIS);
	public Rotate ry = new Rotate(0, Rotate.Y_AXIS);
	private Rotate rz = new Rotate(0, Rotate.Z_AXIS);

	public CaDSEV3XFormGripper() {
		getTransforms().addAll(t, rz, ry, rx);
	}

	public void setTx(double x) {
		t.setX(x);
	}

	public void setTy(double y) {
		t.setY(y);
	}

	public void setTz(double z) {
		t.setZ(z);
	}

	public void setRotateX(double x) {
		rx.setAngle(x);
	}

	public void setRotateY(double y) {
		ry.setAngle(y);
	}

	public void setRotateZ(double z) {
		rz.setAngle(z);
	}
}
