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

/**
 * Handles three mtrlloc adjustments of a mo: delete a material (adj_type 4), add a main material
 * (5) and add a replacement feed (6). Each save method re-runs its check, takes a new adjustment
 * code from rule MES_ADJ_CODE, records the adjustment and backs up bs_mo_mtrlloc before changing
 * anything else, all in one master transaction.
 */
public class MesMoMtrllocAdjService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MesSmartTranService mesSmartTranService;

    @Autowired
    private BsService bsService;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    @Autowired
    protected MesUpperFeedCommonService mesUpperFeedCommonService;

    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;

    /**
     * 删除主料校验
     * @param params
     * @param result
     */
    public void checkDeleteMtrl(DataRow params,DataRow result){

        // These keys are only checked for presence here. params is passed on whole to
        // getLpnAndMtrl and authorConfirm.
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        checkHelper.checkParamsAndGetValue(params, "prod_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);


        String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtrlCode = (String) checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String phaseCode = (String) checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
        String isMain = (String) checkHelper.checkParamsAndGetValue(params, "is_main", 3L, String.class);

        // Limits getLpnAndMtrl to lpn rows in state 2. This writes into the caller's params.
        params.setObject("lpn_mp_stat",2);

        DataTable dataTable=getLpnAndMtrl(params);
        StringBuilder message = new StringBuilder();
        int mesp0009 = bsPhasePrmService.getInt(params.getString("org_code"), phaseCode, "mesp0009", true);
        //mesp0009: 1 需确认, 2 不允许
        boolean notAllow = 2 == (mesp0009);
        if (dataTable.isNotEmpty()){
            BusinessAssertion.isFalse(notAllow,messageHelper.getAsFormat("mes.msg.0760",new Object[]{mtrlCode}));
        }


        if (1 == (mesp0009) && dataTable.isNotEmpty()) {
            message.append(messageHelper.getAsFormat("mes.msg.0761",new Object[]{mtrlCode}));
        }

        // Always asks the operator to confirm, using the label of adj_type 4.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",new Object[]{columnMapHelper.getColumnValueName("adj_type", 4)}));

        // A main material gets an extra warning line.
        if ("y".equals(isMain)) {
            message.append(messageHelper.getAsFormat("mes.msg.0762",new Object[0]));

        }

        authorConfirm(orgCode,message,result,params);
    }

    /**
     * 删除主料保存
     * @param params
     */
    @MasterTransactional
    public void deleteMtrlSave(DataRow params){

        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code","adj_type","prod_code","phase_code","mtrl_code","main_code","is_main","smt_tj_qty","phase_type"},3L);

        // Re-runs the delete check so the save obeys the same rules, such as mesp0009 = 2. The
        // confirmation result is thrown away. The check sets lpn_mp_stat to 2 in params, which is
        // replaced below.
        this.checkDeleteMtrl(params, DataRowImpl.create());

        String isMain=params.getString("is_main");
        boolean isMainBool="y".equals(isMain);


        // The code is created before any write, so the adjustment record and the backup share it.
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(adjCodeParams);
        delMtrlInsertMesMoMtrllocAdj(params, adjCode);

        // Later steps read adj_code from params.
        params.setObject("adj_code", adjCode);
        insertBsMoMtrllocBak(params, adjCode);

        //2.bs_lpn解绑
        lpnOffline(params);

        mtrlCodeAndMainCodeByIsMain(params);

        // After lpnOffline the lpn rows are read again with state 1, and each one's feeding status
        // is updated. This step must follow the unbinding.
        params.setObject("lpn_mp_stat",1);

        //解绑之后，更新批次的上料状态
        DataTable mpTable=getLpnAndMtrl(params);
        mpTable.forEach(this::updateBsMnLpn);

        // Only deleting a main material updates bs_mn_mtrl and refreshes the bs queue.
        if (isMainBool) {

            DataRow bsMo = this.getBsMo(params.getString("org_code"), params.getString("mo_code"));

            //3.bs_mn_mtrl 更新
            updateBsMnMtrlByDelMtrl(params, bsMo);

            //调用bs刷新消息队列
            invokeBsRefreshQueue(params, bsMo);


        }

        //4 bs_mo_mtrlloc删除
        DataTable moMtrllocTable = getMoMtrlloc(params);
        if(moMtrllocTable.isNotEmpty()){
            for(DataRow moMtrlloc : moMtrllocTable.getRows()){
                DataRow deleteMoMtrlloc = DataRowImpl.create();
                // Rows are deleted by their mtrlloc_id, passed under the key old_mtrlloc_id.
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
        DataTable wpCodeTable = (DataTable) params.getObject("wp_code_table", DataTable.class);
        // Grouping leaves each wp_code once. The order of the list is not defined.
        Map<String, List<DataRowImpl>>  collect = wpCodeTable.stream().collect(Collectors.groupingBy(a-> a.getString("wp_code")));
        List<String> wpCodeList = new ArrayList<>(collect.keySet());
        params.setObject("wp_code_list", wpCodeList);
        // 4 matches the adj_type of a delete.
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
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        // Rows are sorted by wp_code.
        String sql = "select a.global_id,a.wp_code,b.wp_name,a.dosage,a.sku_code,c.sku_name\n" +
                "from bs_mo_mtrlloc a \n" +
                "  left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n" +
                "  left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code and a.mtrl_code = c.mtrl_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code\n" +
                "and a.mtrl_code=:mtrl_code \n" +
                "and a.main_code=:main_code\n" +
                "order by a.wp_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    public DataRow getSmtTjQty(DataRow params, DataRow result) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        StringBuilder txt  = new StringBuilder();
        // With no rows the result stays an empty txt and a zero smt_tj_qty.
        result.setString("txt","");
        result.setNumeric("smt_tj_qty", BigDecimal.ZERO);

        // Only wp codes present in both the progress totals and bs_mo_mtrlloc are returned. Dosage
        // is summed per wp before the join so one wp yields one row.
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
        for (DataRow dsTb : dataTable.getRows()) {
            String wpCode = dsTb.getString("wp_code");
            BigDecimal wpTqty = dsTb.getNumeric("wp_tqty");
            BigDecimal dosage = dsTb.getNumeric("dosage");
            BigDecimal smtTjQty = dsTb.getNumeric("smt_tj_qty");
            // smt_tj_qty is a window total repeated on every row, so taking the last row's value
            // is correct. Example: wp A qty 10 dosage 2 and wp B qty 5 dosage 3 give 35.
            result.setNumeric("smt_tj_qty", smtTjQty);
            txt.append(messageHelper.getAsFormat("mes.msg.0797",new Object[]{wpTqty,wpCode,dosage}));
        }
        if (txt.length() > 0){
            // Cuts at the last "+", so each mes.msg.0797 text must contain a "+". If none does,
            // lastIndexOf gives -1 and substring throws.
            String substring = txt.substring(0, txt.lastIndexOf("+"));
            substring += "="+result.getString("smt_tj_qty")+"";
            // Keeps the text at most 250 characters.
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

        String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        String moCode = (String) checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        String mtrlCode = (String) checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);

        String wpCode = (String) checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        // adj_type is only checked for presence.
        Integer adjType = (Integer) checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        // Any existing main row for this material at this wp fails the add.
        String sql="select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n" +
                "where org_code =:org_code and mo_code =:mo_code \n" +
                "and mtrl_code =:mtrl_code and wp_code=:wp_code and is_main ='y'";
        Boolean hasData = masterDaoHelper.hasData(sql, params);

        BusinessAssertion.isFalse(hasData,messageHelper.getAsFormat("mes.msg.0763",new Object[]{mtrlCode,wpCode,moCode}));


        StringBuilder message = new StringBuilder();

        // The confirmation uses the label of adj_type 5.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",new Object[]{columnMapHelper.getColumnValueName("adj_type", 5)}));

        authorConfirm(orgCode,message,result,params);
    }

    @MasterTransactional
    public void addMainSave(DataRow params){

        String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        String moCode   = (String)checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        String mtrlCode = (String)checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "phase_type", 3L, Integer.class);

        // Re-runs the add check with a throwaway result so a duplicate main row still fails the
        // save.
        checkAddMain(params,DataRowImpl.create());

        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", orgCode);
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(adjCodeParams);

        addMainInsertMesMoMtrllocAdj(params, adjCode);
        params.setObject("adj_code", adjCode);

        insertBsMoMtrllocBak(params, adjCode);

        DataRow bsMoDb = getBsMo(orgCode, moCode);
        DataRow bsMtrl = getBsMtrl(orgCode, mtrlCode);

        DataRow bomParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bomParam,params,new String[]{"org_code","mtrl_code"});
        bomParam.setString("prod_code", bsMoDb.getString("prod_code"));
        //只有设置bom_ver时，才放到查询参数里去
        if (bsMoDb.existsAndNotEmpty("bom_ver")) {
            bomParam.setString("bom_ver", bsMoDb.getString("bom_ver"));
        }

        //查询对应的主料、替代料
        DataTable bomMtrlDataTable = queryBomMtrlAndReplMtrl(bomParam);
        DataRow extParam = DataRowImpl.create();
        extParam.setObject("bs_mtrl_main_db", bsMtrl);
        extParam.setObject("bom_mtrl_datatable", bomMtrlDataTable);

        // 主工单处理
        dealMainMoBsMnMtrlAndOpts(params, bsMoDb, extParam);

        // 子工单处理
        dealSubMoBsMnMtrlAndOpts(params, bsMoDb, extParam);
        insertBsMoMtrlloc(params, extParam);

        updataMoMpStat(params);
        // 5 matches the adj_type of adding a main material.
        bsMoByMoMpStat(params, 5);
    }

    public DataTable getSubMoAddMnList(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        // dosage and mes_tn_addqty are always returned as 0 here. Sub mos are found through
        // complex_mo_code.
        String sql = "select global_id,org_code,mo_code,erp_mo, p_qty,bom_ver,prod_code,0 dosage, 0 mes_tn_addqty\n"
                + "from bs_mo a\n"
                + "where\n"
                + " a.org_code =:org_code\n"
                + " and a.complex_mo_code =:mo_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    public void checkAddRepFeed(DataRow params,DataRow result){

        String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "repl_mtrl_code", 3L, String.class);



        StringBuilder message = new StringBuilder();

        // The confirmation uses the label of adj_type 6.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",new Object[]{columnMapHelper.getColumnValueName("adj_type", 6)}));

        authorConfirm(orgCode,message,result,params);
    }

    @MasterTransactional
    public void addRepFeedSave(DataRow params){

        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "repl_mtrl_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(params, "phase_type", 3L, Integer.class);

        // Re-runs the check so the save also asks for confirmation under the same rules.
        checkAddRepFeed(params,DataRowImpl.create());

        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(adjCodeParams);

        addRepFeedInsertMesMoMtrllocAdj(params, adjCode);
        params.setObject("adj_code", adjCode);

        insertBsMoMtrllocBak(params, adjCode);

        // The existing main rows of main_code serve as the source for the replacement material
        // rows.
        String sql="select org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,dosage,point_str,pos_type,\n" +
                "fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,track_num,is_mixed,locgrp_flag,\n" +
                "prod_dosage,remark from bs_mo_mtrlloc \n" +
                "where org_code = :org_code and mo_code = :mo_code and main_code =:main_code and is_main='y'";

        DataTable mainMtrlTable = masterDaoHelper.select(sql, params);

        insertBsMoMtrl(params, mainMtrlTable);

        // 查询工单下该主料对应的物料集合
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setString("main_code", params.getString("main_code"));

        DataTable bsMnMtrlMainTable = queryBsMnMtrl(p);
        insertRepMtrlFeed(params, bsMnMtrlMainTable);

        //如果是复合工单，需要把替代料写入其下所有子工单的物料中
        if ("y".equals(params.getString("is_complex_mo"))) {
            DataTable subMoTable = querySubMoOfComplexMo(params);
            for(DataRow subMo:subMoTable.getRows()){
                addReplMtrlToBsMnMtrlOfSubMo(params, subMo, bsMnMtrlMainTable);
            }
        }

        updataMoMpStat(params);

        //按工单待上料事务处理中间表
        DataTable wpCodeTable = (DataTable) params.getObject("wp_code_table", DataTable.class);
        Map<String, List<DataRowImpl>> collect = wpCodeTable.stream().collect(Collectors.groupingBy(a -> a.getString("wp_code")));
        List<String> wpCodeList = new ArrayList<>(collect.keySet());
        params.setObject("wp_code_list", wpCodeList);
        // 6 matches the adj_type of adding a replacement feed.
        bsMoByMoMpStat(params, 6);
    }

    public DataTable queryBsMnMtrl(DataRow params){
        // mn_code is matched against mo_code. Each line ends with a newline so the optional
        // filters can be appended.
        String sql="select global_id,org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,\n" +
                "is_main,main_code,point_str,fl_day,third_rwn,not_merge,audit_uncmp_qty,audit_cmp_qty,sts_trx_data,\n" +
                "remark,created_by,created_date,updated_by,updated_date\n" +
                "from bs_mn_mtrl a\n" +
                "where a.org_code=:org_code and a.mn_code=:mo_code \n";
        StringBuilder strBuil=new StringBuilder(sql);
        // Each filter is added only when its key is present and not empty, so an empty value
        // widens the query.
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
    
    public DataTable querySubMoOfComplexMo(DataRow params) {
        // mo_code here is the complex mo. The query returns the mos that list it as
        // complex_mo_code.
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

        checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"mo_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"main_code",3L,String.class);

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select a.mtrlloc_id,a.mtrl_code,d.mtrl_name,d.mtrl_desc,a.is_main,a.wp_code,b.wp_name,a.dosage,a.sku_code, c.sku_name\n");
        sqlBuilder.append("from bs_mo_mtrlloc a \n");
        sqlBuilder.append("  left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n");
        sqlBuilder.append("  left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code and a.mtrl_code =c.mtrl_code\n");
        sqlBuilder.append("  left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n");
        sqlBuilder.append("where a.org_code=:org_code \n");
        sqlBuilder.append("and a.mo_code=:mo_code \n");
        sqlBuilder.append("and a.main_code=:main_code \n");
        // Sorted by wp_code, then is_main, so the rows of one wp stay together.
        sqlBuilder.append("order by a.wp_code,a.is_main");
        String sql = sqlBuilder.toString();
        return masterDaoHelper.select(sql, params);
    }

}
