/*
 * Builds the data for a production line board about one manufacturing order (MO).
 * getGoIntoOperationInfo checks org_code and mo_code, then calls a chain of fill methods; each
 * runs SQL through masterDaoHelper and writes one key into the shared Params result. The
 * personnel, mold/fixture, material and exception sections share a pattern: a done/total pair read
 * with selectOne, a text of both numbers, and a ratio whose zero denominator is replaced by one.
 * The two hourly sections bind thirteen boundaries, t1 to t13, one hour apart, counting back from
 * the rounded server time, and group rows by the hour they end in. The other public methods return
 * detail lists for the same board: MOs visible to the user, other MOs on the same line, and
 * per-process post, mold and material lists.
 */
package com.renvevex.ims.common.service.mas;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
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
 * All database access goes through masterDaoHelper, and validation goes through checkHelper. Both
 * are inherited from BaseService, as are requestHelper, authorityHelper and messageHelper.
 */
public class MasLineBoardService extends BaseService {

    /**
     * Only getEfficiency uses this field, to fetch calendar data for the MO's production line.
     */
    @Autowired
    private BsService bsService;

    /**
     * Validates the parameters, that the org exists, and that the MO is in status 2 or 3, then
     * fills result with one key per section: mo_info, bs_mo_prog, init_defe_rate, prod_effi,
     * pers_veri, mold_and_fixt_veri, mtrl_veri, exce_veri, pfd, mo_wp, other_mo, dftv_proj,
     * dftv_point and qual_tren. getBsMo's query only matches an MO whose phase has phase_type 5;
     * for any other MO mo_info is null.
     */
    public DataRow getGoIntoOperationInfo(DataRow actualParams, Params result) {

        // Both keys must be present before any query runs. Every fill method below binds :org_code
        // and :mo_code straight from actualParams.
        checkHelper.checkParams(actualParams, new String[]{"org_code", "mo_code"}, 3);

        // The org is checked before the MO, so an unknown org is caught first.
        checkHelper.checkData("ims_org", actualParams, 1);

        // The returned bs_mo row is used only for the status check that follows.
        DataRow mo = checkHelper.checkData("bs_mo", actualParams, 1);
        // Only MO statuses 2 and 3 pass. These are the same two values that the board queries
        // filter a.mo_stat on.
        checkHelper.checkStat(mo, "mo_code", "mo_stat", new int[]{2,3});

        // None of these calls reads result, so each section depends only on actualParams and the
        // database. Each call overwrites only its own key.
        getBsMo(result, actualParams);
        getBsMoProg(result, actualParams);
        getBsMoProgWp(result, actualParams);
        getEfficiency(result, actualParams);

        getBsMoMnPost(result, actualParams);

        getBsMoMnMtool(result, actualParams);

        getBsMoMtrlloc(result, actualParams);

        getBsExceHandle(result, actualParams);

        getLineMap(result, actualParams);

        getMesMoLbwp(result, actualParams);

        getOtherMo(result, actualParams);

        getNgItemName(result, actualParams);

        getSplPointLoc(result, actualParams);

        getDsLbwp(result, actualParams);

        // The same Params object that was passed in is returned, now filled with all the section
        // keys.
        return result;
    }



    /**
     * Runs the same other-MO query as getOtherMo but keeps only the first row, which is the MO
     * with the earliest pbdate. Its numbers are left unformatted.
     */
    public DataRow getOtherPlMo(DataRow actualParams) {

        // mo_code is bound three times: once to exclude the MO itself, and twice in the exists
        // clauses that find the lines it is scheduled on.
        checkHelper.checkParams(actualParams, new String[]{"mo_code", "org_code"}, 3);

        // temp_mo sums bs_mo_prog.t_qty per MO, counting a missing row as 0. The exists clause
        // keeps only MOs scheduled on a pl_code that the given MO is also scheduled on. p_rate is
        // t_qty/p_qty*100; for example, 30 of 120 gives 25.
        final String sql = "with temp_mo as (\n" +
                "\tselect a.org_code,a.mo_code,sum(case when c.t_qty is null then 0 else c.t_qty end) t_qty\n" +
                "\t from bs_mo a \n" +
                "\t left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "\t left join bs_mo_prog c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
                "\t where a.mo_stat in (2,3) \n" +
                "\t and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n" +
                "\t and a.org_code=:org_code and a.mo_code<>:mo_code\n" +
                "\t group by a.org_code,a.mo_code\n" +
                ")\n" +
                "select a.global_id, b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "a.p_qty,e.t_qty,e.t_qty/a.p_qty*100 as p_rate,a.phase_code,b.pbdate,b.pedate,a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,bs_cust.cust_name  \n" +
                "from bs_mo a \n" +
                "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n" +
                "left join temp_mo e on a.org_code=e.org_code and a.mo_code=e.mo_code \n" +
                "left join bs_cust on bs_cust.cust_code=a.cust_code \n" +
                "where c.phase_type=5 and a.mo_stat in (2,3) \n" +
                "and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n" +
                "and a.org_code=:org_code and a.mo_code<>:mo_code\n" +
                "order by b.pbdate\n";

        DataTable select = masterDaoHelper.select(sql, actualParams);

        // No other MO in status 2 or 3 with phase type 5 shares a line with this MO.
        if (select.isEmpty()) return null;

        DataRow subData = select.get(0);
        return subData;
    }

    /**
     * Checks that the MO exists and is in status 2 or 3, then returns one detail row that joins
     * schedule, phase, transfer, product, customer and user-name data.
     */
    public DataRow checkMoStat(DataRow arg) {


        // The check values 3L here and 9l below are passed through as they stand.
        checkHelper.checkParams(arg,new String[]{"mo_code", "org_code"},3L);
        DataRow mo = checkHelper.checkData("bs_mo", arg, 9l);
        checkHelper.checkStat(mo, "mo_code", "mo_stat", new int[] { 2, 3 });

        // this_tqty and this_scrapqty are constant 0 columns. Join b is the active transfer
        // (tf_stat=1) out of this MO, and mt/mmt describe that transfer's target MO. Join c is an
        // active transfer into this MO, which supplies parent_mo_code. k sums t_qty over all of
        // the MO's progress rows. The where clause also requires is_prochk 'y', cal_res_type 1,
        // phase type 5 and is_cancel 'n'.
        String sql3 = "select 0 this_tqty, 0 this_scrapqty ,a.*,g.pl_code,f.pl_name,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "e.cust_name,case when k.t_qty is null then 0 else k.t_qty end t_qty,d.munit,b.tf_mo_stat,\n" +
                "b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,g.pbdate, g.pedate,\n" +
                "j.phase_name,h.pt_name,c.mo_code parent_mo_code,io.org_name,vi_updated_name.updated_name,\n" +
                "b.mtool_tf_type,b.post_tf_type,mmt.prod_code as prod_code_t, mmt.prod_name as prod_name_t,\n" +
                "mmt.prod_desc as prod_desc_t,mt.phase_code as phase_code_t,\n" +
                "vi_created_name.created_name,tp.tp_name ,b.pl_code_t,mt.pt_code pt_code_t\n" +
                "from bs_mo a\n" +
                "inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "inner join bs_phase j on a.phase_code=j.phase_code and j.org_code  = a.org_code \n" +
                "left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n" +
                "left join bs_mo mt on mt.org_code = b.org_code and mt.mo_code = b.mo_code_t  \n" +
                "left join vi_bs_prod mmt on mmt.org_code = mt.org_code and mmt.prod_code = mt.prod_code \n" +
                "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n" +
                "left join bs_cust e on a.cust_code=e.cust_code \n" +
                "left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n" +
                "left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join ims_org io on io.org_code = a.org_code  \n" +
                "left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code\n" +
                "left join (select org_code,mo_code,sum(t_qty) t_qty from bs_mo_prog where\n" +
                " 1=1 group by org_code,mo_code) k on a.org_code=k.org_code \n" +
                "and a.mo_code=k.mo_code  \n" +
                "where  a.is_prochk='y' and a.cal_res_type=1 and j.phase_type = 5 \n" +
                "and a.is_cancel='n' and a.mo_code=:mo_code and a.org_code =:org_code\n";

        // Because bs_mo_sched and bs_phase are inner joins, an MO with no schedule or phase row
        // does not match.
        DataRow first = masterDaoHelper.selectOne(sql3, arg);

        return first;
    }

