/*
 * Finds orders whose materials are due but still not fully loaded, and keeps open exception
 * records with code exce_002 in step with them. excute walks each org and picks orders from
 * getAdsMo whose tb_date plus a per-phase minute count has passed. For each order it compares the
 * positions still needing material (getAdsLd, narrowed by device-transfer rows) with the open
 * exceptions (getAdsExce), matching them on a key built from wp, dev, sub and pos codes. Missing
 * exceptions are built by initalExcRow, stored and followed by addExcSendStopIot; stale ones are
 * closed and followed by removeExcSendStartIot. Failures on single rows are logged and gathered
 * into the returned row instead of stopping the run.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 未发套料监控excute_002.
 */
public class SmtExc002Service extends BaseExcService {

    /** phase_prm服务. */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /** Bs服务. */
    @Autowired
    private BsService bsService;

    /** 异常公共数据库服务. */
    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;

    /** {@inheritDoc} */
    @Override
    public DataRow excute() {

        // Collects, through addException, every failure caught below; a run with no failures
        // returns it empty.
        DataRow result = DataRowImpl.create();
        // One parameter row is shared by all query helpers and is mutated in place: org_code per
        // org, mo_code per order.
        DataRow commParam = DataRowImpl.create();
        commParam.setString("exce_code", getExceCode());
        // Each returned row supplies the org_code that the loop below sets into commParam.
        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);

        // 1.结构变量
        Map<String, BigDecimal> sp0051Map = new HashMap<String, BigDecimal>(16);

