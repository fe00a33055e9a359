/*
 * Runs the SMT deviation check once for each organisation returned by getOrgTalbe for exception
 * code exce_013. For each organisation it loads up to 100 unlocked work orders with status 2 or 3
 * on a phase of type 2, their open exception rows, and per-phase thresholds. It then compares the
 * aggregated pickup loss of each feeder position with those thresholds. An over-threshold position
 * with no open exception gets a new exception and addExcSendStopIot. An open exception whose
 * position has dropped back under threshold is closed with removeExcSendStartIot, once the last
 * snapshot is older than mesp0063 minutes. Snapshots in bs_exce_tmp act as the baseline, so later
 * runs measure only the change since the last snapshot.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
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
 * 异常监控13（偏差）
 */

public class SmtExc013Service extends BaseExcService{

    /**
     * Supplies the numeric phase parameters mesp0057 to mesp0063, read once per organisation and
     * phase key in phaseInit.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Performs every write in this class: adding exceptions, closing them, and inserting the
     * deviation snapshots.
     */
    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;
    /**
     * The returned row only collects failures through addException; a failing add or close is
     * logged and recorded, and the loop moves on to the next record.
     */
    @Override
    public DataRow excute() {
        //step1：筛选出 工单的阶段为SMT的阶段代码，对工单预期进行筛选，内容包括：工单或者MPQ状态为确认或者执行的记录，物料批次信息为已经开始使用的记录
        //step2:根据step1的筛选内容获取在物料批次明细中的偏差记录
        //step3：获取该租户、工单下的物料批次的预期信息
        //step4:获取当单的偏差记录，对当前操作的偏差记录进行验证，规则： loss_qty>0 并且 loss_qty > loss_num 并且 loss_rate > loss_std 否则更新到对应偏差为关闭；反之生成一条偏差但是规则同上
        DataRow result=DataRowImpl.create();
        // One parameter row is reused for all organisations: exce_code is set once, while org_code
        // and mo_codes are overwritten on each pass before getAdsMo and getAdsExce read them.
        DataRow commParam=DataRowImpl.create();
        commParam.setString("exce_code",getExceCode());
        // Each row's org_code drives one full pass of the loop below.
        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        //key   组织代码&阶段代码
        //key2  mesp0057 ，mesp0058， mesp0059 ，mesp0060，mesp0061，mesp0062，mesp0063
        Map<String,Map<String,BigDecimal>> phaseMap=new HashMap<>(16);
        // phaseMap lives outside this loop, so thresholds loaded for an organisation and phase key
        // are reused by any later work order with the same key.
        for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {
            commParam.setString("org_code", orgRow.getString("org_code"));
            DataTable adsMoTable = getAdsMo(commParam);
            // Skipping here means getAdsExce is never called with an empty mo_codes list.
            if (adsMoTable.isEmpty()) {
                continue;
            }
            // Because getAdsMo joins bs_mo_sched, a work order with several schedule rows appears
            // once per row, each with its own pl_code.
            List<String> moCods = adsMoTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
            commParam.setObject("mo_codes",moCods);
            // Open exceptions are loaded once per organisation, before any add or close in this
            // pass, so all matching below sees the state at the start of the pass.
            DataTable adsExceTable = getAdsExce(commParam);
            // Must run before the forEach, because getAdsLoss, getPreLoss and the mesp0063 lookups
            // dereference phaseMap.get(key) directly.
            phaseInit(adsMoTable,phaseMap);
            //获取SMT工单偏差明细
            adsMoTable.forEach(
                    adsMo ->{
                        //获取实际采集记录 偏差
                        DataTable adsLossTable = getAdsLoss(adsMo, phaseMap);
                        // Same key format as phaseInit, for example "A01&P1" for organisation A01
                        // and phase P1.
                        String key = new StringBuilder(adsMo.getString("org_code")).append("&").append(adsMo.getString("phase_code")).toString();
                        //默认当工单没偏差数据，并且存在差异数据时，关闭所有差异数据
                        if (adsLossTable.isEmpty()) {
                            // When a work order has no loss rows, every open exception whose
                            // doc_code equals its mo_code is closed, whatever its position.
                            if (adsExceTable.isNotEmpty()) {
                                List<DataRow> removeExceList = adsExceTable.stream().filter(adsExce -> Objects.equals(adsExce.getString("doc_code"), adsMo.getString("mo_code"))).collect(Collectors.toList());
                                if (!removeExceList.isEmpty()) {
                                    removeExceList.forEach(
                                            removeExce -> {
                                                try{
                                                    // The database close comes before the signal. If
                                                    // either step throws, the error is logged and
                                                    // recorded, and the next exception row is still
                                                    // processed.
                                                    smtExceCommonDbService.removeExcUpdate(removeExce);
                                                    removeExcSendStartIot(removeExce);
                                                }catch (Exception ex){
                                                    logger.error(ex.getMessage(),ex);
                                                    addException(result, ex);
                                                }
                                            });
                                }
                            }
                        }else {
                            // 获取当前工单历史下上笔采集比对数据
                            DataTable preLossTable = getPreLoss(adsMo, phaseMap);
                            // Each loss row is one group of lpn, line, work position, device,
                            // slot, station and material from getAdsLoss.
                            adsLossTable.forEach( adsLoss ->{
                                //是否新增了异常
                                boolean flg=false;
                                // Stays null unless a previous snapshot matched; only then is the
                                // mesp0063 time window evaluated.
                                DataRow adsSubPreLoss=null;
                                // The match uses work position, device, slot, station and
                                // material. getPreLoss keeps one row per device, slot and station,
                                // so a material change on that station finds no baseline.
                                Optional<DataRowImpl> preLossDataRow = preLossTable.stream().filter(preLoss -> Objects.equals(preLoss.getString("wp_code"), adsLoss.getString("wp_code")) &&
                                        Objects.equals(preLoss.getString("dev_code"), adsLoss.getString("dev_code")) &&
                                        Objects.equals(preLoss.getString("sub_code"), adsLoss.getString("sub_code")) &&
                                        Objects.equals(preLoss.getString("pos_code"), adsLoss.getString("pos_code")) &&
                                        Objects.equals(preLoss.getString("mtrl_code"), adsLoss.getString("mtrl_code"))).findFirst();
                                // The three values below start at zero and are replaced by either
                                // incremental or total figures.
                                BigDecimal lossQty = BigDecimal.ZERO;//差异数量
                                BigDecimal suckQty = BigDecimal.ZERO;//统计数量
                                BigDecimal lossRate = BigDecimal.ZERO;//偏差率
                                //获取上次比对结果数据
                                if (preLossDataRow.isPresent()) {
                                    //当前偏差数量 -（减）上笔偏差数量
                                    lossQty =NumberUtils.subtract(adsLoss.getNumeric("loss_qty"),
                                                                            preLossDataRow.get().getNumeric("tmp_qty2"));
                                    //当前扫描数量 -（减）上笔剩余数量
                                    suckQty =NumberUtils.subtract(adsLoss.getNumeric("suck_qty"),
                                            preLossDataRow.get().getNumeric("tmp_qty1"));
                                    // Incremental example: loss_qty 30 minus tmp_qty2 10 gives 20,
                                    // and suck_qty 5000 minus tmp_qty1 3000 gives 2000. The rate
                                    // is then 20 / 2000 * 1000 = 10‰. When the loss difference is
                                    // zero, the rate stays zero and no division happens.
                                    if (NumberUtils.notEqual(BigDecimal.ZERO, lossQty)) {
                                        //计算出差异的零件数量占总供料的比率单位‰
                                        lossRate = NumberUtils.multiply(NumberUtils.divide(lossQty, suckQty), 1000);
                                    }
                                    // Keeps the matched snapshot so its created_date can be
                                    // checked against the mesp0063 window below.
                                    adsSubPreLoss=preLossDataRow.get();
                                }else {
                                    // Without a baseline the cumulative totals from getAdsLoss are
                                    // used, and loss_rate is the SQL value already rounded to one
                                    // decimal.
                                    lossQty=adsLoss.getNumeric("loss_qty");
                                    suckQty=adsLoss.getNumeric("suck_qty");
                                    lossRate=adsLoss.getNumeric("loss_rate");
                                }
                                //查询当前物料是否存在异常是否是偏差，如果是偏差后续去做异常关闭，如果是非偏差自行处理
                                boolean isTrExce=false;
                                // This default empty row is only used when isTrExce becomes true
                                // and it is replaced by the matching open exception.
                                DataRow exitExceRow= DataRowImpl.create();
                                if(adsExceTable.isNotEmpty()){
                                    // An open exception belongs to this loss row when doc_code
                                    // equals the work order and work position, device, slot,
                                    // station and material all match; lpn is not compared.
                                    Optional<DataRowImpl> adsExceDataRow = adsExceTable.stream().filter(adsExce -> Objects.equals(adsExce.getString("doc_code"), adsMo.getString("mo_code")) &&
                                            Objects.equals(adsExce.getString("wp_code"), adsLoss.getString("wp_code")) &&
                                            Objects.equals(adsExce.getString("dev_code"), adsLoss.getString("dev_code")) &&
                                            Objects.equals(adsExce.getString("sub_code"), adsLoss.getString("sub_code")) &&
                                            Objects.equals(adsExce.getString("pos_code"), adsLoss.getString("pos_code")) &&
                                            Objects.equals(adsExce.getString("mtrl_code"), adsLoss.getString("mtrl_code"))).findFirst();
                                    // The first match is taken, so duplicate open exceptions for
                                    // the same position are handled one at a time across runs.
                                    if(adsExceDataRow.isPresent()){
                                        isTrExce=true;
                                        exitExceRow=adsExceDataRow.get();
                                    }
                                }
                                boolean isOk=false;
                                // All three conditions must hold. For example, lossQty 20 >
                                // loss_num 5 and rate 10 > loss_std 8 gives true. With loss_std 12
                                // the result is false, as it is for any lossQty of zero or less.
                                isOk =NumberUtils.greater(lossQty,BigDecimal.ZERO)?
                                                    NumberUtils.greater(lossQty,adsLoss.getNumeric("loss_num"))?
                                                    NumberUtils.greater(lossRate,adsLoss.getNumeric("loss_std")):
                                false:false;
                                //距上笔临时数据的时间需超过 mesp0063 分钟
                                boolean  createTr=false;
                                // With no baseline, createTr stays false, so an existing exception
                                // is never closed and no snapshot is written unless a new
                                // exception was added.
                                if(adsSubPreLoss!=null){
                                    Map<String, BigDecimal> pahseValueMap = phaseMap.get(key);
                                    BigDecimal mesp0063 = pahseValueMap.get("mesp0063");
                                    Calendar instance = Calendar.getInstance();
                                    instance.setTime(adsSubPreLoss.getDate("created_date"));
                                    // Minutes become seconds, and intValue drops any fraction. For
                                    // example, mesp0063 = 30 adds 1800 s, so a snapshot created at
                                    // 10:00 makes createTr true once server time reaches 10:30.
                                    instance.add(Calendar.SECOND,NumberUtils.multiply(mesp0063,new BigDecimal(60)).intValue());
                                    createTr=DateTimeUtils.lessEqual(instance.getTime(),masterDaoHelper.getServerDateTime());
                                }
                                // The values actually compared are stored on the loss row, because
                                // initalExcRow reads them for the message and addBsExcTmpBy0013
                                // receives this row.
                                adsLoss.setObject("ls_loss_qty",lossQty);
                                adsLoss.setObject("ls_loss_rate",lossRate);
                                // A new exception is added only when the position is over
                                // threshold and has no open exception, so repeated runs do not
                                // duplicate it.
                                if(isOk){//在列表中又在偏差列表没数据就进行新增
                                    if(!isTrExce){
                                        flg=true;
                                        try{
                                            DataRow excRow = initalExcRow(adsLoss);
                                            smtExceCommonDbService.addExceHandle(excRow);
                                            // The signal is sent only after addExceHandle returns;
                                            // a throw from either step is logged and recorded
                                            // without stopping the loop.
                                            addExcSendStopIot(excRow);
                                        }catch (Exception ex){
                                            logger.error(ex.getMessage(),ex);
                                            addException(result,ex);
                                        }
                                    }
                                }else{
                                    // Closing needs three things: the position is under threshold,
                                    // an open exception exists, and the baseline snapshot is at
                                    // least mesp0063 minutes old.
                                    if(isTrExce){
                                        if(createTr){
                                            try{
                                                //关闭
                                                smtExceCommonDbService.removeExcUpdate(exitExceRow);
                                                removeExcSendStartIot(exitExceRow);
                                            }catch (Exception ex){
                                                logger.error(ex.getMessage(),ex);
                                                addException(result,ex);
                                            }
                                        }
                                    }
                                }
                                //生成临时数据
                                BigDecimal mesp0063 = phaseMap.get(key).get("mesp0063");
                                // Snapshots are written only when mesp0063 is above zero. This
                                // matches getPreLoss, which returns nothing otherwise, so with
                                // mesp0063 at or below zero every comparison uses cumulative
                                // totals.
                                if(NumberUtils.greater(mesp0063,BigDecimal.ZERO)){
                                    // A snapshot follows each new exception (flg) or each elapsed
                                    // window (createTr), whether or not anything was closed, and
                                    // it becomes the baseline for later runs.
                                    if(flg||createTr){
                                        smtExceCommonDbService.addBsExcTmpBy0013(adsLoss,getExceCode());
                                    }
                                }
                            });
                        }
                    });
        }
        return result;
    }

