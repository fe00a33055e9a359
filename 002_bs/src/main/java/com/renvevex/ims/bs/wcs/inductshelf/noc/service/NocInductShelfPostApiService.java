package com.renvevex.ims.bs.wcs.inductshelf.noc.service;

import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCancelTakeoutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCleanStorelocApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCleanStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocPutInReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocQryStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocSingleShelfApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocSingleShelfReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocTakeOutReqApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <pre>
 * NOC感应式货架post请求
 * </pre>
 */
public class NocInductShelfPostApiService extends BaseService {

	@Autowired
	protected ColumnMapHelper columnMapHelper;

	@Autowired
	protected RestTemplateHelper restTemplateHelper;

	/**
	 * <pre>
	 * WCS上架接口
	 * {@code @header}: <br>
	 * {@code header["user_code"]}: <br>
	 * 
	 * {@code @Param}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * {@code param["lpn"]}: 必填 包裹编码(托管信息) <br>
	 * 非必填:<br>
	 * {@code param["swh_loc_no"]}: 非必填 感应式货架ledAddress <br>
	 * 
	 * <strong>* 通用:</strong> <br>
	 * {@code param["swhapi_url"]}: WCS服务地址头 <br>
	 * {@code param["request_url"]}: WCS服务请求地址, 若有,则不根据{@code @col_WCS_URLHEADER swhapi_url}计算<br>
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public DataRow putIn(DataRow params) {
		// Stops before any request is built if the shelf code, base URL or lpn is missing.
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url", "lpn" }, 3L);
		// nocCommonPost reads api_url, and it is also echoed into the returned row.
		params.setString("api_url", "/up");

		NocPutInReqApiDto reqApiDto = new NocPutInReqApiDto();
		reqApiDto.setShelfNo(params.getString("swh_dev_code"));
		reqApiDto.setLpn(params.getString("lpn"));

		// 特殊处理....
		// 如果是mock的host, 则将stroeloc当做ledAddress
		if (params.getString("swhapi_url").endsWith("inductShelf/mock/noc")
				&& params.existsAndNotEmpty("swh_loc_no")) {
			// Only for the mock host is swh_loc_no sent, as a one-element list. Otherwise
			// ledAddress stays null and is left out.
			List<Integer> ledAddress = new ArrayList<>();
			ledAddress.add(params.getInt("swh_loc_no"));
			reqApiDto.setLedAddress(ledAddress);
		}

		// A request_url passed by the caller wins. Otherwise it is base plus path, e.g.
		// ".../inductShelf/mock/noc" + "/up" gives ".../inductShelf/mock/noc/up".
		if (params.notExistsOrIsEmpty("request_url")) {
			params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
		}
		return nocCommonPost(params, reqApiDto);
	}

	/**
	 * <pre>
	 * WCS下架接口
	 * {@code @header}: <br>
	 * {@code header["user_code"]}: <br>
	 * 
	 * {@code @Param}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * {@code param["swh_colour_code"]}: 非必填 颜色 <br>
	 * <strong>* 通用:</strong> <br>
	 * {@code param["swhapi_url"]}: WCS服务地址头 <br>
	 * {@code param["request_url"]}: WCS服务请求地址, 若有,则不根据{@code @col_WCS_URLHEADER swhapi_url}计算<br>
	 * 
	 * dsStoreloc<br>
	 * {@code dsStoreloc["swh_lotno"]}: 必填 lotno <br>
	 * {@code dsStoreloc["swh_loc_no"]}: 必填 货位 <br>
	 * 
	 * </pre>
	 *
	 * @param params
	 * @param dsStoreloc
	 * @return
	 */
	public DataRow takeOut(DataRow params, DataTable dsStoreloc) {
		// Only params are checked here. The storeloc rows are checked inside the loop below.
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url" }, 3L);
		params.setString("api_url", "/down");

		NocTakeOutReqApiDto reqApiDto = new NocTakeOutReqApiDto();

		List<NocSingleShelfReqApiDto> shelfs = new ArrayList<>();
		NocSingleShelfReqApiDto singleInfo = new NocSingleShelfReqApiDto();
		List<Integer> ledAddress = new ArrayList<>();
		singleInfo.setShelfNo(params.getString("swh_dev_code"));

		if (params.existsAndNotEmpty("swh_colour_code")) {
			singleInfo.setColor(params.getString("swh_colour_code"));
		}

		// A row missing swh_lotno or swh_loc_no aborts the call before anything is posted.
		// Addresses keep row order.
		dsStoreloc.forEach(drStoreloc -> {
			checkHelper.checkParams(drStoreloc, new String[] { "swh_lotno", "swh_loc_no" }, 3L);
			ledAddress.add(drStoreloc.getInt("swh_loc_no"));
		});
		singleInfo.setLedAddress(ledAddress);
		shelfs.add(singleInfo);
		reqApiDto.setShelfs(shelfs);
		// Only the first row's lot number is sent as transId. Lot numbers on later rows are
		// checked but not sent.
		reqApiDto.setTransId(dsStoreloc.get(0).getString("swh_lotno"));
		// 未传action时默认1
		if (params.notExistsOrIsEmpty("action")) {
			reqApiDto.setAction(1);
		} else {
			reqApiDto.setAction(params.getInt("action"));
		}

		if (params.notExistsOrIsEmpty("request_url")) {
			params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
		}
		return nocCommonPost(params, reqApiDto);
	}

