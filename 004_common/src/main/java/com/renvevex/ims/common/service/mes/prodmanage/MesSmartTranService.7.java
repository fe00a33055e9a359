package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智转
 *
 */
public class MesSmartTranService extends BaseService {
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private MesPreTranService mesPreTranService;
	/**
	 * 检查 工单工序 限定字段
	 *
	 * @param params 参数
	 *               <pre>
	 *               wp_code 工序(按工位计算时必填)
	 *                 </pre>
	 * @param row    含 mo_hd 工单信息
	 */
	private void ckStTfMoCal(DataRow params, final DataRow row) {
		final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		final int calResType = moHd.getInt("cal_res_type");
		// wp_code is required only when planning is by station (cal_res_type 2).
		if (2 == calResType) { // 按工位计算
			// 工序
			checkHelper.checkParams(params, new String[] { "wp_code" }, 3L);
		}

	}

	/**
	 * 检查 工单工序手持端
	 *
	 * @param params 参数
	 *               <pre>
	 *               org_code 组织 mo_code 工单代码 mo_code_t 目标工单
	 *               </pre>
	 *               <p>
	 *               row返回参数
	 *               <pre>
	 *               mo_hd:工单信息
	 *               mo_sched_hd:工单排期信息
	 *               mo_hd_new:目标工单信息
	 *               bs_mo_progs:bs_mo工序
	 *               bs_mo_prog_wps:工单工位工序
	 *               mo_sched_wp_hds:工单工序工位计划排期
	 *               </pre>
	 */
	private void ckStTfMo(DataRow params, final DataRow row) {
		DataRow in = new DataRowImpl();

		//得到工单信息
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = checkHelper.checkData(in);
		row.setObject("mo_hd", mo);
		
		// in is cleared before each lookup so that no key from the previous check carries over.
		in.clear();
		in.setObject("model_code", "bs_mo_sched");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow sched =  checkHelper.checkData(in);
		row.setObject("mo_sched_hd", sched);

		if (params.existsAndNotEmpty("mo_code_t")) {
			in.clear();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code_t"));
			// The target order uses check_type 9, while the source order and schedule use 1.
			in.setLong("check_type", 9L);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("mo_hd_new", dataRow);
		}

		in.clear();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		//得到工单工序信息-bs_mo_prog
		String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
		DataTable progs = masterDaoHelper.select(sql, in);
		row.setObject("bs_mo_progs", progs);

		//得到工单工位工序信息bs_mo_prog_wp
		String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
				"a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
				"a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
				"from bs_mo_prog_wp a \n" +
				"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
				"and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code  ";
		DataTable progwps = masterDaoHelper.select(sql1, in);
		row.setObject("bs_mo_prog_wps", progwps);

		// 得到工单 工序 工位 计划排期 bs_mo_sched_wp
		String sql2 = "select p_qty,seq, mo_tpwp_id, wu_code, wp_pbdate, wp_pedate, std_cy, person_num, is_cancel from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and is_cancel = 'n' ";
		
		
		DataTable scheds = masterDaoHelper.select(sql2, in);
		row.setObject("mo_sched_wp_hds", scheds);
		
	}

