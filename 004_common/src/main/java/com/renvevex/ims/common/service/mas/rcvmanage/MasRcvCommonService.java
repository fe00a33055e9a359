/*
 * Serves LPN-based receiving screens. It builds SQL over mas_rcv_mtrl, joined with material and
 * work-position tables, to list lines still to be received. It also turns scanned QR codes into
 * LPNs, checks their stock, and finds the oldest matching receiving order from a scanned LPN or
 * material. Scan handling must start with analysisLpnQrcode, which writes lpn, scan_lpn and
 * scan_lpn_type into the shared params row that later checks read. Single-record checks go to
 * checkHelper.checkData with a table name and a fixed check type. Two helpers turn an LPN stock
 * row into a label and a matching value, chosen by the material's mg_type.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoRecommendService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**:en
 * Common service for RCV operations based on LPN
 */	
/**:cnp
 * 基于LPN的RCV通用作业的服务类
 */
public class MasRcvCommonService extends BaseService {

	@Autowired
	private MasMoRecommendService masMoRecommendService;
	
	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private BsService bsService;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	@Autowired
	private BsLpnStockService bsLpnStockService;

	@Autowired
	private FormatHelper formatHelper;

	/**
	 * Passes params unchanged to masMoRecommendService.recommend and returns nothing to the
	 * caller.
	 */
	public void getRecRcvInfo(DataRow params) {
		masMoRecommendService.recommend(params);
	}

	/**:en
	 * Filter data for Assign Wp  by LPN
	 * @param params
	 * @return
	 */
	/**:cnp
	 * 过滤基于LPN到料Assign Wp的数据
	 * @param params
	 * @return
	 */
	public DataTable getMasRcvMtrlDt(DataRow params) {
		// The whole params row is bound, so rcv_code, mo_code and store_code must be present for
		// the fixed conditions below.
		StringBuilder querySql = new StringBuilder();

		querySql
				.append(" select rm.*,m.mtrl_name,m.mtrl_desc,wp.wp_name \n");
		querySql.append(" from mas_rcv_mtrl rm \n");
		querySql.append(" inner join bs_mtrl m on m.mtrl_code=rm.mtrl_code and rm.org_code=m.org_code \n");
		querySql.append(" inner join bs_wp wp on wp.wp_code=rm.wp_code and wp.org_code=rm.org_code \n");
		querySql.append(" where rm.uncmp_qty > 0 \n");

		// With isByLpn as shown, the mg_type = 1 condition is the one appended.
		if (isByLpn(params)) {
			querySql.append(" and m.mg_type = 1 \n");
		} else {
			querySql.append(" and m.mg_type <> 1 \n");
		}
		querySql.append(" and rm.rcv_code =:rcv_code \n");
		querySql.append(" and rm.mo_code =:mo_code \n");
		querySql.append(" and rm.store_code =:store_code \n");
		if (params.existsAndNotEmpty("wp_code")) {
			querySql.append(" and rm.wp_code =:wp_code \n");
		}
		if (params.existsAndNotEmpty("rcv_by")) {
			querySql.append(" and rm.rcv_by =:rcv_by \n");
		}

		// Keeps a line only when its MO still needs LPNs for that main material. The smallest
		// tn_qty_s over the main-material rows (each joined to its LPN rows) must exceed the
		// summed open LPN quantity (lpn_init_qty - bk_qty), where a row with no LPN adds 0.
		// Example: tn_qty_s 100 with LPNs of 30 (none returned) and 50 (10 returned) gives 30 + 40
		// = 70 < 100, so the line stays.
		querySql.append(" and exists (select 1 from bs_mn_mtrl a \n");
		querySql.append(" left join bs_mn_lpn b on a.mn_code = b.mn_code and a.main_code = b.main_code and a.org_code = b.org_code \n");
		querySql.append(" where a.org_code = rm.org_code and a.mn_code = rm.mo_code and a.mtrl_code = rm.mtrl_code \n");
		querySql.append(" and a.is_main = 'y' group by a.mn_code having min(a.tn_qty_s) > sum( \n");
		querySql.append("  case when b.mn_code is null then 0 else b.lpn_init_qty - b.bk_qty end) ) \n");

		return masterDaoHelper.select(querySql.toString(), params);
	}

