package com.fenmemex.taximeter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import p1.p_2;

import q1.k_2;

public final class FcmSendRequest extends k_2 {

    final String url;
    final JSONObject body;
    final String authorization;
    final String contentType;

    FcmSendRequest(String url, JSONObject body, String auth, String contentType,
                   p_2.b_2<JSONObject> listener, p_2.a_2 listener2) {
        super(url, body, listener, listener2);

        this.url = url;
        this.body = body;
        this.authorization = auth;
        this.contentType = contentType;
    }

    @Override
    public Map<String, String> x() {

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", this.authorization);
        headers.put("Content-Type", contentType);
        return headers;
    }}
