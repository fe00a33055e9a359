/*
 * Handles re-confirming the quantity of material lots (LPNs) that sit on bs_mn_lpn records at
 * lpn_mp_stat 6 against a target MO held in mn_code_t and the other _t columns. The public methods
 * form a client flow: scanLpnToFindMo or getToBeCheckData finds the MO and its pending lots;
 * validateLpn, validateQty and validateSn check one lot; buildBatchDataTable prepares many lots at
 * once; save writes the result. save either runs saveCore once or, when checkIsRmmo says so, runs
 * saveIsRmmo, which calls saveCore for every lot recorded on the same position. saveCore returns
 * the lot through the WMS return services, re-posts it to the target MO through the service chosen
 * by phase_type, moves bs_mn_lpn_loc rows to the new record, may bind a feeder, and logs the
 * event.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceCutForeachDsService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceDevCutQtyService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds on BaseService, whose checkHelper, messageHelper, masterDaoHelper and requestHelper do
 * every table check, message lookup, query and user lookup here. All state passes through DataRow
 * maps, so method contracts are the keys they read and write. Most lookups of bs_mn_lpn limit
 * mn_out_date to a window before server time, so older records look as if they do not exist.
 */
public class MesTranMtrlQdService extends BaseService {

    /**
     * The same string is both the params key for the client's answer and the code of the
     * ClientConfirmException thrown in validateQty, so a client that resends with this key set to
     * "y" passes the remain-quantity warning.
     */
    private final String CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG = "confirm_to_change_check_qty_warning_msg";
    /**
     * Used only through debug(), which checks the level first so the JSON built for the saveIsRmmo
     * trace is only logged when debug is on.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsService bsService;

    @Autowired
    BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Supplies wmsCheckRtnQty and wmsCheckSnForRtn, the WMS checks for a returned quantity and a
     * returned serial number.
     */
    @Autowired
    private WmsBackCommonService wmsBackCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Provides the checkByThird / saveByThird pair that returns a lot before it is posted again.
     */
    @Autowired
    private WmsBackLpnCommonService wmsBackLpnCommonService;

    /**
     * Re-posts a returned lot for phase_type 2; the mg_type decides between its by-LPN and
     * by-material methods.
     */
    @Autowired
    private WmsSmtMpSaveService wmsSmtMpSaveService;

    /**
     * Re-posts a returned lot for phase_type 1.
     */
    @Autowired
    private WmsUniversalMpSaveService wmsUniversalMpSaveService;

    @Autowired
    private SmtInternalService smtInternalService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    @Autowired
    private SmtProduceDevCutQtyService smtProduceDevCutQtyService;

    @Autowired
    private SmtProduceCutForeachDsService smtProduceCutForeachDsService;

    /**
     * Re-posts a returned lot for phase_type 5.
     */
    @Autowired
    private MasMoMpSaveService masMoMpSaveService;
    
    /**
     * Looks up the bs_phase row for an org and phase code through checkHelper.checkData; whether a
     * missing row raises an error depends on the flag passed, which is the same 5L used for most
     * existence checks in this class.
     */
    public DataRow getPhaseInfo(String orgCode,String phaseCode) {
    	DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("phase_code", phaseCode);
		DataRow bs_phase_row = checkHelper.checkData("bs_phase", p, 5L);
		return bs_phase_row;
	}
    
    // 每500笔分段查询
	public List<DataRow> getBsMnLpnList(List<Long> mnIncList) {
		// Collects the rows of every batch in input order; ids outside the date window or missing
		// from bs_mn_lpn add nothing, so the result can be shorter than the input.
		List<DataRow> rList = new ArrayList<DataRow>();
		String sql = "select mn_inc,lpn_mp_stat,wp_code_t,dev_code_t, \n sub_code_t,pos_code_t,pl_code_t,mn_code_t \n  from bs_mn_lpn \n where mn_inc in(:mn_inc_list) "
				+ " and mn_out_date between :mn_out_date1 and :mn_out_date2";
		List<Long> tmpMnIncList = new ArrayList<Long>();
		int segIndex = 0;
		// An empty input never enters the loop, so no query runs and an empty list is returned.
		for (int i = 0; i < mnIncList.size(); i++) {
			tmpMnIncList.add(mnIncList.get(i));
			segIndex++;
			// Sends a query when the batch holds 500 ids or the last id has been added. Example:
			// 1200 ids give batches of 500, 500 and 200; 3 ids give one batch of 3.
			if (segIndex >= 500 || i >= (mnIncList.size() - 1)) {
				DataRow p = DataRowImpl.create();
				p.setObject("mn_inc_list", tmpMnIncList);
				// The window runs from 180 days before server time to one day after it. It is
				// rebuilt for each batch, so a long run can shift it slightly between batches.
				p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
				p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
				DataTable tmpTable = masterDaoHelper.select(sql, p);
				if (tmpTable.isNotEmpty()) {
					rList.addAll(tmpTable.getRows());
				}
				// The list is cleared only after the select has run, so the next batch reuses the
				// same list object without changing a query already sent.
				tmpMnIncList.clear();
				segIndex = 0;
			}
		}
		return rList;
	}
    
    /**
     * Returns the string "y" or "n", not a boolean, for clients that read flags as text.
     */
    public String validatePhaseCalResTypeIsPl(DataRow params) {
    	String result="n";
    	checkHelper.checkParams(params, new String[] { "org_code", "phase_code" }, 5L);
    	// Flag 0L lets checkData return null when the phase is missing; that case, and any
    	// cal_res_type other than 1, gives "n".
    	DataRow row=checkHelper.checkData("bs_phase", params, 0L);
    	if(row!=null) {
    		int calResType = row.getInt("cal_res_type");
    		if(calResType==1) {
    			result="y";
    		}
    	}
		return result;
    }
	
	/**
	 * Resolves a scanned lot to the MO it was last moved to, and returns org_code, phase_code,
	 * mo_code and, only when the phase needs a production line, pl_code. Each failed rule raises a
	 * BusinessException with its own message key.
	 */
	public DataRow scanLpnToFindMo(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode" }, 5L);
		String orgCode = params.getString("org_code");
		String lpnQrcode = params.getString("lpn_qrcode");
		// The QR text is resolved to an LPN by bsIdQrcodeService before any lookup, so every query
		// below uses the resolved LPN and never the raw scan.
		String lpn = this.invokeGetLpn(orgCode, lpnQrcode);

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setString("lpn", lpn);
		boolean isPackLpn = bsLpnCommonService.isPackLpn(lpn);
		DataRow bsLpnStockRow = null;
		if (isPackLpn) {
			bsLpnCommonService.checkSeqLpn(lpn, orgCode);
		} else {
			bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", p, 1029L);
		}
		// The stock row must be at loc_stat 2 before its movement history is read.
		this.checkHelper.checkStat(bsLpnStockRow, "lpn", "loc_stat", 2);
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("alpn_id", bsLpnStockRow.getString("lpn_id"));
		// Reads the latest movement record for the lot's lpn_id; the a-prefixed keys are the
		// parameter names that bsGetLpnLastMnInfo expects.
		DataRow lpnLastBsMnLpnRow = this.bsService.bsGetLpnLastMnInfo(p);
		if (null == lpnLastBsMnLpnRow) {
			String msg = this.messageHelper.getAsFormat("smt.msg.0126", new Object[] { lpn });
			throw new BusinessException(msg);
		}
		String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
		int mnSrcType = lpnLastBsMnLpnRow.getInt("mn_src_type");
		// Only records with mn_src_type 2 are accepted; any other source raises smt.msg.0127 with
		// the lot and its mn_code.
		if (mnSrcType != 2) {
			String msg = this.messageHelper.getAsFormat("smt.msg.0127", new Object[] { lpn,mnCode });
			throw new BusinessException(msg);
		}
		String lpnOrgCode = lpnLastBsMnLpnRow.getString("org_code");
		// The last movement must belong to the scanning org; otherwise smt.msg.0129 names the org
		// that owns it.
		if (!StringUtils.equals(lpnOrgCode, orgCode)) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0129", new Object[] { lpn, mnCode, lpnOrgCode });
			throw new BusinessException(errMsg);
		}

		int lpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
		String lpnPlCode = null;
		String lpnMoCode = null;
		// At lpn_mp_stat 6 the lot has been moved on, so the target line and MO come from the _t
		// columns; in any other status the record's own pl_code and mn_code are used.
		if (lpnMpStat == 6) {
			lpnPlCode = lpnLastBsMnLpnRow.getString("pl_code_t");
			lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code_t");
		} else {
			lpnPlCode = lpnLastBsMnLpnRow.getString("pl_code");
			lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
		}
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", lpnMoCode);
		// The MO is read only to find its phase_code; the stricter MO check runs later in
		// getValidMoCode.
		DataRow bsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		
		DataRow bsPhaseRow = null;
		DataRow bsPlRow = null;
		// getValidPhaseCode replaces any failure of the phase check with smt.msg.0248, so the
		// client sees the lot and MO, not the phase error.
		bsPhaseRow = this.getValidPhaseCode(orgCode, phaseCode, lpnMoCode, lpn);
		int calResType = bsPhaseRow.getInt("cal_res_type");
		// A production line is checked only when the phase has cal_res_type 1. Otherwise bsPlRow
		// stays null, so pl_code is left out of both the MO check and the result.
		if (calResType == 1) {
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("pl_code", lpnPlCode);
			p.setString("phase_code", bsPhaseRow.getString("phase_code"));
			bsPlRow = this.getValidPlCode(orgCode, lpnPlCode, lpnMoCode, phaseCode, lpn);
		}
		
		// The MO is checked again with the full check-type mask built in getValidMoCode, this time
		// also limited by phase and, when present, line.
		bsMoRow = this.getValidMoCode(orgCode, lpnMoCode, lpn, bsPlRow, bsPhaseRow);

