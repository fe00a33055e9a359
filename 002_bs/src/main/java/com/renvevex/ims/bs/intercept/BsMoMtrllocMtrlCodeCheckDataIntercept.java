/*
 * Validates one material line of a manufacturing order for the bs_mo_mtrlloc_mtrl_code model,
 * keyed by org_code, mo_code, mtrl_code and main_code. getSql selects the matching bs_mo_mtrlloc
 * row with the material's name, description and spec from bs_mtrl. check handles two cases: a
 * missing row, and a found row on a complex order. Flag 1 turns a missing row into one of two
 * errors, depending on whether the material exists at all; flag 512 adds a query over the whole
 * order.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMoMtrllocMtrlCodeCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    protected CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "bs_mo_mtrlloc_mtrl_code";
    }

    @Override
    public boolean isBaseCheck(final DataRow params) {
        // Returns false for every params value.
        return false;
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code", "mo_code", "mtrl_code", "main_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        return "select distinct a.mtrl_code,a.is_main,a.main_code,b.mtrl_name,b.mtrl_desc,b.mtrl_spcl\n" +
                "from bs_mo_mtrlloc a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.mtrl_code = :mtrl_code and a.main_code=:main_code\n";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        //重写check，要判断物料是否存在

        if (CoreUtils.bitIsSet(checkType, 1L) && dataRow == null) {
            // Flag 1 with no row: this query separates a material code unknown in bs_mtrl,
            // reported as undefined for org_code and mtrl_code, from a known material that is not
            // on this order, reported with mtrl_code and mo_code.
            String sql = " select 1 from bs_mtrl where org_code=:org_code and mtrl_code=:mtrl_code ";
            Boolean mtrlHasData = this.masterDaoHelper.hasData(sql, params);
            if (!mtrlHasData)
            {
                String errMsg = this.checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mtrl_code"});
                throw new BusinessException(errMsg);
            }
            else
            {
                String errMsg = this.messageHelper.getAsFormat("wms.msg.0414",new Object[]{params.getString("mtrl_code"), params.getString("mo_code")});
                throw new BusinessException(errMsg);
            }
        }
        // Flag 512 runs only when a row was found and params mark the order with is_complex_mo
        // "y".
        if (null != dataRow && CoreUtils.bitIsSet(checkType, 512L) &&"y".equals(params.getString("is_complex_mo")))
        {
            // The NOT EXISTS test ties to the outer row only through org_code. hasData is
            // therefore true when the order has any material lines and the entered mtrl_code is
            // not a complex_mtrl_code in bs_complex_mtrl_hd for that org. An order without lines,
            // or an entered complex material code, fails the assertion.
            String sql = "select distinct a.mtrl_code,a.is_main,a.main_code,b.mtrl_name,b.mtrl_desc,b.mtrl_spcl\n" +
                    "from bs_mo_mtrlloc a \n" +
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                    "and not exists(select 1 from bs_complex_mtrl_hd x where a.org_code=x.org_code and x.complex_mtrl_code = :mtrl_code)";
            Boolean hasData = this.masterDaoHelper.hasData(sql, params);
            BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0764", new Object[]{params.getString("mtrl_code")}));
        }
    }
}
