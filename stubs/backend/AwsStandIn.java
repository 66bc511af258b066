// Stand-in for the AWS services that video uploads reach (Cognito's GetCredentialsForIdentity, S3's PutObject and GetObject), over HTTPS on this machine.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/*
 * The app's uploader (appsv2.u4.UploadManager) asks the backend for Cognito login details, then
 * hands them to the AWS SDK, which fetches credentials from Cognito and puts the file into S3. Here
 * both services answer on one loopback HTTPS port: the SDK is pointed at it by its own setting for
 * a regions file (com.amazonaws.regions.RegionUtils.fileOverride, naming this port for REGION's
 * "s3" and "cognito-identity"), and the port's self-signed certificate (made with the JDK's
 * keytool) is trusted as the default for HTTPS connections. Started on the first login-details
 * request, before the SDK reads its regions.
 *
 * Cognito: an identity id and token issued by login() buy temporary keys. S3: PUT /bucket/key
 * keeps the bytes (unwrapping the SDK's signed chunks) and answers their MD5 as the ETag (the SDK
 * checks it); GET /bucket/key serves them, and so does the backend's s3/bucket/key for the app's
 * players and image loaders. Signatures are not checked.
 */
public class AwsStandIn {

    static final String REGION = "ap-south-1";
    static final String BUCKET = "calrono-media";
    private static AwsStandIn instance;

    /** Objects by "bucket/key". */
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Cognito tokens by identity id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private int port;

    static synchronized AwsStandIn start() {
        if (instance == null) {
            try {
                AwsStandIn aws = new AwsStandIn();
                aws.listen();
                instance = aws;
            } catch (Exception e) {
                throw new IllegalStateException("AWS stand-in did not start", e);
            }
        }
        return instance;
    }

    /** Login details for one member: where their uploads go and the identity that may put them. */
    JSONObject login(JSONObject user) {
        String identityId = REGION + ":" + UUID.randomUUID();
        String token = UUID.randomUUID().toString();
        tokens.put(identityId, token);
        return StubServer.json("identity_pool_id", REGION + ":calrono-pool", "region", REGION, "identity_id", identityId,
                "token", token, "bucket", BUCKET, "key", "feeds/" + user.optString("account") + "/" + user.optString("_id"));
    }

    /** Where the app reads a stored object: the plain HTTP backend's s3/{bucket}/{key} (see FeedsRoutes). */
    String url(String key) {
        return System.getProperty("calrono.baseUrl") + "s3/" + BUCKET + "/" + key;
    }

    private void listen() throws Exception {
        char[] password = "calrono".toCharArray();
        File dir = Files.createTempDirectory("aws-stand-in").toFile();
        File keys = new File(dir, "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "aws", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "calrono", "-keypass", "calrono")
                .redirectErrorStream(true).start();
        readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "aws-stand-in");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        port = https.getAddress().getPort();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        String endpoint = "<Endpoint><ServiceName>%s</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:" + port + "</Hostname></Endpoint>";
        String regions = "<XmlFile><Regions><Region><Name>" + REGION + "</Name><Domain>amazonaws.com</Domain>"
                + String.format(endpoint, "s3") + String.format(endpoint, "cognito-identity") + "</Region></Regions></XmlFile>";
        File regionsFile = new File(dir, "regions.xml");
        Files.write(regionsFile.toPath(), regions.getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regionsFile.getPath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                cognito(exchange, target, body);
            } else {
                s3(exchange, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void cognito(HttpExchange exchange, String target, byte[] body) throws IOException {
        JSONObject request = StubServer.parse(new String(body, StandardCharsets.UTF_8));
        String identityId = request.optString("IdentityId");
        JSONObject logins = request.optJSONObject("Logins");
        String token = tokens.get(identityId);
        if (!target.endsWith(".GetCredentialsForIdentity") || token == null || logins == null
                || !token.equals(logins.optString("cognito-identity.amazonaws.com"))) {
            JSONObject error = StubServer.json("__type", "NotAuthorizedException", "message", "Invalid login token.");
            send(exchange, 400, "application/x-amz-json-1.1", error.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject credentials = StubServer.json("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(),
                "SecretKey", UUID.randomUUID().toString(), "SessionToken", UUID.randomUUID().toString(),
                "Expiration", System.currentTimeMillis() / 1000 + 3600);
        JSONObject answer = StubServer.json("IdentityId", identityId, "Credentials", credentials);
        send(exchange, 200, "application/x-amz-json-1.1", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void s3(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("X-amz-content-sha256"))) {
                body = unchunk(body);
            }
            objects.put(path, body);
            String md5 = hex(MessageDigest.getInstance("MD5").digest(body));
            exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
            send(exchange, 200, null, new byte[0]);
        } else if (objects.containsKey(path)) {
            send(exchange, 200, "application/octet-stream", method.equals("HEAD") ? null : objects.get(path));
        } else {
            send(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A signed streaming body: "size-in-hex;chunk-signature=...\r\n" + bytes + "\r\n", up to a chunk of size 0. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) lineEnd++;
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes == null || bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
