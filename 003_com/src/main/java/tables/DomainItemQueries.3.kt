package tables

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Every mapper below reads cursor columns by fixed position, so the column order of each query's
 * result must match the index order used here. Reordering, adding or dropping a selected column
 * shifts every later index and feeds values into the wrong parameters. The adapter is held only so
 * that the values JSON column can be decoded while a row is mapped.
 */
public class DomainItemQueries(
  driver: SqlDriver,
  private val DomainItemAdapter: DomainItem.Adapter,
) : TransacterImpl(driver) {

  // Row-mapping helpers that turn a database cursor into domain item rows and count results.
  // Column 23 holds the values JSON, which is decoded through the DomainItem adapter.
  private fun <T : Any> findByServerIdAndStatusMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  /**
   * The type id and typeCount are required, and a null in either throws. priorityCount and
   * newCount are passed through as null when the column is null; they are not turned into 0. For
   * example, a row with type "A", count 5 and a null priority maps to ("A", 5, null, ...).
   */
  private fun <T : Any> getActiveDomainItemCountsWithPriorityForUserMapper(
      mapper: (
        domainitemtype_id: String,
        typeCount: Long,
        priorityCount: Long?,
        newCount: Long?,
      ) -> T,
      cursor: SqlCursor,
    ): T = mapper(
    cursor.getString(0)!!,
    cursor.getLong(1)!!,
    cursor.getLong(2),
    cursor.getLong(3)
  )

  /**
   * This is passed as the mapper so that each row becomes a
   * GetActiveDomainItemCountsWithPriorityForUser. Arguments are forwarded by position, so the
   * constructor's parameter order must match the mapper's order.
   */
  private fun getActiveDomainItemCountsWithPriorityForUserCreator(
      domainitemtype_id: String,
      typeCount: Long,
      priorityCount: Long?,
      newCount: Long?,
    ): GetActiveDomainItemCountsWithPriorityForUser = GetActiveDomainItemCountsWithPriorityForUser(
        domainitemtype_id,
        typeCount,
        priorityCount,
        newCount
    )

  /**
   * Here column 2 is newCount and column 3 is syncCount. In the priority variant above, column 2
   * is the priority count and column 3 is newCount, so the two layouts are not interchangeable.
   * Only the type id and typeCount are required.
   */
  private fun <T : Any> getActiveDomainItemCountsForUserMapper(
      mapper: (
        domainitemtype_id: String,
        typeCount: Long,
        newCount: Long?,
        syncCount: Long?,
      ) -> T,
      cursor: SqlCursor,
    ): T = mapper(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getLong(3)
  )

  /**
   * The arguments are forwarded by position into GetActiveDomainItemCountsForUser. newCount and
   * syncCount share the type Long?, so swapping them would still compile but would mix up the two
   * counts.
   */
  private fun getActiveDomainItemCountsForUserCreator(
      domainitemtype_id: String,
      typeCount: Long,
      newCount: Long?,
      syncCount: Long?,
    ): GetActiveDomainItemCountsForUser = GetActiveDomainItemCountsForUser(domainitemtype_id,
        typeCount, newCount, syncCount
    )

  /**
   * The type id and typeCount must be non-null. syncedCount may be null and is passed through as
   * null.
   */
  private fun <T : Any> getDomainItemCountsMapper(
      mapper: (
        domainitemtype_id: String,
        typeCount: Long,
        syncedCount: Long?,
      ) -> T,
      cursor: SqlCursor,
    ): T = mapper(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2))

  /**
   * The arguments are forwarded by position to GetDomainItemCounts in the mapper's order.
   */
  private fun getDomainItemCountsCreator(
      domainitemtype_id: String,
      typeCount: Long,
      syncedCount: Long?,
    ): GetDomainItemCounts = GetDomainItemCounts(
        domainitemtype_id,
        typeCount,
        syncedCount
    )

  /**
   * The column order is the reverse of the other count mappers. The count is read from index 0 and
   * the type id from index 1. Both are read with !!, so a null in either column throws.
   */
  private fun <T : Any> getExternalDomainItemCountsMapper(
      mapper: (COUNT: Long, domainitemtype_id: String) -> T,
      cursor: SqlCursor,
    ): T = mapper(cursor.getLong(0)!!, cursor.getString(1)!!)

  /**
   * The argument order, count first and type id second, matches the mapper above. Swapping the
   * arguments would not compile, because the two types differ.
   */
  private fun getExternalDomainItemCountsCreator(COUNT: Long, domainitemtype_id: String):
        GetExternalDomainItemCounts = GetExternalDomainItemCounts(COUNT,
        domainitemtype_id
    )

  /**
   * The first 36 columns, at indexes 0 to 35, have the same layout as
   * findByServerIdAndStatusMapper. The joined columns follow at indexes 36 to 51, 16 in all. id_1
   * sits at index 38, the third joined column, and is read with !!, so a row with no value there
   * throws instead of mapping. All other joined columns pass null through unchanged.
   */
  private fun <T : Any> findDomainItemsForApplicationMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
          user_id_1: String?,
          application_id: Long?,
          id_1: String,
          server_id_1: Long?,
          rootUserIdentifier: String?,
          product_code: String?,
          mobile_code: String?,
          published: String?,
          base_url: String?,
          allow_sign_up: String?,
          allow_sign_in: String?,
          description: String?,
          default_locale_tag: String?,
          authentication_provider_code: String?,
          logo_name: String?,
          label: String?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
    cursor.getString(36),
    cursor.getLong(37),
    cursor.getString(38)!!,
    cursor.getLong(39),
    cursor.getString(40),
    cursor.getString(41),
    cursor.getString(42),
    cursor.getString(43),
    cursor.getString(44),
    cursor.getString(45),
    cursor.getString(46),
    cursor.getString(47),
    cursor.getString(48),
    cursor.getString(49),
    cursor.getString(50),
    cursor.getString(51),
  )

  /**
   * This uses the same 52-column layout as findDomainItemsForApplicationMapper. A layout change
   * must be made in both mappers, or one of them will read shifted columns. id_1 at index 38 is
   * non-null here as well.
   */
  private fun <T : Any> findDomainItemsForUsersAndApplicationMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
          user_id_1: String?,
          application_id: Long?,
          id_1: String,
          server_id_1: Long?,
          rootUserIdentifier: String?,
          product_code: String?,
          mobile_code: String?,
          published: String?,
          base_url: String?,
          allow_sign_up: String?,
          allow_sign_in: String?,
          description: String?,
          default_locale_tag: String?,
          authentication_provider_code: String?,
          logo_name: String?,
          label: String?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
    cursor.getString(36),
    cursor.getLong(37),
    cursor.getString(38)!!,
    cursor.getLong(39),
    cursor.getString(40),
    cursor.getString(41),
    cursor.getString(42),
    cursor.getString(43),
    cursor.getString(44),
    cursor.getString(45),
    cursor.getString(46),
    cursor.getString(47),
    cursor.getString(48),
    cursor.getString(49),
    cursor.getString(50),
    cursor.getString(51),
  )

  /**
   * The layout is identical to findByServerIdAndStatusMapper, 36 columns. The !! reads at indexes
   * 1, 2, 5, 6, 22, 28 and 34 throw if the query ever yields null there. Column 35 is the only
   * Boolean read that may be null.
   */
  private fun <T : Any> findByRelatedItemTypeAndStatusMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  /**
   * This reads the same 36-column layout as the other single-table mappers. The values JSON at
   * index 23 is decoded only when the string is non-null, so the adapter is never called for a
   * null column.
   */
  private fun <T : Any> findParentsMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  /**
   * Only column 0 is read, as a non-null Long. A null in that column throws, so the query must
   * select a non-null id first.
   */
  private fun findIdsByExternalDomainItemIdsAndBaseURLMapper(cursor: SqlCursor): Long =
      cursor.getLong(0)!!

  /**
   * This reads the same 36-column layout as findByServerIdAndStatusMapper. The !! columns must
   * never be null in this query's result, and index 23 is decoded through the DomainItem adapter.
   */
  private fun <T : Any> findByExternalDomainItemIdsMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )
}
