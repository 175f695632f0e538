/*
 * Builds signed HTTP requests from HttpParameters and runs them synchronously on one shared
 * OkHttpClient. Both call and callByte go through getRequest. There assertParams fills defaults
 * into the given object and rejects missing credentials, then ApioneSignature.sign signs, and the
 * body, query and headers are built. commonHeader supplies the signed fields, signature, request
 * id, region and path, and caller headers are laid over them. call returns the body as text and
 * callByte returns the open Response; on IOException both log and return the result as far as it
 * was filled.
 */
package cn.com.galteno.apione.sdk;

import cn.com.galteno.apione.utils.LogUtils;
import cn.com.galteno.apione.utils.ObjectUtils;


import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;


import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

public class HttpCaller {

  private static final MediaType JSON
      = MediaType.parse("application/json; charset=utf-8");
  /**
   * These properties are read once, when the single instance is built. Each must parse as an int,
   * or building the instance fails.
   */
  public static final String CONNECT_TIMEOUT_KEY = "apione.http.connect.timeout";
  public static final String READ_TIMEOUT_KEY = "apione.http.read.timeout";
  public static final String WRITE_TIMEOUT_KEY = "apione_http.write.timeout";
  public static final String MAX_IDLE_CONNECTIONS = "apione_http.maxIdleConnections";
  private static final String REGION_KEY = "region";
  private static final String REQUEST_ID = "x-request-id";
  private static final String PATH_KEY = "x-http-path";
  private static final String QUERY_KEY = "x-http-query";

  public static final String REQUEST_ID_MDC_KEY = "requestId";
  private OkHttpClient client;

  private HttpCaller() {
    OkHttpClient.Builder build = new OkHttpClient.Builder();

    build.connectTimeout(Integer.parseInt(System.getProperty(CONNECT_TIMEOUT_KEY, "60")),
            TimeUnit.SECONDS);
    build.readTimeout(Integer.parseInt(System.getProperty(READ_TIMEOUT_KEY, "60")),
        TimeUnit.SECONDS);
    build.writeTimeout(Integer.parseInt(System.getProperty(WRITE_TIMEOUT_KEY, "60")),
        TimeUnit.SECONDS);
    // Keeps up to that many idle connections (default 50), each for at most five minutes.
    build.connectionPool(new ConnectionPool(Integer.parseInt(System.getProperty(MAX_IDLE_CONNECTIONS, "50")), 5, TimeUnit.MINUTES));
    client = build.build();
  }

  /**
   * The holder defers building the client until getInstance first runs. JVM class initialization
   * runs it once across threads.
   */
  private static class OkHttpHolder {

    private static final HttpCaller INSTANCE = new HttpCaller();
  }

  public static HttpCaller getInstance() {
    return OkHttpHolder.INSTANCE;
  }


  /**
   * Exceptions from getRequest, such as a missing ak, are not caught and reach the caller.
   */
  public HttpReturn call(HttpParameters httpParameters) {
    Request request = getRequest(httpParameters);
    HttpReturn httpReturn = new HttpReturn();
    try {
      Response exec = client.newCall(request).execute();
      // string() reads the whole body into memory and closes it, which frees the connection.
      httpReturn.setResponseHttpStatus(exec.code()).setResponse(exec.body().string());
      setResponseHeader(exec, httpReturn.getRespHttpHeaderMap());
      return httpReturn;
    } catch (IOException e) {
      LogUtils.error("call url:{} api:{} error:{}", httpParameters.getRequestUrl(),
          httpParameters.getApi(), e.getMessage());
    }
    return httpReturn;
  }

  /**
   * For a repeated header only its first value is kept.
   */
  private void setResponseHeader(Response exec, Map<String, String> headerMap) {
    Headers headers = exec.headers();
    headers.toMultimap().forEach((k, v) -> {
      headerMap.put(k, v.get(0));
    });
  }


