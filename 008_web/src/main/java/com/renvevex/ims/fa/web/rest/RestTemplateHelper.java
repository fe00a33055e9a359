/*
 * Wraps the injected RestTemplate for calls from the web layer to remote services, in two styles.
 * executeParams and executeDataTable post JSON with locale and time-zone headers, throw
 * SystemException when the body's code is nonzero, and otherwise pass the data through
 * ConvertHelper and return it. The NotThrowException methods run a POST or GET and record the URL,
 * request, server time, elapsed milliseconds, status, body and any failure in a new DataRow under
 * the key constants. doCommonPost and doGet call those methods and turn a recorded exception into
 * SystemException, and doJsonPost and doJsonPostNotThrowException fix the media type to JSON.
 */
package com.renvevex.ims.fa.web.rest;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.DataTableResultDto;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamsResultDto;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Map;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/** Rest远程调用显示层支持类.
 *
 */
public class RestTemplateHelper {

	/**
	 * Keys of the DataRow built by the NotThrowException methods; REQUEST_DATA is set only by the
	 * POST variant.
	 */
	public static final String HTTP_STATUS_CODE = "http_status_code";
	public static final String REQUEST_URL = "request_url";
	public static final String REQUEST_DATA = "request_data";
	public static final String RESPONSE_DATA = "response_data";

	/**
	 * REQUEST_DATE is the server time taken before the call; RESP_TIME_COST is the milliseconds
	 * until the response or failure; ERROR_MSG is a localized message.
	 */
	public static final String REQUEST_DATE = "request_date";
	public static final String RESP_TIME_COST = "resp_time_cost";
	public static final String ERROR_MSG = "error_msg";

	/**
	 * After a failed call, exactly one of these keys holds the caught exception: transport
	 * failure, 4xx client error, or anything else; EXCEPTION is also set for a Map body that has a
	 * nonzero code and a stackTrace.
	 */
	public static final String RESOURCE_ACCESS_EXCEPTION = "resource_access_exception";
	public static final String HTTP_CLIENT_ERROR_EXCEPTION = "http_client_error_exception";
	public static final String EXCEPTION = "exception";

	@Autowired
	private MessageHelper m_messageHelper;
	@Autowired
	private RestTemplate m_restTemplate;
	@Autowired
	private ConvertHelper m_convertHelper;
	@Autowired
	private RequestHelper m_requestHelper;
	@Autowired
	private MasterDaoHelper m_masterDaoHelper;

	/** 发送解析对象数据的REST调用请求.
	 *
	 * @param p_requestUri 请求Uri
	 * @param p_jsonData json数据对象
	 * @return 参数行数据对象
	 */
	public DataRow executeParams(final String p_requestUri,
							final Object p_jsonData) {

		// Besides the locale and JSON content type, a custom time_zone header carries the JVM
		// default zone ID, for example "UTC".
		HttpHeaders headers = new HttpHeaders();
		headers.add("Accept-Language", this.m_requestHelper.getLocaleCode());
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("time_zone", this.getTimeZoneId());

		HttpEntity<Object> reqEntity = new HttpEntity<Object>(p_jsonData, headers);

		// Exceptions from postForEntity are not caught here and reach the caller unchanged.
		ResponseEntity<ParamsResultDto> resEntity = this.m_restTemplate.postForEntity(p_requestUri, reqEntity, ParamsResultDto.class);

		// A nonzero code in the result wrapper means the remote side failed, and its message
		// becomes the SystemException text.
		if (0 != resEntity.getBody().getCode()) {
			throw new SystemException(resEntity.getBody().getMessage());
		}

		// The return value of convertParams is ignored, and the same row object from the body is
		// returned afterwards.
		this.m_convertHelper.convertParams(resEntity.getBody().getData());

		return resEntity.getBody().getData();
	}

	/** 发送解析对象数据的REST调用请求.
	 *
	 * @param p_requestUri 请求Uri
	 * @param p_jsonData json数据对象
	 * @return 数据表对象
	 */
	public DataTable executeDataTable(final String p_requestUri,
							final Object p_jsonData) {

		HttpHeaders headers = new HttpHeaders();
		headers.add("Accept-Language", this.m_requestHelper.getLocaleCode());
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("time_zone", this.getTimeZoneId());

		HttpEntity<Object> reqEntity = new HttpEntity<Object>(p_jsonData, headers);

		ResponseEntity<DataTableResultDto> resEntity = this.m_restTemplate.postForEntity(p_requestUri, reqEntity, DataTableResultDto.class);

		if (0 != resEntity.getBody().getCode()) {
			throw new SystemException(resEntity.getBody().getMessage());
		}

		// The return value of convertDataTable is ignored, and the same table object from the body
		// is returned.
		this.m_convertHelper.convertDataTable(resEntity.getBody().getData());

		return resEntity.getBody().getData();
	}

