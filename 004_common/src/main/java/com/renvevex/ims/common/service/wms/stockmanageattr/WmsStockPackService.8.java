package com.renvevex.ims.common.service.wms.stockmanageattr;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;

    /**
     * 包装变更的保存
     * <p>
     * 修改LPN库存中的外部集装箱
     * <p>
     * 包装重绑的要修改库位绑定关系
     *
     * @param params org_code, new_pack_lpn,
     *               tag,//1 追溯组包、2扫描组包、3扫描RO组包,4组装质检导入
     *               old_pack_lpn_data_table
     */
    private void saveByPackChange(DataRow params) {
        String orgCode = params.getString("org_code");
        checkHelper.checkParams(params, "new_pack_lpn,tag,old_pack_lpn_data_table".split(","), 3L);

        int tag = params.getInt("tag");
        String newPackLpn = params.getString("new_pack_lpn");
        DataTable oldPackLpnTreeTable = params.getObject("old_pack_lpn_data_table", DataTable.class);
        //1 追溯组包、2扫描组包  bs_lpn_stock表数据变更
        String sql = "select org_code, lpn_id, lpn_type, lpn, lpn_qty, ext_lpn, mtrl_code, store_code, storeloc_code \n" +
                " from bs_lpn_stock where org_code = :org_code and ext_lpn = :old_pack_lpn";
        if (tag == 3){//3扫描RO组包
            sql = "select org_code, ro_code, seq, sub_seq, lpn, ext_lpn from wms_ro_lpn_dt a where org_code = :org_code and ext_lpn = :old_pack_lpn";
        }
        if (tag == 4){//4组装质检导入
            sql = "select scfm_id, org_code, scfm_code, lpn, ext_lpn from wms_store_cfm_dt a where org_code = :org_code and ext_lpn = :old_pack_lpn";
        }
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);

        String storelocCode = "";
        // The location is read once, from the new pack's subtree before any rows move, and is
        // reused for every old pack. Only tag 1 carries locations. Tags 2 to 4 leave storelocCode
        // empty.
        if (tag == 1) {
            //追溯组包保存时需要带出原有的库位保存到新包装，扫描组装不需要变更库位
            String query = getBaseLpnStockSql().toString().replace("%s", "max(a.storeloc_code) as storeloc_code");
            DataRow drNewPackLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn, orgCode);
            if (drNewPackLpnTree != null) {
                // The prefix match takes the node and every descendant. For example, node_path
                // "P1/P2" matches "P1/P2" and "P1/P2/P3".
                queryParams.setString("node_path_like", drNewPackLpnTree.getString("node_path") + "%");
                DataRow drExtMaxStoreloc = masterDaoHelper.selectOne(query, queryParams);
                if (drExtMaxStoreloc != null && drExtMaxStoreloc.existsAndNotEmpty("storeloc_code")) {
                    storelocCode = drExtMaxStoreloc.getString("storeloc_code");
                }
                // queryParams is reused in the loop below, so only org_code and old_pack_lpn
                // should be bound when the inner rows are selected.
                queryParams.remove("node_path_like");
            }
        }

        for (DataRowImpl oldPackLpnRow : oldPackLpnTreeTable.getRows()) {
            String oldPackLpn = oldPackLpnRow.getString("lpn");
            //查找的是界面上某一个原包装下的所有行
            queryParams.setString("old_pack_lpn", oldPackLpn);
            DataTable innerLpnTable = masterDaoHelper.select(sql, queryParams);
            if (innerLpnTable.isNotEmpty()) {
                // The lambda needs an effectively final copy.
                String finalStorelocCode = storelocCode;
                innerLpnTable.forEach(drInnerLpn -> {
                    DataRow updateLpnRow = new DataRowImpl();
                    updateLpnRow.setObject("old_org_code", orgCode);
                    updateLpnRow.setObject("old_ext_lpn", oldPackLpn);
                    updateLpnRow.setString("ext_lpn", newPackLpn);
                    if (tag == 1 || tag == 2){
                        //追溯组包保存时需要带出原有的库位保存到新包装，扫描组装不需要变更库位
                        if (tag == 1){
                            // If the new pack has a location, every inner row is bound to it.
                            // Otherwise rows that had a location are unbound (null), which writes
                            // an out-transaction. Rows with no location on either side are left as
                            // they are.
                            if (StringUtils.isNotEmpty(finalStorelocCode)) {
                                // With update false, nothing is written here. The returned key
                                // columns, plus storeloc_code when it changed, are merged into
                                // updateLpnRow, so one update and one log entry cover both the
                                // ext_lpn and the location.
                                updateLpnRow.addAll(updateStorelocBindByPack(drInnerLpn, finalStorelocCode, false));
                            }  else if (drInnerLpn.existsAndNotEmpty("storeloc_code")) {
                                updateLpnRow.addAll(updateStorelocBindByPack(drInnerLpn, null, false));
                            }
                        }
                        updateLpnRow.setObject("old_lpn_id", drInnerLpn.getObject("lpn_id"));
                        updateLpnRow.setObject("old_lpn", drInnerLpn.getObject("lpn"));
                        //包装物自身的库存行，lpn也改为新包装
                        boolean isPackMtrl = 2 == drInnerLpn.getInt("lpn_type") && drInnerLpn.getString("lpn").equals(drInnerLpn.getString("ext_lpn"));
                        if (isPackMtrl) {
                            updateLpnRow.setObject("lpn", newPackLpn);
                        }

                        masterDaoHelper.updateTable("bs_lpn_stock", updateLpnRow);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody()
                                .setString("org_code", orgCode)
                                .setString("evt_code", "EVT_WMS00038")
                                .setString("lpn_id", drInnerLpn.getString("lpn_id"))
                                .setString("lpn", drInnerLpn.getString("lpn"))
                                .setString("mtrl_code", drInnerLpn.getString("mtrl_code"));
                        DataRow otherBsLog = bsLogDto.add("bs_lpn_stock");
                        otherBsLog.addAll(updateLpnRow);
                        BsUtils.removeNotUpdatedOldKey(otherBsLog);
                        bsService.insertBsLog(bsLogDto);
                    }
                    // wms_ro_lpn_dt rows are matched by org, ro_code, seq, sub_seq, lpn and the
                    // old ext_lpn. All of them must be set as old_ keys.
                    if (tag == 3){//3扫描RO组包 wms_ro_lpn_dt表数据变更
                        updateLpnRow.setObject("old_ro_code",drInnerLpn.getObject("ro_code"));
                        updateLpnRow.setObject("old_seq",drInnerLpn.getObject("seq"));
                        updateLpnRow.setObject("old_sub_seq",drInnerLpn.getObject("sub_seq"));
                        updateLpnRow.setObject("old_lpn",drInnerLpn.getObject("lpn"));
                        masterDaoHelper.updateTable("wms_ro_lpn_dt",updateLpnRow);

                        //扫描RO组包还需要修改wms_ro_box_dt的包装
                        DataRow deleteOldPackLpnRoBoxDt = new DataRowImpl();
                        deleteOldPackLpnRoBoxDt.setObject("old_org_code",orgCode);
                        deleteOldPackLpnRoBoxDt.setObject("old_ro_code",drInnerLpn.getObject("ro_code"));
                        deleteOldPackLpnRoBoxDt.setObject("old_lpn",oldPackLpn);
                        // This runs once per inner row, so several rows of the same RO repeat the
                        // same delete. The existence check below stops the new box row from being
                        // inserted twice.
                        masterDaoHelper.deleteTable("wms_ro_box_dt",deleteOldPackLpnRoBoxDt);
                        //新包装不存在时追加到wms_ro_box_dt
                        DataRow newPackLpnRoBoxDtRow = new DataRowImpl();
                        newPackLpnRoBoxDtRow.setString("org_code",orgCode);
                        newPackLpnRoBoxDtRow.setString("ro_code",drInnerLpn.getString("ro_code"));
                        newPackLpnRoBoxDtRow.setString("lpn",newPackLpn);
                        // With mode 0L, the result is null when no row exists. A new box row then
                        // starts with zero quantity, count and weights.
                        newPackLpnRoBoxDtRow = checkHelper.checkData("wms_ro_box_dt",newPackLpnRoBoxDtRow,0L);
                        if(newPackLpnRoBoxDtRow == null){
                            newPackLpnRoBoxDtRow = new DataRowImpl();
                            newPackLpnRoBoxDtRow.setString("org_code",orgCode);
                            newPackLpnRoBoxDtRow.setString("ro_code",drInnerLpn.getString("ro_code"));
                            newPackLpnRoBoxDtRow.setString("lpn",newPackLpn);
                            newPackLpnRoBoxDtRow.setNumeric("lpn_qtys", BigDecimal.ZERO);
                            newPackLpnRoBoxDtRow.setInt("lpn_cn",0);
                            newPackLpnRoBoxDtRow.setNumeric("gross_weight",BigDecimal.ZERO);
                            newPackLpnRoBoxDtRow.setNumeric("net_weight",BigDecimal.ZERO);
                            newPackLpnRoBoxDtRow.setInt("box_src_type",1);
                            masterDaoHelper.insertTable("wms_ro_box_dt",newPackLpnRoBoxDtRow);
                        }
                    }
                    //4组装质检导入的LPN需要更改wms_store_cfm_dt表中数据
                    if (tag == 4){
                        updateLpnRow.setObject("old_scfm_id", drInnerLpn.getObject("scfm_id"));
                        updateLpnRow.setObject("old_scfm_code", drInnerLpn.getObject("scfm_code"));
                        updateLpnRow.setObject("old_lpn", drInnerLpn.getObject("lpn"));
                        masterDaoHelper.updateTable("wms_store_cfm_dt", updateLpnRow);
                    }
                });
            }

            // The old pack's tree row is read before changePackRelation, so the checks below see
            // the tree as it was.
            DataRow packLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(oldPackLpn, orgCode);
            // This is overwritten on each pass, so after the loop params holds the tree row of the
            // last old pack only.
            params.setObject("pack_lpn_tree_data_row", packLpnTreeRow);

            //原包装的子包装中不能包含新包装
            DataRow drOldExtLpnTree = bsLpnCommonService.
                    getBsLpnTreeDataRow(oldPackLpn, orgCode);

            List<String> oldPackLpnChildList = bsLpnCommonService.getChildExtLpnsForCurrentNode(drOldExtLpnTree);
            // The new pack must not sit below the old pack; moving rows into it would make the
            // pack tree loop.
            if (oldPackLpnChildList.contains(newPackLpn)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2107", new Object[]{newPackLpn, oldPackLpn}));
            }

            DataRow drOldPackLpnTree = bsLpnCommonService.
                    getBsLpnTreeDataRow(oldPackLpn, orgCode);

            // 进行包装关系的重建
            DataRow changePackParams = new DataRowImpl();
            changePackParams.setString("org_code", orgCode);
            changePackParams.setString("new_ext_lpn", newPackLpn);
            changePackParams.setString("old_ext_lpn", oldPackLpn);
            bsLpnCommonService.changePackRelation(changePackParams);

            //原包装为空时删除其包装关系
            if (drOldPackLpnTree != null && drOldPackLpnTree.existsAndNotEmpty("ext_lpn")) {
                bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drOldPackLpnTree.getString("ext_lpn"));
            }
            //按tag更新新包装的库位状态
            updateNewPackLpnLocStatByTag(params);
            updateLpnRegIsUsed(newPackLpn);
        }
    }

    /**
     * 按tag更新新包装的库位状态
     * tag为2时，锁定(1)改为非锁定(2)；其他tag时，非锁定(2)改回锁定(1)
     *
     * @param params new_pack_lpn,tag
     */
    public void updateNewPackLpnLocStatByTag(DataRow params) {
        // 校验入参是否包含指定的参数列名
        checkHelper.checkParams(params, "new_pack_lpn,tag".split(","), 3L);
        // 新的包装码
        String newPackLpn = params.getString("new_pack_lpn");
        // 获取标记tag
        int tag = params.getInt("tag");
        // 根据lpn等于new_pack_lpn查询手持条码登记表（bs_lpn_reg）的数据行
        DataRow drLpnReg = DataRowImpl.create().setString("lpn", newPackLpn);
        // 检查数据行
        drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
        int lpnLocStat = drLpnReg.getInt("lpn_loc_stat");
        if (tag == 2) {
            if (1 == lpnLocStat) {
                //准备手持条码更新数据行
                DataRow updateLpnReg = DataRowImpl.create()
                        .setObject("old_lpn", drLpnReg.getObject("lpn"))
                        .setObject("old_lpn_loc_stat", drLpnReg.getObject("lpn_loc_stat"))
                        .setObject("lpn_loc_stat", 2);
                // 调用更新数据行的方法
                masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
            }
        } else {//tag不为2
            if (2 == lpnLocStat) {
                //准备手持条码更新数据行--非锁定改回锁定
                DataRow updateLpnReg = DataRowImpl.create()
                        .setObject("old_lpn", drLpnReg.getObject("lpn"))
                        .setObject("old_lpn_loc_stat", drLpnReg.getObject("lpn_loc_stat"))
                        .setObject("lpn_loc_stat", 1);
                // 调用更新数据行的方法
                masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
            }
        }
    }

    /**
     * 获取包装库位
     * tag不为1时库位为空
     *
     * @param params org_code,ext_lpn,tag,inner_lpn_data_table
     * @return 包装库位
     */
    private String getPackStorelocCode(DataRow params) {
        // 所有子节点都是同一个库位时取该库位，如果有多个，库位空
        checkHelper.checkParams(params, "org_code,ext_lpn,tag,inner_lpn_data_table".split(","), 3L);

        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        int tag = params.getInt("tag");
        DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);

        String storelocCode = "";
        // Only tag 1 binds locations. All other tags return empty without querying.
        if (tag != 1) {
            return storelocCode;
        }
        String query = getBaseLpnStockSql().toString().replace("%s", "max(a.storeloc_code) as storeloc_code");
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        if (drExtLpnTree != null) {
            queryParams.setString("node_path_like", drExtLpnTree.getString("node_path") + "%");
            //包装下已有库存时，以其最大库位为准
            String queryExistStock = getBaseLpnStockSql().toString().replace("%s", "1");
            // Once any stock exists under the pack, its highest location wins, even when the inner
            // rows would disagree.
            if (masterDaoHelper.hasData(queryExistStock, queryParams)) {
                DataRow drExtMaxStoreloc = masterDaoHelper.selectOne(query, queryParams);
                if (drExtMaxStoreloc != null && drExtMaxStoreloc.existsAndNotEmpty("storeloc_code")) {
                    storelocCode = drExtMaxStoreloc.getString("storeloc_code");
                }
                return storelocCode;
            }
        }

        if (StringUtils.isEmpty(storelocCode)) {
            String innerStorelocCode = "";
            for (DataRow drInnerLpn : innerLpnTable.getRows()) {
                int lpnType = drInnerLpn.getInt("lpn_type");
                String innerLpn = drInnerLpn.getString("lpn");
                // A nested pack counts as the highest location found in its whole subtree. A plain
                // row counts as its own storeloc_code.
                if (2 == lpnType) {
                    DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
                    if (drInnerLpnTree != null) {
                        queryParams.setString("node_path_like", drInnerLpnTree.getString("node_path") + "%");
                        //内层包装拿最大的库位
                        DataRow drInnerMaxStoreloc = masterDaoHelper.selectOne(query, queryParams);
                        if (drInnerMaxStoreloc != null && drInnerMaxStoreloc.exists("storeloc_code")) {
                            String innerMaxStoreloc = drInnerMaxStoreloc.getString("storeloc_code");
                            if (StringUtils.isEmpty(innerStorelocCode)) {
                                innerStorelocCode = innerMaxStoreloc;
                                storelocCode = innerStorelocCode;
                            } else if (!innerStorelocCode.equals(innerMaxStoreloc)) {
                                //下面有两个库位，绑定为空
                                storelocCode = "";
                                return storelocCode;
                            }
                        }
                    }
                } else if (drInnerLpn.exists("storeloc_code")) {
                    if (StringUtils.isEmpty(innerStorelocCode)) {
                        innerStorelocCode = drInnerLpn.getString("storeloc_code");
                        storelocCode = innerStorelocCode;
                    } else if (!innerStorelocCode.equals(drInnerLpn.getString("storeloc_code"))) {
                        //下面有两个库位，绑定为空
                        storelocCode = "";
                        return storelocCode;
                    }
                }
            }
            return storelocCode;
        } else {
            return storelocCode;
        }
    }

    /**
     * 扫描组装更改包装绑定库位
     *
     * @param drInnerLpnStock 对应某一个lpn的查询出来的库存记录
     */
    private DataRow updateStorelocBindByPack(DataRow drInnerLpnStock,
                                             String storelocCode,
                                             boolean update) {
        DataRow updateLpnStock = DataRowImpl.create()
                .setObject("old_lpn_id", drInnerLpnStock.getObject("lpn_id"))
                .setObject("old_storeloc_code", drInnerLpnStock.getObject("storeloc_code"));
        //库位有变化的时候更新库位
        if (!Objects.equals(storelocCode, drInnerLpnStock.getString("storeloc_code"))) {
            //原库位不为空时生成出库位异动
            Date currentDate = masterDaoHelper.getServerDateTime();
            String userCode = requestHelper.getUser().getUserCode();
            String orgCode = drInnerLpnStock.getString("org_code");
            String curLpnId = drInnerLpnStock.getString("lpn_id");
            String curInnerLpn = drInnerLpnStock.getString("lpn");
            BigDecimal curInnerLpnQty = drInnerLpnStock.getNumeric("lpn_qty");
            String curMtrlCode = drInnerLpnStock.getString("mtrl_code");
            String curStoreCode = drInnerLpnStock.getString("store_code");
            // Moving from L1 to L2 writes an out row at L1 (io_type 2) and an in row at L2
            // (io_type 1). Each carries the full lpn_qty and opt_src_type 33. An empty side writes
            // no row.
            if (drInnerLpnStock.existsAndNotEmpty("storeloc_code")) {
                DataRow srcStorelocOut = new DataRowImpl();
                srcStorelocOut.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                srcStorelocOut.setString("org_code", orgCode);
                srcStorelocOut.setDate("trx_date", currentDate);
                srcStorelocOut.setString("trx_by", userCode);
                srcStorelocOut.setInt("opt_src_type", 33);
                srcStorelocOut.setInt("io_type", 2);
                srcStorelocOut.setNumeric("trx_qty", curInnerLpnQty);
                srcStorelocOut.setString("lpn", curInnerLpn);
                srcStorelocOut.setString("lpn_id", curLpnId);
                srcStorelocOut.setString("mtrl_code", curMtrlCode);
                srcStorelocOut.setString("store_code", curStoreCode);
                srcStorelocOut.setString("storeloc_code", drInnerLpnStock.getString("storeloc_code"));
                masterDaoHelper.insertTable("bs_storeloc_tran", srcStorelocOut);
            }
            //新库位不为空时生成入库位异动
            if (StringUtils.isNotEmpty(storelocCode)) {
                DataRow newStorelocIn = new DataRowImpl();
                newStorelocIn.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                newStorelocIn.setString("org_code", orgCode);
                newStorelocIn.setDate("trx_date", currentDate);
                newStorelocIn.setString("trx_by", userCode);
                newStorelocIn.setInt("opt_src_type", 33);
                newStorelocIn.setNumeric("trx_qty", curInnerLpnQty);
                newStorelocIn.setInt("io_type", 1);
                newStorelocIn.setString("lpn_id", curLpnId);
                newStorelocIn.setString("lpn", curInnerLpn);
                newStorelocIn.setString("mtrl_code", curMtrlCode);
                newStorelocIn.setString("store_code", curStoreCode);
                newStorelocIn.setString("storeloc_code", storelocCode);
                masterDaoHelper.insertTable("bs_storeloc_tran", newStorelocIn);
            }

            updateLpnStock.setObject("storeloc_code", storelocCode);
            // With update true, the stock row is written and logged here. The caller in this class
            // passes false and does both itself.
            if (update) {
                masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody()
                        .setString("org_code", orgCode)
                        .setString("evt_code", "EVT_WMS00038")
                        .setString("lpn_id", drInnerLpnStock.getString("lpn_id"))
                        .setString("lpn", drInnerLpnStock.getString("lpn"))
                        .setString("mtrl_code", drInnerLpnStock.getString("mtrl_code"));
                DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
                otherBsLogRow.addAll(updateLpnStock);
                BsUtils.removeNotUpdatedOldKey(otherBsLogRow);
                bsService.insertBsLog(bsLogDto);
            }
        }
        return updateLpnStock;
    }
}
