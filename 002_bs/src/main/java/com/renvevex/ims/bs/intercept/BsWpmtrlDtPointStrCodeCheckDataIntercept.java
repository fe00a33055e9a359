/*
 * Validates a comma-separated list of point locations, point_str, for one material in a product's
 * BOM. getKeyColumns and getSql both branch on whether bom_ver is present: with it, the given
 * version is matched; without it, only BOMs whose version is null or empty are matched. check runs
 * the base check and rejects duplicate entries. It then runs getSql itself through masterDaoHelper
 * to learn which locations exist for the material, reports up to three that do not, and finally
 * requires a non-empty dataRow. getSql writes the location list into params, so it must run before
 * its query is executed.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWpmtrlDtPointStrCodeCheckDataIntercept extends AbstractCheckDataIntercept {


    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "bs_wpmtrl_dt_point_str";
    }


    @Override
    public String[] getKeyColumns(final DataRow params) {
        if (params.existsAndNotEmpty("bom_ver")) {
            return new String[]{"org_code", "prod_code", "bom_ver", "mtrl_code", "point_str"};
        } else {
            return new String[]{"org_code", "prod_code", "mtrl_code", "point_str"};
        }
    }

    @Override
    public boolean isBaseCheck(DataRow params) {
        return false;
    }

    @Override
    public String getSql(final DataRow params) {
        StringBuilder sb = new StringBuilder();
        sb.append("select c.point_loc\n");
        sb.append("from bs_bom a\n");
        sb.append("inner join bs_bom_mtrl b on a.bom_id=b.bom_id\n");
        sb.append("inner join bs_bom_point c on b.bom_id=c.bom_id and b.main_code=c.main_code\n");
        sb.append("where a.org_code=:org_code\n");
        sb.append("and a.prod_code=:prod_code\n");
        if (params.existsAndNotEmpty("bom_ver")) {
            sb.append("and a.bom_ver=:bom_ver\n");
        } else {
            sb.append("and (a.bom_ver is null or a.bom_ver='')\n");
        }


        // String.split drops trailing empty strings, so "A,B," gives [A, B], and a value made only
        // of commas, such as ",,", gives no entries and reaches the error below.
        String[] pointLocs = params.getString("point_str").split(",");
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < pointLocs.length; i++) {
            strings.add(pointLocs[i]);
        }

        if (strings.size() < 1) {
            throw new SystemException(this.messageHelper.get("common.no.data.operator"));
        } else {
            // The list is stored in the caller's params so that the in (:point_locs) placeholder
            // can bind to it.
            params.setObject("point_locs", strings);
        }

        sb.append("and b.mtrl_code=:mtrl_code\n");
        sb.append("and c.point_loc in (:point_locs)\n");

        // Grouping gives one row per location even when several BOM point rows share it.
        sb.append("group by c.point_loc\n");
        return sb.toString();
    }


    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // The base check runs before any of the list rules.
        super.check(params, dataRow);
        DataRowImpl checkParams = new DataRowImpl();
        String[] pointStrs = params.getString("point_str").split(",");
        ArrayList<String> pointStrList = new ArrayList<>();
        ArrayList<String> pointStrListSort = new ArrayList<>();
        Collections.addAll(pointStrList, pointStrs);
        pointStrListSort.addAll(pointStrList);
        // The sorted copy puts equal entries side by side, so one pass over neighbours finds
        // duplicates: "B,A,B" sorts to A,B,B and throws on B. The unsorted list keeps input order
        // for reporting missing entries.
        Collections.sort(pointStrListSort);

        if (pointStrListSort.size() < 1) {
            throw new SystemException(this.messageHelper.get("common.no.data.operator"));
        }
        // 验证是否有重复作业点
        for (int i = 0; i < pointStrListSort.size(); i++) {
            // The i + 1 bound stops the last element from being compared past the end.
            if (i + 1 < pointStrListSort.size() && pointStrListSort.get(i).equals(pointStrListSort.get(i + 1))) {
                checkParams.setString("point_loc", pointStrListSort.get(i));
                throw new BusinessException(checkHelper.getColumnExistsMsg(checkParams, new String[]{"point_loc"}));
            }
        }

        // 验证作业点是否存在
        String sql = getSql(params);
        DataTable select = masterDaoHelper.select(sql, params);

        ArrayList<String> pointLocList = new ArrayList<>();
        for (DataRow row : select.getRows()) {
            pointLocList.add(row.getString("point_loc"));
        }

        ArrayList<String> errList = new ArrayList<>();
        for (String pointLoc : pointStrList) {
            // Empty entries, as in "A,,B", are never reported as missing, though two of them, as
            // in "A,,,B", sort together and fail the duplicate rule.
            if (!pointLocList.contains(pointLoc) && pointLoc.length() > 0) {
                errList.add(pointLoc);
            }
        }
        if (!errList.isEmpty()) {
            StringBuilder errPointLoc = new StringBuilder();
            for (int i = 0; i < errList.size(); i++) {
                // Only the first three missing entries in input order are listed: missing R1, R2,
                // R3 and R4 gives "R1,R2,R3".
                if (i < 3) {

                    errPointLoc.append(errList.get(i) + ",");
                } else {
                    break;
                }
            }
            // This removes the trailing comma; errList is non-empty here, so at least one entry
            // was appended.
            errPointLoc.deleteCharAt(errPointLoc.length() - 1);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0620", new Object[]{params.getString("mtrl_code"), errPointLoc}));
        }

        // The undefined-row error comes only after the list has passed the duplicate and existence
        // rules.
        if (dataRow == null || dataRow.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"point_str"}));
        }
    }
}
