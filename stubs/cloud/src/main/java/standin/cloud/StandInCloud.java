/*
 * Stand-in cloud for local runs and tests: a stand-in Azure IoT Hub (MQTT over TLS on 8883, moquette)
 * and a stand-in connector HTTPS cloud (https://localhost). Not a real cloud; for local use only.
 */
package standin.cloud;

import com.sun.net.httpserver.*;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.*;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.*;
import io.netty.handler.codec.mqtt.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.*;

public final class StandInCloud {
    private static final Logger LOG = Logger.getLogger(StandInCloud.class.getName());
    private static final String HOST = "127.0.0.1", API = "https://localhost";
    private static final char[] PW = "changeit".toCharArray();
    private static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;
    private static final Pattern EVENTS = Pattern.compile("devices/([^/]+)/messages/events/?(.*)");
    private static final Base64.Encoder B64 = Base64.getEncoder(), B64U = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder D64 = Base64.getDecoder();

    /** A device-to-cloud message as it arrived (system properties keep their "$." names); payload unpacked. */
    public static final class Received {
        public final String deviceId;
        public final Map<String, String> properties;
        public final byte[] payload;

        Received(String d, Map<String, String> p, byte[] b) {
            deviceId = d;
            properties = p;
            payload = b;
        }
    }

    public final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    public int sasTokenSeconds = 3600;
    public int bearerTokenSeconds = 7200;

    private final Path folder, keyStoreFile;
    private final KeyStore keyStore;
    private final X509Certificate cert;
    private final byte[] hmacKey;
    private final Properties systems = new Properties();
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Server broker;
    private HttpsServer https;

    private StandInCloud(Path folder) throws Exception {
        this.folder = folder;
        Files.createDirectories(folder);
        keyStoreFile = folder.resolve("keystore.p12");
        Path key = folder.resolve("hmac.key"), sys = folder.resolve("systems.properties");
        if (!Files.exists(keyStoreFile)) createCertificate();
        keyStore = KeyStore.getInstance(keyStoreFile.toFile(), PW);
        cert = (X509Certificate) keyStore.getCertificate("server");
        if (!Files.exists(key)) Files.writeString(key, B64.encodeToString(rnd(32)));
        hmacKey = D64.decode(Files.readString(key).trim());
        if (Files.exists(sys)) try (Reader r = Files.newBufferedReader(sys)) {
            systems.load(r);
        }
    }

