/*
 * Wraps construction of a Threat: the Threat is created once from the constructor fields, and
 * setThreatSubtype changes it in place and returns the builder so calls can be chained.
 */
package threat.report

import org.json.JSONObject

/**
 * API to create a threat to be reported to the Cloud
 */
internal class ThreatBuilder constructor(objectType: String,
                                        threatObject: Any,
                            threatName: String,
                            threatType: String) {

    /**
     * The JSONObject and String overloads forward to the primary constructor with the object
     * unchanged.
     */
    constructor(objectType: String,
           threatObject: JSONObject,
           threatName: String,
           threatType: String): this(objectType, threatObject as Any, threatName, threatType)

    constructor(objectType: String,
                threatObject: String,
                threatName: String,
                threatType: String): this(objectType, threatObject as Any, threatName, threatType)

    val threat: Threat = Threat(objectType, threatObject, threatName, threatType)

    fun setThreatSubtype(threatSubtype: String): ThreatBuilder {
        threat.setThreatSubtype(threatSubtype)
        return this
    }
}
