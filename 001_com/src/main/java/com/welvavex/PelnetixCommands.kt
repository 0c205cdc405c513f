package com.welvavex

/** The pelnetix server and its sync (part 5): one typed command for each job. */
val pelnetixCommands: Map<String, Command> = mapOf(
)
