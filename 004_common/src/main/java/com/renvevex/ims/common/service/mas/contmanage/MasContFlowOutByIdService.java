/*
 * Handles outbound scanning of individually coded containers against a flow document that has
 * cont_mg_type 1 and flow_type 1. The client carries one params row through every call, including
 * the detail table under mas_cont_flow_md_table. checkSelectContFlowCode validates the document
 * and copies its header fields into params. checkScanContCode validates a scanned container, fills
 * in its model data and marks the matching client row. saveData then moves that one container off
 * its location, writes the flow, log, total, queue and trans rows, and returns completion flags in
 * params.
 */
package com.renvevex.ims.common.service.mas.contmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 容器无单指定序列号出库
 */
public class MasContFlowOutByIdService extends BaseService {

    /**
     * Key for the detail table in params, used both for the client's copy and for the fresh copy
     * that getContFlowMdDt returns.
     */
    private static final String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";

    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    @Autowired
    private BsService bsService;

    @Autowired
    private MasContFlowCommonService masContFlowCommonService;

    /**
     * The writes below run in a fixed order under MasterTransactional. The queue row must be
     * inserted before the trans row, because the trans row is built from it.
     */
    @MasterTransactional
    public void saveData(DataRow params) {
        // Only the first row of the client's detail table is consumed, so the client must send the
        // target detail row first.
        DataTable dataTable = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        //单据明细
        DataRow contFlowDtRow = dataTable.get(0);
        // The fixed transaction fields below go into a copy, so params only gains the result flags
        // set at the end.
        DataRow saveParams = DataRowImpl.create().addAll(params);
        // 操作人员
        saveParams.setObject("user_code", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "");
        // 操作时间
        saveParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        // 业务事件编码
        saveParams.setObject("evt_code", "EVT_MAS0004");
        // 业务类型
        saveParams.setObject("trx_type", "MAS0004");
        // 操作来源类型
        saveParams.setObject("opt_src_type", 504);
        // 出入库类型
        saveParams.setInt("io_type", 2);
        // 位置状态
        saveParams.setInt("loc_stat", 2);
        // pad指定序列号出库只能按箱扫描，数量为1。
        saveParams.setNumeric("qty", BigDecimal.ONE);

        //更新容器位置状态，并清空原位置
        DataRow updateContParams = DataRowImpl.create();
        // These fields from saveParams, together with old_loc_stat 1, describe the container as it
        // was scanned. This matches the loc_stat 1 check in checkScanContCode. The update then
        // sets loc_stat to 2 and clears storeloc_code.
        BsUtils.setOldColumnCodeAndValueFromRow(updateContParams,saveParams,new String[]{"org_code","cont_code","storeloc_code"});
        updateContParams.setInt("old_loc_stat",1);
        updateContParams.setInt("loc_stat",2);
        updateContParams.setNull("storeloc_code");
        masterDaoHelper.updateTable("mas_cont", updateContParams);

        //插入流转批表
        DataRow insertLpnParams = masContFlowCommonService.getInsertFlowLpnParams(saveParams);
        masterDaoHelper.insertTable("mas_cont_flow_lpn", insertLpnParams);

        //更新单据明细
        DataRow updateFlowDtParams = masContFlowCommonService.getUpdateFlowDtParams(contFlowDtRow, BigDecimal.ONE);
        // Each call consumes exactly one unit of the detail, because qty is fixed at 1 for a
        // per-container scan.
        masterDaoHelper.updateTable("mas_cont_flow_dt", updateFlowDtParams);

        //更改单据
        DataRow updateContFlowParams = masContFlowCommonService.getUpdateContFlowParams(saveParams);
        masterDaoHelper.updateTable("mas_cont_flow", updateContFlowParams);

        //冗余字段插入日志表
        masContFlowCommonService.insertImsLog(updateContFlowParams);

        //插入单据日志表
        masContFlowCommonService.insertBsDocLog(saveParams, updateContFlowParams);

        //插入或更新LPN流转统计表
        masContFlowCommonService.insertOrUpdateFlowTotal(saveParams,BigDecimal.ONE);

        //插入队列表
        DataRow insertBsQueueParams = masContFlowCommonService.getInsertBsQueueParams(saveParams);
        masterDaoHelper.insertTable("bs_queue",insertBsQueueParams);

        //插入明细操作流转表
        DataRow insertMasTransParams = masContFlowCommonService.getInsertMasContTransParams(saveParams, insertBsQueueParams);
        masterDaoHelper.insertTable("mas_cont_trans", insertMasTransParams);
        // The flag is Y when the uncmp_qty computed for the updated detail is zero or less. For
        // example, 0 gives Y and 2 gives N.
        params.setString("current_complete_flag", BsUtils.convertBooleanToYN(NumberUtils.lessEqual(updateFlowDtParams.getNumeric("uncmp_qty"), BigDecimal.ZERO)));

        //前端需回填流转单状态
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 1L);
        params.setInt("flow_audit_stat", masContFlowRow.getInt("flow_audit_stat"));

