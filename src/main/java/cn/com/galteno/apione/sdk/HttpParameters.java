/*
 * Holds every input for one HTTP call, including target, credentials, method, body, timing and the
 * header, query, form and attachment maps, as a Lombok value with accessors, equals, hashCode and
 * toString.
 */
package cn.com.galteno.apione.sdk;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import okhttp3.MediaType;

@Builder
@Data
@ToString
public class HttpParameters {

    private String api;

    private String accessKey;

    private String secretKey;

    private String method;

    private ContentBody contentBody;

    private String requestUrl;

    private Date date;

    private MediaType mediaType;

    private String version;

    private String region;

    /**
     * 要添加的Header参数
     */
    private Map<String, String> headerParamsMap;

    /**
     * 要添加的QueryString参数
     */
    private Map<String, String> queryParamsMap;

    /**
     * 要添加的Form参数
     */
    private Map<String, String> formParamsMap;

    /**
     * 请求路径
     */
    private String path;

    /**
     * 要添加的附件文件
     */
    private Map<String, AttachFile> attachFileMaps;


}
