/*
 * Implements WelvavexConnectApi by turning each call into a Ktor HTTP request that Ktorfit's
 * converter helper executes. Every method follows the same path: it builds a request-builder
 * lambda that sets the HTTP method, appends a relative path to the Ktorfit base URL and adds query
 * parameters or a JSON body. It then wraps the expected return type in TypeData and passes both to
 * suspendRequest, which sends the request and converts the response. All methods share one helper
 * built from the injected Ktorfit instance.
 */
package com.welvavex.trimbleconnect.api

import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.trimbleconnect.api.models.CreateBCFTopicRequest
import com.welvavex.trimbleconnect.api.models.DocumentReferenceRequest
import com.welvavex.trimbleconnect.api.models.ViewsResponse
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

// Implement the API
@OptIn(InternalAPI::class)
class _WelvavexConnectApiImpl(private val _ktorfit: Ktorfit): WelvavexConnectApi{
	/**
	 * Created once and reused by every method, so all requests go through the same Ktorfit client
	 * and converters.
	 */
	private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)
/** Gets views */
	override suspend fun getViews(projectId: String): List<ViewsResponse> {
		val _ext: HttpRequestBuilder.() -> Unit = 
			    {
			        method = HttpMethod.parse("GET")
			        url {
			            takeFrom(_ktorfit.baseUrl + "tc/api/2.0/views")
			            	// projectId is non-null, so this block always runs and the query
			            	// parameter is always added.
			            	projectId?.let {
			                	parameter("projectId", it.toString())
			            	}
			            
			        }
			    }
			
	      	val _typeData = TypeData.createTypeData(
	        	  typeInfo = typeInfo<List<ViewsResponse>>()
			    )
		// The double-bang throws NullPointerException if the helper returns null instead of a
		// converted list.
		return _helper.suspendRequest<List<ViewsResponse>>(_typeData, _ext)!!
	}
/** Gets a view thumbnail */
	override suspend fun getViewThumbnail(viewId: String, projectId: String, fc: String): ByteArray {
		val _ext: HttpRequestBuilder.() -> Unit = 
			    {
			        method = HttpMethod.parse("GET")
			        url {
			            takeFrom(_ktorfit.baseUrl + "tc/api/2.0/files/thumb")
			            	viewId?.let {
			                	parameter("id", it.toString())
			            	}
			            	projectId?.let {
			                	parameter("projectId", it.toString())
			            	}
			            	fc?.let {
			                	parameter("fc", it.toString())
			            	}
			            
			        }
			headers {
				// Accepts any content type, because the thumbnail is read back as raw bytes.
				append("Accept", "*/*")
			}
			    }
			
	      	val _typeData = TypeData.createTypeData(
	        	  typeInfo = typeInfo<ByteArray>()
			    )
		return _helper.suspendRequest<ByteArray>(_typeData, _ext)!!
	}
/** Create a new topic in the specified project. */
	override suspend fun createTopic(projectId: String, request: CreateBCFTopicRequest): ApiResponse<String> {
		val _ext: HttpRequestBuilder.() -> Unit = 
			    {
			        method = HttpMethod.parse("POST")
			        url {
			            // projectId is percent-encoded before being inserted into the path, so "a
			            // b" becomes "a%20b".
			            takeFrom(_ktorfit.baseUrl + "bcf/3.0/projects/${projectId.toString().encodeURLPath()}/topics")
			            
			        }
			
					when(val body: Any? = request) {
						// request is a non-null type, so this branch cannot be reached from Kotlin
						// callers.
						null -> {
			        	this.body = NullBody
			        	bodyType = typeInfo<CreateBCFTopicRequest>()
						}
						is OutgoingContent -> {
				    	// Prebuilt content is sent as-is; a null bodyType keeps the client from
				    	// serializing it again.
				    	this.body = body
				        bodyType = null
						}
			    	else -> {
			        	this.body = body
			        	// Any other object is serialized by the client's content negotiation,
			        	// using this type information.
			        	bodyType = typeInfo<CreateBCFTopicRequest>()
			    	}
			        }
			    }
			
	      	val _typeData = TypeData.createTypeData(
	        	  typeInfo = typeInfo<ApiResponse<String>>()
			    )
		return _helper.suspendRequest<ApiResponse<String>>(_typeData, _ext)!!
	}
/** Create a new document reference for a topic. */
	override suspend fun createDocumentReferenceLinksForTopic(projectId: String, topicsGuid: String, request: DocumentReferenceRequest): ApiResponse<String> {
		val _ext: HttpRequestBuilder.() -> Unit = 
			    {
			        method = HttpMethod.parse("POST")
			        url {
			            // Both projectId and topicsGuid are encoded separately, each within its
			            // own path segment.
			            takeFrom(_ktorfit.baseUrl + "bcf/3.0/projects/${projectId.toString().encodeURLPath()}/topics/${topicsGuid.toString().encodeURLPath()}/document_references")
			            
			        }
			
					when(val body: Any? = request) {
						null -> {
			        	this.body = NullBody
			        	bodyType = typeInfo<DocumentReferenceRequest>()
						}
						is OutgoingContent -> {
				    	this.body = body
				        bodyType = null
						}
			    	else -> {
			        	this.body = body
			        	bodyType = typeInfo<DocumentReferenceRequest>()
			    	}
			        }
			    }
			
	      	val _typeData = TypeData.createTypeData(
	        	  typeInfo = typeInfo<ApiResponse<String>>()
			    )
		return _helper.suspendRequest<ApiResponse<String>>(_typeData, _ext)!!
	}
}

/**
 * Factory that binds the implementation to this Ktorfit instance.
 */
internal fun Ktorfit.createWelvavexConnectApi(): WelvavexConnectApi {
    return _WelvavexConnectApiImpl(this)
}
