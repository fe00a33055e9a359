/*
 * Builds and processes the inspection documents for one work order. getQcClIpQcTable reads the
 * order's routing steps and keeps the materials whose qc_mtrl ipqc_type is 1 (time) or 2
 * (quantity). It compares each step's progress with the material's interval, using the phase
 * parameter qcsp0002 to choose order-level progress (1) or step-level progress (2), and merges the
 * rows that qualify with existing qc_cl documents. addIqpcByWpOrMo creates a qc_cl document and
 * its qc_cl_prj lines. The other public methods are the entry steps: order, step, label scan, item
 * results, pre-save check, then save. They share state only through the params row passed between
 * them, notably check_list, lb_codes_list, sum_atts_list and ipqc_cl_prj.
 */
package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service for the inspection entry steps. checkHelper, masterDaoHelper, messageHelper,
 * requestHelper and grantHelper are not declared here, so they come from BaseService.
 */
public class QcClIpQcService extends BaseService {

	/**
	 * Reads phase-level parameters: qcsp0002 picks order-level (1) or step-plus-material (2)
	 * progress, and qcsp0001 is read in save to decide whether a confirmation record is written.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Turns a scanned label code into the lpn that is stored on qc_cl_lpn rows.
	 */
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	/**
	 * Supplies the document number generator, the object calendar rows behind getWorkTime, and the
	 * check of a measured value against a standard.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Used once, at the end of save, after the audited document has been re-read.
	 */
	@Autowired
	private QcClService qcClService;

	/**
	 * Turns the numeric cl_rs result into its display name for the confirmation message.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Commits each newly added attachment before its ims_atts row is inserted.
	 */
	@Autowired
	private AttHelper attHelper;

