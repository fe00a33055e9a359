/*
 * Registers a master data model under code mas_mo_lbwp that writes to table mes_mo_lbwp. Its base
 * select returns only global_id, an update-relation rule checks org_code against ims_org, and an
 * ImsAttsDataModel child is attached.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 *批次工艺工序基本信息
 */
@DataModel("mas/masMoLbwp")
public class MasMoLbwpModel extends MasterDataModel {

    public MasMoLbwpModel() {
        setModelCode("mas_mo_lbwp");
        setTableName("mes_mo_lbwp");
        setBaseSelectSql("select mes_mo_lbwp.global_id from mes_mo_lbwp");
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        add(new ImsAttsDataModel());
    }

}
