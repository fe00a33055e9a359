package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service helpers that keep per-call state on the params row: mn_lpn_data_row, nq,
 * cmb_mnpool_table, mtrl_tran_trx_row and queue_list are written here and read back by later steps
 * of the same call.
 */
public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());




    // 预处理类型1的物料信息
    private DataTable getMoMtrlBsMnLpnDataByIsPoint(DataRow params, DataRow dsChange) {
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        BsUtils.copyNotBlankValue(dsChange, selParams, new String[]{"mtrl_code"});

        StringBuilder query = new StringBuilder();
        // 查询工单的包材包装情况
        query.append("select sum(bs_mn_lpn.lpn_init_qty -bs_mn_lpn.bk_qty) out_qty,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno \n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join bs_lpn_stock on bs_mn_lpn.lpn_id=bs_lpn_stock.lpn_id\n");
        query.append("where bs_mn_lpn.mn_code =:mo_code \n");
        query.append("and bs_mn_lpn.org_code =:org_code \n");
        query.append("and bs_mn_lpn.mtrl_code =:mtrl_code \n");
        query.append("and bs_mn_lpn.is_wrqueue ='y' \n");
        query.append("group by bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno\n");

        // Case-sensitive, so keys built from codes that differ only by case stay separate.
        DataRow mnLpnDataRow = CaseSensitiveDataRowImpl.create();

        DataTable bsMnLpnDataTable = masterDaoHelper.select(query.toString(), selParams);
        if (bsMnLpnDataTable.isNotEmpty()) {
            bsMnLpnDataTable.forEach(bsMnLpnRow -> {
                // Each group adds its out_qty under the material+SKU+lot key and again under the
                // material-only key. With groups of 3 and 5 for one material, the two detail keys
                // hold 3 and 5 and the material key holds 8.
                String key = getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                addQtyToRow(mnLpnDataRow, key, bsMnLpnRow.getNumeric("out_qty"));
                key = getKey(bsMnLpnRow, new String[]{"mtrl_code"});
                addQtyToRow(mnLpnDataRow, key, bsMnLpnRow.getNumeric("out_qty"));
            });
        }

        // This replaces any row left by an earlier call. When the query returns nothing, the row
        // stays empty.
        params.setObject("mn_lpn_data_row", mnLpnDataRow);
        return bsMnLpnDataTable;
    }

    // 预处理类型2的物料信息
    private DataTable getMoMtrlBsMnLpnDataByNotPoint(DataRow params, List<String> mainCodeList) {
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        // 马上要处理的阶段主料集合
        selParams.setObject("main_code_list", mainCodeList);

        StringBuilder query = new StringBuilder();
        // 查询工单的包材包装情况
        query.append("select sum(bs_mn_lpn.lpn_init_qty -bs_mn_lpn.bk_qty) out_qty,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno \n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join bs_lpn_stock on bs_mn_lpn.lpn_id=bs_lpn_stock.lpn_id\n");
        query.append("where bs_mn_lpn.mn_code =:mo_code \n");
        query.append("and bs_mn_lpn.org_code =:org_code \n");
        query.append("and bs_mn_lpn.main_code in (:main_code_list) \n");
        query.append("and bs_mn_lpn.is_wrqueue ='y' \n");
        query.append("group by bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno\n");

        // Case-sensitive, so keys built from codes that differ only by case stay separate.
        DataRow mnLpnDataRow = CaseSensitiveDataRowImpl.create();

        DataTable bsMnLpnDataTable = masterDaoHelper.select(query.toString(), selParams);
        if (bsMnLpnDataTable.isNotEmpty()) {

            bsMnLpnDataTable.forEach(bsMnLpnRow -> {
                String key = getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                addQtyToRow(mnLpnDataRow, key, bsMnLpnRow.getNumeric("out_qty"));
                // 收集选中阶段明细的扣减总数量
                addQtyToRow(mnLpnDataRow, "total_out_qty", bsMnLpnRow.getNumeric("out_qty"));
            });
        }

        // This replaces any row left by an earlier call. When the query returns nothing, the row
        // stays empty.
        params.setObject("mn_lpn_data_row", mnLpnDataRow);
        return bsMnLpnDataTable;
    }

    // 获取发料包材数量,需要先放入 mn_lpn_data_row 值
    private BigDecimal getMtrlOutQty(DataRow params, String key) {
        // One of the two pre-processing methods must have run on this params first. Keys with no
        // entry are read through getNumberOrDefaultZero.
        DataRow mnLpnDataRow = params.getObject("mn_lpn_data_row", DataRow.class);
        return getNumberOrDefaultZero(mnLpnDataRow, key);
    }

    // 获取工单领用物料明细的数量
    private BigDecimal getMoMtrlTotalMnQtyByIsPoint(DataRow params, DataRow dsChange) {
        // 获取总的工单领用物料明细的数量
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        BsUtils.copyNotBlankValue(dsChange, selParams, new String[]{"mtrl_code"});
        String sql = "select nn_qty,tn_qty from bs_mn_mtrl where mn_code=:mo_code and mtrl_code=:mtrl_code and org_code=:org_code";

        DataTable dataTable = masterDaoHelper.select(sql, selParams);
        BigDecimal nq = BigDecimal.ZERO;
        if (dataTable.isNotEmpty()) {
            for (DataRowImpl row : dataTable.getRows()) {
                // The flag depends only on params, so every row adds the same column: nn_qty when
                // it is set, tn_qty otherwise. No rows gives zero.
                if (isCalcOverRangeByNnQty(params)) {// 需求数量
                    nq = NumberUtils.add(nq, row.getNumeric("nn_qty"));
                } else {// 领用数量
                    nq = NumberUtils.add(nq, row.getNumeric("tn_qty"));
                }
            }
        }
        // 传出工单领用物料明细的数量
        params.setNumeric("nq", nq);
        return nq;
    }

    // 获取工单领用物料明细的数量
    private BigDecimal getMoMtrlTotalMnQtyByNotPoint(DataRow params, List<String> mainCodeList) {
        // 获取总的工单领用物料明细的数量
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        // 马上要处理的阶段主料集合
        selParams.setObject("main_code_list", mainCodeList);

        String sql = "select nn_qty,tn_qty from bs_mn_mtrl where mn_code=:mo_code and main_code in (:main_code_list) and org_code=:org_code";
        DataTable dataTable = masterDaoHelper.select(sql, selParams);
        BigDecimal nq = BigDecimal.ZERO;
        if (dataTable.isNotEmpty()) {
            for (DataRowImpl row : dataTable.getRows()) {
                // The flag depends only on params, so every row adds the same column: nn_qty when
                // it is set, tn_qty otherwise. No rows gives zero.
                if (isCalcOverRangeByNnQty(params)) {// 需求数量
                    nq = NumberUtils.add(nq, row.getNumeric("nn_qty"));
                } else {// 领用数量
                    nq = NumberUtils.add(nq, row.getNumeric("tn_qty"));
                }
            }
        }
        // 传出工单领用物料明细的数量
        params.setNumeric("nq", nq);
        return nq;
    }


    /**
     * 按差异数量分配虚拟库存，刷新类型YYN的队列信息
     *
     * @param params       传入参数
     * @param dsChange     tmp_change 记录
     * @param mtrlVmStockMap 定制库虚拟库记录
     * @param diffQty      差异数量
     * @return 分配后剩余的差异数量
     */
    private BigDecimal refreshQueueForYyn(DataRow params, DataRow dsChange, Map<String, List<DataRow>> mtrlVmStockMap,
                                       BigDecimal diffQty) {
        logger.debug("\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0c\u5dee\u5f02\u6570diff_qty\uff1a{}, \u5206\u914d\u865a\u62df\u5e93start:",
                dsChange.getString("main_code"), dsChange.getString("mtrl_code"), diffQty);

        String curMtrlCode = dsChange.getString("mtrl_code");
        // With no virtual stock list for this material, diffQty is returned unchanged.
        if (mtrlVmStockMap.get(curMtrlCode) != null) {
            // 优先消耗虚设库存
            for (DataRow vmStockRow : mtrlVmStockMap.get(curMtrlCode)) {
                // Rows with no positive vm_qty are skipped.
                if (NumberUtils.greater(vmStockRow.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                    // Take what this row can cover. With vm_qty 10 and diffQty 4, allotQty is 4
                    // and the row keeps 6. With vm_qty 3 and diffQty 4, allotQty is 3 and 1 is
                    // left for the next row.
                    BigDecimal allotQty = vmStockRow.getNumeric("vm_qty").min(diffQty);
                    // 重置该物料对应的trxCode和TrxSeq，让其重新取值
                    resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                    // 生成 BSQUEUE 记录
                    addVmStockQueueForMp(params, dsChange, vmStockRow, allotQty);
                    // 更新虚设库存
                    updateVmStockDto(params, vmStockRow, allotQty);
                    // 增加事务记录
                    addVmStockMtrlTranDtoForMp(params, dsChange, vmStockRow, allotQty);

                    logger.debug("\u5206\u914d\u865a\u62df\u5e93\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0c\u6279\u6b21\uff1a{}\uff0c\u6570\u91cf\uff1a{}\uff0c\u865a\u62df\u5e93\u5269\u4f59\u6570\u91cf\uff1a{}",
                            vmStockRow.getString("mtrl_code"),
                            vmStockRow.getString("sku_code"),
                            vmStockRow.getString("erp_lotno"),
                            allotQty, vmStockRow.getString("vm_qty"));

                    diffQty = NumberUtils.subtract(diffQty, allotQty);
                    if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                        // 差异数量为0,跳出循环
                        break;
                    }
                }
            }
        }
        logger.debug("\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0c\u5269\u4f59\u5dee\u5f02\u6570\uff1a{}, \u5206\u914d\u865a\u62df\u5e93end:",
                dsChange.getString("main_code"), dsChange.getString("mtrl_code"), diffQty);
        return diffQty;
    }

    /**
     * 获取定制复板工单对应的组合子板工单
     *
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @return 子工单对应的 bs_cmb_mnpool 记录
     */
    private DataTable getAllBsCmbMnpool(DataRow params, String mtrlCode) {
        // The cache key is not tied to mtrlCode. Once a table is stored, later calls on the same
        // params return it whatever mtrlCode they pass.
        if (params.exists("cmb_mnpool_table")) {
            // 从之前的缓存中取值
            return params.getObject("cmb_mnpool_table", DataTable.class);
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setString("mtrl_code", mtrlCode);
        checkParams.setString("complex_mo_code", DataRowUtils.getStringOrDef(params, "complex_mo_code", ""));
        checkParams.setString("complex_mtrl_code", DataRowUtils.getStringOrDef(params, "complex_mtrl_code", ""));
        // Without a complex order code an empty table is returned, and it is not cached.
        if (checkParams.notExistsOrIsEmpty("complex_mo_code")) {
            // 没有复板单，则直接返回空表
            return new DataTable();
        }

        StringBuilder query = new StringBuilder();
        query.append("with temp_mo as (\n");
        query.append("select org_code ,mo_code from bs_mo where is_complex_mo = 'n' and complex_mo_code=:complex_mo_code and org_code =:org_code \n");
        query.append(")\n");
        // With a complex material code, the rows are limited to its materials from
        // bs_complex_mtrl, and mtrlCode is not used. Without one, isPointMtrlNeed picks either the
        // exact material or any material sharing a main_code with mtrlCode on this order.
        if (checkParams.existsAndNotEmpty("complex_mtrl_code")) {
            query.append(",temp_mtrl as (\n");
            query.append("select mtrl_code,org_code from bs_complex_mtrl where org_code=:org_code and complex_mtrl_code =:complex_mtrl_code \n");
            query.append(")\n");
        }
        query.append("select a.global_id,a.org_code,a.ref_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join temp_mo on  a.ref_code=temp_mo.mo_code and temp_mo.org_code=a.org_code\n");
        if (checkParams.existsAndNotEmpty("complex_mtrl_code")) {
            query.append("inner join temp_mtrl on temp_mtrl.mtrl_code=a.mtrl_code and temp_mtrl.org_code=a.org_code \n");
            // Both branches end on this where clause so the conditions below can be appended with
            // "and".
            query.append("where temp_mo.org_code =:org_code\n");
        } else {
            query.append("where temp_mo.org_code =:org_code\n");
            // 是否只按所选物料来限制
            boolean isPointMtrl = isPointMtrlNeed(params);
            if (isPointMtrl) {
                //只限制物料对应的
                query.append("and a.mtrl_code =:mtrl_code\n");
            } else {
                //继续判断符合条件的主料
                query.append("and exists (\n");
                query.append("  select 1 from bs_mn_mtrl x where exists(\n");
                query.append("    select 1 from bs_mn_mtrl y where y.mn_code=:mo_code and y.mtrl_code = :mtrl_code  and x.main_code=y.main_code and x.org_code =y.org_code \n");
                query.append("  )\n");
                query.append("  and  x.mn_code=a.ref_code and x.mtrl_code=a.mtrl_code and x.org_code =a.org_code and x.main_code =a.main_code\n");
                query.append(")\n");
            }
        }

        query.append("order by a.ref_code");

        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        // The cached table is the same object that is changed below, so the cache holds the added
        // fields too.
        params.setObject("cmb_mnpool_table", dataTable);

        // 增加总表记录初始值
        dataTable.forEach(mnpoolRow -> {
            // Snapshot of the loaded quantities under the same old_ naming that the update rows in
            // this class use for the values to match.
            mnpoolRow.setNumeric("old_bl_qtys", mnpoolRow.getNumeric("bl_qtys"));
            mnpoolRow.setNumeric("old_bl_oqty", mnpoolRow.getNumeric("bl_oqty"));
            mnpoolRow.setNumeric("old_vm_qty", mnpoolRow.getNumeric("vm_qty"));

            // ref_code is the sub-order code. It is copied under mn_code and mo_code so these rows
            // can be used where those keys are read.
            mnpoolRow.setString("mn_code", mnpoolRow.getString("ref_code"));
            mnpoolRow.setString("mo_code", mnpoolRow.getString("ref_code"));
        });

        return dataTable;
    }

    /**
     * 记录队列发送历史优化次数bs_mtrl_opt_fg(有则修改无则新增)
     *
     * @param params     传入参数
     * @param mtrlCodeList 物料code集合
     */
    private void saveBsMtrlOptFgDto(DataRow params, List<String> mtrlCodeList) {
        for (String mtrlCode: mtrlCodeList) {
            // 记录队列发送历史优化次数bs_mtrl_opt_fg(有则修改无则新增)
            long oldOptTimes = getMtrlOptFgOptTimes(params, mtrlCode);
            // A count of 0 is treated as no row yet, so a row is inserted with opt_times 1.
            if (oldOptTimes == 0) {
                // 第1次添加
                DataRow insertRow = DataRowImpl.create();
                insertRow.setString("org_code", params.getString("org_code"));
                insertRow.setString("ref_code", params.getString("mo_code"));
                insertRow.setString("mtrl_code", mtrlCode);
                insertRow.setInt("opt_times", 1);
                masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
            } else {
                // 已有记录，则在原次数上修改
                DataRow updRow = DataRowImpl.create();
                updRow.setObject("old_org_code", params.getObject("org_code"));
                updRow.setObject("old_ref_code", params.getObject("mo_code"));
                updRow.setObject("old_mtrl_code", mtrlCode);
                // 在原基础+1
                updRow.setObject("old_opt_times", oldOptTimes);
                updRow.setObject("opt_times", oldOptTimes + 1);
                masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
            }
        }

    }

    private void addVmStockMtrlTranDtoForMp(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        addVmStockMtrlTranDtoBase(params, dsChange, vmStockRow, allotQty, null);
    }

    private void addVmStockMtrlTranDtoForBack(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        DataRow updRow = DataRowImpl.create();
        // Overrides the defaults WMS0003 and io_type 2 set in the base method.
        updRow.setObject("trx_type", "BS0050");
        updRow.setObject("io_type", 1);
        addVmStockMtrlTranDtoBase(params, dsChange, vmStockRow, allotQty, updRow);
    }

    /**
     * 使用虚拟库时往bs_mtrl_tran记录一条事务记录，默认 trx_type 为 WMS0003，updRow 中的值覆盖默认值
     *
     * @param params 传入参数
     * @param dsChange 主料信息
     * @param vmStockRow 虚拟库存
     * @param allotQty 分配数量
     * @param updRow 覆盖的字段值，可为空
     */
    private void addVmStockMtrlTranDtoBase(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty,
                                           DataRow updRow) {
        String curMoCode = dsChange.getString("mo_code");
        // 增加事务信息
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("trx_type", "WMS0003");
        insertRow.setObject("io_type", 2);
        insertRow.setString("is_vmtran", "y");
        insertRow.setObject("opt_src_type", params.getObject("opt_src_type"));
        // Code and seq come from the per-material cache in mtrl_tran_trx_row. They are filled
        // while building the queue row, which runs just before this.
        insertRow.setObject("trx_code", getMtrlTranTrxCode(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_seq", getMtrlTranTrxSeq(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_qty", allotQty);
        BsUtils.copyNotBlankValue(dsChange, insertRow, new String[]{"org_code", "mo_code"});
        insertRow.setObject("erp_mo", getErpMo(params, curMoCode));
        BsUtils.copyNotBlankValue(vmStockRow, insertRow, new String[]{"mtrl_code", "erp_lotno", "sku_code"});
        // 增加库房代码
        insertRow.setObject("store_code", vmStockRow.getObject("vm_store_code"));
        if (updRow != null) {
            // Merged after the defaults so that override values win.
            insertRow.addAll(updRow);
        }
        insertBsMtrlTranDto(insertRow);
    }

    /**
     * 重置该物料对应的trxCode和TrxSeq
     *
     */
    private void resetMtrlTranTrxCodeAndSeq(DataRow params, String mtrlCode) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        // Keys are the prefix plus the material code, matching those used by the setters and
        // getters below.
        mtrlTranTrxRow.remove("mtrl_tran_trx_code_" + mtrlCode);
        mtrlTranTrxRow.remove("mtrl_tran_trx_seq_" + mtrlCode);
    }


    private DataRow getMtrlTranTrxRow(DataRow params) {
        // Created lazily, once per params. It is case sensitive, so material codes differing only
        // by case keep separate entries.
        if (params.notExists("mtrl_tran_trx_row")) {
            params.setObject("mtrl_tran_trx_row", CaseSensitiveDataRowImpl.create());
        }
        return params.getObject("mtrl_tran_trx_row", DataRow.class);
    }

    /**
     *
     * 设置该物料对应的trxCode,不存在才设置
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @param trxCode 物料事务代码
     */
    private void setMtrlTranTrxCode(DataRow params, String mtrlCode, String trxCode) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        String key = "mtrl_tran_trx_code_" + mtrlCode;
        // Set only when absent, so the first value stays until resetMtrlTranTrxCodeAndSeq clears
        // it.
        if (mtrlTranTrxRow.notExists(key)) {
            mtrlTranTrxRow.setString(key, trxCode);
        }
    }

    /**
     * 设置该物料对应的trxSeq,不存在才设置
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @param trxSeq 物料事务序列
     */
    private void setMtrlTranTrxSeq(DataRow params, String mtrlCode, Long trxSeq) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        String key = "mtrl_tran_trx_seq_" + mtrlCode;
        if (mtrlTranTrxRow.notExists(key)) {
            mtrlTranTrxRow.setLong(key, trxSeq);
        }
    }

    /**
     * 获取该物料对应的trxCode
     *
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @return trxCode
     */
    private String getMtrlTranTrxCode(DataRow params, String mtrlCode) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        return mtrlTranTrxRow.getString("mtrl_tran_trx_code_" + mtrlCode);
    }

    /**
     * 获取该物料对应的TrxSeq
     *
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @return trxSeq
     */
    private BigDecimal getMtrlTranTrxSeq(DataRow params, String mtrlCode) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        return mtrlTranTrxRow.getNumeric("mtrl_tran_trx_seq_" + mtrlCode);
    }

    /**
     * 更新虚设库存
     *
     * @param params 传入参数
     * @param vmStockRow 虚设库存
     * @param allotQty 分配数量
     */
    private void updateVmStockDto(DataRow params, DataRow vmStockRow, BigDecimal allotQty) {
        BigDecimal vmQty = vmStockRow.getNumeric("vm_qty");
        // 更新虚拟库
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("old_vm_stock_id", vmStockRow.getObject("vm_stock_id"));
        // The read quantity is part of the match values, so the update only applies if vm_qty is
        // unchanged since it was read. For example, 10 with 4 allotted stores 6.
        updRow.setObject("old_vm_qty", vmQty);
        updRow.setObject("vm_qty", vmQty.subtract(allotQty));
        masterDaoHelper.updateTable("bs_vm_stock", updRow);
        // 同步更新虚设库存记录中的数量
        vmStockRow.setNumeric("vm_qty", updRow.getNumeric("vm_qty"));
    }

    /**
     *
     * @param params 传入参数
     * @param dsChange 主料信息
     * @param vmStockRow 虚拟库存
     * @param allotQty 分配数量
     */
    private void addVmStockQueueForMp(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        addVmStockQueueBase(params, dsChange, vmStockRow, allotQty, null);
    }

    private void addVmStockQueueForBack(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        DataRow updRow = DataRowImpl.create();
        // Only trx_type is overridden here, with no io_type.
        updRow.setObject("trx_type", "BS0050");
        addVmStockQueueBase(params, dsChange, vmStockRow, allotQty, updRow);
    }

    /**
     * 分配虚拟库时生成 BSQUEUE 记录
     *
     * @param params 传入参数
     * @param dsChange 主料信息
     * @param vmStockRow 虚拟库存
     * @param allotQty 分配数量
     * @param updRow 覆盖的字段值，可为空
     */
    private void addVmStockQueueBase(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty,
                                     DataRow updRow) {
        DataRow queueRow;
        String curMoCode = dsChange.getString("mo_code");
        // 分配定制库虚拟库存,生成队列记录
        queueRow = DataRowImpl.create();
        queueRow.setObject("trx_type", "WMS0003");
        queueRow.setObject("opt_src_type", params.getObject("opt_src_type"));
        BsUtils.copyNotBlankValue(dsChange, queueRow, new String[]{"org_code", "mo_code", "main_code"});
        queueRow.setObject("erp_mo", getErpMo(params, curMoCode));
        BsUtils.copyNotBlankValue(vmStockRow, queueRow, new String[]{"mtrl_code", "erp_lotno", "sku_code"});
        // 库房代码
        queueRow.setObject("store_code", vmStockRow.getObject("vm_store_code"));
        // 数量
        queueRow.setObject("quantity", allotQty);
        if (updRow != null) {
            // Merged after the defaults so that override values win.
            queueRow.addAll(updRow);
        }
        List<DataRow> list = getMtrlOrComplexMtrlQueueResult(params, queueRow);
        addQueueListToParams(params, list);
    }

    /**
     * 将队列记录传入到参数中缓存起来
     *
     * @param params 传入参数
     * @param list 队列记录集合
     */
    private void addQueueListToParams(DataRow params, List<DataRow> list) {
        // The first list is stored as is and later lists are appended into it. That first list
        // becomes the shared accumulator and must accept additions.
        if (params.notExists("queue_list")) {
            params.setObject("queue_list", list);
        } else {
            List<DataRow> queueList = params.getObject("queue_list", List.class);
            queueList.addAll(list);
        }
    }

}
