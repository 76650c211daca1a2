/*
 * Checks two static helpers of AnalyticsUploader without using the network. One turns a
 * Retry-After value into milliseconds. The other, post, turns down some requests before it opens
 * any connection.
 */
package com.melneza.webkit.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploaderTest {

    @Test
    public void retryAfterSecondsAreClampedToADay() {
        // Seconds become milliseconds: "120" gives 120,000. A negative value gives 0. "90000" is
        // over a day (86,400 s), so it is capped at 86,400,000. With a null or non-numeric value
        // the result here is 0.
        assertEquals(120_000L, AnalyticsUploader.parseRetryAfter("120", 0L));
        assertEquals(0L, AnalyticsUploader.parseRetryAfter("-5", 0L));
        assertEquals(86_400_000L, AnalyticsUploader.parseRetryAfter("90000", 0L));
        assertEquals(0L, AnalyticsUploader.parseRetryAfter(null, 0L));
        assertEquals(0L, AnalyticsUploader.parseRetryAfter("soon", 0L));
    }

    @Test
    public void postRefusesOversizedBodiesAndOtherSchemesWithoutConnecting() throws Exception {
        // The opener counts each call and then fails, so a count of zero at the end proves that
        // neither post connected.
        AtomicInteger opened = new AtomicInteger();
        AnalyticsUploader.ConnectionOpener opener = url -> {
            opened.incrementAndGet();
            throw new java.io.IOException();
        };
        // A 70,000-character value makes the JSON body too large, and post answers 413 without
        // calling the opener.
        JSONObject big = new JSONObject().put("v", "a".repeat(70_000));
        assertEquals(413, AnalyticsUploader.post(URI.create("https://localhost/e"), big, opener).statusCode);

        AnalyticsUploader.UploadResult result =
                AnalyticsUploader.post(URI.create("ftp://localhost/e"), new JSONObject(), opener);
        // A non-HTTP scheme such as ftp gives status 0 and no JSON.
        assertEquals(0, result.statusCode);
        assertNull(result.json);
        assertEquals(0, opened.get());
    }
}
