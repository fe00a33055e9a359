/*
 * Serves AGV task headers from bs_agv_rcs_task and their detail rows from bs_agv_rcs_task_dt,
 * which is attached as a sub-model. It also offers two POST batch endpoints, one to cancel tasks
 * and one to abort them. Each endpoint reads rows from "data_rows" and, for every row, checks the
 * keys, the modify authority for that row's org, and the task status. It then copies one shared
 * reason onto the row and passes the row to BsAgvCommonService. A row that fails is logged and
 * counted without stopping the others, and the call returns a single summary row with the counts
 * and a message.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsAgvRcsTask")
public class BsAgvRcsTaskModel extends MasterDataModel {
	@Autowired
	private BsAgvCommonService bsAgvCommonService;

	public BsAgvRcsTaskModel() {
		setModelCode("bs_agv_rcs_task");
		
		// bs_agv_rcs is reached through bs_agv_md.agv_rcs_code rather than through a column of the
		// task itself. As a result, agv_rcs_code and agv_rcs_name are filled only when the task's
		// agv_md_code matches a model in the same org. vi_created_name is joined twice, and the
		// alias vi_cancel resolves cancel_by into cancel_name.
		setBaseSelectSql("select bs_agv_rcs_task.*,\n" + 
				"bs_agv_rcs.agv_rcs_code ,bs_agv_rcs.agv_rcs_name ,bs_agv_md.agv_md_name ,bs_agv_md.task_template ,\n" + 
				"bs_agv_scene.scene_name ,bs_agv_point.agv_point_name as bof_point_name,bs_agv_lpn_md.lpn_md_name ,\n" + 
				"bs_pl.pl_name as bof_pl_name,bs_wp.wp_name as bof_wp_name,bs_dev.dev_name as bof_dev_name,bs_store.store_name as bof_store_name,\n" + 
				"bs_swh_dev.swh_dev_name as bof_swh_dev_name,bs_swh_roadway.swh_roadway_name as bof_swh_roadway_name,bs_agv_pickdesk.pickdesk_name as bof_pickdesk_name,\n" + 
				"vi_cancel.created_name as cancel_name,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_agv_rcs_task\n" + 
				"left join bs_agv_md on bs_agv_md.org_code =bs_agv_rcs_task.org_code and bs_agv_md.agv_md_code = bs_agv_rcs_task.agv_md_code\n" + 
				"left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_rcs_task.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_md.agv_rcs_code \n" + 
				"left join bs_agv_scene on bs_agv_scene.scene_code = bs_agv_rcs_task.scene_code \n" + 
				"left join bs_agv_point on bs_agv_point.agv_point_code = bs_agv_rcs_task.bof_point_code \n" + 
				"left join bs_agv_lpn_md on bs_agv_lpn_md.org_code = bs_agv_rcs_task.org_code and bs_agv_lpn_md.lpn_md_code = bs_agv_rcs_task.lpn_md_code \n" + 
				"left join bs_pl on bs_pl.org_code = bs_agv_rcs_task.org_code and bs_pl.pl_code=bs_agv_rcs_task.bof_pl_code \n" + 
				"left join bs_wp on bs_wp.org_code = bs_agv_rcs_task.org_code and bs_wp.wp_code=bs_agv_rcs_task.bof_wp_code  \n" + 
				"left join bs_dev on bs_dev.org_code = bs_agv_rcs_task.org_code and bs_dev.dev_code=bs_agv_rcs_task.bof_dev_code  \n" + 
				"left join bs_store on bs_store.org_code = bs_agv_rcs_task.org_code and bs_store.store_code =bs_agv_rcs_task.bof_store_code  \n" + 
				"left join bs_storeloc on bs_storeloc.org_code = bs_agv_rcs_task.org_code and bs_storeloc.store_code =bs_agv_rcs_task.bof_store_code and bs_storeloc.storeloc_code=bs_agv_rcs_task.bof_storeloc_code  \n" + 
				"left join bs_swh_dev on bs_swh_dev.swh_dev_code = bs_agv_rcs_task.bof_swh_dev_code \n" + 
				"left join bs_swh_roadway on bs_swh_roadway.org_code = bs_agv_rcs_task.org_code and bs_swh_roadway.swh_roadway_code = bs_agv_rcs_task.bof_swh_roadway_code \n" + 
				"left join bs_agv_pickdesk on bs_agv_pickdesk.org_code = bs_agv_rcs_task.org_code and bs_agv_pickdesk.pickdesk_code = bs_agv_rcs_task.bof_pickdesk_code \n" + 
				"left join vi_created_name vi_cancel  on vi_cancel.user_code = bs_agv_rcs_task.cancel_by \n" + 
				"left join ims_org on ims_org.org_code = bs_agv_rcs_task.org_code\n" + 
				"left join vi_created_name on vi_created_name.user_code = bs_agv_rcs_task.created_by\n" + 
				"left join vi_updated_name on vi_updated_name.user_code = bs_agv_rcs_task.updated_by\n" + 
				"");
		
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L)));

		// The detail query ends with the named parameter :rcs_task_code, so it returns the detail
		// rows of one task at a time. Its join back to bs_agv_rcs_task supplies the org_code that
		// every org-scoped lookup below matches on. bs_dev is joined twice: once for
		// site_dev_code, and once as bs_dev_lift for lift_code, which yields lift_name.
		SubDataModel subDataModel = new SubDataModel("bs_agv_rcs_task_dt");
		subDataModel.setBaseSelectSql("select bs_agv_rcs_task_dt.*,\n" + 
				"bs_pl.pl_name as site_pl_name,bs_wp.wp_name as site_wp_name,bs_dev.dev_name as site_dev_name,bs_store.store_name as site_store_name,\n" + 
				"bs_swh_dev.swh_dev_name as site_swh_dev_name,bs_swh_roadway.swh_roadway_name as site_swh_roadway_name,bs_agv_pickdesk.pickdesk_name as site_pickdesk_name,\n" + 
				"bs_agv_point.agv_point_name as site_point_name,bs_agv_area.agv_area_name as site_area_name,vi_receive.created_name as receive_name,bs_dev_lift.dev_name as lift_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_agv_rcs_task_dt\n" + 
				"left join bs_agv_rcs_task on bs_agv_rcs_task_dt.rcs_task_code=bs_agv_rcs_task.rcs_task_code\n" + 
				"left join bs_pl on bs_pl.org_code = bs_agv_rcs_task.org_code and bs_pl.pl_code=bs_agv_rcs_task_dt.site_pl_code \n" + 
				"left join bs_wp on bs_wp.org_code = bs_agv_rcs_task.org_code and bs_wp.wp_code=bs_agv_rcs_task_dt.site_wp_code  \n" + 
				"left join bs_dev on bs_dev.org_code = bs_agv_rcs_task.org_code and bs_dev.dev_code=bs_agv_rcs_task_dt.site_dev_code  \n" + 
				"left join bs_store on bs_store.org_code = bs_agv_rcs_task.org_code and bs_store.store_code =bs_agv_rcs_task_dt.site_store_code  \n" + 
				"left join bs_storeloc on bs_storeloc.org_code = bs_agv_rcs_task.org_code and bs_storeloc.store_code =bs_agv_rcs_task_dt.site_store_code and bs_storeloc.storeloc_code=bs_agv_rcs_task_dt.site_storeloc_code  \n" + 
				"left join bs_swh_dev on bs_swh_dev.swh_dev_code = bs_agv_rcs_task_dt.site_swh_dev_code \n" + 
				"left join bs_swh_roadway on bs_swh_roadway.org_code = bs_agv_rcs_task.org_code and bs_swh_roadway.swh_roadway_code = bs_agv_rcs_task_dt.site_swh_roadway_code \n" + 
				"left join bs_agv_pickdesk on bs_agv_pickdesk.org_code = bs_agv_rcs_task.org_code and bs_agv_pickdesk.pickdesk_code = bs_agv_rcs_task_dt.site_pickdesk_code \n" + 
				"left join bs_agv_point on bs_agv_point.agv_point_code = bs_agv_rcs_task_dt.site_point_code and bs_agv_point.org_code = bs_agv_rcs_task.org_code \n" + 
				"left join bs_agv_area on bs_agv_area.agv_area_code = bs_agv_rcs_task_dt.site_area_code and bs_agv_area.org_code = bs_agv_rcs_task.org_code \n" + 
				"left join bs_dev bs_dev_lift on bs_dev_lift.org_code = bs_agv_rcs_task.org_code and bs_dev_lift.dev_code = bs_agv_rcs_task_dt.lift_code \n" + 
				"left join vi_created_name vi_receive on vi_receive.user_code = bs_agv_rcs_task_dt.receive_by \n" + 
				"left join vi_created_name on bs_agv_rcs_task_dt.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_agv_rcs_task_dt.updated_by=vi_updated_name.user_code\n" + 
				"where bs_agv_rcs_task_dt.rcs_task_code = :rcs_task_code");
		add(subDataModel);
	}
	
	/**
	 * 任务明细取消任务
	 */
	@ResponseBody
	@RequestMapping(value = "agvRcsTaskCancel", method = { RequestMethod.POST })
	public DataRow agvRcsTaskCancel(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		// An empty table is refused with SystemException before any row is touched, so the caller
		// gets an error instead of a summary that reports zero rows.
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		
		List<DataRowImpl> rows = dataTable.getRows();
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		for (DataRowImpl row : rows) {
			try {
				// The checks run in order: the required keys, then modify authority for the row's
				// own org_code, then the status. The status must be one of 1, 2, 3 or 5, so a task
				// in status 4, for example, is rejected. Any failure throws, and only that row
				// skips the service call.
				checkHelper.checkParams(row, new String[] { "rcs_task_code", "org_code" }, 3L);
				authorityHelper.checkUrl("modify", row.getString("org_code"));
				checkHelper.checkStat(row, "rcs_task_code", "rcs_task_status", new int[] { 1, 2, 3, 5 });
				// The reason is read from the top-level params, not from the row, so every row in
				// the batch gets the same cancel_reason. When the reason is absent or empty, the
				// row keeps whatever value it already had.
				if (params.existsAndNotEmpty("cancel_reason")) {
					row.setString("cancel_reason", params.getString("cancel_reason"));
				}
				bsAgvCommonService.updateRcsTaskCancel(row);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				errorCount++;
				// Only the first three error messages are kept, joined by newlines; later failures
				// are logged and counted but left out of the text. For example, with 5 rows of
				// which 4 fail, the message lists 3 errors, total_error_count is 4 and
				// total_success_count is 1.
				if (errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		
		String message = "";
		// With no errors, the plain template is used and the success count equals the size.
		// Otherwise, the error template receives the same three numbers, followed by the collected
		// messages on a new line.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
		}
		// The result row repeats the three counts as separate fields so callers do not have to
		// parse result_message.
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);

		return result;
	}
	
	/**
	 * 任务明细终止任务
	 */
	@ResponseBody
	@RequestMapping(value = "agvRcsTaskAborted", method = { RequestMethod.POST })
	public DataRow agvRcsTaskAborted(@RequestBody final Params params) {
		// Follows the same flow as agvRcsTaskCancel, except that it carries aborted_reason and
		// calls updateRcsTaskAborted. Both endpoints accept the same statuses, 1, 2, 3 and 5, so a
		// task in any of these statuses can be either cancelled or aborted.
		DataRow result = DataRowImpl.create();
		
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		
		List<DataRowImpl> rows = dataTable.getRows();
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		for (DataRowImpl row : rows) {
			try {
				checkHelper.checkParams(row, new String[] { "rcs_task_code", "org_code" }, 3L);
				authorityHelper.checkUrl("modify", row.getString("org_code"));
				checkHelper.checkStat(row, "rcs_task_code", "rcs_task_status", new int[] { 1, 2, 3, 5 });
				// As with cancelling, a single aborted_reason from the request is applied to every
				// row in the batch.
				if (params.existsAndNotEmpty("aborted_reason")) {
					row.setString("aborted_reason", params.getString("aborted_reason"));
				}
				bsAgvCommonService.updateRcsTaskAborted(row);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				errorCount++;
				// The same limit applies: at most three messages appear in the text, while
				// errorCount still counts every failed row.
				if (errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		
		String message = "";
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);

		return result;
	}
	
}
