package com.melneza.webkit.internal.delivery;

/** A kernel archive the control service offers: where to fetch it, its size and its kernel name. */
final class ArchiveRequest {
    final String url;
    final long size;
    final String buildId;
    final DeliveryRequest answer;

    ArchiveRequest(String url, long size, String buildId, DeliveryRequest answer) {
        this.url = url;
        this.size = size;
        this.buildId = buildId;
        this.answer = answer;
    }
}
