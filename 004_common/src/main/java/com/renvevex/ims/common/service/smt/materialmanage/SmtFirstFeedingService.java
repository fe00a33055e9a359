/*
 * Drives first feeding of SMT placement devices, from choosing a sub code to saving the load
 * records. Between calls, the whole screen state travels in the params DataRow.
 * pos_code_details_data_table holds every position row, pos_code_details_rows holds the selected
 * one, and flags such as feeder_code_list, already_feeder_bind, already_qd and
 * already_whole_borrow let a repeated call resume where it stopped. validateLpn must run before
 * validateWithDiffLpnMpStat, because it writes lpn_last_bs_mn_lpn_row, is_share, unused_flag and
 * the mtrlloc id map that the later call requires. save then writes bs_mn_lpn and mes_mo_mtrl_ld
 * for every table row, marks the sub code scanned, and rejects the save if bs_mo changed
 * meanwhile.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.SmtColumnType;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * checkHelper, masterDaoHelper, messageHelper, requestHelper and grantHelper are not declared
 * here, so they come from BaseService. Every validation failure is raised as a BusinessException
 * built from a message key.
 */
public class SmtFirstFeedingService extends BaseService {
	/**
	 * Used only through log(), which prefixes each line with the client address.
	 */
	private static Logger logger = LoggerFactory.getLogger(SmtFirstFeedingService.class);

	/**
	 * Collaborators are injected by Spring. Most calls pass a fresh DataRow whose keys either
	 * match column names or carry an "a" prefix for the called service.
	 */
	@Autowired
	private SmtInternalService smtInternalService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	@Autowired
	private EamSpareCommonService eamSpareCommonService;
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	@Autowired
	private SmtMaterialCommonService smtMaterialCommonService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
	@Autowired
	private BsRcService bsRcService;
	@Autowired
	private SmtOtherManageCommonService smtOtherManageCommonService;
	@Autowired
	private SmtRelieveCommonService smtRelieveCommonService;
	@Autowired
	private IotExceHandleManageService iotExceHandleManageService;
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;
	@Autowired
	private MesUpperFeedCommonService mesUpperFeedCommonService;
	@Autowired
	private SmtOnlineStoreService smtOnlineStoreService;

