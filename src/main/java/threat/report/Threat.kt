/*
 * Holds one reported threat: four fixed fields set at construction plus optional mutable fields,
 * all flattened into one JSON object by toJson.
 */
package threat.report

import org.json.JSONObject

/**
 * Class that holds characteristics information about a potential threat reported by the SDK
 */
data class Threat internal constructor(internal val objectType: String,
                                  internal val threatObject:  Any,
                                  internal val threatName: String,
                                  internal val threatType: String) {
    /**
     * Private, so it can only be set through the internal setThreatSubtype below.
     */
    private var threatSubtype: String? = null

    /**
     * As a data class, equals and hashCode use only the four constructor properties, so these
     * fields never affect equality.
     */
    var blocked: Int? = null
    var timestamp: String? = null
    var appId: String? = null
    var rcaId: String? = null
    var reportId: String? = null
    var detectionModule: String? = null

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("object_type", objectType)
            put("object", threatObject)
            put("threat", threatName)
            put("threat_type", threatType)
            // putOpt skips a null value, so unset optional fields are left out of the JSON instead
            // of being written as null.
            putOpt("threat_subtype", threatSubtype)
            putOpt("blocked", blocked)
            putOpt("timestamp", timestamp)
            putOpt("app_id", appId)
            putOpt("rca_id", rcaId)
            putOpt("report_id", reportId)
            putOpt("detection_module", detectionModule)
        }
    }

    internal fun setThreatSubtype(threatSubtype: String?) {
        this.threatSubtype = threatSubtype
    }
}
