/*
 * Checks a receiving-base row loaded by org, pt_code and receiver, under check_type flags. Flag
 * 512 checks the receiving user by passing a new row to checkHelper.checkData for ims_user. Flag
 * 1024 requires at least one open receive material line for that receiver. The material type
 * filter on that line depends on the mg_type_lpn parameter. A null dataRow skips every rule.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasRcvBaseCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public String getModelCode() {
        return "mas_rcv_base";
    }


    /**
     * The left join to ims_user adds rcv_name without dropping rows that have no matching user.
     * The result's rcv_name is then null.
     */
    public String getSql(final DataRow params) {
        return "select mas_rcv_base.*, \n" +
                "rcv_user.user_name rcv_name \n" +
                "from mas_rcv_base \n" +
                "left join ims_user rcv_user on mas_rcv_base.rcv_by=rcv_user.user_code \n" +
                "and mas_rcv_base.org_code = rcv_user.org_code \n" +
                "where mas_rcv_base.org_code =:org_code \n" +
                "and mas_rcv_base.pt_code =:pt_code \n" +
                "and mas_rcv_base.rcv_by =:rcv_by \n" ;
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            // The user check needs org_code and user_code, so rcv_by is copied into user_code on a
            // fresh row. The original row is left unchanged.
            DataRow emp = new DataRowImpl();
            emp.setString("org_code", dataRow.getString("org_code"));
            emp.setString("user_code", dataRow.getString("rcv_by"));
            checkHelper.checkData("ims_user", emp, 521L);
        }
        // The WHERE conditions on bs_mo and bs_mtrl columns exclude lines with no matching order
        // or material, despite the left joins. A line counts only if uncmp_qty is above zero,
        // mo_stat is 1, 2, 3 or 5, and the order is neither cancelled nor over.
        if (CoreUtils.bitIsSet(checkType, 1024L)){
            StringBuilder querySql = new StringBuilder();
            querySql.append(" select b.rcv_code from mas_rcv_mtrl b  \n" );
            querySql.append(" left join bs_mtrl c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code \n" );
            querySql.append(" left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code \n" );
            querySql.append(" where b.rcv_code = :rcv_code and b.org_code =:org_code \n" );
            querySql.append(" and b.rcv_by =:rcv_by  \n" );
            querySql.append(" and d.mo_stat in (1,2,3,5)  \n" );
            querySql.append(" and d.is_cancel  ='n'  and d.is_over = 'n' \n" );
            querySql.append(" and b.uncmp_qty > 0  \n" );
            // A non-empty mg_type_lpn restricts to mg_type 1, and otherwise to every other
            // mg_type. Either way, exactly one of the two filters is appended.
            if(params.existsAndNotEmpty("mg_type_lpn")){
                querySql.append("and c.mg_type = 1 \n" );

            }else {
                querySql.append("and c.mg_type <> 1 \n" );
            }
            DataRow queryParams = DataRowImpl.create();
            // params and the loaded row are merged into one parameter row, so :rcv_code, :org_code
            // and :rcv_by can bind from either source.
            queryParams.addAll(params).addAll(dataRow);
            String rcvBy = queryParams.getString("rcv_by");
            String rcvCode = params.getString("rcv_code");
            queryParams.setString("rcv_by",rcvBy);
            Boolean existsFlag = masterDaoHelper.hasData(querySql.toString(), queryParams);

            // The message takes rcv_code from params only, even where the query bound it from the
            // merged row.
            BusinessAssertion.isTrue(existsFlag, messageHelper.getAsFormat("mas.msg.1112",
                    rcvBy, rcvCode));
        }
    }
}
