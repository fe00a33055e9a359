/*
 * Defines the master data model for SKU type headers in bs_sku_type_hd and registers one child
 * model for bs_sku_type_dt, setting up their select SQL, defaults and verification rules in the
 * constructor. Row hooks then act on edits: a header delete is refused when its old sku_src_type
 * is 1. Child rows that arrive through virtual import, or that carry an _import_type_ column, go
 * through checkSkuTypeValue. That method loads the parent header, checks "add" authority for the
 * header's org, and, only when the header's sku_type_spcl is 2, checks the entered value against
 * bs_mpwork.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

/**
 * 物料SKU分类维护
 * 
 */
@DataModel(value = "bs/bsSkuTypeHd")
public class BsSkuTypeHdModel extends MasterDataModel {

    public BsSkuTypeHdModel() {
        setModelCode("bs_sku_type_hd");
        // Left joins add org_name, created_name and updated_name to each header row, and still
        // keep headers whose org or users have no matching row.
        setBaseSelectSql("select bs_sku_type_hd.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_sku_type_hd\n" +
                "left join ims_org on bs_sku_type_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_sku_type_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_sku_type_hd.updated_by=vi_updated_name.user_code\n"
        );

        // 更改分类特殊属性所需字段
        setUpdateWhereColumns("sku_type_spcl");

        // 新建默认赋值
        setDefaultValueProvider((row) -> {
            row.setString("is_valid", "y");
            // Defaulting sku_type_spcl to 0 means a new header's child values skip the bs_mpwork
            // check until it is set to 2.
            row.setInt("sku_type_spcl", 0);
            // The default 2 is not the value 1 that beforeUpdateRow blocks, so new headers stay
            // deletable.
            row.setInt("sku_src_type", 2);
        });

        // 组织关联校验
        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L)));

        // 被物料SKU明细引用时不能删除
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl_sku_dt"));

        SubDataModel bsSkuTypeDtModel = new SubDataModel("bs_sku_type_dt");
        // The named parameters org_code and sku_type_code limit the child query to the rows of a
        // single header.
        bsSkuTypeDtModel.setBaseSelectSql(
                "select bs_sku_type_dt.*,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        " from bs_sku_type_dt\n" +
                        "left join vi_created_name on bs_sku_type_dt.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_sku_type_dt.updated_by=vi_updated_name.user_code\n" +
                        "where bs_sku_type_dt.org_code=:org_code and bs_sku_type_dt.sku_type_code=:sku_type_code\n"
        );

        bsSkuTypeDtModel.setDefaultValueProvider((row) -> {
            row.setString("is_valid", "y");
        });

        bsSkuTypeDtModel.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L)));

        add(bsSkuTypeDtModel);
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        super.afterUpdateRow(event);

    }

    @Override
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        // The generic virtual-import check runs for every model. The SKU value check below runs
        // only when the event belongs to the registered bs_sku_type_dt model.
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("bs_sku_type_dt")) {
            // 检验导入值是否合法
            checkSkuTypeValue(event);
        }
        // Reached only when neither check throws.
        event.setApplied(true);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();
            // 系统来源的分类不能删除
            if ("delete".equals(event.getUpdateType())) {
                // Reads the old_ column, so the decision uses the value the row had before this
                // change.
                int skuSrcType = dataRow.getInt("old_sku_src_type");
                if (skuSrcType == 1) {
                    throw new SystemException(
                            messageHelper.getAsFormat("bs.msg.0058", dataRow.getString("old_sku_type_code"))
                    );
                }
            }
        }
        // 检验导入值是否合法
        if (event.getModel() == getModel("bs_sku_type_dt") && event.getCurrentRow().exists("_import_type_")) {
            // Plain child edits without the _import_type_ column skip the value check.
            checkSkuTypeValue(event);
        }
    }

    /**
     * 校验专用工单是否存在
     */
    private void checkSkuTypeValue(UpdateRowEventObject event) {

        // Deletes fall through with no check; only insert and update are validated.
        if ("insert".equals(event.getUpdateType()) ||
                "update".equals(event.getUpdateType())) {
            DataRow currentRow = event.getCurrentRow();
            // The returned parent header row supplies org_code for the authority check and the key
            // and type fields used below.
            DataRow skuTypeHd = checkHelper.checkData("bs_sku_type_hd", currentRow, 1L);
            authorityHelper.checkUrl("add", skuTypeHd.getString("org_code"));
            DataRow parentRow = skuTypeHd;
            DataRow params = DataRowImpl.create();
            // getStringOrOld takes the new value when present and otherwise the old one, so
            // partial updates still build complete parameters.
            params.setString("sku_type_value", DataRowUtils.getStringOrOld(currentRow, "sku_type_value"));
            params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
            params.setString("sku_type_code", DataRowUtils.getStringOrOld(parentRow, "sku_type_code"));
            params.setInt("sku_type_spcl", DataRowUtils.getIntOrOld(parentRow, "sku_type_spcl"));
            // 设置专用工单类型校验
            if (2 == params.getInt("sku_type_spcl")) {
                // 设置code属性参数
                params.setString("mpwork_code",
                        currentRow.exists("sku_type_value") ?
                                currentRow.getString("sku_type_value") : currentRow.getString("old_sku_type_value"));
                // 设置验证类型
                params.setLong("check_type", 11L);
                // 设置model_code属性
                params.setString("model_code", "bs_mpwork");
                // Example: when the header has sku_type_spcl 2 and the row's sku_type_value is
                // set, that value becomes mpwork_code, and it is checked with type 11 against
                // bs_mpwork. For any other sku_type_spcl nothing is checked here.
                checkHelper.checkData(params);
            }
        }
    }
}
