/*
 * Supplies the bs_team lookup query and an extra check that runs only when a dataRow was found.
 * Under check_type bit 512 with a non-empty pt_code, the check builds a new parameter row for the
 * bs_team_pt model and passes it to checkHelper.checkData. That model's own check then validates
 * the team and pt_code pairing.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsTeamCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "bs_team";
    }

    @Override
    public String getSql(final DataRow params) {
        StringBuilder sql = new StringBuilder();

        sql.append("select \n");
        sql.append("bs_team.*, \n");
        sql.append("ims_org.org_name\n");
        sql.append("from bs_team  \n");
        sql.append("left join ims_org on bs_team.org_code = ims_org.org_code \n");
        sql.append("where bs_team.org_code =:org_code \n");
        sql.append("and bs_team.team_code =:team_code\n");

        return sql.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {

        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // A null dataRow skips every check, including the bs_team_pt delegation.
        if (null == dataRow) {
            return;
        }

        if (CoreUtils.bitIsSet(checkType, 512L)) {

            if (params.existsAndNotEmpty("pt_code")) {
                // 检查  BS_TEAM_PT  
                DataRow teamPtParam = DataRowImpl.create();
                // The delegated row carries its own model_code and a fixed check_type of 9. The
                // caller's check_type flags are not forwarded to bs_team_pt.
                teamPtParam.setString("model_code", "bs_team_pt");
                teamPtParam.setLong("check_type", 9L);
                teamPtParam.setString("org_code", params.getString("org_code"));
                teamPtParam.setString("pt_code", params.getString("pt_code"));
                teamPtParam.setString("team_code", params.getString("team_code"));
                checkHelper.checkData(teamPtParam);
            }

        }
    }

}
