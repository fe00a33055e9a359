/*
 * Runs a step-by-step material loading flow for a manufacturing order: the client selects an order
 * and a collection definition, submits one scanned value per call, and then saves. Each call
 * passes the same params row back and forth. That row carries the collection detail table, the
 * parallel scan_value_list and scan_clt_column_code_list, the selector_condition sent to the
 * client and, while saving, mes_save_value and before_save_params. checkStepSelectMoCode must run
 * first because it copies phase_code, include_pos and mo_cust_code into params; checkStepNext
 * validates and records each scan, and checkStepCollectEnd confirms a column was collected.
 * checkBeforeSave replays every recorded scan on a fresh row and derives the stock, order-link and
 * load values, so it must precede saveLoadMtrl, which writes them in one transaction.
 * MesServiceIntercept hooks are called at each step so site code can inspect or extend the data.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The helpers used without a declaration here (requestHelper, checkHelper, masterDaoHelper,
 * messageHelper, grantHelper, uuidHelper) come from BaseService. All state lives in the DataRow
 * passed to each method, not in fields, so one instance serves every request.
 */
public class MesSimpleLoadMtrlService extends BaseService {
    @Autowired
    private BsService bsService;
    @Autowired
    private ModelCacheHelper modelCacheHelper;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    /**
     * Keys into the shared params row. Most methods in this class write the same keys as literal
     * strings, so changing a constant's text changes only the getters below and not those
     * literals.
     */
    private static final String CLT_DT_TABLE = "clt_dt_table";
    private static final String SCAN_VALUE = "scan_value";
    private static final String SCAN_CLT_COLUMN_CODE = "scan_clt_column_code";
    private static final String SCAN_VALUE_LIST = "scan_value_list";
    private static final String SCAN_CLT_COLUMN_CODE_LIST = "scan_clt_column_code_list";
    private static final String SELECTOR_CONDITION = "selector_condition";

    /**
     * Exposes the key names so callers outside this class can read or set the matching entries in
     * params without repeating the strings.
     */
    public String getSelectorConditionKey() {
        return SELECTOR_CONDITION;
    }

    public String getCltDtTableKey() {
        return CLT_DT_TABLE;
    }

    public String getScanValueKey() {
        return SCAN_VALUE;
    }

    public String getScanCltColumnCodeKey() {
        return SCAN_CLT_COLUMN_CODE;
    }

    /**
     * Stores the chosen clt_code as a per-user, per-menu preference. It reads the stored JSON
     * first and overlays clt_code, so other keys already saved for this menu and user are kept.
     * The read step honours _menu_code_ in params, but the write key always comes from the
     * request's menu code, so the two keys can differ when _menu_code_ is supplied.
     */
    public DataRow saveBsLocalPrmForCltCode(DataRow params) {
        String localPrmCode = requestHelper.getMenuCode();
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("local_prm_code", localPrmCode);
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        DataRow localDataRow = this.getLoaclDataRowForCltCode(params);
        localDataRow.setString("clt_code", params.getString("clt_code"));
        // The preference is saved as the JSON text of the merged row; the returned row holds the
        // code, the user and that JSON.
        localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
        this.bsService.updateBsLocalPrm(localPrmParams);
        return localPrmParams;
    }

