/*
 * Loads one mas_cont_tra header with its org, user, store, department and auditor names, then
 * throws a BusinessException when a check chosen by a bit of check_type fails. The parent class's
 * check runs first, and a missing record returns before any bit is tested. Header checks compare
 * request values and status columns with the loaded row. Detail checks query mas_cont_tra_dt
 * joined to mas_cont_md, separately for cont_mg_type 1 and 2. The last two bits send the source or
 * target store to BsService for a store permission check of the current user.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 料箱移位
 **/
public class MasContTraCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    protected RequestHelper requestHelper;

    @Autowired
    private BsService bsService;


    @Override
    public String getModelCode() {
        return "mas_cont_tra";
    }


    @Override
    public String[] getKeyColumns(final DataRow params) {
        return new String[] {
                "org_code",
                "cont_tra_code",
        };
    }

    @Override
    public String getSql(DataRow params) {
        // bs_store and ims_dept are each joined twice under aliases, so the source and target
        // store names and the in and out department names come from separate rows. Left joins keep
        // the header when a lookup row is missing.
        return "select mas_cont_tra.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "s1.store_name as src_store_name,\n" +
                "s2.store_name as to_store_name,\n" +
                "d1.dept_name as in_dept_name,\n" +
                "d2.dept_name as out_dept_name,\n" +
                "ims_user.user_name as audit_name\n" +
                "from mas_cont_tra\n" +
                "left join ims_org on mas_cont_tra.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_cont_tra.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_cont_tra.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store s1 on s1.org_code =mas_cont_tra.org_code and s1.store_code =mas_cont_tra.src_store_code \n" +
                "left join bs_store s2 on s2.org_code =mas_cont_tra.org_code and s2.store_code =mas_cont_tra.to_store_code\n" +
                "left join ims_dept d1 on d1.org_code =mas_cont_tra.org_code and d1.dept_code =mas_cont_tra.in_dept_code\n" +
                "left join ims_dept d2 on d2.org_code =mas_cont_tra.org_code and d2.dept_code =mas_cont_tra.out_dept_code\n" +
                "left join ims_user on mas_cont_tra.audit_by  = ims_user.user_code\n" +
                " where mas_cont_tra.org_code=:org_code and mas_cont_tra.cont_tra_code=:cont_tra_code\n";
    }


    @Override
    public void check(DataRow params, DataRow dataRow) {
        super.check(params,dataRow);
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if(null == dataRow){
            return;
        }

        // The request value is compared only when it is present and non-empty, so an absent
        // org_code passes. The source and target store checks below follow the same pattern.
        if (CoreUtils.bitIsSet(checkType, 512L) && params.existsAndNotEmpty("org_code") && !params.getString("org_code").equals(dataRow.getString("org_code"))) {
            throw new  BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_tra_code", "org_code"));
        }

        // Bit 1024 requires audit status 2, while bit 8192 below rejects only transfer status 3,
        // so every other transfer status passes that later check.
        if (CoreUtils.bitIsSet(checkType, 1024L) && 2 !=dataRow.getInt("cont_tra_audit_stat")){
            throw new  BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_tra_code", "cont_tra_audit_stat"));
        }

        if (CoreUtils.bitIsSet(checkType, 2048L) && params.existsAndNotEmpty("src_store_code") && !params.getString("src_store_code").equals(dataRow.getString("src_store_code"))) {
            throw new  BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_tra_code", "src_store_code"));
        }

        if (CoreUtils.bitIsSet(checkType, 4096L) && params.existsAndNotEmpty("to_store_code") && !params.getString("to_store_code").equals(dataRow.getString("to_store_code"))) {
            throw new  BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_tra_code", "to_store_code"));
        }

        if (CoreUtils.bitIsSet(checkType, 8192L) && 3 ==dataRow.getInt("cont_tra_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_tra_code", "cont_tra_stat"));
        }

        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            // The loaded header row is also used as the query parameters, supplying org_code and
            // cont_tra_code.
            String sql = "select mas_cont_md.org_code ,mas_cont_md.cont_md_code,mas_cont_md.is_valid from mas_cont_tra_dt\n" +
                    "inner join mas_cont_md on mas_cont_tra_dt.org_code =mas_cont_md.org_code and mas_cont_tra_dt.cont_md_code =mas_cont_md.cont_md_code\n" +
                    "where mas_cont_tra_dt.org_code=:org_code and mas_cont_tra_dt.cont_tra_code =:cont_tra_code \n" +
                    "and mas_cont_md.cont_mg_type =1\n";
            DataTable table = masterDaoHelper.select(sql,dataRow);
            // Three failures are told apart, in this order: no single-code detail line at all, no
            // line whose model has is_valid "y", and no line with uncompleted quantity above zero.
            if (table.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0812", dataRow.getString("cont_tra_code")));
            }
            long count = table.getRows().stream().filter(e->e.getString("is_valid").equals("y")).count();
            if (count==0){
                String traDtMsg = messageHelper.get("mas.msg.0509");
                String traCodeMsg = checkHelper.getColumnNameAndValue(dataRow, "cont_tra_code");
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.1138",traCodeMsg,traDtMsg));
            }

            // The extra condition is appended after the base query's trailing newline. The third
            // test therefore reuses the same joins and type filter and only narrows on uncmp_qty.
            sql = sql + "and mas_cont_tra_dt.uncmp_qty>0 ";
            boolean flag = masterDaoHelper.hasData(sql,dataRow);
            if (!flag){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0870", dataRow.getString("cont_tra_code")));
            }
        }

        // This block mirrors bit 16384 for models with cont_mg_type 2 and differs only in the
        // message codes for the empty case and the no-remaining-quantity case. For example,
        // check_type 49152 (16384 + 32768) runs both blocks.
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            String sql = "select mas_cont_md.org_code ,mas_cont_md.cont_md_code,mas_cont_md.is_valid from mas_cont_tra_dt\n" +
                    "inner join mas_cont_md on mas_cont_tra_dt.org_code =mas_cont_md.org_code and mas_cont_tra_dt.cont_md_code =mas_cont_md.cont_md_code\n" +
                    "where mas_cont_tra_dt.org_code=:org_code and mas_cont_tra_dt.cont_tra_code =:cont_tra_code \n" +
                    "and mas_cont_md.cont_mg_type =2\n";
            DataTable table = masterDaoHelper.select(sql,dataRow);
            if (table.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0820", dataRow.getString("cont_tra_code")));
            }
            long count = table.getRows().stream().filter(e->e.getString("is_valid").equals("y")).count();
            if (count==0){
                String traDtMsg = messageHelper.get("mas.msg.0509");
                String traCodeMsg = checkHelper.getColumnNameAndValue(dataRow, "cont_tra_code");
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.1138",traCodeMsg,traDtMsg));
            }

            sql = sql + "and mas_cont_tra_dt.uncmp_qty>0 ";
            boolean flag = masterDaoHelper.hasData(sql,dataRow);
            if (!flag){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0871", dataRow.getString("cont_tra_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, 65536L)) {
            // The request row carries the header's org, its source store and the current user's
            // code. The preformatted message is placed under _error_message_ in the same row
            // passed to BsService.
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", dataRow.getString("org_code"));
            paramsPower.setString("store_code", dataRow.getString("src_store_code"));
            paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
            String msg = messageHelper.getAsFormat("mas.msg.0818", requestHelper.getUser().getUserCode(), dataRow.getString("cont_tra_code"), dataRow.getString("src_store_code"));
            paramsPower.setString("_error_message_", msg);
            bsService.bsCheckUserStorePower(paramsPower);
        }

        if (CoreUtils.bitIsSet(checkType, 131072L)) {
            // This is the bit 65536 block applied to the target store, with its own message code.
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", dataRow.getString("org_code"));
            paramsPower.setString("store_code", dataRow.getString("to_store_code"));
            paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
            String msg = messageHelper.getAsFormat("mas.msg.0819", requestHelper.getUser().getUserCode(), dataRow.getString("cont_tra_code"), dataRow.getString("to_store_code"));
            paramsPower.setString("_error_message_", msg);
            bsService.bsCheckUserStorePower(paramsPower);
        }

    }


}
