/*
 * Acts as one entry point for SMT material loading. Each public method checks that the required
 * keys are present in the incoming DataRow and loads the rows it needs, such as bs_lpn_stock,
 * bs_mtrl, bs_mo_mtrlloc and bs_mn_lpn. It then builds the parameter row that a specific feeding
 * service expects and hands off to that service. Simulated first feeding, fill-up with a
 * replacement barcode, tray, hand-put and PCB feeding each have a validation step that returns
 * what the scan resolved, and a save step. reloadFeeding picks one of these paths from the
 * material's mtrl_spcl and the position type. Two further helpers check a split barcode's
 * quantities before listing the barcodes under it, and derive the is_ld_qc flag from a phase
 * parameter.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Holds no request state of its own: every method builds fresh DataRows, so concurrent calls share
 * only the injected services and the inherited helpers (checkHelper, masterDaoHelper,
 * messageHelper).
 */
public class SmtMaterialCommonService extends BaseService {

	@Lazy
	@Autowired
	private SmtFirstFeedingService smtFirstFeedingService;

	@Lazy
	@Autowired
	private SmtMtrlFillUpService smtMtrlFillUpService;

	/**
	 * Supplies the barcode-tree recursion used by validateAndGetSnList and the stock lookup used
	 * by getIsLdQcByPrm.
	 */
	@Autowired
	private SmtInternalService smtInternalService;

	@Lazy
	@Autowired
	private SmtTrayFeedingService smtTrayFeedingService;

	@Lazy
	@Autowired
	private SmtHandPutFeedingService smtHandPutFeedingService;

	@Lazy
	@Autowired
	private SmtPcbFeedingService smtPcbFeedingService;

	@Lazy
	@Autowired
	private SmtFirstAutoFeedingService smtFirstAutoFeedingService;

