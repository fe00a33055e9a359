/*
 * Job that reads every valid organization except the one coded "." and calls
 * WmsStoreLowForMesService.wmsStoreAlarmLogForMes once per organization, passing only its
 * org_code. Each call has its own try, so a failing organization is logged and added to the
 * result, and the remaining organizations still run.
 */
package com.renvevex.ims.common.service.wms.jobmanage;

import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForMesService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 仓库库存产线安全阈值计算并发送数据MES
 *
 */
public class WmsStoreAlarmForMesJobService extends BaseService implements Job {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private WmsStoreLowForMesService wmsStoreLowForMesService;

    @Override
    public DataRow execute() {
        DataRow result = DataRowImpl.create();

        DataRow selParams = DataRowImpl.create();
        // The "." code is bound as a parameter and excluded by the <> condition in the query.
        selParams.setString("hide_org_code", ".");
        String sql = "select org_code from ims_org where is_valid='y' and org_code<>:hide_org_code";
        DataTable orgCodeTable = super.masterDaoHelper.select(sql, selParams);
        orgCodeTable.forEach(row -> {
            try {
                DataRow params = DataRowImpl.create();
                params.setString("org_code",row.getString("org_code"));
                wmsStoreLowForMesService.wmsStoreAlarmLogForMes(params);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                checkHelper.addJobException(result, e);
            }
        });
        // The result holds only exceptions added by checkHelper; no per-organization output is
        // gathered.
        return result;
    }
}
