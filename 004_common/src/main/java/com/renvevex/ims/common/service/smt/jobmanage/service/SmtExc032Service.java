/*
 * Scans each organisation's open work orders for hourly output that misses the expected rate, and
 * raises an exception record for every slot that fails. For each order, excute builds a time
 * window and asks the production line calendar for its working periods. It splits those periods
 * into hourly slots and compares each slot's board output with the standard output for that slot.
 * The allowed bounds come from two phase factors cached by phaseInit. Each raised slot goes
 * through initalExcRow, addExceHandle and addExcSendStopIot, and then gets a bs_exce_tmp record,
 * which getAdsTmp reads back so that later runs skip slots already recorded.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/*******************************************************************************************
 * 执行 smt_03.2 工单达成率异常
 * =========================================================================================
 */

public class SmtExc032Service extends BaseExcService  {

    /**
     * Supplies the mesp0069 and mesp0070 percentages for each organisation and phase pair, which
     * phaseInit reads and turns into fractions.
     */
    @Autowired
    private BsPhasePrmService    bsPhasePrmService   ;
    /**
     * Provides the production line calendar and the splitting of working periods into hourly
     * slots.
     */
    @Autowired
    private  BsService bsService;
    /**
     * Writes the exception handle rows and the bs_exce_tmp records of this check.
     */
    @Autowired
    private  SmtExceCommonDbService smtExceCommonDbService;

