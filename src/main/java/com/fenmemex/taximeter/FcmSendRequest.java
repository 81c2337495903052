/*
 * Wraps a Volley JSON request so that the caller chooses the Authorization and Content-Type
 * headers. The URL and body go straight to JsonObjectRequest, which sends a POST when the body is
 * non-null, and they are also kept in fields.
 */
package com.fenmemex.taximeter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Response;

import com.android.volley.toolbox.JsonObjectRequest;

public final class FcmSendRequest extends JsonObjectRequest {

    final String url;
    final JSONObject body;
    final String authorization;
    final String contentType;

    FcmSendRequest(String url, JSONObject body, String auth, String contentType,
                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, body, listener, errorListener);

        this.url = url;
        this.body = body;
        this.authorization = auth;
        this.contentType = contentType;
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<>();
        // Builds a new map on every call that holds exactly these two headers.
        headers.put("Authorization", this.authorization);
        headers.put("Content-Type", contentType);
        return headers;
    }}
