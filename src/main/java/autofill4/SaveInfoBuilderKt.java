/*
 * Creates an Android autofill SaveInfo.Builder from a save type and the ids of the required
 * fields.
 */
package autofill4;

public final class SaveInfoBuilderKt {

  public static android.service.autofill.SaveInfo.Builder create(int type,
      android.view.autofill.AutofillId[] requiredIds) {
    return new android.service.autofill.SaveInfo.Builder(type, requiredIds);
  }
}
