/*
 * Base service for cancelling out-stock lines in a batch; subclasses supply the candidate rows
 * through getBatchCancelMtrlTable and the per-row cancellation through saveCancelByChecked.
 * queryOutStoreBatchCancelMtrlTable wraps the candidates, capped at 200, in a result row.
 * saveByBatch first demands client confirmation, then checks the client's selected rows against
 * that candidate list with two pack rules before cancelling rows one by one. It writes a
 * success/failure summary back into params. checkExtLpnHaveOtherOutStatData is a check that
 * subclasses can call before cancelling.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 批量取消
 */
public class BaseBatchCancelService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected WmsBackLpnCommonService wmsBackLpnCommonService;

    public static final String CONFIRM_SUBMIT = "confirm_submit";

    /**
     * 数据源: 批量取消的物料列表
     */
    public static final String DS_BATCH_CANCEL_MTRL_TABLE = "ds_batch_cancel_mtrl_table";

    // 单据/LPN批量取消，查询待取消的物料列表
    public DataRow queryOutStoreBatchCancelMtrlTable(final DataRow params) {
        DataRow resultDataRow = new DataRowImpl();

        DataTable dsCancelTable = this.getBatchCancelMtrlTable(params);

        // 数据上限最大200条
        List<DataRowImpl> rows = dsCancelTable.stream().limit(200L).collect(Collectors.toList());
        // Rows are replaced inside the same table object so it is returned rather than a new one.
        dsCancelTable.clearRows();
        dsCancelTable.addRows(rows);

        resultDataRow.setObject(DS_BATCH_CANCEL_MTRL_TABLE, dsCancelTable);
        return resultDataRow;
    }

    // 由实现类提供待取消的物料列表
    public DataTable getBatchCancelMtrlTable(final DataRow params) {
        // Default is empty, so without an override every selected row counts as having no
        // candidate counterpart.
        return new DataTable();
    }

    // 取消逻辑，由实现类覆盖
    protected void saveCancelByChecked(DataRow optionParam, DataRow drCheckedLpn, boolean isPackMtrl) {
    }

    // 提交确认提示信息
    protected String getConfirmMsg() {
        return messageHelper.getAsFormat("wms.msg.1104", new Object[0]);
    }

    // 校验ext_lpn 未在其他单据（doc_code）/工单（mo_code）中出库
    protected void checkExtLpnHaveOtherOutStatData(DataRow params) {
        final String[] paramColumnCodes = new String[] { "org_code", "mn_code", "ext_lpn" };
        checkHelper.checkParams(params, paramColumnCodes, 3L);
        String message = "";
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        // The search window runs from 180 days before to one day after the server time, read once
        // for each bound.
        DataRow queryParams = DataRowImpl.create()
        .setString("org_code", orgCode)
        .setString("mn_code", params.getString("mn_code"))
        .setString("ext_lpn", extLpn)
        .setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180))
        .setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        // Finds pack LPN stock (lpn_type 2) with the same ext_lpn whose out-stock link
        // lpn_out_stat is 1 under a different mn_code; any such row fails the check.
        String sql = "select b.mn_code, b.mn_src_type, b.lpn, a.lpn_id, a.ext_lpn  \n" +
        "from bs_lpn_stock a\n" +
        "inner join bs_mn_lpn b on b.lpn_id = a.lpn_id \n" +
        "where a.org_code = :org_code and b.lpn_out_stat = 1 and a.lpn_type=2 \n" +
        " and b.mn_code <> :mn_code \n" +
        " and a.ext_lpn = :ext_lpn \n" +
        " and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date ";

        DataTable dsLpnOutTable = masterDaoHelper.select(sql, queryParams);
        if (dsLpnOutTable.isNotEmpty()) {
            // Only the first match decides whether the message names the work-order column
            // (mn_src_type 2) or the document column.
            int mnSrcType = dsLpnOutTable.get(0).getInt("mn_src_type");
            if (2 == mnSrcType) {
                message = messageHelper.getAsFormat("wms.msg.2051", new Object[] { extLpn, messageHelper.getColumn("mo_code") });
            } else {
                message = messageHelper.getAsFormat("wms.msg.2051", new Object[] { extLpn, messageHelper.getColumn("doc_code") });
            }
            throw new BusinessException(message);
        }
    }

    /**
     * 批量提交逻辑处理
     */
    public void saveByBatch(DataRow params) {

        final String[] paramColumnCodes = new String[] { "org_code" };
        checkHelper.checkParams(params, paramColumnCodes, 3L);

        // 先询问客户
        boolean isConfirm = params.existsAndNotEmpty(CONFIRM_SUBMIT) && "y".equals(params.getString(CONFIRM_SUBMIT));
        if (!isConfirm) {
            throw new ClientConfirmException(CONFIRM_SUBMIT, getConfirmMsg());
        }

        // The candidate list is rebuilt from params, with the same 200-row cap, to find selected
        // packs whose other lines were left unselected.
        DataTable srcTreeTable = this.queryOutStoreBatchCancelMtrlTable(params).getObject(DS_BATCH_CANCEL_MTRL_TABLE, DataTable.class);

        DataTable checkedDataTable = params.getObject(DS_BATCH_CANCEL_MTRL_TABLE, DataTable.class);
        checkedDataTable.forEach(drChecked -> {
            String curCheckedLpn = drChecked.getString("lpn");
            String curCheckedExtLpn = drChecked.getString("ext_lpn");
            int curLpnType = drChecked.getInt("lpn_type");
            // A row is a pack row when lpn_type is 2 and lpn equals ext_lpn; the same test is
            // repeated in every loop below.
            boolean curIsPackMtrl = 2 == curLpnType && curCheckedLpn.equals(curCheckedExtLpn);

            // 第1条规则：
            // 同一个整箱lpn内选中的商品不可属于不同的出库仓库
            if (curIsPackMtrl) {
                // Collects every selected pack row with the same LPN, the current row included.
                List<DataRowImpl> samePackCheckedList = checkedDataTable.stream().filter(dataRow -> {
                    // 选中的行中获取整箱lpn，（整箱lpn=ext_lpn）条件, 按整箱lpn分组
                    String lpn = dataRow.getString("lpn");
                    String extLpn = dataRow.getString("ext_lpn");
                    int lpnType = dataRow.getInt("lpn_type");
                    boolean isPackMtrl = 2 == lpnType && lpn.equals(extLpn);
                    return isPackMtrl && curCheckedLpn.equals(lpn);
                }).collect(Collectors.toList());

                // Two selected lines of one pack in stores A and B give a count of 2 and abort the
                // whole batch.
                long diffStoreCount = samePackCheckedList.stream().map(dataRow -> dataRow.getString("out_store_code")).distinct().count();
                if (diffStoreCount > 1L) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2067", new Object[] { curCheckedLpn }));
                }

                // 同一个整箱里有多个商品时不绑定库位
                long diffMtrlCount = samePackCheckedList.stream().map(dataRow -> dataRow.getString("mtrl_code")).distinct().count();
                if (diffMtrlCount > 1L) {
                    // This flag is set on the shared params, so it applies to every row cancelled
                    // later in the batch, not just this pack.
                    params.setString("ais_bind_storeloc", "n");
                }
            }
        });

        // 第2条规则：同整箱内必须整箱商品全出/全不出
        List<DataRowImpl> notCheckedList = srcTreeTable.stream().filter(dataRow -> {
            // A candidate is unselected when its global_id is absent from the selected rows; the
            // id list is rebuilt for each candidate.
            return !checkedDataTable.stream().map(checkedRow -> checkedRow.getString("global_id")).collect(Collectors.toList())
            .contains(dataRow.getString("global_id"));
        }).collect(Collectors.toList());

        notCheckedList.forEach(drNotChecked -> {
            String curNotCheckedLpn = drNotChecked.getString("lpn");
            String curNotCheckedExtLpn = drNotChecked.getString("ext_lpn");
            int lpnType = drNotChecked.getInt("lpn_type");
            boolean isPackMtrl = 2 == lpnType && curNotCheckedLpn.equals(curNotCheckedExtLpn);
            if (isPackMtrl) {
                // An unselected pack line matching a selected row's lpn and ext_lpn means the pack
                // was only partly selected, which aborts the batch.
                boolean isExist = checkedDataTable.stream()
                .anyMatch(drChecked -> curNotCheckedLpn.equals(drChecked.getString("lpn")) && curNotCheckedExtLpn.equals(drChecked.getString("ext_lpn")));
                if (isExist) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2006", new Object[] { curNotCheckedLpn }));
                }
            }
        });

        // 统计执行情况
        long totalCount = checkedDataTable.size();
        long okNum = 0L;
        long ngNum = 0L;
        StringBuilder errMsg = new StringBuilder();

        // 逐条执行取消
        for (final DataRow drCheckedLpn : checkedDataTable.getRows()) {
            try {
                int lpnType = drCheckedLpn.getInt("lpn_type");
                String extLpn = drCheckedLpn.getString("ext_lpn");
                boolean isPackMtrl = 2 == lpnType && drCheckedLpn.getString("lpn").equals(extLpn);

                saveCancelByChecked(params, drCheckedLpn, isPackMtrl);
                okNum++;

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                // Only the first three error messages are kept; for example 5 failures report
                // ngNum 5 with 3 messages.
                if (ngNum <= 3L) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }

        String message = "";
        // The plain summary is used only when nothing failed; otherwise the error summary is
        // followed by the collected messages.
        if (ngNum == 0L) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] { totalCount, okNum, ngNum });
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[] { totalCount, okNum, ngNum }) + "\n" +
            errMsg;

        }
        // Results go back into params for the caller to read.
        params.setString("result_message", message);
        params.setLong("total_count", totalCount);
        params.setLong("total_success_count", okNum);
        params.setLong("total_error_count", ngNum);
    }

}
