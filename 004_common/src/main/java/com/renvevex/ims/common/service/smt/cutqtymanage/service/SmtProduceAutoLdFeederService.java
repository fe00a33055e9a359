/*
 * Handles feeder reports that arrive as IoT messages from SMT devices. For each reported slot it
 * resolves the reel serial number to a spare (material group) code through bs_spare, then reads
 * the bs_mn_lpn binding rows for that spare. Depending on what it finds, it either triggers
 * loading, fill-up or unloading through SmtInvokeCommonService, or writes a warning row through
 * insertFedsPreld. smtAutoLdForFeederByIot sends loading reports to an order-bound path or an
 * order-free path, and smtAutoLdForFeederByIotBaiting handles unload reports. Each path first
 * reads the device's auto-load and binding configuration and may stop there.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产上料服务类
 */
public class SmtProduceAutoLdFeederService extends BaseService {

    /**
     * Receives every per-feeder outcome through insertFedsPreld. Also used for exce_016 exception
     * records (insertBsExceHandle) and for bindings found outside the reported order
     * (checkSubAndAddPreldRowByNoMo).
     */
    @Autowired
    private SmtProduceCutQtyCommonService smtProduceCutQtyCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    @Autowired
    protected BsService bsServie;
    /**
     * Used only to turn an lpn_mp_stat code into its display name inside the smt.msg.0177 warning.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Performs the offline, fill-up and first-feeding actions. Every call is wrapped in try/catch,
     * so a failure becomes warning text through getExceStr and the remaining feeders of the report
     * are still processed.
     */
    @Autowired
    private SmtInvokeCommonService smtInvokeCommonService;


    /**
     * iot上报的feeder自动上料
     *
     * @params aorg_code：组织编码
     * adev_code：设备编码
     * aiot_data：iot上报数据
     */
    public void smtAutoLdForFeederByIot(final DataRow params) {
        // Entry point for loading reports. checkParams is given the three keys every path needs.
        // The order path lists amo_code and aphase_code among its own required keys, so a caller
        // that sets amo_code must also supply aphase_code. An absent or empty amo_code selects the
        // order-free path, which matches feeders against bindings of any order.
        checkHelper.checkParams(params, new String[]{"aiot_data", "aorg_code", "adev_code"}, 3L);
        //如果有工单，上料至这个工单上
        if (params.existsAndNotEmpty("amo_code")) {
            // The order path first tries the order's own binding at the reported station. It falls
            // back to bindings of the same spare elsewhere only when that fails.
            this.autoLdForFeederByIotExistMo(params);
        } else {
            //没有工单，按料组查找对应的模组明细处理
            this.autoLdForFeederByIotNotExistMo(params);
        }
    }

    // iot上报的feeder下料处理
    public void smtAutoLdForFeederByIotBaiting(final DataRow params) {
        // Unload path. Only feeders with operateType 0 are handled here, while both loading paths
        // keep operateType 1, so one report passed to both entry points is split between them.
        // Records written here carry fed_opt_type 0, and the warnings pass the smt.msg.0187 text
        // as a format argument where the loading paths pass smt.msg.0186.
        checkHelper.checkParams(params, new String[]{"aiot_data", "aorg_code", "adev_code"}, 3L);
        // The message id is placed into every warning text so a record can be traced back to the
        // IoT message that caused it.
        BaseMessage iotBaseMessage = params.getObject("aiot_data", BaseMessage.class);
        String iotMsgId = iotBaseMessage.getId();
        // The body is cast without a check. The subType and feeders keys below are read from this
        // map.
        Map<String, Object> smtBodyMapRow = (Map<String, Object>) iotBaseMessage.getBody();
        String aorgCode = params.getString("aorg_code");
        String adevCode = params.getString("adev_code");
        // A report of any other subType ends the call with no record written.
        if (!"feeder-info".equals(CurrencyMapUtils.getString(smtBodyMapRow, "subType"))) {
            return;
        }
        // The feeders value is cast to a list of maps. Each map must carry subId, posLoc, serailNo
        // and operateType for the loop below.
        List<Map<String, Object>> feedersList = (List<Map<String, Object>>) CurrencyMapUtils.getObject(smtBodyMapRow, "feeders");
        // NumberUtils.equal compares the numeric operateType with zero. Entries with any other
        // value drop out before the device lookup.
        feedersList = feedersList.stream().filter(feederMap ->
                NumberUtils.equal(CurrencyMapUtils.getNumeric(feederMap, "operateType"), BigDecimal.ZERO)

               ).collect(Collectors.toList());
        // With nothing to unload, the device is not queried and no record is written.
        if (feedersList.isEmpty()) {
            return;
        }

        //根据设备编码和规格 查询出设备配置
        String devJointSql = " select bs_dev_joint.auto_ld_type,bs_dev_joint.prc_feed_check, bs_dev_md_smt.is_need_bind," +
                "bs_dev_md_smt.fed_bind_type,bs_dev.dmd_code  from bs_dev  left join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code" +
                " and bs_dev.dmd_code = bs_dev_md.dmd_code left join bs_dev_md_smt on bs_dev_md_smt.org_code = bs_dev_md.org_code" +
                " and bs_dev_md_smt.dmd_code = bs_dev_md.dmd_code  left join bs_dev_joint on bs_dev.org_code = bs_dev_joint.org_code and bs_dev.dev_code = bs_dev_joint.dev_code" +
                " where bs_dev.org_code=:org_code and bs_dev.dev_code =:dev_code and bs_dev_md.dmd_type=:dmd_type"
                ;
        // Reads the device's configuration: auto_ld_type and prc_feed_check from bs_dev_joint, and
        // is_need_bind and fed_bind_type from the SMT model row, restricted to model type 2. These
        // are left joins, so those columns come back null when the joint or SMT model row is
        // missing. The where filter on bs_dev_md.dmd_type still requires a model row.
        DataRow devJointParam = DataRowImpl.create();
        devJointParam.setObject("org_code", aorgCode);
        devJointParam.setObject("dev_code", adevCode);
        devJointParam.setObject("dmd_type", 2);
        // selectTop keeps only the first matching row. A device without a type-2 model row ends
        // the report silently, with no warning record.
        DataTable devJointTable = masterDaoHelper.selectTop(devJointSql, devJointParam, 1);
        if (devJointTable.isEmpty()) {
            return;
        }
        DataRow devJoinRow = devJointTable.get(0);
        // auto_ld_type drives the flow: 0 stops everything, 1 allows per-feeder handling, and any
        // other value only lets the binding warning below be written.
        Integer autiLdType = devJoinRow.getInt("auto_ld_type");
        //0的情况下，无论配置是什么，直接不执行
        String aisNeedBind = devJoinRow.getString("is_need_bind");
        Integer afedBindType = devJoinRow.getInt("fed_bind_type");
        // This check runs before the binding checks, so a device set to 0 gets no binding warning
        // even when its model is not configured for binding.
        if (0 == autiLdType) {
            return;
        }
        //设备规格未配置绑定时预警
        String txt = "";
        // The binding checks are ordered. is_need_bind 'n' gives smt.msg.0171. Only otherwise is
        // fed_bind_type 0 checked, giving smt.msg.0172. Both texts quote the device model code.
        if ("n".equals(aisNeedBind)) {
            txt = messageHelper.getAsFormat("smt.msg.0171", adevCode, messageHelper.get("smt.msg.0187"), iotMsgId, devJoinRow.getString("dmd_code"));
        } else if (0 == afedBindType) {
            txt = messageHelper.getAsFormat("smt.msg.0172", adevCode, messageHelper.get("smt.msg.0187"), iotMsgId, devJoinRow.getString("dmd_code"));
        }
        // A binding warning is written once per report and ends the call, so no feeder entry is
        // examined.
        if (StringUtils.isNotBlank(txt)) {

            DataRow addFedsPreldRow = DataRowImpl.create();
            addFedsPreldRow.setObject("remark", txt);
            addFedsPreldRow.setObject("dev_code", adevCode);
            addFedsPreldRow.setObject("fed_opt_type", BigDecimal.ZERO);
            addFedsPreldRow.setObject("org_code", aorgCode);

            // The warning is attached to the first unload feeder, which supplies the slot data. No
            // order, LPN or status fields are set on this record.
            smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, feedersList.get(0));
            return;
        }

        // Reaching this line means is_need_bind is not 'n' and fed_bind_type is not 0. Only type 1
        // continues.
        if (1 != autiLdType) {
            //只用管自动，可以流程上料
            return;
        }

