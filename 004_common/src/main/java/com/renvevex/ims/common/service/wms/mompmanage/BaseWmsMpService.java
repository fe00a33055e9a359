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

/**
 * Base for material preparation services; the detail, stock and recommend lookups here only throw,
 * and a subclass supplies them.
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

    @Autowired
    protected WmsSwhDevService wmsSwhDevService;

    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected BsService bsService;

    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    protected BsLpnStockService bsLpnStockService;

    @Autowired
    protected WmsServiceIntercept wmsServiceIntercept;

    @Autowired
    protected WmsInStorePartByLpnService wmsInStorePartByLpnService;

    @Autowired
    protected BsRcService bsRcService;

    @Autowired
    protected WmsMsdManageService wmsMsdManageService;

    @Autowired
    protected WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;

    @Autowired
    protected WmsMnMpQueueService wmsMnMpQueueService;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Autowired
    protected WmsMoCommonService wmsMoCommonService;

    @Autowired
    private FormatHelper formatHelper;

    /**
     * 设置查询物料明细时的参数的第三属性，是否获取表格数据
     *
     * @param tableParams 表格参数对象
     */
    protected void setSelectTableThirdAttr(DataRow tableParams) {
        // isGetTableThird reads this flag back.
        tableParams.setString("is_get_table_third", "y");
    }

    /**
     * 判断是否获取表格数据
     *
     * @param params 请求参数
     * @return true:是，false:否
     */
    protected boolean isGetTableThird(DataRow params) {
        // Only an exact "y" counts; a missing or blank flag means false.
        return StringUtils.equals("y", getStringOrDefaultBlank(params, "is_get_table_third"));
    }

    /**
     * 检查分步扫描参数，默认不做检查，由子类覆写
     *
     * @param params 请求参数
     */
    public void checkStepScanAndBlind(DataRow params) {
    }

    public DataRow getMoGrpMoDt(DataRow params) {
        DataTable dataTable = getMoGrpMoDtTable(params);
        DataRow result = DataRowImpl.create();
        result.setObject(MO_GRP_MO_DT_TABLE, dataTable);
        return result;
    }

    protected DataTable getMoGrpMoDtTable(DataRow params) {
        // 工单
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        if (bsMoRow.notExistsOrIsEmpty("mo_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1238",
                    new Object[]{params.getString("mo_code")}));
        }
        // Every order sharing this order's mo_grp is listed, not just the one asked for.
        String moGrp = bsMoRow.getString("mo_grp");
        StringBuilder query = new StringBuilder();
        query.append("select a.erp_mo,a.mo_code,a.p_qty,a.prod_code,c.prod_name,c.prod_desc,a.cust_code,d.cust_name,\n");
        query.append("  b.pl_code,e.pl_name,b.pbdate,b.pedate,a.mtrl_mp_stat,a.mo_stat\n");
        query.append("from bs_mo a \n");
        // Schedule, customer and line are left joins, so orders without a schedule come back with
        // null dates; the inner product join drops orders whose product is not in vi_bs_prod.
        query.append("  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n");
        query.append("  inner join vi_bs_prod c on a.org_code=c.org_code and a.prod_code=c.prod_code\n");
        query.append("  left join bs_cust d on a.cust_code=d.cust_code\n");
        query.append("  left join bs_pl e on a.org_code=e.org_code and b.pl_code=e.pl_code\n");
        query.append("where a.org_code=:org_code\n");
        query.append("  and a.mo_grp=:mo_grp\n");
        query.append("order by b.pbdate\n");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_grp", moGrp);
        return masterDaoHelper.select(query.toString(), checkParams);
    }

    public DataRow getMpMnMtrlDt(DataRow params) {
        DataTable dataTable = getMpMnMtrlDtTable(params);
        // The power filter works on the table in place before it is returned; by default it keeps
        // every row.
        filterMtrlDtByUserPower(params, dataTable);
        DataRow result = DataRowImpl.create();
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    protected void filterMtrlDtByUserPower(DataRow params, DataTable dataTable) {
    }

    protected DataTable getMpMnMtrlDtTable(DataRow params) {
        // Subclasses must override this; the base version always throws.
        throw new BusinessException(getOverrideFuncExceptionMsg("getMpMnMtrlDtTable"));
    }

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
        throw new BusinessException(getOverrideFuncExceptionMsg("getRecommendDt"));
    }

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
        // Expects the table under WMS_MN_MTRL_DT_TABLE, as checked by
        // checkStepSelectMtrlTableCommon before this is relied on.
        DataTable dataTable = (DataTable) params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        // Only the first row of the passed table is taken as the selection.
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
        DataTable dataTable = new DataTable();
        // Without dev_code an empty table is returned and no query runs.
        if (params.existsAndNotEmpty("dev_code")) {
            checkHelper.checkParams(params, new String[]{"org_code", "dev_code"}, 3L);
            // The user's material power is only checked when check_user_mtrl_power_for_mo_mp is y;
            // otherwise the material filter below is skipped.
            boolean needCheckMtrlPowerFlg = false;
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
            // The group filter binds :mo_grp, not select_mo_grp, so params must also carry mo_grp
            // when select_mo_grp is set.
            if (params.existsAndNotEmpty("select_mo_grp")) {
                query.append("and bs_mo.mo_grp=:mo_grp \n");
            } else {
                query.append("and bs_mo_mtrlloc.mo_code =:mo_code \n");
            }
            if (needCheckMtrlPowerFlg) {
                query.append(" and exists(select 1 from bs_mtrl_user x1 where x1.org_code=bs_mo_mtrlloc.org_code \n");
                query.append(" and x1.mtrl_code=bs_mo_mtrlloc.mtrl_code and x1.user_code=:user_code \n");
                // user_ctl_range is a comma-separated list, so both sides are wrapped in commas to
                // match whole items only; a range of "1,3" becomes ",1,3," and matches "%,3,%" but
                // a range of "13" does not.
                query.append(" and ',' || user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')\n");
                // These binds are written into the caller's params, so they stay there after this
                // call returns.
                params.setInt("user_ctl_item", 3);
                params.setString("user_code", requestHelper.getUser().getUserCode());
            }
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
        // The marks live in params under integer_mtrl_row and build up across calls for the whole
        // table, so each call must be given the same params object.
        DataRow integerMtrlRow = CaseSensitiveDataRowImpl.create();
        if (params.exists("integer_mtrl_row")) {
            integerMtrlRow = (DataRow) params.getObject("integer_mtrl_row", DataRow.class);
        } else {
            params.setObject("integer_mtrl_row", integerMtrlRow);
        }
        String mtrlCodeKey = "mtrl_" + row.getString("mtrl_code");
        String mainCodeKey = "main_" + row.getString("main_code");
        // Once a material is marked n it stays n and the method returns early, so later rows of
        // that material leave their own main code key untouched.
        if ("n".equals(getStringOrDefaultBlank(integerMtrlRow, mtrlCodeKey))) {
            return;
        }
        // A fractional value differs from its long part: 2.5 against 2 marks both keys n, while
        // 3.0 against 3 passes on.
        if (row.existsAndNotNull("tn_qty")
                && NumberUtils.notEqual(row.getNumeric("tn_qty"), row.getNumeric("tn_qty").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        if (row.existsAndNotNull("nn_qty")
                && NumberUtils.notEqual(row.getNumeric("nn_qty"), row.getNumeric("nn_qty").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        if (row.existsAndNotNull("dosage")
                && NumberUtils.notEqual(row.getNumeric("dosage"), row.getNumeric("dosage").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        // y is only written when the key is absent, so an earlier n is never turned back to y.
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
        // Needs integer_mtrl_row filled by setIntegerMtrlData first; a material with no mark gives
        // false.
        checkHelper.checkParams(params, "integer_mtrl_row", 3L);
        DataRow integerMtrlRow = (DataRow) params.getObject("integer_mtrl_row", DataRow.class);
        String mtrlCodeKey = "mtrl_" + mtrlCode;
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
        // Needs integer_mtrl_row filled by setIntegerMtrlData first; a main code with no mark
        // gives false.
        checkHelper.checkParams(params, "integer_mtrl_row", 3L);
        DataRow integerMtrlRow = (DataRow) params.getObject("integer_mtrl_row", DataRow.class);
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
        // A missing key starts from zero, so the first call just stores qty.
        row.setNumeric(key, NumberUtils.add(getNumberOrDefaultZero(row, key), qty));
    }

    /**
     * 获取键值
     *
     * @param row   行对象
     * @param codes 编码数组
     * @return 返回键值
     */
    protected String getKey(DataRow row, String[] codes) {
        return getKey(row, codes, "");
    }

    protected String getKey(DataRow row, String[] codes, String prefix) {
        // The prefix goes in front of the joined codes; the two-argument form uses an empty
        // prefix.
        return prefix + BsUtils.getKey(row, codes);
    }

    /**
     * 是否主件。
     *
     * @param row 行对象
     * @return true:是，false:否
     */
    protected boolean isMain(DataRow row) {
        return "y".equals(row.getString("is_main")) && row.getString("main_code").equals(row.getString("main_code"));
    }

    public void checkStepSelectMtrlTable(DataRow params) {
        // The common check runs before the subclass hook, so the hook sees mtrl_code and mg_type
        // already set in params.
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
        if (params.notExistsOrIsEmpty(WMS_MN_MTRL_DT_TABLE)) {
            throw new BusinessException(messageHelper.get("wms.msg.0472"));
        }
        DataTable selectMtrlDtTable = (DataTable) params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
        // 物料和主件都要匹配
        boolean existMtrlCodeFlag = mtrlDtTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(selectMtrlDtRow.getString("mtrl_code")) && row.getString("main_code").equals(selectMtrlDtRow.getString("main_code")));
        if (!existMtrlCodeFlag) {
            // 所选行已不在明细中时，改用明细首行
            DataRow row = mtrlDtTable.get(0);
            // The selection is swapped in place for the first detail row, with rownum reset to
            // "1", so later steps read the replacement from the same params.
            selectMtrlDtTable.remove(0);
            row.setString("rownum", "1");
            selectMtrlDtTable.add((DataRowImpl) row);
            mtrlCode = row.getString("mtrl_code");
        }
        params.setString("mtrl_code", mtrlCode);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        // mg_type is put into params for the steps that follow this check.
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
    }

    /**
     * 获取单个推荐信息，由子类实现。
     *
     * @param params 请求参数
     * @return 返回推荐对象
     */
    public DataRow getRecommendOne(DataRow params) {
        throw new BusinessException(getOverrideFuncExceptionMsg("getRecommendOne"));
    }

    /**
     * 获取亮灯锁定信息
     *
     * @param params 参数
     * @return 返回亮灯锁定信息
     */
    public DataRow getTowerAndLightLockInfo(DataRow params) {
        return wmsSwhDevService.getLockSwhDevCodeByRefCode(params);
    }

    public DataRow getSmartCenterStoreProcess(DataRow params) {
        DataRow result = DataRowImpl.create();
        // is_del and swh_dmd_type are written into the caller's params so the query can bind them.
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 5);
        StringBuilder query = new StringBuilder();
        query.append("select queue_status\n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del =:is_del and swh_dev_code =:smart_center_store_code\n");
        query.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        query.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // With no queue rows all four counts are 0 and lock info is still added.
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
            // Status 3 counts as success, 1 and 2 as to-do, and any other value, 0 included, as
            // fail.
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
     * 获取亮灯队列执行情况
     *
     * @param params 参数
     * @return 返回队列数量、待执行数、成功数、失败数
     */
    public DataRow getTowerProcess(DataRow params) {
        DataRow result = DataRowImpl.create();
        // is_del and swh_dmd_type are written into the caller's params so the query can bind them.
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 0);
        StringBuilder query = new StringBuilder();
        query.append("select queue_status\n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del =:is_del and swh_dev_code =:tower_code\n");
        query.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        query.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // With no queue rows all four counts are 0 and lock info is still added.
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
        if (params.notExistsOrIsEmpty("induct_shelf_code")) {
            return getInductShelfProcess(params, "");
        } else {
            return getInductShelfProcess(params, params.getString("induct_shelf_code"));
        }
    }

    private DataRow getInductShelfProcess(DataRow params, String inductShelfCode) {
        DataRow result = DataRowImpl.create();
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 4);
        StringBuilder query = new StringBuilder();
        query.append("select queue_status\n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del =:is_del\n");
        // With no shelf code the device filter is dropped, so the counts cover every queue row for
        // this ref_code and lot.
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
            // Here status 0 also counts as to-do, while the tower and smart store counts put 0
            // under fail.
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
        // Lock info is always added when no shelf was named, even while rows are still to do.
        if (toDoCount == 0 || StringUtils.isBlank(inductShelfCode)) {
            // 没有待执行队列或未指定货架时，返回亮灯信息
            result.addAll(wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return result;
    }

    /**
     * Subclasses override this list; the default holds only 1, so isMgTypeForLpn is true unless a
     * subclass drops it.
     */
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(1);
    }

    /**
     * 比较的管理类型中是否包含1
     */
    protected boolean isMgTypeForLpn() {
        return getCompareMgType().contains(1);
    }
}
