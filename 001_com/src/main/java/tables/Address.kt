/*
 * Holds one Address row as selectAll returns it; the fields follow the table's column order, and
 * only id and status are non-null, matching their NOT NULL columns.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class Address(
  public val id: Long,
  public val address1: String?,
  public val address2: String?,
  public val address3: String?,
  public val address4: String?,
  public val address5: String?,
  public val address6: String?,
  public val city: String?,
  public val county: String?,
  public val state: String?,
  public val postcode: String?,
  public val server_id: String?,
  public val status: String,
)
