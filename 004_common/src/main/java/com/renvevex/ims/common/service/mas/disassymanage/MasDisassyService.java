/*
 * Creates stock lots for the materials recovered when production lots are disassembled.
 * createDisassyLpn checks the disassembly order and each listed production lot, and rejects any
 * lot already marked is_created_mtrl 'y'. It sums the positive lot quantities and, for each
 * material line of the order, multiplies that line's dosage by the sum. It then sends the line to
 * one of three builders, chosen by management type and pack quantity. Each stock row a builder
 * inserts into bs_lpn_stock is followed by a log entry and a mas_disassy_mtrl_lpn link row.
 * Finally the processed lots are marked 'y', and the order is set to status 3 when nothing is left
 * open.
 */
package com.renvevex.ims.common.service.mas.disassymanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** 生产拆卸对外接口类
 **/
public class MasDisassyService extends BaseService {
    /**
     * Supplies label codes in createLabelCode and writes the lot log in addBsLog.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads org parameter bsp178, which drives the quality status, and bsp181 or bsp182, which
     * pick the label rule.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Receives each newly generated label code together with its material row in createLabelCode.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Deprecated
    public void createDisassyLpn(DataRow params) {
        // All three keys are validated before any lookup or write happens.
        checkHelper.checkParams(params, new String[]{"org_code", "disassy_code", "prod_lpn_list"}, 3L);

        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "mas_disassy");
        disassyParams.setLong("check_type", 1L);
        // The order row is kept for error messages and is passed to updateMasDisassy, which reads
        // uncmp_qty and disassy_stat from it.
        DataRow disassyRow = checkHelper.checkData(disassyParams);

        List<DataRow> disassyProdLpnListRows = new ArrayList<>();
        DataTable prodLpnList = params.getObject("prod_lpn_list", DataTable.class);
        prodLpnList.forEach(e -> {
            // Each list entry must carry lpn_id; lpn is optional and only used to word the error
            // message.
            checkHelper.checkParams(e, new String[]{"lpn_id"}, 3L);

            String sql1 = "select mas_disassy_prod_lpn.disassy_prod_lpn_id from mas_disassy_prod_lpn where org_code=:org_code and  disassy_code=:disassy_code and lpn_id=:lpn_id ";
            DataRow prodLpnParams = new DataRowImpl();
            prodLpnParams.setString("org_code", params.getString("org_code"));
            prodLpnParams.setString("disassy_code", params.getString("disassy_code"));
            prodLpnParams.setString("lpn_id", e.getString("lpn_id"));
            // Resolves the production lot's record id from org, order and lpn_id so that the full
            // row can be loaded and checked next.
            DataRow prodLpnRow = masterDaoHelper.selectOne(sql1, prodLpnParams);

            DataRow disassyProdLpnParams = new DataRowImpl();
            disassyProdLpnParams.setString("disassy_prod_lpn_id", prodLpnRow.getString("disassy_prod_lpn_id"));
            disassyProdLpnParams.setString("model_code", "mas_disassy_prod_lpn");
            disassyProdLpnParams.setLong("check_type", 1L);

            DataRow disassyProdLpnRow = checkHelper.checkData(disassyProdLpnParams);
            // A lot that has already produced material aborts the whole call; since stock is only
            // built after this loop, no lot of the request gets stock in that case.
            if ("y".equals(disassyProdLpnRow.getObject("is_created_mtrl"))) {
                if (e.existsAndNotEmpty("lpn")) {
                    // The message names the label when the caller supplied one (mas.msg.0767),
                    // otherwise the lot id (mas.msg.0539).
                    String msg = messageHelper.getAsFormat("mas.msg.0767", e.getString("lpn"), disassyRow.getString("disassy_code"));
                    throw new BusinessException(msg);
                } else {
                    String msg = messageHelper.getAsFormat("mas.msg.0539", e.getString("lpn_id"), disassyRow.getString("disassy_code"));
                    throw new BusinessException(msg);
                }
            }
            disassyProdLpnListRows.add(disassyProdLpnRow);
        });
        // Only lots with qty greater than zero count; for example lots of 5, 3 and 0 give a total
        // of 8.
        BigDecimal totalQty = disassyProdLpnListRows.stream().filter(x -> NumberUtils.greater(x.getNumeric("qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        // Loads the order's material lines with fields from the material master and the store
        // name; every later builder reads org_code, store_code, mtrl_code, lotno, pack_qty and
        // mtrl_ptype from these rows.
        String sql = "select mas_disassy_mtrl.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_mtrl.mtrl_ptype,bs_store.store_name \n" +
                "from mas_disassy_mtrl\n" +
                "left join bs_mtrl on mas_disassy_mtrl.org_code = bs_mtrl.org_code and mas_disassy_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_store on mas_disassy_mtrl.org_code = bs_store.org_code and mas_disassy_mtrl.store_code = bs_store.store_code \n" +
                "where mas_disassy_mtrl.org_code =:org_code and mas_disassy_mtrl.disassy_code =:disassy_code \n";
        DataRow disassyMtrlParams = new DataRowImpl();
        disassyMtrlParams.setString("org_code", params.getString("org_code"));
        disassyMtrlParams.setString("disassy_code", params.getString("disassy_code"));
        DataTable disassyMtrlTable = masterDaoHelper.select(sql, disassyMtrlParams);
        // An order without material lines is rejected before any stock is written.
        if (disassyMtrlTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0536", disassyRow.getString("disassy_code")));
        }
        disassyMtrlTable.forEach(e -> {
            // Quantity to create for this material, e.g. dosage 2 with a total of 8 gives 16.
            BigDecimal totalLpnQty = NumberUtils.multiply(e.getNumeric("dosage"), totalQty);

            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code", params.getString("org_code"));
            mtrlParams.setString("mtrl_code", e.getString("mtrl_code"));
            mtrlParams.setString("model_code", "bs_mtrl");
            mtrlParams.setLong("check_type", 9L);
            DataRow mtrlRow = checkHelper.checkData(mtrlParams);
            // Overwrites mg_type with the value from the material check, because createLabelCode
            // and the print_stat rule in addDisassyMtrlLpn read it from this row.
            e.setInt("mg_type", mtrlRow.getInt("mg_type"));
            // Type 1 with a positive pack quantity is split into several labelled lots, and type 1
            // without one gets a single labelled lot. Every other type gets a single unlabelled
            // lot.
            if (mtrlRow.getInt("mg_type") == 1) {
                BigDecimal packQty = e.getNumeric("pack_qty");//装箱数
                if (NumberUtils.greater(packQty, BigDecimal.ZERO)) {
                    addLpnStockWhenMgTypeIsLpn(e, packQty, totalLpnQty, params.getString("disassy_code"));
                } else {
                    addStockWhenMgTypeIsLpnPackQtyIsZero(e, totalLpnQty, params.getString("disassy_code"));
                }
            } else {
                addLpnStockWhenMgTypeIsNotLpn(e, totalLpnQty, params.getString("disassy_code"));
            }
        });

        // Must run before updateMasDisassy, which counts the order's lots still marked 'n' to
        // decide whether the order can be closed.
        updateDisassyProdLpn(disassyProdLpnListRows);
        updateMasDisassy(disassyRow);
    }

    /**
     * 产生新增无标签批次库存数据
     *
     * @param dataRow    拆卸上料物料行
     * @param totalLpnQty      批次数量
     * @param disassyCode 拆卸计划单据编号
     */
    private void addLpnStockWhenMgTypeIsNotLpn(DataRow dataRow, BigDecimal totalLpnQty, String disassyCode) {
        // Returns an empty string when no location is mapped, and then storeloc_code is left unset
        // below.
        String storelocCode = getDefaultOrPointStorelocCodeByMtrlStore(dataRow);
        DataRow insertRow = new DataRowImpl();
        insertRow.setObject("lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("store_code", dataRow.getString("store_code"));
        insertRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));
        insertRow.setObject("lpn_qty", totalLpnQty);
        insertRow.setObject("init_lqty", totalLpnQty);
        insertRow.setObject("lotno", dataRow.getString("lotno"));
        // lpn_type 0 together with a null lpn marks the lot as unlabelled, unlike the labelled
        // builders, which use 1 and a generated code.
        insertRow.setObject("lpn_type", 0);
        insertRow.setObject("lpn", null);
        insertRow.setObject("loc_stat", 1);
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp178", false);
        // Quality status is 1 only when QC is enabled and bsp178 equals 1, otherwise 2.
        // addDisassyMtrlLpn uses the same condition for send_qc_stat, so both must change
        // together.
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("qlty_stat", 1);
        } else {
            insertRow.setObject("qlty_stat", 2);
        }
        insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
        insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());
        // Expiry is fifo_date plus shelf_life days, set only when the material has an sl_code and
        // its bs_sl row has a shelf life. Otherwise exp_date stays empty.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 9L);
        if (mtrlRow.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlRow, 0L);
            if (clRow != null && clRow.existsAndNotNull("shelf_life")) {
                insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"), clRow.getInt("shelf_life")));
            }
        }
        insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
        // Lock type 4, together with ref_lock_code set to the order code, ties the new lot to this
        // disassembly order.
        insertRow.setObject("lpn_rock_type", 4);
        insertRow.setObject("ref_lock_code", dataRow.getString("disassy_code"));
        insertRow.setObject("is_scrap", "n");
        insertRow.setObject("is_return", "n");
        insertRow.setObject("is_useup", "n");
        insertRow.setObject("msd_stat", BigDecimal.ZERO);
        insertRow.setObject("sp_stat", BigDecimal.ZERO);
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("is_rc", "n");
        if(StringUtils.isNotBlank(storelocCode)) {
            insertRow.setObject("storeloc_code", storelocCode);
        }
        // The log entry copies the whole inserted row, so it must follow the insert and all field
        // settings.
        masterDaoHelper.insertTable("bs_lpn_stock", insertRow);

        //新增批次日志
        addBsLog(insertRow, disassyCode);

        //新增关联
        addDisassyMtrlLpn(insertRow, dataRow);
    }

    /**
     * 产生新增批次库存数据
     *
     * @param dataRow    拆卸上料物料行
     * @param packQty      装箱数
     * @param totalLpnQty      批次数量
     * @param disassyCode 拆卸计划单据编号
     */
    private void addLpnStockWhenMgTypeIsLpn(DataRow dataRow, BigDecimal packQty, BigDecimal totalLpnQty, String disassyCode) {
        // Ends the recursion. A zero total on the first call creates no lot at all, unlike
        // addStockWhenMgTypeIsLpnPackQtyIsZero.
        if (NumberUtils.lessEqual(totalLpnQty, BigDecimal.ZERO)) {
            return;
        }
        BigDecimal qty = null;
        // Each lot holds the smaller of the remaining quantity and the pack quantity.
        if (NumberUtils.less(totalLpnQty, packQty)) {
            qty = totalLpnQty;
        } else {
            qty = packQty;
        }

        // A fresh label code is generated for every lot, so each recursive call produces its own
        // label.
        String code = createLabelCode(dataRow);
        String storelocCode = getDefaultOrPointStorelocCodeByMtrlStore(dataRow);
        DataRow insertRow = new DataRowImpl();
        insertRow.setObject("lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("store_code", dataRow.getString("store_code"));
        insertRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));
        insertRow.setObject("lpn_qty", qty);
        insertRow.setObject("init_lqty", qty);
        insertRow.setObject("lotno", dataRow.getString("lotno"));
        insertRow.setObject("lpn_type", 1);
        insertRow.setObject("lpn", code);
        insertRow.setObject("loc_stat", 1);
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp178", false);
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("qlty_stat", 1);
        } else {
            insertRow.setObject("qlty_stat", 2);
        }
        insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
        insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 9L);
        if (mtrlRow.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlRow, 0L);
            if (clRow != null && clRow.existsAndNotNull("shelf_life")) {
                insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"), clRow.getInt("shelf_life")));
            }
        }
        insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("lpn_rock_type", 4);
        insertRow.setObject("ref_lock_code", dataRow.getString("disassy_code"));
        insertRow.setObject("is_scrap", "n");
        insertRow.setObject("is_return", "n");
        insertRow.setObject("is_useup", "n");
        insertRow.setObject("msd_stat", BigDecimal.ZERO);
        insertRow.setObject("sp_stat", BigDecimal.ZERO);
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("is_rc", "n");
        if(StringUtils.isNotBlank(storelocCode)) {
            insertRow.setObject("storeloc_code", storelocCode);
        }
        masterDaoHelper.insertTable("bs_lpn_stock", insertRow);

        //新增批次日志
        addBsLog(insertRow, disassyCode);

        //新增关联
        addDisassyMtrlLpn(insertRow, dataRow);

        // Recurses on the remainder, e.g. a total of 25 with a pack of 10 yields lots of 10, 10
        // and 5; after the third lot 5 - 10 = -5 and the recursion stops.
        totalLpnQty = NumberUtils.subtract(totalLpnQty, packQty);
        if (NumberUtils.greater(totalLpnQty, BigDecimal.ZERO)) {
            addLpnStockWhenMgTypeIsLpn(dataRow, packQty, totalLpnQty, disassyCode);
        }
    }

    /**
     * 产生新增批次库存数据
     *
     * @param dataRow    拆卸上料物料行
     * @param totalLpnQty      批次数量
     * @param disassyCode 拆卸计划单据编号
     */
    private void addStockWhenMgTypeIsLpnPackQtyIsZero(DataRow dataRow, BigDecimal totalLpnQty, String disassyCode) {
        // Used when pack_qty is zero or missing, so the full quantity goes into a single labelled
        // lot. It is inserted even when that quantity is zero.
        String code = createLabelCode(dataRow);

        String storelocCode = getDefaultOrPointStorelocCodeByMtrlStore(dataRow);
        DataRow insertRow = new DataRowImpl();
        insertRow.setObject("lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("store_code", dataRow.getString("store_code"));
        insertRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));
        // Initial and current quantity are both the whole computed amount, with no split.
        insertRow.setObject("lpn_qty", totalLpnQty);
        insertRow.setObject("init_lqty", totalLpnQty);
        insertRow.setObject("lotno", dataRow.getString("lotno"));
        insertRow.setObject("lpn_type", 1);
        insertRow.setObject("lpn", code);
        insertRow.setObject("loc_stat", 1);
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp178", false);
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("qlty_stat", 1);
        } else {
            insertRow.setObject("qlty_stat", 2);
        }
        insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
        insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 9L);
        if (mtrlRow.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlRow, 0L);
            if (clRow != null && clRow.existsAndNotNull("shelf_life")) {
                insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"), clRow.getInt("shelf_life")));
            }
        }
        insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("lpn_rock_type", 4);
        insertRow.setObject("ref_lock_code", dataRow.getString("disassy_code"));
        insertRow.setObject("is_scrap", "n");
        insertRow.setObject("is_return", "n");
        insertRow.setObject("is_useup", "n");
        insertRow.setObject("msd_stat", BigDecimal.ZERO);
        insertRow.setObject("sp_stat", BigDecimal.ZERO);
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("is_rc", "n");
        if(StringUtils.isNotBlank(storelocCode)) {
            insertRow.setObject("storeloc_code", storelocCode);
        }
        // Same insert, log and link sequence as the other builders, so the three stay consistent
        // if one of them changes.
        masterDaoHelper.insertTable("bs_lpn_stock", insertRow);

        //新增批次日志
        addBsLog(insertRow, disassyCode);

        //新增关联
        addDisassyMtrlLpn(insertRow, dataRow);
    }

    /**
     * 管理类型为1时生成标签，否则返回null
     *
     * @param afRow    拆卸上料物料行
     * @return String -- newLpn
     */
    private String createLabelCode(DataRow afRow) {
        // Only type 1 lines get a code; both callers reach this method after a type 1 check, so
        // the null return does not occur there.
        if(1 == afRow.getInt("mg_type")) {
            String prmValue = null;
            // Material parent types 2 and 3 take their label rule from parameter bsp181, and all
            // others from bsp182.
            if(2 == afRow.getInt("mtrl_ptype") || 3 == afRow.getInt("mtrl_ptype")) {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"), "bsp181", true);
            } else {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"), "bsp182", true);
            }

            DataRow p = DataRowImpl.create();
            p.setString("label_rule_code", prmValue);
            // Requests exactly one code and takes the first element of the returned list.
            // Supplier, country and customer are passed as empty strings.
            p.setInt("count", 1);
            p.setString("mtrl_code", afRow.getString("mtrl_code"));
            p.setString("org_code", afRow.getString("org_code"));
            p.setString("sup_code", "");
            p.setString("country_code", "");
            p.setString("cust_code", "");
            String newLpn = bsService.createLabelCode(p).get(0);

            //自动生成批次
            bsLpnCommonService.checkAutoCreateLpn(afRow, newLpn);

            return newLpn;
        }
        return null;
    }

    /**
     * 添加批次日志
     */
    private void addBsLog(DataRow lpnRow, String disassyCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", lpnRow.getString("org_code"));
        // Each entry takes a fresh bslog_inc sequence value and is recorded as event EVT_MAS0018
        // by the current user.
        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
        bsLogDto.getBody().setString("evt_code", "EVT_MAS0018");
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
        // Unlabelled lots log a null lpn rather than an empty value.
        bsLogDto.getBody().setString("lpn", lpnRow.existsAndNotEmpty("lpn") ? lpnRow.getString("lpn") : null);
        bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", lpnRow.getNumeric("lpn_qty"));
        // The quantity before is zero because the lot did not exist until this call.
        bsLogDto.getBody().setNumeric("lpn_qty_bf", BigDecimal.ZERO);
        bsLogDto.getBody().setString("ref_trx_code", disassyCode);
        // Attaches the complete stock row under bs_lpn_stock as the log detail.
        bsLogDto.add("bs_lpn_stock").addAll(lpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Links a new stock lot to its order and material line with its quantity, unconfirmed (is_sure
     * 'n') and with a print count of zero.
     */
    private void addDisassyMtrlLpn(DataRow stockDataRow, DataRow disassyMtrlRow) {
        DataRow insertRow = new DataRowImpl();
        insertRow.setString("disassy_mtrl_lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", disassyMtrlRow.getString("org_code"));
        insertRow.setObject("disassy_code", disassyMtrlRow.getString("disassy_code"));
        insertRow.setObject("mtrl_code", disassyMtrlRow.getString("mtrl_code"));
        insertRow.setObject("lpn_id", stockDataRow.getString("lpn_id"));
        insertRow.setObject("lpn", stockDataRow.getObject("lpn"));
        insertRow.setObject("qty", stockDataRow.getNumeric("lpn_qty"));
        insertRow.setObject("is_sure", "n");
        insertRow.setObject("print_cn", BigDecimal.ZERO);
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(disassyMtrlRow.getString("org_code"), "bsp178", false);
        // Uses the inverse numbering of qlty_stat: QC enabled with bsp178 equal to 1 gives 2,
        // otherwise 1.
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("send_qc_stat", 2);
        } else {
            insertRow.setObject("send_qc_stat", 1);
        }
        // print_stat is 1 for management type 2 and 2 for every other type.
        insertRow.setObject("print_stat", disassyMtrlRow.getInt("mg_type") == 2 ? 1 : 2);
        masterDaoHelper.insertTable("mas_disassy_mtrl_lpn", insertRow);
    }

    /**
     * Marks each processed production lot as having created material, in one batch update.
     */
    private void updateDisassyProdLpn(List<DataRow> disassyProdLpnListRows) {
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow disassyProdLpnListRow : disassyProdLpnListRows) {
            DataRow updateParams = DataRowImpl.create();
            // Copies the lot id and the current is_created_mtrl value as old values, so each
            // update addresses the row as it was read during validation.
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, disassyProdLpnListRow, new String[]{"disassy_prod_lpn_id", "is_created_mtrl"});
            updateParams.setString("is_created_mtrl", "y");
            updateList.add(updateParams);
        }
        masterDaoHelper.updateTable("mas_disassy_prod_lpn", updateList);
    }

    /**
     * Sets the order to status 3 only when none of its production lots is still 'n' and the order
     * row read at the start has uncmp_qty equal to zero.
     */
    private void updateMasDisassy(DataRow disassyRow) {
        String sql = "select mas_disassy_prod_lpn.* from mas_disassy_prod_lpn where org_code=:org_code and disassy_code=:disassy_code and is_created_mtrl='n' ";
        DataRow params = new DataRowImpl();
        params.setString("org_code", disassyRow.getString("org_code"));
        params.setString("disassy_code", disassyRow.getString("disassy_code"));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isEmpty() && NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            DataRow param = DataRowImpl.create();
            param.setObject("disassy_stat", 3);
            param.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));
            param.setObject("old_org_code", disassyRow.getObject("org_code"));
            // The old code, org and status are passed with the new status, matching the old-value
            // convention used in updateDisassyProdLpn.
            param.setObject("old_disassy_stat", disassyRow.getObject("disassy_stat"));
            masterDaoHelper.updateTable("mas_disassy", param);
        }
    }

    private String getDefaultOrPointStorelocCodeByMtrlStore(DataRow params) {
        // The material row must carry org, store and material codes; this runs before any stock
        // row is built.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 5L);
        // Candidate locations for this material in this store, sorted by storeloc_class descending
        // before selectOne returns a row.
        String sql = "select storeloc_code from bs_storeloc_mtrl b where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code order by storeloc_class desc";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if(row == null) {
            // An empty string means no mapping, and callers skip storeloc_code when the value is
            // blank.
            return "";
        }
        return row.getString("storeloc_code");
    }
}
