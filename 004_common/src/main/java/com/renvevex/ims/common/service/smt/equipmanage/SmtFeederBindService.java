/*
 * Validates and records the binding of an lpn to an SMT feeder at a device position of an mo, and
 * provides the query methods used around that bind. The request DataRow is shared state.
 * validateLpn resolves the target position and writes lpn, lpn_id, bs_mn_lpn_row,
 * table_name_diy_pos_code_table, ot_flag and pole_value_tip into it. validateFeeder then adds oid,
 * feeder_code and bs_spare_row, and innerSave reads these values, so the order validateLpn,
 * validateFeeder, save is required. save may first send device-dock messages, then runs innerSave
 * in a master transaction that marks the bs_mn_lpn row bound, updates bs_spare and writes a bs
 * log.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtFeederBindService extends BaseService {
	/**
	 * Spring-injected collaborators. The class keeps no per-call state in its own fields: every
	 * method works on the DataRow it is given and on the rows it reads.
	 */
	@Autowired
	private SmtInternalService smtInternalService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private EamSpareCommonService eamSpareCommonService;
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	/**
	 * Splits position codes and feeder codes into prefix and suffix, checks feeder code format and
	 * sku codes, and gives the feeder suffix a position expects. All slot arithmetic in this class
	 * depends on these rules.
	 */
	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	@Autowired
	private SmtOtherManageCommonService smtOtherManageCommonService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private BsRcService bsRcService;
	@Autowired
	private MesUpperFeedCommonService mesUpperFeedCommonService;
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;
	/**
	 * Delivery point for the three send...ForDevDepthDock methods, which all pass through
	 * devDepthDockSendEntrance.
	 */
	@Autowired
	private SmtDevDepthDockService smtDevDepthDockService;

	/**
	 * Resolves the mo and production line a scanned lpn belongs to. The stock row passes
	 * checkStatNot on loc_stat with 1. The lpn's last bs_mn_lpn record must exist, have
	 * mn_src_type 2 and belong to the caller's org, the mo's phase must have phase_type 2, and the
	 * mo's line and mo must pass the bs_pl and bs_mo checks. Each failure throws a
	 * BusinessException that names the lpn. Only org_code, pl_code and mo_code are returned.
	 */
	public DataRow scanLpnToFindMo(DataRow p) {
		checkHelper.checkParams(p, new String[] { "org_code", "lpn_qrcode_find_mo" }, 0x5L);
		String orgCode = p.getString("org_code");
		String lpnQrCode = p.getString("lpn_qrcode_find_mo");
		// invokeGetLpn turns the scanned QR content into the lpn string that every later lookup
		// uses.
		String lpn = smtInternalService.invokeGetLpn(orgCode, lpnQrCode);

		// From here on p is rebuilt as query parameters, so the caller's row is no longer read or
		// changed.
		p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		DataRow bsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 1029L);
		bsLpnStockRow.getInt("loc_stat");
		checkHelper.checkStatNot(bsLpnStockRow, "lpn", "loc_stat", 0x1);
		String lpnId = bsLpnStockRow.getString("lpn_id");
		// This is the last issue record of the lpn_id. Its mn_code is taken as the mo to look up.
		DataRow lpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		if (null == lpnBsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", new Object[] { lpn });
			throw new BusinessException(msg);
		}
		int mnSrcType = lpnBsMnLpnRow.getInt("mn_src_type");
		if (mnSrcType != 2) {
			String mnCode = lpnBsMnLpnRow.getString("mn_code");
			String msg = messageHelper.getAsFormat("smt.msg.0127", new Object[] { lpn, mnCode });
			throw new BusinessException(msg);
		}
		String bsMnLpnOrgCode = lpnBsMnLpnRow.getString("org_code");
		String bsMnLpnMnCode = lpnBsMnLpnRow.getString("mn_code");
		// The row is cleared and reused as the key for both bs_mo and bs_mo_sched, which are read
		// by org_code and mo_code only.
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", bsMnLpnMnCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0x5L);
		DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 0x5L);
		String moPhaseCode = bsMoRow.getString("phase_code");
		String moPlCode = bsMoSchedRow.getString("pl_code");
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("phase_code", moPhaseCode);
		// The phase comes from bs_mo and the line from bs_mo_sched, so the two must agree on the
		// same mo_code.
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", p, 0x5L);
		int phaseType = bsPhaseRow.getInt("phase_type");
		if (phaseType != 2) {
			String phaseTypeName = columnMapHelper.getColumnValueName("phase_type", phaseType);
			String msg = messageHelper.getAsFormat("smt.msg.0128",
					new Object[] { lpn, bsMnLpnMnCode, phaseTypeName });
			throw new BusinessException(msg);
		}
		// An issue record from another org is refused here, even when the same mo code also exists
		// in the caller's org.
		if (!StringUtils.equals(bsMnLpnOrgCode, orgCode)) {
			String msg = messageHelper.getAsFormat("smt.msg.0129", new Object[] { lpn, bsMnLpnMnCode, bsMnLpnOrgCode });
			throw new BusinessException(msg);
		}
		String moCode = bsMoRow.getString("mo_code");
		// Both helpers replace any exception from their checkData call with an lpn-specific
		// message.
		isValidPlCode(orgCode, moPlCode, moCode, lpn);
		isValidMoCode(orgCode, moPlCode, moCode, lpn);
		DataRow r = DataRowImpl.create();
		r.setString("org_code", orgCode);
		r.setString("pl_code", moPlCode);
		r.setString("mo_code", bsMoRow.getString("mo_code"));
		return r;
	}

	/**
	 * Lists the sub codes of one device in the mo that still have a material location with
	 * pos_type 1 or 3 and no bound bs_mn_lpn at the same sub code and position. Only records
	 * issued between 180 days ago and tomorrow count. Each sub code becomes one option row with
	 * label and value equal to the code and selected 'n'. When nothing matches, an empty table
	 * with no column attributes is returned.
	 */
	public DataTable getDevSubCode(DataRow p) {
		checkHelper.checkParams(p, new String[] { "org_code", "mo_code", "dev_code" }, 0x5L);
		String orgCode = p.getString("org_code");
		String moCode = p.getString("mo_code");
		String devCode = p.getString("dev_code");
		DataTable dataTable = new DataTable();
		String sql = "select distinct sub_code \n" + " from bs_mo_mtrlloc a \n" + " where org_code =:org_code \n"
				+ " and mo_code =:mo_code \n" + " and dev_code =:dev_code \n" + " and pos_type in (1, 3) \n"
				+ " and not exists(select 1 \n" + " from bs_mn_lpn x \n" + " where x.org_code =:org_code \n"
				+ " and mn_code =:mo_code \n" + " and is_bind ='y' \n" + " and dev_code =:dev_code \n"
				+ " and a.sub_code = x.sub_code \n" + " and a.pos_code = x.pos_code \n"
				+ " and x.mn_out_date between :mn_out_date1 and :mn_out_date2 \n" + " ) order by sub_code";
		p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		// The window runs from 180 days before the server time to one day after it. Most bs_mn_lpn
		// queries below share the 180-day lower bound.
		p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataTable table = masterDaoHelper.select(sql, p);
		if (table.isNotEmpty()) {
			table.stream().forEach(x -> {
				DataRowImpl tmp = new DataRowImpl();
				tmp.setString("label", x.getString("sub_code"));
				tmp.setString("value", x.getString("sub_code"));
				tmp.setString("selected", "n");
				dataTable.add(tmp);
			});
			dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
			dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
			dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));

		}
		return dataTable;
	}

	/**
	 * Counts how many bind slots the mo has and how many remain. total covers every device and sub
	 * code. dev_sub_code_info is narrowed by the optional dev_code and sub_code filters, so the
	 * two figures can cover different scopes. remain is total minus the number of distinct
	 * prefix-plus-feeder pairs already bound for the mo with mn_src_type 2, read without a date
	 * window.
	 */
	public DataRow summaryBindInfo(DataRow p) {
		checkHelper.checkParams(p, new String[] { "org_code", "mo_code" }, 0x5L);
		String orgCode = p.getString("org_code");
		String moCode = p.getString("mo_code");
		String devCode = p.existsAndNotEmpty("dev_code") ? p.getString("dev_code") : null;
		String subCode = p.existsAndNotEmpty("sub_code") ? p.getString("sub_code") : null;
		// Null device and sub code filters make this read every location of the mo that needs a
		// bind.
		DataTable moSubCodeTable = getNeedToBindInBsMtrlloc(orgCode, moCode, null, null);
		List<DataRow> totalPosCodeNumList = summaryEachDevAndSubCode(moSubCodeTable);
		List<DataRowImpl> devSubCodeRowList = new ArrayList<>(moSubCodeTable.getRows());
		if (StringUtils.isNotEmpty(devCode)) {
			devSubCodeRowList = moSubCodeTable.stream().filter(x -> devCode.equals(x.getString("dev_code")))
					.collect(Collectors.toList());
		}
		if (StringUtils.isNotEmpty(subCode)) {
			devSubCodeRowList = devSubCodeRowList.stream().filter(x -> subCode.equals(x.getString("sub_code")))
					.collect(Collectors.toList());
		}
		DataTable devSubCodeTable = new DataTable();
		devSubCodeTable.addRows(devSubCodeRowList);
		List<DataRow> eachDevSubCodePosCodeNumList = summaryEachDevAndSubCode(devSubCodeTable);
		DataTable hasBindInBsMnLpnTable = getHasBindInBsMnLpn(orgCode, moCode, null, null);
		// a bound slot is identified by its position prefix plus the feeder bound there
		Function<DataRow, String> mapper = x -> {
			String posCodePre = x.existsAndNotEmpty("pos_code")
					? smtEquipCommonService.getPosCodePrefix(x.getString("pos_code")) : "";
			// A bound row missing pos_code or feeder_code contributes an empty part to its key.
			// Rows missing both collapse into one entry of the set.
			String feederCode = x.existsAndNotEmpty("feeder_code") ? x.getString("feeder_code") : "";

			return posCodePre + feederCode;
		};
		Set<String> hasBindPosPrefixSet = hasBindInBsMnLpnTable.stream().map(mapper).collect(Collectors.toSet());

		// Worked example: device D1 has sub A with 3 slots and sub B with 2, and device D2 has sub
		// A with 4, so total is 9. If 4 distinct prefix-plus-feeder pairs are bound, remain is 5.
		int totalPosCodeNum = totalPosCodeNumList.stream().flatMap(x -> {
			List<DataRow> tmpList = x.getObject("sub_code_row_list", List.class);
			return tmpList.stream();
		}).collect(Collectors.summingInt(x -> x.getInt("pos_code_num")));
		int waitToBindNum = totalPosCodeNum - hasBindPosPrefixSet.size();
		DataRow r = DataRowImpl.create();
		r.setObject("dev_sub_code_info", eachDevSubCodePosCodeNumList);
		r.setInt("total", totalPosCodeNum);
		r.setInt("remain", waitToBindNum);
		return r;
	}

	/**
	 * Groups rows by dev_code, then by sub_code. For each sub code it counts slots among rows with
	 * is_main 'y', using summaryEachSubCodePosCodeNum. sub_code_num counts every sub code of the
	 * device, but a sub code whose rows are all non-main gets no entry in sub_code_row_list. The
	 * grouping uses hash-based maps and sets, so the result is not sorted by device or sub code.
	 */
	private List<DataRow> summaryEachDevAndSubCode(DataTable devSubCodeTable) {
		Map<String, Set<String>> devSubCodeSetMap = devSubCodeTable.stream()
				.collect(Collectors.groupingBy(x -> x.getString("dev_code"),
						Collectors.mapping(y -> y.getString("sub_code"), Collectors.toSet())));
		List<DataRow> eachDevSubCodePosCodeNumList = new ArrayList<>();
		for (Map.Entry<String, Set<String>> entry : devSubCodeSetMap.entrySet()) {
			String currentDevCode = entry.getKey();
			Set<String> currentDevSubCodeSet = entry.getValue();
			List<DataRow> eachSubCodePosCodeNumList = new ArrayList<>();
			for (String currentSubCode : currentDevSubCodeSet) {
				// Rows are matched by joining dev_code and sub_code into one string on both sides,
				// then kept only when is_main is 'y'.
				List<DataRowImpl> tmpList = devSubCodeTable.stream()
						.filter(x -> StringUtils.equals(x.getString("dev_code") + x.getString("sub_code"),
								currentDevCode + currentSubCode) && StringUtils.equals(x.getString("is_main"), "y"))
						.collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(tmpList)) {
					Set<String> currentSubCodePosCodeSet = summaryEachSubCodePosCodeNum(tmpList);
					DataRow t = DataRowImpl.create();
					t.setString("sub_code", currentSubCode);
					t.setInt("pos_code_num", currentSubCodePosCodeSet.size());
					eachSubCodePosCodeNumList.add(t);
				}
			}
			DataRow t = DataRowImpl.create();
			t.setString("dev_code", currentDevCode);
			t.setInt("sub_code_num", currentDevSubCodeSet.size());
			t.setObject("sub_code_row_list", eachSubCodePosCodeNumList);
			eachDevSubCodePosCodeNumList.add(t);
		}
		return eachDevSubCodePosCodeNumList;
	}

	/**
	 * Lists up to 50 unbound lpns waiting at the position described by the first row of
	 * table_name_to_be_bind_data_table. They must match the mo, device, sub code, position and
	 * main code, with lpn_mp_stat 1, pos_type 1 or 3, stock lpn_type 1, and an issue date between
	 * 180 days ago and tomorrow. The oldest mn_out_date comes first. Each row carries c.init_lqty,
	 * which getRecommendInfo compares with lpn_init_qty.
	 */
	public DataTable getLpnDetailsTable(DataRow p) {
		checkHelper.checkParams(p, new String[] { "org_code", "mo_code", "table_name_to_be_bind_data_table" }, 0x5L);
		String orgCode = p.getString("org_code");
		String moCode = p.getString("mo_code");
		DataTable tableNameToBeBindDataTable = p.getObject("table_name_to_be_bind_data_table", DataTable.class);
		// Only the first row of the table is used; any further rows are ignored.
		DataRow detailsRow = tableNameToBeBindDataTable.get(0);
		String devCode = detailsRow.getString("dev_code");
		String subCode = detailsRow.getString("sub_code");
		String posCode = detailsRow.getString("pos_code");
		String mainCode = detailsRow.getString("main_code");
		// The where condition c.lpn_type=1 drops lpns that have no bs_lpn_stock row, even though
		// bs_lpn_stock is left-joined.
		String sql = "select a.mn_inc, a.mtrl_code ,a.is_main ,a.lpn ,a.dev_code , \n"
				+ " a.sub_code ,a.pos_code , a.mn_out_date ,a.mn_out_by ,a.lpn_init_qty ,a.remain_qty, \n"
				+ " b.mtrl_name ,b.mtrl_desc ,b.pack_qty ,c.init_lqty \n" + " from bs_mn_lpn a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " left join bs_lpn_stock c on a.org_code =c.org_code and a.lpn_id =c.lpn_id \n"
				+ " where a.lpn_mp_stat =1 \n" + " and a.pos_type in (1,3) \n" + " and a.is_bind ='n' \n"
				+ " and a.org_code =:org_code \n" + " and a.mn_code=:mo_code \n" + " and a.dev_code=:dev_code \n"
				+ " and a.sub_code=:sub_code \n" + " and a.pos_code=:pos_code \n" + " and a.main_code=:main_code \n"
				+ " and c.lpn_type=1 \n" + " and a.mn_out_date between :mn_out_date1 and :mn_out_date2 \n"
				+ " order by mn_out_date \n";
		p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setString("main_code", mainCode);
		p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		// The limit of 50 is passed to selectTop together with the oldest-first order.
		return masterDaoHelper.selectTop(sql, p, 50);
	}

	/**
	 * Builds the list of positions still waiting for a bind. getDetailsTableWithAllPosCode
	 * supplies every main position of the mo; '-' or an absent device or sub code means no filter.
	 * Each row takes its online totals from getDetailsTableWithSl, or zeros when it has none.
	 * Bound positions are dropped and the rest is sorted by dev_seq, sub_code and new_pos_seq. The
	 * result is also stored in p as all_pos_code_table_hidden, so the caller's row is changed.
	 */
	public DataTable getDetailsTable(DataRow p) {
		checkHelper.checkParams(p, new String[] { "org_code", "pl_code", "mo_code" }, 0x5L);
		String orgCode = p.getString("org_code");
		p.getString("pl_code");
		String moCode = p.getString("mo_code");
		String devCode = p.existsAndNotEmpty("dev_code") ? p.getString("dev_code") : "-";
		String subCode = p.existsAndNotEmpty("sub_code") ? p.getString("sub_code") : "-";
		DataTable detailsTableAllPosCodeTable = getDetailsTableWithAllPosCode(orgCode, moCode, devCode, subCode);
		DataTable detailsTableWithSlTable = getDetailsTableWithSl(orgCode, moCode);
		// merge the online statistics of each position into the position rows
		detailsTableAllPosCodeTable.forEach(x -> {
			String devCodeTmp = x.getString("dev_code");
			String subCodeTmp = x.getString("sub_code");
			String posCodeTmp = x.getString("pos_code");
			String mainCodeTmp = x.getString("main_code");
			// Positions are matched on the joined dev_code, sub_code, pos_code and main_code, and
			// the first aggregate row with that key wins. The whole aggregate table is scanned
			// once for each position.
			String tmpOut = devCodeTmp + subCodeTmp + posCodeTmp + mainCodeTmp;
			Optional<DataRowImpl> findFirst = detailsTableWithSlTable.stream().filter(y -> {
				String devCodeInner = y.getString("dev_code");
				String subCodeInner = y.getString("sub_code");
				String posCodeInner = y.getString("pos_code");
				String mainCodeInner = y.getString("main_code");
				String tmpInner = devCodeInner + subCodeInner + posCodeInner + mainCodeInner;
				return StringUtils.equals(tmpOut, tmpInner);
			}).findFirst();
			if (findFirst.isPresent()) {
				DataRowImpl detailsTableWithSlRow = findFirst.get();
				x.setNumeric("rid_cn", detailsTableWithSlRow.getNumeric("rid_cn"));
				x.setNumeric("lpn_init_mpqty", detailsTableWithSlRow.getNumeric("lpn_init_mpqty"));
				x.setDate("mn_out_date", detailsTableWithSlRow.getDate("mn_out_date"));
				x.setString("is_bind", detailsTableWithSlRow.getString("is_bind"));
			} else {
				// A position with no lpn of status 1 or 2 in the window counts as unbound, with
				// zero count, zero quantity and no issue date.
				x.setNumeric("rid_cn", BigDecimal.ZERO);
				x.setNumeric("lpn_init_mpqty", BigDecimal.ZERO);
				x.setDate("mn_out_date", null);
				x.setString("is_bind", "n");
			}
		});
		// keep only unbound positions, ordered by device, sub code and position sequence
		List<DataRowImpl> tmpList = detailsTableAllPosCodeTable.stream()
				.filter(x -> StringUtils.equals(x.getString("is_bind"), "n"))
				.sorted(Comparator.comparing((DataRowImpl x) -> x.getInt("dev_seq"))
						.thenComparing(x -> x.getString("sub_code"))
						.thenComparing(x -> x.getInt("new_pos_seq")))
				.collect(Collectors.toList());
		// The same table object is cleared and refilled with the filtered, sorted rows. The object
		// stored in p and the one returned are therefore the same.
		detailsTableAllPosCodeTable.clear();
		detailsTableAllPosCodeTable.addRows(tmpList);
		p.setObject("all_pos_code_table_hidden", detailsTableAllPosCodeTable);
		return detailsTableAllPosCodeTable;
	}

	/**
	 * Suggests which waiting lpn to bind at the position given by the first to-be-bound row. p
	 * must also carry mo_code, because getLpnDetailsTable checks for it even though this method
	 * does not. When the phase's wmsp0001 includes 1, the first candidate whose lpn_init_qty
	 * differs from its stock init_lqty is chosen. Otherwise, or when none differs, the oldest
	 * candidate is returned. Returns null when no lpn waits at that position.
	 */
	public DataRow getRecommendInfo(DataRow p) {
		checkHelper.checkParams(p, new String[] { "org_code", "table_name_to_be_bind_data_table" }, 0x5L);
		DataRow recommendRow = null;
		String orgCode = p.getString("org_code");
		DataTable toBindDataTable = p.getObject("table_name_to_be_bind_data_table", DataTable.class);
		DataRow currentToBindDataRow = toBindDataTable.get(0);
		String moCode = currentToBindDataRow.getString("mo_code");
		DataRow p1 = DataRowImpl.create();
		p1.setObject("org_code", orgCode);
		p1.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p1, 0x5L);
		String phaseCode = bsMoRow.getString("phase_code");
		DataTable currentPosCodeLpnDetailsTable = getLpnDetailsTable(p);
		if (currentPosCodeLpnDetailsTable.isNotEmpty()) {
			// wmsp0001 is read for the mo's org and phase, and BsUtils.includeElement decides
			// whether it contains 1.
			String wmsp0001Val = getWmsp0001(orgCode, phaseCode);
			if (BsUtils.includeElement(wmsp0001Val, new Object[] { 1 })) {
				// prefer the first lpn whose issued quantity differs from its initial quantity
				for (DataRow x : currentPosCodeLpnDetailsTable.getRows()) {
					BigDecimal lpnInitQty = x.getNumeric("lpn_init_qty");
					BigDecimal initLqty = x.getNumeric("init_lqty");
					// Example: candidates in date order with (lpn_init_qty, init_lqty) of (500,
					// 500) and (300, 500) recommend the second lpn. If every pair were equal, the
					// first lpn would be returned.
					boolean tmpBoolean = NumberUtils.notEqual(lpnInitQty, initLqty);
					if (tmpBoolean) {
						recommendRow = x;
						break;
					}
				}
			}
			if (null == recommendRow) {
				recommendRow = currentPosCodeLpnDetailsTable.get(0);
			}
		}
		return recommendRow;
	}

	/**
	 * Returns the lpn's last issue record exactly as invokeBsGetLpnLastMnInfo gives it. Other
	 * methods here treat a null from that call as no record; this one passes it through unchecked.
	 */
	public DataRow getRowInfo(DataRow p) {
		checkHelper.checkParams(p, new String[] { "org_code", "lpn_id" }, 0x5L);
		String orgCode = p.getString("org_code");
		String lpnId = p.getString("lpn_id");
		DataRow currentLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		return currentLpnBsMnLpnRow;
	}

	/**
	 * Finds the mo's material locations for the material of bs_mn_lpn_row; without that row the
	 * result is empty. When the material uses sku, only locations with the lpn's stock sku are
	 * kept. If a result has the pos_code of the first to-be-bound row, the table is narrowed to
	 * that single row. Otherwise every match is returned.
	 */
	public DataTable getAllSameMtrlPosCode(DataRow p) {
		DataTable resultTable = new DataTable();
		String orgCode = p.getString("org_code");
		String moCode = p.getString("mo_code");
		String currentPosCode = null;
		if (p.existsAndNotEmpty("table_name_to_be_bind_data_table")) {
			DataTable tableNameToBeBindDataTable = p.getObject("table_name_to_be_bind_data_table", DataTable.class);
			DataRow tableNameToBeBindRow = tableNameToBeBindDataTable.get(0);
			currentPosCode = tableNameToBeBindRow.getString("pos_code");
		}
		if (p.existsAndNotEmpty("bs_mn_lpn_row")) {
			DataRow bsMnLpnRow = p.getObject("bs_mn_lpn_row", DataRow.class);
			// p is replaced here, so from this point the caller's p is neither read nor changed.
			// org_code and mo_code were saved beforehand.
			p = DataRowImpl.create();
			p.setObject("org_code", orgCode);
			p.setObject("mtrl_code", bsMnLpnRow.getObject("mtrl_code"));
			p.setObject("mo_code", moCode);
			String sql = "select mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code"
					+ " ,mtrl_code ,is_main ,\n" + " main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc"
					+ " ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld , \n"
					+ " verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n"
					+ " from bs_mo_mtrlloc \n" + " where org_code=:org_code \n" + " and mo_code=:mo_code \n"
					+ " and mtrl_code=:mtrl_code \n";
			DataTable tmpTable = masterDaoHelper.select(sql, p);
			if (tmpTable.isNotEmpty()) {
				// The bs_mtrl check reuses p, which still holds mo_code beside org_code and
				// mtrl_code.
				DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 0x5L);
				String isUseSku = bsMtrlRow.getString("is_use_sku");
				if (StringUtils.equals(isUseSku, "y")) {
					// only positions with the same sku as the lpn
					p.clear();
					// The stock row is looked up by lpn_id alone, since p was just cleared.
					p.setObject("lpn_id", bsMnLpnRow.getString("lpn_id"));
					DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 0x5L);
					String skuCode = bsLpnStockRow.getString("sku_code");
					List<DataRowImpl> sameSkuCodeRowList = tmpTable.stream()
							.filter(x -> StringUtils.equals(x.getString("sku_code"), skuCode))
							.collect(Collectors.toList());
					resultTable.addRows(sameSkuCodeRowList);
				} else {
					resultTable.mergeDataTable(tmpTable);
				}
			}
		}
		// The lambda needs an effectively final copy. When currentPosCode is null, only rows whose
		// pos_code is also null match, because StringUtils.equals treats two nulls as equal.
		final String currentPosCodeFinal = currentPosCode;
		Optional<DataRowImpl> findFirstOptional = resultTable.stream()
				.filter(x -> StringUtils.equals(x.getString("pos_code"), currentPosCodeFinal)).findFirst();
		if (findFirstOptional.isPresent()) {
			DataRowImpl samePosCodRow = findFirstOptional.get();
			resultTable.clear();
			resultTable.add(samePosCodRow);
		}
		return resultTable;
	}

	/**
	 * Checks a scanned lpn and decides the position it will be bound to. After the lpn, stock,
	 * issue record, material and mo checks, one of three branches picks the position: computed
	 * from user choices, reused from a prior choice, or derived from the issue record or
	 * smtGetBindPosForLpn. If several positions fit, the method returns r holding only a choice
	 * list in table_name_diy_pos_code_table. On success r is empty and the results are written
	 * into p instead.
	 */
	public DataRow validateLpn(DataRow p) {
		checkHelper.checkParams(p,
				new String[] { "org_code", "lpn_qrcode", "pl_code", "mo_code", "table_name_to_be_bind_data_table" },
				0x5L);
		DataRow r = DataRowImpl.create();
		String orgCode = p.getString("org_code");
		String lpnQrcode = p.getString("lpn_qrcode");
		String plCode = p.getString("pl_code");
		String moCode = p.getString("mo_code");
		String lpn = smtInternalService.invokeGetLpn(orgCode, lpnQrcode);
		// The pre-check hook runs before any validation and sees p with lpn already set.
		checkHelper.checkCustomInterfaceCall(() -> {
			p.setObject("lpn", lpn);
			smtServiceIntercept.smtBeforeCheckLpnForFeederBindApi(p);
		});
		DataTable tableNameToBeBindDataTable = p.getObject("table_name_to_be_bind_data_table", DataTable.class);
		tableNameToBeBindDataTable.get(0);
		// is_cust_pos_code defaults to 'n'. A non-empty table_name_diy_pos_code_table means a
		// position was already chosen, for example from the list an earlier call returned. Its
		// first row is taken as the selection.
		String isCustPosCode = p.existsAndNotEmpty("is_cust_pos_code") ? p.getString("is_cust_pos_code") : "n";
		DataTable tableNameDiyPosCodeTable = p.existsAndNotEmpty("table_name_diy_pos_code_table")
				? p.getObject("table_name_diy_pos_code_table", DataTable.class)
				: new DataTable();
		DataRow diyPosCodeRow = null;
		if (tableNameDiyPosCodeTable.isNotEmpty()) {
			diyPosCodeRow = tableNameDiyPosCodeTable.get(0);
		}
		String devCode = p.existsAndNotEmpty("dev_code") ? p.getString("dev_code") : null;
		String subCode = p.existsAndNotEmpty("sub_code") ? p.getString("sub_code") : null;
		DataRow p1 = DataRowImpl.create();
		p1.setString("org_code", orgCode);
		p1.setString("lpn", lpn);
		// The registration is optional here, as the null check below shows. When it exists,
		// checkStat is applied to its lpn_type against 1.
		DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", p1, 0x0L);
		if (null != bsLpnRegRow) {
			bsLpnRegRow.getInt("lpn_type");
			checkHelper.checkStat(bsLpnRegRow, "lpn", "lpn_type", 0x1);
		}
		DataRow lpnBsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 0x0L);
		// With no stock row, the error depends on the registration. lpn_type 2 gets a status
		// message. Any other registered type gets smt.msg.1321, and an unregistered lpn gets
		// bs.msg.0063.
		if (null == lpnBsLpnStockRow) {
			if (null != bsLpnRegRow) {
				int lpnType = bsLpnRegRow.getInt("lpn_type");
				if (lpnType == 0x2) {
					String lpnColumnName = messageHelper.get("column.lpn");
					String lpnTypeColumnName = messageHelper.get("column.lpn_type");
					String lpnTypeValueName = columnMapHelper.getColumnValueName("lpn_type", 0x2);
					String msg = messageHelper.getAsFormat("common.column.stat.not.opt",
							new Object[] { lpnColumnName, lpn, lpnTypeColumnName, lpnTypeValueName });
					throw new BusinessException(msg);
				}
				String errMsg = messageHelper.getAsFormat("smt.msg.1321", new Object[] { lpn });
				throw new BusinessException(errMsg);
			}
			String lpnColumnNmae = messageHelper.getColumn("lpn");
			String msg = messageHelper.getAsFormat("bs.msg.0063", new Object[] { lpnColumnNmae, lpn });
			throw new BusinessException(msg);
		}
		// The stock row must belong to the caller's org. The message shows the org it actually
		// belongs to.
		if (!StringUtils.equals(lpnBsLpnStockRow.getString("org_code"), orgCode)) {
			String lpnColumnName = messageHelper.getColumn("lpn");
			String orgColumnName = messageHelper.getColumn("org_code");
			String errMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
					new Object[] { lpnColumnName, lpn, orgColumnName, lpnBsLpnStockRow.getString("org_code") });
			throw new BusinessException(errMsg);
		}
		p1.clear();
		p1.setObject("org_code", orgCode);
		p1.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
		// The stock is checked again by org and lpn. Its loc_stat is then checked with checkStat
		// against 2.
		checkHelper.checkData("bs_lpn_stock", p1, 4294968320L);
		checkHelper.checkStat(lpnBsLpnStockRow, "lpn", "loc_stat", 0x2);
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p1, 0x5L);
		String phaseCode = bsMoRow.getString("phase_code");
		String lpnId = lpnBsLpnStockRow.getString("lpn_id");
		DataRow lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		if (null == lpnLastBsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", new Object[] { lpn });
			throw new BusinessException(msg);
		}
		// An issue record with is_rc 'y' is refused. The message names the rc code when
		// bsGetRcCodeForOnlineLpn finds one for mn_inc.
		String isRc = lpnLastBsMnLpnRow.existsAndNotEmpty("is_rc") ? lpnLastBsMnLpnRow.getString("is_rc") : "n";
		if (StringUtils.equals(isRc, "y")) {
			p1.clear();
			p1.setObject("aorg_code", orgCode);
			p1.setObject("amn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
			DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(p1);
			String msg = null;
			if (rcRow.existsAndNotEmpty("rc_code")) {
				msg = messageHelper.getAsFormat("smt.msg.0218",
						new Object[] { lpnLastBsMnLpnRow.getString("lpn"), rcRow.getString("rc_code") });
			} else {
				msg = messageHelper.getAsFormat("bs.msg.0480",
						new Object[] { messageHelper.get("column.lpn"), lpnLastBsMnLpnRow.getString("lpn") });
			}
			throw new BusinessException(msg);
		}
		String lpnSkuCode = lpnBsLpnStockRow.getString("sku_code");
		String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("mtrl_code", lpnMtrlCode);
		DataRow lpnBsMtrlRow = checkHelper.checkData("bs_mtrl", p1, 0x5L);
		// Only materials with mtrl_spcl 1 can go on; getDetailsTableWithAllPosCode and
		// getDetailsTableWithSl filter on the same value.
		int mtrlSpcl = lpnBsMtrlRow.getInt("mtrl_spcl");
		if (mtrlSpcl != 1) {
			String mtrlSpclValueName = columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl);
			String msg = messageHelper.getAsFormat("wms.msg.0702", new Object[] { lpn, lpnMtrlCode, mtrlSpclValueName });
			throw new BusinessException(msg);
		}
		// The issue record must pass the lpn_mp_stat check against 1 and must not already be
		// bound; the message then names its mo, device and position. Its remain_qty must also be
		// above zero, so 0 or less is refused.
		checkHelper.checkStat(lpnLastBsMnLpnRow, "lpn", "lpn_mp_stat", 0x1);
		String isBind = lpnLastBsMnLpnRow.getString("is_bind");
		if (StringUtils.equals(isBind, "y")) {
			String tmpMnCode = lpnLastBsMnLpnRow.getString("mn_code");
			String tmpDevCode = lpnLastBsMnLpnRow.getString("dev_code");
			String tmpPosCode = lpnLastBsMnLpnRow.getString("pos_code");
			String msg = messageHelper.getAsFormat("smt.msg.0265",
					new Object[] { lpn, tmpMnCode, tmpDevCode, tmpPosCode });
			throw new BusinessException(msg);
		}
		if (NumberUtils.lessEqual(lpnLastBsMnLpnRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {
			String lpnColumnName = messageHelper.getColumn("lpn");
			String remainQtyColumnName = messageHelper.getColumn("remain_qty");
			String msg = messageHelper.getAsFormat("common.column.stat.not.opt",
					new Object[] { lpnColumnName, lpn, remainQtyColumnName, lpnLastBsMnLpnRow.getNumeric("remain_qty") });
			throw new BusinessException(msg);
		}
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("lpn", lpn);
		p1.setString("lpn_id", lpnId);
		p1.setLong("check_type", 280246616065L);
		// The stock row is replaced by the row checkBsLpnStockAttributeByLpn returns.
		// validateIsScatteredMtrl later reads init_lqty and org_code from that returned row.
		lpnBsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(p1);
		// Only org and lpn_id are passed, and no return value is read. This call can stop the flow
		// only by throwing.
		smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, lpnId);
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("mo_code", lpnLastBsMnLpnRow.getString("mn_code"));
		DataRow mnCodeBsMoRow = checkHelper.checkData("bs_mo", p1, 0x5L);
		int mnCodeRcvType = mnCodeBsMoRow.getInt("rcv_type");
		// When the issuing mo's rcv_type is not 0, an issue record with is_rcv 'n' is refused; any
		// other is_rcv value passes.
		if (mnCodeRcvType != 0) {
			String isRcv = lpnLastBsMnLpnRow.getString("is_rcv");
			if ("n".equals(isRcv)) {
				String msg = messageHelper.getAsFormat("smt.msg.0510", new Object[] { lpn });
				throw new BusinessException(msg);
			}
		}
		DataRow sumBsMnMtrlRow;
		// the lpn was issued to another mo: the current mo must still need this material
		if (!StringUtils.equals(lpnLastBsMnLpnRow.getString("mn_code"), moCode)) {
			// sumQtyInBsMnMtrl yields null sums when bs_mn_mtrl has no rows for the mo and
			// material. The notExistsOrIsEmpty checks treat such sums as the material not being
			// needed.
			sumBsMnMtrlRow = sumQtyInBsMnMtrl(orgCode, moCode, lpnMtrlCode);
			boolean tmpBoolean = null == sumBsMnMtrlRow || sumBsMnMtrlRow.notExistsOrIsEmpty("tn_qty")
					|| sumBsMnMtrlRow.notExistsOrIsEmpty("tn_qty_s");
			if (tmpBoolean) {
				String msg = messageHelper.getAsFormat("smt.msg.0267", new Object[] { lpn, lpnMtrlCode, moCode });
				throw new BusinessException(msg);
			}
			// Worked example: bsp0001 0 checks the summed tn_qty and bsp0001 1 checks tn_qty_s,
			// and the checked sum must not be 0. Sums of tn_qty 5 and tn_qty_s 0 pass under 0 and
			// fail under 1.
			int bsp0001Val = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
			BigDecimal tnQty = sumBsMnMtrlRow.getNumeric("tn_qty");
			BigDecimal tnQtyS = sumBsMnMtrlRow.getNumeric("tn_qty_s");
			boolean bsp023IsYesAndTnQtyEqualsZero = bsp0001Val == 0 && NumberUtils.equal(tnQty, BigDecimal.ZERO);
			boolean bsp023IsNotAndTnQtysEqualsZero = bsp0001Val == 1 && NumberUtils.equal(tnQtyS, BigDecimal.ZERO);
			if (bsp023IsYesAndTnQtyEqualsZero || bsp023IsNotAndTnQtysEqualsZero) {
				String msg = messageHelper.getAsFormat("smt.msg.0509", new Object[] { lpnMtrlCode, moCode });
				throw new BusinessException(msg);
			}
		}
		// otFlag becomes 'y' when the chosen position differs from the issue record's main code,
		// device, sub code and position. It is also forced to 'y' for an lpn borrowed from another
		// mo. innerSave borrows the lpn whenever otFlag is 'y'.
		String otFlag = "n";
		// This first branch covers a user who picks positions but has not chosen one yet, so
		// candidates are computed for the lpn's material.
		if (StringUtils.equals(isCustPosCode, "y") && null == diyPosCodeRow) {
			DataTable allPosCodeToSelectedTable = getAllPosCodeToSelected(orgCode, moCode, lpnMtrlCode);
			if (allPosCodeToSelectedTable.isEmpty()) {
				String msg = messageHelper.getAsFormat("smt.msg.0268", new Object[] { lpn, lpnMtrlCode, moCode });
				throw new BusinessException(msg);
			}
			// Positions whose is_bind is not 'y' stay as candidates. When every position is bound,
			// the first row's device, position and bound lpn are reported.
			List<DataRow> unBindPositionCodeRowList = allPosCodeToSelectedTable.stream()
					.filter(x -> !StringUtils.equals(x.getString("is_bind"), "y")).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(unBindPositionCodeRowList)) {
				DataRow tmpRow = allPosCodeToSelectedTable.get(0);
				String tmpDevCode = tmpRow.getString("dev_code");
				String tmpPosCode = tmpRow.getString("pos_code");
				String tmpBindLpn = tmpRow.getString("bind_lpn");
				String msg = messageHelper.getAsFormat("smt.msg.0269",
						new Object[] { tmpDevCode, tmpPosCode, tmpBindLpn });
				throw new BusinessException(msg);
			}
			// mesp0121 defaults to 1. For a material that uses sku, value 1 keeps only positions
			// with exactly the lpn's sku, before the device and sub code filters. Value 2 instead
			// keeps the positions that filterDataWithMesGetCrtSkuTag does not drop, after those
			// filters.
			int mesp0121Val = getMesp0121(orgCode, bsMoRow.getString("phase_code"));
			List<DataRow> tmpPositionCodeRowList = unBindPositionCodeRowList;
			String lpnMtrlIsUseSku = lpnBsMtrlRow.existsAndNotEmpty("is_use_sku")
					? lpnBsMtrlRow.getString("is_use_sku") : "n";
			if (StringUtils.equals(lpnMtrlIsUseSku, "y") && 1 == mesp0121Val) {
				tmpPositionCodeRowList = unBindPositionCodeRowList.stream()
						.filter(x -> StringUtils.equals(x.getString("sku_code"), lpnSkuCode))
						.collect(Collectors.toList());
			}
			if (StringUtils.isNotEmpty(devCode)) {
				tmpPositionCodeRowList = tmpPositionCodeRowList.stream()
						.filter(x -> StringUtils.equals(x.getString("dev_code"), devCode)).collect(Collectors.toList());
			}
			if (StringUtils.isNotEmpty(subCode)) {
				tmpPositionCodeRowList = tmpPositionCodeRowList.stream()
						.filter(x -> StringUtils.equals(x.getString("sub_code"), subCode)).collect(Collectors.toList());
			}
			boolean tempBool = StringUtils.equals(lpnMtrlIsUseSku, "y") && 2 == mesp0121Val;
			if (tempBool) {
				tmpPositionCodeRowList = filterDataWithMesGetCrtSkuTag(orgCode, moCode, lpnMtrlCode, lpnSkuCode,
						tmpPositionCodeRowList);
			}
			// Any count other than one, including zero after filtering, returns the candidates for
			// the user to choose. Rows are appended to the still-empty tableNameDiyPosCodeTable,
			// with positions matching the issue record's mo, device, sub code and position first.
			// On this path p gets no lpn_id, bs_mn_lpn_row or ot_flag.
			if (tmpPositionCodeRowList.size() != 1) {
				// let the user choose; the position the lpn was issued to comes first
				String lpnMpPosCodeTmpStr = lpnLastBsMnLpnRow.getString("mn_code")
						+ lpnLastBsMnLpnRow.getString("dev_code") + lpnLastBsMnLpnRow.getString("sub_code")
						+ lpnLastBsMnLpnRow.getString("pos_code");
				Predicate<DataRow> samePosCodePredicate = x -> StringUtils.equals(lpnMpPosCodeTmpStr,
						x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code")
								+ x.getString("pos_code"));
				List<DataRow> tmpSamePosCodeRowList = tmpPositionCodeRowList.stream().filter(samePosCodePredicate)
						.collect(Collectors.toList());

				List<DataRow> tmpDiffPosCodeRowList = tmpPositionCodeRowList.stream()
						.filter(samePosCodePredicate.negate()).collect(Collectors.toList());
				tableNameDiyPosCodeTable.addRows(new ArrayList<>(tmpSamePosCodeRowList));
				tableNameDiyPosCodeTable.addRows(new ArrayList<>(tmpDiffPosCodeRowList));
				r.setObject("table_name_diy_pos_code_table", tableNameDiyPosCodeTable);
				return r;
			}
			// diyPosCodeRow is always null in this branch, so the single candidate is copied into
			// a new row.
			if (null == diyPosCodeRow) {
				diyPosCodeRow = DataRowImpl.create();
			}
			diyPosCodeRow.setString("main_code", tmpPositionCodeRowList.get(0).getString("main_code"));
			diyPosCodeRow.setString("dev_code", tmpPositionCodeRowList.get(0).getString("dev_code"));
			diyPosCodeRow.setString("sub_code", tmpPositionCodeRowList.get(0).getString("sub_code"));
			diyPosCodeRow.setString("pos_code", tmpPositionCodeRowList.get(0).getString("pos_code"));
			diyPosCodeRow.setString("sku_code", tmpPositionCodeRowList.get(0).getString("sku_code"));
			otFlag = compareSelectedPosCodeDifferent(diyPosCodeRow, lpnLastBsMnLpnRow);
			tableNameDiyPosCodeTable.clear();
			tableNameDiyPosCodeTable.add((DataRowImpl) diyPosCodeRow);
		} else if (StringUtils.equals(isCustPosCode, "y") && null != diyPosCodeRow) {
			// This second branch keeps the chosen row as it is and only compares it with the issue
			// record to set otFlag.
			otFlag = compareSelectedPosCodeDifferent(diyPosCodeRow, lpnLastBsMnLpnRow);
		} else {
			// This third branch is for positions that are not user-chosen. For the same mo the
			// issue record's own position is used; otherwise smtGetBindPosForLpn picks one.
			if (null == diyPosCodeRow) {
				diyPosCodeRow = DataRowImpl.create();
			}
			otFlag = "n";
			String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
			DataRow tmpRow = null;
			if (StringUtils.equals(lpnMoCode, moCode)) {
				tmpRow = lpnLastBsMnLpnRow;
			} else {
				p1.clear();
				p1.setObject("org_code", orgCode);
				p1.setObject("mo_code", moCode);
				p1.setObject("mtrl_code", lpnMtrlCode);
				p1.setObject("lpn", lpn);
				p1.setObject("lpn_id", lpnId);
				p1.setObject("sku_code", lpnSkuCode);
				p1.setObject("table_name_to_be_bind_data_table", tableNameToBeBindDataTable);
				// getDetailsTable(p) also stores all_pos_code_table_hidden in p as a side effect.
				p1.setObject("details_table", getDetailsTable(p));
				tmpRow = smtGetBindPosForLpn(p1);
			}
			diyPosCodeRow.setString("main_code", tmpRow.getString("main_code"));
			diyPosCodeRow.setString("dev_code", tmpRow.getString("dev_code"));
			diyPosCodeRow.setString("sub_code", tmpRow.getString("sub_code"));
			diyPosCodeRow.setString("pos_code", tmpRow.getString("pos_code"));
			diyPosCodeRow.setString("sku_code", tmpRow.getString("sku_code"));
			tableNameDiyPosCodeTable.clear();
			tableNameDiyPosCodeTable.add((DataRowImpl) diyPosCodeRow);
		}
		// The selected device's model must have is_need_bind other than 'n' and a fed_bind_type
		// other than 0.
		String selectedDevCode = diyPosCodeRow.getString("dev_code");
		DataRow selectedBsDevMdSmtRow = getBsDevMdSmtByDevCode(orgCode, selectedDevCode);
		String selectedDevMdCode = selectedBsDevMdSmtRow.getString("dmd_code");
		String isNeedBind = selectedBsDevMdSmtRow.getString("is_need_bind");
		int fedBindType = selectedBsDevMdSmtRow.getInt("fed_bind_type");
		if (StringUtils.equals(isNeedBind, "n")) {
			String msg = messageHelper.getAsFormat("smt.msg.0136", new Object[] { selectedDevCode });
			throw new BusinessException(msg);
		}
		if (fedBindType == 0) {
			String msg = messageHelper.getAsFormat("smt.msg.0270",
					new Object[] { selectedDevMdCode, columnMapHelper.getColumnValueName("fed_bind_type", fedBindType) });
			throw new BusinessException(msg);
		}
		String selectedSubCode = diyPosCodeRow.getString("sub_code");
		String selectedPosCode = diyPosCodeRow.getString("pos_code");
		// isDevPosCodeHadBind throws when the position already holds an lpn bound within the last
		// 180 days.
		isDevPosCodeHadBind(orgCode, moCode, selectedDevCode, selectedSubCode, selectedPosCode);
		// mtrl_code comes from the issue record. A bs_mo_mtrlloc row must exist for this line, mo,
		// device, sub code, position and material, and its main_code drives the sku tag lookup.
		String mtrlCode = lpnLastBsMnLpnRow.getString("mtrl_code");
		DataRow bsMoMtrllocRow = getBsMoMtrllocWithSamePosCode(orgCode, plCode, moCode, selectedDevCode,
				selectedSubCode, selectedPosCode, mtrlCode);
		if (null == bsMoMtrllocRow) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0898",
					new Object[] { moCode, selectedDevCode, selectedSubCode, selectedPosCode, mtrlCode });
			throw new BusinessException(errMsg);
		}
		String mainCode = bsMoMtrllocRow.getString("main_code");
		p1.clear();
		p1.setObject("org_code", orgCode);
		p1.setObject("mo_code", moCode);
		p1.setObject("mtrl_code", mtrlCode);
		p1.setObject("main_code", mainCode);
		DataRow mesGetCrtSkuTagResultRow = mesUpperFeedCommonService.mesGetCrtSkuTag(p1);
		// When mesGetCrtSkuTag returns tag 1 for this main code, checkSkuCode compares the lpn's
		// sku with the position's sku.
		if (0x1 == mesGetCrtSkuTagResultRow.getInt("tag")) {
			String posCodeSkuCode = bsMoMtrllocRow.getString("sku_code");
			validateSkuCodeIsTheSame(orgCode, moCode, selectedDevCode, selectedPosCode, lpnMtrlCode, mainCode,
					lpnSkuCode, posCodeSkuCode);
		}
		// The scattered-lpn rule reads its parameter from the issuing mo's phase, while the check
		// itself looks at the current mo's waiting lpns.
		validateIsScatteredMtrl(mnCodeBsMoRow.getString("phase_code"), moCode, lpnBsLpnStockRow, lpnLastBsMnLpnRow,
				diyPosCodeRow);
		// Same mo: when otFlag is 'n', the optional device filter must match the issue record's
		// device and the optional sub code filter must match the selected sub code. In every case
		// the location's pos_type must be 1 or 3.
		if (StringUtils.equals(moCode, mnCodeBsMoRow.getString("mo_code"))) {
			if (StringUtils.isNotEmpty(devCode)) {
				String tmpDevCode = lpnLastBsMnLpnRow.getString("dev_code");
				if (!StringUtils.equals(devCode, tmpDevCode) && StringUtils.equals(otFlag, "n")) {
					String msg = messageHelper.getAsFormat("smt.msg.0275",
							new Object[] { lpn, lpnLastBsMnLpnRow.getString("dev_code") });
					throw new BusinessException(msg);
				}
			}
			if (StringUtils.isNotEmpty(subCode) && !StringUtils.equals(subCode, selectedSubCode)
					&& StringUtils.equals(otFlag, "n")) {
				String msg = messageHelper.getAsFormat("smt.msg.0276",
						new Object[] { lpn, lpnLastBsMnLpnRow.getString("sub_code") });
				throw new BusinessException(msg);
			}
			// only pos_type 1 or 3 can be bound
			int selectedPosType = bsMoMtrllocRow.getInt("pos_type");
			if (!(selectedPosType == 1 || selectedPosType == 3)) {
				String posTypeValueName = columnMapHelper.getColumnValueName("pos_type", selectedPosType);
				String msg = messageHelper.getAsFormat("smt.msg.0277", new Object[] { lpn, posTypeValueName });
				throw new BusinessException(msg);
			}
		} else {
			// borrowing an lpn from another mo of the same group
			String moGrp = bsMoRow.getString("mo_grp");
			// Borrowing needs the same mo_grp and a material shared from the current mo to the
			// issuing mo. The lpn must be untouched, with remain_qty equal to lpn_init_qty, and
			// must have no mes_mo_mtrl_ld record in the last 180 days. Both quantity failures use
			// smt.msg.1341.
			String mnMoGrp = mnCodeBsMoRow.getString("mo_grp");
			if (!StringUtils.equals(moGrp, mnMoGrp)) {
				String msg = messageHelper.getAsFormat("smt.msg.0273", new Object[] { lpn, moCode });
				throw new BusinessException(msg);
			}
			String isShare = invokeSmtGetMtrlIsShareInGrp(orgCode, lpnMtrlCode, bsMoRow.getString("mo_code"),
					mnCodeBsMoRow.getString("mo_code"));
			if (!StringUtils.equals(isShare, "y")) {
				String msg = messageHelper.getAsFormat("smt.msg.0273", new Object[] { lpn, moCode });
				throw new BusinessException(msg);
			}
			BigDecimal lpnInitQty = lpnLastBsMnLpnRow.getNumeric("lpn_init_qty");
			BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
			if (NumberUtils.notEqual(lpnInitQty, remainQty)) {
				String msg = messageHelper.getAsFormat("smt.msg.1341", new Object[] { lpn });
				throw new BusinessException(msg);
			}
			boolean isHasLd = isLpnHasLd(orgCode, lpnId);
			if (isHasLd) {
				String msg = messageHelper.getAsFormat("smt.msg.1341", new Object[] { lpn });
				throw new BusinessException(msg);
			}
			// A borrowed lpn always gets otFlag 'y', so innerSave runs the whole-lpn borrow before
			// binding.
			otFlag = "y";
		}
		String isOutQc = lpnLastBsMnLpnRow.getString("is_out_qc");
		// An issue record with is_out_qc 'y' must have a bs_mn_lpn_qc row for its mn_inc.
		if (StringUtils.equals(isOutQc, "y")) {
			p1.clear();
			p1.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
			DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", p1, 0x0L);
			if (null == bsMnLpnQcRow) {
				String msg = messageHelper.getAsFormat("wms.msg.0831", new Object[] { lpn });
				throw new BusinessException(msg);
			}
		}
		// Results go into p rather than r, which stays empty on this path. bs_mn_lpn_row is a new
		// Params built from the issue record.
		p.setString("lpn", lpn);
		p.setString("lpn_id", lpnId);
		p.setObject("bs_mn_lpn_row", new Params(lpnLastBsMnLpnRow));
		p.setObject("table_name_diy_pos_code_table", tableNameDiyPosCodeTable);
		p.setString("ot_flag", otFlag);

		// Worked example: with both tips the text is the warning, the ESD tip, a line separator
		// and the pole tip. With only the pole tip it is the warning followed by the pole tip, and
		// with neither it is empty. createPoleValueTipMsg returns null and createEsdTipMsg an
		// empty string when there is no tip, and isNotEmpty treats both as absent.
		String esdTip = createEsdTipMsg(lpnBsMtrlRow);
		String poleValueTip = createPoleValueTipMsg(bsMoMtrllocRow);
		StringBuilder esdAndPoleTip = new StringBuilder();
		if (StringUtils.isNotEmpty(esdTip) || StringUtils.isNotEmpty(poleValueTip)) {
			String warningMsg = messageHelper.getAsFormat("smt.msg.0891", new Object[] {});
			if (StringUtils.isNotEmpty(esdTip)) {
				esdAndPoleTip.append(warningMsg).append(esdTip);
			}
			if (StringUtils.isNotEmpty(poleValueTip)) {
				if (esdAndPoleTip.length() > 0) {
					esdAndPoleTip.append(System.lineSeparator());
				} else {
					esdAndPoleTip.append(warningMsg);
				}
				esdAndPoleTip.append(poleValueTip);
			}
		}
		p.setString("pole_value_tip", esdAndPoleTip.toString());

		// The final hook runs after p is filled, so it sees the chosen position, ot_flag and the
		// tip text.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtCheckLpnForFeederBindApi(p));
		return r;
	}

	/**
	 * Picks the bind position for an lpn issued to another mo. Candidates are the mo's locations
	 * for the material, filtered through filterDataWithMesGetCrtSkuTag when the material uses sku.
	 * The position of the first to-be-bound row wins if it is a candidate. Otherwise the first
	 * candidate that is also a waiting position in details_table is chosen, and failing that the
	 * method throws. The query sets no order, so "first" follows the database's row order.
	 */
	private DataRow smtGetBindPosForLpn(DataRow p) {
		checkHelper.checkParams(p,
				new String[] { "org_code", "mo_code", "mtrl_code", "lpn", "lpn_id", "table_name_to_be_bind_data_table" },
				0x5L);
		DataRow resultRow = null;
		String orgCode = p.getString("org_code");
		String moCode = p.getString("mo_code");
		String mtrlCode = p.getString("mtrl_code");
		p.getString("lpn_id");
		String lpn = p.getString("lpn");
		String skuCode = p.exists("sku_code") ? p.getString("sku_code") : "";
		DataTable tableNameToBeBindDataTable = p.getObject("table_name_to_be_bind_data_table", DataTable.class);
		DataRow tableNameToBeBindRow = tableNameToBeBindDataTable.get(0);
		DataTable detailsTable = p.getObject("details_table", DataTable.class);

		String sql = "select dev_code,sub_code,pos_code,main_code,sku_code \n"
				+ " from bs_mo_mtrlloc where org_code=:org_code \n"
				+ " and mo_code=:mo_code and mtrl_code=:mtrl_code \n";
		DataRow p1 = DataRowImpl.create();
		p1.setObject("org_code", orgCode);
		p1.setObject("mo_code", moCode);
		p1.setObject("mtrl_code", mtrlCode);
		DataTable dsPosTable = masterDaoHelper.select(sql, p1);
		if (dsPosTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("smt.msg.1323", new Object[] { mtrlCode, moCode });
			throw new BusinessException(errMsg);
		}
		p1.clear();
		p1.setObject("org_code", orgCode);
		p1.setObject("mtrl_code", mtrlCode);
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p1, 0x5L);
		String isUseSku = bsMtrlRow.getString("is_use_sku");
		// With sku in use, the position list is reduced to the rows filterDataWithMesGetCrtSkuTag
		// keeps. If none are left, the method throws.
		if (StringUtils.equals(isUseSku, "y")) {
			List<DataRow> dsPosRowList = new ArrayList<>(dsPosTable.getRows());
			dsPosRowList = filterDataWithMesGetCrtSkuTag(orgCode, moCode, mtrlCode, skuCode, dsPosRowList);
			if (dsPosRowList.isEmpty()) {
				String errMsg = messageHelper.getAsFormat("smt.msg.1324", new Object[] { lpn, moCode });
				throw new BusinessException(errMsg);
			} else {
				dsPosTable.clear();
				dsPosTable.addRows(new ArrayList<>(dsPosRowList));
			}
		}
		// Matching here and below uses the joined dev_code, sub_code, pos_code and main_code.
		String tmp = tableNameToBeBindRow.getString("dev_code") + tableNameToBeBindRow.getString("sub_code")
				+ tableNameToBeBindRow.getString("pos_code") + tableNameToBeBindRow.getString("main_code");
		List<DataRowImpl> samePosCodeDsPosRowList = dsPosTable.stream().filter(x -> {
			String tmpThis = x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code")
					+ x.getString("main_code");
			return StringUtils.equals(tmp, tmpThis);
		}).collect(Collectors.toList());
		// prefer the position currently selected to be bound, otherwise the first one still in the details
		if (!samePosCodeDsPosRowList.isEmpty()) {
			resultRow = samePosCodeDsPosRowList.get(0);
		} else {
			// details_table is needed only when no candidate matches the to-be-bound row.
			// validateLpn always supplies it.
			Set<String> detailsAllMainCodeSet = detailsTable.stream().map(x -> x.getString("dev_code")
					+ x.getString("sub_code") + x.getString("pos_code") + x.getString("main_code"))
					.collect(Collectors.toSet());
			List<DataRow> inDetailsDsPosRowList = dsPosTable.stream().filter(x -> {
				String thisTmp = x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code")
						+ x.getString("main_code");
				return detailsAllMainCodeSet.contains(thisTmp);
			}).collect(Collectors.toList());
			if (inDetailsDsPosRowList.isEmpty()) {
				String errMsg = messageHelper.getAsFormat("smt.msg.1325", new Object[] { lpn, mtrlCode });
				throw new BusinessException(errMsg);
			}
			resultRow = inDetailsDsPosRowList.get(0);
		}
		return resultRow;
	}

	/**
	 * Checks the scanned feeder against the position validateLpn chose, read from the first row of
	 * table_name_diy_pos_code_table. The code is split into a spare code and a suffix. The spare
	 * must exist with smd_type 2 and pass the spare_stat check, and usage warnings are confirmed
	 * with the client. The suffix and existing bindings are then checked according to the device
	 * model's fed_bind_type. On success p gets oid, feeder_code set to the spare code, and
	 * bs_spare_row.
	 */
	public void validateFeeder(DataRow p) {
		checkHelper.checkParams(p,
				new String[] { "org_code", "pl_code", "mo_code", "lpn_id", "lpn", "feeder",
						"table_name_diy_pos_code_table" },
				0x5L);
		String orgCode = p.getString("org_code");
		String oid = p.getString("feeder");
		String plCode = p.getString("pl_code");
		String moCode = p.getString("mo_code");
		// When given, validate_lpn_mp_stat_list replaces the default statuses 1, 2 and 6 used by
		// getFeederCodeBindWithOtherMoTable.
		List<Integer> validateLpnMpStat = p.existsAndNotEmpty("validate_lpn_mp_stat_list")
				? p.getObject("validate_lpn_mp_stat_list", List.class)
				: new ArrayList<>();
		// A value of 'y' skips the spare warning block below.
		String checkSpareConfirm = p.existsAndNotEmpty("check_spare_confirm") ? p.getString("check_spare_confirm")
				: "n";
		DataTable tableNameDiyPosCodeTable = p.getObject("table_name_diy_pos_code_table", DataTable.class);
		DataRow selectedPosCodeRow = tableNameDiyPosCodeTable.get(0);
		String devCode = selectedPosCodeRow.getString("dev_code");
		String subCode = selectedPosCodeRow.getString("sub_code");
		String posCode = selectedPosCodeRow.getString("pos_code");
		String mainCode = selectedPosCodeRow.getString("main_code");
		boolean feederCodeFormatCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
		if (!feederCodeFormatCorrect) {
			String msg = messageHelper.getAsFormat("smt.msg.0134", new Object[] {});
			throw new BusinessException(msg);
		}
		// The prefix is looked up as bs_spare.spare_code and is what gets stored as feeder_code.
		// The suffix is compared with the suffix the position expects.
		String sid = smtEquipCommonService.getFeederCodePrefix(oid);
		String px = smtEquipCommonService.getFeederCodeSuffix(oid);
		DataRow p1 = DataRowImpl.create();
		p1.clear();
		p1.setObject("org_code", orgCode);
		p1.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p1, 0x5L);
		p1.setString("org_code", orgCode);
		p1.setString("spare_code", sid);
		DataRow bsSpareRow = checkHelper.checkData("bs_spare", p1, 0x0L);
		if (null == bsSpareRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0278", new Object[] { sid, orgCode });
			throw new BusinessException(msg);
		}
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("smd_code", bsSpareRow.getString("smd_code"));
		DataRow bsSpareMdRow = checkHelper.checkData("bs_spare_md", p1, 0x5L);
		int smdType = bsSpareMdRow.getInt("smd_type");
		if (smdType != 2) {
			String smdTypeValueName = columnMapHelper.getColumnValueName("smd_type", smdType);
			String msg = messageHelper.getAsFormat("smt.msg.0300",
					new Object[] { sid, bsSpareRow.getString("smd_code"), smdTypeValueName });
			throw new BusinessException(msg);
		}
		// p1 still holds org_code and smd_code, which key the feeder model row.
		DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p1, 0x5L);
		int feedType = bsSpareMdFeederRow.getInt("feed_type");
		// checkStat is given feeder_code as the column naming the row, so spare_code is first
		// copied into that column. The extra column stays on bsSpareRow when it is stored in p.
		bsSpareRow.setObject("feeder_code", bsSpareRow.getObject("spare_code"));
		checkHelper.checkStat(bsSpareRow, "feeder_code", "spare_stat", 0);
		String fedBindFlg = bsSpareRow.getString("fed_bind_flg");
		// Warnings come from the EAM check when EAM is enabled and fed_bind_flg is '000000',
		// otherwise from bsCheckSpareTimesAndDays. Any warning throws ClientConfirmException keyed
		// check_spare_confirm, and a later call with that key set to 'y' skips this block.
		if (StringUtils.equals(checkSpareConfirm, "n")) {
			String warningMsgStr = null;
			if (StringUtils.equals(fedBindFlg, "000000") && enableEam()) {
				warningMsgStr = invokeEamCheckSpareForOnline(orgCode, sid);
			} else {
				warningMsgStr = invokeBsCheckSpareTimesAndDays(orgCode, bsSpareRow, bsSpareMdRow);
			}
			if (StringUtils.isNotEmpty(warningMsgStr)) {
				String confirmMsg = messageHelper.getAsFormat("smt.msg.0204", new Object[] { warningMsgStr });
				throw new ClientConfirmException("check_spare_confirm", confirmMsg);
			}
		}
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("dev_code", devCode);
		DataRow bsDevRow = checkHelper.checkData("bs_dev", p1, 0x5L);
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("dmd_code", bsDevRow.getString("dmd_code"));
		DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p1, 0x5L);
		// fed_bind_type 0 is refused here, as in validateLpn. Type 1 takes the single-slot branch
		// below; any other value takes the second branch.
		int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");
		if (fedBindType == 0) {
			String fedBindTypeValueName = columnMapHelper.getColumnValueName("fed_bind_type", fedBindType);
			String msg = messageHelper.getAsFormat("smt.msg.0270",
					new Object[] { bsDevMdSmtRow.getString("dmd_code"), fedBindTypeValueName });
			throw new BusinessException(msg);
		}
		p1.clear();
		p1.setObject("fed_bind_type", fedBindType);
		p1.setObject("pos_code", posCode);
		p1.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
		// feederSfxStr is the feeder suffix the position expects, worked out from fed_bind_type,
		// pos_code and the feeder model row.
		String feederSfxStr = smtEquipCommonService.getFeederSfxByPosCode(p1);
		String posCodeSuffix = smtEquipCommonService.getPosCodeSuffix(posCode);
		String posCodePrefix = smtEquipCommonService.getPosCodePrefix(posCode);
		// These are all bindings of this spare within 180 days, in any mo or device.
		DataTable feederCodeBindTable = getFeederCodeBindTable(orgCode, moCode, devCode, sid);
		// For fed_bind_type 1, an empty expected suffix counts as '0' and the scanned suffix must
		// equal it. A spare whose fed_bind_flg is not '000000' already has a slot set and is
		// refused. For example, a flag of '100000' throws, naming the first current binding, or
		// naming the flag itself when no binding is found in the window.
		if (fedBindType == 1) {
			if (StringUtils.isEmpty(feederSfxStr)) {
				feederSfxStr = "0";
			}
			if (!StringUtils.equals(px, feederSfxStr)) {
				String msg = messageHelper.getAsFormat("smt.msg.0279", new Object[] { posCode, feederSfxStr });
				throw new BusinessException(msg);
			}
			if (!StringUtils.equals(fedBindFlg, "000000")) {
				if (feederCodeBindTable.isEmpty()) {
					String errMsg = messageHelper.getAsFormat("smt.msg.1365", new Object[] { sid, fedBindFlg });
					throw new BusinessException(errMsg);
				}
				DataRow tmpRow = feederCodeBindTable.get(0);
				String tmpMoCode = tmpRow.getString("mn_code");
				String tmpDevCode = tmpRow.getString("dev_code");
				String tmpPosCode = tmpRow.getString("pos_code");
				String msg = messageHelper.getAsFormat("smt.msg.0284",
						new Object[] { sid, tmpMoCode, tmpDevCode, tmpPosCode });
				throw new BusinessException(msg);
			}
		} else {
			// For other types, a suffix mismatch always throws. A single-feed feeder (feed_type 1)
			// on a type 2 device gets smt.msg.1322 unless the position suffix is '0'. That case,
			// like every other mismatch, gets smt.msg.0279.
			if (!StringUtils.equals(px, feederSfxStr)) {
				boolean isSingleFeed = feedType == 1;
				boolean fedBindTypeIsMultiple = fedBindType == 2;
				if (isSingleFeed && fedBindTypeIsMultiple) {
					if (!StringUtils.equals(posCodeSuffix, "0")) {
						String fedBindTypeValueName = columnMapHelper.getColumnValueName("fed_bind_type", fedBindType);
						String feedTypeValueName = columnMapHelper.getColumnValueName("feed_type", feedType);
						String errMsg = messageHelper.getAsFormat("smt.msg.1322",
								new Object[] { devCode, fedBindTypeValueName, sid, feedTypeValueName });
						throw new BusinessException(errMsg);
					}
				}
				String msg = messageHelper.getAsFormat("smt.msg.0279", new Object[] { posCode, feederSfxStr });
				throw new BusinessException(msg);
			} else {
				// the same position prefix must not already be bound to another feeder
				DataTable posCodeBindTable = getPosCodeIsBindTable(orgCode, moCode, devCode, subCode, posCodePrefix);
				if (posCodeBindTable.isNotEmpty()) {
					// The like query can return positions whose code merely starts with the prefix
					// text, so prefixes are recomputed and compared exactly. A row bound to a
					// different feeder at the same prefix is refused.
					Optional<DataRowImpl> findFirst = posCodeBindTable.stream().filter(x -> {
						String tmpPosPre = smtEquipCommonService.getPosCodePrefix(x.getString("pos_code"));
						return tmpPosPre.equals(posCodePrefix) && !StringUtils.equals(x.getString("feeder_code"), sid);
					}).findFirst();
					if (findFirst.isPresent()) {
						String tmpFeederCode = findFirst.get().getString("feeder_code");
						String msg = messageHelper.getAsFormat("smt.msg.0282", new Object[] { posCode, tmpFeederCode });
						throw new BusinessException(msg);
					}
				}
				// the feeder must not already be bound to another position or device
				if (feederCodeBindTable.isNotEmpty()) {
					// A binding of this feeder conflicts when its position does not start with the
					// prefix or it sits on another device. The message wording depends on whether
					// the first binding row belongs to the current mo.
					Predicate<DataRow> tmpPredicate = x -> !x.getString("pos_code").startsWith(posCodePrefix)
							|| !x.getString("dev_code").equals(devCode);
					Optional<DataRowImpl> findFirstOptional = feederCodeBindTable.stream().filter(tmpPredicate)
							.findFirst();
					if (findFirstOptional.isPresent()) {
						DataRow tmpRow = feederCodeBindTable.get(0);
						String bindMoCode = tmpRow.getString("mn_code");
						String msg = "";
						if (moCode.equals(bindMoCode)) {
							msg = messageHelper.getAsFormat("smt.msg.0283",
									new Object[] { sid, tmpRow.getString("pos_code") });
						} else {
							msg = messageHelper.getAsFormat("smt.msg.1398",
									new Object[] { sid, bindMoCode, tmpRow.getString("pos_code") });
						}
						throw new BusinessException(msg);
					}
				}
				// These are bindings of the spare as main material in other mos. A row on the same
				// line and device at a different position is refused only when that mo has another
				// main location sharing the position's prefix. Every other row is refused. For
				// example, another mo bound at a position with prefix P on this line and device
				// blocks the bind if it has a second main location with prefix P, and allows it
				// otherwise.
				DataTable feederBindOtherMoTable = getFeederCodeBindWithOtherMoTable(orgCode, moCode, sid,
						validateLpnMpStat);
				if (feederBindOtherMoTable.isNotEmpty()) {
					feederBindOtherMoTable.forEach(x -> {
						String tmpMoCode = x.getString("mn_code");
						String tmpPlCode = x.getString("pl_code");
						String tmpDevCode = x.getString("dev_code");
						String tmpSubCode = x.getString("sub_code");
						String tmpPosCode = x.getString("pos_code");
						if (StringUtils.equals(tmpPlCode, plCode) && StringUtils.equals(tmpDevCode, devCode)
								&& !StringUtils.equals(tmpPlCode + tmpDevCode + tmpPosCode, plCode + devCode + posCode)) {
							String tmpPosCodePrefix = smtEquipCommonService.getPosCodePrefix(tmpPosCode);
							Boolean isHasDataWithSamePosCodePrex = isHasBsMoMtrllocWithSamePosCodePrex(orgCode,
									tmpMoCode, tmpDevCode, tmpSubCode, tmpPosCodePrefix, tmpPosCode);
							if (isHasDataWithSamePosCodePrex) {
								String msg = messageHelper.getAsFormat("smt.msg.0284",
										new Object[] { sid, tmpMoCode, tmpDevCode, tmpPosCode });
								throw new BusinessException(msg);
							}
						} else {
							String msg = messageHelper.getAsFormat("smt.msg.0284",
									new Object[] { sid, tmpMoCode, tmpDevCode, tmpPosCode });
							throw new BusinessException(msg);
						}
					});
				}
			}
		}
		// mesp0090 defaults to 0. With value 1, the position's fed_desc must equal the feeder
		// model's fed_desc whenever both are filled. The location is looked up with the selected
		// main code as its mtrl_code.
		int mesp0090Val = getMesp0090(orgCode, bsMoRow.getString("phase_code"));
		if (mesp0090Val == 1) {
			DataRow currentPosCodeMtrllocRow = getBsMoMtrllocWithSamePosCode(orgCode, plCode, moCode, devCode, subCode,
					posCode, mainCode);
			boolean needToValidateFedDesc = null != currentPosCodeMtrllocRow
					&& currentPosCodeMtrllocRow.existsAndNotEmpty("fed_desc")
					&& bsSpareMdFeederRow.existsAndNotEmpty("fed_desc");
			if (needToValidateFedDesc) {
				String posCodeFedDesc = currentPosCodeMtrllocRow.getString("fed_desc");
				String fedDesc = bsSpareMdFeederRow.getString("fed_desc");
				if (!StringUtils.equals(posCodeFedDesc, fedDesc)) {
					String spareCode = bsSpareRow.getString("spare_code");
					String errMsg = messageHelper.getAsFormat("smt.msg.1378",
							new Object[] { devCode, posCode, posCodeFedDesc, spareCode, fedDesc });
					throw new BusinessException(errMsg);
				}
			}
		}

		// oid keeps the full scanned code, while feeder_code keeps only the spare code part.
		p.setString("oid", oid);
		p.setString("feeder_code", sid);
		p.setObject("bs_spare_row", new Params(bsSpareRow));
	}

	/**
	 * Runs validateLpn and then validateFeeder on the same p, ignoring validateLpn's return value.
	 * It then requires a bs_mo_mtrlloc row for the chosen position and the issue record's
	 * material. When validateLpn only returned a choice list, p has not been given bs_mn_lpn_row.
	 */
	public void checkBeforeSave(DataRow p) {
		validateLpn(p);
		validateFeeder(p);
		DataTable tableNameDiyPosCodeTable = p.existsAndNotEmpty("table_name_diy_pos_code_table")
				? p.getObject("table_name_diy_pos_code_table", DataTable.class)
				: new DataTable();
		DataRow diyPosCodeRow = tableNameDiyPosCodeTable.get(0);
		DataRow bsMnLpnRow = p.getObject("bs_mn_lpn_row", DataRow.class);
		String orgCode = p.getString("org_code");
		String plCode = p.getString("pl_code");
		String moCode = p.getString("mo_code");
		String devCode = diyPosCodeRow.getString("dev_code");
		String subCode = diyPosCodeRow.getString("sub_code");
		String posCode = diyPosCodeRow.getString("pos_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");
		DataRow tmpRow = getBsMoMtrllocWithSamePosCode(orgCode, plCode, moCode, devCode, subCode, posCode,
				mtrlCode);
		if (null == tmpRow) {
			String errMsg = messageHelper.getAsFormat("smt.msg.1373",
					new Object[] { plCode, moCode, devCode, subCode, posCode, mtrlCode });
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * When is_send_synch is absent or 'n', sends the material register, clear and feeder bind
	 * messages to the device dock, then runs innerSave through doMasterTransactionWrapper. The
	 * sends happen before and outside that transaction. On this path is_send_synch is never 'y',
	 * so no send gets async 'n' and none throws on its ret_code.
	 */
	public void save(DataRow p) {
		if (p.notExistsOrIsEmpty("is_send_synch") || "n".equals(p.getString("is_send_synch"))) {
			sendMtrlRegForDevDepthDock(p);
			sendClearTlocForDevDepthDock(p);
			sendFeederBindForDevDepthDock(p);
		}

		checkHelper.doMasterTransactionWrapper(() -> innerSave(p));
	}

	/**
	 * Writes the bind using the values validateLpn and validateFeeder put into p. In order it
	 * clears the stock's ext_lpn, handles an MSD lpn by msd_stat, and borrows the lpn when ot_flag
	 * is 'y'. It then marks the issue record bound, updates bs_spare through EAM or directly, logs
	 * both updates and removes the ext_lpn pack relation. Finally it throws if the mo's mo_stat or
	 * is_tf_lock changed since it was first read.
	 */
	@MasterTransactional
	public void innerSave(DataRow p) {
		checkHelper.checkParams(p,
				new String[] { "org_code", "pl_code", "mo_code", "lpn", "lpn_id", "feeder_code", "ot_flag",
						"bs_mn_lpn_row", "table_name_diy_pos_code_table" },
				0x5L);
		String orgCode = p.getString("org_code");
		String plCode = p.getString("pl_code");
		String moCode = p.getString("mo_code");
		String lpn = p.getString("lpn");
		String lpnId = p.getString("lpn_id");
		String feederCode = p.getString("feeder_code");
		String otFlag = p.getString("ot_flag");
		DataRow bsMnLpnRow = p.getObject("bs_mn_lpn_row", DataRow.class);
		DataTable selectedPosCodeTable = p.getObject("table_name_diy_pos_code_table", DataTable.class);
		DataRow diyPosCodeRow = selectedPosCodeTable.get(0);
		String devCode = diyPosCodeRow.getString("dev_code");
		diyPosCodeRow.getString("sub_code");
		String posCode = diyPosCodeRow.getString("pos_code");
		DataRow p1 = DataRowImpl.create();
		p1.setString("org_code", orgCode);
		p1.setString("lpn_id", lpnId);
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p1, 0x5L);
		// ext_lpn is captured before it is cleared, so updateBsLpnTreeData can still use the old
		// value at the end.
		String extLpn = bsLpnStockRow.getString("ext_lpn");
		if (StringUtils.isNotEmpty(extLpn)) {
			clearBsLpnStockExtLpn(bsLpnStockRow);
		}
		String mtrlCode = bsLpnStockRow.getString("mtrl_code");
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("mtrl_code", mtrlCode);
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p1, 0x5L);
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p1, 0x5L);
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("dev_code", devCode);
		DataRow bsDevRow = checkHelper.checkData("bs_dev", p1, 0x5L);
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("dmd_code", bsDevRow.getString("dmd_code"));
		DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p1, 0x5L);
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("spare_code", feederCode);
		p1.setObject("feeder_code", feederCode);
		DataRow bsSpareRow = checkHelper.checkData("bs_spare", p1, 0x5L);
		String isMsd = bsMtrlRow.getString("is_msd");
		int msdStat = bsLpnStockRow.getInt("msd_stat");
		// For an MSD material, msd_stat 0 or 3 runs the unpack check and save, and msd_stat 4 runs
		// the thc-out check and save. Other states need nothing here.
		if (StringUtils.equals(isMsd, "y")) {
			if (msdStat == 0 || msdStat == 3) {
				invokeDisposeSaveUnPackLpn(orgCode, lpn, lpnId);
			}
			if (msdStat == 4) {
				invokeDisposeLpnThcOut(orgCode, lpn, lpnId);
			}
		}
		// The borrow changes the lpn's issue data, so the last issue record is read again and the
		// updates below work on the new row.
		if (StringUtils.equals(otFlag, "y")) {
			invokeSmtWholeBorrow(orgCode, moCode, bsMnLpnRow, diyPosCodeRow);
			bsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
		}
		// The returned update params also get lpn, lpn_id and mtrl_code so that insertBsLog can
		// read them.
		DataRow updateBsMnLpnParams = updateBsMnLpn(feederCode, bsMnLpnRow);
		updateBsMnLpnParams.setString("lpn", lpn);
		updateBsMnLpnParams.setString("lpn_id", lpnId);
		updateBsMnLpnParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
		DataRow updateBsSpareParams = null;
		// fed_bind_flg is read before any EAM call, and the two conditions below are complements
		// built on it. Only one of the two bs_spare updates runs.
		String fedBindFlg = bsSpareRow.getString("fed_bind_flg");
		int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");
		// With EAM enabled and flag '000000', EAM saves the spare first. The spare row is then
		// read again, so the flag update starts from the row as EAM left it.
		if (enableEam() && StringUtils.equals(fedBindFlg, "000000")) {
			invokeEamSaveSpareForOnline(orgCode, bsMnLpnRow, bsSpareRow);
			p1.clear();
			p1.setString("org_code", orgCode);
			p1.setString("spare_code", feederCode);
			bsSpareRow = checkHelper.checkData("bs_spare", p1, 0x5L);
			updateBsSpareParams = updateBsSpareWithEnableEam(posCode, fedBindType, bsSpareRow);
		}
		if (!enableEam() || !StringUtils.equals(fedBindFlg, "000000")) {
			updateBsSpareParams = updateBsSpareWithDisableEam(plCode, devCode, posCode, fedBindType, bsSpareRow);
		}
		insertBsLog(bsMnLpnRow, updateBsMnLpnParams, updateBsSpareParams);
		if (StringUtils.isNotEmpty(extLpn)) {
			updateBsLpnTreeData(orgCode, moCode, extLpn);
		}
		// the mo must not have changed state while binding
		p1.clear();
		p1.setString("org_code", orgCode);
		p1.setString("mo_code", moCode);
		DataRow bsMoAfterRow = checkHelper.checkData("bs_mo", p1, 0x5L);
		int moStat = bsMoRow.getInt("mo_stat");
		String isTfLock = bsMoRow.getString("is_tf_lock");
		int moStatAfter = bsMoAfterRow.getInt("mo_stat");
		String isTfLockAfter = bsMoAfterRow.getString("is_tf_lock");
		// Example: mo_stat 2 before and 3 after, or is_tf_lock 'n' before and 'y' after, throws
		// smt.msg.0286.
		if (!(moStat == moStatAfter && StringUtils.equals(isTfLock, isTfLockAfter))) {
			String msg = messageHelper.getAsFormat("smt.msg.0286", new Object[] { moCode });
			throw new BusinessException(msg);
		}
		// The save hook runs last, after every write and the mo check.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtSaveForFeederBindApi(p));
	}

	/**
	 * Removes the pack relation of the old ext_lpn for this mo through deletePackRelationForBack.
	 */
	private void updateBsLpnTreeData(String orgCode, String moCode, String extLpn) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("ext_lpn", extLpn);
		bsLpnCommonService.deletePackRelationForBack(p);
	}

	/**
	 * The unpack check runs before the unpack save, and both receive the lpn under lpn_qrcode.
	 */
	private void invokeDisposeSaveUnPackLpn(String orgCode, String lpn, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_qrcode", lpn);
		p.setString("lpn_id", lpnId);
		wmsMsdManageService.disposeCheckUnpackLpn(p);
		wmsMsdManageService.disposeSaveUnpackLpn(p);
	}

	/**
	 * The thc-out check runs before the thc-out save, and both receive the lpn under lpn_qrcode.
	 */
	private void invokeDisposeLpnThcOut(String orgCode, String lpn, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_qrcode", lpn);
		p.setString("lpn_id", lpnId);
		wmsMsdManageService.disposeCheckThcOutLpn(p);
		wmsMsdManageService.disposeSaveLpnThcOut(p);
	}

	/**
	 * Sets ext_lpn to null on the bs_lpn_stock row given by the old lpn_id and old ext_lpn values.
	 */
	private void clearBsLpnStockExtLpn(DataRow bsLpnStockRow) {
		DataRow p = DataRowImpl.create();
		p.setNull("ext_lpn");
		p.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
		p.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
		masterDaoHelper.updateTable("bs_lpn_stock", p);
	}

	/**
	 * Marks the issue record bound with is_bind 'y', the current user, the server time and the
	 * feeder code. Each changed column's current value is placed under an old_ key, and mn_inc and
	 * org_code appear only as old_ keys. The same row is returned for insertBsLog.
	 */
	private DataRow updateBsMnLpn(String feederCode, DataRow bsMnLpnRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("is_bind", "y");
		p.setObject("bind_by", requestHelper.getUser().getUserCode());
		p.setObject("bind_date", masterDaoHelper.getServerDateTime());
		p.setObject("feeder_code", feederCode);
		p.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
		p.setObject("old_org_code", bsMnLpnRow.getObject("org_code"));
		p.setObject("old_is_bind", bsMnLpnRow.getObject("is_bind"));
		p.setObject("old_bind_by", bsMnLpnRow.getObject("bind_by"));
		p.setObject("old_bind_date", bsMnLpnRow.getObject("bind_date"));
		p.setObject("old_feeder_code", bsMnLpnRow.getObject("feeder_code"));
		masterDaoHelper.updateTable("bs_mn_lpn", p);
		return p;
	}

	/**
	 * EAM receives the spare row together with the line, device and wp_code of the issue record.
	 */
	private void invokeEamSaveSpareForOnline(String orgCode, DataRow bsMnLpnRow, DataRow bsSpareRow) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("aspare_code", bsSpareRow.getString("spare_code"));
		p.setObject("dsspare", bsSpareRow);
		p.setObject("apl_code", bsMnLpnRow.getObject("pl_code"));
		p.setObject("adev_code", bsMnLpnRow.getObject("dev_code"));
		p.setObject("awp_code", bsMnLpnRow.getObject("wp_code"));
		eamSpareCommonService.eamSaveSpareForOnline(p);
	}

	/**
	 * With EAM, only fed_bind_flg is written, paired with the row's old org, spare code and flag.
	 */
	private DataRow updateBsSpareWithEnableEam(String posCode, int fedBindType, DataRow bsSpareRow) {
		String newFedBindFlg = getNewFedBindFlg(fedBindType, posCode, bsSpareRow);
		DataRow p = DataRowImpl.create();
		p.setObject("fed_bind_flg", newFedBindFlg);
		p.setObject("old_org_code", bsSpareRow.getObject("org_code"));
		p.setObject("old_spare_code", bsSpareRow.getObject("spare_code"));
		p.setObject("old_fed_bind_flg", bsSpareRow.getObject("fed_bind_flg"));
		masterDaoHelper.updateTable("bs_spare", p);
		return p;
	}

	/**
	 * Without EAM, the spare gets loc_stat 2, the bind line and device, and the new flag, each
	 * paired with its old value.
	 */
	private DataRow updateBsSpareWithDisableEam(String plCode, String devCode, String posCode, int fedBindType,
			DataRow bsSpareRow) {
		String newFedBindFlg = getNewFedBindFlg(fedBindType, posCode, bsSpareRow);
		DataRow p = DataRowImpl.create();
		p.setObject("loc_stat", 2);
		p.setObject("pl_code", plCode);
		p.setObject("dev_code", devCode);
		p.setObject("fed_bind_flg", newFedBindFlg);
		p.setObject("old_org_code", bsSpareRow.getObject("org_code"));
		p.setObject("old_spare_code", bsSpareRow.getObject("spare_code"));
		p.setObject("old_loc_stat", bsSpareRow.getObject("loc_stat"));
		p.setObject("old_pl_code", bsSpareRow.getObject("pl_code"));
		p.setObject("old_dev_code", bsSpareRow.getObject("dev_code"));
		p.setObject("old_fed_bind_flg", bsSpareRow.getObject("fed_bind_flg"));
		masterDaoHelper.updateTable("bs_spare", p);
		return p;
	}

	/**
	 * Logs event EVT_MES00001 with the bs_mn_lpn and bs_spare updates. lpn_qty and lpn_qty_bf are
	 * both remain_qty, so the log records no change in quantity. The bs_mn_lpn params hold
	 * org_code only under old_org_code, while lpn, lpn_id and mtrl_code were set directly by
	 * innerSave.
	 */
	private void insertBsLog(DataRow bsMnLpnRow, DataRow updateBsMnLpnParams, DataRow updateBsSpareParams) {
		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "org_code"));
		body.setObject("evt_code", "EVT_MES00001");
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "lpn_id"));
		body.setObject("lpn", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "lpn"));
		body.setObject("mtrl_code", DataRowUtils.getObjectOrOld(updateBsMnLpnParams, "mtrl_code"));
		body.setObject("lpn_qty", bsMnLpnRow.getObject("remain_qty"));
		body.setObject("lpn_qty_bf", bsMnLpnRow.getObject("remain_qty"));
		body.setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
		bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnParams);
		bsLogDto.add("bs_spare").addAll(updateBsSpareParams);
		bsService.insertBsLog(bsLogDto);

	}

	/**
	 * Builds the new feeder bind flag: a single-position bind sets the first slot, a multi-position bind
	 * sets the slot given by the position code suffix.
	 */
	private String getNewFedBindFlg(int fedBindType, String posCode, DataRow bsSpareRow) {
		String spareCode = bsSpareRow.getString("spare_code");
		String fedBindFlg = bsSpareRow.getString("fed_bind_flg");
		// An empty flag is treated as six unset slots.
		if (StringUtils.isEmpty(fedBindFlg)) {
			fedBindFlg = "000000";
		}
		char[] chars = fedBindFlg.toCharArray();
		if (fedBindType == 1) {
			chars[0] = '1';
		}
		if (fedBindType == 2) {
			String posCodeSuffix = smtEquipCommonService.getPosCodeSuffix(posCode);
			// Worked example with flag '000000': type 1 gives '100000'. Type 2 with suffix '3'
			// gives index 3, lowered to 2, so '001000'. Suffix '0' gives -1, clamped to 0, so
			// '100000'. Suffix '7' exceeds the 6 slots and throws smt.msg.0285. The suffix must
			// parse as a number, and types other than 1 and 2 return the flag unchanged.
			int index = new BigDecimal(posCodeSuffix).intValue();
			if (index > chars.length) {
				String msg = messageHelper.getAsFormat("smt.msg.0285",
						new Object[] { posCode, posCodeSuffix, spareCode, chars.length });
				throw new BusinessException(msg);
			}
			index = --index < 0 ? 0 : index;
			chars[index] = '1';
		}
		return new String(chars);
	}

	/**
	 * Decides between the EAM path and the direct path for the spare checks and updates.
	 */
	private boolean enableEam() {
		boolean r = grantHelper.enableEam();
		return r;
	}

	/**
	 * Returns 'y' when the joined main code, device, sub code and position differ between the
	 * selection and the issue record, and 'n' when they are equal.
	 */
	private String compareSelectedPosCodeDifferent(DataRow selectedPosCodeRow, DataRow lpnLastBsMnLpnRow) {
		String selectedMainCode = selectedPosCodeRow.getString("main_code");
		String selectedDevCode = selectedPosCodeRow.getString("dev_code");
		String selectedSubCode = selectedPosCodeRow.getString("sub_code");
		String selectedPosCode = selectedPosCodeRow.getString("pos_code");
		String tmp1 = selectedMainCode + selectedDevCode + selectedSubCode + selectedPosCode;
		String mainCode = lpnLastBsMnLpnRow.getString("main_code");
		String devCode = lpnLastBsMnLpnRow.getString("dev_code");
		String subCode = lpnLastBsMnLpnRow.getString("sub_code");
		String posCode = lpnLastBsMnLpnRow.getString("pos_code");
		String tmp2 = mainCode + devCode + subCode + posCode;
		return !StringUtils.equals(tmp1, tmp2) ? "y" : "n";
	}

	/**
	 * Lists main positions (is_main 'y', pos_type 1 or 3) of the mo for materials with mtrl_spcl
	 * 1. Only devices whose model has is_vm_dev 'n' and is_need_bind 'y' are included, optionally
	 * limited to one device or sub code; empty or '-' means all. Each row gets new_pos_code, the
	 * position prefix, and new_pos_seq, the 1-based rank of its prefix group within the device and
	 * sub code.
	 */
	private DataTable getDetailsTableWithAllPosCode(String orgCode, String moCode, String devCode, String subCode) {
		DataRow p = DataRowImpl.create();
		StringBuilder sql = new StringBuilder(
				" select a.pl_code,a.mo_code,a.dev_code,f.dev_seq ,a.main_code,e.mtrl_name,e.mtrl_desc, \n"
						+ " a.sub_code,a.pos_code,a.dosage,a.fed_desc,g.pos_seq \n" + " from bs_mo_mtrlloc a \n"
						+ " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
						+ " inner join bs_dev_md c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n"
						+ " inner join bs_dev_md_smt d on b.org_code =d.org_code and b.dmd_code =d.dmd_code \n"
						+ " inner join bs_mtrl e on a.org_code =e.org_code and a.mtrl_code =e.mtrl_code \n"
						+ " inner join bs_pl_dev f on a.org_code=f.org_code and a.pl_code=f.pl_code and b.dev_code=f.dev_code \n"
						+ " left join bs_dev_md_pos g on a.org_code =g.org_code and b.dmd_code =g.dmd_code \n"
						+ " and a.sub_code =g.sub_code and a.pos_code =g.pos_code \n" + " where 1=1 \n"
						+ " and a.is_main ='y' \n" + " and a.pos_type in (1,3) \n" + " and e.mtrl_spcl =1 \n"
						+ " and c.is_vm_dev ='n' \n" + " and d.is_need_bind ='y' \n" + " and a.org_code =:org_code \n"
						+ " and a.mo_code=:mo_code \n");
		if (StringUtils.isNotEmpty(devCode) && !StringUtils.equals(devCode, "-")) {
			sql.append(" and a.dev_code =:dev_code \n");
			p.setString("dev_code", devCode);
		}
		if (StringUtils.isNotEmpty(subCode) && !StringUtils.equals(subCode, "-")) {
			sql.append(" and a.sub_code =:sub_code ");
			p.setString("sub_code", subCode);
		}
		sql.append(" order by f.dev_seq ,a.sub_code,g.pos_seq asc ");
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataTable tmpTable = masterDaoHelper.select(sql.toString(), p);
		if (tmpTable.isNotEmpty()) {
			tmpTable.forEach(x -> {
				String posCode = x.getString("pos_code");
				String newPosCode = smtEquipCommonService.getPosCodePrefix(posCode);
				x.setString("new_pos_code", newPosCode);
			});
			// positions sharing a prefix take the smallest position sequence of the group
			Map<String, List<DataRow>> sameNewPosCodeGroupMap = tmpTable.stream().collect(Collectors.groupingBy(
					x -> x.getString("dev_code") + x.getString("sub_code") + x.getString("new_pos_code")));
			for (Map.Entry<String, List<DataRow>> entry : sameNewPosCodeGroupMap.entrySet()) {
				List<DataRow> curerntGroupRowList = entry.getValue();
				// min_pos_seq is the smallest pos_seq in each group of device, sub code and
				// prefix.
				int minPosSeq = curerntGroupRowList.stream().min((x, y) -> {
					int thisPosSeq = x.getInt("pos_seq");
					int thatPosSeq = y.getInt("pos_seq");
					return thisPosSeq <= thatPosSeq ? -1 : 1;
				}).get().getInt("pos_seq");
				curerntGroupRowList.forEach(x -> x.setInt("min_pos_seq", minPosSeq));
			}
			// number the prefix groups 1..n within each device and sub code
			Map<String, List<DataRow>> sameSubCodeGroupMap = tmpTable.stream()
					.collect(Collectors.groupingBy(x -> x.getString("dev_code") + x.getString("sub_code")));
			for (Map.Entry<String, List<DataRow>> entry : sameSubCodeGroupMap.entrySet()) {
				List<DataRow> curerntGroupRowList = entry.getValue();
				Map<BigDecimal, List<DataRow>> minPosSeqGroup = curerntGroupRowList.stream()
						.collect(Collectors.groupingBy(x -> x.getNumeric("min_pos_seq")));
				Set<BigDecimal> tmpSet = minPosSeqGroup.keySet();

				// Worked example in one sub code: prefix P has pos_seq 5 and 6 and prefix Q has
				// pos_seq 3, giving min_pos_seq 5, 5 and 3. The sorted keys 3 then 5 give Q
				// new_pos_seq 1 and both P rows new_pos_seq 2. The keys come from a set, so the
				// comparator never sees a tie.
				LinkedList<BigDecimal> collect = tmpSet.stream()
						.sorted((x, y) -> NumberUtils.lessEqual(x, y) ? -1 : 1)
						.collect(Collectors.toCollection(LinkedList::new));

				BigDecimal index = BigDecimal.ONE;
				for (BigDecimal b : collect) {
					for (DataRow row2 : minPosSeqGroup.get(b)) {
						row2.setNumeric("new_pos_seq", index);
					}
					index = NumberUtils.add(index, BigDecimal.ONE);
				}
			}
		}
		return tmpTable;
	}

	/**
	 * Aggregates, per main code, device, sub code and position, the mo's lpns with lpn_mp_stat 1
	 * or 2 issued in the last 180 days. rid_cn counts the status-1 lpns, lpn_init_mpqty sums their
	 * lpn_init_qty, and mn_out_date is the earliest status-1 issue. is_bind is the flag's maximum,
	 * so it becomes 'y' once any lpn there is bound. Example: status-1 lpns of 300 and 500 plus
	 * one bound status-2 lpn give rid_cn 2, lpn_init_mpqty 800 and is_bind 'y'.
	 */
	private DataTable getDetailsTableWithSl(String orgCode, String moCode) {
		String sql = "select main_code,dev_code,sub_code,pos_code, \n"
				+ " sum(case when lpn_mp_stat=1 then 1 else 0 end) rid_cn, \n"
				+ " sum(case when lpn_mp_stat=1 then lpn_init_qty else 0 end) lpn_init_mpqty, \n"
				+ " min(case when lpn_mp_stat=1 then mn_out_date else null end) mn_out_date, \n"
				+ " max(is_bind) is_bind \n" + " from bs_mn_lpn \n" + " where 1=1 \n" + " and pos_type in (1,3) \n"
				+ " and mtrl_spcl=1 \n" + " and lpn_mp_stat in (1,2) \n" + " and org_code=:org_code \n"
				+ " and mn_code=:mo_code \n" + " and mn_out_date>=:mn_out_date \n"
				+ " group by main_code,dev_code,sub_code,pos_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Reads every location column plus fed_bind_type for the mo's pos_type 1 or 3 locations. The
	 * where condition on c.is_need_bind = 'y' drops rows without a matching device model, despite
	 * the left joins.
	 */
	private DataTable getNeedToBindInBsMtrlloc(String orgCode, String moCode, String devCode, String subCode) {
		DataRow p = DataRowImpl.create();
		StringBuilder sb = new StringBuilder();
		sb.append(" select a.* ,c.fed_bind_type  \n" + " from bs_mo_mtrlloc a \n"
				+ " left join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
				+ " left join bs_dev_md_smt c on a.org_code =c.org_code and b.dmd_code =c.dmd_code \n"
				+ " where 1=1 \n" + " and c.is_need_bind ='y' and a.pos_type in (1,3) \n"
				+ " and a.org_code =:org_code and a.mo_code =:mo_code \n");
		if (StringUtils.isNotEmpty(devCode)) {
			sb.append(" and a.dev_code=:dev_code \n");
			p.setString("dev_code", devCode);
		}
		if (StringUtils.isNotEmpty(subCode)) {
			sb.append(" and a.sub_code=:sub_code \n");
			p.setString("sub_code", subCode);
		}
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		return masterDaoHelper.select(sb.toString(), p);
	}

	/** Distinct positions of a sub code; multi-position binds count once per position prefix. */
	private Set<String> summaryEachSubCodePosCodeNum(List<DataRowImpl> devSubCodeRowList) {
		devSubCodeRowList.get(0).getString("fed_bind_type");
		// Example: three rows, two of type 2 whose codes share prefix P and one of type 1 with
		// code C, give the set {P, C}, so 2 slots.
		Set<String> posCodeSet = devSubCodeRowList.stream().map(x -> {
			int fedBindType1 = x.getInt("fed_bind_type");
			if (fedBindType1 == 2) {
				return smtEquipCommonService.getPosCodePrefix(x.getString("pos_code"));
			}
			return x.getString("pos_code");
		}).collect(Collectors.toSet());
		return posCodeSet;
	}

	/**
	 * Lists distinct bound combinations of the mo with mn_src_type 2, with no date window. The
	 * group by makes each combination appear once.
	 */
	private DataTable getHasBindInBsMnLpn(String orgCode, String moCode, String devCode, String subCode) {
		DataRow p = DataRowImpl.create();
		StringBuilder sb = new StringBuilder();
		sb.append(" select wp_code,main_code, dev_code ,sub_code ,pos_code ,feeder_code \n"
				+ " from bs_mn_lpn \n" + " where is_bind ='y' and mn_src_type =2 \n"
				+ " and org_code =:org_code \n" + " and mn_code =:mo_code \n");
		if (StringUtils.isNotEmpty(devCode)) {
			sb.append(" and dev_code=:dev_code \n");
			p.setString("dev_code", devCode);
		}
		if (StringUtils.isNotEmpty(subCode)) {
			sb.append(" and sub_code=:sub_code \n");
			p.setString("sub_code", subCode);
		}
		sb.append(" group by wp_code,main_code, dev_code ,sub_code ,pos_code ,feeder_code ");
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		return masterDaoHelper.select(sb.toString(), p);
	}

	/**
	 * Totals tn_qty and tn_qty_s of the material over the mo's bs_mn_mtrl rows. With no rows, both
	 * sums come back null.
	 */
	private DataRow sumQtyInBsMnMtrl(String orgCode, String moCode, String mtrlCode) {
		String sql = "select sum(tn_qty) tn_qty,sum(tn_qty_s) tn_qty_s  \n" + " from bs_mn_mtrl \n"
				+ " where org_code=:org_code \n" + " and mn_code=:mo_code \n" + " and mtrl_code=:mtrl_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("mtrl_code", mtrlCode);
		return masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * Lists the mo's pos_type 1 or 3 locations for the material with their bind state, taken from
	 * bs_mn_lpn rows with lpn_mp_stat 1 or 2 issued between 180 days ago and tomorrow. is_bind is
	 * 'y' if any lpn there is bound, bind_lpn is the largest bound lpn value, and lpn_cn is the
	 * lpn count. Through the left join, a location with no such lpn gets is_bind 'n' and lpn_cn 0.
	 */
	private DataTable getAllPosCodeToSelected(String orgCode, String moCode, String mtrlCode) {
		String sql = "with tmp_mn as ( select main_code, dev_code, sub_code, pos_code, max(is_bind) is_bind, "
				+ " max(case when is_bind =N'y' then lpn else null end) bind_lpn, count(1) lpn_cn \n"
				+ " from bs_mn_lpn \n" + " where org_code =:org_code \n" + " and mn_code =:mo_code \n"
				+ "  and mn_out_date between :mn_out_date1 and :mn_out_date2 \n" + " and lpn_mp_stat in (1, 2) \n"
				+ " group by main_code, dev_code, sub_code, pos_code ) \n"
				+ " select a.mo_code, a.main_code, a.dev_code, a.sub_code, a.pos_code, a.sku_code, \n"
				+ " case when b.is_bind is null then N'n' else b.is_bind end is_bind, \n"
				+ " bind_lpn, case when b.lpn_cn is null then 0 else b.lpn_cn end lpn_cn \n"
				+ " from bs_mo_mtrlloc a \n" + " left join tmp_mn b on \n" + " a.dev_code = b.dev_code \n"
				+ " and a.sub_code = b.sub_code \n" + " and a.pos_code = b.pos_code \n"
				+ " and a.main_code = b.main_code \n" + " where a.org_code =:org_code \n" + " and a.mo_code =:mo_code \n"
				+ " and a.mtrl_code =:mtrl_code \n" + " and a.pos_type in (1, 3) ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("mtrl_code", mtrlCode);
		p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Reads the device and then its SMT model. p is reused, so the model lookup is keyed by
	 * org_code, dev_code and dmd_code.
	 */
	private DataRow getBsDevMdSmtByDevCode(String orgCode, String devCode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dev_code", devCode);
		DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 0x5L);
		String dmdCode = bsDevRow.getString("dmd_code");
		p.setString("dmd_code", dmdCode);
		DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 0x5L);
		return bsDevMdSmtRow;
	}

	/**
	 * Throws, naming the bound lpn, when any lpn issued in the last 180 days is bound at this mo,
	 * device, sub code and position. Returns normally otherwise.
	 */
	private void isDevPosCodeHadBind(String orgCode, String moCode, String devCode, String subCode, String posCode) {
		String sql = "select lpn \n" + " from bs_mn_lpn a \n" + " where \n" + " a.is_bind ='y' \n"
				+ " and a.org_code =:org_code \n" + " and a.mn_code=:mo_code \n" + " and a.dev_code =:dev_code \n"
				+ " and a.sub_code =:sub_code \n" + " and a.pos_code =:pos_code \n" + " and a.mn_out_date>=:mn_out_date";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
		if (null != tmpRow) {
			String lpn = tmpRow.getString("lpn");
			String msg = messageHelper.getAsFormat("smt.msg.0269", new Object[] { devCode, posCode, lpn });
			throw new BusinessException(msg);
		}
	}

	/**
	 * Passes both sku codes and the position keys to checkSkuCode; the comparison and its error
	 * happen inside that call.
	 */
	private void validateSkuCodeIsTheSame(String orgCode, String moCode, String devCode, String posCode,
			String lpnMtrlCode, String mainCode, String lpnSkuCode, String posCodeSkuCode) {
		DataRow p1 = DataRowImpl.create();
		p1.setString("org_code", orgCode);
		p1.setString("mo_code", moCode);
		p1.setString("dev_code", devCode);
		p1.setString("pos_code", posCode);
		p1.setString("mtrl_code", lpnMtrlCode);
		p1.setString("main_code", mainCode);
		p1.setString("lpn_sku_code", lpnSkuCode);
		p1.setString("pos_code_sku_code", posCodeSkuCode);
		smtEquipCommonService.checkSkuCode(p1);
	}

	/**
	 * Borrows the whole lpn into the current mo at the selected position. The target keys end in
	 * _t, the target line is the issue record's pl_code, and qty is its remain_qty.
	 */
	private void invokeSmtWholeBorrow(String orgCode, String moCode, DataRow bsMnLpnRow, DataRow diyPosCodeRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code_t", bsMnLpnRow.getObject("pl_code"));
		p.setObject("mo_code_t", moCode);
		p.setObject("dev_code_t", diyPosCodeRow.getObject("dev_code"));
		p.setObject("sub_code_t", diyPosCodeRow.getObject("sub_code"));
		p.setObject("pos_code_t", diyPosCodeRow.getObject("pos_code"));
		p.setObject("lpn_id", bsMnLpnRow.getObject("lpn_id"));
		p.setObject("lpn", bsMnLpnRow.getObject("lpn"));
		p.setObject("qty", bsMnLpnRow.getObject("remain_qty"));
		p.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
		smtOtherManageCommonService.wholeLpnBorrowSave(p);
	}

	/**
	 * Applies only when the phase's mesp0003 is 1 and the lpn's stock init_lqty equals its issued
	 * lpn_init_qty. Example: this lpn at 1000/1000 meets another unbound status-1 lpn at the same
	 * position with init_lqty 1000 and lpn_init_qty 400. That throws smt.msg.0272 naming the other
	 * lpn.
	 */
	private void validateIsScatteredMtrl(String phaseCode, String moCode, DataRow lpnBsLpnStockRow,
			DataRow lpnLastBsMnLpnRow, DataRow selectedPosCodeRow) {
		String orgCode = lpnBsLpnStockRow.getString("org_code");
		int mesp0003Val = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0003", true);
		if (mesp0003Val == 1) {
			BigDecimal initLqty = lpnBsLpnStockRow.getNumeric("init_lqty");
			BigDecimal lpnInitQty = lpnLastBsMnLpnRow.getNumeric("lpn_init_qty");
			if (NumberUtils.equal(initLqty, lpnInitQty)) {
				String devCode = selectedPosCodeRow.getString("dev_code");
				String subCode = selectedPosCodeRow.getString("sub_code");
				String posCode = selectedPosCodeRow.getString("pos_code");
				String mainCode = selectedPosCodeRow.getString("main_code");
				// a scattered lpn waiting at the same position must be bound first
				DataTable samePosCodeMtrlTable = getSamePosCodeLpnInitQty(orgCode, moCode, devCode, subCode, posCode,
						mainCode);
				if (samePosCodeMtrlTable.isNotEmpty()) {
					Optional<DataRowImpl> findFirst = samePosCodeMtrlTable.stream().filter(x -> {
						return NumberUtils.notEqual(x.getNumeric("init_lqty"), x.getNumeric("lpn_init_qty"));
					}).findFirst();
					if (findFirst.isPresent()) {
						String tmpLpn = findFirst.get().getString("lpn");
						String msg = messageHelper.getAsFormat("smt.msg.0272",
								new Object[] { devCode, posCode, tmpLpn });
						throw new BusinessException(msg);
					}
				}
			}
		}
	}

	/**
	 * The value passed as mtrlCode is matched against a.main_code; validateIsScatteredMtrl passes
	 * the position's main code. Only unbound status-1 lpns issued in the last 180 days are
	 * returned.
	 */
	private DataTable getSamePosCodeLpnInitQty(String orgCode, String moCode, String devCode, String subCode,
			String posCode, String mtrlCode) {
		String sql = "select a.lpn_id ,a.lpn ,a.lpn_init_qty ,b.init_lqty  \n"
				+ " from bs_mn_lpn a inner join bs_lpn_stock b on a.org_code =b.org_code and a.lpn_id =b.lpn_id \n"
				+ " where a.org_code =:org_code \n" + " and a.mn_code =:mo_code \n" + " and a.dev_code =:dev_code \n"
				+ " and a.sub_code =:sub_code \n" + " and a.pos_code =:pos_code \n" + " and a.main_code =:mtrl_code \n"
				+ " and a.lpn_mp_stat=1 \n" + " and a.pos_type in (1,3) \n" + " and a.is_bind ='n' \n"
				+ " and a.mn_out_date>=:mn_out_date";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setString("mtrl_code", mtrlCode);
		p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * True when the lpn has any mes_mo_mtrl_ld row dated within the last 180 days.
	 */
	private boolean isLpnHasLd(String orgCode, String lpnId) {
		String sql = "select a.*  \n" + " from mes_mo_mtrl_ld a \n" + " where a.org_code =:org_code \n"
				+ " and a.lpn_id =:lpn_id \n" + " and a.ld_date >=:ld_date ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		p.setDate("ld_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		DataTable table = masterDaoHelper.select(sql, p);
		if (table.isNotEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns EAM's warnMsg for the spare, or null when there is none. asmd_type 2 matches the
	 * smd_type that validateFeeder requires.
	 */
	private String invokeEamCheckSpareForOnline(String orgCode, String spareCode) {
		String result = null;
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("aspare_code", spareCode);
		p.setObject("asmd_type", 2);
		DataRow resultRow = eamSpareCommonService.eamCheckSpareForOnline(p);
		if (resultRow.existsAndNotEmpty("warnMsg")) {
			result = resultRow.getString("warnMsg");
		}
		return result;
	}

	/**
	 * Returns warnMsg from the times-and-days check of the spare and its model, or null when there
	 * is none.
	 */
	private String invokeBsCheckSpareTimesAndDays(String orgCode, DataRow bsSpareRow, DataRow bsSpareMdRow) {
		String result = null;
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("dsspare", bsSpareRow);
		p.setObject("dsSmd", bsSpareMdRow);
		p.setObject("asmd_type", 2);
		DataRow resultRow = bsService.bsCheckSpareTimesAndDays(p);
		if (resultRow.existsAndNotEmpty("warnMsg")) {
			result = resultRow.getString("warnMsg");
		}
		return result;
	}

	/**
	 * validateLpn passes the current mo as fm_mo_code and the issuing mo as to_mo_code. The
	 * returned is_share is then compared with 'y'.
	 */
	private String invokeSmtGetMtrlIsShareInGrp(String orgCode, String mtrlCode, String fmMoCode, String toMoCode) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amtrl_code", mtrlCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);
		DataRow resultRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(p);
		String isShare = resultRow.getString("is_share");
		return isShare;
	}

	/**
	 * Returns bound pos_type 1 or 3 rows of the mo at the device and sub code whose pos_code
	 * starts with the prefix, issued in the last 180 days. The like match can include codes that
	 * merely start with the same text, which is why validateFeeder compares computed prefixes
	 * again.
	 */
	private DataTable getPosCodeIsBindTable(String orgCode, String moCode, String devCode, String subCode,
			String posPrefix) {
		String sql = " select mn_inc ,org_code ,mn_code ,lpn_id ,lpn ,dev_code ,wu_code ,sub_code ,pos_code ,feeder_code ,is_bind \n"
				+ " from bs_mn_lpn  \n" + " where \n" + " is_bind ='y' \n" + " and pos_type in (1,3) \n"
				+ " and org_code =:org_code \n" + " and mn_code =:mo_code \n" + " and dev_code =:dev_code \n"
				+ " and sub_code =:sub_code \n" + " and pos_code like :pos_code_prefix \n"
				+ " and mn_out_date>=:mn_out_date ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code_prefix", posPrefix + "%");
		p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Returns every bound row of the spare code within 180 days, whatever the mo or device.
	 */
	private DataTable getFeederCodeBindTable(String orgCode, String moCode, String devCode, String feederCode) {
		String sql = "select mn_inc,mn_code,lpn,feeder_code ,dev_code ,sub_code ,pos_code \n" + " from bs_mn_lpn \n"
				+ " where 1=1 \n" + " and is_bind ='y' \n" + " and org_code =:org_code \n"
				+ " and feeder_code =:feeder_code \n" + " and mn_out_date >=:mn_out_date ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("feeder_code", feederCode);
		p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Returns bound main-material rows of the spare in mos other than this one, issued between 180
	 * days ago and tomorrow, with lpn_mp_stat in the list. An empty list is filled in place with
	 * 1, 2 and 6, so the list object the caller passed changes.
	 */
	private DataTable getFeederCodeBindWithOtherMoTable(String orgCode, String moCode, String feederCode,
			List<Integer> lpnMpStatList) {
		String sql = "select mn_inc ,mn_code ,pl_code ,dev_code ,sub_code ,pos_code ,lpn ,lpn_id ,feeder_code \n"
				+ " from bs_mn_lpn \n" + " where 1=1 \n" + " and is_main='y' \n" + " and is_bind ='y' \n"
				+ " and org_code =:org_code \n" + " and mn_code <>:mo_code \n" + " and feeder_code=:feeder_code \n"
				+ " and lpn_mp_stat in (:lpn_mp_stat) \n" + " and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("feeder_code", feederCode);
		if (lpnMpStatList.isEmpty()) {
			lpnMpStatList.add(1);
			lpnMpStatList.add(2);
			lpnMpStatList.add(6);
			p.setObject("lpn_mp_stat", lpnMpStatList);
		} else {
			p.setObject("lpn_mp_stat", lpnMpStatList);
		}
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Uses selectOne on the full location key. Callers treat null as no location for that position
	 * and material.
	 */
	private DataRow getBsMoMtrllocWithSamePosCode(String orgCode, String plCode, String moCode, String devCode,
			String subCode, String posCode, String mtrlCode) {
		String sql = "select mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main , \n"
				+ " main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld , \n"
				+ " verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n"
				+ " from bs_mo_mtrlloc \n" + " where org_code=:org_code \n" + " and pl_code=:pl_code \n"
				+ " and mo_code=:mo_code \n" + " and dev_code=:dev_code \n" + " and sub_code=:sub_code \n"
				+ " and pos_code=:pos_code \n" + " and mtrl_code=:mtrl_code \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("mtrl_code", mtrlCode);
		return masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * True when the mo has another main location at the device and sub code whose pos_code starts
	 * with the prefix but is not posCode itself.
	 */
	private boolean isHasBsMoMtrllocWithSamePosCodePrex(String orgCode, String moCode, String devCode, String subCode,
			String posCodePrefix, String posCode) {
		String sql = "select 1 \n" + " from bs_mo_mtrlloc \n" + " where is_main ='y' \n"
				+ " and org_code =:org_code \n" + " and mo_code =:mo_code \n" + " and dev_code =:dev_code \n"
				+ " and sub_code=:sub_code \n" + " and pos_code like :pos_code_prefix \n"
				+ " and pos_code<> :pos_code";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code_prefix", posCodePrefix + "%");
		p.setString("pos_code", posCode);
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * Any exception from the bs_pl check is replaced by smt.msg.0130 naming the lpn and the mo.
	 */
	private void isValidPlCode(String orgCode, String plCode, String moCode, String lpn) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		try {
			checkHelper.checkData("bs_pl", p, 266253L);
		} catch (Exception e) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0130", new Object[] { lpn, moCode });
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * Any exception from the bs_mo check by org, mo and line is replaced by smt.msg.0131 naming
	 * the lpn and the mo.
	 */
	private void isValidMoCode(String orgCode, String plCode, String moCode, String lpn) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("pl_code", plCode);
		try {
			checkHelper.checkData("bs_mo", p, 2305843009231550477L);
		} catch (Exception e) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0131", new Object[] { lpn, moCode });
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * Reads wmsp0001 for the org and phase as text, with an empty default.
	 */
	private String getWmsp0001(String orgCode, String phaseCode) {
		String phasePrmCode = "wmsp0001";
		String value = bsPhasePrmService.getStringDef(orgCode, phaseCode, phasePrmCode, "");
		return value;
	}

	/**
	 * mesp0090 defaults to 0, so the fed_desc check in validateFeeder is off unless the phase sets
	 * it.
	 */
	private int getMesp0090(String orgCode, String phaseCode) {
		String phasePrmCode = "mesp0090";
		int mesp0090Val = bsPhasePrmService.getIntDef(orgCode, phaseCode, phasePrmCode, 0);
		return mesp0090Val;
	}

	private int getBsp061(String orgCode) {
		String bsPrmCode = "bsp061";
		return bsOrgPrmService.getInt(orgCode, bsPrmCode, true);
	}

	/**
	 * mesp0121 defaults to 1, so validateLpn's direct sku filter applies unless the phase sets
	 * another value.
	 */
	private int getMesp0121(String orgCode, String phaseCode) {

		String phasePrmCode = "mesp0121";
		int mesp0090Val = bsPhasePrmService.getIntDef(orgCode, phaseCode, phasePrmCode, 1);
		return mesp0090Val;
	}

	/**
	 * Drops the positions whose main code requires a sku check and whose sku differs from the lpn's sku.
	 */
	private List<DataRow> filterDataWithMesGetCrtSkuTag(String orgCode, String moCode, String lpnMtrlCode,
			String lpnMtrlSkuCode, List<DataRow> tmpPositionCodeRowList) {
		// arrM caches the tag per main code, so mesGetCrtSkuTag runs once for each distinct main
		// code in the list.
		Map<String, Integer> arrM = new HashMap<>();

		for (DataRow dsRow : tmpPositionCodeRowList) {
			int atag = -1;
			String dsMainCode = dsRow.getString("main_code");
			String dsSkuCode = dsRow.getString("sku_code");
			if (arrM.containsKey(dsMainCode)) {
				atag = arrM.get(dsMainCode);
			} else {
				// exec mes_get_crt_sku_tag
				DataRow p = DataRowImpl.create();
				p.setObject("org_code", orgCode);
				p.setObject("mo_code", moCode);
				p.setObject("mtrl_code", lpnMtrlCode);
				p.setObject("main_code", dsMainCode);
				DataRow resultRow = mesUpperFeedCommonService.mesGetCrtSkuTag(p);
				atag = resultRow.getInt("tag");
				arrM.put(dsMainCode, atag);
			}
			// Rows to drop are marked on the caller's own row objects with is_need_to_del 'y', and
			// the returned list leaves them out. Example: tag 1 with lpn sku S1 drops positions
			// with sku S2 or no sku, while tag 0 keeps every position. Objects.equals treats two
			// null skus as equal.
			boolean isNeedToDel = atag == 0x1 && !Objects.equals(lpnMtrlSkuCode, dsSkuCode);
			if (isNeedToDel) {
				dsRow.setObject("is_need_to_del", "y");
			}
		}
		return tmpPositionCodeRowList.stream().filter(x -> x.notExists("is_need_to_del")).collect(Collectors.toList());
	}

	/**
	 * Returns null when pole_value is empty, otherwise smt.msg.1391 filled with the value.
	 */
	private String createPoleValueTipMsg(DataRow bsMoMtrllocRow) {
		String tip = null;
		if (bsMoMtrllocRow.existsAndNotEmpty("pole_value")) {
			String poleValue = bsMoMtrllocRow.getString("pole_value");
			tip = messageHelper.getAsFormat("smt.msg.1391", new Object[] { poleValue });
		}
		return tip;
	}

	/**
	 * Returns an empty string unless is_esd is 'y'; otherwise returns smt.msg.1390 with the
	 * material code.
	 */
	private String createEsdTipMsg(DataRow lpnBsMtrlRow) {
		String tip = "";
		if (lpnBsMtrlRow.existsAndNotEmpty("is_esd")) {
			String isEsd = lpnBsMtrlRow.getString("is_esd");
			if ("y".equals(isEsd)) {
				tip = messageHelper.getAsFormat("smt.msg.1390", new Object[] { lpnBsMtrlRow.getString("mtrl_code") });
			}
		}
		return tip;
	}

	/**
	 * Sends a material register message (dev_opt_type 1) for the issue record's lpn. It returns an
	 * empty row without sending when p has no bs_mn_lpn_row or no device can be found. dev_code
	 * from p takes precedence over the issue record's. With is_send_synch 'y', the send uses async
	 * 'n' and a non-zero ret_code throws ret_msg.
	 */
	public DataRow sendMtrlRegForDevDepthDock(DataRow params) {
		DataRow result = DataRowImpl.create();
		if (params.notExistsOrIsEmpty("bs_mn_lpn_row")) {
			return result;
		}
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 1);
		businessParams.setInt("ims_exec_type", 1);
		BsUtils.setColumnCodeAndValueFromRow(businessParams, params, new String[]{"org_code", "pl_code"});
		if (params.existsAndNotEmpty("dev_code")) {
			businessParams.setString("dev_code", params.getString("dev_code"));
		} else {
			businessParams.setString("dev_code", bsMnLpnRow.getString("dev_code"));
		}

		if (businessParams.notExistsOrIsEmpty("dev_code")) {
			return result;
		}

		// lpn_list holds a single row, whose lpn_qty is the issue record's remain_qty.
		List<DataRow> lpnList = new ArrayList<>();
		DataRow lpnRow = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(lpnRow, bsMnLpnRow, new String[]{"lpn_id", "lpn", "lpn_init_qty"
				, "mtrl_code", "main_code"});
		lpnRow.setObject("lpn_qty", bsMnLpnRow.getObject("remain_qty"));
		BsUtils.setColumnCodeAndValueFromRow(lpnRow, bsMnLpnRow, new String[]{"pl_code", "dev_code", "sub_code"
				, "pos_code", "pos_type", "feeder_code"});
		lpnList.add(lpnRow);
		businessParams.setObject("lpn_list", lpnList);

		DataRow sendParams = DataRowImpl.create();
		sendParams.setString("org_code", params.getString("org_code"));
		sendParams.setString("pl_code", params.getString("pl_code"));
		sendParams.setString("dev_code", businessParams.getString("dev_code"));
		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))) {
			sendParams.setObject("async", "n");
		}
		sendParams.setObject("business_params", businessParams);
		result = smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))
				&& result.existsAndNotEmpty("ret_code") && 0 != result.getInt("ret_code")) {
			throw new BusinessException(result.getString("ret_msg"));
		}
		return result;
	}

	/**
	 * Sends a clear message (dev_opt_type 14) with the lpn, material, sub code, position and
	 * pos_type of the issue record, plus feeder_code when p has one. Device choice and synchronous
	 * handling work as in sendMtrlRegForDevDepthDock. There is no early return before sending.
	 */
	public DataRow sendClearTlocForDevDepthDock(DataRow params) {
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);

		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 14);
		businessParams.setInt("ims_exec_type", 1);
		BsUtils.setColumnCodeAndValueFromRow(businessParams, params, new String[]{"org_code", "pl_code"});

		if (params.existsAndNotEmpty("dev_code")) {
			businessParams.setString("dev_code", params.getString("dev_code"));
		} else {
			businessParams.setString("dev_code", bsMnLpnRow.getString("dev_code"));
		}
		BsUtils.setColumnCodeAndValueFromRow(businessParams, bsMnLpnRow, new String[]{"lpn_id", "lpn"
				, "mtrl_code"});
		BsUtils.setColumnCodeAndValueFromRow(businessParams, bsMnLpnRow, new String[]{
				"sub_code", "pos_code", "pos_type"});
		if (params.existsAndNotEmpty("feeder_code")) {
			businessParams.setString("feeder_code", params.getString("feeder_code"));
		}
		DataRow sendParams = DataRowImpl.create();
		sendParams.setString("org_code", params.getString("org_code"));
		sendParams.setString("pl_code", params.getString("pl_code"));
		sendParams.setString("dev_code", businessParams.getString("dev_code"));
		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))) {
			sendParams.setObject("async", "n");
		}
		sendParams.setObject("business_params", businessParams);
		DataRow result = smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))
				&& result.existsAndNotEmpty("ret_code") && 0 != result.getInt("ret_code")) {
			throw new BusinessException(result.getString("ret_msg"));
		}
		return result;
	}

	/**
	 * Sends the feeder bind message (dev_opt_type 7) with feeder_code, the lpn, remain_qty as qty,
	 * and the device, sub code and position of the first selected row. Unlike the other two sends,
	 * the device comes only from that row. Synchronous handling matches the other two sends.
	 */
	public DataRow sendFeederBindForDevDepthDock(DataRow params) {
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		DataTable tableNameDiyPosCodeTable = params.existsAndNotEmpty("table_name_diy_pos_code_table")
				? params.getObject("table_name_diy_pos_code_table", DataTable.class)
				: new DataTable();
		DataRow diyPosCodeRow = tableNameDiyPosCodeTable.get(0);
		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 7);
		businessParams.setInt("ims_exec_type", 1);
		BsUtils.setColumnCodeAndValueFromRow(businessParams, params, new String[]{"org_code", "pl_code"});
		businessParams.setString("feeder_code", params.getString("feeder_code"));
		BsUtils.setColumnCodeAndValueFromRow(businessParams, bsMnLpnRow, new String[]{"lpn_id", "lpn", "mtrl_code"});
		businessParams.setObject("qty", bsMnLpnRow.getObject("remain_qty"));
		BsUtils.setColumnCodeAndValueFromRow(businessParams, diyPosCodeRow, new String[]{
				"dev_code", "sub_code", "pos_code"});

		DataRow sendParams = DataRowImpl.create();
		sendParams.setString("org_code", params.getString("org_code"));
		sendParams.setString("pl_code", params.getString("pl_code"));
		sendParams.setString("dev_code", diyPosCodeRow.getString("dev_code"));

		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))) {
			sendParams.setObject("async", "n");
		}
		sendParams.setObject("business_params", businessParams);

		DataRow result = smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))
			&& result.existsAndNotEmpty("ret_code") && 0 != result.getInt("ret_code")) {
			throw new BusinessException(result.getString("ret_msg"));
		}
		return result;
	}

}
