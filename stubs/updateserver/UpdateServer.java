/*
 * Stand-in for the app's update server, which can't be had here: a small local HTTPS host over a
 * folder of update files named <n>.txt, JDK only. The app reaches it as its HTTPS proxy, through
 * the JVM's standard https.proxyHost / https.proxyPort settings: each connection starts with
 * CONNECT, after which this host speaks TLS itself, with a certificate that keytool makes for the
 * run. A GET whose path ends in the name of a file in the folder returns that file; any other path
 * returns the folder's listing: the latest update number on the first line, then one
 * "<n>|https://<host>/<n>.txt" line for each file.
 */
package updateserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer implements Closeable {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final File folder;
    private final ServerSocket server;
    private final SSLContext tls;
    private final Certificate certificate;

    /** Serves the folder on the loopback address; port 0 takes any free port. */
    public UpdateServer(File folder, int port) throws Exception {
        this.folder = folder;
        KeyStore keys = makeKeys();
        certificate = keys.getCertificate("update");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "update-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Points this JVM's HTTPS at this host and makes its certificate trusted and its name accepted,
     * for this run alone.
     */
    public void useAsProxy() throws Exception {
        System.setProperty("https.proxyHost", server.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("update", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return certificate.equals(session.getPeerCertificates()[0]);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        });
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static KeyStore makeKeys() throws Exception {
        File store = File.createTempFile("update-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=update server stand-in", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        return keys;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread connection = new Thread(() -> serve(client), "update-server-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (plain) {
            String[] connect = readHead(plain.getInputStream()).split(" ");
            if (!connect[0].equals("CONNECT")) return;
            String host = connect[1].split(":")[0];
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), true)) {
                secure.setUseClientMode(false);
                String path = readHead(secure.getInputStream()).split(" ")[1].split("\\?")[0];
                File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : listing(host);
                OutputStream out = secure.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("update server stand-in: " + e);
        }
    }

    /** The latest update number, then "<n>|<url>" for each update file, in order. */
    private byte[] listing(String host) {
        TreeMap<Integer, String> files = new TreeMap<>();
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.txt")) files.put(Integer.parseInt(name.substring(0, name.length() - 4)), name);
        }
        StringBuilder text = new StringBuilder(files.isEmpty() ? "0" : String.valueOf(files.lastKey())).append('\n');
        files.forEach((number, name) -> text.append(number).append("|https://").append(host).append('/').append(name).append('\n'));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads a request's head byte by byte, so nothing after it is taken, and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int lastFour = 0;
        while (lastFour != 0x0D0A0D0A && (b = in.read()) != -1) {
            head.write(b);
            lastFour = (lastFour << 8) | b;
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }
}
