package com.welvavex.wachs

import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.awt.Color
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import javafx.application.Platform
import javafx.embed.swing.SwingFXUtils
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.chart.AreaChart
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.XYChart
import javafx.stage.Stage
import javax.imageio.ImageIO
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil

object ExternalProcessUtils {
    // Renders the chart on the JavaFX thread and writes it as PNG; returns 0 on success, 1 on a write error
    suspend fun plotWachsTorqueChart(
        chartPlotModel: ChartPlotModel,
        outputFile: File,
        legendVisible: Boolean = true,
        showPlotWindow: Boolean = false,
    ): Int {
        // JavaFX nodes and snapshots must be built on the FX thread; the coroutine suspends until
        // that block resumes it.
        return suspendCoroutine {
            Platform.runLater {
                try {
                    /*
                     * defining the axes
                     */
                    val xAxis = NumberAxis().apply {
                        label = chartPlotModel.xAxisLabel
                    }
                    val yAxis = NumberAxis().apply {
                        label = chartPlotModel.yAxisLabel
                    }

                    val areaChart = AreaChart(xAxis, yAxis).apply {
                        title = chartPlotModel.title
                        isLegendVisible = legendVisible
                        createSymbols = false
                    }
                    // The sized scene gives the chart layout and CSS, so the snapshot is 1280x720
                    // and the style lookups find nodes.
                    val scene = Scene(areaChart, 1280.0, 720.0)

                    /*
                     * Creating a dataset
                     */
                    val chartInputs = chartPlotModel.chartInputs
                    val xAxisInputs = chartInputs.first
                    val yAxisInputs = chartInputs.second

                    val numberOfSeries = 254.0

                    // This keeps the series count at 254 or fewer, so the gray level passed to
                    // Color stays within 0–255. For example, 1000 points give ceil(3.94) = 4
                    // points per series, and an empty input gives 0, so the loop never runs.
                    val numberOfElementsInSeries = ceil(xAxisInputs.size / numberOfSeries).toInt()

                    var series = XYChart.Series<Number, Number>()
                    var indexOfSeries = 0

                    for (index in xAxisInputs.indices) {
                        series.data.add(XYChart.Data(xAxisInputs[index], yAxisInputs[index]))
                        // A new series starts at index 0, then at n-1, 2n-1, and so on. A boundary
                        // point goes into both the old and the new series, so neighbouring areas meet.
                        if (index == 0 || index % numberOfElementsInSeries == numberOfElementsInSeries - 1) {
                            series = XYChart.Series()
                            series.name = chartPlotModel.xAxisLabel
                            areaChart.data.add(series)

                            // series.node only exists after the series is added to the chart, so
                            // these lookups must follow the add.
                            val selectedSeries = series.node
                            val area = selectedSeries.lookup(".chart-series-area-fill")
                            val line = selectedSeries.lookup(".chart-series-area-line")
                            val color = Color(indexOfSeries, indexOfSeries, indexOfSeries)
                            // rgb is ARGB, and dropping the first two hex digits removes the
                            // alpha. For example, 16 gives ff101010, then #101010.
                            val hex = "#${color.rgb.toHex().substring(2)}"
                            area.style = "-fx-fill: $hex; -fx-stroke: $hex;"
                            line.style = "-fx-stroke: $hex;"
                            indexOfSeries += 1
                        }
                        series.data.add(XYChart.Data(xAxisInputs[index], yAxisInputs[index]))
                    }

                    // plot the max torque line across the turn bounds
                    val turnBounds = chartPlotModel.turnBounds
                    // Both bounds are needed to draw a dashed red line at max torque from the
                    // lowest to the highest rotation.
                    if (turnBounds != null && turnBounds.first != null && turnBounds.second != null) {
                        series = XYChart.Series<Number, Number>()
                        series.data.add(
                            XYChart.Data(
                                chartPlotModel.turnBounds?.first,
                                chartPlotModel.maxTorqueValue,
                            ),
                        )
                        series.data.add(
                            XYChart.Data(
                                chartPlotModel.turnBounds?.second,
                                chartPlotModel.maxTorqueValue,
                            ),
                        )
                        areaChart.data.add(series)

                        val selectedSeries = series.node
                        val area = selectedSeries.lookup(".chart-series-area-fill")
                        val line = selectedSeries.lookup(".chart-series-area-line")

                        // A transparent fill leaves only the line visible.
                        area.style = "-fx-fill: rgba(0,0,0,0);"
                        line.style = "-fx-stroke: red; -fx-stroke-width: 1; -fx-stroke-dash-array: 4 4;"
                    }

                    if (showPlotWindow) {
                        Stage().apply {
                            this.scene = scene
                            show()
                        }
                    }

                    /**
                     * Saving the chart to the output file
                     */

                    val img = areaChart.snapshot(SnapshotParameters(), null)
                    val bufferedImage = SwingFXUtils.fromFXImage(img, null)

                    ImageIO.write(
                        bufferedImage,
                        "png",
                        outputFile,
                    )
                    it.resume(0)
                } catch (e: IOException) {
                    errorLog("Chart PNG Export, Error on saving image in disk ${e.message}", e)
                    it.resume(1)
                } catch (t: Throwable) {
                    // Errors other than I/O reach the caller as exceptions instead of a return
                    // code.
                    errorLog("Failed to plot Wachs chart on FX thread", t)
                    it.resumeWithException(t)
                }
            }
        }
    }