	/** 发送Json格式的POST请求.
	 *
	 * @param p_url Post请求的URL
	 * @param p_requestData 请求数据
	 * @param p_responseType 响应数据类型
	 * @param <T> 响应类型
	 * @return 响应的数据
	 */
	public <T> DataRow doJsonPost(final String p_url,
							final Object p_requestData,
							final Class<T> p_responseType) {

		return this.doCommonPost(p_url,
								p_requestData,
								p_responseType,
								MediaType.APPLICATION_JSON);
	}

	/** 发送Json格式的POST请求(包含异常状态的保存).
	 *
	 * @param p_url Post请求的URL
	 * @param p_requestData 请求数据
	 * @param p_responseType 响应数据类型
	 * @param <T> 响应类型
	 * @return 响应的数据
	 */
	public <T> DataRow doJsonPostNotThrowException(final String p_url,
										final Object p_requestData,
										final Class<T> p_responseType) {

		return this.doCommonPostNotThrowException(p_url,
												 p_requestData,
												 p_responseType,
												 MediaType.APPLICATION_JSON);
	}

	/** 发送POST请求.
	 *
	 * @param p_url Post请求的URL
	 * @param p_requestData 请求数据
	 * @param p_responseType 响应数据类型
	 * @param p_mediaType 请求的媒体类型
	 * @param <T> 响应类型
	 * @return 响应的数据
	 */
	public <T> DataRow doCommonPost(final String p_url,
							final Object p_requestData,
							final Class<T> p_responseType,
							final MediaType p_mediaType) {

		// Stays empty when no ERROR_MSG was recorded, so the thrown SystemException then has an
		// empty message.
		String message = "";
		DataRow result = this.doCommonPostNotThrowException(
														p_url,
														p_requestData,
														p_responseType,
														p_mediaType);

		if (result.exists(ERROR_MSG)) {
			message = result.getString(ERROR_MSG);
		}

		// Checked in a fixed order, so the first recorded exception wins. A Map body with code 3
		// but no stackTrace records only ERROR_MSG, so nothing is thrown and the row is returned
		// with that message.
		if (result.exists(RESOURCE_ACCESS_EXCEPTION)) {
			throw new SystemException(message, (ResourceAccessException) result.getObject(RESOURCE_ACCESS_EXCEPTION));
		}

		if (result.exists(HTTP_CLIENT_ERROR_EXCEPTION)) {
			throw new SystemException(message, (HttpClientErrorException) result.getObject(HTTP_CLIENT_ERROR_EXCEPTION));
		}

		if (result.exists(EXCEPTION)) {
			throw new SystemException(message, (Exception) result.getObject(EXCEPTION));
		}

		return result;
	}

