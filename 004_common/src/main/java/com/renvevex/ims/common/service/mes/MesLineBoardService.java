/*
 * Builds the data for a production-line board of one manufacturing order, meaning a bs_mo row
 * keyed by org_code and mo_code whose mo_stat is 2 or 3. getGoIntoOperationInfo validates the
 * request and then calls a fixed sequence of private and public card builders. Most of them run
 * SQL through masterDaoHelper, using the request row for named parameters, and each stores one
 * entry under its own key in the shared Params result. Separate public methods serve other
 * requests: switching orders, detail lists for staff, tooling and material, exception lists, and
 * the process route. The three getNumber overloads truncate values rather than round them. Two
 * cards bucket label records into the twelve hours before the server time rounded up to the hour.
 */
package com.renvevex.ims.common.service.mes;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 已上线产线看板class
 */
public class MesLineBoardService extends BaseService {
	/**
	 * Injected by Spring and used only by getEfficiency, which reads line calendar entries through
	 * bsService.bsGetObjCalDataSet.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * 上线过程主界面
	 * 
	 * @param dataRow
	 * @param result
	 * @return
	 */
	public DataRow getGoIntoOperationInfo(DataRow dataRow, Params result) {
		// Validation runs before any card is built: org_code and mo_code must be present, the
		// organization and order must exist, and checkStat is applied to mo_stat with the allowed
		// values 2 and 3.
		checkHelper.checkParams(dataRow, new String[] { "org_code", "mo_code" }, 3L);
		checkHelper.checkData("ims_org", dataRow, 1L);
		// The loaded bs_mo row is not passed on. getLineMap, getMesMoLbwp, getFty and
		// getBsMoProgWp each load it again from dataRow through checkData.
		DataRow bsMo = checkHelper.checkData("bs_mo", dataRow, 1L);
		checkHelper.checkStat(bsMo, "mo_code", "mo_stat", new int[] { 2, 3 });
		// 制指卡片基础信息
		getBsMo(result, dataRow);
		// 进度卡片
		getBsMoProg(result, dataRow);
		// 良率卡片
		getBsMoProgWp(result, dataRow);
		// OE卡片
		getEfficiency(result, dataRow);
		// 直通率
		getFty(result, dataRow);
		// 人员校验
		getBsMoMnPost(result, dataRow);
		// 模治具校验
		getBsMoMnMtool(result, dataRow);
		// 物料校验
		getBsMoMtrlloc(result, dataRow);
		// 状态校验
		getBsExceHandle(result, dataRow);
		// 产线地图
		getLineMap(result, dataRow);
		// 落遍栏位看板
		getMesMoLbwp(result, dataRow);
		// 切换制指弹出层
		getOtherMo(result, dataRow);
		// 不良名称
		getNgItemName(result, dataRow);
		// 不良位置
		getSplPointLoc(result, dataRow);
		// 不良趋势
		getDsLbwp(result, dataRow);
		// Returns the same Params object that was passed in. It now carries mo_info, bs_mo_prog,
		// init_defe_rate, prod_effi, fty, pers_veri, mold_and_fixt_veri, mtrl_veri, exce_veri,
		// pfd, mo_wp, other_mo, dftv_proj, dftv_point and qual_tren.
		return result;
	}
	
	/**
	 * Finds another order in the same organization that is also in status 2 or 3, has a phase of
	 * type 1, and is scheduled on a production line where the requested order is also scheduled.
	 * It returns the candidate with the earliest planned start pbdate, or null when there is none.
	 * checkMoStat uses it to pick a substitute order.
	 */
	public DataRow getOtherPlMo(DataRow dataRow) {
		checkHelper.checkParams(dataRow, new String[] { "mo_code", "org_code" }, 3L);
		// temp_mo sums the input quantity t_qty per candidate order, treating a missing progress
		// row as 0. The outer select derives p_rate as t_qty / p_qty * 100; for example, 30 input
		// against 120 planned gives 25. The exists clause keeps only lines shared with :mo_code,
		// and mo_code<>:mo_code leaves the requested order out.
		String getBsMo = "with temp_mo as (\n"
				+ "\tselect a.org_code,a.mo_code,sum(case when c.t_qty is null then 0 else c.t_qty end) t_qty\n"
				+ "\t from bs_mo a \n"
				+ "\t left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "\t left join bs_mo_prog c on a.org_code=c.org_code and a.mo_code=c.mo_code \n"
				+ "\t where a.mo_stat in (2,3) \n"
				+ "\t and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n"
				+ "\t and a.org_code=:org_code and a.mo_code<>:mo_code\n"
				+ "\t group by a.org_code,a.mo_code\n"
				+ ")\n"
				+ "select a.global_id, b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n"
				+ "a.p_qty,e.t_qty,e.t_qty/a.p_qty*100 as p_rate,a.phase_code,b.pbdate,b.pedate,a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,bs_cust.cust_name  \n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
				+ "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n"
				+ "left join temp_mo e on a.org_code=e.org_code and a.mo_code=e.mo_code \n"
				+ "left join bs_cust on bs_cust.cust_code=a.cust_code \n"
				+ "where c.phase_type=1 and a.mo_stat in (2,3) \n"
				+ "and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n"
				+ "and a.org_code=:org_code and a.mo_code<>:mo_code\n" + "order by b.pbdate\n";
		// dataRow must supply :mo_code and :org_code. The same text appears in getOtherMo, so a
		// change to the selection rules has to be made in both places.
		DataTable select = masterDaoHelper.select(getBsMo, dataRow);
		if (select.isEmpty()) {
			return null;
		}
		// Because the query ends with order by b.pbdate, the first row is the candidate scheduled
		// to start earliest.
		return select.get(0);
	}

	/**
	 * 切换制指校验
	 * @param params
	 * @return
	 */
	public DataRow checkMoStat(DataRow params) {
		DataRow bsMo;
		// Both mo_code and org_code are required before the order is loaded.
		checkHelper.checkParams(params, new String[]{"mo_code","org_code"}, 3);
		bsMo = checkHelper.checkData("bs_mo", params, 1+8);
		// An order outside status 2 or 3 is swapped for another order running on the same line.
		// checkStat is applied to the original order only when getOtherPlMo finds no candidate.
		if (2 != bsMo.getInt("mo_stat") && 3 != bsMo.getInt("mo_stat")){
			DataRow otherPlMo = getOtherPlMo(params);
        	if(otherPlMo == null){
        		checkHelper.checkStat(bsMo, "mo_code", "mo_stat", new int[]{2,3});
        	}
        	// The caller's params row is overwritten. Both the query below and the caller then see
        	// the substituted mo_code, not the one originally requested.
        	params.setString("mo_code",otherPlMo.getString("mo_code"));
		}
        // Returns the order only when is_prochk='y', cal_res_type=1, is_cancel='n' and the phase
        // type is 1. Join b brings in an active transfer (tf_stat=1) in which this order is the
        // source, with its target order mt and target product mmt. Join c brings in an active
        // transfer in which this order is the target, exposed as parent_mo_code. this_tqty and
        // this_scrapqty are literal zeros, and t_qty is the summed progress input, or 0 when there
        // is none.
        String getBsMo = "select 0 this_tqty, 0 this_scrapqty ,a.*,g.pl_code,f.pl_name,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n"
                + "e.cust_name,case when k.t_qty is null then 0 else k.t_qty end t_qty,d.munit,b.tf_mo_stat,\n"
                + "b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,g.pbdate, g.pedate,\n"
                + "j.phase_name,h.pt_name,c.mo_code parent_mo_code,io.org_name,vi_updated_name.updated_name,\n"
                + "b.mtool_tf_type,b.post_tf_type,mmt.prod_code as prod_code_t, mmt.prod_name as prod_name_t,\n"
                + "mmt.prod_desc as prod_desc_t,mt.phase_code as phase_code_t,\n"
                + "vi_created_name.created_name,tp.tp_name ,b.pl_code_t,mt.pt_code pt_code_t\n"
                + "from bs_mo a\n"
                + "inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n"
                + "inner join bs_phase j on a.phase_code=j.phase_code and j.org_code  = a.org_code \n"
                + "left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n"
                + "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n"
                + "left join bs_mo mt on mt.org_code = b.org_code and mt.mo_code = b.mo_code_t  \n"
                + "left join vi_bs_prod mmt on mmt.org_code = mt.org_code and mmt.prod_code = mt.prod_code \n"
                + "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n"
                + "left join bs_cust e on a.cust_code=e.cust_code \n"
                + "left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n"
                + "left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \n"
                + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
                + "left join vi_created_name on a.created_by=vi_created_name.user_code\n"
                + "left join ims_org io on io.org_code = a.org_code  \n"
                + "left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code\n"
                + "left join (select org_code,mo_code,sum(t_qty) t_qty from bs_mo_prog where\n"
                + " 1=1 group by org_code,mo_code) k on a.org_code=k.org_code \n"
                + "and a.mo_code=k.mo_code  \n"
                + "where  a.is_prochk='y' and a.cal_res_type=1 and j.phase_type = 1 \n"
                + "and a.is_cancel='n' and a.mo_code=:mo_code and a.org_code =:org_code\n";
        // The row from selectOne is returned as is. Callers get whatever the DAO yields when the
        // filters match nothing.
        DataRow row = masterDaoHelper.selectOne(getBsMo,params);
        return row;
	}
	
	
	/**
	 * Lists orders in status 2 or 3 with a phase of type 1, across every organization the current
	 * user may select. The list is narrowed to production lines when the user holds line rights,
	 * and sorted by planned start.
	 */
	public DataTable getMoList() {
		
		DataRow params = DataRowImpl.create();
		// 权限
		params.setInt("ref_obj_type", 1);
		params.setString("is_valid", "y");
		params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
		// 组织权限
		params.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		String getPlCode = "select pl_code from bs_pl_power\n"
				+ "where org_code in(:org_power_list)\n"
				+ "and ref_obj_type=:ref_obj_type\n"
				+ "and ref_obj_code=:ref_obj_code\n"
				+ "and is_valid=:is_valid";
		// Each row holds a pl_code that the user has valid rights on within the permitted
		// organizations.
		DataTable plTable = masterDaoHelper.select(getPlCode, params);
		
		StringBuilder sb = new StringBuilder("select a.global_id,b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n"
				+ "a.p_qty,a.phase_code,b.pbdate,b.pedate,(select max(x.tb_date) from bs_mo_prog x where x.org_code=a.org_code and x.mo_code=a.mo_code) tb_date,\n"
				+ "a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code \n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
				+ "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n"
				+ "where c.phase_type=1 and a.mo_stat in (2,3) \n"
				+ "and a.org_code in(:org_power_list) \n");
		// When the user has no line-right rows, no pl_code filter is appended, so every line in
		// the permitted organizations is listed. With one or more rows, only those lines remain.
		if(plTable.isNotEmpty()) {
			// The rows of the first query are bound directly as :pl_code_list, so the IN clause
			// depends on how the DAO expands a list of single-column rows.
			params.setObject("pl_code_list", plTable.getRows());
			sb.append("and b.pl_code in (:pl_code_list) \n");
		}
				
		// The tb_date column is the latest tb_date among the order's progress rows, computed per
		// order by the correlated subquery in the select list.
		sb.append("order by b.pbdate");
		return masterDaoHelper.select(String.valueOf(sb), params);
	}

