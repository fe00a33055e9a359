/*
 * Validates and records the binding of a tray-packed LPN to a spare tray and a feeding position on
 * an SMT device, and can then send that binding to the device. A client works through steps.
 * First, scanLpnFindMo or checkStepSelectMoCode settles the line, work order and device. Next,
 * checkScanLpn runs the stock, tray-spec, material, position, sharing and batch rules and writes
 * derived rows (m3, bs_lpn_stock_db, ds_tray_mtrl_row) back into params. The quantity, position,
 * tray and start X/Y checks follow, then save inserts the smt_tray_bind row and its logs. The
 * params row is the shared state between calls, so later steps depend on keys that earlier steps
 * set, and the step order matters.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.SmtColumnType;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/***
 * 盘装芯盘绑定服务;
 *
 */
public class SmtThirdTrayBindService extends BaseService {
    /**
     * Spring injects each collaborator below; the class declares no other fields, so all per-call
     * data travels in the params and extParam rows passed between methods.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private SmtInternalService smtInternalService;
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    @Autowired
    private SmtOtherManageCommonService smtOtherManageCommonService;
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private SmtDevDepthDockService smtDevDepthDockService;
    /**
     * 步骤查询服务;校验站点、线体、工单及设备,并返回工单和设备数据;
     *
     * @return DataRow returnVal;
     *          returnVal.mo_db = 工单数据
     *          returnVal.dev_db = 设备数据
     */
    public DataRow checkStepSelectMoCode(final DataRow params){
        // The org is checked first so a bad org_code fails before any line, order or device lookup
        // is attempted.
        this.checkHelper.checkData("ims_org",params,9L);
        //1:判断线体的阶段类型是否为贴片
        DataRow checkParams = DataRowImpl.create();
        // Only org_code and pl_code are copied, and the _stat_values_in_phase_type list narrows
        // the line check to phase type 2.
        BsUtils.setColumnCodeAndValueFromRow(checkParams,params,new String[]{"org_code","pl_code"});
        checkParams.setObject("_stat_values_in_phase_type",Collections.singletonList(2));
        this.checkHelper.checkData("bs_pl",checkParams,4137L);
        //2:判断工单的阶段类型是否为贴片,并返回工单状态
        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams,params,new String[]{"org_code","pl_code","mo_code"});
        checkMoParams.setObject("_stat_values_in_phase_type",Collections.singletonList(2));
        // The work order must be in mo_stat 1, 2, 3 or 5, and its check mask is ORed with
        // HAS_SMT_DEV_TF_DATA so that flag is checked together with the others.
        checkMoParams.setObject("_stat_values_in_mo_stat",Arrays.asList(1,2,3,5));
        BigInteger moCheckType = CoreUtils.bitOr(137490470945L,BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA);
        // moDb is used twice: its mo_stat picks the device check mode below, and callers such as
        // checkScanLpn pass it on as mo_db to the private checks.
        DataRow moDb = this.checkHelper.checkData("bs_mo", checkMoParams, moCheckType);
        //3:校验设备,并返回设备数据
        DataRow checkDevParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkDevParams, params, new String[]{"org_code", "dev_code", "mo_code"});
        BigInteger devCheckType = CoreUtils.bitOr(524297L);
        // For mo_stat 1 the device check switches to a different mask and also receives pl_code,
        // so the device is validated against the line too; for any other state pl_code is not
        // passed.
        if(moDb.getInt("mo_stat") == 1){//MO状态为模拟时,按线体校验设备
            devCheckType = CoreUtils.bitOr(549756338185L);
            checkDevParams.setString("pl_code",params.getString("pl_code"));
        }
        DataRow devDb = this.checkHelper.checkData("bs_dev",checkDevParams,devCheckType);

        // Both rows are wrapped in one result so callers read mo_db and dev_db without repeating
        // the lookups.
        DataRow result = DataRowImpl.create();
        result.setObject("mo_db",moDb);
        result.setObject("dev_db",devDb);
        return result;
    }
    /**
     * 通过站点码,lpn找到线体,工单及设备
     *
     *
     */
    public DataRow scanLpnFindMo(final Params params){
        // Resolves a scanned code into the line, order and device it belongs to, overwriting
        // pl_code, mo_code and dev_code in params along the way and returning those four keys.
        // Each stage throws a BusinessException naming the LPN, so the first failed rule stops the
        // scan.
        String orgCode = this.checkHelper.checkParamsAndGetValue(params,"org_code", 3L,String.class);
        String lpnQrcode = this.checkHelper.checkParamsAndGetValue(params,"scan_lpn_find_mo_code", 3L,String.class);
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = this.bsIdQrcodeService.getLpn(strategyDataRow);
        //LPN是否存在校验
        this.bsLpnCommonService.checkSeqLpn(lpn, orgCode);
        //查询出LPN的库存数据
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        // The stock row supplies lpn_id for the batch lookup and loc_stat for the status check; a
        // mismatching org is rejected with smt.msg.0125.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        //校验:扫码条码LPN和登录组织相同,否则不让通过
        if(!orgCode.equals(bsLpnStockRow.getString("org_code"))){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0125",lpn,bsLpnStockRow.getString("org_code")));
        }
        //校验:扫码的LPN对应的loc_stat(库存状态)为1时不让通过
        if(1 == bsLpnStockRow.getInt("loc_stat")){
            // The rejected loc_stat is shown through its display name from columnMapHelper rather
            // than as the raw number.
            String msg = this.messageHelper.getAsFormat("common.column.stat.not.opt",this.messageHelper.getColumn("lpn"),bsLpnStockRow.getString("lpn"),this.messageHelper.getColumn("loc_stat"),this.columnMapHelper.getColumnValueName("loc_stat",bsLpnStockRow.getString("loc_stat")));
            throw new BusinessException(msg);
        }
        //获取LPN最后批次信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // The last batch of the LPN decides the order: its mn_code is used as a mo_code below,
        // which is why only batches with mn_src_type 2 are accepted.
        DataRow dsLpnMnRow = this.bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isFalse(dsLpnMnRow == null,
                this.messageHelper.getAsFormat("smt.msg.0126", lpn));
        if(2 != dsLpnMnRow.getInt("mn_src_type")){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0127",lpn,dsLpnMnRow.getString("mn_code")));
        }
        //校验:批次工单的阶段类型及站点
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        // The batch's order must be phase type 2; the following org test compares the batch row's
        // org_code with the login org.
        DataRow moDataRow = this.checkHelper.checkData("bs_mo", checkMoParams, 1L);
        if(2 != moDataRow.getInt("phase_type")){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0128",lpn,dsLpnMnRow.getString("mn_code"),this.columnMapHelper.getColumnValueName("phase_type",moDataRow.getString("phase_type"))));
        }
        if (!orgCode.equals(dsLpnMnRow.getString("org_code"))){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0129", lpn, moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
        }
        //校验线体有效及用户线体权限
        DataRow plParams = DataRowImpl.create();
        // The line comes from the batch, not from the request; is_valid y and phase type 2 are SQL
        // filters, so a stopped line simply returns no row and raises smt.msg.0130.
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, new String[]{"org_code"});
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);
        plParams.setObject("is_valid", "y");
        /**
         * 查询线体,用于校验线体停启用,如果线体停用则报对应错误
         */
        String plSql = " select bs_pl.pl_code  from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code  where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = this.masterDaoHelper.selectOne(plSql,plParams);
        if(plDataRow == null){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0130",lpn,moDataRow.getString("mo_code")));
        }

        // The same smt.msg.0130 text is passed as _error_message_, so a missing user line
        // permission reports the same error as a stopped line.
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
        String msg = this.messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code"));
        paramsPower.setString("_error_message_", msg);
        this.bsService.bsCheckUserPlPower(paramsPower);
        //替换原有线体为LPN对应值
        params.setString("pl_code", plDataRow.getString("pl_code"));
        //校验工单在该线体可用
        DataRow moParams = DataRowImpl.create();
        // From here params carries the LPN's line, so the order query binds that pl_code instead
        // of the one the client sent.
        BsUtils.setColumnCodeAndValueFromRow(moParams, params, new String[]{"org_code","pl_code"});
        moParams.setObject("phase_type", 2);
        moParams.setObject("is_prochk", "y");
        moParams.setObject("is_over", "n");
        moParams.setObject("is_cancel", "n");
        moParams.setObject("include_pos", 1);
        moParams.setObject("is_vm_dev", "n");
        moParams.setObject("is_need_bind", "y");
        moParams.setObject("is_prod_scan", "n");
        moParams.setObject("is_scan_pass", "y");
        moParams.setObject("mo_code", moDataRow.getString("mo_code"));
        moParams.setObject("pl_code", plDataRow.getString("pl_code"));
        moParams.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        /**
         * 查询工单,用于校验工单在该线体有效且存在供料点
         */
        String moSql = " select bs_mo.mo_code  from bs_mo left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n" +
                " left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code \n" +
                " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk\n" +
                " and bs_mo.is_over =:is_over\n" +
                " and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos\n" +
                " and bs_phase.phase_type=:phase_type \n"+
                " and bs_mo.mo_code=:mo_code \n"+
                " and bs_mo_sched.pl_code=:pl_code \n"+
                " and exists(select 1 from bs_mo_mtrlloc a where a.org_code=bs_mo.org_code and a.mo_code=bs_mo.mo_code and a.pos_type=2) \n"+
                " and (bs_mo.mo_stat in (2,3) or bs_mo.mo_stat in (1,5) and exists(select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and bs_mo.mo_code=x.mo_code_t) )";
        // The order passes when it is unfinished, not cancelled, prochk y, include_pos 1,
        // scheduled on this line and has a pos_type 2 location, and is either in state 2 or 3, or
        // in state 1 or 5 with an smt_dev_tf row of dev_tf_stat 2 on this line naming it as
        // mo_code_t.
        DataRow moCheckDataRow =this.masterDaoHelper.selectOne(moSql,moParams);
        if(moCheckDataRow == null){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0131",lpn, moDataRow.getString("mo_code")));
        }

        // mo_code is replaced only after the line-scoped query has confirmed the order, so a
        // failure leaves the client's mo_code in params.
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));
        // 根据LPN上的设备，工单重新查询设备
        DataRow devParams = DataRowImpl.create();
        devParams.setObject("org_code", params.getString("org_code"));
        devParams.setObject("mo_code", params.getString("mo_code"));
        devParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
        devParams.setObject("is_valid", "y");

        // The device is the one recorded on the batch; it must be valid and own a pos_type 2
        // location for this order.
        String devSql = " select bs_dev.dev_code from bs_dev  where bs_dev.org_code=:org_code and bs_dev.is_valid =:is_valid and bs_dev.dev_code =:dev_code and exists(select 1 from bs_mo_mtrlloc a where a.org_code=bs_dev.org_code and a.dev_code=bs_dev.dev_code and a.mo_code=:mo_code and a.pos_type=2) ";
        // For an order in state 1 the device also needs an smt_dev_tf row with dev_tf_stat 2 on
        // this line for the order, and pl_code is bound only in that case because only this clause
        // uses it.
        if(moDataRow.getInt("mo_stat") == 1){
            devSql = devSql + " and exists(select 1 from smt_dev_tf x where x.org_code=bs_dev.org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and x.mo_code_t=:mo_code and x.dev_code=bs_dev.dev_code) ";
            devParams.setObject("pl_code",params.getString("pl_code"));
        }

        DataRow devRow = this.masterDaoHelper.selectOne(devSql,devParams);
        if(devRow == null){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0132",lpn,dsLpnMnRow.getString("dev_code")));
        }
        //替换为保存对应设备
        params.setString("dev_code", devRow.getString("dev_code"));
        //返回结果
        DataRow result = DataRowImpl.create();
        // Only the four resolved keys are returned; params already holds the same values for the
        // caller.
        BsUtils.setColumnCodeAndValueFromRow(result,params,new String[]{"org_code","pl_code","mo_code","dev_code"});
        return result;
    }
    /**
     * 保存前调用,需要扫描LPN,来匹配物料等相关数据;如果LPN未校验通过,则不能进行盘装的保存
     */
    public void checkScanLpn(final DataRow params){
        //校验扫描LPN相关数据
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "dev_code", "lpn_qrcode"}, 3L);
        // 维护客户化所需参数
        DataRow customerInParams = DataRowImpl.create();
        // customerInParams is filled before this method adds lpn, lpn_id, material and the other
        // derived keys to params, so the two customer hooks get the request as sent alongside the
        // live params row.
        customerInParams.addAll(params);
        // 校验LPN通用项
        String orgCode = params.getString("org_code");
        String lpnQrcode = params.getString("lpn_qrcode");
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("lpn_qrcode", lpnQrcode);
        // The scanned lpn_qrcode is resolved once here, and that LPN is reused by every later
        // check in this method.
        String lpn = this.bsIdQrcodeService.getLpn(inParams);
        // The before-hook runs ahead of every standard rule, with lpn set only on the customer
        // copy.
        this.checkHelper.checkCustomInterfaceCall(() -> {
            customerInParams.setObject("lpn", lpn);
            this.smtServiceIntercept.smtBeforeCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.TRAY_FEEDING, customerInParams, params);
        });

        // 校验工单项
        String isBreakCheck = params.existsAndNotEmpty("is_break_check")?params.getString("is_break_check"):"n";
        DataRow extParam  = DataRowImpl.create();
        // Line, order and device checks run before anything LPN-specific; their rows travel in
        // extParam to the private checks.
        DataRow moRet = checkStepSelectMoCode(params);
        extParam.setObject("mo_db", moRet.getObject("mo_db", DataRow.class));
        extParam.setObject("dev_db", moRet.getObject("dev_db", DataRow.class));
        String mesp0134Val = "";
        // mesp0134 is read only on a break check; otherwise the skip flags stay false anyway,
        // because each one also requires is_break_check y.
        if("y".equals(isBreakCheck)){
            DataRow bsMoRow = moRet.getObject("mo_db",DataRow.class);
            String phaseCode = bsMoRow.getString("phase_code");
            mesp0134Val = getMesp0134(orgCode, phaseCode);
        }
        extParam.setObject("is_break_check", isBreakCheck);
        extParam.setObject("mesp0134_val", mesp0134Val);
        // 校验lpn库存项
        params.setString("lpn", lpn);
        // checkLpnStock reads params.lpn, which is why it is set just before; lpn_id from the
        // stock row is needed later by the batch lookup and the start-Y capacity check.
        DataRow bsLpnStockDb = this.checkLpnStock(params,extParam);
        params.setString("lpn_id",bsLpnStockDb.getString("lpn_id"));
        params.setString("lpn",lpn);//维护LPN
        extParam.setObject("bs_lpn_stock_db", bsLpnStockDb);
        // 盘料校验
        DataRow dsTrayMtrlRow = this.checkSupTray(bsLpnStockDb);
        // mo物料校验
        DataRow bsMtrl = checkLpnMtrl(params,extParam);
        params.setString("mtrl_code",bsMtrl.getString("mtrl_code"));//物料编码
        params.setString("mtrl_name",bsMtrl.getString("mtrl_name"));//物料名称
        params.setString("mtrl_desc",bsMtrl.getString("mtrl_desc"));//物料描述
        extParam.setObject("mtrl_db", bsMtrl);
        // 校验设备的电子料仓位置
        this.checkDmdPos(params,extParam);
        // 校验非共享料LPN,并获取是否共享料的值
        DataRow mergeMoRet = this.checkMergeMo(params, extParam);
        params.setString("is_share", mergeMoRet.getString("is_share"));
        // 工单批次号校验
        this.checkBsMnLpn(params,extParam);

        //将查询到的库存数据和盘料数据存入参数,供后续步骤使用
        Params bsLpnStockRow = Params.create();
        bsLpnStockRow.addAll(bsLpnStockDb);
        params.setObject("bs_lpn_stock_db", bsLpnStockRow);

        Params dsTrayMtrlRowParams = Params.create();
        dsTrayMtrlRowParams.addAll(dsTrayMtrlRow);
        params.setObject("ds_tray_mtrl_row", dsTrayMtrlRowParams);

        //ESD 弹窗提示语
        String esdTip = this.createEsdTipMsg(bsMtrl);
        StringBuilder esdTipBuilder = new StringBuilder();
        if(StringUtils.isNotEmpty(esdTip)){
            String warningMsg = this.messageHelper.getAsFormat("smt.msg.0891", new Object[0]);
            esdTipBuilder.append(warningMsg).append(esdTip);
        }
        params.setString("esd_tip",esdTipBuilder.toString());

        // 客户化校验
        this.checkHelper.checkCustomInterfaceCall(()-> {
            // The customer post-check runs last, after all standard rules have passed and params
            // holds every derived key.
            this.smtServiceIntercept.smtCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.TRAY_FEEDING, customerInParams, params);
        });

    }

    /***
     * 校验LPN供应商的盘料规格(bs_sup_tray_dt)
     */
    public DataRow checkSupTray(DataRow dsLpnStock){
        // A missing supplier code is rejected up front because the spec lookup keys on sup_code
        // together with org_code and mtrl_code.
        if(dsLpnStock.notExistsOrIsEmpty("sup_code")){
            String keyName = this.messageHelper.getColumn("lpn");
            String msg = this.messageHelper.getAsFormat("smt.msg.1470",keyName,dsLpnStock.getString("lpn"));
            throw new BusinessException(msg);
        }
        String trayMtrlSql = "select org_code,sup_code,mtrl_code,row_num,col_num from bs_sup_tray_dt \n" +
                " where sup_code=:sup_code and org_code=:org_code and mtrl_code =:mtrl_code ";
        DataRow trayMtrlParam = DataRowImpl.create();
        trayMtrlParam.setString("org_code",dsLpnStock.getString("org_code"));
        trayMtrlParam.setString("mtrl_code",dsLpnStock.getString("mtrl_code"));
        trayMtrlParam.setString("sup_code",dsLpnStock.getString("sup_code"));
        // The spec row found here provides row_num and col_num, which bound start_y and start_x
        // and size the tray for the device messages.
        DataRow dsTrayMtrlRow = this.masterDaoHelper.selectOne(trayMtrlSql,trayMtrlParam);
        if(dsTrayMtrlRow == null){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1471",new Object[]{trayMtrlParam.getString("sup_code"),trayMtrlParam.getString("org_code"),trayMtrlParam.getString("mtrl_code")}));
        }
        return dsTrayMtrlRow;
    }

    /**
     * 校验LPN批次数据,并将批次数据存入参数m3
     */
    private void checkBsMnLpn(DataRow params, DataRow extParam){
        //获取取值
        String orgCode = params.getString("org_code");
        // Reads mo_db, bs_lpn_stock_db and mtrl_db from extParam and is_share from params, so the
        // stock, material and sharing checks of checkScanLpn must already have run.
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db",DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        String lpn = bsLpnStockDb.getString("lpn");
        String isShare = params.getString("is_share");
        DataRow bsMtrlDb = extParam.getObject("mtrl_db", DataRow.class);
        //获取LPN来源批次,使用平台提供的获取LPN最后批次信息服务检查批次信息是否符合
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", orgCode);
        bsParams.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
        // The last batch is fetched again by lpn_id; this row, called m3, becomes the reference
        // for the rest of the bind flow and is stored on params at the end.
        DataRow m3 = this.bsService.bsGetLpnLastMnInfo(bsParams);
        if(m3 == null){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0126", lpn));
        }
        int mnSrcType = m3.getInt("mn_src_type");
        if(2 != mnSrcType){
            String errMsg = this.messageHelper.getAsFormat("smt.msg.1313", new Object[]{lpn, m3.getString("mn_code")});
            throw new BusinessException(errMsg);
        }

        // 校验LPN RC项
        String isBreakCheck = extParam.getString("is_break_check");
        String mesp0134Val = extParam.getString("mesp0134_val");
        // RC blocking is skipped only when is_break_check is y and mesp0134 includes 1;
        // checkLpnStock uses the same condition to choose its mask.
        boolean ignoreRc = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 1);
        if(!ignoreRc && m3.existsAndNotEmpty("is_rc") && "y".equals(m3.getString("is_rc"))){
            //LPN被RC
            DataRow rcParam = DataRowImpl.create();
            rcParam.setString("aorg_code", m3.getString("org_code"));
            rcParam.setObject("amn_inc", m3.getObject("mn_inc"));
            // The RC code is looked up by the batch's mn_inc; if none comes back, the generic
            // bs.msg.0480 text replaces smt.msg.0218.
            DataRow rcRow = this.bsRcService.bsGetRcCodeForOnlineLpn(rcParam);
            String msg = this.messageHelper.getAsFormat("smt.msg.0218", new Object[]{m3.getString("lpn"), rcRow.getString("rc_code")});
            if(rcRow.notExistsOrIsEmpty("rc_code")){
                msg = this.messageHelper.getAsFormat("bs.msg.0480", new Object[]{this.messageHelper.get("column.lpn"), m3.getString("lpn")});
            }
            throw new BusinessException(msg);
        }

        //判定逻辑
        int lpnMpStat = m3.getInt("lpn_mp_stat");
        String mnCode = m3.getString("mn_code");
        // lpn_mp_stat is passed to checkStat with the values 1, 6 and 2, and the rules below only
        // distinguish these three states.
        this.checkHelper.checkStat(m3, "lpn", "lpn_mp_stat", new int[]{1, 6, 2});
        // When the order has a nonzero rcv_type, a batch whose is_rcv is n is rejected with
        // smt.msg.0510.
        if(0 != moDb.getInt("rcv_type") && "n".equals(m3.getString("is_rcv"))){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0510", new Object[]{lpn}));
        }
        //状态为1或2且剩余数量不大于0时不让通过
        boolean flag = (lpnMpStat == 1 || lpnMpStat == 2) && NumberUtils.lessEqual(m3.getNumeric("remain_qty"), BigDecimal.ZERO);
        if(flag){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0461", new Object[]{lpn, m3.getNumeric("remain_qty")}));
        }
        //本工单LPN需出站QC时,校验出站QC状态
        if(moCode.equals(mnCode) && "y".equals(m3.getString("is_out_qc"))){
            DataRow bsMnLpnQcDb = this.checkHelper.checkData("bs_mn_lpn_qc", m3, 0L);
            if(bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0){
                throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0508", new Object[]{lpn}));
            }
        }
        //状态为2的LPN只能用于当前工单
        if(2 == lpnMpStat && !moCode.equals(mnCode)){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0273",lpn,moCode));
        }
        // flag is true for an LPN already serving this order: state 1 or 2 with this mn_code, or
        // state 6 whose mn_code_t is this order. Example: order A, state 6, mn_code B and
        // mn_code_t A gives true, so the group checks are skipped.
        flag = ((lpnMpStat == 1 || lpnMpStat == 2) && (moCode.equals(mnCode))
                || (6 == lpnMpStat && (moCode.equals(m3.getString("mn_code_t")))));
        if(!flag){//非本工单LPN
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", m3.getString("org_code"));
            lpnMoParam.setString("mo_code", m3.getString("mn_code"));
            DataRow lpnMoDb = this.checkHelper.checkData("bs_mo", lpnMoParam, 3L);
            // If the two orders are not in one work-order group, the LPN passes only when
            // lpnMpStat is 6 and mn_code equals this order; that case then goes through
            // checkStatNot with 6.
            if(moDb.notExistsOrIsEmpty("mo_grp") || !moDb.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"))){
                //LPN上的工单和供料工单不在同一工单组
                String blMoCode = m3.getString("mn_code");
                if(6 != lpnMpStat || !moCode.equals(blMoCode)){
                    throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0511",lpn, blMoCode));
                }else{
                    //借用中
                    this.checkHelper.checkStatNot(m3, "lpn", "lpn_mp_stat", new int[]{6});
                }
            }
            //非共享料
            if("n".equals(isShare)){
                // A non-shared material gets the same restriction even inside one group; is_share
                // also stays n when the order has no mo_grp.
                String blMoCode = m3.getString("mn_code");
                if(6 != lpnMpStat || !moCode.equals(blMoCode)){
                    throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0511",lpn, blMoCode));
                }else{
                    //借用中
                    this.checkHelper.checkStatNot(m3, "lpn", "lpn_mp_stat", new int[]{6});
                }
            }
        }
        //状态为1或2且已绑定的LPN不让通过
        flag = (1 == lpnMpStat || lpnMpStat == 2) && StringUtils.equals(m3.getString("is_bind"), "y");
        // A state 1 or 2 LPN whose batch shows is_bind y is rejected, and the message names the
        // device and position it is bound to.
        if(flag){
            String tmpDevCode = m3.getString("dev_code");
            String tmpPosCode = m3.getString("pos_code");
            String msg = this.messageHelper.getAsFormat("smt.msg.0265", lpn, mnCode, tmpDevCode, tmpPosCode);
            throw new BusinessException(msg);
        }
        /**
         * 根据工单,设备,LPN物料查询供料数据,优先取与LPN的sku_code相同的记录;
         * 物料使用SKU时校验SKU
         */
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam,params,new String[]{"org_code","pl_code","mo_code","dev_code"});
        moMtrllocParam.setString("mtrl_code",  m3.getString("mtrl_code"));
        String sql =  "select a.sku_code,a.dev_code,a.pos_code,a.mtrl_code,a.main_code \n" +
                " from bs_mo_mtrlloc a\n" +
                " where a.org_code =:org_code \n" +
                " and a.mo_code =:mo_code \n" +
                " and a.dev_code =:dev_code \n" +
                " and a.pl_code =:pl_code \n" +
                " and a.mtrl_code =:mtrl_code \n";
        // Loads this material's locations for the order, device and line; the first row is the
        // default and a later row with the same sku_code as the LPN replaces it, the last match
        // winning. Example: rows with no SKU and S1 and an LPN with S1 pick the S1 row; an LPN
        // without SKU picks the last row without one.
        DataTable moMtrllocTable = this.masterDaoHelper.select(sql,moMtrllocParam);
        DataRow suitMtrllocRow = moMtrllocTable.get(0);
        String lpnSkuCode = bsLpnStockDb.existsAndNotEmpty("sku_code")?bsLpnStockDb.getString("sku_code"):null;
        for(DataRow mtrllocRow:moMtrllocTable.getRows()){
            String mtrllocSkuCode = mtrllocRow.existsAndNotEmpty("sku_code")?mtrllocRow.getString("sku_code"):null;
            if(StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
                suitMtrllocRow = mtrllocRow;
            }
        }
        // For SKU-managed material each location row is sent to mesGetCrtSkuTag; a tag of 2 on any
        // row stops the loop and skips the SKU comparison.
        if(StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")){
            int tag = 1;
            for(DataRow mtrllocRow:moMtrllocTable.getRows()){
                DataRow crtSkuParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(crtSkuParam,params,new String[]{"org_code","mo_code"});
                BsUtils.setColumnCodeAndValueFromRow(crtSkuParam,mtrllocRow,new String[]{"mtrl_code","main_code"});
                DataRow crtSkuTet = this.mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
                if(crtSkuTet.getInt("tag") == 2){
                    tag = crtSkuTet.getInt("tag");
                    break;
                }
            }
            // With tag 1, checkSkuCode runs only when the LPN or the chosen location has a
            // sku_code; if both are empty nothing is compared.
            if(tag == 1 && (bsLpnStockDb.existsAndNotEmpty("sku_code") || suitMtrllocRow.existsAndNotEmpty("sku_code"))){
                DataRow p = DataRowImpl.create();
                p.setString("org_code", orgCode);
                p.setString("mo_code", moCode);
                p.setString("dev_code", suitMtrllocRow.getString("dev_code"));
                p.setString("pos_code", suitMtrllocRow.getString("pos_code"));
                p.setString("mtrl_code",bsLpnStockDb.getString("mtrl_code"));
                p.setString("main_code", suitMtrllocRow.getString("main_code"));
                p.setString("lpn_sku_code", bsLpnStockDb.getString("sku_code"));
                p.setString("pos_code_sku_code", suitMtrllocRow.getString("sku_code"));
                this.smtEquipCommonService.checkSkuCode(p);
            }
        }

        // unused_flag is computed only after every rule has passed; beforeCheckQty uses it to
        // choose between taking remain_qty and asking for a quantity.
        String unusedFlag = this.getUnusedFlag(isShare, moCode, m3);
        //记录批次数据
        Params bsMnLpn = Params.create();
        bsMnLpn.addAll(m3);
        params.setObject("m3", bsMnLpn);
        params.setString("unused_flag",unusedFlag);
    }

    private String getUnusedFlag(String isShare, String moCode, DataRow m3) {
        //判断是否为未使用过的共享LPN
        String unusedFlag = "n";
        String orgCode = m3.getString("org_code");
        String mnCode = m3.getString("mn_code");
        String lpnId = m3.getString("lpn_id");
        int lpnMpStat = m3.getInt("lpn_mp_stat");
        BigDecimal lpnInitQty = m3.getNumeric("lpn_init_qty");
        BigDecimal remainQty = m3.getNumeric("remain_qty");
        String sql = "select 1 \n" +
                " from mes_mo_mtrl_ld \n " +
                " where org_code=:org_code \n " +
                " and lpn_id=:lpn_id ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        // The load-record query only tests existence; a null row means the LPN has never been
        // loaded.
        DataRow tmpRow = this.masterDaoHelper.selectOne(sql, p);
        /**
         * 满足以下条件时为未使用:
         * 非本工单LPN、共享LPN、LPN状态为1、余量等于初始数量、无上料记录
         */
        if(!StringUtils.equals(moCode, mnCode) && StringUtils.equals(isShare, "y")
                && lpnMpStat == 1 && NumberUtils.equal(lpnInitQty, remainQty) && null == tmpRow){
            unusedFlag = "y";
        }
        return unusedFlag;
    }

    private DataRow checkMergeMo(DataRow params, DataRow extParam) {
        //获取取值
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        //判定是否为共享LPN
        String isShare = "n";
        /**
         * 工单属于工单组时:
         *   ①.本工单须存在此物料的用量数据;
         *   ②.阶段参数bsp0001为0时,本工单此物料用量不能为0;
         *   ③.逐个对比同组其它工单,判定物料是否共享
         */
        if(moDb.existsAndNotEmpty("mo_grp")){
            DataRow mtrlParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlParam,params,new String[]{"org_code","mo_code"});
            mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
            String sql = "select tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
            // The order must have a bs_mn_mtrl row for the LPN's material, otherwise smt.msg.0507
            // is raised before any sharing test.
            DataTable bsMnMtrlTable = this.masterDaoHelper.select(sql,mtrlParam);
            BusinessAssertion.isTrue(bsMnMtrlTable.isNotEmpty(),this.messageHelper.getAsFormat("smt.msg.0507",mtrlParam.getString("mtrl_code"),moCode));
            int bsp0001Val = this.bsPhasePrmService.getInt(orgCode,moDb.getString("phase_code"),"bsp0001",false);
            // The comparator returns -1 when a is not greater than b and 1 otherwise, so max
            // yields the largest tn_qty. Example: rows 0 and 2 give 2; with bsp0001 set to 0, only
            // an order whose usage rows are all 0 fails with smt.msg.0509.
            BigDecimal maxTnQty = bsMnMtrlTable.stream().map(x -> x.getNumeric("tn_qty")).max((a,b)-> NumberUtils.lessEqual(a,b)?-1:1).get();
            boolean assignFlag = (bsp0001Val == 0 && NumberUtils.equal(maxTnQty,BigDecimal.ZERO));
            BusinessAssertion.isFalse(assignFlag,this.messageHelper.getAsFormat("smt.msg.0509",mtrlParam.getString("mtrl_code"),moCode));
            // Sharing is then decided pairwise against every other order of the same group.
            isShare = invokeSmtGetMtrlIsShareinGrp(orgCode, moCode, moDb.getString("mo_grp"), bsLpnStockDb.getString("mtrl_code"));
        }

        DataRow result = DataRowImpl.create();
        result.setString("is_share",isShare);
        return result;
    }

    private String invokeSmtGetMtrlIsShareinGrp(String orgCode,String moCode,String moGrp,String mtrlCode){
        // Starts from y and asks smtGetMtrlIsShareInGrp for each other order in the group, with
        // fm_mo_code as this order and to_mo_code as the other; the first n ends the loop. A group
        // with no other order keeps y. The same p row is reused, with only to_mo_code overwritten
        // on each pass.
        DataTable tmpTable = getAllMoInSameMoGrp(orgCode, moGrp, moCode);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code",orgCode);
        p.setString("amtrl_code", mtrlCode);
        p.setString("fm_mo_code", moCode);
        String isShare = "y";
        DataRow resultRow;
        for(DataRowImpl x:tmpTable.getRows()){
            p.setString("to_mo_code", x.getString("mo_code"));
            resultRow = this.smtEquipCommonService.smtGetMtrlIsShareInGrp(p);
            isShare = resultRow.getString("is_share");
            if(StringUtils.equals(isShare, "n")){
                break;
            }
        }

        return isShare;
    }

    private DataTable getAllMoInSameMoGrp(String orgCode,String moGrp,String excludeMoCode){
        DataRow p = DataRowImpl.create();
        StringBuilder sql = new StringBuilder("select org_code,mo_code \n" +
                " from bs_mo \n" +
                " where org_code=:org_code \n" +
                " and mo_grp =:mo_grp \n");
        // The current order is excluded only when its code is non-empty, and the filter and its
        // bind value are added together so the SQL and params always match.
        if(StringUtils.isNotEmpty(excludeMoCode)){
            sql.append(" and mo_code <> :exclude_mo_code ");
            p.setString("exclude_mo_code", excludeMoCode);
        }
        p.setString("org_code",orgCode);
        p.setString("mo_grp",moGrp);

        return this.masterDaoHelper.select(sql.toString(), p);
    }

    private void checkDmdPos(DataRow params,DataRow extParam){
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        DataRow devDb = extParam.getObject("dev_db", DataRow.class);
        // The device model (dmd_code from dev_db) must define at least one pos_type 2 position,
        // otherwise smt.msg.0404 names the device.
        String dmdPosSql = " select 1 from bs_dev_md_pos where org_code=:org_code and dmd_code=:dmd_code and pos_type=2 ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code",params.getString("org_code"));
        p.setString("dmd_code",devDb.getString("dmd_code"));
        boolean hasPos = this.masterDaoHelper.hasData(dmdPosSql,p);
        BusinessAssertion.isTrue(hasPos,this.messageHelper.getAsFormat("smt.msg.0404",devDb.getString("dev_code")));
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam,params,new String[]{"org_code","mo_code","dev_code"});
        String sql = " select a.org_code,a.mo_code,a.wp_code,a.pl_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.sku_code,a.pos_type,a.verb_code,a.pole_value,a.track_num \n" +
                " from bs_mo_mtrlloc a \n" +
                " where a.org_code=:org_code \n" +
                " and a.mo_code=:mo_code  and a.dev_code=:dev_code and a.pos_type=2 ";
        // All pos_type 2 locations of the order on this device are loaded; one of them must carry
        // the LPN's material, otherwise smt.msg.0405 is raised.
        DataTable mtrllocDataTable = this.masterDaoHelper.select(sql,mtrllocParam);
        boolean hasMtrl = false;
        for(DataRow mtrllocRow:mtrllocDataTable.getRows()){
            if(bsLpnStockDb.getString("mtrl_code").equals(mtrllocRow.getString("mtrl_code"))){
                hasMtrl = true;
                break;
            }
        }
        BusinessAssertion.isTrue(hasMtrl,this.messageHelper.getAsFormat("smt.msg.0405",bsLpnStockDb.getString("lpn"),devDb.getString("dev_code")));
    }

    private DataRow checkLpnMtrl(DataRow params, DataRow extParam){
        String orgCode = params.getString("org_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        String isBreakCheck = extParam.getString("is_break_check");
        String mesp0134Val = extParam.getString("mesp0134_val");
        // The MSD shelf-life check is skipped only when is_break_check is y and mesp0134 includes
        // 2; this is separate from the RC switch, which uses 1.
        boolean ignoreMsd = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 2);

        // 根据LPN物料编码，站点查询出物料基本配置信息
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code",orgCode);
        mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        // The bs_mtrl row is returned whether or not the material is moisture-sensitive, so
        // non-MSD materials pass straight through.
        DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl",mtrlParam,9L);
        // 如果物料为湿敏
        if("y".equals(bsMtrl.getString("is_msd"))){
            if(!ignoreMsd){
                //校验是否已超出存活期
                this.smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockDb.getString("lpn_id"));
            }
            //校验LPN的湿敏状态;阶段参数mesp0001包含1时不校验
            String mesp0001 = this.bsPhasePrmService.getString(orgCode,moDb.getString("phase_code"),"mesp0001",false);

            // The msd_stat rule ignores the break switch: it is skipped only when the phase
            // parameter mesp0001 includes 1, and otherwise msd_stat must be 1.
            boolean isMesp0001Included = BsUtils.includeElement(mesp0001,1);
            if(!isMesp0001Included && 1 != bsLpnStockDb.getInt("msd_stat")){
                String msg = this.messageHelper.getAsFormat("smt.msg.0503",new Object[]{bsLpnStockDb.getString("lpn")});
                throw new BusinessException(msg);
            }
        }
        return bsMtrl;
    }

    private DataRow checkLpnStock(DataRow params, DataRow extParam){
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String isBreakCheck = extParam.getString("is_break_check");
        String mesp0134Val = extParam.getString("mesp0134_val");
        //LPN校验
        this.bsLpnCommonService.checkSeqLpn(lpn, orgCode);
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", orgCode);
        bsLpnStockParams.setString("lpn", lpn);

        // The base mask always applies; the bit 0x100000000 is ORed in only when RC is not
        // skipped, so a break with mesp0134 including 1 sends the base mask alone.
        long checkType = 284676101121L;
        boolean ignoreRc = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 1);
        if(!ignoreRc){
            checkType |= 0x100000000L;
        }
        DataRow bsLpnStockDb = this.checkHelper.checkData("bs_lpn_stock",bsLpnStockParams,checkType);

        return bsLpnStockDb;
    }
    /**
     * 根据LPN状态判断是否需要盘点、借用或输入数量
     */
    public void beforeCheckQty(DataRow params){
        // Sets flags for the next client step from m3.lpn_mp_stat. State 2 sets is_rack and stops,
        // and state 6 sets is_check plus either is_qty or a default inventory_qty. State 1 on this
        // order sets nothing, and any other case sets is_borrow.
        this.checkHelper.checkParams(params, new String[]{"mo_code","m3"}, 3L);
        String moCode = params.getString("mo_code");
        DataRow m3 = params.getObject("m3",DataRow.class);
        if(2 == m3.getInt("lpn_mp_stat")){
            params.setString("is_rack", "y");
            return;
        }else if(6 == m3.getInt("lpn_mp_stat")){//借用中
            params.setString("is_check", "y");//需要盘点
            // For a borrowed LPN, is_check_qty y means the operator must type the quantity;
            // otherwise the count defaults to the batch remain_qty.
            if("y".equals(m3.getString("is_check_qty"))){
                params.setString("is_qty", "y");//需要输入上机数量
                return;
            }
            params.setNumeric("inventory_qty",m3.getNumeric("remain_qty"));
            return;
        }else if((1 == m3.getInt("lpn_mp_stat")
                && moCode.equals(m3.getString("mn_code")))){//本工单LPN
            return;
        }
        //其余情况走借用逻辑
        params.setString("is_borrow", "y");

        // An untouched shared LPN (unused_flag y) is borrowed whole at remain_qty; any other
        // borrow needs an entered quantity, which validateConfirmAuthority guards. Example: state
        // 1 on another order, shared, never loaded, gives inventory_qty equal to remain_qty.
        if("y".equals(params.getString("unused_flag"))){
            params.setNumeric("inventory_qty",m3.getNumeric("remain_qty"));
        }else{
            params.setString("is_qty", "y");//需要输入上机数量
        }
    }

    public void checkInvertoryQty(final DataRow params){
        // Without an inventory_qty there is nothing to range-check, so the method returns early.
        if(params.notExistsOrIsEmpty("inventory_qty")){
            return ;
        }
        BigDecimal qty = this.checkHelper.checkDataRowAndGetValue(params, "inventory_qty", 3L, BigDecimal.class);
        DataRow m3 = params.getObject("m3",DataRow.class);
        BigDecimal remainQty = m3.getNumeric("remain_qty");
        // The count is checked by checkNumberDataRow with zero and the batch remain_qty from m3 as
        // its bounds.
        this.checkHelper.checkNumberDataRow(params, "inventory_qty", 65539L, BigDecimal.ZERO, remainQty);
    } 

    /**
     * 需要输入数量时,校验用户是否有confirm权限,没有则报错
     */
    public void validateConfirmAuthority(final DataRow params){
        String orgCode = params.getString("org_code");
        // Runs only when is_qty is y; both the org-scoped and the plain confirm URL permission
        // must be granted, and missing either raises smt.msg.0467 with the user code.
        boolean needCheck = params.existsAndNotEmpty("is_qty") && "y".equals(params.getString("is_qty"));
        if(needCheck){
            boolean authorBool = this.authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = this.authorityHelper.allowUrl("confirm");
            if(!authorBool || !authorBoolMenu){
                String userCode = this.requestHelper.getUser().getUserCode();
                throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0467", userCode));
            }
        }
    }

    /**
     * 盘点或借用LPN
     */
    public void invokeMtrlQdOrLpnBorrow(DataRow params){
        // Acts only when is_check or is_borrow is present; beforeCheckQty sets at most one of
        // them, and if both were y the count branch below would take precedence.
        if(params.notExistsOrIsNull("is_check") && params.notExistsOrIsNull("is_borrow")){
            //不是盘点,也不是借用,那么直接退出方法
            return;
        }
        checkHelper.checkParams(params, new String[]{"org_code","pl_code","mo_code","dev_code","lpn_qrcode","inventory_qty","pos_code"}, 3L);
        String moCode = params.getString("mo_code");
        // checkScanLpn runs again so that m3 and the other derived keys reflect current data
        // before anything is written.
        checkScanLpn(params);
        DataRow m3 = params.getObject("m3",DataRow.class);
        // A state 1 LPN already on this order needs neither counting nor borrowing, so reaching
        // here with one raises smt.msg.0492.
        if(m3.getInt("lpn_mp_stat") == 1  && moCode.equals(m3.getString("mn_code"))){
            //LPN已分配本工单,不需要盘点或借用
            String msg = this.messageHelper.getAsFormat("smt.msg.0492",m3.getString("lpn"));
            throw new BusinessException(msg);
        }
        int optSrcType = 140;
        //根据站点,工单,设备,料号,位置,查询供料数据
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam,params,new String[]{"org_code","pl_code","mo_code","dev_code","pos_code"});
        moMtrllocParam.setString("mtrl_code",  m3.getString("mtrl_code"));

        // The location is looked up by line, order, device, position and the LPN's material; its
        // first row supplies main_code, wp_code and the device, sub and position codes for the
        // transaction, and an empty result raises wms.msg.1166.
        DataTable moMtrllocTable = queryMoMtrllocByMoDevPos(moMtrllocParam);
        if(moMtrllocTable.isEmpty()){
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1166",moMtrllocParam.getString("mtrl_code"),moMtrllocParam.getString("mo_code")));
        }
        DataRow mtrllocRow = moMtrllocTable.get(0);

        DataRow p = DataRowImpl.create();
        p.setString("org_code",params.getString("org_code"));
        p.setString("mo_code",params.getString("mo_code"));
        DataRow curMoDb = this.checkHelper.checkData("bs_mo", p, 3L);
        boolean getNewMnLpnFlag = false;//是否需要重新获取批次数据
        if(params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check"))){
            //盘点
            getNewMnLpnFlag = true;
            BigDecimal qty = params.getNumeric("inventory_qty");
            // The count must be greater than zero before tranMtrlQdCheckQty validates it against
            // the batch.
            if(NumberUtils.lessEqual(qty, BigDecimal.ZERO)){
                throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero", this.messageHelper.get("column.inventory_qty") + this.messageHelper.get("common.colon") + NumberUtils.toStr(qty)));
            }
            //校验盘点数量
            p.clear();
            p.setObject("org_code", params.getString("org_code"));
            p.setObject("phase_code", curMoDb.getObject("phase_code"));
            p.setObject("mo_code", params.getString("mo_code"));
            p.setObject("lpn_id", m3.getObject("lpn_id"));
            p.setObject("lpn", m3.getObject("lpn"));
            p.setObject("mn_inc", m3.getObject("mn_inc"));
            p.setObject("qty", params.getObject("inventory_qty"));
            // The count is checked before it is saved, and p is cleared between the two calls so
            // the save receives only its own keys.
            this.mesTranMtrlQdCommonService.tranMtrlQdCheckQty(p);
            //保存盘点
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, curMoDb, new String[]{"org_code","mo_code","phase_type"});
            BsUtils.setColumnCodeAndValueFromRow(p ,m3, new String[]{"lpn_id","lpn","mn_inc","feeder_code"});
            p.setObject("qty",params.getObject("inventory_qty"));
            p.setObject("pl_code_t",params.getObject("pl_code"));
            p.setObject("main_code", mtrllocRow.getObject("main_code"));
            p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            p.setObject("wp_code_t",mtrllocRow.getObject("wp_code"));
            p.setObject("is_wrqueue","n");
            p.setObject("opt_src_type",optSrcType);
            String sourceMsg = this.messageHelper.get("smt.msg.1387");
            // validateAndGetSnList may throw before the save; when the LPN has child LPNs in the
            // SN tree, their codes are attached as sn_list.
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), m3, sourceMsg);
            if(!snList.isEmpty()){
                p.setObject("sn_list",snList);
            }
            this.mesTranMtrlQdCommonService.tranMtrlQdSave(p);
        }else if(params.existsAndNotNull("is_borrow") && "y".equals(params.getString("is_borrow"))){
            //借用
            getNewMnLpnFlag = true;
            p.clear();
            p.setObject("org_code", params.getObject("org_code"));
            p.setObject("pl_code_t",params.getObject("pl_code"));
            p.setObject("mo_code_t", curMoDb.getObject("mo_code"));
            p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            p.setObject("lpn_id", m3.getObject("lpn_id"));
            p.setObject("lpn", m3.getObject("lpn"));
            p.setObject("mn_inc",m3.getObject("mn_inc"));
            p.setObject("qty",params.getObject("inventory_qty"));
            p.setObject("opt_src_type",optSrcType);
            // The borrow also validates its quantity before saving and applies the same SN rule;
            // the different source text, smt.msg.1384 instead of 1387, lets the SN error name the
            // operation.
            this.smtOtherManageCommonService.wholeLpnBorrowValidateQty(p);

            String sourceMsg = this.messageHelper.get("smt.msg.1384");
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), m3, sourceMsg);
            if(!snList.isEmpty()){
                p.setObject("sn_list",snList);
            }

            this.smtOtherManageCommonService.wholeLpnBorrowSave(p);
        }
        // Both branches change the batch, so m3 is fetched again by lpn_id and replaced in params;
        // save and the device messages then read this refreshed row.
        if(getNewMnLpnFlag){//需要对m3数据更新
            DataRow bsParams = DataRowImpl.create();
            bsParams.setString("aorg_code", params.getString("org_code"));
            bsParams.setString("alpn_id", m3.getString("lpn_id"));
            m3 = this.bsService.bsGetLpnLastMnInfo(bsParams);
            //重新赋值
            Params bsMnLpn = Params.create();
            bsMnLpn.addAll(m3);
            params.setObject("m3",bsMnLpn);
            //需出站QC时,校验出站QC状态
            if(m3.existsAndNotEmpty("is_out_qc") && "y".equals(m3.getString("is_out_qc"))){
                DataRow mnLpnQcParam = DataRowImpl.create();
                mnLpnQcParam.setObject("mn_inc",m3.getObject("mn_inc"));
                DataRow mnLpnQcDb = this.checkHelper.checkData("bs_mn_lpn_qc",mnLpnQcParam, 0L);
                if(mnLpnQcDb == null || mnLpnQcDb.getInt("out_qc_stat") == 0){
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0831", m3.getString("lpn")));
                }
            }
        }
    }

    /**
     * 校验LPN数量与SN数据是否匹配,并递归获取其下的LPN列表
     *
     * @param qty 盘点数量
     * @param lpnBsMnLpnRow 批次lpn附带的数据
     */
    private List<String> validateAndGetSnList(BigDecimal qty, DataRow lpnBsMnLpnRow, String sourceMsg){
        // With SN data, only an untouched LPN handled at its full initial quantity passes.
        // Example: init 100, remain 100 and qty 100 pass; qty 80 fails; any remain other than 100
        // fails whatever qty is. Without SN data nothing is rejected here.
        long mnInc = lpnBsMnLpnRow.getLong("mn_inc");
        String extLpn = lpnBsMnLpnRow.getString("lpn");
        BigDecimal lpnInitQty = lpnBsMnLpnRow.getNumeric("lpn_init_qty");
        BigDecimal remainQty = lpnBsMnLpnRow.getNumeric("remain_qty");
        String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc",mnInc);
        p.setObject("ext_lpn",extLpn);
        Boolean hasSn = this.masterDaoHelper.hasData(sql,p);
        boolean initQtyEqRemainQtyBool = NumberUtils.equal(lpnInitQty, remainQty);
        boolean qtyEqInitQtyBool = initQtyEqRemainQtyBool && NumberUtils.equal(qty, lpnInitQty);
        //存在SN时,只允许未使用的LPN按初始数量整体处理
        boolean flag = hasSn && (!initQtyEqRemainQtyBool || initQtyEqRemainQtyBool&&!qtyEqInitQtyBool);
        if(flag){
            String errMsg = this.messageHelper.getAsFormat("smt.msg.1310",extLpn, qty, lpnInitQty,sourceMsg);
            throw new BusinessException(errMsg);
        }
        List<DataRow> resultRowList = new ArrayList<>();
        // Child LPNs are collected recursively from the SN tree starting at this mn_inc and LPN;
        // only their lpn values are returned, and the list may be empty.
        this.smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, extLpn, resultRowList);
        return resultRowList.stream().map(x->x.getString("lpn")).collect(Collectors.toList());
    }

    /**
     * 扫描上料点;
     */
    public void checkScanPos(final DataRow params){
        // Requires m3 from checkScanLpn; the location query has no mtrl_code filter here, so every
        // material at the position comes back.
        this.checkHelper.checkParams(params, new String[]{"org_code","mo_code", "dev_code", "lpn", "pos_code","m3"}, 3L);
        DataRow m3 = params.getObject("m3",DataRow.class);
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam,params,new String[]{"org_code","pl_code","mo_code","dev_code","pos_code"});
        DataTable moMtrllocTable = queryMoMtrllocByMoDevPos(moMtrllocParam);
        if(moMtrllocTable.isEmpty()){
            String preMsg = this.checkHelper.getColumnNameAndValue(params,new String[]{"mo_code","dev_code","pos_code"});
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0887",preMsg));
        }
        DataRow mtrllocRow = moMtrllocTable.get(0);
        // Only the first location row's pos_type is checked against 2; the material match below
        // scans all rows.
        this.checkHelper.checkStat(mtrllocRow,"pos_code","pos_type",2);
        /**寻找与LPN物料信息符合的记录
         *
         */
        DataRow suitMtrllocRow = null;
        // bs_lpn_stock is looked up with params itself, so whatever keys params already holds,
        // such as org_code and lpn, make up the lookup.
        DataRow bsLpnStockDb = this.checkHelper.checkData("bs_lpn_stock",params,3L);
        for(DataRow cutMtrllocRow:moMtrllocTable.getRows()){
            if(bsLpnStockDb.getString("mtrl_code").equals(cutMtrllocRow.getString("mtrl_code"))){
                suitMtrllocRow = cutMtrllocRow;
                break;
            }
        }
        // If no location at this device and position carries the LPN's material, smt.msg.0406 is
        // raised.
        if(suitMtrllocRow == null){
            //上料点供料数据不存在
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0406",bsLpnStockDb.getString("mtrl_code"),params.getString("dev_code"),params.getString("pos_code")));
        }

        /**
         * 物料使用SKU时,校验LPN与上料点的SKU
         */
        //根据料号,站点获取bs_mtrl
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code",params.getString("org_code"));
        mtrlParam.setString("mtrl_code",bsLpnStockDb.getString("mtrl_code"));
        DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl",mtrlParam,9L);
        // Unlike checkBsMnLpn, only the matched location is sent to mesGetCrtSkuTag; tag 1 with a
        // sku_code on either side triggers checkSkuCode.
        if(StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")){
            DataRow crtSkuParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam,params,new String[]{"org_code","mo_code"});
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam,suitMtrllocRow,new String[]{"mtrl_code","main_code"});
            DataRow crtSkuTet = this.mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
            int tag = crtSkuTet.getInt("tag");
            if(tag == 1 && (bsLpnStockDb.existsAndNotEmpty("sku_code") || suitMtrllocRow.existsAndNotEmpty("sku_code"))){
                DataRow p = DataRowImpl.create();
                p.setString("org_code", params.getString("org_code"));
                p.setString("mo_code", params.getString("mo_code"));
                p.setString("dev_code", suitMtrllocRow.getString("dev_code"));
                p.setString("pos_code", suitMtrllocRow.getString("pos_code"));
                p.setString("mtrl_code",bsLpnStockDb.getString("mtrl_code"));
                p.setString("main_code", suitMtrllocRow.getString("main_code"));
                p.setString("lpn_sku_code", bsLpnStockDb.getString("sku_code"));
                p.setString("pos_code_sku_code", suitMtrllocRow.getString("sku_code"));
                this.smtEquipCommonService.checkSkuCode(p);
            }
        }
        // pole_value_tip is always set; it is empty when the location has no pole_value, because
        // createPoleValueTipMsg then returns null and isNotEmpty(null) is false.
        String poleValueTip = createPoleValueTipMsg(suitMtrllocRow);
        StringBuilder poleValueTipBuilder = new StringBuilder();
        if(StringUtils.isNotEmpty(poleValueTip)){
            String warningMsg = this.messageHelper.getAsFormat("smt.msg.0891", new Object[0]);
            poleValueTipBuilder.append(warningMsg).append(poleValueTip);
        }
        params.setString("pole_value_tip",poleValueTipBuilder.toString());
    }


    /**
     * 扫描料盘;
     */
    public void checkScanTray(final DataRow params){
        this.checkHelper.checkParams(params, new String[]{"org_code", "tray_code"}, 3L);
        String orgCode = params.getString("org_code");
        String trayCode = params.getString("tray_code");
        DataRow spareParam = DataRowImpl.create();
        spareParam.setString("org_code",params.getString("org_code"));
        spareParam.setString("spare_code",trayCode);
        // tray_code is looked up as a bs_spare spare_code; a null result is reported as undefined
        // under the tray_code column.
        DataRow bsSpareRow = this.checkHelper.checkData("bs_spare",spareParam,0L);
        if(bsSpareRow == null) {
            spareParam.setString("tray_code", params.getString("tray_code"));
            String msg = this.checkHelper.getColumnUndefinedMsg(spareParam, new String[]{"tray_code", "org_code"});
            throw new BusinessException(msg);
        }
        /**
         * 1、料盘的smd_type必须为5
         * 2、料盘的spare_stat必须为0
         */
        if(bsSpareRow.getInt("smd_type") != 5){
            String smdTypeName = this.columnMapHelper.getColumnValueName("smd_type",bsSpareRow.getInt("smd_type"));
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0135",bsSpareRow.getString("spare_code"),bsSpareRow.getString("smd_code"),smdTypeName));
        }

        if(bsSpareRow.getInt("spare_stat") != 0){
            String spareStatName = this.columnMapHelper.getColumnValueName("spare_stat",bsSpareRow.getInt("spare_stat"));
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1475",bsSpareRow.getString("spare_code"),spareStatName));
        }
        //查询出料盘,料盘类型表
        DataRow smdParam = DataRowImpl.create();
        smdParam.setString("org_code",bsSpareRow.getString("org_code"));
        smdParam.setString("smd_code",bsSpareRow.getString("smd_code"));
        // The spare row and its model row are both passed to bsCheckSpareTimesAndDays with
        // smd_type 5.
        DataRow bsSpareMdRow = this.checkHelper.checkData("bs_spare_md",smdParam,5L);
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("dsspare", bsSpareRow);
        p.setObject("dsSmd", bsSpareMdRow);
        p.setObject("asmd_type", 5);
        this.bsService.bsCheckSpareTimesAndDays(p);
        //tray_bind_stat=1表示有效绑定,料盘存在有效绑定记录时报错
        String sql = "select a.* \n" +
                " from smt_tray_bind a\n" +
                " where a.org_code =:org_code \n" +
                " and a.tray_code =:tray_code \n" +
                " and a.tray_bind_stat =1 \n";
        DataRow trayParam = DataRowImpl.create();
        trayParam.setString("org_code",orgCode);
        trayParam.setString("tray_code",trayCode);
        // Only an active binding (tray_bind_stat 1, the value insertSmtTrayBind writes) blocks the
        // tray, so one tray holds at most one active binding.
        DataRow smtTrayBindRow = this.masterDaoHelper.selectOne(sql,trayParam);
        if(smtTrayBindRow!=null) {
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1476", new Object[]{trayCode, params.getString("lpn")}));
        }
    }

    public void checkInputStartX(final DataRow params){
        // start_x must lie in (0, col_num]. The spec comes from ds_tray_mtrl_row set by
        // checkScanLpn, or from checkSupTray when absent. Example: with col_num 10, start_x 0 and
        // 11 are both rejected with the range text "(0~10]".
        this.checkHelper.checkParams(params,new String[]{"org_code","start_x","bs_lpn_stock_db"},3L);
        DataRow bsLpnStockDb = (DataRow)params.getObject("bs_lpn_stock_db",DataRowImpl.class);
        int startX = params.getInt("start_x");
        DataRow dsTrayMtrlRow = null;
        if(params.existsAndNotEmpty("ds_tray_mtrl_row")){
            dsTrayMtrlRow = params.getObject("ds_tray_mtrl_row",DataRow.class);
        }else{
            dsTrayMtrlRow = this.checkSupTray(bsLpnStockDb);
        }
        boolean isXValid = startX>0 && startX<=dsTrayMtrlRow.getInt("col_num");
        if(!isXValid){
            //x轴开始位置允许的范围为(0~列数]
            String rangStr = "(0~"+dsTrayMtrlRow.getInt("col_num")+"]";
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1472",new Object[]{startX,rangStr}));
        }
    }

    public void checkInputStartY(final DataRow params){
        // Applies the same range rule to start_y against row_num, then checks the device tray
        // parameters and whether the remaining quantity fits on the tray.
        this.checkHelper.checkParams(params,new String[]{"org_code","dev_code","start_y","bs_lpn_stock_db"},3L);
        DataRow bsLpnStockDb = (DataRow)params.getObject("bs_lpn_stock_db",DataRowImpl.class);
        int startY = params.getInt("start_y");
        DataRow dsTrayMtrlRow = null;
        if(params.existsAndNotEmpty("ds_tray_mtrl_row")){
            dsTrayMtrlRow = params.getObject("ds_tray_mtrl_row",DataRow.class);
        }else{
            dsTrayMtrlRow = this.checkSupTray(bsLpnStockDb);
        }
        boolean isXValid = startY>0 && startY<=dsTrayMtrlRow.getInt("row_num");
        if(!isXValid){
            //y轴开始位置允许的范围为(0~行数]
            String rangStr = "(0~"+dsTrayMtrlRow.getInt("row_num")+"]";
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1473",new Object[]{startY,rangStr}));
        }

        // bs_dev_joint is looked up with params; a null row reports the collect_params column for
        // the device.
        DataRow dsDevTrayRow = this.checkHelper.checkData("bs_dev_joint",params,0L);
        if(dsDevTrayRow == null){
            //设备未维护料盘参数
            String keyName = this.messageHelper.get("column.collect_params");
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1477",params.getString("dev_code"),keyName));
        }

        //检验dev_tray_psp
        if (dsDevTrayRow.notExistsOrIsEmpty("dev_tray_psp") || dsDevTrayRow.getInt("dev_tray_psp") == 0){
            // dev_tray_psp and dev_tray_fd must both be set and nonzero because getTrayQty
            // branches on them.
            String keyName = this.messageHelper.get("column.dev_tray_psp");
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1477",params.getString("dev_code"),keyName));
        }

        //检验dev_tray_fd
        if (dsDevTrayRow.notExistsOrIsEmpty("dev_tray_fd") || dsDevTrayRow.getInt("dev_tray_fd") == 0){
            String keyName = this.messageHelper.get("column.dev_tray_fd");
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1477",params.getString("dev_code"),keyName));
        }
        //校验是否超过最大位置
        DataRow dsMnLpnRow = null;
        // m3 from params is preferred; otherwise the batch is fetched by the stock row's lpn_id.
        if(params.existsAndNotEmpty("m3")){
            dsMnLpnRow = params.getObject("m3",DataRow.class);
        }else{
            DataRow bsParams = DataRowImpl.create();
            bsParams.setString("aorg_code", params.getString("org_code"));
            bsParams.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
            dsMnLpnRow = this.bsService.bsGetLpnLastMnInfo(bsParams);
        }
        String lpn = dsMnLpnRow.getString("lpn");
        BigDecimal remainQty = dsMnLpnRow.getNumeric("remain_qty");
        DataRow trayQtyRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(trayQtyRow,dsTrayMtrlRow,new String[]{"row_num","col_num"});
        BsUtils.setColumnCodeAndValueFromRow(trayQtyRow,params,new String[]{"start_x","start_y"});
        BsUtils.setColumnCodeAndValueFromRow(trayQtyRow,dsDevTrayRow,new String[]{"dev_tray_psp","dev_tray_fd"});
        // The cells from the start position to the tray end must hold remain_qty. Example: row 4,
        // col 5, start (2,3), fd 1 and psp 1 give 14 cells, so a remain_qty of 15 is rejected with
        // smt.msg.1478.
        trayQtyRow = this.getTrayQty(trayQtyRow);
        int atrayQty = trayQtyRow.getInt("atray_qty");
        if(NumberUtils.greater(remainQty,atrayQty)){
            //LPN剩余数量超过从该位置到料盘末尾可放的数量
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1478",new Object[]{lpn,remainQty,atrayQty}));
        }
    }

    public DataRow getTrayQty(final DataRow params){
        //按料盘排列方式计算从起始位置到料盘末尾可放的数量
        DataRow result = DataRowImpl.create();
        int row = params.getInt("row_num");
        int col = params.getInt("col_num");
        int x = params.getInt("start_x");
        int y = params.getInt("start_y");
        int devTrayPsp = params.getInt("dev_tray_psp");
        int devTrayFd = params.getInt("dev_tray_fd");
        int atrayQty = 0;
        if(devTrayFd == 1){
            if(devTrayPsp == 1){
                // Example with row 4, col 5, x 2, y 3: (5-2)*4 + (4-3+1) = 14.
                atrayQty = (col-x)*row + (row-y + 1);
            }else if(devTrayPsp == 2){
                atrayQty = (col-x)*row + y;
            }else if(devTrayPsp == 3){
                // The same tray with psp 3 gives (2-1)*4 + 3 = 7.
                atrayQty = (x-1)*row + y;
            }else if(devTrayPsp == 4){
                atrayQty = (x-1)*row + (row-y + 1);
            }
        }else if (devTrayFd == 2) {
            if(devTrayPsp == 1){
                // The same tray with fd 2 and psp 1 gives (4-3)*5 + (5-2+1) = 9.
                atrayQty = (row-y)*col + (col-x +1);
            }else if(devTrayPsp == 2){
                atrayQty = (y-1)*col + (col-x +1);
            }else if(devTrayPsp == 3){
                // The same tray with fd 2 and psp 3 gives (3-1)*5 + 2 = 12.
                atrayQty = (y-1)*col + x;
            }else if(devTrayPsp == 4){
                atrayQty = (row-y)*col + x;
            }
        }

        result.setObject("atray_qty",atrayQty);
        return result;
    }
    /**
     * 保存前执行全部校验;
     */
    public void checkBeforeSave(final DataRow params){
        // checkScanLpn runs first because it sets lpn, m3, bs_lpn_stock_db and ds_tray_mtrl_row,
        // which the later checks read; the count and borrow step and the confirm-permission check
        // are not part of this sequence.
        this.checkScanLpn(params);
        this.checkScanPos(params);
        this.checkInvertoryQty(params);
        this.checkScanTray(params);
        this.checkInputStartX(params);
        this.checkInputStartY(params);
    }

    /**
     * 保存</br>
     *      1、生成当前盘装绑定实体;
     */
    @MasterTransactional
    public void save(final DataRow params){
        //必要参数校验
        this.checkHelper.checkParams(params, new String[]{"org_code","pl_code","mo_code","dev_code","m3","pos_code","tray_code","start_x","start_y"}, 3L);
        // Values come from m3 and the scanned inputs, so the scan checks must already have filled
        // params.
        String orgCode = params.getString("org_code");
        DataRow m3 = params.getObject("m3",DataRow.class);
        String lpn = m3.getString("lpn");
        String lpnId = m3.getString("lpn_id");
        //判断当前LPN是否原材LPN
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", m3.getString("lpn_id"));
        // The stock row is fetched by lpn_id; a non-empty ext_lpn marks a raw-material LPN, and
        // that field is cleared before binding.
        DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock",p,5L);
        String extLpn = bsLpnStockRow.getString("ext_lpn");
        if(StringUtils.isNotEmpty(extLpn)){//为原材lpn
            clearBsLpnStockExtLpn(bsLpnStockRow);
        }
        //物料为湿敏时,根据LPN的湿敏状态进行解包或结束处理
        p.clear();
        p.setString("org_code",orgCode);
        p.setString("mtrl_code",  m3.getString("mtrl_code"));
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl",p,5L);
        String isMsd = bsMtrlRow.getString("is_msd");
        int msdStat = bsLpnStockRow.getInt("msd_stat");
        // For MSD material, msd_stat 0 or 3 triggers unpacking and 4 triggers the thc-out
        // handling; any other state changes nothing here.
        if(StringUtils.equals(isMsd, "y")){
            if(msdStat == 0 || msdStat == 3){
                invokeDisposeSaveUnPackLpn(orgCode, lpn, lpnId);
            }
            if(4 == msdStat){
                invokeDisposeLpnThcOut(orgCode, lpn, lpnId);
            }
        }

        // The bind row is inserted before the logs because both logs carry its full content.
        DataRow insertSmtTrayBindRow = insertSmtTrayBind(params);
        BsLogDto bsLogs = new BsLogDto();
        bsLogs.getBody().setObject("org_code", params.getObject("org_code"));
        // The business log uses event EVT_MES00055 with the LPN, material, remain_qty and order,
        // plus the smt_tray_bind row as detail.
        bsLogs.getBody().setObject("evt_code", "EVT_MES00055");
        bsLogs.getBody().setObject("lpn_id", lpnId);
        bsLogs.getBody().setObject("lpn", lpn);
        bsLogs.getBody().setObject("mtrl_code", m3.getObject("mtrl_code"));
        bsLogs.getBody().setObject("lpn_qty", m3.getObject("remain_qty"));
        bsLogs.getBody().setObject("mo_code", params.getObject("mo_code"));
        DataRow otherRow = bsLogs.add("smt_tray_bind");
        otherRow.addAll(insertSmtTrayBindRow);
        this.bsService.insertBsLog(bsLogs);
        //记录操作日志
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type",  "a");
        logParams.setObject("log_data", insertSmtTrayBindRow);
        // The ims log is written with type a and the tray code as its document code.
        logParams.setString("doc_code", CoreUtils.getColumnValue(params, new String[]{"tray_code"}));
        this.masterDaoHelper.insertImsLog(logParams);
    }

    private DataRow insertSmtTrayBind(DataRow params){
        DataRow m3 = params.getObject("m3",DataRow.class);
        DataRow insertRow = DataRowImpl.create();
        // tray_bind_inc comes from a sequence. Location keys and the LPN come from m3, mo_code
        // from m3.mn_code and bind_qty from remain_qty. tray_bind_stat 1 is the active state that
        // checkScanTray looks for.
        insertRow.setLong("tray_bind_inc",  this.masterDaoHelper.getSequenceValue("tray_bind_inc"));
        BsUtils.setColumnCodeAndValueFromRow(insertRow,m3,new String[]{"org_code","mn_inc","pl_code","wp_code","dev_code","sub_code","pos_code","mtrl_code","is_main","main_code","lpn_id","lpn"});
        insertRow.setObject("mo_code", m3.getString("mn_code"));
        insertRow.setObject("tray_code", params.getString("tray_code"));
        insertRow.setObject("tray_bind_stat",  1);
        insertRow.setObject("bind_qty", m3.getObject("remain_qty"));
        insertRow.setObject("bind_by", this.requestHelper.getUser().getUserCode());
        insertRow.setObject("bind_date", this.masterDaoHelper.getServerDateTime());
        insertRow.setObject("psp_x", params.getObject("start_x"));
        insertRow.setObject("psp_y", params.getObject("start_y"));
        this.masterDaoHelper.insertTable("smt_tray_bind", insertRow);
        return insertRow;
    }

    /**
     * 湿敏LPN解包
     * @param orgCode
     * @param lpn
     * @param lpnId
     */
    private void invokeDisposeSaveUnPackLpn(String orgCode,String lpn,String lpnId){
        // The unpack check runs before the save with the same p, and the LPN is passed as
        // lpn_qrcode.
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("lpn_qrcode",lpn);
        p.setString("lpn_id",lpnId);
        this.wmsMsdManageService.disposeCheckUnpackLpn(p);
        this.wmsMsdManageService.disposeSaveUnpackLpn(p);
    }

    private void invokeDisposeLpnThcOut(String orgCode,String lpn,String lpnId){
        // Follows the same check-then-save pattern for the thc-out operation, again passing the
        // LPN as lpn_qrcode.
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("lpn_qrcode",lpn);
        p.setString("lpn_id",lpnId);
        this.wmsMsdManageService.disposeCheckThcOutLpn(p);
        this.wmsMsdManageService.disposeSaveLpnThcOut(p);
    }

    /**
     * 清除LPN库存上的原材LPN
     * @param bsLpnStockRow
     */
    private void clearBsLpnStockExtLpn(DataRow bsLpnStockRow){
        DataRow p = DataRowImpl.create();
        // updateTable receives ext_lpn set to null together with the current lpn_id and ext_lpn
        // under old_ keys.
        p.setNull("ext_lpn");
        p.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
        p.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
        this.masterDaoHelper.updateTable("bs_lpn_stock", p);
    }

    private DataTable queryMoMtrllocByMoDevPos(DataRow params){
        // The five keys are mandatory, and main_code and mtrl_code filters are appended only when
        // present. checkScanPos therefore gets every material at the position, while
        // invokeMtrlQdOrLpnBorrow narrows to the LPN's material.
        this.checkHelper.checkParams(params, new String[]{"org_code","pl_code","mo_code","dev_code","pos_code"}, 3L);
        String sql = "select a.* \n"+
                " from bs_mo_mtrlloc a\n"+
                " where a.org_code =:org_code \n"+
                " and a.mo_code =:mo_code \n"+
                " and a.dev_code =:dev_code \n"+
                " and a.pl_code =:pl_code \n"+
                " and a.pos_code=:pos_code \n";
        StringBuilder strBuil = new StringBuilder(sql);
        if(params.existsAndNotEmpty("main_code")){
            strBuil.append(" and a.main_code =:main_code \n");
        }
        if(params.existsAndNotEmpty("mtrl_code")){
            strBuil.append(" and a.mtrl_code =:mtrl_code \n");
        }
        DataTable moMtrllocTable = this.masterDaoHelper.select(strBuil.toString(),params);
        return moMtrllocTable;
    }

    // 根据供料数据的极性值创建提示信息
    private String createPoleValueTipMsg(DataRow bsMoMtrllocRow){
        // Returns null, not an empty string, when the location has no pole_value.
        String tip = null;
        if(bsMoMtrllocRow.existsAndNotEmpty("pole_value")){
            String poleValue = bsMoMtrllocRow.getString("pole_value");
            tip = this.messageHelper.getAsFormat("smt.msg.1391",new Object[]{poleValue});
        }
        return tip;
    }

    //校验LPN上的物料是否为ESD物料，并根据物料编码创建提示信息
    @Deprecated
    private String createEsdTipMsg(DataRow lpnBsMtrlRow) {
        // Returns an empty string unless is_esd is y, and then the smt.msg.1390 text with the
        // material code.
        String tip = "";
        if(lpnBsMtrlRow.existsAndNotEmpty("is_esd")){
            String isEsd = lpnBsMtrlRow.getString("is_esd");
            if("y".equals(isEsd)){
                tip = this.messageHelper.getAsFormat("smt.msg.1390",new Object[]{lpnBsMtrlRow.getString("mtrl_code")});
            }
        }
        return tip;
    }

    private String getMesp0134(String orgCode, String phaseCode){
        // Falls back to an empty string when the phase parameter is not set.
        String mesp0134Val = this.bsPhasePrmService.getStringDef(orgCode, phaseCode, "mesp0134", "");
        return mesp0134Val;
    }

    public DataRow sendMtrlRegTrayForDevDepthDock(DataRow params){
        DataRow result = DataRowImpl.create();
        // Builds a one-LPN request from m3 and ds_tray_mtrl_row, both set by checkScanLpn, and
        // sends it through devDepthDockSendEntrance.
        DataRow m3 = params.getObject("m3",DataRow.class);
        DataRow dsTrayMtrlRow = params.getObject("ds_tray_mtrl_row",DataRow.class);
        DataRow businessParams = DataRowImpl.create();
        businessParams.setInt("dev_opt_type", 2);
        businessParams.setInt("ims_exec_type",9);
        BsUtils.setColumnCodeAndValueFromRow(businessParams,params,new String[]{"org_code","pl_code"});
        businessParams.setString("dev_code",params.getString("dev_code"));
        List<DataRow> lpnList = new ArrayList<>();
        DataRow lpnRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(lpnRow,m3,new String[]{"lpn_id","lpn","lpn_init_qty","mtrl_code","main_code"});
        lpnRow.setObject("lpn_qty", m3.getObject("remain_qty"));
        int rowNum = dsTrayMtrlRow.getInt("row_num");
        int colNum = dsTrayMtrlRow.getInt("col_num");
        lpnRow.setObject("pba_tray_x", rowNum);
        lpnRow.setObject("pba_tray_y", colNum);
        lpnRow.setObject("pos_x", params.getObject("start_x"));
        lpnRow.setObject("pos_y", params.getObject("start_y"));
        int trayCount = 1;
        int allFullQty = rowNum * colNum;
        // tray_count is the number of full trays needed for lpn_init_qty, rounded up. Example: 45
        // on a 4 by 5 tray gives 45/20 = 2.25, so 3. A zero-sized spec keeps the count at 1.
        if( allFullQty > 0) {
            BigDecimal trayCountDec = NumberUtils.divide(lpnRow.getNumeric("lpn_init_qty"),allFullQty,0,RoundingMode.CEILING);
            trayCount = trayCountDec.intValue();
        }
        lpnRow.setObject("tray_count",trayCount);
        lpnRow.setObject("tray_x_max", dsTrayMtrlRow.getObject("col_num"));
        lpnRow.setObject("tray_y_max",dsTrayMtrlRow.getObject("row_num"));
        BsUtils.setColumnCodeAndValueFromRow(lpnRow,m3,new String[]{"pl_code","dev_code","sub_code","pos_code","pos_type","feeder_code"});
        lpnList.add(lpnRow);
        businessParams.setObject("lpn_list", lpnList);
        DataRow sendParams = DataRowImpl.create();
        sendParams.setString("org_code",params.getString("org_code"));
        sendParams.setString("pl_code",params.getString("pl_code"));
        sendParams.setString("dev_code",businessParams.getString("dev_code"));
        // is_send_synch y sets async n, and only then is ret_code checked: a nonzero code throws
        // ret_msg; otherwise the result is returned unchecked.
        if(params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))){
            sendParams.setObject("async","n");
        }
        sendParams.setObject("business_params",businessParams);
        result = this.smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
        if(params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))){
            if(result.existsAndNotEmpty("ret_code") && result.getInt("ret_code") != 0){
                throw new BusinessException(result.getString("ret_msg"));
            }
        }
        return result;
    }

    public DataRow sendFeederBindForDevDepthDock(DataRow params){
        // 料盘绑定下发设备
        DataRow m3 = params.getObject("m3",DataRow.class);
        // Sends one binding with the tray code as feeder_code, remain_qty as qty and tray_count
        // fixed at 1; start_x and start_y become pos_x and pos_y.
        DataRow dsTrayMtrlRow = params.getObject("ds_tray_mtrl_row",DataRow.class);
        String trayCode = params.getString("tray_code");
        DataRow businessParams = DataRowImpl.create();
        businessParams.setInt("dev_opt_type", 7);
        businessParams.setInt("ims_exec_type",9);
        BsUtils.setColumnCodeAndValueFromRow(businessParams,params,new String[]{"org_code","pl_code","dev_code"});
        businessParams.setString("feeder_code",trayCode);
        BsUtils.setColumnCodeAndValueFromRow(businessParams,m3,new String[]{"lpn_id","lpn","mtrl_code"});
        businessParams.setObject("qty", m3.getObject("remain_qty"));
        businessParams.setObject("id_stt", 10);
        BsUtils.setColumnCodeAndValueFromRow(businessParams,m3,new String[]{"sub_code","pos_code"});
        businessParams.setObject("pos_x",params.getObject("start_x"));
        businessParams.setObject("pos_y",params.getObject("start_y"));
        businessParams.setObject("tray_count",1);
        businessParams.setObject("tray_x_max", dsTrayMtrlRow.getObject("col_num"));
        businessParams.setObject("tray_y_max",dsTrayMtrlRow.getObject("row_num"));
        BsUtils.setColumnCodeAndValueFromRow(businessParams,m3,new String[]{"mn_inc","mn_code","main_code"});
        DataRow sendParams = DataRowImpl.create();
        sendParams.setString("org_code",params.getString("org_code"));
        sendParams.setString("pl_code",params.getString("pl_code"));
        sendParams.setString("dev_code",params.getString("dev_code"));
        // Uses the same synchronous rule as the registration send: async n only on is_send_synch
        // y, and only then does a nonzero ret_code throw.
        if(params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))){
            sendParams.setObject("async","n");
        }
        sendParams.setObject("business_params",businessParams);
        DataRow result = this.smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
        if(params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))){
            if(result.existsAndNotEmpty("ret_code") && result.getInt("ret_code") != 0){
                throw new BusinessException(result.getString("ret_msg"));
            }
        }
        return result;
    }
}
