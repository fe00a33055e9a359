/*
 * Handles a PanaCim "520" feeding message by checking the scanned material reel against the
 * machine position and then recording the load in the SMT material services. process() reads the
 * request head and body, reuses PanaCim510ProcessorImpl.validDsLpn for validation, and stops early
 * when the reel's lpn_mp_stat is 2. Otherwise it writes that status, then excute520Feeding picks
 * one path. Tray positions go to tray feeding; other positions may first bind the scanned feeder,
 * then do first feeding or fill-up. The shared extendRow message row carries org, order, device
 * and slot codes through every step, and getRespMsg returns the response seeded at the start of
 * process().
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.AbstractPanaCimDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResResult;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PanaCim 520 送料处理类
 */
public class PanaCim520ProcessorImpl extends AbstractPanaCimDockProcessor {

    /**
     * Resolves every collaborator from the bean context; the fields are declared below without
     * initializers, so these assignments are not overwritten, and the logger initializer has
     * already run before this body.
     */
    public PanaCim520ProcessorImpl(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
        this.smtMaterialCommonService = appBeanContext.getBean(SmtMaterialCommonService.class);
        this.smtInternalService = appBeanContext.getBean(SmtInternalService.class);
        this.smtEquipCommonService = appBeanContext.getBean(SmtEquipCommonService.class);
        this.bsPhasePrmService = appBeanContext.getBean(BsPhasePrmService.class);
        this.panaCimCommonService = appBeanContext.getBean(PanaCimCommonService.class);
        this.smtServiceIntercept=appBeanContext.getBean(SmtServiceIntercept.class);
    }

    /**
     * 送料
     */
    private static final String PROC_API_NAME = "520";
    private Logger logger = LoggerFactory.getLogger(getClass());
    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
    private SmtMaterialCommonService smtMaterialCommonService;
    private SmtInternalService smtInternalService;
    private SmtEquipCommonService smtEquipCommonService;
    private BsPhasePrmService bsPhasePrmService;
    private PanaCimCommonService panaCimCommonService;
    private SmtServiceIntercept smtServiceIntercept;

    @Override
    public String getProcApiName() {
        return PROC_API_NAME;
    }

