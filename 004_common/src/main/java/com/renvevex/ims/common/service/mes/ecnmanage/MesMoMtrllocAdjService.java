package com.renvevex.ims.common.service.mes.ecnmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoMtrllocAdjCommonService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.math.RoundingMode;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * checkHelper, messageHelper, masterDaoHelper, authorityHelper, requestHelper and uuidHelper are
 * used here without being declared, so they come from BaseService. The class holds no state of its
 * own besides the injected services. Everything one adjustment needs travels on the params row
 * passed down the call chain, and several private helpers write keys onto that row for later
 * helpers to read.
 */
public class MesMoMtrllocAdjService extends BaseService {

    /**
     * Source of the phase parameters read through getInt. mesp0009 is used in the delete check,
     * mesp0121 when batches are re-pointed after a step or SKU change, bsp0001 in the dosage split
     * and the delete re-pointing, and mespp0016 in insertBsQueue. Each lookup takes the org code
     * plus a phase code read either from params or from the bs_mo row.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Turns an adj_type number into its display name for the confirmation questions. The check
     * methods pass 4, 5, 6, 10, 12, 15, 18 and 19, one per adjustment kind.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MesSmartTranService mesSmartTranService;

    /**
     * Used for createCode with the MES_ADJ_CODE and BS_TRX_CODE numbering rules, for the SKU
     * comparison bsGetDiffSkuValue, and for insertBsLog, which records every batch change made in
     * this class.
     */
    @Autowired
    private BsService bsService;

    /**
     * Takes batches offline. Every call site runs checkLpnOffline and then saveLpnOffline with the
     * same result row, so whatever the check writes into result is what the save receives.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Formats the server time that getRecomNnQty and getMoReQty embed in their suggestion texts.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Asked for fl_day of a material each time a new bs_mn_mtrl row is built.
     */
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    /**
     * Receives the order refresh from updataMoMpStat with event EVT_MES00009.
     */
    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    /**
     * Asked once per main code for the SKU tag that decides whether mtrlCodeAndMainCodeByIsMain
     * compares SKUs before it re-points a batch.
     */
    @Autowired
    protected MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * Receives the refresh request that invokeBsRefreshQueue builds from the collected bs_mn_mtrl
     * updates.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;