	/**
	 * Used only when a tray or hand-put save arrives without an m3 row, to fetch that row by
	 * lpn_id.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Read only by getIsLdQcByPrm, for the phase parameter mesp0002.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	// 模拟上料，校验条码
	public DataRow smtFirstFeedingValidateLpn(DataRow params) {

		// sku_code and is_validate_binded_feeder are optional and so are not in this list;
		// sku_code stays null when absent.
		String[] param_arr = { "org_code", "pl_code", "mo_code", "lpn_id", "dev_code", "sub_code", "pos_code" };

		checkHelper.checkParams(params, param_arr, 5L);

		String orgCode = params.getString("org_code");
		String lpnId = params.getString("lpn_id");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		String posCode = params.getString("pos_code");

		String skuCode = null;
		if (params.existsAndNotEmpty("sku_code")) {
			skuCode = params.getString("sku_code");
		}
		// Binded-feeder validation is on unless the caller sends a non-empty value for
		// is_validate_binded_feeder.
		String isValidateBindedFeeder = "y";
		if (params.existsAndNotEmpty("is_validate_binded_feeder")) {
			isValidateBindedFeeder = params.getString("is_validate_binded_feeder");
		}

		// One scratch row p is reused for every lookup in this method, so it is cleared before
		// each set of keys to stop earlier keys leaking into the next query.
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		// The scanned barcode is resolved through bs_lpn_stock by lpn_id; its mtrl_code then
		// selects the bs_mtrl row, so the material is taken from stock and not from the request.
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);
		String mtrlCode = bsMtrlRow.getString("mtrl_code");

		// A planned location for this exact position and material may not exist; the result can be
		// null, and that case is handled when the detail row is built.
		String sql = "select * from bs_mo_mtrlloc \n"
				+ " where org_code=:org_code and mo_code=:mo_code \n"
				+ " and dev_code=:dev_code and sub_code=:sub_code \n"
				+ " and pos_code=:pos_code and mtrl_code=:mtrl_code ";
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("mtrl_code", mtrlCode);
		DataRow bsMtrllocRow = masterDaoHelper.selectOne(sql, p);

		// p now becomes the argument for the first-feeding service: every request key, plus the
		// stock row's lpn as lpn_qrcode, with scan_feeder_code_to_feeding forced to "n".
		p.clear();
		p.addAll(params);
		p.setString("lpn_qrcode", bsLpnStockRow.getString("lpn"));
		p.setString("scan_feeder_code_to_feeding", "n");

		DataRow slTableRow = DataRowImpl.create();
		// The detail row starts from the planned location when one was found. The request's line,
		// order, device, sub and position values are then written over it, so the row always
		// describes the position that was scanned, even with no plan.
		if (null != bsMtrllocRow) {
			slTableRow.addAll(bsMtrllocRow);
		}

		slTableRow.setObject("pl_code", plCode);
		slTableRow.setObject("mo_code", moCode);
		slTableRow.setObject("dev_code", devCode);
		slTableRow.setObject("sub_code", subCode);
		slTableRow.setObject("pos_code", posCode);
		slTableRow.setObject("sku_code", skuCode);
		// Material code, name and description come from bs_mtrl and are copied last, so they
		// override any values taken from the location row.
		BsUtils.copyNotBlankValue(bsMtrlRow, slTableRow, new String[] { "mtrl_code", "mtrl_name", "mtrl_desc" });

		DataTable slTable = new DataTable();
		slTable.add((DataRowImpl) slTableRow);

		// The same one-row table is placed under both detail keys the service may read.
		p.setObject("pos_code_details_rows", slTable);
		p.setObject("pos_code_details_data_table", slTable);
		p.setObject("is_validate_binded_feeder", isValidateBindedFeeder);

		// The result below is read back out of p after this call, so whatever validateLpn writes
		// into p (lpn, is_share, unused_flag, lpn_last_bs_mn_lpn_row) reaches the caller.
		smtFirstFeedingService.validateLpn(p);

		DataRow r = DataRowImpl.create();
		r.addAll(p);
		r.setString("lpn_id", p.getString("lpn_id"));
		r.setString("lpn", p.getString("lpn"));

		// The last bs_mn_lpn row is renamed to bs_mn_lpn_row in the result.
		r.setObject("bs_mn_lpn_row", p.getObject("lpn_last_bs_mn_lpn_row"));
		r.setString("is_share", p.getString("is_share"));
		r.setString("unused_flag", p.getString("unused_flag"));

		return r;
	}

	// 模拟上料方法，单个上料
	public void smtFirstFeedingSaveSingle(DataRow params) {

		// mn_inc identifies the bs_mn_lpn row, while the order, device, sub, position and material
		// keys must match one bs_mo_mtrlloc row.
		String[] param_list = { "org_code", "opt_src_type", "evt_code", "mn_inc", "lpn_id", "mo_code", "dev_code",
				"sub_code", "pos_code", "mtrl_code" };

		checkHelper.checkParams(params, param_list, 5L);

		String orgCode = params.getString("org_code");
		long mnInc = params.getLong("mn_inc");
		String lpnId = params.getString("lpn_id");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		String posCode = params.getString("pos_code");
		String mtrlCode = params.getString("mtrl_code");
		// is_ld_qc and bs_mo_before_row are optional; when absent they are passed on as null.
		String isLdQc = params.existsAndNotEmpty("is_ld_qc") ? params.getString("is_ld_qc") : null;

		DataRow bsMoBeforeRow = null;
		if (params.existsAndNotEmpty("bs_mo_before_row")) {
			bsMoBeforeRow = params.getObject("bs_mo_before_row", DataRow.class);
		}

		DataRow p = DataRowImpl.create();

		p.clear();
		p.setString("org_code", orgCode);
		p.setLong("mn_inc", mnInc);
		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// Only confirms that the work order exists; the row is not kept.
		checkHelper.checkData("bs_mo", p, 5L);

		p.clear();
		String sql = "select * from bs_mo_mtrlloc \n"
				+ " where org_code=:org_code and mo_code=:mo_code \n"
				+ " and dev_code=:dev_code and sub_code=:sub_code \n"
				+ " and pos_code=:pos_code and mtrl_code=:mtrl_code ";
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("mtrl_code", mtrlCode);
		DataRow bsMoMtrllocRow = masterDaoHelper.selectOne(sql, p);
		// Feeding is refused with smt.msg.0748 when the order has no location for this device,
		// sub, position and material combination.
		if (null == bsMoMtrllocRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0748", moCode, devCode, subCode, posCode, mtrlCode);
			throw new BusinessException(msg);
		}

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);

		// Only mtrl_spcl 1 loads the device model row (bs_dev gives dmd_code, which selects
		// bs_dev_md_smt); for every other value bs_dev_md_smt_row is passed as null.
		int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");

		DataRow bsDevMdSmtRow = null;
		if (mtrlSpcl == 1) {
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("dev_code", bsMoMtrllocRow.getString("dev_code"));
			DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 5L);

			String dmdCode = bsDevRow.getString("dmd_code");

			p.clear();
			p.setString("org_code", orgCode);
			p.setString("dmd_code", dmdCode);
			bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 0L);
		}

		// The scan row is assembled from the bs_mn_lpn columns listed, then the material's name
		// and description, then the whole location row. The explicit sets that follow make
		// bs_mtrl's code, name and description, the request's lpn_id and is_ld_qc the final
		// values.
		DataRow scanLpnRow = DataRowImpl.create();
		scanLpnRow.addAll(bsMnLpnRow, new String[] { "mn_inc", "lpn", "is_rcv", "is_out_qc", "rcv_by", "rcv_date" });
		scanLpnRow.addAll(bsMtrlRow, new String[] { "mtrl_name", "mtrl_desc" });
		scanLpnRow.addAll(bsMoMtrllocRow);
		scanLpnRow.setObject("mtrl_code", bsMtrlRow.getString("mtrl_code"));
		scanLpnRow.setObject("mtrl_name", bsMtrlRow.getString("mtrl_name"));
		scanLpnRow.setObject("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
		scanLpnRow.setObject("lpn_id", lpnId);
		scanLpnRow.setObject("is_ld_qc", isLdQc);

		// Feeder binding fields are copied only when the caller supplied them, so missing ones
		// stay absent from the scan row instead of being set to null.
		if (params.existsAndNotEmpty("feeder_code")) {
			scanLpnRow.setObject("feeder_code", params.getObject("feeder_code"));
		}
		if (params.existsAndNotEmpty("is_bind")) {
			scanLpnRow.setObject("is_bind", params.getObject("is_bind"));
		}
		if (params.existsAndNotEmpty("bind_by")) {
			scanLpnRow.setObject("bind_by", params.getObject("bind_by"));
		}
		if (params.existsAndNotEmpty("bind_date")) {
			scanLpnRow.setObject("bind_date", params.getObject("bind_date"));
		}

		// From the request only org_code, opt_src_type and evt_code are forwarded as-is;
		// everything else reaches the service through the prepared rows or the optional keys
		// below.
		DataRow invokParam = DataRowImpl.create();
		invokParam.addAll(params, new String[] { "org_code", "opt_src_type", "evt_code" });

		invokParam.setObject("bs_mo_before_row", bsMoBeforeRow);
		invokParam.setObject("is_ld_qc", isLdQc);
		invokParam.setObject("scan_lpn_row", scanLpnRow);
		invokParam.setObject("bs_mn_lpn_row", bsMnLpnRow);
		invokParam.setObject("bs_dev_md_smt_row", bsDevMdSmtRow);
		if (params.existsAndNotEmpty("check_tf_stat")) {
			invokParam.setObject("check_tf_stat", params.getObject("check_tf_stat"));
		}
		if (params.existsAndNotEmpty("remark")) {
			invokParam.setObject("remark", params.getObject("remark"));
		}
		if (params.existsAndNotEmpty("enable_lpn_mixed")) {
			invokParam.setObject("enable_lpn_mixed", params.getObject("enable_lpn_mixed"));
		}

		smtFirstFeedingService.saveSingle(invokParam);
	}

	// 模拟上料方法，批量上料
	@MasterTransactional
	public void smtFirstFeedingSaveBatch(DataRow params) {

		// Each sl_row_list entry is expected to carry pos_code, mtrl_code, mn_inc and lpn_id, plus
		// optional is_ld_qc and feeder binding fields.
		String[] param_list = { "org_code", "opt_src_type", "evt_code", "pl_code", "mo_code", "dev_code", "sub_code",
				"sl_row_list" };
		checkHelper.checkParams(params, param_list, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		List<DataRow> slRowList = (List<DataRow>) params.getObject("sl_row_list", List.class);
		String invokeSmtRemovePreSl = "y";
		if (params.existsAndNotEmpty("invoke_smt_remove_pre_sl")) {
			invokeSmtRemovePreSl = params.getString("invoke_smt_remove_pre_sl");
		}

		DataRow p = DataRowImpl.create();

		// All bs_mn_lpn and location rows are fetched in two IN queries, and each list row is then
		// matched in memory. For example, rows (pos A, M1, mn_inc 10) and (pos B, M2, mn_inc 11)
		// cause one query for mn_inc 10 and 11 and one for positions A and B.
		List<Long> mnIncList = slRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toList());

		String sql = "select mn_inc,lpn_id,lpn,mtrl_code,is_rcv,is_out_qc,rcv_by,rcv_date  from bs_mn_lpn \n"
				+ " where org_code=:org_code and mn_inc in (:mn_inc_list)";

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mn_inc_list", mnIncList);
		DataTable bsMnLpnTable = masterDaoHelper.select(sql, p);

		List<String> posCodeList = slRowList.stream().map(x -> x.getString("pos_code")).collect(Collectors.toList());

		// The location query filters only on position; the material is matched per row in the loop
		// below.
		sql = "select * from bs_mo_mtrlloc \n"
				+ " where org_code=:org_code and mo_code=:mo_code \n"
				+ " and dev_code=:dev_code and sub_code=:sub_code \n"
				+ " and pos_code in (:pos_code_list) ";

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code_list", posCodeList);

		DataTable bsMtrllocTable = masterDaoHelper.select(sql, p);

		DataTable scanLpnRowTable = new DataTable();

		// Every list row must match both a location (same pos_code and mtrl_code) and a bs_mn_lpn
		// row (same mn_inc), otherwise a BusinessException stops the batch before anything is
		// handed to the service.
		for (DataRow slRow : slRowList) {

			DataRow scanLpnRow = DataRowImpl.create();

			String currentPosCode = slRow.getString("pos_code");
			String currentMtrlCode = slRow.getString("mtrl_code");
			long currentMnInc = slRow.getLong("mn_inc");

			// If several location rows share a position and material, the first one returned is
			// used.
			Optional<DataRowImpl> mtrllocFindFirst = bsMtrllocTable.stream()
					.filter(x -> StringUtils.equals(x.getString("pos_code"), currentPosCode)
							&& StringUtils.equals(x.getString("mtrl_code"), currentMtrlCode))
					.findFirst();

			if (!mtrllocFindFirst.isPresent()) {
				String msg = messageHelper.getAsFormat("smt.msg.0748", moCode, devCode, subCode, currentPosCode,
						currentMtrlCode);
				throw new BusinessException(msg);
			}

			Optional<DataRowImpl> bsMnLpnFindFirst = bsMnLpnTable.stream()
					.filter(x -> x.getLong("mn_inc") == currentMnInc).findFirst();

			if (!bsMnLpnFindFirst.isPresent()) {
				String mnIncName = messageHelper.getColumn("mn_inc");
				// The message names the mn_inc column label, the missing value and the
				// organization.
				String msg = messageHelper.getAsFormat("common.undefined.with.org", mnIncName, currentMnInc, orgCode);
				throw new BusinessException(msg);
			}

			DataRow mtrllocRow = mtrllocFindFirst.get();
			DataRow bsMnLpnRow = bsMnLpnFindFirst.get();

			// Copy order decides precedence: location row first, then the listed bs_mn_lpn
			// columns, then lpn_id and mtrl_code from the list row.
			scanLpnRow.addAll(mtrllocRow);

			scanLpnRow.addAll(bsMnLpnRow, new String[] { "mn_inc", "lpn", "is_rcv", "is_out_qc", "rcv_by", "rcv_date" });

			scanLpnRow.addAll(slRow, new String[] { "lpn_id", "mtrl_code" });

			if (slRow.existsAndNotEmpty("is_ld_qc")) {
				scanLpnRow.setObject("is_ld_qc", slRow.getObject("is_ld_qc"));
			}

			if (slRow.existsAndNotEmpty("feeder_code")) {
				scanLpnRow.setObject("feeder_code", slRow.getObject("feeder_code"));
			}

			if (slRow.existsAndNotEmpty("is_bind")) {
				scanLpnRow.setObject("is_bind", slRow.getObject("is_bind"));
			}

			if (slRow.existsAndNotEmpty("bind_by")) {
				scanLpnRow.setObject("bind_by", slRow.getObject("bind_by"));
			}

			if (slRow.existsAndNotEmpty("bind_date")) {
				scanLpnRow.setObject("bind_date", slRow.getObject("bind_date"));
			}

			scanLpnRowTable.add((DataRowImpl) scanLpnRow);
		}

		// Only the header keys listed, the built detail table and the optional flags are passed to
		// save; sl_row_list itself is not forwarded.
		p.clear();
		p.addAll(params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code", "opt_src_type",
				"evt_code" });
		p.setObject("pos_code_details_data_table", scanLpnRowTable);
		if (params.existsAndNotEmpty("invoke_smt_remove_pre_sl")) {
			p.setObject("invoke_smt_remove_pre_sl", params.getObject("invoke_smt_remove_pre_sl"));
		}
		if (params.existsAndNotEmpty("remark")) {
			p.setObject("remark", params.getObject("remark"));
		}
		if (params.existsAndNotEmpty("enable_lpn_mixed")) {
			p.setObject("enable_lpn_mixed", params.getObject("enable_lpn_mixed"));
		}

		smtFirstFeedingService.save(p);
	}

	// 备料补料，校验新条码
	public DataRow smtMtrlFillUpValidateNewLpn(DataRow params) {

		// old_lpn_mn_inc is the bs_mn_lpn key of the barcode being replaced; new_lpn is the
		// scanned replacement text.
		String[] param_list = { "org_code", "pl_code", "mo_code", "dev_code", "sub_code", "pos_code", "new_lpn",
				"old_lpn_mn_inc" };
		checkHelper.checkParams(params, param_list, 5L);

		String orgCode = params.getString("org_code");
		long oldLpnMnInc = params.getLong("old_lpn_mn_inc");
		String newLpn = params.getString("new_lpn");

		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mn_inc", oldLpnMnInc);
		// The old barcode's text is taken from its bs_mn_lpn row, not from the request.
		DataRow oldLpnBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		String oldLpn = oldLpnBsMnLpnRow.getString("lpn");

		DataRow invokeParams = DataRowImpl.create();
		// The position row always carries sku_code, set to null when the request has none.
		DataRow slPosCodeRow = DataRowImpl.create();
		slPosCodeRow.addAll(params, new String[] { "pl_code", "mo_code", "dev_code", "sub_code", "pos_code" });
		if (params.existsAndNotEmpty("sku_code")) {
			slPosCodeRow.setObject("sku_code", params.getObject("sku_code"));
		} else {
			slPosCodeRow.setNull("sku_code");
		}
		// All request keys are copied first, so the explicit values set after them take
		// precedence.
		invokeParams.addAll(params);
		invokeParams.setObject("org_code", orgCode);
		invokeParams.setObject("old_lpn", oldLpn);
		invokeParams.setObject("new_lpn_qrcode", newLpn);
		invokeParams.setObject("old_lpn_bs_mn_lpn_row", oldLpnBsMnLpnRow);
		invokeParams.setObject("selected_sl_pos_code_row", slPosCodeRow);

		// Both validations receive the same row, so anything the first one writes into it is
		// visible to the second; only the second call's result is returned.
		smtMtrlFillUpService.validateNewLpn(invokeParams);

		DataRow r = smtMtrlFillUpService.validateWithDiffLpnMpStat(invokeParams);

		return r;
	}

	// 备料补料，保存
	public void smtMtrlFillUpSave(DataRow params) {

		// Both barcodes are given twice, as text (old_lpn, new_lpn) and as bs_mn_lpn keys
		// (old_lpn_bs_mn_inc, new_lpn_bs_mn_inc).
		String[] param_list = { "org_code", "old_lpn", "old_lpn_bs_mn_inc", "new_lpn", "new_lpn_bs_mn_inc", "pl_code",
				"mo_code", "dev_code", "sub_code", "pos_code" };
		checkHelper.checkParams(params, param_list, 5L);

		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		String posCode = params.getString("pos_code");

		long oldLpnBsMnInc = params.getLong("old_lpn_bs_mn_inc");
		long newLpnBsMnInc = params.getLong("new_lpn_bs_mn_inc");

		String feederCode = params.existsAndNotEmpty("feeder_code") ? params.getString("feeder_code") : null;
		String skuCode = params.existsAndNotEmpty("sku_code") ? params.getString("sku_code") : null;

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mn_inc", oldLpnBsMnInc);
		// Both bs_mn_lpn rows are loaded by mn_inc and passed to the service whole.
		DataRow oldBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mn_inc", newLpnBsMnInc);
		DataRow newBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);

		DataRow selectedSlPoscodeRow = DataRowImpl.create();
		selectedSlPoscodeRow.setObject("pl_code", plCode);
		selectedSlPoscodeRow.setObject("mo_code", moCode);
		selectedSlPoscodeRow.setObject("dev_code", devCode);
		selectedSlPoscodeRow.setObject("sub_code", subCode);
		selectedSlPoscodeRow.setObject("pos_code", posCode);
		selectedSlPoscodeRow.setObject("sku_code", skuCode);
		// is_ld_qc is always present on the position row, null when the request lacks it.
		if (params.existsAndNotEmpty("is_ld_qc")) {
			selectedSlPoscodeRow.setObject("is_ld_qc", params.getObject("is_ld_qc"));
		} else {
			selectedSlPoscodeRow.setNull("is_ld_qc");
		}

		// sfsl becomes "y" only when a non-empty feeder_code was sent; feeder_code itself is
		// passed on even when it is null.
		String sfsl = "n";
		if (StringUtils.isNotEmpty(feederCode)) {
			sfsl = "y";
		}

		// From the request only org_code, old_lpn and new_lpn are copied directly; the rest comes
		// from the prepared rows.
		p.clear();
		p.addAll(params, new String[] { "org_code", "old_lpn", "new_lpn" });
		p.setObject("old_lpn_bs_mn_lpn_row", oldBsMnLpnRow);
		p.setObject("new_lpn_bs_mn_lpn_row", newBsMnLpnRow);
		p.setObject("selected_sl_pos_code_row", selectedSlPoscodeRow);
		p.setObject("sfsl", sfsl);
		p.setObject("feeder_code", feederCode);

		smtMtrlFillUpService.save(p);
	}

	// 验证拆包条码，获取该条码拆包后的最下层的条码
	public List<String> validateAndGetSnList(BigDecimal qty, DataRow lpnBsMnLpnRow, String sourceMsg) {

		lpnBsMnLpnRow.getString("org_code");
		long mnInc = lpnBsMnLpnRow.getLong("mn_inc");
		String extLpn = lpnBsMnLpnRow.getString("lpn");

		// The quantity check compares the barcode's initial quantity, its remaining quantity and
		// the requested qty.
		BigDecimal lpnInitQty = lpnBsMnLpnRow.getNumeric("lpn_init_qty");
		BigDecimal remainQty = lpnBsMnLpnRow.getNumeric("remain_qty");

		// Checks whether this barcode has entries beneath it in bs_mn_sn_tree.
		String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";

		DataRow p = DataRowImpl.create();

		p.setObject("mn_inc", mnInc);
		p.setObject("ext_lpn", extLpn);

		Boolean hasSn = masterDaoHelper.hasData(sql, p);

		// qtyEqInitQtyBool is true only when nothing has been used and qty equals the initial
		// quantity. With initial 100: remaining 100 and qty 100 passes; remaining 80 fails;
		// remaining 100 but qty 50 fails. So a barcode with tree entries can only be taken whole
		// and unused.
		boolean initQtyEqRemainQtyBool = NumberUtils.equal(lpnInitQty, remainQty);
		boolean qtyEqInitQtyBool = initQtyEqRemainQtyBool ? NumberUtils.equal(qty, lpnInitQty) : initQtyEqRemainQtyBool;

		// The message includes the barcode, the requested and initial quantities, and the caller's
		// sourceMsg. A barcode without tree entries skips this check whatever its quantities.
		if (hasSn && (!initQtyEqRemainQtyBool || (initQtyEqRemainQtyBool && !qtyEqInitQtyBool))) {

			String errMsg = messageHelper.getAsFormat("smt.msg.1310", extLpn, qty, lpnInitQty, sourceMsg);
			throw new BusinessException(errMsg);
		}

		List<DataRow> resultRowList = new ArrayList<DataRow>();

		// The recursion appends rows to resultRowList; only their lpn values are returned, in the
		// order added.
		smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, extLpn, resultRowList);

		return resultRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
	}

	/**
	 * Re-feeds the old barcode through the path matching the material and position. mtrl_spcl 4
	 * goes to PCB feeding. mtrl_spcl 1 goes to tray feeding for pos_type 2, fill-up with new_lpn
	 * for 1 or 3, and hand-put for 4. Any other combination does nothing.
	 */
	public void reloadFeeding(DataRow params) {

		String[] param_list1 = { "org_code", "mo_code", "pl_code", "old_lpn", "mtrl_code", "pos_type" };
		checkHelper.checkDataRow(params, param_list1, 3L);

		String[] param_list2 = { "dev_code", "sub_code", "pos_code", "old_lpn_bs_mn_inc", "new_lpn",
				"new_lpn_bs_mn_inc" };
		checkHelper.checkDataRow(params, param_list2, 1L);

		int posType = params.getInt("pos_type");

		DataRow mtrlParam = DataRowImpl.create();
		mtrlParam.setString("org_code", params.getString("org_code"));
		mtrlParam.setString("mtrl_code", params.getString("mtrl_code"));

		DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);

