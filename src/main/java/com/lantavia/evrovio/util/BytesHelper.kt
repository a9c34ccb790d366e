/*
 * Turns a byte count into a localized size string using binary 1024 steps. resolveBytesFormat
 * picks the unit and formats the number, and resolveFormattedDataSizeTypeFromBytes puts that
 * number into the matching unit string resource.
 */
package com.lantavia.evrovio.util

import android.content.Context
import resources.AppStrings

object BytesHelper {
    private fun formatDataValue(bytesValue: Double, fractionDigits: Int): String {
        // String.format uses the default locale, so the decimal separator follows the device. For
        // example, fractionDigits 2 builds "%.2f".
        return String.format("%." + fractionDigits + "f", bytesValue)
    }

    /**
     * Anything below 1 MiB, including counts under 1024, is shown in kilobytes. For example, 512
     * bytes gives "0.5" and 1,572,864 bytes gives MEGABYTE "1.5". Rounding happens after the unit
     * is chosen, so 1,048,575 bytes gives KILOBYTE "1024.0".
     */
    private fun resolveBytesFormat(bytesValue: Long, fractionDigits: Int = 1): Pair<DataSizeType, String> {
        val bytesValueDouble = bytesValue.toDouble()
        return when {
            bytesValueDouble < 1024.0 * 1024.0 -> {
                val convertedValue = bytesValueDouble / 1024.0
                Pair(DataSizeType.KILOBYTE, formatDataValue(convertedValue, fractionDigits))
            }

            bytesValueDouble < 1024.0 * 1024.0 * 1024.0 -> {
                val convertedValue = bytesValueDouble / (1024.0 * 1024.0)
                Pair(DataSizeType.MEGABYTE, formatDataValue(convertedValue, fractionDigits))
            }

            bytesValueDouble < 1024.0 * 1024.0 * 1024.0 * 1024.0 -> {
                val convertedValue = bytesValueDouble / (1024.0 * 1024.0 * 1024.0)
                Pair(DataSizeType.GIGABYTE, formatDataValue(convertedValue, fractionDigits))
            }

            else -> {
                val convertedValue = bytesValueDouble / (1024.0 * 1024.0 * 1024.0 * 1024.0)
                Pair(DataSizeType.TERABYTE, formatDataValue(convertedValue, fractionDigits))
            }
        }
    }

    fun resolveFormattedDataSizeTypeFromBytes(bytesValue: Long, context: Context, fractionDigits: Int = 1): String {
        val sizeTypeAndFormattedValue = resolveBytesFormat(bytesValue, fractionDigits)
        // resolveBytesFormat never returns BYTE, so the else branch is reached only for that value
        // and gives an empty string.
        return when (sizeTypeAndFormattedValue.first) {
            DataSizeType.KILOBYTE -> context.getString(
                AppStrings.BPVC_DATA_SIZE_KB_UNIT,
                sizeTypeAndFormattedValue.second
            )

            DataSizeType.MEGABYTE -> context.getString(
                AppStrings.BPVC_DATA_SIZE_MB_UNIT,
                sizeTypeAndFormattedValue.second
            )

            DataSizeType.GIGABYTE -> context.getString(
                AppStrings.BPVC_DATA_SIZE_GB_UNIT,
                sizeTypeAndFormattedValue.second
            )

            DataSizeType.TERABYTE -> context.getString(
                AppStrings.BPVC_DATA_SIZE_TB_UNIT,
                sizeTypeAndFormattedValue.second
            )

            else -> EMPTY_STRING
        }
    }
}