  /**
   * The Response comes back unread, so the caller owns it and must close its body.
   */
  public HttpByteReturn callByte(HttpParameters httpParameters) {
    Request request = getRequest(httpParameters);

    HttpByteReturn httpReturn = new HttpByteReturn();
    try {
      Response execute = client.newCall(request).execute();
      httpReturn.setResponseHttpStatus(execute.code()).setResponse(execute);
      setResponseHeader(execute, httpReturn.getRespHttpHeaderMap());
      return httpReturn;
    } catch (IOException e) {
      LogUtils.error("call url:{} api:{} error:{}", httpParameters.getRequestUrl(),
          httpParameters.getApi(), e.getMessage());
    }
    return httpReturn;
  }

  /**
   * assertParams must run before sign, because sign reads the date and version it may fill in. A
   * requestUrl that HttpUrl.parse can't read yields null and then a NullPointerException.
   */
  private Request getRequest(HttpParameters httpParameters) {

    assertParams(httpParameters);
    //业务参数签名
    String sign = ApioneSignature.sign(httpParameters.getApi(), httpParameters.getAccessKey(),
        httpParameters.getDate().getTime(), httpParameters.getSecretKey(),
        httpParameters.getFormParamsMap(), httpParameters.getVersion());
    //http 请求body 构建，支持json,form 文件，其它需自己实现
    RequestBody requestBody = null;
    // A ContentBody takes precedence. A url-encoded media type gets an encoded form of the form
    // parameters; any other media type containing "form" gets a multipart body.
    if (httpParameters.getContentBody() != null) {
      // The ContentBody is sent as-is under the request's media type, even when that is a form
      // type.
      requestBody = RequestBody
          .create(httpParameters.getMediaType(), httpParameters.getContentBody().getJsonBody());
    } else if ("x-www-form-urlencoded".equals(httpParameters.getMediaType().subtype())) {
      FormBody.Builder formBuilder = new FormBody.Builder();
      if (!ObjectUtils.isEmpty(httpParameters.getFormParamsMap())) {
        httpParameters.getFormParamsMap().forEach(formBuilder::add);
      }
      requestBody = formBuilder.build();
    } else if (httpParameters.getMediaType().toString().toLowerCase().contains("form")) {
      MultipartBody.Builder builder = new MultipartBody.Builder().setType(httpParameters.getMediaType());
      if (!ObjectUtils.isEmpty(httpParameters.getFormParamsMap())) {
        httpParameters.getFormParamsMap().forEach(builder::addFormDataPart);
      }
      if (!ObjectUtils.isEmpty(httpParameters.getAttachFileMaps())) {
        httpParameters.getAttachFileMaps().forEach((k, v) ->
            builder.addFormDataPart(k, v.getFileName(),
                RequestBody.create(v.getMediaType(), v.getFileBytes()))
        );
      }
      requestBody = builder.build();
    }
    // With the default JSON type and no ContentBody no branch sets a body, so POST gets an empty
    // JSON body while GET keeps none. OkHttp rejects any body on GET, so a ContentBody with GET
    // fails when the method is set.
    if (requestBody == null && HttpMethod.requiresRequestBody(httpParameters.getMethod())) {
      requestBody = RequestBody.create(httpParameters.getMediaType(), "");
    }

    //url 参数
    HttpUrl.Builder urlBuilder = HttpUrl
        .parse(httpParameters.getRequestUrl()).newBuilder();

    //http header + body 构建
    Request.Builder builder = new Request.Builder()
        .method(httpParameters.getMethod(), requestBody);

    if (!ObjectUtils.isEmpty(httpParameters.getQueryParamsMap())) {
      httpParameters.getQueryParamsMap().forEach(urlBuilder::addQueryParameter);
    }
    // Common headers go in first, so a caller header of the same name replaces one, the signature
    // included. A null header name or value fails here or in header().
    TreeMap<String, String> hMap = new TreeMap<>(commonHeader(httpParameters, sign));
    if (httpParameters.getHeaderParamsMap() != null) {
      hMap.putAll(httpParameters.getHeaderParamsMap());
    }

    // header() replaces earlier values, so each name is sent once, in sorted order.
    hMap.forEach(builder::header);

    Request request = builder.url(urlBuilder.build()).build();

    return request;
  }

