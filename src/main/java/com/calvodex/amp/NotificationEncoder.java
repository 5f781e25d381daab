/*
 * Turns JSONObject notifications into WebSocket text messages using toString; init and destroy do
 * nothing because the encoder keeps no state.
 */
package com.calvodex.amp;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.json.JSONObject;

public class NotificationEncoder implements Encoder.Text<JSONObject>
{

	@Override
	public String encode(JSONObject notification) throws EncodeException 
	{
		return notification.toString();
	}
	
	public void destroy() 
	{
		
	}

	public void init(EndpointConfig config) 
	{
		
	}

}