    /**
     * This code drives the organisation lookup, the open-exception filter, new exception rows, and
     * the snapshot queries and writes.
     */
    @Override
    protected String getExceCode() {
        // The same literal is stored as exce_code on rows created by initalExcRow and is compared
        // by getAdsExce.
        return "exce_013";
    }


    /**
     * Must be called after ls_loss_qty and ls_loss_rate are set on adsLoss, since the message
     * reads them. doc_code is taken from the loss row's mo_code.
     */
    protected DataRow initalExcRow(final DataRow adsLoss) {
        DataRow addData = DataRowImpl.create();
        // The handle number comes from the exce_hand_inc sequence, one value per created
        // exception.
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code", adsLoss.getString("org_code"));
        addData.setObject("doc_code", adsLoss.getString("mo_code"));
        addData.setObject("exce_code", getExceCode());
        addData.setObject("wp_code", adsLoss.getString("wp_code"));
        addData.setObject("mtrl_code", adsLoss.getString("mtrl_code"));
        addData.setObject("dev_code", adsLoss.getString("dev_code"));
        addData.setObject("pl_code", adsLoss.getString("pl_code"));
        addData.setObject("sub_code", adsLoss.getString("sub_code"));
        addData.setObject("pos_code", adsLoss.getString("pos_code"));
        addData.setObject("lpn_id", adsLoss.getString("lpn_id"));
        addData.setObject("lpn", adsLoss.getString("lpn"));
        // Message arguments in order: device, station, compared loss quantity, compared rate in ‰,
        // and the standard rate.
        String msg=messageHelper.getAsFormat("smt.msg.0108",new Object[]{
                adsLoss.getString("dev_code"),
                adsLoss.getString("pos_code"),
                adsLoss.getObject("ls_loss_qty"),
                adsLoss.getObject("ls_loss_rate"),
                adsLoss.getObject("loss_std")
         });
        addData.setObject("exce_info", msg);
        // Status 0 is the value getAdsExce filters on, so the new row counts as open on the next
        // run.
        addData.setObject("exce_hand_stat", 0);
        addData.setInt("exce_src", 0);
        return addData;
    }