	/** 发送POST请求(发生异常将异常信息放到错误信息消息中).
	 *
	 * @param p_url Post请求的URL
	 * @param p_requestData 请求数据
	 * @param p_responseType 响应数据类型
	 * @param p_mediaType 请求的媒体类型
	 * @param <T> 响应类型
	 * @return 响应的数据
	 */
	@SuppressWarnings({"PMD.AvoidRethrowingException", "PMD.AvoidChecking"})
	public <T> DataRow doCommonPostNotThrowException(final String p_url,
										final Object p_requestData,
										final Class<T> p_responseType,
										final MediaType p_mediaType) {

		// A fresh row for each call, so concurrent calls share no result state.
		DataRow result = DataRowImpl.create();

		HttpHeaders headers = new HttpHeaders();
		headers.add("Accept-Language", this.m_requestHelper.getLocaleCode());
		// Unlike the execute methods, no time_zone header is sent here.
		headers.setContentType(p_mediaType);

		HttpEntity<Object> requestEntity = new HttpEntity<Object>(p_requestData, headers);

		String errorMsg = "";
		// Stays 0 when no HTTP response arrives, for example on a connection timeout.
		int httpStatusCode = 0;
		T t = null;

		result.setString(REQUEST_URL, p_url);
		result.setObject(REQUEST_DATA, p_requestData);
		result.setObject(REQUEST_DATE, this.m_masterDaoHelper.getServerDateTime(true));
		// Taken after the server-time lookup, so that lookup is not counted in RESP_TIME_COST.
		long startTime = System.currentTimeMillis();

		try {
			ResponseEntity<T> responseEntity = m_restTemplate.postForEntity(p_url, requestEntity, p_responseType);

			httpStatusCode = responseEntity.getStatusCodeValue();
			t = responseEntity.getBody();

		} catch (ResourceAccessException accessException) {
			// ResourceAccessException signals an I/O failure such as a refused connection, and the
			// status stays 0.
			errorMsg = this.m_messageHelper.getAsFormat("sys.msg.0456", accessException.getMessage());

			result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
			result.setInt(HTTP_STATUS_CODE, httpStatusCode);
			result.setString(ERROR_MSG, errorMsg);
			result.setObject(RESOURCE_ACCESS_EXCEPTION, accessException);
			return result;

		} catch (HttpClientErrorException httpException) {
			// The status comes from the error reply, for example 404, and is also passed into the
			// formatted message.
			httpStatusCode = httpException.getRawStatusCode();
			errorMsg = this.m_messageHelper.getAsFormat("sys.msg.0457"
													, httpStatusCode
													, httpException.getMessage());

			result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
			result.setInt(HTTP_STATUS_CODE, httpStatusCode);
			result.setString(ERROR_MSG, errorMsg);
			result.setObject(HTTP_CLIENT_ERROR_EXCEPTION, httpException);
			return result;

		} catch (Exception e) {
			// Covers every other failure, for example a HttpServerErrorException for a 5xx reply
			// if the error handler throws one, in which case the status stays 0.
			errorMsg = this.m_messageHelper.getAsFormat("sys.msg.0458", e.getMessage());

			result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
			result.setInt(HTTP_STATUS_CODE, httpStatusCode);
			result.setString(ERROR_MSG, errorMsg);
			result.setObject(EXCEPTION, e);
			return result;
		}

		// Success path: the raw body is stored as it is, whatever its type.
		result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
		result.setInt(HTTP_STATUS_CODE, httpStatusCode);
		result.setObject(RESPONSE_DATA, t);

		// Only Map bodies are inspected, and a null body fails instanceof and skips the check.
		// Example: {"code": 2} sets the generic ERROR_MSG, while a code of "0" or no code leaves
		// the row as recorded.
		if (t instanceof Map) {
			CaseSensitiveDataRowImpl respResult = new CaseSensitiveDataRowImpl();
			respResult.addMap(result.getObject(RESPONSE_DATA, Map.class));

			// A non-numeric code makes parseInt throw NumberFormatException, which is outside the
			// try and reaches the caller.
			if (respResult.existsAndNotEmpty("code")
				&& 0 != Integer.parseInt(respResult.getString("code"))) {

				result.setString(ERROR_MSG, this.m_messageHelper.get("common.rest.other.error"));

				// The remote stack trace text is wrapped in a new Exception under EXCEPTION, which
				// makes doCommonPost and doGet throw.
				if (respResult.existsAndNotEmpty("stackTrace")) {
					result.setObject(EXCEPTION, new Exception(respResult.getString("stackTrace")));
				}
			}
		}

		return result;
	}

