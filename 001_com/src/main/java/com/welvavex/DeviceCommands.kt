package com.welvavex

import com.welvavex.data.repository.toJsonString
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.location.tmmv2.TMMConfig
import com.welvavex.script.ScriptCallback
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.tmm.standin.MobileManagerStandIn
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import com.welvavex.wachs.ExternalProcessManager
import com.welvavex.wachs.ExternalProcessUtils
import com.welvavex.weather.WeatherServiceInterface
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Location, weather, connect, files, processes and scripts (part 8): one typed command for each job. */
val deviceCommands: Map<String, Command> = mapOf(
    "location-start" to Command(": starts location tracking (the mobile manager's receiver when the setting pk_welvavex_mobile_manager is true)") {
        // The receiver of this machine, registered as the window's registration does: its ports become the client's config.
        MobileManagerStandIn.start()
        // The ports are read after start() and written into the client's config before
        // startTracking(), so tracking begins with the receiver's ports already set.
        koinGet<TMMClient>().config = TMMConfig(apiPort = MobileManagerStandIn.apiPort, locationV2Port = MobileManagerStandIn.locationV2Port)
        koinGet<UnityLocationManagerInterface>().startTracking(); "tracking started"
    },
    "location-stop" to Command(": stops location tracking") {
        koinGet<UnityLocationManagerInterface>().stopTracking(); "tracking stopped"
    },
    "location" to Command("[FIELD...]: the latest position (null when none came in the last 3 s), or the named fields of it (x, y, hae, horizontalAccuracy, fixType, satellites, bearing...)") { fields ->
        val position = koinGet<UnityLocationManagerInterface>().latestLocation
        // With no fields, the whole position is printed as its JSON string. With fields, each name
        // maps to p.getValue(name), so "location x y" prints a map holding x and y. When there is
        // no position, both branches give null, which prints as "null".
        if (fields.isEmpty()) position?.toJsonString() else position?.let { p -> fields.associateWith { p.getValue(it) } }
    },
    "heading" to Command(": the heading that the device gives next, or null when it gives none within 3 s") {
        // first() takes one emission and stops collecting. If nothing arrives within 3 seconds,
        // withTimeoutOrNull gives null instead of failing.
        withTimeoutOrNull(3.seconds) { koinGet<UnityLocationManagerInterface>().getHeadingFlow().first() }
    },
    "weather" to Command("LOCATION: the weather at a place (lat,long, a postal code or a place id)") { args ->
        koinGet<WeatherServiceInterface>().getWeatherData(args.joinToString(" "))
    },
    "weather-search" to Command("TEXT: the places whose name starts with the text, or the place of a postal code") { args ->
        koinGet<WeatherServiceInterface>().getWeatherLocationSearch(args.joinToString(" "))
    },
    "connect-token" to Command(": signs in to the connect service with the sign-in service") {
        koinGet<WelvavexConnectRepositoryInterface>().getAccessToken()
    },
    "connect-views" to Command(": the views of the connect project, with their thumbnails") {
        koinGet<WelvavexConnectRepositoryInterface>().getViews()
    },
    "connect-topic" to Command("GUID PROCESS: shares a process as a topic of the connect project") { (guid, process) ->
        koinGet<WelvavexConnectRepositoryInterface>().createTopic(guid, process); "topic created"
    },
    "connect-link" to Command("GUID URL DESCRIPTION: links a document to a topic of the connect project") { args ->
        koinGet<WelvavexConnectRepositoryInterface>().createDocumentReferenceLinksForTopic(args[0], args[1], args.drop(2).joinToString(" "))
        "link created"
    },
    "file-store" to Command("NAME [TEXT]: stores a file with the text among the user's files") { args ->
        val storage = koinGet<FileDependenciesHelperInterface>().fileStorage
        // The first word is the file name, and the remaining words, joined with spaces, are
        // encoded to bytes as the content. With only NAME given, no text bytes are written.
        storage.saveFile(args.drop(1).joinToString(" ").encodeToByteArray(), storage.getFilesDir(), args[0])
    },
    "file-list" to Command(": the user's files, with their sizes and content types") {
        val storage = koinGet<FileDependenciesHelperInterface>().fileStorage
        // listFiles gives null when the directory cannot be listed, and orEmpty turns that into an
        // empty list. Sorting by name keeps the output order stable.
        File(storage.getFilesDir()).listFiles().orEmpty().sortedBy { it.name }
            .map { "${it.name} ${storage.getFileSize(it.path)} ${storage.getContentTypeForAttachment(it.path)}" }
    },
    "file-open" to Command("NAME: opens one of the user's files with the program that the system has for it") { (name) ->
        val files = koinGet<FileDependenciesHelperInterface>()
        // The absolute path is built from the files directory and the typed name, and the content
        // type is derived from that path.
        val path = files.fileStorage.getFileAbsolutePath(files.fileStorage.getFilesDir(), name)
        files.fileViewHelper.viewAttachment(path, files.fileStorage.getContentTypeForAttachment(path))
    },
    "process-run" to Command("TYPE COMMAND: runs an external program (TYPE WACHS_CONTROLLER for the Wachs controller) until it ends") { args ->
        koinGet<ExternalProcessManager>().launchExternalProcess(args.drop(1).joinToString(" "), args[0], null, null, null)
    },
    "process-chart" to Command("FILE [PNG]: the torque chart of a Wachs controller result file, drawn into the PNG when given") { args ->
        val chart = ExternalProcessUtils.convertWachsOutputToChartModel(args[0])
        // The chart is drawn only when a second word names the PNG file. In that case a null chart
        // ends the command with the shared error string as its message.
        if (args.size > 1) {
            ExternalProcessUtils.plotWachsTorqueChart(chart ?: error(SharedRes.strings.wachs_unable_to_process_error.text()), File(args[1]), false)
        }
        // The chart is returned whether or not it was drawn. Without a PNG argument, a file that
        // yields no chart prints "null".
        chart
    },
    "script" to Command("CALLBACK [ARGS]: a form script's call into the program (getDomainItem ID, getParentDomainItems ID, getChildDomainItemsForDomainItem ID, getLinkedDomainItemsForDomainItem ID, executeRestRequest METHOD URL [BODY], getToken)") { args ->
        val callback = ScriptCallback(koinGet(), koinGet())
        // args[0] selects the callback. Callbacks that take an ID parse args[1] with toLong, and
        // an absent or non-numeric word ends the command with an error line. For
        // executeRestRequest, the URL (args[2]) goes first, the joined body third, and the method
        // (args[1]) last.
        when (args[0]) {
            "getDomainItem" -> callback.getDomainItem(args[1].toLong())
            "getParentDomainItems" -> callback.getParentDomainItems(args[1].toLong(), false)
            "getChildDomainItemsForDomainItem" -> callback.getChildDomainItemsForDomainItem(args[1].toLong())
            "getLinkedDomainItemsForDomainItem" -> callback.getLinkedDomainItemsForDomainItem(args[1].toLong())
            "executeRestRequest" -> callback.executeRestRequest(args[2], "", args.drop(3).joinToString(" "), args[1])
            "getToken" -> callback.getToken()
            else -> "unknown callback: ${args[0]}"
        }
    },
)