        // Caches serial number to spare_code for this report only, so a serial seen on several
        // slots costs one bs_spare query. Only successful single-row lookups are stored. A serial
        // that failed is queried and warned again on every slot that carries it.
        Map<String, String> asnMap = new HashMap<>(16);
        for (Map<String, Object> dsFeederMap : feedersList) {
            // get(...).toString() needs all three keys present in the feeder map. An entry missing
            // one throws here, and the feeders after it in the list are not processed.
            String asubCode = dsFeederMap.get("subId").toString();
            String aposCode = dsFeederMap.get("posLoc").toString();
            //料编
            String asn = dsFeederMap.get("serailNo").toString();
            //预警内容
            String txtMsg = "";
            //上料参数
            String alpnId = "";
            String alpn = "";
            String aplCode = "";
            String afeederCode = "";
            BigDecimal amninc = BigDecimal.ZERO;
            String amoCode = "";
            // Status 3 is the default carried by warning records. The unload flow raises it to 4
            // after a successful offline call, or to 5 when earlier pending warnings were cleared.
            Integer afedSlStat = 3;
            // A blank serial cannot be matched to a spare, so only smt.msg.0173 is recorded, with
            // empty order, LPN and feeder fields.
            if (StringUtils.isBlank(asn)) {
                txtMsg = messageHelper.getAsFormat("smt.msg.0173", adevCode, messageHelper.get("smt.msg.0187"), iotMsgId, asubCode, aposCode);
                //字段映射
                DataRow addFedsPreldRow = DataRowImpl.create();
                addFedsPreldRow.setObject("remark", txtMsg);
                addFedsPreldRow.setObject("dev_code", adevCode);
                addFedsPreldRow.setObject("mo_code", amoCode);
                addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                addFedsPreldRow.setObject("fed_opt_type", BigDecimal.ZERO);
                addFedsPreldRow.setObject("mn_inc", amninc);
                addFedsPreldRow.setObject("lpn_id", alpnId);
                addFedsPreldRow.setObject("lpn", alpn);
                addFedsPreldRow.setObject("feeder_code", afeederCode);
                addFedsPreldRow.setObject("pl_code", aplCode);
                addFedsPreldRow.setObject("org_code", aorgCode);

                // Written with the reported feeder map as the second argument; continue moves on
                // to the next feeder.
                smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                continue;
            } else {
                //料编未查询过，查一遍
                if (!asnMap.containsKey(asn)) {
                    // mf_dev_sn holds the reported serial. Exactly one bs_spare row is expected
                    // within the organisation.
                    String spareSql = "select spare_code from bs_spare where mf_dev_sn = :asn and org_code=:org_code";
                    DataRow spareParams = DataRowImpl.create();
                    spareParams.setObject("asn", asn);
                    spareParams.setObject("org_code", aorgCode);
                    // Zero rows give smt.msg.0180 and several rows give smt.msg.0181. In both
                    // cases nothing is cached, so a later slot with the same serial repeats this
                    // query.
                    DataTable spareTable = masterDaoHelper.select(spareSql, spareParams);
                    if (spareTable.isEmpty()) {
                        //料号明细均不存在
                        txtMsg = messageHelper.getAsFormat("smt.msg.0180", adevCode, messageHelper.get("smt.msg.0187"), iotMsgId, asubCode, aposCode, asn);
                    } else if (spareTable.size() > 1) {
                        //料号对应多条明细
                        txtMsg = messageHelper.getAsFormat("smt.msg.0181", adevCode, messageHelper.get("smt.msg.0187"), iotMsgId, asubCode, aposCode, asn);
                    } else {
                        //记录料号对应的料组
                        asnMap.put(asn, spareTable.get(0).getString("spare_code"));
                    }
                    // A non-blank txtMsg here means the lookup failed. The record carries no
                    // feeder code because none was resolved.
                    if (StringUtils.isNotBlank(txtMsg)) {
                        //字段映射
                        DataRow addFedsPreldRow = DataRowImpl.create();
                        addFedsPreldRow.setObject("remark", txtMsg);
                        addFedsPreldRow.setObject("dev_code", adevCode);
                        addFedsPreldRow.setObject("mo_code", amoCode);
                        addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                        addFedsPreldRow.setObject("fed_opt_type", BigDecimal.ZERO);
                        addFedsPreldRow.setObject("mn_inc", amninc);
                        addFedsPreldRow.setObject("lpn_id", alpnId);
                        addFedsPreldRow.setObject("lpn", alpn);
                        addFedsPreldRow.setObject("feeder_code", afeederCode);
                        addFedsPreldRow.setObject("pl_code", aplCode);
                        addFedsPreldRow.setObject("org_code", aorgCode);

                        smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                        continue;
                    }
                }
                // Set both for a serial cached by an earlier slot and for a fresh single-row
                // match. afeederCode then holds the spare_code used to search bindings.
                afeederCode = asnMap.get(asn);
            }

            if (afeederCode.equals(asnMap.get(asn))) {
                //料组中存在此料号
                String dsMnLpnSql = " select a.org_code,b.mo_code,a.feeder_code,a.lpn_mp_stat,a.dev_code, a.sub_code,a.pos_code ,b.mo_stat,a.pl_code,a.mn_inc,a.lpn_id,a.lpn\n" +
                        " from bs_mn_lpn a inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n" +
                        "  left join bs_dev c on a.org_code=c.org_code and a.dev_code=c.dev_code\n" +
                        " where a.org_code=:aorg_code\n" +
                        "  and a.feeder_code=:afeeder_code " +
                        " and a.is_bind=:is_bind " +
                        "  and a.lpn_mp_stat in (:lpn_mp_stats) " +
                        " and a.mn_out_date between :date1 and :date2" +
                        "   order by a.lpn_mp_stat desc";
                // Searches bound rows (is_bind 'y') of this spare in lpn_mp_stat 1 or 2, in any
                // order, whose mn_out_date lies between beforeOfDay(server time, 60) and the
                // server time. The descending sort puts any stat 2 row first, ahead of stat 1
                // rows.
                DataRow dsMnLpnParam = DataRowImpl.create();
                dsMnLpnParam.setObject("aorg_code", aorgCode);
                dsMnLpnParam.setObject("afeeder_code", afeederCode);
                dsMnLpnParam.setObject("is_bind", "y");
                List<Integer> lpnMpStats = new ArrayList<>(16);
                lpnMpStats.add(1);
                lpnMpStats.add(2);
                dsMnLpnParam.setObject("lpn_mp_stats", lpnMpStats);
                // The server time is read separately for each bound, so the window is taken from
                // two reads of the database clock.
                dsMnLpnParam.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
                dsMnLpnParam.setDate("date2", masterDaoHelper.getServerDateTime());
                DataTable dsMnLpnTable = masterDaoHelper.select(dsMnLpnSql, dsMnLpnParam);
                // No bound row means the spare has no active binding in the window. smt.msg.0174
                // names the resolved spare code.
                if (dsMnLpnTable.isEmpty()) {
                    //料组在上料方案中不存在
                    txtMsg = messageHelper.getAsFormat("smt.msg.0174", adevCode, messageHelper.get("smt.msg.0187"), iotMsgId, asubCode, aposCode, afeederCode);
                    DataRow addFedsPreldRow = DataRowImpl.create();
                    addFedsPreldRow.setObject("remark", txtMsg);
                    addFedsPreldRow.setObject("dev_code", adevCode);
                    addFedsPreldRow.setObject("mo_code", amoCode);
                    addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                    addFedsPreldRow.setObject("fed_opt_type", BigDecimal.ZERO);
                    addFedsPreldRow.setObject("mn_inc", amninc);
                    addFedsPreldRow.setObject("lpn_id", alpnId);
                    addFedsPreldRow.setObject("lpn", alpn);

                    addFedsPreldRow.setObject("feeder_code", afeederCode);
                    addFedsPreldRow.setObject("pl_code", aplCode);
                    addFedsPreldRow.setObject("org_code", aorgCode);

                    smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                    continue;
                }

                // Only the first row decides the action. Because of the descending sort, a first
                // row in stat 1 means no stat 2 binding matched.
                DataRow dsMnRow = dsMnLpnTable.get(0);
                // Stat 2 is the state that is taken offline here. Stat 1 only clears pending
                // warnings in the else branch.
                if (dsMnRow.getInt("lpn_mp_stat") == 2) {
                    //看是否为本站位上料
                    boolean isOk = adevCode.equals(dsMnRow.getString("dev_code")) && asubCode.equals(dsMnRow.getString("sub_code")) && aposCode.equals(dsMnRow.getString("pos_code"));
                    if (isOk) {
                        //下料走流程
                        boolean isOffLine = false;
                        String erMsg = "";
                        // invokeLpnOffline receives the whole binding row, including its org,
                        // order, device, sub, position and LPN columns from the select above.
                        try {
                            smtInvokeCommonService.invokeLpnOffline(dsMnRow);
                            isOffLine = true;
                        } catch (Exception e) {
                            // getExceStr adds a located stack frame to the exception message so
                            // that the smt.msg.0188 text shows where the offline call failed.
                            erMsg = getExceStr(e);
                        }
                        // On success the status is 4 and txtMsg stays empty, so the record written
                        // below has a blank remark.
                        if (isOffLine) {
                            afedSlStat = 4;
                        } else {
                            txtMsg = messageHelper.getAsFormat("smt.msg.0188", adevCode, iotMsgId, asubCode, aposCode, afeederCode, erMsg);
                        }

                    } else {
                        //当前料已被其他站位占用
                        txtMsg = messageHelper.getAsFormat("smt.msg.0185", adevCode, iotMsgId, asubCode, aposCode, afeederCode, dsMnRow.getString("dev_code"), dsMnRow.getString("sub_code"), dsMnRow.getString("pos_code"));
                    }
                } else {
                    //将该站位状态为1的预警更新为忽略
                    String updateSql = " update smt_feds_preld set fed_sl_stat = 3,remark=:remark where org_code=:aorg_code and mo_code=:mo_code and dev_code=:dev_code and sub_code=:sub_code and pos_code=:pos_code and fed_sl_stat =:fed_sl_stat and created_date between :date1 and :date2 ";
                    // For a stat 1 binding, earlier pending warnings (fed_sl_stat 1) for the
                    // binding's order, device, sub and position are set to status 3 with the
                    // smt.msg.0189 remark.
                    DataRow paramsRow = DataRowImpl.create();
                    paramsRow.setObject("remark", messageHelper.get("smt.msg.0189"));
                    paramsRow.setObject("aorg_code", aorgCode);
                    paramsRow.setObject("mo_code", dsMnRow.getObject("mo_code"));
                    paramsRow.setObject("dev_code", dsMnRow.getObject("dev_code"));
                    paramsRow.setObject("sub_code", dsMnRow.getObject("sub_code"));
                    paramsRow.setObject("pos_code", dsMnRow.getObject("pos_code"));
                    paramsRow.setObject("fed_sl_stat", 1);
                    // created_date is bounded by beforeOfDay with 60 and with -1. This window
                    // differs from the select above, which ends at the server time.
                    paramsRow.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
                    paramsRow.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), -1));
                    // upNum is the number of warning rows changed. Any value above zero marks this
                    // record with status 5; zero leaves status 3 with an empty remark.
                    int upNum = masterDaoHelper.update(updateSql, paramsRow);
                    if (upNum > 0) {
                        afedSlStat = 5;
                    }
                }
                // Every branch from the binding lookup onward ends here. The record takes order,
                // plan, LPN and feeder data from the matched binding row, not from the report.
                amninc = dsMnRow.getNumeric("mn_inc");
                alpnId = dsMnRow.getString("lpn_id");
                alpn = dsMnRow.getString("lpn");
                afeederCode = dsMnRow.getString("feeder_code");
                amoCode = dsMnRow.getString("mo_code");
                aplCode = dsMnRow.getString("pl_code");

                DataRow addFedsPreldRow = DataRowImpl.create();
                addFedsPreldRow.setObject("remark", txtMsg);
                addFedsPreldRow.setObject("dev_code", adevCode);
                addFedsPreldRow.setObject("mo_code", amoCode);
                addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                addFedsPreldRow.setObject("fed_opt_type", BigDecimal.ZERO);
                addFedsPreldRow.setObject("mn_inc", amninc);
                addFedsPreldRow.setObject("lpn_id", alpnId);
                addFedsPreldRow.setObject("lpn", alpn);


                addFedsPreldRow.setObject("feeder_code", afeederCode);
                addFedsPreldRow.setObject("pl_code", aplCode);
                addFedsPreldRow.setObject("org_code", aorgCode);
                // A single record per feeder holds the outcome: 4 for offline done, 5 for warnings
                // cleared, or 3 with smt.msg.0185, 0188 or an empty remark.
                smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);


            }
        }
    }

    /**
     * Loading path for a known work order. A feeder with a serial is matched first to the order's
     * stat 1 binding at the exact reported station. A second search looks at what the station
     * already holds, and a third looks at where the spare is bound in any order. State shared
     * across the loop is the scan table, the serial cache and asubArr. asubArr lists subs without
     * a scan record, whose later feeders are skipped.
     */
    private void autoLdForFeederByIotExistMo(final DataRow params) {
        // Unlike the other paths, this one requires amo_code and aphase_code. aphase_code is
        // copied into exce_016 records.
        checkHelper.checkParams(params, new String[]{"aiot_data", "aorg_code", "adev_code", "amo_code", "aphase_code"}, 3L);
        // The IoT message is cast to BaseMessage. Its id is quoted in every warning text of this
        // path.
        BaseMessage iotBaseMessage = params.getObject("aiot_data", BaseMessage.class);
        Map<String, Object> smtBodyMapRow = (Map<String, Object>) iotBaseMessage.getBody();
        List<Map<String, Object>> feedersList = (List<Map<String, Object>>) CurrencyMapUtils.getObject(smtBodyMapRow, "feeders");
        String iotMsgId = iotBaseMessage.getId();
        // feeders is already read from the body above, but nothing is recorded for a report whose
        // subType is not feeder-info.
        if (!"feeder-info".equals(CurrencyMapUtils.getString(smtBodyMapRow, "subType"))) {
            return;
        }

        //工单上无扫描记录的站位，已预警过，后续同站位不再处理
        List<String> asubArr = new ArrayList<>(16);
        //料号、对应的电子料(料组)
        Map<String, String> asnMap = new HashMap<>(16);

        String aorgCode = params.getString("aorg_code");
        String adevCode = params.getString("adev_code");
        String amoCode = params.getString("amo_code");
        //根据设备编码和规格 查询出是否可执行
        String devJointSql = " select bs_dev_joint.auto_ld_type,bs_dev_joint.prc_feed_check,bs_dev_md_smt.is_need_bind," +
                " bs_dev_md_smt.fed_bind_type,bs_dev.dmd_code  from bs_dev  left join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code" +
                " and bs_dev.dmd_code = bs_dev_md.dmd_code left join bs_dev_md_smt on bs_dev_md_smt.org_code = bs_dev_md.org_code" +
                " and bs_dev_md_smt.dmd_code = bs_dev_md.dmd_code  left join bs_dev_joint on bs_dev.org_code = bs_dev_joint.org_code and bs_dev.dev_code = bs_dev_joint.dev_code" +
                " where bs_dev.org_code=:org_code and bs_dev.dev_code =:dev_code and bs_dev_md.dmd_type=:dmd_type";
        DataRow devJointParam = DataRowImpl.create();
        devJointParam.setObject("org_code", aorgCode);
        devJointParam.setObject("dev_code", adevCode);
        devJointParam.setObject("dmd_type", 2);
        // Uses the same device configuration query as the unload path. An empty result ends the
        // call with no record.
        DataTable devJointTable = masterDaoHelper.selectTop(devJointSql, devJointParam, 1);
        if (devJointTable.isEmpty()) {
            return;
        }
        DataRow devJoinRow = devJointTable.get(0);
        Integer autiLdType = devJoinRow.getInt("auto_ld_type");
        // prc_feed_check is read only to decide, together with the exce_016 switch, whether
        // mismatches also create exception records.
        String prcFeedCheck = devJoinRow.getString("prc_feed_check");
        //0的情况下，无论配置是什么，直接不执行
        String aisNeedBind = devJoinRow.getString("is_need_bind");
        Integer afedBindType = devJoinRow.getInt("fed_bind_type");
        if (0 == autiLdType) {
            return;
        }
        //只处理上料的feeder
        feedersList = feedersList.stream().filter(feederMap -> NumberUtils.equal(CurrencyMapUtils.getNumeric(feederMap, "operateType"), BigDecimal.ONE)).collect(Collectors.toList());
        // Here the operateType 1 filter runs after the device lookup and the auto_ld_type 0 check.
        // An empty list still ends the call without any record.
        if (feedersList.isEmpty()) {
            return;
        }
        //设备规格未配置绑定时预警
        String errMsg = "";
        // The binding warning texts receive smt.msg.0186 where the unload path passes
        // smt.msg.0187. The record also carries the order code.
        if ("n".equals(aisNeedBind)) {
            errMsg = messageHelper.getAsFormat("smt.msg.0171", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, devJoinRow.getString("dmd_code"));
        } else if (0 == afedBindType) {
            errMsg = messageHelper.getAsFormat("smt.msg.0172", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, devJoinRow.getString("dmd_code"));
        }
        if (StringUtils.isNotBlank(errMsg)) {
            DataRow addFedsPreldRow = DataRowImpl.create();
            addFedsPreldRow.setObject("remark", errMsg);
            addFedsPreldRow.setObject("mo_code", amoCode);
            addFedsPreldRow.setObject("dev_code", adevCode);
            addFedsPreldRow.setObject("org_code", aorgCode);
            // Written once against the first loading feeder. No feeder is then processed.
            smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, feedersList.get(0));

            return;
        }

        //是否需要新增异常016
        boolean isAddExce016 = false;
        //查询异常exce_016是否启用
        DataRow exceParam = DataRowImpl.create();
        // exce_016 is read from bs_exce for this organisation.
        exceParam.setObject("org_code", aorgCode);
        exceParam.setObject("exce_code", "exce_016");
        // A null row leaves the switch off. The switch is on only when is_valid is 'y' and the
        // device's prc_feed_check is 'y'.
        DataRow exceRow = checkHelper.checkData("bs_exce", exceParam, 0L);
        if (exceRow != null) {
            if ("y".equals(exceRow.getString("is_valid"))) {
                if ("y".equals(prcFeedCheck)) {
                    isAddExce016 = true;
                }
            }
        }

        //查询该工单在设备上的站位扫描记录
        String dsScanSql = " select global_id,sub_code,is_prod_scan  from mes_mo_sub_scan " +
                " where org_code=:org_code and mo_code=:mo_code and dev_code=:dev_code ";
        // Loads all sub scan records of this order on this device once. The loop looks them up in
        // memory by sub_code and updates them in place, so a sub loaded by an earlier feeder in
        // the same report counts as scanned for later ones.
        DataRow dsScanParam = DataRowImpl.create();
        dsScanParam.setObject("org_code", aorgCode);
        dsScanParam.setObject("mo_code", amoCode);
        dsScanParam.setObject("dev_code", adevCode);
        DataTable dsScanTable = masterDaoHelper.select(dsScanSql, dsScanParam);

        // Only auto_ld_type 1 reaches the loop. Other non-zero types pass the checks and queries
        // above but write nothing.
        if (1 == devJoinRow.getInt("auto_ld_type")) {

            for (Map<String, Object> dsFeederMap : feedersList) {
                String asubCode = dsFeederMap.get("subId").toString();
                String aposCode = dsFeederMap.get("posLoc").toString();
                // The serial is converted with toString, so every feeder entry must contain
                // serailNo, possibly as an empty string.
                String asn = dsFeederMap.get("serailNo").toString();
                String flg = "n";
                String afeederCode = "";
                String alpnId = "";
                String alpn = "";
                String aplCode = "";
                BigDecimal amnInc = BigDecimal.ZERO;
                //上料状态，默认3，上料成功为2
                int afedSlStat = 3;
                // A blank serial is usable only when extendData is FEEDERARRANGE, in which case
                // the order's binding at the reported position is used. Otherwise smt.msg.0173 is
                // recorded. Either way exactly one record follows this branch: status 2 with an
                // empty remark on success, or status 3 with a warning.
                if (StringUtils.isBlank(asn)) {
                    String msg = "";
                    if ("FEEDERARRANGE".equals(CurrencyMapUtils.getString(dsFeederMap, "extendData"))) {
                        //按工单、设备、站位查询绑定的模组明细
                        String dsMnSql = " select lpn_id,lpn,mn_inc,main_code,pl_code,mn_code,dev_code,sub_code,pos_code, sku_code,org_code,mtrl_code,feeder_code \n" +
                                " from bs_mn_lpn \n" +
                                " where org_code=:aorg_code and mn_code=:amo_code \n" +
                                " and dev_code=:adev_code and pos_code=:apos_code \n" +
                                " and lpn_mp_stat = :lpn_mp_stat and is_bind= :is_bind";
                        // Finds the order's stat 1 bound row by device and position. Neither
                        // sub_code nor the mn_out_date window is part of this search.
                        DataRow dsMnParams = DataRowImpl.create();
                        dsMnParams.setObject("aorg_code", aorgCode);
                        dsMnParams.setObject("amo_code", amoCode);
                        dsMnParams.setObject("adev_code", adevCode);
                        dsMnParams.setObject("apos_code", aposCode);
                        dsMnParams.setObject("lpn_mp_stat", 1);
                        dsMnParams.setObject("is_bind", "y");
                        DataTable dsMnTable = masterDaoHelper.select(dsMnSql, dsMnParams);
                        // The binding must be unique. Zero rows and two or more rows both give
                        // smt.msg.0180, which quotes the blank serial.
                        if (dsMnTable.isEmpty() || dsMnTable.size() > 1) {
                            //模组明细未查询到或存在多条，预警
                            msg = messageHelper.getAsFormat("smt.msg.0180", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode, asn);
                        } else {
                            //可直接上料，获取扫描参数，扫描上料
                            amnInc = dsMnTable.get(0).getNumeric("mn_inc");
                            // LPN data is taken from the unique binding so that the record written
                            // later describes it, even when the scan check or the load fails.
                            alpnId = dsMnTable.get(0).getString("lpn_id");
                            alpn = dsMnTable.get(0).getString("lpn");
                            aplCode = dsMnTable.get(0).getString("pl_code");

                            // findFirst returns the table's own row object, so the is_prod_scan
                            // update below is visible to every later lookup of this sub.
                            DataRowImpl dsCanSubEqRow = dsScanTable.stream().filter(dsScanRow -> Objects.equals(dsScanRow.getString("sub_code"), asubCode)).findFirst().orElse(null);
                            // A sub with no scan record for this order is added once to asubArr.
                            // Later feeders on that sub that carry a serial are skipped without
                            // records, while this feeder gets smt.msg.0179.
                            if (dsCanSubEqRow == null) {
                                //工单上不存在对应的站位,预警并跳过上料
                                //查询是否已经有这个值
                                boolean isExitArr = asubArr.stream().anyMatch(arrSubCode -> Objects.equals(arrSubCode, asubCode));
                                if (!isExitArr) {
                                    asubArr.add(asubCode);
                                }
                                msg = messageHelper.getAsFormat("smt.msg.0179", adevCode, iotMsgId, asubCode);
                            } else {
                                // A sub already scanned ('y') gets a fill-up. Any other value
                                // triggers a first feeding that also sends mtrl_code and
                                // feeder_code.
                                boolean isSlOk = false;
                                String slErrMsg = "";
                                //存在
                                if (Objects.equals("y", dsCanSubEqRow.getString("is_prod_scan"))) {
                                    //已扫描，直接补料
                                    try {
                                        // Fill-up uses the binding row's order, device, sub and
                                        // position rather than the reported station. The binding
                                        // was matched by device and position only, so its sub can
                                        // differ from subId.
                                        DataRow feedParams = DataRowImpl.create();
                                        feedParams.setObject("org_code", aorgCode);
                                        feedParams.setObject("lpn_id", alpnId);
                                        feedParams.setObject("lpn", alpn);
                                        feedParams.setObject("mo_code", dsMnTable.get(0).getObject("mn_code"));
                                        feedParams.setObject("dev_code", dsMnTable.get(0).getObject("dev_code"));
                                        feedParams.setObject("sub_code", dsMnTable.get(0).getObject("sub_code"));
                                        feedParams.setObject("pos_code", dsMnTable.get(0).getObject("pos_code"));
                                        feedParams.setObject("mn_inc", amnInc);
                                        feedParams.setObject("pl_code", aplCode);
                                        feedParams.setObject("sku_code", dsMnTable.get(0).getObject("sku_code"));
                                        // Any exception from the fill-up is caught, leaving isSlOk
                                        // false and the error text in slErrMsg.
                                        smtInvokeCommonService.invokeMtrlFillUp(feedParams);
                                        isSlOk = true;
                                    } catch (Exception e) {
                                        slErrMsg = getExceStr(e);
                                    }

                                } else {
                                    //调起扫描和上料
                                    try {
                                        // First feeding uses the given order code and the reported
                                        // sub and position, together with the LPN, plan, SKU,
                                        // material and feeder codes of the binding.
                                        DataRow firstParam = DataRowImpl.create();
                                        firstParam.setObject("org_code", aorgCode);
                                        firstParam.setObject("pl_code", aplCode);
                                        firstParam.setObject("mo_code", amoCode);
                                        firstParam.setObject("lpn_id", alpnId);
                                        firstParam.setObject("lpn", dsMnTable.get(0).getString("lpn"));
                                        firstParam.setObject("dev_code", adevCode);
                                        firstParam.setObject("sub_code", asubCode);
                                        firstParam.setObject("pos_code", aposCode);
                                        firstParam.setObject("mn_inc", amnInc);
                                        firstParam.setObject("sku_code", dsMnTable.get(0).getObject("sku_code"));
                                        firstParam.setObject("mtrl_code", dsMnTable.get(0).getObject("mtrl_code"));
                                        firstParam.setObject("feeder_code", dsMnTable.get(0).getObject("feeder_code"));
                                        smtInvokeCommonService.invokeFirstFeeding(firstParam);
                                        isSlOk = true;
                                    } catch (Exception e) {
                                        slErrMsg = getExceStr(e);
                                    }
                                }
                                // is_prod_scan becomes 'y' whether or not the call succeeded, so
                                // the next feeder on this sub goes to fill-up. The add appends the
                                // same row object a second time; findFirst still returns the first
                                // occurrence.
                                dsCanSubEqRow.setObject("is_prod_scan", "y");
                                dsScanTable.add(dsCanSubEqRow);
                                // Success means status 2 with no remark. Failure leaves status 3
                                // with smt.msg.0178 carrying the caught error text.
                                if (isSlOk) {
                                    afedSlStat = 2;
                                    flg = "y";
                                } else {
                                    msg = messageHelper.getAsFormat("smt.msg.0178", adevCode, iotMsgId, asubCode, aposCode, slErrMsg);
                                }
                            }

                        }
                    } else {
                        //未上报料编，预警
                        msg = messageHelper.getAsFormat("smt.msg.0173", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode);
                    }
                    //字段映射
                    DataRow addFedsPreldRow = DataRowImpl.create();
                    addFedsPreldRow.setObject("remark", msg);
                    addFedsPreldRow.setObject("mo_code", amoCode);
                    addFedsPreldRow.setObject("dev_code", adevCode);
                    addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                    addFedsPreldRow.setObject("mn_inc", amnInc);
                    addFedsPreldRow.setObject("lpn_id", alpnId);
                    addFedsPreldRow.setObject("lpn", alpn);
                    addFedsPreldRow.setObject("feeder_code", afeederCode);
                    addFedsPreldRow.setObject("pl_code", aplCode);
                    addFedsPreldRow.setObject("org_code", aorgCode);
                    // The feeder code stays empty on this branch, because a blank serial resolves
                    // no spare.
                    smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                } else {
                    // A sub blocked earlier in this report, through a missing scan record, is
                    // skipped with no record for this feeder.
                    boolean isExitSubArr = asubArr.stream().anyMatch(sub -> Objects.equals(sub, asubCode));
                    if (isExitSubArr) {
                        //该站位已预警过，跳过
                        continue;
                    } else {
                        // Serial lookup as in the unload path, but also reading is_valid. Only an
                        // enabled, unique spare is cached.
                        boolean isExitSnMap = asnMap.containsKey(asn);
                        if (!isExitSnMap) {
                            //料号未查询过，查一遍
                            String msg = "";
                            String spareSql = "select spare_code,is_valid from bs_spare where mf_dev_sn = :asn and org_code=:org_code";
                            DataRow spareParams = DataRowImpl.create();
                            spareParams.setObject("asn", asn);
                            spareParams.setObject("org_code", aorgCode);
                            DataTable spareTable = masterDaoHelper.select(spareSql, spareParams);
                            // Zero rows give smt.msg.0180 and several rows give smt.msg.0181.
                            // Neither case is cached, so another slot with this serial is queried
                            // and warned again.
                            if (spareTable.isEmpty()) {
                                //料号明细均不存在
                                msg = messageHelper.getAsFormat("smt.msg.0180", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode, asn);
                            } else if (spareTable.size() > 1) {
                                //料号对应多条明细
                                msg = messageHelper.getAsFormat("smt.msg.0181", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode, asn);
                            } else {
                                String spareIsValid = spareTable.get(0).getString("is_valid");
                                // A disabled spare gives smt.msg.0182. Its spare_code is recorded
                                // but not cached, so the same serial on another slot repeats the
                                // lookup and the warning.
                                if ("n".equals(spareIsValid)) {
                                    //电子料为停用
                                    msg = messageHelper.getAsFormat("smt.msg.0182", adevCode, iotMsgId, asubCode, aposCode, asn);
                                    afeederCode = spareTable.get(0).getString("spare_code");
                                } else {
                                    asnMap.put(asn, spareTable.get(0).getString("spare_code"));
                                }
                            }
                            // Any lookup warning is recorded with status 3 and ends this feeder;
                            // the loading steps below are not reached.
                            if (StringUtils.isNotBlank(msg)) {
                                //字段映射
                                DataRow addFedsPreldRow = DataRowImpl.create();
                                addFedsPreldRow.setObject("remark", msg);
                                addFedsPreldRow.setObject("mo_code", amoCode);
                                addFedsPreldRow.setObject("dev_code", adevCode);
                                addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                                addFedsPreldRow.setObject("mn_inc", amnInc);
                                addFedsPreldRow.setObject("lpn_id", alpnId);
                                addFedsPreldRow.setObject("lpn", alpn);
                                addFedsPreldRow.setObject("feeder_code", afeederCode);
                                addFedsPreldRow.setObject("pl_code", aplCode);
                                addFedsPreldRow.setObject("org_code", aorgCode);
                                smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                                continue;
                            }

                        }

                        // At this point the serial is in asnMap, and afeederCode takes the cached
                        // spare_code that the three binding searches below use.
                        afeederCode = asnMap.get(asn);

                        // First search: the order's stat 1 bound row for this exact device, sub,
                        // position and spare, with mn_out_date in the 60-day window.
                        String dsMnLpnSql = " select lpn_id,lpn,mn_inc,main_code,pl_code,dev_code,mn_code,sub_code,pos_code,org_code,sku_code,feeder_code,mtrl_code\n" +
                                " from bs_mn_lpn\n" +
                                " where org_code = :aorg_code and mn_code=:amo_code and  dev_code=:adev_code and sub_code=:asub_code\n" +
                                " and pos_code = :apos_code and lpn_mp_stat =:lpn_mp_stat \n" +
                                " and feeder_code = :afeeder_code\n" +
                                " and is_bind=:is_bind and mn_out_date between :date1 and :date2 \n";
                        // This parameter row is reused by both fallback searches. They remove and
                        // add keys but rely on aorg_code, date1 and date2 set here.
                        DataRow dsMnLpnParam = DataRowImpl.create();
                        dsMnLpnParam.setObject("aorg_code", aorgCode);
                        dsMnLpnParam.setObject("amo_code", amoCode);
                        dsMnLpnParam.setObject("adev_code", adevCode);
                        dsMnLpnParam.setObject("asub_code", asubCode);
                        dsMnLpnParam.setObject("apos_code", aposCode);
                        dsMnLpnParam.setObject("lpn_mp_stat", 1);
                        dsMnLpnParam.setObject("afeeder_code", afeederCode);
                        dsMnLpnParam.setObject("is_bind", "y");
                        // date1 and date2 are set with setObject here, while the other paths use
                        // setDate for the same window.
                        dsMnLpnParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
                        dsMnLpnParam.setObject("date2", masterDaoHelper.getServerDateTime());
                        DataTable dsMnLpnTable = masterDaoHelper.select(dsMnLpnSql, dsMnLpnParam);

                        // A match at the reported station goes through the same choice between
                        // fill-up and first feeding as the blank-serial branch, followed by one
                        // record.
                        if (dsMnLpnTable.isNotEmpty()) {
                            amnInc = dsMnLpnTable.get(0).getNumeric("mn_inc");
                            alpnId = dsMnLpnTable.get(0).getString("lpn_id");
                            alpn = dsMnLpnTable.get(0).getString("lpn");
                            aplCode = dsMnLpnTable.get(0).getString("pl_code");

                            Optional<DataRowImpl> isExitScan = dsScanTable.stream()
                                    .filter(scanRow -> Objects.equals(scanRow.getString("sub_code"), asubCode))
                                    .findFirst();
                            String msg = "";
                            // A matching scan row exists for this sub, so the load is attempted
                            // and the scan row is updated in place.
                            if (isExitScan.isPresent()) {
                                DataRowImpl dsScanRow = isExitScan.get();
                                //存在
                                boolean isSlOk = false;
                                String slErrMsg = "";
                                // The fill-up here takes plan code and station from the matched
                                // binding, which equals the reported station because of the search
                                // filters.
                                if (Objects.equals("y", dsScanRow.getString("is_prod_scan"))) {
                                    //已扫描，直接补料
                                    try {
                                        DataRow feedParams = DataRowImpl.create();
                                        feedParams.setObject("org_code", aorgCode);
                                        feedParams.setObject("lpn_id", alpnId);
                                        feedParams.setObject("lpn", alpn);
                                        feedParams.setObject("mo_code", dsMnLpnTable.get(0).getObject("mn_code"));
                                        feedParams.setObject("dev_code", dsMnLpnTable.get(0).getObject("dev_code"));
                                        feedParams.setObject("sub_code", dsMnLpnTable.get(0).getObject("sub_code"));
                                        feedParams.setObject("pos_code", dsMnLpnTable.get(0).getObject("pos_code"));
                                        feedParams.setObject("mn_inc", amnInc);
                                        feedParams.setObject("pl_code", dsMnLpnTable.get(0).getObject("pl_code"));
                                        feedParams.setObject("sku_code", dsMnLpnTable.get(0).getObject("sku_code"));
                                        smtInvokeCommonService.invokeMtrlFillUp(feedParams);
                                        isSlOk = true;
                                    } catch (Exception e) {
                                        slErrMsg = getExceStr(e);
                                    }
                                } else {
                                    //扫描不存在，调起扫描和上料
                                    try {
                                        DataRow firstParam = DataRowImpl.create();
                                        firstParam.setObject("org_code", aorgCode);
                                        firstParam.setObject("pl_code", aplCode);
                                        firstParam.setObject("mo_code", amoCode);
                                        firstParam.setObject("lpn_id", alpnId);
                                        firstParam.setObject("lpn", dsMnLpnTable.get(0).getString("lpn"));
                                        firstParam.setObject("dev_code", adevCode);
                                        firstParam.setObject("sub_code", asubCode);
                                        firstParam.setObject("pos_code", aposCode);
                                        firstParam.setObject("mn_inc", amnInc);
                                        firstParam.setObject("sku_code", dsMnLpnTable.get(0).getObject("sku_code"));
                                        firstParam.setObject("mtrl_code", dsMnLpnTable.get(0).getObject("mtrl_code"));
                                        firstParam.setObject("feeder_code", dsMnLpnTable.get(0).getObject("feeder_code"));
                                        smtInvokeCommonService.invokeFirstFeeding(firstParam);
                                        isSlOk = true;
                                    } catch (Exception e) {
                                        slErrMsg = getExceStr(e);
                                    }
                                }
                                // Marked 'y' even after a failed call, so any later feeder on this
                                // sub uses fill-up; the row is appended again as in the
                                // blank-serial branch.
                                dsScanRow.setObject("is_prod_scan", "y");
                                dsScanTable.add(dsScanRow);
                                // Outcome as in the blank-serial branch: status 2 without remark,
                                // or smt.msg.0178 with the error text.
                                if (isSlOk) {
                                    //上料成功
                                    afedSlStat = 2;
                                    flg = "y";
                                } else {
                                    //上料失败，预警
                                    msg = messageHelper.getAsFormat("smt.msg.0178", adevCode, iotMsgId, asubCode, aposCode, slErrMsg);
                                }
                            } else {
                                //扫描不存在，预警，并记录站位以阻断该站位的后续上料
                                boolean isExitArr = asubArr.stream().anyMatch(arrSubCode -> Objects.equals(arrSubCode, asubCode));
                                // Adding the sub blocks every later feeder with a serial on it in
                                // this report, since the check at the top of the else branch skips
                                // them.
                                if (!isExitArr) {
                                    asubArr.add(asubCode);
                                }
                                msg = messageHelper.getAsFormat("smt.msg.0179", adevCode, iotMsgId, asubCode);
                            }
                            // Recorded for success (status 2, empty remark), load failure
                            // (smt.msg.0178) and missing scan (smt.msg.0179) alike.
                            DataRow addFedsPreldRow = DataRowImpl.create();
                            addFedsPreldRow.setObject("remark", msg);
                            addFedsPreldRow.setObject("mo_code", amoCode);
                            addFedsPreldRow.setObject("dev_code", adevCode);
                            addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                            addFedsPreldRow.setObject("mn_inc", amnInc);
                            addFedsPreldRow.setObject("lpn_id", alpnId);
                            addFedsPreldRow.setObject("lpn", alpn);
                            addFedsPreldRow.setObject("feeder_code", afeederCode);
                            addFedsPreldRow.setObject("pl_code", aplCode);
                            addFedsPreldRow.setObject("org_code", aorgCode);
                            smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                        } else {
                            //料编、站位、工单未查询到上料参数
                            String msg = "";
                            // Second search: any stat 1 or 2 row at this station of the order,
                            // bound or not and for any spare, together with that spare's serial
                            // from bs_spare. It shows whether the station already holds the
                            // reported spare or a different one.
                            dsMnLpnSql = " select a.mn_inc,a.feeder_code,a.is_bind, b.mf_dev_sn,a.lpn_id,a.lpn,a.pl_code,a.lpn_mp_stat" +
                                    " from bs_mn_lpn a left join bs_spare b on a.org_code=b.org_code and a.feeder_code=b.spare_code " +
                                    "where a.org_code=:aorg_code" +
                                    " and a.mn_code=:amo_code and a.dev_code=:adev_code  and a.sub_code=:asub_code" +
                                    " and a.pos_code=:apos_code and a.lpn_mp_stat in (:lpn_mp_stats)  and a.mn_out_date between :date1 and :date2";
                            List<Integer> lpnMpStatList = new ArrayList<>(16);
                            lpnMpStatList.add(1);
                            lpnMpStatList.add(2);
                            // Drops the keys this SQL does not use and adds the status list.
                            // aorg_code, amo_code, adev_code, asub_code, apos_code, date1 and
                            // date2 carry over from the first search.
                            dsMnLpnParam.remove("lpn_mp_stat", "is_bind", "afeeder_code");
                            dsMnLpnParam.setObject("lpn_mp_stats", lpnMpStatList);
                            // An empty result skips both warnings and falls through to the search
                            // by spare.
                            dsMnLpnTable = masterDaoHelper.select(dsMnLpnSql, dsMnLpnParam);
                            if (dsMnLpnTable.isNotEmpty()) {
                                String finalAfeederCode = afeederCode;
                                // A bound stat 1 row of the reported spare would have satisfied
                                // the first search. A match here is therefore a bound stat 2 row,
                                // and smt.msg.0177 reports it with the state name of the first row
                                // returned.
                                boolean isExit = dsMnLpnTable.stream()
                                        .anyMatch(dsMnRow -> Objects.equals(dsMnRow.getString("feeder_code"), finalAfeederCode)
                                                && Objects.equals(dsMnRow.getString("is_bind"), "y")
                                        );
                                if (isExit) {
                                    //上报的料组在该站位已绑定，预警
                                    msg = messageHelper.getAsFormat("smt.msg.0177", adevCode, iotMsgId, asubCode, aposCode, asn, columnMapHelper.getColumnValueName("lpn_mp_stat", dsMnLpnTable.get(0).getString("lpn_mp_stat")));
                                } else {
                                    //该站位有其他料组处于状态2，预警
                                    boolean isExitStatTw = dsMnLpnTable.stream().anyMatch(dsMnRow -> dsMnRow.getInt("lpn_mp_stat") == 2);
                                    // When the reported spare is not bound here, any stat 2 row
                                    // shows the station is held by other material. smt.msg.0176
                                    // quotes the first row's serial next to the reported serial.
                                    if (isExitStatTw) {
                                        msg = messageHelper.getAsFormat("smt.msg.0176", adevCode, iotMsgId, asubCode, aposCode, dsMnLpnTable.get(0).getString("mf_dev_sn"), asn);
                                    }
                                }

                                // A warning from either check takes LPN and plan data from the
                                // first station row and ends this feeder. With no warning,
                                // handling continues with the search by spare.
                                if (StringUtils.isNotBlank(msg)) {
                                    //保存预警
                                    amnInc = dsMnLpnTable.get(0).getNumeric("mn_inc");
                                    alpnId = dsMnLpnTable.get(0).getString("lpn_id");
                                    alpn = dsMnLpnTable.get(0).getString("lpn");
                                    aplCode = dsMnLpnTable.get(0).getString("pl_code");

                                    DataRow addFedsPreldRow = DataRowImpl.create();
                                    addFedsPreldRow.setObject("remark", msg);
                                    addFedsPreldRow.setObject("mo_code", amoCode);
                                    addFedsPreldRow.setObject("dev_code", adevCode);
                                    addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                                    addFedsPreldRow.setObject("mn_inc", amnInc);
                                    addFedsPreldRow.setObject("lpn_id", alpnId);
                                    addFedsPreldRow.setObject("lpn", alpn);
                                    addFedsPreldRow.setObject("feeder_code", afeederCode);
                                    addFedsPreldRow.setObject("pl_code", aplCode);
                                    addFedsPreldRow.setObject("org_code", aorgCode);
                                    smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                                    // The third search is skipped once the station itself explains
                                    // the rejection.
                                    continue;
                                }

                            }
                            //按料组查询其绑定的工单模组明细

                            dsMnLpnSql = " select b.org_code,b.mo_code,c.dev_code,a.lpn_mp_stat,\n" +
                                    " a.sub_code,a.pos_code,b.mo_stat,a.mn_inc,a.lpn_id,a.lpn,a.pl_code \n" +
                                    " from bs_mn_lpn a inner join bs_mo b on a.org_code=b.org_code\n" +
                                    " and a.mn_code=b.mo_code  left join bs_dev c on a.org_code=c.org_code\n" +
                                    " and a.dev_code=c.dev_code where a.org_code=:aorg_code \n" +
                                    " and a.feeder_code=:afeeder_code and a.is_bind=:is_bind and a.lpn_mp_stat in (:lpn_mp_stats)\n" +
                                    " and a.mn_out_date between :date1 and :date2 order by a.lpn_mp_stat";
                            // Third search: all bound stat 1 or 2 rows of the spare in any order,
                            // joined to bs_mo for mo_stat. dev_code comes from the left-joined
                            // bs_dev, so it is null when the binding's device has no bs_dev row.
                            // lpn_mp_stats, date1 and date2 remain from the earlier searches, so
                            // this step only works in this position. The ascending sort puts stat
                            // 1 rows first.
                            dsMnLpnParam.remove("amo_code", "adev_code", "asub_code", "apos_code");
                            dsMnLpnParam.setString("afeeder_code", afeederCode);
                            dsMnLpnParam.setObject("is_bind", "y");
                            // afeeder_code and is_bind are restored here because the second search
                            // removed them.
                            dsMnLpnTable = masterDaoHelper.select(dsMnLpnSql, dsMnLpnParam);
                            // The spare has no active binding anywhere, giving smt.msg.0174 and,
                            // when enabled, an exce_016 record. aplCode is still empty on this
                            // branch, so the exception record carries a blank plan code.
                            if (dsMnLpnTable.isEmpty()) {
                                msg = messageHelper.getAsFormat("smt.msg.0174", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode, afeederCode);
                                DataRow addFedsPreldRow = DataRowImpl.create();
                                addFedsPreldRow.setObject("remark", msg);
                                addFedsPreldRow.setObject("mo_code", amoCode);
                                addFedsPreldRow.setObject("dev_code", adevCode);
                                addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                                addFedsPreldRow.setObject("mn_inc", amnInc);
                                addFedsPreldRow.setObject("lpn_id", alpnId);
                                addFedsPreldRow.setObject("lpn", alpn);
                                addFedsPreldRow.setObject("feeder_code", afeederCode);
                                addFedsPreldRow.setObject("pl_code", aplCode);
                                addFedsPreldRow.setObject("org_code", aorgCode);
                                smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                                //是否需要新增异常016
                                if (isAddExce016) {
                                    //当前磁组中所属料无法和该工单进行匹配。
                                    DataRow addExceRow = DataRowImpl.create();
                                    addExceRow.setObject("org_code", aorgCode);
                                    addExceRow.setObject("mo_code", amoCode);
                                    addExceRow.setObject("pl_code", aplCode);
                                    addExceRow.setObject("phase_code", params.getObject("aphase_code"));
                                    addExceRow.setObject("dev_code", adevCode);
                                    addExceRow.setObject("sub_code", asubCode);
                                    addExceRow.setObject("pos_code", aposCode);
                                    addExceRow.setObject("exce_hand_cause", msg);
                                    // The exception record reuses the warning text as its cause
                                    // and records the reported station with the order's phase
                                    // code.
                                    smtProduceCutQtyCommonService.insertBsExceHandle(addExceRow);
                                }
                                continue;
                            }
                            // The first row has the lowest state among the spare's bindings.
                            DataRow dsMnLpnRow = dsMnLpnTable.get(0);
                            String dsMnMoCode = dsMnLpnRow.getString("mo_code");
                            boolean isErr = false;
                            // If that row belongs to this order, the spare is planned here but not
                            // at the reported station, since the first search failed. This case is
                            // reported as smt.msg.0175.
                            if (amoCode.equals(dsMnMoCode)) {
                                //料组属于本工单，但站位不匹配，预警
                                isErr = true;



                            } else {
                                //查找该料组在其他工单上与上报设备、站位一致的模组明细
                                List<DataRow> dsSubMnList = dsMnLpnTable.stream().filter(dsMnRow -> dsMnRow.getInt("lpn_mp_stat") == 1 && dsMnRow.getInt("mo_stat") == 1 && Objects.equals(dsMnRow.getString("dev_code"), adevCode) && Objects.equals(dsMnRow.getString("sub_code"), asubCode) && Objects.equals(dsMnRow.getString("pos_code"), aposCode)).collect(Collectors.toList());
                                // Rows of other orders are kept when the binding is stat 1, the
                                // order's mo_stat is 1, and device, sub and position equal the
                                // report. The filter runs over all rows, not just the first. When
                                // none qualifies, the mismatch is reported like the same-order
                                // case.
                                if (!dsSubMnList.isEmpty()) {
                                    String finalAfeederCode1 = afeederCode;
                                    // Each qualifying row is passed with the spare code and the
                                    // reported serial. This method writes no record of its own for
                                    // these feeders.
                                    dsSubMnList.forEach(dsSubRow -> {
                                        DataRow addRow = DataRowImpl.create();
                                        addRow.setObject("feeder_code", finalAfeederCode1);
                                        addRow.setObject("iot_mf_dev_sn", asn);
                                        smtProduceCutQtyCommonService.checkSubAndAddPreldRowByNoMo(dsSubRow, addRow);
                                    });
                                    continue;
                                }else{
                                    isErr = true;
                                }
                            }
                            //存在错误，预警
                            if (isErr) {
                                // smt.msg.0175 quotes the first row's order, device, sub and
                                // position, which is where the spare is bound, next to the
                                // reported station.
                                msg = messageHelper.getAsFormat("smt.msg.0175", adevCode, iotMsgId, asubCode, aposCode, asn, dsMnLpnRow.getString("mo_code"), dsMnLpnRow.getString("dev_code"), dsMnLpnRow.getString("sub_code"), dsMnLpnRow.getString("pos_code"));
                                amnInc = dsMnLpnTable.get(0).getNumeric("mn_inc");
                                alpnId = dsMnLpnTable.get(0).getString("lpn_id");
                                alpn = dsMnLpnTable.get(0).getString("lpn");
                                aplCode = dsMnLpnTable.get(0).getString("pl_code");

                                DataRow addFedsPreldRow = DataRowImpl.create();
                                addFedsPreldRow.setObject("remark", msg);
                                addFedsPreldRow.setObject("mo_code", amoCode);
                                addFedsPreldRow.setObject("dev_code", adevCode);
                                addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                                addFedsPreldRow.setObject("mn_inc", amnInc);
                                addFedsPreldRow.setObject("lpn_id", alpnId);
                                addFedsPreldRow.setObject("lpn", alpn);
                                addFedsPreldRow.setObject("feeder_code", afeederCode);
                                addFedsPreldRow.setObject("pl_code", aplCode);
                                addFedsPreldRow.setObject("org_code", aorgCode);
                                // The record keeps the given order code, but its LPN and plan data
                                // come from the binding in the first row.
                                smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                                //是否需要新增异常016
                                if (isAddExce016) {
                                    //当前磁组中所属料无法和该工单进行匹配。
                                    DataRow addExceRow = DataRowImpl.create();
                                    addExceRow.setObject("org_code", aorgCode);
                                    addExceRow.setObject("mo_code", amoCode);
                                    addExceRow.setObject("pl_code", aplCode);
                                    addExceRow.setObject("phase_code", params.getObject("aphase_code"));
                                    addExceRow.setObject("dev_code", adevCode);
                                    addExceRow.setObject("sub_code", asubCode);
                                    addExceRow.setObject("pos_code", aposCode);
                                    addExceRow.setObject("exce_hand_cause", msg);
                                    // As with smt.msg.0174, an exception record is added only when
                                    // exce_016 is valid and prc_feed_check is 'y'.
                                    smtProduceCutQtyCommonService.insertBsExceHandle(addExceRow);
                                }
                            }
                        }


                    }
                }

            }
        }
    }

    /**
     * 拼接异常信息及相关的堆栈位置
     * @param e
     * @return
     */
    private String getExceStr(Exception e) {
        // Builds short error text from the exception message, using an empty string when it is
        // null, plus at most two bracketed stack frames. For example, if the first frame
        // containing .ims.common. is in ...ims.common.service.smt.materialmanage..., that frame is
        // added and then the first frame containing .cutqtymanage.. If that first common frame is
        // already inside cutqtymanage, only one frame is added.
        StringBuilder errMsg = new StringBuilder(StringUtils.defaultString(e.getMessage()));
        // The first loop stops at the first frame whose text contains .ims.common., so frames
        // deeper in the trace are not searched.
        for (int i = 0; i < e.getStackTrace().length; i++) {
            String stackTraceStr = e.getStackTrace()[i].toString();
            if (StringUtils.isNotBlank(stackTraceStr)) {
                if (stackTraceStr.contains(".ims.common.")) {
                    errMsg.append("[").append(stackTraceStr).append("]");
                    break;
                }
            }
        }
        // This check looks at the whole text built so far, including the exception message. A
        // message that already contains .cutqtymanage. therefore suppresses the second frame.
        if (!errMsg.toString().contains(".cutqtymanage.")) {
            for (int i = 0; i < e.getStackTrace().length; i++) {
                String stackTraceStr = e.getStackTrace()[i].toString();
                if (StringUtils.isNotBlank(stackTraceStr)) {
                    if (stackTraceStr.contains(".cutqtymanage.")) {
                        errMsg.append("[").append(stackTraceStr).append("]");
                        break;
                    }
                }
            }
        }
        // With no matching frame at all, the result is just the message, and that is empty when
        // the exception had none.
        return errMsg.toString();
    }

    /**
     * Loading path without a work order. Each serial is resolved to an enabled spare, and the
     * spare's bound stat 1 or 2 rows in any order decide the outcome. No rows gives smt.msg.0174,
     * a first row in stat 2 gives smt.msg.0184, and otherwise that first row goes to
     * checkSubAndAddPreldRowByNoMo. aphase_code is not among the required keys here, yet it is
     * copied into exception records.
     */
    private void autoLdForFeederByIotNotExistMo(final DataRow params) {
        checkHelper.checkParams(params, new String[]{"aiot_data", "aorg_code", "adev_code"}, 3L);
        BaseMessage iotBaseMessage = params.getObject("aiot_data", BaseMessage.class);
        String iotMsgId = iotBaseMessage.getId();
        Map<String, Object> smtBodyMapRow = (Map<String, Object>) iotBaseMessage.getBody();
        String aorgCode = params.getString("aorg_code");
        String adevCode = params.getString("adev_code");
        if (!"feeder-info".equals(CurrencyMapUtils.getString(smtBodyMapRow, "subType"))) {
            return;
        }
        // Feeder entries are filtered to operateType 1 before any database access, so a report
        // with no loading entries costs no query.
        List<Map<String, Object>> feedersList = (List<Map<String, Object>>) CurrencyMapUtils.getObject(smtBodyMapRow, "feeders");
        feedersList = feedersList.stream().filter(feederMap ->
                        NumberUtils.equal(CurrencyMapUtils.getNumeric(feederMap, "operateType"), BigDecimal.ONE)

                ).collect(Collectors.toList());
        if (feedersList.isEmpty()) {
            return;
        }

        //根据设备编码和规格 查询出设备配置
        String devJointSql = " select bs_dev_joint.auto_ld_type,bs_dev_joint.prc_feed_check,bs_dev_md_smt.is_need_bind," +
                "bs_dev_md_smt.fed_bind_type,bs_dev.dmd_code  from bs_dev  left join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code" +
                " and bs_dev.dmd_code = bs_dev_md.dmd_code left join bs_dev_md_smt on bs_dev_md_smt.org_code = bs_dev_md.org_code" +
                " and bs_dev_md_smt.dmd_code = bs_dev_md.dmd_code  left join bs_dev_joint on bs_dev.org_code = bs_dev_joint.org_code and bs_dev.dev_code = bs_dev_joint.dev_code" +
                " where bs_dev.org_code=:org_code and bs_dev.dev_code =:dev_code and bs_dev_md.dmd_type=:dmd_type"
                ;
        DataRow devJointParam = DataRowImpl.create();
        devJointParam.setObject("org_code", aorgCode);
        devJointParam.setObject("dev_code", adevCode);
        devJointParam.setObject("dmd_type", 2);
        // Uses the same configuration query as the other paths. The first row wins, and an empty
        // result ends the call silently.
        DataTable devJointTable = masterDaoHelper.selectTop(devJointSql, devJointParam, 1);
        if (devJointTable.isEmpty()) {
            return;
        }
        DataRow devJoinRow = devJointTable.get(0);
        Integer autiLdType = devJoinRow.getInt("auto_ld_type");
        String prcFeedCheck = devJoinRow.getString("prc_feed_check");
        //0的情况下，无论配置是什么，直接不执行
        String aisNeedBind = devJoinRow.getString("is_need_bind");
        Integer afedBindType = devJoinRow.getInt("fed_bind_type");
        if (0 == autiLdType) {
            return;
        }
        //设备规格未配置绑定时预警
        String txt = "";
        // The binding warning record has no order code, because the report names none. It is
        // attached to the first loading feeder and ends the call.
        if ("n".equals(aisNeedBind)) {
            txt = messageHelper.getAsFormat("smt.msg.0171", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, devJoinRow.getString("dmd_code"));
        } else if (0 == afedBindType) {
            txt = messageHelper.getAsFormat("smt.msg.0172", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, devJoinRow.getString("dmd_code"));
        }
        if (StringUtils.isNotBlank(txt)) {

            DataRow addFedsPreldRow = DataRowImpl.create();
            addFedsPreldRow.setObject("remark", txt);
            addFedsPreldRow.setObject("dev_code", adevCode);
            addFedsPreldRow.setObject("org_code", aorgCode);
            smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, feedersList.get(0));
            return;
        }
        // As in the unload path, only auto_ld_type 1 continues; other non-zero types end after the
        // binding checks.
        if (1 != autiLdType) {
            //只用管自动，可以流程上料
            return;
        }
        //是否需要新增异常016
        boolean isAddExce016 = false;
        //查询异常exce_016是否启用
        DataRow exceParam = DataRowImpl.create();
        exceParam.setObject("org_code", aorgCode);
        exceParam.setObject("exce_code", "exce_016");
        // The exce_016 switch follows the same rule as the order path: the row exists, is_valid is
        // 'y' and prc_feed_check is 'y'.
        DataRow exceRow = checkHelper.checkData("bs_exce", exceParam, 0L);
        if (exceRow != null) {
            if ("y".equals(exceRow.getString("is_valid"))) {
                if ("y".equals(prcFeedCheck)) {
                    isAddExce016 = true;
                }
            }
        }

        //已处理的料组
        List<String> asubArr = new ArrayList<>(16);
        //料号、对应的电子料(料组)
        Map<String, String> asnMap = new HashMap<>(16);
        // All record fields are reset at the start of each feeder, so order and LPN data from one
        // feeder do not carry into the next record.
        for (Map<String, Object> dsFeederMap : feedersList) {
            String asubCode = dsFeederMap.get("subId").toString();
            String aposCode = dsFeederMap.get("posLoc").toString();
            //料编
            String asn = dsFeederMap.get("serailNo").toString();
            //预警内容及上料参数
            String alpn = "";
            String txtMsg = "";
            String alpnId = "";
            String afeederCode = "";
            BigDecimal amninc = BigDecimal.ZERO;
            String amoCode = "";
            String aplCode = "";
            // Status 3 stays on every record this path writes itself. This path never sets 2, 4 or
            // 5.
            Integer afedSlStat = 3;
            // A blank serial gives smt.msg.0173. Unlike the order path there is no FEEDERARRANGE
            // fallback, because without an order a position alone cannot select a binding.
            if (StringUtils.isBlank(asn)) {
                String msg = messageHelper.getAsFormat("smt.msg.0173", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode);
                //字段映射
                DataRow addFedsPreldRow = DataRowImpl.create();
                addFedsPreldRow.setObject("remark", msg);
                addFedsPreldRow.setObject("dev_code", adevCode);
                addFedsPreldRow.setObject("mo_code", amoCode);
                addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                addFedsPreldRow.setObject("mn_inc", amninc);
                addFedsPreldRow.setObject("org_code", aorgCode);
                smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                continue;
            }
            //是否查询过，是否需预警
            boolean isExitArr = false;
            if (StringUtils.isNotBlank(afeederCode) && !asubArr.isEmpty()) {
                String finalAfeederCode = afeederCode;
                //查询是否已经有这个值
                isExitArr = asubArr.stream().anyMatch(feederCode -> Objects.equals(feederCode, finalAfeederCode));
            }
            if (isExitArr) {
                continue;
            } else {
                // Same spare lookup as the order path. Unique enabled spares are cached; a
                // disabled spare is recorded with its spare_code and smt.msg.0182 but not cached.
                if (!asnMap.containsKey(asn)) {
                    //料号未查询过，查一遍
                    String spareSql = "select spare_code,is_valid from bs_spare where mf_dev_sn = :asn and org_code=:org_code";
                    DataRow spareParams = DataRowImpl.create();
                    spareParams.setObject("asn", asn);
                    spareParams.setObject("org_code", aorgCode);
                    DataTable spareTable = masterDaoHelper.select(spareSql, spareParams);
                    // Zero or several bs_spare rows produce smt.msg.0180 or smt.msg.0181, and
                    // those records carry no feeder code.
                    if (spareTable.isEmpty()) {
                        //料号明细均不存在
                        txtMsg = messageHelper.getAsFormat("smt.msg.0180", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode, asn);
                    } else if (spareTable.size() > 1) {
                        //料号对应多条明细
                        txtMsg = messageHelper.getAsFormat("smt.msg.0181", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode, asn);
                    } else {
                        String spareIsValid = spareTable.get(0).getString("is_valid");
                        if ("n".equals(spareIsValid)) {
                            //电子料为停用
                            txtMsg = messageHelper.getAsFormat("smt.msg.0182", adevCode, iotMsgId, asubCode, aposCode, asn);
                            afeederCode = spareTable.get(0).getString("spare_code");
                        } else {
                            asnMap.put(asn, spareTable.get(0).getString("spare_code"));
                        }
                    }
                    // Any lookup warning ends this feeder with a status 3 record.
                    if (StringUtils.isNotBlank(txtMsg)) {
                        //字段映射
                        DataRow addFedsPreldRow = DataRowImpl.create();
                        addFedsPreldRow.setObject("remark", txtMsg);
                        addFedsPreldRow.setObject("mo_code", amoCode);
                        addFedsPreldRow.setObject("dev_code", adevCode);
                        addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                        addFedsPreldRow.setObject("feeder_code", afeederCode);
                        addFedsPreldRow.setObject("org_code", aorgCode);
                        smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                        continue;
                    }

                }

            }
            // Reached once the serial is in asnMap. afeederCode is the cached spare_code used by
            // the binding search.
            afeederCode = asnMap.get(asn);


            if (afeederCode.equals(asnMap.get(asn))) {

                // Searches bound stat 1 or 2 rows of the spare in any order within the window. The
                // ascending sort puts stat 1 first, so a first row in stat 2 means the spare has
                // no stat 1 binding at all.
                String dsMnLpnSql = " select b.mo_code,a.dev_code,a.lpn_mp_stat,a.sub_code,a.pos_code ,b.mo_stat,a.pl_code,a.mn_inc,a.lpn_id,a.lpn,a.org_code " +
                        " from bs_mn_lpn a  inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code  " +
                        "left join bs_dev c on a.org_code=c.org_code and a.dev_code=c.dev_code " +
                        "where a.org_code=:aorg_code  and a.feeder_code=:afeeder_code  and a.is_bind=:is_bind \n " +
                        " and a.lpn_mp_stat in (:lpn_mp_stats)  and a.mn_out_date between :date1 and :date2  " +
                        "/*60天内*/ order by a.lpn_mp_stat ";
                DataRow dsMnLpnParam = DataRowImpl.create();
                dsMnLpnParam.setObject("aorg_code", aorgCode);
                dsMnLpnParam.setObject("afeeder_code", afeederCode);
                dsMnLpnParam.setObject("is_bind", "y");
                List<Integer> lpnMpStats = new ArrayList<>(16);
                lpnMpStats.add(1);
                lpnMpStats.add(2);
                dsMnLpnParam.setObject("lpn_mp_stats", lpnMpStats);
                // The window runs from beforeOfDay(server time, 60) to the server time, matching
                // the 60-day note inside the SQL.
                dsMnLpnParam.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
                dsMnLpnParam.setDate("date2", masterDaoHelper.getServerDateTime());
                DataTable dsMnLpnTable = masterDaoHelper.select(dsMnLpnSql, dsMnLpnParam);
                // No active binding gives smt.msg.0174 with empty order and plan codes, plus an
                // exce_016 record when enabled.
                if (dsMnLpnTable.isEmpty()) {
                    //料组在上料方案中不存在
                    String msg = messageHelper.getAsFormat("smt.msg.0174", adevCode, messageHelper.get("smt.msg.0186"), iotMsgId, asubCode, aposCode, afeederCode);
                    DataRow addFedsPreldRow = DataRowImpl.create();
                    addFedsPreldRow.setObject("remark", msg);
                    addFedsPreldRow.setObject("mo_code", amoCode);
                    addFedsPreldRow.setObject("dev_code", adevCode);
                    addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                    addFedsPreldRow.setObject("mn_inc", amninc);
                    addFedsPreldRow.setObject("lpn_id", alpnId);
                    addFedsPreldRow.setObject("lpn", alpn);
                    addFedsPreldRow.setObject("feeder_code", afeederCode);
                    addFedsPreldRow.setObject("org_code", aorgCode);


                    // The exception record below takes phase_code from aphase_code, which this
                    // path does not list among its required keys.
                    smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                    //是否需要新增异常016
                    if (isAddExce016) {
                        //当前磁组中所属料无法和该工单进行匹配。
                        DataRow addExceRow = DataRowImpl.create();
                        addExceRow.setObject("org_code", aorgCode);
                        addExceRow.setObject("mo_code", amoCode);
                        addExceRow.setObject("pl_code", aplCode);
                        addExceRow.setObject("phase_code", params.getObject("aphase_code"));
                        addExceRow.setObject("dev_code", adevCode);
                        addExceRow.setObject("sub_code", asubCode);
                        addExceRow.setObject("pos_code", aposCode);
                        addExceRow.setObject("exce_hand_cause", msg);
                        smtProduceCutQtyCommonService.insertBsExceHandle(addExceRow);
                    }
                } else {
                    //取料组对应的第一条模组明细
                    DataRow dsMnLpn = dsMnLpnTable.get(0);
                    // Because the report names no order, the record's order, plan and LPN data
                    // come from the first binding row.
                    amninc = dsMnLpn.getNumeric("mn_inc");
                    alpnId = dsMnLpn.getString("lpn_id");
                    alpn = dsMnLpn.getString("lpn");
                    amoCode = dsMnLpn.getString("mo_code");
                    aplCode = dsMnLpn.getString("pl_code");
                    // All bindings are stat 2. smt.msg.0184 names the first one's order and
                    // station, and the status stays 3.
                    if (2 == dsMnLpn.getInt("lpn_mp_stat")) {
                        String msg = messageHelper.getAsFormat("smt.msg.0184", adevCode, iotMsgId, asubCode, aposCode, asn, dsMnLpn.getString("mo_code"), dsMnLpn.getString("dev_code"), dsMnLpn.getString("sub_code"), dsMnLpn.getString("pos_code"));
                        DataRow addFedsPreldRow = DataRowImpl.create();
                        addFedsPreldRow.setObject("remark", msg);
                        addFedsPreldRow.setObject("mo_code", amoCode);
                        addFedsPreldRow.setObject("dev_code", adevCode);
                        addFedsPreldRow.setObject("fed_sl_stat", afedSlStat);
                        addFedsPreldRow.setObject("mn_inc", amninc);
                        addFedsPreldRow.setObject("lpn_id", alpnId);
                        addFedsPreldRow.setObject("lpn", alpn);
                        addFedsPreldRow.setObject("feeder_code", afeederCode);
                        addFedsPreldRow.setObject("org_code", aorgCode);

                        // An exce_016 record is added under the same switch as for a missing
                        // binding, using the binding's order and plan code.
                        smtProduceCutQtyCommonService.insertFedsPreld(addFedsPreldRow, dsFeederMap);
                        //是否需要新增异常016
                        if (isAddExce016) {
                            //当前磁组中所属料无法和该工单进行匹配。
                            DataRow addExceRow = DataRowImpl.create();
                            addExceRow.setObject("org_code", aorgCode);
                            addExceRow.setObject("mo_code", amoCode);
                            addExceRow.setObject("pl_code", aplCode);
                            addExceRow.setObject("phase_code", params.getObject("aphase_code"));
                            addExceRow.setObject("dev_code", adevCode);
                            addExceRow.setObject("sub_code", asubCode);
                            addExceRow.setObject("pos_code", aposCode);
                            addExceRow.setObject("exce_hand_cause", msg);
                            smtProduceCutQtyCommonService.insertBsExceHandle(addExceRow);
                        }
                    } else {
                        // A stat 1 binding is passed with the spare code and the reported serial.
                        // Only the first row is passed, whereas the order path passes every row
                        // matching the reported station. This method writes no record itself in
                        // this case.
                        DataRow addRow = DataRowImpl.create();
                        addRow.setObject("feeder_code", afeederCode);
                        addRow.setObject("iot_mf_dev_sn", asn);
                        smtProduceCutQtyCommonService.checkSubAndAddPreldRowByNoMo(dsMnLpn, addRow);
                    }
                }

            }
        }
    }
}