    private void createCertificate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        X500Name cn = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(cn, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 3650 * 86_400_000L), cn, kp.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, HOST)}));
        X509Certificate c = new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        KeyStore k = KeyStore.getInstance("PKCS12"), t = KeyStore.getInstance("JKS");
        k.load(null, null);
        k.setKeyEntry("server", kp.getPrivate(), PW, new Certificate[] {c});
        t.load(null, null);
        t.setCertificateEntry("standin-cloud", c);
        try (OutputStream o = Files.newOutputStream(getTrustStore()); OutputStream o2 = Files.newOutputStream(keyStoreFile)) {
            t.store(o, PW);
            k.store(o2, PW);
        }
    }

    public static StandInCloud start(Path folder) throws Exception {
        StandInCloud c = new StandInCloud(folder);
        try {
            c.startBroker();
            c.startHttps();
        } catch (Exception e) {
            c.stop();
            throw e;
        }
        return c;
    }

    public void stop() {
        if (broker != null) broker.stopServer();
        if (https != null) https.stop(0);
        broker = null;
        https = null;
    }

    public Path getTrustStore() {
        return folder.resolve("truststore.jks");
    }

    public X509Certificate getCertificate() {
        return cert;
    }

    private void startBroker() throws IOException {
        Properties p = new Properties();
        String[] kv = {"host", HOST, "port", "disabled", "ssl_port", "8883", "jks_path", keyStoreFile.toAbsolutePath().toString(),
            "key_store_type", "pkcs12", "key_store_password", "changeit", "key_manager_password", "changeit",
            "allow_anonymous", "false", "persistence_enabled", "false", "telemetry_enabled", "false",
            "intercept.thread_pool.size", "1"};
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        IAuthenticator auth = (clientId, user, pw) -> pw != null && validSas(clientId, new String(pw, UTF8));
        // Every client may read and write every topic here, unlike IoT Hub, which limits a device
        // to its own devices/{deviceId} topics.
        IAuthorizatorPolicy all = new IAuthorizatorPolicy() {
            public boolean canWrite(Topic t, String user, String client) { return true; }

            public boolean canRead(Topic t, String user, String client) { return true; }
        };
        AbstractInterceptHandler handler = new AbstractInterceptHandler() {
            public String getID() { return "standin-cloud"; }

            public void onPublish(InterceptPublishMessage m) {
                ByteBuf b = m.getPayload();
                byte[] d = new byte[b.readableBytes()];
                b.getBytes(b.readerIndex(), d);
                onDeviceMessage(m.getTopicName(), d);
            }

            public void onSessionLoopError(Throwable e) { LOG.log(Level.WARNING, "broker error", e); }
        };
        broker = new Server();
        broker.startServer(new MemoryConfig(p), List.of(handler), null, auth, all);
    }

    /** URL-encodes with %20 for space: a '+' is an MQTT wildcard and must not appear in a topic. */
    private static String enc(String s) {
        return URLEncoder.encode(s, UTF8).replace("+", "%20");
    }

    private byte[] rnd(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private byte[] hmac(String s) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            return m.doFinal(s.getBytes(UTF8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String sasToken(String deviceId) {
        long se = now() + sasTokenSeconds;
        String sr = enc(HOST + "/devices/" + deviceId);
        return "SharedAccessSignature sr=" + sr + "&sig=" + enc(B64.encodeToString(hmac(sr + "\n" + se))) + "&se=" + se;
    }

    public String deviceConnectionString(String deviceId) {
        return "HostName=" + HOST + ";DeviceId=" + deviceId + ";SharedAccessSignature=" + sasToken(deviceId);
    }

    private boolean validSas(String clientId, String token) {
        boolean ok = false;
        if (token.startsWith("SharedAccessSignature ")) {
            Map<String, String> f = bag(token.substring(22));
            String sr = f.getOrDefault("sr", ""), sig = f.getOrDefault("sig", "");
            long se = f.getOrDefault("se", "").matches("\\d{1,12}") ? Long.parseLong(f.get("se")) : 0;
            ok = se > now() && sr.equals(HOST + "/devices/" + clientId) && MessageDigest.isEqual(
                    sig.getBytes(UTF8), B64.encodeToString(hmac(enc(sr) + "\n" + se)).getBytes(UTF8));
        }
        System.out.println("MQTT connect " + clientId + (ok ? " admitted" : " refused"));
        return ok;
    }

    /** Parses a URL-encoded property bag k=v&k=v, decoding names and values. */
    private static Map<String, String> bag(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF8), URLDecoder.decode(kv.substring(i + 1), UTF8));
        }
        return m;
    }

    private void onDeviceMessage(String topic, byte[] data) {
        Matcher t = EVENTS.matcher(topic);
        if (!t.matches()) return;
        String deviceId = t.group(1);
        Map<String, String> props = bag(t.group(2));
        String type = props.getOrDefault("MessageContentType", "");
        try {
            if (type.equals("application/json+gzip")) data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
            if (type.equals("application/json+deflate")) data = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "cannot unpack", e);
        }
        System.out.println("D2C " + deviceId + " " + props + " " + new String(data, UTF8));
        received.add(new Received(deviceId, Collections.unmodifiableMap(props), data));
        if ("HeartbeatRequest".equals(props.get("ObjectType"))) {
            sendToDevice(deviceId, Map.of("ObjectType", "HeartbeatResponse"), props.get("$.mid"),
                    new JSONObject().put("CloudTime", Instant.now().toString()).toString().getBytes(UTF8));
        }
    }

    /** Publishes (QoS 1) to devices/{id}/messages/devicebound/%24.mid=..&%24.cid=..&k=v, as the SDK parses it. */
    public void sendToDevice(String deviceId, Map<String, String> properties, String correlationId, byte[] payload) {
        StringBuilder t = new StringBuilder("devices/" + deviceId + "/messages/devicebound/%24.mid=" + UUID.randomUUID());
        if (correlationId != null) t.append("&%24.cid=").append(enc(correlationId));
        if (properties != null) properties.forEach((k, v) -> t.append('&').append(enc(k)).append('=').append(enc(v)));
        System.out.println("C2D " + t + " " + new String(payload, UTF8));
        broker.internalPublish(MqttMessageBuilders.publish().topicName(t.toString()).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(payload)).build(), "standin-cloud");
    }

    private void startHttps() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", this::handle);
        https.start();
    }

    public synchronized void registerSystem(String systemId, String base64PublicKey) {
        systems.setProperty(systemId, base64PublicKey);
        try (Writer w = Files.newBufferedWriter(folder.resolve("systems.properties"))) {
            systems.store(w, "systemId = Base64 X.509 EC public key");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        int status = 200;
        Object out = null;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), UTF8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            String path = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            if (path.equals("POST /api/authentication/rpkchallenge")) {
                String id = in.getString("SystemId");
                byte[] c = rnd(32);
                if (systems.getProperty(id) == null) status = 404;
                else {
                    challenges.put(id, c);
                    out = new JSONObject().put("ChallengeString", B64.encodeToString(c));
                }
            } else if (path.equals("POST /api/authentication/rpkchallengeresponse")) {
                String id = in.getString("SystemId"), key = systems.getProperty(id);
                byte[] c = challenges.remove(id);
                status = 401;
                if (key != null && c != null) {
                    Signature s = Signature.getInstance("SHA256withECDSA");
                    s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(D64.decode(key))));
                    s.update(c);
                    s.update(D64.decode(in.getString("ClientRandom")));
                    if (s.verify(D64.decode(in.getString("ClientRandomSignature")))) {
                        status = 200;
                        out = new JSONObject().put("IdentityJwt", jwt(id, in.optString("SystemType"), 3600));
                    }
                }
            } else if (path.equals("POST /api/system/connections")) {
                String a = x.getRequestHeaders().getFirst("Authorization");
                JSONObject claims = a != null && a.startsWith("Bearer ") ? verifyJwt(a.substring(7).trim()) : null;
                if (claims == null) status = 401;
                else {
                    String id = claims.getString("systemId"), dev = UUID.nameUUIDFromBytes(id.getBytes(UTF8)).toString();
                    out = new JSONArray()
                            .put(new JSONObject().put("ServerType", "IoTHub").put("UserName", dev)
                                    .put("Password", sasToken(dev)).put("Path", HOST))
                            .put(new JSONObject().put("ServerType", "SentienceApi").put("UserName", id)
                                    .put("Password", jwt(id, claims.optString("systemType"), bearerTokenSeconds)).put("Path", API));
                }
            } else status = 404;
        } catch (Exception e) {
            LOG.log(Level.INFO, "bad request", e);
            status = 400;
        }
        System.out.println("HTTP " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status);
        byte[] b = out == null ? new byte[0] : out.toString().getBytes(UTF8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private String jwt(String systemId, String systemType, int seconds) {
        long now = now();
        String h = B64U.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF8));
        String c = B64U.encodeToString(new JSONObject().put("systemId", systemId).put("systemType", systemType)
                .put("iss", API).put("aud", "cloudconnector").put("nbf", now).put("exp", now + seconds).toString().getBytes(UTF8));
        return h + "." + c + "." + B64U.encodeToString(hmac(h + "." + c));
    }

    private JSONObject verifyJwt(String token) {
        String[] p = token.split("\\.");
        if (p.length != 3 || !MessageDigest.isEqual(hmac(p[0] + "." + p[1]), Base64.getUrlDecoder().decode(p[2]))) return null;
        JSONObject c = new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), UTF8));
        return c.getLong("exp") > now() ? c : null;
    }

    public static void main(String[] args) throws Exception {
        StandInCloud c = start(Paths.get(System.getProperty("standin.folder", "standin-cloud")));
        System.out.println("Trust store (JKS, password changeit): " + c.getTrustStore().toAbsolutePath());
        System.out.println("IoT Hub MQTT: ssl://" + HOST + ":8883   connector cloud: " + API + ":443");
        String help = "commands: connectionString <deviceId> | register <systemId> <base64PublicKey> | "
                + "send <deviceId> <correlationId|-> <k=v[&k=v...]|-> <payload text> | help | quit";
        System.out.println(help);
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, UTF8));
        for (String line; (line = r.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = line.trim().split("\\s+", 5);
            try {
                if (w[0].equals("connectionString")) System.out.println(c.deviceConnectionString(w[1]));
                else if (w[0].equals("register")) {
                    c.registerSystem(w[1], w[2]);
                    System.out.println("registered " + w[1]);
                } else if (w[0].equals("send")) {
                    Map<String, String> props = new LinkedHashMap<>();
                    for (String kv : w[3].equals("-") ? new String[0] : w[3].split("&")) {
                        String[] p = kv.split("=", 2);
                        props.put(p[0], p.length > 1 ? p[1] : "");
                    }
                    c.sendToDevice(w[1], props, w[2].equals("-") ? null : w[2], (w.length > 4 ? w[4] : "").getBytes(UTF8));
                } else if (!w[0].isEmpty()) System.out.println(help);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        c.stop();
        System.exit(0);
    }
}
