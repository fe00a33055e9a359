package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasSmartTranService extends BaseService {
	
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	private void ckMdTfNotDpmDmswmNot(DataRow params,DataRow row,DataRowImpl wpRow){
		// a_list caches the online tool count per key across rows, so each key queries the
		// database only once. The increments made below also carry over to later rows with the
		// same key.
		Map<String, Long> aList = (Map<String, Long>) row.getObject("a_list", Map.class);
		DataTable dsMoSchedWpMatch=(DataTable) row.getObject("ds_mo_sched_wp_match",DataTable.class);
		// With no matched schedule row, nothing is counted; only the deal type is derived from
		// whatever is_tf already holds.
		if(dsMoSchedWpMatch.isEmpty()){
			ckMdTfNotDpmDmswmNotIsTf(params,row,wpRow);
			return;
		}
		DataTable dsMtoolMnMatch=(DataTable) row.getObject("ds_mtool_mn_match",DataTable.class);
		// Rows enter ds_mo_sched_wp_match only after a tool row was added to ds_mtool_mn_match, so
		// index 0 exists when the schedule match is not empty.
		String mainMmdCode=dsMtoolMnMatch.get(0).getString("main_mmd_code");
		row.setString("main_mmd_code", mainMmdCode);
		String wpCode=wpRow.getString("wp_code");
		String wuCode=wpRow.getString("wu_code");
		// The cache key is the bare concatenation of the three codes, with no separator.
		String pww = mainMmdCode + wpCode + wuCode;
		boolean key = aList.containsKey(pww);
		long onlineqty = 0;
		if (!key) {
			DataRow temp = new DataRowImpl();
			temp.setObject("org_code", params.getObject("org_code"));
			temp.setObject("mo_code_t", params.getObject("mo_code_t"));
			temp.setObject("wp_code", wpRow.getObject("wp_code"));
			temp.setObject("main_mmd_code", mainMmdCode);
			temp.setObject("is_rel_mo", "y");
			String sql = "select count(1) onlineqty from mes_mo_eam where org_code=:org_code \n"
					+ "and mo_code=:mo_code_t and wp_code=:wp_code \n"
					+ "and eam_main_code =:main_mmd_code and is_rel_mo =:is_rel_mo";
			if (params.existsAndNotEmpty("wu_code")) {
				sql += " and wu_code=:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}
			DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
			aList.put(pww, dataRow.getLong("onlineqty"));
			onlineqty = dataRow.getLong("onlineqty");
		} else {
			onlineqty = aList.get(pww);
		}
		// 计算
		DataRow dsPostMnMatchp=dsMtoolMnMatch.get(dsMtoolMnMatch.size()-1);
		BigDecimal stdPunm = dsPostMnMatchp.getNumeric("dosage");
		if(!NumberUtils.greaterEqual(BigDecimal.valueOf(onlineqty), stdPunm)){
			onlineqty+=1;
			aList.put(pww, onlineqty);
			// is_tf is only ever set to true here, never cleared, so one short row keeps the flag
			// for every later call on the same row.
			row.setObject("is_tf", true);
		}
		ckMdTfNotDpmDmswmNotIsTf(params, row, wpRow);
	}
	
	/**
	 * Maps to mtool_deal_type: is_tf gives 2, otherwise mtool_tf_type 2 gives 1 and 3 gives 3. Any
	 * other type leaves the existing value. tf_code is always copied.
	 */
	private void ckMdTfNotDpmDmswmNotIsTf(DataRow params,DataRow row,DataRowImpl wpRow){
		Boolean isTf=(Boolean) row.getObject("is_tf",Boolean.class);
		// is_tf must already be on row as a Boolean; unboxing a null value throws.
		if(isTf){
			wpRow.setInt("mtool_deal_type", 2);
		}else{
			if(2==params.getInt("mtool_tf_type")){
				wpRow.setInt("mtool_deal_type", 1);
			}
			if(3==params.getInt("mtool_tf_type")){
				wpRow.setInt("mtool_deal_type", 3);
			}
		}
		wpRow.setObject("tf_code",params.getObject("tf_code"));
	}
	
	private void ckMdTfNotDsMtoolMnFor(DataRow params,DataRow row,DataRowImpl wpRow){
		DataTable dsMtoolMn=(DataTable) row.getObject("ds_mtool_mn",DataTable.class);
		String mmdCode = wpRow.getString("mmd_code");
		String wpCode = wpRow.getString("wp_code");
		dsMtoolMn.forEach(mtoolMn -> {
			String mmdCodek = mtoolMn.getString("mmd_code");
			String wpCodek = mtoolMn.getString("wp_code");
			if (!(mmdCode + wpCode).equals(mmdCodek + wpCodek)) {
				// return inside the lambda skips to the next tool row, like continue.
				return;
			}
			// The match table is read from row on each pass, so it must be set before this loop
			// runs.
			DataTable dsMtoolMnMatch=(DataTable) row.getObject("ds_mtool_mn_match",DataTable.class);
			dsMtoolMnMatch.add(mtoolMn);
			ckMdTfNotDsMtoolMnDmsw(params,row,mtoolMn);
			ckMdTfNotDsMtoolMnDmswFor(params,row,wpRow,mtoolMn);
		});
	}
	
	/**
	 * Adds at most one schedule row per call: the first where both wu_code values are empty, or
	 * both are present and equal. A new row holding its entries is added, not the queried row
	 * itself.
	 */
	private void ckMdTfNotDsMtoolMnDmswFor(DataRow params,DataRow row,DataRowImpl wpRow,DataRowImpl mtoolMn){
		DataTable dsMoSchedWp = (DataTable) row.getObject("ds_mo_sched_wp", DataTable.class);
		DataTable dsMoSchedWpMatch = (DataTable) row.getObject("ds_mo_sched_wp_match", DataTable.class);
		for (int i = 0; i < dsMoSchedWp.size(); i++) {
			DataRow dataRow = dsMoSchedWp.get(i);
			DataRowImpl temp = new DataRowImpl();
			temp.addAll(dataRow);
			if (wpRow.notExistsOrIsEmpty("wu_code") && dataRow.notExistsOrIsEmpty("wu_code")) {
				dsMoSchedWpMatch.add(temp);
				break;
			}
			if (dataRow.existsAndNotEmpty("wu_code") && wpRow.existsAndNotEmpty("wu_code")
					&& StringUtils.equals(dataRow.getString("wu_code"), wpRow.getString("wu_code"))) {
				dsMoSchedWpMatch.add(temp);
				break;
			}
		}
	}
	
	/**
	 * Replaces ds_mo_sched_wp on every call, so the following scan sees only non-cancelled
	 * schedules for this tool row's process.
	 */
	private void ckMdTfNotDsMtoolMnDmsw(DataRow params,DataRow row,DataRowImpl mtoolMn){
		String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id,\n"
				+ "a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num,\n"
				+ "a.is_cancel, a.remark, a.created_by, a.created_date, a.updated_by,\n"
				+ "a.updated_date from bs_mo_sched_wp a \n" + "left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code \n" + "and b.wp_code=:wp_code and a.is_cancel ='n'  ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code_t"));
		temp.setObject("wp_code", mtoolMn.getObject("wp_code"));
		DataTable dts = masterDaoHelper.select(sql, temp);
		row.setObject("ds_mo_sched_wp", dts);
	}
	
	/**
	 * t_mtool_deal_type starts at 0 and stays 0 for types other than 1 to 4. Types 1 and 4 map
	 * straight to 1 and 3. Types 2 and 3 do the same when there is no target order or
	 * checkMoProgWpStat is true; otherwise the per-process data is prepared.
	 */
	private void ckMdTfDsMtoolLdIsEm(DataRow params,DataRow row){
		row.setInt("t_mtool_deal_type", 0);
		if (params.getInt("mtool_tf_type") == 1 || params.getInt("mtool_tf_type") == 4) {
			if (params.getInt("mtool_tf_type") == 1) {
				row.setInt("t_mtool_deal_type", 1);
			}
			if (params.getInt("mtool_tf_type") == 4) {
				row.setInt("t_mtool_deal_type", 3);
			}
			return;
		} else if (params.getInt("mtool_tf_type") == 2 || params.getInt("mtool_tf_type") == 3) {
			boolean f1 = params.notExistsOrIsEmpty("mo_code_t");
			boolean f2 = checkMoProgWpStat(params, row);
			if (f1 || f2) {
				if (params.getInt("mtool_tf_type") == 2) {
					row.setInt("t_mtool_deal_type", 1);
				}
				if (params.getInt("mtool_tf_type") == 3) {
					row.setInt("t_mtool_deal_type", 3);

				}
				return;
			}else{
				// Order matters: wp_list must exist before the tool query binds it, and the match
				// tables are reset empty before matching appends to them.
				ckMdTfDsMtoolLdIsEmWpList(row);
				ckMdTfDsMtoolLdIsEmDsMtoolMn(params, row);
				ckMdTfDsMtoolLdIsEmDs(row);
			}
		}else{
			return;
		}
	}
	
	private void ckMdTfDsMtoolLdIsEmDs(DataRow row){
		DataTable dsMtoolMnMatch = new DataTable();
		DataTable dsMoSchedWpMatch = new DataTable();
		row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
		row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
	}
	
	private void ckMdTfDsMtoolLdIsEmDsMtoolMn(DataRow params,DataRow row){
		List wpList = (List) row.getObject("wp_list",List.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code_t", params.getObject("mo_code_t"));
		temp.setObject("wp_list", wpList);
		// Leaves out processes that have a non-cancelled progress row with wp_mtld_stat 10 and no
		// tf_code.
		String sql="select a.org_code, a.mo_code, a.seq,a.wp_code,\n" + 
				"a.mmd_code, a.is_main_mmd, a.main_mmd_code,a.dosage from bs_mo_mn_mtool a where a.org_code=:org_code and a.mo_code=:mo_code_t  and a.wp_code in (:wp_list)\n"
				+"and not exists  (select 1 from bs_mo_prog_wp x \n" + 
				"  inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n" + 
				"  where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_mtld_stat=10 \n" + 
				"  and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";
		DataTable dts = masterDaoHelper.select(sql, temp);
		row.setObject("ds_mtool_mn", dts);
	}
	
	/**
	 * Process codes are de-duplicated through the map keys. wp_list follows HashMap iteration
	 * order, not load order.
	 */
	private void ckMdTfDsMtoolLdIsEmWpList(DataRow row){
		DataTable dsPostLd=(DataTable)row.getObject("ds_mtool_ld",DataTable.class);
		Map wpMap=new HashMap<String,Object>(dsPostLd.size());
		dsPostLd.forEach(ld -> {
			wpMap.put(ld.getString("wp_code"),ld);
		});
		List<String> wpList=new ArrayList<String>(dsPostLd.size());
		row.setObject("wp_list",wpList);
		Iterator<String> iterator=wpMap.keySet().iterator();
		while(iterator.hasNext()){
			wpList.add(iterator.next());
		}
	}
	
	/**
	 * Only tools with eam_src 2 and is_rel_mo 'y' are loaded, each with mtool_deal_type 0. The wp
	 * and wu filters apply only when cal_res_type is 2.
	 */
	private void ckMdTfDsMtoolLd(DataRow params,DataRow row){
		DataRow moHd=(DataRow) row.getObject("mo_hd",DataRow.class);
		int calResType=moHd.getInt("cal_res_type");
		String sql = "select a.moeam_inc, a.org_code, a.mo_code, a.pl_code, a.eam_code,\n" + 
				"a.eam_src, a.is_tail_cmp, a.last_msg_date, a.tf_code, a.is_rel_mo,\n" + 
				"a.rel_by, a.rel_date, a.un_rel_by, a.un_rel_date, a.this_used_times,\n" + 
				"a.tot_used_times, a.uk_used_times, a.first_panel_qty, a.last_panel_qty,\n" + 
				"a.wp_code, a.wu_code, a.rel_dev_code, a.eam_is_main, a.eam_main_code,\n" + 
				"a.is_set_zero, a.set_zero_rqdate, a.iot_flag_stat, a.mes_usemo_date,\n" + 
				"0 as mtool_deal_type,bs_mtool_md.mmd_code  from mes_mo_eam a\n" +
				"left join bs_mtool on  bs_mtool.org_code = a.org_code \n" +
				"and bs_mtool.mtool_code = a.eam_code \n" + 
				"left join bs_mtool_md on bs_mtool_md.org_code = bs_mtool.org_code \n" + 
				"and bs_mtool_md.mmd_code = bs_mtool.mmd_code \n" +
				"where a.org_code=:org_code and a.mo_code=:mo_code \n" + "and a.eam_src=:eam_src and a.is_rel_mo=:is_rel_mo ";
		DataRow temp =new DataRowImpl();
		temp.setObject("org_code",params.getObject("org_code"));
		temp.setObject("mo_code",params.getObject("mo_code"));
		temp.setObject("is_rel_mo", "y");
		temp.setObject("eam_src", 2);
		if (2 == calResType) {
			if (params.existsAndNotEmpty("wp_code")) {
				sql += " and a.wp_code=:wp_code ";
				temp.setObject("wp_code", params.getObject("wp_code"));
			}
			if (params.existsAndNotEmpty("wu_code")) {
				sql += " and a.wu_code=:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}
		}
		DataTable dts = masterDaoHelper.select(sql, temp);
		// An empty result sets end and leaves ds_mtool_ld unset, so callers must check end first.
		if(dts.isEmpty()){
			params.setObject("end","y");
			return;
		}
		row.setObject("ds_mtool_ld", dts);
	}
	
	/**
	 * A leftover end flag from an earlier call is cleared. row and mo_hd are built only once per
	 * params and reused afterwards.
	 */
	private void ckMdTfParams(DataRow params){
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mtool_tf_type", "tf_code" }, 3L);
		if (params.exists("end"))
			params.remove("end");
		if (params.notExists("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("mo_hd", dataRow);
		}
	}
	
	private void checkSmartTranTfCache(DataRow params){
		if (params.notExists("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
		DataRow row=(DataRow) params.getObject("row", DataRow.class);
		// s_time is restamped on every call, even when row already exists.
		row.setDate("s_time", new Date());
	}
	
	/**
	 * cal_res_type 1 skips this check. A mesp0045 of 0 ends the flow. tf_mo_stat 2 returns without
	 * setting end.
	 */
	private void ckStTfMoCalResNot(DataRow params,DataRow row){
		DataRow moHd=(DataRow) row.getObject("mo_hd",DataRow.class);
		if(1==moHd.getInt("cal_res_type"))
			return;
		String orgCode = params.getString("org_code");
		String phaseCode = moHd.getString("phase_code");
		int mesp0045 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0045", true);
		if(0==mesp0045){
			params.setObject("end", "y");
			return;
		}
		if(2==params.getInt("tf_mo_stat")){
			return;
		}
		if (params.existsAndNotEmpty("wu_code")) {
			ckStTfMoCalResNotProgWp(params, row);
			if (params.exists("end"))
				return;
		}
		String sql = "select a.global_id,a.main_code,a.mtrl_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code =:wp_code ";
		DataRow temp=new DataRowImpl();
		temp.setObject("org_code",params.getObject("org_code"));
		temp.setObject("mo_code",params.getObject("mo_code"));
		temp.setObject("wp_code",params.getObject("wp_code"));
		DataTable wpMain=masterDaoHelper.select(sql, temp);	
		row.setObject("wp_main", wpMain);
		String sql1 = "select a.main_code  from bs_mo_mtrlloc a\n" +
			                  "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
			                  "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
			                  "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
			                  "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
			                  "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";
		// Main materials on other processes of the order whose progress row has wp_stat other than
		// 4 and no tf_code.
		DataTable tempWpMain=masterDaoHelper.select(sql1,temp);
		if(tempWpMain.isNotEmpty()){
			tempWpMain.forEach(tempRow->{
				String mainCode=tempRow.getString("main_code");
				List<DataRowImpl> msins=wpMain.stream().filter(wpMainRow-> wpMainRow.getString("main_code").equals(mainCode)).collect(Collectors.toList());
				if(msins.size()>0){
					wpMain.remove(msins);
				}
			});
		}
		if(wpMain.isEmpty()){
			params.setObject("end","y");
			return;
		}
		ckStTfMoCalResNotWpMain(params,row);
	}
	
	private void ckStTfMoCalResNotWpMain(DataRow params,DataRow row){
		ckStTfMoCalResNotWpMainBml(params,row);
		DataRow moHd=(DataRow) row.getObject("mo_hd",DataRow.class);
		DataTable dts=ckStTfMoCalResNotWpMainQ(params);
		DataTable temps = new DataTable();
		DataTable wpMain = (DataTable) row.getObject("wp_main", DataTable.class);
		// Keeps the first wpMain row per main_code; its keys are the main materials computed
		// below.
		Map<String, Object> maps = new HashMap<>();
		wpMain.forEach(mainRow ->{
			if(!maps.containsKey(mainRow.getString("main_code"))){
				maps.put(mainRow.getString("main_code"), mainRow);
			}
		});
		if(dts.isNotEmpty()){
			dts.forEach(dtsRow -> {
				if (maps.containsKey(dtsRow.getString("main_code"))) {
					temps.add(dtsRow);
				}
			});
		}
		// Distinct non-empty wp_code values in first-seen order. More than one switches to the
		// summed calculation.
		List<String> wps = new ArrayList<>();
		if(temps.isNotEmpty()){
			temps.forEach(tempRow -> {
				if (tempRow.existsAndNotEmpty("wp_code")) {
					if(wps.isEmpty() ) {
						wps.add(tempRow.getString("wp_code"));
						return;
					}
					if(wps.contains(tempRow.getString("wp_code"))){
						return;
					}else{
						wps.add(tempRow.getString("wp_code"));
					}
				}
			});
		}
		Map<String, Object> mapq = new HashMap<>();
		AtomicBoolean mapDeci = new AtomicBoolean(true);
		row.setObject("map_q", mapq);
		row.setObject("map_deci", mapDeci);
		int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code") ,
                "mesp0114", true);
		DataRow dsWpWuQty=(DataRow)row.getObject("ds_wp_wu_qty",DataRow.class);
		for(String mainMtrl: maps.keySet()) {
			BigDecimal q = BigDecimal.ZERO;
			// Per row: t_qtys * dosage / dosages, less scqty_qtys first when mesp0114 is 2.
			// Example: 100 * 2 / 4 = 50.
			if(wps.size() > 1) {
				List<DataRowImpl> list = temps.stream().filter(tempRow-> tempRow.getString("main_code").equals(mainMtrl)).collect(Collectors.toList());
				for(int i =0; i< list.size() ; i++){
					BigDecimal tQtys = list.get(i).getNumeric("t_qtys");
					if (2 == mesp0114)
						tQtys=NumberUtils.subtract(tQtys,list.get(i).getNumeric("scqty_qtys"));
					BigDecimal dosage = list.get(i).getNumeric("dosage");
					BigDecimal dosages = list.get(i).getNumeric("dosages");
					// Fraction digits are judged from the text, so "2.0" has scale 1 and also
					// clears map_deci.
					if(new BigDecimal(list.get(i).getString("dosages")).scale() >0){
						mapDeci.set( false);
					}
					q=NumberUtils.add(q, NumberUtils.divide(NumberUtils.multiply(tQtys, dosage), dosages));
				}
			}else{
				// The single-process path uses the first temps row for every main material.
				BigDecimal tQtys=temps.get(0).getNumeric("t_qtys");
				if(new BigDecimal(temps.get(0).getString("dosages")).scale() >0){
					mapDeci.set( false);
				}
				q = tQtys;
				if(2==mesp0114) {
					q=NumberUtils.subtract(q,temps.get(0).getNumeric("scqty_qtys"));
					// The stored this_tqty and this_scrapqty are swapped for those in params.
					// Example: 100 - 5 - (20 - 2) + 25 - 3 = 99.
					q=NumberUtils.subtract(q,NumberUtils.subtract(dsWpWuQty.getNumeric("this_tqty"),
					dsWpWuQty.getNumeric("this_scrapqty")));
					if(params.existsAndNotEmpty("this_tqty")){
						q=NumberUtils.add(q,params.getNumeric("this_tqty"));
					}
					if(params.existsAndNotEmpty("this_scrapqty")){
						q=NumberUtils.subtract(q,params.getNumeric("this_scrapqty"));
					}
				}else{
					// Example: 100 - 20 + 25 = 105; scrap is not counted on this path.
					q=NumberUtils.subtract(q,dsWpWuQty.getNumeric("this_tqty"));
					if(params.existsAndNotEmpty("this_tqty")){
						q=NumberUtils.add(q,params.getNumeric("this_tqty"));
					}
				}
			}
			mapq.put(mainMtrl, q);
		}
		String orgCode = params.getString("org_code");
		String phaseCode = moHd.getString("phase_code");
		queryStTfMoCalWpMnMtrls(params);
		int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
		if(0==bs0001){
			ckStTfMoCalResNotWpMainy(params,row);
		}else{
			ckStTfMoCalResNotWpMainn(params,row);
		}
		// flag must be set by the chosen branch; true ends the flow before any material_data is
		// passed on.
		Boolean flag = (Boolean) row.getObject("flag", Boolean.class);
		if(flag){
			params.setObject("end","y");
			return;
		}
		int mesp0045 = row.getInt("mesp0045");
		// mesp0045 1 and 2 both return material_data with end_tips; only continue_to_next differs.
		if(1 == mesp0045){
			params.setObject("material_data",row.getObject("material_data"));
			params.setObject("end_tips", "y");
			params.setObject("continue_to_next", "y");
		}
		if(2 == mesp0045){
			params.setObject("material_data",row.getObject("material_data"));
			params.setObject("end_tips", "y");
			params.setObject("continue_to_next", "n");
		}
	}
}
