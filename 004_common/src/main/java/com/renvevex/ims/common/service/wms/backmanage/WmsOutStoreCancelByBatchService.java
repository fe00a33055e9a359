/*
 * Lists a document's issued boxes from bs_mn_lpn and cancels each checked row through
 * BaseBatchCancelService's hooks. getBatchCancelMtrlTable resolves the document code and returns
 * every qualifying issue record in mn_inc order. saveCancelByChecked builds per-row save params
 * with the quantity to return, then hands them to WmsOutStoreCancelService, first for checks and
 * then for the save.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * WMS出仓撤销-直接从表中获取物料信息，进行批量撤销
 *
 */
public class WmsOutStoreCancelByBatchService extends BaseBatchCancelService {

	@Autowired
	private WmsBackLpnCommonService wmsBackLpnCommonService;

	@Autowired
	private WmsOutStoreCancelService wmsOutStoreCancelService;


	@Override
	public void checkExtLpnHaveOtherOutStatData(DataRow params) {
		super.checkExtLpnHaveOtherOutStatData(params);
	}

	@Override
	public DataTable getBatchCancelMtrlTable(DataRow params) {
		// The document code comes from mo_code_selector first, then doc_code_selector, and only
		// otherwise must mn_code already be present. When both selectors are set, mo_code_selector
		// wins.
		if (params.existsAndNotEmpty("mo_code_selector")) {
			params.setString("mn_code", params.getString("mo_code_selector"));
		} else if (params.existsAndNotEmpty("doc_code_selector")) {
			params.setString("mn_code", params.getString("doc_code_selector"));
		} else {
			checkHelper.checkParams(params, new String[]{"mn_code"}, 3L);
		}
		checkHelper.checkParams(params, new String[]{"org_code"}, 3L);

		StringBuilder query = new StringBuilder();
		query.append(
				"select a.global_id, a.org_code, a.mtrl_code, a.lotno, b.sku_code, a.lpn_id, a.lpn, b.lpn_type, b.ext_lpn, \n");
		query.append(
				" a.mn_inc,a.lpn_mp_stat,a.remain_qty,a.lpn_init_qty,a.mn_out_by,a.mn_out_date,a.out_store_code,\n");
		query.append(
				" d.sku_name,c.mtrl_name,c.mtrl_desc,a.mn_code,a.mn_src_type,e.user_name as mn_out_name \n");
		query.append("from bs_mn_lpn a  \n");
		query.append("  inner join bs_lpn_stock b on b.lpn_id = a.lpn_id \n");
		query.append("  inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n");
		query.append("  left join bs_mtrl_sku_hd d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code and a.sku_code = d.sku_code \n");
		query.append("  left join ims_user e on e.user_code = a.mn_out_by \n");
		query.append("where a.org_code=:org_code \n");
		query.append("  and a.mn_code=:mn_code \n");

		// No per-box de-duplication is done, so every record of a box that passes these filters is
		// listed.
		query.append("  and a.lpn_mp_stat in (0,1) \n");
		query.append("  and a.ld_date is null \n");
		query.append("  and a.bk_qty=0 \n");
		query.append("  and a.lpn_out_stat=1 \n");

		// The outer-box filter needs node_path_like in params whenever by_ext_lpn is set.
		if (params.existsAndNotEmpty("by_ext_lpn")) {
			query.append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and b.ext_lpn = x.lpn \n");
			query.append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
		}

		query.append("order by a.mn_inc\n");

		return masterDaoHelper.select(query.toString(), params);
	}

	@Override
	protected void saveCancelByChecked(DataRow params, DataRow drCheckedLpn, boolean isPackMtrl) {
		checkHelper.checkParams(params, new String[]{"org_code"}, 3L);

		DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(drCheckedLpn, saveParams, "lpn_id", "lpn", "mn_inc",
				"mn_src_type", "lpn_mp_stat", "remain_qty", "lpn_init_qty",
				"mtrl_code", "mtrl_name", "mtrl_desc");
		saveParams.addAll(params);
		// Status 0 returns the whole initial quantity, and any other status returns what remains.
		// For example, a box with initial 100 and remaining 40 returns 100 at status 0 and 40 at
		// status 1.
		if (0 == drCheckedLpn.getInt("lpn_mp_stat")) {
			saveParams.setNumeric("back_qty", drCheckedLpn.getNumeric("lpn_init_qty"));
		} else {
			saveParams.setNumeric("back_qty", drCheckedLpn.getNumeric("remain_qty"));
		}
		String extLpn = drCheckedLpn.getString("ext_lpn");
		// Packed material records the outer LPN in the shared params for the base check. A single
		// box has any ext_lpn taken from params removed.
		if (isPackMtrl) {
			params.setString("ext_lpn", extLpn);
			checkExtLpnHaveOtherOutStatData(params);
			saveParams.setString("ext_lpn", extLpn);
		} else if (saveParams.existsAndNotEmpty("ext_lpn")) {
			saveParams.remove("ext_lpn");
		}
		// The batch checks must pass before saveByBatchCancel runs.
		wmsOutStoreCancelService.checkBeforeSaveByBatch(saveParams);
		wmsOutStoreCancelService.saveByBatchCancel(saveParams, isPackMtrl);
	}

}