	/**
	 * 不良趋势
	 * @param result
	 * @param dataRow
	 */
	public void getDsLbwp(Params result, DataRow dataRow) {

		// checkParams carries t1 to t13 plus org_code and mo_code as the named parameters of the
		// trend query. timeKey keeps the start instant of each of the twelve hour buckets under
		// the keys "1" to "12".
		DataRow checkParams = DataRowImpl.create();

		// 当前时间
		Date t1 = BsUtils.roundUpHour(masterDaoHelper.getServerDateTime());
		DataRow timeKey = DataRowImpl.create();
		// 时间
		checkParams.setDate("t1", t1);
		// 时间池
		int tIndex = 1;
		// For i from 1 to 12, tIndex runs from 2 to 13, so t(i+1) = t1 minus i hours and
		// timeKey[i] holds the same instant. For example, with t1 = 10:00, t2 = 09:00 and t13 =
		// 22:00 on the previous day, bucket 1 covers 09:00 to 10:00 and timeKey "1" is 09:00.
		for(int i=1; i < 13; i++) {
			++tIndex;
			// 过去12小时
			checkParams.setDate("t"+tIndex,BsUtils.afterDateOfHour(t1,java.math.BigDecimal.valueOf(-i)));
			// 12个时间点
			timeKey.setDate(i+"",BsUtils.afterDateOfHour(t1,java.math.BigDecimal.valueOf(-i)));
		}
		checkParams.setString("org_code", dataRow.getString("org_code"));
		checkParams.setString("mo_code", dataRow.getString("mo_code"));
		
		// Counts NG quantity from label records with wp_rs 0 or 2 and wp_flow_stat 1, excluding
		// transfer labels (a blank is_tf_lb counts as 'n'). Each record is placed in a bucket by
		// lbwp_pedate with a closed start and an open end. The window is filtered on created_date
		// between t13 and t1 inclusive, so a record whose lbwp_pedate falls outside every bucket,
		// or equals t1, gets a null time_key.
		String getDsLbwp = "select aa.mo_code,aa.time_key,sum(aa.lb_qty) ng_qtys from\n"
				+ "(\n"
				+ "select a.mo_code,\n"
				+ "case \n"
				+ "when a.lbwp_pedate>=:t2 and a.lbwp_pedate<:t1 then 1 \n"
				+ "when a.lbwp_pedate>=:t3 and a.lbwp_pedate<:t2 then 2 \n"
				+ "when a.lbwp_pedate>=:t4 and a.lbwp_pedate<:t3 then 3 \n"
				+ "when a.lbwp_pedate>=:t5 and a.lbwp_pedate<:t4 then 4 \n"
				+ "when a.lbwp_pedate>=:t6 and a.lbwp_pedate<:t5 then 5 \n"
				+ "when a.lbwp_pedate>=:t7 and a.lbwp_pedate<:t6 then 6 \n"
				+ "when a.lbwp_pedate>=:t8 and a.lbwp_pedate<:t7 then 7 \n"
				+ "when a.lbwp_pedate>=:t9 and a.lbwp_pedate<:t8 then 8 \n"
				+ "when a.lbwp_pedate>=:t10 and a.lbwp_pedate<:t9 then 9 \n"
				+ "when a.lbwp_pedate>=:t11 and a.lbwp_pedate<:t10 then 10 \n"
				+ "when a.lbwp_pedate>=:t12 and a.lbwp_pedate<:t11 then 11 \n"
				+ "when a.lbwp_pedate>=:t13 and a.lbwp_pedate<:t12 then 12 \n"
				+ "end as time_key,\n"
				+ "a.lb_qty\n"
				+ "from mes_mo_lbwp a \n"
				+ "where a.wp_rs in(0,2)\n"
				+ "and a.wp_flow_stat =1\n"
				+ "and a.org_code=:org_code and a.mo_code=:mo_code\n"
				+ "and a.created_date>=:t13 and a.created_date<=:t1\n"
				+ "and  case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end =N'n' \n"
				+ ") aa\n"
				+ "group by aa.mo_code,aa.time_key \n";
		
		// Grouping by mo_code and time_key with a single mo_code gives at most one row per bucket,
		// plus possibly one row whose time_key is null.
		DataTable dsLbwp = masterDaoHelper.select(getDsLbwp, checkParams);
		
		// dtTable receives one row per bucket, in bucket order from 1 (newest hour) to 12, before
		// it is reversed below.
		DataTable dtTable = new DataTable();
		
    	for(int i=1; i < 13; i++) {
    		Boolean haslbwp = false;
    		DataRowImpl newRow = new DataRowImpl();
    		for (DataRow lbwp : dsLbwp.getRows()) {
    			// Each bucket looks for the query row carrying its own time_key. Once a matching
    			// row has been added to dtTable, haslbwp records that this hour needs no zero row.
    			if(i == lbwp.getInt("time_key")){
    				// The first match overall goes straight into the empty table with its hour
    				// text and summed NG quantity. The continue resumes scanning the remaining
    				// query rows for the same bucket.
    				if(dtTable.isEmpty()) {
    					newRow.setString("time_str",getHour(timeKey.getDate(""+i)));
    					newRow.setNumeric("ng_qtys",lbwp.getNumeric("ng_qtys"));
    					dtTable.add(newRow);
    					haslbwp = true;
    					continue;
    				}
    				
    				// For later buckets, the hour text is compared with the rows already added.
    				// newRow receives time_str and ng_qtys only when no earlier row has the same
    				// text, and it is added in either case.
    				int matchCount = 0;
    				// 判断dt中是否有时间点
    				for (DataRow tableRow : dtTable.getRows()) {
    					if(tableRow.getString("time_str").equals(getHour(timeKey.getDate(""+i)))) {
    						matchCount += 1 ;
							break;
						}
					}
    				
        			if (matchCount==0) {
        				newRow.setString("time_str",getHour(timeKey.getDate(""+i)));
        				newRow.setNumeric("ng_qtys",lbwp.getNumeric("ng_qtys"));
					}
        			dtTable.add(newRow);
        			haslbwp = true;
        			break;
    			}
    		}
    		// Hours with no matching query row still get a row, with an ng_qtys of zero, so the
    		// chart always has twelve points.
    		if(!haslbwp) { // 没有当前时间段的lbwp则给空
    			DataRowImpl emptyRow = new DataRowImpl();
    			emptyRow.setString("time_str",getHour(timeKey.getDate(""+i)));
    			emptyRow.setNumeric("ng_qtys",BigDecimal.ZERO);
    			dtTable.add(emptyRow);
    		}
		}
    	
    	// Sequence numbers are assigned in build order, so num_sorted 0 and global_id "0" belong
    	// to the newest hour.
    	for (int i = 0; i < dtTable.size(); i++) {
    		DataRow row = dtTable.get(i);
    		row.setString("global_id", "" + i);
    		row.setInt("num_sorted", i);
    	}
    	
    	
    	// Sorting by num_sorted descending puts the oldest hour first. With t1 = 10:00 the rows
    	// run from 22:00 to 9:00, while global_id keeps its pre-sort value and so descends from
    	// "11" to "0".
    	List<DataRowImpl> datas = dtTable.stream().sorted(Comparator.comparing(row -> row.getInt("num_sorted"),Comparator.reverseOrder())).collect(Collectors.toList());
    	dtTable.clearRows();
    	dtTable.addRows(datas);
    	
    	result.setObject("qual_tren", dtTable);
	}

	/**
	 * 不良位置
	 * @param result
	 * @param dataRow
	 */
	public void getSplPointLoc(Params result, DataRow dataRow) {
		// temp_lbpng numbers the repair records per order, label and defect location, and
		// lbng_cn=1 keeps one record each, so a label counts once per location no matter how many
		// repair lines it has. The counts are ranked per order by ng_qty descending and the top
		// five are kept. row_number breaks ties, so there are never more than five rows. A null or
		// empty location is shown as '-', and global_id is a row number cast to text.
		String getSplPointLoc = "with temp_lbpng as (\n"
				+ "\tselect b.mo_code,b.lb_code,a.spl_point_loc,row_number() over(partition by b.mo_code,b.lb_code,a.spl_point_loc order by a.spl_point_loc) lbng_cn\n"
				+ "\tfrom mes_mo_lbwp_rp a\n"
				+ "\tinner join mes_mo_lbwp b on b.lbwp_id=a.lbwp_id\n"
				+ "\twhere  b.org_code=:org_code and b.mo_code=:mo_code\n"
				+ ")\n"
				+ "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.mo_code,(case when x.spl_point_loc is null or x.spl_point_loc='' then N'-' else x.spl_point_loc end) as spl_point_loc,x.ng_qty\n"
				+ "from (\n"
				+ "\tselect t.mo_code,t.spl_point_loc,t.ng_qty,row_number() over(partition by t.mo_code order by t.ng_qty desc) rn\n"
				+ "\tfrom (\n"
				+ "\t\tselect a.mo_code,a.spl_point_loc,count(1) ng_qty\n"
				+ "\t\tfrom temp_lbpng a\n"
				+ "\t\twhere  a.lbng_cn=1\n"
				+ "\t\tgroup by a.mo_code,a.spl_point_loc\n"
				+ "\t) t\n"
				+ ") x\n"
				+ "where x.rn<=5";
		// Stored as dftv_point; dataRow must provide :org_code and :mo_code.
		result.setObject("dftv_point", masterDaoHelper.select(getSplPointLoc, dataRow));
		
	}

