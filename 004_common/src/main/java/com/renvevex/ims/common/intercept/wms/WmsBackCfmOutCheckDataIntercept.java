/*
 * Checks an outbound document in wms_mn for wms_back_cfm_out, keyed by org_code and pmn_code.
 * After the base class check, rules are switched by bits of the params check_type: 512 compares
 * pmn_type with params, 1024 requires audit status 2, and 8192 requires recent outbound LPN
 * records. The parameter rules depend on the row's phase_code. With a phase_code, bits 16384 and
 * 32768 test the phase parameters wmsp0037 and wmsp0030 for value 2; without one, bits 2048 and
 * 4096 test the organisation parameters bsp145 and bsp146 for the pmn_type.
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

public class WmsBackCfmOutCheckDataIntercept extends AbstractCheckDataIntercept {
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
        return "wms_back_cfm_out";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code","pmn_code"};
    }

    @Override
    public String getSql(DataRow params) {
        // erp_mo, pl_code, pl_name and mo_stat are selected as constant nulls alongside a.*.
        return "select a.*, p.prod_name,p.prod_desc,c.cust_name,null erp_mo,null pl_code,null pl_name,null mo_stat\n" +
                " from wms_mn a \n" +
                " left join vi_bs_prod p on a.org_code=p.org_code and a.prod_code=p.prod_code\n" +
                " left join bs_cust c on a.cust_code=c.cust_code\n" +
                "where a.org_code=:org_code and a.pmn_code=:pmn_code\n";


    }


    @Override
    public void check(DataRow params, DataRow dataRow) {
        super.check(params,dataRow);
        if(dataRow!=null){
            String orgCode = dataRow.getString("org_code");
            // pmnType comes from params, not the row. It is the value compared under bit 512 and
            // searched in bsp145 and bsp146.
            int pmnType=params.getInt("pmn_type");
            BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
            if(CoreUtils.bitIsSet(checkType, 512L)){
                // For example, a row with pmn_type 2 checked with params pmn_type 1 fails with the
                // stat-not-operable message for pmn_type.
                if(dataRow.getInt("pmn_type")!=pmnType){
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"pmn_code","pmn_type"));
                }
            }
            if(CoreUtils.bitIsSet(checkType,1024L)){
                // Only pmn_audit_stat 2 passes the 1024 rule.
                if(2!=dataRow.getInt("pmn_audit_stat")){
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"pmn_code","pmn_audit_stat"));
                }
            }
            // A non-empty phase_code switches between two rule sets: phase parameters when
            // present, organisation parameters otherwise. So bits 2048 and 4096 do nothing for a
            // row with a phase_code, and bits 16384 and 32768 do nothing for a row without one.
            if(dataRow.existsAndNotEmpty("phase_code")){
                String phaseCode = dataRow.getString("phase_code");
                if(CoreUtils.bitIsSet(checkType,16384L)){
                    // Phase rules here look for value 2 of each parameter, while bits 2048 and
                    // 4096 in the mo check look for value 1.
                    boolean isContain = bsPhasePrmService.contain(orgCode,phaseCode,"wmsp0037",2);
                    String msg = messageHelper.getAsFormat("wms.msg.0804",phaseCode,messageHelper.get("wms.msg.0805"),messageHelper.get("wmsp0037.2"));
                    BusinessAssertion.isTrue(isContain,msg);
                }
                if(CoreUtils.bitIsSet(checkType,32768L)){
                    boolean isContain =bsPhasePrmService.contain(orgCode,phaseCode,"wmsp0030",2);
                    String msg = messageHelper.getAsFormat("wms.msg.0804",phaseCode,messageHelper.get("wms.msg.0806"),messageHelper.get("wmsp0030.2"));
                    BusinessAssertion.isTrue(isContain,msg);
                }
            }else{
                if(CoreUtils.bitIsSet(checkType,2048L)){
                    boolean isContain = bsOrgPrmService.contain(orgCode,"bsp145",pmnType);
                    // The label key is built from pmnType, so pmnType 3 looks up bsp145.3.
                    String msg= messageHelper.getAsFormat("wms.msg.0809",orgCode,messageHelper.get("wms.msg.0805"),messageHelper.get("bsp145."+pmnType));
                    BusinessAssertion.isTrue(isContain,msg);
                }
                if(CoreUtils.bitIsSet(checkType,4096L)){
                    boolean isContain = bsOrgPrmService.contain(orgCode,"bsp146",pmnType);
                    String msg= messageHelper.getAsFormat("wms.msg.0809",orgCode,messageHelper.get("wms.msg.0806"),messageHelper.get("bsp146."+pmnType));
                    BusinessAssertion.isTrue(isContain,msg);
                }
            }
            if(CoreUtils.bitIsSet(checkType, 8192L)){
                // No lpn_mp_stat filter applies here: any link for this pmn_code with lpn_out_stat
                // 1 and an outbound date within 180 days of the server time satisfies the rule.
                String sql=" select 1 from bs_mn_lpn x where x.org_code=:org_code and x.mn_code=:pmn_code and x.lpn_out_stat=1 and x.mn_out_date>=:date1 ";
                DataRow sqlParams = DataRowImpl.create();
                sqlParams.setString("org_code",params.getString("org_code"));
                sqlParams.setString("pmn_code",params.getString("pmn_code"));
                sqlParams.setDate("date1",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
                boolean flag = masterDaoHelper.hasData(sql,sqlParams);
                String msg =messageHelper.getAsFormat("wms.msg.0808",checkHelper.getColumnNameAndValue(sqlParams,"pmn_code"),messageHelper.get("bs.msg.0594"));
                BusinessAssertion.isTrue(flag,msg);
            }
        }
    }
}
