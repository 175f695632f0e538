/*
 * Computes a request signature. Four request fields are sorted by key and joined as key=value
 * pairs with '&'. The string is signed with HMAC-SHA1 under the secret key and Base64-encoded.
 * HttpCaller sends the same four fields as headers beside the signature, so a receiver can rebuild
 * the string and compare. The main method shows one full call through HttpParameters and
 * HttpCaller.
 */
package cn.com.galteno.apione.sdk;

import java.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApioneSignature {

  public static final String CHARSET_UTF8 = "UTF-8";
  /**
   * Each X_API_ key is both a key in the signed string and a header name that HttpCaller sends.
   */
  public static final String X_API_NAME_KEY = "_api_name";
  public static final String X_API_ACCESS_KEY = "_api_access_key";
  public static final String X_API_SIGNATURE = "_api_signature";
  public static final String X_API_TIMESTAMP = "_api_timestamp";
  public static final String X_API_VERSION = "_api_version";
  public static final String HMACSHA1 = "HmacSHA1";
  /**
   * Default version that HttpCaller writes into parameters that carry none.
   */
  public static final String version = "1.0";

  /**
   * The version parameter is the value signed, not the static field of the same name. A null
   * secretKey throws NullPointerException at getBytes.
   */
  public static String sign(String apiName, String accessKey, long timeStamp,
      String secretKey, Map<String, String> formParamMap, String version) {

    // TreeMap sorts keys by String order: _api_access_key, _api_name, _api_timestamp,
    // _api_version. With ak AK, api A, time 123 and version 1.0 the string is
    // _api_access_key=AK&_api_name=A&_api_timestamp=123&_api_version=1.0.
    TreeMap<String, String> treeMap = new TreeMap<>();
    treeMap.put(X_API_NAME_KEY, apiName);
    treeMap.put(X_API_VERSION, version);
    treeMap.put(X_API_ACCESS_KEY, accessKey);
    treeMap.put(X_API_TIMESTAMP, timeStamp + "");

    StringBuilder builder = new StringBuilder();

    for (Map.Entry<String, String> entry : treeMap.entrySet()) {
      builder.append(entry.getKey()).append('=').append(entry.getValue()).append("&");
    }
    String str = builder.toString();
    // The loop leaves one '&' after the last pair, and it is cut here so the signed text ends with
    // the version value.
    if (str.endsWith("&")) {
      str = str.substring(0, str.length() - 1);
    }
    try {
      Mac mac = Mac.getInstance(HMACSHA1);
      // Key and message are both encoded as UTF-8, so non-ASCII values give the same bytes
      // whatever the platform's default charset.
      mac.init(new SecretKeySpec(secretKey.getBytes(CHARSET_UTF8), HMACSHA1));
      return Base64.getEncoder().encodeToString(mac.doFinal(str.getBytes(CHARSET_UTF8))).trim();
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("NoSuchAlgorithm: " + HMACSHA1, e);
    } catch (InvalidKeyException e) {
      throw new RuntimeException("secretKey invalidate", e);
    }
  }

  /**
   * Sends one request with sample values. It prints the result, the current epoch milliseconds and
   * the milliseconds elapsed since start.
   */
  public static void main(String[] args) {
    Date date = new Date();
    String contentJson = "入参的请求参数";
    String ak = "我的应用-我申请的功能-对应功能查看ak";
    String sk = "我的应用-我申请的功能-对应功能查看sk";
    String api = "接口api name";
    String region = "接口请求区域 INTRA(政务外网),INTER(政务互联网),PUBLIC(公网)";
    String requestUrl = "文档上方请求地址";
    ContentBody contentBody = new ContentBody(contentJson);

    Map<String, String> headerMap = new HashMap<String, String>();
    headerMap.put("name", "zx");
    Map<String, String> queryMap = new HashMap<String, String>();
    queryMap.put("key", "value");

    HttpParameters httpParameters = HttpParameters.builder()
        .api(api)
        .region(region)
        .headerParamsMap(headerMap)
        .queryParamsMap(queryMap)
        .path("/path1/path2")
        .accessKey(ak)
        .secretKey(sk)
        .contentBody(contentBody)
        .requestUrl(requestUrl)
        .build();

    HttpReturn call = HttpCaller.getInstance().call(httpParameters);
    System.out.println(call);
    System.out.println(new Date().getTime());
    System.out.println(new Date().getTime() - date.getTime() + "");
  }
}