	/**
	 * 不良名称
	 * @param result
	 * @param dataRow
	 */
	public void getNgItemName(Params result, DataRow dataRow) {
		// temp_lbng numbers repair records per order, label and NG item, and lbng_cn=1 counts each
		// label once per item. Item names come from bs_ng_item, with '-' when the name is missing
		// or empty. Only the five items with the highest label counts per order are kept, with
		// ties broken by row_number.
		String getNgItemName = "with temp_lbng as (\n"
				+ "\tselect b.mo_code,b.lb_code,a.ng_item_code,c.ng_item_name,row_number() over(partition by b.mo_code,b.lb_code,a.ng_item_code order by a.ng_item_code) lbng_cn\n"
				+ "\tfrom mes_mo_lbwp_rp a\n"
				+ "\tinner join mes_mo_lbwp b on b.lbwp_id=a.lbwp_id\n"
				+ "\tleft join bs_ng_item c on c.org_code=a.org_code and c.ng_item_code=a.ng_item_code\n"
				+ "\twhere  b.org_code=:org_code and b.mo_code=:mo_code\n"
				+ ")\n"
				+ "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.mo_code,x.ng_item_code,x.ng_qty,(case when x.ng_item_name is null or x.ng_item_name='' then N'-' else x.ng_item_name end) as ng_item_name\n"
				+ "from (\n"
				+ "\tselect t.mo_code,t.ng_item_code,t.ng_item_name,t.ng_qty,row_number() over(partition by t.mo_code order by t.ng_qty desc) rn\n"
				+ "\tfrom (\n"
				+ "\t\tselect a.mo_code,a.ng_item_code,a.ng_item_name,count(1) ng_qty\n"
				+ "\t\tfrom temp_lbng a\n"
				+ "\t\twhere  a.lbng_cn=1\n"
				+ "\t\tgroup by a.mo_code,a.ng_item_code,a.ng_item_name\n"
				+ "\t) t\n"
				+ ") x\n"
				+ "where x.rn<=5\n"
				+ "\n";
		// Stored as dftv_proj for the NG-name card.
		result.setObject("dftv_proj", masterDaoHelper.select(getNgItemName, dataRow));
	}

	/**
	 * 切换制指
	 * @param result
	 * @param dataRow
	 */
	public void getOtherMo(Params result, DataRow dataRow) {
		// The candidate query is the same as in getOtherPlMo. Here every matching order is kept,
		// sorted by planned start, to fill the order-switch list.
		String getBsMo = "with temp_mo as (\n"
				+ "select a.org_code,a.mo_code,sum(case when c.t_qty is null then 0 else c.t_qty end) t_qty\n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "left join bs_mo_prog c on a.org_code=c.org_code and a.mo_code=c.mo_code \n"
				+ "where a.mo_stat in (2,3) \n"
				+ "and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n"
				+ "and a.org_code=:org_code and a.mo_code<>:mo_code\n"
				+ "group by a.org_code,a.mo_code\n"
				+ ")\n"
				+ "select a.global_id, b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n"
				+ "a.p_qty,e.t_qty,e.t_qty/a.p_qty*100 as p_rate,a.phase_code,b.pbdate,b.pedate,a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,bs_cust.cust_name  \n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
				+ "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n"
				+ "left join temp_mo e on a.org_code=e.org_code and a.mo_code=e.mo_code \n"
				+ "left join bs_cust on bs_cust.cust_code=a.cust_code \n"
				+ "where c.phase_type=1 and a.mo_stat in (2,3) \n"
				+ "and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n"
				+ "and a.org_code=:org_code and a.mo_code<>:mo_code\n" + "order by b.pbdate\n";
		DataTable select = masterDaoHelper.select(getBsMo, dataRow);
		// p_rate, p_qty and t_qty are replaced by strings truncated to two decimals with trailing
		// zeros removed. For example, a p_rate of 33.3333 becomes "33.33" and a p_qty of 100.00
		// becomes "100".
		for (DataRow row : select.getRows()) {
			// 保留两位小数
			row.setObject("p_rate", getNumber(row.getNumeric("p_rate"),2));
			row.setObject("p_qty", getNumber(row.getNumeric("p_qty"),2));
			row.setObject("t_qty", getNumber(row.getNumeric("t_qty"),2));
		}
		result.setObject("other_mo", select);
	}

	/**
	 * 落遍看板
	 * @param result
	 * @param dataRow
	 */
	public void getMesMoLbwp(Params result, DataRow dataRow) {
		// obj collects the header map and the hourly table, and is stored as mo_wp. checkParams
		// and timeKey are built exactly as in getDsLbwp: t2 to t13 are the bucket starts one to
		// twelve hours before t1.
		DataRow obj = DataRowImpl.create();
		DataRow checkParams = DataRowImpl.create();

		// 当前时间
		Date t1 = BsUtils.roundUpHour(masterDaoHelper.getServerDateTime());
		DataRow timeKey = DataRowImpl.create();
		// 时间
		checkParams.setDate("t1", t1);
		// 时间池
		int tIndex = 1;
		for(int i=1; i < 13; i++) {
			++tIndex;
			// 过去12小时
			checkParams.setDate("t"+tIndex,BsUtils.afterDateOfHour(t1,java.math.BigDecimal.valueOf(-i)));
			// 12个时间点
			timeKey.setDate(i+"",BsUtils.afterDateOfHour(t1,java.math.BigDecimal.valueOf(-i)));
		}
		checkParams.setString("org_code", dataRow.getString("org_code"));
		checkParams.setString("mo_code", dataRow.getString("mo_code"));
		
		// Sums per process and hour bucket. lb_qtys is the total quantity and ng_qtys is the
		// quantity with wp_rs other than 1. rn=1 keeps the earliest record of each label at each
		// process inside the window, so repeats count once. Transfer labels are counted only when
		// they are not wp_rs 1, copies are left out, and wp_rs 1 records present in mes_mo_lbcl_dt
		// are left out. The window is filtered on lbwp_pedate between t13 and t1.
		String getDsLbwp = "select bb.prod_code,dd.mo_tpwp_id,ee.wp_name,aa.time_key, \n"
				+ "sum(aa.lb_qty) as lb_qtys, \n"
				+ "sum(case when aa.wp_rs<>1 then aa.lb_qty else 0 end) as ng_qtys \n"
				+ " from (\n"
				+ "select a.org_code,a.mo_code,a.mo_tpwp_id,a.lb_code,a.lb_qty,a.wp_rs,\n"
				+ "case \n"
				+ "when a.lbwp_pedate>=:t2 and a.lbwp_pedate<:t1 then 1 \n"
				+ "when a.lbwp_pedate>=:t3 and a.lbwp_pedate<:t2 then 2 \n"
				+ "when a.lbwp_pedate>=:t4 and a.lbwp_pedate<:t3 then 3 \n"
				+ "when a.lbwp_pedate>=:t5 and a.lbwp_pedate<:t4 then 4 \n"
				+ "when a.lbwp_pedate>=:t6 and a.lbwp_pedate<:t5 then 5 \n"
				+ "when a.lbwp_pedate>=:t7 and a.lbwp_pedate<:t6 then 6 \n"
				+ "when a.lbwp_pedate>=:t8 and a.lbwp_pedate<:t7 then 7 \n"
				+ "when a.lbwp_pedate>=:t9 and a.lbwp_pedate<:t8 then 8 \n"
				+ "when a.lbwp_pedate>=:t10 and a.lbwp_pedate<:t9 then 9 \n"
				+ "when a.lbwp_pedate>=:t11 and a.lbwp_pedate<:t10 then 10 \n"
				+ "when a.lbwp_pedate>=:t12 and a.lbwp_pedate<:t11 then 11 \n"
				+ "when a.lbwp_pedate>=:t13 and a.lbwp_pedate<:t12 then 12 \n"
				+ "end as time_key,\n"// 一小时一次
				+ "row_number() over(partition by a.mo_code,a.mo_tpwp_id,a.lb_code order by a.lbwp_pedate asc) rn \n"//去重
				+ "from mes_mo_lbwp a \n"
				+ "left join bs_mo_sched c on c.org_code=a.org_code and c.mo_code=a.mo_code \n"
				+ "where 1=1 \n"
				+ "and ((case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end)=N'n' \n"
				+ "or ((case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end)=N'y' and a.wp_rs<>1)) \n"
				+ "and a.is_lbwp_copy!=N'y' \n"
				+ "and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = a.lbwp_id and a.wp_rs=1 ) \n"
				+ "and a.org_code=:org_code and a.mo_code=:mo_code\n"
				+ "and a.lbwp_pedate>=:t13 and a.lbwp_pedate<=:t1\n"
				+ ") aa \n"
				+ "left join bs_mo bb on bb.org_code=aa.org_code and bb.mo_code=aa.mo_code\n"
				+ "left join bs_mo_tpwp dd on dd.org_code=aa.org_code and dd.mo_tpwp_id=aa.mo_tpwp_id\n"
				+ "left join bs_wp ee on ee.org_code=dd.org_code and ee.wp_code=dd.wp_code  \n"
				+ "where aa.rn=1 \n"
				+ "group by bb.prod_code,dd.mo_tpwp_id,ee.wp_name,aa.time_key \n";	
		
		// 制指采集工序
		String getDsWp = "select a.mo_tpwp_id,a.wp_code,b.wp_name,a.seq  from bs_mo_tpwp a \n"
				+ "inner join bs_wp b on b.org_code=a.org_code and b.wp_code=a.wp_code \n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code and a.tp_code=:tp_code and a.is_clct_wp='y'\n"
				+ "order by a.seq";
		
		// Both queries must run before the table is built: dsWp supplies the header columns and
		// dsLbwp supplies the cells.
		DataTable dsLbwp = masterDaoHelper.select(getDsLbwp, checkParams);
		// The order row supplies :tp_code for the process query and the prod_code used on rows for
		// empty hours.
		DataRow bsMo = checkHelper.checkData("bs_mo", dataRow, 1L);
		DataTable dsWp = masterDaoHelper.select(getDsWp, bsMo);
		
		DataTable dtTable = new DataTable();
		int title = 0;
		// titles maps each collection process's mo_tpwp_id to its name in seq order. Table rows
		// use the same ids as column keys, so the two must stay aligned.
		DataRow titles = CaseSensitiveDataRowImpl.create();
		for (DataRow wp : dsWp.getRows()) {
			title += 1;
			titles.setString(wp.getString("mo_tpwp_id"), wp.getString("wp_name"));
		}
		
		// An order whose route has no collection process (is_clct_wp='y') gets an empty header map
		// and an empty table, even if label data exists.
		if(title==0) {
			// 没有采集工序，跳过看板初始化
			obj.setObject("mo_wp_titles", titles);
			obj.setObject("mo_wp_table", dtTable);
			result.setObject("mo_wp", obj);
			return;
		}
    	
		// globalId numbers the table rows 1 to 12 across both branches below, so every row has a
		// distinct global_id.
		int globalId = 0;
		Boolean haslbwp = false;
    	// Rows are added newest hour first (bucket 1 to 12) and are not reversed, unlike
    	// getDsLbwp.
    	for(int i=1; i < 13; i++) {
    		// The label spans the bucket start and one hour later. For example, with timeKey "1"
    		// at 09:00 the label reads "9:00~10:00".
    		String hour = getHour(timeKey.getDate(""+i)) + "~" + getHour(BsUtils.afterDateOfHour(timeKey.getDate(""+i), BigDecimal.valueOf(1)));
    		DataRowImpl lbwpRow = new DataRowImpl();
    		haslbwp = false;
    		for (DataRow lbwp : dsLbwp.getRows()) {
    			if(i == lbwp.getInt("time_key")) {
    				//table头
    				if(titles.notExists(lbwp.getString("mo_tpwp_id"))) {
        				titles.setString(lbwp.getString("mo_tpwp_id"), lbwp.getString("wp_name"));
        			}
    				// The first matching query row for an hour sets the row's time label, id and
    				// product. Further matches only add cells for other processes.
    				if(lbwpRow.notExists("time_str")) {
    					lbwpRow.setString("time_str",hour);
    					lbwpRow.setString("global_id",++globalId+"");
    					lbwpRow.setString("prod_code",lbwp.getString("prod_code"));
    				}
    				// Each cell holds the NG quantity, then the localized text under the message
    				// key, then the total quantity, both truncated to two decimals. For example,
    				// NG 2 out of 50 gives "2", that text, then "50".
    				lbwpRow.setString(lbwp.getString("mo_tpwp_id"),getNumber(lbwp.getNumeric("ng_qtys"),2)+messageHelper.get("bs_id_qrcode_split_rel.8")+getNumber(lbwp.getNumeric("lb_qtys"),2));
    				haslbwp = true;
    			}
    		}
    		// Hours without data get a row with only time_str, prod_code and global_id, so the
    		// process cells are missing rather than zero.
    		if(!haslbwp) { // 没有当前时间段的lbwp则视为0的lbwp
    			DataRowImpl emptyRow = new DataRowImpl();
    			emptyRow.setString("time_str",hour);
    			emptyRow.setString("prod_code",bsMo.getString("prod_code"));
    			emptyRow.setString("global_id",++globalId+"");
    			dtTable.add(emptyRow);
    		}else {
    			dtTable.add(lbwpRow);
			}
		}
    	obj.setObject("mo_wp_titles", titles);
    	obj.setObject("mo_wp_table", dtTable);
    	result.setObject("mo_wp", obj);
	}

