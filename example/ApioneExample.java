// Calls a gateway (by default the stand-in in stubs/) through the SDK, as a caller would.
// Run: java -cp "target/classes:target/dependency/*" example/ApioneExample.java [url] [ak] [sk]

import cn.com.galteno.apione.sdk.AttachFile;
import cn.com.galteno.apione.sdk.ContentBody;
import cn.com.galteno.apione.sdk.HttpByteReturn;
import cn.com.galteno.apione.sdk.HttpCaller;
import cn.com.galteno.apione.sdk.HttpParameters;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Response;

public class ApioneExample {

  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
    String ak = args.length > 1 ? args[1] : "demo-ak";
    String sk = args.length > 2 ? args[2] : "demo-sk";
    HttpCaller caller = HttpCaller.getInstance();

    System.out.println("== JSON call");
    // As the test shows, a ContentBody is posted as application/json, "path1/path2" travels as the
    // x-http-path header "/path1/path2", the query map ends up as ?key=value and each header map
    // entry becomes a request header.
    System.out.println(caller.call(HttpParameters.builder()
        .api("demo.echo").accessKey(ak).secretKey(sk).requestUrl(url)
        .path("path1/path2").region("INTRA")
        .queryParamsMap(Collections.singletonMap("key", "value"))
        .headerParamsMap(Collections.singletonMap("name", "zx"))
        .contentBody(new ContentBody("{\"hello\":\"gateway\"}"))
        .build()));

    System.out.println("== multipart call");
    // MultipartBody.FORM makes a multipart/form-data body, with the form field as one part and the
    // file as a part that carries its file name and text/plain type.
    System.out.println(caller.call(HttpParameters.builder()
        .api("demo.upload").accessKey(ak).secretKey(sk).requestUrl(url)
        .mediaType(MultipartBody.FORM)
        .formParamsMap(Collections.singletonMap("field", "value"))
        .attachFileMaps(Collections.singletonMap("file", new AttachFile("hello.txt",
            MediaType.parse("text/plain"), "hello file".getBytes(StandardCharsets.UTF_8))))
        .build()));

    System.out.println("== callByte");
    // callByte leaves the response open, so its body can still be read after the call returns; the
    // try-with-resources below closes it.
    HttpByteReturn bytes = caller.callByte(HttpParameters.builder()
        .api("demo.download").accessKey(ak).secretKey(sk).requestUrl(url).build());
    System.out.println("status: " + bytes.getResponseHttpStatus());
    try (Response response = bytes.getResponse()) {
      System.out.println(new String(response.body().bytes(), StandardCharsets.UTF_8));
    }
  }
}
