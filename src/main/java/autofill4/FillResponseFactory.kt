/*
 * Turns datasets into a FillResponse and, when a parsed structure is given and save info is
 * wanted, attaches a SaveInfo. buildResponse adds every dataset, then calls addSaveInfo.
 * addSaveInfo derives the save type and flags from the parsed fields' hints and registers all
 * collected autofill ids for saving.
 */
package autofill4

import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveInfo
import android.view.autofill.AutofillId
import autofill2.AutofillFieldCollector

class FillResponseFactory {
    val browserPackages = listOf("com.android.chrome", "com.brave.browser", "com.duckduckgo.mobile.android", "com.microsoft.emmx", "com.opera.browser", "com.opera.browser.beta", "com.opera.gx", "com.opera.mini.native", "com.opera.mini.native.beta", "com.opera.touch", "com.sec.android.app.sbrowser", "com.vivaldi.browser", "org.chromium.chrome", "org.mozilla.fenix", "org.mozilla.fenix.nightly", "org.mozilla.fennec_aurora", "org.mozilla.fennec_fdroid", "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.reference.browser", "org.mozilla.rocket", "org.torproject.torbrowser")
    val facebookPackages = listOf("com.facebook.katana")

    fun addSaveInfo(parsedStructure: AutofillFieldCollector, builder: FillResponse.Builder, flags: Int) {
        // Flag value 2 skips save info on API 29 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (flags and FillRequest.FLAG_COMPATIBILITY_MODE_REQUEST) == FillRequest.FLAG_COMPATIBILITY_MODE_REQUEST) {
            return
        }
        // Bit mask built from the hints: 8 for a username field and 1 for a password field, so a
        // form with both gives 9.
        var saveDataType = 0
        for (parsedField in parsedStructure.fieldNodes) {
            if (parsedField.type == "website_password_username") {
                saveDataType = (saveDataType or SaveInfo.SAVE_DATA_TYPE_USERNAME)
            }
            if (parsedField.type == "website_password_password") {
                saveDataType = (saveDataType or SaveInfo.SAVE_DATA_TYPE_PASSWORD)
            }
        }
        if (saveDataType == 0) {
            return
        }
        var saveFlags: Int
        // Username-only forms (type 8) delay the save on API 29+; everything else is saved as a password (type 1)
        if (saveDataType == SaveInfo.SAVE_DATA_TYPE_USERNAME && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveFlags = SaveInfo.FLAG_DELAY_SAVE
        } else {
            // A form with both fields (mask 9) ends up here with the password type and no flags.
            // So does a password-only form (1), and a username-only form below API 29.
            saveDataType = SaveInfo.SAVE_DATA_TYPE_PASSWORD
            saveFlags = 0
        }
        if (this.facebookPackages.contains(parsedStructure.packageName)) {
            // For the listed package, SaveInfo flag 1 is added, which starts the save once all
            // tracked views become invisible instead of when the activity finishes.
            saveFlags = saveFlags or SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE
        }
        // Every collected autofill id becomes a required id, not only the username and password
        // ones.
        val create = SaveInfo.Builder(saveDataType, parsedStructure.autofillIds.toTypedArray<AutofillId>())
        create.setFlags(saveFlags)
        builder.setSaveInfo(create.build())
    }

    fun buildResponse(datasets: List<Dataset>, parsedStructure: AutofillFieldCollector?, flags: Int, withSaveInfo: Boolean = true): FillResponse {
        val builder = FillResponse.Builder()
        if (!datasets.isEmpty()) {
            for (dataset in datasets) {
                builder.addDataset(dataset)
            }
        }
        if (parsedStructure != null && withSaveInfo) {
            this.addSaveInfo(parsedStructure, builder, flags)
        }
        // FillResponse.Builder.build throws when nothing was added, so callers need at least one
        // dataset or a structure that yields SaveInfo.
        return builder.build()
    }
}