	/**
	 * 产线地图
	 * @param result
	 * @param dataRow
	 */
	private void getLineMap(Params result, DataRow dataRow) {
		// The line map needs only the order row, stored unchanged as pfd.
		result.setObject("pfd", checkHelper.checkData("bs_mo", dataRow, 1L));
	}

	/**
	 * 状态校验
	 * @param dataRow
	 * @return
	 */
	public Params  getBsExceHandle(DataRow dataRow) {
		// obj holds two lists: unprocessd for open exceptions and handled for closed ones.
		Params obj = new Params();
        // Open exceptions (exce_hand_stat=0) recorded against this order as doc_code, oldest
        // first. exce_code is built as the code followed by the name in full-width parentheses.
        // The name comes from ims_message when a message exists for the request locale, and from
        // bs_exce otherwise.
        String getq = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,b.exce_info,b.wp_code,d.wp_name,b.created_date,vi_created_name.created_name,\n"
				+ "c.exce_code||'\uff08'||case when im.msg_key is not null then im.msg_value else c.exce_name end||'\uff09' as exce_code,\n"
				+ "0 as exce_hand_stat\n"
				+ "from bs_mo a\n"
				+ "inner join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n"
				+ "left join bs_exce c on c.org_code=b.org_code and c.exce_code=b.exce_code\n"
				+ "left join ims_message im on c.exce_name_key=im.msg_key and im.locale_code=:locale_code\n"
				+ "left join bs_wp d on d.org_code=b.org_code and d.wp_code=b.wp_code\n"
				+ "left join vi_created_name on b.created_by=vi_created_name.user_code\n"
				+ "where 1=1\n"
				+ "and b.exce_hand_stat=0\n"
				+ "and a.org_code=:org_code and a.mo_code=:mo_code  \n"
				+ "order by b.created_date asc ";
        // This writes locale_code into the caller's dataRow. It must happen before the first
        // select, because both queries bind :locale_code.
        dataRow.setObject("locale_code", requestHelper.getLocaleCode());
		obj.setObject("unprocessd", masterDaoHelper.select(getq, dataRow));
		
        // Closed exceptions (exce_hand_stat not 0) with cause, method, completion date and handler
        // name, most recently completed first.
        getq = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,b.exce_info,b.wp_code,d.wp_name,b.created_date,vi_created_name.created_name,\n"
				+ "b.exce_hand_cause,b.exce_hand_method,b.exce_hand_cmp_date,f.user_name as bs_exc_hand_user_name,\n"
				+ "c.exce_code||'\uff08'||case when im.msg_key is not null then im.msg_value else c.exce_name end||'\uff09' as exce_code,\n"
				+ "b.exce_hand_stat\n"
				+ "from bs_mo a\n"
				+ "inner join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n"
				+ "left join bs_exce c on c.org_code=b.org_code and c.exce_code=b.exce_code\n"
				+ "left join ims_message im on c.exce_name_key=im.msg_key and im.locale_code=:locale_code\n"
				+ "left join bs_wp d on d.org_code=b.org_code and d.wp_code=b.wp_code\n"
				+ "left join vi_created_name on b.created_by=vi_created_name.user_code\n"
				+ "left join ims_user f on f.user_code=b.exce_hand_user\n"
				+ "where 1=1\n"
				+ "  and b.exce_hand_stat<>0\n"
				+ "  and a.org_code=:org_code and a.mo_code=:mo_code  \n"
				+ "order by b.exce_hand_cmp_date desc ";
		obj.setObject("handled", masterDaoHelper.select(getq, dataRow));
		return obj;
	}
	
	/**
	 * Builds the status-check card, comparing handled exceptions with all exceptions recorded
	 * against the order.
	 */
	public void getBsExceHandle(Params result, DataRow dataRow) {
		DataRow obj = DataRowImpl.create();
        // 异常数量与已处理数量
        String getBsExceHandle = "select a.org_code,a.mo_code,\n"
        		+ "sum(case when b.exce_hand_inc is null then 0 else 1 end) as exce_qty,\n"
        		+ "sum(case when b.exce_hand_stat is null or b.exce_hand_stat=0 then 0 else 1 end) as deal_qty\n"
        		+ "from bs_mo a\n"
        		+ "left join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n"
        		+ "where \n"
        		+ "a.org_code=:org_code and a.mo_code=:mo_code\n"
        		+ "group by a.org_code,a.mo_code\n";  	
        // exce_qty counts the joined exception rows with a non-null exce_hand_inc. deal_qty counts
        // those whose exce_hand_stat is set and not 0. An order without exceptions still yields
        // one row with zeros because of the left join.
        DataRow bsExceHandle = masterDaoHelper.selectOne(getBsExceHandle, dataRow);
        // A missing row is treated as zero, and present counts are truncated to two decimals
        // through getNumber.
        BigDecimal exceQty = bsExceHandle == null ? BigDecimal.ZERO : getNumber(bsExceHandle.getNumeric("exce_qty"));
        BigDecimal dealQty = bsExceHandle == null ? BigDecimal.ZERO : getNumber(bsExceHandle.getNumeric("deal_qty"));
        obj.setObject("deal_qty", dealQty);
        obj.setObject("exce_qty", exceQty);
        // The text is formed from the values before the zero check below, so an order with no
        // exceptions still reads 0 with the separator and 0.
        obj.setObject("post_desc", dealQty + messageHelper.get("bs_id_qrcode_split_rel.8") + exceQty);
        // A zero denominator is replaced by 1, so the ratio becomes 0 instead of failing, since
        // deal_qty is then 0 as well.
        if (NumberUtils.equal(exceQty, 0)) {
        	exceQty = BigDecimal.ONE;
        }
        // post_rpg and ring hold the same ratio truncated to four decimals. For example, 3 handled
        // of 4 gives 0.75.
        obj.setObject("post_rpg", getNumber(4,NumberUtils.divide(dealQty,exceQty)));
        obj.setObject("ring", getNumber(4,NumberUtils.divide(dealQty,exceQty)));
        result.setObject("exce_veri", obj);
	}