    /**
     * 获取偏差比对预期
     *      按租户+工单+异常代码+线别，取每个设备+槽位+站位最新一笔临时数据（mesp0063 不大于0时不返回数据）
     *
     * @param adsMo
     * @param phaseMap
     * @return
     */
    private DataTable getPreLoss(final DataRow adsMo, Map<String, Map<String, BigDecimal>> phaseMap) {
        // Uses the same organisation-and-phase key as excute, so phaseInit must already have
        // filled this entry.
        String key = new StringBuilder(adsMo.getString("org_code")).append("&").append(adsMo.getString("phase_code")).toString();
        Map<String, BigDecimal> pahseValueMap = phaseMap.get(key);
        BigDecimal mesp0063 = pahseValueMap.get("mesp0063");
        DataRow preLossParams=DataRowImpl.create();
        preLossParams.setObject("org_code",adsMo.getString("org_code"));
        preLossParams.setObject("mo_code",adsMo.getString("mo_code"));
        preLossParams.setObject("aexce_code",getExceCode());
        preLossParams.setObject("pl_code",adsMo.getString("pl_code"));
        // The SQL condition :mesp0063 > 0 makes the query return no rows when the window parameter
        // is zero or negative.
        preLossParams.setObject("mesp0063",mesp0063);
        // row_number partitions by device, slot and station, newest excetmp_inc first. tmp_qty1
        // and tmp_qty2 of that row are read by the caller as the previous suck and loss
        // quantities.
        String sql="select wp_code,dev_code,sub_code,pos_code,mtrl_code,tmp_qty1,tmp_qty2, created_date\n" +
                "  from (select a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.created_date,tmp_qty1, tmp_qty2,\n" +
                "  row_number() over(partition by a.dev_code,a.sub_code,a.pos_code order by a.excetmp_inc desc) rw\n" +
                "  from bs_exce_tmp a where a.org_code=:org_code and a.doc_code=:mo_code and a.exce_code=:aexce_code\n" +
                " and a.pl_code=:pl_code ) m where rw = 1 and  :mesp0063 > 0 \n";
        return masterDaoHelper.select(sql,preLossParams);
    }

