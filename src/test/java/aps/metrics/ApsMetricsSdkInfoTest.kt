/*
 * Checks the SDK info JSON: "cv" appears only when an SDK version is given, while "av" carries the
 * app version, "1.0" in this run.
 */
package aps.metrics

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApsMetricsSdkInfoTest {
    @Test
    fun jsonHoldsTheSdkVersionWhenKnownAndTheAppVersion() {
        assertEquals("""{"cv":"9.1","av":"1.0"}""", ApsMetricsSdkInfo("9.1").toJson().toString())
        assertEquals("""{"av":"1.0"}""", ApsMetricsSdkInfo().toJson().toString())
    }
}
