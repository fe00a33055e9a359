package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MasReportWorkCommonService extends BaseService {

    @MasterTransactional
    public DataRow mergeLbSaveData(DataRow dataRow){
        BigDecimal totalRpLbQty = dataRow.getNumeric("total_rp_lb_qty");
        BigDecimal combinCardsQty = dataRow.getNumeric("combin_cards_qty");
        DataRow lbInfo = dataRow.getObject("lb_info", DataRow.class);
        DataTable rpLbList = dataRow.getObject("rp_lb_list", DataTable.class);
        //更新批次数量
        DataRow mesMolbParam = DataRowImpl.create();
        // The main batch grows by the whole merged total. For example, 100 plus a total of 35
        // gives 130.
        mesMolbParam.setObject("lb_qty", NumberUtils.add(lbInfo.getNumeric("lb_qty"),totalRpLbQty));
        mesMolbParam.setObject("old_org_code", lbInfo.getObject("org_code"));
        mesMolbParam.setObject("old_mo_code", lbInfo.getObject("mo_code"));
        mesMolbParam.setObject("old_lb_code", lbInfo.getObject("lb_code"));
        mesMolbParam.setObject("old_lb_qty", lbInfo.getObject("lb_qty"));
        masterDaoHelper.updateTable("mes_mo_lb", mesMolbParam);
        //维修单和批次处理
        List<DataRow> updateRdHdList = new ArrayList<>();
        List<DataRow> updateRpLbList = new ArrayList<>();
        List<DataRow> addLbrpMergeList = new ArrayList<>();
        for (int i = 0; i < rpLbList.size(); i++) {
            DataRow rpRow = rpLbList.get(i);
            //更新维修单头的合并状态
            DataRow rpHdParam = DataRowImpl.create();
            // State 2 marks the repair order as merged; mergeRp rejects any order already at 2, so
            // the same order cannot be merged twice.
            rpHdParam.setObject("lb_merge_stat",2);
            rpHdParam.setObject("old_org_code",rpRow.getObject("org_code"));
            rpHdParam.setObject("old_rp_code",rpRow.getObject("rp_code"));
            rpHdParam.setObject("old_lb_merge_stat",rpRow.getObject("lb_merge_stat"));
            updateRdHdList.add(rpHdParam);
            //当维修批次不为空时清除批次数量至0
            if (rpRow.existsAndNotEmpty("rp_lb_code")){
                DataRow rpLbP = new DataRowImpl();
                rpLbP.setString("org_code", rpRow.getString("org_code"));
                rpLbP.setString("mo_code", rpRow.getString("mo_code"));
                rpLbP.setString("lb_code", rpRow.getString("rp_lb_code"));
                DataRow rpLbRow =checkHelper.checkData("mes_mo_lb",rpLbP , 1L);
                //更新批次
                DataRow rpLbParam = DataRowImpl.create();
                // The repair batch's quantity has moved into the main batch, so it is set to zero
                // rather than deleted.
                rpLbParam.setObject("lb_qty",BigDecimal.ZERO);
                rpLbParam.setObject("old_org_code",rpLbRow.getObject("org_code"));
                rpLbParam.setObject("old_mo_code",rpLbRow.getObject("mo_code"));
                rpLbParam.setObject("old_lb_code",rpLbRow.getObject("lb_code"));
                rpLbParam.setObject("old_lb_qty",rpLbRow.getObject("lb_qty"));
                updateRpLbList.add(rpLbParam);
            }
            //新增批次与维修单的合并记录
            DataRow addParam = new DataRowImpl();
            addParam.setObject("lbrp_merge_id", uuidHelper.next());
            addParam.setObject("org_code", dataRow.getObject("org_code"));
            addParam.setObject("mo_code", lbInfo.getObject("mo_code"));
            addParam.setObject("lb_code", lbInfo.getObject("lb_code"));
            addParam.setObject("mo_tpwp_id", rpRow.getObject("merge_tpwp_id"));
            addParam.setObject("merge_wp_code",dataRow.getObject("wp_code"));
            addParam.setObject("rp_code", rpRow.getObject("rp_code"));
            // Every merge record carries the same combin_cards_qty; the per-order share goes in
            // rp_lb_qty.
            addParam.setObject("lb_qty", combinCardsQty);
            addParam.setObject("rp_lb_qty", rpRow.getObject("merge_qty"));
            addLbrpMergeList.add(addParam);
        }
        // The updates and inserts collected in the loop are written once the loop ends.
        masterDaoHelper.updateTable("mas_rp_hd",  updateRdHdList);
        masterDaoHelper.updateTable("mes_mo_lb",  updateRpLbList);
        masterDaoHelper.insertTable("mas_mo_lbrp_merge",  addLbrpMergeList);


        //更新批次工单的未完工数量和派工数量
        DataRow moMasInfo = checkHelper.checkData("bs_mo_mas", lbInfo, 1l);
        // Job quantities are only adjusted when the work order uses job batches (exactly "y").
        if ("y".equals(moMasInfo.getString("use_job_lb"))){
            //有批次加工数量才更新，没有不用更新
            String sql = "select a.* from mas_mo_job_lb a \n" +
                    "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n" +
                    "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n" +
                    "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat in (1,2) \n" +
                    "and b.job_dt_stat in (1,2,3)\n" +
                    "and a.lb_job_qty>0\n";
            DataTable dataTable = masterDaoHelper.select(sql, lbInfo);
            for (DataRowImpl row : dataTable.getRows()) {
                //更新批次数量
                DataRow jobLbParam = DataRowImpl.create();
                // Each open job batch with a positive job quantity gets the same total added to
                // its uncompleted and dispatched quantities. Its job detail gets the same increase
                // below.
                jobLbParam.setObject("lb_uncmp_qty", NumberUtils.add(row.getNumeric("lb_uncmp_qty"),totalRpLbQty));
                jobLbParam.setObject("lb_job_qty", NumberUtils.add(row.getNumeric("lb_job_qty"),totalRpLbQty));
                jobLbParam.setObject("old_org_code", row.getObject("org_code"));
                jobLbParam.setObject("old_mo_job_dt_code", row.getObject("mo_job_dt_code"));
                jobLbParam.setObject("old_lb_code", row.getObject("lb_code"));
                jobLbParam.setObject("old_lb_uncmp_qty", row.getObject("lb_uncmp_qty"));
                jobLbParam.setObject("old_lb_job_qty", row.getObject("lb_job_qty"));
                masterDaoHelper.updateTable("mas_mo_job_lb",  jobLbParam);

                //更新工单明细的未完工、派工数量
                DataRow masMoJobDt = checkHelper.checkData("mas_mo_job_dt", row, 1L);
                DataRow jobDtParam = DataRowImpl.create();
                jobDtParam.setObject("uncmp_qty", NumberUtils.add(masMoJobDt.getNumeric("uncmp_qty"),totalRpLbQty));
                jobDtParam.setObject("job_qty", NumberUtils.add(masMoJobDt.getNumeric("job_qty"),totalRpLbQty));
                jobDtParam.setObject("old_org_code", masMoJobDt.getObject("org_code"));
                jobDtParam.setObject("old_mo_job_dt_code", masMoJobDt.getObject("mo_job_dt_code"));
                jobDtParam.setObject("old_uncmp_qty", masMoJobDt.getObject("uncmp_qty"));
                jobDtParam.setObject("old_job_qty", masMoJobDt.getObject("job_qty"));
                masterDaoHelper.updateTable("mas_mo_job_dt",  jobDtParam);
            }
        }
        DataRow lbQry = new DataRowImpl();
        lbQry.setString("org_code", dataRow.getString("org_code"));
        lbQry.setString("mo_code", dataRow.getString("mo_code"));
        lbQry.setString("lb_code", lbInfo.getString("lb_code"));
        // The batch is read again after the updates, so the returned row shows the new lb_qty.
        DataRow lbs =checkHelper.checkData("mes_mo_lb",lbQry , 1l);
        DataRow row=new DataRowImpl();
        row.addAll(lbs);
        // print_list is only attached when print_lb is exactly "y".
        if (dataRow.existsAndNotEmpty("print_lb")&& "y".equals(dataRow.getString("print_lb"))){
            DataTable table=new DataTable();
            table.add((DataRowImpl) lbs);
            row.setObject("print_list",table);
        }
        return  row;

    }

    /**
     * Validates the repair orders to merge and fills params with total_rp_lb_qty, the repair
     * orders split by whether they have a repair batch, and the product's standard batch.
     */
    public void mergeRp(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code","mo_code","prod_code","wp_code","rp_list"}, 3l);
        DataTable rpList = params.getObject("rp_list", DataTable.class);
        rpList.forEach(e->{
            checkHelper.checkParams(e, new String[]{"rp_code"}, 3l);
        });
        List<DataRow> rpLbList = new ArrayList<>();
        for (int i = 0; i < rpList.size(); i++) {
            DataRow rpRow = rpList.get(i);
            DataRow rpHdParams=new DataRowImpl();
            rpHdParams.setString("org_code",rpRow.getString("org_code"));
            rpHdParams.setString("rp_code",rpRow.getString("rp_code"));
            DataRow rpInfo=checkHelper.checkData("mas_rp_hd", rpHdParams, 1l);
            // Repair orders are rejected when rp_hd_stat is 1, rp_result is 0 or 2, or they are
            // already merged.
            if (rpInfo.getInt("rp_hd_stat")==1){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo,"rp_code","rp_hd_stat"));
            }
            if (rpInfo.getInt("rp_result")==0||rpInfo.getInt("rp_result")==2){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo,"rp_code","rp_result"));
            }
            if (rpInfo.getInt("lb_merge_stat")==2){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo,"rp_code","merge_stat"));
            }
            // Every order must belong to the requested work order and be due to merge at the
            // requested work process.
            if (!params.getString("mo_code").equals(rpInfo.getString("mo_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0649",rpInfo.getString("rp_code"),rpInfo.getString("mo_code"),params.getString("mo_code")));
            }
            if (!params.getString("wp_code").equals(rpInfo.getString("merge_wp_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0650",rpInfo.getString("lb_code"),rpInfo.getString("merge_wp_code"),params.getString("wp_code")));
            }
            // merge_qty is the repair order's rp_lb_qty when its repair batch has no route step
            // (lb_tpwp_id is null); otherwise it is the repair batch's current lb_qty, and the row
            // only qualifies when merge_wp_code matches the structure's wp_code and wp_flow_stat
            // is 1. The lbm.rp_code condition in the where clause drops orders with no
            // mes_mo_lb_mas row.
            String sql = "select h.*,case when tp.lb_tpwp_id  is null then h.rp_lb_qty else lb.lb_qty end merge_qty\n" +
                    "from mas_rp_hd h \n" +
                    "left join mes_mo_lb lb on lb.lb_code =h.rp_lb_code and h.org_code =lb.org_code\n" +
                    "left join mes_mo_lb_mas lbm on lb.lb_code =lbm.lb_code and lbm.org_code =lb.org_code\n" +
                    "left join mas_lb_tpwp tp on lb.mo_tpwp_id =tp.lb_tpwp_id \n" +
                    "left join mas_lb_tpstru t on tp.wp_code =t.pre_clct_wp_code and tp.lb_tp_id =t.lb_tp_id \n"+
                    "where h.rp_code =:rp_code\n" +
                    "and lbm.rp_code =h.rp_code \n" +
                    "and (tp.lb_tpwp_id  is null or h.merge_wp_code =t.wp_code and lbm.wp_flow_stat =1 )\n";
            DataRow rpLbInfo = masterDaoHelper.selectOne(sql, rpInfo);
            // Orders that match no row in the query add nothing to the total.
            if (rpLbInfo!=null&&!rpLbInfo.isEmpty()){
                rpLbList.add(rpLbInfo);
            }
        }
        //查询产品的标准批量
        String lbStdSql =    "select p.lb_stdqty,lbtype_code\n" +
                "from bs_prod_lb p\n" +
                "where p.lbcre_type = 0 and p.prod_code =:prod_code\n";
        DataRow lbStdP = new DataRowImpl();
        lbStdP.setString("prod_code", params.getString("prod_code"));
        DataRow lbStdInfo = masterDaoHelper.selectOne(lbStdSql, lbStdP);
        BigDecimal lbStdQty = lbStdInfo.getNumeric("lb_stdqty");
        //汇总维修批次的合并数量，超过标准批量则报错
        BigDecimal totalRpLbQty= rpLbList.stream().filter(x-> NumberUtils.greater(x.getNumeric("merge_qty"),BigDecimal.ZERO)).map(o->o.getNumeric("merge_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
        if (NumberUtils.greater(totalRpLbQty ,lbStdQty)){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0651",totalRpLbQty,lbStdQty));
        }
        // Later read by mergeLbSaveData as the amount added to the batch and job quantities.
        params.setNumeric("total_rp_lb_qty",totalRpLbQty);
        //根据维修单批次区分一下处理数据
        List<DataRow> rpLbCodeList = rpList.stream().filter(e -> e.existsAndNotEmpty("rp_lb_code")).collect(Collectors.toList());
        List<DataRow> rpLbCodeIsNullList = rpList.stream().filter(e -> e.notExistsOrIsEmpty("rp_lb_code")).collect(Collectors.toList());
        DataTable rpLbListData =new DataTable();
        for (DataRow dataRow : rpLbCodeList) {
            rpLbListData.add((DataRowImpl) dataRow);
        }
        DataTable rpLbIsNullListData =new DataTable();
        for (DataRow dataRow : rpLbCodeIsNullList) {
            rpLbIsNullListData.add((DataRowImpl) dataRow);
        }
        params.setObject("rp_lb_list", rpLbListData);
        params.setObject("rp_lb_is_null_list", rpLbIsNullListData);
        params.setObject("lb_std_info", lbStdInfo);
    }
}
