package com.welvavex.data.sync.cityworkssync.costs.script

/**
 * Script executed on labor_job_codes attribute change.
 * If labor_job_codes has a value, finish date is mandatory.
 * If labor_job_codes is empty, finish date is optional.
 */
object DynamicLaborJobCodesScript {
    /**
     * Only a change to labor_job_codes fills attributes; any other change returns success with
     * none. A non-null value counts as present unless it is an empty array or an empty string.
     */
    val script : String = """
        const result = {
          result: "success",
          attributes: {}
        };
        
        if (data.changedAttribute === 'labor_job_codes') {
          const laborJobCodesValue = data.attributes.labor_job_codes;
          const hasJobCodeValue =
            laborJobCodesValue != null &&
            (Array.isArray(laborJobCodesValue)
              ? laborJobCodesValue.length > 0
              : laborJobCodesValue !== '');
        
        
          result.attributes["labor_finish_date"] = {
            value: { mandatory: hasJobCodeValue }
          };
        }
        
        return result;
    """.trimIndent()




}
