/*
 * Serves bs_exce_queue entries for a notification query screen, each with an exception code and
 * localized name resolved through either its exception document or its source exception handle.
 * Two POST endpoints apply a batch action to the selected rows one at a time through
 * BsExceQueueService. A failing row is logged and counted without stopping the rest, and each
 * endpoint returns the same summary of total, success and error counts.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsExceQueueService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsExceQueueNotifyQuery")
public class BsExceQueueNotifyQueryModel extends MasterDataModel {
	@Autowired
	private BsExceQueueService bsExceQueueService;

	public BsExceQueueNotifyQueryModel() {
		this.setModelCode("bs_exce_queue");

		// The code comes from the matching document when there is one, else from the handle found
		// by src_hand_inc. The name likewise prefers the document's exception, localized when an
		// ims_message row exists for the current locale, and falls back to the handle's exception.
		String baseSql = "select a.*,\n"
				+ "case when b.exce_code is not null then b.exce_code else d.exce_code end exce_code,\n"
				+ "case when (case when im.msg_key is not null then im.msg_value else c.exce_name end) is not null \n"
				+ "        then (case when im.msg_key is not null then im.msg_value else c.exce_name end) \n"
				+ "         else (case when eim.msg_key is not null then eim.msg_value else e.exce_name end) end exce_name,\n"
				+ "ims_org.org_name,\n" + "ims_user.user_name,\n" + "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n" + "from bs_exce_queue a \n"
				+ "left join bs_exce_doc b on a.org_code=b.org_code and a.exce_doc_code=b.exce_doc_code\n"
				+ "left join bs_exce c on b.org_code=c.org_code and b.exce_code=c.exce_code\n"
				+ "left join ims_message im on c.exce_name_key=im.msg_key and im.locale_code=:current_locale_code\n"
				+ "left join bs_exce_handle d on a.org_code=d.org_code and a.src_hand_inc=d.exce_hand_inc\n"
				+ "left join bs_exce e on d.org_code=e.org_code and d.exce_code=e.exce_code\n"
				+ "left join ims_message eim on e.exce_name_key=eim.msg_key and eim.locale_code=:current_locale_code\n"
				+ "left join ims_org on a.org_code = ims_org.org_code\n"
				+ "left join ims_user on a.user_code = ims_user.user_code\n"
				+ "left join vi_created_name on a.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n";
		this.setBaseSelectSql(baseSql);
	}

	@ResponseBody
	@RequestMapping(value = "/compelDelete", method = RequestMethod.POST)
	public DataRow compelDelete(@RequestBody final Params params) {
		Params result = new Params();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		// An empty selection is rejected before any service call.
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}

		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow dataRow = DataRowImpl.create();
			// Only the queue key and the request's single del_reason are handed to the service;
			// other submitted columns are ignored.
			dataRow.setLong("exce_queue_inc", dataTable.get(i).getLong("exce_queue_inc"));
			dataRow.setString("del_reason", params.getString("del_reason"));
			try {
				this.bsExceQueueService.setCompelDelete(dataRow);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				// Every failure is counted, but only the first three messages are kept, separated
				// by newlines. Example: 5 rows with 4 failures give total 5, success 1, errors 4,
				// and a reply listing 3 of the 4 errors.
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		String message = "";
		// Both message keys receive total, success and error counts; when any row failed, the kept
		// error texts follow on new lines.
		if (errorCount == 0) {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", (dataTable.size()),
					(dataTable.size() - errorCount), errorCount);
		} else {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", (dataTable.size() - errorCount));
		result.setInt("total_error_count", errorCount);

		return result;
	}

	@ResponseBody
	@RequestMapping(value = "/sendTryTimesClear", method = RequestMethod.POST)
	public DataRow sendTryTimesClear(@RequestBody final Params params) {
		Params result = new Params();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}

		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow dataRow = DataRowImpl.create();
			// Same batch pattern as compelDelete, but the service receives only the queue key.
			dataRow.setLong("exce_queue_inc", dataTable.get(i).getLong("exce_queue_inc"));
			try {
				this.bsExceQueueService.setSendTryTimesClear(dataRow);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		String message = "";
		if (errorCount == 0) {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", (dataTable.size()),
					(dataTable.size() - errorCount), errorCount);
		} else {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", (dataTable.size() - errorCount));
		result.setInt("total_error_count", errorCount);

		return result;
	}
}
