/*
 * Manages purchase-order headers in sup_po_hd and their material lines in sup_po_mtrl_dt, and
 * exposes POST endpoints that act on several orders at once. The constructor registers the select
 * SQL, default values, auto-numbered columns, verification rules and the detail and attachment
 * sub-models. At run time the framework calls beforeSelect to set a marker that the select-SQL
 * provider reads to restrict rows. It calls beforeVirtualImportRow and beforeUpdateRow to validate
 * imported and saved rows. The batch endpoints hand each row to SupUtilService, while updateDlv
 * and noOrders write through masterDaoHelper themselves.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.sup.service.SupService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * <br>
 * <b>功能：</b>采购单头表 <br>
 * <b>用法：</b> SupPoHdModel.java <br>
 */
@DataModel(value = "sup/supPoHd", supportAtt = true)
public class SupPoHdModel extends MasterDataModel {

    /**
     * Key in the fixed params that beforeSelect always sets and the select-SQL provider reads. A
     * non-empty value adds the supplier-account filter; an empty value leaves the query
     * unfiltered.
     */
    private final String USER_NAME_ = "__user_name__";

    @Autowired
    private BsService bsService;

    /**
     * Reads organisation parameter bsp035. The material/store bond check runs only when that
     * parameter equals 2.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private SupUtilService supUtilService;

    /**
     * Supplies the sup_user flag for the defaults of a new header.
     */
    @Autowired
    private SupService supService;

