/*
 * Posts material consumption for one production label on an SMT order. For each placement station
 * it splits the label's demand across the loaded rows, adds the charged amount to mes_mo_wp_track,
 * writes trace rows to mes_mo_trace_mtrl and marks the label's mes_mo_lb_track row as posted. The
 * three public entry points differ in which loaded-material tables they walk and how they filter
 * by board side. Every call that reaches its end runs the same tail: the posting-flag update, PCB
 * traceback when pcbRow's pcbTrackFlag is y, then solder paste and auxiliary material traceback.
 * The caller's DataTables are changed in place (v_qty, v_qtys, avalib_fp_qtys, edit_type), so they
 * show what remains after this label. Station grouping expects the rows of one station to be
 * adjacent in the input order.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 站位上料绑定业务处理
 */
public class SmtAsmMtrlDstTraceBackService extends BaseService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Phase parameter service; its only use here is in pcbTraceBack, which reads parameter
	 * mesp0049 for the order's org_code and phase_code.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	/**
	 * Posts one label against the hand-tray rows of every side, with no side filter. It checks
	 * stock first, then allocates each station's demand across its rows and collects the trace
	 * rows, which are written in one insert after the loop. It then marks the label posted and
	 * runs the PCB, solder paste and auxiliary traces. moRow must carry lbstat_type, joined_board,
	 * mo_stat, org_code and mo_code; labelRow must carry lb_code, et_side, post_msg and
	 * lbtrack_inc.
	 */
	@MasterTransactional
	public void commonDstMoLbMtrl(DataRow moRow, DataRow labelRow, DataRow pcbRow, DataTable smtMesMoWpEtTraceBackHandTray,
			DataTable dsAssisLd, DataTable dsSrLd, DataTable dsProg) {
		// The order's loading mode, joined board count and status decide the demand scale and
		// whether the stock check runs. Only lbstat_type 1 with a positive lb_qty can scale demand
		// below one unit.
		Integer albstatType = moRow.getInt("lbstat_type");
		BigDecimal ajoinBoard = moRow.getNumeric("joined_board");
		Integer moStat = moRow.getInt("mo_stat");
		// 按标签上料扣料时实际拼板数
		BigDecimal stdQty = BigDecimal.ONE;

		// stdQty is the share of a panel this label stands for: lb_qty divided by joined_board,
		// capped at 1. Example: lb_qty 2 and joined_board 4 give 0.5; lb_qty 6 and joined_board 4
		// give 1.5, which is capped to 1. Any other lbstat_type, or an empty or non-positive
		// lb_qty, leaves it at 1.
		if (albstatType == 1 && labelRow.existsAndNotEmpty("lb_qty")
				&& NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
			stdQty = NumberUtils.divide(labelRow.getNumeric("lb_qty"), ajoinBoard);

			if (NumberUtils.greater(stdQty, BigDecimal.ONE)) {
				stdQty = BigDecimal.ONE;
			}
		}
		// Stock check before anything is written. Every hand-tray row needs v_qtys of at least
		// dosage × stdQty; otherwise smt.msg.1002 names the material, its v_qtys and its dosage,
		// and the call ends before any write. Example: dosage 3, stdQty 0.5 and v_qtys 1.2 fail
		// because 1.2 < 1.5. Orders whose mo_stat is 4 skip the check, as does an empty table.
		if (moStat != 4 && smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
			for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
				if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
						NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
					throw new BusinessException(messageHelper.getAsFormat("smt.msg.1002",
							smtMesMoWpEtTraceBack.getString("mtrl_code"), smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
							smtMesMoWpEtTraceBack.getNumeric("dosage")));
				}
			}
		}
		// 插入上料记录
		DataTable insertTable = new DataTable();

		// Allocation state, reset per station. lvQty is the row's v_qty and lAllStr the current
		// station key. lSlQty is the running total of v_qty seen for that station, and lModQty the
		// amount charged to the current row. lNext stays n until the station's demand is met, and
		// stdDs is that demand (dosage × stdQty).
		if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
			BigDecimal lvQty = BigDecimal.ZERO;
			String lAllStr = "";
			BigDecimal lSlQty = BigDecimal.ZERO;
			BigDecimal lModQty = BigDecimal.ZERO;
			String lNext = "y";
			BigDecimal stdDs = BigDecimal.ZERO;
			// Rows are taken in table order, and a station is recognised only while its rows are
			// adjacent. The caller must order the table by dev_code and pos_code for each
			// station's demand to be charged once.
			for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
				lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
				// Empty rows are dropped before the station key is compared, so they neither open
				// a new station nor break the running total of the current one.
				if (NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)) {
					continue;
				}
				// A change of dev_code + pos_code starts a new station: totals reset, lNext
				// returns to n and the demand comes from this first counted row's dosage. If
				// another station's rows split the rows of one station, the later part starts over
				// with a fresh demand.
				if (StringUtils.isEmpty(lAllStr)
						|| !lAllStr
								.equals(smtMesMoWpEtTraceBack.getString("dev_code")
										+ smtMesMoWpEtTraceBack.getString("pos_code"))) {
					lAllStr = smtMesMoWpEtTraceBack.getString("dev_code")
							+ smtMesMoWpEtTraceBack.getString("pos_code");
					lModQty = BigDecimal.ZERO;
					lSlQty = BigDecimal.ZERO;
					lNext = "n";
					stdDs = NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty); // 需求量
				}
				// This running total is compared with stdDs to choose one of the three branches
				// below.
				lSlQty = NumberUtils.add(lSlQty, lvQty); // 已消耗量
				// 判断当前站位是否已上料超过当前需求量
				DataRow selectParam = DataRowImpl.create();
				selectParam.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
				// The track record is looked up by wpet_inc for every counted row, including rows
				// that end in the third branch, which only changes v_qtys.
				DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParam);

				// The station's total is still below its demand, so the whole row is charged.
				// Example: stdDs 1.5 with rows of v_qty 1 then 2. The first row gives lSlQty 1 <
				// 1.5, so lModQty is 1, v_qty becomes 0 and 1 is added to the track.
				if (NumberUtils.less(lSlQty, stdDs)) {
					lModQty = lvQty;
					smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
					// v_qtys drops by the full demand on each station row this pass reaches, not
					// by the amount charged to that row.
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
					// With no track row yet, one is inserted with track_qty equal to the charge
					// and the in-memory row is marked edit_type E. Otherwise the stored track_qty
					// is raised by the charge.
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", lModQty);
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						// The new track_qty is the stored value plus this charge. The stored
						// track_qty and the row's wpet_inc go into the update as its old_ values.
						params.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}

					// 物料绑定记录
					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					selectParam.setInt("et_side", labelRow.getInt("et_side"));
					// Looks for a trace row already stored for the same org, load, order,
					// material, lpn_id, label and side. Only when one exists must the label have a
					// mes_mo_lb_track row for this org, order, label and side; without it
					// smt.msg.1004 is thrown. In both cases a new trace row is still added below.
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}

					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					// Each trace row gets a fresh id from uuidHelper. lpn falls back to - through
					// getStringOrOldDef, and molb_code is always -.
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					insertParams.setObject("et_side", labelRow.getObject("et_side"));
					// Rows are only collected here and reach mes_mo_trace_mtrl in the single
					// insert after the loop. The lookup above therefore sees only trace rows
					// stored before this call.
					insertTable.add((DataRowImpl) insertParams);

				} else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("n", lNext)) {
					// 消耗量大于需求量说明当前上料的批次覆盖了需求量
					BigDecimal tmpQty = NumberUtils.subtract(lSlQty, lvQty);
					// The charge is the demand minus what earlier rows of the station already
					// covered. Continuing the example: the second row brings lSlQty to 3, tmpQty
					// is 3 − 2 = 1, so lModQty is 1.5 − 1 = 0.5.
					lModQty = NumberUtils.subtract(stdDs, tmpQty);
					// v_qty keeps what is left after the charge (2 − 0.5 = 1.5 in the example),
					// while v_qtys drops by the full demand as in the first branch.
					smtMesMoWpEtTraceBack.setNumeric("v_qty",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", lModQty);
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						params.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}
					// The demand is now met, so any further rows of this station fall into the
					// last branch and only have v_qtys lowered.
					lNext = "y";
					// 物料绑定记录
					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					selectParam.setInt("et_side", labelRow.getInt("et_side"));
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}
					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					insertParams.setObject("et_side", labelRow.getObject("et_side"));
					insertTable.add((DataRowImpl) insertParams);

				} else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("y", lNext)) {
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
				}
			}
		}

		// An empty batch skips the insert, for example when every row had v_qty of zero or less.
		if (insertTable.isNotEmpty()) {
			// 插入上料记录
			masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertTable.getRows());
		}

		// 修改扣料标记
		DataRow params = new DataRowImpl();
		// Marks the label posted: is_post becomes y and post_msg null. The old_ values carry the
		// label's previous state (is_post n, its post_msg and lbtrack_inc) and the order's
		// org_code into the update.
		params.setObject("is_post", "y");
		params.setNull("post_msg");
		params.setObject("old_is_post", "n");
		params.setObject("old_post_msg", labelRow.getObject("post_msg"));
		params.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
		params.setObject("old_org_code", moRow.getObject("org_code"));
		masterDaoHelper.updateTable("mes_mo_lb_track", params);
		// PCB追溯处理
		if (Objects.equals("y", pcbRow.getString("pcbTrackFlag"))) {
			// Runs only when pcbRow's pcbTrackFlag is exactly y. The flag is read on every call,
			// so pcbRow itself must be present.
			this.pcbTraceBack(moRow, labelRow, pcbRow);
		}
		// 锡膏追溯处理
		this.srTraceBack(moRow, labelRow, dsSrLd, dsProg);
		// 辅材绑定处理
		this.assisTraceBack(moRow, labelRow, dsAssisLd, dsProg);

	}

	/**
	 * Posts a label against only the hand-tray rows on the label's et_side. The station key also
	 * includes et_side, and trace rows are inserted one at a time. When a side_cn 2 row completes
	 * its station's demand, its seq is saved in dsMod. After the label is posted and traced, the
	 * rows with that seq on the other side lose the same demand from their in-memory quantities.
	 */
	@MasterTransactional
	public void topBotDstMoLbMtrl(DataRow moRow, DataRow labelRow, DataRow pcbRow,
			DataTable smtMesMoWpEtTraceBackHandTray, DataTable dsAssisLd, DataTable dsSrLd, DataTable dsProg) {

		BigDecimal lvQty = BigDecimal.ZERO;
		String lAllStr = "";
		BigDecimal lSlQty = BigDecimal.ZERO;
		BigDecimal lModQty = BigDecimal.ZERO;
		String lNext = "y";
		String lJcFlag = "n";
		String lCalFlag = "y";
		// Keyed by seq, with at most one entry per seq. Each entry holds seq, et_side, dev_code,
		// pos_code and the station demand under dosage.
		HashMap<Object, Map<String, Object>> dsMod = new HashMap<>(16); // 需要进行副面物料异常减扣

		Integer albstatType = moRow.getInt("lbstat_type");
		BigDecimal ajoinBoard = moRow.getNumeric("joined_board");
		Integer moStat = moRow.getInt("mo_stat");
		// 按标签上料扣料时实际拼板数
		BigDecimal stdQty = BigDecimal.ONE;

		if (albstatType == 1 && labelRow.existsAndNotEmpty("lb_qty")
				&& NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
			stdQty = NumberUtils.divide(labelRow.getNumeric("lb_qty"), ajoinBoard);

			if (NumberUtils.greater(stdQty, BigDecimal.ONE)) {
				stdQty = BigDecimal.ONE;
			}
		}
		// Stock check limited to rows on the label's side and skipped for mo_stat 4. A row short
		// of dosage × stdQty fails with smt.msg.1008 only when its side_cn is 2; short rows with
		// other side_cn values go on to allocation.
		if (moStat != 4) {
			if (NumberUtils.greater(labelRow.getNumeric("s_mo_seq"), BigDecimal.ONE)
					&& NumberUtils.equal(labelRow.getNumeric("s_track_seq"), BigDecimal.ONE)) {
				lJcFlag = "y";
			}
			if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
				for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
					if (smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")) {
						continue;
					}
					if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
							NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
						if (smtMesMoWpEtTraceBack.getInt("side_cn") == 2) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1008",
									smtMesMoWpEtTraceBack.getString("mtrl_code"),
									smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
									smtMesMoWpEtTraceBack.getNumeric("dosage")));
						}
					}
					if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
							NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
						lCalFlag = "n";
					}
				}
			}
		}
		// Allocation as in commonDstMoLbMtrl, with four differences: only the label's side is
		// used, et_side is part of the station key, each trace row is inserted as soon as it is
		// built, and side_cn 2 stations are saved for the reduction pass.
		if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
			lvQty = BigDecimal.ZERO;
			lAllStr = "";
			lSlQty = BigDecimal.ZERO;
			lModQty = BigDecimal.ZERO;
			lNext = "y";
			BigDecimal stdDs = BigDecimal.ZERO;
			for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
				lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");

				// canDst is true for rows to skip: rows with nothing left, or rows on a side other
				// than the label's.
				boolean canDst = NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)
						|| smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side");
				if (canDst) {
					continue;
				}
				if (StringUtils.isEmpty(lAllStr)
						|| !lAllStr
								.equals(smtMesMoWpEtTraceBack.getString("dev_code")
										+ smtMesMoWpEtTraceBack.getString("pos_code")
										+ smtMesMoWpEtTraceBack.getInt("et_side"))) {
					// The key joins dev_code, pos_code and et_side as text; for example D1, P3 and
					// side 1 give D1P31.
					lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code")
							+ smtMesMoWpEtTraceBack.getInt("et_side");
					lModQty = BigDecimal.ZERO;
					lSlQty = BigDecimal.ZERO;
					lNext = "n";
					stdDs = NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty);
				}

				lSlQty = NumberUtils.add(lSlQty, lvQty); // 已消耗量
				// 判断当前站位是否已上料超过当前需求量
				DataRow selectParam = DataRowImpl.create();
				selectParam.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
				DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParam);

				// Same short-of-demand case as in commonDstMoLbMtrl: the whole row is charged and
				// v_qty drops to zero.
				if (NumberUtils.less(lSlQty, stdDs)) {
					lModQty = lvQty;
					smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", lModQty);
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						params.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}
					// 物料绑定记录

					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					// The duplicate lookup filters et_side by the order's bom_side, while the
					// inserted trace row takes et_side from the label.
					selectParam.setInt("et_side", moRow.getInt("bom_side"));
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}

					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					insertParams.setObject("et_side", labelRow.getObject("et_side"));
					// Inserted at once rather than batched, so a later row in the same call can
					// find this trace row in the lookup above.
					masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
				} else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("n", lNext)) {
					// 消耗量大于需求量说明当前上料的批次覆盖了需求量
					BigDecimal tmpQty = NumberUtils.subtract(lSlQty, lvQty);
					// Remaining demand after earlier rows, as in commonDstMoLbMtrl: a demand of
					// 1.5 with an earlier row of 1 leaves 0.5 to charge here.
					lModQty = NumberUtils.subtract(stdDs, tmpQty);
					smtMesMoWpEtTraceBack.setNumeric("v_qty",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", lModQty);
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						params.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}
					lNext = "y";
					// Only the row that completes a side_cn 2 station's demand is saved, once per
					// seq. The amount to take from the other side is the whole station demand
					// stdDs, not the charge to this row.
					if (smtMesMoWpEtTraceBack.getInt("side_cn") == 2
							&& !dsMod.keySet().contains(smtMesMoWpEtTraceBack.getString("seq"))) {
						Map<String, Object> dsModMap = new HashMap<>(16);
						dsModMap.put("seq", smtMesMoWpEtTraceBack.getString("seq"));
						dsModMap.put("et_side", smtMesMoWpEtTraceBack.getInt("et_side"));
						dsModMap.put("dev_code", smtMesMoWpEtTraceBack.getString("dev_code"));
						dsModMap.put("pos_code", smtMesMoWpEtTraceBack.getString("pos_code"));
						dsModMap.put("dosage", stdDs);
						dsMod.put(smtMesMoWpEtTraceBack.getObject("seq"), dsModMap);
					}
					// 物料绑定记录
					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					selectParam.setInt("et_side", moRow.getInt("bom_side"));
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}
					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					insertParams.setObject("et_side", labelRow.getObject("et_side"));
					masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
				} else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("y", lNext)) {
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
				}
			}
		}

		// 修改扣料标记
		DataRow params = new DataRowImpl();
		params.setObject("is_post", "y");
		params.setNull("post_msg");
		params.setObject("old_is_post", "n");
		params.setObject("old_post_msg", labelRow.getObject("post_msg"));
		params.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
		params.setObject("old_org_code", moRow.getObject("org_code"));
		masterDaoHelper.updateTable("mes_mo_lb_track", params);
		// PCB追溯处理
		if (Objects.equals("y", pcbRow.getString("pcbTrackFlag"))) {
			this.pcbTraceBack(moRow, labelRow, pcbRow);
		}
		// 锡膏追溯处理
		this.srTraceBack(moRow, labelRow, dsSrLd, dsProg);
		// 辅材绑定处理
		this.assisTraceBack(moRow, labelRow, dsAssisLd, dsProg);

		// With no side_cn 2 stations saved, the other side has nothing to reduce.
		if (dsMod.keySet().size() <= 0) {
			return;
		}
		// Reduction pass: for each saved seq, rows with that seq on a different et_side lose the
		// stored demand. Only the in-memory rows of the hand-tray table change; nothing is written
		// to the database here.
		for (Object key : dsMod.keySet()) {
			Map<String, Object> dsModMap = dsMod.get(key);
			BigDecimal dosage = (BigDecimal) dsModMap.get("dosage");
			lModQty = dosage;
			if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
				/*
				 * 取值后减去 VQTYS
				 */
				for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
					Integer etSide = (Integer) dsModMap.get("et_side");
					String dSeq = (String) key;
					// A row matches when its et_side differs from the saved side and its seq
					// equals the key.
					if (etSide != smtMesMoWpEtTraceBack.getInt("et_side")
							&& Objects.equals(dSeq, smtMesMoWpEtTraceBack.getString("seq"))) {
						// v_qtys drops by the full demand on every matching row, while v_qty is
						// drawn down row by row below.
						smtMesMoWpEtTraceBack.setNumeric("v_qtys",
								NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), dosage));
						// lModQty starts as the demand and is taken from v_qty in row order until
						// it is used up. Example: demand 1.5 with matching rows of v_qty 1 and 2.
						// The first row goes to 0 and leaves 0.5; the second goes to 1.5 and
						// lModQty reaches 0, so later matching rows keep their v_qty.
						if (NumberUtils.greaterEqual(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty)
								&& NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
							smtMesMoWpEtTraceBack.setNumeric("v_qty",
									NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
							lModQty = BigDecimal.ZERO;
						} else if (NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
							lModQty = NumberUtils.subtract(lModQty, smtMesMoWpEtTraceBack.getNumeric("v_qty"));
							// A row holding less than the remainder is emptied, and the rest moves
							// on to the next matching row.
							smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
						}
					}
				}
			}
		}

	}

	/**
	 * Posts a label when the order has a tape table (smtMesMoWpEtTraceBackTupeTape) beside the
	 * hand-tray table. Checks run first and may end the call with nothing written. Tape rows on
	 * the label's side are then charged stdQty per station, and hand-tray rows are allocated as in
	 * topBotDstMoLbMtrl. The label is then marked posted and traced, and the side_cn 2 reduction
	 * pass runs on the hand-tray rows. Only the first tape row's o_etside_c is ever read.
	 */
	@MasterTransactional
	public void twoWayDstMoLbMtrl(DataRow moRow, DataRow labelRow, DataRow pcbRow,
			DataTable smtMesMoWpEtTraceBackTupeTape, DataTable smtMesMoWpEtTraceBackHandTray, DataTable dsAssisLd,
			DataTable dsSrLd, DataTable dsProg) {

		BigDecimal lvQty = BigDecimal.ZERO;
		String lAllStr = "";
		BigDecimal lSlQty = BigDecimal.ZERO;
		BigDecimal lModQty = BigDecimal.ZERO;
		String lNext = "y";
		String lJcFlag = "n";
		String lCalFlag = "y";
		HashMap<Object, Map<String, Object>> dsMod = new HashMap<>(16); // 需要进行副面物料异常减扣

		Integer albstatType = moRow.getInt("lbstat_type");
		BigDecimal ajoinBoard = moRow.getNumeric("joined_board");
		Integer moStat = moRow.getInt("mo_stat");
		// 按标签上料扣料时实际拼板数
		BigDecimal stdQty = BigDecimal.ONE;

		if (albstatType == 1 && labelRow.existsAndNotEmpty("lb_qty")
				&& NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
			stdQty = NumberUtils.divide(labelRow.getNumeric("lb_qty"), ajoinBoard);

			if (NumberUtils.greater(stdQty, BigDecimal.ONE)) {
				stdQty = BigDecimal.ONE;
			}
		}
		if (moStat != 4) {
			// lJcFlag becomes y when the label's s_mo_seq is above 1 and its s_track_seq equals 1.
			// It is used only in the side_cn 2 check below.
			if (NumberUtils.greater(labelRow.getNumeric("s_mo_seq"), BigDecimal.ONE)
					&& NumberUtils.equal(labelRow.getNumeric("s_track_seq"), BigDecimal.ONE)) {
				lJcFlag = "y";
			}
			if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {

				for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
					if (smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")) {

						continue;
					}
					// On the label's side, a row short of dosage × stdQty fails with smt.msg.1008
					// only when its side_cn is 2.
					if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
							NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
						if (smtMesMoWpEtTraceBack.getInt("side_cn") == 2) {

							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1008",
									smtMesMoWpEtTraceBack.getString("mtrl_code"),
									smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
									smtMesMoWpEtTraceBack.getNumeric("dosage")));
						}
					}
					// MO 出料面数>1，且当前bom为附面，且MO前一面附面已完全生产
					if (Objects.equals("y", lJcFlag) && smtMesMoWpEtTraceBack.getInt("side_cn") == 2
							&& smtMesMoWpEtTraceBackTupeTape.isNotEmpty()
							&& smtMesMoWpEtTraceBackTupeTape.get(0).existsAndNotEmpty("o_etside_c")) {
						// Chooses the side text for smt.msg.1009: smt.msg.1011 when the row's
						// et_side is 1, smt.msg.1010 otherwise. The message is thrown for the
						// first side_cn 2 row on the label's side when lJcFlag is y and the first
						// tape row has an o_etside_c value.
						String etSideMsg = messageHelper.get("smt.msg.1010");
						if (smtMesMoWpEtTraceBack.getInt("et_side") == 1) {
							etSideMsg = messageHelper.get("smt.msg.1011");
						}
						throw new BusinessException(messageHelper.getAsFormat("smt.msg.1009",
								smtMesMoWpEtTraceBack.getString("mtrl_code"), etSideMsg));
					}
					// Any short row on the label's side, whatever its side_cn, sets lCalFlag to n.
					if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"),
							NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
						lCalFlag = "n";
					}
				}
			}
			// && binds tighter than ||, so the call returns when any row was short, or when the
			// tape table is non-empty and its first row's o_etside_c equals the label's et_side.
			// This return comes before the posting-flag update and every trace, so the label stays
			// unposted. Orders with mo_stat 4 never reach it.
			boolean flag = Objects.equals("n", lCalFlag) || smtMesMoWpEtTraceBackTupeTape.isNotEmpty()
					&& smtMesMoWpEtTraceBackTupeTape.get(0).getInt("o_etside_c") == labelRow.getInt("et_side");
			if (flag) {
				return;
			}
		}

		// Tape pass: rows on the label's side with v_qty above zero share a per-station demand of
		// stdQty itself, not dosage × stdQty.
		if (smtMesMoWpEtTraceBackTupeTape.isNotEmpty()) {
			for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackTupeTape.getRows()) {
				lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
				if (smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")) {
					continue;

				}
				if (NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)) {
					continue;
				}
				if (moStat != 4) {
					// Unless mo_stat is 4, a row whose avalib_fp_qtys is below stdQty aborts with
					// smt.msg.1003. The message names the tape row with the smallest v_qty in the
					// whole tape table, which need not be the row that is short.
					if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty)) {
						DataRow smtMesMoWpEtTraceBackDate = getTraceBackMinVqtyMtrlCode(smtMesMoWpEtTraceBackTupeTape);
						throw new BusinessException(messageHelper.getAsFormat("smt.msg.1003",
								smtMesMoWpEtTraceBackDate.getString("mtrl_code"),
								smtMesMoWpEtTraceBackDate.getString("pos_code")));
					}
				}
				// A new dev_code + pos_code + et_side key opens the station with lSlQty set to the
				// full demand stdQty. Later rows of the same station start from lModQty, the
				// demand still uncovered.
				if (StringUtils.isEmpty(lAllStr)
						|| !lAllStr
								.equals(smtMesMoWpEtTraceBack.getString("dev_code")
										+ smtMesMoWpEtTraceBack.getString("pos_code")
										+ smtMesMoWpEtTraceBack.getInt("et_side"))) {
					lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code")
							+ smtMesMoWpEtTraceBack.getInt("et_side");
					lModQty = BigDecimal.ZERO;
					lSlQty = stdQty;
					lNext = "n";
				} else {
					lSlQty = lModQty;
				}
				// lModQty becomes the demand left after this row: a positive value means the row
				// falls short; zero or negative means it covers the rest.
				lModQty = NumberUtils.subtract(lSlQty, lvQty);
				// 判断当前站位是否已上料超过当前需求量
				DataRow selectParam = DataRowImpl.create();
				selectParam.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
				DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParam);

				// The row cannot cover what is left, so it is emptied and charged its whole v_qty
				// (lSlQty − lModQty). Example: stdQty 1 with rows of v_qty 0.4 then 0.9. The first
				// row gives lModQty 0.6, so 0.4 is tracked and 0.6 carries to the next row.
				if (NumberUtils.greater(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
					smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
					// avalib_fp_qtys drops by stdQty on every tape row this pass reaches,
					// whichever branch runs.
					smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", NumberUtils.subtract(lSlQty, lModQty));
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						params.setObject("track_qty",
								NumberUtils.subtract(NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty),
										lModQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}

					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					selectParam.setInt("et_side", labelRow.getInt("et_side"));
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}
					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					// The stored trace row takes et_side from the order's bom_side, while the
					// lookup above filters by the label's et_side.
					insertParams.setObject("et_side", moRow.getObject("bom_side"));
					masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
				} else if (NumberUtils.lessEqual(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {

					// The row covers the rest. Continuing the example: lSlQty 0.6 and v_qty 0.9
					// give lModQty −0.3, so v_qty becomes 0.3, 0.6 is tracked and lNext turns y.
					smtMesMoWpEtTraceBack.setNumeric("v_qty",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lSlQty));
					smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", lSlQty);
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						params.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}
					// With lModQty reset to zero, later rows of this station compute a negative
					// remainder, but lNext y sends them to the last branch.
					lModQty = BigDecimal.ZERO;
					lNext = "y";
					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					selectParam.setInt("et_side", labelRow.getInt("et_side"));
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}
					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					insertParams.setObject("et_side", moRow.getObject("bom_side"));
					masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);

				} else {
					// The station is already covered, so only avalib_fp_qtys is lowered.
					smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
				}
			}

		}
		// Hand-tray pass with the same allocation as topBotDstMoLbMtrl, including the same dsMod
		// recording for side_cn 2 stations.
		if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
			lvQty = BigDecimal.ZERO;
			lAllStr = "";
			lSlQty = BigDecimal.ZERO;
			lModQty = BigDecimal.ZERO;
			lNext = "y";
			BigDecimal stdDs = BigDecimal.ZERO;
			for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
				lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");

				// canDst is true for rows to skip; its first two tests are the same as in
				// topBotDstMoLbMtrl.
				boolean canDst = NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)
						|| smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")
						// 关联面工单的站位对应上料不进行过账扣减
						|| (smtMesMoWpEtTraceBackTupeTape.isNotEmpty()
								&& smtMesMoWpEtTraceBackTupeTape.get(0).getInt("o_etside_c") == labelRow
										.getInt("et_side")
								&& smtMesMoWpEtTraceBack.getInt("side_cn") == 1 && moStat != 4);

				if (canDst) {
					continue;
				}
				if (StringUtils.isEmpty(lAllStr)
						|| !lAllStr
								.equals(smtMesMoWpEtTraceBack.getString("dev_code")
										+ smtMesMoWpEtTraceBack.getString("pos_code")
										+ smtMesMoWpEtTraceBack.getInt("et_side"))) {
					lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code")
							+ smtMesMoWpEtTraceBack.getInt("et_side");
					lModQty = BigDecimal.ZERO;
					lSlQty = BigDecimal.ZERO;
					lNext = "n";
					stdDs = NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty);
				}
				lSlQty = NumberUtils.add(lSlQty, lvQty);
				// 判断当前站位是否已上料超过当前需求量
				DataRow selectParam = DataRowImpl.create();
				selectParam.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
				DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParam);

				if (NumberUtils.less(lSlQty, stdDs)) {
					lModQty = lvQty;
					smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", lModQty);
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						params.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}

					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					// As in topBotDstMoLbMtrl, the duplicate lookup uses the order's bom_side, and
					// this pass's trace rows also store bom_side.
					selectParam.setInt("et_side", moRow.getInt("bom_side"));
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}

					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					insertParams.setObject("et_side", moRow.getObject("bom_side"));
					masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);

				} else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("n", lNext)) {
					// 消耗量大于需求量说明当前上料的批次覆盖了需求量
					BigDecimal tmpQty = NumberUtils.subtract(lSlQty, lvQty);
					lModQty = NumberUtils.subtract(stdDs, tmpQty);
					smtMesMoWpEtTraceBack.setNumeric("v_qty",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
					if (null == wpTrackRow) {
						DataRow param = DataRowImpl.create();
						param.setObject("org_code", moRow.getObject("org_code"));
						param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						param.setObject("mo_code", moRow.getObject("mo_code"));
						param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
						param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
						param.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
						param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
						param.setObject("track_qty", lModQty);
						masterDaoHelper.insertTable("mes_mo_wp_track", param);
						smtMesMoWpEtTraceBack.setString("edit_type", "E");
					} else {
						DataRow params = new DataRowImpl();
						params.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
						params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
						params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
						masterDaoHelper.updateTable("mes_mo_wp_track", params);
					}
					lNext = "y";
					if (smtMesMoWpEtTraceBack.getInt("side_cn") == 2
							&& !dsMod.keySet().contains(smtMesMoWpEtTraceBack.getString("seq"))) {
						Map<String, Object> dsModMap = new HashMap<>(16);
						dsModMap.put("seq", smtMesMoWpEtTraceBack.getString("seq"));
						dsModMap.put("et_side", smtMesMoWpEtTraceBack.getInt("et_side"));
						dsModMap.put("dev_code", smtMesMoWpEtTraceBack.getString("dev_code"));
						dsModMap.put("pos_code", smtMesMoWpEtTraceBack.getString("pos_code"));
						dsModMap.put("dosage", stdDs);
						dsMod.put(smtMesMoWpEtTraceBack.getObject("seq"), dsModMap);
					}
					selectParam = DataRowImpl.create();
					selectParam.setString("org_code", moRow.getString("org_code"));
					selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
					selectParam.setString("mo_code", moRow.getString("mo_code"));
					selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
					selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
					selectParam.setString("lb_code", labelRow.getString("lb_code"));
					selectParam.setInt("et_side", moRow.getInt("bom_side"));
					DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
					if (ldRow != null) {
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", labelRow.getInt("et_side"));
						String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
						if (!masterDaoHelper.hasData(sql, selectParam)) {
							throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
									smtMesMoWpEtTraceBack.getObject("ld_inc"),
									smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
									labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
									smtMesMoWpEtTraceBack.getObject("lpn_id")));
						}
					}
					// 插入上料记录
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("mtrl_trace_id", uuidHelper.next());
					insertParams.setObject("org_code", moRow.getObject("org_code"));
					insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
					insertParams.setObject("mo_code", moRow.getObject("mo_code"));
					insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
					insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
					insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
					insertParams.setObject("molb_code", "-");
					insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
					insertParams.setObject("et_side", moRow.getObject("bom_side"));
					masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
				} else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("y", lNext)) {
					smtMesMoWpEtTraceBack.setNumeric("v_qtys",
							NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
				}
			}
		}

		// 修改扣料标记
		DataRow params = new DataRowImpl();
		params.setObject("is_post", "y");
		params.setNull("post_msg");
		params.setObject("old_is_post", "n");
		params.setObject("old_post_msg", labelRow.getObject("post_msg"));
		params.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
		params.setObject("old_org_code", moRow.getObject("org_code"));
		masterDaoHelper.updateTable("mes_mo_lb_track", params);
		// PCB追溯处理
		if (Objects.equals("y", pcbRow.getString("pcbTrackFlag"))) {
			this.pcbTraceBack(moRow, labelRow, pcbRow);
		}
		// 锡膏追溯处理
		this.srTraceBack(moRow, labelRow, dsSrLd, dsProg);
		// 辅材绑定处理
		this.assisTraceBack(moRow, labelRow, dsAssisLd, dsProg);

		// The reduction pass works as in topBotDstMoLbMtrl. Each saved seq's demand is taken from
		// same-seq rows on the other side, changing only the in-memory v_qtys and v_qty.
		if (dsMod.keySet().size() <= 0) {
			return;
		}
		for (Object key : dsMod.keySet()) {
			Map<String, Object> dsModMap = dsMod.get(key);
			BigDecimal dosage = (BigDecimal) dsModMap.get("dosage");
			lModQty = dosage;
			if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
				for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
					Integer etSide = (Integer) dsModMap.get("et_side");
					String dSeq = (String) key;
					if (etSide != smtMesMoWpEtTraceBack.getInt("et_side")
							&& Objects.equals(dSeq, smtMesMoWpEtTraceBack.getString("seq"))) {
						smtMesMoWpEtTraceBack.setNumeric("v_qtys",
								NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), dosage));
						if (NumberUtils.greaterEqual(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty)
								&& NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
							smtMesMoWpEtTraceBack.setNumeric("v_qty",
									NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
							lModQty = BigDecimal.ZERO;
						} else if (NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
							lModQty = NumberUtils.subtract(lModQty, smtMesMoWpEtTraceBack.getNumeric("v_qty"));
							smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
						}
					}
				}
			}
		}
	}

	/**
	 * Charges PCB loading for a label unless a PCB material is already traced for it. It groups
	 * the rows of pcbRow's pcbDataSet by main_code and charges the first row of each group with
	 * stdQty, writing track and trace rows for it. It lowers avalib_fp_qtys on the rest of the
	 * group. After each group, rows whose v_qty is zero or less are dropped from the table.
	 */
	private void pcbTraceBack(DataRow moRow, DataRow labelRow, DataRow pcbRow) {
		// Looks up the label's src_lb_code, limited to label rows created within the last two
		// months of database server time.
		String sql = "select src_lb_code from mes_mo_lb a  where org_code=:org_code and a.mo_code=:mo_code and a.lb_code=:lb_code and a.created_date>=:date1 ";
		Calendar cal = Calendar.getInstance();
		cal.setTime(masterDaoHelper.getServerDateTime());
		cal.add(Calendar.MONTH, -2);

		// The trace window ends one day after the current server time and starts at the same
		// two-months-back date used above.
		Calendar CalendarEnd = Calendar.getInstance();
		CalendarEnd.setTime(masterDaoHelper.getServerDateTime());
		CalendarEnd.add(Calendar.DATE, 1);

		DataRow selectParam = DataRowImpl.create();
		selectParam.setString("org_code", moRow.getString("org_code"));
		selectParam.setString("mo_code", moRow.getString("mo_code"));
		selectParam.setString("lb_code", labelRow.getString("lb_code"));
		selectParam.setDate("date1", cal.getTime());
		DataTable mesMoLbTable = masterDaoHelper.select(sql, selectParam);
		String srcLbCode = "";
		// srcLbCode stays empty when no label row is found or its src_lb_code is empty, and it is
		// bound into the IN list below even then.
		if (mesMoLbTable.isNotEmpty() && mesMoLbTable.get(0).existsAndNotEmpty("src_lb_code")) {
			srcLbCode = mesMoLbTable.get(0).getString("src_lb_code");
		}
		// Finds the order's material locations whose material has mtrl_spcl 4 and already has a
		// trace row for this label or its source label within the window.
		sql = "select * from bs_mo_mtrlloc a \n"
				+ "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code  and b.mtrl_spcl=4   \n"
				+ "   and exists(select 1 from mes_mo_trace_mtrl x where b.org_code=x.org_code and b.mtrl_code=x.mtrl_code   \n"
				+ "   and x.lb_code in(:lb_code,:src_lb_code)  \n" + "   and x.created_date between :date1 and :date2 )";
		selectParam.setString("src_lb_code", srcLbCode);
		selectParam.setDate("date2", CalendarEnd.getTime());
		DataTable mesMoLbPcbTable = masterDaoHelper.select(sql, selectParam);
		// Any hit means PCB material is already traced for this label, so nothing is charged.
		if (mesMoLbPcbTable.isNotEmpty()) {
			return;
		}
		BigDecimal joinedBoard = moRow.getNumeric("joined_board");
		Integer moStat = moRow.getInt("mo_stat");
		Integer lbstatType = moRow.getInt("lbstat_type");
		// A joined_board of zero is treated as one.
		if (NumberUtils.equal(joinedBoard, BigDecimal.ZERO)) {
			joinedBoard = BigDecimal.ONE;
		}
		Integer num = bsPhasePrmService.getInt(moRow.getString("org_code"),moRow.getString("phase_code"),
				"mesp0049", true);
		// 按标签上料扣料时实际拼板数
		BigDecimal stdQty = BigDecimal.ONE;
		// lbstat_type 1:标签上料 2:站位上料
		if (lbstatType == 1) {
			// Unlike the other methods, stdQty here is a whole count, not a share. With
			// lbstat_type 1 it is lb_qty when positive, else joined_board; otherwise it stays 1.
			// Example: lb_qty 2 gives 2; an empty lb_qty with joined_board 4 gives 4.
			if (labelRow.existsAndNotEmpty("lb_qty")
					&& NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				stdQty = labelRow.getNumeric("lb_qty");
			} else {
				stdQty = joinedBoard;
			}
		}
		DataTable smtMesMoWpEtTraceBackPcb = pcbRow.getObject("pcbDataSet", DataTable.class);
		// An empty pcbDataSet aborts with smt.msg.1005 naming the order.
		if (smtMesMoWpEtTraceBackPcb.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.1005", moRow.getString("mo_code")));
		}
		// The map's keys are the distinct main_code values. A HashMap sets no order, so groups are
		// handled in no fixed sequence.
		HashMap<String, String> mainMap = new HashMap<>(16);
		for (int i = 0; i < smtMesMoWpEtTraceBackPcb.size(); i++) {
			mainMap.put(smtMesMoWpEtTraceBackPcb.get(i).getString("main_code"), "");
		}
		Iterator<Map.Entry<String, String>> iteratorArr = mainMap.entrySet().iterator();
		while (iteratorArr.hasNext()) {
			Map.Entry<String, String> entry = iteratorArr.next();
			String lNext = "y";
			BigDecimal lSlQty = BigDecimal.ZERO;
			BigDecimal lModQty = BigDecimal.ZERO;
			String addFlg = "n";
			BigDecimal addQty = BigDecimal.ZERO;
			// Per-group state: mainFirst marks the group's first row, addFlg turns y once a trace
			// row is written, and addQty holds the amount that row was charged.
			Boolean mainFirst = true;
			for (int i = 0; i < smtMesMoWpEtTraceBackPcb.size(); i++) {
				if (Objects.equals(smtMesMoWpEtTraceBackPcb.get(i).getString("main_code"), entry.getKey())) {
					DataRow smtMesMoWpEtTraceBack = smtMesMoWpEtTraceBackPcb.get(i);
					// Every row of the group, including rows that are not charged, needs
					// avalib_fp_qtys of at least stdQty; otherwise smt.msg.1006 aborts.
					if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty)) {
						throw new BusinessException(
								messageHelper.getAsFormat("smt.msg.1006", moRow.getString("mo_code")));
					}
					// The group's first row starts with the full stdQty as demand and lNext n;
					// later rows start from lModQty.
					if (mainFirst) {
						lModQty = BigDecimal.ZERO;
						lSlQty = stdQty;
						lNext = "n";
						mainFirst = false;
					} else {
						lSlQty = lModQty;
					}
					// lModQty is the demand left after this row's v_qty.
					lModQty = NumberUtils.subtract(lSlQty, smtMesMoWpEtTraceBack.getNumeric("v_qty"));
					// 判断当前站位是否已上料超过当前需求量
					selectParam = DataRowImpl.create();
					selectParam.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
					DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParam);
					// Both charging branches set addFlg and lNext to y on the group's first row,
					// so only that row is charged and later rows go to the last branch. This
					// branch covers a row that falls short or exactly covers: stdQty 2 and v_qty
					// 0.5 give lModQty 1.5, the row is emptied, 0.5 is tracked and addQty is 0.5.
					if (NumberUtils.greaterEqual(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) { // 大于等于0的时候，值用0
						smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
						smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys",
								NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
						// 物料绑定记录
						addQty = NumberUtils.subtract(lSlQty, lModQty);
						if (null == wpTrackRow) {
							DataRow param = DataRowImpl.create();
							param.setObject("org_code", moRow.getObject("org_code"));
							param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
							param.setObject("mo_code", moRow.getObject("mo_code"));
							param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
							param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
							param.setObject("dosage",
									DataRowUtils.getObjectOrOldDef(smtMesMoWpEtTraceBack, "dosage", BigDecimal.ZERO));
							param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
							param.setObject("track_qty", NumberUtils.subtract(lSlQty, lModQty));
							masterDaoHelper.insertTable("mes_mo_wp_track", param);
							smtMesMoWpEtTraceBack.setString("edit_type", "E");
						} else {
							DataRow params = new DataRowImpl();
							params.setObject("track_qty",
									NumberUtils.subtract(
											NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty), lModQty));
							params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
							params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
							masterDaoHelper.updateTable("mes_mo_wp_track", params);
						}

						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
						selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						// This lookup and the trace row use the PCB row's own et_side, while the
						// label-track check uses the label's.
						selectParam.setInt("et_side", smtMesMoWpEtTraceBack.getInt("et_side"));
						DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
						if (ldRow != null) {
							selectParam = DataRowImpl.create();
							selectParam.setString("org_code", moRow.getString("org_code"));
							selectParam.setString("mo_code", moRow.getString("mo_code"));
							selectParam.setString("lb_code", labelRow.getString("lb_code"));
							selectParam.setInt("et_side", labelRow.getInt("et_side"));
							sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
							if (!masterDaoHelper.hasData(sql, selectParam)) {
								throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
										smtMesMoWpEtTraceBack.getObject("ld_inc"),
										smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
										labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
										smtMesMoWpEtTraceBack.getObject("lpn_id")));
							}
						}
						// The trace row is written only for the group's first charged row; addFlg
						// stops a second one.
						if (Objects.equals("n", addFlg)) {
							// 插入上料记录
							DataRow insertParams = DataRowImpl.create();
							insertParams.setObject("mtrl_trace_id", uuidHelper.next());
							insertParams.setObject("org_code", moRow.getObject("org_code"));
							insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
							insertParams.setObject("mo_code", moRow.getObject("mo_code"));
							insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
							insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
							insertParams.setObject("lpn",
									DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
							insertParams.setObject("molb_code", "-");
							insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
							insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
							masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
							addFlg = "y";
							lNext = "y";
						}
					} else if (NumberUtils.less(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
						smtMesMoWpEtTraceBack.setNumeric("v_qty",
								NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lSlQty));
						smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys",
								NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
						addQty = lSlQty;
						if (null == wpTrackRow) {
							DataRow param = DataRowImpl.create();
							param.setObject("org_code", moRow.getObject("org_code"));
							param.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
							param.setObject("mo_code", moRow.getObject("mo_code"));
							param.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
							param.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
							param.setObject("dosage",
									DataRowUtils.getObjectOrOldDef(smtMesMoWpEtTraceBack, "dosage", BigDecimal.ZERO));
							param.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
							param.setObject("track_qty", lSlQty);
							masterDaoHelper.insertTable("mes_mo_wp_track", param);
							smtMesMoWpEtTraceBack.setString("edit_type", "E");
						} else {
							DataRow params = new DataRowImpl();
							params.setObject("track_qty",
									NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty));
							params.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
							params.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
							masterDaoHelper.updateTable("mes_mo_wp_track", params);
						}
						lModQty = BigDecimal.ZERO;
						lNext = "y";
						// 物料绑定记录
						selectParam = DataRowImpl.create();
						selectParam.setString("org_code", moRow.getString("org_code"));
						selectParam.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
						selectParam.setString("mo_code", moRow.getString("mo_code"));
						selectParam.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
						selectParam.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
						selectParam.setString("lb_code", labelRow.getString("lb_code"));
						selectParam.setInt("et_side", smtMesMoWpEtTraceBack.getInt("et_side"));
						DataRow ldRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParam);
						if (ldRow != null) {
							selectParam = DataRowImpl.create();
							selectParam.setString("org_code", moRow.getString("org_code"));
							selectParam.setString("mo_code", moRow.getString("mo_code"));
							selectParam.setString("lb_code", labelRow.getString("lb_code"));
							selectParam.setInt("et_side", labelRow.getInt("et_side"));
							sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
							if (!masterDaoHelper.hasData(sql, selectParam)) {
								throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
										smtMesMoWpEtTraceBack.getObject("ld_inc"),
										smtMesMoWpEtTraceBack.getObject("mo_code"), labelRow.getObject("lb_code"),
										labelRow.getObject("et_side"), smtMesMoWpEtTraceBack.getObject("mtrl_code"),
										smtMesMoWpEtTraceBack.getObject("lpn_id")));
							}
						}
						if (Objects.equals("n", addFlg)) {
							// 插入上料记录
							DataRow insertParams = DataRowImpl.create();
							insertParams.setObject("mtrl_trace_id", uuidHelper.next());
							insertParams.setObject("org_code", moRow.getObject("org_code"));
							insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
							insertParams.setObject("mo_code", moRow.getObject("mo_code"));
							insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
							insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
							insertParams.setObject("lpn",
									DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
							insertParams.setObject("molb_code", "-");
							insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
							insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
							masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
							addFlg = "y";
							lNext = "y";
						}
					} else {
						// Rows after the charged one lose addQty, the amount the first row was
						// charged, from avalib_fp_qtys. Example: addQty 2 takes a later row from 5
						// to 3.
						if (Objects.equals("n", addFlg)) {
							smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys",
									NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
						} else {
							smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys",
									NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), addQty));

						}
					}
				}
			}
			// 不够使用的情况下删除
			Iterator<DataRowImpl> iterator = smtMesMoWpEtTraceBackPcb.iterator();
			// After each group, rows with v_qty of zero or less are removed from the table. This
			// includes rows of groups not yet handled, which are then neither checked nor reduced.
			while (iterator.hasNext()) {
				DataRowImpl smtMesMoWpEtTraceBack = iterator.next();
				if (NumberUtils.lessEqual(smtMesMoWpEtTraceBack.getNumeric("v_qty"), BigDecimal.ZERO)) {
					iterator.remove();
				}
			}

		}
	}

	/**
	 * Traces one solder paste load for the label. It finds the production window the label falls
	 * in, collects the loads within that window and stores a trace row for the chosen load.
	 * Nothing happens when either table is empty or no load lies in the window.
	 */
	private void srTraceBack(DataRow moRow, DataRow labelRow, DataTable dsSrLd, DataTable dsProg) {
		if (dsProg.isEmpty() || dsSrLd.isEmpty()) {
			return;
		}
		DataTable dsSubSrTable = new DataTable();
		// Only the first dsProg row in table order whose tb_date is not after the label's
		// created_date is used; the loop breaks right after collecting its loads.
		for (DataRow progRow : dsProg.getRows()) {
			if (progRow.getDate("tb_date").getTime() > labelRow.getDate("created_date").getTime()) {
				continue;
			}
			Date bofDate = progRow.getDate("tb_date");
			Date eofDate = progRow.getDate("tf_date");
			for (DataRow srRow : dsSrLd.getRows()) {
				// A load belongs to the window when its ld_date lies between tb_date and tf_date,
				// with both ends included.
				if (srRow.getDate("ld_date").getTime() >= bofDate.getTime()
						&& srRow.getDate("ld_date").getTime() <= eofDate.getTime()) {
					dsSubSrTable.add((DataRowImpl) srRow);
				}
			}
			break;
		}
		if (dsSubSrTable.isEmpty()) {
			return;
		}
		DataRow srCurRow = DataRowImpl.create();
		// Picks the first collected load, in dsSrLd order, loaded no later than the label was
		// created; if there is none, the last collected load is used. Example: with the label
		// created at 10:00, loads at 10:30 then 09:00 give 09:00; loads at 10:30 then 11:00 give
		// 11:00.
		for (int i = 0; i < dsSubSrTable.size(); i++) {
			DataRow srSubRow = dsSubSrTable.get(i);
			if (srSubRow.getDate("ld_date").getTime() <= labelRow.getDate("created_date").getTime()) {
				srCurRow = srSubRow;
				break;
			}
			if (i == dsSubSrTable.size() - 1) {
				srCurRow = srSubRow;
				break;
			}
		}
		// One trace row is written for the chosen load, with the label's lb_code and et_side.
		DataRow insertParams = DataRowImpl.create();
		insertParams.setObject("mtrl_trace_id", uuidHelper.next());
		insertParams.setObject("org_code", moRow.getObject("org_code"));
		insertParams.setObject("ld_inc", srCurRow.getObject("ld_inc"));
		insertParams.setObject("mo_code", moRow.getObject("mo_code"));
		insertParams.setObject("mtrl_code", srCurRow.getObject("mtrl_code"));
		insertParams.setObject("lpn_id", srCurRow.getObject("lpn_id"));
		insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(srCurRow, "lpn", "-"));
		insertParams.setObject("molb_code", "-");
		insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
		insertParams.setObject("et_side", labelRow.getObject("et_side"));
		masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
	}

	/**
	 * Auxiliary material counterpart of srTraceBack: the same window choice over dsProg, then one
	 * trace row per main_code through assisLoopTraceBack.
	 */
	private void assisTraceBack(DataRow moRow, DataRow labelRow, DataTable dsAssisLd, DataTable dsProg) {
		if (dsProg.isEmpty() || dsAssisLd.isEmpty()) {
			return;
		}
		DataTable dsSubAssisLtable = new DataTable();
		for (DataRow progRow : dsProg.getRows()) {
			if (progRow.getDate("tb_date").getTime() > labelRow.getDate("created_date").getTime()) {
				continue;
			}
			Date bofDate = progRow.getDate("tb_date");
			Date eofDate = progRow.getDate("tf_date");
			for (DataRow assisRow : dsAssisLd.getRows()) {
				if (assisRow.getDate("ld_date").getTime() >= bofDate.getTime()
						&& assisRow.getDate("ld_date").getTime() <= eofDate.getTime()) {
					dsSubAssisLtable.add((DataRowImpl) assisRow);
				}
			}
			break;
		}
		// An empty collection is handled by the recursive helper, which returns at once.
		this.assisLoopTraceBack(moRow, labelRow, dsSubAssisLtable);
	}

	/**
	 * Recursive. Each call takes the main_code of the first remaining row, writes one trace row
	 * for it, removes every row of that main_code and calls itself. It stops when the table is
	 * empty, after one call per distinct main_code.
	 */
	private void assisLoopTraceBack(DataRow moRow, DataRow labelRow, DataTable dsSubAssisLtable) {
		if (dsSubAssisLtable.isEmpty()) {
			return;
		}
		// Rows with a null main_code form their own group, since Objects.equals matches null with
		// null.
		String mainCode = dsSubAssisLtable.get(0).getString("main_code");
		DataTable dsLd = new DataTable();
		for (DataRow assisSubRow : dsSubAssisLtable.getRows()) {
			if (Objects.equals(assisSubRow.getString("main_code"), mainCode)) {
				dsLd.add((DataRowImpl) assisSubRow);
			}
		}
		DataRow assisCurRow = DataRowImpl.create();
		// Same choice as in srTraceBack: the group's first row loaded no later than the label's
		// creation, else the group's last row.
		for (int i = 0; i < dsLd.size(); i++) {
			DataRow assisSubRow = dsLd.get(i);
			if (assisSubRow.getDate("ld_date").getTime() <= labelRow.getDate("created_date").getTime()) {
				assisCurRow = assisSubRow;
				break;
			}
			if (i == dsLd.size() - 1) {
				assisCurRow = assisSubRow;
				break;
			}
		}
		DataRow insertParams = DataRowImpl.create();
		insertParams.setObject("mtrl_trace_id", uuidHelper.next());
		insertParams.setObject("org_code", moRow.getObject("org_code"));
		insertParams.setObject("ld_inc", assisCurRow.getObject("ld_inc"));
		insertParams.setObject("mo_code", moRow.getObject("mo_code"));
		insertParams.setObject("mtrl_code", assisCurRow.getObject("mtrl_code"));
		insertParams.setObject("lpn_id", assisCurRow.getObject("lpn_id"));
		insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(assisCurRow, "lpn", "-"));
		insertParams.setObject("molb_code", "-");
		insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
		insertParams.setObject("et_side", labelRow.getObject("et_side"));
		masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);

		// Removing the handled group means the next call starts from a different main_code, which
		// is what ends the recursion.
		Iterator<DataRowImpl> iterator = dsSubAssisLtable.getRows().iterator();
		while (iterator.hasNext()) {
			DataRowImpl assisSubRow = iterator.next();
			if (Objects.equals(assisSubRow.getString("main_code"), mainCode)) {
				iterator.remove();
			}
		}
		// 循环再次分析表
		this.assisLoopTraceBack(moRow, labelRow, dsSubAssisLtable);
	}

	/**
	 * 获取Vqty最小的物料信息
	 */
	private DataRow getTraceBackMinVqtyMtrlCode(DataTable smtMesMoWpEtTraceBackTable) {
		// Returns the tape row with the smallest v_qty, or the only row when there is just one.
		// The caller calls this from inside a loop over the same table, so the table is never
		// empty here.
		if (smtMesMoWpEtTraceBackTable.size() == 1) {
			return smtMesMoWpEtTraceBackTable.get(0);
		}
		//只获取前面1条数据
		List<DataRowImpl> top1 = smtMesMoWpEtTraceBackTable.stream()
				.sorted(Comparator.comparing(p -> p.getNumeric("v_qty"))).limit(1).collect(Collectors.toList());
		// On an ordered stream, sorted keeps equal elements in encounter order. Among rows tied
		// for the smallest v_qty, the first in table order is returned.
		return top1.get(0);

	}
}
