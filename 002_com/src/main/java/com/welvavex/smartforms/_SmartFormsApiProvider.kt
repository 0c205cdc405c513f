/*
 * Supplies Ktorfit with a ClassProvider whose create builds the same _SmartFormsApiImpl as
 * createSmartFormsApi.
 */
package com.welvavex.smartforms

import de.jensklingenberg.ktorfit.internal.ClassProvider

public class _SmartFormsApiProvider : ClassProvider<SmartFormsApi> {
	public override fun create(_ktorfit: de.jensklingenberg.ktorfit.Ktorfit): SmartFormsApi = _SmartFormsApiImpl(_ktorfit)
}
