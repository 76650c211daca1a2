package com.melneza.webkit;

import java.util.Objects;

/**
 * Where the kernel update pipeline reports and asks for kernels: the control service, the
 * application id it knows this app by, and the release channel.
 */
public final class KernelDeliveryConfig {
    private final String controlServiceUrl;
    private final String applicationId;
    private final String channel;

    public KernelDeliveryConfig(String controlServiceUrl, String applicationId, String channel) {
        this.controlServiceUrl = Objects.requireNonNull(controlServiceUrl);
        this.applicationId = Objects.requireNonNull(applicationId);
        this.channel = Objects.requireNonNull(channel);
    }

    public String getControlServiceUrl() {
        return controlServiceUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getChannel() {
        return channel;
    }

    /** Two configs naming the same service, application and channel are equal. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KernelDeliveryConfig)) {
            return false;
        }
        KernelDeliveryConfig config = (KernelDeliveryConfig) other;
        return controlServiceUrl.equals(config.controlServiceUrl)
                && applicationId.equals(config.applicationId) && channel.equals(config.channel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(controlServiceUrl, applicationId, channel);
    }
}
