package cn.com.galteno.apione.sdk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import okhttp3.MediaType;

/**
 * A file sent as one part of a multipart request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttachFile {

  private String fileName;

  private MediaType mediaType;

  private byte[] fileBytes;

}
