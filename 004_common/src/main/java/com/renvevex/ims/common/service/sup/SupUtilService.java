/*
 * Checks whether the logged-in user has a supplier account, and moves supplier, purchase order
 * (sup_po_hd), delivery notice (sup_asn_hd) and delivery difference feedback (sup_res_hd) records
 * between states. Each state-changing method follows one pattern: it loads the stored record
 * through checkHelper.checkData and throws a BusinessException if a status flag is wrong. It then
 * builds an update row that pairs each new value with an old_ prefixed prior value, writes it with
 * masterDaoHelper.updateTable, and records it in the ims log with log_type "m". All but reSupCert
 * and supCert also write the business doc log through bsService. The purchase order methods form a
 * chain: recOrders sets sup_po_stat to 1 or 3, conOrders needs 1 and sets 3, revOrders needs
 * po_de_stat 0, and smtComOrders needs po_de_stat 2. resJud and resBac set and clear is_res on a
 * delivery notice, which supAnsHdCom checks before completing it and, under WMS conditions,
 * creating a receipt.
 */
package com.renvevex.ims.common.service.sup;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoTypePrmService;
import com.renvevex.ims.common.service.wms.romanage.WmsSaveRoDataForThirdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * requestHelper, masterDaoHelper, checkHelper and messageHelper are not declared here and reach
 * every method through BaseService.
 */
public class SupUtilService extends BaseService {
    /**
     * Writes the business doc log entry after each purchase order, delivery notice and feedback
     * change.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies the per-organization parameters bsp121, bsp141, bsp151 and bsp162 that steer
     * recOrders and supAnsHdCom; the integer reads pass false as the third argument, the bsp162
     * read passes true.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Only enableWms is used, as one of the three conditions for creating a receipt in
     * supAnsHdCom.
     */
    @Autowired
    private GrantHelper grantHelper;
    /**
     * Used in two steps in supAnsHdCom: saveRoDataForSup takes the row returned by
     * checkRoDataForSup, so the check call must come first.
     */
    @Autowired
    private WmsSaveRoDataForThirdService wmsSaveRoDataForThirdService;
    /**
     * Reads the receipt-type parameter ro0002 for the receipt type named by bsp162.
     */
    @Autowired
    private WmsRoTypePrmService wmsRoTypePrmService;
    /**
     * Turns the ro0002 value into its display name for the sup.msg.0087 error text.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 获取登陆用户信息
     */
    public DataRow getUser(){
        // Looks up the logged-in user's code in bs_sup_acc; the query selects only a constant, so
        // the result signals presence, not account data. checkSupUser() treats a null result as
        // "no supplier account", checkNotSupUser treats null or empty that way.
        DataRow paramsRow = DataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        String getUserCode = "select 1 from bs_sup_acc where user_code = :user_code";
        paramsRow.clear();
        paramsRow.setString("user_code",userCode);
        return masterDaoHelper.selectOne(getUserCode,paramsRow);
    }

    /**
     * 验证是供应商用户
     */
    public void checkSupUser(){
        DataRow dataRow = getUser();
        // A null result from getUser means no bs_sup_acc row, and the call fails with sup.msg.0003
        // formatted with the user code.
        if(dataRow == null){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0003",new Object[]{requestHelper.getUser().getUserCode()}));
        }
    }

    /**
     * 验证该用户是否有该供应商权限
     * @param supCode 供应商编码
     */
    public void checkSupUser(final String supCode){
        // Asks checkHelper whether the user code and supplier code pair exists under model
        // bs_sup_acc with check_type 0; a null or empty answer raises the same sup.msg.0003 text
        // as the no-argument overload, so callers cannot tell the two failures apart by message.
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.clear();
        paramsRow.setString("user_code",requestHelper.getUser().getUserCode());
        paramsRow.setString("sup_code",supCode);
        paramsRow.setString("model_code","bs_sup_acc");
        paramsRow.setLong("check_type", 0);
        DataRow dataRow = checkHelper.checkData(paramsRow);
        if(dataRow== null ||dataRow.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0003", new Object[]{requestHelper.getUser().getUserCode()}));
        }
    }

    /**
     * 验证不是供应商用户
     */
    public void checkNotSupUser(){
        DataRow dataRow = getUser();
        // Inverse of checkSupUser(): any non-empty row means the user has a supplier account, and
        // the call fails with sup.msg.0005.
        if(dataRow != null && !dataRow.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0005",new Object[]{requestHelper.getUser().getUserCode()}));
        }
    }

