/*
 * Serves a manufacturing order (bs_mo): it lists the WU schedule of its WPs, builds an editing
 * grid for one WP, and saves a new split of planned quantity across that WP's WUs. queryWpWu
 * returns scheduled WUs with progress totals and remaining quantity. getStdCyByWp merges the WP's
 * scheduled WUs with valid unscheduled ones and fills in standard cycle data. changeWu checks the
 * edited grid against the order quantity and existing progress, then looks for active loads. A
 * call without tips_msg1 returns a warning when loads exist; a repeat call carrying tips_msg1
 * passes that gate and hands the rows to the ECN service to save.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsInternalService;
import com.renvevex.ims.common.service.mes.ecnmanage.MesEcnCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesMoWpChangeWu")
public class MesMoWpChangeWuModel extends MasterDataModel {

    /**
     * Used only at the end of changeWu to persist the checked WU split.
     */
    @Autowired
    private MesEcnCommonService mesEcnCommonService;

    /**
     * Used only in getStdCyByWp to look up standard cycle time and person count for each WP/WU
     * row.
     */
    @Autowired
    private BsInternalService bsInternalService;

    @ResponseBody
    @RequestMapping(value = "/queryWpWu", method= RequestMethod.POST)
    public DataTable queryWpWu(@RequestBody final Params params){
        // The order row loaded next, not the raw params, supplies the :org_code and :mo_code named
        // parameters for the list query.
        checkHelper.checkParams(params, new String[] {
                "mo_code",
                "org_code"},3L);
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 14337L);
        return this.getMoSchedWpList(bsMoDataRow);
    }

    /**
     * Returns every row of the full query unchanged; no further filtering or sorting happens here.
     */
    private DataTable getMoSchedWpList(final DataRow bsMoDataRow) {
        DataTable bsMoSchedWpDataTable = getAllMoSchedWpList(bsMoDataRow);
        return bsMoSchedWpDataTable;
    }

    private DataTable getAllMoSchedWpList(final DataRow bsMoDataRow) {
        // temp_prog holds each mo_tpwp_id/wu_code pair with at least one uncancelled progress
        // record. Its inner join runs on bs_mo_sched_wp columns, so only schedule rows whose pair
        // has such progress come back. remain_qty is p_qty minus summed progress, floored at zero:
        // p_qty 100 and wp_tqty 120 give 0. NG-deal WPs and WPs with wp_work_type other than 1 or
        // null are excluded. Rows are sorted by WP sequence, then WU code.
        String sql = "with temp_prog as ("
                + "\n" +"select mo_tpwp_id, wu_code, max(seq) from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and is_cancel = 'n' group by mo_tpwp_id, wu_code"
                + "\n" + ")"
                + "\n"+"select bs_wp.wp_code, bs_wp.wp_name, bs_wu.wu_code, bs_wu.wu_name, bs_mo_sched_wp.mo_tpwp_id, bs_mo_sched_wp.p_qty, bmpw.wp_tqty, case when (bs_mo_sched_wp.p_qty - bmpw.wp_tqty) < 0 then 0 else (bs_mo_sched_wp.p_qty - bmpw.wp_tqty) end remain_qty, bs_mo_sched_wp.wp_pbdate , bs_mo_sched_wp.wp_pedate, bs_mo_sched_wp.std_cy, bs_mo_sched_wp.person_num cy_pnum, bs_mo_sched_wp.updated_by, bs_mo_sched_wp.updated_date, vi_updated_name.updated_name"
                + "\n"+" from bs_mo_tpwp "
                + "\n"+" left join bs_mo_sched_wp on bs_mo_sched_wp.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id"
                + "\n"+" inner join temp_prog on bs_mo_sched_wp.mo_tpwp_id = temp_prog.mo_tpwp_id and bs_mo_sched_wp.wu_code = temp_prog.wu_code"
        + "\n" + "left join (select mo_tpwp_id, wu_code, sum(bmpw.wp_tqty) wp_tqty"
        + "\n" + " from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.is_cancel = 'n' group by mo_tpwp_id, wu_code) bmpw on bs_mo_sched_wp.mo_tpwp_id = bmpw.mo_tpwp_id and bs_mo_sched_wp.wu_code = bmpw.wu_code"
                + "\n"+"left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code "
                + "\n"+"left join bs_wu on bs_wu.org_code = bs_mo_sched_wp.org_code and bs_wu.wu_code = bs_mo_sched_wp.wu_code "
                + "\n"+"left join vi_updated_name on bs_mo_sched_wp.updated_by = vi_updated_name.user_code"
                + " where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.is_ngdeal_wp = 'n' and (bs_mo_tpwp.wp_work_type = 1 or bs_mo_tpwp.wp_work_type is null)"
                + " order by bs_mo_tpwp.seq, bs_mo_sched_wp.wu_code asc ";
        DataTable bsMoSchedWpDataTable = masterDaoHelper.select(sql,bsMoDataRow);
        return bsMoSchedWpDataTable;
    }

    @SuppressWarnings("unlikely-arg-type")
    @ResponseBody
    @RequestMapping(value = "/changeWu", method= RequestMethod.POST)
    public DataRow changeWu(@RequestBody final Params params){
        checkHelper.checkParams(params, new String[] {
                "org_code","mo_code","bs_mo_shced_wp_change"},3L);
        DataRow result = DataRowImpl.create();
        // The edited grid, one row per WU; the rows are mutated below and passed as-is to the save
        // service.
        DataTable bsMoSchedWpChange = params.getObject("bs_mo_shced_wp_change", DataTable.class);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // 检查工单
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 14337L);

        // Running total of new_p_qty over all grid rows; it must end equal to the order's p_qty.
        BigDecimal newPqty = BigDecimal.ZERO;
        // 验证基础数据
        for (DataRowImpl bsMoSchedWp : bsMoSchedWpChange.getRows()) {
            checkHelper.checkParams(bsMoSchedWp, new String[] {
                "wp_code","wu_code","p_qty",
                        "std_cy", "wp_tqty", "new_p_qty"
            }, 3L);

            // 当标准单件时间为0时，不允许计划数量大于0。
            if(NumberUtils.equal(bsMoSchedWp.getNumeric("std_cy"), BigDecimal.ZERO)
                    && NumberUtils.greater(bsMoSchedWp.getNumeric("new_p_qty"), BigDecimal.ZERO)){
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1184", bsMoSchedWp.getString("wp_code"),
                                bsMoSchedWp.getString("wu_code")));
            }

            String wpCode =bsMoSchedWp.getString("wp_code");
            String wuCode =bsMoSchedWp.getString("wu_code");
            // A fresh row per grid line with org_code, wp_code and wu_code; it is used both to
            // look up the WU and to find the WP-WU link.
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code",orgCode);
            dataRow.setString("wp_code",wpCode);
            dataRow.setString("wu_code",wuCode);
            // 验证站点
            checkHelper.checkData("bs_wu", dataRow, 9L);

            // The WU must be linked to this WP in bs_wp_wu; with no link, the error names the
            // three key columns.
            String sqlStr = "select * from bs_wp_wu\n"
                + " where org_code =:org_code and wp_code =:wp_code and wu_code =:wu_code";
            DataRow bsWpWuDataRow = masterDaoHelper.selectOne(sqlStr,dataRow);
            if(null == bsWpWuDataRow) {
                throw new BusinessException(
                    checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "wp_code", "wu_code"));
            }

            // new_p_qty is parsed from its string form, so a value that is not numeric throws
            // NumberFormatException. Rows with 60 and 40 bring the total to 100.
            newPqty = NumberUtils.add(newPqty,new BigDecimal(bsMoSchedWp.getString("new_p_qty")));
        }

        // 取要调整的WU所属的WP
        List<String> wpCodeList = bsMoSchedWpChange.stream()
                        .map(e -> e.getString("wp_code")).distinct().collect(Collectors.toList());
        // Only the first distinct wp_code is used. Its mo_tpwp_id is later stamped on every grid
        // row, whatever wp_code that row carries.
        String wpCode = wpCodeList.get(0);
        // Writing wp_code into params lets checkData look up bs_mo_tpwp_mes by order and WP. The
        // warning text also reads it back from params.
        params.setString("wp_code",wpCode);
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 513L);

        // 验证WP 下已维护WU的计划数量合计与工单数量一致性
        BigDecimal pQty = bsMoDataRow.getNumeric("p_qty");
        // The new split must add up exactly to the order quantity. With order p_qty 100, rows of
        // 60 + 40 pass and rows of 60 + 30 throw.
        if(!NumberUtils.equal(newPqty,pQty)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0150",wpCode,newPqty,pQty));
        }

        // 获取各WP、WU的进度数量合计
        DataTable bsMoProgWpDataTable = getLatestWpWuProg(bsMoDataRow);
        // Progress totals for every WP of the order, keyed by mo_tpwp_id and wu_code joined with
        // no separator; lookups below use only the resolved WP's id.
        Map<String, DataRow> progMap = bsMoProgWpDataTable.stream().collect(Collectors.toMap(
                c->c.getString("mo_tpwp_id") +c.getString("wu_code"),
                Function.identity())
                );

        // 补充进度数量及主键信息
        bsMoSchedWpChange.forEach(bsMoSchedWp ->{
            // Built the same way as the progressMap keys so that the lookup matches.
            String key = bsMoTpwpDataRow.getString("mo_tpwp_id") +bsMoSchedWp.getString("wu_code");

            // 验证WU新计划数量不小于已有进度数量
            BigDecimal wpPqty = BigDecimal.ZERO;
            BigDecimal wuNewPqty = new BigDecimal(bsMoSchedWp.getString("new_p_qty"));
            if(progMap.containsKey(key)) {
                wpPqty = progMap.get(key).getNumeric("wp_tqty");
                // A WU cannot be planned below what it has already reported. For example, a new
                // quantity of 30 against progress of 45 throws.
                if (NumberUtils.less(wuNewPqty,wpPqty)) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0151",wpCode,bsMoSchedWp.getString("wu_code"),wuNewPqty,wpPqty));
                }
            }

            // Replaces the client's wp_tqty with the server total, or zero when the WU has no
            // uncancelled progress.
            bsMoSchedWp.setNumeric("wp_tqty",wpPqty);
            bsMoSchedWp.setString("mo_tpwp_id",bsMoTpwpDataRow.getString("mo_tpwp_id"));

            // Stamps order keys on each row so the save service gets complete rows.
            bsMoSchedWp.setString("org_code",orgCode);
            bsMoSchedWp.setString("mo_code",moCode);
        });

        // 获取WP最新的WU站点信息，用于比较
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",orgCode);
        dataRow.setString("mo_code",moCode);
        dataRow.setString("mo_tpwp_id",bsMoTpwpDataRow.getString("mo_tpwp_id"));

        // 获取最新的WP的WU数据
        String sql = "select * from bs_mo_prog_wp\n"
            + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id "
                + "and seq in (select max(bmpw.seq) from bs_mo_prog_wp bmpw "
                + "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id group by bmpw.wu_code)";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // Attaches the latest progress rows to the WP row, which goes to saveWuChange.
        bsMoTpwpDataRow.setObject("bs_mo_prog_wp",dataTable);

        // 存在mes_mo_mtrl_ld记录的WU
        List<String> mtrlLdWuCodeList = new ArrayList<>();
        // 存在mes_mo_post_ld记录的WU
        List<String> postLdWuCodeList = new ArrayList<>();
        // 存在mes_mo_eam记录的WU
        List<String> mtoolLdWuCodeList = new ArrayList<>();

        // cal_res_type为1且当前只有“-”站点时，按WP检查；否则按调整为0的WU逐个检查
        if(bsMoDataRow.getInt("cal_res_type") == 1 && dataTable.size() == 1
                && "-".equals(dataTable.get(0).getString("wu_code"))){
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code",orgCode);
                dataRow.setString("mo_code",moCode);
                dataRow.setString("wp_code",wpCode);
                sql = "select * from mes_mo_mtrl_ld\n"
                        + " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and ld_stat = 1";
                DataTable mesMoMtrlLdDataTable = masterDaoHelper.select(sql,dataRow);
                if(mesMoMtrlLdDataTable.isNotEmpty()){
                    mtrlLdWuCodeList.add("-");
                }

                sql = "select * from mes_mo_post_ld\n"
                        + " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and pstld_stat = 1";
                DataTable mesMoPostLdDataTable = masterDaoHelper.select(sql,dataRow);
                if(mesMoPostLdDataTable.isNotEmpty()){
                    postLdWuCodeList.add("-");
                }

                // Only equipment rows with is_rel_mo 'y' and eam_src 2 count as tool loads.
                sql = "select ml.org_code, ml.eam_code from mes_mo_eam ml\n"
                        + " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.is_rel_mo = 'y' and ml.eam_src = 2";
                DataTable mesMoEamDataTable = masterDaoHelper.select(sql,dataRow);
                if(mesMoEamDataTable.isNotEmpty()){
                    mtoolLdWuCodeList.add("-");
                }
        } else {

            // 原计划数量大于0且调整后数量为0的站点。
            List<DataRowImpl> otherDataRowList = bsMoSchedWpChange.stream()
                    .filter(bsMoSchedWp->(NumberUtils.greater(new BigDecimal(bsMoSchedWp.getString("p_qty")), BigDecimal.ZERO)
                            && NumberUtils.equal(new BigDecimal(bsMoSchedWp.getString("new_p_qty")), BigDecimal.ZERO))).collect(Collectors.toList());

            if(otherDataRowList.size() > 0) {
                for(DataRowImpl dataRowImpl : otherDataRowList) {
                    // 获取当前WU的最新进度数据，无进度或wp_stat为2时跳过
                    String wuCode = dataRowImpl.getString("wu_code");
                    List<DataRow> bsMoProgWpWuDataTable = dataTable.stream()
                            .filter(bsMoProgWpData -> bsMoProgWpData.getString("wu_code").equals(wuCode))
                            .collect(Collectors.toList());
                    // Only the first matching latest progress row is inspected; a WU with no such
                    // row, or whose wp_stat is 2, needs no load check.
                    if(bsMoProgWpWuDataTable.size() == 0 || bsMoProgWpWuDataTable.get(0).getInt("wp_stat") == 2) {
                        continue;
                    }
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("mo_code", moCode);
                    dataRow.setString("wp_code", wpCode);
                    dataRow.setString("wu_code", wuCode);

                    sql = "select * from mes_mo_mtrl_ld\n"
                            + " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and wu_code =:wu_code and ld_stat = 1";
                    DataTable mesMoMtrlLdDataTable = masterDaoHelper.select(sql, dataRow);
                    if (mesMoMtrlLdDataTable.isNotEmpty()) {
                        mtrlLdWuCodeList.add(wuCode);
                        // Found loads are attached to the grid row itself, so the save service
                        // receives them with that WU.
                        dataRowImpl.setObject("mes_mo_mtrl_ld", mesMoMtrlLdDataTable);
                    }

                    sql = "select * from mes_mo_post_ld\n"
                            + " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and wu_code =:wu_code and pstld_stat = 1";
                    DataTable mesMoPostLdDataTable = masterDaoHelper.select(sql, dataRow);
                    if (mesMoPostLdDataTable.isNotEmpty()) {
                        postLdWuCodeList.add(wuCode);
                        dataRowImpl.setObject("mes_mo_post_ld", mesMoPostLdDataTable);
                    }

                    sql = "select ml.org_code, ml.eam_code from mes_mo_eam ml\n"
                            + " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and wu_code =:wu_code and ml.is_rel_mo = 'y' and ml.eam_src = 2";
                    DataTable mesMoEamDataTable = masterDaoHelper.select(sql, dataRow);
                    if (mesMoEamDataTable.isNotEmpty()) {
                        mtoolLdWuCodeList.add(wuCode);
                        dataRowImpl.setObject("mes_mo_eam", mesMoEamDataTable);
                    }
                }
            }
        }

        // This is the confirmation gate. The first call, without tips_msg1, returns the built
        // message and saves nothing. A repeat call that includes tips_msg1 in any form skips this
        // block and reaches the save.
        if(params.notExists("tips_msg1") && (mtrlLdWuCodeList.size() > 0 || postLdWuCodeList.size() > 0
                || mtoolLdWuCodeList.size() > 0)){

                    String mtrlMsg = "";
                    List<String> tips = new ArrayList<>(3);
                    if(mtrlLdWuCodeList.size() > 0) {
                        // Each list is formatted straight into its message and ends with a
                        // newline. An empty section stays an empty string in the final format.
                        mtrlMsg = messageHelper.getAsFormat("mes.msg.1056",mtrlLdWuCodeList)+"\n";
                        tips.add(messageHelper.get("mes.msg.1186"));
                    }
                    String mtoolMsg = "";
                    if(mtoolLdWuCodeList.size() > 0){
                        mtoolMsg = messageHelper.getAsFormat("mes.msg.1057",mtoolLdWuCodeList)+"\n";
                        tips.add(messageHelper.get("mes.msg.1187"));
                    }
                    String postMsg = "";
                    if(postLdWuCodeList.size() > 0){
                        postMsg =  messageHelper.getAsFormat("mes.msg.1058",postLdWuCodeList)+"\n";
                        tips.add(messageHelper.get("mes.msg.1188"));
                    }
                    // Joins the action hints with "、", so two kinds of load produce two hints with
                    // one separator between them.
                    String tipMsg = tips.stream().collect(Collectors.joining("、"));
                    String msg = messageHelper.getAsFormat("mes.msg.1055",params.getString("mo_code"),
                            params.getString("wp_code"),
                            mtrlMsg,
                            mtoolMsg,
                            postMsg,
                            tipMsg
                            );
                    result.setString("tips_msg1",msg);
                    return result;
        }

        // Reached only when no active loads were found or the caller has already confirmed; result
        // stays empty on success.
        mesEcnCommonService.saveWuChange(bsMoDataRow,bsMoTpwpDataRow,bsMoSchedWpChange);
        return result;
    }

    /**
     * Sums uncancelled progress per mo_tpwp_id and wu_code across the whole order, so each pair
     * appears once.
     */
    private DataTable getLatestWpWuProg(final DataRow dataRow) {
        String sql = "select bmpw.mo_tpwp_id, bmpw.wu_code, sum(bmpw.wp_tqty) wp_tqty\n"
            + " from bs_mo_prog_wp bmpw\n"
            + " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.is_cancel = 'n' group by mo_tpwp_id, wu_code";
        return masterDaoHelper.select(sql, dataRow);
    }

    @ResponseBody
    @RequestMapping(value = "/getStdCyByWp", method=RequestMethod.POST)
    public DataTable getStdCyByWp(@RequestBody final Params params){
        // All four keys must be present; later the same params also serve as bind values for the
        // grid query and the two record checks.
        checkHelper.checkParams(params, new String[] {
                "org_code",
                "mo_code",
                "prod_code",
                "wp_code",
        },3L);

        // temp_mowu takes the WP's scheduled WUs other than "-" or null, maps null p_qty and
        // progress to 0, and starts new_p_qty equal to p_qty. remain_qty is p_qty minus progress
        // and may be negative here. temp_wpwu adds valid WUs linked to the WP in bs_wp_wu but not
        // yet scheduled, all with zero quantities. UNION ALL keeps scheduled rows first, then new
        // candidates.
        String sql = "with temp_mowu as (\n" +
                "select d.wp_code,d.wp_name,c.wu_code,c.wu_name, \n" +
                "case when a.p_qty is null then 0 else a.p_qty end p_qty, \n" +
                "case when bmpw.wp_tqty  is null then 0 else bmpw.wp_tqty end wp_tqty, \n" +
                "case when a.p_qty  is null then 0 else a.p_qty - (case when bmpw.wp_tqty is null then 0 else bmpw.wp_tqty end) end remain_qty, \n" +
                "case when a.p_qty is null then 0 else a.p_qty end new_p_qty, a.std_cy, a.person_num cy_pnum \n" +
                "from bs_mo_sched_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code =b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "left join bs_wu c on c.org_code = a.org_code and c.wu_code = a.wu_code\n" +
                "left join bs_wp d on d.org_code = b.org_code and d.wp_code = b.wp_code\n" +
                "left join (select mo_tpwp_id, wu_code, sum(bmpw.wp_tqty) wp_tqty\n  " +
                "from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.is_cancel = 'n' group by org_code, mo_code, mo_tpwp_id, wu_code) bmpw \n" +
                "      on a.mo_tpwp_id = bmpw.mo_tpwp_id and a.wu_code = bmpw.wu_code\n " +
                " where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code and a.wu_code<>'-' and a.wu_code is not null)," +
                "\n" +
                "temp_wpwu as (select e.wp_code,g.wp_name,e.wu_code,f.wu_name,0 as p_qty,0 as wp_tqty,0 as remain_qty,0 as new_p_qty,0 as std_cy,0 as cy_pnum\n" +
                "from bs_wp_wu e\n" +
                "left join bs_wu f on e.org_code = f.org_code and e.wu_code = f.wu_code\n" +
                "left join bs_wp g on e.org_code = g.org_code and e.wp_code = g.wp_code\n  "+
                "where e.org_code=:org_code and e.wp_code =:wp_code and f.is_valid = 'y' and not exists (select 1 from temp_mowu x where x.wu_code=e.wu_code))\n" +
                "select a.* from temp_mowu a \n" +
                "union all \n" +
                "select b.* from temp_wpwu b \n" ;
        DataTable dataTable = masterDaoHelper.select(sql,params);
        // An empty grid is returned straight away, with no order or WP lookups.
        if(dataTable.isNotEmpty()){
            DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 14337L);
            DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 513L);

            // For WPs of work type 2, cycle time and person count are zeroed, and the table
            // returns before remain_qty is floored.
            if(bsMoTpwpDataRow.getInt("wp_work_type") == 2) {
                dataTable.forEach( dto ->{
                    dto.setNumeric("std_cy",BigDecimal.ZERO);
                    dto.setNumeric("cy_pnum",BigDecimal.ZERO);
                });

                return dataTable;
            }

            dataTable.forEach( dto ->{
                // Floors remaining quantity at zero: p_qty 50 and progress 70 give -20, shown as
                // 0.
                if(NumberUtils.less(dto.getNumeric("remain_qty"), BigDecimal.ZERO)) {
                    dto.setNumeric("remain_qty", BigDecimal.ZERO);
                }
                // A parameter row for the standard cycle lookup, built from the order's product,
                // BOM side, phase and line plus this row's WP and WU.
                DataRow in = DataRowImpl.create();
                in.setString("aorg_code",bsMoDataRow.getString("org_code"));
                in.setString("aprod_code",bsMoDataRow.getString("prod_code"));
                in.setInt("abom_side",bsMoDataRow.getInt("bom_side"));
                in.setString("aphase_code",bsMoDataRow.getString("phase_code"));
                in.setString("apl_code",bsMoDataRow.getString("pl_code"));
                in.setString("awp_code",dto.getString("wp_code"));
                in.setString("awu_code",dto.getString("wu_code"));

                // Makes one service call per grid row and uses only its first result row. When the
                // result is empty, the row keeps its SQL values: 0 for added WUs, and the
                // scheduled std_cy and person_num otherwise.
                DataTable stdCyDataTable =  bsInternalService.bsGetStdCyDataSet(in);
                if(stdCyDataTable.isNotEmpty()){
                    DataRow dataRow = stdCyDataTable.get(0);
                    dto.setNumeric("std_cy",dataRow.getNumeric("std_cy"));
                    dto.setNumeric("cy_pnum",dataRow.getNumeric("cy_pnum"));
                }
            });
        }

        return dataTable;
    }



}
