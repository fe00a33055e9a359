package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lot lookups for work order scanning: candidate lots for a step, a lot's next step, and its step
 * history.
 */
public class MesLbScanCommonService extends BaseService {
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesLbScanRpCheckService mesLbScanRpCheckService;
    @Autowired
    private BsService bsService;

    /**
     * 获取工单生产批号列表
     *
     * @param params   参数
     * @param pageNo   当前页
     * @param pageSize 每页最大
     * @return 查询结果
     */
    public DataTable queryMesMoLb(DataRow params, long pageNo, long pageSize) {
        // The work order row supplies the initial lot type and the creation date that opens the
        // search window.
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        params.setString("org_code", params.getString("org_code"));
        params.setString("mo_code", params.getString("mo_code"));
        params.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
        params.setString("next_mo_tpwp_id", params.getString("mo_tpwp_id"));
        params.setDate("before_date", moInfo.getDate("created_date"));
        // The upper bound is server time plus one day, so lots created up to the current moment
        // fall inside "between". A server time of 10:00 gives a bound of 10:00 the next day.
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        PageConfig pageConfig = new PageConfig();
        pageConfig.setPageNo((int) pageNo);
        pageConfig.setPageSize((int) pageSize);

        String sql = "select l.global_id, l.lb_code, l.lbtype_code" +
                ", bl.lbtype_name, l.lb_qty, bmt.wp_code" +
                ", bw.wp_name, l.mo_tpwp_id, l.next_mo_tpwp_id" +
                ", l.is_tf_lb, l.is_chg_lb, l.lbwp_pedate" +
                ", l.wp_rs, l.ng_judge_type, l.wp_sp_qty" +
                ", l.lbwp_id, l.remark, l.created_date, l.updated_by, l.updated_date, vi_updated_name.updated_name\n" +
                "from mes_mo_lb l\n" +
                "left join bs_lbtype bl on l.org_code = bl.org_code and l.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on l.org_code = bmt.org_code and l.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bmt.org_code = bw.org_code and bmt.wp_code = bw.wp_code\n" +
                "left join vi_updated_name on l.updated_by = vi_updated_name.user_code\n" +
                "where l.org_code =:org_code and l.mo_code =:mo_code and l.created_date between :before_date and :after_date and l.is_chg_lb = 'n' and l.is_tf_lb = 'n' ";

        String moTpstruSql = "select * from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        DataTable dsMoTpStru = masterDaoHelper.select(moTpstruSql, params);

        String moTpwpSql = "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and is_clct_wp = 'y' order by seq asc, is_ngdeal_wp asc";
        DataTable dsMoTpwp = masterDaoHelper.select(moTpwpSql, params);

        DataTable mesMoLbDataTable = new DataTable();

        // Renumbers the collected steps 1, 2, 3 in query order, which is seq, then non-NG steps
        // first. This overwrites the stored seq, so "seq == 1" below means the first collected
        // step, not the stored value.
        int seq = 0;
        for (DataRow bsMoTpwp : dsMoTpwp.getRows()) {
            seq++;
            bsMoTpwp.setLong("seq", seq);
            // Only the row for the requested step is handled. Every branch that handles it ends
            // the loop, so at most one paged query runs. If no row matches, the result stays an
            // empty table.
            if (!bsMoTpwp.getString("mo_tpwp_id").equals(params.getString("mo_tpwp_id"))) {
                continue;
            }

            // 当前工序是第一道工序
            if (bsMoTpwp.getLong("seq") == 1 && "y".equals(params.getString("is_clct_wp"))) {
                // Matches three kinds of lot. The first is a lot not yet at any step and not
                // completed, whose type is the order's initial lot type or '-'. The second is a
                // lot routed to this step. The third is a lot at this step that still has
                // cur_wvalue or no end date.
                sql += " and ((l.mo_tpwp_id is null and l.next_mo_tpwp_id is null and l.is_wp_cmp = 'n' and (l.lbtype_code =:lbtype_code or l.lbtype_code = '-'))" +
                        " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                        " or (l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                mesMoLbDataTable = query(sql, pageConfig, params);
                break;
            }
            // 当前是不良处理工序
            else if ("y".equals(params.getString("is_ngdeal_wp"))) {
                // For an NG step, predecessors come from structure rows for this wp_code and
                // tp_seq whose pre-collect pass flag is 'n'. Lots are taken from those steps only
                // where wp_rs = 0.
                List<String> preWpList = dsMoTpStru.stream().filter(bsMoTpstru -> bsMoTpstru.getString("wp_code").equals(params.getString("wp_code")) &&
                                bsMoTpstru.getLong("tp_seq") == params.getLong("tp_seq") &&
                                "n".equals(bsMoTpstru.getString("is_pre_clct_pass"))).
                        map(bsMoTpstru -> bsMoTpstru.getString("pre_clct_wp_code")).collect(Collectors.toList());
                List<String> moTpwpIdList = dsMoTpwp.stream().
                        filter(dsBsMoTpwp -> preWpList.contains(dsBsMoTpwp.getString("wp_code"))).
                        map(dsBsMoTpwp -> dsBsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                params.setObject("pre_mo_tpwp_id", moTpwpIdList);
                sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and l.wp_rs = 0)" +
                        " or (l.next_mo_tpwp_id =:next_mo_tpwp_id))";
                mesMoLbDataTable = query(sql, pageConfig, params);
                break;
            }
            // 不是第一道工序，也不是不良返工
            else if (bsMoTpwp.existsAndIsEmpty("par_wp_grp")) {
                // 先获取当前工序是否有并工，如果没有并工
                List<String> preWpList = dsMoTpStru.stream().
                        filter(bsMoTpstru -> bsMoTpstru.getString("wp_code").equals(params.getString("wp_code")) &&
                                "y".equals(bsMoTpstru.getString("is_pre_clct_pass"))).
                        map(bsMoTpstru -> bsMoTpstru.getString("pre_clct_wp_code")).collect(Collectors.toList());
                List<DataRowImpl> dsPreBsMoTpwp = dsMoTpwp.stream().filter(dsWp -> preWpList.contains(dsWp.getString("wp_code")) &&
                        "n".equals(dsWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                // With no predecessor, the loop ends without a query and an empty table is
                // returned.
                if (dsPreBsMoTpwp.isEmpty()) {
                    break;
                }
                // Only the first matching predecessor in step order decides which rule applies.
                DataRowImpl preWp = dsPreBsMoTpwp.get(0);
                // 如果上一站是并工工序
                if (preWp.existsAndNotEmpty("par_wp_grp")) {
                    List<String> preMoTpwpId = dsMoTpwp.stream().
                            filter(dsWp -> preWp.getString("par_wp_grp").equals(dsWp.getString("par_wp_grp"))).
                            map(dsWp -> dsWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    // par_wp_grp_type = 1 时需经过并工组内全部工序
                    if (preWp.getInt("par_wp_grp_type") == 1) {
                        params.setObject("pre_mo_tpwp_id", preMoTpwpId);
                        sql += " and ((( l.mo_tpwp_id in (:pre_mo_tpwp_id) and (";
                        // The counter puts " and " between the exists terms but not after the last
                        // one, so the parentheses close on a complete expression.
                        int inedxSeq = 1;
                        for (String moTpwpId : preMoTpwpId) {
                            sql += " exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + moTpwpId + "')";
                            if (inedxSeq != preMoTpwpId.size()) {
                                sql += " and ";
                            }
                            inedxSeq++;
                        }
                        sql += "))) or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    }
                    // 其他类型时并工组内任一工序通过即可
                    else {
                        params.setObject("pre_mo_tpwp_id", preMoTpwpId);
                        // For other group types, being at any step in the group with wp_rs = 1 is
                        // enough.
                        sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and l.wp_rs = 1)" +
                                " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    }
                }
                // 如果上一站无并工
                else {
                    params.setString("pre_mo_tpwp_id", preWp.getString("mo_tpwp_id"));
                    sql += " and ((l.mo_tpwp_id =:pre_mo_tpwp_id and l.wp_rs = 1)" +
                            " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                            " or (l.mo_tpwp_id =:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                }
                break;
            }
            // 不是第一道工序，也不是不良返工，但当前工序是并工工序
            else {
                // Here the group is taken from the caller's par_wp_grp, not from the row's.
                List<String> aParWpList = dsMoTpwp.stream().
                        filter(dsWp -> params.getString("par_wp_grp").equals(dsWp.getString("par_wp_grp"))).
                        map(dsWp -> dsWp.getString("wp_code")).collect(Collectors.toList());
                //查找并工组中最小的tp_seq
                DataRow aFristGrpWp = dsMoTpwp.stream().
                        filter(dsWp -> params.getString("par_wp_grp").equals(dsWp.getString("par_wp_grp"))).
                        min(Comparator.comparing(o -> o.getLong("tp_seq"))).get();
                // 如果当前入站工序在并工组，但不是最小的tp_seq;
                if (aParWpList.contains(params.getString("wp_code")) && !params.getString("wp_code").equals(aFristGrpWp.getString("wp_code"))) {
                    sql += " and (l.next_mo_tpwp_id =:next_mo_tpwp_id or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                    break;
                }

                // Predecessors are resolved for the group's first member, matching both its
                // wp_code and tp_seq.
                List<String> preWpList = dsMoTpStru.stream().
                        filter(bsMoTpstru -> bsMoTpstru.getString("wp_code").equals(aFristGrpWp.getString("wp_code")) &&
                                bsMoTpstru.getLong("tp_seq") == aFristGrpWp.getLong("tp_seq") &&
                                "y".equals(bsMoTpstru.getString("is_pre_clct_pass"))).
                        map(bsMoTpstru -> bsMoTpstru.getString("pre_clct_wp_code")).collect(Collectors.toList());
                List<DataRowImpl> dsPreWpQty = dsMoTpwp.stream().
                        filter(dsWp -> preWpList.contains(dsWp.getString("wp_code")) &&
                                "n".equals(dsWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                if (dsPreWpQty.isEmpty()) {
                    break;
                }
                DataRow dsPreWp = dsPreWpQty.get(0);
                // 如果当前站点为并工站点，且为第一个
                if (aParWpList.contains(params.getString("wp_code")) && params.getString("wp_code").equals(aFristGrpWp.getString("wp_code")) && dsPreWp.existsAndIsEmpty("par_wp_grp")) {
                    params.setString("pre_mo_tpwp_id", dsPreWp.getString("mo_tpwp_id"));
                    sql += " and ((l.mo_tpwp_id =:pre_mo_tpwp_id and l.wp_rs = 1)" +
                            " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                            " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                    mesMoLbDataTable = query(sql, pageConfig, params);
                    break;
                }
                // 如果上一站是一个并工站点
                else if (dsPreWp.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = dsPreWp.getString("par_wp_grp");
                    int parWpGrpType = dsPreWp.getInt("par_wp_grp_type");
                    List<String> parWpGrpList = dsMoTpwp.stream().
                            filter(dsWp -> parWpGrp.equals(dsWp.getString("par_wp_grp"))).
                            map(dsWp -> dsWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    if (parWpGrpType == 1) {
                        params.setObject("pre_mo_tpwp_id", parWpGrpList);
                        sql += " and (((l.mo_tpwp_id in (:pre_mo_tpwp_id) and (";
                        int inedxSeq = 1;
                        for (String moTpwpId : parWpGrpList) {
                            // Same all-steps rule as the type 1 branch above. Every group id adds
                            // one exists term, joined by " and ".
                            sql += " exists (select 1 from mes_mo_lbwp_uno x where x.org_code = l.org_code and x.mo_code = l.mo_code and x.lb_code = l.lb_code and x.mo_tpwp_id ='" + moTpwpId + "')";
                            if (inedxSeq != parWpGrpList.size()) {
                                sql += " and ";
                            }
                            inedxSeq++;
                        }
                        sql += "))) or (l.next_mo_tpwp_id=:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    } else {
                        params.setObject("pre_mo_tpwp_id", parWpGrpList);
                        sql += " and ((l.mo_tpwp_id in (:pre_mo_tpwp_id) and wp_rs = 1)" +
                                " or (l.next_mo_tpwp_id =:next_mo_tpwp_id)" +
                                " or (l.mo_tpwp_id=:mo_tpwp_id and (l.cur_wvalue is not null or l.lbwp_pedate is null)))";
                        mesMoLbDataTable = query(sql, pageConfig, params);
                    }
                    break;
                }
            }
        }

        // Delay runs from the step end date when present, otherwise from the lot's creation date.
        for (DataRowImpl mesMoLb : mesMoLbDataTable.getRows()) {
            Date curDate = masterDaoHelper.getServerDateTime();
            Date lbwpPbdate = mesMoLb.getDate("created_date");
            if (mesMoLb.existsAndNotEmpty("lbwp_pedate")) {
                lbwpPbdate = mesMoLb.getDate("lbwp_pedate");
            }

            // The delay is in milliseconds and is divided by 1000 before formatting, so 90,061,000
            // ms is passed as 90,061 s.
            long mesDelayTime = curDate.getTime() - lbwpPbdate.getTime();

            String s = bsService.convertToDayHourMinutesSecond(mesDelayTime / 1000);

            mesMoLb.setString("mes_delay_time", s);
        }

        // The total is clamped so callers never receive a negative count.
        if (mesMoLbDataTable.getTotalSize() < 0) {
            mesMoLbDataTable.setTotalSize(0);
        }
        return mesMoLbDataTable;
    }

    /**
     * Copies every parameter into the page config's parent row and requests the total count along
     * with the page.
     */
    private DataTable query(String sql, PageConfig pageConfig, DataRow params) {
        pageConfig.getParentRow().addAll(params);
        pageConfig.setIncludeTotal("y");
        DataTable dts = masterDaoHelper.select(sql, pageConfig);
        return dts;
    }

    /**
     * Resolves the lot's next step. The caller's row is filled with mo_info, lb_info, mo_tpwps and
     * mo_tpstrus for the check services to read.
     */
    public List<DataRowImpl> getLbNextWp(final DataRow mesWpContext) {
        checkHelper.checkDataRow(mesWpContext, new String[]{"org_code", "mo_code", "lb_code"}, 5L);

        String orgCode = mesWpContext.getString("org_code");
        String moCode = mesWpContext.getString("mo_code");
        mesWpContext.getString("lb_code");

        DataRow moInfo = checkHelper.checkData("bs_mo", mesWpContext, 2049L);
        mesWpContext.setObject("mo_info", moInfo);

        String sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id" +
                ", lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp" +
                ", dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs" +
                ", ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty" +
                ", wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id" +
                ", is_wp_cmp, is_sdcl, sd_cl_user, sd_cl_date, remark\n" +
                " from mes_mo_lb_rp\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";

        // A record in mes_mo_lb_rp takes precedence. The lot is then routed by its own valid
        // process, not by the work order's process.
        DataRow curLb = masterDaoHelper.selectOne(sql, mesWpContext);
        //2、获取批次工序维护
        if (null != curLb) {
            mesWpContext.setObject("lb_info", curLb);
            //重新获取批次工单、批号的制程结构和参数设置
            sql = "select lb_tp_id, tp_code from mes_lb_tp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and is_valid = 'y'";
            // A lot with a mes_mo_lb_rp record is expected to have a valid mes_lb_tp row. Its
            // lb_tp_id keys the step and structure lookups below.
            DataRow mesLbTpDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
            mesWpContext.setString("lb_tp_id", mesLbTpDataRow.getString("lb_tp_id"));
            List<DataRowImpl> wpList = mesLbScanRpCheckService.getWpList(mesWpContext.getString("lb_tp_id"));
            mesWpContext.setObject("mo_tpwps", wpList);

            List<DataRowImpl> tpstruList = mesLbScanRpCheckService.getTpstruList(mesWpContext.getString("mo_code"), mesWpContext.getString("lb_tp_id"), wpList);
            mesWpContext.setObject("mo_tpstrus", tpstruList);
            return mesLbScanRpCheckService.getLbNextWp(mesWpContext);
        }

        sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty" +
                ", sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id" +
                ", dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs" +
                ", ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code" +
                ", src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty" +
                ", wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue" +
                ", et_side, track_num, lpn_id, lpn, lb_grp_user" +
                ", lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp" +
                ", is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print" +
                ", print_user, print_date, print_times, is_sdcl, sd_cl_user" +
                ", sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code\n" +
                " from mes_mo_lb\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";

        // Without a mes_mo_lb_rp record, the work order's steps and structure are used.
        curLb = masterDaoHelper.selectOne(sql, mesWpContext);
        mesWpContext.setObject("lb_info", curLb);
        List<DataRowImpl> moTpwpList = mesLbScanCheckService.getWpList(orgCode, moCode);
        mesWpContext.setObject("mo_tpwps", moTpwpList);
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode, moTpwpList);
        mesWpContext.setObject("mo_tpstrus", tpstruList);

        return mesLbScanCheckService.getLbNextWp(mesWpContext);
    }

    /**
     * Lists lot step records for a work order within the order's creation date to server time plus
     * one day. Step, lot and work unit filters are optional.
     */
    public DataTable getMesMoLbwpData(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 5L);

        String sql;
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        sql = "select mes_mo_lbwp.new_lb_code,"
                + "mes_mo_lbwp.global_id, mes_mo_lbwp.org_code, mes_mo_lbwp.mo_code, mes_mo_lbwp.lb_code, mes_mo_lbwp.lb_qty, mes_mo_lbwp.lb_grp, mes_mo_lbwp.wp_rs, "
                + "bs_wp.wp_code, bs_wp.wp_name, "
                + "bs_dev.dev_code, bs_dev.dev_name, "
                + "bs_wu.wu_code, bs_wu.wu_name,\n"
                + " mes_mo_lbwp.lbwp_pbdate,mes_mo_lbwp.lbwp_pedate,\n"
                + " mes_mo_lbwp.remark, mes_mo_lbwp.updated_by, vi_updated_name.updated_name"
                + ", mes_mo_lbwp.updated_date from mes_mo_lbwp\n"
                + " left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = mes_mo_lbwp.mo_tpwp_id\n"
                + " left join bs_wp on mes_mo_lbwp.org_code = bs_wp.org_code"
                + " and mes_mo_lbwp.wp_code = bs_wp.wp_code\n"
                + " left join bs_dev on mes_mo_lbwp.org_code = bs_dev.org_code"
                + " and mes_mo_lbwp.dev_code = bs_dev.dev_code\n"
                + " left join bs_wu on mes_mo_lbwp.org_code = bs_wu.org_code"
                + " and mes_mo_lbwp.wu_code = bs_wu.wu_code\n"
                + " left join vi_created_name on mes_mo_lbwp.created_by = vi_created_name.user_code\n"
                + " left join vi_updated_name on mes_mo_lbwp.updated_by = vi_updated_name.user_code\n"
                + "  where mes_mo_lbwp.org_code =:org_code and mes_mo_lbwp.mo_code =:mo_code and "
                + "mes_mo_lbwp.created_date between :before_date and :after_date";

        if (params.existsAndNotEmpty("wp_code")) {
            // An unknown wp_code returns an empty table rather than an unfiltered list.
            DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
            if (null == bsMoTpwpDataRow) {
                return new DataTable();
            }
            params.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            sql += " and mes_mo_lbwp.mo_tpwp_id =:mo_tpwp_id";
        }
        if (params.existsAndNotEmpty("lb_code")) {
            sql += " and mes_mo_lbwp.lb_code =:lb_code";
        }
        // The wu_code filter applies only when the order's cal_res_type is 2. Otherwise it is
        // ignored.
        if (bsMoDataRow.getInt("cal_res_type") == 2) {
            if (params.existsAndNotEmpty("wu_code")) {
                sql += " and mes_mo_lbwp.wu_code =:wu_code";
            }
        }

        DataTable dataTable = masterDaoHelper.select(sql, params);

        return dataTable;
    }
}
