/*
 * Raises and maintains exce_085 exception records for queue postings that keep failing. For each
 * organization with a valid exce_085 row, execute reads the retry limit and loads the newest
 * unposted bs_queue rows whose post count is past that limit. It then compares the newest
 * queue_inc with the open bs_exce_handle rows for that organization. Open records pointing at
 * another queue_inc are closed, and a new open record listing up to five transaction types is
 * inserted unless one already points at the newest queue_inc. Failures are caught per organization
 * and collected into the returned job result, so one organization's error does not stop the
 * others.
 */
package com.renvevex.ims.bs.service.jobmanage;

import com.renvevex.ims.bs.service.BsExceDocService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BsQueueTranExceJobService extends BaseService implements Job {

    private static final Logger logger = LoggerFactory.getLogger(BsQueueTranExceJobService.class);

    @Autowired
    private BsExceDocService bsExceDocService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Override
    public DataRow execute() {
        // Only addJobException writes to this row, so it is returned without entries when every
        // organization succeeds.
        DataRow jobResult = new DataRowImpl();
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("exce_code", "exce_085");
        // The query keeps rows whose org_code differs from ".", so only rows naming a specific
        // organization drive the loop.
        dataRow.setString("org_code", ".");
        dataRow.setString("is_valid", "y");
        String sql = "select org_code from bs_exce where org_code<>:org_code and exce_code=:exce_code and is_valid=:is_valid";
        DataTable exceOrgTable = masterDaoHelper.select(sql, dataRow);
        for (DataRow orgRow : exceOrgTable.getRows()) {
            // Stays 0 when the config row is missing or empty, its value is not a number (the
            // parse exception is only logged), or the value is 0 or negative; then any unposted
            // row with post_num above 0 qualifies.
            int maxPostNum=0;
            try {
                // This read sits inside the loop, so the same config value is fetched once per
                // organization row.
                String sqlConfig="select config_value from integrate_config where config_code='queue_max_try_count'";
                DataRow dsConfig=masterDaoHelper.selectOne(sqlConfig);
                if(dsConfig!=null&&dsConfig.existsAndNotEmpty("config_value")){
                    int configValue=Integer.parseInt(dsConfig.getString("config_value"));
                    if(configValue>0){
                        // The query needs post_num greater than maxPostNum, so subtracting one
                        // makes the configured count inclusive: queue_max_try_count 3 gives
                        // maxPostNum 2, which selects rows with post_num 3 or more.
                        maxPostNum=configValue-1;
                    }
                }
            }catch (Exception e){
                logger.error(e.getMessage(), e);
            }

            try {
                String orgCode = orgRow.getString("org_code");
                // row_number numbers the matching rows by queue_inc descending and cn<=50 keeps
                // the top 50. Rows must be unposted and undeleted, created between 30 days before
                // and 1 day after the server time from masterDaoHelper.
                String sqlQueue = "select a.* from (\n" +
                        "select a.queue_inc,a.trx_type,a.lpn,row_number() over(order by queue_inc desc) cn  from bs_queue a \n"
                        + "where a.org_code=:org_code and a.post_num>:max_post_num and a.trx_post='n' and a.is_del='n'\n"
                        + "and a.created_date between :date1 and :date2\n"
                        + ") a where a.cn<=50 order by queue_inc desc";
                DataRow queueParam = DataRowImpl.create();
                queueParam.setObject("org_code", orgCode);
                queueParam.setObject("max_post_num", maxPostNum);
                queueParam.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -30));
                queueParam.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                DataTable bsQueue = masterDaoHelper.select(sqlQueue, queueParam);

                if (bsQueue.isNotEmpty()) {
                    //处理异常
                    String aMaxInc = bsQueue.get(0).getString("queue_inc");
                    String sqlHandle = "select org_code,exce_hand_inc,lpn,exce_hand_stat,exce_hand_cmp_date,exce_hand_user from bs_exce_handle \n"
                            + "where org_code=:org_code and exce_code=:exce_code and exce_hand_stat=0";
                    DataRow handleParam = DataRowImpl.create();
                    handleParam.setObject("org_code", orgCode);
                    handleParam.setObject("exce_code", "exce_085");
                    DataTable aDsExce = masterDaoHelper.select(sqlHandle, handleParam);
                    // Turns false as soon as any open record carries aMaxInc; such matching
                    // records are skipped and stay open.
                    boolean aNeedExce = true;
                    for (DataRow dsExceRow : aDsExce.getRows()) {
                        // Example: with aMaxInc "1024" and open records whose lpn values are
                        // "1024" and "1000", the first is left open and no new record is inserted,
                        // while the "1000" record is closed.
                        if (aMaxInc.equals(dsExceRow.getString("lpn"))) {
                            aNeedExce = false;
                            continue;
                        }
                        // Each close runs in its own transaction wrapper, with status 1, the
                        // server time and the current user code, plus the row's current values
                        // under old_ keys. requireNonNull throws when there is no request user,
                        // which ends this organization's pass in the outer catch.
                        checkHelper.doMasterTransactionWrapper(() -> {
                            DataRow updateHand = DataRowImpl.create();
                            updateHand.setObject("exce_hand_stat", 1);
                            updateHand.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
                            updateHand.setObject("exce_hand_user", Objects.requireNonNull(
                                    requestHelper.getUser()).getUserCode());
                            updateHand.setObject("old_exce_hand_stat", dsExceRow.getObject("exce_hand_stat"));
                            updateHand.setObject("old_exce_hand_cmp_date", dsExceRow.getObject("exce_hand_cmp_date"));
                            updateHand.setObject("old_exce_hand_user", dsExceRow.getObject("exce_hand_user"));
                            updateHand.setObject("old_exce_hand_inc", dsExceRow.getObject("exce_hand_inc"));
                            masterDaoHelper.updateTable("bs_exce_handle", updateHand);
                        });
                    }
                    if (aNeedExce) {
                        // The TreeSet compares rows by the key BsUtils.getKey builds from trx_type
                        // and keeps the first row added for each key, which is the one with the
                        // highest queue_inc. The resulting list is ordered by that key, not by
                        // queue_inc.
                        List<DataRowImpl> rows = bsQueue.stream()
                                .collect(Collectors.collectingAndThen(
                                        Collectors.toCollection(
                                                () -> new TreeSet<>(Comparator.comparing(e -> BsUtils.getKey(e,
                                                        new String[]{"trx_type"})))), ArrayList::new));
                        List<String> arrayList = new ArrayList<>();
                        List<String> trxTypeList = rows.stream().map(e -> e.getString("trx_type")).collect(Collectors.toList());
                        // Each code becomes its display name through the trx_type column map, and
                        // the loop stops at five names, so the message lists at most five types.
                        for (String trxType : trxTypeList) {
                            String trxTypeStr = columnMapHelper.getColumnValueName("trx_type", trxType);
                            arrayList.add(trxTypeStr);
                            if (arrayList.size() == 5) {
                                break;
                            }
                        }
                        // Three types, for example, are joined as "A、B、C".
                        String join = String.join("、", arrayList);
                        // The new record gets a fresh exce_hand_inc sequence value, no doc_code
                        // and status 0, so the next run treats it as the open record for aMaxInc.
                        checkHelper.doMasterTransactionWrapper(() -> {
                            DataRow bsExceHandleDto = DataRowImpl.create();
                            bsExceHandleDto.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
                            bsExceHandleDto.setString("org_code", orgCode);
                            bsExceHandleDto.setNull("doc_code");
                            bsExceHandleDto.setString("exce_code", "exce_085");
                            bsExceHandleDto.setString("lpn", aMaxInc);
                            bsExceHandleDto.setInt("exce_hand_stat", 0);
                            bsExceHandleDto.setString("exce_info",
                                    messageHelper.getAsFormat("bs.msg.2687", new Object[]{join}));
                            masterDaoHelper.insertTable("bs_exce_handle", bsExceHandleDto);
                        });
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Records the failure in the job result and moves on to the next organization.
                // Updates already run in earlier transaction wrappers are not undone here.
                checkHelper.addJobException(jobResult, e);
            }
        }
        return jobResult;
    }
}