		DataRow r = DataRowImpl.create();
		r.setString("org_code", orgCode);
		r.setString("phase_code", bsPhaseRow.getString("phase_code"));
		if (null != bsPlRow) {
			r.setString("pl_code", lpnPlCode);
		}
		r.setString("mo_code", lpnMoCode);
		return r;
	}

	/**
	 * Lists the lots already moved to an MO and still waiting for a quantity check: target MO
	 * equal to mo_code, lpn_mp_stat 6, lpn_out_stat 1 and material mg_type 1. Each row has the
	 * bs_mn_lpn columns plus mo_code_t, mtrl_name and mtrl_desc.
	 */
	public DataTable getToBeCheckData(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		DataRow p = DataRowImpl.create();
		StringBuilder sql = new StringBuilder();
		sql.append("select a.* ,a.mn_code_t mo_code_t ,b.mtrl_name ,b.mtrl_desc \n ");
		sql.append(" from bs_mn_lpn a \n inner join bs_mtrl ");
		sql.append(" b \n on a.org_code = b.org_code ");
		sql.append(" and a.mtrl_code = b.mtrl_code \n where  a.org_code =");
		sql.append(":org_code \n and a.mn_code_t =");
		sql.append(":mo_code \n and a.lpn_mp_stat = 6 \n and a.lpn_out_stat = 1 \n and b.mg_type = 1 \n");

		// Work-point and device filters are added to the SQL only when given, and they match the
		// target columns wp_code_t and dev_code_t.
		if (params.existsAndNotEmpty("wp_code")) {
			sql.append(" and a.wp_code_t=");
			sql.append(":wp_code ");
			p.setString("wp_code", params.getString("wp_code"));
		}
		if (params.existsAndNotEmpty("dev_code")) {
			sql.append(" and a.dev_code_t=");
			sql.append(":dev_code ");
			p.setString("dev_code", params.getString("dev_code"));
		}

		// Rows with is_check_qty 'y' sort first, then by the source wp, dev, sub and pos codes.
		// The window here is six months back to one day ahead, wider than the 180 days used
		// elsewhere.
		sql.append(" and a.mn_out_date between :mn_out_date and :mn_out_date2 \n order by case when a.is_check_qty =:is_check_qty then 0 else 1 end, ");
		sql.append(" \n  a.wp_code, a.dev_code, a.sub_code, a.pos_code ");
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setDate("mn_out_date", CoreUtils.beforeOfMonth(masterDaoHelper.getServerDateTime(), 6));
		p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		p.setString("is_check_qty", "y");

		return masterDaoHelper.select(sql.toString(), p);
	}

	/**
	 * Validates a scanned lot for the given MO. It returns either a choice list for the client or
	 * the lot's bs_mn_lpn columns plus lpn_id, lpn and bs_mtrl_row. choosed_mn_inc, which the
	 * client sends after picking from the list, skips the choice and selects that record directly.
	 */
	public DataRow validateLpn(DataRow params) {
		DataRow r = DataRowImpl.create();
		checkHelper.checkParams(params, new String[] { "org_code", "phase_code", "mo_code", "lpn_qrcode" }, 5L);
		String orgCode = params.getString("org_code");
		String lpnQrCode = params.getString("lpn_qrcode");
		
		String phaseCode = params.getString("phase_code");
		String moCode = params.getString("mo_code");

		// Optional filters become empty strings, which getLpnBsMnLpnWithPack treats as "no
		// filter".
		String plCode = params.existsAndNotEmpty("pl_code") ? params.getString("pl_code") : "";
		String wpCode = params.existsAndNotEmpty("wp_code") ? params.getString("wp_code") : "";
		String devCode = params.existsAndNotEmpty("dev_code") ? params.getString("dev_code") : "";
		Object choosedMnInc = params.existsAndNotEmpty("choosed_mn_inc") ? params.getObject("choosed_mn_inc") : null;
		
		boolean isExternalInvoke = this.isExternalInvoke(params);
		String lpn = this.invokeGetLpn(orgCode, lpnQrCode);

		DataRow p = DataRowImpl.create();
		// A pack lot must be registered in bs_lpn_reg under the same org; the moved lots are then
		// looked up under its node in bs_lpn_tree.
		boolean lpnTypePack = smtInternalService.isLpnTypePack(orgCode, lpn);
		if (lpnTypePack) {
			p.clear();
			p.setString("lpn", lpn);
			DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", p, 5L);
			String lpnRegOrgCode = bsLpnRegRow.getString("org_code");
			if (!StringUtils.equals(lpnRegOrgCode, orgCode)) {
				String msg = messageHelper.getAsFormat("bs.msg.0783", new Object[]{lpn, lpnRegOrgCode});
				throw new BusinessException(msg);
			}
			DataRow lpnBsLpnTreeRow = this.getBsLpnTree(orgCode, lpn);
			DataTable lpnBsMnLpnWithPackDataTable = this.getLpnBsMnLpnWithPack(moCode, wpCode, devCode, lpnBsLpnTreeRow);
			if (lpnBsMnLpnWithPackDataTable.isEmpty()) {
				String msg = messageHelper.getAsFormat("smt.msg.0249", new Object[]{lpn});
				throw new BusinessException(msg);
			}
			// Only rows whose stock lpn_type is not 1 count as candidates; if none remain,
			// smt.msg.0250 is raised.
			List<DataRowImpl> tmpRowList = lpnBsMnLpnWithPackDataTable.stream()
					.filter(x -> x.getInt("lpn_type") != 1)
					.collect(Collectors.toList());
			if (tmpRowList.isEmpty()) {
				String msg = messageHelper.getAsFormat("smt.msg.0250", new Object[]{lpn});
				throw new BusinessException(msg);
			}
			// With two or more candidates and no choice yet, the method returns early with only
			// table_name_choose_bs_mn_lpn_table set and params untouched. With exactly one
			// candidate it goes on and uses the lot's latest record.
			if (tmpRowList.size() > 1) {
				if (null == choosedMnInc) {
					r.setObject("table_name_choose_bs_mn_lpn_table", tmpRowList);
					return r;
				}
			}
			
		} else {
			// A non-pack lot is checked through smtInternalService with its own check flag instead
			// of the pack-tree lookup.
			smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 32773L);
		}

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", p, 288970768389L);
		
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		// The MO must not be at mo_stat 4.
		checkHelper.checkStatNot(bsMoRow, "mo_code", "mo_stat", 4);
		
		DataRow bsMnLpnRow = null;
		// A chosen mn_inc is read directly, which can be an older record than the latest one;
		// without a choice the latest record of the lot is used.
		if(null!=choosedMnInc) {
			p.clear();
			p.setObject("mn_inc", choosedMnInc);
			bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		}else {
			bsMnLpnRow = this.invokeBsGetLpnLastMnInfo(orgCode, bsLpnStock.getString("lpn_id"));
		}
		if (null == bsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", new Object[] { lpn });
			throw new BusinessException(msg);
		}
		
		// Whichever record is picked, it must be at lpn_mp_stat 6.
		checkHelper.checkStat(bsMnLpnRow,"lpn","lpn_mp_stat",6);
		
		String mnCodeT = bsMnLpnRow.getString("mn_code_t");
		// External callers may confirm against any MO in the same mo_grp as the target; internal
		// callers need the target MO to equal mo_code. Example: target B and mo_code A, both in
		// group G, passes externally and raises smt.msg.0251 internally.
		if(isExternalInvoke) {
			if(StringUtils.isEmpty(mnCodeT)) {
				String msg = messageHelper.getAsFormat("smt.msg.0253", new Object[] { lpn });
				throw new BusinessException(msg);
			}
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mo_code", mnCodeT);
			DataRow bsMoRowMnCodeT = checkHelper.checkData("bs_mo", p, 5L);
			String moGrpMnCodeT = bsMoRowMnCodeT.getString("mo_grp");
			String moGrp = bsMoRow.getString("mo_grp");
			if (!StringUtils.equals(mnCodeT, moCode) && !StringUtils.equals(moGrpMnCodeT, moGrp)) {
				String msg = messageHelper.getAsFormat("smt.msg.0251", new Object[] { lpn, mnCodeT });
				throw new BusinessException(msg);
			}
		}else {
			if (!StringUtils.equals(mnCodeT, moCode)) {
				String msg = messageHelper.getAsFormat("smt.msg.0251", new Object[] { lpn, mnCodeT });
				throw new BusinessException(msg);
			}
		}

		String wpCodeT = bsMnLpnRow.getString("wp_code_t");
		// A record with no target work point cannot be re-posted, so smt.msg.0252 stops it here.
		if (StringUtils.isEmpty(wpCodeT)) {
			String msg = messageHelper.getAsFormat("smt.msg.0252", new Object[] { lpn });
			throw new BusinessException(msg);
		}

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", bsLpnStock.getString("mtrl_code"));
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);
		
		r.setString("lpn_id", bsLpnStock.getString("lpn_id"));
		r.setString("lpn", lpn);
		// The whole bs_mn_lpn row is merged into the result, so the client gets mn_inc, remain_qty
		// and the _t columns needed by validateQty and save.
		r.addAll(bsMnLpnRow);
		r.setObject("bs_mtrl_row", new Params(bsMtrlRow));
		
		// The result is also merged into the caller's params for the next steps, and main_code,
		// copied in with the bs_mn_lpn columns, is then removed from params.
		params.addAll(r);
		params.remove("main_code");
		return r;
	}

	/**
	 * Checks a confirmed quantity for one lot record. It returns nothing and raises a
	 * BusinessException, or a ClientConfirmException for the remain-quantity warning, on the first
	 * rule that fails. A quantity of exactly zero passes every check.
	 */
	public void validateQty(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "phase_code", "mo_code", "lpn_id", "lpn","mn_inc","qty" },
				5L);
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("phase_code");
		String moCode = params.getString("mo_code");
		String lpnId = params.getString("lpn_id");
		String lpn = params.getString("lpn");
		long mnInc=params.getLong("mn_inc");
		BigDecimal qty=params.getNumeric("qty");
		
		boolean isExternalInvoke=this.isExternalInvoke(params);
		// The confirmation flag defaults to "n", so an internal call that does not send it always
		// triggers the confirmation when qty differs from remain_qty.
		String confirmToChangeCheckQtyWarningMsg=params.existsAndNotEmpty(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG) ? params.getString(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG) : "n";
		
		DataRow p = DataRowImpl.create();
		p.setString("lpn_id", lpnId);
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 1029L);
		
		p.clear();
		p.setObject("mn_inc", mnInc);
		DataRow bsMnLpnRow=checkHelper.checkData("bs_mn_lpn", p, 5L);
		
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		DataRow lpnBsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);
		
		String lotNo=bsLpnStockRow.getString("lotno");
		String mtrlCode=lpnBsMtrlRow.getString("mtrl_code");
		int mgType=lpnBsMtrlRow.getInt("mg_type");
		
		// Negative quantities are rejected before any other rule.
		if (NumberUtils.less(qty, BigDecimal.ZERO)) {
			String msg = this.messageHelper.getAsFormat("smt.msg.0254",new Object[] {});
			throw new BusinessException(msg);
		}else if(NumberUtils.greater(qty, BigDecimal.ZERO)) {
			// Whole-number rules apply only when some bs_mn_sn_tree row has this lot as ext_lpn.
			boolean hasData=this.getBsMnSnTreeWithExtLpn(lpn);
			if(hasData) {
				// stripTrailingZeros makes 12.000 read as "12" and pass, while 12.5 fails. The
				// message chosen depends on mg_type 1, 2 or 3, naming the lot, the material, or
				// the material and lot number.
				if(!CoreUtils.isInteger(qty.stripTrailingZeros().toPlainString())) {
					if(this.isLpnMgType(mgType)) {
						String msg = this.messageHelper.getAsFormat("smt.msg.0255", new Object[] { lpn});
						throw new BusinessException(msg);
					}else if(this.isPartNoMgType(mgType)) {
						String errMsg = this.messageHelper.getAsFormat("smt.msg.1356", new Object[] { mtrlCode });
						throw new BusinessException(errMsg);
					}else if(this.isLotNoMgType(mgType)) {
						String errMsg = this.messageHelper.getAsFormat("smt.msg.1357", new Object[] { mtrlCode,lotNo });
						throw new BusinessException(errMsg);
					}
					
				}
			}
			BigDecimal remainQty=bsMnLpnRow.getNumeric("remain_qty");
			// 数量与剩余数量不一致且未确认时，要求前端确认
			if(NumberUtils.notEqual(remainQty, qty)) {
				// Only internal calls are asked to confirm; once the client resends with the
				// confirmation key set to "y", this branch no longer throws.
				if(!isExternalInvoke && StringUtils.equals(confirmToChangeCheckQtyWarningMsg, "n")			
						&&(params.notExistsOrIsEmpty(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG)
								||StringUtils.equals(params.getString(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG), "n"))) {
					String msg=this.messageHelper.getAsFormat("smt.msg.0256", new Object[] { remainQty, qty});
					throw new ClientConfirmException(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG,msg);
				}
			}
			int msdStat=bsLpnStockRow.getInt("msd_stat");
			// Only msd_stat 2 stops the check; 0 and any other value pass.
			if (msdStat != 0) {
				if (msdStat == 2) {// 湿敏状态为2时拦截
					p.clear();
					p.setObject("lpn_id", lpnId);
					// Flag 0L lets the hold lookup return null. The message then either names the
					// msd_bx_code of the hold record or falls back to the generic column-status
					// message.
					DataRow drWmsMsdHk = this.checkHelper.checkData("wms_msd_hk",p,0L);
			
					if (this.isLpnMgType(mgType)) {
						if (drWmsMsdHk != null) {
							throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1358",new Object[] { lpn, drWmsMsdHk.getString("msd_bx_code") }));
						} else {
							throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn","msd_stat"));
						}
					} else if (this.isPartNoMgType(mgType)) {
						if (drWmsMsdHk != null) {
							throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1359",new Object[] { mtrlCode, drWmsMsdHk.getString("msd_bx_code") }));
						} else {
							throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "mtrl_code","msd_stat"));
						}
					} else if (this.isLotNoMgType(mgType)) {
						if (drWmsMsdHk != null) {
							throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1360",new Object[] { mtrlCode, lotNo, drWmsMsdHk.getString("msd_bx_code") }));
						} else {
							throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "mtrl_code","msd_stat"));
						}
					}
					
				}
			}
			// The upper limit is base_qty times the org parameter bsp099. Example: base_qty 1000
			// and bsp099 1.2 give 1200, so qty 1300 fails and qty 1150 goes on to the WMS check.
			DataRow tmpR=this.getBaseQtyThroughBsp061(orgCode, bsLpnStockRow, lpnBsMtrlRow);
			String isFromPackQty=tmpR.getString("is_frome_pack_qty");
			BigDecimal baseQty=tmpR.getNumeric("base_qty");
			BigDecimal bsp099Val=this.getBsp099Val(orgCode);
			BigDecimal tmpQty=NumberUtils.multiply(baseQty, bsp099Val);
			if(NumberUtils.greater(qty, tmpQty)) {
				// The message depends on whether base_qty came from the material's pack_qty, so
				// the user sees which base was used.
				if(StringUtils.equals(isFromPackQty, "y")) {
					if (this.isLpnMgType(mgType)) {
						String msg = this.messageHelper.getAsFormat("smt.msg.1309",new Object[] { lpn, qty, mtrlCode, bsp099Val, tmpQty });
						throw new BusinessException(msg);
					} else if (this.isPartNoMgType(mgType)) {
						String errMsg = this.messageHelper.getAsFormat("smt.msg.1361",new Object[] { mtrlCode, qty, mtrlCode, bsp099Val, tmpQty });
						throw new BusinessException(errMsg);
					} else if (this.isLotNoMgType(mgType)) {
						String errMsg = this.messageHelper.getAsFormat("smt.msg.1362",new Object[] { mtrlCode, lotNo, qty, mtrlCode, bsp099Val, tmpQty });
						throw new BusinessException(errMsg);
					}
				}else{
					if (this.isLpnMgType(mgType)) {
						String msg = this.messageHelper.getAsFormat("smt.msg.0701",new Object[] { lpn, qty, bsp099Val, tmpQty });
						throw new BusinessException(msg);
					} else if (this.isPartNoMgType(mgType)) {
						String errMsg = this.messageHelper.getAsFormat("smt.msg.1363",new Object[] { mtrlCode, qty, bsp099Val, tmpQty });
						throw new BusinessException(errMsg);
					} else if (this.isLotNoMgType(mgType)) {
						String errMsg = this.messageHelper.getAsFormat("smt.msg.1364",new Object[] { mtrlCode, lotNo, qty, bsp099Val, tmpQty });
						throw new BusinessException(errMsg);
					}
				}
			} else {
				// Within the limit, the final check is delegated to wmsCheckRtnQty with the
				// a-prefixed record id and quantity.
				p.clear();
				p.setString("aorg_code", orgCode);
				p.setLong("amn_inc", mnInc);
				p.setNumeric("artn_qty", qty);
				this.wmsBackCommonService.wmsCheckRtnQty(p);
			}
		}
	}
	
	/**
	 * Only lpn is used in the query; org_code and mn_inc must still be present because of the
	 * parameter check. Returns true when any bs_mn_sn_tree row has this lot as ext_lpn.
	 */
	public boolean isLpnHasSn(DataRow params){
		checkHelper.checkParams(params, new String[] { "org_code", "lpn", "mn_inc" }, 5L);
		String lpn=params.getString("lpn");
		String sql="select 1  from bs_mn_sn_tree  where ext_lpn=:lpn";
		DataRow p=DataRowImpl.create();
		p.setString("lpn", lpn);
		return this.masterDaoHelper.hasData(sql,p);
	}

	/**
	 * Checks one scanned serial number for return against a lot record. It then appends the serial
	 * to sn_table in params, so the caller can send the growing table with the next scan and save
	 * can use it.
	 */
	public void validateSn(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mn_inc", "sn_qrcode" },
				5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		long mnInc = params.getLong("mn_inc");
		String snQrcode = params.getString("sn_qrcode");

		DataTable snDataTable = params.existsAndNotEmpty("sn_table") ? params.getObject("sn_table", DataTable.class)
				: new DataTable();

		// Serial QR codes are resolved with the same getLpn call used for lots.
		String sn = this.invokeGetLpn(orgCode, snQrcode);

		Set<String> snSet = snDataTable.stream().map(x -> x.getString("sn"))
				.collect(Collectors.toSet());
		// A serial already in sn_table raises smt.msg.0258, so the same serial cannot be scanned
		// twice within one confirmation.
		if (snSet.contains(sn)) {
			String msg = this.messageHelper.getAsFormat("smt.msg.0258", new Object[] { sn });
			throw new BusinessException(msg);
		}

		DataRow bsMnLpnInfoRow = this.getBsMnlpnInfoRow(orgCode, mnInc);

		// When the record is not found inside the 180-day window, the WMS check receives "-" as
		// the material code.
		String mtrlCode = "-";
		if (null != bsMnLpnInfoRow) {
			mtrlCode = bsMnLpnInfoRow.getString("mtrl_code");
		}

		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amn_code", moCode);
		p.setObject("amn_inc", mnInc);
		p.setObject("amtrl_code", mtrlCode);
		p.setString("asn", sn);
		this.wmsBackCommonService.wmsCheckSnForRtn(p);

		DataRow snRow = DataRowImpl.create();
		snRow.setObject("sn", sn);
		snDataTable.add((DataRowImpl) snRow);
		params.setObject("sn_table", snDataTable);
	}
	
	/**
	 * Returns the bs_mn_lpn row joined to its material name, description and is_use_sku, or null
	 * when mn_inc is absent or outside the window from 180 days back to one day ahead.
	 */
	public DataRow getBsMnlpnInfoRow(String orgCode,long mnInc) {
		String sql = "select a.*,b.mtrl_name,b.mtrl_desc,b.is_use_sku from bs_mn_lpn a \n"
				+ " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code =b.mtrl_code"
				+ " \n where a.org_code=:org_code \n and a.mn_inc=:mn_inc \n and a.mn_out_date between :mn_out_date1 and :mn_out_date2 ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setLong("mn_inc", mnInc);
		p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * Turns every listed lot with is_check_qty 'n' into a ready save row: phase_type of the MO's
	 * phase, mo_code taken from the record's own mn_code, qty equal to remain_qty, and
	 * is_external_invoke "n". Example: a row with remain_qty 250 is saved with qty 250.
	 */
	public DataTable buildBatchDataTable(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		// The MO and its phase must exist; checkData raises before any row is built if either is
		// missing.
		DataRow bsMoRow = this.getBsMoInfo(orgCode, moCode);
		String phaseCode = bsMoRow.getString("phase_code");
		DataRow bsPhaseRow = this.getBsPhaseInfo(orgCode, phaseCode);
		
		int phaseType = bsPhaseRow.getInt("phase_type");

		DataTable toBeCheckDataTable = this.getToBeCheckData(params);
		List<DataRowImpl> canBatchRowList = toBeCheckDataTable.stream()
				.filter(x -> StringUtils.equals(x.getString("is_check_qty"), "n")).collect(Collectors.toList());
		
		// The rows are changed in place, so the returned table holds the same row objects that the
		// to-be-checked query produced.
		canBatchRowList.forEach(x -> {
			x.setObject("phase_type", phaseType);
			x.setObject("mo_code", x.getObject("mn_code"));
			x.setObject("qty", x.getObject("remain_qty"));
			x.setObject("is_external_invoke", "n");
			
		});
		DataTable resultTable=new DataTable();
		resultTable.addRows(new ArrayList<DataRowImpl>(canBatchRowList));
		return resultTable;
	}
	
	/**
	 * Entry point for writing one confirmed lot. It fills defaults in params and then picks the
	 * RMMO path or the plain path.
	 */
	@MasterTransactional
	public void save(DataRow params) {

		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "lpn_id", "lpn", "qty", "mn_inc", "wp_code_t", "dev_code_t",
						"sub_code_t", "pos_code_t" },
				5L);
		
		// Default values: opt_src_type 39, bs_phase_row from the MO's phase, is_external_invoke
		// "n", enable_crs_sl "n". Values the caller already set are kept.
		if(params.notExistsOrIsEmpty("opt_src_type")) {
			params.setObject("opt_src_type", 39);
		}
		if (params.notExistsOrIsEmpty("bs_phase_row")) {
			DataRow bsPhaseRow = this.getBsPhaseByMoCode(params.getString("org_code"), params.getString("mo_code"));
			params.setObject("bs_phase_row",bsPhaseRow);
		}
		if(params.notExistsOrIsEmpty("is_external_invoke")) {
			params.setString("is_external_invoke", "n");
		}
		
		if(params.notExistsOrIsEmpty("enable_crs_sl")){
			params.setString("enable_crs_sl","n");
		}
		// A plain list of serial strings is turned into the one-column sn_table that the save
		// steps read; an sn_table sent by the client is replaced when sn_list is present.
		if (params.existsAndNotEmpty("sn_list")) {
			List<String> snList = params.getObject("sn_list", ArrayList.class);
			DataTable snTable = new DataTable();
			snList.forEach(x -> {
				DataRow tmp = DataRowImpl.create();
				tmp.setObject("sn", x);
				snTable.add((DataRowImpl) tmp);
			});
			params.setObject("sn_table", snTable);
		}
		
		// 是否RMMO确认
		DataRow r = this.checkIsRmmo(params);
		String isRmmo = r.getString("is_rmmo");
		if (StringUtils.equals(isRmmo, "y")) {
			// The records found by checkIsRmmo are passed on so saveIsRmmo does not query them
			// again.
			List<DataRow> dsLpnCahList = r.getObject("ds_lpn_cah_list", List.class);
			params.setObject("ds_lpn_cah_list", dsLpnCahList);
			this.saveIsRmmo(params);
		} else {
			this.saveCore(params);
		}
	}
	
	/**
	 * Keeps one marker row in bs_mtrl_opt_fg per org and MO, under mtrl_code EVT_MES00038 and
	 * opt_time 0. A second call within three minutes of the first is refused; removeBsMtrlOptFg
	 * deletes the same row.
	 */
	@MasterTransactional
	public void insertBsMtrlOptFg(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("ref_code", moCode);
		p.setObject("mtrl_code", "EVT_MES00038");
		p.setObject("opt_time", 0);
		DataRow bsMtrlOptFgRow = this.checkHelper.checkData("bs_mtrl_opt_fg", p, 0L);
		if (null != bsMtrlOptFgRow) {
			Date createdDate = bsMtrlOptFgRow.getDate("created_date");
			// The gap is measured in minutes from the marker's created_date to server time.
			// Example: a marker 2 minutes old gives smt.msg.0884; one 5 minutes old is deleted and
			// a new one is inserted.
			Date now = masterDaoHelper.getServerDateTime(true);
			BigDecimal gap = CoreUtils.differenceOfMin(createdDate, now);
			if (NumberUtils.lessEqual(gap, new BigDecimal("3"))) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.0884", new Object[] { moCode });
				throw new BusinessException(errMsg);
			} else {
				// The old_ keys give the values the delete matches on, so only this org, MO and
				// event row is removed.
				DataRow delP = DataRowImpl.create();
				delP.setObject("old_org_code", orgCode);
				delP.setObject("old_ref_code", moCode);
				delP.setObject("old_mtrl_code", "EVT_MES00038");
				masterDaoHelper.deleteTable("bs_mtrl_opt_fg", delP);
			}
		}

		// p still holds org, ref_code, mtrl_code and opt_time from the lookup, so those become the
		// new row's columns.
		masterDaoHelper.insertTable("bs_mtrl_opt_fg", p);

	}
	
	/**
	 * Deletes the MO's EVT_MES00038 marker when it exists, and does nothing otherwise.
	 */
	public void removeBsMtrlOptFg(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("ref_code", moCode);
		p.setObject("mtrl_code", "EVT_MES00038");
		
		DataRow tmpRow = this.checkHelper.checkData("bs_mtrl_opt_fg", p, 0L);
		if (null != tmpRow) {
			// The old_ match keys are added to the same p that did the lookup, so the delete gets
			// both sets of keys.
			p.setObject("old_org_code", orgCode);
			p.setObject("old_ref_code", moCode);
			p.setObject("old_mtrl_code", "EVT_MES00038");
			this.masterDaoHelper.deleteTable("bs_mtrl_opt_fg", p);
		}
	}

	/**
	 * Writes one confirmation for one record: return the lot, re-post it to the target MO, move
	 * bs_mn_lpn_loc, optionally bind a feeder, then log. saveIsRmmo calls it once per lot, with
	 * qty and lpn_id overridden.
	 */
	private void saveCore(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "lpn",
						"wp_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "mn_inc", "qty", "bs_phase_row" },
				5L);
		String isBatch=params.existsAndNotEmpty("is_batch")?params.getString("is_batch"):"n";
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String lpn = params.getString("lpn");
		String wpCodeT = params.getString("wp_code_t");
		String devCodeT = params.getString("dev_code_t");
		String subCodeT = params.getString("sub_code_t");
		String posCodeT = params.getString("pos_code_t");
		long mnInc = params.getLong("mn_inc");
		BigDecimal qty = params.getNumeric("qty");
		DataRow bsPhaseRow = params.getObject("bs_phase_row", DataRow.class);
		// bind_feeder defaults to "y"; saveIsRmmo sends "n" because it binds feeders itself.
		String bindFeeder = params.existsAndNotEmpty("bind_feeder") ? params.getString("bind_feeder") : "y";

		DataTable snTable = params.existsAndNotEmpty("sn_table") ? params.getObject("sn_table", DataTable.class)
				: new DataTable();

		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("mn_inc", mnInc);
		// The record must still be at lpn_mp_stat 6 when saving, so a record already returned by
		// an earlier save is rejected.
		DataRow lpnBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		this.checkHelper.checkStat(lpnBsMnLpnRow, "lpn", "lpn_mp_stat", 6);
		String lpnId = lpnBsMnLpnRow.getString("lpn_id");
		
		p.clear();
		p.setString("lpn_id", lpnId);
		this.checkHelper.checkData("bs_lpn_stock", p, 5L);
			
		// An empty target MO becomes "-", which then has to match a bs_mo_mtrlloc row or
		// getBsMoMtrllocWithPosCode raises an error.
		String moCodeT = lpnBsMnLpnRow.existsAndNotEmpty("mn_code_t") ? lpnBsMnLpnRow.getString("mn_code_t") : "-";
		// remain_qty before the save is kept for the log's lpn_qty_bf.
		BigDecimal lpnQty = lpnBsMnLpnRow.getNumeric("remain_qty");
		String lpnMtrlCode = lpnBsMnLpnRow.getString("mtrl_code");

		// 获取物料位置
		DataRow tmpP = DataRowImpl.create();
		tmpP.setObject("org_code", orgCode);
		tmpP.setObject("lpn", lpn);
		tmpP.setObject("mo_code", moCodeT);
		tmpP.setObject("wp_code", wpCodeT);
		tmpP.setObject("dev_code", devCodeT);
		tmpP.setObject("sub_code", subCodeT);
		tmpP.setObject("pos_code", posCodeT);
		tmpP.setObject("lpn_mtrl_code", lpnBsMnLpnRow.getString("mtrl_code"));
		tmpP.setObject("phase_type", bsPhaseRow.getInt("phase_type"));
		// The material location on the target MO, matched by work point, device, sub, position and
		// the lot's material, must exist; its pos_type and main_code are used below.
		DataRow bsMoMtrllocWithPosCode = this.getBsMoMtrllocWithPosCode(tmpP);
		
		
		// Main code order: a caller's appoint_main_code, then the record's main_code_t, then the
		// location's main_code.
		String finalMainCodeT = null;
		if (params.existsAndNotEmpty("appoint_main_code")) {
			finalMainCodeT = params.getString("appoint_main_code");
		} else {
			if (lpnBsMnLpnRow.existsAndNotEmpty("main_code_t")) {
				finalMainCodeT = lpnBsMnLpnRow.getString("main_code_t");
			} else {
				finalMainCodeT = bsMoMtrllocWithPosCode.getString("main_code");
			}
		}
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", lpnMtrlCode);
		DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", p, 5L);
		
		// One externalParams row goes to both the return step and the re-post step, so is_batch,
		// opt_src_type, evt_code, material row, qty and main code stay the same across them.
		DataRow externalParams = DataRowImpl.create();
		externalParams.setObject("is_batch", isBatch);
		externalParams.setObject("opt_src_type", params.getObject("opt_src_type"));
		
		if(params.existsAndNotEmpty("evt_code")) {
			externalParams.setObject("evt_code", params.getObject("evt_code"));
		}
		externalParams.setObject("bs_mtrl_row", bsMtrlRow);
		externalParams.setObject("qty", qty);
		externalParams.setObject("main_code", finalMainCodeT);
		// 数量为0时只退料
		if (NumberUtils.equal(qty, BigDecimal.ZERO)) {
			// For zero, the lot is returned only; no re-post, location move or feeder bind
			// follows.
			this.tranMtrlQdBackEqualsZero(mnInc, qty, snTable, externalParams);
		} else {
			// 1，退料
			this.tranMtrlQdBackGreaterThenZero(mnInc, qty, snTable, lpnBsMnLpnRow, externalParams);
			// 2，复投
			this.tranMtrlQdMp(moCode, moCodeT, bsPhaseRow, lpnBsMnLpnRow, bsMoMtrllocWithPosCode, externalParams);
			// 3，更新bs_mn_lpn_loc的mn_inc
			DataRow lpnNewLastBsMnLpnRow = this.invokeBsGetLpnLastMnInfo(orgCode, lpnBsMnLpnRow.getString("lpn_id"));
			updateBsMnLpnLoc(orgCode,lpnBsMnLpnRow,lpnNewLastBsMnLpnRow);
			
			String isAutoBind = lpnBsMnLpnRow.getString("is_auto_bind");
			// 4,绑料
			if (StringUtils.equals(bindFeeder, "y") && StringUtils.equals(isAutoBind, "y")) {
				this.feederBindWhenAutoFeedIsY(lpnBsMnLpnRow);
			}
		}

		String isExternalInvoke = params.getString("is_external_invoke");
		// 外部调用时不写操作日志
		if (StringUtils.equals(isExternalInvoke, "n")) {
			BsLogDto bsLogDto = new BsLogDto();
			DataRow body = bsLogDto.getBody();
			body.setObject("org_code", orgCode);
			body.setObject("evt_code", "EVT_MES00038");
			body.setObject("evt_date", masterDaoHelper.getServerDateTime());
			body.setObject("evt_by", requestHelper.getUser().getUserCode());
			body.setObject("lpn_id", lpnId);
			body.setObject("lpn", lpn);
			body.setObject("mtrl_code", lpnMtrlCode);
			body.setObject("lpn_qty", qty);
			body.setObject("lpn_qty_bf", lpnQty);
			body.setObject("mo_code", moCode);
			bsService.insertBsLog(bsLogDto);
		}
	}
	
	/**
	 * A zero quantity is still sent to the WMS return service, which gets qty 0 and the same
	 * serials.
	 */
	private void tranMtrlQdBackEqualsZero(long mnInc, BigDecimal qty, DataTable snTable,DataRow externalParams) {
		// 退料 此处转发wms方法(用于回料)
		this.invokeWmsBackValidateAndSave(mnInc, qty, snTable, externalParams);
	}
	
	/**
	 * Returns the lot, then re-reads its record because the return changes it, so the status
	 * update matches on the post-return lpn_mp_stat.
	 */
	private void tranMtrlQdBackGreaterThenZero(long mnInc, BigDecimal qty, DataTable snTable, DataRow lpnBsMnLpnRow,DataRow externalParams) {
		// 1，退料 此处转发wms方法(用于回料)
		this.invokeWmsBackValidateAndSave(mnInc, qty, snTable, externalParams);

		DataRow p = DataRowImpl.create();
		p.setLong("mn_inc", lpnBsMnLpnRow.getLong("mn_inc"));
		lpnBsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", p, 5L);
		// 2，更新中间表状态
		updateBsMnLpnWithBack(lpnBsMnLpnRow);
		// 3，更新MO用量
		updateMesMoMtrlldWithBack(qty, lpnBsMnLpnRow);
	}
	
	/**
	 * phase_type picks the re-post service: 2 uses the SMT service, 1 the universal WMS service, 5
	 * the MAS service. Any other value raises smt.msg.0881 with that type's display name. All
	 * three post to moCodeT, the record's target MO.
	 */
	private void tranMtrlQdMp(String moCode, String moCodeT, DataRow bsPhaseRow, DataRow lpnBsMnLpnRow,
			DataRow bsMoMtrllocWithPosCodeRow,DataRow externalParams) {

		int phaseType = bsPhaseRow.getInt("phase_type");
		String phaseCode = bsPhaseRow.getString("phase_code");
		if (phaseType == 2) {
			this.invokeWmsMpValidateAndSaveSmt(moCodeT, lpnBsMnLpnRow, bsMoMtrllocWithPosCodeRow, externalParams);
		} else if (phaseType == 1) {
			this.invokeWmsMpValidateAndSaveCommon(phaseCode, moCodeT, lpnBsMnLpnRow, bsMoMtrllocWithPosCodeRow, externalParams);
		} else if (phaseType == 5) {
			this.invokeWmsMpValidateAndSaveMas(phaseCode, moCodeT, lpnBsMnLpnRow, externalParams);
		} else {
			String phaseTypeValueName = columnMapHelper.getColumnValueName("phase_type", phaseType);
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0881", new Object[] { phaseTypeValueName });
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * Builds the a-prefixed request for the third-party return check, adds the check result, and
	 * saves. Storage-location binding is off and the back and MSD checks are skipped, because
	 * validateQty has already checked the quantity.
	 */
	private void invokeWmsBackValidateAndSave(long mnInc, BigDecimal qty, DataTable snTable,DataRow externalParams) {
		DataRow p = DataRowImpl.create();
		p.setObject("amn_inc", mnInc);
		p.setObject("aback_qty", qty);
		p.setObject("ais_bind_storeloc", "n");
		p.setObject("askip_back_check", "y");
		p.setObject("askip_msd_check", "y");
		
		// is_batch "y" (any letter case) sets is_update_mo "n", so a batch save does not change
		// the MO's issued quantity.
		String isBatch = externalParams.existsAndNotEmpty("is_batch")?externalParams.getString("is_batch"):"n";
		if (StringUtils.equalsIgnoreCase(isBatch, "y")) {
			// 是否更新MO领料数量
			p.setObject("is_update_mo", "n");
		}
		
		// Defaults are opt_src_type 39 and event EVT_WMS00049 when the caller gives none.
		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type")?externalParams.getInt("opt_src_type"):39;
		String evtCode = externalParams.existsAndNotEmpty("evt_code")?externalParams.getString("evt_code"):"EVT_WMS00049";
		// Serials are sent only when sn_table has rows; otherwise asn_list is left out.
		if (snTable.isNotEmpty()) {
			List<String> snList = snTable.stream().map(x -> x.getString("sn"))
					.collect(Collectors.toList());
			p.setObject("asn_list", snList);
		}
		DataRow r = wmsBackLpnCommonService.checkByThird(p);
		p.setObject("evt_code", evtCode);
		p.setObject("opt_src_type", optSrcType);
		if (StringUtils.equalsIgnoreCase(isBatch, "y")) {
			// 是否更新MO领料数量
			p.setObject("is_update_mo", "n");
		}
		// The check result is merged over the request before saving, so any key the check returns
		// replaces the one set here.
		p.addAll(r);
		this.wmsBackLpnCommonService.saveByThird(p);
	}
	
	/**
	 * Moves every bs_mn_lpn_loc row of the old record to the lot's newest record; if both mn_inc
	 * values are the same the update changes nothing.
	 */
	private void updateBsMnLpnLoc(String orgCode,DataRow lpnBsMnLpnRow, DataRow lpnNewLastBsMnLpnRow) {
		String sql = "update bs_mn_lpn_loc set mn_inc=:new_mn_inc where mn_inc=:old_mn_inc ";
		DataRow p = DataRowImpl.create();
		p.setObject("new_mn_inc", lpnNewLastBsMnLpnRow.getObject("mn_inc"));
		p.setObject("old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
		masterDaoHelper.update(sql, p);
	}

	/**
	 * Sets the returned record to lpn_mp_stat 7, matching on its mn_inc and its current status.
	 */
	private void updateBsMnLpnWithBack(DataRow lpnBsMnLpnRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("lpn_mp_stat", 7);
		p.setObject("old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
		p.setObject("old_lpn_mp_stat", lpnBsMnLpnRow.getObject("lpn_mp_stat"));
		masterDaoHelper.updateTable("bs_mn_lpn", p);
	}

	/**
	 * Adjusts only the newest MO usage row (highest ld_inc) for this record. If the record has no
	 * usage rows, nothing is updated.
	 */
	private void updateMesMoMtrlldWithBack(BigDecimal qty, DataRow lpnBsMnLpnRow) {
		String sql="select \n ld_inc ,org_code ,mn_inc ,mo_code ,prod_code ,wp_code ,pl_code ,dev_code ,wu_code ,sub_code , \n "
				+ "pos_code ,pos_type ,mtrl_code ,mtrl_spcl ,dosage ,is_main ,main_code ,lpn_id ,lpn ,ld_stat , \n "
				+ "feeder_code ,ld_qty ,ld_by ,ld_date ,used_qty ,loss_qty ,remain_qty ,suck_qty ,ud_by ,ud_date , \n "
				+ "tf_code ,tf_m_stat ,tf_mod_qty ,mod_used_qty ,is_ld_qc ,ld_qc_code ,ld_qc_qlty ,sku_code"
				+ " ,chkqty_stat \n from mes_mo_mtrl_ld \n where mn_inc=:mn_inc \n order by ld_inc desc ";
		
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
		DataTable dsLdTable=masterDaoHelper.select(sql, p);
		if(dsLdTable.isNotEmpty()) {
			DataRow topLdRow=dsLdTable.get(0);
			long ldInc=topLdRow.getLong("ld_inc");
			
			BigDecimal usedQty = topLdRow.getNumeric("used_qty");
			BigDecimal remainQty=topLdRow.getNumeric("remain_qty");
			BigDecimal overbkQty=lpnBsMnLpnRow.getNumeric("overbk_qty");
			// mod_used_qty = used_qty - qty - overbk_qty + remain_qty. Example: used 100, qty 30,
			// overbk 5, remain 20 gives 85; tf_mod_qty is set to the confirmed 30.
			BigDecimal tmpQ=NumberUtils.subtract(usedQty, qty);
			tmpQ=NumberUtils.subtract(tmpQ, overbkQty);
			tmpQ=NumberUtils.add(tmpQ, remainQty);
			
			p.clear();
			p.setObject("tf_mod_qty", qty);
			p.setObject("mod_used_qty", tmpQ);
			// The row's ld_inc, tf_mod_qty and mod_used_qty are sent as old_ keys, so the update
			// is tied to the values just read.
			p.setObject("old_ld_inc", topLdRow.getObject("ld_inc"));
			p.setObject("old_tf_mod_qty", topLdRow.getObject("tf_mod_qty"));
			p.setObject("old_mod_used_qty", topLdRow.getObject("mod_used_qty"));
			this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", p);
		}
	}

	/**
	 * Re-posts the lot for an SMT phase. mg_type 1 (the default when no material row is given)
	 * goes through the by-LPN check and save; other types go through the by-material pair with
	 * select_out_qty set to qty.
	 */
	private void invokeWmsMpValidateAndSaveSmt(String moCode, DataRow lpnBsMnLpnRow, DataRow bsMtrllocRow, DataRow externalParams) {
		String orgCode = lpnBsMnLpnRow.getString("org_code");
		
		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type")?externalParams.getInt("opt_src_type"):39;
		String evtCode = externalParams.existsAndNotEmpty("evt_code")?externalParams.getString("evt_code"):"EVT_WMS00030";
		int mgType=1;
		if(externalParams.existsAndNotEmpty("bs_mtrl_row")) {
			DataRow bsMtrlRow=externalParams.getObject("bs_mtrl_row", DataRow.class);
			mgType=bsMtrlRow.getInt("mg_type");
		}
		
		BigDecimal qty=externalParams.existsAndNotEmpty("qty") ? externalParams.getNumeric("qty"):null;
		
		// 退料后再次投料
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		// The line comes from the record's pl_code_t, while material, main code, SKU and position
		// come from the target material location.
		p.setObject("pl_code", lpnBsMnLpnRow.getString("pl_code_t"));
		p.setObject("mo_code", moCode);
		p.setObject("lpn", lpnBsMnLpnRow.getObject("lpn"));
		p.setObject("lpn_id", lpnBsMnLpnRow.getObject("lpn_id"));
		p.setObject("mtrl_code", bsMtrllocRow.getObject("mtrl_code"));
		p.setObject("main_code", bsMtrllocRow.getObject("main_code"));
		p.setObject("sel_sku_code", bsMtrllocRow.getObject("sku_code"));
		p.setObject("sel_wp_code", bsMtrllocRow.getObject("wp_code"));
		p.setObject("sel_dev_code", bsMtrllocRow.getObject("dev_code"));
		p.setObject("sel_sub_code", bsMtrllocRow.getObject("sub_code"));
		p.setObject("sel_pos_code", bsMtrllocRow.getObject("pos_code"));
		// FIFO, lock, bulk, over-issue, MSD and storage-permission checks are turned off for this
		// internal re-post.
		p.setObject("is_check_fifo", "n");
		p.setObject("is_check_ts_lock", "n");
		p.setObject("is_check_bulk", "n");
		p.setObject("is_skip_over", "y");
		p.setObject("is_check_msd", "n");
		p.setObject("is_check_user_store_power", "n"); // SMT不管储位权限
		DataRow r =DataRowImpl.create();
		if (mgType == 1) {
			r = this.wmsSmtMpSaveService.checkByLpnForThird(p);
		}else {
			p.setObject("select_out_qty", qty);
			r = this.wmsSmtMpSaveService.checkByMtrlForThird(p);			
		}
		
		// The check result is merged first, and the MES keys set afterwards replace any of the
		// same name. mes_old_mn_inc links the new record to the returned one.
		p.addAll(r);
		p.setObject("opt_src_type", optSrcType);
		p.setObject("evt_code", evtCode);
		p.setObject("is_mes", "y");
		p.setObject("is_update_mo", "y");
		p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));
		p.setObject("mes_mn_out_way", 2);
		p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
		p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));
		// Receiver and receive date are copied only when the old record has is_rcv "y".
		if(StringUtils.equals("y", lpnBsMnLpnRow.getString("is_rcv"))) {
			p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
			p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
		}
		
		// The QC fields are set to null first, so they reach the save empty unless the old record
		// has is_out_qc "y" and a bs_mn_lpn_qc row exists.
		p.setNull(new String[] { "mes_out_qc_stat", "mes_out_qc_code", "mes_out_qc_by", "mes_out_qc_date" });
		String isOutQc=lpnBsMnLpnRow.getString("is_out_qc");
		if (StringUtils.equals(isOutQc,"y")) {
			// 中间表信息
			DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
			if (null != bsMnLpnQcRow) {
				p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
				p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
				p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
				p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
			}
		}
		
		String isBatch=externalParams.existsAndNotEmpty("is_batch")?externalParams.getString("is_batch"):"n";
		if(StringUtils.equals(isBatch, "y")) {
			// 是否更新MO领料数量
			p.setObject("is_update_mo", "n");
		}
		
		// The save method must match the check method chosen above for the same mg_type.
		if (mgType == 1) {
			this.wmsSmtMpSaveService.saveByLpnForThird(p);
		}else {
			this.wmsSmtMpSaveService.saveByMtrlForThird(p);			
		}
	}

	/**
	 * Re-posts the lot for a phase_type 1 phase. Unlike the SMT path it needs main_code in
	 * externalParams, sends phase_code and the target wu_code_t, and leaves out sub and position
	 * codes.
	 */
	private void invokeWmsMpValidateAndSaveCommon(String phaseCode, String moCode, DataRow lpnBsMnLpnRow,
			DataRow bsMtrllocRow,DataRow externalParams) {
		
		checkHelper.checkParams(externalParams, new String[] { "main_code" }, 5L);
		
		String finalMainCode =externalParams.getString("main_code");
		
		String orgCode = lpnBsMnLpnRow.getString("org_code");
		
		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type")?externalParams.getInt("opt_src_type"):39;
		String evtCode = externalParams.existsAndNotEmpty("evt_code")?externalParams.getString("evt_code"):"EVT_WMS00030";
		
		int mgType=1;
		if(externalParams.existsAndNotEmpty("bs_mtrl_row")) {
			DataRow bsMtrlRow=externalParams.getObject("bs_mtrl_row", DataRow.class);
			mgType=bsMtrlRow.getInt("mg_type");
		}
		
		BigDecimal qty=externalParams.existsAndNotEmpty("qty") ? externalParams.getNumeric("qty"):null;
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("phase_code", phaseCode);
		p.setObject("mo_code", moCode);
		p.setObject("lpn", lpnBsMnLpnRow.getObject("lpn"));
		p.setObject("lpn_id", lpnBsMnLpnRow.getObject("lpn_id"));
		p.setObject("mtrl_code", bsMtrllocRow.getObject("mtrl_code"));
		p.setObject("main_code", finalMainCode);
		
		p.setObject("sel_sku_code", bsMtrllocRow.getObject("sku_code"));
		p.setObject("sel_wp_code", bsMtrllocRow.getObject("wp_code"));
		p.setObject("sel_dev_code", bsMtrllocRow.getObject("dev_code"));
		p.setObject("sel_wu_code", lpnBsMnLpnRow.getObject("wu_code_t"));
		
		p.setObject("is_check_fifo", "n");
		p.setObject("is_check_ts_lock", "n");
		p.setObject("is_check_bulk", "n");
		p.setObject("is_skip_over", "y");
		p.setObject("is_check_msd", "n");
		p.setObject("is_check_user_store_power", "n"); // SMT不管储位权限
		DataRow r =DataRowImpl.create();
		if (mgType == 1) {
			r = this.wmsUniversalMpSaveService.checkByLpnForThird(p);
		}else {
			p.setObject("select_out_qty", qty);
			r = this.wmsUniversalMpSaveService.checkByMtrlForThird(p);			
		}
		
		p.addAll(r);
		p.setObject("opt_src_type", optSrcType);
		p.setObject("evt_code", evtCode);
		
		p.setObject("is_mes", "y");
		p.setObject("is_update_mo", "y");
		p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));
		p.setObject("mes_mn_out_way", 2);
		p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
		p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));
		if(StringUtils.equals("y", lpnBsMnLpnRow.getString("is_rcv"))) {
			p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
			p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
		}
		
		// QC fields are copied whenever a bs_mn_lpn_qc row exists, without the is_out_qc condition
		// used in the SMT and MAS paths.
		p.setNull(new String[] { "mes_out_qc_stat", "mes_out_qc_code", "mes_out_qc_by", "mes_out_qc_date" });
		// 中间表信息
		DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
		if (null != bsMnLpnQcRow) {
			p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
			p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
			p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
			p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
		}
		String isBatch=externalParams.existsAndNotEmpty("is_batch")?externalParams.getString("is_batch"):"n";
		if(StringUtils.equals(isBatch, "y")) {
			// 是否更新MO领料数量
			p.setObject("is_update_mo", "n");
		}
		if (mgType == 1) {
			this.wmsUniversalMpSaveService.saveByLpnForThird(p);
		}else {
			this.wmsUniversalMpSaveService.saveByMtrlForThird(p);			
		}
	}

	/**
	 * Re-posts the lot for a phase_type 5 phase. Material and every selection code come from the
	 * old record's own columns, not from a material location row.
	 */
	private void invokeWmsMpValidateAndSaveMas(String phaseCode, String moCode, DataRow lpnBsMnLpnRow,DataRow externalParams) {
		
		checkHelper.checkParams(externalParams, new String[] { "main_code" }, 5L);
		
		String finalMainCode =externalParams.getString("main_code");
		
		String orgCode = lpnBsMnLpnRow.getString("org_code");
		
		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type")?externalParams.getInt("opt_src_type"):39;
		String evtCode = externalParams.existsAndNotEmpty("evt_code")?externalParams.getString("evt_code"):"EVT_WMS00030";

		int mgType=1;
		if(externalParams.existsAndNotEmpty("bs_mtrl_row")) {
			DataRow bsMtrlRow=externalParams.getObject("bs_mtrl_row", DataRow.class);
			mgType=bsMtrlRow.getInt("mg_type");
		}

		BigDecimal qty=externalParams.existsAndNotEmpty("qty") ? externalParams.getNumeric("qty"):null;
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("phase_code", phaseCode);
		// pl_code is sent only when pl_code_t is set and not "-", so the "-" placeholder is never
		// posted as a line.
		if (lpnBsMnLpnRow.existsAndNotEmpty("pl_code_t")
				&& !"-".equals(lpnBsMnLpnRow.getString("pl_code_t"))) {
			p.setObject("pl_code", lpnBsMnLpnRow.getObject("pl_code_t"));
		}
		p.setObject("mo_code", moCode);
		p.setObject("lpn", lpnBsMnLpnRow.getObject("lpn"));
		p.setObject("lpn_id", lpnBsMnLpnRow.getObject("lpn_id"));
		p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
		p.setObject("main_code", finalMainCode); 
		
		p.setObject("sel_wp_code", lpnBsMnLpnRow.getObject("wp_code_t"));
		p.setObject("sel_dev_code", lpnBsMnLpnRow.getObject("dev_code_t"));
		p.setObject("sel_sub_code", lpnBsMnLpnRow.getObject("sub_code_t"));
		p.setObject("sel_wu_code", lpnBsMnLpnRow.getObject("wu_code_t"));
		p.setObject("sel_pos_code", lpnBsMnLpnRow.getObject("pos_code_t"));
		
		p.setObject("is_check_fifo", "n");
		p.setObject("is_check_ts_lock", "n");
		p.setObject("is_check_bulk", "n");
		p.setObject("is_skip_over", "y");
		p.setObject("is_check_msd", "n");
		p.setObject("is_check_user_store_power", "n"); // SMT不管储位权限
		DataRow r =DataRowImpl.create();
		if (mgType == 1) {
			r = this.masMoMpSaveService.checkByLpnForThird(p);			
		}else {
			p.setObject("select_out_qty", qty);
			r = this.masMoMpSaveService.checkByMtrlForThird(p);			
		}
		
		p.addAll(r);
		p.setObject("opt_src_type", optSrcType);
		p.setObject("evt_code", evtCode);
		
		p.setObject("is_mes", "y");
		p.setObject("is_update_mo", "y");
		p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));
		p.setObject("mes_mn_out_way", 2);
		p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
		p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));
		if(StringUtils.equals("y", lpnBsMnLpnRow.getString("is_rcv"))) {
			p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
			p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
		}
		
		p.setNull(new String[] { "mes_out_qc_stat", "mes_out_qc_code", "mes_out_qc_by", "mes_out_qc_date" });
		String isOutQc=lpnBsMnLpnRow.getString("is_out_qc");
		if (StringUtils.equals(isOutQc,"y")) {
			// 中间表信息
			DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
			if (null != bsMnLpnQcRow) {
				p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
				p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
				p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
				p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
			}
		}
		String isBatch=externalParams.existsAndNotEmpty("is_batch")?externalParams.getString("is_batch"):"n";
		if(StringUtils.equals(isBatch, "y")) {
			// 是否更新MO领料数量
			p.setObject("is_update_mo", "n");
		}
		if (mgType == 1) {
			this.masMoMpSaveService.saveByLpnForThird(p);
		}else {
			this.masMoMpSaveService.saveByMtrlForThird(p);			
		}
		
	}
	
	/**
	 * Returns the out-QC row of a record, or null when there is none.
	 */
	private DataRow getBsMnLpnQc(long mnInc) {
		String sql = "select \n mn_inc ,out_qc_code ,out_qc_stat ,out_qc_by ,out_qc_date \n"
				+ " from bs_mn_lpn_qc where mn_inc=:mn_inc";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		return masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * Decides whether a save runs as RMMO, and returns is_rmmo and the smt_mo_cah rows to process.
	 * Only records with mp_stat_t 2 whose target MO is in a phase_type 2 phase can qualify; all
	 * others return "n" and a null list.
	 */
	private DataRow checkIsRmmo(DataRow params) {
		DataRow r = DataRowImpl.create();
		String isRmmo = "n";
		List<DataRowImpl> dsLpnCahList = null;

		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "qty", "mn_inc" }, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		BigDecimal qty = params.getNumeric("qty");
		long mnInc = params.getLong("mn_inc");

		DataRow p = DataRowImpl.create();
		p.setLong("mn_inc", mnInc);
		DataRow bsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", p, 5L);

		String lpnId = bsMnLpnRow.getString("lpn_id");
		String lpn = bsMnLpnRow.getString("lpn");

		String mnCodeT = bsMnLpnRow.getString("mn_code_t");
		int mpStatT = bsMnLpnRow.getInt("mp_stat_t");
		
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		this.checkHelper.checkData("bs_mo", p, 5L);
		
		// p still holds org_code, so replacing mo_code reads the target MO; both MOs must exist.
		p.setString("mo_code", mnCodeT);
		DataRow bsMoRowMnCodeT = this.checkHelper.checkData("bs_mo", p, 5L);
		
		String tmpPhaseCode = bsMoRowMnCodeT.getString("phase_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("phase_code", tmpPhaseCode);
		DataRow bsPhaseRowMnCodeT = this.checkHelper.checkData("bs_phase", p, 5L);
		int phaseTypeMnCodeT=bsPhaseRowMnCodeT.getInt("phase_type");
		
		if (mpStatT == 2 && phaseTypeMnCodeT == 2) {
			// The smt_mo_cah rows are read for the record's source mn_code. The left join returns
			// one empty row when none match, so the mo_cah_id test decides whether any real row
			// exists.
			DataTable smtMoCasTable = this.getSmtMoCas(orgCode, bsMnLpnRow.getString("mn_code"), lpnId);
			if (smtMoCasTable.isNotEmpty() && smtMoCasTable.get(0).existsAndNotEmpty("mo_cah_id")) {
				DataRow tmpRow = smtMoCasTable.get(0);
				Object ldInc=tmpRow.getObject("ld_inc");
					
				// A first row without ld_inc means RMMO applies with the rows as returned.
				// Otherwise every non-complete row on that row's device, sub and position is used.
				if (null == ldInc) {
					isRmmo = "y";
					dsLpnCahList = smtMoCasTable.getRows();
				} else {
					String tmpDevCode = tmpRow.getString("dev_code");
					String tmpSubCode = tmpRow.getString("sub_code");
					String tmpPosCode = tmpRow.getString("pos_code");
					// 同一位置最后一笔记录须为当前条码
					DataTable smtMoCasWithSamePosCodeTable=this.getSmtMoCasWithSamePosCode(orgCode, bsMnLpnRow.getString("mn_code"), 
							tmpDevCode, tmpSubCode, tmpPosCode);
					int size=smtMoCasWithSamePosCodeTable.size();
					// Rows are sorted by ascending ld_inc, so the last one is the newest record on
					// the position; it must be this lot, or smt.msg.0259 is raised.
					DataRowImpl tmpSamePosCodeRowRow =smtMoCasWithSamePosCodeTable.getRows().get(size-1);
					String tmpLpnId=tmpSamePosCodeRowRow.getString("lpn_id");
					String tmpLpn=tmpSamePosCodeRowRow.getString("lpn");
					if(!StringUtils.equals(tmpLpnId, lpnId)){
						String msg = this.messageHelper.getAsFormat("smt.msg.0259", new Object[] { lpn });
						throw new BusinessException(msg);
					}
					isRmmo = "y";
					dsLpnCahList = smtMoCasWithSamePosCodeTable.getRows();
				}

				int moTargetStat = bsMoRowMnCodeT.getInt("mo_stat");
				// The target MO must be at mo_stat 2, or smt.msg.0260 names its current status.
				if (moTargetStat != 2) {
					String moStatTargetValueName = columnMapHelper.getColumnValueName("mo_stat", moTargetStat);
					String msg = this.messageHelper.getAsFormat("smt.msg.0260", new Object[] { lpn, moCode, moStatTargetValueName });
					throw new BusinessException(msg);
				}
				
				// 数量不能小于表内used_qty的总数量
				tmpRow= dsLpnCahList.get(0);
				ldInc=tmpRow.getObject("ld_inc");
				BigDecimal allUsedQty=null;
				if(null!=ldInc) {
					allUsedQty = tmpRow.getNumeric("all_used_qty");
					if (NumberUtils.less(qty, allUsedQty)) {
						String msg = this.messageHelper.getAsFormat("smt.msg.0261",
								new Object[] { lpn, qty, allUsedQty });
						throw new BusinessException(msg);
					}
				}
				
			}
		}
		r.setString("is_rmmo", isRmmo);
		r.setObject("ds_lpn_cah_list", dsLpnCahList);
		return r;
	}

	/**
	 * Saves every lot recorded on the position: the confirmed lot gets the new quantity, and each
	 * other lot is moved to the target position and marked used up. After the loop it sets
	 * production scan flags.
	 */
	private void saveIsRmmo(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "lpn_id", "wp_code_t", "dev_code_t", "sub_code_t", "pos_code_t",
						"mn_inc", "qty", "ds_lpn_cah_list" },
				5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String lpnId = params.getString("lpn_id");
		long mnInc = params.getLong("mn_inc");
		BigDecimal qty = params.getNumeric("qty");
		
		boolean isExternalInvoke = this.isExternalInvoke(params);
		List<DataRow> dsLpnCahRowList = params.getObject("ds_lpn_cah_list", List.class);
		DataRow bsPhaseRow = params.getObject("bs_phase_row", DataRow.class);

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		// The schedule row gives pl_code, used for feeder binding and as the new target line of
		// the other lots.
		DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
		checkHelper.checkData("bs_mo", p, 5L);

		// p still has org_code and mo_code, so lpn_id is added to them for the stock check.
		p.setString("lpn_id", lpnId);
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);

		p.clear();
		p.setObject("mn_inc", mnInc);
		DataRow lpnBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);

		String feederCode = lpnBsMnLpnRow.getString("feeder_code");
		String devCode = lpnBsMnLpnRow.getString("dev_code");

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dev_code", devCode);
		DataRow bsDevRow = this.checkHelper.checkData("bs_dev", p, 5L);
		String dmdCode = bsDevRow.getString("dmd_code");

		// p still has org_code and dev_code, so the SMT device model is looked up by all three
		// keys; is_need_bind decides whether the feeder is bound again.
		p.setString("dmd_code", dmdCode);
		DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
		String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
		// 主表信息
		String plCodeT = lpnBsMnLpnRow.existsAndNotEmpty("pl_code_t") ? lpnBsMnLpnRow.getString("pl_code_t") : "-";
		String moCodeT = lpnBsMnLpnRow.existsAndNotEmpty("mn_code_t") ? lpnBsMnLpnRow.getString("mn_code_t") : "-";
		String wpCodeT = lpnBsMnLpnRow.existsAndNotEmpty("wp_code_t") ? lpnBsMnLpnRow.getString("wp_code_t") : "-";
		String devCodeT = lpnBsMnLpnRow.existsAndNotEmpty("dev_code_t") ? lpnBsMnLpnRow.getString("dev_code_t")
				: "-";
		String subCodeT = lpnBsMnLpnRow.existsAndNotEmpty("sub_code_t") ? lpnBsMnLpnRow.getString("sub_code_t")
				: "-";
		String posCodeT = lpnBsMnLpnRow.existsAndNotEmpty("pos_code_t") ? lpnBsMnLpnRow.getString("pos_code_t")
				: "-";

		String lpn = bsLpnStockRow.getString("lpn");
		String plCode = bsMoSchedRow.getString("pl_code");
		// 首笔无上料记录时，以当前条码补全首笔数据
		DataRow tmpRow = dsLpnCahRowList.get(0);
		Object ldInc=tmpRow.getObject("ld_inc");
		// The placeholder gets ld_inc -1, this lot and record, zero usage and is_s_cmp "y", so the
		// loop treats it as the current lot and does not update smt_mo_cah for it.
		if (null == ldInc) {
			tmpRow.setLong("ld_inc", -1L);
			tmpRow.setString("lpn_id", lpnId);
			tmpRow.setString("lpn",lpn);
			tmpRow.setLong("mn_inc",mnInc);
			tmpRow.setNumeric("used_qty",BigDecimal.ZERO);
			tmpRow.setNumeric("all_used_qty",BigDecimal.ZERO);
			tmpRow.setString("is_s_cmp", "y");
		}
		// 批次集合处理
		Set<Long> mnIncSet = dsLpnCahRowList.stream()
				.map(x -> x.getLong("mn_inc"))
				.collect(Collectors.toSet());
		// Each distinct mn_inc is read once, in batches of 500, inside the 180-day window.
		List<DataRow> dsLpnList = getBsMnLpnList(new ArrayList<Long>(mnIncSet));
		
		// 共用mesMoWpEtTubtapeResultRow
		DataRow mesMoWpEtTubtapeResultRow = this.invokeBeforeWriteMesMoWpEtTubetape(orgCode, plCodeT, moCodeT);
		String dsLpnCahLpnId = null;
		String dsLpnCahLpn = null;

		BigDecimal q1 = null;
		BigDecimal q2 = null;
		BigDecimal allUsedQty = null;
		BigDecimal usedQty = null;
		for (DataRow dsLpnCahRow : dsLpnCahRowList) {
			debug("ds_lpn_cah_row:[{}]", CoreUtils.objectToJson(dsLpnCahRow));
			dsLpnCahLpnId = dsLpnCahRow.getString("lpn_id");
			dsLpnCahLpn = dsLpnCahRow.getString("lpn");
			long dsLpnCahMnInc = dsLpnCahRow.getLong("mn_inc");
			Optional<DataRow> any = dsLpnList.stream()
					.filter(x -> x.getLong("mn_inc") == dsLpnCahMnInc)
					.findAny();
			
			// A record outside the window, or missing, stops the whole save with smt.msg.0262.
			if (!any.isPresent()) {
				// 中间表内不存在
				String msg = this.messageHelper.getAsFormat("smt.msg.0262",
						new Object[] { dsLpnCahLpn });
				throw new BusinessException(msg);
			}

			DataRow dsLpn = any.get();
			int lpnMpStat = dsLpn.getInt("lpn_mp_stat");
			// Other lots must be at lpn_mp_stat 3; the confirmed lot may be in any status.
			if (lpnMpStat != 3) {
				if (StringUtils.equals(dsLpnCahLpnId, lpnId)) {
					// do nothing
				} else {
					String lpnMpStatValueName = columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat);
					String msg = this.messageHelper.getAsFormat(dsLpnCahLpn, new Object[] { lpnMpStatValueName });
					throw new BusinessException(msg);
				}
			}
			q1 = null;
			allUsedQty = dsLpnCahRow.getNumeric("all_used_qty");
			usedQty = dsLpnCahRow.getNumeric("used_qty");
			// For the confirmed lot, q1 = qty - all_used_qty + used_qty. Example: qty 500,
			// all_used 120, used 40 gives 420.
			if (StringUtils.equals(dsLpnCahLpnId, lpnId)) {
				BigDecimal tmpD=NumberUtils.subtract(qty, allUsedQty);
				q1 = NumberUtils.add(tmpD, usedQty);
			} else {
				// Another lot is first moved to status 6 on the current target position and MO,
				// then marked used up, and saved with its own used_qty as the quantity.
				long dsLpnMnInc = dsLpn.getLong("mn_inc");
				// 更新后续条码投料数量 更新中间表
				updateBsMnLpnByDsLpnMnInc(dsLpnMnInc, plCode, moCode, lpnBsMnLpnRow);

				// 后续条码投完即用
				String dsLpnCahMoCode = dsLpnCahRow.getString("mo_code");
				updateBsLpnStockToUseup(dsLpnCahLpnId, dsLpnCahMoCode);
				q1 = usedQty;
			}
			// saveCore gets a copy of params with lpn_id, qty and bind_feeder changed, so each lot
			// goes through the same return and re-post steps.
			p.clear();
			p.addAll(params);
			p.setString("lpn_id", dsLpnCahLpnId);
			p.setNumeric("qty", q1);
			p.setObject("bind_feeder", "n");
			this.saveCore(p);
			
			// 重新获取条码最新的投料记录
			lpnBsMnLpnRow=smtInternalService.invokeBsGetLpnLastMnInfo(orgCode,lpnBsMnLpnRow.getString("lpn_id"));
			// For another lot: reload the feeder, close its newest usage row with q1, write its
			// consumption, mark its smt_mo_cah row complete, and skip the rest of the loop body.
			if (!StringUtils.equals(dsLpnCahLpnId, lpnId)) {
				// 针对后续的整盘条码进行加料
				p.clear();
				p.setObject("org_code", orgCode);
				p.setObject("mo_code", dsLpn.getObject("mn_code_t"));
				p.setObject("pl_code", dsLpn.getObject("pl_code_t"));
				p.setObject("old_lpn", lpnBsMnLpnRow.getObject("lpn"));
				p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
				p.setObject("pos_type", lpnBsMnLpnRow.getObject("pos_type"));
				p.setObject("dev_code", dsLpn.getObject("dev_code_t"));
				p.setObject("sub_code", dsLpn.getObject("sub_code_t"));
				p.setObject("pos_code", dsLpn.getObject("pos_code_t"));
				p.setObject("opt_src_type", 39);
				this.smtMaterialCommonService.reloadFeeding(p);
				
				DataRow lastLdRow=this.getLpnLastLdInfo(orgCode, moCodeT, lpnId);
				this.lpnUseUpWhenNotEqDsLpnCah(orgCode,q1,lastLdRow,mesMoWpEtTubtapeResultRow);
				this.addMesMoWpEtByPosType(orgCode,q1,lastLdRow,mesMoWpEtTubtapeResultRow);
				this.updateSmtMoCahIfIsScmpIsN(dsLpnCahRow);
				continue; //后续不执行
			}
			
			// For the confirmed lot, feeder binding, feeder reload and usage updates run only on
			// internal calls.
			if (!isExternalInvoke) {
				if (isNeedBind.equals("y")) {
					// feeder bind
					p.clear();
					p.setObject("org_code", orgCode);
					p.setObject("pl_code", plCode);
					p.setObject("feeder_code", feederCode);
					p.setObject("bs_mn_lpn_row",lpnBsMnLpnRow);
					feederBindWhenIsRmmo(p);
				}
				p.clear();
				p.setObject("org_code", orgCode);
				p.setObject("mo_code", dsLpn.getObject("mn_code_t"));
				p.setObject("pl_code", dsLpn.getObject("pl_code_t"));
				p.setObject("old_lpn", lpnBsMnLpnRow.getObject("lpn"));
				p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
				p.setObject("pos_type", lpnBsMnLpnRow.getObject("pos_type"));
				p.setObject("dev_code", dsLpn.getObject("dev_code_t"));
				p.setObject("sub_code", dsLpn.getObject("sub_code_t"));
				p.setObject("pos_code", dsLpn.getObject("pos_code_t"));
				p.setObject("old_lpn_bs_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
				p.setObject("new_lpn", lpnBsMnLpnRow.getObject("lpn"));
				p.setObject("new_lpn_bs_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
				p.setObject("opt_src_type", 39);
				this.smtMaterialCommonService.reloadFeeding(p);

				// q2 is the lot's recorded used_qty. Example: q1 420 and q2 40 leave remain_qty
				// 380 on the newest usage row, and the consumption is written with 40.
				DataRow lastLdRow=this.getLpnLastLdInfo(orgCode, moCodeT, lpnId);
				q2 = dsLpnCahRow.getNumeric("used_qty");
				debug("mes_mo_mtrl_ld_row:[{}]",  CoreUtils.objectToJson(lastLdRow));
				debug("q1:[{}],q2:[{}]",  q1, q2);
				this.updateMesMoMtrlLdWhenEqDsLpnCah(orgCode,q1,q2,lastLdRow);
				this.addMesMoWpEtByPosType(orgCode,q2,lastLdRow,mesMoWpEtTubtapeResultRow);
				this.updateSmtMoCahIfIsScmpIsN(dsLpnCahRow);
			}
		}

		DataRow tmpP = DataRowImpl.create();
		tmpP.setObject("org_code", orgCode);
		tmpP.setObject("lpn", lpn);
		tmpP.setObject("mo_code", moCodeT);
		tmpP.setObject("wp_code", wpCodeT);
		tmpP.setObject("dev_code", devCodeT);
		tmpP.setObject("sub_code", subCodeT);
		tmpP.setObject("pos_code", posCodeT);
		tmpP.setObject("lpn_mtrl_code", lpnBsMnLpnRow.getString("mtrl_code"));
		tmpP.setObject("phase_type", bsPhaseRow.getInt("phase_type"));
		// The material location is looked up again only to get pos_type for the scan-flag rule
		// below.
		DataRow bsMtrllocWithPosCodeRow = this.getBsMoMtrllocWithPosCode(tmpP);
		int posType = bsMtrllocWithPosCodeRow.getInt("pos_type");
		boolean posTypeIsRibbonOrTubeStrong = posType == 1 || posType == 3;

		// 更新mes_mo_sub_scan的生产扫描状态
		if (!isExternalInvoke) {
			// For pos_type 1 or 3 on internal calls, the MO, device and sub must have
			// mes_mo_sub_scan rows, or smt.msg.0264 is raised. Rows at is_prod_scan "n" are set to
			// "y" with the current scan time.
			if (posTypeIsRibbonOrTubeStrong) {
				DataTable mesMoSubScanTable = this.getMesMoSubScan(orgCode, moCode, devCodeT, subCodeT);
				if (mesMoSubScanTable.isEmpty()) {
					String msg = this.messageHelper.getAsFormat("smt.msg.0264",
							new Object[] { moCode, devCodeT, subCodeT });
					throw new BusinessException(msg);
				} else {
					mesMoSubScanTable.forEach(x -> {
						String isProdScan = x.getString("is_prod_scan");
						if (StringUtils.equals(isProdScan, "n")) {
							DataRow updateP = DataRowImpl.create();
							updateP.setObject("is_prod_scan", "y");
							updateP.setObject("last_scan_date", masterDaoHelper.getServerDateTime());
							updateP.setObject("old_org_code", x.getObject("org_code"));
							updateP.setObject("old_mo_code", x.getObject("mo_code"));
							updateP.setObject("old_dev_code", x.getObject("dev_code"));
							updateP.setObject("old_sub_code", x.getObject("sub_code"));
							updateP.setObject("old_is_prod_scan", isProdScan);
							updateP.setObject("old_last_scan_date", x.getObject("last_scan_date"));
							this.masterDaoHelper.updateTable("mes_mo_sub_scan", updateP);
						}
					});
				}
			}
		}
	}

	/**
	 * Binds the feeder to the lot's latest record. The device model gives fed_bind_type, and the
	 * feeder's spare model gives the suffix for the record's position.
	 */
	private void feederBindWhenIsRmmo(DataRow params) {

		checkHelper.checkParams(params,new String[] { "org_code", "pl_code", "feeder_code","bs_mn_lpn_row" }, 5L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String feederCode = params.getString("feeder_code");
		
		DataRow lpnLastBsMnLpnRow=params.getObject("bs_mn_lpn_row", DataRow.class);
		
		String devCode=lpnLastBsMnLpnRow.getString("dev_code");
		String posCode=lpnLastBsMnLpnRow.getString("pos_code");

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("dev_code", devCode);
		DataRow bsDevRow = this.checkHelper.checkData("bs_dev", p, 5L);
		String dmdCode = bsDevRow.getString("dmd_code");

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("dmd_code", dmdCode);
		DataRow bsDevMdRow = this.checkHelper.checkData("bs_dev_md", p, 5L);

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("spare_code", feederCode);
		DataRow bsSpareRow = this.checkHelper.checkData("bs_spare", p, 5L);

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("smd_code", bsSpareRow.getObject("smd_code"));
		DataRow bsSpareMdFeederRow = this.checkHelper.checkData("bs_spare_md_feeder", p, 5L);

		p.setObject("fed_bind_type", bsDevMdRow.getObject("fed_bind_type"));
		p.setObject("pos_code", posCode);
		p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
		String feederCodeSuffix = smtEquipCommonService.getFeederSfxByPosCode(p);

		// 校验条码和feeder后绑定
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("mo_code", lpnLastBsMnLpnRow.getString("mn_code"));
		p.setObject("dev_code", lpnLastBsMnLpnRow.getString("dev_code"));
		p.setObject("sub_code", lpnLastBsMnLpnRow.getString("sub_code"));
		p.setObject("pos_code", lpnLastBsMnLpnRow.getString("pos_code"));
		p.setObject("lpn", lpnLastBsMnLpnRow.getString("lpn"));
		p.setObject("lpn_id", lpnLastBsMnLpnRow.getString("lpn_id"));
		p.setObject("main_code", lpnLastBsMnLpnRow.getString("main_code"));
		// The lot is checked for binding before the feeder, on the record's own MO, device, sub
		// and position.
		smtEquipCommonService.feederBindValidateLpn(p);
		// The feeder is checked as "code-suffix", for example "F01" with suffix "L" becomes
		// "F01-L", but bound under the bare code.
		p.setObject("feeder_code", feederCode + "-" + feederCodeSuffix);
		// Optional confirmation flags from the caller are passed on only when present.
		if(params.existsAndNotEmpty("check_spare_confirm")){
			p.setObject("check_spare_confirm", params.getObject("check_spare_confirm"));
		}

		if(params.existsAndNotEmpty("has_confirm_authority")){
			p.setObject("has_confirm_authority", params.getObject("has_confirm_authority"));
		}

		smtEquipCommonService.feederBindValidateFeeder(p);
		p.setObject("feeder_code", feederCode);
		smtEquipCommonService.feederBind(p);
	}
	
	/**
	 * Returns the usage row with the highest ld_inc for the org, MO and lot, or null when there is
	 * none.
	 */
	private DataRow getLpnLastLdInfo(String orgCode,String moCode,String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("lpn_id", lpnId);
		String sql="select \n global_id ,ld_inc ,org_code ,mn_inc ,mo_code ,prod_code ,wp_code ,pl_code ,dev_code ,wu_code ,sub_code , \n "
				+ "pos_code ,pos_type ,mtrl_code ,mtrl_spcl ,dosage ,is_main ,main_code ,lpn_id ,lpn ,ld_stat , \n "
				+ "feeder_code ,ld_qty ,ld_by ,ld_date ,used_qty ,loss_qty ,remain_qty ,suck_qty ,ud_by ,ud_date , \n "
				+ "tf_code ,tf_m_stat ,tf_mod_qty ,mod_used_qty ,is_ld_qc ,ld_qc_code ,ld_qc_qlty ,sku_code ,chkqty_stat \n"
				+ " from mes_mo_mtrl_ld \n where ld_inc=( \n"
				+ " select max(ld_inc) from mes_mo_mtrl_ld where org_code =:org_code \n"
				+ " and mo_code =:mo_code and lpn_id=:lpn_id ) \n";
		return masterDaoHelper.selectOne(sql, p);
	}
	
	/**
	 * Closes another lot's newest usage row: used and suck quantities become q1, remain becomes 0
	 * and ld_stat 2. The use-up service is then told not to update that row again.
	 */
	private void lpnUseUpWhenNotEqDsLpnCah(String orgCode,BigDecimal q1,DataRow lastLdRow,DataRow mesMoWpEtTubtapeResultRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("used_qty", q1);
		p.setObject("suck_qty", q1);
		p.setObject("remain_qty", BigDecimal.ZERO);
		p.setObject("ld_stat", 2);
		p.setObject("old_ld_inc", lastLdRow.getObject("ld_inc"));
		p.setObject("old_used_qty", lastLdRow.getObject("used_qty"));
		p.setObject("old_suck_qty", lastLdRow.getObject("suck_qty"));
		p.setObject("old_remain_qty", lastLdRow.getObject("remain_qty"));
		p.setObject("old_ld_stat", lastLdRow.getObject("ld_stat"));
		this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", p);
		
		p.clear();
		p.addAll(mesMoWpEtTubtapeResultRow);
		// filter_column dev_code and the shared preparation row tell the use-up service how to
		// group the cut quantities.
		p.setObject("filter_column", new String[] { "dev_code" });
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", lastLdRow.getObject("mo_code"));
		p.setObject("mtrl_ld_dr", lastLdRow);
		p.setObject("us_qty", q1);
		p.setObject("ls_qty", BigDecimal.ZERO);
		p.setObject("aneed_update_ld", "n");
		this.smtProduceDevCutQtyService.smtLpnUseUp(p);
	}
	
	/**
	 * Sets used and suck to q2 and remain to q1 - q2 on the confirmed lot's newest usage row.
	 * Example: q1 420, q2 40 gives remain 380.
	 */
	private void updateMesMoMtrlLdWhenEqDsLpnCah(String orgCode,BigDecimal q1,BigDecimal q2,DataRow lastLdRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("used_qty", q2);
		p.setObject("suck_qty", q2);
		p.setObject("remain_qty", NumberUtils.subtract(q1, q2));
		p.setObject("old_ld_inc", lastLdRow.getObject("ld_inc"));
		p.setObject("old_used_qty", lastLdRow.getObject("used_qty"));
		p.setObject("old_suck_qty", lastLdRow.getObject("suck_qty"));
		p.setObject("old_remain_qty", lastLdRow.getObject("remain_qty"));
		this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", p);
	}

	/**
	 * Writes consumption by position type: 1 and 3 use the tube/tape writer with the shared
	 * preparation row, 2 the tray writer, 4 the hand/PCB writer. Any other pos_type raises
	 * common.undefined.
	 */
	private void addMesMoWpEtByPosType(String orgCode,BigDecimal q1,DataRow lastLdRow,DataRow mesMoWpEtTubtapeResultRow) {
		DataRow p = DataRowImpl.create();
		int posType = lastLdRow.getInt("pos_type");
		
		if (posType == 1 || posType == 3) {
			p.addAll(mesMoWpEtTubtapeResultRow);
			p.setObject("filter_column", new String[] { "dev_code" });
			p.setObject("org_code", orgCode);
			p.setObject("global_id", lastLdRow.getObject("global_id"));
			p.setObject("ld_inc", lastLdRow.getObject("ld_inc"));
			p.setObject("suck_qty", q1);
			p.setObject("loss_qty", BigDecimal.ZERO);
			this.smtProduceCutForeachDsService.writeMesMoWpEtTubetape(p);
		} else if (posType == 2) {
			p.setObject("org_code", orgCode);
			p.setObject("global_id", lastLdRow.getObject("global_id"));
			p.setObject("ld_inc", lastLdRow.getObject("ld_inc"));
			p.setObject("suck_qty", q1);
			p.setObject("loss_qty", BigDecimal.ZERO);
			this.smtProduceCutForeachDsService.writeMesMoWpEtTray(p);
		} else if (posType == 4) {
			p.setObject("org_code", orgCode);
			p.setObject("global_id", lastLdRow.getObject("global_id"));
			p.setObject("ld_inc", lastLdRow.getObject("ld_inc"));
			p.setObject("suck_qty", q1);
			p.setObject("loss_qty", BigDecimal.ZERO);
			this.smtProduceCutForeachDsService.writeMesMoWpEtHandAndPcb(p);
		} else {
			String posTypeName=this.messageHelper.getColumn("pos_type");
			String errMsg = this.messageHelper.getAsFormat("common.undefined", new Object[] {posTypeName,posType});
			throw new BusinessException(errMsg);
		}
	}
	
	/**
	 * Binds the lot's feeder to its new target position after a plain save. It does so only when
	 * the device model needs binding, the record has a feeder code, and that position has no bound
	 * feeder yet.
	 */
	private void feederBindWhenAutoFeedIsY(DataRow lpnBsMnLpnRow) {

		String orgCode = lpnBsMnLpnRow.getString("org_code");
		String lpn=lpnBsMnLpnRow.getString("lpn");
		String lpnId=lpnBsMnLpnRow.getString("lpn_id");
		String devCode=lpnBsMnLpnRow.getString("dev_code");
		String mainCode=lpnBsMnLpnRow.getString("main_code");
		String feederCode=lpnBsMnLpnRow.getString("feeder_code");
		
		String plCodeT=lpnBsMnLpnRow.getString("pl_code_t");
		String mnCodeT=lpnBsMnLpnRow.getString("mn_code_t");
		String devCodeT=lpnBsMnLpnRow.getString("dev_code_t");
		String subCodeT=lpnBsMnLpnRow.getString("sub_code_t");
		String posCodeT=lpnBsMnLpnRow.getString("pos_code_t");
		
		// The position prefix groups positions into a segment; bindings are compared on device,
		// sub and this prefix.
		String posCodeTPrefix=smtEquipCommonService.getPosCodePrefix(posCodeT);

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dev_code", devCode);
		DataRow bsDevRow = this.checkHelper.checkData("bs_dev", p, 5L);
		String dmdCode = bsDevRow.getString("dmd_code");

		p.setString("dmd_code", dmdCode);
		DataRow bsDevMdSmtRow = this.checkHelper.checkData("bs_dev_md_smt", p, 5L);
		String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
		int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");
		//如果需要绑定
		if(StringUtils.equals(isNeedBind, "y")){
			// 目标站位已绑定feeder时不再绑定
			DataRow posCodeTtHadBindFeederCodeRow = this.getPosCodeTtBindFeeder(orgCode, mnCodeT, devCodeT,
					subCodeT, posCodeT);
			boolean posCodeHasBindFeeder = null != posCodeTtHadBindFeederCodeRow
					&& posCodeTtHadBindFeederCodeRow.existsAndNotEmpty("feeder_code");
			if (StringUtils.isNotEmpty(feederCode) && !posCodeHasBindFeeder) {
				// 查找feeder已绑定的机台和站位，判断是否同一站位段
				DataTable feederBindTable = this.getFeederCodeBindRow(orgCode, feederCode);
				boolean isSingleFeederCanBind = false;
				boolean isMultiFeederBindSamePosCodePrefix = false;
				// With fed_bind_type 1 the feeder may be bound only when it has no active binding
				// in the 180-day window.
				if (fedBindType == 1) {// 单Feeder
					// 单Feeder 未绑定时可绑定
					if (feederBindTable.isEmpty()) {
						isSingleFeederCanBind = true;
					}
				} else {
					// For other bind types, a binding counts as the same segment when its device,
					// sub and position prefix, joined as one string, equal the target's.
					if (feederBindTable.isNotEmpty()) {
						String targetBind = devCodeT + subCodeT + posCodeTPrefix;
						for (DataRow feederBindRow : feederBindTable.getRows()) {
							String bindMoCode = feederBindRow.getString("mn_code");
							String bindDevCode = feederBindRow.getString("dev_code");
							String bindSubCode = feederBindRow.getString("sub_code");
							String bindPosCodePrefix = smtEquipCommonService
									.getPosCodePrefix(feederBindRow.getString("pos_code"));
							String tmpBind = bindDevCode + bindSubCode + bindPosCodePrefix;
							if (StringUtils.equals(tmpBind, targetBind)) {
								isMultiFeederBindSamePosCodePrefix = true;
							}
						}
					}
				}
				// Goes on only when the feeder is unbound or already bound in the same segment.
				// Binding happens when the feeder is free under bind type 1, when the segment has
				// no bound feeder, or when that set already holds this feeder. Example: segment
				// feeders {F01}, feeder F02 is not bound.
				if (feederBindTable.isEmpty() || isMultiFeederBindSamePosCodePrefix) {
					// 同站位段已绑定的feeder须包含当前feeder
					DataTable posCodeTtPrefixBindFeederTable = this.getPosCodeTtPrefixBindFeeder(orgCode,
							mnCodeT, devCodeT, subCodeT, posCodeTPrefix);
					Set<String> posCodePrefixBindFeederCodeSet=posCodeTtPrefixBindFeederTable.stream()
							.map(x -> x.getString("feeder_code"))
							.collect(Collectors.toSet());
					boolean multiFeederCanBind = posCodeTtPrefixBindFeederTable.isEmpty() || posCodePrefixBindFeederCodeSet.contains(feederCode);
					if(isSingleFeederCanBind||multiFeederCanBind){
						p.clear();
						p.setString("org_code", orgCode);
						p.setString("pl_code", plCodeT);
						p.setString("mo_code", mnCodeT);
						p.setString("dev_code", devCodeT);
						p.setString("sub_code", subCodeT);
						p.setString("pos_code", posCodeT);
						p.setString("lpn", lpn);
						p.setString("lpn_id", lpnId);
						p.setObject("main_code", mainCode);
						p.setString("feeder_code", feederCode);
						this.smtEquipCommonService.feederBind(p);
					}
				}
			}
		}
	}
	
	/**
	 * Returns one bound feeder on the exact target position within the window, or null when none
	 * is bound.
	 */
	private DataRow getPosCodeTtBindFeeder(String orgCode, String moCode, String devCode, String subCode,
			String posCode) {
		String sql = "select feeder_code \n from bs_mn_lpn \n"
				+ " where org_code =:org_code and mn_code =:mo_code and dev_code =:dev_code \n"
				+ " and sub_code =:sub_code and pos_code =:pos_code \n and is_bind ='y' "
				+ "and mn_out_date between :date1 and :date2 ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
		return tmpRow;
	}
	
	/**
	 * Lists bound feeders on every position that starts with the prefix, using LIKE with a
	 * trailing %.
	 */
	private DataTable getPosCodeTtPrefixBindFeeder(String orgCode, String moCode, String devCode, String subCode,
			String posCodePrefix) {
		String sql = "select feeder_code \n from bs_mn_lpn \n"
				+ " where org_code =:org_code and mn_code =:mo_code and dev_code =:dev_code \n"
				+ " and sub_code =:sub_code and pos_code like :pos_code_prefix \n and is_bind ='y' "
				+ "and mn_out_date between :date1 and :date2 ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code_prefix", posCodePrefix + "%");
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}
	
	/**
	 * Lists every bound record of one feeder code in the org within the window, whatever MO or
	 * device.
	 */
	private DataTable getFeederCodeBindRow(String orgCode, String feederCode) {
		String sql = "select org_code ,mn_code ,dev_code ,sub_code ,pos_code ,feeder_code \n"
				+ " from bs_mn_lpn \n"
				+ " where org_code=:org_code \n"
				+ " and feeder_code=:feeder_code \n"
				+ " and is_bind='y' \n"
				+ " and mn_out_date between :date1 and :date2 ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("feeder_code", feederCode);
		p.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setDate("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}
	
	/**
	 * Moves another lot's record to status 6 on the confirmed lot's target work point, device, sub
	 * and position, with the schedule line and the saved MO. The old_ keys hold the values just
	 * read, so the update matches only that state.
	 */
	private void updateBsMnLpnByDsLpnMnInc(long mnInc,String plCode,String moCode,DataRow lpnBsMnLpnRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		DataRow tmpOldBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		p.clear();
		p.setObject("lpn_mp_stat", 6);
		p.setObject("wp_code_t", lpnBsMnLpnRow.getObject("wp_code_t"));
		p.setObject("dev_code_t", lpnBsMnLpnRow.getObject("dev_code_t"));
		p.setObject("sub_code_t", lpnBsMnLpnRow.getObject("sub_code_t"));
		p.setObject("pos_code_t", lpnBsMnLpnRow.getObject("pos_code_t"));
		p.setObject("pl_code_t", plCode);
		p.setObject("mn_code_t", moCode);

		// condition
		p.setObject("old_mn_inc", mnInc);
		p.setObject("old_lpn_mp_stat", tmpOldBsMnLpnRow.getObject("lpn_mp_stat"));
		p.setObject("old_wp_code_t", tmpOldBsMnLpnRow.getObject("wp_code_t"));
		p.setObject("old_dev_code_t", tmpOldBsMnLpnRow.getObject("dev_code_t"));
		p.setObject("old_sub_code_t", tmpOldBsMnLpnRow.getObject("sub_code_t"));
		p.setObject("old_pos_code_t", tmpOldBsMnLpnRow.getObject("pos_code_t"));
		p.setObject("old_pl_code_t", tmpOldBsMnLpnRow.getObject("pl_code_t"));
		p.setObject("old_mn_code_t", tmpOldBsMnLpnRow.getObject("mn_code_t"));
		this.masterDaoHelper.updateTable("bs_mn_lpn", p);
	}
	
	/**
	 * Marks a lot's stock as used up and logs EVT_MES00038 with the changed stock columns in a
	 * bs_lpn_stock section.
	 */
	private void updateBsLpnStockToUseup(String lpnId,String moCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("lpn_id", lpnId);
		DataRow tmpOldBsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", p, 5L);

		p.clear();
		p.setObject("is_useup", "y");
		p.setObject("old_lpn_id", lpnId);
		p.setObject("old_is_useup", tmpOldBsLpnStockRow.getObject("is_useup"));
		this.masterDaoHelper.updateTable("bs_lpn_stock", p);

		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", tmpOldBsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", "EVT_MES00038");
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", tmpOldBsLpnStockRow.getObject("lpn_id"));
		body.setObject("lpn", tmpOldBsLpnStockRow.getObject("lpn"));
		body.setObject("mtrl_code", tmpOldBsLpnStockRow.getObject("mtrl_code"));
		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		otherRow.addAll(p);
		this.bsService.insertBsLog(bsLogDto);
	}
	
	/**
	 * Only smt_mo_cah rows still at is_s_cmp "n" are updated; the placeholder row from saveIsRmmo
	 * is already "y" and is skipped.
	 */
	private void updateSmtMoCahIfIsScmpIsN(DataRow dsLpnCahRow) {
		String isScmp = dsLpnCahRow.getString("is_s_cmp");
		if (StringUtils.equals(isScmp, "n")) {
			DataRow updateP = DataRowImpl.create();
			updateP.setObject("is_s_cmp", "y");
			updateP.setObject("old_mo_cah_id",dsLpnCahRow.getObject("mo_cah_id"));
			updateP.setObject("old_is_s_cmp", isScmp);
			this.masterDaoHelper.updateTable("smt_mo_cah", updateP);
		}
	}
	
	/**
	 * True only when is_external_invoke is exactly "y"; missing, empty or any other value means
	 * internal.
	 */
	private boolean isExternalInvoke(DataRow params) {
		boolean isExternalInvoke = false;
		if (params.existsAndNotEmpty("is_external_invoke")) {
			if(StringUtils.equals(params.getString("is_external_invoke"), "y")) {
				isExternalInvoke = true;
			}
		}
		return isExternalInvoke;
	}
	
	// 扫描LPN
	private String invokeGetLpn(String orgCode, String lpnQrcode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_qrcode", lpnQrcode);
		String lpn = bsIdQrcodeService.getLpn(p);
		return lpn;
	}

	private DataRow invokeBsGetLpnLastMnInfo(String orgCode, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);
		return this.bsService.bsGetLpnLastMnInfo(p);
	}

	/**
	 * Returns the lot's bs_lpn_tree node, or raises bs.msg.0501 when the lot has none.
	 */
	private DataRow getBsLpnTree(String orgCode, String lpn) {
		String sql = "select \n tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level \n "
				+ "from bs_lpn_tree \n "
				+ "where org_code=:org_code and lpn=:lpn ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		DataRow r = masterDaoHelper.selectOne(sql, p);
		if (r == null) {
			String msg = this.messageHelper.getAsFormat("bs.msg.0501", new Object[] { lpn });
			throw new BusinessException(msg);
		}
		return r;
	}
	
	/**
	 * True when any bs_mn_sn_tree row has this lot as ext_lpn.
	 */
	private boolean getBsMnSnTreeWithExtLpn(String lpn) {
		String sql="select 1 from bs_mn_sn_tree \n  where ext_lpn=:lpn ";
		DataRow p=DataRowImpl.create();
		p.setString("lpn", lpn);
		
		return masterDaoHelper.hasData(sql,p);
	}

    /**
     * Finds moved lots stored under a pack. Their stock ext_lpn is a tree node whose node_path
     * starts with the pack's path. They must be at loc_stat 2 and lpn_mp_stat 6 with the given
     * target MO, and out within the last six months, with no upper date limit.
     */
    private DataTable getLpnBsMnLpnWithPack(String moCode, String wpCode, String devCode, DataRow bsLpnTreeRow) {
		String orgCode = bsLpnTreeRow.getString("org_code");
		String nodePath = bsLpnTreeRow.getString("node_path");
		
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("node_path", nodePath + "%");
		p.setDate("mn_out_date", CoreUtils.beforeOfMonth(masterDaoHelper.getServerDateTime(),6));
		p.setString("mo_code",moCode);
		StringBuilder sql = new StringBuilder();
		sql.append("select b.* ,a.lpn_type \n"
				+ "from bs_lpn_stock a \n"
				+ "inner join bs_mn_lpn b on a.org_code =b.org_code and a.lpn_id =b.lpn_id \n"
				+ "where exists( \n"
				+ " select 1 from bs_lpn_tree x \n"
				+ " where a.org_code =x.org_code and a.ext_lpn =x.lpn and x.org_code =:org_code \n"
				+ " and x.node_path like :node_path \n )\n"
				+ "and a.loc_stat =2 and b.lpn_mp_stat =6 and b.mn_out_date >=:mn_out_date \n"
				+ "and b.mn_code_t=:mo_code \n");
		if(StringUtils.isNotEmpty(wpCode)) {
			sql.append(" and b.wp_code_t =:wp_code \n");
			p.setString("wp_code", wpCode);
		}
		if (StringUtils.isNotEmpty(devCode)) {
			sql.append(" and b.dev_code_t =:dev_code \n");
			p.setString("dev_code", devCode);
		}
		return masterDaoHelper.select(sql.toString(), p);
		
	}

	/**
	 * Picks the base quantity for the limit check from org parameter bsp061, and reports in
	 * is_frome_pack_qty whether it came from pack_qty.
	 */
	private DataRow getBaseQtyThroughBsp061(String orgCode,DataRow bsLpnStockRow,DataRow lpnBsMtrlRow) {
		DataRow r=DataRowImpl.create();
		String isFromePackQty="n";
		BigDecimal baseQty=null;
		BigDecimal packQty=lpnBsMtrlRow.getNumeric("pack_qty");
		BigDecimal initLqty=bsLpnStockRow.getNumeric("init_lqty");
		int bsp061Val=this.getBsp061Val(orgCode);
		// Mode 1 uses pack_qty unless it is 0. Example: pack 0 and init_lqty 800 give base 800
		// with flag "n"; pack 500 gives 500 with flag "y".
		if(bsp061Val==1) {// 1,使用包装数量，包装数量为0时取入库数量
			baseQty=packQty;
			if(NumberUtils.equal(packQty, 0)) {
				baseQty=initLqty;
				isFromePackQty="n";
			}else {
				isFromePackQty="y";
			}
		}else if(bsp061Val==2) {// 2,使用入库数量
			baseQty=initLqty;
		}else if(bsp061Val==3) {// 3,优先使用包装数量
			if(NumberUtils.greater(packQty, BigDecimal.ZERO)) {
				baseQty=packQty;
				isFromePackQty="y";
			}else {
				baseQty=initLqty;
			}
		}else {
			bsp061Val=1;
		}
		r.setString("is_frome_pack_qty",isFromePackQty);
		r.setNumeric("base_qty", baseQty);
		return r;
	}
	
	private int getBsp061Val(String orgCode) {
		String bsPrmCode = "bsp061";
		return bsOrgPrmService.getInt(orgCode, bsPrmCode, true);
	}
	
	private BigDecimal getBsp099Val(String orgCode) {
		String bsPrmCode = "bsp099";
		return bsOrgPrmService.getNumeric(orgCode, bsPrmCode, true);
	}

	/**
	 * Lists this lot's non-complete smt_mo_cah rows with used_qty above zero for an MO, newest
	 * ld_inc first. all_used_qty is their sum. The outer join yields a row even when none match.
	 */
	private DataTable getSmtMoCas(String orgCode, String moCode, String lpnId) {
		String sql = "select b.mo_cah_id ,b.ld_inc, b.mn_inc, b.lpn_id, b.lpn, b.dev_code, b.sub_code, b.pos_code, b.used_qty, b.is_s_cmp, "
				+ " sum(b.used_qty) over() all_used_qty \n from smt_mo_rel a \n "
				+ "left join smt_mo_cah b on a.org_code = b.org_code and a.mo_code = b.mo_code  and b.used_qty > 0 and b.is_s_cmp = 'n' \n "
				+ "and b.lpn_id =:lpn_id \n "
				+ "where a.org_code =:org_code \n and a.mo_code =:mo_code \n order by b.ld_inc desc ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("lpn_id", lpnId);
		return masterDaoHelper.select(sql, p);
	}
	
	/**
	 * Lists every non-complete smt_mo_cah row with usage on one device, sub and position of an MO,
	 * oldest ld_inc first. all_used_qty is summed over them.
	 */
	private DataTable getSmtMoCasWithSamePosCode(String orgCode,String moCode,String devCode,String subCode,String posCode) {
		String sql="select b.mo_cah_id ,b.ld_inc,b.mn_inc,b.lpn_id,b.lpn,b.dev_code,b.sub_code,b.pos_code,b.used_qty,b.is_s_cmp, "
				+ "sum(b.used_qty) over() all_used_qty \n from smt_mo_rel a \n"
				+ " inner join smt_mo_cah b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
				+ " where a.org_code=:org_code \n and a.mo_code=:mo_code \n"
				+ " and b.used_qty>0 \n and b.is_s_cmp='n' \n"
				+ " and b.dev_code=:dev_code \n and b.sub_code=:sub_code \n and b.pos_code=:pos_code \n"
				+ " order by b.ld_inc ";
		DataRow p=DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		return masterDaoHelper.select(sql,p);
	}
	
	/**
	 * Returns the first bs_mo_mtrlloc row matching MO, work point, device, sub, position and the
	 * lot's material. With no match, phase_type 2 raises smt.msg.0215 (lot and position) and any
	 * other phase raises mes.msg.2601 (MO, material, work point).
	 */
	private DataRow getBsMoMtrllocWithPosCode(DataRow params) {
		String orgCode = params.getString("org_code");
		String lpn=params.getString("lpn");
		String moCode=params.getString("mo_code");
		String wpCode=params.getString("wp_code");
		String devCode=params.getString("dev_code");
		String subCode=params.getString("sub_code");
		String posCode=params.getString("pos_code");
		String lpnMtrlCode=params.getString("lpn_mtrl_code");
		int phaseType=params.getInt("phase_type");
		
		String sql="select \n mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main ,\n"
				+ " main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld ,\n"
				+ " verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n"
				+ " from bs_mo_mtrlloc \n "
				+ "where org_code =:org_code \n and mo_code =:mo_code\n"
				+ " and wp_code=:wp_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and sub_code=:sub_code \n"
				+ "and pos_code =:pos_code\n"
				+ "and mtrl_code =:lpn_mtrl_code";
		DataRow p=DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("wp_code", wpCode);
		p.setString("dev_code",devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setString("lpn_mtrl_code", lpnMtrlCode);
		
		DataTable tmpTable=masterDaoHelper.select(sql,p);
		if (tmpTable.isEmpty()) {
			if(phaseType==2) {
				String msg = this.messageHelper.getAsFormat("smt.msg.0215",
						new Object[] { lpn,lpnMtrlCode, devCode,posCode });
				throw new BusinessException(msg);
			}else {
				String msg = this.messageHelper.getAsFormat("mes.msg.2601",
						new Object[] { moCode,lpnMtrlCode, wpCode });
				throw new BusinessException(msg);
			}
		} else {
			return tmpTable.get(0);
		}
	}
	
	/**
	 * Same location lookup as getBsMoMtrllocWithPosCode with separate arguments, but it always
	 * raises smt.msg.0215 when nothing matches.
	 */
	@Deprecated
	private DataRow getBsMoMtrllocWithPosCodexxxx(String orgCode,String lpn, String moCode,String wpCode, String devCode, String subCode, 
			String posCode, String lpnMtrlCode) {
		String sql="select \n mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main ,\n"
				+ " main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld ,\n"
				+ " verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n"
				+ " from bs_mo_mtrlloc \n "
				+ "where org_code =:org_code \n and mo_code =:mo_code\n"
				+ " and wp_code=:wp_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and sub_code=:sub_code \n"
				+ "and pos_code =:pos_code\n"
				+ "and mtrl_code =:lpn_mtrl_code";
		DataRow p=DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("wp_code", wpCode);
		p.setString("dev_code",devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setString("lpn_mtrl_code", lpnMtrlCode);
		
		DataTable tmpTable=masterDaoHelper.select(sql,p);
		if (tmpTable.isEmpty()) {
			String msg = this.messageHelper.getAsFormat("smt.msg.0215",
					new Object[] { lpn,lpnMtrlCode, devCode,posCode });
			throw new BusinessException(msg);
		} else {
			return tmpTable.get(0);
		}
	}

	/**
	 * Lists the production-scan rows of an MO for one device and sub, with their is_prod_scan flag
	 * and last scan date.
	 */
	private DataTable getMesMoSubScan(String orgCode, String moCode, String devCode, String subCode) {
		String sql = "select \n org_code ,mo_code ,dev_code ,sub_code ,wp_code ,is_send_scan ,is_prod_scan "
				+ " ,last_scan_date \n from mes_mo_sub_scan \n where org_code=:org_code and mo_code=:mo_code "
				+ "\n and dev_code=:dev_code and sub_code=:sub_code\n";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		return masterDaoHelper.select(sql, p);
	}
	
	private DataRow getBsMoInfo(String orgCode, String moCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return checkHelper.checkData("bs_mo", p, 5L);
	}
	
	private DataRow getBsPhaseInfo(String orgCode, String phaseCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("phase_code", phaseCode);
		return checkHelper.checkData("bs_phase", p, 5L);
	}
	
	/**
	 * Reads the phase through the MO in one join; checkDataRow is applied to the result with
	 * phase_code before it is returned.
	 */
	private DataRow getBsPhaseByMoCode(String orgCode, String moCode) {
		String sql="select a.*  from bs_phase a \n" + 
				" inner join bs_mo b on a.org_code =b.org_code and a.phase_code =b.phase_code \n" + 
				" where b.org_code =:org_code and b.mo_code =:mo_code ";
		DataRow p=DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		DataRow tmp=masterDaoHelper.selectOne(sql,p);
		checkHelper.checkDataRow(tmp, "phase_code", 5L);
		return tmp;
	}
	
	/**
	 * Tells whether an MO of the phase, not at mo_stat 4, not cancelled or finished, with
	 * include_pos 1, and on the line when one is given, still has mg_type 1 lots moved to it at
	 * status 6 and lpn_out_stat 1 within the window.
	 */
	private boolean checkMoCodeIsValid(String orgCode,String moCode,String phaseCode,String plCode) {
		DataRow p=DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("phase_code", phaseCode);
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		
		StringBuilder sql=new StringBuilder();			
		sql.append("select 1 from bs_mo \n");
		sql.append(" inner join bs_mo_sched on bs_mo.org_code =bs_mo_sched.org_code and bs_mo.mo_code =bs_mo_sched.mo_code \n");
		sql.append(" where bs_mo.org_code =:org_code and bs_mo.phase_code =:phase_code \n");
		sql.append(" and bs_mo.mo_stat<>4 and bs_mo.is_cancel='n' and bs_mo.is_over='n' and bs_mo.include_pos=1 \n");
		if(StringUtils.isNotEmpty(plCode)) {
			sql.append(" and bs_mo_sched.pl_code =:pl_code \n");
			p.setObject("pl_code", plCode);
		}
		
		sql.append(" and exists(\n"
				+ " select 1 from bs_mn_lpn x \n"
				+ " inner join bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"
				+ " where x.org_code=bs_mo.org_code and x.mn_code_t=bs_mo.mo_code \n"
				+ " and y.mg_type =1 and x.lpn_mp_stat=6 \n"
				+ " and x.lpn_out_stat=1 \n"
				+ " and x.mn_out_date between :date1 and :date2\n"
				+ ")");
		return masterDaoHelper.hasData(sql.toString(),p);
	}
	
	
	/**
	 * Any failure of the phase check, whatever its cause, is replaced by smt.msg.0248 naming the
	 * lot and MO.
	 */
	private DataRow getValidPhaseCode(String orgCode, String phaseCode,String moCode,String lpn) {

		DataRow result = null;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("phase_code", phaseCode);
		try {
			result = this.checkHelper.checkData("bs_phase", p, 2061L);
		} catch (Exception e) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0248",
					new Object[] { lpn, moCode });
			throw new BusinessException(errMsg);
		}
		return result;
	}
	
	/**
	 * The line must pass check flag 20493L for the phase; any failure becomes smt.msg.0130.
	 */
	private DataRow getValidPlCode(String orgCode, String plCode,String moCode,String phaseCode,String lpn) {

		DataRow result = null;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("phase_code", phaseCode);
		try {
			result = this.checkHelper.checkData("bs_pl", p, 20493L);
		} catch (Exception e) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0130",
					new Object[] { lpn, moCode });
			throw new BusinessException(errMsg);
		}
		return result;
	}
	
	/**
	 * Checks the MO with mg_type_list [1], combining 16807949 and BsCheckType.BsMo.TRAN_MTRL_QD by
	 * bitwise OR. 1048576 is added when the phase has cal_res_type 1. Any failure becomes
	 * smt.msg.0131.
	 */
	private DataRow getValidMoCode(String orgCode, String moCode,String lpn,DataRow bsPlRow,DataRow bsPhaseRow) {

		DataRow result = null;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		if(null!=bsPlRow) {
			p.setObject("pl_code", bsPlRow.getString("pl_code"));
		}
		p.setObject("phase_code", bsPhaseRow.getString("phase_code"));
		p.setObject("mo_code", moCode);
		p.setObject("mg_type_list",Arrays.asList(new Integer[] {1}));
		
		long tmpCheckType=16807949L;
		BigInteger checkType=CoreUtils.bitOr(new Object[] {tmpCheckType,BsCheckType.BsMo.TRAN_MTRL_QD});
		
		int calResType=bsPhaseRow.getInt("cal_res_type");
		if(calResType==1) {
			checkType=CoreUtils.bitOr(new Object[] {checkType,1048576L});
		}
				
		try {
			result = this.checkHelper.checkData("bs_mo", p, checkType);
		} catch (Exception e) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0131",
					new Object[] { lpn, moCode });
			throw new BusinessException(errMsg);
		}
		return result;
	}
	
	
	/**
	 * Returns the mg_type of a material, after checkData confirms the material exists.
	 */
	private int getMtrlMgType(String orgCode,String mtrlCode) {
		
        DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code",mtrlCode);
		DataRow bsMtrlRow=checkHelper.checkData("bs_mtrl", p, 5L);
		int mgType=bsMtrlRow.getInt("mg_type");
		return mgType;
	}
	
	/**
	 * Gets the tube/tape preparation row for the target line and MO, which later consumption
	 * writes reuse.
	 */
	private DataRow invokeBeforeWriteMesMoWpEtTubetape(String orgCode,String plCode,String moCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("mo_code", moCode);
		return this.smtProduceCutForeachDsService.beforeWriteMesMoWpEtTubetape(p);
	}
	
	/**
	 * mg_type 1, 2 and 3 choose which error text validateQty uses: by lot, by material, or by
	 * material and lot number.
	 */
	private boolean isLpnMgType(int mgType) {
		return mgType == 1;
	}

	private boolean isPartNoMgType(int mgType) {
		return mgType == 2;
	}

	private boolean isLotNoMgType(int mgType) {
		return mgType == 3;
	}
	
	/**
	 * Checks the debug level before logging, so callers can pass arguments that are costly to
	 * build.
	 */
	private void debug(String log, Object... objs) {
		if (logger.isDebugEnabled()) {
			logger.debug(log, objs);
		}
	}
}