    /**
     * 520送料
     *
     * @param x
     * @throws Exception
     */
    @Override
    public void process(DevDepthDockProcessorParam x) throws Exception {
        // Row that receives org_code, lpn and mo_code only when processing reaches the end of this
        // method.
        DataRow updateIdataRow = x.getUpdateIdataRow();
        Map<String, Object> requestData = x.getRequestData();
        if (logger.isDebugEnabled()) {
            logger.debug("PanaCim520ProcessorImpl.process begin");
            logger.debug("invoke method:[PanaCim520ProcessorImpl.process()],params:[{}]",CoreUtils.objectToJson(requestData));
        }
        // 初始化返回对象
        DataRow responseData = x.getResponseData();
        // The response is seeded with error code "0" and action code "0" before any work;
        // exceptions thrown later propagate out of process() instead of being written into this
        // result.
        PanacimResResult resResult = new PanacimResResult();
        resResult.setErrorCode("0");
        resResult.setErrorText("");
        resResult.setActionCode("0");
        responseData.setObject("result", resResult);
        // 获取head,body相关属性
        Map<String, Object> requestHead = CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
        Map<String, Object> requestBody = CurrencyMapUtils.getObject(requestData, "requestBody", Map.class);
        // The material and position maps come from requestBody; p1 within position supplies both
        // the position code and the posType that later selects tray or feeder handling.
        Map<String, Object> material = CurrencyMapUtils.getObject(requestBody, "material", Map.class);
        Map<String, Object> position = CurrencyMapUtils.getObject(requestBody, "position", Map.class);
        Map<String, Object> p1 = CurrencyMapUtils.getObject(position, "p1", Map.class);
        //消息表数据
        DataRow extendRow = x.getExtendRow();
        // 1. 校验点料机用料 lpn 明细存不存在 -- 校验站位lpn等信息
        DataRow posParam = DataRowImpl.create();
        // Copies only org_code and dev_code from the message row to look up the device's position
        // table.
        BsUtils.setColumnCodeAndValueFromRow(posParam, extendRow, new String[]{"org_code", "dev_code"});
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(posParam);
        // The table is stored on extendRow before extendRow is handed to validDsLpn below.
        extendRow.setObject("dmd_pos_datatable", dmdPosDatatable);

        DataRow validataDsLpnParam = DataRowImpl.create();
        validataDsLpnParam.setObject("lpn", material.get("lpn"));
        validataDsLpnParam.setObject("line_code", requestHead.get("lineCode"));
        validataDsLpnParam.setObject("machine_code", requestHead.get("machineCode"));
        //判断具体响应逻辑
        String posCode = panaCimCommonService.getPosCode(p1);
        validataDsLpnParam.setObject("pos_code", posCode);
        String posType = CurrencyMapUtils.getString(p1, "posType");
        validataDsLpnParam.setObject("cim_pos_type", posType);
        // step_model "y" is passed along with the 510-style validation parameters; validDsLpn
        // returns a row holding ds_lpn and bs_lpn_stock_db.
        validataDsLpnParam.setObject("step_model", "y");
        // A fresh 510 processor is built on the same bean context only to reuse its validDsLpn
        // check.
        PanaCim510ProcessorImpl processor510 = new PanaCim510ProcessorImpl(appBeanContext);
        DataRow validDsLpnRet  = processor510.validDsLpn(validataDsLpnParam, extendRow);
        // 获取料站 LPN & 内部 LPN
        DataRow dsLpn = validDsLpnRet.getObject("ds_lpn", DataRow.class);
        DataRow bsLpnStockDb = validDsLpnRet.getObject("bs_lpn_stock_db", DataRow.class);

        //如果lpn_mp_stat是2,则不执行后面处理
        int lpnMpStat = dsLpn.getInt("lpn_mp_stat");
        // lpn_mp_stat 2 is the same value saveSmtLpnStat writes, so a reel already marked 2 ends
        // processing here with the default success response and no update-row fields.
        if(lpnMpStat == 2){
            return;
        }
        //修改Smt_Lpn_Stat表
        saveSmtLpnStat(dsLpn,requestHead);

        //保存feeder_code
        if(material.get("feederCode") != null){
            validDsLpnRet.setString("feeder_code",(String)material.get("feederCode"));
        }
        // Position code and type are copied onto the validation result so later steps read
        // everything from one row.
        validDsLpnRet.setObject("pos_code",posCode);
        validDsLpnRet.setObject("cim_pos_type",posType);
        excute520Feeding(validDsLpnRet, extendRow);

        updateIdataRow.setString("org_code", dsLpn.getString("org_code"));
        updateIdataRow.setString("lpn", dsLpn.getString("lpn"));
        updateIdataRow.setString("mo_code", extendRow.getString("mo_code"));
    }

    /**
     * Writes a status row for the reel keyed by its lpn_id and lpn, taking line and machine from
     * the request head and sub/position codes from ds_lpn.
     */
    private void saveSmtLpnStat(DataRow dsLpn, Map<String, Object> requestHead) {
        String lineCode = CurrencyMapUtils.getString(requestHead, "lineCode");
        String machineCode = CurrencyMapUtils.getString(requestHead, "machineCode");
        DataRow lpnStatParam = DataRowImpl.create();
        lpnStatParam.setObject("lpn_id", dsLpn.getObject("lpn_id"));
        lpnStatParam.setObject("lpn", dsLpn.getObject("lpn"));
        lpnStatParam.setObject("line_code",lineCode );
        lpnStatParam.setObject("machine_code",machineCode);
        lpnStatParam.setObject("sub_code", dsLpn.getObject("sub_code"));
        lpnStatParam.setObject("pos_code",dsLpn.getObject("pos_code"));
        // Fixed status 2 is the value process() checks on ds_lpn to skip further handling.
        int lpnMpStat = 2;
        lpnStatParam.setObject("lpn_mp_stat",lpnMpStat);
        smtDevDepthDockCommonService.addOrEditSmtLpnStat(lpnStatParam);
    }


