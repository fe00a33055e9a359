/*
 * Backs the batch bad-goods storage screen. It works on wms_store_cfm_hd headers where scfm_class
 * is 2 and scfm_type is not 2, and on their wms_store_cfm_dt detail rows. POST endpoints handle
 * LPN scanning, LPN splitting, storage-location summaries, label printing and batch audit. They
 * validate request keys through checkHelper, read rows with masterDaoHelper and pass the assembled
 * data to WmsStoreCfmHdService or WmsScfmCommonService, which do the writes. Private helpers share
 * one DataRow named row under keys such as hd, dt, dts, src_cfm_dt and lpn_reg, so they must run
 * in a fixed order. The beforeSelect and beforeUpdateRow hooks rewrite grid filters and intercept
 * detail edits.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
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
import com.renvevex.ims.fa.core.util.ValueWrapper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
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
 * 批量不良入库
 */
@DataModel("wms/wmsBadBatchStorageManage")
public class WmsBadBatchStorageManageModel extends MasterDataModel implements ConfirmOperation {

    /**
     * Read only for the org parameter bsp035, which turns the bonded-consistency check off when it
     * equals 1.
     */
    @Autowired
    private BsOrgPrmService             bsOrgPrmService;
    /**
     * Receives the assembled inputs for splitting, LPN selection, option selection, vessel checks,
     * print-data updates and detail-row writes.
     */
    @Autowired
    private WmsStoreCfmHdService        wmsStoreCfmHdService;
    /**
     * Turns a scanned QR code string into an LPN in checkStepScanLpn.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    /**
     * Provides the two-step check-then-save per row that both batch audit and confirmRow use.
     */
    @Autowired
    private WmsScfmCommonService wmsScfmCommonService;
    /**
     * Validates the label template in getPrintData, and its returned row becomes that endpoint's
     * response.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Called only when the request carries type_seq, to check the scanned LPN before the detail
     * lookup.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Hook through which getPrintData lets a custom interface add web-print data to the response.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Registers the header model and attaches the detail sub-model, so grid loads and saves on
     * this screen cover both tables.
     */
    public WmsBadBatchStorageManageModel() {
        this.setModelCode("wms_bad_batch_storage");
        this.setTableName("wms_store_cfm_hd");

        // The join query is wrapped and re-aliased as wms_store_cfm_hd, so filters and orderings
        // can refer to that name while still seeing the joined name and material columns. The
        // inner WHERE limits rows to class 2 and excludes type 2.
        String baseSql = " select * from (\n" +
                "select wms_store_cfm_hd.*,wrt.ro_type_name,bm.mg_type,bm.mtrl_name,bm.mtrl_desc,bm.mtrl_spcl,bm.mtrl_lev,bm.mtrl_ptype,bm.mtype_code,bt.mtype_name, \n" +
                "iu.user_name as scfm_stat_by_name,iu2.user_name as scfm_by_name,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,io.org_name,wrh.rosrc_type,vi_wms_mtrl.is_bonded \n" +
                "from wms_store_cfm_hd \n" +
                "left join wms_ro_hd wrh on wrh.org_code = wms_store_cfm_hd.org_code and \n" +
                "wrh.ro_code = wms_store_cfm_hd.ro_code \n" +
                "left join wms_ro_type wrt on wrt.org_code = wrh.org_code and wrt.ro_type_code = wrh.ro_type_code \n" +
                "left join bs_mtrl bm on bm.org_code = wms_store_cfm_hd.org_code and\n" +
                " bm.mtrl_code = wms_store_cfm_hd.mtrl_code \n" +
                "left join bs_mtrl_type bt on bm.org_code=bt.org_code and bm.mtype_code=bt.mtype_code \n" +
                "left join ims_user iu on iu.user_code = wms_store_cfm_hd.scfm_stat_by \n" +
                "left join ims_user iu2 on iu2.user_code = wms_store_cfm_hd.scfm_by  \n" +
                "left join vi_created_name on wms_store_cfm_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_store_cfm_hd.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org io on io.org_code = wms_store_cfm_hd.org_code \n" +
                "left join vi_wms_mtrl on wms_store_cfm_hd.org_code = vi_wms_mtrl.org_code and wms_store_cfm_hd.mtrl_code = vi_wms_mtrl.mtrl_code\n" +
                "where  wms_store_cfm_hd.scfm_type !=2 and wms_store_cfm_hd.scfm_class = 2 ) wms_store_cfm_hd";
        // Replaces the plain table select with the joined query above for every header read.
        this.setBaseSelectSql(baseSql);
        // Checks org_code against ims_org on update; the bit flags passed here are left as given.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // The detail query is bound to :org_code and :scfm_code, so it returns only the detail
        // lines of one header, joined with store name, the mas attributes and creator and updater
        // names.
        SubDataModel notGoodWmsStoreCfmDt = new SubDataModel("not_good_wms_store_cfm_dt");
        notGoodWmsStoreCfmDt.setBaseSelectSql(" select wms_store_cfm_dt.*,bs.store_name \n" +
                ",wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                " from wms_store_cfm_dt\n" +
                " left join vi_updated_name on wms_store_cfm_dt.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on wms_store_cfm_dt.created_by=vi_created_name.user_code\n" +
                " left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code\n" +
                " and bs.store_code = wms_store_cfm_dt.store_code\n" +
                " left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id\n" +
                " where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code = :scfm_code ");
        notGoodWmsStoreCfmDt.setTableName("wms_store_cfm_dt");
        // Detail rows are updated by lpn, so within one header each LPN is expected to identify a
        // single detail line.
        notGoodWmsStoreCfmDt.setUpdateWhereColumns("lpn");
        // Header rows are matched on the three columns that identify one document of this class.
        this.setUpdateWhereColumns("org_code,scfm_class,scfm_code");
        this.add(notGoodWmsStoreCfmDt);
    }

