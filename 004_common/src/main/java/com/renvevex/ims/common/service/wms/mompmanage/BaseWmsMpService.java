/*
 * Provides the shared steps of material-picking services: checks of scanned codes, LPNs and
 * devices, reads and updates of the device queue wms_swh_queue, light colour bookkeeping,
 * over-issue and split checks, and the stock, LPN tree and issue-record writes made when stock is
 * picked. One params DataRow passes through the steps and is changed along the way, carrying
 * is_run_lock_lpn, swh_lotno, integer_mtrl_row, need_Lpn_qty, mn_inc and stock_update_row between
 * calls, so call order matters. Base methods that throw an override message, and empty hooks,
 * leave material lists, recommendations and saves to subclasses. Strategy switches decide which
 * device flows and checks apply.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpQueueService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.ArrayList;
import java.util.stream.Collectors;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.Collections;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import java.math.RoundingMode;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.Map;

/**
 * Subclasses supply the concrete material detail, recommendations, wave reference type and saves.
 * Helpers such as checkHelper, messageHelper, masterDaoHelper, requestHelper and uuidHelper are
 * used here without being declared in this class, so they come from BaseService.
 */
public class BaseWmsMpService extends BaseService {
    /**
     * 生产单组生产单对象
     */
    protected static final String MO_GRP_MO_DT_TABLE = "mo_grp_mo_dt_table";

    /**
     * 齐料单明细对象。<br />
     * 用于返回查询明细
     */
    public static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * 推荐单明细对象
     */
    protected static final String RECOMMEND_DT_TABLE = "recommend_dt_table";

    /**
     * 库存明细对象
     */
    protected static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

    /**
     * 拆分出量
     */
    protected static final String SPLIT_OUT_QTY = "split_out_qty";

    /**
     * 单批需求量
     */
    protected static final String NEED_LPN_QTY = "need_Lpn_qty";

    /**
     * 拆分标记
     */
    protected static final String SPLIT_FLAG = "split_flag";

    /**
     * Reads, filters and deletes device queue rows and light colour records; most device-related
     * methods below route through it.
     */
    @Autowired
    protected WmsSwhDevService wmsSwhDevService;

    /**
     * Sends commands to the physical devices: light on, take out, cancel take out and batch take
     * out.
     */
    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;

    /**
     * Every device step and several quantity checks read these strategy switches before acting.
     */
    @Autowired
    protected WmsStrategyService wmsStrategyService;

    /**
     * Pack LPN validation and LPN tree maintenance (relations, child lists, serial data).
     */
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    /**
     * Used for user material and store power checks, the business log writer and the local
     * parameter update.
     */
    @Autowired
    protected BsService bsService;

    /**
     * Resolves a scanned LPN QR code to the LPN it stands for.
     */
    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;

    /**
     * Stock attribute checks by LPN or by material, and the bulk-material judgement used for
     * outgoing QC.
     */
    @Autowired
    protected BsLpnStockService bsLpnStockService;

    /**
     * Wraps the custom interface call made by wmsGetMtrlMpTableDataApi.
     */
    @Autowired
    protected WmsServiceIntercept wmsServiceIntercept;

    /**
     * Performs the actual LPN and material splits, and creates a new LPN when a whole LPN is
     * moved.
     */
    @Autowired
    protected WmsInStorePartByLpnService wmsInStorePartByLpnService;

    /**
     * RC code lookups used by checkRcData, addBsRcLpnList and setRcDataInParams.
     */
    @Autowired
    protected BsRcService bsRcService;

    /**
     * Moisture-sensitive overdue check for an LPN.
     */
    @Autowired
    protected WmsMsdManageService wmsMsdManageService;

    /**
     * Stocktake lock lookup used by checkTsLockData.
     */
    @Autowired
    protected WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;

    @Autowired
    protected WmsMnMpQueueService wmsMnMpQueueService;

    /**
     * Turns stored code values such as swh_op_type or wave_ref_type into display names for
     * messages.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Supplies the allowed over-issue material levels read by isAllowMtrlOver.
     */
    @Autowired
    protected WmsMoCommonService wmsMoCommonService;

    /**
     * Formats fifo_date in LPN descriptions; it is private, so subclasses cannot use it directly.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 设置查询物料明细时的参数的第三属性，是否获取表格数据
     *
     * @param tableParams 表格参数对象
     */
    protected void setSelectTableThirdAttr(DataRow tableParams) {
        // Pairs with isGetTableThird: a caller marks params with this flag here, and later code
        // tests it through isGetTableThird.
        tableParams.setString("is_get_table_third", "y");
    }

    /**
     * 判断是否获取表格数据
     *
     * @param params 请求参数
     * @return true:是，false:否
     */
    protected boolean isGetTableThird(DataRow params) {
        // An absent key reads as an empty string, so only an explicit "y" returns true.
        return StringUtils.equals("y", getStringOrDefaultBlank(params, "is_get_table_third"));
    }

    /**
     * 检查分步扫描参数，默认不做检查，由子类覆写
     *
     * @param params 请求参数
     */
    public void checkStepScanAndBlind(DataRow params) {
    }

    /**
     * Thin wrapper that packs the table from getMoGrpMoDtTable under MO_GRP_MO_DT_TABLE for the
     * client.
     */
    public DataRow getMoGrpMoDt(DataRow params) {
        DataTable dataTable = getMoGrpMoDtTable(params);
        DataRow result = DataRowImpl.create();
        result.setObject(MO_GRP_MO_DT_TABLE, dataTable);
        return result;
    }

