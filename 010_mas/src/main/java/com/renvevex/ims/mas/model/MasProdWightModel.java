/*
 * Sets up the data model for mas_prod_wight rows and checks each write to them. The constructor
 * defines the listing query, the key columns used to find a row on update, and relation and number
 * rules. beforeUpdateRow adds checks only for events raised on this model itself. It blocks a
 * delete while a heat label with lb_uprack_stat 1 still depends on the product. On insert and
 * update it checks unit_wqty again and checks the product reference against vi_bs_prod.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("mas/masProdWight")
public class MasProdWightModel extends MasterDataModel {

    public MasProdWightModel() {
        setModelCode("mas_prod_wight");
        // Each row gets its org name, product name, creator name and updater name. The product
        // view is matched on both prod_code and org_code, so a product code used by two orgs does
        // not duplicate a row.
        setBaseSelectSql("select mas_prod_wight.*,vi_bs_prod.prod_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_prod_wight\n" +
                "left join ims_org on mas_prod_wight.org_code = ims_org.org_code\n" +
                "left join vi_bs_prod on mas_prod_wight.prod_code = vi_bs_prod.prod_code and vi_bs_prod.org_code=mas_prod_wight.org_code\n" +
                "left join vi_created_name on mas_prod_wight.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_prod_wight.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider(values -> {

        });
        // Updates and deletes find a row by all three of org_code, prod_code and unit_wqty, not by
        // prod_code alone.
        setUpdateWhereColumns(new String[]{"org_code", "prod_code", "unit_wqty"});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L),new String[] { "prod_name" }));
        addVerificationRule(new UpdateNumberVerificationRule("unit_wqty", 771L));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Only events whose model is this instance are checked here. Any other event passes
        // through unchanged.
        if (event.getModel() == this) {
            if (isDelete) {
                String sql = "select 1 from mas_heat_lb lb join bs_mo_tpwp t on lb.mo_tpwp_id =t.mo_tpwp_id \n" +
                        "join bs_mo mo on t.mo_code=mo.mo_code and mo.org_code =t.org_code \n" +
                        "where mo.prod_code =:prod_code and mo.org_code =:org_code and lb.lb_uprack_stat=1";
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");
                DataRow p = new DataRowImpl();
                p.setString("org_code", orgCode);
                p.setString("prod_code", prodCode);
                // The delete is refused with mas.msg.0837, naming the product, when the query
                // finds any mas_heat_lb row with lb_uprack_stat 1. That row must be linked through
                // bs_mo_tpwp to an order for this product in this org.
                if (masterDaoHelper.hasData(sql, p)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0837",prodCode));
                }
            }

            if (isInsert || isUpdate) {
                // unit_wqty is checked only when the row carries that column, so an update that
                // leaves it out skips this number check.
                if (currentRow.exists("unit_wqty")) {
                    checkHelper.checkNumberDataRow(currentRow, "unit_wqty", 515L);
                }

                // The product reference is checked through checkData against vi_bs_prod for the
                // row's org and product. This runs on every insert and update, whether or not
                // those columns changed.
                DataRow p = new DataRowImpl();
                p.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                p.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                p.setString("model_code", "vi_bs_prod");
                p.setLong("check_type",  268435465L);
                checkHelper.checkData(p);
            }
        }

    }

}
