package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsMoGeneral", supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel{
    @Autowired
    private BsService bsService;

    /**
     * Logs event EVT_BS00011 for an LPN, recording the new lpn_mp_stat 4 next to the row's current
     * value.
     */
    private void insertBsLog(DataRow dsLpnRow){
        BsLogDto bsLogDto= new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("lpn_id", dsLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", dsLpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", dsLpnRow.getString("mtrl_code"));
        DataRow updatePrams = new DataRowImpl();
        updatePrams.setInt("lpn_mp_stat", 4);
        updatePrams.setInt("old_lpn_mp_stat", dsLpnRow.getInt("lpn_mp_stat"));
        bsLogDto.add("bs_mn_lpn").addAll(updatePrams);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Batch-deletes MOs from ds_del_mo. A row with a wplan_code stands for every MO of that plan
     * family; otherwise only its mo_code is used. Returns a summary message and total, success and
     * failure counts.
     */
    @ResponseBody
    @RequestMapping(value = "/delMo", method = RequestMethod.POST)
    public DataRow delMo(@RequestBody final Params params){
        DataRow result=new DataRowImpl();
        DataTable dsDelMo = params.getObject("ds_del_mo", DataTable.class);
        List<String> moSpBoms = new ArrayList<>();
        //统计ds_mo成功删除的数量,ng的次数,暂存MO返回消息
        int okNum=0,ngNum=0;
        // MOs that passed every check and are queued for deletion after all input rows are
        // examined.
        DataTable dsDel=new DataTable();
        String aFlg="n";
        StringBuilder errMsg=new StringBuilder();
        //临时计划数据
        DataTable tmpWplan = new DataTable();
        String aWplanCodeOrg="";
        for(int i=0;i<dsDelMo.size();i++){
            boolean statFlag = false;
            DataRow dsDelMoRow = dsDelMo.get(i);
            String orgCode=dsDelMoRow.getString("org_code");
            String moCode=dsDelMoRow.getString("mo_code");
            String wplanCode;
            if(dsDelMoRow.existsAndNotEmpty("wplan_code")){
                wplanCode=dsDelMoRow.getString("wplan_code");
            }else {
                wplanCode="";
            }
            StringBuilder dsMoSql=new StringBuilder();
            DataTable dsMo = new DataTable();
            if(!wplanCode.isEmpty()) {
                // Input rows whose org and plan were already handled through an earlier row are
                // skipped without being counted as a success or a failure.
                boolean judgeExistWplanCode = tmpWplan.stream().anyMatch(o -> orgCode.equals(o.getString("org_code")) && wplanCode.equals(o.getString("wplan_code")));
                if (judgeExistWplanCode) {
                    continue;
                }
                // max() returns one row even when nothing matches, with a null value that becomes
                // an empty string below. In that case MOs are looked up by wplan_code alone.
                String wplanSql = "select max(wplan_code_org) wplan_code_org \n"
                                + "from bs_wplan \n"
                                + "where org_code = :org_code \n"
                                + "and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
                DataRow wplanParam = DataRowImpl.create();
                wplanParam.setString("org_code", orgCode);
                wplanParam.setString("awplan_code", wplanCode);
                DataRow wplanRow = masterDaoHelper.selectOne(wplanSql, wplanParam);
                // Reset for each input row because the variable outlives the loop, so a value from
                // an earlier plan cannot leak into this one.
                aWplanCodeOrg = "";
                if(wplanRow != null && wplanRow.existsAndNotEmpty("wplan_code_org")){
                    aWplanCodeOrg = wplanRow.getString("wplan_code_org");
                }
            }else{
                DataRow dsMoParam = DataRowImpl.create();
                dsMoParam.setString("org_code", orgCode);
                dsMoSql.append(" select bs_mo.* \n" +
                        "from bs_mo \n" +
                        "where bs_mo.org_code=:org_code \n");
                dsMoSql.append(" and bs_mo.mo_code=:mo_code ");
                dsMoParam.setString("mo_code",dsDelMoRow.getString("mo_code"));
                dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
            }
            if(!wplanCode.isEmpty()) {
                if (aWplanCodeOrg.isEmpty()) {
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", orgCode);
                    dsMoSql.append(" select bs_mo.* \n" +
                            "from bs_mo \n" +
                            "where bs_mo.org_code=:org_code \n");
                    dsMoSql.append(" and bs_mo.wplan_code=:wplan_code ");
                    dsMoParam.setString("wplan_code",wplanCode);
                    dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
                }else{
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", dsDelMoRow.getString("org_code"));
                    dsMoParam.setString("awplan_code_org", aWplanCodeOrg);
                    dsMoSql.append(" select bs_mo.* \n" +
                            "from bs_mo \n" +
                            "where bs_mo.org_code=:org_code \n");
                    // Selects every MO whose plan has this origin code, either as its own code or
                    // as its wplan_code_org, so all plans split from one origin are handled
                    // together.
                    dsMoSql.append("and exists(select 1 from bs_wplan x where bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org))");
                    dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
                }
            }
            for (int j = 0; j < dsMo.size() ; j++) {
                DataRow row = dsMo.get(j);
                try {
                    checkHelper.checkStat(row, "mo_code", "mo_stat", 1);
                } catch (Exception e){
                    String message = e.getMessage();
                    // Post-increment compares the count before this failure, so only the first
                    // four failures add text, but every failure is still counted.
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) errMsg.append("\n");
                        errMsg.append(message);
                    }
                    statFlag=true;
                }
            }
            // If any MO found for this input row is not in mo_stat 1, nothing from the row is
            // queued. Its plan is not recorded either, so a later row on the same plan is checked
            // again.
            if (statFlag) {
                continue;
            }
            // No MO was found for the input row, which counts as one failure.
            if (dsMo.isEmpty()){
                //错误数量>3,就不再返回错误消息
                String message = checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code", "org_code"});
                if (ngNum++ <= 3) {
                    if (errMsg.length() > 0) errMsg.append("\n");
                    errMsg.append(message);
                }
            }else{
                for(int j=0;j<dsMo.size();j++) {
                    DataRow dsMoRow = dsMo.get(j);
                    //数据库删除校验
                    DataRow checkParam = DataRowImpl.create();
                    checkParam.setString("org_code", orgCode);
                    checkParam.setString("mo_code", moCode);
                    try{ 
                        bsMoCheckCancelOrDel(checkParam);
                        // Any LPN record for the MO blocks deletion.
                        String dsLpnSql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
                        DataRow dsLpnParam = DataRowImpl.create();
                        dsLpnParam.setString("org_code", dsMoRow.getString("org_code"));
                        dsLpnParam.setString("mo_code", dsMoRow.getString("mo_code"));
                        boolean statUse = masterDaoHelper.hasData(dsLpnSql, dsLpnParam);
                        if (statUse) {
                            String message = messageHelper.getAsFormat("bs.msg.0683", dsMoRow.getString("mo_code"));
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) errMsg.append("\n");
                                errMsg.append(message);
                            }
                            aFlg = "y";
                            continue;
                        }
                        //校验制造令已生产数量是否有<>0,有则不允许删除
                        String dsQtySql = "select 1 \n" +
                                "from bs_mo_prog \n" +
                                "where org_code=:org_code \n" +
                                "and mo_code=:mo_code \n" +
                                "and t_qty>0 \n" +
                                "union all \n" +
                                "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_tqty>0";
                        DataRow dsQtyParam = DataRowImpl.create();
                        dsQtyParam.setString("org_code", dsMoRow.getString("org_code"));
                        dsQtyParam.setString("mo_code", dsMoRow.getString("mo_code"));
                        statUse = masterDaoHelper.hasData(dsQtySql, dsQtyParam);
                        if (statUse) {
                            String message = messageHelper.getAsFormat("bs.msg.0684", dsMoRow.getString("mo_code"));
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) errMsg.append("\n");
                                errMsg.append(message);
                            }
                            aFlg = "y";
                            continue;
                        }

                        //删除制造令，判断制造令是否存在于拉布管理
                        String dsLbSql = "select 1 \n" +
                                "from mes_mo_lb \n" +
                                "where org_code = :org_code \n" +
                                "and mo_code = :mo_code";
                        DataRow dsLpParam = DataRowImpl.create();
                        dsLpParam.setString("org_code", orgCode);
                        dsLpParam.setString("mo_code", moCode);
                        boolean statLb = masterDaoHelper.hasData(dsLbSql, dsLpParam);
                        if(statLb){
                            String message = messageHelper.getAsFormat("bs.msg.3029",dsMoRow.getString("mo_code"));
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) errMsg.append("\n");
                                errMsg.append(message);
                            }
                            aFlg = "y";
                            continue;
                        }
                    }
                    catch (Exception e){
                        if (ngNum++ <= 3) {
                            if (errMsg.length() > 0) errMsg.append("\n");
                            errMsg.append(e.getMessage());
                        }
                        aFlg = "y";
                        continue;
                    }
                    if("n".equals(aFlg)){
                        DataRow dsDelRow= DataRowImpl.create();
                        dsDelRow.setString("org_code",dsMoRow.getString("org_code"));
                        dsDelRow.setString("wplan_code",dsMoRow.getString("wplan_code"));
                        dsDelRow.setString("mo_code",dsMoRow.getString("mo_code"));
                        dsDelRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
                        dsDelRow.setInt("mo_stat",dsMoRow.getInt("mo_stat"));
                        dsDelRow.setString("is_tf_lock",dsMoRow.getString("is_tf_lock"));
                        dsDelRow.setString("is_prochk",dsMoRow.getString("is_prochk"));
                        dsDel.add((DataRowImpl)dsDelRow);
                    }
                }
                //记录已处理的计划,后续同一计划的行不再重复处理
                if(!wplanCode.isEmpty()){
                    // Records each distinct plan code actually found. A row that named the origin
                    // code therefore also blocks later rows naming any derived plan.
                    List<String> wplanCodeList = dsMo.stream().map(o -> o.getString("wplan_code")).distinct().collect(Collectors.toList());
                    wplanCodeList.forEach(row9 -> {
                        DataRowImpl tempWplanParam = new DataRowImpl();
                        tempWplanParam.setString("org_code",orgCode);
                        tempWplanParam.setString("wplan_code",row9);
                        tmpWplan.add(tempWplanParam);
                    });
                }
                // A failed check anywhere in a plan group drops every MO of that group already
                // queued, so a plan is deleted whole or not at all. The key is org_code joined
                // directly to mo_code.
                if("y".equals(aFlg) && !wplanCode.isEmpty()){
                    List<String> moList = new ArrayList<>(16);
                    dsMo.forEach(row9 -> {
                        moList.add(dsDelMoRow.getString("org_code")+row9.getString("mo_code"));
                    });
                    if(!moList.isEmpty()){
                        List<DataRowImpl> dsDelList = dsDel.stream().filter(o -> !moList.contains(o.getString("org_code")+o.getString("mo_code"))).collect(Collectors.toList());
                        dsDel.clear();
                        dsDel.addRows(dsDelList);
                    }
                }
            }
        }
        // Nothing queued for deletion. If any failure occurred, every input row is reported as
        // failed, whatever ngNum counted.
        if(dsDel.isEmpty()){
            String message = "";
            if(ngNum == 0){
                message = messageHelper.getAsFormat("common.ui.batch.operator.msg",dsDelMo.size(),dsDelMo.size()-ngNum,ngNum);
            }else {
                ngNum = dsDelMo.size();
                message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",dsDelMo.size(),(dsDelMo.size()-ngNum),ngNum) + "\n" + errMsg;
            }
            result.setString("result_message", message);
            result.setInt("total_count", dsDelMo.size());
            result.setInt("total_success_count", dsDelMo.size() - ngNum);
            result.setInt("total_error_count", ngNum);
            return result;
        }
        // Deletes in groups of the same org and plan, taking the group key from the last queued
        // row, until the queue is empty.
        while (dsDel.isNotEmpty()){
            int dsDelSize = dsDel.size();
            DataRow dsDelRow = dsDel.get(dsDelSize-1);
            String orgCode = dsDelRow.getString("org_code");
            String wplanCode = dsDelRow.getString("wplan_code");
            DataTable dsSubDel = new DataTable();
            //不关注合批只关注组织和建议计划
            List<DataRowImpl> dsSubDelList = dsDel.stream().filter(o -> wplanCode.equals(o.getString("wplan_code")) && orgCode.equals(o.getString("org_code"))).collect(Collectors.toList());
            dsSubDel.addRows(dsSubDelList);
            for (int j = 0; j < dsSubDel.size(); j++) {
                DataRow dsSubDelRow = dsSubDel.get(j);
                //调用删除MO
                bsService.bsInnerDelMo(dsSubDelRow);
                //无计划时逐条计数,有计划时按整组计数
                if(wplanCode.isEmpty()){ okNum++; }
            }
            if(!wplanCode.isEmpty()){ okNum += dsSubDel.size(); }
            //移除当前的记录
            List<DataRowImpl> newDsDel = dsDel.stream().filter(o -> !orgCode.equals(o.getString("org_code")) || !(wplanCode.equals(o.getString("wplan_code")))).collect(Collectors.toList());
            dsDel.clear();
            dsDel.addRows(newDsDel);
        }
        String message = "";
        if(ngNum == 0){
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",dsDelMo.size(),dsDelMo.size()-ngNum,ngNum);
        }else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",dsDelMo.size(),(dsDelMo.size()-ngNum),ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", dsDelMo.size());
        result.setInt("total_success_count", dsDelMo.size() - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * Throws a BusinessException with the reason when the MO may not be cancelled or deleted. The
     * checks are: cancelled, closed, mo_stat not 1 or 5, step progress in a blocking state, or an
     * open transfer. Returns the MO row otherwise.
     */
    private DataRow bsMoCheckCancelOrDel(DataRow param){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String orgCode = param.getString("org_code");
        String moCode = param.getString("mo_code");
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code","bs_mo");
        moParams.setLong("check_type",1L);
        moParams.setString("org_code",orgCode);
        moParams.setString("mo_code",moCode);
        DataRow dsMo = checkHelper.checkData(moParams);
        if ("y".equals(dsMo.getString("is_cancel"))) {
            // The formatter is created per call, and the cancel date is shown as yyyy-MM-dd
            // HH:mm:ss.
            String canCelDate = format.format(dsMo.getDate("cancel_date"));
            throw new BusinessException( messageHelper.getAsFormat("bs.msg.0514",dsMo.getString("mo_code"),dsMo.getString("cancel_user"),canCelDate,dsMo.getString("cancel_cause")));
        }
        if ("y".equals(dsMo.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723",dsMo.getString("mo_code")));
        }
        if (1 != dsMo.getInt("mo_stat") && 5 != dsMo.getInt("mo_stat")){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code","mo_stat"));
        }
        // Each column is 1 when at least one step of the MO is in one of the listed states. With
        // no matching rows, max() gives one row of nulls, which the check below treats as nothing
        // blocking.
        String dsStatSql="select \n" +
                "max(case when wp_ld_stat in(1,2) then 1 else 0 end) wp_ld_stat, \n" +
                "max(case when wp_mtld_stat in (1,2) then 1 else 0 end) wp_mtld_stat, \n" +
                "max(case when wp_pstld_stat in(1,2) then 1 else 0 end) wp_pstld_stat, \n" +
                "max(case when wp_stat in (2,3) then 1 else 0 end) wp_stat \n" +
                "from bs_mo_prog_wp \n" +
                "where org_code=:org_code and mo_code=:mo_code and (wp_ld_stat in(1,2) or wp_mtld_stat in (1,2) or wp_pstld_stat in(1,2) or wp_stat in (2,3,4))";
        DataRow dsStatParam = DataRowImpl.create();
        dsStatParam.setString("org_code", orgCode);
        dsStatParam.setString("mo_code",moCode);
        DataRow dsStat = masterDaoHelper.selectOne(dsStatSql,dsStatParam);
        boolean judeIsNull = dsStat.existsAndIsEmpty("wp_ld_stat") && dsStat.existsAndIsEmpty("wp_mtld_stat") && dsStat.existsAndIsEmpty("wp_pstld_stat") && dsStat.existsAndIsEmpty("wp_stat");
        if(judeIsNull){
            return dsMo;
        }
        StringBuilder errorColumn = new StringBuilder();
        if(dsStat.existsAndNotEmpty("wp_ld_stat") && dsStat.getInt("wp_ld_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2908")).append(messageHelper.get("common.stopsign"));
        }
        if(dsStat.existsAndNotEmpty("wp_mtld_stat") && dsStat.getInt("wp_mtld_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2909")).append(messageHelper.get("common.stopsign"));
        }
        if(dsStat.existsAndNotEmpty("wp_pstld_stat") && dsStat.getInt("wp_pstld_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2910")).append(messageHelper.get("common.stopsign"));
        }
        if(dsStat.existsAndNotEmpty("wp_stat") && dsStat.getInt("wp_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2911")).append(messageHelper.get("common.stopsign"));
        }
        if(errorColumn.length()>0) {
            // Removes the trailing 、 so the list of blocking states ends without a separator.
            throw new BusinessException( messageHelper.getAsFormat("bs.msg.0680",moCode, errorColumn.deleteCharAt(errorColumn.lastIndexOf("、"))));
        }
        //检查是否转工
        /**
         * 1、若某MO1已转工（在选择转工区间内），但转源未掉。则MO1不得删除/合批
         * 2、若某MO2为转源（在选择转工区间内），但转目标未掉。则MO2不得删除/合批
         */
        String dsTfSql = "select tf_code,mo_code,mo_code_t \n"
                       + "from bs_mo_tf \n"
                       + "where org_code=:org_code and tf_stat=1 \n"
                       + "and (mo_code_t=:mo_code or mo_code=:mo_code and (case when mo_code_t is null or mo_code_t='' then N'-' else mo_code_t end <>N'-'))";
        DataRow dsTfParam = DataRowImpl.create();
        dsTfParam.setString("org_code", orgCode);
        dsTfParam.setString("mo_code", moCode);
        DataTable dsTf = masterDaoHelper.select(dsTfSql, dsTfParam);
        if(dsTf.isEmpty()) {
            return dsMo;
        }
        // The MO is the source of an open transfer.
        List<DataRowImpl> dsTfMoList = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code"))).collect(Collectors.toList());
        if(dsTfMoList.size() > 0){
            String message = messageHelper.getAsFormat("bs.msg.0697",dsMo.getString("mo_code"));
            throw new BusinessException(message);
        }
        // The MO is the target of an open transfer. The message names the first source MO found.
        List<DataRowImpl> dsTfMoTlist = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code_t"))).collect(Collectors.toList());
        if(dsTfMoTlist.size() > 0){
            String message = messageHelper.getAsFormat("bs.msg.0698",dsMo.getString("mo_code"),dsTfMoTlist.get(0).getString("mo_code"));
            throw new BusinessException(message);
        }
        return dsMo;
    }

    @ResponseBody
    @RequestMapping(value = "/querBsPtStore", method = RequestMethod.POST)
    public DataRow querBsPtStore(@RequestBody Params params) {
        return bsService.querBsPtStore(params);
    }

    /**
     * 根据机种、线别取定员
     */
    private DataRow getPersonNum(Params params) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 5L);
        checkHelper.checkParams(params, "prod_code", 5L);
        checkHelper.checkParams(params, "pl_code", 5L);
        String sql = "select cy_pnum person_num \n" +
                "from bs_std_cy \n" +
                "where org_code=:org_code \n" +
                "  and prod_code=:prod_code\n" +
                "  and bom_side=0\n" +
                "  and pl_code=:pl_code\n" +
                "union\n" +
                "select cy_pnum person_num \n" +
                "from bs_std_cy \n" +
                "where org_code=:org_code \n" +
                "  and prod_code=:prod_code\n" +
                "  and bom_side=0\n" +
                "  and pl_code is null\n";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject("person_num", dataTable);
        return result;
    }

    /**
     * 生产时长 = 投入数量 / 标准产能 * 60,据此取预计完工日期
     */
    private DataRow getPeDateForMo(Params params) {
        checkHelper.checkNumberDataRow(params, "std_cy", 515L);
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal stdCy = params.getNumeric("std_cy");
        BigDecimal mid = NumberUtils.divide(pQty, stdCy);
        BigDecimal pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        params.setNumeric("pdt_times", pdtTimes);
        return bsService.getPeDateForMo(params);
    }

    /**
     * 判断制造令是否存在非初始状态的工序进度
     */
    private DataRow getRecord(Params params) {
        DataRow result = DataRowImpl.create();
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_stat<>1";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if (row == null) {
            result.setObject("is_exit", "n");
        } else {
            result.setObject("is_exit", "y");
        }
        return result;
    }

}
