/*
 * Turns a collector's field nodes into CapturedInfo, keeping collector order and skipping nodes
 * whose type is blank.
 */
package app.autofill2

import autofill2.AutofillFieldCollector

class CapturedInfoParser {

    fun parse(parsedStructure: AutofillFieldCollector): CapturedInfo {

        val fields = collectFields(parsedStructure)
        return CapturedInfo(fields = fields)
    }

    fun collectFields(parsedStructure: AutofillFieldCollector): List<CapturedFieldInfo> {
        val fields = mutableListOf<CapturedFieldInfo>()
        for (node in parsedStructure.fieldNodes) {
            // Whitespace-only types are dropped too; empty data is still kept.
            if (node.type.isNotBlank()) {
                fields.add(CapturedFieldInfo(node.type, node.data))
            }
        }

        return fields
    }
}
