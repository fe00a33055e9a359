/*
 * Runs a step-by-step flow that mounts a scanned LPN of material onto a PCB machine. The caller
 * passes one shared params DataRow through the steps. The organization check comes first, then the
 * machine check, which adds dev_name. The scan step resolves the real LPN and adds lpn_id,
 * mtrl_code and the material fields. pcbSaveMtrlTop reads those values, so it expects the scan
 * step to have run first. In one master transaction it may auto-receive the LPN, inserts a
 * pcb_dev_lpn row, moves the receive record to state 3 and writes an EVT_PCB00008 log.
 */
package com.renvevex.ims.common.service.pcb.onlinemtrlmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class PcbMtrlDevLpnService extends BaseService {

    @Autowired
    private  BsLpnStockService bsLpnStockService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsMnOtherByLpnService wmsMnOtherByLpnService;
    @Autowired
    private PcbMtrlReceiveService pcbMtrlReceiveService;

    /**
     * Validates org_code against ims_org with check mode 3L and does not change params.
     */
    public void checkStepOrgCode(DataRow params){
        checkHelper.checkData("ims_org",params,3L);
    }

    /**
     * Strips the code prefixes from org_code and dev_code before any lookup, because the bs_dev
     * and bs_dev_pcb queries match on the stripped values.
     */
    public void checkStepDevCode(DataRow params){
        // 机台编码
        // 去掉参数中前缀
        BsUtils.removeColumnCodePrefixA(params, "org_code", "dev_code");
        // 1. 检查机台基础数据
        DataRow devData = checkHelper.checkData("bs_dev", params, 3L);
        // Only machines whose dev_stat is 1 or 2 pass this check.
        checkHelper.checkStat(devData, "dev_code", "dev_stat", 1,2);
        DataRow devCheckData = new DataRowImpl();
        devCheckData.setString("auser_code", requestHelper.getUser().getUserCode());
        devCheckData.setString("aorg_code", params.getString("org_code"));
        devCheckData.setString("adev_code", params.getString("dev_code"));
        // The machine also needs a bs_dev_pcb row, which carries the is_hold flag checked next.
        String devSql = "select is_hold from bs_dev_pcb where org_code=:org_code and dev_code=:dev_code ";
        DataRow bsDevPcb = this.masterDaoHelper.selectOne(devSql,params);
        // A missing PCB machine row is reported with the org and machine values through messages
        // bs.msg.0643 and pcb.msg.0210.
        if (bsDevPcb == null) {
            String msg = this.checkHelper.getColumnNameAndValue(params, "org_code", "dev_code");
            String message = this.messageHelper.getAsFormat("bs.msg.0643", msg, this.messageHelper.get("pcb.msg.0210"));
            throw new BusinessException(message);
        }
        // 4.2 检查IMS-PCB-机台参数 挂起标识参数
        if (bsDevPcb.getString("is_hold").equals("y")) {
            // 错误：机台已挂起，不能挂载物料。
            throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0243", params.getString("org_code"), params.getString("dev_code")));
        }

        // Stores dev_name back into params so it travels with the rest of the flow.
        params.setString("dev_name",devData.getString("dev_name"));
    }

    /**
     * 扫描LPN标签码，获取LPN,并记录流程上下文
     * @param params
     */
    public void checkStepScanLpn(DataRow params){
        // 扫描LPN标签码
        BsUtils.removeColumnCodePrefixA(params, "org_code",  "dev_code", "lpn", "pmn_code");

        // 2. 参数校验
        checkHelper.checkParams(params, "lpn", 3L);
        // This value is still the raw scanned label, not the LPN itself.
        String lpnQrcode = params.getString("lpn");// LPN条码
        String orgCode = params.getString("org_code");// 机构编码
        // 3. 获取LPN码
        DataRow strategyDataRow = DataRowImpl.create();// bs_lpn
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // The org and label code are turned into the actual LPN through the QR-code service.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        // Overwrites the scanned label in params with the resolved LPN, so pcbSaveMtrlTop and the
        // receive queries work on the LPN rather than the label.
        params.setString("lpn", lpn);


        //检查bs_lpn_stock基础信息
        DataRow lpnStockCheckDataRow = DataRowImpl.create();// bs_lpn_stock
        lpnStockCheckDataRow.setString("lpn", lpn);
        lpnStockCheckDataRow.setString("org_code", orgCode);
        // auser_ctl_item and check_type are passed unchanged to the stock attribute check and
        // select which checks it runs.
        lpnStockCheckDataRow.setObject("auser_ctl_item", 2);
        lpnStockCheckDataRow.setLong("check_type", 274877912065L);
        // 2. bs_lpn_stock库存数据校验
        DataRow dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

        // 检查bs_mtrl物料基础数据
        DataRow mtrlData = checkHelper.checkData("bs_mtrl", dataRow, 9L);
        // The mtrl_code and org_code come from the stock row checked above, so the PCB material
        // lookup uses the LPN's own material.
        String mtrlSql = "select mtrl_code, pcb_mtrl_type from bs_mtrl_pcb where org_code =:org_code and mtrl_code =:mtrl_code";
        DataRow mtrlPcb = masterDaoHelper.selectOne(mtrlSql,mtrlData);
        // A material without a bs_mtrl_pcb row is rejected with the same message pattern as a
        // machine without a PCB row.
        if (mtrlPcb == null) {
            String msg = this.checkHelper.getColumnNameAndValue(dataRow, "org_code", "mtrl_code");
            String message = this.messageHelper.getAsFormat("bs.msg.0643", msg, this.messageHelper.get("pcb.msg.0210"));
            throw new BusinessException(message);
        }
        // 5.2. 检查PCB物料类型，不允许为4、6、13
        checkHelper.checkStatNot(mtrlPcb, "mtrl_code", "pcb_mtrl_type", 4, 6,13);

        //检查 pcb_mtrl_receive 物料接收
        String reSql = "select re_lpn_stat, lpn from pcb_mtrl_receive where re_lpn_stat in (0,2,3,4) and org_code =:org_code and lpn_id =:lpn_id";
        // Looks up the receive record by lpn_id, considering only states 0, 2, 3 and 4; records in
        // any other state count as not received.
        DataRow reData = masterDaoHelper.selectOne(reSql,dataRow);

        // When a record exists, states 2, 3 and 4 are refused, so only state 0 (received, not
        // mounted) passes. An LPN this flow has already mounted is in state 3 and cannot be
        // mounted twice.
        if(reData != null){
            // 7.1. 检查LPN接收状态，不允许为2、3、4
            checkHelper.checkStatNot(reData, "lpn", "re_lpn_stat", 2, 3,4);
        }else{
            // 查参数 pcbp0001
            int pcbp0001 = bsOrgPrmService.getInt(orgCode, "pcbp0001", false);
            // With no receive record, org parameter pcbp0001 decides the outcome. A value of 1
            // blocks mounting here; other values pass. For example, pcbp0001 = 2 lets the scan
            // through, and pcbSaveMtrlTop then auto-receives the LPN.
            if (pcbp0001  == 1) {
                // 未接收且参数为1时不允许挂载
                throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0238",
                        orgCode,
                        this.messageHelper.get("pcb.msg.0239"),
                        this.messageHelper.get("pcbp0001." + pcbp0001)
                ));
            }
        }
        // Copies the stock and material values into params; pcbSaveMtrlTop requires lpn_id and
        // mtrl_code.
        params.setString("lpn_id", dataRow.getString("lpn_id"));
        params.setString("mtrl_code", dataRow.getString("mtrl_code"));
        params.setString("mtrl_name", mtrlData.getString("mtrl_name"));
        params.setString("mtrl_desc", mtrlData.getString("mtrl_desc"));
        params.setObject("mf_date", dataRow.getObject("mf_date"));
        params.setObject("exp_date", dataRow.getObject("exp_date"));
    }


    /**
     * 挂载物料
     * @param params
     */
    public void pcbSaveMtrlTop(DataRow params){
        // These keys are normally filled by the earlier steps; lpn must already be the resolved
        // LPN, not the label.
        checkHelper.checkParams(params, new String[]{
                "org_code","lpn","dev_code","mtrl_code","lpn_id",
        }, 3L);
        // 1. 检查是否接收
        String reSql = "select 1 from pcb_mtrl_receive where org_code =:org_code and lpn =:lpn and re_lpn_stat = 0";
        // pcbp0001 is read once here and is also used later to build the not-received error
        // message.
        int pcbp0001 = bsOrgPrmService.getInt(params.getString("org_code"), "pcbp0001", false);
        // Builds an "a"-prefixed copy of the flow values in the form the receive service methods
        // take.
        DataRow aParam = BsUtils.addColumnCodePrefixA(params,
                new String[]{
                        "org_code",
                        "lpn",
                        "pmn_code",
                        "mtrl_code",
                        "dev_code",
                        "lpn_id",
                        "mtrl_name",
                        "mtrl_desc",
                        "mf_date",
                        "exp_date",
                });
        // Auto-receive runs only when no state-0 receive record exists and pcbp0001 is 2. For
        // example, with pcbp0001 = 1 and no record, auto_receive is "n" and the select inside the
        // transaction finds nothing and throws pcb.msg.0238.
        if(!masterDaoHelper.hasData(reSql,params) && pcbp0001 == 2){
            // 3. 不存在数据 且 存储机构是否自动接收参数检查结果为“2”则执行自动接收
            aParam.setInt("atype", 2);
            // The receive check runs with atype 2 before the transaction starts. Its returned
            // stock row is handed to the save call as abs_lpn_stock.
            DataRow lpnRow = pcbMtrlReceiveService.pcbCheckMtrlReceive(aParam);
            // auto_receive is stored in params, and the transaction body below reads it back from
            // there.
            params.setString("auto_receive", "y");
            aParam.setObject("abs_lpn_stock",lpnRow);
        }else{
            params.setString("auto_receive", "n");
        }

        // The auto-receive, the mount insert, the receive update and the log all run in one master
        // transaction.
        checkHelper.doMasterTransactionWrapper(()->{
            // 参数传自动接收:y 自动接收物料
            if(params.getString("auto_receive").equals("y")){
                // The auto-receive save is tagged with source type 1002; the pmn_code it returns
                // is passed back to the caller in params.
                aParam.setInt("aopt_src_type", 1002);
                String pmnCode = pcbMtrlReceiveService.pcbSaveMtrlReceive(aParam);
                params.setObject("pmn_code", pmnCode);
            }

            // Re-reads the state-0 receive record after any auto-receive, so a record created just
            // above is found here.
            String revSql = "select re_lpn_stat, top_by, top_date, mtrl_receive_id, lpn_qty from pcb_mtrl_receive where org_code =:org_code and lpn =:lpn and re_lpn_stat = 0";
            DataRow revData = masterDaoHelper.selectOne(revSql, params);
            // Reaching this point without a state-0 record means the LPN is neither received nor
            // auto-received.
            if (revData == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0238",
                        params.getString("org_code"),
                        this.messageHelper.get("pcb.msg.0239"),
                        this.messageHelper.get("pcbp0001." + pcbp0001)
                ));
            }
            // 6. 更新挂载信息
            Date curDate = masterDaoHelper.getServerDateTime();
            // The same user and server time are written to the mount row, the receive update and
            // the log, so all three agree.
            String userCode = requestHelper.getUser().getUserCode();

            // The new mount row starts with top_lpn_stat 0, gets a fresh dev_lpn_id and links to
            // the receive record by mtrl_receive_id.
            DataRow devLpn = new DataRowImpl();
            devLpn.setObject("org_code",params.getObject("org_code"));
            devLpn.setObject("dev_code",params.getObject("dev_code"));
            devLpn.setObject("lpn",params.getObject("lpn"));
            devLpn.setObject("lpn_id",params.getObject("lpn_id"));
            devLpn.setObject("mtrl_code",params.getObject("mtrl_code"));
            devLpn.setObject("mtrl_receive_id",revData.getObject("mtrl_receive_id"));
            devLpn.setObject("top_lpn_stat",0 );
            devLpn.setObject("top_by",userCode);
            devLpn.setObject("top_date", curDate);
            devLpn.setObject("dev_lpn_id", uuidHelper.next());
            masterDaoHelper.insertTable("pcb_dev_lpn", devLpn);

            // PCB-物料接收
            DataRow updateRow = new DataRowImpl();
            // Moves the receive record to state 3. The old_ fields carry the values read at the
            // re-read, including mtrl_receive_id, for the DAO update. From then on the scan step
            // refuses this LPN.
            updateRow.setObject("re_lpn_stat", 3);
            updateRow.setObject("top_by", userCode);
            updateRow.setObject("top_date", curDate);
            updateRow.setObject("old_re_lpn_stat", revData.getObject("re_lpn_stat"));
            updateRow.setObject("old_top_by", revData.getObject("top_by"));
            updateRow.setObject("old_top_date", revData.getObject("top_date"));
            updateRow.setObject("old_mtrl_receive_id", revData.getObject("mtrl_receive_id"));
            masterDaoHelper.updateTable("pcb_mtrl_receive", updateRow);

            //写日志
            BsLogDto bsLogDto = new BsLogDto();
            // Quantity before and after are both the receive quantity, because mounting does not
            // change the amount on the LPN.
            bsLogDto.getBody().setString("org_code", params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_PCB00008");
            bsLogDto.getBody().setDate("evt_ate", curDate);
            bsLogDto.getBody().setString("evt_by", userCode);
            bsLogDto.getBody().setString("lpn_id", params.getString("lpn_id"));
            bsLogDto.getBody().setString("lpn", params.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", params.getString("mtrl_code"));
            bsLogDto.getBody().setNumeric("lpn_qty", revData.getNumeric("lpn_qty"));
            bsLogDto.getBody().setNumeric("lpn_qty_bf", revData.getNumeric("lpn_qty"));

            // PCB机台挂载LPN
            DataRow pcbDevLpn = bsLogDto.add("pcb_dev_lpn");
            pcbDevLpn.setObject("dev_lpn_id",devLpn.getObject("dev_lpn_id"));
            pcbDevLpn.setObject("org_code", params.getObject("org_code"));
            pcbDevLpn.setObject("dev_code", params.getObject("dev_code"));
            pcbDevLpn.setObject("lpn", params.getObject("lpn"));
            pcbDevLpn.setObject("lpn_id", params.getObject("lpn_id"));
            pcbDevLpn.setObject("mtrl_code", params.getObject("mtrl_code"));
            pcbDevLpn.setObject("mtrl_receive_id", revData.getObject("mtrl_receive_id"));
            pcbDevLpn.setObject("top_lpn_stat", devLpn.getObject("top_lpn_stat"));
            pcbDevLpn.setObject("top_by", devLpn.getObject("top_by"));
            pcbDevLpn.setObject("top_date", devLpn.getObject("top_date"));

            // PCB物料接收
            DataRow pcbMtrlReceive = bsLogDto.add("pcb_mtrl_receive");
            pcbMtrlReceive.setObject("re_lpn_stat", 3);
            pcbMtrlReceive.setObject("top_by", userCode);
            pcbMtrlReceive.setObject("top_date", curDate);
            pcbMtrlReceive.setObject("old_re_lpn_stat", revData.getObject("re_lpn_stat"));
            pcbMtrlReceive.setObject("old_top_by", revData.getObject("top_by"));
            pcbMtrlReceive.setObject("old_top_date", revData.getObject("top_date"));

            // The log is written inside the transaction, so it is rolled back together with the
            // mount if a later step fails.
            bsService.insertBsLog(bsLogDto);
            // Returns the LPN quantity to the caller through params.
            params.setObject("lpn_qty", revData.getObject("lpn_qty"));
        });
    }


}
