/*
 * Validates and records the receiving of picked LPNs against picking documents, which are either
 * wms_mn documents (mn_src_type 1) or bs_mo work orders (mn_src_type 2). A scan first goes through
 * checkStepScanLpn, which resolves the LPN, runs wmsOutRcvCheckByMnDr on each bs_mn_lpn row, and
 * leaves either bs_mn_lpn_row or ds_lpns_table in params; saveByLpn then reads that key from the
 * same params row. Saving marks each bs_mn_lpn row received, may auto-unpack MSD material,
 * advances the document's rcv_stat and hands the quantity to a document-specific receiving
 * service. The row cache mnParams, keyed by mn_code, is filled by updateWmsMnOrBsMo or from mn_row
 * and then read by insertRcvQueue, so the document update must run before the queue write.
 * scanLpnOrMtrlFindMnCode, updateWmsMnOrBsMoByMn and getMnRcvMtrlInfoForShow support finding a
 * document, updating it by document, and showing what remains to receive.
 */
package com.renvevex.ims.common.service.wms.rcvmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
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
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 收料上架
 *
 */
public class WmsRcvByLpnService extends BaseService {

	/**
	 * Used only by insertRcvQueue, to log rows whose receivable quantity is zero.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Resolves the scanned QR code into an LPN, in analysisLpnQrcode and scanLpnOrMtrlFindMnCode.
	 */
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	
	/**
	 * Tells pack LPNs from sequential ones and supplies the bs_lpn_tree row whose node_path
	 * selects all LPNs under a pack.
	 */
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	
	/**
	 * Supplies the last document row for a sequential LPN and writes the document and LPN log
	 * entries.
	 */
	@Autowired
	private BsService bsService;
	
	@Autowired
	protected SystemThreadHelper systemThreadHelper;

	@Autowired
	private FormatHelper formatHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Checks MSD overdue status during validation, and disposes of pack or THC state during
	 * auto-unpack in autoOperateMsdMtrl.
	 */
	@Autowired
	private WmsMsdManageService wmsMsdManageService;

	/**
	 * Receiving services for work-order rows; insertRcvQueue picks one by mn_out_way, phase_type,
	 * include_pos and mo_type.
	 */
	@Autowired
	private WmsSmtMpSaveService wmsSmtMpSaveService;
	@Autowired
	private WmsUniversalMpSaveService wmsUniversalMpSaveService;
	@Autowired
	private WmsNotImsMpSaveService wmsNotImsMpSaveService;
	@Autowired
	private WmsReturnBackMpSaveService wmsReturnBackMpSaveService;
	@Autowired
	private WmsTrialProduceMpSaveService wmsTrialProduceMpSaveService;
	@Autowired
	private WmsAuxSupplyMpSaveService wmsAuxSupplyMpSaveService;
	@Autowired
	private WmsAuxRcvMpSaveService wmsAuxRcvMpSaveService;
	
	/**
	 * Receiving services for wms_mn rows, one for each pmn_type handled in insertRcvQueue; the
	 * custom one also validates pmn_type 6 LPNs in wmsOutRcvCheckByMnDr.
	 */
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
	 * Supplies the wmsp0035 auto-unpack strategy for a phase and the BSP145 range of document
	 * types that are not auto-closed.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;

	/**
	 * 检查选择的组织是否正常
	 * 
	 * @param params
	 */
	public void checkStepOrgCode(DataRow params) {
		// The returned row is discarded; only the validation done by checkHelper matters here.
		checkHelper.checkData("ims_org", params, 3L);
	}
	
	
	/**
	 * 检查步骤扫描LPN
	 * 
	 * @param params
	 */
	public void checkStepScanLpn(DataRow params) {
		// analysisLpnQrcode must run first, because it sets lpn, scan_lpn and lpn_type, which the
		// branch below and both checks read.
		analysisLpnQrcode(params);
		// lpn_type 2 marks a pack LPN, whose child LPNs are all validated; any other value takes
		// the single sequential-LPN path.
		if(2 == params.getInt("lpn_type")) {
			checkStepScanLpnForPackLpn(params);
		}else {
			checkStepScanLpnForSeqLpn(params);
		}
	}

