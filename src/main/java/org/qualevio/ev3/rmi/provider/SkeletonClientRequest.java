/*
 * Pairs a parsed JSON request with the client socket it arrived on, keeping both together.
 */
package org.qualevio.ev3.rmi.provider;

import java.net.Socket;

import org.json.simple.JSONObject;

public class SkeletonClientRequest {

	public JSONObject json = null;
	public Socket socket = null;
	
	public SkeletonClientRequest(Socket socket, JSONObject json){
		this.json = json;
		this.socket = socket;
	}
}
