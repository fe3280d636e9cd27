/*
 * Fetches a URL through ClientRequest and parses the body as a JSON object, passing a null body
 * through as null.
 */
package com.example.oa.util;

import org.json.JSONException;
import org.json.JSONObject;

import com.example.oa.webservice.ClientRequest;

public class JSONHelper {

	/**
	 * HTTP GET请求，返回结果解析为JSONObject
	 * @return 无网络、超时或无应答时为null
	 */
	public static JSONObject getJSONObject(String url) throws JSONException {
		String json = new ClientRequest(MyApp.instance).getJson(url);
		return json == null ? null : new JSONObject(json);
	}
}
