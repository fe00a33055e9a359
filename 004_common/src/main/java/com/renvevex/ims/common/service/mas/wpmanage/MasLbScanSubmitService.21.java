package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private MasCommonService masCommonService;

    /**
     * 根据 rp_code 取模板中第一个采集工位
     */
    private DataRow getRpTpFirstWp(DataRow params) {
        // An empty row is returned when rp_code is missing or no template matches.
        DataRow res = new DataRowImpl();
        if(params.notExistsOrIsEmpty("rp_code")){
            return res;
        }
        String tpSql = " select lb_tp_id from mas_lb_tp where rp_code =:rp_code and org_code=:org_code\n";
        DataRow rowTp = masterDaoHelper.selectOne(tpSql,params);
        if(null != rowTp){
            // Ordering by seq makes the first row the earliest collecting work position.
            String sql ="select * from mas_lb_tpwp where lb_tp_id  = :lb_tp_id and is_clct_wp = 'y' order by seq";
            DataTable table = masterDaoHelper.select(sql,rowTp);
            res =  table.get(0);
        }
        return res;
    }

    //region 撤销实验批工位进度
    /**
     * 撤销实验批工位进度
     */
    private void masLbRevoke(DataRow lbInfo) {
        // Without an lbwp_id nothing is changed.
        if(lbInfo.existsAndNotEmpty("lbwp_id")) {
            String isFirst = "n";
            DataRow firstParams = new DataRowImpl();
            firstParams.setString("org_code",lbInfo.getString("org_code"));
            firstParams.setString("mo_code",lbInfo.getString("mo_code"));
            DataRow firstInfo = masCommonService.getMoFirstWp(firstParams);
            // Revoking at the mo's first work position resets the lb to not flowing; any later
            // position leaves it in flow.
            if(lbInfo.getString("revoke_wp_code").equals(firstInfo.getString("wp_code"))){
                isFirst = "y";
            }
            String  subListSql = "select m.* from mes_mo_lbwp_sub m \n" +
                    "where m.lbwp_id =:lbwp_id \n";
            DataRow subRow =  masterDaoHelper.selectOne(subListSql,lbInfo);

           //region 修改采集派工投产状态
            if(null!=subRow && subRow.getInt("lb_work_type")==1
                    && subRow.existsAndNotEmpty("mo_job_dt_code")
                    && NumberUtils.greater( subRow.getNumeric("start_job_qty"),BigDecimal.ZERO)){
                String jobSql = "select * from mas_mo_job_dt where mo_job_dt_code =:mo_job_dt_code and org_code =:org_code";
                DataRow job = masterDaoHelper.selectOne(jobSql,subRow);
                if(null != job){
                    DataRow upJob = new DataRowImpl();
                    //减低投产量
                    BigDecimal newNowJobQty = NumberUtils.subtract(job.getNumeric("now_job_qty"),subRow.getNumeric("start_job_qty"));
                    upJob.setObject("now_job_qty",newNowJobQty);
                    // Prior values and the key columns go in with the old_ prefix; the new values
                    // go in without it.
                    upJob.setObject("old_now_job_qty",job.getObject("now_job_qty"));
                    upJob.setObject("old_mo_job_dt_code",job.getObject("mo_job_dt_code"));
                    upJob.setObject("old_org_code",job.getObject("org_code"));
                    if(NumberUtils.lessEqual(newNowJobQty,BigDecimal.ZERO)){
                        upJob.setObject("old_job_dt_stat",job.getObject("job_dt_stat"));
                        upJob.setObject("job_dt_stat",2);
                    }
                    masterDaoHelper.updateTable("mas_mo_job_dt",upJob);
                }
                String jobLbSql = "select * from mas_mo_job_lb where mo_job_dt_code =:mo_job_dt_code and org_code =:org_code and lb_code=:lb_code";
                DataRow jobLb = masterDaoHelper.selectOne(jobLbSql,subRow);
                if(null != jobLb){
                    DataRow upJob = new DataRowImpl();
                    // The lb's dispatch row is reset to zero and status 1 regardless of how much
                    // was started.
                    upJob.setObject("now_lb_job_qty",BigDecimal.ZERO);
                    upJob.setObject("lb_job_stat",1);
                    upJob.setObject("old_now_lb_job_qty",jobLb.getObject("now_lb_job_qty"));
                    upJob.setObject("old_lb_job_stat",jobLb.getObject("lb_job_stat"));
                    upJob.setObject("old_mo_job_dt_code",jobLb.getObject("mo_job_dt_code"));
                    upJob.setObject("old_org_code",jobLb.getObject("org_code"));
                    upJob.setObject("old_lb_code",jobLb.getObject("lb_code"));
                    masterDaoHelper.updateTable("mas_mo_job_lb",upJob);
                }
            }
            //endregion 修改采集派工投产状态

            String masSql = "select m.* from mes_mo_lb_mas m \n" +
                    "where m.lb_code =:lb_code \n" +
                    "and m.mo_code =:mo_code and m.org_code=:org_code \n";
            DataRow masRow =  masterDaoHelper.selectOne(masSql,lbInfo);
            DataRow lbUp = new DataRowImpl();
            // Both branches zero the flow and pass quantities; they differ only in lb_stat and
            // wp_flow_stat.
            if("y".equals(isFirst)){
                lbUp.setObject("wp_flow_qty",BigDecimal.ZERO);//过站数量
                lbUp.setObject("wp_pass_qty",BigDecimal.ZERO);//合格数量
                lbUp.setObject("lb_stat",0);
                //流转状态变更为【未流转】
                lbUp.setObject("wp_flow_stat",0);
            }else{
                lbUp.setObject("wp_flow_qty",BigDecimal.ZERO);//过站数量
                lbUp.setObject("wp_pass_qty",BigDecimal.ZERO);//合格数量
                lbUp.setObject("lb_stat",2);
                //流转状态变更为【流转中】
                lbUp.setObject("wp_flow_stat",1);//流转状态 流转中
            }
            // The old_ values come from the mes_mo_lb_mas row read just above, keyed by lb, mo and
            // org.
            lbUp.setObject("old_wp_flow_qty",masRow.getObject("wp_flow_qty"));//过站数量
            lbUp.setObject("old_wp_pass_qty",masRow.getObject("wp_pass_qty"));//合格数量
            lbUp.setObject("old_lb_stat",masRow.getObject("lb_stat"));
            lbUp.setObject("old_wp_flow_stat",masRow.getObject("wp_flow_stat"));//流转状态
            lbUp.setObject("old_mo_code",masRow.getObject("mo_code"));
            lbUp.setObject("old_lb_code",masRow.getObject("lb_code"));
            lbUp.setObject("old_org_code",masRow.getObject("org_code"));
            masterDaoHelper.updateTable("mes_mo_lb_mas",lbUp);
        }
    }
    //endregion

    /**
     * 判断根据实验批当前轮次组是否完成（流转数量>=需要流转数量）
     */
    private Boolean checkCurRndgrpCmpByLb(String orgCode, String moCode, String moTpwpId, BigDecimal rndWpDe, BigDecimal rndWpNu, String lbCode, BigDecimal lbQty, List<DataRowImpl> lbList) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        //获取实验批的轮次分组
        String sql = "select * from mes_mo_rndlb\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,dataRow);
        //当前轮次组
        String rndGrp = mesMoRndlbDto.getString("rnd_grp");
        // Without a round group, the group is never treated as complete.
        if (StringUtils.isEmpty(rndGrp)) {
            return false;
        }
        //取母批号数量
        BigDecimal batchQty = BigDecimal.ZERO;
        // The base quantity is this lb's own lbQty plus every lb in lbList, whether or not it was
        // manually dequeued.
        batchQty = NumberUtils.add(batchQty, lbQty);
        for (DataRow rndGrpLb : lbList) {
            batchQty = NumberUtils.add(batchQty, rndGrpLb.getNumeric("lb_qty"));
        }
        //需要流转的数量=母批号数量*rndWpNu/rndWpDe
        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
        dataRow.setString("rnd_grp", rndGrp);
        //当前轮次组已完成的流转数量
        String lbQtySql = "select sum(mmr.lb_qty) lb_qty from mes_mo_rndlb mmr\n" +
                " left join mes_mo_lb mml on mml.org_code = mmr.org_code and mml.mo_code = mmr.mo_code " +
                "and mml.lb_code = mmr.lb_code\n" +
                "  where mmr.is_rnd_cmp = 'Y' and mml.wp_rs = 1 and mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.rnd_grp =:rnd_grp";
        DataRow object = masterDaoHelper.selectOne(lbQtySql, dataRow);
        BigDecimal rndGrpQty = object.getNumeric("lb_qty");
        // A sum over no matching rows comes back null and is treated as zero.
        if (rndGrpQty == null) {
            rndGrpQty = BigDecimal.ZERO;
        }
        //已完成数量是否已达到需要流转数量
        if (NumberUtils.greaterEqual(rndGrpQty, shouldRndQty)) {
            return true;
        }
        //加上自身及手动出列的实验批数量
        rndGrpQty = NumberUtils.add(rndGrpQty, lbQty);
        // Only lbs with is_sdcl 'y' count here, unlike the base quantity, which counts all of
        // lbList.
        List<DataRow> rndGrpList = lbList.stream().filter(i -> "y".equals(i.getString("is_sdcl"))).collect(Collectors.toList());
        for (DataRow rndGrpLb : rndGrpList) {
            rndGrpQty = NumberUtils.add(rndGrpQty, rndGrpLb.getNumeric("lb_qty"));
        }
        if (NumberUtils.greaterEqual(rndGrpQty, shouldRndQty)) {
            return true;
        }
        return false;
    }


    /**
     * 判断数量最少的轮次组加上实验批数量后是否达到要求数量
     */
    private Boolean checkNextRndgrpCmpByLb(String orgCode, String moCode, String moTpwpId, BigDecimal rndWpDe, BigDecimal rndWpNu,
                                           BigDecimal lbQty) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        //获取工单数量最少的轮次分组
        String sql = "select m.rnd_grp,sum(m.lb_qty) rnd_grp_count\n" +
                " from mes_mo_rndlb m where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id group by m.rnd_grp order by rnd_grp_count asc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoRndlbForms = dataTable.getRows();
        if (mesMoRndlbForms != null && mesMoRndlbForms.size() > 0) {
            // Only the group with the smallest total is examined, and only when that total is
            // below rndWpNu. The target here is rndWpNu itself, not scaled by rndWpDe.
            if (NumberUtils.less(mesMoRndlbForms.get(0).getNumeric("rnd_grp_count"), rndWpNu)) {
                String rndGrp = mesMoRndlbForms.get(0).getString("rnd_grp");
                dataRow.setString("rnd_grp", rndGrp);
                String lbQtySql = "select sum(mmr.lb_qty) lb_qty from mes_mo_rndlb mmr\n" +
                        " left join mes_mo_lb mml on mml.org_code = mmr.org_code and mml.mo_code = mmr.mo_code " +
                        "and mml.lb_code = mmr.lb_code\n" +
                        " where mmr.is_rnd_cmp = 'y' and mml.wp_rs = 1 and mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.rnd_grp =:rnd_grp";
                DataRow object = masterDaoHelper.selectOne(lbQtySql, dataRow);
                BigDecimal rndGrpQty = object.getNumeric("lb_qty");
                if (rndGrpQty == null) {
                    rndGrpQty = BigDecimal.ZERO;
                }
                rndGrpQty = NumberUtils.add(rndGrpQty, lbQty);
                if (NumberUtils.greaterEqual(rndGrpQty, rndWpNu)) {
                    return true;
                }
                return false;
            }
        }
        // No groups, or a smallest group already at rndWpNu, both give false.
        return false;
    }

    /**
     * 根据来料查询得到子批
     */
    private List<DataRowImpl> getLbListByClCode(String orgCode, String clCode, Integer clLevType, String moCode,
                                                String moTpwpId, String lbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("cl_code", clCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        dataRow.setString("lb_code", lbCode);
        String lbName = "lb_code";
        // Constant first, but a null clLevType still throws on unboxing, so callers must pass a
        // value; 2 selects the external lb code column.
        if (2 == clLevType) {
            lbName = "ext_lb_code";
        }
        // Returns the other lbs in the same round group as the given lb (mmr2 excludes the lb
        // itself), skipping any lb already listed in mes_mo_sin_lb for the same org and mo.
        String sql = "select distinct  mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml" +
                ".wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr.rnd_grp " +
                "  from mes_mo_sdcl mms\n" +
                "  left join mes_mo_sdcl_lb mmsl on mmsl.org_code = mms.org_code and mmsl.sdcl_code = mms.sdcl_code\n" +
                "  left join mes_mo_rndlb mmr on mmr.lb_code = mmsl.${lb_code} and mmr.mo_code = mms.mo_code and mmr.org_code = " +
                "mms.org_code\n" +
                " left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.org_code = mms.org_code and mmr2.mo_code " +
                "= mms.mo_code and mmr2.lb_code != mmsl.${lb_code}\n" +
                " left join mes_mo_lb mml on mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code and mml.org_code = mmr2.org_code\n" +
                " where mms.org_code =:org_code and mms.cl_code =:cl_code and mms.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmsl.${lb_code} =:lb_code " +
                " and not exists" +
                " (select mmsl.lb_code from mes_mo_sin" +
                " mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mms.org_code" +
                " = mms2.org_code and mms.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)  ";

        // Column names cannot be bound as parameters, so the column is spliced in as text; lbName
        // is only ever the literal "lb_code" or "ext_lb_code".
        sql = sql.replace("${lb_code}", lbName);
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        return dataTable.getRows();
    }

    /**
     * 取当前实验批中最早的 lbwp_pbdate
     */
    private Date getFirstTfLbData(DataRow mesWpContext) {
        Date date = null;
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs",DataTable.class);
        // Keeps the earliest lbwp_pbdate across cur_lbs; with no rows the result is null.
        for(DataRow lbData : curLbDataTable.getRows()){
            if(date == null){
                date = lbData.getDate("lbwp_pbdate");
            }else{
                if(date.after(lbData.getDate("lbwp_pbdate"))){
                    date = lbData.getDate("lbwp_pbdate");
                }
            }
        }
        return date;
    }

}
