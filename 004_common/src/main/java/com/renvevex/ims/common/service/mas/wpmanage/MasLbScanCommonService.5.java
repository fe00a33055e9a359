package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks run on a label scan before a process transfer. They share state through the nested "row"
 * DataRow inside the request row.
 */
public class MasLbScanCommonService extends BaseService {
	@Autowired
	private MasLbScanCheckService masLbScanCheckService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Each unprefixed code is required only when its a-prefixed counterpart is missing or empty.
	 */
	private void checkTpwpDataParams(DataRow dr) {
		if(dr.notExistsOrIsEmpty("aorg_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"org_code"}, 5L);
		}

		if(dr.notExistsOrIsEmpty("amo_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"mo_code"}, 5L);
		}

		if(dr.notExistsOrIsEmpty("awp_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"wp_code"}, 5L);
		}

		// wu_code is needed only when is_wu is absent, empty or "n" and awu_code is also empty.
		if((dr.notExistsOrIsEmpty("is_wu") || "n".equals(dr.getString("is_wu"))) && dr.notExistsOrIsEmpty("awu_code")) {
			this.checkHelper.checkDataRow(dr, new String[]{"wu_code"}, 5L);
		}

		// Later checks cast "row" without a null test, so it must exist from here on.
		if(dr.notExistsOrIsEmpty("row")) {
			dr.setObject("row", new DataRowImpl());
		}

	}

	// Asks the client to confirm when labels are still at this process (up to three are listed).
	private void mesCheckBtUpMoTfRpho(DataRow dr) {
		// Line 86 sets tips_msg_9 to "y" before raising the confirmation. When the client
		// resubmits the same row after confirming, this branch skips the check and clears
		// tips_msg.
		if(dr.existsAndNotEmpty("tips_msg_9") && "y".equals(dr.getString("tips_msg_9"))) {
			dr.remove("tips_msg");
		} else {
			var row = (DataRow) dr.getObject("row", DataRow.class);
			DataRow phaseHd = (DataRow) row.getObject("phase_hd", DataRow.class);
			var temp = new DataRowImpl();
			temp.setObject("org_code", dr.getObject("aorg_code"));
			temp.setObject("mo_code", dr.getObject("amo_code"));
			DataTable dts = null;
			// Phase type 5 looks for merged labels in mas_rp_hd keyed by merge_tpwp_id. Every
			// other phase looks for labels in mes_mo_lb with wp_rs 0 and a positive quantity.
			if(5 == phaseHd.getInt("phase_type")) {
				String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" +
						"and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
				temp.setObject("merge_tpwp_id", dr.getObject("mo_tpwp_id"));
				dts = masterDaoHelper.select(sql, temp);
			} else {
				String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" +
						"and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
				temp.setObject("mo_tpwp_id", dr.getObject("mo_tpwp_id"));
				dts = masterDaoHelper.select(sql, temp);
			}

			if(dts.isEmpty()) {
				return;
			}

			StringBuilder s = new StringBuilder();

			// At most three labels are listed. Line 81 appends the "more" suffix only when over
			// three rows came back.
			for(int i = 0; i < dts.size() && i != 3; ++i) {
				s.append(((DataRow)dts.get(i)).getString("lb_code") + this.messageHelper.get("common.stopsign"));
			}

			// Drops exactly one trailing character, so this assumes "common.stopsign" yields a
			// single character. dts is non-empty here, so s always holds at least one label.
			String s1 = s.substring(0, s.length() - 1);
			if(dts.size() > 3) {
				s1 = s1 + this.messageHelper.get("bs.msg.3107");
			}

			String msg = this.messageHelper.getAsFormat("mes.msg.0985", new Object[]{s1});
			dr.setString("tips_msg_9", "y");
			throw new ClientConfirmException("tips_msg", msg);
		}
	}

	// The code validates preceding work processes are complete before transferring.
	private void mesCheckBtUpMoTfAllPreWp(DataRow dr) {
		// A missing tf_mo_stat skips the whole check.
		if(dr.notExistsOrIsEmpty("tf_mo_stat")) {
			return;
		}

		if(2  == dr.getInt("tf_mo_stat")) {
			return;
		}
		var row = (DataRow) dr.getObject("row", DataRow.class);
		if(row.notExistsOrIsEmpty("pre_wp_list")) {
			return;
		}
		// pre_wp_list is stored by mesCheckBtUpMoTfPreWp, and bs_mo_prog_wps by
		// mesCheckBtUpMoTfPreWpOne. Both must run on this row before this check.
		List<DataRowImpl> list = (List) row.getObject("pre_wp_list", List.class);
		// A predecessor flagged as an NG-handling process is not checked.
		if(!list.isEmpty() && "y".equals(list.get(0).getString("is_ngdeal_wp"))) {
			return;
		}

		var preWps = new ArrayList<String>();
		// Creates the pre_wps list that mesCheckBtUpMoTfAllPreWpFor appends to and reads back for
		// the message.
		row.setString("stop_pre_wp", "y");
		row.setObject("pre_wps", preWps);
		this.mesCheckBtUpMoTfAllPreWpFor(dr, list);

	}

	private void mesCheckBtUpMoTfAllPreWpFor(DataRow dr, List<DataRowImpl> list) {
		if(list.isEmpty()) {
			return;
		}
		AtomicBoolean flag = new AtomicBoolean(false);
		DataRow row = (DataRow) dr.getObject("row", DataRow.class);
		DataTable progWps = (DataTable) row.getObject("bs_mo_prog_wps", DataTable.class);
		List<String> preWps = (List) row.getObject("pre_wps", List.class);
		AtomicInteger counts = new AtomicInteger(0);
		List<String> wps = new ArrayList<>();
		// Only the first predecessor's wp_code is checked. Its progress rows must exist in
		// bs_mo_prog_wps because preWp.get(0) is read next.
		List<DataRowImpl> preWp =
				(List) progWps.stream().filter(b -> list.get(0).getString("wp_code").equals(b.getString("wp_code")))
						.collect(Collectors.toList());
		if(preWp.get(0).notExistsOrIsEmpty("par_wp_grp")) {
			preWp.forEach(b -> {
				if(!preWps.contains(b.getString("wp_code"))) {
					preWps.add(b.getString("wp_code"));
				}

				// A predecessor outside any group passes when any one of its progress rows has
				// wp_stat 4.
				if(4 == b.getInt("wp_stat")) {
					counts.addAndGet(1);
				}

			});
			if(counts.get() > 0) {
				return;
			}
			// Only tf_mo_stat 1 raises the error. Line 97 already returned for 2, and other values
			// fall through silently.
			if (1 == dr.getInt("tf_mo_stat")) {
				flag.set(true);
			}
			if (flag.get()) {
				StringBuilder preWpmsg = new StringBuilder();
				for (var i = 0; i < preWps.size(); ++i) {
					if (!wps.contains(preWps.get(i))) {
						if(wps.size() == 3) {
							break;
						}
						wps.add(preWps.get(i));
						preWpmsg.append(preWps.get(i) + this.messageHelper.get("common.stopsign"));
					}
				}
				var names = preWpmsg.substring(0, preWpmsg.length() - 1);
				String msg = this.messageHelper.getAsFormat("mes.msg.0984", new Object[]{names, dr.getString("awp_code")});
				throw new BusinessException(msg);
			}
			return;
		} else {
			List<DataRowImpl> preWpGrp =
					(List) progWps.stream()
							.filter(b -> preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp")))
							.collect(Collectors.toList());
			var wpTemps = new ArrayList<String>();
			var wpTemps1 = new ArrayList<String>();
			// Group type 1 needs every distinct wp_code in the group to have a row at wp_stat 4.
			// wpTemps1 keeps a code with several such rows from being counted twice. Example:
			// members A and B, only A at 4, gives counts 1 against 2, so the transfer fails.
			if (1 == preWp.get(0).getInt("par_wp_grp_type")) {
				preWpGrp.forEach(b -> {
					if (!wpTemps.contains(b.getString("wp_code"))) {
						wpTemps.add(b.getString("wp_code"));
					}

					if (4 == b.getInt("wp_stat")) {
						if (!wpTemps1.contains(b.getString("wp_code"))) {
							wpTemps1.add(b.getString("wp_code"));
							counts.addAndGet(1);
						}
					} else {
						// preWps may collect the same code more than once. The message loop
						// removes duplicates and stops at three names.
						preWps.add(b.getString("wp_code"));
					}

				});
				if (counts.get() != wpTemps.size() && 1 == dr.getInt("tf_mo_stat")) {
					flag.set(true);
				}
			}
			// Group type 2 passes when at least one row in the group has wp_stat 4.
			if (2 == preWp.get(0).getInt("par_wp_grp_type")) {
				preWpGrp.forEach(b -> {
					if (!wpTemps.contains(b.getString("wp_code"))) {
						wpTemps.add(b.getString("wp_code"));
					}

					if (4 == b.getInt("wp_stat")) {
						counts.addAndGet(1);
					} else {
						preWps.add(b.getString("wp_code"));
					}

				});
				if (counts.get() <= 0) {
					if (1 == dr.getInt("tf_mo_stat")) {
						flag.set(true);
					}
				}
			}
			if (flag.get()) {
				StringBuilder preWpmsg = new StringBuilder();
				for (var i = 0; i < preWps.size(); ++i) {
					if (!wps.contains(preWps.get(i))) {
						if (wps.size() == 3) {
							break;
						}
						wps.add(preWps.get(i));
						preWpmsg.append(preWps.get(i) + this.messageHelper.get("common.stopsign"));
					}
				}
				var names = preWpmsg.substring(0, preWpmsg.length() - 1);
				String msg = this.messageHelper.getAsFormat("mes.msg.0984", new Object[]{names, dr.getString("awp_code")});
				throw new BusinessException(msg);
			}
		}

	}

	private void mesCheckBtUpMoTfWpRs(DataRow dr) {
		// Any label of this process and work unit with wp_rs 99 blocks the transfer. The status
		// name comes from the column value map.
		String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
				"and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code and wp_rs = 99";
		var temp = new DataRowImpl();
		temp.setObject("org_code", dr.getObject("aorg_code"));
		temp.setObject("wu_code", dr.getObject("awu_code"));
		temp.setObject("mo_code", dr.getObject("amo_code"));
		temp.setObject("mo_tpwp_id", dr.getObject("mo_tpwp_id"));
		if (this.masterDaoHelper.hasData(sql, temp)) {
			String name = this.columnMapHelper.getColumnValueName("wp_rs", 99);
			var msg = this.messageHelper.getAsFormat("mes.msg.0982", new Object[]{dr.getObject("awp_code"), dr.getObject("awu_code"), name});
			throw new BusinessException(msg);
		}
	}

	private void mesCheckBtUpMoTfSdcl(DataRow dr) {
		// Open sample-check records, those with sdcl_stat 1 or 2, block the transfer. Up to three
		// cl_code values are listed, with no "more" suffix.
		String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
				"and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", dr.getObject("aorg_code"));
		temp.setObject("mo_code", dr.getObject("amo_code"));
		temp.setObject("mo_tpwp_id", dr.getObject("mo_tpwp_id"));
		DataTable dts = this.masterDaoHelper.select(sql, temp);

		if(dts.isNotEmpty()) {
			StringBuilder s = new StringBuilder();

			for(var i = 0; i < dts.size() && i != 3; ++i) {
				DataRow dataRow = dts.get(i);
				s.append(dataRow.getString("cl_code")+ this.messageHelper.get("common.stopsign"));
			}
			String tempSdcl = s.substring(0, s.length() - 1);
			String msg = this.messageHelper.getAsFormat("mes.msg.0983", new Object[]{dr.getString("awp_code"), dr.getString("awu_code"), tempSdcl});
			throw new BusinessException(msg);
		}
	}

	private void mesCheckBtUpMoTfPreWp(DataRow dr) {
		String orgCode = dr.getString("aorg_code");
		String moCode = dr.getString("amo_code");
		String wpCode = dr.getString("awp_code");
		List<DataRowImpl> bsMoTpwpForms = this.masLbScanCheckService.getWpList(orgCode, moCode);
		List<DataRowImpl> tpstruList = this.masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
		var bsMoTpwpDataRow = new DataRowImpl();
		bsMoTpwpDataRow.setObject("mo_code", moCode);
		bsMoTpwpDataRow.setObject("wp_code", wpCode);
		bsMoTpwpDataRow.setObject("org_code", orgCode);
		DataTable list = this.disForPreWp(bsMoTpwpDataRow);
		// No collected, non-NG predecessor means there is nothing to verify.
		if (list.isEmpty()) {
			return;
		}
		if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
			return;
		}
		var row3 = (DataRow) dr.getObject("row", DataRow.class);
		row3.setObject("bs_mo_tpwp_forms", bsMoTpwpForms);
		row3.setObject("tpstru_list", tpstruList);
		row3.setObject("pre_wp_list", list.getRows());

		this.mesCheckBtUpMoTfPreWpOne(dr, list.getRows());

	}

	private DataTable disForPreWp(DataRow dr) {
		DataRow bsMoTpwpDataRow = new DataRowImpl();
		bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
		bsMoTpwpDataRow.setString("org_code", dr.getString("org_code"));
		bsMoTpwpDataRow.setString("mo_code", dr.getString("mo_code"));
		bsMoTpwpDataRow.setString("wp_code", dr.getString("wp_code"));
		bsMoTpwpDataRow.setLong("check_type", 4609L);
		bsMoTpwpDataRow = this.checkHelper.checkData(bsMoTpwpDataRow);
		// For a process inside a parallel group, the group's lowest-seq member replaces it as the
		// starting point, so predecessors are looked up from the head of the group.
		if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
			DataRow dataRow = new DataRowImpl();
			dataRow.setString("org_code", dr.getString("org_code"));
			dataRow.setString("mo_code", dr.getString("mo_code"));
			dataRow.setString("par_wp_grp", bsMoTpwpDataRow.getString("par_wp_grp"));
			String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
					" from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
			DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
			if (dataTable.isNotEmpty()) {
				bsMoTpwpDataRow = dataTable.get(0);
			}
		}

		// Only predecessors that are collection processes and not NG-handling are returned.
		String sql = "select pretp.mo_tpwp_id, pretp.org_code, pretp.mo_code, pretp.tp_code, pretp.tp_seq, pretp.wp_code, pretp.seq, pretp.is_clct_wp, pretp.is_ngdeal_wp, pretp.is_bat_exec, pretp.is_rex_bat, pretp.is_tf_lb, pretp.is_bat_qc, pretp.cl_lev_type, pretp.lbwp_dpart_type, pretp.is_retest, pretp.is_rnd_wp_type, pretp.rnd_wp_type, pretp.rnd_wp_nu, pretp.rnd_wp_de, pretp.rnd_ctl_type, pretp.is_auto_rp, pretp.bat_qc_rnd_type, pretp.wrule_code, pretp.rework_tp_code, pretp.par_wp_grp, pretp.par_wp_grp_type, pretp.lbcre_type, pretp.new_lbtype_code, pretp.lb_stdqty, pretp.lbrule_code, pretp.olbrule_code, pretp.label_temp_code, pretp.is_pspl_fst, pretp.remark, pretp.wp_work_type, pretp.is_auto_scrap, pretp.rp_scrap_times\n" +
				" from bs_mo_tpstru t\n" +
				" left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n" +
				" left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
				" where t.org_code =:org_code and t.mo_code =:mo_code and t.wp_code =:wp_code and pretp.is_clct_wp = 'y' and pretp.is_ngdeal_wp = 'n' ";
		DataTable dataTable = this.masterDaoHelper.select(sql, bsMoTpwpDataRow);
		if (dataTable.isEmpty()) {
			return new DataTable();
		}
		var dataRow = dataTable.get(0);
		// Skip past this process when its is_rnd_wp_type is 2 and look further back
		if (2 == dataRow.getInt("is_rnd_wp_type")) {
			String wpCode = dataRow.getString("wp_code");
			bsMoTpwpDataRow.setString("wp_code", wpCode);
			// Only the first predecessor row is examined. The walk keeps going back while that row
			// has is_rnd_wp_type 2.
			return this.disForPreWp(bsMoTpwpDataRow);
		} else {
			return dataTable;
		}
	}

	private void mesCheckBtUpMoTfPreWpOne(DataRow dr, List<DataRowImpl> list) {
		var row = (DataRow) dr.getObject("row", DataRow.class);
		var dataRow = list.get(0);
		var temp = new DataRowImpl();
		temp.setObject("org_code", dr.getObject("aorg_code"));
		temp.setObject("mo_code", dr.getObject("amo_code"));
		temp.setObject("wp_code", dataRow.getObject("wp_code"));

		String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n" +
				" from bs_mo_prog_wp a" +
				"\nleft join bs_mo_tpwp b on a.org_code = b.org_code\n" +
				"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
				"left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n'";
		// Loads all non-cancelled progress rows of the order, not just the predecessor's, so the
		// group filters and the later all-predecessor check can reuse them.
		DataTable progs = this.masterDaoHelper.select(sql, temp);
		// Stored before the emptiness check, so the row carries the table even when the error is
		// raised.
		row.setObject("bs_mo_prog_wps", progs);
		// An order without any non-cancelled progress rows is rejected with its org and order
		// codes.
		if (progs.isEmpty()) {
			String msg = this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{dr.getString("aorg_code") ,dr.getString("amo_code")});
			throw new BusinessException(msg);
		}
		List<DataRowImpl> progWps = (List) progs.stream().filter(b -> b.getString("wp_code")
				.equals(dataRow.getString("wp_code"))).collect(Collectors.toList());
		if (progWps.isEmpty()) {
			return;
		}

		AtomicBoolean flag1 = new AtomicBoolean(true);
		StringBuilder s1 = new StringBuilder();

		// This check treats wp_stat 4 or 5 as finished, unlike mesCheckBtUpMoTfAllPreWpFor, which
		// only accepts 4. A single finished row clears flag1, so the error fires only when no
		// ungrouped row is finished.
		progWps.forEach(b -> {
			if (b.notExistsOrIsEmpty("par_wp_grp")) {
				if (5 != b.getInt("wp_stat") && 4 != b.getInt("wp_stat")) {
					var name = this.columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
					var msg1 = this.messageHelper.getAsFormat("mes.msg.0981", new Object[]{b.getString("wp_code"), name});
					// Acts as "continue" inside the lambda, so only the first unfinished row's
					// message is kept.
					if (s1.toString().length() > 0) {
						return;
					}
					s1.append(msg1);
				} else {
					flag1.set(false);
				}
			}
		});

		if(progWps.get(0).notExistsOrIsEmpty("par_wp_grp")) {
			if (flag1.get()) {
				if (s1.toString().length() > 0) {
					throw new BusinessException(s1.toString());
				}
			}
			return;
		} else {
			var parWpGrp = progWps.get(0).getString("par_wp_grp");
			List<DataRowImpl> progGrp = (List) progs.stream().filter(b -> parWpGrp.equals(b.getString("par_wp_grp")))
					.collect(Collectors.toList());
			var preWps = new ArrayList<DataRow>();
			var msgs = new StringBuilder();
			var msgVals = new StringBuilder();
			AtomicBoolean flag = new AtomicBoolean(false);
			List<String> wpStopSuccess1 = new ArrayList<>();
			List<String> wpStopSuccess2 = new ArrayList<>();
			if (1 == progWps.get(0).getInt("par_wp_grp_type")) {
				progGrp.forEach(b -> {
					if (!wpStopSuccess2.contains(b.getString("wp_code"))) {
						wpStopSuccess2.add(b.getString("wp_code"));
					}
					if (5 != b.getInt("wp_stat") && 4 != b.getInt("wp_stat")) {
						preWps.add(b);
					} else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				});
				// Group type 1 fails unless every distinct wp_code has at least one row at 4 or 5.
				// Type 2 below fails only when none does.
				if(wpStopSuccess1.size() != wpStopSuccess2.size()) {
					flag.set(true);
				}
			}
			if (2 == progWps.get(0).getInt("par_wp_grp_type")) {
				progGrp.forEach(b -> {
					if (5 != b.getInt("wp_stat") && 4 != b.getInt("wp_stat")) {
						preWps.add(b);
					} else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				});
				if(wpStopSuccess1.size() == 0) {
					flag.set(true);
				}
			}
			List<String> wps = new ArrayList<>();
			if (flag.get()) {
				for(int i = 0; i < preWps.size(); ++i) {
					// Codes that already have a finished row are left out. Names and status texts
					// are appended in the same order, so they stay paired in the message.
					if (!wps.contains(preWps.get(i).getString("wp_code")) && !wpStopSuccess1.contains(preWps.get(i).getString("wp_code"))) {
						if(wps.size() == 3) {
							break;
						}
						wps.add(preWps.get(i).getString("wp_code"));
						msgs.append(preWps.get(i).getString("wp_code") + this.messageHelper.get("common.stopsign"));
						var value = this.columnMapHelper.getColumnValueName("wp_stat", preWps.get(i).getInt("wp_stat"));
						msgVals.append(value + this.messageHelper.get("common.stopsign"));
					}
				}
				var names = msgs.substring(0, msgs.length() - 1);
				var nameVals = msgVals.substring(0, msgVals.length() - 1);
				var msg = this.messageHelper.getAsFormat("mes.msg.0981", new Object[]{names ,nameVals});
				throw new BusinessException(msg);
			}
		}

	}

}
