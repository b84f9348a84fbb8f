/*
 * Callback that is handed a status update as a JSON object.
 */
package org.qualevio.ev3.middeware;

import org.json.simple.JSONObject;

public interface ICaDsEV3StatusListener {

	public void onStatusMessage(JSONObject data);

}