    /**
     * Loads the stored preference row for the current user and menu. If no row is stored, its
     * value is blank, or parsing it throws, an empty DataRowImpl is returned, so callers never
     * receive null.
     */
    public DataRow getLoaclDataRowForCltCode(DataRow params) {
        String localPrmCode;
        // A caller can name another menu through _menu_code_; otherwise the request's own menu
        // code is used.
        if (params.notExistsOrIsEmpty("_menu_code_")) {
            localPrmCode = this.requestHelper.getMenuCode();
        } else {
            localPrmCode = params.getString("_menu_code_");
        }

        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("local_prm_code", localPrmCode);
        localPrmParams.setString("user_code", this.requestHelper.getUser().getUserCode());
        // The lookup result is tested for null below, so a missing preference row is treated as an
        // empty value rather than an error.
        DataRow oneRow = this.checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
        String value = oneRow == null ? "" : this.getStringOrDefaultBlank(oneRow, "local_prm_value");
        DataRow localDataRow = new DataRowImpl();
        if (StringUtils.isNotBlank(value)) {
            try {
                localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), DataRowImpl.class);
            } catch (Exception e) {
            }
        }

        return localDataRow;
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * First step of the flow. It validates the order, the optional production line and the
     * collection header. It then copies order fields into params, because later steps read them
     * from there instead of reloading the order. Returns the order row so the caller can show it.
     */
    public DataRow checkStepSelectMoCode(DataRow params) {
        this.checkWmsEnable(params);
        // org_code, mo_code and clt_code are all required before any lookup is made.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "clt_code"}, 3L);
        this.checkPlCode(params);
        DataRow bsMoRow = this.getAndCheckBsMo(params);
        // phase_code, include_pos and mo_cust_code are kept in params: isIncludePosNeed(params)
        // reads include_pos in the wp_code checks, and analysisAndCheckLpnQrcode uses mo_cust_code
        // to choose the barcode decoding rule.
        params.setString("phase_code", bsMoRow.getString("phase_code"));
        params.setObject("include_pos", bsMoRow.getObject("include_pos"));
        params.setObject("mo_cust_code", bsMoRow.getObject("cust_code"));
        DataRow cltCheckParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, cltCheckParams, new String[]{"clt_code"});
        cltCheckParams.setString("model_code", "bs_clt_hd");
        // The collection header must exist for the given clt_code and have clt_type 1; any other
        // type fails the check.
        cltCheckParams.setObject("_stat_values_in_clt_type", Arrays.asList(1));
        cltCheckParams.setLong("check_type", 553L);
        DataRow cltHdRow = this.checkHelper.checkData(cltCheckParams);
        params.setInt("last_clt_ord", cltHdRow.getInt("last_clt_ord"));
        // The hook runs after params has been enriched with the order fields, so site code sees
        // phase, include_pos and customer, and the selector_condition for the first scan is set
        // from its result.
        this.excuteCommonMesCheckForSimpleLoadApiAndSetSelectorCondition(params);
        params.setInt("opt_src_type", 120);
        return bsMoRow;
    }

    /**
     * Checks the order with the filters given in params. copyNotBlankValue copies only non-blank
     * values, so pl_code narrows the lookup only when one is supplied. The order's phase_type must
     * not be 3 or 2, and mo_stat must be 2 or 3; checkData fails otherwise and returns the
     * matching row on success.
     */
    private DataRow getAndCheckBsMo(DataRow params) {
        DataRow moCheckParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, moCheckParams, new String[]{"org_code", "pl_code", "mo_code"});
        moCheckParams.setString("model_code", "bs_mo");
        moCheckParams.setObject("_stat_values_not_phase_type", Arrays.asList(3, 2));
        moCheckParams.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 3));
        moCheckParams.setLong("check_type", 1185889L);
        return this.checkHelper.checkData(moCheckParams);
    }

    /**
     * Every step of this flow is refused while WMS is enabled. The params argument is not read.
     */
    private void checkWmsEnable(DataRow params) {
        if (this.grantHelper.enableWms()) {
            throw new BusinessException(this.messageHelper.get("mes.msg.0194"));
        }
    }

    /**
     * Guards against the collection definition changing while a client is mid-flow. The copy of
     * clt_dt_table held in params is compared with a fresh read by serialising both row lists to
     * JSON. Any change in row values or order raises an error, and a definition that now has no
     * rows raises a different one. Nothing is checked when params has no clt_dt_table.
     */
    public void checkCltDtUpdated(DataRow params) {
        if (params.exists("clt_dt_table")) {
            DataTable cltDtTable = params.getObject("clt_dt_table", DataTable.class);
            DataTable newCltDtTable = this.getBsCltDtTable(params);
            if (newCltDtTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0192", params.getString("clt_code")));
            }

            if (!CoreUtils.objectToJson(cltDtTable.getRows()).equals(CoreUtils.objectToJson(newCltDtTable.getRows()))) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0191", params.getString("clt_code")));
            }
        }

    }

    /**
     * Wraps the detail rows under the clt_dt_table key, the same key the step methods later read
     * back from params.
     */
    public DataRow getBsCltDt(DataRow params) {
        DataTable dataTable = this.getBsCltDtTable(params);
        DataRow result = DataRowImpl.create();
        result.setObject("clt_dt_table", dataTable);
        return result;
    }

    private DataTable getBsCltDtTable(DataRow params) {
        // Rows are ordered by clt_ord. That order is the order in which checkSomeCltColumnCode
        // walks the columns, and it is also part of the JSON compared in checkCltDtUpdated.
        String sql = "select seq,clt_ord,clt_column_code,clt_method,is_required,selector_code,is_continue \nfrom bs_clt_dt \nwhere clt_code=:clt_code \norder by clt_ord \n";
        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * Handles one scan. The value is validated before setAttrInParams appends it to the parallel
     * lists, so a scan that throws is never recorded.
     */
    public void checkStepNext(DataRow params) {
        this.checkWmsEnable(params);
        // clt_dt_table is required because the client sends back the table it received from
        // getBsCltDt, and the checks look up the current column's row in it.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "clt_code", "scan_clt_column_code", "clt_dt_table"}, 3L);
        this.checkStepNextBase(params);
        this.setAttrInParams(params);
    }

    /**
     * Validation shared by the live step and by the replay in checkAllStepScanValue. The detail
     * row for the scanned column is found by clt_column_code; it is null if the column is not in
     * the table. A non-empty scan is checked by the lpn path or the generic path and then against
     * the column's model definition. An empty scan only runs the hook, which refreshes
     * selector_condition.
     */
    private void checkStepNextBase(DataRow params) {
        String scanCltColumnCode = params.getString("scan_clt_column_code");
        DataTable cltDtTable = params.getObject(this.getCltDtTableKey(), DataTable.class);
        DataRowImpl curCltDtRow = cltDtTable.stream().filter((row) -> {
            return row.getString("clt_column_code").equals(scanCltColumnCode);
        }).findAny().orElse(null);
        if (params.existsAndNotEmpty("scan_value")) {
            if ("lpn".equals(scanCltColumnCode)) {
                // checkLpn runs first because it sets params.lpn and params.lpn_mtrl_code, which
                // checkWpCodeForLpn and checkCltColumnCodeValueStdAttr then read.
                this.checkLpn(params, curCltDtRow);
                this.checkWpCodeForLpn(params);
            } else {
                this.checkNotLpn(params, curCltDtRow);
            }

            // For lpn, this attribute check reads params.lpn, the decoded lpn set by checkLpn,
            // rather than the raw scanned text, which may be a longer QR string.
            this.checkCltColumnCodeValueStdAttr(params, curCltDtRow);
        } else {
            this.excuteCommonMesCheckForSimpleLoadApiAndSetSelectorCondition(params);
        }

    }

    /**
     * Scan check for every column except lpn. wp_code, wu_code and mtrl_code get their own
     * master-data checks; any other column relies only on the model attribute check and the hook.
     * The result recorded for the column is the hook output, with the scanned value as a fallback.
     */
    private void checkNotLpn(DataRow params, DataRowImpl curCltDtRow) {
        String scanCltColumnCode = params.getString("scan_clt_column_code");
        if (StringUtils.equals("wp_code", scanCltColumnCode)) {
            this.checkWpCodeForNotLpn(params);
        }

        if (StringUtils.equals("wu_code", scanCltColumnCode)) {
            this.checkWuCode(params);
        }

        if (StringUtils.equals("mtrl_code", scanCltColumnCode)) {
            this.checkMtrlCode(params);
        }

        // resultRow is created outside the lambda because a Java lambda can only capture
        // effectively final locals. The lambda fills this row in place.
        DataRow resultRow = DataRowImpl.create();
        this.checkHelper.checkCustomInterfaceCall(() -> {
            DataRow apiParams = DataRowImpl.create();
            apiParams.setObject("ds_collect", params.getObject("clt_dt_table"));
            apiParams.setObject("pda_params", params);
            DataRow curResultRow = this.mesServiceIntercept.mesCheckForSimpleLoadApi(apiParams);
            this.setSelectorCondition(params, curResultRow, curCltDtRow);
            resultRow.addAll(curResultRow);
        });
        DataRow rtValueRow = DataRowImpl.create();
        rtValueRow.addAll(resultRow);
        // Fallback when the hook gives no value for the column. Example: scanning wu_code "WU01"
        // with a hook that returns an empty row records {wu_code: "WU01"}.
        if (rtValueRow.notExistsOrIsEmpty(params.getString("scan_clt_column_code"))) {
            rtValueRow.setObject(params.getString("scan_clt_column_code"), params.getObject("scan_value"));
        }

        // Both calls write only while is_save_mes_save_value is "y", which checkAllStepScanValue
        // sets on its replay row, so live steps do not build mes_save_value.
        this.setMesSaveValueForRtValue(params, params.getString("scan_clt_column_code"), rtValueRow);
        this.addMesSaveValueForScanValue(params, params.getString("scan_clt_column_code"), params.getString("scan_value"));
    }

    /**
     * Turns the hook result into the selector_condition returned to the client. A null result
     * gives an empty row; a non-empty result is used as is. An empty result gives a default with
     * an empty select_params list, empty fix_params, and self_validate_params holding org_code and
     * check_type 9.
     */
    private void setSelectorCondition(DataRow params, DataRow resultRow, DataRow curCltDtRow) {
        if (resultRow == null) {
            params.setObject("selector_condition", DataRowImpl.create());
        } else {
            if (resultRow != null && !resultRow.isEmpty()) {
                params.setObject("selector_condition", resultRow);
            } else {
                DataRow finalRow = DataRowImpl.create();
                finalRow.setObject("select_params", new ArrayList(16));
                finalRow.setObject("fix_params", DataRowImpl.create());
                DataRow selfValidateParams = DataRowImpl.create();
                BsUtils.copyNotBlankValue(params, selfValidateParams, new String[]{"org_code"});
                selfValidateParams.setLong("check_type", 9L);
                finalRow.setObject("self_validate_params", selfValidateParams);
                params.setObject("selector_condition", finalRow);
            }
        }
    }

    private void setSelectorConditionDemo(DataRow params, DataRow resultRow, DataRow curCltDtRow) {
        if (resultRow == null) {
            params.setObject("selector_condition", DataRowImpl.create());
        } else {
            if (resultRow != null && !resultRow.isEmpty()) {
                params.setObject("selector_condition", resultRow);
            } else {
                String isContinue = "n";
                if (curCltDtRow != null && curCltDtRow.existsAndNotEmpty("is_continue")) {
                    isContinue = curCltDtRow.getString("is_continue");
                    if (Arrays.asList("lpn", "wp_code", "wu_code", "mtrl_code").contains(curCltDtRow.getString("clt_column_code"))) {
                        isContinue = "n";
                    }
                }

                DataRow finalRow = DataRowImpl.create();
                if (params.exists("selector_condition")) {
                    DataRow selectorConditionRow = params.getObject("selector_condition", DataRow.class);
                    finalRow.addAll(selectorConditionRow);
                }

                final String selectParamsKey = "select_params";
                if (finalRow.notExists("select_params")) {
                    finalRow.setObject("select_params", new ArrayList(16));
                }

                final String fixParamsKey = "fix_params";
                if (finalRow.notExists("fix_params")) {
                    finalRow.setObject("fix_params", DataRowImpl.create());
                }

                final String selfValidateParamsKey = "self_validate_params";
                if (finalRow.notExists("self_validate_params")) {
                    finalRow.setObject("self_validate_params", DataRowImpl.create());
                }

                List<ConditionGroup> conditionGroups = finalRow.getObject("select_params", List.class);
                DataRow fixParams = finalRow.getObject("fix_params", DataRow.class);
                DataRow selfValidateParams = finalRow.getObject("self_validate_params", DataRow.class);
                ConditionGroup conditionGroup;
                if (params.exists("scan_clt_column_code")) {
                    String scanCltColumnCode = params.getString("scan_clt_column_code");
                    Object value = params.getObject("scan_value");
                    if (!StringUtils.equals(scanCltColumnCode, "lpn")) {
                        if ("y".equals(isContinue)) {
                            boolean isFindInConGroup = false;

                            for(int i = 0; i < conditionGroups.size(); ++i) {
                                conditionGroup = CoreUtils.jsonToObject(CoreUtils.objectToJson(conditionGroups.get(i)), ConditionGroup.class);
                                Iterator conditionIterator = conditionGroup.getConditions().iterator();

                                while(conditionIterator.hasNext()) {
                                    ColumnCondition condition = (ColumnCondition)conditionIterator.next();
                                    if (scanCltColumnCode.equals(condition.getColumnCode())) {
                                        List<Object> valueList = (List)condition.getValue();
                                        valueList.add(value);
                                        isFindInConGroup = true;
                                        break;
                                    }
                                }

                                if (isFindInConGroup) {
                                    conditionGroups.set(i, conditionGroup);
                                    break;
                                }
                            }

                            if (!isFindInConGroup) {
                                conditionGroup = new ConditionGroup();
                                conditionGroup.add("and", scanCltColumnCode, "in", Arrays.asList(value));
                                conditionGroups.add(conditionGroup);
                            }

                            List list;
                            if (fixParams.exists(scanCltColumnCode)) {
                                list = fixParams.getObject(scanCltColumnCode, List.class);
                                list.add(value);
                            } else {
                                list = new ArrayList(16);
                                list.add(value);
                                fixParams.setObject(scanCltColumnCode, list);
                            }

                            if (selfValidateParams.exists(scanCltColumnCode)) {
                                list = selfValidateParams.getObject(scanCltColumnCode, List.class);
                                list.add(value);
                            } else {
                                list = new ArrayList(16);
                                list.add(value);
                                selfValidateParams.setObject(scanCltColumnCode, list);
                            }

                            selfValidateParams.setLong("check_type", 9L);
                        } else {
                            conditionGroup = new ConditionGroup();
                            conditionGroup.add("and", scanCltColumnCode, "eq", value);
                            conditionGroups.add(conditionGroup);
                            fixParams.setObject(scanCltColumnCode, value);
                            selfValidateParams.setObject(scanCltColumnCode, value);
                            selfValidateParams.setLong("check_type", 9L);
                        }
                    }
                } else {
                    conditionGroup = new ConditionGroup();
                    conditionGroup.add("and", "org_code", "eq", params.getString("org_code"));
                    conditionGroup.add("and", "is_valid", "eq", "y");
                    conditionGroup.add("and", "mo_code", "eq", params.getString("mo_code"));
                    conditionGroups.add(conditionGroup);
                    BsUtils.copyNotBlankValue(params, fixParams, new String[]{"org_code", "mo_code"});
                    BsUtils.copyNotBlankValue(params, selfValidateParams, new String[]{"org_code", "mo_code"});
                    selfValidateParams.setLong("check_type", 9L);
                }

                params.setObject("selector_condition", finalRow);
            }
        }
    }

    /**
     * Records the scanned code as params.mtrl_code even when the material lookup fails.
     * checkWpCodeForNotLpn and checkSomeCltColumnCode later read that key.
     */
    private void checkMtrlCode(DataRow params) {
        String mtrlCode = params.getString("scan_value");
        params.setString("mtrl_code", mtrlCode);
        boolean isCheckMtrlOk = true;
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", mtrlCode);

        // Any exception from the material lookup is swallowed and only disables the order check
        // below, so an unknown material does not fail this step.
        try {
            this.checkHelper.checkData("bs_mtrl", checkParams, 9L);
        } catch (Exception e) {
            isCheckMtrlOk = false;
        }

        if (isCheckMtrlOk) {
            // checkMtrlForMesMo expects aorg_code and amo_code, so the order keys are copied under
            // those prefixed names, and the material goes in as amtrl_code.
            DataRow cmmmParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "mo_code"});
            cmmmParams.setString("amtrl_code", mtrlCode);
            this.checkMtrlForMesMo(cmmmParams);
        }

    }

    /**
     * Only confirms that the scanned work unit exists in bs_wu for the organisation; the work-step
     * pairing is checked later in checkSomeCltColumnCode.
     */
    private void checkWuCode(DataRow params) {
        String wuCode = params.getString("scan_value");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("wu_code", wuCode);
        this.checkHelper.checkData("bs_wu", checkParams, 9L);
    }

    /**
     * Confirms the scanned work position exists. When the order has include_pos equal to 1, it
     * also requires a bs_mo_mtrlloc row for that position, narrowed by any material already known
     * from earlier scans.
     */
    private void checkWpCodeForNotLpn(DataRow params) {
        String wpCode = params.getString("scan_value");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("wp_code", wpCode);
        this.checkHelper.checkData("bs_wp", checkParams, 9L);
        // include_pos is read from params, where checkStepSelectMoCode copied it from the order
        // row.
        if (this.isIncludePosNeed(params)) {
            DataRow checkWpParams = BsUtils.addColumnCodePrefixA(checkParams, new String[]{"org_code", "wp_code"});
            checkWpParams.addAll(BsUtils.addColumnCodePrefixA(params, new String[]{"mo_code"}));
            DataTable cltDtTable = params.getObject("clt_dt_table", DataTable.class);
            String mtrlCode = "";
            Iterator rowIterator = cltDtTable.getRows().iterator();

            // Picks the material to narrow the location check. lpn_mtrl_code counts only if the
            // table has an lpn column, and mtrl_code only if it has an mtrl_code column. Rows are
            // visited in clt_ord order and a later match overwrites an earlier one. Example: with
            // columns [lpn, mtrl_code, wp_code] and both values set, the mtrl_code value wins.
            // With neither set the query is not filtered by material.
            while(rowIterator.hasNext()) {
                DataRowImpl cltRow = (DataRowImpl)rowIterator.next();
                if ("lpn".equals(cltRow.getString("clt_column_code")) && params.existsAndNotEmpty("lpn_mtrl_code")) {
                    mtrlCode = params.getString("lpn_mtrl_code");
                }

                if ("mtrl_code".equals(cltRow.getString("clt_column_code")) && params.existsAndNotEmpty("mtrl_code")) {
                    mtrlCode = params.getString("mtrl_code");
                }
            }

            checkWpParams.setString("amtrl_code", mtrlCode);
            this.checkWpForMesMo(checkWpParams);
        }

    }

    /**
     * Loads the material-location rows for an order and work position. It requires aorg_code,
     * amo_code and awp_code, and also filters by amtrl_code when one is given. No rows is an error
     * whose message depends on whether a material was given. The returned sku_code, dosage,
     * main_code and is_main columns are read by checkSomeCltColumnCode.
     */
    private DataTable checkWpForMesMo(DataRow checkWpParams) {
        this.checkHelper.checkParams(checkWpParams, new String[]{"aorg_code", "amo_code", "awp_code"}, 3L);
        DataRow moParams = BsUtils.removeColumnCodePrefixA(checkWpParams, new String[]{"org_code", "mo_code"});
        String mtrlCode = this.getStringOrDefaultBlank(checkWpParams, "amtrl_code");
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", moParams, 1L);
        // Location rows are only accepted if created between the order's creation time and one day
        // after the current server time. The bounds are written into the caller's row.
        checkWpParams.setDate("before_date", bsMoRow.getDate("created_date"));
        checkWpParams.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        StringBuilder query = new StringBuilder();
        query.append("select sku_code,dosage,main_code,is_main  \n");
        query.append("from bs_mo_mtrlloc \n");
        query.append("where org_code=:aorg_code and mo_code=:amo_code and wp_code=:awp_code \n");
        if (StringUtils.isNotBlank(mtrlCode)) {
            query.append("and mtrl_code=:amtrl_code\n");
        }

        query.append("and created_date between :before_date and :after_date\n");
        DataTable locDataTable = this.masterDaoHelper.select(query.toString(), checkWpParams);
        if (locDataTable.isEmpty()) {
            if (StringUtils.isBlank(mtrlCode)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0176", checkWpParams.getString("amo_code"), checkWpParams.getString("awp_code")));
            }

            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0175", checkWpParams.getString("amo_code"), checkWpParams.getString("awp_code"), checkWpParams.getString("amtrl_code")));
        } else {
            return locDataTable;
        }
    }

    /**
     * When an lpn is scanned after a work position has already been collected and the order has
     * include_pos equal to 1, the lpn's material must have a location row for that position. The
     * current lpn is not yet in scan_value_list, so only earlier scans are searched. The check is
     * skipped if either the earlier wp_code or lpn_mtrl_code is missing.
     */
    private void checkWpCodeForLpn(DataRow params) {
        if (this.isIncludePosNeed(params)) {
            DataRow wpCodeRow = this.getCltColumnCodeValue(params, "wp_code");
            if (wpCodeRow.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("lpn_mtrl_code")) {
                BsUtils.copyNotBlankValue(params, wpCodeRow, new String[]{"org_code", "mo_code"});
                wpCodeRow.setString("mtrl_code", params.getString("lpn_mtrl_code"));
                // lpn is added only so the error message can name the scanned pallet; the query
                // does not use it.
                wpCodeRow.setString("lpn", params.getString("lpn"));
                String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code and wp_code=:wp_code";
                if (!this.masterDaoHelper.hasData(sql, wpCodeRow)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0200", wpCodeRow.getString("mo_code"), wpCodeRow.getString("wp_code"), wpCodeRow.getString("lpn"), wpCodeRow.getString("mtrl_code")));
                }
            }
        }

    }

    /**
     * Looks up an earlier scan by walking the two parallel lists and returning the first matching
     * column code with its value. Example: codes [wp_code, lpn] and values ["WP1", "L9"] give
     * {wp_code: "WP1"} for wp_code. If there is no match, or the value list is shorter than the
     * index, an empty row is returned.
     */
    private DataRow getCltColumnCodeValue(DataRow params, String columnCode) {
        DataRow result = DataRowImpl.create();
        if (params.notExists("scan_value_list")) {
            return result;
        } else {
            List<Object> scanValueList = this.getScanValueList(params);
            List<String> scanCltColumnCodeList = this.getScanCltColumnCodeList(params);

            for(int i = 0; i < scanCltColumnCodeList.size(); ++i) {
                if (scanCltColumnCodeList.get(i).equals(columnCode) && scanValueList.size() > i) {
                    return result.setObject(columnCode, scanValueList.get(i));
                }
            }

            return result;
        }
    }

    /**
     * Validates the production line only when pl_code is given: it must exist for the organisation
     * with a phase_type other than 3 or 2.
     */
    private void checkPlCode(DataRow params) {
        if (params.existsAndNotEmpty("pl_code")) {
            DataRow plCheckParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, plCheckParams, new String[]{"org_code", "pl_code"});
            plCheckParams.setString("model_code", "bs_pl");
            plCheckParams.setObject("_stat_values_not_phase_type", Arrays.asList(3, 2));
            plCheckParams.setLong("check_type", 4169L);
            this.checkHelper.checkData(plCheckParams);
        }

    }

    /**
     * Appends the current scan to the parallel lists, keeping one value per column code at the
     * same index. A Date is stored as epoch milliseconds, and checkAllStepScanValue turns it back
     * into a Date for date columns. When a list is missing, the getters return a new list, so both
     * lists are written back to params.
     */
    private void setAttrInParams(DataRow params) {
        List<Object> scanValueList = this.getScanValueList(params);
        List<String> scanCltColumnCodeList = this.getScanCltColumnCodeList(params);
        if (params.getObject("scan_value") instanceof Date) {
            scanValueList.add(params.getDate("scan_value").getTime());
        } else {
            scanValueList.add(params.getObject("scan_value"));
        }

        scanCltColumnCodeList.add(params.getString("scan_clt_column_code"));
        this.setScanValueList(params, scanValueList);
        this.setScanCltColumnCodeList(params, scanCltColumnCodeList);
    }

    /**
     * Checks a scanned value against the column's model definition. The column must be defined.
     * Date values given as Long or Date are stored as a Date in params.scan_value. The value must
     * not exceed the column size, and numeric values must fit the column's decimal places and lie
     * between 0 and DbConstants.QTY_MAX_VALUE.
     */
    private void checkCltColumnCodeValueStdAttr(DataRow params, DataRow curCltDtRow) {
        String columnCode = params.getString("scan_clt_column_code");
        ModelColumnDto columnDto = this.modelCacheHelper.getColumn(columnCode);
        DataRow checkRow = DataRowImpl.create();
        checkRow.setString("org_code", params.getString("org_code"));
        checkRow.setString("column_code", columnCode);
        // For lpn, the decoded lpn that checkLpn put in params is measured, not the raw QR text.
        if ("lpn".equals(columnCode)) {
            checkRow.setObject(columnCode, params.getObject("lpn"));
        } else {
            checkRow.setObject(columnCode, params.getObject("scan_value"));
        }

        if (columnDto == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(checkRow, new String[]{"column_code"}));
        } else {
            String desc = columnDto.getColumnType().getDesc();
            if (ColumnType.DATE.getDesc().equals(desc)) {
                if (checkRow.getObject(columnCode) instanceof Long) {
                    params.setDate("scan_value", new Date(checkRow.getLong(columnCode)));
                }

                if (checkRow.getObject(columnCode) instanceof Date) {
                    params.setDate("scan_value", checkRow.getDate(columnCode));
                }
            }

            this.checkHelper.checkMaxSize(checkRow, columnCode, columnDto.getColumnSize());
            if (ColumnType.NUMERIC.getDesc().equals(desc)) {
                BigDecimal decimalValue = checkRow.getNumeric(columnCode);
                // The fractional part is the value minus its integer part. Example: 12.3450 with
                // precision 2 gives 0.3450, stripped to "0.345" with length 5, which is more than
                // 2 + 2, so the check fails. 12.30 gives "0.3" with length 3 and passes. A whole
                // number gives "0" and always passes.
                BigDecimal lValue = decimalValue.setScale(0, RoundingMode.DOWN);
                int compDecimal = columnDto.getColumnPrecision();
                BigDecimal pValue = NumberUtils.subtract(decimalValue, lValue);
                // the fraction part is written as "0.xxx", so its digits are the length minus two
                if (pValue.stripTrailingZeros().toPlainString().length() > compDecimal + 2) {
                    throw new SystemException(this.messageHelper.getAsFormat("common.column.value.decimal.overflow", this.messageHelper.getColumn(columnCode) + this.messageHelper.get("common.colon") + decimalValue.stripTrailingZeros().toPlainString(), compDecimal));
                }

                // Numbers must lie in the range 0 to DbConstants.QTY_MAX_VALUE.
                this.checkHelper.checkNumberDataRow(checkRow, columnCode, 65537L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE);
            }

        }
    }

    /**
     * Ends collection for one column. The column named by scan_clt_column_code must appear at
     * least once in scan_clt_column_code_list, otherwise an error naming the column is raised.
     * Then the hook refreshes selector_condition.
     */
    public void checkStepCollectEnd(DataRow params) {
        this.checkWmsEnable(params);
        String cltColumnCode = params.getString("scan_clt_column_code");
        List<String> scanCltColumnCodeList = this.getScanCltColumnCodeList(params);
        boolean hasCollect = scanCltColumnCodeList.stream().anyMatch((row) -> {
            return row.equals(cltColumnCode);
        });
        if (!hasCollect) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0195", this.messageHelper.getColumn(cltColumnCode)));
        } else {
            this.excuteCommonMesCheckForSimpleLoadApiAndSetSelectorCondition(params);
        }
    }

    /**
     * Runs the simple-load hook with the detail table and the whole params row, then rebuilds
     * selector_condition from its result. There is no current detail row here, so null is passed.
     */
    private void excuteCommonMesCheckForSimpleLoadApiAndSetSelectorCondition(DataRow params) {
        this.checkHelper.checkCustomInterfaceCall(() -> {
            DataRow apiParams = DataRowImpl.create();
            apiParams.setObject("ds_collect", params.getObject("clt_dt_table"));
            apiParams.setObject("pda_params", params);
            DataRow curResultRow = this.mesServiceIntercept.mesCheckForSimpleLoadApi(apiParams);
            this.setSelectorCondition(params, curResultRow, null);
        });
    }

    /**
     * Checks a scanned lpn or lpn QR code. The order and line are checked again and the code is
     * decoded. If a material is known, it must be valid for the order. The hook also gets the
     * decoded QR data. The decoded lpn, its material, the QR data and any stock row are then
     * recorded as the column's return value, which checkSomeCltColumnCode reads when saving.
     */
    private void checkLpn(DataRow params, DataRowImpl curCltDtRow) {
        this.getAndCheckBsMo(params);
        this.checkPlCode(params);
        // apiParams is created before decoding because analysisAndCheckLpnQrcode writes the found
        // stock row into it under ds_stock.
        DataRow apiParams = DataRowImpl.create();
        DataRow resultRow = DataRowImpl.create();
        DataRow qrJson = this.analysisAndCheckLpnQrcode(params, apiParams);
        if (qrJson.existsAndNotEmpty("mtrl_code")) {
            DataRow cmmmParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "mo_code"});
            cmmmParams.addAll(BsUtils.addColumnCodePrefixA(qrJson, new String[]{"mtrl_code"}));
            // new_lpn is set only when the decoded lpn differs from the scanned text, so
            // checkMtrlForMesMo can choose the error messages that name the decoded lpn.
            if (!qrJson.getString("lpn").equals(params.getString("scan_value"))) {
                cmmmParams.setString("new_lpn", qrJson.getString("lpn"));
            }

            this.checkMtrlForMesMo(cmmmParams);
        }

        this.checkHelper.checkCustomInterfaceCall(() -> {
            apiParams.setObject("ds_collect", params.getObject("clt_dt_table"));
            apiParams.setObject("pda_params", params);
            apiParams.setObject("qr_json", qrJson);
            DataRow curResultRow = this.mesServiceIntercept.mesCheckForSimpleLoadApi(apiParams);
            this.setSelectorCondition(params, curResultRow, curCltDtRow);
            resultRow.addAll(curResultRow);
        });
        // These keys are read next by checkWpCodeForLpn and checkCltColumnCodeValueStdAttr, and
        // later by checkSomeCltColumnCode. A blank string is stored when the decoded data has no
        // value.
        params.setString("lpn", this.getStringOrDefaultBlank(qrJson, "lpn"));
        params.setString("lpn_mtrl_code", this.getStringOrDefaultBlank(qrJson, "mtrl_code"));
        DataRow rtValueRow = DataRowImpl.create();
        // Only non-blank values are copied, so ds_stock is missing from the return value when no
        // stock row was found. checkSomeCltColumnCode treats that as a pallet that needs a new
        // stock row.
        BsUtils.copyNotBlankValue(apiParams, rtValueRow, new String[]{"qr_json", "ds_stock"});
        if (rtValueRow.notExistsOrIsEmpty(params.getString("scan_clt_column_code"))) {
            rtValueRow.setObject(params.getString("scan_clt_column_code"), params.getObject("scan_value"));
        }

        // Hook output is added last, so its keys override qr_json, ds_stock and the scanned value.
        rtValueRow.addAll(resultRow);
        this.setMesSaveValueForRtValue(params, params.getString("scan_clt_column_code"), rtValueRow);
        this.addMesSaveValueForScanValue(params, params.getString("scan_clt_column_code"), params.getString("scan_value"));
    }

    /**
     * Confirms a material belongs to an order and returns one row with tn_qty and dosage. The
     * material and order must exist. bs_mn_mtrl must hold a non-zero tn_qty for the pair within
     * the order's date window. When the order has include_pos equal to 1, a bs_mo_mtrlloc row for
     * the material is also required. Each failure has two message forms; the one naming new_lpn is
     * used when new_lpn is set.
     */
    public DataRow checkMtrlForMesMo(DataRow checkParams) {
        this.checkHelper.checkParams(checkParams, new String[]{"aorg_code", "amo_code", "amtrl_code"}, 3L);
        String newLpn = this.getStringOrDefaultBlank(checkParams, "new_lpn");
        DataRow mtrlParams = BsUtils.removeColumnCodePrefixA(checkParams, new String[]{"org_code", "mo_code", "mtrl_code"});
        this.checkHelper.checkData("bs_mtrl", mtrlParams, 9L);
        String mtrlCode = this.getStringOrDefaultBlank(mtrlParams, "mtrl_code");
        String moCode = this.getStringOrDefaultBlank(mtrlParams, "mo_code");
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", mtrlParams, 1L);
        String phaseCode = bsMoRow.getString("phase_code");
        mtrlParams.setString("phase_code", phaseCode);
        mtrlParams.setDate("before_date", bsMoRow.getDate("created_date"));
        mtrlParams.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        // A phase-level parameter read through bsPhasePrmService chooses the source column: 0
        // reads tn_qty, any other value reads tn_qty_s. Both are returned under the alias tn_qty.
        int bsp0001 = this.bsPhasePrmService.getInt(mtrlParams.getString("org_code"), mtrlParams.getString("phase_code"), "bsp0001", true);
        StringBuilder query = new StringBuilder();
        if (bsp0001 == 0) {
            query.append("select max(tn_qty) tn_qty,max(dosage) dosage \n");
        } else {
            query.append("select max(tn_qty_s) tn_qty,max(dosage) dosage \n");
        }

        query.append("from bs_mn_mtrl \n");
        query.append("where org_code=:org_code and mn_code=:mo_code and mtrl_code=:mtrl_code \n");
        query.append("and created_date between :before_date and :after_date\n");
        // An aggregate without GROUP BY returns one row even when nothing matches, with null
        // values. A null tn_qty below therefore means the material is not on the order at all.
        DataRow dsMnRow = this.masterDaoHelper.selectOne(query.toString(), mtrlParams);
        if (dsMnRow != null && dsMnRow.getObject("tn_qty") != null) {
            // A matching row whose quantity is exactly zero is rejected separately from a missing
            // one.
            if (NumberUtils.equal(dsMnRow.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                if (StringUtils.isBlank(newLpn)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0171", mtrlCode, moCode));
                } else {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0172", newLpn, mtrlCode, moCode));
                }
            } else {
                // Here include_pos is read from the order row itself, not from params.
                if (this.isIncludePosNeed(bsMoRow)) {
                    String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code";
                    if (!this.masterDaoHelper.hasData(sql, mtrlParams)) {
                        if (StringUtils.isBlank(newLpn)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0173", mtrlCode, moCode));
                        }

                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0174", newLpn, mtrlCode, moCode));
                    }
                }

                return dsMnRow;
            }
        } else if (StringUtils.isBlank(newLpn)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0198", mtrlCode, moCode));
        } else {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0199", newLpn, mtrlCode, moCode));
        }
    }

    /**
     * True only when include_pos equals 1. It accepts either an order row or params, since
     * checkStepSelectMoCode copies include_pos into params.
     */
    private boolean isIncludePosNeed(DataRow bsMoRow) {
        return bsMoRow.getInt("include_pos") == 1;
    }

    /**
     * Decodes a scanned lpn QR code and matches it to stock. The decoding rule comes from the
     * order customer's lpn_barcode_ana_code when it is set, otherwise from an organisation
     * parameter. Data without an lpn key falls back to the raw text, which must fit the lpn column
     * size. A qty value must be numeric. The stock row found, if any, sets lpn_id and the material
     * code.
     */
    private DataRow analysisAndCheckLpnQrcode(DataRow params, DataRow apiParams) {
        String lpnQrcode = params.getString("scan_value");
        DataRow analyParams = DataRowImpl.create();
        analyParams.setString("lpn_qrcode", lpnQrcode);
        String qrcodeCode = "";
        if (params.existsAndNotEmpty("mo_cust_code")) {
            String sql = "select lpn_barcode_ana_code from bs_cust where cust_code=:mo_cust_code";
            DataRow oneRow = this.masterDaoHelper.selectOne(sql, params);
            if (oneRow != null) {
                qrcodeCode = oneRow.getString("lpn_barcode_ana_code");
            }
        }

        // A blank customer rule, a customer row that is missing, or an order without a customer
        // all fall back to the organisation-level parameter.
        if (StringUtils.isBlank(qrcodeCode)) {
            String orgCode = params.getString("org_code");
            qrcodeCode = this.bsOrgPrmService.getString(orgCode, "bsp021", true);
        }

        analyParams.setString("qrcode_code", qrcodeCode);
        DataRow qrJson = this.bsIdQrcodeService.analysisLpnQrcodeDataForThird(analyParams);
        if (qrJson.notExists("lpn")) {
            // Raw text longer than BsColumnDescDef.LPN.getSize() cannot be stored as an lpn, so it
            // is rejected before it is used as one.
            if (lpnQrcode.length() > BsColumnDescDef.LPN.getSize()) {
                throw new SystemException(this.messageHelper.getAsFormat("mes.msg.0196", lpnQrcode, qrcodeCode, BsColumnDescDef.LPN.getSize()));
            }

            qrJson.setString("lpn", lpnQrcode);
        }

        if (qrJson.existsAndNotEmpty("qty") && !this.isNumeric(qrJson.getString("qty"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0575", this.messageHelper.get("common.ui.pda.lpnqrcode"), lpnQrcode, qrcodeCode, this.messageHelper.getColumn("qty")));
        } else {
            String newLpn = qrJson.getString("lpn");
            if (StringUtils.isBlank(newLpn)) {
                throw new SystemException(this.messageHelper.getAsFormat("mes.msg.0197", lpnQrcode, qrcodeCode));
            } else {
                // Stock is looked up only among rows with lpn_type 1 and lpn_lock_type other than
                // 4; rows outside those values are treated as no stock.
                String sql = "select * from bs_lpn_stock where lpn=:lpn and lpn_lock_type<>4 and lpn_type=1";
                DataRow dsStockRow = this.masterDaoHelper.selectOne(sql, qrJson);
                // lpn_id becomes blank when no stock row is found, and final_lpn always holds the
                // decoded lpn.
                params.setString("lpn_id", this.getStringOrDefaultBlank(dsStockRow, "lpn_id"));
                params.setString("final_lpn", newLpn);
                String mtrlCode = this.getStringOrDefaultBlank(dsStockRow, "mtrl_code");
                // Without stock, the QR material is used if present; otherwise the decoded data is
                // returned as it is and ds_stock is never set.
                if (dsStockRow == null) {
                    if (qrJson.notExistsOrIsEmpty("mtrl_code")) {
                        return qrJson;
                    }

                    mtrlCode = qrJson.getString("mtrl_code");
                }

                // When stock exists, its material overwrites any material in the QR data.
                qrJson.setString("mtrl_code", mtrlCode);
                apiParams.setObject("ds_stock", dsStockRow);
                return qrJson;
            }
        }
    }

    /**
     * Uses an order row cached in params under bs_mo_row when present; otherwise it loads the
     * order through checkData with the whole params row as filter.
     */
    private DataRow getBsMoRow(DataRow params) {
        if (params.exists("bs_mo_row")) {
            return params.getObject("bs_mo_row", DataRow.class);
        } else {
            DataRow moRow = this.checkHelper.checkData("bs_mo", params, 1L);
            return moRow;
        }
    }

    /**
     * Validates everything before saving. It replays all recorded scans on a separate row with
     * is_save_mes_save_value set, runs the before-save hook, and derives before_save_params, which
     * it copies into params for saveLoadMtrl. The hook's output is returned so the caller can pass
     * it to saveLoadMtrl as befApiParams.
     */
    public DataRow checkBeforeSave(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        this.checkAllStepScanValue(params, checkParams);
        DataRow befApiParams = DataRowImpl.create();
        this.checkHelper.checkCustomInterfaceCall(() -> {
            DataRow apiParams = DataRowImpl.create();
            apiParams.setObject("ds_collect", params.getObject("clt_dt_table"));
            apiParams.setObject("pda_params", params);
            DataRow curBefApiParams = this.mesServiceIntercept.mesBeforeSaveForSimpleLoadApi(apiParams);
            befApiParams.addAll(curBefApiParams);
        });
        // checkParams, not params, is checked here, because the replay left mes_save_value,
        // mtrl_code, lpn_mtrl_code and include_pos on that row.
        this.checkSomeCltColumnCode(checkParams);
        params.setObject("before_save_params", checkParams.getObject("before_save_params"));
        return befApiParams;
    }

    /**
     * Runs the whole step sequence again on checkParams, so the saved values come from fresh
     * checks rather than from what the client sent back. checkStepSelectMoCode reloads order
     * fields from the database, and each recorded scan then goes through checkStepNextBase in its
     * original order.
     */
    private void checkAllStepScanValue(DataRow params, DataRow checkParams) {
        checkParams.setString("is_save_mes_save_value", "y");
        checkParams.setString("pl_code", "");
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "pl_code", "mo_code", "clt_code", "clt_dt_table"});
        this.checkStepSelectMoCode(checkParams);
        List<Object> newScanValueList = new ArrayList();
        List<Object> scanValueList = this.getScanValueList(params);
        List<String> scanCltColumnCodeList = this.getScanCltColumnCodeList(params);

        // The two lists are walked by index and must have the same length; scanValueList.get(i)
        // throws if the value list is shorter.
        for(int i = 0; i < scanCltColumnCodeList.size(); ++i) {
            String curColumnCode = scanCltColumnCodeList.get(i);
            Object scanValue = scanValueList.get(i);
            checkParams.setObject("scan_clt_column_code", curColumnCode);
            checkParams.setObject("scan_value", scanValue);
            ModelColumnDto columnDto = this.modelCacheHelper.getColumn(curColumnCode);
            String desc = columnDto.getColumnType().getDesc();
            // Reverses setAttrInParams: a date column stored as epoch milliseconds becomes a Date
            // again before it is checked.
            if (ColumnType.DATE.getDesc().equals(desc) && scanValue instanceof Long) {
                checkParams.setDate("scan_value", new Date((Long)scanValue));
            }

            // The value is recorded after the date conversion, so params.scan_value_list is
            // replaced by the list of converted values once the loop ends.
            newScanValueList.add(checkParams.getObject("scan_value"));
            this.checkStepNextBase(checkParams);
            // Rebuilding the lists on checkParams one scan at a time means getCltColumnCodeValue
            // sees only earlier scans during each check, as it did in the live flow.
            this.setAttrInParams(checkParams);
        }

        this.setScanValueList(params, newScanValueList);
        // lpn_id is copied back only when the replay found stock; otherwise any lpn_id left in
        // params is removed.
        if (checkParams.existsAndNotEmpty("lpn_id")) {
            BsUtils.copyNotBlankValue(checkParams, params, new String[]{"lpn_id"});
        } else {
            params.remove("lpn_id");
        }

    }

    /**
     * Returns a new empty list when the key is missing, without storing it. When the key exists,
     * the stored list is returned, so adding to it changes params directly.
     */
    public List<String> getScanCltColumnCodeList(DataRow params) {
        if (params.notExists("scan_clt_column_code_list")) {
            return new ArrayList();
        } else {
            List<String> scanCltColumnCodeList = params.getObject("scan_clt_column_code_list", List.class);
            return scanCltColumnCodeList;
        }
    }

    /**
     * Same contract as getScanCltColumnCodeList: a new unstored list when the key is missing, the
     * live stored list otherwise.
     */
    public List<Object> getScanValueList(DataRow params) {
        if (params.notExists("scan_value_list")) {
            return new ArrayList();
        } else {
            List<Object> scanValueList = params.getObject("scan_value_list", List.class);
            return scanValueList;
        }
    }

    public void setScanCltColumnCodeList(DataRow params, List<String> list) {
        params.setObject("scan_clt_column_code_list", list);
    }

    public void setScanValueList(DataRow params, List<Object> list) {
        params.setObject("scan_value_list", list);
    }

    /**
     * Creates the case-sensitive mes_save_value row on first use. Its layout is column code, then
     * a row holding rt_value (the last recorded return value) and scan_value (every scanned value
     * in order).
     */
    private DataRow getMesSaveValue(DataRow params) {
        if (params.notExists("mes_save_value")) {
            params.setObject("mes_save_value", CaseSensitiveDataRowImpl.create());
        }

        return params.getObject("mes_save_value", DataRow.class);
    }

    /**
     * Returns a new empty row, not stored, when the column has no recorded rt_value, so callers
     * can test isEmpty without checking for null.
     */
    private DataRow getMesSaveValueForRtValue(DataRow params, String cltColumnCode) {
        DataRow mesSaveValueRow = this.getMesSaveValue(params);
        if (mesSaveValueRow.exists(cltColumnCode)) {
            DataRow mesSaveValueForCltColumnCodeRow = mesSaveValueRow.getObject(cltColumnCode, DataRow.class);
            if (mesSaveValueForCltColumnCodeRow.exists("rt_value")) {
                return mesSaveValueForCltColumnCodeRow.getObject("rt_value", DataRow.class);
            }
        }

        return DataRowImpl.create();
    }

    /**
     * Returns the value recorded for a column under its own key, or null.
     * setMesSaveValueForRtValue replaces rt_value on each scan, so this is the last scan: wp_code
     * scanned as "WP1" and then "WP2" gives "WP2".
     */
    private Object getMesSaveValueForRtValueDefault(DataRow params, String cltColumnCode) {
        DataRow rtValueRow = this.getMesSaveValueForRtValue(params, cltColumnCode);
        if (rtValueRow.exists(cltColumnCode)) {
            return rtValueRow.getObject(cltColumnCode);
        }

        return null;
    }

    /**
     * Writes only during the replay, when the flag is "y". It replaces the column's rt_value
     * rather than merging into it.
     */
    private void setMesSaveValueForRtValue(DataRow params, String cltColumnCode, DataRow rtValueRow) {
        if (params.existsAndNotEmpty("is_save_mes_save_value") && "y".equals(params.getString("is_save_mes_save_value"))) {
            DataRow mesSaveValueRow = this.getMesSaveValue(params);
            if (mesSaveValueRow.notExists(cltColumnCode)) {
                mesSaveValueRow.setObject(cltColumnCode, CaseSensitiveDataRowImpl.create());
            }

            DataRow mesSaveValueForCltColumnCodeRow = mesSaveValueRow.getObject(cltColumnCode, DataRow.class);
            mesSaveValueForCltColumnCodeRow.setObject("rt_value", rtValueRow);
        }
    }

    /**
     * Appends every scanned value for the column, so repeated scans of one column are all kept in
     * scan order.
     */
    private void addMesSaveValueForScanValue(DataRow params, String cltColumnCode, Object scanValue) {
        if (params.existsAndNotEmpty("is_save_mes_save_value") && "y".equals(params.getString("is_save_mes_save_value"))) {
            DataRow mesSaveValueRow = this.getMesSaveValue(params);
            if (mesSaveValueRow.notExists(cltColumnCode)) {
                mesSaveValueRow.setObject(cltColumnCode, CaseSensitiveDataRowImpl.create());
            }

            DataRow mesSaveValueForCltColumnCodeRow = mesSaveValueRow.getObject(cltColumnCode, DataRow.class);
            List scanValueList;
            if (mesSaveValueForCltColumnCodeRow.exists("scan_value")) {
                scanValueList = mesSaveValueForCltColumnCodeRow.getObject("scan_value", List.class);
                scanValueList.add(scanValue);
            } else {
                scanValueList = new ArrayList();
                scanValueList.add(scanValue);
                mesSaveValueForCltColumnCodeRow.setObject("scan_value", scanValueList);
            }
        }

    }

    private Object getMesSaveValueForScanValueLastOne(DataRow params, String cltColumnCode) {
        return this.getMesSaveValueForRtValueDefault(params, cltColumnCode);
    }

    /**
     * Builds the save plan from the replayed values. The detail table is walked in clt_ord order.
     * Last scanned values go into acltDataMap, and any column that also exists on bs_lpn_stock or
     * bs_lpn_stock_mas goes into tmpStock or tmpStockMas. The lpn, storage location, rma, work
     * unit, work position and material columns get special handling. The result is then checked
     * for material, position, unit, sku, location and duplicate loading before before_save_params
     * is filled.
     */
    private DataRow checkSomeCltColumnCode(DataRow params) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow beforeSaveParams = DataRowImpl.create();
        DataRow oldTmpStock = DataRowImpl.create();
        // beforeSaveParams is stored in params first and filled in place, so the values set at the
        // end are visible to checkBeforeSave through params.
        params.setObject("before_save_params", beforeSaveParams);
        DataTable cltDtTable = params.getObject("clt_dt_table", DataTable.class);
        DataRow drLpn = DataRowImpl.create();
        DataRow drMtrl = DataRowImpl.create();
        DataRow drWp = DataRowImpl.create();
        DataRow drWu = DataRowImpl.create();
        DataRow tmpStock = DataRowImpl.create();
        DataRow tmpStockMas = DataRowImpl.create();
        String awpCode = "";
        String awuCode = "";
        String amainCode = "";
        String armaCode = "";
        // "y" means the pallet has no usable stock row, so saveLoadMtrl must insert one. It stays
        // "n" only when the lpn step recorded a ds_stock row.
        String needAddStock = "n";
        BigDecimal adosage = BigDecimal.ONE;
        DataRow acltDataMap = CaseSensitiveDataRowImpl.create();
        // Both maps have one key per model column with the value "y", and are used as sets when
        // choosing which collected columns go to each table.
        DataRow bsLpnStockColumnMap = this.getTableColumnMap("bs_lpn_stock");
        DataRow bsLpnStockMasColumnMap = this.getTableColumnMap("bs_lpn_stock_mas");
        // This is the return value recorded by checkLpn during the replay: qr_json, ds_stock when
        // stock was found, and any hook keys.
        DataRow lpnJsValueRow = this.getMesSaveValueForRtValue(params, "lpn");
        Iterator rowIterator = cltDtTable.getRows().iterator();

        while(rowIterator.hasNext()) {
            DataRowImpl cltRow = (DataRowImpl)rowIterator.next();
            String columnCode = cltRow.getString("clt_column_code");
            // Every detail column gets an entry, even when its value is null, so the JSON saved
            // later by addBsCltData lists all columns.
            acltDataMap.setObject(columnCode, this.getMesSaveValueForRtValueDefault(params, columnCode));
            if (bsLpnStockColumnMap.exists(columnCode)) {
                BsUtils.copyNotBlankValue(acltDataMap, tmpStock, new String[]{columnCode});
            }

            if (bsLpnStockMasColumnMap.exists(columnCode)) {
                BsUtils.copyNotBlankValue(acltDataMap, tmpStockMas, new String[]{columnCode});
            }

            DataRow qrJson;
            switch (columnCode) {
                case "lpn":
                    drLpn.clear();
                    drLpn.addAll(cltRow);
                    // If the lpn step recorded no return value, there is no stock to reuse and a
                    // new stock row is planned.
                    if (drLpn.isEmpty() || lpnJsValueRow.isEmpty()) {
                        needAddStock = "y";
                        break;
                    }

                    // params here is checkParams, so this stores the decoded lpn set by checkLpn
                    // instead of the raw scanned text.
                    acltDataMap.setString(columnCode, this.getStringOrDefaultBlank(params, columnCode));
                    // With no stock row, the new stock is seeded from QR fields that match model
                    // columns. The QR qty is used when lpn_qty was not collected. Example: QR
                    // {lpn: "L1", qty: "50"} with no lpn_qty column gives tmpStock.lpn_qty 50. new
                    // BigDecimal cannot fail here because analysisAndCheckLpnQrcode already
                    // rejected a non-numeric qty.
                    if (lpnJsValueRow.notExistsOrIsEmpty("ds_stock")) {
                        needAddStock = "y";
                        if (lpnJsValueRow.existsAndNotEmpty("qr_json")) {
                            qrJson = lpnJsValueRow.getObject("qr_json", DataRow.class);
                            this.copyNotBlankForTableColumn(qrJson, tmpStock, "bs_lpn_stock");
                            this.copyNotBlankForTableColumn(qrJson, tmpStockMas, "bs_lpn_stock_mas");
                            if (acltDataMap.notExistsOrIsEmpty("lpn_qty") && qrJson.existsAndNotEmpty("qty")) {
                                tmpStock.setNumeric("lpn_qty", new BigDecimal(qrJson.getString("qty")));
                            }
                        }
                        break;
                    }

                    // Existing stock is copied into tmpStock. A zero or negative lpn_qty is
                    // replaced by a positive init_lqty: lpn_qty 0 and init_lqty 100 give 100.
                    // oldTmpStock keeps the row as read, for the comparison in
                    // updateBsLpnStockDtoForSku.
                    DataRow dsStock = lpnJsValueRow.getObject("ds_stock", DataRow.class);
                    this.copyNotBlankForTableColumn(dsStock, tmpStock, "bs_lpn_stock");
                    if (dsStock.existsAndNotEmpty("lpn_qty") && NumberUtils.lessEqual(dsStock.getNumeric("lpn_qty"), BigDecimal.ZERO) && dsStock.existsAndNotEmpty("init_lqty") && NumberUtils.greater(dsStock.getNumeric("init_lqty"), BigDecimal.ZERO)) {
                        tmpStock.setNumeric("lpn_qty", dsStock.getNumeric("init_lqty"));
                    }

                    oldTmpStock.addAll(dsStock);
                    break;
                case "out_storeloc_code":
                    tmpStock.setString(columnCode, acltDataMap.getString(columnCode));
                    break;
                case "rma_code":
                    armaCode = acltDataMap.getString(columnCode);
                    break;
                case "wu_code":
                    drWu.clear();
                    drWu.addAll(cltRow);
                    break;
                case "wp_code":
                    drWp.clear();
                    drWp.addAll(cltRow);
                    break;
                case "mtrl_code":
                    drMtrl.clear();
                    drMtrl.addAll(cltRow);
            }
        }

        // Repeats the lpn test after the loop so that a table with no lpn column, where the switch
        // never reaches that case, also plans a new stock row.
        if (drLpn.isEmpty() || lpnJsValueRow.isEmpty()) {
            needAddStock = "y";
        }

        // A material must come from an mtrl_code scan or from the lpn. When both exist they must
        // be equal: scanning M1 against a pallet of M2 raises an error.
        boolean isMtrlNull = params.notExistsOrIsEmpty("mtrl_code") && params.notExistsOrIsEmpty("lpn_mtrl_code");
        if (isMtrlNull) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", this.messageHelper.getColumn("mtrl_code")));
        } else if (params.existsAndNotEmpty("mtrl_code") && params.existsAndNotEmpty("lpn_mtrl_code") && !StringUtils.equals(params.getString("mtrl_code"), params.getString("lpn_mtrl_code"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0177", params.getString("mtrl_code"), params.getString("lpn"), params.getString("lpn_mtrl_code")));
        } else {
            // Without an lpn material, the scanned material is used, so tmpStock always has
            // mtrl_code from here on.
            if (tmpStock.notExistsOrIsEmpty("mtrl_code")) {
                tmpStock.setString("mtrl_code", this.getStringOrDefaultBlank(params, "mtrl_code"));
            }

            String mtrlCode = tmpStock.getString("mtrl_code");
            // An order with include_pos equal to 1 needs a wp_code column in the definition.
            // Otherwise awpCode stays blank unless a position was scanned.
            if (drWp.isEmpty()) {
                if (1 == params.getInt("include_pos")) {
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", this.messageHelper.getColumn("wp_code")));
                }
            } else {
                Object lastWpCode = this.getMesSaveValueForRtValueDefault(params, "wp_code");
                if (lastWpCode != null) {
                    awpCode = lastWpCode.toString();
                }
            }

            DataRow queryParams = DataRowImpl.create();
            queryParams.setString("org_code", orgCode);
            queryParams.setString("mo_code", moCode);
            queryParams.setString("wp_code", awpCode);
            DataRow dsProgWpRow;
            // With a scanned work unit, the newest progress row for the order, position and unit
            // is read, ordered by seq descending. If there is none, the position and unit must be
            // paired in bs_wp_wu. If it is cancelled, loading is refused.
            if (!drWu.isEmpty()) {
                Object lastWuCode = this.getMesSaveValueForRtValueDefault(params, "wu_code");
                if (lastWuCode != null) {
                    awuCode = lastWuCode.toString();
                }

                if (StringUtils.isNotBlank(awuCode)) {
                    queryParams.setString("wu_code", awuCode);
                    StringBuilder query = new StringBuilder();
                    query.append("select a.wp_stat,a.is_cancel\n");
                    query.append("from bs_mo_prog_wp a\n");
                    query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n");
                    query.append("where b.org_code=:org_code\n");
                    query.append("and b.mo_code=:mo_code\n");
                    query.append("and b.wp_code=:wp_code\n");
                    query.append("and a.wu_code=:wu_code\n");
                    query.append("order by a.seq desc\n");
                    dsProgWpRow = this.masterDaoHelper.selectOne(query.toString(), queryParams);
                    if (dsProgWpRow == null) {
                        this.checkHelper.checkData("bs_wp_wu", queryParams, 1L);
                    } else if ("y".equals(dsProgWpRow.getString("is_cancel"))) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0178", moCode, awpCode, awuCode));
                    }
                }
            }

            // The extra stock attributes are keyed to the same pallet as the stock row.
            BsUtils.copyNotBlankValue(tmpStock, tmpStockMas, new String[]{"lpn_id", "lpn"});
            DataRow cmmmParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "mo_code"});
            cmmmParams.setString("amtrl_code", mtrlCode);
            // The order-level dosage from bs_mn_mtrl is the default; a matching location row below
            // can replace it.
            DataRow dsMnRow = this.checkMtrlForMesMo(cmmmParams);
            adosage = dsMnRow.getNumeric("dosage");
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", orgCode);
            checkParams.setString("mtrl_code", mtrlCode);
            checkParams.setString("mo_code", moCode);
            DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", checkParams, 9L);
            StringBuilder query;
            // When the pallet has an sku and the material uses skus, the order must have an option
            // for that sku with a positive quantity. A pallet without an sku gets an explicit
            // null, so later writes store no sku.
            if (tmpStock.existsAndNotEmpty("sku_code")) {
                if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
                    checkParams.setString("sku_code", tmpStock.getString("sku_code"));
                    query = new StringBuilder();
                    query.append("select 1 from bs_mn_opts \n");
                    query.append("where org_code=:org_code and mn_code=:mo_code \n");
                    query.append("and mtrl_code=:mtrl_code \n");
                    query.append("and sku_code=:sku_code and sku_mn_qty>0\n");
                    if (!this.masterDaoHelper.hasData(query.toString(), checkParams)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0179", mtrlCode, checkParams.getString("sku_code"), moCode));
                    }
                }
            } else {
                tmpStock.setNull("sku_code");
            }

            // With include_pos equal to 1, the location row whose sku matches the pallet supplies
            // dosage and main code. StringUtils.equals treats two nulls as equal, so a pallet
            // without an sku matches location rows without one. If nothing matches, a material
            // that uses skus is refused; otherwise the first location row is used. checkWpForMesMo
            // never returns an empty table, so get(0) has a row.
            if (1 == params.getInt("include_pos")) {
                if (StringUtils.isBlank(awpCode)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", this.messageHelper.getColumn("wp_code")));
                }

                DataRow checkWpParams = BsUtils.addColumnCodePrefixA(checkParams, new String[]{"org_code", "mo_code", "mtrl_code"});
                checkWpParams.setString("awp_code", awpCode);
                DataTable dsLoc = this.checkWpForMesMo(checkWpParams);
                List<DataRow> dsSubLoc = dsLoc.stream().filter((subLocRow) -> {
                    return StringUtils.equals(subLocRow.getString("sku_code"), tmpStock.getString("sku_code"));
                }).collect(Collectors.toList());
                if (dsSubLoc.size() > 0) {
                    adosage = dsSubLoc.get(0).getNumeric("dosage");
                    amainCode = dsSubLoc.get(0).getString("main_code");
                } else {
                    if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
                        if (tmpStock.existsAndNotEmpty("lpn")) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0180", tmpStock.getString("lpn"), tmpStock.getString("sku_code"), moCode, awpCode));
                        }

                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0181", mtrlCode, tmpStock.getString("sku_code"), moCode, awpCode));
                    }

                    adosage = dsLoc.get(0).getNumeric("dosage");
                    amainCode = dsLoc.get(0).getString("main_code");
                }
            }

            // amnInc identifies an existing order-pallet link to reuse. It is read only for
            // existing stock with an lpn, and only when the pallet's last link belongs to the same
            // organisation and order; otherwise it stays 0 and a new link is inserted on save.
            long amnInc = 0L;
            if ("n".equals(needAddStock) && tmpStock.existsAndNotEmpty("lpn")) {
                DataRow bsMnLpnParams = BsUtils.addColumnCodePrefixA(tmpStock, new String[]{"lpn_id"});
                DataRow dsLpn = this.bsService.bsGetLpnLastMnInfo(bsMnLpnParams);
                if (dsLpn != null && StringUtils.equals(dsLpn.getString("org_code"), orgCode) && StringUtils.equals(dsLpn.getString("mn_code"), moCode)) {
                    amnInc = dsLpn.getLong("mn_inc");
                }
            }

            // Refuses a second load of the same link at the same position and unit. "-" stands in
            // for a blank position or unit, matching the "-" stored for a blank wu_code in
            // bs_mn_lpn. Only load dates from three minutes before now up to 24 days ahead are
            // searched.
            if (amnInc > 0L) {
                DataRow checkLdParams = DataRowImpl.create();
                checkLdParams.setLong("amn_inc", amnInc);
                checkLdParams.setString("awp_code", StringUtils.isBlank(awpCode) ? "-" : awpCode);
                checkLdParams.setString("awu_code", StringUtils.isBlank(awuCode) ? "-" : awuCode);
                checkLdParams.setDate("before_date", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), -3));
                checkLdParams.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 24));
                String sql = "select ld_date,ld_by from mes_mo_mtrl_ld where mn_inc=:amn_inc and wp_code=:awp_code and wu_code=:awu_code and ld_date between :before_date and :after_date";
                DataRow ldOneRow = this.masterDaoHelper.selectOne(sql, checkLdParams);
                if (ldOneRow != null) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0182", params.existsAndNotEmpty("lpn") ? params.getString("lpn") : tmpStock.getString("lpn")));
                }
            }

            // These keys are the contract with saveLoadMtrl and its helpers, which read them back
            // through getBeforeSaveParams.
            beforeSaveParams.setObject("need_add_stock", needAddStock);
            beforeSaveParams.setObject("amtrl_code", mtrlCode);
            beforeSaveParams.setObject("tmp_stock", tmpStock);
            beforeSaveParams.setObject("tmp_stock_mas", tmpStockMas);
            beforeSaveParams.setObject("old_tmp_stock", oldTmpStock);
            beforeSaveParams.setObject("bs_mtrl_row", bsMtrlRow);
            beforeSaveParams.setObject("arma_code", armaCode);
            beforeSaveParams.setObject("amn_inc", amnInc);
            beforeSaveParams.setObject("awp_code", awpCode);
            beforeSaveParams.setObject("aclt_data_map", acltDataMap);
            // If no location row supplied a main code, it comes from bs_mn_mtrl, without the date
            // window used elsewhere, and that row's dosage replaces the default. With no row, the
            // material is its own main code.
            if (StringUtils.isBlank(amainCode)) {
                queryParams.setObject("mtrl_code", mtrlCode);
                String sql = "select main_code, dosage from bs_mn_mtrl where mn_code=:mo_code and mtrl_code=:mtrl_code";
                DataRow oneRow = this.masterDaoHelper.selectOne(sql, queryParams);
                if (oneRow == null) {
                    amainCode = mtrlCode;
                } else {
                    amainCode = oneRow.getString("main_code");
                    adosage = oneRow.getNumeric("dosage");
                }
            }

            beforeSaveParams.setObject("amain_code", amainCode);
            beforeSaveParams.setObject("adosage", adosage);
            beforeSaveParams.setObject("awu_code", awuCode);
            return beforeSaveParams;
        }
    }

    /**
     * Copies only non-blank values for columns defined on the named table's model, so unrelated
     * keys in the source row never reach the target.
     */
    private void copyNotBlankForTableColumn(DataRow fromRow, DataRow toRow, String tableName) {
        ModelDto modelDto = this.modelCacheHelper.getModel(tableName);
        Iterator columnIterator = modelDto.getColumns().iterator();

        while(columnIterator.hasNext()) {
            ModelColumnDto modelColumnDto = (ModelColumnDto)columnIterator.next();
            BsUtils.copyNotBlankValue(fromRow, toRow, new String[]{modelColumnDto.getColumnCode()});
        }

    }

    /**
     * Builds a set-like row with each column code of the named model mapped to "y".
     */
    private DataRow getTableColumnMap(String tableName) {
        DataRow row = DataRowImpl.create();
        ModelDto modelDto = this.modelCacheHelper.getModel(tableName);
        Iterator columnIterator = modelDto.getColumns().iterator();

        while(columnIterator.hasNext()) {
            ModelColumnDto modelColumnDto = (ModelColumnDto)columnIterator.next();
            row.setString(modelColumnDto.getColumnCode(), "y");
        }

        return row;
    }

    /**
     * Writes the load in one master transaction, using before_save_params from checkBeforeSave on
     * the same params row. The update of an existing link runs before the insert of a new one,
     * because the insert replaces amn_inc with the new id and the update would otherwise change
     * the row just inserted. When amn_inc is positive only the update runs; when it is 0 only the
     * insert runs. The load record, log and collection data follow because they read the ids and
     * log rows written by the earlier steps.
     */
    @MasterTransactional
    public void saveLoadMtrl(DataRow params, DataRow befApiParams) {
        DataRow bsp = this.getBeforeSaveParams(params);
        String needAddStock = bsp.getString("need_add_stock");
        DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
        if ("y".equals(needAddStock)) {
            // The stock insert stores the new lpn_id in tmp_stock, and the attribute,
            // extra-attribute and link inserts read it from there, so it must run first.
            this.addBsLpnStockDto(params);
            this.addBsLpnAttrDto(params);
            this.addBsLpnStockMasDto(params);
        } else if (tmpStock.existsAndNotEmpty("lpn_id")) {
            this.updateBsLpnStockDtoForSku(params);
        }

        this.updateBsMnLpnDtoForMnIncGtZero(params);
        this.addBsMnLpnDtoForMnIncEqZero(params);
        this.addMesMoMtrlLdDto(params);
        this.addBsLogDto(params);
        this.addBsCltData(params);
        this.checkHelper.checkCustomInterfaceCall(() -> {
            DataRow apiParams = DataRowImpl.create();
            apiParams.setObject("ds_collect", params.getObject("clt_dt_table"));
            apiParams.setObject("pda_params", params);
            apiParams.setObject("bef_api_params", befApiParams);
            this.mesServiceIntercept.mesAfterSaveForSimpleLoadApi(apiParams);
        });
        // Removed so the working values do not go back to the client with params.
        params.remove("before_save_params");
    }

    /**
     * Saves the collected values as JSON, referencing the global_id of the load record. Nothing is
     * written when addMesMoMtrlLdDto inserted no load row.
     */
    private void addBsCltData(DataRow params) {
        DataRow bsp = this.getBeforeSaveParams(params);
        DataRow acltDataMap = bsp.getObject("aclt_data_map", DataRow.class);
        if (bsp.exists("log_mes_mo_mtrl_ld_row")) {
            DataRow logMesMoMtrlLdRow = bsp.getObject("log_mes_mo_mtrl_ld_row", DataRow.class);
            DataRow addRow = DataRowImpl.create();
            addRow.setObject("clt_data_id", this.uuidHelper.next());
            addRow.setObject("att_ref_id", logMesMoMtrlLdRow.getString("global_id"));
            addRow.setObject("clt_data", CoreUtils.objectToJson(acltDataMap));
            this.masterDaoHelper.insertTable("bs_clt_data", addRow);
        }

    }

    /**
     * Writes one event log for the load. The stock row is read again through tmp_stock, which
     * holds lpn_id by now. Each table changed during the save adds a child entry. Update rows,
     * recognised by their old_ keys, are logged whole; insert rows are logged without empty
     * attributes.
     */
    private void addBsLogDto(DataRow params) {
        DataRow bsp = this.getBeforeSaveParams(params);
        DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
        DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", tmpStock, 1L);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_MES00045");
        bsLogDto.getBody().setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        bsLogDto.getBody().setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", bsLpnStockRow.getString("lpn"));
        bsLogDto.getBody().setString("mo_code", params.getString("mo_code"));
        if (bsp.exists("log_bs_mn_lpn_row")) {
            DataRow logBsMnLpnRow = bsp.getObject("log_bs_mn_lpn_row", DataRow.class);
            DataRow otherBsMnLpnRow = bsLogDto.add("bs_mn_lpn");
            if (logBsMnLpnRow.exists("old_mn_inc")) {
                otherBsMnLpnRow.addAll(logBsMnLpnRow);
            } else {
                otherBsMnLpnRow.addAll(BsUtils.exludeEmptyAttr(logBsMnLpnRow));
            }
        }

        if (bsp.exists("log_mes_mo_mtrl_ld_row")) {
            DataRow logMesMoMtrlLdRow = bsp.getObject("log_mes_mo_mtrl_ld_row", DataRow.class);
            DataRow otherMesMoMtrlLdRow = bsLogDto.add("mes_mo_mtrl_ld");
            if (logMesMoMtrlLdRow.exists("old_ld_inc")) {
                otherMesMoMtrlLdRow.addAll(logMesMoMtrlLdRow);
            } else {
                otherMesMoMtrlLdRow.addAll(BsUtils.exludeEmptyAttr(logMesMoMtrlLdRow));
            }
        }

        if (params.existsAndNotEmpty("log_bs_lpn_stock_row")) {
            bsLogDto.add("bs_lpn_stock").addAll(params.getObject("log_bs_lpn_stock_row", DataRow.class));
        }

        if (params.existsAndNotEmpty("log_bs_lpn_attr_row")) {
            bsLogDto.add("bs_lpn_attr").addAll(params.getObject("log_bs_lpn_attr_row", DataRow.class));
        }

        if (params.existsAndNotEmpty("log_bs_lpn_stock_mas_row")) {
            bsLogDto.add("bs_lpn_stock_mas").addAll(params.getObject("log_bs_lpn_stock_mas_row", DataRow.class));
        }

        this.bsService.insertBsLog(bsLogDto);
    }

    /**
     * Inserts the load record for the link named by amn_inc, copying position, device, material
     * and dosage fields from the link and mo_code and prod_code from the order. The load quantity
     * is the link's lld_qty, with remain_qty 0. If no link row is found, nothing is inserted and
     * no load row is recorded for logging.
     */
    private void addMesMoMtrlLdDto(DataRow params) {
        DataRow bsp = this.getBeforeSaveParams(params);
        long amnInc = bsp.getLong("amn_inc");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("mn_inc", amnInc);
        DataRow bsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", checkParams, 0L);
        if (bsMnLpnRow == null) {
            return;
        } else {
            DataRow bsMoRow = this.getBsMoRow(params);
            DataRow addRow = DataRowImpl.create();
            addRow.setObject("ld_inc", this.masterDaoHelper.getSequenceValue("ld_inc"));
            BsUtils.copyNotBlankValue(bsMnLpnRow, addRow, new String[]{"org_code", "mn_inc", "wp_code", "wu_code", "dev_code", "sub_code", "pos_code", "pos_type", "mtrl_code", "mtrl_spcl", "dosage", "is_main", "main_code", "lpn_id", "lpn", "sku_code", "feeder_code"});
            BsUtils.copyNotBlankValue(bsMoRow, addRow, new String[]{"mo_code", "prod_code"});
            // pl_code is taken from the order schedule only when the schedule row exists and has a
            // line.
            DataRow bsMoSchedRow = this.checkHelper.checkData("bs_mo_sched", bsMoRow, 0L);
            if (bsMoSchedRow != null && bsMoSchedRow.existsAndNotEmpty("pl_code")) {
                addRow.setObject("pl_code", bsMoSchedRow.getString("pl_code"));
            }

            addRow.setObject("ld_stat", 2);
            addRow.setObject("ld_qty", bsMnLpnRow.getNumeric("lld_qty"));
            addRow.setObject("ld_by", this.requestHelper.getUser().getUserCode());
            addRow.setObject("ld_date", this.masterDaoHelper.getServerDateTime());
            addRow.setObject("remain_qty", BigDecimal.ZERO);
            addRow.setObject("is_ld_qc", "n");
            addRow.setObject("mtrlld_src", 1);
            this.masterDaoHelper.insertTable("mes_mo_mtrl_ld", addRow);
            bsp.setObject("log_mes_mo_mtrl_ld_row", addRow);
        }
    }

    /**
     * Inserts a new order-pallet link whenever no existing link is reused, that is when new stock
     * was planned or amn_inc is not positive. Afterwards amn_inc holds the new id, so
     * addMesMoMtrlLdDto loads against this link.
     */
    private void addBsMnLpnDtoForMnIncEqZero(DataRow params) {
        DataRow bsp = this.getBeforeSaveParams(params);
        String needAddStock = bsp.getString("need_add_stock");
        long amnInc = bsp.getLong("amn_inc");
        if (!"n".equals(needAddStock) || amnInc <= 0L) {
            DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
            DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", tmpStock, 1L);
            DataRow bsMtrlRow = bsp.getObject("bs_mtrl_row", DataRow.class);
            String amainCode = bsp.getString("amain_code");
            BigDecimal adosage = bsp.getNumeric("adosage");
            String awpCode = bsp.getString("awp_code");
            String awuCode = bsp.getString("awu_code");
            DataRow acltDataMap = bsp.getObject("aclt_data_map", DataRow.class);
            DataRow addRow = DataRowImpl.create();
            addRow.setObject("mn_inc", this.masterDaoHelper.getSequenceValue("mn_inc"));
            BsUtils.copyNotBlankValue(params, addRow, new String[]{"org_code"});
            addRow.setObject("mn_code", params.getString("mo_code"));
            addRow.setObject("mn_src_type", 2);
            addRow.setObject("mn_out_by", this.requestHelper.getUser().getUserCode());
            addRow.setObject("mn_out_date", this.masterDaoHelper.getServerDateTime());
            BsUtils.copyNotBlankValue(bsLpnStockRow, addRow, new String[]{"lpn_id", "lpn", "mtrl_code", "lotno", "sku_code"});
            // tmpStock values are copied after the stock row's and override them. The stock row's
            // store_code and storeloc_code, when present, then override out_store_code and
            // out_storeloc_code again.
            BsUtils.copyNotBlankValue(tmpStock, addRow, new String[]{"mtrl_code", "lotno", "out_store_code", "out_storeloc_code", "sku_code"});
            BsUtils.copyNotBlankValue(bsMtrlRow, addRow, new String[]{"mtrl_spcl"});
            if (bsLpnStockRow.existsAndNotEmpty("store_code")) {
                addRow.setString("out_store_code", bsLpnStockRow.getString("store_code"));
            }

            if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
                addRow.setString("out_storeloc_code", bsLpnStockRow.getString("storeloc_code"));
            }

            addRow.setObject("is_cmp_sku", bsMtrlRow.getString("is_use_sku"));
            addRow.setObject("lpn_init_qty", bsLpnStockRow.getObject("init_lqty"));
            addRow.setObject("lpn_out_stat", 1);
            addRow.setObject("lpn_mp_stat", 3);
            addRow.setObject("main_code", amainCode);
            // is_main is "y" only when the pallet's material equals the main code: material M1
            // with main code M1 gives "y", main code M0 gives "n".
            addRow.setObject("is_main", bsLpnStockRow.getString("mtrl_code").equals(amainCode) ? "y" : "n");
            addRow.setObject("wp_code", awpCode);
            addRow.setObject("wu_code", awuCode);
            BsUtils.copyNotBlankValue(acltDataMap, addRow, new String[]{"dev_code", "sub_code", "pos_code"});
            addRow.setObject("dosage", adosage);
            addRow.setObject("lld_qty", bsLpnStockRow.getObject("init_lqty"));
            addRow.setObject("ld_by", this.requestHelper.getUser().getUserCode());
            addRow.setObject("ld_date", this.masterDaoHelper.getServerDateTime());
            DataRow bsMoRow = this.getBsMoRow(params);
            DataRow bsMoSchedRow = this.checkHelper.checkData("bs_mo_sched", bsMoRow, 0L);
            if (bsMoSchedRow != null && bsMoSchedRow.existsAndNotEmpty("pl_code")) {
                addRow.setObject("pl_code", bsMoSchedRow.getString("pl_code"));
            }

            // A blank work unit is stored as "-", the same placeholder used by the duplicate-load
            // query in checkSomeCltColumnCode.
            if (addRow.notExistsOrIsEmpty("wu_code")) {
                addRow.setObject("wu_code", "-");
            }

            this.masterDaoHelper.insertTable("bs_mn_lpn", addRow);
            bsp.setObject("amn_inc", addRow.getObject("mn_inc"));
            bsp.setObject("log_bs_mn_lpn_row", addRow);
        }
    }

    /**
     * Updates the reused link when amn_inc is not 0. Each value is written with its old_
     * counterpart only when it differs from the stored row, except ld_by and ld_date, which are
     * always written. lld_qty comes from a positive lpn_qty, otherwise from init_lqty. The log row
     * is copied before the extra old_ values are added below.
     */
    private void updateBsMnLpnDtoForMnIncGtZero(DataRow params) {
        DataRow bsp = this.getBeforeSaveParams(params);
        long amnInc = bsp.getLong("amn_inc");
        if (amnInc != 0L) {
            DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
            DataRow acltDataMap = bsp.getObject("aclt_data_map", DataRow.class);
            String amainCode = bsp.getString("amain_code");
            BigDecimal adosage = bsp.getNumeric("adosage");
            DataRow bsMtrlRow = bsp.getObject("bs_mtrl_row", DataRow.class);
            DataRow checkParams = DataRowImpl.create();
            checkParams.setLong("mn_inc", amnInc);
            DataRow oldBsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", checkParams, 1L);
            DataRow updRow = DataRowImpl.create();
            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, 3, "lpn_mp_stat");
            if (tmpStock.existsAndNotEmpty("lpn_qty") && NumberUtils.greater(tmpStock.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                this.setUpdRowColumnCodeAndOldForDiffColumn(updRow, oldBsMnLpnRow, tmpStock, "lld_qty", "lpn_qty");
            } else {
                this.setUpdRowColumnCodeAndOldForDiffColumn(updRow, oldBsMnLpnRow, tmpStock, "lld_qty", "init_lqty");
            }

            this.setUpdRowColumnCodeAndOld(updRow, oldBsMnLpnRow, this.requestHelper.getUser().getUserCode(), "ld_by");
            this.setUpdRowColumnCodeAndOld(updRow, oldBsMnLpnRow, this.masterDaoHelper.getServerDateTime(), "ld_date");
            this.setUpdRowColumnCodeAndOldForDiffColumn(updRow, oldBsMnLpnRow, bsp, "wp_code", "awp_code");
            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, this.getStringOrDefaultBlank(acltDataMap, "dev_code"), "dev_code");
            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, this.getStringOrDefaultBlank(acltDataMap, "sub_code"), "sub_code");
            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, this.getStringOrDefaultBlank(acltDataMap, "pos_code"), "pos_code");
            String isMain = "n";
            if (this.getStringOrDefaultBlank(tmpStock, "mtrl_code").equals(amainCode)) {
                isMain = "y";
            }

            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, isMain, "is_main");
            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, amainCode, "main_code");
            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, adosage, "dosage");
            this.setUpdRowColumnCodeAndOldForDiffColumn(updRow, oldBsMnLpnRow, tmpStock, "sku_code", "sku_code");
            this.setUpdRowColumnCodeAndOldForDiffColumn(updRow, oldBsMnLpnRow, bsMtrlRow, "is_cmp_sku", "is_use_sku");
            this.setUpdRowColumnCodeAndOldForDiff(updRow, oldBsMnLpnRow, this.getStringOrDefaultBlank(bsp, "awu_code"), "wu_code");
            bsp.setObject("log_bs_mn_lpn_row", DataRowImpl.create().addAll(updRow));
            if (!updRow.isEmpty()) {
                // Before updateTable, old_ values for the listed columns are filled in from the
                // stored link row.
                BsUtils.setOldColumnCodeAndValueFromRow(updRow, oldBsMnLpnRow, new String[]{"mn_inc", "lpn_mp_stat", "remain_qty", "is_rc", "dev_code", "sub_code", "pos_code", "pos_type", "is_main", "main_code", "dosage", "sku_code", "mn_code"});
                this.masterDaoHelper.updateTable("bs_mn_lpn", updRow);
            }

        }
    }

    /**
     * Compares the stored column with a column of another row, possibly under a different name, as
     * strings with missing values treated as "". When they differ, it records the old value under
     * old_ plus the stored column name and the new value under that name.
     */
    private void setUpdRowColumnCodeAndOldForDiffColumn(DataRow updRow, DataRow oldRow, DataRow newRow, String oldColumnCode, String newColumnCode) {
        if (!this.equalsValue(oldRow, newRow, oldColumnCode, newColumnCode)) {
            updRow.setObject("old_" + oldColumnCode, oldRow.getObject(oldColumnCode));
            updRow.setObject(oldColumnCode, newRow.getObject(newColumnCode));
        }

    }

    /**
     * Writes the value and its old_ counterpart unconditionally, for fields that change on every
     * save.
     */
    private void setUpdRowColumnCodeAndOld(DataRow updRow, DataRow oldRow, Object newValue, String columnCode) {
        updRow.setObject("old_" + columnCode, oldRow.getObject(columnCode));
        updRow.setObject(columnCode, newValue);
    }

    /**
     * Skips the write when the new value equals the stored one, comparing Integer as int, String
     * with null-aware equality, and BigDecimal numerically. Values of any other type are always
     * written. Example: lpn_mp_stat 3 against a stored 3 is skipped.
     */
    private void setUpdRowColumnCodeAndOldForDiff(DataRow updRow, DataRow oldRow, Object newValue, String columnCode) {
        if (newValue instanceof Integer && (Integer)newValue == oldRow.getInt(columnCode)) {
            return;
        } else if (newValue instanceof String && StringUtils.equals((String)newValue, oldRow.getString(columnCode))) {
            return;
        } else if (newValue instanceof BigDecimal && NumberUtils.equal((BigDecimal)newValue, oldRow.getNumeric(columnCode))) {
            return;
        } else {
            updRow.setObject("old_" + columnCode, oldRow.getObject(columnCode));
            updRow.setObject(columnCode, newValue);
        }
    }

    /**
     * Marks an existing pallet as loaded. The sku is updated when it changed, loc_stat becomes 2,
     * is_useup changes from "n" to "y", a non-zero lpn_qty becomes 0, and a storage location is
     * cleared. Each change keeps its old_ value, and old_lpn_id identifies the row.
     */
    private void updateBsLpnStockDtoForSku(DataRow params) {
        DataRow updRow = DataRowImpl.create();
        DataRow bsp = this.getBeforeSaveParams(params);
        DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
        DataRow oldTmpStock = bsp.getObject("old_tmp_stock", DataRow.class);
        String columnCode = "sku_code";
        boolean isEquals = this.equalsValue(tmpStock, oldTmpStock, columnCode);
        if (!isEquals) {
            updRow.setObject("old_" + columnCode, oldTmpStock.getObject(columnCode));
            updRow.setObject(columnCode, tmpStock.getObject(columnCode));
        }

        columnCode = "loc_stat";
        if (oldTmpStock.getInt(columnCode) != 2) {
            updRow.setObject("old_" + columnCode, oldTmpStock.getObject(columnCode));
            updRow.setObject(columnCode, 2);
        }

        columnCode = "is_useup";
        if ("n".equals(oldTmpStock.getString(columnCode))) {
            updRow.setObject("old_" + columnCode, oldTmpStock.getObject(columnCode));
            updRow.setObject(columnCode, "y");
        }

        columnCode = "lpn_qty";
        if (NumberUtils.notEqual(oldTmpStock.getNumeric(columnCode), BigDecimal.ZERO)) {
            updRow.setObject("old_" + columnCode, oldTmpStock.getObject(columnCode));
            updRow.setObject(columnCode, BigDecimal.ZERO);
        }

        columnCode = "storeloc_code";
        if (oldTmpStock.existsAndNotEmpty(columnCode)) {
            updRow.setObject("old_" + columnCode, oldTmpStock.getObject(columnCode));
            updRow.setNull(columnCode);
        }

        // The update clears storeloc_code on the stock row, so the pallet's previous location is
        // kept in tmp_stock as out_storeloc_code, where later writes read it.
        if (tmpStock.notExistsOrIsEmpty("out_storeloc_code")) {
            tmpStock.setString("out_storeloc_code", this.getStringOrDefaultBlank(oldTmpStock, "storeloc_code"));
        }

        updRow.setObject("old_lpn_id", oldTmpStock.getObject("lpn_id"));
        this.masterDaoHelper.updateTable("bs_lpn_stock", updRow);
        params.setObject("log_bs_lpn_stock_row", updRow);
    }

    /**
     * True when both rows hold the same string form of the column, with missing values counted as
     * "".
     */
    private boolean equalsValue(DataRow tmpStock, DataRow oldTmpStock, String columnCode) {
        return this.getStringOrDefaultBlank(tmpStock, columnCode).equals(this.getStringOrDefaultBlank(oldTmpStock, columnCode));
    }

    /**
     * Like the other overload, but the old row is read under oldColumnCode and the new row under
     * columnCode; note the argument order.
     */
    private boolean equalsValue(DataRow oldTmpStock, DataRow tmpStock, String oldColumnCode, String columnCode) {
        return this.getStringOrDefaultBlank(tmpStock, columnCode).equals(this.getStringOrDefaultBlank(oldTmpStock, oldColumnCode));
    }

    /**
     * Inserts extra stock attributes only when at least one of heat_code, heat_lotno, cast_no or
     * frgd_lotno is non-empty; other columns alone do not cause an insert.
     */
    private void addBsLpnStockMasDto(DataRow params) {
        DataRow addRow = DataRowImpl.create();
        DataRow bsp = this.getBeforeSaveParams(params);
        DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
        DataRow tmpStockMas = bsp.getObject("tmp_stock_mas", DataRow.class);
        if (tmpStockMas.isEmpty()) {
            return;
        } else {
            boolean hasMasData = false;
            Iterator masColumnIterator = Arrays.asList("heat_code", "heat_lotno", "cast_no", "frgd_lotno").iterator();

            while(masColumnIterator.hasNext()) {
                String masColumnCode = (String)masColumnIterator.next();
                if (tmpStockMas.existsAndNotEmpty(masColumnCode)) {
                    hasMasData = true;
                    break;
                }
            }

            if (!hasMasData) {
                return;
            } else {
                // lpn_id is taken from tmp_stock, where addBsLpnStockDto has just stored the new
                // id.
                BsUtils.copyNotBlankValue(tmpStock, addRow, new String[]{"lpn_id"});
                addRow.addAll(tmpStockMas);
                this.masterDaoHelper.insertTable("bs_lpn_stock_mas", addRow);
                params.setObject("log_bs_lpn_stock_mas_row", addRow);
            }
        }
    }

    /**
     * Records the collected rma_code as a pallet attribute of type 1 when it is not blank.
     */
    private void addBsLpnAttrDto(DataRow params) {
        DataRow addRow = DataRowImpl.create();
        DataRow bsp = this.getBeforeSaveParams(params);
        DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
        String armaCode = bsp.getObject("arma_code", String.class);
        if (StringUtils.isNotBlank(armaCode)) {
            BsUtils.copyNotBlankValue(tmpStock, addRow, new String[]{"lpn_id"});
            addRow.setInt("lpnattr_type", 1);
            addRow.setString("lpnattr_value", armaCode);
            this.masterDaoHelper.insertTable("bs_lpn_attr", addRow);
            params.setObject("log_bs_lpn_attr_row", addRow);
        }

    }

    private void updateBsLpnStockDto(DataRow params) {
        DataRow updRow = DataRowImpl.create();
        DataRow bsp = this.getBeforeSaveParams(params);
        DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
        DataRow oldTmpStock = bsp.getObject("old_tmp_stock", DataRow.class);
        ModelDto modelDto = this.modelCacheHelper.getModel("bs_lpn_stock");
        Iterator columnIterator = modelDto.getColumns().iterator();

        while(columnIterator.hasNext()) {
            ModelColumnDto modelColumnDto = (ModelColumnDto)columnIterator.next();
            String columnCode = modelColumnDto.getColumnCode();
            boolean isEquals = this.getStringOrDefaultBlank(tmpStock, columnCode).equals(this.getStringOrDefaultBlank(oldTmpStock, columnCode));
            if (!isEquals) {
                updRow.setObject("old_" + columnCode, oldTmpStock.getObject(columnCode));
                updRow.setObject(columnCode, tmpStock.getObject(columnCode));
            }
        }

        if (updRow.isEmpty()) {
            return;
        } else {
            updRow.setObject("old_lpn_id", oldTmpStock.getObject("lpn_id"));
            this.masterDaoHelper.updateTable("bs_lpn_stock", updRow);
        }
    }

    /**
     * Inserts a new stock row for a pallet that had none. The collected quantity becomes
     * init_lqty, and lpn_qty starts at 0 with is_useup "y". store_code falls back from tmp_stock
     * to the material's store and then to "-". lpn_type is 1 when an lpn was collected, otherwise
     * 0. msd_stat is 1 only when the material's is_msd is "y". Example: lpn_qty 50 gives init_lqty
     * 50 and lpn_qty 0.
     */
    private void addBsLpnStockDto(DataRow params) {
        DataRow addRow = DataRowImpl.create();
        DataRow bsp = this.getBeforeSaveParams(params);
        DataRow tmpStock = bsp.getObject("tmp_stock", DataRow.class);
        DataRow bsMtrlRow = bsp.getObject("bs_mtrl_row", DataRow.class);
        BsUtils.copyNotBlankValue(params, addRow, new String[]{"org_code"});
        BsUtils.copyNotBlankValue(tmpStock, addRow, new String[]{"lpn", "mtrl_code", "po_code", "asn", "sup_code", "sup_mtrl_code", "lotno", "erp_lotno", "dc", "mf_date", "mf_code", "mf_mtrl_code", "cust_code", "cust_mtrl_code", "scfm_code", "sku_code", "country_code"});
        // out_storeloc_code defaults to the collected storeloc_code, because the bs_mn_lpn insert
        // reads out_storeloc_code from tmp_stock.
        if (tmpStock.notExistsOrIsEmpty("out_storeloc_code")) {
            tmpStock.setString("out_storeloc_code", this.getStringOrDefaultBlank(tmpStock, "storeloc_code"));
        }

        addRow.setInt("lpn_type", tmpStock.existsAndNotEmpty("lpn") ? 1 : 0);
        addRow.setNumeric("init_lqty", tmpStock.existsAndNotEmpty("lpn_qty") ? tmpStock.getNumeric("lpn_qty") : BigDecimal.ZERO);
        addRow.setNumeric("lpn_qty", BigDecimal.ZERO);
        addRow.setInt("loc_stat", 2);
        addRow.setInt("qlty_stat", 2);
        String astoreCode = this.getStringOrDefaultBlank(tmpStock, "store_code");
        if (StringUtils.isBlank(astoreCode)) {
            astoreCode = bsMtrlRow.getString("store_code");
        }

        if (StringUtils.isBlank(astoreCode)) {
            astoreCode = "-";
        }

        addRow.setString("store_code", astoreCode);
        addRow.setDate("fifo_date", this.masterDaoHelper.getServerDateTime());
        addRow.setString("is_useup", "y");
        addRow.setInt("msd_stat", 0);
        if ("y".equals(bsMtrlRow.getString("is_msd"))) {
            addRow.setInt("msd_stat", 1);
        }

        addRow.setString("lpn_id", this.uuidHelper.next());
        this.masterDaoHelper.insertTable("bs_lpn_stock", addRow);
        // The generated id goes back into tmp_stock so the attribute, extra-attribute and link
        // inserts and the log can find this row.
        tmpStock.setString("lpn_id", addRow.getString("lpn_id"));
        params.setObject("log_bs_lpn_stock_row", addRow);
    }

    /**
     * Returns the row that checkSomeCltColumnCode built; every save helper shares and changes this
     * same row.
     */
    private DataRow getBeforeSaveParams(DataRow params) {
        return params.getObject("before_save_params", DataRow.class);
    }

    /**
     * Accepts anything BigDecimal can parse: "12.5", "-3" and "1E3" are numeric, "12a" is not. Its
     * only caller passes a value only after existsAndNotEmpty has been checked.
     */
    private boolean isNumeric(String val) {
        try {
            new BigDecimal(val);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
