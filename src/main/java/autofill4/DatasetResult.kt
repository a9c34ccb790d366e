/*
 * Holds built datasets plus the parsed structure, flags, login state and whether to add save info.
 */
package autofill4

import android.service.autofill.Dataset
import autofill2.AutofillFieldCollector

data class DatasetResult(
    val datasets: List<Dataset>,
    val parsedStructure: AutofillFieldCollector?,
    val flags: Int,
    val isLoggedIn: Boolean,
    val addSaveInfo: Boolean = true,
)
