/*
 * Scans each organisation's manufacturing orders for first-pass yield that has fallen below the
 * product's standard warning yield, and opens an exception handle for each one that does. For each
 * organisation, excute loads up to 100 candidate orders and drops those that already have an open
 * handle. It then reads their input and defect totals and their latest temporary baseline row, and
 * compares the computed yield against the standard. phaseInit fills a per-organisation-and-phase
 * map of the mesp0064 wait before the loop uses it. initalExcRow builds the handle row, and the
 * common DB service writes the handle and a new baseline row.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *  功能说明：MO良率低于下限异常处理
 */
public class SmtExc014Service extends BaseExcService {

    /**
     * Supplies the mesp0064 phase parameter, read once per organisation and phase by phaseInit.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Writes the exception handle rows and the bs_exce_tmp baseline rows that later runs read back
     * through getAdsExce and getAdsPreT.
     */
    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;


    @Override
    public DataRow excute() {
        // Collects exceptions from handle creation through addException; it is returned after all
        // organisations are processed, so one failing order does not stop the rest.
        DataRow result = DataRowImpl.create();
        DataRow commParam = DataRowImpl.create();
        // Both getOrgTalbe and the queries below are scoped by this code, so only exce_014 rows
        // are read or written.
        commParam.setString("exce_code",getExceCode());

        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        for(DataRowImpl orgRow : aBaseExceOrgTable.getRows()){
            commParam.setString("org_code",orgRow.getString("org_code"));

            //获取Mo数据
            DataTable adsMoTable = getAdsMo(commParam);
            if(adsMoTable.isEmpty()){
                continue;
            }
            List<DataRowImpl> adsMoList = adsMoTable.getRows();
            List<String> moCods = adsMoTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
            // commParam is reused across organisations; org_code and mo_codes are overwritten on
            // each pass before any query reads them.
            commParam.setObject("mo_codes",moCods);
            //获取已生成异常处理数据
            DataTable adsExceTable = getAdsExce(commParam);
            // Keyed as org_code&phase_code, for example "A1&P10", and filled from the unfiltered
            // order list, so every order left after filtering has an entry.
            Map<String, Map<String, String>> phaseMap = new HashMap<>(16);
            //初始化工序map
            phaseInit(adsMoTable, phaseMap);
            if(adsExceTable.isNotEmpty()){
                // Removes orders whose code matches the doc_code of an open handle (stat 0), so an
                // order gets at most one open yield exception at a time.
                adsMoList = adsMoList.stream().parallel().filter(adsMo -> adsExceTable.stream().noneMatch(adsExce ->
                        Objects.equals(adsMo.getObject("mo_code"), adsExce.getObject("doc_code")))).collect(Collectors.toList());
                if (adsMoList.isEmpty()) {
                    continue;
                }
                moCods = adsMoList.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
                // Narrows the parameter list so the ADS_T and baseline queries only read orders
                // still eligible.
                commParam.setObject("mo_codes", moCods);
            }
            //获取ADS_T数据
            DataTable adsTable = getAdsT(commParam);
            if(adsTable.isEmpty()){
                continue;
            }
            //ads_tmp表数据
            DataTable adsPreTable = getAdsPreT(commParam);
            // Copied into an effectively final local so the lambda below can read the filtered
            // list.
            List<DataRowImpl> finalAdsMoList = adsMoList;
            adsTable.forEach(adsT -> {
                boolean isTrue = false;
                Optional<DataRowImpl> pretDataRow = null;
                // Each adsT row comes from a query restricted to mo_codes, which are taken from
                // this list, so the match is expected to exist before get() is called.
                Optional<DataRowImpl> adsMoDataRow = finalAdsMoList.stream()
                        .filter(adsPreT -> (Objects.equals(adsT.getString("mo_code"), adsPreT.getString("mo_code")))).findFirst();
                // Built the same way as in phaseInit so the lookup into phaseMap finds the entry.
                String key = new StringBuilder(adsMoDataRow.get().getString("org_code")).append("&")
                        .append(adsMoDataRow.get().getString("phase_code")).toString();
                //MO已经生产过
                if(adsPreTable.isNotEmpty()){
                    pretDataRow = adsPreTable.stream()
                            .filter(adsPreT -> (Objects.equals(adsT.getString("mo_code"), adsPreT.getString("mo_code")))).findFirst();
                    if(pretDataRow.isPresent()) {
                        isTrue = true;
                    }
                }

                BigDecimal tQty = BigDecimal.ZERO;
                BigDecimal pQty = BigDecimal.ZERO;
                BigDecimal fpy = BigDecimal.ZERO;
                //重新加工的数据
                if(isTrue){
                    // A baseline row exists, so the order has been flagged before; the yield is
                    // measured only on output produced since that baseline, and only after
                    // mesp0064 minutes have passed.
                    String sp0064Str = phaseMap.get(key).get("mesp0064");
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(pretDataRow.get().getDate("created_date"));
                    // 需要将minute转换为second
                    instance.add(Calendar.SECOND, NumberUtils.multiply(new BigDecimal(sp0064Str),
                                                    new BigDecimal(60)).intValue());
                    //大于现在时间，跳过
                    long createTime = instance.getTime().getTime();
                    // Uses the database server clock rather than the local clock, since
                    // created_date was stamped by the database.
                    long curTime = masterDaoHelper.getServerDateTime().getTime();
                    // Example: mesp0064 = 30 gives 30 × 60 = 1800 seconds, so the order is skipped
                    // until 1800 seconds after the baseline row was created; a fractional value
                    // such as 1.5 gives 90 seconds.
                    if(createTime>=curTime){
                        return;
                    }
                    // 投产数量从bs_mo_prog_wp.wp_tqty减去bs_exce_tmp.tmp_qty1
                    tQty = NumberUtils.subtract(adsT.getNumeric("wp_tqty"),pretDataRow.get().getNumeric("tmp_qty1"));
                    // 良品数量从bs_mo_prog_wp.wp_tqty减去bs_mo_prog_wp.wp_ngqty 再减去bs_exce_tmp.tmp_qty2
                    pQty = NumberUtils.subtract(NumberUtils.subtract(adsT.getNumeric("wp_tqty"), adsT.getNumeric("wp_ngqty")), pretDataRow.get().getNumeric("tmp_qty2"));
                }else{
                    // With no baseline, the totals since the order started are used, for example
                    // wp_tqty 200 and wp_ngqty 10 give pQty 190.
                    tQty = adsT.getNumeric("wp_tqty");
                    pQty = NumberUtils.subtract(adsT.getNumeric("wp_tqty"),adsT.getNumeric("wp_ngqty"));
                }
                //计算最终良率
                if (NumberUtils.equal(tQty,BigDecimal.ZERO))
                {
                    // No new input since the baseline counts as 100 percent yield, so no exception
                    // is raised and division by zero is avoided.
                    fpy = new BigDecimal(100);
                } else{
                    // Percentage with two decimals, HALF_UP: 190 × 100 / 200 = 95.00, and 199 ×
                    // 100 / 300 = 66.33.
                    fpy = NumberUtils.divide(NumberUtils.multiply(pQty, new BigDecimal(100)), tQty, 2, RoundingMode.HALF_UP);
                }
                //已经存在异常表的MO数据需要筛除
                boolean isNotExce = adsExceTable.stream().noneMatch(adsExce ->
                        Objects.equals(adsT.getString("mo_code"), adsExce.getString("doc_code")));
                // 标准预警良率<100 && 标准预警良率>0 && 标准预警良率>最终良率-> 生成异常单
                boolean isOk = NumberUtils.greater(new BigDecimal(100), adsMoDataRow.get().getNumeric("fpy"))
                        && NumberUtils.greater(adsMoDataRow.get().getNumeric("fpy"), BigDecimal.ZERO)
                        && NumberUtils.greater(adsMoDataRow.get().getNumeric("fpy"),fpy);
                // The standard must lie strictly between 0 and 100, so a material whose warning
                // yield is 0 or 100 never triggers this exception; for example, a standard of 98
                // against a computed 95.00 opens one.
                if(isNotExce && isOk){
                    DataRow parmData = DataRowImpl.create();
                    parmData.setObject("ads_t", adsT);
                    parmData.setObject("phase_value_map", phaseMap.get(key));
                    parmData.setObject("fpy", fpy);
                    parmData.setObject("ads_mo", adsMoDataRow.get());
                    try {
                        DataRow excRow = initalExcRow(parmData);
                        smtExceCommonDbService.addExceHandle(excRow);
                        addExcSendStopIot(excRow);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(),ex);
                        addException(result, ex);
                    }
                    //BS_EXCE_TMP（异常处理临时表)
                    smtExceCommonDbService.addBsExcTmpBy0014(adsT, getExceCode());
                }

            });
        }
        return result;
    }

    @Override
    protected String getExceCode() {
        return "exce_014";
    }

    /**
     * Expects params to hold ads_t, phase_value_map, fpy and ads_mo as set in excute.
     */
    protected DataRow initalExcRow(final DataRow params){
        DataRow adsT = params.getObject("ads_t",DataRow.class);
        Map<String,String> phaseValueMap = params.getObject("phase_value_map", Map.class);
        BigDecimal fpy = params.getObject("fpy",BigDecimal.class);
        DataRow adsMo = params.getObject("ads_mo", DataRow.class);

        DataRow addData = DataRowImpl.create();
        // Each handle takes the next value of the exce_hand_inc sequence as its increment key.
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code", adsT.getString("org_code"));
        addData.setObject("doc_code", adsT.getString("mo_code"));
        // pl_code comes from the left-joined schedule, so it can be absent; an empty string is
        // stored instead.
        addData.setObject("pl_code",DataRowUtils.getStringOrDef(adsMo, "pl_code",""));
        addData.setObject("exce_code",getExceCode());
        // Multiplying by one only rescales the standard yield to two decimals, for example 98.5
        // becomes 98.50, to match the computed yield in the message.
        BigDecimal moFpy = NumberUtils.multiply(adsMo.getNumeric("fpy"),BigDecimal.ONE,2,RoundingMode.HALF_UP);

        String msg = messageHelper.getAsFormat("smt.msg.0109",
                new Object[]{adsT.getString("mo_code"),fpy.toString() + "%" ,moFpy.toString() + "%"});
        addData.setObject("exce_info",msg);
        // Status 0 is the same value getAdsExce filters on, so while this handle stays open the
        // order is excluded from later runs.
        addData.setObject("exce_hand_stat",0);
        addData.setInt("exce_src", 0);

        return addData;
    }

    /**
     * 获取bs_exce_tmp，获取exce_code=x最后一笔临时数据, 按excetmp_inc取最大
     * @param commonParam
     * @return
     */
    private DataTable getAdsPreT(final DataRow commonParam) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", commonParam.getObject("org_code"));
        queryData.setObject("mo_codes", commonParam.getObject("mo_codes"));
        queryData.setObject("exce_code",getExceCode());
        // The window max over excetmp_inc per doc_code keeps only each order's newest baseline
        // row, with doc_code exposed as mo_code for matching.
        String sql = "select mo_code,tmp_qty1,tmp_qty2,created_date \n"
                +" from ( select doc_code mo_code,tmp_qty1,tmp_qty2,created_date,excetmp_inc,\n"
                +" max(excetmp_inc) over(partition by doc_code) excetmp_inc_max \n"
                +" from bs_exce_tmp where org_code=:org_code and doc_code in (:mo_codes) \n"
                +" and exce_code=:exce_code ) a where excetmp_inc = excetmp_inc_max";
        return masterDaoHelper.select(sql, queryData);
    }

    /**
     * 获取mo投产数量和不良数量总和
     * @param commonParam
     * @return
     */
    private DataTable getAdsT(final DataRow commonParam) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", commonParam.getObject("org_code"));
        queryData.setObject("mo_codes", commonParam.getObject("mo_codes"));
        // Takes the largest wp_tqty across the order's work-process rows as its input and sums the
        // defects; for example, rows (200, 5) and (180, 3) give 200 and 8. Rows with wp_tqty of
        // zero or less are excluded.
        String sql = "select org_code,mo_code, max(wp_tqty) wp_tqty,sum(wp_ngqty) wp_ngqty \n"
                  +"from bs_mo_prog_wp where org_code=:org_code and mo_code in (:mo_codes)  and wp_tqty>0 group by org_code,mo_code";
        return masterDaoHelper.select(sql, queryData);
    }


    private void phaseInit(final DataTable adsMoTable, Map<String, Map<String, String>> phaseMap){
        adsMoTable.forEach(adsMo->{
            String orgCode = adsMo.getString("org_code");
            String phaseCode = adsMo.getString("phase_code");
            String key = new StringBuilder(orgCode).append("&")
                    .append(phaseCode).toString();
            // Several orders can share an organisation and phase, so the parameter is fetched only
            // once per key.
            if(phaseMap.containsKey(key)){
                return;
            }
            Map<String, String> phaseValueMap = new HashMap<>(16);
            BigDecimal sp0064 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0064",true);
            // Stored as a string and parsed back with new BigDecimal in excute, so the value must
            // be numeric.
            phaseValueMap.put("mesp0064", sp0064.toString());
            phaseMap.put(key,phaseValueMap);
        });
    }

    /**
     * 阻断MO条件只看MO不看线别
     * @param param
     * @return
     */
    private DataTable getAdsExce(final DataRow param){
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code",param.getObject("org_code"));
        queryData.setObject("exce_code",getExceCode());
        // Only open handles (status 0) count, so an order whose handle has been closed can be
        // flagged again.
        queryData.setObject("exce_hand_stat",0);
        queryData.setObject("mo_codes",param.getObject("mo_codes"));
        String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
                + " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
                + " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n"
                + " from bs_exce_handle a\n"
                + " where a.org_code=:org_code and a.exce_code=:exce_code "
                + " and a.exce_hand_stat = :exce_hand_stat and a.doc_code in(:mo_codes)";
        return masterDaoHelper.select(adsMoSql,queryData);
    }

    private DataTable getAdsMo(final DataRow param){
        DataRow queryData = DataRowImpl.create();
        // Only orders in status 2 or 3 are considered.
        List<Integer> moStatList = new ArrayList(16);
        moStatList.add(2);
        moStatList.add(3);
        queryData.setObject("org_code",param.getObject("org_code"));
        queryData.setObject("mo_stats",moStatList);
        //phase_type 生产工序code，smt阶段 3的条件过滤掉
        queryData.setObject("phase_type",3);
        queryData.setObject("is_tf_lock","n");
        queryData.setObject("cal_res_type",1);
        //取前100笔
        String adsMoSql = "select a.org_code,a.mo_code,a.phase_code,b.std_warn_fpy as fpy,s.pl_code\n"
                + "from bs_mo a  \n"
                + " inner join bs_mtrl b on a.org_code=b.org_code and a.prod_code=b.mtrl_code\n"
                + " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
                + " left join bs_mo_sched s on a.org_code=s.org_code and a.mo_code = s.mo_code\n"
                + " where a.org_code=:org_code  and a.mo_stat in(:mo_stats)\n"
                + " and c.phase_type <> :phase_type\n"
                + " and a.is_tf_lock=:is_tf_lock \n"
                + " and a.cal_res_type=:cal_res_type \n"
                + " group by a.org_code,a.mo_code,a.phase_code,b.std_warn_fpy,s.pl_code";
        return masterDaoHelper.selectTop(adsMoSql,queryData,100);
    }

}
