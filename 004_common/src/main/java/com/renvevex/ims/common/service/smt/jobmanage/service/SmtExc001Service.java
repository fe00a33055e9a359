/*
 * Raises and clears the exce_001 exception for SMT work orders whose devices have run past a
 * per-phase time limit. For each organisation from getOrgTalbe, getAdsScan loads the device and
 * sub rows of the work orders in production, phaseInit caches each org-and-phase limit in minutes,
 * and getAdsExce loads the still-open exception records of those orders. excute then handles the
 * rows one work order at a time. Once a row's start time plus its limit is before the server time,
 * an open record is closed if the row is production-scanned, and a new record is written if it is
 * not. Failures are logged and added to the returned row, and processing goes on with the next
 * record.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * exce_001
 */
public class SmtExc001Service extends BaseExcService {
    /**
     * Supplies the numeric phase parameter that phaseInit reads as the time limit.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Performs the database writes that close or add exception records.
     */
    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;

    @Override
    public DataRow excute() {

        // Receives every exception caught below through addException and is what the job returns.
        DataRow result = DataRowImpl.create();
        // Shared across all orgs; org_code and mo_codes are overwritten on each pass, so each
        // org's queries see that org's values.
        DataRow commParam =DataRowImpl.create();
        commParam.setString("exce_code",this.getExceCode());
        //工厂级逻辑
        DataTable aBaseExceOrgTable =getOrgTalbe(commParam);
        aBaseExceOrgTable.forEach(orgData -> {
            commParam.setString("org_code",orgData.getString("org_code"));
            //生产上执行的工单
            DataTable adsScanTable =getAdsScan(commParam);
            // Built fresh for each org, so limits cached for one org are never reused for another.
            final Map<String,BigDecimal> phaseMap =new HashMap(16);
            // An org with no producing rows is skipped before any parameter lookup or exception
            // query; returning from the lambda only moves on to the next org.
            if (adsScanTable.isEmpty()){
                return ;
            }
            this.phaseInit(adsScanTable,phaseMap);
            // Holds a mo_code once per device and sub row, so duplicates are possible; the list
            // only feeds the IN list of getAdsExce.
            List<String> moCods=adsScanTable.stream().map(scan->{
                return  scan.getString("mo_code");
            }).collect(Collectors.toList());
            commParam.setObject("mo_codes",moCods);
            //异常表数据查询
            DataTable adsExceTable =this.getAdsExce(commParam);
            List<DataRowImpl> scanList = adsScanTable.getRows();
            List<DataRowImpl> exceList =adsExceTable.getRows();
            // Each pass handles one work order and then drops all of its scan and exception rows,
            // so the list shrinks by at least one row per pass and the loop ends. The rows of an
            // order need not be adjacent, because matching filters the whole list.
            while (scanList.size() !=0 ) {
                DataRowImpl adsScanDataRow  =scanList.get(0);
                String amoCode=adsScanDataRow.getString("mo_code");
                String orgCode=adsScanDataRow.getString("org_code");
                String phaseCode=adsScanDataRow.getString("phase_code");
                // The first row's key is used for every row of this order and matches the keys
                // phaseInit builds by joining org and phase with no separator.
                String key =new StringBuilder(orgCode).append(phaseCode).toString();
                // AtomicBoolean because a plain local cannot be set from inside the forEach
                // lambda; it records that at least one row of this order is past its limit.
                AtomicBoolean isRm =new AtomicBoolean(false);
                List<DataRow> adsExceOne=exceList.stream().filter(exce->{
                    return Objects.equals(exce.getString("doc_code"),amoCode);
                }).collect(Collectors.toList());
                List<DataRow>  adsScanOne =scanList.stream().filter(scan->{
                    return Objects.equals(scan.getString("mo_code"),amoCode);
                }).collect(Collectors.toList());
                adsScanOne.forEach(adsScan->{
                    String devCode =adsScan.getString("dev_code");
                    String subCode =adsScan.getString("sub_code");
                    // Pairs the row with the open exception of the same device and sub code, if
                    // there is one.
                    Optional<DataRow> removeExDataRow =adsExceOne.stream().filter(ex->{
                        return Objects.equals(ex.getString("dev_code"),devCode)
                                &&  Objects.equals(ex.getString("sub_code"),subCode);
                    }).findFirst();
                    //判断是否存在异常表
                    boolean isTr =removeExDataRow.isPresent();
                    //本体异常时间条件
                    Date date =this.getBefoDateTime(adsScan.getDate("tb_date"),phaseMap.get(key));
                    //判断当前时间是否大于 本体时间的异常时间
                    if (date.getTime() < masterDaoHelper.getServerDateTime().getTime()){
                        // Rows are acted on only once past the limit; for example, tb_date 10:00
                        // with a 15-minute limit is acted on only when the server time is after
                        // 10:15.
                        isRm.set(true);
                        //移除异常
                        if (isTr && "y".equals(adsScan.getString("is_prod_scan"))){
                            // An open exception is closed only when the row is now
                            // production-scanned ('y'); the database update runs before the IoT
                            // start signal.
                            try {
                                this.smtExceCommonDbService.removeExcUpdate(removeExDataRow.get());
                                this.removeExcSendStartIot(removeExDataRow.get());
                            }
                            catch (Exception ex) {
                                // The error is logged and recorded, and the forEach goes on with
                                // the next row.
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                        }
                        }
                        //新增异常
                        if (!isTr && "n".equals(adsScan.getString("is_prod_scan")) ){
                            // A missing exception is raised only for rows that are not
                            // production-scanned ('n'); any other is_prod_scan value triggers
                            // neither branch.
                            try {
                                DataRow excRow =this.initalExcRow(adsScan);
                                this.smtExceCommonDbService.addExceHandle(excRow);
                                this.addExcSendStopIot(excRow);
                            }
                            catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        }
                    }
                });
                //遍历已经产生的异常是否有移除
                if (isRm.get()){
                    // Open exceptions of this order whose device and sub code appear in no scan
                    // row of the order are closed too, but only when some row was past its limit.
                    List<DataRow> removeExList=adsExceOne.stream().parallel().filter(ex->{
                        return adsScanOne.stream().noneMatch(scan->{
                            return  Objects.equals(ex.getObject("dev_code"),scan.getObject("dev_code"))
                                    && Objects.equals(ex.getObject("sub_code"),scan.getObject("sub_code")) ;
                        });
                    }).collect(Collectors.toList());
                    //应当移除的异常表记录
                    if (!removeExList.isEmpty()){
                        removeExList.forEach(removeExDataRow->{
                            try {
                                this.smtExceCommonDbService.removeExcUpdate(removeExDataRow);
                                this.removeExcSendStartIot(removeExDataRow);
                            }
                            catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        });
                    }
                }
                //本次跑的数据移出数组
                scanList=scanList.stream().filter(can->{
                    return !Objects.equals(can.getString("mo_code"),amoCode);
                }).collect(Collectors.toList());
                // Dropping the handled order's exception rows keeps later passes from filtering
                // over records already dealt with.
                exceList=exceList.stream().filter(exce->{
                    return !Objects.equals(exce.getString("doc_code"),amoCode);
                }).collect(Collectors.toList());
            }
        });
        return result;
    }

