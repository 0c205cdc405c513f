package com.welvavex

/** The map (part 3): one typed command for each job. */
val mapCommands: Map<String, Command> = mapOf(
)