	/**
	 * 物料校验
	 * @param dataRow
	 * @return
	 */
	public DataTable getBsMoMtrlloc(DataRow dataRow) {
		// Lists material lines of the order that have an active load: ldmtrl keeps loads with
		// ld_stat 1 and no tf_code, and the inner join drops unloaded lines. remain_qtys sums
		// remaining load quantity per process, material and unit, and total_remain_qtys sums it
		// per process and main material. The derived columns truncate: with remain 120, dosage 2
		// and std_cy 30, remain_can_pqty is 60 and remain_time_min is 120*60/(30*2) = 120. They
		// are null when dosage, or std_cy for the time columns, is 0 or null.
		StringBuilder getBsMoMtrlloc = new StringBuilder("with ldmtrl as (select org_code,mo_code,wp_code,main_code,mtrl_code\n"
				+ "from mes_mo_mtrl_ld where\n"
				+ "ld_stat = 1 and \n"
				+ "(case when tf_code is null or tf_code = N'' then N'-' else tf_code end)= N'-'\n"
				+ "and org_code=:org_code and mo_code=:mo_code\n"
				+ "group by\n"
				+ "org_code,mo_code,wp_code,main_code,mtrl_code)\n"
				+ "select\n"
				+ "cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.wp_code,x.wp_name,x.mtrl_code,x.main_code,x.dosage,x.remain_qtys,x.wu_code,x.wu_name,x.std_cy,\n"
				+ "case when x.dosage = 0 then null else trunc(x.remain_qtys / x.dosage, 0)end as remain_can_pqty,\n"
				+ "case when x.dosage = 0 then null else trunc(x.total_remain_qtys / x.dosage, 0)end as total_remain_can_pqty,\n"
				+ "case when x.std_cy is null or x.std_cy = 0 or x.dosage = 0 then null else \n"
				+ "trunc((x.remain_qtys*1.0*60)/(x.std_cy*x.dosage), 0) end as remain_time_min,\n"
				+ "case when x.std_cy is null or x.std_cy = 0 or x.dosage = 0 then null else \n"
				+ "trunc((x.total_remain_qtys*1.0*60)/(x.std_cy*x.dosage), 0) end as total_remain_time_min\n"
				+ "from\n"
				+ "(\n"
				+ "select\n"
				+ "a.org_code,a.mo_code,b.wp_code,e.wp_name,b.mtrl_code,\n"
				+ "f.mtrl_name,b.dosage,bm.mtrl_code main_code,\n"
				+ "d.std_cy,d.wu_code,h.wu_name\n"
				// 按工序、物料、计量单位汇总剩余数量
				+ ",sum(case when o.remain_qty is null then 0 else o.remain_qty end) over(partition by b.wp_code, b.mtrl_code, d.wu_code) as remain_qtys\n"
				// 按工序、母料汇总剩余数量
				+ ",sum(case when o.remain_qty is null then 0 else o.remain_qty end) over(partition by b.wp_code,bmm.main_code) as total_remain_qtys\n"
				+ "from\n"
				+ "bs_mo a\n"
				+ "left join bs_mn_mtrl bmm on\t"
				+ "bmm.org_code=a.org_code and bmm.mn_code = a.mo_code\t\n"
				+ "left join bs_mtrl bm on\t"
				// 物料档案
				+ "bm.org_code=bmm.org_code and bm.mtrl_code = bmm.main_code\n"
				+ "inner join bs_mo_mtrlloc b on b.org_code=a.org_code and b.mo_code = a.mo_code and b.mtrl_code = bmm.mtrl_code\n"
				// 制指流程
				+ "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code = a.mo_code and c.tp_code = a.tp_code"
				+ "\tand c.wp_code = b.wp_code\n"
				// 制指工作中心计划
				+ "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id\n"
				+ "inner join ldmtrl ld on ld.org_code=a.org_code and ld.mo_code=a.mo_code and ld.wp_code=b.wp_code and ld.mtrl_code=b.mtrl_code and ld.main_code=bmm.main_code \n"
				// 工作中心档案
				+ "left join bs_wp e on e.org_code=b.org_code and e.wp_code = b.wp_code\n"
				// 物料档案
				+ "left join bs_mtrl f on f.org_code=b.org_code and f.mtrl_code = b.mtrl_code\n"
				// 计量单位档案
				+ "left join bs_wu h on h.org_code=d.org_code and h.wu_code = d.wu_code\n"
				+ "left join (\tselect\torg_code,mo_code,wp_code,wu_code,main_code,sum(remain_qty) as remain_qty\n"
				+ "from\n"
				+ "mes_mo_mtrl_ld\n"
				+ "where\n"
				// 上料标签
				+ "ld_stat = 1\n"
				+ "and (\tcase when tf_code is null\tor tf_code = N'' then N'-' else tf_code end)= N'-'\n"
				+ "and org_code=:org_code and mo_code=:mo_code \n"
				+ "group by\n"
				+ "org_code,mo_code,wp_code,wu_code,main_code ) o on o.org_code=a.org_code and o.mo_code = a.mo_code and o.wp_code = b.wp_code and o.main_code = b.main_code\n"
				+ "and (\n"
				+ "case when o.wu_code is null\n"
				+ "or o.wu_code = N'' then N'-'\n"
				+ "else o.wu_code\n"
				+ "end)= (\n"
				+ "case when d.wu_code is null\n"
				+ "or d.wu_code = N'' then N'-'\n"
				+ "else d.wu_code\n"
				+ "end)\n"
				+ "where\n"
				+ "a.org_code=:org_code and a.mo_code=:mo_code ) x \n");
		// wp_code is optional. When present, only that process's rows remain, filtered on the
		// outer select x.
		if(dataRow.exists("wp_code")) {
			getBsMoMtrlloc.append("where x.wp_code = :wp_code \n");
		}
		
		// Lines with nothing remaining sort first, then those with the shortest remaining time,
		// then by process, material and unit.
		getBsMoMtrlloc.append("order by\n"
				+ "(\n"
				+ "case when x.remain_qtys = 0 then 0\n"
				+ "else 1\n"
				+ "end) asc,\n"
				+ "remain_time_min asc,\n"
				+ "x.wp_code,\n"
				+ "x.mtrl_code,\n"
				+ "x.wu_code,x.wu_name\n"
				);
		return masterDaoHelper.select(String.valueOf(getBsMoMtrlloc), dataRow);
	}

	/**
	 * Builds the material-check card, comparing main material lines that have stock loaded with
	 * all main material lines.
	 */
	public void getBsMoMtrlloc(Params result, DataRow dataRow) {
		DataRow obj = DataRowImpl.create();
		// mn_qty counts main material lines (is_main='y') whose material has mtrl_spcl 1, 4 or 5.
		// ld_mtrl_qty counts those with a summed load of non-negative remaining quantity on the
		// same process, main material and unit, where a blank unit matches a blank unit. The
		// mtrl_spcl filter sits in WHERE, so an order without such lines returns no row.
		String getBsMoMtrlloc = "select a.org_code,a.mo_code,\n"
				+ "sum(case when b.mtrlloc_id is null then 0 else 1 end) as mn_qty,\n"
				+ "sum(case when e.remain_qty is null then 0 else 1 end) as ld_mtrl_qty\n"
				+ "from bs_mo a\n"
				+ "left join bs_mo_mtrlloc b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main=N'y' \n"
				+ "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code\n"
				+ "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n"
				+ "left join (\n"
				+ "select org_code,mo_code,wp_code,main_code,wu_code,sum(remain_qty) remain_qty\n"
				+ "from mes_mo_mtrl_ld\n"
				+ "where ld_stat=1 and remain_qty>=0 \n"
				+ "and (case when tf_code is null or tf_code=N'' then N'-' else tf_code end)= N'-'\n"
				+ "and org_code=:org_code and mo_code=:mo_code\n"
				+ "group by org_code,mo_code,wp_code,main_code,wu_code\n"
				+ ") e on e.org_code=a.org_code and e.mo_code=a.mo_code and e.wp_code=b.wp_code and e.main_code=b.main_code \n"
				+ "and (case when e.wu_code is null or e.wu_code=N'' then N'-' else e.wu_code end)=(case when d.wu_code is null or d.wu_code=N'' then N'-' else d.wu_code end)\n"
				+ "left join bs_mtrl bm on b.org_code=bm.org_code and b.mtrl_code=bm.mtrl_code \n" 
				+ "where bm.mtrl_spcl in (1,4,5) and a.org_code=:org_code and a.mo_code=:mo_code\n"
				+ "group by a.org_code,a.mo_code\n";
		DataRow bsMoMtrlloc = masterDaoHelper.selectOne(getBsMoMtrlloc, dataRow);
		// No row means both counts are zero; otherwise each is truncated to two decimals.
		BigDecimal mnQty = bsMoMtrlloc == null ? BigDecimal.ZERO : getNumber(bsMoMtrlloc.getNumeric("mn_qty"));
        BigDecimal ldQty = bsMoMtrlloc == null ? BigDecimal.ZERO : getNumber(bsMoMtrlloc.getNumeric("ld_mtrl_qty"));
        obj.setObject("mn_qty", mnQty);
        obj.setObject("ld_mtrl_qty", ldQty);
        // The text shows loaded lines, then the separator, then required lines. It is formed
        // before the zero substitution, so an order with no lines shows 0 and 0.
        obj.setObject("post_desc", ldQty + messageHelper.get("bs_id_qrcode_split_rel.8") + mnQty);
        // A zero denominator becomes 1, so the ratio is 0 rather than a division error.
        if (NumberUtils.equal(mnQty, 0)) {
        	mnQty = BigDecimal.ONE;
        }
        // The same four-decimal truncated ratio is stored twice. For example, 2 loaded of 8 gives
        // 0.25.
        obj.setObject("post_rpg", getNumber(4,NumberUtils.divide(ldQty,mnQty)));
        obj.setObject("ring", getNumber(4,NumberUtils.divide(ldQty,mnQty)));
        result.setObject("mtrl_veri", obj);
	}

