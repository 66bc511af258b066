package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server core: the app's three ways of sending data, route choice, and the token envelope. */
public class StubServerTest {

    static StubServer server;
    static String base;

    @BeforeClass
    public static void startOwnServer() {
        server = new StubServer();
        server.post("echo/", req -> StubServer.ok("data", req.json(),
                "file", req.file("photo") == null ? 0 : req.file("photo").bytes.length));
        server.get("feeds/{accountId}/{userId}/{id}/{action}/", req -> StubServer.ok("action", req.param("action")));
        server.get("feeds/{accountId}/{userId}/follow/{id}/", req -> StubServer.ok("follow", req.param("id")));
        server.get("me/", req -> StubServer.ok("user", req.requireUser()));
        base = server.listen(0);
    }

    @Test
    public void readsBulkDataFromMultipartFormAndJsonBodies() throws Exception {
        // As HttpRequestTask and SendMessageTask send it: a multipart body with a bulkData text part.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("bulkData", new StringBody("{\"mobile\":\"98765 43210\",\"é\":1}",
                ContentType.create("text/plain", StandardCharsets.UTF_8)));
        builder.addBinaryBody("photo", new byte[]{1, 2, 3}, ContentType.create("image/jpeg"), "p.jpeg");
        HttpEntity entity = builder.build();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        entity.writeTo(body);
        JSONObject multipart = call("POST", "echo/", entity.getContentType().getValue(), body.toByteArray(), null);
        assertEquals("98765 43210", multipart.getJSONObject("data").getString("mobile"));
        assertEquals(1, multipart.getJSONObject("data").getInt("é"));
        assertEquals(3, multipart.getInt("file"));

        // As CalronoHelper's form posts send it: bulkData=<json>, url-encoded.
        JSONObject form = call("POST", "echo/", "application/x-www-form-urlencoded",
                ("bulkData=" + java.net.URLEncoder.encode("{\"token\":\"a&b=c\"}", "UTF-8")).getBytes(), null);
        assertEquals("a&b=c", form.getJSONObject("data").getString("token"));

        // As Retrofit sends it: a JSON body.
        JSONObject json = call("POST", "echo/", "application/json", "{\"accountId\":\"A1\"}".getBytes(), null);
        assertEquals("A1", json.getJSONObject("data").getString("accountId"));
    }

    @Test
    public void theRouteWithMoreLiteralSegmentsWins() throws Exception {
        assertEquals("x 9", call("GET", "feeds/a1/u1/follow/x%209/", null, null, null).getString("follow"));
        assertEquals("like", call("GET", "feeds/a1/u1/p7/like/", null, null, null).getString("action"));
    }

    @Test
    public void tokensAnswerInvalidOrExpiredAsTheAppReadsThem() throws Exception {
        JSONObject none = call("GET", "me/", null, null, null);
        assertTrue(none.getBoolean("token_invalid"));

        JSONObject member = server.store.insert("users", StubServer.json("firstname", "Asha", "account", "A1"));
        String mtoken = server.issueToken(member);
        // Base64.DEFAULT ends the value with a line break; the server must still read the token.
        String header = "Basic " + Base64.getEncoder().encodeToString(mtoken.getBytes()) + " ";
        assertEquals("Asha", call("GET", "me/", null, null, header).getJSONObject("user").getString("firstname"));

        JSONObject token = server.store.findBy("tokens", "mtoken", mtoken);
        server.store.update("tokens", token.getString("_id"), StubServer.json("expired", true));
        assertTrue(call("GET", "me/", null, null, header).getBoolean("token_expired"));
    }

    private static JSONObject call(String method, String path, String type, byte[] body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(StubServer.readAll(c.getInputStream()), StandardCharsets.UTF_8));
    }
}