  /**
   * Joins entries without URL encoding, in map iteration order: {a=1,b=2} gives a=1&b=2, and null
   * or empty gives an empty string.
   */
  public static String map2Form(Map<String, String> form) {
    StringBuilder stringBuilder = new StringBuilder();
    if (form == null || form.isEmpty()) {
      return stringBuilder.toString();
    }
    for (Map.Entry<String, String> entry : form.entrySet()) {
      stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
    }
    return stringBuilder.substring(0, stringBuilder.length() - 1);
  }

  /**
   * Defaults are written into the caller's object, so a reused HttpParameters keeps its first Date
   * and signs that same timestamp again.
   */
  private void assertParams(HttpParameters httpParameters) {

    if (httpParameters.getMethod() == null) {
      httpParameters.setMethod("POST");
    }
    if (httpParameters.getMediaType() == null) {
      httpParameters.setMediaType(JSON);
    }
    if (httpParameters.getDate() == null) {
      httpParameters.setDate(new Date());
    }
    if (ObjectUtils.isEmpty(httpParameters.getVersion())) {
      httpParameters.setVersion(ApioneSignature.version);
    }
    if (ObjectUtils.isEmpty(httpParameters.getAccessKey())) {
      throw new RuntimeException("Miss ak");
    }
    if (ObjectUtils.isEmpty(httpParameters.getSecretKey())) {
      throw new RuntimeException("Miss sk");
    }
    if (ObjectUtils.isEmpty(httpParameters.getApi())) {
      throw new RuntimeException("Miss api name");
    }
    if (ObjectUtils.isEmpty(httpParameters.getRequestUrl())) {
      throw new RuntimeException("Miss request url");
    }

  }

  /**
   * Header values repeat exactly the fields sign hashed, so the receiver can rebuild the signed
   * string.
   */
  private Map<String, String> commonHeader(HttpParameters httpParameters, String sign) {

    Map<String, String> headerMap = new HashMap<>();
    headerMap.put(ApioneSignature.X_API_NAME_KEY, httpParameters.getApi());
    headerMap.put(ApioneSignature.X_API_ACCESS_KEY, httpParameters.getAccessKey());
    headerMap.put(ApioneSignature.X_API_SIGNATURE, sign);
    headerMap.put(ApioneSignature.X_API_VERSION, httpParameters.getVersion());
    headerMap.put(ApioneSignature.X_API_TIMESTAMP, httpParameters.getDate().getTime() + "");

    String requestId = LogUtils.mdcGet(REQUEST_ID_MDC_KEY);
    if (ObjectUtils.isEmpty(requestId)) {
      // When MDC holds no request id, a random UUID with its hyphens removed, 32 hex characters,
      // is used.
      requestId = UUID.randomUUID().toString().replaceAll("-", "");
    }
    headerMap.put(REQUEST_ID, requestId);
    LogUtils.info("apione trace api = {} ,requestId = {}", httpParameters.getApi(), requestId);
    if (!ObjectUtils.isEmpty(httpParameters.getRegion())) {
      headerMap.put(REGION_KEY, httpParameters.getRegion());
    }
    if (!ObjectUtils.isEmpty(httpParameters.getPath())) {
      // A path such as path1/path2 becomes /path1/path2 and is also written back into the
      // parameters.
      if (!httpParameters.getPath().startsWith("/"))
        httpParameters.setPath("/" + httpParameters.getPath());
      headerMap.put(PATH_KEY, httpParameters.getPath());
    }

    return headerMap;
  }

  // map转URL字符串
  private String getUrlParamsByMap(Map<String, String> map) {
    // Null or empty input gives an empty string. Values are not URL-encoded, and the final '&' is
    // removed.
    if (map == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      sb.append(entry.getKey() + "=" + entry.getValue());
      sb.append("&");
    }
    String s = sb.toString();
    if (s.endsWith("&")) {
      s = ObjectUtils.substringBeforeLast(s, "&");
    }
    return s;
  }


}
