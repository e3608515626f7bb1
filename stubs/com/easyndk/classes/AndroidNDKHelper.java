// Stand-in for EasyNDK's bridge to the native engine: the engine's calls invoke the receiver's methods, its answers are logged.
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {
	private static Object receiver;

	public static void SetNDKReciever(Object object) {
		receiver = object;
	}

	public static void RecieveCppMessage(String methodName, JSONObject params) throws Exception {
		try {
			receiver.getClass().getMethod(methodName, JSONObject.class).invoke(receiver, params);
		} catch (NoSuchMethodException e) {
			receiver.getClass().getMethod(methodName).invoke(receiver);
		}
	}

	public static void SendMessageWithParameters(String methodName, JSONObject params) {
		Log.i("AndroidNDKHelper", methodName + " " + params);
	}
}