    /**
     * Rewrites the lpn_scfm_code and store_code filters before the query runs, then applies a
     * default order when none is given. Urgent rows come first, then QC-declared rows, then the
     * most recently updated, with global_id breaking ties.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        checkLpnScfmCode(selectParams,fixedParams);
        checkStoreScfmCode(selectParams,fixedParams);
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,is_qc_scfm desc,updated_date desc,global_id ");
        }
    }

    /**
     * Turns a store_code filter on the header grid into a test on the detail lines: a header
     * matches when at least one of its details has a matching store.
     */
    private void checkStoreScfmCode(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> aList = selectParams.getConditionDto("store_code");
        // No store_code filter means the query is left untouched.
        if (aList.isEmpty()) {
            return;
        }
        // Only one condition is used, even if several store_code conditions were sent.
        ConditionDto conditionDto= CoreUtils.getAnyOne(aList);
        conditionDto.getCondition().setCustom("n");
        DataRow params = new DataRowImpl();
        // The raw value is bound to :store_code by default. The lk and in branches then replace it
        // with a wrapped string or a list.
        params.setObject("store_code",conditionDto.getCondition().getValue());
        fixedParams.setObject("store_code",params.getObject("store_code"));
        String sql="";
        if(conditionDto.getCondition().getOperator().equals("eq")){
            sql="and x.store_code=:store_code";
        }
        if(conditionDto.getCondition().getOperator().equals("ne")){
            sql="and x.store_code <> :store_code";
        }
        if(conditionDto.getCondition().getOperator().equals("lk")){
            // Wraps the value for a contains-match; for example "A1" is bound as "%A1%".
            fixedParams.setObject("store_code","%"+params.getString("store_code")+"%");
            sql="and x.store_code like :store_code";
        }
        if(conditionDto.getCondition().getOperator().equals("in")){
            // For "in" the value is expected to be a List and is bound whole, so the named
            // parameter expands to the list items.
            List<String> values = (List) conditionDto.getCondition().getValue();
            fixedParams.setObject("store_code",values);
            sql="and x.store_code in (:store_code)";
        }

        // The subquery refers to the outer row through the alias xx, so it depends on the select
        // exposing that alias. For an operator other than eq, ne, lk or in, the extra clause stays
        // empty and any header with at least one detail line matches.
        conditionDto.getCondition().setValue(" exists(select 1 from wms_store_cfm_dt x where xx.org_code = x.org_code \n" +
                "and xx.scfm_code = x.scfm_code "+sql+")");
        // Switches the condition to raw SQL so the framework inserts the EXISTS text above rather
        // than comparing store_code.
        conditionDto.getCondition().setOperator("sql");
    }

