/*
 * Runs a name server that handles one client at a time: start accepts a TCP connection, reads one
 * JSON line, dispatches on its Type field and writes at most one JSON reply before closing. rebind
 * records an object's host, port, service and per-function parameter lists in the static
 * objectMap. resolve reads one entry back, services lists the service of every entry, and bye
 * deletes every entry of a service. main reads the listening port from config.json and starts the
 * loop.
 */
package org.qualevio.ev3.rmi;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 
 * @purpose: Implementing NameServer for Name-Lookup service;
 *
 */
public class CaDSNameServer {

	/**
	 * One registered object: the peer host it connected from, the port it reported, its service,
	 * and for each function name a map from parameter position to parameter string.
	 */
	private class RMIEntry {
		// Remote host and port of the object, its service name
		// and the parameter list per function name
		public String objectRemoteHost;
		public int objectRemotePort;
		public String service;

		public Map<String, Map<Integer, String>> functionList = Collections.synchronizedMap(new HashMap<String, Map<Integer, String>>());


		private RMIEntry() {

		}

		public RMIEntry(String aHost, int aPort, String aService) {
			objectRemoteHost = aHost;
			objectRemotePort = aPort;
			service = aService;

		}

	}

	private static final String filePath = "config.json";
	/**
	 * Keyed by object name exactly as sent in rebind and resolve. It is static, so every server
	 * instance in the process shares it.
	 */
	private static Map<String, RMIEntry> objectMap = Collections.synchronizedMap(new HashMap<String, RMIEntry>());
	private int nameServicePort = 0;

	public CaDSNameServer(int aPort) {
		nameServicePort = aPort;
	}



	/**
	 * Answers State OK with Host, Port and the parameter entries when the name is known. Otherwise
	 * it answers State NOK with an error description, for which the broker's resolve returns null.
	 */
	private JSONObject doResolve(JSONObject aReceived) {

		JSONObject aSendObj = new JSONObject();

		aSendObj.put("Type", "rply");
		String aObjectName = (String) aReceived.get("ObjectName");

		RMIEntry aObj = objectMap.get(aObjectName);
		if (aObj != null) {

			aSendObj.put("Host", aObj.objectRemoteHost);
			aSendObj.put("Port", aObj.objectRemotePort);
			int countFunction = 0;
			for (Iterator<Map.Entry<String, Map<Integer, String>>> iterator = aObj.functionList.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String, Map<Integer, String>> aEntry = iterator.next();
				for (Map.Entry<Integer, String> aParameterList : aEntry
						.getValue().entrySet()) {

					// The key has the form Function_<n>parameter_<k>, where n counts functions in
					// map iteration order and k is the stored position, with no separator between
					// them. For example, the second function's first parameter becomes
					// Function_1parameter_0. Function names themselves are not sent.
					aSendObj.put(
							"Function_" + (countFunction) + "parameter_"
									+ aParameterList.getKey().toString(),
							aParameterList.getValue());
				}
				countFunction++;
			}

			aSendObj.put("State", "OK");
		} else {
			aSendObj.put("State", "NOK");
			aSendObj.put("Error Description", "Object and function not binded...");

		}
		return aSendObj;
	}

	/**
	 * Stores one function of one object per message and always answers State OK, even when the
	 * Function field is absent and nothing is stored.
	 */
	private JSONObject doRebind(JSONObject aReceived, Socket aSocket) {

		JSONObject aSendObj = new JSONObject();
		aSendObj.put("Type", "rply");

		SocketAddress aRemoteAddr = aSocket.getRemoteSocketAddress();
		// This class does not know how to handle non-internet protocols.
		RMIEntry aObj = null;
		// Only Internet socket addresses give a host name to record. Any other address type throws
		// IllegalArgumentException out of start.
		if (aRemoteAddr instanceof InetSocketAddress) {
			InetSocketAddress hostAddr = (InetSocketAddress) aRemoteAddr;
			System.out.println("[INFO] Rebind from " + hostAddr.getHostName() + " Port: " + hostAddr.getPort());

			String aObjectName = (String) aReceived.get("ObjectName");

			// json-simple parses JSON integers as Long, so the value is unboxed as long before it
			// is narrowed to int. ID below is read the same way.
			int aPort = (int) ((long) (aReceived.get("ObjectPort")));

			String aService = (String) aReceived.get("Service");

			if (!Thread.currentThread().isInterrupted()) {
				int countParameter = 0;
				String aFunctionParameter = null;
				String aFunctionName = (String) aReceived.get("Function");
				if (aFunctionName != null) {
					// Get ID
					long currentid = (long) aReceived.get("ID");
					System.err.println("[Info] Object: " + aObjectName
							+ " with function " + aFunctionName
							+ ", we will be rebinded");
					Map<Integer, String> aParameterList = Collections.synchronizedMap(new HashMap<Integer, String>());

					// An unknown object gets a new entry. A known object without this function
					// keeps its entry, including the old host and port, and gains the function. A
					// known object that already has the function is replaced by a fresh entry,
					// which drops its other functions too, so rebinding A, B, then A leaves only
					// A.
					if (objectMap.get(aObjectName) == null) {
						aObj = new RMIEntry(hostAddr.getHostName(), aPort, aService);

					} else {
						aObj = objectMap.get(aObjectName);
						if (aObj.functionList.containsKey(aFunctionName)) {
							aObj.functionList.remove(aFunctionName);

							System.err.println("[INFO] Function known!!!! Clean complete Object: " + aObjectName);

							aObj = new RMIEntry(hostAddr.getHostName(), aPort, aService);
						}
						objectMap.remove(aObjectName);
					}

					// Collects Function_<ID>parameter_0, _1, ... until the first missing key, so
					// the message's ID selects which parameter set is read.
					while (!Thread.currentThread().isInterrupted()) {

						aFunctionParameter = (String) aReceived
								.get("Function_"
										+ String.valueOf(currentid)
										+ "parameter_"
										+ String.valueOf(countParameter));
						if (aFunctionParameter == null)
							break;
						aParameterList.put(countParameter, aFunctionParameter);
						countParameter++;
					}
					aObj.functionList.put(aFunctionName, aParameterList);
					// The parameter map is ok, store it
					objectMap.put(aObjectName, aObj);
				}
			}
		} else {
			throw new IllegalArgumentException(
					"Proxy.address() is not an InetSocketAddress: "
							+ aRemoteAddr.getClass());
		}
		aSendObj.put("State", "OK");
		return aSendObj;
	}

