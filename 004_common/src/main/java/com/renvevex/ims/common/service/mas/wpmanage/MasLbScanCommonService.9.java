package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 条码扫描-通用工序业务模块的规则-基础模块
 */
public class MasLbScanCommonService extends BaseService {
	
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 检查是否可以用户上料（绑定）：条码所属工序及其父工序组内的工序须已截止（状态4或5）。
	 */
	private void mesCheckBtUpMoTfPreWpOneSd( DataRow pDataRow, List<DataRowImpl> wpTpRouteSList) {
		DataRow rowP = pDataRow.getObject("row", DataRow.class);
		// wpTpRouteSList must not be empty; only its first entry's wp_code is used.
		DataRow One = wpTpRouteSList.get(0);

		DataRow in = new DataRowImpl();

		in.setObject("org_code", pDataRow.getObject("aorg_code"));
		in.setObject("mo_code", pDataRow.getObject("amo_code"));
		in.setObject("wp_code", One.getObject("wp_code"));
		String sqlstr = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n" +
            " from bs_mo_prog_wp a\n" +
            "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
            "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
            "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
            "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n' ";
		DataTable bsMoProgWps = masterDaoHelper.select(sqlstr, in);

		// 把生产订单所有的工序进度存放到row中
		rowP.setObject("bs_mo_prog_wps", bsMoProgWps);

		if(bsMoProgWps.isEmpty()){
			String msg = messageHelper.getAsFormat("mes.msg.0042", pDataRow.getString("aorg_code"), pDataRow.getString("amo_code"));
			throw new BusinessException(msg);
		}
		// The query returns every uncancelled progress row of the order; narrowing to the route's
		// wp_code happens here in memory.
		List<DataRowImpl> bsMoProgWps1=bsMoProgWps.stream().filter(b -> b.getString("wp_code").equals(One.getString("wp_code"))).collect(Collectors.toList());
		if(bsMoProgWps1.isEmpty()){
			return;
		}
		// flag1 stays true only if no ungrouped row is at status 4 or 5, so one cut-off row is
		// enough to pass.
		AtomicBoolean flag1 = new AtomicBoolean(true);
		StringBuilder s1=new StringBuilder();
		bsMoProgWps1.forEach(b->{
			if(b.notExistsOrIsEmpty("par_wp_grp")){
				//截止
				if(5 !=b.getInt("wp_stat") && 4!=b.getInt("wp_stat")){
					String workpiecestatus = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
					String msg = messageHelper.getAsFormat("mes.msg.0981", b.getString("wp_code"), workpiecestatus);
					if(s1.toString().length()>0){
						// Returning inside the lambda skips only this row, which keeps just the
						// first message in s1.
						return;
					}
					s1.append(msg);
				}else{
					flag1.set(false);
				}
			}
		});
		//当父工序组编码为空时，当前工序的状态必须为截取或者强制截止
		if(bsMoProgWps1.get(0).notExistsOrIsEmpty("par_wp_grp")){
			if(flag1.get() &&s1.toString().length()>0){	
				throw new BusinessException(s1.toString());
			}
			return;
		}
		String parWpGrp = bsMoProgWps1.get(0).getString("par_wp_grp");
		// This always includes the matched row itself, because it shares the same par_wp_grp.
		List<DataRowImpl> bsMoProgWps2=bsMoProgWps.stream().filter(b -> parWpGrp.equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
		List<DataRow> progwp=new ArrayList<>();
		StringBuilder msgs = new StringBuilder();
		StringBuilder msgVals = new StringBuilder();
		AtomicBoolean flag = new AtomicBoolean(false);
		List<String> wpStopSuccess1=new ArrayList<>();
		List<String> wpStopSuccess2=new ArrayList<>();
		// Type 1 requires every distinct wp_code in the group to be at status 4 or 5. For example,
		// with group codes A, B and C where only A and B are cut off, the counts are 2 and 3, so
		// the check fails.
		if(1==bsMoProgWps1.get(0).getInt("par_wp_grp_type")){
			bsMoProgWps2.forEach(b->{
				if(!wpStopSuccess2.contains(b.getString("wp_code"))){
					wpStopSuccess2.add(b.getString("wp_code"));
				}
				if(5 ==b.getInt("wp_stat") || 4==b.getInt("wp_stat")){
					if(!wpStopSuccess1.contains(b.getString("wp_code"))){
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				}else{
					progwp.add(b);
				}
			});
			if(wpStopSuccess1.size()!=wpStopSuccess2.size()){
				flag.set(true);
			}
		}
		// Type 2 passes once at least one wp_code in the group is at status 4 or 5.
		if(2==bsMoProgWps1.get(0).getInt("par_wp_grp_type")){
			bsMoProgWps2.forEach(b->{
				if(5 ==b.getInt("wp_stat") || 4==b.getInt("wp_stat")){
					if(!wpStopSuccess1.contains(b.getString("wp_code"))){
						wpStopSuccess1.add(b.getString("wp_code"));
					}
				}else{
					progwp.add(b);
				}
			});
			if(wpStopSuccess1.size()==0){
				flag.set(true);
			}
		}
		List<String> wps = new ArrayList<String>();
		if(flag.get()){
			// Lists at most three distinct codes that never reached status 4 or 5. At least one
			// always exists when flag is set, so msgs is never empty here.
			for (int i = 0; i < progwp.size(); i++) {
				if(!wps.contains(progwp.get(i).getString("wp_code")) &&!wpStopSuccess1.contains(progwp.get(i).getString("wp_code"))){
					if(wps.size()==3){
						break;
					}
					wps.add(progwp.get(i).getString("wp_code"));
					msgs.append(progwp.get(i).getString("wp_code")+ messageHelper.get("common.stopsign"));
					String value = columnMapHelper.getColumnValueName("wp_stat",progwp.get(i).getInt("wp_stat"));
					msgVals.append(value+ messageHelper.get("common.stopsign"));
				}
			}
			// Removes one trailing character, which matches the separator only when
			// common.stopsign is a single character.
			String names = msgs.substring(0, msgs.length() - 1);
			String nameVals = msgVals.substring(0, msgVals.length() - 1);
			String msg = messageHelper.getAsFormat("mes.msg.0981", names,nameVals);
			throw new BusinessException(msg);
		}
	}

	/**
	 * 检查工序状态是否可以用户上料（绑定）
	 * 
	 * @param pDataRow awp_code 工序代码
	 */
	private void mesCheckBtUpMoTfWpSd( DataRow pDataRow) {
		getBtWpInvestData(pDataRow);

		DataRow row = pDataRow.getObject("row", DataRow.class);
		DataTable moProgWps = row.getObject("mo_prog_wps", DataTable.class);

		// Only statuses 2 and 3 pass. The first failing row throws, and the status is checked
		// before the bad-handling flag.
		moProgWps.forEach(b->{
			if (b.getInt("wp_stat") != 2 && b.getInt("wp_stat") != 3) {
				String workpiecestatus = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
				String msg = messageHelper.getAsFormat("mes.msg.1712", pDataRow.getString("awp_code"), workpiecestatus);
				throw new BusinessException(msg);
			}
			// 如果工序是不良后处理的，那这里不能进行上料
			if ("y".equals(b.getString("is_ngdeal_wp"))) {
				String msg = messageHelper.getAsFormat("bs.msg.0942", pDataRow.getString("awp_code"));
				throw new BusinessException(msg);
			}
		});
	}


	/**
	 * 检查生产订单与阶段信息，订单的计算资源类型必须为2
	 */
	private void mesCheckBtUpMoTfMoSd(DataRow pDataRow) {
		DataRow rowMo = new DataRowImpl();
		rowMo.setString("model_code", "bs_mo");
		rowMo.setString("org_code", pDataRow.getString("aorg_code"));
		rowMo.setString("mo_code", pDataRow.getString("amo_code"));
		rowMo.setLong("check_type", 1L);
		DataRow moHd = checkHelper.checkData(rowMo);
		pDataRow.getObject("row", DataRow.class).setObject("mo_hd", moHd);

		// rowMo is reused, so mo_code from the bs_mo check is still set during the bs_phase check.
		rowMo.setString("model_code", "bs_phase");
		rowMo.setString("org_code", pDataRow.getString("aorg_code"));
		rowMo.setString("phase_code", moHd.getString("phase_code"));
		rowMo.setLong("check_type", 1L);
		DataRow phaseHd = checkHelper.checkData(rowMo);
		pDataRow.getObject("row", DataRow.class).setObject("phase_hd", phaseHd);

		// Checked after both lookups, so mo_hd and phase_hd are already stored in row when this
		// throws.
		if (2 != moHd.getInt("cal_res_type")) {
			String dispatchmoCresType = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
			String msg = messageHelper.getAsFormat("mes.msg.0561", moHd.getString("mo_code"), dispatchmoCresType);
			throw new BusinessException(msg);
		}

	}

	/**
	 * 绑定条码工序时检查入参
	 */
	private void mesCheckBtUpMoTfSdParams( DataRow pDataRow) {
		if (pDataRow.notExistsOrIsEmpty("aorg_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "org_code" }, 3L);
		}

		if (pDataRow.notExistsOrIsEmpty("amo_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "mo_code" }, 3L);
		}

		if (pDataRow.notExistsOrIsEmpty("awp_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "wp_code" }, 3L);
		}
		// Later steps write into row, so it must exist.
		if (pDataRow.notExistsOrIsEmpty("row")) {
			pDataRow.setObject("row", new DataRowImpl());
		}
	}

	/**
	 * 根据生产订单检索作业指导书列表。
	 */
	public void guideJob(DataRow pDataRow) {
		// GUIDE_JOB 检索数据准备(基本检查)
		this.guideJobParams(pDataRow);
		
		// 检索作业指导书及其附件
		this.guideJobDsSop(pDataRow);
	}
	
	/**
	 * 主要检查生产订单编码
	 */
	private void guideJobParams(DataRow pDataRow) {

		if (pDataRow.notExistsOrIsEmpty("aorg_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "org_code" }, 3L);
		}
		// 当前工序存在和是否为为空
		if (pDataRow.existsAndNotEmpty("awp_code")) {
			checkHelper.checkParams(pDataRow, new String[] { "awp_code" }, 3L);
		}

		if (pDataRow.notExistsOrIsEmpty("row")) {
			pDataRow.setObject("row", new DataRowImpl());
		}
		// mo_code is demanded only when both amo_code and aprod_code are missing.
		if (pDataRow.notExistsOrIsEmpty("amo_code") && pDataRow.notExistsOrIsEmpty("aprod_code")) {
			checkHelper.checkDataRow(pDataRow, new String[] { "mo_code" }, 3L);
		}
		
	}
	
	/*
	 * 获取时 考虑 bom版本和bom面别信息
	*/
	private void guideJobMoData(DataRow pDataRow) {
		// 生产订单存在时，查询订单的产品、路线、BOM版本及面别
		if (pDataRow.existsAndNotEmpty("amo_code")) {
			// bom_side falls back to 0 when the order has no bs_mo_smt row.
			String sql = "select a.prod_code,a.tp_code,a.bom_ver,case when b.bom_side is null then 0 else b.bom_side end bom_side\n"
					+ "from bs_mo a\n"
					+ "left join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
					+ "where a.org_code=:aorg_code and a.mo_code=:amo_code";
			DataRow in = new DataRowImpl();
			in.setObject("aorg_code", pDataRow.getObject("aorg_code"));
			in.setObject("amo_code", pDataRow.getObject("amo_code"));
			DataRow dataRow = masterDaoHelper.selectOne(sql, in);
			if (null == dataRow) {
				if (pDataRow.existsAndNotEmpty("awp_code")) {
					String msg = messageHelper.getAsFormat("mes.msg.0148", pDataRow.getString("awp_code"), pDataRow.getString("amo_code"));
					throw new BusinessException(msg);
				}
				// Unprefixed keys are added only to build the undefined-column message.
				in.setObject("mo_code", pDataRow.getObject("amo_code"));
				in.setObject("org_code", pDataRow.getObject("aorg_code"));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(in, new String[] {"org_code","mo_code"}));
			} else {
				pDataRow.getObject("row", DataRow.class).setObject("amo_hd", dataRow);
			}
		}
	}

	/**
	 * 这里入参可能有 ：aorg_code,amo_code,adev_code,awp_code
	 */
	private void guideJobDsSop(DataRow pDataRow) {
		DataTable dts = null;
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pDataRow.getObject("aorg_code"));
		in.setObject("mo_code", pDataRow.getObject("amo_code"));
		//根据条件查询
		String sql = "select d.*,wp.wp_name,dev.dev_name  from mas_wp_draw_prod p\n"
				+ "join mas_wp_draw d on d.org_code=p.org_code and d.draw_code=p.draw_code \n"
				+ "join bs_mo b on b.prod_code =p.prod_code and p.tp_code=b.tp_code and b.org_code=p.org_code\n"
				+ "left join bs_wp wp on wp.wp_code =d.wp_code and d.org_code =wp.org_code \n"
				+ "left join bs_dev dev on dev.dev_code=d.dev_code and dev.org_code=d.org_code\n"
				+ "where b.mo_code =:mo_code\n"
				+ "and p.org_code =:org_code\n"
				+ "and (p.bom_ver is null or p.bom_ver = b.bom_ver)\n"
				+ "and d.is_valid='y'\n"
				;
		// Drawings with a null dev_code match any device. The same applies to wp_code below and to
		// a null bom_ver.
		if (pDataRow.existsAndNotEmpty("adev_code")) {
			sql += "and (d.dev_code is null or d.dev_code=:dev_code)\n";
			in.setObject("dev_code", pDataRow.getObject("adev_code"));
		}
		if (pDataRow.existsAndNotEmpty("awp_code")) {
			sql += "and (d.wp_code is null or d.wp_code=:wp_code)\n";
			in.setObject("wp_code", pDataRow.getObject("awp_code"));
		}
		dts = masterDaoHelper.select(sql, in);
		
		// ds_sop is always set, even when empty; dt_atts is set only when drawings exist.
		pDataRow.setObject("ds_sop", dts);
		if (dts.isEmpty()) {
			return;
		}

		String attSql = "select global_id, att_code, att_ref_id, att_name, att_st_type, compress_flg, att_size, mime_type, model_code, att_spec from ims_atts where att_ref_id in(:att_ref_ids)";
		DataTable atts = new DataTable();
		pDataRow.setObject("dt_atts", atts);
		if (dts.isNotEmpty()) {
			List<String> list = new ArrayList<>();
			// 附件按每批200个引用ID分批查询
			final int count = 200;
			// Drops org_code, mo_code and the other filters, so the attachment query binds only
			// att_ref_ids.
			in.clear();
			for (DataRowImpl b : dts.getRows()) {
				list.add(b.getString("global_id"));
				if (list.size() >= count) {
					in.setObject("att_ref_ids", list);
					DataTable attList = masterDaoHelper.select(attSql, in);
					if (attList.isNotEmpty()) {
						atts.addRows(attList.getRows());
					}
					list.clear();
				}
			}
			// Sends the last partial batch.
			if (list.size() > 0) {
				in.setObject("att_ref_ids", list);
				DataTable attList = masterDaoHelper.select(attSql, in);
				if (attList.isNotEmpty()) {
					atts.addRows(attList.getRows());
				}
			}
		}
	}
}
