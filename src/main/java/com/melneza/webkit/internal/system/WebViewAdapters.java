/*
 * Converts platform android.webkit callback objects into the library's own types, and response
 * objects in both directions. Responses, console messages and errors are copied field by field
 * into new objects. Results, SSL handlers, permission requests, file-chooser params and resource
 * requests are instead wrapped in anonymous subclasses that forward each call to the captured
 * platform object, so library code answering them acts on the original. Console levels are looked
 * up through MessageLevelMap's table.
 */
package com.melneza.webkit.internal.system;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.melneza.webkit.ConsoleMessage;
import com.melneza.webkit.JsPromptResult;
import com.melneza.webkit.JsResult;
import com.melneza.webkit.PermissionRequest;
import com.melneza.webkit.SslErrorHandler;
import com.melneza.webkit.WebChromeClient;
import com.melneza.webkit.WebResourceError;
import com.melneza.webkit.WebResourceRequest;

import java.util.Map;

final class WebViewAdapters {

    /**
     * Holds only static converters, so the private constructor blocks instances.
     */
    private WebViewAdapters() {}

    /**
     * Copies the six fields into a new library response in the same constructor order; null maps
     * to null, and the copy does not follow later setter calls on the platform object.
     */
    static com.melneza.webkit.WebResourceResponse toLibraryResponse(WebResourceResponse response) {
        if (response == null) return null;
        return new com.melneza.webkit.WebResourceResponse(
                response.getMimeType(),
                response.getEncoding(),
                response.getStatusCode(),
                response.getReasonPhrase(),
                response.getResponseHeaders(),
                response.getData());
    }

    /**
     * Mirror of toLibraryResponse for the opposite direction, with the same field order and the
     * same null passthrough.
     */
    static WebResourceResponse toPlatformResponse(com.melneza.webkit.WebResourceResponse response) {
        if (response == null) return null;
        return new WebResourceResponse(
                response.getMimeType(),
                response.getEncoding(),
                response.getStatusCode(),
                response.getReasonPhrase(),
                response.getResponseHeaders(),
                response.getData());
    }

    /**
     * Unlike the response converters, this dereferences message with no null check, so callers
     * must pass a non-null message.
     */
    static ConsoleMessage toLibraryConsoleMessage(android.webkit.ConsoleMessage message) {
        final ConsoleMessage.MessageLevel level;
        // Switches on the code table rather than on the platform enum. For example, platform
        // WARNING looks up code 2 and becomes library WARNING, while a level with no table entry
        // reads 0 and lands in default.
        switch (MessageLevelMap.levelCodes[message.messageLevel().ordinal()]) {
            case 1: level = ConsoleMessage.MessageLevel.TIP; break;
            case 2: level = ConsoleMessage.MessageLevel.WARNING; break;
            case 3: level = ConsoleMessage.MessageLevel.ERROR; break;
            case 4: level = ConsoleMessage.MessageLevel.DEBUG; break;
            case 5: level = ConsoleMessage.MessageLevel.LOG; break;
            // Unmapped levels fall back to LOG rather than failing, so platform levels the table
            // does not know still produce a message.
            default: level = ConsoleMessage.MessageLevel.LOG; break;
        }
        return new ConsoleMessage(
                message.message(),
                message.sourceId(),
                message.lineNumber(),
                level);
    }

    /**
     * The wrapper forwards each call to the captured platform result, so confirming or cancelling
     * here answers the original dialog.
     */
    static JsResult toLibraryJsResult(final android.webkit.JsResult result) {
        return new JsResult() {
            @Override
            public void confirm() {
                result.confirm();
            }

            @Override
            public void cancel() {
                result.cancel();
            }
        };
    }

    /**
     * Both confirm overloads pass through; the one-argument form hands the given value to the
     * platform prompt.
     */
    static JsPromptResult toLibraryJsPromptResult(final android.webkit.JsPromptResult result) {
        return new JsPromptResult() {
            @Override
            public void confirm(String value) {
                result.confirm(value);
            }

            @Override
            public void confirm() {
                result.confirm();
            }

            @Override
            public void cancel() {
                result.cancel();
            }
        };
    }

    /**
     * No null check here, so error must be non-null; the code and description are read once, at
     * conversion.
     */
    static WebResourceError toLibraryWebResourceError(android.webkit.WebResourceError error) {
        return new WebResourceError(
                error.getErrorCode(),
                error.getDescription());
    }

    /**
     * proceed and cancel act directly on the platform handler that holds the pending SSL error.
     */
    static SslErrorHandler toLibrarySslErrorHandler(final android.webkit.SslErrorHandler handler) {
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                handler.proceed();
            }

            @Override
            public void cancel() {
                handler.cancel();
            }
        };
    }

    /**
     * The getters read the platform request on each call; only grant adds a check before
     * forwarding.
     */
    static PermissionRequest toLibraryPermissionRequest(final android.webkit.PermissionRequest request) {
        return new PermissionRequest() {
            @Override
            public android.net.Uri getOrigin() {
                return request.getOrigin();
            }

            @Override
            public String[] getResources() {
                return request.getResources();
            }

            @Override
            public void grant(String[] resources) {
                // Denies the whole request unless the given resources pass the check against the requested ones.
                if (ResourceMatcher.isSubset(resources, request.getResources())) {
                    // Reached only when the check passes, and the caller's own array, not the
                    // requested one, is what gets granted.
                    request.grant(resources);
                } else {
                    request.deny();
                }
            }

            @Override
            public void deny() {
                request.deny();
            }
        };
    }

    /**
     * Each getter, including createIntent, is delegated at call time to the platform params.
     */
    static WebChromeClient.FileChooserParams toLibraryFileChooserParams(final android.webkit.WebChromeClient.FileChooserParams params) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return params.getMode();
            }

            @Override
            public String[] getAcceptTypes() {
                return params.getAcceptTypes();
            }

            @Override
            public boolean isCaptureEnabled() {
                return params.isCaptureEnabled();
            }

            @Override
            public CharSequence getTitle() {
                return params.getTitle();
            }

            @Override
            public String getFilenameHint() {
                return params.getFilenameHint();
            }

            @Override
            public Intent createIntent() {
                return params.createIntent();
            }
        };
    }

    /**
     * A live view of the platform request: the URL, flags, method and headers are fetched from it
     * on every call rather than cached.
     */
    static WebResourceRequest toLibraryWebResourceRequest(final android.webkit.WebResourceRequest request) {
        return new WebResourceRequest() {
            @Override
            public android.net.Uri getUrl() {
                return request.getUrl();
            }

            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }

            @Override
            public boolean hasGesture() {
                return request.hasGesture();
            }

            @Override
            public boolean isRedirect() {
                return request.isRedirect();
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
        };
    }
}