	/**
	 * Numbers entries 0, 1, ... in map iteration order, one per object, so a service with three
	 * objects is listed three times.
	 */
	private synchronized JSONObject getAllServices(JSONObject aReceived) {
		JSONObject aSendObj = new JSONObject();
		aSendObj.put("Type", "rply");

		int i = 0;
		for (Map.Entry<String, RMIEntry> aEntry : objectMap.entrySet()) {

			aSendObj.put(String.valueOf(i++), aEntry.getValue().service);
		}

		return aSendObj;
	}

	// This method removes all RMI objects of a service
	private synchronized void doRemove(JSONObject aReceived) {
		// Here ObjectName carries the service name. Every object of that service is dropped, and
		// the bye request gets no reply.
		String aServiceName = (String) aReceived.get("ObjectName");
		// Use the iterator otherwise you get
		// java.util.ConcurrentModificationException
		for (Iterator<Map.Entry<String, RMIEntry>> iterator = objectMap.entrySet().iterator(); iterator.hasNext();) {
			if (iterator.next().getValue().service.equals(aServiceName)) {
				iterator.remove();
			}
		}

	}

	/**
	 * Requests are served one after another on the calling thread, and the next accept happens
	 * only after the current connection is closed.
	 */
	public void start() throws UnknownHostException, IOException {

		// Start a listener to wait for an client incomming request
		JSONParser parser = new JSONParser();
		ServerSocket nameServerSocket = new ServerSocket(nameServicePort);
		nameServerSocket.setReuseAddress(true);
		BufferedReader in;
		// Initialize main variables
		JSONObject aRcvJSON = null;
		JSONObject aSendObj = null;
		String aMessageRcvType = null;

		while (!Thread.currentThread().isInterrupted()) {

			Socket aClientSocket = nameServerSocket.accept();
			in = new BufferedReader(new InputStreamReader(
					aClientSocket.getInputStream()));

			String inputString;
			try {
				inputString = in.readLine();
			} catch (IOException e) {
				aClientSocket.close();
				continue;
			}

			if (inputString == null) {
				aClientSocket.close();
				continue;
			}
			// An empty line is the broker's reachability probe. It is closed without an answer, as
			// are null, unreadable, empty-object and non-object input.
			if (inputString.isEmpty()) {
				aClientSocket.close();
				continue;
			}
			try {
				aRcvJSON = (JSONObject) parser.parse(inputString);
				if (aRcvJSON.isEmpty()) {
					aClientSocket.close();
					continue;
				}
				// A missing Type becomes the empty string, which lands in the default branch.
				aMessageRcvType = (String) aRcvJSON.getOrDefault("Type", "");
			} catch (ParseException | ClassCastException e) {
				e.printStackTrace();
				aClientSocket.close();
				continue;
			}

			// Do the work based on event type; bye and unknown types get no reply
			aSendObj = null;
			switch (aMessageRcvType) {
			case "rebind": {
				aSendObj = doRebind(aRcvJSON, aClientSocket);
				break;
			}
			case "resolve": {
				aSendObj = doResolve(aRcvJSON);
				break;
			}
			case "services": {
				aSendObj = getAllServices(aRcvJSON);
				break;
			}
			case "bye": {
				doRemove(aRcvJSON);
				break;
			}
			default: {
				System.err.println("[ERROR] Message type not supported");
				break;
			}

			}
			if (aSendObj != null) {
				PrintWriter out = new PrintWriter(aClientSocket.getOutputStream(),
						true);
				out.println(aSendObj.toJSONString());
			}
			aClientSocket.close();

		}
		nameServerSocket.close();

	}

	/**
	 * Expects config.json in the working directory with numeric Version and Port fields. A missing
	 * file or unparsable content ends the process with -1.
	 */
	public static void main(String[] args) {
		System.out.println("[INFO] Start CaDS myRMI Middleware Nameservice (CaCMMNa)");

		FileReader aReader = null;
		try {
			aReader = new FileReader(filePath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			System.exit(-1);
		}

		JSONParser jsonparser = new JSONParser();

		JSONObject aJSONObject = null;
		try {
			aJSONObject = (JSONObject) jsonparser.parse(aReader);
			aReader.close();
		} catch (IOException | ParseException e1) {
			e1.printStackTrace();
			System.exit(-1);
		}

		long aVersionNr = (long) aJSONObject.get("Version");
		System.out.println("[INFO] Load config for Version " + aVersionNr);
		long aPort = (long) aJSONObject.get("Port");

		System.out.println("[INFO] Use port from config file  " + aPort);

		try {
			new CaDSNameServer((int) aPort).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
