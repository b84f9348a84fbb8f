/*
 * Client side of the name lookup: each operation opens a new TCP connection to the name server at
 * nhost:port, writes one JSON line, reads at most one line back and closes it. The constructor
 * checks only that the server accepts a connection. findGripperServices collects the service names
 * the server lists. resolve asks for one object's data and wraps the reply in a stub chosen by
 * object kind, which teardown later reaches through a static list.
 */
package org.qualevio.ev3.rmi;

import zenviTec.IDLCaDSEV3RMIMoveGrapperStub;
import zenviTec.IDLCaDSEV3RMIMoveHorizontallyStub;
import zenviTec.IDLCaDSEV3RMIMoveVerticalStub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 
 * @purpose: Broker that finds grapper by RMI a functions.
 *
 */
public class CaDSGrapperBroker {

	/**
	 * Maps each service name to 0. Entries are only ever added, so names from earlier calls stay
	 * in the returned map and repeated names collapse into one key.
	 */
	Map<String, Integer> mapServices = Collections
			.synchronizedMap(new HashMap<String, Integer>());
	private static final List<String> listOfObjects = Collections
			.synchronizedList(new ArrayList<String>());

	/**
	 * Static, so it holds the stubs resolved by every broker in the process, and teardown on any
	 * broker reaches all of them.
	 */
	private static final List<ICaDSRMIObject> listOfInitiatedObjects = Collections
			.synchronizedList(new ArrayList<ICaDSRMIObject>());

	String nhost = null;
	int port = 0;

	/**
	 * Sends one empty line as a reachability probe, which the name server closes without an
	 * answer. A failed connection ends the whole process with exit code -1.
	 */
	public CaDSGrapperBroker(String aNHost, int aPort) {
		nhost = aNHost;
		port = aPort;
		Socket aClientSocket;

		try {
			aClientSocket = new Socket(nhost, port);
			PrintWriter out = new PrintWriter(aClientSocket.getOutputStream(),
					true);
			out.println("");
			aClientSocket.close();
		} catch (Exception e) {
			System.err
					.println("[ERROR] Broker cannot connect to nameserver...\n[Note] Is nameserver running?");
			System.exit(-1);
		}

	}

	/**
	 * Sends {"Type":"services"} and expects keys "0", "1", ... each holding a service name, as the
	 * name server's getAllServices builds them. The raw reply is echoed to stderr.
	 */
	public Map<String, Integer> findGripperServices() {

		Socket aClientSocket;

		JSONObject aSendObj = null;
		JSONObject aRcvObj = null;

		JSONParser parser = new JSONParser();

		aSendObj = new JSONObject();

		String inputLine = null;

		int countServices = 0;

		try {
			aClientSocket = new Socket(nhost, port);
			PrintWriter out = new PrintWriter(aClientSocket.getOutputStream(),
					true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					aClientSocket.getInputStream()));

			aSendObj.put("Type", "services");
			out.println(aSendObj.toJSONString());
			inputLine = in.readLine();
			System.err.println(inputLine);

			try {
				aRcvObj = (JSONObject) parser.parse(inputLine);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Reads consecutive numeric keys until the first one that is missing. For example,
			// "0":"A", "1":"A", "2":"B" adds A and B, and the lookup of "3" yields null, which
			// ends the loop.
			while (!Thread.currentThread().isInterrupted()) {

				String aServiceName = (String) aRcvObj.get(String
						.valueOf(countServices++));
				if (aServiceName == null)
					break;

				mapServices.put(aServiceName, 0);
			}
			aClientSocket.close();

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return mapServices;

	}

	public List<String> findObjectsForService() {
		return listOfObjects;

	}

	public void teardown() {
		for (ICaDSRMIObject aObj : listOfInitiatedObjects) {
			aObj.teardown();
		}
	}

	/**
	 * Returns a new stub, or null when the server answers NOK, the reply can't be parsed, the stub
	 * constructor throws, or anObject is none of the three supported kinds. Callers cast the
	 * result to the matching interface.
	 */
	public Object resolve(String anAID, String anObject) {
		// Prework
		String inputLine = null;
		try {
			Socket aClientSocket = new Socket(nhost, port);
			PrintWriter out = new PrintWriter(aClientSocket.getOutputStream(),
					true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					aClientSocket.getInputStream()));

			JSONObject aSendObj = new JSONObject();
			aSendObj.put("Type", "resolve");
			// The object name is the kind, an underscore and the ID, so kind
			// IDLCaDSEV3RMIMoveGrapper with ID Default is looked up as
			// IDLCaDSEV3RMIMoveGrapper_Default.
			aSendObj.put("ObjectName", anObject + "_" + anAID);
			aSendObj.put("Service", anAID);
			out.println(aSendObj.toJSONString());
			inputLine = in.readLine();
			aClientSocket.close();

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		/*
		 * This is pre works for the component which will be called later for
		 * example IDLCaDSEV3RMIMoveGrapper
		 */
		JSONObject aObjectData = null;
		String aState = null;

		JSONParser parser = new JSONParser();

		try {
			aObjectData = (JSONObject) parser.parse(inputLine);
			aState = (String) aObjectData.get("State");
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

		if (aState.equals("NOK")) {
			System.err.println("Could not resolve " + anObject);
			return null;
		}
		// Each stub gets the whole reply, with Host, Port and the Function_ parameter entries, and
		// is recorded before it is returned.
		switch (anObject) {
		case "IDLCaDSEV3RMIMoveGrapper": {
			IDLCaDSEV3RMIMoveGrapperStub aComponenet;
			try {
				aComponenet = new IDLCaDSEV3RMIMoveGrapperStub(aObjectData);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			listOfInitiatedObjects.add(aComponenet);
			return aComponenet;
		}
		case "IDLCaDSEV3RMIMoveHorizontally": {
			IDLCaDSEV3RMIMoveHorizontallyStub aComponenet;
			try {
				aComponenet = new IDLCaDSEV3RMIMoveHorizontallyStub(aObjectData);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			listOfInitiatedObjects.add(aComponenet);
			return aComponenet;
		}
		case "IDLCaDSEV3RMIMoveVertical": {
			IDLCaDSEV3RMIMoveVerticalStub aComponenet;
			try {
				aComponenet = new IDLCaDSEV3RMIMoveVerticalStub(aObjectData);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			listOfInitiatedObjects.add(aComponenet);
			return aComponenet;

		}
		}
		System.out.println("Class not supported");
		return null;
	}

}
