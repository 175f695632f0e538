/*
 * Static helpers that pass info and error messages to one shared slf4j logger named after
 * LogUtils, and read a key from the calling thread's MDC.
 */
package cn.com.galteno.apione.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Logging over slf4j; formats take {} placeholders.
 */
public class LogUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(LogUtils.class);

  public static void info(String format, Object... args) {
    LOGGER.info(format, args);
  }

  public static void error(String format, Object... args) {
    LOGGER.error(format, args);
  }

  public static String mdcGet(String key) {
    return MDC.get(key);
  }
}
