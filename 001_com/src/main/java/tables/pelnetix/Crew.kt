/*
 * Holds one Crew row as CrewQueries reads or writes it, with every column nullable.
 */
package tables.pelnetix

data class Crew(
  val crewId: Long?,
  val crewName: String?,
  val defaultStoreRoom: String?
)
