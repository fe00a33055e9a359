/*
 * Builds a daily production report per organization and manufacturing order from label work-step
 * records, for one date range or split into shift windows. beforeSelect turns the user's filters
 * into bind parameters and alias-prefixed columns. It also puts the date bounds, a shift flag and
 * a rendered where clause in fixedParams, and in shift mode calls getShift to resolve the chosen
 * shifts into merged time windows. The base SQL provider runs the aggregate query for the plain
 * case, and afterSelect reruns it once per window in shift mode. afterSelect then derives cl_time,
 * pass rate, dosage and point-location figures, reduces the rows to one per order, and sorts them.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MES-日报查询
 */
@DataModel("mes/mesDailyReportSummaryQuery")
public class MesDailyReportSummaryQueryModel extends QueryDataModel {
    /**
     * Supplies server time, the shift-detail lookup, the per-window report query and the dosage
     * and point-location queries.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    
    /**
     * Formats the report day into date_time; getShift parses that text back with the pattern
     * yyyy-MM-dd, so the two formats must agree.
     */
    @Autowired
    private FormatHelper formathelper;
    
    /**
     * fixedParams key that carries the is_shift flag from beforeSelect to afterSelect, because
     * beforeSelect removes the is_shift condition itself from selectParams.
     */
    private final String IS_SHIFT__="__is_shift__";
    /**
     * Registers the model and installs the SQL provider for the plain query; its SQL uses
     * :start_date, :end_date and :org_power_list, which beforeSelect binds into fixedParams.
     */
    public MesDailyReportSummaryQueryModel() {
        setModelCode("mes_daily_report_query");
        setTableName("mes_mo_lbwp");

        // The provider text opens temp_tpwp. It keeps label work-step rows with wp_flow_stat 1 and
        // wp_rs other than 99 whose template step has is_ngdeal_wp n, that are not copies, that
        // have an empty or n is_tf_lb and that are absent from mes_mo_lbcl_dt. The rows must also
        // be created between :start_date and :end_date, with a material organization in
        // :org_power_list.
        setBaseSelectSqlProvider(eventObject -> {
            StringBuilder stringBuilder = new StringBuilder(
                "with temp_tpwp as (\n" +
                "select m.*,mo.prod_code ,mo.cust_code ,mtrl.prod_model \n" +
                "from mes_mo_lbwp m \n" +
                "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n" +
                "left join bs_mo_tpwp tp on tp.mo_tpwp_id =m.mo_tpwp_id  and tp.mo_code =m.mo_code\n" +
                "left join bs_mtrl mtrl on mtrl.org_code =mo.org_code and mtrl.mtrl_code =mo.prod_code \n" +
                "where 1=1 and m.wp_flow_stat =1 and m.wp_rs !=99 and tp.is_ngdeal_wp = N'n' \n" +
                "and m.is_lbwp_copy !=N'y'\n" +
                "and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id  )\n" +
                "and case when m.is_tf_lb is null or m.is_tf_lb=N'' then N'n' else m.is_tf_lb end =N'n' \n" +
                "and m.created_date between :start_date and :end_date \n" +
                "and mtrl.org_code in (:org_power_list)\n");
            

            eventObject.getFixedParams();
            SelectParams selectParams = eventObject.getSelectParams();

            // Filters still left after beforeSelect are rendered here and appended inside
            // temp_tpwp, so the mo., mtrl. and m. prefixes set in beforeSelect resolve to that
            // CTE's joins; the text is captured before clear() is called.
            if (selectParams != null) {
                // 1.3.2 生成 where_sql
                String whereSql = selectParams.whereSql(getDatabaseType(), null);
                selectParams.clear();
                if (StringUtils.isNotEmpty(whereSql)) {
                    stringBuilder.append("and " + whereSql);
                    stringBuilder.append("\n");
                }
            }
            // temp_fwp picks the lowest-seq template step per organization and order among steps
            // with is_clct_wp y, is_bat_qc n and is_rnd_wp_type 1. temp_ng takes each label's
            // minimum lb_qty over rows with wp_rs 0 or 2 and sums them, and temp_inp sums lb_qty
            // at the temp_fwp step. temp_fpy sums the temp_rlb labels whose minimum wp_rs is 1.
            // temp_qty turns missing sums into 0, so every order in temp_tpwp gets mes_ng_qty,
            // mes_inp_qty and mes_fpy_qty.
            stringBuilder.append("),\n" +
            		"temp_fwp as(\n" +
            		"select * from ( \n" +
            		"select b.mo_tpwp_id,b.org_code ,b.mo_code, seq, \n" +
            		"row_number() over(partition by b.org_code ,b.mo_code order by seq) rn \n" +
            		"from bs_mo_tpwp b  \n" +
            		"inner join (select distinct org_code,mo_code from temp_tpwp ) mo on mo.org_code =b.org_code and mo.mo_code = b.mo_code  \n" +
            		"where b.is_ngdeal_wp = N'n' and b.is_clct_wp = N'y'  and b.is_bat_qc = N'n' \n" +
                    "and b.is_rnd_wp_type = 1  order by b.seq ) g \n" +
            		"where rn = 1\n" +
            		"),\n" +
            		"temp_ng as(\n" +
            		"select sum(c.ng_qty) ng_qty, c.mo_code,c.org_code  from \n" +
            		"(select  min(a.lb_qty) as ng_qty , a.mo_code,a.org_code  from temp_tpwp a\n" +
            		"where a.wp_rs in (0,2) and a.ng_judge_type != 2 \n" +
            		"group by org_code,mo_code,lb_code ) c  group  by c.mo_code,c.org_code  \n" +
            		"),\n" +
            		"temp_inp as(\n" +
            		"select sum(a.lb_qty) inp_qty, a.org_code,a.mo_code from temp_tpwp a \n" +
            		"inner join temp_fwp f on f.org_code = a.org_code and f.mo_code=a.mo_code and a.mo_tpwp_id = f.mo_tpwp_id\n" +
            		"where 1=1  and case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end = N'n'  \n" +
            		"group by a.org_code,a.mo_code \n" +
            		"),\n" +
            		"temp_rlb as(\n" +
            		"select org_code,mo_code, lb_code, min(lb_qty)lb_qty, min(wp_rs)wp_rs\n" +
            		"from temp_tpwp a \n" +
            		"where a.is_tf_lb = N'n' and a.ng_judge_type != 2 \n" +
            		"group by org_code,mo_code, lb_code\n" +
            		"),\n" +
            		"temp_fpy as(\n" +
            		"select org_code,mo_code,sum(lb_qty)lb_qty from temp_rlb where wp_rs =1 group by org_code,mo_code\n" +
            		"),\n" +
            		"temp_qty as(\n" +
            		"select distinct m.org_code,m.mo_code,\n" +
            		"case when ng.ng_qty is null then 0 else ng.ng_qty end ng_qty,\n" +
            		"case when ip.inp_qty is null then 0 else ip.inp_qty end inp_qty,\n" +
            		"case when fp.lb_qty is null then 0 else fp.lb_qty end fpy_qty \n" +
            		"from temp_tpwp m\n" +
            		"left join temp_ng ng on ng.org_code=m.org_code and ng.mo_code=m.mo_code\n" +
            		"left join temp_inp ip on ip.org_code=m.org_code and ip.mo_code=m.mo_code\n" +
            		"left join temp_fpy fp on fp.org_code=m.org_code and fp.mo_code=m.mo_code\n" +
            		")\n" +
            		"select mo.*,pt.pt_name, \n" +
            		"q.ng_qty mes_ng_qty, \n" +
            		"q.inp_qty mes_inp_qty, \n" +
            		"q.fpy_qty mes_fpy_qty, \n" +
            		"pl.pl_code ,pl.pl_name ,prod.mtrl_name prod_name,prod.mtrl_desc bs_prod_desc,prod.prod_model ,prod.std_warn_fpy ,\n" +
            		"cs.cust_name ,m.tb_date,m.fw_bdate ,smt.t_qty_type,ms.std_png_rate,\n" +
            		"r.org_name ,vcn.created_name,vun.updated_name\n" +
            		"from temp_qty q\n" +
            		"inner join bs_mo mo on mo.org_code =q.org_code and mo.mo_code =q.mo_code \n" +
            		"inner join bs_mo_prog m on m.org_code=mo.org_code and m.mo_code=mo.mo_code  \n" +
            		"left join bs_mo_smt smt on smt.org_code =q.org_code and smt.mo_code =q.mo_code\n" +
            		"left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
            		"left join bs_mtrl_smt ms on ms.org_code =mo.org_code and ms.mtrl_code =mo.prod_code \n" +
            		"left join bs_cust cs on cs.cust_code =mo.cust_code \n" +
            		"left join bs_mo_sched sch on sch.org_code=m.org_code and sch.mo_code=m.mo_code \n" +
            		"left join bs_pl pl on pl.org_code =sch.org_code and pl.pl_code =sch.pl_code \n" +
            		"left join ims_org r on r.org_code =mo.org_code \n" +
            		"left join bs_pt pt on pt.org_code =mo.org_code and pt.pt_code =mo.pt_code \n" +
            		"left join vi_created_name vcn on vcn.user_code = mo.created_by \n" +
            		"left join vi_updated_name vun on vun.user_code = mo.updated_by\n");

            return stringBuilder.toString();
        });
        // Organization scoping is applied in the SQL itself through the :org_power_list parameter
        // that beforeSelect binds.
        setCheckOrgAuthority("n");
    }

