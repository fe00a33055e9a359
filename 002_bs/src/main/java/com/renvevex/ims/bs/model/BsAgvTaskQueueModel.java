/*
 * Exposes the AGV task queue table as a data model and marks batches of its rows as deleted. The
 * constructor sets the model code and a base select that adds display names from the org, creator
 * and updater views, the AGV model, RCS, scene, start and end switch devices, and end area. It
 * also registers a relation rule on org_code. delData updates each posted row separately, keeps
 * going past failures, and returns a summary row of counts and a message.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsAgvTaskQueue")
public class BsAgvTaskQueueModel extends MasterDataModel {

	
	public BsAgvTaskQueueModel() {
		setModelCode("bs_agv_task_queue");
		// Every join is a left join, so queue rows without matches still appear with null names.
		// bs_agv_rcs matches on bs_agv_md.agv_rcs_code, so it relies on the bs_agv_md join before
		// it. Aliases c and d join the same device table for the bof and eof device codes.
		setBaseSelectSql(""
			+ "select bs_agv_task_queue.*,bs_agv_md.agv_md_name,bs_agv_md.task_template,bs_agv_scene.scene_name,\n"
			+ "c.swh_dev_name bof_swh_dev_name,d.swh_dev_name eof_swh_dev_name,\n"
			+ "f.agv_area_name eof_area_name,bs_agv_rcs.agv_rcs_code,bs_agv_rcs.agv_rcs_name,\n"
			+ "ims_org.org_name,\n"
			+ "vi_created_name.created_name,\n"
			+ "vi_updated_name.updated_name\n"
			+ "from bs_agv_task_queue\n"
			+ "left join ims_org on bs_agv_task_queue.org_code = ims_org.org_code\n"
			+ "left join vi_created_name on bs_agv_task_queue.created_by=vi_created_name.user_code\n"
			+ "left join vi_updated_name on bs_agv_task_queue.updated_by=vi_updated_name.user_code\n"
			+ "left join bs_agv_md on bs_agv_task_queue.org_code = bs_agv_md.org_code \n"
			+ "   and bs_agv_task_queue.agv_md_code = bs_agv_md.agv_md_code \n"
			+ "left join bs_agv_rcs on bs_agv_task_queue.org_code = bs_agv_rcs.org_code\n"
			+ "  and bs_agv_md.agv_rcs_code = bs_agv_rcs.agv_rcs_code \n"
			+ "left join bs_agv_scene on bs_agv_task_queue.scene_code = bs_agv_scene.scene_code\n"
			+ "left join bs_swh_dev c on bs_agv_task_queue.org_code = c.org_code\n"
			+ "  and bs_agv_task_queue.bof_swh_dev_code = c.swh_dev_code\n"
			+ "left join bs_swh_dev d on bs_agv_task_queue.org_code = d.org_code\n"
			+ "  and bs_agv_task_queue.eof_swh_dev_code = d.swh_dev_code\n"
			+ "left join bs_agv_area f on bs_agv_task_queue.org_code = f.org_code\n"
			+ "  and bs_agv_task_queue.eof_area_code = f.agv_area_code \n");
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
	}
	
	
	@ResponseBody
	@RequestMapping(value = "/delData", method = RequestMethod.POST)
	public DataRow delData(@RequestBody final DataTable dataTable) {
		DataRow result = DataRowImpl.create();
		// An empty batch is rejected with an exception before any row is touched.
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		// Each row has its own try block, so one failing row does not stop the rest.
		for (DataRowImpl dataRow : rows) {
			try {
				// The authority check runs before the update, so a rejected row is counted as an
				// error and is not updated.
				deleteAuthorityHandler(dataRow);
				DataRow params = DataRowImpl.create();
				// Prior values come through getObjectOrOld, while is_del and del_reason are taken
				// as sent in the row.
				params.setObject("old_agv_queue_inc", DataRowUtils.getObjectOrOld(dataRow, "old_agv_queue_inc"));
				params.setObject("old_is_del", DataRowUtils.getObjectOrOld(dataRow, "old_is_del"));
				params.setObject("old_del_reason", DataRowUtils.getObjectOrOld(dataRow, "old_del_reason"));
				params.setObject("is_del", dataRow.getObject("is_del"));
				params.setObject("del_reason", dataRow.getObject("del_reason"));
				params.setObject("old_queue_status", DataRowUtils.getObjectOrOld(dataRow, "old_queue_status"));
				// queue_status is always set to 8, whatever the row carries.
				params.setObject("queue_status", 8);
				masterDaoHelper.updateTable("bs_agv_task_queue", params);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				++errorCount;
				// Every failure is counted, but only the first three messages are kept, separated
				// by newlines. For example, four failures give errorCount 4 and three messages.
				if (errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		String message = "";
		// Both templates get total, success and error counts. For example, 5 rows with 2 failures
		// give 5, 3, 2, using the error template followed by the kept messages.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
		}
		// The counts are also returned as separate fields, so callers need not parse the message.
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}
}