    /**
     * 执行520送料操作
     *
     * @param validDsLpnRet
     * @param extendRow
     */
    public void excute520Feeding(DataRow validDsLpnRet, DataRow extendRow) {
        DataRow dsLpn = validDsLpnRet.getObject("ds_lpn", DataRow.class);
        // posType "1" selects tray feeding; any other value, including null, takes the feeder
        // path.
        String cimPosType = validDsLpnRet.getString("cim_pos_type");
        // 站位类型为1:料盘，调用托盘上料
        if ("1".equals(cimPosType)) {
            //调用托盘上料
            invokeTrayFeeding(validDsLpnRet, extendRow);
        } else {
            // 站位类型为 0:料车/2:料枪；调用弹盖上料
            // 当扫描为需要绑定的料枪，执行集中上料 feeder：是哪里扫描哪里上料
            if (validDsLpnRet.existsAndNotEmpty("feeder_code")) {
                // Looks up which feeder is currently bound at this device position for the current
                // order and slot.
                DataRow qryBindParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(qryBindParam, extendRow, new String[]{"org_code", "mo_code", "dev_code", "sub_code"});
                qryBindParam.setString("pos_code", validDsLpnRet.getString("pos_code"));
                DataRow bindFeederRow = smtDevDepthDockCommonService.getBindingFeederByDevPos(qryBindParam);
                // No binding row means a plain bind; a row whose feeder differs from the scanned
                // one is unbound first and then rebound, for example bound "F1" and scanned "F2"
                // unbinds F1 and binds F2.
                if (bindFeederRow == null) {
                    //调用绑定弹盖接口-集中上料
                    invokeFeederBind(validDsLpnRet, extendRow);
                } else if (bindFeederRow != null && bindFeederRow.existsAndNotEmpty("feeder_code")) {
                    // When the bound feeder equals the scanned feeder, or the binding row has no
                    // feeder_code, no bind call is made.
                    String curBindFeeder = bindFeederRow.getString("feeder_code");
                    String feederCodeNoSuffix = validDsLpnRet.getString("feeder_code");
                    if (!curBindFeeder.equals(feederCodeNoSuffix)){
                        //解绑
                        DataRow dataRow= DataRowImpl.create();
                        // The unbind service takes its keys with an "a" prefix (aorg_code,
                        // afeeder_code).
                        dataRow.setObject("aorg_code",extendRow.getObject("org_code"));
                        dataRow.setObject("afeeder_code",curBindFeeder);
                        smtEquipCommonService.smtFeederUnBindById(dataRow);
                        //绑定
                        invokeFeederBind(validDsLpnRet, extendRow);
                    }
                }
            }
            //查询mes_mo_sub_scan，判断是否首次上料
            DataRow moSubScanParam = DataRowImpl.create();
            // These four keys identify the order's slot scan record, whose is_prod_scan flag
            // decides first feeding versus fill-up.
            moSubScanParam.setString("org_code", extendRow.getString("org_code"));
            moSubScanParam.setString("mo_code", extendRow.getString("mo_code"));
            moSubScanParam.setString("dev_code", extendRow.getString("dev_code"));
            moSubScanParam.setString("sub_code", extendRow.getString("sub_code"));
            DataRow moSubScanDb = checkHelper
                    .checkData("mes_mo_sub_scan", moSubScanParam, 0L);

            // 判断是否首次上料
            if (moSubScanDb != null && (moSubScanDb == null || !"y".equals(moSubScanDb.getString("is_prod_scan")))) {
                //调用首次上料接口
                invokeFirstFeeding(validDsLpnRet, extendRow);
            } else {
                //调用物料填补接口
                invokeMtrlFillUp(validDsLpnRet, extendRow);
            }
        }
    }


