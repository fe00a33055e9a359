/*
 * Serves a batch goods-receipt screen that lists receipt notices (wms_store_cfm_hd rows) and their
 * detail lines split into three quality grids, then lets the user split pallets, move LPNs between
 * grids, print labels for new LPNs and post notices. Reads go through the inherited select
 * pipeline, where beforeSelect rewrites two filters into correlated exists subqueries over
 * wms_store_cfm_dt. Edits to grid rows pass through beforeUpdateRow, which loads the stored
 * detail, its notice and all its siblings into a scratch DataRow, checks the change and hands
 * everything to WmsStoreCfmHdService. POST endpoints dispatch on a type code and mostly return
 * params or a result row, and most of them finish by reloading the three grids. disposePartition's
 * response carries print_result, which the type-5 print query later reads back.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsStoreCfmHdService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The registered path is the base for the request mappings below. Header rows come from one
 * wrapped SQL, and the three detail grids are sub-models over the same table that differ only in
 * qlty_stat.
 */
@DataModel("wms/wmsBatchStorageManage")
public class WmsBatchStorageManageModel extends MasterDataModel implements ConfirmOperation {

    /**
     * Read only for the org parameter bsp035, which decides whether the bonded check on detail
     * edits runs.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Carries out the real work for pallet splitting, select-LPN moves, quality options, vessel
     * checks, print-flag updates and detail-row updates; this class validates input and gathers
     * context rows before each call.
     */
    @Autowired
    private WmsStoreCfmHdService wmsStoreCfmHdService;

    /**
     * Supplies the check-then-post pair used both by batch audit and by confirmRow.
     */
    @Autowired
    private WmsScfmCommonService wmsScfmCommonService;

