/*
 * Backs the lot-number registry screen. A base query joins each bs_lotno_reg row to its material,
 * partner, country, SKU and user names, and the constructor sets defaults and field rules. On
 * save, beforeUpdateRow rejects duplicate lot numbers, validates imported or other-model inserts,
 * and blocks deleting lot numbers that are printed, used or referenced. An interactive insert on
 * this model is marked applied there, and afterUpdate then expands it into lpn_qty rows whose lot
 * numbers come from the organisation's label rule. getPrintData reloads the selected rows by
 * global_id for a label template, and updatePrintData records who printed them and raises the
 * print count.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * bs/批号登记
 */
@DataModel(value="bs/bsLotnoReg")
public class BsLotnoRegModel extends MasterDataModel {
    /**
     * Reads organisation parameters; afterUpdate uses it to fetch the lot-number rule bsp065.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Generates the lot-number codes from a label rule in afterUpdate.
     */
    @Autowired
    private BsService bsService;
    /**
     * Checks the label template and print parameters, and supplies the result row that
     * getPrintData fills and returns.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Turns date columns into strings when the print tool type is 3.
     */
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Custom hook object whose two methods run at the end of getPrintData.
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;
    
    /**
     * Builds the model's fixed query, its defaults and its field rules once per instance.
     */
    public BsLotnoRegModel() {
        setModelCode("bs_lotno_reg");
        // lpn_qty is a constant 0 in every loaded row; a real count only arrives on rows sent for
        // insert, where afterUpdate reads it. All joins are left joins, so a registry row is still
        // listed when a referenced material, partner or user row is missing.
        setBaseSelectSql("""
            select bs_lotno_reg.*,
            0 lpn_qty,
            bs_mtrl.mtrl_name,
            bs_mtrl.mtrl_desc,
            bs_cust.cust_name,
            bs_mtrl.is_led,
            bs_mtrl.is_msd,
            bs_mtrl_msd.msd_lv_code,
            bs_mtrl.munit,
            bs_sup.sup_name,
            bs_mf.mf_name,
            bs_mtrl_sku_hd.sku_name,
            bs_country.country_name,
            ims_org.org_name,
            u1.user_name print_name,
            u2.user_name used_name,
            vi_created_name.created_name,
            vi_updated_name.updated_name
            from bs_lotno_reg
            left join ims_org on bs_lotno_reg.org_code = ims_org.org_code
            left join bs_mtrl on bs_lotno_reg.org_code = bs_mtrl.org_code and bs_lotno_reg.mtrl_code = bs_mtrl.mtrl_code\s
            left join bs_mtrl_msd on bs_lotno_reg.org_code = bs_mtrl_msd.org_code and bs_lotno_reg.mtrl_code = bs_mtrl_msd.mtrl_code\s
            left join bs_cust on bs_lotno_reg.cust_code = bs_cust.cust_code \s
            left join bs_sup on bs_lotno_reg.sup_code = bs_sup.sup_code \s
            left join bs_mf on bs_lotno_reg.mf_code = bs_mf.mf_code \s
            left join bs_country on bs_lotno_reg.country_code = bs_country.country_code \s
            left join bs_mtrl_sku_hd on bs_lotno_reg.org_code = bs_mtrl_sku_hd.org_code and bs_lotno_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_lotno_reg.sku_code = bs_mtrl_sku_hd.sku_code \s
            left join ims_user u1 on bs_lotno_reg.print_by = u1.user_code \s
            left join ims_user u2 on bs_lotno_reg.used_by = u2.user_code \s
            left join vi_created_name on bs_lotno_reg.created_by=vi_created_name.user_code
            left join vi_updated_name on bs_lotno_reg.updated_by=vi_updated_name.user_code""");
        // New rows start unprinted and unused, with source type 1; imported rows overwrite the
        // source type with 2.
        setDefaultValueProvider((dataRow)->{
            dataRow.setString("is_print", "n");
            dataRow.setString("is_lpn_used", "n");
            dataRow.setInt("reg_src_type", 1);
        });
        
        // 批号数量
        addVerificationRule(new UpdateNumberVerificationRule("lotno_qty", 65536L
            , new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
        
        // Relation rules tie each code field to its master table. mtrl_code uses a different flag
        // value from the others, the same value that checkData receives for bs_mtrl in
        // beforeUpdateRow.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(32777L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_mtrl_code", "bs_sup_mtrltf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("cust_mtrl_code", "bs_cust_mtrltf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_mtrl_code", "bs_mf_mtrltf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("country_code", "bs_country", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(9L)));
    }  
    
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // Only rows of this model get a fresh id and source type 2; rows of other models in the
        // same import pass through untouched.
        if(model == this) { // 批号登记
            dataRow.setString("lotno_reg_id", uuidHelper.next());
            dataRow.setInt("reg_src_type", 2); // 导入
        }
    }
    
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        
        // The duplicate check runs for every insert on this model, imported or interactive, before
        // the branches below. A row without mtrl_code is unique on org_code plus lotno alone, so
        // org A with lot L1 clashes with any stored A/L1 row, whatever its material.
        if(event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // 检查批号是否已存在
            String message = "";
            if(currentRow.isNull("mtrl_code")) {
                String getInfo = """
                    select 1 from bs_lotno_reg where org_code=:org_code and lotno =:lotno\s""";
                if(masterDaoHelper.hasData(getInfo, currentRow)) {
                    message = messageHelper.getAsFormat("common.record.multi.column.exists", 
                        checkHelper.getColumnNameAndValue(currentRow, "org_code", "lotno"));
                    throw new BusinessException(message);
                }
            }else {
                // With a material the key widens to org_code, mtrl_code and lotno, so the same lot
                // number may exist under different materials.
                String getInfo = """
                    select 1 from bs_lotno_reg where org_code=:org_code and mtrl_code =:mtrl_code and lotno =:lotno\s""";
                if(masterDaoHelper.hasData(getInfo, currentRow)) {
                    message = messageHelper.getAsFormat("common.record.multi.column.exists", 
                        checkHelper.getColumnNameAndValue(currentRow, "org_code", "mtrl_code", "lotno"));
                    throw new BusinessException(message);
                }
            }
        }
        
        // v is true for an interactive insert on this model, which has no _import_type_ marker.
        // The event is flagged applied here, and afterUpdate inserts the expanded rows itself.
        boolean v = event.getModel() == this
            && "insert".equals(event.getUpdateType()) && currentRow.notExists("_import_type_");
        if(v) {
            event.setApplied(true);
        }

        boolean v1 = ("insert".equals(event.getUpdateType()));
        // This block runs for inserts that are not interactive inserts on this model: imported
        // rows and inserts raised for other models. Each one gets a new lotno_reg_id, which
        // replaces any id it carried.
        if(!v && v1) {
            DataRow params = DataRowImpl.create();
            currentRow.setObject("lotno_reg_id", uuidHelper.next()); // 批号登记Id
            
            // 导入数据标记来源类型
            if(currentRow.exists("_import_type_") && "y".equals(currentRow.getString("_import_type_"))){
                currentRow.setInt("reg_src_type", 2); // 导入
            }
            
            if(currentRow.existsAndNotEmpty("mtrl_code")) {
                // checkData returns the bs_mtrl row. Its is_use_sku flag decides whether a given
                // sku_code is validated or rejected; a row without sku_code passes either way.
                DataRow bsMtrl = checkHelper.checkData("bs_mtrl", currentRow, 32777L);
                // 物料启用批次时校验批次代码
                if("y".equals(bsMtrl.getString("is_use_sku"))) {
                    if(currentRow.existsAndNotNull("sku_code")) {
                        // 校验批次代码，冗余 批次名称
                        params.clear();
                        params.setLong("check_type", 9L);
                        params.setString("model_code", "bs_mtrl_sku_hd");
                        params.setString("sku_code",currentRow.getString("sku_code")); 
                        params.setString("mtrl_code",currentRow.getString("mtrl_code")); 
                        params.setString("org_code",currentRow.getString("org_code")); 
                        DataRow bsMtrlSkuHd = checkHelper.checkData(params);
                        currentRow.setObject("sku_name",bsMtrlSkuHd.getObject("sku_name"));
                    }
                }else { // 如果启用批次没勾选的时，批次 不能填写
                    if(currentRow.existsAndNotNull("sku_code")) {
                        // With SKU off for the material, any non-null sku_code is an error that
                        // names the material.
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0803", currentRow.getString("mtrl_code")));
                    }
                }
            }
            
            // 主表字段校验
            if(currentRow.existsAndNotNull("sup_mtrl_code")) {
                // The supplier material code must match the supplier, org and material on the row.
                // The customer and manufacturer checks below follow the same pattern with their
                // own tables.
                params.clear();
                params.setString("model_code", "bs_sup_mtrltf");
                params.setString("org_code",currentRow.getString("org_code")); 
                params.setString("sup_code",currentRow.getString("sup_code")); 
                params.setString("sup_mtrl_code",currentRow.getString("sup_mtrl_code")); 
                params.setString("mtrl_code",currentRow.getString("mtrl_code")); 
                params.setLong("check_type", 521L);
                checkHelper.checkData(params);
            }
            if(currentRow.existsAndNotNull("cust_mtrl_code")) {
                params.clear();
                params.setString("model_code", "bs_cust_mtrltf");
                params.setString("org_code",currentRow.getString("org_code")); 
                params.setString("cust_code",currentRow.getString("cust_code")); 
                params.setString("cust_mtrl_code",currentRow.getString("cust_mtrl_code")); 
                params.setString("mtrl_code",currentRow.getString("mtrl_code")); 
                params.setLong("check_type", 521L);
                checkHelper.checkData(params);
            }
            if(currentRow.existsAndNotNull("mf_mtrl_code")) {
                params.clear();
                params.setString("model_code", "bs_mf_mtrltf");
                params.setString("org_code",currentRow.getString("org_code")); 
                params.setString("mf_code",currentRow.getString("mf_code")); 
                params.setString("mf_mtrl_code",currentRow.getString("mf_mtrl_code")); 
                params.setString("mtrl_code",currentRow.getString("mtrl_code")); 
                params.setLong("check_type", 521L);
                checkHelper.checkData(params);
            }
            if(currentRow.existsAndNotEmpty("mf_date")) {
                // 制造日期不能晚于当前时间
                if(DateTimeUtils.greater(currentRow.getDate("mf_date"), masterDaoHelper.getServerDateTime())) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.less.equal"
                        , checkHelper.getColumnNameAndValue(currentRow, "mf_date")
                        , messageHelper.get("common.ui.current.time")));
                }
            }
        }
        
        // 已打印、已使用或已被引用的批号不允许删除
        if("delete".equals(event.getUpdateType())) {
            // The delete branch does not test event.getModel(). It loads the stored record by
            // lotno_reg_id, read through getStringOrOld, and checkData returns that record with
            // its is_print and is_lpn_used flags.
            DataRowImpl checkParams = new DataRowImpl();
            checkParams.setString("lotno_reg_id", DataRowUtils.getStringOrOld(currentRow, "lotno_reg_id"));
            checkParams.setString("model_code", "bs_lotno_reg");
            checkParams.setLong("check_type", 1L);
            DataRow bsLotnoReg = checkHelper.checkData(checkParams);
            String message = "";
            // Either flag set to y blocks the delete. The message lists org and lot, plus the
            // material when the row has one.
            if("y".equals(bsLotnoReg.getString("is_print")) 
                    || "y".equals(bsLotnoReg.getString("is_lpn_used"))) {
                checkParams.clear();
                checkParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                checkParams.setString("lotno", DataRowUtils.getStringOrOld(currentRow, "lotno"));
                checkParams.setString("mtrl_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
                if(checkParams.notExistsOrIsEmpty("mtrl_code")) {
                    message = messageHelper.getAsFormat("bs.msg.2804",
                        checkHelper.getColumnNameAndValue(checkParams, "org_code", "lotno"));
                    throw new BusinessException(message);
                }else {
                    message = messageHelper.getAsFormat("bs.msg.2804",
                        checkHelper.getColumnNameAndValue(checkParams, "org_code", "mtrl_code", "lotno"));
                    throw new BusinessException(message);
                }
            }
            // The reference queries filter on lotno only; org_code and mtrl_code are bound into
            // params but are used only to build the message.
            String getQ = """
                select 1 from wms_ro_lpn_dt\s
                where lotno = :lotno""";
            DataRow params = DataRowImpl.create();
            params.setObject("lotno", DataRowUtils.getStringOrOld(currentRow, "lotno"));
            params.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            params.setObject("mtrl_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
            
            // A lot number found in wms_ro_lpn_dt stops the delete, and the message names that
            // table's model.
            if(masterDaoHelper.hasData(getQ, params)) {
                if(params.notExistsOrIsEmpty("mtrl_code")) {
                    message = messageHelper.getAsFormat("bs.msg.2805",
                        checkHelper.getColumnNameAndValue(params, "org_code", "lotno")
                        , messageHelper.get("model_name_key.wms_ro_lpn_dt"));
                }else {
                    message = messageHelper.getAsFormat("bs.msg.2805",
                        checkHelper.getColumnNameAndValue(params, "org_code", "mtrl_code", "lotno")
                        , messageHelper.get("model_name_key.wms_ro_lpn_dt"));
                }
                throw new BusinessException(message);
            }
            // Same test against qc_cl_lpn, reusing params.
            getQ = """
                select 1 from qc_cl_lpn\s
                where lotno = :lotno""";
            
            if(masterDaoHelper.hasData(getQ, params)) {
                if(params.notExistsOrIsEmpty("mtrl_code")) {
                    message = messageHelper.getAsFormat("bs.msg.2805",
                        checkHelper.getColumnNameAndValue(currentRow, "org_code", "lotno")
                        , messageHelper.get("model_name_key.qc_cl_lpn"));
                }else {
                    message = messageHelper.getAsFormat("bs.msg.2805",
                        checkHelper.getColumnNameAndValue(currentRow, "org_code", "mtrl_code", "lotno")
                        , messageHelper.get("model_name_key.qc_cl_lpn"));
                }
                throw new BusinessException(message);
            }
        }
    }
 
    /**
     * Expands an interactive insert after the save. For example, a first insert row with lpn_qty 3
     * yields three rows copied from it, each with its own lotno from the rule and a new
     * lotno_reg_id. The three rows are inserted in one insertTable call, logged with type a, and
     * returned in result.rows.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // This branch runs when the saved table holds any interactive insert row, whatever the
        // order of the rows.
        if(hasInteractiveInsert(dataTable)) {
            // 数量取 保存前数据的 LPN箱数。
            // An edited or deleted first row may not carry lpn_qty.
            int capacity = DataRowUtils.getIntOrDef(dataTable.getRows().get(0), "lpn_qty", 0);
            // capacity only presizes the two lists, so a zero or missing value still works.
            List<DataRow> needAddRows = new ArrayList<>(capacity);
            List<DataRow> logAddRows = new ArrayList<>(capacity);
            DataRow firstAddRow = null;
            long addCount = 0;
            // firstAddRow is the first insert row in table order; unlike hasInteractiveInsert,
            // this loop does not look at _import_type_. Only that row's lpn_qty counts, and it is
            // nulled before copying, so the copies carry null lpn_qty rather than the count.
            for(DataRow dataRow : dataTable.getRows()) {
                if("insert".equals(dataRow.getString("_update_type_")) 
                    && firstAddRow == null) {
                    addCount = dataRow.getInt("lpn_qty");
                    dataRow.setNull("lpn_qty");
                    firstAddRow = dataRow;
                }
            }
            // (1-9999)
            if(addCount > 9999 || addCount < 1){
                // A count outside 1 to 9999, including 0 when lpn_qty is 0, aborts with a
                // SystemException before any code is requested.
                throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error", 
                    messageHelper.get("bs.msg.2213"), 1, 9999));
            }
            List<String> codes = null;
            // 根据 First数据 赋值
            if(firstAddRow != null){
                // 获取批号生成规则
                String prmValue = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp065", true);
                // The rule code from org parameter bsp065, the count and the first row's partner
                // fields go to createLabelCode. The returned list must hold at least addCount
                // codes, or codes.get throws.
                DataRow params = new DataRowImpl();
                params.setString("label_rule_code", prmValue);
                params.setLong("count", addCount);
                params.setString("mtrl_code", firstAddRow.getString("mtrl_code"));
                params.setString("sup_code", firstAddRow.getString("sup_code"));
                params.setString("sup_mtrl_code", firstAddRow.getString("sup_mtrl_code"));
                params.setString("cust_code", firstAddRow.getString("cust_code"));
                params.setString("country_code", firstAddRow.getString("country_code"));
                params.setString("org_code", firstAddRow.getString("org_code"));
                // 获取批号集合
                codes = bsService.createLabelCode(params);
                int index = 0;
                // Each copy starts from all fields of firstAddRow, so its _update_type_ is insert
                // and the check below holds for every copy. index walks codes in order, so the
                // first code goes to the first copy.
                for(int i = 0 ; i < addCount ; i++){
                    DataRowImpl dataRow = new DataRowImpl();
                    dataRow.addAll(firstAddRow);
                    if("insert".equals(dataRow.getString("_update_type_"))){
                        dataRow.setString("lotno", codes.get(index++));
                        dataRow.setString("lotno_reg_id", uuidHelper.next());
                        needAddRows.add(dataRow);
                        // One log row per new record, keyed by its lot number and carrying the
                        // full row as data.
                        DataRow logRow = new DataRowImpl();
                        logRow.setString("log_type", "a");
                        logRow.setString("doc_code", dataRow.getString("lotno"));
                        logRow.setObject("log_data", dataRow);
                        logAddRows.add(logRow);
                    }
                }
                // 保存到数据库中.
                masterDaoHelper.insertTable("bs_lotno_reg", needAddRows);
                // 刷写日志 
                masterDaoHelper.insertImsLog(logAddRows);
            }
            // result.rows gets the generated rows, not the row sent by the client.
            result.setObject("rows", needAddRows);
        }
    }
    
    /**
     * Returns true as soon as one row is an insert without the _import_type_ marker. A table
     * holding only imported rows, or no inserts at all, returns false, and afterUpdate then does
     * nothing.
     */
    private boolean hasInteractiveInsert(final DataTable dataTable) {
        for(DataRow dataRow : dataTable.getRows()) {
            if("insert".equals(dataRow.getString("_update_type_")) && dataRow.notExists("_import_type_")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @api {post} /bs/bsLotnoReg/getPrintData 获取打印数据
     * @apiGroup bs
     * @apiName getPrintData   
     * @apiParam (param) {String} label_temp_code 标签模板代码
     * @apiParam (param) {Int} print_method 打印方式
     * @apiParam (param) {DataTable} select_data 需要打印的数据
     * @apiParamExample {json} Request-Example:
{
  "label_temp_code": "string",
  "print_method": 1,
  "select_data": "DataTable需要特殊处理"
 }
     * @apiSuccess (result) {DataRow} result 
     * @apiSuccess (result) {DataTable} print_datas 打印数据
     * @apiParamExample {json} Success-Response:
{
  "print_datas": {}
}
@apiUse Result
     */
    @PostMapping("/getPrintData")
    @ResponseBody
    public DataRow getPrintData(final @RequestBody Params params) {
        // All three parameters are required before the template check runs.
        checkHelper.checkParams(params, new String[] {"label_temp_code", "print_method", "select_data"}, 3L);
        // 检查打印数据
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // Rows are reloaded from the database by global_id, so the printed values come from stored
        // data rather than from the client's select_data.
        String sql = getBaseSelectSql() + " where bs_lotno_reg.global_id in (:global_list) order by bs_lotno_reg.global_id";
        // 获取选中数据
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<String>(16);
        // Ids collect in globalList, and a query runs whenever segIndex has reached 500 or the
        // last element is read. globalList is cleared after each query, while segIndex keeps
        // counting. An empty select_data runs no query and yields an empty print table.
        int segIndex = 0;
        for(int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            segIndex ++;
            if(segIndex >= 500 || index >= selectDataTable.size() - 1) {
                // 查询数据
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                // Each query's rows are merged into printDataTable, and that chunk's column
                // attributes are applied as well.
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }
        checkHelper.translationColumnMap(printDataTable);

        // Print tool type 3 gets the four date columns as formatted strings; other tool types keep
        // the values as loaded.
        if(result.getInt("prt_tool_type") == 3) { // 格式化日期字段
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
            for(DataRow dataRow : printDataTable.getRows()) {
                for(String key : dateAttrKeyList) {
                    if(dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    } 
                }
            }
        }
        printDataTable.setTableName("bs_lotno_reg");
        result.setObject("print_datas", printDataTable);
        
        // 调用定制java实现方法。
        checkHelper.checkCustomInterfaceCall(() -> { 
            // The first custom hook sees print_datas already set on result.
            bsServiceIntercept.getPrintDataOfLotnoReg(params, result);
        });
        // 调用接口打印数据接口
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // 调用定制java实现方法。
        checkHelper.checkCustomInterfaceCall(() -> { 
            // cur_uri is added to params just before this second hook, so only this hook sees the
            // request URI.
            bsServiceIntercept.bsGetWebPrintDataApi(params, result);
        });
        return result;
    }
    
    /**
     * 处理已经打印
     * 更新is_print PRINT_BY PRINT_DATE
     * 
     * @api {post} /bs/bsLotnoReg/updatePrintData 更新打印数据
     * @apiGroup bs
     * @apiName updatePrintData
     * @apiParam (param) {[]DataRow} select_data 需要更新的数据
     * @apiParamExample {json} Request-Example:
{
  "select_data": [{}]                            	
}
 * @apiSuccess (result) {DataRow} result
 * @apiSuccess (result) {DataRow} update_list 根据lotno_reg_id的更新列表
 * @apiParamExample {json} Success-Response:
{
    "update_list": [
      {
        "global_id": "string",
        "lotno": "string",
        "is_print": "string",
        "print_by": "string",
        "print_cn": 0
      }
    ]
}
@apiUse Result
 */
    @PostMapping("/updatePrintData")
    @MasterTransactional 
    @ResponseBody
    public DataRow updatePrintData(final @RequestBody Params params) {
        // select_data is required and is read as a DataTable.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 
            5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for(DataRow dataRow : selectData.getRows()) {
            // 更新bs_lotno_reg数据
            DataRow updateRow = DataRowImpl.create();
            // BsUtils copies the listed columns from the selected row into updateRow before the
            // new values below are set.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[] {"global_id", "is_print", "print_by", "print_cn", "lotno"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            // print_date comes from the database server clock, not the application host.
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // old_lotno_reg_id gives updateTable the record id taken from the selected row.
            updateRow.setObject("old_lotno_reg_id", dataRow.getObject("lotno_reg_id"));
            // print_cn counts prints: a row sent with print_cn 2 is stored as 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1);
            updateList.add(updateRow);
        }
        // 更新
        masterDaoHelper.updateTable("bs_lotno_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }
}
