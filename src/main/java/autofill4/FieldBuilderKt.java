/*
 * Creates an empty Android autofill Field.Builder through a static factory.
 */
package autofill4;

public final class FieldBuilderKt {

  public static android.service.autofill.Field.Builder create() {
    return new android.service.autofill.Field.Builder();
  }
}
