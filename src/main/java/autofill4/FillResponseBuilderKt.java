/*
 * Creates an empty Android autofill FillResponse.Builder through a static factory.
 */
package autofill4;

public final class FillResponseBuilderKt {

  public static android.service.autofill.FillResponse.Builder create() {
    return new android.service.autofill.FillResponse.Builder();
  }
}
