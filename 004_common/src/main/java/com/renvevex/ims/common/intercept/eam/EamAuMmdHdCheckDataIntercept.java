/*
 * Validates an eam_au_mmd_hd audit header row against the rules that the bits of check_type switch
 * on. audit_stat and audit_type are compared with fixed values, eam_au_mmd_dt is queried for lines
 * whose qty exceeds cmp_qty, and under 16384 the current user's bs_store_power stores are matched
 * against those lines. The rules are independent and are tested in the order written.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 类描述：刀辅具盘点单
 */
public class EamAuMmdHdCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    
    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;
    
    @Autowired
    protected RequestHelper requestHelper;

    @Autowired
    private ConfigHelper configHelper;

    @Override
    public String getModelCode() {
        return "eam_au_mmd_hd";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // The flags tested below are 512, 1024, 2048, 4096, 8192 and 16384.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if(dataRow != null){
            //  盘点单状态 是否为盘点或盘平状态
            if(CoreUtils.bitIsSet(checkType, 512L)){
                // 512 requires audit_stat 2; the status message is built from audit_code and
                // audit_stat.
                boolean flag = dataRow.getInt("audit_stat") == 2;
                BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow, "audit_code", "audit_stat"));
            }
            //  盘平后，不允许盘点调整（调整完成后才可盘平
            if(CoreUtils.bitIsSet(checkType, 1024L)){
                // 1024 requires audit_type 1 and 4096 requires 2, so a call that sets both cannot
                // satisfy both.
                boolean flag = dataRow.getInt("audit_type") == 1;
                BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow, "audit_code", "audit_type"));
            }
            //  判断所有盘点模具数量和盘点数量是否一致
            if(CoreUtils.bitIsSet(checkType, 2048L)){
                // Holds when any line of this audit has qty above cmp_qty; the header row binds
                // :org_code and :audit_code.
                String sql = "select 1 from eam_au_mmd_dt where org_code=:org_code and audit_code=:audit_code and qty > cmp_qty";
                Boolean flag = masterDaoHelper.hasData(sql,dataRow);
                BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0124",dataRow.getString("audit_code")));
            }
            //  判断盘点单是否可以盘点调整/盘平，无盘点数量时可调整/盘平
            if(CoreUtils.bitIsSet(checkType, 4096L)){
                boolean flag = dataRow.getInt("audit_type") == 2;
                BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow, "audit_code", "audit_type"));
            }
            //  判断所有盘点模具数量和盘点数量是否一致
            if(CoreUtils.bitIsSet(checkType, 8192L)){
                // This repeats the 2048 query but reports eam.msg.0172 instead of eam.msg.0124.
                String sql = "select 1 from eam_au_mmd_dt where org_code=:org_code and audit_code=:audit_code and qty > cmp_qty";
                Boolean flag = masterDaoHelper.hasData(sql,dataRow);
                BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0172",dataRow.getString("audit_code")));
            }
            //  判断登录人是否有仓库操作权限
            if (CoreUtils.bitIsSet(checkType, 16384L)) {
                // 找出登陆人有权限的仓库：仓库权限为空时，代表登陆人拥有全部仓库的权限；不为空时至存在存在单据仓库同票申请的仓库列表中
                DataRow param = DataRowImpl.create();
                // Permissions are looked up for the header's org_code and the current user's code,
                // with ref_obj_type 1 and only rows where is_valid is 'y'.
                param.setString("org_code", dataRow.getString("org_code"));
                param.setString("ref_obj_code", requestHelper.getUser().getUserCode());
                String sql = "select store_code from bs_store_power where org_code = :org_code and ref_obj_type = " + "1"
                        + " and ref_obj_code = :ref_obj_code and is_valid  ='y'";
                DataTable dataTable = masterDaoHelper.select(sql, param);
                // With no permission rows the rule ends here and passes.
                if(dataTable.size()>0){
                    List<String> storeCodeList = dataTable.stream()
                            .map(e -> e.getString("store_code"))
                            .collect(Collectors.toList());
                    DataRow mmdDtParam = DataRowImpl.create();
                    mmdDtParam.setString("org_code", dataRow.getString("org_code"));
                    // The store list feeds the in (:store_code) clause below.
                    mmdDtParam.setObject("store_code", storeCodeList);
                    mmdDtParam.setString("audit_code", dataRow.getString("audit_code"));
                    mmdDtParam.setString("ref_obj_code", requestHelper.getUser().getUserCode());
                    // Because permission rows exist in this branch, tmp_valid_store is exactly
                    // tmp_store_fp. The query succeeds if an open line (qty > cmp_qty) of this
                    // audit sits in one of the user's stores.
                    String smdDtSql = "with tmp_store_fp as ( \n" +
                            "select store_code from bs_store_power where org_code =:org_code and ref_obj_type = 1 and ref_obj_code =:ref_obj_code and is_valid  ='y'\n" +
                            "),\n" +
                            "  tmp_all_store as ( \n" +
                            "  select store_code from bs_store where org_code =:org_code\n" +
                            "  ), \n" +
                            "  tmp_valid_store as ( \n" +
                            "  select * from tmp_store_fp \n" +
                            "  union all \n" +
                            "  select * from tmp_all_store where not exists( select 1 from tmp_store_fp)\n" +
                            "  )\n" +
                            "  select 1\n" +
                            "  from eam_au_mmd_dt x, tmp_valid_store y\n" +
                            "  where x.store_code = y.store_code\n" +
                            "      and x.org_code = :org_code \n" +
                            "      and x.audit_code = :audit_code\n" +
                            "    and x.qty>x.cmp_qty\n" +
                            "      and x.store_code in (:store_code)";
                    Boolean flag = masterDaoHelper.hasData(smdDtSql, mmdDtParam);
                    // No open line lies in a permitted store, so the stores of every open line are
                    // gathered for the message.
                    if(!flag){
                        sql = "select x.store_code from eam_au_mmd_dt x \n" +
                                "where x.org_code = :org_code and x.audit_code = :audit_code and x.qty>x.cmp_qty group by x.store_code";
                        DataTable storeTable = masterDaoHelper.select(sql, dataRow);
                        // An empty result means no line is open, and the rule passes.
                        if(storeTable.isNotEmpty()){
                            // The codes are joined with 、, so stores A1 and B2 become A1、B2.
                            String storeCode = storeTable.stream().map(e -> e.getString("store_code")).distinct().collect(Collectors.joining("、"));
                            // bs.msg.0496 receives the user code, the org_code and the joined
                            // stores.
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0496", requestHelper.getUser().getUserCode(), dataRow.getString("org_code"), storeCode));
                        }
                    }
                }
            }
        }
    }

}