	/**
	 * <pre>
	 *WCS单据取消接口
	 * {@code @header}: <br>
	 * {@code header["user_code"]}: <br>
	 * 
	 * {@code @Param}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * <strong>* 通用:</strong> <br>
	 * {@code param["swhapi_url"]}: WCS服务地址头 <br>
	 * {@code param["request_url"]}: WCS服务请求地址, 若有,则不根据{@code @col_WCS_URLHEADER swhapi_url}计算<br>
	 * 
	 * dsStoreloc<br>
	 * {@code dsStoreloc["swh_lotno"]}: 必填 lotno <br>
	 * </pre>
	 *
	 * @param params
	 * @param dsStoreloc
	 * @return
	 */
	public DataRow cancelTakeOut(DataRow params, DataTable dsStoreloc) {
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url" }, 3L);
		params.setString("api_url", "/CancelDown");

		NocCancelTakeoutReqApiDto reqApiDto = new NocCancelTakeoutReqApiDto();
		reqApiDto.setShelfNo(params.getString("swh_dev_code"));
		// The transfer id comes from the first row only, so dsStoreloc needs at least one row.
		reqApiDto.setTransferId(dsStoreloc.get(0).getString("swh_lotno"));

		if (params.notExistsOrIsEmpty("request_url")) {
			params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
		}
		return nocCommonPost(params, reqApiDto);
	}

