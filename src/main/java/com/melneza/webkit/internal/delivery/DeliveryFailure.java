package com.melneza.webkit.internal.delivery;

import com.melneza.webkit.InitializationFailure;

/** A delivery step that failed for a reason the runtime reports as an InitializationFailure. */
class DeliveryFailure extends Exception {
    final InitializationFailure failure;

    DeliveryFailure(InitializationFailure failure, String message) {
        super(message);
        this.failure = failure;
    }
}
