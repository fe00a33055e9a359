/*
 * Validates and saves the cancellation of outbound stock for rows a user has ticked in a tree of
 * package, child-package and material labels. checkSelectDataRow only validates the ticked rows
 * against the full tree. saveByTreeData checks the labels first, then cancels the ticked rows one
 * by one, deepest level first, each in its own transactional call, and collects the failures. Both
 * methods load the tree with wmsOutStoreCancelService.checkOutStoreCancelByPackLpn and reorder its
 * rows by node_level, largest first, before using it. checkPackLpnHasNotImsMtrl is the shared
 * guard that rejects a package label with matching outbound records from the last 180 days.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class WmsOutStoreCancelByTreeService extends BaseService {

    /**
     * Written to only in the save loop of saveByTreeData, where it logs a failing row's exception
     * before the loop moves on.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Supplies the tree query, the parent and descendant lookups, and the save routines that both
     * public methods build on.
     */
    @Autowired
    private WmsOutStoreCancelService wmsOutStoreCancelService;
    @Autowired
    private WmsBackLpnCommonService wmsBackLpnCommonService;
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * 出库取消 扫树形包标签勾选数据校验。
     */
    public void checkSelectDataRow(DataRow params) {
        // 根据树型包标签 查询树结构数据
        DataTable srcTreeTable = wmsOutStoreCancelService.checkOutStoreCancelByPackLpn(params);
        // 对入参关联树型包标签的树结构数据根据层级从大到小排序
        List<DataRowImpl> srcTreeDataList = srcTreeTable.stream().sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("node_level")).reversed()).collect(Collectors.toList());
        // The tree table's rows are replaced with the sorted list, so every later getRows() call
        // sees deepest-level rows first.
        srcTreeTable.clearRows();
        srcTreeTable.addRows(srcTreeDataList);
        // 获取勾选的待出库物料数据记录
        DataTable checkedDataTable = params.getObject("ds_mtrl_data_table", DataTable.class);
        // At least one ticked row is required, or the check fails with wms.msg.1933.
        if(checkedDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.1933"));
        }
        // 不在勾选数据中的树结构数据集合
        List<DataRowImpl> notCheckedList = srcTreeTable.stream()
                .filter(dataRow -> !checkedDataTable.stream().map(checkedRow -> checkedRow.getString("code")).collect(Collectors.toList()).contains(dataRow.getString("code")))
                .collect(Collectors.toList());
        // 勾选的待出库物料数据 根据树结构层级从大到小排序
        List<DataRowImpl> checkedOrderList = checkedDataTable.stream().sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("node_level")).reversed()).collect(Collectors.toList());
        // 校验树结构勾选的数据有效性
        for(DataRowImpl checkedRow : checkedOrderList) {
            // flg为标签在树型结构数据中的级别：树型包标签、子包标签/子箱标签、物料标签
            int flg = checkedRow.getInt("flg");
            // 判断当前遍历的树结构数据层级是否为最上级
            boolean isRootNode = checkedRow.getInt("node_level") == 0;
            // 当前遍历的树结构数据的code字段
            String curNodeCode = checkedRow.getString("code");
            // 校验物料权限
            if(checkedRow.existsAndNotEmpty("mtrl_code")) {
                String mtrlCode = checkedRow.getString("mtrl_code");
                // Material permission is checked one code at a time, for each ticked row that
                // carries a mtrl_code.
                wmsBackLpnCommonService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
            }
            // 查询当前树结构数据对应的所有父节点数据
            List<DataRowImpl> parentNodeDataList = new ArrayList<>();
            // Fills parentNodeDataList from the sorted tree rows, and the loop below looks for any
            // of them among the ticked rows by global_id.
            wmsOutStoreCancelService.getCurNodeAllParentNode(srcTreeTable.getRows(), checkedRow, parentNodeDataList);
            // 是否存在已勾选的父节点
            boolean isExistParentChecked = false;
            for(DataRowImpl parentRow : parentNodeDataList) {
                // The flag is reassigned on each pass, but the break keeps it true as soon as one
                // ticked ancestor is found.
                isExistParentChecked = checkedDataTable.stream().anyMatch(dataRow -> dataRow.getString("global_id").equals(parentRow.getString("global_id")));
                if(isExistParentChecked) {
                    break;
                }
            }
            // 当前树结构数据不存在已勾选的父节点数据
            if(!isExistParentChecked) {
                // 未输入新包标签时，flg为2的节点必须勾选父节点
                if(params.notExistsOrIsEmpty("new_pack_lpn") && flg == 2) {
                    // Without a new package label, a ticked flg 2 row is only valid when one of
                    // its ancestors is ticked too.
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1934", curNodeCode));
                }
                // 当前树结构数据是否是最上级
                if(isRootNode) {
                    // 获取当前树结构数据的所有子节点
                    List<DataRowImpl> innerNodeDataList = new ArrayList<>();
                    // Only a root row (node_level 0) with no ticked ancestor reaches this point,
                    // and its descendants are collected so unticked flg 2 rows below it can be
                    // checked.
                    wmsOutStoreCancelService.getCurNodeAllInnerNode(srcTreeTable.getRows(), checkedRow, innerNodeDataList);
                    // 所有子节点数据根据树结构层级从大到小排序
                    innerNodeDataList = innerNodeDataList.stream().sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("node_level")).reversed())
                            .collect(Collectors.toList());
                    // 获取所有未勾选的内部子节点数据集合
                    List<DataRowImpl> innerNodeNotCheckedDataList = new ArrayList<>();
                    innerNodeDataList.forEach(innerNodeData -> {
                        // 当前树遍历节点在勾选数据集合中是否也存在
                        String innerCode = innerNodeData.getString("global_id");
                        boolean isInnerChecked = checkedDataTable.stream().anyMatch(drChecked -> innerCode.equals(drChecked.getString("global_id")));
                        if(!isInnerChecked) {
                            // A descendant counts as unticked when no ticked row shares its
                            // global_id.
                            innerNodeNotCheckedDataList.add(innerNodeData);
                        }
                    });
                    // 遍历未勾选的内部子节点数据集合，校验其父节点
                    for(DataRowImpl drInnerNodeNotChecked : innerNodeNotCheckedDataList) {
                        // 获取当前树遍历节点的flg标记和code字段值
                        int notCheckedFlg = drInnerNodeNotChecked.getInt("flg");
                        String notCheckedCode = drInnerNodeNotChecked.getString("code");
                        // 只校验flg为2的未勾选子节点
                        if(notCheckedFlg != 2) {
                            // Unticked descendants with any flg other than 2 pass without a check.
                            continue;
                        }
                        // 获取当前节点在未勾选数据中的所有父节点数据
                        List<DataRowImpl> parentNotCheckedDataList = new ArrayList<>();
                        // The ancestor lookup runs over notCheckedList rather than the whole tree,
                        // so only unticked ancestors are collected.
                        wmsOutStoreCancelService.getCurNodeAllParentNode(notCheckedList, drInnerNodeNotChecked, parentNotCheckedDataList);
                        // 当前节点在未勾选数据中没有父节点
                        if(CollectionUtils.isEmpty(parentNotCheckedDataList)) {
                            if(flg == 0) {
                                // If the ticked root has flg 0, the error names the root's code
                                // (wms.msg.2139), otherwise it names the unticked child
                                // (wms.msg.1935).
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2139", curNodeCode));
                            } else {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1935", notCheckedCode));
                            }
                        } else {
                            // 判断当前节点的父节点中是否存在未勾选的节点
                            boolean isExistNotCheckedParent = false;
                            for(DataRowImpl parentRow : parentNotCheckedDataList) {
                                // An unticked flg 2 descendant passes only when at least one of
                                // the collected ancestors is still found among the unticked rows.
                                isExistNotCheckedParent = notCheckedList.stream().anyMatch(dataRow -> dataRow.getString("global_id").equals(parentRow.getString("global_id")));
                                if(isExistNotCheckedParent) {
                                    break;
                                }
                            }
                            // 当前节点的父节点中不存在未勾选的节点
                            if(!isExistNotCheckedParent) {
                                if(flg == 0) {
                                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2139", curNodeCode));
                                } else {
                                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1935", notCheckedCode));
                                }
                            }
                        }
                    }
                }
            }
            // This runs for every ticked flg 0 row, whether or not an ancestor is ticked.
            if(flg == 0) {
                // flg为0的节点必须勾选至少一个flg为1或2的子节点
                List<DataRowImpl> innerNodeDataList = new ArrayList<>();
                wmsOutStoreCancelService.getCurNodeAllInnerNode(srcTreeTable.getRows(), checkedRow, innerNodeDataList);
                List<DataRowImpl> innerNodeCheckedDataList = new ArrayList<>();
                innerNodeDataList.forEach(innerNodeData -> {
                    // 当前树遍历节点在勾选数据集合中是否也存在
                    String innerCode = innerNodeData.getString("global_id");
                    boolean isInnerChecked = checkedDataTable.stream().anyMatch(drChecked -> innerCode.equals(drChecked.getString("global_id")));
                    if(isInnerChecked) {
                        innerNodeCheckedDataList.add(innerNodeData);
                    }
                });
                // For example, a ticked flg 0 package whose only ticked descendant has flg 0 fails
                // with wms.msg.1933.
                boolean isExistInner = innerNodeCheckedDataList.stream().anyMatch(drInnerNode -> drInnerNode.getInt("flg") == 1
                        || drInnerNode.getInt("flg") == 2);
                if(!isExistInner) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1933"));
                }
            }
            // 传了新包标签时，校验当前节点与新包标签的关系
            if(params.existsAndNotEmpty("new_pack_lpn")) {
                // When a new package label is given, each ticked row is checked against it by its
                // flg: flg 0 by the row's tree_node, flg 1 by its code as seq_lpn, flg 2 by its
                // code as mtrl_code, and other flg values get no check.
                DataRow checkParams = new DataRowImpl();
                checkParams.setString("ext_lpn", params.getString("new_pack_lpn"));
                if(flg == 0) {
                    checkParams.setString("child_ext_lpn", checkedRow.getString("tree_node"));
                    bsLpnCommonService.checkPackAndChildExtLpnRelation(checkParams);
                }
                if(flg == 1) {
                    checkParams.setString("seq_lpn", curNodeCode);
                    bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
                }
                if(flg == 2) {
                    checkParams.setString("mtrl_code", curNodeCode);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                }
            }
        }
    }

    /**
     * 出库取消 保存扫树形包标签勾选数据。
     */
    public void saveByTreeData(DataRow params) {
        // This is copied into each per-row save call and into the IMS outbound check.
        String orgCode = params.getString("org_code");
        // 勾选数据的出库库存码，用于与新包标签的关联校验
        List<String> newPackLpnStoreList = new ArrayList<>();
        // Maps each top ticked label code to a row holding the first out_store_code and mtrl_code
        // seen under that label, plus ais_bind_storeloc once a second material is seen.
        DataRow checkTreeBackMap = new CaseSensitiveDataRowImpl();
        // 新包标签的库存码
        String extStoreCode = "";
        boolean isExistNewPackLpn = params.existsAndNotEmpty("new_pack_lpn");
        // 传了新包标签时，校验新包标签
        if(isExistNewPackLpn) {
            // checkStepScanExtLpn is given the new package label under ext_lpn, and params is read
            // for ext_store_code right after it.
            params.setString("ext_lpn", params.getString("new_pack_lpn"));
            wmsBackLpnCommonService.checkStepScanExtLpn(params);
            if(params.existsAndNotEmpty("ext_store_code")) {
                extStoreCode = params.getString("ext_store_code");
            }
        }
        // 根据树型包标签 查询树结构数据
        DataTable srcTreeTable = wmsOutStoreCancelService.checkOutStoreCancelByPackLpn(params);
        // 对入参关联树型包标签的树结构数据根据层级从大到小排序
        List<DataRowImpl> srcTreeDataList = srcTreeTable.stream().sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("node_level")).reversed()).collect(Collectors.toList());
        srcTreeTable.clearRows();
        // The sorted rows replace the table's rows, so the tree lookups below see the deepest
        // level first.
        srcTreeTable.addRows(srcTreeDataList);
        // 获取勾选的待出库物料数据记录
        DataTable checkedDataTable = params.getObject("ds_mtrl_data_table", DataTable.class);
        // 校验勾选数据的包标签、出库库存码和物料
        checkedDataTable.forEach(drChecked -> {
            // 遍历每一条勾选的记录
            int flg = drChecked.getInt("flg");
            // The label checked for IMS outbound stock depends on flg: flg 0 uses the row's own
            // code, flg 1 its parent_tree_node, any other flg its lpn, and an empty result skips
            // the check.
            String packLpn = drChecked.getString("lpn");
            if(flg == 0) {
                packLpn = drChecked.getString("code");
            }
            if(flg == 1) {
                packLpn = drChecked.getString("parent_tree_node");
            }
            if (StringUtils.isNotEmpty(packLpn)) {
                // 校验关联包标签不允许存在IMS出库的物料
                checkPackLpnHasNotImsMtrl(orgCode, packLpn);
            }
            // 需要关联库存码标签 和 新包标签的校验
            if(isExistNewPackLpn) {
                // 出库时的库存码标签
                if(drChecked.existsAndNotEmpty("out_store_code")) {
                    String outStoreCode = drChecked.getString("out_store_code");
                    // With a new package label, every ticked row that has an out_store_code must
                    // match the first one seen, so rows with S1, S1, S2 fail on the third with
                    // wms.msg.2066.
                    if(newPackLpnStoreList.isEmpty()) {
                        newPackLpnStoreList.add(outStoreCode);
                    } else {
                        if(!outStoreCode.equals(newPackLpnStoreList.get(0))) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2066", params.getString("new_pack_lpn")));
                        }
                    }
                }
            } else {
                // 同一顶级标签下的勾选数据出库库存码必须相同，物料不同时不绑定库位
                DataTable curCheckExtLpnTable = wmsOutStoreCancelService.getCurCheckedExtLpnCheckedTable(srcTreeTable, drChecked, checkedDataTable);
                if(curCheckExtLpnTable.isNotEmpty()) {
                    String topCheckExtLpn = curCheckExtLpnTable.get(0).getString("code");
                    drChecked.setString("top_check_ext_lpn", topCheckExtLpn);
                    if(drChecked.existsAndNotEmpty("out_store_code") && drChecked.existsAndNotEmpty("mtrl_code")) {
                        String outStoreCode = drChecked.getString("out_store_code");
                        String mtrlCode = drChecked.getString("mtrl_code");
                        DataRow topStoreMtrl = new DataRowImpl();
                        if(checkTreeBackMap.notExistsOrIsEmpty(topCheckExtLpn)) {
                            topStoreMtrl.setString("out_store_code", outStoreCode);
                            topStoreMtrl.setString("mtrl_code", mtrlCode);
                            checkTreeBackMap.setObject(topCheckExtLpn, topStoreMtrl);
                        } else {
                            topStoreMtrl = checkTreeBackMap.getObject(topCheckExtLpn, DataRow.class);
                            // Rows under the same top label must share out_store_code or the check
                            // fails with wms.msg.2067, while a differing mtrl_code only marks the
                            // group's entry with ais_bind_storeloc n.
                            if(!outStoreCode.equals(topStoreMtrl.getString("out_store_code"))) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2067", packLpn));
                            } else {
                                if(!mtrlCode.equals(topStoreMtrl.getString("mtrl_code"))) {
                                    // The mark is made during this first pass over all rows, so in
                                    // the save loop every row under that label gets it, even rows
                                    // handled before the second material was seen. For example,
                                    // (S1,M1) then (S1,M2) under T gives both rows
                                    // ais_bind_storeloc n.
                                    topStoreMtrl.setString("ais_bind_storeloc", "n");
                                }
                            }
                        }
                    }
                }
            }
        });
        // 未勾选的树结构数据
        List<DataRowImpl> notCheckedList = srcTreeTable.stream()
                .filter(dataRow -> !checkedDataTable.stream().map(checkedRow -> checkedRow.getString("code")).collect(Collectors.toList()).contains(dataRow.getString("code")))
                .collect(Collectors.toList());
        // 勾选的待出库物料数据 根据树结构层级从大到小排序
        List<DataRowImpl> checkedOrderList = checkedDataTable.stream().sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("node_level")).reversed()).collect(Collectors.toList());
        // checkedOrderList holds the same row objects as checkedDataTable, so the
        // top_check_ext_lpn values set above can be read here.
        long totalCount = checkedOrderList.size();
        long okNum = 0;
        long ngNum = 0;
        StringBuilder errMsg = new StringBuilder();

        // 记录保存失败的父节点code
        List<String> ngParentNodeList = new ArrayList<>();
        // Rows are saved deepest level first, so children are handled before the parents that hold
        // them.
        for(DataRowImpl checkedRow : checkedOrderList) {
            // 调用单条出库取消服务
            DataRow saveParams = new DataRowImpl();
            // Each save gets its own parameter row copied from the ticked row, so settings for one
            // row do not carry over to the next.
            saveParams.addAll(checkedRow);
            if(checkedRow.existsAndNotEmpty("top_check_ext_lpn")) {
                String topCheckExtLpn = checkedRow.getString("top_check_ext_lpn");
                if(checkTreeBackMap.existsAndNotEmpty(topCheckExtLpn)) {
                    DataRow topStoreMtrl = checkTreeBackMap.getObject(topCheckExtLpn, DataRow.class);
                    if(topStoreMtrl.existsAndNotEmpty("ais_bind_storeloc")) {
                        saveParams.setString("ais_bind_storeloc", topStoreMtrl.getString("ais_bind_storeloc"));
                    }
                }
            }
            // Each per-row save also receives the whole ticked table, the org code, the new
            // package label when one is given, and extStoreCode.
            saveParams.setObject("ds_mtrl_data_table", checkedDataTable);
            saveParams.setString("org_code", orgCode);
            if(params.existsAndNotEmpty("new_pack_lpn")) {
                saveParams.setString("new_pack_lpn", params.getString("new_pack_lpn"));
            }
            saveParams.setString("ext_store_code", extStoreCode);
            // flg为标签在树型结构数据中的级别：树型包标签、子包标签/子箱标签、物料标签
            int flg = checkedRow.getInt("flg");
            // 当前节点的code
            String curNodeCode = checkedRow.getString("code");
            // 当前节点的父节点code
            String curParentNode = checkedRow.getString("parent_tree_node");
            String curParentGlobalId = "";
            // 过滤判断勾选数据中是否存在父级数据
            Optional<DataRowImpl> curParentData = checkedOrderList.stream().filter(drChecked -> drChecked.getString("code").equals(curParentNode)).findFirst();
            if(curParentData.isPresent()) {
                curParentGlobalId = curParentData.get().getString("global_id");
            }
            // 是否存在已勾选的父节点
            boolean isParentChecked = false;
            // A row is skipped without saving if its own code, or its parent's code, was recorded
            // as a failed parent. For example, if child A of ticked parent P fails, sibling B and
            // then P itself are skipped, and each skip adds to ngNum.
            if(ngParentNodeList.contains(curNodeCode)) {
                // ngNum counts every failure, but only the first three messages are added to
                // errMsg, each on its own line.
                if(++ngNum <= 3) {
                    if(errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(messageHelper.getAsFormat("wms.msg.2001", curNodeCode));
                }
                continue;
            } else if(ngParentNodeList.contains(curParentNode)) {
                if(++ngNum <= 3) {
                    if(errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(messageHelper.getAsFormat("wms.msg.2001", curParentNode));
                }
                continue;
            } else {
                // The copies into final locals let the lambdas use values that are reassigned
                // above.
                String finalCurParentGlobalId = curParentGlobalId;
                isParentChecked = checkedDataTable.stream().anyMatch(dataRow -> dataRow.getString("global_id").equals(finalCurParentGlobalId));
                if(isParentChecked) {
                    // 父节点已勾选时，以父节点作为包标签校验
                    if(flg == 1 || flg == 2) {
                        // When the parent is ticked, flg 1 and 2 rows are checked with the
                        // parent's code as ext_lpn, and a flg 0 row gets no check here.
                        saveParams.setString("ext_lpn", curParentNode);
                        wmsOutStoreCancelService.checkTreeDataByLpnId(saveParams);
                    }
                } else {
                    wmsOutStoreCancelService.checkTreeDataByLpnId(saveParams);
                }
            }
            // 存在mn_inc时调用标签接口校验
            if (saveParams.existsAndNotEmpty("mn_inc")) {
                // The extra label-API check runs only for rows whose save parameters carry mn_inc.
                wmsBackLpnCommonService.checkByLpnApi(saveParams, 30);
            }
            try {
                boolean finalIsParentChecked = isParentChecked;
                // Each row is saved through its own doMasterTransactionWrapper call, so an
                // exception from one row is caught below and counted while the loop goes on.
                checkHelper.doMasterTransactionWrapper(() -> {
                    if(finalIsParentChecked) {
                        // With a ticked parent, flg 0 rows are saved along with their unticked
                        // child data, flg 1 and 2 rows are saved by label, and other flg values
                        // save nothing here.
                        if(flg == 0) {
                            // 父节点已勾选的包标签，连同未勾选的子节点数据一起保存
                            wmsOutStoreCancelService.saveByCurCkTypeIsPackWithNotCkChildData(params, srcTreeTable, saveParams, checkedDataTable, notCheckedList);
                        }
                        if(flg == 1 || flg == 2) {
                            // 父节点已勾选时按标签保存
                            wmsBackLpnCommonService.saveByLpn(saveParams);
                        }
                    } else {
                        // 当前节点不存在已勾选的父级
                        wmsOutStoreCancelService.saveByParentNotChecked(params, srcTreeTable, saveParams, checkedDataTable, notCheckedList);
                    }
                    // 自定义拓展接口
                    checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForBackMtrlApi(saveParams, 30));
                });
                okNum++;
            } catch(Exception ex) {
                logger.error(ex.getMessage(), ex);
                // 父节点已勾选时记录失败的父节点
                if(isParentChecked) {
                    ngParentNodeList.add(curParentNode);
                }
                if(++ngNum <= 3) {
                    if(errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";
        // The summary reports total, succeeded and failed counts, and on failure it adds up to
        // three error lines.
        if(ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        if(ngNum > 0) {
            // Any failure ends the call with a BusinessException, even though earlier rows have
            // already been saved.
            throw new BusinessException(message);
        }
    }

    // 校验关联包标签不允许存在IMS出库的物料
    public void checkPackLpnHasNotImsMtrl(String orgCode, String packLpn) {
        // The search window runs from CoreUtils.beforeOfDay(server time, 180) to
        // CoreUtils.afterOfDay(server time, 1), and both bounds come from separate reads of the
        // server time.
        DataRow queryParams = DataRowImpl.create()
                .setString("org_code", orgCode)
                .setString("lpn", packLpn)
                .setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180))
                .setDate("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        // The query matches stock of this label in this org, joined through its material link,
        // order and phase, and filtered on the fixed status and type values shown.
        String sql = "select 1 \n" +
                "from bs_lpn_stock a \n" +
                "inner join bs_mn_lpn b on b.lpn_id = a.lpn_id \n" +
                "inner join bs_mo c on c.org_code = b.org_code and c.mo_code = b.mn_code and b.mn_src_type = 2 \n" +
                "inner join bs_phase d on d.org_code = c.org_code and d.phase_code = c.phase_code \n" +
                "where a.org_code = :org_code and a.lpn = :lpn  \n" +
                " and b.lpn_out_stat = 1 and d.phase_type = 3 \n" +
                " and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date ";
        // 查询IMS出库的物料
        DataTable dsLpnOutTable = this.masterDaoHelper.select(sql, queryParams);
        // Any match, even one row, rejects the label with wms.msg.2006.
        if (dsLpnOutTable.isNotEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2006", packLpn));
        }
    }

}
