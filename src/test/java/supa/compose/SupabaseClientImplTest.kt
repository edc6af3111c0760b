/*
 * Checks SupabaseClientImpl and HttpConfig on a shared CIO engine, closed in finally. Plugin
 * functions are run with the new client as receiver, and the flag chooses https or http.
 * HttpConfig applies its overrides in order, and supabaseJson drops keys that Definition lacks.
 */
package supa.compose

import com.cydaren.anagram.Definition
import io.ktor.client.engine.cio.CIO
import network.HttpConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseClientImplTest {
    @Test
    fun clientBuildsItsUrlAndPluginsConfigAppliesOverridesJsonIgnoresUnknownKeys() {
        val engine = CIO.create()
        try {
            val received = mutableListOf<Any>()
            // Each plugin runs with the client as receiver and records what it sees. received is
            // filled by the time the constructor returns.
            val plugins = mapOf<String, SupabaseClient.() -> Any>("self" to { received.add(this) }, "url" to { received.add(url) })
            // true makes the url https; the next client passes false and gets http.
            val client = SupabaseClientImpl("db.test", "key", plugins, emptyList(), true, 1000, engine)
            assertSame(client, received[0])
            assertEquals("https://db.test", received[1])
            assertEquals("http://db.test", SupabaseClientImpl("db.test", "key", emptyMap(), emptyList(), false, 1000, engine).url)

            // The overrides run in list order on a timeout of 10: (10 + 5) * 2 = 30, whereas the
            // reverse order would give 25.
            val config = HttpConfig("key", listOf({ timeout += 5 }, { timeout *= 2 }), 10, engine)
            assertEquals(30L, config.timeout)
            // The extra "unknown" key is skipped rather than failing the decode.
            assertEquals("x", supabaseJson.decodeFromString(Definition.serializer(), """{"word":"x","unknown":1}""").word)
        } finally {
            engine.close()
        }
    }
}
