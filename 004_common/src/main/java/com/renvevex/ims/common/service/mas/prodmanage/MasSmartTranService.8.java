package com.renvevex.ims.common.service.mas.prodmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasSmartTranService extends BaseService {
	@Autowired
	private BsService bsService;


	/**
	 * Rows are stamped with row's tf_code, so upStTfBsMoTf must have set it before this runs. Only
	 * rows with a null tf_code are read, so rows already stamped by an earlier transfer are never
	 * touched again.
	 */
	private void upStTfBsMoProgWp(DataRow params, DataRow row){
		// 1：cal_res_type=1 时更新工单所有工序 bs_mo_prog_wp
		// 2：cal_res_type=2 时按工序（及工作单元）更新 bs_mo_prog_wp
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		int calResType = moHd.getInt("cal_res_type");

		String sql = "select org_code,mo_code,seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat,\n" +
				"wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate,\n" +
				"tb_date, tb_user, tf_date, tf_user, tf_code \n" +
				"from bs_mo_prog_wp \n" +
				"where tf_code is null and org_code =:org_code and mo_code =:mo_code  ";
		DataRow temp = new DataRowImpl();
		//获取输入参数
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));

		DataTable progs = masterDaoHelper.select(sql, temp);
		row.setObject("bs_mo_prog_wp_row", progs);

		// A cal_res_type other than 1 or 2 updates nothing, but the unstamped rows are still
		// stored on row as bs_mo_prog_wp_row.
		if(calResType ==1){
			// 更新工单全部未转单的工序
			DataTable ts = new DataTable();
			progs.forEach( b ->{
				DataRowImpl t = new DataRowImpl();
				ts.add(t);
				t.setObject("old_org_code", b.getObject("org_code"));
				t.setObject("old_mo_code", b.getObject("mo_code"));
				t.setObject("old_seq", b.getObject("seq"));
				t.setObject("old_wp_stat", b.getObject("wp_stat"));
				// 4 转订单成功 5 转工单停工
				int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
				t.setObject("wp_stat", stat);
				t.setObject("old_tf_code", b.getObject("tf_code"));
				t.setObject("tf_code", row.getObject("tf_code"));
				t.setObject("old_tf_user", b.getObject("tf_user"));
				t.setObject("tf_user", requestHelper.getUser().getUserCode());
				t.setObject("tf_date", masterDaoHelper.getServerDateTime());

			});
			if(ts.isNotEmpty()){
				masterDaoHelper.updateTable("bs_mo_prog_wp", ts.getRows());
			}
		}else if(calResType == 2){
			// 根据工序更新
			String sql1 = "select seq,mo_code,org_code,global_id,wp_stat,tf_code,tf_user,tf_date \n" +
					"from bs_mo_prog_wp \n" +
					"where tf_code is null and org_code =:org_code and mo_code =:mo_code \n" +
					"and mo_tpwp_id=\n" +
					"(select mo_tpwp_id from bs_mo_tpwp \n" +
					"where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code)";

			temp.clear();
			temp.setObject("org_code", params.getObject("org_code"));
			temp.setObject("mo_code", params.getObject("mo_code"));
			temp.setObject("wp_code", params.getObject("wp_code"));

			// Without wu_code, every work unit of the process is stamped.
			if(params.existsAndNotEmpty("wu_code")){
				sql1 += " and wu_code =:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}

			DataTable dts = masterDaoHelper.select(sql1, temp);
			if(dts.isNotEmpty()){
				DataTable ups = new DataTable();
				for(DataRowImpl dataRow:dts.getRows()){
					DataRowImpl up = new DataRowImpl();
					ups.add(up);
					up.setObject("old_org_code", dataRow.getObject("org_code"));
					up.setObject("old_mo_code", dataRow.getObject("mo_code"));
					up.setObject("old_seq", dataRow.getObject("seq"));
					up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
					int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
					up.setObject("wp_stat", stat);
					up.setObject("old_tf_code", dataRow.getObject("tf_code"));
					up.setObject("tf_code", row.getObject("tf_code"));
					up.setObject("old_tf_user", dataRow.getObject("tf_user"));
					up.setObject("tf_user", requestHelper.getUser().getUserCode());
					up.setObject("tf_date", masterDaoHelper.getServerDateTime());
				}

				if(ups.isNotEmpty()){
					masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
				}
			}
		}
	}

	private void upStTfDsWpQty(DataRow params, DataRow row){
			DataRow temp = new DataRowImpl();
			temp.setObject("org_code", params.getObject("org_code"));
			temp.setObject("mo_code", params.getObject("mo_code"));
			// t_qtys sums every progress row, while t_qty and wp_scqty count only rows whose
			// tf_code is null or empty. For example, rows of 10 (stamped) and 6 (unstamped) give
			// t_qtys 16 and t_qty 6. p_qty is taken with max because it is repeated on every
			// joined row.
			String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,sum(case when b.tf_code is null or b.tf_code='' then b.wp_tqty else 0 end) t_qty, sum(case when b.tf_code is null or b.tf_code='' then b.wp_scqty else 0 end) wp_scqty\n" +
					"from bs_mo a\n" +
					"  left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
					"\tleft join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id\n" +
					"where a.org_code=:org_code and a.mo_code=:mo_code ";
			if(params.existsAndNotEmpty("wu_code")){
				sql += " and b.wu_code=:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}
			sql += " group by c.wp_code";

			DataTable dts = masterDaoHelper.select(sql, temp);
			// 工序数量
			row.setObject("ds_wp_qty", dts);
	}


	private void upStTfBsMoTf(DataRow params, DataRow row){

		// 生成表 bs_mo_tf 记录及 tf_code
		Date startTime = masterDaoHelper.getServerDateTime();
		// An open transfer (tf_stat 1) for the order is reused, so repeated calls share one
		// tf_code and insert no second bs_mo_tf row.
		String sql = "select global_id,tf_stat,tf_code from bs_mo_tf where org_code = :org_code and mo_code =:mo_code and tf_stat = 1 ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql, in);
		if(dts.isNotEmpty()){
			//该工单已有 tf_stat=1 的转单记录，沿用其 tf_code
			row.setObject("tf_code", dts.get(0).getObject("tf_code"));
		}else{
			//获取转订单中间表主键 tfCode
			DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
			DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);

			in.clear();
			in.setObject("org_code", params.getObject("org_code"));
			// A new tf_code is generated from the BS_TF_CODE numbering rule only when no open
			// transfer exists.
			in.setObject("dn_rule_code", "BS_TF_CODE");
			String tfCode = bsService.createCode(in);
			row.setObject("tf_code", tfCode);

			// 创建中间表记录
			in.clear();
			in.setObject("tf_code", tfCode);
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setObject("prod_code", moHd.getObject("prod_code"));
			in.setObject("pl_code", moSchedHd.getObject("pl_code"));
			in.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
			in.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
			in.setObject("is_rx_bind_k", "n");
			in.setObject("is_rx_bind_c", "n");
			in.setObject("tf_stat", 1);
			in.setObject("btf_user",requestHelper.getUser().getUserCode());
			in.setObject("btf_date", startTime);
			in.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
			in.setObject("post_tf_type", params.getObject("post_tf_type"));
			// The flag is checked on params, but the target values come from row's mo_hd_new,
			// which must then be present.
			if(params.existsAndNotEmpty("mo_code_t")){
				DataRow moHdNew = (DataRow) row.getObject("mo_hd_new", DataRow.class);
				in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
				in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
				in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
			}

			masterDaoHelper.insertTable("bs_mo_tf", in);
		}
	}

	private void upStTfBsMo(DataRow params, DataRow row){
		//更新旧工单状态
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		int moStat = moHd.getInt("mo_stat");
		int calResType = moHd.getInt("cal_res_type");

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));
		if(1 == calResType){
			up.setObject("old_mo_stat", moHd.getInt("mo_stat"));
			// 4 转订单成功 5 转工单停工
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
		// With a work unit given, completion is judged by upStTfBsMoNotWu. Otherwise it is judged
		// across all units by upStTfBsMoIsWu. Either may leave mo_stat unset.
		if(2 == calResType){
			if(params.existsAndNotEmpty("wu_code")){
				upStTfBsMoNotWu(params,row,up);
			}else{
				upStTfBsMoIsWu(params,row,up);
			}
		}

		if(up.existsAndNotEmpty("mo_stat")){
			if(5 == up.getInt("mo_stat")){
				// The previous have_paused value is kept as old_have_paused next to the new "y".
				up.setObject("old_have_paused", moHd.getObject("have_paused"));
				up.setObject("have_paused", "y");
			}
			// 更新前状态等于2 且 更新后状态等于4或5
			int moStatUp = up.getInt("mo_stat");
			// 2 打印过 4转工单成功 5转工单停工
			String flagStat = 2 == moStat && ( (moStatUp == 4 || moStatUp == 5 ) )? "y":"n";
			row.setString("stat_to_success_or_stop", flagStat);
			if(up.getInt("old_mo_stat") != up.getInt("mo_stat")){
				row.setObject("mo_stat_change", "y");
			}
			if(up.getInt("mo_stat") == 5){
				row.setObject("stat_to_stop", "y");
			}
			if(up.getInt("mo_stat") == 4){
				row.setObject("stat_to_success_work", "y");
			}
		}
		masterDaoHelper.updateTable("bs_mo", up);

		// Fields from this update are merged into an existing log row rather than replacing it.
		if(row.exists("bs_mo_log") ){
			DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);
			bsMoLog.addAll(up);
		}else{
			row.setObject("bs_mo_log", up);
		}
	}

	private void upStTfBsMoIsWu(DataRow params, DataRow row, DataRow up){
		// 是否完工：是否还有未达到目标状态的 工序
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// Only the highest-seq row of each process and work unit counts (rw=1). max is 1 if any
		// such row is neither at the target status nor on the transferring wp_code. 0 means every
		// remaining process is done.
		String sql = "select max(case when wp_stat=:tf_m_stat or wp_code=:wp_code then 0 else 1 end) wp_stat from \n" +
				"(select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id,b.wu_code ,b.seq desc) rw\n" +
				"from bs_mo a \n" +
				"  inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
				"  inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
				"where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and c.is_clct_wp = 'y' and b.is_cancel ='n'  ) x where rw=1";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		temp.setObject("wp_code", params.getObject("wp_code"));
		int stat1 = params.getInt("tf_mo_stat") == 1? 4: 5;
		temp.setObject("tf_m_stat", stat1);
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		// Getting no row is treated as complete.
		if(null == dataRow){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
			return;
		}
		if(dataRow.getInt("wp_stat") == 0){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			// 4 转订单成功 5 转工单停工
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
	}


	private void upStTfBsMoNotWu(DataRow params, DataRow row, DataRow up){
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		//获取该工单下需采集且未取消的工序记录
		temp.setObject("wu_code", params.getObject("wu_code"));
		String sql = "select a.mo_tpwp_id,a.wu_code,a.wp_stat,a.seq from bs_mo_prog_wp a\n" +
				"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code and b.is_ngdeal_wp = 'n' and b.is_clct_wp = 'y' and a.is_cancel = 'n'";
		DataTable dts = masterDaoHelper.select(sql, temp);

		// The list is cached on params' "row" entry and read back from row, so this relies on both
		// being the same row object.
		getBsMoProgWps(params,temp);
		if(row.existsAndNotEmpty("bs_mo_prog_wps")){
			DataTable bsMoProgWps = (DataTable) row.getObject("bs_mo_prog_wps", DataTable.class);

			String wp = "";
			String wu = "";
			if(params.existsAndNotEmpty("wp_code")){
				wp = params.getString("wp_code");
			}
			if(params.existsAndNotEmpty("wu_code")){
				wu = params.getString("wu_code");
			}
			// The process and unit codes are matched as one concatenated key. For example, wp "A1"
			// plus wu "U2" gives "A1U2".
			String tempWw = wp+wu;
			if(StringUtils.isNotBlank(tempWw)){
				List<DataRowImpl> list = (List<DataRowImpl>) bsMoProgWps.stream()
						.filter(b ->
								tempWw.equals((b.existsAndNotEmpty("wp_code") ? b.getString("wp_code") : "")
										+ (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "")
								)).collect(Collectors.toList());
				if (!list.isEmpty()) {
					DataTable t2 = new DataTable();
					String wuCode = params.getString("wu_code");
					String moTpwpId = list.get(0).getString("mo_tpwp_id");
					// Rows of the process and unit being transferred are dropped, so only the
					// other processes decide completion.
					String tempWm = wuCode + moTpwpId;
					List<DataRowImpl> tList2 = (List<DataRowImpl>) dts.stream().filter(b ->
									!tempWm.equals(b.getString("wu_code") + b.getString("mo_tpwp_id"))
					).collect(Collectors.toList());
					if (!tList2.isEmpty()) {
						t2.addRows(tList2);
					}
					dts = t2;
				}
			}
		}else{
			DataTable t1 = new DataTable();
			// This path removes every row of the given work unit, whatever its process.
			List<DataRowImpl> tList1 = (List<DataRowImpl>) dts.stream().filter(b ->
					!params.getString("wu_code").equals(b.getString("wu_code"))
			).collect(Collectors.toList());
			if(!tList1.isEmpty()){
				t1.addRows(tList1);
			}
			dts = t1;
		}
		// If nothing remains besides the transferred part, the order takes the target status at
		// once.
		if(dts.isEmpty()){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
		// 每个工序+工作单元只保留 seq 最大的记录
		DataTable tempDts = new DataTable();
		// The inner filter scans the kept rows for each input row, so this step grows with the
		// square of the row count.
		dts.forEach(b ->{
			if(tempDts.isEmpty()){
				tempDts.add(b);
				return;
			}
			String s1 = b.getString("mo_tpwp_id") + b.getString("wu_code");
			List<DataRowImpl> list1 = (List<DataRowImpl>) tempDts.stream().filter(k ->
					s1.equals(k.getString("mo_tpwp_id") + k.getString("wu_code"))
			).collect(Collectors.toList());

			if(list1.isEmpty()){
				tempDts.add(b);
				return;
			}
			DataRowImpl tempL = list1.get(0);
			BigDecimal seqB = b.getNumeric("seq");
			BigDecimal seqL = tempL.getNumeric("seq");
			if(NumberUtils.greater(seqB,seqL)){
				tempDts.remove(tempL);
				tempDts.add(b);
			}
		});
		// The flag stays true when tempDts is empty. In that case the order also moves to the
		// target status.
		AtomicBoolean flag = new AtomicBoolean(true);
		tempDts.forEach(b ->{
			int stat1 = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
			if (stat1 != b.getInt("wp_stat")) {
				flag.set(false);
			}
		});
		if(flag.get()){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
	}

	private void getBsMoProgWps(DataRow params, DataRow temp){
		DataRow row = (DataRow)params.getObject("row", DataRow.class);
		// It queries only when the list is not already cached on the row. The wu_code bound in
		// temp is not used by this SQL.
		if(row.notExistsOrIsEmpty("bs_mo_prog_wps")){
			String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
					"a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
					"a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
					"from bs_mo_prog_wp a \n" +
					"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
					"and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"where a.org_code =:org_code and a.mo_code =:mo_code  ";
			DataTable progwps = masterDaoHelper.select(sql1, temp);
			row.setObject("bs_mo_prog_wps",progwps);
		}

	}
}