    /**
     * 删除主料校验
     * @param params
     * @param result
     */
    public void checkDeleteMtrl(DataRow params,DataRow result){

        // Nine keys go through checkHelper at level 3L. The first four are only validated; org,
        // material, phase code and is_main are also kept. A delete request must therefore carry
        // the order, the type, the product and the main code as well.
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        checkHelper.checkParamsAndGetValue(params, "prod_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);


        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String phaseCode = checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
        String isMain = checkHelper.checkParamsAndGetValue(params, "is_main", 3L, String.class);

        // Writes lpn_mp_stat 2 into the caller's params so getLpnAndMtrl returns only batches in
        // that state. deleteMtrlSave later sets the same key to 1, so this key is shared state
        // between check and save, and the value left behind depends on which ran last.
        params.setObject("lpn_mp_stat",2);

        DataTable dataTable=getLpnAndMtrl(params);
        StringBuilder message = new StringBuilder();
        // org_code is read again from params rather than from the local. The integer decides how
        // existing state-2 batches are treated; any value other than 1 or 2 neither blocks nor
        // warns.
        int mesp0009 = bsPhasePrmService.getInt(params.getString("org_code"), phaseCode, "mesp0009", true);
        //mesp0009: 1 需确认, 2 不允许
        boolean notAllow = 2 == (mesp0009);
        // With value 2 and at least one matching batch, the assertion throws mes.msg.0760 naming
        // the material. With no batches the check passes whatever the parameter holds.
        if (dataTable.isNotEmpty()){
            BusinessAssertion.isFalse(notAllow,messageHelper.getAsFormat("mes.msg.0760",new Object[]{mtrlCode}));
        }


        // With value 1 and batches present, mes.msg.0761 is only put in front of the question, so
        // the operator can still confirm the delete.
        if (1 == (mesp0009) && dataTable.isNotEmpty()) {
            message.append(messageHelper.getAsFormat("mes.msg.0761",new Object[]{mtrlCode}));
        }

        // The question names adjustment type 4, the same number deleteMtrlSave later passes to
        // bsMoByMoMpStat.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",new Object[]{columnMapHelper.getColumnValueName("adj_type", 4)}));

        // For a main material (is_main y) the notice mes.msg.0762 is appended. With y,
        // getLpnAndMtrl and getMoMtrlloc drop the mtrl_code filter, so the delete reaches the main
        // and every substitute under main_code.
        if ("y".equals(isMain)) {
            message.append(messageHelper.getAsFormat("mes.msg.0762",new Object[0]));

        }

        // Only fills result.message and result.confirm; this check writes nothing to the database.
        authorConfirm(orgCode,message,result,params);
    }

    /**
     * 删除主料保存
     * @param params
     */
    @MasterTransactional
    public void deleteMtrlSave(DataRow params){

        // All ten keys are required before any work starts. smt_tj_qty is the new quantity written
        // into bs_mn_mtrl, and phase_type decides whether bs_mo_mtrlloc_mas rows are deleted too.
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code","adj_type","prod_code","phase_code","mtrl_code","main_code","is_main","smt_tj_qty","phase_type"},3L);

        // The check runs again inside the transaction with a throwaway result, so the mesp0009 = 2
        // block also holds on the save path. Its confirm flag is not read; the confirm right is
        // enforced when the header row is written.
        this.checkDeleteMtrl(params, DataRowImpl.create());

        String isMain=params.getString("is_main");
        boolean isMainBool="y".equals(isMain);


        // Each save draws a fresh number from the org's MES_ADJ_CODE rule. The same number labels
        // the header row, every bak row and any bs_queue row this save creates.
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(adjCodeParams);
        // The header row goes into mes_mo_mtrlloc_adj before any data changes. Writing it is also
        // where the confirm right, or a user_code given on params, is checked.
        delMtrlInsertMesMoMtrllocAdj(params, adjCode);

        // adj_code is put on params because insertBsQueue reads it from there when bsMoByMoMpStat
        // runs at the end.
        params.setObject("adj_code", adjCode);
        // The whole order's bs_mo_mtrlloc is copied into bs_mo_mtrlloc_bak before the location
        // rows below are deleted, so the earlier layout is kept under this adj_code.
        insertBsMoMtrllocBak(params, adjCode);

        //2.bs_lpn解绑
        lpnOffline(params);

        // Online batches (state 1) of the deleted material are re-pointed to a location under
        // another main code where one fits. This must come before the state-1 sweep: a re-pointed
        // batch gets a new main_code and so no longer matches the sweep's query.
        mtrlCodeAndMainCodeByIsMain(params);

        // Switches the shared filter from 2, which lpnOffline set, to 1 for the sweep below.
        params.setObject("lpn_mp_stat",1);

        //解绑之后，更新批次的上料状态
        DataTable mpTable=getLpnAndMtrl(params);
        // Every state-1 batch still under the deleted main code is set to lpn_mp_stat 4 and
        // logged. Batches re-pointed by the previous call no longer match and stay as they are.
        mpTable.forEach(this::updateBsMnLpn);

        // Only a main-material delete rewrites order quantities and sends a refresh. Deleting a
        // substitute leaves bs_mn_mtrl and bs_mn_opts as they are.
        if (isMainBool) {

            // The order row supplies is_complex_mo, p_qty, phase_code and vm_store_code to the two
            // calls below.
            DataRow bsMo = this.getBsMo(params.getString("org_code"), params.getString("mo_code"));

            //3.bs_mn_mtrl 更新
            updateBsMnMtrlByDelMtrl(params, bsMo);

            //调用bs刷新消息队列
            invokeBsRefreshQueue(params, bsMo);


        }

        //4 bs_mo_mtrlloc删除
        DataTable moMtrllocTable = getMoMtrlloc(params);
        // Location rows are deleted one by one by id. With is_main y that is every row under
        // main_code; otherwise only the given material's rows go.
        if(moMtrllocTable.isNotEmpty()){
            for(DataRow moMtrlloc : moMtrllocTable.getRows()){
                DataRow deleteMoMtrlloc = DataRowImpl.create();
                // old_mtrlloc_id is the match key, following the old_ naming that the update calls
                // in this class use for their match columns.
                deleteMoMtrlloc.setObject("old_mtrlloc_id", moMtrlloc.getObject("mtrlloc_id"));
                masterDaoHelper.deleteTable("bs_mo_mtrlloc", deleteMoMtrlloc);

                //如果为5,则同时删除bs_mo_mtrlloc_mas,否则不删除
                if(5 == params.getInt("phase_type")) {
                    masterDaoHelper.deleteTable("bs_mo_mtrlloc_mas", deleteMoMtrlloc);
                }
            }
        }

        //5.bs_mo 施工状态更新
        updataMoMpStat(params);

        //按工单待上料事务处理中间表
        DataTable wpCodeTable = params.getObject("wp_code_table", DataTable.class);
        // wp_code_table must be on params. Grouping by wp_code leaves each step once, e.g. rows on
        // A, A, B give [A, B], so each step's progress is recomputed only once.
        Map<String, List<DataRowImpl>>  collect = wpCodeTable.stream().collect(Collectors.groupingBy(a-> a.getString("wp_code")));
        List<String> wpCodeList = new ArrayList<>(collect.keySet());
        params.setObject("wp_code_list", wpCodeList);
        // Type 4 makes bsMoByMoMpStat queue a bs_queue row when mespp0016 is 1 and then refresh
        // progress for every step in wp_code_list.
        bsMoByMoMpStat(params, 4);
    }

    /**
     * 获取删除工位列表
     * @param params
     * org_code 组织
     * mo_code 工单
     * mtrl_code 物料编码
     * main_code 主料编码
     * @return
     */
    public DataTable getWpCodeList(DataRow params) {
        // Four keys are required. Step names and SKU names come through left joins, so a location
        // whose step or SKU has no master row is still listed, just with empty names.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        String sql = "select a.global_id,a.wp_code,b.wp_name,a.dosage,a.sku_code,c.sku_name\n" +
                "from bs_mo_mtrlloc a \n" +
                "  left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n" +
                "  left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code and a.mtrl_code = c.mtrl_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code\n" +
                "and a.mtrl_code=:mtrl_code \n" +
                "and a.main_code=:main_code\n" +
                "order by a.wp_code";
        // Rows come back ordered by wp_code; a step appears more than once when it holds several
        // locations of the pair.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * Builds the suggested quantity for a delete. For every step holding the material under the
     * main code it multiplies reported output by summed dosage, adds those products over all
     * steps, and also builds a text showing the sum.
     */
    public DataRow getSmtTjQty(DataRow params, DataRow result) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        StringBuilder txt  = new StringBuilder();
        result.setString("txt","");
        // These defaults stay when the order has no progress rows or no location of the pair:
        // empty text and zero quantity.
        result.setNumeric("smt_tj_qty", BigDecimal.ZERO);

        // tmp_prog adds wp_tqty per step over all progress rows. The inner joins drop steps with
        // no progress or no location. sum(...) over() repeats the grand total on every row, e.g.
        // step A with 100 made and dosage 2 plus step B with 50 made and dosage 1 gives 250 on
        // both rows.
        String sql = "  with tmp_prog as (\n" +
                "  select a.wp_code,sum(b.wp_tqty) wp_tqty\n" +
                "  from bs_mo_tpwp a\n" +
                "    inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "  where a.org_code=:org_code\n" +
                "    and a.mo_code=:mo_code    \n" +
                "  group by a.wp_code\n" +
                ")\n" +
                "select a.wp_code,a.wp_tqty,b.dosage,sum(a.wp_tqty*b.dosage) over() smt_tj_qty\n" +
                "from tmp_prog a\n" +
                "  inner join (\n" +
                "    select wp_code,sum(dosage) dosage\n" +
                "    from bs_mo_mtrlloc where org_code=:org_code\n" +
                "      and mo_code=:mo_code\n" +
                "      and mtrl_code=:mtrl_code and main_code=:main_code\n" +
                "    group by wp_code\n" +
                "  ) b on a.wp_code=b.wp_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // Each row writes the same window total into smt_tj_qty, so the value stored on the last
        // pass equals the first; only the text term differs per row.
        for (DataRow dsTb : dataTable.getRows()) {
            String wpCode = dsTb.getString("wp_code");
            BigDecimal wpTqty = dsTb.getNumeric("wp_tqty");
            BigDecimal dosage = dsTb.getNumeric("dosage");
            BigDecimal smtTjQty = dsTb.getNumeric("smt_tj_qty");
            result.setNumeric("smt_tj_qty", smtTjQty);
            // Each step contributes one mes.msg.0797 term built from output, step code and dosage.
            txt.append(messageHelper.getAsFormat("mes.msg.0797",new Object[]{wpTqty,wpCode,dosage}));
        }
        // Everything from the last '+' onwards is cut, then '=' and the total are appended. When
        // no rows were found the builder is empty and txt keeps its empty default.
        if (txt.length() > 0){
            String substring = txt.substring(0, txt.lastIndexOf("+"));
            substring += "="+result.getString("smt_tj_qty")+"";
            // The text is capped at 250 characters, so with many steps the tail, including the '='
            // and the total, can be cut off.
            if (substring.length()>250){
                substring = substring.substring(0,250);
            }
            result.setString("txt",substring);
        }
        return result;
    }

    /**
     * 增加主料校验
     */
    public void checkAddMain(DataRow params,DataRow result){

        // The three codes, the step and adj_type are required. Order, material and step also go
        // into the refusal message.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);

        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        Integer adjType = checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        // Looks for a main entry (is_main y) of this material on this step of the order.
        // mtrlloc_id and nctl_ld are selected, but only whether a row exists matters.
        String sql="select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n" +
                "where org_code =:org_code and mo_code =:mo_code \n" +
                "and mtrl_code =:mtrl_code and wp_code=:wp_code and is_main ='y'";
        Boolean hasData = masterDaoHelper.hasData(sql, params);

        // An existing main entry stops the add with mes.msg.0763, so one step cannot hold the same
        // material twice as a main entry.
        BusinessAssertion.isFalse(hasData,messageHelper.getAsFormat("mes.msg.0763",new Object[]{mtrlCode,wpCode,moCode}));


        StringBuilder message = new StringBuilder();

        // The question names adjustment type 5.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",new Object[]{columnMapHelper.getColumnValueName("adj_type", 5)}));

        authorConfirm(orgCode,message,result,params);
    }

    @MasterTransactional
    public void addMainSave(DataRow params){

        // Org, order, type, material and phase_type are required. wp_code, dosage and adj_user_qty
        // are read further down from params without being checked here.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        String moCode   = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "phase_type", 3L, Integer.class);

        // The duplicate-main check runs again inside the transaction with a throwaway result.
        checkAddMain(params,DataRowImpl.create());

        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", orgCode);
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // A fresh number from the org's MES_ADJ_CODE rule.
        String adjCode = bsService.createCode(adjCodeParams);

        // Writes the header row. For a complex order it also copies earlier adjustment rows of
        // each child order into mes_mo_mtrlloc_adj_sub.
        addMainInsertMesMoMtrllocAdj(params, adjCode);
        params.setObject("adj_code", adjCode);

        // Copies the order's locations to the bak table before the new ones are inserted.
        insertBsMoMtrllocBak(params, adjCode);

        // Order row and material master, both loaded through checkHelper.checkData at level 1L;
        // the master later supplies mtrl_spcl and nctl_ld.
        DataRow bsMoDb = getBsMo(orgCode, moCode);
        DataRow bsMtrl = getBsMtrl(orgCode, mtrlCode);

        DataRow bomParam = DataRowImpl.create();
        // Copies org_code and mtrl_code from params; prod_code is taken from the order, so the BOM
        // lookup matches the product being made.
        BsUtils.setColumnCodeAndValueFromRow(bomParam,params,new String[]{"org_code","mtrl_code"});
        bomParam.setString("prod_code", bsMoDb.getString("prod_code"));
        //只有设置bom_ver时，才放到查询参数里去
        if (bsMoDb.existsAndNotEmpty("bom_ver")) {
            bomParam.setString("bom_ver", bsMoDb.getString("bom_ver"));
        }

        //查询对应的主料、替代料
        DataTable bomMtrlDataTable = queryBomMtrlAndReplMtrl(bomParam);
        // extParam carries the material master and the BOM lines to the main-order, child-order
        // and location helpers, so they are loaded only once.
        DataRow extParam = DataRowImpl.create();
        extParam.setObject("bs_mtrl_main_db", bsMtrl);
        extParam.setObject("bom_mtrl_datatable", bomMtrlDataTable);

        // 主工单处理
        dealMainMoBsMnMtrlAndOpts(params, bsMoDb, extParam);

        // 子工单处理
        dealSubMoBsMnMtrlAndOpts(params, bsMoDb, extParam);
        // Locations are inserted after bs_mn_mtrl has been changed.
        // updateBsMnMtrlAndOptsOfSingleMo checks bs_mo_mtrlloc to decide whether to add to the
        // stored dosage or replace it; inserting first would make that check always find a row.
        insertBsMoMtrlloc(params, extParam);

        // Refreshes the order through event EVT_MES00009 without touching its receive state.
        updataMoMpStat(params);
        // Type 5 queues a bs_queue row when mespp0016 is 1 and refreshes progress only for the
        // step already held in params wp_code.
        bsMoByMoMpStat(params, 5);
    }

    /**
     * Lists the orders whose complex_mo_code is the given order.
     */
    public DataTable getSubMoAddMnList(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        // dosage and mes_tn_addqty start at 0. These are the two columns dealSubMoBsMnMtrlAndOpts
        // later reads from each ds_sub_mo row.
        String sql = "select global_id,org_code,mo_code,erp_mo, p_qty,bom_ver,prod_code,0 dosage, 0 mes_tn_addqty\n"
                + "from bs_mo a\n"
                + "where\n"
                + " a.org_code =:org_code\n"
                + " and a.complex_mo_code =:mo_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * Only checks keys and builds the type 6 question; unlike checkAddMain it runs no database
     * check.
     */
    public void checkAddRepFeed(DataRow params,DataRow result){

        // Org, order, type, main code and substitute code are required.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "repl_mtrl_code", 3L, String.class);



        StringBuilder message = new StringBuilder();

        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",new Object[]{columnMapHelper.getColumnValueName("adj_type", 6)}));

        authorConfirm(orgCode,message,result,params);
    }

    @MasterTransactional
    public void addRepFeedSave(DataRow params){

        // phase_type is required on top of the check's keys because insertBsMoMtrl also writes
        // bs_mo_mtrlloc_mas rows when it is 5.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "repl_mtrl_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "phase_type", 3L, Integer.class);

        // The check runs again with a throwaway result.
        checkAddRepFeed(params,DataRowImpl.create());

        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // A fresh number from the org's MES_ADJ_CODE rule.
        String adjCode = bsService.createCode(adjCodeParams);

        // In the header row, mtrl_code holds the main code and repl_mtrl_code the substitute being
        // added.
        addRepFeedInsertMesMoMtrllocAdj(params, adjCode);
        params.setObject("adj_code", adjCode);

        // Copies the order's locations to the bak table before the substitute rows are added.
        insertBsMoMtrllocBak(params, adjCode);

        // Loads every main location of the main code on this order, one per step and position.
        // Each row is a template for one substitute location.
        String sql="select org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,dosage,point_str,pos_type,\n" +
                "fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,track_num,is_mixed,locgrp_flag,\n" +
                "prod_dosage,remark from bs_mo_mtrlloc \n" +
                "where org_code = :org_code and mo_code = :mo_code and main_code =:main_code and is_main='y'";

        DataTable mainMtrlTable = masterDaoHelper.select(sql, params);

        // Inserts one substitute location per template row; with no main location nothing is
        // inserted.
        insertBsMoMtrl(params, mainMtrlTable);

        // 查询工单下该主料对应的物料集合
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setString("main_code", params.getString("main_code"));

        // Loads the order's bs_mn_mtrl rows under the main code. This runs before
        // insertRepMtrlFeed, so the table does not contain a substitute row that is added in the
        // next call.
        DataTable bsMnMtrlMainTable = queryBsMnMtrl(p);
        // Adds a bs_mn_mtrl row for the substitute only when the main group does not hold it yet.
        insertRepMtrlFeed(params, bsMnMtrlMainTable);

        //如果是复合工单，需要把替代料写入其下所有子工单的物料中
        if ("y".equals(params.getString("is_complex_mo"))) {
            // is_complex_mo is read from params, not from bs_mo. Each child order found then gets
            // the substitute under the rules of addReplMtrlToBsMnMtrlOfSubMo.
            DataTable subMoTable = querySubMoOfComplexMo(params);
            for(DataRow subMo:subMoTable.getRows()){
                addReplMtrlToBsMnMtrlOfSubMo(params, subMo, bsMnMtrlMainTable);
            }
        }

        // Refreshes the order through event EVT_MES00009.
        updataMoMpStat(params);

        //按工单待上料事务处理中间表
        DataTable wpCodeTable = params.getObject("wp_code_table", DataTable.class);
        // wp_code_table must be on params; its distinct steps become wp_code_list, e.g. A, B, A
        // gives [A, B].
        Map<String, List<DataRowImpl>> collect = wpCodeTable.stream().collect(Collectors.groupingBy(a -> a.getString("wp_code")));
        List<String> wpCodeList = new ArrayList<>(collect.keySet());
        params.setObject("wp_code_list", wpCodeList);
        // Type 6 queues a bs_queue row when mespp0016 is 1 and refreshes progress for each listed
        // step.
        bsMoByMoMpStat(params, 6);
    }

    /**
     * mn_code is bound from the mo_code key, so callers pass the order under mo_code, including
     * when it is a child order.
     */
    public DataTable queryBsMnMtrl(DataRow params){
        String sql="select global_id,org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,\n" +
                "is_main,main_code,point_str,fl_day,third_rwn,not_merge,audit_uncmp_qty,audit_cmp_qty,sts_trx_data,\n" +
                "remark,created_by,created_date,updated_by,updated_date\n" +
                "from bs_mn_mtrl a\n" +
                "where a.org_code=:org_code and a.mn_code=:mo_code \n";
        StringBuilder strBuil=new StringBuilder(sql);
        // Each filter is appended only when its key is present and not empty. With none of the
        // three keys, every bs_mn_mtrl row of the order is returned.
        if (params.existsAndNotEmpty("main_code")){
            strBuil.append("and a.main_code =:main_code \n");
        }
        if (params.existsAndNotEmpty("is_main")){
            strBuil.append("and a.is_main =:is_main \n");
        }
        if (params.existsAndNotEmpty("mtrl_code")){
            strBuil.append("and a.mtrl_code =:mtrl_code \n");
        }
        DataTable result = masterDaoHelper.select(strBuil.toString(), params);
        return result;
        
    }
    
    /**
     * Returns every order whose complex_mo_code is the given order, together with its own
     * is_complex_mo flag.
     */
    public DataTable querySubMoOfComplexMo(DataRow params) {
        String sql = "select a.is_complex_mo,a.mo_code\n"
                + "from bs_mo a\n"
                + "where a.org_code=:org_code \n"
                + "and a.complex_mo_code=:mo_code ";
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * 获取位号列表
     * @param params
     * @return
     */
    public DataTable getPositionList(DataRow params){

        // Org, order and main code are required.
        checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"mo_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"main_code",3L,String.class);

        // Lists every location under the main code with material, step and SKU names. Left joins
        // keep rows that lack a master record. Ordering by wp_code and then is_main puts n rows
        // ahead of y rows within a step.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select a.mtrlloc_id,a.mtrl_code,d.mtrl_name,d.mtrl_desc,a.is_main,a.wp_code,b.wp_name,a.dosage,a.sku_code, c.sku_name\n");
        sqlBuilder.append("from bs_mo_mtrlloc a \n");
        sqlBuilder.append("  left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n");
        sqlBuilder.append("  left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code and a.mtrl_code =c.mtrl_code\n");
        sqlBuilder.append("  left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n");
        sqlBuilder.append("where a.org_code=:org_code \n");
        sqlBuilder.append("and a.mo_code=:mo_code \n");
        sqlBuilder.append("and a.main_code=:main_code \n");
        sqlBuilder.append("order by a.wp_code,a.is_main");
        String sql = sqlBuilder.toString();
        return masterDaoHelper.select(sql, params);
    }


    /**
     * 不管控调整前检查
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] ds_nld_table 不管控调整页面 调整项物料表 ds_nld 不管控物料表(nctl_ld即不管控)
     * @param result 通用授权输出格式result
     */
    public void checkNotControlAdjust(DataRow params, DataRow result) {
        // ds_nld_table must be on params. Each row carries the stored nctl_ld_old and the edited
        // nctl_ld.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        StringBuilder message = new StringBuilder();
        DataTable dsNldTable = params.getObject("ds_nld_table", DataTable.class);
        // A row counts as changed when nctl_ld differs from nctl_ld_old. StringUtils.equals treats
        // two nulls as equal, so null on both sides is no change.
        List<DataRowImpl> dataRowList = dsNldTable.stream().filter(p -> !StringUtils.equals(p.getString("nctl_ld_old"), p.getString("nctl_ld"))).collect(Collectors.toList());
        // If no row changed, common.not.data.operator stops the adjustment.
        BusinessAssertion.isFalse(dataRowList.isEmpty(), messageHelper.get("common.not.data.operator"));
        // The question names adjustment type 15.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 15)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * 不管控调整
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] ds_nld_table 不管控调整页面 调整项物料表 ds_nld 不管控物料表(nctl_ld即不管控)
     */
    @MasterTransactional
    public void addNotControlAdjust(DataRow params) {
        // Same required keys as the check.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        // The check runs again and throws when no row changed.
        this.checkNotControlAdjust(params, DataRowImpl.create());
        DataTable dsNldTable = params.getObject("ds_nld_table", DataTable.class);
        // The same changed-row filter is rebuilt here. Only these rows get sub records and
        // updates, so unchanged rows of the table are ignored.
        List<DataRowImpl> dsNld = dsNldTable.stream().filter(p -> !StringUtils.equals(p.getString("nctl_ld_old"), p.getString("nctl_ld"))).collect(Collectors.toList());
        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", orgCode);
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // A fresh number from the org's MES_ADJ_CODE rule.
        String adjCode = bsService.createCode(adjCodeParams);
        //写入mes_mo_mtrlloc_adj
        insertMesMoMtrllocAdjByNotControl(params, adjCode);
        // adj_code goes on params as in the other saves; type 15 does not reach insertBsQueue, so
        // here it is not read again.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        insertBsMoMtrllocBak(params, adjCode);
        //调整知会
        insertMesMoMtrllocAdjSubByNotControl(dsNld, orgCode, adjCode);
        //修改bs_mo_mtrlloc
        updateBsMoMtrllocByNotControl(dsNld);

        //判断bs_mo_mp_stat是否存在别的不管控维护
        updataMoMpStat(params);
        //收集调整涉及的工序工位
        Map<String, List<DataRowImpl>> collect = dsNld.stream().collect(java.util.stream.Collectors.groupingBy(item -> item.getString("wp_code")));
        // Distinct steps of the changed rows, e.g. rows on A, A, C give [A, C]. Type 15 refreshes
        // progress for each, because nctl_ld decides which locations updateBsMoProg counts as
        // controlled.
        List<String> wpCodeList = new ArrayList<>(collect.keySet());
        params.setObject("wp_code_list", wpCodeList);
        //重新计算bs_mo下发去重料件
        bsMoByMoMpStat(params, 15);
    }

    /**
     * Org, order and phase_type are required.
     */
    public DataTable getNoControlAdjustWpList(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "phase_type", 3L, Integer.class);
        StringBuilder sql = new StringBuilder();
        sql.append("select a.mtrlloc_id,a.nctl_ld,a.mtrl_code,a.mo_code,a.wp_code,d.mtrl_name,d.mtrl_desc,\n");
        // nctl_ld is selected twice, the second time as nctl_ld_old. The caller can send both
        // columns back so the check can tell which rows were edited.
        sql.append("b.wp_name,a.dosage,a.sku_code,c.sku_name,a.nctl_ld as nctl_ld_old\n");
        sql.append("from bs_mo_mtrlloc a \n");
        sql.append("left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n");
        sql.append("left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code and a.mtrl_code=c.mtrl_code\n");
        sql.append("left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n");
        sql.append("where a.org_code=:org_code and a.mo_code=:mo_code\n");
        // For phase_type 5, locations on steps whose bs_mo_tpwp row has wp_work_type 2 are left
        // out.
        if (5 == params.getInt("phase_type")) {
            sql.append("and not exists (select 1 from bs_mo_tpwp tp where tp.org_code=a.org_code and tp.mo_code=a.mo_code and tp.wp_code=a.wp_code and tp.wp_work_type=2)\n");
        }
        sql.append("order by a.mtrl_code");
        return masterDaoHelper.select(sql.toString(), params);
    }

    /**
     * 工序工位料件调整相关前置检查
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] wp_code_old 工序工位编号(调整前)
     *               [1] mtrl_code 物料代码
     *               [1] wp_code_new 工序工位编号(调整后)
     * @param result 通用授权输出格式result
     */
    public void checkWpMtrlAdjust(DataRow params, DataRow result) {
        // Old step, material and new step are all required.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        String wpCodeOld = checkHelper.checkParamsAndGetValue(params, "wp_code_old", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String wpCodeNew = checkHelper.checkParamsAndGetValue(params, "wp_code_new", 3L, String.class);

        //调整后工序工位与调整前工序工位不能相同
        boolean ignoreCase = StringUtils.equals(wpCodeOld, wpCodeNew);
        BusinessAssertion.isFalse(ignoreCase, messageHelper.getAsFormat("mes.msg.0765"));

        //调整前的工序工位中是否存在所选物料
        String sql = "select 1 from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code and mtrl_code = :mtrl_code and wp_code = :wp_code_old \n";
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0766", wpCodeOld, mtrlCode, moCode));

        StringBuilder message = new StringBuilder();
        // The question names adjustment type 10.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 10)));
        this.authorConfirm(orgCode, message, result, params);
    }

    @MasterTransactional
    public void addWpMtrlAdjust(DataRow params) {
        // Old and new step codes are kept because both go into wp_code_list at the end.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        String wpCodeOld = checkHelper.checkParamsAndGetValue(params, "wp_code_old", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String wpCodeNew = checkHelper.checkParamsAndGetValue(params, "wp_code_new", 3L, String.class);

        // The check runs again inside the transaction.
        this.checkWpMtrlAdjust(params, DataRowImpl.create());

        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // A fresh number from the org's MES_ADJ_CODE rule.
        String adjCode=bsService.createCode(adjCodeParams);

        //增加工序工位调整记录
        this.insertMesMoMtrllocAdjByWpMtrlAdjust(params, adjCode);
        // After adj_code is set the steps run in a fixed order: copy locations to bak, take
        // batches behind loaded feed records at the old step offline, re-point online batches and
        // move locations, then refresh the order. The offline handling is done before any batch is
        // re-pointed.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        this.insertBsMoMtrllocBak(params, adjCode);
        //获取待插入的bs_mn_lpn_offline状态数据
        this.getLpmMpStatByWpMtrlAndLpnOffline(params);
        //更新bs_mn_lpn条码
        this.updateBsMnLpnByWpMtrlAdjust(params);
        //判断bs_mo_mp_stat是否存在别的工序工位维护
        this.updataMoMpStat(params);
        //按调整前后的工序工位重新计算bs_mo下发去重料件
        List<String> wpCodeList = new ArrayList<>();
        // Both steps are listed, so progress is refreshed for the step losing the material and for
        // the step gaining it.
        wpCodeList.add(wpCodeOld);
        wpCodeList.add(wpCodeNew);
        params.setObject("wp_code_list", wpCodeList);
        // Type 10 only refreshes progress for the two steps; it queues nothing.
        bsMoByMoMpStat(params, 10);
    }

    /**
     * SKU调整前校验
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] mtrl_code 物料代码
     *               [1] wp_code 工序工位
     * @param result 通用授权输出格式result
     */
    public void checkSkuAdjust(DataRow params, DataRow result) {
        // mtrl_code and wp_code are required. main_code is not checked here but addSkuAdjust
        // requires it.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        StringBuilder message = new StringBuilder();
        // The question names adjustment type 12.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 12)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * SKU调整
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] mtrl_code 物料代码
     *               [1] main_code 主料
     *               [1] wp_code 工序工位
     */
    @MasterTransactional
    public void addSkuAdjust(DataRow params) {
        // main_code is required on top of the check's keys. sku_code_new and sku_code_old are read
        // from params without a check.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        // The check runs again.
        this.checkSkuAdjust(params, DataRowImpl.create());
        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // A fresh number from the org's MES_ADJ_CODE rule.
        String adjCode = bsService.createCode(adjCodeParams);

        //写入mes_mo_mtrlloc_adj
        this.insertMesMoMtrllocAdjBySkuAdjust(params, adjCode);
        // After the bak copy, batches behind loaded feed records of the pair at this step go
        // offline, then online batches are compared with the new SKU, and only then is sku_code
        // changed in bs_mo_mtrlloc. getBsMnLpnByWpAndMtrl puts sku_code_new in place of the stored
        // SKU for the adjusted location itself, so it does not need the update to run first.
        params.setObject("adj_code", adjCode);
        // The bak copy is taken before any batch or location changes.
        insertBsMoMtrllocBak(params, adjCode);
        //获取mes_mo_mtrl_ld
        this.getMesMoMtrlLdByWpAndMtrl(params);
        //获取bs_mn_lpn
        this.getBsMnLpnByWpAndMtrl(params);
        //修改bs_mo_mtrlloc
        this.updateBsMoMtrlloc(params);

        //判断是否存在别的SKU调整维护
        this.updataMoMpStat(params);

        //重新计算bs_mo下发去重料件
        this.bsMoByMoMpStat(params, 12);
    }

    /**
     * 用量调整前校验
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] wp_code 工序工位
     *               [1] mtrl_code 物料代码
     *               [1] dosage_old 用量(调整前)
     *               [1] dosage_new 用量(调整后)
     *               [1] mes_nn_qty_add 新增无需投产量
     *               [1] mes_nn_qty_subtract 减少无需投产量
     * @param result 通用授权输出格式result
     */
    public void checkDosageAdjust(DataRow params, DataRow result) {
        // dosage_old and dosage_new are required numbers.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        BigDecimal dosageOld = checkHelper.checkParamsAndGetValue(params, "dosage_old", 3L, BigDecimal.class);
        BigDecimal dosageNew = checkHelper.checkParamsAndGetValue(params, "dosage_new", 3L, BigDecimal.class);

        // An increase needs mes_nn_qty_add. A decrease, and also an unchanged dosage, falls to the
        // other branch and needs mes_nn_qty_subtract.
        boolean isDosage = NumberUtils.less(dosageOld, dosageNew);
        if (isDosage) {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_add", 3L, BigDecimal.class);
        } else {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_subtract", 3L, BigDecimal.class);
        }

        //判断是否扣减的数量大于可扣减的数量
        String sql = "select sum(tn_qty) as sum_tn_qty from bs_mn_mtrl where org_code = :org_code and mn_code =:mo_code and main_code =:mtrl_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        BigDecimal sumTnQty = dataRow != null ? dataRow.getNumeric("sum_tn_qty") : BigDecimal.ZERO;
        // A decrease is refused when the amount to take back exceeds that sum, e.g. taking back 30
        // against a sum of 20 raises mes.msg.0768 with 30 and 20. An increase is never refused
        // here.
        boolean flag = NumberUtils.less(dosageNew, dosageOld) && NumberUtils.greater(params.getNumeric("mes_nn_qty_subtract"), sumTnQty);
        if (flag) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0768", params.getNumeric("mes_nn_qty_subtract"), sumTnQty));
        }

        StringBuilder message = new StringBuilder();
        // The question names adjustment type 18.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 18)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * 用量调整
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] wp_code 工序工位
     *               [1] mtrl_code 物料代码
     *               [1] dosage_old 用量(调整前)
     *               [1] dosage_new 用量(调整后)
     *               [1] mes_nn_qty_add 新增无需投产量
     *               [1] mes_nn_qty_subtract 减少无需投产量
     */
    @MasterTransactional
    public void addDosageAdjust(DataRow params) {
        // Same required keys as the check; the order row loaded below supplies is_complex_mo,
        // phase_code and vm_store_code.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        BigDecimal dosageOld = checkHelper.checkParamsAndGetValue(params, "dosage_old", 3L, BigDecimal.class);
        BigDecimal dosageNew = checkHelper.checkParamsAndGetValue(params, "dosage_new", 3L, BigDecimal.class);

        // The check runs again, including the take-back limit.
        this.checkDosageAdjust(params, DataRowImpl.create());
        // isDosage is recomputed with the same comparison and passed to the header insert and to
        // updateBsMtrl.
        boolean isDosage = NumberUtils.less(dosageOld, dosageNew);
        if (isDosage) {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_add", 3L, BigDecimal.class);
        } else {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_subtract", 3L, BigDecimal.class);
        }
        // Order row loaded through checkHelper.checkData at level 1L.
        DataRow bsMo = getBsMo(orgCode, moCode);

        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", orgCode);
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // A fresh number from the org's MES_ADJ_CODE rule.
        String adjCode = bsService.createCode(adjCodeParams);

        //写入mes_mo_mtrlloc_adj
        this.insertMesMoMtrllocAdjByDosageAdjust(params, adjCode, isDosage);
        // The calls below depend on their order. updateBsMtrl fills main_update_mn_mtrl_list and
        // sub_mo_up_mn_mtrl_map on params, and invokeBsRefreshQueue reads both right after. The
        // location dosage is changed last, once batches and feed records already carry dosage_new.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        insertBsMoMtrllocBak(params, adjCode);
        //更新bs_mn_lpn与mes_mo_mtrl_ld
        this.updateBsMnLpnAndMesMoMtrlLd(params, dosageNew);
        //更新bs_mtrl
        this.updateBsMtrl(params, bsMo, isDosage);
        //触发排程刷新队列
        this.invokeBsRefreshQueue(params, bsMo);
        //修改bs_mo_mtrlloc用量
        this.updateBsMoMtrllocByDosageAdjust(params);

        //判断bs_mo_mp_stat是否存在别的用量维护
        this.updataMoMpStat(params);

        //重新计算bs_mo下发去重料件
        this.bsMoByMoMpStat(params, 18);

    }

    /**
     * 自动上料调整  查询 工单的所有工序工位料件
     *
     * @param params params的结构如下
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     * @return 工序工位料件列表
     */
    public DataTable getAutoMaterialFeedAdjustWpList(DataRow params) {
        // Org and order are required.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        // auto_mp and auto_ld come from bs_mo_mtrlloc_mas and are also returned as auto_mp_old and
        // auto_ld_old for change detection. Materials that are substitutes or have substitutes (an
        // is_main n row matching by mtrl_code or main_code) are left out, as are steps with
        // wp_work_type 2.
        String sql = "select a.mtrlloc_id,a.wp_code,b.wp_name,a.mtrl_code,d.mtrl_name,d.mtrl_desc,a.dosage,a.sku_code,\n" +
                "  c.sku_name,bm.auto_mp ,bm.auto_ld,bm.auto_mp auto_mp_old ,bm.auto_ld auto_ld_old\n" +
                "from bs_mo_mtrlloc a \n" +
                "  left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n" +
                "  left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code\n" +
                "  left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n" +
                "  left join bs_mo_mtrlloc_mas bm on bm.mtrlloc_id =a.mtrlloc_id \n" +
                "where a.org_code=:org_code\n" +
                "and a.mo_code=:mo_code\n" +
                "and not exists (select 1 from bs_mn_mtrl m where m.org_code=a.org_code and m.mn_code=a.mo_code and m.is_main='n' and (m.mtrl_code=a.mtrl_code or m.main_code=a.mtrl_code))\n" +
                "and not exists (select 1 from bs_mo_tpwp tp where tp.org_code=a.org_code and tp.mo_code=a.mo_code and tp.wp_code=a.wp_code and tp.wp_work_type=2)\n" +
                "order by a.mtrl_code";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * ds_auto_table must be on params.
     */
    public void checkAutoMaterialFeedAdjust(DataRow params, DataRow result) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        StringBuilder message = new StringBuilder();
        DataTable dsNldTable = params.getObject("ds_auto_table", DataTable.class);
        //判断是否存在调整项
        boolean autoMpBool = dsNldTable.stream().anyMatch(p -> !StringUtils.equals(p.getString("auto_mp_old"), p.getString("auto_mp")));
        boolean autoLdBool = dsNldTable.stream().anyMatch(p -> !StringUtils.equals(p.getString("auto_ld_old"), p.getString("auto_ld")));
        // If neither flag changed on any row, common.not.data.operator is raised.
        BusinessAssertion.isFalse(!(autoMpBool || autoLdBool), messageHelper.get("common.not.data.operator"));

        // The question names adjustment type 19.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 19)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * 自动上料调整保存
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] ds_auto_table 自动上料调整列表 ds_auto
     */
    @MasterTransactional
    public void addAutoMaterialFeedAdjust(DataRow params) {
        // Same required keys as the check.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        // The check runs again.
        this.checkAutoMaterialFeedAdjust(params, DataRowImpl.create());

        DataTable dsNldTable = params.getObject("ds_auto_table", DataTable.class);
        // Keeps each row where either flag changed; a row with both flags changed is kept once.
        List<DataRowImpl> dsNld = dsNldTable.stream().filter(p -> !StringUtils.equals(p.getString("auto_ld_old"), p.getString("auto_ld"))
                || !StringUtils.equals(p.getString("auto_mp_old"), p.getString("auto_mp"))).collect(Collectors.toList());

        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // A fresh number from the org's MES_ADJ_CODE rule.
        String adjCode = bsService.createCode(adjCodeParams);

        //写入mes_mo_mtrlloc_adj
        this.insertMesMoMtrllocAdjByAutoMaterial(params, adjCode);
        // Unlike the other saves this one ends after the mas update: there is no order refresh, no
        // progress refresh and no queue row.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        insertBsMoMtrllocBak(params, adjCode);
        //调整知会
        insertMesMoMtrllocAdjSubByAutoMaterial(dsNld, orgCode, adjCode);
        //修改bs_mo_mtrlloc
        updateBsMoMtrllocByAutoMaterial(dsNld);

    }

	/**
	 * 
	 * <b>Description:</b><br>
	 * 取得原有的用量 dosage_old <br>
	 * <b>Param:</b>
	 * <ul>
	 * <li>org_code:工厂code</li>  	
	 * <li>mo_code:工单code</li>   
	 * <li>wp_code:工艺code</li>   
	 * <li>mtrl_code:用辅料code</li> 
	 * <li>main_code:主料code</li>
	 * <li>adj_type:调整类型，12:更换</li>
	 * </ul>
	 * <b>Return:</b>
	 * <ul>
	 * <li> dosage_old </li>
	 * <li> 更换时 sku_code,sku_name；否则 dev_code,pos_code</li>
	 *</ul>
	 * @param params
	 * @return
	 */	
	public DataRow getDosageOld(DataRow params) {
		// adj_type is read as an int and decides which of the two queries runs.
		DataRow result = DataRowImpl.create();
		// For type 12 the row is found by material and main code together, so a substitute's own
		// SKU and SKU name are returned.
		if( 12 == params.getInt("adj_type") ){
			//更换用料取得 sku_code,sku_name
			String sql = "select a.dosage, a.dev_code, a.pos_code, a.sku_code, b.sku_name\n"
					   + "from bs_mo_mtrlloc a\n"
					   + "left join bs_mtrl_sku_hd b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code and a.sku_code = b.sku_code \n"
					   + "where\n"
					   + "  a.org_code =:org_code\n"
					   + "  and a.mo_code =:mo_code\n"
					   + "  and a.mtrl_code =:mtrl_code\n"
					   + "  and a.wp_code =:wp_code\n"
					   + "  and a.main_code =:main_code";
			// When no row matches, dosage_old is zero and both SKU fields are null.
			DataRow dataRow = masterDaoHelper.selectOne(sql, params);
			result.setObject("dosage_old", dataRow!=null?dataRow.getNumeric("dosage"):BigDecimal.ZERO);
			result.setObject("sku_code", dataRow!=null?dataRow.getString("sku_code"):null);
			result.setObject("sku_name", dataRow!=null?dataRow.getString("sku_name"):null);
		}else {
			//其他调整类型，取得 用量,机台,站位
			String sql = "select a.dosage, a.dev_code, a.pos_code\n"
					   + "from bs_mo_mtrlloc a\n"
					   + "where\n"
					   + "  a.org_code =:org_code\n"
					   + "  and a.mo_code =:mo_code\n"
					   + "  and a.main_code =:mtrl_code\n"
					   + "  and a.wp_code =:wp_code";
			// Other types match main_code against the mtrl_code key on the step, so the main row's
			// dosage, machine and position come back. '-' is returned for dev_code and pos_code
			// when nothing matches.
			DataRow dataRow = masterDaoHelper.selectOne(sql, params);
			result.setObject("dosage_old", dataRow!=null?dataRow.getNumeric("dosage"):BigDecimal.ZERO);
			result.setObject("dev_code", dataRow!=null?dataRow.getString("dev_code"):"-");
			result.setObject("pos_code", dataRow!=null?dataRow.getString("pos_code"):"-");
		}
		return result;
	}

	/**
	 * 
	 * <b>Description:</b><br>
	 * 取得建议补料数量 <br>
	 * <b>Param:</b>
	 * <ul>
	 * <li>org_code:工厂code</li>  	
	 * <li>mo_code:工单code</li>     
	 * <li>wp_code:工艺code</li>     
	 * <li>dosage_old:原有用量</li>     
	 * <li>dosage_new:新设用量</li>     
	 * </ul>
	 * <b>Return:</b>
	 * <ul>
	 * <li> mtrl_mn_qty:试拼剩余料，建议查数 </li>
	 * <li> mes_recom_nn_qty:建议查数说明(试拼剩余数量、用量差异、所需查数、日期时间)</li>
	 *</ul>
	 * @param params
	 * @return
	 */	
	public DataRow getRecomNnQty(DataRow params) {
		// All five keys are required; wp_code chooses the step whose remaining quantity is used.
		checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","wp_code","dosage_old","dosage_new"}, 3L);
		
		BigDecimal dosageOld = params.getNumeric("dosage_old");//原有的用量
		BigDecimal dosageNew = params.getNumeric("dosage_new");//新设的用量
		
		DataRow result = DataRowImpl.create();
		// 取得剩余投产
		DataRow dataRow = getRemainPtQty(params);
		// Remaining quantity of the step: planned quantity minus reported output, never below 0
		// because the query clamps it.
		BigDecimal remainPtQty = dataRow.getNumeric("mes_remain_p_tqty");// 试拼剩余数量
		//mtrl_mn_qty试拼剩余料=试拼剩余数量*|原用量-新用量|
		BigDecimal subtract;
		// The dosage difference is taken as an absolute value, so old 2 with new 3 and old 3 with
		// new 2 both give 1.
		if( NumberUtils.less(dosageOld, dosageNew) ) {
			subtract = NumberUtils.subtract(dosageNew, dosageOld);
		}else {
			subtract = NumberUtils.subtract(dosageOld, dosageNew);
		}
		// Example: 200 remaining times a difference of 1 gives mtrl_mn_qty 200.
		BigDecimal mtrlMnQty = NumberUtils.multiply(remainPtQty, subtract);
		result.setObject("mtrl_mn_qty", mtrlMnQty);
		
		Date now = masterDaoHelper.getServerDateTime();
		// The explanation text mes.msg.0771 embeds the remaining quantity, the difference, the
		// result and the formatted server time.
		result.setObject("mes_recom_nn_qty", messageHelper.getAsFormat("mes.msg.0771", new Object[] {
				remainPtQty, subtract, mtrlMnQty ,formatHelper.formatDateTime(now)
		}));
		return result;
	}

	/**
	 * 
	 * <b>Description:</b><br>
	 * 计算建议用量 <br>
	 * <b>Param:</b>
	 * <ul>
	 * <li>org_code:工厂code</li>     
	 * <li>mo_code:工单code</li>     
	 * <li>dosage:用量</li>     
	 * </ul>
	 * <b>Return:</b>
	 * <ul>
	 * <li> adj_user_qty:计算结果，推荐用量数 </li>
	 * <li> mes_recom_user_qty:建议用量说明(剩余需产量、用量、所需数量、日期时间)</li>
	 *</ul>
	 * @param params
	 * @return
	 */	
	public DataRow getMoReQty(DataRow params) {
		// Suggests a quantity for adding a main material: the order plan minus output so far,
		// times the given dosage.
		DataRow result = DataRowImpl.create();
		// 计算建议投产数量，
	    //取得工单投产进度
		String sql = "select w.global_id,w.org_code,w.mo_code,w.seq,w.pl_code,w.t_qty,\n"
				   + "w.top_t_qty,w.bot_t_qty,w.one_t_qty,w.two_t_qty,w.scrap_qty,w.tb_date,w.tb_user\n"
				   + "from bs_mo_prog w\n"
				   + "where w.org_code=:org_code and w.mo_code=:mo_code ";
		
		// All progress rows of the order are loaded; only t_qty is used from them.
		DataTable moProgTable = masterDaoHelper.select(sql, params);
		//取得剩余需产量 =工单计划数-投入数
		DataRow bsMoDb = getBsMo(params.getString("org_code"), params.getString("mo_code"));
		// t_qty is summed over every progress row.
		BigDecimal tQty = moProgTable.stream().map(e->e.getNumeric("t_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
		
		// A negative total output counts as 0 and the remainder is floored at 0 on the next line.
		// Plan 1000 with output 1200 gives 0; plan 1000, output 400 and dosage 2 give 600
		// remaining and adj_user_qty 1200.
		BigDecimal reQty = NumberUtils.subtract(bsMoDb.getNumeric("p_qty"), NumberUtils.less(tQty, BigDecimal.ZERO)? BigDecimal.ZERO : tQty);
		reQty = NumberUtils.less(reQty, BigDecimal.ZERO)?BigDecimal.ZERO:reQty;//不能小于0
		//重新计算用量：用量 * 剩余需产量
		BigDecimal dosage = params.getNumeric("dosage");
		BigDecimal multiply = NumberUtils.multiply(dosage, reQty);
		result.setNumeric("adj_user_qty", multiply);
		Date now = masterDaoHelper.getServerDateTime();
		// Reuses message key mes.msg.0771, here with remaining quantity, dosage, result and server
		// time.
		result.setObject("mes_recom_user_qty", messageHelper.getAsFormat("mes.msg.0771", new Object[] {
				reQty, dosage, multiply, formatHelper.formatDateTime(now)
		}));
		return result;
	}

	/**
	 * Returns the main row (is_main y) of the main code on the order. insertRepMtrlFeed copies
	 * these columns and then sets seq, material, quantities and flags itself.
	 */
	public DataRow getBsMnMtrlMain(DataRow params) {
		String sql = "select org_code,mn_code,mn_src_type,dosage,nn_qty_s,tn_qty_s,main_code,point_str,third_rwn,audit_uncmp_qty,\n"
				   + "audit_cmp_qty,sts_trx_data,remark\n"
				   + "from bs_mn_mtrl a\n"
				   + "where a.org_code=:org_code and a.mn_code=:mo_code \n"
				   + "and a.main_code=:main_code and a.is_main='y' " ;
		return masterDaoHelper.selectOne(sql,params);
	}

	/**
	 * True when the material is listed in bs_nomerge_mtrl for the org; used to set not_merge on
	 * new bs_mn_mtrl rows.
	 */
	public boolean nomergeMtrlHasData(DataRow params) {
		String sql = " select 1 from bs_nomerge_mtrl where org_code=:org_code and mtrl_code=:mtrl_code";
		return masterDaoHelper.hasData(sql,params);
	}

	/**
	 * 工单设有虚拟仓时，调用用料调整刷新队列。
	 * 
	 * @param params
	 * @param bsMoDb
	 */
	private void invokeBsRefreshQueue(DataRow params,DataRow bsMoDb) {
		// Without a vm_store_code on the order nothing is sent and the method returns.
		if(bsMoDb.notExistsOrIsEmpty("vm_store_code")) {
			return;
	}
		// The list was put on params earlier in the same save by updateBsMtrl or
		// updateBsMnMtrlByDelMtrl.
		List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) params.getObject("main_update_mn_mtrl_list", List.class);
		// An empty map is sent when no child-order updates were collected.
		Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
		if(params.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
			subMoUpMnMtrlMap = (Map<String, Object>) params.getObject("sub_mo_up_mn_mtrl_map", Map.class);
		}
		DataRow p = DataRowImpl.create();
		// Source type 40, the same value insertBsQueue writes into opt_src_type. The a-prefixed
		// keys carry org, order and the order's phase.
		p.setObject("opt_src_type", 40);
		p.setString("aorg_code", params.getString("org_code"));
		p.setString("amo_code", params.getString("mo_code"));
		p.setString("aphase_code", bsMoDb.getString("phase_code"));

		p.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
		p.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
		smtMoMtrllocAdjCommonService.mtrllocAdjRefreashQueue(p);
	}

	/**
	 * 以事件 EVT_MES00009 更新工单（不更新收料状态）
	 * @param params
	 */
	private void updataMoMpStat(DataRow params) {
		// A fresh row is built so only org, order, event EVT_MES00009 and is_update_rcv_stat n
		// reach the WMS service.
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("mo_code", params.getString("mo_code"));
		p.setString("evt_code", "EVT_MES00009");
		p.setString("is_update_rcv_stat", "n");
		wmsMoCommonService.updateBsMoDtoAndDocLogCommon(p);
	}

	/**
	 * 将替代用料新增bs_mn_mtrl的数据复制到子工单上<br />
	 * 
	 * 1. 获取当前子工单上对应主料的用料清单<br />
	 * 1.1 若不存在，则无需往子工单上增加替代用料<br />
	 * 1.2 若存在，则比较下替代用料是否存在<br />
	 * 2. 若存在替代用料时，则不进行插入子工单<br />
	 * 3. 若不存在替代用料时，若主料存在，则插入子工单<br />
	 * 4. 若子工单用料不存在主料信息，则不插入子工单<br />
	 * @param params
	 */
	private void addReplMtrlToBsMnMtrlOfSubMo(DataRow params,DataRow subMo,DataTable bsMnMtrlMainTable) {
		// The order code comes from the child row; main and substitute codes come from the parent
		// params.
		String orgCode = params.getString("org_code");
		String moCode = subMo.getString("mo_code");
		
		// 1.1 判断是否存在
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("main_code", params.getString("main_code"));
		// The child's rows grouped under the main code.
		DataTable existsMnMtrlTable = queryBsMnMtrl(p);
		
		// 2. 判断替代用料是否存在
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("main_code", params.getString("repl_mtrl_code"));
		// The child's rows grouped under the substitute code as their own main code.
		DataTable existsReplMnMtrlTable = queryBsMnMtrl(p);
		// 1.1 两者都不存在则无需处理
		if (existsMnMtrlTable.isEmpty() && existsReplMnMtrlTable.isEmpty()) {
			return;
		}
		// The complex order's group is compared with each child group as a set, using containsAll
		// both ways, e.g. [A, B] matches [B, A] and duplicates do not count. The complex list was
		// loaded before insertRepMtrlFeed, so it lacks a newly added substitute.
		List<String> complexMoMtrlList = bsMnMtrlMainTable.stream().map(e->e.getString("mtrl_code")).collect(Collectors.toList());
		List<String> subMoMtrlOfMainList = existsMnMtrlTable.stream().map(e->e.getString("mtrl_code")).collect(Collectors.toList());
		List<String> subMoMtrlOfReplList = existsReplMnMtrlTable.stream().map(e->e.getString("mtrl_code")).collect(Collectors.toList());
		boolean mtrlAllSameOfMain = complexMoMtrlList.containsAll(subMoMtrlOfMainList)
				&& subMoMtrlOfMainList.containsAll(complexMoMtrlList);
		boolean mtrlAllSameOfRepl = complexMoMtrlList.containsAll(subMoMtrlOfReplList)
				&& subMoMtrlOfReplList.containsAll(complexMoMtrlList);
		// 4. 复工单物料不全，无需插入到子工单上
		if (!mtrlAllSameOfMain && !mtrlAllSameOfRepl) {
			// When neither the child's main group nor its substitute group matches the complex
			// order's group, nothing is added to this child.
			return;
		}
		// 3. 若替代用料不存在，则在子工单上插入替代用料
		Optional<DataRowImpl> replMnMtrlOptical = existsMnMtrlTable.stream().filter(e->params.getString("repl_mtrl_code").equals(e.getString("mtrl_code"))).findFirst();
		if (!replMnMtrlOptical.isPresent()) {
			// The main row of the group is the template for the insert; without it nothing is
			// inserted.
			Optional<DataRowImpl> mainMnMtrlOptical = existsMnMtrlTable.stream().filter(e->params.getString("main_code").equals(e.getString("mtrl_code"))).findFirst();
			if(!mainMnMtrlOptical.isPresent()) {
				return;
			}
			
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mn_code", moCode);
			// Next seq of the child order: max + 1, or 1 when it has no rows.
			long maxSeq = getMaxSeqOfBsMnMtrl(p);
			DataRow mainMnMtrlDb = mainMnMtrlOptical.get();
			
			DataRow insertMnMtrlRow = DataRowImpl.create();
			// Every column of the main row is copied first; seq, material, nn_qty, tn_qty and
			// is_main are overwritten afterwards.
			insertMnMtrlRow.addAll(mainMnMtrlDb);
			insertMnMtrlRow.setObject("seq", maxSeq);
			insertMnMtrlRow.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
			// 未同步前，处理成0
			insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
			insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
			insertMnMtrlRow.setObject("is_main", "n");
			
			p.clear();
			p.setString("org_code", params.getString("org_code"));
			p.setString("mtrl_code", params.getString("repl_mtrl_code"));
			// 更新为替代用料的有效期
			BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
			insertMnMtrlRow.setObject("fl_day", flDay);
			
			// checkData at level 0L is compared with null here, so an unlisted material leads to
			// not_merge n.
			DataRow bsNomergeMtrl = checkHelper.checkData("bs_nomerge_mtrl", p, 0L);
			// not_merge becomes y only when the substitute is listed in bs_nomerge_mtrl and the
			// child row itself carries is_complex_mo y.
			boolean notMergeFlag = bsNomergeMtrl != null && "y".equals(subMo.getString("is_complex_mo"));
			if(notMergeFlag) {
				// 不合并
				insertMnMtrlRow.setObject("not_merge", "y");
			}else {
				insertMnMtrlRow.setObject("not_merge", "n");
			}
			// One new bs_mn_mtrl row per child that passes the rules above.
			masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
		}
		
	}

	/**
	 * 插入物料点位明细
	 * 
	 * 1. 先插入bs_mo_mtrlloc和bs_mo_mtrlloc_mas<br />
	 * 1.1 先根据params取得是否存在投料点位明细，逐条插入主料+投料点位<br />
	 * 1.2 若数据库不存在，但是存在bom用料，则根据bom用料取得信息，依次插入最顶层主料和bom里面配置的用辅料信息<br />
	 * 1.3 若数据库和bom用料都不存在，那么插入一条主料和最顶层用料信息<br />
	 * 
	 * @param params
	 * @param extParam
	 */
	private void insertBsMoMtrlloc(DataRow params,DataRow extParam) {
		// The BOM lines prepared by addMainSave.
		DataTable bomMtrlDataTable = extParam.getObject("bom_mtrl_datatable",DataTable.class);
		// Existing locations on the step whose main_code is the new material, bound from mtrl_code
		// and wp_code on params.
		String sql = "select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,\n"
				   + "main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,\n"
				   + "track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date\n"
				   + " from bs_mo_mtrlloc\n"
				   + "where\n"
				   + "  org_code =:org_code\n"
				   + "  and mo_code =:mo_code\n"
				   + "  and main_code =:mtrl_code\n"
				   + "  and wp_code =:wp_code";
		DataTable dsMtrlLoc = masterDaoHelper.select(sql, params); // 1.1
		// Each existing location is inserted again as a new row with a fresh id, the params dosage
		// and default position fields; the original rows stay as they are.
		if (dsMtrlLoc.isNotEmpty()) {
			dsMtrlLoc.forEach(row2 ->{
				row2.setString("cur_mtrl_code", row2.getString("mtrl_code"));
				row2.setString("main_code", row2.getString("main_code"));
				insertSingleMoMtrloc(params,row2);
			});
		} else if (bomMtrlDataTable.isNotEmpty()) { // 1.2
			// One param row is reused across the loop; each BOM line overwrites both keys before
			// its insert.
			DataRow singleMtrllocParam = DataRowImpl.create();
			// Each BOM line, main or substitute, becomes one location on the step.
			for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
				singleMtrllocParam.setString("cur_mtrl_code", bomMtrl.getString("mtrl_code"));
				singleMtrllocParam.setString("main_code", bomMtrl.getString("main_code"));
				insertSingleMoMtrloc(params,singleMtrllocParam);
			}
		} else { // 1.3
			// No existing location and no BOM: a single main location of the material itself.
			DataRow singleMtrllocParam = DataRowImpl.create();
			singleMtrllocParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
			singleMtrllocParam.setString("main_code", params.getString("mtrl_code"));
			insertSingleMoMtrloc(params,singleMtrllocParam);
		}
	}

	/**
	 * Builds one bs_mo_mtrlloc row from the step, line, dosage and phase_type on params and the
	 * material pair on singleMtrllocParam.
	 */
	private void insertSingleMoMtrloc(DataRow params,DataRow singleMtrllocParam) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String wpCode = params.getString("wp_code");
		String plCode = params.getString("pl_code");
		BigDecimal dosage = params.getNumeric("dosage");
		String curMtrlCode = singleMtrllocParam.getString("cur_mtrl_code");
		String mainCode = singleMtrllocParam.getString("main_code");
		
		DataRow insertMoMtrllocRow = DataRowImpl.create();
		// Every inserted row gets a fresh id from uuidHelper.
		insertMoMtrllocRow.setObject("mtrlloc_id", uuidHelper.next());
		insertMoMtrllocRow.setObject("org_code", orgCode);
		insertMoMtrllocRow.setObject("mo_code", moCode);
		insertMoMtrllocRow.setObject("wp_code", wpCode);
		// Line code '-' when params carries none.
		insertMoMtrllocRow.setObject("pl_code", params.existsAndNotEmpty("pl_code") ? plCode : "-");
		insertMoMtrllocRow.setObject("dosage", dosage);
		insertMoMtrllocRow.setObject("mtrl_code", curMtrlCode);
		// is_main is y only when the row's material equals its main code.
		if (mainCode.equals(curMtrlCode)) {
			insertMoMtrllocRow.setObject("is_main", "y");
		} else {
			insertMoMtrllocRow.setObject("is_main", "n");
		}
		insertMoMtrllocRow.setObject("main_code", mainCode);
		// Material master loaded through checkHelper.checkData at level 1L; mtrl_spcl and nctl_ld
		// come from it.
		DataRow bsMtrl = getBsMtrl(orgCode, curMtrlCode);
		// 物料特性为2或3时固定为y
		if(2 == bsMtrl.getInt("mtrl_spcl") || 3==bsMtrl.getInt("mtrl_spcl")){
			insertMoMtrllocRow.setObject("nctl_ld", "y");
		} else {
			// Otherwise nctl_ld is copied from the material master.
			insertMoMtrllocRow.setObject("nctl_ld", bsMtrl.getObject("nctl_ld"));
		}
		// Position fields start as '-', counts and top/bottom dosage at 0, prod_dosage at 1 and
		// the flags at n.
		insertMoMtrllocRow.setObject("sub_code", "-");
		insertMoMtrllocRow.setObject("pos_code", "-");
		insertMoMtrllocRow.setObject("dev_code", "-");
		insertMoMtrllocRow.setObject("pos_type", 0);
		insertMoMtrllocRow.setObject("track_num", 0);
		insertMoMtrllocRow.setObject("is_mixed", "n");
		insertMoMtrllocRow.setObject("locgrp_flag", "n");
		insertMoMtrllocRow.setObject("fbl_cmp", "n");
		insertMoMtrllocRow.setObject("top_dosage", BigDecimal.ZERO);
		insertMoMtrllocRow.setObject("bot_dosage", BigDecimal.ZERO);
		insertMoMtrllocRow.setObject("prod_dosage", BigDecimal.ONE);
		
		masterDaoHelper.insertTable("bs_mo_mtrlloc", insertMoMtrllocRow);
		
		// With phase_type 5 the same row, with auto_mp and auto_ld set to n, is also written to
		// bs_mo_mtrlloc_mas.
		if (5 == params.getInt("phase_type")) { // 插入bs_mo_mtrlloc_mas
			insertMoMtrllocRow.setObject("auto_mp", "n");
			insertMoMtrllocRow.setObject("auto_ld", "n");
			masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", insertMoMtrllocRow);
		}
	}

