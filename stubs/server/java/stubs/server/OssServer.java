/*
 * Stand-in for the Aliyun OSS services the app's web page uploads go to, which can't be had here: the STS
 * credential service (GET .../OssSTSHandler.ashx, answered in the JSON the OSS SDK's OSSAuthCredentialsProvider
 * reads) and OSS itself (PutObject: PUT /<object key> on the bucket's host, i.e. <bucket>.<endpoint host>, or the
 * endpoint itself when it is a custom domain bound to the bucket, as the SDK treats any non-Aliyun host; answered with ETag,
 * x-oss-request-id and the x-oss-hash-crc64ecma checksum the SDK checks, computed with the SDK's own CRC64 class;
 * GET of a stored object). A run points the app's STS address (preference OssSts) at this server, and since the
 * app names the bucket host itself (the page's endpoint), the JVM's HTTP proxy (http.proxyHost/http.proxyPort)
 * too: requests then arrive in absolute form and are told apart by host and path. Objects are kept in memory.
 */
package stubs.server;

import com.alibaba.sdk.android.oss.common.utils.CRC64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class OssServer {
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();   // AccessKeyId -> SecurityToken
    private HttpServer http;

    /** Starts on a free loopback port. */
    public static OssServer start() throws IOException {
        OssServer s = new OssServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.http.createContext("/", s::serve);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        return s;
    }

    /** The port to give as http.proxyPort (host 127.0.0.1). */
    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Stored bytes of an object by its URL "http://<bucket host>/<key>" (scheme optional), or null. */
    public synchronized byte[] object(String url) {
        return objects.get(url.replaceFirst("^https?://", ""));
    }

    public synchronized int count() {
        return objects.size();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host") : uri.getHost();
            if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
            String path = uri.getPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (path.toLowerCase(Locale.ROOT).endsWith("/ossstshandler.ashx")) {
                sts(ex);
            } else if ("PUT".equals(method)) {
                put(ex, host, path);
            } else if ("GET".equals(method) && object(host + path) != null) {
                send(ex, 200, "application/octet-stream", object(host + path), new LinkedHashMap<>());
            } else {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500, "InternalError", String.valueOf(e));
        }
    }

    /** A new temporary key, secret and token, valid for an hour. */
    private void sts(HttpExchange ex) throws IOException {
        String id = "STS." + UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            tokens.put(id, token);
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String json = Json.write(Json.obj("StatusCode", 200, "AccessKeyId", id,
            "AccessKeySecret", UUID.randomUUID().toString().replace("-", ""), "SecurityToken", token,
            "Expiration", iso.format(new Date(System.currentTimeMillis() + 3600 * 1000L))));
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    /** PutObject: needs "Authorization: OSS <AccessKeyId>:<signature>" with a key this server issued and its token. */
    private void put(HttpExchange ex, String host, String path) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        String id = auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 4 ? auth.substring(4, auth.indexOf(':')) : "";
        synchronized (this) {
            if (!tokens.containsKey(id) || !tokens.get(id).equals(token)) {
                error(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
                return;
            }
        }
        if (host == null || path.length() < 2) {
            error(ex, 400, "InvalidObjectName", "The specified object is not valid.");
            return;
        }
        byte[] data = ex.getRequestBody().readAllBytes();
        synchronized (this) {
            objects.put(host + path, data);
        }
        CRC64 crc = new CRC64();
        crc.update(data, 0, data.length);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("ETag", "\"" + md5(data) + "\"");
        headers.put("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
        headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc.getValue()));
        send(ex, 200, null, new byte[0], headers);
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
            + "</Message>\n  <RequestId>" + UUID.randomUUID().toString().replace("-", "") + "</RequestId>\n  <HostId>oss</HostId>\n</Error>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8), headers);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data, Map<String, String> headers) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
