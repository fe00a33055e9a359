/*
 * Lists the boxes (LPNs) issued out against a production order and cancels those issues, either
 * one scanned box at a time or as a batch of checked rows. checkSelectMo validates the chosen
 * order and, if given, its material. checkScanLpn resolves and checks a scanned box and returns a
 * row with the box's full initial quantity as back_qty. saveByLpn and saveCancelByChecked both run
 * checkBeforeMoMpCancel, then the API check with type 35, then a save on
 * WmsBackMtrlNotImsByLpnService, using event EVT_WMS00052 and opt_src_type 12.
 * getBatchCancelMtrlTable and saveCancelByChecked override the batch hooks of
 * BaseBatchCancelService.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * wms非系统生产工单领料撤销
 */
public class WmsNotImsMoMpCancelService extends BaseBatchCancelService {

	@Autowired
	private WmsBackMtrlNotImsByLpnService wmsBackMtrlNotImsByLpnService;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	/**
	 * 选择工单信息
	 * 
	 * @param params
	 */
	public void checkSelectMo(DataRow params) {
		// The delegated order check reads mg_types [1, 2, 3] from params, and params keeps this
		// list after the call.
		List<Integer> mgTypes = new ArrayList<>();
		mgTypes.add(1);
		mgTypes.add(2);
		mgTypes.add(3);
		params.setObject("mg_types", mgTypes);

		DataRow bsMoRow = wmsBackMtrlNotImsByLpnService.checkSelectMo(params);
		// The material check runs only when a material code was given. Its date window runs from
		// one day before the order was created to one day past server time, so an order created on
		// the 10th, checked on the 20th, gives the 9th to the 21st.
		if (params.existsAndNotEmpty("mtrl_code")) {
			DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "mo_code", "mtrl_code");
			checkParams.setDate("start_date", DateTimeUtils.addDays(bsMoRow.getDate("created_date"), -1));
			checkParams.setDate("end_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			// The check flags are 9 OR'd with the flag requiring the material to be on an issued
			// box of the order.
			checkHelper.checkData("bs_mtrl", checkParams,
					CoreUtils.bitOr(9L, BsCheckType.BsMtrl.MTRL_EXISTS_MO_OUT_LPN));
		}
	}

	/**
	 * 扫箱码 校验箱信息
	 * 
	 * @param params
	 */
	public DataRow checkScanLpn(DataRow params) {
		// The resolved LPN is written back into params so that the sequence check and stock lookup
		// below use it.
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);
		bsLpnCommonService.checkSeqLpn(params);

