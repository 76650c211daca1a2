/*
 * Sends a JSON payload by POST and turns the reply into an UploadResult. post serialises and
 * size-checks the body, then gets a connection from openConnection, which validates the URI, calls
 * the opener and applies base settings. post then sets its own timeouts and headers, writes the
 * body, reads the status and a retry delay via parseRetryAfter, and for a matching 200 reply reads
 * a size-capped JSON body. Every string constant is decoded from one shared short table, and post
 * never throws: failures become a result carrying whatever status and delay were already read.
 */
package com.melneza.webkit.internal.analytics;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.system.MessageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsB;

public final class AnalyticsUploader {

	/**
	 * Hook through which openConnection obtains the raw connection; DEFAULT_OPENER casts the
	 * result of URL.openConnection().
	 */
	public interface ConnectionOpener { HttpsURLConnection open(URL url) throws IOException; }
	public static final ConnectionOpener DEFAULT_OPENER = url -> openHttps(url);

	/**
	 * Packed source for every string constant here; each decode call passes a start index and a
	 * length, and the calls use consecutive non-overlapping ranges, from 0 to 29 up to 182 to 199.
	 */
	private static final short[] lookupTable = {569, 569, 569, 592, 604, 536, 536, 604, 561, 561, 561, 604, 517, 517, 517,
			517, 604, 564, 564, 582, 529, 529, 582, 527, 527, 604, 518, 518, 518, 425, 440, 440, 420, 417, 427, 425,
			444, 417, 423, 422, 487, 418, 443, 423, 422, 1818, 1797, 1817, 1822, 777, 805, 804, 830, 815, 804, 830, 871,
			798, 819, 826, 815, 281, 264, 264, 276, 273, 283, 281, 268, 273, 279, 278, 343, 274, 267, 279, 278, 323,
			344, 283, 272, 281, 266, 267, 285, 268, 325, 269, 268, 286, 341, 320, 1009, 979, 979, 981, 960, 964, 3190,
			3137, 3152, 3158, 3165, 3081, 3173, 3138, 3152, 3137, 3158, 2288, 2268, 2269, 2247, 2262, 2269, 2247, 2206,
			2294, 2269, 2256, 2268, 2263, 2266, 2269, 2260, 563, 2414, 2403, 2402, 2409, 2419, 2414, 2419, 2430, 1545,
			1557, 1557, 1553, 1554, 1566, 1555, 1540, 1554, 1553, 1550, 1551, 1554, 1540, 1566, 1549, 1544, 1548, 1544,
			1557, 1993, 2005, 2005, 2001, 2002, 1479, 1509, 1509, 1507, 1526, 1522, 1451, 1475, 1512, 1509, 1513, 1506,
			1519, 1512, 1505, 1167, 1154, 1155, 1160, 1170, 1167, 1170, 1183, 474, 454, 454, 450, 449, 461, 455, 448,
			478, 461, 475, 476, 452, 467, 478, 475, 470};

	/**
	 * Only static members, so no instances.
	 */
	private AnalyticsUploader() {}

	/** Délai en secondes ou date absolue, borné à 24 h ; renvoie des millisecondes (0 si invalide). */
	public static long parseRetryAfter(final String headerValue, final long now) {
		if (headerValue == null) {
			return 0L;
		}

		long retryAfterMs = 0L;
		try {
			// Integer form: seconds clamped to 0..86400, then scaled, so "120" gives 120000, "-5"
			// gives 0 and "100000" gives 86400000.
			final long secs = Long.parseLong(headerValue);
			retryAfterMs = Math.min(86400L, Math.max(0L, secs)) * 1000L;
		} catch (NumberFormatException ignored) {
			try {
				final DateFormat f = new SimpleDateFormat(
						LzStringsA.decode(lookupTable, 0, 29, 636), Locale.US);
				// Strict parsing rejects out-of-range fields instead of rolling them over; any
				// parse failure leaves the result at 0.
				f.setLenient(false);
				final long targetMs = f.parse(headerValue).getTime();
				// Delay is target minus now, clamped to 0..86400000: a date 30 s ahead gives
				// 30000, and a past date gives 0.
				retryAfterMs = Math.min(86400000L, Math.max(0L, targetMs - now));
			} catch (Exception ignored2) {
			}
		}
		return retryAfterMs;
	}

	/**
	 * Immutable reply summary; json is non-null only for a 200 reply whose type and header matched
	 * and whose body parsed.
	 */
	public static final class UploadResult {
		public final int statusCode;
		public final JSONObject json;
		public final long retryAfterMillis;
		public UploadResult(final int statusCode, final JSONObject json, final long retryAfterMillis) {
			this.statusCode = statusCode;
			this.json = json;
			this.retryAfterMillis = retryAfterMillis;
		}
	}

