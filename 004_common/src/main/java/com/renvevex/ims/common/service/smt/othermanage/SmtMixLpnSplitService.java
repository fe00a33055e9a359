/*
 * Splits merged barcodes apart: a parent lpn is linked to child lpns through mes_mo_lpn_mix
 * records, and this service undoes or rearranges those links. checkLpn resolves a scanned code and
 * finds the parent, whether the scan was the parent or one of its children. It leaves the parent
 * row in blp_data and the children in slp_data of params. insertDb then uses those keys, together
 * with a selection table under mes_mo_lpn_mix_table, to move children onto the parent's production
 * state, adjust quantities and delete or rewrite mix records, writing blp_info, slp_list and
 * no_split_list back into params. Updates to bs_mn_lpn and bs_lpn_stock are given old_ keys beside
 * the new values, and smtOnlineMixLpnSplitByMnInc separately removes one child from all its
 * parents and lowers their remain_qty.
 */
package com.renvevex.ims.common.service.smt.othermanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/** 合并条码拆解 */
public class SmtMixLpnSplitService extends BaseService {
    
    /**
     * Key of the mix table: checkLpn returns it in its result, and insertDb reads the same key
     * from params, where its rows are treated as the rows selected for splitting.
     */
    public static final String MES_MO_LPN_MIX_TABLE = "mes_mo_lpn_mix_table";

    @Autowired private BsIdQrcodeService bsIdQrcodeService;
    @Autowired private BsLpnStockService bsLpnStockService;
    @Autowired private BsService bsService;
    @Autowired private ColumnMapHelper columnMapHelper;
    /**
     * Only insertDb uses it, to unbind the parent's feeder when the parent is bound.
     */
    @Autowired private SmtEquipCommonService smtEquipCommonService;
    @Autowired private BsLpnCommonService bsLpnCommonService;

