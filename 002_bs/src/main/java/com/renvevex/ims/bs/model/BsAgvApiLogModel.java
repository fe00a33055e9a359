/*
 * Exposes the bs_agv_api_log table as a query data model. The constructor sets the model code and
 * a base select that adds the organisation name and the creator and updater names through left
 * joins. One POST endpoint, getAgvApiLogData, validates the request and returns a single log
 * entry.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsAgvApiLog")
public class BsAgvApiLogModel extends QueryDataModel {
    public BsAgvApiLogModel() {
		setModelCode("bs_agv_api_log");
		// The left joins keep log rows whose org_code, created_by or updated_by has no match;
		// org_name, created_name or updated_name is then null.
		setBaseSelectSql("select bs_agv_api_log.global_id,\n" + 
				"bs_agv_api_log.agv_log_code,\n" + 
				"bs_agv_api_log.rcs_type,\n" + 
				"bs_agv_api_log.agv_type,\n" + 
				"bs_agv_api_log.agv_api_type,\n" + 
				"bs_agv_api_log.initiator_type,\n" + 
				"bs_agv_api_log.callback_method,\n" + 
				"bs_agv_api_log.client_ip,\n" + 
				"bs_agv_api_log.local_date,\n" + 
				"bs_agv_api_log.request_id,\n" + 
				"bs_agv_api_log.request_url,\n" + 
				"bs_agv_api_log.resp_time_cost,\n" + 
				"bs_agv_api_log.resp_status,\n" + 
				"bs_agv_api_log.result_status,\n" + 
				"bs_agv_api_log.result_msg,\n" + 
				"bs_agv_api_log.rcs_task_code,\n" + 
				"bs_agv_api_log.main_lpn,\n" + 
				"bs_agv_api_log.rt_robot_code,\n" + 
				"bs_agv_api_log.remark,\n" + 
				"bs_agv_api_log.created_by,\n" + 
				"bs_agv_api_log.created_date,\n" + 
				"bs_agv_api_log.updated_by,\n" + 
				"bs_agv_api_log.updated_date,\n" + 
				"bs_agv_api_log.org_code,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_agv_api_log\n" + 
				"left join ims_org on bs_agv_api_log.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on bs_agv_api_log.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_agv_api_log.updated_by=vi_updated_name.user_code\n");
    }

	/**
	 * 调用日志查看明细
	 */
	@ResponseBody
	@RequestMapping(value = "getAgvApiLogData", method = RequestMethod.POST)
	public DataRow getAgvApiLogData(@RequestBody final Params params) {
		// The lookup below needs agv_log_code in the request, so that parameter is checked first,
		// with the argument 3L passed through to CheckHelper.
		checkHelper.checkParams(params, "agv_log_code", 3L);
		// Fetches the bs_agv_api_log row that matches the request parameters and returns it as the
		// response body.
		return checkHelper.checkData("bs_agv_api_log", params, 1L);
	}
	
}
