/*
 * Layout resource ids of the autofill rows: a fillable value, a placeholder row and a dataset row.
 */
package loki.plugin

import com.evdavel.oabd.oabd.R

object FillFlags {
    @JvmField val VALUE = R.layout.autofill_value
    @JvmField val PLACEHOLDER = R.layout.autofill_placeholder
    @JvmField val datasetLayout = R.layout.autofill_dataset
}
