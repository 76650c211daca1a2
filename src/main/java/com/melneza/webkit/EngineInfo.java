/*
 * Immutable value: the constructor sets the four final fields once, the getters return them, and
 * toString joins them for display.
 */
package com.melneza.webkit;

/**
 * Describes the engine a runtime or WebView runs on.
 */
public final class EngineInfo {
    private final EngineType engineType;
    private final String name;
    private final String engineVersion;
    private final String buildId;

    public EngineInfo(EngineType engineType, String name, String engineVersion, String buildId) {
        this.engineType = engineType;
        this.name = name;
        this.engineVersion = engineVersion;
        this.buildId = buildId;
    }

    public EngineType getEngineType() {
        return engineType;
    }

    public String getName() {
        return name;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    /** Null for the system engine. */
    public String getBuildId() {
        return buildId;
    }

    @Override
    public String toString() {
        // Example: SYSTEM, "N", "V" with a null build id gives "SYSTEM N V"; a build id "B"
        // appends " (B)".
        return engineType + " " + name + " " + engineVersion + (buildId == null ? "" : " (" + buildId + ")");
    }
}
