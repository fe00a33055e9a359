/*
 * Checks a manufacturing order for wms_back_cfm_mo, keyed by org_code and mo_code. After the base
 * class check, each rule runs only when its bit is set in the params check_type value: 512
 * cancelled, 1024 closed, 2048 and 4096 the phase parameters wmsp0037 and wmsp0030 containing 1,
 * and 8192 recent outbound LPN records. Bits are tested independently, so check_type 2560 (512 +
 * 2048) runs only the cancel test and the wmsp0037 test.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsBackCfmMoCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Override
    public String getModelCode() {
        return "wms_back_cfm_mo";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code","mo_code"};
    }

    @Override
    public String getSql(DataRow params) {
        // ref_pmn_code is selected as a constant null so the row has that column. Product,
        // production line and customer names come from left joins and may be null.
        return "select a.*,  p.prod_name,p.prod_desc,pl.pl_code,pl.pl_name,c.cust_name,null ref_pmn_code  from bs_mo a \n" +
                " left join vi_bs_prod p on a.org_code=p.org_code and a.prod_code=p.prod_code\n" +
                " left join bs_mo_sched ms on a.org_code=ms.org_code and a.mo_code=ms.mo_code\n" +
                " left join bs_pl pl on ms.org_code=pl.org_code and ms.pl_code=pl.pl_code\n" +
                " left join bs_cust c on a.cust_code=c.cust_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n";

    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        super.check(params, dataRow);
        if(dataRow!=null){
            // orgCode and phaseCode come from the loaded row, while the 8192 query below binds
            // org_code and mo_code from params.
            String orgCode = dataRow.getString("org_code");
            String phaseCode = dataRow.getString("phase_code");
            // check_type is read from params as a BigInteger, and each rule below tests one bit of
            // it with bitIsSet.
            BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
            if(CoreUtils.bitIsSet(checkType, 512L)){
                if("y".equals(dataRow.getString("is_cancel"))){
                    String message = messageHelper.getAsFormat("bs.msg.0544",dataRow.getObject("mo_code"));
                    throw new BusinessException(message);
                }
            }
            if(CoreUtils.bitIsSet(checkType, 1024L)){
                if("y".equals(dataRow.getString("is_over"))){
                    String message = messageHelper.getAsFormat("bs.msg.0545",dataRow.getObject("mo_code"));
                    throw new BusinessException(message);

                }
            }
            if(CoreUtils.bitIsSet(checkType, 2048L)){
                // The message is formatted before the test whatever the outcome, and
                // BusinessAssertion receives it together with whether the order's phase includes
                // value 1 of wmsp0037.
                boolean isContain = bsPhasePrmService.contain(orgCode,phaseCode,"wmsp0037",1);
                String msg = messageHelper.getAsFormat("wms.msg.0804",phaseCode,messageHelper.get("wms.msg.0805"),messageHelper.get("wmsp0037.1"));
                BusinessAssertion.isTrue(isContain,msg);
            }
            if(CoreUtils.bitIsSet(checkType, 4096L)){
                // Same pattern with wmsp0030 and value 1, using wms.msg.0806 as the action label.
                boolean isContain = bsPhasePrmService.contain(orgCode,phaseCode,"wmsp0030",1);
                String msg = messageHelper.getAsFormat("wms.msg.0804",phaseCode,messageHelper.get("wms.msg.0806"),messageHelper.get("wmsp0030.1"));
                BusinessAssertion.isTrue(isContain,msg);
            }
            if(CoreUtils.bitIsSet(checkType, 8192L)){
                // Only LPN links for this order count, and only those with lpn_mp_stat 1, 2, 3, 4
                // or 6, lpn_out_stat 1 and an outbound date no earlier than 180 days before
                // masterDaoHelper's server time. At least one such row must exist for flag to be
                // true.
                String sql = " select 1 from bs_mn_lpn x where x.org_code=:org_code and x.mn_code=:mo_code and x.lpn_mp_stat in (1,2,3,4,6) and x.lpn_out_stat=1 and x.mn_out_date>=:date1 ";
                DataRow sqlParams = DataRowImpl.create();
                sqlParams.setString("org_code",params.getString("org_code"));
                sqlParams.setString("mo_code",params.getString("mo_code"));
                sqlParams.setDate("date1",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
                boolean flag = masterDaoHelper.hasData(sql,sqlParams);
                String msg =messageHelper.getAsFormat("wms.msg.0808",checkHelper.getColumnNameAndValue(sqlParams,"mo_code"),messageHelper.get("bs.msg.0594"));
                BusinessAssertion.isTrue(flag,msg);
            }
        }
    }
}
