package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    // 需要保持一致的库存属性
    private final String[] attributes = {"org_code", "mtrl_code", "store_code", "qlty_stat", "lotno", "erp_lotno", "dc",
            "sup_code", "mf_code", "mf_mtrl_code", "cust_code", "cust_mtrl_code", "sku_code", "is_scrap", "msd_stat",
            "sp_stat", "lpn_lock_type"};

    /**
     * 根据当前LPN先找到生命周期节点，再找到生命周期表LPN，再跟根据生命周期表LPN去找最顶层的LPN
     * 
     * @param curLpn 当前LPN
     * @param orgCode 货主
     * @return 最顶层LPN的库存
     */
    public DataRow getTopLpnStockByCurLpn(String curLpn, String orgCode) {
        // Without an sn tree node, the current LPN's own stock is returned. Otherwise the root
        // node of its tree is looked up and that node's LPN stock is returned. A missing row at
        // any step throws.
        String message = "";
        DataRow drTopLpnStock = new DataRowImpl();
        DataRow drInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curLpn, orgCode);
        if (drInnerLpnSnTree == null) {
            drTopLpnStock.setString("lpn", curLpn);
            drTopLpnStock = checkHelper.checkData("bs_lpn_stock", drTopLpnStock, 0L);
            if (drTopLpnStock == null) {
                message = checkHelper.getColumnUndefinedMsg(DataRowImpl.create().setString("lpn", curLpn), "lpn");
                throw new BusinessException(message);
            }
        } else {
            // node_path starts with a dot, so element 0 of the split is empty and element 1 is the
            // root segment. For example, ".BL000000000001.BL000000000002." gives "BL000000000001".
            // A path without a second segment cannot be resolved here.
            String topSnTreeNode = drInnerLpnSnTree.getString("node_path").split("\\.")[1];
            DataRow drTopSnTree = new DataRowImpl();
            drTopSnTree.setString("sn_tree_node", topSnTreeNode);
            drTopSnTree = checkHelper.checkData("bs_sn_tree", drTopSnTree, 0L);
            if (drTopSnTree == null) {
                message = messageHelper.getAsFormat("wms.msg.0272", curLpn);
                throw new BusinessException(message);
            }
            drTopLpnStock.setString("lpn", drTopSnTree.getString("lpn"));
            drTopLpnStock = checkHelper.checkData("bs_lpn_stock", drTopLpnStock, 140737488355328L);
            if (drTopLpnStock == null) {
                message = messageHelper.getAsFormat("wms.msg.0272", curLpn);
                throw new BusinessException(message);
            }
        }
        return drTopLpnStock;
    }

    /**
     * 根据传入的参数，校验是否与最顶层LPN的库存属性相同
     * 
     * @param params 调用参数
     * @param extLpnOrTreeLpnStock 最顶层LPN的库存属性
     * @param innerLpnStock 子LPN的库存属性
     * @param attributes 待检查库存属性
     */
    private void checkAttributeIsEqual(DataRow params, DataRow extLpnOrTreeLpnStock, DataRow innerLpnStock,
            String[] attributes) {

        String message = "";

        for (String attribute : attributes) {
            // An attribute mismatches when exactly one side is null, or when both are set and
            // unequal. Both null passes. The first mismatching attribute, in array order, is the
            // one reported.
            if ((extLpnOrTreeLpnStock.getObject(attribute) == null && innerLpnStock.getObject(attribute) != null)
                    && (!innerLpnStock.getObject(attribute).equals(extLpnOrTreeLpnStock.getObject(attribute)))) {
                message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getObject("lpn"),
                        messageHelper.get("column." + attribute));
                throw new BusinessException(message);
            }
            if ((extLpnOrTreeLpnStock.getObject(attribute) != null && innerLpnStock.getObject(attribute) == null)
                    && (!extLpnOrTreeLpnStock.getObject(attribute).equals(innerLpnStock.getObject(attribute)))) {
                message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getObject("lpn"),
                        messageHelper.get("column." + attribute));
                throw new BusinessException(message);
            }
            if ((extLpnOrTreeLpnStock.getObject(attribute) != null && innerLpnStock.getObject(attribute) != null)
                    && (!extLpnOrTreeLpnStock.getObject(attribute).equals(innerLpnStock.getObject(attribute)))) {
                message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getObject("lpn"),
                        messageHelper.get("column." + attribute));
                throw new BusinessException(message);
            }
        }

        // When ext_lpn_type is 1, the type-1 lpn attribute (the RMA code) is also compared. Both
        // absent passes, both present must be equal, and one present alone fails.
        if (1 == params.getInt("ext_lpn_type")) {
            DataRow extLpnOrTreeLpnAttrParams = new DataRowImpl();
            extLpnOrTreeLpnAttrParams.setString("lpn_id", extLpnOrTreeLpnStock.getString("lpn_id"));
            String queryLpnAttr = "select lpn_id, lpnattr_type, lpnattr_value from bs_lpn_attr where lpn_id = :lpn_id and lpnattr_type = 1";
            extLpnOrTreeLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, extLpnOrTreeLpnAttrParams);
            DataRow innerLpnAttrParams = new DataRowImpl();
            innerLpnAttrParams.setString("lpn_id", innerLpnStock.getString("lpn_id"));
            innerLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, innerLpnAttrParams);
            // 最顶层LPN存在RMA码，其他内部LPN必须存在相同RMA码
            if (null != extLpnOrTreeLpnAttrParams) {
                if (null == innerLpnAttrParams) {
                    message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getString("lpn"),
                            messageHelper.get("column.rma_code"));
                    throw new BusinessException(message);
                }
                if (!extLpnOrTreeLpnAttrParams.getString("lpnattr_value").equals(innerLpnAttrParams.getString("lpnattr_value"))) {
                    message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getString("lpn"),
                            messageHelper.get("column.rma_code"));
                    throw new BusinessException(message);
                }
            } else {
                // 最顶层LPN不存在RMA码，其他内部LPN也不能存在RMA码
                if (null != innerLpnAttrParams) {
                    message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getString("lpn"),
                            messageHelper.get("column.rma_code"));
                    throw new BusinessException(message);
                }
            }
        }
    }

    /**
     * 校验被拆解大箱LPN
     * 
     * @param params 参数 org_code：货主
     *        old_pack_lpn：被拆解大箱LPN
     */
    public void checkOldPackLpn(DataRow params) {

        // Validates one old pack LPN and appends it to old_pack_lpn_data_table in params.
        // Duplicates, mixed sources, a shared tree without confirmation, and attribute mismatches
        // throw.
        checkHelper.checkParams(params, new String[] {"org_code", "old_pack_lpn"}, 3L);

        String oldPackLpn = params.getString("old_pack_lpn");
        String message = "";

        // tag records which source the first old box came from: 1 stock, 2 the query in the
        // non-stock branch, 3 return inbound, 4 completion inbound. 0 means no box has been
        // accepted yet. Every later box must come from the same source.
        if (params.notExistsOrIsEmpty("tag")) {
            params.setInt("tag", 0);
        }

        DataTable oldPackLpnDataTable = new DataTable();
        if (params.existsAndNotEmpty("old_pack_lpn_data_table")) {
            oldPackLpnDataTable = (DataTable) params.getObject("old_pack_lpn_data_table", DataTable.class);
            // 判断是否有重复的被拆解大箱
            boolean isExist = oldPackLpnDataTable.stream()
                    .anyMatch(dataRow -> oldPackLpn.equals(dataRow.getString("lpn")));
            if (isExist) {
                message = messageHelper.getAsFormat("wms.msg.0696",
                        new Object[] {messageHelper.get("column.pack_lpn"), oldPackLpn});
                throw new BusinessException(message);
            }

            // 已录入的被拆解大箱按根节点分组
            Map<String, List<DataRowImpl>> rootNodeGroup = oldPackLpnDataTable.stream()
                    .collect(Collectors.groupingBy(dataRow -> dataRow.getString("root_node")));

            // 解绑校验
                DataRow drOldPackLpn = oldPackLpnCommonCheck(params);
                String curLpn = drOldPackLpn.getString("lpn");
                String curRootNode = drOldPackLpn.getString("root_node");
                long curNodeLevel = drOldPackLpn.getLong("node_level");


                // 存在同样的外部LPN的情况，加一道二次确认
                if (rootNodeGroup.containsKey(curRootNode)) {
                    boolean isConfirm = params.existsAndNotEmpty("confirm_remove_pack") && "y".equals(params.getString("confirm_remove_pack"));
                    if (!isConfirm) {
                        // 找出外部LPN和内部LPN
                        List<DataRowImpl> sameRootLpnTreeList = rootNodeGroup.get(curRootNode);
                        // 找出外部LPN，层级必定比当前LPN小
                        List<DataRowImpl> extLpnList = sameRootLpnTreeList.stream()
                                .filter(drLpnTree -> drLpnTree.getLong("node_level") < curNodeLevel)
                                .collect(Collectors.toList());

                        String extLpn = "";
                        String innerLpn = "";
                        // No outer entry means the current LPN is the outer one. The first entry
                        // of the same root group is then reported as the inner LPN.
                        if (CollectionUtils.isEmpty(extLpnList)) {
                            // 当前LPN为外部LPN
                            extLpn = curLpn;
                            innerLpn = sameRootLpnTreeList.get(0).getString("lpn");
                        } else {
                            // 当前LPN为内部LPN
                            extLpn = extLpnList.get(0).getString("lpn");
                            innerLpn = curLpn;
                        }

                        // 提示已经存在了
                        message = messageHelper.getAsFormat("wms.msg.2039", extLpn, innerLpn);
                        throw new ClientConfirmException("confirm_remove_pack", message);
                    }
                }


                // 品质校验，取第一个LPN和当前LPN的品质相比较，不一致就报错
                DataRow drFirstInnerLpn = oldPackLpnDataTable.get(0);
                checkInnerLpnAttributeEqual(params, drOldPackLpn, drFirstInnerLpn);

                // 添加被拆解大箱的信息
                oldPackLpnDataTable.add((DataRowImpl) drOldPackLpn);


        } else {
            // 普通被拆解大箱校验
            DataRow drOldPackLpn = oldPackLpnCommonCheck(params);
            oldPackLpnDataTable.add((DataRowImpl) drOldPackLpn);
            // On the first box the new table is stored back into params. Later calls find it under
            // old_pack_lpn_data_table.
            params.setObject("old_pack_lpn_data_table", oldPackLpnDataTable);
        }

    }

    /**
     * Shared validation for one old pack LPN. It checks owner, lpn_type 2 and tree membership,
     * then resolves the box's single source. It updates params.tag as a side effect and returns
     * the tree row enriched with that source's fields.
     */
    private DataRow oldPackLpnCommonCheck(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "old_pack_lpn", "tag"}, 3L);

        String orgCode = params.getString("org_code");
        String oldPackLpn = params.getString("old_pack_lpn");
        int tag = params.getInt("tag");
        String message = "";

        DataRow bsLpnRegData = new DataRowImpl();
        bsLpnRegData.setString("lpn", oldPackLpn);
        bsLpnRegData = checkHelper.checkData("bs_lpn_reg", bsLpnRegData, 1L);
        // The registered owner must equal the requested org_code.
        if (!orgCode.equals(bsLpnRegData.getString("org_code"))) {
            message = checkHelper.getColumnStatNotOptMsg(bsLpnRegData, "lpn", "org_code");
            throw new BusinessException(message);
        }
        if (bsLpnRegData.getInt("lpn_type") != 2) {
            message = checkHelper.getColumnStatNotOptMsg(bsLpnRegData, "lpn", "lpn_type");
            throw new BusinessException(message);
        }

        int lpnCrsType = bsLpnRegData.getInt("lpn_crs_type");

        String packLpnMsg = messageHelper.get("column.pack_lpn");
        String oldPackLpnMsg = messageHelper.get("column.old_pack_lpn");

        DataRow drOldPackLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(oldPackLpn, orgCode);
        if (null == drOldPackLpnTree) {
            message = messageHelper.getAsFormat("wms.msg.0615", oldPackLpn);
            throw new BusinessException(message);
        }

        drOldPackLpnTree.setInt("lpn_crs_type", lpnCrsType);
        // Stores the root segment of node_path as root_node. checkOldPackLpn groups earlier
        // entries by this key to detect two boxes from the same tree.
        drOldPackLpnTree.setString("root_node", drOldPackLpnTree.getString("node_path").split("\\.")[1]);

        // 查询入库对应单据数据的参数
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // Restricts the source queries to a window from 180 days before to 1 day after the server
        // time.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // 与内部LPN关联的大箱LPN都是以父节点的节点路径作为前缀，例如.BL000000000001.BL000000000002.BL000000000003.PN00000000000001.
        String nodePathLike = drOldPackLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);

        DataTable oldPackLpnTable = new DataTable();

        // When lpn_loc_stat is 1, the sources are tried in order: stock, then return inbound, then
        // completion inbound. The first one that returns rows decides the result, and later
        // sources are not queried.
        if (bsLpnRegData.getInt("lpn_loc_stat") == 1) {

            // 库存
            String queryStock = getBaseLpnStockSql().toString().replace("%s", "a.org_code, a.lpn_id, a.store_code, a.mtrl_code \n");
            oldPackLpnTable = masterDaoHelper.select(queryStock, queryParams);
            if (oldPackLpnTable.isNotEmpty()) {
                // All stock under one box must sit in a single store. Two or more distinct
                // store_code values are rejected.
                List<String> diffStoreCodeList = oldPackLpnTable.stream().map(drLpnStock -> drLpnStock.getString("store_code")).distinct().collect(Collectors.toList());
                if (diffStoreCodeList.size() > 1) {
                    message = messageHelper.getAsFormat("wms.msg.0692", packLpnMsg, oldPackLpn);
                    throw new BusinessException(message);
                }
                String curStoreCode = diffStoreCodeList.get(0);

                // Stock boxes are accepted only when no source is fixed yet (0) or the batch is
                // already stock (1).
                if ((tag != 0) && (tag != 1)) {
                    message = messageHelper.getAsFormat("wms.msg.0687", oldPackLpnMsg, oldPackLpn, curStoreCode, oldPackLpnMsg);
                    throw new BusinessException(message);
                }

                checkStorePower(orgCode, curStoreCode);

                // Material codes are de-duplicated before one permission check for the whole box.
                Set<String> mtrlCodes = new HashSet<>(16);
                oldPackLpnTable.forEach(drLpnStock -> {
                    drLpnStock.setString("old_pack_lpn", oldPackLpn);
                    // 货品状态锁校验
                    checkLpnIdIsTsLock(drLpnStock);
                    mtrlCodes.add(drLpnStock.getString("mtrl_code"));
                });
                checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));
                // Fixes the batch to stock, so later calls with these params reject boxes found
                // through any other source.
                params.setInt("tag", 1);
                drOldPackLpnTree.setString("store_code", curStoreCode);
                return drOldPackLpnTree;
            }

            // 退货入库单
            StringBuilder queryRoBuilder = getBaseLpnRoSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                    .append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            String queryRo = queryRoBuilder.toString().replace("%s", "distinct a.ro_code, a.ro_lpn_stat, a.mtrl_code \n");
            oldPackLpnTable = masterDaoHelper.select(queryRo, queryParams);
            if (oldPackLpnTable.isNotEmpty()) {
                // One box may map to only one distinct return order and material row.
                if (oldPackLpnTable.size() > 1) {
                    message = messageHelper.getAsFormat("wms.msg.0693", packLpnMsg, oldPackLpn);
                    throw new BusinessException(message);
                }

                String curRoCode = oldPackLpnTable.get(0).getString("ro_code");
                String curMtrlCode = oldPackLpnTable.get(0).getString("mtrl_code");
                int curRoLpnStat = oldPackLpnTable.get(0).getInt("ro_lpn_stat");

                if (((tag != 0) && (tag != 3))) {
                    message = messageHelper.getAsFormat("wms.msg.0689", oldPackLpnMsg, oldPackLpn, curRoCode, curMtrlCode, oldPackLpnMsg);
                    throw new BusinessException(message);
                }
                params.setInt("tag", 3);
                drOldPackLpnTree.setString("ro_code", curRoCode);
                drOldPackLpnTree.setString("mtrl_code", curMtrlCode);
                drOldPackLpnTree.setInt("ro_lpn_stat", curRoLpnStat);
                return drOldPackLpnTree;
            }

            // 完工入库单
            StringBuilder queryCfmBuilder = getBaseLpnCfmSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                    .append(" and x.org_code = :org_code and x.node_path like :node_path_like) ");
            String queryCfm = queryCfmBuilder.toString().replace("%s", "distinct a.scfm_code, b.mtrl_code \n");
            oldPackLpnTable = masterDaoHelper.select(queryCfm, queryParams);
            if (oldPackLpnTable.isNotEmpty()) {
                if (oldPackLpnTable.size() > 1) {
                    message = messageHelper.getAsFormat("wms.msg.0694", packLpnMsg, oldPackLpn);
                    throw new BusinessException(message);
                }
                String curScfmCode = oldPackLpnTable.get(0).getString("scfm_code");
                if ((tag != 0) && (tag != 4)) {
                    message = messageHelper.getAsFormat("wms.msg.0690", oldPackLpnMsg, oldPackLpn, curScfmCode, oldPackLpnMsg);
                    throw new BusinessException(message);
                }

                params.setInt("tag", 4);
                drOldPackLpnTree.setString("scfm_code", curScfmCode);
                return drOldPackLpnTree;
            }

            // Reached only when all three queries returned nothing, because each non-empty result
            // returns above.
            if (oldPackLpnTable.isEmpty()) {
                message = messageHelper.getAsFormat("wms.msg.0006", packLpnMsg, oldPackLpn);
                throw new BusinessException(message);
            }
        } else {
            String queryMn = getBaseLpnMnSql().toString();
            oldPackLpnTable = masterDaoHelper.select(queryMn, queryParams);
            if (oldPackLpnTable.isEmpty()) {
                message = messageHelper.getAsFormat("wms.msg.0006", packLpnMsg, oldPackLpn);
                throw new BusinessException(message);
            }
            // Read from the first row before the size check because the multiple-row message also
            // depends on it. A value of 2 selects the mo_code label, and any other value selects
            // doc_code.
            int mnSrcType = oldPackLpnTable.get(0).getInt("mn_src_type");
            
            if (oldPackLpnTable.size() > 1) {
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.0691", packLpnMsg, oldPackLpn, messageHelper.get("wms.msg.1103"));
                }else {
                    message = messageHelper.getAsFormat("wms.msg.0691", packLpnMsg, oldPackLpn, messageHelper.get("wms.msg.1148"));
                }
                throw new BusinessException(message);
            }
            
            String curMnCode = oldPackLpnTable.get(0).getString("mn_code");

            if ((tag != 0) && (tag != 2)) {
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.0688", oldPackLpnMsg, oldPackLpn, messageHelper.getColumn("mo_code"), curMnCode, oldPackLpnMsg);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.0688", oldPackLpnMsg, oldPackLpn, messageHelper.getColumn("doc_code"), curMnCode, oldPackLpnMsg);
                }

                throw new BusinessException(message);
            }

            // Boxes with ld_flg 1 are rejected even when the tag matches.
            if (oldPackLpnTable.get(0).getInt("ld_flg") == 1) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0695", packLpnMsg, oldPackLpn));
            }
            params.setInt("tag", 2);
            drOldPackLpnTree.setInt("mn_src_type", mnSrcType);
            drOldPackLpnTree.setString("mn_code", curMnCode);
        }

        return drOldPackLpnTree;
    }
}
