package com.melneza.webkit.internal.delivery;

import org.json.JSONObject;

/** The control service's answer to an update request, with the app and session it was for. */
final class DeliveryRequest {
    final JSONObject metadata;
    final String appName;
    final String sessionName;

    DeliveryRequest(JSONObject metadata, String appName, String sessionName) {
        this.metadata = metadata;
        this.appName = appName;
        this.sessionName = sessionName;
    }
}