        params.setObject("cont_md_name", contFlowDtRow.getObject("cont_md_name"));
        params.setObject("cont_md_type", contFlowDtRow.getObject("cont_md_type"));

        //查询是否还有容器单据未完成
        DataTable unCmpDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        //缓存出库完成标志
        params.setString("out_by_id_cmp",BsUtils.convertBooleanToYN(unCmpDt.isEmpty()));
    }

    /**
     * Copies only org_code and cont_flow_code into a new row, then adds the fixed type filters.
     * The result is wrapped under the same key the client uses.
     */
    public DataRow getContFlowMdDt(DataRow params){
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code","cont_flow_code"});
        queryParams.setInt("cont_mg_type", 1);//无单管理
        queryParams.setInt("flow_type", 1);//出库
        DataTable masContFlowMdTable = masContFlowCommonService.getContFlowMdDt(queryParams);

        DataRow result = DataRowImpl.create();
        result.setObject(MAS_CONT_FLOW_MD_TABLE,masContFlowMdTable);
        return result;
    }

    public void checkSelectContFlowCode(DataRow params){
        // 判断组织
        checkHelper.checkData("ims_org", params, DEFAULT_MODEL_CHECK_TYPE);

        // params is mutated here: the type filters become part of the document check and stay in
        // params afterwards.
        params.setInt("cont_mg_type", 1);
        params.setInt("flow_type", 1);
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 513L);
        BsUtils.setColumnCodeAndValueFromRow(params, masContFlowRow,
                new String[]{"store_code","store_name","sup_code","sup_name","cust_code","cust_name","flow_audit_stat","flow_stat","close_by","third_type"});
    }

    /**
     * Validates the model and its flow detail. It then writes uncmp_qty, cmp_qty, flow_out_qty
     * (the detail's qty) and cont_md_name into selectRow.
     */
    public void checkSelectMdRow(DataRow selectRow){
        DataRow mdRow = checkHelper.checkData("mas_cont_md", selectRow, DEFAULT_MODEL_CHECK_TYPE | 0x200L);
        DataRow masContFlowMdRow = masContFlowCommonService.checkMasContFlowMdData(selectRow);

        BsUtils.setColumnCodeAndValueFromRow(selectRow,masContFlowMdRow,new String[]{"uncmp_qty","cmp_qty"});
        selectRow.setObject("flow_out_qty",masContFlowMdRow.getObject("qty"));
        selectRow.setObject("cont_md_name",mdRow.getObject("cont_md_name"));
    }

    public void checkScanContCode(DataRow params){

        // The store is validated only when the client has sent one.
        if (params.existsAndNotEmpty("store_code")){
            checkHelper.checkData("bs_store", params, 262145L);
        }

        DataRow masContRow = checkHelper.checkData("mas_cont", params, DEFAULT_MODEL_CHECK_TYPE);

        // The container must have cont_stat 0 and loc_stat 1, and must be in the scanned store.
        // saveData relies on these when it moves the container to loc_stat 2.
        checkHelper.checkStat(masContRow,"cont_code","cont_stat",0);
        checkHelper.checkStat(masContRow,"cont_code","loc_stat",1);
        checkHelper.checkStat(masContRow,"cont_code","store_code", params.getString("store_code"));//容器所在位置仓库与扫描仓库一致
        // Gives the container row the document code, so checkSelectMdRow can find the flow detail
        // for this container's model.
        masContRow.setString("cont_flow_code", params.getString("cont_flow_code"));
        //设置容器对应的商品信息
        checkSelectMdRow(masContRow);

        DataTable pdaContFlowDt = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        DataTable masContFlowDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // Rejects the scan when the document has no open outbound detail.
        BusinessAssertion.isFalse(masContFlowDt.isEmpty(),messageHelper.get("common.not.data.operator"));

        String mdCode = masContRow.getString("cont_md_code");
        masContFlowCommonService.setRowNum(pdaContFlowDt, masContFlowDt, "cont_md_code",mdCode);
        // The container's current location goes back to the client, which sends it to saveData.
        params.setObject("storeloc_code",masContRow.getObject("storeloc_code"));
        params.setString("cont_md_code",mdCode);
    }

}