    /**
     * Lists phase-type-5 MOs in status 2 or 3 within the orgs the current user may select. Results
     * are limited to the user's lines when the user has any line-power rows.
     */
    public DataTable getMoList() {
        // params is shared by both queries. org_power_list binds the org filter in each, and the
        // other three keys bind only the pl_code lookup.
        DataRow params = DataRowImpl.create();
        params.setInt("ref_obj_type",1);
        params.setString("is_valid","y");
        params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
        params.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        String getPlCode = "select pl_code from bs_pl_power\n" +
                "where org_code in(:org_power_list)\n" +
                "and ref_obj_type=:ref_obj_type\n" +
                "and ref_obj_code=:ref_obj_code\n" +
                "and is_valid=:is_valid";
        // Gets the pl_code values granted to the current user (ref_obj_type 1) that are marked
        // valid.
        DataTable plTable = masterDaoHelper.select(getPlCode, params);
        StringBuilder sql = new StringBuilder();
        sql.append("select a.global_id,b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "a.p_qty,a.phase_code,b.pbdate,b.pedate,(select max(x.tb_date) from bs_mo_prog x where x.org_code=a.org_code and x.mo_code=a.mo_code) tb_date,\n" +
                "a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code \n" +
                "from bs_mo a \n" +
                "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n" +
                "where c.phase_type=5 and a.mo_stat in (2,3) \n" +
                "and a.org_code in(:org_power_list) \n");
        // When the user has no valid pl_code grants, no line filter is appended, so MOs on every
        // line of the permitted orgs are returned.
        if(plTable.isNotEmpty()){
            // The rows from the pl_code query are passed as the list for the IN clause.
            params.setObject("pl_code_list",plTable.getRows());
            sql.append("and b.pl_code in (:pl_code_list) \n");
        }
        // Sorting by planned begin date means MOs with no schedule row (null pbdate) land wherever
        // the database places nulls.
        sql.append("order by b.pbdate");
        return masterDaoHelper.select(sql.toString(), params);
    }

