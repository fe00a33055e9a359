/*
 * Backs a low-stock warning board. The base select and both SubDataModels end in where 1 = 2, so
 * they only describe column shapes and return no rows. The data comes from three POST endpoints
 * that turn the caller's ext settings into per-org parameters and restrict them to orgs the user
 * may select. They then call WmsStoreLowForMesService for material, bill and work-order warnings,
 * while getBoardConfigParams reads the board settings.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForMesService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "wms/wmsStoreLowForMesWarnBoard")
public class WmsStoreLowForMesWarnBoardModel extends MasterDataModel {
    @Autowired
    private WmsStoreLowForMesService wmsStoreLowForMesService;


    public WmsStoreLowForMesWarnBoardModel() {
        setModelCode("wms_store_low_for_mes_warn_board");
        setTableName("bs_mo_mtrlloc");
        // The joins on 1=2 only contribute name columns. wms_remain_dpart_str is the column that
        // queryMtrlLowerWarnData fills from remain_dpart.
        setBaseSelectSql("select a.org_code,a.mo_code,a.std_cy,a.pl_code,a.wp_code,a.dev_code,a.dosage,a.mtrl_code,a.wu_code, \n"
                + "a.remain_board,a.remain_qty_s,a.phase_code,a.prod_code,a.alarm_bdate,a.mp_qty_all,a.mo_stat,a.p_qty,\n"
                + "b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.pack_qty, \n"
                + "c.prod_name,c.prod_desc, \n"
                + "d.pl_name, \n"
                + "e.tn_qty_s, \n"
                + "a.p_qty wms_lack_qty , \n"
                + "'' wms_remain_dpart_str \n"
                + "from wms_alarm_log a \n"
                + "left join bs_mtrl b on 1=2 \n"
                + "left join vi_bs_prod c on 1=2 \n"
                + "left join bs_pl d on 1=2 \n"
                + "left join bs_mn_mtrl e on 1=2 \n"
                + "where 1 = 2 \n"
        );

        // Aliases map bs_mo fields to other names, such as bom_ver as pl_name, fout_by_name and
        // prod_name; no values appear because no row matches.
        SubDataModel wmsMoLowForSmtWarnBoardModel = new SubDataModel("wms_mo_low_for_mes_warn_board");
        wmsMoLowForSmtWarnBoardModel.setTableName("bs_mo");
        wmsMoLowForSmtWarnBoardModel.setBaseSelectSql(" select mo_code,cust_code,prod_code,p_qty,mo_stat,mo_mp_stat,mtrl_mp_stat, \n"
                + " pt_code pl_code,mo_mp_bdate pbdate, \n"
                + " bom_ver pl_name, created_by fout_by, \n"
                + " bom_ver fout_by_name,created_date fout_date,bom_ver prod_name,cancel_cause prod_desc \n"
                + " from bs_mo where 1 = 2 \n"
        );
        add(wmsMoLowForSmtWarnBoardModel);

        SubDataModel wmsMnLowForSmtWarnBoardModel = new SubDataModel("wms_mn_low_for_mes_warn_board");
        wmsMnLowForSmtWarnBoardModel.setTableName("wms_mn");
        // For wms_mn, pmn_code doubles as mo_code, and pmn_plan_qty fills three quantity columns.
        wmsMnLowForSmtWarnBoardModel.setBaseSelectSql("select pmn_code, pmn_code mo_code, pmn_type wave_ref_type, \n"
                + "pmn_plan_qty mtrl_cn,pmn_plan_qty audit_qty,pmn_plan_qty audit_uncmp_qty \n"
                + "from wms_mn where 1 = 2 \n"
        );
        add(wmsMnLowForSmtWarnBoardModel);


    }

    @ResponseBody
    @RequestMapping(value = "/getBoardConfigParams", method = RequestMethod.POST)
    public DataRow getBoardConfigParams(@RequestBody final Params params) {
        // phase_type is forced to 1, overwriting any value the caller sent, before the service
        // reads the settings.
        params.setInt("phase_type", 1);
        return this.wmsStoreLowForMesService.getBoardConfigParams(params);
    }

    @ResponseBody
    @RequestMapping(value = "/queryMtrlLowerWarnData", method = RequestMethod.POST)
    public DataTable queryMtrlLowerWarnData(@RequestBody SelectParams selectParams) {
        // ext carries the board settings; without mtrl_alarm, every permitted org is queried with
        // no line filter.
        DataRow extParams = selectParams.getExt();

        Map<String, List<String>> orgMap = new HashMap<>(16);
        Map<String, List<String>> orgPhaseMap = new HashMap<>(16);
        if (extParams.existsAndNotEmpty("mtrl_alarm")) {
            DataTable plTable = extParams.getObject("mtrl_alarm", DataTable.class);
            // Each mtrl_alarm row adds its pl_code to orgMap, or its phase_code to orgPhaseMap,
            // under its org. Take one row for org A with pl_code L1 and another for org A with a
            // blank pl_code and phase P1. They give orgMap {A:[L1]} and orgPhaseMap {A:[P1]}, so
            // org A is queried twice.
            plTable.forEach(row -> {
                String rowOrgCode = row.getString("org_code");
                String plCode = row.getString("pl_code");
                String phaseCode = row.getString("phase_code");

                // Only a non-blank pl_code is added here. An org whose rows all lack pl_code gets
                // no orgMap entry.
                if (StringUtils.isNotBlank(plCode)) {
                    List<String> plCodeList = new ArrayList<>();
                    if (orgMap.containsKey(rowOrgCode)) {
                        plCodeList = orgMap.get(rowOrgCode);
                    }
                    plCodeList.add(plCode);
                    orgMap.put(rowOrgCode, plCodeList);
                }

                // A row with a blank pl_code queues its phase code instead, so that org is queried
                // by phase.
                if (StringUtils.isBlank(plCode)) {
                    List<String> phaseCodeList = new ArrayList<>();
                    if (orgPhaseMap.containsKey(rowOrgCode)) {
                        phaseCodeList = orgPhaseMap.get(rowOrgCode);
                    }
                    phaseCodeList.add(phaseCode);
                    orgPhaseMap.put(rowOrgCode, phaseCodeList);
                }
            });
            // retainAll on a key set removes the map entries for orgs the user may not select, so
            // those orgs are never queried.
            Collection<String> orgPowerList = authorityHelper.getOrgList("select");
            orgMap.keySet().retainAll(orgPowerList);
            orgPhaseMap.keySet().retainAll(orgPowerList);
        } else {
            Collection<String> orgCodeList = authorityHelper.getOrgList("select");
            orgCodeList.forEach(orgCode -> {
                // A null list makes the loop below send only aorg_code, without apl_codes.
                orgMap.put(orgCode, null);
            });
        }

        DataTable resultData = new DataTable();
        // One service call per org; each call's store_lower_data table is merged into resultData.
        for (String orgCode : orgMap.keySet()) {
            DataRow queryParams = DataRowImpl.create();
            queryParams.setObject("aorg_code", orgCode);
            // isNotEmpty treats null and empty alike, so both leave apl_codes unset.
            if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
                queryParams.setObject("apl_codes", orgMap.get(orgCode));
            }

            DataRow result = wmsStoreLowForMesService.wmsStoreLowerForMes(queryParams);
            DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }

        // Phase-based orgs are queried after line-based ones, with aphase_codes in place of
        // apl_codes; in the else branch this map stays empty.
        for (String orgCode : orgPhaseMap.keySet()) {
            DataRow queryParams = DataRowImpl.create();
            queryParams.setObject("aorg_code", orgCode);
            if (CollectionUtils.isNotEmpty(orgPhaseMap.get(orgCode))) {
                queryParams.setObject("aphase_codes", orgPhaseMap.get(orgCode));
            }

            DataRow result = wmsStoreLowForMesService.wmsStoreLowerForMes(queryParams);
            DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }

        // Rows from all calls are ordered by lower_tag, highest first, across orgs.
        List<DataRowImpl> datas = resultData.stream()
                .sorted(Comparator.comparing(row -> row.getNumeric("lower_tag"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // global_id is renumbered 1, 2, 3 and so on in sorted order, so it is unique only within
        // this response.
        LongAdder seq = new LongAdder();
        datas.forEach(row -> {
            seq.increment();
            row.setLong("global_id", seq.longValue());

            // remain_dpart goes through BsUtils.mintueToSecondConvert, is truncated to long by the
            // cast, and is formatted by BsUtils.convertToHourMinutesSecond. The raw column is then
            // removed from the row.
            row.setString("wms_remain_dpart_str", BsUtils.convertToHourMinutesSecond(
                    (long) BsUtils.mintueToSecondConvert(row.getNumeric("remain_dpart"))));
            row.remove("remain_dpart");
        });
        // The table's rows are replaced by the sorted list, so the response keeps the new order.
        resultData.clearRows();
        resultData.addRows(datas);
        return resultData;
    }

    @ResponseBody
    @RequestMapping(value = "/queryBillWarnData", method = RequestMethod.POST)
    public DataTable queryBillWarnData(@RequestBody SelectParams selectParams) {
        DataRow extParams = selectParams.getExt();

        Collection<String> orgList = new ArrayList<>();
        // Org codes from mn_alarm keep their given order, including repeats, but only if the user
        // may select that org; if none is permitted the list is empty.
        if (extParams.existsAndNotEmpty("mn_alarm")) {
            DataTable orgTable = extParams.getObject("mn_alarm", DataTable.class);
            Collection<String> orgPowerList = authorityHelper.getOrgList("select");
            orgList = orgTable.stream().map(row -> row.getString("org_code"))
                    .filter(orgPowerList::contains).collect(Collectors.toList());
        } else {
            orgList = authorityHelper.getOrgList("select");
        }
        // Unlike the other endpoints, all orgs go to the service in one call as aorg_codes, and
        // its table is returned unchanged.
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("aorg_codes", orgList);
        return wmsStoreLowForMesService.wmsBillWarnForMes(queryParams);
    }

    @ResponseBody
    @RequestMapping(value = "/queryMoWarnData", method = RequestMethod.POST)
    public DataTable queryMoWarnData(@RequestBody SelectParams selectParams) {
        DataRow extParams = selectParams.getExt();

        Map<String, List<String>> orgMap = new HashMap<>(16);

        if (extParams.existsAndNotEmpty("mo_alarm")) {
            DataTable phaseTable = extParams.getObject("mo_alarm", DataTable.class);
            // Every mo_alarm row adds its phase_code to its org's list with no blank check, so a
            // blank phase code is passed on too.
            phaseTable.forEach(row -> {
                String rowOrgCode = row.getString("org_code");
                String plCode = row.getString("phase_code");

                List<String> phaseCodeList = new ArrayList<>();
                if (orgMap.containsKey(rowOrgCode)) {
                    phaseCodeList = orgMap.get(rowOrgCode);
                }
                phaseCodeList.add(plCode);
                orgMap.put(rowOrgCode, phaseCodeList);
            });
            Collection<String> orgPowerList = authorityHelper.getOrgList("select");
            // Orgs the user may not select are dropped from the map before any query runs.
            orgMap.keySet().retainAll(orgPowerList);
        } else {
            Collection<String> orgCodeList = authorityHelper.getOrgList("select");
            orgCodeList.forEach(orgCode -> {
                orgMap.put(orgCode, null);
            });
        }

        DataTable resultData = new DataTable();
        for (String orgCode : orgMap.keySet()) {
            DataRow queryParams = DataRowImpl.create();
            // aorg_codes is sent here as a one-element list, while queryMtrlLowerWarnData sends a
            // single aorg_code.
            queryParams.setObject("aorg_codes", Collections.singletonList(orgCode));
            if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
                queryParams.setObject("aphase_codes", orgMap.get(orgCode));
            }

            // The same mtrl_mp_stat filter from ext goes into every per-org call.
            if (extParams.existsAndNotEmpty("mtrl_mp_stat")) {
                queryParams.setObject("amtrl_mp_stats", extParams.getObject("mtrl_mp_stat", List.class));
            }

            // The merged mo_lower_data tables are returned in HashMap key order, which is
            // unspecified, with no sorting or renumbering.
            DataRow result = wmsStoreLowForMesService.wmsMoWarnForMes(queryParams);
            DataTable lowWarnData = result.getObject("mo_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }
        return resultData;
    }

}