    /**
     * Only edits to the detail sub-model are intercepted; header edits fall through to default
     * handling.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if ("not_good_wms_store_cfm_dt".equals(event.getModel().getModelCode())) {
            // 批量不良入库明细,处理数量回写
            this.disBeNotGoodWmsstoreCfmDtRow(event);
            // Marks the event as applied after the service call has handled the row.
            event.setApplied(true);
        }
    }

    /**
     * 扫枪及按钮-按type分发处理
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        // type selects the operation; 8 and any unlisted value fall through and return the request
        // unchanged.
        int type=params.getInt("type");
        switch(type){
            case 1:
                //查询形成LPN的入库单明细
                return queryCfmDts(params);
            case 2:
                //按钮-宣布存储地点
                return queryCfmStoreCode(params);
            case 3:
                //扫描LPN页面
                return checkLpn(params);
            case 4:
                //扫枪—查询是否已经宣布
                return isScfm(params);
            case 5:
                //获取打印标签内容
                return getPrintData(params);
            case 6:
                //移入容器检查
                checkLpnVessel(params);
                break;
            case 7:
                //查看返回是否已经宣布
                return checkIsScfm(params);
            case 9:
                return checkLpnAndGetScfmId(params);
            case 10:
                return checkDataForPartLpnByScfmId(params);
            default:
        }
        return params;
    }

    /**
     * Resolves a scanned LPN to a single detail line of the given document. It returns the line's
     * fields when exactly one positive-quantity line matches, and an empty row when more than one
     * does, so the caller can choose. It throws when none match.
     */
    private DataRow checkLpnAndGetScfmId(Params params) {
        DataRow result = new DataRowImpl();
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

        // The tree lookup uses lpn alone. An LPN found there is treated as a container and matched
        // against dt.ext_lpn; otherwise it is matched against dt.lpn.
        String treeSql="select 1 from bs_lpn_tree where lpn=:lpn";
        if(masterDaoHelper.hasData(treeSql,params)) {
            sql+="and dt.ext_lpn=:lpn\n";
        }else{
            sql+="and dt.lpn=:lpn\n";
        }

        // Only lines with lpn_qty above zero count as usable; the unfiltered sql is kept for the
        // error check below.
        String querySql = sql + " and dt.lpn_qty>0";
        // Fetching at most two rows is enough to tell "exactly one" from "several" without reading
        // every match.
        DataTable scfmTable = masterDaoHelper.selectTop(querySql, params, 2);
        // 查询不到结果的,明确返回
        if (scfmTable.isEmpty()) {
            String lpn = params.getString("lpn");
            // 校验暂存过的 (没有数量不可用)
            if (masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0288", new Object[]{lpn}));
            }
            // 查询不到也是有问题的
            String scfmCode = params.getString("scfm_code");
            String message = messageHelper.getAsFormat("wms.msg.0306", new Object[]{lpn, scfmCode});
            throw new BusinessException(message);
        }

        // An empty result row, rather than an exception, tells the caller there were several
        // candidates.
        if (scfmTable.size() > 1) {
            // 有多个则返回,让前台选择
            return result;
        }

        // 有一个,直接回写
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
     * Loads one detail line by scfm_id for a partial-LPN split and returns its columns merged into
     * a new row.
     */
    private DataRow checkDataForPartLpnByScfmId(Params params) {
        DataRow result = DataRowImpl.create();
        // 复制参数
        DataRow checkParams = DataRowImpl.create();
        // Only non-blank values are copied, so blank request keys are never bound as query
        // parameters.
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

        DataTable scfmTable = masterDaoHelper.select(sql, checkParams);
        // 查询不到结果的,明确返回
        if (scfmTable.isEmpty()) {
            // Also thrown when the line exists but its lpn_qty is not above zero, because the
            // query filters on that.
            throw new BusinessException(messageHelper.getAsFormat("common.zero.row.affected", new Object[]{"wms_store_cfm_dt"}));
        }
        // When several rows match, only the first is returned.
        result.addAll(scfmTable.get(0));
        return result;
    }

    /**
     * 扫码检查LPN
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/checkLpn", method = RequestMethod.POST)
    public DataRow checkLpn(@RequestBody final Params params) {
        // The three steps share params.row: the parameter check makes sure row exists, the data
        // check stores the detail under row.dt, and the last step copies from it.
        DataRow result = new DataRowImpl();
        checkLpnParsms(params);
        checkLpnData(params);
        checkLpnResultResetData(params, result);
        return result;
    }

    /**
     * 按钮-宣布存储地点
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/queryCfmStoreCode", method = RequestMethod.POST)
    public DataRow queryCfmStoreCode(@RequestBody final Params params) {
        // Returns the qualified and unqualified store summary for a document; the summary keys are
        // listed in masterDisposeStoreDt.
        DataRow result = new DataRowImpl();
        // 校验参数
        this.checkIsScfmParams(params);
        // 回写
        this.masterDisposeStoreDt(params, result);
        return result;
    }

    /**
     * 查询按钮
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/disposeSelects", method = RequestMethod.POST)
    public DataRow disposeSelects(@RequestBody final Params params) {
        // Stays null unless diy_type is 2; queryWmsStoreCfmDts then creates a fresh row.
        DataRow result = null;
        int diyType = params.getInt("diy_type");
        switch (diyType) {
            case 1:
                // Case 1 performs the LPN selection write and returns nothing itself; the
                // refreshed detail list below is the response.
                this.selectLpn(params);
                break;
            case 2:
                // 选项
                result = selectOption(params);
                break;
            default:
        }

        // Every diy_type, including unknown ones, ends by reloading the document's details under
        // "bad".
        return this.queryWmsStoreCfmDts(params, result);
    }

    /**
     * 查询入库单明细
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/queryCfmDts", method = RequestMethod.POST)
    public DataRow queryCfmDts(@RequestBody final Params params) {
        // 校验参数
        this.checkIsScfmParams(params);
        // t is reused: first as the header key, then cleared and refilled from the header to form
        // the material key.
        DataRow t = new DataRowImpl();
        t.addAll(params, "org_code", "scfm_code");
        // 校验入库单
        DataRow cfmHdRow = this.checkHelper.checkData("wms_store_cfm_hd", t, 1L);
        t.clear();
        t.addAll(cfmHdRow, "org_code", "mtrl_code");
        // 校验物料
        DataRow mtrlHd = this.checkHelper.checkData("bs_mtrl", t, 1L);

        // The detail query uses the request's org_code and scfm_code, so header and details come
        // from the same document.
        String sql = "select scfm_id,lpn,lpn_qty,qcdeal_qty,qlty_stat,qc_scfm_stat,ext_lpn,store_code,scsrc_lpn,seq,sub_seq,scfm_code from wms_store_cfm_dt "
                + "where org_code =:org_code and scfm_code =:scfm_code  ";

        DataTable dts = masterDaoHelper.select(sql, params);

        // Only materials with mg_type 1 are filtered; for any other type every detail line is
        // returned.
        if (1 == mtrlHd.getInt("mg_type")) {
            // A line is dropped when ext_lpn is filled and lpn either equals it or exists but is
            // empty. Lines without ext_lpn are always kept.
            List<DataRowImpl> rowList = dts.stream().filter(row -> {
                // 整件
                if (row.existsAndNotEmpty("ext_lpn")) {
                    // LPN和内部LPN相同,丢弃数据
                    if (StringUtils.equals(row.getString("lpn"), row.getString("ext_lpn"))) {
                        return false;
                    }
                    // lpn为空,内部lpn未分配,丢弃数据
                    if(row.existsAndIsEmpty("lpn")){
                       return false;
                    }
                }
                // 保留其他数据
                return true;
            }).collect(Collectors.toList());

            DataTable result = new DataTable();
            result.addRows(rowList);
            // Carries the source table's column attributes over to the filtered table so the
            // client sees the same column definitions.
            result.assignedColumnAttribute(dts);
            // Returns the request row itself with cfm_dts added, not a new row.
            return params.setObject("cfm_dts", result);
        } else {
            return params.setObject("cfm_dts", dts);
        }

    }

    /**
     * 查询是否宣布
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/checkIsScfm", method = RequestMethod.POST)
    public DataRow checkIsScfm(@RequestBody final Params params) {
        // 校验参数
        this.checkIsScfmParams(params);
        // Only is_scfm is examined; the other columns feed the message.
        String sql = "select org_code,scfm_code,is_scfm  from wms_store_cfm_hd where org_code =:org_code and scfm_code =:scfm_code ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (null == dataRow) {
            // A missing header is not an error here; an empty row is returned as if the document
            // were not declared.
            return new DataRowImpl();
        }
        // y是已经宣布
        if ("y".equals(dataRow.getString("is_scfm"))) {
            String scfmCode = dataRow.getString("scfm_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[]{scfmCode}));
        }
        return new DataRowImpl();
    }

    /**
     * 拆分LPN
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/disposePartition", method = RequestMethod.POST)
    public DataRow disposePartition(@RequestBody final Params params) {

        // A present scfm_id selects the newer split path keyed by detail id. Without it, the older
        // path keyed by LPN runs.
        if (params.existsAndNotEmpty("scfm_id")) {
            // Everything the newer path needs must be present before the header is loaded.
            checkHelper.checkDataRow(params, new String[]{"org_code", "scfm_code", "scfm_id", "wp_pt_qty", "new_lpn_qlty_stat", "new_lpn_qc_scfm_stat", "new_lpn_store_code", "mtrl_code", "store_code"},
                    3L);
            DataRow hdRow = checkHelper.checkData("wms_store_cfm_hd", params, 1L);
            // Splitting is refused on a document whose is_scfm is "y".
            if ("y".equals(hdRow.getString("is_scfm"))) {
                String scfmCode = hdRow.getString("scfm_code");
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[]{scfmCode}));
            }
            // The header row is lent to the service through params and removed afterwards, because
            // params is returned as print_result and should not carry it.
            params.setObject("hd_row", hdRow);
            wmsStoreCfmHdService.disposePartitionNew(params);
            params.remove("hd_row");
        } else {
            DataRow row = new DataRowImpl();
            // row must be in params before resetRow fills it, because the service reads it from
            // there.
            params.setObject("row", row);
            checkPartitionParams(params);
            // resetRow repeats the declared-state check and loads hd and dts into row.
            resetRow(params, row);
            wmsStoreCfmHdService.disposePartition(params);
        }
        DataRow result = new DataRowImpl();
        // The whole request row becomes print_result. getPrintResult later reads org_code,
        // scfm_code, lpn and new_lpn from such a row.
        result.setObject("print_result", params);
        return this.queryWmsStoreCfmDts(params, result);
    }

    /**
     * 移入容器检查
     *
     * @param params
     */
    @ResponseBody
    @RequestMapping(value = "/checkLpnVessel", method = RequestMethod.POST)
    public void checkLpnVessel(@RequestBody final Params params) {
        // Passes the request to the service unchanged. The private overload of the same name
        // builds a renamed parameter row instead.
        wmsStoreCfmHdService.checkLpnVessel(params);
    }

    /**
     * 批量审核
     *
     * @param dataTables
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/batchAudit", method = RequestMethod.POST)
    public DataRow batchAudit(@RequestBody final DataTable dataTables) {
        // Wraps the posted table under check_table, the key saveByAudit reads.
        DataRow in = new DataRowImpl();
        in.setObject("check_table", dataTables);
        DataRow dataRow = saveByAudit(in);
        return dataRow;
    }

    /**
     * 扫枪处检查是否宣布
     * 扫码是否宣布校验
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/isScfm", method = RequestMethod.POST)
    public DataRow isScfm(@RequestBody final Params params) {
        // Builds a lookup row for the generic header check with check_type 1. The header row that
        // comes back is returned as the response.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "wms_store_cfm_hd");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        return dataRow;

    }

    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // Requires the label template, print method and a print_result row before anything is
        // read.
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "print_result"}, 3L);
        // 标签检查
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        //获取打印结果内容
        DataTable tmpTable = getPrintResult(params);
        DataTable printDataTable = new DataTable();
        // Copies rows and column attributes into a fresh table named bs_lpn_reg, so the print
        // layer sees that table name and not the source one.
        printDataTable.mergeDataTable(tmpTable);
        printDataTable.assignedColumnAttribute(tmpTable);
        printDataTable.setTableName("bs_lpn_reg");
        result.setObject("print_datas", printDataTable);
        //* 获取Web打印
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // The hook runs inside checkCustomInterfaceCall and may add web-print data to result.
        checkHelper.checkCustomInterfaceCall(() -> {
            wmsServiceIntercept.wmsGetWebPrintDataApi(params, result);
        });

        return result;
    }

    @ResponseBody
    @PostMapping("/updatePrintData")
    public DataRow updatePrintData(@RequestBody final Params params) {
        // The service is expected to leave its output in params under update_list, which is copied
        // into the response.
        wmsStoreCfmHdService.updatePrintData(params);
        DataRow result = new DataRowImpl();
        result.setObject("update_list", params.getObject("update_list"));
        return result;
    }


    /**
     * Builds the single label row for a new LPN. The chain runs header, then the original LPN's
     * detail line (for seq and sub_seq), then the matching wms_ro_lpn_dt line (for org and
     * material), then the material, which is merged in, and finally the quantities of the newest
     * detail line for new_lpn.
     */
    private DataTable getPrintResult(DataRow params) {
        DataTable dts = new DataTable();
        // 获取参数(是wms_store_cfm_hd参数)
        DataRow printResult = params.getObject("print_result", DataRow.class);

        // 获取 wms_store_cfm_hd
        DataRow in = new DataRowImpl();
        in.setString("model_code", "wms_store_cfm_hd");
        in.setString("org_code", printResult.getString("org_code"));
        in.setString("scfm_code", printResult.getString("scfm_code"));
        in.setLong("check_type", 1L);
        // The header is needed for ro_code, which links the detail line back to its receiving
        // line.
        DataRow cfmHd = checkHelper.checkData(in);

        // 获取 wms_store_cfm_dt
        String sqlDt = "select seq,sub_seq  from wms_store_cfm_dt  where org_code =:org_code and lpn =:lpn and  scfm_code =:scfm_code ";
        in.clear();
        in.setObject("org_code", printResult.getObject("org_code"));
        in.setObject("scfm_code", printResult.getObject("scfm_code"));
        in.setObject("lpn", printResult.getObject("lpn"));
        DataRow cfmDt = masterDaoHelper.selectOne(sqlDt, in);
        if (null == cfmDt) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, "org_code", "scfm_code", "lpn"));
        }
        // 获取 wms_ro_lpn_dt
        String sqlRo = "select org_code,mtrl_code from wms_ro_lpn_dt where \n" +
                "org_code =:org_code and ro_code =:ro_code and seq =:seq and sub_seq =:sub_seq ";
        in.clear();
        in.setObject("org_code", cfmHd.getObject("org_code"));
        in.setObject("ro_code", cfmHd.getObject("ro_code"));
        in.setObject("seq", cfmDt.getObject("seq"));
        in.setObject("sub_seq", cfmDt.getObject("sub_seq"));
        // Keyed by the header's ro_code and the detail's seq and sub_seq; a missing match is a
        // SystemException, not a business error.
        DataRow roDt = masterDaoHelper.selectOne(sqlRo, in);
        if (null == roDt) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, "org_code", "ro_code", "seq", "sub_seq"));

        }

        // 获取 bs_mtrl
        in.clear();
        in.setString("model_code", "bs_mtrl");
        in.setString("org_code", roDt.getString("org_code"));
        in.setString("mtrl_code", roDt.getString("mtrl_code"));
        in.setLong("check_type", 1L);
        DataRow mtrlHd = checkHelper.checkData(in);
        // 合并
        roDt.addAll(mtrlHd);

        // 打印最新的数量
        in.clear();
        in.setObject("org_code", printResult.getObject("org_code"));
        in.setObject("lpn", printResult.getObject("new_lpn"));
        // new_lpn may have several detail rows; ordering by created_date descending lets selectOne
        // take the newest quantities.
        String sqlNewDt = "select lpn_qty,qcdeal_qty  from wms_store_cfm_dt where org_code =:org_code and lpn =:lpn order by created_date desc ";
        DataRow cfmNewDt = masterDaoHelper.selectOne(sqlNewDt, in);
        if (null == cfmNewDt) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, "org_code", "lpn"));
        }
        // The label shows the new LPN and its quantities, not those of the LPN that was split.
        roDt.setObject("lpn", printResult.getObject("new_lpn"));
        roDt.setObject("lpn_qty", cfmNewDt.getObject("lpn_qty"));
        // 新增退回数量
        roDt.setObject("qcdeal_qty", cfmNewDt.getObject("qcdeal_qty"));

        // The cast is needed because the table holds DataRowImpl rows.
        dts.add((DataRowImpl) roDt);

        return dts;
    }

    /**
     * 批量审核
     *
     * @param params
     * @return
     */
    private DataRow saveByAudit(DataRow params) {

        // A missing or empty table returns null and does no work.
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        if (dataTable == null || dataTable.isEmpty()) {
            return null;
        }

        // Every row is checked for org_code and scfm_code before any row is processed, so one bad
        // row stops the whole batch before anything is saved.
        dataTable.forEach(row -> {

            checkHelper.checkParams(row, "org_code", 3L);
            checkHelper.checkParams(row, "scfm_code", 3L);
        });

        return saveByAuditForTransactionalRequiresNew(params);
    }

    /**
     * Audits rows one at a time: each row's failure is counted and the loop goes on to the next
     * row. Only the first three error messages are kept.
     */
    private DataRow saveByAuditForTransactionalRequiresNew(final DataRow params) {

        checkHelper.checkParams(params, "check_table", 3L);
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        DataRow result = DataRowImpl.create();


        StringBuilder sBuilder = new StringBuilder();
        // A wrapper holds the count because lambda bodies cannot assign to local variables.
        ValueWrapper<Integer> errorCount = new ValueWrapper<>(0);

        // For example, 10 rows with 4 failures give total 10, success 6, error 4, and the message
        // lists the first three failures, each on its own line.
        dataTable.forEach(row -> {
            try {
                //校验
                DataRow saveParams = wmsScfmCommonService.checkByAuditOne(row);
                //执行
                wmsScfmCommonService.saveByAuditOne(saveParams);
            } catch (Exception ex) {
                errorCount.set(errorCount.get() + 1);
                // 前3次失败的获取错误信息
                if (errorCount.get() <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        });
        // 返回
        String message = "";
        // Separate message keys are used for a clean run and for a run with errors; only the error
        // form has the collected messages appended.
        if (errorCount.get() == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount.get(), errorCount.get());
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount.get(), errorCount.get()) + "\n" + sBuilder.toString();
        }
        result.setObject("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount.get());
        result.setInt("total_error_count", errorCount.get());

        return result;
    }

    /**
     * 选项
     * <p>
     * 扫枪及按钮-新LPN质量状态和新LPN情况选项
     *
     * @Param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    private DataRow selectOption(DataRow params) {
        // 校验参数
        this.checkSelectOptionParams(params);
        // The service reads the new quality and QC states from params and leaves its answer there
        // under "result".
        wmsStoreCfmHdService.disposeSelectOption(params);
        return params.getObject("result", DataRow.class);
    }

    /**
     * 回写明细记录
     */
    private DataRow queryWmsStoreCfmDts(DataRow params, DataRow result) {
        // Callers may pass null when they have nothing else to return.
        if (null == result) {
            result = new DataRowImpl();
        }
        String sql = " select a.global_id, a.scfm_id, a.org_code, a.scfm_code, a.seq,\n" +
                " a.sub_seq, a.lpn, a.qc_scfm_stat, a.qlty_stat, a.ext_lpn, a.lpn_qty,\n" +
                " a.qcdeal_qty, a.store_code, a.scsrc_lpn, a.prt_md_code, a.remark,\n" +
                " a.created_by, a.created_date, a.updated_by, a.updated_date,bs.store_name,\n" +
                " vi_updated_name.updated_name  \n" +
                "from wms_store_cfm_dt a\n" +
                " left join bs_store bs on bs.org_code = a.org_code\n" +
                " and bs.store_code = a.store_code\n" +
                " left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                " where  a.org_code =:org_code and a.scfm_code = :scfm_code ";
        // The refreshed detail list for the document always goes under "bad", next to whatever
        // result already held.
        result.setObject("bad", masterDaoHelper.select(sql, params));

        return result;
    }

    /**
     * 更新数据
     * 就是WmsStoreCfmDts
     *
     * @param dataRow
     */
    private void upSelectOptionWmsStoreCfmDt(Params params, DataRow dataRow) {
        // The old_ keys carry the values from dataRow and the plain keys the new states from
        // params.
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_id", dataRow.getObject("scfm_id"));
        in.setObject("qlty_stat", params.getObject("new_lpn_qlty_stat"));
        in.setObject("old_qlty_stat", dataRow.getObject("qlty_stat"));
        in.setObject("qc_scfm_stat", params.getObject("new_lpn_qc_scfm_stat"));
        in.setObject("old_qc_scfm_stat", dataRow.getObject("qc_scfm_stat"));
        masterDaoHelper.updateTable("wms_store_cfm_dt", in);
    }

    /**
     * 校验选项参数
     * 调用:
     * private DataRow selectOption(DataRow params)
     *
     * @param: [params]
     * @return: void
     */
    private void checkSelectOptionParams(DataRow params) {
        // 必须存在
        checkHelper.checkDataRow(params, "org_code", 3L);
        // 必须存在
        checkHelper.checkDataRow(params, "scfm_code", 3L);
        // 不能是空的
        checkHelper.checkDataRow(params, "new_lpn_qlty_stat", 3L);
        // 不能是空的
        checkHelper.checkDataRow(params, "new_lpn_qc_scfm_stat", 3L);
    }

    /**
     * 扫枪-选LPN
     *
     * @Param: [params]
     * @return: void
     */
    private void selectLpn(DataRow params) {
        // Order matters: the source detail and header go into row first, then the vessel check
        // uses the request keys, and only then is row attached for the service.
        DataRow row = new DataRowImpl();
        // 校验LPN
        checkSelectLpnParams(params);
        // 获取数据
        resetSelectLpnData(params, row);
        // 移入容器校验
        checkLpnVessel(params, row);
        params.setObject("row", row);
        // 执行
        disSelectLpn(params);
    }

    /**
     * 选LPN
     *
     * @Param: [params]
     * @return: void
     */
    private void disSelectLpn(DataRow params) {
        // The write itself is done by the service, using params.row as filled by selectLpn.
        wmsStoreCfmHdService.disposeSelectLpn(params);
    }

    /**
     * 获取回写和修改内容
     *
     * @Param: [params, row]
     * @return: void
     */
    private void resetSelectLpnData(DataRow params, DataRow row) {

        // 获取数据集合
        getWmsStoreCfmDt(params, row);
        getWmsStoreCfmHd(params, row);

    }

    /**
     * 数据回写和修改内容(获取cfm_dt)
     * 调用:
     * private void resetSelectLpnData(DataRow params, DataRow row)
     * 通过组织编码、宣布转移单编码、LPN获取相应的记录,查询不到则明确报错
     *
     * @param: [params, row]
     * @return: void
     */
    private void getWmsStoreCfmDt(DataRow params, DataRow row) {
        // Looks up the detail line by org, document and exact LPN, and stores it under
        // row.src_cfm_dt.
        DataRow in = new DataRowImpl();
        // 查询条件为组织编码,宣布转移单编码,LPN
        String sql = "select scfm_id,org_code,scfm_code,lpn,qlty_stat, scsrc_lpn,lpn_qty,qcdeal_qty,qc_scfm_stat,store_code,ext_lpn,seq,sub_seq  from wms_store_cfm_dt  where org_code =:org_code and scfm_code =:scfm_code and lpn =:lpn ";
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        in.setObject("lpn", params.getObject("lpn"));
        // 获取数据
        DataRow newRow = masterDaoHelper.selectOne(sql, in);
        // The message names the document code even though the lookup also filtered on LPN.
        if (null == newRow) {
            // 未定义的单据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", new Object[]{messageHelper.get("column.scfm_code"), in.getObject("scfm_code"), in.getObject("org_code")}));
        }
        // 放入返回集
        row.setObject("src_cfm_dt", newRow);
    }

    /**
     * 校验扫枪-选LPN参数
     * 调用:
     * private void selectLpn(DataRow params)
     *
     * @param: [params]
     * @return: void
     */
    private void checkSelectLpnParams(DataRow params) {
        // Everything except new_lpn_vessel is checked with the same flag; the vessel uses a
        // different one, because checkLpnVessel allows it to be empty.
        checkHelper.checkDataRow(params, "org_code", 3L);
        checkHelper.checkDataRow(params, "scfm_code", 3L);
        checkHelper.checkDataRow(params, "lpn", 3L);
        checkHelper.checkDataRow(params, "new_lpn_qlty_stat", 3L);
        checkHelper.checkDataRow(params, "new_lpn_qc_scfm_stat", 3L);

        checkHelper.checkDataRow(params, "new_lpn_store_code", 3L);
        checkHelper.checkDataRow(params, "new_lpn_vessel", 1L);

        checkHelper.checkDataRow(params, "mtrl_code", 3L);
        checkHelper.checkDataRow(params, "store_code", 3L);

    }

    /**
     * 扫枪-拆零
     * 调用:
     * public DataRow disposePartition(@RequestBody final Params params) {
     * this.resetRow(params, row);
     * 校验是否宣布
     * 整理必要的宣布转移单数据
     *
     * @param: [params, row]
     * @return: void
     */
    private void resetRow(Params params, DataRow row) {

        // 校验是否宣布
        this.checkIsScfm(params);
        // 获取宣布转移单
        this.getWmsStoreCfmHd(params, row);
        // 获取宣布转移单明细
        this.getWmsStoreCfmDts(params, row);

    }

    /**
     * 获取入库单明细(获取全部的)
     * 调用:
     * private void resetRow(Params params, DataRow row)
     * private void resetCfmTab(UpdateRowEventObject event, DataRow row)
     *
     * @param: [params, row]
     * @return: void
     */
    private void getWmsStoreCfmDts(DataRow params, DataRow row) {
        // Loads every detail line of the document into row.dts, whatever its quantity, quality
        // state or LPN.
        String sql = "select scfm_id,org_code,scfm_code,seq,sub_seq, lpn,lpn_qty,qlty_stat,qcdeal_qty  from wms_store_cfm_dt "
                + " where org_code =:org_code and scfm_code =:scfm_code ";
        DataTable table = masterDaoHelper.select(sql, params);
        row.setObject("dts", table);
    }

    /**
     * 获取宣布转移单(hd)
     *
     * @param params
     * @param row
     */
    private void getWmsStoreCfmHd(DataRow params, DataRow row) {
        // Loads the header through the generic check with check_type 1 and stores it under row.hd.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "wms_store_cfm_hd");
        in.setString("org_code", params.getString("org_code"));
        in.setString("scfm_code", params.getString("scfm_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("hd", dataRow);
    }

    /**
     * 移入容器检查
     *
     * @param params
     * @param row
     */
    private void checkLpnVessel(DataRow params, DataRow row) {
        // Skipped only when new_lpn_vessel is present but empty. If the key is missing, the check
        // still runs.
        if (params.existsAndIsEmpty("new_lpn_vessel")) {
            return;
        }
        DataRow in = new DataRowImpl();
        // The service expects the a-prefixed key names, except for lpn, which stays unprefixed.
        in.setObject("aorg_code", params.getObject("org_code"));
        in.setObject("ascfm_code", params.getObject("scfm_code"));
        in.setObject("alpn", params.getObject("new_lpn_vessel"));
        in.setObject("amtrl_code", params.getObject("mtrl_code"));
        in.setObject("astore_code", params.getObject("new_lpn_store_code"));
        in.setObject("lpn", params.getObject("lpn"));
        wmsStoreCfmHdService.checkLpnVessel(in);
    }

    /**
     * 校验扫枪-拆零参数
     *
     * @param params
     */
    private void checkPartitionParams(DataRow params) {
        // 组织编码
        checkHelper.checkDataRow(params, "org_code", 3L);
        // 宣布转移单编码
        checkHelper.checkDataRow(params, "scfm_code", 3L);
        // LPN
        checkHelper.checkDataRow(params, "lpn", 3L);

        checkHelper.checkDataRow(params, "wp_pt_qty", 3L);
        checkHelper.checkDataRow(params, "new_lpn_qlty_stat", 3L);
        checkHelper.checkDataRow(params, "new_lpn_qc_scfm_stat", 3L);
        checkHelper.checkDataRow(params, "new_lpn_store_code", 3L);
        checkHelper.checkDataRow(params, "new_lpn_vessel", 1L);

        checkHelper.checkDataRow(params, "mtrl_code", 3L);
        checkHelper.checkDataRow(params, "store_code", 3L);

    }

    /**
     * 校验组织编码和宣布转移单编码参数
     *
     * @param params
     */
    private void checkIsScfmParams(Params params) {
        // Shared by several endpoints that need only the document key.
        checkHelper.checkDataRow(params, "org_code", 3L);
        checkHelper.checkDataRow(params, "scfm_code", 3L);
    }

    /**
     * 宣布存储地点
     *
     * @param params
     * @param result
     */
    private void masterDisposeStoreDt(DataRow params, DataRow result) {
        // org_code和scfm_code必须存在
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("scfm_code")) {
            // Without both keys the result is left unchanged and no query runs.
            return;
        }

        // Linked sets drop duplicate stores and keep the order in which they are first seen.
        Set<String> ok = new LinkedHashSet<>();
        Set<String> ng = new LinkedHashSet<>();
        BigDecimal goodQty = BigDecimal.ZERO;
        BigDecimal badQty = BigDecimal.ZERO;
        int lpnCn = 0;

        String sql = "select org_code,scfm_code,seq,sub_seq,store_code,\n" +
                " qlty_stat,lpn,lpn_qty,qcdeal_qty \n" +
                " from wms_store_cfm_dt  \n" +
                " where org_code =:org_code and scfm_code =:scfm_code ";

        DataTable dataTable = masterDaoHelper.select(sql, params);

        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            // 合格品
            if (2 == row.getInt("qlty_stat")) {
                goodQty = NumberUtils.add(goodQty, row.getNumeric("lpn_qty"));
                ok.add(row.getString("store_code") + ",");
                // 不良品
                badQty = NumberUtils.add(badQty, row.getNumeric("qcdeal_qty"));
            }
            if (3 == row.getInt("qlty_stat")) {
                // 不良品
                badQty = NumberUtils.add(badQty, row.getNumeric("lpn_qty"));
                // 不良品
                if (row.existsAndNotEmpty("qcdeal_qty")) {
                    badQty = NumberUtils.add(badQty, row.getNumeric("qcdeal_qty"));
                }
                ng.add(row.getString("store_code") + ",");
            }
            // LPN lines are counted whatever their quality state.
            if (row.existsAndNotEmpty("lpn")) {
                lpnCn++;
            }
        }
        String temp1 = "";
        String temp2 = "";
        // Each store was stored with a trailing comma, so joining them and dropping the last
        // character gives "S1,S3" from "S1," and "S3,".
        if (ok.size() > 0) {
            Iterator<String> iterator = ok.stream().iterator();
            while (iterator.hasNext()) {
                temp1 += iterator.next();
            }
            // 去除最后一个逗号
            temp1 = temp1.substring(0, temp1.length() - 1);
        }

        if (ng.size() > 0) {
            Iterator<String> iterator = ng.stream().iterator();
            while (iterator.hasNext()) {
                temp2 += iterator.next();
            }
            temp2 = temp2.substring(0, temp2.length() - 1);
        }
        // 合格品
        result.setObject("ok_store_code", temp1);
        // 不合格品
        result.setObject("ng_store_code", temp2);
        // LPN
        result.setObject("lpn_cn", lpnCn);
        // 合格品
        result.setObject("good_qty", goodQty);
        // 不合格品
        result.setObject("bad_qty", badQty);
    }

    /**
     * Runs for each edited detail row. It loads the stored detail, the document's details and the
     * header into row, recomputes lpn_qty from the change in qcdeal_qty, enforces bonded
     * consistency, and then hands the event and row to the service.
     */
    private void disBeNotGoodWmsstoreCfmDtRow(UpdateRowEventObject event) {
        DataRow row = new DataRowImpl();
        // 重置tab内容
        this.resetCfmTab(event, row);
        // 数量校验
        this.disBeWmsstoreCfmDtRowQcdealQty(event, row);
        // 查询该库存地点是否为保税库存
        // 校验是否保税
        this.disBeWmsstoreCfmDtRowBonded(event, row);

        DataRow par = new DataRowImpl();
        par.setObject("event", event);
        par.setObject("row", row);
        // The service receives both the event, with the edited values, and row, with the stored
        // data, through one parameter row.
        wmsStoreCfmHdService.disBeUnWmsstoreCfmDtRow(par);
    }

    /**
     * 校验是否保税
     * 从物料入手
     * 要么全是,要么全不是
     *
     * @Param: [event, row]
     * @return: void
     */
    private void disBeWmsstoreCfmDtRowBonded(UpdateRowEventObject event, DataRow row) {
        DataRow parentRow = event.getParentRow();
        // org_code comes from the parent header, falling back to its old value when the current
        // one is absent.
        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        DataRow currentRow = event.getCurrentRow();

        // 校验是否开启校验
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
        //* 1是不启用
        if (1 == bsp035) {
            return;
        }
        // When the edit does not touch store_code, there is nothing to compare.
        if (currentRow.notExists("store_code")) {
            return;
        }

        // Needs row.hd, which resetCfmTab has already loaded.
        DataRow hd = row.getObject("hd", DataRow.class);
        // 1:物料是否保税
        boolean flag = checkCfmIsBondedWmsBsMtrl(hd);
        // 2:存储地点是否保税
        if (flag && !checkCfmIsBondedBsStore(currentRow, parentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", new Object[]{messageHelper.get("column.mtrl_code"), hd.getString("mtrl_code"), messageHelper.get("column.store_code"), currentRow.getString("store_code")}));
        }

        if (!flag && checkCfmIsBondedBsStore(currentRow, parentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", new Object[]{messageHelper.get("column.mtrl_code"), hd.getString("mtrl_code"), messageHelper.get("column.store_code"), currentRow.getString("store_code")}));
        }

    }

    /**
     * 校验存储地点是否保税
     *
     * @param current
     * @param parentRow
     * @return
     */
    private boolean checkCfmIsBondedBsStore(DataRow current, DataRow parentRow) {

        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        DataRow in = new DataRowImpl();
        in.setObject("org_code", orgCode);
        in.setObject("store_code", current.getString("store_code"));
        String sql = "select is_bonded  from bs_store where org_code =:org_code and store_code =:store_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", new Object[]{messageHelper.get("column.store_code"), current.getString("store_code"), orgCode}));
        }
        // Only "y" counts as bonded; any other value or null is not bonded.
        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }
        return false;
    }

    /**
     * 校验物料是否保税
     *
     * @param hd
     * @return
     */
    private boolean checkCfmIsBondedWmsBsMtrl(DataRow hd) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", hd.getObject("org_code"));
        in.setObject("mtrl_code", hd.getObject("mtrl_code"));
        String sql = "select is_bonded  from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            return false;
        }
        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }
        return false;
    }

    /**
     * 获取Tab内容宣布转移单明细(resetCfmTab)
     * private void disBeNotGoodWmsstoreCfmDtRow(UpdateRowEventObject event) {
     * this.resetCfmTab(event, row);
     *
     * @param: [event, row]
     * @return: void
     */
    private void resetCfmTab(UpdateRowEventObject event, DataRow row) {
        // 获取宣布转移单明细
        this.getWmsStoreCfmDtTab(event, row);
        // 获取宣布转移单
        DataRow dt = row.getObject("dt", DataRow.class);
        // The document key is taken from the stored detail line rather than from the edited row,
        // which may not carry it.
        DataRow params = new DataRowImpl();
        params.setObject("org_code", dt.getObject("org_code"));
        params.setObject("scfm_code", dt.getObject("scfm_code"));
        this.getWmsStoreCfmDts(params, row);
        this.getWmsStoreCfmHd(params, row);
    }

    /**
     * 获取Tab内容宣布转移单明细(根据sql)
     * 调用:
     * private void resetCfmTab(UpdateRowEventObject event, DataRow row) {
     * this.getWmsStoreCfmDtTab(event, row);
     *
     * @param: [event, row]
     * @return: void
     */
    private void getWmsStoreCfmDtTab(UpdateRowEventObject event, DataRow row) {
        // The edited row supplies old_global_id, which locates the stored version of the line; it
        // is stored under row.dt.
        DataRow currentRow = event.getCurrentRow();
        String sql = "select scfm_id,lpn,lpn_qty,qcdeal_qty,qlty_stat,qc_scfm_stat,ext_lpn,store_code,scsrc_lpn,seq,sub_seq,org_code,scfm_code from wms_store_cfm_dt where global_id=:old_global_id ";
        // 保存数据
        row.setObject("dt", masterDaoHelper.selectOne(sql, currentRow));
    }


    /**
     * 校验宣布转移单(qcdeal_qty)
     * 调用:
     * private void disBeNotGoodWmsstoreCfmDtRow(UpdateRowEventObject event) {
     *
     * @param: [event, row]
     * @return: void
     */
    private void disBeWmsstoreCfmDtRowQcdealQty(UpdateRowEventObject event, DataRow row) {
        DataRow currentRow = event.getCurrentRow();
        // Without old_qcdeal_qty the quantity is taken as unchanged and nothing is recomputed.
        if (currentRow.notExists("old_qcdeal_qty")) {
            return;
        }
        // 原来的数量
        BigDecimal oldQcdealQty = currentRow.getNumeric("old_qcdeal_qty");
        // 现在的数量
        BigDecimal qcdealQty = currentRow.getNumeric("qcdeal_qty");
        // 数量(查询全)
        DataRow dt = row.getObject("dt", DataRow.class);
        // The base is the stored lpn_qty from row.dt, not a value sent by the client.
        BigDecimal lpnQty = dt.getNumeric("lpn_qty");
        currentRow.setObject("lpn_qty", NumberUtils.subtract(lpnQty, NumberUtils.subtract(qcdealQty, oldQcdealQty)));
        currentRow.setObject("old_lpn_qty", lpnQty);
    }

    /**
     * 检查LPN(Lpn_scfm_code)
     * 用于查询拥有该LPN的宣布转移单
     *
     * @params: [selectParams, fixedParams]
     * @return: void
     */
    private void checkLpnScfmCode(SelectParams selectParams, DataRow fixedParams) {

        Collection<ConditionDto> aList = selectParams.getConditionDto("lpn_scfm_code");
        if (aList.isEmpty()) {
            return;
        }

        // Only one of the conditions is used.
        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
        //* 重置LPN为custom
        conditionDto.getCondition().setCustom("n");
        // 修改选项
        conditionDto.getCondition().setOperator("sql");
        //* 获取LPN重置lpn
        fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
        // Correlated through the outer alias xx; the LPN is matched by equality only.
        conditionDto.getCondition().setValue("exists (select 1  from wms_store_cfm_dt where xx.org_code = wms_store_cfm_dt.org_code and xx.scfm_code = wms_store_cfm_dt.scfm_code and lpn=:lpn)");

    }

    /**
     * 取lpns中的第一个作为lpn
     *
     * @params: [params]
     * @return: void
     */
    private void laterCheckStepScanLpn(DataRow params) {

        if (params.existsAndNotEmpty("lpns")) {
            List<String> lpns = params.getObject("lpns", List.class);
            params.setObject("lpn", lpns.get(0));
        }

    }

    /**
     * Loads the LPN's registry entry and, if it is a container, requires it to have a tree entry.
     */
    private void checkLpnScfmCodeLpnType(DataRow params) {
        DataRow row = new DataRowImpl();

        // 1:获取BsLpnReg
        this.checkLpnScfmCodeLpnTypeBsLpnReg(params, row);
        // 2:如果是容器则校验
        this.checkLpnScfmCodeLpnTypeBsLpnTree(params, row);

    }

    /**
     * Relies on row.lpn_reg being set, which the registry step guarantees by throwing when it is
     * missing.
     */
    private void checkLpnScfmCodeLpnTypeBsLpnTree(DataRow params, DataRow row) {
        DataRow lpnRes = row.getObject("lpn_reg", DataRow.class);

        // 容器LPN
        if (2 == lpnRes.getInt("lpn_type")) {
            this.checkBsLpnTree(params);
        }

    }

    private void checkBsLpnTree(DataRow params) {
        // Unlike the tree lookup in checkLpnAndGetScfmId, this one also filters by org_code.
        String sql = "select org_code,tree_node,lpn  from bs_lpn_tree where org_code =:org_code and lpn =:lpn ";
        if (!masterDaoHelper.hasData(sql, params)) {
            String lpnMessage = messageHelper.get("column.lpn");
            String lpn = params.getString("lpn");
            String message = messageHelper.getAsFormat("wms.msg.0006", lpnMessage, lpn);
            throw new BusinessException(message);
        }
    }

    private void checkLpnScfmCodeLpnTypeBsLpnReg(DataRow params, DataRow row) {
        String sql = "select org_code,lpn,lpn_type,lpn_loc_stat,mtrl_code,lpn_qty \n" +
                "from bs_lpn_reg where org_code=:org_code and lpn =:lpn ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // An LPN that is not in the registry stops the check with message 0305.
        if (null == dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0305", params.getObject("lpn")));
        }
        row.setObject("lpn_reg", dataRow);
    }

    /**
     * @params: [params, conditionDto]
     * @return: void
     */
    private void resetLpnScfmCodeData(DataRow params, ConditionDto conditionDto) {
        // Concatenation makes the condition value a string before it is bound as lpn.
        params.setObject("lpn", conditionDto.getCondition().getValue() + "");
        //* 获取组织编码
        params.setObject("org_code", requestHelper.getUser().getOrgCode());
    }

    /**
     * 扫枪-查询扫码数据
     *
     * @params: [params]
     * @return: void
     */
    private void checkStepScanLpn(DataRow params) {
        //* 校验LPN
        checkHelper.checkDataRow(params, "lpn", 3L);
        // The scanned value may be a QR code; the service's answer replaces lpn, so later steps
        // see the resolved LPN.
        String lpnQrcode = params.getString("lpn");
        String orgCode = params.getString("org_code");

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setObject("org_code", orgCode);
        strategyDataRow.setObject("lpn_qrcode", lpnQrcode);
        lpnQrcode = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpnQrcode);
    }

    /**
     * LPN回写
     *
     * @params: [params, result]
     * @return: void
     */
    private void checkLpnResultResetData(DataRow params, DataRow result) {
        // Expects checkLpnData to have stored the detail under row.dt; the copied keys match those
        // of checkLpnAndGetScfmId.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dt = row.getObject("dt", DataRow.class);
        result.setObject("mtrl_code", dt.getObject("mtrl_code"));
        result.setObject("mtrl_name", dt.getObject("mtrl_name"));
        result.setObject("mtrl_desc", dt.getObject("mtrl_desc"));
        result.setObject("store_code", dt.getObject("store_code"));
        result.setObject("scfm_id", dt.getObject("scfm_id"));
        result.setObject("lpn_qty", dt.getObject("lpn_qty"));
        result.setObject("qlty_stat", dt.getObject("qlty_stat"));
        // 该物料是否保税
        result.setObject("is_bonded", dt.getObject("is_bonded"));
        // LPN编码lpn(存在数量)
        result.setObject("lpn", dt.getObject("lpn"));
        // 内部LPN编码(存在数量)
        result.setObject("ext_lpn", dt.getObject("ext_lpn"));
    }

    /**
     * 校验LPN
     * 调用:
     * public DataRow checkLpn(@RequestBody final Params params) {
     * this.checkLpnData(params);
     * 根据组织编码,宣布转移单编码,LPN获取入库单明细
     *
     * @params: [params]
     * @return: void
     */
    private void checkLpnData(DataRow params) {
        // row comes from checkLpnParsms, so it exists here.
        DataRow row = params.getObject("row", DataRow.class);
        // The extra sequence-LPN check runs only when type_seq is sent.
        if (params.existsAndNotEmpty("type_seq")) {
            bsLpnCommonService.checkSeqLpn(params.getString("lpn"), params.getString("org_code"));
        }
        // Unlike checkLpnAndGetScfmId, this matches dt.lpn exactly, with no container or quantity
        // filter, and takes a single row.
        String sql = "select dt.*,bm.mtrl_name,bm.mtrl_desc,hd.mtrl_code,w.is_bonded  from wms_store_cfm_dt dt \n" +
                "left join wms_store_cfm_hd hd on hd.org_code = dt.org_code \n" +
                "and hd.scfm_code = dt.scfm_code \n" +
                "left join bs_mtrl bm on bm.org_code = dt.org_code and bm.mtrl_code = hd.mtrl_code \n" +
                "left join wms_bs_mtrl w on w.org_code = hd.org_code and w.mtrl_code = hd.mtrl_code \n" +
                "where dt.org_code =:org_code and dt.scfm_code =:scfm_code and dt.lpn=:lpn ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (null == dataRow) {
            String scfmCode = params.getString("scfm_code");
            String lpn = params.getString("lpn");
            String message = messageHelper.getAsFormat("wms.msg.0306", new Object[]{lpn, scfmCode});
            throw new BusinessException(message);
        }
        row.setObject("dt", dataRow);
    }

    private void checkLpnParsms(DataRow params) {
        //* 校验组织编码
        checkHelper.checkDataRow(params, "org_code", 3L);
        //* 校验宣布转移单编码
        checkHelper.checkDataRow(params, "scfm_code", 3L);
        //* 校验LPN
        checkHelper.checkDataRow(params, "lpn", 3L);
        // Ensures a row container exists, because checkLpnData writes into it without checking.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * Confirms one row with the same check-then-save pair as batch audit, but any exception
     * propagates to the caller.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        //校验
        DataRow saveParams = wmsScfmCommonService.checkByAuditOne(dataRow);
        //执行
        wmsScfmCommonService.saveByAuditOne(saveParams);
    }

    /**
     * 确认
     * 用于批量审核
     */
    public DataRow confirm(Params params) {
        // Delegates to the inherited confirm flow, which presumably calls confirmRow for the rows
        // it processes.
        return internalConfirm(params);
    }
}
