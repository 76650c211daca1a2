package com.melneza.webkit.internal.delivery;

/** Kernel names double as directory names under the install root, so only plain names pass. */
final class VersionNames {
    private VersionNames() {
    }

    /** Returns the name unchanged, or throws IllegalArgumentException for an unsafe name. */
    static String validate(String name) {
        // At most 128 characters of letters, digits, '.', '_' and '-', and never "." or "..", so a
        // name can neither leave its parent directory nor hide as a dot entry.
        if (name == null || name.length() > 128 || !name.matches("[A-Za-z0-9._-]+")
                || name.startsWith(".")) {
            throw new IllegalArgumentException("invalid kernel name");
        }
        return name;
    }
}
