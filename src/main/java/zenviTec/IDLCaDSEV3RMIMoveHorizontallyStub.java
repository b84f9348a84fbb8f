/*
 * Client side of a remote horizontal mover: each call encodes its method name and int arguments as
 * one JSON line, opens a fresh socket to the host and port read at construction, sends the line,
 * reads one reply line and closes the socket. A call succeeds only if that reply is a JSON object
 * whose State is "OK". The socket and its reader and writer are fields replaced on every call, so
 * both methods are synchronized to keep two threads on one stub from swapping streams mid-call.
 */
package zenviTec;

import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;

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

/**
 * This class is used to send rmi remote requests
 */

public class IDLCaDSEV3RMIMoveHorizontallyStub implements IIDLCaDSEV3RMIMoveHorizontally, ICaDSRMIObject {
    /**
     * Sent as ObjectName in every request and used as the prefix of each exception message.
     */
    final static String     CLASSNAME = "IDLCaDSEV3RMIMoveHorizontally"; 
    Socket                  client = null;
    PrintWriter             out = null;
    BufferedReader          in = null;
    String                  nhost = null;
    int                     port = 0;

    private void doConnection() throws Exception
    {
        try {
            client = new Socket (nhost, port);
            // Auto-flush on println pushes the request out before the call blocks waiting for the
            // reply line.
            out = new PrintWriter(client.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception(CLASSNAME+"foo failed to initialize");
        }
        
    }

    /**
     * Host must be a string and Port a number that json-simple has parsed as Long; a missing Port
     * fails on unboxing. The connection opened here is closed at once and serves only as a
     * reachability check at construction.
     */
    public IDLCaDSEV3RMIMoveHorizontallyStub(JSONObject json) throws Exception
    {
        nhost = (String)json.get("Host");
        port = (int)((long)json.get("Port"));
        doConnection();
        try {
		    client.close();
	    } catch (IOException e) {
            e.printStackTrace();
		    // If the trial socket cannot be closed, the JVM exits with status -1 instead of
		    // throwing.
		    System.exit(-1);
	    }
    }

    /**
     * Closes the socket from the most recent connection; each remote call already closes its own
     * socket after the reply.
     */
    public void teardown()
    {
	    try
	    {
		    client.close();
	    } catch (IOException e) {
            e.printStackTrace();
	    }
    }

    public synchronized void moveMoveHorizontallyToDegree(int motor, int degree) throws Exception
    {
        JSONParser parser = new JSONParser();
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("Type", "Request");
        jsonobject.put("ObjectName", CLASSNAME);
        // For moveMoveHorizontallyToDegree(2, 90) the argument array is
        // [{"position":1,"type":"int","value":2},{"position":2,"type":"int","value":90}]:
        // positions follow the Java parameter order, motor first, degree second.
        jsonobject.put("FunctionName", "moveMoveHorizontallyToDegree");
        JSONArray arr = new JSONArray();
        JSONObject param1 = new JSONObject();
        param1.put("position", 1);
        param1.put("type", "int");
        param1.put("value", motor);
        arr.add(param1);
        JSONObject param2 = new JSONObject();
        param2.put("position", 2);
        param2.put("type", "int");
        param2.put("value", degree);
        arr.add(param2);
        jsonobject.put("Parameter_For_Function_1", arr);
        try {
            // A fresh connection per call; any connect failure is rethrown with a new message and
            // the cause dropped.
            doConnection();
        } catch (Exception e) {
            throw new Exception(CLASSNAME+"can not call ");
        }
        out.println(jsonobject.toJSONString());
        String message = null;
        try {
            // A read failure, a null reply, an unparsable reply and a reply without State OK all
            // raise.
            message = in.readLine();
            // Closing right after the single reply line means no connection outlives the call,
            // success or not.
            client.close();
        } catch (IOException e) {
            client.close();
            throw new Exception(CLASSNAME+"can not call ");
        }
        JSONObject jsonmessage = null;
        String state = null;
        if(message != null)
        {
            try {
                // A reply that parses to a non-object, or a State that is not a string, raises
                // ClassCastException, which is not caught here.
                jsonmessage = (JSONObject) parser.parse(message);
                state = (String)jsonmessage.get("State");
            } catch (ParseException e) {
                e.printStackTrace();
            } 
            // A missing State is null and so fails this test rather than throwing.
            if("OK".equals(state))
            {
                return;
            }
        }
        throw new Exception(CLASSNAME+" call failed");
    }
    public synchronized void stop(int motor) throws Exception
    {
        JSONParser parser = new JSONParser();
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("Type", "Request");
        jsonobject.put("ObjectName", CLASSNAME);
        jsonobject.put("FunctionName", "stop");
        JSONArray arr = new JSONArray();
        JSONObject param1 = new JSONObject();
        param1.put("position", 1);
        param1.put("type", "int");
        param1.put("value", motor);
        arr.add(param1);
        // Here the single-element array goes under Parameter_For_Function_2; for stop(2) its value
        // is [{"position":1,"type":"int","value":2}].
        jsonobject.put("Parameter_For_Function_2", arr);
        try {
            doConnection();
        } catch (Exception e) {
            throw new Exception(CLASSNAME+"can not call ");
        }
        out.println(jsonobject.toJSONString());
        String message = null;
        try {
            // Handled like the move call: the socket is closed after the read whether it succeeds
            // or fails.
            message = in.readLine();
            client.close();
        } catch (IOException e) {
            client.close();
            throw new Exception(CLASSNAME+"can not call ");
        }
        JSONObject jsonmessage = null;
        String state = null;
        if(message != null)
        {
            try {
                jsonmessage = (JSONObject) parser.parse(message);
                state = (String)jsonmessage.get("State");
            } catch (ParseException e) {
                e.printStackTrace();
            } 
            if("OK".equals(state))
            {
                return;
            }
        }
        throw new Exception(CLASSNAME+" call failed");
    }

}