		params.setInt("scan_lpn_type", 1);
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 5121L);
		// The delegate's check runs on a copy. Only lpn_init_qty and the material code, name and
		// description are copied back into params, while the returned copy carries back_qty.
		DataRow checkParams = DataRowImpl.create().addAll(params);
		checkParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		checkParams.setString("ds_batch_cancel_mtrl_table", "y");
		wmsBackMtrlNotImsByLpnService.checkByLpnId(checkParams);
		// back_qty is the box's full initial quantity, so a scan always cancels the whole box.
		checkParams.setNumeric("back_qty", checkParams.getNumeric("lpn_init_qty"));

		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		params.setNumeric("lpn_init_qty", checkParams.getNumeric("lpn_init_qty"));
		BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, "mtrl_code", "mtrl_name", "mtrl_desc");
		return checkParams;
	}

	/**
	 * 保存物料
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void saveByLpn(DataRow params) {
		// The request params are copied, and the event code and source type are set before any
		// check runs.
		DataRow saveParams = DataRowImpl.create().addAll(params);
		saveParams.setString("evt_code", "EVT_WMS00052");
		saveParams.setInt("opt_src_type", 12);
		checkBeforeMoMpCancel(saveParams);
		wmsBackLpnCommonService.checkByLpnApi(saveParams, 35);
		wmsBackMtrlNotImsByLpnService.saveNotImsBackAndApi(saveParams, 35);
	}

	@Override
	public DataTable getBatchCancelMtrlTable(DataRow params) {
		// The order's org_code and mo_code are required before the query is built.
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);

		StringBuilder query = new StringBuilder();

		query.append("select * \n");
		query.append("from ( \n");
		query.append("select a.global_id,a.org_code,a.mtrl_code,a.lpn_id,a.lpn,a.mn_inc,\n");
		query.append(
				"a.lpn_mp_stat,b.lpn_type,b.ext_lpn,b.sku_code,a.lotno,\n");
		query.append(
				"a.lpn_init_qty,a.lpn_out_stat,a.mn_out_by,a.mn_out_date,a.out_store_code,a.bk_qty, \n");
		query.append("c.mtrl_name,c.mtrl_desc,a.mn_code, d.sku_name, a.mn_src_type,e.user_name as mn_out_name,\n");
		// rw numbers each box's records from the newest mn_inc down. The outer filters then test
		// only the newest record, so a box whose latest record has lpn_out_stat other than 1 or a
		// nonzero bk_qty is dropped even if an older record qualifies.
		query.append("row_number() over(partition by a.lpn_id order by a.mn_inc desc) rw  \n");
		query.append("from bs_mn_lpn a\n");
		query.append("    inner join bs_lpn_stock b on b.lpn_id = a.lpn_id \n");
		query.append("    inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n");
		query.append("    left join bs_mtrl_sku_hd d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code and a.sku_code = d.sku_code \n");
		query.append(
				"    left join ims_user e on e.user_code = a.mn_out_by \n");
		query.append("where a.org_code=:org_code \n");
		query.append("    and a.mn_code=:mo_code \n");

		// The optional material filter sits inside the subquery, so it narrows the records before
		// the newest one per box is picked.
		if (params.existsAndNotEmpty("mtrl_code")) {
			query.append("    and a.mtrl_code=:mtrl_code \n");
		}
		query.append(") x \n");
		query.append("where rw=1 \n");
		query.append(" and lpn_out_stat=1\n");
        query.append(" and bk_qty = 0 \n");

		// Both out-date bounds are inclusive, and each applies only when given.
		if (params.existsAndNotEmpty("mn_out_start_date")) {
			query.append(" and mn_out_date >=:mn_out_start_date \n");
		}

		if (params.existsAndNotEmpty("mn_out_end_date")) {
			query.append(" and mn_out_date <=:mn_out_end_date \n");
		}

		// by_ext_lpn keeps only boxes whose outer LPN appears in bs_lpn_tree with a node_path
		// matching node_path_like, which the caller must then supply.
		if (params.existsAndNotEmpty("by_ext_lpn")) {
			query.append(" and exists(select 1 from bs_lpn_tree t where x.org_code = t.org_code and x.ext_lpn = t.lpn \n");
			query.append(" and t.org_code = :org_code and t.node_path like :node_path_like) \n");
		}
		return masterDaoHelper.select(query.toString(), params);
	}

	@Override
	protected String getConfirmMsg() {
		return messageHelper.getAsFormat("wms.msg.1146");
	}

	private void checkBeforeMoMpCancel(DataRow params) {
		wmsBackMtrlNotImsByLpnService.checkSelectMo(params);
		wmsBackMtrlNotImsByLpnService.checkBySingleLpn(params);
		wmsBackMtrlNotImsByLpnService.checkInputBackQty(params);
		// The outer-box step check runs only when an ext_lpn is present.
		if (params.existsAndNotEmpty("ext_lpn")) {
			wmsBackLpnCommonService.checkStepScanExtLpn(params);
		}
		wmsBackMtrlNotImsByLpnService.checkStoreCode(params);
	}

	@Override
	protected void saveCancelByChecked(DataRow params, DataRow drCheckedLpn, boolean isPackMtrl) {
		checkHelper.checkParams(params, new String[]{"org_code"}, 3L);

		// The checked row's non-blank fields go in first, and the request params are added on top.
		DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(drCheckedLpn, saveParams, "lpn_id", "lpn", "mn_inc",
				"mn_src_type", "lpn_mp_stat", "remain_qty", "lpn_init_qty",
				"mtrl_code", "mtrl_name", "mtrl_desc");
		saveParams.addAll(params);

		String extLpn = drCheckedLpn.getString("ext_lpn");
		// For packed material, the shared params get this row's ext_lpn and mn_code = mo_code
		// before the base check for other issued data under that outer box. Otherwise any ext_lpn
		// from params is removed so only the single box is cancelled.
		if (isPackMtrl) {
			params.setString("ext_lpn", extLpn);
			params.setString("mn_code", params.getString("mo_code"));
			checkExtLpnHaveOtherOutStatData(params);
			saveParams.setString("ext_lpn", extLpn);
		} else if (saveParams.existsAndNotEmpty("ext_lpn")) {
			saveParams.remove("ext_lpn");
		}
		checkBeforeMoMpCancel(saveParams);
		wmsBackLpnCommonService.checkByLpnApi(saveParams, 35);
		// In the batch path the event code and source type are set after the checks, just before
		// the save.
		saveParams.setString("evt_code", "EVT_WMS00052");
		saveParams.setInt("opt_src_type", 12);
		wmsBackMtrlNotImsByLpnService.saveByBatchCancel(saveParams, isPackMtrl);
	}
}
