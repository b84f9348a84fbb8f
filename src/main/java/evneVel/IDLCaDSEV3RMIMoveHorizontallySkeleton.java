/*
 * Exposes an IIDLCaDSEV3RMIMoveHorizontally implementation to remote callers through one-line JSON
 * messages over TCP. The constructor binds a server socket on a free port. rebind announces each
 * of the two functions to a name service at nhost:port. run starts an accept thread
 * (SkeletonServer), which parses each request line and puts it on the shared queue. It also starts
 * a service thread (SkeletonService), which takes requests off that queue, calls impl and writes
 * one JSON response before closing the caller's socket. run must be called before teardown,
 * because teardown uses the threads and server object that run creates.
 */
package evneVel;

import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;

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

public class IDLCaDSEV3RMIMoveHorizontallySkeleton implements Runnable {

	Thread skeleton_server = null;
	Thread skeleton_service = null;
	SkeletonServer skeleton_server_impl = null;

	private IIDLCaDSEV3RMIMoveHorizontally impl = null;
	private ServerSocket svrSocket = null;
	private Socket client = null;
	/**
	 * Handed from the accept thread to the service thread. Its capacity is Integer.MAX_VALUE, so
	 * put blocks only when that many requests are waiting.
	 */
	private BlockingQueue<SkeletonClientRequest> queue = new LinkedBlockingQueue<SkeletonClientRequest>();
	/**
	 * The port the operating system picked in the constructor; every rebind message reports it as
	 * ObjectPort.
	 */
	private int skeletonPort = 0;
	/**
	 * Name-service host and port, stored by rebind and used again by finalize.
	 */
	private String nhost = null;
	private int port = 0;

	@Override
	protected void finalize() throws Throwable {
		try {
			int cnt = 0;
			// cnt is never changed, so this body runs exactly once and sends a single "bye"
			// message.
			do {
				client = new Socket(nhost, port);
				PrintWriter pw = new PrintWriter(client.getOutputStream(), true);
				JSONObject sendMsg = new JSONObject();
				sendMsg.put("Type", "bye");
				sendMsg.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontally_");
				pw.println(sendMsg.toJSONString());
				client.close();
			} while (cnt != 0);
		}

		catch (UnknownHostException e) {

			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (client != null)
				try {
					client.close();
				} catch (IOException e) {
				}
			;
		}
	}

