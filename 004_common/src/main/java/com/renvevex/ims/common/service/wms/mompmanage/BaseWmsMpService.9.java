package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsMpService extends BaseService {

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected BsService bsService;

    @Autowired
    protected BsLpnStockService bsLpnStockService;

    @Autowired
    protected WmsServiceIntercept wmsServiceIntercept;

    protected boolean isScanCodeType(DataRow params, String type){
        // The flag key is built from the type. For example, type "lpn" checks "scan_code_lpn".
        return params.existsAndNotEmpty("scan_code_" + type);
    }
    /**
     * 按物料保存,按序列号LPN方式保存<br>
     * @param params
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        saveByLpnForSeqLpn(params);
    }

    // 参数校验函数.
    public void checkBeforeSave(DataRow params) {
    }

    // 检查LPN库存属性
    protected DataRow checkBsLpnStockAttribute(DataRow lpnStockCheckDataRow){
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
            // A caller-supplied before_date is kept. Otherwise it defaults to the server time
            // minus 6 months.
            params.setDate("before_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        }
        // The condition is appended as is, so the incoming sql must already end where a condition
        // can follow.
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
        // need_Lpn_qty is first set to maxSubMnQty whenever the key already holds a value. Callers
        // that leave it out get it only from the branch below.
        if (params.existsAndNotNull("need_Lpn_qty")) {
            params.setNumeric("need_Lpn_qty", maxSubMnQty);
        }
        if (params.existsAndNotEmpty("select_lpn_id") && !isAllSeqLpn(params)) {
            // When one LPN is selected and not all LPNs are serial, need_Lpn_qty is capped at
            // maxSubMnQty. For example, lpnQty 10 and maxSubMnQty 6 give need_Lpn_qty 6. The cap
            // applies only when the max is positive and smaller than the LPN quantity.
            if (maxSubMnQty.compareTo(BigDecimal.ZERO) > 0 && lpnQty.compareTo(maxSubMnQty) > 0) {
                if (params.existsAndNotNull("need_Lpn_qty")) {
                    if (params.getNumeric("need_Lpn_qty").compareTo(maxSubMnQty) > 0) {
                        params.setNumeric("need_Lpn_qty", maxSubMnQty);
                    }
                }else {
                    params.setNumeric("need_Lpn_qty", maxSubMnQty);
                }
            }
            // A max of zero or less marks the default quantity as empty instead of setting a
            // quantity.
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
        String desc = "";
        if (params.existsAndNotEmpty("sel_sku_code") && params.existsAndNotEmpty("sel_lotno")) {
            // The SKU and lot parts are joined when both are present. Either one is used alone
            // when only it is present. The result is an empty string when neither is present.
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
        return "";
    }

    /**
     * 需要校验物料权限时,给LPN库存检查参数加上用户物料权限检查<br>
     * @param params 接口参数
     * @param lpnStockCheckDataRow
     */
    protected void checkUserMtrlPowerForLpnStock(DataRow params, DataRow lpnStockCheckDataRow) {
        String key = getCheckUserMtrlPowerParamsKey();
        // The user-material-power check is added only when the params hold a non-empty value under
        // the key from getCheckUserMtrlPowerParamsKey and isCheckMpUserMtrlPower agrees.
        // Subclasses opt in by overriding that key.
        if (params.existsAndNotEmpty(key) && isCheckMpUserMtrlPower(params)) {
            lpnStockCheckDataRow.setString("auser_code", requestHelper.getUser().getUserCode());
            lpnStockCheckDataRow.setInt("auser_ctl_item", 3);
            // The bit is OR-ed into check_type, so flags the caller already set stay in place and
            // only this one is added.
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x8000000000000L);
        }
    }

    protected void setCheckUserMtrlPowerParamsKeyForRecommend(DataRow params, DataRow recParams) {
        String key = getCheckUserMtrlPowerParamsKey();
        if (params.existsAndNotEmpty(key)) {
            // The recommend params get "y" under the same key, so the same material-power setting
            // carries over to the recommendation call.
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
            // null from getMtrlMpTableSrc turns the custom interface off. Subclasses return a
            // source to turn it on.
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
        saveParams.setObject("pda_data", pdaData);
        // The whole PDA row is kept under pda_data, and is_rc is also copied to the top level of
        // the save params.
        BsUtils.copyNotBlankValue(pdaData, saveParams, new String[] { "is_rc" });
    }

    /**
     * 查询序列号LPN分解方式,用于 seq_lpn_split_model 字段数据源<br>
     * 根据bsp007(LPN打印方式)及阶段参数wmsp0042返回可选项,并按本地参数标记选中项<br>
     * @param params.phase_code 有则按阶段读取本地参数,没有则按组织读取<br>
     */
    public DataTable selectSeqLpnSplitModel(DataRow params) {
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
            // With a phase, the options come from the pair (wmsp0042, bsp007). (1,1) gives no
            // options, (1,2) only olp, (2,1) only a read-only cnl, and (2,2) all four. Any other
            // pair also leaves the table empty. This early return also skips the column attributes
            // set at the end.
            if (1 == wmsp0042 && 1 == bsp007) {
                // 直接返回数据为空
                return dataTable;
            }

            // 4.2 查询本地缓存
            DataRow selParams = DataRowImpl.create();
            selParams.setString("user_code", requestHelper.getUser().getUserCode());
            selParams.setString("local_prm_code", lpnSplitLocalPrmCode);
            DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0L);
            // Local params whose is_valid is not "y" are ignored, so the stored value is not
            // preselected.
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
                info.setString("value", "cnl");
                info.setString("label", getSeqLpnSplitModelMsg(info.getString("value")));
                info.setString("selected", "y");
                info.setString("readonly", "y");
                dataTable.add(info);
            }

            if (2 == wmsp0042 && 2 == bsp007) {
                isAddAllParams = true;
            }

        } else {
            // Without a phase, bsp007 = 1 forces cnl and the stored local param is not read at
            // all.
            if (1 == bsp007) {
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
                        // Without a phase, the stored JSON is {org_code:model}, so the org entry
                        // is the model string itself.
                        curLocalValue = localDataRow.getString(orgCode);
                    }
                }
            }
            isAddAllParams = true; // 不需要阶段控制
        }

        // 本地参数值无效时默认选中acnlp
        if (isAddAllParams) {
            List<String> modelStrs = Arrays.asList("acnlp", "olp_acnlp", "cnl", "olp_cnl");
            // A stored value outside the four options is dropped, so acnlp becomes the selected
            // default instead.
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

                // Only the first option, acnlp, carries the required flag.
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
        // Column attributes are set even on an empty list, so callers see the same columns.
        dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
        return dataTable;
    }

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
        String seqLpnSplitModel = checkHelper.checkParamsAndGetValue(params, "seq_lpn_split_model", 1L, String.class);

        // 1. 分拆信息配置
        String orgCode = params.getString("org_code");
        String lpnSplitLocalPrmCode = getLpnSplitLocalPrmCode(params);

        // 2. 查询本地缓存
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        localPrmParams.setString("local_prm_code", lpnSplitLocalPrmCode);

        // Starts true, so a new row or a new org/phase entry is always written. It turns false
        // only when the stored value already equals the new one.
        boolean isUpdate = true; // 有变化更新缓存
        if (params.existsAndNotEmpty("phase_code")) {
            // 存在 phase_code ,保存阶段配置
            String phaseCode = params.getString("phase_code");

            DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
            if (oneRow != null) {
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), CaseSensitiveDataRowImpl.class);
                if (localDataRow.existsAndNotEmpty(orgCode)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> orgLocalDataRow = localDataRow.getObject(orgCode, Map.class);
                    // 判断更新
                    isUpdate = !StringUtils.equals(orgLocalDataRow.get(phaseCode), seqLpnSplitModel);
                    // Only this phase's entry is replaced. Other phases stored under the same org
                    // are kept.
                    orgLocalDataRow.put(phaseCode, seqLpnSplitModel);
                } else {
                    DataRow orgLocalDataRow = CaseSensitiveDataRowImpl.create();
                    orgLocalDataRow.setString(phaseCode, seqLpnSplitModel);
                    localDataRow.setObject(orgCode, orgLocalDataRow);
                }
                // 无效的本地参数重新设为有效
                if ("n".equals(oneRow.getString("is_valid"))) {
                    // An invalid row is re-enabled as part of the same write.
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
                // The display name is set only when the row is created. Existing rows keep their
                // name.
                localPrmParams.setString("local_prm_name", messageHelper.get("bs.msg.2176"));
            }
        } else {
            DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
            if (oneRow != null) {
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"),
                        CaseSensitiveDataRowImpl.class);

                if (localDataRow.exists(orgCode)) {
                    // 判断更新
                    isUpdate = !StringUtils.equals(localDataRow.getString(orgCode), seqLpnSplitModel);
                }
                // Without a phase, the org entry is overwritten with the plain model string.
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
            bsService.updateBsLocalPrm(localPrmParams);
        }
        // The built params are returned even when nothing was written.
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
        String orgCode = params.getString("org_code");

        // 1. 分拆信息配置
        String lpnSplitLocalPrmCode = getLpnSplitLocalPrmCode(params);

        // 2. 查询本地缓存
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        localPrmParams.setString("local_prm_code", lpnSplitLocalPrmCode);

        // local_prm_value is present from the start as null, so callers can always read the key.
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
            // In the phase path, only the (2,2) pair below makes the value required.
            result.setObject("required", "n");

            // 全局参数
            int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
            // 阶段参数
            int wmsp0042 = wmsStrategyService.getPhasePrmOutLabelControlModelStrategy(params, null, null);
            // For (1,1) the stored value is returned unchanged but locked.
            if (1 == wmsp0042 && 1 == bsp007) {
                result.setObject("readonly", "y");
            }

            // olp不作为此配置的值
            if (1 == wmsp0042 && 2 == bsp007) {
                // olp is only a list option for (1,2), so a stored olp is cleared here rather than
                // shown as this setting.
                if (result.existsAndNotEmpty("local_prm_value") && "olp".equals(result.getString("local_prm_value"))) {
                    result.setNull("local_prm_value");
                }
                result.setObject("readonly", "n");
            }

            // 默认cnl,只读
            if (2 == wmsp0042 && 1 == bsp007) {
                // A stored value wins over the default. cnl is filled in only when nothing is
                // stored.
                if (result.notExistsOrIsEmpty("local_prm_value")) {
                    result.setObject("local_prm_value", "cnl");
                }
                result.setObject("readonly", "y");
            }

            // 默认acnlp,可编辑且必填
            if (2 == wmsp0042 && 2 == bsp007) {
                if (result.notExistsOrIsEmpty("local_prm_value")) {
                    result.setObject("local_prm_value", "acnlp");
                }
                result.setObject("readonly", "n");
                result.setObject("required", "y");
            }

        } else {
            // 无阶段配置
            int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
            if (1 == bsp007) {
                // Without a phase, bsp007 = 1 always yields cnl, whatever is stored.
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
                // No stored value for this org falls back to acnlp, matching the list's default
                // selection.
                if (result.notExistsOrIsEmpty("local_prm_value")) {
                    result.setObject("local_prm_value", "acnlp");
                }
                result.setObject("readonly", "n");
            }
            // Without a phase the setting is always required, whatever bsp007 is.
            result.setObject("required", "y");
        }
        return result;
    }

    /**
     * 默认返回false,子类可重写<br>
     */
    protected boolean isNotImsMoAllowNotLabel(DataRow params) {
        return false;
    }
    /**
     * 获取 PDA打印标签模板
     * pda_print_label_temp_code
     */
    public DataRow getPdaPrintLabelTempCode(DataRow params) {
        // Only org_code is passed on to the template lookup.
        DataRow inParams = DataRowImpl.create().setString("org_code", params.getString("org_code"));
        return bsLpnCommonService.getPdaPrintLabelTempCode(inParams);
    }
}