    /**
     * 获取当前偏差比对数据（采集数据通过LPN去判断）
     *      标准偏移率与偏移数量取自阶段配置参数的值
     *
     * @param adsMo
     * @param phaseMap
     * @return
     */
    private DataTable getAdsLoss(final DataRow adsMo, Map<String, Map<String, BigDecimal>> phaseMap) {
        // The threshold map for this work order's organisation and phase comes from phaseInit.
        String key = new StringBuilder(adsMo.getString("org_code")).append("&").append(adsMo.getString("phase_code")).toString();
        Map<String, BigDecimal> pahseValueMap = phaseMap.get(key);
        // Statuses 2 and 3 are the same set getAdsMo uses to select work orders.
        List<Integer> moStatList=new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        DataRow params=DataRowImpl.create();
        // The SQL picks loss_std from bs_mtrl_smt.std_loss_rate when that is above zero. Otherwise
        // material level 1 uses mesp0057, level 2 uses mesp0058, and any other level uses
        // mesp0059. loss_num follows the same pattern with mesp0060 to mesp0062.
        params.setObject("mesp0057", pahseValueMap.get("mesp0057"));
        params.setObject("mesp0058", pahseValueMap.get("mesp0058"));
        params.setObject("mesp0059", pahseValueMap.get("mesp0059"));
        params.setObject("mesp0060", pahseValueMap.get("mesp0060"));
        params.setObject("mesp0061", pahseValueMap.get("mesp0061"));
        params.setObject("mesp0062", pahseValueMap.get("mesp0062"));
        params.setObject("phase_type",2);
        params.setObject("org_code",adsMo.getString("org_code"));
        params.setObject("mo_code",adsMo.getString("mo_code"));
        params.setObject("mo_stats", moStatList);
        params.setObject("pl_code",adsMo.getString("pl_code"));
        // Only loading records dated within the last 60 days of server time are aggregated.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),60));
        // Rows with suck_qty above zero are summed per lpn and position. The rate is loss over
        // suck times 1000 to one decimal, for example 12 / 4000 * 1000 = 3.0. HAVING keeps only
        // groups with positive total loss, so a clean work order returns empty.
        String sql=" select a.org_code,d.mo_code,a.lpn,a.lpn_id,a.wp_code,a.dev_code,a.sub_code,a.pos_code, a.main_code as mtrl_code,a.pl_code,  sum(a.suck_qty) as suck_qty, sum(a.loss_qty) as loss_qty,  round(1.0 * sum(a.loss_qty) / sum(a.suck_qty) * 1000, 1) as loss_rate,\n" +
                "  min(case when c.std_loss_rate >0 then c.std_loss_rate \n" +
                "  else case b.mtrl_lev when 1 then :mesp0057 when 2 then :mesp0058 else :mesp0059 end end)  as loss_std,  min(case b.mtrl_lev when 1 then :mesp0060 when 2 then :mesp0061 else :mesp0062 end) loss_num\n" +
                " from mes_mo_mtrl_ld a\n" +
                " inner join bs_mo d on a.org_code=d.org_code and a.mo_code=d.mo_code \n" +
                " inner join bs_phase e on d.org_code=e.org_code and d.phase_code=e.phase_code \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.main_code = b.mtrl_code\n" +
                " left join bs_mtrl_smt c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code\n" +
                " where d.org_code=:org_code and d.mo_code=:mo_code  and d.mo_stat in(:mo_stats) \n" +
                "  and e.phase_type = :phase_type  and a.pl_code=:pl_code and a.suck_qty > 0  and a.ld_date>=:date1 /*取60天内*/\n" +
                "  group by a.org_code,d.mo_code,a.lpn,a.lpn_id,a.pl_code,a.wp_code,a.dev_code, a.sub_code, a.pos_code, a.main_code  having sum(a.loss_qty) > 0";
        return masterDaoHelper.select(sql,params);
    }

