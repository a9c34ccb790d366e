/*
 * Holds a theme's additional color palette as packed color Ints, one property per key of the
 * settings data. Each property pairs a Json name with the RgbaColor qualifier from the Moshi
 * adapter package, so the palette is filled in one pass over the keyed values, with no further
 * logic. The keys fall into eight families, A1 to A8. A1 to A7 each have eight entries: the bare
 * key plus the suffixes 05, 5, 10, 15, 20, 30 and 40. A8 has no 5 entry, so it has seven, for 63
 * values in all.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

/**
 * Property names copy the keys with the hyphen turned into an underscore, because Kotlin
 * identifiers cannot contain one. So "A7-05" and "A7-5" stay distinct as a7_05 and a7_5; merging
 * them would collide. Every parameter is a non-null Int with no default, so the class cannot be
 * built unless all 63 values are supplied. Being a data class, its equals, hashCode and copy cover
 * all 63 values, in the declared order: A7 down to A1, then A8.
 */
data class Additional(
    @Json(name = "A7-05")
    @RgbaColor val a7_05: Int,
    @Json(name = "A7-5")
    @RgbaColor val a7_5: Int,
    @Json(name = "A7-10")
    @RgbaColor val a7_10: Int,
    @Json(name = "A7-15")
    @RgbaColor val a7_15: Int,
    @Json(name = "A7")
    @RgbaColor val a7: Int,
    @Json(name = "A7-20")
    @RgbaColor val a7_20: Int,
    @Json(name = "A7-30")
    @RgbaColor val a7_30: Int,
    @Json(name = "A7-40")
    @RgbaColor val a7_40: Int,

    @Json(name = "A6-05")
    @RgbaColor val a6_05: Int,
    @Json(name = "A6-5")
    @RgbaColor val a6_5: Int,
    @Json(name = "A6-10")
    @RgbaColor val a6_10: Int,
    @Json(name = "A6-15")
    @RgbaColor val a6_15: Int,
    @Json(name = "A6")
    @RgbaColor val a6: Int,
    @Json(name = "A6-20")
    @RgbaColor val a6_20: Int,
    @Json(name = "A6-30")
    @RgbaColor val a6_30: Int,
    @Json(name = "A6-40")
    @RgbaColor val a6_40: Int,

    @Json(name = "A5-05")
    @RgbaColor val a5_05: Int,
    @Json(name = "A5-5")
    @RgbaColor val a5_5: Int,
    @Json(name = "A5-10")
    @RgbaColor val a5_10: Int,
    @Json(name = "A5-15")
    @RgbaColor val a5_15: Int,
    @Json(name = "A5")
    @RgbaColor val a5: Int,
    @Json(name = "A5-20")
    @RgbaColor val a5_20: Int,
    @Json(name = "A5-30")
    @RgbaColor val a5_30: Int,
    @Json(name = "A5-40")
    @RgbaColor val a5_40: Int,

    @Json(name = "A4-05")
    @RgbaColor val a4_05: Int,
    @Json(name = "A4-5")
    @RgbaColor val a4_5: Int,
    @Json(name = "A4-10")
    @RgbaColor val a4_10: Int,
    @Json(name = "A4-15")
    @RgbaColor val a4_15: Int,
    @Json(name = "A4")
    @RgbaColor val a4: Int,
    @Json(name = "A4-20")
    @RgbaColor val a4_20: Int,
    @Json(name = "A4-30")
    @RgbaColor val a4_30: Int,
    @Json(name = "A4-40")
    @RgbaColor val a4_40: Int,

    @Json(name = "A3-05")
    @RgbaColor val a3_05: Int,
    @Json(name = "A3-5")
    @RgbaColor val a3_5: Int,
    @Json(name = "A3-10")
    @RgbaColor val a3_10: Int,
    @Json(name = "A3-15")
    @RgbaColor val a3_15: Int,
    @Json(name = "A3")
    @RgbaColor val a3: Int,
    @Json(name = "A3-20")
    @RgbaColor val a3_20: Int,
    @Json(name = "A3-30")
    @RgbaColor val a3_30: Int,
    @Json(name = "A3-40")
    @RgbaColor val a3_40: Int,

    @Json(name = "A2-05")
    @RgbaColor val a2_05: Int,
    @Json(name = "A2-5")
    @RgbaColor val a2_5: Int,
    @Json(name = "A2-10")
    @RgbaColor val a2_10: Int,
    @Json(name = "A2-15")
    @RgbaColor val a2_15: Int,
    @Json(name = "A2")
    @RgbaColor val a2: Int,
    @Json(name = "A2-20")
    @RgbaColor val a2_20: Int,
    @Json(name = "A2-30")
    @RgbaColor val a2_30: Int,
    @Json(name = "A2-40")
    @RgbaColor val a2_40: Int,

    @Json(name = "A1-05")
    @RgbaColor val a1_05: Int,
    @Json(name = "A1-5")
    @RgbaColor val a1_5: Int,
    @Json(name = "A1-10")
    @RgbaColor val a1_10: Int,
    @Json(name = "A1-15")
    @RgbaColor val a1_15: Int,
    @Json(name = "A1")
    @RgbaColor val a1: Int,
    @Json(name = "A1-20")
    @RgbaColor val a1_20: Int,
    @Json(name = "A1-30")
    @RgbaColor val a1_30: Int,
    @Json(name = "A1-40")
    @RgbaColor val a1_40: Int,

    @Json(name = "A8-05")
    @RgbaColor val a8_05: Int,
    @Json(name = "A8-10")
    @RgbaColor val a8_10: Int,
    @Json(name = "A8-15")
    @RgbaColor val a8_15: Int,
    @Json(name = "A8")
    @RgbaColor val a8: Int,
    @Json(name = "A8-20")
    @RgbaColor val a8_20: Int,
    @Json(name = "A8-30")
    @RgbaColor val a8_30: Int,
    @Json(name = "A8-40")
    @RgbaColor val a8_40: Int
)