    /**
     * This code keys the shared query parameter, the open-exception query and every new record.
     */
    @Override
    protected String getExceCode() {
        return "exce_001";
    }

    /**
     * Builds a new open record from a scan row: a fresh exce_hand_inc from the sequence, the five
     * location columns copied, doc_code set to the work order, and status and source set to 0.
     * Status 0 is the value getAdsExce filters on, so the record is found as open on the next run.
     */
    protected DataRow initalExcRow(final DataRow adsScanDataRow) {
        DataRow result =DataRowImpl.create();
        result.setLong("exce_hand_inc",this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
        BsUtils.setColumnCodeAndValueFromRow(result,adsScanDataRow,
            new String[]{"org_code","wp_code","pl_code","dev_code","sub_code"});
        result.setObject("doc_code",adsScanDataRow.getString("mo_code"));
        result.setObject("exce_code",this.getExceCode());
        result.setObject("exce_hand_stat",0);
        result.setInt("exce_src",0);
        return result;
    }

    /**
     * Fetches the mesp0050 value once per org-and-phase pair, so repeated rows of the same phase
     * cost no further lookups.
     */
    private void phaseInit(final DataTable adsScanTable,Map<String,BigDecimal> phaseMap){
        adsScanTable.forEach(adsScan->{
            String orgCode =adsScan.getString("org_code");
            String phaseCode =adsScan.getString("phase_code");
            StringBuilder key = new StringBuilder(orgCode).append(phaseCode);
            if (phaseMap.containsKey(key.toString())){
                // Returning inside forEach only skips this row.
                return;
            }else{
                BigDecimal sp0050 =bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0050",true);
                phaseMap.put(key.toString(),sp0050);
            }
        });
        return ;
    }

    /**
     * Loads only open records (exce_hand_stat 0) of this job's code for the org's current work
     * orders; doc_code holds the mo_code, as initalExcRow writes it.
     */
    private DataTable getAdsExce(final DataRow param) {
        DataRow queryData =DataRowImpl.create();
        queryData.setObject("org_code",param.getObject("org_code"));
        queryData.setObject("mo_codes",param.getObject("mo_codes"));
        queryData.setObject("exce_code",this.getExceCode());
        queryData.setObject("exce_hand_stat",0);
        String adsMoSql=" select  a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,a.pl_code,a.dev_code, \n" +
            " a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
            " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date  \n" +
            " from bs_exce_handle a \n"+
            " where a.org_code=:org_code and a.doc_code in(:mo_codes) and a.exce_code=:exce_code and a.exce_hand_stat =:exce_hand_stat";
            return masterDaoHelper.select(adsMoSql,queryData);
    }

    //计算异常时间
    private Date getBefoDateTime(Date time ,BigDecimal minute){
        //计算异常时间 分钟转秒
        minute = NumberUtils.multiply(minute,new BigDecimal(60));
        // The minutes become seconds and are added to the start time. intValue drops any fraction,
        // so 1.25 minutes gives 75 seconds, and 0.01 minutes (0.6 s) gives 0.
        Calendar instance = Calendar.getInstance();
        instance.setTime(time);
        instance.add(Calendar.SECOND, minute.intValue());
        time = instance.getTime();
        return  time;
    }


    private DataTable getAdsScan(final DataRow params) {
        DataRow queryData = DataRowImpl.create();
        // mo_stat 2 and 3 apply only to the first half of the union; the second half fixes mo_stat
        // at 1.
        List<Integer> moStatList = new ArrayList(16);
              moStatList.add(2);
              moStatList.add(3);
        // Types 1 and 2 count only when include_pos is 1, while mo_type 0 counts on its own,
        // because AND binds before OR in the CASE condition.
        List<Integer> moTypeList = new ArrayList(16);
        moTypeList.add(1);
        moTypeList.add(2);

        queryData.setString("org_code", params.getString("org_code"));
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("mo_types", moTypeList);
        queryData.setObject("mo_type",0);
        // Both halves require phase_type 2 and an unlocked order.
        queryData.setObject("phase_type",2);
        queryData.setObject("include_pos",1);
        queryData.setObject("is_tf_lock","n");
        // The first half takes orders with an open progress record (tb_date set, tf_date empty)
        // and uses its earliest tb_date. The second half takes orders in status 1, neither
        // cancelled nor over, that have a smt_dev_tf row in state 2 with mo_code_t equal to the
        // order and the same pl_code and dev_code, and uses that row's earliest tb_date. Each half
        // gives one row per order, device, sub code, scan flag, work position and phase, carrying
        // the highest pl_code.
        String adsMoSql = "select * from (select a.org_code,a.prod_code,a.mo_code,d.dev_code,d.sub_code,d.is_prod_scan,d.wp_code,a.phase_code,max(e.pl_code) pl_code,\n" +
                "  min(e.tb_date) tb_date\n" +
                "from bs_mo a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "  inner  join mes_mo_sub_scan d on a.mo_code=d.mo_code  and a.org_code=d.org_code\n" +
                "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code and e.tf_date is null\n" +
                " and e.tb_date is not null \n" +
                " where a.org_code=:org_code and a.mo_stat in(:mo_stats)  and c.phase_type=:phase_type and a.is_tf_lock=:is_tf_lock\n" +
                " and 1 = case when a.mo_type = :mo_type or a.mo_type in (:mo_types) and a.include_pos=:include_pos\n" +
                " then 1 else 0 end\n" +
                "group by a.org_code,a.prod_code,a.mo_code,d.dev_code,d.sub_code,d.is_prod_scan,d.wp_code,a.phase_code\n" +
                " union all  /*设备在产的工单*/\n" +
                " select a.org_code,a.prod_code,a.mo_code,d.dev_code,d.sub_code,d.is_prod_scan,d.wp_code,a.phase_code,max(e.pl_code) pl_code,min(f.tb_date) tb_date\n"+
                " from bs_mo a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                " inner  join mes_mo_sub_scan d on a.mo_code=d.mo_code  and a.org_code=d.org_code\n" +
                " inner join bs_mo_sched e on a.org_code=e.org_code and a.mo_code=e.mo_code\n" +
                " inner join smt_dev_tf f on a.org_code=f.org_code and a.mo_code=f.mo_code_t\n" +
                " and e.pl_code=f.pl_code and d.dev_code=f.dev_code and f.dev_tf_stat=2\n" +
                "  where a.org_code=:org_code and a.mo_stat=1  and a.is_cancel='n' and a.is_over='n'\n" +
                " and c.phase_type=:phase_type and a.is_tf_lock=:is_tf_lock  and 1=case when a.mo_type = 0 or a.mo_type in (:mo_types)\n" +
                " and a.include_pos=1 then 1 else 0 end\n" +
                " group by  a.org_code,a.prod_code,a.mo_code,d.dev_code,d.sub_code,d.is_prod_scan,d.wp_code,a.phase_code "+
                " )x   order by x.mo_code";
        // All rows of the org, ordered by mo_code.
        return this.masterDaoHelper.select(adsMoSql, queryData);
    }

}