    /**
     * 阶段数据拼接
     *
     * @param adsMoTable
     * @param phaseMap
     */
    private void phaseInit(DataTable adsMoTable, Map<String, Map<String, BigDecimal>> phaseMap) {
        // Each organisation-and-phase key is fetched at most once per excute call, because
        // phaseMap is shared across all organisations.
        adsMoTable.forEach(
                adsMo->{
                    String orgCode = adsMo.getString("org_code");
                    String phaseCode = adsMo.getString("phase_code");
                    String key = new StringBuilder(orgCode).append("&").append(phaseCode).toString();
                    // Keys already present are skipped, so the seven parameter lookups below run
                    // only for new keys.
                    if (phaseMap.containsKey(key)) {
                        return;
                    }
                    Map<String, BigDecimal> phaseValueMap = new HashMap<>(16);
                    // Each value is stored as returned, and later lookups use it directly as a
                    // threshold, a SQL parameter or a minute count.
                    BigDecimal sp0057 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0057", true);//一类物料的标准偏移率(‰)
                    BigDecimal sp0058 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0058", true);//二类物料的标准偏移率(‰)
                    BigDecimal sp0059 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0059", true);//三类物料的标准偏移率(‰)
                    BigDecimal sp0060 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0060", true);//一类物料的偏移数量
                    BigDecimal sp0061 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0061", true);//二类物料的偏移数量
                    BigDecimal sp0062 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0062", true);//三类物料的偏移数量
                    BigDecimal sp0063 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0063", true);//生成临时预警时间差
                    phaseValueMap.put("mesp0057",sp0057);
                    phaseValueMap.put("mesp0058",sp0058);
                    phaseValueMap.put("mesp0059",sp0059);
                    phaseValueMap.put("mesp0060",sp0060);
                    phaseValueMap.put("mesp0061",sp0061);
                    phaseValueMap.put("mesp0062",sp0062);
                    phaseValueMap.put("mesp0063",sp0063);
                    phaseMap.put(key,phaseValueMap);
                }
        );
    }