		DataRow feedParams = DataRowImpl.create();

		// opt_src_type is forwarded to every path when supplied.
		if (params.existsAndNotEmpty("opt_src_type")) {
			feedParams.setObject("opt_src_type", params.getObject("opt_src_type"));
		}

		if (4 == bsMtrl.getInt("mtrl_spcl")) {

			feedParams.setObject("org_code", params.getObject("org_code"));
			feedParams.setObject("mo_code", params.getObject("mo_code"));
			feedParams.setObject("pl_code", params.getObject("pl_code"));
			// The old barcode is re-scanned as lpn_qrcode; new_lpn is used only on the fill-up
			// path.
			feedParams.setObject("lpn_qrcode", params.getObject("old_lpn"));

			DataRow result = smtPcbFeedingValidateLpn(feedParams);

			DataRow m3 = result.getObject("m3", DataRow.class);

			feedParams.setObject("m3", m3);

			// Load quantity defaults to the scan's remaining quantity unless ld_qty is sent. For
			// example, a remaining 300 with no ld_qty loads 300, while ld_qty 120 loads 120.
			BigDecimal ldQty = m3.getNumeric("remain_qty");

			if (params.existsAndNotEmpty("ld_qty")) {
				ldQty = params.getNumeric("ld_qty");
			}

			feedParams.setObject("ld_qty", ldQty);

			// The validate methods always return is_ld_qc as null, so null is what is forwarded
			// here.
			feedParams.setObject("is_ld_qc", result.getObject("is_ld_qc"));

			smtPcbFeedingSave(feedParams);
		}

