/*
 * Accepts client connections in a loop, reads one line from each, parses it as JSON and, if it is
 * a JSON object, queues it with its still-open socket for a separate consumer. Connections that
 * send nothing, an empty line, unparsable text or non-object JSON are closed right away. The loop
 * ends on thread interruption or when teardown closes the server socket, which makes accept throw
 * an IOException that run catches and logs.
 */
package org.qualevio.ev3.rmi.provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SkeletonServer implements Runnable {

    // Server variables
    private final ServerSocket serverSocket;
    /**
     * Shared with whatever takes requests off it; put blocks while a bounded queue is full.
     */
    private final BlockingQueue<SkeletonClientRequest> clientRequestQueue;

    public SkeletonServer(ServerSocket serverSocket, BlockingQueue<SkeletonClientRequest> clientRequestQueue) {
        this.clientRequestQueue = clientRequestQueue;
        this.serverSocket = serverSocket;

    }

    @Override
    public void run() {

        try {
            Socket clientSocket;
            JSONParser parser = new JSONParser();
            while (!Thread.currentThread().isInterrupted()) {
                clientSocket = serverSocket.accept();
                String message;
                try {
                    // Only the first line is read, and the reader is left open because closing it
                    // would close the socket being handed on.
                    message = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()))
                        .readLine();
                } catch (IOException e) {
                    // A client that fails while sending is dropped; the server goes on.
                    clientSocket.close();
                    continue;
                }
                if (message == null) {
                    clientSocket.close();
                    continue;
                }
                if (message.length() == 0) {
                    clientSocket.close();
                    continue;
                }
                Object parsed;
                try {
                    parsed = parser.parse(message);
                } catch (ParseException e) {
                    parsed = null;
                }
                // Catches both a parse failure, where parsed is null, and valid JSON that is an
                // array, string or number.
                if (!(parsed instanceof JSONObject)) {
                    clientSocket.close();
                    continue;
                }
                JSONObject json = (JSONObject)parsed;
                try {
                    clientRequestQueue.put(new SkeletonClientRequest(clientSocket, json));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    clientSocket.close();
                    // Interruption while waiting on the queue stops the server; the socket that
                    // was never queued is closed first.
                    break;
                }
            }

        } catch (IOException e1) {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(), "Middleware socket closed");
        }
    }

    public void teardown() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }
}