    /**
     * The returned row only receives what addException adds for slots whose handling threw; a run
     * with no failures returns it empty.
     */
    @Override
    public DataRow excute(){
        DataRow result = DataRowImpl.create();
        DataRow commParam = DataRowImpl.create();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
        // commParam is reused for the whole run: exce_code is set once here and org_code is
        // overwritten for each organisation.
        commParam.setString("exce_code",getExceCode());
        //获取组织
        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        //保存阶段的系数
        Map<String, Map<String, BigDecimal>> phaseMap = new HashMap<>(16);
        //执行循环操作
        for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {
            // phaseMap lives for the whole run, so factors loaded for one organisation stay
            // cached. The org&phase key keeps the factors of different organisations apart.
            commParam.setString("org_code", orgRow.getString("org_code"));
            //获取工单信息
            DataTable adsMoTable = getAdsMo(commParam);
            // An organisation without qualifying orders needs no factors, so phaseInit is skipped
            // for it as well.
            if (adsMoTable.isEmpty()) {
                continue;
            }
            //加载各阶段的系数
            phaseInit(adsMoTable, phaseMap);
            //循环工单数据
            for (int i = 0; i < adsMoTable.size(); i++) {
                DataRow adsMo = adsMoTable.get(i);
                // The key has the same shape phaseInit uses, and phaseInit has just run over this
                // same table, so the lookup finds a map for every row.
                String key = new StringBuilder(adsMo.getString("org_code")).append("&").append(adsMo.getString("phase_code")).toString();
                Map<String, BigDecimal> phaseValueMap = phaseMap.get(key);
                //server dateTime
                Date curEdate = masterDaoHelper.getServerDateTime();
                //往前推12小时
                Calendar instance = Calendar.getInstance();
                instance.setTime(curEdate);
                // Server time is read again for each order, so the window end moves with the loop.
                // The window start is twelve hours before it.
                instance.add(Calendar.HOUR_OF_DAY, -12);
                //只与12小时前,进行异常判断
                Date curBdate = instance.getTime(); //date   12小时
                //投单时间早于3分钟前的工单才进行判断
                if (!(getBefoDateTime(curEdate, new BigDecimal(-3)).getTime() > adsMo.getDate("tb_date").getTime())){
                    continue;
                }
                //12小时前 和 下单时间 比较，取大日期
                if(curBdate.getTime() <= adsMo.getDate("tb_date").getTime()){
                    // The window starts at the later of twelve hours ago and tb_date. For example,
                    // at 10:00 with tb_date 03:00 the start is 03:00, but with tb_date at 18:00
                    // the day before it is 22:00 the day before.
                    curBdate=adsMo.getDate("tb_date");
                }
                //创建输入参数
                DataRow calDataParam=DataRowImpl.create();
                calDataParam.setString("org_code",adsMo.getString("org_code"));
                // obj_type 2 together with obj_code = pl_code makes the calendar request for the
                // order's production line over the window.
                calDataParam.setInt("obj_type",2);
                calDataParam.setString("obj_code",adsMo.getString("pl_code"));
                calDataParam.setDate("b_ofdate",curBdate);
                calDataParam.setDate("e_ofdate",curEdate);
                // 行事历
                DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                // Only calendar rows with time_type 1 or 3 are kept as working time.
                List<DataRow> adsPartList = calDetailDataSet.stream()
                        .filter((calDetailRow) -> calDetailRow.getInt("time_type") == 1 || calDetailRow.getInt("time_type") == 3)
                        .collect(Collectors.toList());
                // 无工作时段数据 , 跳过该工单
                if (adsPartList.isEmpty()){
                    // With no rows of time_type 1 or 3, this order is skipped and the
                    // remaining orders of this organisation are still checked in this run.
                    continue;
                }
                // getHoursWorkTime receives partList for each kept period, and its contents are
                // read afterwards as the hourly slots with bof_date, eof_date, minute and unikey.
                // A ParseException for one period is logged, and the loop goes on with the next
                // period.
                List<DataRow> partList = new ArrayList<>(16);
                //按小时拆分工作时段
                adsPartList.forEach((part)->{
                    try {
                        bsService.getHoursWorkTime(partList, part.getDate("b_ofdate"), part.getDate("e_ofdate"));
                    } catch (ParseException e) {
                        logger.error(e.getMessage(), e);
                    }
                });
                adsPartList = partList;
                // The first slot's bof_date sets the lower time bound of both the board query and
                // the tmp query.
                Date date = adsPartList.get(0).getDate("bof_date");
                String format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
                // Only the hour part of this string reaches the board SQL, because getAdsBoard
                // cuts it at the last colon.
                format1=format1.substring(0, format1.length() - 1);
                format1=format1+"0";   //2019-12-02 08:31 转化成 2019-12-02 08:30
                // 查询条件
                DataRow queryData=DataRowImpl.create();
                queryData.setObject("org_code",orgRow.getString("org_code"));
                queryData.setObject("mo_code",adsMo.getString("mo_code"));
                queryData.setObject("pl_code",adsMo.getString("pl_code"));
                queryData.setObject("date",format1);
                //查询看板数据
                 DataTable adsBoardTable= getAdsBoard(queryData);
                 // Board hours come back as "yyyy-mm-dd hh24" and get ":00:00" appended, so
                 // "2019-12-02 08" becomes "2019-12-02 08:00:00". A slot therefore finds its board
                 // row only when its unikey formats to that exact hour start.
                 Map<String, DataRow>   bdateMap=new HashMap<>(16);
                 adsBoardTable.forEach((boardRow)->{
                     if (boardRow.existsAndNotEmpty("bdate")){
                         bdateMap.put(boardRow.getString("bdate")+":00:00",boardRow);
                     }
                 });
                 //设置第一格式时间
                //转换成 2019-12-02 08:00:00 ;
                String formatTwo=new SimpleDateFormat("yyyy-MM-dd HH").format(date);
                // The tmp query takes a full "yyyy-MM-dd HH:00:00" string, because getAdsTmp
                // parses it with hours, minutes and seconds.
                formatTwo=formatTwo+":00:00";
                queryData.setObject("date",formatTwo);
                //查询临时数据表
                DataTable adsTmpTable=getAdsTmp(queryData);
                Map<String, DataRow> tmpDate1Map=new HashMap<>(16);
                adsTmpTable.forEach((tmpRow)->{
                    if(tmpRow.existsAndNotEmpty("tmp_date1")){
                        // Tmp rows are keyed in the same format as aDate, so a match means this
                        // slot of this order was already recorded under exce_032.
                        tmpDate1Map.put(CoreUtils.formatDate(tmpRow.getDate("tmp_date1"),"yyyy-MM-dd HH:mm:ss"),tmpRow);
                    }
                });
                //分时段数据查询
                adsPartList.forEach(adsPartDataRow->{
                    //非休息时间
                    if(NumberUtils.notEqual(adsPartDataRow.getNumeric("minute"),BigDecimal.ZERO)) {
                        //分割时间
                        String aDate=CoreUtils.formatDate(adsPartDataRow.getDate("unikey"),"yyyy-MM-dd HH:mm:ss");
                        // A slot already recorded in bs_exce_tmp is never raised again, in any of
                        // the branches below.
                        boolean isTmp = tmpDate1Map.containsKey(aDate);
                        // 标准产出
                        BigDecimal acy = NumberUtils.divide(NumberUtils.multiply(adsPartDataRow.getNumeric("minute"),adsMo.getNumeric("std_cy")),new BigDecimal(60),0,RoundingMode.DOWN);
                        //看板数据
                        DataRow adsBoardRow = bdateMap.get(aDate);
                        //系数
                        BigDecimal mesp0069 = phaseValueMap.get("mesp0069");
                        BigDecimal mesp0070 = phaseValueMap.get("mesp0070");
                        // acy above is minute × std_cy / 60, truncated to a whole number. For
                        // example, 50 minutes at std_cy 130 gives 6500 / 60 = 108.33, so acy is
                        // 108. addExcRow carries every input that initalExcRow and
                        // addBsExcTmpBy0032 read.
                        DataRow addExcRow = DataRowImpl.create();
                        addExcRow.setObject("adsMo", adsMo);
                        addExcRow.setObject("adsBoard", adsBoardRow);
                        addExcRow.setObject("adsPart",adsPartDataRow);
                        addExcRow.setObject("isSrcMo", "n");
                        addExcRow.setObject("phaseValueMap",phaseValueMap);
                        addExcRow.setObject("acy",acy);
                        addExcRow.setObject("aDate",aDate);
                        // The four tests form an else chain split by the signs of the two factors.
                        // A factor combination that matches none of them, such as a negative
                        // value, raises nothing for the slot.
                        if(adsBoardRow!=null){
                            // With both factors at zero, any shortfall counts. For example, with
                            // acy 108, a t_qty of 100 raises the exception, while 108 does not.
                            boolean isTrue =NumberUtils.equal(mesp0069,mesp0070) && NumberUtils.equal(mesp0069,BigDecimal.ZERO) && NumberUtils.less(adsBoardRow.getNumeric("t_qty"),acy) && !isTmp;
                            //产量未达到产出
                            if(isTrue){
                                try{
                                    DataRow excRow = initalExcRow(addExcRow);
                                    // The handle row is written before the stop message is sent. A
                                    // failure in either step is logged and added to result, and
                                    // the remaining slots and orders are still processed.
                                    smtExceCommonDbService.addExceHandle(excRow);
                                    addExcSendStopIot(excRow);
                                } catch (Exception ex){
                                    logger.error(ex.getMessage(), ex);
                                    addException(result, ex);
                                }
                                // 添加临时数据表记录
                                smtExceCommonDbService.addBsExcTmpBy0032(addExcRow,getExceCode());
                            }else{//系数1大于0 且 系数2等于0时，产量小于 标准产出*(1-系数1) 时添加异常
                                // Only a lower bound applies here. For example, with acy 75 and
                                // mesp0069 0.1 the bound is 67.5, so a t_qty of 60 is raised and
                                // 70 is not.
                                isTrue =  NumberUtils.greater(mesp0069,BigDecimal.ZERO) && NumberUtils.equal(mesp0070,BigDecimal.ZERO) &&
                                        NumberUtils.less(adsBoardRow.getNumeric("t_qty"), NumberUtils.multiply(acy, NumberUtils.subtract(BigDecimal.ONE, mesp0069))) && !isTmp;
                                if(isTrue){
                                    try{
                                        DataRow excRow = initalExcRow(addExcRow);
                                        smtExceCommonDbService.addExceHandle(excRow);
                                        addExcSendStopIot(excRow);
                                    } catch (Exception ex){
                                        logger.error(ex.getMessage(), ex);
                                        addException(result, ex);
                                    }
                                    // 添加临时数据表记录
                                    smtExceCommonDbService.addBsExcTmpBy0032(addExcRow,getExceCode());
                                }else{
                                    //系数1等于0 且 系数2大于0时，产量大于 标准产出*(1+系数2) 时添加异常
                                    isTrue =  NumberUtils.equal(mesp0069,BigDecimal.ZERO) && NumberUtils.greater(mesp0070,BigDecimal.ZERO) && NumberUtils.greater(adsBoardRow.getNumeric("t_qty"), NumberUtils.multiply(acy,NumberUtils.add(BigDecimal.ONE, mesp0070))) && !isTmp;
                                    // Only an upper bound applies here. For example, with acy 75
                                    // and mesp0070 0.2 the bound is 90, so a t_qty of 95 is raised
                                    // and 90 is not.
                                    if(isTrue){
                                        try{
                                            DataRow excRow = initalExcRow(addExcRow);
                                            smtExceCommonDbService.addExceHandle(excRow);
                                            addExcSendStopIot(excRow);
                                        } catch (Exception ex){
                                            logger.error(ex.getMessage(), ex);
                                            addException(result, ex);
                                        }
                                        // 添加临时数据表记录
                                        smtExceCommonDbService.addBsExcTmpBy0032(addExcRow,getExceCode());
                                    }else{
                                        //系数1 大于0 && 系数2大于0,(产出<标准产出*(1-系数1) || 产出大于 标准产出*(1+系数2))
                                        isTrue = NumberUtils.greater(mesp0069,BigDecimal.ZERO) && NumberUtils.greater(mesp0070,BigDecimal.ZERO) &&
                                                (NumberUtils.less(adsBoardRow.getNumeric("t_qty"),NumberUtils.multiply(acy, NumberUtils.subtract(BigDecimal.ONE, mesp0069)))
                                                        || NumberUtils.greater(adsBoardRow.getNumeric("t_qty"), NumberUtils.multiply(acy, NumberUtils.add(BigDecimal.ONE, mesp0070))))  && !isTmp;
                                        // Both bounds apply, and a t_qty exactly on a bound is not
                                        // raised. For example, with acy 75 and both factors at
                                        // 0.1, values from 67.5 to 82.5 pass.
                                        if(isTrue){
                                            try{
                                                DataRow excRow = initalExcRow(addExcRow);
                                                smtExceCommonDbService.addExceHandle(excRow);
                                                addExcSendStopIot(excRow);
                                            } catch (Exception ex){
                                                logger.error(ex.getMessage(), ex);
                                                addException(result, ex);
                                            }
                                            // 添加临时数据表记录
                                            smtExceCommonDbService.addBsExcTmpBy0032(addExcRow,getExceCode());
                                        }
                                    }
                                }
                            }
                        }else{// 如果看版数据不存在 , 异常 配置
                            // A working slot with no board row at all is raised unless bs_exce_tmp
                            // already holds it. isSrcMo "y" makes initalExcRow use the message
                            // that has no quantity.
                            if (!tmpDate1Map.containsKey(aDate)) {
                                addExcRow.setObject("isSrcMo", "y");
                                try{
                                    DataRow excRow = initalExcRow(addExcRow);
                                    smtExceCommonDbService.addExceHandle(excRow);
                                    addExcSendStopIot(excRow);
                                } catch (Exception ex){
                                    logger.error(ex.getMessage(), ex);
                                    addException(result, ex);
                                }
                                // 添加临时数据表记录
                                smtExceCommonDbService.addBsExcTmpBy0032(addExcRow,getExceCode());
                            }

                        }
                     }
                });
            }
        }
        // result holds only the exceptions collected from failed slot handling.
        return result;
    }

