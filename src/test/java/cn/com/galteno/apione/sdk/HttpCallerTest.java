/*
 * JUnit 4 tests that drive the shared HttpCaller against a fresh MockWebServer in each test. Each
 * test queues canned answers, makes one or more calls, then checks both the HttpReturn and the
 * request the server recorded: method, path, headers, body and signature. The read-timeout
 * property is set once before any test, because it is read only when the shared client is first
 * built. Other tests pin the signature for fixed inputs, the form encoding, the required-value
 * checks and what a failed connection returns.
 */
package cn.com.galteno.apione.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.MediaType;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

public class HttpCallerTest {

  private MockWebServer server;

  @BeforeClass
  public static void readTimeoutOfOneSecond() {
    // Read once, when the shared client is built by the first getInstance call.
    System.setProperty(HttpCaller.READ_TIMEOUT_KEY, "1");
  }

  @Before
  public void start() throws Exception {
    // A new server per test gets its own port, which is why params() asks it for the URL each
    // time.
    server = new MockWebServer();
    server.start();
  }

  @After
  public void stop() throws Exception {
    server.shutdown();
  }

  /**
   * Every test starts from api "demo", ak1, sk1 and the /gw path; tests add their own fields
   * before build().
   */
  private HttpParameters.HttpParametersBuilder params() {
    return HttpParameters.builder().api("demo").accessKey("ak1").secretKey("sk1")
        .requestUrl(server.url("/gw").toString());
  }

  @Test
  public void signsTheSortedApiValues() {
    // Fixed inputs are timestamp 123, a null fifth argument and version "1.0"; any change to how
    // the signed text is built or keyed changes this string.
    assertEquals("EKQLfkkGkLD6agEZMdG/furTtoI=",
        ApioneSignature.sign("demo", "ak1", 123L, "sk1", null, "1.0"));
  }

  @Test
  public void callSendsJsonWithSignedHeadersAndReadsTheAnswer() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Out", "v").setBody("ok"));
    Map<String, String> headers = new HashMap<>();
    // The region entry set here is sent instead of region("INTRA"), as the last assertion shows.
    headers.put("region", "caller");
    // The call reads the MDC on this thread, so "rid-1" is sent as x-request-id; the finally block
    // removes it so later tests on this thread see no MDC value.
    MDC.put(HttpCaller.REQUEST_ID_MDC_KEY, "rid-1");
    HttpReturn ret;
    try {
      ret = HttpCaller.getInstance().call(params().contentBody(new ContentBody("{\"a\":1}"))
          .path("p1/p2").region("INTRA").headerParamsMap(headers)
          .queryParamsMap(Collections.singletonMap("key", "value")).build());
    } finally {
      MDC.remove(HttpCaller.REQUEST_ID_MDC_KEY);
    }

