/*
 * Exposes an IIDLCaDSEV3RMIMoveVertical implementation to remote callers over TCP using one-line
 * JSON messages. The constructor binds a server socket on a free port, rebind announces the two
 * callable functions and that port to a name service at a given host and port, and run starts two
 * threads that share a blocking queue. SkeletonServer accepts connections and queues each parsed
 * request together with its open socket; SkeletonService takes them off, calls the implementation
 * and writes one JSON reply before closing the socket. teardown only works after run, since run
 * creates the threads it stops.
 */
package evneVel;

import ralraRen.IIDLCaDSEV3RMIMoveVertical;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIMoveVerticalSkeleton implements Runnable{
	private Socket client = null;
	private ServerSocket svrSocket = null;
	Thread skeleton_server = null;
	Thread skeleton_service = null;
	SkeletonServer skeleton_server_impl = null;
	private IIDLCaDSEV3RMIMoveVertical impl = null;
	private int skeletonPort = 0;
	private String nhost = null;
	private int port = 0;
	/**
	 * Hands each request, with its still-open socket, from the accepting thread to the worker
	 * thread.
	 */
	private BlockingQueue<SkeletonClientRequest> queue = new LinkedBlockingQueue<SkeletonClientRequest>();
	/**
	 * Sends one bye message to the host and port stored by rebind; the do-while runs once because
	 * end stays false, and the ObjectName carries the bare prefix without an aID.
	 */
	protected void finalize () throws Throwable {
		try {
			boolean end = false;
			do
			{
				client = new Socket(nhost, port);
				PrintWriter writer = new PrintWriter(client.getOutputStream(),
						true);
				JSONObject json = new JSONObject();
				json.put("Type","bye");
				json.put("ObjectName","IDLCaDSEV3RMIMoveVertical_");
				writer.println(json.toJSONString());
				client.close();
			}while(end);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally
		{
			  if (client != null) {
	            try {
	                client.close();
	            } catch (IOException e) {
	            }
	        }
		}
	}


	public IDLCaDSEV3RMIMoveVerticalSkeleton(IIDLCaDSEV3RMIMoveVertical impl)
	{
		try {
			this.impl = impl;
			// Port 0 lets the system pick a free port; it is read back below into skeletonPort,
			// which rebind advertises as ObjectPort.
			svrSocket = new ServerSocket(0);
			svrSocket.setReuseAddress(true);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		java.net.SocketAddress sa = svrSocket.getLocalSocketAddress();
		if (!(sa instanceof InetSocketAddress))
			throw new IllegalArgumentException("Proxy.address() is not " +
					"an InetSocketAddress: " + sa.getClass());
		skeletonPort = ((InetSocketAddress)sa).getPort();
	}

	public synchronized IIDLCaDSEV3RMIMoveVertical getImpl() {
		return impl;
	}

	/**
	 * Opens a fresh connection per registration message: cnt 0 and 1 send the moveVerticalToDegree
	 * and stop entries and return true, cnt 2 writes nothing and returns false, so three
	 * connections are made before the loop stops. Any connection failure ends the process with
	 * status -1. The host and port are kept for finalize.
	 */
	public void rebind(String aID, String nhost, int port )
	{
		this.nhost = nhost;
		this.port  = port;
		boolean end = false;
		int cnt = 0;
		try {
			do
			{
				client = new Socket(this.nhost, this.port);
				end = getNextRebindRequest( aID, new PrintWriter(client.getOutputStream(),
						true), cnt++);

				client.close();

			}while(end);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}finally
		{
			if (client != null) {
	            try {
	                client.close();
	            } catch (IOException e) {
	            }
	        }
		}
	}

	/**
	 * Closing the server socket is what unblocks accept() in SkeletonServer, since an interrupt
	 * does not; interrupting the service thread ends its poll wait. Called before run, this throws
	 * NullPointerException because the thread fields are still null.
	 */
	public void teardown()
	{
		skeleton_server.interrupt();
		skeleton_server_impl.teardown();
		skeleton_service.interrupt();
	}

	@Override
	public void run() {
		skeleton_server_impl = new SkeletonServer(svrSocket,queue,this);
		skeleton_server = new Thread(skeleton_server_impl);
		skeleton_server.start();
		skeleton_service = new Thread(new SkeletonService(queue,this));
		skeleton_service.start();
	}

	/**
	 * Each entry names the function, its numeric ID, this skeleton's port and one type per
	 * parameter under keys Function_<ID>parameter_<n>. Any cnt other than 0 or 1 writes nothing
	 * and returns false, which ends the loop in rebind.
	 */
	private 
	boolean
	getNextRebindRequest(String aID, PrintWriter writer, int cnt)
	{
		boolean ret = false;
		switch(cnt)
		{
			case 0	:
			{
				JSONObject json = new JSONObject();
				json.put("Type","rebind");
				json.put("ObjectName","IDLCaDSEV3RMIMoveVertical_"+aID);
				json.put("Service",aID);
				json.put("Function","moveVerticalToDegree");
				json.put("ID",(long)0);
				json.put("ObjectPort",skeletonPort);
				json.put("Function_0parameter_0","int");
				json.put("Function_0parameter_1","int");
				writer.println(json.toJSONString());
				ret = true;
			}
			break;
			case 1	:
			{
				JSONObject json = new JSONObject();
				json.put("Type","rebind");
				json.put("ObjectName","IDLCaDSEV3RMIMoveVertical_"+aID);
				json.put("Service",aID);
				json.put("Function","stop");
				json.put("ID",(long)1);
				json.put("ObjectPort",skeletonPort);
				json.put("Function_1parameter_0","int");
				writer.println(json.toJSONString());
				ret = true;
			}
			break;
		}
		return ret;
	}

	/**
	 * Keeps the socket open alongside the parsed request so the service thread can reply on the
	 * same connection.
	 */
	private class SkeletonClientRequest
	{
		public JSONObject json = null;
		public Socket socket = null;
		public SkeletonClientRequest(Socket socket,JSONObject json)
		{
			this.json = json;
			this.socket = socket;
		}
	}
	
	private class SkeletonService implements Runnable {

		BlockingQueue<SkeletonClientRequest> q  = null;
		IDLCaDSEV3RMIMoveVerticalSkeleton skel = null;
		final static String CLASSNAME = "IDLCaDSEV3RMIMoveVertical";

		public void run()
		{
			doRunService();
		}

		public SkeletonService(BlockingQueue<SkeletonClientRequest> q,IDLCaDSEV3RMIMoveVerticalSkeleton skel)
		{
			this.q = q;
			this.skel = skel;
		}
		public void sendAnswer(Socket socket, JSONObject rply) {
			try {
				PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(rply.toJSONString());
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		private synchronized 
		void
		doRunService()
		{
			JSONObject rply = null;
			while (!Thread.currentThread().isInterrupted()) {
				SkeletonClientRequest cr = null;
				try {
					// A 100 ms timeout instead of take() makes the loop recheck the interrupt flag
					// regularly; an interrupt during the wait breaks out through the catch.
					cr = q.poll(100, TimeUnit.MILLISECONDS);
					if(cr == null)
						continue;
				} catch (InterruptedException e) {
					System.err.println("[WARNING] Close synced queue");
					break;
				}
				rply = null;

				// ObjectName must equal the bare class name, without the aID suffix used in
				// rebind; any other or missing value gets a NOK reply naming
				// CaDSRMIClassNotFoundException.
				if(!CLASSNAME.equals(cr.json.get("ObjectName")))
				{
					// Request is for an unknown object
					rply = new JSONObject();
					rply.put("Type", "Response");
					rply.put("State","NOK");
					rply.put("Exception","CaDSRMIClassNotFoundException");
				}
				else
				{
					try
					{
						rply = switchFunktions(cr.json);
					}catch(RuntimeException e)
					{
						System.err.println("[ERROR] Invalid request: " + e);
						rply = new JSONObject();
						rply.put("Type", "Response");
						rply.put("State","NOK");
						rply.put("Exception",e.getClass().getSimpleName());
					}
				}
				// Every dequeued request gets exactly one reply, and sendAnswer closes its socket.
				sendAnswer(cr.socket,rply);			
			}
		}
		
		/**
		 * The reply starts as OK and becomes NOK, without an Exception key, only when the
		 * implementation call itself throws; decoding errors propagate to doRunService.
		 */
		private synchronized 
		JSONObject
		switchFunktions(JSONObject json)
		{
			JSONObject rply = new JSONObject();
			rply.put("Type", "Response");
			rply.put("State", "OK");
			switch((String)json.get("FunctionName"))
			{
				case "moveVerticalToDegree"	:
				{
					Map<Long,Integer> parameterMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
					
					// Parameters are objects with position, type and value; for example
					// [{"position":1,"type":"int","value":30},{"position":2,"type":"int","value":45}]
					// fills the map as 1→30, 2→45 and calls moveVerticalToDegree(30, 45). A
					// position of 0 stops reading early, and a missing position 1 or 2 fails on
					// unboxing null with NullPointerException, which doRunService turns into a NOK
					// reply.
					JSONArray pArray = (JSONArray) json.get("Parameter_For_Function_1");
					for(@SuppressWarnings("unchecked")
					Iterator<JSONObject> i = pArray.iterator(); i.hasNext();)
					{
						JSONObject p = i.next();
						long position = (Long)p.get("position");
						if(position == 0)
							break;
						String type = (String)p.get("type");
						// The parser yields whole numbers as Long; the cast to int keeps only the
						// low 32 bits.
						int b = (int)((Long)p.get("value")).longValue();
						
						switch(type)
						{
							case "int" :
								parameterMap.put(position, b);
							break;		
							default :
								System.out.println("Type not supported ");
								throw new IllegalArgumentException("Type not supported");
						}
					}
					int p1 = parameterMap.get(1L);
					int p2 = parameterMap.get(2L);
					try
					{
						skel.getImpl().moveVerticalToDegree(p1,p2);
					}catch(Exception e)
					{
						e.printStackTrace();
						rply.put("State","NOK");
					}
				}
				break;
				case "stop"	:
				{
					Map<Long,Integer> parameterMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
					
					// stop reads its list from Parameter_For_Function_2 and uses only position 1;
					// later positions are decoded but ignored.
					JSONArray pArray = (JSONArray) json.get("Parameter_For_Function_2");
					for(@SuppressWarnings("unchecked")
					Iterator<JSONObject> i = pArray.iterator(); i.hasNext();)
					{
						JSONObject p = i.next();
						long position = (Long)p.get("position");
						if(position == 0)
							break;
						String type = (String)p.get("type");
						int b = (int)((Long)p.get("value")).longValue();
						
						switch(type)
						{
							case "int" :
								parameterMap.put(position, b);
							break;		
							default :
								System.out.println("Type not supported ");
								throw new IllegalArgumentException("Type not supported");
						}
					}
					int p1 = parameterMap.get(1L);
					try
					{
						skel.getImpl().stop(p1);
					}catch(Exception e)
					{
						e.printStackTrace();
						rply.put("State","NOK");
					}
				}
				break;
				default	:
				{
					System.err.println("[ERROR] Function not supported ");
					throw new IllegalArgumentException("Function not supported");
				}
			}
		
			return rply;
		}
	}

	private class SkeletonServer implements Runnable {

		ServerSocket s  = null;
		BlockingQueue<SkeletonClientRequest> q  = null;
		IDLCaDSEV3RMIMoveVerticalSkeleton skel = null;

		public SkeletonServer(ServerSocket s,BlockingQueue<SkeletonClientRequest> q,IDLCaDSEV3RMIMoveVerticalSkeleton skel)
		{
			this.q = q;
			this.s = s;
			this.skel = skel;
		}

		/**
		 * Only the first line of each connection is read. Empty input, unparsable text or a
		 * non-object JSON value closes the socket without a reply; the literal null parses to null
		 * and is caught by the check below. An IOException from accept, as when teardown closes
		 * the server socket, ends the loop.
		 */
		public void run()
		{
			Socket socket = null;
			try {
				
				JSONParser parser = new JSONParser();

				while (!Thread.currentThread().isInterrupted()) {
					socket = s.accept();
					JSONObject json = null;
					try {
						String messageFromClient = new BufferedReader(
								new InputStreamReader(socket.getInputStream())).readLine();

						if(messageFromClient == null)
						{
							socket.close();
							continue;	
						}
						if(messageFromClient.length() == 0)
						{
							socket.close();
							continue;	
						}
						Object obj = parser.parse(messageFromClient);
						json = (JSONObject) obj;
					} catch (IOException | ParseException | ClassCastException e) {
						System.err.println("[WARNING] Invalid client message");
						socket.close();
						continue;
					}
					if(json == null)
					{
						socket.close();
						continue;
					}

					try {
						// The socket stays open here; from now on the service thread owns it and
						// closes it after replying.
						q.put(new SkeletonClientRequest(socket,json));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				System.err.println("[WARNING] Middleware socket closed");
			}

		}

		public void teardown()
		{
			try {
				s.close();
			} catch (IOException e) {

			}
		}
	}
}