	/**
	 * 获取OQA查询头部
	 *
	 */
	public DataRow getQcClIpQcTable(final DataRow params) {
		// Returns a row with mo_prod_wp_table and, once any row survives the material filter,
		// mtrl_prj_list. Steps: query the routing rows, drop materials with no active interval,
		// test progress against the interval, attach plan items, compute the inspection points,
		// merge with existing documents, then format. Example: one order with three routing steps
		// and a quantity interval of 100 yields up to three candidate rows before filtering.
		DataRow result = DataRowImpl.create();
		// org_code, phase_code and mo_code must be present. Because phase_code and mo_code are
		// fixed in the query, every row shares one phase, so qcsp0002 ends up with a single key.
		checkHelper.checkParams(params, new String[] { "org_code", "phase_code", "mo_code" }, 3);
		String orgCode = params.getString("org_code");
		StringBuilder whereStr = new StringBuilder();
		// Only the value "y" splits step-level results per work unit (wu_code). Any other value,
		// null included, aggregates per step.
		String isShowWu = params.getString("is_show_wu");

		// Returns one row per routing step (bs_mo_tpwp) of a released, open, non-cancelled order
		// whose product has at least one qc_mtrl_prj line with us_ol = y. The literal 0.0 and ''
		// columns are placeholders that later steps overwrite.
		String queryIpqcSql = " select b.global_id,b.org_code,b.mo_code,b.cal_res_type,b.pt_code, b.prod_code as mtrl_code,\n" +
							  " b.phase_code, bp.phase_name,bp.phase_type, bmt.wp_code, bw.wp_name, bmt.mo_tpwp_id, pl.pl_code, pl.pl_name,\n" +
							  " 0.0 as ol_qpart, 0.0 as us_ol_range,0 as ol_count, 0.0 as t_time, 0.0 as t_qty,\n" +
							  " qm.ipqc_dpart, qm.ipqc_tqty, qm.ipqc_type, b.p_qty, \n" +
							  " '' as cl_code, '' as wu_code, '' as wu_name \n" +
							  " from bs_mo b\n" +
							  " inner join bs_mo_sched c on b.org_code = c.org_code and b.mo_code = c.mo_code\n" +
							  " inner join bs_mo_tpwp bmt on b.org_code = bmt.org_code and b.mo_code = bmt.mo_code\n" +
							  " left join bs_pl pl on c.org_code = pl.org_code and c.pl_code = pl.pl_code\n" +
							  " left join bs_mtrl bm on b.org_code = bm.org_code and bm.mtrl_code = b.prod_code\n" +
							  " left join qc_mtrl qm on b.org_code = qm.org_code and qm.mtrl_code = b.prod_code\n" +
							  " left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
							  " left join bs_phase bp on bp.org_code = b.org_code and bp.phase_code = b.phase_code\n" +
							  " where exists (select (1) from qc_mtrl_prj qmp where b.org_code = qmp.org_code\n" +
							  " and b.prod_code = qmp.mtrl_code and qmp.us_ol = :us_ol )\n" +
							  " and b.is_cancel=:is_cancel and b.mo_stat = :mo_stat and b.is_over = :is_over\n" +
							  " and b.org_code = :org_code\n" +
							  " and b.phase_code=:phase_code\n" +
							  " and b.mo_code=:mo_code\n";
		DataRow moQueryParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(moQueryParams, params, new String[] {"org_code"});
		// Fixed filters: us_ol y, not cancelled, mo_stat 2, not finished. The caller's params
		// supply only org, phase, order and the optional line.
		moQueryParams.setObject("us_ol", "y");
		moQueryParams.setObject("is_cancel", "n");
		moQueryParams.setObject("mo_stat", 2);
		moQueryParams.setObject("is_over", "n");
		moQueryParams.setObject("phase_code",params.getString("phase_code"));
		moQueryParams.setObject("mo_code",params.getString("mo_code"));
		// An optional line code narrows the rows through the order schedule's pl_code.
		if (params.existsAndNotEmpty("pl_code")) {
			whereStr.append(" and c.pl_code=:pl_code");
			moQueryParams.setObject("pl_code", params.getString("pl_code"));
		}
		// Rows whose material has no qc_mtrl row or an ipqc_type outside 1 and 2 are dropped here,
		// because the left join then gives null and "in" fails.
		whereStr.append(" and (qm.ipqc_type in (1,2))");
		queryIpqcSql += whereStr.toString();
		DataTable moProdWpTable = masterDaoHelper.select(queryIpqcSql, moQueryParams);
		// Maps phase_code to the qcsp0002 value. It is filled once the material filter is done and
		// is read by the progress loop, the result pass and getUsOlRange.
		Map<String, Integer> qcsp0002 = new HashMap<>(16);
		if (moProdWpTable.isNotEmpty()) {
			// Collects material codes to drop, and is later reused for material-plus-step keys.
			// clealRows clears it between the two uses.
			List<String> noNeedList = new ArrayList<>(16);
			// 获取物料检验标准明细
			Map<String, DataRow> qcMtrlRowMap = new HashMap<>(16);
			List<DataRow> bsMtrlList = new ArrayList<>(16);
			// De-duplicates by mtrl_code: the TreeSet treats rows with the same code as equal and
			// keeps the first. Example: rows (A, step10), (A, step20), (B, step10) give [A, B], so
			// qc_mtrl is read once per material.
			bsMtrlList = moProdWpTable.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
			          () -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("mtrl_code")))),
			          ArrayList::new));
			bsMtrlList.forEach(moTableRow -> {
				DataRow bsMtrlParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(bsMtrlParams, moTableRow, new String[] {"org_code", "mtrl_code"});
				// Flag 0 is used here and the result is tested for null next, so a material
				// without a qc_mtrl row lands in noNeedList.
				DataRow qcMtrlRow = checkHelper.checkData("qc_mtrl", bsMtrlParams, 0);
				// Overwritten for each material, so after the loop params.ipqc_type holds the
				// value of the last material visited.
				params.setInt("ipqc_type", qcMtrlRow.getInt("ipqc_type"));
				if (qcMtrlRow != null) {
					// ipqc_type 0 means no interval is configured, and the material is dropped
					// like a missing one.
					if (0 != qcMtrlRow.getInt("ipqc_type")) {
						qcMtrlRowMap.put(moTableRow.getString("mtrl_code"), qcMtrlRow);
					} else {
						noNeedList.add(moTableRow.getString("mtrl_code"));
					}
				} else {
					noNeedList.add(moTableRow.getString("mtrl_code"));
				}
			});
			// Drops every routing row whose mtrl_code was listed. Example: materials A and B where
			// B has ipqc_type 0 removes all of B's steps.
			if (!noNeedList.isEmpty()) {
				clealRows(moProdWpTable, noNeedList, "mtrl_code");
			}
			if (moProdWpTable.isNotEmpty()) {
				// 通过业务阶段获取工单进度
				List<String> phaseCodeList = moProdWpTable.stream().map(m -> m.getString("phase_code")).distinct()
						.collect(Collectors.toList());
				// 1:工单;2:工序+物料
				Map<String, DataRow> moProgMap = new HashMap<>(16);
				Map<String, DataRow> moWpProgMap = new HashMap<>(16);
				// One parameter lookup per distinct phase. The value drives every later branch,
				// and a phase that returns neither 1 nor 2 produces no qualifying rows.
				phaseCodeList.forEach(phaseCodeStr -> {
					qcsp0002.put(phaseCodeStr, bsPhasePrmService.getInt(orgCode, phaseCodeStr, "qcsp0002", true));
				});
				// okIpqcList holds the rows whose progress reached the interval. lsWuList records
				// the work units that produced a result, for the plan-item matching further down.
				List<DataRowImpl> okIpqcList = new ArrayList<>(16);
				List<String> lsWuList = new ArrayList<>(16);
				// For each routing row, decides whether an inspection is due and records the
				// figures. Order mode (1) stores them in moProgMap keyed by mo_code. Step mode (2)
				// stores them in moWpProgMap keyed by mo_code + mo_tpwp_id, plus spl_prj_code for
				// time items and wu_code when split by work unit. The result pass rebuilds these
				// exact keys, so both places must stay in step.
				moProdWpTable.stream().forEach(moIpqcDataRow -> {
					DataRow qcMtrlRow = qcMtrlRowMap.get(moIpqcDataRow.getString("mtrl_code"));
					// cal_res_type 1 means the working calendar is that of the production line
					// (obj_type 2, pl_code). Otherwise the pt_code calendar is used (obj_type 1).
					// This choice applies only to the order-mode time branch.
					boolean isPl = moIpqcDataRow.getInt("cal_res_type") == 1;
					if (1 == qcsp0002.get(moIpqcDataRow.getString("phase_code"))) {
						// 通过工单ID获取工单进度信息
						DataRow bsMoProgParams = DataRowImpl.create();
						BsUtils.setColumnCodeAndValueFromRow(bsMoProgParams, moIpqcDataRow,
								new String[] { "org_code", "mo_code" });
						String moProgSql = "select t_qty,tb_date,tf_date,org_code,mo_code from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
						// Order-level progress. With no bs_mo_prog row the routing row is not
						// added, so it disappears when the table is rebuilt.
						DataTable moProgTable = masterDaoHelper.select(moProgSql, bsMoProgParams);
						if (moProgTable.isNotEmpty()) {
							// 1:时间;2:数量
							if (2 == qcMtrlRow.getInt("ipqc_type")) {
								// 汇总完工数量
								AtomicReference<BigDecimal> totalQty = new AtomicReference<>(BigDecimal.ZERO);
								// Reads the phase with the caller's org_code and phase_code, so
								// the same phase_type applies to every row.
								DataRow phaseTypeRow = checkHelper.checkData("bs_phase", params, 1);

								// For phase_type 2 the completed quantity is taken from one step
								// only. Among collecting, non-NG steps in descending tp_seq order,
								// the first whose smt_subqty_type is 1 or 2 is used. If none
								// matches, the step with the highest tp_seq is used. With no such
								// step, mo_tpwp_id is bound as null.
								if (2 == phaseTypeRow.getInt("phase_type")) {
									String getBsMoTpwp = "select mo_tpwp_id,smt_subqty_type from bs_mo_tpwp \n" +
															"where is_clct_wp='y' \n" + "and org_code =:org_code \n" +
															"and mo_code =:mo_code \n" + "and is_ngdeal_wp= 'n' \n" +
															"order by tp_seq desc \n";
									// The named parameters org_code and mo_code are taken straight
									// from params, which matches the row because mo_code is fixed
									// in the main query.
									DataTable bsMoTpwp = masterDaoHelper.select(getBsMoTpwp, params);
									DataRow findRow = DataRowImpl.create();
									if (bsMoTpwp.isNotEmpty()) {
										Optional<DataRowImpl> findFirst = bsMoTpwp.stream().filter(
												y -> y.getInt("smt_subqty_type") == 1 || y.getInt("smt_subqty_type") == 2)
												.findFirst();
										if (findFirst.isPresent()) {
											findRow.setObject("mo_tpwp_id", findFirst.get().getObject("mo_tpwp_id"));
										} else {
											findRow.setObject("mo_tpwp_id", bsMoTpwp.get(0).getObject("mo_tpwp_id"));
										}
									} else {
										findRow.setObject("mo_tpwp_id", null);
									}
									BsUtils.setColumnCodeAndValueFromRow(findRow, params,
											new String[] { "org_code", "mo_code" });
									String sql1 = " select sum(wp_tqty) as t_qty\n" +
												  " from bs_mo_prog_wp\n" +
												  " where org_code=:org_code and mo_code= :mo_code and mo_tpwp_id = :mo_tpwp_id\n";
									DataRow progRow = masterDaoHelper.selectOne(sql1, findRow);
									// A missing sum row counts as zero, so the interval test below
									// fails unless ipqc_tqty is zero or negative.
									totalQty.set(progRow == null ? BigDecimal.ZERO : progRow.getNumeric("t_qty"));
								} else {
									// Other phase types add up t_qty over all progress rows of the
									// order.
									moProgTable.forEach(prog -> {
										BigDecimal sumQty = NumberUtils.add(totalQty.get(), prog.getNumeric("t_qty"));
										totalQty.set(sumQty);
									});
								}
								// Due when the completed quantity reaches the interval. ol_count
								// is the number of full intervals, rounded down. Example: 250
								// completed with ipqc_tqty 100 gives ol_count 2.
								if (NumberUtils.greaterEqual(totalQty.get(), qcMtrlRow.getNumeric("ipqc_tqty"))) {
									DataRow ipqcDataRow = DataRowImpl.create();
									BsUtils.setColumnCodeAndValueFromRow(ipqcDataRow, moIpqcDataRow,
											new String[] { "org_code", "mo_code", "mtrl_code" });
									ipqcDataRow.setNumeric("t_qty", totalQty.get());
									BigDecimal bs = NumberUtils.divide(totalQty.get(), qcMtrlRow.getNumeric("ipqc_tqty"),
											0, RoundingMode.DOWN);
									ipqcDataRow.setNumeric("ol_count", bs);
									ipqcDataRow.setNumeric("ipqc_tqty", qcMtrlRow.getNumeric("ipqc_tqty"));
									// The start date always comes from the first progress row,
									// whichever rows were summed.
									ipqcDataRow.setObject("tb_date", moProgTable.get(0).getObject("tb_date"));
									// moProgMap is keyed only by mo_code; the result pass reads it
									// back with the same key.
									moProgMap.put(moIpqcDataRow.getString("mo_code"), ipqcDataRow);
									okIpqcList.add(moIpqcDataRow);
								}
							} else if (1 == qcMtrlRow.getInt("ipqc_type")) {
								// 汇总使用时间
								moProgTable.forEach(prog -> {
									// An open run with an empty tf_date is measured up to the
									// current server time, so elapsed working time keeps growing
									// until the run ends.
									if (prog.existsAndIsEmpty("tf_date")) {
										prog.setObject("tf_date", masterDaoHelper.getServerDateTime());
									}
									// Progress rows without a start date are skipped and
									// contribute nothing.
									if (prog.existsAndNotEmpty("tb_date")) {
										DataRow calDataParam = DataRowImpl.create();
										calDataParam.setInt("obj_type", isPl ? 2 : 1);
										calDataParam.setString("org_code", moIpqcDataRow.getString("org_code"));
										calDataParam.setString("obj_code",
												isPl ? moIpqcDataRow.getString("pl_code") : moIpqcDataRow.getString("pt_code"));
										calDataParam.setDate("b_ofdate", prog.getDate("tb_date"));
										calDataParam.setDate("e_ofdate", prog.getDate("tf_date"));
										// Working hours between start and end in the chosen
										// calendar (see getWorkTime).
										BigDecimal calTimes = getWorkTime(calDataParam);
										// Due when working time reaches ipqc_dpart. Example: 7.5
										// hours with ipqc_dpart 2 gives ol_count 3 (7.5 / 2 =
										// 3.75, rounded down).
										if (NumberUtils.greaterEqual(calTimes, qcMtrlRow.getNumeric("ipqc_dpart"))) {
											DataRow ipqcDataByTimeRow = DataRowImpl.create();
											BsUtils.setColumnCodeAndValueFromRow(ipqcDataByTimeRow, moIpqcDataRow,
													new String[] { "org_code", "mo_code", "mtrl_code" });
											ipqcDataByTimeRow.setNumeric("t_time", calTimes);
											BigDecimal bs = NumberUtils.divide(calTimes,
													qcMtrlRow.getNumeric("ipqc_dpart"), 0, RoundingMode.DOWN);
											ipqcDataByTimeRow.setNumeric("ol_count", bs);
											ipqcDataByTimeRow.setNumeric("ipqc_dpart", qcMtrlRow.getNumeric("ipqc_dpart"));
											ipqcDataByTimeRow.setObject("tb_date", moProgTable.get(0).getObject("tb_date"));
											// Each progress row is judged on its own time. Several
											// qualifying rows overwrite the same map entry, so the
											// last one wins, and they add the same row repeatedly;
											// the mtrl_code de-duplication near the end of the
											// method collapses the repeats in this mode.
											moProgMap.put(moIpqcDataRow.getString("mo_code"), ipqcDataByTimeRow);
											okIpqcList.add(moIpqcDataRow);
										}
									}
								});
							}
						}
					} else if (2 == qcsp0002.get(moIpqcDataRow.getString("phase_code"))) {
						// 通过工单ID和计时工单生产行程ID获取工单进度信息
						DataRow bsMoProgWpParams = DataRowImpl.create();
						BsUtils.setColumnCodeAndValueFromRow(bsMoProgWpParams, moIpqcDataRow,
								new String[] { "org_code", "mo_code", "mo_tpwp_id" });
						String moProgWpSql = " select bs_mo_prog_wp.wp_tqty,bs_mo_prog_wp.tb_date,bs_mo_prog_wp.wu_code, \n" +
											 " bs_mo_prog_wp.tf_date, bs_mo_prog_wp.mo_tpwp_id, bs_wu.wu_name \n" +
											 " from bs_mo_prog_wp \n" +
											 " left join bs_wu on bs_mo_prog_wp.org_code = bs_wu.org_code and bs_mo_prog_wp.wu_code = bs_wu.wu_code \n" +
											 " where bs_mo_prog_wp.org_code=:org_code \n" +
											 " and bs_mo_prog_wp.mo_code=:mo_code and bs_mo_prog_wp.mo_tpwp_id=:mo_tpwp_id";
						DataTable moProgWpTable = masterDaoHelper.select(moProgWpSql, bsMoProgWpParams);
						if (moProgWpTable.isNotEmpty()) {
							// 1:时间;2:数量
							if (2 == qcMtrlRow.getInt("ipqc_type")) {
								// 汇总完工数量
								AtomicReference<BigDecimal> totalQty = new AtomicReference<>(BigDecimal.ZERO);
								// Per work unit: totalQty is set to each progress row's own
								// wp_tqty rather than accumulated, so each unit is tested alone.
								// Example: units U1 = 120 and U2 = 60 with ipqc_tqty 100 yields
								// only U1.
								if ("y".equals(isShowWu)) {
									// 按作业单元逐条判断
									moProgWpTable.forEach(progWp -> {
										BigDecimal sumQty = progWp.getNumeric("wp_tqty");
										totalQty.set(sumQty);
										if (NumberUtils.greaterEqual(totalQty.get(),
												qcMtrlRow.getNumeric("ipqc_tqty"))) {
											DataRow ipqcWpDataRow = DataRowImpl.create();
											BsUtils.setColumnCodeAndValueFromRow(ipqcWpDataRow, moIpqcDataRow,
													new String[] { "org_code", "mo_code", "mtrl_code", "wp_code",
															"mo_tpwp_id" });
											ipqcWpDataRow.setNumeric("t_qty", totalQty.get());
											BigDecimal bs = NumberUtils.divide(totalQty.get(),
													qcMtrlRow.getNumeric("ipqc_tqty"), 0, RoundingMode.DOWN);
											ipqcWpDataRow.setNumeric("ol_count", bs);
											ipqcWpDataRow.setNumeric("ipqc_tqty", qcMtrlRow.getNumeric("ipqc_tqty"));
											ipqcWpDataRow.setObject("tb_date", progWp.getObject("tb_date"));
											// The key carries wu_code so each unit keeps its own
											// figures; the result pass appends wu_code in the same
											// order.
											moWpProgMap.put(moIpqcDataRow.getString("mo_code") +
															moIpqcDataRow.getString("mo_tpwp_id") +
															progWp.getString("wu_code"), ipqcWpDataRow);
											lsWuList.add(progWp.getString("wu_code"));
											// The shared routing row is stamped with this unit and
											// then copied, because the next unit overwrites
											// wu_code and wu_name on the same object.
											moIpqcDataRow.setString("wu_code", progWp.getString("wu_code"));
											moIpqcDataRow.setString("wu_name", progWp.getString("wu_name"));
											DataRowImpl newIpqcRow = new DataRowImpl();
											newIpqcRow.addAll(moIpqcDataRow);
											okIpqcList.add(newIpqcRow);
										}
									});
								} else {
									// Without a work unit split, all units' quantities for the
									// step are added up. Example: 40 + 70 = 110 against ipqc_tqty
									// 50 gives ol_count 2.
									moProgWpTable.forEach(progWp -> {
										BigDecimal sumQty = NumberUtils.add(totalQty.get(),
												progWp.getNumeric("wp_tqty"));
										totalQty.set(sumQty);
									});
									if (NumberUtils.greaterEqual(totalQty.get(), qcMtrlRow.getNumeric("ipqc_tqty"))) {
										DataRow ipqcWpDataRow = DataRowImpl.create();
										BsUtils.setColumnCodeAndValueFromRow(ipqcWpDataRow, moIpqcDataRow,
												new String[] { "org_code", "mo_code", "mtrl_code", "wp_code", "mo_tpwp_id" });
										ipqcWpDataRow.setNumeric("t_qty", totalQty.get());
										BigDecimal bs = NumberUtils.divide(totalQty.get(),
												qcMtrlRow.getNumeric("ipqc_tqty"), 0, RoundingMode.DOWN);
										ipqcWpDataRow.setNumeric("ol_count", bs);
										ipqcWpDataRow.setNumeric("ipqc_tqty", qcMtrlRow.getNumeric("ipqc_tqty"));
										ipqcWpDataRow.setObject("tb_date", moProgWpTable.get(0).getObject("tb_date"));
										// Key is mo_code + mo_tpwp_id, with no unit suffix,
										// matching the non-split lookup in the result pass.
										moWpProgMap.put(moIpqcDataRow.getString("mo_code") +
														moIpqcDataRow.getString("mo_tpwp_id"), ipqcWpDataRow);
										okIpqcList.add(moIpqcDataRow);
									}
								}
							} else if (1 == qcMtrlRow.getInt("ipqc_type")) {
								// 汇总使用时间
								if ("y".equals(isShowWu)) {
									// The time branch split by work unit always uses the pt_code
									// calendar (obj_type 1), whatever cal_res_type is.
									moProgWpTable.forEach(progWp -> {
										 if (progWp.existsAndIsEmpty("tf_date")) {
												progWp.setObject("tf_date", masterDaoHelper.getServerDateTime());
											}
										if (progWp.existsAndNotEmpty("tb_date")) {
											DataRow calDataParam = DataRowImpl.create();
											calDataParam.setInt("obj_type", 1);
											calDataParam.setString("org_code", moIpqcDataRow.getString("org_code"));
											calDataParam.setString("obj_code", moIpqcDataRow.getString("pt_code"));
											calDataParam.setDate("b_ofdate", progWp.getDate("tb_date"));
											calDataParam.setDate("e_ofdate", progWp.getDate("tf_date"));
											BigDecimal calTimes = getWorkTime(calDataParam);
											//按照物料+工序获取所有的检验项目
											DataTable mtrlPrjTable = getMtrlPrjTable(moIpqcDataRow);
											if (mtrlPrjTable.isNotEmpty()) {
												mtrlPrjTable.forEach(mtrlPrjRow -> {
													DataRow ipqcDataByTimeRow = DataRowImpl.create();
													BsUtils.setColumnCodeAndValueFromRow(ipqcDataByTimeRow, moIpqcDataRow,
															new String[] { "org_code", "mo_code", "mtrl_code", "wp_code", "mo_tpwp_id" });
													ipqcDataByTimeRow.setNumeric("t_time", calTimes);
													ipqcDataByTimeRow.setNumeric("ipqc_dpart", mtrlPrjRow.getNumeric("us_ol_range"));
													ipqcDataByTimeRow.setObject("tb_date", progWp.getObject("tb_date"));
													moWpProgMap.put(moIpqcDataRow.getString("mo_code") +
																	moIpqcDataRow.getString("mo_tpwp_id") +
																	mtrlPrjRow.getString("spl_prj_code") +
 																	progWp.getString("wu_code"), ipqcDataByTimeRow);
													// A unit is recorded once per stored item;
													// duplicates are removed before use.
													lsWuList.add(progWp.getString("wu_code"));
												});
												moIpqcDataRow.setString("wu_code", progWp.getString("wu_code"));
												moIpqcDataRow.setString("wu_name", progWp.getString("wu_name"));
												// The row is kept only when the step has at least
												// one plan item, one copy per work unit.
												DataRowImpl newIpqcRow = new DataRowImpl();
												newIpqcRow.addAll(moIpqcDataRow);
												okIpqcList.add(newIpqcRow);
											}
										}
									});
								} else {
										// De-duplicating by mo_tpwp_id leaves a single progress
										// row, because the query already fixed mo_tpwp_id. So only
										// the first run of the step is timed.
										List<DataRowImpl> moProgWpList = moProgWpTable.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
												() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("mo_tpwp_id")))),
												ArrayList::new));
										moProgWpList.forEach(progWp -> {
											if (progWp.existsAndIsEmpty("tf_date")) {
												progWp.setObject("tf_date", masterDaoHelper.getServerDateTime());
											}
											if (progWp.existsAndNotEmpty("tb_date")) {
												DataRow calDataParam = DataRowImpl.create();
												// This branch always uses the production line
												// calendar (obj_type 2, pl_code).
												calDataParam.setInt("obj_type", 2);
												calDataParam.setString("org_code", moIpqcDataRow.getString("org_code"));
												calDataParam.setString("obj_code", moIpqcDataRow.getString("pl_code"));
												calDataParam.setDate("b_ofdate", progWp.getDate("tb_date"));
												calDataParam.setDate("e_ofdate", progWp.getDate("tf_date"));
												BigDecimal calTimes = getWorkTime(calDataParam);
												//按照物料+工序获取所有的检验项目
												DataTable mtrlPrjTable = getMtrlPrjTable(moIpqcDataRow);
												if (mtrlPrjTable.isNotEmpty()) {
													mtrlPrjTable.forEach(mtrlPrjRow -> {
														DataRow ipqcDataByTimeRow = DataRowImpl.create();
														BsUtils.setColumnCodeAndValueFromRow(ipqcDataByTimeRow, moIpqcDataRow,
																new String[] { "org_code", "mo_code", "mtrl_code", "wp_code", "mo_tpwp_id" });
														ipqcDataByTimeRow.setNumeric("t_time", calTimes);
														ipqcDataByTimeRow.setNumeric("ipqc_dpart", mtrlPrjRow.getNumeric("us_ol_range"));
														// The start date comes from the first progress row
														// of the step.
														ipqcDataByTimeRow.setObject("tb_date", moProgWpTable.get(0).getObject("tb_date"));
														moWpProgMap.put(moIpqcDataRow.getString("mo_code") +
																moIpqcDataRow.getString("mo_tpwp_id") +
																mtrlPrjRow.getString("spl_prj_code"), ipqcDataByTimeRow);
														});
														// The routing row is added once per progress row
														// that has plan items. After de-duplication that is
														// at most once.
														okIpqcList.add(moIpqcDataRow);
													}
											}
										});
								}
							}
						}
					}
				});
				// From here on the table holds only rows whose progress qualified. Rows for a unit
				// split are separate copies.
				moProdWpTable.clearRows();
				moProdWpTable.addRows(okIpqcList);
				List<DataRowImpl> mtrlPrjAddClList = new ArrayList<>(16);
				// True in order mode. The plan items are then attached per material without
				// matching steps.
				boolean isMoCl = 1 == qcsp0002.get(params.getString("phase_code"));
				if (moProdWpTable.isNotEmpty()) {
					// Distinct work units that produced a result, used to probe the unit-suffixed
					// keys.
					List<String> wuList = lsWuList.stream().distinct().collect(Collectors.toList());
					// 检验计划
					List<String> mtrlCodeList = moProdWpTable.stream().map(m -> m.getString("mtrl_code")).distinct()
							.collect(Collectors.toList());
					// Active plan items (us_ol y) for every material still in the table.
					String qcMtrlPrjSql = " select global_id,org_code,mtrl_code,seq,spl_prj_code,spl_sch_code,spl_lev,aql,fix_spl_sqty,spl_ac,spl_re,\n" +
										  " spl_tool_code,val_src_type,spl_std,spl_count,wp_code,us_ol_range \n" +
										  " from qc_mtrl_prj \n" +
										  " where org_code=:org_code and mtrl_code in(:mtrl_codes) \n" +
										  " and us_ol=:us_ol";
					DataRow qcMtrlPrjParams = DataRowImpl.create();
					qcMtrlPrjParams.setObject("org_code", orgCode);
					qcMtrlPrjParams.setObject("mtrl_codes", mtrlCodeList);
					qcMtrlPrjParams.setObject("us_ol", "y");
					DataTable qcMtrlPrjTable = masterDaoHelper.select(qcMtrlPrjSql, qcMtrlPrjParams);
					// Whether plan items exist decides the branch: with items they are attached,
					// and with none every remaining row is removed.
					if (qcMtrlPrjTable.isNotEmpty()) {
						if (isMoCl) {
							mtrlPrjAddClList.addAll(qcMtrlPrjTable.getRows());
						} else {
							// 工序+物料
							Map<String, String> qcMtrlPrjMap = new HashMap<>(16);
							// Step mode: items without wp_code apply to the whole material and are
							// always attached. Items bound to a step are indexed by mtrl_code +
							// wp_code for matching against routing rows.
							qcMtrlPrjTable.forEach(mtrlPrjRow -> {
								if (mtrlPrjRow.existsAndNotEmpty("wp_code")) {
									// 与工单进度数据关联,将二级条件的非生产点无效
									qcMtrlPrjMap.put(mtrlPrjRow.getString("mtrl_code") + mtrlPrjRow.getString("wp_code"),
											mtrlPrjRow.getString("mtrl_code"));
								} else {
									mtrlPrjAddClList.add(mtrlPrjRow);
								}
							});
							if (!qcMtrlPrjMap.isEmpty()) {
								// A routing row whose material-plus-step has no bound item is
								// queued for removal by that key. This step is skipped when no
								// item is bound to a step at all.
								moProdWpTable.forEach(moIpqcDataRow -> {
									String key = moIpqcDataRow.getString("mtrl_code") + moIpqcDataRow.getString("wp_code");
									if (StringUtils.isEmpty(qcMtrlPrjMap.get(key))) {
										noNeedList.add(key);
									} else {
										qcMtrlPrjTable.forEach(qcMtrlPrjRow -> {
											boolean isEq = moIpqcDataRow.getString("mtrl_code")
													.equals(qcMtrlPrjRow.getString("mtrl_code"))
													&& moIpqcDataRow.getString("wp_code")
															.equals(qcMtrlPrjRow.getString("wp_code"));
											DataRow qcMtrlDetailRow = qcMtrlRowMap.get(moIpqcDataRow.getString("mtrl_code"));
											// A time item (material ipqc_type 1) with a non-zero
											// range is attached only if the progress loop stored a
											// result under mo_code + mo_tpwp_id + spl_prj_code (+
											// unit). A quantity item (type 2) is attached whenever
											// material and step match. Repeats are removed later
											// by global_id.
											if (isEq && 1 == qcMtrlDetailRow.getInt("ipqc_type") && !NumberUtils.equal(
													qcMtrlPrjRow.getNumeric("us_ol_range"), BigDecimal.ZERO)) {
												StringBuilder progWpKey = new StringBuilder(
														moIpqcDataRow.getString("mo_code"))
																.append(moIpqcDataRow.getString("mo_tpwp_id"))
																.append(qcMtrlPrjRow.getString("spl_prj_code"));
												if ("y".equals(isShowWu)) {
													// With a unit split the item is attached once per
													// unit that has a stored result, so the same item
													// can be added several times before de-duplication.
													wuList.forEach(wuCode -> {
														String keyStr = progWpKey + wuCode;
														if (moWpProgMap.containsKey(keyStr)) {
															mtrlPrjAddClList.add(qcMtrlPrjRow);
														}
													});
												} else {
													if (moWpProgMap.containsKey(progWpKey.toString())) {
														mtrlPrjAddClList.add(qcMtrlPrjRow);
													}
												}
											} else if (isEq && 2 == qcMtrlDetailRow.getInt("ipqc_type")) {
												mtrlPrjAddClList.add(qcMtrlPrjRow);
											}
										});
									}
								});
							}
						}
					} else {
						// mtrlCodeList was built from these same rows, so the filter drops each
						// row and the table ends up empty when no active plan item exists.
						List<DataRowImpl> dataRowList = moProdWpTable.stream().parallel()
								.filter(moRow -> mtrlCodeList.stream()
										.noneMatch(mtrlCode -> Objects.equals(moRow.getObject("mtrl_code"), mtrlCode)))
								.collect(Collectors.toList());
						moProdWpTable.clearRows();
						moProdWpTable.addRows(dataRowList);
					}

					// 清除完全匹配的数据
					if (!noNeedList.isEmpty()) {
						// Removes rows whose mtrl_code + wp_code equals a queued key. Example: key
						// "A10" removes every row of material A at step 10.
						List<DataRowImpl> dataRowList = moProdWpTable.stream().parallel()
								.filter(moRow -> noNeedList.stream()
										.noneMatch(noRow -> Objects.equals(
												moRow.getString("mtrl_code") + moRow.getString("wp_code"), noRow)))
								.collect(Collectors.toList());
						moProdWpTable.clearRows();
						moProdWpTable.addRows(dataRowList);
						noNeedList.clear();
					}
				}
				List<DataRowImpl> okUlList = new ArrayList<>(16);
				// 设置相关数量和时间
				if (moProdWpTable.isNotEmpty()) {
					// Copies the stored figures onto the rows. A row is kept only if its map entry
					// is found, so the rebuild at the end of this block drops unmatched rows.
					moProdWpTable.forEach(qcClIpqcRow -> {
						DataRow qcMtrlRow = qcMtrlRowMap.get(qcClIpqcRow.getString("mtrl_code"));
						qcClIpqcRow.setObject("ipqc_type", qcMtrlRow.getInt("ipqc_type"));
						if (1 == qcsp0002.get(qcClIpqcRow.getString("phase_code"))) {
							DataRow moProgRow = moProgMap.get(qcClIpqcRow.getString("mo_code"));
							if (moProgRow != null) {
								// ol_qpart is the quantity already covered by whole intervals.
								// Example: ipqc_tqty 100 × ol_count 2 = 200.
								if (2 == qcClIpqcRow.getInt("ipqc_type")) {
									qcClIpqcRow.setNumeric("t_qty", moProgRow.getNumeric("t_qty"));
									qcClIpqcRow.setNumeric("ipqc_tqty", moProgRow.getNumeric("ipqc_tqty"));
									qcClIpqcRow.setNumeric("ol_qpart", NumberUtils.multiply(
											moProgRow.getNumeric("ipqc_tqty"), moProgRow.getNumeric("ol_count")));
								} else if (1 == qcClIpqcRow.getInt("ipqc_type")) {
									qcClIpqcRow.setNumeric("t_time", moProgRow.getNumeric("t_time"));
									qcClIpqcRow.setNumeric("ipqc_dpart", moProgRow.getNumeric("ipqc_dpart"));
									// ol_hpart is the time covered by whole intervals. Example:
									// ipqc_dpart 2 × ol_count 3 = 6.
									qcClIpqcRow.setNumeric("ol_hpart", NumberUtils.multiply(
											moProgRow.getNumeric("ipqc_dpart"), moProgRow.getNumeric("ol_count")));
								}
								qcClIpqcRow.setNumeric("ol_count", moProgRow.getNumeric("ol_count"));
								qcClIpqcRow.setObject("tb_date", moProgRow.getObject("tb_date"));
								okUlList.add(qcClIpqcRow);
							}
						} else if (2 == qcsp0002.get(qcClIpqcRow.getString("phase_code"))) {
							if (2 == qcClIpqcRow.getInt("ipqc_type")) {
								// Rebuilds the key exactly as the progress loop did, appending
								// wu_code only when split by work unit.
								String key = qcClIpqcRow.getString("mo_code") + qcClIpqcRow.getString("mo_tpwp_id");
								if ("y".equals(isShowWu)) {
									key += qcClIpqcRow.getString("wu_code");
								}
								DataRow wpIpqcRow = moWpProgMap.get(key);
								if (wpIpqcRow != null) {
									qcClIpqcRow.setNumeric("t_qty", wpIpqcRow.getNumeric("t_qty"));
									qcClIpqcRow.setNumeric("ipqc_tqty", wpIpqcRow.getNumeric("ipqc_tqty"));
									qcClIpqcRow.setNumeric("ol_count", wpIpqcRow.getNumeric("ol_count"));
									qcClIpqcRow.setObject("ol_qpart",
											NumberUtils.multiply(wpIpqcRow.getNumeric("ipqc_tqty"),
													wpIpqcRow.getNumeric("ol_count")));
									qcClIpqcRow.setObject("tb_date", wpIpqcRow.getObject("tb_date"));
									okUlList.add(qcClIpqcRow);
								}
							} else if (1 == qcClIpqcRow.getInt("ipqc_type")) {
								//查询物料对应项目成功的标准
								DataTable mtrlPrjTalbe = getMtrlPrjTable(qcClIpqcRow);
								if (mtrlPrjTalbe.isNotEmpty()) {
										mtrlPrjTalbe.forEach(mtrlPrjRow -> {
										String key = qcClIpqcRow.getString("mo_code") +
													 qcClIpqcRow.getString("mo_tpwp_id") +
													 mtrlPrjRow.getString("spl_prj_code");
										if ("y".equals(isShowWu)) {
											key += qcClIpqcRow.getString("wu_code");
										}
										DataRow wpIpqcRow = moWpProgMap.get(key);
										DataRowImpl newQcClIpqcRow = new DataRowImpl();
 										if (wpIpqcRow != null) {
 											  qcClIpqcRow.setObject("t_time", wpIpqcRow.getNumeric("t_time"));
 											  qcClIpqcRow.setObject("ipqc_dpart", wpIpqcRow.getNumeric("ipqc_dpart"));
												qcClIpqcRow.setObject("tb_date", wpIpqcRow.getObject("tb_date"));
												// An item is dropped when its range is zero or
												// longer than the measured time. Example: t_time 3.2
												// with item ranges 2 and 4 keeps only the range-2
												// copy.
												boolean isRm = NumberUtils.equal(qcClIpqcRow.getNumeric("ipqc_dpart"), BigDecimal.ZERO) ||
															   NumberUtils.less(qcClIpqcRow.getNumeric("t_time"), qcClIpqcRow.getNumeric("ipqc_dpart"));
												if (!isRm) {
													newQcClIpqcRow.addAll(qcClIpqcRow);
													okUlList.add(newQcClIpqcRow);
												}
											 }
										});
									}
								}
						}
					});
					moProdWpTable.clearRows();
					moProdWpTable.addRows(okUlList);
				}

				// An explicit Iterator is used so rows can be removed while the table is walked.
				Iterator<DataRowImpl> usOlRangeFilter = moProdWpTable.getRows().iterator();
				while (usOlRangeFilter.hasNext()) {
					DataRow qcCliIpqcRow = usOlRangeFilter.next();
					if (1 == qcCliIpqcRow.getInt("ipqc_type")) {
						DataRow tempRow = qcCliIpqcRow;
						// In order mode us_ol_range still holds the 0.0 placeholder from the
						// query, so it is replaced by ipqc_dpart.
						if (1 == qcsp0002.get(tempRow.getString("phase_code"))) {
							boolean isTr = NumberUtils.equal(BigDecimal.ZERO, tempRow.getNumeric("us_ol_range")) ||
										   NumberUtils.lessEqual(tempRow.getNumeric("us_ol_range"), tempRow.getNumeric("ipqc_dpart"));
							if (isTr) {
									tempRow.setNumeric("us_ol_range", tempRow.getNumeric("ipqc_dpart"));
							}
						}
						 // In step mode the range becomes the row's ipqc_dpart, and getUsOlRange
						 // decides the covered time. An empty result means the range is not
						 // shorter than the measured time, and the row is removed.
						 if (tempRow.existsAndNotEmpty("ipqc_dpart")
								 && 2 == qcsp0002.get(tempRow.getString("phase_code"))) {
							 tempRow.setNumeric("us_ol_range", tempRow.getNumeric("ipqc_dpart"));
							 //获取工序+物料下对应项目的巡检频率...
							 Map<String, BigDecimal> usOlRangeMap = getUsOlRange(tempRow, qcsp0002);
							 if (usOlRangeMap.isEmpty()) {
								 usOlRangeFilter.remove();
							 } else {
								 for (Map.Entry<String, BigDecimal> entry : usOlRangeMap.entrySet()) {
									 if (StringUtils.isBlank(entry.getKey())) {
										 usOlRangeFilter.remove();
									 }
									 // ol_hpart is the measured time rounded down to a multiple of
									 // the range, and ol_count is that time divided by ipqc_dpart.
									 // Example: t_time 7.5, ipqc_dpart 2 gives ol_hpart 6.00 and
									 // ol_count 3.
									 qcCliIpqcRow.setObject("ol_hpart", entry.getValue());
									 qcCliIpqcRow.setNumeric("ol_count",
											 NumberUtils.divide(entry.getValue(), tempRow.getNumeric("ipqc_dpart")));
								 }
							}
						}
					} else if (2 == qcCliIpqcRow.getInt("ipqc_type")) {
						// Quantity rows are recomputed from t_qty: ol_qpart is the largest
						// multiple of ipqc_tqty not above t_qty. Example: 250 and 100 give
						// ol_qpart 200 and ol_count 2.
						BigDecimal tQty = qcCliIpqcRow.getNumeric("t_qty");
						BigDecimal ipqcTqty = qcCliIpqcRow.getNumeric("ipqc_tqty");
						// 计算巡检点
						qcCliIpqcRow.setNumeric("ol_qpart", getQtyRange(tQty, ipqcTqty));
						qcCliIpqcRow.setNumeric("ol_count", NumberUtils.divide(tQty, ipqcTqty, 0, RoundingMode.DOWN));
					}
				}
				// Same test as isMoCl. Order mode keeps one row per material, the first in table
				// order.
				boolean isMo = 1 == qcsp0002.get(params.getString("phase_code"));
				if (isMo) {
					List<DataRowImpl> dataRowList = moProdWpTable.stream()
							.collect(Collectors.collectingAndThen(Collectors.toCollection(
									() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("mtrl_code")))),
									ArrayList::new));
					moProdWpTable.clearRows();
					moProdWpTable.addRows(dataRowList);
				} else {
					if (moProdWpTable.isNotEmpty()) {
						// Step mode keeps only rows whose wp_code is in the order's routing. The
						// rows are reordered to follow the grouped query's order, and a row
						// matches at most one group because wp_code is unique per group.
						String sql = "select wp_code from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code group by wp_code ";
						DataRow moTpWpParam = DataRowImpl.create();
						BsUtils.setColumnCodeAndValueFromRow(moTpWpParam, params, new String[] { "org_code", "mo_code" });
						DataTable moTpWpTab = masterDaoHelper.select(sql, moTpWpParam);
						if (moTpWpTab.isNotEmpty() && moProdWpTable.isNotEmpty()) {
							List<DataRowImpl> newProdWpList = new ArrayList<>(16);
							moTpWpTab.forEach(tpWpRow -> {
								moProdWpTable.forEach(prodRow -> {
									if (tpWpRow.getString("wp_code").equals(prodRow.getString("wp_code"))) {
										newProdWpList.add(prodRow);
									}
								});
							});
							moProdWpTable.clearRows();
							moProdWpTable.addRows(newProdWpList);
						}
					}
				}
				// Plan items are de-duplicated by global_id, keeping the first occurrence. An
				// empty list is still returned so the client always gets the key once rows reached
				// this point.
				if (!mtrlPrjAddClList.isEmpty()) {
					List<DataRowImpl> prjList = mtrlPrjAddClList;
					List<DataRowImpl> mtrlPrjList = prjList.stream().collect(Collectors.collectingAndThen(
											        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("global_id")))),
											      ArrayList::new));
					result.setObject("mtrl_prj_list", mtrlPrjList);
				} else {
					result.setObject("mtrl_prj_list", new ArrayList<>(16));
				}
				// Tells getClCodeIpqcList whether to match existing documents by step ("n") or
				// across the whole order ("y").
				params.setString("is_mo", isMo ? "y" : "n");
				// 获取列表头部中的检验单号数据
				List<DataRowImpl> newMoProdWpList = getClCodeIpqcList(moProdWpTable.getRows(), params);
				if (!newMoProdWpList.isEmpty()) {
					newMoProdWpList.forEach(dataRow -> {
						if (dataRow.existsAndNotEmpty("t_time") &&
								!NumberUtils.equal(BigDecimal.ZERO, dataRow.getNumeric("t_time"))) {
							// t_time is in hours and is converted to whole seconds, rounded down,
							// for display. Example: 1.5 hours gives 5400 seconds.
							String formtTime = BsUtils.convertToHourMinutesSecond(Long
									.parseLong(NumberUtils.multiply(dataRow.getNumeric("t_time"), 3600,
											0, RoundingMode.DOWN).toString()));
							dataRow.setObject("t_time_str", formtTime);
						} else {
							dataRow.setNull(new String[] { "t_time", "t_time_str" });
						}
						// Zero figures are blanked so the client shows empty cells. Time rows
						// blank zero quantity fields. All other rows blank missing or zero
						// ol_hpart, ol_qpart, ipqc_dpart and ipqc_tqty.
						if (dataRow.getInt("ipqc_type") == 1) {
							// 0值置空
							if (dataRow.existsAndNotEmpty("ol_qpart")
									&& NumberUtils.equal(BigDecimal.ZERO, dataRow.getNumeric("ol_qpart"))) {
								dataRow.setNull("ol_qpart");
							}
							if (dataRow.existsAndNotEmpty("ipqc_tqty")
									&& NumberUtils.equal(BigDecimal.ZERO, dataRow.getNumeric("ipqc_tqty"))) {
								dataRow.setNull("ipqc_tqty");
							}
						} else {
							boolean tr = dataRow.notExists("ol_hpart") ||
										(dataRow.existsAndNotEmpty("ol_hpart")
											&& NumberUtils.equal(BigDecimal.ZERO, dataRow.getNumeric("ol_hpart")));
							if (tr) {
								dataRow.setNull("ol_hpart");
							}
							tr = dataRow.notExists("ol_qpart") ||
								(dataRow.existsAndNotEmpty("ol_qpart")
								&& NumberUtils.equal(BigDecimal.ZERO, dataRow.getNumeric("ol_qpart")));
							if (tr) {
								dataRow.setNull("ol_qpart");
							}
							tr = dataRow.notExists("ipqc_dpart") ||
								(dataRow.existsAndNotEmpty("ipqc_dpart") &&
								NumberUtils.equal(BigDecimal.ZERO, dataRow.getNumeric("ipqc_dpart")));
							if (tr) {
								dataRow.setNull("ipqc_dpart");
							}
							tr = dataRow.notExists("ipqc_tqty") ||
								 (dataRow.existsAndNotEmpty("ipqc_tqty") &&
								 NumberUtils.equal(BigDecimal.ZERO, dataRow.getNumeric("ipqc_tqty")));
							if (tr) {
								dataRow.setNull("ipqc_tqty");
							}
						}
					});
				}
				moProdWpTable.clearRows();
				moProdWpTable.addRows(newMoProdWpList);
			}
		}
		// The table is returned even when empty. mtrl_prj_list is set only when rows survived the
		// material filter.
		result.setObject("mo_prod_wp_table", moProdWpTable);
		return result;
	}


	/**
	 * 选择检验单号获取工序
	 *
	 */
	public void getCurClCodeShowInfo(DataRow params) {
		// Switches the selected document shown on the client. Nothing changes when the first row
		// of wp_ipqc_table already carries the requested cl_code. Otherwise the header list is
		// rebuilt, and the matching row replaces the selected row, carrying its 1-based position
		// as rownum. If no row matches, the table is left as it was.
		DataTable selectClTable = params.getObject("wp_ipqc_table", DataTable.class);
		DataRow selectClDtRow = selectClTable.get(0);
		if (selectClDtRow.getString("cl_code").equals(params.getString("cl_code"))) {
			return;
		} else {
			DataRow resultRow = getQcClIpQcTable(params);
			DataTable dataTable = resultRow.getObject("mo_prod_wp_table", DataTable.class);
			// Example: a match on the third listed row stores rownum "3".
			int rownum = 1;
			for (DataRowImpl row : dataTable.getRows()) {
				if (!row.getString("cl_code").equals(params.getString("cl_code"))) {
					rownum++;
				} else {
					params.setString("cl_code", row.getString("cl_code"));
					selectClTable.remove(0);
					row.setString("rownum", String.valueOf(rownum));
					selectClTable.add(row);
					break;
				}
			}
		}
	}

	/**
	 * 新增OQA信息
	 *
	 */
	@MasterTransactional
	public DataRow addIqpcByWpOrMo(final DataRow params) {
		// Requires org_code, mtrl_code, wp_code and mo_code. The material's qc_mtrl ipqc_type
		// decides whether time fields (ol_hpart, ipqc_dpart) or quantity fields (ol_qpart,
		// ipqc_tqty) are stored. In the quantity case the interval is always taken from qc_mtrl,
		// not from the caller.
		checkHelper.checkParams(params,new String[]{"org_code","mtrl_code","wp_code","mo_code"},3);
		String orgCode = params.getString("org_code");
		String mtrlCode = params.getString("mtrl_code");
		DataRow qcMtrlParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(qcMtrlParams, params, new String[]{"org_code", "mtrl_code"});
		DataRow qcMtrlRow = checkHelper.checkData("qc_mtrl", qcMtrlParams, 1);
		DataRow addQcClDataRow = DataRowImpl.create();
		addQcClDataRow.setObject("org_code", params.getString("org_code"));
		// 1:时间;2:数量
		addQcClDataRow.setObject("ipqc_type", qcMtrlRow.getInt("ipqc_type"));
		if (1 == qcMtrlRow.getInt("ipqc_type")) {
			params.setObject("ipqc_dpart", params.getNumeric("ipqc_dpart"));
			addQcClDataRow.setObject("ol_hpart", params.getObject("ol_hpart"));
			addQcClDataRow.setObject("ipqc_dpart", params.getObject("ipqc_dpart"));
		} else if (2 == qcMtrlRow.getInt("ipqc_type")) {
			params.setObject("ipqc_tqty", qcMtrlRow.getNumeric("ipqc_tqty"));
			addQcClDataRow.setObject("ol_qpart", params.getObject("ol_qpart"));
			addQcClDataRow.setObject("ipqc_tqty", params.getObject("ipqc_tqty"));
		}
		// 获取工单对应信息
		DataRow moRow = checkHelper.checkData("bs_mo", params, 1);

		DataRow codeParams = new DataRowImpl();
		codeParams.setString("dn_rule_code", "QC_CL_CODE");
		codeParams.setString("org_code", orgCode);
		// The document number comes from the QC_CL_CODE numbering rule of the organization.
		String clCode = bsService.createCode(codeParams);

		addQcClDataRow.setObject("cl_code", clCode);
		addQcClDataRow.setObject("mtrl_code", mtrlCode);
		// cl_stat 1 and lau_type 6 are the values getClCodeIpqcList selects as pending documents
		// of this kind, and checkStepSelectWp accepts cl_stat 1 or 2.
		addQcClDataRow.setObject("cl_stat", 1);
		// 重检
		addQcClDataRow.setObject("is_sts_qc", "n");
		addQcClDataRow.setObject("tspl_ctrl", 2);
		// 检验类型
		addQcClDataRow.setObject("lau_type", 6);

		// sd_date is set again further down, and the later value is the one inserted.
		addQcClDataRow.setObject("sd_date", masterDaoHelper.getServerDateTime());

		addQcClDataRow.setObject("is_sts_qc", "n");
		// 是否加急
		addQcClDataRow.setObject("is_urgent", "n");
		// mrb
		addQcClDataRow.setObject("is_mrb", "n");

		addQcClDataRow.setObject("mo_code", params.getString("mo_code"));
		addQcClDataRow.setObject("ol_count", params.getObject("ol_count"));
		// 物料对应项目
		List<DataRowImpl> mtrlPrjList = (List<DataRowImpl>) params.getObject("mtrl_prj_list", List.class);
		// 生产点操作
		if (2 == params.getInt("op_type")) {
			addQcClDataRow.setString("sd_wp_code", params.getString("wp_code"));
			addQcClDataRow.setString("qc_wp_code", params.getString("wp_code"));
			if (params.existsAndNotEmpty("wu_code")) {
				addQcClDataRow.setString("wu_code", params.getString("wu_code"));
			}
			mtrlPrjList = mtrlPrjList.stream().filter(mtrlPrjRow -> {
				return mtrlPrjRow.notExistsOrIsEmpty("wp_code") ||
					   Objects.equals(mtrlPrjRow.getString("wp_code"), params.getString("wp_code"));
			}).collect(Collectors.toList());
			if (1 == qcMtrlRow.getInt("ipqc_type") && !mtrlPrjList.isEmpty()) {
				BigDecimal ipqcDpart = params.getNumeric("ipqc_dpart");
				mtrlPrjList = mtrlPrjList.stream().filter(mtrlPrjRow -> {
					return (mtrlPrjRow.notExistsOrIsEmpty("wp_code")
							&& NumberUtils.lessEqual(mtrlPrjRow.getNumeric("us_ol_range"), ipqcDpart)) ||
						   (mtrlPrjRow.existsAndNotEmpty("wp_code") &&
						    NumberUtils.equal(mtrlPrjRow.getNumeric("us_ol_range"), ipqcDpart));
				}).collect(Collectors.toList());
			}
		}
		// qcPrjs is the same table stored on the document row, so the changes below also reach the
		// qc_cl_prj insert.
		DataTable mtrlPrjTable = new DataTable();
		mtrlPrjTable.addRows(mtrlPrjList);
		addQcClDataRow.setObject("qc_cl_prj", mtrlPrjTable);
		DataTable qcPrjs = addQcClDataRow.getObject("qc_cl_prj", DataTable.class);
		if (qcPrjs.isNotEmpty()) {
			for (int i = 0; i < qcPrjs.size(); i++) {
				DataRow d = qcPrjs.get(i);
				// Each line is linked to the new document number.
				d.setString("cl_code", clCode);
				if (2 == params.getInt("op_type") && d.existsAndNotEmpty("wp_code")) {
					String paramWp = params.existsAndNotEmpty("wp_code") ? params.getString("wp_code") : "";
					if (!d.getString("wp_code").equals(paramWp)) {
						qcPrjs.remove(d);
					}
				}
			}
		}

		// 检验结果:; 0:初始状态;1:合格;2:不合格
		addQcClDataRow.setObject("cl_rs", 0);
		// 收货类型
		addQcClDataRow.setObject("mg_type", 1);
		// 被检数量
		if (params.existsAndNotEmpty("t_qty")) {
			addQcClDataRow.setObject("sd_mqty", params.getObject("t_qty"));
		} else {
			addQcClDataRow.setObject("sd_mqty", BigDecimal.ONE);
		}
		addQcClDataRow.setObject("sup_code", moRow.getObject("sup_code"));
		addQcClDataRow.setObject("cust_code", moRow.getObject("cust_code"));
		addQcClDataRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
		addQcClDataRow.setObject("pack_cnt", BigDecimal.ZERO);
		addQcClDataRow.setObject("is_audit", "n");
		addQcClDataRow.setObject("sd_user", requestHelper.getUser().getUserCode());
		addQcClDataRow.setObject("sd_date", masterDaoHelper.getServerDateTime());
		if (params.existsAndNotEmpty("pl_code")) {
			addQcClDataRow.setObject("pl_code", params.getObject("pl_code"));
		}
		// 单据插入
		masterDaoHelper.insertTable("qc_cl", addQcClDataRow);
		// 项目检验明细插入
		masterDaoHelper.insertTable("qc_cl_prj", qcPrjs);
		return addQcClDataRow;
	}

	/**
	 * OQA新增检验步骤1:选择工单
	 *
	 */
	public void checkStepSelectMoCode(final DataRow params) {
		// First entry step: validates the organization, phase and order; with a line code, the
		// line too, and the order is then looked up on that line. In step mode (qcsp0002 = 2) the
		// product must have active plan items bound to steps, and at least one of those steps must
		// be in the order's routing. Otherwise a BusinessException with a formatted message is
		// raised.
		checkHelper.checkParams(params, new String[] { "org_code", "phase_code", "mo_code" }, 3);
		// 校验组织代码
		checkHelper.checkData("ims_org", params, 9);
		// 校验业务阶段
		DataRow checkPhaseParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(checkPhaseParams, params, new String[] { "org_code", "phase_code" });
		checkHelper.checkData("bs_phase", checkPhaseParams, 2057);
		// 校验工单
		DataRow checkMoParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params,
				new String[] { "org_code", "phase_code", "mo_code" });
		checkMoParams.setObject("column_code", "us_ol");
		// Passed to checkHelper.checkData as filters on the order lookup.
		checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 3));
		boolean isPlTr = params.existsAndNotEmpty("pl_code");
		// 获取工单对应信息
		DataRow moRow = DataRowImpl.create();
		if (isPlTr) {
			//校验线体
			DataRow checkPlParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(checkPlParams, params,
					new String[] { "org_code", "phase_code", "pl_code" });
			checkHelper.checkData("bs_pl", checkPlParams, 22537);
			//根据线体查询工单，工单能找到
			checkMoParams.setString("pl_code", params.getString("pl_code"));
			moRow = checkHelper.checkData("bs_mo", checkMoParams, 4300355617L);
		} else {
			//如果线体为空
			moRow = checkHelper.checkData("bs_mo", checkMoParams, 4299307041L);
		}
		// 获取工序+物料参数
		int sp = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"), "qcsp0002",
				true);
		// 待处理生产点 2:工序+物料
		if (2 == sp) {
			String sql = "select 1 from qc_mtrl_prj " +
						 " where org_code = :org_code and mtrl_code = :mtrl_code and us_ol = :us_ol and wp_code is not null ";
			DataRow mtrlPrjParam = DataRowImpl.create();
			mtrlPrjParam.setObject("org_code", moRow.getObject("org_code"));
			mtrlPrjParam.setObject("mtrl_code", moRow.getObject("prod_code"));
			mtrlPrjParam.setObject("us_ol", "y");
			DataTable mtrlPrjTable = masterDaoHelper.select(sql, mtrlPrjParam);
			// Empty result: no active item of the product is bound to a step.
			if (!mtrlPrjTable.isNotEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0453", moRow.getObject("prod_code")));
			}
			List<String> wpCods = new ArrayList<>(16);
			mtrlPrjTable.forEach(mtrlPrjRow -> {
				// Skips blank step codes too, which the SQL null test does not exclude.
				if (mtrlPrjRow.existsAndNotEmpty("wp_code")) {
					wpCods.add(mtrlPrjRow.getString("wp_code"));
				}
			});
			if (wpCods.size() > 0) {
				String tpwpSql = "select wp_code from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code in(:wp_codes) group by wp_code ";
				DataRow moTpWpParam = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(moTpWpParam, params, new String[] { "org_code", "mo_code" });
				moTpWpParam.setObject("wp_codes", wpCods);
				if (!masterDaoHelper.hasData(tpwpSql, moTpWpParam)) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0470", moRow.getObject("prod_code"), moRow.getObject("mo_code")));
				}
			}
		}
	}

	/**
	 * OQA新增检验步骤1:校验工序
	 *
	 */
	public void checkStepSelectWp(final DataRow params) {
		// 获取oqa检验单明细
		DataRow result = getQcClIpQcTable(params);
		// Second step: recomputes the header list and fails when nothing is due. The document
		// number comes from cl_code, or else from the first row of wp_ipqc_table, which must carry
		// one. The document must be in cl_stat 1 or 2. Its step, current result and material are
		// then copied into params for the item and save steps.
		DataTable ipqcTable = result.getObject("mo_prod_wp_table", DataTable.class);
		if (ipqcTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		} else {
			String clCode = "";
			//校验输入的工序生成检验单
			if (params.existsAndNotEmpty("cl_code")) {
				clCode = params.getString("cl_code");
			} else {
				DataTable selectCheckDtTable = params.getObject("wp_ipqc_table", DataTable.class);
				DataRow selectDtRow = selectCheckDtTable.get(0);
				if (selectDtRow.notExistsOrIsNull("cl_code")) {
					throw new BusinessException(messageHelper.get("qc.msg.0227"));
				}
				clCode = selectDtRow.getString("cl_code");
			}
			DataRow clParams = DataRowImpl.create();
			clParams.setObject("_stat_values_in_cl_stat", Arrays.asList(1, 2));
			//检验单号
			clParams.setObject("cl_code", clCode);
			clParams.setObject("org_code", params.getObject("org_code"));
			DataRow clRow = checkHelper.checkData("qc_cl", clParams, 33L);
			//获取检验单对应的物料
			DataRow bsMtrlParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(bsMtrlParams, clRow, new String[] {"org_code", "mtrl_code"});
			// mtrl_code and mtrl_name written to params come from this qc_cl row.
			DataRow bsMtrlRow = checkHelper.checkData("qc_cl", clParams, 1);
			if (clRow.existsAndNotEmpty("qc_wp_code")) {
				//如果对应生产点存在，查询生产点信息
				DataRow bsWpParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(bsWpParams, clRow, new String[] {"org_code"});
				// 存在生产点需要校验生产点
				bsWpParams.setString("wp_code", clRow.getString("qc_wp_code"));
				DataRow bsWpRow = checkHelper.checkData("bs_wp", bsWpParams, 1);
				// wp_code and wp_name are overwritten only when the document is bound to a step;
				// otherwise the caller's values remain.
				params.setString("wp_code", bsWpRow.getString("wp_code"));
				params.setString("wp_name", bsWpRow.getString("wp_name"));
			}
			params.setString("cl_code", clCode);
			// A result already in params is kept, so item results recorded earlier are not reset
			// by re-running this step.
			if (params.notExistsOrIsEmpty("cl_rs")) {
				params.setObject("cl_rs", clRow.getInt("cl_rs"));
			}
			params.setObject("qc_wp_code", clRow.getObject("qc_wp_code"));
			params.setString("mtrl_code", bsMtrlRow.getString("mtrl_code"));
			params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
		}
	}

	/**
	 * 扫描标签拆条码
	 *
	 */
	public void checkStepScanLb(final DataRow params) {
		// Adds a scanned label to lb_codes_list, which travels in params between client calls. The
		// scan is turned into an lpn first. With MES enabled, the label must belong to the order,
		// must have passed the document's step, and must not sit on any unaudited document, and
		// its quantity is taken from lb_qty. A label already in the list is rejected last.
		String orgCode = params.getString("org_code");
		DataRow strategyDataRow =  DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);//组织
        strategyDataRow.setString("lpn_qrcode", params.getString("lb_code" ));
        String  lpn = bsIdQrcodeService.getLpn(strategyDataRow);//拆条码
		// The raw scan in lb_code is replaced by the lpn so the MES queries below look up the
		// stored code.
		params.setObject("lb_code",lpn);

		DataTable lbTable = new DataTable();

		//获取原本保存在页面table上的lb
		if (params.existsAndNotEmpty("lb_codes_list")) {
			lbTable = params.getObject("lb_codes_list", DataTable.class);
		}

		DataRowImpl lbRow = new DataRowImpl();
		BsUtils.setColumnCodeAndValueFromRow(lbRow, params, new String[] {"org_code", "cl_code"});
		// 流水号
		lbRow.setObject("seq", lbTable.size() + 1);
		lbRow.setObject("lpn", lpn);
		// Without MES both quantities stay 1.
		lbRow.setObject("init_lqty", BigDecimal.ONE);
		lbRow.setObject("lpn_qty", BigDecimal.ONE);

		boolean enableMes = grantHelper.enableMes();
		if (enableMes) {
			DataRow commonParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(commonParams, params, new String[] {"org_code", "mo_code", "lb_code"});
			DataRow moLbRow = checkHelper.checkData("mes_mo_lb", commonParams, 0);
			//如果为null 则工单一致性异常
			if (moLbRow == null) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0463", commonParams.getString("lb_code"), commonParams.getString("mo_code")));
			}
			commonParams.clear();
			BsUtils.setColumnCodeAndValueFromRow(commonParams, params, new String[] {"org_code", "cl_code"});
			//获取当前选择的工序，判断是否一致
			DataRow clRow = checkHelper.checkData("qc_cl", commonParams, 1);
			//判断lb是否在选择的工序
			if (clRow.existsAndNotEmpty("qc_wp_code")) {
				String sql = " select 1 from mes_mo_lbwp l " +
						     " left join bs_mo_tpwp t on l.org_code = t.org_code and l.mo_code = t.mo_code and l.mo_tpwp_id = t.mo_tpwp_id" +
						     " where t.org_code=:org_code and t.mo_code =:mo_code  and t.wp_code = :wp_code " +
						     " and l.lb_code =:lb_code ";
				DataRow lbwpParams = DataRowImpl.create();
				// wp_code is overwritten with the document's step, so the label must have passed
				// the step the document was created for.
				BsUtils.setColumnCodeAndValueFromRow(lbwpParams, params, new String[] {"org_code", "mo_code", "wp_code", "lb_code"});
				lbwpParams.setObject("wp_code", clRow.getObject("qc_wp_code"));
				if (!masterDaoHelper.hasData(sql, lbwpParams)) {
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0464", lbwpParams.getString("lb_code"), lbwpParams.getString("wp_code")));
				}
			}

			// Looks for the lpn on any unaudited document of the organization; no document is
			// excluded, so the current one counts too.
			String checkSql = "select qc_cl.cl_code from qc_cl_lpn\n " +
							  "left join qc_cl  on qc_cl_lpn.org_code = qc_cl.org_code\n" +
							  " and qc_cl_lpn.cl_code = qc_cl.cl_code\n" +
							  " where qc_cl.org_code=:org_code\n" +
							  " and qc_cl.is_audit=:is_audit\n" +
							  " and qc_cl_lpn.lpn=:lb_code\n";
			DataRow chekParams = DataRowImpl.create();
			chekParams.setObject("org_code", params.getObject("org_code"));
			chekParams.setObject("is_audit", "n");
			chekParams.setObject("lb_code", params.getObject("lb_code"));
			DataRow checkRow = masterDaoHelper.selectOne(checkSql, chekParams);
			if (checkRow != null) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0466", params.getString("lb_code"), checkRow.getString("cl_code")));
			}
			lbRow.setObject("init_lqty", moLbRow.getObject("lb_qty"));
			lbRow.setObject("lpn_qty", moLbRow.getObject("lb_qty"));
		}


		// The duplicate check compares the lpn and runs after the MES lookups.
		for (DataRow codeRow : lbTable.getRows()) {
			if (Objects.equals(codeRow.getString("lpn"),lpn)) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0467",lpn));
			}
		}
		lbTable.add(lbRow);
		params.setObject("lb_codes_list",lbTable);

	}


	/**
	 * 保存前lb检验
	 * @param params
	 */
	public void befSaveLbCheck(final DataRow params){
		// Repeats the three MES label checks of the scan step for one lb_code at save time: label
		// belongs to the order, label passed the document's step, and label not on another
		// unaudited document. params needs org_code, mo_code, cl_code and lb_code.
		DataRow commonParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(commonParams, params, new String[] {"org_code", "mo_code", "lb_code"});
		DataRow moLbRow = checkHelper.checkData("mes_mo_lb", commonParams, 0);
		//如果为null 则工单一致性异常
		if (moLbRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0463", commonParams.getString("lb_code"), commonParams.getString("mo_code")));
		}
		commonParams.clear();
		BsUtils.setColumnCodeAndValueFromRow(commonParams, params, new String[] {"org_code", "cl_code"});
		//获取当前选择的工序，判断是否一致
		DataRow clRow = checkHelper.checkData("qc_cl", commonParams, 1);
		//判断lb是否在选择的工序
		if (clRow.existsAndNotEmpty("qc_wp_code")) {
			String sql = " select 1 from mes_mo_lbwp l " +
					" left join bs_mo_tpwp t on l.org_code = t.org_code and l.mo_code = t.mo_code and l.mo_tpwp_id = t.mo_tpwp_id" +
					" where t.org_code=:org_code and t.mo_code =:mo_code  and t.wp_code = :wp_code " +
					" and l.lb_code =:lb_code ";
			DataRow lbwpParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(lbwpParams, params, new String[] {"org_code", "mo_code", "wp_code", "lb_code"});
			lbwpParams.setObject("wp_code", clRow.getObject("qc_wp_code"));
			if (!masterDaoHelper.hasData(sql, lbwpParams)) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0464", lbwpParams.getString("lb_code"), lbwpParams.getString("wp_code")));
			}
		}

		String checkSql = "select qc_cl.cl_code from qc_cl_lpn\n " +
				"left join qc_cl  on qc_cl_lpn.org_code = qc_cl.org_code\n" +
				" and qc_cl_lpn.cl_code = qc_cl.cl_code\n" +
				" where qc_cl.org_code=:org_code\n" +
				" and qc_cl.is_audit=:is_audit\n" +
				" and qc_cl_lpn.lpn=:lb_code\n";
		DataRow chekParams = DataRowImpl.create();
		chekParams.setObject("org_code", params.getObject("org_code"));
		chekParams.setObject("is_audit", "n");
		chekParams.setObject("lb_code", params.getObject("lb_code"));
		DataRow checkRow = masterDaoHelper.selectOne(checkSql, chekParams);
		if (checkRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0466", params.getString("lb_code"), checkRow.getString("cl_code")));
		}
	}





	/**
	 * 获取OQA检验单明细表
	 *
	 */
	public DataTable getQcClPrjTable(DataRow params) {
		// Reads the document's item lines with the item names. No lines raises qc.msg.0231. The
		// step methods call this repeatedly, and each call runs the query again.
		checkHelper.checkDataRow(params, new String[] { "org_code", "cl_code" }, 3);
		DataRow selectParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(selectParam, params, new String[] { "org_code", "cl_code" });
		String sql = " select a.global_id, a.org_code, a.cl_code, a.seq, a.spl_prj_code, a.spl_sch_code, a.spl_lev, a.aql,\n"
				+ " a.spl_sqty, a.spl_ac, a.spl_re, a.spl_tool_code, a.val_src_type, a.spl_std, a.spl_count,\n"
				+ " a.qc_value, a.spl_ngqty, a.spl_item_rs, a.sub_mtrl_code,b.spl_prj_name \n"
				+ " from qc_cl_prj a \n"
				+ " left join bs_spl_prj b on a.spl_prj_code =b.spl_prj_code and a.org_code = b.org_code \n"
				+ " where a.org_code=:org_code and a.cl_code=:cl_code";

		DataTable dataTable = masterDaoHelper.select(sql, selectParam);

		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0231",
					selectParam.getString("cl_code")));
		}
		return dataTable;
	}

	/**
	 * OQA新增检验步骤2:获取检验项目列表
	 *
	 */
	public void checkStepFor(DataRow params) {

		// Records a pass/fail result (spl_item_rs) for the next unchecked item in check_list, then
		// recomputes cl_rs. When every item has a result and ipqc_cl_prj is not "y", it raises
		// ClientConfirmException keyed ipqc_cl_prj with the summary message.
		DataTable dsMtrlChkItem = getQcClPrjTable(params);

		DataTable checkList = new DataTable();
		if (params.exists("check_list")) {

			checkList = params.getObject("check_list", DataTable.class);

			// 去除checkList中该项目，添加多条时可出现此情况
			DataRow checkSuccRow = checkList.stream().filter(checkRow -> {
				return Objects.equals(checkRow.getString("spl_prj_code"),
						params.getString("next_check_prj_code"));
			}).findFirst().orElse(null);
			if (checkSuccRow != null) {
				checkList.remove(checkSuccRow);
			}
		}
		// 计量属性结果文件集合,初始NEW一个空集合
		if (params.notExists("sum_atts_list")) {
			params.setObject("sum_atts_list", new DataTable());
		}
		String splPrjGlobalId;
		// Only when items remain unchecked is a new result added. When all are done, attachments
		// are tagged with an empty item id.
		if (checkList.size() != dsMtrlChkItem.size()) {
			// The next item is the first line, in query order, whose seq is not yet in check_list.
			DataRow curRow = getNextPrjRow(params);
			DataRowImpl row = (DataRowImpl) DataRowImpl.create();
			row.setString("spl_prj_code", curRow.getString("spl_prj_code"));
			row.setString("spl_prj_name", curRow.getString("spl_prj_name"));
			row.setInt("spl_item_rs", params.getInt("spl_item_rs"));
			row.setObject("org_code", curRow.getString("org_code"));
			row.setObject("seq", curRow.getObject("seq"));
			if (params.existsAndNotEmpty("qc_wp_code")) {
				row.setObject("wp_code", params.getObject("qc_wp_code"));
				row.setObject("wp_name", params.getObject("wp_name"));
			}
			row.setObject("cl_code", curRow.getString("cl_code"));
			row.setObject("spl_std", curRow.getString("spl_std"));
			row.setObject("val_src_type", curRow.getString("val_src_type"));
			// 页面展示结果使用
			checkList.add(row);

			splPrjGlobalId = curRow.getString("global_id");

			// 按項目檢驗新增
			params.setObject("check_list", checkList);
		} else {
			splPrjGlobalId = "";
		}

		// 按單檢驗在界面更新
		boolean isAdd = params.notExistsOrIsEmpty("ipqc_cl_prj")
				|| "n".equals(params.getString("ipqc_cl_prj"));
		// 该检验项目所有结果文件添加到sum_atts_list中
		if (params.existsAndNotEmpty("ims_atts") && isAdd) {

			DataTable atts = params.getObject("ims_atts", DataTable.class);
			// Only attachments without an item id belong to the item just recorded. Earlier ones
			// keep their id and are not added again.
			List<DataRowImpl> curAttList = atts.stream()
					.filter(attRow -> attRow.notExistsOrIsEmpty("prj_global_id"))
					.collect(Collectors.toList());

			if (!curAttList.isEmpty()) {
				curAttList.forEach(curAttr -> {
					curAttr.setString("prj_global_id", splPrjGlobalId);
				});
				params.getObject("sum_atts_list", DataTable.class).addRows(curAttList);
			}
		}

		// A single failed item fails the document. Example: results 1, 2, 1 give cl_rs 2; all 1
		// gives cl_rs 1.
		boolean isNg = checkList.stream().anyMatch(checkRow -> {
			return checkRow.getInt("spl_item_rs") == 2;
		});

		int clRs = isNg ? 2 : 1;
		// 提示信息多一个检验结果
		String confirmMsg = messageHelper.getAsFormat("qc.msg.0228", params.getString("cl_code"),
				columnMapHelper.getColumnValueName("cl_rs", clRs));
		// Written on every call, so the value save reads always reflects the current list.
		params.setObject("cl_rs", clRs); // 初始检验结果更新
		// 检验项目全部检验完成
		boolean isTr = checkList.size() == dsMtrlChkItem.size() && (params.notExistsOrIsEmpty("ipqc_cl_prj") || "n".equals(params.getString("ipqc_cl_prj")));
		// 按單檢驗在界面彈出
		if (isTr) {
			throw new ClientConfirmException("ipqc_cl_prj", confirmMsg);
		}
	}

	/**
	 * OQA新增检验步骤2:获取检验项目列表
	 *
	 */
	public void checkVauleStepFor(DataRow params) {

		// Same flow as checkStepFor, but the result is derived: qc_value is checked against the
		// item's spl_std by bsService, giving 1 when iscomppass is "y" and 2 otherwise. Example: a
		// value outside the standard range records spl_item_rs 2 and so makes cl_rs 2.
		DataTable dsMtrlChkItem = getQcClPrjTable(params);

		DataTable checkList = new DataTable();
		if (params.exists("check_list")){

			checkList = params.getObject("check_list", DataTable.class);

			// 去除checkList中该项目，添加多条时可出现此情况
			DataRow checkSuccRow = checkList.stream().filter(checkRow -> {
				return Objects.equals(checkRow.getString("spl_prj_code"), params.getString("next_check_prj_code"));
			}).findFirst().orElse(null);
			if (checkSuccRow != null) {
				checkList.remove(checkSuccRow);
			}

		}

		// 计量属性结果文件集合,初始NEW一个空集合
		if (params.notExists("sum_atts_list")) {
			params.setObject("sum_atts_list", new DataTable());
		}
		String splPrjGlobalId;
		if (checkList.size() != dsMtrlChkItem.size()) {
			DataRow curRow = getNextPrjRow(params);
			DataRowImpl row = (DataRowImpl) DataRowImpl.create();
			row.setString("spl_prj_code", curRow.getString("spl_prj_code"));
			row.setString("spl_prj_name", curRow.getString("spl_prj_name"));
			row.setString("spl_std", curRow.getString("spl_std"));
			row.setObject("qc_value", params.getObject("qc_value"));

			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("aStdValue", curRow.getString("spl_std"));
			dataRow.setObject("aCompValue", params.getObject("qc_value"));

			// The result of the range check drives spl_item_rs, and an answer other than "y" is
			// recorded as a failure.
			DataRow resultValue = bsService.valueWithInStdRange(dataRow);
			String iscomppass = resultValue.getString("iscomppass");
			int ldQcQlty = iscomppass.equals("y") ? 1 : 2;

			row.setObject("spl_std", curRow.getString("spl_std"));
			row.setObject("spl_item_rs", ldQcQlty);
			row.setObject("org_code", curRow.getString("org_code"));
			row.setObject("seq", curRow.getObject("seq"));
			row.setObject("cl_code", curRow.getString("cl_code"));
			if (params.existsAndNotEmpty("qc_wp_code")) {
				row.setObject("wp_code", params.getObject("qc_wp_code"));
				row.setObject("wp_name", params.getObject("wp_name"));

			}
			row.setObject("val_src_type", curRow.getString("val_src_type"));

			// 页面展示结果使用
			checkList.getRows().add(row);

			// 按項目檢驗新增
			splPrjGlobalId = curRow.getString("global_id");

			params.setObject("check_list", checkList);
		} else {
			splPrjGlobalId = "";
		}

		// 按單檢驗在界面更新
		boolean isAdd = params.notExistsOrIsEmpty("ipqc_cl_prj")
				|| "n".equals(params.getString("ipqc_cl_prj"));
		// 该检验项目所有结果文件添加到sum_atts_list中
		if (params.existsAndNotEmpty("ims_atts") && isAdd) {

			DataTable atts = params.getObject("ims_atts", DataTable.class);
			List<DataRowImpl> curAttList = atts.stream()
					.filter(attRow -> attRow.notExistsOrIsEmpty("prj_global_id"))
					.collect(Collectors.toList());

			if (!curAttList.isEmpty()) {
				curAttList.forEach(curAttr -> {
					curAttr.setString("prj_global_id", splPrjGlobalId);
				});
				params.getObject("sum_atts_list", DataTable.class).addRows(curAttList);
			}
		}

		boolean isNg = checkList.stream().anyMatch(checkRow -> {
			return checkRow.getInt("spl_item_rs") == 2;
		});

		int clRs = isNg ? 2 : 1;
		// 提示信息多一个检验结果
		String confirmMsg = messageHelper.getAsFormat("qc.msg.0228", params.getString("cl_code"),
				columnMapHelper.getColumnValueName("cl_rs", clRs));
		params.setObject("cl_rs", clRs); // 初始检验结果更新
		// 检验项目全部检验完成
		boolean isTr = checkList.size() == dsMtrlChkItem.size() && (params.notExistsOrIsEmpty("ipqc_cl_prj") || "n".equals(params.getString("ipqc_cl_prj")));
		// 按單檢驗在界面彈出
		if (isTr) {
			throw new ClientConfirmException("ipqc_cl_prj", confirmMsg);
		}
	}

	/**
	 * Gives every item with val_src_type 1 the same result, batch_rs. Existing val_src_type 1
	 * entries are removed first, and then each such line not yet listed is added with that result
	 * and an empty qc_value. Results of other item kinds are kept. Example: five lines, two of
	 * type 1, batch_rs 2: both type 1 lines are listed with 2, so cl_rs becomes 2.
	 */
	public void batchPrjRs(DataRow params) {
		DataTable dsMtrlChkItem = getQcClPrjTable(params);
		DataTable checkList = new DataTable();
		int batchRs = params.getInt("batch_rs");
		if (params.exists("check_list")){

			checkList = params.getObject("check_list", DataTable.class);
		}
		// 去除已检验（同一物料已有部分项目检验结果，再次检验），重复数据
		for (Iterator<DataRowImpl> it = checkList.getRows().iterator(); it.hasNext(); ) {
			DataRowImpl row = it.next();
			if (row.getInt("val_src_type") == 1) {
				it.remove();
			}
		}
		// 获取没检验项目的列表
		DataTable checkListComp = checkList;
		DataTable nextRowsTable = new DataTable();
		dsMtrlChkItem.forEach(x -> {
			Long seq = x.getLong("seq");
			Optional<DataRowImpl> findFirst = checkListComp.stream()
					.filter(y -> y.getLong("seq") == seq).findFirst();
			if (!findFirst.isPresent()) {
				nextRowsTable.add(x);
			}
		});
		// Only lines with val_src_type 1 get the batch result; other unchecked lines stay
		// unchecked.
		List<DataRowImpl> nextRowsList = nextRowsTable.stream().filter(x -> x.getInt("val_src_type") == 1).collect(Collectors.toList());
		for (int i = 0; i < nextRowsList.size(); i++) {
			DataRowImpl x = nextRowsList.get(i);
			DataRowImpl row = (DataRowImpl) DataRowImpl.create();
			row.setString("spl_prj_code", x.getString("spl_prj_code"));
			row.setString("spl_prj_name", x.getString("spl_prj_name"));
			row.setString("spl_std", x.getString("spl_std"));
			row.setObject("qc_value", "");
			row.setObject("spl_std", x.getString("spl_std"));
			row.setObject("spl_item_rs", batchRs);
			row.setObject("org_code", x.getString("org_code"));
			row.setObject("seq", x.getObject("seq"));
			row.setObject("cl_code", x.getString("cl_code"));
			if (params.existsAndNotEmpty("qc_wp_code")) {
				row.setObject("wp_code", params.getObject("qc_wp_code"));
				row.setObject("wp_name", params.getObject("wp_name"));
			}
			row.setObject("val_src_type", x.getString("val_src_type"));
			checkList.getRows().add(row);
		}
		params.setObject("check_list", checkList);
		boolean isNg = checkList.stream().anyMatch(checkRow -> {
			return checkRow.getInt("spl_item_rs") == 2;
		});
		int clRs = isNg ? 2 : 1;
		// 提示信息多一个检验结果
		String confirmMsg = messageHelper.getAsFormat("qc.msg.0228", params.getString("cl_code"),
				columnMapHelper.getColumnValueName("cl_rs", clRs));
		params.setObject("cl_rs", clRs); // 初始检验结果更新
		// 检验项目全部检验完成
		boolean isTr = checkList.size() == dsMtrlChkItem.size() && (params.notExistsOrIsEmpty("ipqc_cl_prj") || "n".equals(params.getString("ipqc_cl_prj")));
		// 按單檢驗在界面彈出
		if (isTr) {
			throw new ClientConfirmException("ipqc_cl_prj", confirmMsg);
		}
	}

	/**
	 * OQA新增检验步骤2:获取下一个要检验的项目
	 *
	 */
	public DataRow getNextPrjRow(DataRow params) {
		// Returns the first item line, in query order, whose seq has no entry in check_list. The
		// return inside the lambda only ends that line's check. Callers call it only while the
		// list is shorter than the item lines.
		DataTable dsMtrlChkItem = getQcClPrjTable(params);

		DataTable checkList = new DataTable();
		if (params.exists("check_list")){

			checkList = params.getObject("check_list", DataTable.class);
		}

		// 获取没检验项目的列表
		DataTable checkListComp = checkList;
		DataTable nextRowTable = new DataTable();
		dsMtrlChkItem.forEach(x -> {
			Long seq = x.getLong("seq");
			Optional<DataRowImpl> findFirst = checkListComp.stream()
					.filter(y -> y.getLong("seq") == seq)
					.findFirst();
			if (!findFirst.isPresent()) {
				nextRowTable.add(x);
				return;
			}
		});

		return nextRowTable.get(0);
	}

	/**
	 * 保存前检验
	 *
	 */
	public void checkBeforeSave(final DataRow params) {
		//先验证工单
		checkStepSelectMoCode(params);
		//验证工序
		checkStepSelectWp(params);
		// 检查mes标签
		boolean enableMes = grantHelper.enableMes();
		// Final check before save: the order and step steps are re-run, every listed label is
		// re-checked when MES is enabled, and every item line must have a check_list row with the
		// same seq and cl_code, otherwise qc.msg.0229. check_list must be present in params by
		// this point.
		if (enableMes && params.existsAndNotEmpty("lb_codes_list")) {
			DataTable lbTable = params.getObject("lb_codes_list",DataTable.class);
			if (lbTable.isNotEmpty()) {
				DataRow checkParams = DataRowImpl.create();
				// One parameter row is reused for all labels, with only lb_code replaced per
				// label.
				BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[] {"org_code", "cl_code", "mo_code", "wp_code"});
				lbTable.forEach(lbRow -> {
					checkParams.setString("lb_code", lbRow.getString("lpn"));
					befSaveLbCheck(checkParams);
				});
			}
		}

		DataTable dsMtrlChkItem = getQcClPrjTable(params);
		DataTable checkList = params.getObject("check_list", DataTable.class);
		// 所有检验项目都须已检验
		List<DataRowImpl> noCheckList = dsMtrlChkItem.stream().parallel()
				.filter(clPrjRow -> checkList.stream()
						.noneMatch(checkRow -> NumberUtils.equal(clPrjRow.getNumeric("seq"), checkRow.getNumeric("seq"))
								&& Objects.equals(clPrjRow.getObject("cl_code"), checkRow.getObject("cl_code")))
						)
				.collect(Collectors.toList());
		if (noCheckList.size() != 0) {
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0229"));
		}
	}

	/**
	 * 保存数据
	 *
	 */
	@MasterTransactional
	public void save(final DataRow params) {
		// 获取检验单信息
		DataRow clParam = DataRowImpl.create();
		// Audits the document in one transaction: sets is_audit y, cl_stat 3 and the cl_rs from
		// params, and writes each item result. If qcsp0001 lists 2, it adds a qc_cl_cfm row;
		// otherwise a failed result raises an open exe_075 exception record when none is open yet.
		// It also replaces the label rows, logs the audit and stores attachments.
		clParam.setString("org_code", params.getString("org_code"));
		clParam.setString("cl_code", params.getString("cl_code"));
		DataRow clDataRow = checkHelper.checkData("qc_cl", clParam, 1);

		/* 更新检验单据信息 */
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("is_audit", "y");
		// Without a logged-in user the audit and inspector user are stored as null.
		updateParams.setObject("audit_user", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
		updateParams.setObject("cl_stat", 3);
		updateParams.setObject("cl_rs", params.getInt("cl_rs"));
		updateParams.setObject("cl_user", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("cl_date", masterDaoHelper.getServerDateTime());

		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, clDataRow, new String[] {"is_audit", "audit_user", "cl_stat", "cl_rs", "cl_user", "org_code", "cl_code"});
		// 更新单据信息
		masterDaoHelper.updateTable("qc_cl", updateParams);

		// 更新明细项目及值和结果信息
		DataTable checkList = params.getObject("check_list", DataTable.class);
		DataTable dsMtrlChkItem = getQcClPrjTable(params);
		dsMtrlChkItem.forEach(clPrjRow -> {
			checkList.forEach(checkRow -> {
				// Lines and results are paired by seq. qc_value is written only when the result
				// row has one, so pass/fail-only items keep their stored value.
				if (clPrjRow.getInt("seq") == checkRow.getInt("seq")) {
					DataRow updatePrjParams = new DataRowImpl();
					if (checkRow.existsAndNotEmpty("qc_value")) {
						updatePrjParams.setObject("qc_value", checkRow.getObject("qc_value"));
					}
					updatePrjParams.setObject("spl_item_rs", checkRow.getObject("spl_item_rs"));
					BsUtils.setOldColumnCodeAndValueFromRow(updatePrjParams, clPrjRow, new String[] {"qc_value", "spl_item_rs", "cl_code", "seq", "org_code"});
					masterDaoHelper.updateTable("qc_cl_prj", updatePrjParams);
				}
			});
		});
		// 判断是否OL
		String phaseVale = bsPhasePrmService.getString(params.getString("org_code"), params.getString("phase_code"),
				"qcsp0001", false);
		boolean isOl = false;
		if (StringUtils.isNotBlank(phaseVale)) {
			// 2:OL
			isOl = Arrays.asList(phaseVale.split(",")).contains(String.valueOf(2));
		}
		if (isOl) {
			DataRow addRow = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(addRow, clDataRow, new String[] { "org_code", "cl_code" });
			addRow.setObject("cl_cfm_stat", 0);
			masterDaoHelper.insertTable("qc_cl_cfm", addRow);
		}

		// 判定NG
		if (!isOl && 2 == params.getInt("cl_rs")) {
			// 获取工单信息
			DataRow moParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(moParams, params, new String[] {"org_code", "mo_code"});
			DataRow moRow = checkHelper.checkData("bs_mo", moParams, 1);

			// 校验例外
			DataRow checkParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(checkParams, moRow, new String[] {"org_code", "mo_code"});
			checkParams.setObject("exce_hand_stat", 0);
			checkParams.setObject("exce_code", "exce_075");

			StringBuilder exceHandSql = new StringBuilder("select 1 from bs_exce_handle " +
				"where org_code = :org_code and doc_code = :mo_code " +
				"and exce_hand_stat =:exce_hand_stat  " +
				"and exce_code = :exce_code");
			// 生产点不为空
			if (params.existsAndNotEmpty("wp_code")) {
				exceHandSql.append(" and wp_code = :wp_code\n");
				checkParams.setObject("wp_code", params.getString("wp_code"));
			}

			// 存在例外数据，不再插入
			if (!masterDaoHelper.hasData(exceHandSql.toString(), checkParams)) {
				DataRow exceParams = DataRowImpl.create();
				exceParams.setObject("org_code", params.getObject("org_code"));
				exceParams.setObject("exce_code", "exce_075");
				DataRow excRow = checkHelper.checkData("bs_exce", exceParams, 0);
				if (null != excRow && Objects.equals("y", excRow.getString("is_valid"))) {
					// 不存在插入
					DataRow addExceRow = DataRowImpl.create();
					addExceRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
					addExceRow.setObject("org_code", moRow.getString("org_code"));
					addExceRow.setObject("doc_code", moRow.getString("mo_code"));
					addExceRow.setObject("exce_code", "exce_075");
					String wpInfo = "";
					// 生产点不为空
					if (params.existsAndNotEmpty("wp_code")) {
						// The step name is appended to the message after a separator only when a
						// step is given.
						wpInfo = messageHelper.get("common.stopsign") + checkHelper.getColumnNameAndValue(params, "wp_code");
						addExceRow.setObject("wp_code", params.getString("wp_code"));
					}
					addExceRow.setObject("pl_code", params.getString("pl_code"));
					addExceRow.setObject("mtrl_code", params.getString("mtrl_code"));
					addExceRow.setObject("exce_hand_stat", 0);
					addExceRow.setObject("exce_src", 0);
					addExceRow.setObject("remark", clDataRow.getString("cl_code"));
					addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0451", clDataRow.getString("cl_code") + wpInfo));
					// 例外插入
					masterDaoHelper.insertTable("bs_exce_handle", addExceRow);
				}
			}
		}

		if (params.existsAndNotEmpty("lb_codes_list")) {
			DataTable lbCodeTable = params.getObject("lb_codes_list",DataTable.class);
			// clear All Qc_Cl_LBPn
			String delSql = "delete from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
			masterDaoHelper.update(delSql,clParam);
			//insert All Qc_Cl_Lbpn
			lbCodeTable.forEach(lbRow -> {
				lbRow.setObject("lpn_rs",params.getInt("cl_rs"));
			});
			masterDaoHelper.insertTable("qc_cl_lpn",lbCodeTable.getRows());

		}

		// Re-read after the update so the follow-up call sees the audited row and its lau_type.
		clDataRow = checkHelper.checkData("qc_cl", clParam, 1);

		// CLS报工联动标签审核（审核状态,ims_log）
		qcClService.qcsClLpnCreatedBsLogByAudit(clDataRow, clDataRow.getInt("lau_type"));


		// 审核后写入操作日志
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setObject("doc_code", clDataRow.getObject("cl_code"));
		logParams.setObject("remark", messageHelper.get("bs.msg.0171"));
		masterDaoHelper.insertImsLog(logParams);

		// 提交跳转检验项目前该物料项目结果已完成
		params.setString("ipqc_cl_prj", "y");

		if (params.existsAndNotEmpty("sum_atts_list")) {
			saveDtAtts(params);
		}
	}


	/**
	 * 保存计量属性附件
	 *
	 * @param params
	 */
	public void saveDtAtts(DataRow params) {

		// Syncs ims_atts per item id (prj_global_id) in sum_atts_list. Stored attachments whose
		// att_code is not anywhere in the list are deleted. Listed attachments of that item not
		// yet stored are committed and inserted with att_ref_id set to the item id. Nothing
		// happens when the list is empty.
		if (params.notExistsOrIsEmpty("sum_atts_list")) {
			return;
		}
		DataTable imsAtts = params.getObject("sum_atts_list", DataTable.class);

		// 按照计量项global_id分组
		Set<String> prjGlobalIds = imsAtts.stream().map(mo -> mo.getString("prj_global_id")).collect(Collectors.toSet());
		prjGlobalIds.forEach(prjGlobalId -> {
			// 查询该项目IMS_ATTS表原有数据
			String sql = "select att_code,att_ref_id from ims_atts where att_ref_id=:att_ref_id ";
			DataRow p = DataRowImpl.create();
			p.setString("att_ref_id", prjGlobalId);
			DataTable attsTable = masterDaoHelper.select(sql, p);

			// 移除的附件：先去移除
			List<String> instAttCodeList = imsAtts.stream().map(e -> e.getString("att_code")).collect(Collectors.toList());
			List<DataRow> needDelList = new ArrayList<>(16);
			for (DataRow existsAttsRow : attsTable.getRows()) {
				if (instAttCodeList.contains(existsAttsRow.getString("att_code"))) {
					continue;
				}
				DataRow delRow = DataRowImpl.create();
				delRow.setString("old_att_code", existsAttsRow.getString("att_code")); // 旧数据
				needDelList.add(delRow);
			}
			if (!needDelList.isEmpty()) {
				masterDaoHelper.deleteTable("ims_atts", needDelList);
			}

			// 添加的附件
			List<String> existsAttCodeList = attsTable.stream().map(e -> e.getString("att_code"))
					.collect(Collectors.toList());

			Set<DataRowImpl> addAttsList = imsAtts.stream()
					.filter(addAttsRow -> Objects.equals(addAttsRow.getString("prj_global_id"), prjGlobalId))
					.collect(Collectors.toSet());

			for (DataRow instAttRow : addAttsList) {
				// Attachments already stored under this item are neither committed nor inserted
				// again.
				if (existsAttCodeList.contains(instAttRow.getString("att_code"))) {
					continue;
				}
				// 提交附件
				attHelper.commit(instAttRow);
				// 附件关联外键ID
				instAttRow.setObject("att_ref_id", prjGlobalId);
				masterDaoHelper.insertTable("ims_atts", instAttRow);
			}
		});
	}
	/**
	 * 获取工作时间
	 *
	 * @param calDataParam 日历数据参数
	 * @return {@link BigDecimal}
	 */
	private BigDecimal getWorkTime(DataRow calDataParam) {
		// Sums the times of calendar rows whose time_type is 1 or 3 for the object and date range
		// in calDataParam; no rows gives zero. Example: rows (1, 4), (2, 1), (3, 2.5) give 6.5.
		DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
		BigDecimal calTimes = calDetailDataSet.stream().filter(o -> 1 == o.getInt("time_type") || 3 == o.getInt("time_type"))
                    .collect(Collectors.toList()).stream().map(a -> a.getNumeric("times")).reduce(BigDecimal.ZERO, BigDecimal::add);
		return calTimes;
	}

	/**
	 * 根据编号清除数据
	 *
	 * @param moProdWpTable 工单产品工序表
	 * @param noNeedList    不需要的列表
	 * @param column        比较的列
	 */
	private void clealRows(DataTable moProdWpTable, List<String> noNeedList, String column) {
		// Keeps rows whose column value is not in noNeedList. The collect keeps the original row
		// order even on a parallel stream. The list is cleared afterwards so callers can reuse it.
		List<DataRowImpl> dataRowList = moProdWpTable.stream().parallel()
				.filter(moRow -> noNeedList.stream()
						.noneMatch(noRow -> Objects.equals(moRow.getObject(column), noRow)))
				.collect(Collectors.toList());
		moProdWpTable.clearRows();
		moProdWpTable.addRows(dataRowList);
		noNeedList.clear();
	}


	/**
	 * 获取巡检范围
	 *
	 * @param qcClIpqcDataRow
	 * @param qcsp0002
	 * @return {@link Map}<{@link String}, {@link BigDecimal}>
	 */
	private Map<String, BigDecimal> getUsOlRange(final DataRow qcClIpqcDataRow, final Map<String, Integer> qcsp0002) {
		// Returns at most one entry: us_ol_range as a string mapped to the covered time, or an
		// empty map when no whole range fits.
		Map<String, BigDecimal> result = new HashMap<>(16);
		String usOlRangeLs = "";
		BigDecimal productTime = qcClIpqcDataRow.getNumeric("t_time");
		BigDecimal useOlRangeBig = qcClIpqcDataRow.getNumeric("us_ol_range");
		BigDecimal currentUsOlRangeFlag = BigDecimal.ZERO;
		if (2 == qcsp0002.get(qcClIpqcDataRow.getString("phase_code"))) {
			// Step mode: only a range shorter than the measured time counts. The covered time is
			// t_time minus its remainder, at 2 decimals. Example: t_time 7.5, range 2 gives
			// remainder 1.5 and covered time 6.00.
			if (NumberUtils.less(useOlRangeBig, productTime)) {
				BigDecimal[] interval = productTime.divideAndRemainder(useOlRangeBig);
				useOlRangeBig = NumberUtils.subtract(productTime, interval[1]);
				currentUsOlRangeFlag = useOlRangeBig.setScale(2, RoundingMode.HALF_DOWN);
				usOlRangeLs = qcClIpqcDataRow.getNumeric("us_ol_range").toString();
			}
		} else if (1 == qcsp0002.get(qcClIpqcDataRow.getString("phase_code"))) {
			// Order mode: the number of whole ipqc_dpart intervals (rounded down) must be a
			// multiple of the range in intervals (rounded up). Example: t_time 6.5, ipqc_dpart 2,
			// range 4 gives 3 and 2, remainder 1, so the map is empty. With range 2 it gives 3 and
			// 1 and covered time 6.
			BigDecimal frequency = NumberUtils.divide(productTime, qcClIpqcDataRow.getNumeric("ipqc_dpart"), 0,
					RoundingMode.DOWN);
			BigDecimal frequency2 = NumberUtils.divide(useOlRangeBig, qcClIpqcDataRow.getNumeric("ipqc_dpart"), 0,
					RoundingMode.UP);
			BigDecimal[] interval = frequency.divideAndRemainder(frequency2);
			if (interval[1] != null && NumberUtils.equal(interval[1], BigDecimal.ZERO)) {
				frequency = NumberUtils.multiply(frequency, qcClIpqcDataRow.getNumeric("ipqc_dpart"));
				currentUsOlRangeFlag = frequency;
				usOlRangeLs = qcClIpqcDataRow.getNumeric("us_ol_range").toString();
			}
		}
		if (StringUtils.isNotBlank(usOlRangeLs)) {
		result.put(usOlRangeLs, currentUsOlRangeFlag);
		}
		return result;
	}

	/**
	 * 获取数量范围
	 *
	 * @param tQty     TQTY
	 * @param ipqcTqty 巡检点数量
	 * @return {@link BigDecimal}
	 */
	private BigDecimal getQtyRange(BigDecimal tQty, BigDecimal ipqcTqty) {
		// Largest multiple of ipqcTqty not above tQty. Example: 250 and 100 give 200. A zero
		// ipqcTqty makes BigDecimal.remainder throw ArithmeticException.
		BigDecimal qtyInterval = BigDecimal.ZERO;
		qtyInterval = NumberUtils.subtract(tQty, tQty.remainder(ipqcTqty));
		return qtyInterval;
	}

	/**
	 * 获取列表头部的检验单
	 *
	 * @param moAndProdWpList 工单和生产点列表
	 * @param params
	 * @return {@link List}<{@link DataRowImpl}>
	 */
	private List<DataRowImpl> getClCodeIpqcList(List<DataRowImpl> moAndProdWpList, DataRow params) {
		// Merges this order's documents (lau_type 6, cl_stat 1 or 3) with the computed rows. Every
		// pending document (cl_stat 1) is listed. A computed row is listed unless a document with
		// the same interval (and the same step, and unit if split, when is_mo is "n") already has
		// an ol_count at least as large. Example: row ol_count 3 against a document with ol_count
		// 2 is listed; against one with 3 it is not.
		String isShowWu = params.getString("is_show_wu");
		// 结果集合
		List<DataRowImpl> resultDataList = new ArrayList<>(16);
		List<DataRowImpl> newResultDataList = new ArrayList<>(16);
		// 获取检验单号
		String queryClCodeSql = " select qc.global_id,qc.ipqc_type,qc.cl_code,qc.ol_count,qc.ol_hpart,qc.ol_qpart,qc.ipqc_dpart,\n" +
								"qc.ipqc_tqty,qc.mo_code,qc.qc_wp_code,qc.mtrl_code,qc.org_code,qc.pl_code,mo.p_qty,mop.tb_date,\n" +
								"wp.wp_name,pl.pl_name,qc.wu_code,wu.wu_name,qc.cl_stat \n" +
								" from qc_cl qc \n" +
								" left join qc_mtrl m on m.org_code = qc.org_code and m.mtrl_code = qc.mtrl_code \n" +
								" left join bs_wp wp on wp.org_code = qc.org_code and wp.wp_code = qc.qc_wp_code \n" +
								" left join bs_wu wu on wu.org_code = qc.org_code and wu.wu_code = qc.wu_code \n" +
								" left join bs_pl pl on pl.org_code = qc.org_code and pl.pl_code = qc.pl_code \n" +
								" left join bs_mo mo on mo.org_code = qc.org_code and mo.mo_code = qc.mo_code\n" +
								" left join bs_mo_prog mop on mop.org_code = qc.org_code and mop.mo_code = qc.mo_code\n" +
								" where\n" +
								" qc.lau_type=:lau_type\n" +
								" and qc.org_code=:org_code \n" +
								" and qc.mo_code=:mo_code \n" +
								" and qc.cl_stat in(:cl_stats)\n" +
								" order by cl_code asc\n" ;
		DataRow selectParam = DataRowImpl.create();
		selectParam.setString("org_code",params.getString("org_code"));
		selectParam.setString("mo_code",params.getString("mo_code"));
		selectParam.setObject("lau_type",6);
		List<Integer> clStatsList = new ArrayList<>(16);
		clStatsList.add(1);
		clStatsList.add(3);
		selectParam.setObject("cl_stats",clStatsList);
		DataTable qcClIpqcTable = masterDaoHelper.select(queryClCodeSql, selectParam);
		if (qcClIpqcTable.isNotEmpty()) {
			// 将暂存好的数据过滤出来
			List<DataRowImpl> tsplingList = qcClIpqcTable.stream()
							                .filter(row4 -> {
							                	return row4.getInt("cl_stat") == 1;
							                	})
								            .collect(Collectors.toList());
			tsplingList.forEach(clRow -> {
				DataRowImpl oldClRow = new DataRowImpl();
				BsUtils.setColumnCodeAndValueFromRow(oldClRow, clRow,
						new String[] { "global_id", "cl_code", "ol_count", "ol_hpart", "ol_qpart", "ipqc_dpart",
													"ipqc_tqty", "p_qty", "mo_code", "mtrl_code", "tb_date", "wp_name",
													"pl_code", "pl_name", "ipqc_type", "wu_code", "wu_name" });
				oldClRow.setObject("wp_code", clRow.getObject("qc_wp_code"));
				// 工单
				if ("n".equals(params.getString("is_mo"))) {
					DataRow progWpParams = DataRowImpl.create();
					StringBuilder progWpSql = new StringBuilder(" select mpw.tb_date from bs_mo_tpwp mt \n" +
																" left join bs_mo_prog_wp mpw on mt.org_code = mpw.org_code\n" +
																" and mt.mo_code = mpw.mo_code and mt.mo_tpwp_id = mpw.mo_tpwp_id\n" +
																" where mt.org_code = :org_code\n" +
																" and mt.mo_code =:mo_code\n" +
																" and mt.wp_code = :wp_code\n");
					if ("y".equals(isShowWu)) {
						progWpSql.append(" and mpw.wu_code = :wu_code");
						progWpParams.setString("wu_code", clRow.getString("wu_code"));
					}
					BsUtils.setColumnCodeAndValueFromRow(progWpParams, clRow,
							new String[] { "org_code", "mo_code" });
					progWpParams.setObject("wp_code", clRow.getObject("qc_wp_code"));
					DataRow progWpRow = masterDaoHelper.selectOne(progWpSql.toString(),
							progWpParams);
					if (progWpRow != null) {
						oldClRow.setObject("tb_date", progWpRow.getObject("tb_date"));
					}
				}
				// A time document shows its covered time as t_time and clears t_qty. A quantity
				// document shows ol_qpart as t_qty.
				if (oldClRow.existsAndNotEmpty("ol_hpart")) {
					oldClRow.setNumeric("t_time", oldClRow.getNumeric("ol_hpart"));
					oldClRow.setNull("t_qty");
				}
				if (oldClRow.existsAndNotEmpty("ol_qpart")) {
					oldClRow.setNumeric("t_qty", oldClRow.getNumeric("ol_qpart"));
				}
				resultDataList.add(oldClRow);
			});

		}
		if (!moAndProdWpList.isEmpty()) {
			// With no documents at all, every computed row is listed.
			if (qcClIpqcTable.isEmpty()) {
				resultDataList.addAll(moAndProdWpList);
			} else {
					for (int i = 0; i < moAndProdWpList.size(); i++) {
					boolean isAdd = true;
					DataRowImpl moAndProdWpData = moAndProdWpList.get(i);
					List<DataRowImpl> eqRowList = qcClIpqcTable.getRows();
					List<DataRowImpl> succList = new ArrayList<>(16);
					// 工单
					if ("n".equals(params.getString("is_mo"))) {
						if ("y".equals(isShowWu)) {
							eqRowList = qcClIpqcTable.stream()
									    .filter(clRow -> Objects.equals(clRow.getString("qc_wp_code"), moAndProdWpData.getString("wp_code")) &&
							                            Objects.equals(clRow.getString("wu_code"), moAndProdWpData.getString("wu_code")))
							                            .collect(Collectors.toList());
						} else {
							eqRowList = qcClIpqcTable.stream()
									    .filter(clRow -> Objects.equals(clRow.getString("qc_wp_code"), moAndProdWpData.getString("wp_code")))
								        .collect(Collectors.toList());
						}
					}

					// 获取达到状态的集合检验单
					if (2 == moAndProdWpData.getInt("ipqc_type")) {
						// The interval is compared through getString, so the test depends on both
						// values having the same text form.
						succList = eqRowList.stream().filter(clRow -> Objects.equals(clRow.getString("ipqc_tqty"), moAndProdWpData.getString("ipqc_tqty"))).collect(Collectors.toList());
					} else {
						succList = eqRowList.stream().filter(clRow -> Objects.equals(clRow.getString("ipqc_dpart"), moAndProdWpData.getString("ipqc_dpart"))).collect(Collectors.toList());
					}
					if (!succList.isEmpty()) {
						BigDecimal clMaxOlCount = succList.stream()
								.max(Comparator.comparing(rowRow -> {
									return rowRow.getNumeric("ol_count");
								})).get().getNumeric("ol_count");
						if (NumberUtils.greaterEqual(clMaxOlCount,
								moAndProdWpData.getNumeric("ol_count"))) {
							isAdd = false;
						}
					}
					if (isAdd) {
						resultDataList.add(moAndProdWpData);
					}
				}
			}
		}

		// 按工单+工序+检验单号去重
		if (!resultDataList.isEmpty()) {
			// Keeps the first row for each mo_code + wp_code + cl_code. Computed rows carry the
			// empty cl_code from the query, so they are told apart only by order and step, while
			// documents stay distinct by number.
			newResultDataList = resultDataList.stream().collect(Collectors.collectingAndThen(
					Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(
							dataRow -> dataRow.getString("mo_code") + dataRow.getString("wp_code") + dataRow.getString("cl_code")))),
					ArrayList::new));
		}
		return newResultDataList;
	}

	/**
	 * 检验物料对应项目
	 * @param moIpqcDataRow
	 * @return
	 */
	private DataTable getMtrlPrjTable(DataRow moIpqcDataRow) {
		// Active plan items of the row's material bound to the row's step, shortest range first.
		// Items without a step never match the equality test on wp_code.
		String mtrlPrjSql = " select us_ol_range,spl_prj_code from qc_mtrl_prj where org_code=:org_code  and mtrl_code=:mtrl_code and us_ol=:us_ol and wp_code=:wp_code order by us_ol_range asc";
		DataRow mtrlPrjParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(mtrlPrjParams, moIpqcDataRow,
				new String[] { "org_code", "mtrl_code", "wp_code" });
		mtrlPrjParams.setObject("us_ol", "y");
		//获取物料对应的所有项目
		return masterDaoHelper.select(mtrlPrjSql, mtrlPrjParams);
	}
}
