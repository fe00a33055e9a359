/*
 * Exposes bs_queue records as a master data model, using a base query that joins each queue row to
 * organization, transaction user, material, store, supplier, customer and creator/updater name
 * lookups. It also adds two POST endpoints for batch actions. Both endpoints read a "data_rows"
 * table from the request and pass each row's queue_inc to BsQueueService one row at a time. Each
 * failure adds to an error count, and only the first three failure messages are kept. The
 * endpoints return a Params holding a formatted summary message with the total, success and error
 * counts.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsQueueService;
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

@DataModel("bs/bsQueue")
public class BsQueueModel extends MasterDataModel {

	/**
	 * Filled by Spring field injection after the constructor runs, so only the endpoint methods
	 * use it.
	 */
	@Autowired
	private BsQueueService bsQueueService;
	/**
	 * Sets the model code and base select SQL, putting each select item and join clause on its own
	 * line.
	 */
	public BsQueueModel() {
      setModelCode("bs_queue");
  	StringBuilder sb = new StringBuilder();
		sb.append("select bs_queue.*,");
		sb.append("\n");
		sb.append("ims_org.org_name,");
		sb.append("\n");
		sb.append("bs_mtrl.mtrl_name,");
		sb.append("\n");
		sb.append("bs_mtrl.mtrl_desc,");
		sb.append("\n");
		sb.append("bs_store.store_name,");
		sb.append("\n");
		sb.append("bs_sup.sup_name,");
		sb.append("\n");
		// The transaction user's name is returned under the alias trx_name.
		sb.append("ims_user.user_name as trx_name,");
		sb.append("\n");
		sb.append("vi_created_name.created_name,");
		sb.append("\n");
		sb.append("vi_updated_name.updated_name,");
		sb.append("\n");
		sb.append("bs_cust.cust_name");
		sb.append("\n");
		sb.append("from bs_queue");
		sb.append("\n");
		sb.append("left join ims_org on bs_queue.org_code = ims_org.org_code");
		sb.append("\n");
		sb.append("left join ims_user on bs_queue.trx_by = ims_user.user_code");
		sb.append("\n");
		// Material and store are matched on both code and the queue row's org_code; the supplier
		// and customer joins below match on code alone.
		sb.append("left join bs_mtrl on bs_mtrl.mtrl_code=bs_queue.mtrl_code and bs_queue.org_code = bs_mtrl.org_code");
		sb.append("\n");
		sb.append("left join bs_store on bs_store.store_code=bs_queue.store_code and bs_queue.org_code = bs_store.org_code");
		sb.append("\n");
		sb.append("left join bs_sup on bs_sup.sup_code=bs_queue.sup_code ");
		sb.append("\n");
		sb.append("left join bs_cust on bs_cust.cust_code=bs_queue.cust_code ");
		sb.append("\n");
		sb.append("left join vi_created_name on bs_queue.created_by=vi_created_name.user_code");
		sb.append("\n");
		sb.append("left join vi_updated_name on bs_queue.updated_by=vi_updated_name.user_code");
		sb.append("\n");
		setBaseSelectSql(sb.toString());
    }

    @ResponseBody
    @RequestMapping(value = "/compelDelete", method = RequestMethod.POST)
	public DataRow compelDelete(@RequestBody final Params params) {
		return compelDeleteRea(params);
	}
    // Processing stops at the first record that is already posted or already deleted
    private DataRow compelDeleteRea(DataRow params) {
    	Params result = new Params();
		// An empty table raises SystemException before any service call is made.
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}

		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		int i=0;
		// i is advanced only in the branch that calls the service, so after a break it still
		// points at the row that stopped the loop.
		while(i<dataTable.size()) {
			DataRow dataRow =DataRowImpl.create();
			// The posted check runs before the deleted check, and both compare case-sensitively
			// with "y"; a null flag counts as not set.
			if("y".equals(dataTable.get(i).getString("trx_post"))){
				// Every failure increments errorCount, but only the first three add a
				// newline-separated message.
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(
					messageHelper.getAsFormat("bs.msg.0468", dataTable.get(i).getLong("queue_inc")+""));
				}
				break;
			}else if("y".equals(dataTable.get(i).getString("is_del"))){
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(
					messageHelper.getAsFormat("bs.msg.0469", dataTable.get(i).getLong("queue_inc")+""));
				}
				break;
			}else {
				// Each service call receives only this row's queue_inc and the single del_reason
				// taken from the top-level request.
				dataRow.clear();
				dataRow.setLong("queue_inc",dataTable.get(i).getLong("queue_inc"));
				dataRow.setString("del_reason",params.getString("del_reason"));
				try {
					bsQueueService.setCompelDelete(dataRow);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
					if (++errorCount <= 3) {
						if (sBuilder.length() > 0) {
							sBuilder.append("\n");
						}
						sBuilder.append(ex.getMessage());
					}
				}
				
				i++;
				continue;
			}
		}
		// Rows after the one that ended the loop were not deleted, so they count as errors too.
		if (i < dataTable.size()) {
			// With 5 rows and a posted row at index 1, errorCount is 1 and i is 1, so 5-1-1=3 is
			// added, giving 4 errors and 1 success.
			errorCount += dataTable.size() - i - 1;
		}
		String message = "";
		// Both templates receive total, success and error counts; only the error variant appends
		// the collected messages after a newline.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",dataTable.size(),
					dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}
    
    @ResponseBody
    @RequestMapping(value = "/submitTimesClear", method = RequestMethod.POST)
	public DataRow submitTimesClear(@RequestBody final Params params) {
    	// Attempts every row with no flag checks, so a failure never stops later rows; for example
    	// 4 rows with 2 throwing give 4 total, 2 success, 2 errors.
    	Params result = new Params();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		// An empty table is rejected before any service call.
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}

		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
			for (int i = 0; i < dataTable.size(); i++) {
				DataRow dataRow =DataRowImpl.create();
					dataRow.setLong("queue_inc",dataTable.get(i).getLong("queue_inc"));
					try {
					// The service gets a fresh row holding only queue_inc.
					bsQueueService.setSubmitTimesClear(dataRow);
				}catch (Exception ex) {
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
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(),
					dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",dataTable.size(),
					dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}
}