    assertEquals(Integer.valueOf(201), ret.getResponseHttpStatus());
    assertEquals("ok", ret.getResponse());
    // The header is looked up as "x-out" although the server sent "X-Out", so the returned map has
    // lowercase keys.
    assertEquals("v", ret.getRespHttpHeaderMap().get("x-out"));
    RecordedRequest req = server.takeRequest();
    assertEquals("POST", req.getMethod());
    // The URL path stays /gw plus the query; "p1/p2" goes only into the x-http-path header, with a
    // leading slash added.
    assertEquals("/gw?key=value", req.getPath());
    assertEquals("{\"a\":1}", req.getBody().readUtf8());
    assertTrue(req.getHeader("Content-Type").startsWith("application/json"));
    assertEquals("demo", req.getHeader("_api_name"));
    assertEquals("ak1", req.getHeader("_api_access_key"));
    assertEquals("1.0", req.getHeader("_api_version"));
    // The timestamp is not known in advance, so it is read back from the request and the signature
    // is worked out again from the same inputs.
    long timestamp = Long.parseLong(req.getHeader("_api_timestamp"));
    assertEquals(ApioneSignature.sign("demo", "ak1", timestamp, "sk1", null, "1.0"),
        req.getHeader("_api_signature"));
    assertEquals("/p1/p2", req.getHeader("x-http-path"));
    assertEquals("rid-1", req.getHeader("x-request-id"));
    assertEquals("caller", req.getHeader("region"));
  }

  @Test
  public void requestIdIsADashlessUuidWithoutMdc() throws Exception {
    server.enqueue(new MockResponse());
    HttpCaller.getInstance().call(params().region("INTRA").build());
    RecordedRequest req = server.takeRequest();
    // Without an MDC value the id is a UUID with its dashes removed: 32 lowercase hex characters.
    assertTrue(req.getHeader("x-request-id").matches("[0-9a-f]{32}"));
    assertEquals("INTRA", req.getHeader("region"));
  }

  @Test
  public void multipartSendsFieldsAndFiles() throws Exception {
    server.enqueue(new MockResponse());
    HttpReturn ret = HttpCaller.getInstance().call(params().mediaType(MultipartBody.FORM)
        .formParamsMap(Collections.singletonMap("field", "fv"))
        .attachFileMaps(Collections.singletonMap("file",
            new AttachFile("a.txt", MediaType.parse("text/plain"), "hello".getBytes("UTF-8"))))
        .build());

    assertEquals(Integer.valueOf(200), ret.getResponseHttpStatus());
    RecordedRequest req = server.takeRequest();
    assertTrue(req.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
    String body = req.getBody().readUtf8();
    // Content-Length 2 matches the two bytes of "fv"; each part's headers end with a blank CRLF
    // line before the data.
    assertTrue(body.contains("name=\"field\"\r\nContent-Length: 2\r\n\r\nfv\r\n"));
    assertTrue(body.contains("name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain"));
    assertTrue(body.contains("\r\n\r\nhello\r\n"));

    // A second call in the same test: an url-encoded form type is sent exactly as given, with no
    // charset, and the body is the joined "field=fv".
    server.enqueue(new MockResponse());
    HttpCaller.getInstance().call(params()
        .mediaType(MediaType.parse("application/x-www-form-urlencoded"))
        .formParamsMap(Collections.singletonMap("field", "fv")).build());
    req = server.takeRequest();
    assertEquals("application/x-www-form-urlencoded", req.getHeader("Content-Type"));
    assertEquals("field=fv", req.getBody().readUtf8());
  }

  @Test
  public void callByteHandsBackTheOpenResponse() throws Exception {
    server.enqueue(new MockResponse().setBody("bytes"));
    HttpByteReturn ret = HttpCaller.getInstance().callByte(params().build());
    assertEquals(Integer.valueOf(200), ret.getResponseHttpStatus());
    try {
      assertArrayEquals("bytes".getBytes("UTF-8"), ret.getResponse().body().bytes());
    } finally {
      // The open response holds its connection, so it is closed in finally even when the assertion
      // fails.
      ret.getResponse().close();
    }
  }

  @Test
  public void map2FormJoinsInOrder() {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("b", "2");
    form.put("a", "1");
    // The LinkedHashMap keeps b before a, so pairs are joined in map order and not sorted; an
    // empty map gives "" rather than null.
    assertEquals("b=2&a=1", HttpCaller.map2Form(form));
    assertEquals("", HttpCaller.map2Form(new HashMap<>()));
  }

  @Test
  public void readTimeoutComesFromTheSystemProperty() {
    // The headers arrive after 3 seconds, past the 1-second read timeout, and the call returns a
    // null status instead of throwing.
    server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
    assertNull(HttpCaller.getInstance().call(params().build()).getResponseHttpStatus());
  }

  @Test
  public void missingValuesThrow() {
    // build() accepts these values; the checks run inside call, and an empty secret key is
    // rejected just like a null one.
    assertThrows("Miss ak", params().accessKey(null));
    assertThrows("Miss sk", params().secretKey(""));
    assertThrows("Miss api name", params().api(null));
    assertThrows("Miss request url", params().requestUrl(null));
  }

  /**
   * fail throws an AssertionError, which the RuntimeException catch lets through, so a call that
   * returns normally fails the test.
   */
  private void assertThrows(String message, HttpParameters.HttpParametersBuilder builder) {
    try {
      HttpCaller.getInstance().call(builder.build());
      fail("expected " + message);
    } catch (RuntimeException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void aServerThatIsGoneGivesANullStatus() throws Exception {
    // The parameters are built while the server still runs, so the URL carries its port.
    HttpParameters gone = params().build();
    server.shutdown();
    HttpReturn ret = HttpCaller.getInstance().call(gone);
    // A refused connection gives a null status and an empty header map, not an exception.
    assertNull(ret.getResponseHttpStatus());
    assertTrue(ret.getRespHttpHeaderMap().isEmpty());
  }
}