    /**
     * Reads this check's tmp records for one organisation and one order (doc_code holds mo_code)
     * whose tmp_date1 is at or after the given time. The caller passes an hour-start string in
     * 'yyyy-mm-dd hh24:mi:ss' form.
     */
    public DataTable getAdsTmp(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_code", param.getObject("mo_code"));
        queryData.setObject("date1", param.getObject("date"));
        queryData.setObject("aexce_code", getExceCode());
        String  sql=" select tmp_date1,tmp_date2 \n"+
                " from bs_exce_tmp where org_code=:org_code and doc_code=:mo_code\n"+
                " and exce_code=:aexce_code and tmp_date1>= to_date(:date1,'yyyy-mm-dd hh24:mi:ss') \n";
        return masterDaoHelper.select(sql, queryData);
    }

    @Override
    protected String getExceCode() {
        // The same code scopes the organisation lookup, the tmp records and the handle rows, so it
        // ties all of them to this check.
        return "exce_032";
    }

    /**
     * Turns the bundle built in excute into a handle row. It reads adsMo, adsBoard, adsPart,
     * isSrcMo, phaseValueMap and acy from it.
     */
    protected DataRow initalExcRow(final DataRow adsExceRow) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataRow adsPartRow = adsExceRow.getObject("adsPart", DataRow.class);
        Map<String, BigDecimal> phaseValueMap = adsExceRow.getObject("phaseValueMap", Map.class);
        DataRow adsMoData = adsExceRow.getObject("adsMo",DataRow.class);
        DataRow addData = DataRowImpl.create();
        // Each call draws a new sequence value as the row's id.
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code", adsMoData.getString("org_code"));
        addData.setObject("doc_code", adsMoData.getString("mo_code"));
        // A missing pl_code is stored as an empty string.
        addData.setObject("pl_code", DataRowUtils.getStringOrDef(adsMoData, "pl_code", ""));
        addData.setObject("exce_code", getExceCode());
        // New handle rows always start with status 0 and source 0.
        addData.setObject("exce_hand_stat", 0);
        addData.setInt("exce_src", 0);
        String msg = "";
        DataRow adsBoardData = adsExceRow.getObject("adsBoard",DataRow.class);
        String bDateStr = sdf.format(adsPartRow.getDate("bof_date"));
        String eDateStr = sdf.format(adsPartRow.getDate("eof_date"));
        BigDecimal minute = adsPartRow.getNumeric("minute");
        BigDecimal acy = adsExceRow.getNumeric("acy");
        // "n" is set only on the branch where a board row exists, so adsBoardData is present
        // inside this block.
        if("n".equals(adsExceRow.getString("isSrcMo"))){
            BigDecimal tQty =adsBoardData.getNumeric("t_qty");
            BigDecimal mesp0069 = phaseValueMap.get("mesp0069");
            BigDecimal mesp0070 = phaseValueMap.get("mesp0070");
            // The bounds repeat the tests in excute. For example, acy 75 with factors 0.1 and 0.2
            // gives lower 67.5 and upper 90.
            BigDecimal lower = NumberUtils.multiply(acy, NumberUtils.subtract(BigDecimal.ONE, mesp0069));
            BigDecimal upper = NumberUtils.multiply(acy, NumberUtils.add(BigDecimal.ONE, mesp0070));
            // The four ifs are not chained, but their conditions exclude each other, so at most
            // one message is chosen. If none matches, msg stays an empty string.
            if(NumberUtils.equal(mesp0069,mesp0070) && NumberUtils.equal(mesp0069,BigDecimal.ZERO)){
                msg = messageHelper.getAsFormat("smt.msg.0114",new Object[]{bDateStr,eDateStr,minute,acy,tQty});
            }if(NumberUtils.greater(mesp0069,BigDecimal.ZERO)  && NumberUtils.equal(mesp0070,BigDecimal.ZERO)){
                msg = messageHelper.getAsFormat("smt.msg.0115",new Object[]{bDateStr,eDateStr,minute,acy,tQty,lower});
            }if(NumberUtils.equal(mesp0069,BigDecimal.ZERO) && NumberUtils.greater(mesp0070,BigDecimal.ZERO)){
                msg = messageHelper.getAsFormat("smt.msg.0116",new Object[]{bDateStr,eDateStr,minute,acy,tQty,upper});
            }if(NumberUtils.greater(mesp0069,BigDecimal.ZERO) && NumberUtils.greater(mesp0070,BigDecimal.ZERO)){
                msg = messageHelper.getAsFormat("smt.msg.0117",new Object[]{bDateStr,eDateStr,minute,acy,tQty,lower,upper});
            }
        }else{
            // Without a board row there is no t_qty to report, so this message takes only the slot
            // times, the minutes and acy.
            msg = messageHelper.getAsFormat("smt.msg.0118",new Object[]{bDateStr,eDateStr,minute,acy});
        }
        addData.setObject("exce_info", msg);
        return addData;
    }

    /**
     * Fills phaseMap with both factors for each org&phase pair found in the orders. The stored
     * percentages are divided by 100, so a setting of 10 becomes 0.10.
     */
    private void phaseInit(final DataTable adsMoTable,  Map<String, Map<String, BigDecimal>> phaseMap) {
        adsMoTable.forEach((adsMo) -> {
            String orgCode = adsMo.getString("org_code");
            String phaseCode = adsMo.getString("phase_code");
            StringBuilder sb = new StringBuilder(orgCode).append("&").append(phaseCode);
            String key = sb.toString();
            // A pair already cached is not read again, so each pair is looked up once per run,
            // even across organisations.
            if (phaseMap.containsKey(key)) {
                return;
            }
            Map<String, BigDecimal> phaseValueMap = new HashMap<>(16);
            BigDecimal sp0069 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0069", true);
            BigDecimal sp0070 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0070", true);
            phaseValueMap.put("mesp0069", NumberUtils.divide(sp0069, new BigDecimal(100)));
            phaseValueMap.put("mesp0070", NumberUtils.divide(sp0070, new BigDecimal(100)));
            phaseMap.put(key, phaseValueMap);
        });
    }

    /**
     * Sums t_qty per hour for one order on one line, counting only rows with is_tqty_flag 'y',
     * from the hour of the given time onward. "2019-12-02 08:30" is cut at the last colon to
     * "2019-12-02 08".
     */
    private  DataTable getAdsBoard(final DataRow param){
        DataRow queryData=DataRowImpl.create();
        String  dateStr=param.getString("date");
        queryData.setObject("org_code",param.getObject("org_code"));
        queryData.setObject("mo_code",param.getObject("mo_code"));
        queryData.setObject("pl_code",param.getObject("pl_code"));
        //设置查询开始时间
        queryData.setObject("date1",dateStr.substring(0,dateStr.lastIndexOf(":")));
        //统计标志
        queryData.setObject("is_tqty_flag","y");
        String adsBoardSql=" select to_char(board_date,'yyyy-mm-dd hh24') bdate, sum(t_qty) t_qty\n"+
                " from smt_wp_board  where org_code=:org_code and mo_code=:mo_code and pl_code =:pl_code\n"+
                " and board_date >= to_date(:date1,'yyyy-mm-dd hh24')  and is_tqty_flag=:is_tqty_flag\n"+
                " group by to_char(board_date,'yyyy-mm-dd hh24')\n";
        return masterDaoHelper.select(adsBoardSql,queryData);
    }

    /**
     * Selects unlocked orders in status 2 or 3 whose phase is of type 2, whose std_cy is above
     * zero and whose progress row has no tf_date. tb_date falls back to created_date when it is
     * null. At most 100 orders, ordered by mo_code, are returned for each organisation per run.
     */
    private DataTable getAdsMo(final DataRow param){
        DataRow queryData=DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        queryData.setObject("org_code",param.getObject("org_code"));
        queryData.setObject("is_tf_lock","n");
        queryData.setObject("mo_stats",moStatList);
        queryData.setObject("phase_type",2);
        String adsMoSql=" select a.org_code,a.mo_code,a.phase_code,b.pl_code,case\n"+
                " when d.tb_date is null then d.created_date else d.tb_date end tb_date,d.std_cy "+
                " from bs_mo a \n"+
                "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"+
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"+
                "  inner join bs_mo_prog d on a.org_code=d.org_code and a.mo_code=d.mo_code and d.tf_date is null \n"+
                " where a.org_code=:org_code and a.is_tf_lock=:is_tf_lock\n"+
                "  and a.mo_stat in(:mo_stats)  and c.phase_type=:phase_type and d.std_cy > 0 order by a.mo_code";
        return masterDaoHelper.selectTop(adsMoSql,queryData,100);
    }

    /**
     * Moves time by the given minutes, converted to whole seconds by intValue. For example, -3
     * becomes -180 seconds, and a fraction of a second is dropped.
     */
    private Date getBefoDateTime(Date time,BigDecimal minute){
        minute = NumberUtils.multiply(minute, new BigDecimal(60));
        Calendar instance = Calendar.getInstance();
        instance.setTime(time);
        instance.add(Calendar.SECOND,minute.intValue());
        time=instance.getTime();
        return time;
    }
}
