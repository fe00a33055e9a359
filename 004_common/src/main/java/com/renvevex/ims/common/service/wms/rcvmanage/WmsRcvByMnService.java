/*
 * Receives into stock the carriers (LPNs) still waiting against a plan or work order, in steps
 * that share one params row. checkStepSelectBill validates the chosen document against wms_rcv_mn
 * and writes wave_ref_type and mn_code into params. getWmsRcvMtrlDt and saveByMn then read those
 * values. saveByMn loads the pending bs_mn_lpn rows, attaches the plan or work order as mn_row,
 * splits the rows into groups and runs each group on a pool thread that saves LPNs one at a time
 * through wmsRcvByLpnService. Success and failure counts and the first errors go into
 * params.result_row before the plan or work order is updated.
 */
package com.renvevex.ims.common.service.wms.rcvmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/** 
* @Description: 我的仓储-库存管理-按计划-IQC\仓退\生产退单批量入库，以及成品入库/杂项入库
 */
public class WmsRcvByMnService extends BaseService {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private WmsRcvByLpnService wmsRcvByLpnService;
	
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	
	@Autowired
	private BsService bsService;
	
	@Autowired
	private WmsStrategyService wmsStrategyService;
	
	@Autowired
	private SystemThreadHelper systemThreadHelper;
	
	@Autowired
	private FormatHelper formatHelper;
	
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	
	@Autowired
	private WmsSmtMpSaveService wmsSmtMpSaveService;
	
	@Autowired
	private WmsUniversalMpSaveService wmsUniversalMpSaveService;
	
	@Autowired
	private WmsNotImsMpSaveService wmsNotImsMpSaveService;
	
	@Autowired
	private WmsReturnBackMpSaveService wmsReturnBackMpSaveService;
	
	@Autowired
	private WmsAuxSupplyMpSaveService wmsAuxSupplyMpSaveService; 
	
	@Autowired
	private WmsAuxRcvMpSaveService wmsAuxRcvMpSaveService;
	
	@Autowired
	private WmsMnProdByLpnService wmsMnProdByLpnService;
	
	@Autowired
	private WmsMnOtherByLpnService wmsMnOtherByLpnService;
	
	@Autowired
	private WmsMnCustomByLpnService wmsMnCustomByLpnService;
	
	@Autowired
	private WmsMnBadByLpnService wmsMnBadByLpnService;
	
	@Autowired
	private WmsMnProdShipByLpnService wmsMnProdShipByLpnService;
	
	@Autowired
	private WmsMnScrapByLpnService wmsMnScrapByLpnService;
	
	@Autowired
	private WmsMnSupSrByLpnService wmsMnSupSrByLpnService;
	
	/**
	 * 按计划入库选择单号时
	 * @param params
	 */
	public void checkStepSelectBill(DataRow params) {
		// The returned row is discarded, so this call matters only for the check it applies to
		// params.
		checkHelper.checkData("ims_org", params, 3L);
			
		// 检查计划状态是否可以入库
		DataRow checkParams = DataRowImpl.create();
		// Only non-blank org_code and doc_code are copied, so the wms_rcv_mn check sees no other
		// keys from params.
		BsUtils.copyNotBlankValue(params, checkParams, new String[] {"org_code", "doc_code"});
		// These lists are the states in which the plan in wms_rcv_mn may be received (check bit 32).
		checkParams.setObject("_stat_values_in_rcv_stat", Arrays.asList(0, 1));
		checkParams.setObject("_stat_values_in_rcv_type", Arrays.asList(1, 2));
		checkParams.setObject("_stat_values_in_pmn_audit_stat", Collections.singletonList(2));
		// The matched plan row supplies wave_ref_type, and doc_code is mirrored into mn_code;
		// saveByMn later reads both keys from the same params row, so this step must run first.
		DataRow wmsRcvMnRow = checkHelper.checkData("wms_rcv_mn", checkParams, 1569L);
		params.setInt("wave_ref_type", wmsRcvMnRow.getInt("wave_ref_type"));
		params.setString("mn_code", params.getString("doc_code"));
	}
		 
	/**
	 * 获取待入库明细
	 * @param params
	 * @return
	 */
	public DataRow getWmsRcvMtrlDt(DataRow params) {
		// The table is wrapped under wms_rcv_mtrl_dt_table so the result goes back as a single
		// row.
		DataTable dataTable = getMnRcvMtrlDtTable(params);
		
		DataRow result = DataRowImpl.create();
		result.setObject("wms_rcv_mtrl_dt_table", dataTable);
		return result;
	}
	
