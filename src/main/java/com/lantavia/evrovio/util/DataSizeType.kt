/*
 * Units that BytesHelper maps to localized size strings, ordered smallest first.
 */
package com.lantavia.evrovio.util

enum class DataSizeType {
    BYTE,
    KILOBYTE,
    MEGABYTE,
    GIGABYTE,
    TERABYTE
}
