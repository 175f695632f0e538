/*
 * Result of callByte: the status code, the still-open OkHttp Response, and the first value of each
 * response header.
 */
package cn.com.galteno.apione.sdk;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import okhttp3.Response;

@Data
@Accessors(chain = true)
public class HttpByteReturn {

  public Integer responseHttpStatus;

  public Response response;

  public Map<String, String> respHttpHeaderMap = new HashMap<String, String>();

}
