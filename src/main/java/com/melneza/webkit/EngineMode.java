package com.melneza.webkit;

/**
 * Which engine initialization may use. AUTO tries the xbs kernel and falls back to the system
 * engine; XBS_ONLY fails instead of falling back; SYSTEM_ONLY never tries the kernel.
 */
public enum EngineMode {
    AUTO,
    XBS_ONLY,
    SYSTEM_ONLY
}
