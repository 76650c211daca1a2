package com.melneza.webkit;

import java.util.Objects;

/**
 * Profile ids: the names engine profiles are created and looked up by.
 */
public final class ProfileManager {

    private ProfileManager() {
    }

    /** Returns the id unchanged; null and empty ids are refused. */
    static String requireId(String profileId) {
        Objects.requireNonNull(profileId, "profileId");
        if (profileId.isEmpty()) {
            throw new IllegalArgumentException("profileId is empty");
        }
        return profileId;
    }
}
