/*
 * Maps the bs_ng_item master table together with its parallel table bs_ng_item_pcb, which supplies
 * ng_item_type. The constructor sets the joined select, the defaults and the verification rules.
 * beforeUpdateRow then mirrors every insert, update or delete of an item into bs_ng_item_pcb, so
 * reads through the join see the item's pcb data alongside it.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * <p>
 * 不良项目主数据：数据模型
 * </p>
 *
 */
@DataModel("bs/bsNgItem")
public class BsNgItemModel extends MasterDataModel {

    public BsNgItemModel() {
        setModelCode("bs_ng_item");
        // bs_ng_type and bs_ng_item_pcb are joined on org_code as well as on their code, so a code
        // is only matched within its own organization.
        setBaseSelectSql("select bs_ng_item.*,\n" +
                "bs_ng_item_pcb.ng_item_type,\n" +
                "ims_org.org_name,\n" +
                "bs_ng_type.ng_type_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_ng_item\n" +
                "left join ims_org on bs_ng_item.org_code=ims_org.org_code\n" +
                "left join vi_created_name on bs_ng_item.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_ng_item.updated_by=vi_updated_name.user_code\n" +
                "left join bs_ng_type on bs_ng_item.org_code = bs_ng_type.org_code and bs_ng_item.ng_type_code=bs_ng_type.ng_type_code\n" +
                "left join bs_ng_item_pcb on bs_ng_item.org_code = bs_ng_item_pcb.org_code and bs_ng_item.ng_item_code=bs_ng_item_pcb.ng_item_code\n");
        // bs_ng_item_pcb shares bs_ng_item's key and is written with each item in beforeUpdateRow.
        setParallelTables("bs_ng_item_pcb");
        // New items default to valid, to ng_level 0 and to ng_item_type 0.
        setDefaultValueProvider((DataRow values) -> {
            values.setString("is_valid", "y");
            values.setInt("ng_level", 0);
            values.setInt("ng_item_type", 0);
        });
        // An item still referenced by mes_mo_lbwp_qc can't be deleted.
        addVerificationRule(new DeleteReferenceVerificationRule("mes_mo_lbwp_qc"));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // ng_type_code must name an existing bs_ng_type row; this rule takes the same flag value
        // as the org_code check.
        addVerificationRule(new UpdateRelationVerificationRule("ng_type_code", "bs_ng_type",
                CoreUtils.bitOr(9L)));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The identity check limits the mirroring to events raised for this model itself.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                // Inserts and updates share one path for the pcb row and pass it the item's whole
                // current row.
                insertOrUpdate("bs_ng_item_pcb", event.getCurrentRow());
            }
            if ("delete".equals(event.getUpdateType())) {
                // existsAndDelete gets the deleted item's row, so the pcb row goes in the same
                // step, before the item row itself is deleted.
                existsAndDelete("bs_ng_item_pcb", event.getCurrentRow());
            }
        }
    }

}
