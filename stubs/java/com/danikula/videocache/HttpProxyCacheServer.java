// Stand-in for AndroidVideoCache (com.danikula:videocache, served by no registry): a proxy on 127.0.0.1 that
// fetches a remote file into the cache folder on first request and serves it from there; a cached file is
// handed out as a file:// URL. The folder is trimmed to maxCacheSize, least recently used first.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final long maxCacheSize;
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) {
        this.cacheDir = cacheDir;
        this.maxCacheSize = maxCacheSize;
        cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the cache proxy", e);
        }
        workers.submit(this::acceptLoop);
    }

    /**
     * Unlike AndroidVideoCache, which hands back the original URL when its proxy does not answer a
     * ping, this stub always returns a proxy URL for an uncached file.
     */
    public String getProxyUrl(String url) {
        File cached = cacheFile(url);
        if (cached.exists()) {
            cached.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(cached).toString();
        }
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private File cacheFile(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            String path = Uri.parse(url).getLastPathSegment();
            int dot = path == null ? -1 : path.lastIndexOf('.');
            return new File(cacheDir, dot < 0 ? name.toString() : name + path.substring(dot));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.submit(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers one GET: the path is the encoded remote URL; a "Range: bytes=N-" header gets the rest
     * of the file from byte N.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String[] request = String.valueOf(in.readLine()).split(" ");
            long from = 0;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    String start = line.substring(13).split("-")[0].trim();
                    from = start.isEmpty() ? 0 : Long.parseLong(start);
                }
            }
            OutputStream out = s.getOutputStream();
            File file;
            try {
                file = fetch(URLDecoder.decode(request[1].substring(1), "UTF-8"));
            } catch (IOException | RuntimeException e) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            long length = file.length();
            from = Math.min(from, length);
            // No Content-Type header is sent, unlike the real proxy, which passes on the source's
            // content type when it knows it.
            String head = (from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (length - 1) + "/" + length
                    : "HTTP/1.1 200 OK") + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (length - from) + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(from);
                byte[] buf = new byte[8192];
                for (int n; (n = raf.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            out.flush();
        } catch (IOException ignored) {
            // the player closed the connection
        }
    }

    /**
     * The whole remote file is downloaded under this object's lock before any byte goes to the
     * player, so each request waits for its full download and for any other download in progress;
     * the real library streams to the player while it caches.
     */
    private synchronized File fetch(String url) throws IOException {
        File file = cacheFile(url);
        if (!file.exists()) {
            File part = new File(file.getPath() + ".download");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot store " + file);
            }
            trim(file);
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    private void trim(File keep) {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total <= maxCacheSize) {
                break;
            }
            long size = f.length();
            if (!f.equals(keep) && f.delete()) {
                total -= size;
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private long maxCacheSize = 512 * 1024 * 1024;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(new File(context.getCacheDir(), "video-cache"), maxCacheSize);
        }
    }
}
