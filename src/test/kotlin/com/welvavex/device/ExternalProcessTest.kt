package com.welvavex.device

import com.welvavex.ProgramTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** External programs run by the process manager, and the torque chart of the Wachs controller's result. */
class ExternalProcessTest : ProgramTest() {

    @Test
    fun `the Wachs controller is run until it ends`() {
        val ran = File(storage, "controller-ran")

        assertEquals(listOf("Success(message=Launched)"), run("process-run WACHS_CONTROLLER touch ${ran.path}"))
        assertTrue(ran.isFile)
    }

    @Test
    fun `the torque chart of a Wachs result holds the maximum torque, the final torque and the turns`() {
        val result = File(storage, "trqchart.txt").apply {
            writeText(listOf("Wachs TRQ export", "0.5\tRH\t0", "1.0\tRH\t10", "2.0\tRH\t30", "3.0\tRH\t52", "4.0\tLH\t40",
                "5.0\tLH\t45", "6.0\tLH\t44", "12.5\tLH\t0").joinToString("\n"))
        }

        val chart = run("process-chart ${result.path}").single()

        assertTrue(chart.startsWith("ChartPlotModel(title=Torque, xAxisLabel=Turns, yAxisLabel=Torque, "), chart)
        // The final torque is the median of the last five readings that are not zero
        assertTrue(chart.endsWith("maxTorqueValue=52.0, finalTorqueValue=44.0, numberOfTurns=12.0, turnBounds=(0.5, 12.5))"), chart)
    }

    @Test
    fun `a Wachs result without torque gives no chart`() {
        val result = File(storage, "trqchart-empty.txt").apply { writeText("Wachs TRQ export\n0.5\tRH\t0\n1.5\tRH\t0\n") }

        assertEquals(listOf("null"), run("process-chart ${result.path}"))
    }
}