	/**
	 * 模治具校验
	 * @param dataRow
	 * @return
	 */
	public DataTable getBsMoMnMtool(DataRow dataRow) {
		// Lists main tooling models (is_main_mmd='y') per process with the tools bound to the
		// order (is_rel_mo='y', eam_src=2), matched on process, main model and unit, where a blank
		// unit matches a blank unit. mtld_nums counts bound tools per process, model and unit, and
		// is repeated on every row of that group. A model with no bound tool still gives one row,
		// with null tool columns and mtld_nums 0.
		StringBuilder getBsMoMnMtool = new StringBuilder("select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,\n"
				+ "x.wp_code,x.wp_name,x.mmd_code mmd_code_m,x.dosage,x.mtld_nums,x.wu_code,\n"
				+ "x.mtool_code mtool_code_m,x.mtool_name mtool_name_m,x.mtld_date,x.wu_name\n"
				+ "from (\n"
				+ "select a.org_code,a.mo_code,b.wp_code,e.wp_name,b.mmd_code,f.mmd_name,\n"
				+ "b.dosage,d.wu_code,h.wu_name,o.mtld_date,o.mtool_code,p.mtool_name,\n"
				// 列平铺
				+ "sum(case when o.mtool_code is null then 0 else 1 end) over(partition by b.wp_code,b.mmd_code,d.wu_code) as mtld_nums\n"
				+ "from bs_mo a\n"
				+ "inner join bs_mo_mn_mtool b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main_mmd=N'y'\n"
				+ "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code\n"
				+ "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n"
				+ "left join bs_wp e on e.org_code=a.org_code and e.wp_code=b.wp_code \n"
				+ "left join bs_mtool_md f on f.org_code=a.org_code and f.mmd_code=b.mmd_code\n"
				+ "left join bs_wu h on h.org_code=a.org_code and h.wu_code=d.wu_code\n"
				+ "left join (\n"
				+ "select org_code,mo_code,wp_code,wu_code,eam_main_code as main_mmd_code,eam_code as mtool_code,rel_date as mtld_date\n"
				+ "from mes_mo_eam \n"
				+ "where is_rel_mo=N'y' and eam_src=2\n"
				+ "and org_code=:org_code and mo_code=:mo_code\n"
				+ ") o on o.mo_code=a.mo_code and o.wp_code=b.wp_code and o.main_mmd_code=b.main_mmd_code\n"
				+ "and (case when o.wu_code is null or o.wu_code=N'' then N'-' else o.wu_code end)=(case when d.wu_code is null or d.wu_code=N'' then N'-' else d.wu_code end)\n"
				+ "left join bs_mtool p on p.org_code=o.org_code and p.mtool_code=o.mtool_code\n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code \n");
		// The optional process filter is added inside the subquery, before it is closed as x
		// below. This order of appends is what keeps the SQL valid.
		if(dataRow.exists("wp_code")) {
			getBsMoMnMtool.append("and b.wp_code=:wp_code \n");
		}
		// Groups with no tool bound come first, then the largest shortfall of dosage minus bound
		// tools, then process, model and unit.
		getBsMoMnMtool.append(" ) x\n"
				+ "order by (case when x.mtld_nums=0 then 0 else 1 end) asc,(x.dosage-x.mtld_nums) desc,x.wp_code,x.mmd_code,x.wu_code,x.wu_name\n");
		return masterDaoHelper.select(String.valueOf(getBsMoMnMtool), dataRow);
	}

	/**
	 * Builds the tooling-check card, comparing the number of bound tools with the summed required
	 * dosage.
	 */
	public void getBsMoMnMtool(Params result, DataRow dataRow) {
		DataRow obj = DataRowImpl.create();
		// dosage_s sums dosage over the main tooling lines. ld_qty counts every tool record bound
		// to the order, whatever its process, through an independent subquery.
		String getBsMoMnMtool = "select a.org_code,a.mo_code,sum(case when b.dosage is null then 0 else b.dosage end) dosage_s,\n"
				+ "(select count(1) from mes_mo_eam y where y.org_code=a.org_code and y.mo_code=a.mo_code and y.is_rel_mo=N'y' and y.eam_src=2\n"
				+ ") as ld_qty\n"// 装载数量
				+ "from bs_mo a\n"
				+ "left join bs_mo_mn_mtool b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main_mmd=N'y'\n"
				+ "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code\n"
				+ "left join bs_mo_sched_wp d on d.org_code=c.org_code and d.mo_code=c.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code\n"
				+ "group by a.org_code,a.mo_code";
		DataRow bsMoMnMtool = masterDaoHelper.selectOne(getBsMoMnMtool, dataRow);
		// No row means zero for both values; otherwise each is truncated to two decimals.
		BigDecimal dosageS = bsMoMnMtool == null ? BigDecimal.ZERO : getNumber(bsMoMnMtool.getNumeric("dosage_s"));
        BigDecimal ldQty = bsMoMnMtool == null ? BigDecimal.ZERO : getNumber(bsMoMnMtool.getNumeric("ld_qty"));
        obj.setObject("dosage_s", dosageS);
        obj.setObject("ld_qty", ldQty); 
        // The text reads bound tools, the separator, then required dosage, built before zero is
        // replaced.
        obj.setObject("post_desc", ldQty + messageHelper.get("bs_id_qrcode_split_rel.8") + dosageS);
        // A required dosage of zero is replaced by 1, so the ratio is just the bound count, or 0
        // when nothing is bound.
        if (NumberUtils.equal(dosageS, 0)) {
        	dosageS = BigDecimal.ONE;
        }
        // Four-decimal truncated ratio, stored twice. For example, 3 bound against a dosage of 4
        // gives 0.75.
        obj.setObject("post_rpg", getNumber(4,NumberUtils.divide(ldQty,dosageS)));
        obj.setObject("ring", getNumber(4,NumberUtils.divide(ldQty,dosageS)));
        result.setObject("mold_and_fixt_veri", obj);
	}

	/**
	 * 人员校验
	 * @param dataRow
	 * @return
	 */
	public DataTable getBsMoMnPost(DataRow dataRow) {
		// Lists post lines of the order, one row per person loaded, or one row with null person
		// columns when nobody is. ld_pnum counts active loads (pstld_stat=1) per process, post and
		// unit, where a blank unit matches a blank unit. The text after -- in the join line is an
		// SQL comment, so the optional process filter is applied only by the where appended below.
		StringBuilder getq = new StringBuilder("select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.wp_code,x.wp_name,x.ps_code,x.gop_code,x.std_pnum,x.ld_pnum,x.wu_code,x.wu_name,x.em_code,x.em_name\n"
				+ "from(\n"
				+ "select a.mo_code,b.wp_code,e.wp_name,\n"
				+ "b.ps_code,f.ps_name,\n"
				+ "b.gop_code,g.gop_name,b.std_pnum,\n"
				+ "d.wu_code,h.wu_name,\n"
				+ "o.pstld_user,p.em_code,p.em_name,\n"
				// 按工序、岗位、计量单位统计上岗人数
				+ "sum(case when o.pstld_user is null then 0 else 1 end) over(partition by b.wp_code,b.ps_code,d.wu_code) as ld_pnum\n"
				+ "from bs_mo a\n"
				+ "inner join bs_mo_mn_post b on b.org_code=a.org_code and b.mo_code=a.mo_code  --and b.wp_code =:wp_code\n"
				+ "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code  \n"
				+ "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id \n"
				+ "left join bs_wp e on e.org_code=a.org_code and e.wp_code=b.wp_code\n"
				+ "left join bs_post f on f.org_code=a.org_code and f.ps_code=b.ps_code\n"
				+ "left join bs_gop g on g.org_code=a.org_code and g.gop_code=b.gop_code\n"
				+ "left join bs_wu h on h.org_code=a.org_code and h.wu_code=d.wu_code\n"
				+ "left join (\n"
				// 上岗信息mes_mo_post_ld
				+ "select org_code,mo_code,wp_code,wu_code,ps_code,gop_code,pstld_user,pstld_date\n"
				+ "from mes_mo_post_ld\n"
				+ "where pstld_stat=1\n"
				+ "and org_code=:org_code and mo_code=:mo_code\n"
				+ ") o on o.org_code=a.org_code and o.mo_code=a.mo_code and o.wp_code=b.wp_code and o.ps_code=b.ps_code\n"
				+ "and (case when o.wu_code is null or o.wu_code=N'' then N'-' else o.wu_code end)=(case when d.wu_code is null or d.wu_code=N'' then N'-' else d.wu_code end)\n"
				+ "left join bs_emp p on p.org_code=a.org_code and p.em_code=o.pstld_user\n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code\n"
				+ ") x\n"
				);
		// The optional process filter is applied to the outer select x.
		if(dataRow.exists("wp_code")) {
			getq.append("where x.wp_code = :wp_code \n");
		}
		
		// Posts with nobody loaded come first, then the largest shortfall of std_pnum minus
		// ld_pnum, then process, post, group, unit and unit name.
		getq.append("order by (case when x.ld_pnum=0 then 0 else 1 end) asc,(x.std_pnum-x.ld_pnum) desc,x.wp_code,x.ps_code,x.gop_code,x.wu_code,x.wu_name");
		return masterDaoHelper.select(String.valueOf(getq), dataRow);
	}

	
	/**
	 * Builds the staff-check card, comparing the active post loads of the order with the summed
	 * standard headcount of all its post lines.
	 */
	private void getBsMoMnPost(Params result, DataRow dataRow) {
		DataRow obj = DataRowImpl.create();
        // 标准人数与上岗人数
        String getBsMoMnPost = "select a.org_code,a.mo_code,sum(case when b.std_pnum is null then 0 else b.std_pnum end) std_pnum,\n"
        		+ "(select count(1) from mes_mo_post_ld y where y.org_code=a.org_code and y.mo_code=a.mo_code and y.pstld_stat=1  \n"
        		+ ") as ld_pnum\n"
        		+ "from bs_mo a\n"
        		+ "left join bs_mo_mn_post b on b.org_code=a.org_code and b.mo_code=a.mo_code \n"
        		+ "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code  \n"
        		+ "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n"
        		+ "where a.org_code=:org_code and a.mo_code=:mo_code\n"
        		+ "group by a.org_code,a.mo_code";
        DataRow bsMoMnPost = masterDaoHelper.selectOne(getBsMoMnPost, dataRow);
        // Without a row, every field is zero, and the text shows zero on both sides of the
        // separator.
        if(bsMoMnPost == null) {
            obj.setObject("ld_pnum",  BigDecimal.ZERO);
            obj.setObject("std_pnum",  BigDecimal.ZERO);
            obj.setObject("post_desc", BigDecimal.ZERO + messageHelper.get("bs_id_qrcode_split_rel.8") + BigDecimal.ZERO);
            obj.setObject("post_rpg", BigDecimal.ZERO);
            obj.setObject("ring", BigDecimal.ZERO);
        } else {
        	BigDecimal stdPnum = bsMoMnPost.getNumeric("std_pnum");
        	BigDecimal ldPnum = bsMoMnPost.getNumeric("ld_pnum");
            obj.setObject("ld_pnum", getNumber(ldPnum));
            obj.setObject("std_pnum", getNumber(stdPnum));
            // The text uses the two-decimal truncated strings, so 3 of 4 reads "3", then the
            // separator, then "4".
            obj.setObject("post_desc", getNumber(ldPnum,2) + messageHelper.get("bs_id_qrcode_split_rel.8") + getNumber(stdPnum,2));
            // A zero standard headcount becomes 1, so the ratio is just the loaded count.
            if (NumberUtils.equal(stdPnum, 0)) {
            	stdPnum = BigDecimal.ONE;
            }
            // post_rpg comes from the String-returning overload and ring from the BigDecimal one.
            // Both are truncated to four decimals, so 3 of 4 is stored as "0.75" and as 0.75.
            obj.setObject("post_rpg", getNumber(NumberUtils.divide(ldPnum,stdPnum),4));
            obj.setObject("ring", getNumber(4,NumberUtils.divide(ldPnum,stdPnum)));
        }
        result.setObject("pers_veri", obj);
        
	}

