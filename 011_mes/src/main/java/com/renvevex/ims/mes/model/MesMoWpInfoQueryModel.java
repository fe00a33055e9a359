/*
 * Serves a paged view of one manufacturing order's collection steps, plus a drill-down list of
 * waiting mes_mo_lb rows (the 堆积批次 of the comments). The base SQL sums bs_mo_prog_wp quantities
 * per bs_mo_tpwp step and derives yield figures. In mainlist mode, afterSelect then overwrites
 * each row's placeholder mes_delay_qty with a pile-up figure that filterMainListTable works out in
 * memory from the order's batches and its step links in bs_mo_tpstru. The sub-model's own SQL
 * returns nothing, so subAfterSelect, and afterSelect in complete mode when the main result is
 * empty, fill it from queryMesMoLb. That method picks a batch filter by the step's kind (feed, NG
 * handling, ungrouped, grouped) and adds a waiting-time text per row. Both paths order steps by
 * seq then is_ngdeal_wp and bound batches by the order's created date.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 生产工单工序查询模型类
 * </p>
 */
@DataModel("mes/mesMoWpInfoQuery")
public class MesMoWpInfoQueryModel extends QueryDataModel {

    //region 数据成员
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    /**
     * bsService turns each batch's waiting time in seconds into the mes_delay_time text.
     */
    @Autowired
    private BsService bsService;
    //endregion

    /**
     * <p>
     * 构造方法
     * </p>
     */
    public MesMoWpInfoQueryModel() {
        setModelCode("mes_mo_wp_info_query");
        setTableName("bs_mo_tpwp");

        // Each row is one collection step (is_clct_wp 'y') of the order with its non-cancelled
        // bs_mo_prog_wp quantities summed. fpy is wp_fpsqty/wp_tqty*100 rounded to two places, and
        // the defect rate is 100 minus fpy; both are 0 when wp_tqty is 0. For example 190
        // first-pass of 200 gives fpy 95.00 and rate 5.00. global_id numbers rows in seq,
        // is_ngdeal_wp order, the same order the step queries below use. mes_delay_qty is a 0.0
        // placeholder for filterMainListTable to overwrite.
        setBaseSelectSql("with temp_wp as(\n" +
                "select row_number() over(order by bmt.seq, bmt.is_ngdeal_wp) global_id,\n" +
                "bmt.org_code, bmt.mo_code, bmt.seq, bmt.tp_seq, bmt.mo_tpwp_id, bmt.wp_code, bw.wp_name, bmt.par_wp_grp, bmt.par_wp_grp_type, bmt.is_clct_wp, bmt.is_ngdeal_wp,\n" +
                " sum(bmpw.wp_tqty) wp_tqty, --生产总数量\n" +
                " sum(bmpw.wp_psqty) wp_psqty,--合格数量\n" +
                " sum(bmpw.wp_fpsqty) wp_fpsqty,--一次合格数量\n" +
                " sum(bmpw.wp_ngqty) wp_ngqty,--不合格数量\n" +
                " sum(bmpw.wp_mjqty) wp_mjqty--误判数量  \n" +
                " from bs_mo_tpwp bmt \n" +
                " inner join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code \n" +
                " inner join bs_mo_prog_wp bmpw on bmpw.mo_tpwp_id = bmt.mo_tpwp_id and bmpw.mo_code =bmt.mo_code\n" +
                " where 1=1\n" +
                " $[bmt.org_code =org_code] $[bmt.mo_code =mo_code] and bmpw.is_cancel = 'n'\n" +
                " and bmt.is_clct_wp = 'y'\n" +
                " group by bmt.org_code, bmt.mo_code, bmt.seq, bmt.tp_seq, bmt.mo_tpwp_id, bmt.wp_code, bw.wp_name, bmt.par_wp_grp, bmt.par_wp_grp_type, bmt.is_clct_wp, bmt.is_ngdeal_wp\n" +
                " order by bmt.seq asc, bmt.is_ngdeal_wp asc )\n" +
                " select a.*,\n" +
                " case when a.wp_tqty=0 then 0 else round(a.wp_fpsqty/wp_tqty*100,2) end fpy,  --直通率\n" +
                " case when a.wp_tqty=0 then 0 else 100-(case when a.wp_tqty=0 then 0 else round(a.wp_fpsqty/wp_tqty*100,2) end) end mes_one_time_defect_rate, --一次不良率\n" +
                "0.0 as mes_delay_qty --堆积数\n" +
                " from temp_wp a");

        // Lists waiting mes_mo_lb rows of one step; its columns match those queryMesMoLb selects,
        // plus global_id and the mes_delay_time text.
        SubDataModel mesMoLbModel = new SubDataModel("mes_mo_lb");
        // where 1 = 2 makes the framework's own query return no rows, so the only rows this
        // sub-model shows are those subAfterSelect adds from queryMesMoLb.
        mesMoLbModel.setBaseSelectSql("select l.global_id, l.lb_code, l.lbtype_code, bl.lbtype_name, l.lb_qty, bmt.wp_code, bw.wp_name, l.mo_tpwp_id, l.next_mo_tpwp_id, l.is_tf_lb, l.is_chg_lb, l.lbwp_pedate, l.wp_rs, l.ng_judge_type, l.wp_sp_qty, l.remark, '0' mes_delay_time\n" +
                "from mes_mo_lb l\n" +
                "left join bs_lbtype bl on l.org_code = bl.org_code and l.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on l.org_code = bmt.org_code and l.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bmt.org_code = bw.org_code and bmt.wp_code = bw.wp_code\n" +
                "where 1 = 2");
        add(mesMoLbModel);
    }

