/*
 * Validates a team for callers that identify it by team_code alone, as the class comment notes for
 * MO library use. Its query only returns a team that belongs to the org, has the requested
 * is_valid value and has a bs_team_pt link for the given pt_code. Under check_type bit 512 it
 * delegates two further checks through checkHelper.checkData, first on the bs_team model and then
 * on bs_team_pt, each with check_type 9.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * @Description: 供MO库调用
 *
 */
public class BsTeamMoCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "bs_team_mo";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        return new String[] {"team_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select \n");
        sql.append("bs_team.*, \n");
        sql.append("ims_org.org_name \n");
        sql.append("from bs_team  \n");
        sql.append("left join ims_org on bs_team.org_code = ims_org.org_code \n");
        sql.append("where bs_team.org_code =:org_code \n");
        sql.append("and bs_team.is_valid =:is_valid \n");
        sql.append("and bs_team.team_code =:team_code\n");
        // The exists subquery ties the team to bs_team_pt in the same org, so a team with no row
        // for pt_code is not returned.
        sql.append(" and exists( ");
        sql.append("select 1 from bs_team_pt  \n");
        sql.append("where bs_team_pt.pt_code=:pt_code \n");
        sql.append("and bs_team_pt.team_code=bs_team.team_code ");
        sql.append("and bs_team_pt.org_code=bs_team.org_code)");

        return sql.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {

        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // dataRow is not consulted here, so these checks run whether or not a row was found.
        // pt_code is passed on as given, with no emptiness test.
        if (CoreUtils.bitIsSet(checkType, 512L)) {

            // 检查BS_TEAM
            DataRow teamParam = DataRowImpl.create();
            teamParam.setString("model_code", "bs_team");
            teamParam.setLong("check_type", 9L);
            teamParam.setString("org_code", params.getString("org_code"));
            teamParam.setString("team_code", params.getString("team_code"));

            checkHelper.checkData(teamParam);

            // 检查  BS_TEAM_PT  
            DataRow teamPtParam = DataRowImpl.create();
            teamPtParam.setString("model_code", "bs_team_pt");
            teamPtParam.setLong("check_type", 9L);
            teamPtParam.setString("org_code", params.getString("org_code"));
            teamPtParam.setString("pt_code", params.getString("pt_code"));
            teamPtParam.setString("team_code", params.getString("team_code"));

            checkHelper.checkData(teamPtParam);
        }

    }

}
