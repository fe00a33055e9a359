/*
 * Defines the data model for container records (mas_cont). The constructor sets the list query,
 * default values for new rows, store_code as the update WHERE column, relation rules and
 * delete-reference rules. Before a row of this model is inserted or updated, beforeUpdateRow
 * checks the store and the location status, then checkContDate tests the date fields against the
 * server time and against each other. The getPrintData endpoint validates the print request, loads
 * the selected containers by global_id, converts the columns and may format dates, then passes the
 * request and result to an intercept hook.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 容器(MasCont)数据模型类
 */
@DataModel("mas/masCont")
public class MasContModel extends MasterDataModel {

    /**
     * Checks the label template in getPrintData; the row it returns becomes the endpoint's result.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Used only when prt_tool_type is 3, to turn date columns into formatted strings.
     */
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Last step of getPrintData, called with the finished params and result.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    public MasContModel() {
        setModelCode("mas_cont");
        // Left joins keep every container row even when a referenced org, model, store, supplier
        // or manufacturer row is missing; the joined names are then null. The model and store
        // joins also match org_code, so their codes resolve only within the container's own
        // organization.
        String baseSql = "select mas_cont.*,mas_cont_md.cont_md_name,mas_cont_md.cont_md_type,bs_store.store_name,bs_sup.sup_name,bs_mf.mf_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_cont\n" +
                "left join ims_org on mas_cont.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_cont.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_cont.updated_by=vi_updated_name.user_code\n" +
                "left join mas_cont_md on mas_cont_md.org_code = mas_cont.org_code and mas_cont_md.cont_md_code =mas_cont.cont_md_code \n" +
                "left join bs_store on bs_store.org_code =mas_cont.org_code and bs_store.store_code =mas_cont.store_code \n" +
                "left join bs_sup on bs_sup.sup_code =mas_cont.sup_code \n" +
                "left join bs_mf on bs_mf.mf_code = mas_cont.mf_code\n";

        setBaseSelectSql(baseSql);
        // The loc_stat set here is the field that beforeUpdateRow compares with 2 on insert.
        setDefaultValueProvider(values -> {
                values.setString("is_valid", "y");
                values.setInt("loc_stat", 1);
                values.setInt("cont_stat", 0);
                values.setInt("cont_src_type", 0);
        });

        setUpdateWhereColumns(new String[]{"store_code"});

        //主表基类校验规则
        //1.组织或者组织关联表数据是否可用校验
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // Each relation rule links a column of this row to the table it references; each table
        // gets its own flag mask built by CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(65545L)));

        addVerificationRule(new UpdateRelationVerificationRule("storeloc_code", "bs_storeloc",
                CoreUtils.bitOr(1033L)));

        addVerificationRule(new UpdateRelationVerificationRule("cont_md_code", "mas_cont_md",
                CoreUtils.bitOr(521L)));

        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",
                CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf",
                CoreUtils.bitOr(9L)));

        //2.删除时参照流转表是否存在校验
        addVerificationRule(new DeleteReferenceVerificationRule("mas_cont_flow_lpn"));
        // Per the comment above, these rules check on delete whether the container is still
        // referenced by the three flow tables.
        addVerificationRule(new DeleteReferenceVerificationRule("mas_cont_au_lpn"));
        addVerificationRule(new DeleteReferenceVerificationRule("mas_cont_tra_lpn"));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The base checks run first, and they also run for rows of other models that return at the
        // guard below.
        super.beforeUpdateRow(event);
        DataRow dataRow = event.getCurrentRow();
        // 获取更新标识
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());

        // The event can carry a row of a different model; only this model's own rows get the
        // checks that follow.
        if(event.getModel() != this){
            return;
        }
        // Checks that apply to new rows only.
        if(isInsert){
            //校验仓库
            checkHelper.checkDataRow(dataRow, "store_code", 3L);
            //生成时货位状态，货位编号判断
            if((dataRow.getInt("loc_stat") == 2) && dataRow.existsAndNotEmpty("storeloc_code")){
                // Rejected when loc_stat is 2 and storeloc_code holds a value; an absent or empty
                // storeloc_code passes.
                throw new BusinessException(messageHelper.get("mas.msg.0830"));
            }
        }
        // Both inserts and updates check dates; any other update type skips them.
        if(isInsert || isUpdate){
            //容器属性日期验证
            checkContDate(dataRow);
        }

    }
    // 容器属性时间校验
    private void checkContDate(DataRow dataRow){
        // All comparisons use one server timestamp, so the client clock has no effect.
        Date currentDate = masterDaoHelper.getServerDateTime(); //当前服务器时间
        //1 出厂日期，采购日期，入库日期三者若输入，则与当前服务器时间比较
        if(dataRow.existsAndNotEmpty("mf_date")){
            checkHelper.checkDateDataRow(dataRow, "mf_date", 131073L, currentDate);
        }
        if(dataRow.existsAndNotEmpty("pur_date")){
            checkHelper.checkDateDataRow(dataRow, "pur_date", 131073L, currentDate);
        }

        // Missing or empty dates stay null, and each comparison below is skipped when a date it
        // needs is null.
        Date mfDate = dataRow.existsAndNotEmpty("mf_date") ? dataRow.getDate("mf_date"):null;
        Date purDate = dataRow.existsAndNotEmpty("pur_date") ? dataRow.getDate("pur_date"):null;
        Date inDate = dataRow.existsAndNotEmpty("in_date") ? dataRow.getDate("in_date"):null;

        if(inDate != null){
            checkHelper.checkDateDataRow(dataRow, "in_date", 131073L, currentDate);
        }

        //2 采购日期、出厂日期与入库日期之间的比较
        if(purDate == null && inDate == null){
            // With neither a purchase date nor an in-date there is nothing to compare; a factory
            // date alone has only the server-time check above.
            return;
        }

        // The purchase date is checked against the in-date only when both are present.
        if(purDate != null && inDate != null){
            checkHelper.checkDateDataRow(dataRow, "pur_date", 8192L, inDate);
        }

        // The in-date is checked against each earlier date that is present; for example, with a
        // factory date and no purchase date only one comparison runs.
        if(inDate != null){
            if(mfDate != null){
                checkHelper.checkDateDataRow(dataRow, "in_date", 4096L, mfDate);
            }
            if(purDate != null){
                checkHelper.checkDateDataRow(dataRow, "in_date", 4096L, purDate);
            }
        }
    }

    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // 校验基本参数
        checkHelper.checkParams(params, new String[] {"label_temp_code", "print_method", "select_data"}, 3L);

        //标签打印模板校验
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        // Unlike the list query, this adds cont_mtype_code and cont_mg_type, and filters on the
        // named list parameter global_list.
        String baseSql = "select mas_cont.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                " mas_cont_md.cont_md_name,mas_cont_md.cont_mtype_code,mas_cont_md.cont_md_type,mas_cont_md.cont_mg_type, \n" +
                " bs_store.store_name,bs_sup.sup_name,bs_mf.mf_name\n" +
                "from mas_cont\n" +
                "left join ims_org on mas_cont.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_cont.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_cont.updated_by=vi_updated_name.user_code\n" +
                "left join mas_cont_md on mas_cont_md.org_code=mas_cont.org_code and  mas_cont_md.cont_md_code=mas_cont.cont_md_code\n" +
                "left join bs_store on bs_store.org_code=mas_cont.org_code and bs_store.store_code=mas_cont.store_code\n" +
                "left join bs_storeloc on bs_storeloc.org_code=mas_cont.org_code and bs_storeloc.storeloc_code=mas_cont.storeloc_code and bs_storeloc.store_code = mas_cont.store_code\n" +
                "left join bs_sup on bs_sup.sup_code=mas_cont.sup_code\n" +
                "left join bs_mf on bs_mf.mf_code=mas_cont.mf_code\n" +
                "where mas_cont.global_id in (:global_list)";

        // Only the global_id column of the selected rows is used.
        DataTable tmpTable = params.getObject("select_data", DataTable.class);

        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        List<String> ids = new ArrayList<>(16);

        // cnt counts ids across the whole loop. A query runs when cnt reaches 500 or the last row
        // is reached; for three rows, indexes 0 and 1 continue and index 2 sends one query with
        // all three ids. An empty table skips the loop and yields an empty print table.
        for (int index = 0, cnt = 0; index < tmpTable.size(); index++) {
            ids.add(tmpTable.get(index).getString("global_id"));
            cnt++;

            if (cnt < 500 && index < tmpTable.size() - 1) {
                continue;
            }

            // The same list object is rebound on every pass and cleared only after its select has
            // run.
            inParams.setObject("global_list", ids);
            DataTable dt = masterDaoHelper.select(baseSql, inParams);

            // Rows from each query are added to the result, and the column attributes are copied
            // from the queried table.
            printDataTable.mergeDataTable(dt);
            printDataTable.assignedColumnAttribute(dt);
            ids.clear();
        }
        // 进行编码和chars类型字段的转义
        checkHelper.translationColumnMap(printDataTable);
        //对日期进行格式化处理
        if(result.getInt("prt_tool_type")==3){
            // Only these four columns are formatted, and only when they hold a value.
            List<String> dateArr= Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
            for(DataRow dataRow :printDataTable.getRows()){
                for(String key :dateArr){
                    if(dataRow.existsAndNotEmpty(key)){
                        dataRow.setString(key,formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }

        printDataTable.setTableName("mas_cont");
        result.setObject("print_datas",printDataTable);

        // Stored before the hook runs, so the intercept can see which URI served the request.
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());

        // Runs after print_datas is attached, so the hook receives the complete result.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masGetWebPrintDataApi(params, result));
        return result;

    }
}