        // 2.具体执行
        aBaseExceOrgTable.forEach(orgData -> {
            commParam.setString("org_code", orgData.getString("org_code"));
            // At most 100 orders per org come back, already limited to unlocked orders of the
            // listed states and types.
            DataTable adsMoTable = getAdsMo(commParam);
            if (adsMoTable.isEmpty()) {
                return;
            }
            List<DataRow> adsMoList = new ArrayList<DataRow>(16);
            for (DataRowImpl adsMoRow : adsMoTable.getRows()) {
                StringBuilder phaseKey = new StringBuilder(
                        adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code"));
                String key = phaseKey.toString();
                // 优化1：从缓存中取
                BigDecimal sp0051 = null;
                if (sp0051Map.containsKey(key.toString())) {
                    sp0051 = sp0051Map.get(key);
                } else {
                    sp0051 = bsPhasePrmService.getNumeric(adsMoRow.getString("org_code"),
                            adsMoRow.getString("phase_code"), "mesp0051", true);
                    sp0051Map.put(key, sp0051);
                }
                // An order is skipped while tb_date plus sp0051 minutes is still at or after
                // server time. Example: tb_date 08:00 and sp0051 30 give 08:30, so the order is
                // skipped at 08:20 and kept at 08:40.
                boolean isRm = getBefoDateTime(adsMoRow.getDate("tb_date"), sp0051)
                        .compareTo(masterDaoHelper.getServerDateTime()) >= 0;
                if (isRm) {
                    continue;
                }
                adsMoList.add(adsMoRow);
            }
            if (adsMoList.isEmpty()) {
                return;
            }


            for (DataRow moRow : adsMoList) {
                // 1.结构变量
                Map<String, Object> keyMap = new HashMap<String, Object>(16);
                // getAdsExce and getAdsLd both read this mo_code together with the current
                // org_code.
                commParam.setObject("mo_code", moRow.getString("mo_code"));
                // 异常表数据
                DataTable adsExceTable = getAdsExce(commParam);
                commParam.setString("org_code", orgData.getString("org_code"));
                // 目标表数据
                DataTable adsLdTable = getAdsLd(commParam);

                // 2.具体执行
                if (adsLdTable.isEmpty()) { // 应加载表中数据没数据，就全部删除
                    // With no positions left to load, every open exception of the order is closed
                    // and then signalled, each one in its own try so that one failure does not
                    // block the rest.
                    if (adsExceTable.isNotEmpty()) {
                        adsExceTable.forEach(adsExce -> {
                            try {
                                smtExceCommonDbService.removeExcUpdate(adsExce);
                                removeExcSendStartIot(adsExce);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        });
                    }
                    continue;
                }

                // 2.1定义变量
                List<DataRowImpl> adsLdList = new ArrayList<DataRowImpl>(16);
                // Device-transfer rows for the org; the branch below adds the mo_code and status
                // conditions that depend on mo_stat.
                StringBuilder devSql = new StringBuilder("select distinct dev_code from smt_dev_tf where org_code = :org_code ");
                DataRow devParams = DataRowImpl.create();
                devParams.setObject("org_code", moRow.getString("org_code"));
                devParams.setObject("mo_code", moRow.getString("mo_code"));

                // mo_stat是1时，transf.mo_code_t = lds.mo_code ,and transf.dev_tf_stat = 2
                if (1 == moRow.getInt("mo_stat")) {
                    devSql.append("  and mo_code_t = :mo_code " + " and dev_tf_stat = :dev_tf_stat ");
                    devParams.setObject("dev_tf_stat", 2);
                    DataTable devTable = masterDaoHelper.select(devSql.toString(), devParams);
                    adsLdList = adsLdTable.stream().parallel()
                            .filter(adsLd -> devTable.stream()
                                    .anyMatch((devRow) -> Objects.equals(devRow.getObject("dev_code"), adsLd.getObject("dev_code"))))
                            .collect(Collectors.toList());
                } else if (2 == moRow.getInt("mo_stat") || 3 == moRow.getInt("mo_stat")) { // mo_stat不是1时，transf.mo_code = lds.mo_code ,and transf.dev_tf_stat in（1,2）
                    devSql.append("  and mo_code = :mo_code " + " and dev_tf_stat in (1,2) ");
                    DataTable devTable = masterDaoHelper.select(devSql.toString(), devParams);
                    adsLdList = adsLdTable.stream().parallel()
                            .filter(adsLd -> devTable.stream()
                                    .noneMatch((devRow) -> Objects.equals(adsLd.getObject("dev_code"), devRow.getObject("dev_code"))))
                            .collect(Collectors.toList());
                }

                // This is reached when the device filter removed every load row; the order's open
                // exceptions are then closed the same way as when getAdsLd is empty.
                if (adsLdList.isEmpty()) { // 应加载表中数据没数据，就全部删除
                    if (!adsExceTable.isEmpty()) {
                        adsExceTable.forEach(adsExce -> {
                            try {
                                smtExceCommonDbService.removeExcUpdate(adsExce);
                                removeExcSendStartIot(adsExce);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        });
                    }
                    continue;
                }

                // 2.1定义变量.
                List<DataRowImpl> adsLdPcbList = adsLdList.stream().filter(
                        adsLdRow -> adsLdRow.getInt("mtrl_spcl") == 4)
                        .collect(Collectors.toList());
                List<DataRowImpl> adsLdNotPcbList = adsLdList.stream().filter(
                        adsLdRow -> adsLdRow.getInt("mtrl_spcl") != 4)
                        .collect(Collectors.toList());
                List<DataRowImpl> adsLdPcbExceList = adsExceTable.stream().filter(
                        adsExceRow -> adsExceRow.getInt("mtrl_spcl") == 4)
                        .collect(Collectors.toList());
                List<DataRowImpl> adsLdNotPcbExceList = adsExceTable.stream().filter(
                        adsExceRow -> adsExceRow.getInt("mtrl_spcl") != 4)
                        .collect(Collectors.toList());

                // 2.2生成异常数据的key
                if (adsExceTable.isNotEmpty()) {
                    // The key is wp_code + dev_code + sub_code + pos_code with "-" for each null
                    // and no separator. Example: W1, D2, null and P3 give "W1D2-P3". Load rows get
                    // the same key below so the two sides can be compared.
                    adsExceTable.forEach(adsExce -> {
                        StringBuilder key = new StringBuilder();
                        key.append(adsExce.getObject("wp_code") == null ? "-" : adsExce.getString("wp_code"));
                        key.append(adsExce.getObject("dev_code") == null ? "-" : adsExce.getString("dev_code"));
                        key.append(adsExce.getObject("sub_code") == null ? "-" : adsExce.getString("sub_code"));
                        key.append(adsExce.getObject("pos_code") == null ? "-" : adsExce.getString("pos_code"));
                        adsExce.setString("key", key.toString());
                    });
                }
                // 2.4 非PCB删除多余的,添加不足的 key:工单，机台，固定位置，位置
                if (!adsLdNotPcbList.isEmpty() || !adsLdNotPcbExceList.isEmpty()) {
                    // With no non-PCB load rows, every non-PCB exception is closed; otherwise both
                    // lists are compared by key.
                    if (adsLdNotPcbList.isEmpty()) {
                        adsLdNotPcbExceList.forEach(removeExce -> {
                            try {
                                smtExceCommonDbService.removeExcUpdate(removeExce);
                                removeExcSendStartIot(removeExce);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        });
                    } else {
                        adsLdNotPcbList.forEach(adsNotPcb -> {
                            StringBuilder key = new StringBuilder();
                            key.append(adsNotPcb.getObject("wp_code") == null ? "-" : adsNotPcb.getString("wp_code"));
                            key.append(adsNotPcb.getObject("dev_code") == null ? "-" : adsNotPcb.getString("dev_code"));
                            key.append(adsNotPcb.getObject("sub_code") == null ? "-" : adsNotPcb.getString("sub_code"));
                            key.append(adsNotPcb.getObject("pos_code") == null ? "-" : adsNotPcb.getString("pos_code"));
                            adsNotPcb.setString("key", key.toString());
                        });

                        // Load rows without an exception of equal key need a new exception.
                        // Exceptions without a load row of equal key are stale. Example: load keys
                        // {A, B} and exception keys {B, C} raise A and close C.
                        List<DataRowImpl> addExceList = adsLdNotPcbList.stream().parallel()
                                .filter(adsNotPcbLd -> adsLdNotPcbExceList.stream()
                                        .noneMatch((adsExce) -> Objects.equals(adsNotPcbLd.getObject("key"), adsExce.getObject("key"))))
                                .collect(Collectors.toList());

                        List<DataRowImpl> removeExceList = adsLdNotPcbExceList.stream().parallel()
                                .filter(adsExce -> adsLdNotPcbList.stream()
                                        .noneMatch((adsNotPcbLd) -> Objects.equals(adsExce.getObject("key"), adsNotPcbLd.getObject("key"))))
                                .collect(Collectors.toList());

                        if (!addExceList.isEmpty()) {
                            addExceList.forEach(addExce -> {
                                try {
                                    DataRow moParams = DataRowImpl.create();
                                    BsUtils.setColumnCodeAndValueFromRow(moParams, addExce,
                                            new String[] {"org_code", "mo_code"});
                                    // 从工单中获取计划
                                    addExce.setString("pl_code", DataRowUtils.getStringOrDef(moRow, "pl_code", ""));
                                    DataRow excRow = initalExcRow(addExce);
                                    // The record is stored before addExcSendStopIot is called, so
                                    // a failed insert skips the signal for that row.
                                    smtExceCommonDbService.addExceHandle(excRow);
                                    addExcSendStopIot(excRow);
                                } catch (Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                    addException(result, ex);
                                }
                            });
                        }
                        if (!removeExceList.isEmpty()) {
                            removeExceList.forEach(removeExce -> {
                                try {
                                    // Closing uses removeExcUpdate and then removeExcSendStartIot,
                                    // the reverse of the add path.
                                    smtExceCommonDbService.removeExcUpdate(removeExce);
                                    removeExcSendStartIot(removeExce);
                                } catch (Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                    addException(result, ex);
                                }
                            });
                        }
                    }
                }

                // 2.5.PCB补料，需要额外判断是否可用  mtrl_spcl:4
                if (adsLdPcbList.isEmpty() && adsLdPcbExceList.isEmpty()) {
                    continue;
                }
                // With no PCB load rows left, every open PCB exception is closed; no usable-tag
                // check is needed for that.
                if (adsLdPcbList.isEmpty()) {
                    adsLdPcbExceList.forEach(removeExce -> {
                        try {
                            smtExceCommonDbService.removeExcUpdate(removeExce);
                            removeExcSendStartIot(removeExce);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            addException(result, ex);
                        }
                    });
                    continue;
                }
                // PCB exceptions are never closed while PCB load rows remain. A new one is raised
                // only when bsGetPcbCanUseTag returns pcb_tag 1 for the order and none was open at
                // the start. That list is not refreshed inside this loop, so each qualifying PCB
                // row raises its own exception.
                adsLdPcbList.forEach(pcbRow -> {
                    if (4 == pcbRow.getInt("mtrl_spcl")) {
                        DataRow pcbParams = DataRowImpl.create();
                        pcbParams.setObject("aorg_code", pcbRow.getObject("org_code"));
                        pcbParams.setObject("amo_code", pcbRow.getObject("mo_code"));
                        DataRow resultRow = bsService.bsGetPcbCanUseTag(pcbParams);
                        int pcbTag = resultRow.getInt("pcb_tag");
                        if (pcbTag == 1 && adsLdPcbExceList.isEmpty()) {
                            try {
                                pcbRow.setString("pl_code", DataRowUtils.getStringOrDef(moRow, "pl_code", ""));
                                // 添加抛异常
                                DataRow excRow = initalExcRow(pcbRow);
                                smtExceCommonDbService.addExceHandle(excRow);
                                addExcSendStopIot(excRow);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        }
                    }
                });
            }
        });

        // The row holds only what addException recorded; the database changes and signals were
        // made along the way.
        return result;
    }

    /** 
     * {@inheritDoc} 
     * @see com.renvevex.ims.common.service.BaseExcService#getExceCode() 
     */
    @Override
    protected String getExceCode() {
        // This value selects the org table, filters the open exceptions in getAdsExce and is
        // written into each new exception row.
        return "exce_002";
    }

    /**
     * 初始化一条异常数据.
     * 
     * @param adsLdDataRow
     *            加载数据
     * @return 一条异常数据
     */
    protected DataRow initalExcRow(final DataRow adsLdDataRow) {
        // Builds the row that addExceHandle stores. exce_hand_stat 0 matches the open filter in
        // getAdsExce, so the new row is seen as existing on the next run. The row takes its id
        // from the exce_hand_inc sequence, doc_code from mo_code and mtrl_code from main_code. Its
        // text uses message smt.msg.0104 filled with dev, sub, pos and main codes.
        DataRow result = DataRowImpl.create();
        result.setLong("exce_hand_inc",masterDaoHelper.getSequenceValue("exce_hand_inc"));
        BsUtils.setColumnCodeAndValueFromRow(result, adsLdDataRow,
                new String[] {"org_code", "wp_code", "dev_code", "sub_code", "pos_code", "pl_code"});
        result.setObject("doc_code", adsLdDataRow.getString("mo_code"));
        result.setObject("exce_code", getExceCode());
        result.setObject("mtrl_code", adsLdDataRow.getString("main_code"));
        String info = messageHelper.getAsFormat("smt.msg.0104", new Object[] {adsLdDataRow.getString("dev_code"),
                adsLdDataRow.getString("sub_code"), adsLdDataRow.getString("pos_code"),
                adsLdDataRow.getString("main_code")});
        result.setObject("exce_info", info);
        result.setObject("exce_hand_stat", 0);
        result.setInt("exce_src", 0);
        return result;
    }

    /**
     * 获取应加载数据表.
     * 
     * @param params
     *            参数
     * @return 应加载数据表
     */
    private DataTable getAdsLd(final DataRow params) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("mo_code", params.getObject("mo_code"));
        queryData.setObject("org_code", params.getObject("org_code"));
        // Only load records on or after this point, 60 days before server time as the query's own
        // note says, count as loaded.
        Date beforeDate = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60);
        queryData.setDate("date1",beforeDate);

        // Lists positions of the order that still need material. temp_pos takes main positions
        // whose material has mtrl_spcl 1 or 4. Type 2 positions use sub "-", their main_code as
        // pos key, the group's largest dosage and its smallest pos_code. Location groups flagged
        // 'y' keep only the highest mtrlloc_id. A position is returned when it has no load record,
        // or when its loads are all status 3 and together fall below its allotted quantity. Types
        // 1 and 3 also require is_prod_scan 'y'.
        String sql = "with temp_pos as(" + 
                " select distinct a.mo_code,a.org_code,a.wp_code,a.dev_code," + 
                "case when a.pos_type=2 then N'-' else a.sub_code end sub_code," +
                "a.pos_type,a.main_code,c.mtrl_spcl mtrl_spcl, " +
                "case when a.pos_type=2 then max(a.dosage) over(partition by a.mo_code,a.dev_code,a.main_code) else a.dosage end dosage,\n" + 
                "    case when a.pos_type=2 then min(case when a.pos_type =2 then a.pos_code else null end) over(partition by a.mo_code,a.dev_code,a.main_code) else a.pos_code end pos_code,  \n" + 
                "    case when pos_type=2 then main_code else pos_code end pos_code_,\n" + 
                "    case when a.locgrp_flag='y' then mtrlloc_id else null end  seq, \n" + 
                "    case when a.locgrp_flag='y' then max(case when a.locgrp_flag='y' then mtrlloc_id else null end) \n" + 
                "      over(partition by a.mo_code,a.main_code) else null end max_seq \n" + 
                "  from bs_mo_mtrlloc a  " +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code \n" + 
                "  where a.org_code=:org_code and a.mo_code = :mo_code  and c.mtrl_spcl in (1,4) "+
                " and a.is_main='y'  ),\n" + 
                "temp_posrate as ( select a.*,dosage/sum(dosage) over(partition by mo_code,main_code) pos_rate,\n" + 
                "    row_number() over(partition by mo_code,main_code order by mo_code,main_code) rw,count(1) over(partition by mo_code,main_code) cn  \n" + 
                "  from (select * from temp_pos where case when seq is null then N'-' else seq end = case when max_seq is null then N'-' else max_seq end ) a ),\n" + 
                "temp_posnn as ( select a.org_code,a.mo_code,a.pos_type,a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.main_code,a.mtrl_spcl,a.pos_code_,\n" +
                "    case when a.cn=1 then b.nn_qty when a.rw<>a.cn then floor(a.pos_rate*b.nn_qty)\n" + 
                "    else b.nn_qty+ floor(a.pos_rate*b.nn_qty)-sum(floor(a.pos_rate*b.nn_qty)) over(partition by a.mo_code,a.main_code) end pos_nn_qty,\n" + 
                "    a.seq,a.max_seq  from temp_posrate a  "+
                " inner join ( select mn_code mo_code,main_code,sum(tn_qty) nn_qty  from bs_mn_mtrl "+
                                " where org_code=:org_code and mn_code = :mo_code and tn_qty>0 "+
                                " group by mn_code,main_code ) b on a.mo_code=b.mo_code and a.main_code=b.main_code " +
                " ),\n" + 
                "temp_mp as ( select a.mo_code,case when b.seq=b.max_seq then b.dev_code else a.dev_code end dev_code,"+
                "\n     case when b.seq=b.max_seq then b.sub_code else a.sub_code end sub_code," +
                "\n     case when b.seq=b.max_seq then b.pos_code_ else a.pos_code end pos_code, a.main_code,b.seq,b.max_seq,"+
                "\n     case when b.seq is null then a.ld_stat else min(ld_stat) over(partition by a.main_code,b.max_seq) end ld_stat," +
                "\n     case when b.seq is null then a.used_qty else sum(a.used_qty) over(partition by a.main_code,b.max_seq) end used_qty   \n" + 
                "  from ( select mo_code,dev_code,case when pos_type=2 then N'-' else sub_code end sub_code,\n" + 
                "  case when pos_type=2 then main_code else pos_code end pos_code,main_code,"+
                "   min(case when ld_stat=1 then 1 else 3 end ) ld_stat,sum(used_qty-loss_qty)  used_qty \n" + 
                "    from mes_mo_mtrl_ld    where org_code=:org_code and mo_code = :mo_code and ld_date>=:date1 /*取60天内*/\n" + 
                "    group by mo_code,dev_code,case when pos_type=2 then N'-' else sub_code end, " +
                "   case when pos_type=2 then main_code else pos_code end ,main_code order by mo_code,main_code  ) a  "+
                "\n    left join temp_pos b on a.mo_code=b.mo_code and a.dev_code=b.dev_code and a.sub_code=b.sub_code and a.pos_code=b.pos_code_" +
                " and a.main_code=b.main_code and b.seq is not null  ) "+
                " select a.* from temp_posnn a " +
                " left join ( select * from temp_mp where seq is null or seq=max_seq) b on a.mo_code=b.mo_code and a.dev_code=b.dev_code"+
                " and a.sub_code=b.sub_code  " +
                "  and a.pos_code_=b.pos_code and a.main_code=b.main_code  "+
                "  left join mes_mo_sub_scan c on c.org_code=:org_code and  a.mo_code=c.mo_code and a.dev_code=c.dev_code " +
                "and a.sub_code=c.sub_code  " +
                "  where (b.mo_code is null or ld_stat=3 and a.pos_nn_qty>b.used_qty)"+
                "\n    and 1=case when a.pos_type in (1,3) then case when c.is_prod_scan='y' then 1 else 0 end else 1 end";

        // Each returned row carries org, mo, wp, dev, sub, pos and main codes, mtrl_spcl, pos_type
        // and pos_code_, which excute keys, filters and copies into exception rows.
        return masterDaoHelper.select(sql, queryData);
    }

    /**
     * 获取异常数据表.
     * 
     * @param param
     *            参数
     * @return 异常数据表
     */
    private DataTable getAdsExce(final DataRow param) {
        // Reads only open exceptions (exce_hand_stat 0) of this code whose doc_code is the order.
        // A left join adds mtrl_spcl from bs_mtrl, which excute uses to split PCB and non-PCB
        // rows.
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_code", param.getObject("mo_code"));
        queryData.setObject("exce_code", getExceCode());
        queryData.setObject("exce_hand_stat", 0);

        final String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
                + " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
                + " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date , b.mtrl_spcl \n" + " from "
                + "bs_exce_handle" + " a left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
                + " where a.org_code=:org_code and a.doc_code = :mo_code and a.exce_code=:exce_code and a.exce_hand_stat =:exce_hand_stat";

        return masterDaoHelper.select(adsMoSql, queryData);
    }

    /**
     * 时间计算.
     * 
     * @param time
     *            基准时间
     * @param minute
     *            分钟数
     * @return 加上分钟数后的时间
     */
    private Date getBefoDateTime(Date time, BigDecimal minute) {
        // The minute value is turned into seconds and truncated to an int by intValue. Example:
        // 1.5 minutes gives 90 seconds; 0.51 minutes gives 30.6 seconds, which becomes 30.
        minute = NumberUtils.multiply(minute, new BigDecimal(60));
        Calendar instance = Calendar.getInstance();
        instance.setTime(time);
        instance.add(Calendar.SECOND, minute.intValue());
        time = instance.getTime();
        return time;
    }

    /**
     * 获取工单数据表.
     * 
     * @param params
     *            参数
     * @return 工单数据表.
     */
    private DataTable getAdsMo(final DataRow params) {
        // Two sets of orders are joined by union all. The first has mo_stat 2 or 3, taking tb_date
        // from progress rows that have tb_date but no tf_date. The second has mo_stat 1, not
        // cancelled and not over, taking tb_date from device-transfer rows with status 2 on a
        // scheduled line. Both require phase_type 2, is_tf_lock 'n', and mo_type 0, or mo_type 1
        // or 2 with include_pos 1.
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<Integer>(16);
        moStatList.add(2);
        moStatList.add(3);
        List<Integer> moTypeList = new ArrayList<Integer>(16);
        moTypeList.add(1);
        moTypeList.add(2);
        queryData.setString("org_code", params.getString("org_code"));
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("mo_types", moTypeList);
        queryData.setObject("phase_type", 2);
        queryData.setObject("is_tf_lock", "n");
        // 换型锁定
        // 待下单的并且已接收
        String adsMoSql = "select a.org_code,a.wplan_code,a.mo_code,a.phase_code,a.mo_stat,max(e.pl_code) pl_code,min(e.tb_date) tb_date\n"
                + "from bs_mo a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
                + "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
                + "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code and e.tf_date is null\n"
                + "  and e.tb_date is not null \n"
                + "where a.org_code=:org_code and a.mo_stat in(:mo_stats)  and c.phase_type =:phase_type \n"
                + "  and a.is_tf_lock= :is_tf_lock \n"
                + "  and 1=case when a.mo_type = 0 or a.mo_type in (:mo_types) and a.include_pos=1 then 1 else 0 end\n"
                + "  group by a.org_code,a.wplan_code,a.mo_code,a.phase_code,a.mo_stat\n"
                // 在产并已接收，.但还没有接收上快换
                + "union all \n"
                + "select a.org_code,a.wplan_code,a.mo_code,a.phase_code,a.mo_stat,max(e.pl_code) pl_code,min(f.tb_date) tb_date \n"
                + " from bs_mo a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
                + " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
                + " inner join bs_mo_sched e on a.org_code=e.org_code and a.mo_code=e.mo_code\n"
                + " inner join smt_dev_tf f on a.org_code=f.org_code and a.mo_code=f.mo_code_t and e.pl_code=f.pl_code and f.dev_tf_stat=2\n"
                + " where a.org_code=:org_code and a.mo_stat = 1 and a.is_cancel= 'n' and a.is_over='n' and c.phase_type =:phase_type\n"
                + " and a.is_tf_lock=:is_tf_lock \n"
                + " and 1=case when a.mo_type = 0 or a.mo_type in (:mo_types) and a.include_pos=1 then 1 else 0 end\n"
                + " group by a.org_code,a.wplan_code,a.mo_code,a.phase_code,a.mo_stat\n";

        // selectTop caps the result at 100 rows per org, so orders beyond that are not checked in
        // this run.
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }
}