    /** 扫描lpn后查询和判断 */
    public DataRow checkLpn(DataRow params) {
        // Validates a scan and locates the merge it belongs to. Besides the returned row, which
        // holds only the mix table, it writes lpn, blp_data and slp_data into params, and insertDb
        // depends on those keys.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String scanLpn = checkHelper.checkParamsAndGetValue(params, "scan_lpn", 3L, String.class);
        DataRow result = DataRowImpl.create();
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanLpn);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);//由扫描内容解析lpn
        
        params.setString("lpn", lpn);//后续用到
        // Pack barcodes are rejected before any stock lookup; the message shows the display name
        // of lpn_type value 2.
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        if(packLpn){
            String messages = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.get("column.lpn"), lpn, messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", 2));
            throw new BusinessException(messages);
        }
        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", params.getString("org_code"));
        checkLpnParams.setString("lpn", lpn);
        checkLpnParams.setLong("check_type", 37889L);
        // The stock attribute check gets check_type 37889; its returned row supplies the org_code
        // and lpn_id for the production lookup below.
        DataRow dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
    
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", dataRow.getString("org_code"));
        bsParams.setString("alpn_id", dataRow.getString("lpn_id"));
        // The production row returned here carries the mn_inc that the mix table queries bind to.
        DataRow dsMnLpn = bsService.bsGetLpnLastMnInfo((bsParams));
        BusinessAssertion.isNotNull(dsMnLpn, messageHelper.getAsFormat("mes.msg.0335", lpn));
        // The scanned lpn must have lpn_out_stat 1, otherwise the assertion aborts with a status
        // message.
        boolean outStatBool =1==dsMnLpn.getInt("lpn_out_stat");
        BusinessAssertion.isTrue(outStatBool, checkHelper.getColumnStatNotOptMsg(dsMnLpn, "lpn", "lpn_out_stat"));
        // A non-empty table means the scanned lpn is itself a parent in mes_mo_lpn_mix.
        DataTable dataTable  = getLpnMixTable(dsMnLpn);
        if(dataTable.isNotEmpty()){
            result.setObject(MES_MO_LPN_MIX_TABLE, dataTable);
        }else{
             //此处为非合并母条码
            String subSql = "select mn_inc from mes_mo_lpn_mix where sub_mn_inc = :mn_inc";
            // Otherwise the scan is treated as a child: its own mn_inc is matched against
            // sub_mn_inc to find the parent, and a scan that is neither parent nor child fails the
            // assertion below.
            DataRow rsMix = masterDaoHelper.selectOne(subSql, dsMnLpn);
            BusinessAssertion.isNotNull(rsMix, messageHelper.getAsFormat("smt.msg.0314", lpn));
            DataRow mnLpnParams = DataRowImpl.create();
            mnLpnParams.setString("model_code", "bs_mn_lpn");
            mnLpnParams.setObject("mn_inc",rsMix.getObject("mn_inc"));
            mnLpnParams.setLong("check_type", 0L);
            // As with getSubMnLpn, the check_type 0 result is tested for null by the caller.
            DataRow mnLpn =checkHelper.checkData(mnLpnParams);
            BusinessAssertion.isNotNull(mnLpn, messageHelper.getAsFormat("smt.msg.0315", lpn));
            //母条码的lpn_out_stat须为1
            boolean bool = 1==mnLpn.getInt("lpn_out_stat");
            // The parent must have lpn_out_stat 1 as well; the message reports both lpns and the
            // parent's current status name.
            BusinessAssertion.isTrue(bool, messageHelper.getAsFormat("smt.msg.0316", lpn, mnLpn.getString("lpn"), columnMapHelper.getColumnValueName("lpn_out_stat", mnLpn.getInt("lpn_out_stat"))));
            dataTable = getLpnMixTable(mnLpn);//重新获取母条码信息
            result.setObject(MES_MO_LPN_MIX_TABLE, dataTable);
        }
        //单据底下要选择的子条码,不返回母条码
        DataTable resTable = new DataTable();
        // resTable, not dataTable, is trimmed below; result keeps dataTable.
        resTable.addRows(dataTable.getRows());
        if(resTable.isNotEmpty()){
            // The parent row comes from the second select of the union in getLpnMixTable, and
            // getLpnMixTable also treats the last row as the parent; its remain_qty there is
            // already reduced by its children.
            params.setObject("blp_data", resTable.get(dataTable.size()-1));//最后一行是母条码
            resTable.remove(resTable.size()-1);
            params.setObject("slp_data", resTable);//子条码返回
        }
        // Only the mix table is returned; blp_data and slp_data travel back through params.
        return result;
    }

    public void checkBeforeSave(DataRow params) {
        // Runs checkLpn only for its checks and its writes into params. The returned row is
        // discarded, so mes_mo_lpn_mix_table in params is left as the caller set it.
        checkLpn(params);
    }

    /** 母条码拆解 */
    @MasterTransactional
    public void insertDb(DataRow params) {
        // Requires org_code and lpn, the latter normally written by checkLpn. Also expects
        // blp_data, slp_data and mes_mo_lpn_mix_table in params; all writes below happen within
        // this one @MasterTransactional call.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "lpn", 3L, String.class);
        // This table is treated as the set of selected rows and is extended in place below.
        DataTable selectLpnMixTable =params.getObject(MES_MO_LPN_MIX_TABLE, DataTable.class);
        DataRow blp = params.getObject("blp_data", DataRow.class);//母条码
        // The parent is reloaded from bs_mn_lpn with check_type 1 rather than read from blp_data,
        // whose remain_qty was reduced by getLpnMixTable; the quantities below use this stored
        // value.
        DataRow blpDsMnLpn=getBsMnLpnByMnInc(blp.getLong("mn_inc"));
        DataTable slp = params.getObject("slp_data", DataTable.class);//子条码集合
        //同步解绑设备绑定
        boolean isBindBool = "y".equals(blpDsMnLpn.getString("is_bind"));
        // A bound parent's feeder is unbound first, using the parent's org_code and feeder_code.
        if(isBindBool){
            DataRow dataRow =DataRowImpl.create();
            dataRow.setObject("aorg_code",blpDsMnLpn.getObject("org_code"));//母条码的org_code
            dataRow.setObject("afeeder_code",blpDsMnLpn.getObject("feeder_code"));//母条码的feeder_code
            smtEquipCommonService.smtFeederUnBindById(dataRow);
        }
        //合并原有的母条码到选中的条码中去
        for(DataRowImpl slpRow:slp.getRows()){
            // Unselected children are still pulled into the selection when their own record has
            // lpn_mp_stat 5; matching is by mn_inc as a string. This enlarges selectLpnMixTable
            // and so lowers noSelectNum below.
            boolean isMatchSlp = selectLpnMixTable.stream().anyMatch(mixRow -> mixRow.getString("mn_inc").equals(slpRow.getString("mn_inc")));
            if(!isMatchSlp){
                // In child rows of the mix table, mn_inc and sub_mn_inc both hold the child's own
                // mn_inc, because getLpnMixTable joins bs_mn_lpn on sub_mn_inc and selects
                // bs_mn_lpn.mn_inc.
                DataRow subLpnMn = getSubMnLpn(slpRow.getLong("sub_mn_inc"));
                if(subLpnMn!=null && 5==subLpnMn.getInt("lpn_mp_stat")){//只有lpn_mp_stat为5时才加入
                    selectLpnMixTable.add(slpRow);
                }
            }
        }
        //母条码不在子条码集合中说明拆解的是其他批次(不是最近一次拆解的批次)的子条码
        DataRow blpInfo  =DataRowImpl.create();//新母条码数据
        // isMatch is true when the parent row itself is among the selected rows; it decides which
        // of the three split paths runs.
        boolean isMatch = selectLpnMixTable.stream().anyMatch(mixRow -> mixRow.getString("mn_inc").equals(blp.getString("mn_inc")));
        // Path one, parent not selected: each selected child is moved to the parent's state and
        // its mix record deleted, the parent keeps the unselected children, and its remain_qty
        // drops by the selected quantities. Example: parent 100 with children 30, 20 and 10, where
        // 30 and 20 are selected, leaves the parent at 50.
        if(!isMatch){
            BigDecimal sumSlpQty = BigDecimal.ZERO;
            StringBuilder sBuilder=new StringBuilder();//用于拼接选择条码
            DataTable removeDataTable = new DataTable();
            for(int i=0;i<slp.size();i++){
                DataRow slpRow = slp.get(i);
                boolean isMatchSlp = selectLpnMixTable.stream().anyMatch(mixRow -> mixRow.getString("mn_inc").equals(slpRow.getString("mn_inc")));
                if(isMatchSlp){
                    //选择的子条码，更新选择的子条码上次的母条码为本次选择的母条码，并更新子条码的lpn状态为本次选择母条码的lpn状态
                    updateBsMnLpn(slpRow,blpDsMnLpn);//更新选择的,其他没选的不变
                    sumSlpQty= NumberUtils.add(sumSlpQty,slpRow.getNumeric("remain_qty"));
                    // Selected lpns are joined with the full-width comma U+FF0C into slp_list.
                    if(sBuilder.length()>0){
                        sBuilder.append("\uff0c");
                    }sBuilder.append(slpRow.getString("lpn"));
                }else {
                    //未选择的子条码放入不拆解列表
                    removeDataTable.add((DataRowImpl) slpRow);
                }
            }
            //更新原母条码
            updateBlpMnLpn(blpDsMnLpn, sumSlpQty);
            params.setString("slp_list",sBuilder.toString());
            // no_split_list holds the unselected children plus the parent row, so in this path the
            // parent is reported as not split.
            removeDataTable.add((DataRowImpl)blp);
            params.setObject("no_split_list",removeDataTable);
            blpInfo.setObject("lpn",blpDsMnLpn.getObject("lpn"));
            blpInfo.setObject("mtrl_code",blpDsMnLpn.getObject("mtrl_code"));
            blpInfo.setObject("lpn_mp_stat",blpDsMnLpn.getObject("lpn_mp_stat"));
            // The parent's quantity after the split is computed from the value read before
            // updateBlpMnLpn ran, which left blpDsMnLpn unchanged.
            blpInfo.setObject("remain_qty", NumberUtils.subtract(blpDsMnLpn.getNumeric("remain_qty"), sumSlpQty));
        }
        // Counts unselected rows, the parent included: the children in slp plus one parent row,
        // minus the selected rows. Example: 4 children with 3 rows selected gives 4 + 1 - 3 = 2.
        long noSelectNum = slp.size() + 1 - selectLpnMixTable.size();//未勾选的条码个数
        //母条码在子条码集合中说明是最近一次拆解的批次 && 只少一笔及没勾选条码
        if(isMatch && noSelectNum<=1L){
            //不用更新子条码的lotno,只更新子条码lpn状态,remain_qty(修改为母条码剩余的数量,并且要写到日志中)
            StringBuilder sBuilder=new StringBuilder();//用于拼接选择条码
            slp.forEach(slpRow->{
                updateBsMnLpn(slpRow, blpDsMnLpn);
                if(sBuilder.length()>0){
                    sBuilder.append("\uff0c");
                }sBuilder.append(slpRow.getString("lpn"));
            });
            //获取slp子条码的数量之和
            BigDecimal sumSlpQty = slp.stream().map(slpRow -> slpRow.getNumeric("remain_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //更新母条码
            updateBlpMnLpn( blpDsMnLpn, sumSlpQty);
            // The parent's lpn is appended last; the else branch covers an empty slp, where
            // slp_list is just the parent lpn.
            if(sBuilder.length()>0){
                sBuilder.append("\uff0c"+blpDsMnLpn.getString("lpn"));
            }else {
                sBuilder.append(blpDsMnLpn.getString("lpn"));
            }
            params.setString("slp_list",sBuilder.toString());//单据底下的选择
            params.setObject("no_split_list",new DataTable());//单据内存在的
            blpInfo.setObject("lpn",blpDsMnLpn.getObject("lpn"));
            blpInfo.setObject("mtrl_code",blpDsMnLpn.getObject("mtrl_code"));
            blpInfo.setObject("lpn_mp_stat",blpDsMnLpn.getObject("lpn_mp_stat"));
            blpInfo.setObject("remain_qty", NumberUtils.subtract(blpDsMnLpn.getNumeric("remain_qty"), sumSlpQty));
        }
        //母条码在子条码集合中说明是最近一次拆解的批次 && 没勾选行数>1
        else if (isMatch){
            DataTable retainDataTable =new DataTable();
            for (DataRow mixRow:selectLpnMixTable.getRows()){
                // Keeps, in selection order, the slp rows whose sub_mn_inc matches a selected row,
                // that is, the selected children.
                slp.stream().filter(slpRow -> slpRow.getLong("sub_mn_inc")==mixRow.getLong("sub_mn_inc")).findFirst().ifPresent(retainDataTable::add);
            }//重新归拆解之前的子条码
            //更新本次还保留的条码
            StringBuilder sBuilder=new StringBuilder();//用于拼接选择条码
            retainDataTable.forEach(retainRow->{
                updateBsMnLpn(retainRow, blpDsMnLpn);
                if(sBuilder.length()>0){
                    sBuilder.append("\uff0c");
                }sBuilder.append(retainRow.getString("lpn"));
            });
            if(sBuilder.length()>0){
                sBuilder.append("\uff0c"+blpDsMnLpn.getString("lpn"));
            }else {
                sBuilder.append(blpDsMnLpn.getString("lpn"));
            }
            params.setString("slp_list",sBuilder.toString());//单据底下的
            //计算子条码的总数量(要填写到母条码的remain_qty上)
            BigDecimal remainQty = slp.stream().map(slpRow -> slpRow.getNumeric("remain_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //更新母条码除remain_qty外不用其他
            DataRow updateBsMnLpn = DataRowImpl.create();
            updateBsMnLpn.setObject("remain_qty", NumberUtils.subtract(blpDsMnLpn.getNumeric("remain_qty"), remainQty));//减掉全部子条码总数量
            updateBsMnLpn.setObject("old_remain_qty", blpDsMnLpn.getObject("remain_qty"));
            updateBsMnLpn.setObject("old_mn_inc", blpDsMnLpn.getObject("mn_inc"));
            // Unlike updateBlpMnLpn, this parent update writes no BsLogDto entry.
            masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);//更新母条码
            //删除母条码对应的子条码
            String sql="select lpnmix_id as old_lpnmix_id,org_code ,mn_inc ,sub_mn_inc from mes_mo_lpn_mix where mn_inc =:mn_inc\n";
            // blp supplies the mn_inc to bind. This removes every mix record still left under the
            // parent, including those of the unselected children that are rewritten below.
            DataTable dataTable = masterDaoHelper.select(sql,blp);
            masterDaoHelper.deleteTable("mes_mo_lpn_mix",dataTable.getRows());
            //重写子条码（本次勾选的不用写）
            DataTable removeDataTable = new DataTable();
            // A child is unselected when no selected row has the same sub_mn_inc.
            for(DataRowImpl slpRow:slp.getRows()){
                    DataRowImpl dataRow  = selectLpnMixTable.stream()
                        .filter(mixRow -> mixRow.getLong("sub_mn_inc")==slpRow.getLong("sub_mn_inc")).findFirst().orElse(null);
                if(dataRow==null){
                    removeDataTable.add(slpRow);
                }
            }
            //计算增量子条码的总数量(要填写到新的半成品母条码remain_qty上)
            BigDecimal qty = removeDataTable.stream().map(removeRow -> removeRow.getNumeric("remain_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //取removeDataTable最大的mix_seq的那条作为母条码
            DataRowImpl maxMnInc = removeDataTable.stream().max(Comparator.comparing(removeRow -> removeRow.getNumeric("mix_seq"))).orElse(null);
            insertMesMoLpnMix(removeDataTable,maxMnInc,blpDsMnLpn,qty);
            params.setObject("no_split_list",removeDataTable);
            //填写新半成品母条码的lpn, mtrl_code, lpn_mp_stat,remain_qty
            blpInfo.setObject("lpn",maxMnInc.getObject("lpn"));
            blpInfo.setObject("mtrl_code",maxMnInc.getObject("mtrl_code"));
            blpInfo.setObject("lpn_mp_stat",blpDsMnLpn.getObject("lpn_mp_stat"));
            blpInfo.setObject("remain_qty",qty);
        }
        // blp_info is filled in every case, since the isMatch false block and the two isMatch
        // branches together cover all outcomes.
        params.setObject("blp_info",blpInfo);
    }



    /**
     * Looks up a child's bs_mn_lpn row with check_type 0 through the three-argument checkData;
     * both callers test the result for null.
     */
    private DataRow getSubMnLpn(long subMnInc) {
        DataRow mnLpnParams =new DataRowImpl();
        mnLpnParams.setObject("mn_inc",subMnInc);
        return checkHelper.checkData("bs_mn_lpn",mnLpnParams,0L);
    }

    /**
     * 重写子条码
     * @param removeDataTable 不是本次勾选，要重写数据到数据库的条码表
     * @param maxMnInc 最大mix_seq的那条，将其作为母条码
     * @param blpDsMnLpn 原母条码的生产信息，取其lpn_mp_stat
     * @param qty 新母条码的remain_qty
     */

    private void insertMesMoLpnMix( DataTable removeDataTable, DataRowImpl maxMnInc, DataRow blpDsMnLpn,BigDecimal qty) {
        // Links the other unselected children to maxMnInc as new mix records, then turns
        // maxMnInc's own bs_mn_lpn into the parent: lpn_mp_stat is copied from the old parent,
        // remain_qty is set to qty, its stock is_useup is set to n, and one log entry is written.
        for(DataRow row:removeDataTable.getRows()){
            // The new parent is skipped here, so no mix record points at itself.
            if(row.getLong("sub_mn_inc")==maxMnInc.getLong("sub_mn_inc")){
                continue;
            }
            //循环子条码，写入新母条码下的合批记录
            DataRow dsMnLpn = getBsMnLpnByMnInc(row.getLong("sub_mn_inc"));
            DataRow insertMesMoLpnMix = DataRowImpl.create();
            insertMesMoLpnMix.setObject("lpnmix_id", uuidHelper.next());// 合批id
            insertMesMoLpnMix.setObject("mn_inc",maxMnInc.getObject("sub_mn_inc"));// 新的母条码mn_inc
            insertMesMoLpnMix.setObject("sub_mn_inc",row.getObject("mn_inc"));// 子条码旧mn_inc
            insertMesMoLpnMix.setObject("org_code",dsMnLpn.getObject("org_code"));//子条码org_code
            insertMesMoLpnMix.setObject("mo_code",dsMnLpn.getObject("mn_code"));//子条码mo_code
            // autoSeq runs before each insert and keys on maxMnInc's mn_inc, which equals the
            // sub_mn_inc used as the new mn_inc. Each record therefore gets the next number after
            // those already stored: with no earlier records they are 1, 2, 3 and so on.
            Object mixSeq = autoSeq(maxMnInc.getObject("mn_inc"));
            insertMesMoLpnMix.setObject("mix_seq",mixSeq);//合批序号
            insertMesMoLpnMix.setObject("sub_lpn_id",dsMnLpn.getObject("lpn_id"));//子条码sub_lpn_id
            // mix_qty and remain_qty both start at the child's remain_qty, with used_qty and
            // loss_qty at zero.
            insertMesMoLpnMix.setObject("mix_qty",row.getObject("remain_qty"));//合批数量
            insertMesMoLpnMix.setObject("used_qty",BigDecimal.ZERO);//0
            insertMesMoLpnMix.setObject("loss_qty",BigDecimal.ZERO);//0
            insertMesMoLpnMix.setObject("remain_qty",row.getObject("remain_qty"));//合批数量

            masterDaoHelper.insertTable("mes_mo_lpn_mix", insertMesMoLpnMix);
        }
        //更新最大的mix_seq的那条
        DataRow dsMnLpn = getBsMnLpnByMnInc(maxMnInc.getLong("sub_mn_inc"));//(子条码的mn_inc)
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("lpn_mp_stat", blpDsMnLpn.getObject("lpn_mp_stat"));
        updateBsMnLpn.setObject("remain_qty", qty);
        updateBsMnLpn.setObject("old_lpn_mp_stat", dsMnLpn.getObject("lpn_mp_stat"));
        updateBsMnLpn.setObject("old_remain_qty", dsMnLpn.getObject("remain_qty"));
        updateBsMnLpn.setObject("old_mn_inc", dsMnLpn.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);
        DataRow dsLpnStock = getBsLpnStockByLpnId(dsMnLpn.getString("lpn_id"));
        DataRow updateBsLpmStock = DataRowImpl.create();
        // is_useup is set to n whatever its current value, and the previous value goes into
        // old_is_useup and the log.
        updateBsLpmStock.setObject("is_useup", "n");
        updateBsLpmStock.setObject("old_is_useup",dsLpnStock.getObject("is_useup"));
        updateBsLpmStock.setObject("old_lpn_id",dsLpnStock.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updateBsLpmStock);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", dsMnLpn.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00031");
        bsLogDto.getBody().setObject("lpn_qty", qty);
        bsLogDto.getBody().setObject("lpn_qty_bf", dsMnLpn.getObject("remain_qty"));
        bsLogDto.getBody().setObject("lpn_id", dsMnLpn.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", dsMnLpn.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", dsMnLpn.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", dsMnLpn.getObject("mn_code"));
        // The remark is formatted with the old parent's lpn.
        bsLogDto.getBody().setObject("remark", messageHelper.getAsFormat("smt.msg.0319", blpDsMnLpn.getString("lpn")));
        DataRow mnLpnRow = bsLogDto.add("bs_mn_lpn");
        mnLpnRow.addAll( updateBsMnLpn);
        DataRow stockRow = bsLogDto.add("bs_lpn_stock");
        stockRow.setObject("is_useup", "n");
        stockRow.setObject("old_is_useup", dsLpnStock.getString("is_useup"));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Returns max(mix_seq)+1 for the given parent, or 1 when it has no records, since max over no
     * rows is null. Example: stored sequences 1 and 2 give 3.
     */
    private Object autoSeq(Object mnInc) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("mn_inc",mnInc);
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(mix_seq)+1 is null then 1 else max(mix_seq)+1 \n" +
                "end mix_seq \n" +
                "from \n" +
                "mes_mo_lpn_mix \n" +
                "where \n" +
                "mn_inc = :mn_inc" ;
        DataRow seqRow = masterDaoHelper.selectOne(sqlDt, dtParam);
        return seqRow.getObject("mix_seq");
    }

    /** 更新母条码 */
    private void updateBlpMnLpn(DataRow blpDsMnLpn, BigDecimal sumSlpQty) {
        // Lowers the parent's remain_qty by sumSlpQty and logs the quantities before and after.
        // Example: 100 with a sum of 50 is stored as 50 and logged with lpn_qty 50 and lpn_qty_bf
        // 100. blpDsMnLpn itself is not modified.
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("remain_qty", NumberUtils.subtract(blpDsMnLpn.getNumeric("remain_qty"), sumSlpQty));

        updateBsMnLpn.setObject("old_remain_qty", blpDsMnLpn.getObject("remain_qty"));
        updateBsMnLpn.setObject("old_mn_inc", blpDsMnLpn.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", blpDsMnLpn.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00031");
        bsLogDto.getBody().setObject("lpn_qty", updateBsMnLpn.getObject("remain_qty"));
        bsLogDto.getBody().setObject("lpn_qty_bf", blpDsMnLpn.getObject("remain_qty"));
        bsLogDto.getBody().setObject("lpn_id", blpDsMnLpn.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", blpDsMnLpn.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", blpDsMnLpn.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", blpDsMnLpn.getObject("mn_code"));
        DataRow mnLpnRow = bsLogDto.add("bs_mn_lpn");
        mnLpnRow.addAll( updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 更新子条码
     */
    private void updateBsMnLpn(DataRow slpRow, DataRow blpDsMnLpn) {
        // Moves one child onto the parent's production state: lpn_mp_stat and the location and _t
        // fields come from the parent, remain_qty comes from the mix row, and the old_ keys come
        // from the child's stored row. The update and log run only when the child's record has
        // lpn_out_stat 1, but the child's mix record is deleted either way.
        DataRow subLpnMn = getSubMnLpn(slpRow.getLong("sub_mn_inc"));
        if(subLpnMn!=null && 1==subLpnMn.getInt("lpn_out_stat")){
            // slpRow's mn_inc is the child's own mn_inc, so this loads the same record as
            // getSubMnLpn, here with check_type 1.
            DataRow slpDsMnLpn = getBsMnLpnByMnInc(slpRow.getLong("mn_inc"));
            DataRow updateBsMnLpn = DataRowImpl.create();
            updateBsMnLpn.setObject("lpn_mp_stat", blpDsMnLpn.getObject("lpn_mp_stat"));
            // The child's remain_qty becomes its quantity in the mix record, not the one stored in
            // bs_mn_lpn.
            updateBsMnLpn.setObject("remain_qty", slpRow.getObject("remain_qty"));
            updateBsMnLpn.setObject("mn_code_t", blpDsMnLpn.getObject("mn_code_t"));
            updateBsMnLpn.setObject("wp_code_t", blpDsMnLpn.getObject("wp_code_t"));
            updateBsMnLpn.setObject("pl_code_t", blpDsMnLpn.getObject("pl_code_t"));
            updateBsMnLpn.setObject("dev_code_t", blpDsMnLpn.getObject("dev_code_t"));
            updateBsMnLpn.setObject("wu_code_t", blpDsMnLpn.getObject("wu_code_t"));
            updateBsMnLpn.setObject("sub_code_t", blpDsMnLpn.getObject("sub_code_t"));
            updateBsMnLpn.setObject("pos_code_t", blpDsMnLpn.getObject("pos_code_t"));
            updateBsMnLpn.setObject("tf_code", blpDsMnLpn.getObject("tf_code"));
            updateBsMnLpn.setObject("wp_code", blpDsMnLpn.getObject("wp_code"));
            updateBsMnLpn.setObject("pl_code", blpDsMnLpn.getObject("pl_code"));
            updateBsMnLpn.setObject("dev_code", blpDsMnLpn.getObject("dev_code"));
            updateBsMnLpn.setObject("wu_code", blpDsMnLpn.getObject("wu_code"));
            updateBsMnLpn.setObject("sub_code", blpDsMnLpn.getObject("sub_code"));
            updateBsMnLpn.setObject("pos_code", blpDsMnLpn.getObject("pos_code"));
            updateBsMnLpn.setObject("old_wp_code", slpDsMnLpn.getObject("wp_code"));
            updateBsMnLpn.setObject("old_pl_code", slpDsMnLpn.getObject("pl_code"));
            updateBsMnLpn.setObject("old_dev_code", slpDsMnLpn.getObject("dev_code"));
            updateBsMnLpn.setObject("old_wu_code", slpDsMnLpn.getObject("wu_code"));
            updateBsMnLpn.setObject("old_sub_code", slpDsMnLpn.getObject("sub_code"));
            updateBsMnLpn.setObject("old_pos_code", slpDsMnLpn.getObject("pos_code"));
            updateBsMnLpn.setObject("old_lpn_mp_stat", slpDsMnLpn.getObject("lpn_mp_stat"));
            updateBsMnLpn.setObject("old_remain_qty", slpDsMnLpn.getObject("remain_qty"));
            updateBsMnLpn.setObject("old_mn_code_t", slpDsMnLpn.getObject("mn_code_t"));
            updateBsMnLpn.setObject("old_wp_code_t", slpDsMnLpn.getObject("wp_code_t"));
            updateBsMnLpn.setObject("old_pl_code_t", slpDsMnLpn.getObject("pl_code_t"));
            updateBsMnLpn.setObject("old_dev_code_t", slpDsMnLpn.getObject("dev_code_t"));
            updateBsMnLpn.setObject("old_wu_code_t", slpDsMnLpn.getObject("wu_code_t"));
            updateBsMnLpn.setObject("old_sub_code_t", slpDsMnLpn.getObject("sub_code_t"));
            updateBsMnLpn.setObject("old_pos_code_t", slpDsMnLpn.getObject("pos_code_t"));
            updateBsMnLpn.setObject("old_mn_inc", slpDsMnLpn.getObject("mn_inc"));
            updateBsMnLpn.setObject("old_tf_code", slpDsMnLpn.getObject("tf_code"));//旧的tf_code要写
            masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", slpDsMnLpn.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00031");
            bsLogDto.getBody().setObject("lpn_qty", slpRow.getObject("remain_qty"));
            bsLogDto.getBody().setObject("lpn_qty_bf", slpDsMnLpn.getObject("remain_qty"));
            bsLogDto.getBody().setObject("lpn_id", slpDsMnLpn.getObject("lpn_id"));
            bsLogDto.getBody().setObject("lpn", slpDsMnLpn.getObject("lpn"));
            bsLogDto.getBody().setObject("mtrl_code", slpDsMnLpn.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("mo_code", slpDsMnLpn.getObject("mn_code"));
            bsLogDto.getBody().setObject("lpn_mp_stat",blpDsMnLpn.getObject("lpn_mp_stat"));//母条码的lpn_mp_stat也要写入

            // 子条码lpn_mp_stat为3而母条码不为3时，将子条码stock的is_useup更新为n
            if( 3 == slpDsMnLpn.getInt("lpn_mp_stat") && 3 != blpDsMnLpn.getInt("lpn_mp_stat")){
                DataRow dsLpnStock = getBsLpnStockByLpnId(slpDsMnLpn.getString("lpn_id"));
                DataRow updateBsLpmStock = DataRowImpl.create();
                updateBsLpmStock.setObject("is_useup", "n");
                updateBsLpmStock.setObject("old_is_useup",dsLpnStock.getObject("is_useup"));
                updateBsLpmStock.setObject("old_lpn_id",dsLpnStock.getObject("lpn_id"));
                masterDaoHelper.updateTable("bs_lpn_stock", updateBsLpmStock);
                bsLogDto.getBody().setObject("is_useup", "n");
                bsLogDto.getBody().setObject("remark", messageHelper.getAsFormat("smt.msg.0318", blpDsMnLpn.getString("lpn")));
                DataRow stockRow = bsLogDto.add("bs_lpn_stock");
                stockRow.setObject("is_useup", "n");
                stockRow.setObject("old_is_useup", dsLpnStock.getString("is_useup"));
            }
            // The bs_mn_lpn entry is added after the optional stock entry, and one log is written
            // per updated child.
            DataRow mnLpnRow = bsLogDto.add("bs_mn_lpn");
            mnLpnRow.addAll( updateBsMnLpn);
            bsService.insertBsLog(bsLogDto);
        }
        // slpRow carries old_lpnmix_id from getLpnMixTable, the key that
        // smtOnlineMixLpnSplitByMnInc passes on its own for the same delete.
        masterDaoHelper.deleteTable("mes_mo_lpn_mix", slpRow);//删除子条码的合批记录
    }



    /**
     * Loads the stock row through checkData with check_type 1; callers use the result without a
     * null test.
     */
    private DataRow getBsLpnStockByLpnId(String lpnId) {
        DataRow lpnStockParams =  DataRowImpl.create();
        lpnStockParams.setString("model_code", "bs_lpn_stock");
        lpnStockParams.setString("lpn_id", lpnId);
        lpnStockParams.setLong("check_type",1L);
        return checkHelper.checkData(lpnStockParams);
    }

    /**
     * Loads a bs_mn_lpn row by mn_inc through checkData with check_type 1; its callers use the
     * result without a null test.
     */
    private DataRow getBsMnLpnByMnInc(Long mnInc) {
        DataRow mnLpnParams = DataRowImpl.create();
        mnLpnParams.setString("model_code", "bs_mn_lpn");
        mnLpnParams.setObject("mn_inc", mnInc);
        mnLpnParams.setLong("check_type", 1L);
        return checkHelper.checkData(mnLpnParams);
    }

    /** 母条码拆解合并的表格获取 */
    private DataTable getLpnMixTable(DataRow dsMnLpn) {
        // The first select gives one row per mix record: the child's data, its mix remain_qty,
        // mix_seq and old_lpnmix_id, and the child's mn_inc in both mn_inc and sub_mn_inc. The
        // grouped second select gives one parent row with mix_seq 0, a null id and sub_mn_inc, and
        // the stored remain_qty. Both bind :mn_inc from dsMnLpn, so the table is empty when that
        // mn_inc is not a parent.
        String sql="select\n" +
                "  mes_mo_lpn_mix.mix_seq as mix_seq,\n" +
                "  mes_mo_lpn_mix.lpnmix_id as old_lpnmix_id,\n" +
                "  bs_mn_lpn.mn_inc,\n" +
                "  mes_mo_lpn_mix.sub_mn_inc,\n" +
                "  bs_mn_lpn.lpn,\n" +
                "  mes_mo_lpn_mix.remain_qty,\n" +
                "  bs_mn_lpn.mtrl_code,\n" +
                "  bs_mn_lpn.lotno,\n" +
                "  bs_mn_lpn.sku_code,\n" +
                "  bs_mtrl.mtrl_name,\n" +
                "  bs_mtrl.mtrl_desc,\n" +
                "  bs_mn_lpn.lpn_mp_stat\n" +
                "from mes_mo_lpn_mix\n" +
                "inner join bs_mn_lpn on mes_mo_lpn_mix.sub_mn_inc = bs_mn_lpn.mn_inc\n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_lpn.mtrl_code and bs_mtrl.org_code = bs_mn_lpn.org_code\n" +
                "where mes_mo_lpn_mix.mn_inc = :mn_inc\n" +
                "union all\n" +
                "select\n" +
                "  0 as mix_seq,\n" +
                "  null as old_lpnmix_id,\n" +
                "  mes_mo_lpn_mix.mn_inc,\n" +
                "  null as sub_mn_inc,\n" +
                "  bs_mn_lpn.lpn,\n" +
                "  bs_mn_lpn.remain_qty,\n" +
                "  bs_mn_lpn.mtrl_code,\n" +
                "  bs_mn_lpn.lotno,\n" +
                "  bs_mn_lpn.sku_code,\n" +
                "  bs_mtrl.mtrl_name,\n" +
                "  bs_mtrl.mtrl_desc,\n" +
                "  bs_mn_lpn.lpn_mp_stat\n" +
                "from mes_mo_lpn_mix\n" +
                "inner join bs_mn_lpn on mes_mo_lpn_mix.mn_inc = bs_mn_lpn.mn_inc\n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_lpn.mtrl_code and bs_mtrl.org_code = bs_mn_lpn.org_code\n" +
                "where mes_mo_lpn_mix.mn_inc = :mn_inc \n" +
                "group by \n" +
                "mes_mo_lpn_mix.mn_inc,\n" +
                "bs_mn_lpn.lpn,\n" +
                "bs_mn_lpn.remain_qty,\n" +
                "bs_mn_lpn.mtrl_code,\n" +
                "bs_mn_lpn.lotno,\n" +
                "bs_mn_lpn.sku_code,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mn_lpn.lpn_mp_stat,\n" +
                "bs_mtrl.mtrl_desc";
        DataTable dataTable = masterDaoHelper.select(sql, dsMnLpn);
        // Only child rows have old_lpnmix_id, so this sums the children's mix quantities.
        BigDecimal remainQty = dataTable.stream().filter(row -> row.existsAndNotEmpty("old_lpnmix_id")).map(row -> row.getNumeric("remain_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if(dataTable.isNotEmpty()){//父条码的实际数量要减去子条码加起来的数量
            // The last row is taken as the parent and reduced by that sum. Example: stored 100
            // with children 30 and 20 shows 50.
            DataRow dataRow = dataTable.get(dataTable.size()-1);
            dataRow.setNumeric("remain_qty",NumberUtils.subtract(dataRow.getNumeric("remain_qty"),remainQty));

        }
        return dataTable ;
    }
    /**
     * Removes one lpn from every merge where it is a child. Each of its mix records is deleted,
     * and each parent that has lpn_out_stat 1 and lpn_mp_stat 1, 4 or 6 has its remain_qty lowered
     * by the child's mix quantity and logged.
     */
    public void smtOnlineMixLpnSplitByMnInc(DataRow params) {
        //params需包含amn_inc和aorg_code
        String sql = "select lpnmix_id,mn_inc,remain_qty \n" +
                "from mes_mo_lpn_mix \n" +
                "where sub_mn_inc =:amn_inc \n" +
                "and org_code =:aorg_code";
        DataTable dsMixDataTable = masterDaoHelper.select(sql, params);//查选当前条码mn_inc存在的批次空间中的记录
        // Without a mix record for this lpn as a child there is nothing to change.
        if(dsMixDataTable.isEmpty()){
            //当前条码的批次空间中不存在
            return;
        }
        //取所有拆解条码的其他批次父条码
        List<Object> dsMixMnIncs = dsMixDataTable.stream().map(mixRow -> mixRow.getObject("mn_inc")).collect(Collectors.toList());
        params.setObject("dsmix_mn_incs", dsMixMnIncs);
        sql = "select bs_mn_lpn.mn_inc,bs_mn_lpn.lpn_out_stat,bs_mn_lpn.lpn_mp_stat,bs_mn_lpn.remain_qty \n" +
                ",bs_mn_lpn.org_code,bs_mn_lpn.mn_code \n" +
                ",bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code \n" +
                "from bs_mn_lpn \n" +
                "inner join bs_lpn_stock on bs_mn_lpn.lpn_id=bs_lpn_stock.lpn_id\n" +
                "where bs_mn_lpn.mn_inc in (:dsmix_mn_incs) \n" +
                "and bs_mn_lpn.lpn_out_stat=1 \n" +
                "and bs_mn_lpn.lpn_mp_stat in (1,4,6)";
        // Parents outside the lpn_out_stat and lpn_mp_stat filter are not returned, so their mix
        // records are still deleted below but their quantity stays unchanged.
        DataTable dsMixExtDataTable = masterDaoHelper.select(sql, params); // 取上面所有其他父条码
        //删除dsMix记录,更新dsExt父条码数量
        DataRow mnIncRow = DataRowImpl.create();
        dsMixDataTable.forEach(mixRow->{
            // mnIncRow serves as a map from parent mn_inc to quantity; if one parent appears in
            // two records, the later record's quantity replaces the earlier one.
            mnIncRow.setNumeric(mixRow.getString("mn_inc"),mixRow.getNumeric("remain_qty"));//父条码mn_inc作为key, 当前条码的合批remain_qty为值
            DataRow delParams =  DataRowImpl.create();
            delParams.setObject("old_lpnmix_id",mixRow.getObject("lpnmix_id"));//当前批次条码的批次空间记录删除
            masterDaoHelper.deleteTable("mes_mo_lpn_mix", delParams);
        });
        dsMixExtDataTable.forEach(extRow->{
            BigDecimal drMixRemainQty = mnIncRow.getNumeric(extRow.getString("mn_inc")); //拿这条父条码对应的合批remain_qty
            DataRow updParams = DataRowImpl.create();
            updParams.setObject("old_mn_inc",extRow.getObject("mn_inc"));
            updParams.setObject("old_remain_qty",extRow.getNumeric("remain_qty"));
            // Example: a parent at 80 with a mix quantity of 15 for this child becomes 65.
            updParams.setObject("remain_qty",NumberUtils.subtract(extRow.getNumeric("remain_qty"),drMixRemainQty));
            masterDaoHelper.updateTable("bs_mn_lpn", updParams);//更新其他母条码
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", extRow.getString("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00031");
            bsLogDto.getBody().setObject("lpn_qty", updParams.getObject("remain_qty"));
            bsLogDto.getBody().setObject("lpn_qty_bf", updParams.getObject("old_remain_qty"));
            bsLogDto.getBody().setObject("lpn_id", extRow.getObject("lpn_id"));
            bsLogDto.getBody().setObject("lpn", extRow.getObject("lpn"));
            bsLogDto.getBody().setObject("mtrl_code", extRow.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("mo_code", extRow.getObject("mn_code"));
            bsLogDto.getBody().setObject("remark", messageHelper.get("bs.msg.2198"));
            DataRow mnLpnRow = bsLogDto.add("bs_mn_lpn");
            // Only non-blank old_remain_qty and remain_qty are copied into the log's bs_mn_lpn
            // entry.
            BsUtils.copyNotBlankValue(updParams, mnLpnRow, new String[]{"old_remain_qty", "remain_qty"});
            bsService.insertBsLog(bsLogDto);
        });
    }
}