    /**
     * Used in getPrintData to check the label template and build the base of the print result.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /**
     * Used only when checkLpnData gets a type_seq, to apply the LPN rule for detail lines.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Supplies the custom print hook that getPrintData calls last, after the print rows are built.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Order matters only in that each sub-model must be fully configured before it is added. The
     * master and the three grids all read wms_store_cfm_dt or wms_store_cfm_hd keyed by org_code
     * and scfm_code.
     */
    public WmsBatchStorageManageModel() {
        setModelCode("wms_batch_storage");
        setTableName("wms_store_cfm_hd");
        // The join set is wrapped in a subquery that keeps the table's own name as alias, so
        // filters and sort keys can name joined columns such as mtrl_name or is_bonded as if they
        // were header columns. Only notices with scfm_class = 1 and scfm_type other than 2 are
        // ever listed.
        setBaseSelectSql(" select * from (\n" +
                "select wms_store_cfm_hd.*, \n" +
                "wrt.ro_type_name, \n" +
                "bm.mg_type,bm.mtrl_name,bm.mtrl_desc,bm.mtrl_spcl,bm.mtrl_lev,bm.mtrl_ptype,bm.mtype_code,bt.mtype_name, \n" +
                "iu.user_name as scfm_stat_by_name,iu2.user_name as scfm_by_name,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,io.org_name,wrh.rosrc_type,vi_wms_mtrl.is_bonded\n" +
                "from wms_store_cfm_hd \n" +
                "left join wms_ro_hd wrh on wrh.org_code = wms_store_cfm_hd.org_code and \n" +
                "wrh.ro_code = wms_store_cfm_hd.ro_code \n" +
                "left join wms_ro_type wrt on wrt.org_code = wrh.org_code and wrt.ro_type_code = wrh.ro_type_code \n" +
                "left join bs_mtrl bm on bm.org_code = wms_store_cfm_hd.org_code and\n bm.mtrl_code = wms_store_cfm_hd.mtrl_code \n" +
                "left join bs_mtrl_type bt on bm.org_code=bt.org_code and bm.mtype_code=bt.mtype_code \n" +
                "left join ims_user iu on iu.user_code = wms_store_cfm_hd.scfm_stat_by \n" +
                "left join ims_user iu2 on iu2.user_code = wms_store_cfm_hd.scfm_by  \n" +
                "left join vi_created_name on wms_store_cfm_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_store_cfm_hd.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org io on io.org_code = wms_store_cfm_hd.org_code \n" +
                "left join vi_wms_mtrl on wms_store_cfm_hd.org_code = vi_wms_mtrl.org_code and wms_store_cfm_hd.mtrl_code = vi_wms_mtrl.mtrl_code\n" +
                "where wms_store_cfm_hd.scfm_type !=2 and wms_store_cfm_hd.scfm_class = 1) wms_store_cfm_hd ");

        // Adds a relation rule tying the header's org_code to ims_org; the meaning of the 9L flags
        // is fixed in CoreUtils and the rule class.
        this.addVerificationRule(
                new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // Grid for qlty_stat = 2; its :org_code and :scfm_code parameters are bound from the
        // selected header row. The mas join adds heat and cast columns shown in the grid.
        SubDataModel goodWmsStoreCfmDt = new SubDataModel("good_wms_store_cfm_dt");
        goodWmsStoreCfmDt.setBaseSelectSql(" select wms_store_cfm_dt.*,bs.store_name,vi_updated_name.updated_name,\n" +
                " wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,vi_created_name.created_name\n" +
                " from wms_store_cfm_dt\n" +
                " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code\n" +
                " and bs.store_code = wms_store_cfm_dt.store_code\n" +
                " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on wms_store_cfm_dt.created_by=vi_created_name.user_code\n" +
                " left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id\n" +
                " where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 2  ");
        goodWmsStoreCfmDt.setTableName("wms_store_cfm_dt");
        // Each detail grid writes back by lpn alone, so a given LPN is expected to appear only
        // once within the scope the update runs in.
        goodWmsStoreCfmDt.setUpdateWhereColumns(new String[]{"lpn"});
        this.add(goodWmsStoreCfmDt);

        // Grid for qlty_stat = 3, built from the same SQL as the good grid apart from the status
        // filter.
        SubDataModel notGoodWmsStoreCfmDt = new SubDataModel("not_good_wms_store_cfm_dt");
        notGoodWmsStoreCfmDt.setBaseSelectSql(" select wms_store_cfm_dt.*,bs.store_name,vi_updated_name.updated_name,\n" +
                " wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,vi_created_name.created_name\n" +
                " from wms_store_cfm_dt\n" +
                " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code\n" +
                " and bs.store_code = wms_store_cfm_dt.store_code\n" +
                " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on wms_store_cfm_dt.created_by=vi_created_name.user_code\n" +
                " left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id\n" +
                " where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 3  ");
        notGoodWmsStoreCfmDt.setTableName("wms_store_cfm_dt");
        notGoodWmsStoreCfmDt.setUpdateWhereColumns(new String[]{"lpn"});
        this.add(notGoodWmsStoreCfmDt);

        // Grid for qlty_stat = 1, the third status that queryWmsStoreCfmDts returns under the key
        // wz.
        SubDataModel unWmsStoreCfmDt = new SubDataModel("un_wms_store_cfm_dt");
        unWmsStoreCfmDt.setBaseSelectSql(" select wms_store_cfm_dt.*,bs.store_name,vi_updated_name.updated_name,\n" +
                " wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,vi_created_name.created_name\n" +
                " from wms_store_cfm_dt\n" +
                " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code\n" +
                " and bs.store_code = wms_store_cfm_dt.store_code\n" +
                " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on wms_store_cfm_dt.created_by=vi_created_name.user_code\n" +
                " left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id\n" +
                " where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 1 ");
        unWmsStoreCfmDt.setTableName("wms_store_cfm_dt");
        // Header updates are matched on org_code, scfm_class and scfm_code, given here as a single
        // string element.
        this.setUpdateWhereColumns(new String[]{"org_code,scfm_class,scfm_code"});
        unWmsStoreCfmDt.setUpdateWhereColumns(new String[]{"lpn"});
        this.add(unWmsStoreCfmDt);

    }

    /**
     * Both filter rewrites must run before the framework builds the SQL, because each one changes
     * the condition's operator to sql and moves its value into fixedParams.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        checkLpnScfmCode(selectParams, fixedParams);
        checkStoreScfmCode(selectParams, fixedParams);
        // The default sort puts urgent notices first, then QC-confirm ones, then the most recently
        // updated; global_id breaks ties so paging order is stable. A caller's own sort order
        // replaces all of this.
        if (StringUtils.isEmpty(selectParams.getOrderBy()))
            selectParams.setOrderBy("is_urgent desc,is_qc_scfm desc,updated_date desc,global_id ");
    }

    /**
     * Turns a store_code filter on the header list into a test that some detail line of the notice
     * uses that store, since the header has no store column of its own.
     */
    private void checkStoreScfmCode(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("store_code");
        if (conditionDtos.isEmpty()) {
            return;
        }
        // Only one condition is rewritten even if the client sent several for store_code.
        ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
        conditionDto.getCondition().setCustom("n");


        DataRow params = new DataRowImpl();
        params.setObject("store_code", conditionDto.getCondition().getValue());
        fixedParams.setObject("store_code", params.getObject("store_code"));

        // The operator picks the fragment inside exists: eq gives equality, ne inequality, lk a
        // LIKE, in a list. Any other operator leaves the fragment empty, so the subquery then only
        // needs a matching detail line.
        String sql = "";
        if (conditionDto.getCondition().getOperator().equals("eq")) {
            sql = "and x.store_code=:store_code";
        }
        if (conditionDto.getCondition().getOperator().equals("ne")) {
            sql = "and x.store_code <> :store_code";
        }
        // For lk the bound value is wrapped in wildcards, e.g. A1 becomes %A1%, so store codes
        // containing A1 anywhere match.
        if (conditionDto.getCondition().getOperator().equals("lk")) {
            fixedParams.setObject("store_code", "%" + params.getString("store_code") + "%");
            sql = "and x.store_code like :store_code";
        }
        // The in operator expects the condition value to already be a List of strings; it is bound
        // as a list for the IN clause.
        if (conditionDto.getCondition().getOperator().equals("in")) {
            List<String> values = (List<String>) conditionDto.getCondition().getValue();
            fixedParams.setObject("store_code", values);
            sql = "and x.store_code in (:store_code)";
        }
        // The subquery ties detail alias x to the outer xx alias on org_code and scfm_code; the
        // new value is raw SQL, and setting the operator to sql below makes the framework insert
        // it as it stands.
        conditionDto.getCondition().setValue(" exists(select 1 from wms_store_cfm_dt x where xx.org_code = x.org_code \n" +
                "and xx.scfm_code = x.scfm_code " + sql + ")");
        conditionDto.getCondition().setOperator("sql");

    }

    /**
     * Routes a row edit by the grid it came from; all three grids run the same load, qcdeal,
     * bonded and service sequence. A row is marked applied only when that sequence returns without
     * throwing.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if ("good_wms_store_cfm_dt".equals(event.getModel().getModelCode())) {
            disBeGoodWmsstoreCfmDtRow(event);
            event.setApplied(true);
        }

        if ("not_good_wms_store_cfm_dt".equals(event.getModel().getModelCode())) {
            disBeNotGoodWmsstoreCfmDtRow(event);
            event.setApplied(true);
        }

        if ("un_wms_store_cfm_dt".equals(event.getModel().getModelCode())) {
            disBeUnWmsstoreCfmDtRow(event);
            event.setApplied(true);
        }
    }

    /**
     * One endpoint with a numeric type switch: 1 detail list, 2 store and quantity summary, 3 LPN
     * lookup, 4 header check, 5 print data, 6 vessel check, 7 confirmed-state check, 9 LPN scan,
     * 10 one detail by scfm_id.
     */
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    @ResponseBody
    public DataRow queryDatas(@RequestBody final Params params) {
        int type = params.getInt("type");
        switch (type) {
            case 1:
                return queryCfmDts(params);
            case 2:
                return queryCfmStoreCode(params);
            case 3:
                return checkLpn(params);
            case 4:
                return isScfm(params);
            case 5:
                return getPrintData(params);
            // Type 6 only validates; if no exception is thrown, control falls to the end and the
            // caller gets its own params back.
            case 6:
                checkLpnVessel(params);
                break;
            case 7:
                return checkIsScfm(params);
            case 9://扫容器获取入库通知单数据
                return checkLpnAndGetScfmId(params);
            case 10://按scfm_id获取拆分数据
                return checkDataForPartLpnByScfmId(params);
            // Unknown types, type 8 included, do nothing and echo params.
            default:
        }

        // Reached only by type 6 and unknown types.
        return params;
    }

    /**
     * Finds the single detail line of a notice that a scanned LPN belongs to, with material name,
     * description and bonded flag joined in for the client.
     */
    private DataRow checkLpnAndGetScfmId(Params params) {
        DataRow result = new DataRowImpl();
        // 检查必输参数
        checkHelper.checkDataRow(params, "org_code", 3L);
        checkHelper.checkDataRow(params, "scfm_code", 3L);
        checkHelper.checkDataRow(params, "lpn", 3L);

        String sql = "select dt.*,bm.mtrl_name,bm.mtrl_desc,hd.mtrl_code,w.is_bonded  from wms_store_cfm_dt dt \n" +
                "left join wms_store_cfm_hd hd on hd.org_code = dt.org_code \n" +
                "and hd.scfm_code = dt.scfm_code \n" +
                "left join bs_mtrl bm on bm.org_code = dt.org_code\n" +
                "and bm.mtrl_code = hd.mtrl_code \n" +
                "left join wms_bs_mtrl w on w.org_code = hd.org_code and w.mtrl_code = hd.mtrl_code \n" +
                "where dt.org_code =:org_code and dt.scfm_code =:scfm_code \n";

        // If the scanned code is listed in bs_lpn_tree it is looked up as an outer container
        // through ext_lpn; otherwise it must match the line's own lpn. This tree test does not
        // filter by org_code.
        String treeSql = "select 1 from bs_lpn_tree where lpn=:lpn";
        if (masterDaoHelper.hasData(treeSql, params)) {
            sql = sql + "and dt.ext_lpn=:lpn\n";
        } else {
            sql = sql + "and dt.lpn=:lpn\n";
        }
        // The lpn_qty > 0 filter is applied only to this first query; the unfiltered sql is reused
        // below to tell an emptied LPN apart from one that was never on the notice.
        String querySql = sql + " and dt.lpn_qty>0";
        // The top two rows are enough to tell one match from several.
        DataTable scfmTable = masterDaoHelper.selectTop(querySql, params, 2);

        // 验证LPN是否存在
        if (scfmTable.isEmpty()) {
            String lpn = params.getString("lpn");

            // Rows exist but all have zero quantity, so wms.msg.0288 is raised; with no rows at
            // all the fallback below raises wms.msg.0306 with the LPN and notice code.
            if (masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0288", lpn));
            }

            String scfmCode = params.getString("scfm_code");
            String message = messageHelper.getAsFormat("wms.msg.0306", lpn, scfmCode);
            throw new BusinessException(message);
        }

        // 若有多条数据，返回空结果给前端
        if (scfmTable.size() > 1) {
            // More than one positive line, for example an outer container holding two lines, gives
            // an empty row so the client can ask the user to choose, for instance through type 10.
            return result;
        }

        // Exactly one row at this point, so it is copied out field by field into the same shape
        // checkLpnResultResetData produces.
        DataRow dt = scfmTable.get(0);

        result.setObject("mtrl_code", dt.getObject("mtrl_code"));
        result.setObject("mtrl_name", dt.getObject("mtrl_name"));
        result.setObject("mtrl_desc", dt.getObject("mtrl_desc"));
        result.setObject("store_code", dt.getObject("store_code"));
        result.setObject("scfm_id", dt.getObject("scfm_id"));
        result.setObject("lpn_qty", dt.getObject("lpn_qty"));
        result.setObject("qlty_stat", dt.getObject("qlty_stat"));
        result.setObject("is_bonded", dt.getObject("is_bonded"));
        result.setObject("lpn", dt.getObject("lpn"));
        result.setObject("ext_lpn", dt.getObject("ext_lpn"));

        return result;
    }

    /**
     * 拆分获取数据
     */
    private DataRow checkDataForPartLpnByScfmId(Params params) {
        // Loads one detail line by scfm_id for the split dialog, with its store name and heat and
        // cast data.
        DataRow result = DataRowImpl.create();
        DataRow checkParams = DataRowImpl.create();
        // Blank input values are not copied into checkParams, so only non-blank keys are bound to
        // the query.
        BsUtils.copyNotBlankValue(params, checkParams, "org_code", "scfm_code", "scfm_id");

        String sql = "select wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.lpn ,wms_store_cfm_dt.lpn_qty ,wms_store_cfm_dt.qcdeal_qty ,wms_store_cfm_dt.qlty_stat \n" +
                ",wms_store_cfm_dt.qc_scfm_stat ,wms_store_cfm_dt.ext_lpn ,wms_store_cfm_dt.store_code ,wms_store_cfm_dt.scsrc_lpn \n" +
                ",bs.store_name\n" +
                ",wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno\n" +
                "from wms_store_cfm_dt\n" +
                "left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code and bs.store_code = wms_store_cfm_dt.store_code\n" +
                "left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id\n" +
                "where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code =:scfm_code and wms_store_cfm_dt.lpn_qty>0\n" +
                "and wms_store_cfm_dt.scfm_id =:scfm_id\n";

        // The lpn_qty > 0 filter means a line with no quantity left also counts as not found.
        DataTable scfmTable = masterDaoHelper.select(sql, checkParams);
        // 验证明细是否存在
        if (scfmTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.zero.row.affected", "wms_store_cfm_dt"));
        }
        // All columns of the first row are copied into the result; scfm_id is expected to identify
        // one line.
        result.addAll(scfmTable.get(0));

        return result;
    }

    /**
     * 拆盘执行前校验
     */
    private void checkLpnVessel(DataRow params) {
        // Gets the raw request params unchanged, unlike the two-argument overload used by
        // selectLpn, which remaps keys with an a prefix first.
        wmsStoreCfmHdService.checkLpnVessel(params);
    }

    /**
     * 查询LPN for 入库通知单确认
     */
    @Deprecated
    private DataRow checkLpn(DataRow params) {
        // The three steps share params.row: the parameter check creates it if absent, checkLpnData
        // stores the found detail under dt, and the last step copies dt into the result.
        DataRow result = new DataRowImpl();
        // 检查参数
        checkLpnParsms(params);

        // 检查LPN
        checkLpnData(params);

        // 确认LPN成功时重置数据
        checkLpnResultResetData(params, result);

        return result;
    }

    /**
     * 查询入库通知单主件及明细的仓位
     */
    private DataRow queryCfmStoreCode(DataRow params) {
        // Param check first, then the summary fills result with store lists, good and bad totals
        // and the LPN count.
        DataRow result = new DataRowImpl();

        // 检查参数
        checkIsScfmParams(params);

        // 重置仓位
        masterDisposeStoreDt(params, result);

        return result;
    }

    /**
     * 查询按钮
     */
    @RequestMapping(value = "/disposeSelects", method = RequestMethod.POST)
    @ResponseBody
    public DataRow disposeSelects(@RequestBody final Params params) {
        // Stays null for diy_type 1, so queryWmsStoreCfmDts creates a fresh result; for 2 it holds
        // what the quality-option service left.
        DataRow result = null;

        // Whichever branch runs, the three grids are reloaded so the client sees the state after
        // the change.
        int diyType = params.getInt("diy_type");
        switch (diyType) {
            case 1:
                selectLpn(params);
                break;
            case 2:
                result = selectOption(params);
                break;
            default:
        }

        // params must still hold org_code and scfm_code here, because the reload binds them.
        return queryWmsStoreCfmDts(params, result);
    }

    /**
     * 查询入库通知单明细
     */
    private DataRow queryCfmDts(DataRow params) {
        // 检查参数
        checkIsScfmParams(params);

        // 去除组件和容器一致的重复数据, 以及有容器但组件为空的数据
        String sql = "select scfm_id,lpn,lpn_qty,qcdeal_qty,qlty_stat,qc_scfm_stat," +
                "ext_lpn,store_code,scsrc_lpn,seq,sub_seq,scfm_code " +
                "from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code  ";

        // All detail lines of the notice are read, then narrowed in memory.
        DataTable dataTable = masterDaoHelper.select(sql, params);

        // A line with an ext_lpn is dropped when its lpn equals the ext_lpn or when lpn is present
        // but empty. For example, lpn L1 with ext L1 is dropped, lpn L2 with ext L1 is kept, and
        // any line with no ext_lpn is kept.
        List<DataRowImpl> rowList = dataTable.stream().filter(row -> {
            if (row.existsAndNotEmpty("ext_lpn")) {
                if (StringUtils.equals(row.getString("lpn"), row.getString("ext_lpn"))) {
                    return false;
                }
                if (row.existsAndIsEmpty("lpn")) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());

        // Column attributes are copied from the source table so the filtered table keeps the
        // original column metadata.
        DataTable result = new DataTable();
        result.addRows(rowList);
        result.assignedColumnAttribute(dataTable);

        // The list is added to params under cfm_dts and params is returned, so the client gets its
        // inputs back with the list.
        return params.setObject("cfm_dts",result);
    }

    /**
     * 检查入库通知单是否已确认
     */
    private DataRow checkIsScfm(DataRow params) {
        // 检查参数
        checkIsScfmParams(params);

        // 判断入库单已确认
        String sql = "select org_code,scfm_code,is_scfm from wms_store_cfm_hd " +
                "where org_code =:org_code and scfm_code =:scfm_code ";

        // A notice whose is_scfm is exactly lowercase y is treated as confirmed; any other value
        // passes.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // Raised before any split or move so confirmed notices stay unchanged; the empty row
        // returned otherwise carries nothing.
        if ("y".equals(dataRow.getString("is_scfm"))) {
            String scfmCode = dataRow.getString("scfm_code");
            throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.0120", scfmCode)); // 入库通知单 {0} 已确认,拆分动作失败！
        }

        return new DataRowImpl();
    }

    /**
     * 拆盘
     */
    @RequestMapping(value = "/disposePartition", method = RequestMethod.POST)
    @ResponseBody
    public DataRow disposePartition(@RequestBody Params params) {
        // Two split paths: a given scfm_id picks the newer flow, which works on a single line;
        // otherwise the older flow locates the line by lpn.
        if (params.existsAndNotEmpty("scfm_id")) {
            checkHelper.checkDataRow(params, new String[]{"org_code", "scfm_code", "scfm_id",
                            "wp_pt_qty", "new_lpn_qlty_stat", "new_lpn_qc_scfm_stat",
                            "new_lpn_store_code", "mtrl_code", "store_code"},
                    3L);
            // Loads the header row and stops if the notice does not exist; its is_scfm flag is
            // then tested directly.
            DataRow hdRow = checkHelper.checkData("wms_store_cfm_hd", params, 1L);
            if ("y".equals(hdRow.getString("is_scfm"))) {
                String scfmCode = hdRow.getString("scfm_code");
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0120", scfmCode)); // 入库通知单 {0} 已确认,拆分动作失败！
            }

            // The header is passed to the service inside params and removed right after, so it
            // does not end up in print_result below.
            params.setObject("hd_row",hdRow);
            wmsStoreCfmHdService.disposePartitionNew(params);
            // Removal runs only if disposePartitionNew returns; on an exception the request fails
            // anyway.
            params.remove("hd_row");
        } else {
            // The older flow builds a scratch row under params.row; resetRow fills it with hd and
            // dts after running checkIsScfm, then the service reads them.
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
            // 检查参数
            checkPartitionParams(params);

            // 重置数据
            resetRow(params, row);

            // 拆盘
            wmsStoreCfmHdService.disposePartition(params);
        }

        // The whole params, including whatever the service wrote into it such as new_lpn, is sent
        // back as print_result so the client can pass it to type 5 to print the new label.
        DataRow result = new DataRowImpl();
        result.setObject("print_result", params);
        return queryWmsStoreCfmDts(params, result);
    }

    /**
     * 批量确认按钮
     */
    @RequestMapping(value = "/batchAudit", method = RequestMethod.POST)
    @ResponseBody
    public DataRow batchAudit(@RequestBody DataTable dataTables) {
        // The table is wrapped under check_table because saveByAudit and the posting loop read it
        // from a DataRow.
        DataRow in = new DataRowImpl();
        in.setObject("check_table", dataTables);
        // 校验数据
        DataRow dataRow = saveByAudit(in);

        return dataRow;
    }

    /**
     * Delegates to checkData with check_type 1 against wms_store_cfm_hd and returns the header row
     * it gives back.
     */
    private DataRow isScfm(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "wms_store_cfm_hd");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);

        return dataRow;
    }

    /**
     * print_result must be the row returned by disposePartition; getPrintResult builds from it the
     * single label row for the new LPN.
     */
    private DataRow getPrintData(DataRow params) {
        // 校验参数
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "print_result"},
                3L);

