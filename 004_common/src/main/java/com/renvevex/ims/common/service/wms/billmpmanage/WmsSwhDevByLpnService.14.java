package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected BsService bsService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;
    @Autowired
    protected WmsSwhDevService wmsSwhDevService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * 根据lpn码更新单据表格件物料物料累计完成录入量,以及物料表(bs_mn_mtrl)累计完成完成录入量
     *
     * @param params
     * @param bsLpnStockRow bs_lpn的一行记录
     */
    protected void updateBsMnMtrlCmpQty(DataRow params, DataRow bsLpnStockRow) {
        /**  查询物料物料暂存量 **/
        String queryBsMnMtrlSql =
                "select seq,org_code,mn_code, audit_cmp_qty,audit_uncmp_qty,sum(tn_qty) over() tn_qtys \n" +
                        "from bs_mn_mtrl \n" +
                        "where org_code =:org_code and mn_code=:mn_code and mtrl_code =:mtrl_code \n";
        DataRow queryBsMnMtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, params, "org_code", "mn_code");
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, bsLpnStockRow, "mtrl_code");
        // The window sum gives tn_qtys as the total over every bs_mn_mtrl row for this material,
        // but only the first row returned is updated below.
        DataTable bsMnMtrlDataTable = masterDaoHelper.select(queryBsMnMtrlSql, queryBsMnMtrlParams);
        // When the document has no row for this material, neither bs_mn_mtrl nor bs_mn_opts is
        // touched.
        if (bsMnMtrlDataTable.isEmpty()) {
            return;
        }
        DataRow bsMnMtrlRow = bsMnMtrlDataTable.get(0);
        //更新物料物料累计完成录入量
        //        计划内累计完成数量
        BigDecimal lpnQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        BigDecimal auditCmpQty = bsMnMtrlRow.getNumeric("audit_cmp_qty");
        BigDecimal newAuditCmpQty = NumberUtils.add(auditCmpQty, lpnQty);
        //        计划内未完成数量
        BigDecimal auditUnCmpQty = bsMnMtrlRow.getNumeric("audit_uncmp_qty");
        // Completed quantity grows by the full LPN quantity while the uncompleted quantity is
        // floored at zero. For example, cmp 10, uncmp 5 and lpn_qty 8 give cmp 18 and uncmp 0.
        BigDecimal newAuditUnCmpQty = BigDecimal.ZERO.max(NumberUtils.subtract(auditUnCmpQty, lpnQty));
        DataRow updateBsMnMtrlParams = DataRowImpl.create();

        // The keys and the quantities as read are passed as old values next to the new quantities.
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrlParams, bsMnMtrlRow,
                "org_code", "mn_code", "seq", "audit_cmp_qty", "audit_uncmp_qty");
        updateBsMnMtrlParams.setNumeric("audit_cmp_qty", newAuditCmpQty);
        updateBsMnMtrlParams.setNumeric("audit_uncmp_qty", newAuditUnCmpQty);
        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrlParams);

        /** 单据物料物料暂存量分配到单据拣货量 **/
        String queryDsSkuSql = " select org_code,mn_code,seq,mtrl_code,sub_seq,sku_mn_qty,audit_cmp_qty,audit_uncmp_qty, \n" +
                "case when ( lotno =:lotno  or lotno is null) \n" +
                "and ( sku_code =:sku_code or sku_code is null) then 0 \n" +
                "else 1 end flg,sum(sku_mn_qty) over() all_mn_qty \n" +
                "from bs_mn_opts \n" +
                "where org_code =:org_code \n" +
                "and mn_code =:mn_code \n" +
                "and mtrl_code =:mtrl_code \n" +
                "and sku_mn_qty > 0 \n" +
                "order by \n" +
                "case when ( lotno =:lotno  or lotno is null) \n" +
                "and ( sku_code =:sku_code or sku_code is null) then 0 \n" +
                "else 1 end \n";
        DataRow queryDsSkuParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, params, "org_code", "mn_code");
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, bsLpnStockRow, "lotno", "sku_code", "mtrl_code");
        DataTable dsSkuDataTable = masterDaoHelper.select(queryDsSkuSql, queryDsSkuParams);
        // The bs_mn_mtrl update above has already been issued when this returns with no bs_mn_opts
        // rows.
        if (dsSkuDataTable.isEmpty()) {
            return;
        }
        BigDecimal tnQtys = bsMnMtrlRow.getNumeric("tn_qtys");
        BigDecimal allMnQty = dsSkuDataTable.get(0).getNumeric("all_mn_qty");
        // The per-row staged totals must equal the material's total tn_qty. A mismatch throws
        // after the bs_mn_mtrl update has been issued.
        if (NumberUtils.notEqual(allMnQty, tnQtys)) {
            String mtrlValAndName = checkHelper.getColumnNameAndValue(bsLpnStockRow, "mtrl_code");
            String errorMessage = messageHelper.getAsFormat("wms.msg.0746",
                    bsLpnStockRow.getString("lpn"), mtrlValAndName,
                    tnQtys, allMnQty);
            throw new BusinessException(errorMessage);
        }
        // 取得flg=0的所有行
        boolean existFlgIsZero = dsSkuDataTable.stream().anyMatch(row -> row.getInt("flg") == 0);
        // When any matching row exists, only matching rows receive quantity. Otherwise every row
        // takes part, in query order.
        if (existFlgIsZero) {
            Collection<DataRowImpl> allFlgIsZeroColl = dsSkuDataTable.subRows(row -> row.getInt("flg") == 0);
            dsSkuDataTable.clearRows();
            dsSkuDataTable.addRows(allFlgIsZeroColl);
        }
        BigDecimal aQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        List<DataRow> updateSkuRowList = new ArrayList<>(16);
        for (int index = 0; index < dsSkuDataTable.size(); index++) {
            // 每个sku依次扣减
            DataRow skuRow = dsSkuDataTable.get(index);
            BigDecimal oldSkuAuditCmpQty = skuRow.getNumeric("audit_cmp_qty");
            BigDecimal oldSkuAuditUnCmpQty = skuRow.getNumeric("audit_uncmp_qty");
            // Each row takes what it still lacks, up to the quantity left, never below zero.
            BigDecimal afpQty = oldSkuAuditUnCmpQty.min(aQty).max(BigDecimal.ZERO);
            // 当前为最后一个sku,前面sku没有扣完的库存全部算在最后的这一行
            if (index == dsSkuDataTable.size() - 1) {
                afpQty = aQty;
            }
            DataRow updateOptsParams = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateOptsParams, skuRow,
                    "audit_cmp_qty", "audit_uncmp_qty",
                    "org_code", "mn_code", "mtrl_code", "seq", "sub_seq");
            updateOptsParams.setObject("audit_cmp_qty", NumberUtils.add(oldSkuAuditCmpQty, afpQty));
            updateOptsParams.setObject("audit_uncmp_qty", BigDecimal.ZERO.max(NumberUtils.subtract(oldSkuAuditUnCmpQty, afpQty)));
            updateSkuRowList.add(updateOptsParams);
            aQty = NumberUtils.subtract(aQty, afpQty);
            // Allocation stops once the LPN quantity is used up. With lpn_qty 0, the first row is
            // still written with its values unchanged.
            if (NumberUtils.equal(aQty, BigDecimal.ZERO)) {
                break;
            }
        }
        masterDaoHelper.updateTable("bs_mn_opts", updateSkuRowList);
    }

    /**
     * 下架后，保存任务队列状态
     *
     * @param params
     */
    @MasterTransactional
    public void saveByLpnForSwhQueue(DataRow params) {
        // Without an off-light location there is no queue to close.
        if (params.notExistsOrIsEmpty("light_off_storeloc_code")) {
            return;
        }
        String lightOffLpnId = params.getString("light_off_lpn_id");
        String lightOffStorelocCode = params.getString("light_off_storeloc_code");
        String lightOffStoreCode = params.getString("light_off_store_code");
        DataRow lpnRow = DataRowImpl.create();
        lpnRow.setString("lpn_id", lightOffLpnId);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("storeloc_code", lightOffStorelocCode);
        checkParams.setString("store_code", lightOffStoreCode);
        DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", checkParams, 1);
        // Only locations bound to a device have queue rows to update.
        if (bsStorelocRow.existsAndNotEmpty("swh_dev_code")) {
            String curSwhDevCode = bsStorelocRow.getString("swh_dev_code");
            checkParams.setString("lpn_id", lightOffLpnId);
            checkParams.setString("ref_code", params.getString("ref_code"));
            checkParams.setString("swh_dev_code", curSwhDevCode);
            int swhDmdType = bsStorelocRow.getInt("swh_dmd_type");
            // A swh_dmd_type other than 0, 1, 4 or 5 leaves this empty. The method then returns
            // before the LPN lock is cleared and before the colour record is deleted.
            DataTable dataTable = new DataTable();
            // 按设备需求类型查询队列：塔机、智能中心仓、亮灯货架、感应货架
            if (0 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllTowerQueueByMp(checkParams);
            }
            if (5 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllSmartCenterStoreQueueByLight(checkParams);
            }
            if (1 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
            }
            if (4 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllInductShelvesQueueByLight(checkParams);
            }
            if (dataTable.isEmpty()) {
                return;
            }
            // Every queue row found is set to ims_status 1 and queue_status 3. The old statuses
            // are taken as 0 except for type 4, where the row's own values are used.
            dataTable.forEach(lightOffQueueRow -> {
                DataRow updRow = DataRowImpl.create();
                updRow.setObject("old_swh_queue_inc", lightOffQueueRow.getObject("swh_queue_inc"));
                updRow.setObject("old_ims_status", 0);
                updRow.setObject("old_queue_status", 0);
                // type=4时需要取前面的状态作为旧值，不能直接设置0
                if (4 == swhDmdType) {
                    BsUtils.setOldColumnCodeAndValueFromRow(updRow, lightOffQueueRow,
                            "ims_status", "queue_status");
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
            // 判断lpn锁定类型，来确认是否需要清空lpn中的引用锁ID,lock_type置为0
            DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnRow, 0);
            // Only lock types 5, 6 and 8 are released. Any other lock keeps its ref_lock_code.
            if (lpnStockRow != null && Arrays.asList(5, 6, 8).contains(lpnStockRow.getInt("lpn_lock_type"))) {
                DataRow updLpnStockRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updLpnStockRow, lpnStockRow, "lpn_id", "lpn_lock_type", "ref_lock_code");
                updLpnStockRow.setNull("ref_lock_code");
                updLpnStockRow.setObject("lpn_lock_type", 0);
                masterDaoHelper.updateTable("bs_lpn_stock", updLpnStockRow);
            }
            DataRow delParams = DataRowImpl.create();
            // 取第一条队列任务号，用于删除货架颜色占用记录
            delParams.setObject("swh_queue_inc", dataTable.get(0).getObject("swh_queue_inc"));
            wmsSwhDevService.deleteShelfColourUsedRecordForMp(delParams);
        }
    }

    public void checkStepSelectLpnMpOutWay(DataRow params) {
        if ("new_pack_lpn".equals(params.getString("lpn_mp_out_way"))) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1);
            // Materials with mtrl_spcl 2 or 3, or with is_msd "y", may only move the whole LPN
            // quantity. Missing quantities count as zero, so when both are absent this check
            // passes.
            if ((3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl"))
                    && NumberUtils.notEqual(getNumberOrDefaultZero(params, "old_lpn_qty"),
                    getNumberOrDefaultZero(params, "select_out_qty"))) {
                //特殊物料(mtrl_spcl为2或3)不可将部分数量拆分到新LPN
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336",
                        params.getString("ext_lpn"), params.getString("mtrl_code"),
                        columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))));
            } else if ("y".equals(bsMtrlRow.getString("is_msd"))
                    && NumberUtils.notEqual(getNumberOrDefaultZero(params, "old_lpn_qty"), getNumberOrDefaultZero(params, "select_out_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337", params.getString("ext_lpn"), params.getString("mtrl_code")));
            }
            params.setString("is_save", "y");
            checkHelper.checkParams(params, "ext_lpn", 3L);
        } else if ("auto_print".equals(params.getString("lpn_mp_out_way"))) {
            params.setString("is_save", "y");
        } else {
            // Any other way, including none, asks the user to scan a new LPN code.
            params.setString("is_input_new_lpn_qrcode", "y");
        }
    }

    /**
     * 设置需要扫描的lpn数量,选择了lpn且非全部序列lpn时按最大可投料数量修正
     *
     * @param params       参数
     * @param lpnQty       选择的lpn的数量
     * @param maxSubMnQty  最大可投料数量
     */
    protected void setNeedLpnQtyBySelectOneLpnStock(DataRow params, BigDecimal lpnQty, BigDecimal maxSubMnQty) {
        if (params.existsAndNotNull("need_Lpn_qty")) {
            params.setNumeric("need_Lpn_qty", maxSubMnQty);
        }
        if (params.existsAndNotEmpty("select_lpn_id") && !isAllSeqLpn(params)) {
            // The required quantity is capped only when max is positive and the chosen LPN holds
            // more. For example, lpn 50 and max 30 give need_Lpn_qty 30.
            if (maxSubMnQty.compareTo(BigDecimal.ZERO) > 0 && lpnQty.compareTo(maxSubMnQty) > 0) {
                // 指定LPN模式须按照剩余可投料重新设置需要扫描的数量
                if (params.existsAndNotNull("need_Lpn_qty")) {
                    if (params.getNumeric("need_Lpn_qty").compareTo(maxSubMnQty) > 0) {
                        params.setNumeric("need_Lpn_qty", maxSubMnQty);
                    }
                } else {
                    params.setNumeric("need_Lpn_qty", maxSubMnQty);
                }
            }
            // 最大可投料数量为0时不显示默认数量
            if (NumberUtils.equal(maxSubMnQty, BigDecimal.ZERO)) {
                params.setString("default_qty_null", "y");
            }
        }
    }

    /**
     * 获取lpn已被外部lpn使用的提示信息
     *
     * @param lpn 条码信息
     * @return
     */
    protected String getLpnInExtLpnMsg(String lpn) {
        return messageHelper.getAsFormat("bs.msg.0606", lpn);
    }

    /**
     * 校验lpn的校验信息添加属性
     *
     * @param params   校验参数
     * @param bsLpnStockCheckParams  校验
     */
    protected void addValidationForBsLpnStock(DataRow params, DataRow bsLpnStockCheckParams) {
        // 校验lpn对应用户是否有物料权限 只有存在控制参数时才做校验
        checkUserMtrlPower(params, bsLpnStockCheckParams);
    }

    private void checkUserMtrlPower(DataRow params, DataRow bsLpnStockCheckParams) {
        if (params.exists("is_check_user_mtrl_power_for_mn_mp")) {
            bsLpnStockCheckParams.setString("auser_code", requestHelper.getUser().getUserCode());
            bsLpnStockCheckParams.setInt("auser_ctl_item", 3);
            // This ORs one flag bit into check_type and keeps any bits already set.
            bsLpnStockCheckParams.setLong("check_type", bsLpnStockCheckParams.getLong("check_type") | 0x8000000000000L);
        }
    }

    protected boolean isCheckUserMtrlPower(DataRow params) {
        if (params.exists("is_check_user_mtrl_power_for_mn_mp")) {
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, "org_code");
            // A request without a user is checked with an empty user code.
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code", userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item", 3);
            return bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
        }
        // False is returned both when the user lacks the power and when the control parameter is
        // absent.
        return false;
    }

    private boolean isMnProd(DataRow params) {
        // pmn_type 为 1 表示生产
        return BsUtils.checkColumnEquals(params, "pmn_type", 1);
    }

    // 按用户物料权限过滤物料
    protected void filterMtrlDtByUserPower(DataRow params, DataTable mtrlDt) {
        // 筛选出用户可编制物料范围
        List<DataRowImpl> dataRows = wmsMnRecommendService.screenMtrlUserPower(params, mtrlDt.getRows());
        // The caller's table is changed in place to hold only the permitted rows.
        mtrlDt.clearRows();
        mtrlDt.addRows(dataRows);
    }

    protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    protected static String getStringOrDefault(final DataRow dataRow, final String columnCode) {
        // Missing values become "-", unlike getStringOrDefaultBlank, which gives "".
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "-");
    }

    protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    public void checkBlindEqualsSelectRow(DataRow params) {
        // The flag is reset on every call. A missing sel_sku_code always counts as the selected
        // row.
        params.setString("blind_sel_row", "n");
        if (params.notExists("sel_sku_code")) {
            params.setString("blind_sel_row", "y");
            return;
        }
        if (params.exists("wms_mn_mtrl_dt_table") && params.existsAndNotEmpty("mtrl_code")) {
            DataRow selMpMtrlTableRow = getSelectTableRow(params);
            // 选择行的物料与扫描的物料一致时标记为选择行
            if (selMpMtrlTableRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                params.setString("blind_sel_row", "y");
            }
        }
    }

    public Integer getMtrlMpTableSrc(DataRow params) {
        //根据pmn_type获取物料的来源表
        Integer mtrlMpTableSrc = null;
        // The result is null when pmn_type is absent or not 1–6 or 11, so callers must not unbox
        // it blindly.
        if (params.existsAndNotNull("pmn_type")) {
            switch (params.getInt("pmn_type")) {
                case 1:
                    // pmn_type values 1–6 map to 13–18, and 11 maps to 19.
                    mtrlMpTableSrc = 13;
                    break;
                case 2:
                    mtrlMpTableSrc = 14;
                    break;
                case 3:
                    mtrlMpTableSrc = 15;
                    break;
                case 4:
                    mtrlMpTableSrc = 16;
                    break;
                case 5:
                    mtrlMpTableSrc = 17;
                    break;
                case 6:
                    mtrlMpTableSrc = 18;
                    break;
                case 11:
                    mtrlMpTableSrc = 19;
                    break;
                default:
                    break;
            }
        }
        return mtrlMpTableSrc;
    }

    protected void setPdaDataToSaveParams(DataRow pdaData, DataRow saveParams) {
        // The whole PDA row is nested under pda_data. is_rc is copied only when it is not blank.
        saveParams.setObject("pda_data", pdaData);
        BsUtils.copyNotBlankValue(pdaData, saveParams, "is_rc");
    }

    public DataTable selectSeqLpnSplitModel(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "_menu_code_"}, 3L);
        String orgCode = params.getString("org_code");
        // 初始化返回结果
        DataTable dataTable = new DataTable();
        // 查找缺省值规则
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        String curLocalValue = "";
        String lpnSplitLocalPrmCode = getLpnSplitLocalPrmCode(params);
        // Strategy value 1 forces "cnl" and ignores the user's saved choice.
        if (1 == bsp007) {
            curLocalValue = "cnl";
        } else {
            DataRow selParams = DataRowImpl.create();
            // 按用户查询本地参
            selParams.setString("user_code", requestHelper.getUser().getUserCode());
            // local_prm_code
            selParams.setString("local_prm_code", lpnSplitLocalPrmCode);
            // The saved choice is stored per user and per menu, under the menu code plus
            // "-lpn_split".
            DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0);
            // 判断是否有效
            if (oneRow != null && "y".equals(oneRow.getString("is_valid"))) {
                // 转换成datarow
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), CaseSensitiveDataRowImpl.class);
                if (localDataRow.existsAndNotEmpty(orgCode)) {
                    curLocalValue = localDataRow.getString(orgCode);
                }
            }
        }
        // 获取模式
        List<String> modelStrs = Arrays.asList("acnlp", "olp_acnlp", "cnl", "olp_cnl");
        // Unknown or missing modes fall back to empty, which selects "acnlp" below.
        if (!modelStrs.contains(curLocalValue)) {
            curLocalValue = "";
        }
        // 处理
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
            // The first option, "acnlp", is always marked required.
            if (i == 0) {
                info.setString("required", "y");
            }
            // "cnl" is read-only only when there is no phase_code and strategy value 1 applies.
            if (params.notExistsOrIsEmpty("phase_code")) {
                if (1 == bsp007) {
                    if (StringUtils.equals("cnl", value)) {
                        info.setString("readonly", "y");
                    }
                }
            }
            dataTable.add(info);
        }

        // 设置数据定义
        dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
        // 返回结果
        return dataTable;
    }

    /**
     * 获取拆分模式的显示名称
     *
     * @return
     */
    public String getSeqLpnSplitModelMsg(String value) {
        if ("acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2172");
        } else if ("olp_acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2173");
        } else if ("cnl".equals(value)) {
            return messageHelper.get("bs.msg.2174");
        } else if ("olp_cnl".equals(value)) {
            return messageHelper.get("bs.msg.2175");
        } else if ("olp".equals(value)) {
            // "olp" has a label even though selectSeqLpnSplitModel never offers it. Unknown values
            // give "".
            return messageHelper.get("bs.msg.2171");
        }
        return "";
    }

    /**
     * 获取lpn拆分模式的本地参编码
     *
     * @param params
     * @return
     */
    private String getLpnSplitLocalPrmCode(DataRow params) {
        // 以菜单编码为区分编码
        return requestHelper.getMenuCode() + "-lpn_split";
    }

    public DataRow getPdaPrintLabelTempCode(DataRow params) {
        //获取pda端打印标签模板
        DataRow inParams = DataRowImpl.create().setString("org_code", params.getString("org_code"));
        return bsLpnCommonService.getPdaPrintLabelTempCode(inParams);
    }

}