    /**
     * Fills qual_tren with twelve hourly defect totals for the MO. Each row has time_str (the
     * hour's start) and ng_qtys, ordered from the oldest hour to the newest.
     */
    public void getDsLbwp(Params result, DataRow actualParams) {
        DataRow arg = DataRowImpl.create();
        // Database server time is used rather than JVM time, so the windows line up with the
        // timestamps stored in mes_mo_lbwp.
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        Date roundUpHour = BsUtils.roundUpHour(serverDateTime);

        // 实例化一个包含时间信息的DataRow
        DataRow timeKey = DataRowImpl.create();

        // t1 is the upper boundary of the newest hour.
        arg.setDate("t1",roundUpHour);
        // num tracks the parameter name: pass i writes t(i+1), so after the loop t2..t13 exist. If
        // t1 is 15:00, t2 is 14:00 and t13 is 03:00.
        int num = 1;

        // 生成最近12个小时的时间参数
        for (int i = 1; i < 13; i++) {
            num++;
            arg.setDate("t"+num,BsUtils.afterDateOfHour(roundUpHour,BigDecimal.valueOf(-i)));
            // timeKey entry i holds the same date as t(i+1), which is the start of bucket i.
            // Bucket 1 therefore starts at 14:00 when t1 is 15:00.
            timeKey.setDate(i+"",BsUtils.afterDateOfHour(roundUpHour,BigDecimal.valueOf(-i)));
        }

        arg.setString("org_code",actualParams.getString("org_code"));
        arg.setString("mo_code",actualParams.getString("mo_code"));

        // 构建SQL查询
        String sql = "select aa.mo_code,aa.time_key,sum(aa.lb_qty) ng_qtys from\n" +
                "(\n" +
                "select a.mo_code,\n" +
                "case \n" +
                "when a.lbwp_pedate>=:t2 and a.lbwp_pedate<:t1 then 1 \n" +
                "when a.lbwp_pedate>=:t3 and a.lbwp_pedate<:t2 then 2 \n" +
                "when a.lbwp_pedate>=:t4 and a.lbwp_pedate<:t3 then 3 \n" +
                "when a.lbwp_pedate>=:t5 and a.lbwp_pedate<:t4 then 4 \n" +
                "when a.lbwp_pedate>=:t6 and a.lbwp_pedate<:t5 then 5 \n" +
                "when a.lbwp_pedate>=:t7 and a.lbwp_pedate<:t6 then 6 \n" +
                "when a.lbwp_pedate>=:t8 and a.lbwp_pedate<:t7 then 7 \n" +
                "when a.lbwp_pedate>=:t9 and a.lbwp_pedate<:t8 then 8 \n" +
                "when a.lbwp_pedate>=:t10 and a.lbwp_pedate<:t9 then 9 \n" +
                "when a.lbwp_pedate>=:t11 and a.lbwp_pedate<:t10 then 10 \n" +
                "when a.lbwp_pedate>=:t12 and a.lbwp_pedate<:t11 then 11 \n" +
                "when a.lbwp_pedate>=:t13 and a.lbwp_pedate<:t12 then 12 \n" +
                "end as time_key,\n" +
                "a.lb_qty\n" +
                "from mes_mo_lbwp a \n" +
                "where a.wp_rs in(0,2)\n" +
                "and a.wp_flow_stat =1\n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "and a.created_date>=:t13 and a.created_date<=:t1\n" +
                "and  case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end =N'n' \n" +
                ") aa\n" +
                "group by aa.mo_code,aa.time_key \n";

        // Grouping by mo_code and time_key for a single mo_code gives at most one row per bucket.
        DataTable dsLbwp = masterDaoHelper.select(sql, arg);

        DataTable dtTable = new DataTable();
        // Reset for every hour. It records whether a query row matched the current bucket, so that
        // the hour is not filled twice.
        Boolean haslbwp = false;

        // Exactly one row is added per bucket i, either a matched one or a zero-filled one, so the
        // table ends with 12 rows in bucket order (newest hour first).
        for (int i = 1; i < 13; i++) {
            haslbwp = false;
            // A fresh row is made for each hour, so values from an earlier hour never carry over.
            DataRowImpl dataRow1 = new DataRowImpl();
            for (DataRow lbwpRow : dsLbwp.getRows()) {
                if (i == lbwpRow.getInt("time_key")) {
                    // 如果dt表格为空，则直接添加
                    if (dtTable.isEmpty()) {
                        // time_str is only the start hour of the bucket, for example "14:00" for
                        // bucket 1 when t1 is 15:00.
                        dataRow1.setString("time_str",getHour(timeKey.getDate(""+i)));
                        dataRow1.setNumeric("ng_qtys",lbwpRow.getNumeric("ng_qtys"));
                        dtTable.add(dataRow1);
                        haslbwp = true;
                    } else {
                        // 如果dt表格不为空，则需要遍历查找是否存在相同的小时
                        int count = 0;
                        // Looks for a row that already has this hour's label. dataRow1 is filled
                        // only when none is found, but it is added either way.
                        for (DataRow dtRow : dtTable.getRows()) {
                            if (dtRow.getString("time_str").equals(getHour(timeKey.getDate(""+i)))) {
                                count++;
                                break;
                            }
                        }
                        if (count == 0) {
                            dataRow1.setString("time_str",getHour(timeKey.getDate(""+i)));
                            dataRow1.setNumeric("ng_qtys",lbwpRow.getNumeric("ng_qtys"));
                        }

                        dtTable.add(dataRow1);
                        haslbwp = true;
                        // Stops scanning query rows once this hour has been handled.
                        break;
                    }
                }
            }

            // An hour with no defects still gets a row with ng_qtys 0, so the chart always has
            // twelve points.
            if (!haslbwp) {
                DataRowImpl dataRow2 = new DataRowImpl();
                dataRow2.setString("time_str",getHour(timeKey.getDate(""+i)));
                dataRow2.setNumeric("ng_qtys", BigDecimal.ZERO);
                dtTable.add(dataRow2);
            }
        }

        // global_id and num_sorted are set 0..11 in bucket order. Index 0 is the newest hour and
        // index 11 the oldest.
        for (int i = 0; i < dtTable.size(); i++) {
            DataRow dataRow = dtTable.get(i);
            dataRow.setString("global_id", i+"");
            dataRow.setInt("num_sorted",i);
        }
        // Sorting num_sorted in descending order reverses the table. With t1 at 15:00, the first
        // row becomes "3:00" (global_id "11") and the last becomes "14:00" (global_id "0").
        List<DataRowImpl> datas = dtTable.stream()
                .sorted(Comparator.comparing(j -> j.getInt("num_sorted"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // The table is refilled in place, so the same DataTable object goes into result in its new
        // order.
        dtTable.clearRows();
        dtTable.addRows(datas);
        result.setObject("qual_tren",dtTable);
    }

    /**
     * Fills dftv_point with up to five defect locations for the MO. It counts failed QC items
     * (spl_item_rs=2) per spl_point_loc, largest count first, and reports a null or empty location
     * as '-'.
     */
    public void getSplPointLoc(Params result, DataRow actualParams) {
        // row_number ranks locations within the MO by count, so ties at the fifth place are cut
        // off by the database's tie order. global_id is a string row number that serves as a row
        // id.
        String sql = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,\n" +
                "x.mo_code,x.spl_point_loc,x.ng_qty\n" +
                "from (\n" +
                "\tselect t.mo_code,t.spl_point_loc,t.ng_qty,\n" +
                "\t\t\t\t row_number() over(partition by t.mo_code order by t.ng_qty desc) rn\n" +
                "\tfrom (\n" +
                "\t\tselect b.mo_code,count(1) ng_qty,\n" +
                "\t\t       (case when a.spl_point_loc is null or a.spl_point_loc =N'' then N'-' else a.spl_point_loc end) as spl_point_loc\n" +
                "\t\tfrom mes_mo_lbwp_qc a\n" +
                "\t\tinner join mes_mo_lbwp b on b.lbwp_id=a.lbwp_id\n" +
                "\t\twhere a.spl_item_rs=2\n" +
                "\t\t\tand b.org_code=:org_code and b.mo_code=:mo_code\n" +
                "\t\tgroup by b.mo_code,(case when a.spl_point_loc is null or a.spl_point_loc =N'' then N'-' else a.spl_point_loc end) \n" +
                "\t) t\n" +
                ") x\n" +
                "where x.rn<=5";
        // Only org_code and mo_code from actualParams are named in the SQL.
        DataTable ng = masterDaoHelper.select(sql,actualParams);
        result.setObject("dftv_point",ng);
    }

    /**
     * Fills dftv_proj with up to five defect items for the MO, ranked by the number of failed QC
     * checks. It shows '-' when bs_ng_item has no name for the code.
     */
    public void getNgItemName(Params result, DataRow actualParams) {
        // Items are grouped by both code and name, so an item code with no bs_ng_item row still
        // forms its own group, with the name '-'.
        String sql = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.mo_code,x.ng_item_code,x.ng_qty,\n" +
                "       (case when x.ng_item_name is null or x.ng_item_name=N'' then N'-' else x.ng_item_name end) as ng_item_name\n" +
                "from (\n" +
                "select t.mo_code,t.ng_item_code,t.ng_item_name,t.ng_qty,\n" +
                "row_number() over(partition by t.mo_code order by t.ng_qty desc) rn\n" +
                "from (\n" +
                "select b.mo_code,a.ng_item_code,c.ng_item_name,count(1) ng_qty\n" +
                "from mes_mo_lbwp_qc a\n" +
                "inner join mes_mo_lbwp b on b.lbwp_id=a.lbwp_id\n" +
                "left join bs_ng_item c on c.org_code=b.org_code and c.ng_item_code=a.ng_item_code\n" +
                "where a.spl_item_rs=2\n" +
                "and b.org_code=:org_code and b.mo_code=:mo_code\n" +
                "group by b.mo_code,a.ng_item_code,c.ng_item_name\n" +
                ") t\n" +
                ") x\n" +
                "where x.rn<=5\n";
        DataTable table = masterDaoHelper.select(sql, actualParams);

        result.setObject("dftv_proj",table);
    }

    /**
     * Fills other_mo with every other active MO on the same lines. The SQL is the same as in
     * getOtherPlMo; here all rows are kept and three columns are reformatted.
     */
    public void getOtherMo(Params result, DataRow actualParams) {

        String sql = "with temp_mo as (\n" +
                "select a.org_code,a.mo_code,sum(case when c.t_qty is null then 0 else c.t_qty end) t_qty\n" +
                "from bs_mo a \n" +
                "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join bs_mo_prog c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
                "where a.mo_stat in (2,3) \n" +
                "and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n" +
                "and a.org_code=:org_code and a.mo_code<>:mo_code\n" +
                "group by a.org_code,a.mo_code\n" +
                ")\n" +
                "select a.global_id, b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "a.p_qty,e.t_qty,e.t_qty/a.p_qty*100 as p_rate,a.phase_code,b.pbdate,b.pedate,a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,bs_cust.cust_name  \n" +
                "from bs_mo a \n" +
                "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n" +
                "left join temp_mo e on a.org_code=e.org_code and a.mo_code=e.mo_code \n" +
                "left join bs_cust on bs_cust.cust_code=a.cust_code \n" +
                "where c.phase_type=5 and a.mo_stat in (2,3) \n" +
                "and exists (select 1 from bs_mo_sched x where x.org_code=b.org_code and x.mo_code=:mo_code and x.pl_code=b.pl_code)\n" +
                "and a.org_code=:org_code and a.mo_code<>:mo_code\n" +
                "order by b.pbdate\n";

        DataTable select = masterDaoHelper.select(sql, actualParams);
        for (DataRow dataRow : select.getRows()) {
            // The three numbers are replaced by truncated text. For example, p_rate 33.3333
            // becomes "33.33", and p_qty 100.00 becomes "100".
            dataRow.setObject("p_rate",getNumber(dataRow.getNumeric("p_rate"),2));
            dataRow.setObject("p_qty",getNumber(dataRow.getNumeric("p_qty"),2));
            dataRow.setObject("t_qty",getNumber(dataRow.getNumeric("t_qty"),2));
        }
        result.setObject("other_mo",select);

    }

    /**
     * Fills mo_wp with a matrix for the last twelve hours. mo_wp_titles maps mo_tpwp_id to the
     * process name, and mo_wp_table holds one row per hour with one cell per process in the form
     * "NG<separator>total".
     */
    public void getMesMoLbwp(Params result, DataRow actualParams) {
        // 数据结构准备
        DataRow obj = DataRowImpl.create();
        DataRow arg = DataRowImpl.create();

        // 当前服务器时间向上取整并转换
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        Date roundUpHour = BsUtils.roundUpHour(serverDateTime);

        // 初始化时间键值对
        DataRow timeKey = DataRowImpl.create();
        // The boundaries match those in getDsLbwp: t(i+1) and timeKey entry i both mark the start
        // of bucket i.
        arg.setDate("t1", roundUpHour);
        int num = 1;

                // 生成最近12个小时的时间键
        for (int i = 1; i < 13; i++) {
            num++;
            arg.setDate("t" + num, BsUtils.afterDateOfHour(roundUpHour, BigDecimal.valueOf(-i)));
            timeKey.setDate(i + "", BsUtils.afterDateOfHour(roundUpHour, BigDecimal.valueOf(-i)));
        }

        // 设置查询参数
        arg.setString("org_code", actualParams.getString("org_code"));
        arg.setString("mo_code", actualParams.getString("mo_code"));

        // SQL查询：获取过去12小时的过站记录
        final String getDsLbwp = "select bb.prod_code,dd.mo_tpwp_id,ee.wp_name,aa.time_key, \n" +
                "sum(aa.lb_qty) as lb_qtys, \n" +
                "sum(case when aa.wp_rs<>1 then aa.lb_qty else 0 end) as ng_qtys \n" +
                " from (\n" +
                "select a.org_code,a.mo_code,a.mo_tpwp_id,a.lb_code,a.lb_qty,a.wp_rs,\n" +
                "case \n" +
                "when a.lbwp_pedate>=:t2 and a.lbwp_pedate<:t1 then 1 \n" +
                "when a.lbwp_pedate>=:t3 and a.lbwp_pedate<:t2 then 2 \n" +
                "when a.lbwp_pedate>=:t4 and a.lbwp_pedate<:t3 then 3 \n" +
                "when a.lbwp_pedate>=:t5 and a.lbwp_pedate<:t4 then 4 \n" +
                "when a.lbwp_pedate>=:t6 and a.lbwp_pedate<:t5 then 5 \n" +
                "when a.lbwp_pedate>=:t7 and a.lbwp_pedate<:t6 then 6 \n" +
                "when a.lbwp_pedate>=:t8 and a.lbwp_pedate<:t7 then 7 \n" +
                "when a.lbwp_pedate>=:t9 and a.lbwp_pedate<:t8 then 8 \n" +
                "when a.lbwp_pedate>=:t10 and a.lbwp_pedate<:t9 then 9 \n" +
                "when a.lbwp_pedate>=:t11 and a.lbwp_pedate<:t10 then 10 \n" +
                "when a.lbwp_pedate>=:t12 and a.lbwp_pedate<:t11 then 11 \n" +
                "when a.lbwp_pedate>=:t13 and a.lbwp_pedate<:t12 then 12 \n" +
                "end as time_key,\n" +
                "row_number() over(partition by a.mo_code,a.mo_tpwp_id,a.lb_code order by a.lbwp_pedate asc) rn \n" +
                "from mes_mo_lbwp a \n" +
                "left join bs_mo_sched c on c.org_code=a.org_code and c.mo_code=a.mo_code \n" +
                "where 1=1 \n" +
                "and ((case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end)=N'n' \n" +
                "or ((case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end)=N'y' and a.wp_rs<>1)) \n" +
                "and a.is_lbwp_copy!=N'y' \n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "and a.lbwp_pedate>=:t13 and a.lbwp_pedate<=:t1\n" +
                ") aa \n" +
                "left join bs_mo bb on bb.org_code=aa.org_code and bb.mo_code=aa.mo_code\n" +
                "left join bs_mo_tpwp dd on dd.org_code=aa.org_code and dd.mo_tpwp_id=aa.mo_tpwp_id\n" +
                "left join bs_wp ee on ee.org_code=dd.org_code and ee.wp_code=dd.wp_code  \n" +
                "where aa.rn=1 \n" +
                "group by bb.prod_code,dd.mo_tpwp_id,ee.wp_name,aa.time_key \n";

        // SQL查询：获取工单工序列表
        final String getDsWp = "select a.mo_tpwp_id,a.wp_code,b.wp_name,a.seq  from bs_mo_tpwp a \n" +
                "inner join bs_wp b on b.org_code=a.org_code and b.wp_code=a.wp_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.tp_code=:tp_code\n" +
                "order by a.seq";

        // 执行查询并处理数据
        DataTable dsLbwp = masterDaoHelper.select(getDsLbwp, arg);
        // The MO row is read again here. It supplies tp_code for the route query and prod_code for
        // empty hours.
        DataRow mo = checkHelper.checkData("bs_mo", actualParams, 1);
        // The bs_mo row itself is bound as the parameter set, which is how :tp_code gets its
        // value.
        DataTable dsWp = masterDaoHelper.select(getDsWp, mo);

        // 初始化数据表
        DataTable dtTable = new DataTable();

        // 初始化标题表
        int title = 0;
        // A case-sensitive row keeps each mo_tpwp_id key exactly as stored, and the same ids are
        // later used as column keys in the hour rows.
        DataRow titles = CaseSensitiveDataRowImpl.create();
        for (DataRow dataRow1 : dsWp.getRows()) {
            title++;
            titles.setString(dataRow1.getString("mo_tpwp_id"), dataRow1.getString("wp_name"));
        }

        // 没有工序则直接返回
        if (title == 0) {
            obj.setObject("mo_wp_titles", titles);
            obj.setObject("mo_wp_table", dtTable);
            result.setObject("mo_wp", obj);
            return;
        }

        // 初始化全局标识
        int globalId = 0;

        // 处理每个小时的数据
        Boolean haslbwp = false;
        for (int i = 1; i < 13; i++) {
            // The label spans the hour, for example "14:00~15:00". getHour gives only the hour of
            // the day, so the hour before midnight reads "23:00~0:00".
            String hour = getHour(timeKey.getDate("" + i)) + "~" + getHour(BsUtils.afterDateOfHour(timeKey.getDate("" + i), BigDecimal.valueOf(1)));

            DataRowImpl row = new DataRowImpl();
            haslbwp = false;
            for (DataRow dataRow : dsLbwp.getRows()) {
                if (i == dataRow.getInt("time_key")) {
                    // 标题表不含工序id则添加
                    if (titles.notExists(dataRow.getString("mo_tpwp_id"))) {
                        titles.setString(dataRow.getString("mo_tpwp_id"), dataRow.getString("wp_name"));
                    }

                    // 添加当前小时的数据
                    if (row.notExists("time_str")) {
                        row.setString("time_str", hour);
                        row.setString("global_id", ++globalId + "");
                        row.setString("prod_code", dataRow.getString("prod_code"));
                    }
                    // For example, 2 NG out of 50 passed gives "2" + the message text for
                    // bs_id_qrcode_split_rel.8 + "50".
                    row.setString(dataRow.getString("mo_tpwp_id"), getNumber(dataRow.getNumeric("ng_qtys"), 2) + messageHelper.get("bs_id_qrcode_split_rel.8") + getNumber(dataRow.getNumeric("lb_qtys"), 2));

                    haslbwp = true;
                }
            }

            // 无数据的小时，添加空行
            if (!haslbwp) {
                // An hour with no passes still gets a row, with no process cells and the MO's own
                // prod_code.
                DataRowImpl dataRow1 = new DataRowImpl();
                dataRow1.setString("time_str", hour);
                dataRow1.setString("prod_code", mo.getString("prod_code"));
                dataRow1.setString("global_id", ++globalId + "");
                dtTable.add(dataRow1);
            } else {
                // 有数据的小时，添加行
                dtTable.add(row);
            }
        }

        // 设置结果
        obj.setObject("mo_wp_titles", titles);
        obj.setObject("mo_wp_table", dtTable);
        result.setObject("mo_wp", obj);
    }

    /**
     * Fills pfd with the MO's whole bs_mo row, exactly as checkData returns it.
     */
    private void getLineMap(Params result, DataRow actualParams) {

        DataRow mo = checkHelper.checkData("bs_mo", actualParams, 1);
        result.setObject("pfd",mo);
    }

    /**
     * Returns the MO's exception records in two lists: unprocessd (status 0, oldest first) and
     * handled (any other status, latest completion first).
     */
    public Params getBsExceHandle(DataRow actualParams) {
        Params obj = new Params();

        // exce_code is shown as the code followed by the name in full-width parentheses, joined
        // with ||. A row whose exce_hand_stat is null matches neither this filter nor the <>0
        // filter below, so it appears in neither list.
        String unprocessd = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,b.exce_info,b.wp_code,d.wp_name,b.created_date,vi_created_name.created_name,\n" +
                "c.exce_code||'（'||c.exce_name||'）' as exce_code,\n" +
                "0 as exce_hand_stat\n" +
                "from bs_mo a\n" +
                "inner join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n" +
                "left join bs_exce c on c.org_code=b.org_code and c.exce_code=b.exce_code\n" +
                "left join bs_wp d on d.org_code=b.org_code and d.wp_code=b.wp_code\n" +
                "left join vi_created_name on b.created_by=vi_created_name.user_code\n" +
                "where 1=1\n" +
                "and b.exce_hand_stat=0\n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code  \n" +
                "order by b.created_date asc ";

        DataTable table = masterDaoHelper.select(unprocessd, actualParams);
        obj.setObject("unprocessd",table);

        String handled = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,b.exce_info,b.wp_code,d.wp_name,b.created_date,vi_created_name.created_name,\n" +
                "b.exce_hand_cause,b.exce_hand_method,b.exce_hand_cmp_date,f.user_name as bs_exc_hand_user_name,\n" +
                "c.exce_code||'（'||c.exce_name||'）' as exce_code,\n" +
                "b.exce_hand_stat\n" +
                "from bs_mo a\n" +
                "inner join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n" +
                "left join bs_exce c on c.org_code=b.org_code and c.exce_code=b.exce_code\n" +
                "left join bs_wp d on d.org_code=b.org_code and d.wp_code=b.wp_code\n" +
                "left join vi_created_name on b.created_by=vi_created_name.user_code\n" +
                "left join ims_user f on f.user_code=b.exce_hand_user\n" +
                "where 1=1\n" +
                "  and b.exce_hand_stat<>0\n" +
                "  and a.org_code=:org_code and a.mo_code=:mo_code  \n" +
                "order by b.exce_hand_cmp_date desc ";

        // The table variable is reused for the second list. The first table is already stored
        // under unprocessd, so nothing is lost.
        table  = masterDaoHelper.select(handled, actualParams);
        obj.setObject("handled",table);



        return obj;
    }

    /**
     * Fills exce_veri with counts of the MO's exception records: exce_qty counts rows with a
     * non-null exce_hand_inc, and deal_qty counts rows whose status is neither null nor 0.
     */
    public void getBsExceHandle(Params result, DataRow actualParams) {
        final DataRow obj = DataRowImpl.create();
        // The left join from bs_mo, grouped by MO, yields one row with zero counts when the MO has
        // no exception records.
        String getBsExceHandle = "select a.org_code,a.mo_code,\n" +
                "sum(case when b.exce_hand_inc is null then 0 else 1 end) as exce_qty,\n" +
                "sum(case when b.exce_hand_stat is null or b.exce_hand_stat=0 then 0 else 1 end) as deal_qty\n" +
                "from bs_mo a\n" +
                "left join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n" +
                "where \n" +
                "a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "group by a.org_code,a.mo_code\n";

        DataRow bsExceHandle = masterDaoHelper.selectOne(getBsExceHandle, actualParams);
        // Counts are truncated to two decimals by getNumber, and a missing row counts as zero.
        BigDecimal exceQty = bsExceHandle == null ? BigDecimal.ZERO : getNumber(bsExceHandle.getNumeric("exce_qty"));
        BigDecimal dealQty = bsExceHandle == null ? BigDecimal.ZERO : getNumber(bsExceHandle.getNumeric("deal_qty"));
        obj.setObject("deal_qty", dealQty);
        obj.setObject("exce_qty", exceQty);
        // The text is built before the denominator is replaced, so 3 handled of 4 reads "3<sep>4",
        // and 0 of 0 still reads "0<sep>0".
        obj.setObject("post_desc", dealQty+messageHelper.get("bs_id_qrcode_split_rel.8")+exceQty);
        // A zero denominator becomes one, so 0 of 0 gives a ratio of 0 rather than a division by
        // zero.
        if (NumberUtils.equal(exceQty,0)) exceQty=BigDecimal.ONE;
        // post_rpg and ring hold the same ratio, truncated to four places: 2 of 3 gives 0.6666.
        obj.setObject("post_rpg", getNumber(4,NumberUtils.divide(dealQty,exceQty)));
        obj.setObject("ring", getNumber(4,NumberUtils.divide(dealQty,exceQty)));

        result.setObject("exce_veri",obj);


    }



    /**
     * Lists loaded materials per process and work unit for the MO. It covers remaining quantity,
     * how many units that quantity can still make, and how many minutes it lasts at the standard
     * cycle. An optional wp_code filter is applied.
     */
    public DataTable getBsMoMtrlloc(DataRow actualParams) {

        StringBuilder sql = new StringBuilder();
        // ldmtrl limits the list to materials with an active load (ld_stat 1, no tf_code).
        // remain_can_pqty is trunc(remain_qtys/dosage): 250 left at dosage 4 gives 62.
        // remain_time_min is trunc(remain*60/(std_cy*dosage)): with std_cy 30, that is
        // trunc(15000/120) = 125. Both are null when dosage is 0, and the time is also null when
        // std_cy is missing or 0. total_remain_qtys sums over every row with the same wp_code and
        // main_code rather than per material and work unit.
        sql.append("with ldmtrl as (select org_code,mo_code,wp_code,main_code,mtrl_code\n" +
                "from mes_mo_mtrl_ld where\n" +
                "ld_stat = 1 and \n" +
                "(case when tf_code is null or tf_code = N'' then N'-' else tf_code end)= N'-'\n" +
                "and org_code=:org_code and mo_code=:mo_code\n" +
                "group by\n" +
                "org_code,mo_code,wp_code,main_code,mtrl_code)\n" +
                "select\n" +
                "cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.wp_code,x.wp_name,x.mtrl_code,x.main_code,x.dosage,x.remain_qtys,x.wu_code,x.wu_name,x.std_cy,\n" +
                "case when x.dosage = 0 then null else trunc(x.remain_qtys / x.dosage, 0)end as remain_can_pqty,\n" +
                "case when x.dosage = 0 then null else trunc(x.total_remain_qtys / x.dosage, 0)end as total_remain_can_pqty,\n" +
                "case when x.std_cy is null or x.std_cy = 0 or x.dosage = 0 then null else \n" +
                "trunc((x.remain_qtys*1.0*60)/(x.std_cy*x.dosage), 0) end as remain_time_min,\n" +
                "case when x.std_cy is null or x.std_cy = 0 or x.dosage = 0 then null else \n" +
                "trunc((x.total_remain_qtys*1.0*60)/(x.std_cy*x.dosage), 0) end as total_remain_time_min\n" +
                "from\n" +
                "(\n" +
                "select\n" +
                "a.org_code,a.mo_code,b.wp_code,e.wp_name,b.mtrl_code,\n" +
                "f.mtrl_name,b.dosage,bm.mtrl_code main_code,\n" +
                "d.std_cy,d.wu_code,h.wu_name\n" +
                ",sum(case when o.remain_qty is null then 0 else o.remain_qty end) over(partition by b.wp_code, b.mtrl_code, d.wu_code) as remain_qtys\n" +
                ",sum(case when o.remain_qty is null then 0 else o.remain_qty end) over(partition by b.wp_code,bmm.main_code) as total_remain_qtys\n" +
                "from\n" +
                "bs_mo a\n" +
                "left join bs_mn_mtrl bmm on\tbmm.org_code=a.org_code and bmm.mn_code = a.mo_code\t\n" +
                "left join bs_mtrl bm on\tbm.org_code=bmm.org_code and bm.mtrl_code = bmm.main_code\n" +
                "inner join bs_mo_mtrlloc b on b.org_code=a.org_code and b.mo_code = a.mo_code and b.mtrl_code = bmm.mtrl_code\n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code = a.mo_code and c.tp_code = a.tp_code\tand c.wp_code = b.wp_code\n" +
                "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id\n" +
                "inner join ldmtrl ld on ld.org_code=a.org_code and ld.mo_code=a.mo_code and ld.wp_code=b.wp_code and ld.mtrl_code=b.mtrl_code and ld.main_code=bmm.main_code \n" +
                "left join bs_wp e on e.org_code=b.org_code and e.wp_code = b.wp_code\n" +
                "left join bs_mtrl f on f.org_code=b.org_code and f.mtrl_code = b.mtrl_code\n" +
                "left join bs_wu h on h.org_code=d.org_code and h.wu_code = d.wu_code\n" +
                "left join (\tselect\torg_code,mo_code,wp_code,wu_code,main_code,sum(remain_qty) as remain_qty\n" +
                "from\n" +
                "mes_mo_mtrl_ld\n" +
                "where\n" +
                "ld_stat = 1\n" +
                "and (\tcase when tf_code is null\tor tf_code = N'' then N'-' else tf_code end)= N'-'\n" +
                "and org_code=:org_code and mo_code=:mo_code \n" +
                "group by\n" +
                "org_code,mo_code,wp_code,wu_code,main_code ) o on o.org_code=a.org_code and o.mo_code = a.mo_code and o.wp_code = b.wp_code and o.main_code = b.main_code\n" +
                "and (\n" +
                "case when o.wu_code is null\n" +
                "or o.wu_code = N'' then N'-'\n" +
                "else o.wu_code\n" +
                "end)= (\n" +
                "case when d.wu_code is null\n" +
                "or d.wu_code = N'' then N'-'\n" +
                "else d.wu_code\n" +
                "end)\n" +
                "where\n" +
                "a.org_code=:org_code and a.mo_code=:mo_code ) x \n" );

        // The wp_code filter is applied to the outer x, after the window sums are computed, so the
        // totals still include every process.
        if (actualParams.exists("wp_code")) {
            sql.append("where x.wp_code = :wp_code \n");
        }

        // Rows with nothing remaining come first, then those that run out soonest.
        sql.append("order by\n" +
                "(\n" +
                "case when x.remain_qtys = 0 then 0\n" +
                "else 1\n" +
                "end) asc,\n" +
                "remain_time_min asc,\n" +
                "x.wp_code,\n" +
                "x.mtrl_code,\n" +
                "x.wu_code,x.wu_name\n");

        return masterDaoHelper.select(sql.toString(), actualParams);
    }

    /**
     * Fills mtrl_veri with the number of main material lines (is_main 'y', mtrl_spcl 1, 4 or 5)
     * and how many of them have an active load.
     */
    public void getBsMoMtrlloc(Params result, DataRow actualParams) {
        final DataRow obj = DataRowImpl.create();
        // The where clause on bm.mtrl_spcl removes the bs_mo row when the MO has no such material
        // lines. selectOne then finds no row, and the null branches below supply zeros.
        String sql = "select a.org_code,a.mo_code,\n" +
                "sum(case when b.mtrlloc_id is null then 0 else 1 end) as mn_qty,\n" +
                "sum(case when e.remain_qty is null then 0 else 1 end) as ld_mtrl_qty\n" +
                "from bs_mo a\n" +
                "left join bs_mo_mtrlloc b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main=N'y' \n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code\n" +
                "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n" +
                "left join (\n" +
                "select org_code,mo_code,wp_code,main_code,wu_code,sum(remain_qty) remain_qty\n" +
                "from mes_mo_mtrl_ld\n" +
                "where ld_stat=1 and remain_qty>=0 \n" +
                "and (case when tf_code is null or tf_code=N'' then N'-' else tf_code end)= N'-'\n" +
                "and org_code=:org_code and mo_code=:mo_code\n" +
                "group by org_code,mo_code,wp_code,main_code,wu_code\n" +
                ") e on e.org_code=a.org_code and e.mo_code=a.mo_code and e.wp_code=b.wp_code and e.main_code=b.main_code \n" +
                "and (case when e.wu_code is null or e.wu_code=N'' then N'-' else e.wu_code end)=(case when d.wu_code is null or d.wu_code=N'' then N'-' else d.wu_code end)\n" +
                "left join bs_mtrl bm on b.org_code=bm.org_code and b.mtrl_code=bm.mtrl_code \n" +
                "where bm.mtrl_spcl in (1,4,5) and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "group by a.org_code,a.mo_code\n";
        DataRow bsMoMtrlloc = masterDaoHelper.selectOne(sql, actualParams);

        BigDecimal mnQty = bsMoMtrlloc == null ? BigDecimal.ZERO : getNumber(bsMoMtrlloc.getNumeric("mn_qty"));
        BigDecimal ldQty = bsMoMtrlloc == null ? BigDecimal.ZERO : getNumber(bsMoMtrlloc.getNumeric("ld_mtrl_qty"));
        obj.setObject("mn_qty", mnQty);
        obj.setObject("ld_mtrl_qty", ldQty);
        // The loaded count is written first: 3 loaded of 5 needed reads "3<sep>5".
        obj.setObject("post_desc", ldQty+messageHelper.get("bs_id_qrcode_split_rel.8")+mnQty);
        // The zero-denominator substitution works as in exce_veri. 3 of 5 gives 0.6 in post_rpg
        // and ring.
        if (NumberUtils.equal(mnQty,0)) mnQty=BigDecimal.ONE;
        obj.setObject("post_rpg", getNumber(4,NumberUtils.divide(ldQty,mnQty)));
        obj.setObject("ring", getNumber(4,NumberUtils.divide(ldQty,mnQty)));

        result.setObject("mtrl_veri",obj);


    }

    /**
     * Lists main mold/fixture demand (is_main_mmd 'y') per process and work unit, with one row per
     * loaded tool from mes_mo_eam (eam_src 2, linked to the MO, not transferred). A demand line
     * with no tool gives one row with null tool columns.
     */
    public DataTable getBsMoMnMtool(DataRow actualParams) {
        StringBuilder sql = new StringBuilder();
        // mtld_nums counts the loaded tools per process, mold and work unit, and repeats that
        // count on each tool row of the group.
        sql.append("select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,\n" +
                "x.wp_code,x.wp_name,x.mmd_code mmd_code_m,x.dosage,x.mtld_nums,x.wu_code,\n" +
                "x.mtool_code mtool_code_m,x.mtool_name mtool_name_m,x.mtld_date,x.wu_name\n" +
                "from (\n" +
                "select a.org_code,a.mo_code,b.wp_code,e.wp_name,b.mmd_code,f.mmd_name,\n" +
                "b.dosage,d.wu_code,h.wu_name,o.mtld_date,o.mtool_code,p.mtool_name,\n" +
                "sum(case when o.mtool_code is null then 0 else 1 end) over(partition by b.wp_code,b.mmd_code,d.wu_code) as mtld_nums\n" +
                "from bs_mo a\n" +
                "inner join bs_mo_mn_mtool b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main_mmd=N'y'\n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code\n" +
                "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n" +
                "left join bs_wp e on e.org_code=a.org_code and e.wp_code=b.wp_code \n" +
                "left join bs_mtool_md f on f.org_code=a.org_code and f.mmd_code=b.mmd_code\n" +
                "left join bs_wu h on h.org_code=a.org_code and h.wu_code=d.wu_code\n" +
                "left join (\n" +
                "select org_code,mo_code,wp_code,wu_code,eam_main_code as main_mmd_code,eam_code as mtool_code,rel_date as mtld_date\n" +
                "from mes_mo_eam \n" +
                "where is_rel_mo=N'y' and eam_src=2\n" +
                "and (case when tf_code is null or tf_code=N'' then N'-' else tf_code end)= N'-'\n" +
                "and org_code=:org_code and mo_code=:mo_code\n" +
                ") o on o.mo_code=a.mo_code and o.wp_code=b.wp_code and o.main_mmd_code=b.main_mmd_code\n" +
                "and (case when o.wu_code is null or o.wu_code=N'' then N'-' else o.wu_code end)=(case when d.wu_code is null or d.wu_code=N'' then N'-' else d.wu_code end)\n" +
                "left join bs_mtool p on p.org_code=o.org_code and p.mtool_code=o.mtool_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" );


        // This filter goes inside the subquery, before ") x" is appended. The clause order here
        // must stay as it is.
        if (actualParams.exists("wp_code")){
            sql.append( "and b.wp_code=:wp_code \n");
        }

        // Demand with nothing loaded comes first, then the largest shortfall (dosage minus
        // loaded). With dosage 3 and 1 loaded, the shortfall is 2.
        sql.append(" ) x\n" +
                "order by (case when x.mtld_nums=0 then 0 else 1 end) asc,(x.dosage-x.mtld_nums) desc,x.wp_code,x.mmd_code,x.wu_code,x.wu_name\n");


        return masterDaoHelper.select(sql.toString(), actualParams);

    }

    /**
     * Fills mold_and_fixt_veri: dosage_s sums the dosage of the main mold lines, and ld_qty counts
     * the tools loaded for the MO.
     */
    public void getBsMoMnMtool(Params result, DataRow actualParams) {
        final DataRow obj = DataRowImpl.create();
        // ld_qty is a scalar subquery over the whole MO, not limited to the processes in the join.
        // With 2 loaded against dosages 2+1, the result is "2<sep>3" and 0.6666.
        String sql = "select a.org_code,a.mo_code,sum(case when b.dosage is null then 0 else b.dosage end) dosage_s,\n" +
                "(select count(1) from mes_mo_eam y where y.org_code=a.org_code and y.mo_code=a.mo_code and y.is_rel_mo=N'y' and y.eam_src=2\n" +
                "and (case when y.tf_code is null or y.tf_code=N'' then N'-' else y.tf_code end)=N'-') as ld_qty\n" +
                "from bs_mo a\n" +
                "left join bs_mo_mn_mtool b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main_mmd=N'y'\n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code\n" +
                "left join bs_mo_sched_wp d on d.org_code=c.org_code and d.mo_code=c.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "group by a.org_code,a.mo_code";
        DataRow bsMoMnMtool = masterDaoHelper.selectOne(sql, actualParams);

        BigDecimal dosageS = bsMoMnMtool == null ? BigDecimal.ZERO : getNumber(bsMoMnMtool.getNumeric("dosage_s"));
        BigDecimal ldQty = bsMoMnMtool == null ? BigDecimal.ZERO : getNumber(bsMoMnMtool.getNumeric("ld_qty"));
        obj.setObject("dosage_s", dosageS);
        obj.setObject("ld_qty", ldQty);
        obj.setObject("post_desc", ldQty+messageHelper.get("bs_id_qrcode_split_rel.8")+dosageS);
        if (NumberUtils.equal(dosageS,0)) dosageS=BigDecimal.ONE;
        obj.setObject("post_rpg", getNumber(4,NumberUtils.divide(ldQty,dosageS)));
        obj.setObject("ring", getNumber(4,NumberUtils.divide(ldQty,dosageS)));

        result.setObject("mold_and_fixt_veri",obj);


    }

    /**
     * Lists the required posts per process and work unit, with one row per loaded person from
     * mes_mo_post_ld (pstld_stat 1, not transferred) and the employee's code and name. The list is
     * sorted like the mold list, by staffing shortfall.
     */
    public DataTable getBsMoMnPost(DataRow actualParams) {

        StringBuilder sql = new StringBuilder();
        // The -- text in the join line runs only to the \n at its end, so the joins after it still
        // apply. ld_pnum counts loaded people per process, post and work unit.
        sql.append("select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.wp_code,x.wp_name,x.ps_code,x.gop_code,x.std_pnum,x.ld_pnum,x.wu_code,x.wu_name,x.em_code,x.em_name\n" +
                "from(\n" +
                "select a.mo_code,b.wp_code,e.wp_name,\n" +
                "b.ps_code,f.ps_name,\n" +
                "b.gop_code,g.gop_name,b.std_pnum,\n" +
                "d.wu_code,h.wu_name,\n" +
                "o.pstld_user,p.em_code,p.em_name,\n" +
                "sum(case when o.pstld_user is null then 0 else 1 end) over(partition by b.wp_code,b.ps_code,d.wu_code) as ld_pnum\n" +
                "from bs_mo a\n" +
                "inner join bs_mo_mn_post b on b.org_code=a.org_code and b.mo_code=a.mo_code  --and b.wp_code =:wp_code\n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code  \n" +
                "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id \n" +
                "left join bs_wp e on e.org_code=a.org_code and e.wp_code=b.wp_code\n" +
                "left join bs_post f on f.org_code=a.org_code and f.ps_code=b.ps_code\n" +
                "left join bs_gop g on g.org_code=a.org_code and g.gop_code=b.gop_code\n" +
                "left join bs_wu h on h.org_code=a.org_code and h.wu_code=d.wu_code\n" +
                "left join (\n" +
                "select org_code,mo_code,wp_code,wu_code,ps_code,gop_code,pstld_user,pstld_date\n" +
                "from mes_mo_post_ld\n" +
                "where pstld_stat=1\n" +
                "and (case when tf_code is null or tf_code=N'' then N'-' else tf_code end)= N'-'\n" +
                "and org_code=:org_code and mo_code=:mo_code\n" +
                ") o on o.org_code=a.org_code and o.mo_code=a.mo_code and o.wp_code=b.wp_code and o.ps_code=b.ps_code\n" +
                "and (case when o.wu_code is null or o.wu_code=N'' then N'-' else o.wu_code end)=(case when d.wu_code is null or d.wu_code=N'' then N'-' else d.wu_code end)\n" +
                "left join bs_emp p on p.org_code=a.org_code and p.em_code=o.pstld_user\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                ") x\n" );

        // This filter is placed after ") x", so it restricts the outer rows.
        if (actualParams.exists("wp_code")){
            sql.append("where x.wp_code = :wp_code \n");
        }

        // Posts with no one loaded come first, then the largest gap between std_pnum and ld_pnum.
        sql.append("order by (case when x.ld_pnum=0 then 0 else 1 end) asc,(x.std_pnum-x.ld_pnum) desc,x.wp_code,x.ps_code,x.gop_code,x.wu_code,x.wu_name");

        return masterDaoHelper.select(sql.toString(), actualParams);
    }



    /**
     * Fills pers_veri with the required head count (sum of std_pnum) and the number of people
     * loaded to the MO.
     */
    private void getBsMoMnPost(Params result, DataRow actualParams) {

        final DataRow obj = DataRowImpl.create();
        // The ld_pnum subquery counts every active, untransferred post load of the MO, whatever
        // its process.
        String sql = "select a.org_code,a.mo_code,sum(case when b.std_pnum is null then 0 else b.std_pnum end) std_pnum,\n" +
                "(select count(1) from mes_mo_post_ld y where y.org_code=a.org_code and y.mo_code=a.mo_code and y.pstld_stat=1  \n" +
                "and (case when y.tf_code is null or y.tf_code=N'' then N'-' else y.tf_code end)= N'-') as ld_pnum\n" +
                "from bs_mo a\n" +
                "left join bs_mo_mn_post b on b.org_code=a.org_code and b.mo_code=a.mo_code \n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code  \n" +
                "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "group by a.org_code,a.mo_code";
        DataRow bsMoMnPost = masterDaoHelper.selectOne(sql, actualParams);

        // No row gives zeros, and the text "0<sep>0".
        if (bsMoMnPost == null) {
            obj.setObject("ld_pnum", BigDecimal.ZERO);
            obj.setObject("std_pnum", BigDecimal.ZERO);
            obj.setObject("post_desc", BigDecimal.ZERO+messageHelper.get("bs_id_qrcode_split_rel.8")+BigDecimal.ZERO);
            obj.setObject("post_rpg", BigDecimal.ZERO);
            obj.setObject("ring", BigDecimal.ZERO);
        } else {
            BigDecimal stdPnum = bsMoMnPost.getNumeric("std_pnum");
            BigDecimal ldPnum = bsMoMnPost.getNumeric("ld_pnum");
            obj.setObject("ld_pnum", getNumber(ldPnum));
            obj.setObject("std_pnum", getNumber(stdPnum));
            // 4 people loaded of 6 required gives "4<sep>6".
            obj.setObject("post_desc", getNumber(ldPnum,2)+messageHelper.get("bs_id_qrcode_split_rel.8")+getNumber(stdPnum,2));
            if (NumberUtils.equal(stdPnum,0)) stdPnum=BigDecimal.ONE;
            // post_rpg is stored as the truncated text from getNumber(value, 4), while ring is
            // stored as a number; 4 of 6 gives "0.6666" and 0.6666.
            obj.setObject("post_rpg", getNumber(NumberUtils.divide(ldPnum, stdPnum),4));
            obj.setObject("ring", getNumber(4,NumberUtils.divide(ldPnum, stdPnum)));
        }
        result.setObject("pers_veri",obj);



    }

    /**
     * Fills prod_effi with oe, which is t_qty divided by std_cy, divided by the summed calendar
     * times, truncated to four places and multiplied by 100. For example, 600 made at std_cy 50
     * gives 12, and over times of 16 gives 0.75, so oe is 75.
     */
    private void getEfficiency(Params result, DataRow actualParams) {
        //获取标准产量
        String getStdCy = "select b.pl_code ,a.mo_code,case when b.std_cy is null then 0 else b.std_cy end std_cy \n" +
                "from bs_mo a \n" +
                "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code";
        DataRow stdCys = masterDaoHelper.selectOne(getStdCy, actualParams);
        // stdCys is used without a null check, here and again for pl_code further down.
        BigDecimal stdCy = stdCys.getNumeric("std_cy");

        //获取t_qty和fw_bdate
        String getTQty = "select sum(case when a.t_qty is null then 0 else a.t_qty end) t_qty,min(fw_bdate) fw_bdate \n" +
                "from bs_mo_prog a where a.org_code=:org_code and a.mo_code=:mo_code \n";
        DataRow tQtys = masterDaoHelper.selectOne(getTQty, actualParams);

        // fwBdate starts as the server time. It is moved back only when a progress row gives an
        // earliest fw_bdate.
        Date fwBdate = masterDaoHelper.getServerDateTime();
        BigDecimal tQty = BigDecimal.ZERO;
        BigDecimal calTimes = BigDecimal.ZERO;

        if (tQtys != null) {
            // 计算最早投入时间距今的间隔，结果写入obj的day_row
            DataRow obj = DataRowImpl.create();
            // When fw_bdate is null, the server time is compared with itself, so the span is zero
            // days and fwBdate stays at the server time.
            BsUtils.getDayHourMinSecCompare(obj, tQtys.isNull("fw_bdate") ? fwBdate : tQtys.getDate("fw_bdate"), fwBdate);

            tQty = tQtys.getNumeric("t_qty");
            DataRowImpl dayRow = (DataRowImpl)obj.getObject("day_row");
            // Reads the day count that getDayHourMinSecCompare stored under day_row. More than 30
            // days since the first start limits the window to the last 30 days.
            if (dayRow.getLong("day")>30){
                fwBdate=CoreUtils.beforeOfDay(fwBdate,30);
            }else if (tQtys.isNotNull("fw_bdate")){
                fwBdate=tQtys.getDate("fw_bdate");
            }
        }

        //获取标准开动时间
        DataRow calDataParam = DataRowImpl.create();
        // obj_type 2 and the scheduled pl_code select the calendar. The window runs from fwBdate
        // to a fresh server time.
        calDataParam.setInt("obj_type", 2);
        calDataParam.setString("org_code", actualParams.getString("org_code"));
        calDataParam.setString("obj_code", stdCys.getString("pl_code"));
        calDataParam.setDate("b_ofdate", fwBdate);
        calDataParam.setDate("e_ofdate", masterDaoHelper.getServerDateTime());

        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);

        //累计时间类型为1或3的时长
        calTimes = calDetailDataSet.stream()
                .filter(o -> 1 == o.getInt("time_type") || 3 == o.getInt("time_type"))
                .map(x -> x.getNumeric("times"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        //计算OE
        BigDecimal oe = BigDecimal.ZERO;
        // Zero std_cy or zero calTimes is replaced by one. The second division truncates to four
        // places, so 0.75 stays 0.75 and 2/3 becomes 0.6666.
        oe = NumberUtils.divide(tQty,NumberUtils.equal(stdCy,0) ? BigDecimal.ONE : stdCy);
        oe = NumberUtils.divide(oe,NumberUtils.equal(calTimes,0) ? BigDecimal.ONE : calTimes,4, RoundingMode.DOWN);
        oe = NumberUtils.multiply(oe,100);


        DataRow obj = DataRowImpl.create();
        obj.setObject("oe", oe);
        obj.setObject("2_2_4_1",oe);
        // 2_2_4_2 is oe multiplied by 100 again: oe 75 is stored as 7500.
        obj.setObject("2_2_4_2",NumberUtils.multiply(oe,100));
        result.setObject("prod_effi",obj);
    }

    /**
     * Fills init_defe_rate with the defect share from the process-level first-pass figures:
     * 2_2_3_1 = 1 - wp_fpsqty/wp_tqty, and percentage = 100 - trunc2(wp_fpsqty/wp_tqty)*100.
     */
    private void getBsMoProgWp(Params result, DataRow actualParams) {

        String getBsMoProgWp = "select a.mo_code,sum(case when b.wp_tqty is null then 0 else b.wp_tqty end) wp_tqty,\n" +
                "sum(case when b.wp_fpsqty is null then 0 else b.wp_fpsqty end) wp_fpsqty \n" +
                "from bs_mo a \n" +
                "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "group by a.mo_code";
        // The left join from bs_mo grouped by mo_code gives one row with zero sums when the MO has
        // no process progress.
        DataRow row = masterDaoHelper.selectOne(getBsMoProgWp, actualParams);

        DataRow obj = DataRowImpl.create();
        BigDecimal num1 = BigDecimal.ZERO;
        // If wp_tqty is zero, num1 stays 0, so 2_2_3_1 becomes 1, while percentage below stays 0.
        if (NumberUtils.notEqual(row.getNumeric("wp_tqty"), 0)) {
            num1=NumberUtils.divide(row.getNumeric("wp_fpsqty"), row.getNumeric("wp_tqty"));
        }
        num1 = NumberUtils.subtract(BigDecimal.ONE, num1);
        obj.setObject("2_2_3_1", num1);
        BigDecimal num2 = BigDecimal.ZERO;
        if (NumberUtils.notEqual(row.getNumeric("wp_tqty"), 0)) {
            // The ratio is truncated to two places before scaling. With 2 passed of 3, 0.66 gives
            // 66, so percentage is 34; with 95 of 100, percentage is 5.
            num2 = NumberUtils.divide(row.getNumeric("wp_fpsqty"), row.getNumeric("wp_tqty"), 2, RoundingMode.DOWN);
            num2 = NumberUtils.multiply(num2, 100);
            num2 = NumberUtils.subtract(BigDecimal.valueOf(100), num2);
        }
        obj.setObject("percentage", num2);
        result.setObject("init_defe_rate",obj);


    }

    //按指定小数位截断并去掉末尾的0
    public String getNumber(BigDecimal num, int scale) {
        return new BigDecimal(NumberUtils.divide(num, 1,scale, RoundingMode.DOWN).toString()).stripTrailingZeros().toPlainString();
    }

    //保留两位小数去最后的0
    public BigDecimal getNumber(BigDecimal num) {
        return new BigDecimal(getNumber(num,2));
    }

    //按指定小数位截断并去掉末尾的0
    public BigDecimal getNumber(int scale,BigDecimal num) {
        return new BigDecimal(getNumber(num,scale));
    }

    /**
     * Fills bs_mo_prog with ring (t_qty/p_qty), a "t_qty<sep>p_qty" progress text, the two
     * quantities, and a percentage.
     */
    private void getBsMoProg(Params result, DataRow actualParams) {
        // The sum is taken per MO across all progress rows. A missing sum is shown as t_qty 0.
        String getBsMoProg = "select a.mo_code,a.p_qty,case when b.t_qty is null then 0 else b.t_qty end t_qty \n" +
                "from bs_mo a \n" +
                "left join (\n" +
                "select mo_code,sum(t_qty) t_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code group by mo_code\n" +
                ") b on a.mo_code=b.mo_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code";
        DataRow row = masterDaoHelper.selectOne(getBsMoProg, actualParams);

        DataRow obj = DataRowImpl.create();
        BigDecimal round = BigDecimal.ZERO;
        if(row == null){
            obj.setObject("ring", round);
            obj.setObject("progress", obj.getNumeric("t_qty")+messageHelper.get("bs_id_qrcode_split_rel.8")+obj.getNumeric("p_qty"));
            obj.setObject("t_qty", round);
            obj.setObject("p_qty", round);
            obj.setObject("percentage", round);
            result.setObject("bs_mo_prog",obj);
            return;
        }
        // A p_qty of zero is replaced by one, so 5 made against p_qty 0 gives ring 5 and
        // percentage 500.
        round= NumberUtils.divide(row.getNumeric("t_qty") , NumberUtils.equal(row.getNumeric("p_qty"),0) ? BigDecimal.ONE : row.getNumeric("p_qty"));
        obj.setObject("ring", round);
        obj.setObject("t_qty", row.getNumeric("t_qty"));
        obj.setObject("p_qty", row.getNumeric("p_qty"));
        obj.setObject("progress", getNumber(obj.getNumeric("t_qty"),2)+messageHelper.get("bs_id_qrcode_split_rel.8")+getNumber(obj.getNumeric("p_qty"),2));
        BigDecimal percentage = BigDecimal.ZERO;
        // The quotient is truncated to six places, then multiplied by 100 and rounded half up to
        // two places: 1 of 3 gives 0.333333, which becomes 33.33.
        percentage = NumberUtils.divide(row.getNumeric("t_qty"), NumberUtils.equal(row.getNumeric("p_qty"),0) ? BigDecimal.ONE : row.getNumeric("p_qty"),6, RoundingMode.DOWN);
        percentage = NumberUtils.multiply(percentage, 100, 2, RoundingMode.HALF_UP);
        obj.setObject("percentage", percentage);
        result.setObject("bs_mo_prog",obj);


    }

    /**
     * Fills mo_info with the MO's header. The joins add line, plan dates, product name and
     * description, and customer name.
     */
    private void getBsMo(Params result, DataRow actualParams) {
        String sql = "select b.pl_code,a.mo_code,b.pbdate,b.pedate,a.p_qty,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "a.cust_code,e.cust_name,a.phase_code,a.mo_stat,a.mo_type,a.pt_code,a.org_code \n" +
                "from bs_mo a \n" +
                "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n" +
                "left join bs_cust e on a.cust_code =e.cust_code  \n" +
                "where c.phase_type=5 and a.mo_stat in (2,3) \n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code";
        DataRow row = masterDaoHelper.selectOne(sql, actualParams);
        // p_qty is replaced by its value truncated to 2 decimals. An MO outside phase type 5 has
        // no row, and mo_info is then null.
        if (row != null) {
            row.setObject("p_qty",getNumber(row.getNumeric("p_qty")));
        }
        result.setObject("mo_info",row);
    }


    /**
     * Formats the hour of the day in the JVM's default time zone without zero padding: 9 o'clock
     * becomes "9:00" and 14 becomes "14:00".
     */
    private String getHour(final Date date){
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int h = instance.get(Calendar.HOUR_OF_DAY);
        return h+":00";
    }

    /**
     * Returns the MO's row from bs_mo_tp after checking that both keys are present.
     */
    public DataRow getMoTp(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code" },
                3);
        final String sql = "select * from bs_mo_tp where org_code =:org_code and mo_code =:mo_code ";
        DataRow info = masterDaoHelper.selectOne(sql,params);
        return info;
    }

}
