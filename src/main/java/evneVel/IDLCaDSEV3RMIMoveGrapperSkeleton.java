package evneVel;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * <h1>ServerObjectSkeleton</h1>
 * <p>
 * A skeleton corresponding to the remote object
 * </p>
 */
public class IDLCaDSEV3RMIMoveGrapperSkeleton implements Runnable {

	// middleware communication objects
    private Socket client = null;
    private ServerSocket svrSocket = null;

    // skeleton server and responser threads
    Thread skeleton_server = null;
    Thread skeleton_service = null;

    // skeleton server implementation
    SkeletonServer skeleton_server_impl = null;

    // corresponding java remote object
    private IIDLCaDSEV3RMIMoveGrapper impl = null;

    private int skeletonPort = 0;
    
    private String nhost = null;
    private int port = 0;

    // synced request queue
    private BlockingQueue<SkeletonClientRequest> queue = new LinkedBlockingQueue<SkeletonClientRequest>();	

    /**
     * ServerObjectSkeleton
     * Creates a new ServerObjectSkeleton. Invokes methods to allocat necessary resources.
     */
    public IDLCaDSEV3RMIMoveGrapperSkeleton(IIDLCaDSEV3RMIMoveGrapper impl) {
        try {
        	this.impl = impl;
            svrSocket = new ServerSocket(0);
            svrSocket.setReuseAddress(true);
        } catch (SocketException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SocketAddress socketAdr = svrSocket.getLocalSocketAddress();
        if (!(socketAdr instanceof InetSocketAddress))
        {
            throw new IllegalArgumentException(
                "Proxy.address() is not an InetSocketAddress: " +
                socketAdr.getClass());
            }
        skeletonPort = ((InetSocketAddress) socketAdr).getPort();
    }
	
    public synchronized IIDLCaDSEV3RMIMoveGrapper getImpl(){
    	return this.impl;
    }
    
    /**
     * rebind
     * rebinds any function the skeleton exports
     */
    public void rebind(String aID, String nhost, int port) {
    	this.nhost = nhost;
    	this.port = port;
    	boolean success;
        int step=0;
        try {
			do{
				client = new Socket(this.nhost, this.port);
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				
				success = getNextRebindRequest(aID, out, step++);
				
				client.close();
			}while(success);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}finally{
			try {
				if(client != null)
					client.close();
			} catch (IOException e) {
			}
		}
    }

    protected void finalize() throws Throwable {
    	boolean success = false;
		try {
			do{
				client = new Socket(this.nhost, this.port);
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				JSONObject obj = new JSONObject();
				
				obj.put("Type", "bye");
				obj.put("ObjectName", "IDLCaDSEV3RMIMoveGrapper_");
				
				out.println(obj.toJSONString());
				
				client.close();
			}while(success);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(client != null)
					client.close();
			} catch (IOException e) {
			}
		}
		
    }

	public void teardown() {
		skeleton_server.interrupt();
		skeleton_server_impl.teardown();
		skeleton_service.interrupt();
	}

    /**
     * Starts the skeleton server and service threads
     */
    @Override
    public void run() {
    		skeleton_server_impl = new SkeletonServer(svrSocket, queue,
    				this);
			skeleton_server = new Thread(skeleton_server_impl);
			skeleton_server.start();
	
			skeleton_service = new Thread(new SkeletonService(queue, this));
			skeleton_service.start();
    }
    /**
     *
     * <h1>SkeletonService<h1>
     * <p>
     * Worker class given incomming request to the skeleton
     * </p>
     *
     */
    private class SkeletonService implements Runnable {

    	// synced request queue
    	BlockingQueue<SkeletonClientRequest> q = null;
    	IDLCaDSEV3RMIMoveGrapperSkeleton skel = null;
        // class name of the corresponding remote object
    	final static String CLASSNAME = "IDLCaDSEV3RMIMoveGrapper";

		@Override
		/**
		 * Start the thread 
		 */
		public void run() {
            doRunService();
		}

		/**
		 * SkeletonService Creates a new SkeletonService objects.
		 * 
		 * @param q
		 * @param skel
		 */
		public SkeletonService(BlockingQueue<SkeletonClientRequest> q,
				IDLCaDSEV3RMIMoveGrapperSkeleton skel) {
			// initialisieren
			this.q = q;
			this.skel = skel;
		}

