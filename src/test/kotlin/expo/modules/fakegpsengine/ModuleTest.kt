/*
 * Exercises the module's functions one at a time through a Host under Robolectric and checks what
 * each returns, posts or writes: a digest, an ANR report, the last known position, a resolved
 * link, a notification gated on a permission, and the UI preferences. Each test gets a fresh Host.
 * tearDown stops the watchdog before destroying the host, so no watchdog thread keeps running past
 * the test.
 */
package expo.modules.fakegpsengine

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val host = Host()
    private val app = host.context as Application

    /**
     * The watchdog is stopped first in every test, including tests that never started it, and only
     * then is the host destroyed.
     */
    @After fun tearDown() {
        host.call("stopAnrWatchdog")
        host.destroy()
    }

    /**
     * The value compared is what the call hands back for the input "abc": a lowercase hex string
     * of 64 characters.
     */
    @Test fun sha256ResolvesHexDigestThroughItsPromise() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", host.call("sha256", "abc"))
    }

    @Test fun anrWatchdogReportsAStalledMainThread() {
        // Robolectric's main looper runs nothing until idled: to the watchdog it is stalled.
        host.call("startAnrWatchdog")
        // The watchdog reports from its own thread on its own timing, so the test polls every 100
        // ms for up to 15 s. single() then also fails if more than one anr event arrived.
        val deadline = System.currentTimeMillis() + 15_000
        while (host.eventsNamed("anr").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val anr = host.eventsNamed("anr").single()
        assertTrue((anr["stack"] as String).isNotEmpty())
        // The label is only checked to be one of the two allowed values, because which one is
        // reported is not fixed by this setup.
        assertTrue(anr["confidence"] == "high" || anr["confidence"] == "low")
    }

    @Test fun currentPositionIsTheLastKnownFixOrNull() {
        // Without a location permission there is no position.
        assertNull(host.call("getCurrentPosition", 1000.0))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both providers disabled, the expected result is exactly the last known network fix
        // set below. Its Float accuracy of 12f comes back as the Double 12.0 in the returned map.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location("network").apply {
            latitude = 10.5; longitude = 106.7; accuracy = 12f
        })
        assertEquals(mapOf("lat" to 10.5, "lng" to 106.7, "accuracy" to 12.0), host.call("getCurrentPosition", 1000.0))
    }

    @Test fun linkResolvesToTheUrlOrAnIntentsBrowserFallback() {
        assertEquals("https://example.com/a", host.call("resolveLink", "https://example.com/a", 500.0))
        // The intent URL carries a percent-encoded browser_fallback_url extra, and the expected
        // result is that value decoded. A plain https URL comes back unchanged.
        val intentUrl = "intent://x/#Intent;scheme=app;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fb;end"
        assertEquals("https://example.com/b", host.call("resolveLink", intentUrl, 500.0))
    }

    @Test fun developerNotificationIsPostedOnlyWithPermission() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Without POST_NOTIFICATIONS nothing is posted. After the grant, exactly one notification
        // exists, and its title extra holds the first argument.
        host.call("showNotification", "Hello", "Body", null)
        assertEquals(0, nm.allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.call("showNotification", "Hello", "Body", "https://example.com")
        assertEquals("Hello", nm.allNotifications.single().extras.getString("android.title"))
    }

    @Test fun userModeIsWrittenAndSharedPrefsRead() {
        host.call("setUserMode", "JOYSTICK")
        // The preferences file is named after the package plus _ui_prefs. setUserMode writes the
        // mode, a USER source tag, and a timestamp that must lie within 5 s of now.
        val prefs = app.getSharedPreferences("${app.packageName}_ui_prefs", Context.MODE_PRIVATE)
        assertEquals("JOYSTICK", prefs.getString("fakegps_mode", null))
        assertEquals("USER", prefs.getString("fakegps_mode_src", null))
        assertTrue(System.currentTimeMillis() - prefs.getLong("fakegps_mode_ts", 0) < 5_000)
        // readUiPrefs returns exactly these three keys, with null for any key never written. A
        // value the test puts in directly comes back unchanged.
        prefs.edit().putString("fakegps_last_fire", "{\"id\":\"s1\"}").commit()
        assertEquals(
            mapOf("fakegps_pending_schedule" to null, "fakegps_last_fire" to "{\"id\":\"s1\"}", "fakegps_pending_crash" to null),
            host.call("readUiPrefs"),
        )
    }

    /**
     * Passes the Ints 10, 106 and 5. FunctionDefinition.convert turns each into a Double by its
     * declared KType, so the body's casts succeed and the call returns Unit.
     */
    @Test fun jsNumbersAreConvertedToTheDeclaredArgumentTypes() {
        // A JS number may reach the host as an integer; reportLocation's body casts to Double.
        assertEquals(Unit, host.call("reportLocation", 10, 106, 5))
    }
}
