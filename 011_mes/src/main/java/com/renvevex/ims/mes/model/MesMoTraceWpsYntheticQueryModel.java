/*
 * Serves a production-order query screen and a trace endpoint that builds, for one order, a
 * summary of label tracking, step progress and the remaining quantities of material records at
 * board and tray positions. The constructor registers the base order query and a child query for
 * label-track rows, and beforeSelect supplies a default sort. getTraceSipYnthetic runs two summary
 * queries, reads the order's SMT and line settings, and passes control to one of three private
 * variants. Each variant fills the same result row under the keys l_board and l_tray. The variants
 * share a pattern: load the order and SMT rows, derive a date window and quantity factors,
 * classify positions, then run a board query and a tray query built from SQL fragments.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under a data-model path; the inherited query machinery runs the base SQL set in the
 * constructor, and the trace endpoint adds its own hand-built queries.
 */
@DataModel("mes/mesMoTraceWpsYntheticQuery")
public class MesMoTraceWpsYntheticQueryModel extends QueryDataModel {

    /**
     * Runs the raw SQL strings built in this class, binding the :name placeholders from the row
     * passed in.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * Gives the per-phase parameter that decides whether the material-load existence filter is
     * added to the position queries.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Setup order matters here: the model code and table name come first, then the base select and
     * the child model, so that the framework has the whole query definition before any select
     * runs.
     */
    public MesMoTraceWpsYntheticQueryModel() {

        this.setModelCode("mes_mo_trace_wps_ynthetic_query");
        this.setTableName("bs_mo");

        // temp_pqty adds up the progress quantities of bs_mo_prog into one row per org and order,
        // so that the left join cannot multiply order rows. Each summed quantity, and the line
        // flags from bs_pl_smt, fall back to 0 or N'n' when no progress or line row matches. For
        // example, an order with no bs_mo_prog rows still returns t_qty 0.
        String baseSelectSql = "with temp_pqty as(\n" +
                "select org_code ,mo_code ,max(tf_date )," +
                "\nsum(t_qty) t_qty ," +
                "\nsum(top_t_qty) top_t_qty , " +
                "\nsum(bot_t_qty) bot_t_qty , " +
                "\nsum(one_t_qty) one_t_qty , " +
                "\nsum(two_t_qty) two_t_qty  \nfrom bs_mo_prog \n" +
                "group by org_code ,mo_code \n)\n" +
                "select m.*,m.init_pbdate pbdate,m.init_pedate pedate,\n" +
                "case when pls.is_twoway is null then N'n' else pls.is_twoway end is_twoway,\n" +
                "case when pls.dev_model is null then 0 else pls.dev_model end dev_model,\n" +
                "ph.phase_name ,ph.phase_type ,prod.mtrl_name prod_name," +
                "prod.mtrl_desc prod_desc,\n" +
                "cust.cust_name ,pt.pt_name ,pl.pl_code ,pl.pl_name ,tp.tp_name ,\n" +
                "case when ms.bom_side is null then 0 else ms.bom_side end bom_side,ms.joined_board ,\n" +
                "case when p.t_qty is null then 0 else p.t_qty end t_qty,\n" +
                "case when p.top_t_qty is null then 0 else p.top_t_qty end top_t_qty,\n" +
                "case when p.bot_t_qty is null then 0 else p.bot_t_qty end bot_t_qty,\n" +
                "case when p.one_t_qty is null then 0 else p.one_t_qty end one_t_qty,\n" +
                "case when p.two_t_qty is null then 0 else p.two_t_qty end two_t_qty,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from bs_mo m \n" +
                "left join bs_mo_smt ms on ms.org_code =m.org_code and ms.mo_code =m.mo_code \n" +
                "left join bs_mo_sched sd on sd.org_code =m.org_code and sd.mo_code =m.mo_code \n" +
                "left join bs_pl_smt pls on pls.org_code =sd.org_code and pls.pl_code =sd.pl_code \n" +
                "left join bs_phase ph on ph.org_code =m.org_code and ph.phase_code =m.phase_code \n" +
                "left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n"+
                "left join bs_cust cust on cust.cust_code =m.cust_code \n"+
                "left join bs_pt pt on pt.org_code =m.org_code and pt.pt_code =m.pt_code \n"+
                "left join bs_pl pl on pl.org_code =sd.org_code and pl.pl_code =sd.pl_code \n"+
                "left join bs_tp tp on tp.org_code =m.org_code and tp.tp_code =m.tp_code \n"+
                "left join temp_pqty p on p.org_code=m.org_code and p.mo_code=m.mo_code \n"+
                "left join ims_org r on r.org_code =m.org_code \n"+
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n";

        this.setBaseSelectSql(baseSelectSql);

        // The child rows are the label-track records of one order. Their :org_code and :mo_code
        // placeholders are filled from the selected master row, and route-step data is joined
        // through mo_tpwp_id so that each record gets its wp_code and tp_seq.
        SubDataModel subModel1 = new SubDataModel("mes_mo_lb_track");
        subModel1.setBaseSelectSql(
                "select m.*,pl.pl_name ,wp.wp_code,wp.wp_name,r.org_name ,vcn.created_name,vun.updated_name,tpwp.tp_seq \n" +
                        "from mes_mo_lb_track m \n" +
                        "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n"+
                        "left join bs_mo_tpwp tpwp on tpwp.mo_tpwp_id =m.mo_tpwp_id and tpwp.mo_code =m.mo_code\n"+
                        "left join bs_wp wp on wp.org_code =tpwp.org_code and wp.wp_code =tpwp.wp_code \n"+
                        "left join ims_org r on r.org_code =m.org_code \n" +
                        "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                        "where m.org_code =:org_code and m.mo_code=:mo_code \n");
        // Sorting by tp_seq lists the child records in route-step order. The value comes from the
        // bs_mo_tpwp join, so unmatched rows have a null tp_seq.
        subModel1.setOrderBy("tp_seq asc");
        add(subModel1);
    }

    /**
     * Only fills a sort when the caller gave none, so the newest order codes come first by
     * default; an explicit sort from the client is left as it is.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("mo_code desc");
        }
    }

    /**
     * Needs org_code and mo_code in the body. The two summary tables are filled in every case. The
     * variant is chosen from the bom_side, is_twoway, dev_model and twoway_whole_type values of a
     * single SMT and schedule row. If that row is missing, the result goes back with empty l_board
     * and l_tray tables.
     */
    @ResponseBody
    @RequestMapping(value = "/getTraceSipYnthetic", method = RequestMethod.POST)
    public DataRow getTraceSipYnthetic(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code","mo_code"},1L);

        // The empty tables are set first, so the keys exist even when the method returns early
        // after the settings lookup finds no row.
        DataRow result = new DataRowImpl();
        DataTable l_board=new DataTable();
        DataTable l_tray=new DataTable();
        result.setObject("l_board",l_board);
        result.setObject("l_tray",l_tray);
        // Groups the order's label-track rows by et_side and is_post, and mes_lb_code_count gives
        // the number of rows in each group. global_id numbers the groups as strings so that the
        // client has a row key.
        String getMesMoLbTrack = "select cast(row_number() over(order by max(1) asc) as varchar(128)) global_id,et_side,is_post,count(1) as mes_lb_code_count,\n" +
                "count(lb_qty) as lb_qty,org_code,mo_code\n" +
                "from mes_mo_lb_track \n" +
                "where org_code=:org_code and mo_code =:mo_code\n" +
                "group by org_code,mo_code,et_side,is_post \n" +
                "order by et_side \n";
        DataTable dtMesMoLbTrack=masterDaoHelper.select(getMesMoLbTrack,params);
        result.setObject("mes_mo_lb_track",dtMesMoLbTrack);

        // Adds up wp_psqty per route step from progress rows not marked cancelled, ordered by step
        // seq. Steps are reached through mo_tpwp_id, so progress rows with no matching route step
        // collapse into a group with null step fields.
        String getBsMoProgWp="select cast(row_number() over(order by max(1) asc) as varchar(128)) global_id,\n" +
                "bmt.wp_code ,wp.wp_name ,bmt.seq,sum(m.wp_psqty) as wp_psqty \n" +
                "from bs_mo_prog_wp m \n" +
                "left join bs_mo_tpwp bmt on m.mo_tpwp_id = bmt.mo_tpwp_id and bmt.mo_code =m.mo_code\n"+
                "left join bs_wp wp on wp.org_code =bmt.org_code and wp.wp_code =bmt.wp_code \n"+
                "where m.is_cancel=N'n' and m.org_code =:org_code and m.mo_code =:mo_code \n" +
                "group by bmt.seq,bmt.wp_code ,wp.wp_name,bmt.seq \n" +
                "order by bmt.seq \n";
        DataTable dtBsMoProgWp=masterDaoHelper.select(getBsMoProgWp,params);
        result.setObject("bs_mo_prog_wp",dtBsMoProgWp);

        // The inner joins need an SMT row, an order row and a schedule row, all for the same org
        // and order. The line flags come from bs_pl_smt by the scheduled pl_code, so is_twoway and
        // dev_model are null when the line has no SMT settings, and that leads to the last branch.
        String getSql="select a.global_id,a.org_code ,a.mo_code,b.pl_code,a.bom_side,a.twoway_whole_type,d.is_twoway,d.dev_model\n" +
                "from bs_mo_smt a  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"+
                "left join bs_pl_smt d on a.org_code=d.org_code and b.pl_code=d.pl_code\n"+
                "where a.org_code=:org_code and a.mo_code =:mo_code\n";
        DataRow dr=masterDaoHelper.selectOne(getSql,params);

        // With no matching settings row, only the two summary tables and the empty board and tray
        // tables are returned.
        if (dr==null){
            return result;
        }
        // pick the query variant from the BOM side and the line's two-way / device model settings
        if (0 == dr.getInt("bom_side") && "y".equals(dr.getString("is_twoway")) && 1 == dr.getInt("dev_model")) {
            // Example: bom_side 0, is_twoway y, dev_model 1 and twoway_whole_type 0 choose the
            // front-and-back variant; the same flags with twoway_whole_type 2 choose the ordinary
            // one.
            if (0 == dr.getInt("twoway_whole_type")) {
                return getFrontAndBackYnthetic(params, result);
            } else {
                return getOrdinaryYnthetic(params, result);
            }
        } else if (0 !=dr.getInt("bom_side") && "y".equals(dr.getString("is_twoway")) && 1 == dr.getInt("dev_model")) {
            // Example: bom_side 1 on a two-way line with dev_model 1 goes to the double
            // single-sided variant, which splits positions by track_num.
            return getDoubleSingleSidedYnthetic(params, result);
        } else {
            // This branch is reached when the line is not two-way or dev_model is not 1. Here the
            // choice rests only on bom_side and twoway_whole_type; for example, is_twoway n with
            // bom_side 0 and twoway_whole_type 0 still gives front-and-back.
            if (0 == dr.getInt("bom_side")  &&  0 == dr.getInt("twoway_whole_type")) {
                return getFrontAndBackYnthetic(params, result);
            } else {
                return getOrdinaryYnthetic(params, result);
            }
        }
    }

      /**
       * Treats the order as one side: all board positions get et_side 0. It replaces l_board and
       * l_tray with fresh empty tables, then fills l_board when single-sided positions exist and
       * have available records. It fills l_tray for tray, mixed or two-sided positions. It returns
       * early, with both tables empty, when the order or SMT row is missing, when there is no
       * first board date, or when no position qualifies.
       */
      private  DataRow getOrdinaryYnthetic(DataRow params,DataRow result){
        DataTable l_board=new DataTable();
        DataTable l_tray=new DataTable();
        result.setObject("l_board",l_board);
        result.setObject("l_tray",l_tray);
        // The same row is used first to look up the order and SMT records by model_code, and
        // later, after clear(), as the set of named SQL parameters.
        DataRow selectParams=new DataRowImpl();
        selectParams.setString("org_code",params.getString("org_code"));
        selectParams.setString("mo_code",params.getString("mo_code"));
        selectParams.setString("model_code","bs_mo");
        selectParams.setLong("check_type",0L);
        // check_type 0 is passed with model_code bs_mo; a null result ends the method with empty
        // tables.
        DataRow bs_mo= checkHelper.checkData(selectParams);
        if (bs_mo==null){
            return result;
        }
        selectParams.setString("model_code","bs_mo_smt");
        DataRow bs_mo_smt= checkHelper.checkData(selectParams);
        if (bs_mo_smt==null){
            return result;
        }
        // mo_stat later decides whether cancelled or unavailable sides are filtered out (any value
        // other than 4 filters them). lbstat_type and joined_board scale the quantities.
        int a_mo_stat=bs_mo.getInt("mo_stat");
        int a_lbstat_type=bs_mo_smt.getInt("lbstat_type");
        // joined_board is at least 1, so a stored 0 or negative value becomes 1 and the tray
        // dosage division can never divide by zero.
        int a_joined_board=Math.max(bs_mo_smt.getInt("joined_board"),1);
        // Read by phase code from the order row. A value of 1 makes each position query keep only
        // positions that have a load record in mes_mo_mtrl_ld within the date window.
        int mesp0049= bsPhasePrmService.getInt(params.getString("org_code"),bs_mo.getString("phase_code"),"mesp0049",true);
        Date date1=new Date();
        Date date2=new Date();
        // Clearing removes model_code and check_type, so only the placeholders the queries use are
        // bound from here on.
        selectParams.clear();
        // pos1 marks single-sided board positions (types 1 or 3, not mixed, dosage on exactly one
        // side) and pos2 marks tray, mixed or two-sided ones. The outer case maps them: both
        // present gives 3, only pos1 gives 1, only pos2 gives 2, and none gives 0.
        StringBuilder getLposType= new StringBuilder("select case when pos1=1 and pos2=2 then 3 when pos1=1 then 1 when pos2=2 then 2 else 0 end l_postype\n" +
                "from (select max(case when pos_type in (1,3) and is_mixed=N'n' and  (top_dosage>0 and bot_dosage=0 or top_dosage=0 and bot_dosage>0)  then 1 else 0 end) pos1,\n" +
                "max(case when pos_type =2 or is_mixed=N'y' or top_dosage>0 and bot_dosage>0 then 2 else 0 end) pos2\n" +
                "from bs_mo_mtrlloc a where org_code=:org_code and mo_code=:mo_code \n");
        // selectOne over ascending tb_date takes the earliest board date of the order's progress
        // rows as the anchor of the window.
        String getDate="select tb_date from bs_mo_prog\n" +
                "where org_code=:org_code and mo_code=:mo_code\n" +
                "order by tb_date asc";
        DataRow tbDate=masterDaoHelper.selectOne(getDate,params);
        // With no progress row, or a null date, no window can be derived, so both tables stay
        // empty.
        if (tbDate==null || tbDate.isNull("tb_date")){
            return result;
        }
        // records are searched from 3 days before to 60 days after the first board date
        date1=DateTimeUtils.addDays(tbDate.getDate("tb_date"),-3);
        date2=DateTimeUtils.addDays(tbDate.getDate("tb_date"),60);
        selectParams.setObject("date1",date1);
        selectParams.setObject("date2",date2);
        // In the board query these two values scale t_qty: with lbstat_type 2 and joined_board 4,
        // a record with t_qty 10 counts as 40, while any other lbstat_type counts it as 10.
        selectParams.setObject("lbstat_type",a_lbstat_type);
        selectParams.setObject("joined_board",a_joined_board);
        // The exists clause is appended before the ") t1" closer, so it lands in the inner
        // select's where clause and limits the classification to positions loaded inside the
        // window.
        if (mesp0049==1){
            getLposType.append("and exists( select 1 from mes_mo_mtrl_ld x\n"+
                    "where x.org_code=a.org_code and x.mo_code=a.mo_code\n" +
                    "and x.dev_code=a.dev_code and a.sub_code=x.sub_code\n" +
                    "and x.pos_code=a.pos_code and x.ld_date between :date1 and :date2 )\n");
        }
        getLposType.append(") t1\n");
        selectParams.setObject("org_code",params.getObject("org_code"));
        selectParams.setObject("mo_code",params.getObject("mo_code"));
        DataRow l_postype=masterDaoHelper.selectOne(String.valueOf(getLposType),selectParams);

        // 0 means the order has no qualifying position of either kind, so the board and tray
        // queries are skipped.
        if( 0 == l_postype.getInt("l_postype")){
            return result;
        }
        // temp_pos picks single-sided main positions. For grouped locations (locgrp_flag y),
        // grp_seq is the mtrlloc_id and max_seq is the largest one among those sharing mo_code and
        // main_code. The row where grp_seq equals max_seq stands for the group. Ungrouped rows
        // have both set to N'0', so they stand for themselves.
        StringBuilder getBoard= new StringBuilder("with temp_pos as(" +
                "  select global_id ,mo_code,dev_code,sub_code,pos_code,pos_type,0 et_side , " +
                "case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq," +
                "\ncase when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code) else N'0' end max_seq \n" +
                "from bs_mo_mtrlloc a \n" +
                "where org_code=:org_code and mo_code=:mo_code and pos_type in (1,3) \n" +
                "and dosage>0 and is_mixed=N'n'  and (top_dosage>0 and bot_dosage=0 or top_dosage=0 and bot_dosage>0 ) \n" +
                "and is_main=N'y' \n");
        if (mesp0049==1){
            getBoard.append(" and exists( select 1 from mes_mo_mtrl_ld x  " +
                    "where x.org_code=a.org_code and x.mo_code=a.mo_code and x.dev_code=a.dev_code " +
                    "and a.sub_code=x.sub_code and x.pos_code=a.pos_code and x.ld_date between :date1 and :date2) \n");
        }
        // temp_board maps records on a grouped position to the group's representative through
        // c.max_seq = d.grp_seq, so v_qtys adds up over the whole group. Example: lbstat_type 2,
        // joined_board 4, t_qty 10, tracked 15 gives v_qty 25. Records where the scaled t_qty does
        // not exceed the tracked qty are dropped. In the outer select, mes_is_cancel is y for the
        // side when any position lacks a record, and avalib_fp_qtys is the smallest v_qtys, with
        // null counted as 0.
        getBoard.append("),\ntemp_board as(select a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code, \n" +
                "case when d.mo_code is null then a.sub_code else d.sub_code end sub_code, " +
                "  case when d.mo_code is null then a.pos_code else d.pos_code end pos_code,\n" +
                "a.track_num,a.lpn_id,a.et_side,a.pos_type,a.ld_inc,a.mtrl_code, a.et_flag,a.lpn,   \n" +
                "a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end v_qty, \n" +
                "sum(a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end)  over(partition by   \n" +
                "case when d.mo_code is null then a.dev_code else d.dev_code end,   case when d.mo_code is null then a.sub_code else d.sub_code end,\n" +
                "case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys,\n" +
                "case when b.wpet_inc is null then null else N'e' end edit_type,c.grp_seq,c.max_seq    from mes_mo_wp_et a   left join mes_mo_wp_track b on a.wpet_inc=b.wpet_inc \n" +
                "left join temp_pos c on a.dev_code=c.dev_code and a.sub_code=c.sub_code and a.pos_code=c.pos_code and c.max_seq<>N'0' \n" +
                "left join temp_pos d on c.max_seq=d.grp_seq\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (1,3)  and a.created_date between :date1 and :date2  \n" +
                "and a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end >case when b.wpet_inc is null then 0 else b.track_qty end  )\n" +
                "select a.global_id ,a.mo_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.wpet_inc,a.ld_inc,a.lpn_id,a.lpn,a.pos_type,a.et_side,0 dosage,a.flag,\n" +
                " a.v_qty,a.v_qtys,a.mes_is_cancel,a.avalib_fp_qtys,a.edit_type,0 track_qty,0 side_cn,b.t_qty ,b.suck_qty,\n" +
                "  c.dev_name,d.mtrl_name,d.mtrl_desc\n" +
                "from( select a.global_id ,a.mo_code,a.dev_code,a.sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type, a.et_side,\n" +
                "case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys,\n" +
                "max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) mes_is_cancel,  \n" +
                "min(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys, b.edit_type\n" +
                "from (select * from temp_pos where grp_seq=max_seq) a   \n"+
                "left join temp_board b on a.dev_code=b.dev_code and a.sub_code=b.sub_code and a.pos_code=b.pos_code  \n"+
                "order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc  ) a  \n"+
                "left join mes_mo_wp_et b on a.ld_inc = b.ld_inc\n"+
                "left join bs_dev c on c.org_code = :org_code and c. dev_code = a.dev_code\n" +
                "left join bs_mtrl d on d.org_code = :org_code and d. mtrl_code = a.mtrl_code\n");
            // Unless mo_stat is 4, the side is shown only when every representative position has a
            // record and all have positive remaining quantity; with mo_stat 4 these filters are
            // not applied.
            if(4 != a_mo_stat){
                getBoard.append("where mes_is_cancel=N'n' \nand avalib_fp_qtys>0 ");
            }
        DataTable dtBoard =masterDaoHelper.select(String.valueOf(getBoard),selectParams);
        // When board positions should exist (l_postype 1 or 3) but none survive the filters, the
        // method returns before the tray query, so even for l_postype 3 l_tray stays empty.
        Boolean judge =dtBoard.isEmpty() && (l_postype.getInt("l_postype")==1 || l_postype.getInt("l_postype")==3);
        if(judge){
          return result;
        }
        // The board table is stored only when the positions include the board kind; with l_postype
        // 2 the board rows are discarded and only the tray is filled.
        judge =dtBoard.isNotEmpty() && (l_postype.getInt("l_postype")==1 || l_postype.getInt("l_postype")==3);
        if (judge){
            result.setObject("l_board",dtBoard);
        }
        // Tray positions are grouped per device and main_code, and types 1 and 3 are shown as type
        // 2. Dosage is the largest dosage divided unless lbstat_type is 1: for example, max dosage
        // 8 with lbstat_type 2 and joined_board 4 gives 2, and with lbstat_type 1 gives 8.
        StringBuilder getLtray= new StringBuilder("with temp_pos as(" +
                " select cast(row_number ()over(order by 1) as varchar(128)) global_id,mo_code,dev_code,main_code pos_code," +
                "case when pos_type in (1,3) then 2 else pos_type end pos_type,0 et_side," +
                "\nmax(dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,0 side_cn \n" +
                "from bs_mo_mtrlloc a  \n" +
                "where org_code=:org_code and mo_code=:mo_code  \n" +
                "and (pos_type =2 or pos_type =4 or is_mixed=N'y' or top_dosage>0 and bot_dosage>0 ) \n" +
                "and dosage>0 and is_main=N'y'");
        if (mesp0049==1){
            getLtray.append("and exists\n(select 1 from mes_mo_mtrl_ld x \n"+
                    "where a.org_code=x.org_code and a.mo_code=x.mo_code \n"+
                    "and a.dev_code=x.dev_code and a.main_code=x.main_code \n" +
                    "and x.ld_date between :date1 and :date2 " +
                    "and case when a.pos_type=2 then a.main_code else a.pos_code end=case when x.pos_type=2 then x.main_code else x.pos_code end)");
        }

            // Tray records of types 2 and 4 are matched by dev_code and pos_code, with no scaling,
            // and v_qtys adds up over each device and position. Each remaining record becomes its
            // own row, and avalib_fp_qtys is that record's own v_qty, so only rows with a positive
            // remaining quantity are kept.
            getLtray.append("group by a.mo_code,a.dev_code,a.main_code,pos_type),\n" +
                "temp_board as(  select a.*,a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end v_qty, \n" +
                "sum(a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end) over(partition by a.dev_code,a.pos_code) v_qtys,\n" +
                "case when b.wpet_inc is null then null else N'e' end edit_type  \n" +
                "from mes_mo_wp_et a   left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (2,4)  and a.created_date between :date1 and :date2   \n" +
                "and a.t_qty>case when b.wpet_inc is null then 0 else b.track_qty end )\n" +
                "select x.global_id,x.mo_code,x.dev_code,x.sub_code,x.pos_code,x.mtrl_code,x.wpet_inc,x.ld_inc,x.lpn_id,x.lpn,x.pos_type,x.et_side,x.dosage,\n" +
                "x.flag,x.v_qty,x.v_qtys,x.mes_is_cancel,avalib_fp_qtys,x.edit_type,0 track_qty,x.side_cn,b.t_qty ,b.suck_qty,\n" +
                "  c.dev_name,d.mtrl_name,d.mtrl_desc\n" +
                "from\n" +
                "(select a.global_id,a.mo_code,a.dev_code,N'-' sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type,\n" +
                "a.et_side,a.dosage,case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys ,\n" +
                "max(case when b.dev_code is null then N'y' else N'n' end)over(partition by a.et_side) mes_is_cancel,\n" +
                "b.v_qty avalib_fp_qtys," +
                "\nb.edit_type,a.side_cn  from temp_pos a  \n" +
                "left join temp_board b on a.dev_code=b.dev_code and a.pos_code=b.pos_code \n" +
                "order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc ) x  \n" +
                "left join mes_mo_wp_et b on x.ld_inc = b.ld_inc\n" +
                "left join bs_dev c on c.org_code = :org_code and c. dev_code = x.dev_code\n" +
                "left join bs_mtrl d on d.org_code = :org_code and d. mtrl_code = x.mtrl_code\n" +
                "where avalib_fp_qtys>0 \n");
        // The tray rows of a side are kept only when every tray position of that side has a
        // record, unless mo_stat is 4.
        if(a_mo_stat != 4){
            getLtray.append("and mes_is_cancel=N'n' \n");
        }
        // The tray result replaces the empty table even when it has no rows.
        DataTable dtTray =masterDaoHelper.select(String.valueOf(getLtray),selectParams);
        result.setObject("l_tray",dtTray);
        return result;
    }

    /**
     * Handles orders whose single-sided board positions split into top (et_side 1) and bottom
     * (et_side 2) by which dosage is positive. Board records must match on et_side as well as on
     * position, and o_etside_c reports a side that has positions without records. Tray positions
     * include two-sided board positions and are listed once per side they carry dosage on. The
     * early exits follow the same pattern as the ordinary variant.
     */
    private DataRow getFrontAndBackYnthetic(DataRow params, DataRow result){
        DataTable l_board=new DataTable();
        DataTable l_tray=new DataTable();
        result.setObject("l_board",l_board);
        result.setObject("l_tray",l_tray);
        DataRow selectParams=new DataRowImpl();
        selectParams.setString("org_code",params.getString("org_code"));
        selectParams.setString("mo_code",params.getString("mo_code"));
        selectParams.setString("model_code","bs_mo");
        selectParams.setLong("check_type",0L);
        DataRow bs_mo= checkHelper.checkData(selectParams);
        if (bs_mo==null){
            return result;
        }
        selectParams.setString("model_code","bs_mo_smt");
        DataRow bs_mo_smt= checkHelper.checkData(selectParams);
        if (bs_mo_smt==null){
            return result;
        }
        int a_mo_stat=bs_mo.getInt("mo_stat");
        int a_lbstat_type=bs_mo_smt.getInt("lbstat_type");
        int a_joined_board=Math.max(bs_mo_smt.getInt("joined_board"),1);
        int mesp0049= bsPhasePrmService.getInt(params.getString("org_code"),bs_mo.getString("phase_code"),"mesp0049",true);
        Date date1=new Date();
        Date date2=new Date();
        selectParams.clear();
        // The classification uses the product of top and bottom dosage: a product of 0 on types 1
        // or 3 counts as board (pos1), and a positive product, or type 2, counts as tray (pos2).
        // This query has no load-record filter.
        StringBuilder getLposType= new StringBuilder("select case when pos1=1 and pos2=2 then 3  when pos1=1 then 1  when pos2=2 then 2  else 0 end l_postype  \n" +
                "from (select max(case when pos_type in (1,3) and top_dosage*bot_dosage=0 then 1 else 0 end) pos1," +
                "\nmax(case when pos_type =2 or pos_type in(1,3) and top_dosage*bot_dosage>0 then 2 else 0 end) pos2\n" +
                "from bs_mo_mtrlloc where org_code=:org_code and  mo_code=:mo_code) a");
        String getDate="select tb_date from bs_mo_prog\n" +
                "where org_code=:org_code and mo_code=:mo_code\n" +
                "order by tb_date asc";
        DataRow tbDate=masterDaoHelper.selectOne(getDate,params);
        if (tbDate==null){
            return result;
        }
        date1=DateTimeUtils.addDays(tbDate.getDate("tb_date"),-3);
        date2=DateTimeUtils.addDays(tbDate.getDate("tb_date"),60);
        selectParams.setObject("date1",date1);
        selectParams.setObject("date2",date2);
        selectParams.setObject("lbstat_type",a_lbstat_type);
        selectParams.setObject("joined_board",a_joined_board);

        selectParams.setObject("org_code",params.getObject("org_code"));
        selectParams.setObject("mo_code",params.getObject("mo_code"));
        DataRow l_postype=masterDaoHelper.selectOne(String.valueOf(getLposType),selectParams);
        if( 0 == l_postype.getInt("l_postype")){
            return result;
        }
        // et_side is 1 when top_dosage is positive and 2 otherwise. Group representatives are
        // chosen per side, because the max_seq partition also includes the side.
        StringBuilder getBoard= new StringBuilder("with temp_pos as(  select a.global_id ,mo_code,dev_code,sub_code,pos_code,pos_type,case when top_dosage>0 then 1 else 2 end et_side,\n" +
                "case when locgrp_flag=N'y' then mtrlloc_id else N'0' end  grp_seq, \n" +
                "case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code,case when top_dosage>0 then 1 else 2   end) else N'0' end max_seq \n" +
                "from bs_mo_mtrlloc a \n" +
                "where org_code=:org_code and mo_code=:mo_code and pos_type in (1,3) and (top_dosage>0 and bot_dosage=0 or top_dosage=0 and bot_dosage>0)  and is_main=N'y' \n");
        if(mesp0049 == 1){
            getBoard.append("and exists( select 1 from mes_mo_mtrl_ld x  \n"+
                    "where x.org_code=a.org_code and x.mo_code=a.mo_code \nand x.dev_code=a.dev_code and x.sub_code=a.sub_code \n"+
                    "and x.pos_code=a.pos_code and x.ld_date between :date1 and :date2 ) \n");
        }
            // Board records join positions on et_side too, so a top-side record cannot fill a
            // bottom-side position. o_etside_c is the largest et_side, over all rows, among
            // positions with no record; for example, if only bottom positions lack records, it is
            // 2, and null when none lack any.
            getBoard.append("),\n" +
                "temp_board as(  select a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code, \n" +
                "     case when d.mo_code is null then a.sub_code else d.sub_code end sub_code, case when d.mo_code is null then a.pos_code else d.pos_code end pos_code,\n" +
                "     a.track_num,a.lpn_id,a.et_side,a.pos_type,a.ld_inc,a.mtrl_code,a.et_flag,a.lpn,\n" +
                "     a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,  \n" +
                "     sum(a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end)  \n" +
                "       over(partition by case when d.mo_code is null then a.dev_code else d.dev_code end,case when d.mo_code is null then a.sub_code else d.sub_code end,\n" +
                "       case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys, \n" +
                "     case when b.wpet_inc is null then null else N'e' end edit_type\n" +
                "  from mes_mo_wp_et a   left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc \n" +
                "    left join temp_pos c on a.dev_code=c.dev_code and a.sub_code=c.sub_code and a.pos_code=c.pos_code and c.max_seq<>N'0' \n" +
                "    left join temp_pos d on c.max_seq=d.grp_seq where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (1,3)" +
                "  and a.created_date between :date1 and :date2  \n" +
                "    and a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end >case when b.wpet_inc is null then 0 else b.track_qty end )\n" +
                "select a.global_id ,a.mo_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.wpet_inc,a.ld_inc,a.lpn_id,a.lpn,a.pos_type,a.et_side,a.flag," +
                "\n  a.v_qty,a.v_qtys,a.mes_is_cancel,avalib_fp_qtys,a.edit_type,0 track_qty,0 side_cn,a.o_etside_c,b.t_qty ,b.dosage,b.suck_qty,\n" +
                "  c.dev_name,d.mtrl_name,d.mtrl_desc\n" +
                "from(  select a.global_id ,a.mo_code,a.dev_code,a.sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type, a.et_side,\n" +
                "    case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys,\n" +
                "    max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) mes_is_cancel,\n" +
                "    min(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys,  b.edit_type,\n" +
                "    max(case when b.dev_code is null then a.et_side else null end) over() o_etside_c\n" +
                "  from (select * from temp_pos where grp_seq=max_seq) a  \n" +
                "    left join temp_board b on a.dev_code=b.dev_code and a.sub_code=b.sub_code and a.pos_code=b.pos_code and a.et_side=b.et_side\n" +
                "  order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc) a  \n" +
                "  left join mes_mo_wp_et b on a.ld_inc = b.ld_inc\n" +
                "  left join bs_dev c on c.org_code = :org_code and c. dev_code = a.dev_code\n" +
                "  left join bs_mtrl d on d.org_code = :org_code and d. mtrl_code = a.mtrl_code \n");
        // As in the ordinary variant, this filter is skipped only for mo_stat 4.
        if(4 != a_mo_stat){
            getBoard.append("where mes_is_cancel=N'n' \n" +
                    "and avalib_fp_qtys>0 \n");
        }
        DataTable dtBoard =masterDaoHelper.select(String.valueOf(getBoard),selectParams);

        // An empty board result for l_postype 1 or 3 ends the method with l_tray still empty.
        Boolean judge =dtBoard.isEmpty() && (l_postype.getInt("l_postype")==1 || l_postype.getInt("l_postype")==3);
        if(judge){
            return result;
        }
        judge =dtBoard.isNotEmpty() && (l_postype.getInt("l_postype")==1 || l_postype.getInt("l_postype")==3);
        if (judge){
            result.setObject("l_board",dtBoard);
        }
       // tmp_srcloc takes tray positions of types 2 and 4, keyed by main_code, together with type
       // 1 or 3 positions that have dosage on both sides, keyed by pos_code. Group representatives
       // follow the same grp_seq and max_seq rule.
       StringBuilder getLtray= new StringBuilder("with tmp_srcloc as (" +
               "  select global_id,mo_code,mtrlloc_id,dev_code,case when pos_type in(1,3) then pos_code else main_code end pos_code," +
               "pos_type,main_code,dosage,top_dosage,bot_dosage,  case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq, \n" +
               "  case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code) " +
               " else N'0' end max_seq \n" +
               "  from bs_mo_mtrlloc a where org_code=:org_code and mo_code=:mo_code and (pos_type in(2,4) or pos_type in (1,3) and top_dosage>0 and bot_dosage>0 ) " +
               "and is_main=N'y'\n");
       if (mesp0049==1){
           getLtray.append("and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code " +
                   "and a.dev_code=x.dev_code and x.ld_date between :date1 and :date2\n" +
                   "and a.pos_code=case when x.pos_type in(2,4) then x.main_code else x.pos_code end) \n");
       }

           // Each representative source position yields a top row when top_dosage is positive and
           // a bottom row when bot_dosage is positive. side_cn is 2 when it also has dosage on the
           // other side. Example: top 3 and bottom 2 give two rows, each with side_cn 2, with
           // dosages 3 and 2 divided by joined_board unless lbstat_type is 1.
           getLtray.append(") ,\n" +
               "temp_pos as(" +
               "  select cast(row_number ()over(order by 1) as varchar(128)) global_id,mo_code,dev_code,pos_code,pos_type,1 et_side," +
               "min(mtrlloc_id) seq,max(top_dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,\n" +
               "    max(case when bot_dosage>0 then 2 else 1 end) side_cn \n" +
               "  from tmp_srcloc where grp_seq=max_seq and top_dosage>0 group by mo_code,dev_code,pos_code,pos_type \n" +
               "union all \n" +
               "  select cast(row_number ()over(order by 1) as varchar(128)) global_id,mo_code,dev_code,pos_code,pos_type,2 et_side," +
               "min(mtrlloc_id) seq,max(bot_dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage," +
               "\n    max(case when top_dosage>0 then 2 else 1 end) side_cn \n" +
               "  from tmp_srcloc where grp_seq=max_seq and bot_dosage>0  group by mo_code,dev_code,pos_code,pos_type ),\n" +
               "temp_board as(  \n" +
               "  select a.global_id ,a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code, \n" +
               " case when d.mo_code is null then a.pos_code else d.pos_code end pos_code, a.track_num,a.lpn_id,a.et_side,a.ld_inc,a.mtrl_code,a.et_flag,a.lpn, \n" +
               "  a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end v_qty, \n" +
               "    sum(a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end) over(partition by a.dev_code,a.pos_code) v_qtys,   " +
               " \n  case when b.wpet_inc is null then null else N'e' end edit_type    from mes_mo_wp_et a  left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc \n" +
               "  left join tmp_srcloc c on a.dev_code=c.dev_code and a.pos_code=c.pos_code and c.max_seq<>N'0' and c.pos_type in (1,3)  \n" +
               "  left join tmp_srcloc d on c.max_seq=d.grp_seq  where a.org_code=:org_code and a.mo_code=:mo_code  and a.pos_type in (2,4)  and a.created_date between :date1 and :date2   " +
               "and a.t_qty>case when b.wpet_inc is null then 0 else b.track_qty end   )\n" +
               "select x.global_id ,x.mo_code,x.dev_code,x.sub_code,x.pos_code,x.mtrl_code,x.wpet_inc,x.ld_inc,x.lpn_id,x.lpn,x.pos_type,x.et_side,x.dosage,\n" +
               "  x.flag,x.v_qty,x.v_qtys,x.mes_is_cancel,avalib_fp_qtys,x.edit_type,0 track_qty,x.side_cn,null o_etside_c,x.seq,b.t_qty ,b.suck_qty,\n" +
               "  c.dev_name,d.mtrl_name,d.mtrl_desc\n" +
               "from(select a.global_id ,a.mo_code,a.dev_code,N'-' sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type,\n" +
               "    a.et_side,a.dosage,case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys,a.seq,\n" +
               "    max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) mes_is_cancel,  b.v_qty avalib_fp_qtys,\n" +
               "    b.edit_type,a.side_cn  from temp_pos a  left join temp_board b on a.dev_code=b.dev_code and a.pos_code=b.pos_code\n" +
               "  order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc   ) x \n" +
               "left join mes_mo_wp_et b on x.ld_inc = b.ld_inc\n" +
               "  left join bs_dev c on c.org_code = :org_code and c. dev_code = x.dev_code\n" +
               "  left join bs_mtrl d on d.org_code = :org_code and d. mtrl_code = x.mtrl_code\n" +
               "  where avalib_fp_qtys>0\n");
       // The side-level cancel filter again applies only when mo_stat is not 4.
       if(4 != a_mo_stat){
           getLtray.append("and mes_is_cancel=N'n' \n");
       }
        DataTable dtTray =masterDaoHelper.select(String.valueOf(getLtray),selectParams);
        result.setObject("l_tray",dtTray);
        return result;
    }
    /**
     * Splits board positions by track_num, so et_side 1 or 2 comes straight from the material
     * location. Tray positions, mixed or with track_num 0, are listed once for each side with the
     * same dosage. The checks, the date window and the early returns match the other variants, and
     * o_etside_c again shows a side whose positions have no records.
     */
    private  DataRow getDoubleSingleSidedYnthetic(DataRow params,DataRow result){
        DataTable l_board=new DataTable();
        DataTable l_tray=new DataTable();
        result.setObject("l_board",l_board);
        result.setObject("l_tray",l_tray);
        DataRow selectParams=new DataRowImpl();
        selectParams.setString("org_code",params.getString("org_code"));
        selectParams.setString("mo_code",params.getString("mo_code"));
        selectParams.setString("model_code","bs_mo");
        selectParams.setLong("check_type",0L);
        DataRow bs_mo= checkHelper.checkData(selectParams);
        if (bs_mo==null){
            return result;
        }
        selectParams.setString("model_code","bs_mo_smt");
        DataRow bs_mo_smt= checkHelper.checkData(selectParams);
        if (bs_mo_smt==null){
            return result;
        }
        int a_mo_stat=bs_mo.getInt("mo_stat");
        int a_lbstat_type=bs_mo_smt.getInt("lbstat_type");
        int a_joined_board=Math.max(bs_mo_smt.getInt("joined_board"),1);
        int mesp0049= bsPhasePrmService.getInt(params.getString("org_code"),bs_mo.getString("phase_code"),"mesp0049",true);
        Date date1=new Date();
        Date date2=new Date();
        selectParams.clear();
        // Here the classification rests on track_num and is_mixed, not on dosages: a non-mixed
        // position with a non-zero track counts as board, and a mixed or track-0 position counts
        // as tray. The codes 0 to 3 combine as in the other variants.
        StringBuilder getLposType= new StringBuilder("select case when pos1=1 and pos2=2 then 3  when pos1=1 then 1\n" +
                "  when pos2=2 then 2  else 0 end l_postype\n" +
                "from (select max(case when is_mixed=N'n' and track_num<>0 then 1 else 0 end) pos1,max(case when is_mixed = N'y' or track_num=0 then 2 else 0 end) pos2 \n" +
                "from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code) a");
        String getDate="select tb_date from bs_mo_prog\n" +
                "where org_code=:org_code and mo_code=:mo_code\n" +
                "order by tb_date asc";
        DataRow tbDate=masterDaoHelper.selectOne(getDate,params);
        if (tbDate==null || tbDate.isNull("tb_date")){
            return result;
        }
        date1=DateTimeUtils.addDays(tbDate.getDate("tb_date"),-3);
        date2=DateTimeUtils.addDays(tbDate.getDate("tb_date"),60);
        selectParams.setObject("date1",date1);
        selectParams.setObject("date2",date2);
        selectParams.setObject("lbstat_type",a_lbstat_type);
        selectParams.setObject("joined_board",a_joined_board);
        selectParams.setObject("org_code",params.getObject("org_code"));
        selectParams.setObject("mo_code",params.getObject("mo_code"));
        DataRow l_postype=masterDaoHelper.selectOne(String.valueOf(getLposType),selectParams);
        if( 0 == l_postype.getInt("l_postype")){
            return result;
        }
        // Only positions on tracks 1 and 2 with positive dosage are taken, and max_seq is
        // partitioned by track_num, so a location group picks one representative per track.
        StringBuilder getLboard= new StringBuilder("with temp_pos as(select global_id ,mo_code,dev_code,sub_code,pos_code," +
                "pos_type, track_num et_side, \n" +
                "case when locgrp_flag=N'y' then mtrlloc_id else N'0' end  grp_seq, \n" +
                "case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code,track_num) else N'0' end max_seq\n" +
                "from bs_mo_mtrlloc a  where org_code=:org_code and mo_code=:mo_code " +
                "and track_num in (1,2) and is_mixed=N'n' and dosage>0 and is_main=N'y' \n");
        if (mesp0049==1){
            getLboard.append("and exists( select 1 from mes_mo_mtrl_ld x \n" +
                    "where x.org_code=a.org_code and x.mo_code=a.mo_code and x.dev_code=a.dev_code and " +
                    "x.sub_code=a.sub_code and x.pos_code=a.pos_code and x.ld_date between :date1 and :date2 ) \n");
        }
        // In this variant v_qtys is partitioned by dev, sub and pos code. The
        // grp_seq = max_seq filter is in the inner where, not in a derived table.
        getLboard.append("),\n" +
                "temp_board as(  select a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code, \n" +
                "case when d.mo_code is null then a.sub_code else d.sub_code end sub_code, case when d.mo_code is null then a.pos_code else d.pos_code end pos_code,\n" +
                "a.lpn_id,a.et_side,a.pos_type,a.ld_inc,a.mtrl_code, a.et_flag,a.lpn,  \n" +
                "a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end v_qty, \n" +
                "sum(a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end)  \n" +
                "over(partition by case when d.mo_code is null then a.dev_code else d.dev_code end,case when d.mo_code is null then a.sub_code else d.sub_code end,\n" +
                "case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys,  \n" +
                "case when b.wpet_inc is null then null else N'e' end edit_type  from mes_mo_wp_et a left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc   \n" +
                "left join temp_pos c on a.dev_code=c.dev_code and a.sub_code=c.sub_code and a.pos_code=c.pos_code and c.max_seq<>N'0'\n" +
                "left join temp_pos d on c.max_seq=d.grp_seq  where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (1,3)  and a.created_date between :date1 and :date2  \n" +
                "and a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end >case when b.wpet_inc is null then 0 else b.track_qty end    )\n" +
                "select a.global_id ,a.mo_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.wpet_inc,a.ld_inc,a.lpn_id,a.lpn,a.pos_type,a.et_side,0 dosage,a.flag,\n" +
                "a.v_qty,a.v_qtys,a.mes_is_cancel,avalib_fp_qtys,a.edit_type,0 track_qty,0 side_cn,a.o_etside_c,b.t_qty ,b.suck_qty,\n" +
                "  c.dev_name,d.mtrl_name,d.mtrl_desc\n" +
                "from(\n" +
                "select a.global_id ,a.mo_code,a.dev_code,a.sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type, a.et_side,\n" +
                "case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys,\n" +
                "max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) mes_is_cancel, \n" +
                "min(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys,  b.edit_type,\n" +
                "max(case when b.dev_code is null then a.et_side else null end) over() o_etside_c \n" +
                "from temp_pos a left join temp_board b on a.dev_code=b.dev_code and a.sub_code=b.sub_code and a.pos_code=b.pos_code where a.grp_seq=a.max_seq  \n" +
                "order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc) a \n" +
                "left join mes_mo_wp_et b on a.ld_inc = b.ld_inc\n" +
                "left join bs_dev c on c.org_code = :org_code and c. dev_code = a.dev_code\n" +
                "left join bs_mtrl d on d.org_code = :org_code and d. mtrl_code = a.mtrl_code\n");
        if(4 != a_mo_stat){
            getLboard.append("where mes_is_cancel=N'n' \n" +
                    "and avalib_fp_qtys>0 \n");
        }
        DataTable dtLboard =masterDaoHelper.select(String.valueOf(getLboard),selectParams);
        // With board positions expected but none left after filtering, the tray query is skipped
        // and l_tray stays empty.
        Boolean judge =dtLboard.isEmpty() && (l_postype.getInt("l_postype")==1 || l_postype.getInt("l_postype")==3);
        if(judge){
            return result;
        }
        judge =dtLboard.isNotEmpty() && (l_postype.getInt("l_postype")==1 || l_postype.getInt("l_postype")==3);
        if (judge){
            result.setObject("l_board",dtLboard);
        }
        // tray sources are mixed or track-0 main positions with positive dosage. Types 1 and 3
        // keep their pos_code, the others use main_code, and mtrlloc_id is carried as seq.
        StringBuilder getLtray= new StringBuilder("with tmp_srcloc as (select global_id,mo_code,mtrlloc_id seq,dev_code,case when pos_type in(1,3) then pos_code else main_code end pos_code,pos_type,main_code,dosage,\n" +
                "    case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq,\n" +
                "    case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by  mo_code,main_code)  else N'0' end max_seq \n" +
                "  from bs_mo_mtrlloc a where org_code=:org_code and mo_code=:mo_code  and (is_mixed=N'y' or track_num=0) and dosage>0 and is_main=N'y' \n");
        if (mesp0049==1){
            getLtray.append("and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code and x.ld_date between :date1 and :date2\n" +
                    "      and a.pos_code = case when x.pos_type in(2,4) then x.main_code else x.pos_code end  ) \n");
        }
            // Both union branches read the same representative rows, so every tray position
            // appears once with et_side 1 and once with et_side 2, with equal dosage and side_cn
            // fixed at 2. Example: max dosage 6 with lbstat_type 2 and joined_board 3 gives dosage
            // 2 on both rows.
            getLtray.append("), \n"+
                "temp_pos as( \n" +
                "  select cast(row_number ()over(order by 1) as varchar(128)) global_id,mo_code,dev_code,pos_code,pos_type,1 et_side,min(seq) seq,\n" +
                "      max(dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,2 side_cn \n" +
                "  from tmp_srcloc where grp_seq=max_seq  group by mo_code,dev_code,pos_code,pos_type          union all \n" +
                "  select cast(row_number ()over(order by 1) as varchar(128)) global_id,mo_code,dev_code,pos_code,pos_type,2 et_side,min(seq) seq,\n" +
                "      max(dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,2 side_cn \n" +
                "  from tmp_srcloc where grp_seq=max_seq group by mo_code,dev_code,pos_type,pos_code,pos_type   \n" +
                "  ),\n" +
                "temp_board as(  \n" +
                "  select a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code, \n" +
                " case when d.mo_code is null then a.pos_code else d.pos_code end pos_code, a.track_num,a.lpn_id,a.et_side,a.ld_inc,a.mtrl_code,\n" +
                "  a.et_flag,a.lpn, a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end v_qty, \n" +
                "    sum(a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end) over(partition by case when d.mo_code is null then a.dev_code else d.dev_code end, \n" +
                "                case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys,  case when b.wpet_inc is null then null else N'e' end edit_type  \n" +
                "  from mes_mo_wp_et a left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "    left join tmp_srcloc c on a.dev_code=c.dev_code and a.pos_code=c.pos_code and c.max_seq<>N'0' and c.pos_type in (1,3)\n" +
                "    left join tmp_srcloc d on c.max_seq=d.grp_seq\n" +
                "  where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (2,4)  and a.created_date between :date1 and :date2   \n" +
                "    and a.t_qty>case when b.wpet_inc is null then 0 else b.track_qty end )\n" +
                "select x.global_id ,x.mo_code,x.dev_code,x.sub_code,x.pos_code,x.mtrl_code,x.wpet_inc,x.ld_inc,x.lpn_id,x.lpn,x.pos_type,x.et_side,x.dosage,\n" +
                "  x.flag,x.v_qty,x.v_qtys,x.mes_is_cancel,avalib_fp_qtys,x.edit_type,0 track_qty,x.side_cn,null o_etside_c,x.seq,b.t_qty ,b.suck_qty,\n" +
                "  c.dev_name,d.mtrl_name,d.mtrl_desc\n" +
                "from(select a.global_id ,a.mo_code,a.dev_code,N'-' sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type,\n" +
                "    a.et_side,a.dosage,case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys ,a.seq,\n" +
                "    max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) mes_is_cancel, \n" +
                "    b.v_qty avalib_fp_qtys,\n" +
                "    b.edit_type,a.side_cn  \n" +
                "    from temp_pos a  \n" +
                "    left join temp_board b on a.dev_code=b.dev_code and a.pos_code=b.pos_code \n" +
                "  order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc ) x \n" +
                "  left join mes_mo_wp_et b on x.ld_inc = b.ld_inc\n" +
                "  left join bs_dev c on c.org_code = :org_code and c. dev_code = x.dev_code\n" +
                "  left join bs_mtrl d on d.org_code = :org_code and d. mtrl_code = x.mtrl_code\n" +
                "  where avalib_fp_qtys>0 \n");
        // The appended clause follows the "where avalib_fp_qtys>0" line, so it narrows that
        // condition for any mo_stat other than 4.
        if(4 != a_mo_stat){
            getLtray.append("and mes_is_cancel=N'n'");
        }
        // The tray table is stored under l_tray, and the result already holds the two summary
        // tables from the calling method.
        DataTable dtLtray =masterDaoHelper.select(String.valueOf(getLtray),selectParams);
        result.setObject("l_tray",dtLtray);
        return result;
    }



}
