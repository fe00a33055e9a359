/*
 * Validates and saves the confirmation that bad material scanned by LPN barcode has come back
 * against a kit-out document (wms_aux) and its LPN rows (wms_aux_lpn). scanLpnFindAux finds the
 * document for a scanned code, and checkSelectBill and checkSelectMtrl validate the document and
 * the chosen material. checkBackByLpn then sends an outer (packing, lpn_type 2) LPN to
 * getPackMtrlDataTable and any other LPN to checkSeqLpn, and both paths end in
 * checkLpnByBadBackConfirm. checkInputBackQty bounds the quantity, and saveBadBackConfirm marks
 * the LPN row as returned, may move the document status, logs the change and hands the stock
 * posting to the back services. Every step reads and writes one shared params DataRow, so later
 * checks rely on keys (mn_code, mn_src_type, lpn, lpn_type, opt_src_type) that earlier steps put
 * there. When the user must confirm something, a ClientConfirmException names a flag, and the
 * client resubmits with that flag set to a value other than "n".
 */
package com.renvevex.ims.common.service.wms.badbackmanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Overrides hooks of BaseWmsBadBackMtrlService; checkHelper, masterDaoHelper, messageHelper and
 * the other helper services used throughout are not declared here and come from that superclass.
 */
public class WmsBadBackMtrlConfirmByLpnService extends BaseWmsBadBackMtrlService {

	/**
	 * 辅料成套出库明细
	 */
	public static final String AUX_MTRL_DT_TABLE = "aux_mtrl_dt_table";
	/**
	 * 包材明细
	 */
	public static final String PACK_MTRL_DT_TABLE = "pack_mtrl_dt_table";

	/**
	 * checkBackByLpn sets this key to "y" by its literal name; checkSelectBackMtrlRow removes it
	 * before merging the pack row.
	 */
	public static final String SHOW_MTRL_DT_TABLE = "show_mtrl_dt_table";

	/**
	 * Any value other than "n" lets the changed outer LPN through without a new prompt; when the
	 * key is missing, the prompt is raised.
	 */
	public static final String IS_NEW_PACK_LPN = "is_new_pack_lpn";// 是否添加新的ext_lpn [y/n]

	/**
	 * Same rule as IS_NEW_PACK_LPN, but for a back quantity that differs from online_chk_qty.
	 */
	public static final String IS_QTY_CONFIRM = "is_qty_confirm";// 是否数量确认[y/n]

	@Override
	public void checkSelectBill(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code" }, 3L);
		checkHelper.checkData("ims_org", params, 9L);
		DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 212993L);
		// checkSeqLpn requires mn_code and mn_src_type, so they are copied from the document here
		// and callers need not send them.
		params.setString("mn_code", drWmsAux.getString("mn_code"));
		params.setInt("mn_src_type", drWmsAux.getInt("mn_src_type")); // 根据wms_aux获取来源类型

