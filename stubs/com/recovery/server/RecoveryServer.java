// Stand-in for the app lock's password-recovery server (not the maker's server, which can't be had). Listens on
// 127.0.0.1 and takes the two forms of POST /retrieve_password that thirdparty.locker.recovery.PasswordRequester
// sends: the JSON itself (password_type 1, the PIN Base64-encoded in "password"), or a multipart form of "data"
// (that JSON with password_type 2) and "file" (the pattern as a PNG). Instead of mailing, it keeps each mail it
// would send (sentMails). Answers {"code":0} when sent, {"code":1} for a bad request, {"code":2} while busy.
// Run alone with android-all on the class path (for org.json): java com.recovery.server.RecoveryServer [port]
package com.recovery.server;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A daemon thread accepts one loopback connection at a time and serves a single request on it.
 * handle reads the request line and headers, requires Content-Length, reads exactly that many body
 * bytes, and only then checks the busy flag. accept takes the JSON either from the whole body or
 * from the multipart part named data. It requires type retrive_password and an address matching
 * the email pattern, then needs a non-empty Base64-decoded PIN or a file that starts with the PNG
 * signature. Mails are appended under the server's lock, and sentMails hands out a copy, so
 * callers on other threads get a snapshot.
 */
public class RecoveryServer {

    /** A mail the server would send: the PIN, or the pattern picture. */
    public static class Mail {
        public final String to;
        public final String pin;
        public final byte[] patternPng;

        Mail(String to, String pin, byte[] patternPng) {
            this.to = to;
            this.pin = pin;
            this.patternPng = patternPng;
        }
    }

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final ServerSocket socket;
    private final List<Mail> sentMails = new ArrayList<>();
    private volatile boolean busy;

    /** Port 0 takes a free one; see port(). */
    public RecoveryServer(int port) throws IOException {
        socket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "recovery-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        RecoveryServer server = new RecoveryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("recovery server on " + server.url());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/retrieve_password";
    }

    /** While busy every request is answered with code 2 (try again later). */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public synchronized List<Mail> sentMails() {
        return new ArrayList<>(sentMails);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        if (requestLine.length < 2 || !"POST".equals(requestLine[0]) || !"/retrieve_password".equals(requestLine[1])) {
            reply(out, 404, 1, "no such request");
            return;
        }
        if (!headers.containsKey("content-length")) {
            reply(out, 411, 1, "length required");
            return;
        }
        byte[] body = readBytes(in, Integer.parseInt(headers.get("content-length")));
        if (busy) {
            reply(out, 503, 2, "busy, try again later");
            return;
        }
        String error;
        try {
            error = accept(headers.getOrDefault("content-type", ""), body);
        } catch (Exception e) {
            error = "unreadable request: " + e.getMessage();
        }
        if (error == null) {
            reply(out, 200, 0, "sent");
        } else {
            reply(out, 400, 1, error);
        }
    }

    /** Checks the request and keeps its mail; returns what is wrong with it, or null. */
    private String accept(String contentType, byte[] body) throws Exception {
        JSONObject data;
        byte[] file = null;
        if (contentType.startsWith("application/json")) {
            data = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } else if (contentType.startsWith("multipart/form-data")) {
            Map<String, byte[]> parts = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            if (!parts.containsKey("data")) {
                return "no data part";
            }
            data = new JSONObject(new String(parts.get("data"), StandardCharsets.UTF_8));
            file = parts.get("file");
        } else {
            return "unknown content type " + contentType;
        }
        if (!"retrive_password".equals(data.optString("type"))) {
            return "not a retrive_password request";
        }
        String email = data.optString("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "bad email " + email;
        }
        int passwordType = data.optInt("password_type");
        Mail mail;
        if (1 == passwordType) {
            String pin = new String(Base64.getDecoder().decode(data.optString("password")), StandardCharsets.UTF_8);
            if (pin.isEmpty()) {
                return "no password";
            }
            mail = new Mail(email, pin, null);
        } else if (2 == passwordType) {
            if (file == null || file.length < PNG_SIGNATURE.length
                    || !Arrays.equals(Arrays.copyOf(file, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
                return "no pattern picture";
            }
            mail = new Mail(email, null, file);
        } else {
            return "unknown password_type " + passwordType;
        }
        synchronized (this) {
            sentMails.add(mail);
        }
        return null;
    }

    /** Part name to content, from a multipart/form-data body. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2; // past the CRLF, or "--" at the end
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String partHeaders = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            int nameAt = partHeaders.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = partHeaders.substring(nameAt + 6, partHeaders.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2)); // less the CRLF before the delimiter
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        return data;
    }

    private static void reply(OutputStream out, int status, int code, String message) throws IOException {
        byte[] body = ("{\"code\":" + code + ",\"msg\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
