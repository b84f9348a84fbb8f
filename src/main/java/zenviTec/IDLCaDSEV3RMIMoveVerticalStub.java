/*
 * Client-side proxy that forwards vertical-move and stop calls to a remote server as one JSON
 * request line per call over TCP. The constructor reads Host and Port from a JSON object and opens
 * one test connection. Each call then opens a fresh socket through doConnection, writes a request
 * naming this object, the function and its int parameters, reads a single reply line and closes
 * the socket. A call returns normally only when the reply's State field is OK; every other outcome
 * raises an Exception. The calls are synchronized because they share the client, out and in
 * fields, which each doConnection overwrites.
 */
package zenviTec;

import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.qualevio.ev3.rmi.ICaDSRMIObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIMoveVerticalStub implements IIDLCaDSEV3RMIMoveVertical, ICaDSRMIObject {
	
	/**
	 * Sent as ObjectName in every request and used as the prefix of exception messages.
	 */
	static final String CLASSNAME = "IDLCaDSEV3RMIMoveVertical";
	
	/**
	 * Replaced on every doConnection, so these fields hold the latest call's connection and are
	 * shared by all methods.
	 */
	Socket client = null;
	PrintWriter out = null;
	BufferedReader in = null;
	String nhost = null;
	
	/**
	 * Needs nhost and port to be set first, so the constructor assigns them before calling it; the
	 * PrintWriter autoflushes on println, so a request leaves as soon as it is written, and any
	 * IOException becomes a plain Exception.
	 */
	private void doConnection() throws Exception{
		try {
			client = new Socket(nhost, port);
			
			out = new PrintWriter(client.getOutputStream(), true);
			in = new BufferedReader( new InputStreamReader(client.getInputStream()));
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(CLASSNAME + "foo failed to initialize");
		}
	}
	
	/**
	 * Stays 0 until the constructor copies the JSON Port value into it.
	 */
	int port = 0;
	
	/**
	 * Host must be a String and Port a Long, which is how json-simple parses integers, so Port
	 * 5000 becomes int 5000; a missing Port makes intValue throw NullPointerException, and a
	 * failure to close the test socket exits the process with -1.
	 */
	public IDLCaDSEV3RMIMoveVerticalStub(JSONObject jsonObj) throws Exception {
		nhost = (String) jsonObj.get("Host");
		port = ((Long) jsonObj.get("Port")).intValue();
		// connect once to check that the server is reachable
		doConnection();
		
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
	}
	

	@Override
	public void teardown() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked", "static-access" })
	public synchronized void moveVerticalToPercent(int p1,int p2) throws Exception{ 
		JSONParser parser = new JSONParser();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("Type", "Request");
		jsonObj.put("ObjectName", CLASSNAME);
		jsonObj.put("FunctionName", "moveVerticalToPercent");

		// Each entry carries its 1-based position and a declared type next to the value.
		JSONArray array1 = new JSONArray();
		JSONObject objectParameter1 = new JSONObject();
		objectParameter1.put("position", 1);
		objectParameter1.put("type","int");
		objectParameter1.put("value", p1);
		array1.add(objectParameter1);

		JSONObject objectParameter2 = new JSONObject();
		objectParameter2.put("position", 2);
		objectParameter2.put("type","int");
		objectParameter2.put("value", p2);
		array1.add(objectParameter2);

		
		
		jsonObj.put("Parameter_For_Function_1", array1);
		
		try {
			// A connect failure is rethrown with a generic message, and the original cause is not
			// attached.
			doConnection();
		} catch (Exception e) {
			throw new Exception(CLASSNAME + "can not call ");
		}
		out.println(jsonObj.toJSONString());
		
		String line = null;
		
		try {
			// Blocks until the server writes a line or closes; a read error raises.
			line = in.readLine();
			// Closing after the single reply line means that every call uses its own connection.
			client.close();
		} catch (IOException e) {
			// The socket is closed on a read failure as well, before the call raises.
			client.close();
			throw new Exception(CLASSNAME + "can not call ");
		}
		
		JSONObject receive = null;
		String state = null;
		
		// A null line means the server closed without replying; like a reply without State OK, it
		// raises.
		if(line != null){
			
			try {
				// A ParseException is only printed and leaves state null, so the call then raises;
				// a reply that is valid JSON but not an object throws ClassCastException.
				receive =   (JSONObject) parser.parse(line);
				state = (String) receive.get("State");
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Calling equals on the literal avoids a NullPointerException when State is missing.
			if ("OK".equals(state)) {
				return;
			}
		}
		throw new Exception(CLASSNAME + " call failed");
	}
	
	@SuppressWarnings({ "unchecked", "static-access" })
	@Override
	public synchronized void moveVerticalToDegree(int p1,int p2) throws Exception{ 
		JSONParser parser = new JSONParser();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("Type", "Request");
		jsonObj.put("ObjectName", CLASSNAME);
		jsonObj.put("FunctionName", "moveVerticalToDegree");

		JSONArray array1 = new JSONArray();
		JSONObject objectParameter1 = new JSONObject();
		objectParameter1.put("position", 1);
		objectParameter1.put("type","int");
		objectParameter1.put("value", p1);
		array1.add(objectParameter1);

		JSONObject objectParameter2 = new JSONObject();
		objectParameter2.put("position", 2);
		objectParameter2.put("type","int");
		objectParameter2.put("value", p2);
		array1.add(objectParameter2);

		
		
		jsonObj.put("Parameter_For_Function_1", array1);
		
		try {
			doConnection();
		} catch (Exception e) {
			throw new Exception(CLASSNAME + "can not call ");
		}
		out.println(jsonObj.toJSONString());
		
		String line = null;
		
		try {
			line = in.readLine();
			client.close();
		} catch (IOException e) {
			client.close();
			throw new Exception(CLASSNAME + "can not call ");
		}
		
		JSONObject receive = null;
		String state = null;
		
		if(line != null){
			
			try {
				receive =   (JSONObject) parser.parse(line);
				state = (String) receive.get("State");
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if ("OK".equals(state)) {
				return;
			}
		}
		throw new Exception(CLASSNAME + " call failed");
	}
	
	@SuppressWarnings({ "unchecked", "static-access" })
	@Override
	public synchronized void stop(int p1) throws Exception{ 
		JSONParser parser = new JSONParser();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("Type", "Request");
		jsonObj.put("ObjectName", CLASSNAME);
		jsonObj.put("FunctionName", "stop");
		
		JSONArray array1 = new JSONArray();
		JSONObject objectParameter1 = new JSONObject();
		objectParameter1.put("position", 1);
		objectParameter1.put("type","int");
		objectParameter1.put("value", p1);
		array1.add(objectParameter1);
		
		
		jsonObj.put("Parameter_For_Function_2", array1);
		
		try {
			doConnection();
		} catch (Exception e) {
			throw new Exception(CLASSNAME + "can not call ");
		}
		out.println(jsonObj.toJSONString());
		
		String line = null;
		
		try {
			line = in.readLine();
			client.close();
		} catch (IOException e) {
			client.close();
			throw new Exception(CLASSNAME + "can not call ");
		}
		
		JSONObject receive = null;
		String state = null;
		
		if(line != null){
			
			try {
				receive =   (JSONObject) parser.parse(line);
				state = (String) receive.get("State");
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if ("OK".equals(state)) {
				return;
			}
		}
		throw new Exception(CLASSNAME + " call failed");
	}

}
