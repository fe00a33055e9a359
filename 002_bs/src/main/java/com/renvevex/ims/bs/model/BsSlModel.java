/*
 * Defines the master data model for shelf-life levels in bs_sl, with a child model bs_sl_life
 * whose rows are numbered by sl_times. The constructor sets the queries, the defaults and the
 * number ranges. afterUpdateRow re-reads a header's life rows after insert or update and rejects
 * any rv_shelf_life above the header's shelf_life, or above the value of the row before it, so
 * remaining values never rise as sl_times grows. afterImport applies the same two rules to
 * virtually imported bs_sl_life rows. It records each failure in that row's _error_message_
 * instead of throwing.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 保质期等级维护
 * 
 */
@DataModel(value = "bs/bsSl")
public class BsSlModel extends MasterDataModel {

    public BsSlModel() {
        setModelCode("bs_sl");
        setBaseSelectSql("select bs_sl.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_sl\n" +
                "left join ims_org on bs_sl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_sl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_sl.updated_by=vi_updated_name.user_code\n"
        );

        // 更改默认保质天数所需字段
        setUpdateWhereColumns("shelf_life");

        // 新建默认赋值
        setDefaultValueProvider((row) -> {
            row.setString("is_valid", "y");
            // The default of 30 lies inside the 0..99999 range accepted by the shelf_life rule
            // below.
            row.setInt("shelf_life", 30);
        });

        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateNumberVerificationRule("shelf_life",
                2048L, 0L, 99999L));

        // 不能被BS物料表引用
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl"));

        // Child rows are read per header through the :org_code and :sl_code parameters.
        SubDataModel bsSlLifeModel = new SubDataModel("bs_sl_life");
        bsSlLifeModel.setBaseSelectSql(
                "select bs_sl_life.*, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_sl_life \n" +
                "left join vi_created_name on bs_sl_life.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_sl_life.updated_by=vi_updated_name.user_code\n" +
                "where bs_sl_life.org_code=:org_code and bs_sl_life.sl_code=:sl_code");
        bsSlLifeModel.setAutoIncColumnCode("sl_times");
        bsSlLifeModel.setAutoIncBaseNum(1);

        // 剩余保质期取值范围校验
        bsSlLifeModel.addVerificationRule(new UpdateNumberVerificationRule("rv_shelf_life",
                2048L, 1L, 99999L));