	public void checkStepScanLpn(DataRow params) {
		// Must run first, because it sets scan_lpn_type, which is read on the next line.
		analysisLpnQrcode(params);
		
		// Pack LPNs were already checked by checkPackLpn inside analysisLpnQrcode, so the
		// stock-attribute check is skipped for them.
		if(2 == params.getInt("scan_lpn_type")) {
			//是包装
			return;
		}
		
		checkStepScanLpnCommon(params);
	}
	public void checkStepScanLpnCommon(DataRow params) {
		checkStepScanLpnForSeqLpn(params);
	}
	private void checkStepScanLpnForSeqLpn(DataRow params) {
		//检测是否正确判断批号，是否被停用
		checkLpnStockAttr(params);
		//检测是否正确判断批号，是否被停用end
	}
	/**
	 * Builds a separate lookup row, so the stock check sees only org_code, lpn, lpn_id and
	 * check_type and not the rest of params. The caller in this class ignores the returned row.
	 */
	private DataRow checkLpnStockAttr(DataRow params) {
		//检测是否正确判断批号，是否被停用
		DataRow lpnStockCheckDataRow = DataRowImpl.create();
		lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
		
		if(params.existsAndNotEmpty("lpn")) {
			lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
		}
		if(params.existsAndNotEmpty("lpn_id")) {
			lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
		}
		// This comes after the plain lpn copy, so a non-empty scan_lpn overwrites lpn in the
		// lookup row.
		if(params.existsAndNotEmpty("scan_lpn")) {
			//扫描的lpn优先
			lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
		}
		lpnStockCheckDataRow.setLong("check_type", 9265497089L);
		
		DataRow lpnStockRow = checkBsLpnStockAttribute(params, lpnStockCheckDataRow);
		
		return lpnStockRow;
		//检测是否正确判断批号，是否被停用end
	}
	/**
	 * Picks the by-LPN or by-material stock check. Because isByLpn returns true here,
	 * checkBsLpnStockAttributeByLpn is called.
	 */
	protected DataRow checkBsLpnStockAttribute(DataRow params, DataRow lpnStockCheckDataRow) {
		if (this.isByLpn(params)) {
			return bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
		} else {
			return bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
		}
	}
	/**:en
	 * analysis LPN qrcode
	 * @param params
	 */
	public void analysisLpnQrcode(DataRow params) {
		// Overwrites any lpn already in params with the LPN resolved from the scanned code.
		// scan_lpn gets the same value, so later checks prefer it.
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);
		params.setInt("scan_lpn_type", 1);//	1,普通LPN
		params.setString("scan_lpn", lpn);
		// Only pack LPNs move scan_lpn_type to 2 and run the pack validation with the row's
		// org_code.
		if(bsLpnCommonService.isPackLpn(lpn)) {
			//是包装
			
			params.setInt("scan_lpn_type", 2);//	2,包装LPN
			bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
		}
	}
	
	/**:en
	 * get sub material information
	 * @param params
	 * @return 
	 */
	/**:cnp
	 * 获取物料的子物料信息
	 * @param params
	 * @return 
	 */
	public DataTable getSubMtrlInfo(DataRow params) {
		//--找子物料
		String querySql = " select m.* from  bs_mn_mtrl b \n" +
				"join bs_mtrl m on b.mtrl_code =m.mtrl_code and b.org_code =m.org_code \n" +
				" where b.mn_code  =:mo_code \n" +
				" and b.org_code  =:org_code \n" +
				" and b.main_code =:mtrl_code \n" +
				" and b.is_main ='n' \n";

		//获取输入参数
		DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[] {"org_code","mo_code","mtrl_code"});
		return masterDaoHelper.select(querySql, queryParams);
	}

	/**:en
	 * get RCV information
	 * @param params
	 * @return 
	 */
	/**:cnp
	 * 获取RCV信息
	 * @param params
	 * @return 
	 */
	public DataTable getNeedRcvMtrlData(DataRow params) {

		// Same base listing as getMasRcvMtrlDt but without the open-LPN-quantity filter, so every
		// line with uncmp_qty > 0 is returned.
		StringBuilder querySql = new StringBuilder();
		querySql.append(" select rm.* \n");
		querySql.append(" ,m.mtrl_name,m.mtrl_desc \n");
		querySql.append(" ,wp.wp_name \n");
		querySql.append(" from mas_rcv_mtrl rm \n");
		querySql.append(" inner join bs_mtrl m on m.mtrl_code=rm.mtrl_code and rm.org_code=m.org_code \n");
		querySql.append(" inner join bs_wp wp on wp.wp_code=rm.wp_code and wp.org_code=rm.org_code \n");
		querySql.append(" where rm.uncmp_qty > 0\n");
		querySql.append(" and rm.rcv_code=:rcv_code \n");
		querySql.append(" and rm.mo_code=:mo_code \n");
		querySql.append(" and rm.store_code=:store_code \n");
		
		if(this.isByLpn(params)) {
			querySql.append(" and m.mg_type = 1 \n");
		}else {
			querySql.append(" and m.mg_type <> 1 \n");
		}
		if(params.existsAndNotEmpty("wp_code")) {
			querySql.append("and rm.wp_code =:wp_code \n");
		}
		if(params.existsAndNotEmpty("rcv_by")) {
			querySql.append("and rm.rcv_by =:rcv_by \n");
		}
		
		DataRow queryParams = DataRowImpl.create();
		// Only non-blank values among these six keys are bound. The optional wp_code and rcv_by
		// conditions are appended only when those keys are non-empty.
		BsUtils.copyNotBlankValue(params, queryParams, new String[] {"org_code","rcv_code","mo_code","store_code","wp_code","rcv_by"});
		return masterDaoHelper.select(querySql.toString(), queryParams);
	}
	
	public DataRow checkSelectOrg(DataRow params) {
		// Each checkSelect method passes its table name and a fixed check type to
		// checkHelper.checkData and returns the row it gives back.
		return checkHelper.checkData("ims_org", params, 9L);
	}

	public DataRow checkSelectPhase(DataRow params) {
		long checkType = 16393L;
		return checkHelper.checkData("bs_phase", params, checkType);
	}
	public DataRow checkSelectStore(DataRow params) {
		long checkType = 2147745801L;
		return checkHelper.checkData("bs_store", params, checkType);
	}
	public DataRow checkSelectRcvBy(DataRow params) {
		long checkType = 791049L;
		// bs_emp is keyed by emp_code, so rcv_by is copied under that name. This also adds
		// emp_code to the caller's params row.
		params.setObject("emp_code", params.getObject("rcv_by"));
		return checkHelper.checkData("bs_emp", params, checkType);
	}
	public DataRow checkSelectMasRcv(DataRow params) {
		long checkType = 513L;
		return checkHelper.checkData("mas_rcv", params, checkType);
	}
	public DataRow checkSelectBsMo(DataRow params) {
		long checkType = 14345L;
		return checkHelper.checkData("bs_mo", params, checkType);
	}
	public DataRow checkSelectBsWp(DataRow params) {
		long checkType = 9L;
		return checkHelper.checkData("bs_wp", params, checkType);
	}
	
	public String getTableClearDialogMsg(DataRow params) {
		// When a receiver is chosen, the confirmation text names both rcv_by and rcv_code;
		// otherwise it names rcv_code alone.
		if(params.existsAndNotEmpty("rcv_by")) {
			return messageHelper.getAsFormat("mas.msg.1102",new Object[]{checkHelper.getColumnNameAndValue(params, new String[]{"rcv_by","rcv_code"})});
		}
		return messageHelper.getAsFormat("mas.msg.1102",new Object[]{checkHelper.getColumnNameAndValue(params,"rcv_code")});
	}
	/**
	 * Finds the oldest open receiving line (ordered by created_date) that accepts the scanned LPN.
	 * The order must be in rcv_stat 0 or 1 with pmn_audit_stat 2, and its MO must not be closed,
	 * cancelled or over. The LPN must have stock that matches one of the line's bs_mn_mtrl
	 * materials in the same store, with qlty_stat 2, positive quantity, loc_stat 1, no lock and
	 * is_rc 'n'.
	 */
	public DataRow scanLpnFindRcv(DataRow params) {
		DataRow queryParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, queryParams, new String[] {"org_code","rcv_by"});
		//params的key和实际读取的key不一样，所以这里需要转换下
		queryParams.setString("lpn_qrcode", params.getString("scan_lpn_find_rcv_code"));
		
		//从条码获取lpn
		String lpn= bsIdQrcodeService.getLpn(queryParams);
		queryParams.setString("lpn", lpn);
		
		StringBuilder querySql = new StringBuilder();
		
		querySql.append(" select a.mo_code,w.phase_code,w.rcv_code \n");
		querySql.append(" from mas_rcv_mtrl a \n");
		querySql.append(" left join mas_rcv w on w.rcv_code = a.rcv_code and w.org_code = a.org_code \n");
		querySql.append(" left join bs_mtrl b on a.mtrl_code = b.mtrl_code \n");
		querySql.append(" left join bs_mn_mtrl c on a.mo_code = c.mn_code and a.mtrl_code = c.main_code and a.org_code = c.org_code \n");
		querySql.append(" left join bs_mo e on e.mo_code = a.mo_code and e.org_code = a.org_code \n");
		querySql.append(" where b.mg_type = 1 and w. rcv_stat in (0,1) and w.pmn_audit_stat = 2 \n");
		querySql.append(" and a.uncmp_qty >0 and w.org_code=:org_code \n");
		querySql.append(" and e.mo_stat <> 4 \n");
		querySql.append(" and e.is_cancel <>'y' \n");
		querySql.append(" and e.is_over <> 'y' \n");
		if(params.existsAndNotEmpty("rcv_by")) {
			querySql.append("and a.rcv_by=:rcv_by \n");
		}
		querySql.append(" and exists ( \n");
		querySql.append(" select 1 from bs_lpn_stock s where s.qlty_stat = 2 and s.lpn_qty >0 and s.loc_stat =1 \n");
		querySql.append(" and s.lpn_lock_type = 0 and s.is_rc = 'n' \n");
		querySql.append(" and c.mtrl_code =s.mtrl_code and a.store_code =s.store_code \n");
		querySql.append(" and  s.lpn=:lpn \n");
		querySql.append(") \n");

		querySql.append("order by a.created_date \n");
		// 最多返回1条记录
		DataRow masRcvRow = masterDaoHelper.selectOne(querySql.toString(), queryParams);
		
		// Throws instead of returning null when nothing matches or the row has no rcv_code, so
		// callers can use the result directly.
		if (masRcvRow == null || masRcvRow.notExistsOrIsEmpty("rcv_code")) {
			throw new BusinessException(messageHelper.get("common.no.match.condition.data"));//无满足条件的数据。
		}
		
		return masRcvRow;
	}
	/**
	 * Same order and MO filters as scanLpnFindRcv, but it matches the line's material and store
	 * directly and does not require LPN stock to exist.
	 */
	public DataRow scanMtrlFindRcv(DataRow params) {
		DataRow queryParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, queryParams, new String[] {"org_code","store_code","rcv_by","mtrl_code"});
		
		StringBuilder querySql = new StringBuilder();

		querySql.append(" select a.mo_code,w.phase_code,w.rcv_code \n");
		querySql.append(" from mas_rcv_mtrl a \n");
		querySql.append(" left join mas_rcv w on w.rcv_code = a.rcv_code and w.org_code = a.org_code \n");
		querySql.append(" left join bs_mtrl b on a.mtrl_code = b.mtrl_code \n");
		querySql.append(" left join bs_mn_mtrl c on a.mo_code = c.mn_code and a.mtrl_code = c.main_code and a.org_code = c.org_code \n");
		querySql.append(" left join bs_mo e on e.mo_code = a.mo_code and e.org_code = a.org_code \n");
		querySql.append(" where b.mg_type = 1 and w. rcv_stat in (0,1) and w.pmn_audit_stat = 2 \n");
		querySql.append(" and a.uncmp_qty >0 and w.org_code=:org_code \n");
		querySql.append(" and e.mo_stat <> 4 \n");
		querySql.append(" and e.is_cancel <>'y' \n");
		querySql.append(" and e.is_over <> 'y' \n");
		querySql.append(" and a.store_code =:store_code \n");
		if(params.existsAndNotEmpty("rcv_by")) {
			querySql.append("and a.rcv_by=:rcv_by \n");
		}
		querySql.append(" and a.mtrl_code =:mtrl_code \n");

		querySql.append("order by a.created_date \n");
		// 最多返回1条记录
		DataRow masRcvRow = masterDaoHelper.selectOne(querySql.toString(), queryParams);
		
		if (masRcvRow == null || masRcvRow.notExistsOrIsEmpty("rcv_code")) {
			throw new BusinessException(messageHelper.get("common.no.match.condition.data"));//无满足条件的数据。
		}
		
		return masRcvRow;
	}

	// 本服务始终按LPN管理
	private boolean isByLpn(DataRow params) {
		return true;
	}

	/**
	 * Chooses the wording used to name the scanned item, by mg_type. For mg_type 1 with
	 * scan_lpn_type set: type 1 gives the lpn column label; otherwise lpn_type 2 gives bs.msg.2160
	 * with the scanned LPN (or ext_lpn), the material and the formatted fifo_date, and any other
	 * type gives bs.msg.0606. Without scan_lpn_type, lpn_type 2 uses bs.msg.2160 with the stored
	 * lpn.
	 */
	protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
		if(1 == bsMtrlRow.getInt("mg_type")) {
			if(lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
				if(1 == lpnStockRow.getInt("scan_lpn_type")) {
					return messageHelper.getColumn("lpn");
				}
				if(2 == lpnStockRow.getInt("lpn_type")) {
					return messageHelper.getAsFormat("bs.msg.2160",
							new Object[]{DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")),
									lpnStockRow.getString("mtrl_code"),
									formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
				}
				return messageHelper.getAsFormat("bs.msg.0606",
						new Object[]{DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn"))});
			}
			if(2 == lpnStockRow.getInt("lpn_type")) {
				return messageHelper.getAsFormat("bs.msg.2160",
						new Object[]{lpnStockRow.getString("lpn"),
								lpnStockRow.getString("mtrl_code"),
								formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
			}
			return messageHelper.getColumn("lpn");
		}
		// mg_type 2 shows only the material label. Any other mg_type builds a label of the form
		// material label, colon, material code, stop sign, lot-number label.
		if(2 == bsMtrlRow.getInt("mg_type")) {
			return messageHelper.getColumn("mtrl_code");
		}
		return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon")
				+ lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign")
				+ messageHelper.getColumn("lotno");
	}

	/**
	 * Gives the value that goes with the label from getLpnOrMtrlOrLotnoColumnDesc, using the same
	 * mg_type branches: lpn_qty for lpn_type 2, otherwise lpn, mtrl_code or lotno.
	 */
	protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
		if(1 == bsMtrlRow.getInt("mg_type")) {
			if(2 == lpnStockRow.getInt("lpn_type")) {
				return lpnStockRow.getString("lpn_qty");
			}
			return lpnStockRow.getString("lpn");
		}
		if(2 == bsMtrlRow.getInt("mg_type")) {
			return lpnStockRow.getString("mtrl_code");
		}
		return lpnStockRow.getString("lotno");
	}

}
