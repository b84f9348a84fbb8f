/*
 * Client side of a remote grapper: each call encodes its method name and int argument as one JSON
 * line, opens a fresh socket to the host and port read at construction, sends the line, reads one
 * reply line and closes the socket. A call succeeds only if that reply is a JSON object whose
 * State is "OK". The socket and its reader and writer are fields replaced on every call, so grap
 * and release are synchronized to keep two threads on one stub from swapping streams mid-call.
 */
package zenviTec;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;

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

public class IDLCaDSEV3RMIMoveGrapperStub implements IIDLCaDSEV3RMIMoveGrapper, ICaDSRMIObject {
    /**
     * Sent as ObjectName in every request and used as the prefix of every exception message the
     * stub throws.
     */
    final static String     CLASSNAME = "IDLCaDSEV3RMIMoveGrapper"; 
    Socket                  client = null;
    PrintWriter             out = null;
    BufferedReader          in = null;
    String                  nhost = null;
    int                     port = 0;

    private void doConnection() throws Exception
    {
        try {
            client = new Socket (nhost, port);
            // With auto-flush on, println sends each request at once, before the call blocks on
            // readLine.
            out = new PrintWriter(client.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception(CLASSNAME+"foo failed to initialize");
        }
        
    }

    /**
     * Expects "Host" as a string and "Port" as a number; json-simple parses whole numbers as Long,
     * hence the cast through long, and a missing Port fails with a NullPointerException on
     * unboxing. One trial connection is opened and closed here, so a failed connect surfaces at
     * construction.
     */
    public IDLCaDSEV3RMIMoveGrapperStub(JSONObject json) throws Exception
    {
        nhost = (String)json.get("Host");
        port = (int)((long)json.get("Port"));
        doConnection();
        try {
		    client.close();
	    } catch (IOException e) {
            e.printStackTrace();
		    // A failed close of the trial socket ends the whole JVM with status -1 rather than
		    // throwing to the caller.
		    System.exit(-1);
	    }
    }

    /**
     * Closes the socket of the most recent connection; grap and release already close their own
     * sockets after each reply.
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

    public synchronized void grap(int index) throws Exception
    {
        JSONParser parser = new JSONParser();
        JSONObject jsonobject = new JSONObject();
        // For grap(3) the line sent is
        // {"Type":"Request","ObjectName":"IDLCaDSEV3RMIMoveGrapper","FunctionName":"grap","Parameter_For_Function_1":[{"position":1,"type":"int","value":3}]},
        // with keys in no fixed order.
        jsonobject.put("Type", "Request");
        jsonobject.put("ObjectName", CLASSNAME);
        jsonobject.put("FunctionName", "grap");
        JSONArray arr = new JSONArray();
        JSONObject param1 = new JSONObject();
        param1.put("position", 1);
        param1.put("type", "int");
        param1.put("value", index);
        arr.add(param1);
        jsonobject.put("Parameter_For_Function_1", arr);
        try {
            // Each call opens its own connection; a connect failure is rethrown with a new message
            // and the cause dropped.
            doConnection();
        } catch (Exception e) {
            throw new Exception(CLASSNAME+"can not call ");
        }
        out.println(jsonobject.toJSONString());
        String message = null;
        try {
            // A null reply, a read failure, a reply that does not parse and a reply without State
            // OK all end the call with an exception.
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
                // A reply that parses to something other than an object, or a State that is not a
                // string, raises ClassCastException, which leaves the call unchanged.
                jsonmessage = (JSONObject) parser.parse(message);
                state = (String)jsonmessage.get("State");
            } catch (ParseException e) {
                e.printStackTrace();
            } 
            // Comparing from the literal side makes a missing State count as failure instead of
            // throwing a NullPointerException.
            if("OK".equals(state))
            {
                return;
            }
        }
        throw new Exception(CLASSNAME+" call failed");
    }
    public synchronized void release(int index) throws Exception
    {
        JSONParser parser = new JSONParser();
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("Type", "Request");
        jsonobject.put("ObjectName", CLASSNAME);
        jsonobject.put("FunctionName", "release");
        JSONArray arr = new JSONArray();
        JSONObject param1 = new JSONObject();
        param1.put("position", 1);
        param1.put("type", "int");
        param1.put("value", index);
        arr.add(param1);
        // Unlike grap, the argument array goes under Parameter_For_Function_2; for release(3) its
        // value is [{"position":1,"type":"int","value":3}].
        jsonobject.put("Parameter_For_Function_2", arr);
        try {
            doConnection();
        } catch (Exception e) {
            throw new Exception(CLASSNAME+"can not call ");
        }
        out.println(jsonobject.toJSONString());
        String message = null;
        try {
            // Reply handling matches grap: one line is read, then the socket is closed whether or
            // not the read succeeded.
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
