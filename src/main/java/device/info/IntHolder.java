/*
 * Mutable wrapper around one int, read and written directly through value.
 */
package device.info;

public class IntHolder {
  public int value;
}
