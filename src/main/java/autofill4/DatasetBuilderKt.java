/*
 * Creates an empty Android autofill Dataset.Builder through a static factory.
 */
package autofill4;

public final class DatasetBuilderKt {

  public static android.service.autofill.Dataset.Builder create() {
    return new android.service.autofill.Dataset.Builder();
  }
}
