/*
 * Gathers the app's package name, the device model and the Android release into the JSON payload
 * sent with a fetch.
 */
package com.revmob.client;

import android.app.Activity;
import android.os.Build;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentHelper {

    /** The facts about the app and the device that are sent with each fetch. */
    public static JSONObject contextInformationPayload(Activity activity) {
        Map<String, String> payload = new HashMap<String, String>();
        payload.put("package_name", activity.getPackageName());
        payload.put("device_model", Build.MODEL);
        payload.put("os_version", Build.VERSION.RELEASE);
        // The map is a HashMap, so the key order in the JSON is not fixed.
        return new JSONObject(payload);
    }
}