		else if (1 == bsMtrl.getInt("mtrl_spcl")) {

			if (posType == 2) {

				feedParams.setObject("org_code", params.getObject("org_code"));
				feedParams.setObject("mo_code", params.getObject("mo_code"));
				feedParams.setObject("pl_code", params.getObject("pl_code"));
				feedParams.setObject("dev_code", params.getObject("dev_code"));
				feedParams.setObject("lpn_qrcode", params.getObject("old_lpn"));

				DataRow result = smtTrayFeedingValidateLpn(feedParams);

				DataRow m3 = result.getObject("m3", DataRow.class);

				feedParams.setObject("m3", m3);

				BigDecimal ldQty = m3.getNumeric("remain_qty");

				if (params.existsAndNotEmpty("ld_qty")) {
					ldQty = params.getNumeric("ld_qty");
				}

				feedParams.setObject("ld_qty", ldQty);

				// pos_code is added only after validation, since the tray save requires it and the
				// validation does not.
				feedParams.setObject("pos_code", params.getObject("pos_code"));

				feedParams.setObject("is_ld_qc", result.getObject("is_ld_qc"));

				smtTrayFeedingSave(feedParams);
			}

			else if (posType == 1 || posType == 3) {

				// Fill-up needs no prior validation here: the old and new barcode keys and the
				// position keys go straight to smtMtrlFillUpSave.
				feedParams.setObject("org_code", params.getObject("org_code"));
				feedParams.setObject("old_lpn", params.getObject("old_lpn"));
				feedParams.setObject("old_lpn_bs_mn_inc", params.getObject("old_lpn_bs_mn_inc"));
				feedParams.setObject("new_lpn", params.getString("new_lpn"));
				feedParams.setObject("new_lpn_bs_mn_inc", params.getObject("new_lpn_bs_mn_inc"));

				feedParams.setObject("pl_code", params.getObject("pl_code"));
				feedParams.setObject("mo_code", params.getObject("mo_code"));
				feedParams.setObject("dev_code", params.getObject("dev_code"));
				feedParams.setObject("sub_code", params.getObject("sub_code"));
				feedParams.setObject("pos_code", params.getObject("pos_code"));
				if (params.existsAndNotEmpty("feeder_code")) {
					feedParams.setObject("feeder_code", params.getObject("feeder_code"));
				}

				smtMtrlFillUpSave(feedParams);
			}

			else if (posType == 4) {

				feedParams.setObject("org_code", params.getObject("org_code"));
				feedParams.setObject("mo_code", params.getObject("mo_code"));
				feedParams.setObject("pl_code", params.getObject("pl_code"));
				feedParams.setObject("dev_code", params.getObject("dev_code"));
				feedParams.setObject("lpn_qrcode", params.getObject("old_lpn"));

				DataRow result = smtHandPutFeedingValidateLpn(feedParams);

				DataRow m3 = result.getObject("m3", DataRow.class);

				feedParams.setObject("m3", m3);

				BigDecimal ldQty = m3.getNumeric("remain_qty");

				if (params.existsAndNotEmpty("ld_qty")) {
					ldQty = params.getNumeric("ld_qty");
				}

				feedParams.setObject("ld_qty", ldQty);

				feedParams.setObject("is_ld_qc", result.getObject("is_ld_qc"));

				smtHandPutFeedingSave(feedParams);
			}
		}
	}

	/**
	 * Runs the PCB service's scan check on params, then copies the resolved fields out of params.
	 * The check must therefore have written lpn_id, lpn, m3, is_share and unused_flag into that
	 * same row; is_ld_qc is always returned as null.
	 */
	public DataRow smtPcbFeedingValidateLpn(DataRow params) {
		String[] param_list = { "org_code", "mo_code", "pl_code", "lpn_qrcode" };
		checkHelper.checkDataRow(params, param_list, 3L);

		smtPcbFeedingService.checkScanLpn(params);

		DataRow r = DataRowImpl.create();
		r.setString("lpn_id", params.getString("lpn_id"));
		r.setString("lpn", params.getString("lpn"));
		r.setObject("m3", params.getObject("m3"));
		r.setString("is_share", params.getString("is_share"));
		r.setString("unused_flag", params.getString("unused_flag"));
		r.setString("is_ld_qc", null);

		return r;
	}

	public void smtPcbFeedingSave(final DataRow params) {
		String[] param_list = { "org_code", "pl_code", "mo_code", "m3", "ld_qty" };

		// Unlike the tray and hand-put saves, this one requires m3 and ld_qty up front and has no
		// fallback for them.
		checkHelper.checkParams(params, param_list, 3L);
		params.setObject("inventory_qty", "ld_qty");
		smtPcbFeedingService.save(params);
	}

	/**
	 * Same pattern as the PCB validation, but the tray scan check also needs dev_code; the
	 * resolved fields are read from params after the check.
	 */
	public DataRow smtTrayFeedingValidateLpn(DataRow params) {
		String[] param_list = { "org_code", "mo_code", "pl_code", "dev_code", "lpn_qrcode" };
		checkHelper.checkDataRow(params, param_list, 3L);

		smtTrayFeedingService.checkScanLpn(params);
		DataRow r = DataRowImpl.create();
		r.setString("lpn_id", params.getString("lpn_id"));
		r.setString("lpn", params.getString("lpn"));
		r.setObject("m3", params.getObject("m3"));
		r.setString("is_share", params.getString("is_share"));
		r.setString("unused_flag", params.getString("unused_flag"));
		r.setString("is_ld_qc", null);
		return r;
	}

	public void smtTrayFeedingSave(final DataRow params) {
		String[] param_list = { "org_code", "pl_code", "mo_code", "dev_code", "pos_code" };
		checkHelper.checkParams(params, param_list, 3L);

		// When no m3 row is supplied, it is fetched by lpn_id through bsGetLpnLastMnInfo, whose
		// keys use the aorg_code and alpn_id names; lpn_id is then required.
		if (params.notExistsOrIsEmpty("m3")) {
			String[] param_list2 = { "lpn_id" };
			checkHelper.checkParams(params, param_list2, 3L);

			DataRow bsParams = DataRowImpl.create();
			bsParams.setString("aorg_code", params.getString("org_code"));
			bsParams.setString("alpn_id", params.getString("lpn_id"));
			DataRow m3 = bsService.bsGetLpnLastMnInfo(bsParams);
			params.setObject("m3", m3);
		}

		// This must run after the m3 fallback, because the default load quantity is read from m3's
		// remain_qty.
		if (params.notExistsOrIsEmpty("ld_qty")) {
			DataRow m3 = params.getObject("m3", DataRow.class);
			params.setObject("ld_qty", m3.getObject("remain_qty"));
		}

		params.setObject("inventory_qty", "ld_qty");

		smtTrayFeedingService.save(params);
	}

	/**
	 * Same pattern as the tray validation, delegating to the hand-put service's scan check.
	 */
	public DataRow smtHandPutFeedingValidateLpn(DataRow params) {
		String[] param_list = { "org_code", "mo_code", "pl_code", "dev_code", "lpn_qrcode" };
		checkHelper.checkDataRow(params, param_list, 3L);

		smtHandPutFeedingService.checkScanLpn(params);
		DataRow r = DataRowImpl.create();
		r.setString("lpn_id", params.getString("lpn_id"));
		r.setString("lpn", params.getString("lpn"));
		r.setObject("m3", params.getObject("m3"));
		r.setString("is_share", params.getString("is_share"));
		r.setString("unused_flag", params.getString("unused_flag"));
		r.setString("is_ld_qc", null);

		return r;
	}

	public void smtHandPutFeedingSave(final DataRow params) {
		String[] param_list = { "org_code", "pl_code", "mo_code", "dev_code", "pos_code" };

		checkHelper.checkParams(params, param_list, 3L);

		// Same m3 fallback by lpn_id as the tray save.
		if (params.notExistsOrIsEmpty("m3")) {
			String[] param_list2 = { "lpn_id" };
			checkHelper.checkParams(params, param_list2, 3L);

			DataRow bsParams = DataRowImpl.create();
			bsParams.setString("aorg_code", params.getString("org_code"));
			bsParams.setString("alpn_id", params.getString("lpn_id"));
			DataRow m3 = bsService.bsGetLpnLastMnInfo(bsParams);
			params.setObject("m3", m3);
		}

		// Defaults the load quantity to m3's remain_qty when ld_qty is absent.
		if (params.notExistsOrIsEmpty("ld_qty")) {
			DataRow m3 = params.getObject("m3", DataRow.class);
			params.setObject("ld_qty", m3.getObject("remain_qty"));
		}

		params.setObject("inventory_qty", "ld_qty");

		smtHandPutFeedingService.save(params);
	}

	/**
	 * Passes the row straight through and returns the auto-feeding service's result unchanged.
	 */
	public DataRow smtFirstAutoFeedingSave(final DataRow params) {
		return this.smtFirstAutoFeedingService.save(params);
	}

	/**
	 * Reads phase parameter mesp0002 for the order's organization and phase and tests it for 1, 2
	 * and 3 independently. 2 always gives "y"; 1 gives "y" when the barcode's remaining quantity
	 * differs from the stock's init_lqty; 3 gives "y" when the material's is_ld_qc is "y". Matches
	 * only ever set "y", so check order does not matter; the default is "n".
	 */
	public String getIsLdQcByPrm(DataRow bsMoRow, DataRow bsMnLpnRow) {
		String isLdQcTmp = "n";
		String mesp0002Val = this.bsPhasePrmService.getString(bsMoRow.getString("org_code"),
				bsMoRow.getString("phase_code"), "mesp0002", false);
		if (BsUtils.includeElement(mesp0002Val, new Object[] { Integer.valueOf(2) })) {
			isLdQcTmp = "y";
		}
		// The stock lookup runs only when 1 is present. With init_lqty 100 and remain_qty 80, a
		// partly used reel, the result is "y"; with 100 and 100 it stays as it was.
		if (BsUtils.includeElement(mesp0002Val, new Object[] { Integer.valueOf(1) })) {
			DataRow bsLpnStockRow = this.smtInternalService.getSeqLpnBsLpnStock(bsMnLpnRow.getString("org_code"),
					bsMnLpnRow.getString("lpn"), 5L);
			BigDecimal initLqty = bsLpnStockRow.getNumeric("init_lqty");
			BigDecimal tmpRemainQty = bsMnLpnRow.getNumeric("remain_qty");
			if (NumberUtils.notEqual(tmpRemainQty, initLqty)) {
				isLdQcTmp = "y";
			}
		}
		// The material row is loaded only when 3 is present, and is keyed by the barcode's
		// org_code and mtrl_code, not by the order's.
		if (BsUtils.includeElement(mesp0002Val, new Object[] { Integer.valueOf(3) })) {
			DataRow mtrlParam = DataRowImpl.create();
			mtrlParam.setString("org_code", bsMnLpnRow.getString("org_code"));
			mtrlParam.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);
			String tmpIsLdQc = bsMtrlRow.getString("is_ld_qc");
			if (StringUtils.equals(tmpIsLdQc, "y")) {
				isLdQcTmp = "y";
			}
		}
		return isLdQcTmp;
	}
}
