/*
 * Lists lot barcodes from mes_mo_lb that are linked through bs_rc_lpn to a bs_rc with rc_stat 1,
 * and offers cancelSetLbIsRc to undo such links. The endpoint handles the posted rows one at a
 * time. For each row it checks modify rights for the row's org and deletes the row's bs_rc_lpn
 * link. It writes a bs log event when a link was removed, and sets the bs_rc to rc_stat 2 once no
 * links to its rc_code remain, which also drops that red sign's barcodes from this query. Each row
 * has its own try, so a failure is logged and counted while the remaining rows still run.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mes/mesSnRedSignQuery")
public class MesSnRedSignQueryModel extends MasterDataModel {

    @Autowired
    private BsRcService bsRcService;
    /**
     * Used only to write the event log after a link is removed.
     */
    @Autowired
    private BsService bsService;

    public MesSnRedSignQueryModel() {
        this.setModelCode("mes_sn_red_sign_query");
        // global_id is a row number made up at query time, so it serves only as a display key and
        // matches no stored row. Because the where clause tests rc.rc_stat, the left joins to
        // bs_rc_lpn and bs_rc behave as inner joins, and a barcode with several active links
        // appears once per matching link.
        this.setBaseSelectSql("select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,\n" +
                "l.lb_code,l.mo_code,pl.pl_code ,pl.pl_name ,mo.prod_code, \n" +
                "prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
                "rc.rc_code ,rc.enable_date ,rc.rc_name ,rc.rc_stat ,rc.rc_type ,\n" +
                "rc.enable_user ,rc.disable_user,rc.disable_date ,eu.user_name bs_disable_name,\n" +
                "lpn.wp_code,wp.wp_name,ph.phase_code,ph.phase_name,\n" +
                "l.lb_qty,l.ng_judge_type,l.lbwp_pedate,l.wp_mj_qty,l.wp_rp_qty,l.wp_rw_qty,l.wp_sp_qty,\n" +
                "nwp.wp_code bs_next_wp_code,nwp.wp_name bs_next_wp_name,l.lbtype_code,l.new_lb_code,l.new_lbtype_code,\n" +
                "lt.lbtype_name ,nlt.lbtype_name bs_new_lbtype_name,l.src_lb_code,l.src_mo_code,l.src_lb_type,l.is_split_lb,\n" +
                "l.org_code,rc.remark,l.created_by,l.created_date,l.updated_by,l.updated_date,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from  mes_mo_lb l \n" +
                "left join bs_rc_lpn lpn on lpn.org_code =l.org_code and lpn.lpn =l.lb_code \n" +
                "left join bs_rc rc on rc.org_code =lpn.org_code and rc.rc_code =lpn.rc_code \n" +
                "left join ims_user eu on eu.user_code =rc.disable_user \n" +
                "left join bs_wp wp on wp.org_code =lpn.org_code and wp.wp_code =lpn.wp_code \n" +
                "left join bs_mo mo on mo.org_code =l.org_code and mo.mo_code =l.mo_code \n" +
                "left join bs_mo_sched sch on sch.org_code =l.org_code and sch.mo_code =l.mo_code \n" +
                "left join bs_pl pl on pl.org_code =sch.org_code and pl.pl_code =sch.pl_code \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_phase ph on ph.org_code =mo.org_code and ph.phase_code =mo.phase_code \n" +
                "left join bs_mtrl mt on mt.org_code =rc.org_code and mt.mtrl_code =rc.mtrl_code \n" +
                "left join bs_mo_tpwp np on np.mo_tpwp_id =l.next_mo_tpwp_id and np.mo_code =l.mo_code\n" +
                "left join bs_wp nwp on nwp.org_code =np.org_code and nwp.wp_code =np.wp_code \n" +
                "left join bs_lbtype lt on lt.org_code =l.org_code and lt.lbtype_code =l.lbtype_code \n" +
                "left join bs_lbtype nlt on nlt.org_code =l.org_code and nlt.lbtype_code =l.new_lbtype_code \n" +
                "left join ims_org r on r.org_code =l.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = l.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = l.updated_by\n" +
                "where 1=1\n" +
                "and rc.rc_stat = 1\n");
        this.setTableName("mes_mo_lb");
    }

    @ResponseBody
    @RequestMapping(value = "/cancelSetLbIsRc", method = RequestMethod.POST)
    public DataRow cancelSetLbIsRc(@RequestBody final Params params) {
        checkHelper.checkParams(params, "data_table", 3L);
        DataRow result = DataRowImpl.create();
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;

        // An empty table ends the request with an error before any row is touched.
        DataTable dataTable = params.getObject("data_table", DataTable.class);
        if (dataTable.isEmpty()) throw new SystemException(messageHelper.get("common.no.data.operator"));

        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                // 去除条码与红签关联.
                if (dataRow.existsAndIsEmpty("rc_code")) {
                    // Raised before any delete, so such a row changes nothing and counts as one
                    // failed row, with its lb_code in the message.
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1838", dataRow.getObject("lb_code")));
                }
                // The select collects the link ids for this org, rc_code and lb_code under the
                // name old_rc_lpn_id, the same old_ prefix the bs_rc update below uses for its key
                // fields, and deleteTable receives those rows as they are; with no matching link
                // nothing is deleted.
                String sql = "select rc_lpn_id as old_rc_lpn_id from bs_rc_lpn where org_code =:org_code and rc_code =:rc_code and lpn =:lb_code";
                DataTable lpnTable = masterDaoHelper.select(sql, dataRow);
                masterDaoHelper.deleteTable("bs_rc_lpn", lpnTable.getRows());

                // The log entry is written only when links were found, and records the barcode as
                // lpn, the row's prod_code as mtrl_code and the rc_code as the reference.
                if (lpnTable.isNotEmpty()) {
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_QCS000006");
                    bsLogDto.getBody().setString("lpn", dataRow.getString("lb_code"));
                    bsLogDto.getBody().setString("mtrl_code", dataRow.getString("prod_code"));
                    bsLogDto.getBody().setString("ref_trx_code", dataRow.getString("rc_code"));
                    bsService.insertBsLog(bsLogDto);
                }

                // 判断红签是否存在条码关联数据.如果不存在那么更新红签状态为失效.
                sql = "select 1 from bs_rc_lpn where rc_code =:rc_code";
                // This check runs after the delete, so it sees whether any link to the rc_code is
                // left once this row's link is gone.
                Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
                if (!hasData) {
                    // The current bs_rc row is read so its rc_stat, org_code and rc_code can fill
                    // the old_ fields of the update, next to the new rc_stat of 2.
                    DataRow bsRcRow = checkHelper.checkData("bs_rc", dataRow, 1L);
                    DataRow updateBsRc = DataRowImpl.create();
                    updateBsRc.setObject("rc_stat", 2);
                    updateBsRc.setObject("old_rc_stat", bsRcRow.getObject("rc_stat"));
                    updateBsRc.setObject("old_org_code", bsRcRow.getObject("org_code"));
                    updateBsRc.setObject("old_rc_code", bsRcRow.getObject("rc_code"));
                    masterDaoHelper.updateTable("bs_rc", updateBsRc);
                }

            } catch (Exception ex) {
                this.logger.error(ex.getMessage(), ex);
                // Only the first three error texts go into the message; later failures are still
                // logged and counted.
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) sBuilder.append("\n");
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";
        // Here the counts are per row: 5 rows with 2 failures give total 5, success 3 and error 2,
        // using the error variant of the message with both error texts appended.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
        }

        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }


}
