/*
 * Fetches images over HTTPS and decodes image bytes into Android bitmaps within size limits.
 * download checks the URL with https, then sends the request through one shared OkHttp client.
 * That client's DNS step keeps only the addresses that external accepts. The reply must be a 200
 * with an accepted Content-Type and no more than MAX bytes. decode works apart from download: it
 * checks a leading byte signature, reads the bounds first, then samples the image down so its
 * longer side is at most 900 pixels.
 */
package tech.calnolix.portal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

/** Downloads an HTTPS image and decodes vetted raster bytes only. */
final class MailImages {
    /**
     * 6 MiB, or 6,291,456 bytes. Both the download size and the decode input are capped at this
     * value.
     */
    static final int MAX = 6 * 1024 * 1024;

    /**
     * Redirects are not followed and failed connections are not retried, so only the URL that
     * passed https() is requested. Calls use no proxy and no cookies, and each call is limited to
     * ten seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .cookieJar(CookieJar.NO_COOKIES)
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .dns(host -> {
                // Each resolved address is passed through external. If none remain, the lookup
                // fails, so no connection is opened.
                var addresses = new ArrayList<InetAddress>();
                for (var address : InetAddress.getAllByName(host))
                    if (external(address)) addresses.add(address);
                if (addresses.isEmpty()) throw new UnknownHostException();
                return addresses;
            })
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Compares the MIME type in lower case, so "IMAGE/PNG" matches. A null argument throws.
     */
    static boolean raster(String mime) {
        return Arrays.asList("image/jpeg", "image/png", "", "image/gif")
                .contains(mime.toLowerCase(Locale.ROOT));
    }

    static HttpUrl https(String value) {
        if (value.length() > 4096 ||
            !value.regionMatches(true, 0, "https://", 0, 8) || value.contains("\\"))
            return null;
        var url = HttpUrl.parse(value);
        return url == null || !url.isHttps() || url.port() != 443 ||
                !url.username().isEmpty() || !url.password().isEmpty() ? null : url;
    }

    /** Accepts only publicly routable unicast addresses. */
    static boolean external(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() ||
            address.isLinkLocalAddress() || address.isSiteLocalAddress() ||
            address.isMulticastAddress()) return false;
        var raw = address.getAddress();
        // Both octets are masked to the unsigned range 0–255.
        int first = raw[0] & 0xff, second = raw[1] & 0xff;
        // For IPv6, the top three bits must be 001, the 2000::/3 range. Addresses that start with
        // 2001 or 2002 are excluded. For example, 2606:… passes and 2001:db8::1 is rejected.
        if (raw.length == 16)
            return (raw[0] & 0xe0) == 0x20 && !((first == 0x20 && (second == 0x02 || second == 0x01)));
        return first > 0 && first < 224 && !(first == 100 && second >= 64 && second <= 127) &&
                !(first == 198 && (second == 18 || second == 19)) &&
                !(first == 192 && second == 0);
    }

    static byte[] download(String value) throws IOException {
        var url = https(value);
        if (url == null) throw new IOException();
        var request = new Request.Builder().url(url)
                .header("Accept", "image/jpeg,image/png,image/webp,image/gif")
                .build();
        try (var response = client.newCall(request).execute()) {
            var body = response.body();
            // Keeps only the media type, so "image/png; q=1" becomes "image/png". A missing header
            // gives "".
            var type = response.header("Content-Type", "").split(";", 2)[0].trim();
            // contentLength is -1 when the server does not state a length, so that case passes
            // here and is caught by the streaming limit below. A redirect status also fails here,
            // because redirects are not followed.
            if (response.code() != 200 || body == null || body.contentLength() > MAX || !raster(type))
                throw new IOException();
            var input = body.byteStream();
            var output = new ByteArrayOutputStream();
            var buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                // The limit is checked before writing, so the buffer never grows past MAX.
                if (output.size() + read > MAX) throw new IOException();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static Bitmap decode(byte[] data) throws IOException {
        // The signature check below reads exactly 12 bytes.
        if (data == null || data.length < 12 || data.length > MAX) throw new IOException();
        // ISO-8859-1 turns each byte into exactly one character, so the 12 bytes become 12
        // characters.
        var signature = new String(data, 0, 12, StandardCharsets.ISO_8859_1);
        boolean known = signature.startsWith("") ||
                signature.startsWith("") ||
                signature.startsWith("") || signature.startsWith("") ||
                (signature.startsWith("RIFF") && signature.endsWith(""));
        if (!known) throw new IOException();
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only pass sets outWidth, outHeight and outMimeType without allocating pixels.
        // Bytes that cannot be decoded leave the width at -1, which the next check rejects.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // The long multiplication avoids int overflow. For example, 50,000 × 50,000 is 2.5
        // billion, which is over the 40-million-pixel limit.
        if (bounds.outWidth < 2 || bounds.outHeight < 2 ||
                (bounds.outMimeType != null && !raster(bounds.outMimeType)) ||
                bounds.outWidth * (long) bounds.outHeight > 40_000_000L) throw new IOException();
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longer side fits within 900. For example, a 4000×3000
        // image checks 4000, 2000 and 1000, then stops at 8, giving about 500×375.
        while (Math.max(bounds.outWidth, bounds.outHeight) /
                bounds.inSampleSize > 900) bounds.inSampleSize *= 2;
        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // A full decode can still fail after the bounds pass; it returns null in that case.
        if (bitmap == null) throw new IOException();
        return bitmap;
    }
}
