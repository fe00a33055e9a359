/*
 * Manages device groups in pcb_dev_group as the master model pcb/pcbDevGroup, with their device
 * entries in pcb_dev_group_dt as a sub-model tied to the selected group's dev_group_code and
 * org_code. The constructor sets the master and detail queries and the verification rules.
 * beforeVirtualImportRow checks imported detail rows against bs_dev. beforeUpdateRow checks the
 * devices on inserted and updated detail rows, and rejects a shw_sort value that already exists in
 * the same group.
 */
package com.renvevex.ims.pcb.model;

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
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

@DataModel("pcb/pcbDevGroup")
public class PcbDevGroupModel extends MasterDataModel {

    public PcbDevGroupModel() {
        setModelCode("pcb_dev_group");
        // The exists clause keeps only groups that have a pcb_dev_group_dt row in the same org and
        // group that satisfies p.dev_code=dev_code. The clause is wrapped in the framework's $@
        // ... # and $[...] markers. The preceding where 1=1 lets that wrapped fragment start with
        // "and".
        String sql = "select pcb_dev_group.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_dev_group\n" +
                "left join ims_org on pcb_dev_group.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_dev_group.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_dev_group.updated_by=vi_updated_name.user_code\n" +
                "where 1=1\n" +
                "$@and exists (select 1 from pcb_dev_group_dt p where pcb_dev_group.org_code=p.org_code and pcb_dev_group.dev_group_code=p.dev_group_code $[p.dev_code=dev_code])# ";
        setBaseSelectSql(sql);

        // 更新规则
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // Delete verification rule
        addVerificationRule(new DeleteReferenceVerificationRule("pcb_component_type"));

        // 从表
        SubDataModel pcbDevGroupDtModel = new SubDataModel("pcb_dev_group_dt");
        // The :dev_group_code and :org_code parameters restrict the detail query to the devices of
        // one master group. The device model columns come through bs_dev.dmd_code, so a device
        // missing from bs_dev also leaves dmd_code and dmd_name null.
        String subSql = "select pcb_dev_group_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_dev.dev_name,\n" +
                "bs_dev_md.dmd_code,\n" +
                "bs_dev_md.dmd_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_dev_group_dt\n" +
                "left join ims_org on pcb_dev_group_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_dev_group_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_dev_group_dt.updated_by=vi_updated_name.user_code\n" +
                "left join bs_dev on pcb_dev_group_dt.dev_code = bs_dev.dev_code and pcb_dev_group_dt.org_code = bs_dev.org_code \n" +
                "left join bs_dev_md on bs_dev_md.dmd_code = bs_dev.dmd_code and bs_dev_md.org_code = pcb_dev_group_dt.org_code\n" +
                "where pcb_dev_group_dt.dev_group_code=:dev_group_code and pcb_dev_group_dt.org_code=:org_code";
        pcbDevGroupDtModel.setBaseSelectSql(subSql);

        // shw_sort is checked against the range from zero to DbConstants.INT_MAX_VALUE.
        pcbDevGroupDtModel.addVerificationRule(new UpdateNumberVerificationRule("shw_sort", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        pcbDevGroupDtModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev", CoreUtils.bitOr(9L), "dev_name"));

        // The handlers below recognize detail rows by comparing event.getModel() with
        // getModel("pcb_dev_group_dt") by reference, so that name must stay the same as the one
        // given to SubDataModel here.
        add(pcbDevGroupDtModel);
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        super.beforeVirtualImportRow(event);
        // The class's own import-row checks run first. The detail-specific device check follows
        // them.
        checkVirtualImportRow(event);
        // Only detail-model rows receive the bs_dev check. Master rows are covered only by the
        // superclass and checkVirtualImportRow.
        if (event.getModel() == getModel("pcb_dev_group_dt")) {
            DataRow virtualRow = event.getCurrentRow();
            checkHelper.checkData("bs_dev", virtualRow, CoreUtils.bitOr(9007199254741001L));
        }
        // This line is reached only if none of the checks above threw, so a row is marked applied
        // only after it passes them.
        event.setApplied(true);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();

        // Only detail rows are checked here. Master rows get only the superclass handling.
        if (event.getModel() == getModel("pcb_dev_group_dt")) {
            // An inserted row that carries the _import_type_ field also has its parent group
            // checked against pcb_dev_group, and its device checked against bs_dev. Both checks
            // use org_code, dev_group_code and dev_code taken directly from the row.
            if ("insert".equals(event.getUpdateType()) && event.getCurrentRow().exists("_import_type_")) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("dev_group_code", currentRow.getString("dev_group_code"));
                params.setString("dev_code", currentRow.getString("dev_code"));

                checkHelper.checkData("pcb_dev_group", params, CoreUtils.bitOr(3L));
                checkHelper.checkData("bs_dev", params, CoreUtils.bitOr(9007199254741001L));
            }

            if ("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType())) {
                // existsAndNotEmpty skips this check when dev_code is absent or empty, for example
                // in an update that changes only shw_sort.
                if (currentRow.existsAndNotEmpty("dev_code")) {
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("dev_code", currentRow.getString("dev_code"));
                    checkHelper.checkData("bs_dev", params, CoreUtils.bitOr(9007199254741001L));
                }

                // Throws the column-exists message if another detail row in the same org and group
                // already has this shw_sort. For example, inserting 5 when a sibling already has 5
                // throws. On insert the new row is not yet in the table. On update the query does
                // not exclude the row being updated, so that row's stored shw_sort also counts as
                // a match.
                if (currentRow.existsAndNotEmpty("shw_sort")) {
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("dev_group_code", DataRowUtils.getStringOrOld(currentRow, "dev_group_code"));
                    params.setInt("shw_sort", currentRow.getInt("shw_sort"));
                    String verifySql = "select 1 from pcb_dev_group_dt p \n" +
                            "where p.org_code= :org_code and p.shw_sort = :shw_sort\n" +
                            "and p.dev_group_code= :dev_group_code ";
                    if (masterDaoHelper.hasData(verifySql, params)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow, "shw_sort"));
                    }
                }
            }
        }
    }
}