	/**
	 * 直通率分析
	 * @param result
	 * @param dataRow
	 */
	private void getFty(Params result, DataRow dataRow) {
		// obj carries the input quantity, NG quantity, the progress-bar fraction and the
		// first-pass-yield percentage for the fty key.
		DataRow obj = DataRowImpl.create();

		// temp_prog sums the order's input quantity. temp_tpwp keeps label records created inside
		// the date window with flow state 1, wp_rs not 99, a process that is not an NG-handling
		// process, ng_judge_type 0, not copied and not transferred, and without a lbcl_dt entry in
		// the window. temp_ng takes the smallest lb_qty per label among records with wp_rs 0 or 2
		// and sums these, so a label recorded as NG with 10 and then 8 counts as 8. wp_ngqty is
		// null when there is no NG.
		String getFty = "with temp_prog as (select mo_code,sum(t_qty) t_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code group by mo_code),\n"
				+ "temp_tpwp as (\n"
				+ "  select m.* \n"
				+ "  from mes_mo_lbwp m \n"
				+ "    inner join bs_mo_tpwp tp on tp.mo_tpwp_id =m.mo_tpwp_id and tp.mo_code =m.mo_code\n"
				+ "  where m.wp_flow_stat =1 \n"
				+ "and m.wp_rs <>99 \n"
				+ "and tp.is_ngdeal_wp ='n'\n"
				+ "and m.ng_judge_type=0\n"
				+ "and m.is_lbwp_copy ='n' \n"
				+ "    and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :date1 and :date2)\n"
				+ "    and m.is_tf_lb='n'\n"
				+ "    and m.org_code=:org_code and m.mo_code=:mo_code\n"
				+ "    and m.created_date between :date1 and :date2\n"
				+ "), \n"
				+ " temp_ng as(\n"
				+ "  select sum(c.ng_qty) ng_qty, c.mo_code,c.org_code  \n"
				+ "  from( \n"
				+ "    select min(a.lb_qty) as ng_qty , a.mo_code,a.org_code  \n"
				+ "    from temp_tpwp a\n"
				+ "    where a.wp_rs in (0,2) \n"// 将未反馈也当作不良算入计算
				+ "      and a.ng_judge_type <> 2 \n"//不判法不当作不良算入计算
				+ "    group by org_code,mo_code,lb_code \n"
				+ "  ) c  \n"
				+ "  group  by c.mo_code,c.org_code  \n"
				+ " )\n"
				+ "select a.t_qty as wp_tqty,b.ng_qty as wp_ngqty from temp_prog a left join temp_ng b on a.mo_code=b.mo_code\n";
		// 直通率=（投入-NG）/投入
		DataRow bsMo = checkHelper.checkData("bs_mo", dataRow, 1L);
		DataRow selectParams = DataRowImpl.create();
		selectParams.setString("org_code", dataRow.getString("org_code"));
		selectParams.setString("mo_code", dataRow.getString("mo_code"));
		// The window starts at the order's creation date and ends 180 days later. Label records
		// outside it are ignored.
		selectParams.setDate("date1", bsMo.getDate("created_date"));
		selectParams.setDate("date2", DateTimeUtils.addDays(bsMo.getDate("created_date"), 180));
		
		// No row comes back when the order has no progress rows, because temp_prog drives the
		// outer select.
		DataRow ftyRow = masterDaoHelper.selectOne(getFty, selectParams);
		// Without progress, the card shows zero quantities, a full bar of 1 and a yield of 100.
		if (ftyRow == null) {
			obj.setObject("wp_tqty", BigDecimal.ZERO);
			obj.setObject("wp_ngqty", BigDecimal.ZERO);
			obj.setObject("progress_bar", BigDecimal.ONE);
			obj.setObject("fty", new BigDecimal(100));
		} else {
			BigDecimal wpTqty = ftyRow.getNumeric("wp_tqty");
			BigDecimal wpNgqty = ftyRow.getNumeric("wp_ngqty");
			obj.setObject("wp_tqty", wpTqty);
			obj.setObject("wp_ngqty", wpNgqty);
			BigDecimal progressBar  = BigDecimal.ZERO;
			BigDecimal fty = BigDecimal.ZERO;
			// Zero input is also shown as a 100 percent yield, which avoids dividing by zero.
			if (NumberUtils.equal(wpTqty, BigDecimal.ZERO)) {
				progressBar = BigDecimal.ONE;
				fty = new BigDecimal(100);
			}else {
				// The bar is 1 minus NG over input and the yield is 100 minus NG over input times
				// 100, both truncated to two decimals. For example, input 200 and NG 5 give a bar
				// of 0.97 (from 0.975) and a yield of 97.5.
				progressBar = NumberUtils.divide(wpNgqty, wpTqty);
				progressBar = NumberUtils.subtract(BigDecimal.ONE, progressBar);
				progressBar = getNumber(progressBar);
				fty = NumberUtils.divide(wpNgqty, wpTqty);
				fty = NumberUtils.multiply(fty,100);
				fty = NumberUtils.subtract(new BigDecimal(100), fty);
				fty = getNumber(fty); 
			}
			// When NG exceeds input, both values are forced to 0 instead of going negative.
			if (NumberUtils.greater(wpNgqty, wpTqty)) {
				progressBar = BigDecimal.ZERO;
				fty = BigDecimal.ZERO;
			}
			obj.setObject("progress_bar", progressBar);
			obj.setObject("fty", fty);
		}
		result.setObject("fty", obj);
	}

	/**
	 * OE卡片
	 * @param result
	 * @param dataRow
	 */
	private void getEfficiency(Params result, DataRow dataRow) {

		// 标准节拍
		String getStdCy = "select b.pl_code ,a.mo_code,case when b.std_cy is null then 0 else b.std_cy end std_cy \n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
				+ "where a.org_code=:org_code and b.mo_code=:mo_code";
		// Reads the line code and standard cycle from the order's schedule, with a null std_cy
		// read as 0. pl_code is used below to select the line calendar.
		DataRow stdCys = masterDaoHelper.selectOne(getStdCy, dataRow);
		
		BigDecimal stdCy = stdCys.getNumeric("std_cy");
		// 实投数量
		String getTQty = "select sum(case when a.t_qty is null then 0 else a.t_qty end) t_qty,min(fw_bdate) fw_bdate \n"
				+ "from bs_mo_prog a where a.org_code=:org_code and a.mo_code=:mo_code \n";
		DataRow tQtys = masterDaoHelper.selectOne(getTQty, dataRow);
		// 可能没有mo_prog记录
		Date fwBdate = masterDaoHelper.getServerDateTime();
		BigDecimal tQty = BigDecimal.ZERO;
		if (tQtys != null) {
			DataRow obj = DataRowImpl.create();
			// BsUtils.getDayHourMinSecCompare fills obj with the elapsed time from the first start
			// (or now) to now. Its day_row entry is read below.
			BsUtils.getDayHourMinSecCompare(obj, tQtys.isNull("fw_bdate") ? fwBdate : tQtys.getDate("fw_bdate") , fwBdate);
			tQty = tQtys.getNumeric("t_qty");
			DataRowImpl dayRow = (DataRowImpl) obj.getObject("day_row");
			// 最多统计最近30天
			if (dayRow.getLong("day") > 30) {
				fwBdate = CoreUtils.beforeOfDay(fwBdate, 30);
			}else if(tQtys.isNotNull("fw_bdate")){
				fwBdate = tQtys.getDate("fw_bdate");
			}
		}
		
		// 产线日历
		DataRow calDataParam = DataRowImpl.create();
		// obj_type 2 with the schedule's pl_code asks bsService for that line's calendar entries
		// between fwBdate and now.
		calDataParam.setInt("obj_type", 2);
		// 当前组织
		calDataParam.setString("org_code", dataRow.getString("org_code"));
		calDataParam.setString("obj_code", stdCys.getString("pl_code"));
		calDataParam.setDate("b_ofdate", fwBdate);
		calDataParam.setDate("e_ofdate", masterDaoHelper.getServerDateTime());
		DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
		
		// Sums the times of the calendar entries whose time_type is 1 or 3. Other entry types do
		// not count toward working time.
		BigDecimal calTimes = calDetailDataSet.stream().filter(row -> 1 == row.getInt("time_type") || 3 == row.getInt("time_type")).collect(Collectors.toList()).stream().map(row -> {
			return row.getNumeric("times");
		}).reduce(BigDecimal.ZERO, BigDecimal::add);
		
		// 效能 = 实投数量 / 标准节拍 / 日历工时 * 100，除数为0时按1计算
		BigDecimal oe = BigDecimal.ZERO;
		
		// oe is the input over std_cy, then over the calendar time truncated to four decimals,
		// then times 100, with each zero divisor read as 1. For example, an input of 600, a std_cy
		// of 2 and 500 calendar units give 300 / 500 = 0.6, so oe is 60.
		oe = NumberUtils.divide(tQty,(NumberUtils.equal(stdCy, 0)?BigDecimal.ONE:stdCy));
		
		oe = NumberUtils.divide(oe,(NumberUtils.equal(calTimes, 0)?BigDecimal.ONE:calTimes),4,RoundingMode.DOWN);
		oe = NumberUtils.multiply(oe,100);
		DataRow obj = DataRowImpl.create();
		// oe and 2_2_4_1 hold the same value, and 2_2_4_2 holds it multiplied by a further 100,
		// which is 6000 in the example above.
		obj.setObject("oe",  oe);
		obj.setObject("2_2_4_1",  oe);
		obj.setObject("2_2_4_2", NumberUtils.multiply(oe,100));
		result.setObject("prod_effi", obj);
	}