		// 判断入库仓库存在和是否允许出库
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			// A separate row is built so the store lookup binds only org and store code, not the
			// other keys that params carries.
			DataRow checkParams = new DataRowImpl();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("store_code", params.getString("bad_to_store_code"));
			checkHelper.checkData("bs_store", checkParams, 74249L);
		}
	}
	/**
	 * 检查选中物料
	 */
	@Override
	public void checkSelectMtrl(DataRow params) {
		// Running the bill check first leaves mn_code and mn_src_type on params before the
		// material permission check.
		checkSelectBill(params);

		// 检查物料的权限
		params.setString("is_check_user_mtrl_power_by_back", "y");
		checkUserMtrlPower(params, Collections.singletonList(params.getString("mtrl_code")));
	}

	/**
	 * 根据LPN退料扫描LPN 1.检验新ext_lpn是否一样 2.非成装LPN检查
	 * 
	 * @param params
	 *            ["lpn_qrcode","org_code","bad_to_store_code"]
	 */

	public void checkBackByLpn(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode" }, 3L);
		// Source type 21 is set before the barcode is resolved because getLpn receives this params
		// row; checkSeqLpn may later change it to 44.
		params.setInt("opt_src_type", 21);
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);
		// Lookup mode 0L is followed by a null test, so an unregistered code falls through to the
		// single-LPN path rather than failing here.
		DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", params, 0L);
		if (drLpnReg != null) {
			// 判断物料LPN类型 2-成装LPN(外LPN)，表示只有成装LPN才能通过外LPN找到成套出库单
			if (2 == drLpnReg.getInt("lpn_type")) {
				// Matches rows whose ext_lpn is the scanned outer LPN and that are not yet back in
				// stock (in_stock_chk 'n'); an empty result means the outer LPN has nothing left
				// to return on this document.
				String sql = "select 1 from wms_aux_lpn a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code "
						+ "where a.org_code = :org_code "
						+ "and a.wms_aux_code = :wms_aux_code "
						+ "and a.in_stock_chk='n' "
						+ "and a.ext_lpn=:lpn ";
				DataTable dsExt = masterDaoHelper.select(sql, params);
				if (dsExt.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1375", lpn));
				}
				// 查询包材，进行扫描
				params.setString("show_mtrl_dt_table", "y");
				params.setInt("lpn_type", 2);
				params.setString("pack_lpn", lpn);
				// The returned table is not kept here; the call runs the outer-LPN checks and may
				// raise the is_new_pack_lpn confirmation.
				getPackMtrlDataTable(params);	
			}else{
				// 单LPN检查
				params.setInt("lpn_type", 1);
				checkSeqLpn(params);
			}
		} else {
			// 单LPN检查
			params.setInt("lpn_type", 1);
			checkSeqLpn(params);
		}

		// 检查物料是否存在于wms_aux_mtrl中
		checkLpnByBadBackConfirm(params);
	}
	
	private  void  checkLpnByBadBackConfirm(DataRow params) {
		// Also needs mtrl_code on params; the material must appear among the document's
		// wms_aux_mtrl rows or wms.msg.1118 is raised.
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "lpn" }, 3l);
		String message = "";
		String wmsAuxCode = params.getString("wms_aux_code");
		String lpn = params.getString("lpn");
		String mtrlCode = params.getString("mtrl_code");
		params.setString("mtrl_code", mtrlCode);
		String queryAuxMtrl = "select mtrl_code from wms_aux_mtrl where org_code = :org_code and wms_aux_code = :wms_aux_code";
		DataTable dsAuxMtrl = masterDaoHelper.select(queryAuxMtrl, params);
		boolean isExistMtrl = dsAuxMtrl.stream().anyMatch(dataRow -> mtrlCode.equals(dataRow.getString("mtrl_code")));
		if (!isExistMtrl) {
			message = messageHelper.getAsFormat("wms.msg.1118", mtrlCode, wmsAuxCode);	
			throw new BusinessException(message);
		}

		// 当单LPN出库时，根据LPN获取物料，然后检查物料是否在辅料开出库单物料列表中。
		if (1 == params.getInt("lpn_type")) {
			// The newest bs_mn_lpn row (highest mn_inc) gives the material that the scanned LPN
			// actually carries.
			String sql = "select mtrl_code from bs_mn_lpn where org_code =:org_code and lpn = :lpn order by mn_inc desc";
			DataRow dsMnLpn = masterDaoHelper.selectOne(sql, params);
			if (dsMnLpn == null) {
				throw new BusinessException(
						checkHelper.getColumnUndefinedMsg(params, new String[] { "lpn", "org_code" }));
			}
			// 检查物料对应的LPN是否在wms_aux_lpn表中，已经是否还在退货仓
			StringBuilder querySql = new StringBuilder();
			querySql.append(" select in_stock_chk from wms_aux_lpn where wms_aux_lpn.org_code=:org_code \n"
					+ "and wms_aux_lpn.wms_aux_code=:wms_aux_code \n"
					+ "and mtrl_code=:mtrl_code \n");
		
			// Binds the LPN's own material from bs_mn_lpn, not the mtrl_code on params, so an LPN
			// of another material is caught.
			DataRow checkParams = DataRowImpl.create();
			BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "wms_aux_code" });
			checkParams.setString("mtrl_code", dsMnLpn.getString("mtrl_code"));
			checkParams.setString("lpn", params.getString("lpn"));

			// This first query has no lpn filter and only proves the material has LPN rows on the
			// document; the lpn condition appended below then requires this exact LPN. Both
			// failures give the same message.
			DataRow drAuxLpn = masterDaoHelper.selectOne(querySql.toString(), checkParams);
			if (drAuxLpn == null) {
				message = messageHelper.getAsFormat("wms.msg.1392", lpn, wmsAuxCode);
				throw new BusinessException(message);
			}
			querySql.append(" and wms_aux_lpn.lpn = :lpn ");
			drAuxLpn = masterDaoHelper.selectOne(querySql.toString(), checkParams);
			if (drAuxLpn == null) {
				message = messageHelper.getAsFormat("wms.msg.1392", lpn, wmsAuxCode);
				throw new BusinessException(message);
			}
			String inStockChk = drAuxLpn.getString("in_stock_chk");
			// Only 'n' (not yet returned) passes; saveBadBackConfirm writes 'y', so an LPN cannot
			// be confirmed twice.
			if (!"n".equals(inStockChk)) {
				message = messageHelper.getAsFormat("wms.msg.1393", lpn);
				throw new BusinessException(message);
			}
		}
		// 退料时，检查wip_to是否存在
		if (params.existsAndNotEmpty("mn_inc")) {
			// mn_inc is optional here; when present, the common back service checks the LPN with
			// operation code 37, the same code the save path passes.
			wmsBackLpnCommonService.checkByLpnApi(params, 37);
		}
	}

	/**
	 * 单LPN检查
	 * 
	 * @param params
	 *            ["org_code","wms_aux_code","lpn","mn_src_type","mn_code"]
	 */
	@Override
	public void checkSeqLpn(DataRow params) {
		// mn_src_type 2 means the document comes from an MO: those LPNs use source type 44, and
		// all others use 21.
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "lpn", "mn_src_type", "mn_code" },
				3L);
		int mnSrcType = params.getInt("mn_src_type");
		String mnCode = params.getString("mn_code");
		// 2.当单据来源为MO
		if (2 == mnSrcType) {
			params.setInt("opt_src_type", 44);

			// 判断mo对应的手持流程
			DataRow drBsMo = new DataRowImpl();
			drBsMo.setString("org_code", params.getString("org_code"));
			drBsMo.setString("mo_code", mnCode);
			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
			int phaseType = drBsMo.getInt("phase_type");
			params.setInt("phase_type", phaseType);
			// For phase type 3 the LPN must already have a bs_lpn_stock row, whose lpn_id and the
			// MO code are put on params for the single-LPN check.
			if (3 == phaseType) {
				// 单据过程为收假，设定opt_src_typ为44检测领料出来的单据
				DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
				params.setString("lpn_id", drLpnStock.getString("lpn_id"));
				params.setString("mo_code", mnCode);
				wmsBackMtrlNotImsByLpnService.checkBySingleLpn(params);
			} else {
				// 单据过程非收假，对其他单据进行通用检查(wms开出库单)
				params.setString("is_back_by_seq_lpn", "y");
				wmsBackLpnCommonService.checkStepScanLpn(params);
			}
		} else {
			params.setInt("opt_src_type", 21);
			params.setString("is_back_by_seq_lpn", "y");
			wmsBackLpnCommonService.checkStepScanLpn(params);
		}

		// Runs only when the user sent a replacement outer LPN; the LPN's stock row supplies
		// lpn_id to find its wms_aux_lpn row.
		if (params.existsAndNotEmpty("new_pack_lpn")) {
			DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
			String querySql = "select lpn,ext_lpn from wms_aux_lpn \n" + "where wms_aux_code=:wms_aux_code "
					+ "and org_code=:org_code " + "and lpn_id =:lpn_id " + "\n";
			// setString returns the stock row itself, so the query binds that row after
			// wms_aux_code has been added to it.
			DataRow queryParams = drLpnStock.setString("wms_aux_code", params.getString("wms_aux_code"));
			DataRow auxLpnRow = masterDaoHelper.selectOne(querySql, queryParams);

			// With no stored ext_lpn there is nothing to overwrite, so no confirmation is asked.
			if (auxLpnRow.existsAndNotEmpty("ext_lpn")) {
				String lpn = params.getString("lpn");
				String extLpn = auxLpnRow.getString("ext_lpn");
				String newPackLpn = params.getString("new_pack_lpn");
				if (!StringUtils.equals(extLpn, newPackLpn)) {
					// 新包材箱号与原包材箱号不一致时需用户确认是否覆盖
					String confirmMsg = messageHelper.getAsFormat("wms.msg.1394", lpn, extLpn, newPackLpn);
					// Example: stored ext_lpn P1 and new_pack_lpn P2 with is_new_pack_lpn absent
					// or "n" ends with the confirm prompt; resubmitting with "y" continues.
					if (params.notExists("is_new_pack_lpn") || "n".equals(params.getString("is_new_pack_lpn"))) {
						throw new ClientConfirmException("is_new_pack_lpn", confirmMsg);
					}
				}
			}
		}
		// Refreshes online_chk_qty last, after all checks have passed.
		updateOnlineChkQty(params);
	}

	public void checkSelectBackMtrlRow(DataRow params) {
		// A pack selection arrives as a table; merging its first row puts lpn, mn_inc, lpn_id and
		// similar fields on params for the checks below.
		if (params.existsAndNotEmpty(PACK_MTRL_DT_TABLE)) {// 单据为成装LPN
			params.remove(SHOW_MTRL_DT_TABLE);// 把预览数据表删除，避免校验失败
			DataTable dsBackLpn = params.getObject(PACK_MTRL_DT_TABLE, DataTable.class);
			params.addAll(dsBackLpn.get(0));
		}

		// 检查是否进入退料确认 需要判断投料批次IQC检验状态
		DataRow checkParams = DataRowImpl.create();
		checkParams.setLong("mn_inc", params.getLong("mn_inc"));
		// Lookup mode 0L tolerates a missing QC row; only a row with in_qc_stat 1 blocks the
		// confirmation.
		DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", checkParams, 0L);
		if (bsMnLpnQcRow != null && 1 == bsMnLpnQcRow.getInt("in_qc_stat")) {
			String message = "";
			// 投料批号[{0}]IQC检验状态为[{1}]，不允许退料确认
			message = messageHelper.getAsFormat("wms.msg.1120", params.getString("lpn"),
					columnMapHelper.getColumnValueName("in_qc_stat", bsMnLpnQcRow.getInt("in_qc_stat")));
			throw new BusinessException(message);
		}

		// 检查不适用分析二维码的业务是否可退料 并且检查物料是否存在于wms_aux_mtrl中
		wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
		checkLpnByBadBackConfirm(params);
	}

	@Override
	public DataTable getPackMtrlDataTable(DataRow params) {
		// Every path either throws or returns at least one row, so callers get a non-empty table.
		checkHelper.checkParams(params, new String[] { "org_code", "pack_lpn", "wms_aux_code" },
				3L);
		String orgCode = params.getString("org_code");
		String packLpn = params.getString("pack_lpn");
		String wmsAuxCode = params.getString("wms_aux_code");

		String message = "";
		// 判断外LPN是否正确
		DataRow drLpnReg = new DataRowImpl();
		drLpnReg.setString("org_code", orgCode);
		drLpnReg.setString("lpn", packLpn);
		checkHelper.checkData("bs_lpn_reg", drLpnReg, 2561L);

		// 判断外LPN树中是否有对应的LPN
		DataRow drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
		if (drLpnTree == null) {
			message = messageHelper.getAsFormat("wms.msg.0615", packLpn);// 此外LPN没有对应的内LPN信息
			throw new BusinessException(message);
		}

		String queryExtlpn = "select 1 from wms_aux_lpn a where a.org_code =:org_code "
				+ "and a.wms_aux_code=:wms_aux_code "
				+ "and a.in_stock_chk='n' "
				+ "and a.ext_lpn=:lpn ";		
		// Overwrites lpn on params with the outer LPN so the two named queries below bind it.
		params.setString("lpn", packLpn);
		DataTable dsExtlpn = masterDaoHelper.select(queryExtlpn, params);
		// When the scanned value is not an outer LPN on this document, it is tried as an inner
		// LPN. No row at all gives wms.msg.0050, and an inner LPN that has an ext_lpn tells the
		// user to scan that outer code instead.
		if (dsExtlpn.isEmpty()) {
			String queryLpn = "select ext_lpn from wms_aux_lpn a where a.org_code =:org_code "
					+ "and a.wms_aux_code=:wms_aux_code "
					+ "and a.in_stock_chk='n' "
					+ "and a.lpn=:lpn ";
			
			DataRow drLpn = masterDaoHelper.selectOne(queryLpn, params);
			if(drLpn == null) {
				message = messageHelper.getAsFormat("wms.msg.0050");
				throw new BusinessException(message);
			}
			if (drLpn.existsAndNotEmpty("ext_lpn")) {
				// 请重新扫描外LPN条码[{0}]，当前无此LPN;有效外LPN条码是[{1}]，已在辅料开出库单[{2}]
				message = messageHelper.getAsFormat("wms.msg.1945", packLpn, drLpn.getString("ext_lpn"),
						drLpn.getString("ext_lpn"));
				throw new BusinessException(message);
			}
		}

		// 是否开启覆盖包装LPN功能扫描
		if (params.existsAndNotEmpty("ext_lpn")) {
			String extLpn = params.getString("ext_lpn");
			boolean isMessage = StringUtils.isNotBlank(extLpn) && params.existsAndNotEmpty("new_pack_lpn")
					&& !extLpn.equals(params.getString("new_pack_lpn"));
			if (isMessage) {
				String newPackLpn = params.getString("new_pack_lpn");
				message = messageHelper.getAsFormat("wms.msg.1394", packLpn, extLpn, newPackLpn);
				if (params.notExists(IS_NEW_PACK_LPN) || "n".equals(params.getString(IS_NEW_PACK_LPN))) {
					throw new ClientConfirmException(IS_NEW_PACK_LPN, message);
				}
			}
		}

		String queryMn = "select a.org_code,a.mn_inc,a.mtrl_code,a.lpn,a.online_chk_qty,a.online_chk_by,a.online_chk_date,a.lpn_id,\n"
				+ "b.mtrl_name,b.mtrl_desc,vi_created_name.created_name as online_chk_by_name\n"
				+ "from wms_aux_lpn a \n" 
				+ "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" 
				+ "  left join bs_mn_lpn bml on a.lpn_id = bml.lpn_id\n"
				+ "  left join vi_created_name on vi_created_name.user_code=a.online_chk_by\n"
				+ "where a.org_code=:org_code\n" 
				+ "  and a.wms_aux_code=:wms_aux_code\n" 
				+ "  and a.in_stock_chk='n'\n" 
				+ "  and a.ext_lpn=:lpn";

		// A fresh row limits the binds to org, document and outer LPN.
		DataRow queryParams = new DataRowImpl();
		queryParams.setString("org_code", orgCode);
		queryParams.setString("wms_aux_code", wmsAuxCode);
		queryParams.setString("lpn", packLpn);

		DataTable dsExt = masterDaoHelper.select(queryMn,queryParams);
		// Example: an inner LPN with no ext_lpn passes the check above, but this query still
		// filters on ext_lpn equal to that code, finds nothing and ends here with wms.msg.1098.
		if (dsExt.isEmpty()) {
			// 此LPN {0}状态为[{1}]，不允许操作本单据！
			message = messageHelper.getAsFormat("wms.msg.1098",packLpn,
					columnMapHelper.getColumnValueName("lpn_out_stat", 1));
			throw new BusinessException(message);
		}
		return dsExt;
	}

	/**
	 * 成装LPN、单LPN 找到此条码对应的单据
	 * @param params ["org_code","lpn_qrcode"]
	 * @return ["wms_aux_code"]
	 */
	public  DataRow scanLpnFindAux(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode" }, 3L);
		String orgCode = params.getString("org_code");
		String lpnQrcode = params.getString("lpn_qrcode");

		DataRow checkParams = DataRowImpl.create();
		// A separate row is used so getLpn sees only the barcode and org, and the caller's params
		// stay unchanged.
		checkParams.setString("lpn_qrcode", lpnQrcode);
		checkParams.setString("org_code", orgCode);
		String lpn = bsIdQrcodeService.getLpn(checkParams);

		// 判断LPN对应的LPN_TYPE
		DataRow checkLpnParams = DataRowImpl.create();
		checkLpnParams.setString("lpn", lpn);
		// The registration lookup binds only lpn and not org, so an outer LPN registered to
		// another org is found and rejected with wms.msg.1389.
		DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", checkLpnParams, 0l);

		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", orgCode);
		// 将在退货仓的LPN也查出，然后单独检查
		selParams.setString("in_stock_chk", "n");
		selParams.setString("alpn", lpn);
		// 检查外LPN
		if (drLpnReg != null && 2 == drLpnReg.getInt("lpn_type")) {
			if (!orgCode.equals(drLpnReg.getString("org_code"))) {
				// 此LPN[{0}]属于其他工厂[{1}]的成装LPN，请用户切换到该工厂再进行退料操作
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.1389", lpn, drLpnReg.getString("org_code")));
			}
		} else {
			// 检查单LPN
			DataRow bsLpnStockParams = DataRowImpl.create();
			bsLpnStockParams.setString("org_code", orgCode);
			bsLpnStockParams.setString("lpn", lpn);

			// Any code that is not a registered outer LPN must exist in bs_lpn_stock for this org.
			checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 37889L);
		}

		// The min() aggregate returns one row even when nothing matches, with a null code, so
		// emptiness must be tested on the wms_aux_code value rather than on the row.
		DataRow dataRow = getWmsAuxCode(selParams);
		if (dataRow == null || dataRow.notExistsOrIsEmpty("wms_aux_code")) {
			// 没有找到对应的成套出库单。可能的原因是：LPN[{0}]属于其他工厂[{1}]的成套出库单
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1390", lpn, orgCode));
		}
		return dataRow;
	}
	/**
	 * 检查用户输入的退料数量是否有效
	 * 
	 * @param params
	 *            ["org_code","wms_aux_code","mtrl_code","back_qty"]
	 */
	@Override
	public void checkInputBackQty(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "mtrl_code", "back_qty" },
				3L);

		String message = "";
		String mtrlCode = params.getString("mtrl_code");
		// 退料数量
		BigDecimal backQty = params.getNumeric("back_qty");

		// a.判断退料量是否大于0，不可出现负退料量；
		if (NumberUtils.lessEqual(backQty, BigDecimal.ZERO)) {
			// Zero or negative quantities are rejected; for example, back_qty 0 fails here before
			// any lookup.
			message = messageHelper.getAsFormat("common.column.value.greater.zero",
					checkHelper.getColumnNameAndValue(params, "back_qty"));
			throw new BusinessException(message);
		}

		// 根据wms_aux_code获取mn_code
		DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 81921L);
		String mnCode = drWmsAux.getString("mn_code");
		params.setString("mn_code", mnCode);

		// 退料数量以出库余额量为上限
		BigDecimal totalOutQty = BigDecimal.ZERO;
		// Remaining returnable quantity summed over the material's bs_mn_lpn rows for the
		// document's mn_code; rows 100-30 and 50-0 give 120.
		String querySql = "select sum(lpn_init_qty-bk_qty) sum from bs_mn_lpn where org_code=:org_code "
				+ "and mn_code=:mn_code " + "and mtrl_code=:mtrl_code";

		DataRow drQty = masterDaoHelper.selectOne(querySql, params);
		// SUM over no rows yields null, which is reported as undefined org, material and mn_code.
		if (drQty == null || drQty.notExistsOrIsEmpty("sum")) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(params, new String[] { "org_code", "mtrl_code", "mn_code" }));
		} else {
			totalOutQty = drQty.getNumeric("sum");

			if (NumberUtils.lessEqual(totalOutQty, BigDecimal.ZERO)) {
				// 物料[{0}]在此开出库单中没有退料余额量
				message = messageHelper.getAsFormat("wms.msg.1115", mtrlCode);
				throw new BusinessException(message);
			}

			// 根据mtrl_code获取数据
			DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
			// mg_type is put on params before the tip helper and checkStepScanBackQty read it.
			params.setInt("mg_type", drBsMtrl.getInt("mg_type"));

			// With the 120 above, back_qty 130 is rejected and 120 is accepted.
			if (NumberUtils.greater(backQty, totalOutQty)) {
				message = messageHelper.getAsFormat("wms.msg.1116",
						wmsBackCommonService.getLpnOrLotnoOrMtrlTip(params), backQty, mtrlCode, totalOutQty);
				throw new BusinessException(message);
			}

			// 判断退料数量是否等于线边仓条码对应数量
			boolean isMessage = params.existsAndNotEmpty("online_chk_qty")
					&& backQty.compareTo(params.getNumeric("online_chk_qty")) != 0;
			if (isMessage) {
				message = messageHelper.getAsFormat("wms.msg.1395",
						wmsBackLpnCommonService.getLpnOrLotnoOrMtrlTip(params), backQty,
						params.getNumeric("online_chk_qty"));
				if (params.notExists(IS_QTY_CONFIRM) || "n".equals(params.getString(IS_QTY_CONFIRM))) {
					throw new ClientConfirmException(IS_QTY_CONFIRM, message);
				}
			}

			// 成装LPN跟单LPN退料
			wmsBackLpnCommonService.checkStepScanBackQty(params);
		}
	}

	/**
	 * 保存退料时的信息
	 * 
	 * @param params
	 *            ["org_code","wms_aux_code","lpn_id","mn_inc","back_qty"]
	 */
	@MasterTransactional
	public void saveBadBackConfirm(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "lpn_id", "mn_inc", "back_qty" },
				3L);

		// 当前用户
		String curUser = requestHelper.getUser().getUserCode();

		// 当前时间
		Date curDate = masterDaoHelper.getServerDateTime();
		String orgCode = params.getString("org_code");
		String wmsAuxCode = params.getString("wms_aux_code");
		// 退货量
		BigDecimal backQty = params.getNumeric("back_qty");

		// 退货仓
		String storeCode = "";
		// The return store is the chosen bad_to_store_code, or else the store where the LPN's
		// stock row currently sits.
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			storeCode = params.getString("bad_to_store_code");
		} else {
			DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
			storeCode = drLpnStock.getString("store_code");
		}

		// 辅料出库单
		DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 81921L);
		// wms_aux_lpn数据
		DataRow drWmsAuxLpn = masterDaoHelper
				.selectOne("select * from wms_aux_lpn where org_code=:org_code and wms_aux_code=:wms_aux_code"
						+ " and lpn_id=:lpn_id", params);

		// The defect code stored on the LPN row feeds the bs_ng_item lookup, whose name is put on
		// params for the later save calls.
		params.setString("ng_item_code", drWmsAuxLpn.getString("ng_item_code"));
		// 不良缺陷
		DataRow drNgItem = checkHelper.checkData("bs_ng_item", params, 9L);
		params.setString("ng_item_name", drNgItem.getString("ng_item_name"));

		// 根据WMS_AUX里的mn_src_type字段判断是否是ims的Mo,值为2就是
		int mnSrcType = drWmsAux.getInt("mn_src_type");

		DataRow updateParams = new DataRowImpl();
		// The row's current values are recorded as old_ keys beside the new values; the wms_aux
		// update below builds its old_ keys the same way by hand.
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, drWmsAuxLpn,
				new String[] { "org_code", "lpn_id", "wms_aux_code", "seq", "store_code", "in_stock_chk", "lpn_qty",
						"in_stock_by", "in_stock_date", "ext_lpn" });
		// 覆盖外LPN回写数据
		updateParams.setObject("store_code", storeCode);
		// Marking 'y' is what later checks treat as already returned; lpn_qty becomes the
		// confirmed back quantity.
		updateParams.setObject("in_stock_chk", "y");
		updateParams.setObject("lpn_qty", backQty);
		updateParams.setObject("in_stock_by", curUser);
		updateParams.setObject("in_stock_date", curDate);

		if (params.existsAndNotEmpty("new_pack_lpn")) {
			updateParams.setObject("ext_lpn", params.getString("new_pack_lpn"));
		}
		// This row is updated before all document rows are read again below, so the current LPN
		// already counts as returned.
		masterDaoHelper.updateTable("wms_aux_lpn", updateParams);

		// wms主表信息
		DataRow updateWmsAux = new DataRowImpl();
		updateWmsAux.setObject("old_org_code", orgCode);
		updateWmsAux.setObject("old_wms_aux_code", wmsAuxCode);
		updateWmsAux.setObject("old_aux_stat", drWmsAux.getObject("aux_stat"));
		// 判断wms_aux_lpn是否全部退货,以确定单据状态
		DataTable dtWmsAuxLpn = masterDaoHelper
				.select("select * from wms_aux_lpn where org_code=:org_code and wms_aux_code=:wms_aux_code", params);

		// Example: three LPN rows, two already 'y', and this one now 'y' gives all 'y', so the
		// document moves to status 5 with close user and date.
		boolean isAllMatch = dtWmsAuxLpn.stream().allMatch(dataRow -> "y".equals(dataRow.getString("in_stock_chk")));
		if (isAllMatch) {
			updateWmsAux.setObject("aux_stat", 5);
			updateWmsAux.setObject("close_by", curUser);
			updateWmsAux.setObject("close_date", curDate);
			updateWmsAux.setObject("old_close_by", drWmsAux.getObject("close_by"));
			updateWmsAux.setObject("old_close_date", drWmsAux.getObject("close_date"));
		}

		// 判断是否有一物料还未退回，若是就将状态更新为出库中
		boolean isAnyMatch = dtWmsAuxLpn.stream().anyMatch(
				dataRow -> "n".equals(dataRow.getString("in_stock_chk")) && 3 == drWmsAux.getInt("aux_stat"));
		if (isAnyMatch) {
			updateWmsAux.setObject("aux_stat", 4);
		}

		// 单据状态有变化时更新主表并插入日志
		if (isAllMatch || isAnyMatch) {
			masterDaoHelper.updateTable("wms_aux", updateWmsAux);

			DataRow drMnLpn = checkHelper.checkData("bs_mn_lpn", params, 1L);
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", orgCode);
			bsLogDto.getBody().setString("evt_code", "EVT_WMS00057");
			bsLogDto.getBody().setString("doc_code", drMnLpn.getString("mn_code"));
			// An MO-sourced document (mn_src_type 2) is logged with doc_src_type 3, and any other
			// source with 2.
			if (2 == mnSrcType) {
				bsLogDto.getBody().setInt("doc_src_type", 3);
			} else {
				bsLogDto.getBody().setInt("doc_src_type", 2);
			}
			DataRow otherRow = bsLogDto.add("wms_aux");
			otherRow.addAll(updateWmsAux);
			// 插入日志
			bsService.insertBsDocLog(bsLogDto);
		}
		params.setString("evt_code", "EVT_WMS00057");
		params.setString("aevt_code", "EVT_WMS00057");

		// The document code becomes the reference transaction code unless the caller supplied one.
		if (params.existsAndNotEmpty("wms_aux_code") && params.notExistsOrIsEmpty("ref_trx_code")) {
			params.setString("ref_trx_code", params.getString("wms_aux_code"));
		}

		// 判断是否是ims开出库
		if (isNotImsMo(params)) {
			wmsBackMtrlNotImsByLpnService.saveNotImsBackAndApi(params, 37);
		} else {
			
			// 设置库存所需的注解数据：mn_src_type = 2 时出库类型为44
			if (2 == mnSrcType) {
				params.setInt("opt_src_type", 44);
			} else {
				params.setInt("opt_src_type", 21);
			}
			
			// ext_lpn is the replacement outer LPN if given, else the value stored on this LPN's
			// row from the table read above.
			if (params.existsAndNotEmpty("new_pack_lpn")) {
				params.setString("ext_lpn", params.getString("new_pack_lpn"));
			} else {
				Optional<DataRowImpl> auxLpnOpt = dtWmsAuxLpn.stream()
						.filter(e -> e.getString("lpn_id").equals(params.getString("lpn_id"))).findFirst();
				if (auxLpnOpt.isPresent()) {
					params.setString("ext_lpn", auxLpnOpt.get().getString("ext_lpn"));
				}
			}
			wmsBackLpnCommonService.saveByLpnAndApi(params, 37);
		}
	}

	/**
	 * 查询辅料成套出库明细数据(预览表单数据)
	 * @param params ["org_code","wms_aux_code"]
	 * @return ["mtrl_code","mtrl_name","mtrl_desc","online_chk_qty","wms_lpn_cn"]
	 */
	@Override
	public DataTable showAuxMtrlDtTable(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code" }, 3L);
		String orgCode = params.getString("org_code");
		String userCode = requestHelper.getUser().getUserCode();

		// Groups not-yet-returned LPN rows by material, summing online_chk_qty and counting LPNs,
		// and keeps only bs_mtrl rows with mg_type 1.
		String query = "select a.*,b.mtrl_name,b.mtrl_desc \n" + "from ( \n"
				+ "select mtrl_code,sum(online_chk_qty) online_chk_qty,count(1) wms_lpn_cn \n" + "from wms_aux_lpn \n"
				+ "where org_code=:org_code \n" + "    and wms_aux_code=:wms_aux_code \n" + "    and in_stock_chk='n' \n"
				+ "group by mtrl_code \n" + ") a \n"
				+ "  inner join bs_mtrl b on b.org_code=:org_code and a.mtrl_code=b.mtrl_code \n" + "where b.mg_type =1 "
				+ "\n";

		DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode).setString("auser_code", userCode)
				.setObject("auser_ctl_item", 4);
		// When per-user material control applies, only materials whose user_ctl_range list
		// contains 4 are kept.
		boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
		if (isHasMtrlPower) {
			// Wrapping the list in commas matches 4 only as a whole item: "2,4" becomes ",2,4,"
			// and matches, while "14" becomes ",14," and does not.
			query += " and exists(select 1 from bs_mtrl_user x1 \n"
					+ " where x1.org_code=b.org_code and x1.mtrl_code=b.mtrl_code \n"
					+ " and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,4,%') \n";
			// user_code is bound only when the clause that uses it is appended.
			params.setString("user_code", userCode);
		}
		query += " order by a.mtrl_code ";
		return masterDaoHelper.select(query, params);
	}
	
	private DataRow getWmsAuxCode(DataRow params) {
		// Only documents with handover_type 1 in status 3 or 4 are searched; if the LPN is on
		// several, min() picks the lowest document code.
		String query = "select min(a.wms_aux_code) as wms_aux_code from wms_aux_lpn a\n" + "inner join wms_aux b on a.org_code = b.org_code and a.wms_aux_code = b.wms_aux_code\n"
				+ "where b.org_code =:org_code\n" + "and b.handover_type = 1\n" + "and b.aux_stat in (3, 4)\n"
				+ "and a.in_stock_chk =:in_stock_chk\n" + "and a.lpn =:alpn";
		return masterDaoHelper.selectOne(query, params);
	}
	
	/**
	 * 更新线边仓,退货仓（同一辅料成套出库单可能会收到不同批次物料）
	 * 
	 * @param params
	 *            ["org_code","wms_aux_code","mtrl_code"]
	 */
	private void updateOnlineChkQty(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "mtrl_code" },
				3L);

		// Runs only when the caller sent online_chk_qty, and replaces it with the sum over all the
		// material's rows on the document, whatever their in_stock_chk; rows of 5 and 7 give 12.
		if (params.existsAndNotEmpty("online_chk_qty")) {
			// 更新线边仓
			String onlineChkQtySql = "select sum(online_chk_qty) online_chk_qty \n"
					+ "from wms_aux_lpn \n"
					+ "where org_code=:org_code and wms_aux_code=:wms_aux_code and mtrl_code=:mtrl_code";

			DataRow drOnlineChkQty = masterDaoHelper.selectOne(onlineChkQtySql, params);
			if (drOnlineChkQty != null) {
				params.setNumeric("online_chk_qty", drOnlineChkQty.getNumeric("online_chk_qty"));
			}
		}
	}
}
