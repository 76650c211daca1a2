package com.melneza.webkit;

import android.net.Uri;

/**
 * A page's request for resources such as the camera. Resource names are the platform's
 * (android.webkit.PermissionRequest.RESOURCE_*).
 */
public interface PermissionRequest {

    Uri getOrigin();

    String[] getResources();

    /** Grants the given resources, which must be among those requested. */
    void grant(String[] resources);

    void deny();
}