    /**
     * select后事件
     *
     * @param selectParams 查询参数
     * @param fixedParams  查询参数
     * @param dataTable    数据集
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        //元数据模型直接结束返回
        if ("metadata".equals(selectParams.getSelectModel())) {
            // In metadata mode none of the queries below run.
            return;
        }

        // Only the main list gets computed pile-up figures; filterMainListTable throws if the
        // org_code or mo_code condition is missing or empty.
        if ("mainlist".equals(selectParams.getSelectModel())) {
            filterMainListTable(selectParams, dataTable);
        }

        ColumnAttribute columnAttribute = new ColumnAttribute("mes_delay_qty", "n");
        dataTable.setColumnAttribute(columnAttribute);

        if ("complete".equals(selectParams.getSelectModel())) {
            // When a complete-mode select returns no main rows, the waiting batches of the step
            // named by the mo_tpwp_id condition are returned in the main table instead.
            if (dataTable.isEmpty()) {
                //行为空时按工序ID查询堆积批次
                Collection<ConditionDto> moTpwpIdList = selectParams.getConditionDto("mo_tpwp_id");
                // With no mo_tpwp_id condition there is no step to look up, so the empty table is
                // returned unchanged.
                if (moTpwpIdList.isEmpty()) {
                    return;
                }

                // Only one condition value is used, even if several were given.
                ConditionDto conditionDto = CoreUtils.getAnyOne(moTpwpIdList);
                String moTpwpId = conditionDto.getCondition().getValue().toString();
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("mo_tpwp_id", moTpwpId);

                String sql = "select * from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id";
                // The whole bs_mo_tpwp row becomes params because queryMesMoLb reads org_code,
                // mo_code, mo_tpwp_id, wp_code, tp_seq, is_clct_wp, is_ngdeal_wp and par_wp_grp
                // from it.
                DataRow bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, dataRow);

                // The page requested for the main table is reused for the batch query. The batch
                // query's totals then replace the main table's, so the caller pages through
                // batches.
                long pageNo = dataTable.getPageNo();
                long pageSize = dataTable.getPageSize();
                DataTable mesMoLbDataTable = queryMesMoLb(bsMoTpwpDataRow, pageNo, pageSize);
                //分页参数
                dataTable.setPageNo(mesMoLbDataTable.getPageNo());
                dataTable.setPageSize(mesMoLbDataTable.getPageSize());
                dataTable.setTotalSize(mesMoLbDataTable.getTotalSize());
                dataTable.setTotalPage(mesMoLbDataTable.getTotalPage());
                // Batch rows are appended to the empty main table, so in this mode the main table
                // carries batch columns.
                dataTable.addRows(mesMoLbDataTable.getRows());
            }

        }
    }

    /**
     * 查询子模块数据后处理方法,主要用于改写本次查询结果
     *
     * @param model     当前子数据模型
     * @param params    查询参数
     * @param dataTable 数据集
     */
    @Override
    protected void subAfterSelect(final AbstractModel model, final DataRow params, final DataTable dataTable) {
        // A row whose org_code or mo_code is present but empty names no order, so the sub-table
        // stays as empty as its where 1 = 2 query left it.
        if (params.existsAndIsEmpty("org_code") || params.existsAndIsEmpty("mo_code")) {
            return;
        }

        long pageNo = dataTable.getPageNo();
        long pageSize = dataTable.getPageSize();
        // If both page values are below zero, the request becomes page 1 sized by the row's
        // mes_delay_qty; for example, a value of 37 gives page 1 of size 37.
        if (pageNo < 0 && pageSize < 0) {
            pageNo = 1;
            pageSize = params.getLong("mes_delay_qty");
        }
        // params must carry org_code, mo_code, mo_tpwp_id and the step flags queryMesMoLb reads;
        // here it also supplied mes_delay_qty.
        DataTable mesMoLbDataTable = queryMesMoLb(params, pageNo, pageSize);
        dataTable.setPageNo(mesMoLbDataTable.getPageNo());
        dataTable.setPageSize(mesMoLbDataTable.getPageSize());
        dataTable.setTotalSize(mesMoLbDataTable.getTotalSize());
        dataTable.setTotalPage(mesMoLbDataTable.getTotalPage());
        dataTable.addRows(mesMoLbDataTable.getRows());
    }