    /**
     * 首次上料接口
     *
     * @param validLpnRet
     * @param extendRow
     */
    private void invokeFirstFeeding(DataRow validLpnRet, DataRow extendRow) {
        // Builds a one-entry load list for the scanned reel and submits it as a first-feeding
        // batch for the order's position.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "invokeFirstFeeding()", CoreUtils.objectToJson(validLpnRet));
        }
        DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
        DataRow moParam = DataRowImpl.create();
        moParam.setString("org_code", extendRow.getString("org_code"));
        moParam.setString("mo_code", extendRow.getString("mo_code"));
        // Loads the production order; its org_code and phase_code drive the mesp0118 lookup below.
        DataRow curMoDb = checkHelper
                .checkData("bs_mo", moParam, 3L);
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow,
                new String[]{"org_code", "pl_code", "mo_code", "dev_code", "sub_code"});
        p.setObject("pos_code", validLpnRet.getString("pos_code"));
        p.setObject("evt_code", "EVT_MES00003");
        // Event code and source type are fixed values sent with every first-feeding request from
        // this processor.
        p.setObject("opt_src_type", 35);

        List<DataRow> slRowList = new ArrayList<>(16);
        DataRow slRow = DataRowImpl.create();
        // Each load entry combines reel data (mn_inc, lpn_id, mtrl_code) with the position and, if
        // set, the scanned feeder code.
        BsUtils.setColumnCodeAndValueFromRow(slRow, dsLpn, new String[]{"mn_inc", "lpn_id", "mtrl_code"});
        BsUtils.setColumnCodeAndValueFromRow(slRow, validLpnRet, new String[]{"pos_code", "feeder_code"});

        String isLdQc = null;
        //优先验证mesp0118
        String mesp0118Val=bsPhasePrmService.getString(curMoDb.getString("org_code"),curMoDb
                .getString("phase_code"), "mesp0118", false);
        // Only when the mesp0118 phase parameter includes 1 is the QC flag computed from order and
        // reel; otherwise the entry is saved with is_ld_qc "n".
        boolean containsFlag = BsUtils.includeElement(mesp0118Val, new Object[]{1});
        if (!containsFlag) {
            isLdQc = "n";
        } else {
            isLdQc = smtMaterialCommonService
                    .getIsLdQcByPrm(curMoDb, dsLpn);
        }
        slRow.setString("is_ld_qc", isLdQc);

        slRowList.add(slRow);
        p.setObject("sl_row_list", slRowList);

        smtMaterialCommonService.smtFirstFeedingSaveBatch(p);
    }

    /**
     * 物料填补
     *
     * @param validLpnRet
     * @param extendRow
     */
    private void invokeMtrlFillUp(DataRow validLpnRet, DataRow extendRow) {
        // Pairs the reel last loaded at this position (old) with the newly scanned reel (new) and
        // saves a fill-up between them.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "invokeMtrlFillUp()", CoreUtils.objectToJson(validLpnRet));
        }
        String orgCode = extendRow.getString("org_code");
        DataRow newMnLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
        // Old reel defaults to the scanned reel itself, so with no prior load at the position both
        // sides of the fill-up refer to the same lpn.
        DataRow oldMnLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
        //查询当前站位最近一次加载的物料卷，若存在则为旧物料卷；若不存在，旧物料卷取当前lpn
        String sql = " select lpn_id from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld\n"
                + "where 1=1 and org_code =:org_code and mo_code =:mo_code \n"
                + " and dev_code =:dev_code and sub_code =:sub_code and pos_code =:pos_code \n"
                + " and ld_stat =1) ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", extendRow.getString("mo_code"));
        p.setString("dev_code", extendRow.getString("dev_code"));
        p.setString("sub_code", extendRow.getString("sub_code"));
        p.setObject("pos_code", validLpnRet.getString("pos_code"));
        DataRow rackMnLpn = masterDaoHelper.selectOne(sql, p);

        //如果上料的站位有物料卷，就取出来跟新扫进来的电子料卷lpn要发生物料填补操作。
        if(rackMnLpn != null){
            p.clear();
            p.setString("alpn_id", rackMnLpn.getString("lpn_id"));
            // The old reel's latest record is fetched by lpn_id; if that lookup returns null the
            // scanned reel stays as the old side.
            DataRow bsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, rackMnLpn.getString("lpn_id"));
            if (bsMnLpnRow != null) {
                oldMnLpn = bsMnLpnRow;
            }
        }

        DataRow fillUpParam = DataRowImpl.create();
        fillUpParam.setString("org_code", orgCode);
        fillUpParam.setString("old_lpn", oldMnLpn.getString("lpn"));
        fillUpParam.setObject("old_lpn_bs_mn_inc", oldMnLpn.getObject("mn_inc"));
        fillUpParam.setString("new_lpn", newMnLpn.getString("lpn"));
        fillUpParam.setObject("new_lpn_bs_mn_inc", newMnLpn.getObject("mn_inc"));
        fillUpParam.setString("pl_code", extendRow.getString("pl_code"));
        fillUpParam.setString("mo_code", extendRow.getString("mo_code"));
        fillUpParam.setString("dev_code", extendRow.getString("dev_code"));
        fillUpParam.setString("sub_code", extendRow.getString("sub_code"));
        fillUpParam.setObject("pos_code", validLpnRet.getString("pos_code"));
        // SKU is taken from the new reel only.
        fillUpParam.setString("sku_code", newMnLpn.getString("sku_code"));
        smtMaterialCommonService.smtMtrlFillUpSave(fillUpParam);

    }


    /**
     * 弹盖绑定验证定位，提交接口
     *
     * @param validLpnRet
     * @param extendRow
     */
    private void invokeFeederBind(DataRow validLpnRet, DataRow extendRow) {
        // Validates the reel, then the feeder with its position suffix, and finally binds using
        // the bare feeder code.
        DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
        String feederCodeNoSuffix = validLpnRet.getString("feeder_code");
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "sub_code"});
        BsUtils.setColumnCodeAndValueFromRow(p, dsLpn, new String[]{"lpn", "lpn_id"});
        p.setObject("main_code", dsLpn.getString("main_code"));
        p.setObject("pos_code", validLpnRet.getString("pos_code"));
        //弹盖绑定
        smtEquipCommonService.feederBindValidateLpn(p);
        // 获取料枪三位后缀
        String feederSfx = this.getFeederSfx(validLpnRet, extendRow);
        // Feeder "F100" with suffix "001" is validated as "F100-001", while feederBind below
        // receives plain "F100".
        String feederCodeHasSuffix = feederCodeNoSuffix + "-" + feederSfx;
        p.setObject("feeder_code", feederCodeHasSuffix);
        smtEquipCommonService.feederBindValidateFeeder(p);
        // 弹盖绑定时不需要三位后缀
        p.setString("feeder_code", feederCodeNoSuffix);
        smtEquipCommonService.feederBind(p);

    }

    /**
     * 获取料枪三位后缀
     *
     * @param validLpnRet 已验证的信息
     * @param extendRow   mes消息
     * @return
     */
    private String getFeederSfx(DataRow validLpnRet, DataRow extendRow) {
        // Computes the feeder suffix for the position from the device group's fed_bind_type and
        // the feeder model's feeder settings.
        String orgCode = extendRow.getString("org_code");
        String posCode = validLpnRet.getString("pos_code");
        String feederCodeNoSuffix = validLpnRet.getString("feeder_code");
        //1.查询设备组信息
        String sql = "select a.org_code,a.dev_code,a.dmd_code,b.dmd_name,c.fed_bind_type from bs_dev a "
                + " left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code "
                + " left join bs_dev_md_smt c on a.org_code=c.org_code and a.dmd_code=c.dmd_code "
                + " where a.org_code=:org_code and a.dev_code=:dev_code ";
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, new String[]{"org_code", "dev_code"});
        // The left joins keep the device row even without group details, but no device row at all
        // throws a BusinessException naming org_code and dev_code.
        DataRow dmdRow = masterDaoHelper.selectOne(sql, p);
        if (dmdRow == null) {
            // 设备[{org_code}:{dev_code}]未关联设备组
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(p, new String[]{"org_code", "dev_code"}));
        }
        //2.查询bs_spare
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("spare_code", feederCodeNoSuffix);
        // The scanned feeder code is looked up as a spare part code; its smd_code then selects the
        // spare model.
        DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 5L);
        //3.查询bs_spare_md
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("smd_code", bsSpareRow.getString("smd_code"));
        DataRow bsSpareMdRow = checkHelper.checkData("bs_spare_md", p, 5L);
        int smdType = bsSpareMdRow.getInt("smd_type");
        // Only spare model type 2 is accepted; any other type throws message smt.msg.0300 with the
        // feeder code, model code and the type's display name.
        if (smdType != 2) {
            // 备件编码规则维护的类型不是料枪
            String smdTypeValueName = columnMapHelper.getColumnValueName("smd_type", smdType);
            String msg = messageHelper
                    .getAsFormat("smt.msg.0300", new Object[]{feederCodeNoSuffix, bsSpareRow.getString("smd_code"),
                            smdTypeValueName});
            throw new BusinessException(msg);
        }
        //4.查询bs_spare_md_feeder
        DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);
        int fedBindType = dmdRow.getInt("fed_bind_type");
        // The suffix service receives org, model, bind type, position and the feeder-settings row
        // together in one parameter row.
        p.setObject("fed_bind_type", fedBindType);
        p.setObject("pos_code", posCode);
        p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);

        String feederSfxStr = smtEquipCommonService.getFeederSfxByPosCode(p);

        return feederSfxStr;
    }

    /**
     * 调用料盘上料接口
     *
     * @param validLpnRet
     * @param extendRow
     */
    private void invokeTrayFeeding(DataRow validLpnRet, DataRow extendRow) {
        // Sends the whole validated reel row as "m3" along with order, line and device codes;
        // org_code here comes from the reel, not the message row.
        DataRow bsMnLpnRow = validLpnRet.getObject("ds_lpn", DataRow.class);
        DataRow saveParam = DataRowImpl.create();
        saveParam.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParam.setString("mo_code", extendRow.getString("mo_code"));
        saveParam.setString("pl_code", extendRow.getString("pl_code"));
        saveParam.setString("dev_code", extendRow.getString("dev_code"));
        saveParam.setObject("m3", bsMnLpnRow);
        saveParam.setString("pos_code", validLpnRet.getString("pos_code"));
        smtMaterialCommonService.smtTrayFeedingSave(saveParam);
    }


    /**
     * 更新SmtIdata表中的数据
     *
     * @param smtIdataRow
     */
    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        // Returns the row unchanged; this processor adds nothing to the stored message data.
        return smtIdataRow;
    }

    /**
     * 获取返回对方的消息
     *
     * @return
     */
    @Override
    public DataRow getRespMsg(DevDepthDockProcessorParam x) {
        // Returns the response row set up in process(), after passing it with type 2 and the
        // processor parameter to the after-dock interceptor hook.
        DataRow result = x.getResponseData();
        DataRow finalResult = result;
        // The hook runs through checkHelper.checkCustomInterfaceCall, so its invocation is
        // governed by that helper rather than called directly.
        checkHelper.checkCustomInterfaceCall(()->{
            smtServiceIntercept.smtDevDepthDockAfterForApi(2,x,finalResult);
        });

        return result;
    }
}
