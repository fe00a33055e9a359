/*
 * A scheduled job that submits check_hz 4 items for each valid pcb_medic_check setup. execute
 * loads the setups that have at least one such item. For each setup it reloads those items and
 * passes the setup and items to pcbSaveMedic with start_type 4. Each setup runs in its own
 * try/catch, so a failure is logged and recorded in the returned row without stopping the others.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.qcothermanage.PcbMedicHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PcbMedicForCustomJobService extends BaseService implements Job {

    @Autowired
    private BsService bsService;
    @Autowired
    private PcbMedicHdService pcbMedicHdService;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public DataRow execute() {
        DataRow result = DataRowImpl.create();
        // The exists clause keeps out setups with no check_hz 4 item.
        String pcbMedicCheckSql = "select a.org_code,a.wp_code,a.dev_code,component_code,remark \n"
                + "from pcb_medic_check a \n"
                + "where a.is_valid = 'y' \n"
                + "and exists (select 1 from pcb_medic_check_dt b where a.org_code=b.org_code and a.wp_code=b.wp_code and a.dev_code=b.dev_code and b.check_hz=4)";
        DataTable pcbMedicCheckDatas = masterDaoHelper.select(pcbMedicCheckSql);
        // With no matching setups, the job returns an empty result without further queries.
        if (pcbMedicCheckDatas.isEmpty()) return result;
        pcbMedicCheckDatas.forEach(
                row -> {
                    try {
                        //查询检测频率为4的检测项目
                        String oneHourPrjSql = "select spl_prj_code,vat_code,ctl_std,warn_std,calc_math,check_hour,check_hz,is_ncn,\n"
                                + "is_mo_hold,is_dev_hold,remark \n"
                                + "from pcb_medic_check_dt \n"
                                + "where org_code = :org_code and wp_code =:wp_code \n"
                                + "and dev_code = :dev_code and check_hz = 4";
                        // Items are matched on org_code, wp_code and dev_code, the same keys the
                        // exists clause uses.
                        DataRow params = new DataRowImpl();
                        params.setObject("org_code", row.getObject("org_code"));
                        params.setObject("wp_code", row.getObject("wp_code"));
                        params.setObject("dev_code", row.getObject("dev_code"));
                        DataTable customPrjDatas = masterDaoHelper.select(oneHourPrjSql, params);
                        // The items are read in a separate query from the setups, so the list is
                        // checked again. An empty list skips the save.
                        if (customPrjDatas.isNotEmpty()) {
                            DataRow customParams = new DataRowImpl();
                            // start_type is set on the setup row itself, which is then nested as
                            // apcb_medic_check alongside the items as apcb_medic_check_dt.
                            row.setObject("start_type",4);
                            customParams.setObject("apcb_medic_check",row);
                            customParams.setObject("apcb_medic_check_dt",customPrjDatas);
                            pcbMedicHdService.pcbSaveMedic(customParams);
                        }
                    }catch (Exception e){
                        logger.error(e.getMessage(), e);
                        checkHelper.addJobException(result, e);
                    }
                }
        );
        return result;
    }
}