		/**
		 * sendAnswer Sends an answer corresponding to the incomming request.
		 * Closes the local socket.
		 * 
		 * @param aSckt
		 *            The socket to send a packet to
		 * @param answerObj
		 *            The content of the answer
		 */
		public void sendAnswer(Socket aSckt, JSONObject answerObj) {
			PrintWriter out;
			try {
				out = new PrintWriter(aSckt.getOutputStream(), true);
				out.println(answerObj.toJSONString());
				aSckt.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * doRunService Reads from the synced valued corresponding to the
		 * dedicated remote object server.
		 * 
		 */
		private synchronized void doRunService() {
			while (!Thread.currentThread().isInterrupted()) {
				JSONObject answerObj = null;
				SkeletonClientRequest newRequest = null;
				try {
					newRequest = q.poll(
							100, TimeUnit.MILLISECONDS);

					if(newRequest == null)
						continue;
				} catch (InterruptedException e) {
					System.err.println("[WARNING] Close synced queue");
					break;
				}
				answerObj = null;
				
				if (CLASSNAME.equals(newRequest.json.get("ObjectName"))) {
					try {
						answerObj = switchFunktions(newRequest.json);
					} catch (RuntimeException e) {
						JSONObject obj = new JSONObject();
						obj.put("Type", "Response");
						obj.put("State", "NOK");
						answerObj = obj;
					}
				} else {
					JSONObject obj = new JSONObject();
					obj.put("Type", "Response");
					obj.put("State", "NOK");
					obj.put("Exception", "CaDSRMIClassNotFoundException");
					answerObj = obj;
				}
				sendAnswer(newRequest.socket, answerObj);
			}				
		}
		

		/**
		 * switchFunktions Decides for a corresponding remote object function
		 * 
		 * @param json
		 * @return
		 */
		private synchronized JSONObject switchFunktions(JSONObject json) {
			JSONObject answerObj = new JSONObject();
			JSONObject parameter = null;
			answerObj.put("Type", "Response");
			answerObj.put("State", "OK");
			switch ((String) json.get("FunctionName")) {
			
				case "grap":
					Map<Long, Object> parameterMap = Collections.synchronizedMap(new HashMap<Long, Object>());
					for (Object obj : (JSONArray) json
							.get("Parameter_For_Function_1")) {
						parameter = (JSONObject) obj;
						long position = (long) parameter.get("position");
						if (position == 0)
							break;
						String type = (String) parameter.get("type");
						Object value;
						switch (type) {
						case "int":
							value = (int) ((long) parameter.get("value"));
							parameterMap.put(position, value);
							break;
						default:
							System.out.println("Type not supported ");
							answerObj.put("State", "NOK");
							return answerObj;
						}
					}
					int grap_para_1int = (int) parameterMap.get(1L);
					try {
						this.skel.getImpl().grap(grap_para_1int);
					} catch (Exception e) {
						e.printStackTrace();
						answerObj.put("State", "NOK");
					}
					break;
					
				case "release":
					Map<Long, Object> parameterMap2 = Collections.synchronizedMap(new HashMap<Long, Object>());
					for (Object obj : (JSONArray) json
							.get("Parameter_For_Function_2")) {
						parameter = (JSONObject) obj;
						long position = (long) parameter.get("position");
						if (position == 0)
							break;
						String type = (String) parameter.get("type");
						Object value;
						switch (type) {
						case "int":
							value = (int) ((long) parameter.get("value"));
							parameterMap2.put(position, value);
							break;
						default:
							System.out.println("Type not supported ");
							answerObj.put("State", "NOK");
							return answerObj;
						}
					}
					int release_para_1int = (int) parameterMap2.get(1L);
					try {
						this.skel.getImpl().release(release_para_1int);
					} catch (Exception e) {
						e.printStackTrace();
						answerObj.put("State", "NOK");
					}
					break;
			default:
				System.err.println("[ERROR] Function not supported ");
				answerObj.put("State", "NOK");
				break;
			}

			return answerObj;
		}
    }
    /**
     *
     * <h1>ServerObjectSkeletonServer</h1>
     * <p>
     * worker class receives all incomming request and futher gives work to the skeleton service thread
     * </p>
     *
     */
    private class SkeletonServer implements Runnable {

    	// middlware communication server socket
    	ServerSocket s = null;

    	// synced request queue
    	BlockingQueue<SkeletonClientRequest> q = null;
    	IDLCaDSEV3RMIMoveGrapperSkeleton skel = null;
    	
    	/**
    	 * ServerObjectSkeletonServer
    	 * constructor initialise thread context
    	 * @param s
    	 * @param q
    	 * @param skel
    	 */
		public SkeletonServer(ServerSocket s,
				BlockingQueue<SkeletonClientRequest> q,
				IDLCaDSEV3RMIMoveGrapperSkeleton skel) {
			// initialisieren
			this.q = q;
			this.s = s;
			this.skel = skel;
		}

		/**
		 * Start the thread
		 */
		@Override
		public void run() {
			Socket socket;

			try {
				JSONParser parser = new JSONParser();
				JSONObject obj = null;
				String nachricht;

				while (!Thread.currentThread().isInterrupted()) {
					socket = s.accept();

					try {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(socket.getInputStream()));
						nachricht = in.readLine();
					} catch (IOException e) {
						socket.close();
						continue;
					}

					if (nachricht == null) {
						socket.close();
						continue;
					}
					if (nachricht.length() == 0) {
						socket.close();
						continue;
					}
					Object parsed;
					try {
						parsed = parser.parse(nachricht);
					} catch (ParseException e) {
						socket.close();
						continue;
					}
					if (!(parsed instanceof JSONObject)) {
						socket.close();
						continue;
					}
					obj = (JSONObject) parsed;

					try {
						q.put(new SkeletonClientRequest(socket, obj));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e1) {
	            System.err.println("[WARNING] Middleware socket closed");
			}
		}

		/**
		 * teardown stops the thread by closing its server socket
		 */
		public void teardown(){

			try {
				s.close();
			} catch (IOException e) {
			}
		}
    }

    /**
     * 
     * <h1>ServerObjectClientRequest</h1>
     * <p>
     * Synced class containing request socket and json context
     * </p>
     *
     */
    private class SkeletonClientRequest {
    	/**
    	 * Json context
    	 */
    	public JSONObject json = null;
    	/**
    	 * Request socket use to reply
    	 */
    	public Socket socket = null;

    	/**
		 * Constructor
		 * 
		 * @param socket
		 * @param json
		 */
		public SkeletonClientRequest(Socket socket, JSONObject json) {
			this.json = json;
			this.socket = socket;
		}

    }
	
    /**
     * getNextRebindRequest sends the rebind request for one function of the remote object class
     * 
     * @param aID service id
     * @param out socket output stream
     * @param func current function to publish
     * @return true if a request was sent
     */
	private boolean getNextRebindRequest(String aID, PrintWriter out, int func){
    	boolean continu = false;
    	
    	switch(func){ 
		case 0:
	    	JSONObject Function0 = new JSONObject();
	    	
	    	Function0.put("Type", "rebind");
	    	Function0.put("ObjectName", "IDLCaDSEV3RMIMoveGrapper_" + aID);
	    	Function0.put("Service", aID);
	    	Function0.put("Function", "grap");
	    	Function0.put("ID", (long) 0);
	    	Function0.put("ObjectPort", skeletonPort);
	    	Function0.put("Function_0parameter_0", "int");

	    	out.println(Function0.toJSONString());
	    	
	    	continu = true;
			
	    	break;
		case 1:
	    	JSONObject Function1 = new JSONObject();
	    	
	    	Function1.put("Type", "rebind");
	    	Function1.put("ObjectName", "IDLCaDSEV3RMIMoveGrapper_" + aID);
	    	Function1.put("Service", aID);
	    	Function1.put("Function", "release");
	    	Function1.put("ID", (long) 1);
	    	Function1.put("ObjectPort", skeletonPort);
	    	Function1.put("Function_1parameter_0", "int");

	    	out.println(Function1.toJSONString());
	    	
	    	continu = true;
			
	    	break;
    	default:
    		break;
    	}
    	
    	return continu;
    }

}
