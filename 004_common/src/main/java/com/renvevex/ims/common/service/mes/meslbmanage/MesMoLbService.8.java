package com.renvevex.ims.common.service.mes.meslbmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoLbService extends BaseService {

	@Autowired
	private BsService bsService;

	/**
	 * 删除MO 辅料lot箱关联表.
	 * @param params  包含org_code、mo_code及待删除的明细dts
	 */
	private void delMoMoLbAcclbs(DataRow params) {
		DataTable dts = params.getObject("dts", DataTable.class);
		// rows holds the same objects as dts, so keys set on dts.get(i) are also seen on rows[i]
		// and in the caller's dts.
		DataRow[] rows = new DataRow[dts.size()];
		for (int i = 0; i < dts.size(); i++) {
			rows[i] = dts.get(i);
			// Every detail row gets the parent org_code and mo_code, so each delete is limited to
			// this MO. Each row must also carry acclb_code.
			dts.get(i).setObject("org_code", params.getObject("org_code"));
			dts.get(i).setObject("mo_code", params.getObject("mo_code"));
		}
		String sql = "delete  from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code ";
		masterDaoHelper.batchUpdate(sql, rows);
	}

	/**
	 * 已使用的辅料lb 报错;否则将被引用的mes_mo_lb 的is_chg_lb 字段改为n,并清空chg_mo_code.
	 * @param row  传入行数据
	 */
	private void checkMesMoLbAcclbIsUse(DataRow row) {
		// 已使用不能删除
		if ("y".equals(row.getString("is_use"))) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0009",
					messageHelper.get("column.acclb_code"), row.getString("acclb_code")));
		}
		// Finds the lb rows marked as changed into this MO (is_chg_lb 'y' and chg_mo_code equal to
		// this mo_code) so they can be released. This only runs when the lb is not in use, because
		// the check above throws first.
		String sql = "select org_code,mo_code,lb_code,is_chg_lb,chg_mo_code from mes_mo_lb where org_code=:org_code and is_chg_lb='y' and chg_mo_code=:mo_code and lb_code=:lb_code";
		DataRow t = new DataRowImpl();
		t.addAll(row, "org_code", "mo_code", "lb_code");
		DataTable dts = masterDaoHelper.select(sql, t);
		if (dts.isNotEmpty()) {
			DataTable ups = new DataTable();
			dts.forEach(b -> {
				DataRowImpl u = new DataRowImpl();
				ups.add(u);
				// Each update row pairs the values just read (old_*) with the new values:
				// is_chg_lb 'n' and a null chg_mo_code.
				u.setObject("old_org_code", b.getObject("org_code"));
				u.setObject("old_mo_code", b.getObject("mo_code"));
				u.setObject("old_lb_code", b.getObject("lb_code"));
				u.setObject("old_is_chg_lb", b.getObject("is_chg_lb"));
				u.setObject("is_chg_lb", "n");
				u.setObject("old_chg_mo_code", b.getObject("chg_mo_code"));
				u.setObject("chg_mo_code", null);
			});
			// ups gets one row per selected row, so it is never empty here.
			if (ups.isNotEmpty()) {
				masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
			}

		}

	}

	/**
	 * 并批。删除逻辑
	 * @param params
	 */
	private void changeMoLbDel(DataRow params) {
		// Merge-batch deletion and initial-lb deletion share the same steps.
		delMoMoLbs(params);
	}

	/**
	 * 初始上批删除逻辑
	 * @param params
	 */
	private void initMoLbDel(DataRow params) {
		delMoMoLbs(params);
	}

	/**
	 * 删除
	 * @param params
	 */
	private void delMoMoLbs(DataRow params) {
		DataTable dts = params.getObject("dts", DataTable.class);
		// Same aliasing as for the accessory lb: each row in dts is filled with the parent keys
		// and then bound in the batch delete.
		DataRow[] rows = new DataRow[dts.size()];
		for (int i = 0; i < dts.size(); i++) {
			rows[i] = dts.get(i);
			dts.get(i).setObject("org_code", params.getObject("org_code"));
			dts.get(i).setObject("mo_code", params.getObject("mo_code"));
		}
		String sql = "delete from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
		masterDaoHelper.batchUpdate(sql, rows);
		// The MO is read only after its lb rows are deleted. phase_type, use_job and use_job_lb
		// decide the extra steps below.
		DataRow moRow = checkHelper.checkData("bs_mo", params, 0L);
		// 生模处理
		if (5 == moRow.getInt("phase_type")) {
			// Reuses the same rows, so mes_mo_lb_mas loses exactly the lb_codes just deleted from
			// mes_mo_lb.
			String sqlMas = "delete from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
			masterDaoHelper.batchUpdate(sqlMas, rows);
			// 启用作业及作业lb 时同步处理
			if ("y".equals(moRow.getString("use_job")) && "y".equals(moRow.getString("use_job_lb"))) {
				for (int i = 0; i < rows.length; i++) {
					DataRow cur = rows[i];
					// The change type is written into the caller's detail row before it is passed
					// on.
					cur.setInt("mas_lb_change_type", 3);
					lbScrapUpJob(cur);
				}
			}
		}
	}

	/**
	 * 1. 查看是否出现在交接的 下一道工序; 2.出现则报错,否则重置被引用的mes_mo_lb.
	 * @param params
	 */
	private void checkMesMoLbTpSeq(DataRow params) {
		// An lb already tied to a process step, current or next, cannot be deleted. This uses the
		// same message as a used accessory lb.
		if (params.existsAndNotEmpty("mo_tpwp_id") || params.existsAndNotEmpty("next_mo_tpwp_id")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0009",
					messageHelper.get("column.lb_code"), params.getString("lb_code")));
		}
		// Same release of changed-into lb rows as for accessory lb, keyed by this lb_code.
		String sql = "select org_code,mo_code,lb_code,is_chg_lb,chg_mo_code from mes_mo_lb where org_code=:org_code and is_chg_lb='y' and chg_mo_code=:mo_code and lb_code=:lb_code";
		DataRow t = new DataRowImpl();
		t.addAll(params, "org_code", "mo_code", "lb_code");
		DataTable dts = masterDaoHelper.select(sql, t);
		if (dts.isNotEmpty()) {
			DataTable ups = new DataTable();
			dts.forEach(b -> {
				DataRowImpl u = new DataRowImpl();
				ups.add(u);
				u.setObject("old_org_code", b.getObject("org_code"));
				u.setObject("old_mo_code", b.getObject("mo_code"));
				u.setObject("old_lb_code", b.getObject("lb_code"));
				u.setObject("old_is_chg_lb", b.getObject("is_chg_lb"));
				u.setObject("is_chg_lb", "n");
				u.setObject("old_chg_mo_code", b.getObject("chg_mo_code"));
				u.setObject("chg_mo_code", null);
			});
			if (ups.isNotEmpty()) {
				masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
			}
		}
	}

	/**
	 * 查询辅料lb.
	 * @param params   查询条件
	 */
	private void querysAllAlb(DataRow params, DataRow result) {
		// Null is_use and is_print come back as 'n', so callers only ever see 'y' or 'n' in those
		// columns.
		String sql = "with tmp_lb as (\n"
				+ "select * from mes_mo_lb_acclb where mes_mo_lb_acclb.org_code = :org_code and mes_mo_lb_acclb.mo_code = :mo_code\n" + ")\n"
				+ "select mes_mo_lb_acclb.org_code,mes_mo_lb_acclb.global_id,bmt.wp_code as mes_aux_wp_code,\n"
				+ "bs_wp.wp_name as aux_wp_name,mes_mo_lb_acclb.acclb_code,\n"
				+ "stdacc.sub_lbtype_code ,mes_mo_lb_acclb.lb_code,\n"
				+ "bs_lbtype.lbtype_name sub_lbtype_name,\n"
				+ "case when mes_mo_lb_acclb.is_use is null then cast('n' as varchar(256)) else \n"
				+ "cast (mes_mo_lb_acclb.is_use as varchar(256)) end is_use,\n"
				+ "case when mes_mo_lb_acclb.is_print is null then cast('n' as varchar(256)) else \n"
				+ "cast (mes_mo_lb_acclb.is_print as varchar(256)) end is_print,\n"
				+ "mes_mo_lb_acclb.print_user,mes_mo_lb_acclb.print_date,mes_mo_lb_acclb.print_times,mes_mo_lb_acclb.remark,\n"
				+ "mes_mo_lb_acclb.created_by,mes_mo_lb_acclb.created_date,mes_mo_lb_acclb.updated_by,mes_mo_lb_acclb.updated_date,\n"
				+ "stdacc.sub_lbrule_code ,bl.lbrule_name sub_lbrule_name\n" + "from tmp_lb mes_mo_lb_acclb \n"
				+ "left join bs_mo_tpwp bmt on bmt.org_code = mes_mo_lb_acclb.org_code and bmt.mo_code = mes_mo_lb_acclb.mo_code and bmt.mo_tpwp_id = mes_mo_lb_acclb.mo_tpwp_id\n"
				+ "left join bs_wp on bs_wp.org_code = mes_mo_lb_acclb.org_code and bs_wp.wp_code = bmt.wp_code \n"
				+ "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = mes_mo_lb_acclb.org_code and stdacc.bs_mo_lb_stdacc_id = mes_mo_lb_acclb.bs_mo_lb_stdacc_id \n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and bs_lbtype.lbtype_code = stdacc.sub_lbtype_code\n"
				+ "left join bs_lbrule bl on bl.org_code = stdacc.org_code and bl.lbrule_code = stdacc.sub_lbrule_code \n" + " ";
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", params);
		q.setObject("a_order_by", "global_id");
		DataTable dts = bsService.queryDatasExceed(q);
		if (dts.isNotEmpty()) {
			// Rows arrive ordered by global_id and are then re-sorted by acclb_code. A row with no
			// acclb_code compares equal to every other row.
			Collections.sort(dts.getRows(), new Comparator<DataRowImpl>() {
				@Override
				public int compare(DataRowImpl o1, DataRowImpl o2) {
					if (o1.notExistsOrIsEmpty("acclb_code") || o2.notExistsOrIsEmpty("acclb_code")) {
						return 0;
					}
					return o1.getString("acclb_code").compareTo(o2.getString("acclb_code"));
				}
			});
		}
		result.setObject("a_lbs", dts);
	}

	/**
	 * 查询交接lb.
	 * @param params   查询条件
	 */
	private void querysAllTlb(DataRow params, DataRow result) {
		// Transfer lb are the rows whose lbtype_code equals some new_lbtype_code of this MO's
		// bs_mo_tpwp, the complement of the initial-lb query. mes_is_tailbox is 'y' when
		// init_lb_qty is below lb_stdqty or the lb is partly used. With lb_stdqty 100, init_lb_qty
		// 100 and lb_qty 40 it is 'y'; with lb_qty 0 or 100 it is 'n'.
		String sql = " with tmp_lb as (\n" + "select * from mes_mo_lb where  exists (select 1 from bs_mo_tpwp x where mes_mo_lb.org_code=x.org_code \n"
				+ "and x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = mes_mo_lb.lbtype_code) \n"
				+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
				+ " and mes_mo_lb.created_date between :start and :end \n" + ")\n"
				+ "select mes_mo_lb.prod_lotno,bs_mo_tpwp.lb_stdqty,case \n"
				+ "when (mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty)or\n"
				+ "(mes_mo_lb.lb_qty>0 and mes_mo_lb.lb_qty<mes_mo_lb.init_lb_qty) then\n"
				+ "'y'\n"
				+ "else \n"
				+ "'n'\n"
				+ "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,\n"
				+ "mes_mo_lb.lbtype_code,bs_lbtype.lbtype_name,\n"
				+ "case when mes_mo_lb.is_print is null then cast('n' as varchar(256)) else \n"
				+ "cast (mes_mo_lb.is_print as varchar(256)) end is_print,\n"
				+ "mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
				+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
				+ "bs_mo_tpwp.wp_code as mes_tr_wp_code,bs_wp.wp_name as tr_wp_name,\n"
				+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.new_lbtype_code \n"
				+ "from tmp_lb mes_mo_lb   \n" + "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n"
				+ "and bs_mo_tpwp.new_lbtype_code = mes_mo_lb.lbtype_code  \n"
				+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" + " ";
		// params must carry row.mo_hd. A missing row or mo_hd fails here, before any query runs.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.addAll(params, "org_code", "mo_code");
		temp.setObject("start", moHd.getObject("created_date"));
		// Only lb rows created between the MO header's created_date and one day past the server's
		// current time are returned. Rows created before the MO are left out.
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		q.setObject("a_order_by", "global_id");
		DataTable dts = bsService.queryDatasExceed(q);
		if (dts.isNotEmpty()) {
			// Re-sorted by lb_code after the global_id ordering. Rows without lb_code compare
			// equal to every other row.
			Collections.sort(dts.getRows(), new Comparator<DataRowImpl>() {
				@Override
				public int compare(DataRowImpl o1, DataRowImpl o2) {
					if (o1.notExistsOrIsEmpty("lb_code") || o2.notExistsOrIsEmpty("lb_code")) {
						return 0;
					}
					return o1.getString("lb_code").compareTo(o2.getString("lb_code"));
				}
			});
		}
		result.setObject("t_lbs", dts);
	}

	/**
	 * 查询初始lb.
	 * @param params   查询条件
	 */
	private void querysAllIlb(DataRow params, DataRow result) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		String sql = "";
		// Initial lb are the rows whose lbtype_code matches no new_lbtype_code of the MO. Here
		// mes_is_tailbox only compares init_lb_qty with the MO's lb_stdqty. The phase_type 5 query
		// also joins mes_mo_lb_mas, and when isrp_tpwp is 'y' it takes wp_code and wp_name from
		// mas_lb_tpwp instead of bs_mo_tpwp.
		if (5 == moHd.getInt("phase_type")) {
			sql = "with tmp_lb as (\n"
					+ "select * from mes_mo_lb where not exists  \n"
					+ "(select 1 from bs_mo_tpwp b where b.org_code= mes_mo_lb.org_code and b.mo_code= mes_mo_lb.mo_code and \n"
					+ "b.new_lbtype_code = mes_mo_lb.lbtype_code)\n"
					+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
					+ " and mes_mo_lb.created_date between :start and :end \n"
					+ ")\n"
					+ "select mes_mo_lb.prod_lotno,mes_mo_lb.is_third_print,(case when mes_mo_lb_mas.isrp_tpwp = 'y' then bs_wp_mas.wp_code else bmt.wp_code end) wp_code,\n"
					+ " (case when mes_mo_lb_mas.isrp_tpwp = 'y' then bs_wp_mas.wp_name else wp.wp_name end) wp_name,mes_mo_lb.wp_rs,mes_mo_lb.wp_sp_qty,case \n"
					+ "when mes_mo_lb.init_lb_qty < mo.lb_stdqty  then\n" + "'y'\n" + "else \n" + "'n'\n"
					+ "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,bl.lbtype_name,\n"
					+ "case when mes_mo_lb.is_print is null then cast('n' as varchar(256)) else \n"
					+ "cast (mes_mo_lb.is_print as varchar(256)) end is_print,\n"
					+ "mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
					+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
					+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.lb_grp,mes_mo_lb.src_lb_code\n"
					+ ",mes_mo_lb_mas.scrap_type,mes_mo_lb_mas.isrp_tpwp,mes_mo_lb_mas.rp_code,mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno \n"
					+ "from tmp_lb mes_mo_lb   \n" + "left join bs_mo mo on mo.org_code = mes_mo_lb.org_code and mo.mo_code = mes_mo_lb.mo_code \n"
					+ "left join bs_lbtype bl on bl.org_code = mes_mo_lb.org_code and mes_mo_lb.lbtype_code = bl.lbtype_code \n"
					+ "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
					+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
					+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
					+ "left join bs_mo_tpwp bmt on mes_mo_lb.org_code = bmt.org_code and mes_mo_lb.mo_code = bmt.mo_code \n"
					+ "and bmt.mo_tpwp_id = mes_mo_lb.mo_tpwp_id \n" + "left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code \n"
					+ "left join mes_mo_lb_mas on mes_mo_lb_mas.org_code = mes_mo_lb.org_code and mes_mo_lb_mas.lb_code = mes_mo_lb.lb_code \n"
					+ " and mes_mo_lb_mas.mo_code = mes_mo_lb.mo_code \n"
					+ "left join mas_lb_tpwp on mas_lb_tpwp.lb_tpwp_id=mes_mo_lb.mo_tpwp_id\n"
					+ "left join bs_wp bs_wp_mas on bs_wp_mas.wp_code=mas_lb_tpwp.wp_code and bs_wp_mas.org_code=mes_mo_lb.org_code\n" + " ";
		} else {
			sql = "with tmp_lb as (\n"
					+ "select * from mes_mo_lb where 1=1 and not exists  \n"
					+ "(select 1 from bs_mo_tpwp b where b.org_code= mes_mo_lb.org_code and b.mo_code= mes_mo_lb.mo_code and \n"
					+ "b.new_lbtype_code = mes_mo_lb.lbtype_code)\n"
					+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
					+ " and mes_mo_lb.created_date between :start and :end \n" + ")\n"
					+ "select mes_mo_lb.prod_lotno,mes_mo_lb.is_third_print,bmt.wp_code,wp.wp_name,mes_mo_lb.wp_rs,mes_mo_lb.wp_sp_qty,case \n"
					+ "when mes_mo_lb.init_lb_qty < mo.lb_stdqty  then\n" + "'y'\n" + "else \n" + "'n'\n"
					+ "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,bl.lbtype_name,\n"
					+ "case when mes_mo_lb.is_print is null then cast('n' as varchar(256)) else \n"
					+ "cast (mes_mo_lb.is_print as varchar(256)) end is_print,\n"
					+ "mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
					+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
					+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.lb_grp,mes_mo_lb.src_lb_code\n"
					+ "from tmp_lb mes_mo_lb\n" + "left join bs_mo mo on mo.org_code = mes_mo_lb.org_code and mo.mo_code = mes_mo_lb.mo_code \n"
					+ "left join bs_lbtype bl on bl.org_code = mes_mo_lb.org_code and mes_mo_lb.lbtype_code = bl.lbtype_code \n"
					+ "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
					+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
					+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
					+ "left join bs_mo_tpwp bmt on mes_mo_lb.org_code = bmt.org_code and mes_mo_lb.mo_code = bmt.mo_code \n"
					+ "and bmt.mo_tpwp_id = mes_mo_lb.mo_tpwp_id \n" + "left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code \n" + " ";
		}

		DataRow temp = new DataRowImpl();
		temp.addAll(params, "org_code", "mo_code");
		temp.setObject("start", moHd.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		q.setObject("a_order_by", "global_id");
		DataTable dts = bsService.queryDatasExceed(q);
		if (dts.isNotEmpty()) {
			// Same lb_code ordering as the transfer-lb list.
			Collections.sort(dts.getRows(), new Comparator<DataRowImpl>() {
				@Override
				public int compare(DataRowImpl o1, DataRowImpl o2) {
					if (o1.notExistsOrIsEmpty("lb_code") || o2.notExistsOrIsEmpty("lb_code")) {
						return 0;
					}
					return o1.getString("lb_code").compareTo(o2.getString("lb_code"));
				}
			});
		}
		result.setObject("i_lbs", dts);
	}

	/**
	 * 查询所有的参数.
	 * @param params  key需要包含{org_code,mo_code}
	 * 		row 带回前台的数据
	 */
	private void querysAllParams(DataRow params) {
		checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
		// A row is created when absent so later steps can attach the data sent back to the front
		// end.
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		// 查询mo的数据
		params.setObject("ck_mo_stat", "y");
		getMo(params);
	}

	/**
	 * 获取打印数据.
	 * @param params 传入打印的行数据 以及打印的模式 diy_type(1：初始打印 2：交接打印 3：辅料lb打印)
	 * */
	private void setPrintData(DataRow params, DataRow result) {
		String tableName = "mes_mo_lb";
		String sql = null;
		int diyType = params.getInt("diy_type");
		switch (diyType) {
			case 1:
				sql = getPrintInitDataSql();
				break;
			case 2:
				sql = getPrintTrDataSql();
				break;
			case 3:
				sql = getPrintAccDataSql();
				// Only accessory printing reports mes_mo_lb_acclb as the table name. Modes 1 and 2
				// keep mes_mo_lb.
				tableName = "mes_mo_lb_acclb";
				break;
			default:break;
		}
		DataTable selectDataTable = params.getObject("select_data", DataTable.class);
		DataRow inParams = DataRowImpl.create();
		// Only org_code and mo_code are copied. global_list is added per batch below.
		BsUtils.setColumnCodeAndValueFromRow(inParams, params, new String[]{"org_code", "mo_code"});
		// 按照 500条记录 进行分组
		DataTable printDataTable = new DataTable();
		// Each select result is merged into printDataTable, so print_datas holds the rows of all
		// batches together.
		List<String> globalList = new ArrayList<>(16);
		int segIndex = 0;
		DataTable tmpTable;
		for (int index = 0; index < selectDataTable.size(); index++) {
			globalList.add(selectDataTable.get(index).getString("global_id"));
			segIndex++;
			// A batch is sent once 500 ids are collected or the last row is reached. So 1,203
			// selected rows give three selects of 500, 500 and 203 ids. An empty selection runs no
			// select and returns an empty table.
			if (segIndex >= 500 || index >= selectDataTable.size() - 1) {
				inParams.setObject("global_list", globalList);
				tmpTable = masterDaoHelper.select(sql, inParams);
				printDataTable.mergeDataTable(tmpTable);
				printDataTable.assignedColumnAttribute(tmpTable);
				// The same globalList and inParams are reused for every batch, so the list is
				// cleared after each select to keep one batch's ids out of the next.
				globalList.clear();
				segIndex = 0;
			}
		}
		printDataTable.setTableName(tableName);
		result.setObject("print_datas", printDataTable);
	}

}
