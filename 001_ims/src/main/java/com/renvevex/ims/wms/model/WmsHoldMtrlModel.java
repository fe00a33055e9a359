/*
 * Defines the data model for wms_hold_mtrl rows, where each row holds a quantity for one material
 * in one organisation. The list query adds the organisation name, creator and updater names,
 * material details and the material type name. The constructor bounds hold_qty and checks org_code
 * and mtrl_code against their master tables. On insert, beforeUpdateRow assigns a UUID key and
 * rejects a second row for the same organisation and material.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

/**
 * 物料冻结维护
 */
@DataModel("wms/wmsHoldMtrl")
public class WmsHoldMtrlModel extends MasterDataModel {

    public WmsHoldMtrlModel() {
        setModelCode("wms_hold_mtrl");
        // The material type join uses the hold row's org_code together with the material's
        // mtype_code, so the type columns come back null when no matching material exists.
        String baseSelectSql = "select wms_hold_mtrl.*,\n" +
                "ims_org.org_name ,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_mtrl.mtrl_name ,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.mtrl_spcl,\n" +
                "bs_mtrl.mtype_code,\n" +
                "bs_mtrl_type.mtype_name,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.mtrl_ptype\n" +
                "from\n" +
                "wms_hold_mtrl\n" +
                "left join ims_org on wms_hold_mtrl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_hold_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_hold_mtrl.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl on bs_mtrl.org_code = wms_hold_mtrl.org_code and bs_mtrl.mtrl_code = wms_hold_mtrl.mtrl_code\n" +
                "left join bs_mtrl_type on bs_mtrl_type.org_code = wms_hold_mtrl.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code\n";
        setBaseSelectSql(baseSelectSql);


        // hold_qty is limited to the range from zero to DbConstants.QTY_MAX_VALUE.
        addVerificationRule(new UpdateNumberVerificationRule("hold_qty",
                65539L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule(
                "mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L)));
    }

    /**
     * 验证数据修改
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        final DataRow dataRow = event.getCurrentRow();

        final boolean isInsert = "insert".equals(event.getUpdateType());

        if (isInsert) {
            // The key is set before the duplicate query runs; that query only binds org_code and
            // mtrl_code from the same row.
            dataRow.setString("hold_id", this.uuidHelper.next());

            // At most one hold row may exist per org_code and mtrl_code pair. This check runs only
            // on insert, so an update that changes those columns is not checked here.
            String sql = "select 1 from wms_hold_mtrl where org_code = :org_code and mtrl_code = :mtrl_code";
            Boolean flag = this.masterDaoHelper.hasData(sql, dataRow);
            BusinessAssertion.isFalse(flag, this.checkHelper.getColumnExistsMsg(dataRow, "org_code", "mtrl_code"));
        }
    }
}
