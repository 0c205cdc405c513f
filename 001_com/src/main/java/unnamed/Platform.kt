/*
 * Desktop versions of the platform hooks that shared code reads: platform name, operating system
 * checks, storage folders, string helpers and the HTTP client. Every folder resolves to
 * documentRoot, so all files share one lazily created folder. The @JvmName annotations keep apart
 * extensions, getters and functions that would compile to one JVM signature.
 */
package unnamed

import com.welvavex.kmp.util.info
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.Json

/** The platforms the program is built for; this build runs on the desktop. */
enum class PlatformName {
    ANDROID,
    IOS,
    DESKTOP
}

/**
 * Fixed at DESKTOP, so shared code that branches on PLATFORM_NAME takes its desktop path.
 */
val PLATFORM_NAME: PlatformName = PlatformName.DESKTOP

/** The operating system and its version, for example "Linux 6.1.0". */
val platformDescription: String
    get() = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

/**
 * orEmpty keeps a missing os.name from throwing, and lowercasing lets "Mac OS X" match.
 */
fun isMac(): Boolean = System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")

fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows")

val FILE_PATH_SEPARATOR: String = File.separator

/**
 * The program's storage folder: the system property `welvavex.storage`, else `.welvavex` in the
 * user's home. It is created when first read.
 */
val documentRoot: String by lazy {
    // With the property unset and user.home set to /home/u on Linux, root becomes
    // /home/u/.welvavex.
    val root = System.getProperty("welvavex.storage")
        ?: (System.getProperty("user.home") + FILE_PATH_SEPARATOR + ".welvavex")
    // Runs only once per process because of lazy, so reading documentRoot does not recreate a
    // folder removed later.
    File(root).mkdirs()
    root
}

/**
 * Renamed because the property documentRoot already compiles to a getter named getDocumentRoot.
 */
@JvmName("documentRootPath")
fun getDocumentRoot(): String = documentRoot

/** The folder for the program's own files (attachments, backups); on the desktop the storage folder. */
val internalDocumentRoot: String
    get() = documentRoot

@JvmName("internalDocumentRootPath")
fun getInternalDocumentRoot(): String = internalDocumentRoot

/** The folder for files the user sees (logs); on the desktop the storage folder too. */
val externalDocumentRoot: String
    get() = documentRoot

/** The application named as the initiator of records created here. */
val getInitiatedByApp: String
    get() = if (isMac()) "TufDesktopMac" else "TufDesktop"

/** Set by the window that hosts the program, so a device client can bring it to the front. */
var bringWindowToFront: (() -> Unit)? = null

/** Keeps letters and digits only, so a name can be part of a folder or file name. */
fun getCleanedString(input: String): String = input.filter { it.isLetterOrDigit() }

/**
 * The extension and the top-level function both take one String, so this name keeps them apart on
 * the JVM.
 */
@JvmName("getCleanedStringOf")
fun String.getCleanedString(): String = getCleanedString(this)

@get:JvmName("cleanedStringOf")
val String.cleanedString: String
    get() = getCleanedString(this)

/** Formats the number with the given count of decimals, for example 1.23456 with 2 gives "1.23". */
fun Double.toString(decimals: Int): String = String.format(Locale.ROOT, "%.${decimals}f", this)

/**
 * An HTTP client on the OkHttp engine that logs request and response lines and reads and writes
 * JSON. [block] configures it further; its own JSON settings take precedence over the defaults.
 */
fun platformHttpClient(block: HttpClientConfig<*>.() -> Unit = {}): HttpClient = HttpClient(OkHttp) {
    install(Logging) {
        logger = object : Logger {
            override fun log(message: String) {
                info(message)
            }
        }
        level = LogLevel.INFO
    }
    block()
    install(ContentNegotiation) {
        json(Json {
            // Unknown keys are skipped and lenient parsing accepts loosely formatted JSON, so
            // response fields that the models lack do not make decoding fail.
            ignoreUnknownKeys = true
            isLenient = true
        })
    }
}
