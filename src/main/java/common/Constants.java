/*
 * Shared settings: the port NetworkTransHelper connects to, command strings, and mutable interval
 * and flags.
 */
package common;

public class Constants {
  public static final int PORT = 3000;
  public static final String START = "start";
  public static final String STOP = "stop";
  public static final String VERSION = "v2.2.1";
  public static long INTERVAL = 1000;
  public static boolean NEW_PROTOCOL = false;
  public static boolean DEBUG = false;
}
