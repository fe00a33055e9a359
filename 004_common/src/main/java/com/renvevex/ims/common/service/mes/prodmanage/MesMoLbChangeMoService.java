/*
 * Moves batch rows in mes_mo_lb from a source order to a target order, where both are bs_mo rows
 * with the same prod_code. queryChgLbs validates the pair and returns the batches eligible to
 * move. If the SKU or lot number differ and the caller has not confirmed, it returns a one-row
 * prompt table instead. submitChgLbs forces both confirmations, reruns that query, narrows the
 * result to the caller's selection, checks each batch type's quantity against the limit from
 * getMaxPqty, and then passes the batch codes to updateLbChangeMo. updateLbChangeMo flags each
 * source batch as changed and inserts or resets its copy under the target, translating step ids
 * through moTpwpIdInfo. Most steps branch on whether the target's mo_type is 1 or 2, and
 * mesServiceIntercept hooks run before the query, once per batch type, and after each batch is
 * saved.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * MES模块 - 工令批次异工令 业务层</br>
 */
public class MesMoLbChangeMoService extends BaseService {

	/**
	 * 阶段参数服务
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * MES服务的中转站
	 */
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	/**
	 * Used only to turn the source order's mo_type value into its display name for the bs.msg.2321
	 * rejection.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 查询可进行异工令的批次(根据来源工令、目标工令)</br>
	 *
	 * @param params<br>
	 *              需要有：org_code,src_mo_code,to_mo_code,all_change,tip_msg1_confirm,tip_msg2_confirm<br>
	 *              all_change:y,全部异工令;n,非全部异工令<br>
	 *              tip_msg1_confirm:y,已确认制品编号不一致提示信息<br>
	 *              tip_msg2_confirm:y,已确认生产批号不一致提示信息<br>
	 * @return 可异工令的批次；需要确认时返回提示信息<br>
	 */
	public DataTable queryChgLbs(final DataRow params) {
		// Rejects the call unless org_code, src_mo_code, to_mo_code and all_change are present.
		// The two tip confirmation flags stay optional and only decide whether a mismatch prompt
		// is returned.
		checkHelper.checkParams(params, new String[]{"org_code", "src_mo_code", "to_mo_code", "all_change"},
				3L);
		// Reads every bs_mo column the checks below rely on, among them mo_type, prod_code,
		// is_cancel, is_over, mo_stat, prod_sku_code, prod_lotno, tp_code and init_lbtype_code.
		String sql = "select org_code, mo_code, phase_code, wplan_code, erp_mo, mo_type, prod_code, cust_code, p_qty,"
				+ " init_pbdate, init_pedate, delivery_date, is_outs, sup_code, bom_ver, pt_code, cal_res_type,"
				+ " tp_code, mo_stat, mo_mp_stat, mo_mp_bdate, mo_mp_edate, pm_dpart, mtrl_mp_stat, mo_omtrl_type,"
				+ " is_over, mo_grp, mo_grp_type, is_bonded, is_prochk, prochk_by, prochk_date, prod_sku_code,"
				+ " prod_lotno, sku_src, mtrl_lotno, is_cancel, cancel_date, cancel_user, cancel_cause, fl_rule,"
				+ " rcv_type, rcv_stat, rcv_bdate, rcv_edate, include_pos, is_tf_lock, tf_lock_date, is_complex_mo,"
				+ " complex_mo_code, vm_store_code, have_paused, is_mtrlover, mo_code_src, lbcre_type,"
				+ " init_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, pspl_fst_type, label_temp_code"
				+ "\n from bs_mo" + "\n where org_code =:org_code and mo_code =:src_mo_code";
		// The source order must exist. A missing row stops the query with the undefined-column
		// message built from src_mo_code and org_code.
		DataRow srcMo = masterDaoHelper.selectOne(sql, params);
		if (null == srcMo) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(params, new String[]{"src_mo_code", "org_code"}));
		}
		sql = "select org_code, mo_code, phase_code, wplan_code, erp_mo, mo_type, prod_code, cust_code, p_qty,"
				+ " init_pbdate, init_pedate, delivery_date, is_outs, sup_code, bom_ver, pt_code, cal_res_type,"
				+ " tp_code, mo_stat, mo_mp_stat, mo_mp_bdate, mo_mp_edate, pm_dpart, mtrl_mp_stat, mo_omtrl_type,"
				+ " is_over, mo_grp, mo_grp_type, is_bonded, is_prochk, prochk_by, prochk_date, prod_sku_code,"
				+ " prod_lotno, sku_src, mtrl_lotno, is_cancel, cancel_date, cancel_user, cancel_cause, fl_rule,"
				+ " rcv_type, rcv_stat, rcv_bdate, rcv_edate, include_pos, is_tf_lock, tf_lock_date, is_complex_mo,"
				+ " complex_mo_code, vm_store_code, have_paused, is_mtrlover, mo_code_src, lbcre_type,"
				+ " init_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, pspl_fst_type, label_temp_code"
				+ "\n from bs_mo" + "\n where org_code =:org_code and mo_code =:to_mo_code";
		// Loaded with the same column list as the source so both rows can be compared field by
		// field below. A missing target fails the same way as a missing source.
		DataRow toMo = masterDaoHelper.selectOne(sql, params);
		if (null == toMo) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(params, new String[]{"to_mo_code", "org_code"}));
		}
		//1.来源工令类型检查
		if ((srcMo.getInt("mo_type") == 1) || (srcMo.getInt("mo_type") == 2)) {
			// A source whose mo_type is 1 or 2 cannot give batches away. The message receives the
			// order code and the type's display name from columnMapHelper.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2321",
					new Object[]{srcMo.getString("mo_code"), columnMapHelper.getColumnValueName("mo_type", srcMo.getInt("mo_type"))}));
		}
		//2.目标工令信息检查
		//2.1来源工令与目标工令的产品是否一致
		if (!srcMo.getString("prod_code").equals(toMo.getString("prod_code"))) {
			// The product must match exactly. Unlike the SKU and lot checks below, this mismatch
			// is a hard error with no confirmation path.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2322",
					new Object[]{srcMo.getString("prod_code"), toMo.getString("prod_code")}));
		}
		//2.2工令作废判断
		if ("y".equals(srcMo.getString("is_cancel"))) {
			// Cancellation and closure (is_over) are each checked on the source before the target,
			// so the message names whichever order fails first.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544", new Object[]{srcMo.getObject("mo_code")}));
		}
		if ("y".equals(toMo.getString("is_cancel"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544", new Object[]{toMo.getObject("mo_code")}));
		}
		//2.3工令关闭判断
		if ("y".equals(srcMo.getString("is_over"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0545", new Object[]{srcMo.getObject("mo_code")}));
		}
		if ("y".equals(toMo.getString("is_over"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0545", new Object[]{toMo.getObject("mo_code")}));
		}
		//2.4目标工令已结束判断
		if (toMo.getInt("mo_stat") == 4) {
			// Only the target's mo_stat is tested here. A target with mo_stat 4 receives no
			// batches, while the source's mo_stat is not consulted.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2323", new Object[]{toMo.getObject("mo_code")}));
		}
		//2.5来源工令与目标工令的制品编号是否一致
		if (((srcMo.existsAndIsEmpty("prod_sku_code") && toMo.existsAndNotEmpty("prod_sku_code"))
				|| (srcMo.existsAndNotEmpty("prod_sku_code") && toMo.existsAndIsEmpty("prod_sku_code")))
				|| ((srcMo.existsAndNotEmpty("prod_sku_code") && toMo.existsAndNotEmpty("prod_sku_code"))
				&& (!srcMo.getString("prod_sku_code").equals(toMo.getString("prod_sku_code"))))) {
			// A mismatch means one side's prod_sku_code is empty while the other's is filled, or
			// both are filled with different values; two empty codes pass. For example, source "A"
			// with an empty target gives a prompt. Without tip_msg1_confirm the method returns a
			// single row whose only column is tip_msg1 instead of batches. The caller must tell
			// the two results apart by that column and call again with the flag set.
			if (params.notExistsOrIsEmpty("tip_msg1_confirm")) {
				DataTable dataTable = new DataTable();
				DataRowImpl dataRow = new DataRowImpl();
				dataRow.setString("tip_msg1",
						messageHelper.getAsFormat("mes.msg.1136", new Object[]{srcMo.getString("prod_sku_code"),
								toMo.getString("prod_sku_code")}));
				dataTable.add(dataRow);
				return dataTable;
			}
		}
		//2.6来源工令与目标工令的生产批号是否一致
		if (((srcMo.existsAndIsEmpty("prod_lotno") && toMo.existsAndNotEmpty("prod_lotno"))
				|| (srcMo.existsAndNotEmpty("prod_lotno") && toMo.existsAndIsEmpty("prod_lotno")))
				|| ((srcMo.existsAndNotEmpty("prod_lotno") && toMo.existsAndNotEmpty("prod_lotno")))
				&& (!srcMo.getString("prod_lotno").equals(toMo.getString("prod_lotno")))) {
			// Applies the same rule as the SKU check to prod_lotno, because && binds tighter than
			// || and the last two clauses group as one. The SKU prompt returns first, so a caller
			// facing both mismatches sees tip_msg1, resubmits with tip_msg1_confirm, and only then
			// gets tip_msg2.
			if (params.notExistsOrIsEmpty("tip_msg2_confirm")) {
				DataTable dataTable = new DataTable();
				DataRowImpl dataRow = new DataRowImpl();
				dataRow.setString("tip_msg2",
						messageHelper.getAsFormat("mes.msg.1137", new Object[]{srcMo.getString("prod_lotno"),
								toMo.getString("prod_lotno")}));
				dataTable.add(dataRow);
				return dataTable;
			}
		}
		//3.查找到可进行异工令的批次信息
		String mesMoLbSql;
		DataTable mesMoLbDataTable;
		// For a target of mo_type 1 or 2, batches qualify when their lbtype_code equals the
		// target's init_lbtype_code, with no routing comparison. Every other target must share the
		// source's tp_code and routing shape, and its allowed batch types come from matching step
		// settings.
		if ((toMo.getInt("mo_type") == 1) || (toMo.getInt("mo_type") == 2)) {
			// The left join to tmo on to_mo_code and matching init_lbtype_code, together with
			// tmo.mo_code in the WHERE clause, keeps only batches of the target's initial batch
			// type. Candidates must also be untransferred, have ng_judge_type other than 3, and be
			// neither step-complete nor already changed. The outer query then drops batches with a
			// mes_mo_lbtime row at ctrl_wp_rs 0, and batches listed by lb_code or ext_lb_code in a
			// mes_mo_sdcl record whose sdcl_stat is 1 or 2.
			mesMoLbSql = "with temp_lb as(select m.org_code, wp.wp_code as mes_src_wp_code, wp.wp_name as mes_src_wp_name, m.mo_code, m.init_lb_qty, m.lb_qty, m.lbtype_code, m.is_chg_lb, m.lb_code,"
					+ "m.is_print, m.print_date, m.is_tf_lb, m.print_times, m.created_date, u.user_code as createdby, m.remark, b.lbtype_name, m.updated_date "
					+ "from mes_mo_lb m \n"
					+ "left join bs_mo bm on bm.org_code =m.org_code and m.mo_code = bm.mo_code \n"
					+ "left join bs_mo_tpwp bmt on bmt.org_code =m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id \n"
					+ "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code = bmt.wp_code \n"
					+ "left join bs_lbtype b on b.org_code =m.org_code and b.lbtype_code = m.lbtype_code \n"
					+ "left join bs_mo tmo on tmo.org_code =bm.org_code and tmo.mo_code =:to_mo_code and m.lbtype_code = tmo.init_lbtype_code\n"
					+ "left join ims_user u on u.user_code = m.created_by" + " where m.org_code =:org_code  "
					+ "\n and m.mo_code=:src_mo_code" + " and tmo.mo_code =:to_mo_code" + " and m.is_tf_lb ='n'"
					+ " and m.ng_judge_type != 3" + " and  m.is_wp_cmp != 'y' and m.is_chg_lb != 'y') "
					+ "\nselect * from temp_lb l where 1=1 \n"
					+ "and not exists ( select 1 from mes_mo_lbtime lt\n"
					+ "where lt.org_code =l.org_code and lt.mo_code =l.mo_code and lt.lb_code =l.lb_code and lt.ctrl_wp_rs = 0 ) \n"
					+ "and not exists ( select 1 from mes_mo_sdcl sl \n"
					+ " left join mes_mo_sdcl_lb lb on lb.org_code=sl.org_code and lb.sdcl_code=sl.sdcl_code \n"
					+ " where 1=1 and sl.org_code=l.org_code and sl.mo_code =l.mo_code and (lb.lb_code=l.lb_code"
					+ " or lb.ext_lb_code=l.lb_code) and sl.sdcl_stat in (1,2) )\n";
			mesMoLbDataTable = masterDaoHelper.select(mesMoLbSql, params);
			sql = "select bs_wp.wp_code, bs_wp.wp_name\n" + " from bs_mo_tpwp\n"
					+ " left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code\n"
					+ " where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:to_mo_code and bs_mo_tpwp.is_clct_wp = 'y' and bs_mo_tpwp.is_ngdeal_wp = 'n' order by bs_mo_tpwp.seq";
			// Target steps are ordered by seq, keeping only rows with is_clct_wp y and
			// is_ngdeal_wp n.
			DataTable toMoTpwpDataTable = masterDaoHelper.select(sql, params);
			if (toMoTpwpDataTable.isNotEmpty()) {
				//用目标工令第一个可用的工序填充批次的目标工序
				DataRow firstWp = toMoTpwpDataTable.get(0);
				// Every batch gets the same target step, the lowest-seq qualifying one. If the
				// target has none, the mes_target_wp columns are simply absent from the rows.
				mesMoLbDataTable.forEach(mesMoLb -> {
					mesMoLb.setString("mes_target_wp_code", firstWp.getString("wp_code"));
					mesMoLb.setString("mes_target_wp_name", firstWp.getString("wp_name"));
				});
			}
		} else {
			// From here on, the source and target must share tp_code; otherwise bs.msg.2569 names
			// the target and then the source.
			if (!srcMo.getString("tp_code").equals(toMo.getString("tp_code"))) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.2569", new Object[]{toMo.getString("mo_code"), srcMo.getString("mo_code")}));
			}
			sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp,"
					+ " is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest,"
					+ " is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type,"
					+ " wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code,"
					+ " lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type,"
					+ " is_auto_scrap, rp_scrap_times" + "\n from bs_mo_tpwp"
					+ "\n where org_code =:org_code and mo_code =:src_mo_code";
			// Step rows (bs_mo_tpwp) and structure rows (bs_mo_tpstru) are loaded for both orders
			// so their routings can be compared.
			DataTable srcMoTpwpDataTable = masterDaoHelper.select(sql, params);
			sql = "select  bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code,"
					+ " is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass"
					+ "\n from bs_mo_tpstru"
					+ "\n where org_code =:org_code and mo_code =:src_mo_code order by tp_seq";
			DataTable srcMoTpstruDataTable = masterDaoHelper.select(sql, params);
			sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp,"
					+ " is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest,"
					+ " is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type,"
					+ " wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code,"
					+ " lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type,"
					+ " is_auto_scrap, rp_scrap_times" + "\n from bs_mo_tpwp"
					+ "\n where org_code =:org_code and mo_code =:to_mo_code";
			DataTable toMoTpwpDataTable = masterDaoHelper.select(sql, params);
			sql = "select  bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code,"
					+ " is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass"
					+ "\n from bs_mo_tpstru where org_code =:org_code and mo_code =:to_mo_code order by tp_seq";
			DataTable toMoTpstruDataTable = masterDaoHelper.select(sql, params);
			// Equal row counts in both tables are required before any content comparison. Past
			// these checks, the two structure tables are either both empty or both non-empty, and
			// the same holds for the step tables.
			if (srcMoTpwpDataTable.size() != toMoTpwpDataTable.size()) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.2587", new Object[]{toMo.getString("mo_code"), srcMo.getString("mo_code")}));
			}
			if (srcMoTpstruDataTable.size() != toMoTpstruDataTable.size()) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.2587", new Object[]{toMo.getString("mo_code"), srcMo.getString("mo_code")}));
			}
			// isTpWpEqual starts at "n" and stays so unless one of the branches below shows the
			// routings match. A final "n" raises bs.msg.2587.
			String isTpWpEqual = "n";
			// With no structure rows, two empty step tables count as equal. Two non-empty step
			// tables count as equal when their first rows share wp_code; the remaining step rows
			// are not compared.
			if ((srcMoTpstruDataTable.size() == 0) && (toMoTpstruDataTable.size() == 0)) {
				if ((srcMoTpwpDataTable.size() == 0) && (toMoTpwpDataTable.size() == 0)) {
					isTpWpEqual = "y";
				} else if ((srcMoTpwpDataTable.size() > 0) && (toMoTpwpDataTable.size() > 0)) {
					String firstWpCode = srcMoTpwpDataTable.get(0).getString("wp_code");
					String toWpCode = toMoTpwpDataTable.get(0).getString("wp_code");
					if (firstWpCode.equals(toWpCode)) {
						isTpWpEqual = "y";
					}
				}
			}
			// Each source structure row needs some target row with the same tp_code, wp_code,
			// pre_wp_code and pre_clct_wp_code; the first source row with no partner sets "n" and
			// stops the loop. The search is not one-to-one, so two source rows may match the same
			// target row. For example, a source row (T1, W20, W10, W10) passes if any target row
			// holds those four values.
			if ((!srcMoTpstruDataTable.isEmpty()) && (!toMoTpstruDataTable.isEmpty())) {
				for (int i = 0; i < srcMoTpstruDataTable.size(); i++) {
					DataRow src = srcMoTpstruDataTable.get(i);
					boolean find = false;
					for (int k = 0; k < toMoTpstruDataTable.size(); k++) {
						DataRow to = toMoTpstruDataTable.get(k);
						if (src.getString("tp_code").equals(to.getString("tp_code"))
								&& src.getString("wp_code").equals(to.getString("wp_code"))
								&& src.getString("pre_wp_code").equals(to.getString("pre_wp_code"))
								&& src.getString("pre_clct_wp_code").equals(to.getString("pre_clct_wp_code"))) {
							find = true;
							break;
						}
					}
					if (find) {
						isTpWpEqual = "y";
					} else {
						isTpWpEqual = "n";
						break;
					}
				}
			}
			if ("n".equals(isTpWpEqual)) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.2587", new Object[]{toMo.getString("mo_code"), srcMo.getString("mo_code")}));
			}
			//3.3 按批次类型查询来源工令的批次
			mesMoLbSql = "select bs_wp.wp_code as mes_src_wp_code, bs_wp.wp_name as mes_src_wp_name,"
					+ "bs_wp.wp_code as mes_target_wp_code, bs_wp.wp_name as mes_target_wp_name, mes_mo_lb.org_code, mes_mo_lb.mo_code, mes_mo_lb.lb_code, mes_mo_lb.lb_qty, mes_mo_lb.lbtype_code, "
					+ "mes_mo_lb.created_by, mes_mo_lb.created_date\n" + " from mes_mo_lb\n"
					+ " left join bs_mo_tpwp on bs_mo_tpwp.mo_code = mes_mo_lb.mo_code and bs_mo_tpwp.mo_tpwp_id = mes_mo_lb.mo_tpwp_id\n"
					+ " left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code\n"
					+ " where mes_mo_lb.org_code =:org_code and mes_mo_lb.mo_code =:src_mo_code and mes_mo_lb.is_tf_lb = 'n'"
					+ "  and mes_mo_lb.ng_judge_type != 3 and mes_mo_lb.is_wp_cmp != 'y' and mes_mo_lb.is_chg_lb != 'y' and mes_mo_lb.lbtype_code in (:lbtype_code) and not "
					+ "exists ( select 1 from mes_mo_lbtime lt\n"
					+ "where lt.org_code = mes_mo_lb.org_code and lt.mo_code = mes_mo_lb.mo_code and lt.lb_code = mes_mo_lb.lb_code and lt.ctrl_wp_rs = 0 ) \n"
					+ " and not "
					+ "exists ( select 1 from mes_mo_sdcl sl \n"
					+ " left join mes_mo_sdcl_lb lb on lb.org_code = sl.org_code and lb.sdcl_code = sl.sdcl_code \n"
					+ " where 1=1 and sl.org_code = mes_mo_lb.org_code and sl.mo_code = mes_mo_lb.mo_code and (lb.lb_code = mes_mo_lb.lb_code or"
					+ " lb.ext_lb_code = mes_mo_lb.lb_code) and sl.sdcl_stat in (1,2))\n";
			// Collects the batch types allowed to move. The SQL's IN (:lbtype_code) is bound to
			// this list, so an empty list ends the method early instead of running the query.
			List<String> lbtypeCodes = new ArrayList<>();
			// The shared initial batch type qualifies only when both orders define it and the
			// values are equal.
			if (srcMo.existsAndNotEmpty("init_lbtype_code") && toMo.existsAndNotEmpty("init_lbtype_code")
					&& srcMo.getString("init_lbtype_code").equals(toMo.getString("init_lbtype_code"))) {
				lbtypeCodes.add(srcMo.getString("init_lbtype_code"));
			}
			//来源与目标相同工序的转移批次类型一致时，取该批次类型
			List<DataRow> srcMoTpwpList = srcMoTpwpDataTable.stream()
					.filter(m -> "y".equals(m.getString("is_tf_lb")) && m.existsAndNotEmpty("new_lbtype_code"))
					.collect(Collectors.toList());
			List<DataRow> toMoTpwpList = toMoTpwpDataTable.stream()
					.filter(m -> "y".equals(m.getString("is_tf_lb")) && m.existsAndNotEmpty("new_lbtype_code"))
					.collect(Collectors.toList());
			// Only steps flagged is_tf_lb y with a new_lbtype_code count. For each such source
			// step, the first target step with the same wp_code and the same new_lbtype_code adds
			// that type. For example, source W30 → B with target W30 → B adds B, while target W30
			// → C adds nothing. The list may repeat a type, which the IN clause tolerates.
			if ((srcMoTpwpList.size() > 0) && (toMoTpwpList.size() > 0)) {
				for (DataRow srcBsMoTpwpDataRow : srcMoTpwpList) {
					for (DataRow toBsMoTpwpRow : toMoTpwpList) {
						if (srcBsMoTpwpDataRow.getString("wp_code").equals(toBsMoTpwpRow.getString("wp_code"))) {
							if (srcBsMoTpwpDataRow.getString("new_lbtype_code")
									.equals(toBsMoTpwpRow.getString("new_lbtype_code"))) {
								lbtypeCodes.add(srcBsMoTpwpDataRow.getString("new_lbtype_code"));
								break;
							}
						}
					}
				}
			}
			//没有可用的批次类型时返回空表
			if (lbtypeCodes.size() == 0) {
				// This empty table has no tip columns, so callers read it as "no batches" rather
				// than as a prompt; submitChgLbs turns it into mes.msg.0313.
				return new DataTable();
			}
			// Writes the list into the caller's params row, so the caller sees lbtype_code
			// afterwards. submitChgLbs later overwrites it with a single code per batch type.
			params.setObject("lbtype_code", lbtypeCodes);
			// In this branch mes_target_wp_code and mes_target_wp_name are aliases of the batch's
			// current source step, so each batch is shown staying on the same wp_code under the
			// target.
			mesMoLbDataTable = masterDaoHelper.select(mesMoLbSql, params);
		}
		// For a target of mo_type 1 or 2 this may be an empty table when no batch qualifies, which
		// looks the same to callers as the early empty return.
		return mesMoLbDataTable;
	}

	/**
	 * 批次异工令执行</br>
	 *
	 * @param params<br>
	 *              需要有：org_code,src_mo_code,to_mo_code,all_change,mes_mo_lb_table<br>
	 *              org_code:组织ID<br>
	 *              src_mo_code:来源工令ID<br>
	 *              to_mo_code:目标工令ID<br>
	 *              all_change：是否全部异工令,n,否;y,是。<br>
	 *              mes_mo_lb_table:批次列表,all_change='n'时。</br>
	 * @return 空数据行
	 */
	public DataRow submitChgLbs(final DataRow params) {
		// Setting both confirmations means queryChgLbs below can never return a tip row, so every
		// row it yields is a batch.
		params.setString("tip_msg1_confirm", "y");
		params.setString("tip_msg2_confirm", "y");
		// The before-check hook receives the request row, already carrying the forced
		// confirmations, before either order is read.
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbChgBeforeCheckForApi(params));
		//查询可异工令批次
		DataTable mesMoLbDataTable = queryChgLbs(params);
		List<DataRowImpl> data = mesMoLbDataTable.getRows();
		//非全部异工令
		if ("n".equals(params.getString("all_change"))) {
			DataTable currentMesMoLbDataTable = params.getObject("mes_mo_lb_table", DataTable.class);
			List<String> currentLbCodeList = currentMesMoLbDataTable.stream()
					.map(mesMoLb -> mesMoLb.getString("lb_code"))
					.collect(Collectors.toList());
			List<String> allLbCodeList = mesMoLbDataTable.stream()
					.map(mesMoLb -> mesMoLb.getString("lb_code"))
					.collect(Collectors.toList());
			// Each submitted lb_code must be currently eligible, and the first ineligible one in
			// submission order is named in mes.msg.0510. For example, eligible L1, L2, L3 with
			// submitted L2, L4 fails naming L4.
			if (!allLbCodeList.containsAll(currentLbCodeList)) {
				List<String> ngLbCodeList = currentLbCodeList.stream()
						.filter(lbCode -> !allLbCodeList.contains(lbCode))
						.collect(Collectors.toList());
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0510", new Object[]{ngLbCodeList.get(0)}));
			}
			// Rows come from the queried table, not the submitted one, so duplicates in the
			// submission cannot duplicate a batch and client-supplied columns are not used.
			data = mesMoLbDataTable.stream()
					.filter(mesMoLb -> currentLbCodeList.contains(mesMoLb.getString("lb_code")))
					.collect(Collectors.toList());
		}
		if (data.size() > 0) {
			String sql = "select org_code, mo_code, phase_code, wplan_code, erp_mo, mo_type, prod_code, cust_code, p_qty,"
					+ " init_pbdate, init_pedate, delivery_date, is_outs, sup_code, bom_ver, pt_code, cal_res_type,"
					+ " tp_code, mo_stat, mo_mp_stat, mo_mp_bdate, mo_mp_edate, pm_dpart, mtrl_mp_stat, mo_omtrl_type,"
					+ " is_over, mo_grp, mo_grp_type, is_bonded, is_prochk, prochk_by, prochk_date, prod_sku_code,"
					+ " prod_lotno, sku_src, mtrl_lotno, is_cancel, cancel_date, cancel_user, cancel_cause, fl_rule,"
					+ " rcv_type, rcv_stat, rcv_bdate, rcv_edate, include_pos, is_tf_lock, tf_lock_date, is_complex_mo,"
					+ " complex_mo_code, vm_store_code, have_paused, is_mtrlover, mo_code_src, lbcre_type,"
					+ " init_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, pspl_fst_type, label_temp_code"
					+ "\n from bs_mo" + "\n where org_code =:org_code and mo_code =:src_mo_code";
			// Both orders are read again here because queryChgLbs keeps its rows local.
			// queryChgLbs has already shown that both exist.
			DataRow srcMo = masterDaoHelper.selectOne(sql, params);
			sql = "select org_code, mo_code, phase_code, wplan_code, erp_mo, mo_type, prod_code, cust_code, p_qty,"
					+ " init_pbdate, init_pedate, delivery_date, is_outs, sup_code, bom_ver, pt_code, cal_res_type,"
					+ " tp_code, mo_stat, mo_mp_stat, mo_mp_bdate, mo_mp_edate, pm_dpart, mtrl_mp_stat, mo_omtrl_type,"
					+ " is_over, mo_grp, mo_grp_type, is_bonded, is_prochk, prochk_by, prochk_date, prod_sku_code,"
					+ " prod_lotno, sku_src, mtrl_lotno, is_cancel, cancel_date, cancel_user, cancel_cause, fl_rule,"
					+ " rcv_type, rcv_stat, rcv_bdate, rcv_edate, include_pos, is_tf_lock, tf_lock_date, is_complex_mo,"
					+ " complex_mo_code, vm_store_code, have_paused, is_mtrlover, mo_code_src, lbcre_type,"
					+ " init_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, pspl_fst_type, label_temp_code"
					+ "\n from bs_mo" + "\n where org_code =:org_code and mo_code =:to_mo_code";
			DataRow toMo = masterDaoHelper.selectOne(sql, params);
			sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp,"
					+ " is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest,"
					+ " is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type,"
					+ " wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code,"
					+ " lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type,"
					+ " is_auto_scrap, rp_scrap_times" + "\n from bs_mo_tpwp"
					+ "\n where org_code =:org_code and mo_code =:src_mo_code order by seq";
			// Unlike in queryChgLbs, both step tables are ordered by seq, so moTpwpIdInfo maps
			// each source step to the lowest-seq target step with the same wp_code.
			DataTable srcMoTpwpDataTable = masterDaoHelper.select(sql, params);
			sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp,"
					+ " is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest,"
					+ " is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type,"
					+ " wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code,"
					+ " lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type,"
					+ " is_auto_scrap, rp_scrap_times" + "\n from bs_mo_tpwp"
					+ "\n where org_code =:org_code and mo_code =:to_mo_code  order by seq";
			DataTable toMoTpwpDataTable = masterDaoHelper.select(sql, params);
			// The limit is computed from the target's p_qty and phase_code. A null result from
			// getMaxPqty disables the quantity check below.
			BigDecimal pQty = toMo.getNumeric("p_qty");
			// getMaxPqty gets a fresh row, so its required-field checks apply to the target's
			// values and not to the request params.
			DataRow param = DataRowImpl.create();
			param.setString("org_code", toMo.getString("org_code"));
			param.setString("phase_code", toMo.getString("phase_code"));
			param.setNumeric("p_qty", pQty);
			BigDecimal totalProdHightLimit = getMaxPqty(param);
			//将来源批次根据批次类型进行分组后检查批次数量是否超过目标工令的总生产上限
			Map<String, List<DataRowImpl>> lbCodeByLbtypeMap = data.stream().collect(Collectors.groupingBy(o -> o.getString("lbtype_code")));
			for(Map.Entry<String, List<DataRowImpl>> entry: lbCodeByLbtypeMap.entrySet()) {
				String lbTypeCode = entry.getKey();
				List<DataRowImpl> mesMoLbList = entry.getValue();
				// Sums lb_qty of the batches being moved for this type. For example, moving 300 of
				// type A into a target already holding 900 of type A, against a limit of 1100,
				// gives 1200 and fails with mes.msg.0511 naming A.
				BigDecimal changeQty = mesMoLbList.stream()
						.map(mesMoLb -> mesMoLb.getNumeric("lb_qty"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				// The per-group code replaces the list that queryChgLbs stored under the same key.
				// It is what both the sum query and the mesMoLbChgCheckForApi hook see.
				params.setString("lbtype_code", lbTypeCode);
				sql = "select sum(lb_qty) lb_qtys " + " from mes_mo_lb" + "\n where org_code =:org_code and mo_code =:to_mo_code and lbtype_code=:lbtype_code";
				DataRow dataRow = masterDaoHelper.selectOne(sql, params);
				// The existing quantity counts every mes_mo_lb row of this type under the target,
				// whatever its flags.
				BigDecimal existsLbCodeQty = dataRow.getNumeric("lb_qtys");
				if ((null != totalProdHightLimit) && (NumberUtils.greater(NumberUtils.add(changeQty, existsLbCodeQty), totalProdHightLimit))) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0511", new Object[] { lbTypeCode }));
				}
				checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbChgCheckForApi(params));
			}
			// Each batch type group gets its own limit check and interface check. All groups are
			// then written together in one call, after every group has passed its checks.
			List<String> lbCodeList = data.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
			checkHelper.doMasterTransactionWrapper(() -> updateLbChangeMo(params.getString("org_code"), srcMo, toMo, lbCodeList, srcMoTpwpDataTable, toMoTpwpDataTable));
			return DataRowImpl.create();
		}
		// Reached when nothing is eligible or the selection matches nothing, such as an empty
		// mes_mo_lb_table when all_change is n.
		throw new BusinessException(messageHelper.getAsFormat("mes.msg.0313", new Object[]{}));
	}

	/**
	 * 根据组织和阶段参数，取工令生产上限</br>
	 *
	 * @param dataRow<br>
	 *              org_code:组织编号，必需项<br>
	 *              phase_code:阶段编号<br>
	 *              p_qty:生产数量，必需项<br>
	 * @return 生产上限数量，不限制时返回null<br>
	 */
	private BigDecimal getMaxPqty(DataRow dataRow) {
		// org_code and p_qty must be present. phase_code is read without a check and passed to the
		// phase parameter lookups as given.
		checkHelper.checkDataRow(dataRow, "org_code", 5L);
		checkHelper.checkDataRow(dataRow, "p_qty", 5L);
		BigDecimal pQty = dataRow.getNumeric("p_qty");
		String orgCode = dataRow.getString("org_code");
		String phaseCode = dataRow.getString("phase_code");
		// mesp0097 selects the limit formula. 0 means no limit, 1 the plain quantity, 2 adds the
		// fixed allowance mesp0098, 3 adds mesp0099 percent, and 4 takes the larger of those two.
		// Any other value falls back to the plain quantity.
		int mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
		if (0 == mes97) {
			return null;
		}
		// mesp0098 and mesp0099 are read for every nonzero mode, including mode 1, which uses
		// neither.
		BigDecimal mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
		// 百分比转换为小数
		BigDecimal mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
		// For example, p_qty 1000 with mesp0098 50 and mesp0099 10 gives 0.1 here, so mode 2
		// returns 1050, mode 3 returns 1100 and mode 4 returns 1100.
		mes99 = NumberUtils.divide(mes99, 100);
		if (1 == mes97) {
			return pQty;
		} else if (2 == mes97) {
			return NumberUtils.add(mes98, pQty);
		} else if (3 == mes97) {
			return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
		} else if (4 == mes97) {
			// The chosen sum is computed again in the selected branch. On a tie the percentage
			// result is returned, which has the same value.
			return NumberUtils.greater(NumberUtils.add(pQty, mes98), NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99)))
					? NumberUtils.add(pQty, mes98) : NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
		}
		return pQty;
	}

	/**
	 * 批次异工令数据处理</br>
	 * @param orgCode orgCode 组织编号
	 * @param srcMo   来源工令
	 * @param toMo    目标工令
	 * @param lbCodeList    批号列表
	 * @param srcMoTpwpList 来源子工令
	 * @param toMoTpwpList  目标子工令
	 */
	@MasterTransactional
	public void updateLbChangeMo(final String orgCode, final DataRow srcMo, final DataRow toMo, final List<String> lbCodeList, final DataTable srcMoTpwpList, final DataTable toMoTpwpList) {
		// params carries only the org and the two order codes for the save hook. srcParams and
		// toParams share one shape, so the same SQL text can run against either order by swapping
		// the row.
		String srcMoCode = srcMo.getString("mo_code");
		String toMoCode = toMo.getString("mo_code");
		DataRow params = DataRowImpl.create();
		params.setString("org_code", orgCode);
		params.setString("src_mo_code", srcMoCode);
		params.setString("to_mo_code", toMoCode);
		DataRow srcParams = DataRowImpl.create();
		srcParams.setString("org_code", orgCode);
		srcParams.setString("mo_code", srcMoCode);
		DataRow toParams = DataRowImpl.create();
		toParams.setString("org_code", orgCode);
		toParams.setString("mo_code", toMoCode);
		//子工令来源和异工令目标的对应关系
		DataRow moTpwpIdInfo = moTpwpIdInfo(srcMoTpwpList, toMoTpwpList);
		// Each lb_code is used unchanged on both sides, so the target copy keeps the source's
		// lb_code.
		for (String lbCode : lbCodeList) {
			srcParams.setString("lb_code", lbCode);
			toParams.setString("lb_code", lbCode);
			String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp,"
					+ " tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type,"
					+ " next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code,"
					+ " src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue,"
					+ " et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code,"
					+ " is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date,"
					+ " print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code"
					+ "\n from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
			// Every listed code must exist under the source. A missing one throws after earlier
			// codes in the list have already been written.
			DataRow mesMoLbDataRow = masterDaoHelper.selectOne(sql, srcParams);
			if (null == mesMoLbDataRow) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(srcParams, new String[]{"lb_code", "org_code"}));
			}
			// Whether a target row with the same lb_code exists decides the path below: reset that
			// row in place, or insert a copy.
			DataRow toMesMoLbDataRow = masterDaoHelper.selectOne(sql, toParams);
			// For a batch with src_lb_code, the mes_mo_tflb rows whose new_lb_code is this batch
			// name the batches that fed it.
			if (mesMoLbDataRow.existsAndNotEmpty("src_lb_code")) {
				DataRow tfParams = DataRowImpl.create();
				tfParams.setString("org_code", orgCode);
				tfParams.setString("mo_code", srcMoCode);
				tfParams.setString("new_lb_code", lbCode);
				sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code,"
						+ " new_lb_qty, bat_lbwp_id, mo_tpwp_id, tf_src_type" + "\n from mes_mo_tflb"
						+ "\n where org_code =:org_code and mo_code =:mo_code and new_lb_code =:new_lb_code";
				DataTable otherTfDataTable = masterDaoHelper.select(sql, tfParams);
				if (!otherTfDataTable.isEmpty() && otherTfDataTable.size() > 0) {
					List<String> tfLbCodeList = otherTfDataTable.stream().map(lb -> lb.getString("lb_code"))
							.collect(Collectors.toList());
					// Each feeding batch goes through this whole method, including its own
					// src_lb_code lookup, with the same orders and step tables, before the current
					// batch is marked.
					updateLbChangeMo(orgCode, srcMo, toMo, tfLbCodeList, srcMoTpwpList, toMoTpwpList);
				}
			}
			//标记来源批次已异工令
			DataRow mesMoLbUpdate = DataRowImpl.create();
			// The old_ entries carry the row's key columns and prior flag values beside the new
			// values. The same row becomes the log_data of the m-type log entry.
			mesMoLbUpdate.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
			mesMoLbUpdate.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
			mesMoLbUpdate.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
			mesMoLbUpdate.setObject("old_is_chg_lb", mesMoLbDataRow.getObject("is_chg_lb"));
			mesMoLbUpdate.setObject("old_is_wp_cmp", mesMoLbDataRow.getObject("is_wp_cmp"));
			mesMoLbUpdate.setObject("old_chg_mo_code", mesMoLbDataRow.getObject("chg_mo_code"));
			mesMoLbUpdate.setObject("old_chglb_user", mesMoLbDataRow.getObject("chglb_user"));
			// The source batch is kept but marked step-complete and changed, pointing at the
			// target through chg_mo_code. Those flags are what keep it out of later queryChgLbs
			// results.
			mesMoLbUpdate.setString("is_wp_cmp", "y");
			mesMoLbUpdate.setString("is_chg_lb", "y");
			mesMoLbUpdate.setString("chg_mo_code", toMoCode);
			mesMoLbUpdate.setString("chglb_user", requestHelper.getUser().getUserCode());
			mesMoLbUpdate.setDate("chglb_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.updateTable("mes_mo_lb", mesMoLbUpdate);
			DataRow imsLog = new DataRowImpl();
			imsLog.setString("log_type", "m");
			imsLog.setObject("log_data", mesMoLbUpdate);
			imsLog.setString("doc_code", lbCode);
			masterDaoHelper.insertImsLog(imsLog);

			// When the target already holds this lb_code, its row is updated in place and no row
			// is inserted. The flags become n, the chg fields are nulled, and src_mo_code is set
			// to the target's own code.
			if (null != toMesMoLbDataRow) {
				//目标工令已存在该批次时，重置其异工令状态
				mesMoLbUpdate = DataRowImpl.create();
				mesMoLbUpdate.setObject("old_org_code", toMesMoLbDataRow.getObject("org_code"));
				mesMoLbUpdate.setObject("old_mo_code", toMesMoLbDataRow.getObject("mo_code"));
				mesMoLbUpdate.setObject("old_lb_code", toMesMoLbDataRow.getObject("lb_code"));
				mesMoLbUpdate.setObject("old_src_mo_code", toMesMoLbDataRow.getObject("src_mo_code"));
				mesMoLbUpdate.setObject("old_is_chg_lb", toMesMoLbDataRow.getObject("is_chg_lb"));
				mesMoLbUpdate.setObject("old_is_wp_cmp", toMesMoLbDataRow.getObject("is_wp_cmp"));
				mesMoLbUpdate.setObject("old_chg_mo_code", toMesMoLbDataRow.getObject("chg_mo_code"));
				mesMoLbUpdate.setObject("old_chglb_user", toMesMoLbDataRow.getObject("chglb_user"));
				mesMoLbUpdate.setString("src_mo_code", toMoCode);
				mesMoLbUpdate.setString("is_wp_cmp", "n");
				mesMoLbUpdate.setString("is_chg_lb", "n");
				mesMoLbUpdate.setString("chg_mo_code", null);
				mesMoLbUpdate.setString("chglb_user", null);
				mesMoLbUpdate.setDate("chglb_date", null);
				masterDaoHelper.updateTable("mes_mo_lb", mesMoLbUpdate);
				imsLog = new DataRowImpl();
				imsLog.setString("log_type", "m");
				imsLog.setObject("log_data", mesMoLbUpdate);
				imsLog.setString("doc_code", lbCode);
				masterDaoHelper.insertImsLog(imsLog);
			} else {
				// For a target of mo_type 1 or 2, both step links are cleared. Otherwise only one
				// link is translated through moTpwpIdInfo: mo_tpwp_id when present, else
				// next_mo_tpwp_id.
				if ((toMo.getInt("mo_type") == 1) || (toMo.getInt("mo_type") == 2)) {
					List<DataRowImpl> list = toMoTpwpList.stream()
							.filter(bsMoTpwp -> ("y".equals(bsMoTpwp.getString("is_clct_wp")))
									&& ("n".equals(bsMoTpwp.getString("is_ngdeal_wp"))))
							.collect(Collectors.toList());
					mesMoLbDataRow.setString("mo_tpwp_id", null);
					mesMoLbDataRow.setString("next_mo_tpwp_id", null);
				} else {
					// The lookup is keyed by the source step id. moTpwpIdInfo has no key for
					// source steps flagged is_ngdeal_wp or lacking a target step with the same
					// wp_code.
					if (mesMoLbDataRow.existsAndNotEmpty("mo_tpwp_id")) {
						mesMoLbDataRow.setString("mo_tpwp_id", moTpwpIdInfo.getString(mesMoLbDataRow.getString("mo_tpwp_id")));
					} else if (mesMoLbDataRow.existsAndNotEmpty("next_mo_tpwp_id")) {
						mesMoLbDataRow.setString("next_mo_tpwp_id",
								moTpwpIdInfo.getString(mesMoLbDataRow.getString("next_mo_tpwp_id")));
					}
				}
				// The copy is the source row with mo_code switched. src_mo_code records the source
				// order, and the change and print flags start cleared.
				mesMoLbDataRow.setString("mo_code", toMoCode);
				mesMoLbDataRow.setString("src_mo_code", srcMoCode);
				mesMoLbDataRow.setString("is_chg_lb", "n");
				mesMoLbDataRow.setString("is_print", "n");
				mesMoLbDataRow.setString("chg_mo_code", null);
				mesMoLbDataRow.setString("chglb_user", null);
				mesMoLbDataRow.setDate("chglb_date", null);
				// A target of mo_type 1 or 2 restarts the batch by resetting grouping, device,
				// timing, counter, transfer, packing, print and hold fields. wp_rs and src_lb_type
				// are set to 99 and ng_judge_type to 0. Other targets keep these values from the
				// source row.
				if ((toMo.getInt("mo_type") == 1) || (toMo.getInt("mo_type") == 2)) {
					mesMoLbDataRow.setString("lb_grp", null);
					mesMoLbDataRow.setString("tmp_lb_grp", null);
					mesMoLbDataRow.setString("dev_code", null);
					mesMoLbDataRow.setString("wu_code", null);
					mesMoLbDataRow.setDate("lbwp_pbdate", null);
					mesMoLbDataRow.setDate("lbwp_pedate", null);
					mesMoLbDataRow.setInt("wp_rs", 99);
					mesMoLbDataRow.setString("new_lbtype_code", null);
					mesMoLbDataRow.setString("new_lb_code", null);
					mesMoLbDataRow.setInt("src_lb_type", 99);
					mesMoLbDataRow.setInt("ng_judge_type", 0);
					mesMoLbDataRow.setNumeric("wp_rp_qty", BigDecimal.ZERO);
					mesMoLbDataRow.setNumeric("wp_mj_qty", BigDecimal.ZERO);
					mesMoLbDataRow.setNumeric("wp_sp_qty", BigDecimal.ZERO);
					mesMoLbDataRow.setNumeric("wp_rw_qty", BigDecimal.ZERO);
					mesMoLbDataRow.setNumeric("wp_pt_qty", BigDecimal.ZERO);
					mesMoLbDataRow.setString("cur_wvalue", null);
					mesMoLbDataRow.setInt("et_side", 0);
					mesMoLbDataRow.setInt("track_num", 0);
					mesMoLbDataRow.setString("is_tf_lb", "n");
					mesMoLbDataRow.setString("lbwp_id", null);
					mesMoLbDataRow.setString("bat_lbwp_id", null);
					mesMoLbDataRow.setString("lpn_id", null);
					mesMoLbDataRow.setString("lpn", null);
					mesMoLbDataRow.setString("lb_grp_user", null);
					mesMoLbDataRow.setDate("lb_grp_date", null);
					mesMoLbDataRow.setString("rma_code", null);
					mesMoLbDataRow.setString("pallet_code", null);
					mesMoLbDataRow.setString("rework_tp_code", null);
					mesMoLbDataRow.setString("sd_cl_user", null);
					mesMoLbDataRow.setDate("sd_cl_date", null);
					mesMoLbDataRow.setString("print_user", null);
					mesMoLbDataRow.setDate("print_date", null);
					mesMoLbDataRow.setLong("print_times", 0L);
					mesMoLbDataRow.setString("is_sdcl", "n");
					mesMoLbDataRow.setString("is_split_lb", "n");
					mesMoLbDataRow.setString("is_wp_cmp", "n");
					mesMoLbDataRow.setString("is_cpx_pack", "n");
					mesMoLbDataRow.setString("is_print", "n");
				}
				// Inserts the full source row under the target, keeping lb_code, lb_qty and every
				// field not overwritten above.
				masterDaoHelper.insertTable("mes_mo_lb", mesMoLbDataRow);
			}
			//复制批次的工序关联记录到目标工令
			if ((toMo.getInt("mo_type") == 1) || (toMo.getInt("mo_type") == 2)) {
				sql = "select lbwp_uno_id, org_code, mo_code, lb_code, lbtype_code, mo_tpwp_id, par_wp_grp, wp_rs, lbwp_id"
						+ "\n from mes_mo_lbwp_uno"
						+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
				DataTable lbwpUnoDataTable = masterDaoHelper.select(sql, srcParams);
				if (lbwpUnoDataTable.size() > 0) {
					lbwpUnoDataTable.forEach(unoLbDataRow -> {
						// Each copy gets a fresh lbwp_uno_id from uuidHelper, so the source rows
						// stay in place alongside the copies.
						unoLbDataRow.setString("lbwp_uno_id", uuidHelper.next());
						unoLbDataRow.setString("mo_code", toMoCode);
						unoLbDataRow
								.setString("mo_tpwp_id", moTpwpIdInfo.getString(unoLbDataRow.getString("mo_tpwp_id")));
					});
					masterDaoHelper.insertTable("mes_mo_lbwp_uno", lbwpUnoDataTable.getRows());
				}
				//批次关联的mes_mo_lb_acclb记录，替换目标工令中已有的记录
				sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id,"
						+ " is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date"
						+ "\n from mes_mo_lb_acclb"
						+ "\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
				// Target acclb rows found for this lb_code are deleted by org, order and
				// acclb_code, then the source rows are inserted with the target's mo_code. When
				// the source has none, the delete is skipped and target rows stay as they are.
				DataTable accLbDataTable = masterDaoHelper.select(sql, srcParams);
				if (accLbDataTable.size() > 0) {
					DataTable dataTable = masterDaoHelper.select(sql, toParams);
					if (dataTable.isNotEmpty()) {
						dataTable.forEach(dataRow -> {
							DataRow update = DataRowImpl.create();
							update.setObject("old_org_code", dataRow.getString("org_code"));
							update.setObject("old_mo_code", dataRow.getString("mo_code"));
							update.setObject("old_acclb_code", dataRow.getString("acclb_code"));
							masterDaoHelper.deleteTable("mes_mo_lb_acclb", update);
						});
					}
					accLbDataTable.forEach(accLbDataRow -> accLbDataRow.setString("mo_code", toMoCode));
					masterDaoHelper.insertTable("mes_mo_lb_acclb", accLbDataTable);
				}
				//转移批次信息
				sql = "select org_code, mo_code, lb_code, new_lb_code, lbtype_code, lb_qty, new_lbtype_code,"
						+ " new_lb_qty, bat_lbwp_id, mo_tpwp_id, tf_src_type" + "\n from mes_mo_tflb"
						+ "\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
				// Transfer records are replaced the same way, deleting by org, order, lb_code and
				// new_lb_code. The copies lose bat_lbwp_id and have mo_tpwp_id translated through
				// moTpwpIdInfo.
				DataTable tfLbDataTable = masterDaoHelper.select(sql, srcParams);
				if (tfLbDataTable.size() > 0) {
					DataTable dataTable = masterDaoHelper.select(sql, toParams);
					if (dataTable.isNotEmpty()) {
						dataTable.forEach(dataRow -> {
							DataRow update = DataRowImpl.create();
							update.setObject("old_org_code", dataRow.getString("org_code"));
							update.setObject("old_mo_code", dataRow.getString("mo_code"));
							update.setObject("old_lb_code", dataRow.getString("lb_code"));
							update.setObject("old_new_lb_code", dataRow.getString("new_lb_code"));
							masterDaoHelper.deleteTable("mes_mo_tflb", update);
						});
					}
					tfLbDataTable.forEach(tfLbDataRow -> {
						tfLbDataRow.setString("mo_code", toMoCode);
						tfLbDataRow.setString("bat_lbwp_id", null);
						tfLbDataRow.setString("mo_tpwp_id",
								moTpwpIdInfo.getString(tfLbDataRow.getString("mo_tpwp_id")));
					});
					masterDaoHelper.insertTable("mes_mo_tflb", tfLbDataTable);
				}
			}
			// The save hook runs once per batch, including batches reached through recursion. It
			// sees only the local params row with org_code, src_mo_code and to_mo_code, not the
			// lb_code.
			checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbChgSaveForApi(params));
		}

	}

	/**
	 * 按工序对应来源子工令与目标子工令</br>
	 *
	 * @param srcMoTpwpList 来源子工令
	 * @param toMoTpwpList  目标子工令
	 * @return 来源子工令ID到目标子工令ID的对应关系
	 */
	private DataRow moTpwpIdInfo(final DataTable srcMoTpwpList, final DataTable toMoTpwpList) {
		// The result is a DataRow used as a map: each column name is a source mo_tpwp_id and its
		// value the matched target mo_tpwp_id.
		DataRow dataRow = DataRowImpl.create();
		for (DataRow srcBsMoTpwp : srcMoTpwpList.getRows()) {
			//如果来源子工令是不良处理工序，则跳过处理。
			if ("y".equals(srcBsMoTpwp.getString("is_ngdeal_wp"))) {
				continue;
			}
			String wpCode = srcBsMoTpwp.getString("wp_code");
			// Matching is by wp_code alone, taking the first target row in table order. For
			// example, source S1 on W10 with target rows T5 (W10, seq 1) and T9 (W10, seq 3) gives
			// S1→T5. A source step whose wp_code the target lacks gets no entry.
			List<DataRowImpl> temps = toMoTpwpList.stream().filter(m -> m.getString("wp_code").equals(wpCode))
					.collect(Collectors.toList());
			if (temps.size() > 0) {
				dataRow.setString(srcBsMoTpwp.getString("mo_tpwp_id"), temps.get(0).getString("mo_tpwp_id"));
			}
		}
		return dataRow;
	}

}
