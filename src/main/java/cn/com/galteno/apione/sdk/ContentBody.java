/*
 * Holds a raw request body string, which HttpCaller sends unchanged under the request's media
 * type.
 */
package cn.com.galteno.apione.sdk;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ContentBody implements Serializable {

  private String jsonBody;

  public ContentBody(String jsonBody) {
    this.jsonBody = jsonBody;
  }

}