	/**
	 * 序列LPN的校验
	 * @param params
	 */
	private void checkStepScanLpnForSeqLpn(DataRow params) {
			// The stock row must pass checkHelper's checks for flag 5121L; a loc_stat of 1 is then
			// rejected with the same message as a missing document row.
			DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 5121L);
			if(1==bsLpnStockRow.getInt("loc_stat")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0846",params.getString("lpn")));
			}
			// org_code plus the stock row's org_code and lpn_id, passed through
			// BsUtils.addColumnCodePrefixA, are the key for the LPN's last document row.
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.addAll(BsUtils.addColumnCodePrefixA(bsLpnStockRow, "org_code", "lpn_id"));
			DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(checkParams);
			if(bsMnLpnRow == null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0846",params.getString("lpn")));
			}else {
				// Applies only when the user first chose a document (sel_doc_code, set e.g. by
				// scanLpnFindMnCode); the LPN must belong to that document, and the message names
				// mo_code for work orders and pmn_code otherwise.
				if (params.existsAndNotEmpty("sel_doc_code") && !StringUtils.equals(bsMnLpnRow.getString("mn_code"),params.getString("sel_doc_code"))) {
					if (2==bsMnLpnRow.getInt("mn_src_type")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1546",params.getString("lpn"),messageHelper.getColumn("mo_code"),bsMnLpnRow.getString("mn_code")));
					}else {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1546",params.getString("lpn"),messageHelper.getColumn("pmn_code"),bsMnLpnRow.getString("mn_code")));
					}
				}
				// Runs the full receive validation, which also stores rcv_qty on bsMnLpnRow;
				// saveByLpn later reuses this same row object through bs_mn_lpn_row.
				checkRcvCommon(params,bsMnLpnRow);
				params.setObject("bs_mn_lpn_row", bsMnLpnRow);
			}
	}
	
	
	/**
	 * 校验收料信息
	 * @param params
	 * @param bsMnLpnRow
	 */
	private void checkRcvCommon(DataRow params,DataRow bsMnLpnRow){
		// Adapts the scan params to the aorg_code / bs_mn_lpn_dr contract of wmsOutRcvCheckByMnDr,
		// with the organisation taken from the caller's org_code.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("aorg_code", params.getString("org_code"));
		checkParams.setObject("bs_mn_lpn_dr", bsMnLpnRow);
		wmsOutRcvCheckByMnDr(checkParams);
	}
	/**
	 * 组合LPN的校验
	 * @param params
	 */
	private void checkStepScanLpnForPackLpn(DataRow params) {
		//获取用户扫描的LPN码
		String lpn = params.getString("scan_lpn");
		// Copies the whole params row so that the registration check and the tree lookup see lpn,
		// org_code and lpn_type without changing params.
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		checkHelper.checkData("bs_lpn_reg", checkParams, 33281L);
		DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(checkParams);
		if(bsLpnTreeRow != null && !bsLpnTreeRow.isEmpty()) {
			// Only document rows whose mn_out_date falls in the window from beforeOfDay(now,180)
			// to afterOfDay(now,1), as computed by CoreUtils, are searched.
			checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
			// A tree node_path P becomes the LIKE pattern P%, which matches P itself and every
			// path that starts with it, so all LPNs under the pack are picked up.
			checkParams.setString("node_path", bsLpnTreeRow.getString("node_path")+"%");
			StringBuilder query= new StringBuilder();
			// Selects active (lpn_out_stat 1) unreceived rows whose stock ext_lpn lies under the
			// pack; msd_stat and is_msd are carried along so that saving need not look them up
			// again.
			query.append("select a.org_code,a.lpn_init_qty,a.bk_qty,a.remain_qty,a.main_code,a.mn_inc,a.mn_code,a.mn_src_type,a.is_rcv,a.rcv_by,a.rcv_date,a.is_wrqueue,a.lpn_id,a.lpn,a.mtrl_code,a.lpn_out_stat,\n");
			query.append("a.lpn_mp_stat,a.is_rc,a.is_out_qc,a.mn_out_way \n");
			query.append(",a.pl_code \n");
			query.append(",b.msd_stat \n");
			query.append(",c.is_msd \n");
			query.append("from bs_mn_lpn a   \n");
			query.append("inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n");
			query.append("inner join bs_mtrl c on a.org_code =c.org_code and a.mtrl_code =c.mtrl_code  \n");
			query.append("where a.org_code=:org_code  \n");
			query.append("and a.is_rcv='n' and a.lpn_out_stat=1 \n");
			query.append("and exists(\n");
			query.append("  select 1 from bs_lpn_tree x \n");
			query.append("  where x.org_code=:org_code \n");
			query.append("  and b.ext_lpn=x.lpn and x.node_path like :node_path\n");
			query.append(")   \n");
			query.append("and a.mn_out_date between :before_date and :after_date\n");
			// The ordering by mn_code keeps the rows of one document together, which saveByLpn
			// relies on to detect document changes.
			query.append("order by a.mn_code\n");
			DataTable dsLpnsTable = masterDaoHelper.select(query.toString(),checkParams);
			// A pack with no receivable child rows in the window is rejected as a whole.
			if(dsLpnsTable.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1314",lpn));
			}
			params.setObject("ds_lpns_table", dsLpnsTable);
			// Every child row must pass validation; the first failure throws and aborts the scan
			// of the whole pack.
			for (DataRow row : dsLpnsTable.getRows()) {
				checkRcvCommon(params,row);
			}
		}else {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006",messageHelper.getColumn("lpn"),lpn));
		}
	}

	/**
	 * 解析LPN二维码
	 * @param params
	 */
	private void analysisLpnQrcode(DataRow params) {
		// Only params is passed to getLpn below, so the resolved LPN depends on what params holds.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
		checkParams.setString("org_code", params.getString("org_code"));
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);
		// Defaults to a sequential LPN and switches to 2 only when the resolved code is a pack,
		// which checkPackLpn must also accept.
		params.setInt("lpn_type", 1);
		params.setString("scan_lpn", lpn);
		if(bsLpnCommonService.isPackLpn(lpn)) {
			params.setInt("lpn_type", 2);
			bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
		}
	}
	
	/**
	 * 领料出库_校验
	 * @param checkParams <br/>
	 *            aorg_code:组织代码 <br/>
	 *            bs_mn_lpn_dr:单据明细行
	 */
	public void wmsOutRcvCheckByMnDr(DataRow checkParams) {
		//校验组织代码和单据明细行
		checkHelper.checkParams(checkParams, new String[]{"aorg_code", "bs_mn_lpn_dr"}, 3L);
		// The organisation is copied into org_code because the later checkData and SQL lookups
		// read org_code from checkParams.
		final String orgCode=checkParams.getString("aorg_code");
		checkParams.setString("org_code", orgCode);
		
		// mnDr is the bs_mn_lpn row being received; this method writes rcv_qty into it, and later
		// steps read that value.
		DataRow mnDr = checkParams.getObject("bs_mn_lpn_dr", DataRow.class);
		String lpn = mnDr.getString("lpn");
		// 校验是否已经领料过
		if ("y".equals(mnDr.getString("is_rcv"))) {
			// For an already received row, the receiver must still exist as a user, because the
			// message shows rcv_by, the user name and rcv_date.
			checkParams.setString("user_code", mnDr.getString("rcv_by"));
			DataRow rcvUserRow = checkHelper.checkData("ims_user", checkParams, 1L);
			// When the row has no LPN, messages describe the material via getMtrlTipMsg instead of
			// naming an LPN; the same pattern repeats for each rejection below.
			if(StringUtils.isBlank(lpn)) {
				String mtrlTipMsg = getMtrlTipMsg(mnDr);
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1324", new Object[] { mtrlTipMsg,
						formatHelper.formatDateTime(mnDr.getDate("rcv_date")), mnDr.getString("rcv_by"), rcvUserRow.getString("user_name") }));
			}else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1315", new Object[] { lpn,
						formatHelper.formatDateTime(mnDr.getDate("rcv_date")), mnDr.getString("rcv_by"), rcvUserRow.getString("user_name") }));
			}
		}
		
		// 校验是否已作废
		if (2 == mnDr.getInt("lpn_out_stat")) {
			if(StringUtils.isBlank(lpn)) {
				String mtrlTipMsg = getMtrlTipMsg(mnDr);
				throw new BusinessException(checkHelper.getMultiColumnStatNotOptMsg(mnDr, mtrlTipMsg, "lpn_out_stat"));
			}else {
				throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] {
						messageHelper.getColumn("lpn"), lpn,
						messageHelper.getColumn("lpn_out_stat"), columnMapHelper.getColumnValueName("lpn_out_stat", mnDr.getInt("lpn_out_stat")) }));
			}
		}
		
		// 校验是否需要OQC检验
		if ("y".equals(mnDr.getString("is_out_qc"))) {
			// 校验出库检验
			DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", mnDr, 0L);
			// Output QC is required but no bs_mn_lpn_qc record exists, so receiving is refused.
			if(bsMnLpnQcRow == null) {
				if(StringUtils.isBlank(lpn)) {
					String mtrlTipMsg = getMtrlTipMsg(mnDr);
					throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.1316", mtrlTipMsg));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1316",checkHelper.getColumnNameAndValue(mnDr, "lpn")));
				}
			}
			// 出库检验未结,或有不良品未处理完成
			boolean isQcCheckNotGood = 0 == bsMnLpnQcRow.getInt("out_qc_stat")
					|| (2 == bsMnLpnQcRow.getInt("out_qc_stat") && 4 == mnDr.getInt("lpn_mp_stat"));
			if (isQcCheckNotGood) {
				if(StringUtils.isBlank(lpn)) {
					String mtrlTipMsg = getMtrlTipMsg(mnDr);
					throw new BusinessException(checkHelper.getMultiColumnStatNotOptMsg(mnDr, mtrlTipMsg,
							"out_qc_stat"));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] {
							messageHelper.getColumn("lpn"), lpn,
							messageHelper.getColumn("out_qc_stat"), columnMapHelper.getColumnValueName("out_qc_stat", bsMnLpnQcRow.getInt("out_qc_stat")) }));
				}
			}
		}

		// 校验最大领料量，根据单据和物料料号
		BigDecimal rcvQty = checkMaxRcvQty(mnDr);
		// Overwrites rcv_qty on the shared row, so insertRcvQueue and updateBsMnLpnDto see the
		// capped quantity computed here.
		mnDr.setNumeric("rcv_qty", rcvQty);
		
		// 需要校验材料存储属性
		boolean checkLpnStockAttr = false;
		// 是否贴片单
		if (mnDr.getInt("mn_src_type") == 1) {
			// 单据来源为贴片单
			checkParams.setString("pmn_code", mnDr.getString("mn_code"));
			// The wms_mn document must exist; pmn_type 1, 2 and 11 force the stock checks at once.
			DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
			// 单据类型:1:贴片领料单;2:贴片补料单;11:SMT补料单
			if (1 == wmsMnRow.getInt("pmn_type") || 2 == wmsMnRow.getInt("pmn_type")
					||  11 == wmsMnRow.getInt("pmn_type") ) {
				checkLpnStockAttr = true;
			}
			checkParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
			checkParams.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));

		} else if (mnDr.getInt("mn_src_type") == 2) {// 判断是否工单
			// 单据来源为工单
			checkParams.setString("mo_code", mnDr.getString("mn_code"));
			// The work order must exist and must not be inside its transfer-lock window; its phase
			// supplies phase_type for the later stages.
			DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
			//校验工单是否存在封锁
			checkMoIsTfLock(bsMoRow);
			//阶段类型:1:Universal联线;2:SMT联线;3:外发联线;4:半自动联线
			DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
			checkParams.setInt("phase_type",  bsPhaseRow.getInt("phase_type"));
			
			// 工单类型为0时需要校验
			if (0 == bsMoRow.getInt("mo_type")) {
				checkLpnStockAttr = true;
			}
			checkParams.setInt("mo_type", bsMoRow.getInt("mo_type"));
			checkParams.setString("prod_code", getStringOrDefaultBlank(bsMoRow, "prod_code"));
		}
		// Stage two, for rows not already marked: pmn_type 6 is validated by the custom service
		// alone and returns, so the stock, prep and MSD checks never run for it.
		if (!checkLpnStockAttr) {
			// 判断是否客供领料单
			if(checkParams.existsAndNotEmpty("pmn_type") && 6 == checkParams.getInt("pmn_type")) {
				DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", mnDr, 1L);
				wmsMnCustomByLpnService.checkLpnForClsOptsType(checkParams,lpnStockRow);
				return;
			}

			// Otherwise the checks apply by default, including rows whose mn_src_type is neither 1
			// nor 2, unless one of the exclusions below matches.
			checkLpnStockAttr = true;
			// 工单类型为1时，材料与产品料号相同则不校验
			if (checkParams.existsAndNotEmpty("mo_type") && 1 == checkParams.getInt("mo_type")
					&& mnDr.getString("mtrl_code").equals(getStringOrDefaultBlank(checkParams, "prod_code"))) {
				checkLpnStockAttr = false;
			}

			// 工单类型为2时，存在LPN材料属性则不校验
			if(checkParams.existsAndNotEmpty("mo_type") && 2==checkParams.getInt("mo_type")) {
				DataRow attrCheckParams = DataRowImpl.create();
				attrCheckParams.setString("lpn_id", mnDr.getString("lpn_id"));
				//LPN材料属性:1:OPT_TYPE,扫OPT_CODE;2:CHIP物料, 扫条码
				attrCheckParams.setInt("lpnattr_type", 1);
				// Flag 0L is passed here, and the null test that follows treats a missing
				// attribute row as no match.
				DataRow attrRow = checkHelper.checkData("bs_lpn_attr", attrCheckParams, 0L);
				if(attrRow!=null) {
					checkLpnStockAttr = false;
				}
			}
			// 领料单类型为3时不校验
			if (checkParams.existsAndNotEmpty("pmn_type") && 3 == checkParams.getInt("pmn_type")) {
				checkLpnStockAttr = false;
			}
		}
		// Stage three keeps the checks only if lpn_mp_stat is 0 or 1, or mo_type is 1 or 2, or
		// phase_type is 3; e.g. mo_type 0 with lpn_mp_stat 3 and phase_type 1 ends up with no
		// checks.
		if (checkLpnStockAttr) {
			// 领料状态为0或1
			checkLpnStockAttr = (0 == mnDr.getInt("lpn_mp_stat") || 1 == mnDr.getInt("lpn_mp_stat"));
			if (!checkLpnStockAttr) {
				// 工单类型为1或2
				checkLpnStockAttr = checkParams.existsAndNotEmpty("mo_type")
						&&(1==checkParams.getInt("mo_type") || 2==checkParams.getInt("mo_type"));
			}
			// phase_type is set only on the work-order path, so wms_mn rows never qualify through
			// this test.
			if (!checkLpnStockAttr && checkParams.exists("phase_type")) {
				//阶段类型为外发联线
				checkLpnStockAttr = (3 == checkParams.getInt("phase_type"));
			}
		}

		if (checkLpnStockAttr) {
			// 判断是否已经备料
			if ("y".equals(mnDr.getString("is_rc"))) {
				if(StringUtils.isBlank(lpn)) {
					String mtrlTipMsg = getMtrlTipMsg(mnDr);
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.1325", new Object[] { mtrlTipMsg }));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0480", new Object[] { messageHelper.getColumn("lpn"),lpn }));
				}
			}
			// Validates the LPN stock row with checkHelper flag 1375463538689L, then asks the MSD
			// service whether the LPN's MSD time is overdue.
			checkHelper.checkData("bs_lpn_stock", mnDr, 1375463538689L);
			DataRow msdCheckParams = DataRowImpl.create();
			msdCheckParams.setString("aorg_code", mnDr.getString("org_code"));
			msdCheckParams.setString("alpn_id", mnDr.getString("lpn_id"));
			wmsMsdManageService.wmsCheckLpnIsMsdOverDue(msdCheckParams);
		}
	}

	/**
	 * Caps the quantity at both the LPN's own remainder and the remainder of all unqueued,
	 * unreceived rows for the same document and material, with neither going below zero. Example:
	 * lpn_init_qty 100 and bk_qty 20 give 80; if the same-material rows sum to 50, the result is
	 * 50. If no rows match, the sum is null, becomes 0, and the result is 0.
	 */
	private BigDecimal checkMaxRcvQty(DataRow mnDr) {
		BigDecimal lpnRcvQty = NumberUtils.subtract(mnDr.getNumeric("lpn_init_qty"),mnDr.getNumeric("bk_qty")).max(BigDecimal.ZERO);
		// 同单据同物料未领料的可领数量
		StringBuilder query= new StringBuilder();
		query.append("select sum(lpn_init_qty-bk_qty) rcv_qty \n");
		query.append("from bs_mn_lpn \n");
		query.append("where org_code=:org_code and mn_code=:mn_code \n");
		query.append("and mtrl_code=:mtrl_code \n");
		// Rows already written to the queue (is_wrqueue 'y') are left out of the material total,
		// and so is the current row when it is queued.
		query.append("and is_wrqueue='n' and is_rcv='n'\n");
		DataRow oneRow = masterDaoHelper.selectOne(query.toString(), mnDr);
		BigDecimal mtrlRcvQty = DataRowUtils.getNumericOrDef(oneRow, "rcv_qty",BigDecimal.ZERO).max(BigDecimal.ZERO);
		return lpnRcvQty.min(mtrlRcvQty);
	}
	
	/**
	 * 获取物料提示信息
	 * @param mnDr
	 */
	private String getMtrlTipMsg(DataRow mnDr) {
		// Re-reads the bs_mn_lpn row to build a description from mtrl_code, sku_code and lotno
		// when these are present, and lpn_init_qty, for rows that have no LPN.
		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn",mnDr,1L);
		List<String> columnCodes = new ArrayList<>();
		columnCodes.add("mtrl_code");
		if(bsMnLpnRow.existsAndNotEmpty("sku_code")) {
			columnCodes.add("sku_code");
		}
		if(bsMnLpnRow.existsAndNotEmpty("lotno")) {
			columnCodes.add("lotno");
		}
		columnCodes.add("lpn_init_qty");
		return checkHelper.getColumnNameAndValue(bsMnLpnRow, columnCodes.toArray(new String[columnCodes.size()]));
	}
	
	/**
	 * 按LPN收料保存
	 * @param params
	 */
	@MasterTransactional
	public void saveByLpn(DataRow params) {
		// ds_lpns_table is present only after a pack scan; the else branch handles a single
		// sequential LPN stored as bs_mn_lpn_row.
		if(params.existsAndNotNull("ds_lpns_table")) {
			DataTable dsLpnsTable = params.getObject("ds_lpns_table",DataTable.class);
			DataRow mtrlRow = CaseSensitiveDataRowImpl.create();
			List<DataRow> updateMnRowList = new ArrayList<DataRow>();
			// curMnCode tracks the current run of equal mn_code values; the first row of each run
			// is the one that represents the document.
			String curMnCode = "";
			DataRow mnMainRow = CaseSensitiveDataRowImpl.create();
			for (DataRow row : dsLpnsTable.getRows()) {
				// During the batch, the per-row document update and queue write are switched off;
				// both run once per group after the loop.
				params.setString("is_update_mn", "n");
				params.setString("is_write_queue", "n");
				if (StringUtils.isBlank(curMnCode)) {
					curMnCode = row.getString("mn_code");
					// Only the first row of each document gets wmsp0035; later rows without it
					// make autoOperateMsdMtrl look up the strategy itself.
					setWmsp0035Value(row);
					updateMnRowList.add(row);
				}

				// This detects document changes only between neighbouring rows, so it relies on
				// the table being ordered by mn_code, as the check query does.
				if (!curMnCode.equals(row.getString("mn_code"))) {
					curMnCode = row.getString("mn_code");
					setWmsp0035Value(row);
					updateMnRowList.add(row);
				}
				//需要马上处理发料队列的，构造单据数据，最后批量处理
				if ("n".equals(row.getString("is_wrqueue"))) {
					// Unqueued rows are grouped under a key built from mn_code and main_code, for
					// insertRcvQueueByBatch after all document rows are loaded.
					String mnMainKey=BsUtils.getKey(row, "mn_code","main_code");
					if (mnMainRow.notExists(mnMainKey)) {
						mnMainRow.setObject(mnMainKey,new ArrayList<DataRow>());
					}
					List<DataRow> mnMainList = (List<DataRow>) mnMainRow.getObject(mnMainKey,List.class);
					mnMainList.add(row);
				}
				// Marks the row received and may auto-unpack MSD material; this also moves
				// wmsp0035, is_msd and msd_stat out of the row.
				saveByLpnCommon(params,row);
				// Material totals are keyed by document plus material. Example: two LPNs of one
				// material at 100−0 and 50−10 give total_qty 140 and lpn_cn 2.
				String mtrlCode = BsUtils.getKey(row, "mn_code","mtrl_code");
				//按物料类型汇总
				if (mtrlRow.existsAndNotEmpty(mtrlCode)) {
					DataRow infoRow = mtrlRow.getObject(mtrlCode, DataRow.class);
					infoRow.setNumeric("total_qty",NumberUtils.add(infoRow.getNumeric("total_qty"),NumberUtils.subtract(row.getNumeric("lpn_init_qty"),row.getNumeric("bk_qty"))));
					infoRow.setNumeric("lpn_cn", NumberUtils.add(infoRow.getNumeric("lpn_cn"),BigDecimal.ONE));
				}else {
					DataRow infoRow = DataRowImpl.create();
					//单据编号
					infoRow.setString("mn_code",row.getString("mn_code"));
					//单据来源类型(1:贴片单;2:工单)
					infoRow.setInt("mn_src_type",row.getInt("mn_src_type"));
					//产线代码
					infoRow.setString("pl_code",getStringOrDefaultBlank(row, "pl_code"));
					//物料料号
					infoRow.setString("mtrl_code",row.getString("mtrl_code"));
					//预备领料数total_qty
					infoRow.setNumeric("total_qty",NumberUtils.subtract(row.getNumeric("lpn_init_qty"),row.getNumeric("bk_qty")));
					//LPN箱数lpn_cn
					infoRow.setNumeric("lpn_cn",BigDecimal.ONE);
					DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", row, 1L);
					infoRow.setString("mtrl_name",bsMtrlRow.getString("mtrl_name"));
					infoRow.setString("mtrl_desc",bsMtrlRow.getString("mtrl_desc"));
					mtrlRow.setObject(mtrlCode, infoRow);
				}
			}
			// mnParams starts empty here; updateWmsMnOrBsMo fills it with each document row before
			// insertRcvQueueByBatch reads it.
			DataRow mnParams=CaseSensitiveDataRowImpl.create();
			//不同单据的行，需要更新wms_mn，bs_mo
			for (DataRow row : updateMnRowList) {
				// Running after every row of the batch is marked received means the status query
				// counts only rows outside this batch as still open.
				updateWmsMnOrBsMo(row,mnParams);
			}
			//批量更新发料队列
			insertRcvQueueByBatch(mnMainRow, mnParams);

			//构造显示的物料汇总集合
			List<DataRow> mtrlList = new ArrayList<DataRow>();
			mtrlRow.forEach((key,value)->{
				mtrlList.add((DataRow)value);
			});
			params.setObject("mtrl_list", mtrlList);

			//移除减少传输
			params.remove("ds_lpns_table");
		}else {
			// Single LPN: the document update and the queue write both happen inside
			// saveByLpnCommon.
			DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
			params.setString("is_update_mn", "y");
			params.setString("is_write_queue", "y");
			saveByLpnCommon(params, bsMnLpnRow);
			
			//移除减少传输
			params.remove("bs_mn_lpn_row");
			
			params.setString("mn_code",bsMnLpnRow.getString("mn_code"));
			params.setInt("mn_src_type",bsMnLpnRow.getInt("mn_src_type"));
			params.setString("pl_code", bsMnLpnRow.getString("pl_code"));
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsMnLpnRow, 1L);
			// lpn_qty shown to the user is lpn_init_qty − bk_qty (e.g. 100 − 20 = 80), not the
			// capped rcv_qty.
			params.setNumeric("lpn_qty",NumberUtils.subtract(bsMnLpnRow.getNumeric("lpn_init_qty"),bsMnLpnRow.getNumeric("bk_qty")));
			params.setString("mtrl_code",bsMtrlRow.getString("mtrl_code"));
			params.setString("mtrl_name",bsMtrlRow.getString("mtrl_name"));
			params.setString("mtrl_desc",bsMtrlRow.getString("mtrl_desc"));
		}
	}
	
	/**
	 * 自动拆包策略代码参数赋值
	 * @param bsMnLpnRow
	 */
	private void setWmsp0035Value(DataRow bsMnLpnRow) {
		// Reads the phase's auto-unpack strategy from the wms_mn or bs_mo document and stores it
		// on the row; it stays an empty string when the document has no phase_code.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", bsMnLpnRow.getString("org_code"));
		String wmsp0035 = "";
		// 单据来源类型(1:贴片单；2:工单)
		if (bsMnLpnRow.getInt("mn_src_type") == 1) {
			checkParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
			DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
			if(wmsMnRow.existsAndNotEmpty("phase_code")) {
				wmsp0035=wmsStrategyService.getPhasePrmMsdAutoPartStrategy(wmsMnRow, null, null);
			}
		}else if(bsMnLpnRow.getInt("mn_src_type") == 2) {
			checkParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
			DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
			if(bsMoRow.existsAndNotEmpty("phase_code")) {
				wmsp0035=wmsStrategyService.getPhasePrmMsdAutoPartStrategy(bsMoRow, null,null);
			}
		}
		bsMnLpnRow.setString("wmsp0035", wmsp0035);
	}
	
	private void insertRcvQueueByBatch(DataRow mnMainRow, DataRow mnParams) {
		// Each grouped list is replayed through insertRcvQueue in key order; the rows still hold
		// is_wrqueue 'n' in memory, so the early return there does not skip them.
		mnMainRow.forEach((mnMainKey,list) -> {
			List<DataRow> mnMainList = (List<DataRow>) list;
			if (mnMainList != null && mnMainList.size() > 0) {
				for (DataRow bsMnLpnRow : mnMainList) {
					insertRcvQueue(bsMnLpnRow, mnParams);
				}
			}
		});
	}
	
	/**
	 * 收料上架LPN任务
	 * @param params
	 * @param bsMnLpnRow
	 */
	private void saveByLpnCommon(DataRow params,DataRow bsMnLpnRow) {
		// Builds the aorg_code / bs_mn_lpn_dr contract for wmsOutRcvSaveByMnDr; is_update_mn and
		// is_write_queue default to "y" when the caller did not set them.
		DataRow saveParams = DataRowImpl.create();
		saveParams.setString("aorg_code", params.getString("org_code"));
		saveParams.setObject("bs_mn_lpn_dr", bsMnLpnRow);
		saveParams.setObject("is_update_mn",  DataRowUtils.getStringOrDef(params,"is_update_mn","y"));
		saveParams.setObject("is_write_queue",  DataRowUtils.getStringOrDef(params,"is_write_queue","y"));
		// mn_row, when the caller supplies it, becomes the cached document row so that saving need
		// not query it again.
		BsUtils.copyNotBlankValue(params, saveParams, "mn_row");
		//自动拆包策略代码
		copyAndDeleteColumnParams(saveParams,bsMnLpnRow,"wmsp0035");
		//是否MSD材料
		copyAndDeleteColumnParams(saveParams,bsMnLpnRow,"is_msd");
		//MSD状态
		copyAndDeleteColumnParams(saveParams,bsMnLpnRow,"msd_stat");
		// bsMnLpnRow must already hold rcv_qty from wmsOutRcvCheckByMnDr, because the queue write
		// and the log read it.
		wmsOutRcvSaveByMnDr(saveParams);
	}
	
	/**
	 * Moves a helper column from the bs_mn_lpn row into the save parameters, so it is read from
	 * saveParams afterwards and is no longer on the row.
	 */
	private void copyAndDeleteColumnParams(DataRow saveParams, DataRow bsMnLpnRow, String columnCode) {
		if(bsMnLpnRow.exists(columnCode)) {
			saveParams.setObject(columnCode,bsMnLpnRow.getObject(columnCode));
			bsMnLpnRow.remove(columnCode);
		}
	}

	@MasterTransactional
	public void wmsOutRcvSaveByMnDr(DataRow params) {
		// 校验组织代码和单据明细行
		checkHelper.checkParams(params, new String[] { "aorg_code", "bs_mn_lpn_dr" }, 3L);
		
		// Processing order: MSD auto-unpack, then the document status update, then marking the LPN
		// received, and the queue write last, using the cached document row.
		DataRow mnDr = params.getObject("bs_mn_lpn_dr",DataRow.class);
		// 自动处理MSD材料的拆包
		autoOperateMsdMtrl(params);
		
		// Case-sensitive because its keys are mn_code values; it holds the document row for
		// insertRcvQueue.
		DataRow mnParams=CaseSensitiveDataRowImpl.create();
		if(params.existsAndNotEmpty("mn_row")) {
			mnParams.setObject(mnDr.getString("mn_code"),params.getObject("mn_row"));
		}

		// 是否更新工单或者贴片单据的状态,默认y
		if("y".equals(DataRowUtils.getStringOrDef(params, "is_update_mn", "y"))) {
			// When skipped, mnParams holds a row only if mn_row was supplied, and insertRcvQueue
			// needs that row for this mn_code.
			updateWmsMnOrBsMo(mnDr,mnParams);
		}
		updateBsMnLpnDto(mnDr);
		if("y".equals(DataRowUtils.getStringOrDef(params, "is_write_queue", "y"))) {
			insertRcvQueue(mnDr,mnParams);
		}
	}
	
	/**
	 * Unless is_msd is exactly "n", continues with msd_stat taken from params or from the LPN
	 * stock row.
	 */
	private void autoOperateMsdMtrl(DataRow params) {
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_dr", DataRow.class);
		if(params.notExistsOrIsEmpty("is_msd")) {
			DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsMnLpnRow, 1L);
			params.setString("is_msd", mtrlRow.getString("is_msd"));
		}
		if("n".equals(params.getString("is_msd"))) {
			return;
		}
		int msdStat = 0;
		if(params.existsAndNotEmpty("msd_stat")) {
			msdStat = params.getInt("msd_stat");
		}else {
			// 取LPN的MSD状态
			DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
			msdStat = bsLpnStockRow.getInt("msd_stat");
		}
		// msd_stat 4 is always disposed, whatever the strategy says; the return skips the strategy
		// lookup.
		if (4 == msdStat) {
			DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", bsMnLpnRow.getString("org_code"));
			msdParams.setString("lpn_id", bsMnLpnRow.getString("lpn_id"));
			wmsMsdManageService.checkDisposePackOrThc(msdParams);
			wmsMsdManageService.disposePackOrThc(msdParams);
			return;
		}

		boolean isAutoUnPack=false;
		String wmsp0035;
		// Uses the wmsp0035 value that setWmsp0035Value gave the first row of a document;
		// otherwise finds the phase from phase_code, mn_row, or the bs_mo or wms_mn document.
		if(params.exists("wmsp0035") ) {
			wmsp0035=params.getString("wmsp0035");
		}else {
			// 参数:自动拆包策略代码
			DataRow checkParams=DataRowImpl.create();
			checkParams.setString("org_code", bsMnLpnRow.getString("org_code"));
			checkParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
			String phaseCode="";
			if(params.exists("phase_code")) {
				phaseCode=params.getString("phase_code");
			}else if (params.existsAndNotEmpty("mn_row")) {
				phaseCode=params.getObject("mn_row",DataRow.class).getString("phase_code");
			}else {
				// 单据来源类型(1:贴片单；2:工单)
				if (2 == bsMnLpnRow.getInt("mn_src_type")) {
					// Flag 0L is used and null is tolerated, so a missing document just leaves
					// phaseCode empty and stops auto-unpack.
					DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 0L);
					if(bsMoRow!=null) {
						phaseCode=bsMoRow.getString("phase_code");
					}
				}else {
					checkParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
					DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 0L);
					if(wmsMnRow!=null) {
						phaseCode=wmsMnRow.getString("phase_code");
					}
				}
			}
			
			checkParams.setString("phase_code",phaseCode);
			//如果phaseCode为空，则不进行自动拆包。
			if(checkParams.notExistsOrIsEmpty("phase_code")) {
				return;
			}
			wmsp0035=wmsStrategyService.getPhasePrmMsdAutoPartStrategy(checkParams,null,null);
		}

		// Unpacks only when BsUtils.includeElement finds 2 in wmsp0035 and msd_stat is 0 or 3;
		// e.g. msd_stat 1 never triggers it.
		isAutoUnPack=BsUtils.includeElement(wmsp0035,2) && (0==msdStat || 3==msdStat);
		if(isAutoUnPack) {
			DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", bsMnLpnRow.getString("org_code"));
			msdParams.setString("lpn_id", bsMnLpnRow.getString("lpn_id"));
			wmsMsdManageService.checkDisposePackOrThc(msdParams);
			wmsMsdManageService.disposePackOrThc(msdParams);
		}
	}
	
	/**
	 * 插入领料队列
	 * @param mnDr
	 * @param mnParams
	 */
	private void insertRcvQueue(DataRow mnDr,DataRow mnParams) {
		// Rows already queued and rows with zero rcv_qty only log and return, so no receiving
		// service is called for them.
		if ("y".equals(mnDr.getString("is_wrqueue"))) {
			return;
		}
		BigDecimal rcvQty = mnDr.getNumeric("rcv_qty");
		if(NumberUtils.equal(rcvQty, BigDecimal.ZERO)) {
			logger.debug("mn_inc：{} ，lpn：{}，物料：{} 的领料可领数量为零。",new Object[] {mnDr.getLong("mn_inc"),mnDr.getString("lpn"),mnDr.getString("mtrl_code")});
			return;
		}
		DataRow rcvParams = DataRowImpl.create();
		rcvParams.setNumeric("rcv_qty", rcvQty);
		// 单据来源类型(1:贴片单；2:工单)
		if (1 == mnDr.getInt("mn_src_type")) {
			// mnRow must be cached in mnParams under this mn_code; its pmn_type selects the
			// service, and pmn_type 7, 8 and any value outside the listed ones throw.
			DataRow mnRow = mnParams.getObject(mnDr.getString("mn_code"), DataRow.class);
			
			// 单据明细ID_MN_INC
			rcvParams.setLong("mn_inc", mnDr.getLong("mn_inc"));
			rcvParams.setInt("opt_src_type", 45);
			//领料单类型:1:贴片领料单;2:贴片补料单;3:贴片上排单（回仓）;4:Not-I/M组件领料单;5:生产退料单;6:客供品入库单;7:客供品补料单;8:客供组件入库单
			if(1 == mnRow.getInt("pmn_type")) {
				wmsMnProdByLpnService.saveRcvByLpnForThird(rcvParams);
			}else if(2 == mnRow.getInt("pmn_type")) {
				wmsMnOtherByLpnService.saveRcvByLpnForThird(rcvParams);
			}else if(3 == mnRow.getInt("pmn_type")) {
				wmsMnBadByLpnService.saveRcvByLpnForThird(rcvParams);
			}else if(4 == mnRow.getInt("pmn_type")) {
				wmsMnSupSrByLpnService.saveRcvByLpnForThird(rcvParams);
			}else if(5 == mnRow.getInt("pmn_type")) {
				wmsMnScrapByLpnService.saveRcvByLpnForThird(rcvParams);
			}else if(6 == mnRow.getInt("pmn_type")) {
				wmsMnCustomByLpnService.saveRcvByLpnForThird(rcvParams);
			}else if(11 == mnRow.getInt("pmn_type")) {
				wmsMnProdShipByLpnService.saveRcvByLpnForThird(rcvParams);
			}else {
				throw new BusinessException("待补充领料方法。");
			}
		} else if (2 == mnDr.getInt("mn_src_type")) {
			// The work-order row cached by updateBsMoDto carries phase_type from bs_phase; a
			// mn_row from the caller must carry it too.
			DataRow mnRow = mnParams.getObject(mnDr.getString("mn_code"), DataRow.class);
			BsUtils.copyNotBlankValue(mnDr, rcvParams, "org_code", "main_code", "lpn_id");
			// 工单代码
			rcvParams.setString("mo_code", mnDr.getString("mn_code"));
			rcvParams.setNumeric("lpn_qty", rcvQty);
			rcvParams.setInt("opt_src_type", 45);
			// 领料出库方式(1:点对点;2:半自动配料;3:自动配料;4:辅材领料;5:辅材补料)
			if (5 == mnDr.getInt("mn_out_way")) {
				rcvParams.setString("evt_code", "EVT_WMS00036");
				// 领料_辅材补料
				wmsAuxSupplyMpSaveService.saveRcv(rcvParams);
			} else if (4 == mnDr.getInt("mn_out_way")) {
				rcvParams.setString("evt_code", "EVT_WMS00035");
				// 领料_辅材领料
				wmsAuxRcvMpSaveService.saveRcv(rcvParams);
			} else {
				if (3 == mnRow.getInt("phase_type")) {
					rcvParams.setString("evt_code", "EVT_WMS00032");
					// 领料_三方联线
					wmsNotImsMpSaveService.saveRcv(rcvParams);
				} else if (0 == mnRow.getInt("include_pos")) {
					// 获取当前工单配置的是否联线工序方式(0:否;1:是,即需领料后回仓;2:是,即不需要领料后回仓)
					if (mnRow.getInt("mo_type") == 1 || mnRow.getInt("mo_type") == 2) {
						rcvParams.setString("evt_code", "EVT_WMS00033");
						// 领料_回仓工序
						wmsReturnBackMpSaveService.saveRcv(rcvParams);
					} else {
						rcvParams.setString("evt_code", "EVT_WMS00063");
						// 领料-试产留用
						wmsTrialProduceMpSaveService.saveRcv(rcvParams);
					}
				} else {
					// phase_type阶段类型:1:Universal联线;2:SMT联线;3:外发联线;4:半自动联线;5:无联线
					if (2 == mnRow.getInt("phase_type")) {
						rcvParams.setString("evt_code", "EVT_WMS00030");
						// 领料_SMT联线
						wmsSmtMpSaveService.saveRcv(rcvParams);
					} else if (1 == mnRow.getInt("phase_type")) {
						rcvParams.setString("evt_code", "EVT_WMS00030");
						// 领料
						wmsUniversalMpSaveService.saveRcv(rcvParams);
					} else if (5 == mnRow.getInt("phase_type")) {
						rcvParams.setString("evt_code", "EVT_WMS00030");
						// 领料
						wmsUniversalMpSaveService.saveRcv(rcvParams);
					} else {
						throw new BusinessException("待补充领料方法。");
					}
				}
			}
		}
	}
	
	/**
	 * Blocks for three minutes after tf_lock_date while is_tf_lock is 'y'; e.g. lock date 10:00
	 * refuses at 10:02 and allows at 10:04 server time.
	 */
	private void checkMoIsTfLock(DataRow moRow) {
		if("y".equals(moRow.getString("is_tf_lock")) && moRow.existsAndNotNull("tf_lock_date")) {
			Date afterDate = DateTimeUtils.addMinutes(moRow.getDate("tf_lock_date"), 3);
			if(afterDate.after(masterDaoHelper.getServerDateTime(true))) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0869",moRow.getString("mo_code")));
			}
		}
	}
	
	private void updateWmsMnOrBsMo(DataRow params,DataRow mnParams) {
		// Both update paths run, and each acts only on its own mn_src_type, so at most one table
		// changes.
		checkHelper.checkParams(params,new String[]{"mn_src_type","org_code","mn_code","mn_inc"},3L);
		//贴片单更新
		updateWmsMnDto(params,mnParams);
		//工单更新
		updateBsMoDto(params,mnParams);
	}


	/**
	 * Uses the cached work order when present; otherwise it loads one, checks its lock, stores
	 * phase_type and caches it for insertRcvQueue.
	 */
	private void updateBsMoDto(DataRow mnDr,DataRow mnParams) {
		if (2 == mnDr.getInt("mn_src_type")) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", mnDr.getString("org_code"));
			checkParams.setString("mo_code", mnDr.getString("mn_code"));
			checkParams.setLong("mn_inc", mnDr.getLong("mn_inc"));
			checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
			DataRow bsMoRow;
			if(mnParams.exists(mnDr.getString("mn_code"))) {
				bsMoRow = mnParams.getObject(mnDr.getString("mn_code"), DataRow.class);
			}else {
				bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
				checkMoIsTfLock(bsMoRow);
				DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
				bsMoRow.setInt("phase_type", bsPhaseRow.getInt("phase_type"));
				mnParams.setObject(mnDr.getString("mn_code"), bsMoRow);
			}
			DataRow updRow = DataRowImpl.create();
			// 出库方式
			// 出库方式(1:上料领料;2:集中领料;3:点对点领料)
			if (1 == bsMoRow.getInt("rcv_type") || 2 == bsMoRow.getInt("rcv_type")) {
				// 状态:0:未领料;1:部分领料;2:领料完成
				if (2 != bsMoRow.getInt("rcv_stat")) {
					String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 and lpn_mp_stat in (0,1,2,3,4,6) and is_rcv='n' and mn_inc <>:mn_inc ";
					if (masterDaoHelper.hasData(sql, checkParams)) {
						if (0 == bsMoRow.getInt("rcv_stat")) {
							updRow.setObject("rcv_stat", 1);
							updRow.setObject("old_rcv_stat", bsMoRow.getInt("rcv_stat"));
						}
					} else {
						updRow.setObject("rcv_stat", 2);
						updRow.setObject("old_rcv_stat", bsMoRow.getInt("rcv_stat"));
					}
				}
				// rcv_bdate is set on the first receipt only, and rcv_edate only when this update
				// moves the stat to 2.
				if (bsMoRow.notExistsOrIsEmpty("rcv_bdate")) {
					updRow.setObject("rcv_bdate", masterDaoHelper.getServerDateTime());
					updRow.setObject("old_rcv_bdate", bsMoRow.getObject("rcv_bdate"));
				}
				if (updRow.exists("rcv_stat") && 2 == updRow.getInt("rcv_stat")) {
					updRow.setObject("rcv_edate", masterDaoHelper.getServerDateTime());
					updRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
				}
			}
			// With nothing to change, neither a log entry nor an update is written.
			if (updRow.isEmpty()) {
				return;
			}
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", mnDr.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", "EVT_WMS00044");
			bsLogDto.getBody().setString("doc_code", mnDr.getString("mn_code"));
			bsLogDto.getBody().setInt("doc_src_type", 3);
			DataRow otherRow = bsLogDto.add("bs_mo");
			otherRow.addAll(updRow);
			bsService.insertBsDocLog(bsLogDto);
			// The old_ key columns are added after the log row is copied, so they go to
			// updateTable but not into the document log.
			updRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
			updRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
			masterDaoHelper.updateTable("bs_mo", updRow);
		}
	}

	/**
	 * 更新贴片单领料相关信息
	 * 
	 * @param mnDr
	 * @param mnParams
	 */
	private void updateWmsMnDto(DataRow mnDr,DataRow mnParams) {
		// Mirrors updateBsMoDto for wms_mn and adds the auto-close step; the cached row is reused
		// without a lock check.
		if (1 == mnDr.getInt("mn_src_type")) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", mnDr.getString("org_code"));
			checkParams.setString("pmn_code", mnDr.getString("mn_code"));
			checkParams.setLong("mn_inc", mnDr.getLong("mn_inc"));
			checkParams.setDate("before_date",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
			DataRow wmsMnRow;
			if(mnParams.exists(mnDr.getString("mn_code"))) {
				wmsMnRow = mnParams.getObject(mnDr.getString("mn_code"), DataRow.class);
			}else {
				wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
				mnParams.setObject(mnDr.getString("mn_code"),wmsMnRow);
			}
			DataRow updRow = DataRowImpl.create();
			// 出库方式
			// 出库方式(1:上料领料;2:集中领料;3:点对点领料)
			if (1 == wmsMnRow.getInt("rcv_type") || 2 == wmsMnRow.getInt("rcv_type")) {
				// 状态:0:未领料;1:部分领料;2:领料完成
				if (2 != wmsMnRow.getInt("rcv_stat")) {
					String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:pmn_code and lpn_out_stat=1 and lpn_mp_stat in (0,1,2,3,4,6) and is_rcv='n' and mn_inc <>:mn_inc ";
					if (masterDaoHelper.hasData(sql, checkParams)) {
						if (0 == wmsMnRow.getInt("rcv_stat")) {
							updRow.setObject("rcv_stat", 1);
							updRow.setObject("old_rcv_stat", wmsMnRow.getInt("rcv_stat"));
						}
					} else {
						updRow.setObject("rcv_stat", 2);
						updRow.setObject("old_rcv_stat", wmsMnRow.getInt("rcv_stat"));
					}
				}
				if (wmsMnRow.notExistsOrIsEmpty("rcv_bdate")) {
					updRow.setObject("rcv_bdate", masterDaoHelper.getServerDateTime());
					updRow.setObject("old_rcv_bdate", wmsMnRow.getObject("rcv_bdate"));
				}
				if (updRow.exists("rcv_stat") && 2 == updRow.getInt("rcv_stat")) {
					updRow.setObject("rcv_edate", masterDaoHelper.getServerDateTime());
					updRow.setObject("old_rcv_edate", wmsMnRow.getObject("rcv_edate"));
				}
			}
			if (updRow.isEmpty()) {
				return;
			}

			// Must run before the log copy so that closing fields, when set, are logged too.
			setWmsMnDtoClosed(checkParams, wmsMnRow, updRow);

			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", mnDr.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", "EVT_WMS00044");
			bsLogDto.getBody().setString("doc_code", mnDr.getString("mn_code"));
			bsLogDto.getBody().setInt("doc_src_type", 1);
			DataRow otherRow = bsLogDto.add("wms_mn");
			otherRow.addAll(updRow);
			bsService.insertBsDocLog(bsLogDto);
			updRow.setObject("old_org_code", wmsMnRow.getObject("org_code"));
			updRow.setObject("old_pmn_code", wmsMnRow.getObject("pmn_code"));
			masterDaoHelper.updateTable("wms_mn", updRow);
		}
	}

	/**
	 * Closes the document only when this update completes receiving, pmn_type is not 1,
	 * vm_store_code is empty, no bs_mn_mtrl or bs_mn_opts line has audit_uncmp_qty > 0, and
	 * pmn_type is not in BSP145.
	 */
	private void setWmsMnDtoClosed(DataRow checkParams, DataRow wmsMnRow, DataRow updRow) {
		// 领料完成时判断是否自动关单
		if (updRow.existsAndNotEmpty("rcv_stat") && 2==updRow.getInt("rcv_stat") && 1!=wmsMnRow.getInt("pmn_type") && wmsMnRow.notExistsOrIsEmpty("vm_store_code")) {
			String mnMtrlSql="select 1 from bs_mn_mtrl where mn_code =:pmn_code and org_code =:org_code and audit_uncmp_qty >0";
			String mnOptsSql="select 1 from bs_mn_opts where mn_code =:pmn_code and org_code =:org_code and audit_uncmp_qty >0";
		    // Both queries take org_code and pmn_code from the wms_mn row itself.
		    if(!masterDaoHelper.hasData(mnMtrlSql, wmsMnRow) && !masterDaoHelper.hasData(mnOptsSql, wmsMnRow) ) {
		    	//BSP145配置的领料单类型不自动关单
		    	String bsp145= wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(checkParams,null);
		    	if(!BsUtils.includeElement(bsp145, wmsMnRow.getInt("pmn_type"))) {
		    		updRow.setObject("pmn_audit_stat", 3);
		    		updRow.setObject("old_pmn_audit_stat", 2);
		    		updRow.setObject("close_by", requestHelper.getUser().getUserCode());
		    		updRow.setObject("old_close_by", null);
		    		updRow.setObject("close_date", masterDaoHelper.getServerDateTime());
		    		updRow.setObject("old_close_date", null);
		    	}
		    	//领料单类型:1:贴片领料单;2:贴片补料单;3:贴片上排单（回仓）;4:Not-I/M组件领料单;5:生产退料单;6:客供品入库单;7:客供品补料单;11:SMT补料单
		    	if (11==wmsMnRow.getInt("pmn_type")) {
		    		// For pmn_type 11, one enable_oqc 'y' line is enough to remove the new close
		    		// values, leaving the document open.
		    		String querySql=" select enable_oqc from wms_mn_mtrl \n"
		    				+ "where org_code =:org_code \n"
		    				+ "and mn_code =:pmn_code \n"
		    				+ "and enable_oqc = 'y' \n";
		    		DataRow resultRow = masterDaoHelper.selectOne(querySql, checkParams);
		    		//有需上产线OQC的料号则需经OQC审核后再关闭
		    		if(resultRow !=null) {
		    			updRow.remove("pmn_audit_stat");
		    			updRow.remove("close_by");
		    			updRow.remove("close_date");
		    		}
		    	}
		    }
		}
	}

	/**
	 * 更新LPN领料信息表
	 * 
	 * @param mnDr
	 */
	private void updateBsMnLpnDto(DataRow mnDr) {
		// Every call sets is_rcv to 'y' for the current user at server time; old_is_rcv is always
		// 'n' because validation refuses received rows.
		DataRow updRow = DataRowImpl.create();
		updRow.setObject("is_rcv", "y");
		updRow.setObject("old_is_rcv", "n");
		updRow.setObject("rcv_by", requestHelper.getUser().getUserCode());
		updRow.setObject("old_rcv_by", mnDr.getObject("rcv_by"));
		updRow.setObject("rcv_date", masterDaoHelper.getServerDateTime());
		updRow.setObject("old_rcv_date", mnDr.getObject("rcv_date"));
		// is_wrqueue turns to 'y' even when insertRcvQueue skips the queue for a zero quantity.
		if ("n".equals(mnDr.getString("is_wrqueue"))) {
			updRow.setObject("is_wrqueue", "y");
			updRow.setObject("old_is_wrqueue", "n");
		}
		updRow.setObject("old_mn_inc", mnDr.getObject("mn_inc"));
		masterDaoHelper.updateTable("bs_mn_lpn", updRow);

		BsLogDto bsLogDto = new BsLogDto();
		// 操作组织代码
		bsLogDto.getBody().setString("org_code", mnDr.getString("org_code"));
		// 事务代码
		bsLogDto.getBody().setString("evt_code", "EVT_WMS00044");
		// LPN
		bsLogDto.getBody().setString("lpn_id", mnDr.getString("lpn_id"));
		bsLogDto.getBody().setString("lpn", mnDr.getString("lpn"));
		// 备注
		if (NumberUtils.equal(mnDr.getNumeric("rcv_qty"), BigDecimal.ZERO)) {
			bsLogDto.getBody().setString("remark", messageHelper.get("wms.msg.1345"));
		}
		// 物料料号
		bsLogDto.getBody().setString("mtrl_code", mnDr.getString("mtrl_code"));
		// Work orders are logged under mo_code, other documents under ref_trx_code.
		if (2 == mnDr.getInt("mn_src_type")) { // 判断来源类型:单据来源类型(1:贴片单;2:工单)
			bsLogDto.getBody().setString("mo_code", mnDr.getString("mn_code"));
		} else {
			// 参考事务代码
			bsLogDto.getBody().setString("ref_trx_code", mnDr.getString("mn_code"));
		}
		DataRow otherRow = bsLogDto.add("bs_mn_lpn");
		otherRow.addAll(updRow);
		bsService.insertBsLog(bsLogDto);
	}
	
	
	@MasterTransactional
	public void updateWmsMnOrBsMoByMn(DataRow params) {
		//0:通线-非阶段;1:通线-上料阶段;2:通线-SMT阶段;3:通线-外发阶段;4:打样单;5:维修单;10:工单;11:非工单
		if(10 == params.getInt("wave_ref_type")) {
			updateBsMoDtoByMn(params);
		}else {
			updateWmsMnDtoByMn(params);
		}
	}
	
	/**
	 * Unlike updateBsMoDto, this always loads bs_mo, skips the lock check, and excludes an mn_inc
	 * only when one is given.
	 */
	private void updateBsMoDtoByMn(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code",params.getString("org_code"));
		checkParams.setString("mo_code", params.getString("mn_code"));
		checkParams.setString("mn_code", params.getString("mn_code"));
		if(params.existsAndNotNull("mn_inc")) {
			checkParams.setObject("mn_inc", params.getObject("mn_inc"));
		}
		checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
		DataRow updRow =  DataRowImpl.create();
		// 出库方式
		// 出库方式(1:上料领料;2:集中领料;3:点对点领料)	
		if(1==bsMoRow.getInt("rcv_type") || 2==bsMoRow.getInt("rcv_type")) {
			// 状态:0:未领料;1:部分领料;2:领料完成
			if(2 != bsMoRow.getInt("rcv_stat")) {
				StringBuilder query= new StringBuilder();
				query.append("select 1 from bs_mn_lpn \n");
				query.append("where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 \n");
				query.append("and lpn_mp_stat in (0,1,2,3,4,6) and is_rcv='n' \n");
				// Without mn_inc, every open row counts, so the stat becomes 2 only when no active
				// unreceived row remains.
				if (checkParams.existsAndNotEmpty("mn_inc")) {
					query.append("and mn_inc <>:mn_inc \n");
				}
				if(masterDaoHelper.hasData(query.toString(), checkParams)) {
					if(0==bsMoRow.getInt("rcv_stat")) {
						updRow.setObject("rcv_stat",1);
						updRow.setObject("old_rcv_stat", bsMoRow.getInt("rcv_stat"));
					}
				}else {
					updRow.setObject("rcv_stat", 2);
					updRow.setObject("old_rcv_stat", bsMoRow.getInt("rcv_stat"));
				}
			}
			if(bsMoRow.notExistsOrIsEmpty("rcv_bdate")) {
				updRow.setObject("rcv_bdate",masterDaoHelper.getServerDateTime());
				updRow.setObject("old_rcv_bdate",bsMoRow.getObject("rcv_bdate"));
			}
			if(updRow.exists("rcv_stat") && 2==updRow.getInt("rcv_stat")) {
				updRow.setObject("rcv_edate",masterDaoHelper.getServerDateTime());
				updRow.setObject("old_rcv_edate",bsMoRow.getObject("rcv_edate"));
			}
		}
		if(updRow.isEmpty()){
			return;
		}
		BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00044");
        bsLogDto.getBody().setString("doc_code", params.getString("mn_code"));

        bsLogDto.getBody().setInt("doc_src_type", 3);
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.addAll(updRow);
        bsService.insertBsDocLog(bsLogDto);
        
        updRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
        updRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
        masterDaoHelper.updateTable("bs_mo", updRow);
	}
	
	/**
	 * Document-level counterpart of updateWmsMnDto: it loads wms_mn directly and also applies the
	 * auto-close rules.
	 */
	private void updateWmsMnDtoByMn(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code",params.getString("org_code"));
		checkParams.setString("pmn_code", params.getString("mn_code"));
		checkParams.setString("mn_code", params.getString("mn_code"));
		if(params.existsAndNotNull("mn_inc")) {
			checkParams.setObject("mn_inc", params.getObject("mn_inc"));
		}
		checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
		DataRow updRow =  DataRowImpl.create();
		// 出库方式
		// 出库方式(1:上料领料;2:集中领料;3:点对点领料)	
		if(1==wmsMnRow.getInt("rcv_type") || 2==wmsMnRow.getInt("rcv_type")) {
			// 状态:0:未领料;1:部分领料;2:领料完成
			if(2 != wmsMnRow.getInt("rcv_stat")) {
				StringBuilder query= new StringBuilder();
				query.append("select 1 from bs_mn_lpn \n");
				query.append("where org_code=:org_code and mn_code=:mn_code and lpn_out_stat=1 \n");
				query.append("and lpn_mp_stat in (0,1,2,3,4,6) and is_rcv='n' \n");
				if (checkParams.existsAndNotEmpty("mn_inc")) {
					query.append("and mn_inc <>:mn_inc \n");
				}
				if(masterDaoHelper.hasData(query.toString(), checkParams)) {
					if(0==wmsMnRow.getInt("rcv_stat")) {
						updRow.setObject("rcv_stat",1);
						updRow.setObject("old_rcv_stat", wmsMnRow.getInt("rcv_stat"));
					}
				}else{
					updRow.setObject("rcv_stat", 2);
					updRow.setObject("old_rcv_stat", wmsMnRow.getInt("rcv_stat"));
				}
			}
			if(wmsMnRow.notExistsOrIsEmpty("rcv_bdate")) {
				updRow.setObject("rcv_bdate",masterDaoHelper.getServerDateTime());
				updRow.setObject("old_rcv_bdate",wmsMnRow.getObject("rcv_bdate"));
			}
			if(updRow.exists("rcv_stat") && 2==updRow.getInt("rcv_stat")) {
				updRow.setObject("rcv_edate",masterDaoHelper.getServerDateTime());
				updRow.setObject("old_rcv_edate",wmsMnRow.getObject("rcv_edate"));
			}
		}
		if(updRow.isEmpty()){
			return;
		}
		
		//是否需要关闭单据
		setWmsMnDtoClosed(checkParams,wmsMnRow,updRow);
		
		BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00044");
        bsLogDto.getBody().setString("doc_code", params.getString("mn_code"));

        bsLogDto.getBody().setInt("doc_src_type", 1);
        DataRow otherRow = bsLogDto.add("wms_mn");
        otherRow.addAll(updRow);
        bsService.insertBsDocLog(bsLogDto);
        
        updRow.setObject("old_org_code", wmsMnRow.getObject("org_code"));
        updRow.setObject("old_pmn_code", wmsMnRow.getObject("pmn_code"));
        masterDaoHelper.updateTable("wms_mn", updRow);
	}

	/**
	 * 领料校验并保存
	 * @param bsMnLpnRow	
	 * @param mnRow
	 */
	@MasterTransactional
	public void checkAndSaveByOne(DataRow bsMnLpnRow,DataRow mnRow) {
		// mnRow serves as the check params, so its org_code becomes aorg_code; validation also
		// stores rcv_qty on bsMnLpnRow before saving.
		checkRcvCommon(mnRow, bsMnLpnRow);
		DataRow saveParams = DataRowImpl.create();
		// Passing mn_row fills the cache for insertRcvQueue, because is_update_mn "n" skips the
		// document update that would otherwise load it.
		saveParams.setObject("mn_row", mnRow);//主表对象
		saveParams.setString("org_code", mnRow.getString("org_code"));
		saveParams.setObject("bs_mn_lpn_dr", bsMnLpnRow);
		saveParams.setObject("is_update_mn","n" );
		saveParams.setObject("is_write_queue", "y");
		saveByLpnCommon(saveParams, bsMnLpnRow);
	}
	
	/**
	 * 获取值,为NULL时赋其空字符串
	 * @param dataRow
	 * @param columnCode
	 * @return
	 * 	字段的值，不为空时返回字符串
	 */
	private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		// Used so that missing prod_code values compare as "" rather than null.
		return DataRowUtils.getStringOrDef(dataRow, columnCode,"");
	}
	
	public DataRow scanLpnFindMnCode(DataRow params) {
		// Forces the LPN path so that the scanned code is never tried as a material code; doc_code
		// is then copied to sel_doc_code for checkStepScanLpnForSeqLpn.
		params.setString("scan_code", params.getString("scan_lpn_find_mn_code"));
		params.setString("scan_by_lpn", "y");
		DataRow result = scanLpnOrMtrlFindMnCode(params);
		result.setObject("sel_doc_code", result.getObject("doc_code"));
		return result;
	}
	
	public DataRow scanLpnOrMtrlFindMnCode(DataRow params) {
		final String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		final String scanCode = checkHelper.checkParamsAndGetValue(params, "scan_code", 3L, String.class);
		
		DataRow checkParams=DataRowImpl.create();
		checkParams.addAll(params);
		// The same 180-day back, one-day ahead window as the scan checks limits which document
		// rows qualify.
		checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		//先当成物料代码进行校验
		checkParams.setString("mtrl_code", scanCode);
		DataRow bsMtrlRow = null;
		// A scanned value is taken as a material code first, unless scan_by_lpn is set; when it is
		// not a material, the LPN branches below run.
		if(params.notExists("scan_by_lpn")) {
			bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 0L);
		}
		if(bsMtrlRow==null) {
			//不是物料代码，按LPN查询
			checkParams.remove("mtrl_code");
			//校验LPN码是否存在
			String lpn = bsIdQrcodeService.getLpn(scanCode, orgCode); 
			checkParams.setString("lpn", lpn);
			//说明是组合LPN
			if(bsLpnCommonService.isPackLpn(lpn)) {
				checkParams.setInt("lpn_type", 2);
				checkHelper.checkData("bs_lpn_reg", checkParams, 33281L);
				DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(lpn, orgCode);
				if(bsLpnTreeRow==null) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006",messageHelper.getColumn("lpn"),lpn));
				}else{
					checkParams.setString("node_path", bsLpnTreeRow.getString("node_path")+"%");
				}
			}else {
				checkParams.setInt("lpn_type", 1);
				DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkParams, 0L);
				// For a sequential LPN, a missing stock row throws only when scan_by_lpn is
				// absent; otherwise the stricter 37889L check below decides.
				if(bsLpnStockRow==null && params.notExists("scan_by_lpn")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1319", lpn,orgCode));
				}else {
					checkHelper.checkData("bs_lpn_stock", checkParams, 37889L);
				}
			}
		}
		
		StringBuilder query= new StringBuilder();
		query.append("with tmp_mn as (  \n");
		query.append("  select distinct a.mn_code\n");
		query.append("  from bs_mn_lpn a    \n");
		query.append("  inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n");
		query.append("  where a.org_code=:org_code  and a.lpn_out_stat=1  and a.is_rcv='n'\n");
		query.append("    and a.mn_out_date between :before_date and :after_date\n");
		// The filter follows the scan: material code, then a single LPN when lpn_type is 1,
		// otherwise every LPN under the pack's node_path.
		if(checkParams.existsAndNotEmpty("mtrl_code")) {
			query.append("    and a.mtrl_code=:mtrl_code \n");
		}else if (1 == checkParams.getInt("lpn_type")) {
			query.append("    and b.lpn=:lpn\n");
		}else {
			query.append("    and exists(\n");
			query.append("      select 1 from bs_lpn_tree x \n");
			query.append("      where x.org_code=:org_code \n");
			query.append("      and b.ext_lpn=x.lpn and x.node_path like :node_path\n");
			query.append("    ) \n");
		}
		query.append(")\n");
		// Documents found by the scan are labelled 1 when they are open audited wms_mn rows, and
		// 10 when they are open work orders that are neither over nor cancelled; the query has no
		// ORDER BY.
		query.append("select 1 wave_ref_type,a.mn_code doc_code from tmp_mn a \n");
		query.append("where exists(\n");
		query.append("  select 1 from wms_mn x \n");
		query.append("  where x.org_code=:org_code and a.mn_code=x.pmn_code and pmn_audit_stat=2 and rcv_type in (1,2) and rcv_stat in (0,1)\n");
		query.append(")\n");
		query.append("union all \n");
		query.append("  select 10 wave_ref_type,a.mn_code doc_code from tmp_mn a \n");
		query.append("  where exists(\n");
		query.append("    select 1 from bs_mo x where x.org_code=:org_code and a.mn_code=x.mo_code and rcv_type in (1,2) \n");
		query.append("    and rcv_stat in (0,1) and is_over='n' and is_cancel='n'\n");
		query.append("  )\n");
		DataRow oneRow = masterDaoHelper.selectOne(query.toString(),checkParams);
		if(oneRow==null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0050"));
		}else {
			oneRow.setString("org_code", orgCode);
			// Non-work-order results get wave_ref_type replaced by the document's pmn_type when
			// the wms_mn row is found.
			if(10 != oneRow.getInt("wave_ref_type")) {
				//调整为领料单的类型
				DataRow checkRow = DataRowImpl.create();
				checkRow.setObject("org_code", oneRow.getObject("org_code"));
				checkRow.setObject("pmn_code", oneRow.getObject("doc_code"));
				DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkRow, 0L);
				if(wmsMnRow!=null) {
					//领料单类型:1:贴片领料单;2:贴片补料单;3:贴片上排单（回仓）;4:Not-I/M组件领料单;5:生产退料单;6:客供品入库单;7:客供品补料单;8:客供组件入库单;9:只发料;10:Packing工单间退料;11:SMT补料单
					oneRow.setObject("wave_ref_type",wmsMnRow.getObject("pmn_type"));
				}
			}
				
			return oneRow;
		}
	}

	/**
	 * 查询当前拣货单的待领料任务数量
	 * @param params
	 * 	sel_doc_code	拣货单编码
	 * @return
	 */
	public DataRow getMnRcvMtrlInfoForShow(DataRow params) {
		// Over active unreceived rows of sel_doc_code, returns the distinct material count, the
		// summed remaining quantity, the number of rows whose material has mg_type 1, and the
		// earliest mn_out_date.
		String sql="select count(distinct a.mtrl_code) mtrl_cn ,\n"
				+ "  sum(a.lpn_init_qty-a.bk_qty) wms_ly_qty ,\n"
				+ "  sum(case when b.mg_type=1 then 1 else 0 end) wms_ly_lpncn,\n"
				+ "  min(a.mn_out_date) mn_out_date\n"
				+ "from bs_mn_lpn a \n"
				+ "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
				+ "where a.org_code=:org_code \n"
				+ "  and a.mn_code=:sel_doc_code\n"
				+ "  and a.is_rcv='n'\n"
				+ "  and a.lpn_out_stat=1\n";
		return masterDaoHelper.selectOne(sql, params);
	}
	
}