        bsSlLifeModel.setOrderBy("sl_times");
        add(bsSlLifeModel);
    }

    /**
     * 校验剩余保质期不大于保质期,
     * 且不大于上次剩余保质期
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // 高版本必须是小于的

        DataRow dataRow = event.getCurrentRow();
        // The check is needed only when an insert or update touches either the life rows or the
        // header's shelf_life, since those are the two sides of the comparison.
        boolean isLifeUp = ("insert".equals(event.getUpdateType()) ||
                "update".equals(event.getUpdateType()))
                &&
                (event.getCurrentRow().exists("bs_sl_life")
                        ||
                        dataRow.exists("shelf_life"));

        // Child row events skip this block; the comparison is run once from the header's event.
        if (event.getModel() == this && isLifeUp) {

            // 基础'保质期等级'(SL)的默认保质期(shelf_life)是否大于等于所有剩余保质期
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            String slCode = DataRowUtils.getStringOrOld(dataRow, "sl_code");
            int shelfLife = DataRowUtils.getIntOrOld(dataRow, "shelf_life");
            String sql = "select sl_times,rv_shelf_life  from bs_sl_life where org_code=:org_code and sl_code=:sl_code  order by sl_times asc";
            DataRow params = DataRowImpl.create();
            params.setString("org_code", orgCode);
            params.setString("sl_code", slCode);
            // Rows come back ordered by sl_times ascending, which the previous-row comparison in
            // the loop depends on.
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable != null && !dataTable.isEmpty()) {
                DataRowImpl tableRow = null;
                DataRowImpl lastRow = null;
                int slTimes=0;
                for (int i = 0; i < dataTable.getRows().size(); i++) {
                    tableRow = dataTable.getRows().get(i);
                    slTimes = tableRow.getInt("sl_times");
                    // Example: with shelf_life 30, a row with rv_shelf_life 40 fails with
                    // bs.msg.0401 formatted with 40 and 30.
                    if (tableRow.getInt("rv_shelf_life") > shelfLife) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0401", tableRow.getInt("rv_shelf_life"), shelfLife));
                    }
                    if (i != 0) {
                        lastRow = dataTable.getRows().get(i - 1);
                        // Example: rows 1:30, 2:20, 3:25 fail at the third row, and bs.msg.0402
                        // gets 25, 2 and 20.
                        if (tableRow.getInt("rv_shelf_life") > lastRow.getInt("rv_shelf_life")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0402",
                                    tableRow.getInt("rv_shelf_life"),
                                    lastRow.getInt("sl_times"),
                                    lastRow.getInt("rv_shelf_life")));
                        }
                    }
                }
            }
        }
    }

    protected void afterImport(DataRow importParams, DataRow result) {
        // Runs only on the import step of a virtual import into bs_sl_life; other imports pass
        // through untouched.
        if ("import".equals(importParams.getString("step"))) {
            boolean isImport = "y".equals(importParams.getString("virtual_import"));
            if ("bs_sl_life".equals(importParams.getString("model_code")) && isImport){
                DataTable dataTable = result.getObject("result_data", DataTable.class);
                int lstIndex = 0;
                //oldDataTable 之前执行过导入的数据
                DataTable oldDataTable = (DataTable) importParams.getObject("fornt_life_table");
                List<DataRowImpl> allList = new ArrayList<>(16);

                // fornt_life_table holds rows from earlier imports, and the new rows are
                // renumbered to follow them.
                if (oldDataTable.isNotEmpty()) {
                    allList.addAll(oldDataTable.getRows());
                    // Example: if the earlier rows end at sl_times 2, two new rows become 3 and 4.
                    // With no earlier rows they become 1 and 2.
                    lstIndex = oldDataTable.get(oldDataTable.size() - 1).getInt("sl_times");
                    // 接在之前导入数据之后重新编号sl_times
                    for (int i = 0; i < dataTable.size(); i++) {
                        lstIndex++;
                        dataTable.get(i).setInt("sl_times", lstIndex);
                        allList.add((DataRowImpl) dataTable.get(i));
                    }
                }else {
                    for (int i = 0; i < dataTable.size(); i++) {
                        //从1开始重新给sl_times赋值
                        lstIndex++;
                        dataTable.get(i).setInt("sl_times", lstIndex);
                        allList.add((DataRowImpl) dataTable.get(i));
                    }
                }
                // Both the earlier rows and the new rows are validated against this shelf_life as
                // one sequence.
                BigDecimal shelfLife = DataRowUtils.getNumericOrOld(importParams, "shelf_life");
                for (int i = 0; i < allList.size(); i++) {
                    DataRow row = allList.get(i);
                    // Rows that already carry an error keep their own message and are not
                    // rechecked.
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        try {
                            if (NumberUtils.greater(row.getNumeric("rv_shelf_life"), shelfLife)){
                                String msg = messageHelper.getAsFormat("bs.msg.0401", row.getObject("rv_shelf_life"), shelfLife);
                                throw new BusinessException(msg);
                            }else if (allList.size()>1 && i != 0){
                                //不只导入一笔数据
                                DataRow lastRow = allList.get(i - 1);
                                if (lastRow.existsAndNotEmpty("_error_message_")){
                                    String lastMsg = lastRow.getString("_error_message_");
                                    // Keeps the text after the full-width colon. If there is none,
                                    // indexOf gives -1 and the whole message is kept.
                                    lastMsg = lastMsg.substring(lastMsg.indexOf("：")+1);
                                    // A row after a failed row always fails too, so a single error
                                    // spreads to every later row in the list.
                                    String msg  = messageHelper.getAsFormat("bs.msg.2111",lastMsg);
                                    throw new BusinessException(msg);
                                }else if (NumberUtils.greater(row.getNumeric("rv_shelf_life"), lastRow.getNumeric("rv_shelf_life"))){
                                    String msg = messageHelper.getAsFormat("bs.msg.0402", row.getNumeric("rv_shelf_life"),lastRow.getObject("sl_times"),lastRow.getNumeric("rv_shelf_life"));
                                    throw new BusinessException(msg);
                                }
                            }
                        }catch (RuntimeException e){
                            // Any RuntimeException, including the BusinessExceptions thrown above,
                            // becomes that row's error message instead of stopping the import.
                            row.setString("_error_message_", e.getMessage());
                        }
                    }
                }
                // The result is rebuilt after the loop, so the renumbered sl_times and the new
                // error messages are carried into the import result.
                importHelper.rebuildResult(importParams, result);

            }
        }
    }
}
