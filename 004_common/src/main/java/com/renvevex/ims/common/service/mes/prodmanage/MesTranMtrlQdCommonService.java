/*
 * Turns quantity-check and material-transfer save requests into calls on the underlying transfer
 * service, and runs a batch of such saves in parallel. A single save normalises its parameters,
 * filling defaults and "-" placeholders and looking up the phase row when it is not supplied,
 * before delegating. The batch path groups rows by organisation and MO and splits each MO's rows
 * into groups that share materials or feeders. Each group is saved in its own task, the MO order
 * records are updated and a timing log entry is written. Failure messages from all tasks are
 * gathered into one summary row.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MesTranMtrlQdCommonService extends BaseService {

    @Autowired
    private MesTranMtrlQdService mesTranMtrlQdService;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    @Autowired
    private SystemThreadHelper systemThreadHelper;

    private Logger logger = LoggerFactory.getLogger(MesTranMtrlQdCommonService.class);

    /**
     * Validates the required keys, marks the call as external, then leaves all quantity rules to
     * the underlying service's validateQty.
     */
    public void tranMtrlQdCheckQty(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code", "lpn_id", "lpn", "mn_inc", "qty"}, 5L);
        params.setObject("is_external_invoke", "y");
        this.mesTranMtrlQdService.validateQty(params);
    }

    /**
     * Builds a fresh parameter row from the input plus normalised values and passes it to the
     * underlying save, so the caller's row is not changed by the defaults written here.
     */
    public void tranMtrlQdSave(DataRow params) {

        this.checkHelper.checkParams(params, new String[]{"org_code", "phase_type", "mo_code", "lpn_id", "lpn",
                "main_code", "qty", "mn_inc", "pl_code_t", "wp_code_t", "dev_code_t",
                "sub_code_t", "pos_code_t", "is_wrqueue"}, 5L);

        // Optional flags default here: cross flag "n", external invoke "y", batch "n", bind feeder
        // "y"; an empty value counts as absent.
        String enableCrsSl = params.existsAndNotEmpty("enable_crs_sl") ? params.getString("enable_crs_sl") : "n";
        String isExternalInvoke = params.existsAndNotEmpty("is_external_invoke") ? params.getString("is_external_invoke") : "y";
        String isBatch = params.existsAndNotEmpty("is_batch") ? params.getString("is_batch") : "n";
        String bindFeeder = params.existsAndNotEmpty("bind_feeder") ? params.getString("bind_feeder") : "y";

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        DataRow bsPhaseRow = null;
        // Batch callers pass the phase row already fetched once per MO, which avoids two lookups
        // per row; single calls fetch it here.
        if (params.notExistsOrIsEmpty("bs_phase_row")) {
            bsPhaseRow = this.getBsPhaseInfoByMoCode(orgCode, moCode);
        } else {
            bsPhaseRow = params.getObject("bs_phase_row", DataRow.class);
        }

        int phaseType = params.getInt("phase_type");
        String subCodeT = null;
        String posCodeT = null;
        String feederCode = null;
        String wuCodeT = null;
        // Phase type 2 needs a feeder code plus sub and position codes and uses "-" for the
        // work-unit code; any other type needs wu_code_t and uses "-" for the other three, so the
        // save always receives all four keys.
        if (phaseType == 2) {
            this.checkHelper.checkParams(params, new String[]{"feeder_code"}, 1L);
            this.checkHelper.checkParams(params, new String[]{"sub_code_t", "pos_code_t"}, 5L);
            subCodeT = params.getString("sub_code_t");
            posCodeT = params.getString("pos_code_t");
            feederCode = params.getString("feeder_code");
            wuCodeT = "-";
        } else {
            this.checkHelper.checkParams(params, new String[]{"wu_code_t"}, 5L);
            wuCodeT = params.getString("wu_code_t");
            subCodeT = "-";
            posCodeT = "-";
            feederCode = "-";
        }

        String isRcv = params.existsAndNotEmpty("is_rcv") ? params.getString("is_rcv") : "n";
        String rcvBy = params.existsAndNotEmpty("rcv_by") ? params.getString("rcv_by") : null;
        Date rcvDate = params.existsAndNotEmpty("rcv_date") ? params.getDate("rcv_date") : null;
        // A missing out_qc becomes 0, and missing receiver and receive date become null.
        int outQc = params.existsAndNotEmpty("out_qc") ? params.getInt("out_qc") : 0;

        DataRow qdParams = DataRowImpl.create();
        qdParams.addAll(params);
        qdParams.setObject("sub_code_t", subCodeT);
        qdParams.setObject("pos_code_t", posCodeT);
        qdParams.setObject("feeder_code", feederCode);
        qdParams.setObject("wu_code_t", wuCodeT);
        qdParams.setObject("enable_crs_sl", enableCrsSl);
        qdParams.setObject("is_external_invoke", isExternalInvoke);
        qdParams.setObject("is_rcv", isRcv);
        qdParams.setObject("rcv_by", rcvBy);
        qdParams.setObject("rcv_date", rcvDate);
        qdParams.setObject("out_qc", outQc);
        qdParams.setObject("bs_phase_row", bsPhaseRow);
        qdParams.setObject("is_batch", isBatch);
        qdParams.setObject("bind_feeder", bindFeeder);

        // opt_src_type and evt_code are copied only when present; otherwise they stay as copied by
        // addAll.
        if (params.existsAndNotEmpty("opt_src_type")) {
            qdParams.setObject("opt_src_type", params.getObject("opt_src_type"));
        }

        if (params.existsAndNotEmpty("evt_code")) {
            qdParams.setObject("evt_code", params.getObject("evt_code"));
        }

        // A plain list of serial numbers becomes a table with one row per entry, each holding only
        // an "sn" column, passed as sn_table.
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", ArrayList.class);
            DataTable snTable = new DataTable();
            snList.forEach(x -> {
                DataRow snRow = DataRowImpl.create();
                snRow.setObject("sn", x);
                snTable.add((DataRowImpl) snRow);
            });
            qdParams.setObject("sn_table", snTable);
        }

        this.mesTranMtrlQdService.save(qdParams);
    }

    /**
     * Reads the MO row for the organisation and MO code, then reads the phase row keyed by
     * organisation, MO code and the MO's phase_code, reusing the same parameter row.
     */
    private DataRow getBsPhaseInfoByMoCode(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);

        String phaseCode = bsMoRow.getString("phase_code");

        p.setObject("phase_code", phaseCode);
        return this.checkHelper.checkData("bs_phase", p, 5L);
    }

    /**
     * Thin pass-through to the service; the batch calls it before saving an MO's rows.
     */
    public void insertBsMtrlOptFg(DataRow params) {
        this.mesTranMtrlQdService.insertBsMtrlOptFg(params);
    }

    /**
     * Pass-through counterpart used in the batch's finally block.
     */
    public void removeBsMtrlOptFg(DataRow params) {
        this.mesTranMtrlQdService.removeBsMtrlOptFg(params);
    }

    /**
     * Returns total, success, failure and the failure messages, where failure is the number of
     * collected messages and success is total minus that. A row that throws inside its task adds
     * one message, so three rows with one error give 3, 2, 1.
     */
    public DataRow tranMtrlQdBatch(DataTable dataTable) {
        List<String> failureMsgList = new ArrayList<>();
        if (dataTable.isNotEmpty()) {
            // Taken once before the MO loop, so every logged duration runs from the start of the
            // whole batch to the end of the current MO.
            long begin = System.currentTimeMillis();
            dataTable.forEach(x -> {
                // The second check applies level 1L to the full key list, including mo_code_t,
                // which the single save does not ask for.
                this.checkHelper.checkParams(x, new String[]{"org_code", "mo_code"}, 5L);
                this.checkHelper.checkParams(x, new String[]{"org_code", "phase_type", "mo_code", "lpn_id", "lpn",
                        "main_code", "qty", "mn_inc", "pl_code_t", "mo_code_t", "wp_code_t", "dev_code_t",
                        "sub_code_t", "pos_code_t", "is_wrqueue"}, 1L);
                x.setObject("is_batch", "y");

                // A missing is_check_opt_fg becomes "y", but only the first row of each MO group
                // is read later, so that row decides for the whole MO.
                if (x.notExistsOrIsEmpty("is_check_opt_fg")) {
                    x.setObject("is_check_opt_fg", "y");
                }

            });

            // Keys join organisation and MO code with no separator; each entry holds all batch
            // rows for one MO in input order.
            Map<String, List<DataRow>> moGroupMap = (Map) dataTable.stream().collect(Collectors.groupingBy(x -> x.getString("org_code") + x.getString("mo_code")));

            for (Map.Entry<String, List<DataRow>> moEntry : moGroupMap.entrySet()) {
                List<Executeable<List<String>>> executeableList = new ArrayList<>();
                List<DataRow> currentMoDataRowList = moEntry.getValue();
                DataRow tmpRow = currentMoDataRowList.get(0);

                String orgCode = tmpRow.getString("org_code");
                String moCode = tmpRow.getString("mo_code");
                // The target MO code comes from the first row only and is used for the second
                // order update after all saves.
                String moCodeT = tmpRow.getString("mo_code_t");

                String isCheckOptFg = tmpRow.getString("is_check_opt_fg");

                if (StringUtils.equals(isCheckOptFg, "y")) {
                    DataRow mtrlOptFgParam = DataRowImpl.create();
                    mtrlOptFgParam.setObject("org_code", orgCode);
                    mtrlOptFgParam.setObject("mo_code", moCode);
                    // The material-operation flag is inserted before any save of this MO and
                    // removed after all its tasks finish, also when collecting the results or an
                    // order update throws.
                    this.insertBsMtrlOptFg(mtrlOptFgParam);
                }

                try {
                // Fetched once per MO and set on every row, so tranMtrlQdSave skips its own
                // lookup.
                DataRow bsPhaseRow = this.getBsPhaseInfoByMoCode(orgCode, moCode);
                List<DataRow> bsMnMtrlList = this.getBsMnMtrlList(orgCode, moCode);

                Map<String, List<DataRow>> mnMtrlMainGroupMap = bsMnMtrlList.stream()
                        .collect(Collectors.groupingBy(x -> x.getString("main_code")));

                // Main-code groups sharing any mtrl_code are merged, so materials linked through
                // substitutes end up in one group.
                mnMtrlMainGroupMap = this.mergeGroupFrom(mnMtrlMainGroupMap, "mtrl_code");

                // group key -> all material codes (main and substitutes) belonging to that group
                Map<String, Set<String>> tmpMnMtrlSetList = new HashMap<>();
                mnMtrlMainGroupMap.forEach((k, v) -> {
                    Set<String> mtrlCodeSet = v.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
                    Set<String> mainCodeSet = v.stream().map(x -> x.getString("main_code")).collect(Collectors.toSet());
                    mtrlCodeSet.addAll(mainCodeSet);

                    tmpMnMtrlSetList.put(k, mtrlCodeSet);
                });

                // Batch rows are placed in the material group that lists their mtrl_code, and
                // groups sharing a feeder are then merged, so rows that use the same material or
                // feeder are saved in the same task, one after another.
                Map<String, List<DataRow>> tmpGroupMap = this.groupReferTo(tmpMnMtrlSetList, currentMoDataRowList);
                tmpGroupMap = this.mergeGroupFrom(tmpGroupMap, "feeder_code");
                // Caps the MO at ten parallel tasks by packing whole groups into buckets.
                Map<String, List<DataRow>> rebalanceMap = this.rebalanceMap(tmpGroupMap, 10);

                // each group is saved sequentially in its own task; groups run in parallel
                for (Map.Entry<String, List<DataRow>> entry : rebalanceMap.entrySet()) {
                    List<DataRow> sameMainCodeRowList = entry.getValue();

                    // Each task saves its rows in order; an exception on one row is logged and
                    // recorded as a message, and the remaining rows still run.
                    executeableList.add(() -> {
                        List<String> currentResultList = new ArrayList<>();
                        for (DataRow data : sameMainCodeRowList) {
                            try {

                                if (null != bsPhaseRow) {
                                    data.setObject("bs_phase_row", bsPhaseRow);
                                }

                                this.tranMtrlQdSave(data);
                            } catch (Exception e) {
                                currentResultList.add(e.getMessage());
                                this.logger.error(e.getMessage(), e);
                            }
                        }

                        return currentResultList;
                    });
                }

                // take() returns tasks in completion order, and the loop runs once per task, so
                // every task has finished before the order updates below; an exception from a task
                // itself is rethrown as SystemException.
                CompletionService<List<String>> submitResult = this.systemThreadHelper.submit(executeableList);
                for (int i = 0; i < executeableList.size(); i++) {
                    try {
                        List<String> errList = submitResult.take().get();
                        if (!errList.isEmpty()) {
                            failureMsgList.addAll(errList);
                        }
                    } catch (Exception e) {
                        throw new SystemException(e.getMessage(), e);
                    }
                }

                // The source MO is updated by the back-update method and the target MO by the
                // common one, both with event code EVT_MES00038 on the same reused parameter row.
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("mo_code", moCode);
                p.setObject("evt_code", "EVT_MES00038");
                this.wmsMoCommonService.updateBsMoDtoAndDocLogForBack(p);

                p.setObject("org_code", orgCode);
                p.setObject("mo_code", moCodeT);
                p.setObject("evt_code", "EVT_MES00038");
                this.wmsMoCommonService.updateBsMoDtoAndDocLogCommon(p);

                } finally {
                if (StringUtils.equals(isCheckOptFg, "y")) {
                    DataRow p = DataRowImpl.create();
                    p.setObject("org_code", orgCode);
                    p.setObject("mo_code", moCode);
                    this.removeBsMtrlOptFg(p);
                }
                }

                // Reached only when the MO's processing did not throw; an exception skips the log
                // and ends the batch after the flag is removed.
                long end = System.currentTimeMillis();
                long gap = end - begin;
                this.insertBatchQdImsLog(orgCode, moCode, gap, moEntry);
            }
        }

        int total = dataTable.size();
        int success = total - failureMsgList.size();
        int failure = failureMsgList.size();
        DataRow r = DataRowImpl.create();
        r.setObject("total", total);
        r.setObject("success", success);
        r.setObject("failure", failure);
        r.setObject("failure_msg_list", failureMsgList);

        return r;
    }

    private DataRow getMoInfo(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return this.checkHelper.checkData("bs_mo", p, 5L);
    }

    /**
     * Returns the code, main code and main-flag columns of material rows whose mn_code equals the
     * MO code, copied into a new modifiable list.
     */
    private List<DataRow> getBsMnMtrlList(String orgCode, String moCode) {
        String sql = " select mtrl_code ,main_code ,is_main  from bs_mn_mtrl \n" +
                " where org_code=:org_code and mn_code =:mo_code \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataTable table = this.masterDaoHelper.select(sql, p);
        return new ArrayList<>(table.getRows());
    }

    /**
     * The remark is built from message key mes.msg.0973 with the MO code, the MO's row count and
     * the elapsed seconds.
     */
    private void insertBatchQdImsLog(String orgCode, String moCode, long gap, Map.Entry<String, List<DataRow>> moEntry) {
        List<DataRow> rowList = moEntry.getValue();

        // elapsed milliseconds converted to seconds
        BigDecimal gapBigDecimal = new BigDecimal(gap + "");
        // Milliseconds become seconds with three decimals, rounded down; for example 1234 ms gives
        // 1.234 and 61 ms gives 0.061.
        BigDecimal takes = NumberUtils.divide(gapBigDecimal, 1000, 3, RoundingMode.DOWN);

        DataRow p = DataRowImpl.create();
        p.setObject("log_type", "m");
        p.setObject("doc_code", moCode);

        String remark = this.messageHelper.getAsFormat("mes.msg.0973", new Object[]{moCode,
                rowList.size(), takes});

        p.setObject("remark", remark);

        this.masterDaoHelper.insertImsLog(p);
    }

    // assigns each row to the first group whose code set contains its mtrl_code, else to its own group
    private Map<String, List<DataRow>> groupReferTo(Map<String, Set<String>> referMap, List<DataRow> rowList) {
        // If a code appears in several sets, the first match in the map's iteration order wins;
        // unmatched rows are keyed by their own mtrl_code, so rows sharing that code still group
        // together.
        Map<String, List<DataRow>> groupList = new HashMap<>();

        for (DataRow dataRow : rowList) {
            String mtrlCode = dataRow.getString("mtrl_code");
            String groupKey = null;
            for (Map.Entry<String, Set<String>> entry : referMap.entrySet()) {
                String key = entry.getKey();
                Set<String> set = entry.getValue();
                if (set.contains(mtrlCode)) {
                    groupKey = key;
                    break;
                }
            }

            if (null == groupKey) {
                groupKey = mtrlCode;
            }

            List<DataRow> currentGroupList = null;
            if (groupList.containsKey(groupKey)) {
                currentGroupList = groupList.get(groupKey);
            } else {
                currentGroupList = new ArrayList<>();
            }

            currentGroupList.add(dataRow);
            groupList.put(groupKey, currentGroupList);
        }

        return groupList;
    }

    // merges a group with every already collected group sharing any value of the given column
    private Map<String, List<DataRow>> mergeGroupFrom(Map<String, List<DataRow>> mainCodeGroupMap, String columnName) {
        Map<String, List<DataRow>> resultListMap = new HashMap<>();

        // The first entry is taken as is; each later entry is compared with every collected group
        // by the set of non-empty values in the column.
        for (Map.Entry<String, List<DataRow>> entry : mainCodeGroupMap.entrySet()) {
            String mainCode = entry.getKey();
            List<DataRow> sameMainCodeList = entry.getValue();

            if (resultListMap.size() <= 0) {
                resultListMap.put(mainCode, sameMainCodeList);
            } else {

                boolean find = false;

                Set<String> sameMainCodeColumnNameSet = sameMainCodeList.stream()
                        .filter(x -> x.existsAndNotEmpty(columnName))
                        .map(x -> x.getString(columnName))
                        .collect(Collectors.toSet());

                // An entry with no values in the column is never merged and is kept as its own
                // group.
                if (null != sameMainCodeColumnNameSet && sameMainCodeColumnNameSet.size() > 0) {
                    List<DataRow> targetList = null;
                    Iterator<Map.Entry<String, List<DataRow>>> it = resultListMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, List<DataRow>> resultEntry = it.next();
                        List<DataRow> resultBsMnLpnRowList = resultEntry.getValue();
                        Set<String> columnNameSet = resultBsMnLpnRowList.stream()
                                .filter(x -> x.existsAndNotEmpty(columnName))
                                .map(x -> x.getString(columnName))
                                .collect(Collectors.toSet());

                        Collection tmp = CollectionUtils.intersection(sameMainCodeColumnNameSet, columnNameSet);
                        if (tmp.size() > 0) {
                            // The first overlapping group takes in the new rows; any further
                            // overlapping group is emptied into that same list and removed. For
                            // example, with A{x} and B{y} collected, C{x,y} joins A, then B joins
                            // A, leaving one group.
                            if (null == targetList) {
                                // The lists are extended in place, so the lists passed in are
                                // changed as well.
                                resultBsMnLpnRowList.addAll(sameMainCodeList);
                                targetList = resultBsMnLpnRowList;
                                find = true;
                            } else {
                                targetList.addAll(resultBsMnLpnRowList);
                                it.remove();
                            }
                        }
                    }
                }

                if (!find) {
                    resultListMap.put(mainCode, sameMainCodeList);
                }
            }
        }

        return resultListMap;
    }

    // packs the groups into at most 'limit' buckets, always filling the currently smallest one
    private Map<String, List<DataRow>> rebalanceMap(Map<String, List<DataRow>> map, int limit) {
        if (map.size() <= limit) {
            return map;
        }

        // A min-heap ordered by list size, so poll() always returns the currently smallest bucket.
        PriorityQueue<List<DataRow>> priorityQueue = new PriorityQueue<>(Comparator.comparing(List<DataRow>::size));

        for (int i = 0; i < limit; i++) {
            priorityQueue.add(new ArrayList<>());
        }

        for (List<DataRow> rows : map.values()) {
            // A list is taken out before it grows and put back after, so the heap reorders it by
            // its new size. Groups are never split, so their rows stay in one task.
            List<DataRow> smallestList = priorityQueue.poll();
            smallestList.addAll(rows);
            priorityQueue.add(smallestList);
        }

        // Because there are more groups than buckets and empty buckets are filled first, every
        // bucket ends up non-empty; the result is keyed "0" up to limit minus one.
        Map<String, List<DataRow>> resultMap = new HashMap<>();
        int index = 0;
        while (!priorityQueue.isEmpty()) {
            resultMap.put("" + index++, priorityQueue.poll());
        }

        return resultMap;
    }

}
