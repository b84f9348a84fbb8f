/*
 * Callback for JSON packets; CaDSEVGripperSensor sends its distance packets to each registered
 * listener through it.
 */
package org.qualevio.ev3.middeware;

import org.json.simple.JSONObject;

public interface ICaDSGripperFeedBack {

    public void giveFeedbackByJSonTo(JSONObject jSONPacket);
}