    /**
     * Returns exceptions of this code still at status 0 for the given work orders, which excute
     * matches by doc_code and position.
     */
    private DataTable getAdsExce(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("exce_code", getExceCode());
        queryData.setObject("mo_codes", param.getObject("mo_codes"));
        queryData.setObject("exce_hand_stat", 0);
        String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
                " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
                " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
                " from bs_exce_handle a\n" +
                " where a.org_code=:org_code and a.exce_code=:exce_code  and a.exce_hand_stat = :exce_hand_stat and a.doc_code in(:mo_codes)";
        // Named parameters come from queryData; mo_codes is the list built in excute.
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    /**
     * Selects work orders for the organisation with status 2 or 3, a phase of type 2, and
     * is_tf_lock equal to 'n', together with each schedule's pl_code.
     */
    private DataTable getAdsMo(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList=new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("phase_type", 2);
        queryData.setObject("is_tf_lock","n");
        String adsMoSql = " select a.org_code,a.mo_code,a.phase_code,b.pl_code from bs_mo a\n" +
                " inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                " where a.org_code=:org_code and a.mo_stat in(:mo_stats)  and c.phase_type=:phase_type\n" +
                " and a.is_tf_lock=:is_tf_lock";
        // At most 100 rows are returned per organisation per run. The SQL has no ORDER BY, so
        // which rows are chosen is not fixed by this query.
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }


}
