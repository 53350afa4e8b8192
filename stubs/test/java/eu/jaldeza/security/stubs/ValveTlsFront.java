/* Stand-in network path to the Valve hosts (test side): a loopback CONNECT proxy that ends TLS for backend.example,
 * api.example and updates.example with a certificate from a stand-in CA, then passes the plain HTTP on to the
 * ValveStandIn's JDK HttpServer. The CA is made once per JVM and shared through files + system properties (so every
 * Robolectric class loader and every OkHttpClient built in the JVM trusts the same one); JvmTrust, a JUnit listener
 * named in pom.xml, puts it in place before the first test, since the crash reporter builds its client at class load. */
package eu.jaldeza.security.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class ValveTlsFront implements Closeable {
    static final List<String> HOSTS = List.of("backend.example", "api.example", "updates.example");
    private static final String CA_DIR = "valve.standin.ca.dir";
    private static final String PASSWORD = "valve-stand-in";

    private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final SSLSocketFactory tls;
    private final int backendPort;
    private volatile boolean offline;

    /** Puts the stand-in CA in the JVM's trust store properties before any test runs. */
    public static final class JvmTrust extends RunListener {
        @Override public void testRunStarted(Description description) throws Exception { authority(); }
    }

    ValveTlsFront(int backendPort) throws IOException {
        this.backendPort = backendPort;
        HeldCertificate ca = authority();
        HeldCertificate.Builder server = new HeldCertificate.Builder().signedBy(ca).commonName(HOSTS.get(0));
        for (String host : HOSTS) server.addSubjectAlternativeName(host);
        tls = new HandshakeCertificates.Builder().heldCertificate(server.build(), ca.certificate()).build().sslSocketFactory();
        daemon(this::acceptLoop);
    }

    int port() { return listener.getLocalPort(); }

    /** Offline: tunnels in use are cut and new CONNECTs are answered 503, as if the network were gone. */
    void setOffline(boolean value) {
        offline = value;
        if (value) for (Socket socket : open) closeQuietly(socket);
    }

    @Override public void close() {
        closeQuietly(listener);
        for (Socket socket : open) closeQuietly(socket);
    }

    /**
     * The JVM's stand-in CA: made on first use (which also sets the trust store properties), then read back from its
     * file by any class loader. A run outside surefire calls it before the app builds its first OkHttpClient.
     */
    public static synchronized HeldCertificate authority() throws IOException {
        String dir = System.getProperty(CA_DIR);
        if (dir != null) return HeldCertificate.decode(Files.readString(new File(dir, "ca.pem").toPath()));
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("Valve stand-in CA").build();
        File folder = Files.createTempDirectory("valve-stand-in").toFile();
        File pem = new File(folder, "ca.pem");
        File trust = new File(folder, "trust.p12");
        pem.deleteOnExit(); trust.deleteOnExit(); folder.deleteOnExit();
        Files.writeString(pem.toPath(), ca.certificatePem() + ca.privateKeyPkcs8Pem());
        try (OutputStream out = new FileOutputStream(trust)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("valve-stand-in-ca", ca.certificate());
            store.store(out, PASSWORD.toCharArray());
        } catch (Exception e) {
            throw new IOException("Could not write the stand-in trust store", e);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(CA_DIR, folder.getAbsolutePath());
        return ca;
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                daemon(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        open.add(client);
        try {
            String[] request = readHeader(client.getInputStream()).split(" ");
            String host = request.length > 1 ? request[1].replaceFirst(":\\d+$", "") : "";
            OutputStream out = client.getOutputStream();
            if (offline || !"CONNECT".equals(request[0]) || !HOSTS.contains(host)) {
                out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                closeQuietly(client);
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket secure = (SSLSocket) tls.createSocket(client, "localhost", client.getPort(), true);
            secure.setUseClientMode(false);
            secure.startHandshake();
            Socket plain = new Socket(InetAddress.getLoopbackAddress(), backendPort);
            open.add(secure);
            open.add(plain);
            daemon(() -> pump(plain, secure));
            pump(secure, plain);
        } catch (IOException e) {
            closeQuietly(client);
            open.remove(client);
        }
    }

    /** Reads the CONNECT header byte by byte, so nothing of the TLS handshake after it is consumed. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) throw new IOException("Connection closed before the CONNECT header ended");
            header.write(b);
            matched = (b == '\r' && matched % 2 == 0) || (b == '\n' && matched % 2 == 1) ? matched + 1 : 0;
        }
        return header.toString(StandardCharsets.US_ASCII);
    }

    private void pump(Socket from, Socket to) {
        byte[] buffer = new byte[64 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // Either side went away; both are closed below.
        } finally {
            closeQuietly(from);
            closeQuietly(to);
            open.remove(from);
            open.remove(to);
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "valve-stand-in-front");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        try { closeable.close(); } catch (IOException ignored) { }
    }
}
