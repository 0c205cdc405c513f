/*
 * Holds one User_Preference row, and only preference_value may be null.
 */
package tables.user

data class User_Preference(
  val module_id: String,
  val preference_name: String,
  val preference_value: String?,
)
