/*
 * Loads one mas_disassy record with the names of its org, store, department, product, SKU and
 * users, then throws a BusinessException for the first check chosen by check_type that fails. The
 * parent class's check runs before these, and a missing record returns early. Most bits test
 * columns of the loaded row against the request or against fixed statuses. Bits 4096 and 8192
 * fetch the product from bs_mtrl through CheckHelper.checkData and test its mg_type against 1 in
 * opposite ways.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 拆垛
 **/
public class MasDisassyCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;


    @Autowired
    private MessageHelper messageHelper;

    @Override
    public String getModelCode() {
        return "mas_disassy";
    }

    @Override
    public String getSql(DataRow params) {
        // prod_code is joined to bs_mtrl.mtrl_code, so the product's name and description appear
        // as prod_name and prod_desc. ims_user is joined twice, as au for the auditor and cu for
        // the closer.
        return "select mas_disassy.*,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "ims_dept.dept_name,\n" +
                "bs_mtrl.mtrl_name as prod_name,\n" +
                "bs_mtrl.mtrl_desc as prod_desc,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "au.user_name as audit_name,\n" +
                "cu.user_name as close_name\n" +
                "from mas_disassy\n" +
                "left join ims_org on mas_disassy.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_disassy.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_disassy.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store on mas_disassy.org_code = bs_store.org_code and  mas_disassy.store_code = bs_store.store_code\n" +
                "left join ims_dept on mas_disassy.org_code = ims_dept.org_code and mas_disassy.dept_code = ims_dept.dept_code \n" +
                "left join bs_mtrl on mas_disassy.org_code = bs_mtrl.org_code and mas_disassy.prod_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_sku_hd on mas_disassy.org_code = bs_mtrl_sku_hd.org_code and mas_disassy.prod_code = bs_mtrl_sku_hd.mtrl_code and mas_disassy.sku_code =bs_mtrl_sku_hd.sku_code  \n" +
                "left join ims_user au on au.user_code =mas_disassy.audit_by\n" +
                "left join ims_user cu on cu.user_code =mas_disassy.close_by\n" +
                "where mas_disassy.org_code=:org_code and mas_disassy.disassy_code=:disassy_code \n";
    }

    @Override
    public void check(final DataRow params, DataRow dataRow) {
        super.check(params, dataRow);
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }

        // An org_code that is absent or empty in the request skips this comparison; only a
        // differing non-empty value is rejected.
        if (CoreUtils.bitIsSet(checkType, 512L) && params.existsAndNotEmpty("org_code") && !params.getString("org_code").equals(dataRow.getString("org_code"))) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code", "org_code"));
        }

        if (CoreUtils.bitIsSet(checkType, 1024L) && 2 != dataRow.getInt("disassy_audit_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code", "disassy_audit_stat"));
        }

        // Only status 3 is rejected here, whereas bit 1024 above requires the audit status to
        // equal 2.
        if (CoreUtils.bitIsSet(checkType, 2048L) && 3 == dataRow.getInt("disassy_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "disassy_code", "disassy_stat"));
        }

        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code", dataRow.getString("org_code"));
            mtrlParams.setString("mtrl_code", dataRow.getString("prod_code"));
            //检查物料是否存在, 物料状态是否为启用状态
            DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
            // The material row is keyed by mtrl_code, so its value is copied under prod_code so
            // that checkStat and its message name the column this model uses.
            bsMtrl.setString("prod_code", bsMtrl.getString("mtrl_code"));
            // checkStat is called here with mg_type and 1, while bit 8192 below throws when
            // mg_type equals 1.
            checkHelper.checkStat(bsMtrl, "prod_code", "mg_type", 1);
        }

        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code", dataRow.getString("org_code"));
            mtrlParams.setString("mtrl_code", dataRow.getString("prod_code"));
            //检查物料是否存在, 物料状态是否为启用状态
            //mg_type 为 1 时报错.
            DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
            // Any mg_type other than 1 passes. prod_code is copied, as above, only on the failing
            // path, just before the message is built.
            if(bsMtrl.getInt("mg_type")==1){
                bsMtrl.setString("prod_code", bsMtrl.getString("mtrl_code"));
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsMtrl, "prod_code", "mg_type"));
            }
        }

        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            // Zero fails as well as negative values: uncmp_qty 0 raises mas.msg.0686, while 0.5
            // passes.
            if (!NumberUtils.greater(dataRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0686", dataRow.getString("disassy_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            // No check runs when the request has no store_code. The message names the requested
            // store and the disassembly code.
            if(params.existsAndNotEmpty("store_code")&&!params.getString("store_code").equals(dataRow.getString("store_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0688",params.getString("store_code"),dataRow.getString("disassy_code")));
            }
        }
    }
}
