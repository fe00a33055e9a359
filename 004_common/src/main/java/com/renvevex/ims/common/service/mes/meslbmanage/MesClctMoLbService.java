/*
 * Checks that a scanned LPN or a single label can be collected into a work order, then writes
 * mes_mo_lb rows for the labels and, when the order's phase is of type 5, copies them into
 * mes_mo_lb_mas. For LPN collection, checkScanLpn loads the order, the LPN stock and its material,
 * and the LPN's latest online record, and it leaves lpn_id, init_lbtype_code and ds_tf_lb in
 * params for save to insert. For single-label collection, checkLbCollect resolves the order,
 * validates it and sets check, lb_stdqty, init_lbtype_code and lbtype_name, which saveLbCollect
 * requires. deleteInitLbCheck leaves the deletable labels in del_lb for deleteInitLb. The caller's
 * DataRow params is mutated by each step and carries state from one call to the next.
 */
package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Besides the injected services below, the helpers checkHelper, masterDaoHelper, messageHelper and
 * requestHelper are used without being declared here, so they are inherited through BaseService.
 */
public class MesClctMoLbService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Turns a scanned LPN qrcode into the LPN code, both in checkScanLpn and in scanLpnFindMo.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Runs checkSeqLpn on every resolved LPN before its stock row is read.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Turns mo_stat and bom_side values into display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the LPN's latest online record, the user production-line permission check and the
     * ollabel rule check.
     */
    @Autowired
    private BsService bsService;

    /**
     * Looks up the RC code reported when an LPN is still running RC.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Reads the phase parameters mesp0001, for the MSD status rule, and mesp0109, for the BOM-side
     * rule.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Runs the WMS MSD overdue check for MSD materials.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * Runs the phase check on the label list gathered for an LPN.
     */
    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * Custom hooks that saveLbCollect and checkLbCollect call before checking, during the save
     * check and after saving.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    // -- 工单条码采集 --------------------------------------------------------------------------------------

    /**
     * 步骤1:根据输入工单条码校验工单信息
     * @param params
     * @return
     */
    public DataRow checkStepSelectMoCode(final DataRow params){
        //参数整合检查
        checkHelper.checkData("ims_org",params,9L);
        // The org is checked first with check type 9. The phase row is built from org_code and
        // phase_code only, so checkData sees just those two keys.
        DataRow phaseParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(phaseParams,params,new String[]{"org_code","phase_code"});
        checkHelper.checkData("bs_phase",phaseParams,9L);
        // A pl_code of "-" counts as no production line, so only a real line code is checked
        // against bs_pl.
        if(params.existsAndNotEmpty("pl_code") && !"-".equals(params.getString("pl_code"))) {
            DataRow checkParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "phase_code", "pl_code"});
            checkHelper.checkData("bs_pl", checkParams, 4617L);
        }

        //工单
        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams,params,new String[]{"org_code","phase_code","pl_code","mo_code"});
        // The order lookup passes checkData the value list [0] under the lbcre_type key and [4]
        // under the mo_stat key. These match the lbcre_type = 0 and mo_stat <> 4 conditions that
        // scanLpnFindMo also applies in SQL.
        checkMoParams.setObject("_stat_values_in_lbcre_type", Collections.singletonList(0));
        checkMoParams.setObject("_stat_values_not_mo_stat",Arrays.asList(4));

        //工单校验类型,有产线时按产线校验
        BigInteger moCheckType = CoreUtils.bitOr(4200545L,BsCheckType.BsMo.INIT_LBTYPE_CODE_NOT_NULL);
        if(params.existsAndNotEmpty("pl_code") && !"-".equals(params.getString("pl_code"))) {
            moCheckType = CoreUtils.bitOr(5249121L,BsCheckType.BsMo.INIT_LBTYPE_CODE_NOT_NULL);
        }
        DataRow moDb = checkHelper.checkData("bs_mo",checkMoParams,moCheckType);
        // The product code and name are written back into the caller's params, so a failed check
        // later on can leave them partly updated.
        params.setString("prod_code",moDb.getString("prod_code"));
        params.setString("prod_name",moDb.getString("prod_name"));
        return moDb;
    }

    /**
     * 步骤2:根据输入Lpn信息检查,校验Lpn信息
     * @param params
     */
    public void checkScanLpn(final DataRow params){
        //根据输入工单信息检验工单信息
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code","phase_code","lpn_qrcode"},3L);
        // extParam passes the rows already loaded (mo_db, then bs_lpn_stock_db) to the private
        // helpers, so the helpers do not read them again.
        DataRow extParam = DataRowImpl.create();
        //解析lpncode
        String orgCode = params.getString("org_code");
        String lpnQrcode = params.getString("lpn_qrcode");
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code",orgCode);
        inParams.setString("lpn_qrcode",lpnQrcode);
        // The LPN is resolved before the order checks but is only stored into params afterwards,
        // right before checkLpnStockAndMtrl reads it from there.
        String lpn = bsIdQrcodeService.getLpn(inParams);

        //再次调用检查工单信息并进行非空校验
        DataRow moDb = checkStepSelectMoCode(params);
        extParam.setObject("mo_db",moDb);
        params.setString("init_lbtype_code",moDb.getString("init_lbtype_code"));


        //校验工单是否有工序转换后的机型与初始机型相同的情况
        String tmpSql ="select a.wp_code,a.new_lbtype_code \n" +
                "from bs_mo_tpwp a \n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code \n" +
                "and a.new_lbtype_code is not null \n" +
                "and exists (select 1 from bs_mo x \n" +
                "   where x.org_code=a.org_code and x.mo_code=a.mo_code and a.new_lbtype_code=x.init_lbtype_code)";
        DataRow tmpParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(tmpParam,moDb,new String[]{"org_code","mo_code"});
        DataTable moTpwpTable = masterDaoHelper.select(tmpSql,tmpParam);
        if(moTpwpTable.isNotEmpty()){
            String msg = messageHelper.getAsFormat("mes.msg.0582",moDb.getString("mo_code"),moDb.getString("init_lbtype_code"),moTpwpTable.get(0).getString("wp_code"));
            throw new BusinessException(msg);
        }

        //根据输入lpncode和orgcode校验lpn信息
        params.setString("lpn",lpn);
        // lpn must already be in params here, because checkLpnStockAndMtrl reads it from params
        // and not from the local variable.
        DataRow lpnStockRet = checkLpnStockAndMtrl(params, extParam);
        DataRow bsLpnStockDb = lpnStockRet.getObject("bs_lpn_stock_db", DataRow.class);
        DataRow bsMtrlDb = lpnStockRet.getObject("bs_mtrl_db", DataRow.class);
        // The LPN id and material fields go back to the caller. save uses lpn_id to skip its own
        // bs_lpn_stock lookup.
        params.setString("lpn_id",bsLpnStockDb.getString("lpn_id"));
        params.setString("lpn",lpn);
        params.setString("mtrl_code",bsMtrlDb.getString("mtrl_code"));
        params.setString("mtrl_name",bsMtrlDb.getString("mtrl_name"));
        params.setString("mtrl_desc",bsMtrlDb.getString("mtrl_desc"));


        // Added only after the stock check because checkBsMnLpn reads bs_lpn_stock_db from
        // extParam.
        extParam.setObject("bs_lpn_stock_db",bsLpnStockDb);

        //mesMnLpn的检查
        DataRow mnLpnRet = checkBsMnLpn(params, extParam);
        // ds_tf_lb is the label list that save turns into one mes_mo_lb row per entry.
        DataTable dsTfLb = mnLpnRet.getObject("ds_tf_lb", DataTable.class);
        params.setObject("ds_tf_lb",dsTfLb);
    }


    /**
     * 步骤3:lpn库存及物料信息校验
     * @param extParam key=[mo_db=工单主表信息]
     */
    @SuppressWarnings("rawtypes")
    private DataRow checkLpnStockAndMtrl(DataRow params,DataRow extParam){
        DataRow result = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");

        DataRow moDb =  extParam.getObject("mo_db",DataRow.class);
        // Runs the LPN sequence check before any stock row is read. The stock row is then loaded
        // with a fixed check mask, and its mtrl_code drives the bs_mtrl check (type 5).
        bsLpnCommonService.checkSeqLpn(lpn,orgCode);

        //校验lpn是否存在
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code",orgCode);
        bsLpnStockParams.setString("lpn",lpn);
        // Only bsLpnStockParams (org_code, lpn) are handed to checkData, so the same object can be
        // checked again below with a second mask.
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock",bsLpnStockParams,9663845377L);

        //lpn的物料是否存在及启用
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("mtrl_code",bsLpnStockDb.getString("mtrl_code"));
        DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl",p,5L);

        //lpn物料是否在工单所需物料
        int moType = moDb.getInt("mo_type");
        // flag is false only when mo_type is non-zero and the LPN holds the order's own product.
        // Example: mo_type 1 and the LPN material equal to prod_code skips the extra stock check
        // and the MSD overdue check. mo_type 0 always runs them.
        boolean flag = moType == 0 ||
                (moType != 0 && !bsLpnStockDb.getString("mtrl_code").equals(moDb.getString("prod_code")));
        if(flag){
            // The result of this second check is discarded; it acts only through any exception
            // checkData raises for the stricter mask.
            checkHelper.checkData("bs_lpn_stock",bsLpnStockParams,279173140481L);

            //检查LPN是否MSD超时
            if("y".equals(bsMtrlDb.getString("is_msd"))){
                invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockDb.getString("lpn_id"));
            }
        }

        //MSD物料:mesp0001未包含1时,LPN的MSD状态必须为正常
        if("y".equals(bsMtrlDb.getString("is_msd"))){
            // Runs for MSD materials whether or not flag was set. If mesp0001 of the order's phase
            // does not include 1, the LPN's msd_stat must be 1. Example: msd_stat 2 with mesp0001
            // lacking 1 raises smt.msg.0503.
            String mesp0001 = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"),"mesp0001",false);
            boolean b = BsUtils.includeElement(mesp0001, 1);
            if(!b && 1 != bsLpnStockDb.getInt("msd_stat")){
                String msg = messageHelper.getAsFormat("smt.msg.0503",bsLpnStockDb.getString("lpn"));
                throw new BusinessException(msg);
            }
        }

        result.setObject("bs_lpn_stock_db",bsLpnStockDb);
        result.setObject("bs_mtrl_db",bsMtrlDb);
        return result;
    }



    /**
     * 步骤4:lpn上线信息校验
     * @param extParam key=[mo_db:工单主表信息,bs_lpn_stock_db:bs_lpn_stock主数据]
     */
    @SuppressWarnings("rawtypes")
    private  DataRow checkBsMnLpn(DataRow params, DataRow extParam){
        DataRow result = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        DataRow moDb =  extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        String lpn = bsLpnStockDb.getString("lpn");

        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code",orgCode);
        bsParams.setString("alpn_id",bsLpnStockDb.getString("lpn_id"));
        // The service takes "a"-prefixed keys and returns the LPN's latest online (mn) record. A
        // null record means the LPN is not online under any order and raises smt.msg.0126.
        DataRow mnLpnInfo = bsService.bsGetLpnLastMnInfo(bsParams);

        //校验lpn是否在工单中
        if(mnLpnInfo == null){
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0126",lpn));
        }

        //校验Lpn是否跑RC
        if(mnLpnInfo.existsAndNotEmpty("is_rc") && "y".equals(mnLpnInfo.getString("is_rc"))){
            // An LPN flagged is_rc = "y" is always rejected. The message names its RC code
            // (smt.msg.0218), or it falls back to the generic bs.msg.0480 when the lookup returns
            // no rc_code.
            DataRow rcParam = DataRowImpl.create();
            rcParam.setString("aorg_code",mnLpnInfo.getString("org_code"));
            rcParam.setObject("amn_inc",mnLpnInfo.getObject("mn_inc"));
            DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(rcParam);
            String msg = messageHelper.getAsFormat("smt.msg.0218",mnLpnInfo.getString("lpn"),rcRow.getString("rc_code"));
            if(rcRow.notExistsOrIsEmpty("rc_code")){
                msg =  messageHelper.getAsFormat("bs.msg.0480",messageHelper.get("column.lpn"),mnLpnInfo.getString("lpn"));
            }
            throw new BusinessException(msg);
        }

        // mn_code is the order the LPN went online under. Only orders with mo_type 0 then require
        // lpn_mp_stat to be 1 or 2.
        String mnCode = mnLpnInfo.getString("mn_code");

        //普通工单检查lpn状态
        if(moDb.getInt("mo_type") == 0){
            //检查lpn是否正常
            checkHelper.checkStat(mnLpnInfo,"lpn","lpn_mp_stat",new int[]{1,2});
        }

        //校验领料
        if(0 != moDb.getInt("rcv_type") && "n".equals(mnLpnInfo.getString("is_rcv"))){
            // An order with a non-zero rcv_type rejects an LPN whose is_rcv is "n".
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0510",lpn));
        }

        //当前工单和lpn上线的工单一致
        if(!moCode.equals(mnCode)){
            // The LPN must have gone online under this same order, otherwise mes.msg.0116 names
            // the order it is on.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0116",lpn,mnLpnInfo.getString("mn_code")));
        }

        //需要进行出货检的工单
        if(moCode.equals(mnCode) && "y".equals(mnLpnInfo.getString("is_out_qc"))){
            // 校验【出货检】是否完成
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnInfo, 0L);
            // When is_out_qc is "y", the bs_mn_lpn_qc row is read with check type 0 so it may come
            // back null. A missing row and out_qc_stat 0 are rejected the same way.
            if (bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0508", lpn));
            }
        }

        DataTable dsTfLb = new DataTable();

        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("lpn",lpn);
        p.setObject("mn_inc",mnLpnInfo.getObject("mn_inc"));

        //查询mes_mo_tflb在mn_sn_tree转的条码信息
        if(moDb.getInt("mo_type") != 2) {
            // Starts from an empty table so that the isEmpty test below also covers mo_type 2. For
            // other types, this query takes the original lb_code and lb_qty of labels converted
            // into this LPN (new_lb_code = lpn) that bs_mn_sn_tree links under the same mn_inc.
            String sql =  " select a.lb_code,a.lb_qty,a.new_lb_code,a.new_lb_qty \n" +
                          " from mes_mo_tflb a \n" +
                          " where a.org_code=:org_code and a.new_lb_code=:lpn \n" +
                          " and exists (select 1 from bs_mn_sn_tree x where x.mn_inc=:mn_inc and x.lpn=a.lb_code and x.ext_lpn=a.new_lb_code) ";
            dsTfLb = masterDaoHelper.select(sql, p);
        }

        //工单类型为2或查询不到转换条码的,查询mnsntree的最新条码信息
        if(moDb.getInt("mo_type") == 2 || dsTfLb.isEmpty()) {
            // Used for mo_type 2, or when no converted labels were found. It keeps the newest
            // mes_mo_lb row per lb_code whose tree ext_lpn is this LPN. Example: lb_code A with
            // rows from two dates yields only the later row's lb_qty.
            String sql =  " select a.lb_code,a.lb_qty from (\n" +
                          "  select a.lb_code,a.lb_qty,row_number() over (partition by a.lb_code order by a.created_date desc) rn\n" +
                          "  from mes_mo_lb a where a.org_code=:org_code \n" +
                          "  and exists (select 1 from bs_mn_sn_tree x where x.mn_inc=:mn_inc and ext_lpn=:lpn and a.lb_code=x.lpn)\n"+
                          "  ) a where a.rn=1";
            dsTfLb = masterDaoHelper.select(sql, p);
        }

        //未找到可采集的条码
        if(dsTfLb.isEmpty()){
            // Nothing collectable was found under the LPN, so mes.msg.0565 is raised.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0565",lpn));
        }

        //查询lb是否已经采集过
        String sql =    "  select 1 from mes_mo_lb where org_code=:org_code \n" +
                "  and mo_code=:mo_code and lb_code in (:part_lb_code_list) ";
        // p is cleared because it still holds lpn and mn_inc from the label queries. Only
        // org_code, mo_code and the IN list are bound from here on.
        p.clear();
        p.setString("org_code",orgCode);
        p.setString("mo_code",moCode);

        DataTable dsTfLbExt = new DataTable();
        // The IN list is split into chunks of at most 200 codes, and the results of each chunk are
        // appended. Example: 450 labels run three queries of 200, 200 and 50. Any label already in
        // this order raises mes.msg.0566.
        List<String> lbCodeList = dsTfLb.stream().map(e -> e.getString("lb_code")).collect(Collectors.toList());
        List<List<String>> allLbCodeList = BsUtils.splitList(lbCodeList, 200);
        for (List<String> partLbCodeList : allLbCodeList) {
            p.setObject("part_lb_code_list",partLbCodeList);
            DataTable dsHdPart = masterDaoHelper.select(sql, p);
            dsTfLbExt.addRows(dsHdPart.getRows());
        }
        if(dsTfLbExt.isNotEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0566", lpn));
        }

        //查询lb在其他工单是否未完工
        sql =   "  select mo_code from mes_mo_lb where org_code=:org_code\n" +
                "  and mo_code<>:mo_code and is_wp_cmp<>'y' and lb_code in (:part_lb_code_list) ";
        // Reuses the same chunks to find any label still open (is_wp_cmp not "y") in a different
        // order. The first hit's mo_code is reported with mes.msg.0583.
        p.clear();
        p.setString("org_code",orgCode);
        p.setString("mo_code",moCode);

        DataTable dsTfLbNotCmp = new DataTable();
        for (List<String> partLbCodeList : allLbCodeList) {
            p.setObject("part_lb_code_list",partLbCodeList);
            DataTable dsHdPart = masterDaoHelper.select(sql, p);
            dsTfLbNotCmp.addRows(dsHdPart.getRows());
        }
        if(dsTfLbNotCmp.isNotEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0583", lpn, dsTfLbNotCmp.get(0).getString("mo_code")));
        }

        //检查lb的阶别
        DataRowImpl lbImpParam = new DataRowImpl();
        // The whole label table, not only the codes, is passed as lb_list to the phase check.
        // dsTfLb is then returned for save to insert.
        lbImpParam.setString("mo_code",moCode);
        lbImpParam.setString("org_code",orgCode);
        lbImpParam.setObject("lb_list",dsTfLb);

        mesMoLbService.mesMoLbImpCheckPhase(lbImpParam);
        result.setObject("ds_tf_lb",dsTfLb);

        return result;
    }

    /**
     * 检查LPN是否MSD超时,调用WMS的wmsCheckLpnIsMsdOverDue校验
     * @param orgCode	组织编码
     * @param lpnId		LpnId
     */
    private void invokeWmsCheckLpnIsMsdOverDue(String orgCode, String lpnId){
        // The WMS service takes the "a"-prefixed keys. Any value it returns is ignored, so this
        // check takes effect only through what the call itself does.
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code",orgCode);
        p.setString("alpn_id",lpnId);
        wmsMsdManageService.wmsCheckLpnIsMsdOverDue(p);
    }

    // -- 扫描逻辑 --------------------------------------------------------------------------------------

    /**
     * 【保存】
     * Lpn条码生产绑定步骤,并创建mo_lb信息
     @param params key=[org_code,mo_code,lpn,lpn_id,init_lbtype_code,ds_tf_lb]
     */
    @MasterTransactional
    public void save(final DataRow params){
        //工单和lpn信息参数检查
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code","lpn","ds_tf_lb"},3L);
        // ds_tf_lb is normally the table that checkScanLpn left in params.
        DataTable dsTfLb = params.getObject("ds_tf_lb",DataTable.class);

        String lpnId = null;
        // When the caller supplies no lpn_id, it is read from bs_lpn_stock by org_code and lpn.
        if (params.notExistsOrIsEmpty("lpn_id")) {
            DataRow bsLpnStockParams = DataRowImpl.create();
            bsLpnStockParams.setString("org_code",params.getString("org_code"));
            bsLpnStockParams.setString("lpn",params.getString("lpn"));
            String sql = "select lpn_id from bs_lpn_stock where org_code=:org_code and lpn=:lpn";
            DataRow bsLpnStockDb = masterDaoHelper.selectOne(sql,bsLpnStockParams);
            lpnId = bsLpnStockDb.getString("lpn_id");
        }else{
            lpnId = params.getString("lpn_id");
        }
        DataRow rmaRow = null;
        // The lpn attribute with lpnattr_type 1 is read once. Its value is copied into rma_code on
        // every inserted row when it is present. rmaRow first holds the query parameters and is
        // then replaced by the query result.
        if (StringUtils.isNotBlank(lpnId)) {
            String rmaSql = "select lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id and lpnattr_type=1";
            rmaRow = DataRowImpl.create();
            rmaRow.setString("lpn_id",lpnId);
            rmaRow = masterDaoHelper.selectOne(rmaSql, rmaRow);
        }

        // 采集的LB信息
        List<DataRow> addLbList = new ArrayList<>(16);

        // Builds one mes_mo_lb row per label with fixed defaults and all flags "n". lb_qty fills
        // both lb_qty and init_lb_qty, and the label type comes from the order's init_lbtype_code.
        for (DataRow rsTfLb : dsTfLb.getRows()) {
            DataRowImpl insertRow = new DataRowImpl();
            insertRow.setObject("org_code",params.getString("org_code"));
            insertRow.setObject("mo_code",params.getString("mo_code"));

            insertRow.setObject("wp_rs",99);
            insertRow.setObject("ng_judge_type",0);
            insertRow.setObject("src_lb_type",99);
            insertRow.setObject("et_side",0);
            insertRow.setObject("track_num",0);
            insertRow.setObject("is_chg_lb","n");
            insertRow.setObject("is_wp_cmp","n");
            insertRow.setObject("is_print","n");
            insertRow.setObject("is_split_lb","n");
            insertRow.setObject("is_tf_lb","n");
            insertRow.setObject("is_cpx_pack","n");
            insertRow.setObject("is_sdcl","n");

            //需要采集的lb信息赋值
            insertRow.setObject("lb_code",rsTfLb.getString("lb_code"));
            insertRow.setObject("lb_qty",rsTfLb.getString("lb_qty"));
            insertRow.setObject("init_lb_qty",rsTfLb.getString("lb_qty"));
            insertRow.setObject("lbtype_code",params.getString("init_lbtype_code"));

            if (rmaRow != null && rmaRow.existsAndNotEmpty("lpnattr_value")) {
                insertRow.setObject("rma_code",rmaRow.getString("lpnattr_value"));
            }

            addLbList.add(insertRow);

        }

        // All rows are inserted in one call inside the surrounding master transaction. The same
        // row objects then feed the mas copy and the log.
        masterDaoHelper.insertTable("mes_mo_lb", addLbList);

        //转存mes_mo_lb_mas数据
        DataTable masLbList = new DataTable();
        masLbList.addRows(addLbList);
        params.setObject("mes_mo_lb_mas_list",masLbList);
        // The list goes under mes_mo_lb_mas_list, and disMasMmLbDatas copies it only when the
        // order's phase is of type 5.
        disMasMmLbDatas(params);

        // The operation log is written with type "a". Its data holds the inserted rows and its
        // doc_code is the LPN.
        DataRow logDataRow = DataRowImpl.create();
        //写入操作日志
        logDataRow.setObject("mes_mo_lb_list",addLbList);

        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type","a");
        logParams.setObject("log_data",logDataRow);
        logParams.setString("doc_code",CoreUtils.getColumnValue(params, new String[]{"lpn"}));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 扫描lpn查询lpn对应的工单信息
     * @param params 参数
     * @return 查询结果
     */
    public DataRow scanLpnFindMo(final Params params){
        //入参校验
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // The scanned LPN qrcode comes in under scan_lpn_find_mo_code. Both it and org_code are
        // mandatory (check type 3).
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);
        DataRow result = DataRowImpl.create();

        //进行lpn解析
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);

        // 检查lpn编码
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        //校验lpn并获取lpn信息
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        // After the sequence check, the stock row is loaded with a fixed mask, and its lpn_id is
        // used for the online-record lookup.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 33795L);

        //根据lpn获取所在的mn并检验来源类型
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        // The LPN must be online, and its online record must have mn_src_type 2; otherwise
        // smt.msg.0127 names its mn_code.
        BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", lpn));
        if(2 != dsLpnMnRow.getInt("mn_src_type")){
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", lpn, dsLpnMnRow.getString("mn_code")));
        }

        //根据工单编码获取工单并检查工单状态
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        // The online record's mn_code is loaded as a bs_mo order, which must pass check type 1.
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);

        //根据mnlpn的工单与组织进行校验
        if(!orgCode.equals(dsLpnMnRow.getString("org_code"))){
            // The org check runs only after the order is loaded, so the message can name the order
            // and its org_code.
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129", lpn, moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
        }

        //根据工单所在的阶别进行校验
        DataRow phaseParams = DataRowImpl.create();
        phaseParams.setString("org_code", orgCode);
        phaseParams.setString("phase_code", moDataRow.getString("phase_code"));
        // Check type 0 lets checkData return null. A missing phase and a phase whose is_valid is
        // not "y" both raise smt.msg.0248.
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", phaseParams, 0L);
        if(bsPhaseRow == null || !"y".equals(bsPhaseRow.getString("is_valid"))){
            String errMsg = messageHelper.getAsFormat("smt.msg.0248", lpn, moDataRow.getString("mo_code"));
            throw new BusinessException(errMsg);
        }
        //校验工单的产线是否有效，并校验用户的产线权限
        params.setString("phase_code", bsPhaseRow.getString("phase_code"));
        // phase_code is taken from the order's phase, and pl_code is reset to null so a value sent
        // by the caller cannot filter the final query.
        params.setString("pl_code", null);
        // Only for an order with a real line: the line must be valid and belong to the order's
        // phase, and the current user must hold permission on it. The permission check reuses
        // smt.msg.0130 as its error text. pl_code is set in params only after both checks pass.
        if(moDataRow.existsAndNotEmpty("pl_code") && !"-".equals(moDataRow.getString("pl_code"))){
            DataRow plParams=DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(plParams,params,new String[]{"org_code"});
            plParams.setObject("pl_code",moDataRow.getString("pl_code"));
            plParams.setObject("phase_code",moDataRow.getString("phase_code"));
            plParams.setObject("is_valid","y");
            String plSql = " select bs_pl.pl_code "+
                                " from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code "+
                                " where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_code=:phase_code";
            DataRow plDataRow = masterDaoHelper.selectOne(plSql,plParams);
            if (plDataRow == null){
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
            }

            //校验当前用户是否对pl_code有权限
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", orgCode);
            paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
            paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
            String msg = messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code"));
            paramsPower.setString("_error_message_",msg);
            bsService.bsCheckUserPlPower(paramsPower);
            params.setString("pl_code", plDataRow.getString("pl_code"));
        }

        //校验当前工单是否满足可以进行lpn绑定的条件
        DataRow moParams=DataRowImpl.create();
        // The final query repeats the eligibility rules for collection: mo_stat not 4, not
        // cancelled, not over, lbcre_type 0 and init_lbtype_code present.
        BsUtils.setColumnCodeAndValueFromRow(moParams,params,new String[]{"org_code","phase_code"});
        moParams.setObject("mo_code",moDataRow.getString("mo_code"));

        //若参数里的pl_code有值，则一起作为工单校验条件
        String moSql = " select bs_mo.mo_code \n" +
                "from bs_mo left join ims_org on bs_mo.org_code = ims_org.org_code\n" +
                "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n" +
                "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code\n" +
                "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code\n" +
                "left join bs_pt on bs_pt.org_code = bs_mo.org_code and bs_pt.pt_code = bs_mo.pt_code\n" +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code\n" +
                " left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code\n" +
                " where bs_mo.org_code =:org_code \n" +
                 "and bs_mo.phase_code =:phase_code \n" +
                 "and bs_mo.mo_code =:mo_code \n" +
                 "and bs_mo.mo_stat <>4\n" +
                 "and bs_mo.is_cancel ='n'\n" +
                 "and bs_mo.is_over ='n'\n" +
                 "and bs_mo.lbcre_type =0\n" +
                 "and bs_mo.init_lbtype_code is not null  \n";
        //若参数中有pl_code则进行工单关联的bs_mo_sched的pl_code的匹配
        if(params.existsAndNotEmpty("pl_code")){
            // The bs_mo_sched line filter is added only when a line was found above. Example: an
            // order without a line leaves pl_code null, so no line filter applies.
            moSql = moSql + " and bs_mo_sched.pl_code =:pl_code ";
            moParams.setString("pl_code", params.getString("pl_code"));
        }
        // No row means the order fails one of the conditions, which raises smt.msg.0131.
        DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
        //若返回的moCheckDataRow为null则说明工单没有符合条件的
        if(moCheckDataRow == null){
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
        }
        // The result carries only the org, line, phase and order codes, which also stay in params.
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));
        BsUtils.setColumnCodeAndValueFromRow(result, params, new String[]{"org_code", "pl_code", "phase_code", "mo_code"});
        return result;
    }

    // -- 条码采集 --------------------------------------------------------------------------------------

    /**
     * 条码采集-校验
     * @param params
     */
    public void checkLbCollect(DataRow params){
        // lb_code and grp_bind are mandatory. The custom pre-check hook runs before any lookup.
        checkHelper.checkParams(params, new String[]{"org_code", "grp_bind", "lb_code"}, 3L);

        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoInitLbCollectBeforeCheckForApi(params));

        //校验参数默认标志
        params.setString("check", "n");
        // check stays "n" unless every check below passes. clear_grp stays "n" unless this label
        // completes its group.
        params.setString("clear_grp", "n");

        //未传工单时根据条码查询工单
        if(params.notExistsOrIsEmpty("mo_code")){
            // Without a mo_code, the method only looks up the order that most recently collected
            // this label. It writes that order into params and returns with check still "n". An
            // unknown label raises the undefined-column message.
            String sql =    "select mo_code from mes_mo_lb where org_code =:org_code and lb_code =:lb_code order by created_date desc";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if(dataTable.isEmpty()){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "lb_code"}));
            }
            params.setString("mo_code", dataTable.get(0).getString("mo_code"));
            return;
        }

        // With a mo_code, the label must not exist in mes_mo_lb under any order. mes.msg.1164
        // names the order that collected it most recently.
        String sql =    "select a.mo_code from (select mo_code, row_number() over(order by created_date desc) rn from mes_mo_lb "+
                "where org_code =:org_code and lb_code =:lb_code) a where a.rn = 1";
        DataRow dsMoLb = masterDaoHelper.selectOne(sql, params);
        if(null != dsMoLb){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1164", params.getString("lb_code"), dsMoLb.getString("mo_code")));
        }

        // The same rule applies to mes_mo_tflb, where the label may appear as either the old or
        // the new code.
        sql =   "select a.mo_code from (select mo_code,row_number() over(order by created_date desc) rn "+
                "from mes_mo_tflb where org_code=:org_code and (lb_code=:lb_code or new_lb_code=:lb_code)) a where rn = 1";
        dsMoLb = masterDaoHelper.selectOne(sql, params);
        if(null != dsMoLb){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1164", params.getString("lb_code"), dsMoLb.getString("mo_code")));
        }

        //校验该工单是否设置了转换条码工序
        sql = "select a.mo_code, a.wp_code, a.new_lbtype_code\n" +
                " from bs_mo_tpwp a\n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'y' and a.new_lbtype_code is not null and exists (select 1 from bs_mo x where x.org_code = a.org_code and x.mo_code = a.mo_code and x.init_lbtype_code = a.new_lbtype_code)";
        // Orders with a label-conversion step (is_tf_lb = "y") whose new type equals the order's
        // init_lbtype_code are rejected with the first such step.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if(dataTable.isNotEmpty()){
            DataRow dataRow = dataTable.get(0);
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1199", dataRow.getString("mo_code"), dataRow.getString("new_lbtype_code"), dataRow.getString("wp_code")));
        }

        //查询工单下的机型标准数
        sql =   "select a.org_code, a.mo_code, a.mo_type, a.mo_stat, a.is_over, a.is_cancel, a.init_lbtype_code, a.lb_stdqty, b.lbtype_name, b.lb_crt_type, a.lbrule_code, a.olbrule_code, a.phase_code, bp.phase_type, a.wplan_code, bms.bom_side from bs_mo a\n" +
                "left join bs_mo_smt bms on a.org_code = bms.org_code and a.mo_code = bms.mo_code\n" +
                "left join bs_lbtype b on a.org_code = b.org_code and a.init_lbtype_code = b.lbtype_code\n" +
                "left join bs_phase bp on a.org_code = bp.org_code and a.phase_code = bp.phase_code\n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code";
        // Loads the order together with its label type, phase type, plan code and SMT BOM side,
        // which the checks below need.
        DataRow dsMo = masterDaoHelper.selectOne(sql, params);
        if(null == dsMo){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mo_code"}));
        }
        // Rejection order: mo_type 2, mo_stat 4, is_over "y", is_cancel "y", then an empty
        // init_lbtype_code. Each case has its own message.
        if(dsMo.getInt("mo_type") == 2){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_type"));
        }
        if(dsMo.getInt("mo_stat") == 4){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0409", dsMo.getString("mo_code"),
                    columnMapHelper.getColumnValueName("mo_stat", dsMo.getInt("mo_stat"))));
        }
        if(dsMo.getString("is_over").equals("y")){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0545", dsMo.getObject("mo_code")));
        }
        if(dsMo.getString("is_cancel").equals("y")){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544", dsMo.getObject("mo_code")));
        }
        if(dsMo.existsAndIsEmpty("init_lbtype_code")){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0991", dsMo.getObject("mo_code")));
        }
        // The BOM-side rule applies only to phase_type 2, with mesp0109 equal to 1 and a
        // wplan_code on the order.
        if(dsMo.getInt("phase_type") == 2){
            //同一规划单下的工单BOM面须与第一个采集的BOM面一致
            Integer mesP0109 = bsPhasePrmService.getInt(dsMo.getString("org_code"), dsMo.getString("phase_code"), "mesp0109", false);
            if(mesP0109 == 1 && dsMo.existsAndNotEmpty("wplan_code")){
                DataRow bsWplanDataRow = DataRowImpl.create();
                bsWplanDataRow.setString("model_code", "bs_wplan");
                bsWplanDataRow.setString("org_code", dsMo.getString("org_code"));
                bsWplanDataRow.setString("wplan_code", dsMo.getString("wplan_code"));
                bsWplanDataRow.setLong("check_type", 1L);
                bsWplanDataRow = checkHelper.checkData(bsWplanDataRow);
                // A non-zero first_bom_side on the plan (check type 1) must equal the order's
                // bom_side. Example: first_bom_side 1 and bom_side 2 raise mes.msg.1743.
                Integer firstBomSide = bsWplanDataRow.getInt("first_bom_side");
                if(firstBomSide != 0){
                    if(firstBomSide.intValue() != dsMo.getInt("bom_side")){
                        throw new BusinessException(
                                messageHelper.getAsFormat("mes.msg.1743", dsMo.getString("mo_code"), columnMapHelper.getColumnValueName("bom_side", dsMo.getInt("bom_side")))
                        );
                    }
                }else{
                    //规划单未维护首个BOM面时,取该规划单下最早采集的工单BOM面
                     sql = "select mo_code, bom_side, rn from (select a.mo_code, b.bom_side, row_number() over(order by a.created_date asc) rn \n" +
                            "from mes_mo_lb a inner join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code\n" +
                            "where a.org_code =:org_code\n" +
                            "and exists (select 1 from bs_mo x where a.org_code = x.org_code and a.mo_code = x.mo_code and x.wplan_code =:wplan_code)) a where rn = 1";
                    // With first_bom_side 0, the earliest mes_mo_lb row of any order in the same
                    // plan gives the reference side. If no label has been collected in the plan
                    // yet, nothing is enforced.
                    DataRow dataRow = masterDaoHelper.selectOne(sql, dsMo);
                    if( null != dataRow && dataRow.existsAndNotEmpty("bom_side")){
                        firstBomSide = dataRow.getInt("bom_side");
                        //后面采集的工单BOM面必须与第一个采集的工单一致
                        if(firstBomSide.intValue() != dsMo.getInt("bom_side")){
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1743", dsMo.getString("mo_code"), columnMapHelper.getColumnValueName("bom_side", dsMo.getInt("bom_side"))));
                        }
                    }
                }

            }
        }

        // For label types with lb_crt_type 3 and an olbrule_code on the order, the scanned label
        // is checked against that rule.
        if(dsMo.getInt("lb_crt_type") == 3 && dsMo.existsAndNotEmpty("olbrule_code")){
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("aorg_code", params.getString("org_code"));
            dataRow.setString("aolbrule_code", dsMo.getString("olbrule_code"));
            dataRow.setString("alabel_id", params.getString("lb_code"));
            bsService.bsCheckOllabel(dataRow);
        }
        if("y".equals(params.getString("grp_bind"))){
            // Group binding requires lb_grp and grp_qty. A grp_qty of zero or less skips the count
            // check.
            checkHelper.checkParams(params, new String[]{"lb_grp", "grp_qty"}, 3L);

            //组数大于0时，校验该组已采集数量，并标识该组最后一个标签
            if(NumberUtils.greater(params.getNumeric("grp_qty"), BigDecimal.ZERO)){
                //校验组数是否有效
                sql =   "select count(1) lb_grp_qty from mes_mo_lb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_grp =:lb_grp";
                // Counts the labels already in this order's group. A count at or above grp_qty
                // means the group is full and raises mes.msg.1166.
                DataRow dsLbGrp = masterDaoHelper.selectOne(sql, params);
                if(NumberUtils.greaterEqual(dsLbGrp.getNumeric("lb_grp_qty"), params.getNumeric("grp_qty"))){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1166", params.getObject("lb_grp"), params.getNumeric("grp_qty")));
                }
                //标识在该组最后一个标签上线
                BigDecimal lbGrpQty = dsLbGrp.getNumeric("lb_grp_qty");
                // One is added for the current label to see if it fills the group. Example:
                // grp_qty 4 with 3 already collected gives 4, so clear_grp becomes "y"; with 4
                // already collected, the check above has rejected it.
                lbGrpQty = NumberUtils.add(lbGrpQty, BigDecimal.ONE);
                if(NumberUtils.equal(lbGrpQty, params.getNumeric("grp_qty"))){
                    params.setString("clear_grp","y");
                }
            }
        }

        //工单数据集成至参数
        params.setNumeric("lb_stdqty", dsMo.getNumeric("lb_stdqty"));
        // lb_stdqty, init_lbtype_code and lbtype_name are the fields that saveLbCollect requires.
        params.setString("init_lbtype_code", dsMo.getString("init_lbtype_code"));
        params.setString("lbtype_name", dsMo.getString("lbtype_name"));

        // Set only when every check has passed. The no-mo_code branch returns before reaching this
        // line.
        params.setString("check", "y");
    }

    /**
     * 条码采集-保存
     * @param params
     */
    @MasterTransactional
    public void saveLbCollect(DataRow params){
        // Requires the fields that checkLbCollect sets, plus grp_bind. The custom save-check hook
        // then runs before anything is written.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "lb_stdqty", "init_lbtype_code", "lbtype_name", "grp_bind"}, 3L);
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoInitLbCollectCheckForApi(params));

        DataRow mesMoLb = DataRowImpl.create();
        mesMoLb.setString("org_code", params.getString("org_code"));
        mesMoLb.setString("mo_code", params.getString("mo_code"));
        mesMoLb.setString("lb_code", params.getString("lb_code"));
        // The order's standard quantity fills both the current and the initial quantity of the new
        // label.
        mesMoLb.setNumeric("lb_qty", params.getNumeric("lb_stdqty"));
        mesMoLb.setNumeric("init_lb_qty", params.getNumeric("lb_stdqty"));
        mesMoLb.setString("lbtype_code", params.getString("init_lbtype_code"));
        mesMoLb.setString("lbtype_name", params.getString("lbtype_name"));

        // Group fields are stored only when grp_bind is "y" and lb_grp is given. They also record
        // the current user and the server time.
        if("y".equals(params.getString("grp_bind"))
                && params.existsAndNotEmpty("lb_grp")){
            mesMoLb.setString("lb_grp", params.getString("lb_grp"));
            mesMoLb.setString("lb_grp_user", requestHelper.getUser().getUserCode());
            mesMoLb.setDate("lb_grp_date", masterDaoHelper.getServerDateTime());
        }

        //初始化条码的默认值
        mesMoLb.setInt("wp_rs", 99);
        mesMoLb.setInt("ng_judge_type", 0);

        mesMoLb.setString("is_wp_cmp", "n");
        mesMoLb.setString("is_tf_lb", "n");
        mesMoLb.setString("is_chg_lb", "n");
        mesMoLb.setString("is_split_lb", "n");
        mesMoLb.setString("is_sdcl", "n");
        mesMoLb.setString("is_cpx_pack", "n");
        mesMoLb.setString("is_print", "y");
        mesMoLb.setNumeric("wp_rp_qty", BigDecimal.ZERO);
        mesMoLb.setNumeric("wp_mj_qty", BigDecimal.ZERO);
        mesMoLb.setNumeric("wp_sp_qty",BigDecimal.ZERO);
        mesMoLb.setNumeric("wp_rw_qty",BigDecimal.ZERO);
        mesMoLb.setNumeric("wp_pt_qty",BigDecimal.ZERO);

        mesMoLb.setInt("et_side",0);
        mesMoLb.setInt("track_num",0);
        mesMoLb.setLong("print_times", 0L);

        //保存条码采集信息
        masterDaoHelper.insertTable("mes_mo_lb", mesMoLb);

        //转存mes_mo_lb_mas数据
        params.setObject("mes_mo_lb_mas_hd",mesMoLb);
        // The single row goes under mes_mo_lb_mas_hd, so the mas copy inserts one row when the
        // phase is of type 5.
        disMasMmLbDatas(params);

        //自定义接口保存后处理
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoInitLbCollectSaveForApi(params));

        // The after-save hook runs before the inserted row is handed back to the caller under
        // scan_lb.
        params.setObject("scan_lb", mesMoLb);
    }


    /**
     * 查询条码采集数据详情
     * @param params
     * @return
     */
    public DataTable selectLbCollect(DataRow params){
        // Both org_code and mo_code are mandatory.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);

        // Without init_lbtype_code, the method returns an empty table. Otherwise it lists only
        // this order's labels of that type, with the type name, step name (through mo_tpwp_id) and
        // creator name joined in.
        if(params.existsAndNotEmpty("init_lbtype_code")){
            String sql =    "select mml.global_id, mml.org_code, mml.mo_code, mml.lb_code, mml.lbtype_code, bl.lbtype_name, mml.init_lb_qty, mml.lb_qty," +
                    " mml.lb_grp, bw.wp_code, bw.wp_name, mml.wp_rs, mml.wp_sp_qty, mml.src_lb_code, mml.remark, mml.created_by, mml.created_date," +
                    " vi_created_name.created_name\n" +
                    " from mes_mo_lb mml\n" +
                    "left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
                    "left join bs_mo_tpwp bmt on bmt.org_code = mml.org_code and bmt.mo_tpwp_id = mml.mo_tpwp_id\n" +
                    "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                    "left join vi_created_name on mml.created_by = vi_created_name.user_code\n" +
                    "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lbtype_code =:init_lbtype_code";
            return masterDaoHelper.select(sql, params);
        }
        return new DataTable();
    }

    /**
     * Deletes the labels listed in del_lb from mes_mo_lb, normally the list that deleteInitLbCheck
     * left there. Each row is keyed by org, order and label under old_-prefixed keys, all within
     * the master transaction.
     */
    @MasterTransactional
    public void deleteInitLb(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "del_lb"}, 3L);

        List<String> lbCodeList = (List<String>)params.getObject("del_lb", List.class);
        List<DataRow> delList = new ArrayList<>(lbCodeList.size());
        for (String lbCode: lbCodeList){
            DataRow del = DataRowImpl.create();
            del.setObject("old_org_code", params.getObject("org_code"));
            del.setObject("old_mo_code", params.getObject("mo_code"));
            del.setObject("old_lb_code", lbCode);
            delList.add(del);
        }
        masterDaoHelper.deleteTable("mes_mo_lb", delList);
    }

    /**
     * 删除条码时候的校验,设置返回消息提供客户端调用的时候消息提示
     * @param params key=[in-org_code:工单组织,mo_code:工单编码,mes_mo_lb:mes_mo_lb条码信息集合
     *                    out-result_message:返回消息格式用于前端显示,del_lb:可以被删除的mo_lb集合]
     */
    public void deleteInitLbCheck(DataRow params){
        // mes_mo_lb holds the candidate rows as maps. Only their lb_code is read, through
        // toString.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mes_mo_lb"}, 3L);
        List<Map> mesMoLbList = (List<Map>) params.getObject("mes_mo_lb",List.class);
        // The order must pass check type 1. Its created_date and the server time plus one day
        // bound the created_date window of the query.
        DataRow bsMoInfo = checkHelper.checkData("bs_mo", params, 1L);

        //校验开始时间、结束时间(开始时间:工单创建时间、结束时间:当前时间+1天)
        params.setDate("before_date", bsMoInfo.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // Codes are queried in groups of three. A label is refused when its row already has
        // mo_tpwp_id or next_mo_tpwp_id set within the window.
        List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.get("lb_code").toString()).collect(Collectors.toList());
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 3);
        String sql = "select lb_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)" +
                " and (mo_tpwp_id is not null or next_mo_tpwp_id is not null) and created_date between :before_date and :after_date";

        List<String> successLbCode = new ArrayList<>();
        List<String> errorLbCode = new ArrayList<>();
        List<String> errorMsgList = new ArrayList<>();
        // Each group is first counted as successful, and any hits are then moved to the error
        // list. Example: 7 labels make groups of 3, 3 and 1; 2 hits leave 5 successes and 2
        // errors. Only the first three hits get a detail message.
        for (List<String> grp : grpList) {
            successLbCode.addAll(grp);
            params.setObject("lb_code", grp);
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if(dataTable.isNotEmpty()){
                List<String> temp = dataTable.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                errorLbCode.addAll(temp);
                successLbCode.removeAll(temp);
                if(errorMsgList.size() < 3){
                    for (String lbCode : temp){
                        if(errorMsgList.size() < 3){
                            errorMsgList.add(messageHelper.getAsFormat("mes.msg.0009",
                                    new Object[]{messageHelper.get("column.lb_code"), lbCode}));
                        }
                    }
                }
            }
        }

        // del_lb is overwritten with the deletable codes only, which is what deleteInitLb then
        // removes.
        params.setObject("del_lb", successLbCode);

        params.setInt("total_count", lbCodeList.size());
        params.setInt("total_success_count", successLbCode.size());
        params.setInt("total_error_count", errorLbCode.size());
        String message = "";
        // With no errors, the message is the plain batch summary. Otherwise the error summary is
        // followed by up to three per-label lines, each on its own line.
        if(errorLbCode.size() == 0){
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    lbCodeList.size(), successLbCode.size(), errorLbCode.size());
        }else{
            StringBuilder errMsg = new StringBuilder();
            for (String err : errorMsgList){
                if(errMsg.length() > 0){
                    errMsg.append("\n");
                }
                errMsg.append(err);
            }
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    lbCodeList.size(), successLbCode.size(), errorLbCode.size()) + "\n" + errMsg;
        }

        params.setString("result_message", message);
    }

    // mas相关
    /**
     * 阶别类型为5时,转存mes_mo_lb的数据到mes_mo_lb_mas
     * @param params key=[mes_mo_lb_mas_list:mes_mo_lb数据集合,mes_mo_lb_mas_hd:单条mes_mo_lb数据]
     */
    @SuppressWarnings("rawtypes")
    private void disMasMmLbDatas(DataRow params) {
        // Nothing is copied without org_code and mo_code, or when isMas is false. Both the list
        // and the single row are copied if both keys are present.
        boolean b = params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code");
        if (b) {
            return;
        }

        if (!isMas(params)) {
            return;
        }

        if (params.existsAndNotEmpty("mes_mo_lb_mas_list")) {
            disMesMoLbMasList(params);
        }

        if (params.existsAndNotEmpty("mes_mo_lb_mas_hd")) {
            disMesMoLbMasHd(params);
        }
    }

    @SuppressWarnings("rawtypes")
    private void disMesMoLbMasHd(DataRow params) {
        // A missing row ends the copy quietly.
        DataRow mesMoLbMasHd = params.getObject("mes_mo_lb_mas_hd", DataRow.class);
        if (null == mesMoLbMasHd) {
            return ;
        }

        // Only org_code, mo_code and lb_code are taken over. Flow quantities start at zero, the
        // flags at "n" and wp_flow_stat at 0.
        DataRowImpl t = new DataRowImpl();
        t.addAll(mesMoLbMasHd, new String[]{"org_code", "mo_code", "lb_code"});
        t.setObject("wp_flow_qty", BigDecimal.ZERO);
        t.setObject("wp_pass_qty", BigDecimal.ZERO);
        t.setObject("lb_is_out", "n");
        t.setObject("isrp_tpwp", "n");
        t.setObject("wp_flow_stat", 0);

        masterDaoHelper.insertTable("mes_mo_lb_mas", t);
    }

    /**
     * mesMoLbMas的批量插入
     * @param params key=[mes_mo_lb_mas_list:mes_mo_lb数据集合]
     */
    @SuppressWarnings("rawtypes")
    private void disMesMoLbMasList(DataRow params) {
        // An empty table ends the copy without any insert.
        DataTable mesMoLbMasList = params.getObject("mes_mo_lb_mas_list", DataTable.class);
        if (mesMoLbMasList.isEmpty()) {
            return ;
        }

        // Each row gets the same three keys and the same defaults as the single-row copy, and all
        // rows are inserted in one call.
        DataTable lbs = new DataTable();
        mesMoLbMasList.forEach(row -> {
            DataRowImpl t = new DataRowImpl();
            t.addAll(row, new String[]{"org_code", "mo_code", "lb_code"});
            t.setObject("wp_flow_qty", BigDecimal.ZERO);
            t.setObject("wp_pass_qty", BigDecimal.ZERO);
            t.setObject("lb_is_out", "n");
            t.setObject("isrp_tpwp", "n");
            t.setObject("wp_flow_stat", 0);
            lbs.add(t);
        });

        masterDaoHelper.insertTable("mes_mo_lb_mas", lbs.getRows());
    }

    /**
     * Returns true only when the order exists and its phase exists with phase_type 5. Check type 0
     * lets either lookup return null, which gives false.
     */
    private boolean isMas(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 0L);
        DataRow mo = checkHelper.checkData(in);
        if (null == mo) {
            return false;
        }

        // The same input row is cleared and reused for the phase lookup, keyed by the order's
        // phase_code.
        in.clear();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("phase_code", mo.getObject("phase_code"));
        in.setLong("check_type", 0L);
        DataRow phase = checkHelper.checkData(in);
        if (null == phase) {
            return false;
        }

        if (5 == phase.getInt("phase_type")) {
            return true;
        }

        return false;
    }
}
