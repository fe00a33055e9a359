/*
 * Defines the data model for grace-day records of production orders, kept in mas_mo_grace. Its
 * select query adds the organization name, order level, product name and description, and the
 * creator and updater names. New rows default to one grace day, and each save runs three
 * verification rules, on org_code, grace_days and mo_code.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.Arrays;

@DataModel("mas/masMoGrace")
public class MasMoGraceModel extends MasterDataModel {

    public MasMoGraceModel() {

        setModelCode("mas_mo_grace");

        // Every join is a left join, so a grace row is still listed when its organization, order
        // or material is missing. Product fields come from bs_mtrl matched on both prod_code and
        // org_code.
        setBaseSelectSql("select mas_mo_grace.*,\n" +
                "ims_org.org_name,mm.mo_level,bs_mo.prod_code,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_mo_grace\n" +
                "left join ims_org on mas_mo_grace.org_code = ims_org.org_code\n" +
                "left join bs_mo on bs_mo.mo_code = mas_mo_grace.mo_code and mas_mo_grace.org_code = bs_mo.org_code\n" +
                "left join bs_mo_mas mm on mm.mo_code=mas_mo_grace.mo_code and mm.org_code=mas_mo_grace.org_code\n" +
                "left join bs_mtrl on bs_mo.prod_code = bs_mtrl.mtrl_code and bs_mo.org_code = bs_mtrl.org_code\n" +
                "left join vi_created_name on mas_mo_grace.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_mo_grace.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider((row) -> {
            row.setInt("grace_days", 1);
        });

        // The flag arguments 9, 512 and 6177 are passed to the rules as they stand.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("grace_days", 512L));

        // The four status values 3, 2, 5 and 1 go to the mo_code rule under the
        // _stat_values_in_mo_stat key. By the status list below, they are released, paused,
        // changed and opened.
        DataRow params = DataRowImpl.create();
        params.setObject("_stat_values_in_mo_stat", Arrays.asList(3, 2, 5, 1));
        addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(6177L), params));
        // 生产单状态:1开立，2暂停，3下达，4结单，5变更，6待变更，7挂起，8待结单
    }

}
