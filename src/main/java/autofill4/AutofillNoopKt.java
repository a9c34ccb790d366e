/*
 * Holds a static create method that does nothing when called.
 */
package autofill4;

public final class AutofillNoopKt {

  public static void create() {}
}
