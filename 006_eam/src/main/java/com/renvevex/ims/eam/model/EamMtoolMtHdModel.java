/*
 * Defines the data model for mold maintenance headers (eam_mtool_mt_hd) and their detail rows
 * (eam_mtool_mt_pj), built in the constructor with queries, defaults and verification rules. The
 * update and import hooks then validate detail rows. Before an imported detail insert is written,
 * its type is checked against the parent's mold type, and its uk_std is checked when uk_mtd is 2.
 * After a write, detail rows sharing org, mold and cycle type are counted so that at most one row
 * of type 1 or 2 remains.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 模具维护模型实现。
 *
 */
@DataModel(value = "eam/eamMtoolMtHd", supportAtt = true)
public class EamMtoolMtHdModel extends MasterDataModel {

    /**
     * Used only by verifyUkStd to range-check the uk_std value.
     */
    @Autowired
    private BsService bsService;

    public EamMtoolMtHdModel() {

        setModelCode("eam_mtool_mt_hd");

        // The mold join matches on both mmd_code and org_code, so mmd_name and mmd_type come from
        // the same organization's mold record; mmd_type is what verifyMtoolPjType later reads from
        // the parent row.
        setBaseSelectSql("select eam_mtool_mt_hd.*,\n" +
            "ims_org.org_name,\n" +
            "bs_mtool_md.mmd_name,\n" +
            "bs_mtool_md.mmd_type,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from eam_mtool_mt_hd left join ims_org on eam_mtool_mt_hd.org_code = ims_org.org_code\n" +
            "left join bs_mtool_md on eam_mtool_mt_hd.mmd_code=bs_mtool_md.mmd_code and eam_mtool_mt_hd.org_code=bs_mtool_md.org_code\n" +
            "left join vi_created_name on eam_mtool_mt_hd.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on eam_mtool_mt_hd.updated_by=vi_updated_name.user_code\n" +
            "");

        // New headers default to cycle type 1, which is one of the three keys the detail query and
        // the repeat check filter on.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("uk_cyc_type", 1);
        });

        // 验证规则。
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md",
            CoreUtils.bitOr(9L)));
        // 模具保养点检明细模型。

        SubDataModel eamMtoolMtPjModel = new SubDataModel("eam_mtool_mt_pj") ;

        // Detail rows are filtered by the named parameters org_code, mmd_code and uk_cyc_type,
        // which match the header's key columns.
        eamMtoolMtPjModel.setBaseSelectSql("select eam_mtool_mt_pj.*,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from eam_mtool_mt_pj\n" +
            "left join ims_org on eam_mtool_mt_pj.org_code = ims_org.org_code\n" +
            "left join vi_created_name on eam_mtool_mt_pj.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on eam_mtool_mt_pj.updated_by=vi_updated_name.user_code\n" +
            "where eam_mtool_mt_pj.org_code=:org_code and\n" +
            "eam_mtool_mt_pj.mmd_code=:mmd_code and\n" +
            "eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type\n" +
            "");

        // These defaults skip the import checks: type 0 returns early in verifyMtoolPjType, and
        // uk_mtd 1 skips the range check in verifyUkStd.
        eamMtoolMtPjModel.setDefaultValueProvider(values-> {
            values.setInt("mtool_pj_type",0);
            values.setInt("uk_mtd",1);
            values.setNumeric("sts", BigDecimal.ZERO);
        });

        // Keeps sts between zero and DbConstants.QTY_MAX_VALUE.
        eamMtoolMtPjModel.addVerificationRule(new UpdateNumberVerificationRule(
            "sts", 2048L,BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));

        eamMtoolMtPjModel.addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md",
        CoreUtils.bitOr(9L)));

        // 将模型添加到主模型中。
        eamMtoolMtPjModel.add(new ImsAttsDataModel());
        // The detail model is attached to the master here, after its own rules and child model are
        // set up.
        add(eamMtoolMtPjModel);
    }

    /**
     * Runs only for detail rows being inserted through an import, which carry the _import_type_
     * column.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {

        DataRow row = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isPj = "eam_mtool_mt_pj".equals(event.getModel().getModelCode());

        // All three checks run before the row is written, so a thrown BusinessException stops the
        // insert.
        if (isInsert && isPj && row.exists("_import_type_")) {
            checkHelper.checkData("eam_mtool_mt_hd", row, 9L);
            verifyUkStd(row);
            verifyMtoolPjType(row, parentRow);
        }
    }

    /**
     * Runs the type 1/2 repeat check after the row is written, so the new row is included in the
     * count.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isParent = event.getModel() == this;
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isPj = "eam_mtool_mt_pj".equals(event.getModel().getModelCode());

        // Both a header insert and a header update recheck its detail group.
        if (isParent) {
            if (isInsert) {
                checkMtoolPjTypeRepeat(row);
            }
            if (isUpdate) {
                checkMtoolPjTypeRepeat(row);
            }
        }
        
        // Only imported detail rows of type 1 or 2 can break the rule, so other types skip the
        // query.
        if (isInsert && isPj && row.exists("_import_type_")) {
            int mtoolPjType = row.getInt("mtool_pj_type");
            if (mtoolPjType == 1 || mtoolPjType == 2) {
                checkMtoolPjTypeRepeat(row);
            }
        }
    }

    /**
     * 验证抗拉强度和平面度不可同时存在数据库。
     */
    private void checkMtoolPjTypeRepeat(DataRow row) {
        // Reads the group keys through DataRowUtils, so the same method serves header rows and
        // detail rows.
        DataRow params = DataRowImpl.create();
        params.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        params.setString("mmd_code", DataRowUtils.getStringOrOld(row, "mmd_code"));
        params.setInt("uk_cyc_type", DataRowUtils.getIntOrOld(row, "uk_cyc_type"));
        params.setInt("tension", 1);
        params.setInt("planeness", 2);
        String sql = "select mtool_pj_type from eam_mtool_mt_pj where org_code = :org_code and mmd_code = :mmd_code and uk_cyc_type = :uk_cyc_type and (mtool_pj_type = :tension or mtool_pj_type = :planeness)";
        // Codes 1 and 2 are bound as tension and planeness, so the query returns every detail row
        // of either type in the group.
        DataTable dataTable = masterDaoHelper.select(sql, params);

        // More than one match means a duplicate. For example, one type-1 row plus one type-2 row
        // gives size 2 and throws, and so do two type-1 rows; the message uses the first returned
        // row's mtool_pj_type.
        if (dataTable.size() > 1) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(dataTable.get(0), "mtool_pj_type"));
        }
    }

    /**
     * Runs the common import check first, then the same detail checks as beforeUpdateRow, with the
     * parent row supplying mmd_type.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        DataRow parentRow = event.getParentRow();
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("eam_mtool_mt_pj")) {
            DataRow row = event.getCurrentRow();
            verifyUkStd(row);
            verifyMtoolPjType(row, parentRow);
        }
        // Reached only if no check threw.
        event.setApplied(true);
    }

    /**
     * Does nothing unless uk_mtd is 2; then uk_std must pass checkDataRow with flag 2L before it
     * is sent to the service.
     */
    private void verifyUkStd(DataRow row) {
        int ukMtd = row.getInt("uk_mtd");
        String ukStd = row.getString("uk_std");

        if (ukMtd == 2) {
            checkHelper.checkDataRow(row, "uk_std", 2L);
            DataRowImpl params = new DataRowImpl();
            params.setString("astdvalue",ukStd);
            params.setInt("acompvalue",0);
            // The service's return value is not used.
            bsService.valueWithInStdRange(params);
        }
    }

    /**
     * Rejects a detail type that the header's mold type excludes.
     */
    private void verifyMtoolPjType(DataRow row, DataRow parentRow) {
        int type = row.getInt("mtool_pj_type");
        // Types 0 and 3 are allowed for every mold type.
        if (type == 0 || type == 3) {
            return;
        }
        int mmdType = parentRow.getInt("mmd_type");
        boolean flag = false;
        // mmd_type 0 or 1 rejects types 1 and 2, type 2 rejects type 2, and type 3 rejects type 1.
        // Any other mmd_type rejects nothing. For example, mmd_type 2 with type 1 leaves flag
        // false and passes.
        if (mmdType == 0 || mmdType == 1) {
            flag = 1 == type || 2 == type;
        } else if (mmdType == 2) {
            flag = 2 == type;
        } else if (mmdType == 3) {
            flag = 1 == type;
        }
        // The message eam.msg.0509 is filled with the row's pj_code and the display name of its
        // mtool_pj_type.
        if (flag) {
            String msg = messageHelper.getAsFormat(
                "eam.msg.0509", row.getString("pj_code"), columnMapHelper.getColumnValueName("mtool_pj_type", row.getInt("mtool_pj_type")));
            throw new BusinessException(msg);
        }
    }

}