    /**
     * <p>
     * 通过工位参数查询该工位的堆积批次
     * </p>
     *
     * @param params          工位参数
     * @param pageNo          页码
     * @param pageSize        每页条数
     * @return DataTable      堆积批次数据表
     */
    private DataTable queryMesMoLb(DataRow params, long pageNo, long pageSize) {
        //校验工单是否存在及获取工单信息
        DataRow moInfo = this.checkHelper.checkData("bs_mo", params, 1L);

        //查询MES表体数据
        params.setString("org_code", params.getString("org_code"));
        params.setString("mo_code", params.getString("mo_code"));
        // lbtype_code is the order's initial batch type, used only by the feed-step filter.
        // next_mo_tpwp_id repeats mo_tpwp_id so the SQL can bind batches routed on to this step.
        params.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
        params.setString("next_mo_tpwp_id", params.getString("mo_tpwp_id"));
        //批次创建时间范围：工单创建时间至服务器时间后一天
        params.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from the order's creation to one day past server time, so batches
        // created up to now fall inside the between range.
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        //根据分页参数,构建分页信息。
        PageConfig pageConfig = new PageConfig();
        // The long page values are narrowed to int for PageConfig.
        pageConfig.setPageNo((int) pageNo);
        pageConfig.setPageSize((int) pageSize);

        //构造Sql
        String sql = "select l.lb_code, l.lbtype_code, bl.lbtype_name, l.lb_qty, bmt.wp_code, bw.wp_name, l.mo_tpwp_id, l.next_mo_tpwp_id, l.is_tf_lb, l.is_chg_lb, l.lbwp_pedate, l.wp_rs, l.ng_judge_type, l.wp_sp_qty, l.remark, l.created_date\n" +
                "from mes_mo_lb l\n" +
                "left join bs_lbtype bl on l.org_code = bl.org_code and l.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on l.org_code = bmt.org_code and l.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bmt.org_code = bw.org_code and bmt.wp_code = bw.wp_code\n" +
                "where l.org_code =:org_code and l.mo_code =:mo_code" +
                " and l.created_date between :before_date and :after_date" +
                " and l.is_chg_lb = 'n' and l.is_tf_lb = 'n'";

        //查询工艺结构
        String moTpstruSql = "select * from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        // The base SQL keeps only batches of this order in the date window that are neither
        // changed nor transferred, and one branch below appends the step-specific filter. Step
        // links come from bs_mo_tpstru, where pre_clct_wp_code names a preceding step. Links with
        // is_pre_clct_pass 'y' are used for normal and grouped steps; links with 'n' are used for
        // NG steps.
        DataTable dsMoTpStru = masterDaoHelper.select(moTpstruSql, params);

        // Stays an empty table when no branch runs a query, such as when the step is not found or
        // nothing precedes it.
        DataTable mesMoLbDataTable = new DataTable();
        String moTpwpSql = "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and is_clct_wp = 'y' order by seq asc, is_ngdeal_wp asc";
        // Same ordering as the main-list SQL, so the renumbered seq below gives 1 to the same
        // first step.
        DataTable dsMoTpwp = masterDaoHelper.select(moTpwpSql, params);

        // seq is renumbered 1..n in this order and written over each row's stored seq, so seq 1
        // means the order's first collection step.
        int seq = 0;
        for (DataRow bsMoTpwp : dsMoTpwp.getRows()) {
            seq++;
            bsMoTpwp.setLong("seq", seq);
            // Rows before the requested step are only counted; the break in whichever branch
            // applies stops the loop at the step matching params mo_tpwp_id.
            if (!bsMoTpwp.getString("mo_tpwp_id").equals(params.getString("mo_tpwp_id"))) {
                continue;
            }

            // Feed step: the first collection step whose params row has is_clct_wp 'y'. Waiting
            // batches are of three kinds: those of the initial type, not at or routed to any step
            // and not completed; those routed to this step; and those at this step that still have
            // cur_wvalue or lack lbwp_pedate.
            if (bsMoTpwp.getLong("seq") == 1 && ("y".equals(params.getString("is_clct_wp")))) {
                //如果为投料工序
                sql += " and ((l.mo_tpwp_id is null and l.next_mo_tpwp_id is null and l.is_wp_cmp = 'n' and l.lbtype_code =:lbtype_code) or " +
                        "(l.next_mo_tpwp_id =:next_mo_tpwp_id) or " +
                        "(l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";

                mesMoLbDataTable = query(sql, pageConfig, params);
                break;
            }


            // NG step: predecessors come from links matching both wp_code and tp_seq with
            // is_pre_clct_pass 'n'. Batches with wp_rs 0 at any of them, or routed to this step,
            // are waiting.
            if ("y".equals(params.getString("is_ngdeal_wp"))) {
                //如果为NG工序
                List<String> preWpList = dsMoTpStru.stream()
                        .filter(x -> x.getString("wp_code").equals(params.getString("wp_code")) &&
                                x.getLong("tp_seq") == params.getLong("tp_seq") &&
                                "n".equals(x.getString("is_pre_clct_pass")))
                        .map(x -> x.getString("pre_clct_wp_code"))
                        .collect(Collectors.toList());

                // Each predecessor wp_code maps to every bs_mo_tpwp row of the order with that
                // code, so a code used at several steps contributes all their ids.
                List<String> moTpwpIdList = dsMoTpwp.stream()
                        .filter(x -> preWpList.contains(x.getString("wp_code")))
                        .map(x -> x.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());

                params.setObject("pre_mo_tpwp_id", moTpwpIdList);
                sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and l.wp_rs = 0) or " +
                        "(l.next_mo_tpwp_id =:next_mo_tpwp_id))";

                mesMoLbDataTable = query(sql, pageConfig, params);
                break;
            }

            // Ungrouped step: predecessors come from is_pre_clct_pass 'y' links matched on wp_code
            // alone, and only the first non-NG predecessor in seq order is used.
            if(bsMoTpwp.existsAndIsEmpty("par_wp_grp")){
                //如果为正常工序
                List<String> preWpList = dsMoTpStru.stream()
                        .filter(x -> x.getString("wp_code").equals(params.getString("wp_code")) &&
                                "y".equals(x.getString("is_pre_clct_pass")))
                        .map(x -> x.getString("pre_clct_wp_code"))
                        .collect(Collectors.toList());

                List<DataRowImpl> dsPreBsMoTpwp = dsMoTpwp.stream()
                        .filter(x -> preWpList.contains(x.getString("wp_code")) && "n".equals(x.getString("is_ngdeal_wp")))
                        .collect(Collectors.toList());
                // With no predecessor step, no query runs and the result stays empty.
                if (!dsPreBsMoTpwp.isEmpty()) {
                    //有上一工序
                    DataRowImpl preWp = dsPreBsMoTpwp.get(0);
                    // If that predecessor belongs to a group, every step of the order sharing its
                    // par_wp_grp counts as a source.
                    if (preWp.existsAndNotEmpty("par_wp_grp")) {
                        //有上一工序,有上一工序分组
                        List<String> preMoTpwpId = dsMoTpwp.stream()
                                .filter(x -> preWp.getString("par_wp_grp").equals(x.getString("par_wp_grp")))
                                .map(x -> x.getString("mo_tpwp_id"))
                                .collect(Collectors.toList());

                        // Group type 1 needs a batch to have a mes_mo_lbwp_uno row for each step
                        // of the group. Any other type accepts a batch with wp_rs 1 at any group
                        // step.
                        if (preWp.getInt("par_wp_grp_type") == 1) {
                            //批次须经过组内全部工序
                            params.setObject("pre_mo_tpwp_id", preMoTpwpId);
                            sql += " and ((( l.mo_tpwp_id in (:pre_mo_tpwp_id) and (";
                            // inedxSeq puts ' and ' between exists terms but not after the last,
                            // so ids A and B give exists(...'A') and exists(...'B'). The ids enter
                            // the SQL text as literals, while the in-list binds pre_mo_tpwp_id.
                            int inedxSeq = 1;
                            for (String moTpwpId : preMoTpwpId) {
                                sql += " exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + moTpwpId + "')";
                                if (inedxSeq != preMoTpwpId.size()) {
                                    sql += " and ";
                                }
                                inedxSeq++;
                            }
                            sql += ")))" +
                                    " or (l.next_mo_tpwp_id =:next_mo_tpwp_id) or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";

                            mesMoLbDataTable = query(sql, pageConfig, params);
                        } else {//组内任一工序良品
                            params.setObject("pre_mo_tpwp_id", preMoTpwpId);
                            sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and l.wp_rs = 1) or " +
                                    "(l.next_mo_tpwp_id =:next_mo_tpwp_id) or " +
                                    "(l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";

                            mesMoLbDataTable = query(sql, pageConfig, params);
                        }
                    } else {//有上一工序,无工序组
                        // Ungrouped predecessor: batches with wp_rs 1 at that one step are waiting
                        // here.
                        params.setString("pre_mo_tpwp_id", preWp.getString("mo_tpwp_id"));
                        sql += " and ((l.mo_tpwp_id =:pre_mo_tpwp_id and l.wp_rs = 1) or " +
                                "(l.next_mo_tpwp_id =:next_mo_tpwp_id) or " +
                                "(l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    }
                } //有上一工序

                // The loop ends at the requested step whether or not a predecessor was found.
                break;
            }else{
                // Grouped step: aParWpList holds the wp_codes of the group named in params, and
                // aFristGrpWp is its member with the smallest tp_seq. Optional.get throws if no
                // row shares params par_wp_grp.
                List<String> aParWpList = dsMoTpwp.stream()
                        .filter(x -> params.getString("par_wp_grp").equals(x.getString("par_wp_grp")))
                        .map(x -> x.getString("wp_code"))
                        .collect(Collectors.toList());

                DataRow aFristGrpWp = dsMoTpwp.stream()
                        .filter(x -> params.getString("par_wp_grp").equals(x.getString("par_wp_grp")))
                        .min(Comparator.comparing(o -> o.getLong("tp_seq"))).get();

                // Group members after the first take no batches from outside; only batches routed
                // to this step or sitting at it count.
                if (aParWpList.contains(params.getString("wp_code")) && !(params.getString("wp_code").equals(aFristGrpWp.getString("wp_code")))) {
                    //非分组首工序
                    sql += " and (l.next_mo_tpwp_id =:next_mo_tpwp_id or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                    break;
                }

                // The group is entered through its first member, so predecessors are looked up for
                // aFristGrpWp on both wp_code and tp_seq.
                List<String> preWpList = dsMoTpStru.stream()
                        .filter(x -> x.getString("wp_code").equals(aFristGrpWp.getString("wp_code")) &&
                                x.getLong("tp_seq") == aFristGrpWp.getLong("tp_seq") &&
                                "y".equals(x.getString("is_pre_clct_pass")))
                        .map(x -> x.getString("pre_clct_wp_code"))
                        .collect(Collectors.toList());

                List<DataRowImpl> dsPreWpQty = dsMoTpwp.stream()
                        .filter(x -> preWpList.contains(x.getString("wp_code")) && "n".equals(x.getString("is_ngdeal_wp")))
                        .collect(Collectors.toList());

                // If no non-NG step precedes the group, nothing feeds it and the result stays
                // empty.
                if (dsPreWpQty.isEmpty()) {
                    //为空则结束查找
                    break;
                }

                DataRow dsPreWp = dsPreWpQty.get(0);
                // First member of the group with an ungrouped predecessor: batches with wp_rs 1 at
                // that predecessor are waiting.
                if (aParWpList.contains(params.getString("wp_code")) && (params.getString("wp_code").equals(aFristGrpWp.getString("wp_code"))) && (dsPreWp.existsAndIsEmpty("par_wp_grp"))) {
                    //分组首工序,有前面的工序
                    params.setString("pre_mo_tpwp_id", dsPreWp.getString("mo_tpwp_id"));
                    sql += " and ((l.mo_tpwp_id =:pre_mo_tpwp_id and l.wp_rs = 1) or " +
                            "(l.next_mo_tpwp_id =:next_mo_tpwp_id) or " +
                            "(l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                    break;
                }

                // Reached when the test above fails. With an ungrouped predecessor nothing is
                // queried and the loop moves on, which matters only if a later row has the same
                // mo_tpwp_id.
                if (!dsPreWp.existsAndNotEmpty("par_wp_grp")) {
                    //上一工序无分组则跳过
                    continue;
                }

                // A grouped predecessor is handled as in the ungrouped-step case: type 1 needs
                // mes_mo_lbwp_uno rows for every step of that group, and other types accept wp_rs
                // 1 at any of them.
                String parWpGrp = dsPreWp.getString("par_wp_grp");
                int parWpGrpType = dsPreWp.getInt("par_wp_grp_type");
                //有上一工序,有上一工序分组
                List<String> parWpGrpList = dsMoTpwp.stream()
                        .filter(x -> parWpGrp.equals(x.getString("par_wp_grp")))
                        .map(x -> x.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());

                if (parWpGrpType == 1) {//批次须经过组内全部工序
                    params.setObject("pre_mo_tpwp_id", parWpGrpList);
                    sql += " and (((l.mo_tpwp_id in (:pre_mo_tpwp_id) and (";
                    // Same separator rule as above: n ids give n exists terms joined by n-1 ' and
                    // '.
                    int inedxSeq = 1;
                    for (String moTpwpId : parWpGrpList) {
                        sql += " exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + moTpwpId + "')";
                        if (inedxSeq != parWpGrpList.size()) {
                            sql += " and ";
                        }
                        inedxSeq++;
                    }
                    sql += ")))" +
                            " or (l.next_mo_tpwp_id=:next_mo_tpwp_id) or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";

                    mesMoLbDataTable = query(sql, pageConfig, params);
                } else {//组内任一工序良品
                    params.setObject("pre_mo_tpwp_id", parWpGrpList);
                    sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and wp_rs = 1) or " +
                            "(l.next_mo_tpwp_id =:next_mo_tpwp_id) or " +
                            "(l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";

                    mesMoLbDataTable = query(sql, pageConfig, params);
                }
                break;
            }
        }

        // Each row reads the server time and measures waiting from lbwp_pedate when present,
        // otherwise from the batch's created_date.
        for (DataRowImpl mesMoLb : mesMoLbDataTable.getRows()) {
            //当前时间
            Date curDate = masterDaoHelper.getServerDateTime();
            //堆积时间
            Date lbwpPbdate = mesMoLb.getDate("created_date");
            if (mesMoLb.existsAndNotEmpty("lbwp_pedate")) {
                lbwpPbdate = mesMoLb.getDate("lbwp_pedate");
            }
            //堆积时长
            long mesDelayTime = curDate.getTime() - lbwpPbdate.getTime();
            // Milliseconds are divided by 1000 before formatting, so 90,061,000 ms is passed as
            // 90061 seconds.
            String delayTimeText = bsService.convertToDayHourMinutesSecond(mesDelayTime / 1000);
            mesMoLb.setString("mes_delay_time", delayTimeText);
        }

        // A negative total size is reported as 0 before the callers copy it into their own paging
        // fields.
        if (mesMoLbDataTable.getTotalSize() < 0) {
            mesMoLbDataTable.setTotalSize(0L);
        }

        return mesMoLbDataTable;
    }

    /**
     * Computes each main row's mes_delay_qty in two passes over dataTable. The first pass records
     * per step three totals: the quantity waiting at entry (dj_qty); the quantity finished with
     * wp_rs 1 and not moved on (wp_qty); and the quantity routed to or still at the step
     * (next_dj_qty). The second pass adds next_dj_qty to what the predecessor step or group has
     * finished. seq comes from row position, so rows must arrive in the base SQL's order.
     */
    private void filterMainListTable(SelectParams selectParams, DataTable dataTable) {
        //读取查询参数
        String orgCode = "";
        String moCode = "";
        // An absent condition leaves the code as an empty string, and a condition with a null
        // value gives null; both fail the checks below.
        Collection<ConditionDto> columnCodeOrg = selectParams.getConditionDto("org_code");
        if (columnCodeOrg.size() > 0) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(columnCodeOrg);
            orgCode = conditionDto.getCondition().getValue() == null ? null : conditionDto.getCondition().getValue().toString();
        }

        Collection<ConditionDto> columnCodeMo = selectParams.getConditionDto("mo_code");
        if (columnCodeMo.size() > 0) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(columnCodeMo);
            moCode = conditionDto.getCondition().getValue() == null ? null : conditionDto.getCondition().getValue().toString();
        }

        //校验查询条件
        if (orgCode == null || orgCode.isEmpty()) {
            // A missing org_code or mo_code stops the select with a BusinessException whose
            // message names the column.
            throw new BusinessException(messageHelper.getAsFormat(
                    "common.column.value.is.null",
                    new Object[]{messageHelper.getColumn("org_code")})
            );
        }

        if (moCode == null || moCode.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "common.column.value.is.null",
                    new Object[]{messageHelper.getColumn("mo_code")})
            );
        }


        //校验工单是否存在及获取工单信息
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("mo_code", moCode);
        DataRow moInfo = this.checkHelper.checkData("bs_mo", params, 0L);

        // When checkData returns null, the rows keep the 0.0 mes_delay_qty placeholder from the
        // base SQL.
        if (null == moInfo) {
            return;
        }

        params.setDate("before_date", moInfo.getDate("created_date"));
        // Same date window as queryMesMoLb: from order creation to one day past server time.
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        //查询工单对应的批次列表
        String mesMoLbSql = "select l.lb_code, l.lbtype_code, l.lb_qty, l.wp_rs, l.mo_tpwp_id, l.next_mo_tpwp_id, l.cur_wvalue, l.lbwp_pedate, l.is_wp_cmp, l.is_tf_lb, l.is_chg_lb\n" +
                " from mes_mo_lb l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code" +
                " and l.created_date between :before_date and :after_date";
        // All batches of the order, changed and transferred ones included, are read once; each
        // total below filters them in memory.
        DataTable dsMoLb = queryAll(mesMoLbSql, params);

        //查询工艺结构
        String moTpstruSql = "select * from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        DataTable dsMoTpStru = masterDaoHelper.select(moTpstruSql, params);

        //处理工单上线批号
        String initLbtypeCode = moInfo.getString("init_lbtype_code");

        // These totals live outside the loop, and each branch sets all three for the current row
        // before curWp copies them.
        BigDecimal adj_qty = BigDecimal.ZERO;
        BigDecimal awp_qty = BigDecimal.ZERO;
        BigDecimal anext_dj_qty = BigDecimal.ZERO;

        // Holds one snapshot per main row, from which the second pass reads its own and its
        // predecessors' quantities by mo_tpwp_id.
        List<DataRowImpl> dsWpQty = new ArrayList<>();
        //获取基础数据
        int seq = 0;
        // seq is renumbered by position in dataTable, so seq 1 is the first row the base SQL
        // returned.
        for (DataRow tableRow : dataTable.getRows()) {
            seq++;
            tableRow.setLong("seq", seq);
            String moTpwpId = tableRow.getString("mo_tpwp_id");

            // Feed step dj_qty sums lb_qty of batches with wp_rs 99 and the order's initial type
            // that are at no step, routed nowhere, and neither transferred nor changed.
            if (tableRow.getLong("seq") == 1 && ("y".equals(tableRow.getString("is_clct_wp")))) {
                //投料工序
                adj_qty = dsMoLb.stream().filter(
                                x -> x.existsAndIsEmpty("mo_tpwp_id") &&
                                        x.getInt("wp_rs") == 99 &&
                                        x.existsAndIsEmpty("next_mo_tpwp_id") &&
                                        "n".equals(x.getString("is_tf_lb")) && "n".equals(x.getString("is_chg_lb")) &&
                                        x.getString("lbtype_code").equals(initLbtypeCode)
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // wp_qty sums batches at this step with wp_rs 1 and no next step that are neither
                // changed nor transferred.
                awp_qty = dsMoLb.stream().filter(
                                x -> moTpwpId.equals(x.getString("mo_tpwp_id")) &&
                                        x.existsAndIsEmpty("next_mo_tpwp_id") &&
                                        "n".equals(x.getString("is_chg_lb")) && "n".equals(x.getString("is_tf_lb")) &&
                                        (1 == x.getInt("wp_rs"))
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // next_dj_qty sums unchanged batches that are routed to this step, or are at it
                // with cur_wvalue set or no lbwp_pedate.
                anext_dj_qty = dsMoLb.stream().filter(
                                x -> (moTpwpId.equals(x.getString("next_mo_tpwp_id")) ||
                                        (moTpwpId.equals(x.getString("mo_tpwp_id")) && (x.existsAndNotEmpty("cur_wvalue") || x.existsAndIsEmpty("lbwp_pedate")))
                                ) &&
                                        "n".equals(x.getString("is_chg_lb"))
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            } else if ("y".equals(tableRow.getString("is_ngdeal_wp"))) {

                // NG step: predecessors come from is_pre_clct_pass 'n' links matched on wp_code
                // and tp_seq, and their ids are taken from the main rows.
                List<String> preWpList = dsMoTpStru.stream()
                        .filter(x -> x.getString("wp_code").equals(tableRow.getString("wp_code")) &&
                                x.getLong("tp_seq") == tableRow.getLong("tp_seq") &&
                                "n".equals(x.getString("is_pre_clct_pass")))
                        .map(x -> x.getString("pre_clct_wp_code"))
                        .collect(Collectors.toList());


                // dj_qty then sums unchanged batches with wp_rs 0 at any of those predecessor
                // steps.
                List<String> moTpwpIdList = dataTable.stream()
                        .filter(x -> preWpList.contains(x.getString("wp_code")))
                        .map(x -> x.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());

                //NG处理工序
                adj_qty = dsMoLb.stream().filter(
                                x -> moTpwpIdList.contains(x.getString("mo_tpwp_id")) &&
                                        x.getInt("wp_rs") == 0 &&
                                        "n".equals(x.getString("is_chg_lb"))
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                awp_qty = dsMoLb.stream().filter(
                                x -> moTpwpId.equals(x.getString("mo_tpwp_id")) &&
                                        x.existsAndIsEmpty("next_mo_tpwp_id") &&
                                        x.getInt("wp_rs") == 1 &&
                                        "n".equals(x.getString("is_chg_lb")) && "n".equals(x.getString("is_tf_lb"))
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // For an NG step, next_dj_qty counts only batches routed to it.
                anext_dj_qty = dsMoLb.stream().filter(
                                x -> moTpwpId.equals(x.getString("next_mo_tpwp_id")) &&
                                        "n".equals(x.getString("is_chg_lb"))
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            } else {
                //非投料工序,非NG处理工序
                awp_qty = dsMoLb.stream().filter(
                                x -> moTpwpId.equals(x.getString("mo_tpwp_id")) &&
                                        x.getInt("wp_rs") == 1 &&
                                        x.existsAndIsEmpty("next_mo_tpwp_id") &&
                                        "n".equals(x.getString("is_chg_lb")) && "n".equals(x.getString("is_tf_lb"))
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                anext_dj_qty = dsMoLb.stream().filter(
                                x -> (moTpwpId.equals(x.getString("next_mo_tpwp_id")) ||
                                        (moTpwpId.equals(x.getString("mo_tpwp_id")) && (x.existsAndNotEmpty("cur_wvalue") || x.existsAndIsEmpty("lbwp_pedate")))
                                ) &&
                                        "n".equals(x.getString("is_chg_lb"))
                        )
                        .map(x -> x.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // Other steps have no entry quantity of their own. The reset stops the previous
                // row's dj_qty from entering this snapshot; their pile-up is built in the second
                // pass from predecessors.
                adj_qty = BigDecimal.ZERO;
            }

            DataRowImpl curWp = new DataRowImpl();
            // Only the columns the second pass matches on are copied, next to the three totals.
            curWp.addAll(tableRow, new String[]{"mo_tpwp_id", "wp_code", "tp_seq", "is_clct_wp", "is_ngdeal_wp", "par_wp_grp", "par_wp_grp_type"});

            curWp.setNumeric("dj_qty", adj_qty);
            curWp.setNumeric("wp_qty", awp_qty);
            curWp.setNumeric("next_dj_qty", anext_dj_qty);

            dsWpQty.add(curWp);
        }

        //设置需要显示的数据
        for (DataRow tableRow : dataTable.getRows()) {
            String moTpwpId = tableRow.getString("mo_tpwp_id");
            // dsWpList holds this row's own snapshot; get(0) relies on the first pass having added
            // one for every main row.
            List<DataRowImpl> dsWpList = dsWpQty.stream().filter(x -> moTpwpId.equals(x.getString("mo_tpwp_id"))).collect(Collectors.toList());
            // Feed and NG steps show their own entry quantity plus next_dj_qty, e.g. 30 + 12 = 42.
            if (tableRow.getLong("seq") == 1 && ("y".equals(tableRow.getString("is_clct_wp")))) {
                //投料工序
                tableRow.setNumeric("dj_qty", NumberUtils.add(dsWpList.get(0).getNumeric("dj_qty"), dsWpList.get(0).getNumeric("next_dj_qty")));
            } else if ("y".equals(tableRow.getString("is_ngdeal_wp"))) {
                //NG工序
                tableRow.setNumeric("dj_qty", NumberUtils.add(dsWpList.get(0).getNumeric("dj_qty"), dsWpList.get(0).getNumeric("next_dj_qty")));
            } else {
                // Ungrouped normal step: its predecessor is the first non-NG snapshot linked by an
                // is_pre_clct_pass 'y' row matching this step's wp_code and tp_seq. With none, the
                // figure is 0 and next_dj_qty is not added.
                if (tableRow.existsAndIsEmpty("par_wp_grp")) {
                    List<String> preWpList = dsMoTpStru.stream()
                            .filter(x -> x.getString("wp_code").equals(tableRow.getString("wp_code")) &&
                                    x.getLong("tp_seq") == tableRow.getLong("tp_seq") &&
                                    "y".equals(x.getString("is_pre_clct_pass")))
                            .map(x -> x.getString("pre_clct_wp_code"))
                            .collect(Collectors.toList());

                    List<DataRowImpl> dsPreWpQty =
                            dsWpQty.stream().filter(x -> preWpList.contains(x.getString("wp_code")) && "n".equals(x.getString("is_ngdeal_wp"))).collect(Collectors.toList());

                    if (dsPreWpQty.isEmpty()) {
                        tableRow.setNumeric("dj_qty", BigDecimal.ZERO);
                    } else {
                        DataRow dsPreWp = dsPreWpQty.get(0);
                        if (dsPreWp.existsAndNotEmpty("par_wp_grp")) {
                            String parWpGrp = dsPreWp.getString("par_wp_grp");
                            int parWpGrpType = dsPreWp.getInt("par_wp_grp_type");
                            dsPreWpQty = dsWpQty.stream().filter(x -> (parWpGrp.equals(x.getString("par_wp_grp")))).collect(Collectors.toList());
                            // Group type 1 takes the finished quantity from a SQL sum of unmoved
                            // batches at any group step that have a mes_mo_lbwp_uno row for each
                            // group step, one exists term per id.
                            if (parWpGrpType == 1) {
                                List<String> parWpGrpList = dsPreWpQty.stream().map(x -> x.getString("mo_tpwp_id")).collect(Collectors.toList());
                                // pre_mo_tpwp_id in params is overwritten each time a type-1 group
                                // is met, and the query binds the current list.
                                params.setObject("pre_mo_tpwp_id", parWpGrpList);
                                String sql = "select sum(l.lb_qty) wp_qty\n" +
                                        " from mes_mo_lb l\n" +
                                        "  where l.org_code =:org_code and l.mo_code =:mo_code and mo_tpwp_id in (:pre_mo_tpwp_id) and l.next_mo_tpwp_id is null and l.created_date between :before_date and :after_date";
                                for (String parWpGrpId : parWpGrpList) {
                                    sql += " and exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + parWpGrpId + "')";
                                }

                                DataRow dataRow = masterDaoHelper.selectOne(sql, params);
                                BigDecimal minWpQty = dataRow.getNumeric("wp_qty");
                                tableRow.setNumeric("dj_qty", NumberUtils.add(minWpQty, dsWpList.get(0).getNumeric("next_dj_qty")));
                            } else {//组内各工序数量合计
                                // Other group types add wp_qty over every snapshot of the
                                // predecessor's group; steps with 10, 20 and 5 plus next_dj_qty 15
                                // give 50.
                                BigDecimal atotal_wp_qty = BigDecimal.ZERO;
                                for (DataRow dsWp : dsPreWpQty) {
                                    atotal_wp_qty = NumberUtils.add(atotal_wp_qty, dsWp.getNumeric("wp_qty"));
                                }
                                tableRow.setNumeric("dj_qty", NumberUtils.add(atotal_wp_qty, dsWpList.get(0).getNumeric("next_dj_qty")));
                            }
                        } else {//上一道未分组
                            // Ungrouped predecessor: its wp_qty plus this step's next_dj_qty, e.g.
                            // 40 + 15 = 55.
                            tableRow.setNumeric("dj_qty", NumberUtils.add(dsPreWp.getNumeric("wp_qty"), dsWpList.get(0).getNumeric("next_dj_qty")));
                        }
                    } //如果找到了前一道工序
                } else {//分组工序
                    // Grouped step: members after the one with the smallest tp_seq show only their
                    // own next_dj_qty, and the first member looks up the group's predecessor.
                    List<String> aParWpList = dsWpQty.stream().filter(x ->
                            tableRow.getString("par_wp_grp").equals(x.getString("par_wp_grp"))
                    ).map(x -> x.getString("wp_code")).collect(Collectors.toList());

                    DataRow aFristGrpWp = dsWpQty.stream().filter(x -> tableRow.getString("par_wp_grp").equals(x.getString("par_wp_grp"))).min(Comparator.comparing(o -> o.getLong("tp_seq"))).get();
                    if (aParWpList.contains(tableRow.getString("wp_code")) && !(tableRow.getString("wp_code").equals(aFristGrpWp.getString("wp_code")))) {
                        //非分组首工序
                        tableRow.setNumeric("dj_qty", dsWpList.get(0).getNumeric("next_dj_qty"));
                    } else {
                        // Predecessor links are taken for the group's first member, matched on
                        // wp_code and tp_seq.
                        List<String> preWpList = dsMoTpStru.stream()
                                .filter(x -> x.getString("wp_code").equals(aFristGrpWp.getString("wp_code")) &&
                                        x.getLong("tp_seq") == aFristGrpWp.getLong("tp_seq") &&
                                        "y".equals(x.getString("is_pre_clct_pass")))
                                .map(x -> x.getString("pre_clct_wp_code"))
                                .collect(Collectors.toList());

                        List<DataRowImpl> dsPreWpQty =
                                dsWpQty.stream().filter(x -> preWpList.contains(x.getString("wp_code")) && "n".equals(x.getString("is_ngdeal_wp"))).collect(Collectors.toList());

                        // With no non-NG predecessor of the group, the first member shows 0.
                        if (dsPreWpQty.isEmpty()) {
                            tableRow.setNumeric("dj_qty", BigDecimal.ZERO);
                        } else {
                            DataRow dsPreWp = dsPreWpQty.get(0);
                            // First member with an ungrouped predecessor adds that predecessor's
                            // wp_qty to its next_dj_qty.
                            if ((aParWpList.contains(tableRow.getString("wp_code")) && (tableRow.getString("wp_code").equals(aFristGrpWp.getString("wp_code")))) && (dsPreWp.existsAndIsEmpty("par_wp_grp"))) {
                                //分组首工序,有前面的工序
                                tableRow.setNumeric("dj_qty", NumberUtils.add(dsPreWp.getNumeric("wp_qty"), dsWpList.get(0).getNumeric("next_dj_qty")));
                            } else {
                                // A grouped predecessor uses the same type-1 SQL sum, or the group
                                // total, as the ungrouped case above.
                                if (dsPreWp.existsAndNotEmpty("par_wp_grp")) {
                                    String parWpGrp = dsPreWp.getString("par_wp_grp");
                                    int parWpGrpType = dsPreWp.getInt("par_wp_grp_type");
                                    dsPreWpQty = dsWpQty.stream().filter(x -> (parWpGrp.equals(x.getString("par_wp_grp")))).collect(Collectors.toList());
                                    if (parWpGrpType == 1) {
                                        List<String> parWpGrpList = dsPreWpQty.stream().map(x -> x.getString("mo_tpwp_id")).collect(Collectors.toList());
                                        params.setObject("pre_mo_tpwp_id", parWpGrpList);
                                        String sql = "select sum(l.lb_qty) wp_qty\n" +
                                                " from mes_mo_lb l\n" +
                                                "  where l.org_code =:org_code and l.mo_code =:mo_code and mo_tpwp_id in (:pre_mo_tpwp_id) and l.next_mo_tpwp_id is null and l.created_date between :before_date and :after_date";
                                        for (String parWpGrpId : parWpGrpList) {
                                            sql += " and exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + parWpGrpId + "')";
                                        }

                                        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
                                        BigDecimal minWpQty = dataRow.getNumeric("wp_qty");
                                        tableRow.setNumeric("dj_qty", NumberUtils.add(minWpQty, dsWpList.get(0).getNumeric("next_dj_qty")));
                                    } else {//组内各工序数量合计
                                        BigDecimal atotal_wp_qty = BigDecimal.ZERO;
                                        for (DataRow dsWp : dsPreWpQty) {
                                            atotal_wp_qty = NumberUtils.add(atotal_wp_qty, dsWp.getNumeric("wp_qty"));
                                        }
                                        tableRow.setNumeric("dj_qty", NumberUtils.add(atotal_wp_qty, dsWpList.get(0).getNumeric("next_dj_qty")));
                                    }
                                } //如果为分组工序，上个工序有分组
                            } // else 不为分组首工序，或首道工序有前面的工序
                        }// 是否存在上一道正常工序
                    }
                }
            }
            // The computed value replaces the 0.0 placeholder, and the helper dj_qty column is
            // dropped so it is not returned.
            tableRow.setNumeric("mes_delay_qty", tableRow.getNumeric("dj_qty"));
            tableRow.remove("dj_qty");
        }
    }

    /**
     * Asks for page 1 with up to 100000 rows, binds params through the page config's parent row,
     * and collects the rows the callback receives into a new table.
     */
    private DataTable queryAll(String sql, DataRow params) {
        PageConfig pageConfig = new PageConfig();
        pageConfig.setPageNo(1);
        pageConfig.setPageSize(100000);
        pageConfig.getParentRow().addAll(params);
        DataTable dts = new DataTable();
        masterDaoHelper.select(sql, pageConfig, (select) -> {
            dts.addRows(select.getRows());
        });

        return dts;
    }

    /**
     * Binds params through the parent row and requests the total count, which fills the total size
     * and page count the callers copy. The passed pageConfig is changed in place.
     */
    private DataTable query(String sql, PageConfig pageConfig, DataRow params) {
        pageConfig.getParentRow().addAll(params);
        pageConfig.setIncludeTotal("y");
        DataTable dts = masterDaoHelper.select(sql, pageConfig);
        return dts;
    }

}