	/**
	 * 检查 工单工序手持端 参数
	 *
	 * @param params 参数
	 *               org_code 组织
	 */
	private void ckStTfParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type",
				"mtool_tf_type", "post_tf_type" }, 3L);

	}

	/**
	 * 开工、完工、生产报工、在制转移
	 *
	 * @param params
	 */
	private void upSmartTranTf(DataRow params) {
		ckStTfParams(params);// 验证参数
		final DataRow row = (DataRow) params.getObject("row", DataRow.class); // 得到返回对象
		upStTfMo(params); // 得到工单信息
		upStTfBsMo(params, row); // 工单工序最新待生产信息
		// upStTfBmpwUp reads ds_wp_qty or ds_wp_wu_qty from row, so that entry must already be
		// present when quantities are given.
		upStTfBmpw(params, row); // 更改工位工序数量
		upStTfBmp(params, row); // 更改统计信息
		// The order matters. upStTfMo must put mo_hd in row first because every later step reads
		// it, and upStTfBsMoStatNtx must run before upStTfBsMoProg.
		upStTfBsMoTf(params, row); // 执行开工
		upSmartTranTfGetTbResult(params, row); // 物料前端处理
		upStTfDsWpQty(params, row); // 更新工序工位首道在制信息
		upStTfBsMoProgWp(params, row);
		upStTfBsMoProgWpNtx(params, row); // 同工单 同工序 其他工位 转在制
		upStTfBsMoStatNtx(params, row); // 最后一道工序转在制将工单置为执行
		upStTfBsMoProg(params, row); // 更改统计对应字段
		upStTfLog(params, row); // 记录日志
	}

	/**
	 * 最后一道序转在制将工单置为执行
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBsMoStatNtx(DataRow params, final DataRow row) {
		// For each (mo_tpwp_id, wu_code) pair this keeps only the row with the highest seq, then
		// returns 0 only if every such latest row has wp_stat 4. One row with any other status
		// makes the result 1.
		String sql = "select max(case when wp_stat=4 then 0 else 1 end) wp_stat from \n" +
				"(select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id ,b.wu_code order by b.mo_tpwp_id,b.wu_code,b.seq desc) rw\n"+
				"from bs_mo a \n" +
				"inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
				"inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
				"where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and c.is_clct_wp='y' and b.is_cancel='n') x where rw=1 \n";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code" });
		DataRow dataRow = masterDaoHelper.selectOne(sql, t);
		// 已转在制
		if (null == dataRow || dataRow.getInt("wp_stat") == 0) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			DataRow moHd = checkHelper.checkData(in);
			int moStat = moHd.getInt("mo_stat");
			// 状态已为4时不转换
			if (4 != moStat) {
				in.clear();
				in.setObject("old_org_code", params.getObject("org_code"));
				in.setObject("old_mo_code", params.getObject("mo_code"));
				in.setObject("old_mo_stat", moHd.getObject("mo_stat"));
				in.setObject("mo_stat", 4);
				masterDaoHelper.updateTable("bs_mo", in);

				// upStTfBsMoProg returns at once unless this flag exists, so this method must run
				// before it.
				row.setObject("mo_stat_change", "y");

				row.setObject("stat_to_success_work", "y");

			}

		}

	}

	/**
	 * 同工单 同工序 其他工位 未转在制的记录 转在制
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBsMoProgWpNtx(DataRow params, final DataRow row) {
		final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// 工单计划计算方式
		final int calResType = moHd.getInt("cal_res_type");
		// 工单工序状态
		final boolean isMoStatTf = params.getInt("tf_mo_stat") == 1;
		// 产线/工位
		final boolean isCalResWu = 2 == calResType;
		final boolean hasWpAndWu = params.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("wu_code"); // 工序 工位
		// 已执行过工序 自动转在制
		final int mesp0128 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"),
				"mesp0128", true);
		final boolean isMesp0128Two = 2 == mesp0128;
		// All four must hold: the order is being moved to work in progress, it is planned by
		// station, both step and station were given, and parameter mesp0128 equals 2.
		if (isMoStatTf && isCalResWu && hasWpAndWu && isMesp0128Two) {
			// This finds the other stations of the same step that have no tf_code yet and whose
			// three load statuses are all 0 or 10.
			String sql = "select a.mo_code,a.seq,a.org_code,a.wp_stat,a.tf_code,a.tf_user,a.tf_date\n" +
					"from bs_mo_prog_wp a \n" +
					"left join bs_mo_tpwp b on a.org_code = b.org_code \n" +
					"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"where a.org_code=:org_code and a.mo_code=:mo_code \n" +
					"and b.wp_code =:wp_code and a.wu_code<>:wu_code \n" +
					"and a.tf_code is null and a.wp_ld_stat in (0,10) \n" +
					"and a.wp_mtld_stat in (0,10) and a.wp_pstld_stat in (0,10) and a.is_cancel = 'n'";
			DataRow t = new DataRowImpl();
			t.addAll(params, new String[] { "org_code", "mo_code", "wp_code",
					"wu_code" });
			DataTable dts = masterDaoHelper.select(sql, t);
			if (dts.isNotEmpty()) {
				DataTable ups = new DataTable();
				// The old_ entries carry the values read for each row, and the unprefixed entries
				// carry the new values.
				for (DataRowImpl dataRow : dts.getRows()) {
					DataRowImpl up = new DataRowImpl();
					ups.add(up);
					up.setObject("old_org_code", dataRow.getObject("org_code"));
					up.setObject("old_mo_code", dataRow.getObject("mo_code"));
					up.setObject("old_seq", dataRow.getObject("seq"));
					up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
					int stat = 4;
					up.setObject("wp_stat", stat);
					up.setObject("old_tf_code", dataRow.getObject("tf_code"));
					// tf_code is taken from row, so an earlier step must have placed it there.
					up.setObject("tf_code", row.getObject("tf_code"));
					up.setObject("old_tf_user", dataRow.getObject("tf_user"));
					up.setObject("tf_user", requestHelper.getUser().getUserCode());
					up.setObject("tf_date", masterDaoHelper.getServerDateTime());

				}
				if (ups.isNotEmpty()) {
					masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
				}

			}
		}
	}

	/**
	 * 工单信息
	 *
	 * @param params
	 */
	private void upStTfMo(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		// 得到工单信息
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = checkHelper.checkData(in);
		row.setObject("mo_hd", mo);

	}

	/**
	 * 更改bs_mo_prog
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmp(DataRow params, DataRow row) {
		final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// 是否工序计划 工单计划计算方式：1-按工序计算，2-按产线/工位计算
		if (moHd.getInt("cal_res_type") == 1) { // 按工序计算
			upStTfBmpDts(params, row);
		}

	}

	/**
	 * 更改bs_mo_prog 工单工序计划 bs_mo_prog
	 *
	 * @param params
	 * @param row    含 mo_hd 工单信息
	 */
	private void upStTfBmpDts(DataRow params, DataRow row) {
		final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		String sql = " select tf_code,org_code,mo_code,seq,t_qty,scrap_qty from bs_mo_prog\n"
				+ " where org_code =:org_code and mo_code =:mo_code ";
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) { // 工单对应工序不存在
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		// A step counts as pending only when its tf_code field is present and empty.
		List<DataRowImpl> tfs = dts.stream().filter(d -> d.existsAndIsEmpty("tf_code"))
				.collect(Collectors.toList());
		// If every step already has tf_code, the call fails here even when no quantity was given.
		if (tfs.isEmpty()) { // 工单对应工序全部在制，无法更新
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		// The existence checks above always run. Only the quantity update is skipped when neither
		// quantity is given.
		boolean f = params.notExistsOrIsEmpty("this_tqty") && params.notExistsOrIsEmpty("this_scrapqty");
		if (f) {
			return;
		}
		DataTable ups = new DataTable();
		// Every pending step receives the same submitted t_qty and scrap_qty, and each one is
		// written only when it was given.
		for (int i = 0; i < tfs.size(); i++) {
			final DataRowImpl b = tfs.get(i);
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setObject("old_org_code", b.getObject("org_code"));
			up.setObject("old_mo_code", b.getObject("mo_code"));
			up.setObject("old_seq", b.getObject("seq"));
			if (params.existsAndNotEmpty("this_tqty")) {
				up.setObject("old_t_qty", b.getObject("t_qty"));
				up.setObject("t_qty", params.getNumeric("this_tqty"));
			}
			if (params.existsAndNotEmpty("this_scrapqty")) {
				up.setObject("old_scrap_qty", b.getObject("scrap_qty"));
				up.setObject("scrap_qty", params.getNumeric("this_scrapqty"));
			}

		}

		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
		}
	}

	/**
	 * 更新bs_mo_prog_wp
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmpw(DataRow params, DataRow row) {
		// 页面更新数量
		if (params.existsAndNotEmpty("this_tqty")) {
			// 是否工序计划 工单计划计算方式：1-按工序计算，2-按产线/工位计算
			DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
			if (moHd.getInt("cal_res_type") == 1) { // 按工序计算
				// When planning is by step, quantities are written only if tf_mo_stat is 1. When
				// planning is by station, they are always written. Other cal_res_type values write
				// nothing.
				if (params.getInt("tf_mo_stat") != 1) {
					return;
				}
				upStTfBmpwPl(params, row);

			}
			if (moHd.getInt("cal_res_type") == 2) { // 按工位计算
				upStTfBmpwWu(params, row);
			}
		}

	}

	/**
	 * 取bs_mo_prog_wp bs_mo_tpwp 按工位取每个工位工序信息 bs_mo_prog_wp
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmpwWu(DataRow params, DataRow row) {
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// 待转的信息
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		// wp_code is used as a filter. With cal_res_type 2, ckStTfMoCal requires it.
		temp.setObject("wp_code", params.getObject("wp_code"));

		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty \n"
				+ " from bs_mo_prog_wp a\n"
				+ " left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ " where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_code is null \n"
				+ " and a.mo_tpwp_id in \n"
				+ " (select mo_tpwp_id from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code)";
		// Without wu_code, every pending station of the given step is updated.
		if (params.existsAndNotEmpty("wu_code")) {
			sql += " and a.wu_code =:wu_code ";
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		DataTable dts = masterDaoHelper.select(sql, temp);
		upStTfBmpwUp(params, dts, row);

	}

	/**
	 * 更新未开工工序 bs_mo_prog_wp
	 *
	 * @param params
	 * @param dts    数据
	 * @param row    含 mo_hd 工单信息
	 */
	private void upStTfBmpwUp(DataRow params, DataTable dts, DataRow row) {

		final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// An empty result means no matching step or station is still without tf_code, and the
		// whole transfer stops.
		if (dts.isEmpty()) {
			// 工单下无未执行过的工序，无法更新
			String msg = messageHelper.getAsFormat("mes.msg.0283", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		DataRow dsWpQty = null;
		if (moHd.getInt("cal_res_type") == 1) {
			dsWpQty = (DataRow) row.getObject("ds_wp_qty", DataRow.class);
		}
		else {
			dsWpQty = (DataRow) row.getObject("ds_wp_wu_qty", DataRow.class);
		}
		// Only the change between the submitted and the displayed quantity is applied. For
		// example, wp_tqty 100, this_tqty 30 and a displayed value of 20 give 100 + (30 - 20) =
		// 110.
		final BigDecimal thisTqtyWeb = dsWpQty.getNumeric("this_tqty");
		final BigDecimal thisScrapqtyWeb = dsWpQty.getNumeric("this_scrapqty");
		final BigDecimal thisTqty = params.getNumeric("this_tqty");
		final BigDecimal thisScrapqty = params.getNumeric("this_scrapqty");
		DataTable ups = new DataTable();
		dts.forEach(b -> {
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setObject("old_org_code", b.getObject("org_code"));
			up.setObject("old_mo_code", b.getObject("mo_code"));
			up.setObject("old_seq", b.getObject("seq"));
			up.setObject("old_wp_tqty", b.getObject("wp_tqty"));

			// The same good-quantity change is added to wp_tqty, wp_psqty and wp_fpsqty, so the
			// three columns move together.
			BigDecimal wpTqty = NumberUtils.add(b.getNumeric("wp_tqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_tqty", wpTqty);

			up.setObject("old_wp_psqty", b.getObject("wp_psqty"));
			BigDecimal wpPsqty = NumberUtils.add(b.getNumeric("wp_psqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_psqty", wpPsqty);

			up.setObject("old_wp_fpsqty", b.getObject("wp_fpsqty"));
			BigDecimal wpFpsqty = NumberUtils.add(b.getNumeric("wp_fpsqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_fpsqty", wpFpsqty);

			up.setObject("old_wp_scqty", b.getObject("wp_scqty"));
			// Scrap uses its own change: this_scrapqty minus the displayed this_scrapqty.
			BigDecimal wpScqty = NumberUtils.add(b.getNumeric("wp_scqty"),
					NumberUtils.subtract(thisScrapqty, thisScrapqtyWeb));
			up.setObject("wp_scqty", wpScqty);
		});
		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
		}
	}

	/**
	 * 每个工单未在制工序信息_按计划计算 bs_mo_prog_wp
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmpwPl(DataRow params, DataRow row) {

		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		temp.setObject("is_ngdeal_wp", "n"); // 非返工工位
		// The condition on b in the where clause drops prog_wp rows that have no matching
		// bs_mo_tpwp row, and it also drops rework rows.
		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty from bs_mo_prog_wp a\n"
				+ " left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ " where a.org_code = :org_code and a.mo_code =:mo_code \n"
				+ " and b.is_ngdeal_wp =:is_ngdeal_wp and a.tf_code is null ";

		DataTable dts = masterDaoHelper.select(sql, temp);
		upStTfBmpwUp(params, dts, row);

	}

	/**
	 * 物料前端相关处理
	 *
	 * @param params
	 * @param row
	 */
	private void upSmartTranTfGetTbResult(DataRow params, DataRow row) {
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		temp.setObject("mo_code_t", params.getObject("mo_code_t"));
		temp.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
		temp.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
		if (params.existsAndNotEmpty("wu_array")) {
			temp.setObject("wu_array", params.getObject("wu_array"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		if (params.existsAndNotEmpty("wp_array")) {
			temp.setObject("wp_array", params.getObject("wp_array"));
		}
		if (params.existsAndNotEmpty("wp_code")) {
			temp.setObject("wp_code", params.getObject("wp_code"));
		}
		// fns_mo_flg is passed on whenever the key exists, even when it is empty. The other
		// optional keys are passed only when they are not empty.
		if (params.exists("fns_mo_flg")) {
			temp.addAll(params, new String[] { "fns_mo_flg" });
		}

		DataRow dataRow = mesPreTranService.queryCommStatements(temp);
		row.setObject("tb_result", dataRow.getObject("tb_result"));
		row.setObject("tb_result_db", dataRow.getObject("tb_result_db"));
	}

	/**
	 * 更改统计对应字段 bs_mo_prog
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBsMoProg(DataRow params, DataRow row) {
		if (row.notExists("mo_stat_change")) {
			return;
		}
		final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		final Date startTime = masterDaoHelper.getServerDateTime();
		// bs_mo_progs is read from row, where ckStTfMo stores it.
		DataTable bsMoProgs = (DataTable) row.getObject("bs_mo_progs", DataTable.class);
		if (bsMoProgs.isEmpty()) {
			// 工单对应工序不存在
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		// Sorting by seq in descending order puts the last step first, and only that step is
		// updated.
		List<DataRowImpl> datas = bsMoProgs.stream()
				.sorted(Comparator.comparing(r -> ((DataRow) r).getLong("seq"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		DataRowImpl dataRow = datas.get(0);
		// The update is refused if the last step already has tf_code.
		if (dataRow.existsAndNotEmpty("tf_code")) {
			// 工单对应工序全部在制，无法更新
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));
		up.setObject("old_seq", dataRow.getObject("seq"));
		if (dataRow.existsAndIsEmpty("tb_date")) {
			// A missing start time is set 30 minutes before the transfer time. For example, 10:00
			// becomes 09:30.
			final Date date1 = DateTimeUtils.addMinutes(startTime, -30);
			up.setObject("tb_date", date1);
		}
		// The current user becomes tb_user only when none is recorded, so an existing starter is
		// kept.
		if (dataRow.existsAndIsEmpty("tb_user")) {
			up.setObject("old_tb_user", dataRow.getObject("tb_user"));
			up.setObject("tb_user", requestHelper.getUser().getUserCode());
		}

		up.setObject("old_tf_user", dataRow.getObject("tf_user"));
		up.setObject("tf_user", requestHelper.getUser().getUserCode());
		up.setObject("tf_date", startTime);

		if (row.exists("tf_code")) {
			up.setObject("old_tf_code", dataRow.getObject("tf_code"));
			up.setObject("tf_code", row.getObject("tf_code"));
		}

		masterDaoHelper.updateTable("bs_mo_prog", up);
		// The update row is kept in row as bs_mo_prog_log.
		row.setObject("bs_mo_prog_log", up);

	}

}
