/*
 * Volley JSON request that sends its body with a fixed Authorization and Content-Type header
 * supplied by the caller; the reply is parsed into a JSONObject for the listener.
 */
package com.fenmemex.taximeter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

public final class FcmRequest extends JsonObjectRequest {

	private final String url;
	
	private final JSONObject requestBody;
	
	private final String authorization;
	
	private final String contentType;
	
	FcmRequest(
		 String url, 
		 JSONObject requestBody, 
		 String authorization, 
		 String contentType,
		 Response.Listener<JSONObject> callback,
		 Response.ErrorListener errorListener 
	) {
		// JsonObjectRequest serializes the body; with a non-null body it is sent as a POST.
		super(url, requestBody, callback, errorListener);
		this.url = url;
		this.requestBody = requestBody;
		this.authorization = authorization;
		this.contentType = contentType;
	}
	
	/**
	 * Volley calls this when sending; the returned map replaces the default headers entirely.
	 */
	@Override public Map<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<>();

		headers.put("Authorization", authorization);
		headers.put("Content-Type", contentType);

		return headers;
	}
}
