package org.qualevio.ev3.rmi;

/**
 * A remote object resolved by the broker; teardown releases its connection.
 */
public interface ICaDSRMIObject {

	public void teardown();
}
