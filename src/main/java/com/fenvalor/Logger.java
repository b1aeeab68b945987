/*
 * Writes printf-style messages to the Android log under a fixed tag, keeping only messages whose
 * level passes the threshold set when the logger is built. A message is formatted only after it
 * passes that check, so filtered calls cost no formatting.
 */
package com.fenvalor;

import android.util.Log;

public final class Logger {
  private final String tag;

  private static final String DEFAULT_TAG = "FenvalorSDK";
  public final FenvalorSdk.LogLevel logLevel;

  public Logger(String tag, FenvalorSdk.LogLevel logLevel) {
    this.tag = tag;
    this.logLevel = logLevel;
  }

  /**
   * The new tag is always built from DEFAULT_TAG, not from this logger's tag, so calling
   * subLog("x") on a "FenvalorSDK-net" logger gives "FenvalorSDK-x".
   */
  public Logger subLog(String tag) {
    return new Logger(DEFAULT_TAG + "-" + tag, logLevel);
  }

  public static Logger with(FenvalorSdk.LogLevel logLevel) {
    return new Logger(DEFAULT_TAG, logLevel);
  }

  /**
   * A message passes when the configured level's position in the enum is the same as, or later
   * than, the requested level's position.
   */
  private boolean shouldLog(FenvalorSdk.LogLevel logLevel) {
    return this.logLevel.ordinal() >= logLevel.ordinal();
  }

  public void verbose(String message, Object... args) {
    if (shouldLog(FenvalorSdk.LogLevel.VERBOSE)) {
      // String.format throws if the message's format specifiers don't match the given args.
      Log.v(tag, String.format(message, args));
    }
  }

  public void debug(String message, Object... args) {
    if (shouldLog(FenvalorSdk.LogLevel.DEBUG)) {
      Log.d(tag, String.format(message, args));
    }
  }

  public void info(String message, Object... args) {
    if (shouldLog(FenvalorSdk.LogLevel.INFO)) {
      Log.i(tag, String.format(message, args));
    }
  }

  public void error(Throwable throwable, String message, Object... args) {
    if (shouldLog(FenvalorSdk.LogLevel.INFO)) {
      Log.e(tag, String.format(message, args), throwable);
    }
  }
}
