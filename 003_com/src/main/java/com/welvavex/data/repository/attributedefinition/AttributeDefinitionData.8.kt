package com.welvavex.data.repository.attributedefinition

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

/**
 * If Gson reads this class, it creates the object without running this constructor. A missing key
 * then leaves the JVM default (false, 0 or null), not the Kotlin default: editable and
 * isValueTrimmed come out false, and name can be null despite its non-null type. precision carries
 * kotlin.jvm.Transient, which makes its field transient. Gson skips transient fields by default,
 * so precision is neither read from nor written to JSON.
 */
internal data class AttributeDefinitionData(
    val propertySchemaId: Long,
    val tenantId: Long,
    val position: Long?,
    val embedInContainingTable: Boolean?,
    val columnPriority: Int?,
    val description: String?,
    val isIndex: Boolean?,
    val key: String?,
    val DataType: DataType?,
    val label: String?,
    val name: String,
    val nullable: Boolean,
    val editable: Boolean = true,
    val IsSupportAttribute: Boolean?,
    val permissions: PropertyContextPermissions?,
    val displayFormat: DisplayFormat?,
    val isValueTrimmed: Boolean = true,
    @Transient val precision: String? = null,
    val Config: Config? = null,
    val triggers: TriggerValue? = null,
    val assignedTo: Long? = null,
    val calculationRules: CalculationRules? = null,
    val isInlineCamera: Boolean = false,
    val isHighImportanceField: Boolean = false,
    val sortString: String? = null,
) : KoinComponent {
    /**
     * Declared in the body, not the constructor, so it takes no part in equals, hashCode, toString
     * or copy. It is always false when the object is built through the constructor.
     */
    private val collapsible: Boolean = false

    @Serializable
    internal enum class DataType {
        /**
         * Gson matches these strings case-sensitively. A wire value not listed here, such as
         * "long" or "DateTime", becomes null rather than an error, and the nullable DataType
         * property holds that null.
         */
        @SerializedName("anyURI")
        AnyUri,

        @SerializedName("emailAddress")
        EmailAddress,

        @SerializedName("guid")
        GUID,

        @SerializedName("string")
        STRING,

        @SerializedName("boolean")
        BOOLEAN,

        @SerializedName("date")
        DATE,

        @SerializedName("dateTime")
        DateTime,

        @SerializedName("token")
        TOKEN,

        @SerializedName("double")
        DOUBLE,

        @SerializedName("float")
        FLOAT,

        @SerializedName("int")
        INT,

        @SerializedName("image")
        IMAGE,

        /**
         * "none" is an explicit value and stays distinct from a missing or unrecognised type, both
         * of which leave DataType null.
         */
        @SerializedName("none")
        NONE,
    }

    @Serializable
    internal sealed interface DisplayFormat {
        /**
         * [EmailAddress: DisplayFormat] - DisplayFormat:
         *
         * Display attribute as an e-mailable link
         */
        @Serializable
        data object EmailAddress : DisplayFormat

        /**
         * [Image: DisplayFormat] - DisplayFormat:
         *
         * Display attribute as an image. Data type should be base64
         */
        @Serializable
        data object Image : DisplayFormat

        /**
         * [LatLng: DisplayFormat] - DisplayFormat:
         *
         * Display attribute as URI map formatting rules
         * for Google maps.
         * E.g. geo:0,0?q=<LATITUDE>,<LONG>&z=<ZOOM>
         */
        @Serializable
        data object LatLng : DisplayFormat

        /**
         * [InAppLatLng: DisplayFormat] - DisplayFormat:
         *
         * Display attribute as [String] -> "<LAT> < LONG>" without labels
         */
        @Serializable
        data object InAppLatLng : DisplayFormat

        /**
         * [MultiChoice: DisplayFormat] - DisplayFormat:
         *
         * Used for rendering multiple choices in smart forms.
         */
        @Serializable
        data object MultiChoice : DisplayFormat

        /**
         * [LatLngZoom: DisplayFormat] - DisplayFormat:
         *
         * Display attribute as URI map formatting rules
         * for Google maps.
         * E.g. geo:0,0?q=<LATITUDE>,<LONG>&z=<ZOOM>
         */
        @Serializable
        data object LatLngZoom : DisplayFormat

        /**
         * [PhoneNumber: DisplayFormat] - DisplayFormat:
         *
         * Not sure where this is used? <1% of definitions...
         */
        @Serializable
        data object PhoneNumber : DisplayFormat

        /**
         * min and max are required and are kept as strings. Nothing here parses them as numbers or
         * checks that min is not above max.
         */
        @Serializable
        data class Rating(
            val min: String,
            val max: String,
        ) : DisplayFormat

        /**
         * [OrgLogo: DisplayFormat] - DisplayFormat:
         *
         * Rendered as a singular [ImageView]
         */
        @Serializable
        data object OrgLogo : DisplayFormat

        /**
         * [MultiImage: DisplayFormat] - DisplayFormat:
         *
         * Rendered in [CarouselView] when
         * Display group [DisplayGroup.NumberProgress]
         */
        @Serializable
        data object MultiImage : DisplayFormat

        @Serializable
        data object Comments : DisplayFormat

        /**
         * [GraphQLQuery: DisplayFormat] - DisplayFormat:
         *
         * Example:
         * [PropertySchema.name.name] = RelatedToSite
         * [DataShape] =
         *  {
         *       "columns": [
         *           {"name": "SiteId", "dataType": "string"},
         *           {"name": "WeightedCenter.X", "dataType": "long"},
         *           {"name": "WeightedCenter.Y", "dataType": "long"}
         *   ]
         *  }
         *
         * [DisplayFormat.GraphQLQuery.DataShape.worksites.$$worksiteType.$$relevantRelatedSiteRelations.related.$$relatedType.searchIndexSort(fields: $siteSortFields facilityType: $filterBy)
         * {
         *       count
         *       pageInfo {
         *           totalItems
         *           startIndex
         *           index
         *           limit
         *       }
         *       hits {
         *           ... on WorksiteType {
         *               ...WeatherWorksiteFragment
         *           }
         *       }
         *   }
         * -------------------------------
         * fragment: WeatherWorksiteFragment
         * on: WorksiteType
         *  {
         *       SiteId
         *       WeightedCenter {
         *           X
         *           Y
         *       }
         *   }
         *  -------------------------------
         *  Result: e.g.
         *   {
         *       "RelatedToSite": [
         *           {
         *               "SiteId": 32,
         *               "WeightedCenter": {
         *                   "X": 12.3456,
         *                   "Y": 12.3456
         *               }
         *           },
         *           {
         *               "SiteId": 32,
         *               "WeightedCenter": {
         *                   "X": 12.3456,
         *                   "Y": 12.3456
         *               }
         *           }
         *       ]
         *   }*
         */
        @Serializable
        data object GraphQLQuery : DisplayFormat // DataShape

        /**
         * code defaults to null, so a Geofence decodes even when no code is present. Under
         * kotlinx.serialization's default settings, a null code is left out when encoding.
         */
        @Serializable
        data class Geofence(val code: String? = null) : DisplayFormat
    }

    /**
     * Config is not a data class, so equals is identity: two Configs with the same values are
     * unequal. Two AttributeDefinitionData holding separate Config instances therefore also
     * compare unequal. Every property is public and has a default. With kotlinx.serialization, a
     * missing key takes its default instead of failing, and under default settings a value equal
     * to its default is not written. originalConfig is itself a Config, so configs can nest to any
     * depth.
     */
    @Serializable
    internal class Config(
        val isFilterByApplication: Boolean = false,
        val isAddButtonVisible: Boolean = true,
        val isDeleteButtonVisible: Boolean = true,

        val isCanSelectDomainItems: Boolean = false,

        val isForceDefault: Boolean = false,

        val isSmartFormsAttribute: Boolean = false,

        /**
         * If a [DomainItem] has [Integer] value... how many related [Site]'s are allowed for this rule?
         * NOT USED
         */
        val maxNumberOfRelatedDomainItems: Int? = null,

        /**
         * If Site is related to more than max number -> we show all sites or each site?
         * NOT USED
         */
        val showEachAndAllAssetPrompt: Boolean? = null,

        /**
         * [PropertyContext.Cost] -> [PelnetixTimeMaterial],
         * If value is [true]: this means that the property is managed in an external system = Pelnetix
         * and there are no editing options on mobile.
         * The [JsonBoolean] is challenged.
         */
        val isPelnetixCostsParentAttribute: Boolean = false,
        val isPelnetixTasksParentAttribute: Boolean = false,

        /**
         * Some triggers return a single value that should apply to ALL child attributes
         */
        val isSingleChildAttributeValue: Boolean = false,

        /**
         * Display group can define which attribute to split by, when displaying a list of devices, e.g. a whole number
         * type of device.. or numrec.. specifies an attribute to use to group on (and get a count)
         */
        val splitChildAttributeValueByAttribute: String? = null,

        /**
         * When a value comes back from a Trigger evaluation (and the property is a multi-value property)
         * should the previous value be appended or overriden?
         */
        val isOverrideChildMultiSelectValue: Boolean = true,

        /**
         *  Used when displaying a list of values, using a secondary related attribute (child -> parent)
         */
        val overrideShowItemAsDropDown: Boolean? = null,

        /**
         * If a multi choice property is configured and the list of options is -> replace entire selection = true
         * else (false) -> append options to list.
         */
        val setMultiChoiceInputFieldAsString: Boolean = false,

        /**
         * Not used in new Forms logic
         */
        val isDisplayableInList: Boolean = true,

        val isEditButtonVisible: Boolean = true,
        val isCanViewDetailScreen: Boolean = true,
        val isValueExemptedFromPersisting: Boolean = false,

        /**
         * When a lookup/trigger is performed and a value is not available...
         * then the value is the default in the Property Table
         */
        val setDefaultValueWhenNull: Boolean = false,

        /**
         * Should the card show the property name (Label)
         */
        val showLabelInCard: Boolean = true,

        /**
         * DisplayGroup:
         * For example - weather: 3 hour [label]: time, 6 hour?: etc...
         * PieChart
         */
        val summaryDisplayFields: List<String>? = null,

        /*************************************
         * Promoted from display attributes
         *************************************/
        /*************************************
         * Related to the way the attribute is displayed / rendered in the forms
         *************************************/

        /**
         * [InAppLatLng] conversion of saving
         * mins and max field values..
         * Lat/Long -> forced always to be 2dp
         */
        val siteId: Long = 0L,
        val Type: String? = null,
        val minValue: String? = null,
        val maxValue: String? = null,

        /**
         * see doc of node DateTimeAttributePicker
         */
        val startDateColumnName: String? = null,
        val minDate: String? = null,
        val maxDate: String? = null,
        val relatedDomainItemAttributeColumnName: String? = null,
        val relatedDomainItemProperties: List<String>? = null,

        /**
         * TODO: INCIDENTS
         * Counts / totals for distinct Ref Fields -> Pie chart grouped by Type/Reason?
         * Format: {0} Count -> display names, Filter Key???, Field name? Notused -> TODO
         *
         * e.g makeSmartForm /Site/Outage = "0 Incidents Outstanding of 12 Total"
         * ->  showCountTitle = 0 Incidents Outstanding
         * -> showTotalTitle = 12 Total
        */
        val displayTextTemplate: String? = null,

        /**
         * Used for rendering the value of EACH attribute in the display Group. Generally applies to summaries/tiles
         * e.g. NLM Relations for 'Load to Disposal' Relation? ->  <#> {0} Assigned, e.g. "20 Assigned"
         */
        val valueTemplate: String? = null,

        /**
         *  showSearch is defined on [DisplayGroup]
         *  Should show a search bar
         * This is shown above the first attribute in [PropertyDisplayDetail.fields]
         *
         * Determines if on the detail view -> we should show a filter dialog (at least one filter field)
         *
         * Filter query can be TypedAheadField or Single Choice
         * Those with the same Filter Key will create a nested JSON object
         * e.g
         *
         * =========================
         * FILTER:
         * Filter Key = aType (string)
         * Type = TypedAheadQuery, Values -> A, B ,C
         * =========================
         * FILTER:
         * Filter Key = aType (string)
         * Type = SingleChoice, Values -> 1, 2 ,3
         * =========================
         *
         * i.e {show filter dialog button, if attribute specifies a display group... wrap in array}
         *
         * e.g FILTERS:: [
         * { Filter Key: aType (string), Type: SingleChoice, Values -> 1, 2 ,3 },
         *               { Filter Key: aType (string), Type: TypedAheadQuery, Values -> A, B ,C },
         *               { Filter Key: bType (string), Type: SingleChoice, Values -> 11, 22 ,33 },
         * ]
         *
         * Result = { aType: {[1, 2, 3], [A, B, C], ...} ->  bType: {[11, 22, 33]}, .... }
         *
         */
        val showFilter: Boolean = false,

        /**
         * An attribute can be wrapped in a group which allows sort of the resulting items...
         * On resulting list
         */
        val showSort: Boolean = false,

        // [display attribute as] ------------------------------------------------------

        /**
         * Type = PieChart
         * DATA: Computed value -> TemplateRowTitle (count row/label)
         * DATA: Computed value -> TemplateColTitle (Total row/label)
         */
        val countTitle: String? = null,
        val totalTitle: String? = null,

        // [display attribute as] ------------------------------------------------------

        /**
         * Indicates whether an attribute item supports paging. If true -> pageFields, pageTitle, pageNextButtonTitle are used in FormsActivity
         * and the Save action is handled in FormsDetailFragment.
         */
        val pagingSupported: Boolean = false,

        /**
         * Title for a particular page in the paging of form compliance schema items, relevant to [pagingSupported]
         */
        val pageTitle: Map<String, AddEditLabels>? = null,

        /**
         *  A map of the Compliance schema items which is shown on each paging (focused) page of form compliance schema.
         *  Each page's value is an array of compliance schema items as string.
         */
        val pageFields: Map<String, List<String>>? = null,

        /**
         * Custom buttons title map against the particular page for the paging of form compliance schema items
         */
        val pageNextButtonTitle: Map<String, AddEditLabels>? = null,

        /**
         * Content type for a particular page in paging for a inputs fields of a form
         */
        val pageContentType: Map<String, PageContentType>? = null,

        val fieldInfoMessage: String? = null,

        val collapsible: Boolean = false,

        /**
         * TODO:
         * Selectable / un selectable type: e.g. Site/Req Relations
         * Append Label to value") param
         */
        val mergeValues: Boolean = false,

        /**
         * If the SAP key is set -> this means the attribute could
         * have an attachment uploaded to a folder structure that is recognised by a sub set of
         * [Application]'s e.g. tablets and phones
         * Also specifies the folder with the attachment file -> context parent section.
         */
        val destinationFolderId: String? = null,

        /**
         * Previously part of CONFIG
         * Attribute to access resources by SINGLE rather than the new multi select style selection box.
         * Only applies to the lump sum (SiteFormsView Display group or add Req canvas (Site Display group))
         */
        val filterSingleSelection: Boolean? = null,

        /**
         * Show an ever increasing list of save options
         * suggested: = Add to collection, or a checked collection options
         */
        val hasOnDemandOptions: Boolean? = false,

        /**
         * List of options -> populate the top of the list
         * index 0
         */
        val defaultSingleSelectionId: String? = null,

        /**
         * Multi selection list value, maps to server table: TblLookupDetails.ServerId: used:
         * Form Builder Page:
         * DECLARATION of available domain items for each PropertySchemaAttribute... used for selection/assignment in Req.
         * A multi select list,... these [DomainItem]´s will be declared...
         * System / Misc. / Requestable -
         */
        val serverId: String? = null,

        /**
         * Applies to attributes that are auto-populated from a weather service (mobile display as schema items).
         */
        val weatherFieldType: WeatherFieldType? = null,

        /**
         * Unit of the field value.
         */
        val fieldUnit: String? = null,

        /**
         * On submit, if a commitment is defined (Comm == increase production) - then on submit --> do adhoc push
         */
        val commitmentId: String? = null,

        /**
         * Set the parent attribute (via field name) if set
         * This is a [JSerValue] (json string) -> that should be parsed...
         * using [UiUtils] format... can be viewed like json
         * here: =>
         * [HtmlConvertFormatter.convertHtmlFormatToJSerString]
         * [ItemFormatter.parseJSerAttributeStringToHtml]
         */
        val isStructuredData: Boolean = false,

        /**
         * Toast messages by key; values may be null.
         */
        val toastInfoMessage: Map<String, String?>? = null,

        val mustBeUnique: Boolean? = false,

        val decimalsToDisplay: Int? = null,

        val showAttachmentSecondaryRelatedItemDescription: Boolean = false,

        /**
         * The state of the filter context: e.g. when a filter field is set, flip a flag, change the colour etc.
         */
        val isFilterEditable: Boolean = true,

        val showCountOnDisplayGroup: Boolean = false,
        /*************************************
         * Display Group - wrapper attribute.
         * This attribute (Field) is a container to a list of related Domain items (Lines on grapgh for instance)
         * but has its own, special filter properties and display settings
         * This is in contrast to [DisplayFormat] -> formatted display
         *************************************/

        /**
         * Show filter count: [0 - x results]
         * TODO not implemented
         */
        val showProgressOnDisplayGroup: Boolean = false,

        /**
         * Should show a section label on detail views.
         */
        val sectionLabel: String? = null,

        /**
         *  For paging
         */
        val originalConfig: Config? = null,

        val isSearchable: Boolean = false,

        val commentPublicPrivateEnabled: Boolean = false,
        val commentRepliesEnabled: Boolean = false,

        /**
         * If this flag is set, we show an info dialog to confirm that this selection is locked
         */
        val isSingleSelectWithConfirm: Boolean = false,

        /**
         * The message to show on the dialog when isSingleSelectWithConfirm is set
         */
        val singleSelectInfoMessage: String? = null,

        /**
         * The dialog button label for single select prompt
         */
        val singleSelectConfirmButtonLabel: String? = null,
    ) {
        /**
         * Range of related quantity of [DomainItem]'s -> shown as a number and icon on the display group.
         */
        @Serializable
        enum class RelatedListQtyRange {
            /**
             * Each constant is encoded by its name, so renaming one changes the stored value and
             * breaks reading of values already stored.
             */
            Any, // 0 or more
            One, // Exactly one
            OneOrMore, // 1 > x > n
            ZeroOrOne, // Optional
            ZeroOrTwo, // Optional but accepts two
        }

        // No @SerialName is used, so each constant is stored under its exact name. Renaming one
        // breaks values already stored, and a reader built without a newly added constant fails to
        // decode it.
        @Serializable
        enum class DisplayGroup {
            Incidents,
            PieChart,
            NumberProgress,
            Weather,
            Dashboard,
            MobileWeatherForecastSummary,
            MobileWeatherForecastList,
            RelatedSummaries,
        }
    }
}
