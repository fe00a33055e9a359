/*
 * Builds picking waves from approved material documents and production orders. queryWaveMn runs
 * one SQL builder per wave reference type to collect open document lines. It then folds those
 * lines into one header row per document and computes how many material codes all documents share.
 * checkBeforeSave checks the chosen documents and caches that query result in the caller's params
 * under _query_wave_mn_result_. saveWave reads the cached result back and inserts the wave, its
 * documents, their lines and its pickers in one master transaction. Before each line is inserted,
 * dealWithWmsWaveMtrl takes the same document line out of any wave still in entry state.
 */
package com.renvevex.ims.common.service.wms.wavemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 优化分析
 */
public class WmsWaveOsAnalyseService extends BaseService {
    /**
     * Source of the organisation parameters read here: bsp023, passed to the queries as point_tag,
     * and bsp143, the default pick_class of a new wave.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Used only to draw a new wave code from the numbering rule WMS_WAVE_CODE.
     */
    @Autowired
    private BsService bsService;

    /**
     获取商品所在的商店列表
     IN: org_code 组织代码
     OUT: store_list 商店列表
     */
    public DataTable getStoreList(DataRow params) {
        // org_code is mandatory. The query returns code and name of the org's stores that are
        // non-virtual, have ppt_type 1 and are valid. An org with no such store gives an empty
        // table rather than an error.
        checkHelper.checkDataRow(params, new String[] { "org_code" }, 3L);
        String sql = "select store_code, store_name from bs_store where org_code = :org_code and is_virtual = 'n' and ppt_type = 1 and is_valid = 'y'";

        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * Chooses the SQL builder from the numeric type. 1 is production, 2 other, 3 over-quota scrap,
     * 4 supplier return, 5 scrap and destroy, 6 customer rejection, 7 rework supply, 9 piecework
     * supply, 10 production order and 11 product sale. Any other value, 8 included, returns a
     * fresh DataTable with no rows. Each builder validates its own required keys, so callers must
     * already have put before_date, and point_tag for type 1, into params.
     */
    private DataTable getWaveMtrlTable(DataRow params, int waveRefType) {
        DataTable mnMtrlDataTable = new DataTable();
        if (waveRefType == 1) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnProdSql(params), params);
        }
        if (waveRefType == 2) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnOtherSql(params), params);
        }
        if (waveRefType == 3) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnBadSql(params), params);
        }
        if (waveRefType == 4) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnSupReturnSql(params), params);
        }
        if (waveRefType == 5) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnScrapSql(params), params);
        }
        if (waveRefType == 6) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnCustomSql(params), params);
        }
        if (waveRefType == 7) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnRepairSql(params), params);
        }
        if (waveRefType == 9) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnProdSupplySql(params), params);
        }
        if (waveRefType == 10) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnMoSql(params), params);
        }
        if (waveRefType == 11) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnProdSellSql(params), params);
        }
        return mnMtrlDataTable;
    }

    /**
     * 优化分析-根据条件查询
     * @param params org_code	组织代码
     *        wave_ref_type 类型
     * 		  prod_code 商品代码
     * 		  cust_code 客户代码
     * 		  mtype_code 物料类型
     * 		  store_code 店仓代码 多个用逗号隔开
     * @return wave_mn_code_table 查询出的单据代码表
     *         wave_mn_mtrl_table 查询出来的单据所对应的物料表
     *         similar_rate 相似度
     */
    public DataRow queryWaveMn(DataRow params) {
        // wave_ref_type is a comma-separated list of type numbers, for example "1,2,10". Every
        // entry later goes through Integer.parseInt, which does not trim, so entries must be bare
        // digits.
        checkHelper.checkDataRow(params, new String[] { "org_code", "wave_ref_type" }, 3L);

        DataRow result = new DataRowImpl();
        String message = "";
        // 2.检查选择类型
        String orgCode = params.getString("org_code");
        String waveRefTypes = params.getString("wave_ref_type");
        List<String> waveRefTypeList = Arrays.asList(waveRefTypes.split(","));
        // 类型互斥判断（客户拒收、报废销毁、供应商退货，之间互斥，不能在同一单分析中）
        // 1.选择2类型以上时
        boolean isInType = ((waveRefTypeList.size() > 1) && (waveRefTypeList.contains(String.valueOf(3))
                || waveRefTypeList.contains(String.valueOf(5)) || waveRefTypeList.contains(String.valueOf(4))));
        // Types 3, 4 and 5 may only be analysed alone. "3" passes and "1,2" passes, but "1,3" or
        // "4,5" has more than one entry with one of those types and is rejected.
        if (isInType) {
            message = messageHelper.get("wms.msg.0638"); // 客户拒收、报废销毁、供应商退货，之间互斥，不能在同一单分析中
            throw new BusinessException(message);
        }

        // 3.判断生效日期范围
        if (params.existsAndNotEmpty("start_time")) {
            Date startTime = params.getDate("start_time");
            Date endTime = params.getDate("end_time");
            // end_time is read whenever start_time is present. A span of 61 days is rejected and
            // 60 days is accepted. The accepted range is echoed into the result so that a later
            // save sees the same window.
            int timeRange = CoreUtils.differenceOfDaysByMillSecond(startTime, endTime);

            if (timeRange > 60) {
                message = messageHelper.get("wms.msg.0637"); // 生效日期起始时间与结束时间相距最大不能大于60天
                throw new BusinessException(message);
            }
            result.setDate("start_time", startTime);
            result.setDate("end_time", endTime);
        }
        // 5.获取参数
        String bsp023 = this.bsOrgPrmService.getString(orgCode, "bsp023", true); // 业务点替代标识

        // The comma-separated store list is also kept as a List under store_codes. The builders
        // bind that list to their "in (:store_codes)" filters, while store_code stays as the
        // original string for the result.
        if (params.existsAndNotEmpty("store_code")) {
            List<String> storeCodeList = Arrays.asList(params.getString("store_code").split(","));
            params.setObject("store_codes", storeCodeList);
        }
        // Lower bound of 180 days back from the database server's clock. The queries use it twice:
        // to ignore wave lines created earlier than this when excluding already-waved lines, and
        // to limit the bs_mn_lpn rows summed as issued quantity.
        params.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        // The production query falls back to this organisation flag for documents with no
        // phase_code, where the phase parameter cannot decide.
        params.setString("point_tag", bsp023);

        DataTable waveMnMtrlDataTable = new DataTable();
        // 6.1.判断是否按单选
        if (params.existsAndNotEmpty("select_mn_code_table")) {
            // 按单查询
            DataTable selectWaveMnTable = params.getObject("select_mn_code_table", DataTable.class);

            // Path for an explicit selection. Each chosen document is queried on its own, with its
            // ref_mn_code and its own wave_ref_type, instead of one query per type in the list.
            selectWaveMnTable.forEach(drWaveMn -> {
                int waveRefType = drWaveMn.getInt("wave_ref_type");
                // 3.2.查询物料
                DataRow queryParams = new DataRowImpl();
                // A per-document copy, so that ref_mn_code and the defaulted flag never reach the
                // shared params or the next iteration.
                queryParams.addAll(params);
                queryParams.setString("ref_mn_code", drWaveMn.getString("ref_mn_code"));
                // Defaults the flag to "y" for this path only. The exclusion subquery then skips
                // only lines held by waves of wave_stat 1, so lines sitting in entry-state waves
                // are still listed and can be moved.
                if (params.notExistsOrIsEmpty("is_show_not_pick_task_wave")) {
                    queryParams.setString("is_show_not_pick_task_wave", "y");
                }
                DataTable mnMtrlDataTable = getWaveMtrlTable(queryParams, waveRefType);
                // Every fetched table is appended to one combined table of material lines. Its
                // column attributes are aligned to each fetched table before that table's rows are
                // added.
                waveMnMtrlDataTable.assignedColumnAttribute(mnMtrlDataTable);
                waveMnMtrlDataTable.addRows(mnMtrlDataTable.getRows());
            });
        } else {
            // Filter path: one query per listed type over all documents matching the filters, with
            // the flag left as the caller sent it.
            for (String waveRefTypeStr : waveRefTypeList) {
                int waveRefType = Integer.parseInt(waveRefTypeStr);
                DataTable mnMtrlDataTable = getWaveMtrlTable(params, waveRefType);
                waveMnMtrlDataTable.assignedColumnAttribute(mnMtrlDataTable);
                waveMnMtrlDataTable.addRows(mnMtrlDataTable.getRows());
            }
        }

        // 7.构造返回的单据代码临时表
        DataTable waveMnCodeTable = new DataTable();
        // The header table declares fifteen columns, identifying the document, product, customer,
        // phase, pt, pl and organisation, with no material fields.
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("ref_mn_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("wave_ref_type"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("ref_pmn_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("prod_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("prod_name"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("cust_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("cust_name"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("phase_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("phase_name"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("pt_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("pt_name"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("pl_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("pl_name"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("org_code"));
        waveMnCodeTable.setColumnAttribute(waveMnMtrlDataTable.getColumnAttributeByCode("org_name"));
        // 8.过滤重复的单据并插入临时表
        List<String> uniqueMtrlCodes = new ArrayList<>();
        // When no lines were found, both tables stay empty, uniqueMtrlCodes stays empty and
        // similar_rate remains zero.
        if (waveMnMtrlDataTable.isNotEmpty()) {
            // Distinct material codes over all lines, in first-seen order. These are the
            // denominator of the similarity rate.
            uniqueMtrlCodes = waveMnMtrlDataTable.stream().map(dataRow -> dataRow.getString("mtrl_code")).distinct()
                    .collect(Collectors.toList());
             // Folds the lines into one row per document. A TreeSet ordered by the concatenated
             // key of document, type, parent document, product, customer, phase, pt, pl and org
             // keeps the first line seen for each key. The resulting list is therefore sorted by
             // that key string, not by query order.
             List<DataRowImpl> waveMnCodeList = waveMnMtrlDataTable
                     .stream().collect(Collectors.collectingAndThen(Collectors
                             .toCollection(() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("ref_mn_code")
                                     + dataRow.getInt("wave_ref_type") + dataRow.getString("ref_pmn_code")
                                     + dataRow.getString("prod_code") + dataRow.getString("cust_code") + dataRow.getString("phase_code")
                                     + dataRow.getString("pt_code")
                                     + dataRow.getString("pl_code")
                                     + dataRow.getString("org_code")
                             ))),
                                     ArrayList::new));
             waveMnCodeTable.addRows(waveMnCodeList);
        }
        // 9.查找重复率
        Set<String> repeatMtrlCodes = new HashSet<>();
        // A material code counts as shared only when every document row in the header table has at
        // least one line with that code. Example: documents A {m1,m2} and B {m1,m2,m3,m4} give
        // four unique codes and two shared codes (m1 and m2).
        for (String mtrlCode : uniqueMtrlCodes) {
            boolean isSimilar = true;
            // For each document, the lines are re-filtered on both ref_mn_code and wave_ref_type.
            // Documents that share a code but differ in type are therefore tested separately.
            for (DataRowImpl drWaveMn : waveMnCodeTable.getRows()) {
                String refMnCode = drWaveMn.getString("ref_mn_code"); // 优化分析中所有的单据
                int waveRefType = drWaveMn.getInt("wave_ref_type"); // 优化分析中所有的单据类型
                // 当前单据类型的所有物料表
                List<DataRowImpl> refMnMtrlList = waveMnMtrlDataTable.stream()
                        .filter(drMnMtrl -> refMnCode.equals(drMnMtrl.getString("ref_mn_code"))
                                && waveRefType == drMnMtrl.getInt("wave_ref_type"))
                        .collect(Collectors.toList());
                boolean isExist = refMnMtrlList.stream()
                        .anyMatch(dataRow -> mtrlCode.equals(dataRow.getString("mtrl_code")));

                // The first document lacking the code settles it, so the remaining documents are
                // not scanned.
                if (!isExist) {
                    isSimilar = false;
                    break;
                }
            }
            if (isSimilar) {
                repeatMtrlCodes.add(mtrlCode);
            }
        }
        BigDecimal mtrlSimilar = BigDecimal.ZERO;
        // Guards the division when no lines were found. The rate is the shared count over the
        // unique count, rounded half-up to four decimals and multiplied by 100. The example above
        // gives 2/4 = 0.5, stored as 50.0000.
        if (uniqueMtrlCodes.size() != 0) {
            mtrlSimilar = NumberUtils.divide(BigDecimal.valueOf(repeatMtrlCodes.size()), BigDecimal.valueOf(uniqueMtrlCodes.size()))
                    .setScale(4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100));
        }

        // Echoes the inputs next to the computed tables, so that this row can be cached and handed
        // to saveWave unchanged.
        result.setString("org_code", orgCode);
        result.setString("wave_ref_type", waveRefTypes);
        result.setString("point_tag", bsp023);
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")) {
            result.setString("is_show_not_pick_task_wave", params.getString("is_show_not_pick_task_wave"));
        }
        result.setNumeric("similar_rate", mtrlSimilar);
        result.setObject("wave_mn_code_table", waveMnCodeTable);
        result.setObject("wave_mn_mtrl_table", waveMnMtrlDataTable);
        // store_code, cust_code and mtype_code are always present in the result, set to null when
        // not given, so readers of the cached row need no existence checks.
        if (params.existsAndNotEmpty("store_code")) {
            result.setString("store_code", params.getString("store_code"));
        } else {
            result.setNull("store_code");
        }

        if (params.existsAndNotEmpty("cust_code")) {
            result.setString("cust_code", params.getString("cust_code"));
        } else {
            result.setNull("cust_code");
        }
        if (params.existsAndNotEmpty("mtype_code")) {
            result.setString("mtype_code", params.getString("mtype_code"));
        } else {
            result.setNull("mtype_code");
        }

        return result;
    }

    /**
     * 按单分析-查询单据的物料
     * @param params
     * @return table mn_code_mtrl 单据对应的物料
     *
     */
    public DataRow queryMnMtrlByMnCode(DataRow params) {
        // org_code, ref_mn_code and wave_ref_type are required, and a single numeric type is
        // expected here rather than a list.
        checkHelper.checkParams(params, new String[] { "org_code", "ref_mn_code", "wave_ref_type" }, 3L);

        String orgCode = params.getString("org_code");

        // This lookup goes back six months, while queryWaveMn goes back 180 days. The value bounds
        // the same two date filters inside the builders.
        params.setDate("before_date", CoreUtils.beforeOfMonth(this.masterDaoHelper.getServerDateTime(), 6));
        String bsp023 = this.bsOrgPrmService.getString(orgCode, "bsp023", true); // 业务点替代标识
        params.setString("point_tag", bsp023);

        DataTable mnMtrlDataTable = new DataTable();
        int waveRefType = params.getInt("wave_ref_type");
        // Same dispatch as getWaveMtrlTable. Type 8 or any unlisted type leaves an empty table,
        // and every line of it is then marked by the code below.
        if (waveRefType == 1) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnProdSql(params), params);
        }
        if (waveRefType == 2) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnOtherSql(params), params);
        }
        if (waveRefType == 3) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnBadSql(params), params);
        }
        if (waveRefType == 4) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnSupReturnSql(params), params);
        }
        if (waveRefType == 5) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnScrapSql(params), params);
        }
        if (waveRefType == 6) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnCustomSql(params), params);
        }
        if (waveRefType == 7) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnRepairSql(params), params);
        }
        if (waveRefType == 9) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnProdSupplySql(params), params);
        }
        if (waveRefType == 10) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnMoSql(params), params);
        }
        if (waveRefType == 11) {
            mnMtrlDataTable = masterDaoHelper.select(getQueryMnProdSellSql(params), params);
        }

        // With a wave_code, lines already in that wave are marked checked "y" by matching
        // document, material code and seq. Such lines come back from the query only when its
        // exclusion does not cover the wave, for example with is_show_not_pick_task_wave "y" and a
        // wave not in status 1.
        if (params.existsAndNotEmpty("wave_code")) {
            String queryWaveMtrl = "select mn_code, mtrl_code, seq \n" + "from wms_wave_mtrl \n"
                    + "where org_code=:org_code and wave_code=:wave_code and mn_code=:ref_mn_code";

            // Only the given wave's lines for this one document are fetched, so a document not yet
            // in that wave goes to the all-checked branch.
            DataTable dsWaveMtrl = masterDaoHelper.select(queryWaveMtrl, params);
            if (dsWaveMtrl.isNotEmpty()) {
                mnMtrlDataTable.forEach(drMnMtrl -> {
                    String mnCode = drMnMtrl.getString("ref_mn_code");
                    String mtrlCode = drMnMtrl.getString("mtrl_code");
                    long seq = drMnMtrl.getLong("seq");

                    boolean isExist = dsWaveMtrl.stream()
                            .anyMatch(drWaveMtrl -> mnCode.equals(drWaveMtrl.getString("mn_code"))
                                    && mtrlCode.equals(drWaveMtrl.getString("mtrl_code"))
                                    && seq == drWaveMtrl.getLong("seq"));
                    // A line that differs in seq from the stored wave line stays unchecked, even
                    // when its material code matches.
                    if (isExist) {
                        drMnMtrl.setString("checked", "y");
                    } else {
                        drMnMtrl.setString("checked", "n");
                    }
                });

            } else {
                // The wave holds nothing for this document yet, so every returned line starts as
                // selected.
                mnMtrlDataTable.forEach(drMnMtrl -> {
                    drMnMtrl.setString("checked", "y");
                });
            }
        } else {
            // Without a wave, every returned line is preselected.
            mnMtrlDataTable.forEach(drMnMtrl -> {
                drMnMtrl.setString("checked", "y");
            });
        }
        DataRow result = new DataRowImpl();
        // The table is returned under mn_code_mtrl_table, the per-document line list the caller
        // can trim and send back to saveWave under select_mn_code_mtrl.
        result.setObject("mn_code_mtrl_table", mnMtrlDataTable);
        return result;
    }

    /**
     * 保存前检查
     * org_code
     * ref_mn_code
     * wave_ref_type
     */
    public void checkBeforeSave(DataRow params) {
        // Type and store consistency is checked first, so a bad selection fails before the heavier
        // query runs.
        checkBeforeSaveWave(params);
        // queryWaveMn itself adds store_codes, before_date and point_tag to params, and it
        // enforces its own checks on wave_ref_type and the date range.
        DataRow queryResult = queryWaveMn(params);
        // saveWave reads this key and reuses the stored result instead of querying again, so the
        // wave records the lines and similarity seen at check time. Call this before saveWave with
        // the same params object.
        params.setObject("_query_wave_mn_result_", queryResult);

    }

    /**
     * 按单分析-创建波次前检查
     */
    public void checkBeforeSaveWave(DataRow params) {
        // select_mn_code_table is read without a presence check, so callers must supply it
        // alongside org_code.
        checkHelper.checkParams(params, new String[] { "org_code" }, 3L);

        String orgCode = params.getString("org_code");
        String message = "";

        // 1.取出选择的单据编码
        DataTable chooseWaveMnCodeTable = params.getObject("select_mn_code_table", DataTable.class);

        // 2.判断单据类型是否一致
        for (int i = 0; i < chooseWaveMnCodeTable.size(); i++) {
            // Each selected row is given the org_code, because the tag and store helpers read it
            // from the row itself.
            DataRow drWaveMn = chooseWaveMnCodeTable.get(i);
            drWaveMn.setString("org_code", orgCode);
            // 单据编码
            String curRefCode = drWaveMn.getString("ref_mn_code");
            // 单据允许制单类型标签
            int curRefTypeTag = getAllowWaveRefTypeTag(drWaveMn);
            // 单据店仓编码
            List<String> curMnStoreList = getMnStoreCodeList(drWaveMn);

            // Each row is compared with the row before it. Since equality chains, a selection that
            // passes has one type tag and one store set throughout. Zero or one selected row
            // passes without any check.
            if (i > 0) {
                DataRow lastWaveMn = chooseWaveMnCodeTable.get(i - 1);
                // 单据允许制单类型标签
                int lastRefTypeTag = getAllowWaveRefTypeTag(lastWaveMn);

                // 2.1.判断单据类型标签是否一致
                if (curRefTypeTag != lastRefTypeTag) {
                    // Tags group documents by getAllowWaveRefTypeTag. For example, a type 1
                    // document (tag 0) and a type 3 document (tag 3) cannot share a wave.
                    message = messageHelper.get("wms.msg.2098");// 所选单据制单类型不一致，不能创建波次
                    throw new BusinessException(message);
                }

                // 2.2.判断单据店仓是否相等
                List<String> lastMnStoreList = getMnStoreCodeList(lastWaveMn);

                // isEqualCollection compares the lists as multisets, so order does not matter but
                // duplicated store codes do. ["S1","S2"] matches ["S2","S1"], but not ["S1"].
                if (!CollectionUtils.isEqualCollection(curMnStoreList, lastMnStoreList)) {
                    message = messageHelper.getAsFormat("wms.msg.2100", new Object[] { curRefCode });// '{0}' 单据所属店仓错误，不能创建波次
                    throw new BusinessException(message);
                }
            }
        }
    }

    /**
     * 按单分析-创建波次
     * @param params
     * @return wave_code 波次编码
     */
    @MasterTransactional
    public DataRow saveWave(DataRow params) {
        // Runs as one master transaction, so a failure after the wms_wave insert also undoes the
        // document, line and picker inserts and any removals from older waves.
        checkHelper.checkParams(params, new String[] { "org_code" }, 3L);

        String orgCode = params.getString("org_code");
        DataRow queryResult = new DataRowImpl();

        // 1.接收表
        if (params.existsAndNotEmpty("_query_wave_mn_result_")) {
            // Reuses the result cached by checkBeforeSave. Without it the analysis is re-run here
            // from the same params.
            queryResult = params.getObject("_query_wave_mn_result_", DataRow.class);
        } else {
            queryResult = queryWaveMn(params);
        }
        // 内部波次单据物料表
        DataTable waveMnMtrlTable = queryResult.getObject("wave_mn_mtrl_table", DataTable.class);
        // 获取参数
        int pickClass = bsOrgPrmService.getInt(orgCode, "bsp143", true); // 捡套
        // 接收参数页面传过来的数据
        // 选择的单据代码表
        DataTable chooseWaveMnCodeTable = params.getObject("select_mn_code_table", DataTable.class);
        // 按单查询表
        DataRow selectMnCodeMtrlParams = params.getObject("select_mn_code_mtrl", DataRow.class);

        // 2.按单分析创建波次
        // 2.1.波次创建
        DataRow waveCodeParams = new DataRowImpl();
        // The new wave code comes from the numbering rule WMS_WAVE_CODE for this organisation.
        waveCodeParams.setString("dn_rule_code", "WMS_WAVE_CODE"); // 编号规则
        waveCodeParams.setString("org_code", orgCode);

        String waveCode = bsService.createCode(waveCodeParams);
        // 波次主表信息
        DataRow wmsWaveRow = new DataRowImpl();
        wmsWaveRow.setString("org_code", orgCode);
        wmsWaveRow.setString("wave_code", waveCode);
        // Every wave starts in entry status 0 with pick status 0. Entry status 0 is also the state
        // in which dealWithWmsWaveMtrl may later take lines back out of this wave.
        wmsWaveRow.setInt("wave_stat", 0); // 波次状态 0录入 1已审核 2已结案
        // An absent or empty similar_rate, for example from a cached row built elsewhere, is
        // stored as zero.
        if (queryResult.notExistsOrIsEmpty("similar_rate")) {
            wmsWaveRow.setNumeric("similar_rate", BigDecimal.ZERO);
        } else {
            wmsWaveRow.setNumeric("similar_rate", queryResult.getNumeric("similar_rate"));
        }
        wmsWaveRow.setInt("pick_stat", 0); // 捡料状态

        // A pick_class sent by the caller overrides the organisation default from bsp143.
        if (params.existsAndNotEmpty("pick_class")) {
            wmsWaveRow.setInt("pick_class", params.getInt("pick_class"));
        } else {
            wmsWaveRow.setInt("pick_class", pickClass);
        }
        // The header must exist before the wms_wave_mn and wms_wave_mtrl rows that carry its
        // wave_code.
        masterDaoHelper.insertTable("wms_wave", wmsWaveRow);

        // 2.2.插入波次单据
        chooseWaveMnCodeTable.forEach(drWaveMn -> {
            // Every selected document gets a wms_wave_mn row, even when it ends up with no lines
            // to insert.
            String refCode = drWaveMn.getString("ref_mn_code");
            int waveRefType = drWaveMn.getInt("wave_ref_type");
            // 波次单据主表
            DataRow wmsWaveMnRow = new DataRowImpl();
            wmsWaveMnRow.setString("org_code", orgCode);
            wmsWaveMnRow.setString("wave_code", waveCode);
            wmsWaveMnRow.setString("ref_code", refCode);
            wmsWaveMnRow.setInt("wave_ref_type", waveRefType);
            if (drWaveMn.existsAndNotEmpty("remark")) {
                wmsWaveMnRow.setString("remark", drWaveMn.getString("remark"));
            }
            masterDaoHelper.insertTable("wms_wave_mn", wmsWaveMnRow);
            
            // 2.3.插入波次单据物料
            DataTable mnCodeMtrlTable = new DataTable(); // 单据对应的物料表
            // select_mn_code_mtrl maps each document code to the line table the user kept for it.
            // Its existence is assumed, because it is dereferenced without a null check.
            if (selectMnCodeMtrlParams.existsAndNotEmpty(refCode)) {// selectMnCodeMtrlParams ref_mn_code
                // 单据对应的物料表
                mnCodeMtrlTable = selectMnCodeMtrlParams.getObject(refCode, DataTable.class);
            }

            // 筛选出当前单据的物料列表
            List<DataRowImpl> waveMnMtrlList = new ArrayList<>();
            // 根据加载出来的数据==》勾选框中的数据进行创建波次
            if (mnCodeMtrlTable == null || mnCodeMtrlTable.isEmpty()) {
                // Without an explicit line list, all analysed lines whose ref_mn_code equals this
                // document are taken. The filter does not look at wave_ref_type.
                waveMnMtrlList = waveMnMtrlTable.stream()
                        .filter(mnMtrlRow -> mnMtrlRow.getString("ref_mn_code").equals(refCode))
                        .collect(Collectors.toList());
            } else {
                // The user's rows are passed to dealWithWmsWaveMtrl, which binds org_code,
                // ref_mn_code and seq from them. Those rows must carry these columns, as rows from
                // queryMnMtrlByMnCode do.
                waveMnMtrlList = mnCodeMtrlTable.getRows();
            }
             
            // 遍历所有的物料插入表中
            waveMnMtrlList.forEach(drWaveMtrl -> {
                // 从录入状态的已有波次中移除同单据同序号的物料
                dealWithWmsWaveMtrl(drWaveMtrl);
                // 插入物料表
                DataRow wmsWaveMtrlRow = new DataRowImpl();
                // The removal call just above runs before this insert. Because the new wave is
                // also in status 0, running it after the insert would let its lookup find the row
                // written here.
                wmsWaveMtrlRow.setString("org_code", orgCode);
                wmsWaveMtrlRow.setString("wave_code", waveCode);
                wmsWaveMtrlRow.setString("mn_code", refCode);
                wmsWaveMtrlRow.setLong("seq", drWaveMtrl.getLong("seq"));
                wmsWaveMtrlRow.setString("mtrl_code", drWaveMtrl.getString("mtrl_code"));
                // Each inserted line carries the document code and seq, the same pair the
                // builders' exclusion subquery uses to hide lines already waved.
                masterDaoHelper.insertTable("wms_wave_mtrl", wmsWaveMtrlRow);
            });
        });
        
        // 2.4.插入可捡料人员
        dealWithWmsPtaskEmp(params, waveCode);

        // 3.返回波次编码
        DataRow result = new DataRowImpl();
        // The wave code is returned together with a formatted confirmation message under
        // _error_message_.
        result.setString("wave_code", waveCode);
        result.setString("_error_message_",
                messageHelper.getAsFormat("wms.msg.0644", new Object[] { waveCode })); //：波次 '{0}' 已创建；

        return result;
    }

    /**
     * 按单分析时验证和更新已存在的内部波次信息
     */
    public void dealWithWmsWaveMtrl(DataRow drWaveMtrl) {
        // drWaveMtrl must hold org_code, ref_mn_code and seq. The first query binds those three
        // names, while the later queries bind mn_code from the row read back.
        String orgCode = drWaveMtrl.getString("org_code");

        // 1.查找录入状态波次中的同单据同序号物料
        String queryWmsWaveMtrl = "select a.org_code, a.wave_code, a.mn_code, a.seq, c.wave_stat, c.pick_stat, c.pick_class \n" + " from wms_wave_mtrl a \n"
                + " left join wms_wave_mn b on b.org_code = a.org_code and b.wave_code = a.wave_code and b.ref_code = a.mn_code \n"
                + " left join wms_wave c on c.org_code = a.org_code and c.wave_code = a.wave_code \n"
                + " where c.wave_stat = 0 and a.org_code = :org_code and a.mn_code = :ref_mn_code and a.seq = :seq ";
        // Only waves in status 0 are searched, since the where clause on c.wave_stat turns that
        // left join into a filter. Lines in audited or closed waves are never moved. When nothing
        // matches, the method does nothing.
        DataRow existWaveMtrlRow = masterDaoHelper.selectOne(queryWmsWaveMtrl, drWaveMtrl);

        if (existWaveMtrlRow != null) {
            // 1.1.删除内部波次单据物料
            DataRow deleteWaveMtrl = new DataRowImpl();
            // The delete targets the old wave's line by org_code, wave_code, mn_code and seq,
            // taken from the row just found.
            BsUtils.setOldColumnCodeAndValueFromRow(deleteWaveMtrl, existWaveMtrlRow,
                    new String[] { "org_code", "wave_code", "mn_code", "seq" });
            masterDaoHelper.deleteTable("wms_wave_mtrl", deleteWaveMtrl);

            // 该波次下该单据是否还有其他物料
            String existWaveCode = existWaveMtrlRow.getString("wave_code");
            // Checks whether the old wave still holds any other line of the same document after
            // this removal.
            String queryWaveMtrlByMnCode = "select 1 from wms_wave_mtrl where org_code = :org_code and mn_code = :mn_code and wave_code = :wave_code ";

            // Only when the document has no lines left in the old wave are its wms_wave_mn row and
            // the wave header touched.
            if (!masterDaoHelper.hasData(queryWaveMtrlByMnCode, existWaveMtrlRow)) {
                // 该单据在该波次下已无物料
                String queryWaveMn = "select a.org_code, a.wave_code, a.ref_code, b.wave_stat, b.pick_stat, b.remark \n"
                        + " from wms_wave_mn a\n"
                        + " left join wms_wave b on b.org_code = a.org_code and b.wave_code = a.wave_code \n"
                        + " where a.org_code =:org_code and a.wave_code = :wave_code and a.ref_code = :mn_code";
                DataRow existWaveMnRow = masterDaoHelper.selectOne(queryWaveMn, existWaveMtrlRow);

                // The wms_wave_mn row is looked up once more, so the header update has the stored
                // pick_stat and remark to use as old values.
                if (existWaveMnRow != null) {
                    // 1.1.2.删除波次单据
                    DataRow deleteWaveMn = new DataRowImpl();
                    BsUtils.setOldColumnCodeAndValueFromRow(deleteWaveMn, existWaveMnRow,
                            new String[] { "org_code", "wave_code", "ref_code" });
                    // The wave header itself is never deleted. A wave left with no documents
                    // remains, flagged through the update below.
                    masterDaoHelper.deleteTable("wms_wave_mn", deleteWaveMn);

                    // 1.1.3.更新波次主表捡料状态及备注
                    DataRow updatedWaveRow = new DataRowImpl();
                    // The old_ entries identify the header by org and wave code and carry the
                    // pick_stat and remark just read. pick_stat becomes 2, and the remark becomes
                    // the text of message wms.msg.0643.
                    updatedWaveRow.setObject("old_org_code", orgCode);
                    updatedWaveRow.setObject("old_wave_code", existWaveCode);
                    updatedWaveRow.setObject("old_pick_stat", existWaveMnRow.getObject("pick_stat"));
                    updatedWaveRow.setObject("old_remark", existWaveMnRow.getObject("remark"));
                    updatedWaveRow.setObject("pick_stat", 2);
                    updatedWaveRow.setObject("remark", messageHelper.get("wms.msg.0643"));
                    masterDaoHelper.updateTable("wms_wave", updatedWaveRow);
                }
            }
        }
    }

    /**
     * 获取店仓列表
     * @param drWaveMn
     * @return
     */
    private List<String> getMnStoreCodeList(DataRow drWaveMn) {
        // Returns the store codes bound to a document in bs_mn_store. An unbound document yields
        // an empty list, and two such documents compare as equal.
        String orgCode = drWaveMn.getString("org_code");
        String refCode = drWaveMn.getString("ref_mn_code");
        int waveRefType = drWaveMn.getInt("wave_ref_type");

        // 获取店仓列表
        DataRow queryParams = DataRowImpl.create().setString("org_code", orgCode).setString("mn_code", refCode);
        String queryMnStore = "select store_code from bs_mn_store where org_code=:org_code and mn_code=:mn_code";

        // Supply documents of types 7 and 9 are keyed by their wms_aux code. When their aux_type
        // is 2 or 3, stores are read from the linked production order instead.
        if (7 == waveRefType || 9 == waveRefType) {
            DataRow drWmsAux = DataRowImpl.create().setString("org_code", orgCode).setString("wms_aux_code", refCode);
            // checkData returns the wms_aux row whose aux_type and mn_code are read next.
            drWmsAux = checkHelper.checkData("wms_aux", drWmsAux, 1L);

            int auxType = drWmsAux.getInt("aux_type");
            if ((2 == auxType) || (3 == auxType)) {
                // The order is loaded through getMoInfo, and its mo_code replaces the aux code as
                // the store lookup key.
                DataRow drAuxMo = getMoInfo(orgCode, drWmsAux.getString("mn_code"));
                queryParams.setString("mn_code", drAuxMo.getString("mo_code"));
            }
        }
        DataTable dsMnStore = masterDaoHelper.select(queryMnStore, queryParams);
        // Codes keep query order. Order does not matter to the caller because it compares the
        // lists as multisets.
        return dsMnStore.stream().map(drMnStore -> drMnStore.getString("store_code")).collect(Collectors.toList());
    }

    /**
     * Maps a selected document to a tag, and only documents with equal tags may share a wave.
     * Types 1, 2, 6 and 11 always give 0. A rework order gives 1 and an internal supply order
     * gives 2, whether it is selected directly as type 10 or reached through a type 7 or 9 aux
     * record of aux_type 2 or 3. Types 3, 4 and 5 give their own number. Every other case, type 8
     * and orders of any other mo_type included, gives 0.
     */
    private int getAllowWaveRefTypeTag(DataRow drWaveMn) {
        String orgCode = drWaveMn.getString("org_code");
        String refCode = drWaveMn.getString("ref_mn_code");
        int waveRefType = drWaveMn.getInt("wave_ref_type");

        // 结果标签0：其他单据类型，不区分单据状态，1：返工补料单、生产补料单或生产补料（领用） 2：入库退料单 3~5：对应单据类型
        int refTypeTag = 0;

        // These four types return tag 0 at once, without any database lookup.
        List<Integer> allowWaveRefTypeList = Arrays.asList(new Integer[] { 1, 2, 6, 11 });
        // 1.单据类型进行过滤
        if (allowWaveRefTypeList.contains(waveRefType)) {
            return refTypeTag;
        }

        // Type 10 documents are production orders, so the order's mo_type decides. For example,
        // mo_type 2 gives tag 1.
        if (10 == waveRefType) {
            DataRow drBsMo = getMoInfo(orgCode, refCode);
            boolean isReturnBackMo = isReturnBackMo(drBsMo);
            boolean isInBackMo = isInBackMo(drBsMo);

            // Rework is tested first, but the two tests exclude each other because mo_type holds a
            // single value.
            if (isReturnBackMo) {
                refTypeTag = 1;
                return refTypeTag;
            }
            if (isInBackMo) {
                refTypeTag = 2;
                return refTypeTag;
            }
        } else if ((7 == waveRefType) || (9 == waveRefType)) {
            // For supply documents the order is reached through wms_aux.mn_code, and only for
            // aux_type 2 or 3. Other aux types fall through to tag 0.
            DataRow drWmsAux = DataRowImpl.create().setString("org_code", orgCode).setString("wms_aux_code", refCode);
            drWmsAux = checkHelper.checkData("wms_aux", drWmsAux, 1L);

            int auxType = drWmsAux.getInt("aux_type");
            if ((2 == auxType) || (3 == auxType)) {
                DataRow drAuxMo = getMoInfo(orgCode, drWmsAux.getString("mn_code"));
                boolean isReturnBackMo = isReturnBackMo(drAuxMo);
                boolean isInBackMo = isInBackMo(drAuxMo);

                if (isReturnBackMo) {
                    refTypeTag = 1;
                    return refTypeTag;
                }
                if (isInBackMo) {
                    refTypeTag = 2;
                    return refTypeTag;
                }
            }
        } else {
            // 超编报废单（破损报废）
            if (3 == waveRefType) {
                refTypeTag = 3;
            }
            // 供应商拒收单（供应商退货）
            if (4 == waveRefType) {
                refTypeTag = 4;
            }
            // 报废销毁（过期销毁）
            if (5 == waveRefType) {
                refTypeTag = 5;
            }
        }
        // Reached for types 3, 4 and 5 with their own number, and with 0 for type 8, unknown types
        // and orders whose mo_type is neither 1 nor 2.
        return refTypeTag;
    }

    /**
     * 获取工单信息
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataRow getMoInfo(String orgCode, String moCode) {
        DataRow drBsMo = new DataRowImpl();
        drBsMo.setString("org_code", orgCode);
        drBsMo.setString("mo_code", moCode);
        // checkData returns the bs_mo row for this org and order code. Its mo_type and mo_code are
        // what the callers read.
        drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
        return drBsMo;
    }

    /**
     * 是否返工单据
     * @param drBsMo
     * @return
     */
    private boolean isReturnBackMo(DataRow drBsMo) {
        // 单据类型：1.内部补料；2.返工
        return 2 == drBsMo.getInt("mo_type");
    }
    
    /**
     * 是否内部补料单据
     * @param drBsMo
     * @return
     */
    private boolean isInBackMo(DataRow drBsMo) {
        // mo_type 1 marks an internal supply order, which getAllowWaveRefTypeTag maps to tag 2.
        return 1 == drBsMo.getInt("mo_type");
    }

    /**
     * 处理捡料人员信息-新增
     * @param params
     * @param waveCode 波次编码
     */

    private void dealWithWmsPtaskEmp(DataRow params, String waveCode) {
        // Attaches the current user to the new wave as a picker when wms_ptask_emp assigns that
        // user to the same customer, material type and store scope as the analysis.
        String orgCode = params.getString("org_code");
        // The picker is always the logged-in user, never a code taken from params.
        String curUserCode = requestHelper.getUser().getUserCode();

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", params.getString("org_code"));
        queryParams.setString("ptask_by", curUserCode);

        // An absent cust_code or mtype_code is matched with "is null", so a user assigned to a
        // specific customer is not picked up for an analysis without a customer.
        StringBuilder query = new StringBuilder();
        query.append("select 1 from wms_ptask_emp where org_code = :org_code and ptask_by = :ptask_by\n");
        if (params.existsAndNotEmpty("cust_code")) {
            queryParams.setString("cust_code", params.getString("cust_code"));
            query.append(" and cust_code = :cust_code \n");
        } else {
            query.append(" and cust_code is null \n");
        }
        if (params.existsAndNotEmpty("mtype_code")) {
            queryParams.setString("mtype_code", params.getString("mtype_code"));
            query.append(" and mtype_code = :mtype_code \n");
        } else {
            query.append(" and mtype_code is null \n");
        }
        // 当前商店是否有捡料人员
        if (params.existsAndNotEmpty("store_code")) {
            // Each store in the comma-separated list is checked on its own. A store where the user
            // has an assignment gets its own wms_wave_emp row.
            List<String> storeCodeList = Arrays.asList(params.getString("store_code").split(","));
            for (String storeCode : storeCodeList) {
                // The named store_code parameter is overwritten for each store in the list. The
                // store clause appended to the shared query binds that current value.
                queryParams.setString("store_code", storeCode);
                query.append(" and store_code = :store_code \n");
                if (masterDaoHelper.hasData(query.toString(), queryParams)) {
                    // 1.1.1.插入波次单据捡料人员主表数据
                    DataRow wmsWaveEmpRow = new DataRowImpl();
                    // In the per-store branch, each picker row gets a fresh id from uuidHelper.
                    wmsWaveEmpRow.setString("wms_wave_emp_id", uuidHelper.next());
                    wmsWaveEmpRow.setString("org_code", orgCode);
                    wmsWaveEmpRow.setString("wave_code", waveCode);
                    wmsWaveEmpRow.setString("ptask_by", curUserCode);
                    wmsWaveEmpRow.setString("store_code", storeCode);
                    if (params.existsAndNotEmpty("cust_code")) {
                        wmsWaveEmpRow.setString("cust_code", params.getString("cust_code"));
                    }
                    if (params.existsAndNotEmpty("mtype_code")) {
                        wmsWaveEmpRow.setString("mtype_code", params.getString("mtype_code"));
                    }
                    masterDaoHelper.insertTable("wms_wave_emp", wmsWaveEmpRow);
                }
            }
        } else {
            // Without stores, only an assignment with no store qualifies, and at most one row is
            // inserted.
            query.append(" and store_code is null \n");
            if (masterDaoHelper.hasData(query.toString(), queryParams)) {
                // 1.1.1.插入波次单据捡料人员主表数据
                DataRow wmsWaveEmpRow = new DataRowImpl();
                wmsWaveEmpRow.setString("org_code", orgCode);
                wmsWaveEmpRow.setString("wave_code", waveCode);
                wmsWaveEmpRow.setString("ptask_by", curUserCode);
                if (params.existsAndNotEmpty("cust_code")) {
                    wmsWaveEmpRow.setString("cust_code", params.getString("cust_code"));
                }
                if (params.existsAndNotEmpty("mtype_code")) {
                    wmsWaveEmpRow.setString("mtype_code", params.getString("mtype_code"));
                }
                masterDaoHelper.insertTable("wms_wave_emp", wmsWaveEmpRow);
            }
        }
    }

    /**
     * 生产制造单（计件领料）
     */
    private String getQueryMnProdSql(DataRow params) {
        // point_tag is required as well as before_date, because the case expressions below fall
        // back to it.
        checkHelper.checkParams(params, new String[] { "org_code", "point_tag", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        // pt and pl columns are selected as null, so that this result has the same column set as
        // the type 10 and supply queries.
        query.append(
                "select a.org_code,org.org_name,a.pmn_code ref_mn_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,\n");
        query.append(
                "  null pt_code,null pt_name,null pl_code,null pl_name, c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc, d.mtype_code,d.mtrl_lev,d.mtrl_spcl,d.mg_type,1 wave_ref_type,c.main_code, \n");
        // 2.获取物料代码(用于过滤)
        query.append(
                "  case when a.phase_code is not null and (b.phase_prm_value='0' or b.phase_prm_value is null) then c.mtrl_code \n");
        // mtrl_code_ is the key used to match issued quantities. It is the line's own mtrl_code
        // when the document's phase parameter bsp0001 is 0 or missing, or when a document without
        // a phase has org point_tag "0". Otherwise it is main_code.
        query.append("       when a.phase_code is not null and b.phase_prm_value='1' then c.main_code   \n");
        query.append("       when a.phase_code is null and '0'=:point_tag then c.mtrl_code \n");
        query.append("  else c.main_code end mtrl_code_, \n");

        // 3.1.获取数量(用于过滤)
        query.append(
                "  case when a.phase_code is not null and (b.phase_prm_value='0' or b.phase_prm_value is null) then c.tn_qty \n");
        // When keyed by main_code, tn_qty becomes the sum over all lines of the same document with
        // that main_code. Lines m1 (40) and m2 (60) under main M both show 100.
        query.append(
                "       when a.phase_code is not null and b.phase_prm_value='1' then sum(c.tn_qty) over(partition by c.mn_code,c.main_code)   \n");
        query.append("       when a.phase_code is null and '0'=:point_tag then c.tn_qty \n");
        query.append("  else sum(c.tn_qty) over(partition by c.mn_code,c.main_code) end tn_qty, \n");

        // The phase parameter, when a phase exists, is carried as point_tag so that tmp_bl keys
        // the issued quantities the same way.
        query.append(
                "  case when a.phase_code is not null then cast(b.phase_prm_value as varchar(256)) else cast(:point_tag as varchar(256)) end point_tag \n");
        query.append("from wms_mn a \n");
        // The phase parameter join is a left join, so a document whose phase has no bsp0001 entry
        // still appears and takes the per-line branch.
        query.append("  left join bs_phase_prm b on a.org_code=b.org_code and a.phase_code=b.phase_code and ");
        query.append("b.phase_prm_code='bsp0001'\n");

        // 6.2.物料
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        // 6.3.物料编码
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        // 增加查询字段
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        // The customer join does not include org_code, unlike the other lookups.
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");

        // The fixed filters below keep only type 1 documents with pmn_mp_stat 0 or 1 and
        // pmn_audit_stat 2.
        query.append("where a.org_code=:org_code \n");

        // 6.5.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time \n");
        }
        // 6.6.包材狀態
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        // 6.8.單據類型為制造單據（計件領料）
        query.append("  and a.pmn_type=1 \n");
        // 6.9.單據審核狀態為已回單
        query.append("  and a.pmn_audit_stat=2 \n");

        // 6.10.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            // Set when a single document is queried, either from the selection path or from
            // queryMnMtrlByMnCode.
            query.append(" and a.pmn_code = :ref_mn_code \n");
        }
        // 6.11.商品代码
        if (params.existsAndNotEmpty("prod_code")) {
            query.append(" and a.prod_code=:prod_code \n");
        }
        // 6.12.客户代码
        if (params.existsAndNotEmpty("cust_code")) {
            query.append(" and a.cust_code=:cust_code \n");
        }
        // 6.13.配置代码
        if (params.existsAndNotEmpty("phase_code")) {
            query.append(" and a.phase_code=:phase_code \n");
        }
        // 6.14.店仓代码
        if (params.existsAndNotEmpty("store_codes")) {
            // A document qualifies when any of its stores in bs_mn_store is among the requested
            // store codes.
            query.append(" and exists(select 1 from bs_mn_store x where a.org_code=x.org_code and a.pmn_code=x.mn_code "
                    + "and x.store_code in (:store_codes)) \n");
        }
        // 6.15.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append("), \n");

        // tmp_bl totals what has already left per document and key. Each bs_mn_lpn row contributes
        // lpn_init_qty minus bk_qty, counting only rows with mn_out_date on or after before_date.
        query.append("tmp_bl as ( \n");
        query.append("  select ref_mn_code,mtrl_code_,main_code,sum(bl_qty) bl_qty \n");
        query.append("  from (\n");
        // The key is chosen with the same point_tag rule as mtrl_code_, so that quantities issued
        // against alternates under one main_code offset that main's total.
        query.append(
                "    select b.ref_mn_code,case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty \n");
        query.append("    from bs_mn_lpn a \n");
        // The join also requires the same mtrl_code and main_code as the tmp_mn line, so only
        // issues for materials listed on the document count.
        query.append("      inner join tmp_mn b on a.mn_code=b.ref_mn_code and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n");
        query.append("    where a.org_code =:org_code \n");
        query.append("      and a.mn_out_date>=:before_date \n");
        if (params.existsAndNotEmpty("ref_mn_code")) {
            query.append(" and b.ref_mn_code = :ref_mn_code \n");
        }
        query.append("   ) x \n");
        query.append("  group by ref_mn_code,mtrl_code_,main_code \n");
        query.append(") \n");
        // A line is kept only while something is still open. tn_qty 100 with 60 issued remains,
        // 100 with 100 issued drops, and a line with no issued rows keeps its full quantity.
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("  left join tmp_bl b on a.ref_mn_code=b.ref_mn_code and a.mtrl_code_=b.mtrl_code_ and ");
        query.append("a.main_code=b.main_code \n");
        query.append(
                "where a.tn_qty-case when b.ref_mn_code is null then 0 else b.bl_qty end >0 \n");

        // 排除已经分配过的单据
        query.append("  and not exists(select 1 \n");
        // Drops a document line already placed, by document code and seq, in a wave line created
        // on or after before_date.
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_mn_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date>=:before_date \n");

        // 选择了只查询捡料中的波次
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            // With the flag "y", only waves in status 1 hide a line, so lines in entry-state waves
            // remain selectable.
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" )\n");
        return query.toString();
    }

    /**
     * 其他单据（生产其他领料、生产制造领料、生产其他退料）
     */
    private String getQueryMnOtherSql(DataRow params) {
        // Type 2 uses no point_tag logic, and each line shows its own tn_qty and mtrl_code.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");

        // Unlike the production query, this one applies no product, customer or phase filter, even
        // when those keys are set.
        query.append(
                "select a.org_code,org.org_name,a.pmn_code ref_mn_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name, \n");
        query.append(
                " c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc, d.mtype_code,d.mtrl_lev,d.mtrl_spcl,d.mg_type,2 wave_ref_type,c.tn_qty,c.main_code \n");

        // 5.2.单据包材
        query.append("from wms_mn a \n");
        query.append(" inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        // 5.3.物料编码
        query.append(" inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        // 增加查询字段
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");

        // Keeps type 2 documents with pmn_mp_stat 0 or 1 and pmn_audit_stat 2, and only lines
        // whose audit_uncmp_qty is above zero.
        query.append("where a.org_code=:org_code \n");

        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append(" and a.audit_date between :start_time and :end_time \n");
        }
        // 5.5.包材狀態
        query.append(" and a.pmn_mp_stat in (0,1)\n");
        // 5.6.單據類型為其他領料單據
        query.append(" and a.pmn_type=2 \n");
        // 5.7.單據審核狀態為已回單
        query.append(" and a.pmn_audit_stat=2 \n");
        // 5.8.物料退料未完結量>0
        query.append(" and c.audit_uncmp_qty>0 \n");

        // 5.9.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            // Narrows to one document when queried per document.
            query.append(" and a.pmn_code = :ref_mn_code \n");
        }
        // 5.10.店仓代码
        if (params.existsAndNotEmpty("store_codes")) {
            query.append(" and exists(select 1 from bs_mn_store x where a.org_code=x.org_code and a.pmn_code=x.mn_code "
                    + "and x.store_code in (:store_codes)) \n");
        }
        // 5.11.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append(") \n");

        // No issued-quantity offset is applied here. Openness rests only on audit_uncmp_qty in the
        // inner query.
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");

        // 排除已经分配过的单据
        query.append("where not exists(select 1 \n");
        // Exclusion of lines already waved, by document and seq, with before_date and the same
        // optional status 1 restriction.
        query.append(" from wms_wave x,wms_wave_mtrl y \n");
        query.append(" where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_mn_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date>=:before_date\n");
        // 6.18.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append(" and x.wave_stat = 1 \n");
        }
        query.append(" )\n");
        return query.toString();
    }

    /**
     * 超编報廢單
     */
    private String getQueryMnBadSql(DataRow params) {
        // Type 3 query. Apart from the type number, it matches the type 2 query without the store
        // filter.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_mn_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name, \n");
        query.append(" a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name, \n");
        // The type is hardcoded as 3 in the select, so rows keep their type even when tables of
        // several types are merged.
        query.append(" d.mtrl_desc, d.mtype_code,d.mtrl_lev,d.mtrl_spcl,d.mg_type,3 wave_ref_type,c.tn_qty,c.main_code \n");
        query.append("from wms_mn a \n");
        // 5.2.單據包材
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        // 5.3.物料編碼
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code\n");
        // 增加查询字段
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");

        // Only document code and material type narrow this query, beyond the fixed filters.
        query.append("where a.org_code=:org_code \n");

        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time\n");
        }
        // 5.5.包材狀態
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        // 5.6.單據類型為報廢銷毀單據（破損報廢）
        query.append("  and a.pmn_type=3 \n");
        // 5.7.單據審核狀態為已回單
        query.append("  and a.pmn_audit_stat=2 \n");
        // 5.8.物料退料未完結量>0
        query.append("  and c.audit_uncmp_qty>0 \n");

        // 5.9.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            // Narrows to one document when queried per document.
            query.append(" and a.pmn_code = :ref_mn_code \n");
        }
        // 5.11.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append(") \n");

        // 排除已经分配过的单据
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        // Same exclusion of already-waved lines as the other builders.
        query.append("where not exists(select 1 \n");
        query.append(" from wms_wave x,wms_wave_mtrl y \n");
        query.append(" where x.org_code=y.org_code \n");
        query.append("  and x.wave_code=y.wave_code\n");
        query.append("  and x.org_code=:org_code \n");
        query.append("  and a.ref_mn_code=y.mn_code \n");
        query.append("  and a.seq=y.seq \n");
        query.append("  and y.created_date>=:before_date  \n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            // With "y", only status 1 waves hide a line.
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" )\n");
        return query.toString();
    }

    /**
     * 供应商退料
     */
    private String getQueryMnSupReturnSql(DataRow params) {
        // Type 4 query. It has the same shape as type 3, with pmn_type 4 and no store, product or
        // customer filter.
        checkHelper.checkParams(params, new String[]{"org_code", "before_date"}, 3L);
    
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        // 增加查询字段
        query.append("select a.org_code,org.org_name,a.pmn_code ref_mn_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,\n");
        // Rows carry wave_ref_type 4 and the line's own tn_qty.
        query.append(" null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc, d.mtype_code,d.mtrl_lev,d.mtrl_spcl,d.mg_type,4 wave_ref_type,c.tn_qty,c.main_code \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        // 增加查询字段
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        // Fixed filters: pmn_type 4, pmn_mp_stat 0 or 1, pmn_audit_stat 2, and lines with
        // audit_uncmp_qty above zero.
        query.append("where a.org_code=:org_code \n");
    
        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time\n");
        }
        // 5.5.包材狀態
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        // 5.6.單據類型為供应商退货（供应商拒收）
        query.append("  and a.pmn_type=4 \n");
        // 5.7.單據審核狀態為已回單
        query.append("  and a.pmn_audit_stat=2 \n");
        // 5.8.物料退料未完結量>0
        query.append("  and c.audit_uncmp_qty>0 \n");

        // 5.9.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            query.append(" and a.pmn_code = :ref_mn_code \n");
        }
        // 5.11.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append(") \n");
        
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        // Lines already placed in a recent wave are left out.
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_mn_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date>=:before_date \n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append(" and x.wave_stat = 1 \n");
        }
        query.append(" )\n");
    
        return query.toString();
    }

    

    /**
     * 報廢銷毀
     */
    private String getQueryMnScrapSql(DataRow params) {
        // Type 5 query, the same shape as types 3 and 4, with pmn_type 5.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        // 增加查询字段
        query.append(
                "select a.org_code,org.org_name,a.pmn_code ref_mn_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,\n");
        // Rows carry wave_ref_type 5.
        query.append(
                " null pt_code,null pt_name,null pl_code,null pl_name, c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc, d.mtype_code,d.mtrl_lev,d.mtrl_spcl,d.mg_type,5 wave_ref_type,c.tn_qty,c.main_code \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        // 增加查询字段
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");

        query.append("where a.org_code=:org_code \n");

        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time \n");
        }
        // 5.5.包材狀態
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        // 5.6.單據類型為報廢銷毀單據（過期銷毀）
        query.append("  and a.pmn_type=5 \n");
        // 5.7.單據審核狀態為已回單
        query.append("  and a.pmn_audit_stat=2 \n");
        // 5.8.物料退料未完結量>0
        query.append("  and c.audit_uncmp_qty>0 \n");

        // 5.9.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            query.append(" and a.pmn_code = :ref_mn_code \n");
        }
        // 5.11.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append(") \n");
        // 排除已经分配过的单据
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        // Exclusion of already-waved lines, optionally limited to status 1 waves.
        query.append(" where not exists(select 1 \n");
        query.append(" from wms_wave x,wms_wave_mtrl y \n");
        query.append(" where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_mn_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date>=:before_date\n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" ) \n");

        return query.toString();
    }

    /**
     * 客户拒收
     */
    private String getQueryMnCustomSql(DataRow params) {
        // Type 6 query. Unlike types 3 to 5, it honours product, customer and store filters.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        // 增加查询字段
        query.append(
                "select a.org_code,org.org_name,a.pmn_code ref_mn_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,\n");
        // Rows carry wave_ref_type 6 and the line's own quantity.
        query.append(
                "  null pt_code,null pt_name,null pl_code,null pl_name, c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc, d.mtype_code,d.mtrl_lev,d.mtrl_spcl,d.mg_type,6 wave_ref_type,c.tn_qty,c.main_code \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        // 增加查询字段product
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");

        query.append("where a.org_code=:org_code \n");

        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time \n");
        }
        // 5.5.包材狀態
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        // 5.6.單據類型為客戶拒收單據
        query.append("  and a.pmn_type=6 \n");
        // 5.7.單據審核狀態為已回單
        query.append("  and a.pmn_audit_stat=2 \n");
        // 5.8.物料退料未完結量>0
        query.append("  and c.audit_uncmp_qty>0 \n");

        // 5.9.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            query.append(" and a.pmn_code = :ref_mn_code \n");
        }
        // 6.11.商品代码
        if (params.existsAndNotEmpty("prod_code")) {
            // Product and customer narrow the documents only when those keys are set and
            // non-empty.
            query.append(" and a.prod_code=:prod_code \n");
        }
        // 6.12.客户代码
        if (params.existsAndNotEmpty("cust_code")) {
            query.append(" and a.cust_code=:cust_code \n");
        }
        // 5.10.店仓代码
        if (params.existsAndNotEmpty("store_codes")) {
            // A document qualifies when any of its stores is among the requested ones.
            query.append("  and exists(select 1 from bs_mn_store x where a.org_code=x.org_code "
                    + "and a.pmn_code=x.mn_code and x.store_code in (:store_codes)) \n");
        }
        // 5.11.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append(") \n");
        // 排除已经分配过的单据
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append("and x.wave_code=y.wave_code\n");
        query.append("and x.org_code=:org_code \n");
        query.append("and a.ref_mn_code=y.mn_code \n");
        query.append("and a.seq=y.seq \n");
        query.append("and y.created_date>=:before_date \n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" ) \n");

        return query.toString();
    }

    /**
     * 商品销售单据
     */
    private String getQueryMnProdSellSql(DataRow params) {
        // Type 11 query. It filters by customer but not by product or store.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");

        query.append(
                "select a.org_code,org.org_name,a.pmn_code ref_mn_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,\n");
        // Rows carry wave_ref_type 11.
        query.append(
                "null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc, d.mtype_code,d.mtrl_lev,d.mtrl_spcl,d.mg_type,11 wave_ref_type,c.tn_qty,c.main_code \n");

        // 5.2.單據包材
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        // 5.3.物料編碼
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        // 增加查询字段
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");

        query.append("where a.org_code=:org_code \n");

        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time \n");
        }
        // 5.5.包材狀態
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        // 5.6.單據類型為商品銷售單據
        query.append("  and a.pmn_type=11 \n");
        // 5.7.單據審核狀態為已回單
        query.append("  and a.pmn_audit_stat=2 \n");
        // 5.8.物料退料未完結量>0
        query.append("  and c.audit_uncmp_qty>0 \n");

        // 5.9.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            query.append(" and a.pmn_code = :ref_mn_code \n");
        }
        // 6.12.客户代码
        if (params.existsAndNotEmpty("cust_code")) {
            // Customer narrows the sale documents when set.
            query.append(" and a.cust_code=:cust_code \n");
        }
        // 5.11.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append(")\n");

        // 排除已经分配过的单据
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append(" from wms_wave x,wms_wave_mtrl y \n");
        query.append(" where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_mn_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date>=:before_date \n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" )\n");

        return query.toString();
    }

    /**
     * 生產其他領料（領用）
     */
    private String getQueryMnMoSql(DataRow params) {
        // Type 10 reads production orders from bs_mo rather than wms_mn. The order code becomes
        // ref_mn_code and erp_mo becomes ref_pmn_code.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");

        // pt_code and pl_code are filled here, the latter from the order's schedule.
        query.append(
                "  select a.org_code,org.org_name,a.mo_code ref_mn_code,a.erp_mo ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,\n");
        query.append(
                "    a.pt_code,a4.pt_name,e.pl_code,a5.pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc, d.mtype_code, d.mtrl_lev,d.mtrl_spcl,d.mg_type,10 wave_ref_type,c.main_code, \n");
        // Only the phase parameter bsp0001 decides the key here. A missing parameter means
        // per-line mtrl_code, with no organisation fallback.
        query.append(
                "  case when b.phase_prm_value='0' or b.phase_prm_value is null then c.mtrl_code else c.main_code end mtrl_code_,\n");

        // With bsp0001 "1", tn_qty is summed per order and main_code, as in the production query.
        query.append("  case when b.phase_prm_value='0' or b.phase_prm_value is null then c.tn_qty \n");
        query.append(
                "       else sum(c.tn_qty) over(partition by c.mn_code,c.main_code) end tn_qty,b.phase_prm_value point_tag\n");
        // Besides excluding cancelled (mo_stat 4), voided and finished orders, a phase of type 2
        // needs is_prochk "y". An order whose phase row is missing has a null phase_type and is
        // dropped. Lines must still have demand, tn_qty or tn_qty_s by phase parameter. When
        // include_pos is non-zero, a line is kept only if it is listed in bs_mo_mtrlloc and its
        // mtrl_spcl is not 2 or 3.
        query.append("from bs_mo a \n");
        // 5.2.獲取點替標識
        query.append("left join bs_phase_prm b on a.org_code=b.org_code and a.phase_code=b.phase_code and \n");
        query.append("b.phase_prm_code='bsp0001'\n");
        // 5.3.單據物料
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mo_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        // The date range applies to the schedule's pbdate, not to an audit date.
        query.append("  left join bs_mo_sched e on a.org_code=e.org_code and a.mo_code=e.mo_code \n");
        // 增加查询字段product
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join bs_pt a4 on a.org_code=a4.org_code and a.pt_code=a4.pt_code \n");
        query.append("  left join bs_pl a5 on a.org_code=a5.org_code and e.pl_code=a5.pl_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");

        // 5.6.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and e.pbdate between :start_time and :end_time \n");
        }
        // 5.7.單據狀態不為“取消”
        query.append("  and a.mo_stat <>4 \n");
        // 5.8.單據未作廢
        query.append("  and a.is_cancel='n' \n");
        // 5.9.單據未結束
        query.append("  and a.is_over='n' \n");
        // 5.10.配置類型為2時需已做進度檢查
        query.append("  and 1=case when a3.phase_type=2 and a.is_prochk='y' or a3.phase_type<>2 then 1 else 0 end \n");
        // 5.11.物料需求-實需領用已領用量>0
        query.append(
                "  and 1=case when (b.phase_prm_value='0' or b.phase_prm_value is null) and c.tn_qty>0 or b.phase_prm_value='1' and c.tn_qty_s>0 then 1 else 0 end \n");
        // 5.12.排除套中料
        query.append("  and 1=case when a.include_pos=0 then 1 \n");
        query.append(
                "        when exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code and c.mtrl_code=x.mtrl_code) \n");
        query.append("        and d.mtrl_spcl not in (2,3) then 1 \n");
        query.append("        else 0 end \n");

        // 5.12.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            // Narrows to one order when queried per document.
            query.append(" and a.mo_code = :ref_mn_code \n");
        }
        // 6.11.商品代码
        if (params.existsAndNotEmpty("prod_code")) {
            query.append(" and a.prod_code=:prod_code \n");
        }
        // 6.12.客户代码
        if (params.existsAndNotEmpty("cust_code")) {
            query.append(" and a.cust_code=:cust_code \n");
        }
        // 6.13.配置代码
        if (params.existsAndNotEmpty("phase_code")) {
            query.append(" and a.phase_code=:phase_code \n");
        }
        // 5.13.店仓代码
        if (params.existsAndNotEmpty("store_codes")) {
            query.append("  and exists(select 1 from bs_mn_store x where a.org_code=x.org_code "
                    + "and a.mo_code=x.mn_code and x.store_code in (:store_codes)) \n");
        }
        // 5.14.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append(" and d.mtype_code=:mtype_code \n");
        }
        query.append("),\n");

        // Issued quantities per order and key, built exactly as in the production query.
        query.append("tmp_bl as (\n");
        query.append("  select ref_mn_code,mtrl_code_,main_code,sum(bl_qty) bl_qty \n");
        query.append("  from ( \n");
        // point_tag here is the phase parameter value, so a null value keys by mtrl_code.
        query.append(
                "    select b.ref_mn_code,case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty\n");
        query.append("    from bs_mn_lpn a \n");
        query.append(
                "      inner join tmp_mn b on a.mn_code=b.ref_mn_code and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code\n");
        query.append("    where a.org_code =:org_code\n");
        query.append("      and a.mn_out_date>=:before_date\n");
        if (params.existsAndNotEmpty("ref_mn_code")) {
            query.append(" and b.ref_mn_code = :ref_mn_code \n");
        }
        query.append("   ) x \n");
        query.append("  group by ref_mn_code,mtrl_code_,main_code \n");
        query.append(")\n");

        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("  left join tmp_bl b on a.ref_mn_code=b.ref_mn_code and a.mtrl_code_=b.mtrl_code_ and ");
        query.append("a.main_code=b.main_code \n");
        // Only orders with a remaining quantity above zero after issues survive.
        query.append("where a.tn_qty-case when b.ref_mn_code is null then 0 else b.bl_qty end >0 \n");

        // 排除已经分配过的单据
        query.append("  and not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append("and x.wave_code=y.wave_code \n");
        query.append("and x.org_code=:org_code \n");
        query.append("and a.ref_mn_code=y.mn_code \n");
        query.append("and a.seq=y.seq \n");
        // Exclusion of lines already placed in waves since before_date.
        query.append("and y.created_date>=:before_date \n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" ) \n");

        return query.toString();
    }

    /**
     * 返工補料（領用）
     */
    private String getQueryMnRepairSql(DataRow params) {
        // Type 7 query over wms_aux records of aux_type 2 and aux_stat 2. Product, customer,
        // phase, pt and pl come from the linked production order.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        // The aux code is ref_mn_code and the linked order code is ref_pmn_code.
        query.append(
                "select a.org_code,org.org_name,a.wms_aux_code ref_mn_code,e.mo_code ref_pmn_code,e.prod_code,e.cust_code,e.phase_code,e.pt_code,f.pl_code, \n");
        query.append(
                "  a1.prod_name, a2.cust_name, a3.phase_name, a4.pt_name, a5.pl_name, \n");
        // tn_qty is the audited quantity and bl_qty the completed one, read straight from the
        // line.
        query.append(
                "  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,7 wave_ref_type,c.audit_qty tn_qty,c. audit_cmp_qty bl_qty\n");
        // 用于过滤
        query.append(
                "  ,c.mtrl_code main_code, d.mtype_code, d.mtrl_lev, d.mtrl_spcl, d.mg_type \n");
        // 5.2.单据包材
        query.append("from wms_aux a\n");
        // main_code is just mtrl_code here, so supply rows share the material-table columns
        // without any point grouping.
        query.append("  inner join wms_aux_mtrl c on a.org_code=c.org_code and a.wms_aux_code=c.wms_aux_code \n");
        // 5.3.物料编码
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code\n");
        // 增加查询字段
        query.append("  inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code\n");
        query.append("  left join bs_mo_sched f on a.org_code=f.org_code and e.mo_code=f.mo_code\n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and e.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on e.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and e.phase_code=a3.phase_code \n");
        query.append("  left join bs_pt a4 on a.org_code=a4.org_code and e.pt_code=a4.pt_code \n");
        query.append("  left join bs_pl a5 on a.org_code=a5.org_code and f.pl_code=a5.pl_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        // Lines must have audit_uncmp_qty above zero. When the order's include_pos is non-zero,
        // materials with mtrl_spcl 2 or 3 are dropped.
        query.append("where a.org_code=:org_code\n");

        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time\n");
        }
        // 5.5.单据类型
        query.append("  and a.aux_type =2\n");
        // 5.6.单据状态
        query.append("  and a.aux_stat =2\n");
        // 5.7.物料数量
        query.append("  and c.audit_uncmp_qty>0\n");
        // 补料单是否包含套中料
        query.append("  and 1=case when e.include_pos=0 or d.mtrl_spcl not in (2,3) then 1 else 0 end \n");

        // 5.8.单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            // Narrows to one aux record when queried per document.
            query.append(" and a.wms_aux_code = :ref_mn_code \n");
        }
        // 6.11.商品代码
        if (params.existsAndNotEmpty("prod_code")) {
            query.append("  and e.prod_code=:prod_code\n");
        }
        // 6.12.客戶代碼
        if (params.existsAndNotEmpty("cust_code")) {
            query.append("  and e.cust_code=:cust_code\n");
        }
        // 6.13.配置代碼
        if (params.existsAndNotEmpty("phase_code")) {
            query.append("  and e.phase_code=:phase_code\n");
        }
        // 6.14.店仓代码
        if (params.existsAndNotEmpty("store_codes")) {
            // The store filter checks the stores of the linked order, not of the aux record,
            // consistent with getMnStoreCodeList.
            query.append("  and exists(select 1 from bs_mn_store x where a.org_code=x.org_code "
                    + "and e.mo_code=x.mn_code and x.store_code in (:store_codes))\n");
        }
        // 6.15.物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append("  and d.mtype_code=:mtype_code\n");
        }
        query.append(")\n");
        // Selects every column of tmp_mn, minus lines already placed in a recent wave.
        query.append("select *\n");
        query.append("from tmp_mn a \n");

        // 排除已经分配过的单据
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append("and x.wave_code=y.wave_code\n");
        query.append("and x.org_code=:org_code \n");
        query.append("and a.ref_mn_code=y.mn_code \n");
        query.append("and a.seq=y.seq \n");
        query.append("and y.created_date>=:before_date \n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" ) \n");

        return query.toString();
    }

    /**
     * 計件補料（領用）
     */
    private String getQueryMnProdSupplySql(DataRow params) {
        // Type 9 query. It matches type 7 except that it reads aux_type 3 records.
        checkHelper.checkParams(params, new String[] { "org_code", "before_date" }, 3L);

        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");

        // Identity columns come from the aux record and its linked order, as for type 7.
        query.append(
                "select a.org_code,org.org_name,a.wms_aux_code ref_mn_code,e.mo_code ref_pmn_code,e.prod_code,e.cust_code,e.phase_code,e.pt_code,f.pl_code, \n");
        query.append(
                "  a1.prod_name, a2.cust_name, a3.phase_name, a4.pt_name, a5.pl_name, \n");
        query.append(
                "  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,9 wave_ref_type,c.audit_qty tn_qty,c. audit_cmp_qty bl_qty\n");
        // 用于过滤
        query.append(
                "  ,c.mtrl_code main_code, d.mtype_code, d.mtrl_lev, d.mtrl_spcl, d.mg_type \n");
        // 5.2.单据包材
        query.append("from wms_aux a\n");
        // Inner joins on material and order drop aux lines whose material or order is missing.
        query.append("  inner join wms_aux_mtrl c on a.org_code=c.org_code and a.wms_aux_code=c.wms_aux_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code\n");
        // The order's schedule is left-joined, so orders without a schedule keep a null pl_code.
        query.append("  inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code\n");
        query.append("  left join bs_mo_sched f on a.org_code=f.org_code and e.mo_code=f.mo_code\n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and e.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on e.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and e.phase_code=a3.phase_code \n");
        query.append("  left join bs_pt a4 on a.org_code=a4.org_code and e.pt_code=a4.pt_code \n");
        query.append("  left join bs_pl a5 on a.org_code=a5.org_code and f.pl_code=a5.pl_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code\n");

        // 5.4.生效日期
        if (params.existsAndNotEmpty("start_time")) {
            query.append("  and a.audit_date between :start_time and :end_time\n");
        }
        // 5.5.单据类型
        query.append("  and a.aux_type =3\n");
        // 5.6.单据状态
        query.append("  and a.aux_stat =2\n");
        // 5.7.物料数量
        query.append("  and c.audit_uncmp_qty>0\n");
        // 补料单是否包含套中料
        query.append("  and 1=case when e.include_pos=0 or d.mtrl_spcl not in (2,3) then 1 else 0 end \n");

        // 单据代码
        if (params.existsAndNotEmpty("ref_mn_code")) {
            // Narrows to one aux record when queried per document.
            query.append(" and a.wms_aux_code = :ref_mn_code \n");
        }
        // 商品代码
        if (params.existsAndNotEmpty("prod_code")) {
            query.append("  and e.prod_code=:prod_code\n");
        }
        // 客戶代碼
        if (params.existsAndNotEmpty("cust_code")) {
            query.append("  and e.cust_code=:cust_code\n");
        }
        // 配置代碼
        if (params.existsAndNotEmpty("phase_code")) {
            query.append("  and e.phase_code=:phase_code\n");
        }
        // 店仓代码
        if (params.existsAndNotEmpty("store_codes")) {
            query.append("  and exists(select 1 from bs_mn_store x where a.org_code=x.org_code "
                    + "and e.mo_code=x.mn_code and x.store_code in (:store_codes))\n");
        }
        // 物料类型
        if (params.existsAndNotEmpty("mtype_code")) {
            query.append("  and d.mtype_code=:mtype_code\n");
        }
        query.append(")\n");
        // Returns every open line not yet held by a wave line created since before_date.
        query.append("select *\n");
        query.append("from tmp_mn a \n");

        // 排除已经分配过的单据
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append("and x.wave_code=y.wave_code\n");
        query.append("and x.org_code=:org_code \n");
        query.append("and a.ref_mn_code=y.mn_code \n");
        query.append("and a.seq=y.seq \n");
        query.append("and y.created_date>=:before_date \n");
        // 6.17.只显示捡料中的波令
        if (params.existsAndNotEmpty("is_show_not_pick_task_wave")
                && "y".equals(params.getString("is_show_not_pick_task_wave"))) {
            query.append("and x.wave_stat = 1 \n");
        }
        query.append(" ) \n");

        return query.toString();
    }
}
