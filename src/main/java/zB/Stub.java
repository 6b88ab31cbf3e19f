/*
 * Has two static methods: isActive always returns false, and reset does nothing.
 */
package zB;

public class Stub {

  public static boolean isActive() { return false; }
  public static void reset() {}
}
