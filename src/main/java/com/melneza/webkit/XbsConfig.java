package com.melneza.webkit;

import java.util.Objects;

/**
 * What XbsRuntime.initialize starts: the engine mode, the web contents debugging override, whether
 * a system runtime may later activate xbs, and the kernel delivery settings (null: none). Two
 * configs with equal values are equal; a second initialize must pass an equal config.
 */
public final class XbsConfig {
    private final EngineMode engineMode;
    private final Boolean debuggingOverride;
    private final boolean systemToXbsActivationAllowed;
    private final KernelDeliveryConfig kernelDeliveryConfig;

    private XbsConfig(Builder builder) {
        this.engineMode = builder.engineMode;
        this.debuggingOverride = builder.debuggingOverride;
        this.systemToXbsActivationAllowed = builder.systemToXbsActivationAllowed;
        this.kernelDeliveryConfig = builder.kernelDeliveryConfig;
    }

    /** AUTO mode with no debugging override, no activation and no kernel delivery. */
    public static XbsConfig auto() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public EngineMode getEngineMode() {
        return engineMode;
    }

    public boolean isDebuggingEnabled() {
        return Boolean.TRUE.equals(debuggingOverride);
    }

    /** Null when the config leaves web contents debugging as the engine has it. */
    public Boolean debuggingOverride() {
        return debuggingOverride;
    }

    public boolean isSystemToXbsActivationAllowed() {
        return systemToXbsActivationAllowed;
    }

    public KernelDeliveryConfig getKernelDeliveryConfig() {
        return kernelDeliveryConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XbsConfig)) {
            return false;
        }
        XbsConfig other = (XbsConfig) o;
        return engineMode == other.engineMode
                && systemToXbsActivationAllowed == other.systemToXbsActivationAllowed
                && Objects.equals(debuggingOverride, other.debuggingOverride)
                && Objects.equals(kernelDeliveryConfig, other.kernelDeliveryConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(engineMode, debuggingOverride, systemToXbsActivationAllowed, kernelDeliveryConfig);
    }

    public static final class Builder {
        private EngineMode engineMode = EngineMode.AUTO;
        private Boolean debuggingOverride;
        private boolean systemToXbsActivationAllowed;
        private KernelDeliveryConfig kernelDeliveryConfig;

        private Builder() {
        }

        public Builder engineMode(EngineMode engineMode) {
            this.engineMode = engineMode;
            return this;
        }

        public Builder debuggingEnabled(boolean enabled) {
            this.debuggingOverride = enabled;
            return this;
        }

        public Builder allowSystemToXbsActivation(boolean allowed) {
            this.systemToXbsActivationAllowed = allowed;
            return this;
        }

        public Builder kernelDeliveryConfig(KernelDeliveryConfig config) {
            this.kernelDeliveryConfig = config;
            return this;
        }

        public XbsConfig build() {
            return new XbsConfig(this);
        }
    }
}
