package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {
    @Autowired
    private BsService bsService;
    @Autowired
    private BsMoService bsMoService;
    
    /**
    *
    * 批量取消生产任务锁库.
    */
    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstockCancl", method = RequestMethod.POST)
    public DataRow moCalIsLockstockCancl(@RequestBody final Params params){
        DataRow result = new DataRowImpl();
        DataTable dsMo = (DataTable) params.getObject("bs_mo_table",DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        int totalCount = dsMo.size();
        int okNum = 0;
        int ngNum = 0;
        for (int i = 0; i < dsMo.size(); i++){
            DataRow dsMoRow = dsMo.get(i);
            String orgCode = dsMoRow.getString("org_code");
            String moCode = dsMoRow.getString("mo_code");

            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type",1);
            moParam.setString("org_code",orgCode);
            moParam.setString("mo_code",moCode);
            // These lookups run outside the try block, so an exception thrown here ends the whole
            // request instead of being counted as a failed row.
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");
            try {
                //查询生产任务执行表isSlock 进行判断
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type",1);
                moSchedParam.setString("org_code",orgCode);
                moSchedParam.setString("mo_code",moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                //是否锁库
                String isSlock =  moSchedRow.getString("is_slock");
                //锁定人
                moSchedRow.getString("slock_user");
                //锁定时间
                moSchedRow.getDate("slock_date");
                //是否锁定为否不能操作
                if("n".equals(isSlock)){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0724",new Object[]{moCode}));
                }         

                //工单状态为2、3、4时不能取消锁库
                boolean judeStat = 4==moStat||2==moStat||3==moStat;
                if(judeStat){
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
                }
                //工单已取消 不能取消锁库
                boolean judeCancel = "y".equals(isCancel);
                if(judeCancel){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722",new Object[]{moCode}));
                }
                //工单已结案 不能取消锁库
                boolean judeOver = "y".equals(isOver);
                if(judeOver){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723",new Object[]{moCode}));
                }
                //锁库和锁定人 锁定日期置空
                DataRow moSchedUpdateParam = DataRowImpl.create();
                moSchedUpdateParam.setObject("is_slock","n");
                moSchedUpdateParam.setObject("slock_user",null);
                moSchedUpdateParam.setObject("slock_date",null);
                // The old_ values carry the row's key and its previous lock values, so the update
                // and the event log can tell which row changed and from what.
                moSchedUpdateParam.setObject("old_org_code",orgCode);
                moSchedUpdateParam.setObject("old_mo_code", moCode);
                //将旧数据保存
                moSchedUpdateParam.setObject("old_is_slock",moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user",moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date",moSchedRow.getObject("slock_date"));
                masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

                //更新单据事件日志
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", orgCode);
                bsLogDto.getBody().setString("evt_code", "EVT_BS00033");
                bsLogDto.getBody().setString("doc_code", moCode);
                bsLogDto.getBody().setInt("doc_src_type", 3);
                // The log section is named "bs_mo_shced" exactly as written, and its rows are the
                // same update parameters passed to updateTable.
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                bsService.insertBsDocLog(bsLogDto);

                //插入模型的更新日志
                this.insertLog(moSchedRow, moSchedUpdateParam, "m");
                okNum++;
            }
            catch (Exception ex){
                // 最多汇总前3条错误信息
                if((ngNum++)<3){
                    if(errMsg.length() > 0){
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }

        }
        String message = "";
        if(ngNum == 0){
            // When ngNum is 0, the success figure passed in equals totalCount.
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",new Object[]{totalCount,(totalCount-ngNum),ngNum});;
        }
        else{
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",new Object[]{totalCount,(totalCount-ngNum),ngNum});
            message = message + "\n" + errMsg;
        }
        result.setString("result_message",message);
        result.setInt("total_count", totalCount);
        // The success count is derived, not taken from okNum. For example, 10 rows with 2 failures
        // give 8.
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);

        return result;
    }
    /**
     * 获取批次日期数据
     */
    public DataRow getPbDateFoPlOrPt(Params params) {
        return bsService.getPbDateFoPlOrPt(params);
    }

    /**
     * 判断一个物料是系数物料还是批次物料。
     * 
     * @param params
     */
    public DataRow judgeMtrlMgType(Params params) {
        return bsService.judgeMtrlMgType(params);
    }

    /**
     * 插入更新日志
     * 
     */
    public void insertLog(DataRow dataRow, DataRow updateParams,String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        // doc_code is built from the org_code and mo_code columns of the given row.
        logParams.setString("doc_code",CoreUtils.getColumnValue(dataRow, "org_code","mo_code"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 校验各物料的SKU用量合计与投料单主料用量是否一致。
     *
     * @param row
     */
    public void judgeMnOptsSkuMnQtyWithMnMtrlTnQty(DataRow row) {
        String mnOptsSql = "";
        mnOptsSql = bsMoService.getMnOptsSql() + "where bs_mn_opts.org_code = :org_code  \n" +
                           "and bs_mn_opts.mn_code = :mn_code";
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        mnOptsParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
        DataTable mnOptsTable = masterDaoHelper.select(mnOptsSql, mnOptsParam);

        // Rows are grouped by mtrl_code, or its old value. groupingBy throws NullPointerException
        // if that key comes out null.
        Map<String, List<DataRowImpl>> mtrlCodeMap = mnOptsTable.stream().collect(Collectors.groupingBy(o -> DataRowUtils.getStringOrOld(o, "mtrl_code")));
        Set<String> mtrlCodeKey = mtrlCodeMap.keySet();
        for (String mtrlCode : mtrlCodeKey) {
            String mnMtrlSql = "";
            mnMtrlSql = bsMoService.getMnMtrlSql() +"where bs_mn_mtrl.org_code = :org_code  \n" +
                                "and bs_mn_mtrl.mn_code = :mn_code  \n" +
                                "and bs_mn_mtrl.mtrl_code = :mtrl_code  \n" +
                                "and bs_mn_mtrl.is_main = :is_main ";
            DataRow mnMtrlParam = DataRowImpl.create();
            mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
            mnMtrlParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
            mnMtrlParam.setString("mtrl_code", mtrlCode);
            mnMtrlParam.setString("is_main", "y");
            DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnMtrlParam);

            // The break ends the whole loop, so materials not yet visited are not checked.
            // groupingBy gives a HashMap here, whose key order is not defined.
            if (mnMtrlRow == null){
                break;
            }

            BigDecimal tnQty = mnMtrlRow.getNumeric("tn_qty");
            BigDecimal sumSkuMnQty = BigDecimal.ZERO;

            for (int i = 0; i < mnOptsTable.size(); i++){
                DataRow mnOptsRow = mnOptsTable.get(i);
                // This match uses the row's current mtrl_code, while the grouping above used
                // getStringOrOld.
                if(mtrlCode.equals(mnOptsRow.getString("mtrl_code"))){
                    sumSkuMnQty = NumberUtils.add(sumSkuMnQty, mnOptsRow.getNumeric("sku_mn_qty"));
                }
            }
            // The SKU quantities for one material must add up to the main material's tn_qty. For
            // example, 3 plus 2 against 5 passes, but 3 plus 2 against 4 throws with the material
            // code, 5 and 4.
            if(NumberUtils.notEqual(sumSkuMnQty, tnQty)){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2306", new Object[]{mtrlCode , sumSkuMnQty, tnQty}));
            }
        }
    }

    /**
     * 若单身计划码需要反写，则将原计划码更新为新有效的计划码
     */
    public void updateBsMoMtrlIfChangePlCode(DataRow row){
        // Only plan rows still holding old_pl_code are moved to pl_code. The row must carry
        // pl_code, org_code, mo_code and old_pl_code.
        String updateSql = "update bs_mo_mtrlloc set pl_code = :pl_code where org_code = :org_code and mo_code = :mo_code and pl_code = :old_pl_code";
        masterDaoHelper.update(updateSql, row);
    }

    public void updateBsMoProgIfChangePlCode(DataRow row){
        String updateSql = "update bs_mo_prog set pl_code = :pl_code, std_cy = :std_cy where org_code = :org_code and mo_code = :mo_code and pl_code = :old_pl_code";
        masterDaoHelper.update(updateSql, row);
    }
    public void updateBsMoProgWpIfChangePlCode(DataRow row){
        // Unlike the two plan-code updates above, this updates every row of the task regardless of
        // plan code.
        String updateSql = "update bs_mo_prog_wp set std_cy = :std_cy where org_code = :org_code and mo_code = :mo_code";
        masterDaoHelper.update(updateSql, row);
    }

    public void updateBsMoSchedWpIfChangePlCode(DataRow row){
        // Like the statement above, this covers all rows of the task; only the plan code is not
        // part of the filter.
        String updateSql = "update bs_mo_sched_wp set std_cy = :std_cy, person_num = :person_num where org_code = :org_code and mo_code = :mo_code";
        masterDaoHelper.update(updateSql, row);
    }

    /**
     * @Description: 校验原组合进行了修改
     * @Param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow checkMoGrpDtHaveChange(Params params){
        // group_dt is rebuilt from getMoGroupDt and replaces any group_dt the caller passed before
        // delegating.
        DataTable groupDt = (DataTable) this.getMoGroupDt(params).getObject("group_dt", DataTable.class);
        params.setObject("group_dt", groupDt);
        return bsService.checkMoGrpDtHaveChange(params);
    }

    /**
     * @Description: 判断MO是否已有作业、产出、收料或搬运任务记录，有则不可拆分或删除
     * @Param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow judgeCanSplitOrDel(Params params){
        DataRow result = new DataRowImpl();
        String masMoJobSql = bsMoService.getMasMoJob() + " where org_code = :org_code and mo_code = :mo_code";
        String masWpOutSql = bsMoService.getMasWpOut() + " where org_code = :org_code and mo_code = :mo_code";
        String masRcvMtrl = "select org_code, \n" +
                "rcv_code, \n" +
                "seq, \n" +
                "mo_code \n" +
                "from mas_rcv_mtrl \n" +
                "where org_code = :org_code and mo_code = :mo_code";
        String masTraTask = "select 1 \n" +
                "from mas_tra_task \n" +
                "where org_code = :org_code and mo_code = :mo_code";

        DataRow judgeParam = DataRowImpl.create();
        judgeParam.setString("org_code", params.getString("org_code"));
        judgeParam.setString("mo_code", params.getString("mo_code"));

        // The tables are checked in the order job, output, material receipt, transport task. The
        // first one holding rows for this task names the blocker in the message. can_split is "y"
        // only when all four are empty.
        if(masterDaoHelper.hasData(masMoJobSql, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_mo_job")}));
        }else if(masterDaoHelper.hasData(masWpOutSql, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_wp_out")}));
        }else if(masterDaoHelper.hasData(masRcvMtrl, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_rcv_mtrl")}));
        }else if(masterDaoHelper.hasData(masTraTask, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_tra_task")}));
        }
        result.setString("can_split", "y");
        return result;
    }

    /**
     * 校验是否有默认的可用技术版本，有则返回其技术版本代码
     * @param param
     * @return
     */
    private DataRow checkTpCodeHaveDef(DataRow param){
        DataRow result = new DataRowImpl();
        // The query also binds phase_code, pl_code and bom_ver, which are not checked here.
        checkHelper.checkParams(param, "org_code", 5l);
        checkHelper.checkParams(param, "prod_code", 5l);
        checkHelper.checkParams(param, "mo_type", 5l);
        String sql = "select t.* from ( select a.global_id, \n" +
                "a.org_code, \n" +
                "a.tp_code, \n" +
                "a.tp_name, \n" +
                "x.is_def, \n" +
                "a.phase_code, \n" +
                "a.is_valid, \n" +
                "bs_phase.phase_name, \n" +
                "ims_org.org_name, \n" +
                "bm.prod_fixtp_ver, \n" +
                "count(bm.prod_fixtp_ver) over() ver_count \n" +
                "from bs_tp a \n" +
                "left join bs_fixtp x on \n" +
                "x.org_code = a.org_code \n" +
                "and prod_code =:prod_code \n" +
                "and x.is_valid = 'y' \n" +
                "and a.tp_code = x.tp_code \n" +
                "and x.bom_side =0 \n" +
                "and ((x.pl_code is null or x.pl_code='') or x.pl_code=:pl_code ) \n" +
                "and (x.fix_mo_type is null or x.fix_mo_type=100 or x.fix_mo_type = :mo_type ) \n" +
                "and ((x.bom_ver is null or x.bom_ver='') or x.bom_ver=:bom_ver ) \n" +
                "left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code \n" +
                "left join ims_org on ims_org.org_code = a.org_code \n" +
                "left join bs_phase on bs_phase.org_code = a.org_code and bs_phase.phase_code = a.phase_code \n" +
                "where a.org_code =:org_code \n" +
                "and a.phase_code =:phase_code \n" +
                "and a.is_valid = 'y') t \n" +
                "where t.ver_count>0 and t.prod_fixtp_ver is not null or (t.ver_count=0 and not exists ( select 1 from bs_fixtp n where n.org_code=:org_code \n" +
                "and n.prod_code=:prod_code \n" +
                "and n.is_valid='y' \n" +
                "and n.bom_side =0 \n" +
                " )) \n" +
                "order by \n" +
                "case when t.is_def = 'y' then 0 else 1 end ";
        // Rows are ordered with is_def 'y' first, so looking at row 0 is enough. If the first row
        // is not a default, no default exists and tp_code is set to null.
        DataTable tpList = masterDaoHelper.select(sql, param);
        if(tpList.isNotEmpty() && "y".equals(tpList.get(0).getString("is_def"))){
            result.setString("tp_code", tpList.get(0).getString("tp_code"));
        }else{
            result.setNull("tp_code");
        }
        return result;
    }

    /**
     * 生产任务取数
     * 
     * @param params 参数
     * @return 对应操作的结果
     */
    @ResponseBody
    @RequestMapping(value = "/getMoMasData", method = RequestMethod.POST)
    public DataRow getMoMasData(@RequestBody final Params params) {
        // check_type chooses the operation. Each branch reads its own further parameters from
        // params.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        if (checkType == 1) {// 获取制程码、仓库
            return bsService.querBsPtStore(params);
        } else if (checkType == 2) { // 自动算出人数
            return getPersonNum(params);
        } else if (checkType == 3) {
            /** 人数自动算出标准周期 */
            return bsService.getStdCyDataAfterPersonNum(params);
        } else if (checkType == 4) {//获取生产任务的日期
            return getPeDateForMo(params);
        }else if (checkType == 5) {// 判断技术版本字段是否只读
            return bsService.judeTpCodeIsReadOnly(params);
        } else if (checkType == 6){//拆分明细
            return splitDt(params);
        } else if(checkType == 7){//汇总报工数量
            return reportSumTqty(params);
        } else if(checkType == 8){//获取技术结构信息
            return getTpstruInfo(params);
        } else if(checkType == 9){//获取组合单明细
            return getMoGroupDt(params);
        } else if(checkType == 10){//查询工单组合单列表
            return  queryMoGrpList(params);
        } else if(checkType == 11){//计算工单相似度
            return calculateSimilarity(params);
        } else if(checkType == 12){//把选择的工单加入组合单
            return addToMoGrps(params);
        } else if(checkType == 13){//从组合单中移除工单
            return remFromMoGrps(params);
        } else if(checkType == 14){
            return bsService.getLbcreTypeValue(params);
        } else if(checkType == 15){//校验SKU数据
            return checkSkuData(params);
        } else if(checkType == 16){//校验客户验货规则是否属于工单验货规则
            return checkCustFifoRuleBelongMoFifoRule(params);
        } else if(checkType == 17) {//查询生产数据分析-表格/图表
            return bsShowAnalyDataForm(params);
        }else if(checkType == 18) {// 查询工单组合
            return getMoGroup(params);
        }else if(checkType == 19) {//获取批次日期数据
            return getPbDateFoPlOrPt(params);
        } else if(checkType == 20) {//校验仓库代码
            return checkStoreCode(params);
        }else if(checkType == 21) {//判断一个物料是系数物料还是批次物料
            return judgeMtrlMgType(params);
        }else if(checkType == 22) {//创建数据
            return creatData(params);
        }else if(checkType == 23) {//校验原组合进行了修改
            return checkMoGrpDtHaveChange(params);
        }else if(checkType == 24) {//显示工单技术结构
            return bsService.frmShowMoTpStru(params);
        }else if(checkType == 25) {//判断MO是否可以拆分或删除
            return judgeCanSplitOrDel(params);
        }else if(checkType == 26){//校验导入的明细数据
            return bsService.beforSaveImportVerification11(params);
        }else if(checkType == 27){//获取默认技术版本
            return bsService.bsGetDefaultTpCode(params);
        }else if(checkType == 28){//校验是否有默认技术版本
            return checkTpCodeHaveDef(params);
        }
        else{
            // Any check_type outside 1 to 28 is rejected, and the error message includes that
            // value.
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{params.getInt("check_type")}));
        }
    }
}
