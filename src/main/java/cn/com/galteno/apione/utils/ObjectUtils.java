package cn.com.galteno.apione.utils;

import java.util.Map;

public class ObjectUtils {

  /**
   * Null, an empty string and an empty map are empty.
   */
  public static boolean isEmpty(Object obj) {
    if (obj == null) {
      return true;
    }
    if (obj instanceof CharSequence) {
      return ((CharSequence) obj).length() == 0;
    }
    if (obj instanceof Map) {
      return ((Map<?, ?>) obj).isEmpty();
    }
    return false;
  }

  /**
   * The part before the last separator, or the whole string where there is none.
   */
  public static String substringBeforeLast(String str, String separator) {
    int pos = str.lastIndexOf(separator);
    return pos < 0 ? str : str.substring(0, pos);
  }
}