    /**
     * Lists every MO in the same group as the requested MO, ordered by planned start date.
     */
    protected DataTable getMoGrpMoDtTable(DataRow params) {
        // 工单
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        // checkData on bs_mo with flag 1L loads the MO described by params. A row without mo_code
        // is treated as not found and reported with wms.msg.1238, using the code the client asked
        // for.
        if (bsMoRow.notExistsOrIsEmpty("mo_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1238",
                    new Object[]{params.getString("mo_code")}));
        }
        // The group is taken from the stored MO, not from params, so the client cannot widen the
        // list by sending a different mo_grp.
        String moGrp = bsMoRow.getString("mo_grp");
        StringBuilder query = new StringBuilder();
        // Schedule, customer and production line are left-joined, so MOs without a schedule still
        // appear with empty line and dates. The product view is inner-joined, so an MO whose
        // product is missing from vi_bs_prod is dropped.
        query.append("select a.erp_mo,a.mo_code,a.p_qty,a.prod_code,c.prod_name,c.prod_desc,a.cust_code,d.cust_name,\n");
        query.append("  b.pl_code,e.pl_name,b.pbdate,b.pedate,a.mtrl_mp_stat,a.mo_stat\n");
        query.append("from bs_mo a \n");
        query.append("  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n");
        query.append("  inner join vi_bs_prod c on a.org_code=c.org_code and a.prod_code=c.prod_code\n");
        query.append("  left join bs_cust d on a.cust_code=d.cust_code\n");
        query.append("  left join bs_pl e on a.org_code=e.org_code and b.pl_code=e.pl_code\n");
        query.append("where a.org_code=:org_code\n");
        query.append("  and a.mo_grp=:mo_grp\n");
        query.append("order by b.pbdate\n");
        // Only org_code and the looked-up group are bound, which keeps other request keys out of
        // the query.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_grp", moGrp);
        return masterDaoHelper.select(query.toString(), checkParams);
    }

    /**
     * The subclass builds the table, then the filterMtrlDtByUserPower hook may remove rows in
     * place before the table is wrapped under WMS_MN_MTRL_DT_TABLE.
     */
    public DataRow getMpMnMtrlDt(DataRow params) {
        DataTable dataTable = getMpMnMtrlDtTable(params);
        filterMtrlDtByUserPower(params, dataTable);
        DataRow result = DataRowImpl.create();
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * Empty by default, so rows are filtered only when a subclass overrides this hook.
     */
    protected void filterMtrlDtByUserPower(DataRow params, DataTable dataTable) {
    }

    /**
     * Every subclass that serves material detail must override this. getMpMnMtrlDt and
     * checkStepSelectMtrlTable both call it, and the base version throws.
     */
    protected DataTable getMpMnMtrlDtTable(DataRow params) {
        throw new BusinessException(getOverrideFuncExceptionMsg("getMpMnMtrlDtTable"));
    }

    /**
     * The base version throws; a subclass must supply the LPN stock detail.
     */
    public DataRow getMpLpnStockDt(DataRow params) {
        throw new BusinessException(getOverrideFuncExceptionMsg("getMpLpnStockDt"));
    }

    /**
     * 扫描前-获取齐料推荐明细
     *
     * @param params 请求参数
     * @return 返回values对象，包含推荐明细集合对象
     */
    public DataRow getRecommendDt(DataRow params) {
        // The base version throws the override message naming this method.
        throw new BusinessException(getOverrideFuncExceptionMsg("getRecommendDt"));
    }

    /**
     * Builds the "please override this parent method in a subclass: name()" text shared by all
     * unimplemented base methods.
     */
    protected String getOverrideFuncExceptionMsg(String functionName) {
        return "请在子类中覆写该父类方法：" + functionName + "()";
    }

    /**
     * 获取用户所选择的物料单对象
     *
     * @param params 请求参数
     * @return 返回用户所选择的物料单对象
     */
    protected DataRow getSelectTableRow(DataRow params) {
        // Precondition: params carries WMS_MN_MTRL_DT_TABLE with at least one row. Unlike
        // checkStepSelectMtrlTableCommon, this method does not check for that first.
        DataTable dataTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        return dataTable.get(0);
    }

    /**
     * 获取子件选择项
     * 从工单料位信息中获取设备对应的子件
     *
     * @param params 参数对象
     * @return 选项列表
     */
    public DataTable selectSubCode(DataRow params) {
        // Returns an empty option table when dev_code is absent, so the client gets no choices
        // rather than an error.
        DataTable dataTable = new DataTable();
        if (params.existsAndNotEmpty("dev_code")) {
            // Once dev_code is present, org_code and dev_code are both required.
            checkHelper.checkParams(params, new String[]{"org_code", "dev_code"}, 3L);
            boolean needCheckMtrlPowerFlg = false;
            // The material-power filter is considered only when the request sets
            // check_user_mtrl_power_for_mo_mp to "y". bsIsMtrlUserPower then decides whether the
            // current user is restricted for control item 3.
            if ("y".equals(DataRowUtils.getStringOrDef(params, "check_user_mtrl_power_for_mo_mp", ""))) {
                // 开启卡控时，判断当前用户是否需要校验物料权限（auser_ctl_item=3）
                DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code"});
                checkMtrlPowerParams.setInt("auser_ctl_item", 3);
                checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
                needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
            }
            StringBuilder query = new StringBuilder();
            query.append("select bs_mo_mtrlloc.sub_code from bs_mo_mtrlloc \n");
            query.append("inner join bs_mo on bs_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo.mo_code=bs_mo_mtrlloc.mo_code \n");
            query.append("where bs_mo_mtrlloc.org_code=:org_code \n");
            query.append("and bs_mo_mtrlloc.dev_code=:dev_code \n");
            // select_mo_grp only chooses the branch; the value bound is params' mo_grp. Callers
            // setting select_mo_grp must therefore also supply mo_grp. Without select_mo_grp the
            // filter uses mo_code.
            if (params.existsAndNotEmpty("select_mo_grp")) {
                query.append("and bs_mo.mo_grp=:mo_grp \n");
            } else {
                query.append("and bs_mo_mtrlloc.mo_code =:mo_code \n");
            }
            // Wrapping user_ctl_range and the item in commas makes LIKE match whole list entries
            // only. For example, ",1,3," matches "%,3,%" but ",13," does not.
            if (needCheckMtrlPowerFlg) {
                query.append(" and exists(select 1 from bs_mtrl_user x1 where x1.org_code=bs_mo_mtrlloc.org_code \n");
                query.append(" and x1.mtrl_code=bs_mo_mtrlloc.mtrl_code and x1.user_code=:user_code \n");
                query.append(" and ',' || user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')\n");
                // These binds are written into the caller's params and stay there after the call
                // returns.
                params.setInt("user_ctl_item", 3);
                params.setString("user_code", requestHelper.getUser().getUserCode());
            }
            // Grouping removes duplicate sub codes that come from several material locations of
            // the same device.
            query.append("group by bs_mo_mtrlloc.sub_code \n");
            query.append("order by bs_mo_mtrlloc.sub_code\n");
            DataTable subTable = masterDaoHelper.select(query.toString(), params);
            if (subTable.isNotEmpty()) {
                subTable.forEach(subRow -> {
                    DataRowImpl info = new DataRowImpl();
                    info.setString("value", subRow.getString("sub_code"));
                    info.setString("label", subRow.getString("sub_code"));
                    // 选项只有一项时，默认选中
                    info.setString("selected", subTable.size() == 1 ? "y" : "n");
                    dataTable.add(info);
                });
                // Declares the three option columns as string-typed for the client table.
                dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
                dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
                dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
            }
        }
        return dataTable;
    }

    /**
     * <pre>
     * 填充整数标记数据。
     * 用量或数量存在小数时，对应物料及主件标记为n，否则为y。
     * </pre>
     *
     * @param params 请求参数
     * @param row    表格行信息
     */
    protected void setIntegerMtrlData(DataRow params, DataRow row) {
        // Builds a map stored in params under integer_mtrl_row, keyed "mtrl_<code>" and
        // "main_<code>". It records whether each material and each main part can be computed in
        // whole numbers. isIntegerCalcByMtrl and isIntegerCalcByMain read it, so this must run
        // over the rows first. Once a key is "n" it never turns back to "y". Example: row A under
        // main M with tn_qty 2.5 sets mtrl_A and main_M to "n". A later row B under M with tn_qty
        // 3 sets mtrl_B to "y" but leaves main_M at "n".
        DataRow integerMtrlRow = CaseSensitiveDataRowImpl.create();
        // Reusing the map already in params lets results accumulate across calls made for each row
        // of a table.
        if (params.exists("integer_mtrl_row")) {
            integerMtrlRow = params.getObject("integer_mtrl_row", DataRow.class);
        } else {
            params.setObject("integer_mtrl_row", integerMtrlRow);
        }
        // The prefixes keep a code that is used both as a material and as a main part from sharing
        // one entry.
        String mtrlCodeKey = "mtrl_" + row.getString("mtrl_code");
        String mainCodeKey = "main_" + row.getString("main_code");
        // A material already marked fractional is skipped, so a later whole-number row cannot
        // overwrite its "n".
        if ("n".equals(getStringOrDefaultBlank(integerMtrlRow, mtrlCodeKey))) {
            return;
        }
        // A value counts as fractional when it differs from its truncated long value, e.g. 2.5
        // against 2. Absent or null quantities are not tested.
        if (row.existsAndNotNull("tn_qty")
                && NumberUtils.notEqual(row.getNumeric("tn_qty"), row.getNumeric("tn_qty").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        // Net quantity is tested the same way, after tn_qty; the first fractional value found
        // decides and returns.
        if (row.existsAndNotNull("nn_qty")
                && NumberUtils.notEqual(row.getNumeric("nn_qty"), row.getNumeric("nn_qty").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        // Dosage is tested last. Any one fractional value among tn_qty, nn_qty and dosage marks
        // both the material and its main part "n".
        if (row.existsAndNotNull("dosage")
                && NumberUtils.notEqual(row.getNumeric("dosage"), row.getNumeric("dosage").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        // "y" is written only for keys not yet present, so an earlier "n" on the main part, set by
        // another material, survives.
        if (integerMtrlRow.notExists(mtrlCodeKey)) {
            integerMtrlRow.setString(mtrlCodeKey, "y");
        }
        if (integerMtrlRow.notExists(mainCodeKey)) {
            integerMtrlRow.setString(mainCodeKey, "y");
        }
    }

    /**
     * 通过物料编码判断是否按整数计算。
     *
     * @param params   请求参数
     * @param mtrlCode 子件编码
     * @return true:是，false:否
     */
    protected boolean isIntegerCalcByMtrl(DataRow params, String mtrlCode) {
        // Fails through checkParams when integer_mtrl_row is missing, which means
        // setIntegerMtrlData has not run for this request.
        checkHelper.checkParams(params, "integer_mtrl_row", 3L);
        DataRow integerMtrlRow = params.getObject("integer_mtrl_row", DataRow.class);
        String mtrlCodeKey = "mtrl_" + mtrlCode;
        // A material code never seen reads as null and therefore returns false.
        return "y".equals(integerMtrlRow.getString(mtrlCodeKey));
    }

    /**
     * 通过主件编码判断是否按整数计算。
     *
     * @param params   请求参数
     * @param mainCode 主件编码
     * @return true:是，false:否
     */
    protected boolean isIntegerCalcByMain(DataRow params, String mainCode) {
        // Same rule as isIntegerCalcByMtrl, keyed by main part: true only when no row under that
        // main part had a fractional quantity.
        checkHelper.checkParams(params, "integer_mtrl_row", 3L);
        DataRow integerMtrlRow = params.getObject("integer_mtrl_row", DataRow.class);
        String mainCodeKey = "main_" + mainCode;
        return "y".equals(integerMtrlRow.getString(mainCodeKey));
    }

    /**
     * 给DataRow行对象添加一个数量
     *
     * @param row  DataRow行对象
     * @param key  键
     * @param qty  数量
     */
    protected void addQtyToRow(DataRow row, String key, BigDecimal qty) {
        // An absent key starts from zero. Adding 5 to a missing key stores 5, and adding 2
        // afterwards stores 7.
        row.setNumeric(key, NumberUtils.add(getNumberOrDefaultZero(row, key), qty));
    }

    /**
     * 获取键值
     *
     * @param row   行对象
     * @param codes 编码数组
     * @return 返回键值
     */
    protected String getKey(DataRow row, String... codes) {
        // Shortcut that builds the key with no prefix.
        return getKey(row, codes, "");
    }

    protected String getKey(DataRow row, String[] codes, String prefix) {
        // The prefix is put in front of whatever BsUtils.getKey builds from the listed columns of
        // the row.
        return prefix + BsUtils.getKey(row, codes);
    }

    /**
     * 是否主件。
     *
     * @param row 行对象
     * @return true:是，false:否
     */
    protected boolean isMain(DataRow row) {
        // The result hinges on is_main being "y". main_code must be non-null, because equals is
        // called on it.
        return "y".equals(row.getString("is_main")) && row.getString("main_code").equals(row.getString("main_code"));
    }

    /**
     * Reloads the current detail from the subclass so the client's selection is checked against
     * fresh data. It then runs the shared check and the subclass hook, in that order.
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        DataTable mtrlDtTable = getMpMnMtrlDtTable(params);
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        checkStepSelectMtrlTableAfter(params, mtrlDtTable);
    }

    /**
     * 选择齐料明细后的附加检查，默认不做检查，由子类覆写。
     *
     * @param params      请求参数
     * @param mtrlDtTable 明细表格参数
     */
    protected void checkStepSelectMtrlTableAfter(DataRow params, DataTable mtrlDtTable) {
    }

    private void checkStepSelectMtrlTableCommon(DataRow params, DataTable mtrlDtTable) {
        // A missing or empty selection table is rejected with wms.msg.0472.
        if (params.notExistsOrIsEmpty(WMS_MN_MTRL_DT_TABLE)) {
            throw new BusinessException(messageHelper.get("wms.msg.0472"));
        }
        DataTable selectMtrlDtTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        // Row 0 of the returned table is the user's selection.
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
        // 物料和主件都要匹配
        boolean existMtrlCodeFlag = mtrlDtTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(selectMtrlDtRow.getString("mtrl_code")) && row.getString("main_code").equals(selectMtrlDtRow.getString("main_code")));
        // A match needs both mtrl_code and main_code, because one material can appear under
        // several main parts. If the chosen row is no longer in the fresh detail, the first fresh
        // row replaces it inside the caller's table with rownum "1", and later steps work on the
        // replacement. The fresh table must then have at least one row.
        if (!existMtrlCodeFlag) {
            // 所选行已不在明细中时，改用明细首行
            DataRow row = mtrlDtTable.get(0);
            // The stale selection is removed before the replacement is added, keeping the
            // selection table at one row; the cast follows from DataTable.add taking DataRowImpl.
            selectMtrlDtTable.remove(0);
            row.setString("rownum", "1");
            selectMtrlDtTable.add((DataRowImpl) row);
            mtrlCode = row.getString("mtrl_code");
        }
        // mtrl_code and the material's mg_type are written back to params. mg_type then drives
        // isMgTypeLpn, isMgTypePartNo and isMgTypeLotno in later steps.
        params.setString("mtrl_code", mtrlCode);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
    }

    /**
     * 获取单个推荐信息，由子类实现。
     *
     * @param params 请求参数
     * @return 返回推荐对象
     */
    public DataRow getRecommendOne(DataRow params) {
        // The base version throws; a subclass returns one recommendation.
        throw new BusinessException(getOverrideFuncExceptionMsg("getRecommendOne"));
    }

    /**
     * 获取亮灯锁定信息
     *
     * @param params 参数
     * @return 返回亮灯锁定信息
     */
    public DataRow getTowerAndLightLockInfo(DataRow params) {
        // Delegates to the device service, which returns the devices locked for the reference in
        // params.
        return wmsSwhDevService.getLockSwhDevCodeByRefCode(params);
    }

    /**
     * Counts the smart center store queue rows (swh_dmd_type 5) for the device, ref_code and
     * swh_lotno by queue_status. Status 3 counts as success, 1 or 2 as pending, and any other
     * status, including 0, as failure. Example: statuses 3, 1, 0 give count 3, success 1, to_do 1,
     * fail 1.
     */
    public DataRow getSmartCenterStoreProcess(DataRow params) {
        DataRow result = DataRowImpl.create();
        // is_del and swh_dmd_type are written into the caller's params to bind the query, so they
        // remain set after the call.
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 5);
        StringBuilder query = new StringBuilder();
        query.append("select queue_status\n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del =:is_del and swh_dev_code =:smart_center_store_code\n");
        query.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        query.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // With no rows at all, every counter is zero and the lock info is appended, as when
        // nothing is pending.
        if (dataTable.isEmpty()) {
            result.setInt("count", 0);
            result.setInt("to_do", 0);
            result.setInt("success", 0);
            result.setInt("fail", 0);
            result.addAll(wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return result;
        }
        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        // The raw double cast lets the rows be iterated as DataRowImpl.
        for (DataRowImpl row : (List<DataRowImpl>) (List) dataTable.getRows()) {
            if (3 == row.getInt("queue_status")) {
                // 已完成
                successCount++;
            } else if (1 == row.getInt("queue_status") || 2 == row.getInt("queue_status")) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        result.setInt("count", dataTable.size());
        result.setInt("to_do", toDoCount);
        result.setInt("success", successCount);
        result.setInt("fail", failCount);
        // Lock info is added only once nothing is pending. While queue rows are still waiting, the
        // client gets the counters alone.
        if (toDoCount == 0) {
            // 没有待执行队列，返回亮灯信息；否则没有亮灯信息
            result.addAll(wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return result;
    }

    /**
     * 获取亮灯队列执行情况
     *
     * @param params 参数
     * @return 返回队列数量、待执行数、成功数、失败数
     */
    public DataRow getTowerProcess(DataRow params) {
        // Same counting as getSmartCenterStoreProcess, but for tower queue rows (swh_dmd_type 0)
        // bound by tower_code. Status 0 again falls into fail.
        DataRow result = DataRowImpl.create();
        params.setObject("is_del", "n");
        // Written into the caller's params, like the other process queries.
        params.setObject("swh_dmd_type", 0);
        StringBuilder query = new StringBuilder();
        query.append("select queue_status\n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del =:is_del and swh_dev_code =:tower_code\n");
        query.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        query.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        if (dataTable.isEmpty()) {
            result.setInt("count", 0);
            result.setInt("to_do", 0);
            result.setInt("success", 0);
            result.setInt("fail", 0);
            result.addAll(wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return result;
        }
        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        for (DataRowImpl row : (List<DataRowImpl>) (List) dataTable.getRows()) {
            if (3 == row.getInt("queue_status")) {
                // 已完成
                successCount++;
            } else if (1 == row.getInt("queue_status") || 2 == row.getInt("queue_status")) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        result.setInt("count", dataTable.size());
        result.setInt("to_do", toDoCount);
        result.setInt("success", successCount);
        result.setInt("fail", failCount);
        if (toDoCount == 0) {
            // 没有待执行队列，返回亮灯信息；否则没有亮灯信息
            result.addAll(wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return result;
    }

    /**
     * 获取亮灯货架队列执行情况
     *
     * @param params 参数
     * @return 返回队列数量、待执行数、成功数、失败数
     */
    public DataRow getInductShelfProcess(DataRow params) {
        // A missing or empty induct_shelf_code means all induct shelves for the reference and lot
        // are counted together.
        if (params.notExistsOrIsEmpty("induct_shelf_code")) {
            return getInductShelfProcess(params, "");
        } else {
            return getInductShelfProcess(params, params.getString("induct_shelf_code"));
        }
    }

    /**
     * Counts induct shelf queue rows (swh_dmd_type 4). Unlike the tower and smart store variants,
     * status 0 counts as pending here. Example: statuses 0, 3, 5 give to_do 1, success 1, fail 1.
     */
    private DataRow getInductShelfProcess(DataRow params, String inductShelfCode) {
        DataRow result = DataRowImpl.create();
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 4);
        StringBuilder query = new StringBuilder();
        query.append("select queue_status\n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del =:is_del\n");
        // Without a shelf code, no device filter is added to the query.
        if (StringUtils.isNotBlank(inductShelfCode)) {
            query.append("and swh_dev_code =:induct_shelf_code\n");
        }
        query.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        query.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        if (dataTable.isEmpty()) {
            result.setInt("count", 0);
            result.setInt("to_do", 0);
            result.setInt("success", 0);
            result.setInt("fail", 0);
            result.addAll(wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return result;
        }
        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        for (DataRowImpl row : (List<DataRowImpl>) (List) dataTable.getRows()) {
            boolean isTodo = 0 == row.getInt("queue_status") || 1 == row.getInt("queue_status") || 2 == row.getInt("queue_status");
            if (3 == row.getInt("queue_status")) {
                // 已完成
                successCount++;
            } else if (isTodo) {
                toDoCount++;
            } else {
                // 失败
                failCount++;
            }
        }
        result.setInt("count", dataTable.size());
        result.setInt("to_do", toDoCount);
        result.setInt("success", successCount);
        result.setInt("fail", failCount);
        // Lock info is also returned when no shelf was given, even if rows are still pending.
        if (toDoCount == 0 || StringUtils.isBlank(inductShelfCode)) {
            // 没有待执行队列或未指定货架时，返回亮灯信息
            result.addAll(wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return result;
    }

    /**
     * Default management types compared against. A subclass returning a list without 1 switches
     * the material-level branches on throughout this class.
     */
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(1);
    }

    /**
     * 比较的管理类型中是否包含1
     */
    protected boolean isMgTypeForLpn() {
        // True means LPN-level work. checkBsLpnStockAttribute, checkStepScanAndBlindBase,
        // checkStepScanExtLpn and updateBsLpnStockDtoAndLpnTree take their LPN branches on it.
        return getCompareMgType().contains(1);
    }

    /**
     * 检查步骤 - 选择下架方式
     * @param params
     */
    public void checkStepSelectMnOutWay(DataRow params) {
        // 检查：该出库方式是否有启用
        switch (params.getString("mn_out_way")) {
            // Each known mn_out_way requires its device strategy to be on, otherwise wms.msg.0486
            // names the device. mn_out_way must be non-null, because switching on a null String
            // throws NullPointerException.
            case "tower":
                if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.1")}));
                }

                break;
            case "smart_center_store":
                if (!wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.7")}));
                }

                break;
            case "ctu":
                if (!wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.4")}));
                }

                break;
            case "light_shelf":
                if (!wmsStrategyService.isUsedLightShelfByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2")}));
                }

                break;
            case "induct_shelf":
                // 检查：是否启用介质货架
                if (!wmsStrategyService.isUsedInductShelfByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.6")}));
                }

                break;
            // Lighting all or turning all off is allowed when either the light shelf or the induct
            // shelf strategy is on; only both being off is rejected.
            case "light_on_all":
            case "light_off_all":
                // 检查：是否启用灯光货架or介质货架 => 2个都未启用时，提示
                boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
                boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
                if (!isUseLightShelf && !isUseInductShelf) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
                }

                break;
            default:
                // Any other value is rejected with the "unsupported out way" text and the value
                // received.
                throw new BusinessException("不支持当前出库方式：" + params.getString("mn_out_way"));
        }


    }

    /**
     * 根据参照单号获取灯光货架颜色使用记录
     * @param params
     * @return
     */
    public DataRow getLightColourUseRecordByRefCode(DataRow params) {
        // ref_code is required before the device service is asked for the colour record in use.
        checkHelper.checkParams(params, new String[] {"ref_code"}, 3L);

        return wmsSwhDevService.getLightColourUseRecordByRefCode(params);
    }

    /**
     * 检查步骤 - 选择灯光货架颜色
     * @param params
     */
    public void checkStepSelectLightColour(DataRow params) {
        // is_flash is forced to "n" for this selection, so a later save writes a non-flashing
        // record.
        params.setString("is_flash", "n");
        // * 强制传人灯光颜色
        checkHelper.checkParams(params, new String[] {"light_colour"}, 3L);

        // 检查
        // CASE 1: 当前单号是否已有使用中灯光颜色
        // - FALSE: 检查所选灯光颜色是否可用
        // - TRUE : 拿单号的灯光颜色跟已选择灯光颜色比较，不一致时提示
        String lightColourCode = params.getString("light_colour");
        // The colour is also copied to swh_colour_code, the key the device service reads.
        params.setString("swh_colour_code", lightColourCode);
        // If the reference already has a colour in use, the chosen colour must equal it; otherwise
        // wms.msg.0901 names the colour in use.
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        if (colourUseRow != null) {
            // 同步单据的动态标准，必须保持一致
            if (params.notExistsOrIsEmpty("swh_dmd_code")) {
                // A missing swh_dmd_code is filled from the in-use record, so the colour name
                // lookup uses the same standard.
                params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            }

            if (!colourUseRow.getString("swh_colour_code").equals(lightColourCode)) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(colourUseRow.getString("swh_colour_code"), params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0901", new Object[] {swhColourName}));
            }
        } else {
            // 所选灯光颜色需在可用颜色中
            List<DataRow> list = getLightShelvesColourCanUse(params);
            // With no colour in use, the chosen one must be among the free colours.
            // getLightShelvesColourCanUse itself throws when none is free.
            DataRow colourRow = list.stream().filter(row -> {
                return row.getString("swh_colour_code").equals(lightColourCode);
            }).findAny().orElse(null);
            // wms.msg.0902 names the colour that is not available.
            if (colourRow == null) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(lightColourCode, params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0902", new Object[] {swhColourName}));
            }
        }


    }

    /**
     * 获取灯光货架可用的颜色选项：
     *  * 需排除使用中的灯光颜色
     * @param params
     * @return
     */
    public List<DataRow> getLightShelvesColourCanUse(DataRow params) {
        // Returns either the colour already in use for the reference, alone, or every configured
        // colour of the standard that no reference uses at the moment.
        List<DataRow> result = new ArrayList<>();

        // 灯光货架编号
        String lightShelfCode = "";
        // A light shelf code is taken first if given.
        if (params.existsAndNotEmpty("light_shelf_code")) {
            lightShelfCode = params.getString("light_shelf_code");
        }
        // 介质货架编号
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            // When both codes are present, the induct shelf code wins because it is read second.
            lightShelfCode = params.getString("induct_shelf_code");
        }

        // 检查：*机构 + 参照单号
        checkHelper.checkParams(params, new String[] {"org_code", "ref_code"}, 3L);

        // CASE 1: 当前单号是否已有使用中灯光颜色
        // - FALSE: 无
        // - TRUE : 返回使用中的颜色
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        // An in-use record short-circuits everything: it is returned as the only option, and
        // swh_dmd_code is filled from it if missing.
        if (colourUseRow != null) {
            // 同步单据的动态标准，必须保持一致
            if (params.notExistsOrIsEmpty("swh_dmd_code")) {
                params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            }

            result.add(colourUseRow);
            return result;
        }

        // 检查：未指定货架时，可能存在多个动态标准 => 提示选择动态标准选项
        if (StringUtils.isBlank(lightShelfCode)) {
            // Without a shelf code, the standard cannot be derived from a device. The device
            // service checks that exactly one swh_dmd_code is selected and throws otherwise.
            wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        }

        // CASE 2: 获取使用中的灯光颜色
        DataRow checkParams = DataRowImpl.create();
        // Only swh_dmd_code is bound, so colours used by any reference under this standard are
        // excluded.
        checkParams.setString("swh_dmd_code", params.getString("swh_dmd_code"));
        DataTable colourUseDataTable = wmsSwhDevService.getAllLightShelvesColourUseRecordList(checkParams);
        // The case-sensitive row serves as a set of colour codes in use.
        DataRow colourUseDataRow = CaseSensitiveDataRowImpl.create();
        colourUseDataTable.stream().forEach(useRecord -> colourUseDataRow.setString(useRecord.getString("swh_colour_code") , "y"));

        // CASE 3: 获取灯光颜色配置
        checkParams.setInt("swh_colour_cls", 0);
        // Configured colours are limited to swh_colour_cls 0.
        DataTable colourDataTable = wmsSwhDevService.getSwhColourBySwhDmdCode(checkParams);

        // CASE 4: CASE 3 排除 CASE 2
        // 控制逻辑：找不到可用灯光颜色 => 提示
        List<DataRow>  list = colourDataTable.stream().filter(colourRow -> colourUseDataRow.notExistsOrIsNull(colourRow.getString("swh_colour_code"))).collect(Collectors.toList());
        // Example: configured R, G and B with R in use returns G and B. If all are in use,
        // wms.msg.1447 names the standard.
        if (list != null && list.size() != 0) {
            return list;
        }

        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1447", new Object[] {params.getString("swh_dmd_code")}));
    }

    /**
     * 选择灯光颜色保存
     * @param params
     */
    @MasterTransactional
    public void saveBySelectLightColour(DataRow params) {
        // 灯光货架编号
        String lightShelfCode = BaseWmsMpService.getStringOrDefault(params, "light_shelf_code");
        // The shelf code read above defaults to "-" when absent; "-" is also the value that clears
        // older records below.
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");

        // 检查该参照单号是否已有灯光颜色
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        // Existing record on the same shelf: nothing changes. Existing record with shelf "-": all
        // records for the reference are deleted before inserting. Existing record on a different
        // real shelf: it is kept, and a second record is added.
        if (row != null) {
            // 已使用的货架编号相同 => 返回
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                return;
            }
            // 货架编号为"-"时 => 删除原先使用记录
            if ("-".equals(lightShelfCode)) {
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }

        DataRow addRow = DataRowImpl.create();
        // Each use record gets a fresh id from uuidHelper.
        addRow.setString("swh_colour_use_id", uuidHelper.next());
        addRow.setString("swh_dev_code", lightShelfCode);
        addRow.setString("swh_colour_code", lightColourCode);
        addRow.setString("swh_dmd_code", swhDmdCode);
        addRow.setString("is_flash", isFlash);
        addRow.setString("ref_code", params.getString("ref_code"));
        masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
    }

    /**
     * 介质货架选择灯光颜色保存
     * @param params
     */
    @MasterTransactional
    public void saveByInductShelfSelectLightColour(DataRow params) {
        // Links the scanned ext_lpn to the induct shelf queue first; that call does nothing unless
        // ext_lpn, induct_shelf_code and swh_lotno are present. The rest repeats
        // saveBySelectLightColour keyed by induct_shelf_code.
        updateInductShelfQueueByExtLpn(params);

        // 介质货架编号
        String lightShelfCode = BaseWmsMpService.getStringOrDefault(params, "induct_shelf_code");
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");

        // 检查该参照单号是否已有灯光颜色
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        // Same three cases as saveBySelectLightColour: same shelf returns, "-" clears, another
        // shelf adds a record.
        if (row != null) {
            // 已使用的货架编号相同 => 返回
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                return;
            }
            // 货架编号为"-"时 => 删除原先使用记录
            if ("-".equals(lightShelfCode)) {
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }

        DataRow addRow = DataRowImpl.create();
        addRow.setString("swh_colour_use_id", uuidHelper.next());
        addRow.setString("swh_dev_code", lightShelfCode);
        addRow.setString("swh_colour_code", lightColourCode);
        addRow.setString("swh_dmd_code", swhDmdCode);
        addRow.setString("is_flash", isFlash);
        addRow.setString("ref_code", params.getString("ref_code"));
        masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
    }

    /**
     * 灯光亮灯 - 灯光货架
     * @param params
     */
    public void lightOnShelfStoerloc(DataRow params) {
        // The colour comes from light_colour; baseLightApi does the lookup and the device call.
        String lightColourCode = params.getString("light_colour");

        // Light-on and light-off share baseLightApi and differ only in the colour passed.
        baseLightApi(params, lightColourCode);
    }

    /**
     * 通用灯光货架api处理
     * @param params
     * @param lightColourCode
     */
    private void baseLightApi(DataRow params, String lightColourCode) {
        // 灯光颜色
        DataRow checkParams = DataRowImpl.create();
        // Collects the storage locations locked for the reference and sends them to the light
        // shelf API with the given colour.
        checkParams.setString("light_colour_code", lightColourCode);
        // * 强制传人灯光颜色
        if (StringUtils.isBlank(lightColourCode)) {
            // A blank colour makes checkParams demand light_colour_code in params, which throws
            // when it is missing.
            checkHelper.checkParams(params, "light_colour_code", 3L);
        }

        DataTable lockDataTable = new DataTable();
        // 盘点单号暂不支持
        if (isTsCode(params)) {
            // Stocktake references are not supported and always throw here.
            throw new BusinessException("TODO-ABC：待完善盘点亮灯方法");
        } else {
            checkParams.setString("ref_code", params.getString("ref_code"));
            // Optional filters narrow the cells to one shelf and, with mo_grp, to that group's
            // cells.
            if (params.existsAndNotEmpty("light_shelf_code")) {
                checkParams.setString("swh_dev_code", params.getString("light_shelf_code"));
            }
            // 选择发货单后，需取货格指定发货单的数据
            if (params.existsAndNotEmpty("mo_grp")) {
                checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
            }
            lockDataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
            // No locked cells means nothing to light, reported as wms.msg.0490.
            if (lockDataTable.isEmpty()) {
                throw new BusinessException(messageHelper.get("wms.msg.0490"));
            }
        }

        // Only org_code, the cell table and the colour go to the device API.
        DataRow lightParams = DataRowImpl.create();
        lightParams.setString("org_code", params.getString("org_code"));
        lightParams.setObject("storeloc_codes", lockDataTable);
        lightParams.setObject("swh_colour_code", lightColourCode);

        // 调用货架接口
        wmsSwhDevApiService.lightOnShelfStorelocs(lightParams);
    }

    /**
     * 是否是盘点单号
     * @param params
     * @return
     */
    private boolean isTsCode(DataRow params) {
        // 检查：盘点表是否存在 => 盘点单据
        DataRow checkParams = DataRowImpl.create();
        // ref_code is looked up as a stocktake code in wms_ts_hd. With flag 0L the lookup returns
        // null when absent, which is read as "not a stocktake".
        checkParams.setString("ts_code", params.getString("ref_code"));
        checkParams.setString("org_code", params.getString("org_code"));

        DataRow tsRow = checkHelper.checkData("wms_ts_hd", checkParams, 0L);
        return tsRow != null;
    }

    /**
     * 检查开始操作 - 全部亮灯
     * @param params
     */
    public void checkStepLightOnAll(DataRow params) {
        // The flag is read before checkLightShelfStrategyAndLockData, which may set
        // is_run_lock_lpn to "y", so the local value reflects the incoming request. On a first
        // call with nothing pending, the flag gets set, checkHasLockShelfQueue returns on the
        // empty queue, and the step passes so LPN locking can run. When the queue has rows, at
        // least one must be a light shelf or induct shelf row.
        boolean isRunLockLpn = params.notExistsOrIsEmpty("is_run_lock_lpn");

        // 检查：灯光货架or介质货架策略
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);

        // 选择动态标准：当动态标准选项多选时 => 提示
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);

        if (isRunLockLpn) {
            checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
            return;
        }
        if (moAllToBeProcessedQueue.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }

        checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
    }

    /**
     * 是否有灯光货架队列或者上架中且允许介质货架
     * @param moAllToBeProcessedQueue
     * @param params
     */
    private void checkHasLockShelfQueue(DataTable moAllToBeProcessedQueue, DataRow params) {
        // 无待处理队列：不需检查
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }

        // anyMatch stops at the first row of type 1 or 4 and copies its swh_dmd_type and swh_lotno
        // into params, so later steps use that first matching lot. With no such row, wms.msg.0490
        // is thrown.
        boolean matchLightData = moAllToBeProcessedQueue.stream().anyMatch(row -> {
            // 1:灯光队列， 4：上架中且允许介质货架
            if (1 != row.getInt("swh_dmd_type") && 4 != row.getInt("swh_dmd_type")) {
                return false;
            }

            params.setInt("swh_dmd_type", row.getInt("swh_dmd_type"));
            params.setString("swh_lotno", row.getString("swh_lotno"));
            return true;
        });
        if (!matchLightData) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }
    }

    /**
     * 检查灭灯开始
     * @param params
     */
    public void checkStepLightOffAll(DataRow params) {
        // 检查：是否启用灯光货架or介质货架 => 2个都未启用时，提示
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        // Same strategy gate as the other light steps.
        if (!isUseLightShelf && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
        }

        // 选择动态标准（单选）：当动态标准选项多选时 => 提示
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);

        // swh_dmd_type is filled from bs_swh_dmd only when missing, leaving a caller-supplied type
        // untouched.
        if (params.notExists("swh_dmd_type")){
            DataRow bsSwhDmdRow = checkHelper.checkData("bs_swh_dmd", params, 1L);
            params.setObject("swh_dmd_type", bsSwhDmdRow.getObject("swh_dmd_type"));
        }
    }

    /**
     * 灯光货架灭灯货格
     * @param params
     */
    public void lightOffShelfStoerloc(DataRow params) {
        // 获取已选择动态标准下的灭灯灯光颜色
        DataRow lightOffColourRow = wmsSwhDevService.getLightOffColourCodeBySwhDmdCode(params);

        // Turning off means lighting the same cells with the off colour configured for the chosen
        // standard.
        baseLightApi(params, lightOffColourRow.getString("swh_colour_code"));
    }

    /**
     * 灭灯保存
     * @param params
     */
    @MasterTransactional
    public void saveByLightOffAll(DataRow params) {
        // 删除该参照单号的灯光使用记录
        wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
    }

    /**
     * 灯光货架，介质货架策略检查，并获取待处理队列
     * @param params
     */
    private DataTable checkLightShelfStrategyAndLockData(DataRow params) {
        // 检查：是否启用灯光货架or介质货架 => 2个都未启用时，提示
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        // Guards apply in order: neither strategy on; a specific light shelf with its strategy
        // off; a specific induct shelf with its strategy off.
        if (!isUseLightShelf && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
        } else if (params.existsAndNotEmpty("light_shelf_code") && !isUseLightShelf) {
            // 灯光货架单独亮灯，且当前未启用灯光货架
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2")}));
        } else if (params.existsAndNotEmpty("induct_shelf_code") && !isUseInductShelf) {
            // 介质货架单独操作，且当前未启用介质货架
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.6")}));
        }

        DataRow checkParams = DataRowImpl.create();
        // Only non-blank org_code and ref_code are copied, so the first lookup is by reference
        // alone.
        BsUtils.copyNotBlankValue(params, checkParams, new String[] {"org_code", "ref_code"});

        // 发货单灯光处理队列
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
        // 参照单号下无待处理时，判断发货组下是否存在待处理
        if (params.existsAndNotEmpty("mo_grp") && moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            // 选择发货单
            checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
            // The group fallback runs only on the first pass (is_run_lock_lpn absent) when the
            // reference itself has nothing pending. If another MO of the group has pending rows,
            // the hook is called, which by default throws wms.msg.1202.
            moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
            // 发货组下存在待处理：其他发货单操作中
            if (moAllToBeProcessedQueue.isNotEmpty()) {
                checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(params);
            }
        }

        // Two-pass protocol. On the first pass an empty queue is not an error: params is marked
        // is_run_lock_lpn "y", and the empty table is returned so the caller can lock LPNs and
        // call again. On that second pass, an empty queue goes to throwSwhDevNoDataException.
        if (moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            // 不存在发货单灯光处理队列 => 标记执行LPN上锁
            params.setString("is_run_lock_lpn", "y");
            return moAllToBeProcessedQueue;
        }

        if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }

        return moAllToBeProcessedQueue;
    }

    /**
     * 发货组下存在其他发货单的待处理队列时的提示
     * @param params
     */
    protected void checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(DataRow params) {
        // Default rejection when another MO in the same group holds the devices; subclasses may
        // override it to allow the case.
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1202", new Object[] {}));
    }

    /**
     * 抛出灯光设备队列空数据异常
     */
    private void throwSwhDevNoDataException(DataRow params) {
        // 统计启用的设备策略数量，按启用情况生成提示语
        int ind = 0;
        // Counts the enabled device strategies to choose the message. More than one gives the
        // generic wms.msg.0488; exactly one gives that device's own message. Example: only the
        // tower on gives 0489, while tower and light shelf on give 0488. With none enabled, the
        // method returns without throwing.
        boolean isUseTower =  wmsStrategyService.isUsedTowerByStrategy(params, null);
        boolean isUseLightShelf =  wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf =  wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        boolean isUsedSmartCenterStore =  wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null);
        if (isUsedSmartCenterStore) {
            ind++;
        }
        if (isUseTower) {
            ind++;
        }
        if (isUseLightShelf) {
            ind++;
        }
        if (isUseInductShelf) {
            ind++;
        }

        // 多个策略使用
        if (ind > 1) {
            throw new BusinessException(messageHelper.get("wms.msg.0488"));
        }

        // 搬运塔
        if (isUseTower) {
            throw new BusinessException(messageHelper.get("wms.msg.0489"));
        }

        // 智能中心仓
        if (isUsedSmartCenterStore) {
            throw new BusinessException(messageHelper.get("wms.msg.1555"));
        }

        // 灯光货架
        if (isUseLightShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }

        // 介质货架
        if (isUseInductShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.1438"));
        }
    }

    /**
     * 搬运塔数据选中
     * @param params
     */
    @MasterTransactional
    public void saveByTower(DataRow params) {
        // Links ext_lpn to the tower queue first, then moves the lot's pending rows from
        // queue_status 0 to 1.
        updateTowerQueueByExtLpn(params);

        String queueLotno = params.getString("swh_lotno");
        // swh_dev_code and swh_lotno must already be in params; checkStepScanTowerCode sets them.
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");


        DataRow updRow = DataRowImpl.create();
        updRow.setObject("queue_status", 1);
        updRow.setObject("updated_by",requestHelper.getUser().getUserCode());
        updRow.setObject("updated_date",masterDaoHelper.getServerDateTime());
        // The old_ values bind the WHERE clause. Only rows still at status 0 for this device,
        // reference, lot and op type 2 are moved, so repeating the call changes nothing.
        updRow.setObject("old_is_del", "n");
        updRow.setObject("old_swh_dev_code", swhDevCode);
        updRow.setObject("old_ref_code", refCode);
        updRow.setObject("old_swh_lotno", queueLotno);
        updRow.setObject("old_swh_op_type", 2);
        updRow.setObject("old_queue_status",0);


        StringBuilder query = new StringBuilder();
        query.append("update wms_swh_queue\n");
        query.append("set queue_status=:queue_status,updated_by=:updated_by,updated_date=:updated_date\n");
        query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
        query.append("and ref_code=:old_ref_code  and swh_lotno=:old_swh_lotno\n");
        query.append("and swh_op_type=:old_swh_op_type\n");
        query.append("and queue_status=:old_queue_status\n");

        masterDaoHelper.update(query.toString(), updRow);

    }

    /**
     * 智能中心仓数据选中
     * @param params
     */
    @MasterTransactional
    public void saveBySamrtCenterStore(DataRow params) {
        // Sends the pending rows (status 0, op type 2) for this device, reference and lot to the
        // smart warehouse take-out API. Queue status is not changed here, and with no pending rows
        // nothing is sent.
        String queueLotno = params.getString("swh_lotno");
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");

        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("is_del", "n");
        checkParams.setObject("swh_dev_code", swhDevCode);
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_lotno", queueLotno);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status",0);

        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_dev_code, storeloc_code, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del and swh_dev_code=:swh_dev_code\n");
        query.append("and ref_code=:ref_code  and swh_lotno=:swh_lotno\n");
        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        if (dataTable.isEmpty()) {
            return;
        }

        // 智能仓对接调用
        DataRow apiParams = DataRowImpl.create();
        // Only org_code is copied; the API also receives the queue rows under storeloc_codes.
        BsUtils.copyNotBlankValue(params, apiParams, new String[] {"org_code"});
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.batchTakeOutForSmartWarehouse(apiParams);
    }

	/**
	 * 入站货架取货
	 *
	 * @param params
	 */
	public void takeOutForInductShelf(DataRow params) {
		// Like saveBySamrtCenterStore, but for induct shelves. induct_shelf_code is optional and,
		// when present, bound as swh_dev_code.
		String queueLotno = params.getString("swh_lotno");
		String refCode = params.getString("ref_code");
		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("is_del", "n");
		checkParams.setObject("ref_code", refCode);
		checkParams.setObject("swh_lotno", queueLotno);
		checkParams.setObject("swh_op_type", 2);
		checkParams.setObject("queue_status", 0);
		StringBuilder query = new StringBuilder();
		query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
		query.append("from wms_swh_queue\n");
		query.append("where is_del=:is_del \n");
		query.append("and ref_code=:ref_code and swh_lotno=:swh_lotno\n");
		if (params.existsAndNotEmpty("induct_shelf_code")) {
			query.append("and swh_dev_code=:swh_dev_code\n");
			checkParams.setObject("swh_dev_code", params.getString("induct_shelf_code"));
		}
		query.append("and swh_op_type=:swh_op_type\n");
		query.append("and queue_status=:queue_status\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		if (dataTable.isEmpty()) return;
		DataRow apiParams = DataRowImpl.create();
		// swh_colour_code is passed through so the shelf can light in the reference's colour.
		BsUtils.copyNotBlankValue(params, apiParams, "org_code", "swh_colour_code");
		apiParams.setObject("storeloc_codes", dataTable);
		wmsSwhDevApiService.takeOutForInductShelf(apiParams);
	}

	/**
	 * 取消入站货架取货
	 *
	 * @param params
	 */
	public void cancelTakeOutForInductShelf(DataRow params) {
		// Cancel selects rows at status 2 with op type 2 for the whole reference, regardless of
		// lot or shelf.
		String refCode = params.getString("ref_code");
		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("is_del", "n");
		checkParams.setObject("ref_code", refCode);
		checkParams.setObject("swh_op_type", 2);
		checkParams.setObject("queue_status", 2);
		StringBuilder query = new StringBuilder();
		query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
		query.append("from wms_swh_queue\n");
		query.append("where is_del=:is_del \n");
		query.append("and ref_code=:ref_code \n");
		query.append("and swh_op_type=:swh_op_type\n");
		query.append("and queue_status=:queue_status\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		if (dataTable.isEmpty()) return;
		DataRow apiParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, apiParams, "org_code");
		apiParams.setObject("storeloc_codes", dataTable);
		wmsSwhDevApiService.cancelTakeOutForInductShelf(apiParams);
	}

	/**
	 * 1.修改入站货架交易数据的容器码
	 *
	 * @param params
	 */
	@MasterTransactional
	public void updateInductShelfQueueByExtLpn(DataRow params) {
		// The three public variants differ only in which params key supplies the device code.
		updateSwhDevQueueByExtLpn(params, "induct_shelf_code");
	}

	/**
	 * 1.修改扫描塔交易数据的容器码
	 *
	 * @param params
	 */
	@MasterTransactional
	public void updateTowerQueueByExtLpn(DataRow params) {
		updateSwhDevQueueByExtLpn(params, "tower_code");
	}

	/**
	 * 1.修改智能中转里转数据的容器码
	 *
	 * @param params
	 */
	@MasterTransactional
	public void updateSmartCenterStoreQueueByExtLpn(DataRow params) {
		updateSwhDevQueueByExtLpn(params, "smart_center_store_code");
	}

	/**
	 * Writes ext_lpn on the queue rows of one device and lot, skipping rows already finished
	 * (status 3). The ext_lpn key only has to exist: an empty value clears the link. Without the
	 * device code or lot, nothing is updated.
	 */
	private void updateSwhDevQueueByExtLpn(DataRow params, String swhDevCodeKey) {
		if (params.exists("ext_lpn")
				&& params.existsAndNotEmpty(swhDevCodeKey)
				&& params.existsAndNotEmpty("swh_lotno")) {
			String queueLotno = params.getString("swh_lotno");
			String swhDevCode = params.getString(swhDevCodeKey);
			String refCode = params.getString("ref_code");
			DataRow updRow = DataRowImpl.create();
			updRow.setString("ext_lpn", params.getString("ext_lpn"));
			updRow.setObject("updated_by", requestHelper.getUser().getUserCode());
			updRow.setObject("updated_date", masterDaoHelper.getServerDateTime());
			//旧字段
			updRow.setObject("old_is_del", "n");
			updRow.setObject("old_swh_dev_code", swhDevCode);
			updRow.setObject("old_ref_code", refCode);
			updRow.setObject("old_swh_lotno", queueLotno);
			updRow.setObject("old_swh_op_type", 2);
			updRow.setObject("old_queue_status", 1);
			StringBuilder query = new StringBuilder();
			query.append("update wms_swh_queue\n");
			// 如果ext_lpn为空，将其设为null
			if (params.existsAndIsEmpty("ext_lpn")) {
				// An empty ext_lpn is stored as null rather than as an empty string.
				query.append("set ext_lpn=null\n");
			} else {
				query.append("set ext_lpn=:ext_lpn\n");
			}
			query.append(",updated_by=:updated_by,updated_date=:updated_date\n");
			query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
			query.append("and ref_code=:old_ref_code and swh_lotno=:old_swh_lotno\n");
			query.append("and swh_op_type=:old_swh_op_type\n");
			query.append("and queue_status in (0,1,2)\n");
			masterDaoHelper.update(query.toString(), updRow);
		}
	}

	/**
	 * 2.Lpn与仓位放货
	 *
	 * @param params
	 */
	@MasterTransactional
	public void saveByLpnForSwhQueue(DataRow params) {
		// Runs only after a light-off scan has supplied light_off_storeloc_code. The storage
		// location must exist and be attached to a device; otherwise nothing is done.
		if (params.notExistsOrIsEmpty("light_off_storeloc_code")) return;
		String lightOffLpnId = params.getString("light_off_lpn_id");
		String lightOffStorelocCode = params.getString("light_off_storeloc_code");
		String lightOffStoreCode = params.getString("light_off_store_code");
		DataRow lpnRow = DataRowImpl.create();
		lpnRow.setString("lpn_id", lightOffLpnId);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("storeloc_code", lightOffStorelocCode);
		checkParams.setString("store_code", lightOffStoreCode);
		DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", checkParams, 1L);
		if (bsStorelocRow.existsAndNotEmpty("swh_dev_code")) {
			String curSwhDevCode = bsStorelocRow.getString("swh_dev_code");
			checkParams.setString("lpn_id", lightOffLpnId);
			checkParams.setString("swh_dev_code", curSwhDevCode);
			// The device type on the location selects the queue query: 0 tower, 5 smart center
			// store, 1 light shelf, 4 induct shelf. Any other type leaves the table empty, and the
			// method returns.
			int swhDmdType = bsStorelocRow.getInt("swh_dmd_type");
			DataTable dataTable = new DataTable();
			if (0 == swhDmdType) dataTable = wmsSwhDevService.getAllTowerQueueByMp(checkParams);
			if (5 == swhDmdType) dataTable = wmsSwhDevService.getAllSmartCenterStoreQueueByLight(checkParams);
			if (1 == swhDmdType) dataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
			if (4 == swhDmdType) {
				dataTable = wmsSwhDevService.getAllInductShelvesQueueByLight(checkParams);
			}
			if (dataTable.isEmpty()) return;
			dataTable.forEach(lightOffQueueRow -> {
				DataRow updRow = DataRowImpl.create();
				// Each queue row becomes ims_status 1 and queue_status 3 with the put-away remark.
				// For non-induct rows the old_ match requires both statuses to still be 0. For
				// induct rows the old values are copied from the row itself, so the row is closed
				// from whatever status it holds.
				updRow.setObject("old_swh_queue_inc", lightOffQueueRow.getObject("swh_queue_inc"));
				updRow.setObject("old_ims_status", 0);
				updRow.setObject("old_queue_status", 0);
				//入站货架以队列当前状态作为更新条件
				if (4 == swhDmdType) {
					BsUtils.setOldColumnCodeAndValueFromRow(updRow, lightOffQueueRow,
							"ims_status", "queue_status");//旧字段
					updRow.setString("remark", messageHelper.get("wms.msg.1442"));
					updRow.setObject("old_remark", lightOffQueueRow.getObject("remark"));
				} else {
					updRow.setString("remark", messageHelper.get("wms.msg.1442"));
					updRow.setObject("old_remark", lightOffQueueRow.getObject("remark"));
				}
				updRow.setObject("ims_status", 1);
				updRow.setObject("queue_status", 3);
				masterDaoHelper.updateTable("wms_swh_queue", updRow);
			});
			DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnRow, 0L);
			//如果有锁定时，放货后同步判断是否需要清除锁定
			if (lpnStockRow != null) {
				// Lock types 5, 6 and 8 are released (type 0, no ref_lock_code) once the goods are
				// put away. Other lock types stay, and the old values guard the update.
				if (Arrays.asList(5, 6, 8).contains(lpnStockRow.getInt("lpn_lock_type"))) {
					DataRow updLpnStockRow = DataRowImpl.create();
					BsUtils.setOldColumnCodeAndValueFromRow(updLpnStockRow, lpnStockRow, "lpn_id", "lpn_lock_type", "ref_lock_code");
					updLpnStockRow.setNull("ref_lock_code");
					updLpnStockRow.setObject("lpn_lock_type", 0);
					masterDaoHelper.updateTable("bs_lpn_stock", updLpnStockRow);
				}
			}
			//清除占用记录
			DataRow delParams = DataRowImpl.create();
			// The colour-used record removed is keyed by the first queue row's swh_queue_inc.
			delParams.setObject("swh_queue_inc", dataTable.get(0).getObject("swh_queue_inc"));
			wmsSwhDevService.deleteShelfColourUsedRecordForMp(delParams);
		}
	}

	/**
	 * 台车拣货，检查分步链接外部箱
	 */
	public void checkStepScanExtLpn(DataRow params) {
		// Runs only when ext_lpn is given. Subclasses may add checks first through
		// checkStepScanExtLpnBefore.
		if (params.existsAndNotEmpty("ext_lpn")) {
			checkStepScanExtLpnBefore(params);
			// At material level, the box must be registered in bs_lpn_reg with lpn_use_type 2.
			if (!this.isMgTypeForLpn()) {
				DataRow lpnRegParams = DataRowImpl.create();
				lpnRegParams.setString("lpn", params.getString("ext_lpn"));
				lpnRegParams.setObject("_stat_values_in_lpn_use_type", Collections.singletonList(2));
				checkHelper.checkData("bs_lpn_reg", lpnRegParams, 33L);
			}

			String extLpn = params.getString("ext_lpn");
			//校验是否是外包箱
			bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));
			DataRow selParams = DataRowImpl.create();
			selParams.setString("aorg_code", params.getString("org_code"));
			selParams.setString("lpn_o", extLpn);
			// The date window runs from 180 days before to 1 day after server time and bounds the
			// issue and confirmation queries.
			selParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			selParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
			//如已扫描波次头，查询已指定过单元格
			if (params.existsAndNotEmpty("wave_code")) {
				selParams.setString("wave_code", params.getString("wave_code"));
			}
			//查询外包箱在箱树中的路径
			String sql = "select tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
			DataRow oneRow = masterDaoHelper.selectOne(sql, selParams);
			// A box that is not in the LPN tree passes without further checks.
			if (oneRow == null) return;
			// The node path plus "%" matches the box's own node and every descendant; e.g. "/A/B"
			// becomes "/A/B%", which matches "/A/B/C".
			selParams.setString("node_path", oneRow.getString("node_path") + "%");
			//当箱查询箱对应的主单是否出库
			String querySql = this.getExtLpnMnSql(params);
			DataRow dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
			// SQL-1 lists the issue records of LPNs under the box, ordered by ld_flg descending,
			// so the first row says whether any is at lpn_mp_stat 2; that case throws
			// wms.msg.0964. Any issue record found at all skips the stock, receipt and
			// confirmation checks.
			if (dsOutRow != null) {
				if ("1".equals(dsOutRow.getString("ld_flg"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0964", extLpn));
				}
			} else {
				querySql = this.getExtLpnStockSql(params);
				dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
				//分配后首次拣货时检查仓位与锁定
				boolean isFirstPickAfterAllocate = params.existsAndNotEmpty("wave_code") && params.existsAndNotEmpty("pick_class") && 2 == params.getInt("pick_class");
				// First pick after allocation means a wave_code with pick_class 2. A store_code
				// from an unlocked LPN gives wms.msg.2032, a lock held by another reference gives
				// wms.msg.2033, and neither counts as no hit.
				if (isFirstPickAfterAllocate) {
					if (dsOutRow.existsAndNotEmpty("store_code")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.2032", extLpn, dsOutRow.getString("store_code")));
					} else if (dsOutRow.existsAndNotEmpty("ref_lock_code")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.2033", extLpn, params.getString("wave_code")));
					} else if (dsOutRow.notExistsOrIsEmpty("store_code") && dsOutRow.notExistsOrIsEmpty("ref_lock_code")) {
						dsOutRow = null;
					}
				}
				// Any remaining stock hit means the box already sits in a store: wms.msg.0965.
				if (dsOutRow != null) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0965", extLpn));
				}
				//检查是否存在待入库收货承运信息
				querySql = this.getExtLpnRoSql(params);
				dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
				// Open receipts and unconfirmed shipments under the box are both rejected with
				// wms.msg.0966.
				if (dsOutRow != null) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", extLpn));
				}
				//检查是否存在未完成出货确认信息
				querySql = this.getExtLpnCfmSql(params);
				dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
				if (dsOutRow != null) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", extLpn));
				}
			}
		}
	}

	/**
	 * 台车拣货，检查分步链接外部箱     SQL-1验证外箱对应主单
	 */
	protected String getExtLpnMnSql(DataRow params) {
		StringBuilder query = new StringBuilder();
		// Per issue code, ld_flg is 1 when any LPN under the box has lpn_mp_stat 2, else 0. Only
		// LPNs at loc_stat 2, with issue status 1, 2, 4 or 6 and an issue date inside the window,
		// count.
		query.append("select b.mn_code,b.mn_src_type,max(case when b.lpn_mp_stat=2 then 1 else 0 end ) ld_flg\n");
		query.append("from bs_lpn_stock a\n");
		query.append("inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and a.loc_stat =2\n");
		query.append("and b.mn_out_date between :before_date and :after_date \n");
		query.append("and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type order by ld_flg desc\n");
		return query.toString();
	}

	/**
	 * 台车拣货，检查分步链接外部箱     SQL-2   验证外箱已指定仓位
	 */
	protected String getExtLpnStockSql(DataRow params) {
		// Default form: distinct store codes of LPNs under the box that are at loc_stat 1 with a
		// positive quantity.
		StringBuilder query = new StringBuilder();
		query.append("select distinct store_code\n");
		query.append("from bs_lpn_stock a\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and a.loc_stat=1  and a.lpn_qty>0\n");
		//如已扫描信息(检查外部箱在锁定任务时使用)
		if (params.existsAndNotEmpty("wave_code") && params.existsAndNotEmpty("pick_class")) {
			int pickClass = params.getInt("pick_class");
			// With a wave and pick_class 2, the query is replaced by one that aggregates.
			// store_code comes from unlocked LPNs only, and ref_lock_code ignores type-1 locks
			// held by this wave. Example: LPNs locked as (1, W1) and (2, X), scanned for wave W1,
			// give ref_lock_code X.
			if (2 == pickClass) {
				query = new StringBuilder();
				query.append("select max(case when lpn_lock_type=0 then store_code else null end) store_code,\n");
				query.append("max(case when lpn_lock_type=1 and ref_lock_code=:wave_code then null else ref_lock_code end) ref_lock_code  \n");
				query.append("from bs_lpn_stock a  \n");
				query.append("where exists (\n");
				query.append("  select 1 from bs_lpn_tree x \n");
				query.append("  where a.org_code=x.org_code and a.ext_lpn=x.lpn \n");
				query.append("  and x.org_code=:aorg_code and x.node_path like :node_path)   \n");
				query.append("and a.loc_stat=1 and a.lpn_qty>0 and lpn_lock_type in (0,1,2,4)\n");
			}
		}
		return query.toString();
	}

	/**
	 * 台车拣货，检查分步链接外部箱   SQL-3  验证是否有头数据  未收货，部分收货的
	 */
	protected String getExtLpnRoSql(DataRow params) {
		// Open receipts are those with header status 1 and LPN detail status 0 or 1.
		StringBuilder query = new StringBuilder();
		query.append("select distinct a.ro_code,a.ro_lpn_stat,a.mtrl_code\n");
		query.append("from wms_ro_lpn_dt a\n");
		query.append("inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and b.ro_stat =1  and a.ro_lpn_stat in(0,1)\n");
		return query.toString();
	}

	/**
	 * 台车拣货，检查分步链接外部箱  SQL-4  验证出货确认未完成的信息
	 */
	protected String getExtLpnCfmSql(DataRow params) {
		// Unconfirmed store confirmations (is_scfm "n") created since the window start; no upper
		// date bound applies.
		StringBuilder query = new StringBuilder();
		query.append("select distinct a.scfm_code\n");
		query.append("from wms_store_cfm_dt  a\n");
		query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
		query.append("where exists(\n");
		query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
		query.append(")\n");
		query.append("and b.is_scfm='n'\n");
		query.append("and a.created_date >= :before_date\n");
		return query.toString();
	}

	/**
	 * 扩展检查，供子类覆盖
	 */
	protected void checkStepScanExtLpnBefore(DataRow params) {
	}

	/**
	 * 判断是否扫描完全部集合箱
	 *
	 * @param params
	 * @return true：全部扫描完，false：没有全部扫描完
	 */
	public boolean isAllSeqLpn(DataRow params) {
		// getAllSeqLpnForPackLpn sets this to "y" when every child of a scanned pack is a sequence
		// LPN; absent means false.
		if (params.notExistsOrIsEmpty("is_all_seq_lpn")) {
			return false;
		}
		return "y".equals(params.getString("is_all_seq_lpn"));
	}

	/**
	 * 判断是否操作对象为外包箱
	 *
	 * @param params
	 * @return true：外包箱，false：非外包箱
	 */
	public boolean isPackLpnOut(DataRow params) {
		// Absent means false; only "y" marks a pack LPN being issued as a whole.
		if (params.notExistsOrIsEmpty("pack_lpn_out_flag")) {
			return false;
		}
		return "y".equals(params.getString("pack_lpn_out_flag"));
	}

	/**
	 * 检查扫描塔编号流程
	 *
	 * @param params 必须传入参数：tower_code
	 */
	public void checkStepScanTowerCode(DataRow params) {
		// Copies tower_code to swh_dev_code, which the device lookup, later steps and saveByTower
		// read.
		String swhDevCode = params.getString("tower_code");
		params.setString("swh_dev_code", swhDevCode);
		DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35337L);

		//是否配置了扫描塔出库策略
		if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) {
			// The tower strategy must be enabled, otherwise wms.msg.0486.
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", messageHelper.get("bsp122.1")));
		}

		//通用检查，在执行中交易不能操作该设备编号
		DataRow processingQueue = wmsSwhDevService.getProcessingQueue(params);
		// A device already executing another transaction is refused, naming its op type.
		if (processingQueue != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1560", swhDevCode, columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))));
		}

		//找到设备集合号，找待执行的数据范围内同mo的其他设备
		DataRow checkParams = DataRowImpl.create();
		// Same two-pass protocol as checkLightShelfStrategyAndLockData. A first pass with nothing
		// pending marks is_run_lock_lpn "y" and returns; a second pass that is still empty throws
		// through throwSwhDevNoDataException.
		BsUtils.copyNotBlankValue(params, checkParams, "org_code", "ref_code");
		DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
		if (params.existsAndNotEmpty("mo_grp") && moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
			checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
			moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
			//判断当前能否集合执行
			if (moAllToBeProcessedQueue.isNotEmpty()) {
				this.checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(params);
			}
		}
		if (moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
			params.setString("is_run_lock_lpn", "y");
			return;
		} else if (moAllToBeProcessedQueue.isEmpty()) {
			this.throwSwhDevNoDataException(params);
		}

		int towerJobNums = 0;
		boolean isInMo = false;
		String recSwhDevCode = "";
		String swhLotno = "";
		int curSwhDmdType = 1;
		// The recommended device is the first queue row, replaced once by the first tower row
		// (type 0) if the first row was not a tower. The scanned device's rows are counted.
		// Example: rows (L1, type 1, lot a), (T1, type 0, lot b), (T2, type 0, lot c) with T2
		// scanned give recommendation T1, lot b and count 1. swh_lotno therefore comes from the
		// recommended row, not necessarily from the scanned device.
		for (DataRowImpl row1 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
			//取第一条任务的设备编号，扫描塔任务优先
			boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 0 && row1.getInt("swh_dmd_type") == 0);
			if (isSetSwhLotnoValue) {
				recSwhDevCode = row1.getString("swh_dev_code");
				swhLotno = row1.getString("swh_lotno");
				curSwhDmdType = row1.getInt("swh_dmd_type");
			}
			if (swhDevCode.equals(row1.getString("swh_dev_code"))) {
				isInMo = true;
				towerJobNums++;
			}
		}
		// A scanned device with no pending rows is rejected, naming both the scanned and the
		// recommended code.
		if (!isInMo) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0491", swhDevCode, recSwhDevCode));
		}
		params.setString("swh_lotno", swhLotno);
		params.setInt("tower_job_nums", towerJobNums);
		// swhapi_url comes from the device master row so the client can call the device.
		params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));

	}

    /**
     * 后台公共服务：扫描并验证智能立库编码，检查策略和待处理队列
     *
     * <p>校验规则：
     * <ul>
     * <li>智能立库必须启用策略</li>
     * <li>智能立库不能存在处理中的队列</li>
     * <li>智能立库须在待处理队列中</li>
     * </ul>
     * </p>
     *
     * @param params 焦点参数行
     *               <ul>
     *               <li>org_code 组织编码</li>
     *               <li>smart_center_store_code 智能立库编码</li>
     *               <li>mo_grp 工单组（可选）</li>
     *               </ul>
     *               <b>填充字段</b>:
     *               <ul>
     *               <li>swh_dev_code 智能立库编码</li>
     *               <li>swh_lotno 批次号</li>
     *               <li>smart_center_store_job_nums 立库任务数量</li>
     *               <li>is_run_lock_lpn 是否已执行锁货位 (y)</li>
     *               <li>swhapi_url 智能立库API地址</li>
     *               </ul>
     */
    public void checkStepScanSmartCenterStoreCode(DataRow params) {
        // Same flow as checkStepScanTowerCode for a smart center store code, with type 5 rows
        // preferred.
        String swhDevCode = params.getString("smart_center_store_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 51209L);
        //智能立库是否有策略
        if (!wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.1")}));
        }
        //是否存在处理中的队列
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // The copy of params with swh_dmd_type 5 serves the busy check and is then reused for the
        // pending queue lookup.
        checkParams.setInt("swh_dmd_type", 5);//智能立库
        DataRow processingQueue = wmsSwhDevService.getProcessingQueue(checkParams);
        if (processingQueue != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1554", new Object[]{swhDevCode, columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))}));
        }
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
        //当前无待处理队列时，按工单组再查一次
        if (params.existsAndNotEmpty("mo_grp") && moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
            moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
            if (moAllToBeProcessedQueue.isNotEmpty()) {
                checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(params);
            }
        }
        //校验当前工单是否有数据
        if (moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            // First pass with nothing pending: flag set and return, so locking can run before the
            // second call.
            params.setString("is_run_lock_lpn", "y");
            return;
        } else if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }
        int smartCenterStoreJobNums = 0;//智能立库任务数量
        boolean isInMo = false;//当前智能立库是否在待处理队列中
        String recSwhDevCode = "";//当前应拣货智能立库
        String swhLotno = "";//批次号
        int curSwhDmdType = 1;//当前应拣货智能立库需求类型
        // Selection prefers the first type 5 row. Example: rows (T1, type 0), (S1, type 5) give
        // recommendation S1 with S1's lot.
        for (DataRowImpl row2 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //如果当前推荐内容为空，或者当前推荐内容非智能立库，且下一条数据为智能立库，则设置推荐内容,确保推荐内容优先为智能立库
            boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 5 && row2.getInt("swh_dmd_type") == 5);
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row2.getString("swh_dev_code");//应拣货智能立库
                swhLotno = row2.getString("swh_lotno");
                curSwhDmdType = row2.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row2.getString("swh_dev_code"))) {
                isInMo = true;
                smartCenterStoreJobNums++;
            }
        }
        //当前智能立库不在待处理队列中
        if (!isInMo) {
            // The scanned store has no pending rows: wms.msg.1556 names it and the recommended
            // store.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1556", new Object[]{swhDevCode, recSwhDevCode}));
        }
        params.setString("swh_lotno", swhLotno);
        params.setInt("smart_center_store_job_nums", smartCenterStoreJobNums);
        //设置智能立库接口地址
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 后台公共服务：扫描并验证灯塔编码，检查策略和锁定数据
     * <p>
     * 特殊处理：
     * - 存在 induct_shelf_code 时按入库料架校验
     *
     * @param params 焦点参数行
     *               - org_code 组织编码
     *               - light_shelf_code 灯塔编码
     *
     *               <b>填充字段</b>:
     *               - swh_dev_code 灯塔编码
     *               - swh_dmd_code 设备需求代码
     *               - swh_dmd_type 设备需求类型
     *               - swh_lotno 批次号
     *               - tower_job_nums 灯塔任务数量
     *               - swhapi_url 灯塔API地址
     * @throws BusinessException 以下情况抛出异常：
     *                           - 灯塔编码无效
     *                           - 目标灯塔不在待处理队列中
     */
    public void checkStepScanLightShelfCode(DataRow params) {
        //存在入库料架编码时按入库料架校验
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            // An induct_shelf_code sends the call down the induct shelf path, and the light shelf
            // code is then ignored.
            checkStepScanInductShelfCode(params);
            return;
        }
        String swhDevCode = params.getString("light_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35849L);
        //获取设备需求
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        // The device's demand standard and type are written to params, so the strategy and queue
        // checks that follow use them.
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));//设备需求代码
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));//设备需求类型
        //校验锁货位和灯塔策略
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        // An empty result here means the first pass marked is_run_lock_lpn; nothing more is
        // checked.
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        int towerJobNums = 0;//灯塔任务数量
        boolean isInMo = false;//当前灯塔是否在待处理队列中
        String recSwhDevCode = "";//当前应拣货灯塔
        String swhLotno = "";//批次号
        // Starts at 0 so any first row is taken; a later type 1 row replaces a non-light first
        // choice once.
        int curSwhDmdType = 0;//当前应拣货灯塔需求类型
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //如果当前推荐内容为空，或者当前推荐内容非灯塔，且下一条数据为灯塔，则设置推荐内容,确保推荐内容优先为灯塔
            boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 1 && row3.getInt("swh_dmd_type") == 1);
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");//应拣货灯塔
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        //当前灯塔不在待处理队列中
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0492", new Object[]{swhDevCode, recSwhDevCode}));
        }
        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        //设置设备接口地址
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * (内部)扫描入库料架，验证设备有效性，检查策略和锁货位数据，校验等待队列
     * @param params
     */
    private void checkStepScanInductShelfCode(DataRow params) {
        String swhDevCode = params.getString("induct_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        // Same steps as the light shelf scan, with induct shelf messages and type 4 rows
        // preferred.
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 38921L);
        //获取设备需求
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));//设备需求代码
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));//设备需求类型
        //校验锁货位和灯塔策略
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        int towerJobNums = 0;//入库料架任务数量
        boolean isInMo = false;//当前入库料架是否在待处理队列中
        String recSwhDevCode = "";//当前应处理入库料架
        String swhLotno = "";//批次号
        int curSwhDmdType = 0;//当前应处理设备需求类型
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //如果当前推荐内容为空，或者当前推荐内容非入库料架，且下一条数据为入库料架，则设置推荐内容,确保推荐内容优先为入库料架
            boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 4 && row3.getInt("swh_dmd_type") == 4);
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");//应处理入库料架
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        //当前入库料架不在待处理队列中
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1439", new Object[]{swhDevCode, recSwhDevCode}));
        }
        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        //设置设备接口地址
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 拣货员步骤化扫描拣货桌编码, 检查是否有预锁货位待下发
     * @param params
     */
    public void checkStepScanPickdeskCode(DataRow params) {
        // Only LPN-level work may use the pickdesk; otherwise the subclass's no-data message is
        // thrown.
        if (!this.isMgTypeForLpn()){
            throw new BusinessException(this.ctuNoRecDataMsg());
        }
        checkHelper.checkData("bs_agv_pickdesk",params,9L);
        // Pre-locked storage locations for this reference are read first.
        String sql = "select lpn from bs_agv_storeloc_prelock where ref_code =:ref_code and org_code =:org_code ";
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ref_code",params.getString("ref_code"));
        checkParams.setString("org_code",params.getString("org_code"));
        DataTable prelockTable = masterDaoHelper.select(sql,checkParams);
        // First pass (flag absent): any pre-lock for the reference, or with mo_grp for the group,
        // means earlier work is still waiting to be sent, so wms.msg.0817 names it with the first
        // LPN. Otherwise the flag is set so the caller can lock. Second pass: a reference with no
        // pre-lock yields the no-data message.
        if (params.notExistsOrIsEmpty("is_run_lock_lpn")){
            if (prelockTable.isNotEmpty()){//当前单据已有预锁货位, 待下发
                if (params.existsAndNotEmpty("mo_code")){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0817",new Object[]{messageHelper.getColumn("mo_code"),params.getString("ref_code"),prelockTable.get(0).getString("lpn")}));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0817",new Object[]{messageHelper.getColumn("mn_code"),params.getString("ref_code"),prelockTable.get(0).getString("lpn")}));
                }
            }
            if (params.existsAndNotEmpty("mo_grp")){//当前工单组是否已有预锁货位
                checkParams.setString("mo_grp",params.getString("mo_grp"));
                sql = "select lpn from bs_agv_storeloc_prelock where mo_grp =:mo_grp and org_code =:org_code ";
                prelockTable = masterDaoHelper.select(sql,checkParams);
                if (prelockTable.isNotEmpty()){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0817",new Object[]{messageHelper.getColumn("mo_grp"),params.getString("mo_grp"),prelockTable.get(0).getString("lpn")}));
                }
            }
            params.setString("is_run_lock_lpn","y");//前置校验已通过
        }else{
            if (prelockTable.isEmpty()){
                throw new BusinessException(ctuNoRecDataMsg());
            }//表示锁定货位
        }
    }

    /**
     * Overridable so subclasses can change the no-data message.
     */
    protected String ctuNoRecDataMsg(){
        return this.messageHelper.get("wms.msg.0816");
    }

    /**
     * 返回整数数量（舍去小数）
     * @return
     */
    protected BigDecimal getIntegerQtyUp(BigDecimal qty) {
        // Cuts off decimals beyond the scale given by ColumnDescDef.INT's precision.
        // RoundingMode.DOWN truncates toward zero, so with zero places 7.9 becomes 7 and -7.9
        // becomes -7.
        return qty.setScale(ColumnDescDef.INT.getPrecision() , RoundingMode.DOWN);//舍去方式 RoundingMode.DOWN
    }

    /**
     * 返回向下取整的整数数量
     * @return
     */
    protected BigDecimal getIntegerQtyDown(BigDecimal qty) {
        // Same computation as getIntegerQtyUp.
        return qty.setScale(ColumnDescDef.INT.getPrecision() , RoundingMode.DOWN);//舍去方式 RoundingMode.DOWN
    }

    /**
     * 是否为pcb辅料类型
     * @param row
     * @return
     */
    protected boolean isMtrlSpclForPcb(DataRow row) {
        // mtrl_spcl must be present and equal to 4.
        return row.exists("mtrl_spcl") && 4 == row.getInt("mtrl_spcl");
    }

    /**
     * 是否按箱码作业
     *
     * @param params
     * @return
     */
    protected boolean isMgTypeLpn(DataRow params) {
        // An absent or null mg_type is never treated as a match. The three mg_type helpers map 1,
        // 2 and 3 to LPN, part number and lot number.
        if (params.notExistsOrIsNull("mg_type")) {
            return false;
        }
        return 1 == params.getInt("mg_type");
    }

    /**
     * 是否按料号作业
     *
     * @param params
     * @return
     */
    protected boolean isMgTypePartNo(DataRow params) {
        if (params.notExistsOrIsNull("mg_type")) {
            return false;
        }
        return 2 == params.getInt("mg_type");
    }

    /**
     * 是否按批次作业
     *
     * @param params
     * @return
     */
    protected boolean isMgTypeLotno(DataRow params) {
        if (params.notExistsOrIsNull("mg_type")) {
            return false;
        }
        return 3 == params.getInt("mg_type");
    }

    /**
     * 解析lpn二维码， 获取箱码， 是否为pack_lpn
     *
     * @param params
     */
    protected void analysisLpnQrcode(DataRow params) {
        // Resolves lpn_qrcode to an LPN and writes it to params as lpn. An LPN equal to ext_lpn,
        // i.e. a box scanned as its own outer box, is rejected with wms.msg.0911.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        String lpn = bsIdQrcodeService.getLpn(params); //后台公共服务：获取lpn_qrcode对应的lpn
        params.setString("lpn", lpn);
        if (StringUtils.equals(lpn, this.getStringOrDefaultBlank(params, "ext_lpn"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0911", new Object[]{lpn}));
        }
        //如果传入 scan_lpn,scan_lpn_type 则直接返回
        if (params.existsAndNotEmpty("scan_lpn") && params.existsAndNotEmpty("scan_lpn_type")) {
            // Caller-supplied scan_lpn and scan_lpn_type are kept unchanged.
            return;
        }
        // Type 1 is the default, a single LPN. A pack LPN becomes type 2 and must pass
        // checkPackLpn.
        params.setInt("scan_lpn_type", 1);
        params.setString("scan_lpn", lpn);
        if (bsLpnCommonService.isPackLpn(lpn)) {
            params.setInt("scan_lpn_type", 2);
            bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        }
    }

    /**
     * 包箱lpn, 获取所有 枚举后lpn
     * @param params
     * @return
     */
    protected DataTable getAllSeqLpnForPackLpn(DataRow params) {
        // Expands the scanned pack into stock rows for its direct children and sets
        // is_all_seq_lpn.
        String orgCode = params.getString("org_code");
        String lpn = params.getString("scan_lpn");
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        // A pack without children has no contents: wms.msg.0006.
        if (extLpns == null || extLpns.isEmpty()) {
            // 未找到下级节点信息
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", new Object[]{messageHelper.getColumn("lpn"), lpn}));
        }
        nodeParams.setObject("ext_lpn_list", extLpns);
        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.ext_lpn,bs_lpn_stock.lpn_type,bs_lpn_stock.lpn_qty,bs_lpn_stock.init_lqty,bs_lpn_stock.qlty_stat\n");
        query.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno,bs_lpn_stock.fifo_date,bs_lpn_stock.loc_stat,bs_lpn_stock.store_code\n");
        query.append(",bs_mtrl.is_use_sku,bs_mtrl.pack_qty\n");
        query.append(",bs_lpn_attr.lpnattr_value rma_code \n");
        query.append("from bs_lpn_stock\n");
        query.append("left join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code\n");
        // The type-1 attribute join supplies rma_code; it is a left join, so rows without it stay.
        query.append("left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");
        query.append("where bs_lpn_stock.ext_lpn in (:ext_lpn_list) and bs_lpn_stock.org_code=:org_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), nodeParams);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", new Object[]{messageHelper.getColumn("lpn"), lpn})); // 未找到下级节点信息
        }
        //检查用户仓库权限
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_user_store_power", "y"))) {
            // Store power is checked unless is_check_user_store_power is set to a value other than
            // "y". Only the first row's store is checked.
            DataRow checkStorePowerParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, dataTable.get(0), new String[]{"org_code", "store_code"});
            checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(checkStorePowerParams);
        }
        //至少一个lpn的loc_stat为1
        boolean locStatMatch = dataTable.stream().anyMatch(row -> 1 == row.getInt("loc_stat"));
        // At least one child must be in stock (loc_stat 1), otherwise wms.msg.1234.
        if (!locStatMatch) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1234", new Object[]{lpn}));
        }
        // Example: children of types 1 and 1 set "y". Children of types 1 and 2 leave "n", because
        // a nested pack needs further scanning.
        params.setString("is_all_seq_lpn", "n");
        boolean hasPackLpn = dataTable.stream().anyMatch(row -> 2 == row.getInt("lpn_type"));
        if (!hasPackLpn) {
            params.setString("is_all_seq_lpn", "y");
            return dataTable;
        }
        return dataTable;
    }

    /**
     * 拣货 备货 装箱 放货
     * @param params org_code,ref_code,mo_code,mn_code,lpn_qrcode
     * @return
     */
    public DataRow checkStepScanAndBlindBase(DataRow params) {
        // Returns the parameters for a blind pick of the scanned stock, or null when a pack holds
        // several LPNs and the client must pick one. blind starts as "y".
        params.setString("blind", "y");
        if (this.isMgTypeForLpn()) {
            this.analysisLpnQrcode(params);
            // A pack scan without lpn_id turns blind off and expands the pack. When all children
            // are sequence LPNs, the first child's lpn_id is used; otherwise null is returned.
            if (2 == params.getInt("scan_lpn_type") && params.notExistsOrIsEmpty("lpn_id")) {
                params.setString("blind", "n");
                DataTable dataTable = getAllSeqLpnForPackLpn(params); // 包箱lpn, 获取所有 枚举后lpn
                if (dataTable.isNotEmpty() && isAllSeqLpn(params)) { // 一次性枚举, 取第一个扫描的lpn, 用于盲点此lpn
                    params.setString("lpn_id", dataTable.get(0).getString("lpn_id"));
                } else {
                    return null; // 多lpn
                }
            }
        }
        /* 校验lpn(lpn_id)库存*/
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        // A missing lpn becomes "-".
        lpnStockCheckDataRow.setString("lpn", getStringOrDefault(params, "lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        } else {
            //校验同一lpn是否存在多条库存记录
            String sql = "select 1 from bs_lpn_stock where org_code=:org_code and lpn=:lpn and lpn_lock_type <>3";
            // Without lpn_id, fetching at most two rows is enough to detect an LPN with more than
            // one stock record (lock type 3 excluded). Such an LPN is rejected with wms.msg.0696.
            DataTable lpnDataTable = masterDaoHelper.selectTop(sql, params, 2);
            if (lpnDataTable.isNotEmpty() && lpnDataTable.size() == 2) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0696", new Object[]{messageHelper.getColumn("lpn"), params.getString("lpn")}));
            }
        }
        lpnStockCheckDataRow.setLong("check_type", 1025L);
        // checkBsLpnStockAttribute picks the LPN or material variant according to isMgTypeForLpn.
        DataRow lpnStockRow = checkBsLpnStockAttribute(lpnStockCheckDataRow);
        DataRow blindParams = DataRowImpl.create();
        blindParams.setString("org_code", lpnStockRow.getString("org_code"));
        blindParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        if (params.existsAndNotEmpty("mn_code")) {
            blindParams.setString("mn_code", params.getString("mn_code"));
        }
        // sku_code and lotno default to null and are filled only when the stock row provides them
        // and the rules below apply.
        blindParams.setNull(new String[]{"sku_code", "lotno"}); // 默认 null,
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", blindParams, 1L);//料号检查
        // The SKU is carried only when the material uses SKUs.
        if ("y".equals(mtrlRow.getString("is_use_sku")) && lpnStockRow.existsAndNotEmpty("sku_code")) {//物料启用SKU规格 是否检查 sku
            blindParams.setString("sku_code", lpnStockRow.getString("sku_code"));
        }
        int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        // The lot number is carried only when strategy bsp131 is 1 and the work is not at
        // part-number level.
        if (1 == bsp131 && !isMgTypePartNo(params) && lpnStockRow.existsAndNotEmpty("lotno")) {
            blindParams.setString("lotno", lpnStockRow.getString("lotno"));// 是否检查 lotno
        }
        blindParams.setObject("lpn_stock_row", lpnStockRow);
        //检查用户物料权限
        if (StringUtils.isNotBlank(getCheckUserMtrlPowerParamsKey()) && isCheckMpUserMtrlPower(params)) {
            // The power check runs when a subclass names a power key and isCheckMpUserMtrlPower
            // allows it, whether or not params carries that key. A missing user reads as an empty
            // code.
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(lpnStockRow, new String[]{"org_code"});
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code", userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item", getAuserCtlItemKey());
            checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(lpnStockRow.getString("mtrl_code")));
            bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
        }
        return blindParams;
    }

    /**
     * Control item 3 by default; subclasses may change which item is checked.
     */
    protected int getAuserCtlItemKey(){
        return 3;
    }

    /**
     * Always throws. wms.msg.0912 is used, naming the LPN, when one is known and the material is
     * LPN-managed; otherwise wms.msg.0396 names the material only.
     */
    public void throwMtrlNotExistsInMnException(DataRow params,DataRow lpnStockRow) {
        String lpn = getStringOrDefaultBlank(lpnStockRow, "lpn");
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (StringUtils.isNotBlank(lpn) && 1 == bsMtrlRow.getInt("mg_type")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0912", new Object[]{lpn, mtrlCode, getMnCodeDesc(params), getMnCodeValue(params)}));//'lpn♂lpn在♂param_code♂param_value不存在件号♂mtrl_code'
        } else {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0396", new Object[]{mtrlCode, getMnCodeDesc(params), getMnCodeValue(params)}));//'件号♂mtrl_code在♂param_code♂param_value不存在'
        }
    }

    private String getMnCodeDesc(DataRow params) {
        // Source label order: auxiliary issue (wave reference type 9 when aux_type is 3, else 7),
        // then pmn by its type, else wave reference type 10.
        if (params.existsAndNotEmpty("wms_aux_code")) {
            return columnMapHelper.getColumnValueName("wave_ref_type", 3 == params.getInt("aux_type") ? 9 : 7);
        } else if (params.existsAndNotEmpty("pmn_code")) {
            return columnMapHelper.getColumnValueName("pmn_code", params.getInt("pmn_type"));
        } else {
            return columnMapHelper.getColumnValueName("wave_ref_type", 10);
        }
    }

    /**
     * Fixed at wave reference type 10 here; subclasses may override.
     */
    protected String getMoCodeDesc(DataRow params) {
        return columnMapHelper.getColumnValueName("wave_ref_type", 10);
    }

    /**
     * Same precedence as getMnCodeDesc: auxiliary code, then pmn_code, then mo_code.
     */
    protected String getMnCodeValue(DataRow params) {
        if (params.existsAndNotEmpty("wms_aux_code")) {
            return params.getString("wms_aux_code");
        }
        if (params.existsAndNotEmpty("pmn_code")) {
            return params.getString("pmn_code");
        }
        return params.getString("mo_code");
    }

    /**
     * Builds the label that pairs with getLpnOrMtrlOrLotno in messages; both follow the same
     * branches, so a change to one needs the other. Rows without lpn_type use material.
     * LPN-managed materials use the LPN or a pack description. Part-number materials use material,
     * and others use material plus lot.
     */
    protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
        if (lpnStockRow.notExists("lpn_type")) {
            return messageHelper.getColumn("mtrl_code");
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return messageHelper.getColumn("lpn");
                } else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        // A pack scanned by another code is described with scan_lpn, or ext_lpn
                        // when scan_lpn is absent, plus the material and the formatted fifo date.
                        return messageHelper.getAsFormat("bs.msg.2160", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                    }
                    return messageHelper.getAsFormat("bs.msg.0606", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")));
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return messageHelper.getAsFormat("bs.msg.2160", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                }
                return messageHelper.getColumn("lpn");
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return messageHelper.getColumn("mtrl_code");
        } else {
            return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon") + lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign") + messageHelper.getColumn("lotno");
        }
    }

    /**
     * Value side: scan_lpn for a single scan, lpn_qty for a pack row, lpn otherwise; the material
     * code or lot number for the other management types.
     */
    protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
        if (lpnStockRow.notExists("lpn_type")) {
            return lpnStockRow.getString("mtrl_code");
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                } else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return lpnStockRow.getString("lpn_qty");
                    }
                    return lpnStockRow.getString("lpn");
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                }
                return lpnStockRow.getString("lpn");
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return lpnStockRow.getString("mtrl_code");
        } else {
            return lpnStockRow.getString("lotno");
        }
    }

    protected void checkStoreCodeAndStoresubCode(DataRow params, DataRow lpnStockRow) {
        // A given store_code must equal the stock's store, otherwise wms.msg.0967.
        if (params.existsAndNotEmpty("store_code")) {
            if (!(params.getString("store_code").equals(lpnStockRow.getString("store_code")))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0967", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("store_code"), params.getString("store_code")));
            }
        }

        // A given storesub_code needs the stock to have a location whose storesub matches. A
        // missing location or missing storesub gives wms.msg.0969; a different storesub gives
        // wms.msg.0968.
        if (params.existsAndNotEmpty("storesub_code")) {
            if (lpnStockRow.notExistsOrIsEmpty("storeloc_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0969", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), params.getString("storesub_code")));
            }

            DataRow storelocRow = DataRowImpl.create();
            storelocRow.setString("org_code", params.getString("org_code"));
            storelocRow.setString("store_code", lpnStockRow.getString("store_code"));
            storelocRow.setString("storeloc_code", lpnStockRow.getString("storeloc_code"));
            storelocRow = this.checkHelper.checkData("bs_storeloc", storelocRow, 1L);
            if (storelocRow.notExistsOrIsEmpty("storesub_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0969", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), params.getString("storesub_code")));
            }

            if (!params.getString("storesub_code").equals(storelocRow.getString("storesub_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0968", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), storelocRow.getString("storesub_code"), params.getString("storesub_code")));
            }
        }
    }

    protected void checkRcData(DataRow params, DataRow lpnStockRow) {
        // Rejects stock tied to an RC code; blank values are bound as empty strings.
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
        rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
        rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
        rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
        rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
        rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
        rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
        // For auxiliary issues, the MO group is excluded from the RC lookup.
        if (params.existsAndNotEmpty("wms_aux_code")) {
            //补发
            rcCheckParams.setString("ainclude_mo_grp", "n");
        }
        DataRow rcRow = this.bsRcService.bsGetLpnPartRcCode(rcCheckParams);
        if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), rcRow.getString("rc_code")));
        }
    }

    protected void addBsRcLpnList(DataRow params, DataRow bsMnLpnRow, DataRow bsLpnStockRow) {
        // Acts only when the stock is not yet RC but the issue record is. It then copies the RC
        // codes of that LPN into bs_rc_lpn, one row per code, each with a new id and the issue
        // record's org_code, mn_inc, lpn_id and lpn.
        if ("n".equals(bsLpnStockRow.getString("is_rc")) && "y".equals(bsMnLpnRow.getString("is_rc"))) {
            DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", bsLpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", bsLpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            rcCheckParams.setString("group_by_lpn_id", "n");
            DataTable partRcDataTable = this.bsRcService.bsGetMtrlPartRcDataSet(rcCheckParams);
            if (partRcDataTable.isNotEmpty()) {
                List<DataRowImpl> list = new ArrayList<>(16);
                partRcDataTable.forEach(partRcRow -> {
                    // The lookup can return rows for other LPNs, so only rows with the same lpn_id
                    // are kept.
                    if (StringUtils.equals(bsLpnStockRow.getString("lpn_id"), partRcRow.getString("lpn_id"))) {
                        if (partRcRow.existsAndNotEmpty("rc_code")) {
                            DataRowImpl addRow = new DataRowImpl();
                            addRow.setString("rc_code", partRcRow.getString("rc_code"));
                            addRow.setObject("rc_lpn_id", uuidHelper.next());
                            BsUtils.copyNotBlankValue(bsMnLpnRow, addRow, "org_code", "mn_inc", "lpn_id", "lpn");
                            list.add(addRow);
                        }
                    }
                });

                // The batch insert is skipped when no row matched.
                if (!list.isEmpty()) {
                    this.masterDaoHelper.insertTable("bs_rc_lpn", list);
                }
            }
        }
    }

    protected void setRcDataInParams(DataRow params, DataRow lpnStockRow) {
        // Sets params is_rc to "y" when the stock is RC or an RC code is found. It never sets "n",
        // so an earlier "y" stays.
        if ("y".equals(getStringOrDefaultBlank(lpnStockRow, "is_rc"))) {
            params.setString("is_rc", "y");
        } else {
            DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
            rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            if (params.existsAndNotEmpty("wms_aux_code")) {
                //补发
                rcCheckParams.setString("ainclude_mo_grp", "n");
            }
            DataRow rcRow = this.bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
                params.setString("is_rc", "y");
            }
        }
    }

    protected void checkMsdOverDueData(DataRow lpnStockRow) {
        // Delegates the moisture-sensitive overdue check, passing org_code and lpn_id with the "a"
        // prefix.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        checkParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
        this.wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);
    }

    protected void checkTsLockData(DataRow lpnStockRow) {
        // A stocktake lock on the LPN is rejected, naming the stocktake code.
        DataRow lockRow = this.wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnStockRow, "org_code", "lpn_id"));
        if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0906", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lockRow.getString("ts_code")));
        }
    }

    /**
     * 检查ERP批号和SKU
     */
    protected void checkErpLotnoData(DataRow params, DataRow lpnStockRow) {
        // mg_type is loaded from the material when params lacks it, because isMgTypePartNo below
        // depends on it.
        if (params.notExistsOrIsEmpty("mg_type")) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
            params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        }
        int mtrlTrxModel = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
        // Models 2 and 4 require an ERP lot unless work is at part-number level. Models 3 and 4
        // require a SKU when params has is_use_sku "y". Example: model 4 with SKU use runs both
        // checks.
        if ((2 == mtrlTrxModel) || (4 == mtrlTrxModel)) {
            if (lpnStockRow.notExistsOrIsEmpty("erp_lotno") && !isMgTypePartNo(params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0909", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
            }
        }

        if ((3 == mtrlTrxModel) || (4 == mtrlTrxModel)) {
            if (!"y".equals(params.getString("is_use_sku"))) {
                return;
            }
            if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
            }
        }
    }

    /**
     * 包装箱号和LPN关系检查
     */
    protected void checkExtLpnAndLpnRalation(DataRow params, DataRow lpnStockRow) {
        if (!params.existsAndNotEmpty("ext_lpn")) {
            return;
        }

        // The stock row's ext_lpn must be non-null here. When it differs from the LPN and the LPN
        // is set, the pack-to-sequence relation is checked; otherwise only the pack-to-material
        // relation.
        if (!lpnStockRow.getString("ext_lpn").equals(lpnStockRow.getString("lpn"))) {
            if (!lpnStockRow.notExistsOrIsEmpty("lpn")) {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                checkParams.setString("seq_lpn", lpnStockRow.getString("lpn"));
                this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
                return;
            }
        }

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ext_lpn", params.getString("ext_lpn"));
        checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
    }

    protected boolean showAllMoDateTableInfo(DataRow params) {
        // Group view applies only with mo_show_model "default" and a mo_grp.
        return StringUtils.equals("default", getStringOrDefaultBlank(params, "mo_show_model")) && params.existsAndNotEmpty("mo_grp");
    }

    protected void checkMnMtrlExists(DataRow params, DataRow lpnStockRow) {
        // Checks that the material is on the issue list, either of the single issue or, in group
        // view, of any MO in the group.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, "mn_code", "mo_grp");
        BsUtils.copyNotBlankValue(lpnStockRow, checkParams, "org_code", "mtrl_code");

        String sql = "select tn_qty,tn_qty_s from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
        if (showAllMoDateTableInfo(params)) {
            sql = "select tn_qty,tn_qty_s from bs_mn_mtrl \n" +
                    "inner join bs_mo on bs_mo.mo_code=bs_mn_mtrl.mn_code and bs_mo.org_code=bs_mn_mtrl.org_code and bs_mo.mo_grp=:mo_grp and bs_mo.org_code=:org_code\n" +
                    "where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mtrl_code=:mtrl_code";
        }
        // No row at all throws through throwMtrlNotExistsInMnException.
        if (!this.masterDaoHelper.hasData(sql, checkParams)) {
            throwMtrlNotExistsInMnException(params, lpnStockRow);
        } else {
            DataTable dataTable = masterDaoHelper.select(sql, checkParams);
            boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
            // Any row with positive demand passes.
            boolean isMatch = dataTable.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));

            // With zero demand and no point-material strategy, the material still passes when a
            // main part it is listed under has positive total demand, as for a substitute.
            // Example: main M lists A with 10 and B with 0; scanning B sums 10 over M and passes.
            if (!isMatch && !isPointMtrl) {
                StringBuilder query = new StringBuilder();
                query.append("select 1\n");
                query.append("from bs_mn_mtrl x\n");
                query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
                if (showAllMoDateTableInfo(params)) {
                    query.append("inner join bs_mo on bs_mo.mo_code=x.mn_code and bs_mo.org_code=x.org_code and bs_mo.mo_grp=:mo_grp and bs_mo.org_code=:org_code \n");
                    query.append("where x.org_code=:org_code \n");
                } else {
                    query.append("where x.org_code=:org_code and x.mn_code =:mn_code \n");
                }
                query.append("having sum(x.tn_qty)>0\n");

                isMatch = this.masterDaoHelper.hasData(query.toString(),checkParams);
            }
            if (!isMatch) {
                // LPN-level scans of single LPNs get wms.msg.1275 naming the LPN; others get
                // wms.msg.0397.
                if (lpnStockRow.existsAndNotEmpty("lpn") && lpnStockRow.existsAndNotEmpty("lpn_type") && (1 == lpnStockRow.getInt("lpn_type")) && isMgTypeForLpn()) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", lpnStockRow.getString("lpn"), params.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params)));
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", lpnStockRow.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params)));
            }
        }
    }

	/**
	 * 校验物料和主料在组件种类配置中存在且有需求数量
	 * @param params 参数
	 * @param lpnStockRow LPN库存行
	 */
	protected void checkMnMtrlMainExists(final DataRow params, final DataRow lpnStockRow) {

		DataRow checkParams = DataRowImpl.create();
		// Without main_code nothing is checked.
		if (params.notExistsOrIsEmpty("main_code")) {
			return;
		}
		String mainCode = params.getString("main_code");
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "mn_code", "mo_grp", "main_code" });
		BsUtils.copyNotBlankValue(lpnStockRow, checkParams, new String[] { "org_code", "mtrl_code" });
		// Unlike checkMnMtrlExists, there is no group variant; the lookup is always by mn_code and
		// main_code.
		String sql = "select tn_qty,tn_qty_s from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code"
			+ " and mtrl_code=:mtrl_code and main_code=:main_code";

		if (!masterDaoHelper.hasData(sql, checkParams)) {
			throwMtrlMainNotExistsInMnException(params, lpnStockRow);
		} else {
			DataTable dataTable = masterDaoHelper.select(sql, checkParams);
			boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
			boolean isMatch = dataTable.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));
			// 主料数量为0但主料有关联替代料的情况也可以
			if (!isMatch && !isPointMtrl) {
				// The substitute rule here is restricted to the given main part.
				StringBuilder query = new StringBuilder();
				query.append("select 1\n");
				query.append("from bs_mn_mtrl x\n");
				query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
				query.append("where x.org_code=:org_code and x.mn_code =:mn_code and x.main_code =:main_code \n");
				query.append("having sum(x.tn_qty)>0\n");
				isMatch = masterDaoHelper.hasData(query.toString(), checkParams);
			}
			if (!isMatch) {
				if (lpnStockRow.existsAndNotEmpty("lpn") && lpnStockRow.existsAndNotEmpty("lpn_type") && 1 == lpnStockRow.getInt("lpn_type")
					&& isMgTypeForLpn()) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1549",
						new Object[] { lpnStockRow.getString("lpn"), params.getString("mtrl_code"),
							getMoCodeDesc(params), getMnCodeValue(params), mainCode }));
				}
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1550",
					new Object[] { lpnStockRow.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params), mainCode }));
			}
		}

	}

	/**
	 * Always throws: wms.msg.1547 when an LPN-managed material was scanned by LPN, otherwise
	 * wms.msg.1548.
	 */
	private void throwMtrlMainNotExistsInMnException(DataRow params, DataRow lpnStockRow) {
		String lpn = getStringOrDefaultBlank(lpnStockRow, "lpn");
		String mtrlCode = lpnStockRow.getString("mtrl_code");
		String mainCode = params.getString("main_code");
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);

		if (StringUtils.isNotBlank(lpn) && 1 == bsMtrlRow.getInt("mg_type")) {
			// 物料在组件种类配置里不存在
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1547",
				new Object[] { lpn, mtrlCode, getMnCodeDesc(params), getMnCodeValue(params), mainCode }));
		}
		// 物料在组件种类配置里不存在
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.1548",
			new Object[] { mtrlCode, getMnCodeDesc(params), getMnCodeValue(params), mainCode }));
	}

	/**
	 * 判断是否跳过超领校验
	 * @param params 参数
	 * @return 是否跳过超领校验
	 */
	protected boolean isSkipOverCheck(final DataRow params) {

		// is_skip_over_valid "y" wins. Otherwise is_skip_over "y" skips the check, and any other
		// value keeps the over-issue check.
		if (params.existsAndNotEmpty("is_skip_over_valid") && "y".equals(params.getString("is_skip_over_valid"))) {
			return true;
		}

		if (params.notExistsOrIsEmpty("is_skip_over")) {
			return false;
		}

		return params.existsAndNotEmpty("is_skip_over") && "y".equals(params.getString("is_skip_over"));
	}

	/**
	 * 校验物料特性关联和组件配置上的消耗数量
	 * @param selRow 关联行
	 * @param params 参数
	 */
	protected void checkMtrlOptsAndMnMtrlQty(final DataRow selRow, final DataRow params) {
		// Compares the material's total demand under its main part with the demand counted through
		// option rows.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("mtrl_code", selRow.getString("mtrl_code"));
		checkParams.setString("main_code", selRow.getString("main_code"));
		checkParams.setString("mn_code", params.getString("mn_code"));
		checkParams.setString("org_code", params.getString("org_code"));

		DataRow oneRow = DataRowImpl.create();
		StringBuilder query = new StringBuilder();
		query.append("with temp_mn_mtrl as (\n");
		// tn_qty_s is the demand summed over all sequences of this main part and material.
		// sku_mn_qty takes each sequence's option quantity, or its tn_qty when no option row
		// exists. Example: sequences 1 and 2 with 5 each and an option of 3 on sequence 1 give
		// tn_qty_s 10 and sku_mn_qty 8, which throws.
		query.append("  select org_code,mn_code,seq,main_code,mtrl_code,tn_qty,sum(tn_qty) over(partition by org_code,main_code,mtrl_code ) tn_qty_s from bs_mn_mtrl\n");
		query.append("  where org_code =:org_code and mn_code =:mn_code\n");
		query.append(")\n");
		query.append("select temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,temp_mn_mtrl.tn_qty_s\n");
		query.append(",sum(case when bs_mn_opts.sku_mn_qty is null then temp_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end ) sku_mn_qty\n");
		query.append("from temp_mn_mtrl\n");
		query.append("left join bs_mn_opts on temp_mn_mtrl.org_code =bs_mn_opts.org_code and temp_mn_mtrl.mn_code =bs_mn_opts.mn_code and temp_mn_mtrl.seq =bs_mn_opts.seq\n");
		query.append("where temp_mn_mtrl.main_code =:main_code\n");
		query.append("and temp_mn_mtrl.mtrl_code =:mtrl_code\n");
		query.append("group by temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,tn_qty_s\n");
		oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		// No row, or an option total of zero, passes without further checks.
		if (oneRow != null && !NumberUtils.equal(oneRow.getNumeric("sku_mn_qty"), BigDecimal.ZERO)) {
			// 组件种类里数量与sku数量不一样才异常
			if (NumberUtils.equal(oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty"))) {
				return;
			}
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
			// LPN-managed materials get wms.msg.0890 in every branch; others get wms.msg.0429 with
			// the MO or pmn label.
			if (1 == bsMtrlRow.getInt("mg_type")) {
				if (params.existsAndNotEmpty("mo_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", new Object[] { params.getString("lpn"),
						selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else if (params.existsAndNotEmpty("pmn_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", new Object[] { params.getString("lpn"),
						selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", new Object[] { params.getString("lpn"),
						selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				}
			} else {
				if (params.existsAndNotEmpty("mo_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", new Object[] { selRow.getString("mtrl_code"),
						messageHelper.getColumn("mo_code"), params.getString("mo_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else if (params.existsAndNotEmpty("pmn_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", new Object[] { selRow.getString("mtrl_code"),
						messageHelper.getColumn("pmn_code"), params.getString("pmn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", new Object[] { selRow.getString("mtrl_code"),
						messageHelper.getColumn("pmn_code"), params.getString("mn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				}
			}

		}
	}

	/**
	 * 判断组件工序主物料是否允许超领
	 * @param params 参数
	 * @param mtrlLev 主物料等级
	 * @return true 允许, false 不允许
	 */
	protected boolean isAllowMtrlOver(final DataRow params, final int mtrlLev) {

		// 如果组织和超物料类型为空抛异常
		checkHelper.checkParams(params, new String[] { "org_code", "mo_omtrl_type" }, 3L);

		// Reads the allowed material levels for over-issue and tests whether mtrlLev is among
		// them. getWaveRefType must be overridden, or this throws.
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mo_omtrl_type", "phase_code",
			"wmsp0007", "wmsp0008", "wmsp0009" });
		checkParams.setInt("wave_ref_type", getWaveRefType());
		DataRow row1 = wmsMoCommonService.getOverAndNotMpMtrllev(checkParams);
		String allowOverMtrlLevStr = row1.getString("allow");
		return BsUtils.includeElement(allowOverMtrlLevStr, new Object[] { mtrlLev });
	}

	/**
	 * The base version throws; subclasses return their wave reference type.
	 */
	protected int getWaveRefType() {
		throw new BusinessException(getOverrideFuncExceptionMsg("getWaveRefType"));
	}

	/**
	 * 写 need_lpn_qty
	 * @param lpnQty            包装数量
	 * @param maxSubMnQty       最大拉出数量
	 * @param params            参数
	 * @param errorMsg             错误消息
	 */
	protected void checkSplitLpn(final BigDecimal lpnQty, final BigDecimal maxSubMnQty, final DataRow params,
								 final String errorMsg) {
		// Decides whether an LPN larger than the allowed quantity may be split or must be refused.
		// Example: lpnQty 100, maxSubMnQty 30, no select_lpn_id, and an LPN without a serial tree
		// give split_flag "y" and need_Lpn_qty 30, and the method returns so the caller can split
		// 30 off. With maxSubMnQty 0 it throws errorMsg.
		if (params.existsAndNotNull("need_Lpn_qty")) {
			// An existing need_Lpn_qty is reset to the allowed quantity first.
			params.setNumeric("need_Lpn_qty", maxSubMnQty);
		}
		// 箱拉小于等于关联行数量
		if (params.existsAndNotNull("split_out_qty") && params.notExists("scfm_to_mo_mp")) {
			return;
		}
		if (lpnQty.compareTo(maxSubMnQty) <= 0) {
			return;
		}
		// All-sequence packs cannot be split here and are refused.
		if (isAllSeqLpn(params)) {
			throw new BusinessException(errorMsg);
		}
		if (maxSubMnQty.compareTo(BigDecimal.ZERO) > 0 && (lpnQty.compareTo(maxSubMnQty) > 0)) {
			if (params.existsAndNotNull("select_lpn_id")) {
				params.setString("split_flag", "n"); // 指定箱的拆箱反馈
			} else {
				params.setString("split_flag", "y");
			}
			if (params.existsAndNotNull("need_Lpn_qty")) { // 取较小值
				if (params.getNumeric("need_Lpn_qty").compareTo(maxSubMnQty) > 0) {
					params.setNumeric("need_Lpn_qty", maxSubMnQty);
				}
			} else {
				params.setNumeric("need_Lpn_qty", maxSubMnQty);
			}
			// Without an LPN, without serial numbers in the serial tree, or with not_allow_split
			// "y", the split may proceed. Otherwise a message chosen by issue type is thrown.
			if (params.notExistsOrIsEmpty("lpn")) {
				return;
			}
			if (!bsLpnCommonService.hasSnInBsSnTree(params)) {
				return;
			}
			if (params.existsAndNotEmpty("not_allow_split") && "y".equals(params.getString("not_allow_split"))) {
				return;
			}
			if (params.existsAndNotEmpty("wms_aux_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0950", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			} else if (params.existsAndNotEmpty("mo_code") && params.existsAndNotEmpty("sel_sku_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1250", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			} else if (params.existsAndNotEmpty("mo_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0885", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0950", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			}
		}
		throw new BusinessException(errorMsg);
	}

	/**
	 * 校验超出需求数量的LPN箱数是否达到阶段常数允许的超领LPN数量
	 * @param params 参数
	 * @param row 数据行
	 * @param isPointTag 是否按指定物料统计
	 */
	protected void checkOverLpnNum(final DataRow params, final DataRow row, final Boolean isPointTag) {

		// Counts issued LPNs that pushed the cumulative quantity over the demand, and refuses once
		// that count reaches the phase limit. The check is skipped without phase_code, for MO
		// groups, and at material level.
		if (params.notExistsOrIsEmpty("phase_code")) {
			return;
		}
		if (isMoGrp(params)) {
			return;
		}
		if (!isMgTypeForLpn()) {
			return;
		}
		int maxNum = 0;
		if (params.existsAndNotEmpty("pmn_code")) {
			maxNum = wmsStrategyService.getPhasePrmMnProdAllowOverNumberStrategy(params, null, null);
		} else if (params.existsAndNotEmpty("mo_code")) {
			maxNum = wmsStrategyService.getPhasePrmMoAllowOverNumberStrategy(params, null, null);
		}
		// A limit of 0 or less disables the check.
		if (maxNum <= 0) {
			return;
		}
		BigDecimal maxTnQty;
		String sql;
		// With isPointTag the count is per material and main part; otherwise it covers the whole
		// main part. Demand comes from the row when present, or is summed from bs_mn_mtrl. params
		// must carry the binds mn_code, org_code and main_code, plus mtrl_code for the point form.
		if (isPointTag) {
			if (row.notExistsOrIsNull("tn_qty") && row.notExistsOrIsNull("mn_qty")) {
				String sql1 = "select sum(tn_qty) tn_qty from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code"
					+ " and mtrl_code=:mtrl_code and main_code=:main_code";
				DataRow tnQtyRow = masterDaoHelper.selectOne(sql1, params);
				maxTnQty = getNumberOrDefaultZero(tnQtyRow, "tn_qty");
			} else {
				maxTnQty = row.existsAndNotNull("tn_qty") ? row.getNumeric("tn_qty") : row.getNumeric("mn_qty");
			}

			sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn"
				+ " where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code order by mn_inc";
		} else {
			if (row.notExistsOrIsNull("tn_qty_s") && row.notExistsOrIsNull("total_mn_qty")) {
				String sql1 = "select sum(tn_qty) tn_qty from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code"
					+ " and main_code=:main_code";
				DataRow tnQtyRow = masterDaoHelper.selectOne(sql1, params);
				maxTnQty = getNumberOrDefaultZero(tnQtyRow, "tn_qty");
			} else {
				maxTnQty = row.existsAndNotNull("tn_qty_s") ? row.getNumeric("tn_qty_s") : row.getNumeric("total_mn_qty");
			}
			sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn"
				+ " where mn_code=:mn_code and org_code=:org_code and main_code=:main_code order by mn_inc";
		}
		BigDecimal curOutQty = BigDecimal.ZERO;
		int overNum = 0;
		// Example: demand 100 and LPNs of 60, 50 and 30 in mn_inc order give running totals 60,
		// 110 and 140, so two LPNs are over; with a limit of 2 this throws.
		DataTable dataTable = masterDaoHelper.select(sql, params);
		for (DataRowImpl tableRow : dataTable.getRows()) {
			curOutQty = curOutQty.add(tableRow.getNumeric("lpn_qty"));
			if (curOutQty.compareTo(maxTnQty) > 0) {
				overNum++;
			}
		}

		if (overNum >= maxNum) {
			if (params.existsAndNotEmpty("mo_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1243", new Object[] { params.getString("mtrl_code"), maxNum }));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0927", new Object[] { params.getString("mtrl_code"), maxNum }));
			}
		}
	}

	protected boolean isMoGrp(final DataRow params) {
		return params.existsAndNotEmpty("mo_grp");
	}

	/**
	 * 校验主料与同主料的其他物料的超领控制
	 * @param params 参数
	 * @param mnMtrlRow 工单物料行
	 * @param isPointTag 是否指定物料
	 * @param lpnQty lpn数量
	 */
	protected void checkMainAndMtrlAllowOverAttr(final DataRow params, final DataRow mnMtrlRow, final boolean isPointTag, final BigDecimal lpnQty) {
		// Applies only to point materials when over-issue is not skipped. The allowed quantity
		// comes from max_need_qty, else from tn_qty minus out_mtrl_qty of new_row or the issue
		// row; not exceeding it returns early. The check only matters when another material with
		// positive demand shares the main part.
		if (isPointTag && !isSkipOverCheck(params)) { // 点数才判断
			BigDecimal maxSubMnQty = BigDecimal.ZERO;
			if (params.existsAndNotNull("max_need_qty")) { // 优先使用预置值
				maxSubMnQty = params.getNumeric("max_need_qty");
				if (lpnQty.compareTo(maxSubMnQty) <= 0) { // 不超过可领量即可返回
					return;
				}
			}
			DataRow row = DataRowImpl.create();
			checkMainAndMtrlAllowOverAttrBefore(params);
			// A subclass can place new_row through checkMainAndMtrlAllowOverAttrBefore to replace
			// the issue row.
			if (params.existsAndNotNull("new_row")) {
				row = params.getObject("new_row", DataRow.class);
			} else {
				row.addAll(mnMtrlRow);
			}
			// 可领数量 = 需求数量 - 已消耗数量
			if (row.existsAndNotNull("tn_qty") && row.existsAndNotNull("out_mtrl_qty")) {
				maxSubMnQty = getNumberOrDefaultZero(row, "tn_qty").subtract(getNumberOrDefaultZero(row, "out_mtrl_qty"));
				if (lpnQty.compareTo(maxSubMnQty) <= 0) { // 不超过可领量即可返回
					return;
				}
			}

			List<DataRow> mainList = new ArrayList<>();
			if (params.existsAndNotNull("main_other_list")) {
				mainList = (List<DataRow>) params.getObject("main_other_list", List.class);
			}
			List<DataRow> list = new ArrayList<>();

			String mtrlCode = row.getString("mtrl_code"); // 本次拉取物料
			String mainCode = row.getString("main_code");
			boolean hasMainMtrl = false; // 是否存在同主料的其他物料
			for (DataRow dataRow : mainList) {
				if (dataRow.getString("main_code").equals(mainCode) && dataRow.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) > 0) {
					list.add(dataRow);
					if (!mtrlCode.equals(dataRow.getString("mtrl_code"))) {
						hasMainMtrl = true;
					}
				}
			}
			if (!hasMainMtrl) { // 没有同主料的其他物料则不校验
				return;
			}
			// Under the not-range strategy, any excess is refused or handed to checkSplitLpn. Box
			// pulls (select_out_qty or split_out_qty) throw at once.
			boolean isNotAllow = isMainAndMtrlAllowOverNotRangeStrategy(params);
			if (isNotAllow) { // 不允许超领
				if (lpnQty.compareTo(maxSubMnQty) > 0) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0926",
						new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
					if (params.existsAndNotEmpty("mo_code")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0886",
							new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
						if (!isMgTypeLpn(params)) { // 如果不是lpn
							errorMsg = messageHelper.getAsFormat("wms.msg.0883",
								new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
						}
					}
					if (params.existsAndNotEmpty("select_out_qty") || params.existsAndNotEmpty("split_out_qty")) {
						// 箱拉的直接报错
						errorMsg = messageHelper.getAsFormat("wms.msg.0883",
							new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
						throw new BusinessException(errorMsg);
					}
					checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
				}
			} else {
				// Under the range strategy, excess is allowed only when every other material of
				// the main part is used up; the first one with remaining demand is named. Example:
				// A (pulled) with demand 10 and 10 out, B with demand 5 and 2 out, pulling 4 of A:
				// B still has 3, giving wms.msg.0930, and checkSplitLpn(4, 0, …) then throws it.
				boolean isAllowOver = isMainAndMtrlAllowOverRangeStrategy(params);
				if (isAllowOver) {
					boolean isOtherOver = true;
					String errorMtrlCode = ""; // 仍有可领量的其他物料
					BigDecimal errorMaxMnQty = BigDecimal.ZERO; // 可领数
					for (DataRow mainRow : list) {
						if (mainRow.getString("mtrl_code").equals(mtrlCode)) {
							continue;
						}
						// 物料剩余可领量
						BigDecimal thisMtrlSubMnQty = getNumberOrDefaultZero(mainRow, "tn_qty")
							.subtract(getNumberOrDefaultZero(mainRow, "out_mtrl_qty"));
						if (thisMtrlSubMnQty.compareTo(BigDecimal.ZERO) > 0) {
							// 至少存在1个物料的剩余可领量大于0，保存提示内容
							isOtherOver = false;
							errorMaxMnQty = thisMtrlSubMnQty;
							errorMtrlCode = mainRow.getString("mtrl_code");
							break;
						}
					}
					if (!isOtherOver) {
						String errorMsg = "";
						// The message says which side still has demand: the main part itself,
						// another material when the pulled one is the main part, or another
						// substitute.
						if (errorMtrlCode.equals(mainCode)) { // 仍有可领量的物料就是主物料
							errorMsg = messageHelper.getAsFormat("wms.msg.0928", new Object[] { errorMtrlCode, errorMaxMnQty });
						} else if (mtrlCode.equals(mainCode)) { // 本次拉取物料为主物料
							errorMsg = messageHelper.getAsFormat("wms.msg.0929", new Object[] { errorMtrlCode, errorMaxMnQty });
						} else {
							errorMsg = messageHelper.getAsFormat("wms.msg.0930", new Object[] { errorMtrlCode, errorMaxMnQty });
						}
						if (params.existsAndNotEmpty("select_out_qty") || params.existsAndNotEmpty("split_out_qty")) {
							// 箱拉的直接报错
							throw new BusinessException(errorMsg);
						}
						checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
					}

				}
			}
		}
	}

	/**
	 * Empty hook run before the row is picked, so a subclass can set new_row.
	 */
	protected void checkMainAndMtrlAllowOverAttrBefore(DataRow params) {

	}

    /**
     * 是否开启主辅料同一级定额分隔策略
     **/
    boolean isMainAndMtrlAllowOverRangeStrategy(final DataRow params) {
        // With pmn_type present, true only for pmn_type 1 and a value containing 2. Without it,
        // false when there is no phase, and otherwise true when the value contains 1.
        String phaseCode = getStringOrDefaultBlank(params, "phase_code");
        String value = this.wmsStrategyService.getAllMainAndMtrlAllowOverRangeStrategy(params, null,null);
        if (StringUtils.isBlank(phaseCode)) {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return false;
        } else {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return BsUtils.includeElement(value, 1);
        }
    }

    /**
     * 是否开启主辅料同一级定额分隔策略
     **/
    private boolean isMainAndMtrlAllowOverNotRangeStrategy(final DataRow params) {
        // Same decision as the range version, but reads the not-range strategy.
        String phaseCode = getStringOrDefaultBlank(params, "phase_code");
        String value = this.wmsStrategyService.getAllMainAndMtrlAllowOverNotRangeStrategy(params, null,null);
        if (StringUtils.isBlank(phaseCode)) {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return false;
        } else {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return BsUtils.includeElement(value, 1);
        }
    }

    /**
     * Returns 0 when no record exists, which saveBsMtrlOptFgDto treats as "insert".
     */
    protected long getMtrlOptFgOptTimes(final DataRow params) {
        String sql = "select mtrl_code,opt_times from bs_mtrl_opt_fg where org_code=:org_code and ref_code=:ref_code and mtrl_code=:mtrl_code";
        DataRow oneRow = masterDaoHelper.selectOne(sql,params);
        if(oneRow!=null && !oneRow.isEmpty()) {
            return oneRow.getLong("opt_times");
        }
        return 0L;
    }

    // 分托接口,适用于物料管理
    protected String saveBySplitMtrl(final DataRow params, final BigDecimal splitQty) {
        // Passes the split quantity and the "a"-prefixed LPN data to the material split and
        // returns whatever saveByMtrlThird returns.
        DataRow splitParams = DataRowImpl.create();
        splitParams.setNumeric("asplit_qty", splitQty);
        splitParams.addAll(BsUtils.addColumnCodePrefixA(params, "org_code", "lpn_id", "old_lpn_qty", "opt_src_type","evt_code","mg_type"));
        return this.wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    }

    /**
     * 序列号分托
     */
    protected String saveBySplitLpn(final DataRow params, final BigDecimal splitQty) {
        // 全部数量都分托到同一个托盘上了
        if(params.existsAndNotNull("select_out_qty") && NumberUtils.equal(params.getNumeric("old_lpn_qty"), params.getNumeric("select_out_qty"))) {
            // 三个条件均满足才认为按整托分托
            if(this.isMgTypeLpn(params) && params.notExistsOrIsEmpty("new_lpn_type") && "auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                // When select_out_qty equals the whole old_lpn_qty, nothing is split. In LPN mode
                // with auto_print and no new_lpn_type, a new LPN record is created for the same
                // lpn_id and marked for printing. In every case the original lpn_id is returned.
                params.setInt("new_lpn_type", 1);
                // 创建新托盘保存
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                this.wmsInStorePartByLpnService.createNewLpn(params, bsLpnStockRow);
                params.setString("print_lpn_id", params.getString("lpn_id"));
                params.setNumeric("print_lpn_qty", params.getNumeric("select_out_qty"));
            }
            return params.getString("lpn_id");
        }
        // Material-level work splits by quantity instead.
        if(!this.isMgTypeLpn(params)) {
            return this.saveBySplitMtrl(params, splitQty);
        }
        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("old_lpn", params.getString("scan_lpn"));
        splitParams.setString("print_type", "new");
        splitParams.setNumeric("split_qty", splitQty);
        boolean isCreateNewLpn = false;
        // 优先取输入的新托盘码，其次取外部码，都没有则生成新托盘
        if(params.existsAndNotEmpty("new_lpn")) {
            // Target precedence: new_lpn first. Next comes ext_lpn, except with auto_print, where
            // a fresh LPN is generated and ext_lpn becomes its outer code. Otherwise a fresh LPN
            // is generated. isCreateNewLpn records whether one is generated.
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("new_lpn"));
        } else if (params.existsAndNotEmpty("ext_lpn")){
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("ext_lpn"));
            if("auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                splitParams.setString("print_type", "new");
                splitParams.setNull("new_lpn");
                splitParams.setString("new_ext_lpn", params.getString("ext_lpn"));
                isCreateNewLpn = true;
            }
        } else{
            splitParams.setString("print_type", "new");
            splitParams.setNull("new_lpn");
            isCreateNewLpn = true;
        }
        BsUtils.copyNotBlankValue(params, splitParams, "org_code", "lpn_id", "old_lpn_qty", "opt_src_type", "evt_code");
        // The hook runs after splitParams is filled, so a subclass can adjust it before the split.
        this.saveBySplitLpnBefore(params, splitParams);
        int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // 打印原托码策略
        if(2 == bsp007) {
            // Strategy bsp007 value 2 may also request printing of the original LPN.
            this.setPrintOldLpnIdInParams(params);
        }

        // With not_ims_not_create_new_lpn "y", no split is performed and the original lpn_id is
        // returned, after the hook and the print flag have run.
        if("y".equals(DataRowUtils.getStringOrDef(params, "not_ims_not_create_new_lpn", "n"))) {
            return params.getString("lpn_id");
        }

        this.wmsInStorePartByLpnService.saveByLpn(splitParams);
        // Only generated LPNs are queued for printing, with the split quantity.
        if(isCreateNewLpn) {
            params.setString("print_lpn_id", splitParams.getString("new_lpn_id"));
            params.setNumeric("print_lpn_qty", splitQty);
        }
        // new_lpn_id is read back from splitParams after saveByLpn has run.
        return splitParams.getString("new_lpn_id");
    }

    /**
     * 设置打印原始托盘码
     */
    protected void setPrintOldLpnIdInParams(final DataRow params) {
        // 原托打印条码和拆托同一个策略，只有指定的拆托模式才打印原托码
        if(params.existsAndNotEmpty("select_out_qty")) {
            // A box pull with select_out_qty never prints the original LPN; otherwise only the olp
            // models do.
            return;
        }
        if(params.existsAndNotEmpty("seq_lpn_split_model")) {
            List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
            String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
            if(showElements.contains(seqLpnSplitModelValue)) {
                params.setString("print_old_lpn_id", params.getString("lpn_id"));
            }
        }
    }

    protected void saveBySplitLpnBefore(final DataRow params, final DataRow splitParams) {}

    /**
     * 出库质检判断所用的策略值，子类可重写
     */
    protected DataRow setIsOutQcAttrBefore() {
        DataRow strategyValueRow = DataRowImpl.create();
        // phase_code不为空时的策略值
        strategyValueRow.setInt("wmsp0029", 2);
        // These are the values looked for in the strategy lists. A subclass can return others to
        // change when is_out_qc becomes "y".
        strategyValueRow.setInt("wmsp0036", 2);
        // phase_code为空时的策略值
        strategyValueRow.setInt("bsp159", 1);
        strategyValueRow.setInt("bsp160", 1);
        return strategyValueRow;
    }

    /**
     * 设置是否出库质检属性 is_out_qc
     */
    protected void setIsOutQcAttr(final DataRow saveParams) {
        // Requires org_code, mtrl_code and lpn_id. With a phase the phase strategies are used,
        // without one the organisation strategies. Either list can set "y": the whole-box list
        // when it contains the configured value, or the bulk list when it contains it and the
        // stock is judged bulk. is_out_qc is always written.
        DataRow strategyValueRow = this.setIsOutQcAttrBefore();
        this.checkHelper.checkParams(saveParams, new String[]{"org_code", "mtrl_code", "lpn_id"}, 3L);
        String isOutQc = "n";
        if(saveParams.existsAndNotEmpty("phase_code")) {
            String wmsp0029 = this.wmsStrategyService.getPhasePrmOqcAllCheckRangeStrategy(saveParams, null, null);
            String wmsp0036 = this.wmsStrategyService.getPhasePrmOutQuantityBulkCheckStrategy(saveParams, null,null);
            // 是否开启了整箱质检
            if(BsUtils.includeElement(wmsp0029, strategyValueRow.getInt("wmsp0029"))) {
                isOutQc = "y";
            }
            // 是否开启整散质检
            if(BsUtils.includeElement(wmsp0036, strategyValueRow.getInt("wmsp0036"))) {
                // Bulk is decided from bsp061, the material's pack quantity and the LPN's current
                // and initial quantities.
                DataRow mtrlRow = checkHelper.checkData("bs_mtrl", saveParams, 1L);
                DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
                DataRow checkParams = DataRowImpl.create();
                checkParams.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveParams, null));
                checkParams.setNumeric("pack_qty", mtrlRow.getNumeric("pack_qty"));
                checkParams.setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
                checkParams.setNumeric("init_lqty", lpnStockRow.getNumeric("init_lqty"));
                if(this.bsLpnStockService.isBulkMtrl(checkParams)) {
                    isOutQc = "y";
                }
            }
        } else {
            String bsp159 = this.wmsStrategyService.getBsPrmOqcAllCheckRangeStrategy(saveParams, null);
            String bsp160 = this.wmsStrategyService.getBsPrmOutQuantityBulkCheckStrategy(saveParams, null);
            // 是否开启了整箱质检
            if(BsUtils.includeElement(bsp159, strategyValueRow.getInt("bsp159"))) {
                isOutQc = "y";
            }
            // 是否开启整散质检
            if(BsUtils.includeElement(bsp160, strategyValueRow.getInt("bsp160"))) {
                DataRow mtrlRow = checkHelper.checkData("bs_mtrl", saveParams, 1L);
                DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
                DataRow checkParams = DataRowImpl.create();
                checkParams.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveParams, null));
                checkParams.setNumeric("pack_qty", mtrlRow.getNumeric("pack_qty"));
                checkParams.setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
                checkParams.setNumeric("init_lqty", lpnStockRow.getNumeric("init_lqty"));
                if(this.bsLpnStockService.isBulkMtrl(checkParams)) {
                    isOutQc = "y";
                }
            }
        }
        saveParams.setString("is_out_qc", isOutQc);
    }

    /**
     * 可重写的更新总账
     */
    protected void updateBsLpnStockDtoAndLpnTree(final DataRow saveParams, final DataRow bsLpnStockRow) {
        // Writes the picked quantity out of bs_lpn_stock, moves loc_stat from 1 to 2, and
        // maintains outer codes, the LPN tree and registration. It changes bsLpnStockRow (lpn,
        // lpn_type) for later steps and stores the full update under stock_update_row for
        // addBsLogDtoByMo.
        saveParams.setString("stock_sku_code", bsLpnStockRow.getString("sku_code"));
        // 更新总账
        DataRow updRow = DataRowImpl.create();
        // old_lpn_id and old_lpn_qty from saveParams bind the update, so it matches nothing if the
        // stock changed in the meantime.
        BsUtils.copyNotBlankValue(saveParams, updRow, "old_lpn_id", "old_lpn_qty");
        updRow.setObject("old_loc_stat", 1);
        updRow.setObject("loc_stat", 2);
        // Example: 100 in stock and 30 picked leaves 70.
        updRow.setObject("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty").subtract(saveParams.getNumeric("lpn_qty")));

        // By default the outer code is cleared; the branches that follow may set it again.
        updRow.setObject("ext_lpn", "");
        updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));

        // 这里分拖时将目标托盘的外部条码更新到总账
        if (saveParams.existsAndNotEmpty("ext_lpn")) {
            updRow.setObject("ext_lpn", saveParams.getString("ext_lpn")); // 扫描的外部码或者指定的外部码
            updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
        }
        // A pack LPN issued whole keeps its own outer code.
        if ((saveParams.existsAndNotEmpty("pack_lpn_out_flag")) && ("y".equals(saveParams.getString("pack_lpn_out_flag")))) {
            updRow.setObject("ext_lpn", bsLpnStockRow.getObject("ext_lpn")); // 包装中间库存 分托之后外部条码是本身
        } else if (saveParams.existsAndNotNull("new_lpn_type")) {// 存在拆托规则
            // 新托盘码作为外部码
            if (2 == saveParams.getInt("new_lpn_type")) {
                // Rule type 2: the new LPN becomes the outer code, and the stock becomes a pack
                // (type 2).
                updRow.setObject("ext_lpn", saveParams.getObject("new_lpn"));
                updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
                if (2 != bsLpnStockRow.getInt("lpn_type")) {
                    updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
                    updRow.setObject("lpn_type", 2);
                    bsLpnStockRow.setObject("lpn_type", 2);
                }
            } else if (NumberUtils.equal(saveParams.getNumeric("old_lpn_qty"), saveParams.getNumeric("lpn_qty"))) {
                // 分托数量等于总数量数量全部分出去也就是整托直接绑定到新托盘
                updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn")); // 当前托盘
                // Whole quantity moved without type 2: the stock is renamed to new_lpn and becomes
                // type 1.
                updRow.setObject("lpn", saveParams.getObject("new_lpn")); // 整托绑定到新托盘上
                bsLpnStockRow.setString("lpn", updRow.getString("lpn")); // 运行期需要用到
                if (1 != bsLpnStockRow.getInt("lpn_type")) {
                    updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
                    updRow.setObject("lpn_type", 1);
                    bsLpnStockRow.setObject("lpn_type", 1);
                }
            }
        }
        // A pack LPN takes its outer code as its own LPN code.
        if (updRow.existsAndNotEmpty("ext_lpn") && 2 == bsLpnStockRow.getInt("lpn_type")) {
            updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
            updRow.setObject("lpn", updRow.getObject("ext_lpn"));
            bsLpnStockRow.setString("lpn", updRow.getString("ext_lpn")); // 运行期需要用到
        }

        // The picked stock leaves its storage location.
        if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
            updRow.setObject("old_storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
            updRow.setObject("storeloc_code", "");
        }

        // Lock types 5, 6 and 8 are released along with their reference.
        if (Arrays.asList(6, 5,8).contains(bsLpnStockRow.getInt("lpn_lock_type"))) {
            updRow.setObject("lpn_lock_type", 0);
            updRow.setObject("old_lpn_lock_type", bsLpnStockRow.getObject("lpn_lock_type"));
            updRow.setObject("ref_lock_code", "");
            updRow.setObject("old_ref_lock_code", bsLpnStockRow.getObject("ref_lock_code"));
        }
        if (saveParams.existsAndNotEmpty("update_is_useup") && !StringUtils.equals(bsLpnStockRow.getString("is_useup"), saveParams.getString("update_is_useup"))) {
            updRow.setObject("old_is_useup", bsLpnStockRow.getObject("is_useup"));
            updRow.setObject("is_useup", saveParams.getObject("update_is_useup"));
        }
        // At material level with no outer code, both LPN fields are nulled.
        if (!this.isMgTypeForLpn() && updRow.notExistsOrIsEmpty("ext_lpn")) {
            if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                updRow.setObject("lpn", null);
                updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
            }
            if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
                updRow.setObject("ext_lpn", null);
                updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
            }
        }
        // 未变化的托盘码不参与更新
        DataRow newUpdRow = DataRowImpl.create();
        // The copy drops an unchanged lpn and ext_lpn before the update, while updRow keeps them
        // for the log and the tree logic below.
        newUpdRow.addAll(updRow);
        if (StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "lpn"), getStringOrDefaultBlank(newUpdRow, "old_lpn"))) {
            newUpdRow.remove("lpn");
        }
        if (StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "ext_lpn"), getStringOrDefaultBlank(newUpdRow, "old_ext_lpn"))) {
            newUpdRow.remove("ext_lpn");
        }
        this.masterDaoHelper.updateTable("bs_lpn_stock", newUpdRow);
        // The log row is built from the possibly renamed stock row.
        DataRow imsLogInsertParams = this.getInsertImsLogData(bsLpnStockRow);
        this.masterDaoHelper.insertImsLog(imsLogInsertParams);
        // 供子类使用
        saveParams.setObject("stock_update_row", updRow);

        // Pack-out and all-sequence scans maintain the tree through their own method.
        if (this.isAllSeqLpn(saveParams) || this.isPackLpnOut(saveParams)) {
            this.updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(saveParams);
        } else {
            DataRow treeRow = DataRowImpl.create();
            treeRow.setString("org_code", saveParams.getString("org_code"));
            // Binds the outer code in the LPN tree, adding the stock's new outer code as the child
            // when it differs.
            if (saveParams.existsAndNotEmpty("ext_lpn")) {
                treeRow.setString("ext_lpn", saveParams.getString("ext_lpn"));
                if (updRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(saveParams.getString("ext_lpn"))) {
                    treeRow.setString("lpn", updRow.getString("ext_lpn"));
                }
                this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
            } else if (updRow.existsAndNotEmpty("ext_lpn")) {
                // 没有进行分托操作也要绑定外部码
                treeRow.setString("ext_lpn", updRow.getString("ext_lpn"));
                this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
            }
            // 树形关系去除旧的母托盘码
            DataRow delTreeRow = DataRowImpl.create();
            delTreeRow.setString("org_code", saveParams.getString("org_code"));
            // The old parent link is deleted when the outer code was cleared or changed.
            if (updRow.notExistsOrIsEmpty("ext_lpn")) {
                // 把托盘的树关系删除
                if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
                    delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
                    this.bsLpnCommonService.deletePackRelationForMp(delTreeRow);
                }
            } else {
                if (bsLpnStockRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
                    delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
                    this.bsLpnCommonService.deletePackRelationForMp(delTreeRow);
                }
            }
            // The new parent chain is marked in use. At material level without an outer code, the
            // row's LPN fields are nulled.
            if (updRow.existsAndNotEmpty("ext_lpn")) {
                this.updateBsLpnRegForExtLpn(bsLpnStockRow.getString("org_code"), updRow.getString("ext_lpn"));
            } else if (!this.isMgTypeForLpn()) {
                bsLpnStockRow.setNull("lpn", "ext_lpn");
            }
            // 原始托盘标记为已使用
            if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                // The original LPN's registration is marked used once, with user and date, guarded
                // by its old values.
                DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", bsLpnStockRow, 0L);
                if (bsLpnRegRow!=null && "n".equals(bsLpnRegRow.getString("is_lpn_used"))) {
                    DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
                    updateRow.setObject("is_lpn_used", "y");
                    updateRow.setObject("old_is_lpn_used", "n");
                    updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
                    updateRow.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
                    updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                    updateRow.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
                    this.masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
                }
            }
        }
    }

    protected DataRow getInsertImsLogData(final DataRow bsLpnStockRow) {
        // doc_code is the LPN for mg_type 1 and the lot for mg_type 3. It falls back to the
        // material code when these are empty or for any other type.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        DataRow imsLogInsertParams = DataRowImpl.create();
        imsLogInsertParams.setString("log_type", "m");
        if (1 == bsMtrlRow.getInt("mg_type")) {
            imsLogInsertParams.setString("doc_code", bsLpnStockRow.getString("lpn"));
        }
        if (3 == bsMtrlRow.getInt("mg_type")) {
            imsLogInsertParams.setString("doc_code", bsLpnStockRow.getString("lotno"));
        }
        if (imsLogInsertParams.notExistsOrIsEmpty("doc_code")) {
            imsLogInsertParams.setString("doc_code", bsLpnStockRow.getString("mtrl_code"));
        }
        return imsLogInsertParams;
    }

    /**
     * 更新上级LPN 截料
     */
    protected void updateBsLpnRegForExtLpn(String orgCode, String lpn) {
        // A blank LPN is ignored. Every LPN in the tree containing it moves from in stock to in
        // process and from unused to used. User and date are filled only when empty, and a row is
        // updated only when something changed.
        if (StringUtils.isBlank(lpn)) {
            return;
        }

        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);

        List<String> extLpns = bsLpnCommonService.getAllNodeLpnsForOneOfNode(nodeParams);
        if (extLpns == null || extLpns.size() <= 0) {
            return;
        }

        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setObject("lpn_list", extLpns);

        String sql = "select lpn_loc_stat,lpn,is_lpn_used,used_by,used_date from bs_lpn_reg where lpn in (:lpn_list)";

        DataTable lpnDataTable = masterDaoHelper.select(sql, lpnParams);
        if (lpnDataTable.isNotEmpty()) {
            lpnDataTable.forEach(lpnRow -> {
                DataRow updRow = DataRowImpl.create();
                if (1 == lpnRow.getInt("lpn_loc_stat")) { //在库
                    updRow.setObject("old_lpn_loc_stat", 1);
                    updRow.setObject("lpn_loc_stat", 2); //在制
                }

                if ("n".equals(lpnRow.getString("is_lpn_used"))) { //未启用
                    updRow.setObject("old_is_lpn_used", "n");
                    updRow.setObject("is_lpn_used", "y");

                    if (lpnRow.isNull("used_by")) {
                        updRow.setNull("old_used_by");
                        updRow.setObject("used_by", requestHelper.getUser().getUserCode());
                    }

                    if (lpnRow.isNull("used_date")) {
                        updRow.setNull("old_used_date");
                        updRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                    }
                }

                if (!updRow.isEmpty()) {
                    updRow.setObject("old_lpn", lpnRow.getString("lpn"));
                    masterDaoHelper.updateTable("bs_lpn_reg", updRow);
                }
            });
        }
    }

    protected void updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(DataRow saveParams) {

        // Only for pack-out or all-sequence scans; all-sequence mode also needs last_index to
        // proceed.
        if (!isAllSeqLpn(saveParams) && !isPackLpnOut(saveParams)) {
            return;
        }

        //连续模式下没有last_index，直接退出
        if (isAllSeqLpn(saveParams) && saveParams.notExists("last_index")) {
            return;
        }

        String orgCode = saveParams.getString("org_code");
        //要执行截料的LPN
        String scanLpn = saveParams.getString("scan_lpn");

        //上级栈板
        String topExtLpn = "";
        //需要清空上级栈板的lpn
        String clearExtLpn = "";


        DataRow treeRow = DataRowImpl.create();
        treeRow.setString("org_code", orgCode);

        // Pack-out: the scanned pack is re-parented under ext_lpn, or detached when it had a
        // parent and no ext_lpn is given. Its old parent is recorded for removal, and the top of
        // the chain becomes ext_lpn or the pack itself.
        if (isPackLpnOut(saveParams)) {
            //扫描LPN执行截料的情况下
            topExtLpn = scanLpn;

            //获取原有绑定关系
            DataRow oldBsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(scanLpn, orgCode);
            if (oldBsLpnTreeRow != null) {
                clearExtLpn = oldBsLpnTreeRow.getString("ext_lpn");
            }


            if (saveParams.existsAndNotEmpty("ext_lpn")) {
                //上级LPN不为空，添加上级栈板关系
                String extLpn = saveParams.getString("ext_lpn");
                treeRow.setString("ext_lpn", extLpn);
                treeRow.setString("lpn", scanLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
                topExtLpn = extLpn;
            } else if (StringUtils.isNotBlank(clearExtLpn)) {
                //清空原有绑定关系
                treeRow.setNull("ext_lpn");
                treeRow.setString("lpn", scanLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
            }

        } else {
            //扫描上级栈板执行截明细的情况下
            if (saveParams.existsAndNotEmpty("ext_lpn")) {
                //上级LPN不为空，先添加上级栈板关系
                String extLpn = saveParams.getString("ext_lpn");
                // All-sequence: ext_lpn is registered as a node without a child, and the scanned
                // pack's own relations are the ones removed.
                treeRow.setString("ext_lpn", extLpn);
                treeRow.setNull("lpn");
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
                topExtLpn = extLpn;
            }

            //然后删除截明细的源栈板与上级栈板的关系
            clearExtLpn = scanLpn;
        }

        //删除原有关系
        deletePackRelationForMp(orgCode, clearExtLpn);

        //更新上级栈板的LPN登记
        updateBsLpnRegForExtLpn(orgCode, topExtLpn);


    }

    /**
     * Skips when either code is blank.
     */
    private void deletePackRelationForMp(String orgCode, String clearExtLpn) {
        if (StringUtils.isNotBlank(orgCode) && StringUtils.isNotBlank(clearExtLpn)) {
            DataRow delTreeRow = DataRowImpl.create();
            delTreeRow.setString("org_code", orgCode);
            delTreeRow.setString("ext_lpn", clearExtLpn);
            bsLpnCommonService.deletePackRelationForMp(delTreeRow);
        }
    }

    /**
     * Builds and inserts the bs_mn_lpn issue record from saveParams and the stock row, and writes
     * its new mn_inc back to saveParams for later steps.
     */
    protected DataRow addBsMnLpnDto(DataRow saveParams, DataRow bsLpnStockRow) {
        String userCode = requestHelper.getUser().getUserCode();
        //添加MO拨料表
        DataRow insertBsMnLpnRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[]{"org_code", "mn_code", "mn_src_type", "main_code", "dosage", "is_wrqueue", "is_out_qc"});
        insertBsMnLpnRow.setString("mn_out_by", userCode);
        insertBsMnLpnRow.setDate("mn_out_date", masterDaoHelper.getServerDateTime());

        // Issuer and date default to the current user and server time; mn_out_by and amn_out_date
        // override them.
        if (saveParams.existsAndNotEmpty("mn_out_by")) {
            insertBsMnLpnRow.setString("mn_out_by", saveParams.getString("mn_out_by"));
        }

        if (saveParams.existsAndNotEmpty("amn_out_date")) {
            insertBsMnLpnRow.setDate("mn_out_date", saveParams.getDate("amn_out_date"));
        }

        BsUtils.copyNotBlankValue(bsLpnStockRow, insertBsMnLpnRow, new String[]{"lpn_id", "lpn", "mtrl_code", "lotno", "sku_code"});


        insertBsMnLpnRow.setString("out_store_code", bsLpnStockRow.getString("store_code"));
        insertBsMnLpnRow.setString("out_storeloc_code", bsLpnStockRow.getString("storeloc_code"));
        insertBsMnLpnRow.setString("is_cmp_sku", "y");
        // Both the initial and the remaining quantity start at the picked quantity.
        insertBsMnLpnRow.setNumeric("lpn_init_qty", saveParams.getNumeric("lpn_qty"));
        insertBsMnLpnRow.setInt("lpn_out_stat", 1);
        insertBsMnLpnRow.setNumeric("remain_qty", saveParams.getNumeric("lpn_qty"));
        insertBsMnLpnRow.setString("is_main", "n");

        // main_code must be present. The record is a main part when main_code equals the material
        // code.
        if (insertBsMnLpnRow.getString("main_code").equals(insertBsMnLpnRow.getString("mtrl_code"))) {
            insertBsMnLpnRow.setString("is_main", "y");
        }

        //获取物料专用
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", insertBsMnLpnRow, 1L);
        insertBsMnLpnRow.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));

        //生成inc
        insertBsMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        //添加LPN
        insertBsMnLpnRow.setInt("lpn_mp_stat", 0);
        // Fresh records start unreceived, with no returns, and not RC; a non-blank is_rc from
        // saveParams overrides the last.
        insertBsMnLpnRow.setString("is_rcv", "n");
        insertBsMnLpnRow.setNumeric("bk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNumeric("lbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setInt("bk_type", 0);
        insertBsMnLpnRow.setString("is_rc", "n");

        //是否断点续传
        BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[]{"is_rc"});

        //出库方式
        //出库方式输入值
        insertBsMnLpnRow.setInt("mn_out_way", 1);
        // mn_out_way defaults to 1 unless mes_mn_out_way is supplied.
        if (saveParams.existsAndNotNull("mes_mn_out_way")) {
            insertBsMnLpnRow.setObject("mn_out_way", saveParams.getObject("mes_mn_out_way"));
        }


        insertBsMnLpnRow.setNumeric("userrt_initqty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNumeric("overbk_qty", BigDecimal.ZERO);
        // "-" fills the line, device and position columns that a pick from stock does not set.
        insertBsMnLpnRow.setString("wp_code", "-");
        insertBsMnLpnRow.setString("pl_code", "-");
        insertBsMnLpnRow.setString("dev_code", "-");
        insertBsMnLpnRow.setString("wu_code", "-");
        insertBsMnLpnRow.setString("sub_code", "-");
        insertBsMnLpnRow.setString("pos_code", "-");
        insertBsMnLpnRow.setInt("pos_type", 0);

        // A missing dosage is stored as 0.
        if (insertBsMnLpnRow.notExistsOrIsNull("dosage")) {
            insertBsMnLpnRow.setNumeric("dosage", BigDecimal.ZERO);
        }

        insertBsMnLpnRow.setString("is_bind", "n");
        insertBsMnLpnRow.setNumeric("lld_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNumeric("lud_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setString("is_auto_bind", "n");
        insertBsMnLpnRow.setString("is_check_qty", "n");
        insertBsMnLpnRow.setString("is_online_check", "n");
        insertBsMnLpnRow.setInt("tf_m_stat", 0);
        insertBsMnLpnRow.setInt("mp_stat_t", 0);

        saveParams.setObject("mn_inc", insertBsMnLpnRow.getObject("mn_inc"));
        // The hook can still change the row before it is inserted.
        addBsMnLpnDtoAfter(saveParams, insertBsMnLpnRow);
        masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);
        return insertBsMnLpnRow;
    }

    protected void addBsMnLpnDtoAfter(DataRow saveParams, DataRow insertBsMnLpnRow) {
    }

    /**
     * Moves the serial bindings of a single LPN into the issue record. Example: three serials give
     * three bs_mn_sn_tree rows and three deleted bs_sn_tree nodes; a single serial is only
     * deleted, with no bs_mn_sn_tree row.
     */
    protected void addBsMnSnTreeList(DataRow bsMnLpnRow) {
        List<DataRow> insertBsMnSnTreeList = new ArrayList<>();

        if (bsMnLpnRow.notExistsOrIsEmpty("lpn")) {
            return;
        }

        // Pack LPNs are skipped, like blank ones.
        if (bsLpnCommonService.isPackLpn(bsMnLpnRow.getString("lpn"))) {
            return;
        }

        DataTable snDataTable = bsLpnCommonService.bsGetStockSnByLpn(bsMnLpnRow.getString("lpn"), bsMnLpnRow.getString("org_code"));
        if (snDataTable.isNotEmpty() && snDataTable.size() > 1) {
            for (DataRowImpl row : snDataTable.getRows()) {
                DataRow insertBsMnSnTreeRow = DataRowImpl.create();
                insertBsMnSnTreeRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
                insertBsMnSnTreeRow.setObject("lpn", row.getObject("lpn"));
                insertBsMnSnTreeRow.setObject("ext_lpn", row.getObject("ext_lpn"));
                insertBsMnSnTreeList.add(insertBsMnSnTreeRow);

                //删除毛料绑定关系
                DataRow delBsSnTreeRow = DataRowImpl.create();
                delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
                masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
            }
        }

        if (snDataTable.isNotEmpty() && snDataTable.size() == 1) {
            for (DataRowImpl row : snDataTable.getRows()) {
                //删除毛料绑定关系
                DataRow delBsSnTreeRow = DataRowImpl.create();
                delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
                masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
            }
        }

        if (insertBsMnSnTreeList.size() > 0) {
            masterDaoHelper.insertTable("bs_mn_sn_tree", insertBsMnSnTreeList);
        }
    }

    /**
     * 连续模式保存，需子类重写
     */
    public void saveByLpnForSeqLpn(DataRow params) {
        // The base version throws; subclasses implement the sequence-LPN save.
        throw new BusinessException(getOverrideFuncExceptionMsg("saveByLpnForSeqLpn"));
    }

    protected void saveBsMtrlOptFgDto(DataRow saveParams) {
        //bs_mtrl_opt_fg 首次插入，否则操作次数加一
        int oldOptTimes = saveParams.getInt("old_opt_times");
        // old_opt_times 0 inserts the first count as 1. Any other value updates it to one more,
        // guarded by the old value; e.g. 2 becomes 3.
        if (oldOptTimes == 0) {
            DataRow insertRow = DataRowImpl.create();
            insertRow.setString("org_code", saveParams.getString("org_code"));
            insertRow.setString("ref_code", saveParams.getString("mn_code"));
            insertRow.setString("mtrl_code", saveParams.getString("mtrl_code"));
            insertRow.setInt("opt_times", 1);
            masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
        } else {
            DataRow updRow = DataRowImpl.create();
            updRow.setObject("old_org_code", saveParams.getObject("org_code"));
            updRow.setObject("old_ref_code", saveParams.getObject("mn_code"));
            updRow.setObject("old_mtrl_code", saveParams.getObject("mtrl_code"));
            updRow.setObject("old_opt_times", oldOptTimes);
            updRow.setObject("opt_times", oldOptTimes + 1);
            masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
        }
    }

    protected void addBsLogDtoByMo(DataRow saveParams, DataRow bsMnLpnRow) {

        // Requires stock_update_row, so updateBsLpnStockDtoAndLpnTree must run first.
        DataRow stockUpdateRow = saveParams.getObject("stock_update_row", DataRow.class);

        BsLogDto bsLogDto = new BsLogDto();

        bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
        bsLogDto.getBody().setString("lpn_id", saveParams.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", saveParams.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", saveParams.getString("mtrl_code"));
        bsLogDto.getBody().setString("mo_code", saveParams.getString("mo_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", stockUpdateRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setNumeric("lpn_qty_bf", stockUpdateRow.getNumeric("old_lpn_qty"));

        if (saveParams.existsAndNotEmpty("ref_trx_code")) {
            bsLogDto.getBody().setString("ref_trx_code", saveParams.getString("ref_trx_code"));
        }

        // Quantities are always logged; location, outer code, used-up flag and location status are
        // logged only when they changed.
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.setObject("old_lpn_qty", stockUpdateRow.getObject("old_lpn_qty"));
        otherRow.setObject("lpn_qty", stockUpdateRow.getObject("lpn_qty"));


        if (stockUpdateRow.exists("storeloc_code")
                && !StringUtils.equals(stockUpdateRow.getString("old_storeloc_code"), stockUpdateRow.getString("storeloc_code"))) {
            otherRow.setObject("old_storeloc_code", stockUpdateRow.getObject("old_storeloc_code"));
            otherRow.setObject("storeloc_code", stockUpdateRow.getObject("storeloc_code"));
        }
        if (stockUpdateRow.exists("ext_lpn") && !StringUtils.equals(stockUpdateRow.getString("old_ext_lpn"),
                stockUpdateRow.getString("ext_lpn"))) {
            otherRow.setObject("old_ext_lpn", stockUpdateRow.getObject("old_ext_lpn"));
            otherRow.setObject("ext_lpn", stockUpdateRow.getObject("ext_lpn"));
        }
        if (stockUpdateRow.exists("is_useup")
                && !StringUtils.equals(stockUpdateRow.getString("old_is_useup"), stockUpdateRow.getString("is_useup"))) {
            otherRow.setObject("old_is_useup", stockUpdateRow.getObject("old_is_useup"));
            otherRow.setObject("is_useup", stockUpdateRow.getObject("is_useup"));
        }

        if (stockUpdateRow.exists("loc_stat") && stockUpdateRow.getInt("old_loc_stat") != stockUpdateRow.getInt("loc_stat")) {
            otherRow.setObject("old_loc_stat", stockUpdateRow.getObject("old_loc_stat"));
            otherRow.setObject("loc_stat", stockUpdateRow.getObject("loc_stat"));
        }

        DataRow bsMnLpnDataRow = bsLogDto.add("bs_mn_lpn");

        // Empty attributes of the issue record are left out of the log.
        bsMnLpnDataRow.addAll(BsUtils.exludeEmptyAttr(bsMnLpnRow));

        bsService.insertBsLog(bsLogDto);
    }

    public void checkStepScanCode(DataRow params) {
        // scan_code is required and classified in order: material, then storage location in
        // store_code, then pack LPN. A code that is both a material and a location therefore
        // counts as a material.
        String scanCode =
                checkHelper.checkParamsAndGetValue(params, "scan_code", 3L, String.class);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", scanCode);
        DataRow oneRow = checkHelper.checkData("bs_mtrl", checkParams, 0L);

        if (oneRow != null) {
            //物料
            checkStepScanCodeForMtrlCode(params);
            return;
        }

        //库位
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", scanCode);
        oneRow = checkHelper.checkData("bs_storeloc", checkParams, 0L);
        if (oneRow != null) {
            checkStepScanCodeForStorelocCode(params);
            return;
        }

        //栈板
        checkStepScanCodeForCtuExtLpn(params);
    }

    protected void checkStepScanCodeForMtrlCode(DataRow params) {

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("scan_code"));
        // Only part-number and lot-level materials (mg_type 2 or 3) pass.
        checkParams.setObject("_stat_values_in_mg_type", Arrays.asList(2, 3));
        long checkType = 41L;

        // With a power key configured and present in params, the power bit is OR'd into the check
        // type when isCheckMpUserMtrlPower allows it. Without such a key, the plain check type is
        // used.
        if (StringUtils.isNotBlank(getCheckUserMtrlPowerParamsKey()) &&
                params.existsAndNotEmpty(getCheckUserMtrlPowerParamsKey())) {
            if (isCheckMpUserMtrlPower(params)) {
                checkParams.setObject("check_type", CoreUtils.bitOr(checkType,
                        BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER));
                checkParams.setObject("auser_ctl_item", getAuserCtlItemKey());
            }
        } else {
            checkParams.setObject("check_type", checkType);
        }

        checkHelper.checkData(checkParams);

        // The classification is stored under scan_code_mtrl_code.
        setScanCodeTypeValue(params, "mtrl_code", params.getString("scan_code"));
    }

    protected boolean isCheckMpUserMtrlPower(DataRow params) {
        return true;
    }

    protected void checkStepScanCodeForStorelocCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", params.getString("scan_code"));
        checkHelper.checkData("bs_storeloc", checkParams, 9L);

        setScanCodeTypeValue(params, "storeloc_code", params.getString("scan_code"));
    }

    /**
     * The scanned code is resolved to an LPN, which must be registered, be a pack and have a tree
     * node. node_path_like then matches the pack and everything under it.
     */
    protected void checkStepScanCodeForCtuExtLpn(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("lpn_qrcode", params.getString("scan_code"));
        String lpn = bsIdQrcodeService.getLpn(checkParams);
        checkParams.setString("lpn", lpn);
        DataRow oneRow = checkHelper.checkData("bs_lpn_reg", checkParams, 0L);

        //非栈板或栈板不存在，报错
        if (oneRow == null) {
            throw new BusinessException(checkStepScanCodeNotExistErrorMsg(params));
        }

        bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));

        oneRow = bsLpnCommonService.getBsLpnTreeDataRow(lpn, params.getString("org_code"));
        if (oneRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006",
                    messageHelper.getColumn("pack_lpn"), lpn));
        }

        setScanCodeTypeValue(params, "ext_lpn", lpn);

        String nodePathLike = oneRow.getString("node_path") + "%";
        params.setString("node_path_like", nodePathLike);
    }

    protected String checkStepScanCodeNotExistErrorMsg(DataRow params) {
        return messageHelper.getAsFormat("wms.msg.0349", params.getString("scan_code"), params.getString("org_code"));
    }

    /**
     * Keys are "scan_code_" plus the type, e.g. scan_code_ext_lpn; isScanCodeType and
     * getScanCodeValue read them.
     */
    protected void setScanCodeTypeValue(DataRow params, String type, String value) {
        params.setString("scan_code_" + type, value);
    }

    protected String getScanCodeValue(DataRow params) {
        if (isScanCodeType(params, "ext_lpn")) {
            // A pack scan returns the LPN resolved from the QR code; other scans return the raw
            // code.
            return params.getString("scan_code_ext_lpn");
        } else {
            return params.getString("scan_code");
        }
    }

    protected boolean isScanCodeType(DataRow params, String type){
        return params.existsAndNotEmpty("scan_code_" + type);
    }

    /**
     * 按物料保存,按序列号LPN方式保存<br>
     * @param params
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // Delegates to saveByLpnForSeqLpn, which subclasses must override.
        saveByLpnForSeqLpn(params);
    }

    // 参数校验函数.
    public void checkBeforeSave(DataRow params) {
    }

    // 检查LPN库存属性
    protected DataRow checkBsLpnStockAttribute(DataRow lpnStockCheckDataRow){
        // LPN-level work checks by LPN; material-level work checks by material.
        if(isMgTypeForLpn()){
            return bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        }else{
            return bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
        }
    }

    /**
     * 加上半年时间的查询条件
     * @param params
     * @param sql
     * @return
     */
    protected String addBsMnLpnHalfYearQuery(DataRow params, String sql) {
        // 服务器时间 减去6个月
        if (params.notExistsOrIsEmpty("before_date")) {
            // before_date defaults to six months before server time. The condition is appended to
            // sql as is, so the caller's text must end where a condition may follow, e.g. "...
            // where " or "... and ".
            params.setDate("before_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        }
        sql += "mn_out_date>=:before_date \n";
        return sql;
    }

    /**
     * 选择单个LPN库存时设置需求LPN数量<br>
     * @param params
     * @param lpnQty
     * @param maxSubMnQty
     */
    protected void setNeedLpnQtyBySelectOneLpnStock(DataRow params, BigDecimal lpnQty, BigDecimal maxSubMnQty) {
        // Mirrors the first part of checkSplitLpn for a stock row picked through select_lpn_id.
        // need_Lpn_qty is reset to the allowed quantity, and default_qty_null "y" marks that
        // nothing may be issued. Example: maxSubMnQty 0 sets default_qty_null "y".
        if (params.existsAndNotNull("need_Lpn_qty")) {
            params.setNumeric("need_Lpn_qty", maxSubMnQty);
        }
        if (params.existsAndNotEmpty("select_lpn_id") && !isAllSeqLpn(params)) {
            if (maxSubMnQty.compareTo(BigDecimal.ZERO) > 0 && lpnQty.compareTo(maxSubMnQty) > 0) {
                if (params.existsAndNotNull("need_Lpn_qty")) {
                    if (params.getNumeric("need_Lpn_qty").compareTo(maxSubMnQty) > 0) {
                        params.setNumeric("need_Lpn_qty", maxSubMnQty);
                    }
                }else {
                    params.setNumeric("need_Lpn_qty", maxSubMnQty);
                }
            }
            if (NumberUtils.lessEqual(maxSubMnQty, BigDecimal.ZERO)) {
                params.setString("default_qty_null", "y");
            }
        }
    }

    /**
     * 获取SKU与批次的描述信息;<br>
     * @param params
     * @return
     */
    protected String getColumnDescForSkuAndLotno(DataRow params) {
        // Joins the SKU and lot descriptions, each with its label and a colon, including only the
        // parts that were chosen.
        String desc = "";
        if (params.existsAndNotEmpty("sel_sku_code") && params.existsAndNotEmpty("sel_lotno")) {
            desc = messageHelper.getColumn("sku_code")+messageHelper.get("common.colon")
            +params.getString("sel_sku_code")+messageHelper.get("common.stopsign")+messageHelper.getColumn("lotno")
            +messageHelper.get("common.colon")+params.getString("sel_lotno");
        }else if (params.existsAndNotEmpty("sel_sku_code")) {
            desc = messageHelper.getColumn("sku_code")+messageHelper.get("common.colon")
            +params.getString("sel_sku_code");
        }else if (params.existsAndNotEmpty("sel_lotno")) {
            desc = messageHelper.getColumn("lotno")+messageHelper.get("common.colon")
            +params.getString("sel_lotno");
        }
        return desc;
    }

    /**
     * 有需要设置校验物料权限的，重写此方法
     */
    public String getCheckUserMtrlPowerParamsKey() {
        // Subclasses that check material power return the params key here. A blank key disables
        // the checks in checkStepScanAndBlindBase and checkStepScanCodeForMtrlCode.
        return "";
    }

    /**
     * 需要校验物料权限时,给LPN库存检查参数加上用户物料权限检查<br>
     * @param params 接口参数
     * @param lpnStockCheckDataRow
     */
    protected void checkUserMtrlPowerForLpnStock(DataRow params, DataRow lpnStockCheckDataRow) {
        String key = getCheckUserMtrlPowerParamsKey();
        if (params.existsAndNotEmpty(key) && isCheckMpUserMtrlPower(params)) {
            lpnStockCheckDataRow.setString("auser_code", requestHelper.getUser().getUserCode());
            lpnStockCheckDataRow.setInt("auser_ctl_item", 3);
            // check_type must already be set; the power bit is OR'd into it.
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x8000000000000L);
        }
    }

    protected void setCheckUserMtrlPowerParamsKeyForRecommend(DataRow params, DataRow recParams) {
        String key = getCheckUserMtrlPowerParamsKey();
        if (params.existsAndNotEmpty(key)) {
            // Passes the power-check flag on to the recommendation parameters.
            recParams.setString(key, "y");
        }
    }

    /**
     * 获取字符串数据
     * @param dataRow DataRow 字段所在的DataRow对象
     * @param columnCode String 字段代码
     * @return 存在返回字符串数据,不存在返回空字符串
     */
    protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * 获取字符串数据,不存在时返回"-"
     * @param dataRow DataRow 字段所在的DataRow对象
     * @param columnCode String 字段代码
     * @return 存在返回字符串数据,不存在返回"-"
     */
    protected static String getStringOrDefault(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "-");
    }

    /**
     * 获取数值数据,不存在时返回0
     * @param dataRow DataRow 字段所在的DataRow对象
     * @param columnCode String 字段代码
     * @return 存在返回数值数据,不存在返回0
     */
    protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    /**
     * 获取物料表数据来源,返回null时不调用自定义表处理
     * @return
     */
    public Integer getMtrlMpTableSrc() {
        // null disables the custom table call in wmsGetMtrlMpTableDataApi.
        return null;
    }

    /**
     * 使用自定义表处理
     * @param params
     * @param dataTable
     */
    protected void wmsGetMtrlMpTableDataApi(DataRow params, DataTable dataTable) {
        // 未开启功能，不调用方法
        if (getMtrlMpTableSrc() == null) {
            return;
        }

        // 调用自定义接口
        checkHelper.checkCustomInterfaceCall(
                () -> wmsServiceIntercept.wmsGetMtrlMpTableDataApi(params, dataTable, getMtrlMpTableSrc()));
    }

    /**
     * 将PDA数据设置到保存参数
     * @param pdaData
     * @param saveParams
     */
    protected void setPdaDataToSaveParams(DataRow pdaData, DataRow saveParams) {
        // The whole PDA row is stored, and is_rc is copied when non-blank.
        saveParams.setObject("pda_data", pdaData);
        BsUtils.copyNotBlankValue(pdaData, saveParams, new String[] { "is_rc" });
    }

    /**
     * 查询序列号LPN分解方式,用于 seq_lpn_split_model 字段数据源<br>
     * 根据bsp007(LPN打印方式)及阶段参数wmsp0042返回可选项,并按本地参数标记选中项<br>
     * @param params.phase_code 有则按阶段读取本地参数,没有则按组织读取<br>
     */
    public DataTable selectSeqLpnSplitModel(DataRow params) {
        // Builds the option list for seq_lpn_split_model from strategy bsp007 and, with a phase,
        // phase strategy wmsp0042. The user's saved value for this menu is preselected.
        checkHelper.checkParams(params, new String[] { "org_code", "_menu_code_" }, 3L);
        String orgCode = params.getString("org_code");
        DataTable dataTable = new DataTable();

        // 1. 参数bsp007（LPN打印方式）
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // 2. 分LPN方式的本地参数值
        String curLocalValue = "";

        // 3. 获取本地参数code
        String lpnSplitLocalPrmCode = getLpnSplitLocalPrmCode(params);

        // 4. 是否添加全部分LPN方式选项
        boolean isAddAllParams = false;

        if (params.existsAndNotEmpty("phase_code")) {
            // 4.1 存在 phase_code 读取阶段对应的 分LPN方式 控制参数
            String phaseCode = params.getString("phase_code");

            int wmsp0042 = wmsStrategyService.getPhasePrmOutLabelControlModelStrategy(params, null, null);
            // With a phase, wmsp0042 1 and bsp007 1 give no options at all.
            if (1 == wmsp0042 && 1 == bsp007) {
                // 直接返回数据为空
                return dataTable;
            }

            // 4.2 查询本地缓存
            DataRow selParams = DataRowImpl.create();
            selParams.setString("user_code", requestHelper.getUser().getUserCode());
            selParams.setString("local_prm_code", lpnSplitLocalPrmCode);
            DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0L);
            // The saved value for a phase lives at local_prm_value[org][phase]; invalid records
            // are ignored.
            if (oneRow != null && "y".equals(oneRow.getString("is_valid"))) {
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"),
                        CaseSensitiveDataRowImpl.class);
                if (localDataRow.existsAndNotEmpty(orgCode)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> orgLocalDataRow = localDataRow.getObject(orgCode, Map.class);
                    if (!orgLocalDataRow.isEmpty()) {
                        curLocalValue = orgLocalDataRow.getOrDefault(phaseCode, "");
                    }
                }
            }

            // 4.3 针对配置情况赋值
            if (1 == wmsp0042 && 2 == bsp007) {
                // 只提供olp选项
                DataRowImpl info = new DataRowImpl();
                // wmsp0042 1 with bsp007 2 offers only olp, selected if saved.
                info.setString("value", "olp");
                info.setString("label", getSeqLpnSplitModelMsg(info.getString("value")));
                info.setString("selected", "n");
                if (info.getString("value").equals(curLocalValue)) {
                    info.setString("selected", "y");
                }
                dataTable.add(info);
            }

            if (2 == wmsp0042 && 1 == bsp007) {
                // 只提供cnl选项,只读
                DataRowImpl info = new DataRowImpl();
                // wmsp0042 2 with bsp007 1 offers only cnl, selected and read-only.
                info.setString("value", "cnl");
                info.setString("label", getSeqLpnSplitModelMsg(info.getString("value")));
                info.setString("selected", "y");
                info.setString("readonly", "y");
                dataTable.add(info);
            }

            // wmsp0042 2 with bsp007 2 offers all four options. Any other combination leaves the
            // list empty.
            if (2 == wmsp0042 && 2 == bsp007) {
                isAddAllParams = true;
            }

        } else {
            if (1 == bsp007) {
                // Without a phase, bsp007 1 forces cnl; otherwise the saved local_prm_value[org]
                // is used.
                curLocalValue = "cnl";
            } else {
                DataRow selParams = DataRowImpl.create();
                selParams.setString("user_code", requestHelper.getUser().getUserCode());
                selParams.setString("local_prm_code", lpnSplitLocalPrmCode);
                DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0L);
                if (oneRow != null && "y".equals(oneRow.getString("is_valid"))) {
                    DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"),
                            CaseSensitiveDataRowImpl.class);
                    if (localDataRow.existsAndNotEmpty(orgCode)) {
                        curLocalValue = localDataRow.getString(orgCode);
                    }
                }
            }
            isAddAllParams = true; // 不需要阶段控制
        }

        // 本地参数值无效时默认选中acnlp
        if (isAddAllParams) {
            List<String> modelStrs = Arrays.asList("acnlp", "olp_acnlp", "cnl", "olp_cnl");
            // A saved value outside the four models falls back to acnlp. Example: no phase, bsp007
            // 2 and saved olp_cnl select olp_cnl, while saved olp selects acnlp.
            if (!modelStrs.contains(curLocalValue)) {
                curLocalValue = "";
            }
            for (int i = 0; i < modelStrs.size(); i++) {
                String value = modelStrs.get(i);
                DataRowImpl info = new DataRowImpl();
                info.setString("value", value);
                info.setString("label", getSeqLpnSplitModelMsg(info.getString("value")));
                info.setString("selected", "n");
                if (StringUtils.isEmpty(curLocalValue) && value.equals("acnlp")) {
                    info.setString("selected", "y");
                }
                if (StringUtils.isNotEmpty(curLocalValue) && curLocalValue.equals(value)) {
                    info.setString("selected", "y");
                }

                // Only the first option carries required "y".
                if (i == 0) {
                    info.setString("required", "y");
                }
                // 无阶段且bsp007为1时,cnl选项只读
                if (params.notExistsOrIsEmpty("phase_code") && 1 == bsp007
                    && "cnl".equals(value)) {
                    info.setString("readonly", "y");
                }
                dataTable.add(info);
            }
        }
        dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
        return dataTable;
    }

    /**
     * Label messages for each model code; unknown codes get an empty label.
     */
    public String getSeqLpnSplitModelMsg(String value) {
        if ("acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2172");
        }
        if ("olp_acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2173");
        }
        if ("cnl".equals(value)) {
            return messageHelper.get("bs.msg.2174");
        }
        if ("olp_cnl".equals(value)) {
            return messageHelper.get("bs.msg.2175");
        }
        if ("olp".equals(value)) {
            return messageHelper.get("bs.msg.2171");
        }
        return "";
    }

    /**
     * One key per menu; lookups also bind the user, so each user keeps one value per menu.
     */
    private String getLpnSplitLocalPrmCode(DataRow params) {
        // 按菜单编码生成本地参数编码
        return requestHelper.getMenuCode() + "-" + "lpn_split";
    }

    /**
     * 保存序列号LPN分解方式到本地参数表 BsLocalPrm<br>
     * 已有本地参数时更新,否则新增<br>
     * local_prm_value 的格式: 有阶段时 {org_code:{phase_code:seq_lpn_split_model}},
     * 无阶段时 {org_code:seq_lpn_split_model}<br>
     * @param params.org_code 组织<br>
     * @param params.seq_lpn_split_model 序列号LPN分解方式
     * @param params.phase_code 有则保存阶段配置<br>
     */
    public DataRow saveBsLocalPrmForSeqLpnSplitModel(Params params) {
        // 0. 参数校验
        checkHelper.checkParams(params, new String[] { "org_code", "_menu_code_" }, 3L);
        // Creates or updates the user's record. With a phase, the org entry is a map of phase to
        // model; without one, it is a plain string.
        String seqLpnSplitModel = checkHelper.checkParamsAndGetValue(params, "seq_lpn_split_model", 1L, String.class);

        // 1. 分拆信息配置
        String orgCode = params.getString("org_code");
        String lpnSplitLocalPrmCode = getLpnSplitLocalPrmCode(params);

        // 2. 查询本地缓存
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        localPrmParams.setString("local_prm_code", lpnSplitLocalPrmCode);

        boolean isUpdate = true; // 有变化更新缓存
        if (params.existsAndNotEmpty("phase_code")) {
            // 存在 phase_code ,保存阶段配置
            String phaseCode = params.getString("phase_code");

            DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
            if (oneRow != null) {
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), CaseSensitiveDataRowImpl.class);
                // For an existing org map, isUpdate is false only when the same model is already
                // saved for this phase.
                if (localDataRow.existsAndNotEmpty(orgCode)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> orgLocalDataRow = localDataRow.getObject(orgCode, Map.class);
                    // 判断更新
                    isUpdate = !StringUtils.equals(orgLocalDataRow.get(phaseCode), seqLpnSplitModel);
                    orgLocalDataRow.put(phaseCode, seqLpnSplitModel);
                } else {
                    DataRow orgLocalDataRow = CaseSensitiveDataRowImpl.create();
                    orgLocalDataRow.setString(phaseCode, seqLpnSplitModel);
                    localDataRow.setObject(orgCode, orgLocalDataRow);
                }
                // 无效的本地参数重新设为有效
                if ("n".equals(oneRow.getString("is_valid"))) {
                    // Invalid records are marked valid again in the same write.
                    localPrmParams.setString("is_valid", "y");
                }
                localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
            } else {
                // 装配本地参数DataRow
                DataRow orgLocalDataRow = CaseSensitiveDataRowImpl.create();
                orgLocalDataRow.setString(phaseCode, seqLpnSplitModel);

                DataRow localDataRow = CaseSensitiveDataRowImpl.create();
                localDataRow.setObject(orgCode, orgLocalDataRow);

                localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
                // A new record gets its display name from bs.msg.2176.
                localPrmParams.setString("local_prm_name", messageHelper.get("bs.msg.2176"));
            }
        } else {
            DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
            if (oneRow != null) {
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"),
                        CaseSensitiveDataRowImpl.class);

                // Without a phase, isUpdate is false only when the org already holds the same
                // model.
                if (localDataRow.exists(orgCode)) {
                    // 判断更新
                    isUpdate = !StringUtils.equals(localDataRow.getString(orgCode), seqLpnSplitModel);
                }
                localDataRow.setString(orgCode, seqLpnSplitModel);

                // 无效的本地参数重新设为有效
                if ("n".equals(oneRow.getString("is_valid"))) {
                    localPrmParams.setString("is_valid", "y");
                }
                localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
            } else {
                // 装配本地参数DataRow
                DataRow localDataRow = CaseSensitiveDataRowImpl.create();
                localDataRow.setObject(orgCode, seqLpnSplitModel);
                localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
                localPrmParams.setString("local_prm_name", messageHelper.get("bs.msg.2176"));
            }
        }
        // 创建或更新本地配置参数表
        if (isUpdate) {
            // Nothing is written when the saved value is unchanged; the built parameters are
            // returned either way.
            bsService.updateBsLocalPrm(localPrmParams);
        }
        return localPrmParams;
    }

    /**
     * 获取序列号LPN分解方式的本地参数值及其只读、必填状态<br>
     * 根据bsp007(LPN打印方式)及阶段参数wmsp0042决定默认值与只读状态<br>
     * @param params.phase_code 有则读取阶段配置,没有则按组织读取<br>
     */
    public DataRow getBsLocalPrmForSeqLpnSplitModel(Params params) {
        // 0. 参数校验
        checkHelper.checkParams(params, new String[] { "org_code", "_menu_code_" }, 3L);
        // Returns local_prm_value, readonly and required for the client, with defaults decided by
        // the strategies.
        String orgCode = params.getString("org_code");

        // 1. 分拆信息配置
        String lpnSplitLocalPrmCode = getLpnSplitLocalPrmCode(params);

        // 2. 查询本地缓存
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        localPrmParams.setString("local_prm_code", lpnSplitLocalPrmCode);

        DataRow result = DataRowImpl.create().setNull("local_prm_value");
        if (params.existsAndNotEmpty("phase_code")) {
            // 存在 phase_code 读取阶段对应的 分LPN方式 控制参数
            String phaseCode = params.getString("phase_code");

            DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
            if (oneRow != null) {
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"),
                        CaseSensitiveDataRowImpl.class);
                if (localDataRow.existsAndNotEmpty(orgCode)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> orgLocalDataRow = localDataRow.getObject(orgCode, Map.class);
                    result.setObject("local_prm_value", orgLocalDataRow.get(phaseCode));
                }
            }
            result.setObject("required", "n");

            // 全局参数
            int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
            // 阶段参数
            int wmsp0042 = wmsStrategyService.getPhasePrmOutLabelControlModelStrategy(params, null, null);
            if (1 == wmsp0042 && 1 == bsp007) {
                // wmsp0042 1 with bsp007 1 shows the saved value read-only.
                result.setObject("readonly", "y");
            }

            // olp不作为此配置的值
            if (1 == wmsp0042 && 2 == bsp007) {
                // wmsp0042 1 with bsp007 2 clears a saved olp and makes the field editable.
                if (result.existsAndNotEmpty("local_prm_value") && "olp".equals(result.getString("local_prm_value"))) {
                    result.setNull("local_prm_value");
                }
                result.setObject("readonly", "n");
            }

            // 默认cnl,只读
            if (2 == wmsp0042 && 1 == bsp007) {
                // wmsp0042 2 with bsp007 1 gives cnl unless a value is saved, read-only.
                if (result.notExistsOrIsEmpty("local_prm_value")) {
                    result.setObject("local_prm_value", "cnl");
                }
                result.setObject("readonly", "y");
            }

            // 默认acnlp,可编辑且必填
            if (2 == wmsp0042 && 2 == bsp007) {
                // wmsp0042 2 with bsp007 2 gives acnlp unless a value is saved, editable and
                // required.
                if (result.notExistsOrIsEmpty("local_prm_value")) {
                    result.setObject("local_prm_value", "acnlp");
                }
                result.setObject("readonly", "n");
                result.setObject("required", "y");
            }

        } else {
            // 无阶段配置
            int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
            // Without a phase, bsp007 1 gives a read-only cnl, and bsp007 2 gives the saved value
            // or acnlp, editable. required is "y" either way.
            if (1 == bsp007) {
                result.setObject("local_prm_value", "cnl");
                result.setObject("readonly", "y");
            }
            if (2 == bsp007) {
                DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
                if (oneRow != null) {
                    DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"),
                            CaseSensitiveDataRowImpl.class);
                    if (localDataRow.existsAndNotEmpty(orgCode)) {
                        result.setObject("local_prm_value", localDataRow.getObject(orgCode));
                    }
                }
                if (result.notExistsOrIsEmpty("local_prm_value")) {
                    result.setObject("local_prm_value", "acnlp");
                }
                result.setObject("readonly", "n");
            }
            result.setObject("required", "y");
        }
        return result;
    }

    /**
     * 默认返回false,子类可重写<br>
     */
    protected boolean isNotImsMoAllowNotLabel(DataRow params) {
        // Returns false by default; subclasses may override it.
        return false;
    }

    /**
     * 获取 PDA打印标签模板
     * pda_print_label_temp_code
     */
    public DataRow getPdaPrintLabelTempCode(DataRow params) {
        // Only org_code is passed to the template lookup.
        DataRow inParams = DataRowImpl.create().setString("org_code", params.getString("org_code"));
        return bsLpnCommonService.getPdaPrintLabelTempCode(inParams);
    }
}
