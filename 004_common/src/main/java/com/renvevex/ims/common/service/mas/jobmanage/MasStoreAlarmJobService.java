/*
 * Runs the low-stock alarm logging once for each valid organisation. It selects every valid
 * organisation whose code differs from the bound hide_org_code value, then calls
 * wmsStoreAlarmLogForMas with a fresh row holding only that org_code. Each organisation runs in
 * its own try block, so one failure is logged and recorded while the remaining organisations still
 * run.
 */
package com.renvevex.ims.common.service.mas.jobmanage;

import com.renvevex.ims.common.service.mas.mompmanage.MasStoreLowWarnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MasStoreAlarmJobService extends BaseService implements Job {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MasStoreLowWarnService masStoreLowWarnService;

    @Override
    public DataRow execute() {
        DataRow result = DataRowImpl.create();
        DataRow selParams = DataRowImpl.create();
        selParams.setString("hide_org_code", ".");
        String sql = "select org_code from ims_org where is_valid='y' and org_code<>:hide_org_code";

        DataTable orgCodeTable = masterDaoHelper.select(sql, selParams);
        orgCodeTable.forEach(row -> {
            try {
                DataRow params = DataRowImpl.create();
                params.setString("org_code", row.getString("org_code"));
                masStoreLowWarnService.wmsStoreAlarmLogForMas(params);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The exception goes onto the returned row, so the job reports failures even
                // though execute itself completes normally.
                checkHelper.addJobException(result, e);
            }
        });
        return result;
    }
}
