/*
 * Starts and stops tracking with location-start and location-stop while the receiver reports the
 * fixed position from a system property, and reads the latest position with the location command.
 * Positions arrive asynchronously, so reads poll through position. Tracking is stopped after every
 * test, so no test begins with a receiver already running.
 */
package com.welvavex.device

import com.welvavex.ProgramTest
import com.welvavex.location.UnityLocationManagerInterface
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

/**
 * Location tracking with the mobile manager's GNSS receiver: its positions become the latest
 * position, with their extended fields, while tracking runs and the setting selects it.
 */
class LocationTest : ProgramTest() {

    init {
        // The receiver's fix: latitude, longitude, altitude and horizontal accuracy
        System.setProperty("welvavex.tmm.position", "40.01499,-105.27055,1650.5,0.02")
    }

    @AfterEach
    fun stopTracking() {
        run("location-stop")
    }

    @AfterAll
    fun forgetPosition() {
        System.clearProperty("welvavex.tmm.position")
    }

    /** The named fields of the latest position, once the receiver has given one. */
    private fun position(fields: String): String {
        // Polls up to 40 times, 500 ms apart (about 20 seconds), returning the first answer other
        // than null and failing otherwise.
        repeat(40) {
            run("location $fields").single().let { if (it != "null") return it }
            Thread.sleep(500)
        }
        return fail("no position came in")
    }

    @Test
    fun `the receiver's position is the latest position, with its extended fields`() {
        run("setting pk_welvavex_mobile_manager true")
        assertEquals(listOf("tracking started"), run("location-start"))

        val fields = position("x y hae horizontalAccuracy fixType satellites rtkStatus source bearing")
        // Worked: the property lists the latitude first, yet x is the longitude -105.27055 and y
        // is the latitude 40.01499.
        assertTrue(fields.startsWith("{x=-105.27055, y=40.01499, hae=1650.5, horizontalAccuracy=0.02, fixType=TMM_Fixed, satellites=12, rtkStatus=GNSS Receiver, source=DESKTOP_External_TMM Stand-in receiver"), fields)
        // The device gives no heading, so the position keeps the receiver's bearing
        assertTrue(fields.endsWith("bearing=0.0}"), fields)
        assertEquals(listOf("null"), run("heading"))
        assertTrue(koin<UnityLocationManagerInterface>().isTMMEnabledAndActive())
        assertTrue(run("location").single().contains("\"geometry\""))
    }

    @Test
    fun `an antenna height that is not a number leaves tracking working`() {
        // 1,5 uses a comma and is not taken as a number. The finally puts 0 back so later tests
        // get a numeric height.
        run("setting pk_antenna_height 1,5", "setting pk_welvavex_mobile_manager true")
        try {
            assertEquals(listOf("tracking started"), run("location-start"))
            position("x")
        } finally {
            run("setting pk_antenna_height 0")
        }
    }

    @Test
    fun `once tracking stops, the receiver is let go and the last position expires`() {
        run("setting pk_welvavex_mobile_manager true", "location-start")
        position("x")

        assertEquals(listOf("tracking stopped"), run("location-stop"))
        assertFalse(koin<UnityLocationManagerInterface>().isTMMEnabledAndActive())
        // The 3.5 second wait must outlast the time after which the last position expires; a
        // shorter wait could still see it.
        Thread.sleep(3500)
        assertEquals(listOf("null"), run("location"))
    }

    @Test
    fun `with the mobile manager off, the receiver's positions are not taken`() {
        run("setting pk_welvavex_mobile_manager false")
        assertEquals(listOf("tracking started"), run("location-start"))

        // Waiting 4 seconds gives the receiver time to report, so a null afterwards shows its
        // positions were not taken.
        Thread.sleep(4000)
        assertEquals(listOf("null"), run("location"))
        assertFalse(koin<UnityLocationManagerInterface>().isTMMEnabledAndActive())
    }
}
