/*
 * Turns a Gson JsonObject into an OkHttp request body typed as UTF-8 JSON, parsing the media type
 * once at class load.
 */
package com.quaritec.massagechair.feature.network;

import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestHelper {

    public static final String CONTENT_TYPE = "application/json; charset=utf-8";
    public static final MediaType MEDIA_TYPE = MediaType.parse(CONTENT_TYPE);

    public static RequestBody create(final JsonObject requestJson) {
        return RequestBody.create(MEDIA_TYPE, requestJson.toString());
    }
}