	/** 发送GET请求(发生异常将异常信息放到错误信息消息中).
	 *
	 * @param p_url Get请求的URL
	 * @param p_responseType 响应数据类型
	 * @param <T> 响应类型
	 * @return 响应的数据
	 */
	@SuppressWarnings({"PMD.AvoidChecking"})
	public <T> DataRow doGetNotThrowException(final String p_url,
										 final Class<T> p_responseType) {

		// Mirrors the POST variant but sends no custom headers and records no REQUEST_DATA.
		DataRow result = DataRowImpl.create();

		String errorMsg = "";
		int httpStatusCode = 0;
		T t = null;

		result.setString(REQUEST_URL, p_url);
		result.setObject(REQUEST_DATE, this.m_masterDaoHelper.getServerDateTime(true));
		long startTime = System.currentTimeMillis();

		try {
			ResponseEntity<T> responseEntity = this.m_restTemplate.getForEntity(p_url, p_responseType);

			httpStatusCode = responseEntity.getStatusCodeValue();
			t = responseEntity.getBody();

		} catch (ResourceAccessException accessException) {
			errorMsg = this.m_messageHelper.getAsFormat("sys.msg.0456", accessException.getMessage());

			result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
			result.setInt(HTTP_STATUS_CODE, httpStatusCode);
			result.setString(ERROR_MSG, errorMsg);
			result.setObject(RESOURCE_ACCESS_EXCEPTION, accessException);
			return result;

		} catch (HttpClientErrorException httpException) {
			httpStatusCode = httpException.getRawStatusCode();
			errorMsg = this.m_messageHelper.getAsFormat("sys.msg.0457"
													, httpStatusCode
													, httpException.getMessage());

			result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
			result.setInt(HTTP_STATUS_CODE, httpStatusCode);
			result.setString(ERROR_MSG, errorMsg);
			result.setObject(HTTP_CLIENT_ERROR_EXCEPTION, httpException);
			return result;

		} catch (Exception e) {
			errorMsg = this.m_messageHelper.getAsFormat("sys.msg.0458", e.getMessage());

			result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
			result.setInt(HTTP_STATUS_CODE, httpStatusCode);
			result.setString(ERROR_MSG, errorMsg);
			result.setObject(EXCEPTION, e);
			return result;
		}

		result.setLong(RESP_TIME_COST, System.currentTimeMillis() - startTime);
		result.setInt(HTTP_STATUS_CODE, httpStatusCode);
		result.setObject(RESPONSE_DATA, t);

		// The same body inspection as the POST variant: a nonzero numeric code sets ERROR_MSG, and
		// a stackTrace also sets EXCEPTION.
		if (t instanceof Map) {
			CaseSensitiveDataRowImpl respResult = new CaseSensitiveDataRowImpl();
			respResult.addMap(result.getObject(RESPONSE_DATA, Map.class));

			if (respResult.existsAndNotEmpty("code")
				&& 0 != Integer.parseInt(respResult.getString("code"))) {

				result.setString(ERROR_MSG, this.m_messageHelper.get("common.rest.other.error"));

				if (respResult.existsAndNotEmpty("stackTrace")) {
					result.setObject(EXCEPTION, new Exception(respResult.getString("stackTrace")));
				}
			}
		}

		return result;
	}

	/** 发送GET请求(发生异常时抛出).
	 *
	 * @param p_url Get请求的URL
	 * @param p_responseType 响应数据类型
	 * @param <T> 响应类型
	 * @return 响应的数据
	 */
	@SuppressWarnings({"PMD.AvoidRethrowingException", "PMD.AvoidChecking"})
	public <T> DataRow doGet(final String p_url,
							 final Class<T> p_responseType) {

		String message = "";
		DataRow result = this.doGetNotThrowException(
												p_url,
												p_responseType);

		if (result.exists(ERROR_MSG)) {
			message = result.getString(ERROR_MSG);
		}

		// Same order as doCommonPost: resource access, then client error, then general exception.
		if (result.exists(RESOURCE_ACCESS_EXCEPTION)) {
			throw new SystemException(message, (ResourceAccessException) result.getObject(RESOURCE_ACCESS_EXCEPTION));
		}

		if (result.exists(HTTP_CLIENT_ERROR_EXCEPTION)) {
			throw new SystemException(message, (HttpClientErrorException) result.getObject(HTTP_CLIENT_ERROR_EXCEPTION));
		}

		if (result.exists(EXCEPTION)) {
			throw new SystemException(message, (Exception) result.getObject(EXCEPTION));
		}

		// Reached on success or on a code error without stackTrace, in which case the caller must
		// check ERROR_MSG itself.
		return result;
	}

	/** 获取RestTemplate.
	 *
	 * @return RestTemplate
	 */
	public RestTemplate getRestTemplate() {
		// Exposes the injected template for calls that need none of the recording or headers
		// above.
		return this.m_restTemplate;
	}

	/** 获取时区信息.
	 *
	 * @return 时区Id
	 */
	private String getTimeZoneId() {
		// Reads the JVM default zone on each call, so a change to the default affects the next
		// request.
		return TimeZone.getDefault().getID();
	}
}