	/**
	 * Needs org_code, doc_code and wave_ref_type in params, with wave_ref_type usually set by
	 * checkStepSelectBill. Only unreceived LPNs (is_rcv='n', lpn_out_stat=1) are summed, with one
	 * output row per pl_code and mtrl_code. For example, two LPNs of one material with
	 * lpn_init_qty 100 and 50 and bk_qty 10 and 0 give wms_ly_qtys 140. wms_ly_lpncn counts only
	 * LPNs whose material has mg_type=1.
	 */
	public DataTable getMnRcvMtrlDtTable(DataRow params) {
		StringBuilder query = new StringBuilder();
		query.append("with tmp_ly as (\n");
		query.append("  select a.pl_code,a.mtrl_code,sum(a.lpn_init_qty-a.bk_qty) wms_ly_qtys,\n");
		query.append("    sum(case when b.mg_type=1 then 1 else 0 end) wms_ly_lpncn,\n");
		query.append("    min(mn_out_date) mn_out_date,min(mn_out_by) mn_out_by,\n");
		query.append("    b.mtrl_name, b.mtrl_desc\n");
		query.append("  from bs_mn_lpn a \n");
		query.append("    inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n");
		query.append("  where a.org_code=:org_code \n");
		query.append("    and a.mn_code=:doc_code\n");
		query.append("    and a.is_rcv='n'\n");
		query.append("    and a.lpn_out_stat=1\n");
		query.append("  group by a.pl_code,a.mtrl_code,b.mtrl_name, b.mtrl_desc\n");
		query.append(")\n");
		// wave_ref_type and doc_code are echoed from params into every row, so each detail row
		// carries its document context.
		query.append("select :wave_ref_type wave_ref_type,:doc_code doc_code,a.*,b.pl_name,c.user_name mn_out_name\n");
		query.append("from tmp_ly a \n");
		query.append("  left join bs_pl b on b.org_code=:org_code and a.pl_code=b.pl_code \n");
		query.append("  left join ims_user c on a.mn_out_by=c.user_code\n");
		
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		// Each column is given an explicit type code (n, s or d) on the returned table.
		dataTable.setColumnAttribute(new ColumnAttribute("wave_ref_type", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("doc_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mn_out_by", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mn_out_date", "d"));
		dataTable.setColumnAttribute(new ColumnAttribute("mn_out_name", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("pl_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("pl_name", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("wms_ly_lpncn", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("wms_ly_qtys", "n")); 
		return dataTable;
	}
	
	/**
	 * 按计划单将未入库的载具分组后多线程入库，并更新计划或工单
	 * @param params
	 */
	public void saveByMn(DataRow params) {
		// 检查库存明细
		String sql = "select bs_mn_lpn.org_code,bs_mn_lpn.lpn_init_qty,bs_mn_lpn.bk_qty\n"
				+ ",bs_mn_lpn.main_code,bs_mn_lpn.mn_inc,bs_mn_lpn.mn_code\n"
				+ ",bs_mn_lpn.mn_src_type,bs_mn_lpn.is_rcv,bs_mn_lpn.rcv_by,bs_mn_lpn.rcv_date,bs_mn_lpn.is_wrqueue\n"
				+ ",bs_mn_lpn.lpn_id,bs_mn_lpn.lpn,bs_mn_lpn.mtrl_code,bs_mn_lpn.lpn_out_stat,bs_mn_lpn.lpn_mp_stat\n"
				+ ",bs_mn_lpn.is_rc,bs_mn_lpn.is_out_qc,bs_mn_lpn.mn_out_way\n"
				+ ",bs_mtrl.is_msd\n"
				+ ",bs_lpn_stock.msd_stat \n"
				+ "from bs_mn_lpn\n"
				+ "inner join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code \n"
				+ "inner join bs_lpn_stock on bs_lpn_stock.lpn_id=bs_mn_lpn.lpn_id\n"
				+ "where bs_mn_lpn.org_code=:org_code\n" 
				+ "and bs_mn_lpn.mn_code=:mn_code\n" 
				+ "and bs_mn_lpn.is_rcv='n'\n"
				+ "and bs_mn_lpn.lpn_out_stat=1"; 
		
		// Same filter as getMnRcvMtrlDtTable, but per LPN, joined to bs_lpn_stock for msd_stat and
		// to bs_mtrl for is_msd; an inner join drops any LPN with no stock row.
		DataTable dsLpnTable = masterDaoHelper.select(sql, params);
		// With nothing left to receive the whole call fails before any lookup or save.
		if (dsLpnTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1323", new Object[] {params.getString("mn_code")}));
		}
		
		// 工单已被锁定时不能操作入库
		if (2 == dsLpnTable.get(0).getInt("mn_src_type")) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("mo_code", params.getString("mn_code"));
			DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
			if("y".equals(bsMoRow.getString("is_tf_lock"))) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0869", new Object[] {bsMoRow.getString("mo_code")}));
			}
		}
		
		// 检查计划状态是否可以入库
		if (10 == params.getInt("wave_ref_type")) {
			// 读取工单
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("mo_code", params.getString("mn_code"));
			DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
			params.setObject("mn_row", bsMoRow);
		} else {
			// 检查计划状态是否可以入库
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("pmn_code", params.getString("mn_code"));
			DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
			
			params.setObject("mn_row", wmsMnRow);
		}
		
		// 按 mn_code、main_code 分组
		DataRow mnMainRow = CaseSensitiveDataRowImpl.create();
		for (DataRow row : dsLpnTable.getRows()) {
			String mnMainKey = BsUtils.getKey(row, new String[] {"mn_code", "main_code"});
			if (mnMainRow.notExists(mnMainKey)) {
				mnMainRow.setObject(mnMainKey, new ArrayList<DataRow>());
			}
			List<DataRow> mnMainList = mnMainRow.getObject(mnMainKey, List.class);
			mnMainList.add(row);
		}
		
		// This blocks until every group's task has been taken, so the plan or work order update
		// below runs only after all LPN saves have finished.
		checkAndSaveByOneForThead(mnMainRow, params);
		
		wmsRcvByLpnService.updateWmsMnOrBsMoByMn(params);
	}
	
	/**
	 * 按分组多线程入库，汇总成功/失败数量和前3条错误信息到 result_row
	 * @param mnMainRow
	 * @param params
	 */
	private void checkAndSaveByOneForThead(DataRow mnMainRow, DataRow params) {
		// Totals are BigDecimal counts, and at most three error messages are kept across all
		// groups.
		DataRow resultRow = DataRowImpl.create();
		resultRow.setObject("ok_num", BigDecimal.ZERO);
		resultRow.setObject("ng_num", BigDecimal.ZERO);
		List<String> errorList = new ArrayList<String>();
		
		DataRow mnRow = params.getObject("mn_row", DataRow.class);
		String wmsp0035 = "";
		// The strategy is looked up only when mn_row has a phase_code; otherwise every LPN is
		// saved with an empty wmsp0035.
		if (mnRow.existsAndNotEmpty("phase_code")) {
			wmsp0035 = wmsStrategyService.getPhasePrmMsdAutoPartStrategy(mnRow, null, null);
		}
		
		List<Executeable<DataRow>> executeableList = new ArrayList<Executeable<DataRow>>();
		// Copied into a local that never changes so the lambdas below can capture it.
		String finalWmsp0035 = wmsp0035;
		mnMainRow.forEach((mnMainKey, list) -> {
			List<DataRow> mnMainList = (List<DataRow>) list;
			if (mnMainList != null && mnMainList.size() > 0) {
				executeableList.add(() -> {
					DataRow curResutlRow = DataRowImpl.create();
					curResutlRow.setObject("ok_num", BigDecimal.ZERO);
					curResutlRow.setObject("ng_num", BigDecimal.ZERO);
					List<String> curErrorList = new ArrayList<String>();
					
					// Each LPN is saved in its own try, so a failure raises ng_num and the group
					// goes on with its next LPN.
					for (DataRow bsMnLpnRow : mnMainList) {
						try {
							// The save works on a fresh row, so adding wmsp0035 does not write
							// into the queried table row.
							DataRow newLpnRow = DataRowImpl.create();
							newLpnRow.addAll(bsMnLpnRow);
							newLpnRow.setString("wmsp0035", finalWmsp0035);
							// mn_row is one shared object passed to every task on every thread.
							wmsRcvByLpnService.checkAndSaveByOne(newLpnRow, mnRow);
							curResutlRow.setObject("ok_num", NumberUtils.add(BigDecimal.ONE, curResutlRow.getNumeric("ok_num")));
						} catch (Exception e1) {
							logger.error(e1.getMessage(), e1);
							curResutlRow.setObject("ng_num", NumberUtils.add(BigDecimal.ONE, curResutlRow.getNumeric("ng_num")));
							// Each task keeps at most three messages of its own.
							if (curErrorList.size() < 3) {
								curErrorList.add(e1.getMessage());
							}
						}
					}
					
					curResutlRow.setObject("error_list", curErrorList);
					
					return curResutlRow;
				});
			}
		});
		
		CompletionService<DataRow> completionService = systemThreadHelper.submit(executeableList);
		// One take per submitted task; results arrive in completion order, not group order.
		for (int i = 0; i < executeableList.size(); i++) {
			try {
				DataRow curResultRow = completionService.take().get();
				resultRow.setObject("ok_num", NumberUtils.add(curResultRow.getNumeric("ok_num"), resultRow.getNumeric("ok_num")));
				resultRow.setObject("ng_num", NumberUtils.add(curResultRow.getNumeric("ng_num"), resultRow.getNumeric("ng_num")));
				
				// The cap is checked before addAll, so the list can overflow. For example, 2 kept
				// plus 3 from a group gives 5, which is trimmed to 3 below.
				if (errorList.size() < 3) {
					errorList.addAll(curResultRow.getObject("error_list", List.class));
				}
			} catch (Exception e) {
				// A task that throws rather than returning a result stops aggregation here, and no
				// result_row is set.
				throw new SystemException(e.getMessage(), e);
			}
		}
		
		if (errorList.size() > 3) {
			resultRow.setObject("error_list", errorList.subList(0, 3));
		} else {
			resultRow.setObject("error_list", errorList);
		}
		
		// result_row is handed back to the caller through params rather than as a return value.
		params.setObject("result_row", resultRow);
	}

	/**
	 * 扫描载具或物料查找计划单号
	 * @param params
	 * @return
	 */
	public DataRow scanLpnOrMtrlFindMnCode(DataRow params) {
		// Pure delegation; lookup rules live in WmsRcvByLpnService.
		return wmsRcvByLpnService.scanLpnOrMtrlFindMnCode(params);
	}
}