	private void dealSubMoBsMnMtrlAndOpts(DataRow params,DataRow bsMoDb,DataRow extParam) {
		// 若不是复工单，则不存在子工单概念，无需处理
		if("n".equals(bsMoDb.getString("is_complex_mo")) || params.notExistsOrIsEmpty("ds_sub_mo")) {
			return;
		}
		// ds_sub_mo is read as a DataTable at level 3L.
		DataTable dsSubMo = checkHelper.checkParamsAndGetValue(params, "ds_sub_mo", 3L, DataTable.class);
		//过滤掉用料数目小于等于0的(按照实际应该是不会出现的)
		List<DataRowImpl> subMoList = dsSubMo.stream().filter(e->NumberUtils.greater(e.getNumeric("dosage"), BigDecimal.ZERO)).collect(Collectors.toList());
		// seq counts from 1 over the kept rows only, e.g. three children with dosages 1, 0 and 2
		// get seq 1 and 2.
		for (int i=0;i< subMoList.size();i++) {
			DataRow subMo = subMoList.get(i);
			int seq = i + 1;
			subMo.setLong("seq", seq);
			// Each child row is stamped with the added material before the sub record and the
			// bs_mn_mtrl changes read it.
			subMo.setString("mtrl_code", params.getString("mtrl_code"));
			//先插入记录到mes_mo_mtrlloc_adj_sub表中，里面存储的有该次修改的用量数
			insertMoMtrllocAdjSubOfSingleSubMo(params,subMo);
			//1. 将用料信息插入到子工单的bs_mn_mtrl上<br />
			//2. 修改子工单的的bs_mn_mtrl
			dealSingleSubMoBsMnMtrlAndOpts(params,subMo,extParam);
		}
	}