	/**
	 * <pre>
	 * 警报接口
	 * {@code @header}: <br>
	 * {@code header["user_code"]}: <br>
	 * 
	 * {@code @Param}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * {@code param["swh_loc_no"]}: 必填 感应式货架ledAddress <br>
	 * {@code param["alarm_msg"]}: 非必填 警报消息 <br>
	 * 
	 * <strong>* 通用:</strong> <br>
	 * {@code param["swhapi_url"]}: WCS服务地址头 <br>
	 * {@code param["request_url"]}: WCS服务请求地址, 若有,则不根据{@code @col_WCS_URLHEADER swhapi_url}计算<br>
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public DataRow alarm(DataRow params) {
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url", "swh_loc_no" }, 3L);
		params.setString("api_url", "/SetAlarm");

		int swhLocNo = params.getInt("swh_loc_no");
		NocAlarmReqApiDto reqApiDto = new NocAlarmReqApiDto();
		reqApiDto.setShelfNo(params.getString("swh_dev_code"));
		// The address is written as the number plus a trailing semicolon, e.g. 12 becomes "12;".
		reqApiDto.setAddrs(swhLocNo + ";");

		if (params.existsAndNotEmpty("alarm_msg")) {
			reqApiDto.setAlarmMsg(params.getString("alarm_msg"));
		}

		if (params.notExistsOrIsEmpty("request_url")) {
			params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
		}
		return nocCommonPost(params, reqApiDto);
	}

	/**
	 * <pre>
	 * 消除警报接口
	 * {@code @header}: <br>
	 * {@code header["user_code"]}: <br>
	 * 
	 * {@code @Param}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * {@code param["swh_loc_no"]}: 必填 感应式货架ledAddress <br>
	 * 
	 * <strong>* 通用:</strong> <br>
	 * {@code param["swhapi_url"]}: WCS服务地址头 <br>
	 * {@code param["request_url"]}: WCS服务请求地址, 若有,则不根据{@code @col_WCS_URLHEADER swhapi_url}计算<br>
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public DataRow cancelAlarm(DataRow params) {
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url", "swh_loc_no" }, 3L);
		params.setString("api_url", "/CancelAlarm");

		int swhLocNo = params.getInt("swh_loc_no");
		NocAlarmReqApiDto reqApiDto = new NocAlarmReqApiDto();
		reqApiDto.setShelfNo(params.getString("swh_dev_code"));
		reqApiDto.setAddrs(swhLocNo + ";");

		if (params.notExistsOrIsEmpty("request_url")) {
			params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
		}
		return nocCommonPost(params, reqApiDto);
	}

	/**
	 * <pre>
	 * NOC查询货架状态,亮灯情况
	 * {@code @header}: <br>
	 * {@code header["user_code"]}: <br>
	 * 
	 * {@code @Param}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * <strong>* 通用:</strong> <br>
	 * {@code param["swhapi_url"]}: WCS服务地址头 <br>
	 * {@code param["request_url"]}: WCS服务请求地址, 若有,则不根据{@code @col_WCS_URLHEADER swhapi_url}计算<br>
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public DataRow qryStorelocStatus(DataRow params) {
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url" }, 3L);
		// nocCommonPost matches this exact path to parse the reply as NocQryStorelocRespApiDto.
		// Renaming it here means changing that check too.
		params.setString("api_url", "/address");

		NocSingleShelfApiDto reqApiDto = new NocSingleShelfApiDto();
		reqApiDto.setShelfNo(params.getString("swh_dev_code"));

		if (params.notExistsOrIsEmpty("request_url")) {
			params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
		}
		return nocCommonPost(params, reqApiDto);
	}

	/**
	 * <pre>
	 * NOC清除亮灯货位
	 * {@code @header}: <br>
	 * {@code header["user_code"]}: <br>
	 * 
	 * {@code @Param}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * {@code param["swh_loc_no"]}: 非必填 感应式货架ledAddress <br>
	 * <strong>* 通用:</strong> <br>
	 * {@code param["swhapi_url"]}: WCS服务地址头 <br>
	 * {@code param["request_url"]}: WCS服务请求地址, 若有,则不根据{@code @col_WCS_URLHEADER swhapi_url}计算<br>
	 * </pre>
	 * 
	 * @param params
	 * @return
	 */
	public DataRow cleanStorelocHasMtrl(DataRow params) {
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url" }, 3L);
		// Matched by exact string in nocCommonPost to choose NocCleanStorelocRespApiDto as the
		// reply type.
		params.setString("api_url", "/CmdNodes");

		// Without swh_loc_no the address list is sent empty. It is not omitted.
		List<Integer> address = new ArrayList<>();
		if (params.existsAndNotEmpty("swh_loc_no")) {
			address.add(params.getInt("swh_loc_no"));
		}

		NocCleanStorelocApiDto reqApiDto = new NocCleanStorelocApiDto();
		reqApiDto.setShelfNo(params.getString("swh_dev_code"));
		reqApiDto.setAddress(address);

		if (params.notExistsOrIsEmpty("request_url")) {
			params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
		}
		return nocCommonPost(params, reqApiDto);
	}

