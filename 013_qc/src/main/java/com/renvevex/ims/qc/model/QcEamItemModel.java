/*
 * Defines the qc_eam_item master record and its qc_eam_item_dt detail rows. It wires their
 * queries, defaults, generated codes and validation into the framework's data-model lifecycle. The
 * constructor registers all of this once. After that, beforeUpdateRow and beforeVirtualImportRow
 * run per row. They stamp a new item code on master inserts. They also require that detail rows
 * with val_src_type 2 carry a non-empty spl_std, which is then sent through checkSplStd to
 * bsService.valueWithInStdRange.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "qc/qcEamItem", supportAtt = true)
public class QcEamItemModel extends MasterDataModel {

    /**
     * Used for two things: generating eam_item_code on master inserts, and the spl_std range call
     * in checkSplStd.
     */
    @Autowired
    private BsService bsService;

    public QcEamItemModel() {
        super();
        //模型编码
        this.setModelCode("qc_eam_item");
        //设置查询语句
        this.setBaseSelectSql("select qc_eam_item.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_eam_item \n" +
                "left join ims_org on qc_eam_item.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_eam_item.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_eam_item.updated_by=vi_updated_name.user_code\n");
        //设置自动取号列
        this.setAutoCodeColumns("eam_item_code");
        //绑定默认值
        this.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });

        //组织编码校验
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code",
                "ims_org", CoreUtils.bitOr(9L)));

        //关联数据不允许删除
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_dev_md"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mtool_md"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_spare_md"));

        //子表
        SubDataModel qcsEamItemDtModel = new SubDataModel("qc_eam_item_dt");
        // The where clause limits detail rows to one org_code and eam_item_code pair, which are
        // the master's key columns, so each master reads only its own details.
        qcsEamItemDtModel.setBaseSelectSql("select qc_eam_item_dt.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_eam_item_dt\n" +
                "left join ims_org on qc_eam_item_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_eam_item_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_eam_item_dt.updated_by=vi_updated_name.user_code\n" +
                "where qc_eam_item_dt.org_code=:org_code and qc_eam_item_dt.eam_item_code=:eam_item_code ");
        qcsEamItemDtModel.setUpdateWhereColumns("val_src_type");
        qcsEamItemDtModel.setDefaultValueProvider(values -> {
            // New detail rows default to val_src_type 1. Only value 2 triggers the spl_std rules
            // in the update and import hooks, so a defaulted row skips them.
            values.setInt("val_src_type", 1);
            values.setInt("mdt_check_type", 5);
        });
        qcsEamItemDtModel.add(new ImsAttsDataModel());
        // The seq column is numbered automatically with a base of 1.
        qcsEamItemDtModel.setAutoIncColumnCode("seq");
        qcsEamItemDtModel.setAutoIncBaseNum(1);
        this.add(qcsEamItemDtModel);
    }

    /**
     * Puts the row's spl_std into astdvalue, sets acompvalue to 0, and passes both to
     * bsService.valueWithInStdRange. Nothing is read back from drDto and nothing is returned, so
     * the call matters only for its own effect.
     */
    public void checkSplStd(DataRow dataRow) {
        DataRowImpl drDto = new DataRowImpl();
        drDto.setString("astdvalue", dataRow.getString("spl_std"));
        drDto.setInt("acompvalue", 0);
        bsService.valueWithInStdRange(drDto);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        boolean isIns = "insert".equals(event.getUpdateType());
        // Only master inserts get a code. The identity check matters because detail rows pass
        // through this same hook, and without it they would also be numbered with rule
        // QC_EAM_ITEM_CODE. Any eam_item_code already on the row is overwritten.
        if (isIns && event.getModel() == this) {
            DataRow params = new DataRowImpl();
            params.setString("dn_rule_code", "QC_EAM_ITEM_CODE");
            event.getCurrentRow().setString("eam_item_code", this.bsService.createCode(params));
        }
        if (event.getModel() == this.getModel("qc_eam_item_dt")) {
            DataRow dataRow = event.getCurrentRow();
            // Imported detail inserts are recognised by an _import_type_ key in the row. They send
            // their parent org_code and eam_item_code to checkHelper.checkData against model
            // qc_eam_item, with check_type 1.
            if (isIns && event.getCurrentRow().exists("_import_type_")) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "qc_eam_item");
                params.setLong("check_type", 1L);
                params.setString("eam_item_code", event.getCurrentRow().getString("eam_item_code"));
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                checkHelper.checkData(params);
            }
            int valSrcType = DataRowUtils.getIntOrOld(dataRow, "val_src_type");
            if (2 == valSrcType) {
                // existsAndIsEmpty fires only when spl_std is present but blank, so a row that
                // leaves the column out passes this check. The message is built from the
                // val_src_type label, the display name of value 2, and the spl_std label.
                if (dataRow.existsAndIsEmpty("spl_std")) {
                    String errorMessage = this.messageHelper.getAsFormat(
                            "common.condition.value.not.empty", new Object[]{
                                    this.messageHelper.get("column.val_src_type"),
                                    this.columnMapHelper.getColumnValueName("val_src_type", valSrcType),
                                    this.messageHelper.get("column.spl_std")});
                    throw new BusinessException(errorMessage);
                }
                // The range check runs only on insert or update and only for a non-empty spl_std.
                // Any other update type skips it.
                boolean isChck = (isIns || "update".equals(event.getUpdateType()))
                    && dataRow.existsAndNotEmpty("spl_std");
                if (isChck) {
                    checkSplStd(dataRow);
                }
            }
        }
    }

    /**
     * Applies the same val_src_type 2 / spl_std rule to virtual import rows, but only when the
     * imported detail row has a non-empty val_src_type. Every row that gets past the checks,
     * master rows included, is then marked applied.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        if (event.getModel() == this.getModel("qc_eam_item_dt")) {
            DataRow dataRow = event.getCurrentRow();
            if (dataRow.existsAndNotEmpty("val_src_type")) {
                int valSrcType = DataRowUtils.getIntOrOld(dataRow, "val_src_type");
                if (2 == valSrcType) {
                    if (dataRow.existsAndIsEmpty("spl_std")) {
                        String errorMessage = this.messageHelper.getAsFormat("common.condition.value.not.empty",
                                new Object[]{this.messageHelper.get("column.val_src_type"),
                                        this.columnMapHelper.getColumnValueName("val_src_type", valSrcType),
                                        this.messageHelper.get("column.spl_std")});

                        throw new BusinessException(errorMessage);
                    } else if (dataRow.existsAndNotEmpty("spl_std")) {
                        checkSplStd(dataRow);
                    }
                }
            }
        }
        event.setApplied(true);
    }
}