    /**
     * Formats req_date for the error message raised when a requested date is in the past.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Sets up the model once per instance. The provider lambda calls getBaseSelectSql() when a
     * query runs, not at registration, so it always builds on the base SQL that is current at that
     * time.
     */
    public SupPoHdModel() {
        this.setModelCode("sup_po_hd");
        // The earliest req_date comes from a subquery grouped by org_code and po_code, so each
        // header joins to at most one row and is never duplicated. sup_user is 'y' only when the
        // current user has a bs_sup_acc row for the order's supplier, which needs
        // :current_user_code bound at query time.
        setBaseSelectSql( "select sup_po_hd.*,\n" +
                "bs_sup.sup_name,\n" +
                "ims_org.org_name,\n" +
                "sup_po_mtrl_dt.req_date,\n" +
                "(case when bs_sup_acc.user_code is not null then N'y' else N'n' end) as sup_user,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_po_hd\n" +
                "left join bs_sup on sup_po_hd.sup_code = bs_sup.sup_code\n" +
                "left join (select min(req_date) as req_date,org_code,po_code from sup_po_mtrl_dt group by org_code,po_code) sup_po_mtrl_dt on sup_po_hd.org_code = sup_po_mtrl_dt.org_code and sup_po_hd.po_code = sup_po_mtrl_dt.po_code \n"  +
                "left join ims_org on sup_po_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on sup_po_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on sup_po_hd.updated_by=vi_updated_name.user_code\n" +
                "left join bs_sup_acc on sup_po_hd.sup_code = bs_sup_acc.sup_code and bs_sup_acc.user_code =:current_user_code");
        setUpdateWhereColumns("sup_po_stat","po_de_stat","sup_code");
        // The appended text starts with "where", which relies on the base SQL having no WHERE
        // clause of its own. Example: when beforeSelect found a user, the marker holds that user's
        // code and only orders whose supplier has an account for :current_user_code are returned.
        // Otherwise the plain base SQL is used.
        setBaseSelectSqlProvider(eventObject -> {
            String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : StringUtils.EMPTY;
            StringBuilder sBuilder = new StringBuilder(getBaseSelectSql());
            if (userName.length() > 0) {
                sBuilder.append(" where exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= sup_po_hd.sup_code and bs_sup_acc.user_code=:current_user_code)");
                return sBuilder.toString();
            } else {
                return getBaseSelectSql();
            }
        });
        // po_code is registered as an auto-code column. On header insert, beforeUpdateRow also
        // assigns it from numbering rule SUP_PO_CODE.
        setAutoCodeColumns("po_code");
        // New headers start with both statuses at 0. That is the state beforeUpdateRow requires:
        // po_de_stat must be 0 to update and sup_po_stat must be 0 to delete. po_date is the start
        // of the server's current day, not the current time.
        this.setDefaultValueProvider(values -> {

            values.setInt("po_src_type", 0);
            values.setInt("sup_po_stat", 0);
            values.setInt("po_de_stat", 0);
            values.setDate("po_date", CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime()));
            values.setString("is_revoke", "n");
            // 是否供应商用户
            values.setString("sup_user", supService.checkUserSupPower().getString("sup_user"));
        });
        // org_code and sup_code must match rows in ims_org and bs_sup. The flag values are passed
        // through CoreUtils.bitOr as they stand.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",CoreUtils.bitOr(521L)));
        // Attachment sub-model, paired with supportAtt = true on the annotation.
        this.add(new ImsAttsDataModel());
        {
            // Detail lines of one order. The SQL binds :org_code and :po_code, so lines load only
            // in the context of their parent header.
            SubDataModel dataModel = new SubDataModel("sup_po_mtrl_dt");
            // bs_mtrl joins on the order's org_code. wms_bs_mtrl_is_bonded falls back to 'n' when
            // the line's material has no wms_bs_mtrl row.
            dataModel.setBaseSelectSql(
                            "select sup_po_mtrl_dt.* ,\n" +
                            "bs_mtrl.mtrl_name,\n" +
                            "bs_mtrl.mtrl_desc,\n" +
                            "bs_store.store_name,\n" +
                            "vi_created_name.created_name,\n" +
                            "vi_updated_name.updated_name\n" +
                            ",(case when wms_bs_mtrl.is_bonded is null then N'n' else wms_bs_mtrl.is_bonded end ) wms_bs_mtrl_is_bonded \n" +
                            "from sup_po_mtrl_dt \n" +
                            "left join bs_mtrl on sup_po_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.org_code = :org_code\n" +
                            "left join bs_store on sup_po_mtrl_dt.store_code = bs_store.store_code and bs_store.org_code = sup_po_mtrl_dt.org_code\n" +
                            "left join vi_created_name on sup_po_mtrl_dt.created_by=vi_created_name.user_code\n" +
                            "left join vi_updated_name on sup_po_mtrl_dt.updated_by=vi_updated_name.user_code\n" +
                            "left join wms_bs_mtrl  on sup_po_mtrl_dt.org_code = wms_bs_mtrl.org_code and sup_po_mtrl_dt.mtrl_code = wms_bs_mtrl.mtrl_code \n" +
                            "where sup_po_mtrl_dt.org_code=:org_code and sup_po_mtrl_dt.po_code=:po_code\n" );
            // seq is numbered automatically starting from base 1.
            dataModel.setAutoIncColumnCode("seq");
            dataModel.setAutoIncBaseNum(1);
            // New lines default is_outs to 'n'.
            dataModel.setDefaultValueProvider(values -> {
                values.setString("is_outs", "n");
            });
            dataModel.setUpdateWhereColumns("bs_store","mtrl_code");
            // store_code must exist in bs_store; store_name is passed to the rule as an extra
            // column.
            dataModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66057L), "store_name"));
            // Every quantity must lie between 0 and DbConstants.QTY_MAX_VALUE. m_qty uses a
            // different flag value from ro_qty and the three delivery quantities.
            dataModel.addVerificationRule(new UpdateNumberVerificationRule("m_qty", 65536L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
            dataModel.addVerificationRule(new UpdateNumberVerificationRule("ro_qty", 4096L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
            dataModel.addVerificationRule(new UpdateNumberVerificationRule("dlv_qty1", 4096L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
            dataModel.addVerificationRule(new UpdateNumberVerificationRule("dlv_qty2", 4096L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
            dataModel.addVerificationRule(new UpdateNumberVerificationRule("dlv_qty3", 4096L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
            this.add(dataModel);
        }
    }

    /**
     * Runs before each select on this model. If supUtilService.getUser() returns null the marker
     * is empty and no filter is added. Otherwise the marker takes current_user_code from the same
     * fixed params, so the filter depends on that value being non-empty.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        DataRow row = supUtilService.getUser();
        if (row == null) {
            fixedParams.setString(USER_NAME_, StringUtils.EMPTY);
        } else {
            fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
        }
    }

    /**
     * checkVirtualImportRow runs first for rows of every model. Only rows of the detail model then
     * get the date, material, bond and quantity checks. Any failed check throws and stops the
     * import of that row.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {

        checkVirtualImportRow(event);

        if (event.getModel() == this.getModel("sup_po_mtrl_dt")) {

            DataRow currentRow = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();

            DataRowImpl checkParams = new DataRowImpl();

            // The limit is the start of today on the server clock, so any time today passes.
            // Example: with server time 14:30 on day D, a req_date of D 00:00 is accepted and one
            // on D-1 throws bs.msg.0865.
            if (currentRow.existsAndNotEmpty("req_date")) {
                if (currentRow.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0865", formatHelper.formatDateTime(currentRow.getDate("req_date"))));
                }
            }

            // Looks up the supplier/material mapping with org_code and sup_code taken from the
            // parent header and check_type 0. The returned sup_mtrl_code, mtrl_name and mtrl_desc
            // are written into the imported row. The save path checks the same mapping with
            // check_type 9 and discards the result.
            if (currentRow.existsAndNotEmpty("mtrl_code")) {
                checkParams.setString("model_code", "bs_sup_mtrltf_mtrl_code");
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, parentRow, "org_code","sup_code");
                checkParams.setLong("check_type", 0L);
                checkParams.setString("mtrl_code", currentRow.getString("mtrl_code"));
                // 检查并返回供应商物料编码
                DataRow outDataRow = checkHelper.checkData(checkParams);
                currentRow.setObject("sup_mtrl_code", outDataRow.getObject("sup_mtrl_code"));
                currentRow.setObject("mtrl_name", outDataRow.getObject("mtrl_name"));
                currentRow.setObject("mtrl_desc", outDataRow.getObject("mtrl_desc"));
            }
            // Runs only when the line names a store, and only when the org's bsp035 parameter is
            // 2. Org, material and store fall back to old_ values when absent from the row.
            if(currentRow.existsAndNotEmpty("store_code")){
                int bondVal =  bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(currentRow,"org_code"),"bsp035",true);
                if(bondVal == 2){
                    DataRow paramsRow =new DataRowImpl();
                    paramsRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow,"org_code"));
                    paramsRow.setString("mtrl_code", DataRowUtils.getStringOrOld(currentRow,"mtrl_code"));
                    paramsRow.setString("store_code", DataRowUtils.getStringOrOld(currentRow,"store_code"));
                    checkMtrlBondIsEqualStoreBond(paramsRow);
                }
            }
            // The received quantity may not exceed the ordered quantity. Example: ro_qty 12 with
            // m_qty 10 throws sup.msg.0071 with both numbers, while 10 and 10 passes.
            if (currentRow.existsAndNotNull("ro_qty")) {
                if (NumberUtils.greater(currentRow.getNumeric("ro_qty"), currentRow.getNumeric("m_qty"))) {
                    throw new BusinessException(messageHelper.getAsFormat("sup.msg.0071", new Object[]{currentRow.getNumeric("ro_qty"), currentRow.getNumeric("m_qty")}));
                }
            }
        }
        // Marks the row as handled for every model, including header rows that only went through
        // checkVirtualImportRow.
        event.setApplied(true);
    }

    /**
     * Called for each row saved on the header or detail model. The base handling in super runs
     * before these checks.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        // isInsert and isUpdate are read only by the detail-line bond check further down.
        boolean isInsert = "insert".equals(event.getUpdateType());    // 插入类型
        boolean isUpdate = "update".equals(event.getUpdateType());    // 更新类型
        DataRow dataRow = event.getCurrentRow();
        if (event.getModel() == this) {

            // On header insert, po_code is always replaced by a code from numbering rule
            // SUP_PO_CODE for the row's org, so a value sent by the client is not kept. sup_code
            // must be present.
            if ("insert".equals(event.getUpdateType())) { // 主表插入

                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "SUP_PO_CODE");
                event.getCurrentRow().setString("po_code", bsService.createCode(params));
                checkHelper.checkParams(currentRow, new String[]{"sup_code"}, 1L);
                //用户是供应商时，保存没权限
                supUtilService.checkNotSupUser();

            } else if ("update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType())) { // 主表更新或删除

                //用户是供应商时，保存没权限
                supUtilService.checkNotSupUser();

                // Reloads the stored header with check_type 9. Keys fall back to old_ values, so
                // an update that does not resend org_code or po_code still finds the order.
                DataRowImpl checkParams = new DataRowImpl();
                checkParams.setString("model_code", "sup_po_hd");
                checkParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                checkParams.setString("po_code", DataRowUtils.getStringOrOld(currentRow, "po_code"));
                checkParams.setLong("check_type", 9L);

                DataRow supPoHd = checkHelper.checkData(checkParams);

                // Example: an order with po_de_stat 1 cannot be updated, and one with sup_po_stat
                // 1 cannot be deleted. Both throw the column-status message naming po_code.
                if ("update".equals(event.getUpdateType())) {
                    // 验证是否能修改
                    if ( 0 != DataRowUtils.getIntOrOld(supPoHd, "po_de_stat")) {
                        throw new BusinessException(checkHelper.getColumnStatNotOptMsg(supPoHd, "po_code", "po_de_stat"));
                    }
                }else if("delete".equals(event.getUpdateType())){
                    // 验证是否能删除
                    if ( 0 != DataRowUtils.getIntOrOld(supPoHd, "sup_po_stat")) {
                        throw new BusinessException(checkHelper.getColumnStatNotOptMsg(supPoHd, "po_code", "sup_po_stat"));
                    }
                }

            }
        }
        // Detail lines get the same past-date rule as import. The material must map to the parent
        // header's supplier and org, with org and supplier read from the parent row or its old_
        // values.
        if (event.getModel() == this.getModel("sup_po_mtrl_dt")) {

            DataRow parentRow = event.getParentRow();
            DataRowImpl checkParams = new DataRowImpl();

            if (currentRow.existsAndNotEmpty("req_date")) {
                if (currentRow.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0865", formatHelper.formatDateTime(currentRow.getDate("req_date"))));
                }
            }

            if (currentRow.existsAndNotEmpty("mtrl_code")) {
                checkParams.setString("model_code", "bs_sup_mtrltf_mtrl_code");
                checkParams.setLong("check_type", 9L);
                checkParams.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                checkParams.setString("sup_code", DataRowUtils.getStringOrOld(parentRow, "sup_code"));
                checkParams.setString("mtrl_code", currentRow.getString("mtrl_code"));
                checkHelper.checkData(checkParams);
            }
            if (isUpdate || isInsert) {
                boolean judge = (dataRow.existsAndNotEmpty("store_code"));
                // judge2 also covers a change that keeps the store, with the store present only as
                // old_store_code. The bond check then still compares the newly chosen material
                // against the existing store, because store_code is read with fallback to its old
                // value.
                boolean judge2 = (dataRow.existsAndNotEmpty("mtrl_code")) && (dataRow.existsAndNotEmpty("store_code") || dataRow.existsAndNotEmpty("old_store_code"));
                if (judge || judge2) {
                    int bondVal = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(dataRow,"org_code"), "bsp035", true);
                    if (bondVal == 2) {
                        DataRow paramsRow = new DataRowImpl();
                        paramsRow.setString("org_code",DataRowUtils.getStringOrOld(dataRow,"org_code"));
                        paramsRow.setString("mtrl_code",DataRowUtils.getStringOrOld(dataRow,"mtrl_code"));
                        paramsRow.setString("store_code",DataRowUtils.getStringOrOld(dataRow,"store_code"));
                        checkMtrlBondIsEqualStoreBond(paramsRow);
                    }
                }
            }
        }


    }

    /**
     * 生成订单
     */
    @ResponseBody
    @RequestMapping(value = "/smtComOrders", method = RequestMethod.POST)
    public DataRow smtComOrders(@RequestBody final Params params) {
        //用户是供应商时，保存没权限
        supUtilService.checkNotSupUser();
        // Each row goes to supUtilService.smtComOrders on its own. A failure is logged and
        // counted, and the loop moves on, so one bad row does not stop the rest. The two branches
        // below differ only in which message key is used.
        DataRow result = new DataRowImpl();
        DataTable dataTable = params.getObject("data_rows", DataTable.class);
        // An empty table throws SystemException before any row is processed.
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        for(int i = 0; i < dataTable.size(); i++){
            DataRow dataRow = dataTable.get(i);
            try {
                supUtilService.smtComOrders(dataRow);
                continue;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ++errorCount;
                // Only the first three error messages go into the text. Example: 8 rows with 5
                // failures give total 8, success 3, errors 5, and a message listing the first
                // three errors.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount}) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * 更新供应商交货
     */
    @ResponseBody
    @RequestMapping(value = "/updateDlv", method = RequestMethod.POST)
    public void updateDlv(@RequestBody final DataTable params) {
        // Only supplier users may call this. Every row is validated before the single updateTable
        // call at the end, so an error in any row throws before anything is written.
        supUtilService.checkSupUser();

        List<DataRowImpl> rows = params.getRows();
        if (params.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        for (DataRow row : rows) {
            // Each of the three delivery slots pairs a quantity with a date. A positive quantity
            // needs a date, from the row or its old value. A date given with a quantity of 0 or
            // less, from the row or its old value, is passed to checkNumberDataRow with flag value
            // 513L.
            if (row.existsAndNotNull("dlv_qty1") && NumberUtils.greater(row.getNumeric("dlv_qty1"),0)){
                Date dlvDate = DataRowUtils.getDateOrOld(row,"dlv_date1");
                if(dlvDate==null){
                    throw new SystemException(messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("column.dlv_date1")));
                }
            }
            if ((row.existsAndNotNull("dlv_date1")) ){
                if (NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(row,"dlv_qty1"),0)){
                    checkHelper.checkNumberDataRow(row,"dlv_qty1", 513L);
                }
            }

            if (row.existsAndNotNull("dlv_qty2") && NumberUtils.greater(row.getNumeric("dlv_qty2"),0)){
                Date dlvDate = DataRowUtils.getDateOrOld(row,"dlv_date2");
                if(dlvDate==null){
                    throw new SystemException(messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("column.dlv_date2")));
                }
            }

            if ((row.existsAndNotNull("dlv_date2")) ){
                if (NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(row,"dlv_qty2"),0)){
                    checkHelper.checkNumberDataRow(row,"dlv_qty2", 513L);
                }
            }

            if (row.existsAndNotNull("dlv_qty3") && NumberUtils.greater(row.getNumeric("dlv_qty3"),0)){
                Date dlvDate = DataRowUtils.getDateOrOld(row,"dlv_date3");
                if(dlvDate==null){
                    throw new SystemException(messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("column.dlv_date3")));
                }
            }

            if ((row.existsAndNotNull("dlv_date3")) ){
                if (NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(row,"dlv_qty3"),0)){
                    checkHelper.checkNumberDataRow(row,"dlv_qty3", 513L);
                }
            }

            // All three delivery quantities and m_qty use the row value or the old value. Example:
            // 40 + 30 + 40 = 110 against m_qty 100 throws sup.msg.0055 with the material code and
            // both totals, while 30 + 30 + 40 = 100 passes.
            BigDecimal dlvQty1 = DataRowUtils.getNumericOrOld(row,"dlv_qty1");
            BigDecimal dlvQty2 = DataRowUtils.getNumericOrOld(row,"dlv_qty2");
            BigDecimal dlvQty3 = DataRowUtils.getNumericOrOld(row,"dlv_qty3");
            BigDecimal mQty = DataRowUtils.getNumericOrOld(row,"m_qty");
            String mtrlCode = DataRowUtils.getStringOrOld(row,"mtrl_code");

            BigDecimal dlvQtys = dlvQty1.add(dlvQty2).add(dlvQty3);
            if((dlvQtys.compareTo(mQty))>0){
                throw new SystemException(messageHelper.getAsFormat("sup.msg.0055",mtrlCode,dlvQtys,mQty));
            }

            // The keys are copied into a separate set because the loop removes entries from row. A
            // null seq is dropped so it is not written. Null delivery quantities become 0.
            Set<String> keySet = row.keySet();
            HashSet<String> hashSet = new HashSet<>(16);
            hashSet.addAll(keySet);
            Iterator<String> iterator = hashSet.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (row.existsAndIsNull(next) && next.equals("seq")) {
                    row.remove(next);
                }
                if (row.existsAndIsNull(next) && next.equals("dlv_qty1")) {
                    row.setNumeric("dlv_qty1",BigDecimal.ZERO);
                }
                if (row.existsAndIsNull(next) && next.equals("dlv_qty2")) {
                    row.setNumeric("dlv_qty2",BigDecimal.ZERO);
                }
                if (row.existsAndIsNull(next) && next.equals("dlv_qty3")) {
                    row.setNumeric("dlv_qty3",BigDecimal.ZERO);
                }
            }

        }
        // All rows are written in one call to sup_po_mtrl_dt, only after every row has passed the
        // checks above.
        masterDaoHelper.updateTable("sup_po_mtrl_dt",rows);
    }

    /**
     * 接收订单
     */
    @ResponseBody
    @RequestMapping(value = "/recOrders", method = RequestMethod.POST)
    public DataRow recOrders(@RequestBody final Params params) {
        // Supplier-side acceptance. It uses the same per-row pattern as smtComOrders: each row
        // goes to supUtilService.recOrders, failures are counted, and up to three messages are
        // reported.
        supUtilService.checkSupUser();
        DataRow result = new DataRowImpl();
        DataTable dataTable = params.getObject("data_rows", DataTable.class);
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        for(int i = 0; i < dataTable.size(); i++){
            DataRow dataRow = dataTable.get(i);
            try {
                supUtilService.recOrders(dataRow);
                continue;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ++errorCount;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount}) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * 拒绝订单
     */
    @ResponseBody
    @RequestMapping(value = "/noOrders", method = RequestMethod.POST)
    public DataRow noOrders(@RequestBody final Params params) {
        // Supplier-side rejection. Unlike the other batch endpoints it does not collect errors. It
        // throws at the first row whose sup_po_stat is 2 or 3 or whose is_revoke is 'y', and rows
        // earlier in the loop have already been written by then.
        supUtilService.checkSupUser();
        DataRow result = new DataRowImpl();
        DataTable dataTable = params.getObject("data_rows", DataTable.class);
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        DataRow paramsRow = null;
        for(int i = 0; i < dataTable.size(); i++){
            paramsRow = DataRowImpl.create();
            if(2 == dataTable.get(i).getInt("sup_po_stat") || 3 == dataTable.get(i).getInt("sup_po_stat")){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataTable.get(i), "po_code", "sup_po_stat"));
            }
            if("y".equals(dataTable.get(i).getString("is_revoke"))){
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0011",new Object[]{dataTable.get(i).getString("po_code")}));
            }
            paramsRow.clear();
            // Sets the new status to 2. org_code, po_code and the prior status and message are
            // sent as old_ values, which identify the header being changed.
            paramsRow.setInt("sup_po_stat",2);
            paramsRow.setObject("old_sup_po_stat",dataTable .get(i).getObject("sup_po_stat"));
            paramsRow.setObject("old_org_code",dataTable.get(i).getObject("org_code"));
            paramsRow.setObject("old_po_code",dataTable.get(i).getObject("po_code"));
            // The same rejection text from the request params is applied to every selected order.
            paramsRow.setString("po_re_msg",params.getString("po_re_msg"));
            paramsRow.setObject("old_po_re_msg",dataTable.get(i).getObject("po_re_msg"));
            // Records a document log for event EVT_SUP000002 with doc_src_type 6, holding the old
            // and new status and message. A separate log row of type 'm' stores the whole update
            // row.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", dataTable.get(i).getString("org_code"));
            bsLogDto.getBody().setString("evt_code","EVT_SUP000002");
            bsLogDto.getBody().setString("doc_code", dataTable.get(i).getString("po_code"));
            bsLogDto.getBody().setInt("doc_src_type", 6);
            DataRow otherRow = bsLogDto.add("sup_po_hd");
            otherRow.setInt("old_sup_po_stat",dataTable.get(i).getInt("sup_po_stat"));
            otherRow.setInt("sup_po_stat",2);
            otherRow.setString("po_re_msg",params.getString("po_re_msg"));
            otherRow.setString("old_po_re_msg",dataTable.get(i).getString("po_re_msg"));
            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type","m");
            logRow.setString("doc_code", dataTable.get(i).getString("po_code"));
            logRow.setObject("log_data", paramsRow);
            // For each row the header update comes first, then the document log, then the general
            // log.
            masterDaoHelper.updateTable("sup_po_hd",paramsRow);
            bsService.insertBsDocLog(bsLogDto);
            masterDaoHelper.insertImsLog(logRow);
        }
        // Returns an empty row; no counts or message are set, unlike the other batch endpoints.
        return result;
    }

    /**
     * 确认订单
     */
    @ResponseBody
    @RequestMapping(value = "/conOrders", method = RequestMethod.POST)
    public DataRow conOrders(@RequestBody final Params params) {
        //用户是供应商时，保存没权限
        supUtilService.checkNotSupUser();
        // Confirmation by non-supplier users. Each row goes to supUtilService.conOrders, with the
        // same error counting, the cap of three messages, and the same result fields as
        // smtComOrders.
        DataRow result = new DataRowImpl();
        DataTable dataTable = params.getObject("data_rows", DataTable.class);
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        for(int i = 0; i < dataTable.size(); i++){
            DataRow dataRow = dataTable.get(i);
            try {

                supUtilService.conOrders(dataRow);
                continue;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ++errorCount;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount}) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * 撤销订单
     */
    @ResponseBody
    @RequestMapping(value = "/revOrders", method = RequestMethod.POST)
    public DataRow revOrders(@RequestBody final Params params) {
        //用户是供应商时，保存没权限
        supUtilService.checkNotSupUser();
        // Revocation by non-supplier users. Each row goes to supUtilService.revOrders and the
        // result is built the same way as in the other counted batch endpoints.
        DataRow result = new DataRowImpl();
        DataTable dataTable = params.getObject("data_rows", DataTable.class);
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        for(int i = 0; i < dataTable.size(); i++){
            DataRow dataRow = dataTable.get(i);
            try {
                supUtilService.revOrders(dataRow);
                continue;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ++errorCount;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount}) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    //判断物料存放仓库跟物料状态是否一致
    private void checkMtrlBondIsEqualStoreBond(DataRow dataRow){
        // Both flags are reduced to 'y' or 'n' before comparing. Example: a material flagged 'y'
        // in a store whose is_bonded is 'n' throws wms.msg.0005 naming the store and the material.
        String mtrlBond = getMtrlBondProperty(dataRow);
        String storeBond = getStoreBondProperty(dataRow);
        if(!StringUtils.equals(mtrlBond,storeBond)){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0005",dataRow.getString("store_code"),dataRow.getString("mtrl_code")));
        }
    }

    private String getMtrlBondProperty(DataRow dataRow){
        // Loads the material through checkHelper with flag value 4294967307L. An empty or missing
        // wms_bs_mtrl_is_bonded counts as 'n'.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 4294967307L);
        String mtrlBond = "n";
        if(bsMtrlRow.existsAndNotEmpty("wms_bs_mtrl_is_bonded")){
            mtrlBond = bsMtrlRow.getString("wms_bs_mtrl_is_bonded");
        }
        return mtrlBond;
    }

    private String getStoreBondProperty(DataRow dataRow){
        // store_code and org_code must be present before the lookup. Any is_bonded value other
        // than exactly "y", including null, counts as "n".
        checkHelper.checkDataRow(dataRow, new String[] { "store_code", "org_code" }, 3L);
        DataRow bsStoreRow = checkHelper.checkData("bs_store", dataRow, 11L);
        String storeBond = "n";
        if("y".equals(bsStoreRow.getString("is_bonded"))){
            storeBond = "y";
        }
        return storeBond;
    }
}