	/**
	 * Builds option rows (label, value, selected) from the distinct sub codes in mes_mo_sub_scan
	 * that still have is_prod_scan='n' for the order and device. save flips that flag, so a sub
	 * code stops being listed once it has been saved. With one sub code "S1" the single option is
	 * pre-selected ("y"); with "S1" and "S2" both are "n". No match gives an empty table with no
	 * column attributes.
	 */
	public DataTable getDevSubCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code" }, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		DataTable dataTable = new DataTable();
		List<DataRow> resultList = new ArrayList<>();
		String sql = "select distinct sub_code \n" + " from mes_mo_sub_scan \n" + " where org_code=:org_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and is_prod_scan='n' \n"
				+ " and mo_code=:mo_code";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		DataTable table = masterDaoHelper.select(sql, p);
		if (table.isNotEmpty()) {
			table.stream().forEach(x -> {
				DataRowImpl tmp = new DataRowImpl();
				tmp.setString("label", x.getString("sub_code"));
				tmp.setString("value", x.getString("sub_code"));
				// Tests the size of the query result, not of the table being filled, so the flag
				// is the same for every row of one call.
				if (table.size() == 1) {
					tmp.setString("selected", "y");
				} else {
					tmp.setString("selected", "n");
				}
				dataTable.add(tmp);
			});
			// Column types are declared only when rows exist; an empty result leaves the table
			// untyped.
			dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
			dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
			dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
		}
		return dataTable;
	}

	/**
	 * Resolves a scanned reel QR code to the org, phase, line, order, device and sub code of the
	 * reel's last issue, so the screen can pre-fill its selection. Each check in the chain stops
	 * with its own message. The checks are: stock location state, issue source, order and
	 * schedule, phase type, same org, line, order SMT device data, device, and remaining unscanned
	 * sub codes.
	 */
	public DataRow scanLpnToFindSubcode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode_find_mo" }, 5L);
		String orgCode = params.getString("org_code");
		String lpnQrCode = params.getString("lpn_qrcode_find_mo");
		DataRow p = DataRowImpl.create();
		// The QR text is first turned into an LPN. Every later lookup uses the LPN and its lpn_id,
		// never the raw scan.
		String lpn = smtInternalService.invokeGetLpn(orgCode, lpnQrCode);
		DataRow bsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 1029L);
		// The reel's stock row must be in loc_stat 2 before its issue history is read.
		checkHelper.checkStat(bsLpnStockRow, "lpn", "loc_stat", 2);
		// 料盒最后一次下料记录的来源(mn_src_type)必须为2
		DataRow lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, bsLpnStockRow.getString("lpn_id"));
		if (null == lpnLastBsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
			throw new BusinessException(msg);
		}
		// mn_code of the last issue record is the order the reel was issued to, so it becomes the
		// order code for every following lookup.
		int mnSrcType = lpnLastBsMnLpnRow.getInt("mn_src_type");
		String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
		if (mnSrcType != 2) {
			String msg = messageHelper.getAsFormat("smt.msg.0127", lpn, mnCode);
			throw new BusinessException(msg);
		}
		p.setString("org_code", orgCode);
		p.setString("mo_code", mnCode);
		// Order and schedule are both looked up with the same org/mo keys. The line code comes
		// from the schedule and the phase from the order.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
		// The issue record's own org is kept apart, so the reel can be rejected when it was issued
		// under a different org than the one scanning. Because the phase check runs first, a wrong
		// phase is reported before a wrong org.
		String orgCode2 = lpnLastBsMnLpnRow.getString("org_code");
		String phaseCode = bsMoRow.getString("phase_code");
		String plCode = bsMoSchedRow.getString("pl_code");
		String moCode = bsMoRow.getString("mo_code");
		String devCode = lpnLastBsMnLpnRow.getString("dev_code");
		String subCode = lpnLastBsMnLpnRow.getString("sub_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("phase_code", phaseCode);
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", p, 5L);
		int phaseType = bsPhaseRow.getInt("phase_type");
		// Only orders whose phase has phase_type 2 may be used here. Other types are named in the
		// message through the column value map.
		if (phaseType != 2) {
			String phaseTypeName = columnMapHelper.getColumnValueName("phase_type", phaseType);
			String msg = messageHelper.getAsFormat("smt.msg.0128", lpn, moCode, phaseTypeName);
			throw new BusinessException(msg);
		}
		if (!StringUtils.equals(orgCode, orgCode2)) {
			String msg = messageHelper.getAsFormat("smt.msg.0129", lpn, moCode, orgCode2);
			throw new BusinessException(msg);
		}
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		// Any failure of the line check is replaced by smt.msg.0130, naming the reel and order;
		// the helper's own message is dropped.
		try {
			checkHelper.checkData("bs_pl", p, 266253L);
		} catch (Exception e) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0130", lpn, moCode);
			throw new BusinessException(errMsg);
		}
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("mo_code", moCode);
		// bitOr adds HAS_SMT_DEV_TF_DATA to the fixed flag set, so this bs_mo check also demands
		// SMT device transfer data for the order. Any failure becomes smt.msg.0131.
		BigInteger checkType = CoreUtils.bitOr(146366987907397645L, BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA);
		try {
			checkHelper.checkData("bs_mo", p, checkType);
		} catch (Exception e) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0131", lpn, moCode);
			throw new BusinessException(errMsg);
		}
		// p still carries org, line and order, so adding dev_code lets one row serve the device
		// check and both queries below. The queries do not reference pl_code.
		p.setObject("dev_code", devCode);
		checkHelper.checkData("bs_dev", p, 13L);
		String devSql = "select 1 from mes_mo_sub_scan x \n" + " where org_code=:org_code \n" + " and mo_code=:mo_code \n"
				+ " and dev_code=:dev_code and is_prod_scan='n' \n";
		// The first query asks whether the device has any unscanned sub code for the order. The
		// second narrows it to the reel's own sub code, so the two messages separate "device
		// already done" from "this reel's sub code already done".
		Boolean hasUnProdScanData = masterDaoHelper.hasData(devSql, p);
		if (!hasUnProdScanData) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0192", devCode, moCode);
			throw new BusinessException(errMsg);
		}
		String subCodeSql = "select distinct sub_code from mes_mo_sub_scan \n"
				+ " where org_code=:org_code and dev_code=:dev_code \n"
				+ " and is_prod_scan='n' and mo_code=:mo_code and sub_code=:sub_code ";
		p.setObject("sub_code", subCode);
		Boolean hasSubCodeData = masterDaoHelper.hasData(subCodeSql, p);
		if (!hasSubCodeData) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0133", lpn, subCode);
			throw new BusinessException(errMsg);
		}
		DataRow r = DataRowImpl.create();
		r.setString("org_code", orgCode);
		r.setString("phase_code", phaseCode);
		r.setString("pl_code", plCode);
		r.setString("mo_code", moCode);
		r.setString("dev_code", devCode);
		r.setString("sub_code", subCode);
		return r;
	}

	/**
	 * 获取设备 后台机配置数据
	 *
	 * @param params
	 * @return
	 */
	public DataRow getDevMdSmtInfo(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "dev_code" }, 5L);
		String orgCode = params.getString("org_code");
		String devCode = params.getString("dev_code");
		// Joins the device to its model's SMT settings through dmd_code. selectOne yields a single
		// row, or nothing when the device or its model settings are absent.
		String sql = "select * from bs_dev_md_smt a \n"
				+ " inner join bs_dev b on a.org_code =b.org_code  and a.dmd_code =b.dmd_code \n"
				+ " where a.org_code =:org_code and b.dev_code =:dev_code";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("dev_code", devCode);
		DataRow row2 = masterDaoHelper.selectOne(sql, p);
		return row2;
	}

	/**
	 * Lists the positions an operator must fill for an order and device. Only main-material rows
	 * (is_main='y') of pos_type 1 or 3 are returned, with the names of both the main material and
	 * the material actually entered. pos_seq comes from the device model's position table. Every
	 * row starts with has_scan='n', and validateLpn and bindAndVerify later set it to "y". pl_code
	 * is demanded by the parameter check but never used in the SQL.
	 */
	public DataTable getPosCodeDetailsTable(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code" },
				5L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		DataRow p = DataRowImpl.create();
		
		// bs_dev_md_pos is left-joined, so a position missing from the model still appears, with a
		// null pos_seq.
		StringBuilder sql = new StringBuilder("select a.*,e.mtrl_name,e.mtrl_desc,f.pos_seq,c.mtrl_name main_name,c.mtrl_desc main_desc,'n' has_scan  \n" 
				+ " from bs_mo_mtrlloc a \n" 
				+ " inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code \n"
				+ " inner join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code \n" 
				+ " inner join bs_mtrl e on a.org_code=e.org_code and a.mtrl_code=e.mtrl_code \n"						
				+ " left join bs_dev_md_pos f on a.org_code=f.org_code and b.dmd_code=f.dmd_code and a.sub_code=f.sub_code and a.pos_code=f.pos_code \n" 
				+ " where a.org_code=:org_code \n" 
				+ " and a.mo_code=:mo_code \n"
				+ " and a.is_main='y' \n" 
				+ " and a.pos_type in (1,3) \n" 
				+ " and a.dev_code=:dev_code \n");
		// The sub code filter is added only when sub_code is non-null; without it, the positions
		// of all sub codes of the device are returned.
		if (null != subCode) {
			sql.append(" and a.sub_code=:sub_code \n");
			p.setString("sub_code",subCode);
		}

		// Ordering follows the model's position sequence, so the screen lists positions in machine
		// order.
		sql.append(" order by f.pos_seq ");
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
				
		DataTable table = masterDaoHelper.select( sql.toString(), p);
		return table;
	}

	/**
	 * Starts from a scanned feeder OID for the selected position and finds which reel belongs
	 * there. It checks, in order: not already scanned in this session, format, a spare of model
	 * type 2 in state 0, usage limits (plus EAM when enabled and fed_bind_flg is "000000"), and a
	 * device model that needs binding with a non-zero fed_bind_type. It then takes one of three
	 * paths: the position already has a bound reel, the feeder flag is "000000" (stay-change
	 * records), or otherwise (reels bound to the feeder in MP/rack state). On success it puts
	 * lpn_id, lpn and mn_inc into params and appends the OID to feeder_code_list.
	 */
	public DataRow feederCodeToFindLpn(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "feeder_code", "pos_code_details_rows" },
				5L);
		DataRow r = DataRowImpl.create();
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		DataTable posCodeDetailsRows = params.getObject("pos_code_details_rows", DataTable.class);
		// Only the first selected row counts; its pos_code is used for the unbind tip and for the
		// ideal-suffix checks.
		DataRow currentPosCodeDetailsRow = posCodeDetailsRows.get(0);
		String posCode = currentPosCodeDetailsRow.getString("pos_code");
		DataRow p = DataRowImpl.create();
		// 校验料站OID是否输入且格式是否正确
		String oid = params.getString("feeder_code");
		// feeder_code_list lives in params across calls. Scanning the same OID twice in one
		// session is refused with smt.msg.0635.
		DataTable scanFeederListTable = getTableObjFromParam(params, "feeder_code_list");
		Optional<DataRowImpl> findAny = scanFeederListTable.stream()
				.filter(x -> StringUtils.equals(x.getString("oid"), oid)).findAny();
		if (findAny.isPresent()) {
			String msg = messageHelper.getAsFormat("smt.msg.0635", oid);
			throw new BusinessException(msg);
		}
		boolean isCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
		if (!isCorrect) {
			String msg = messageHelper.getAsFormat("smt.msg.0134");
			throw new BusinessException(msg);
		}
		// The OID splits into a spare code (sid) and a suffix (px). Elsewhere in this class an OID
		// is rebuilt as prefix + "-" + suffix, for example "F001" and "L3" give "F001-L3".
		String sid = smtEquipCommonService.getFeederCodePrefix(oid);
		String px = smtEquipCommonService.getFeederCodeSuffix(oid);
		p.setString("org_code", orgCode);
		p.setString("spare_code", sid);
		DataRow bsSpareRow = getBsSpareRow(orgCode, sid);
		String smdCode = bsSpareRow.getString("smd_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("smd_code", smdCode);
		DataRow bsSpareMdRow = checkHelper.checkData("bs_spare_md", p, 5L);
		// Only spare models of smd_type 2 are accepted as feeders. Any other type is reported by
		// its display name.
		int smdType = bsSpareMdRow.getInt("smd_type");
		if (smdType != 2) {
			String smdTypeName = columnMapHelper.getColumnValueName("smd_type", smdType);
			String msg = messageHelper.getAsFormat("smt.msg.0135", sid, smdCode, smdTypeName);
			throw new BusinessException(msg);
		}
		DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);
		// The spare itself must be in spare_stat 0. Its fed_bind_flg then decides whether EAM is
		// consulted and which branch locates the reel.
		checkHelper.checkStat(bsSpareRow, "spare_code", "spare_stat", 0);
		String fedBindFlg = bsSpareRow.getString("fed_bind_flg");
		// 是否需要校验上料站在线状态和使用次数
		DataRow invokeResult =null;
		if (StringUtils.equals(fedBindFlg, "000000")) {
			if (enableEam()) {
				invokeResult=invokeEamCheckSpareForOnline(orgCode, sid); // EAM校验
			}
			invokeResult=invokeBsCheckSpareTimesAndDays(orgCode, bsSpareRow, bsSpareMdRow); // 校验上料站的使用次数和使用天数
		} else {
			invokeResult= invokeBsCheckSpareTimesAndDays(orgCode, bsSpareRow, bsSpareMdRow); // 校验上料站的使用次数和使用天数
		}
		// A non-empty warnMsg from the usage check stops the scan with that text as the error.
		if (invokeResult.existsAndNotEmpty("warnMsg")) {
			String warnMsg=invokeResult.getString("warnMsg");
			throw new BusinessException(warnMsg);
		}

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dev_code", devCode);
		DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 5L);
		String dmdCode = bsDevRow.getString("dmd_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dmd_code", dmdCode);
		DataRow bsDevMdRow = checkHelper.checkData("bs_dev_md", p, 5L);
		DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
		String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
		// The device model must require binding, and fed_bind_type 0 is refused. The bind type is
		// needed below to compute the suffix that a position implies.
		if (StringUtils.equals(isNeedBind, "n")) {
			String msg = messageHelper.getAsFormat("smt.msg.0136", bsDevMdRow.getString("dmd_code"));
			throw new BusinessException(msg);
		}
		int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");
		if (fedBindType == 0) {
			String fedBindTypeName = columnMapHelper.getColumnValueName("fed_bind_type", fedBindType);
			String msg = messageHelper.getAsFormat("smt.msg.0270", bsDevMdRow.getString("dmd_code"), fedBindTypeName);
			throw new BusinessException(msg);
		}
		// Looks for a reel already bound at this exact position, for this order and the position's
		// material. If one exists, the scanned OID must be exactly that reel's feeder.
		DataRow currentPosCodeBindLpnRow = getCurrentPosCodeBindLpn(orgCode, currentPosCodeDetailsRow);
		DataRow finalBsMnLpnRow = null;

		if (null != currentPosCodeBindLpnRow) {
			// The expected OID is rebuilt from the bound feeder's spare model and the bound
			// position. For example, feeder "F001" whose position maps to suffix "L3" must be
			// scanned as "F001-L3"; any other OID gives smt.msg.0702 naming where the feeder is
			// bound.
			String fid = currentPosCodeBindLpnRow.getString("feeder_code");
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("spare_code", fid);
			DataRow fidBsSpareRow = getBsSpareRow(orgCode, fid);
			String fidSmdCode = fidBsSpareRow.getString("smd_code");
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("smd_code", fidSmdCode);
			DataRow fidBsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);
			p.clear();
			p.setObject("fed_bind_type", fedBindType);
			p.setObject("pos_code", currentPosCodeBindLpnRow.getObject("pos_code"));
			p.setObject("bs_spare_md_feeder_row", fidBsSpareMdFeederRow);
			String fidSuffix = smtEquipCommonService.getFeederSfxByPosCode(p);
			String idealFeederCode = fid + "-" + fidSuffix;
			if (!StringUtils.equals(idealFeederCode, oid)) {
				String msg = messageHelper.getAsFormat("smt.msg.0702", fid, currentPosCodeBindLpnRow.getObject("dev_code"),
						currentPosCodeBindLpnRow.getObject("pos_code"));
				throw new BusinessException(msg);
			}
			finalBsMnLpnRow = currentPosCodeBindLpnRow;

		} else if (StringUtils.equals(fedBindFlg, "000000")) {

			// Records in stay-change state (lpn_mp_stat 6) on this feeder come back newest
			// mp_stat_t first. The first one targeted at this order (mn_code_t) whose position
			// still lists the same material is taken.
			DataTable m1Table = getStayChangeBindBsMnLpn(orgCode, sid);
			if (m1Table.isNotEmpty()) {
				// 包盒上可能存在当前MO 多次上料 但是应该只能选择最新的一个上料
				List<DataRow> sameMoCodeM1List = m1Table.stream()
						.filter(x -> StringUtils.equals(x.getString("mn_code_t"), moCode)).collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(sameMoCodeM1List)) {
					for (DataRow x : sameMoCodeM1List) {
						String m1DevCode = x.getString("dev_code");
						String m1SubCode = x.getString("sub_code");
						String m1PosCode = x.getString("pos_code");
						String m1MtrlCode = x.getString("mtrl_code");
						DataTable tmpTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, m1DevCode,
								m1SubCode, m1PosCode, m1MtrlCode);
						if (tmpTable.isNotEmpty()) {
							finalBsMnLpnRow = x;

							break;
						}
					}
				}
			}
			// No stay-change reel fits. The scan is still accepted if the OID suffix equals the
			// suffix this position implies, but no LPN is returned, only pos_code_unbind_tip, so
			// the operator must scan the reel next.
			if (null == finalBsMnLpnRow) {
				p.clear();
				p.setObject("fed_bind_type", fedBindType);
				p.setObject("pos_code", currentPosCodeDetailsRow.getObject("pos_code"));
				p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
				String idealOidSuffix = smtEquipCommonService.getFeederSfxByPosCode(p);
				if (!StringUtils.equals(idealOidSuffix, px)) {
					String msg = messageHelper.getAsFormat("smt.msg.0703", idealOidSuffix);
					throw new BusinessException(msg);
				}
				String posCodeUnbindTip = messageHelper.getAsFormat("smt.msg.0708", devCode,
						posCode);
				r.setString("pos_code_unbind_tip", posCodeUnbindTip);
			}

		} else {

			// Reels bound to this feeder in lpn_mp_stat 1 or 2 within 180 days, with state 2 rows
			// first. None at all is refused with smt.msg.0704.
			DataTable m2Table = getMpStatOrRackBindBsMnLpn(orgCode, sid);
			if (m2Table.isEmpty()) {
				String msg = messageHelper.getAsFormat("smt.msg.0704", sid);
				throw new BusinessException(msg);
			}
			String currentSelectedRowDevCode = currentPosCodeDetailsRow.getString("dev_code");
			String currentSelectedRowPosCode = currentPosCodeDetailsRow.getString("pos_code");
			String currentSelectedRowMtrlCode = currentPosCodeDetailsRow.getString("mtrl_code");
			// A candidate must have the same order+device+position key as the selected row, state
			// 1, and the same material. It must also still be listed in bs_mo_mtrlloc at its own
			// position.
			String tmp1 = moCode + currentSelectedRowDevCode + currentSelectedRowPosCode;
			List<DataRowImpl> samePosCodeM2List = m2Table.stream().filter(x -> {
				String m2Tmp = x.getString("mn_code") + x.getString("dev_code") + x.getString("pos_code");
				int tmpLpnMpStat = x.getInt("lpn_mp_stat");
				String tmpMtrlCode = x.getString("mtrl_code");
				return StringUtils.equals(m2Tmp, tmp1) && tmpLpnMpStat == 1
						&& StringUtils.equals(tmpMtrlCode, currentSelectedRowMtrlCode);
			}).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(samePosCodeM2List)) {
				for (DataRowImpl x : samePosCodeM2List) {
					String m2DevCode = x.getString("dev_code");
					String m2SubCode = x.getString("sub_code");
					String m2PosCode = x.getString("pos_code");
					String m2MtrlCode = x.getString("mtrl_code");
					DataTable tmpTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, m2DevCode, m2SubCode,
							m2PosCode, m2MtrlCode);
					if (tmpTable.isNotEmpty()) {
						finalBsMnLpnRow = x;
						break;
					}
				}
			}
			// Nothing qualified, so the error names where the feeder is currently used. Because of
			// the descending sort, this is the first row of the query, and a state 2 record when
			// one exists.
			if (null == finalBsMnLpnRow) {
				DataRow tmpRow = m2Table.get(0);
				String tmpMoCode = tmpRow.getString("mn_code");
				String tmpDevCode = tmpRow.getString("dev_code");
				String tmpPosCode = tmpRow.getString("pos_code");
				String msg = messageHelper.getAsFormat("smt.msg.0705", sid, tmpMoCode, tmpDevCode, tmpPosCode);
				throw new BusinessException(msg);
			}
		}
		// These stay null on the unbind-tip path, so the caller gets a null lpn and params keep
		// their previous reel keys.
		String lpnId = null;
		String lpn = null;
		if (null != finalBsMnLpnRow) {
			lpnId = finalBsMnLpnRow.getString("lpn_id");
			lpn = finalBsMnLpnRow.getString("lpn");
			params.setString("lpn_id", lpnId);
			params.setString("lpn", lpn);
			params.setLong("mn_inc", finalBsMnLpnRow.getLong("mn_inc"));
		}
		// The OID is recorded only after every check has passed, since every failure above throws
		// first.
		DataRow oidRow = DataRowImpl.create();
		oidRow.setString("oid", oid);
		scanFeederListTable.add((DataRowImpl) oidRow);
		params.setObject("feeder_code_list", scanFeederListTable);
		r.setString("lpn_id", lpnId);
		r.setString("lpn", lpn);
		// The found LPN is returned as lpn_qrcode too, the key validateLpn reads its scan from.
		r.setString("lpn_qrcode", lpn);
		return r;
	}

	/**
	 * Checks a scanned reel for the selected position and, on success, writes the results into the
	 * selected table row and into params. The checks run in order: custom pre-check hook, order
	 * status, duplicate scan, break-item parameter MESP0134, external LPN, stock, scrap, MSD
	 * expiry, MSD shelf state, order-group rules, other reel bound at the position, material at
	 * the position, last issue state, appearance QC, cross-order sharing, bound-position match,
	 * SKU. It finally sets lpn_id, lpn, lpn_last_bs_mn_lpn_row, is_share, unused_flag,
	 * repl_mtrl_mtrlloc_id_map, is_esd, pole_value and pole_value_tip, and runs the post-check
	 * hook.
	 */
	public void validateLpn(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "lpn_qrcode",
						"pos_code_details_rows", "pos_code_details_data_table" },
				5L);
		// 3.2 校验
		// 用于3.2 接口调用
		DataRow customerInParams = DataRowImpl.create();
		// A separate row receives the incoming keys before anything below adds to params. Both
		// custom hooks therefore see the request as sent, plus the resolved lpn.
		customerInParams.addAll(params);

		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String lpnQrcode = params.getString("lpn_qrcode");
		String lpn = smtInternalService.invokeGetLpn(orgCode, lpnQrcode);
		// 3.2 校验
		checkHelper.checkCustomInterfaceCall(() -> {
			customerInParams.setObject("lpn", lpn);
			smtServiceIntercept.smtBeforeCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.FIRST_FEEDING, customerInParams, params); // 上料前校验
		});
		// 是否不校验 料站和料纸绑定的关系
		String isValidateBindedFeeder = params.existsAndNotEmpty("is_validate_binded_feeder")
				? params.getString("is_validate_binded_feeder")
				: "y";
		String isBreakCheck = params.existsAndNotEmpty("is_break_check") ? params.getString("is_break_check") : "n";
		String checkMoStatus = params.existsAndNotEmpty("check_mo_status") ? params.getString("check_mo_status")
				: "y";

		log("validateLpn() begin.lpn:[{}]", lpn);
		String scanFeederCodeCheckBox = params.existsAndNotEmpty("scan_feeder_code_checkbox")
				? params.getString("scan_feeder_code_checkbox")
				: "n";
		if (StringUtils.equals(scanFeederCodeCheckBox, "y")) {
			checkHelper.checkParams(params, new String[] { "feeder_code" }, 5L);
		}
		// Writes the default "n" back, so validateWithDiffLpnMpStat and bindAndVerify, which check
		// for this key, always find it.
		if (params.notExistsOrIsEmpty("scan_feeder_code_checkbox")) {
			params.setObject("scan_feeder_code_checkbox", scanFeederCodeCheckBox);
		}
		//  防止在validateLpn方法中修改了POS_CODE_DETAILS_DATA_TABLE 导致已在方法中更新到DATA_TABLE的POS_CODE_DETAILS_ROWS被覆盖了
		DataTable posCodeDataTable = params.getObject("pos_code_details_data_table", DataTable.class);
		DataTable posCodeDetailsRows = params.getObject("pos_code_details_rows", DataTable.class);
		DataRow selectedPosCodeDetailsRow = posCodeDetailsRows.get(0);
		log("pos_code_details_data_table.size():[{}]", posCodeDataTable.size());
		log("pos_code_details_rows[0]:[{}],[{}]", CoreUtils.objectToJson(selectedPosCodeDetailsRow),
				System.identityHashCode(selectedPosCodeDetailsRow));
		// 更新为pos_code_details_data_table中最新的POS_CODE_DETAILS_ROWS
		if (selectedPosCodeDetailsRow.existsAndNotEmpty("mtrlloc_id")) {
			String selectedMtrllocId = selectedPosCodeDetailsRow.getString("mtrlloc_id");
			DataRow tmp = getPosCodeDataTableCurrentRow(posCodeDataTable, selectedMtrllocId);
			if (null != tmp) {
				selectedPosCodeDetailsRow = tmp;
			}
		}
		String selectedDevCode = selectedPosCodeDetailsRow.getString("dev_code");
		String selectedSubCode = selectedPosCodeDetailsRow.getString("sub_code");
		String selectedPosCode = selectedPosCodeDetailsRow.getString("pos_code");
		// LPNs of rows already marked has_scan='y' in this session. A reel may fill only one
		// position per session.
		Set<String> scanLpnSet = posCodeDataTable.stream()
				.filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y"))
				.map(x -> x.getString("lpn")).collect(Collectors.toSet());
		log("scanLpnSet:[{}]", CoreUtils.objectToJson(scanLpnSet));
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		int moStat = bsMoRow.getInt("mo_stat");
		String phaseCode = bsMoRow.getString("phase_code");

		// With check_mo_status "y", orders in mo_stat 2 or 3 pass directly. Any other status
		// passes only if smt_dev_tf has a row with dev_tf_stat 2 for this line, device and target
		// order.
		if ("y".equals(checkMoStatus)) {
			boolean tmp = moStat == 3 || moStat == 2;
			if (!tmp) {
				// 上线  和 试产 状态 不须进行下列校验
				boolean hasData = hasInProdDev(orgCode, plCode, moCode, devCode);
				if (!hasData) {
					// 如果 MO备料没打到待待在线状态 校验SMT调拨状态 ,处于 生产中状态
					String moStatValueName = columnMapHelper.getColumnValueName("mo_stat", moStat);
					String errMsg = messageHelper.getAsFormat("smt.msg.0502", moCode,
							moStatValueName);
					throw new BusinessException(errMsg);
				}			
			}
		}
		

		if (scanLpnSet.contains(lpn)) {
			String msg = messageHelper.getAsFormat("smt.msg.0638", lpn);
			throw new BusinessException(msg);
		}
		// 1.1 MESP0134 获取中断品校验参数
		String mesp0134Val = "";
		// mesp0134Val stays "" unless is_break_check is "y", so both skip flags below stay false
		// for normal reels.
		if ("y".equals(isBreakCheck)) {
			mesp0134Val = getMesp0134(orgCode, phaseCode);
		}
		// 12.1 校验外部lpn
		bsLpnCommonService.checkSeqLpn(lpn, orgCode);

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		// ignoreRc needs is_break_check "y" and MESP0134 containing element 1. Only when it is
		// false is the extra flag bit ORed in, so break items are checked with the base flags
		// alone.
		long lpnCheckType = 284676101125L;
		// 中断品跳过 报废校验点，LPN不存在校验
		boolean ignoreRc = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 1);
		if (!ignoreRc) {
			lpnCheckType |= 0x100000000L;
		}
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, lpnCheckType);
		String lpnId = bsLpnStockRow.getString("lpn_id");
		// 校验下料记录
		DataRow bsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		if (null == bsMnLpnRow) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0126", lpn);
			throw new BusinessException(errMsg);
		}
		// 12.5报废拦截
		String isRc = bsMnLpnRow.getString("is_rc");
		// A reel marked is_rc='y' is stopped unless the break-item skip applies. The message names
		// the scrap order when bsGetRcCodeForOnlineLpn finds an rc_code, and is a generic "LPN is
		// scrapped"-style message otherwise.
		boolean validatePartRc = StringUtils.equals(isRc, "y") && !ignoreRc;
		if (validatePartRc) {
			p.clear();
			p.setObject("aorg_code", orgCode);
			p.setObject("amn_inc", bsMnLpnRow.getObject("mn_inc"));
			DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(p);
			String msg = null;
			if (rcRow.existsAndNotEmpty("rc_code")) {
				msg = messageHelper.getAsFormat("smt.msg.0218", bsMnLpnRow.getString("lpn"),
						rcRow.getString("rc_code"));
			} else {
				msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"),
						bsMnLpnRow.getString("lpn"));
			}
			throw new BusinessException(msg);
		}
		// 12.6 lpn有效期校验
		boolean ignoreMsd = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 2);
		if (!ignoreMsd) {
			smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, lpnId);
		}

		// 二.料盒校验逻辑
		// 2.1料盒检查点
		// 2.2 零头卷装填管制检查点
		// 2.3 料盒MSD检查点

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		DataRow lpnBsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);

		String mtrlCode = lpnBsMtrlRow.getString("mtrl_code");
		String isMsd = lpnBsMtrlRow.getString("is_msd");
		// 获取MESP0001
		if (StringUtils.equals(isMsd, "y")) {
			String mesp0001 = bsPhasePrmService.getString(orgCode, bsMoRow.getString("phase_code"), "mesp0001", false);
			boolean isMesp0001Included = BsUtils.includeElement(mesp0001, 1);
			if (!isMesp0001Included && 1 != bsLpnStockRow.getInt("msd_stat")) {
				// 不允许上架使用，msd_stat必须为1 上架
				String msg = messageHelper.getAsFormat("smt.msg.0503", lpn);
				throw new BusinessException(msg);
			}
		}

		// 三 料别检查点
		// 3.2 SMT调拨点 跳过
		// 3.3共用集检查点
		String isShare = "n";
		// 当mo_grp有值 且BSP0001为0、bs_mn_mtrl中tn_qty最大值为0时 不允许上料

		if (bsMoRow.existsAndNotEmpty("mo_grp")) {

			DataTable tmpTable = getBsMnMtrl(orgCode, moCode, lpnBsMtrlRow.getString("mtrl_code"));
			if (tmpTable.isEmpty()) {
				String msg = messageHelper.getAsFormat("smt.msg.0507", mtrlCode, moCode);
				throw new BusinessException(msg);
			} else {
				int bsp0001Val = bsPhasePrmService.getInt(orgCode, bsMoRow.getString("phase_code"), "bsp0001", false);
				// The comparator never returns 0, which is enough for max(). The table is
				// non-empty in this branch, so get() always has a value.
				BigDecimal maxTnQty = tmpTable.stream().map(x -> x.getNumeric("tn_qty"))
						.max((qty1, qty2) -> NumberUtils.lessEqual(qty1, qty2) ? -1 : 1).get();
				if (bsp0001Val == 0 && NumberUtils.equal(maxTnQty, BigDecimal.ZERO)) {
					String msg = messageHelper.getAsFormat("smt.msg.0509", mtrlCode, moCode);
					throw new BusinessException(msg);
				}

			}
			isShare = isMtrlShareInMoGrp(orgCode, moCode, bsMoRow.getString("mo_grp"),
					lpnBsMtrlRow.getString("mtrl_code"));
		}

		// 6.负责人校验
		// 跳过
		// 4. 料站校验
		// 校验料站和OID绑定关系
		// 判断料站是否有绑定是为了确定是否需要定力绑定和校验规则所以料站校验迁移到料站扫描环节, 获取最新的POS_CODE_DETAILS_ROWS
		if ("y".equals(isValidateBindedFeeder)) {
			// 获取当前POS_CODE下绑定的MP_STAT 是否有不一样
			DataTable bindMpStatTable = getPosCodeBindMpStatBsMnLpn(orgCode, moCode, devCode, selectedSubCode,
					selectedPosCode);
			if (bindMpStatTable.isNotEmpty()) {
				String lpnFinal = lpn;
				Optional<DataRowImpl> findFirst = bindMpStatTable.stream()
						.filter(x -> !StringUtils.equals(x.getString("lpn"), lpnFinal)).findFirst();
				if (findFirst.isPresent()) {
					DataRow tmpRow = findFirst.get();
					String msg = messageHelper.getAsFormat("smt.msg.0706", tmpRow.getString("lpn"));
					throw new BusinessException(msg);
				}
			}
		}

		// 7 料号校验
		DataTable samePosCodeMtrllocTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, selectedDevCode,
				selectedSubCode, selectedPosCode, mtrlCode);
		if (samePosCodeMtrllocTable.isEmpty()) {
			String msg = messageHelper.getAsFormat("smt.msg.0143", lpn, selectedDevCode, selectedPosCode);
			throw new BusinessException(msg);
		}
		DataRow samePosCodeMtrllocRow = samePosCodeMtrllocTable.get(0);

		// 8. lpn_mp_stat拦截校验
		DataRow lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		if (null == lpnLastBsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
			throw new BusinessException(msg);
		}
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", lpnLastBsMnLpnRow.getString("mn_code"));
		DataRow m3MnCodeBsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		// Only reels in lpn_mp_stat 1 or 6 continue. The order on the record (mn_code) is loaded
		// for its rcv_type and mo_grp.
		checkHelper.checkStat(lpnLastBsMnLpnRow, "lpn", "lpn_mp_stat", new int[] { 1, 6 });
		String isRcv = lpnLastBsMnLpnRow.getString("is_rcv");
		int rcvType = m3MnCodeBsMoRow.getInt("rcv_type");
		// For orders with rcv_type 1 or 2, the reel must already be received (is_rcv 'y').
		boolean tmpBoolean = ((rcvType == 1) || (rcvType == 2)) && !StringUtils.equals(isRcv, "y");
		if (tmpBoolean) {
			String msg = messageHelper.getAsFormat("smt.msg.0510", lpn);
			throw new BusinessException(msg);
		}

		int lpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
		BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
		// A reel in state 1 with remain_qty 0 or less is empty and refused; the quantity appears
		// in the message.
		if (lpnMpStat == 1 && NumberUtils.lessEqual(remainQty, BigDecimal.ZERO)) {
			String msg = messageHelper.getAsFormat("smt.msg.0461", lpn, remainQty);
			throw new BusinessException(msg);
		}

		String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
		// 外观检
		checkOutQcStat(moCode, lpnLastBsMnLpnRow);

		String mnCodeT = lpnLastBsMnLpnRow.getString("mn_code_t");
		String tmpMoCode = null;
		// Picks the order named in the "belongs elsewhere" message: mn_code for state 1, mn_code_t
		// for state 6.
		if (lpnMpStat == 1) {
			tmpMoCode = mnCode;
		}
		if (lpnMpStat == 6) {
			tmpMoCode = mnCodeT;
		}
		// The reel passes directly when it is already on this order (state 1) or waiting to change
		// to this order (state 6). Otherwise both orders must share a non-empty mo_grp and the
		// material must be shared between them. For example, both orders in group "G1" with
		// is_share "y" pass, while an empty mo_grp always fails.
		boolean isMpOrStayChange = (lpnMpStat == 1 && StringUtils.equals(mnCode, moCode))
				|| (lpnMpStat == 6 && StringUtils.equals(mnCodeT, moCode));
		if (!isMpOrStayChange) {

			String moGrp = bsMoRow.getString("mo_grp");
			String m3MoGrp = m3MnCodeBsMoRow.getString("mo_grp");
			if (!StringUtils.isNotEmpty(moGrp) || !StringUtils.equals(moGrp, m3MoGrp)) {
				String msg = messageHelper.getAsFormat("smt.msg.0511", lpn, tmpMoCode);
				throw new BusinessException(msg);
			}
			String isShareInM3 = invokeSmtGetMtrlIsShareInGrp(orgCode, moCode, mnCode, lpnLastBsMnLpnRow.getString("mtrl_code"));
			if (StringUtils.equals(isShareInM3, "n")) {
				String msg = messageHelper.getAsFormat("smt.msg.0511", lpn, tmpMoCode);
				throw new BusinessException(msg);
			}
		}
		String isBind = lpnLastBsMnLpnRow.getString("is_bind");
		// A bound reel in state 1 must belong to this order and sit at exactly the selected
		// device+sub+position. The three codes are concatenated and compared as one string.
		if (lpnMpStat == 1 && StringUtils.equals(isBind, "y")) {
			if (!StringUtils.equals(mnCode, moCode)) {
				// 当张料件 为绑定状态料件且料件mp_stat 为mp状态的时候 只允许已使用工单一致的通过 料盒校验
				String tmpDevCode = lpnLastBsMnLpnRow.getString("dev_code");
				String tmpPosCode = lpnLastBsMnLpnRow.getString("pos_code");
				String msg = messageHelper.getAsFormat("smt.msg.0265", lpn, mnCode, tmpDevCode, tmpPosCode);
				throw new BusinessException(msg);
			}
			
			String m3DevCode = lpnLastBsMnLpnRow.getString("dev_code");
			String m3SubCode = lpnLastBsMnLpnRow.getString("sub_code");
			String m3PosCode = lpnLastBsMnLpnRow.getString("pos_code");
			String m3Tmp = m3DevCode + m3SubCode + m3PosCode;
			String selectedTmp = selectedDevCode + selectedSubCode + selectedPosCode;
			if (!StringUtils.equals(m3Tmp, selectedTmp)) {
				String msg = messageHelper.getAsFormat("smt.msg.0707", lpn, m3DevCode, m3PosCode);
				throw new BusinessException(msg);
			}
			
		}

		
		String mainCode = samePosCodeMtrllocRow.getString("main_code");
		//9 crt sku
		p.clear();
		p.setObject("org_code",orgCode);
		p.setObject("mo_code", samePosCodeMtrllocRow.getString("mo_code"));
		p.setObject("mtrl_code",mtrlCode);
		p.setObject("main_code",mainCode);		
		// The CRT SKU tag decides the SKU check: tag 1 compares the stock row's sku_code with the
		// position's sku_code through checkSkuCode.
		DataRow tmpSkuTagResult=mesUpperFeedCommonService.mesGetCrtSkuTag(p);
		int tmpTag=tmpSkuTagResult.getInt("tag"); 
		if(1==tmpTag) {
			String lpnSkuCode=bsLpnStockRow.getString("sku_code");
			invokeValidateSkuCode(orgCode,moCode,selectedDevCode,selectedSubCode,selectedPosCode,mtrlCode,mainCode,lpnSkuCode);
		}

		// BsMoMtrlloc_id转换
		// 首件上料校验通过后 误换料扫描成功 以下校验用matllloc_id是具体的料站的BsMoMtrlloc_id 以下的map专为选中状态替换用
		String unusedFlag = getUnusedFlag(isShare, moCode, lpnLastBsMnLpnRow);// 误换料标签
		// Maps the page row's mtrlloc_id to the one just read from bs_mo_mtrlloc.
		// validateWithDiffLpnMpStat uses it to find the same table row even when the two ids
		// differ.
		Map<String, String> replMtrlMtrllocIdMap = new HashMap<>();
		String oldMtrllocId = selectedPosCodeDetailsRow.getString("mtrlloc_id");
		// key: 页面选中的料站的MTRLLOC_ID, value: 重新查出的页面料站的MTRLLOC_ID
		replMtrlMtrllocIdMap.put(oldMtrllocId, samePosCodeMtrllocRow.getString("mtrlloc_id"));

		// Merges the fresh mtrlloc columns into the selected row, overwriting keys of the same
		// name, then stamps the reel. has_scan "y" puts this LPN into scanLpnSet for later scans,
		// and mn_inc is what save uses to reload bs_mn_lpn.
		selectedPosCodeDetailsRow.addAll(samePosCodeMtrllocRow);
		selectedPosCodeDetailsRow.setString("lpn_id", lpnId);
		selectedPosCodeDetailsRow.setString("lpn", lpn);
		selectedPosCodeDetailsRow.setLong("mn_inc", lpnLastBsMnLpnRow.getLong("mn_inc"));
		selectedPosCodeDetailsRow.setString("mtrl_code", mtrlCode);
		selectedPosCodeDetailsRow.setObject("has_scan", "y");
		 
		log("selectedPosCodeDetailsRow:[{}],[{}]", CoreUtils.objectToJson(selectedPosCodeDetailsRow),
				System.identityHashCode(selectedPosCodeDetailsRow));

		params.setString("lpn_id", lpnId);
		params.setString("lpn", lpn);
		// Stored as Params so later steps read the record from params instead of querying again.
		params.setObject("lpn_last_bs_mn_lpn_row", new Params(lpnLastBsMnLpnRow));
		params.setString("is_share", isShare);
		params.setString("unused_flag", unusedFlag);
		params.setObject("repl_mtrl_mtrlloc_id_map", replMtrlMtrllocIdMap);
		// Defaults are "n" for is_esd and an empty string for pole_value when the columns are
		// empty.
		params.setObject("is_esd", lpnBsMtrlRow.existsAndNotEmpty("is_esd")?lpnBsMtrlRow.getString("is_esd"):"n");
		params.setObject("pole_value", samePosCodeMtrllocRow.existsAndNotEmpty("pole_value")? samePosCodeMtrllocRow.getString("pole_value"):"");

		String esdTip = createEsdTipMsg(lpnBsMtrlRow);
		String poleValueTip = createPoleValueTipMsg(samePosCodeMtrllocTable);
		// The warning header appears once. With both tips the result is header, ESD tip, line
		// separator, pole tip; with only the pole tip it is header plus pole tip; with neither it
		// is an empty string. The ESD helper returns "" and the pole helper returns null when
		// there is nothing to say, and isNotEmpty covers both.
		StringBuilder esdAndPoleTip = new StringBuilder();
		if (StringUtils.isNotEmpty(esdTip)||StringUtils.isNotEmpty(poleValueTip)) {
			
			String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
			if (StringUtils.isNotEmpty(esdTip)) {
				esdAndPoleTip.append(warningMsg).append(esdTip);
			}
			if (StringUtils.isNotEmpty(poleValueTip)) {
				if (esdAndPoleTip.length()>0) {
					esdAndPoleTip.append(System.lineSeparator());
				}else {
					esdAndPoleTip.append(warningMsg);
				}
				esdAndPoleTip.append(poleValueTip);
			}
		}
		params.setString("pole_value_tip", esdAndPoleTip.toString());
		
		// The post-check hook receives the original inputs and the params as now enriched.
		checkHelper.checkCustomInterfaceCall(() -> {
			smtServiceIntercept.smtCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.FIRST_FEEDING, customerInParams, params); // 上料认证,校验
		});
		log("validateLpn() comlete.lpnId:[{}],lpn:[{}]", lpnId, lpn);
	}

	/**
	 * 校验是否进入料站绑定环节
	 *
	 * @param params
	 * @return
	 */
	public DataRow validateWithDiffLpnMpStat(DataRow params) {
		
		// Acts on the validated reel according to its last issue state, then moves on to binding.
		// State 6 goes to inputQtyToQd, which returns the reel. State 1 on this order needs
		// nothing. Any other case goes to inputQtyToWholeBorrow, which moves the whole reel to
		// this order. A non-empty next_step ends the call so the screen can ask for input and call
		// again; the already_* flags keep finished steps from repeating. Otherwise bindAndVerify
		// runs and its row is returned.
		checkHelper.checkParams(params, new String[] { "scan_feeder_code_checkbox" }, 1L);
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "lpn_id", "lpn", "lpn_last_bs_mn_lpn_row",
						"is_share", "unused_flag", "pos_code_details_rows", "pos_code_details_data_table" },
				5L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String lpnId = params.getString("lpn_id");
		String lpn = params.getString("lpn");
		String isShare = params.getString("is_share");
		String unusedFlag = params.getString("unused_flag");
		log("validateWithDiffLpnMpStat() begin.lpnId:[{}],lpn:[{}]", lpnId, lpn);

		// BsMoMtrlloc_id转换
		Map<String, String> replMtrlMtrllocIdMap = params.existsAndNotEmpty("repl_mtrl_mtrlloc_id_map")
				? (Map<String, String>) params.getObject("repl_mtrl_mtrlloc_id_map", HashMap.class)
				: new HashMap<String, String>();
		log("replMtrlMtrllocIdMap:[{}]", CoreUtils.objectToJson(replMtrlMtrllocIdMap));

		DataRow lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		// Replaces what validateLpn stored with a fresh read, since an earlier round of this
		// dialog may have returned or borrowed the reel.
		params.setObject("lpn_last_bs_mn_lpn_row", lpnLastBsMnLpnRow);

		DataTable posCodeDetailsDataTable = params.getObject("pos_code_details_data_table", DataTable.class);
		DataTable posCodeDetailsRows = params.getObject("pos_code_details_rows", DataTable.class);
		DataRow currentSelectedRow = posCodeDetailsRows.get(0);
		String mtrllocId = currentSelectedRow.getString("mtrlloc_id");
		log("currentSelectedRow before:[{}]", CoreUtils.objectToJson(currentSelectedRow),
				System.identityHashCode(currentSelectedRow));
		log("mtrllocId before:[{}]", mtrllocId);
		// Example: the page row has mtrlloc_id "100" and validateLpn mapped it to "205", so the
		// table is searched for "205".
		if (replMtrlMtrllocIdMap.containsKey(mtrllocId)) {
			mtrllocId = replMtrlMtrllocIdMap.get(mtrllocId);
		}
		log("mtrllocId after:[{}]", mtrllocId);
		DataRow tmpRow = getPosCodeDataTableCurrentRow(posCodeDetailsDataTable, mtrllocId);
		if (null != tmpRow) {
			currentSelectedRow = tmpRow;
			// 更新到最新的lpn_last_bs_mn_lpn_row
			tmpRow.setObject("bs_mn_lpn_row", lpnLastBsMnLpnRow);
		}
		log("currentSelectedRow after:[{}]", CoreUtils.objectToJson(currentSelectedRow),
				System.identityHashCode(currentSelectedRow));

		int lpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
		String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
		String nextStep = null;

		if (lpnMpStat == 6) { // 待更换状态
			log("lpnId:[{}],lpn:[{}] invoke inputQtyToQd().", lpnId, lpn);
			nextStep = inputQtyToQd(params); // 弹窗输入退卷的数量
		} else if (lpnMpStat == 1 && StringUtils.equals(moCode, mnCode)) { // 已上料
			log("lpnMpStat == LpnMpStat.MP && moCode:[{}] equals mnCode:[{}]", moCode, mnCode);
		} else { // 进行中间处理
			log("lpnId:[{}],lpn:[{}] invoke inputQtyToWholeBorrow().", lpnId, lpn);
			nextStep = inputQtyToWholeBorrow(params);
		}

		DataRow r = DataRowImpl.create();

		boolean lpnIsMp=false;
		if (lpnMpStat == 1 && StringUtils.equals(moCode, mnCode)) {lpnIsMp=true;}
		
		// inputQtyToQd and inputQtyToWholeBorrow replace the record in params after their writes.
		// Copying its mn_inc keeps the row pointing at the current issue record, which save
		// reloads by mn_inc.
		lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);
		currentSelectedRow.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc")); // mn_inc是由退料 整盒借领中退料 导致的
		log("after diff lpnMpStat, currentSelectedRow:[{}],[{}]", CoreUtils.objectToJson(currentSelectedRow),
				System.identityHashCode(currentSelectedRow));
		// mn_inc is already synced when a next_step is returned, so the row stays correct while
		// the screen waits for input.
		if (StringUtils.isNotEmpty(nextStep)) {
			r.setString("next_step", nextStep);
			return r;
		}

		// bindAndVerify may run a whole borrow, which again changes the record in params, hence
		// the second sync.
		r = bindAndVerify(params);
		lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);
		currentSelectedRow.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc")); // mn_inc可能由绑定料盒操作导致更新了
		log("after bindAndVerify,currentSelectedRow:[{}],[{}]", CoreUtils.objectToJson(currentSelectedRow),
				System.identityHashCode(currentSelectedRow));
		log("validateWithDiffLpnMpStat() complete.lpnId:[{}],lpn:[{}]", lpnId, lpn);
		return r;
	}

	/**
	 * Asks an automated store to deliver a reel for one position. It refuses when a reel is
	 * already bound at the position for this order. Candidate materials are the given mtrl_code
	 * plus every material listed at the position. It takes the first location binding from
	 * smtGetLpnWithSwhForLD, resolves the store device and its model type, and inserts a queue row
	 * through the master transaction wrapper. Returns the chosen ds_loc_bind_row.
	 */
	public DataRow onlineStoreOut(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code", "sub_code", "pos_code",
				"pos_type", "mtrl_code", "swh_opt_side" }, 7L);
		DataRow resultRow = DataRowImpl.create();
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		String posCode = params.getString("pos_code");
		int posType = params.getInt("pos_type");
		String mtrlCode = params.getString("mtrl_code");
		// 1 检查是否绑定
		String sql = "select lpn \n"
				+ " from bs_mn_lpn \n"
				+ " where org_code=:org_code and mn_code=:mn_code \n"
				+ " and dev_code=:dev_code and sub_code=:sub_code \n"
				+ " and pos_code=:pos_code and is_bind =:is_bind \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code",orgCode);
		p.setObject("mn_code",moCode);
		p.setObject("dev_code",devCode);
		p.setObject("sub_code",subCode);
		p.setObject("pos_code",posCode);
		p.setObject("is_bind","y");
		DataRow dsBindRow=masterDaoHelper.selectOne(sql, p);
		if(null !=dsBindRow&&dsBindRow.existsAndNotEmpty("lpn")) {
			String lpn=dsBindRow.getString("lpn");
			String errMsg=messageHelper.getAsFormat("smt.msg.1394",lpn,devCode,posCode);
			throw new BusinessException(errMsg);
		}
		// A null material code drops the material filter, so every material planned at the
		// position is returned.
		DataTable samePosCodeMtrllocTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, devCode, subCode, posCode, null);
		List<String> mtrlCodes=new ArrayList<>();
		mtrlCodes.add(mtrlCode);
		if(samePosCodeMtrllocTable.isNotEmpty()) {
			Set<String> tmpSet=samePosCodeMtrllocTable.stream().map(x->x.getString("mtrl_code")).collect(Collectors.toSet());
			mtrlCodes.addAll(tmpSet);
		}
		
		p.clear();
		p.setObject("aorg_code",orgCode);
		p.setObject("amo_code", moCode);
		p.setObject("apos_type",posType);
		p.setObject("amtrl_codes", mtrlCodes);
		p.setObject("amesp0003", 0);
		p.setObject("adev_code",devCode);
		p.setObject("asub_code",subCode);
		p.setObject("apos_code",posCode);
		DataRow tmpResultRow=smtOnlineStoreService.smtGetLpnWithSwhForLD(p);
		DataTable dsLocBindTable=tmpResultRow.getObject("ds_loc_bind_table",DataTable.class);
		// No store location holds a suitable reel, and smt.msg.1395 names the order, device, sub
		// code and position.
		if(dsLocBindTable.isEmpty()) {
			String errMsg=messageHelper.getAsFormat("smt.msg.1395", moCode,devCode,subCode,posCode);
			throw new BusinessException(errMsg);
		}
		DataRow dsLocBindRow=dsLocBindTable.get(0);
		String swhDevCode=dsLocBindRow.getString("swh_dev_code");
		p.clear();
		p.setObject("org_code",orgCode);
		p.setObject("swh_dev_code",swhDevCode);
		// p keeps org_code when swh_dmd_code is added, so both store lookups share the org filter.
		DataRow bsSwhDevRow=checkHelper.checkData("bs_swh_dev", p, 7L);
		p.setObject("swh_dmd_code",bsSwhDevRow.getObject("swh_dmd_code"));
		DataRow bsSwhDmdRow=checkHelper.checkData("bs_swh_dmd", p, 7L);
		int swhDmdType=bsSwhDmdRow.getInt("swh_dmd_type");
		
		// The queue insert runs through doMasterTransactionWrapper rather than in the caller's own
		// context.
		checkHelper.doMasterTransactionWrapper(()->insertWmsSwhQueue(params,swhDmdType,dsLocBindRow));
		resultRow.setObject("ds_loc_bind_row", dsLocBindRow);
		return resultRow;
	}
	/**
	 * Builds one wms_swh_queue row from the chosen location binding. The store code is "-" and the
	 * storage location is the online location code. The order goes into ref_code, the operation
	 * side comes from the request, and the op, source, status and IMS columns get fixed starting
	 * values.
	 */
	private void insertWmsSwhQueue(DataRow params,int swhDmdType,DataRow dsLocBindRow) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		int swhOptSide = params.getInt("swh_opt_side");
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("org_code", orgCode);
		updateP.setObject("store_code", "-");
		updateP.setObject("storeloc_code", dsLocBindRow.getObject("onlineloc_code"));
		updateP.setObject("swh_dev_code", dsLocBindRow.getObject("swh_dev_code"));
		updateP.setObject("swh_devlayer_no", dsLocBindRow.getObject("swh_devlayer_no"));
		updateP.setObject("swh_loc_no", dsLocBindRow.getObject("swh_loc_no"));
		updateP.setObject("mtrl_code", dsLocBindRow.getObject("mtrl_code"));
		updateP.setObject("lpn_id", dsLocBindRow.getObject("lpn_id"));
		updateP.setObject("lpn", dsLocBindRow.getObject("lpn"));
		updateP.setObject("mn_inc", dsLocBindRow.getObject("mn_inc"));
		updateP.setObject("swh_area", dsLocBindRow.getObject("swh_area"));
		updateP.setObject("swh_loc_layer", dsLocBindRow.getObject("swh_loc_layer"));
		updateP.setObject("ref_code", moCode);
		updateP.setObject("swh_op_type", 10);
		updateP.setObject("swhsrc_type", 0);
		updateP.setObject("swh_opt_side", swhOptSide);
		// 取料批号
		DataRow ruleParams = new DataRowImpl();
		ruleParams.setString("org_code", orgCode);
		ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");
		// createCode produces a new lot number from rule WMS_SWH_LOTNO, and a new swh_queue_inc is
		// drawn from its sequence, so every call yields a distinct queue row.
		String swhLotno = this.bsService.createCode(ruleParams);
		updateP.setObject("swh_queue_inc", masterDaoHelper.getSequenceValue("swh_queue_inc"));
		updateP.setObject("swh_lotno", swhLotno);
		updateP.setObject("swh_dmd_type", swhDmdType);
		updateP.setObject("send_status", 0);
		updateP.setObject("exec_status", 0);

		updateP.setObject("ims_type", 2);
		updateP.setObject("ims_status", 0);
		updateP.setObject("ims_time", BigDecimal.ZERO);
		updateP.setObject("is_del", "n");
		updateP.setObject("queue_status", 0);

		masterDaoHelper.insertTable("wms_swh_queue", updateP);
	}
	/**
	 * 包含以下四个校验点 | 校验点 | 说明 << 料纸绑定点检查>> 是否绑定料纸 <<OID是否已经绑定>> OID是否需要绑定 <<防呆点检查>> 料纸和OID强管时判断 <<防呆点检查>>
	 * 料纸和料站强管时判断
	 *
	 * @param params
	 * @return
	 */
	private DataRow bindAndVerify(DataRow params) {
		// Runs binding and the fool-proof checks as a resumable dialog. Binding happens only when
		// the device model needs it, the reel is not yet bound, and already_feeder_bind is not
		// "y". The feeder comes from the scanned OID (checkbox), from the neighbouring positions
		// when auto-bound and they agree, or else from feeder_code_to_bind or feeder_code. Missing
		// input returns next_step scan_feeder_to_bind. After binding, err_proof_type 2 or 3 can
		// require scan_feeder_to_check and 1 or 3 require scan_pos_code_to_check. The final result
		// marks has_scan and returns single_complete.
		checkHelper.checkParams(params, new String[] { "scan_feeder_code_checkbox" }, 1L);
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "lpn_id", "lpn", "lpn_last_bs_mn_lpn_row",
						"is_share", "unused_flag", "pos_code_details_rows", "pos_code_details_data_table" },
				5L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String lpnId = params.getString("lpn_id");
		String lpn = params.getString("lpn");
		String isShare = params.getString("is_share");
		String unusedFlag = params.getString("unused_flag");

		DataRow lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);

		DataTable posCodeDetailsDataTable = params.getObject("pos_code_details_data_table", DataTable.class);
		DataTable posCodeDetailsRows = params.getObject("pos_code_details_rows", DataTable.class);
		DataRow selectedRow = posCodeDetailsRows.get(0);

		log("bindAndVerify() begin.lpnId:[{}],lpn:[{}] ", lpnId, lpn);
		log("selectedRow before:[{}],[{}]", CoreUtils.objectToJson(selectedRow), System.identityHashCode(selectedRow));
		String selectedMtrllocId = selectedRow.getString("mtrlloc_id");
		// Resolves the table row by the selected row's own mtrlloc_id, so has_scan is set on the
		// object that save iterates.
		DataRow tmp = getPosCodeDataTableCurrentRow(posCodeDetailsDataTable, selectedMtrllocId);
		if (null != tmp) {
			selectedRow = tmp;
		}
		log("selectedRow after:[{}],[{}]", CoreUtils.objectToJson(selectedRow), System.identityHashCode(selectedRow));
		String selectedPosCode = selectedRow.getString("pos_code");

		DataRow r = DataRowImpl.create();
		String scanFeederCodeCheckBox = params.existsAndNotEmpty("scan_feeder_code_checkbox")
				? params.getString("scan_feeder_code_checkbox")
				: "n";
		String feederCodeOid = null;
		if (StringUtils.equals(scanFeederCodeCheckBox, "y")) {
			checkHelper.checkParams(params, new String[] { "feeder_code" }, 5L);
			feederCodeOid = params.getString("feeder_code");
		}
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dev_code", devCode);
		DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 5L);
		String dmdCode = bsDevRow.getString("dmd_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dmd_code", dmdCode);
		DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
		String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
		String fedBindType = bsDevMdSmtRow.getString("fed_bind_type");

		// 每次绑定_需要获取绑定的ORG_CODE,MN_INC
		String isBind = lpnLastBsMnLpnRow.getString("is_bind");
		// 当CRT debug 需要考虑进行 OID绑定，校验的处理
		String isAutoBind = lpnLastBsMnLpnRow.getString("is_auto_bind");
		
		String alreadyFeederBind = params.existsAndNotEmpty("already_feeder_bind")
				? params.getString("already_feeder_bind")
				: "n";
		log("lpn:[{}],alreadyFeederBind:[{}]", lpn, alreadyFeederBind);
		// 1.料站绑定点
		// 是否点过料站绑定点
		if (StringUtils.equals(alreadyFeederBind, "n")) {
			// 料站是否绑定判断
			if (StringUtils.equals(isNeedBind, "y") && StringUtils.equals(isBind, "n")) {
				// 料纸是否绑定
				String finalFeederCode = null;
				// "y" means the chosen code is a full OID whose suffix must be stripped before
				// binding. "n" is used when the code is copied from the reel's record, which
				// already holds the bare feeder code.
				String finalFeederCodeWithSuffixFlg = "y";
				// 对于绑定需要，LPN 绑定 料站拦截上料
				// 料纸勾选扫描OID 则按照勾选方式进行处理@see feederCode_checkbox
				if (StringUtils.equals(scanFeederCodeCheckBox, "y")) {
					finalFeederCode = feederCodeOid;
				} else if (StringUtils.equals(isAutoBind, "y")) {
					// 如果料纸非自动绑定70系列离线绑定料纸的需求保留 如果勾选了查询到的料纸LPN为自动绑定则执行以下逻辑 其余的需要从 feeder_code_to_bind 赋值 获取
					// 通过 判断同一个料站下面的 其他有还在生产 没生产完的料站是否有绑定 料纸是否是相同的？
					// 如果是相同的 不需要绑定直接轧通
					String isSame = isNextPosCodeBindFeederIsSame(lpnLastBsMnLpnRow);
					if (StringUtils.equals(isSame, "y")) {
						finalFeederCode = lpnLastBsMnLpnRow.getString("feeder_code");
						finalFeederCodeWithSuffixFlg = "n";
					} else {
						// 检查是否传了feeder_code_to_bind
						if (params.notExistsOrIsEmpty("feeder_code_to_bind")) {
							r.setString("next_step", "scan_feeder_to_bind");
							log("bindAndVerify().lpn:[{}],next_step:[{}]", lpn, r.getObject("next_step"));
							return r;
						}
						finalFeederCode = params.getString("feeder_code_to_bind");
					}
				} else {
					if (params.notExistsOrIsEmpty("feeder_code")) {
						r.setString("next_step", "scan_feeder_to_bind");
						log("bindAndVerify().lpn:[{}],next_step:[{}]", lpn, r.getObject("next_step"));
						return r;
					}
					finalFeederCode = params.getString("feeder_code");
				}
				// 料纸绑定
				String feederCodeNoSuffix = finalFeederCode;
				if (StringUtils.equals(finalFeederCodeWithSuffixFlg, "y")) {
					// 如果是自动绑定 feeder_sfx 未编辑去除后缀
					feederCodeNoSuffix = smtEquipCommonService.getFeederCodePrefix(finalFeederCode);
				}
				p.clear();
				String bindDevCode = lpnLastBsMnLpnRow.getString("dev_code");
				String bindSubCode = lpnLastBsMnLpnRow.getString("sub_code");
				String mainCode = lpnLastBsMnLpnRow.getString("main_code");
				// 绑定校验
				p.setObject("org_code", orgCode);
				p.setObject("pl_code", plCode);
				p.setObject("mo_code", moCode);
				// Reel validation is done for the selected position, not for the position on the
				// reel's record.
				p.setObject("dev_code", selectedRow.getString("dev_code"));
				p.setObject("sub_code", selectedRow.getString("sub_code"));
				p.setObject("pos_code", selectedRow.getString("pos_code"));
				p.setObject("lpn", lpn);
				p.setObject("lpn_id", lpnId);
				p.setObject("main_code", mainCode);
				DataRow validateLpnResultRow = smtEquipCommonService.feederBindValidateLpn(p);

				// 料纸验证
				p.setObject("feeder_code", finalFeederCode);
				if (params.existsAndNotEmpty("check_spare_confirm")) {
					p.setObject("check_spare_confirm", params.getObject("check_spare_confirm"));
				}
				if (params.existsAndNotEmpty("has_confirm_authority")) {
					p.setObject("has_confirm_authority", params.getObject("has_confirm_authority"));
				}
				smtEquipCommonService.feederBindValidateFeeder(p);
				// SMT调拨
				if (validateLpnResultRow.existsAndNotEmpty("ot_flag")
						&& validateLpnResultRow.getString("ot_flag").equals("y")) {
					log("bindAndVerify().lpn:[{}],ot_flag:[{}],invoke WholeBorrowParam.", lpn,
							validateLpnResultRow.getString("ot_flag"));
					DataRow wholeBorrowParam = DataRowImpl.create();
					wholeBorrowParam.setObject("org_code", orgCode);
					wholeBorrowParam.setObject("pl_code_t", selectedRow.getString("pl_code"));
					wholeBorrowParam.setObject("mo_code_t", selectedRow.getString("mo_code"));
					wholeBorrowParam.setObject("dev_code_t", selectedRow.getObject("dev_code"));
					wholeBorrowParam.setObject("sub_code_t", selectedRow.getObject("sub_code"));
					wholeBorrowParam.setObject("pos_code_t", selectedRow.getObject("pos_code"));
					wholeBorrowParam.setObject("lpn_id", lpnId);
					wholeBorrowParam.setObject("lpn", lpn);
					wholeBorrowParam.setObject("qty", lpnLastBsMnLpnRow.getObject("remain_qty"));
					wholeBorrowParam.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
					invokeWholeBorrow(lpnLastBsMnLpnRow, wholeBorrowParam);
					lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
					params.setObject("lpn_last_bs_mn_lpn_row", new Params(lpnLastBsMnLpnRow));
				}
				p.setObject("feeder_code", feederCodeNoSuffix);
				smtEquipCommonService.feederBind(p);
				params.setObject("already_feeder_bind", "y");
			}
		}
		// 防呆校验
		int errProofType = bsDevMdSmtRow.getInt("err_proof_type");
		// The feeder fool-proof scan is required for err_proof_type 2 or 3 unless the feeder was
		// already proven by a ticked OID scan on a model that needs binding with a reel that is
		// not auto-bound. Example: is_need_bind "y", is_auto_bind "n", checkbox "y", type 3 skips
		// this scan but still asks for the position scan.
		if ((StringUtils.equals(isNeedBind, "n") || StringUtils.equals(isAutoBind, "y")
				|| !StringUtils.equals(scanFeederCodeCheckBox, "y")) && (errProofType == 2 || errProofType == 3)) {
			// 料纸防呆校验
			if (params.notExistsOrIsEmpty("feeder_code_to_check")) {
				r.setString("next_step", "scan_feeder_to_check");
				log("bindAndVerify().lpn:[{}],next_step:[{}]", lpn, r.getObject("next_step"));
				return r;
			}
			// Throws when the scanned OID is not the feeder bound to this reel at its position.
			scanFeederToCheck(params);
		}

		// Position fool-proof for types 1 and 3: the scanned code must equal the selected row's
		// pos_code exactly, or smt.msg.0639 is raised.
		if (errProofType == 1 || errProofType == 3) {
			// 料站防呆校验
			if (params.notExistsOrIsEmpty("pos_code_to_check")) {
				r.setString("next_step", "scan_pos_code_to_check");
				log("bindAndVerify().lpn:[{}],next_step:[{}]", lpn, r.getObject("next_step"));
				return r;
			}
			String posCodeToCheck = params.getString("pos_code_to_check");
			if (!StringUtils.equals(selectedPosCode, posCodeToCheck)) {
				String msg = messageHelper.getAsFormat("smt.msg.0639");
				throw new BusinessException(msg);
			}
		}
		// Marks the table row as done; this is what makes the LPN count as scanned for later
		// validateLpn calls.
		selectedRow.setObject("has_scan", "y");
		r.setObject("next_step", "single_complete");
		log("bindAndVerify() selectedRow before complete:[{}],[{}]", CoreUtils.objectToJson(selectedRow),
				System.identityHashCode(selectedRow));
		log("bindAndVerify() complete,lpnId:[{}],lpn:[{}],next_step:[{}]", lpnId, lpn, r.getObject("next_step"));
		return r;
	}

	/**
	 * BsMo 数据是否更新
	 *
	 * 校验工单状态是否发生改变
	 * 校验is_tf_lock是否发生改变
	 */
	public void checkMoFieldChanged(DataRow bsMoBeforeRow, DataRow bsMoAfterRow) {
		// Compares a bs_mo row read before the writes with one read after. A change in mo_stat
		// gives mes.msg.0746 and a change in is_tf_lock gives mes.msg.0747. save and saveSingle
		// call it after their writes, inside their @MasterTransactional methods.
		String moCode = bsMoBeforeRow.getString("mo_code");
		int moStat = bsMoBeforeRow.getInt("mo_stat");
		int moStatAfter = bsMoAfterRow.getInt("mo_stat");
		if (moStat != moStatAfter) {
			String msg = messageHelper.getAsFormat("mes.msg.0746", moCode);
			throw new BusinessException(msg);
		}
		String isTfLock = bsMoBeforeRow.getString("is_tf_lock");
		String isTfLockAfter = bsMoAfterRow.getString("is_tf_lock");
		if (!StringUtils.equals(isTfLock, isTfLockAfter)) {
			String msg = messageHelper.getAsFormat("mes.msg.0747", moCode);
			throw new BusinessException(msg);
		}
	}

	/**
	 * 校验料号料站是否一致 lpn mp stat是否为  1  料站是否绑定 料别是否一致
	 * 
	 * @param optSrcType
	 * @param scanLpnRow
	 * @param bsMnLpnRow
	 * @param bsDevMdSmtRow
	 */
	private void checkPosCodeBeforeSave(int optSrcType, DataRow scanLpnRow, DataRow bsMnLpnRow,
			DataRow bsDevMdSmtRow) {

		// Re-checks one row just before its writes. The order comes from the issue record's
		// mn_code, and the position and material come from the scanned row. The material must
		// still be listed at the position and the reel must be in lpn_mp_stat 1. For opt_src_type
		// 35, the default of save and saveSingle, two more checks run: an unbound reel on a model
		// that needs binding is refused at positions of pos_type 1 or 3, and the SKU is checked
		// when the position carries a sku_code.
		String orgCode = bsMnLpnRow.getString("org_code");
		String lpnId = bsMnLpnRow.getString("lpn_id");
		String lpn = bsMnLpnRow.getString("lpn");
		String moCode = bsMnLpnRow.getString("mn_code");
		String devCode = scanLpnRow.getString("dev_code");
		String subCode = scanLpnRow.getString("sub_code");
		String posCode = scanLpnRow.getString("pos_code");
		String mtrlCode = scanLpnRow.getString("mtrl_code");
		int posType = bsMnLpnRow.getInt("pos_type");
		String isBind = bsMnLpnRow.getString("is_bind");

		DataTable tmpTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, devCode, subCode, posCode,
				mtrlCode);

		if (tmpTable.isEmpty()) {
			String msg = messageHelper.getAsFormat("smt.msg.0143", lpn, devCode, posCode);
			throw new BusinessException(msg);
		}

		// Reels still in stay-change or any other state fail here. The return and borrow steps of
		// validateWithDiffLpnMpStat are what bring a reel to state 1 on this order.
		checkHelper.checkStat(bsMnLpnRow, "lpn", "lpn_mp_stat", 1);

		// 未绑定
		if (optSrcType == 35 && null != bsDevMdSmtRow) {
			String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
			boolean isPosTypeRibbonOrTubeStrong = posType == 1 || posType == 3;
			boolean tmpBoolean = StringUtils.equals(isNeedBind, "y") && isPosTypeRibbonOrTubeStrong;
			if (tmpBoolean) {
				if (StringUtils.equals(isBind, "n")) {
					String msg = messageHelper.getAsFormat("smt.msg.0636", devCode, posCode, lpn);
					throw new BusinessException(msg);
				}
			}
		}

		if (optSrcType == 35) { // 只有在正常上下料环节获取POS_CODE_DETAILS_ROWS校验SKU_CODE
			// ,在强换料时候不进行 SKU_CODE校验 取消料件校验强管，增加SKU校验（防呆防错）
			// 查询料件(已锁)
			// 校验sku_code
			DataRow tmpMtrllocRow = tmpTable.get(0);
			if (tmpMtrllocRow.existsAndNotEmpty("sku_code")) {
				String mainCode = tmpMtrllocRow.getString("main_code");
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setString("lpn_id", lpnId);
				DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);
				invokeValidateSkuCode(orgCode, moCode, devCode, subCode, posCode, mtrlCode, mainCode, bsLpnStockRow.getString("sku_code"));
			}

		}
	}

	/**
	 * Saves one reel for callers that already hold scan_lpn_row and bs_mn_lpn_row. Defaults are
	 * opt_src_type 35, event EVT_MES00003, enable_lpn_mixed "y" and check_tf_stat "y". The bs_mo
	 * snapshot is either passed in or read now, and is compared after innerSaveSingle.
	 */
	@MasterTransactional
	public void saveSingle(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "scan_lpn_row", "bs_mn_lpn_row" }, 5L);
		String orgCode = params.getString("org_code");
		int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 35;
		String evtCode = params.existsAndNotEmpty("evt_code") ? params.getString("evt_code") : "EVT_MES00003";
		String remark = params.existsAndNotEmpty("remark") ? params.getString("remark") : null;
		DataRow scanLpnRow = params.getObject("scan_lpn_row", DataRow.class);
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		DataRow bsDevMdSmtRow = params.existsAndNotEmpty("bs_dev_md_smt_row")
				? params.getObject("bs_dev_md_smt_row", DataRow.class)
				: null;
		String checkTfStat = params.existsAndNotEmpty("check_tf_stat") ? params.getString("check_tf_stat") : "y";
		String moCode = scanLpnRow.getString("mo_code");
		DataRow bsMoBeforeRow = params.existsAndNotEmpty("bs_mo_before_row")
				? params.getObject("bs_mo_before_row", DataRow.class)
				: null;
		// Passed through as is; null lets innerSaveSingle work the value out from phase
		// parameters.
		String isLdQc = params.existsAndNotEmpty("is_ld_qc") ? params.getString("is_ld_qc") : null;
		String enableLpnMixed = params.existsAndNotEmpty("enable_lpn_mixed") ? params.getString("enable_lpn_mixed")
				: "y";
		DataRow p = DataRowImpl.create();
		// 校验工单状态是否发生改变
		// 校验is_tf_lock是否发生改变
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// A bs_mo_before_row from the caller makes the comparison cover the span since the caller
		// read it, not just this method.
		if (null == bsMoBeforeRow) {
			bsMoBeforeRow = checkHelper.checkData("bs_mo", p, 5L);
		}
		DataRow innerSaveSingleParam = DataRowImpl.create();

		innerSaveSingleParam.setObject("org_code", orgCode);
		innerSaveSingleParam.setObject("opt_src_type", optSrcType);
		innerSaveSingleParam.setObject("evt_code", evtCode);
		innerSaveSingleParam.setObject("is_ld_qc", isLdQc);
		innerSaveSingleParam.setObject("scan_lpn_row", scanLpnRow);
		innerSaveSingleParam.setObject("bs_mn_lpn_row", bsMnLpnRow);
		innerSaveSingleParam.setObject("bs_dev_md_smt_row", bsDevMdSmtRow);
		innerSaveSingleParam.setObject("remark", remark);
		innerSaveSingleParam.setObject("enable_lpn_mixed", enableLpnMixed);
		innerSaveSingle(innerSaveSingleParam);
		DataRow bsMoAfterRow = checkHelper.checkData("bs_mo", p, 5L);
		// check_tf_stat "n" skips the comparison, so status or lock changes made during the save
		// are accepted.
		if (StringUtils.equals(checkTfStat, "y")) {
			checkMoFieldChanged(bsMoBeforeRow, bsMoAfterRow);
		}
	}

	/**
	 * Saves every row of pos_code_details_data_table in one transaction. Devices and their model
	 * SMT settings are fetched in batches first. For each row it matches the model row, takes
	 * is_ld_qc from params or else from the row, reloads bs_mn_lpn by the row's mn_inc, and calls
	 * innerSaveSingle. It then marks the sub code scanned, optionally removes pre-SL data,
	 * compares bs_mo with its state before the loop, and calls the save hook.
	 */
	@MasterTransactional
	public void save(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code",
						"pos_code_details_data_table" },
				5L);
		// 用于 3.4 接口调用
		DataRow customerInParams = DataRowImpl.create();
		customerInParams.addAll(params);

		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		DataTable posCodeDetailsDataTable = params.getObject("pos_code_details_data_table", DataTable.class);
		log("save() begin.");
		log("posCodeDetailsDataTable:[{}]", CoreUtils.objectToJson(posCodeDetailsDataTable.getRows()));

		int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 35;
		String evtCode = params.existsAndNotEmpty("evt_code") ? params.getString("evt_code") : "EVT_MES00003";
		String enableLpnMixed = params.existsAndNotEmpty("enable_lpn_mixed") ? params.getString("enable_lpn_mixed")
				: "y";
		String invokeSmtRemovePreSl = params.existsAndNotEmpty("invoke_smt_remove_pre_sl")
				? params.getString("invoke_smt_remove_pre_sl")
				: "y";
		String remark = params.existsAndNotEmpty("remark") ? params.getString("remark") : null;
		DataRow p = DataRowImpl.create();

		// Every table row must carry mn_inc, set during validateLpn and kept in sync by
		// validateWithDiffLpnMpStat. The loop saves all rows without filtering on has_scan.
		List<Long> mnIncList = posCodeDetailsDataTable.stream().map(x -> x.getLong("mn_inc"))
				.collect(Collectors.toList());
		List<DataRow> bsMnLpnRowList = getBsMnLpnBatch(mnIncList);

		Set<String> mtrlCodeSet = posCodeDetailsDataTable.stream().map(x -> x.getString("mtrl_code"))
				.collect(Collectors.toSet());
		List<DataRow> bsMtrlRowList = getBsMtrlBatch(orgCode, new ArrayList<String>(mtrlCodeSet));

		Set<String> devCodeSet = posCodeDetailsDataTable.stream().map(x -> x.getString("dev_code"))
				.collect(Collectors.toSet());
		List<DataRow> bsDevRowList = getBsDevBatch(orgCode, new ArrayList<String>(devCodeSet));
		Set<String> dmdCodeSet = bsDevRowList.stream().map(x -> x.getString("dmd_code")).collect(Collectors.toSet());
		List<DataRow> bsDevMdSmtRowList = getBsDevMdSmtBatch(orgCode, new ArrayList<String>(dmdCodeSet));

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		String isLdQc = params.existsAndNotEmpty("is_ld_qc") ? params.getString("is_ld_qc") : null;
		for (DataRow scanLpnRow : posCodeDetailsDataTable.getRows()) {

			// Throws common.undefined when the row's device or its model's SMT settings were not
			// found by the batch reads.
			DataRow bsDevMdSmtRow = matchDevDmdSmtRow(scanLpnRow.getString("dev_code"), bsDevRowList, bsDevMdSmtRowList);
			String rowIsLdQc = isLdQc;
			// A value in the request wins; otherwise the row's own is_ld_qc, fixed when it was
			// scanned, is used if the key exists.
			if (StringUtils.isEmpty(rowIsLdQc) && scanLpnRow.exists("is_ld_qc")) {
				rowIsLdQc = scanLpnRow.getString("is_ld_qc"); // 扫描出来时候已经确定了

			}
			p.clear();
			p.setLong("mn_inc", scanLpnRow.getLong("mn_inc"));
			DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
			DataRow innerSaveSingleParam = DataRowImpl.create();
			innerSaveSingleParam.setObject("org_code", orgCode);
			innerSaveSingleParam.setObject("opt_src_type", optSrcType);
			innerSaveSingleParam.setObject("evt_code", evtCode);
			innerSaveSingleParam.setObject("is_ld_qc", rowIsLdQc);
			innerSaveSingleParam.setObject("scan_lpn_row", scanLpnRow);
			innerSaveSingleParam.setObject("bs_mn_lpn_row", bsMnLpnRow);
			innerSaveSingleParam.setObject("bs_dev_md_smt_row", bsDevMdSmtRow);
			innerSaveSingleParam.setObject("remark", remark);
			innerSaveSingleParam.setObject("enable_lpn_mixed", enableLpnMixed);
			innerSaveSingle(innerSaveSingleParam);
			p.clear();
		}

		// Setting is_prod_scan "y" for the request's device and sub code removes it from
		// getDevSubCode and from the unscanned checks in scanLpnToFindSubcode.
		updateMesMoSubScan(orgCode, moCode, devCode, subCode);

		if (StringUtils.equals(invokeSmtRemovePreSl, "y")) {
			// 数据移除
			invokeSmtRemovePreSl(orgCode, moCode, devCode, subCode);
		}
		// 校验工单状态是否发生改变
		// 校验is_tf_lock是否发生改变
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);

		DataRow bsMoAfterRow = checkHelper.checkData("bs_mo", p, 5L);
		// Compared with the bs_mo row read before the loop, so a status or lock change during any
		// row's writes rejects the whole save.
		checkMoFieldChanged(bsMoRow, bsMoAfterRow);
		checkHelper.checkCustomInterfaceCall(() -> {
			smtServiceIntercept.smtSaveDataForLoadMtrlApi(SmtColumnType.FeedingType.FIRST_FEEDING, customerInParams, params); // 上料数据保存
		});

	}

	/**
	 * Performs the writes for one reel. In order: pre-save checks, MSD handling, mixed-reel split,
	 * moving the reel to state 2 at the scanned position, the load record, the log, removing the
	 * external LPN link, and closing the open exception for the position.
	 */
	private void innerSaveSingle(DataRow params) {
		String orgCode = params.getString("org_code");
		int optSrcType = params.getInt("opt_src_type");
		String evtCode = params.getString("evt_code");
		DataRow scanLpnRow = params.getObject("scan_lpn_row", DataRow.class);
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		DataRow bsDevMdSmtRow = params.existsAndNotEmpty("bs_dev_md_smt_row")
				? params.getObject("bs_dev_md_smt_row", DataRow.class)
				: null;
		String remark = params.existsAndNotEmpty("remark") ? params.getString("remark") : null;
		String enableLpnMixed = params.existsAndNotEmpty("enable_lpn_mixed") ? params.getString("enable_lpn_mixed")
				: "y";
		String lpnId = scanLpnRow.getString("lpn_id");
		String lpn = scanLpnRow.getString("lpn");
		String plCode = scanLpnRow.getString("pl_code");
		String moCode = scanLpnRow.getString("mo_code");
		String devCode = scanLpnRow.getString("dev_code");
		String isLdQc = null;

		checkPosCodeBeforeSave(optSrcType, scanLpnRow, bsMnLpnRow, bsDevMdSmtRow);
		DataRow p = DataRowImpl.create();
		// 2.2 查询主料件
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);

		long mnInc = bsMnLpnRow.getLong("mn_inc");
		BigDecimal remainQty = bsMnLpnRow.getNumeric("remain_qty");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		// Resolution of is_ld_qc: an explicit value wins. Otherwise, if MESP0118 lacks element 1
		// it becomes "n". If not, it stays null, so the first mixed sub reel sets it through
		// getIsLdQcByPrm, or insertMesMoMtrlLd derives it for the main reel.
		if (params.existsAndNotEmpty("is_ld_qc")) {
			isLdQc = params.getString("is_ld_qc");
		} else {
			boolean contain = isMesp0118ContainsFirstFeeding(orgCode, phaseCode);
			if (!contain) {
				isLdQc = "n";
			}
		}
		String isMsd = bsMtrlRow.getString("is_msd");
		// MSD materials go through the warehouse check first, then the disposal call, for the main
		// reel only.
		if (StringUtils.equals(isMsd, "y")) {
			// 调用外仓接口处理MSD
			invokeWmsToDealWithMsd(orgCode, lpnId);
		}

		// 处理LPN混装
		BigDecimal allQty = BigDecimal.ZERO;
		// 料盒混装管制由参数enable_lpn_mixed决定
		if (StringUtils.equals(enableLpnMixed, "y")) {
			// Mixed reels: the remain_qty of the sub reels mixed into this issue is summed, and
			// the main reel must hold more than that sum. Example: main 1000 with sub quantities
			// 300 and 200 loads 500 for the main reel; a sum of 1000 is refused as equal and 1200
			// is refused as larger.
			DataTable mesMoLpnMixTable = getMesMoLpnMix(orgCode, moCode, mnInc);
			if (mesMoLpnMixTable.isNotEmpty()) {
				for (DataRowImpl lpnMixRow : mesMoLpnMixTable.getRows()) {
					BigDecimal tmpRemainQty = lpnMixRow.getNumeric("remain_qty");
					allQty = NumberUtils.add(tmpRemainQty, allQty);
				}
				if (NumberUtils.less(remainQty, allQty)) {
					String msg = messageHelper.getAsFormat("mes.msg.0743", lpn, remainQty);
					throw new BusinessException(msg);
				}
				if (NumberUtils.equal(remainQty, allQty)) {
					String msg = messageHelper.getAsFormat("mes.msg.0744", lpn, remainQty);
					throw new BusinessException(msg);
				}

				// Each mixed sub reel is moved to the main reel's position in state 2 with its mix
				// quantity. Its stock row is reset to is_useup "n", a load row and a log are
				// written, and the mix row is deleted.
				for (DataRowImpl mixRow : mesMoLpnMixTable.getRows()) {
					String subLpnId = mixRow.getString("sub_lpn_id");
					long subMnInc = mixRow.getLong("sub_mn_inc");
					p.clear();
					p.setString("org_code", orgCode);
					p.setString("lpn_id", subLpnId);
					DataRow subLpnBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);

					p.clear();
					p.setString("org_code", orgCode);
					p.setString("mtrl_code", subLpnBsLpnStockRow.getString("mtrl_code"));
					DataRow subLpnBsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);

					p.clear();
					p.setLong("mn_inc", subMnInc);
					DataRow subLpnBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);

					DataRow updateBsLpnStockParam = updateSubLpnBsLpnStock(lpn, subLpnBsLpnStockRow);
					DataRow updateBsMnLpnParam = updateSubLpnBsMnLpn(scanLpnRow, mixRow, bsMnLpnRow,
							subLpnBsMnLpnRow);
					p.clear();
					p.setLong("mn_inc", subLpnBsMnLpnRow.getLong("mn_inc"));

					// Reloaded so the load record reads the position and quantity just written
					// rather than the old values.
					subLpnBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);

					// Once the first sub reel fixes is_ld_qc, later sub reels and the main reel's
					// load record reuse that value.
					if (StringUtils.isEmpty(isLdQc)) {
						isLdQc = smtMaterialCommonService.getIsLdQcByPrm(bsMoRow, subLpnBsMnLpnRow);
					}
					DataRow insertMesMoMtrlLdParam = insertSubLpnMesMoMtrlLd(isLdQc, bsMoRow, mixRow,
							subLpnBsMtrlRow, subLpnBsMnLpnRow);
					insertSubLpnBsLog(orgCode, evtCode, moCode, subLpnBsMnLpnRow, updateBsLpnStockParam,
							updateBsMnLpnParam, insertMesMoMtrlLdParam);
					deleteSubLpn(mixRow);
				}

			}
		}

		// 上料
		remainQty = NumberUtils.subtract(remainQty, allQty);
		DataRow updateBsMnLpnParam = updateBsMnLpn(remainQty, scanLpnRow, bsMnLpnRow);
		p.clear();
		p.setLong("mn_inc", bsMnLpnRow.getLong("mn_inc"));
		// Reloaded after the update so the load record and log carry the new state, position and
		// quantity.
		bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);

		DataRow insertMesMoMtrlLdParam = insertMesMoMtrlLd(remainQty, isLdQc, bsMtrlRow, bsMoRow, bsMnLpnRow);
		insertBsLog(orgCode, evtCode, moCode, bsMnLpnRow, updateBsMnLpnParam, insertMesMoMtrlLdParam, remark);
		// 断开外部LPN关联
		dissolveExtLpnRelationship(orgCode, moCode, bsLpnStockRow);

		// 处理异常记录
		handlingExcep(orgCode, moCode, plCode, devCode, scanLpnRow.getString("sub_code"),
				scanLpnRow.getString("pos_code"));

	}

	/**
	 * 是否启用EAM
	 *
	 * @return
	 */
	private boolean enableEam() {
		// EAM is consulted only when grantHelper reports it enabled; the decision is made by the
		// helper, not here.
		boolean enabled = grantHelper.enableEam();
		return enabled;
	}

	/**
	 * Reels bound to a feeder in lpn_mp_stat 1 or 2 whose issue date falls within 180 days of
	 * server time. The descending sort puts state 2 rows first.
	 */
	private DataTable getMpStatOrRackBindBsMnLpn(String orgCode, String feederCode) {
		String sql = " select * \n" + " from bs_mn_lpn \n" + " where org_code =:org_code \n"
				+ " and is_bind ='y' \n" + " and feeder_code =:feeder_code \n" + " and lpn_mp_stat in(1,2) \n"
				+ " and mn_out_date>=:mn_out_date \n" + " order by lpn_mp_stat desc ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("feeder_code", feederCode);
		p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Reads the bs_mo_mtrlloc rows of one exact order/device/sub/position. The material filter is
	 * added only for a non-empty code; with null or "" every material at the position is returned.
	 * The mtrl_code key is set either way but is only referenced when the filter is present.
	 */
	private DataTable getBsMoMtrllocWithSamePosCodeAndMtrlCode(String orgCode, String moCode, String devCode,
			String subCode, String posCode, String mtrlCode) {
		DataRow p = DataRowImpl.create();

		StringBuilder sql = new StringBuilder(
				" select mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main ,main_code ,dosage ,point_str ,sku_code ,pos_type , \n"
						+ " fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld ,verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage ,remark \n"
						+ " from bs_mo_mtrlloc \n"
						+ " where org_code =:org_code \n"
						+ " and mo_code =:mo_code \n"
						+ " and dev_code =:dev_code \n"
						+ " and sub_code =:sub_code \n"
						+ " and pos_code=:pos_code \n");
		if (StringUtils.isNotEmpty(mtrlCode)) {
			sql.append(" and mtrl_code =:mtrl_code ");
		}
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);

		p.setObject("mtrl_code", mtrlCode);

		return masterDaoHelper.select(sql.toString(), p);
	}

	/**
	 * Stay-change records (lpn_mp_stat 6) of a feeder within 180 days, newest mp_stat_t first.
	 * There is no is_bind filter, unlike the MP/rack query.
	 */
	private DataTable getStayChangeBindBsMnLpn(String orgCode, String feederCode) {
		String sql = "select * \n" 
				+ " from bs_mn_lpn \n" 
				+ " where org_code =:org_code \n"
				+ " and feeder_code =:feeder_code \n" 
				+ " and mn_out_date >=:mn_out_date \n"
				+ " and lpn_mp_stat =6 \n" 
				+ " order by mp_stat_t desc ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("feeder_code", feederCode);
		p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Finds the reel bound at the row's exact position for its order, matching main_code against
	 * the material entered for the position. The date bound is strictly after 180 days back. There
	 * is no ORDER BY, so with several matches the database decides which row is first; null means
	 * nothing is bound.
	 */
	private DataRow getCurrentPosCodeBindLpn(String orgCode, DataRow currentPosCodeDetailsRow) {
		String moCode = currentPosCodeDetailsRow.getString("mo_code");
		String devCode = currentPosCodeDetailsRow.getString("dev_code");
		String subCode = currentPosCodeDetailsRow.getString("sub_code");
		String posCode = currentPosCodeDetailsRow.getString("pos_code");
		// 这里是获取POSCODE实际录入mtrl_code是为了校验根据料站录入的料号查询到的
		String mtrlCode = currentPosCodeDetailsRow.getString("mtrl_code");

		String sql =
				"select * \n" + " from bs_mn_lpn \n"
						+ " where \n org_code =:org_code \n"
						+ " and mn_code =:mo_code \n"
						+ " and dev_code =:dev_code \n"
						+ " and sub_code =:sub_code \n"
						+ " and pos_code =:pos_code \n"
						// 料站录入的料号
						+ " and main_code =:mtrl_code \n"
						+ " and is_bind ='y' \n"
						+ " and mn_out_date >:mn_out_date ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		// 料站录入的料号
		p.setObject("mtrl_code", mtrlCode);
		p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		DataTable table = masterDaoHelper.select(sql, p);
		if (table.isNotEmpty()) {
			return table.get(0);
		}
		return null;

	}

	/**
	 * Passes the spare with smd_type 2 to the EAM online check, with keys carrying the "a" prefix
	 * that service reads.
	 */
	private DataRow invokeEamCheckSpareForOnline(String orgCode, String spareCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("aspare_code", spareCode);
		p.setObject("asmd_type", 2);
		DataRow rr = eamSpareCommonService.eamCheckSpareForOnline(p);
		return rr;
	}

	/**
	 * Hands the whole spare and spare model rows to the base service, which checks usage times and
	 * days and reports through warnMsg.
	 */
	private DataRow invokeBsCheckSpareTimesAndDays(String orgCode, DataRow dsSpareRow, DataRow dsSpareMdRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("dsspare", dsSpareRow);
		p.setObject("dsSmd", dsSpareMdRow);
		p.setObject("asmd_type", 2);
		return bsService.bsCheckSpareTimesAndDays(p);
	}


	/**
	 * Reads the position's planned sku_code (null when the material is not listed there) and lets
	 * checkSkuCode compare it with the reel's stock sku_code.
	 */
	private void invokeValidateSkuCode(String orgCode,String moCode,String devCode,String subCode,String posCode,String mtrlCode,String mainCode,String lpnSkuCode) {
		
		DataTable tmpTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, devCode, subCode, posCode, mtrlCode);
		String posCodeSkuCode=null;
		if (tmpTable.isNotEmpty()) {
			DataRow tmpRow = tmpTable.get(0);
			posCodeSkuCode=tmpRow.getString("sku_code");
		}
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("pos_code", posCode);
		p.setString("mtrl_code", mtrlCode);
		p.setString("main_code", mainCode);
		// 料件校验
		p.setString("lpn_sku_code", lpnSkuCode);
		p.setString("pos_code_sku_code", posCodeSkuCode);
		smtEquipCommonService.checkSkuCode(p);
	}

	/**
	 * Marks a reel as "unused" only when all of these hold: it belongs to another order, the
	 * material is shared, it is in state 1, remain_qty equals lpn_init_qty, and it has no load
	 * record at all. Example: init 5000, remain 5000, no load row, other order, shared gives "y";
	 * remain 4800 gives "n". The load lookup uses the record's org and lpn_id.
	 */
	private String getUnusedFlag(String isShare, String moCode, DataRow lpnLastBsMnLpnRow) {
		String unusedFlag = "n";
		String orgCode = lpnLastBsMnLpnRow.getString("org_code");
		String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
		String lpnId = lpnLastBsMnLpnRow.getString("lpn_id");
		int lpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
		BigDecimal lpnInitQty = lpnLastBsMnLpnRow.getNumeric("lpn_init_qty");
		BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
		// 必须让remain_qty == lpn_init_qty且无上料记录时才视为未使用
		String sql = "select ld_inc ,org_code ,mn_inc \n"
				+ " from mes_mo_mtrl_ld \n" + "  where org_code=:org_code \n" + "  and lpn_id=:lpn_id ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		DataRow tmpRow = masterDaoHelper.selectOne(sql, p);

		if (!StringUtils.equals(moCode, mnCode) && StringUtils.equals(isShare, "y")&& lpnMpStat == 1 && NumberUtils.equal(lpnInitQty, remainQty)&& null == tmpRow) {
			unusedFlag = "y";
		}
		return unusedFlag;
	}

	/**
	 * Asks whether a material is shared from one order to another; only the is_share value of the
	 * reply is used.
	 */
	private String invokeSmtGetMtrlIsShareInGrp(String orgCode, String fmMoCode, String toMoCode, String mtrlCode) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);
		p.setString("amtrl_code", mtrlCode);
		DataRow resultRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(p);
		return resultRow.getString("is_share");
	}

	/**
	 * All orders in a group, leaving out excludeMoCode when it is non-empty.
	 */
	private DataTable getAllMoInSameMoGrp(String orgCode, String moGrp, String excludeMoCode) {
		DataRow p = DataRowImpl.create();
		StringBuilder sql = new StringBuilder(
				"select * \n" + " from bs_mo \n" + " where org_code=:org_code \n" + " and mo_grp =:mo_grp \n");
		if (StringUtils.isNotEmpty(excludeMoCode)) {
			sql.append(" and mo_code <> :exclude_mo_code ");
			p.setString("exclude_mo_code", excludeMoCode);
		}
		p.setString("org_code", orgCode);
		p.setString("mo_grp", moGrp);
		return masterDaoHelper.select(sql.toString(), p);
	}

	/**
	 * Starts from "y" and stops at the first other order in the group reporting "n". A group with
	 * no other orders therefore counts as shared.
	 */
	private String isMtrlShareInMoGrp(String orgCode, String moCode, String moGrp, String mtrlCode) {
		DataTable tmpTable = getAllMoInSameMoGrp(orgCode, moGrp, moCode);
		String isShare = "y";
		for (DataRowImpl x : tmpTable.getRows()) {
			isShare = invokeSmtGetMtrlIsShareInGrp(orgCode, moCode, x.getString("mo_code"), mtrlCode);
			if (StringUtils.equals(isShare, "n")) {
				break;
			}
		}
		return isShare;
	}

	/**
	 * Issue material rows of an order for one material; validateLpn refuses the reel when there
	 * are none.
	 */
	private DataTable getBsMnMtrl(String orgCode, String moCode, String mtrlCode) {
		String sql = "select * \n" + " from bs_mn_mtrl \n" + " where org_code =:org_code \n"
				+ " and mn_code =:mo_code \n" + " and mtrl_code =:mtrl_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("mtrl_code", mtrlCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Reels bound in MP state (1) at one exact position of an order within 180 days, with just the
	 * columns validateLpn needs.
	 */
	private DataTable getPosCodeBindMpStatBsMnLpn(String orgCode, String moCode, String devCode, String subCode,
			String posCode) {
		String sql = "select org_code ,mn_inc ,lpn ,lpn_id ,mn_code ,dev_code ,sub_code ,pos_code ,is_bind ,lpn_mp_stat "
				+ " \n" + " from bs_mn_lpn \n" + " where org_code=:org_code \n" + " and mn_code=:mo_code \n"
				+ " and dev_code=:dev_code \n" + " and sub_code =:sub_code \n" + " and pos_code =:pos_code \n"
				+ " and is_bind ='y' \n" + " and lpn_mp_stat =1 \n" + " and mn_out_date >=:mn_out_date \n";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Compares the reel's recorded feeder with the bound records at sibling positions, meaning
	 * positions of the same order, device and sub code whose code starts with the same prefix,
	 * excluding the reel's own position. The LIKE pattern is the prefix plus "%". There is no
	 * state filter, and any differing feeder gives "n".
	 */
	private String isNextPosCodeBindFeederIsSame(DataRow bsMnLpnRow) {
		String isSame = "y";
		String sql = "select * \n" + " from bs_mn_lpn \n" + " where org_code =:org_code \n"
				+ " and mn_code=:mo_code \n"
				+ " and dev_code=:dev_code \n" 
				+ " and sub_code=:sub_code \n" + " and pos_code like :pos_code_prefix \n" + " and is_bind ='y' \n"
				+ " and pos_code <>:pos_code \n" + " and mn_out_date >=:mn_out_date \n";
		String posCode = bsMnLpnRow.getString("pos_code");
		String posCodePrefix = smtEquipCommonService.getPosCodePrefix(posCode);
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", bsMnLpnRow.getObject("org_code"));
		p.setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
		p.setObject("dev_code", bsMnLpnRow.getObject("dev_code"));
		p.setObject("sub_code", bsMnLpnRow.getObject("sub_code"));
		p.setObject("pos_code_prefix", posCodePrefix + "%");
		p.setObject("pos_code", bsMnLpnRow.getObject("pos_code"));
		p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		DataTable tmpTable = masterDaoHelper.select(sql, p);
		if (tmpTable.isNotEmpty()) {
			String feederCode = bsMnLpnRow.getString("feeder_code");

			for (DataRowImpl x : tmpTable.getRows()) {
				String nextPosFeederCode = x.getString("feeder_code");
				if (!StringUtils.equals(feederCode, nextPosFeederCode)) {
					isSame = "n";
					break;
				}
			}

		}
		return isSame;
	}

	/**
	 * Checks that a fool-proof OID scan is the feeder bound to this reel at its position. The OID
	 * is normalised to prefix-suffix, and the spare and feeder model must exist. The reel must be
	 * in state 1 on this order and bound, and its recorded feeder must equal the spare code. The
	 * device model must need binding with a non-zero fed_bind_type, and the suffix its position
	 * implies must match. Example: feeder "F001" at a position whose suffix computes to "L3" must
	 * be scanned as "F001-L3".
	 */
	private void scanFeederToCheck(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "lpn_id", "lpn", "feeder_code_to_check" },
				5L);

		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String lpnId = params.getString("lpn_id");
		String lpn = params.getString("lpn");
		String oid = params.getString("feeder_code_to_check");
		log("scanFeederToCheck() begin.lpnId:[{}],lpn:[{}]", lpnId, lpn);
		DataRow p = DataRowImpl.create();
		// 校验料站OID是否输入且格式是否正确
		boolean formatCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
		if (!formatCorrect) {
			String msg = messageHelper.getAsFormat("smt.msg.0134");
			throw new BusinessException(msg);
		}
		String sid = smtEquipCommonService.getFeederCodePrefix(oid);
		String px = smtEquipCommonService.getFeederCodeSuffix(oid);
		oid = sid + "-" + px;
		// 查询料站
		p.setString("org_code", orgCode);
		p.setString("spare_code", sid);
		DataRow bsSpareRow = getBsSpareRow(orgCode, sid);
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("smd_code", bsSpareRow.getString("smd_code"));
		// 料站格式校验
		DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);
		// 校验LPN下料记录,并取出料盒上次上料机台等资讯
		DataRow lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		if (null == lpnLastBsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
			throw new BusinessException(msg);
		}
		checkHelper.checkStat(lpnLastBsMnLpnRow, "lpn", "lpn_mp_stat", 1);
		String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
		if (!StringUtils.equals(moCode, mnCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0273", lpn, moCode);
			throw new BusinessException(msg);
		}
		String bsMnLpnIsBind = lpnLastBsMnLpnRow.getString("is_bind");
		if (!StringUtils.equals(bsMnLpnIsBind, "y")) {
			String msg = messageHelper.getAsFormat("smt.msg.0636",
					lpnLastBsMnLpnRow.getString("dev_code"), lpnLastBsMnLpnRow.getString("pos_code"),
					lpnLastBsMnLpnRow.getString("lpn"));
			throw new BusinessException(msg);
		}
		String bsMnLpnDevCode = lpnLastBsMnLpnRow.getString("dev_code");
		String bsMnLpnPosCode = lpnLastBsMnLpnRow.getString("pos_code");
		String bsMnLpnFeederCode = lpnLastBsMnLpnRow.getString("feeder_code");
		if (!StringUtils.equals(bsMnLpnFeederCode, sid)) {
			String msg = messageHelper.getAsFormat("smt.msg.0138", bsMnLpnDevCode, bsMnLpnPosCode,
					bsMnLpnFeederCode, sid);
			throw new BusinessException(msg);
		}
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dev_code", bsMnLpnDevCode);
		DataRow bsMnLpnDevBsDevRow = checkHelper.checkData("bs_dev", p, 5L);
		String dmdCode = bsMnLpnDevBsDevRow.getString("dmd_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dmd_code", dmdCode);
		// Flag 0L is used together with the null check just after it, so a missing model gives
		// smt.msg.0710 instead of the helper's own message.
		DataRow devMdRow = checkHelper.checkData("bs_dev_md", p, 0L);
		DataRow devMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
		if (null == devMdRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0710", lpn, bsMnLpnDevBsDevRow);
			throw new BusinessException(msg);
		}
		String isNeedBind = devMdSmtRow.getString("is_need_bind");
		if (!StringUtils.equals(isNeedBind, "y")) {
			String msg = messageHelper.getAsFormat("smt.msg.0136", devMdSmtRow.getString("dmd_code"));
			throw new BusinessException(msg);
		}
		checkHelper.checkStatNot(devMdSmtRow, "dmd_code", "fed_bind_type", 0);
		p.clear();
		p.setObject("fed_bind_type", devMdSmtRow.getObject("fed_bind_type"));
		p.setObject("pos_code", lpnLastBsMnLpnRow.getObject("pos_code"));
		p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
		String suffix = smtEquipCommonService.getFeederSfxByPosCode(p);
		String targetFeederCode = sid + "-" + suffix;
		if (!StringUtils.equals(targetFeederCode, oid)) {
			String msg = messageHelper.getAsFormat("smt.msg.0139", bsMnLpnDevCode, bsMnLpnPosCode, suffix, px);
			throw new BusinessException(msg);
		}
		log("scanFeederToCheck() complete.lpnId:[{}],lpn:[{}]", lpnId, lpn);
	}

	/**
	 * Moves a reel to the target order/position given by the *_t keys. The quantity must be above
	 * 0, then passes the borrow quantity check. Serial numbers are attached only when
	 * validateAndGetSnList returns some, and the borrow is then saved.
	 */
	private void invokeWholeBorrow(DataRow lpnLastBsMnLpnRow, DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code_t", "mo_code_t", "dev_code_t", "sub_code_t", "pos_code_t",
						"lpn_id", "lpn", "qty", "mn_inc" },
				5L);

		BigDecimal qty = params.getNumeric("qty");
		if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0224", qty);
			throw new BusinessException(errMsg);
		}
		smtOtherManageCommonService.wholeLpnBorrowValidateQty(params);
		String wholeLpnBorrowMsg = messageHelper.get("smt.msg.1384");
		List<String> snList = smtMaterialCommonService.validateAndGetSnList(qty, lpnLastBsMnLpnRow,
				wholeLpnBorrowMsg);
		if (!snList.isEmpty()) {
			params.setObject("sn_list", snList);
		}
		smtOtherManageCommonService.wholeLpnBorrowSave(params);
	}

	/**
	 * Returns the reel to stock using its issue record's target fields. The order is the record's
	 * mn_code, phase_type is 2, and enable_crs_sl is "y". A quantity of 0 or less is refused
	 * before the quantity check. Serial numbers are attached only when validateAndGetSnList
	 * returns some.
	 */
	private void invokeTranMtrlQd(BigDecimal qdQty, String phaseCode,DataRow lpnLastBsMnLpnRow) {
		DataRow p = DataRowImpl.create();
		p.addAll(lpnLastBsMnLpnRow,
				new String[] {"org_code",
						"lpn_id","lpn","main_code","mn_inc","pl_code_t","wp_code_t","dev_code_t","sub_code_t","pos_code_t",
						"is_wrqueue","sub_code_t","pos_code_t","feeder_code","wu_code_t"});
		p.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));
		p.setObject("phase_type", 2); // 表面处理阶段
		p.setObject("phase_code", phaseCode);
		p.setObject("qty", qdQty);
		p.setObject("enable_crs_sl", "y");
		if (NumberUtils.lessEqual(qdQty, BigDecimal.ZERO)) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0224", qdQty);
			throw new BusinessException(errMsg);
		}
		mesTranMtrlQdCommonService.tranMtrlQdCheckQty(p);
		String mesTranMtrlQdMsg = messageHelper.get("smt.msg.1387");
		List<String> snList = smtMaterialCommonService.validateAndGetSnList(qdQty, lpnLastBsMnLpnRow, mesTranMtrlQdMsg);
		if (!snList.isEmpty()) {
			p.setObject("sn_list", snList);
		}
		mesTranMtrlQdCommonService.tranMtrlQdSave(p);
	}

	/**
	 * Sets is_prod_scan "y" and the scan date on the sub-scan row. The old_ keys carry its current
	 * values, the same convention the other updateTable and deleteTable calls here use to identify
	 * the row.
	 */
	private void updateMesMoSubScan(String orgCode, String moCode, String devCode, String subCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		DataRow mesMoSubScanRow = checkHelper.checkData("mes_mo_sub_scan", p, 5L);
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("is_prod_scan", "y");
		updateP.setObject("last_scan_date", masterDaoHelper.getServerDateTime());
		updateP.setObject("old_org_code", mesMoSubScanRow.getObject("org_code"));
		updateP.setObject("old_mo_code", mesMoSubScanRow.getObject("mo_code"));
		updateP.setObject("old_dev_code", mesMoSubScanRow.getObject("dev_code"));
		updateP.setObject("old_sub_code", mesMoSubScanRow.getObject("sub_code"));
		updateP.setObject("old_is_prod_scan", mesMoSubScanRow.getObject("is_prod_scan"));
		updateP.setObject("old_last_scan_date", mesMoSubScanRow.getObject("last_scan_date"));
		masterDaoHelper.updateTable("mes_mo_sub_scan", updateP);
	}

	/**
	 * Queries materials in IN-lists of at most 500 codes. Example: 1203 codes run three queries of
	 * 500, 500 and 203. An empty list runs no query and returns an empty list. The same list
	 * object is cleared and refilled after each query.
	 */
	private List<DataRow> getBsMtrlBatch(String orgCode, List<String> mtrlCodeList) {
		List<DataRow> resultList = new ArrayList<>();
		String sql = "select * \n" + " from bs_mtrl \n" + " where org_code=:org_code \n"
				+ " and mtrl_code in (:mtrl_code_list) ";
		List<String> tmpList = new ArrayList<>();
		int segIndex = 0;
		for (int i = 0; i < mtrlCodeList.size(); i++) {
			tmpList.add(mtrlCodeList.get(i));
			segIndex++;
			if (segIndex >= 500 || i >= mtrlCodeList.size() - 1) {
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setObject("mtrl_code_list", tmpList);
				DataTable table = masterDaoHelper.select(sql, p);
				if (table.isNotEmpty()) {
					resultList.addAll(table.getRows());
				}
				tmpList.clear();
				segIndex = 0;
			}
		}
		return resultList;
	}

	/**
	 * Same 500-per-query chunking as the material batch, for devices; save uses the result to map
	 * each row's device to its model.
	 */
	private List<DataRow> getBsDevBatch(String orgCode, List<String> devCodeList) {
		List<DataRow> resultList = new ArrayList<>();
		String sql = "select * \n" + " from bs_dev \n" + " where org_code=:org_code \n"
				+ " and dev_code in (:dev_code_list) ";
		List<String> tmpList = new ArrayList<>();
		int segIndex = 0;
		for (int i = 0; i < devCodeList.size(); i++) {
			tmpList.add(devCodeList.get(i));
			segIndex++;
			if (segIndex >= 500 || i >= devCodeList.size() - 1) {
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setObject("dev_code_list", tmpList);
				DataTable tmpTable = masterDaoHelper.select(sql, p);
				if (tmpTable.isNotEmpty()) {
					resultList.addAll(tmpTable.getRows());
				}
				tmpList.clear();
				segIndex = 0;
			}
		}
		return resultList;
	}

	/**
	 * Same 500-per-query chunking, for model SMT settings keyed by dmd_code.
	 */
	private List<DataRow> getBsDevMdSmtBatch(String orgCode, List<String> dmdCodeList) {
		List<DataRow> resultList = new ArrayList<>();
		String sql = "select * \n" + " from bs_dev_md_smt \n" + " where org_code=:org_code \n"
				+ " and dmd_code in (:dmd_code_list) ";
		List<String> tmpList = new ArrayList<>();
		int segIndex = 0;
		for (int i = 0; i < dmdCodeList.size(); i++) {
			tmpList.add(dmdCodeList.get(i));
			segIndex++;
			if (segIndex >= 500 || i >= dmdCodeList.size() - 1) {
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setObject("dmd_code_list", tmpList);
				DataTable tmpTable = masterDaoHelper.select(sql, p);
				if (tmpTable.isNotEmpty()) {
					resultList.addAll(tmpTable.getRows());
				}
				tmpList.clear();
				segIndex = 0;
			}
		}
		return resultList;
	}

	/**
	 * Maps a device to its model SMT row through the batch lists. An unknown device or model
	 * throws common.undefined naming the column and value.
	 */
	private DataRow matchDevDmdSmtRow(String devCode, List<DataRow> bsDevRowList, List<DataRow> bsDevMdSmtRowList) {
		DataRow devMdSmtRow = null;
		Optional<DataRow> findFirst = bsDevRowList.stream()
				.filter(t -> StringUtils.equals(t.getString("dev_code"), devCode)).findFirst();
		if (findFirst.isPresent()) {
			DataRow devRow = findFirst.get();
			String dmdCode = devRow.getString("dmd_code");
			Optional<DataRow> dmdCodeFindFirst = bsDevMdSmtRowList.stream()
					.filter(x -> StringUtils.equals(x.getString("dmd_code"), dmdCode)).findFirst();
			if (dmdCodeFindFirst.isPresent()) {
				devMdSmtRow = dmdCodeFindFirst.get();
			} else {
				String dmdCodeColumnName = messageHelper.getColumn("dmd_code");
				String msg = messageHelper.getAsFormat("common.undefined", dmdCodeColumnName, dmdCode);
				throw new BusinessException(msg);
			}
		} else {
			String devCodeColumnName = messageHelper.getColumn("dev_code");
			String msg = messageHelper.getAsFormat("common.undefined", devCodeColumnName, devCode);
			throw new BusinessException(msg);
		}
		return devMdSmtRow;
	}

	/**
	 * Chunked like the other batches, with no org filter. Only issue records dated from 180 days
	 * back to one day ahead of server time are returned.
	 */
	private List<DataRow> getBsMnLpnBatch(List<Long> mnIncList) {
		List<DataRow> rList = new ArrayList<>();
		String sql = "select * \n" + "  from bs_mn_lpn \n" + " where mn_inc in (:mn_inc_list) \n"
				+ "  and mn_out_date between :mn_out_date1 and :mn_out_date2";
		List<Long> tmpList = new ArrayList<>();
		int segIndex = 0;
		for (int i = 0; i < mnIncList.size(); i++) {
			tmpList.add(mnIncList.get(i));
			segIndex++;
			if (segIndex >= 500 || i >= mnIncList.size() - 1) {
				DataRow p = DataRowImpl.create();
				p.setObject("mn_inc_list", tmpList);
				p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
				p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
				DataTable tmpTable = masterDaoHelper.select(sql, p);
				if (tmpTable.isNotEmpty()) {
					rList.addAll(tmpTable.getRows());
				}
				tmpList.clear();
				segIndex = 0;
			}
		}
		return rList;
	}

	/**
	 * Calls the pre-SL removal for one device and sub code of the order, with remove_tag 1 and the
	 * smt.msg.1383 text as remark.
	 */
	private void invokeSmtRemovePreSl(String orgCode, String moCode, String devCode, String subCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		p.setObject("adev_code", devCode);
		p.setObject("asub_code", subCode);
		p.setObject("remove_tag", 1);
		p.setObject("aremark",messageHelper.get("smt.msg.1383"));
		smtRelieveCommonService.smtRemovePreSL(p);
	}

	/**
	 * Runs the warehouse MSD check and then the disposal for the reel, in that order, with the
	 * same parameters.
	 */
	private void invokeWmsToDealWithMsd(String orgCode, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		wmsMsdManageService.checkDisposePackOrThc(p);
		wmsMsdManageService.disposePackOrThc(p);
	}

	/**
	 * Sub reels mixed into one issue record, in mix_seq order, which is the order innerSaveSingle
	 * processes them in.
	 */
	private DataTable getMesMoLpnMix(String orgCode, String moCode, long mnInc) {
		String sql = "select a.* \n" + " from mes_mo_lpn_mix a \n" + " where org_code=:org_code \n"
				+ " and mo_code=:mo_code \n" + " and mn_inc=:mn_inc \n" + " order by mix_seq ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setLong("mn_inc", mnInc);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * A sub reel whose stock is in loc_stat 1 cannot be merged; the message names the main reel.
	 * Otherwise is_useup is reset to "n", the row being matched by its old lpn_id.
	 */
	private DataRow updateSubLpnBsLpnStock(String lpn, DataRow subLpnBsLpnStockRow) {
		int locStat = subLpnBsLpnStockRow.getInt("loc_stat");
		if (locStat == 1) {
			String locStatValName = columnMapHelper.getColumnValueName("loc_stat", locStat);
			String msg = messageHelper.getAsFormat("mes.msg.0745", lpn, locStatValName);
			throw new BusinessException(msg);
		}
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("is_useup", "n");
		updateP.setObject("old_is_useup", subLpnBsLpnStockRow.getObject("is_useup"));
		updateP.setObject("old_lpn_id", subLpnBsLpnStockRow.getObject("lpn_id"));
		masterDaoHelper.updateTable("bs_lpn_stock", updateP);
		return updateP;
	}

	/**
	 * Moves a mixed sub reel to the main reel's position in state 2, with lld_qty and remain_qty
	 * equal to its mix quantity. Feeder and bind fields come from the scanned row when present,
	 * the feeder reduced to its prefix, and otherwise from the main reel's record. is_cmp_sku is
	 * "y" only when the scanned row has a sku_code, and old values come from the sub reel's
	 * current record.
	 */
	private DataRow updateSubLpnBsMnLpn(DataRow scanLpnRow, DataRow mixRow, DataRow bsMnLpnRow,
			DataRow subLpnBsMnLpnRow) {
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("lpn_mp_stat", 2);
		updateP.setObject("lld_qty", mixRow.getObject("remain_qty"));
		updateP.setObject("remain_qty", mixRow.getObject("remain_qty"));
		updateP.setObject("ld_by", requestHelper.getUser().getUserCode());
		updateP.setObject("ld_date", masterDaoHelper.getServerDateTime());
		updateP.setObject("wp_code", scanLpnRow.getObject("wp_code"));
		updateP.setObject("dev_code", scanLpnRow.getObject("dev_code"));
		updateP.setObject("sub_code", scanLpnRow.getObject("sub_code"));
		updateP.setObject("pos_code", scanLpnRow.getObject("pos_code"));
		updateP.setObject("is_main", scanLpnRow.getObject("is_main"));
		updateP.setObject("main_code", scanLpnRow.getObject("main_code"));
		updateP.setObject("dosage", scanLpnRow.getObject("dosage"));
		updateP.setObject("pos_type", scanLpnRow.getObject("pos_type"));
		updateP.setObject("sku_code", scanLpnRow.getObject("sku_code"));
		if (scanLpnRow.existsAndNotEmpty("feeder_code")) {
			String feederCode = scanLpnRow.getString("feeder_code");
			String sid = smtEquipCommonService.getFeederCodePrefix(feederCode);
			updateP.setObject("feeder_code", sid);
		} else {
			updateP.setObject("feeder_code", bsMnLpnRow.getObject("feeder_code"));
		}
		if (scanLpnRow.existsAndNotEmpty("is_bind")) {
			updateP.setObject("is_bind", scanLpnRow.getObject("is_bind"));
		} else {
			updateP.setObject("is_bind", bsMnLpnRow.getObject("is_bind"));
		}
		if (scanLpnRow.existsAndNotEmpty("bind_by")) {
			updateP.setObject("bind_by", scanLpnRow.getObject("bind_by"));
		} else {
			updateP.setObject("bind_by", bsMnLpnRow.getObject("bind_by"));
		}
		if (scanLpnRow.existsAndNotEmpty("bind_date")) {
			updateP.setObject("bind_date", scanLpnRow.getObject("bind_date"));
		} else {
			updateP.setObject("bind_date", bsMnLpnRow.getObject("bind_date"));
		}
		updateP.setObject("is_cmp_sku", scanLpnRow.existsAndNotEmpty("sku_code") ? "y" : "n");
		updateP.setObject("mp_stat_t", 0);
		BsUtils.setOldColumnCodeAndValueFromRow(updateP, subLpnBsMnLpnRow, new String[] { "mn_inc", "lpn_mp_stat",
				"remain_qty", "lld_qty", "remain_qty", "is_rc", "dev_code", "sub_code", "pos_code", "pos_type",
				"main_code", "is_main", "dosage", "sku_code", "mn_code", "ld_by", "wp_code", "feeder_code", "is_bind",
				"bind_by", "is_cmp_sku", "mp_stat_t" });
		masterDaoHelper.updateTable("bs_mn_lpn", updateP);
		return updateP;
	}

	/**
	 * Load record for a mixed sub reel: a new ld_inc, the order and product from bs_mo, and
	 * position and material from the sub reel's updated record. ld_qty and remain_qty are the mix
	 * quantity, and feeder_code is recorded only when the sub reel is bound.
	 */
	private DataRow insertSubLpnMesMoMtrlLd(String isLdQc, DataRow bsMoRow, DataRow mixRow, DataRow subLpnBsMtrlRow,
			DataRow subLpnBsMnLpnRow) {
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("ld_inc", masterDaoHelper.getSequenceValue("ld_inc"));
		updateP.setObject("mn_inc", subLpnBsMnLpnRow.getObject("mn_inc"));
		updateP.setObject("org_code", bsMoRow.getObject("org_code"));
		updateP.setObject("mo_code", bsMoRow.getObject("mo_code"));
		updateP.setObject("prod_code", bsMoRow.getObject("prod_code"));
		updateP.setObject("wp_code", subLpnBsMnLpnRow.getObject("wp_code"));
		updateP.setObject("pl_code", subLpnBsMnLpnRow.getObject("pl_code"));
		updateP.setObject("dev_code", subLpnBsMnLpnRow.getObject("dev_code"));
		updateP.setObject("sub_code", subLpnBsMnLpnRow.getObject("sub_code"));
		updateP.setObject("pos_code", subLpnBsMnLpnRow.getObject("pos_code"));
		updateP.setObject("pos_type", subLpnBsMnLpnRow.getObject("pos_type"));
		updateP.setObject("mtrl_code", subLpnBsMnLpnRow.getObject("mtrl_code"));
		updateP.setObject("mtrl_spcl", subLpnBsMnLpnRow.getObject("mtrl_spcl"));
		updateP.setObject("dosage", subLpnBsMnLpnRow.getObject("dosage"));
		updateP.setObject("is_main", subLpnBsMnLpnRow.getObject("is_main"));
		updateP.setObject("main_code", subLpnBsMnLpnRow.getObject("main_code"));
		updateP.setObject("sku_code", subLpnBsMnLpnRow.getObject("sku_code"));
		updateP.setObject("lpn_id", subLpnBsMnLpnRow.getObject("lpn_id"));
		updateP.setObject("lpn", subLpnBsMnLpnRow.getObject("lpn"));
		updateP.setObject("ld_stat", 1);
		// 已绑定时才记录feeder_code
		if (subLpnBsMnLpnRow.existsAndNotEmpty("is_bind")) {
			String isBind = subLpnBsMnLpnRow.getString("is_bind");
			if ("y".equals(isBind)) {
				updateP.setObject("feeder_code", subLpnBsMnLpnRow.getObject("feeder_code"));
			}
		}
		updateP.setObject("ld_qty", mixRow.getObject("remain_qty"));
		updateP.setObject("ld_by", requestHelper.getUser().getUserCode());
		updateP.setObject("ld_date", masterDaoHelper.getServerDateTime());
		updateP.setObject("remain_qty", mixRow.getObject("remain_qty"));
		updateP.setObject("is_ld_qc", isLdQc);
		masterDaoHelper.insertTable("mes_mo_mtrl_ld", updateP);
		return updateP;
	}

	/**
	 * Logs one event covering the stock update, issue update and load insert of a sub reel,
	 * falling back to EVT_MES00003 when no event code is given.
	 */
	private void insertSubLpnBsLog(String orgCode, String evtCode, String moCode, DataRow subLpnBsMnLpnRow,
			DataRow updateBsLpnStockParam, DataRow updateBsMnLpnParam, DataRow insertMesMoMtrlLdParam) {
		if (StringUtils.isEmpty(evtCode)) {
			evtCode = "EVT_MES00003";
		}
		BsLogDto logDto = new BsLogDto();
		DataRow body = logDto.getBody();
		body.setObject("org_code", orgCode);
		body.setObject("evt_code", evtCode);
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", subLpnBsMnLpnRow.getString("lpn_id"));
		body.setObject("lpn", subLpnBsMnLpnRow.getString("lpn"));
		body.setObject("mtrl_code", subLpnBsMnLpnRow.getString("mtrl_code"));
		body.setObject("mo_code", moCode);
		logDto.add("bs_lpn_stock").addAll(updateBsLpnStockParam);
		logDto.add("bs_mn_lpn").addAll(updateBsMnLpnParam);
		logDto.add("mes_mo_mtrl_ld").addAll(insertMesMoMtrlLdParam);
		bsService.insertBsLog(logDto);
	}

	/**
	 * Deleting the mix row after its sub reel is saved keeps a later save from subtracting its
	 * quantity again.
	 */
	private void deleteSubLpn(DataRow mesMoLpnMixRow) {
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("old_lpnmix_id", mesMoLpnMixRow.getObject("lpnmix_id"));
		masterDaoHelper.deleteTable("mes_mo_lpn_mix", updateP);
	}

	/**
	 * Moves the main reel to state 2 at the scanned position, with remain_qty and lld_qty both set
	 * to the loaded quantity. Feeder and bind columns are left untouched, since binding wrote them
	 * earlier. The old_ keys record the previous values, and mn_inc identifies the row.
	 */
	private DataRow updateBsMnLpn(BigDecimal remainQty, DataRow scanLpnRow, DataRow bsMnLpnRow) {
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("lpn_mp_stat", 2);
		updateP.setObject("remain_qty", remainQty);
		updateP.setObject("lld_qty", remainQty);
		updateP.setObject("ld_by", requestHelper.getUser().getUserCode());
		updateP.setObject("ld_date", masterDaoHelper.getServerDateTime());
		updateP.setObject("wp_code", scanLpnRow.getObject("wp_code"));
		updateP.setObject("dev_code", scanLpnRow.getObject("dev_code"));
		updateP.setObject("sub_code", scanLpnRow.getObject("sub_code"));
		updateP.setObject("pos_code", scanLpnRow.getObject("pos_code"));
		updateP.setObject("is_main", scanLpnRow.getObject("is_main"));
		updateP.setObject("main_code", scanLpnRow.getObject("main_code"));
		updateP.setObject("dosage", scanLpnRow.getObject("dosage"));
		updateP.setObject("pos_type", scanLpnRow.getObject("pos_type"));
		updateP.setObject("sku_code", scanLpnRow.getObject("sku_code"));
		updateP.setObject("is_cmp_sku", scanLpnRow.existsAndNotEmpty("sku_code") ? "y" : "n");
		updateP.setObject("mp_stat_t", 0);
		updateP.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
		updateP.setObject("old_remain_qty", bsMnLpnRow.getObject("remain_qty"));
		updateP.setObject("old_lld_qty", bsMnLpnRow.getObject("lld_qty"));
		updateP.setObject("old_ld_by", bsMnLpnRow.getObject("ld_by"));
		updateP.setObject("old_ld_date", bsMnLpnRow.getObject("ld_date"));
		updateP.setObject("old_wp_code", bsMnLpnRow.getObject("wp_code"));
		updateP.setObject("old_dev_code", bsMnLpnRow.getObject("dev_code"));
		updateP.setObject("old_sub_code", bsMnLpnRow.getObject("sub_code"));
		updateP.setObject("old_pos_code", bsMnLpnRow.getObject("pos_code"));
		updateP.setObject("old_is_main", bsMnLpnRow.getObject("is_main"));
		updateP.setObject("old_main_code", bsMnLpnRow.getObject("main_code"));
		updateP.setObject("old_dosage", bsMnLpnRow.getObject("dosage"));
		updateP.setObject("old_pos_type", bsMnLpnRow.getObject("pos_type"));
		updateP.setObject("old_sku_code", bsMnLpnRow.getObject("sku_code"));
		updateP.setObject("old_is_cmp_sku", bsMnLpnRow.getObject("is_cmp_sku"));
		updateP.setObject("old_mp_stat_t", bsMnLpnRow.getObject("mp_stat_t"));
		updateP.setObject("old_lpn_mp_stat", bsMnLpnRow.getObject("lpn_mp_stat"));
		updateP.setObject("old_remain_qty", bsMnLpnRow.getObject("remain_qty"));
		updateP.setObject("old_is_rc", bsMnLpnRow.getObject("is_rc"));
		updateP.setObject("old_dev_code", bsMnLpnRow.getObject("dev_code"));
		updateP.setObject("old_mn_code", bsMnLpnRow.getObject("mn_code"));
		masterDaoHelper.updateTable("bs_mn_lpn", updateP);
		return updateP;
	}

	/**
	 * Inserts the main reel's load record and works out is_ld_qc. The default is "n". When
	 * mp_stat_t is not 2, MESP0002 decides: element 2 sets "y"; element 1 sets "y" when remain_qty
	 * differs from the stock init_lqty; element 3 sets "y" when the material's is_ld_qc is "y". A
	 * non-empty passed value overrides all of these. Example: element 1 with init 3000 and remain
	 * 2500 gives "y".
	 */
	private DataRow insertMesMoMtrlLd(BigDecimal remainQty, String isLdQc, DataRow bsMtrlRow, DataRow bsMoRow,
			DataRow bsMnLpnRow) {
		String orgCode = bsMoRow.getString("org_code");
		String lpn = bsMnLpnRow.getString("lpn");
		String isLdQcTmp = "n"; // for setting is_ld_qc default value.

		int mnOutWay = bsMnLpnRow.getInt("mn_out_way");
		int mpStatT = bsMnLpnRow.getInt("mp_stat_t");
		if (mpStatT != 2) {
			String mesp0002Val = bsPhasePrmService.getString(bsMoRow.getString("org_code"), bsMoRow.getString("phase_code"),
					"mesp0002", false);
			if (BsUtils.includeElement(mesp0002Val, 2)) {
				isLdQcTmp = "y";
			}
			// MESP0002包含1时，若当前剩余量不等于初始数量，启用外观检
			if (BsUtils.includeElement(mesp0002Val, 1)) {
				DataRow bsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn,
						5L);
				BigDecimal initLqty = bsLpnStockRow.getNumeric("init_lqty");
				BigDecimal tmpRemainQty = bsMnLpnRow.getNumeric("remain_qty");
				if (NumberUtils.notEqual(tmpRemainQty, initLqty)) {
					isLdQcTmp = "y";
				}
			}
			// Check the flag "is_ld_qc"(是否包含外观检)
			if (BsUtils.includeElement(mesp0002Val, 3) ) {
				String tmpIsLdQc = bsMtrlRow.getString("is_ld_qc");
				if (StringUtils.equals(tmpIsLdQc, "y")) {
					isLdQcTmp = "y";
				}
			}
		}
		if (StringUtils.isNotEmpty(isLdQc)) {
			isLdQcTmp = isLdQc;
		}
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("ld_inc", masterDaoHelper.getSequenceValue("ld_inc"));
		updateP.setObject("org_code", bsMnLpnRow.getObject("org_code"));
		updateP.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
		updateP.setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
		updateP.setObject("prod_code", bsMoRow.getObject("prod_code"));
		updateP.setObject("wp_code", bsMnLpnRow.getObject("wp_code"));
		updateP.setObject("pl_code", bsMnLpnRow.getObject("pl_code"));
		updateP.setObject("dev_code", bsMnLpnRow.getObject("dev_code"));
		updateP.setObject("sub_code", bsMnLpnRow.getObject("sub_code"));
		updateP.setObject("pos_code", bsMnLpnRow.getObject("pos_code"));
		updateP.setObject("pos_type", bsMnLpnRow.getObject("pos_type"));
		updateP.setObject("mtrl_code", bsMnLpnRow.getObject("mtrl_code"));
		updateP.setObject("mtrl_spcl", bsMnLpnRow.getObject("mtrl_spcl"));
		updateP.setObject("dosage", bsMnLpnRow.getObject("dosage"));
		updateP.setObject("is_main", bsMnLpnRow.getObject("is_main"));
		updateP.setObject("main_code", bsMnLpnRow.getObject("main_code"));
		updateP.setObject("lpn_id", bsMnLpnRow.getObject("lpn_id"));
		updateP.setObject("lpn", bsMnLpnRow.getObject("lpn"));
		updateP.setObject("sku_code", bsMnLpnRow.getObject("sku_code"));
		updateP.setObject("ld_stat", 1);
		// 已绑定时才记录feeder_code
		if (bsMnLpnRow.existsAndNotEmpty("is_bind")) {
			String isBind = bsMnLpnRow.getString("is_bind");
			if ("y".equals(isBind)) {
				updateP.setObject("feeder_code", bsMnLpnRow.getObject("feeder_code"));
			}
		}
		updateP.setObject("ld_qty", remainQty);
		updateP.setObject("ld_by", requestHelper.getUser().getUserCode());
		updateP.setObject("ld_date", masterDaoHelper.getServerDateTime());
		updateP.setObject("remain_qty", remainQty);
		updateP.setObject("is_ld_qc", isLdQcTmp);
		masterDaoHelper.insertTable("mes_mo_mtrl_ld", updateP);
		return updateP;
	}

	/**
	 * 记录log.
	 * 
	 * @param orgCode 组织编号
	 * @param evtCode 事件编号
	 * @param moCode 工单编号
	 * @param lpnBsMnLpnRow 上料过的料盒记录Row
	 * @param updateBsMnLpnParam bs_mn_lpn更新参数
	 * @param insertMesMoMtrlLdParam mes_mo_mtrl_ld新增参数
	 * @param remark 备注
	 */
	private void insertBsLog(String orgCode, String evtCode, String moCode, DataRow lpnBsMnLpnRow,
			DataRow updateBsMnLpnParam, DataRow insertMesMoMtrlLdParam, String remark) {
		// Falls back to EVT_MES00003 when the event code is empty, and adds the remark to the log
		// body only when it is non-empty.
		if (StringUtils.isEmpty(evtCode)) {
			evtCode = "EVT_MES00003";
		}
		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", orgCode);
		body.setObject("evt_code", evtCode);
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", lpnBsMnLpnRow.getObject("lpn_id"));
		body.setObject("lpn", lpnBsMnLpnRow.getObject("lpn"));
		body.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
		body.setObject("mo_code", moCode);
		if (StringUtils.isNotEmpty(remark)) {
			body.setObject("remark", remark);
		}
		bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnParam);
		bsLogDto.add("mes_mo_mtrl_ld").addAll(insertMesMoMtrlLdParam);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 断开LPN与外部LPN(EXT_LPN)的关联.
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param bsLpnStockRow
	 */
	private void dissolveExtLpnRelationship(String orgCode, String moCode, DataRow bsLpnStockRow) {
		// Only reels whose stock row has an ext_lpn are touched. The link is cleared on the stock
		// row, matched by old lpn_id and ext_lpn, and then the pack relation is deleted through
		// the LPN service.
		if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
			Object extLpn = bsLpnStockRow.getObject("ext_lpn");
			// 断开bs_lpn_stock中EXT_LPN关联
			DataRow p = DataRowImpl.create();
			p.setNull("ext_lpn");
			p.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
			p.setObject("old_ext_lpn", extLpn);
			this.masterDaoHelper.updateTable("bs_lpn_stock", p);
			// 断开外包装LPN与内容器LPN关联
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCode);
			p.setObject("ext_lpn", extLpn);
			this.bsLpnCommonService.deletePackRelationForBack(p);
		}
	}

	/**
	 * 处理异常记录.
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param plCode
	 * @param devCode
	 * @param subCode
	 * @param posCode
	 */
	private void handlingExcep(String orgCode, String moCode, String plCode, String devCode, String subCode,
			String posCode) {
		// Finds an open (state 0) exce_028 exception for this order, line, device, sub code and
		// position, created between 180 days back and one day ahead. Only the single row from
		// selectOne is passed to handExc; none means nothing happens.
		String sql = "select exce_hand_inc \n" + " from bs_exce_handle \n" + " where org_code =:org_code \n"
				+ " and doc_code=:doc_code \n" + " and exce_code=:exce_code \n" + " and exce_hand_stat =0 \n"
				+ " and pl_code =:pl_code \n" + " and dev_code=:dev_code \n" + " and sub_code=:sub_code \n"
				+ " and pos_code=:pos_code \n" + " and created_date between :date1 and :date2 \n";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("doc_code", moCode);
		p.setString("exce_code", "exce_028");
		p.setString("pl_code", plCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setDate("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataRow bsExceHandleRow = masterDaoHelper.selectOne(sql, p);
		if (null != bsExceHandleRow) {
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("exce_hand_inc", bsExceHandleRow.getObject("exce_hand_inc"));
			p.setObject("mo_code", moCode);
			iotExceHandleManageService.handExc(p);
		}
	}

	/**
	 * 由于pos_code_details_data_table应该是最新的，而pos_code_details_rows 获取的值需要取pos_code_details_data_table中的值
	 * 
	 * @param posCodeDataTable
	 * @param mtrllocId
	 * @return
	 */
	private DataRow getPosCodeDataTableCurrentRow(DataTable posCodeDataTable, String mtrllocId) {
		// Returns the table row with the given mtrlloc_id, or null. The identity hash in the log
		// shows whether later edits land on this same object.
		DataRow currentRow = null;
		Optional<DataRowImpl> currentSelectedRowOptional = posCodeDataTable.stream()
				.filter(x -> StringUtils.equals(x.getString("mtrlloc_id"), mtrllocId)).findFirst();
		if (currentSelectedRowOptional.isPresent()) {
			currentRow = currentSelectedRowOptional.get();
		}
		log("getPosCodeDataTableCurrentRow(),mtrllocId:[{}],currentRow:[{}],[{}]", mtrllocId,
				null == currentRow ? "null" : CoreUtils.objectToJson(currentRow), System.identityHashCode(currentRow));
		return currentRow;
	}

	private DataRow getBsSpareRow(String orgCode, String spareCode) {
		// Flag 0L is paired with the null check. A missing spare is reported with the feeder_code
		// column name, since the caller scanned it as a feeder.
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("spare_code", spareCode);
		DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
		if (null == bsSpareRow) {
			p.setObject("feeder_code", spareCode);
			String errMsg = checkHelper.getColumnUndefinedMsg(p, new String[] { "org_code", "feeder_code" });
			throw new BusinessException(errMsg);
		}
		return bsSpareRow;
	}

	private void checkOutQcStat(String moCode, DataRow lpnBsMnLpnRow) {
		// Applies only when the issue record is on this order with is_out_qc "y". Then a missing
		// QC row, or out_qc_stat 0, stops the reel with smt.msg.0508.
		String isOutQc = lpnBsMnLpnRow.getString("is_out_qc");
		String mnCode = lpnBsMnLpnRow.getString("mn_code");
		if (StringUtils.equals(mnCode, moCode) && StringUtils.equals(isOutQc, "y")) {
			DataRow p = DataRowImpl.create();
			p.setLong("mn_inc", lpnBsMnLpnRow.getLong("mn_inc"));
			DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0L);
			int outQcStat = 0;
			if (null != bsMnLpnQcRow) {
				outQcStat = bsMnLpnQcRow.getInt("out_qc_stat");
			}
			// 外观检状态
			if (null == bsMnLpnQcRow || outQcStat == 0) {
				String msg = messageHelper.getAsFormat("smt.msg.0508", lpnBsMnLpnRow.getString("lpn"));
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * 从参数中取出表对象，不存在时返回空表
	 * 
	 * @param params
	 * @param objName
	 * @return
	 */
	private DataTable getTableObjFromParam(DataRow params, String objName) {
		// Returns the table held in params, not a copy, when present. Rows added by the caller
		// therefore land in that same table; otherwise a new empty table is returned.
		DataTable table = new DataTable();
		if (params.existsAndNotEmpty(objName)) {
			table = params.getObject(objName, DataTable.class);
		}
		return table;
	}

	/**
	 * 整卷退料
	 * <p>
	 * 料盒为待更换状态时进行退料，需要输入数量时返回下一步标记
	 */
	private String inputQtyToQd(DataRow params) {
		// Returns a reel in stay-change state (6) once per dialog. With is_check_qty "y" the
		// quantity comes from qd_qty, and a missing value returns next_step input_qty_to_qd.
		// Otherwise the full remain_qty is used. has_confirm_authority must be "y". After the
		// return the record is re-read into params, already_qd is set, and appearance QC is
		// checked on the new record.
		String nextStep = null;
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "lpn_id", "lpn",
						"lpn_last_bs_mn_lpn_row", "is_share", "unused_flag", "pos_code_details_rows",
						"pos_code_details_data_table" },
				5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String lpnId = params.getString("lpn_id");
		DataRow lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);
		int lpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
		String alreayQd = params.existsAndNotEmpty("already_qd") ? params.getString("already_qd") : "n";
		log("inputQtyToQd():lpnId:[{}],alreayQd:[{}] begin.", lpnId, alreayQd);
		if (StringUtils.equals(alreayQd, "n") && lpnMpStat == 6) {
			BigDecimal qdQty = null;
			String isCheckQty = lpnLastBsMnLpnRow.getString("is_check_qty");
			if (StringUtils.equals(isCheckQty, "y")) {
				if (params.notExistsOrIsEmpty("qd_qty")) {
					nextStep = "input_qty_to_qd";
					return nextStep;
				}
				qdQty = params.getNumeric("qd_qty");
			} else {
				qdQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
			}
			if (!hasConfirmAuthority(params)) {
				throw new BusinessException(
						messageHelper.getAsFormat("smt.msg.0467", requestHelper.getUser().getUserCode()));
			}
			DataRow p = DataRowImpl.create();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
			invokeTranMtrlQd(qdQty, bsMoRow.getString("phase_code"), lpnLastBsMnLpnRow);
			lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
			params.setObject("already_qd", "y");
			params.setObject("lpn_last_bs_mn_lpn_row", new Params(lpnLastBsMnLpnRow));
			checkOutQcStat(moCode, lpnLastBsMnLpnRow);
		}
		log("inputQtyToQd():lpnId:[{}],mn_inc:[{}],nextStep:[{}] complete.", lpnId, lpnLastBsMnLpnRow.getObject("mn_inc"),
				nextStep);
		return nextStep;
	}

	/**
	 * 料盒不在当前工单上料时，调用整盒借领
	 */
	private String inputQtyToWholeBorrow(DataRow params) {
		// Borrows a whole reel from another order once per dialog. With unused_flag "y" the full
		// remain_qty is taken without input. Otherwise whole_borrow_qty is required, and its
		// absence returns next_step input_qty_to_whole_borrow. Both paths need
		// has_confirm_authority "y", re-read the record into params, set already_whole_borrow and
		// check appearance QC.
		String nextStep = null;
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code", "mo_code", "dev_code", "lpn_id", "lpn",
						"lpn_last_bs_mn_lpn_row", "is_share", "unused_flag", "pos_code_details_rows",
						"pos_code_details_data_table" },
				5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String unusedFlag = params.getString("unused_flag");
		DataRow lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);
		long mnInc = lpnLastBsMnLpnRow.getLong("mn_inc");
		String lpnId = lpnLastBsMnLpnRow.getString("lpn_id");
		String lpn = lpnLastBsMnLpnRow.getString("lpn");
		DataTable posCodeDetailsRows = params.getObject("pos_code_details_rows", DataTable.class);
		DataRow posCodeDetailsRow = posCodeDetailsRows.get(0);
		BigDecimal borrowQty = null;
		String alreadyWholeBorrow = params.existsAndNotEmpty("already_whole_borrow")
				? params.getString("already_whole_borrow")
				: "n";
		log("inputQtyToWholeBorrow():lpnId:[{}],lpn:[{}],mnInc:[{}],alreadyWholeBorrow:[{}] begin.", lpnId, lpn, mnInc,
				alreadyWholeBorrow);
		log("posCodeDetailsRow:[{}],[{}]", CoreUtils.objectToJson(posCodeDetailsRow),
				System.identityHashCode(posCodeDetailsRow));
		if (StringUtils.equals(alreadyWholeBorrow, "n")) {
			if (StringUtils.equals(unusedFlag, "y")) {
				// 误换料标签为Y时，不用填写数量,不校验账不符
				borrowQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
				DataRow wholeBorrowParam = DataRowImpl.create();
				wholeBorrowParam.setObject("org_code", orgCode);
				wholeBorrowParam.setObject("pl_code_t", posCodeDetailsRow.getString("pl_code"));
				wholeBorrowParam.setObject("mo_code_t", posCodeDetailsRow.getString("mo_code"));
				wholeBorrowParam.setObject("dev_code_t", posCodeDetailsRow.getObject("dev_code"));
				wholeBorrowParam.setObject("sub_code_t", posCodeDetailsRow.getObject("sub_code"));
				wholeBorrowParam.setObject("pos_code_t", posCodeDetailsRow.getObject("pos_code"));
				wholeBorrowParam.setObject("lpn_id", lpnId);
				wholeBorrowParam.setObject("lpn", lpn);
				wholeBorrowParam.setObject("qty", borrowQty);
				wholeBorrowParam.setObject("mn_inc", mnInc);
				if (!hasConfirmAuthority(params)) {
					throw new BusinessException(
							messageHelper.getAsFormat("smt.msg.0467", requestHelper.getUser().getUserCode()));
				}
				invokeWholeBorrow(lpnLastBsMnLpnRow, wholeBorrowParam);
				lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
				params.setObject("already_whole_borrow", "y");
				params.setObject("lpn_last_bs_mn_lpn_row", new Params(lpnLastBsMnLpnRow));
				checkOutQcStat(moCode, lpnLastBsMnLpnRow);
			} else {
				// 为n时，需要填写数量，并校验账不符
				if (params.notExistsOrIsEmpty("whole_borrow_qty")) {
					nextStep = "input_qty_to_whole_borrow";
					return nextStep;
				}
				borrowQty = params.getNumeric("whole_borrow_qty");
				DataRow wholeBorrowParam = DataRowImpl.create();
				wholeBorrowParam.setObject("org_code", orgCode);
				wholeBorrowParam.setObject("pl_code_t", posCodeDetailsRow.getString("pl_code"));
				wholeBorrowParam.setObject("mo_code_t", posCodeDetailsRow.getString("mo_code"));
				wholeBorrowParam.setObject("dev_code_t", posCodeDetailsRow.getObject("dev_code"));
				wholeBorrowParam.setObject("sub_code_t", posCodeDetailsRow.getObject("sub_code"));
				wholeBorrowParam.setObject("pos_code_t", posCodeDetailsRow.getObject("pos_code"));
				wholeBorrowParam.setObject("lpn_id", lpnId);
				wholeBorrowParam.setObject("lpn", lpn);
				wholeBorrowParam.setObject("qty", borrowQty);
				wholeBorrowParam.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
				if (!hasConfirmAuthority(params)) {
					throw new BusinessException(
							messageHelper.getAsFormat("smt.msg.0467", requestHelper.getUser().getUserCode()));
				}
				invokeWholeBorrow(lpnLastBsMnLpnRow, wholeBorrowParam);
				lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
				params.setObject("already_whole_borrow", "y");
				params.setObject("lpn_last_bs_mn_lpn_row", new Params(lpnLastBsMnLpnRow));
				checkOutQcStat(moCode, lpnLastBsMnLpnRow);
			}
		}
		log("inputQtyToWholeBorrow():lpnId:[{}],lpn:[{}],mn_inc:[{}],nextStep:[{}] complete.", lpnId, lpn,
				lpnLastBsMnLpnRow.getObject("mn_inc"), nextStep);
		return nextStep;
	}

	/**
	 * True when smt_dev_tf holds a row in dev_tf_stat 2 for this line and device with the order as
	 * target; validateLpn uses it to admit orders in other statuses.
	 */
	private boolean hasInProdDev(String orgCode, String plCode, String moCode, String devCode) {
		String sql = "select 1 from smt_dev_tf where org_code=:org_code \n"
				+ " and pl_code=:pl_code and dev_code=:dev_code and dev_tf_stat=2 and mo_code_t=:mo_code";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("dev_code", devCode);
		p.setObject("mo_code", moCode);
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * Rebuilds the position list and compares the sets of pos_code with the page's table. A change
	 * is reported unless the sets have equal size and every current code is on the page. Example:
	 * current {A,B} against page {A,B} gives false; current {A,B,C} or page {A,B,D} gives true.
	 * Duplicate codes collapse into one before comparing.
	 */
	private boolean checkSubCodeDataHasChange(DataRow p, DataTable selectedTable) {
		DataTable posCodeDetailsTable = getPosCodeDetailsTable(p);
		log("checkSubCodeDataHasChange() begin.");
		log("selectedTable:[{}]", CoreUtils.objectToJson(selectedTable.getRows()));
		log("posCodeDetailsTable:[{}]", CoreUtils.objectToJson(posCodeDetailsTable.getRows()));
		Set<String> tmpSet1 = posCodeDetailsTable.stream().map(x -> x.getString("pos_code")).collect(Collectors.toSet());
		Set<String> tmpSet2 = selectedTable.stream().map(x -> x.getString("pos_code")).collect(Collectors.toSet());
		int tmpSize1 = tmpSet1.size();
		int tmpSize2 = tmpSet2.size();
		tmpSet1.removeAll(tmpSet2);
		log("tmpSet1:[{}]", CoreUtils.objectToJson(tmpSet1));
		if (tmpSize1 == tmpSize2 && tmpSet1.size() == 0) {
			return false;
		}
		return true;
	}
	/**
	 * Uses the first row with a pole_value, or null when none has one.
	 */
	private String createPoleValueTipMsg(DataTable bsMoMtrllocTable) {
		String tip=null;
		Optional<DataRowImpl> findFirstOptional=bsMoMtrllocTable.stream().filter(x->x.existsAndNotEmpty("pole_value")).findFirst();
		if (findFirstOptional.isPresent()) {
			DataRowImpl findFirstRow=findFirstOptional.get();
			String poleValue=findFirstRow.getString("pole_value");
			tip=messageHelper.getAsFormat("smt.msg.1391",poleValue);
		}
		return tip;
	}
	/**
	 * Returns "" unless the material's is_esd is exactly "y".
	 */
	private String createEsdTipMsg(DataRow lpnBsMtrlRow) {
		String tip = "";
		if (lpnBsMtrlRow.existsAndNotEmpty("is_esd")) {
			String isEsd = lpnBsMtrlRow.getString("is_esd");
			if ("y".equals(isEsd)) {
				tip = messageHelper.getAsFormat("smt.msg.1390", lpnBsMtrlRow.getString("mtrl_code"));
			}
		}
		return tip;
	}

	/**
	 * Element 1 of MESP0118 is what lets innerSaveSingle leave is_ld_qc open instead of forcing
	 * "n".
	 */
	private boolean isMesp0118ContainsFirstFeeding(String orgCode, String phaseCode) {
		String mesp0118Val = getMesp0118(orgCode, phaseCode);
		boolean containsFirstFeeding = BsUtils.includeElement(mesp0118Val, 1);
		return containsFirstFeeding;
	}

	private String getMesp0118(String orgCode, String phaseCode) {
		String mesp0118Val = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0118", false);
		return mesp0118Val;
	}

	/**
	 * Only an explicit "y" grants authority; a missing or empty key counts as "n".
	 */
	private boolean hasConfirmAuthority(DataRow params) {
		String hasConfirm = params.existsAndNotEmpty("has_confirm_authority") ? params.getString("has_confirm_authority")
				: "n";
		return StringUtils.equals(hasConfirm, "y");
	}

	/**
	 * Throws smt.msg.0499 when the positions of this order, device and sub code no longer match
	 * the table the page is holding. pl_code is passed along but the position query does not use
	 * it.
	 */
	public void checkBsMoMtrllocHasChangeBeforeSave(Params params) {
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		log("checkBsMoMtrllocHasChangeBeforeSave() begin.");
		DataTable posCodeDetailsDataTable = params.getObject("pos_code_details_data_table", DataTable.class);
		log("posCodeDetailsDataTable.size():[{}]", posCodeDetailsDataTable.size());
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		boolean hasChange = checkSubCodeDataHasChange(p, posCodeDetailsDataTable);
		if (hasChange) {
			throw new BusinessException(
					messageHelper.getAsFormat("smt.msg.0499", params.getString("mo_code"), params.getString("dev_code"),
							params.getString("sub_code")));
		}
	}


	/**
	 * Returns "" when the phase has no MESP0134 value, so the break-item skip checks find no
	 * elements.
	 */
	private String getMesp0134(String orgCode, String phaseCode) {
		String mesp0134Val = bsPhasePrmService.getStringDef(orgCode, phaseCode, "mesp0134", "");
		return mesp0134Val;
	}
	/**
	 * Builds the message only when info logging is on, prefixing the client address taken from the
	 * current request.
	 */
	private void log(String log, Object... objs) {
		if (logger.isInfoEnabled()) {
			String clientAddress = requestHelper.getClientAddress();
			logger.info("[" + clientAddress + "]->" + log, objs);
		}
	}
}
