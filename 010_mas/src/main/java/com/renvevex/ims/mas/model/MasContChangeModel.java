/*
 * Maintains container change documents. Each document has a header row in mas_cont_change, detail
 * lines in mas_cont_change_dt, LPN rows in mas_cont_change_lpn, and a history of audit withdrawals
 * in bs_unapply_log. A new header starts at audit stat 1, and only at that stat can it be updated
 * or deleted. Confirm moves it to 2; unsubmit returns it to 1 and records a reason; close moves it
 * from 2 to 3. Stock on hand comes from selectMtrlStockQtys, which sums bs_lpn_stock. That figure
 * fills detail rows on select and import, and caps detail quantities when the header's
 * cont_change_type is 2.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under the mas/masContChange path and takes part in the confirm, unsubmit and
 * close-document operations through the three interfaces.
 */
@DataModel("mas/masContChange")
public class MasContChangeModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation, CloseDocOperation {

    /**
     * Generates document codes on header insert and writes business document logs on unsubmit and
     * close.
     */
    @Autowired
    private BsService bsService;

    /**
     * Sets up the model once: header SQL, rules, defaults, and the three sub-models in the order
     * they are added.
     */
    public MasContChangeModel() {
        setModelCode("mas_cont_change");
        // Uses left joins, so a header still appears when its org, store, dept or user reference
        // has no match. ims_user is joined twice, as au and cu, because audit and close users are
        // looked up separately.
        setBaseSelectSql("select mas_cont_change.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_store.store_name ,\n" +
                "ims_dept.dept_name,\n" +
                "au.user_name as audit_name,\n" +
                "cu.user_name as close_name\n" +
                "from mas_cont_change\n" +
                "left join ims_org on mas_cont_change.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_cont_change.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_cont_change.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store on mas_cont_change.org_code =bs_store.org_code and mas_cont_change.store_code=bs_store.store_code \n" +
                "left join ims_dept on mas_cont_change.org_code = ims_dept.org_code and mas_cont_change.dept_code =ims_dept.dept_code\n" +
                "left join ims_user au on mas_cont_change.audit_by  = au.user_code\n" +
                "left join ims_user cu on mas_cont_change.close_by = cu.user_code\n");

        // The org_code on a header must match a row in ims_org.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // cont_change_code is also overwritten on insert in beforeUpdateRow with a code from
        // bsService.
        setAutoCodeColumns("cont_change_code");
        // New headers start at audit stat 1, the state that confirm and the update/delete check
        // require. cont_change_type is cleared so the user must choose it.
        setDefaultValueProvider((values) -> {
            values.setInt("cont_change_audit_stat", 1);
            values.setNull("cont_change_type");
        });

        //定义明细
        SubDataModel subDataModel = new SubDataModel("mas_cont_change_dt");
        // stock_qty is a zero placeholder column cast to numeric(20,6); subAfterSelect replaces it
        // with real stock per row. The named parameters restrict the lines to one header's
        // org_code and cont_change_code.
        subDataModel.setBaseSelectSql("select mas_cont_change_dt.*,bs_mtrl.mtrl_name as cont_name,bs_mtrl.mtrl_desc as cont_desc,cast (0 as numeric(20,6)) stock_qty,"
                + "vi_created_name.created_name,vi_updated_name.updated_name \n"
                + "from mas_cont_change_dt\n"
                + "left join bs_mtrl on bs_mtrl.org_code =mas_cont_change_dt.org_code and bs_mtrl.mtrl_code =mas_cont_change_dt.cont_code\n"
                + "left join vi_created_name on mas_cont_change_dt.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on mas_cont_change_dt.updated_by=vi_updated_name.user_code\n"
                + "where mas_cont_change_dt.org_code =:org_code and mas_cont_change_dt.cont_change_code =:cont_change_code \n");
        // cont_code on a detail line must exist in vi_bs_cont. cont_name and cont_desc are the
        // display columns tied to that lookup.
        subDataModel.addVerificationRule(new UpdateRelationVerificationRule("cont_code", "vi_bs_cont", CoreUtils.bitOr(9L)
                , "cont_name", "cont_desc"));
        // cont_change_qty is range-checked between zero and DbConstants.INT_MAX_VALUE.
        subDataModel.addVerificationRule(new UpdateNumberVerificationRule("cont_change_qty", 98307L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // seq is numbered automatically, starting from 1.
        subDataModel.setAutoIncColumnCode("seq");
        subDataModel.setAutoIncBaseNum(1);
        add(subDataModel);

        // LPN rows carry no verification rules of their own; they only join bs_mtrl for the
        // container name and description.
        SubDataModel masContChangeLpnSub = new SubDataModel("mas_cont_change_lpn");
        masContChangeLpnSub.setBaseSelectSql("select mas_cont_change_lpn.*,bs_mtrl.mtrl_name cont_name ,bs_mtrl.mtrl_desc cont_desc\n" +
                "from mas_cont_change_lpn\n" +
                "left join bs_mtrl on mas_cont_change_lpn.org_code =bs_mtrl.org_code and mas_cont_change_lpn.cont_code =bs_mtrl.mtrl_code\n" +
                "where mas_cont_change_lpn.org_code =:org_code and mas_cont_change_lpn.cont_change_code =:cont_change_code\n");
        add(masContChangeLpnSub);

        // Links withdrawal records through the header's global_id. unSubmitRow writes them with
        // unapply_global_id set to that same value.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");

        // unapplylog_inc comes from a sequence in unSubmitRow, so descending order lists the
        // newest withdrawal first.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * cont_code is a detail column, not a header column. A filter on it is therefore turned into a
     * raw SQL exists condition, so it selects headers that have at least one matching line.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        //精确查询到单头
        Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("cont_code");
        if (CollectionUtils.isNotEmpty(conditionDtos)) {
            // Only one condition is rewritten; if several cont_code conditions were sent, any one
            // of them is used.
            ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The user's value is moved into fixedParams before the condition value is replaced,
            // so it binds as :cont_code inside the subquery. xx refers to the outer header row.
            fixedParams.setObject("cont_code", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue("exists (select 1 from mas_cont_change_dt ct\n" +
                    "where ct.org_code =xx.org_code and ct.cont_change_code=xx.cont_change_code and ct.cont_code =:cont_code )");
        }
    }

    /**
     * After detail lines load, each line's stock_qty placeholder is filled. It uses org_code and
     * store_code from params and cont_code from the line, running one stock query per line.
     */
    protected void subAfterSelect(AbstractModel model, DataRow params, DataTable dataTable) {
        if (model == getModel("mas_cont_change_dt")) {
            DataRow stockParams = new DataRowImpl();
            DataRow stockRow=null;
            for (int i = 0; i < dataTable.size(); i++) {
                // stockParams is reused across iterations, so it is cleared first to drop the
                // previous line's values.
                stockParams.clear();
                stockParams.setString("org_code", params.getString("org_code"));
                stockParams.setString("store_code", params.getString("store_code"));
                stockParams.setString("mtrl_code", dataTable.get(i).getString("cont_code"));
                stockRow = selectMtrlStockQtys(stockParams);
                dataTable.get(i).setNumeric("stock_qty", stockRow.getNumeric("stock_qty"));
            }
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The inherited checks run before the document-specific ones.
        super.beforeUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
            //插入
            if (isInsert || isUpdate) {
                // On header insert the code comes from the MAS_CONT_CHANGE_CODE numbering rule for
                // the row's org, replacing any value the client sent.
                if (isInsert) {
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("dn_rule_code", "MAS_CONT_CHANGE_CODE");
                    event.getCurrentRow().setString("cont_change_code", bsService.createCode(params));
                }
            }
            //未提交才可更新删除
            if (isUpdate || isDelete) {
                // getStringOrOld falls back to the old value, so the key is found even when the
                // current row of a delete or partial update lacks org_code or cont_change_code.
                // The stored header must be at audit stat 1, otherwise the change is refused.
                DataRow param = DataRowImpl.create();
                param.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                param.setString("cont_change_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "cont_change_code"));
                DataRow dataRow = checkHelper.checkData("mas_cont_change", param, 1L);
                checkHelper.checkStat(dataRow, "cont_change_code", "cont_change_audit_stat", 1);
            }
        }
        // A new detail line must carry its full key and a parent header that exists. The parent is
        // read from the database rather than trusted from the client.
        if (event.getModel() == getModel("mas_cont_change_dt") && "insert".equals(event.getUpdateType())) {
            DataRow currentRow = event.getCurrentRow();
            checkHelper.checkDataRow(currentRow, new String[]{"org_code", "cont_change_code", "cont_code"}, 3L);

            DataRow checkRow = DataRowImpl.create();
            //查询父记录
            checkRow.setString("cont_change_code", currentRow.getString("cont_change_code"));
            checkRow.setString("org_code", currentRow.getString("org_code"));
            DataRow parentDataRow = checkHelper.checkData("mas_cont_change", checkRow, 1L);
            // For type 2 the line quantity must not exceed stock in the header's store. For
            // example, quantity 10 against stock 8 raises mas.msg.0530 with 10 and 8.
            if (2 == parentDataRow.getInt("cont_change_type")) {
                DataRow stockRow = DataRowImpl.create();
                stockRow.setString("org_code", parentDataRow.getString("org_code"));
                stockRow.setString("store_code", parentDataRow.getString("store_code"));
                stockRow.setString("mtrl_code", currentRow.getString("cont_code"));
                if (currentRow.existsAndNotEmpty("storeloc_code")) {
                    stockRow.setString("storeloc_code", currentRow.getString("storeloc_code"));
                }
                stockRow = selectMtrlStockQtys(stockRow);
                BigDecimal stockQty = stockRow.getNumeric("stock_qty");
                //变更数量不能大于库存
                if (NumberUtils.greater(currentRow.getNumeric("cont_change_qty"), stockQty)) {
                    String msg = messageHelper.getAsFormat("mas.msg.0530", new Object[]{currentRow.getNumeric("cont_change_qty"), stockQty});
                    throw new BusinessException(msg);
                }
            }
        }
    }

    /**
     * Before saving, detail lines under each header are checked for duplicates. The key is built
     * from whichever of org_code, cont_change_code and cont_code are present and non-empty.
     */
    @Override
    protected void beforeUpdate(final DataTable dataTable) {
        super.beforeUpdate(dataTable);
        dataTable.forEach((dataRow) -> {
            // The map is created per header row, so duplicates are detected only within one
            // document's lines.
            Map<String, String> map = new HashMap<>(16);
            if (dataRow.exists("mas_cont_change_dt")) {
                DataTable dtTable = dataRow.getObject("mas_cont_change_dt", DataTable.class);
                List<DataRowImpl> dataRows = dtTable.getRows();
                for (DataRowImpl dr : dataRows) {
                    List<String> columnCodes = new ArrayList<>();
                    if (dr.existsAndNotEmpty("org_code")) {
                        columnCodes.add("org_code");
                    }
                    if (dr.existsAndNotEmpty("cont_change_code")) {
                        columnCodes.add("cont_change_code");
                    }
                    if (dr.existsAndNotEmpty("cont_code")) {
                        columnCodes.add("cont_code");
                    }
                    String unique = checkHelper.getColumnNameAndValue(dr, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    // Duplicates are marked, not thrown. The first line with a key is kept, and
                    // each later line with the same key gets _error_message_. For example, two
                    // lines with the same org, document and container leave only the second one
                    // flagged.
                    if ("y".equals(isUnique)) {
                        dr.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{unique}));
                    } else {
                        map.put(unique, "y");
                    }
                }
            }
        });
    }


    /**
     * Checks each detail line during a virtual import before it is added. The container must exist
     * in bs_mtrl with a bs_mtrl_mas entry of mas_mtrl_type 1, and its is_valid must be y.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        if ("mas_cont_change_dt".equals(event.getModel().getModelCode()) && "insert".equals(event.getUpdateType())) {
            DataRow currentRow = event.getCurrentRow();
            DataRow parentDataRow = event.getParentRow();
            checkHelper.checkParams(currentRow, new String[]{"cont_code"}, 3L);

            String sql = "select m.is_valid from bs_mtrl m inner join bs_mtrl_mas mm on mm.org_code=m.org_code and mm.mtrl_code=m.mtrl_code where mm.mas_mtrl_type=1 and mm.org_code=:org_code and mm.mtrl_code=:cont_code";
            DataRow checkRow = DataRowImpl.create();
            BsUtils.copyNotBlankValue(currentRow, checkRow, new String[]{"org_code", "cont_code"});
            DataRow masContRow = masterDaoHelper.selectOne(sql, checkRow);
            // A missing container is raised as a SystemException naming the org_code and cont_code
            // looked up; an invalid one is a BusinessException.
            if (masContRow == null) {
                throw new SystemException(checkHelper.getColumnUndefinedMsg(checkRow, new String[]{"org_code", "cont_code"}));
            }
            if (!"y".equals(masContRow.getString("is_valid"))) {
                //实体容器编码${cont_code}在组织${org_code}不是有效的.
                throw new BusinessException(messageHelper.getAsFormat("common.not.enabled.with.org", new Object[]{messageHelper.getColumn("cont_code"), checkRow.getString("cont_code"), checkRow.getString("org_code")}));
            }

            // Applies the same type 2 stock cap as beforeUpdateRow, but against the parent row
            // passed by the import, not a database read.
            if (2 == parentDataRow.getInt("cont_change_type")) {
                DataRow stockRow = DataRowImpl.create();
                stockRow.setString("org_code", parentDataRow.getString("org_code"));
                stockRow.setString("store_code", parentDataRow.getString("store_code"));
                stockRow.setString("mtrl_code", currentRow.getString("cont_code"));
                if (currentRow.existsAndNotEmpty("storeloc_code")) {
                    stockRow.setString("storeloc_code", currentRow.getString("storeloc_code"));
                }
                stockRow = selectMtrlStockQtys(stockRow);
                BigDecimal stockQty = stockRow.getNumeric("stock_qty");
                currentRow.setNumeric("stock_qty", stockQty);
                //变更数量不能大于库存
                if (NumberUtils.greater(currentRow.getNumeric("cont_change_qty"), stockQty)) {
                    String msg = messageHelper.getAsFormat("mas.msg.0530", new Object[]{currentRow.getNumeric("cont_change_qty"), stockQty});
                    throw new BusinessException(msg);
                }
            }

            // Runs for every imported line regardless of type, so stock_qty is always filled; for
            // type 2 this repeats the query above. uncmp_qty starts equal to the change quantity.
            DataRow stockParams = new DataRowImpl();
            stockParams.setString("org_code", parentDataRow.getString("org_code"));
            stockParams.setString("store_code", parentDataRow.getString("store_code"));
            stockParams.setString("mtrl_code", currentRow.getString("cont_code"));
            if (currentRow.existsAndNotEmpty("storeloc_code")) {
                stockParams.setString("storeloc_code", currentRow.getString("storeloc_code"));
            }
            DataRow stockRow = selectMtrlStockQtys(stockParams);
            currentRow.setNumeric("stock_qty", stockRow.getNumeric("stock_qty"));
            currentRow.setNumeric("uncmp_qty", currentRow.getNumeric("cont_change_qty"));
        }

    }

    /**
     * Acts only on the import step of a virtual import into detail lines. It merges lines already
     * in the grid with the rows read from the file, then marks duplicate containers.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import")) && "mas_cont_change_dt".equals(importParams.getString("model_code"))) {
            Map<String, String> map = new HashMap<>(16);
            DataTable dataTable = null;
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            if (importParams.exists("mas_cont_change_dt")) {
                DataTable gridDataTable = importParams.getObject("mas_cont_change_dt", DataTable.class);
                // An empty or absent grid leaves the file rows as they are; otherwise the grid
                // rows are merged with them.
                if (gridDataTable.isEmpty()) {
                    dataTable = excelDataTable;
                } else {
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                }
            } else {
                dataTable = excelDataTable;
            }
            List<String> columnCodes = new ArrayList<>();
            // The duplicate key is org_code plus cont_code. A row without cont_code is never
            // checked or recorded in the map.
            for (DataRowImpl dr : dataTable.getRows()) {
                if (dr.existsAndNotEmpty("org_code")) {
                    columnCodes.add("org_code");

                }
                if (dr.existsAndNotEmpty("cont_code")) {
                    columnCodes.add("cont_code");
                    String unique =checkHelper.getColumnNameAndValue(dr, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    if ("y".equals(isUnique)) {
                        dr.setString("_error_message_", checkHelper.getColumnExistsMsg(dr, new String[]{"cont_code"}));
                    } else {
                        map.put(unique, "y");
                    }
                    //去除更新记录
                    if (dr.existsAndNotEmpty("updated_date")) {
                        dr.clear();
                    }

                    columnCodes.clear();
                }
            }
            // Rebuilds the result after rows were marked or cleared.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Delegates to the inherited routine; the per-row work is overridden in confirmRow.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Delegates to the inherited routine; the per-row work is overridden in unSubmitRow.
     */
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Delegates to the inherited routine; the per-row work is overridden in closeDocRow.
     */
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    /**
     * Confirms one header. The stored header must be at audit stat 1 and have at least one detail
     * line; otherwise mas.msg.0527 is raised with the document code.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        super.confirmRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{1});
        String sql = "select 1 from mas_cont_change_dt where org_code = :org_code and cont_change_code = :cont_change_code ";
        if (!masterDaoHelper.hasData(sql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0527", new Object[]{dataRow.getString("cont_change_code")}));
        }

        //检验成功，更新审核状态
        DataRow updateParams = new DataRowImpl();
        // Moves the header to audit stat 2 and stamps the current user, or null when there is
        // none, with the server time.
        updateParams.setObject("cont_change_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // Fills updateParams for the listed columns from the stored row read above, so the update
        // works from database values, not the request row.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"cont_change_audit_stat", "audit_by",
                "org_code", "cont_change_code"});
        masterDaoHelper.updateTable("mas_cont_change", updateParams);
    }

    /**
     * Withdraws an audit. The stored header must be at audit stat 2 and its cont_change_stat must
     * be 1.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        super.unSubmitRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{2});
        checkHelper.checkStat(row, "cont_change_stat", "cont_change_stat", 1);
        //取消审核原因
        String reason = params.getString("reason");

        // Reads cont_change_stat from the request row; the check above used the stored row.
        int contChangeStat = dataRow.getInt("cont_change_stat");
        //验证状态
        if (1 != contChangeStat) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_change_code", "cont_change_stat"));
        }

        //撤销审核状态
        DataRow updateParams = new DataRowImpl();
        // Returns the header to audit stat 1 and clears the audit user and date, which makes it
        // editable again under beforeUpdateRow.
        updateParams.setObject("cont_change_audit_stat", 1);
        updateParams.setNull("audit_by");
        updateParams.setNull("audit_date");
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"cont_change_audit_stat", "audit_by",
                "org_code", "cont_change_code"});
        masterDaoHelper.updateTable("mas_cont_change", updateParams);

        // Writes the system log, then the business document log with event EVT_BS00031, then the
        // withdrawal record with the reason from params. The record is keyed by a new sequence
        // value and linked to the header's global_id.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031");
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Closes a confirmed document. It requires audit stat 2 and cont_change_stat 2, then sets
        // audit stat 3 with the closing user and server time.
        super.closeDocRow(params, dataRow);
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{2});
        checkHelper.checkStat(row, "cont_change_code", "cont_change_stat", 2);
        //检验成功，更新审核状态
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("cont_change_audit_stat", 3);
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        // remark is included in the columns filled from the stored row.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[]{"cont_change_audit_stat", "close_by",
                "org_code", "cont_change_code", "remark"});
        masterDaoHelper.updateTable("mas_cont_change", updateParams);

        // Logs the close in both logs with event EVT_BS00030.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
        insertBsDocLog(updateParams, "EVT_BS00030");
    }

    /**
     * Writes a system log entry of type m. The whole updateParams row becomes the log data, and
     * remark is the translated button label passed in.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"cont_change_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * getStringOrOld is used because updateParams may hold org_code and cont_change_code only as
     * old values. doc_src_type is fixed at 2, and the updated header values are attached under
     * mas_cont_change.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_change_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("mas_cont_change").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Reloads the header by org_code and cont_change_code, falling back to old values. It rejects
     * the call unless the stored audit stat is one of statValues, then returns the stored row for
     * the caller to use.
     */
    private DataRow checkAuditStatByCheckData(DataRow dataRow, int[] statValues) {
        DataRow checkPmnAuditStatParams = new DataRowImpl();
        checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkPmnAuditStatParams.setString("cont_change_code", DataRowUtils.getStringOrOld(dataRow, "cont_change_code"));
        DataRow checkedRow = checkHelper.checkData("mas_cont_change", checkPmnAuditStatParams, 1L);
        checkHelper.checkStat(checkedRow, "cont_change_code", "cont_change_audit_stat", statValues);
        return checkedRow;
    }


    /**
     * HTTP POST endpoint under the model path that returns the stock for one material in one
     * store. All three keys are required.
     */
    @ResponseBody
    @PostMapping(value = "/selectMtrlStock")
    public DataRow selectMtrlStock(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 3L);
        DataRow row = selectMtrlStockQtys(params);
        return row;
    }

    /**
     * Sums lpn_qty over bs_lpn_stock for one org, store and material, counting only rows that pass
     * every filter in the SQL. Only those three keys are copied from params, so other keys such as
     * storeloc_code are not bound. For example, matching LPNs of 5 and 3 give stock_qty 8.
     */
    public DataRow selectMtrlStockQtys(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 3L);
        DataRow row = new DataRowImpl();
        String sql = "select sum(lpn_qty) stock_qty from bs_lpn_stock s\n" +
                "where s.mtrl_code=:mtrl_code\n" +
                "and s.org_code=:org_code\n" +
                "and s.store_code=:store_code\n" +
                "and s.lpn_qty >0 and s.qlty_stat<>1 and s.is_scrap ='n'\n" +
                "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n";
        DataRow lpnStockParams = new DataRowImpl();
        lpnStockParams.setString("org_code", params.getString("org_code"));
        lpnStockParams.setString("store_code", params.getString("store_code"));
        lpnStockParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow lpnStockRow = masterDaoHelper.selectOne(sql, lpnStockParams);
        // SUM over no rows yields a null value rather than no row, so both a null result and an
        // empty stock_qty become zero. Callers can always read stock_qty as a number.
        if (lpnStockRow == null || !lpnStockRow.existsAndNotEmpty("stock_qty")) {
            row.setNumeric("stock_qty", BigDecimal.ZERO);
        } else {
            row.setNumeric("stock_qty", lpnStockRow.getNumeric("stock_qty"));
        }
        return row;
    }
}