        // The template check supplies the base result; print_datas is added to it afterwards.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        DataTable tmpTable = this.getPrintResult(params);

        // Rows are merged into a new table, then given the source's column attributes and the
        // table name bs_lpn_reg, so the print side sees a bs_lpn_reg-named table.
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(tmpTable);
        printDataTable.assignedColumnAttribute(tmpTable);
        printDataTable.setTableName("bs_lpn_reg");

        result.setObject("print_datas", printDataTable);

        // The request URI is added to params before the custom print hook runs, which may add to
        // result.
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() ->wmsServiceIntercept.wmsGetWebPrintDataApi(params,result));


        return result;
    }

    /**
     * 更新拆盘后新生成的LPN标签的打印状态
     */
    @PostMapping("/updatePrintData")
    @ResponseBody
    public DataRow updatePrintData(@RequestBody final Params params) {
        // Returns update_list from params after the service call, so the client gets the list in
        // the state the service left it.
        wmsStoreCfmHdService.updatePrintData(params);

        DataRow result = new DataRowImpl();
        result.setObject("update_list", params.getObject("update_list"));
        return result;
    }

    /**
     * Builds one label row for the new LPN by walking notice header, source detail line,
     * receipt-order LPN line and material master, then taking quantities from the newest detail
     * line of the new LPN.
     */
    private DataTable getPrintResult(DataRow params) {
        DataTable dts = new DataTable();
        // print_result must contain org_code and scfm_code, plus either scfm_id or lpn, plus
        // new_lpn.
        DataRow printResult = params.getObject("print_result", DataRow.class);
        // 校验入库通知单是否存在

        DataRow in = new DataRowImpl();
        in.setString("model_code", "wms_store_cfm_hd");
        in.setString("org_code", printResult.getString("org_code"));
        in.setString("scfm_code", printResult.getString("scfm_code"));
        in.setLong("check_type", 1L);
        DataRow cfmHd = checkHelper.checkData(in);

        // 验证LPN在入库通知单明细中是否存在
        DataRow cfmDt;
        // With scfm_id the line is fetched by id; otherwise by org, notice and original lpn.
        // Either way only seq and sub_seq are needed from it.
        if (printResult.existsAndNotEmpty("scfm_id")) {
            // 用scfm_id反过来获取行
            cfmDt = checkHelper.checkData("wms_store_cfm_dt", printResult, 1L);
        } else {
            String sqlDt = "select seq,sub_seq from wms_store_cfm_dt " +
                    "where org_code =:org_code and lpn =:lpn and  scfm_code =:scfm_code ";

            in.clear();
            in.setObject("org_code", printResult.getObject("org_code"));
            in.setObject("scfm_code", printResult.getObject("scfm_code"));
            in.setObject("lpn", printResult.getObject("lpn"));

            cfmDt = masterDaoHelper.selectOne(sqlDt, in);
        }

        // In the scfm_id case in still holds the header lookup keys at this point, and the error
        // message is built from it.
        if (null == cfmDt) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, new String[]{"org_code", "scfm_code", "lpn"}));
        }


        // Without ro_code the receipt-order line below cannot be located, so the method stops with
        // a named-column message.
        if (cfmHd.existsAndIsEmpty("ro_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                    messageHelper.get("column.ro_code"))); // {0}字段值为空,无法继续操作!
        }

        // 验证拆盘原LPN在入库通知单明细中是否存在
        String sqlRo = "select org_code,mtrl_code from wms_ro_lpn_dt where \n" +
                "org_code =:org_code and ro_code =:ro_code and seq =:seq and sub_seq =:sub_seq ";
        // The lookup row is cleared and reused for each query so no earlier key leaks into the
        // next bind.
        in.clear();
        in.setObject("org_code", cfmHd.getObject("org_code"));
        in.setObject("ro_code", cfmHd.getObject("ro_code"));
        in.setObject("seq", cfmDt.getObject("seq"));
        in.setObject("sub_seq", cfmDt.getObject("sub_seq"));

        // seq and sub_seq of the notice line lead to the matching wms_ro_lpn_dt line, which
        // supplies the material code.
        DataRow roDt = masterDaoHelper.selectOne(sqlRo, in);


        if (null == roDt) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, new String[]{"org_code", "ro_code", "seq", "sub_seq"}));
        }

        // 验证拆盘LPN是否存在物料主档
        in.clear();
        in.setString("model_code", "bs_mtrl");
        in.setString("org_code", roDt.getString("org_code"));
        in.setString("mtrl_code", roDt.getString("mtrl_code"));
        in.setLong("check_type", 1L);
        DataRow mtrlHd = checkHelper.checkData(in);

        // Material columns are merged into the receipt line so the label row carries material
        // data.
        roDt.addAll(mtrlHd);

        // The new LPN is looked up only by org and lpn, not by notice; created_date desc puts the
        // most recent line first.
        in.clear();
        in.setObject("org_code", printResult.getObject("org_code"));
        in.setObject("lpn", printResult.getObject("new_lpn"));

        // 验证拆盘新生成的LPN在入库通知单明细中是否存在
        String sqlNewDt = "select lpn_qty,qcdeal_qty from wms_store_cfm_dt " +
                "where org_code =:org_code and lpn =:lpn order by created_date desc ";
        // Only lpn_qty and qcdeal_qty are used from this row.
        DataRow cfmNewDt = masterDaoHelper.selectOne(sqlNewDt, in);

        if (null == cfmNewDt) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, new String[]{"org_code", "lpn"}));
        }

        // lpn is set to the new LPN so the label shows it instead of the original.
        roDt.setObject("lpn", printResult.getObject("new_lpn"));
        roDt.setObject("lpn_qty", cfmNewDt.getObject("lpn_qty"));
        roDt.setObject("qcdeal_qty", cfmNewDt.getObject("qcdeal_qty"));
        // The result always has exactly one row when the method returns.
        dts.add((DataRowImpl) roDt);
        return dts;
    }


    /**
     * A null or empty table returns null, and batchAudit passes that null straight to the client.
     */
    private DataRow saveByAudit(DataRow params) {
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        if (dataTable == null || dataTable.isEmpty()) {
            return null;
        }

        // Every row is checked for org_code and scfm_code before any row is posted.
        dataTable.forEach(row -> {
            checkHelper.checkParams(row, "org_code", 3L);
            checkHelper.checkParams(row, "scfm_code", 3L);
        });

        return saveByAuditForTransactionalRequiresNew(params);
    }

    /**
     * Posts each notice separately; an exception on one row is counted and stored, and the loop
     * moves on to the next row.
     */
    private DataRow saveByAuditForTransactionalRequiresNew(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataTable dataTable = params.getObject("check_table", DataTable.class);

        // Counters live in a DataRow because the lambda below cannot reassign local ints.
        DataRow resultRow = DataRowImpl.create();
        resultRow.setInt("ok_num", 0);
        resultRow.setInt("ng_num", 0);
        List<String> errorList = new ArrayList<>();
        // Each row goes through checkByAuditOne, whose returned row is the input to
        // saveByAuditOne.
        dataTable.forEach(row6 -> {
            try {
                // 过账前验证
                DataRow saveParams = wmsScfmCommonService.checkByAuditOne(row6);
                // 过账
                wmsScfmCommonService.saveByAuditOne(saveParams);
                resultRow.setInt("ok_num", resultRow.getInt("ok_num") + 1);
            } catch (Exception e) {
                resultRow.setInt("ng_num", resultRow.getInt("ng_num") + 1);
                // At most three error texts are kept, so with five failures the message lists the
                // first three and the counts still show five.
                if (errorList.size() < 3) {
                    errorList.add(e.getMessage());
                }
            }
        });

        StringBuilder sBuilder = new StringBuilder();

        // Kept messages are joined with newlines.
        if (errorList.size() > 0) {
            errorList.forEach(errorMsg -> {
                if (sBuilder.length() > 0) {
                    sBuilder.append("\n");
                }
                sBuilder.append(errorMsg);
            });
        }
        int okCount = resultRow.getInt("ok_num");
        int errorCount = resultRow.getInt("ng_num");

        String message = "";
        // Example: 5 rows with 2 failures gives total 5, ok 3, ng 2 and uses the error template
        // with the two reasons after a newline; with no failures only the summary template is
        // used.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    okCount + errorCount, okCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    okCount + errorCount, okCount, errorCount) + "\n" + sBuilder.toString();
        }

        // Counts are also returned as separate fields for the client.
        result.setObject("result_message", message);
        result.setInt("total_count", okCount + errorCount);
        result.setInt("total_success_count", okCount);
        result.setInt("total_error_count", errorCount);

        return result;
    }

    /**
     * 查询入库通知单明细
     */
    private DataRow queryWmsStoreCfmDts(DataRow params, DataRow result) {
        // Callers may pass an existing result so grid data is added next to their own keys such as
        // print_result.
        if (null == result) {
            result = new DataRowImpl();
        }

        String sql2 = " select wms_store_cfm_dt.*,bs.store_name,vi_updated_name.updated_name  from wms_store_cfm_dt\n" +
                " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code\n" +
                " and bs.store_code = wms_store_cfm_dt.store_code\n" +
                " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                " where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 2 ";
        // Key good holds qlty_stat 2; these queries join store and updater names only, unlike the
        // sub-model SQL, which also joins heat data and creator names.
        result.setObject("good", masterDaoHelper.select(sql2, params));

        String sql3 = " select wms_store_cfm_dt.*,bs.store_name,vi_updated_name.updated_name  from wms_store_cfm_dt\n" +
                " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code\n" +
                " and bs.store_code = wms_store_cfm_dt.store_code\n" +
                " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                " where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 3 ";
        // Key bad holds qlty_stat 3.
        result.setObject("bad", masterDaoHelper.select(sql3, params));

        String sql1 = " select wms_store_cfm_dt.*,bs.store_name,vi_updated_name.updated_name  from wms_store_cfm_dt\n" +
                " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code\n" +
                " and bs.store_code = wms_store_cfm_dt.store_code\n" +
                " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                " where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code and qlty_stat = 1 ";
        // Key wz holds qlty_stat 1.
        result.setObject("wz", masterDaoHelper.select(sql1, params));

        return result;
    }

    /**
     * 勾选更新质量结果
     */
    private DataRow selectOption(DataRow params) {
        // 检查参数
        checkSelectOptionParams(params);

        // The service runs the quality-option change and leaves its output under params.result.
        wmsStoreCfmHdService.disposeSelectOption(params);

        // This row becomes the base for the grid reload in disposeSelects.
        return params.getObject("result", DataRow.class);
    }

    /**
     * Only the notice keys and the new quality statuses are needed here; the LPN checks live in
     * checkSelectLpnParams.
     */
    private void checkSelectOptionParams(DataRow params) {
        checkHelper.checkDataRow(params, "org_code", 3L); // 机构代码
        checkHelper.checkDataRow(params, "scfm_code", 3L); // 入库单号
        checkHelper.checkDataRow(params, "new_lpn_qlty_stat", 3L); // 新LPN质量状态
        checkHelper.checkDataRow(params, "new_lpn_qc_scfm_stat", 3L); // 新LPN质量入库状态
    }

    /**
     * 扫描辅助按钮
     */
    private void selectLpn(DataRow params) {
        // Steps run in a fixed order: check params, load the source line into src_cfm_dt and the
        // header into hd, vessel check, then the service call, which reads params.row.
        DataRow row = new DataRowImpl();
        params.setObject("row", row);
        // 检查参数
        checkSelectLpnParams(params);

        // 重置数据
        resetSelectLpnData(params, row);

        // 拆盘前校验
        checkLpnVessel(params, row);

        // 执行拆盘
        disSelectLpn(params);
    }

    /**
     * params.row must already hold src_cfm_dt and hd when this runs.
     */
    private void disSelectLpn(DataRow params) {
        wmsStoreCfmHdService.disposeSelectLpn(params);
    }

    /**
     * Detail first, so an unknown LPN fails before the header is loaded.
     */
    private void resetSelectLpnData(DataRow params, DataRow row) {
        // 获取入库通知单明细
        getWmsStoreCfmDt(params, row);

        // 获取入库通知单主件
        getWmsStoreCfmHd(params, row);
    }

    /**
     * Finds the source line by org, notice and the old lpn.
     */
    private void getWmsStoreCfmDt(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        String sql = "select scfm_id,org_code,scfm_code,lpn,qlty_stat,scsrc_lpn," +
                "lpn_qty,qcdeal_qty,qc_scfm_stat,store_code,ext_lpn,seq,sub_seq from wms_store_cfm_dt " +
                "where org_code =:org_code and scfm_code =:scfm_code and lpn =:lpn ";

        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        in.setObject("lpn", params.getObject("lpn"));

        // A null result means no line for that LPN; the message built below names the notice code
        // and org.
        DataRow newRow = masterDaoHelper.selectOne(sql, in);

        if (null == newRow) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                    messageHelper.get("column.scfm_code"), in.getObject("scfm_code"), in.getString("org_code")));
        }

        // 准备源入库通知单明细
        row.setObject("src_cfm_dt", newRow);
    }

    /**
     * new_lpn_vessel is checked with a different flag from the other keys, matching its treatment
     * as optional in checkLpnVessel.
     */
    private void checkSelectLpnParams(DataRow params) {
        checkHelper.checkDataRow(params, "org_code", 3L); // 机构代码
        checkHelper.checkDataRow(params, "scfm_code", 3L); // 入库单号
        checkHelper.checkDataRow(params, "lpn", 3L); // 旧LPN
        checkHelper.checkDataRow(params, "new_lpn_qlty_stat", 3L); // 新LPN质量状态
        checkHelper.checkDataRow(params, "new_lpn_qc_scfm_stat", 3L); // 新LPN质量入库状态
        checkHelper.checkDataRow(params, "new_lpn_store_code", 3L); // 新LPN仓位
        checkHelper.checkDataRow(params, "new_lpn_vessel", 1L); // 新LPN容器
        checkHelper.checkDataRow(params, "mtrl_code", 3L); // 旧LPN物料
        checkHelper.checkDataRow(params, "store_code", 3L); // 旧LPN仓位
    }

    /**
     * 重置数据
     */
    private void resetRow(Params params, DataRow row) {
        // 判断入库单已确认
        checkIsScfm(params);

        // 主件
        getWmsStoreCfmHd(params, row);

        // 明细
        getWmsStoreCfmDts(params, row);
    }

    /**
     * Loads all detail lines of the notice with quantities and quality status into row.dts, for
     * the service to work across the whole notice.
     */
    private void getWmsStoreCfmDts(DataRow params, DataRow row) {
        String sql = "select scfm_id,org_code,scfm_code,seq,sub_seq,lpn,lpn_qty," +
                "qlty_stat,qcdeal_qty from wms_store_cfm_dt" +
                " where org_code =:org_code and scfm_code =:scfm_code ";

        DataTable table = masterDaoHelper.select(sql, params);
        // The table is stored even if empty.
        row.setObject("dts", table);
    }

    /**
     * Header lookup through checkData with check_type 1; the found row is stored as row.hd for
     * later steps such as the bonded check.
     */
    private void getWmsStoreCfmHd(DataRow params, DataRow row) {
        // 通用的处理入库通知单主件
        DataRow in = new DataRowImpl();
        in.setString("model_code", "wms_store_cfm_hd");
        in.setString("org_code", params.getString("org_code"));
        in.setString("scfm_code", params.getString("scfm_code"));
        in.setLong("check_type", 1L);

        DataRow dataRow = checkHelper.checkData(in);

        // 准备好入库通知单主件
        row.setObject("hd", dataRow);
    }

    /**
     * 拆盘前校验
     */
    private void checkLpnVessel(DataRow params, DataRow row) {
        // Skips only when new_lpn_vessel is present and empty.
        if (params.existsAndIsEmpty("new_lpn_vessel")) { // 新容器为空时跳过不校验
            return;
        }
        // The service's vessel check takes the values under a-prefixed keys, while lpn keeps its
        // own name.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("org_code"));
        in.setObject("ascfm_code", params.getObject("scfm_code"));
        in.setObject("alpn", params.getObject("new_lpn_vessel"));
        in.setObject("amtrl_code", params.getObject("mtrl_code"));
        in.setObject("astore_code", params.getObject("new_lpn_store_code"));
        in.setObject("lpn", params.getObject("lpn"));

        // new_lpn_store_code is passed as the store to check against.
        wmsStoreCfmHdService.checkLpnVessel(in);
    }

    /**
     * 检查拆盘所需参数
     */
    private void checkPartitionParams(DataRow params) {
        // Same keys as checkSelectLpnParams plus wp_pt_qty, the quantity to split off.
        checkHelper.checkDataRow(params, "org_code", 3L); // 机构代码
        checkHelper.checkDataRow(params, "scfm_code", 3L); // 入库单号
        checkHelper.checkDataRow(params, "lpn", 3L); // 旧LPN
        checkHelper.checkDataRow(params, "wp_pt_qty", 3L); // 拆盘数量
        checkHelper.checkDataRow(params, "new_lpn_qlty_stat", 3L); // 新LPN质量状态
        checkHelper.checkDataRow(params, "new_lpn_qc_scfm_stat", 3L); // 新LPN质量入库状态
        checkHelper.checkDataRow(params, "new_lpn_store_code", 3L); // 新LPN仓位
        checkHelper.checkDataRow(params, "new_lpn_vessel", 1L); // 新LPN容器
        checkHelper.checkDataRow(params, "mtrl_code", 3L); // 旧LPN物料
        checkHelper.checkDataRow(params, "store_code", 3L); // 旧LPN仓位
    }

    /**
     * 检查查询所需参数
     */
    private void checkIsScfmParams(DataRow params) {
        // Shared by the list, summary, confirmed-state and reset flows; all they need is the
        // notice key.
        checkHelper.checkDataRow(params, "org_code", 3L); // 机构代码
        checkHelper.checkDataRow(params, "scfm_code", 3L); // 入库单号
    }

    /**
     * 根据条件查询入库通知单明细对应的仓位及合格、不合格数量合计
     */
    private void masterDisposeStoreDt(DataRow params, DataRow result) {
        // Returns without touching result when either key is missing.
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("scfm_code")) {
            return;
        }

        // 质量状态:2=良品仓(合格);
        // 入库通知单明细对应的仓位
        Set<String> ok = new LinkedHashSet<>(); // 存储良品仓 （合格）
        // LinkedHashSet drops repeat store codes but keeps first-seen order, so the joined list
        // follows detail row order.
        Set<String> ng = new LinkedHashSet<>(); // 存储非良品仓（不合格）

        // 存储合格数量合计
        BigDecimal goodQty = BigDecimal.ZERO;
        // 存储不合格数量合计
        BigDecimal badQty = BigDecimal.ZERO;
        //LPN数量
        int lpnCn = 0 ;
        // Reads every line of the notice; the loop sorts each by qlty_stat.
        String sql = "select org_code,scfm_code,seq,sub_seq,store_code,\n" +
                " qlty_stat,lpn,lpn_qty,qcdeal_qty \n" +
                " from wms_store_cfm_dt \n" +
                " where org_code =:org_code and scfm_code =:scfm_code ";
        DataTable dataTable = masterDaoHelper.select(sql, params);

        // Example: lines (2, A, lpn 10, qc 2), (3, B, lpn 3, qc 1), (2, A, lpn 5, qc 0) give good
        // 15, bad 2+3+1+0 = 6, ok A, ng B.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            // For good lines lpn_qty counts as good and qcdeal_qty is added to the bad total.
            if (2 == row.getInt("qlty_stat")) {
                goodQty = NumberUtils.add(goodQty, row.getNumeric("lpn_qty"));
                ok.add(row.getString("store_code") + ",");
                // Unlike the status-3 branch below, qcdeal_qty is added here without checking that
                // it is present.
                badQty = NumberUtils.add(badQty, row.getNumeric("qcdeal_qty"));
            }
            // 质量状态:3=不合格仓;
            if (3 == row.getInt("qlty_stat")) {
                // For bad lines both lpn_qty and, when present, qcdeal_qty count as bad.
                badQty = NumberUtils.add(badQty, row.getNumeric("lpn_qty"));
                if (row.existsAndNotEmpty("qcdeal_qty")) {
                    badQty = NumberUtils.add(badQty, row.getNumeric("qcdeal_qty"));
                }
                ng.add(row.getString("store_code") + ",");
            }
            // lpn_cn counts lines with a non-empty lpn, whatever their status; status-1 lines add
            // nothing to the quantity totals.
            if(row.existsAndNotEmpty("lpn")){
                lpnCn++ ;
            }
        }



        // Each set entry already ends in a comma; the entries are joined and the final character
        // removed, e.g. A, and B, become A,B.
        StringBuilder temp1 = new StringBuilder();
        String temp1s = "";
        StringBuilder temp2 = new StringBuilder();
        String temp2s = "";
        if (ok.size() > 0) {
            Iterator<String> iterator = ok.stream().iterator();
            while (iterator.hasNext()) {
                temp1.append(iterator.next());
            }
            // Runs only when the set is non-empty, so the substring never gets a negative length;
            // an empty set yields an empty string.
            temp1s = temp1.substring(0, temp1.length() - 1);
        }

        if (ng.size() > 0) {
            Iterator<String> iterator = ng.stream().iterator();
            while (iterator.hasNext()) {
                temp2.append(iterator.next());
            }
            temp2s = temp2.substring(0, temp2.length() - 1);
        }
        // Values go into result, not params, so the caller's inputs stay separate from the
        // summary.
        result.setObject("ok_store_code", temp1s);
        result.setObject("ng_store_code", temp2s);
        result.setObject("lpn_cn",lpnCn);
        result.setObject("good_qty", goodQty);
        result.setObject("bad_qty", badQty);
    }

    /**
     * Runs for qlty_stat 1 grid edits: load the context, rework lpn_qty from the qcdeal change,
     * check bonded consistency, then hand event and context to the service.
     */
    private void disBeUnWmsstoreCfmDtRow(UpdateRowEventObject event) {
        DataRow row = new DataRowImpl();
        resetCfmTab(event, row);
        disBeWmsstoreCfmDtRowQcdealQty(event, row);
        disBeWmsstoreCfmDtRowBonded(event, row);
        DataRow par = new DataRowImpl();
        par.setObject("event", event);
        par.setObject("row", row);
        //执行判断完成，进行逻辑操作
        wmsStoreCfmHdService.disBeUnWmsstoreCfmDtRow(par);

    }

    /**
     * Same sequence as for the status-1 grid, including the same service method.
     */
    private void disBeNotGoodWmsstoreCfmDtRow(UpdateRowEventObject event) {
        DataRow row = new DataRowImpl();
        resetCfmTab(event, row);
        disBeWmsstoreCfmDtRowQcdealQty(event, row);
        disBeWmsstoreCfmDtRowBonded(event, row);
        DataRow par = new DataRowImpl();
        par.setObject("event", event);
        par.setObject("row", row);
        //执行判断完成，进行逻辑操作
        wmsStoreCfmHdService.disBeUnWmsstoreCfmDtRow(par);
    }

    /**
     * Same sequence for the good grid; resetCfmTab must come first because both checks read dt and
     * hd from row.
     */
    private void disBeGoodWmsstoreCfmDtRow(UpdateRowEventObject event) {
        DataRow row = new DataRowImpl();
        resetCfmTab(event, row);
        disBeWmsstoreCfmDtRowQcdealQty(event, row);
        disBeWmsstoreCfmDtRowBonded(event, row);
        DataRow par = new DataRowImpl();
        par.setObject("event", event);
        par.setObject("row", row);
        //执行判断完成，进行逻辑操作
        wmsStoreCfmHdService.disBeUnWmsstoreCfmDtRow(par);

    }

    /**
     * Applies only when bsp035 forbids differing bonded flags and the edit carries store_code;
     * then the notice material and the target store must both be bonded or both not bonded.
     */
    private void disBeWmsstoreCfmDtRowBonded(UpdateRowEventObject event, DataRow row) {
        // 物料档案的仓债属性须和仓位档案一致
        DataRow parentRow = event.getParentRow();
        // currentRow.notExists is used below, so a row with store_code present but empty still
        // goes through the check.
        DataRow currentRow = event.getCurrentRow();
        // The org is read from the parent header, taking the old value when needed.
        int bsp035 = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(parentRow, "org_code"), "bsp035", true);
        // 【bsp035=1.允许物料、仓位的仓债属性不相同; 2.不允许物料、仓位的仓债属性不相同】
        if (1 == bsp035) {
            // bsp035 = 1 allows differing bonded flags, so nothing is checked.
            return;
        }

        if (currentRow.notExists("store_code")) {
            return;
        }

        // hd was loaded by resetCfmTab, which therefore must have run first.
        DataRow hd = row.getObject("hd", DataRow.class);

        // 物料是仓债类型，仓位档案的类型不是仓债就触发检查报错
        boolean flag = checkCfmIsBondedWmsBsMtrl(hd);
        // Example: material bonded y and store not y gives flag true with a false store result and
        // throws bs.msg.0827; the block below covers the reverse.
        if (flag && !checkCfmIsBondedBsStore(currentRow, parentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827",
                    messageHelper.get("column.mtrl_code"), hd.getString("mtrl_code"),
                    messageHelper.get("column.store_code"), currentRow.getString("store_code"))); // {0}=“{1}”、 {2}=“{3}”，物料的仓债属性与仓位仓债属性不一致，不允许此操作！
        }

        // 物料是非仓债类型，仓位档案的类型是仓债就触发检查报错
        if (!flag && checkCfmIsBondedBsStore(currentRow, parentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827",
                    messageHelper.get("column.mtrl_code"), hd.getString("mtrl_code"),
                    messageHelper.get("column.store_code"), currentRow.getString("store_code"))); // {0}=“{1}”、 {2}=“{3}”，物料的仓债属性与仓位仓债属性不一致，不允许此操作！
        }
    }

    /**
     * 查询仓位档案，检查是否是仓债
     */
    private boolean checkCfmIsBondedBsStore(DataRow current, DataRow parentRow) {
        // Looks up the target store and reports whether it is bonded; an unknown store code throws
        // instead of returning false.
        DataRow in = new DataRowImpl();
        // The org comes from the parent row through getStringOld.
        String orgCode = DataRowUtils.getStringOld(parentRow, "org_code");

        in.setObject("org_code", orgCode);
        in.setObject("store_code", current.getObject("store_code"));

        String sql = "select is_bonded from bs_store where org_code =:org_code and store_code =:store_code";
        // is_bonded must equal lowercase y to count as bonded; any other value, null included,
        // counts as not bonded.
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);

        if (null == dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                    messageHelper.get("column.store_code"), current.getString("store_code"), orgCode)); // {0} [{1}]在机构[{2}]下不存在!
        }

        // 【“是否仓债”N/否，Y/是】
        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }

        return false;
    }

    /**
     * 查询物料档案，检查主档是否是仓债
     */
    private boolean checkCfmIsBondedWmsBsMtrl(DataRow hd) {
        // The material is taken from the notice header, so every line of a notice is checked
        // against the same material.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", hd.getObject("org_code"));
        in.setObject("mtrl_code", hd.getObject("mtrl_code"));

        String sql = "select is_bonded from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);

        // A material missing from wms_bs_mtrl counts as not bonded.
        if (null == dataRow) {
            return false;
        }

        // 【“是否仓债”N/否，Y/是】
        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }

        return false;
    }

    /**
     * Fills row with dt, the stored line being edited, then dts and hd for its notice; the later
     * checks and the service read these keys.
     */
    private void resetCfmTab(UpdateRowEventObject event, DataRow row) {
        // The line is loaded from the database by old_global_id, so org and notice keys come from
        // the stored row and not from edited values.
        getWmsStoreCfmDtTab(event, row);
        DataRow dt = row.getObject("dt", DataRow.class);
        DataRow params = new DataRowImpl();
        params.setObject("org_code", dt.getObject("org_code"));
        params.setObject("scfm_code", dt.getObject("scfm_code"));
        // A fresh params row with just org and notice keys binds the sibling query and header
        // lookup.
        getWmsStoreCfmDts(params, row);

        // getWmsStoreCfmHd fails through checkData if the notice is missing.
        getWmsStoreCfmHd(params, row);
    }

    /**
     * currentRow must carry old_global_id, which binds the global_id query.
     */
    private void getWmsStoreCfmDtTab(UpdateRowEventObject event, DataRow row) {
        DataRow currentRow = event.getCurrentRow();
        String sql = "select scfm_id,lpn,lpn_qty,qcdeal_qty,qlty_stat," +
                "qc_scfm_stat,ext_lpn,store_code,scsrc_lpn,seq,sub_seq,org_code,scfm_code from " +
                "wms_store_cfm_dt where global_id=:old_global_id ";
        // The stored line is saved as dt; resetCfmTab then reads its org_code and scfm_code.
        row.setObject("dt", masterDaoHelper.selectOne(sql, currentRow));
    }

    /**
     * 按合格数量的变化返写LPN数量
     */
    private void disBeWmsstoreCfmDtRowQcdealQty(UpdateRowEventObject event, DataRow row) {
        // When qcdeal_qty is edited, lpn_qty moves by the opposite amount so their sum stays
        // constant.
        DataRow currentRow = event.getCurrentRow();

        // 合格数量未被编辑时跳过
        if (currentRow.notExistsOrIsEmpty("old_qcdeal_qty")) {
            return;
        }

        // old_qcdeal_qty comes from the edited row, while the base lpn_qty comes from the stored
        // line in dt.
        BigDecimal oldQcdealQty = currentRow.getNumeric("old_qcdeal_qty");
        BigDecimal qcdealQty = currentRow.getNumeric("qcdeal_qty");
        DataRow dt = row.getObject("dt", DataRow.class);
        BigDecimal lpnQty = dt.getNumeric("lpn_qty");

        // Example: stored lpn_qty 10, qcdeal changed from 2 to 5 gives new lpn_qty 10 - (5 - 2) =
        // 7.
        currentRow.setObject("lpn_qty", NumberUtils.subtract(lpnQty, NumberUtils.subtract(qcdealQty, oldQcdealQty)));
        // The stored lpn_qty is kept as old_lpn_qty so the service sees both values.
        currentRow.setObject("old_lpn_qty", lpnQty);
    }

    /**
     * 按明细中的LPN过滤入库通知单
     */
    private void checkLpnScfmCode(SelectParams selectParams, DataRow fixedParams) {
        // Turns an lpn_scfm_code filter into a test that some detail line of the notice has
        // exactly that lpn.
        Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("lpn_scfm_code");

        if (conditionDtos.isEmpty()) {
            return;
        }

        // As with store_code, only one condition is rewritten if several are sent.
        ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
        conditionDto.getCondition().setCustom("n");
        conditionDto.getCondition().setOperator("sql");
        // The raw value is moved to fixedParams under lpn so the subquery binds it instead of
        // inlining it.
        fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
        // Correlates on the xx alias's org_code and scfm_code; only exact matches count, with no
        // like or list forms.
        conditionDto.getCondition().setValue("exists (select 1 from wms_store_cfm_dt " +
                "\nwhere xx.org_code = wms_store_cfm_dt.org_code and " +
                "\nxx.scfm_code = wms_store_cfm_dt.scfm_code and lpn=:lpn)");
    }

    /**
     * When a list of scanned LPNs is given, its first element becomes params.lpn and the rest are
     * ignored.
     */
    private void laterCheckStepScanLpn(DataRow params) {
        if (params.existsAndNotEmpty("lpns")) {
            List<String> lpns = (List<String>) params.getObject("lpns", List.class);
            params.setObject("lpn", lpns.get(0));
            return;
        }
    }

    /**
     * Register lookup first, because the tree check reads the lpn_reg row it stores.
     */
    private void checkLpnScfmCodeLpnType(DataRow params) {
        DataRow row = new DataRowImpl();

        // LPN不存在于【LPN主档】中,则返回LPN[xxx]不存在!
        checkLpnScfmCodeLpnTypeBsLpnReg(params, row);

        // LPN类型为2时,校验【LPN父子关系】中是否存在
        checkLpnScfmCodeLpnTypeBsLpnTree(params, row);
    }

    /**
     * Only LPNs of type 2 must also appear in the LPN tree; other types pass after the register
     * check.
     */
    private void checkLpnScfmCodeLpnTypeBsLpnTree(DataRow params, DataRow row) {
        DataRow lpnRes = row.getObject("lpn_reg", DataRow.class);

        if (2 == lpnRes.getInt("lpn_type")) {
            checkBsLpnTree(params);
            return;
        }
    }

    /**
     * Unlike the tree test in checkLpnAndGetScfmId, this one is limited to the caller's org.
     */
    private void checkBsLpnTree(DataRow params) {
        String sql = "select 1 from bs_lpn_tree " +
                "where org_code =:org_code and lpn =:lpn ";

        // wms.msg.0006 receives the column label and the LPN value.
        if (!masterDaoHelper.hasData(sql, params)) {
            String lpnMessage = messageHelper.get("column.lpn");
            String lpn = params.getString("lpn");
            String message = messageHelper.getAsFormat("wms.msg.0006", lpnMessage, lpn);
            throw new BusinessException(message); // {0} [{1}]不存在!
        }
    }

    /**
     * Requires the LPN in bs_lpn_reg for the org and stores the row as lpn_reg for the type check.
     */
    private void checkLpnScfmCodeLpnTypeBsLpnReg(DataRow params, DataRow row) {
        String sql = "select org_code,lpn,lpn_type,lpn_loc_stat,mtrl_code,lpn_qty \n" +
                "from bs_lpn_reg where org_code=:org_code and lpn =:lpn ";

        DataRow dataRow = masterDaoHelper.selectOne(sql, params);

        // wms.msg.0305 gets the raw lpn value.
        if (null == dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0305", params.getObject("lpn"))); // LPN[xxx]不存在!
        }

        // 准备LPN主档内容
        row.setObject("lpn_reg", dataRow);
    }

    /**
     * Builds lookup params from a filter condition and the current user.
     */
    private void resetLpnScfmCodeData(DataRow params, ConditionDto conditionDto) {
        // The value is made a string by concatenation, so a null value becomes the text null.
        params.setObject("lpn", conditionDto.getCondition().getValue() + "");
        // The org always comes from the current user, not from the request.
        params.setObject("org_code", requestHelper.getUser().getOrgCode());
    }

    /**
     * Copies the same ten fields as checkLpnAndGetScfmId, taken from row.dt set by checkLpnData.
     */
    private void checkLpnResultResetData(DataRow params, DataRow result) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dt = row.getObject("dt", DataRow.class);
        result.setObject("mtrl_code", dt.getObject("mtrl_code"));
        result.setObject("mtrl_name", dt.getObject("mtrl_name"));
        result.setObject("mtrl_desc", dt.getObject("mtrl_desc"));
        result.setObject("store_code", dt.getObject("store_code"));
        result.setObject("scfm_id", dt.getObject("scfm_id"));
        result.setObject("lpn_qty", dt.getObject("lpn_qty"));
        result.setObject("qlty_stat", dt.getObject("qlty_stat"));
        result.setObject("is_bonded", dt.getObject("is_bonded"));
        result.setObject("lpn", dt.getObject("lpn"));
        result.setObject("ext_lpn", dt.getObject("ext_lpn"));
    }

    /**
     * Needs params.row to exist, which checkLpnParsms provides.
     */
    private void checkLpnData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        // 执行LPN验证规则
        if (params.existsAndNotEmpty("type_seq")) {
            // 只有明细的LPN才执行验证
            bsLpnCommonService.checkSeqLpn(params.getString("lpn"), params.getString("org_code"));
        }
        // 验证LPN在入库通知单明细中是否存在，存在时获取入库通知单明细
        String sql = "select dt.*,bm.mtrl_name,bm.mtrl_desc,hd.mtrl_code,w.is_bonded  from wms_store_cfm_dt dt \n"
                + "left join wms_store_cfm_hd hd on hd.org_code = dt.org_code \n"
                + "and hd.scfm_code = dt.scfm_code \n"
                + "left join bs_mtrl bm on bm.org_code = dt.org_code\n"
                + "and bm.mtrl_code = hd.mtrl_code \n"
                + "left join wms_bs_mtrl w on w.org_code = hd.org_code and w.mtrl_code = hd.mtrl_code \n"
                + "where dt.org_code =:org_code and dt.scfm_code =:scfm_code and dt.lpn=:lpn ";

        // Matches only the line's own lpn, with no outer-container lookup and no quantity filter,
        // unlike checkLpnAndGetScfmId.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);

        if (null == dataRow) {
            String scfmCode = params.getString("scfm_code");
            String lpn = params.getString("lpn");
            String message = messageHelper.getAsFormat("wms.msg.0306", lpn, scfmCode);
            throw new BusinessException(message);
        }

        // 准备入库通知单明细
        row.setObject("dt", dataRow);
    }

    /**
     * Each key is checked on its own.
     */
    private void checkLpnParsms(DataRow params) {
        // 检查参数
        checkHelper.checkDataRow(params, "org_code", 3L); // 机构代码
        checkHelper.checkDataRow(params, "scfm_code", 3L); // 入库通知单号
        checkHelper.checkDataRow(params, "lpn", 3L); // lpn

        // Creates the scratch row only if the client did not send one, so a client-supplied row is
        // kept and written into.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl()); // 如果前端未传,系统自动创建,用于传递数据行
        }
    }

    /**
     * Single-row confirm through the framework's confirm flow; it runs the same check-then-post
     * pair as batch audit, but any exception goes straight to the caller.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // 过账前验证
        DataRow saveParams = wmsScfmCommonService.checkByAuditOne(dataRow);
        // 过账
        wmsScfmCommonService.saveByAuditOne(saveParams);
    }

    /**
     * Exposes the inherited internalConfirm as this model's ConfirmOperation, which ends in
     * confirmRow for each row.
     */
    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }
}
