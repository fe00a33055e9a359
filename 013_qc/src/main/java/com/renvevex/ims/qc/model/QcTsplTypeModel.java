/*
 * Maintains qc_tspl_type records together with a child qc_tspl_type_std model whose rows hold a
 * lower limit, an upper limit and a quantity. The constructor sets the select SQL, the defaults
 * and the verification rules, then registers the child model. checkRowData requires upper > lower
 * and quantity <= upper. afterImport applies it to virtually imported child rows, and
 * beforeUpdateRow applies it to rows raised by other models. afterUpdateRow then reloads every
 * standard row of the same org and type and requires the ranges to start at 1 and follow each
 * other without gaps.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.List;

@DataModel("qc/qcTsplType")
public class QcTsplTypeModel extends MasterDataModel {

    public QcTsplTypeModel() {

        this.setModelCode("qc_tspl_type");
        // The left joins keep a type row even when no organisation or user-name match exists;
        // org_name, created_name and updated_name are then null.
        this.setBaseSelectSql(""
                + "select qc_tspl_type.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_tspl_type \n"
                + "left join ims_org on qc_tspl_type.org_code = ims_org.org_code\n"
                + "left join vi_created_name on qc_tspl_type.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on qc_tspl_type.updated_by=vi_updated_name.user_code\n"
        );

        // is_valid = y
        this.setDefaultValueProvider(values -> values.setString("is_valid", "y"));
        // 判断org_code是否存在
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // 作业类别 已引用 删除验证
        this.addVerificationRule(new DeleteReferenceVerificationRule("qc_spl_type"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("qc_mtrl"));

        //添加subModel
        SubDataModel qcsTsplTypeStdModel = new SubDataModel("qc_tspl_type_std");

        // The :org_code and :tspl_type_code parameters limit the child select to the standard rows
        // of one type within one organisation.
        qcsTsplTypeStdModel.setBaseSelectSql("select qc_tspl_type_std.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_tspl_type_std\n"
                + "left join ims_org on qc_tspl_type_std.org_code = ims_org.org_code\n"
                + "left join vi_created_name on qc_tspl_type_std.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on qc_tspl_type_std.updated_by=vi_updated_name.user_code\n"
                + "where qc_tspl_type_std.org_code=:org_code and qc_tspl_type_std.tspl_type_code=:tspl_type_code");
        qcsTsplTypeStdModel.setUpdateWhereColumns(new String[]{"tspl_std_lsl", "tspl_std_usl", "tspl_std_qty"});

        // New standard rows start with all three numeric columns null, so no limit or quantity is
        // prefilled.
        qcsTsplTypeStdModel.setDefaultValueProvider(
                (values) -> {
                    values.setNull("tspl_std_usl");
                    values.setNull("tspl_std_lsl");
                    values.setNull("tspl_std_qty");

                }
        );
        qcsTsplTypeStdModel.addVerificationRule(new UpdateNumberVerificationRule("tspl_std_lsl", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE)); //不小于0，不大于INT_MAX_VALUE
        qcsTsplTypeStdModel.addVerificationRule(new UpdateNumberVerificationRule("tspl_std_usl", 65536L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));//不小于0，不大于INT_MAX_VALUE
        qcsTsplTypeStdModel.addVerificationRule(new UpdateNumberVerificationRule("tspl_std_qty", 65536L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));//不小于0，不大于INT_MAX_VALUE


        // Each child row gets a seq value generated from base number 1.
        qcsTsplTypeStdModel.setAutoIncColumnCode("seq");
        qcsTsplTypeStdModel.setAutoIncBaseNum(1);
        this.add(qcsTsplTypeStdModel);

    }

    /**
     * Runs only in the "import" step, when virtual_import is "y" and the target model is
     * qc_tspl_type_std; every other import passes through untouched.
     */
    protected void afterImport(DataRow importParams, DataRow result) {

        if ("import".equals(importParams.getString("step"))) {

            boolean isImport = "y".equals(importParams.getString("virtual_import"));

            if ("qc_tspl_type_std".equals(importParams.getString("model_code"))) {
                if (isImport) {

                    DataTable dataTable = result.getObject("result_data", DataTable.class);

                    List<DataRowImpl> dataRows = dataTable.getRows();

                    for (int i = 0; i < dataRows.size(); i++) {

                        DataRow row = dataRows.get(i);
                        // 没有错误
                        if (row.existsAndIsEmpty("_error_message_")) {
                            try {
                                this.checkRowData(row);
                            } catch (RuntimeException e) {
                                row.setString("_error_message_", e.getMessage());
                            }
                        }


                    }

                    // This is called after the loop so that the rebuilt result includes the error
                    // messages written above.
                    importHelper.rebuildResult(importParams, result); // 重新整理导入结果
                }

            }
        }


    }


    /**
     * Example: lsl 1, usl 10, qty 10 passes because qty may equal usl. usl 10 with lsl 10 fails
     * with qc.msg.0005. qty 11 with usl 10 fails with qc.msg.0006. Values are read through
     * DataRowUtils.getIntOrOld.
     */
    protected void checkRowData(DataRow dataRow) {
        //判断 tspl_std_usl > tspl >lsl

        int lsl = DataRowUtils.getIntOrOld(dataRow, "tspl_std_lsl");
        int usl = DataRowUtils.getIntOrOld(dataRow, "tspl_std_usl");
        int qty = DataRowUtils.getIntOrOld(dataRow, "tspl_std_qty");

        if (usl <= lsl) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0005", usl, lsl, DbConstants.INT_MAX_VALUE));

        }
        //tspl_std_qty vs usl
        if (qty > usl) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0006", qty, 0, usl));
        }
    }


    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {

        // The check applies only to insert or update events whose current row has a non-empty
        // qc_tspl_type_std value.
        boolean isUp = ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))
                && event.getCurrentRow().existsAndNotEmpty("qc_tspl_type_std");

        // Events for this master model itself are skipped, so only rows raised through another
        // model reach checkRowData.
        if (event.getModel() != this) {

            if (isUp) {

                this.checkRowData(event.getCurrentRow());

            }
        }


    }


    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        boolean isLifeUp = ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))
                && event.getCurrentRow().exists("qc_tspl_type_std");

        if (isLifeUp) {
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            String tsplTypeCode = DataRowUtils.getStringOrOld(dataRow, "tspl_type_code");


            // Sorting by lower limit ascending lets the loop compare each range only with the one
            // before it.
            String sql = ""
                    + "select  tspl_std_lsl,tspl_std_usl \n"
                    + "from qc_tspl_type_std \n"
                    + "where org_code=:org_code and tspl_type_code=:tspl_type_code \n"
                    + "order by  tspl_std_lsl asc";
            DataRow params = DataRowImpl.create();
            params.setString("org_code", orgCode);
            params.setString("tspl_type_code", tsplTypeCode);

            DataTable dataTable = masterDaoHelper.select(sql, params);

            // If the type has no standard rows, nothing is checked.
            if (dataTable.isNotEmpty()) {

                DataRowImpl currentRow = null;
                DataRowImpl lastRow = null;
                for (int i = 0; i <dataTable.getRows().size(); i++) {

                    //判断上下限是否连续
                    currentRow = dataTable.getRows().get(i);

                    // Each lower limit must equal the previous upper limit plus 1. Example: 1-10
                    // followed by 11-20 passes. 1-10 followed by 12-20 fails with qc.msg.0002,
                    // reporting 12 and the expected 11. An overlap such as 1-10 followed by 10-20
                    // fails the same way.
                    if(i!=0){
                        lastRow = dataTable.getRows().get(i-1);
                        boolean isOk = currentRow.getInt("tspl_std_lsl")==lastRow.getInt("tspl_std_usl")+1;
                        if(!isOk){
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0002",currentRow.getInt("tspl_std_lsl"),lastRow.getInt("tspl_std_usl")+1));
                        }
                    }else{
                        //判断下限是否为1
                        if(currentRow.getInt("tspl_std_lsl")!=1){
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0081"));
                        }
                    }
                }
            }
        }
    }
}
