package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /*
     *@method 上报生产订单
     */
    private DataRow bsReportMo(Params params) {
        // The order must pass the cancel, completion and status checks before the summed progress
        // is compared with the plan.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1);
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        DataRow dsMo = checkHelper.checkData(moParams);
        if ("y".equals(dsMo.getString("is_cancel"))) {
            // Every cancelled order is rejected. Message 0544 is used when any cancel detail is
            // missing, so the date is only formatted once it is known to be present.
            boolean judge = dsMo.notExistsOrIsEmpty("cancel_user") || dsMo.notExistsOrIsEmpty("cancel_date") || dsMo.notExistsOrIsEmpty("cancel_cause");
            if (judge) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544", new Object[]{dsMo.getString("mo_code")}));
            }
            String canCelDate= format.format(dsMo.getDate("cancel_date"));
            String cancelCause= dsMo.getString("cancel_cause");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0514", new Object[]{dsMo.getString("mo_code"),dsMo.getString("cancel_user"),canCelDate,cancelCause}));
        }
        // Orders marked as business-complete cannot take further reports.
        if ("y".equals(dsMo.getString("is_over"))) {
            String moCode=dsMo.getString("mo_code");
            String message=messageHelper.getAsFormat("bs.msg.0545", new Object[]{moCode});
            //订单{0}为业务完工订单,不允许报工
            throw new BusinessException(message);
        }
        //判断订单状态
        if (4 == dsMo.getInt("mo_stat")) {
            // mo_stat 4 blocks reporting. The status is shown by its display name from the column
            // map, not its number.
            String paramMoCode=messageHelper.get("column.mo_code");
            String moCode=dsMo.getString("mo_code");
            String paramMoStat=messageHelper.get("column.mo_stat");
            int moStat=dsMo.getInt("mo_stat");
            String value = columnMapHelper.getColumnValueName("mo_stat", moStat);
            String message=messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode,moCode,paramMoStat,value});
            //{0}:{1} {2}状态为{3},不允许操作!
            throw new BusinessException(message);
        }

        BigDecimal tQtys=BigDecimal.ZERO;
        String tQtySql = "select sum(t_qty) t_qty_s \n"
                + "from bs_mo_prog \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code";
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, params);
        tQtys=tQtysRow.getNumeric("t_qty_s");

        // aQty is how far the cumulative reported quantity, including this report, would exceed
        // the plan. For example, p_qty 100, 80 already reported and t_qty 30 give aQty 10 and
        // tmpNum 10 (percent). Zero or less means within plan, so the row is inserted with no mesp
        // checks.
        BigDecimal aQty = NumberUtils.subtract(NumberUtils.add(params.getNumeric("t_qty"), tQtys), dsMo.getNumeric("p_qty"));
        //计算百分比
        BigDecimal tmpNum = NumberUtils.multiply(NumberUtils.divide(aQty, dsMo.getNumeric("p_qty")), 100).abs();
        //基本项校验
        if (NumberUtils.lessEqual(aQty, BigDecimal.ZERO)) {
            DataRow bsMoProgParam = DataRowImpl.create();
            bsMoProgParam.setString("org_code", params.getString("org_code"));
            bsMoProgParam.setString("mo_code", params.getString("mo_code"));
            // The new seq is one past the highest seq already recorded for this order.
            long maxSeq = getMaxSeqFormBsMoProg(params);
            bsMoProgParam.setLong("seq", maxSeq + 1);
            bsMoProgParam.setString("pl_code", params.getString("pl_code"));
            bsMoProgParam.setNumeric("t_qty", params.getNumeric("t_qty"));
            //计算标准产能
            DataRow stdCyParam=new DataRowImpl();
            stdCyParam.setString("aorg_code",params.getString("org_code"));
            stdCyParam.setString("aprod_code",params.getString("prod_code"));
            stdCyParam.setString("aphase_code",params.getString("phase_code"));
            stdCyParam.setInt("abom_side",0);
            // Any failure or empty result in the standard capacity lookup stores std_cy 0 rather
            // than aborting the report. Only the first row is used.
            try{
                DataTable stdCyTable=bsService.bsGetStdCyDataSet(stdCyParam);
                if(stdCyTable.isEmpty()){
                    bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
                }else{
                    bsMoProgParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
                }
            }catch (Exception e){
                bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
            }

            masterDaoHelper.insertTable("bs_mo_prog", bsMoProgParam);
            //记录日志
            BsLogDto bsLogDto=new BsLogDto();
            bsLogDto.getBody().setString("org_code",params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code","EVT_BS00020");
            bsLogDto.getBody().setString("doc_code",params.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            // The log carries the inserted progress row under the bs_mo_prog key. It is written
            // only after the insert succeeds.
            bsLogDto.add("bs_mo_prog").addAll(bsMoProgParam);
            bsService.insertBsDocLog(bsLogDto);
            return bsMoProgParam;
        }
        //当基础项校验无误的时候
        int mesp0097Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0097", true);
        // Mode 1 rejects any excess at all. The message shows the quantity still open, p_qty minus
        // tQtys.
        if (1 == mesp0097Value) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0515", new Object[]{dsMo.getString("mo_code"), params.getNumeric("t_qty"), NumberUtils.subtract(dsMo.getNumeric("p_qty"), tQtys)}));
        }
        int mesp0098Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0098", true);
        // Mode 2 caps the excess at an absolute quantity taken from mesp0098.
        boolean mesp0098Flag = 2 == mesp0097Value && NumberUtils.greater(aQty, mesp0098Value);
        if (mesp0098Flag) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, mesp0098Value}));
        }
        int mesp0099Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0099", true);
        //当前批次计划数量+计划数量x%的生产批次数量，固然mesp0099Value需要除以100
        BigDecimal compareNum = NumberUtils.multiply(dsMo.getNumeric("p_qty"), (mesp0099Value));
        BigDecimal compareNumNext=NumberUtils.divide(NumberUtils.multiply(compareNum,BigDecimal.ONE),new BigDecimal(100));
        boolean mesp0099Flag = 3 == mesp0097Value && NumberUtils.greater(aQty, compareNumNext);
        if (mesp0099Flag) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0099Value}));
        }
        //开关为4时，取两种上限中较大者校验
        BigDecimal maxNum=BigDecimal.ZERO;
        // The larger of the two limits is worked out whatever the mode, but only mode 4 uses it.
        if(NumberUtils.greater(compareNumNext,mesp0098Value)){//当计算所得的批次（新）大于mesp0098
            maxNum=compareNumNext;
        }else{
            maxNum=new BigDecimal(mesp0098Value);
        }
        boolean compareFlag=4 == mesp0097Value && NumberUtils.greater(aQty, maxNum);
        if (compareFlag) {
            // The message names whichever limit was applied. On a tie the absolute limit (0516) is
            // reported.
            if(NumberUtils.greater(compareNumNext,mesp0098Value)){//当计算所得的批次（新）大于mesp0098
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0099Value}));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, new BigDecimal(mesp0098Value)}));
            }
        }
        //当以上参数校验无误的时候做报工的操作
        DataRow bsMoProgParam = DataRowImpl.create();
        bsMoProgParam.setString("org_code", params.getString("org_code"));
        bsMoProgParam.setString("mo_code", params.getString("mo_code"));
        // The seq follows the same rule as the within-plan path, one past the current maximum.
        long maxSeq = getMaxSeqFormBsMoProg(params);
        bsMoProgParam.setLong("seq", maxSeq + 1);
        bsMoProgParam.setString("pl_code", params.getString("pl_code"));
        bsMoProgParam.setNumeric("t_qty", params.getNumeric("t_qty"));
        //计算标准产能
        DataRow stdCyParam=new DataRowImpl();
        stdCyParam.setString("aorg_code",params.getString("org_code"));
        stdCyParam.setString("aprod_code",params.getString("prod_code"));
        stdCyParam.setString("aphase_code",params.getString("phase_code"));
        stdCyParam.setInt("abom_side",0);
        // Same capacity fallback as the within-plan path: an error or an empty table stores 0.
        try{
            DataTable stdCyTable=bsService.bsGetStdCyDataSet(stdCyParam);
            if(stdCyTable.isEmpty()){
                bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
            }else{
                bsMoProgParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
            }
        }catch (Exception e){
            bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
        }

        masterDaoHelper.insertTable("bs_mo_prog", bsMoProgParam);
        //记录日志
        BsLogDto bsLogDto=new BsLogDto();
        bsLogDto.getBody().setString("org_code",params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_BS00020");
        bsLogDto.getBody().setString("doc_code",params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.add("bs_mo_prog").addAll(bsMoProgParam);
        bsService.insertBsDocLog(bsLogDto);
        return bsMoProgParam;
    }

}
