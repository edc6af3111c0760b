/*
 * Checks the perf model's JSON and equality: an empty model writes only the parent's "st", set
 * fields follow it with each error nested as its own object, hasBidError turns true only once
 * bidError is set, and equality and hash depend on the network name alone.
 */
package aps.metrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApsMetricsPerfModelTest {
    @Test
    fun jsonHoldsTheSetFieldsAfterTheParentsAndOnlyNetworkNameMakesEquality() {
        assertEquals("""{"st":"p"}""", ApsMetricsPerfModel().toJson().toString())
        val model = ApsMetricsPerfModel("net").apply {
            bidInfo = "bid"
            placement = "slot"
            videoFilled = true
            adFormat = "banner"
            fetchError = FetchErrorModel("f", "slow")
            impressionError = ImpressionErrorModel("i")
            clickError = ClickErrorModel("c")
            videoCacheError = VideoCacheErrorModel("v")
        }
        assertFalse(model.hasBidError())
        model.bidError = BidErrorModel("b")
        assertTrue(model.hasBidError())
        assertEquals(
            """{"st":"p","nw":"net","bi":"bid","ci":"slot","vf":true,"af":"banner","be":{"et":"b"},""" +
                """"fe":{"et":"f","em":"slow"},"ie":{"et":"i"},"ce":{"et":"c"},"vce":{"et":"v"}}""",
            model.toJson().toString()
        )

        assertEquals(ApsMetricsPerfModel("net"), model)
        assertEquals(ApsMetricsPerfModel("net").hashCode(), model.hashCode())
        // A different network name makes the models unequal even with the same bidInfo.
        assertNotEquals(ApsMetricsPerfModel("other").apply { bidInfo = "bid" }, model)
    }
}
