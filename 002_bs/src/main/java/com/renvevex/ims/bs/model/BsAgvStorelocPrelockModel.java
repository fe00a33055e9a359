/*
 * Serves the bs_agv_storeloc_prelock table as a data model and adds one batch endpoint for
 * removing AGV pre-locks. The base select left-joins store, location, sublocation, device,
 * roadway, dmd, LPN model, org and the creator and updater name views, so list rows carry display
 * names. An org_code relation rule is registered for updates. agvRemovePreLock handles each
 * submitted row on its own: it checks the row, checks delete rights for the row's org, then hands
 * the row to BsAgvCommonService. It counts the failures and returns a summary row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsAgvStorelocPrelock")
public class BsAgvStorelocPrelockModel extends MasterDataModel {
	
	@Autowired
	private BsAgvCommonService bsAgvCommonService;
	
	public BsAgvStorelocPrelockModel() {
		setModelCode("bs_agv_storeloc_prelock");
		// Left joins keep a prelock row even when a referenced record is absent. A location is
		// matched on storeloc_code together with store_code and org_code. The device, roadway and
		// dmd joins chain through bs_storeloc, so all of their columns are null when no location
		// row matches.
		setBaseSelectSql(""
			    + "select bs_agv_storeloc_prelock.*,\n"
			    + "bs_store.store_name,bs_agv_lpn_md.lpn_md_name,\n"
			    + "bs_storeloc.swh_devlayer_no,bs_storeloc.swh_loc_no,bs_storesub.storesub_code,bs_storesub.storesub_name,\n"
			    + "bs_swh_dev.swh_dev_code,bs_swh_dev.swh_dev_name,bs_swh_roadway.swh_roadway_code,bs_swh_roadway.swh_roadway_name,\n"
			    + "bs_swh_dmd.swh_dmd_code,bs_swh_dmd.swh_dmd_name,bs_swh_dmd.swh_dmd_type,\n"
			    + "ims_org.org_name,\n"
			    + "vi_created_name.created_name,\n"
			    + "vi_updated_name.updated_name\n"
			    + "from bs_agv_storeloc_prelock\n"
			    + "left join bs_store on bs_store.store_code = bs_agv_storeloc_prelock.store_code and bs_store.org_code = bs_agv_storeloc_prelock.org_code\n"
			    + "left join bs_storeloc on bs_storeloc.storeloc_code = bs_agv_storeloc_prelock.storeloc_code and bs_storeloc.store_code = bs_agv_storeloc_prelock.store_code and bs_storeloc.org_code = bs_agv_storeloc_prelock.org_code \n"
			    + "left join bs_storesub on bs_storesub.storesub_code = bs_storeloc.storesub_code and bs_storesub.store_code = bs_storeloc.store_code and bs_storesub.org_code = bs_storeloc.org_code\n"
			    + "left join bs_swh_dev on bs_swh_dev.swh_dev_code = bs_storeloc.swh_dev_code\n"
			    + "left join bs_swh_roadway on bs_swh_roadway.swh_roadway_code = bs_swh_dev.swh_roadway_code and bs_swh_roadway.org_code = bs_swh_dev.org_code\n"
			    + "left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code = bs_swh_dev.swh_dmd_code\n"
			    + "left join bs_agv_lpn_md on bs_agv_lpn_md.lpn_md_code = bs_agv_storeloc_prelock.lpn_md_code and bs_agv_lpn_md.org_code = bs_agv_storeloc_prelock.org_code\n"
			    + "left join ims_org on ims_org.org_code = bs_agv_storeloc_prelock.org_code\n"
			    + "left join vi_created_name on vi_created_name.user_code = bs_agv_storeloc_prelock.created_by\n"
			    + "left join vi_updated_name on vi_updated_name.user_code = bs_agv_storeloc_prelock.updated_by\n");
		
		// On update, org_code is related to ims_org; the flag value is passed to the rule as
		// given.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
	}
	
	@ResponseBody
	@RequestMapping(value = "agvRemovePreLock", method = RequestMethod.POST)
	public DataRow agvRemovePreLock(@RequestBody final DataTable dataTable) {
		DataRow result = DataRowImpl.create();
		// An empty request is rejected as a whole before any row is touched, so no summary row is
		// returned in that case.
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		// Each row runs in its own try block, so one failing row does not stop the rest. Rows
		// already handled are not undone when a later row fails.
		for (DataRowImpl row : rows) {
			try {
				// Parameters are checked before the authority check, and both come before the
				// service call. A failure in either step skips the service call for that row.
				checkHelper.checkParams(row, new String[] { "lpn" ,"org_code"}, 3L);
				authorityHelper.checkUrl("delete", row.getString("org_code"));
				bsAgvCommonService.agvRemovePreLock(row);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				++errorCount;
				// Only the first three error texts go into the message; every failure is still
				// logged and counted. Example: 5 rows with 4 failures gives 3 texts, total 5,
				// success 1, errors 4.
				if (errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		String message = "";
		// The format arguments are total, success and error counts. The error variant also appends
		// the collected texts.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n"
					+ sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}

	
}