	/**
	 * <pre>
	 * NOC接口post请求
	 * {@code @header}: <br>
	 * 
	 * {@code @Param}: <br>
	 * {@code param["user_code"]}: <br>
	 * <strong>* 感应式货架specific:</strong> <br>
	 * {@code param["swh_dev_code"]}: 必填 货架编码 <br>
	 * <strong>* 通用:</strong> <br>
	 * {@code param["request_url"]}: 必填 WCS服务请求地址<br>
	 * </pre>
	 * 
	 * @param params
	 * @param reqApiDto
	 * @return
	 */
	public DataRow nocCommonPost(DataRow params, Object reqApiDto) {
		// request_url must already be set. Every wrapper above fills it from swhapi_url + api_url
		// when absent.
		checkHelper.checkParams(params, new String[] { "user_code", "swh_dev_code", "request_url" }, 3L);
		String swhDevCode = params.getString("swh_dev_code");
		String requestUrl = params.getString("request_url");

		// 状态查询client特殊处理
		boolean isQryStoreloc = params.existsAndNotEmpty("api_url")
				&& "/address".equals(params.getString("api_url"));
		// 清除亮灯货位client特殊处理
		boolean isCleanStoreloc = params.existsAndNotEmpty("api_url")
				&& "/CmdNodes".equals(params.getString("api_url"));

		// Replaced in every branch below.
		DataRow postResult = new DataRowImpl();

		// 调用NOC接口post请求
		if (isQryStoreloc) {
			// Failures come back as an error_msg entry, handled below, rather than as an
			// exception. The reply type must match the one read from response_data later.
			postResult = restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto,
					NocQryStorelocRespApiDto.class);
		} else if (isCleanStoreloc) {
			postResult = restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto,
					NocCleanStorelocRespApiDto.class);
		} else {
			postResult = restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto,
					NocCommonRespApiDto.class);
		}

		DataRow result = new DataRowImpl();
		// On a post failure, response_data is never read. The status is 2 and the message is the
		// raw error text.
		if (postResult.exists("error_msg")) {
			result.setInt("result_status", 2);
			result.setString("result_msg", postResult.getString("error_msg"));
		} else {
			Object respObj = null;
			boolean respStatus = false;
			String respMsg = "";
			String resultMsg = "";
			if (isQryStoreloc) {
				NocQryStorelocRespApiDto respApiDto = postResult
						.getObject("response_data", NocQryStorelocRespApiDto.class);
				respObj = respApiDto;
				respStatus = respApiDto.isStatus();
				respMsg = respApiDto.getMessage();
			} else if (isCleanStoreloc) {
				NocCleanStorelocRespApiDto respApiDto = postResult
						.getObject("response_data", NocCleanStorelocRespApiDto.class);
				respObj = respApiDto;
				respStatus = respApiDto.isStatus();
				respMsg = respApiDto.getMessage();
			} else {
				NocCommonRespApiDto respApiDto = postResult.getObject("response_data",
						NocCommonRespApiDto.class);
				respObj = respApiDto;
				respStatus = respApiDto.isStatus();
				respMsg = respApiDto.getMessage();
			}

			// 1 means success and 2 means failure. It stays 2 unless the device reports status
			// true.
			int resultStatus = 2;
			// 特殊处理, 返回接口备注信息+返回值
			boolean isCustomMsg = params.existsAndNotEmpty("is_custom_msg")
					&& "y".equals(params.getString("is_custom_msg"));
			// With is_custom_msg "y", the reply DTO is round-tripped through JSON into a map, so
			// fields such as code and message become top-level keys of the result.
			if (isCustomMsg) {
				String respJson = CoreUtils.objectToJson(respObj);
				result.addMap(CoreUtils.jsonToObject(respJson, Map.class));
			}
			if (respStatus) {
				// On success, the shelf code is the only message argument. The device's own
				// message is not used.
				resultMsg = messageHelper.getAsFormat("bs.msg.1140", swhDevCode);
				resultStatus = 1;
			} else {
				if (isCustomMsg) {
					resultStatus = 2;
					// Only a reply code of 5000 rewrites message to include the shelf code. Other
					// failure codes keep the device message as is.
					if (result.exists("code") && 5000 == Integer.parseInt(result.getString("code"))) {
						// code为5000时, 生成含货架编码的message
						respMsg = messageHelper.getAsFormat("bs.msg.1141", swhDevCode, respMsg);
						result.setString("message", respMsg);
					}
					resultMsg = respMsg;
				} else {
					// Outside custom mode, every failure message is formatted with the shelf code
					// and the device message.
					resultMsg = messageHelper.getAsFormat("bs.msg.1141", swhDevCode, respMsg);
				}
			}
			result.setString("result_msg", resultMsg);
			result.setInt("result_status", resultStatus);
		}
		// Caller params, including api_url and request_url, are echoed back, followed by the raw
		// post result.
		result.addAll(params);
		result.addAll(postResult);

		// Removed after the merge so it never appears in the returned row, even when it was passed
		// in.
		result.remove("storeloc_codes");

		// 去掉一些通用字段
		result.remove(
				new String[] { "global_id", "created_by", "created_date", "updated_by", "updated_date" });
		return result;
	}

}