	public IDLCaDSEV3RMIMoveHorizontallySkeleton(IIDLCaDSEV3RMIMoveHorizontally impl) {
		try {
			this.impl = impl;
			// Port 0 lets the operating system choose any free port; the constructor reads the
			// chosen port back below.
			svrSocket = new ServerSocket(0);
			svrSocket.setReuseAddress(true);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		SocketAddress host = svrSocket.getLocalSocketAddress();
		if (!(host instanceof InetSocketAddress))
			throw new IllegalArgumentException("Proxy.address() is not " + "an InetSocketAddress: " + host.getClass());
		// For example, if the OS picked port 50123, the rebind messages carry ObjectPort 50123.
		skeletonPort = ((InetSocketAddress) host).getPort();
	}

	public synchronized IIDLCaDSEV3RMIMoveHorizontally getImpl() {
		return this.impl;
	}

	public void rebind(String aID, String nhost, int port) {
		this.nhost = nhost;
		this.port = port;
		// cnt selects which registration message to send. Each message goes over its own new
		// connection, which is closed right after sending.
		int cnt = 0;
		boolean ret;
		try {
			// Trace: cnt 0 sends moveMoveHorizontallyToDegree and cnt 1 sends stop, and both
			// return true. cnt 2 matches no case, sends nothing and returns false, so three
			// connections are opened in all.
			do {
				client = new Socket(this.nhost, this.port);
				ret = getNextRebindRequest(aID, new PrintWriter(client.getOutputStream(), true), cnt++);
				client.close();
			} while (ret);
		}

		catch (UnknownHostException e) {
			e.printStackTrace();
			// Any failure to reach the name service ends the whole process with status -1.
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} finally {
			if (client != null)
				try {
					client.close();
				} catch (IOException e) {
				}
			;
		}
	}

	public void teardown() {
		// An interrupt alone does not unblock accept(). Closing the server socket in the next call
		// makes accept throw, which ends that thread.
		skeleton_server.interrupt();
		skeleton_server_impl.teardown();
		skeleton_service.interrupt();
	}

	@Override
	public void run() {

		// Both threads share queue. This method returns as soon as they are started.
		skeleton_server_impl = new SkeletonServer(svrSocket, queue, this);
		skeleton_server = new Thread(skeleton_server_impl);
		skeleton_server.start();

		skeleton_service = new Thread(new SkeletonService(queue, this));
		skeleton_service.start();
	}

	/**
	 * Builds registration message number cnt. Parameter types are keyed as
	 * Function_<ID>parameter_<index>, so ID 0 has two int parameters and ID 1 has one. Any other
	 * cnt returns false, which ends the rebind loop.
	 */
	private boolean getNextRebindRequest(String aID, PrintWriter pw, int cnt) {
		boolean ret = false;
		JSONObject sendMsg = null;
		switch (cnt) {

		case 0:
			sendMsg = new JSONObject();
			sendMsg.put("Type", "rebind");
			sendMsg.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontally_" + aID);
			sendMsg.put("Service", aID);
			sendMsg.put("Function", "moveMoveHorizontallyToDegree");
			sendMsg.put("ID", 0L);
			sendMsg.put("ObjectPort", skeletonPort);
			sendMsg.put("Function_0parameter_0", "int");
			sendMsg.put("Function_0parameter_1", "int");
			pw.println(sendMsg.toJSONString());
			ret = true;
			break;

		case 1:
			sendMsg = new JSONObject();
			sendMsg.put("Type", "rebind");
			sendMsg.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontally_" + aID);
			sendMsg.put("Service", aID);
			sendMsg.put("Function", "stop");
			sendMsg.put("ID", 1L);
			sendMsg.put("ObjectPort", skeletonPort);
			sendMsg.put("Function_1parameter_0", "int");
			pw.println(sendMsg.toJSONString());
			ret = true;
			break;
		}
		return ret;
	}

	private class SkeletonService implements Runnable {

		BlockingQueue<SkeletonClientRequest> requests = null;
		IDLCaDSEV3RMIMoveHorizontallySkeleton skeleton = null;
		/**
		 * Requests are answered only when their ObjectName equals this exact string.
		 */
		static final String CLASSNAME = "IDLCaDSEV3RMIMoveHorizontally";

		@Override
		public void run() {
			doRunService();

		}

		public SkeletonService(BlockingQueue<SkeletonClientRequest> requests,
				IDLCaDSEV3RMIMoveHorizontallySkeleton skeleton) {
			this.requests = requests;
			this.skeleton = skeleton;
		}

		public void sendAnswer(Socket client, JSONObject object) {

			try {
				PrintWriter pw = new PrintWriter(client.getOutputStream(), true);
				pw.println(object.toJSONString());
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The 100 ms poll timeout lets the loop check the interrupt flag regularly even when no
		 * requests arrive. Any RuntimeException thrown by the dispatch is turned into a NOK answer
		 * carrying the exception's simple name. Examples are an unknown function, an unsupported
		 * type, a ClassCastException or a NullPointerException from a missing parameter.
		 */
		private synchronized void doRunService() {
			while (!Thread.currentThread().isInterrupted()) {
				Object data = null;
				try {
					data = requests.poll(100, TimeUnit.MILLISECONDS);
					if (data == null)
						continue;
				} catch (InterruptedException e) {
					System.err.println("[WARNING] Close synced queue");
					break;
				}
				SkeletonClientRequest r = null;
				JSONObject answer = null;

				r = (SkeletonClientRequest) data;
				if (!CLASSNAME.equals(r.json.get("ObjectName"))) {
					answer = new JSONObject();
					answer.put("Type", "Response");
					answer.put("State", "NOK");
					answer.put("Exception", "CaDSRMIClassNotFoundException");
				} else {
					try {
						answer = switchFunktions(r.json);
					} catch (RuntimeException e) {
						answer = new JSONObject();
						answer.put("Type", "Response");
						answer.put("State", "NOK");
						answer.put("Exception", e.getClass().getSimpleName());
					}

				}
				// Exactly one answer goes out per dequeued request, and sendAnswer closes the
				// socket afterwards.
				sendAnswer(r.socket, answer);
			}
		}

		/**
		 * Reads FunctionName and collects int parameters by their "position" from the matching
		 * parameter array. For example, entries {position 1, value 90} and {position 2, value 5}
		 * lead to impl.moveMoveHorizontallyToDegree(90, 5). A checked or runtime exception from
		 * impl only sets State to NOK and adds no Exception field.
		 */
		private synchronized JSONObject switchFunktions(JSONObject request) {
			JSONObject ret = new JSONObject();
			ret.put("Type", "Response");
			ret.put("State", "OK");

			String functionName = (String) request.get("FunctionName");

			switch (functionName) {

			case "moveMoveHorizontallyToDegree":

				Map<Long, Integer> params1 = Collections.synchronizedMap(new HashMap<Long, Integer>());

				for (Object tmp1 : (JSONArray) request.get("Parameter_For_Function_1")) {
					JSONObject tmp = (JSONObject) tmp1;
					// An entry with position 0 stops the loop and ignores every entry after it.
					long actParam = (long) tmp.get("position");
					if (actParam == 0)
						break;
					String parameterType = (String) tmp.get("type");
					// json-simple parses JSON integers as Long, so the value is cast to Long first
					// and then narrowed to int. Narrowing drops the high bits: 4294967386 becomes
					// 90.
					Long wert = (Long) tmp.get("value");
					int actValue = (int) wert.longValue();
					switch (parameterType) {
					case "int":
						params1.put(actParam, actValue);
						break;

					default:
						System.out.println("Type not supported ");
						throw new IllegalArgumentException("Type not supported");

					}
				}
				// If position 1 or 2 is missing, get returns null and unboxing it throws a
				// NullPointerException. doRunService reports that as NOK.
				int p1 = params1.get(1L);
				int p2 = params1.get(2L);
				try {
					this.skeleton.getImpl().moveMoveHorizontallyToDegree(p1, p2);
				} catch (Exception e) {
					e.printStackTrace();
					ret.put("State", "NOK");
				}
				break;

			case "stop":

				Map<Long, Integer> params2 = Collections.synchronizedMap(new HashMap<Long, Integer>());

				for (Object tmp1 : (JSONArray) request.get("Parameter_For_Function_2")) {
					JSONObject tmp = (JSONObject) tmp1;
					long actParam = (long) tmp.get("position");
					if (actParam == 0)
						break;
					String parameterType = (String) tmp.get("type");
					Long wert = (Long) tmp.get("value");
					int actValue = (int) wert.longValue();
					switch (parameterType) {
					case "int":
						params2.put(actParam, actValue);
						break;

					default:
						System.out.println("Type not supported ");
						throw new IllegalArgumentException("Type not supported");

					}
				}
				// stop uses only the parameter at position 1; any others are stored but ignored.
				int p3 = params2.get(1L);
				try {
					this.skeleton.getImpl().stop(p3);
				} catch (Exception e) {
					e.printStackTrace();
					ret.put("State", "NOK");
				}
				break;

			default:
				System.err.println("[ERROR] Function not supported ");
				throw new IllegalArgumentException("Function not supported");
			}

			return ret;
		}

	}

	private class SkeletonServer implements Runnable {

		ServerSocket serverSocket = null;
		BlockingQueue<SkeletonClientRequest> requests = null;
		IDLCaDSEV3RMIMoveHorizontallySkeleton skeleton = null;

		public SkeletonServer(ServerSocket serverSocket, BlockingQueue<SkeletonClientRequest> requests,
				IDLCaDSEV3RMIMoveHorizontallySkeleton skeleton) {
			this.requests = requests;
			this.serverSocket = serverSocket;
			this.skeleton = skeleton;
		}

		/**
		 * Each connection carries one request line. The socket stays open and travels with the
		 * request so the service thread can reply on it. Lines that are unreadable, null, empty,
		 * not valid JSON or not a JSON object close the connection with no answer. An IOException
		 * from accept, such as after teardown closes the socket, ends the loop.
		 */
		@Override
		public void run() {
			JSONObject request = null;
			JSONParser parser = null;

			Socket tmp = null;
			try {
				parser = new JSONParser();
				while (!Thread.currentThread().isInterrupted()) {
					tmp = this.serverSocket.accept();
					String line;
					try {
						// Only the first line is read. The reader is not closed, because closing
						// it would also close the socket that the answer still needs.
						line = new BufferedReader(new InputStreamReader(tmp.getInputStream())).readLine();
					} catch (IOException e) {
						tmp.close();
						continue;
					}
					if (line == null) {
						tmp.close();
						continue;
					}
					if (line.length() == 0) {
						tmp.close();
						continue;
					}
					try {
						request = (JSONObject) parser.parse(line);
					} catch (ParseException | ClassCastException e) {
						tmp.close();
						continue;
					}
					try {
						requests.put(new SkeletonClientRequest(tmp, request));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				System.err.println("[WARNING] Middleware socket closed");
			}
		}

		public void teardown() {
			try {
				this.serverSocket.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Keeps a caller's open socket together with its parsed request so the answer goes back on the
	 * same connection.
	 */
	private class SkeletonClientRequest {

		public JSONObject json = null;
		public Socket socket = null;

		public SkeletonClientRequest(Socket socket, JSONObject json) {
			this.json = json;
			this.socket = socket;
		}
	}

}
