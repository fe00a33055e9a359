/*
 * Lists device queue entries from smt_dev_queue, with material, organization and creator and
 * updater names joined in, and offers a forced logical delete. compelDelete takes the selected
 * rows and one shared deletion reason, runs setCompelDelete for each row separately, and gathers
 * counts and the first few error messages into one reply. setCompelDelete re-reads the stored row
 * and refuses it if it is already deleted, has a nonzero ims_status, or has a queue_status outside
 * 0 to 2. Otherwise it marks the row deleted rather than removing it.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.service.BsExceQueueService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("smt/smtDevQueueQuery")
public class SmtDevQueueQueryModel extends MasterDataModel {

	@Autowired
	private BsExceQueueService bsExceQueueService;

	public SmtDevQueueQueryModel() {
		this.setModelCode("smt_dev_queue_query");
		this.setTableName("smt_dev_queue");
		// Material joins on both mtrl_code and org_code, so only material from the queue row's own
		// organization is matched.
		setBaseSelectSql("select smt_dev_queue.*, \n" +
				"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,\n" +
				"ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
				"from smt_dev_queue \n" +
				"left join bs_mtrl on bs_mtrl.mtrl_code = smt_dev_queue.mtrl_code and bs_mtrl.org_code = smt_dev_queue.org_code " +
				"left join ims_org on smt_dev_queue.org_code = ims_org.org_code \n" +
				"left join vi_created_name on smt_dev_queue.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on smt_dev_queue.updated_by=vi_updated_name.user_code \n");
	}

	@ResponseBody
	@RequestMapping(value = "/compelDelete", method = RequestMethod.POST)
	public DataRow compelDelete(@RequestBody final Params params) {
		final Params result = new Params();
		final DataTable dataTable = params.getObject("data_rows", DataTable.class);
		// An empty selection is refused as a whole, before any row is touched.
		if (dataTable.isEmpty()) {
			throw new SystemException(this.messageHelper.get("common.no.data.operator"));
		} else {
			StringBuilder sBuilder = new StringBuilder(); int errorCount = 0;

			for(int i = 0; i < dataTable.size(); ++i) {
				// Each row gets a fresh parameter row that holds only its dev_queue_inc and the
				// reason shared by the whole request.
				final DataRow dataRow = DataRowImpl.create();
				dataRow.setLong("dev_queue_inc", dataTable.get(i).getLong("dev_queue_inc"));
				dataRow.setString("del_reason", params.getString("del_reason"));

				try {
					// Each row goes through its own wrapper call, and its exception is caught
					// here, so a failing row is logged and counted while the loop goes on with the
					// rest.
					this.checkHelper.doMasterTransactionWrapper(() -> {
						this.setCompelDelete(dataRow);
					});
				} catch (Exception ex) {
					this.logger.error(ex.getMessage(), ex);
					// Every failure is counted, but only the first three messages are kept: 5 rows
					// with 4 failures give errorCount 4, three messages in the reply, and a
					// success count of 1.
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
				message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount});
			} else {
				message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount}) + "\n" + sBuilder;
			}

			result.setString("result_message", message);
			result.setInt("total_count", dataTable.size());
			result.setInt("total_success_count", dataTable.size() - errorCount);
			result.setInt("total_error_count", errorCount);
			return result;
		}
	}

	public void setCompelDelete(DataRow params) {
		checkHelper.checkParams(params, new String[]{"dev_queue_inc", "del_reason"}, 3L);

		DataRow smtDevQueueRow = checkHelper.checkData("smt_dev_queue", params, 1L);
		long devQueueInc = smtDevQueueRow.getLong("dev_queue_inc");

		if ("y".equals(smtDevQueueRow.getString("is_del"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0469", new Object[]{devQueueInc}));
		}
		if(smtDevQueueRow.getInt("ims_status") != 0){
			String colMsg = columnMapHelper.getColumnValueName("ims_status", smtDevQueueRow.getInt("ims_status"));
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1528", new Object[]{devQueueInc, colMsg}));
		}

		// Only a queue_status of 0, 1 or 2 may be forced out; any other status is reported by its
		// display name.
		List<Integer> queueStatusList = Arrays.asList(0, 1, 2);
		int queueStatus = smtDevQueueRow.getInt("queue_status");
		if(!queueStatusList.contains(queueStatus)) {
			throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1468", new Object[]{devQueueInc,this.columnMapHelper.getColumnValueName("queue_status", queueStatus)}));
		}

		// Only is_del and del_reason get new values; the old_ entries carry the key and the values
		// just read from the stored row.
		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("del_reason", params.getObject("del_reason"));
		updateRow.setObject("is_del", "y");
		updateRow.setObject("old_dev_queue_inc", smtDevQueueRow.getObject("dev_queue_inc"));
		updateRow.setObject("old_del_reason", smtDevQueueRow.getObject("del_reason"));
		updateRow.setObject("old_is_del", smtDevQueueRow.getObject("is_del"));
		masterDaoHelper.updateTable("smt_dev_queue", updateRow);
	}


}