    private fun Int.toHex(): String = Integer.toHexString(this)

    /**
     * Returns null when the file has no nonzero torque value.
     */
    fun convertWachsOutputToChartModel(fileUri: String): ChartPlotModel? {
        /**
         * Only the lines marked "RH" or "LH" hold the rotation and torque values; all other lines are skipped.
         */
        val bufferReader = BufferedReader(FileReader(fileUri))

        var line: String?
        val xArray = ArrayList<Double>()
        val yArray = ArrayList<Double>()
        var index = bufferReader.readLine()
        while (index != null) {
            /**
             * Here we are trying to find the lines that contain the rotation and torque columns
             */
            line = index
            val word = "RH"
            val word2 = "LH"
            if (line.contains(word) or line.contains(word2)) {
                /**
                 * The columns are separated by TAB: the first is the rotation, the third the torque.
                 */
                val wordsArray = line.split("\t")
                // A non-numeric field throws NumberFormatException, and a line with fewer than
                // three fields throws an index error.
                xArray.add(wordsArray[0].toDouble())
                yArray.add(wordsArray[2].toDouble())
            }
            index = bufferReader.readLine()
        }

        // Zero torque readings are excluded from max and final torque but stay in the plotted
        // data.
        val torqValues = yArray.filter {
            it != 0.0
        }
        /**
         * the max value sets the height of the bound line on the plot
         */
        return if (torqValues.isNotEmpty()) {
            val maxTorqueValue = torqValues.maxOrNull()
            // This is the median of the last five nonzero readings. For example, 10, 12, 11, 50,
            // 13 sort to 10, 11, 12, 13, 50, giving 12. With fewer than three readings the highest
            // of them is used.
            val finalTorqueValue = torqValues.takeLast(5).sorted().let { it[minOf(2, it.lastIndex)] }
            val lowerBound = xArray.minOrNull()
            val upperBound = xArray.maxOrNull()
            // Turns are the rotation span; for example, a minimum of 0.5 and a maximum of 12.5
            // give 12.0.
            val numberOfTurns = if (lowerBound != null && upperBound != null) upperBound - lowerBound else 0.0

            ChartPlotModel(
                title = SharedRes.strings.wachs_chart_title.text(),
                xAxisLabel = SharedRes.strings.wachs_chart_x_axis.text(),
                yAxisLabel = SharedRes.strings.wachs_chart_y_axis.text(),
                chartInputs = xArray.toDoubleArray() to yArray.toDoubleArray(),
                maxTorqueValue = maxTorqueValue,
                finalTorqueValue = finalTorqueValue,
                numberOfTurns = numberOfTurns,
                turnBounds = lowerBound to upperBound,
            )
        } else {
            null
        }
    }
}