    /**
     * 供应商资质认证 改成认证中
     * */
    @MasterTransactional
    public void reSupCert(DataRow row){
        // Reloads the supplier by sup_code with check_type 9 so the status test reads the stored
        // authe_state, not the caller's copy.
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","bs_sup");
        checkParams.setString("sup_code", row.getString("sup_code"));
        checkParams.setLong("check_type",9);
        DataRow bsSup = checkHelper.checkData(checkParams);

        // Only authe_state 1 may move to 2; supCert moves 2 back to 1, so the two methods toggle
        // the same column. Any other stored value, for example 0, raises checkHelper's
        // column-status message for sup_code and authe_state.
        if(1== bsSup.getInt("authe_state")){
            DataRow dataRow = new DataRowImpl();
            // The update row carries sup_code only as old_sup_code, and both old_ values come from
            // the caller's row rather than from bsSup.
            dataRow.setObject("old_sup_code",row.getObject("sup_code"));
            dataRow.setObject("old_authe_state",row.getObject("authe_state"));
            dataRow.setInt("authe_state",2);
            DataRow imsLog = new DataRowImpl();
            imsLog.setString("log_type", "m");
            // The same row object is written to bs_sup and stored as log_data, so the ims log
            // records exactly the old and new values that were written.
            imsLog.setObject("log_data", dataRow);
            imsLog.setString("doc_code", row.getString("sup_code"));
            masterDaoHelper.updateTable("bs_sup",dataRow);
            masterDaoHelper.insertImsLog(imsLog);
        }else {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row,"sup_code","authe_state"));
        }
    }

    @MasterTransactional                      /**供应商资质认证 改成已认证 */
    public void supCert(DataRow row){
        // Same flow as reSupCert with the states swapped: the stored authe_state must be 2 and
        // becomes 1, so a supplier at 1 is rejected here and has to pass through reSupCert first.
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","bs_sup");
        checkParams.setString("sup_code", row.getString("sup_code"));
        checkParams.setLong("check_type",9);
        DataRow bsSup = checkHelper.checkData(checkParams);

        if(2== bsSup.getInt("authe_state")){
            DataRow dataRow = new DataRowImpl();
            dataRow.setObject("old_sup_code",row.getObject("sup_code"));
            dataRow.setObject("old_authe_state",row.getObject("authe_state"));
            dataRow.setInt("authe_state",1);
            DataRow imsLog = new DataRowImpl();
            imsLog.setString("log_type", "m");
            imsLog.setObject("log_data", dataRow);
            imsLog.setString("doc_code", row.getString("sup_code"));
            masterDaoHelper.updateTable("bs_sup",dataRow);
            masterDaoHelper.insertImsLog(imsLog);
        }else {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row,"sup_code","authe_state"));
        }
    }
    /**供应商送货通知 单完成 */
    @MasterTransactional
    public void supAnsHdCom(DataRow row){
        // Loads the delivery notice header by org_code and asn_code; it must be audited (is_audit
        // not "n", else sup.msg.0046) and not yet completed (is_rec_cfm not "y", else
        // sup.msg.0047), so a second completion is rejected.
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","sup_asn_hd");
        checkParams.setLong("check_type",9);
        checkParams.setString("org_code",row.getString("org_code"));
        checkParams.setString("asn_code",row.getString("asn_code"));
        DataRow dataRow = checkHelper.checkData(checkParams);

        if("n".equals(dataRow.getString("is_audit"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0046",new Object[]{dataRow.getString("asn_code")}));
        }
        if("y".equals(dataRow.getString("is_rec_cfm"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0047",new Object[]{dataRow.getString("asn_code")}));
        }

        int bsp141 = bsOrgPrmService.getInt(row.getString("org_code"),"bsp141",false);
        // With org parameter bsp141 set to 1, an ASN whose stored is_res is "n" cannot be
        // completed. resJud sets is_res to "y" and resBac sets it back to "n".
        if(bsp141 == 1 && "n".equals(dataRow.getString("is_res"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0059",new Object[]{row.getString("asn_code")}));
        }

        // checkParams is reused, so it still carries org_code and asn_code from the header lookup
        // when model bs_sup and sup_code are set for the supplier lookup.
        checkParams.setString("model_code","bs_sup");
        checkParams.setLong("check_type",9);
        checkParams.setString("sup_code",row.getString("sup_code"));
        DataRow bsSup =
                checkHelper.checkData(checkParams);
        // isAudits is the sup_asn_hd update: is_rec_cfm becomes "y", the current user and server
        // time become the confirming user and date, and each prior value is kept under an old_ key
        // taken from the caller's row.
        DataRowImpl isAudits = new DataRowImpl();
        isAudits.setString("is_rec_cfm","y");
        isAudits.setObject("old_is_rec_cfm",row.getObject("is_rec_cfm"));
        isAudits.setObject("old_org_code",row.getObject("org_code"));
        isAudits.setObject("old_asn_code",row.getObject("asn_code"));
        isAudits.setString("rec_cfm_user", requestHelper.getUser().getUserCode());
        isAudits.setObject("old_rec_cfm_user",row.getObject("rec_cfm_user"));
        isAudits.setDate("rec_cfm_date", masterDaoHelper.getServerDateTime());
        isAudits.setObject("old_rec_cfm_date",row.getObject("rec_cfm_date"));
        //送货通知单完成
        boolean enableWms = grantHelper.enableWms();

        // supManage decides whether a receipt is made and how: 1, 2 or 4 qualify, 2 also turns on
        // receipt detail batches, and 1 or 4 trigger the ro0002 check. Example: supManage 3 skips
        // the receipt even with WMS enabled and bsp151 at 2.
        int supManage = bsSup.getInt("sup_manage");
        boolean gender = Arrays.asList(1,2,4).contains(supManage);
        // Read with the loaded header's org_code, which equals the caller's because the header was
        // looked up by it.
        boolean bsp151 = bsOrgPrmService.getInt(dataRow.getString("org_code"),"bsp151",false)==2;
        //wms 启用 && 供应商管理方式为 1/2/4 && bsp151 为 2 时生成收货单
        if(enableWms && gender && bsp151){
            DataRowImpl selectParams = new DataRowImpl();
            // bsp162 names the receipt type used both for the ro0002 lookup and as aro_type_code.
            String bsp162 = bsOrgPrmService.getString(row.getString("org_code"),"bsp162",true);
            selectParams.setString("create_wms_ro_comp_dt",BsUtils.convertBooleanToYN(supManage==2));//是否生入库明细批次
            // Delivery notice material lines, each joined to its purchase order line on org_code,
            // po_code and po_seq to pick up store_code, with po_seq also exposed as third_rwn; the
            // left join keeps lines without a matching order line, leaving store_code null.
            String getSupAsnMtrlDt = "select a.*,a.po_seq third_rwn,b.store_code  \n" +
                    "from sup_asn_mtrl_dt a\n" +
                    "left join sup_po_mtrl_dt b on b.org_code =a.org_code and b.po_code =a.po_code and b.seq =a.po_seq \n" +
                    "where a.org_code =:org_code and a.asn_code =:asn_code ";
            // One row per LPN and its registered material attributes. seq is the lowest material
            // line seq on this notice whose material matches any material registered on that LPN,
            // sub_seq numbers the grouped rows 1, 2, 3 and so on, and box_code is exposed as
            // ext_lpn.
            String getSupAsnLpn =
                    "select \n" +
                            "max((select min(y.seq) from sup_lpn_reg x \n" +
                            "inner join sup_asn_mtrl_dt y on a.org_code=y.org_code and a.asn_code=y.asn_code and x.mtrl_code=y.mtrl_code\n" +
                            "where a.org_code=x.org_code and a.lpn=x.lpn)) seq,\n" +
                            "row_number() over(order by max(1) desc) as sub_seq,\n" +
                            "a.lpn,b.mtrl_code,b.lpn_qty,a.box_code ext_lpn,b.po_code,b.sup_code,b.sup_mtrl_code,\n" +
                            "b.cust_code,b.cust_mtrl_code,b.mf_code,b.mf_mtrl_code,b.mf_date,b.dc,b.lotno,b.sku_code,b.country_code \n" +
                            "from sup_asn_lpn a \n" +
                            "inner join sup_lpn_reg b on a.org_code=b.org_code and a.lpn=b.lpn\n" +
                            "where a.asn_code=:asn_code and a.org_code=:org_code \n" +
                            "group by a.lpn,b.mtrl_code,b.lpn_qty,a.box_code,b.po_code,b.sup_code,b.sup_mtrl_code,\n" +
                            "b.cust_code,b.cust_mtrl_code,b.mf_code,b.mf_mtrl_code,b.mf_date,b.dc,b.lotno,b.sku_code,b.country_code ";
            // Both queries bind org_code and asn_code from the caller's row, not from the loaded
            // header.
            DataTable supAsnLpn = masterDaoHelper.select(getSupAsnLpn,row);
            selectParams.setObject("ds_ro_lpn_dt",supAsnLpn); //wms LPN 明细
            if(Arrays.asList(1,4).contains(supManage)){ //收货单类型参数 ro0002 为 2 时不允许生成收货单
                // This check runs before the material lines are read, and supManage 2 skips it.
                int ro0002 = wmsRoTypePrmService.getInt(row.getString("org_code"),bsp162,"ro0002",true);
                if(2 ==ro0002){
                   throw new BusinessException(messageHelper.getAsFormat("sup.msg.0087",new Object[]{bsp162,columnMapHelper.getColumnValueName("ro0002",ro0002)}));
                }
            }
            DataTable supAsnMtrlDt= masterDaoHelper.select(getSupAsnMtrlDt,row); //获取供应商送货物料明细信息
            selectParams.setString("aorg_code",row.getString("org_code"));
            selectParams.setString("aro_type_code",bsp162);  //收货单类型
            selectParams.setString("asup_code",row.getString("sup_code"));
            selectParams.setString("aasn",row.getString("asn_code"));
            selectParams.setInt("arosrc_type",2);
            selectParams.setObject("ds_ro_mtrl_dt",supAsnMtrlDt); //明细数据
            // The checked result feeds saveRoDataForSup; if either call throws, the exception
            // leaves this method before sup_asn_hd is updated or logged.
            DataRow checkRoParams = wmsSaveRoDataForThirdService.checkRoDataForSup(selectParams);
            DataRow dataForRo = wmsSaveRoDataForThirdService.saveRoDataForSup(checkRoParams);
            // The new receipt code joins the same isAudits update, with the header's prior ro_code
            // kept as old_ro_code; when the WMS conditions fail, ro_code is not part of the update
            // at all.
            isAudits.setObject("old_ro_code",dataRow.getObject("ro_code"));
            isAudits.setString("ro_code",dataForRo.getString("ro_code"));
        }

        // doc_src_type 7 and event EVT_SUP000007 tag the doc log entry; isAudits is copied under
        // sup_asn_hd and also used as ims log_data, so both logs include ro_code when a receipt
        // was made.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code",row.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_SUP000007");
        bsLogDto.getBody().setString("doc_code",row.getString("asn_code"));
        bsLogDto.getBody().setInt("doc_src_type",7);
        bsLogDto.add("sup_asn_hd").addAll(isAudits);
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type", "m");
        logRow.setString("doc_code", row.getString("asn_code"));
        logRow.setObject("log_data", isAudits);
        // The header update runs before both logs are written.
        masterDaoHelper.updateTable("sup_asn_hd",isAudits);
        bsService.insertBsDocLog(bsLogDto);
        masterDaoHelper.insertImsLog(logRow);
    }


    /** 确认订单 */
    @MasterTransactional
    public void recOrders(DataRow dataRow) {
        // Loads the order header by org_code and po_code with check_type 1.
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","sup_po_hd");
        checkParams.setString("org_code",dataRow.getString("org_code"));
        checkParams.setString("po_code",dataRow.getString("po_code"));
        checkParams.setLong("check_type",1);
        DataRow supPoHd = checkHelper.checkData(checkParams);
        DataRow paramsRow = DataRowImpl.create();
        int bsp121 = -1;
        // bsp121 picks which target state the confirmation writes below.
        bsp121 = bsOrgPrmService.getInt(dataRow.getString("org_code"),"bsp121",false);
        // Proceeds only when sup_po_stat is neither 1 nor 3, the two states this method produces;
        // for example 0 passes, while 1 or 3 raise the column-status message built from the
        // caller's row. Inside, a revoked order (is_revoke "y") fails with sup.msg.0011.
        if (1 !=supPoHd.getInt("sup_po_stat") && 3 !=supPoHd.getInt("sup_po_stat")) {
            if ("y".equals(supPoHd.getString("is_revoke"))) {
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0011",new Object[]{supPoHd.getString("po_code")}));
            }
            paramsRow.clear();
            // paramsRow carries bsp121 and the current sup_po_stat into the update; bsp121 is
            // removed after updateTable in both branches, so neither log contains it.
            paramsRow.setInt("sup_po_stat",supPoHd.getInt("sup_po_stat"));
            paramsRow.setInt("bsp121",bsp121);
            paramsRow.setString("org_code",supPoHd.getString("org_code"));
            paramsRow.setString("po_code",supPoHd.getString("po_code"));
            paramsRow.setString("po_re_msg",supPoHd.getString("po_re_msg"));
            //bsp121 不为 -1 且不为 2 时,确认后直接转为已发货状态
            if( bsp121!=-1 && bsp121 !=2){
                // With bsp121 at, for example, 1, the order skips state 1: sup_po_stat goes to 3
                // and po_de_stat to 1 in one update, the same values conOrders writes, and
                // po_re_msg is cleared.
                paramsRow.setString("old_global_id",supPoHd.getString("global_id"));
                paramsRow.setString("old_org_code",supPoHd.getString("org_code"));
                paramsRow.setString("old_po_code",supPoHd.getString("po_code"));
                paramsRow.setString("old_po_re_msg",supPoHd.getString("po_re_msg"));
                paramsRow.setString("po_re_msg","");
                paramsRow.setInt("old_sup_po_stat",supPoHd.getInt("sup_po_stat"));
                paramsRow.setInt("sup_po_stat",3);
                paramsRow.setInt("old_po_de_stat",supPoHd.getInt("po_de_stat"));
                paramsRow.setInt("po_de_stat",1);
                masterDaoHelper.updateTable("sup_po_hd",paramsRow);
                paramsRow.remove("bsp121");
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code",supPoHd.getString("org_code"));
                bsLogDto.getBody().setString("evt_code","EVT_SUP000003");
                bsLogDto.getBody().setString("doc_code",supPoHd.getString("po_code"));
                bsLogDto.getBody().setInt("doc_src_type",6);
                // The doc log entry returned by addAll then has sup_po_stat and po_de_stat both
                // set to 1, with their old_ values taken from the loaded header, under event
                // EVT_SUP000003.
                DataRow otherRow = bsLogDto.add("sup_po_hd").addAll(paramsRow);
                otherRow.setInt("old_sup_po_stat",supPoHd.getInt("sup_po_stat"));
                otherRow.setInt("sup_po_stat",1);
                otherRow.setInt("old_po_de_stat",supPoHd.getInt("po_de_stat"));
                otherRow.setInt("po_de_stat",1);
                bsService.insertBsDocLog(bsLogDto);
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "m");
                logRow.setString("doc_code", paramsRow.getString("po_code"));
                logRow.setObject("log_data", paramsRow);
                masterDaoHelper.insertImsLog(logRow);
            }else{
                // With bsp121 at -1 or 2 the order only moves to sup_po_stat 1 with po_re_msg
                // cleared and po_de_stat left unchanged, so conOrders is then needed to reach 3;
                // the doc log uses EVT_SUP000001.
                paramsRow.setString("old_global_id",supPoHd.getString("global_id"));
                paramsRow.setString("old_org_code",supPoHd.getString("org_code"));
                paramsRow.setString("old_po_code",supPoHd.getString("po_code"));
                paramsRow.setString("old_po_re_msg",supPoHd.getString("po_re_msg"));
                paramsRow.setString("po_re_msg","");
                paramsRow.setInt("old_sup_po_stat",supPoHd.getInt("sup_po_stat"));
                paramsRow.setInt("sup_po_stat", 1);
                masterDaoHelper.updateTable("sup_po_hd",paramsRow);
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code",supPoHd.getString("org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_SUP000001");
                bsLogDto.getBody().setString("doc_code", supPoHd.getString("po_code"));
                bsLogDto.getBody().setInt("doc_src_type",6);
                paramsRow.remove("bsp121");
                bsLogDto.add("sup_po_hd").addAll(paramsRow);
                bsService.insertBsDocLog(bsLogDto);
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "m");
                logRow.setString("doc_code", supPoHd.getString("po_code"));
                logRow.setObject("log_data", paramsRow);
                masterDaoHelper.insertImsLog(logRow);
            }
        }else {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "po_code", "sup_po_stat"));
        }
    }

    /** 确认发货*/
    @MasterTransactional
    public void conOrders(DataRow row){
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","sup_po_hd");
        checkParams.setString("org_code",row.getString("org_code"));
        checkParams.setString("po_code",row.getString("po_code"));
        checkParams.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(checkParams);
        DataRow paramsRow = DataRowImpl.create();

        // Requires sup_po_stat 1, the state recOrders leaves when bsp121 is -1 or 2, and a
        // non-revoked order; anything else is rejected before any write.
        if(1 != dataRow.getInt("sup_po_stat")){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"po_code","sup_po_stat"));
        }
        if("y".equals(dataRow.getString("is_revoke"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0011",new Object[]{dataRow.getString("po_code")}));
        }

        paramsRow.clear();
        paramsRow.setString("org_code",dataRow.getString("org_code"));
        paramsRow.setString("po_code",dataRow.getString("po_code"));
        paramsRow.setString("old_org_code",dataRow.getString("org_code"));
        paramsRow.setString("old_po_code",dataRow.getString("po_code"));
        paramsRow.setInt("old_sup_po_stat",dataRow.getInt("sup_po_stat"));
        // Moves to sup_po_stat 3 and po_de_stat 1, with both prior values kept under old_ keys;
        // org_code and po_code appear both plain and as old_ keys.
        paramsRow.setInt("sup_po_stat",3);
        paramsRow.setInt("po_de_stat",1);
        paramsRow.setInt("old_po_de_stat",dataRow.getInt("po_de_stat"));
        masterDaoHelper.updateTable("sup_po_hd",paramsRow);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", paramsRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_SUP000003");
        bsLogDto.getBody().setString("doc_code", paramsRow.getString("po_code"));
        bsLogDto.getBody().setInt("doc_src_type",6);
        // doc_src_type 6 and EVT_SUP000003 match the shipping branch of recOrders, so both paths
        // to state 3 log the same event.
        bsLogDto.add("sup_po_hd").addAll(paramsRow);
        bsService.insertBsDocLog(bsLogDto);
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type","m");
        logRow.setString("doc_code",paramsRow.getString("po_code"));
        logRow.setObject("log_data",paramsRow);
        masterDaoHelper.insertImsLog(logRow);
    }

    /**供应商撤销采购单*/
    @MasterTransactional
    public void revOrders(DataRow row){
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","sup_po_hd");
        checkParams.setString("org_code",row.getString("org_code"));
        checkParams.setString("po_code",row.getString("po_code"));
        checkParams.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(checkParams);
        DataRow paramsRow = DataRowImpl.create();

        // Revocation is allowed only while po_de_stat is 0, so it is refused once recOrders or
        // conOrders has set po_de_stat to 1; a second revoke is refused with sup.msg.0011.
        if(0 != dataRow.getInt("po_de_stat")){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"po_code","po_de_stat"));
        }
        if("y".equals(dataRow.getString("is_revoke"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0011",new Object[]{dataRow.getString("po_code")}));
        }
        paramsRow.clear();
        paramsRow.setString("org_code",dataRow.getString("org_code"));
        paramsRow.setString("po_code",dataRow.getString("po_code"));
        paramsRow.setString("old_org_code",dataRow.getString("org_code"));
        paramsRow.setString("old_po_code",dataRow.getString("po_code"));
        paramsRow.setString("old_is_revoke",dataRow.getString("is_revoke"));
        // Only is_revoke changes, to "y"; sup_po_stat stays as it is, and recOrders, conOrders and
        // smtComOrders all reject the order from then on.
        paramsRow.setString("is_revoke","y");
        masterDaoHelper.updateTable("sup_po_hd",paramsRow);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", paramsRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_SUP000004");
        bsLogDto.getBody().setString("doc_code", paramsRow.getString("po_code"));
        bsLogDto.getBody().setInt("doc_src_type",6);
        bsLogDto.add("sup_po_hd").addAll(paramsRow);
        bsService.insertBsDocLog(bsLogDto);
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type","m");
        logRow.setString("doc_code",paramsRow.getString("po_code"));
        logRow.setObject("log_data",paramsRow);
        masterDaoHelper.insertImsLog(logRow);
    }

    /**完成送货明细*/
    @MasterTransactional
    public void smtComOrders(DataRow row){
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","sup_po_hd");
        checkParams.setString("org_code",row.getString("org_code"));
        checkParams.setString("po_code",row.getString("po_code"));
        checkParams.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(checkParams);
        DataRow paramsRow = DataRowImpl.create();

        // Requires po_de_stat 2, a value none of the methods here writes, and a non-revoked order,
        // then sets po_de_stat to 3.
        if(2 != dataRow.getInt("po_de_stat")){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"po_code","po_de_stat"));
        }
        if("y".equals(dataRow.getString("is_revoke"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0011",new Object[]{dataRow.getString("po_code")}));
        }

        paramsRow.clear();
        paramsRow.setString("org_code",dataRow.getString("org_code"));
        paramsRow.setString("po_code",dataRow.getString("po_code"));
        paramsRow.setString("old_org_code",dataRow.getString("org_code"));
        paramsRow.setString("old_po_code",dataRow.getString("po_code"));
        paramsRow.setObject("old_po_de_stat",dataRow.getObject("po_de_stat"));
        paramsRow.setObject("po_de_stat",3);
        masterDaoHelper.updateTable("sup_po_hd",paramsRow);

        // Of the selected columns only seq, m_qty and ro_qty are used below; the query binds
        // org_code and po_code from the loaded header.
        String getSql = "select global_id,org_code,po_code,seq,mtrl_code,sup_mtrl_code,\n" +
                "store_code,m_qty,ro_qty,po_back_qty,req_date,price,currency_code,\n" +
                "tatol_price,tax_rate,tatol_price_tax,is_outs,dlv_date1,dlv_qty1,\n" +
                "dlv_date2,dlv_qty2,dlv_date3,dlv_qty3,remark \n" +
                "from sup_po_mtrl_dt\n" +
                "where org_code =:org_code and po_code =:po_code ";
        DataTable supPoMtrlDt = masterDaoHelper.select(getSql,dataRow);
        // Each order line gets m_qty replaced by its ro_qty, keyed by org_code, po_code and seq
        // with old_ copies; for example m_qty 100 with ro_qty 80 becomes 80.
        for(DataRow rows:supPoMtrlDt.getRows()){
            // paramsRow is cleared and reused for each line, so after the loop it holds the last
            // line's update; with no lines it still holds the header update from above.
            paramsRow.clear();
            paramsRow.setObject("org_code",dataRow.getObject("org_code"));
            paramsRow.setObject("po_code",dataRow.getObject("po_code"));
            paramsRow.setObject("seq",rows.getObject("seq"));
            paramsRow.setString("old_org_code",paramsRow.getString("org_code"));
            paramsRow.setString("old_po_code",paramsRow.getString("po_code"));
            paramsRow.setObject("old_seq",rows.getObject("seq"));
            paramsRow.setObject("old_m_qty",rows.getObject("m_qty"));
            paramsRow.setObject("m_qty",rows.getNumeric("ro_qty"));
            masterDaoHelper.updateTable("sup_po_mtrl_dt",paramsRow);
        }
        // The doc and ims logs are built from that reused paramsRow, so they record the last
        // line's m_qty change, or the header change when there are no lines, under sup_po_hd with
        // EVT_SUP000010.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", paramsRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_SUP000010");
        bsLogDto.getBody().setString("doc_code", paramsRow.getString("po_code"));
        bsLogDto.getBody().setInt("doc_src_type",6);
        bsLogDto.add("sup_po_hd").addAll(paramsRow);
        bsService.insertBsDocLog(bsLogDto);
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type","m");
        logRow.setString("doc_code",paramsRow.getString("po_code"));
        logRow.setObject("log_data",paramsRow);
        masterDaoHelper.insertImsLog(logRow);

    }

    /**送货差异反馈单判断 */
    @MasterTransactional
    public void resJud(DataRow row){
        // Loads the feedback header by org_code and res_code, then the delivery notice it points
        // to through its asn_code.
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code","sup_res_hd");
        checkParams.setString("org_code",row.getString("org_code"));
        checkParams.setString("res_code",row.getString("res_code"));
        checkParams.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(checkParams);
        // Looks for another feedback on the same notice; it binds org_code, asn_code and res_code
        // from the loaded feedback and excludes the feedback itself.
        String getSupResHd = "select res_code from sup_res_hd where org_code=:org_code and asn_code=:asn_code and res_code<>:res_code";

        DataRow paramsRow = DataRowImpl.create();
        paramsRow.clear();
        paramsRow.setString("org_code",dataRow.getString("org_code"));
        paramsRow.setString("asn_code",dataRow.getString("asn_code"));
        paramsRow.setString("model_code","sup_asn_hd");
        paramsRow.setLong("check_type",1);
        DataRow supSsnHd = checkHelper.checkData(paramsRow);

        // The notice must be audited and not completed, the same two checks supAnsHdCom makes, so
        // feedback cannot be judged on a completed notice.
        if("n".equals(supSsnHd.getString("is_audit"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0046",new Object[]{dataRow.getString("asn_code")}));
        }
        if("y".equals(supSsnHd.getString("is_rec_cfm"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0047",new Object[]{dataRow.getString("asn_code")}));
        }
        DataRow supResHd = masterDaoHelper.selectOne(getSupResHd,dataRow);
        // Any other feedback on the notice blocks this one with sup.msg.0048 naming the notice and
        // the other res_code, so judging requires this to be the notice's only feedback.
        if(supResHd != null && !supResHd.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0048",new Object[]{dataRow.getString("asn_code"),supResHd.getString("res_code")}));
        }

        // Marks the feedback audited by the current user at server time, keeping the prior values
        // under old_ keys.
        DataRowImpl isAudits = new DataRowImpl();
        isAudits.setString("is_audit","y");
        isAudits.setString("old_is_audit",dataRow.getString("is_audit"));
        isAudits.setString("org_code",dataRow.getString("org_code"));
        isAudits.setString("old_org_code",dataRow.getString("org_code"));
        isAudits.setString("res_code",dataRow.getString("res_code"));
        isAudits.setString("old_res_code",dataRow.getString("res_code"));
        isAudits.setString("audit_user",requestHelper.getUser().getUserCode());
        isAudits.setString("old_audit_user",dataRow.getString("audit_user"));
        isAudits.setDate("audit_date",masterDaoHelper.getServerDateTime());
        isAudits.setDate("old_audit_date",dataRow.getDate("audit_date"));

        // Sets is_res to "y" on the notice, which lets supAnsHdCom complete it when bsp141 is 1;
        // old_is_res comes from the loaded notice.
        DataRowImpl isRes = new DataRowImpl();
        isRes.setString("is_res","y");
        isRes.setString("old_is_res",supSsnHd.getString("is_res"));
        isRes.setString("org_code",dataRow.getString("org_code"));
        isRes.setString("old_org_code",dataRow.getString("org_code"));
        isRes.setString("asn_code",dataRow.getString("asn_code"));
        isRes.setString("old_asn_code",dataRow.getString("asn_code"));

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_SUP000008");
        bsLogDto.getBody().setString("doc_code", dataRow.getString("res_code"));
        bsLogDto.getBody().setInt("doc_src_type",8);
        // Only the feedback change is logged (EVT_SUP000008, doc_src_type 8); the notice update in
        // isRes goes into neither log.
        bsLogDto.add("sup_res_hd").addAll(isAudits);
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type","m");
        logRow.setString("doc_code",dataRow.getString("res_code"));
        logRow.setObject("log_data",isAudits);
        // Both tables are updated before the logs are written.
        masterDaoHelper.updateTable("sup_res_hd",isAudits);
        masterDaoHelper.updateTable("sup_asn_hd",isRes);
        bsService.insertBsDocLog(bsLogDto);
        masterDaoHelper.insertImsLog(logRow);

    }

    /**送货差异反馈单反审 */
    @MasterTransactional
    public void resBac(DataRow row){
        // Reverses resJud: the feedback must currently be audited, since is_audit "n" fails with
        // sup.msg.0049.
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code",row.getString("org_code"));
        paramsRow.setString("res_code",row.getString("res_code"));
        paramsRow.setString("model_code","sup_res_hd");
        paramsRow.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(paramsRow);
        if("n".equals(dataRow.getString("is_audit"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0049",new Object[]{dataRow.getString("res_code")}));
        }
        //送货通知单是否完成
        paramsRow.clear();
        // The notice must not be completed; once supAnsHdCom has set is_rec_cfm to "y" the
        // feedback can no longer be reversed.
        paramsRow.setString("org_code",dataRow.getString("org_code"));
        paramsRow.setString("asn_code",dataRow.getString("asn_code"));
        paramsRow.setString("model_code","sup_asn_hd");
        paramsRow.setLong("check_type",1);
        DataRow supSsnHd = checkHelper.checkData(paramsRow);
        if("y".equals(supSsnHd.getString("is_rec_cfm"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0047",new Object[]{supSsnHd.getString("asn_code")}));
        }

        // Resets is_audit to "n" and nulls audit_user and audit_date, keeping the prior values
        // under old_ keys.
        DataRowImpl isAudits = new DataRowImpl();
        isAudits.setString("is_audit","n");
        isAudits.setString("old_is_audit",dataRow.getString("is_audit"));
        isAudits.setString("org_code",dataRow.getString("org_code"));
        isAudits.setString("old_org_code",dataRow.getString("org_code"));
        isAudits.setString("res_code",dataRow.getString("res_code"));
        isAudits.setString("old_res_code",dataRow.getString("res_code"));
        isAudits.setString("audit_user",null);
        isAudits.setString("old_audit_user",dataRow.getString("audit_user"));
        isAudits.setDate("audit_date",null);
        isAudits.setDate("old_audit_date",dataRow.getDate("audit_date"));

        // Sets is_res back to "n", so with bsp141 at 1 the notice cannot be completed until resJud
        // runs again.
        DataRowImpl isRes = new DataRowImpl();
        isRes.setString("is_res","n");
        isRes.setString("old_is_res",supSsnHd.getString("is_res"));
        isRes.setString("org_code",dataRow.getString("org_code"));
        isRes.setString("old_org_code",dataRow.getString("org_code"));
        isRes.setString("asn_code",dataRow.getString("asn_code"));
        isRes.setString("old_asn_code",dataRow.getString("asn_code"));

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_SUP000009");
        bsLogDto.getBody().setString("doc_code", dataRow.getString("res_code"));
        bsLogDto.getBody().setInt("doc_src_type",8);
        // Logged as EVT_SUP000009 under the feedback; as in resJud, the notice change goes into
        // neither log.
        bsLogDto.add("sup_res_hd").addAll(isAudits);
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type","m");
        logRow.setString("doc_code",dataRow.getString("res_code"));
        logRow.setObject("log_data",isAudits);
        masterDaoHelper.updateTable("sup_res_hd",isAudits);
        masterDaoHelper.updateTable("sup_asn_hd",isRes);
        bsService.insertBsDocLog(bsLogDto);
        masterDaoHelper.insertImsLog(logRow);

    }
}
