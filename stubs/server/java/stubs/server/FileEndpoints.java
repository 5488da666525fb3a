package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the chat file server, /UploadDownloadFile.do, for the accounts in StubAccounts:
 * "requesttype=getNonce" hands out a one-time nonce (reply "nonce=..."); an upload or download must
 * then pass StubAccounts' nonce login. Uploads (multipart, file part "newFile") are kept in memory
 * under a new name, replied as "status=0,filename=...". A download of a held name gets the bytes;
 * otherwise a status reply in text/html: the login's status, or 404 for a file the server doesn't
 * hold.
 */
public final class FileEndpoints {
    public static final String PATH = "/UploadDownloadFile.do";

    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void register(HttpStubServer server) {
        server.handle(PATH, FileEndpoints::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(HttpStubServer.readAll(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), params, parts);
        } else {
            params = HttpStubServer.params(exchange);
        }
        String request = params.containsKey("requestType") ? params.get("requestType") : params.get("requesttype");
        String user = params.get("user");
        if ("getNonce".equals(request)) {
            String nonce = StubAccounts.issueNonce(user);
            HttpStubServer.reply(exchange, nonce == null ? "status=109" : "nonce=" + nonce);
            return;
        }
        String status = StubAccounts.login(params).status;
        if (!status.equals("0")) {
            status(exchange, status);
        } else if ("upload".equals(request) && parts.containsKey("newFile")) {
            String name = user + "_" + System.currentTimeMillis() + "_" + new String(parts.get("newFile.name"), StandardCharsets.UTF_8);
            files.put(name, parts.get("newFile"));
            HttpStubServer.reply(exchange, "status=0,filename=" + name);
        } else if ("download".equals(request) && files.containsKey(params.get("filename"))) {
            HttpStubServer.reply(exchange, 200, "application/octet-stream", files.get(params.get("filename")));
        } else {
            status(exchange, "404");
        }
    }

    private static void status(HttpExchange exchange, String status) throws IOException {
        HttpStubServer.reply(exchange, 200, "text/html", ("status=" + status).getBytes(StandardCharsets.UTF_8));
    }

    /** Text parts go into params; file parts into parts, with their file name under "name.name". */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> parts) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int after = start + delimiter.length - 2;
            if (after + 2 > body.length || body[after] == '-') {
                break;
            }
            int headerStart = after + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int end = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                parts.put(name, content);
                parts.put(name + ".name", fileName.getBytes(StandardCharsets.UTF_8));
            }
            start = end + 2;
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
