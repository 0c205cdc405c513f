/*
 * Turns string resources and composed descriptions into text for the current locale, offering each
 * as both a plain call and an extension call, and reports the operating system's name and version.
 */
package com.welvavex.shared.resources

import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.desc.StringDesc
import java.util.Locale

/**
 * Returns the text of a string resource in the current locale, formatted with [args] when there
 * are any.
 */
fun text(resource: StringResource, vararg args: Any?): String =
    if (args.isEmpty()) resource.localized() else String.format(Locale.getDefault(), resource.localized(), *args)

/**
 * Both text forms compile to the same static signature on the JVM, so this name keeps them apart.
 */
@JvmName("textOf")
fun StringResource.text(vararg args: Any?): String =
    if (args.isEmpty()) localized() else String.format(Locale.getDefault(), localized(), *args)

/** Returns the text of a composed string description (for example a formatted plural). */
fun text(desc: StringDesc): String = desc.localized()

@JvmName("textOf")
fun StringDesc.text(): String = localized()

/** The platform the program runs on. */
class Platform {
    val name: String = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
}

val platform: Platform = Platform()
