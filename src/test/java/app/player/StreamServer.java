/*
 * Serves each accepted connection on its own daemon thread: the request line and headers are
 * parsed and logged to requests, then the path picks the response. The tests steer it through the
 * volatile fields title and down, which connection threads read as they answer, and read back from
 * requests what the client sent. close stops only the listening socket; a live stream ends when
 * the client closes its connection and the next write fails.
 */
package app.player;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP/1.0 stream server on 127.0.0.1 for the tests, a thread per connection. Audio is
 * MPEG-1 Layer III frames made in code (128 kbit/s, 44.1 kHz, mono, 417 bytes, about 26 ms each).
 * Paths: "...playlist..." is a finite HLS playlist of two 2 s "seg.mp3" segments; "....mp3" is a
 * finite file of {@link #FILE_FRAMES} frames that honours Range; anything else is an endless live
 * stream with an ICY title every {@link #META_INTERVAL} bytes.
 */
final class StreamServer implements Closeable {
    static final int FRAME = 417;
    static final int META_INTERVAL = 4096;
    static final int FILE_FRAMES = 383;
    /**
     * Only the first four bytes are set and the rest stay zero; every audio body repeats this
     * array byte for byte.
     */
    private static final byte[] FRAME_BYTES = new byte[FRAME];
    static {
        FRAME_BYTES[0] = (byte) 0xFF;
        FRAME_BYTES[1] = (byte) 0xFB;
        FRAME_BYTES[2] = (byte) 0x90;
        FRAME_BYTES[3] = (byte) 0xC0;
    }

    /** Each request's header fields, names lower-cased, with its path under ":path". */
    final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** Bytes of the ICY title that the live stream sends. */
    volatile byte[] title = "Artist - Song".getBytes(StandardCharsets.UTF_8);
    /** While true, every request is answered 404. */
    volatile boolean down = false;
    private final ServerSocket server;

    StreamServer() throws IOException {
        // Port 0 takes any free port, bound to loopback only; url reads the chosen port back.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private void serve(Socket socket) {
        // The socket closes when the response ends or a write fails.
        try (socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            Map<String, String> request = new HashMap<>();
            // The second token of the request line, e.g. "/live" from "GET /live HTTP/1.1".
            request.put(":path", in.readLine().split(" ")[1]);
            // Headers run to the blank line; names are trimmed and lower-cased, so "Icy-MetaData:
            // 1" is stored as icy-metadata. A line without a colon throws and drops the
            // connection.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                request.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            // Logged before the down check, so requests answered 404 are counted too.
            requests.add(request);
            String path = request.get(":path");
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (down) {
                head(out, "404 Not Found", "text/plain", "");
            } else if (path.contains("playlist")) {
                String segment = "#EXTINF:2.0,\nseg.mp3\n";
                byte[] playlist = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                        + segment + segment + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.US_ASCII);
                head(out, "200 OK", "application/vnd.apple.mpegurl", "Content-Length: " + playlist.length + "\r\n");
                out.write(playlist);
            } else if (path.endsWith(".mp3")) {
                // Paths containing "seg" get the 77-frame segment body, other ".mp3" paths the
                // FILE_FRAMES file.
                file(out, path.contains("seg") ? 77 : FILE_FRAMES, request.get("range"));
            } else {
                live(out);
            }
            out.flush();
        } catch (IOException | RuntimeException gone) {
            // The player closed the connection.
        }
    }

    private void file(OutputStream out, int frames, String range) throws IOException {
        int length = frames * FRAME;
        // Only the first number of Range is used and the answer always runs to the end:
        // "bytes=1000-" gives Content-Length 159711 - 1000 = 158711 and Content-Range bytes
        // 1000-159710/159711.
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
        head(out, range == null ? "200 OK" : "206 Partial Content", "audio/mpeg",
                "Content-Length: " + (length - start) + "\r\n" + (range == null ? ""
                        : "Content-Range: bytes " + start + "-" + (length - 1) + "/" + length + "\r\n"));
        for (int i = start; i < length; i++) {
            // Indexing by i % FRAME puts each byte where it sits in the whole file, whatever the
            // start.
            out.write(FRAME_BYTES[i % FRAME]);
        }
    }

    private void live(OutputStream out) throws IOException {
        head(out, "200 OK", "audio/mpeg", "icy-metaint: " + META_INTERVAL + "\r\n");
        // sent counts audio bytes from 1, so a metadata block follows bytes 4096, 8192 and so on;
        // with no Content-Length the loop ends only when a write fails.
        for (long sent = 1; ; sent++) {
            out.write(FRAME_BYTES[(int) ((sent - 1) % FRAME)]);
            if (sent % META_INTERVAL == 0) {
                // ISO-8859-1 maps each byte to one char and back, so UTF-8 or windows-1251 title
                // bytes reach the wire unchanged.
                byte[] text = ("StreamTitle='" + new String(title, StandardCharsets.ISO_8859_1) + "';")
                        .getBytes(StandardCharsets.ISO_8859_1);
                // The length byte counts 16-byte blocks and the text is zero-padded to fill them:
                // "StreamTitle='Artist - Song';" is 28 bytes, giving 2 and 32 bytes.
                out.write((text.length + 15) / 16);
                out.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
            }
        }
    }

    private static void head(OutputStream out, String status, String type, String fields) throws IOException {
        // Each field passed in must end in CRLF; the final CRLF ends the header, and HTTP/1.0
        // gives one response per connection.
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\n" + fields + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
