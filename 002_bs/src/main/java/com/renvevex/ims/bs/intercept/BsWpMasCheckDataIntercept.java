/*
 * Validates and enriches one work procedure row for the model "bs_wp_mas", which getSql and
 * getKeyColumns describe as keyed by org_code and wp_code. check reads the check_type bit mask
 * from params and tests its bits in a fixed order. Some bits reject the row with a
 * BusinessException because of a flag column. Others run extra queries and write looked-up values
 * into dataRow; the three private helpers are among these. Because a failing rule throws, the
 * first rule that fails ends the call and later bits are not evaluated. getMoWpTfDatas also writes
 * is_tf_lb into the caller's params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWpMasCheckDataIntercept extends AbstractCheckDataIntercept{

	/**
	 * Runs every extra query in this class, binding the :name placeholders from the DataRow passed
	 * with the SQL.
	 */
	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Autowired
	protected MessageHelper messageHelper;

	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	protected ColumnMapHelper columnMapHelper;

	@Override
	public String getModelCode() {
		return "bs_wp_mas";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		// These two columns match the :org_code and :wp_code placeholders in getSql's where
		// clause.
		return new String[]{"org_code","wp_code"};
	}

	@Override
	public String getSql(final DataRow params) {
		// All joins are left joins, so the work procedure row still returns when its phase, label
		// type or bs_wp_mas row is missing; phase_type, new_lbtype_name, wp_kind and wp_dt_type
		// are then null. lbtype_name is aliased new_lbtype_name because it is joined on
		// new_lbtype_code.
		return "select bs_wp.*,bs_phase.phase_type,bs_lbtype.lbtype_name new_lbtype_name,bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type from bs_wp\n" +
				"left join bs_phase on bs_wp.org_code = bs_phase.org_code\n" +
				"and bs_wp.phase_code=bs_phase.phase_code\n" +
				"left join bs_lbtype on bs_lbtype.org_code = bs_wp.org_code and bs_lbtype.lbtype_code = bs_wp.new_lbtype_code \n" +
				"left join bs_wp_mas on bs_wp.org_code =bs_wp_mas.org_code and bs_wp.wp_code =bs_wp_mas.wp_code \n" +
				"where bs_wp.org_code=:org_code and bs_wp.wp_code=:wp_code";
	}

	@Override
	public void check(DataRow params, DataRow dataRow) {

		// Each mask below is a single power of two. For example, 1048576 = 2^20, which matches the
		// "20" in the next comment, and 512 = 2^9. A check_type of 1536 (512 + 1024) turns on both
		// the entry and exit rules, so is_clct_wp "y" fails the first rule and "n" fails the
		// second.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// With no row, every bit is skipped, including the checks that only read params, such as
		// the 65536 route check.
		if (null == dataRow){
			return;
		}

		// 20 查询工单工序的单托标准数
		if (CoreUtils.bitIsSet(checkType,1048576L)){
			// Runs before any rejection rule, so mo_wp_lb_stdqty is filled, or bs.msg.2027 is
			// thrown, first.
			this.getMoWpLbStdQty(params,dataRow);
		}

		//工序属性(需要进站)
		if (CoreUtils.bitIsSet(checkType, 512L)) { 

			// Message bs.msg.2100 takes the work procedure code and the column's display name; the
			// same key is reused for the 2048 and 4096 rules.
			if("y".equals(dataRow.getString("is_clct_wp"))) {
				String msg = messageHelper.getAsFormat("bs.msg.2100", new Object[]{dataRow.getString("wp_code"),messageHelper.getColumn("is_clct_wp")});
				throw new BusinessException(msg);
			}

		}

		//工序属性(需要出站)
		if (CoreUtils.bitIsSet(checkType, 1024L)) { 

			// This is the reverse of the 512 rule: here a procedure flagged "n" is refused.
			if("n".equals(dataRow.getString("is_clct_wp"))) {
				String msg = messageHelper.getAsFormat("bs.msg.2112", new Object[]{dataRow.getString("wp_code"),messageHelper.getColumn("is_clct_wp")});
				throw new BusinessException(msg);
			}

		}
		
		//是否是次品处理工序
		if (CoreUtils.bitIsSet(checkType, 2048L)) { 
			if("y".equals(dataRow.getString("is_ngdeal_wp"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2100",new Object[]{dataRow.getString("wp_code"),messageHelper.getColumn("is_ngdeal_wp")}));
			}
		}
		
		//批量过账工序
		if (CoreUtils.bitIsSet(checkType, 4096L)) { 
			if("y".equals(dataRow.getString("is_bat_qc"))) {
				String msg = messageHelper.getAsFormat("bs.msg.2100",new Object[]{dataRow.getString("wp_code"),messageHelper.getColumn("is_bat_qc")});
				throw new BusinessException(msg);
			}
		}

		//工序所属部门属性
		if (CoreUtils.bitIsSet(checkType, 8192L)) { 
			// Only lbwp_dpart_type equal to 1 is refused; any other value passes.
			if(1 == dataRow.getInt("lbwp_dpart_type")) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wp_code", "lbwp_dpart_type"));
			}
		}
		
		//是否拖拉工序属性为否
		if (CoreUtils.bitIsSet(checkType, 16384L)) { 
			// The 16384 and 32768 bits are opposite tests on is_tf_lb, with message keys
			// bs.msg.0940 and bs.msg.0946.
			if("n".equals(dataRow.getString("is_tf_lb"))) {
				String msg = messageHelper.getAsFormat("bs.msg.0940",new Object[]{dataRow.getString("wp_code")});
				throw new BusinessException(msg);
			}
		}
		
		//是否拖拉工序属性为是
		if (CoreUtils.bitIsSet(checkType, 32768L)) { 
			if("y".equals(dataRow.getString("is_tf_lb"))) {
				String msg = messageHelper.getAsFormat("bs.msg.0946",new Object[]{dataRow.getString("wp_code")});
				throw new BusinessException(msg);
			}
		}
				
		//工序合法性判断
		if (CoreUtils.bitIsSet(checkType, 65536L)) { 
			// Without mo_code this rule passes silently. It checks params' wp_code, not the row's,
			// against the order's route in bs_mo_tpwp.
			if(params.existsAndNotEmpty("mo_code")){
				String querysql="select b.lbtype_name,a.* from bs_mo_tpwp a\n"+ 
						   "left join bs_lbtype b on a.org_code = b.org_code and a.new_lbtype_code=b.lbtype_code\n"+
						   " where a.mo_code =:mo_code and a.wp_code=:wp_code and a.org_code =:org_code";
				DataRow dataTemp = masterDaoHelper.selectOne(querysql, params);
				if(null == dataTemp ) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2027",new Object[]{params.getString("wp_code"),params.getString("mo_code")}));
				}
			}
		}

		//根据子工单或工单获取工作中心、班组、机台信息
		if (CoreUtils.bitIsSet(checkType, 131072L)) { 

			// A sub-order id takes priority; the mo_code path below runs only when lbwp_sub_id is
			// absent or empty.
			if (params.existsAndNotEmpty("lbwp_sub_id")) {
				String jobSql = " select a.*,b.wc_name,c.team_name,d.wu_name,e.dev_name from mes_mo_lbwp_sub a \n" +
						" left join bs_wc b on a.wc_code = b.wc_code and a.org_code = b.org_code \n" +
						" left join bs_team c on a.team_code = c.team_code and a.org_code = c.org_code \n" +
						" left join bs_wu d on a.wu_code = d.wu_code and a.org_code = d.org_code \n" +
						" left join bs_dev e on a.dev_code = e.dev_code and a.org_code = e.org_code \n" +
						"where a.lbwp_sub_id =:lbwp_sub_id ";
				DataRow subInfo = masterDaoHelper.selectOne(jobSql,params);
				if (null != subInfo){
					dataRow.setString("wc_code",subInfo.getString("wc_code"));
					dataRow.setString("wc_name",subInfo.getString("wc_name"));
					dataRow.setString("team_code",subInfo.getString("team_code"));
					dataRow.setString("team_name",subInfo.getString("team_name"));
					// "-" is treated as no work unit, so the existing wu_code and wu_name in
					// dataRow are kept in that case.
					if (!subInfo.getString("wu_code").equals("-")){
						dataRow.setString("wu_code",subInfo.getString("wu_code"));
						dataRow.setString("wu_name",subInfo.getString("wu_name"));
					}

					dataRow.setString("dev_code",subInfo.getString("dev_code"));
					dataRow.setString("dev_name",subInfo.getString("dev_name"));

				}

			}else {
				if (params.existsAndNotEmpty("mo_code")) {
					String wcSql = "select bs_mo_tpwp.*,bs_mo_tpwp_mas.wc_code,bs_wc.wc_name,\n" +
							"bs_mo_mas.team_code,bs_team.team_name \n" +
							" from bs_mo_tpwp \n" +
							"left join bs_mo_tpwp_mas on bs_mo_tpwp.mo_tpwp_id = bs_mo_tpwp_mas.mo_tpwp_id\n" +
							"left join bs_mo_mas on bs_mo_tpwp.mo_code = bs_mo_mas.mo_code and bs_mo_mas.org_code = bs_mo_tpwp.org_code\n" +
							"left join bs_wc on bs_mo_tpwp.org_code = bs_wc.org_code and bs_mo_tpwp_mas.wc_code = bs_wc.wc_code\n" +
							"left join bs_team on bs_team.org_code = bs_mo_tpwp.org_code and bs_team.team_code = bs_mo_mas.team_code\n" +
							"where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code";


					DataRow wcRow = masterDaoHelper.selectOne(wcSql,params);

					if (null != wcRow){
						// Values are copied as they are, so a null work centre or team in the
						// query result overwrites dataRow with null.
						dataRow.setObject("wc_code",wcRow.getObject("wc_code"));
						dataRow.setObject("wc_name",wcRow.getObject("wc_name"));
						dataRow.setObject("team_code",wcRow.getObject("team_code"));
						dataRow.setObject("team_name",wcRow.getObject("team_name"));
					}

					// Finds the work units planned for this order and procedure in bs_mo_prog_wp,
					// excluding cancelled entries, together with each unit's work centre.
					String sql = "select bw.*,wc.wc_code,wc.wc_name from bs_mo_prog_wp pw \n" +
							"inner join bs_wu bw on bw.org_code =pw.org_code and bw.wu_code =pw.wu_code \n" +
							"inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n" +
							"left join bs_wu_mas wm on bw.org_code =wm.org_code and bw.wu_code =wm.wu_code\n" +
							"left join bs_wc wc on wc.org_code =wm.org_code and wc.wc_code =wm.wc_code\n" +
							"where pw.org_code =:org_code\n" +
							"and pw.mo_code=:mo_code and bm.wp_code =:wp_code \n" +
							"and pw.is_cancel='n'\n";

					DataTable table = masterDaoHelper.select(sql, params);

					// The work unit and device are filled only when exactly one unit matches; with
					// zero or several matches they stay unchanged.
					if (!table.isEmpty() && table.size() == 1) {
						DataRow row = table.get(0);
						// A blank or "-" work unit is skipped, matching the placeholder handling
						// in the sub-order branch.
						if (!row.existsAndIsEmpty("wu_code") && !row.getString("wu_code").equals("-")) {
							dataRow.setString("wu_code", row.getString("wu_code"));
							dataRow.setString("wu_name", row.getString("wu_name"));
							String devSql = "";
							//热压工序
							if (params.existsAndNotEmpty("is_heat") && "y".equals(params.getString("is_heat"))){
								devSql = "select a.org_code,a.dev_code,a.dev_name from bs_dev a left join bs_dev_md b on a.dmd_code =b.dmd_code \n" +
										"and a.org_code =b.org_code \n" +
										"where a.org_code =:org_code and a.wu_code =:wu_code and a.is_valid = 'y'\n" +
										"and b.dmd_type =10";
							}else{
								devSql = "select org_code,dev_code,dev_name from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
							}
							// Binds from the work unit row, so org_code and wu_code come from that
							// row rather than from params.
							DataTable dataTable = masterDaoHelper.select(devSql, row);

							// A device is filled in only when exactly one candidate exists;
							// otherwise dev_code and dev_name are left as they were.
							if (dataTable.isNotEmpty() && dataTable.size() == 1) {
								dataRow.setObject("dev_code", dataTable.get(0).getObject("dev_code"));
								dataRow.setObject("dev_name", dataTable.get(0).getObject("dev_name"));
							}
						}
					}
				}
			}
		}

		//check_type==262144
		if (CoreUtils.bitIsSet(checkType,262144L)){
			this.checkWpPhase(params,dataRow);
		}

		//check_type==524288
		if(CoreUtils.bitIsSet(checkType,524288L)){
			this.getMoWpTfDatas(params,dataRow);
		}

		// Check if the Work Procedure corresponds to the Workunit
		if (CoreUtils.bitIsSet(checkType,2097152L)){
			// A pairing of procedure and work unit is valid only if bs_wp_wu holds a row for it.
			String sql = "select 1 from bs_wp_wu w  where  w.org_code =:org_code and w.wp_code=:wp_code and w.wu_code=:wu_code ";

			// The rule applies only when params carries a wu_code; without one it passes.
			if(params.existsAndNotEmpty("wu_code") && !masterDaoHelper.hasData(sql,params)){
			 	throw new BusinessException(messageHelper.getAsFormat("mas.msg.0835", new Object[]{params.getString("wp_code"), params.getString("wu_code")}));
			}
		}

		// Check the kind of the workprocedure
		if (CoreUtils.bitIsSet(checkType,4194304L)){
			// Builds a fresh parameter row holding only the row's org_code and wp_code, so other
			// params do not reach the lookup.
			DataRow dataRow1=new DataRowImpl();
    	 	dataRow1.setString("org_code", dataRow.getString("org_code"));
    	 	dataRow1.setString("wp_code", dataRow.getString("wp_code"));
    	 	DataRow wpMasDataRow = checkHelper.checkData("bs_wp_mas", dataRow1, 1L);
	        
	     	// Only wp_kind 2 is accepted. The error message names the wp_code and its value, plus
	     	// the wp_kind status.
	     	if(wpMasDataRow.getInt("wp_kind")!=2){
				String message = checkHelper.getColumnNameAndValue(wpMasDataRow,"wp_code");
				throw new BusinessException(checkHelper.getMultiColumnStatNotOptMsg(wpMasDataRow,message,"wp_kind"));
	     	}
		}

		// Check if heating equipment corresponds to workprocedure
		if (CoreUtils.bitIsSet(checkType,8388608L)){
			String sql = "select 1 from bs_dev_wp w where w.wp_code=:wp_code and w.org_code =:org_code and w.dev_code=:dev_code ";
			// Mixes sources: the procedure and organisation come from dataRow, while the device
			// comes from params' heat_code.
			DataRow p=new DataRowImpl();
			p.setString("wp_code", dataRow.getString("wp_code"));
			p.setString("org_code", dataRow.getString("org_code"));
			p.setString("dev_code", params.getString("heat_code"));
			if(!masterDaoHelper.hasData(sql,p)){
			 	throw new BusinessException(messageHelper.getAsFormat("mas.msg.0839", new Object[]{dataRow.getString("wp_code"), params.getString("heat_code")}));
			}
		}

		// Check if heating equipment is already racked up in another workprocedure
		if (CoreUtils.bitIsSet(checkType,16777216L)){
			// Looks for a rack-up with uprack_stat 1 of the same heat_code under a different
			// procedure; the message reports the heat code and that other wp_code.
			String sql = "select wp_code from mas_heat_uprack u where u.org_code=:org_code and u.wp_code<>:wp_code and u.heat_code=:heat_code and u.uprack_stat=1";
			DataRow p=new DataRowImpl();
			p.setString("wp_code", params.getString("wp_code"));
			p.setString("org_code", params.getString("org_code"));
			p.setString("heat_code", params.getString("heat_code"));
			DataRow row3 = masterDaoHelper.selectOne(sql,p);
			
			if(row3!=null){
			 	throw new BusinessException(messageHelper.getAsFormat("mas.msg.0840", new Object[]{params.getString("heat_code"), row3.getString("wp_code")}));
			}
		}
		
		// Refuses procedures whose wp_work_type is 2 when bit 33554432 is set.
		if (CoreUtils.bitIsSet(checkType,33554432L) && dataRow.getInt("wp_work_type")==2){
			String message = checkHelper.getColumnNameAndValue(dataRow,"wp_code");
		 	throw new BusinessException(checkHelper.getMultiColumnStatNotOptMsg(dataRow,message,"wp_work_type"));
		}
		
		//批量过账工序
		if (CoreUtils.bitIsSet(checkType, 67108864L)) { 
			// This is the reverse of the 4096 rule: a procedure not flagged for batch posting is
			// refused with bs.msg.0969.
			if("n".equals(dataRow.getString("is_bat_qc"))) {
				String msg = messageHelper.getAsFormat("bs.msg.0969",new Object[]{dataRow.getString("wp_code")});
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * Refuses the row when params' phase_code differs from the procedure's own phase_code. It does
	 * nothing when params has no phase_code. A null phase_code on the row also fails, because
	 * equals on the params value returns false.
	 */
	private void checkWpPhase(DataRow params,DataRow dataRow) {
		if (null == dataRow){
			return;
		}
		if (params.notExistsOrIsEmpty("phase_code")) {
			return;
		}

		String paramsPhaseCode = params.getString("phase_code");

		String wpPhaseCode = dataRow.getString("phase_code");
		if (!paramsPhaseCode.equals(wpPhaseCode)) {
			String message = checkHelper.getColumnStatNotOptMsg(dataRow,"wp_code","phase_code");
    		throw new BusinessException(message);
		}

	}

	/**
	 * 获取工单拖拉的工序
	 * @param params
	 * @param dataRow 工序信息行
	 */
	private void getMoWpTfDatas(DataRow params, DataRow dataRow) {
		// Runs only when org_code, mo_code and wp_code are all present. It sets is_tf_lb to "n" in
		// params itself, and the caller's params keep that value after the call.
		if (!params.notExistsOrIsEmpty("org_code")
				&& !params.notExistsOrIsEmpty("mo_code")
				&& !params.notExistsOrIsEmpty("wp_code")) {
			params.setObject("is_tf_lb", "n");
			String sql = "select a.global_id, a.lbwp_id, a.org_code, a.mo_code, a.lb_code, a.lb_qty,\n" +
					"a.lb_sku_code, a.lbtype_code, a.lb_grp, a.tmp_lb_grp, a.mo_tpwp_id, a.wp_code,\n" +
					"a.pl_code, a.dev_code, a.wu_code, a.lbwp_pbdate, a.lbwp_pedate, a.wp_rs,\n" +
					"a.ng_judge_type, a.next_mo_tpwp_id, a.is_tf_lb, a.new_lbtype_code, a.new_lb_code,\n" +
					"a.src_lb_code, a.src_mo_code, a.src_lb_type, a.is_split_lb, a.wp_rp_qty,\n" +
					"a.wp_mj_qty, a.wp_sp_qty, a.wp_rw_qty, a.cur_wvalue, a.wp_flow_stat, a.retest_stat,\n" +
					"a.is_wp_cmp, a.bat_lbwp_id, a.et_side, a.track_num, a.sd_cl_user, a.sd_cl_date,\n" +
					"a.pallet_code, a.rework_tp_code, a.is_lbwp_copy, a.pre_mo_tpwp_id, a.pre_wp_code,\n" +
					"a.remark, a.created_by, a.created_date, a.updated_by, a.updated_date,c.dev_name,\n" +
					"d.wu_name,v1.updated_name,f.is_print,\n" +
					"f.print_user,f.print_times \n" +
					"from mes_mo_lbwp a\n" +
					"left join mes_mo_lb f on a.org_code=f.org_code and a.mo_code = f.mo_code and a.lb_code = f.lb_code \n" +
					"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
					"and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"left join bs_dev c on c.org_code = a.org_code and c.dev_code = a.dev_code \n" +
					"left join bs_wu d on d.org_code = a.org_code and d.wu_code = a.wu_code \n" +
					"left join vi_updated_name v1 on v1.user_code = a.updated_by \n" +
					"where a.org_code=:org_code and a.mo_code =:mo_code\n" +
					"and a.is_tf_lb =:is_tf_lb and b.wp_code =:wp_code and f.lb_qty > 0 ";
			// Returns this order's label routing rows not marked is_tf_lb and whose label quantity
			// is above 0. Because the condition f.lb_qty > 0 sits in the where clause, labels with
			// no mes_mo_lb row are dropped.
			DataTable dts = masterDaoHelper.select(sql, params);
			// When nothing matches, "results" is left unset rather than set to an empty table.
			if(dts.isEmpty()) {
				return;
			}			
			dataRow.setObject("results", dts);
		}
	}

	/**
	 * 获取工单该工序的单托标准数
	 * @param params mo_code,wp_code
	 * @param dataRow
	 */
	private void getMoWpLbStdQty(DataRow params, DataRow dataRow){
		// Runs only when both wp_code and mo_code are present; org_code is bound without being
		// checked.
		if(!params.notExistsOrIsEmpty("wp_code")
				&& !params.notExistsOrIsEmpty("mo_code")){
			String sql = "select global_id,lb_stdqty "
					+ " from bs_mo_tpwp where org_code =:org_code and mo_code=:mo_code and wp_code =:wp_code ";
			DataRow temp = new DataRowImpl();
			// Copies only the three bound keys, so no other params reach the query.
			temp.addAll(params, new String[]{"org_code","mo_code","wp_code"});
			DataTable dts = masterDaoHelper.select(sql,temp);
			// A procedure missing from the order's route throws the same bs.msg.2027 as the 65536
			// rule.
			if(dts.isEmpty()) {
				String msg = messageHelper.getAsFormat("bs.msg.2027",new Object[]{params.getString("wp_code"),params.getString("mo_code")});
				throw new BusinessException(msg);
			}
			// If several route rows match, the first row's lb_stdqty is used.
			dataRow.setObject("mo_wp_lb_stdqty", dts.get(0).getObject("lb_stdqty"));
		}
	}

}
