/*
 * Validates IoT device records. getSql loads one device by iot_dev_code, together with its model's
 * name in the current locale. check enforces that a device belongs to at most one collect task
 * within an org, and it enforces this only when a record was found, bit 512 of check_type is set
 * and the request carries a collect_code.
 */
package com.renvevex.ims.common.intercept.iot;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class IotDevCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;

    @Override
    public String getModelCode() {
        return "iot_dev";
    }

    @Override
    public String getSql(DataRow params) {
        // The name is reached through two left joins, device to model to message, so a device with
        // no model or no translation still loads, with a null dev_model_name.
        return "select iot_dev.*,\n" +
                "ims_message.msg_value as dev_model_name \n" +
                "from iot_dev\n" +
                "left join iot_dev_model on iot_dev.dev_model_code = iot_dev_model.dev_model_code\n" +
                "left join ims_message on iot_dev_model.dev_model_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "where iot_dev.iot_dev_code=:iot_dev_code";
    }
    @Override
    public void check(DataRow params, DataRow row) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // check_type is a bit mask: 520 (512 + 8) enables this rule, while 8 alone does not.
        if(row!=null && CoreUtils.bitIsSet(checkType, 512L)){
            // Without a collect_code there is no task to exclude, so the rule is skipped.
            if(params.existsAndNotEmpty("collect_code")){
                // 设备不能已被其他采集任务占用
                StringBuilder sql = new StringBuilder("select collect_code from iot_collect_dev where org_code = :org_code and iot_dev_code = :iot_dev_code and collect_code != :collect_code");
                DataRow selectParm = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(selectParm, params,  new String[]{"org_code", "iot_dev_code", "collect_code"});
                // collect_code != :collect_code leaves out the task being saved, so re-saving a
                // task with its own device passes; if another task in the same org holds the
                // device, that task is returned and its code goes into the message.
                DataRow collectRow = masterDaoHelper.selectOne(sql.toString(), selectParm);
                if(collectRow!=null){
                    throw new BusinessException(messageHelper.getAsFormat("iot.msg.2007", row.getString("iot_dev_code"), collectRow.getString("collect_code")));
                }
            }
        }
    }
}
