/*
 * Creates an empty Android autofill Presentations.Builder through a static factory.
 */
package autofill4;

public final class PresentationsBuilderKt {

  public static android.service.autofill.Presentations.Builder create() {
    return new android.service.autofill.Presentations.Builder();
  }
}