    /**
     * Prepares both query paths: it binds org_power_list and prefixes filter columns with table
     * aliases. It removes created_date, is_shift and, in shift mode, evt_date and shift_info from
     * selectParams, since the SQL binds those itself. Whatever remains is stored as where_sql for
     * afterSelect, and the removals must come before that final whereSql call.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        String isShift="";
        // 1.2 设置机构权限参数
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));

        // 1.3 处理查询条件
        // 1.3.2 将筛选条件的列名加上对应的表别名前缀
        //region 1.3.2 绑定 [mo.xxx] / [mtrl.xxx] / [m.xxx] 的查询变量
    // 1.3.2.1 在指定数组中的字段添加对应的表别名前缀
        String[] moCols = {"prod_code","cust_code","pt_code"};   //工单字段
        // org_code becomes mtrl.org_code; getShift later asks selectParams for the condition under
        // that prefixed name.
        String[] mtrlCols = {"prod_model","org_code"};            //物料字段
        // In the provider SQL the alias m inside temp_tpwp is mes_mo_lbwp, so pl_code filters that
        // table.
        String[] plCols = {"pl_code"};            //线体

        //[bs_mo]表的筛选条件变量
        List<String> moList = new ArrayList<>();
        Collections.addAll(moList, moCols);

        //[bs_mtrl]表的筛选条件变量
        List<String> mtrlList = new ArrayList<>();
        Collections.addAll(mtrlList, mtrlCols);
        
      //[m.]前缀的筛选条件变量
        List<String> plList = new ArrayList<>();
        Collections.addAll(plList, plCols);

        // getAnyOne rewrites one condition per column; if a column carries several conditions,
        // only that one gets the alias prefix.
        for (String cols : moList) {
            // 1.3.2.2 获取变量的【查询条件】集合
            Collection<ConditionDto> columnCode = selectParams.getConditionDto(cols);
            if (columnCode.size() > 0) {
                // 1.3.2.3 【查询变量】加上【mo.】前缀
                ConditionDto conditionDto = CoreUtils.getAnyOne(columnCode);
                conditionDto.getCondition().setColumnCode("mo." + cols);
            }
        }
        
        for (String cols : mtrlList) {
            // 1.3.2.2 获取变量的【查询条件】集合
            Collection<ConditionDto> columnCode = selectParams.getConditionDto(cols);
            if (columnCode.size() > 0) {
                // 1.3.2.3 【查询变量】加上【mtrl.】前缀
                ConditionDto conditionDto = CoreUtils.getAnyOne(columnCode);
                conditionDto.getCondition().setColumnCode("mtrl." + cols);
            }
        }
        
        for (String cols : plList) {
            // 1.3.2.2 获取变量的【查询条件】集合
            Collection<ConditionDto> columnCode = selectParams.getConditionDto(cols);
            if (columnCode.size() > 0) {
                // 1.3.2.3 【查询变量】加上【m.】前缀
                ConditionDto conditionDto = CoreUtils.getAnyOne(columnCode);
                conditionDto.getCondition().setColumnCode("m." + cols);
            }
        }
        //endregion
        // 1.3.3 添加查询参数
        //region 1.3.3 添加查询参数
        Collection<ConditionDto> createdDateDtos = selectParams.getConditionDto("created_date");
        // Conditions are taken in iteration order: the first value becomes start_date, the second
        // end_date, and any further ones are ignored.
        int i = 0;
        for (ConditionDto conditionDto : createdDateDtos) {
            if (i == 0) {
                fixedParams.setDate("start_date", (Date) conditionDto.getCondition().getValue());
            } else if (i == 1) {
                fixedParams.setDate("end_date", (Date) conditionDto.getCondition().getValue());
            }
            i++;
        }
        // Without any created_date condition, start_date and end_date both come from
        // getServerDateTime, called once for each.
        if (!createdDateDtos.isEmpty()) {
            // 删除当前条件,避免where_sql条件生成错误
            selectParams.remove(CoreUtils.getAnyOne(createdDateDtos).getGroup());
        } else {
            fixedParams.setDate("start_date", masterDaoHelper.getServerDateTime());
            fixedParams.setDate("end_date",  masterDaoHelper.getServerDateTime());
        }
        
        // Every non-empty is_shift value is written in turn, so the last one wins; only the exact
        // value y switches on shift mode below.
        Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("is_shift");
        for (ConditionDto conditionDto : conditionDtos) {
        	String value = (String) conditionDto.getCondition().getValue();
        	if(StringUtils.isNotEmpty(value)) {
        		fixedParams.setString(IS_SHIFT__,value);
        		isShift=value;
        	}
        }
        if (!conditionDtos.isEmpty()) {
            // 删除当前条件,避免where_sql条件生成错误
            selectParams.remove(CoreUtils.getAnyOne(conditionDtos).getGroup());
        }
        
        // In shift mode the evt_date day replaces the created_date range: start_date is its
        // beginning and end_date its end, both from the first evt_date condition only. These day
        // bounds later become created_date1 and created_date2 in afterSelect.
        if(isShift.equals("y")) {
            Collection<ConditionDto> evtDateDtos = selectParams.getConditionDto("evt_date");
            for (ConditionDto conditionDto : evtDateDtos) {
            	fixedParams.setDate("start_date",CoreUtils.beginOfDate((Date)conditionDto.getCondition().getValue()));
            	fixedParams.setDate("end_date",CoreUtils.endOfDate((Date)conditionDto.getCondition().getValue()));
                break;
            }
        	// getShift reads the evt_date condition and copies selectParams.getParams() into each
        	// window, so it has to run before evt_date is removed.
        	getShift(selectParams,fixedParams);
             if (!evtDateDtos.isEmpty()) {
                // 删除当前条件,避免where_sql条件生成错误
                selectParams.remove(CoreUtils.getAnyOne(evtDateDtos).getGroup());
            }
        } 
        // Rendered after all removals; afterSelect appends it inside temp_tpwp when it reruns the
        // query per shift window.
        String whereSql = selectParams.whereSql(getDatabaseType(), null);
        if (StringUtils.isNotEmpty(whereSql)) {
            fixedParams.setString("where_sql", whereSql);
        } 
        //endregion
    }
    /**
     * 获取班别
     */
    private void getShift(SelectParams selectParams, DataRow fixedParams) {
    	// Turns the shift_info text into concrete time windows on the evt_date day and stores them
    	// in fixedParams as ds_shift_dt, merged where they overlap. Only the first condition of
    	// shift_info, mtrl.org_code and evt_date is used; with no evt_date condition createdDate
    	// stays null.
    	Collection<ConditionDto> shiftInfoDto = selectParams.getConditionDto("shift_info");
    	Collection<ConditionDto> orgCodeDto = selectParams.getConditionDto("mtrl.org_code");
    	Collection<ConditionDto> createdDateDto = selectParams.getConditionDto("evt_date");
    	Date createdDate=null;
    	String str="";
    	String orgCode="";
    	DataTable table=new DataTable();
    	for (ConditionDto conditionDto : shiftInfoDto) {
    		str = (String) conditionDto.getCondition().getValue();
    		break;
        }
    	
    	for (ConditionDto conditionDto : orgCodeDto) {
    		orgCode = (String) conditionDto.getCondition().getValue();
    		break;
        }
    	
    	for (ConditionDto conditionDto : createdDateDto) {
    		createdDate = (Date) conditionDto.getCondition().getValue();
    		break;
        }
    	// shift_info is a comma-separated list of entries of the form code, space, start~end. For
    	// example, A 08:00~20:00,B 20:00~08:00 yields rows A/08:00/20:00 and B/20:00/08:00. Each
    	// entry needs a space and a tilde, otherwise shift[1] or split[1] throws
    	// ArrayIndexOutOfBoundsException, as an empty string also does.
    	String[] shiftS=str.split(",");
    	for (String  info: shiftS) {
			DataRowImpl dataRow=new DataRowImpl();
			dataRow.setString("org_code", orgCode);
			String[] shift=info.split(" ");
			dataRow.setString("shift_code", shift[0]);
			String[] split=shift[1].split("~");
			String shiftB=split[0];
			String shiftE=split[1];
			dataRow.setString("shift_b", shiftB);
			dataRow.setString("shift_e", shiftE);
			table.add(dataRow);
		}
    	//删除参数中的shift_info,避免to_where_sql转换
    	if (!shiftInfoDto.isEmpty()) {
            // 删除当前条件,避免where_sql条件生成错误
            selectParams.remove(CoreUtils.getAnyOne(shiftInfoDto).getGroup());
        }
    	/*** 班别查询语句 ***/
        String getDsShiftDt = "select s.shift_code,s.shift_name ,d.shift_b ,d.shift_e \n" +
                                "from bs_shift_dt d \n" +
                                "left join bs_shift s on s.org_code =d.org_code and s.shift_code =d.shift_code\n" +
                                "where d.org_code =:org_code and d.shift_code =:shift_code and d.shift_b =:shift_b and d.shift_e=:shift_e";
        // Each parsed entry must match a bs_shift_dt row exactly on organization, code, start and
        // end; entries without a match add nothing, and shift_name comes from the bs_shift join.
        DataTable dsShiftDt=new DataTable();
        for(DataRow drow:table.getRows()) {
        	DataTable select = masterDaoHelper.select(getDsShiftDt,drow);
        	dsShiftDt.mergeDataTable(select);
        }
        // For each matched shift, builds the window on the evt_date day as text in yyyy-MM-dd
        // HH:mm form and parses it into start_date and end_date; shift_b and shift_e are read as
        // hour:minute.
        for(DataRow drow:dsShiftDt.getRows()) {
        	/**
             * 生成日期字符串
             */
            String date = formathelper.formatDate(createdDate);
            String shiftB = drow.getString("shift_b");
            String shiftE = drow.getString("shift_e");
            String []splitB=shiftB.split(":");
            String []splitE=shiftE.split(":");
            
            //判断时间大小（开始时间晚于结束时间则跨天）
            boolean judge=false;
            // A shift crosses midnight when its start is later than its end, compared by hour and
            // then by minute: 20:00~08:00 gives 20 > 8, so it crosses, while 08:00~08:00 is equal
            // and does not, giving an empty window.
            if(Integer.parseInt(splitB[0])>Integer.parseInt(splitE[0])) {
            	judge=true;
            }else if(Integer.parseInt(splitB[0])==Integer.parseInt(splitE[0])) {
            	 if(Integer.parseInt(splitB[1])>Integer.parseInt(splitE[1])){
            		 judge=true;
            	 }
            }
            String startDate=date+" "+drow.getString("shift_b");
            String endDate=date+" "+drow.getString("shift_e");
            // For a crossing shift only the end moves to the next day: on day D, 20:00~08:00
            // becomes D 20:00 to D+1 08:00.
            if(judge) {
            	try {
            		endDate=DateTimeUtils.format(DateTimeUtils.addDays(DateTimeUtils.parseDate(date, "yyyy-MM-dd"), 1), "yyyy-MM-dd")+" "+drow.getString("shift_e");
    			} catch (ParseException e) {
    				  throw new SystemException(e.getMessage(), e);
    			}
            }
            
            drow.setString("date_time", date);
            //解析班别的开始时间和结束时间
        	try {
        		drow.setDate("start_date", DateTimeUtils.parseDate(startDate, "yyyy-MM-dd HH:mm"));
                drow.setDate("end_date", DateTimeUtils.parseDate(endDate, "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				throw new SystemException(e.getMessage(), e);
			}
        	
        	// The window row also carries every select param and org_power_list, because
        	// afterSelect passes the whole row as the parameter set of its per-window query.
        	drow.addAll(selectParams.getParams());
        	drow.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        }
        
        DataTable dsMergeShiftDt=new DataTable();
        

		/* 根据开始时间排序 */
		List<DataRowImpl> dsShiftDts = dsShiftDt.stream()
				.sorted(Comparator.comparing((DataRowImpl o) -> o.getDate("start_date")))
				.collect(Collectors.toList());
        // Set before merging, so an empty lookup still leaves a table here for afterSelect to
        // iterate.
        fixedParams.setObject("ds_shift_dt", dsShiftDt);
        // 判断合并重叠时间
        if(dsShiftDts.size()>0) {
			dsMergeShiftDt.add(dsShiftDts.get(0));
			// Windows are merged in start order against the last kept window. Take A 08:00–20:00
			// and B 20:00–08:00 next day: the last end, 20:00, is both at or after B's start and
			// at or before B's end, so one window A,B from 08:00 to 08:00 next day results.
			// Touching windows merge because the checks are inclusive.
			for (int i = 1; i < dsShiftDts.size(); i++) {
				// judge1 means a gap before the next window, judge2 that the last window already
				// reaches the next one's end, and judge3 that the next window overlaps and runs
				// past it. judge3 is tested first, so equal ends take that branch, leaving
				// end_date unchanged. Together the three cover every case, so each later window is
				// merged, absorbed or appended.
				boolean judge1 = DateTimeUtils.less(dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getDate("end_date"),
						dsShiftDts.get(i).getDate("start_date"));
				boolean judge2 = DateTimeUtils.greaterEqual(dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getDate("end_date"),
						dsShiftDts.get(i).getDate("end_date"));
				boolean judge3 = DateTimeUtils.greaterEqual(dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getDate("end_date"),
						dsShiftDts.get(i).getDate("start_date"))
						&& DateTimeUtils.lessEqual(
								dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getDate("end_date"),
								dsShiftDts.get(i).getDate("end_date"));
	
	            // 合并重叠时间
				if (judge3) {
					//更新末项班别代码,班别名称,结束时间
					dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).setString("shift_code",
							dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getString("shift_code") + ","
									+ dsShiftDts.get(i).getString("shift_code"));
					dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).setString("shift_name",
							dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getString("shift_name") + "," + dsShiftDts.get(i).getString("shift_name"));
					// Only end_date grows; the merged window keeps the first window's start_date
					// and date_time.
					dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).setDate("end_date",
							dsShiftDts.get(i).getDate("end_date"));
	
				} else if (judge2) {
					//时间包含班别代码,班别名称拼接
					dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).setString("shift_code",
							dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getString("shift_code") + ","
									+ dsShiftDts.get(i).getString("shift_code"));
					dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).setString("shift_name",
							dsMergeShiftDt.get(dsMergeShiftDt.size() - 1).getString("shift_name") + "," + dsShiftDts.get(i).getString("shift_name"));
	
				} else if (judge1) {
					// A gap starts a new window that later windows are compared against.
					dsMergeShiftDt.add(dsShiftDts.get(i));
				}
			}
			// The merged list replaces the unmerged table set above.
			fixedParams.setObject("ds_shift_dt", dsMergeShiftDt);
        }
    }
	/**
	 * Finishes main-list queries. It produces the raw rows, rerun per shift window in shift mode
	 * or stamped with the fixed range otherwise. It then derives cl_time, fpy, dosages and
	 * point-location figures, reduces the rows to one per organization and order, sorts them, and
	 * reports everything as one page.
	 */
	@Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // 2.1 非主列表查询，返回
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        // The fixed bounds from beforeSelect: the created_date range in plain mode, or the whole
        // evt_date day in shift mode; every order's point-location count uses them as
        // created_date1 and created_date2.
        Object createdDate1 =fixedParams.getDate("start_date");
        Object createdDate2 =fixedParams.getDate("end_date");
        // The SQL repeats the provider's text, but the remaining filters are taken from where_sql,
        // which beforeSelect rendered after its removals.
        if("y".equals(fixedParams.getString(IS_SHIFT__))) {
        	StringBuilder stringBuilder = new StringBuilder(
                    "with temp_tpwp as (\n" +
                    "select m.*,mo.prod_code ,mo.cust_code ,mtrl.prod_model \n" +
                    "from mes_mo_lbwp m \n" +
                    "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n" +
                    "left join bs_mo_tpwp tp on tp.mo_tpwp_id =m.mo_tpwp_id and tp.mo_code =m.mo_code\n" +
                    "left join bs_mtrl mtrl on mtrl.org_code =mo.org_code and mtrl.mtrl_code =mo.prod_code \n" +
                    "where 1=1 and m.wp_flow_stat =1 and m.wp_rs !=99 and tp.is_ngdeal_wp = N'n' \n" +
                    "and m.is_lbwp_copy !=N'y'\n" +
                    "and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id  )\n" +
                    "and case when m.is_tf_lb is null or m.is_tf_lb=N'' then N'n' else m.is_tf_lb end =N'n' \n" +
                    "and m.created_date between :start_date and :end_date \n" +
                    "and mtrl.org_code in (:org_power_list)\n");
		                if (fixedParams.existsAndNotEmpty("where_sql")) {
		                	stringBuilder.append("and ").append(fixedParams.getString("where_sql"));
		                 	stringBuilder.append("\n");
		                }
		                
	            stringBuilder.append("),\n" +
	               		"temp_fwp as(\n" +
	               		"select * from ( \n" +
	               		"select b.mo_tpwp_id,b.org_code ,b.mo_code, seq, \n" +
	               		"row_number() over(partition by b.org_code ,b.mo_code order by seq) rn \n" +
	               		"from bs_mo_tpwp b  \n" +
	               		"inner join (select distinct org_code,mo_code from temp_tpwp ) mo on mo.org_code =b.org_code and mo.mo_code = b.mo_code  \n" +
	               		"where b.is_ngdeal_wp = N'n' and b.is_clct_wp = N'y'  and b.is_bat_qc = N'n' \n" +
	                    "and b.is_rnd_wp_type = 1  order by b.seq ) g \n" +
	               		"where rn = 1\n" +
	               		"),\n" +
	               		"temp_ng as(\n" +
	               		"select sum(c.ng_qty) ng_qty, c.mo_code,c.org_code  from \n" +
	               		"(select  min(a.lb_qty) as ng_qty , a.mo_code,a.org_code  from temp_tpwp a\n" +
	               		"where a.wp_rs in (0,2) and a.ng_judge_type != 2 \n" +
	               		"group by org_code,mo_code,lb_code ) c  group  by c.mo_code,c.org_code  \n" +
	               		"),\n" +
	               		"temp_inp as(\n" +
	               		"select sum(a.lb_qty) inp_qty, a.org_code,a.mo_code from temp_tpwp a \n" +
	               		"inner join temp_fwp f on f.org_code = a.org_code and f.mo_code=a.mo_code and a.mo_tpwp_id = f.mo_tpwp_id\n" +
	               		"where 1=1  and case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end = N'n'  \n" +
	               		"group by a.org_code,a.mo_code \n" +
	               		"),\n" +
	               		"temp_rlb as(\n" +
	               		"select org_code,mo_code, lb_code, min(lb_qty)lb_qty, min(wp_rs)wp_rs\n" +
	               		"from temp_tpwp a \n" +
	               		"where a.is_tf_lb = N'n' and a.ng_judge_type != 2 \n" +
	               		"group by org_code,mo_code, lb_code\n" +
	               		"),\n" +
	               		"temp_fpy as(\n" +
	               		"select org_code,mo_code,sum(lb_qty)lb_qty from temp_rlb where wp_rs =1 group by org_code,mo_code\n" +
	               		"),\n" +
	               		"temp_qty as(\n" +
	               		"select distinct m.org_code,m.mo_code,\n" +
	               		"case when ng.ng_qty is null then 0 else ng.ng_qty end ng_qty,\n" +
	               		"case when ip.inp_qty is null then 0 else ip.inp_qty end inp_qty,\n" +
	               		"case when fp.lb_qty is null then 0 else fp.lb_qty end fpy_qty \n" +
	               		"from temp_tpwp m\n" +
	               		"left join temp_ng ng on ng.org_code=m.org_code and ng.mo_code=m.mo_code\n" +
	               		"left join temp_inp ip on ip.org_code=m.org_code and ip.mo_code=m.mo_code\n" +
	               		"left join temp_fpy fp on fp.org_code=m.org_code and fp.mo_code=m.mo_code\n" +
	               		")\n" +
	               		"select mo.*,pt.pt_name,\n" +
	               		"q.ng_qty mes_ng_qty, \n" +
	               		"q.inp_qty mes_inp_qty, \n" +
	               		"q.fpy_qty mes_fpy_qty, \n" +
	               		"pl.pl_code ,pl.pl_name ,prod.mtrl_name prod_name,prod.mtrl_desc bs_prod_desc,prod.prod_model ,prod.std_warn_fpy ,\n" +
	               		"cs.cust_name ,m.tb_date,m.fw_bdate ,smt.t_qty_type,ms.std_png_rate,\n" +
	               		"r.org_name ,vcn.created_name,vun.updated_name\n" +
	               		"from temp_qty q\n" +
	               		"inner join bs_mo mo on mo.org_code =q.org_code and mo.mo_code =q.mo_code \n" +
	               		"inner join bs_mo_prog m on m.org_code=mo.org_code and m.mo_code=mo.mo_code  \n" +
	               		"left join bs_mo_smt smt on smt.org_code =q.org_code and smt.mo_code =q.mo_code\n" +
	               		"left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
	               		"left join bs_mtrl_smt ms on ms.org_code =mo.org_code and ms.mtrl_code =mo.prod_code \n" +
	               		"left join bs_cust cs on cs.cust_code =mo.cust_code \n" +
	               		"left join bs_mo_sched sch on sch.org_code=m.org_code and sch.mo_code=m.mo_code \n" +
	               		"left join bs_pl pl on pl.org_code =sch.org_code and pl.pl_code =sch.pl_code \n" +
	               		"left join ims_org r on r.org_code =mo.org_code \n" +
	               		"left join bs_pt pt on pt.org_code =mo.org_code and pt.pt_code =mo.pt_code \n" +
	               		"left join vi_created_name vcn on vcn.user_code = mo.created_by \n" +
	               		"left join vi_updated_name vun on vun.user_code = mo.updated_by\n");
	            
	            // Rows from the base query are discarded, and the result is rebuilt from the
	            // windows in ds_shift_dt, each query taking its window row, with the start_date
	            // and end_date set in getShift, as parameters.
	            DataTable dsShiftDt = (DataTable)fixedParams.getObject("ds_shift_dt");
	            dataTable.clearRows();
	            for( DataRow drow : dsShiftDt.getRows())
	            {

		            DataTable select=masterDaoHelper.select(stringBuilder.toString(), drow);
		            for (DataRow drow1 : select.getRows())
		            {
		            	// Each result row is stamped with its window, so an order active in two
		            	// windows yields two rows until the grouping below.
		            	drow1.setString("date_time",drow.getString("date_time"));
		            	drow1.setString("shift_code",drow.getString("shift_code"));
		            	drow1.setString("shift_name",drow.getString("shift_name"));
		            	drow1.setDate("start_date",drow.getDate("start_date"));
		            	drow1.setDate("end_date",drow.getDate("end_date"));
		            }
		            dataTable.mergeDataTable(select);
	            }
        }else {
        	//非班别查询
            for(DataRow drow:dataTable.getRows()) {
            	/**
                 * 生成日期字符串
                 */
            	 
                drow.setString("date_time", formathelper.formatDate(fixedParams.getDate("start_date")));
                // Plain mode gives every row the same fixed range and no shift, so all rows share
                // one date_time formatted from start_date.
                drow.setNull("shift_code");
                drow.setNull("shift_name");
                drow.setDate("start_date",fixedParams.getDate("start_date"));
                drow.setDate("end_date",fixedParams.getDate("end_date"));
            }
       }
        
        //2.1 遍历查询数据
        for(DataRow drow:dataTable.getRows()) {
        	// 2.2 计算交换时间 Start
            if (drow.existsAndIsNull("tb_date")) {
                // 2.2.1 开工时间为空，设为0
                drow.setNumeric("cl_time", BigDecimal.ZERO);
            } else {
                // 2.2.2 完工时间
                Date fwBdate = masterDaoHelper.getServerDateTime();
                // 2.2.3 若完工时间非空，则取完工时间
                if (drow.existsAndNotEmpty("fw_bdate")) {
                    fwBdate = drow.getDate("fw_bdate");
                }
                // 2.2.4 开工时间
                Date tbDate = drow.getDate("tb_date");
                // 2.2.5 换算时间差
                long clTime = fwBdate.getTime() - tbDate.getTime();
                // cl_time is in milliseconds from tb_date to fw_bdate, or to the current server
                // time while fw_bdate is empty; a start at 08:00 and end at 09:30 gives 5400000.
                drow.setNumeric("cl_time", new BigDecimal(clTime));
            }
            // 2.2.6 合格率
            BigDecimal fpy = NumberUtils.subtract(drow.getNumeric("mes_inp_qty"), drow.getNumeric("mes_ng_qty"));
            // 合格数量 <= 0
            if (NumberUtils.lessEqual(fpy, 0)) {
                // 合格率取合格数量
                drow.setNumeric("fpy", fpy);
            } else {
                // 100 * 合格数量
                fpy = NumberUtils.multiply(fpy, 100);
                // 合格率保留2位数
                fpy = NumberUtils.divide(fpy, drow.getNumeric("mes_inp_qty"), 2, RoundingMode.UP);
                // Pass rate is 100 × (inp − ng) / inp to 2 decimals, rounded up: inp 3 and ng 1
                // give 200/3 = 66.67. A non-positive difference is stored as it is, so inp 5 and
                // ng 7 give −2, and inp 0 never reaches the division.
                drow.setNumeric("fpy", fpy);
            }
        }
        // 2.3 获取用料数量
        // 2.3.1 定义SQL
        String getDosage = "select sum(l.dosage) dosage \n" +
                "from bs_mn_mtrl l \n" +
                "left join bs_mo mo on mo.org_code =l.org_code and mo.mo_code =l.mn_code \n" +
                "where 1=1\n" +
                "and mo.org_code =:org_code and mo.mo_code =:mo_code \n" +
                "and l.is_main = N'y'  and l.mn_src_type = 2 \n" +
                "and l.created_date >= mo.created_date \n";    // SMT用料

        // 2.4 获取点胶离散
        // 2.4.1 定义SQL
        String getNgPointCut = "select count(distinct(mmlp.spl_point_loc)) as ng_point_cut \n" +
                "from mes_mo_lbwp_rp mmlp \n" +
                "inner join mes_mo_lbwp lbwp on lbwp.lbwp_id =mmlp .lbwp_id \n" +
                "where 1=1\n" +
                "and lbwp.created_date between :created_date1 and :created_date2\n" +
                "and lbwp.org_code =:org_code and lbwp.mo_code =:mo_code \n" +
                "and mmlp.spl_point_loc is not null \n";  // 检验项点

        // 2.5 归拢工单数据
        // 2.5.1 按照组织代码、工单编码进行分组
        Map<String, List<DataRowImpl>> groupedRows = dataTable.stream()
                .collect(Collectors.groupingBy(item -> BsUtils.getKey(item, "org_code", "mo_code")));
        
        // 2.5.2 定义list映射合并的数据
        List<DataRowImpl> list = new ArrayList<>();
        // 2.5.3 循环分组数据
        for (String key : groupedRows.keySet()) {
            // 2.5.3.1 获取该组数组
            List<DataRowImpl> dataRows = groupedRows.get(key);
            // 2.5.3.2 获取该组首行数据
            DataRowImpl row = dataRows.get(0);
            // 2.5.3.3 获取该组中所有交换时间并累加
            BigDecimal clTime = dataRows.stream()
                    .map(item -> item.getNumeric("cl_time"))    // 映射交换时间集合
                    .reduce(BigDecimal.ZERO, BigDecimal::add);  // 数据累加
            // 2.5.3.4 交换时间换算成分钟
            clTime = NumberUtils.divide(clTime, 60000);
            // The group's summed milliseconds are divided by 60000: rows of 90000 and 30000 give
            // 120000, which is 2 minutes. All other fields come from the group's first row.
            row.setNumeric("cl_time", clTime);  // 回写到查询器中
            // 2.5.3.5 将首行数据添加到list中
            
            list.add(row);
            // Set on the row before the two selectOne calls below, which use the row itself for
            // :org_code, :mo_code, :created_date1 and :created_date2.
            row.setObject("created_date1", createdDate1);   
            row.setObject("created_date2", createdDate2);   
            
            // 2.6 判断当前工单是否SMT工单
            if (row.existsAndNotNull("t_qty_type")) {
                // 2.6.1 SMT工单
                // 2.6.2 获取用料数量
                DataRow dosage = masterDaoHelper.selectOne(getDosage, row);
                // A non-null t_qty_type from the bs_mo_smt join marks an SMT order. dosages is
                // mes_inp_qty times the summed dosage of main materials with mn_src_type 2 created
                // no earlier than the order, so dosage 2 and input 500 give 1000. A zero sum
                // stores 0.
                if (NumberUtils.equal(dosage.getNumeric("dosage"), 0)){   // 判断用量是否为0
                    row.setNumeric("dosages", BigDecimal.ZERO); // 未维护用量，回写为0
                }else{
                    // 回写计算结果 = 投入数量 * 用量
                    row.setNumeric("dosages", NumberUtils.multiply(dosage.getNumeric("dosage"), row.getNumeric("mes_inp_qty")));
                }
                // 定义含胶检验点
                DataRow ngPointCut = masterDaoHelper.selectOne(getNgPointCut, row);     // 检验点离散
                // Counts the distinct spl_point_loc values recorded on this order's label steps
                // created between created_date1 and created_date2.
                row.setNumeric("point_loc_bad_qty", ngPointCut.getNumeric("ng_point_cut")); // 含胶检验点个数

                // point_loc_fra_def is count × 1000000 / dosages, to 2 decimals rounded up,
                // dividing by 1 when dosages is 0: 3 points over 4000 give 750.00, and over 0 give
                // 3000000.00.
                BigDecimal pointLocFraDef = NumberUtils.multiply(ngPointCut.getNumeric("ng_point_cut"), 1000000);    // 含胶离散 = 含胶个数 * 1000000 / 用量
                pointLocFraDef = NumberUtils.divide
                        (pointLocFraDef, (NumberUtils.equal(row.getNumeric("dosages"), 0) ? BigDecimal.ONE : row.getNumeric("dosages")), 2, RoundingMode.UP);
                
                
                row.setNumeric("point_loc_fra_def", pointLocFraDef);
            }else{
                // 2.6.3 非SMT工单
                row.setNumeric("dosages", BigDecimal.ZERO);         // 用量为0
                row.setNumeric("point_loc_bad_qty", BigDecimal.ZERO);   // 含胶检验点为0
                row.setNumeric("point_loc_fra_def", BigDecimal.ZERO);   // 含胶离散为0
            }
            
        }
        
        //3.排序
        dataTable.clearRows();
        // The table now holds one row per organization and order; the grouping map's key order
        // carries no meaning, hence the sort that follows.
        dataTable.addRows(list);
    		// Rows are ordered by shift_code descending, then by start_date descending.
    		list = dataTable.stream()
    				.sorted(	
    					Comparator.comparing((DataRow sortRow) -> sortRow.getString("shift_code"), Comparator.reverseOrder())
    					.thenComparing((DataRow sortRow) -> sortRow.getDate("start_date"), Comparator.reverseOrder()))
	                .collect(Collectors.toList());
        dataTable.clearRows();
        dataTable.addRows(list);
        //4.分页信息
        dataTable.setTotalSize(dataTable.size());
        // Total and page size both equal the row count, so the whole result comes back as a single
        // page.
        dataTable.setPageSize(dataTable.size());
        
    }

}
