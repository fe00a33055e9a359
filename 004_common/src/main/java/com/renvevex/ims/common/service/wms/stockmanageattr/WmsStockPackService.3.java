package com.renvevex.ims.common.service.wms.stockmanageattr;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsRcService bsRcService;

    /**
     * Attributes that must match between the top-level stock of the first scanned inner LPN and
     * that of the current one.
     */
    private final String[] attributes = {"org_code", "mtrl_code", "store_code", "qlty_stat", "lotno", "erp_lotno", "dc", "sup_code", "mf_code", "mf_mtrl_code", "cust_code", "cust_mtrl_code", "sku_code", "is_scrap", "msd_stat", "sp_stat", "lpn_lock_type"};

    /**
     * 应用于箱码是否已收货
     * Parameters:
     * "tag": 检测的状态,0:允许未收货/已收未上架/已上架(循环收货/包箱已上架的情况), 1:不允许未收货/允许已收未上架/已上架, 2:不允许未收货/已收未上架/允许已上架
     * "lpn_use_type":箱码用途类型
     */
    private DataRow checkInnerLpnIsSeqForExtLpnIsPack(DataRow params) {
        DataRow result = new DataRowImpl();
        DataRow drInnerLpn = new DataRowImpl();
        String message = "";
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "lpn_use_type", "lpn_crs_type", "inner_lpn", "tag"}, 3L);
        int tag = params.getInt("tag");
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String innerLpn = params.getString("inner_lpn");
        boolean isUniqueMtrlCode = 2 == params.getInt("lpn_crs_type");
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("ext_lpn", extLpn);
        DataRow drLpnStock = new DataRowImpl();
        drLpnStock.setString("lpn", innerLpn);
        drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
        // flg tells the no-stock path whether a bs_lpn_stock row was found. It stays "y" when a
        // used-up LPN is delegated there.
        params.setString("flg", "n");
        if (drLpnStock != null) {
            params.setString("flg", "y");
            //验证箱码是否已被包含在某箱内
            if (extLpn.equals(drLpnStock.getString("ext_lpn"))) {
                message = messageHelper.getAsFormat("wms.msg.1072", innerLpn, extLpn);
                throw new BusinessException(message);
            }
            drLpnStock.setString("inner_lpn", innerLpn);
            checkLpnIdIsTsLock(drLpnStock);
            if ("y".equals(drLpnStock.getString("is_rc"))) {
                DataRow rcParams = new DataRowImpl();
                rcParams.setString("aorg_code", orgCode);
                rcParams.setString("amtrl_code", drLpnStock.getString("mtrl_code"));
                rcParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
                String rcCode = bsRcService.bsGetLpnGlobalRcCode(rcParams).getString("rc_code");
                message = messageHelper.getAsFormat("wms.msg.0287", messageHelper.getColumn("lpn"), innerLpn, rcCode);
                throw new BusinessException(message);
            }
            //验证箱码的锁定状态
            if (0 != drLpnStock.getInt("lpn_lock_type")) {
                message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "lpn_lock_type");
                throw new BusinessException(message);
            }
            //验证箱码的质量状态
            if (drLpnStock.getInt("qlty_stat") == 1) {
                message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "qlty_stat");
                throw new BusinessException(message);
            }
            //验证箱码的MSD状态
            if (drLpnStock.getInt("msd_stat") == 2) {
                String sql = "select lpn_id,org_code,msd_bx_code from wms_msd_hk where lpn_id =:lpn_id ";
                DataRow dsMsdHk = masterDaoHelper.selectOne(sql, drLpnStock);
                if (dsMsdHk != null) {
                    message = messageHelper.getAsFormat("wms.msg.0345", drLpnStock.getString("lpn"), dsMsdHk.getString("msd_bx_code"));
                } else {
                    message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "msd_stat");
                }
                throw new BusinessException(message);
            }
            // 若箱码未用完
            if ("n".equals(drLpnStock.getString("is_useup"))) {
                // 箱码的库位状态为后工序待包，获取对应的包箱单信息并校验
                if (drLpnStock.getInt("loc_stat") == 2) {
                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("lpn_id", drLpnStock.getString("lpn_id"));
                    // Takes the bs_mn_lpn row with the highest mn_inc for this lpn_id. remain_qty
                    // is aliased to lpn_qty so that addInnerLpn checks the remaining quantity, not
                    // the original one.
                    String queryLpnMn = "select a.mn_code, a.mn_src_type, a.lpn_mp_stat, a.lpn_id, a.lpn, a.remain_qty as lpn_qty, \n"
                            + " a.mtrl_code, b.lpn_type, b.ext_lpn \n"
                            + " from bs_mn_lpn a \n"
                            + " inner join bs_lpn_stock b on b.lpn_id = a.lpn_id \n"
                            + " where mn_inc = (select max(mn_inc) from bs_mn_lpn where lpn_id = :lpn_id)";
                    DataRow drMnLpn = masterDaoHelper.selectOne(queryLpnMn, queryParams);
                    if (drMnLpn == null) {
                        message = messageHelper.getAsFormat("wms.msg.0289", innerLpn);
                        throw new BusinessException(message);
                    }
                    // Keeps the previous outer LPN before the row is packed into the new one.
                    drMnLpn.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));//记录原有箱码
                    int lpnMpStat = drMnLpn.getInt("lpn_mp_stat");
                    //包箱单创建或包装中状态，箱码才能加入待包箱
                    if (!(lpnMpStat == 1 || lpnMpStat == 4 || lpnMpStat == 6)) {
                        message = messageHelper.getAsFormat("wms.msg.0290", innerLpn, columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat));
                        throw new BusinessException(message);
                    }
                    String curMnCode = drMnLpn.getString("mn_code");
                    int mnSrcType = drMnLpn.getInt("mn_src_type");
                    //不是循环收货、包箱未上架时表示不允许
                    if (tag == 0 || tag == 2) {

                    } else {
                        if (2 == mnSrcType) {//工单报废
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1107", innerLpn, messageHelper.getColumn("mo_code"), curMnCode));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1107", innerLpn, messageHelper.getColumn("doc_code"), curMnCode));
                    }
                    checkParams.setString("mtrl_code", drMnLpn.getString("mtrl_code"));
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                    if (isUniqueMtrlCode) {
                        checkLpnCrsTypeEqualOne(params, drMnLpn);
                    }
                    // The tag is overwritten before addInnerLpn, and the result reports it: 2 for
                    // the post-process-pack path, 1 for the stocked path.
                    params.setInt("tag", 2);
                    addInnerLpn(params, drMnLpn);
                    drInnerLpn = drMnLpn;
                } else {
                    //非后工序待包，获取库位信息并验证
                    String curStoreCode = drLpnStock.getString("store_code");
                    checkStorePower(orgCode, curStoreCode);
                    String mtrlCode = drLpnStock.getString("mtrl_code");
                    checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
                    // Zero or negative stock quantity is rejected.
                    if (NumberUtils.lessEqual(drLpnStock.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        message = messageHelper.getAsFormat("wms.msg.0288", innerLpn);
                        throw new BusinessException(message);
                    }
                    checkParams.setString("mtrl_code", mtrlCode);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                    if (isUniqueMtrlCode) {
                        checkLpnCrsTypeEqualOne(params, drLpnStock);
                    }

                    int extLpnUseType = params.getInt("lpn_use_type");
                    // 如果生产配料使用，内箱码不能在库位上
                    if (1 == extLpnUseType) {
                        if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
                            message = messageHelper.getAsFormat("wms.msg.2025", extLpn, columnMapHelper.getColumnValueName("lpn_use_type", extLpnUseType), innerLpn);
                            throw new BusinessException(message);
                        }
                    }
                    // 若箱码的库位为库存点，需要验证库存点
                    if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
                        DataRow drStoreloc = checkHelper.checkData("bs_storeloc", drLpnStock, 1L);
                        if ("y".equals(drStoreloc.getString("is_swh_loc"))) {
                            message = messageHelper.getAsFormat("wms.msg.2045", innerLpn);
                            throw new BusinessException(message);
                        }
                    }
                    // 已上架收货
                    if (tag == 0 || tag == 1) {

                    } else {
                        message = messageHelper.getAsFormat("wms.msg.0627", innerLpn, curStoreCode);
                        throw new BusinessException(message);
                    }
                    params.setInt("tag", 1);
                    addInnerLpn(params, drLpnStock);
                    drInnerLpn = drLpnStock;
                }
            } else {
                // 箱码已用完
                result = checkInnerLpnIsSeqNotStockForExtLpnIsPack(params);
            }
        } else {
            // 箱码无库存的处理
            result = checkInnerLpnIsSeqNotStockForExtLpnIsPack(params);
        }
        // 返回值增加tag，方便事务处理,tag：
        // 0已收货(未上架)未循环收货，1已收货(未上架/已上架)，2已上架收货，3未收货且循环收货，4未收货且非循环收货，5循环收货母码并且锁定方式为包装锁定
        result.setInt("tag", params.getInt("tag"));
        // In the no-stock and used-up branches drInnerLpn stays empty, so the result holds only
        // the delegated result plus the tag.
        result.addAll(drInnerLpn);
        return result;
    }

    /**
     * 将正在扫描的内箱码添加到参数中的内箱码集合中<br>
     * 对原始内箱码集合和正在扫描内箱码的如下属性值进行校验<br>
     * org_code、mtrl_code、store_code、qlty_stat、lotno、erp_lotno、dc、sup_code・・・・・・
     *
     * @param params         必须参数：org_code(组织编码), ext_lpn(外箱码), ext_lpn_type(外箱码类型)<br>
     *                       -可选参数：lpn_crs_type(箱码交叉类型), inner_lpn(内箱码,用于获取箱码主数据信息)<br>
     *                       -可选参数：inner_lpn_data_table(内箱码集合DataTable)<br>
     *                       -可选参数：unique_mtrl_code(扫描内箱码中的物料编码不一致的物料编码)<br>
     *                       -可选参数：need_input_lpn_r_qty<br>
     * @param drCurInnerLpn 必须参数：lpn(内箱码),lpn_qty（内箱码数量）<br>
     *                       -可选参数：lpn_type(内箱码类型), mtrl_code(物料编码)<br>
     */
    public void addInnerLpn(DataRow params, DataRow drCurInnerLpn) {
        // Only ext_lpn_type 1 and 2 are validated. Any other type is appended without checks.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "ext_lpn_type"}, 3L);
        checkHelper.checkParams(drCurInnerLpn, new String[]{"lpn", "lpn_qty"}, 3L);

        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String curInnerLpn = drCurInnerLpn.getString("lpn");
        BigDecimal curInnerLpnQty = drCurInnerLpn.getNumeric("lpn_qty");
        int extLpnType = params.getInt("ext_lpn_type");
        //需要校验箱码交叉类型
        if (2 == extLpnType) {
            checkHelper.checkParams(params, new String[]{"lpn_crs_type"}, 3L);
            int lpnCrsType = params.getInt("lpn_crs_type");
            // An inner LPN without a known type takes its type from bs_lpn_reg, and falls back to
            // 1 when it is not registered.
            if (drCurInnerLpn.notExistsOrIsEmpty("lpn_type")) {
                DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", drCurInnerLpn, 0L);
                if (drLpnReg != null) {
                    drCurInnerLpn.setInt("lpn_type", drLpnReg.getInt("lpn_type"));
                } else {
                    drCurInnerLpn.setInt("lpn_type", 1);
                }
            }
            if (params.existsAndNotEmpty("inner_lpn_data_table")) {
                DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);
                // Under cross type 2, every type-1 row in the table must share one material. The
                // first material seen is stored in params as unique_mtrl_code, so it persists
                // across later calls with the same params.
                innerLpnTable.forEach(drInnerLpn -> {
                    int lpnType = drInnerLpn.getInt("lpn_type");
                    if (1 == lpnType) {
                        checkHelper.checkParams(drInnerLpn, "mtrl_code", 3L);
                        String mtrlCode = drInnerLpn.getString("mtrl_code");
                        //已参数中是否存在内箱码的物料信息（非第一次）
                        if (2 == lpnCrsType) {
                            if (params.existsAndNotEmpty("unique_mtrl_code")) {
                                String uniqueMtrlCode = params.getString("unique_mtrl_code");
                                if (!mtrlCode.equals(uniqueMtrlCode)) {
                                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0502", extLpn, uniqueMtrlCode));
                                }
                            } else {//第一次
                                params.setString("unique_mtrl_code", mtrlCode);
                            }
                        }
                    }
                });
                // The new inner LPN is compared against the first scanned row only.
                DataRow drFirstInnerLpn = innerLpnTable.get(0);
                checkInnerLpnAttributeEqual(params, drCurInnerLpn, drFirstInnerLpn);
            } else {
                // With nothing scanned yet, attributes are compared with what checkExtLpnIsPack
                // returns for the outer LPN. The comparison is skipped when that tag is 0.
                DataRow extLpnResult = checkExtLpnIsPack(params);
                if (extLpnResult.getInt("tag") != 0) {
                    checkInnerLpnAttributeEqual(params, drCurInnerLpn, extLpnResult);
                }
            }
        }
        if (1 == extLpnType) {
            BigDecimal sumInnerLpnQty = BigDecimal.ZERO;
            if (params.existsAndNotEmpty("inner_lpn_data_table")) {
                DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);

                DataRow drFirstInnerLpn = innerLpnTable.get(0);//取第一箱内码信息用于后面验证复用
                // The first scanned row and the current LPN are each resolved to their top-level
                // outer LPN stock. Those rows are the ones compared on the attributes list.
                DataRow drHasScanLpnStock = getTopLpnStockByCurLpn(drFirstInnerLpn.getString("lpn"), orgCode);  //取第一箱内码的外箱信息
                DataRow drCurLpnStock = getTopLpnStockByCurLpn(curInnerLpn,orgCode);   //获取当前箱码的外箱信息
                String curLpnOo = drCurLpnStock.getString("lpn");  //当前箱码的外箱码号
                BigDecimal curLpnOoQty = drCurLpnStock.getNumeric("lpn_qty");   //箱码的外箱数量
                //验证当前箱码的属性和第一箱内码属性是否相同
                checkAttributeIsEqual(params, drHasScanLpnStock, drCurLpnStock, attributes);
                //汇总已扫描的内码数量
                sumInnerLpnQty = innerLpnTable.stream().map(drInnerLpn -> drInnerLpn.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

                //验证子箱数量
                BigDecimal remainLpnQty = BigDecimal.ZERO;
                BigDecimal alreadyPackQty = BigDecimal.ZERO;


                // Sums lpn_r_qty only over scanned rows whose top-level outer LPN is the same as
                // the current one's. For example, outer qty 100 with earlier rows of 30 and 50
                // leaves 20, so a current inner qty of 25 is rejected. Rows without lpn_r_qty add
                // nothing.
                for (DataRow innerLpnRow : innerLpnTable.getRows()) {
                    String innerLpn = innerLpnRow.getString("lpn");
                    if (innerLpnRow.existsAndNotEmpty("lpn_r_qty")) {
                        DataRow curInnerLpnTopLpnStock = getTopLpnStockByCurLpn(innerLpn, orgCode);
                        if(curLpnOo.equals(curInnerLpnTopLpnStock.getString("lpn"))){//与当前箱码属于同一外箱时累计已包数量
                            // A non-numeric lpn_r_qty makes the BigDecimal constructor throw
                            // NumberFormatException.
                            BigDecimal lpnRqty = new BigDecimal(innerLpnRow.getString("lpn_r_qty"));
                            alreadyPackQty = NumberUtils.add(alreadyPackQty, lpnRqty);
                        }
                    }
                }

                remainLpnQty = NumberUtils.subtract(curLpnOoQty, alreadyPackQty);
                // A negative remainder is clamped to zero, so any positive inner quantity is then
                // rejected.
                if (NumberUtils.less(remainLpnQty, BigDecimal.ZERO)) {
                    remainLpnQty = BigDecimal.ZERO;
                }
                if (NumberUtils.greater(curInnerLpnQty, remainLpnQty)) {
                    String message = messageHelper.getAsFormat("wms.msg.2127", curInnerLpn, curLpnOo, remainLpnQty); // 子箱{0}剩余数量超过外箱{1}的剩余数量{2}
                    throw new BusinessException(message);
                }
            }




            DataRow drExtLpnReg = new DataRowImpl();
            drExtLpnReg.setString("lpn", extLpn);
            drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg, 0L);
            // The registered capacity of the outer LPN is enforced only when its bs_lpn_reg row
            // exists, has lpn_type 1 and has a qty above zero. Otherwise any quantity is accepted
            // here.
            boolean isCompareRemainQty = drExtLpnReg != null && 1 == drExtLpnReg.getInt("lpn_type") && NumberUtils.greater(drExtLpnReg.getNumeric("lpn_qty"), BigDecimal.ZERO);
            if (isCompareRemainQty) {
                BigDecimal lpnOregQty = drExtLpnReg.getNumeric("lpn_qty");
                DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", drExtLpnReg, 140737488355328L);
                if (drLpnStock != null) {
                    // Stock already held by the outer LPN counts against its capacity. For
                    // example, reg 100, scanned inner 60 and stock 30 leave 10, so a current inner
                    // qty of 15 is rejected. With no scanned table, sumInnerLpnQty is still zero
                    // at this point.
                    sumInnerLpnQty = NumberUtils.add(sumInnerLpnQty, drLpnStock.getNumeric("lpn_qty"));
                }
                BigDecimal remainPackQty = NumberUtils.subtract(lpnOregQty, sumInnerLpnQty);
                if (NumberUtils.lessEqual(remainPackQty, BigDecimal.ZERO)) {
                    remainPackQty = BigDecimal.ZERO;
                }
                if (NumberUtils.greater(drCurInnerLpn.getNumeric("lpn_qty"), remainPackQty)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0622", curInnerLpn, extLpn, remainPackQty));
                }
            }

            boolean isInputQty = params.existsAndNotEmpty("need_input_lpn_r_qty") && "y".equals(params.getString("need_input_lpn_r_qty"));
            if (isInputQty) {
                // Under need_input_lpn_r_qty the packed quantity defaults to the full inner
                // quantity.
                drCurInnerLpn.setNumeric("lpn_r_qty", drCurInnerLpn.getNumeric("lpn_qty"));
            }

        }

        if (params.existsAndNotEmpty("inner_lpn_data_table")) {
            DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);
            DataRowImpl drCurInnerLpnImpl = (DataRowImpl) drCurInnerLpn;
            //需要输入数量时记录内箱码数量
            if (1 == extLpnType) {
                boolean isInputQty = params.existsAndNotEmpty("need_input_lpn_r_qty") && "y".equals(params.getString("need_input_lpn_r_qty"));
                if (isInputQty) {
                    drCurInnerLpnImpl.setNumeric("lpn_r_qty", drCurInnerLpn.getNumeric("lpn_qty"));
                }
            }
            //过来当前箱码的父级箱码已在外箱码集合里了并且更新当前 箱码的数量为0
            if (2 == extLpnType && 2 == drCurInnerLpn.getInt("lpn_type")) {
                // Zeroing the quantity keeps a box whose tree node is already in the table from
                // being counted a second time. The row is still added below.
                DataRow curLpnParams = DataRowImpl.create()
                        .setString("org_code", orgCode)
                        .setString("lpn", drCurInnerLpnImpl.getString("lpn"));
                List<String> curLpnAllSnTree = bsLpnCommonService.getAllNodeLpnsForOneOfNode(curLpnParams);
                for (String lpn : curLpnAllSnTree) {
                    boolean isExist = innerLpnTable.stream().anyMatch(drInnnerLpn -> lpn.equals(drInnnerLpn.getString("lpn")));//防止子包箱信息也存在于外箱码集合
                    if (isExist) {
                        drCurInnerLpnImpl.setNumeric("lpn_qty", BigDecimal.ZERO);
                        break;
                    }
                }
            }

            // Rows already in the table are not appended a second time.
            if (innerLpnTable.getRows().contains(drCurInnerLpnImpl))
                {

            } else {
                //数据集里不包含当前箱码信息，添加箱码信息
                innerLpnTable.add(drCurInnerLpnImpl);
            }
        } else {
            // The first scan creates the table and stores it in params, and later calls add to
            // that same table. A DataRow that is not a DataRowImpl makes the cast throw
            // ClassCastException.
            DataTable innerLpnTable = new DataTable();
            innerLpnTable.add((DataRowImpl) drCurInnerLpn);
            params.setObject("inner_lpn_data_table", innerLpnTable);
        }
    }

}
