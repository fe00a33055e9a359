/*
 * Loads a transfer path with display details for its source and destination positions, then
 * validates it under check_type flags. The base class check runs first, before the null test. Flag
 * 512 rejects a path whose org_code differs from a non-empty org_code in params. Flag 1024 rejects
 * a path whose source position type differs from the requested wp_work_type. Both rejections throw
 * BusinessException.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasTraPathCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    public String getModelCode() {
        return "mas_tra_path";
    }

    /**
     * Each end of the path joins mas_tra_pos twice, and the join condition picks the copy by pos
     * type. Type 1 fills the position name, wait location and pt columns. Type 2 fills only the
     * sup_code and supplier name. For example, a source of type 2 leaves src_tra_pos_name and
     * src_wait_loc_name null. The supplier tables are joined on sup_code alone, without org_code.
     */
    public String getSql(DataRow params) {
        return "select mas_tra_path.*,\n" +
                "mas_tra_pos1.tra_pos_name as src_tra_pos_name,\n" +
                "mas_tra_pos1.wait_loc_code as src_wait_loc_code,\n" +
                "mas_tra_pos2.sup_code as src_sup_code,\n" +
                "bs_wait_loc1.wait_loc_name as src_wait_loc_name,\n" +
                "bs_wait_loc1.pt_code as src_pt_code,\n"+
                "bs_pt1.pt_name as src_pt_name,\n" +
                "bs_sup1.sup_name as src_sup_name,\n" +
                "\n" +
                "mas_tra_pos3.tra_pos_name as to_tra_pos_name,\n" +
                "mas_tra_pos3.wait_loc_code as to_wait_loc_code,\n" +
                "mas_tra_pos4.sup_code as to_sup_code,\n" +
                "bs_wait_loc2.wait_loc_name as to_wait_loc_name,\n" +
                "bs_wait_loc2.pt_code as to_pt_code,\n" +
                "bs_pt2.pt_name as to_pt_name,\n" +
                "bs_sup2.sup_name as to_sup_name,\n" +
                "\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_tra_path\n" +
                "left join ims_org on mas_tra_path.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_tra_path.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_tra_path.updated_by=vi_updated_name.user_code\n" +
                "left join mas_tra_pos mas_tra_pos1 on mas_tra_pos1.org_code = mas_tra_path.org_code and mas_tra_pos1.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 1 \n" +
                "left join mas_tra_pos mas_tra_pos2 on mas_tra_pos2.org_code = mas_tra_path.org_code and mas_tra_pos2.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 2\n" +
                "left join bs_wait_loc bs_wait_loc1 on bs_wait_loc1.org_code = mas_tra_pos1.org_code and bs_wait_loc1.wait_loc_code =mas_tra_pos1.wait_loc_code\n" +
                "left join bs_pt bs_pt1 on bs_pt1.org_code =bs_wait_loc1.org_code and bs_pt1.pt_code =bs_wait_loc1.pt_code\n" +
                "left join bs_sup bs_sup1 on bs_sup1.sup_code =mas_tra_pos2.sup_code \n" +
                "\n" +
                "left join mas_tra_pos mas_tra_pos3 on mas_tra_pos3.org_code = mas_tra_path.org_code and mas_tra_pos3.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 1 \n" +
                "left join mas_tra_pos mas_tra_pos4 on mas_tra_pos4.org_code = mas_tra_path.org_code and mas_tra_pos4.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 2\n" +
                "left join bs_wait_loc bs_wait_loc2 on bs_wait_loc2.org_code = mas_tra_pos3.org_code and bs_wait_loc2.wait_loc_code =mas_tra_pos3.wait_loc_code\n" +
                "left join bs_pt bs_pt2 on bs_pt2.org_code =bs_wait_loc2.org_code and bs_pt2.pt_code =bs_wait_loc2.pt_code\n" +
                "left join bs_sup bs_sup2 on bs_sup2.sup_code =mas_tra_pos4.sup_code \n" +
                "where mas_tra_path.org_code = :org_code and mas_tra_path.tra_path_code = :tra_path_code \n";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // super.check runs with the same arguments even when dataRow is null, since the null
        // return comes after it.
        super.check(params, dataRow);
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }

        // Plain equals is safe on the params side because existsAndNotEmpty guards it. A null
        // org_code in the row simply compares unequal.
        if (CoreUtils.bitIsSet(checkType, 512L) && params.existsAndNotEmpty("org_code")
                && !params.getString("org_code").equals(dataRow.getString("org_code"))) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_path_code", "org_code"));
        }

        // The codes are compared as strings. If params has wp_work_type "1" and the row's
        // src_pos_type is 2, mas.msg.0506 is thrown with the display names of both values from
        // columnMapHelper. An absent or empty wp_work_type skips the rule.
        if (CoreUtils.bitIsSet(checkType, 1024L) && params.existsAndNotEmpty("wp_work_type") && !params.getString("wp_work_type").equals(dataRow.getString("src_pos_type"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0506", columnMapHelper.getColumnValueName("wp_work_type", params.getInt("wp_work_type")), columnMapHelper.getColumnValueName("src_pos_type", dataRow.getInt("src_pos_type"))));
        }

    }
}