	/**
	 * Returns status 0 when nothing was received, for example when the URI is rejected or the
	 * connection fails.
	 */
	public static UploadResult post(final URI uri, final JSONObject payload, final ConnectionOpener opener) {
		final String expectedContentType = LzmaStringsB.decode(lookupTable, 29, 16, 456);
		HttpsURLConnection c = null;
		int status = 0;
		long retryAfter = 0L;
		try {
			// Corps limité à 64 KiB ; au-delà, 413 sans ouvrir de connexion.
			final byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
			if (body.length > 65536) return new UploadResult(HttpsURLConnection.HTTP_ENTITY_TOO_LARGE, null, 0L);
			c = openConnection(uri, opener);
			// Overrides the 15 s and 20 s timeouts set inside openConnection, so these calls must
			// come after it.
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.setRequestMethod(LzmaStringsB.decode(lookupTable, 45, 4, 1866));
			c.setDoOutput(true);
			c.setRequestProperty(ExtraKeyDecoder.decode(lookupTable, 49, 12, 842), SimpleStringsB.decode(lookupTable, 61, 31, 376));
			c.setRequestProperty(CheckStringsA.decode(lookupTable, 92, 6, 944), expectedContentType);
			// Declares the exact byte count, so the body is streamed rather than buffered, and
			// writing a different length fails.
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body);
			}
			status = c.getResponseCode();
			retryAfter = parseRetryAfter(c.getHeaderField(ShortStringDecoder.decode(lookupTable, 98, 11, 3108)), System.currentTimeMillis());
			// Non-200 replies keep their status and retry delay but are never read.
			if (status != HttpsURLConnection.HTTP_OK) return new UploadResult(status, null, retryAfter);
            JSONObject json = null;
            // Only the part before the first separator is compared, trimmed and
            // case-insensitively, so parameters after it are ignored.
            final String contentType = c.getContentType();
            final String responseHeader = c.getHeaderField(LzStringsB.decode(lookupTable, 109, 16, 2227));
            // Le corps n'est lu que si le type correspond et que l'en-tête, s'il est présent, a la valeur attendue.
            if (contentType != null && expectedContentType.equalsIgnoreCase(contentType.split(XzStringsA.decode(lookupTable, 125, 1, 520), 2)[0].trim())) {
                if (responseHeader == null || LzStringsB.decode(lookupTable, 126, 8, 2311).equalsIgnoreCase(responseHeader)) {
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					final byte[] buf = new byte[8192];
					try (InputStream is = c.getInputStream()) {
                    int n;
						while ((n = is.read(buf)) != -1) {
							// Checked before each write, so the body never exceeds 65536 bytes;
							// reaching the limit throws and the catch drops the whole body.
							if (bos.size() + n > 65536) throw new IOException(RangeCoderStringsD.decode(lookupTable, 134, 20, 1601));
                        bos.write(buf, 0, n);
						}
					}
                // A malformed body throws here, and the caught result keeps the 200 status with
                // null json.
                json = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            return new UploadResult(status, json, retryAfter);
		} catch (final Exception | LinkageError ignored) {
			return new UploadResult(status, null, retryAfter);
		} finally {
			// Runs on every path, including the early non-200 return.
			if (c != null) c.disconnect();
		}
	}

	/**
	 * A URI with no explicit port reports -1 and passes; 0 or anything above 65535 is rejected.
	 * Every failed check throws the same message.
	 */
	public static HttpsURLConnection openConnection(final URI uri, final ConnectionOpener opener) throws IOException {
		// Schéma, hôte, user-info, fragment et port sont contrôlés avant l'ouverture.
		final String scheme = uri.getScheme();
		if (!LzStringsC.decode(lookupTable, 154, 5, 1953).equalsIgnoreCase(scheme)) {
			throw new IOException(SimpleStringsB.decode(lookupTable, 182, 17, 402));
		}
		final String host = uri.getHost();
		if (host == null) {
			throw new IOException(SimpleStringsB.decode(lookupTable, 182, 17, 402));
		}
		if (uri.getUserInfo() != null || uri.getFragment() != null) {
			throw new IOException(SimpleStringsB.decode(lookupTable, 182, 17, 402));
		}
		if (uri.getPort() == 0 || uri.getPort() > 65535) {
			throw new IOException(SimpleStringsB.decode(lookupTable, 182, 17, 402));
		}
		final URL url = uri.toURL();
		final HttpsURLConnection c = opener.open(url);
		// Ni redirections ni cache.
		c.setInstanceFollowRedirects(false);
		c.setUseCaches(false);
		// Base values that post later replaces with shorter ones.
		c.setConnectTimeout(15000);
		c.setReadTimeout(20000);
		c.setRequestProperty(MessageDecoder.decode(lookupTable, 159, 15, 1414), MessageDecoder.decode(lookupTable, 174, 8, 1254));
		return c;
	}

	private static HttpsURLConnection openHttps(final URL url) throws IOException {
		return (HttpsURLConnection) url.openConnection();
	}
}
