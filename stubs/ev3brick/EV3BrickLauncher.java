/*
 * The brick's part of a REAL start on the EV3 brick stand-in: installs the stand-in, with the
 * keys read from standard input, and starts the provider.
 */
package ev3brick;

import org.qualevio.ev3.rmi.CaDSRMIProvider;

public class EV3BrickLauncher {

	public static void main(String[] args) {
		EV3BrickStandIn.install(System.in);
		CaDSRMIProvider.main(args);
	}
}
