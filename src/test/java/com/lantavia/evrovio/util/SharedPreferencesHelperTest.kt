package com.lantavia.evrovio.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesHelperTest {

    @Test
    fun antimalwareResetClearsScanStateButKeepsPing() {
        val context = RuntimeEnvironment.getApplication()
        val helper = SharedPreferencesHelper(context)
        helper.saveLastPingCallTimestamp(42L)
        helper.saveFailedScanErrorCode("E1")

        SharedPreferencesHelper(context).resetAllAntimalwareSharedPrefs()

        assertNull(helper.getFailedScanErrorCode())
        assertEquals(42L, helper.getLastPingCallTimestamp())
    }
}
