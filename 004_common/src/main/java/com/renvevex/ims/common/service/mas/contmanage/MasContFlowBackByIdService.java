/*
 * Handles returning containers to the warehouse one scan at a time against a container flow order
 * of management type 1 and flow type 2. The check methods work on the same params row.
 * checkSelectContFlowCode copies header fields such as store_code, sup_code and cust_code into it,
 * and checkScanContCode relies on those to validate the scanned container against its state and
 * its last movement. checkScanStoreLocCode checks the target location. saveData writes container,
 * flow, log, queue and transaction records inside one master transaction and writes completion
 * flags back into params for the caller.
 */
package com.renvevex.ims.common.service.mas.contmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 云仓容器返库服务--逐条扫码
 */
public class MasContFlowBackByIdService extends BaseService {

    /** 流转单子表数据的键名 */
    private static final String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";

    /** 默认的数据校验类型 */
    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    /**
     * Shared flow helper that builds the parameter rows for each table write in saveData and reads
     * the flow detail rows.
     */
    @Autowired
    private MasContFlowCommonService masContFlowCommonService;

    /**
     * 选择流转单后扫描容器进行保存
     *
     * @param params: org_code : 组织编码
     *                cont_flow_code : 流转单编码
     *                cont_code : 容器码
     *                storeloc_code : 仓位编码
     *                mas_cont_flow_md_table 子表数据信息
     */
    @MasterTransactional
    public void saveData(DataRow params) {
        // 获取表格数据
        DataTable InParamsMdTable = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // 获取子表的行数据
        DataRow contFlowDtRow = InParamsMdTable.get(0);
        // 获取对应容器数据信息
        DataRow masContRow = checkHelper.checkData("mas_cont", params, 1L);
        // 复制参数
        DataRow saveParams = DataRowImpl.create().addAll(params);
        // 通用参数设置
        saveParams.setObject("user_code", requestHelper.getUser() !=null ?requestHelper.getUser().getUserCode():"");
        // Server time stamps every record written below, since saveParams feeds all of the builder
        // calls.
        saveParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        saveParams.setObject("evt_code", "EVT_MAS0005");
        saveParams.setObject("trx_type", "MAS0005");
        saveParams.setObject("opt_src_type", 505);
        // 收货类型
        saveParams.setInt("io_type", 1);
        saveParams.setInt("loc_stat", 1);
        // Each call handles exactly one scanned container, so the quantity is fixed at one here
        // and in the detail and total updates below.
        saveParams.setNumeric("qty", BigDecimal.ONE);
        // The container's location before the return, read from its mas_cont row, is kept in
        // saveParams, which each builder below receives.
        saveParams.setObject("old_storeloc_code", masContRow.getObject("storeloc_code"));

        // 更新容器数据
        DataRow updateContParams = BsUtils.deepCopyColumnValueRow(saveParams, new String[]{"storeloc_code"});
        // updateContParams carries only the new storeloc_code as a column value, with org_code and
        // cont_code copied as old_ entries naming the container.
        BsUtils.setOldColumnCodeAndValueFromRow(updateContParams, saveParams, new String[]{"org_code", "cont_code"});
        // loc_stat moves from 2, the state checkScanContCode requires, to 1. The old_ entries
        // state the prior state and location next to the new values.
        updateContParams.setInt("old_loc_stat", 2);
        updateContParams.setObject("old_storeloc_code", masContRow.getObject("storeloc_code"));
        updateContParams.setInt("loc_stat", 1);
        masterDaoHelper.updateTable("mas_cont", updateContParams);
        // 流转明细流水
        DataRow insertLpnParams = masContFlowCommonService.getInsertFlowLpnParams(saveParams);
        // The movement row for this container is built from saveParams alone and inserted before
        // the detail row is updated.
        masterDaoHelper.insertTable("mas_cont_flow_lpn", insertLpnParams);
        // 更新子表数据
        DataRow updateFlowDtParams = masContFlowCommonService.getUpdateFlowDtParams(contFlowDtRow,  BigDecimal.ONE);
        // Only the first row of the passed detail table is updated, with quantity one. Its
        // resulting uncmp_qty sets current_complete_flag below: a value of zero or less gives the
        // completed flag.
        masterDaoHelper.updateTable("mas_cont_flow_dt", updateFlowDtParams);
        // 更新流转单
        DataRow updateContFlowParams = masContFlowCommonService.getUpdateContFlowParams(saveParams);
        masterDaoHelper.updateTable("mas_cont_flow", updateContFlowParams);

        // 记录日志
        masContFlowCommonService.insertImsLog(updateContFlowParams);
        // 记录单据流程日志
        masContFlowCommonService.insertBsDocLog(saveParams, updateContFlowParams);

        // 更新流转汇总数据
        masContFlowCommonService.insertOrUpdateFlowTotal(saveParams,  BigDecimal.ONE);
        // 插入队列数据
        DataRow insertBsQueueParams = masContFlowCommonService.getInsertBsQueueParams(saveParams);
        // The queue row must be built before mas_cont_trans, because its parameters are passed
        // into that builder.
        masterDaoHelper.insertTable("bs_queue", insertBsQueueParams);
        // 插入容器交易流水数据
        DataRow insertMasTransParams = masContFlowCommonService.getInsertMasContTransParams(saveParams, insertBsQueueParams);
        masterDaoHelper.insertTable("mas_cont_trans", insertMasTransParams);

        /**
         * 单个收货行数据, 同时校验完成, 设定是否完成标识数据
         */
        params.setString("current_complete_flag", BsUtils.convertBooleanToYN(NumberUtils.lessEqual(updateFlowDtParams.getNumeric("uncmp_qty"), BigDecimal.ZERO)));

        /**
         *  查询头部的单据状态,设定是否完成标识信息
         */
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 1L);
        // The header is re-read after the updates, so flow_audit_stat returned to the caller
        // reflects the state after this save.
        params.setInt("flow_audit_stat", masContFlowRow.getInt("flow_audit_stat"));
        params.setObject("cont_md_name", contFlowDtRow.getObject("cont_md_name"));
        params.setObject("cont_md_type", contFlowDtRow.getObject("cont_md_type"));
        /**
         * 获取对应子表数据,表格所有行数据完成,设定是否完成标识数据
         */
        DataTable unCmpDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // out_by_id_cmp is set from whether re-querying the order's detail rows returns an empty
        // table, which tells the caller the whole order is finished.
        params.setString("out_by_id_cmp", BsUtils.convertBooleanToYN(unCmpDt.isEmpty()));
    }

    /**
     * 获取容器流转单子表数据, 管理类型为1, 流转类型为2:返库
     *
     * @param params : org_code 组织编码
     *                 cont_flow_code 流转单号
     *
     * @return mas_cont_flow_md_table : 容器流转单子表
     */
    public DataRow getContFlowMdDt(DataRow params) {
        // 复制参数
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "cont_flow_code"});
        // 管理类型,流转类型
        queryParams.setInt("cont_mg_type", 1);
        // flow_type 2 selects return flows. The copied row holds only org_code and cont_flow_code
        // plus these two filters, so other keys in params don't reach the query.
        queryParams.setInt("flow_type", 2);
        // 获取子表数据
        DataTable masContFlowMdTable = masContFlowCommonService.getContFlowMdDt(queryParams);
        // 返回参数数据
        DataRow result = DataRowImpl.create();
        result.setObject(MAS_CONT_FLOW_MD_TABLE, masContFlowMdTable);
        return result;
    }

    /**
     * 校验所输入的流转单的正确性
     *
     * @params: org_code               组织编码
     *          cont_flow_code         容器流转单编码
     */
    public void checkSelectContFlowCode(DataRow params) {
        // 校验组织信息
        checkHelper.checkData("ims_org", params, DEFAULT_MODEL_CHECK_TYPE);
        // These filters are written into the caller's params, where the mas_cont_flow check below
        // (check type 513 = 512 | 1) reads them. They stay in params afterwards.
        params.setInt("cont_mg_type", 1);
        params.setInt("flow_type", 2);
        // 查询获取流转单对应信息
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 513L);
        // 重新设置外部数据信息
        BsUtils.setColumnCodeAndValueFromRow(params, masContFlowRow,
                new String[]{"store_code", "store_name", "sup_code", "sup_name", "cust_code", "cust_name", "flow_audit_stat", "flow_stat", "close_by", "third_type"});
    }

    /**
     * 校验容器型号及对应的流转单子表数据, 并回写数量与型号名称
     *
     * @param selectRow : org_code : 组织编码
     *                    cont_flow_code : 容器流转单编码
     *                    cont_md_code : 容器型号编码
     */
    public void checkSelectMdRow(DataRow selectRow) {
        // 查询获取容器型号信息
        DataRow mdRow = checkHelper.checkData("mas_cont_md", selectRow, DEFAULT_MODEL_CHECK_TYPE | 0x200);
        DataRow masContFlowMdRow =  masContFlowCommonService.checkMasContFlowMdData(selectRow);

        // 重新设置外部数据信息
        BsUtils.setColumnCodeAndValueFromRow(selectRow, masContFlowMdRow,
                new String[]{"uncmp_qty", "cmp_qty"});
        // The detail row's qty is stored as flow_in_qty instead of qty, next to the copied
        // uncmp_qty and cmp_qty. The model check above uses check type 9 | 0x200 = 521.
        selectRow.setObject("flow_in_qty", masContFlowMdRow.getObject("qty"));
        selectRow.setObject("cont_md_name", mdRow.getObject("cont_md_name"));
    }

    /**
     * 校验扫描的容器码对应数据的正确性, 同时设置数据源表的行号
     *
     * @param params : org_code : 组织代码
     *                 store_code : 仓库编码
     *                 cont_code : 容器码
     *                 cont_flow_code : 容器流转单编码
     *                 sup_code : 供应商编码
     *                 cust_code : 客户编码
     *                 mas_cont_flow_md_table : 扫描子码源数据的缓存
     */
    public void checkScanContCode(DataRow params) {
        // The warehouse is checked only when store_code is present, with check type 1 | 0x40000 =
        // 262145. The container's store_code comparison below runs either way.
        if (params.existsAndNotEmpty("store_code")) {
            // 校验仓库
            checkHelper.checkData("bs_store", params, 1L | 0x40000);
        }
        // 查询要校验的数据
        DataRow masContRow = checkHelper.checkData("mas_cont", params, DEFAULT_MODEL_CHECK_TYPE);
        // 容器状态启用
        checkHelper.checkStat(masContRow, "cont_code", "cont_stat", 0);
        // 容器在外部
        checkHelper.checkStat(masContRow, "cont_code", "loc_stat", 2);
        // 容器匹配对应仓库
        checkHelper.checkStat(masContRow, "cont_code", "store_code", params.getString("store_code"));
        // 获取流转单的字段数据
        masContRow.setString("cont_flow_code", params.getString("cont_flow_code"));
        // cont_flow_code is copied onto the container row so checkSelectMdRow can find the detail
        // row by this container's cont_md_code. That call also fills uncmp_qty, cmp_qty,
        // flow_in_qty and cont_md_name into masContRow.
        String contCode = masContRow.getString("cont_code");
        // 校验容器型号对应的流转单子表数据
        this.checkSelectMdRow(masContRow);
        // 校验最后出去的对应供应商/客户相同
        String querySql =
                "select b.flow_type ,b.sup_code,b.cust_code \n" +
                "from mas_cont_flow_lpn a \n" +
                "join mas_cont_flow b on b.cont_flow_code =a.cont_flow_code \n" +
                "where a.cont_code=:cont_code and a.org_code =:org_code \n" +
                "order by a.created_date desc  \n";
        // 获取最后一条返回数据
        DataRow lastOutRow = masterDaoHelper.selectOne(querySql, params);
        // 校验存在最后的流转记录
        BusinessAssertion.isNotNull(lastOutRow, messageHelper.getAsFormat("mas.msg.1146" ,new Object[]{contCode}));
        // 校验最后流转类型
        BusinessAssertion.isTrue(lastOutRow.getInt("flow_type") != 2, messageHelper.getAsFormat("mas.msg.1147",new Object[]{contCode}));
        // The movement query orders by created_date descending, so lastOutRow is the newest
        // record. It must exist, and its flow type must not be 2, the return type this service
        // uses. Then the supplier is compared when sup_code is given, otherwise the customer.
        if (params.existsAndNotEmpty("sup_code")) {
            String codeMsg = checkHelper.getColumnNameAndValue(params,"sup_code");
            // 校验供应商一致
            if (!params.getString("sup_code").equals(lastOutRow.getString("sup_code"))) {
                // For example, a container whose newest movement was under supplier S1 fails here
                // when the order's sup_code is S2. The message names the container and the
                // compared field.
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.1148",new Object[]{contCode,codeMsg}));
            }
        }else {
            String codeMsg = checkHelper.getColumnNameAndValue(params,"cust_code");
            // 校验客户一致
            if (!params.getString("cust_code").equals(lastOutRow.getString("cust_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.1148",new Object[]{contCode,codeMsg}));
            }
        }
        // 获取传入进来的子表数据源缓存
        DataTable pdaContFlowDt = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // 获取流转单的子表数据
        DataTable masContFlowDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // 校验子表的存在性
        BusinessAssertion.isFalse(masContFlowDt.isEmpty(), messageHelper.get("common.not.data.operator"));
        // The scanned container's model code picks the detail row. setRowNum receives both the
        // request's cached table and the freshly read one, and the code is handed back in params.
        String mdCode = masContRow.getString("cont_md_code");
        // 设置对应的集合行号
        masContFlowCommonService.setRowNum(pdaContFlowDt, masContFlowDt, "cont_md_code", mdCode);
        // 返回容器型号编码
        params.setString("cont_md_code", mdCode);
    }

    /**
     * pda容器返库-校验扫描的仓位
     *
     * @params : org_code : 组织编码
     *           storeloc_code : 仓位编码
     *           store_code : 仓库编码
     */
    public void checkScanStoreLocCode(DataRow params) {
        // 校验仓位信息
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // params is copied before the check, so anything checkData sets on the row stays out of
        // the caller's params. The check type is 9 | 0x400 = 1033.
        checkHelper.checkData("bs_storeloc", checkParams, DEFAULT_MODEL_CHECK_TYPE | 0x400);
    }
}