	/**
	 * One mes_mo_mtrlloc_adj_sub row per child: adj_code and material from params; seq, dosage and
	 * order from the child; adj_user_qty from mes_tn_addqty.
	 */
	private void insertMoMtrllocAdjSubOfSingleSubMo(DataRow params,DataRow subMo) {
		DataRow insertRow = DataRowImpl.create();
		insertRow.setObject("org_code", params.getObject("org_code"));
		insertRow.setObject("adj_code", params.getObject("adj_code"));
		insertRow.setObject("seq", subMo.getObject("seq"));
		insertRow.setObject("mtrl_code", params.getObject("mtrl_code"));
		insertRow.setObject("dosage", subMo.getObject("dosage"));
		insertRow.setObject("adj_user_qty", subMo.getObject("mes_tn_addqty"));
		insertRow.setObject("mo_code", subMo.getObject("mo_code"));
		masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertRow);
	}

	/**
	 * 处理子工单的bs_mn_mtrl和操作记录
	 * @param params
	 * @param subMo
	 * @param extParam
	 */
	private void dealSingleSubMoBsMnMtrlAndOpts(DataRow params,DataRow subMo,DataRow extParam) {
		// The same BOM lines as the main order.
		DataTable bomMtrlDataTable = extParam.getObject("bom_mtrl_datatable",DataTable.class);
		// 取得子工单用料清单
		String sql = "select global_id,org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,is_main,main_code,\n"
				   + "point_str,fl_day,third_rwn,not_merge,audit_uncmp_qty,audit_cmp_qty,sts_trx_data,remark,created_by,created_date,updated_by,updated_date\n"
				   + "from bs_mn_mtrl a\n"
				   + "where a.org_code=:org_code and a.mn_code=:mo_code and a.main_code =:mtrl_code\n";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("mo_code", subMo.getString("mo_code"));
		p.setString("mtrl_code", params.getString("mtrl_code"));
		// The table is loaded once before any insert, so rows added by addBsMnMtrlOfSingleSubMo
		// are not raised again by the update at the end.
		DataTable bsMnMtrlTable = masterDaoHelper.select(sql, p);
		DataRow singleParam = DataRowImpl.create();
		singleParam.setObject("bs_mn_mtrl_datatable", bsMnMtrlTable);
		// The child's added quantity is parsed from its string form, e.g. '50' becomes 50.
		singleParam.setNumeric("qty", new BigDecimal(subMo.getString("mes_tn_addqty")));
		// Each BOM line is inserted when missing; without a BOM only the material as its own main.
		if (bomMtrlDataTable.isNotEmpty()) {
			for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
				singleParam.setString("cur_mtrl_code", bomMtrl.getString("mtrl_code"));
				singleParam.setString("main_code", bomMtrl.getString("main_code"));
				addBsMnMtrlOfSingleSubMo(params,subMo,singleParam);
			}
		} else {
			singleParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
			singleParam.setString("main_code", params.getString("mtrl_code"));
			addBsMnMtrlOfSingleSubMo(params,subMo,singleParam);
		}
		// 修改bs_mn_mtrl
		updateBsMnMtrlOfSingleSubMo(subMo,singleParam);
	}

    /**
     * 子单更新工单用料表
     */
    private void updateBsMnMtrlOfSingleSubMo(DataRow subMo, DataRow singleParam) {
        // Works on the table loaded before the inserts; qty is the child's added quantity.
        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        // No existing rows: nothing to update.
        if (bsMnMtrlTable.isEmpty()) {
            return;
        }

        for (DataRow curMnMtrlRow : bsMnMtrlTable.getRows()) {
            String curMtrlCode = curMnMtrlRow.getString("mtrl_code");
            String mainCode = curMnMtrlRow.getString("main_code");
            DataRow upateMnMtrlRow = DataRowImpl.create();
            // Dosage rises by the child's dosage on every row of the group.
            upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), subMo.getNumeric("dosage")));
            // The main row gets qty added to nn_qty and tn_qty, while substitutes are set to 0,
            // e.g. main 100 plus 50 gives 150 and a substitute's 20 becomes 0.
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            // The _s pair rises by qty on every row, main and substitute.
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));
            // Fills old_ keys from the loaded row, the same shape the hand-built updates elsewhere
            // in this class use.
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{"org_code", "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
        }
    }

    /**
     * 子单新增工单用料表
     */
    private void addBsMnMtrlOfSingleSubMo(DataRow params, DataRow subMo, DataRow singleParam) {
        // Inserts only; rows that already exist are left for updateBsMnMtrlOfSingleSubMo.
        String orgCode = params.getString("org_code");
        String moCode = subMo.getString("mo_code");
        BigDecimal qty = singleParam.getNumeric("qty");

        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");

        DataRow curMnMtrlRow = null;
        // A match needs both mtrl_code and main_code equal.
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream()
                    .filter(e -> curMtrlCode.equals(e.getString("mtrl_code"))
                            && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        if (curMnMtrlRow == null) {
            // 工单用料表不存在，则新建一条数据
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            // Next seq of the child order: max + 1, or 1.
            long maxSeq = getMaxSeqOfBsMnMtrl(p);

            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            // mn_src_type 2, the value the other newly built bs_mn_mtrl rows in this class get.
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            // Dosage is the child's, not the parent's.
            insertMnMtrlRow.setObject("dosage", subMo.getObject("dosage"));
            // A main line starts with qty on nn_qty and tn_qty and a substitute with 0, e.g. qty
            // 50 gives 50 and 50, or 0 and 0.
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            // Both _s fields get qty on every new row.
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);
            // not_merge is always n on this path.
            insertMnMtrlRow.setObject("not_merge", "n");
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        }
    }

    /**
     * 子单新增或更新工单用料表
     */
    private void addOrUpdateBsMnMtrlAndOptsOfSingleSubMo(DataRow params, DataRow subMo, DataRow singleParam) {
        // Same insert as addBsMnMtrlOfSingleSubMo. When a matching row exists it instead applies
        // the increments of updateBsMnMtrlOfSingleSubMo to that one row.
        String orgCode = params.getString("org_code");
        String moCode = subMo.getString("mo_code");
        BigDecimal qty = singleParam.getNumeric("qty");

        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");

        DataRow curMnMtrlRow = null;
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream()
                    .filter(e -> curMtrlCode.equals(e.getString("mtrl_code"))
                            && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        if (curMnMtrlRow == null) {
            // 工单用料表不存在，则新建一条数据
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            long maxSeq = getMaxSeqOfBsMnMtrl(p);

            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            insertMnMtrlRow.setObject("dosage", subMo.getObject("dosage"));
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);
            insertMnMtrlRow.setObject("not_merge", "n");
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        } else {
            // Update case: dosage rises by the child's dosage, a main row adds qty to nn_qty and
            // tn_qty, a substitute is set to 0, and the _s pair adds qty.
            DataRow upateMnMtrlRow = DataRowImpl.create();
            upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), subMo.getNumeric("dosage")));
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{"org_code", "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
        }
    }

    /**
     * 主单新增用料组成
     */
    private void dealMainMoBsMnMtrlAndOpts(DataRow params, DataRow bsMoDb, DataRow extParam) {
        // The BOM lines prepared by addMainSave.
        DataTable bomMtrlDataTable = extParam.getObject("bom_mtrl_datatable", DataTable.class);

        // The order's bs_mn_mtrl rows under the new material as main code.
        String sql =
                "select global_id,org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,is_main,main_code,\n" +
                        "point_str,fl_day,third_rwn,not_merge,audit_uncmp_qty,audit_cmp_qty,sts_trx_data,remark,created_by,created_date,updated_by,updated_date\n" +
                        "from bs_mn_mtrl a\n" +
                        "where a.org_code=:org_code and a.mn_code=:mo_code and a.main_code =:mtrl_code\n";
        // Loaded once before the inserts, so the update pass touches only rows that existed
        // before.
        DataTable bsMnMtrlTable = masterDaoHelper.select(sql, params);
        DataRow singleParam = DataRowImpl.create();
        singleParam.setObject("bs_mn_mtrl_datatable", bsMnMtrlTable);
        // qty is adj_user_qty from params, the requirement being added.
        singleParam.setNumeric("qty", params.getNumeric("adj_user_qty"));

        // Each BOM line goes through the insert check; without a BOM only the material as its own
        // main.
        if (bomMtrlDataTable.isNotEmpty()) {
            for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
                String curMtrlCode = bomMtrl.getString("mtrl_code");
                String mainCode = bomMtrl.getString("main_code");
                singleParam.setString("cur_mtrl_code", curMtrlCode);
                singleParam.setString("main_code", mainCode);

                // 获取代替件表
                List<DataRowImpl> repMtrlList = bomMtrlDataTable.stream()
                        .filter(e -> !e.getString("mtrl_code").equals(e.get("main_code")))
                        .collect(Collectors.toList());

                // The substitute list is the same on every pass: all BOM lines whose material
                // differs from their main code. addBsMnMtrlOfSingleMo reads it for not_merge.
                singleParam.setObject("rep_mtrl_list", repMtrlList);
                // 新增用料
                addBsMnMtrlOfSingleMo(params, bsMoDb, singleParam);
            }
        } else {
            // No BOM: the material is both current and main.
            singleParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
            singleParam.setString("main_code", params.getString("mtrl_code"));
            addBsMnMtrlOfSingleMo(params, bsMoDb, singleParam);
        }
        // 更新用料
        updateBsMnMtrlAndOptsOfSingleMo(params, bsMoDb, extParam, singleParam);
    }

    /**
     * 主单更新工单用料表以及工单用料定位表
     */
    private void updateBsMnMtrlAndOptsOfSingleMo(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleParam) {
        // Rows loaded before the inserts; qty is adj_user_qty.
        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        // No existing rows: nothing to update and no bs_mn_opts change.
        if (bsMnMtrlTable.isEmpty()) {
            return;
        }

        // Checks whether any location of the order already has this main code. insertBsMoMtrlloc
        // runs after this, so only earlier locations count.
        String sql =
                "select 1 from bs_mo_mtrlloc\n" +
                        "where\n" +
                        "  org_code =:org_code\n" +
                        "  and mo_code =:mo_code\n" +
                        "  and main_code =:mtrl_code\n";
        // 判断定位表是否存在数据
        Boolean dsMtrlLocBool = masterDaoHelper.hasData(sql, params);
        // Each existing row is updated and then its bs_mn_opts rows are re-split.
        for (DataRow curMnMtrlRow : bsMnMtrlTable.getRows()) {
            String curMtrlCode = curMnMtrlRow.getString("mtrl_code");
            String mainCode = curMnMtrlRow.getString("main_code");

            DataRow upateMnMtrlRow = DataRowImpl.create();
            // With an existing location the dosage adds, e.g. 2 + 1 = 3. Without one it is
            // replaced by the params dosage, giving 1.
            if (dsMtrlLocBool) {
                upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), params.getNumeric("dosage")));
            } else {
                upateMnMtrlRow.setObject("dosage", params.getNumeric("dosage"));
            }
            // mn_src_type is set to 2 on every updated row.
            upateMnMtrlRow.setObject("mn_src_type", 2);
            // A main row adds qty, e.g. tn_qty 100 with qty 50 gives 150; substitutes keep their
            // nn_qty and tn_qty.
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", curMnMtrlRow.getNumeric("nn_qty"));
                upateMnMtrlRow.setObject("tn_qty", curMnMtrlRow.getNumeric("tn_qty"));
            }
            // The _s pair adds qty on every row.
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{
                    "org_code",
                    "mn_code",
                    "seq",
                    "nn_qty",
                    "tn_qty",
                    "nn_qty_s",
                    "tn_qty_s",
                    "dosage",
                    "mn_src_type"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);

            // The new and old rows ride on singleParam into updateMnOptsOfSingleMnMtrl, which
            // needs the new tn_qty and the row's seq.
            singleParam.setObject("update_mn_mtrl_row", upateMnMtrlRow);
            singleParam.setObject("cur_mn_mtrl_row", curMnMtrlRow);
            updateMnOptsOfSingleMnMtrl(params, bsMoDb, extParam, singleParam);
        }
    }

    /**
     * 主单新增工单用料表
     */
    private void addBsMnMtrlOfSingleMo(DataRow params, DataRow bsMoDb, DataRow singleParam) {
        // Inserts only when no row with the same material and main code exists.
        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");
        BigDecimal qty = singleParam.getNumeric("qty");

        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");

        DataRow curMnMtrlRow = null;
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream()
                    .filter(e -> curMtrlCode.equals(e.getString("mtrl_code"))
                            && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        if (curMnMtrlRow == null) {
            // 工单用料表不存在，则新建一条数据
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            // Next seq of the order.
            long maxSeq = getMaxSeqOfBsMnMtrl(p);

            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            // Dosage comes from params.
            insertMnMtrlRow.setObject("dosage", params.getObject("dosage"));
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            // p now holds org and the current material, and the no-merge lookup just below reuses
            // it.
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);

            // 新增用料组成时判断not_merge的值
            boolean notMergeFlag = this.nomergeMtrlHasData(p) && bsMoDb.existsAndNotEmpty("mo_grp");
            // 代替件
            boolean repNotMergeFlag = false;
            // Any substitute listed in bs_nomerge_mtrl also forces not_merge y. Unlike the
            // material's own check, this one does not look at mo_grp.
            if (singleParam.existsAndNotEmpty("rep_mtrl_list")) {
                List<DataRowImpl> repMtrlList = (List<DataRowImpl>)singleParam.getObject("rep_mtrl_list", List.class);
                for (DataRow repMtrl : repMtrlList) {
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mtrl_code", repMtrl.getString("mtrl_code"));
                    boolean repHasData = this.nomergeMtrlHasData(p);
                    // The scan stops at the first listed substitute.
                    if (repHasData) {
                        repNotMergeFlag = true;
                        break;
                    }
                }
            }

            // y when either flag holds, e.g. the material is listed and the order has a mo_grp, or
            // one substitute is listed.
            if (notMergeFlag || repNotMergeFlag) {
                insertMnMtrlRow.setObject("not_merge", "y");
            } else {
                insertMnMtrlRow.setObject("not_merge", "n");
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        }
    }

    /**
     * 添加或更新单个生产单原料表和原料详情表
     *
     * @param params          参数信息
     * @param bsMoDb          生产单详情
     * @param extParam        扩展参数集合
     * @param singleBomMtrloc 公共变量
     */
    private void addOrUpdateBsMnMtrlAndOptsOfSingleMo(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleBomMtrloc) {
        // Combines the insert of addBsMnMtrlOfSingleMo with the update of
        // updateBsMnMtrlAndOptsOfSingleMo for one material pair. On update the dosage always adds
        // to the stored value.
        String orgCode = params.getString("org_code");
        //生产单号
        String moCode = bsMoDb.getString("mo_code");
        //投料数量
        BigDecimal qty = singleBomMtrloc.getNumeric("qty");
        //单个发料位置的的原料表
        DataTable bsMnMtrlTable = singleBomMtrloc.getObject("bs_mn_mtrl_datatable", DataTable.class);
        String curMtrlCode = singleBomMtrloc.getString("cur_mtrl_code");
        String mainCode = singleBomMtrloc.getString("main_code");
        //需要修改的原料信息
        DataRow curMnMtrlRow = null;
        //循环遍历找到对应的的原料
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream().filter(e ->
                    //需要修改的原料代码相等并且主料号相等
                    curMtrlCode.equals(e.getString("mtrl_code")) && mainCode.equals(e.getString("main_code"))
            ).findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }
        if (curMnMtrlRow == null) {
            //如果没有找到相同的原材料，需要新增原料
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            //获取bs_mn_mtrl最大的序号
            long maxSeq = getMaxSeqOfBsMnMtrl(p);
            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            //原料来源类型 1BOM表原料以及替代料;2新增原料
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            insertMnMtrlRow.setObject("dosage", params.getObject("dosage"));
            //如果需要修改的原料代码和主料号相等是主料
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                //如果是主料，计划的数量就是和投料的数量相等
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            //原料换料信息
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);
            //物料不可拆分并且生产单有合并组时，不合并
            boolean notMergeFlag = nomergeMtrlHasData(p) && bsMoDb.existsAndNotEmpty("mo_grp");
            //替代料中有不可拆分的物料时，不合并
            boolean repNotMergeFlag = false;
            if (singleBomMtrloc.existsAndNotEmpty("rep_mtrl_list")) {
                List<DataRowImpl> repMtrlList = (List<DataRowImpl>) singleBomMtrloc.getObject("rep_mtrl_list", List.class);
                for (DataRow repMtrl : repMtrlList) {
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mtrl_code", repMtrl.getString("mtrl_code"));
                    boolean repHasData = nomergeMtrlHasData(p);
                    if (repHasData) {
                        repNotMergeFlag = true;
                        break;
                    }
                }
            }
            // n only when neither the material nor any substitute calls for no-merge.
            if (!notMergeFlag && !repNotMergeFlag) {
                insertMnMtrlRow.setObject("not_merge", "n");
            } else {
                insertMnMtrlRow.setObject("not_merge", "y");
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        } else {
            //如果找到相同的原材料，更新原材料使用量，其他信息不变
            DataRow upateMnMtrlRow = DataRowImpl.create();
            // Update case: dosage adds the params dosage, e.g. 2 + 1 = 3, and mn_src_type becomes
            // 2.
            upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), params.getNumeric("dosage")));
            //原料来源类型
            upateMnMtrlRow.setObject("mn_src_type", 2);
            //如果需要修改的原料代码和主料号相等是主料
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", curMnMtrlRow.getNumeric("nn_qty"));
                upateMnMtrlRow.setObject("tn_qty", curMnMtrlRow.getNumeric("tn_qty"));
            }
            //原料换料信息
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));

            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{"org_code", "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage", "mn_src_type"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
            // The new and old rows are handed to updateMnOptsOfSingleMnMtrl through
            // singleBomMtrloc.
            singleBomMtrloc.setObject("update_mn_mtrl_row", upateMnMtrlRow);
            singleBomMtrloc.setObject("cur_mn_mtrl_row", curMnMtrlRow);
            //更新原料详情表
            updateMnOptsOfSingleMnMtrl(params, bsMoDb, extParam, singleBomMtrloc);
        }
    }

    /**
     * 更新单个生产单原料的详情
     *
     * @param params          参数信息
     * @param bsMoDb          生产单详情
     * @param extParam        扩展参数集合
     * @param singleBomMtrloc 公共变量
     */
    private void updateMnOptsOfSingleMnMtrl(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleBomMtrloc) {
        // Re-splits the bs_mn_opts rows of one bs_mn_mtrl seq so that their sku_mn_qty adds up to
        // the row's new tn_qty, keeping the old proportions.
        String orgCode = params.getString("org_code");
        //生产单号
        String moCode = bsMoDb.getString("mo_code");
        DataRow bsMtrlMainDb = extParam.getObject("bs_mtrl_main_db", DataRow.class);
        //是否使用SKU-y/n
        String isUseSku = bsMtrlMainDb.getString("is_use_sku");
        //更新后的原料信息
        DataRow upateMnMtrlRow = singleBomMtrloc.getObject("update_mn_mtrl_row", DataRow.class);
        DataRow curMnMtrlRow = singleBomMtrloc.getObject("cur_mn_mtrl_row", DataRow.class);
        // q is the new tn_qty from the update row.
        BigDecimal q = upateMnMtrlRow.getNumeric("tn_qty");
        //按原有SKU用量的比例重新分配投料数量
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", orgCode);
        mnOptsParam.setString("mo_code", moCode);
        mnOptsParam.setObject("seq", curMnMtrlRow.getObject("seq"));
        // All opts rows of the same order and seq.
        DataTable mnOptsTable = queryBsMnOptsOfOneMnMtrl(mnOptsParam);
        //计算所有的sku_mn_qty之和
        BigDecimal totalSkuQty = mnOptsTable.stream().map(e -> e.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sum = BigDecimal.ZERO;
        // Every row but the last gets its share rounded down; the last takes q minus the sum so
        // far, so the total is exactly q. Shares 30 and 70 with q 150 become 45 and 105.
        for (int i = 0; i < mnOptsTable.size(); i++) {
            DataRow curOpts = mnOptsTable.get(i);
            BigDecimal newSkuMnQty = BigDecimal.ZERO;
            //最后一条记录直接为两者之差
            if (i == mnOptsTable.size() - 1) {
                // Any rounding loss from earlier rows ends up on the last row.
                newSkuMnQty = NumberUtils.subtract(q, sum);
            } else {
                //如果原来数字是整数，则取整数
                boolean isIntFlag = CoreUtils.isInteger(String.valueOf(upateMnMtrlRow.getObject("tn_qty"))) && CoreUtils.isInteger(String.valueOf(curMnMtrlRow.getObject("dosage"))) && CoreUtils.isInteger(String.valueOf(bsMoDb.getObject("p_qty")));
                // When the old shares sum to 0, every row but the last gets 0 and the last gets
                // all of q.
                boolean totalSkuQtyIsZero = NumberUtils.equal(totalSkuQty, BigDecimal.ZERO);
                //分母如果为0就直接为0
                if (totalSkuQtyIsZero) {
                    newSkuMnQty = BigDecimal.ZERO;
                } else if (isIntFlag) {
                    // When tn_qty, the row's dosage and the order's p_qty all read as integers,
                    // the share is rounded down to a whole number; otherwise to the QTY column
                    // precision.
                    newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q), totalSkuQty, 0, RoundingMode.DOWN);
                } else {
                    //按比例分配的SKU用量按数量精度截取小数位数
                    newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q), totalSkuQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                }
            }
            sum = NumberUtils.add(sum, newSkuMnQty);
            DataRow updateOptsRow = DataRowImpl.create();
            updateOptsRow.setObject("sku_mn_qty", newSkuMnQty);
            // Old sku_mn_qty and the opts key columns are taken from the loaded row.
            BsUtils.setOldColumnCodeAndValueFromRow(updateOptsRow, curOpts, new String[]{"sku_mn_qty", "org_code", "mn_code", "seq", "sub_seq"});
            masterDaoHelper.updateTable("bs_mn_opts", updateOptsRow);
        }
    }

    /**
     * 查询单条生产单原料的详情记录
     *
     * @param params 参数信息
     * @return 详情记录
     */
    private DataTable queryBsMnOptsOfOneMnMtrl(DataRow params) {
        // mn_code is bound from mo_code, and seq selects the SKU lines of one material row.
        String sql = "select global_id,org_code,mn_code,seq,sub_seq,mtrl_code,lotno,sku_code,sku_grp_code,sup_code,sku_mn_qty,\n" +
                "audit_uncmp_qty,audit_cmp_qty,remark,created_by,created_date,updated_by,updated_date\n" +
                "from bs_mn_opts a\n" +
                "where a.org_code=:org_code and a.mn_code=:mo_code \n" +
                "and a.seq=:seq";
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * 获取生产单的原料子表当前最大的序号
     *
     * @param params 参数集合
     *               1.org_code 公司代码,mn_code 生产单号
     * @return 返回最大的序号+1
     */
    private long getMaxSeqOfBsMnMtrl(DataRow params) {
        //异常参数校验
        checkHelper.checkDataRow(params, new String[]{"org_code", "mn_code"}, 3L);
        // Returns max(seq) + 1 for the order, or 1 when it has no rows, e.g. max 7 gives 8. It is
        // read again before each insert, so inserts made in one loop each see the previous one.
        String sql = "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end max_seq \n" +
                "from \n" +
                "bs_mn_mtrl \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and mn_code = :mn_code";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        return row.getLong("max_seq");
    }

    /**
     * 查询BOM原料子表中主料为指定料号的记录
     *
     * @param params 参数集合
     *               1.org_code 公司代码
     *               2.prod_code 产品代码，必传
     *               3.bom_ver BOM版本，可不传
     *               4.mtrl_code 料号，必传
     * @return 返回满足的BOM原料记录
     */
    private DataTable queryBomMtrlAndReplMtrl(DataRow params) {
        // With bom_ver only that version matches; without it only BOMs whose bom_ver is null
        // match.
        String extSql = "";
        if (params.existsAndNotEmpty("bom_ver")) {
            extSql = "and b.bom_ver=:bom_ver ";
        } else {
            extSql = "and b.bom_ver is null";
        }
        // Returns every BOM line of the product whose main_code is the material, i.e. the main
        // line and its substitutes.
        String sql = "select a.global_id,a.bom_id,a.seq,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,a.mbom_ver,\n" +
                "a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n" +
                "from bs_bom_mtrl a\n" +
                "inner join bs_bom b on a.bom_id = b.bom_id where b.org_code=:org_code \n" +
                "and b.prod_code=:prod_code \n" +
                "and a.main_code=:mtrl_code " + extSql;
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 查询转移后的生产单剩余待投入数量
     *
     * @param params 参数集合
     *               1.org_code 公司代码
     *               2.mo_code  生产单号
     *               3.wp_code  新的工序代码
     * @return 查询到的返回值
     */
    private DataRow getRemainPtQty(DataRow params) {
        // The result stays empty if the query returns no row.
        DataRow result = DataRowImpl.create();
        // Plan minus the step's summed output, or 0 when that is null or negative, e.g. plan 1000
        // with 1200 reported gives 0. max(c.p_qty) picks the one plan figure the join repeats on
        // every row.
        String sql = "select case when max(c.p_qty) - sum(b.wp_tqty) is null or max(c.p_qty) - sum(b.wp_tqty) < 0 then 0 else max(c.p_qty) - sum(b.wp_tqty) end mes_remain_p_tqty\n" +
                "from bs_mo_tpwp a\n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where c.org_code=:org_code\n" +
                "  and c.mo_code=:mo_code\n" +
                "  and a.wp_code=:wp_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // An aggregate without group by yields one row even when nothing matches, with 0 from the
        // null case.
        if (dataRow != null) {
            result.setNumeric("mes_remain_p_tqty", dataRow.getNumeric("mes_remain_p_tqty"));
        }
        return result;
    }

    private void updateBsMoMtrllocByDosageAdjust(DataRow params) {
        // Locations of the step under the material as main code, on the dev_code given in params.
        String sql = "select mtrlloc_id, dosage\n" +
                "from bs_mo_mtrlloc\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and mo_code = :mo_code\n" +
                "  and dev_code = :dev_code\n" +
                "  and main_code = :mtrl_code\n" +
                "  and wp_code = :wp_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // Each row's dosage becomes dosage_new, matched by id and old dosage.
        dataTable.forEach(row -> {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            updateBsMoMtrlloc.setObject("dosage", params.getObject("dosage_new"));
            updateBsMoMtrlloc.setObject("old_dosage", row.getObject("dosage"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", row.getObject("mtrlloc_id"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
        });
    }

    /**
     * 更新子工单物料和母工单物料数据
     *
     * @param params        参数实体
     * @param bsMo          工单信息
     * @param isDosage      更新方式，true：增加子工单数量，false：减少子工单的数量
     */
    private void updateBsMtrl(DataRow params, DataRow bsMo, boolean isDosage) {
        // Rewrites bs_mn_mtrl for a dosage change. For a plain order its own rows under the
        // material are changed; for a complex order the child orders' rows are changed and their
        // sums written back to the complex order.
        BigDecimal dosageOld = params.getNumeric("dosage_old");
        BigDecimal dosageNew = params.getNumeric("dosage_new");
        String mtrlCode = params.getString("mtrl_code");
        //查询所有主物料，添加到集合中
        List<DataRow> mainUpdateMnMtrlList = new ArrayList<>(16);
        // The list goes on params before it is filled, so invokeBsRefreshQueue later sees every
        // row added below.
        params.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        //是否复合工单
        boolean isComplexMo = "y".equals(bsMo.getString("is_complex_mo"));
        // A complex order skips its own rows here; they are rebuilt from the children's sums
        // further down.
        if (!isComplexMo) {
            //非复合工单，添加完成数量和需求数量
            String sql = "select org_code , mn_code , seq ,\n" +
                "  mtrl_code , is_main , main_code , dosage ,\n" +
                "  nn_qty , tn_qty , nn_qty_s , tn_qty_s\n" +
                "from bs_mn_mtrl\n" +
                "where\n" +
                "  org_code =:org_code\n" +
                "  and mn_code = :mo_code\n" +
                "  and main_code =:mtrl_code\n" +
                "order by is_main desc";
            // is_main desc puts the main row (y) ahead of substitutes (n).
            DataTable mnMtrlTable = masterDaoHelper.select(sql, params);
            //修改MES传递过来的物料数据
            for (int i = 0; i < mnMtrlTable.size(); i++) {
                // Dosage on every row becomes stored + new − old, e.g. 5 + 3 − 2 = 6.
                DataRow mnMtrl = mnMtrlTable.get(i);
                //更新bs_mn_mtrl表数据
                DataRow updateBsMnMtrl = DataRowImpl.create();
                //用量 = 父工单用量 +（新用料 - 旧用料）
                updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(mnMtrl.getNumeric("dosage"), dosageNew), dosageOld));
                if (isDosage) {//增加数量
                    //更新bs_mn_mtrl
                    BigDecimal addMnQty = params.getNumeric("mes_nn_qty_add");
                    // Increase: the main row adds mes_nn_qty_add to nn_qty and tn_qty, substitutes
                    // keep theirs, and every row adds it to the _s pair.
                    if ("y".equals(mnMtrl.getString("is_main"))) {//主物料
                        updateBsMnMtrl.setObject("nn_qty", NumberUtils.add(mnMtrl.getNumeric("nn_qty"), addMnQty));
                        updateBsMnMtrl.setObject("tn_qty", NumberUtils.add(mnMtrl.getNumeric("tn_qty"), addMnQty));
                    } else {//替代物料
                        updateBsMnMtrl.setObject("nn_qty", mnMtrl.getNumeric("nn_qty"));
                        updateBsMnMtrl.setObject("tn_qty", mnMtrl.getNumeric("tn_qty"));
                    }
                    updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.add(mnMtrl.getNumeric("nn_qty_s"), addMnQty));
                    updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.add(mnMtrl.getNumeric("tn_qty_s"), addMnQty));
                    //旧值
                    updateBsMnMtrl.setObject("old_org_code", mnMtrl.getObject("org_code"));
                    updateBsMnMtrl.setObject("old_mn_code", mnMtrl.getObject("mn_code"));
                    updateBsMnMtrl.setObject("old_seq", mnMtrl.getObject("seq"));
                    updateBsMnMtrl.setObject("old_dosage", mnMtrl.getObject("dosage"));
                    updateBsMnMtrl.setObject("old_nn_qty", mnMtrl.getObject("nn_qty"));
                    updateBsMnMtrl.setObject("old_tn_qty", mnMtrl.getObject("tn_qty"));
                    updateBsMnMtrl.setObject("old_nn_qty_s", mnMtrl.getObject("nn_qty_s"));
                    updateBsMnMtrl.setObject("old_tn_qty_s", mnMtrl.getObject("tn_qty_s"));
                    //更新bs_mn_mtrl
                    masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                    //复制物料编码和主物料编码
                    BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, mnMtrl, new String[]{"mtrl_code", "main_code"});
                    //添加到主物料集合中
                    mainUpdateMnMtrlList.add(updateBsMnMtrl);
                    //实领数量
                    updateBsMnMtrl.setObject("tn_qty", updateBsMnMtrl.existsAndNotEmpty("tn_qty") ? updateBsMnMtrl.getObject("tn_qty") : mnMtrl.getNumeric("tn_qty"));
                    // The row's opts are re-split to the new tn_qty, using the loaded row for seq
                    // and dosage.
                    updateBsMnOpts(mnMtrl, updateBsMnMtrl, bsMo);
                } else {//减少数量
                    // Decrease: the row is rebuilt from scratch with the same dosage formula.
                    updateBsMnMtrl.clear();
                    //用量 = 父工单用量 +（新用料 - 旧用料）
                    updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(mnMtrl.getNumeric("dosage"), dosageNew), dosageOld));
                    //需求数量
                    BigDecimal subtractMnQty = params.getNumeric("mes_nn_qty_subtract");
                    // nn_qty is reduced on every row, tn_qty only on the main row.
                    BigDecimal nnQty = NumberUtils.subtract(mnMtrl.getNumeric("nn_qty"), subtractMnQty);
                    //完成数量
                    BigDecimal tnQty = mnMtrl.getNumeric("tn_qty");
                    if ("y".equals(mnMtrl.getString("is_main"))) {//主物料
                        tnQty = NumberUtils.subtract(mnMtrl.getNumeric("tn_qty"), subtractMnQty);
                    }
                    // If the main's tn_qty would go negative, the row is zeroed and the shortfall
                    // carried into substitutes with tn_qty above 0. Main tn 20 minus 30 leaves
                    // −10, and a substitute with tn 25 then ends at 15.
                    if (NumberUtils.less(tnQty, BigDecimal.ZERO)) {//完成数量小于0时置为0，不足部分从其他替代物料中扣减
                        updateBsMnMtrl.setObject("nn_qty", NumberUtils.less(nnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQty);
                        updateBsMnMtrl.setObject("tn_qty", BigDecimal.ZERO);
                        //完成量
                        BigDecimal nnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("nn_qty_s"), subtractMnQty);
                        updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.less(nnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQtyS);
                        BigDecimal tnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("tn_qty_s"), subtractMnQty);
                        updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.less(tnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQtyS);
                        //旧值
                        updateBsMnMtrl.setObject("old_org_code", mnMtrl.getObject("org_code"));
                        updateBsMnMtrl.setObject("old_mn_code", mnMtrl.getObject("mn_code"));
                        updateBsMnMtrl.setObject("old_seq", mnMtrl.getObject("seq"));
                        updateBsMnMtrl.setObject("old_dosage", mnMtrl.getObject("dosage"));
                        updateBsMnMtrl.setObject("old_nn_qty", mnMtrl.getObject("nn_qty"));
                        updateBsMnMtrl.setObject("old_tn_qty", mnMtrl.getObject("tn_qty"));
                        updateBsMnMtrl.setObject("old_nn_qty_s", mnMtrl.getObject("nn_qty_s"));
                        updateBsMnMtrl.setObject("old_tn_qty_s", mnMtrl.getObject("tn_qty_s"));
                        //更新bs_mn_mtrl
                        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                        //复制物料编码和主物料编码
                        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, mnMtrl, new String[]{"mtrl_code", "main_code"});
                        //添加到主物料集合中
                        mainUpdateMnMtrlList.add(updateBsMnMtrl);
                        updateBsMnOpts(mnMtrl, updateBsMnMtrl, bsMo);
                        //移除当前物料
                        mnMtrlTable.remove(mnMtrl);
                        //查询其他替代物料，实领数量 > 0 的替代物料
                        List<DataRow> tnQtyList = mnMtrlTable.stream().filter(subtractRow -> NumberUtils.greater(subtractRow.getNumeric("tn_qty"), BigDecimal.ZERO)).collect(Collectors.toList());
                        //调整完成数量和包材
                        for (int j = 0; j < tnQtyList.size(); j++) {
                            // All but the last candidate are taken out of mnMtrlTable so the outer
                            // loop does not see them again.
                            DataRow tnQtyRow = tnQtyList.get(j);
                            //不是最后一条数据，踢出该数据
                            if (j != tnQtyList.size() - 1) {
                                mnMtrlTable.remove(tnQtyRow);
                            }
                            //更新用量
                            updateBsMnMtrl = DataRowImpl.create();
                            //用量 = 父工单用量 +（新用料 - 旧用料）
                            updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(tnQtyRow.getNumeric("dosage"), dosageNew), dosageOld));
                            //完成量
                            BigDecimal reNnQtyS = NumberUtils.subtract(tnQtyRow.getNumeric("nn_qty_s"), subtractMnQty);
                            // Each candidate's _s pair drops by the full take-back, floored at 0.
                            updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.less(reNnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : reNnQtyS);
                            BigDecimal reTnQtyS = NumberUtils.subtract(tnQtyRow.getNumeric("tn_qty_s"), subtractMnQty);
                            updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.less(reTnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : reTnQtyS);
                            //旧值
                            updateBsMnMtrl.setObject("old_org_code", tnQtyRow.getObject("org_code"));
                            updateBsMnMtrl.setObject("old_mn_code", tnQtyRow.getObject("mn_code"));
                            updateBsMnMtrl.setObject("old_seq", tnQtyRow.getObject("seq"));
                            updateBsMnMtrl.setObject("old_dosage", tnQtyRow.getObject("dosage"));
                            updateBsMnMtrl.setObject("old_nn_qty", tnQtyRow.getObject("nn_qty"));
                            updateBsMnMtrl.setObject("old_tn_qty", tnQtyRow.getObject("tn_qty"));
                            updateBsMnMtrl.setObject("old_nn_qty_s", tnQtyRow.getObject("nn_qty_s"));
                            updateBsMnMtrl.setObject("old_tn_qty_s", tnQtyRow.getObject("tn_qty_s"));
                            //主物料的领用数量仍为负数时，从当前替代物料中扣减
                            if (NumberUtils.less(tnQty, BigDecimal.ZERO)) {
                                // The carried shortfall is added to this row's tn_qty and nn_qty
                                // and each is floored at 0; once the shortfall is covered, later
                                // rows keep their values.
                                tnQty = NumberUtils.add(tnQtyRow.getNumeric("tn_qty"), tnQty);
                                updateBsMnMtrl.setObject("tn_qty", NumberUtils.less(tnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQty);
                                nnQty = NumberUtils.add(tnQtyRow.getNumeric("nn_qty"), nnQty);
                                updateBsMnMtrl.setObject("nn_qty", NumberUtils.less(nnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQty);
                            } else {
                                updateBsMnMtrl.setObject("tn_qty", tnQtyRow.getNumeric("tn_qty"));
                                updateBsMnMtrl.setObject("nn_qty", tnQtyRow.getNumeric("nn_qty"));
                            }
                            //更新bs_mn_mtrl
                            masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                            //复制物料编码和主物料编码
                            BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, tnQtyRow, new String[]{"mtrl_code", "main_code"});
                            //添加到主物料集合中
                            mainUpdateMnMtrlList.add(updateBsMnMtrl);
                            //实领数量
                            updateBsMnMtrl.setObject("tn_qty", NumberUtils.less(tnQty, BigDecimal.ZERO) ? updateBsMnMtrl.getObject("tn_qty") : tnQtyRow.getNumeric("tn_qty"));
                            updateBsMnOpts(tnQtyRow, updateBsMnMtrl, bsMo);
                        }
                    } else {
                        // No shortfall: the main row takes the reduced nn_qty and tn_qty floored
                        // at 0, substitutes keep theirs, and every row's _s pair drops by the
                        // take-back, floored at 0.
                        updateBsMnMtrl.clear();
                        //用量 = 父工单用量 +（新用料 - 旧用料）
                        updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(mnMtrl.getNumeric("dosage"), dosageNew), dosageOld));
                        if ("y".equals(mnMtrl.getString("is_main"))) {//主物料
                            updateBsMnMtrl.setObject("nn_qty", NumberUtils.less(nnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQty);
                            updateBsMnMtrl.setObject("tn_qty", NumberUtils.less(tnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQty);
                        } else {
                            updateBsMnMtrl.setObject("nn_qty", mnMtrl.getObject("nn_qty"));
                            updateBsMnMtrl.setObject("tn_qty", mnMtrl.getObject("tn_qty"));
                        }
                        //完成量
                        BigDecimal nnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("nn_qty_s"), subtractMnQty);
                        updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.less(nnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQtyS);
                        BigDecimal tnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("tn_qty_s"), subtractMnQty);
                        updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.less(tnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQtyS);
                        //旧值
                        updateBsMnMtrl.setObject("old_org_code", mnMtrl.getObject("org_code"));
                        updateBsMnMtrl.setObject("old_mn_code", mnMtrl.getObject("mn_code"));
                        updateBsMnMtrl.setObject("old_seq", mnMtrl.getObject("seq"));
                        updateBsMnMtrl.setObject("old_dosage", mnMtrl.getObject("dosage"));
                        updateBsMnMtrl.setObject("old_nn_qty", mnMtrl.getObject("nn_qty"));
                        updateBsMnMtrl.setObject("old_tn_qty", mnMtrl.getObject("tn_qty"));
                        updateBsMnMtrl.setObject("old_nn_qty_s", mnMtrl.getObject("nn_qty_s"));
                        updateBsMnMtrl.setObject("old_tn_qty_s", mnMtrl.getObject("tn_qty_s"));
                        //更新bs_mn_mtrl
                        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                        //复制物料编码和主物料编码
                        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, mnMtrl, new String[]{"mtrl_code", "main_code"});
                        //添加到主物料集合中
                        mainUpdateMnMtrlList.add(updateBsMnMtrl);
                        updateBsMnOpts(mnMtrl, updateBsMnMtrl, bsMo);
                    }
                }
            }
        }
        //数量是否不等于0
        boolean nnQtyBool = false;
        //母工单数量
        BigDecimal mesNnQty = BigDecimal.ZERO;
        // The amount spread over child orders is the add or the subtract value, by direction; zero
        // skips the child work.
        if (isDosage) {//增加数量
            nnQtyBool = NumberUtils.notEqual(params.getNumeric("mes_nn_qty_add"), BigDecimal.ZERO);
            mesNnQty = params.getNumeric("mes_nn_qty_add");
        } else {//减少数量
            nnQtyBool = NumberUtils.notEqual(params.getNumeric("mes_nn_qty_subtract"), BigDecimal.ZERO);
            mesNnQty = params.getNumeric("mes_nn_qty_subtract");
        }
        //是复合工单并且数量不等于0才去修改
        if (isComplexMo && nnQtyBool) {
            //需要修改子工单
            Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
            // The map goes on params before filling, keyed by child order, for
            // invokeBsRefreshQueue.
            params.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
            // lastQty starts at the full amount and shrinks as shares are given out; the last row
            // gets what is left.
            BigDecimal lastQty = mesNnQty;
            //获取子工单和工单物料
            DataTable subBsMoAndMnMtrlTable = getSubBsMoAndMnMtrl(params);
            //bsp0001：是否需要执行指定物料功能
            int assignMtrl = bsPhasePrmService.getInt(bsMo.getString("org_code"), bsMo.getString("phase_code"), "bsp0001", true);
            boolean bsp0001 = 0 == assignMtrl;
            //sum主物料的所有需求数量
            BigDecimal sumMtrlNnQty = BigDecimal.ZERO;
            //sum主物料的所有实领数量
            BigDecimal sumMtrlTnQty = BigDecimal.ZERO;
            //判断是否开启了公式1，是否指定物料，如果bsp0001不为0，则不指定物料，需要把所有的主物料的用量累计
            if (bsp0001) {
                //累计相同物料的需求数量和实领数量
                sumMtrlNnQty = subBsMoAndMnMtrlTable.stream().filter(row -> mtrlCode.equals(row.getString("mtrl_code"))).map(row -> row.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // With 0, nn_qty and tn_qty are summed over child rows whose material is the
                // adjusted one.
                sumMtrlTnQty = subBsMoAndMnMtrlTable.stream().filter(row -> mtrlCode.equals(row.getString("mtrl_code"))).map(row -> row.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            } else {//需要累计所有主的物料用量，但是有的需要找出主物料
                //所有物料
                DataTable mnDataTable = new DataTable();
                // A copy is iterated because matching main rows are appended to
                // subBsMoAndMnMtrlTable during the loop.
                mnDataTable.addRows(subBsMoAndMnMtrlTable.getRows());
                for (DataRow d : mnDataTable.getRows()) {
                    //1.主 ，累计主物料
                    if ("y".equals(d.getString("is_main"))) {
                        sumMtrlNnQty = NumberUtils.add(sumMtrlNnQty, d.getNumeric("nn_qty"));
                        sumMtrlTnQty = NumberUtils.add(sumMtrlTnQty, d.getNumeric("tn_qty"));
                    } else {
                        //2. 替代 ，当前需要的物料相同，去查询主物料，累计主物料
                        if (mtrlCode.equals(d.getString("mtrl_code")) && "n".equals(d.getString("is_main"))) {
                            //查找对应的主物料
                            DataRow dataRow = getIsMainTrueRow(d);
                            // For a child substitute of the material, its main row is added to the
                            // sums and to the table, so it is split with the rest.
                            if (dataRow != null) {
                                sumMtrlNnQty = NumberUtils.add(sumMtrlNnQty, dataRow.getNumeric("nn_qty"));
                                sumMtrlTnQty = NumberUtils.add(sumMtrlTnQty, dataRow.getNumeric("tn_qty"));
                                //主物料加入子工单物料表，一并更新
                                subBsMoAndMnMtrlTable.add((DataRowImpl) dataRow);
                            }
                        }
                    }
                }
            }
            //1.如果开启公式1，并且是增加数量，需要按照所需数量进行匹配，每个工单分配剩余数量，最后一个工单分配上剩余最后的所有数量
            if (bsp0001 && isDosage) {
                //过滤相同物料
                List<DataRowImpl> dataRowList = subBsMoAndMnMtrlTable.stream().filter(row -> row.getString("mtrl_code").equals(mtrlCode)).collect(Collectors.toList());
                // Increase with 0: each row but the last gets amount × row nn_qty ÷ total, rounded
                // down. 100 over rows of 30 and 70 gives 30, and the last row gets the remaining
                // 70 on both nn and tn.
                for (int i = 0; i < dataRowList.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = dataRowList.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == dataRowList.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsYadd(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        // tn gets its own share computed from tn_qty, while lastQty shrinks only
                        // by the nn share.
                        updateBsMnMtrlBySubMnMtrlAndIsYadd(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            } else if (isDosage) {//2. 如果所有主物料累计，并且是增加数量，需要按照所需数量进行匹配，每个工单分配剩余数量，最后一个工单分配上剩余剩下的所有数量
                // Increase with other values: only main rows are split, and the add helper also
                // raises the _s fields of their substitutes.
                List<DataRowImpl> mtrlTable = subBsMoAndMnMtrlTable.stream().filter(row -> "y".equals(row.getString("is_main"))).collect(Collectors.toList());
                for (int i = 0; i < mtrlTable.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = mtrlTable.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == mtrlTable.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsNadd(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        updateBsMnMtrlBySubMnMtrlAndIsNadd(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            } else if (bsp0001) { //3.如果开启了公式1 ，按照每个工单的物料匹配
                //过滤相同物料
                List<DataRowImpl> dataRowList = subBsMoAndMnMtrlTable.stream().filter(row -> row.getString("mtrl_code").equals(mtrlCode)).collect(Collectors.toList());
                // Decrease with 0: rows of the material lose proportional shares; a row whose
                // nn_qty would go negative is left unchanged by the helper.
                for (int i = 0; i < dataRowList.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = dataRowList.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    //subMoUpMnMtrlMap保存 mn_code 和 mnMtrl
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == dataRowList.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsYsubtract(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料 ，向下取整
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料 ，向下取整
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        updateBsMnMtrlBySubMnMtrlAndIsYsubtract(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            } else {//4. 如果所有主物料累计，并且是减少数量，需要按照所需数量进行匹配，每个工单分配剩余数量，最后一个工单分配上剩余剩下的所有数量
                // Decrease with other values: main rows lose their shares, and their substitutes'
                // _s fields drop by the tn share.
                List<DataRowImpl> mtrlTable = subBsMoAndMnMtrlTable.stream().filter(row -> "y".equals(row.getString("is_main"))).collect(Collectors.toList());
                for (int i = 0; i < mtrlTable.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = mtrlTable.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == mtrlTable.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsNsubtract(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        updateBsMnMtrlBySubMnMtrlAndIsNsubtract(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            }
            //子工单物料数量汇总后同步到复合工单
            String sql = "select org_code,mtrl_code,main_code,sum(nn_qty) nn_qty,\n" +
                "  sum(tn_qty) tn_qty,sum(nn_qty_s) nn_qty_s,sum(tn_qty_s) tn_qty_s\n" +
                "from bs_mn_mtrl\n" +
                "where org_code =:org_code\n" +
                "  and mn_code in (\n" +
                "  select mo_code from bs_mo\n" +
                "  where\n" +
                "    org_code =:org_code\n" +
                "    and (complex_mo_code =:mo_code)\n" +
                "    and is_complex_mo = 'n'\n" +
                "  )\n" +
                "group by org_code,mtrl_code,main_code";
            // Sums the non-complex child orders' rows per material and main code.
            DataTable complexTable = masterDaoHelper.select(sql, params);
            for (DataRow comRow : complexTable.getRows()) {
                String sqlMo = "select org_code,mn_code,seq,dosage,tn_qty,tn_qty_s,nn_qty,nn_qty_s from bs_mn_mtrl \n" +
                    "where org_code=:org_code and mn_code=:mn_code and mtrl_code =:mtrl_code and main_code =:main_code";
                // Each sum is matched to the complex order's row with the same material and main
                // code.
                comRow.setString("mn_code", params.getString("mo_code"));
                DataRow dsMnMtrlRow = masterDaoHelper.selectOne(sqlMo, comRow);
                if (dsMnMtrlRow != null) {
                    // The four summed quantities and the four stored ones are joined into strings
                    // and compared as text; only a mismatch leads to an update.
                    StringBuffer sb1 = new StringBuffer();
                    sb1.append(comRow.getString("tn_qty")).append(comRow.getString("nn_qty")).append(comRow.getString("tn_qty_s")).append(comRow.getString("nn_qty_s"));
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(dsMnMtrlRow.getString("tn_qty")).append(dsMnMtrlRow.getString("nn_qty")).append(dsMnMtrlRow.getString("tn_qty_s")).append(dsMnMtrlRow.getString("nn_qty_s"));
                    boolean isSame = StringUtils.equals(sb1.toString(), sb2.toString());
                    if (!isSame) {
                        DataRow p = DataRowImpl.create();
                        p.setString("old_org_code", dsMnMtrlRow.getString("org_code"));
                        p.setString("old_mn_code", dsMnMtrlRow.getString("mn_code"));
                        p.setString("old_seq", dsMnMtrlRow.getString("seq"));
                        p.setString("old_tn_qty", dsMnMtrlRow.getString("tn_qty"));
                        p.setString("old_nn_qty", dsMnMtrlRow.getString("nn_qty"));
                        p.setString("old_tn_qty_s", dsMnMtrlRow.getString("tn_qty_s"));
                        p.setString("old_nn_qty_s", dsMnMtrlRow.getString("nn_qty_s"));
                        p.setString("old_dosage", dsMnMtrlRow.getString("dosage"));

                        p.setString("tn_qty", comRow.getString("tn_qty"));
                        p.setString("nn_qty", comRow.getString("nn_qty"));
                        p.setString("tn_qty_s", comRow.getString("tn_qty_s"));
                        p.setString("nn_qty_s", comRow.getString("nn_qty_s"));
                        //用量 = 复合工单用量 +（新用料 - 旧用料）
                        p.setObject("dosage", NumberUtils.subtract(NumberUtils.add(dsMnMtrlRow.getNumeric("dosage"), dosageNew), dosageOld));
                        // Quantities are written as the child sums and dosage as stored + new −
                        // old.
                        masterDaoHelper.updateTable("bs_mn_mtrl", p);
                    }
                }
            }
        }
    }

    /**
     * 返回同一主料代码下is_main=y的子件行
     */
    private DataRow getIsMainTrueRow(DataRow mnMtrlRow) {
        // Main row (is_main y) of the passed row's order and main code; null when there is none.
        String sql = "select org_code,mn_code,seq,dosage,mtrl_code,main_code,is_main,nn_qty,tn_qty,nn_qty_s,tn_qty_s from bs_mn_mtrl \n"
                +"where org_code=:org_code and mn_code=:mn_code and main_code=:main_code and is_main='y'";
        return masterDaoHelper.selectOne(sql,mnMtrlRow);
    }

    /**
     * 返回同一主料代码下is_main=n的子件行
     */
    private DataTable getIsMainFalseTable(DataRow mnMtrlRow){
        // Substitute rows (is_main n) of the passed row's order and main code.
        String sql = "select org_code,mn_code,seq,dosage,mtrl_code,main_code,is_main,nn_qty,tn_qty,nn_qty_s,tn_qty_s from bs_mn_mtrl \n"
                +"where org_code=:org_code and mn_code=:mn_code and main_code=:main_code and is_main='n'";
        return masterDaoHelper.select(sql,mnMtrlRow);
    }

    //扣减当前子件行的在产量，并扣减同组is_main=n的子件行的在产量_S
    private void updateBsMnMtrlBySubMnMtrlAndIsNsubtract(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        // Takes qty off nn_qty and nn_qty_s and tnQty off tn_qty and tn_qty_s, with no floor at
        // zero.
        DataRow updateBsMnMtrl = DataRowImpl.create();
        updateBsMnMtrl.setObject("nn_qty",NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty"),qty));
        updateBsMnMtrl.setObject("tn_qty",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty"),tnQty));
        updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty_s"),qty));
        updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
        masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
        // The update row, with material and main code added, goes into the child's list for the
        // refresh request.
        subUpdateMnMtrlList.add(updateBsMnMtrl);
        // Every substitute of the same main code has both _s fields reduced by tnQty.
        DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
        for(DataRow d : dataTable.getRows()){//遍历同级is_main=n的行
            updateBsMnMtrl = DataRowImpl.create();
            updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(d.getNumeric("nn_qty_s"),tnQty));
            updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(d.getNumeric("tn_qty_s"),tnQty));
            BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,d,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
            masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        }
    }

    /**
     * 扣减后在产量不小于0时，扣减当前子件行的在产量与在产量_S，
     * 并扣减同组其它子件行的在产量_S
     */
    private void updateBsMnMtrlBySubMnMtrlAndIsYsubtract(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        // Runs only when nn_qty minus qty stays at or above 0; otherwise nothing is written and
        // nothing goes into the list.
        DataRow updateBsMnMtrl = DataRowImpl.create();
        BigDecimal nnQty = NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty"),qty);
        if(NumberUtils.greaterEqual(nnQty,BigDecimal.ZERO)){
            //当前行
            updateBsMnMtrl.setObject("nn_qty",nnQty);
            updateBsMnMtrl.setObject("tn_qty",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty"),tnQty));
            updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty_s"),qty));
            updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
            BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
            masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
            BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
            subUpdateMnMtrlList.add(updateBsMnMtrl);

            //同组其它子件行
            if("n".equals(mnMtrlRow.getString("is_main"))){
                // For a substitute the group's main row has its _s fields reduced; for a main row
                // each substitute's are.
                DataRow dataRow = getIsMainTrueRow(mnMtrlRow);
                if(dataRow != null){
                    updateBsMnMtrl = DataRowImpl.create();
                    updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(dataRow.getNumeric("nn_qty_s"),qty));
                    updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(dataRow.getNumeric("tn_qty_s"),tnQty));
                    BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                    masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
                }
            }else{
                DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
                for(DataRow dataRow : dataTable.getRows()){
                    updateBsMnMtrl = DataRowImpl.create();
                    updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(dataRow.getNumeric("nn_qty_s"),qty));
                    updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(dataRow.getNumeric("tn_qty_s"),tnQty));
                    BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                    masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
                }
            }
        }
    }

    //增加当前子件行的在产量，并增加同组is_main=n的子件行的在产量_S
    private void updateBsMnMtrlBySubMnMtrlAndIsNadd(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        // Adds qty to nn_qty and nn_qty_s and tnQty to tn_qty and tn_qty_s.
        DataRow updateBsMnMtrl = DataRowImpl.create();
        updateBsMnMtrl.setObject("nn_qty",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"),qty));
        updateBsMnMtrl.setObject("tn_qty",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"),tnQty));
        updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty_s"),qty));
        updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
        masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
        subUpdateMnMtrlList.add(updateBsMnMtrl);
        // Each substitute of the same main code gets tnQty added to both _s fields.
        DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
        for(DataRow d : dataTable.getRows()){//遍历同级is_main=n的行
            updateBsMnMtrl = DataRowImpl.create();
            updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(d.getNumeric("nn_qty_s"),tnQty));
            updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(d.getNumeric("tn_qty_s"),tnQty));
            BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,d,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
            masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        }
    }

    /**
     * 增加当前子件行的在产量与在产量_S，并增加同组其它子件行的在产量_S
     */
    private void updateBsMnMtrlBySubMnMtrlAndIsYadd(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        // Adds the shares to the row, then raises the _s fields of the rest of its group.
        DataRow updateBsMnMtrl = DataRowImpl.create();
        updateBsMnMtrl.setObject("nn_qty",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"),qty));
        updateBsMnMtrl.setObject("tn_qty",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"),tnQty));
        updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty_s"),qty));
        updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
        masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
        subUpdateMnMtrlList.add(updateBsMnMtrl);

        //更新同组其它子件行的在产量_S
        if("n".equals(mnMtrlRow.getString("is_main"))){
            // For a substitute the main row's _s fields rise; for a main row each substitute's do.
            DataRow dataRow = getIsMainTrueRow(mnMtrlRow);
            if(dataRow != null){
                updateBsMnMtrl = DataRowImpl.create();
                updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(dataRow.getNumeric("nn_qty_s"),qty));
                updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(dataRow.getNumeric("tn_qty_s"),tnQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
            }
        }else{
            DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
            for(DataRow dataRow : dataTable.getRows()){
                updateBsMnMtrl = DataRowImpl.create();
                updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(dataRow.getNumeric("nn_qty_s"),qty));
                updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(dataRow.getNumeric("tn_qty_s"),tnQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
            }
        }
    }

    /**
     * 查询复合工单下各子工单中子件代码或主料代码等于指定子件的BOM行
     */
    private DataTable getSubBsMoAndMnMtrl(DataRow params){
        // Rows of the non-complex children of the order where the material is either the row's
        // material or its main code.
        String sql = "select org_code,mn_code,seq,dosage,mtrl_code,main_code,is_main,nn_qty,tn_qty,nn_qty_s,tn_qty_s from bs_mn_mtrl where org_code=:org_code and mn_code in (select mo_code from bs_mo where org_code =:org_code and complex_mo_code =:mo_code and is_complex_mo = 'n') and (mtrl_code = :mtrl_code or main_code =:mtrl_code)";
        return masterDaoHelper.select(sql,params);
    }

    //根据生产工单、工序、子件代码更新BOM_LPN和mes_mo_mtrl_ld的用量
    private void updateBsMnLpnAndMesMoMtrlLd(DataRow params,BigDecimal dosageNew){
        //查询BOM批次：依据组织代码 + 工单代码 + 工序代码 + 子件代码，状态为1或2
        String sql = "select a.dosage,a.mn_inc\n"
                +"from bs_mn_lpn a\n"
                +"where\n"
                +"  a.org_code =:org_code\n"
                +"  and a.mn_code =:mo_code\n"
                +"  and a.wp_code =:wp_code\n"
                +"  and a.main_code =:mtrl_code\n"
                +"  and a.lpn_mp_stat in(1,2)";
        // Batches in state 1 or 2 of the step and main code.
        DataTable dsLpn = masterDaoHelper.select(sql,params);

        // Each batch gets dosage_new, matched on mn_inc and old dosage.
        for(DataRow dataRow : dsLpn.getRows()){
            DataRow updateBsMnLpn = DataRowImpl.create();
            updateBsMnLpn.setObject("dosage",dosageNew);
            updateBsMnLpn.setObject("old_dosage",dataRow.getObject("dosage"));
            updateBsMnLpn.setObject("old_mn_inc",dataRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn",updateBsMnLpn);
        }

        // Feed records with ld_stat 1 of the step and main code get the same dosage.
        sql = "select ld_inc,dosage from mes_mo_mtrl_ld \n"
                +"where org_code =:org_code\n"
                +"and mo_code =:mo_code\n"
                +"and wp_code =:wp_code\n"
                +"and main_code =:mtrl_code\n"
                +"and ld_stat =1";
        DataTable mtrlLdTable = masterDaoHelper.select(sql,params);
        for(DataRow dataRow : mtrlLdTable.getRows()){
            DataRow updateP = DataRowImpl.create();
            updateP.setObject("dosage",dosageNew);
            updateP.setObject("old_dosage",dataRow.getObject("dosage"));
            updateP.setObject("old_ld_inc",dataRow.getObject("ld_inc"));
            masterDaoHelper.updateTable("mes_mo_mtrl_ld",updateP);
        }
    }

    /**
     * 根据生产工单、子件代码及用量调整信息，写入一条子件用量调整记录
     */
    private void insertMesMoMtrllocAdjByDosageAdjust(DataRow params,String adjCode,boolean isDosage){
        // Header row for a dosage change.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code",params.getObject("org_code"));
        dataRow.setObject("adj_code",adjCode);
        dataRow.setObject("mo_code",params.getObject("mo_code"));
        dataRow.setObject("adj_type",params.getObject("adj_type"));
        dataRow.setObject("prod_code",params.getObject("prod_code"));
        dataRow.setObject("pl_code",params.getObject("pl_code"));
        dataRow.setObject("wp_code",params.getObject("wp_code"));
        dataRow.setObject("mtrl_code",params.getObject("mtrl_code"));
        dataRow.setObject("dosage_old",params.getObject("dosage_old"));
        dataRow.setObject("dosage",params.getObject("dosage_new"));
        // For an increase, adj_user_qty and remark come from the _add keys, otherwise from the
        // _subtract keys.
        if(isDosage){
            dataRow.setObject("adj_user_qty",params.getObject("mes_nn_qty_add"));
            dataRow.setObject("remark",params.getObject("mes_recom_nn_qty_add"));
        }else{
            dataRow.setObject("adj_user_qty",params.getObject("mes_nn_qty_subtract"));
            dataRow.setObject("remark",params.getObject("mes_recom_nn_qty_subtract"));
        }
        dataRow.setObject("adj_cause",params.getObject("adj_cause"));
        // With the confirm right the current user is recorded as auditor. Otherwise
        // checkUrl("confirm") is called when user_code is missing, and user_code is recorded.
        boolean authorBool = authorityHelper.allowUrl("confirm",params.getString("org_code"));
        if(authorBool){
            dataRow.setObject("audit_user",requestHelper.getUser().getUserCode());
        }else{
            if(params.notExistsOrIsEmpty("user_code")){
                authorityHelper.checkUrl("confirm",params.getString("org_code"));
            }
            dataRow.setObject("audit_user",params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj",dataRow);
    }

    /**
     * Moves the material, as main code, from wp_code_old to wp_code_new on batches, locations and
     * feed records.
     */
    private void updateBsMnLpnByWpMtrlAdjust(DataRow params) {
        String aorgCode = params.getString("org_code");
        String amoCode = params.getString("mo_code");
        String awpCodeNew = params.getString("wp_code_new");
        // dosage on params is the moved quantity; it is later added to locations already on the
        // new step.
        BigDecimal dosageOld = params.getNumeric("dosage");
        //查询当前工单批号主信息
        String sql = """
                select a.mtrl_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.sku_code,a.wp_code,
                a.wu_code,a.is_cmp_sku,a.mn_inc,a.org_code,a.lpn_id,a.lpn,a.mn_code,a.lpn_mp_stat,
                b.sku_code sku_code_1
                from bs_mn_lpn a
                inner join bs_lpn_stock b on a.lpn_id = b.lpn_id
                where
                  a.org_code =:org_code
                  and a.mn_code =:mo_code
                  and a.wp_code =:wp_code_old
                  and a.main_code =:mtrl_code
                  and a.lpn_mp_stat = 1""";

        // Online batches (state 1) of the main code on the old step, each with its stock SKU as
        // sku_code_1.
        DataTable dsLpn = masterDaoHelper.select(sql, params);

        //查询当前MO能用的标准用料
        sql = """
                select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,
                main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,
                track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date from bs_mo_mtrlloc
                where
                  org_code =:org_code
                  and mo_code =:mo_code
                  and main_code =:mtrl_code
                  and wp_code <>:wp_code_old
                order by
                  case when wp_code =:wp_code_new then 0 else 1 end""";
        // Locations of the main code on all other steps. The CASE order puts the new step first,
        // so lookups that take the first row prefer it.
        DataTable dsMtrlLoc = masterDaoHelper.select(sql, params);
        // Stays empty unless mesp0121 is 2.
        DataTable dsOpts = new DataTable();
        int mesp0121Value = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"), "mesp0121", true);
        boolean mesp0121Bool = 2 == mesp0121Value;
        // With mesp0121 2, loads the material pairs with a positive SKU allocation whose
        // bs_mn_mtrl row was created between one day before the order and one day after now.
        if (mesp0121Bool) {
            String sqlOpts = """
                      select distinct a.mtrl_code,b.main_code from bs_mn_opts a   
                      inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code 
                      and a.seq=b.seq where a.org_code=:org_code and a.mn_code=:mo_code and a.sku_mn_qty>0
                    and a.sku_code is not null and b.created_date between :date1 and :date2""";
            DataRow bsMo = getBsMo(aorgCode, amoCode);
            DataRow p = DataRowImpl.create();
            p.setString("org_code", aorgCode);
            p.setString("mo_code", amoCode);
            p.setObject("date1", DateTimeUtils.addDays(bsMo.getDate("created_date"), -1));
            p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            dsOpts = masterDaoHelper.select(sqlOpts, p);
        }
        //当前批号存在
        if (dsLpn.isNotEmpty()) {
            //查询相关工序对应的wu_code
            sql = """
                    select distinct a.wp_code, b.wu_code
                    from bs_mo_tpwp a
                    left join bs_mo_sched_wp b on a.mo_tpwp_id = b.mo_tpwp_id
                    where
                      a.org_code =:org_code
                      and a.mo_code =:mo_code
                      and a.wp_code in (:wp_code_list)
                      and case when b.is_cancel is null then N'n' else b.is_cancel end ='n'""";
            DataRow tpwpParam = DataRowImpl.create();
            tpwpParam.setString("org_code", aorgCode);
            tpwpParam.setString("mo_code", amoCode);
            // A TreeSet keyed on wp_code keeps one location per step; the new step is appended
            // even when it is already in the list.
            List<String> wpCodeList = dsMtrlLoc.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(()
                    -> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new))
                    .stream().map(item -> item.getString("wp_code")).collect(Collectors.toList());
            wpCodeList.add(params.getString("wp_code_new"));
            tpwpParam.setObject("wp_code_list", wpCodeList);
            // Active units of those steps: schedule rows with is_cancel n, or steps with no
            // schedule row.
            DataTable dsWu = masterDaoHelper.select(sql, tpwpParam);
            // No active unit at all raises mes.msg.0767 with new step and order.
            BusinessAssertion.isFalse(dsWu.isEmpty(), messageHelper.getAsFormat("mes.msg.0767", awpCodeNew, amoCode));
            //判断当前工序是否存在
            DataRow dsWuWpCodeRow = dsWu.stream().filter(item -> StringUtils.equals(item.getString("wp_code"), awpCodeNew)).findFirst().orElse(null);
            // The new step itself must be among them, else the same message.
            BusinessAssertion.isFalse(dsWuWpCodeRow == null, messageHelper.getAsFormat("mes.msg.0767", awpCodeNew, amoCode));
            // Whether any location of the main code already sits on the new step.
            boolean dsMtrlLocBool = dsMtrlLoc.stream().anyMatch(item -> StringUtils.equals(item.getString("wp_code"), awpCodeNew));

            //当前工序存在于标准用料中
            if (dsMtrlLocBool) {
                //当前待更新的物料主码
                String amtrlCode = dsLpn.get(0).getString("mtrl_code");
                //筛选这个物料主码所相关的物料 实际批号和标准用料
                List<DataRowImpl> dsSubLpn = dsLpn.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), amtrlCode)).collect(Collectors.toList());
                // Only the batches and locations of the first batch's material are taken in this
                // branch.
                List<DataRowImpl> dsSubMtrlLoc = dsMtrlLoc.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), amtrlCode)).collect(Collectors.toList());
                //存在该物料的标准用料
                if (!dsSubMtrlLoc.isEmpty()) {
                    //根据第一条记录的wp_code取出wu_code
                    String wuCode = null;
                    // wu_code comes from the first location's step, which the sort makes the new
                    // step when it holds one.
                    Iterator<DataRowImpl> rowIt = dsSubMtrlLoc.iterator();
                    if (rowIt.hasNext()) {
                        var dr = rowIt.next();
                        DataRow dsWuWuCodeRow = dsWu.stream().filter(item -> StringUtils.equals(item.getString("wp_code"), dr.getString("wp_code"))).findFirst().orElse(null);
                        if (dsWuWuCodeRow != null) {
                            wuCode = dsWuWuCodeRow.getString("wu_code");
                        }
                    }
                    //取出当前待更新的物料主信息
                    DataRow bsMtrl = getBsMtrl(aorgCode, amtrlCode);
                    //启用SKU更新
                    if ("y".equals(bsMtrl.getString("is_use_sku"))) {
                        // For SKU materials each batch is checked against the locations in order;
                        // the first acceptable one is applied and the scan stops.
                        for (DataRow lpnRow : dsSubLpn) {
                            DataTable dsSku = new DataTable();
                            for (DataRow subMtrlloc : dsSubMtrlLoc) {
                                boolean match = dsOpts.stream().anyMatch(opts -> opts.getString("mtrl_code").equals(subMtrlloc.getString("mtrl_code"))
                                        && opts.getString("main_code").equals(subMtrlloc.getString("main_code")));
                                // With mesp0121 2, a pair missing from the opts list, and a
                                // location whose sku_code key is present but null, that location
                                // is taken without an SKU comparison.
                                if (mesp0121Bool && !match && subMtrlloc.existsAndIsNull("sku_code")) {
                                    String awpCode = subMtrlloc.getString("wp_code");
                                    String aisCmpSku = "n";
                                    if (subMtrlloc.existsAndNotEmpty("sku_code") && StringUtils.equals(subMtrlloc.getString("sku_code"), lpnRow.getString("sku_code_1"))) {
                                        aisCmpSku = "y";
                                    }
                                    updateBsMnLpnBySubMtrlLoc(lpnRow, subMtrlloc, awpCode, wuCode, aisCmpSku);
                                    break;
                                } else {
                                    DataRow dataRow = DataRowImpl.create();
                                    dataRow.setString("aorg_code", aorgCode);
                                    dataRow.setString("amtrl_code", amtrlCode);
                                    dataRow.setString("ato_sku_code", subMtrlloc.getString("sku_code"));
                                    dataRow.setString("afm_sku_code", lpnRow.getString("sku_code_1"));
                                    // Otherwise bsGetDiffSkuValue compares the location SKU with
                                    // the stock SKU; an empty result means they fit.
                                    dsSku = bsService.bsGetDiffSkuValue(dataRow);
                                    if (dsSku.isEmpty()) {
                                        String awpCode = subMtrlloc.getString("wp_code");
                                        String aisCmpSku = "n";
                                        if (subMtrlloc.existsAndNotEmpty("sku_code") && StringUtils.equals(subMtrlloc.getString("sku_code"), lpnRow.getString("sku_code_1"))) {
                                            aisCmpSku = "y";
                                        }
                                        updateBsMnLpnBySubMtrlLoc(lpnRow, subMtrlloc, awpCode, wuCode, aisCmpSku);
                                        break;
                                    }
                                }
                            }
                            // If the last comparison left differences, the batch is set to state
                            // 4.
                            if (dsSku.isNotEmpty()) {
                                updateBsMnLpn(lpnRow);
                            }
                        }
                    } else {
                        //非启用SKU更新
                        for (DataRow subLpn : dsSubLpn) {
                            // Without SKU use every batch takes the first location.
                            updateBsMnLpnBySubLpn(dsSubMtrlLoc.get(0), subLpn, wuCode);
                        }
                    }

                } else {
                    //没有该物料的标准用料
                    dsSubLpn.forEach(this::updateBsMnLpn);
                }
            } else {
                //当前工序不存在于标准用料中
                //当前工序所对应的wu_code
                String awuCode = dsWuWpCodeRow.getString("wu_code");

                //遍历批号
                dsLpn.forEach(lpnRow -> {
                    updateBsMnLpnByWpCodeAndWuCode(lpnRow, awpCodeNew, awuCode);
                });
            }
        }

        // dosage is re-set below from existing new-step rows and then used for batches and feed
        // records.
        BigDecimal dosage = dosageOld;
        //工单标准用料更新用量
        List<DataRowImpl> collect = dsMtrlLoc.stream().filter(r -> r.getString("wp_code").equals(awpCodeNew)).collect(Collectors.toList());
        //新工序下没有标准用料时，将原工序的标准用料改到新工序
        if (collect.isEmpty()) {
            // No location on the new step: the old-step rows are moved there unchanged.
            DataTable newDsMtrlLoc = getBsMoMtrllocByWpCodeOld(params);
            newDsMtrlLoc.forEach(item -> {
                DataRow p = DataRowImpl.create();
                p.setObject("wp_code", params.getString("wp_code_new"));
                p.setObject("old_wp_code", item.getString("wp_code"));
                p.setObject("old_mtrlloc_id", item.getObject("old_mtrlloc_id"));
                masterDaoHelper.updateTable("bs_mo_mtrlloc", p);
            });
        }
        // Existing new-step rows add the moved dosage, e.g. 1 + 2 = 3; dosage keeps the last row's
        // result.
        for (DataRow row : collect) {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            dosage = NumberUtils.add(row.getNumeric("dosage"), dosageOld);
            updateBsMoMtrlloc.setObject("dosage", dosage);
            updateBsMoMtrlloc.setObject("old_dosage", row.getObject("dosage"));
            updateBsMoMtrlloc.setObject("old_org_code", row.getObject("org_code"));
            updateBsMoMtrlloc.setObject("old_mo_code", row.getObject("mo_code"));
            updateBsMoMtrlloc.setObject("old_mtrl_code", row.getObject("mtrl_code"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", row.getObject("mtrlloc_id"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
        }

        //工单批号用量更新
        sql = """
                select a.mtrl_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.sku_code,a.wp_code,
                a.wu_code,a.is_cmp_sku,a.mn_inc,a.org_code,a.lpn_id,a.lpn,a.mn_code,a.lpn_mp_stat, 
                b.sku_code sku_code_1
                from bs_mn_lpn a
                inner join bs_lpn_stock b on a.lpn_id = b.lpn_id
                where
                  a.org_code =:org_code
                  and a.mn_code =:mo_code
                  and a.wp_code =:wp_code_new
                  and a.main_code =:mtrl_code
                  and a.lpn_mp_stat = 1""";
        // Online batches now on the new step get that dosage.
        dsLpn = masterDaoHelper.select(sql, params);
        for (DataRow dataRow : dsLpn.getRows()) {
            DataRow updateBsMnLpn = DataRowImpl.create();
            updateBsMnLpn.setObject("dosage", dosage);
            updateBsMnLpn.setObject("old_dosage", dataRow.getObject("dosage"));
            updateBsMnLpn.setObject("old_mn_inc", dataRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);
        }
        //工单领料用量更新
        sql = """
                select dosage,ld_inc from mes_mo_mtrl_ld 
                where org_code =:org_code
                and mo_code =:mo_code
                and wp_code =:wp_code_new
                and main_code =:mtrl_code
                and ld_stat =1""";
        // Feed records with ld_stat 1 on the new step get it too.
        DataTable mtrlLdTable = masterDaoHelper.select(sql, params);
        for (DataRow dataRow : mtrlLdTable.getRows()) {
            DataRow updateP = DataRowImpl.create();
            updateP.setObject("dosage", dosage);
            updateP.setObject("old_dosage", dataRow.getObject("dosage"));
            updateP.setObject("old_ld_inc", dataRow.getObject("ld_inc"));
            masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateP);
        }

        // 获取原标准用料，并从原标准用料中删除在其他工序下已存在的相同bs_mo_mtrlloc
        DataTable newDsMtrlLoc = getBsMoMtrllocByWpCodeOld(params);
        // If the rows were already moved above, this query returns nothing and this block does no
        // work.
        if (newDsMtrlLoc.isNotEmpty()) {
            if (dsMtrlLoc.isNotEmpty()) {
                //遍历要移位的标准用料，如果用料已经存在其他工序下，就直接删除，不存在，就将旧的标准用料改为新的
                for (DataRow row : newDsMtrlLoc.getRows()) {
                    // A row whose material and main code also exist on another step is deleted,
                    // with its mas row for phase_type 5; otherwise it is moved with the new
                    // dosage.
                    boolean anyMatch = dsMtrlLoc.stream().anyMatch(b -> b.getString("mtrl_code")
                            .equals(row.getString("mtrl_code")) && b.getString("main_code")
                            .equals(row.getString("main_code")));
                    if (anyMatch) {
                        // 在其他工序中有,直接删除
                        masterDaoHelper.deleteTable("bs_mo_mtrlloc", row);
                        // 阶段类型为5时同时删除bs_mo_mtrlloc_mas中的记录
                        if (5 == params.getInt("phase_type")) {
                            masterDaoHelper.deleteTable("bs_mo_mtrlloc_mas", row);
                        }
                    } else {
                        DataRow p = DataRowImpl.create();
                        p.setObject("dosage", dosage);
                        p.setObject("wp_code", params.getString("wp_code_new"));
                        p.setObject("old_dosage", row.getNumeric("dosage"));
                        p.setObject("old_wp_code", row.getString("wp_code"));
                        p.setObject("old_mtrlloc_id", row.getObject("old_mtrlloc_id"));
                        masterDaoHelper.updateTable("bs_mo_mtrlloc", p);
                    }
                }
            } else {
                // No locations elsewhere: rows are moved without changing dosage.
                newDsMtrlLoc.forEach(item -> {
                    DataRow p = DataRowImpl.create();
                    p.setObject("wp_code", params.getString("wp_code_new"));
                    p.setObject("old_wp_code", item.getString("wp_code"));
                    p.setObject("old_mtrlloc_id", item.getObject("old_mtrlloc_id"));
                    masterDaoHelper.updateTable("bs_mo_mtrlloc", p);
                });
            }
        }

        //新工序存在有效进度记录时，更新批号的目标工序和wu_code
        String sqlWu = """
                select max(wu_code) wu_code from (
                select b.*,row_number() over(partition by a.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id,b.wu_code,b.seq desc)  rw
                from bs_mo_tpwp a 
                  left join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and a.org_code=b.org_code and a.mo_code=b.mo_code
                where a.org_code=:org_code
                  and a.mo_code=:mo_code
                  and a.wp_code=:wp_code_new
                ) x where rw=1
                  and  is_cancel='n'
                  and wp_stat<>4""";
        // Takes the latest progress row per unit of the new step, then keeps those not cancelled
        // and with wp_stat other than 4.
        DataRow dataRow = masterDaoHelper.selectOne(sqlWu, params);
        if (dataRow != null && dataRow.existsAndNotEmpty("wu_code")) {
            String sqlUp = """
                    update bs_mn_lpn a set wp_code_t=:wp_code_new,wu_code_t=:awu_code 
                    where org_code=:org_code and mn_code_t=:mo_code 
                    and wp_code_t=:wp_code_old and lpn_mp_stat=6 
                    and exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code 
                    and a.mtrl_code=x.mtrl_code and x.mo_code=:mo_code and x.main_code=:mtrl_code and x.wp_code=:wp_code_new) 
                    and created_date between :date1 and :date2""";
            // Batches in state 6 that target the old step for this order, created in the last 360
            // days and with a location of their material on the new step, are re-targeted to the
            // new step and unit.
            DataRow p = DataRowImpl.create();
            p.setObject("wp_code_new", params.getObject("wp_code_new"));
            p.setObject("awu_code", dataRow.getObject("wu_code"));
            p.setObject("org_code", params.getObject("org_code"));
            p.setObject("mo_code", params.getObject("mo_code"));
            p.setObject("wp_code_old", params.getObject("wp_code_old"));
            p.setObject("mtrl_code", params.getObject("mtrl_code"));
            p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -360));
            p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            masterDaoHelper.update(sqlUp, p);
        }
    }

    /**
     * 根据原工序和原主码获取标准用料
     */
    private DataTable getBsMoMtrllocByWpCodeOld(DataRow params) {
        // mtrlloc_id is returned as old_mtrlloc_id, so a row can go straight to updateTable or
        // deleteTable as its match key.
        String sql = """
                select mtrlloc_id old_mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,
                pos_code,mtrl_code,is_main,main_code,dosage,point_str,sku_code,pos_type,
                fed_desc,top_dosage,bot_dosage,nctl_ld,verb_code,pole_value,track_num,
                is_mixed,locgrp_flag,prod_dosage,fbl_cmp from bs_mo_mtrlloc
                where
                  org_code =:org_code
                  and mo_code =:mo_code
                  and main_code =:mtrl_code
                  and wp_code = :wp_code_old""";
        return masterDaoHelper.select(sql, params);
    }

    private void updateBsMnLpnBySubMtrlLoc(DataRow row, DataRow subMtrlloc, String awpCode, String wuCode, String aisCmpSku) {
        // Copies position, dosage and SKU from the location, plus the given step, unit and
        // SKU-match flag, onto the batch; old_ values come from the batch row.
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("dev_code", subMtrlloc.getObject("dev_code"));
        updateBsMnLpn.setObject("sub_code", subMtrlloc.getObject("sub_code"));
        updateBsMnLpn.setObject("pos_code", subMtrlloc.getObject("pos_code"));
        updateBsMnLpn.setObject("pos_type", subMtrlloc.getObject("pos_type"));
        updateBsMnLpn.setObject("dosage", subMtrlloc.getObject("dosage"));
        updateBsMnLpn.setObject("sku_code", subMtrlloc.getObject("sku_code"));
        updateBsMnLpn.setObject("wp_code", awpCode);
        updateBsMnLpn.setObject("wu_code", wuCode);
        updateBsMnLpn.setObject("is_cmp_sku", aisCmpSku);
        updateBsMnLpn.setObject("old_dev_code", row.getObject("dev_code"));
        updateBsMnLpn.setObject("old_sub_code", row.getObject("sub_code"));
        updateBsMnLpn.setObject("old_pos_code", row.getObject("pos_code"));
        updateBsMnLpn.setObject("old_pos_type", row.getObject("pos_type"));
        updateBsMnLpn.setObject("old_dosage", row.getObject("dosage"));
        updateBsMnLpn.setObject("old_sku_code", row.getObject("sku_code"));
        updateBsMnLpn.setObject("old_wp_code", row.getObject("wp_code"));
        updateBsMnLpn.setObject("old_wu_code", row.getObject("wu_code"));
        updateBsMnLpn.setObject("old_is_cmp_sku", row.getObject("is_cmp_sku"));
        updateBsMnLpn.setObject("old_mn_inc", row.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", row.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
        bsLogDto.getBody().setObject("lpn_id", row.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", row.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", row.getString("mn_code"));

        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        // old_mn_inc is removed before the copy, so the log row holds the new values and the old_
        // values but not the key.
        updateBsMnLpn.remove("old_mn_inc");
        otherBsLogRow.addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
    }

	/**
	 * 更新子批次主表
	 */
	private void updateBsMnLpnBySubLpn(DataRow subMtrlLoc, DataRow subLpn, String wuCode) {
		// Like updateBsMnLpnBySubMtrlLoc, but takes the step from the location and leaves
		// is_cmp_sku as it was.
		DataRow updateBsMnLpn = DataRowImpl.create();
		updateBsMnLpn.setObject("dev_code", subMtrlLoc.getObject("dev_code"));
		updateBsMnLpn.setObject("sub_code", subMtrlLoc.getObject("sub_code"));
		updateBsMnLpn.setObject("pos_code", subMtrlLoc.getObject("pos_code"));
		updateBsMnLpn.setObject("pos_type", subMtrlLoc.getObject("pos_type"));
		updateBsMnLpn.setObject("dosage", subMtrlLoc.getObject("dosage"));
		updateBsMnLpn.setObject("sku_code", subMtrlLoc.getObject("sku_code"));
		updateBsMnLpn.setObject("wp_code", subMtrlLoc.getObject("wp_code"));
		updateBsMnLpn.setObject("wu_code", wuCode);

		updateBsMnLpn.setObject("old_dev_code", subLpn.getObject("dev_code"));
		updateBsMnLpn.setObject("old_sub_code", subLpn.getObject("sub_code"));
		updateBsMnLpn.setObject("old_pos_code", subLpn.getObject("pos_code"));
		updateBsMnLpn.setObject("old_pos_type", subLpn.getObject("pos_type"));
		updateBsMnLpn.setObject("old_dosage", subLpn.getObject("dosage"));
		updateBsMnLpn.setObject("old_sku_code", subLpn.getObject("sku_code"));
		updateBsMnLpn.setObject("old_wp_code", subLpn.getObject("wp_code"));
		updateBsMnLpn.setObject("old_wu_code", subLpn.getObject("wu_code"));
		updateBsMnLpn.setObject("old_mn_inc", subLpn.getObject("mn_inc"));
		masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", subLpn.getString("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
		bsLogDto.getBody().setObject("lpn_id", subLpn.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", subLpn.getObject("lpn"));
		bsLogDto.getBody().setObject("mtrl_code", subLpn.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("mo_code", subLpn.getString("mn_code"));
		DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
		updateBsMnLpn.remove("old_mn_inc");
		otherBsLogRow.addAll(updateBsMnLpn);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 更新 主料批次表的 wucode ,  wp_code
	 */
	private void updateBsMnLpnByWpCodeAndWuCode(DataRow lpnRow, String awpCodeNew, String awuCode) {
		// Only step and unit change; position, dosage and SKU stay.
		DataRow updateBsMnLpn = DataRowImpl.create();
    	updateBsMnLpn.setObject("wu_code", awuCode); //工位
    	updateBsMnLpn.setObject("wp_code", awpCodeNew); //工序
		updateBsMnLpn.setObject("old_wp_code", lpnRow.getObject("wp_code"));
		updateBsMnLpn.setObject("old_wu_code", lpnRow.getObject("wu_code"));
    	updateBsMnLpn.setObject("old_mn_inc", lpnRow.getObject("mn_inc"));
    	masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

    	BsLogDto bsLogDto = new BsLogDto();	//bs日志，主料批次
    	bsLogDto.getBody().setObject("org_code", lpnRow.getObject("org_code"));
    	bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
    	bsLogDto.getBody().setObject("lpn_id", lpnRow.getObject("lpn_id"));
    	bsLogDto.getBody().setObject("lpn", lpnRow.getObject("lpn"));
    	bsLogDto.getBody().setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
    	bsLogDto.getBody().setObject("mo_code", lpnRow.getObject("mn_code"));
    	DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
    	updateBsMnLpn.remove("old_mn_inc"); // 去除原 mn_inc
    	otherBsLogRow.addAll(updateBsMnLpn);
		bsService.insertBsLog(bsLogDto);
	}

    /**
	 * 原工序上已上料的批次全部下线
	 */
	private void getLpmMpStatByWpMtrlAndLpnOffline(DataRow params) {
		// Batches behind feed records with ld_stat 1 of the main code on the old step.
		String sql = "select a.org_code,b.lpn,b.lpn_id from mes_mo_mtrl_ld a\n" +
				"inner join bs_mn_lpn b on a.mn_inc = b.mn_inc \n" +
				"where a.org_code = :org_code and a.mo_code =:mo_code and a.wp_code = :wp_code_old " +
				"and a.main_code =:mtrl_code and a.ld_stat =1";
		DataTable dataTable = masterDaoHelper.select(sql,params);
		dataTable.forEach(row->{
			DataRow lpnRow = new DataRowImpl();
			lpnRow.setObject("aorg_code",row.getObject("org_code"));
			lpnRow.setObject("alpn_id",row.getObject("lpn_id"));
			// lpn_offline_all y is passed here; the SKU flow passes n.
			lpnRow.setObject("lpn_offline_all","y");
			DataRow result = DataRowImpl.create();
			// 取数据是否能下线
			mesLpnOfflineService.checkLpnOffline(lpnRow, result);
			// 批次下线
			mesLpnOfflineService.saveLpnOffline(lpnRow, result);
		});
	}

	/**
	 * 参数替换工序
	 */
	private void insertMesMoMtrllocAdjByWpMtrlAdjust(DataRow params, String adjCode) {

		// Header row for a step move.
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("org_code", params.getObject("org_code"));
		dataRow.setObject("adj_code", adjCode);
		dataRow.setObject("mo_code", params.getObject("mo_code"));
		dataRow.setObject("adj_type", params.getObject("adj_type"));
		dataRow.setObject("prod_code", params.getObject("prod_code"));
		dataRow.setObject("pl_code", params.getObject("pl_code"));
		// wp_code_old holds the source step and wp_code the target; adj_is_main is always y here.
		dataRow.setObject("wp_code_old", params.getObject("wp_code_old"));
		dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
		dataRow.setObject("dosage", params.getObject("dosage"));
		dataRow.setObject("wp_code", params.getObject("wp_code_new"));
		dataRow.setObject("adj_is_main", "y");
		dataRow.setObject("adj_cause", params.getObject("adj_cause"));

		// 检查是否是调整确认人
		boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
		// Same auditor rule as the other header inserts.
		if (authorBool) {
			// 赋值当前登录人
			dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
		} else {
			if(params.notExistsOrIsEmpty("user_code")){
				authorityHelper.checkUrl("confirm", params.getString("org_code")); // 没有执行此行动
			}
			dataRow.setObject("audit_user",params.getString("user_code"));
		}
		masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
	}

	private void updateBsMoMtrlloc(DataRow params) {
		// Locations of the material and main code on the step.
		String sql = "select mtrlloc_id, sku_code\n" +
				"from bs_mo_mtrlloc\n" +
				"where\n" +
				"  org_code = :org_code\n" +
				"  and mo_code = :mo_code\n" +
				"  and mtrl_code = :mtrl_code\n" +
				"  and main_code = :main_code\n" +
				"  and wp_code = :wp_code";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		for (DataRow dataRow : dataTable.getRows()) {
			DataRow updateBsMoMtrlloc = DataRowImpl.create();
			// sku_code_new replaces the stored SKU, matched by id and old SKU; a null new SKU
			// clears it.
			updateBsMoMtrlloc.setObject("sku_code", params.getObject("sku_code_new"));
			updateBsMoMtrlloc.setObject("old_sku_code", dataRow.getObject("sku_code"));
			updateBsMoMtrlloc.setObject("old_mtrlloc_id", dataRow.getObject("mtrlloc_id"));
			masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
		}

	}

	/**
	 * 批次赋值物料料号  && 物料规格
	 */
	private void getBsMnLpnByWpAndMtrl(DataRow params) {
		// Re-points online batches after an SKU change, using sku_code_new for the adjusted
		// location.
		String aorgCode = params.getString("org_code");
		String amoCode = params.getString("mo_code");
		String amtrlCode = params.getString("mtrl_code");
		String awpCode = params.getString("wp_code");
		String askuCodeNew = params.getString("sku_code_new");
		String mainCode = params.getString("main_code");

		// Online batches of the material and main code on the step.
		String sql = "select a.lpn_mp_stat,a.mn_inc,a.org_code,a.lpn_id,a.lpn,a.mtrl_code,a.mn_code,a.sku_code,a.is_cmp_sku," +
				"\na.main_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.is_main,a.wp_code,a.wu_code," +
				"\n b.sku_code sku_code_1\n" +
				"from bs_mn_lpn a\n" +
				"inner join bs_lpn_stock b on a.lpn_id = b.lpn_id\n" +
				"where\n" +
				"  a.org_code =:org_code\n" +
				"  and a.mn_code =:mo_code\n" +
				"  and a.mtrl_code =:mtrl_code\n" +
				"  and a.wp_code =:wp_code\n" +
				"  and a.lpn_mp_stat = 1 \n" +
				"  and a.main_code =:main_code";
		DataTable dsLpn = masterDaoHelper.select(sql, params);
		// Every location of the material on the order, on any step and under any main code.
		sql = "select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,\n" +
				"main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,\n" +
				"pole_value,track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date\n" +
				"from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code";
		DataTable dsMtrlLoc = masterDaoHelper.select(sql, params);
		DataTable dsOpts = new DataTable();
		int mesp0121Value = bsPhasePrmService.getInt(params.getString("org_code"),params.getString("phase_code"),"mesp0121"
				,true);
		// mesp0121 2 loads the pairs that already have a positive SKU allocation.
		boolean mesp0121Bool = 2 == mesp0121Value;
		if(mesp0121Bool) {
			String sqlOpts = "  select distinct a.mtrl_code,b.main_code from bs_mn_opts a   \n" +
					"  inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code \n" +
					"  and a.seq=b.seq where a.org_code=:org_code and a.mn_code=:mo_code and a.sku_mn_qty>0\n" +
					"and a.sku_code is not null and b.created_date between :date1 and :date2";
			DataRow bsMo = getBsMo(aorgCode,amoCode);
			DataRow p = DataRowImpl.create();
			p.setString("org_code",aorgCode);
			p.setString("mo_code",amoCode);
			// createDate 增減一天
			p.setObject("date1", DateTimeUtils.addDays(bsMo.getDate("created_date"), -1));
			p.setObject("date2",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
			dsOpts = masterDaoHelper.select(sqlOpts,p);
		}
		// No batch, no work.
		if(dsLpn.isNotEmpty()) {
			sql = "select distinct a.wp_code, b.wu_code\n" +
					"from bs_mo_tpwp a\n" +
					"left join bs_mo_sched_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
					"where\n" +
					"  a.org_code =:org_code\n" +
					"  and a.mo_code =:mo_code\n" +
					"  and a.wp_code in (:wp_code_list)\n" +
					"  and case when b.is_cancel is null then N'n' else b.is_cancel end ='n'";
			DataRow tpwpParam = DataRowImpl.create();
			tpwpParam.setString("org_code", aorgCode);
			tpwpParam.setString("mo_code", amoCode);
			// Distinct steps of those locations for the unit lookup.
			List<String> wpCodeList = dsMtrlLoc.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(()
					-> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new))
					.stream().map(row -> row.getString("wp_code")).collect(Collectors.toList());
			tpwpParam.setObject("wp_code_list", wpCodeList);
			DataTable dsWu = masterDaoHelper.select(sql, tpwpParam);
			// 无工位数据时直接更新批次
			if (dsWu.isEmpty()) {
				// No active unit: every batch goes to state 4.
				dsLpn.forEach(this::updateBsMnLpn);
			} else {
				// Effectively final copy so the lambda can read it.
				DataTable finalDsOpts = dsOpts;
				dsLpn.forEach(lpnRow -> {
					DataTable dsSku = new DataTable();
					// i counts locations so the last one can be recognised.
					int i = 0;
					for (DataRow mtrllocRow : dsMtrlLoc.getRows()) {
						i++;
						String atoSkuCode = mtrllocRow.getString("sku_code"); //来自源头
						// For the adjusted step and main code the target SKU is sku_code_new
						// instead of the stored one.
						if(mtrllocRow.getString("wp_code").equals(awpCode) &&
								mtrllocRow.getString("main_code").equals(mainCode)){
							atoSkuCode = askuCodeNew; // 把带入的 sku_code_new值 赋值给它
						}
						// 是否为替换料
						boolean match = finalDsOpts.stream().anyMatch(opts->opts.getString("mtrl_code")
								.equals(mtrllocRow.getString("mtrl_code")) &&
								opts.getString("main_code").equals(mtrllocRow.getString("main_code")));
						// mesp0121=2、不是替换料且目标规格为空时，不做规格匹配
						if(mesp0121Bool && !match && StringUtils.isEmpty(atoSkuCode)){
							// 工序与调整工序相同
							if (StringUtils.equals(mtrllocRow.getString("wp_code"), awpCode)) {
								// Same step: only SKU and match flag change.
								String aisCmpSku = "n";
								if (askuCodeNew != null && StringUtils.equals(askuCodeNew, lpnRow.getString("sku_code_1"))) {
									aisCmpSku = "y";
								}
								updateBsMnLpnBySku(lpnRow, askuCodeNew, aisCmpSku);
							} else { // 工序不同
								updateBsMnLpnBySkuMesp0121(mtrllocRow, lpnRow ,dsWu, awpCode, askuCodeNew, mainCode);
							}
							// Cleared so the batch is not set to state 4.
							dsSku = new DataTable();
							break;
						}
						DataRow dataRow = DataRowImpl.create();
						dataRow.setString("aorg_code",aorgCode);
						dataRow.setString("amtrl_code",amtrlCode);
						dataRow.setString("ato_sku_code",atoSkuCode);
						dataRow.setString("afm_sku_code",lpnRow.getString("sku_code_1"));
						// An empty difference result means the stock SKU fits this location.
						dsSku = bsService.bsGetDiffSkuValue(dataRow);
						// 规格差异结果为空时按料站表更新批次
						if(dsSku.isEmpty()){
							updateBsMnLpnBySkuMesp0121(mtrllocRow, lpnRow ,dsWu, awpCode, askuCodeNew, mainCode);
							break;
						} else if (i != dsMtrlLoc.size()){
							dsSku = new DataTable();
						}
					}
					// All locations differed: state 4.
					if(dsSku.isNotEmpty()){
						updateBsMnLpn(lpnRow);
					}
				});
			}
		}
	}

	/**
	 * Applies one location to one batch.
	 */
	private void updateBsMnLpnBySkuMesp0121(DataRow mtrllocRow, DataRow lpnRow, DataTable dsWu, String awpCode,
											String askuCodeNew, String mainCode) {
		// 工序与调整工序相同且主料相同
		if (StringUtils.equals(mtrllocRow.getString("wp_code"), awpCode)
				&& mainCode.equals(mtrllocRow.getString("main_code"))) {
			// Same step and main code: only the SKU changes, with match flag y when sku_code_new
			// equals the stock SKU.
			String aisCmpSku = "n";
			if (askuCodeNew != null && StringUtils.equals(askuCodeNew, lpnRow.getString("sku_code_1"))) {
				aisCmpSku = "y";
			}
			updateBsMnLpnBySku(lpnRow, askuCodeNew, aisCmpSku);
		// 工序或主料不同
		} else {
			// Otherwise the batch takes the location's main code, position, dosage, is_main, SKU,
			// step and unit; the unit is '' when the step has no active unit.
			String awpCode1 = mtrllocRow.getString("wp_code");
			DataRowImpl dsSkuDataRow = dsWu.stream()
					.filter(dsSkuRow -> StringUtils.equals(dsSkuRow.getString("wp_code"), awpCode1))
					.findFirst().orElse(null); // 获取wu_code
			String awuCode1 = dsSkuDataRow != null ? dsSkuDataRow.getString("wu_code") : "";

			DataRow updateBsMnLpn = DataRowImpl.create();
			updateBsMnLpn.setObject("main_code", mtrllocRow.getObject("main_code"));
			updateBsMnLpn.setObject("dev_code", mtrllocRow.getObject("dev_code"));
			updateBsMnLpn.setObject("sub_code", mtrllocRow.getObject("sub_code"));
			updateBsMnLpn.setObject("pos_code", mtrllocRow.getObject("pos_code"));
			updateBsMnLpn.setObject("pos_type", mtrllocRow.getObject("pos_type"));
			updateBsMnLpn.setObject("dosage", mtrllocRow.getObject("dosage"));
			updateBsMnLpn.setObject("is_main", mtrllocRow.getObject("is_main"));
			//规则：只有源头主料物料规格 与 批次物料规格相同才算相同物料规格（is_cmp_sku="y")
			updateBsMnLpn.setObject("sku_code", mtrllocRow.getObject("sku_code")); // 赋值本主料物料规格
			updateBsMnLpn.setObject("wp_code", awpCode1);//源头
			updateBsMnLpn.setObject("wu_code", awuCode1);
			// y only when the location SKU is non-null and equals the stock SKU.
			boolean bool = mtrllocRow.getString("sku_code") != null && StringUtils.equals(mtrllocRow.getString("sku_code")
					, lpnRow.getString("sku_code_1"));
			updateBsMnLpn.setObject("is_cmp_sku", bool ? "y" : "n");

			updateBsMnLpn.setObject("old_main_code", lpnRow.getObject("main_code"));
			updateBsMnLpn.setObject("old_dev_code", lpnRow.getObject("dev_code"));
			updateBsMnLpn.setObject("old_sub_code", lpnRow.getObject("sub_code"));
			updateBsMnLpn.setObject("old_pos_code", lpnRow.getObject("pos_code"));
			updateBsMnLpn.setObject("old_pos_type", lpnRow.getObject("pos_type"));
			updateBsMnLpn.setObject("old_dosage", lpnRow.getObject("dosage"));
			updateBsMnLpn.setObject("old_is_main", lpnRow.getObject("is_main"));
			updateBsMnLpn.setObject("old_sku_code", lpnRow.getObject("sku_code"));  // 原物料规格
			updateBsMnLpn.setObject("old_wp_code", lpnRow.getObject("wp_code"));
			updateBsMnLpn.setObject("old_wu_code", lpnRow.getObject("wu_code"));
			updateBsMnLpn.setObject("old_is_cmp_sku", lpnRow.getObject("is_cmp_sku"));
			updateBsMnLpn.setObject("old_mn_inc", lpnRow.getObject("mn_inc"));
			masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setObject("org_code", lpnRow.getObject("org_code"));
			bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
			bsLogDto.getBody().setObject("lpn_id", lpnRow.getObject("lpn_id"));
			bsLogDto.getBody().setObject("lpn", lpnRow.getObject("lpn"));
			bsLogDto.getBody().setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
			bsLogDto.getBody().setObject("mo_code", lpnRow.getObject("mn_code"));
			DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
			updateBsMnLpn.remove("old_mn_inc"); // 去除原 mn_inc
			otherBsLogRow.addAll(updateBsMnLpn);
			bsService.insertBsLog(bsLogDto);
		}
	}

	/**
	 * 更新主料批次的物料规格及物料规格是否相同
	 */
	private void updateBsMnLpnBySku(DataRow row, String skuCodeNew, String aisCmpSku) {
		// Sets SKU and match flag and logs old and new values.
		DataRow updateBsMnLpn = DataRowImpl.create();
		updateBsMnLpn.setObject("sku_code", skuCodeNew);
		updateBsMnLpn.setObject("is_cmp_sku", aisCmpSku);
		updateBsMnLpn.setObject("old_sku_code", row.getObject("sku_code"));
		updateBsMnLpn.setObject("old_is_cmp_sku", row.getObject("is_cmp_sku"));
		updateBsMnLpn.setObject("old_mn_inc", row.getObject("mn_inc"));
		masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", row.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
		bsLogDto.getBody().setObject("lpn_id", row.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", row.getObject("lpn"));
		bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("mo_code", row.getObject("mn_code"));
		DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
		updateBsMnLpn.remove("old_mn_inc"); // 去除原 mn_inc
		otherBsLogRow.addAll(updateBsMnLpn);
		bsService.insertBsLog(bsLogDto);
	}

    private void getMesMoMtrlLdByWpAndMtrl(DataRow params) {
        // Feed records of the material and main code on the step with ld_stat 1.
        String sql = "select a.org_code,b.lpn,b.lpn_id from mes_mo_mtrl_ld a\n" +
                "inner join bs_mn_lpn b on a.mn_inc = b.mn_inc \n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code and a.wp_code = :wp_code \n" +
                "and a.mtrl_code =:mtrl_code and a.ld_stat =1 and a.main_code =:main_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        dataTable.forEach(row -> {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", row.getObject("org_code"));
            lpnRow.setObject("alpn_id", row.getObject("lpn_id"));
            // Offline with lpn_offline_all n.
            lpnRow.setObject("lpn_offline_all", "n");
            DataRow result = DataRowImpl.create();
            mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            mesLpnOfflineService.saveLpnOffline(lpnRow, result);
        });
    }

    private void insertMesMoMtrllocAdjBySkuAdjust(DataRow params, String adjCode) {
        // Header row for an SKU change, carrying both SKUs.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("wp_code", params.getObject("wp_code"));
        dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        dataRow.setObject("adj_main_code", params.getObject("main_code"));
        dataRow.setObject("sku_code_old", params.getObject("sku_code_old"));
        dataRow.setObject("sku_code_new", params.getObject("sku_code_new"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void updateBsMoMtrllocByNotControl(List<DataRowImpl> dsNld) {
        // Each changed row gets its new nctl_ld, matched by id, order and old flag.
        for (DataRow dataRow : dsNld) {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            updateBsMoMtrlloc.setObject("nctl_ld", dataRow.getObject("nctl_ld"));
            updateBsMoMtrlloc.setObject("old_nctl_ld", dataRow.getObject("nctl_ld_old"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", dataRow.getObject("mtrlloc_id"));
            updateBsMoMtrlloc.setObject("old_mo_code", dataRow.getObject("mo_code"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
        }
    }

    private void insertMesMoMtrllocAdjSubByNotControl(List<DataRowImpl> dsNld, String orgCode, String adjCode) {
        // seq is read before each insert, so rows number 1, 2, 3 under a new adj_code.
        for (DataRow dataRow : dsNld) {
            DataRow insertAdjSub = DataRowImpl.create();
            insertAdjSub.setObject("org_code", orgCode);
            insertAdjSub.setObject("adj_code", adjCode);
            insertAdjSub.setObject("seq", getAutoSeq(orgCode, adjCode).getObject("seq"));
            insertAdjSub.setObject("wp_code", dataRow.getObject("wp_code"));
            insertAdjSub.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
            insertAdjSub.setObject("nctl_ld_old", dataRow.getObject("nctl_ld_old"));
            insertAdjSub.setObject("nctl_ld_new", dataRow.getObject("nctl_ld"));
            masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertAdjSub);
        }
    }

    private DataRow getAutoSeq(String orgCode, String adjCode) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setString("org_code", orgCode);
        dtParam.setString("adj_code", adjCode);
        // max(seq) + 1 of the adjustment, or 1 when it has no sub rows.
        String sql = "select case when max(seq)+ 1 is null then 1 else max(seq)+ 1 end seq\n" +
                "from mes_mo_mtrlloc_adj_sub\n" +
                "where org_code = :org_code and adj_code = :adj_code";
        return masterDaoHelper.selectOne(sql, dtParam);
    }

    private void insertMesMoMtrllocAdjByNotControl(DataRow params, String adjCode) {
        // Header row for nctl_ld changes; step and material go on the sub rows instead.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void insertMesMoMtrllocAdjByAutoMaterial(DataRow params, String adjCode) {
        // Header row for auto flag changes.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void insertMesMoMtrllocAdjSubByAutoMaterial(List<DataRowImpl> dsNld, String orgCode, String adjCode) {
        // Each changed row becomes one adj_sub row; the same row then gets old and new flags and
        // goes into adj_sub_mas, so the adj_sub row lacks the flags.
        for (DataRow dataRow : dsNld) {
            DataRow insertAdjSub = DataRowImpl.create();
            insertAdjSub.setObject("org_code", orgCode);
            insertAdjSub.setObject("adj_code", adjCode);
            insertAdjSub.setObject("seq", getAutoSeq(orgCode, adjCode).getObject("seq"));
            insertAdjSub.setObject("wp_code", dataRow.getObject("wp_code"));
            insertAdjSub.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
            masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertAdjSub);
            insertAdjSub.setObject("auto_ld_old", dataRow.getObject("auto_ld_old"));
            insertAdjSub.setObject("auto_ld_new", dataRow.getObject("auto_ld"));
            insertAdjSub.setObject("auto_mp_old", dataRow.getObject("auto_mp_old"));
            insertAdjSub.setObject("auto_mp_new", dataRow.getObject("auto_mp"));
            masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub_mas", insertAdjSub);
        }
    }

    private void updateBsMoMtrllocByAutoMaterial(List<DataRowImpl> dsNld) {
        // Flags are written to bs_mo_mtrlloc_mas only.
        for (DataRow dataRow : dsNld) {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            updateBsMoMtrlloc.setObject("auto_mp", dataRow.getObject("auto_mp"));
            updateBsMoMtrlloc.setObject("auto_ld", dataRow.getObject("auto_ld"));
            updateBsMoMtrlloc.setObject("old_auto_mp", dataRow.getObject("auto_mp_old"));
            updateBsMoMtrlloc.setObject("old_auto_ld", dataRow.getObject("auto_ld_old"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", dataRow.getObject("mtrlloc_id"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc_mas", updateBsMoMtrlloc);
        }
    }

    private void bsMoByMoMpStat(DataRow params, int adjType) {
        // Types 4, 5, 6 and 18 queue a bs_queue row.
        if (adjType == 4 || adjType == 5 || adjType == 6 || adjType == 18) {
            insertBsQueue(params);
        }
        // Types 4, 6, 10 and 15 refresh every step in wp_code_list.
        if (adjType == 4 || adjType == 6 || adjType == 10 || adjType == 15) {
            List wpCodeList = params.getObject("wp_code_list", List.class);
            for (Object wpCode : wpCodeList) {
                // params wp_code is overwritten per step and holds the last one afterwards.
                params.setObject("wp_code", wpCode);
                updateBsMoProg(params);
            }
        }
        // Types 5, 12 and 18 refresh only the step already in wp_code.
        if (adjType == 12 || adjType == 5 || adjType == 18) {
            updateBsMoProg(params);
        }
    }

    private void updateBsMoProg(DataRow params) {
        // Open progress rows (tf_date null) of the step, with progress and order states 1, 2, 3 or
        // 5.
        String sql = "select b.wu_code,b.seq,b.wp_ld_stat\n" +
                "from bs_mo_tpwp a \n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and b.tf_date is null\n" +
                "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where a.wp_code=:wp_code \n" +
                "  and a.org_code=:org_code and a.mo_code=:mo_code  and b.wp_stat in (1,2,3,5) and c.mo_stat in (1,2,3,5)";
        DataTable dsWpLd = masterDaoHelper.select(sql, params);
        if (dsWpLd.isNotEmpty()) {
            // Controlled locations on the step: materials with mtrl_spcl 1, 4 or 5 and nctl_ld n.
            sql = "select 1 from bs_mo_mtrlloc a \n" +
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code and a.wp_code=:wp_code and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n'";
            Boolean hasData = masterDaoHelper.hasData(sql, params);
            if (hasData) {
                // Counts, per unit, the controlled locations with no matching ld_stat 1 feed
                // record in the last 180 days.
                sql = "select d.wu_code,count(1) cn \n" +
                        "from bs_mo_mtrlloc a \n" +
                        "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                        "  left join bs_mo_tpwp c on a.mo_code=c.mo_code and a.wp_code=c.wp_code  \n" +
                        "  left join bs_mo_sched_wp d on a.mo_code=c.mo_code and c.mo_tpwp_id=d.mo_tpwp_id\n" +
                        "where a.org_code=:aorg_code and a.mo_code=:amo_code and a.wp_code=:awp_code\n" +
                        "  and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n'\n" +
                        "  and not exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.main_code=x.main_code and a.wp_code=x.wp_code \n" +
                        "    and x.ld_stat=1 and x.ld_date between :date1 and :date2 and a.dev_code=x.dev_code  \n" +
                        "  and case when d.wu_code is null or d.wu_code='' then N'-' else d.wu_code end=case when  x.wu_code is null or x.wu_code='' then N'-' else x.wu_code end )\n" +
                        "group by d.wu_code";
                DataRow wuP = DataRowImpl.create();
                wuP.setString("aorg_code", params.getString("org_code"));
                wuP.setString("amo_code", params.getString("mo_code"));
                wuP.setString("awp_code", params.getString("wp_code"));
                wuP.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
                wuP.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                DataTable dsWu = masterDaoHelper.select(sql, wuP);

                // Total controlled locations on the step.
                sql = "select count(1) loc_cn \n" +
                        "from bs_mo_mtrlloc a \n" +
                        "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mtrl_spcl in (1,4,5) \n" +
                        "where a.org_code=:org_code and a.mo_code=:mo_code and a.nctl_ld='n'\n" +
                        "  and a.wp_code=:wp_code";
                DataRow locCnRow = masterDaoHelper.selectOne(sql, params);
                int locCn = locCnRow.getInt("loc_cn");

                // Per progress row: cn 0 gives 1; cn equal to the total gives 0 unless already 0;
                // cn below the total gives 2 unless already 2. Total 5 with cn 5 gives 0, with cn
                // 3 gives 2.
                dsWpLd.forEach(wpLdRow -> {
                    int awpLdStat = -1, cn = 0;
                    DataRow dataRow = dsWu.stream().filter(wuRow -> wuRow.getString("wu_code").equals(wpLdRow.getString("wu_code"))).findFirst().orElse(null);
                    if (dataRow != null) {
                        cn = dataRow.getInt("cn");
                    }
                    if (cn == 0) {
                        awpLdStat = 1;
                    } else if (locCn == cn && wpLdRow.getInt("wp_ld_stat") != 0) {
                        awpLdStat = 0;
                    } else if (locCn > cn && wpLdRow.getInt("wp_ld_stat") != 2) {
                        awpLdStat = 2;
                    }
                    if (awpLdStat != -1) {
                        updateBsMoProgByWpLdStat(params, wpLdRow, awpLdStat);
                    }
                });
            } else {
                // No controlled location: every open row gets 10.
                dsWpLd.forEach(wpLdRow -> updateBsMoProgByWpLdStat(params, wpLdRow, 10));
            }
        }
    }

    private void updateBsMoProgByWpLdStat(DataRow params, DataRowImpl row, int awpLdStat) {
        // Reloads the row by org, order and seq.
        String progSql = "select wp_ld_stat,org_code,mo_code,seq from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and seq=:seq";
        DataRow progP = DataRowImpl.create();
        progP.setString("org_code", params.getString("org_code"));
        progP.setString("mo_code", params.getString("mo_code"));
        progP.setObject("seq", row.getObject("seq"));
        DataRow dsMoProg = masterDaoHelper.selectOne(progSql, progP);
        if (dsMoProg != null) {
            DataRow updateBsMoProg = DataRowImpl.create();
            updateBsMoProg.setObject("wp_ld_stat", awpLdStat);
            updateBsMoProg.setObject("old_wp_ld_stat", dsMoProg.getObject("wp_ld_stat"));
            updateBsMoProg.setObject("old_org_code", dsMoProg.getObject("org_code"));
            updateBsMoProg.setObject("old_mo_code", dsMoProg.getObject("mo_code"));
            updateBsMoProg.setObject("old_seq", dsMoProg.getObject("seq"));
            masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProg);
        }
    }

    private void insertBsQueue(DataRow params) {
        String orgCode = params.getString("org_code");
        // Only mespp0016 1 writes a queue row.
        int mespp0016 = bsPhasePrmService.getInt(orgCode, params.getString("phase_code"), "mespp0016", true);
        if (mespp0016 == 1) {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", orgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            // Transaction code from the BS_TRX_CODE rule.
            String aTrxCode = bsService.createCode(codeParams);

            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("trx_code", aTrxCode);
            dataRow.setObject("trx_seq", 1);
            dataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
            dataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
            dataRow.setObject("trx_type", "MES0002");
            // ref_trx_code links the row to the adjustment; trx_type is MES0002 and opt_src_type
            // 40.
            dataRow.setObject("ref_trx_code", params.getObject("adj_code"));
            dataRow.setObject("opt_src_type", 40);
            dataRow.setObject("mo_code", params.getObject("mo_code"));
            dataRow.setObject("erp_mo", params.getObject("erp_mo"));
            dataRow.setObject("o_inf_type", 1);
            dataRow.setObject("ref_trx_seq", 0);
            dataRow.setObject("merge_qty", BigDecimal.ZERO);
            dataRow.setObject("trx_post", "n");
            dataRow.setObject("post_num", BigDecimal.ZERO);
            dataRow.setObject("is_del", "n");
            // queue_inc comes from the database sequence.
            dataRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            masterDaoHelper.insertTable("bs_queue", dataRow);
        }
    }

    private void insertRepMtrlFeed(DataRow params, DataTable bsMnMtrlMainTable) {
        // Adds the substitute to bs_mn_mtrl unless the main group already holds it.
        final String orgCode = params.getString("org_code");
        final String moCode = params.getString("mo_code");
        final String replMtrlCode = params.getString("repl_mtrl_code");
        List<DataRowImpl> replMnMtrlList = bsMnMtrlMainTable.stream()
                .filter(e -> replMtrlCode.equals(e.get("mtrl_code"))).collect(Collectors.toList());
        if (replMnMtrlList.size() == 0) {
            DataRow p1 = DataRowImpl.create();
            p1.setString("org_code", orgCode);
            p1.setString("mo_code", moCode);
            p1.setString("main_code", params.getString("main_code"));
            DataRow mainMnMtrlDb = getBsMnMtrlMain(p1);

            // mn_code is set on params because getMaxSeqOfBsMnMtrl requires it.
            params.setObject("mn_code", moCode);
            long seq = getMaxSeqOfBsMnMtrl(params);
            DataRow insertRepMtrl = DataRowImpl.create();
            // The main row's columns are copied, then seq, material, quantities, is_main, fl_day
            // and not_merge are set.
            insertRepMtrl.addAll(mainMnMtrlDb);
            insertRepMtrl.setObject("seq", seq);
            insertRepMtrl.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
            insertRepMtrl.setObject("nn_qty", BigDecimal.ZERO);
            insertRepMtrl.setObject("tn_qty", BigDecimal.ZERO);
            insertRepMtrl.setObject("is_main", "n");

            DataRow p = DataRowImpl.create();
            p.setString("org_code", params.getString("org_code"));
            p.setString("mtrl_code", params.getString("repl_mtrl_code"));
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertRepMtrl.setObject("fl_day", flDay);

            DataRow bsMo = getBsMo(orgCode, params.getString("mo_code"));
            DataRow bsNomergeMtrl = checkHelper.checkData("bs_nomerge_mtrl", p, 0L);
            // not_merge y needs both a mo_grp on the order and a bs_nomerge_mtrl entry.
            insertRepMtrl.setObject("not_merge", bsMo.existsAndNotEmpty("mo_grp") && bsNomergeMtrl != null ? "y" : "n");
            masterDaoHelper.insertTable("bs_mn_mtrl", insertRepMtrl);
        }
    }

    private void insertBsMoMtrl(DataRow params, DataTable mainMtrlTable) {
        // Each main location becomes a substitute location on the same step and position, SKU
        // cleared, new id.
        for (DataRow moMtrllocMain : mainMtrlTable.getRows()) {
            DataRow insertMtrllocRow = DataRowImpl.create();
            insertMtrllocRow.addAll(moMtrllocMain);
            insertMtrllocRow.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
            insertMtrllocRow.setObject("main_code", params.getObject("main_code"));
            insertMtrllocRow.setObject("is_main", "n");
            insertMtrllocRow.setObject("sku_code", null);
            insertMtrllocRow.setObject("mtrlloc_id", uuidHelper.next());
            masterDaoHelper.insertTable("bs_mo_mtrlloc", insertMtrllocRow);
            // phase_type 5 also adds a mas row with auto flags n.
            if (5 == params.getInt("phase_type")) {
                insertMtrllocRow.setObject("auto_mp", "n");
                insertMtrllocRow.setObject("auto_ld", "n");
                masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", insertMtrllocRow);
            }
        }
    }

    private void addRepFeedInsertMesMoMtrllocAdj(DataRow params,String adjCode){
        //调整记录表
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("mtrl_code", params.getObject("main_code"));
        dataRow.setObject("repl_mtrl_code", params.getObject("repl_mtrl_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")){
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void mtrlCodeAndMainCodeByIsMain(DataRow params){
        // Moves online batches of a deleted material to a location of the same material under
        // another main code.
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        String mainCode = params.getString("main_code");
        String moCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        // Caches the SKU tag per main code so mesGetCrtSkuTag runs once per code.
        Map<String,Integer> map = new HashMap<>(16);
        boolean isMain = "y".equals(params.getString("is_main"));
        String andSql = "";
        if(!isMain){
            andSql = "and a.mtrl_code =:mtrl_code";
        }
        // Online batches with their stock SKU and the material's is_use_sku.
        String sql = "select a.mtrl_code,a.main_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.is_main,\n" +
                "a.sku_code,a.wp_code,a.is_cmp_sku,a.wu_code,a.mn_inc,a.lpn_id,a.lpn,a.lpn_mp_stat,a.org_code,a.mn_code,\n" +
                " b.sku_code sku_code_1,m.is_use_sku\n" +
                "from bs_mn_lpn a\n" +
                "inner join bs_lpn_stock b on a.lpn_id = b.lpn_id\n" +
                "left join bs_mtrl m on a.org_code = m.org_code and a.mtrl_code = m.mtrl_code\n" +
                "where\n" +
                "  a.org_code =:org_code\n" +
                "  and a.mn_code =:mo_code\n" +
                "  "+ andSql + "\n" +
                "  and a.main_code =:main_code\n" +
                "  and a.lpn_mp_stat = 1";
        DataTable dsLpn =  masterDaoHelper.select(sql,params);
        // No batch, nothing to do.
        if(!dsLpn.isNotEmpty()){
            return;
        }
        // Candidate locations outside the deleted main code: the same material for a substitute
        // delete, or any material of the deleted group for a main delete.
        StringBuilder sqlB = new StringBuilder("select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,main_code,\n" +
                "dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,\n" +
                "track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date \n" +
                "from bs_mo_mtrlloc a where a.org_code =:org_code and a.mo_code =:mo_code and a.main_code <> :main_code\n");
        if(!isMain){
                sqlB.append("and a.mtrl_code =:mtrl_code\n");
        }else{
            sqlB.append("and exists(select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mo_code=:mo_code and x.main_code=:main_code and a.mtrl_code=x.mtrl_code)\n");
        }
        // bsp0001 0 also requires a bs_mn_mtrl row of the pair with tn_qty above 0.
        int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        if(0 == bs0001){
            sqlB.append("and exists(select 1 from bs_mn_mtrl x where x.org_code=a.org_code and x.mn_code=a.mo_code and x.main_code=a.main_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0)\n");
        }
        DataTable dsMtrlLoc =  masterDaoHelper.select(sqlB.toString(),params);
        DataTable dsAllWu = new DataTable();
        if(dsMtrlLoc.isNotEmpty()){
             sql = "select distinct a.wp_code, b.wu_code\n" +
                    "from bs_mo_tpwp a\n" +
                    "left join bs_mo_sched_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                    "where\n" +
                    "  a.org_code =:org_code\n" +
                    "  and a.mo_code =:mo_code\n" +
                    "  and a.wp_code in (:wp_code_list)\n" +
                    "  and case when b.is_cancel is null then N'n' else b.is_cancel end ='n'";
            DataRow tpwpParam = DataRowImpl.create();
            tpwpParam.setString("org_code", orgCode);
            tpwpParam.setString("mo_code", moCode);
            // Distinct steps for the unit lookup.
            List<String> wpCodeList = dsMtrlLoc.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new)).stream().map(x -> x.getString("wp_code")).collect(Collectors.toList());
            tpwpParam.setObject("wp_code_list", wpCodeList);
            dsAllWu = masterDaoHelper.select(sql,tpwpParam);
        }
        for (DataRow dslpnRow : dsLpn.getRows()) {
            // Locations of the batch's own material; none, or no units at all, sets the batch to
            // state 4.
            List<DataRowImpl> dsToMain = dsMtrlLoc.stream().filter(x -> StringUtils.equals(x.getString("mtrl_code"), dslpnRow.getString("mtrl_code"))).collect(Collectors.toList());
            // 当前替代料不在主项，直接按原来的更新操作
            if (dsToMain.isEmpty() || !dsAllWu.isNotEmpty()) {
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
            DataRow tpwpParam = DataRowImpl.create();
            tpwpParam.setString("org_code", orgCode);
            tpwpParam.setString("mo_code", moCode);
            List<String> wpCodeList = dsToMain.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new)).stream().map(x -> x.getString("wp_code")).collect(Collectors.toList());
            // Units of those steps; none means state 4.
            List<DataRowImpl> dsWu = dsAllWu.stream().filter(row -> wpCodeList.contains(row.getString("wp_code"))).collect(Collectors.toList());
            if (dsWu.isEmpty()) {//主项下工位为空，直接按原来的更新操作
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
            // Non-SKU material: the location on the first unit's step is taken.
            if("n".equals(dslpnRow.getString("is_use_sku"))){
                DataRow dsWuRow = dsWu.get(0);
                DataRowImpl dsSubToMain = dsToMain.stream().filter(x -> StringUtils.equals(x.getString("wp_code"), dsWuRow.getString("wp_code"))).findFirst().orElse(null);
                updateBsMnLpnBySubToMain(dslpnRow, dsSubToMain, params, dsWuRow);
                continue;
            }
            List<String> dsWuWpCode = dsWu.stream().map(x -> x.getString("wp_code")).collect(Collectors.toList());
            List<DataRowImpl> dsToMainCollect = dsToMain.stream().filter(x -> dsWuWpCode.contains(x.getString("wp_code"))).collect(Collectors.toList());
            if (dsToMainCollect.isEmpty()) {// 主项都没有对应工位，不更新，直接按原来的更新操作
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
            DataTable dsSku = new DataTable();
            for (DataRow row : dsToMainCollect) {
                int tag = 0;
                String akey = row.getString("main_code");
                if(map.containsKey(akey)){
                    tag = map.get(akey);
                }else{
                    DataRow pTag = DataRowImpl.create();
                    pTag.setObject("org_code",orgCode);
                    pTag.setObject("mo_code",moCode);
                    pTag.setObject("mtrl_code",row.getObject("mtrl_code"));
                    pTag.setObject("main_code",akey);
                    DataRow row6 = mesUpperFeedCommonService.mesGetCrtSkuTag(pTag);
                    tag = row6.getInt("tag");
                    map.put(akey,tag);
                }
                // Tag 1 compares SKUs before re-pointing; any other tag takes the first location.
                if(tag == 1){
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("aorg_code", orgCode);
                    dataRow.setString("amtrl_code", dslpnRow.getString("mtrl_code"));
                    dataRow.setString("ato_sku_code", row.getString("sku_code"));
                    dataRow.setString("afm_sku_code", dslpnRow.getString("sku_code_1"));
                    // 判断替代sku是否符合主项sku
                    dsSku = bsService.bsGetDiffSkuValue(dataRow);
                    if (dsSku.isEmpty()) {
                        String awpCode = row.getString("wp_code");
                        DataRowImpl dsSkuDataRow = dsWu.stream().filter(dsWuRow -> StringUtils.equals(dsWuRow.getString("wp_code"), row.getString("wp_code"))).findFirst().orElse(null);
                        String awuCode = dsSkuDataRow != null ? dsSkuDataRow.getString("wu_code") : "";
                        DataRow dsWuRow = DataRowImpl.create();
                        dsWuRow.setString("wp_code",awpCode);
                        dsWuRow.setString("wu_code",awuCode);
                        updateBsMnLpnBySubToMain(dslpnRow, row, params, dsWuRow);
                        break;
                    }
                }else{
                    String awpCode = row.getString("wp_code");
                    DataRowImpl dsSkuDataRow = dsWu.stream().filter(dsWuRow -> StringUtils.equals(dsWuRow.getString("wp_code"), row.getString("wp_code"))).findFirst().orElse(null);
                    String awuCode = dsSkuDataRow != null ? dsSkuDataRow.getString("wu_code") : "";
                    DataRow dsWuRow = DataRowImpl.create();
                    dsWuRow.setString("wp_code",awpCode);
                    dsWuRow.setString("wu_code",awuCode);
                    updateBsMnLpnBySubToMain(dslpnRow, row, params, dsWuRow);
                    break;
                }
            }
            // All compared locations differed: state 4.
            if (dsSku.isNotEmpty()) { //遍历后sku都不符合，主项都没有对应工位，不更新，直接按原来的更新操作
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
        }
    }

    private void updateBsMnLpnBySubToMain(DataRow row, DataRow dsSubToMain, DataRow params, DataRow dsWuRow) {
        // Re-points the batch to the location and logs it under params org and order.
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("main_code", dsSubToMain.getObject("main_code"));
        updateBsMnLpn.setObject("dev_code", dsSubToMain.getObject("dev_code"));
        updateBsMnLpn.setObject("sub_code", dsSubToMain.getObject("sub_code"));
        updateBsMnLpn.setObject("pos_code", dsSubToMain.getObject("pos_code"));
        updateBsMnLpn.setObject("pos_type", dsSubToMain.getObject("pos_type"));
        updateBsMnLpn.setObject("dosage", dsSubToMain.getObject("dosage"));
        updateBsMnLpn.setObject("is_main", dsSubToMain.getObject("is_main"));
        String skuCode1 = row.getString("sku_code_1");
        String isSkuCmp = "n";
        // y only when a stock SKU is present and equals the location SKU.
        if (row.existsAndNotEmpty("sku_code_1") && skuCode1.equals(dsSubToMain.getString("sku_code"))) {
            isSkuCmp = "y";
        }
        updateBsMnLpn.setObject("is_cmp_sku", isSkuCmp);
        updateBsMnLpn.setObject("sku_code", dsSubToMain.getObject("sku_code"));
        updateBsMnLpn.setObject("wp_code", dsWuRow.getObject("wp_code"));
        updateBsMnLpn.setObject("wu_code", dsWuRow.getObject("wu_code"));
        updateBsMnLpn.setObject("old_main_code", row.getObject("main_code"));
        updateBsMnLpn.setObject("old_dev_code", row.getObject("dev_code"));
        updateBsMnLpn.setObject("old_sub_code", row.getObject("sub_code"));
        updateBsMnLpn.setObject("old_pos_code", row.getObject("pos_code"));
        updateBsMnLpn.setObject("old_pos_type", row.getObject("pos_type"));
        updateBsMnLpn.setObject("old_dosage", row.getObject("dosage"));
        updateBsMnLpn.setObject("old_is_main", row.getObject("is_main"));
        updateBsMnLpn.setObject("old_sku_code", row.getObject("sku_code"));
        updateBsMnLpn.setObject("old_wp_code", row.getObject("wp_code"));
        updateBsMnLpn.setObject("old_is_cmp_sku", row.getObject("is_cmp_sku"));
        updateBsMnLpn.setObject("old_wu_code", row.getObject("wu_code"));
        updateBsMnLpn.setObject("old_mn_inc", row.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
        bsLogDto.getBody().setObject("lpn_id", row.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", row.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getString("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        otherBsLogRow.addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 更新BsMnMtrl的主阶物料（并更新主阶对应mn的ops）
     */
    private void updateBsMnMtrlByDelMtrl(DataRow params, DataRow bsMo) {
        // Sets the main group's quantities on the order and, for a complex order, on each child.
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        BigDecimal smtTjQty = params.getNumeric("smt_tj_qty");
        DataRow bsMtrl = getBsMtrl(orgCode, mtrlCode);
        //主阶
        DataRow updateRet = updataMoBsMnMtrlAndOpts(params, bsMo, bsMtrl, smtTjQty);
        List<DataRow> mainUpdateMnMtrlList = updateRet.getObject("update_mn_mtrl_list", List.class);
        params.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        //子阶
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        params.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        if ("y".equals(bsMo.getString("is_complex_mo"))) {
            // 获取子阶MO
            String sql = "select org_code,mo_code,phase_code,wplan_code,erp_mo,mo_type,prod_code,cust_code,p_qty,is_outs,sup_code,\n" +
                    "bom_ver,pt_code,cal_res_type,tp_code,mo_stat,mo_mp_stat,pm_dpart,mtrl_mp_stat,prod_sku_code,prod_lotno,mtrl_lotno,rcv_stat\n" +
                    "from bs_mo a\n" +
                    "where a.org_code=:org_code \n" +
                    "and a.complex_mo_code=:mo_code ";
            // Child orders of the complex order.
            DataTable subMoTable = masterDaoHelper.select(sql, params);
            List<String> moCodeList = subMoTable.stream().map(e -> e.getString("mo_code")).collect(Collectors.toList());
            // No children: the map stays empty.
            if (moCodeList.size() == 0) {
                return;
            }
            // 获取子阶MN BOM
            // mes替换物料取tn_qty和dosage.
            sql = "select a.org_code,a.mn_code,a.tn_qty,a.dosage,b.p_qty\n" +
                    "from bs_mn_mtrl a\n" +
                    "inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code \n" +
                    "where a.org_code=:org_code \n" +
                    "and a.mn_code in (:mn_code_list) \n" +
                    "and a.main_code=:main_code and is_main='y' ";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mn_code_list", moCodeList);
            p.setObject("main_code", params.getObject("main_code"));
            DataTable subMainMnMtrlTable = masterDaoHelper.select(sql, p);
            // Total tn_qty of the children's main rows.
            BigDecimal totalSubQty = subMainMnMtrlTable.stream().map(e -> e.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sum = BigDecimal.ZERO;
            for(int i = 0; i < subMainMnMtrlTable.size(); i++) {
                DataRow subMnMtrlRow = subMainMnMtrlTable.get(i);
                Optional<DataRowImpl> subMoOpt = subMoTable.stream().filter(e -> subMnMtrlRow.getString("org_code").equals(e.getString("org_code")) &&
                        subMnMtrlRow.getString("mn_code").equals(e.getString("mo_code"))).findFirst();
                // A child row without its order raises the checkHelper undefined message.
                if (!subMoOpt.isPresent()) {
                    DataRow tempRow = DataRowImpl.create();
                    tempRow.setString("org_code", subMnMtrlRow.getString("org_code"));
                    tempRow.setString("mo_code", subMnMtrlRow.getString("mn_code"));
                    String msg = checkHelper.getColumnUndefinedMsg(tempRow, "org_code", "mo_code");
                    throw new BusinessException(msg);
                }
                DataRow subMo = subMoOpt.get();
                BigDecimal subTjQty = BigDecimal.ZERO;
                // The last child takes the remainder. 90 over children with tn 20 and 40 gives 30
                // and 60.
                if(i == subMainMnMtrlTable.size() - 1) {
                    // 最后一个子工单
                    subTjQty = NumberUtils.subtract(smtTjQty, sum);
                } else {
                    boolean isIntFlag = CoreUtils.isInteger(String.valueOf(subMnMtrlRow.getObject("tn_qty"))) && CoreUtils.isInteger(String.valueOf(subMnMtrlRow.getObject("dosage"))) && CoreUtils.isInteger(String.valueOf(subMo.getObject("p_qty")));
                    boolean totalSkuQtyIsZero = NumberUtils.equal(totalSubQty, BigDecimal.ZERO);
                    if(totalSkuQtyIsZero) {
                        subTjQty = BigDecimal.ZERO;
                    } else if (isIntFlag) {
                        // subTjQty = smtTjQty × 子阶需求数 ÷ 子阶需求总数（向下取整）
                        subTjQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), smtTjQty), totalSubQty, 0, RoundingMode.DOWN);
                    } else {
                        subTjQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), smtTjQty), totalSubQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                }
                sum = NumberUtils.add(sum, subTjQty);
                // The child's main group is set to its share.
                DataRow subUpdateRet = updataMoBsMnMtrlAndOpts(params, subMo, bsMtrl, subTjQty);
                List<DataRow> subUpdateMnMtrlList = subUpdateRet.getObject("update_mn_mtrl_list", List.class);
                subMoUpMnMtrlMap.put(subMo.getString("mo_code"), subUpdateMnMtrlList);
            }
        }
    }

    /**
     * 替换tn_qty，nn_qty
     */
    private DataRow updataMoBsMnMtrlAndOpts(DataRow params, DataRow bsMo, DataRow bsMtrl, BigDecimal smtTjQty) {
        // Sets every row of the main group on one order.
        String orgCode = params.getString("org_code");
        String moCode = bsMo.getString("mo_code");

        DataRow updateRet = DataRowImpl.create();
        List<DataRow> updateMnMtrlList = new ArrayList<>(16);
        updateRet.setObject("update_mn_mtrl_list", updateMnMtrlList);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("main_code", params.getString("main_code"));
        String sql = "select org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,is_main,main_code\n" +
                " from bs_mn_mtrl where org_code = :org_code and mn_code = :mo_code and main_code = :main_code";
        DataTable dataTable = masterDaoHelper.select(sql, p);

        //把数据更新至bs_mn_mtrl和bs_mn_opts
        dataTable.forEach(dataRow -> {
            DataRow updateBsMnMtrl = DataRowImpl.create();
            // The main row gets the quantity, substitutes 0; both _s fields get it on every row.
            boolean isMain = "y".equals(dataRow.getString("is_main"));
            updateBsMnMtrl.setObject("nn_qty", isMain ? smtTjQty : BigDecimal.ZERO);
            updateBsMnMtrl.setObject("tn_qty", isMain ? smtTjQty : BigDecimal.ZERO);
            updateBsMnMtrl.setObject("nn_qty_s", smtTjQty);
            updateBsMnMtrl.setObject("tn_qty_s", smtTjQty);
            updateBsMnMtrl.setObject("old_nn_qty", dataRow.getObject("nn_qty"));
            updateBsMnMtrl.setObject("old_tn_qty", dataRow.getObject("tn_qty"));
            updateBsMnMtrl.setObject("old_nn_qty_s", dataRow.getObject("nn_qty_s"));
            updateBsMnMtrl.setObject("old_tn_qty_s", dataRow.getObject("tn_qty_s"));
            updateBsMnMtrl.setObject("old_org_code", dataRow.getObject("org_code"));
            updateBsMnMtrl.setObject("old_mn_code", dataRow.getObject("mn_code"));
            updateBsMnMtrl.setObject("old_seq", dataRow.getObject("seq"));
            masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
            BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, dataRow, new String[]{"mtrl_code", "main_code"});
            // Each update row, with material and main code, is kept for the refresh request.
            updateMnMtrlList.add(updateBsMnMtrl);

            //更新bs_mn_opts
            updateBsMnOpts(dataRow, updateBsMnMtrl, bsMo);
        });
        return updateRet;
    }

    private void updateBsMnOpts(DataRow dataRow, DataRow updateBsMnMtrl, DataRow bsMo) {
        // Opts lines of the row's seq, re-split like updateMnOptsOfSingleMnMtrl.
        String sqlOpts = "select global_id,org_code,mn_code,seq,sub_seq,mtrl_code,lotno,sku_code,sku_grp_code,sup_code,sku_mn_qty,\n" +
                "audit_uncmp_qty,audit_cmp_qty,remark,created_by,created_date,updated_by,updated_date \n" +
                "from bs_mn_opts where org_code = :org_code and mn_code = :mn_code and seq = :seq";
        DataRow optsParams = DataRowImpl.create();
        optsParams.setObject("org_code", dataRow.getObject("org_code"));
        optsParams.setObject("mn_code", dataRow.getObject("mn_code"));
        optsParams.setObject("seq", dataRow.getObject("seq"));
        DataTable select = masterDaoHelper.select(sqlOpts, optsParams);

        //总数
        BigDecimal sumSkuMnQty = select.stream().map(row -> {
            return row.getNumeric("sku_mn_qty");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);

        // q is the row's new tn_qty.
        BigDecimal q = updateBsMnMtrl.getNumeric("tn_qty");
        BigDecimal lastMnQty = BigDecimal.ZERO;

        //按原始比例更新更新bs_mn_opts的qty
        for (int i = 0; i < select.size(); i++) {
            DataRow mnOptsRow = select.get(i);
            //剩余数量循环相减，小数点，最后一条数重新计算
            BigDecimal skuMnQty = BigDecimal.ZERO;
            // The last line takes q minus the sum so far.
            if (i == select.size() - 1) {
                skuMnQty = NumberUtils.subtract(q, lastMnQty);
            } else {
                //判断是整数
                boolean isIntFlag = CoreUtils.isInteger(String.valueOf(updateBsMnMtrl.getObject("tn_qty")))
                        && CoreUtils.isInteger(String.valueOf(dataRow.getObject("dosage")))
                        && CoreUtils.isInteger(String.valueOf(bsMo.getObject("p_qty")));
                // sku_mn_qty总数为0
                boolean totalSkuQtyIsZero = NumberUtils.equal(sumSkuMnQty, BigDecimal.ZERO);
                if (totalSkuQtyIsZero) {
                    skuMnQty = BigDecimal.ZERO;
                } else if (isIntFlag) {
                    //整数，则去整数
                    //更新后的sku_mn_qty=(当前sku_mn_qty * q)/sumSkuMnQty
                    skuMnQty = NumberUtils.divide(NumberUtils.multiply(mnOptsRow.getNumeric("sku_mn_qty"), q), sumSkuMnQty, 0, RoundingMode.DOWN);
                } else {
                    //更新后的sku_mn_qty=(当前sku_mn_qty * q)/sumSkuMnQty
                    skuMnQty = NumberUtils.divide(NumberUtils.multiply(mnOptsRow.getNumeric("sku_mn_qty"), q), sumSkuMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                }
            }
            lastMnQty = NumberUtils.add(lastMnQty, skuMnQty);
            // 更新bs_mn_opts的sku_mn_qty
            DataRow dsMnOpts = DataRowImpl.create();
            dsMnOpts.setObject("sku_mn_qty", skuMnQty);
            BsUtils.setOldColumnCodeAndValueFromRow(dsMnOpts, mnOptsRow, new String[]{"sku_mn_qty", "org_code", "mn_code", "seq", "sub_seq"});
            masterDaoHelper.updateTable("bs_mn_opts", dsMnOpts);
        }
    }

    /**
     * 备份bs_mo_mtrlloc
     */
    private void insertBsMoMtrllocBak(DataRow params, String adjCode) {
        // Copies every location of the order, tagged with adj_code.
        String sql = "select mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,main_code,dosage,\n" +
                "point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,track_num,is_mixed,\n" +
                "locgrp_flag,prod_dosage,remark \n" +
                "from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        dataTable.forEach(row -> {
            row.setString("adj_code", adjCode);
            masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", row);
        });
    }

    /**
     * lpn_mp_stat为2的LPN下线
     */
    private void lpnOffline(DataRow params) {
        // Sets the shared filter to 2 for the query below.
        params.setObject("lpn_mp_stat", 2);
        // 查询数据sql
        DataTable dataTable = getLpnAndMtrl(params);
        // 遍历完成 LPN 下线
        dataTable.forEach(b -> {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", b.getObject("org_code"));
            lpnRow.setObject("alpn_id", b.getObject("lpn_id"));
            // Each offline call carries event EVT_MES00009.
            lpnRow.setObject("evt_code", "EVT_MES00009");
            DataRow result = DataRowImpl.create();
            // LPN 下线检查与保存
            mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            mesLpnOfflineService.saveLpnOffline(lpnRow, result);
        });
    }

    /**
     * 权限校验
     */
    private void authorConfirm(String orgCode, StringBuilder message, DataRow result, DataRow params) {
        //有确认权限或已传确认人则confirm为y
        boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);

        // confirm is y with the confirm right or a given user_code, else n; the message is always
        // set.
        if (authorBool) {
            result.setString("message", message.toString());
            result.setString("confirm", "y");
        } else {
            if (params.existsAndNotEmpty("user_code")) {
                result.setString("message", message.toString());
                result.setString("confirm", "y");
            } else {
                result.setString("message", message.toString());
                result.setString("confirm", "n");
            }
        }
    }

    /**
     * 查询 bs_mn_lpn
     */
    private DataTable getLpnAndMtrl(DataRow params) {
        String andSql = "";
        // n adds the mtrl_code filter; any other value covers the whole main group.
        if ("n".equals(params.getString("is_main"))) {
            andSql = "and mtrl_code =:mtrl_code";
        }
        String mnLpnSql = "select lpn_mp_stat,mn_inc,org_code,lpn_id,lpn,mtrl_code,mn_code from bs_mn_lpn\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and mn_code = :mo_code\n" +
                "  and main_code = :main_code\n" +
                "  " + andSql + "\n" +
                "  and lpn_mp_stat = :lpn_mp_stat";
        DataTable dataTable = masterDaoHelper.select(mnLpnSql, params);
        return dataTable;
    }

    /**
     * 查询 bs_mo_mtrlloc
     */
    private DataTable getMoMtrlloc(DataRow params) {
        String andSql = "";
        // Same is_main rule as getLpnAndMtrl.
        if ("n".equals(params.getString("is_main"))) {
            andSql = "and mtrl_code =:mtrl_code";
        }
        String mnLpnSql = "select mtrlloc_id from bs_mo_mtrlloc\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and mo_code = :mo_code\n" +
                "  and main_code = :main_code\n" +
                "  " + andSql + "";
        DataTable dataTable = masterDaoHelper.select(mnLpnSql, params);
        return dataTable;
    }

    private void updateBsMnLpn(DataRow mnLpnRow) {
        // Sets lpn_mp_stat 4, matched by mn_inc and the old state.
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("lpn_mp_stat", 4);
        updateBsMnLpn.setObject("old_lpn_mp_stat", mnLpnRow.getObject("lpn_mp_stat"));
        updateBsMnLpn.setObject("old_mn_inc", mnLpnRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        // 更新记录
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", mnLpnRow.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
        bsLogDto.getBody().setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", mnLpnRow.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", mnLpnRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", mnLpnRow.getObject("mn_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        // The log row holds only the old and new state.
        otherBsLogRow.setObject("lpn_mp_stat", 4);
        otherBsLogRow.setObject("old_lpn_mp_stat", mnLpnRow.getObject("lpn_mp_stat"));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 主物料调整记录 : adj_is_main = 'y'
     */
    private void addMainInsertMesMoMtrllocAdj(DataRow params, String adjCode) {
        // Header row for a main add, with is_main y.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        dataRow.setObject("wp_code", params.getObject("wp_code"));
        dataRow.setObject("dosage", params.getObject("dosage"));
        dataRow.setObject("adj_is_main", "y");
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        dataRow.setObject("adj_user_qty", params.getObject("adj_user_qty"));
        dataRow.setObject("remark", params.getObject("mes_recom_user_qty"));
        //确认人
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);

        DataRow bsMo = getBsMo(params.getString("org_code"), params.getString("mo_code"));
        // 如果是总工单，获取该总工单下子工单
        boolean complexMo = "y".equals(bsMo.getString("is_complex_mo"));
        if (complexMo) {
            // Children whose is_complex_mo is not y.
            String dsMoSql = "select org_code,mo_code from bs_mo where org_code=:org_code and complex_mo_code=:mo_code and is_complex_mo<>'y'";
            DataTable dsMoS = masterDaoHelper.select(dsMoSql, params);
            dsMoS.forEach(moRow -> {
                // Each child's existing header rows with dosage above 0 are copied to adj_sub
                // under their own adj_code with the added material.
                String sql = "select org_code,adj_code,dosage,adj_user_qty,mo_code from mes_mo_mtrlloc_adj where org_code =:org_code and mo_code =:mo_code and dosage > 0";
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", moRow.getString("org_code"));
                p.setObject("mo_code", moRow.getString("mo_code"));
                DataTable mtrllocAdj = masterDaoHelper.select(sql, p);
                mtrllocAdj.forEach(row -> {
                    DataRow insertAdjSub = DataRowImpl.create();
                    insertAdjSub.setObject("org_code", row.getObject("org_code"));
                    insertAdjSub.setObject("adj_code", row.getObject("adj_code"));
                    insertAdjSub.setObject("mtrl_code", params.getObject("mtrl_code"));
                    insertAdjSub.setObject("dosage", row.getObject("dosage"));
                    insertAdjSub.setObject("adj_user_qty", row.getObject("adj_user_qty"));
                    insertAdjSub.setObject("mo_code", row.getObject("mo_code"));
                    masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertAdjSub);
                });
            });
        }

    }

    private void delMtrlInsertMesMoMtrllocAdj(DataRow params, String adjCode) {
        // Header row for a delete; adj_user_qty is smt_tj_qty.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        dataRow.setObject("adj_is_main", params.getObject("is_main"));
        dataRow.setObject("adj_main_code", params.getObject("main_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        dataRow.setObject("adj_user_qty", params.getObject("smt_tj_qty"));
        dataRow.setObject("remark", params.getObject("smt_recom_tj_qty"));
        //确认人
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getObject("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    /**
     * Order row via checkHelper.checkData at level 1L.
     */
    private DataRow getBsMo(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        return checkHelper.checkData("bs_mo", p, 1L);
    }

    /**
     * Material master via checkHelper.checkData at level 1L.
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 1L);
    }
}
