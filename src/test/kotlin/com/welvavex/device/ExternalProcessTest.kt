/*
 * Runs external programs through process-run, and builds torque charts through process-chart from
 * tab-separated controller results written into the storage folder. Each result line holds turns,
 * a direction and a torque. Without an output path, the command prints the chart's summary with
 * maximum torque, final torque and turn span; with one, it draws the chart as a PNG.
 */
package com.welvavex.device

import com.welvavex.ProgramTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import javax.imageio.ImageIO

/** External programs run by the process manager, and the torque chart of the Wachs controller's result. */
class ExternalProcessTest : ProgramTest() {

    @Test
    fun `the Wachs controller is run until it ends`() {
        val ran = File(storage, "controller-ran")

        // Launched comes back only after touch has ended, so the file must already exist.
        assertEquals(listOf("Success(message=Launched)"), run("process-run WACHS_CONTROLLER touch ${ran.path}"))
        assertTrue(ran.isFile)
    }

    @Test
    fun `a program that fails gives its failure result`() {
        val failure = run("process-run OTHER false").single()

        // false exits with code 1, which the failure message reports.
        assertTrue(failure.startsWith("Failure(") && failure.endsWith("message=Running external process exited with code: 1)"), failure)
    }

    @Test
    fun `the torque chart is drawn into the PNG with every reading, the first one too`() {
        // Two results that differ only in their first reading: its torque shows in the drawing only when the chart holds it
        val charts = listOf("40", "0").map { first ->
            val result = File(storage, "trqchart-$first.txt").apply {
                writeText("Wachs TRQ export\n0.5\tRH\t$first\n1.0\tRH\t10\n2.0\tRH\t52\n3.0\tLH\t44\n4.0\tLH\t45\n")
            }
            File(storage, "trqchart-$first.png").also { run("process-chart ${result.path} ${it.path}") }
        }

        assertEquals(listOf(1280, 1280), charts.map { ImageIO.read(it).width })
        // If the two drawings were identical, the first reading (40 in one result, 0 in the other)
        // would have been left out of the chart.
        assertFalse(charts[0].readBytes().contentEquals(charts[1].readBytes()))
    }

    @Test
    fun `the torque chart of a Wachs result holds the maximum torque, the final torque and the turns`() {
        val result = File(storage, "trqchart.txt").apply {
            writeText(listOf("Wachs TRQ export", "0.5\tRH\t0", "1.0\tRH\t10", "2.0\tRH\t30", "3.0\tRH\t52", "4.0\tLH\t40",
                "5.0\tLH\t45", "6.0\tLH\t44", "12.5\tLH\t0").joinToString("\n"))
        }

        val chart = run("process-chart ${result.path}").single()

        // Worked: the nonzero torques are 10, 30, 52, 40, 45 and 44. The last five, sorted, are
        // 30, 40, 44, 45, 52, with median 44. The maximum is 52, and the turns span 0.5 to 12.5,
        // which gives 12.0.
        assertTrue(chart.startsWith("ChartPlotModel(title=Torque, xAxisLabel=Turns, yAxisLabel=Torque, "), chart)
        // The final torque is the median of the last five readings that are not zero
        assertTrue(chart.endsWith("maxTorqueValue=52.0, finalTorqueValue=44.0, numberOfTurns=12.0, turnBounds=(0.5, 12.5))"), chart)
    }

    @Test
    fun `a Wachs result with a single torque reading gives its chart, with that reading as the final torque`() {
        val result = File(storage, "trqchart-single.txt").apply { writeText("Wachs TRQ export\n0.5\tRH\t0\n1.5\tRH\t25\n") }

        val chart = run("process-chart ${result.path}").single()

        // Only 25 is nonzero, so it is both the maximum and the median, and 1.5 minus 0.5 gives
        // 1.0 turns.
        assertTrue(chart.endsWith("maxTorqueValue=25.0, finalTorqueValue=25.0, numberOfTurns=1.0, turnBounds=(0.5, 1.5))"), chart)
    }

    @Test
    fun `a Wachs result without torque gives no chart`() {
        val result = File(storage, "trqchart-empty.txt").apply { writeText("Wachs TRQ export\n0.5\tRH\t0\n1.5\tRH\t0\n") }

        // Every torque is zero, so there is nothing to chart and the command prints null.
        assertEquals(listOf("null"), run("process-chart ${result.path}"))
    }
}
