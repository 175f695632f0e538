/*
 * Carries one HTTP call's outcome: status code, body text and response headers.
 */
package cn.com.galteno.apione.sdk;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Chained accessors make each setter return this, so a result can be filled in one expression.
 */
@Data
@ToString
@Accessors(chain = true)
public class HttpReturn {
    /**
     * 请求http状态
     */
    public Integer responseHttpStatus;

    /**
     * 请求返回
     */
    public String response;

    /**
     * Starts as an empty map rather than null, so headers can be added right away.
     */
    public Map<String, String> respHttpHeaderMap = new HashMap<>();

}