	/**
	 * 良率
	 * @param result
	 * @param dataRow
	 */
	private void getBsMoProgWp(Params result, DataRow dataRow) {
		// The quantities come from the same query as getFty: the summed progress input and the
		// per-label minimum NG quantity inside the 180-day window from order creation. The two
		// copies must be kept in step.
		String getBsMoProgWp = "with temp_prog as (select mo_code,sum(t_qty) t_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code group by mo_code),\n"
				+ "temp_tpwp as (\n"
				+ "  select m.* \n"
				+ "  from mes_mo_lbwp m \n"
				+ "    inner join bs_mo_tpwp tp on tp.mo_tpwp_id =m.mo_tpwp_id and tp.mo_code =m.mo_code\n"
				+ "  where m.wp_flow_stat =1 \n"
				+ "and m.wp_rs <>99 \n"
				+ "and tp.is_ngdeal_wp ='n'\n"
				+ "and m.ng_judge_type=0\n"
				+ "and m.is_lbwp_copy ='n'\n"
				+ "    and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :date1 and :date2) \n"
				+ "    and m.is_tf_lb='n' \n"
				+ "    and m.org_code=:org_code and m.mo_code=:mo_code\n"
				+ "    and m.created_date between :date1 and :date2\n"
				+ "), \n"
				+ " temp_ng as(\n"
				+ "  select sum(c.ng_qty) ng_qty, c.mo_code,c.org_code  \n"
				+ "  from( \n"
				+ "    select min(a.lb_qty) as ng_qty , a.mo_code,a.org_code  \n"
				+ "    from temp_tpwp a\n"
				+ "    where a.wp_rs in (0,2) \n"// 将未反馈也当作不良算入计算
				+ "      and a.ng_judge_type <> 2 \n"//不判法不当作不良算入计算
				+ "    group by org_code,mo_code,lb_code \n"
				+ "  ) c  \n"
				+ "  group  by c.mo_code,c.org_code  \n"
				+ " )\n"
				+ "select a.t_qty as wp_tqty,b.ng_qty as wp_ngqty from temp_prog a left join temp_ng b on a.mo_code=b.mo_code\n";
		// 不良率=NG/投入
		DataRow bsMo = checkHelper.checkData("bs_mo", dataRow, 1L);
		DataRow selectParams = DataRowImpl.create();
		selectParams.setString("org_code", dataRow.getString("org_code"));
		selectParams.setString("mo_code", dataRow.getString("mo_code"));
		// Binds the window as the order's created_date and 180 days after it. The other parameters
		// are copied so the query does not depend on the rest of dataRow.
		selectParams.setDate("date1", bsMo.getDate("created_date"));
		selectParams.setDate("date2", DateTimeUtils.addDays(bsMo.getDate("created_date"), 180));
		DataRow wpRow = masterDaoHelper.selectOne(getBsMoProgWp, selectParams);
		DataRow obj = DataRowImpl.create();
		// The rate and the percentage stay 0 when there is no row or the input is 0. For example,
		// input 200 and NG 5 give a rate of 0.025 and a percentage of 2.5.
		BigDecimal rate = BigDecimal.ZERO;
		if (wpRow != null && NumberUtils.notEqual(wpRow.getNumeric("wp_tqty"), 0)) {
			rate = NumberUtils.divide(wpRow.getNumeric("wp_ngqty"),wpRow.getNumeric("wp_tqty"));
		}
		obj.setObject("2_2_3_1", rate);
		BigDecimal percentage = BigDecimal.ZERO;
		if (wpRow != null && NumberUtils.notEqual(wpRow.getNumeric("wp_tqty"), 0)) {
			percentage = NumberUtils.divide(wpRow.getNumeric("wp_ngqty"),wpRow.getNumeric("wp_tqty"));
			percentage = NumberUtils.multiply(percentage,100);
		}
		// The percentage is truncated to two decimals; 2_2_3_1 keeps the untruncated rate.
		obj.setObject("percentage",  getNumber(percentage));
		result.setObject("init_defe_rate", obj);
	}
	
	/**
	 * 按精度向下截取并去除小数点结尾的0，返回字符串
	 * @param num
	 * @param b
	 * @return
	 */
	public String getNumber(BigDecimal num,int b) {
		// Dividing by 1 at scale b with DOWN truncates toward zero. Removing trailing zeros and
		// printing in plain form then gives strings such as "12.34" for 12.3456 at scale 2, "5.1"
		// for 5.10, "100" for 100.00 and "-1.23" for -1.239.
		return new BigDecimal(NumberUtils.divide(num, 1, b, RoundingMode.DOWN).toString()).stripTrailingZeros().toPlainString();
	}
	
	/**
	 * 保留两位小数向下截取
	 * @param num
	 * @return
	 */
	public BigDecimal getNumber(BigDecimal num) {
		// Parses the two-decimal truncated string back into a number, so 7.999 becomes 7.99 and
		// 100.00 becomes 100.
		return new BigDecimal(getNumber(num,2));
	}
	
	/**
	 * 按精度向下截取
	 * @param b
	 * @param num
	 * @return
	 */
	public BigDecimal getNumber(int b,BigDecimal num) {
		// The scale comes first in this overload. It is used with 4 for the ratio fields, so
		// 0.66667 becomes 0.6666.
		return new BigDecimal(getNumber(num,b));
	}
	
	/**
	 * 实投数量与计划数量
	 * @param result
	 * @param dataRow
	 */
	private void getBsMoProg(Params result, DataRow dataRow) {
		// 汇总制指进度的实投数量，取制指计划数量
		String getBsMoProg = "select a.mo_code,a.p_qty,case when b.t_qty is null then 0 else b.t_qty end t_qty \n"
				+ "from bs_mo a \n"
				+ "left join (\n"
				+ "select mo_code,sum(t_qty) t_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code group by mo_code\n"
				+ ") b on a.mo_code=b.mo_code \n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code";
		// Sums progress input per order, giving 0 without progress, alongside the planned quantity
		// p_qty. There is at most one row because the order key is fixed.
		DataRow row = masterDaoHelper.selectOne(getBsMoProg, dataRow);
		DataRow obj = DataRowImpl.create();
		BigDecimal round = BigDecimal.ZERO;
		// When the order row is missing, the card is stored with zero ring, quantities and
		// percentage, and the method returns early.
		if (row == null) {
			obj.setObject("ring",  round);
			obj.setObject("progress",  obj.getNumeric("t_qty") + messageHelper.get("bs_id_qrcode_split_rel.8") + obj.getNumeric("p_qty"));
			obj.setObject("t_qty",  round);
			obj.setObject("p_qty",  round);
			obj.setObject("percentage",  round);
			result.setObject("bs_mo_prog", obj);
			return;
		}
		// ring is input over planned quantity, with a zero plan read as 1. For example, 30 input
		// and 120 planned give 0.25.
		round = NumberUtils.divide(row.getNumeric("t_qty"),(NumberUtils.equal(row.getNumeric("p_qty"), 0)?BigDecimal.ONE:row.getNumeric("p_qty")));
		obj.setObject("ring",  round);
		obj.setObject("t_qty",  row.getNumeric("t_qty"));
		obj.setObject("p_qty",  row.getNumeric("p_qty"));
		// The text shows input and plan as two-decimal truncated strings on both sides of the
		// separator, for example "30" and "120".
		obj.setObject("progress",  getNumber(obj.getNumeric("t_qty"),2) + messageHelper.get("bs_id_qrcode_split_rel.8") + getNumber(obj.getNumeric("p_qty"),2));
		BigDecimal percentage = BigDecimal.ZERO;
		// The percentage is the same ratio truncated to six decimals, then multiplied by 100 and
		// rounded half-up to two decimals. For example, 1 of 3 gives 0.333333 and then 33.33.
		percentage = NumberUtils.divide(row.getNumeric("t_qty"),(NumberUtils.equal(row.getNumeric("p_qty"), 0)?BigDecimal.ONE:row.getNumeric("p_qty")),6,RoundingMode.DOWN);
		percentage = NumberUtils.multiply(percentage,100,2,RoundingMode.HALF_UP);
		obj.setObject("percentage",  percentage);
		result.setObject("bs_mo_prog", obj);
	}
	
	

	/**
	 * 制指基础信息
	 * 
	 * @param result
	 * @param dataRow
	 */
	private void getBsMo(Params result, DataRow dataRow) {
		// Returns the order with its schedule, product and customer only when the phase type is 1
		// and mo_stat is 2 or 3. Otherwise mo_info is stored as null.
		String getBsMo = "select b.pl_code,a.mo_code,b.pbdate,b.pedate,a.p_qty,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n"
				+ "a.cust_code,e.cust_name,a.phase_code,a.mo_stat,a.mo_type,a.pt_code,a.org_code \n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
				+ "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n"
				+ "left join bs_cust e on a.cust_code =e.cust_code  \n"
				+ "where c.phase_type=1 and a.mo_stat in (2,3) \n"
				+ "and a.org_code=:org_code and a.mo_code=:mo_code";
		DataRow row = masterDaoHelper.selectOne(getBsMo, dataRow);
		if (row != null) {
			// p_qty is truncated to two decimals, so 100.50 stays 100.5 and 12.345 becomes 12.34.
			row.setObject("p_qty", getNumber(row.getNumeric("p_qty")));
		}
		result.setObject("mo_info", row);
	}

	/**
	 * Formats the hour of day from a Calendar in the JVM default time zone, without zero padding,
	 * so 09:30 gives "9:00" and midnight gives "0:00".
	 */
	private String getHour(final Date date) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		int h = instance.get(Calendar.HOUR_OF_DAY);
		return h + ":00";
	}
	
	/**
	 * 获取制指制途
	 * @param params
	 * @return
	 */
	public DataRow getMoTp(DataRow params) {
		// Returns the order's process-route row from bs_mo_tp. org_code and mo_code are required
		// first, and the row from selectOne is returned as is.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3);
		String sql = "select * from bs_mo_tp where org_code =:org_code and mo_code =:mo_code ";
		DataRow info = masterDaoHelper.selectOne(sql, params);
		return info;
	}
}
