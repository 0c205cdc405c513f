/*
 * Holds one row of the apps table as an immutable data class, plus a nested adapter that lets
 * SQLDelight convert the valuesJson column between a ValuesJson object and its stored String form.
 */
package tables.apps

import app.cash.sqldelight.ColumnAdapter
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Flags are typed inconsistently: active, enabled and rmEnabled are Long, while visible and the
 * supports flags are Boolean, so the Long ones need numeric comparison.
 */
public data class Application(
  public val active: Long,
  public val configVersion: Long,
  public val defaultScreen: String?,
  public val description: String?,
  public val enabled: Long,
  public val filter: String?,
  public val id: String,
  public val rmEnabled: Long,
  public val shortCode: String?,
  public val subTenant: String?,
  public val toolTipText: String?,
  public val version: Long?,
  public val visible: Boolean,
  public val statusId: Long?,
  public val statusName: String?,
  public val documentRootId: String?,
  public val parentAppId: String?,
  public val targetDate: String?,
  public val startDate: String?,
  public val createdDate: String?,
  public val supportsDocuments: Boolean,
  public val supportsQueries: Boolean,
  public val lastCustomFieldsSync: String?,
  public val valuesJson: ValuesJson?,
  public val formDefinitionId: String?,
  public val supportsGeometry: Boolean,
  public val applicationPicturePath: String?,
  public val sync_status: String,
  public val lastDetailsSync: String?,
  public val lastOpened: String?,
) {
  /**
   * valuesJson is the only column given an adapter here.
   */
  public class Adapter(
    public val valuesJsonAdapter: ColumnAdapter<ValuesJson, String>,
  )
}
