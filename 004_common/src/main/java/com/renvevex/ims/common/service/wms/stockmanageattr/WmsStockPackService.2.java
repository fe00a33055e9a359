package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * tag : 0，没获取到来源 1，获取到库存 2，获取到mn来源 3，获取到ro来源 4，获取到scfm来源
     */
    private DataRow checkInnerLpnIsPackForExtLpnIsPack(DataRow params, DataRow drLpnReg) {
        // Validates packing inner_lpn into ext_lpn and records which source the inner box came
        // from. The result carries the final tag together with the inner box row.
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "lpn_use_type", "lpn_crs_type", "inner_lpn", "tag"}, 3L);
        String message = "";
        // 装箱与物料唯一性
        boolean isUniqueMtrlCode = 2 == params.getInt("lpn_crs_type");
        int tag = params.getInt("tag");
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String innerLpn = params.getString("inner_lpn");
        String innerLpnMsg = messageHelper.getColumn("inner_lpn");

        DataRow drInnerLpn = new DataRowImpl();
        drInnerLpn.setString("lpn", innerLpn);
        drInnerLpn.setInt("lpn_type", 2);
        // 校验内部箱是否存在
        DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
        if (drInnerLpnTree == null) {
            message = messageHelper.getAsFormat("wms.msg.0284", new Object[]{innerLpn});
            throw new BusinessException(message);
        }
        // 0为.第1位为总箱号
        String innerTopTreeNode = drInnerLpnTree.getString("node_path").split("\\.")[1];
        // 校验内部箱是否装箱或者拆箱给自己
        long innerNodeLevel = drInnerLpnTree.getLong("node_level");
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        if (drExtLpnTree != null) {
            // 取直接父节点
            if (drExtLpnTree.existsAndNotEmpty("ext_lpn")) {
                // The outer box's direct parent is the inner box, so packing would make each box
                // contain the other.
                if (innerLpn.equals(drExtLpnTree.getString("ext_lpn"))) {
                    message = messageHelper.getAsFormat("wms.msg.0294", new Object[]{innerLpn});
                    throw new BusinessException(message);
                }
            }
            // node_path starts with the separator, so element 0 of the split is empty and element
            // 1 is the top box of the tree. A path with no separator throws
            // ArrayIndexOutOfBoundsException here and in the same split for the inner box.
            String extTopTreeNode = drExtLpnTree.getString("node_path").split("\\.")[1];
            long extNodeLevel = drExtLpnTree.getLong("node_level");
            // 同一箱里面 根据node_level比较层级关系
            if (innerTopTreeNode.equals(extTopTreeNode)) {
                // Within one tree, an inner box with a smaller node_level than the outer box is
                // refused. The test uses only the level, so it also refuses such a box on a
                // separate branch of the same tree.
                if (innerNodeLevel < extNodeLevel) {
                    message = messageHelper.getAsFormat("wms.msg.0294", new Object[]{innerLpn});
                    throw new BusinessException(message);
                }
            }
        }

        // 内部箱已在该外箱中
        if (extLpn.equals(drInnerLpnTree.getString("ext_lpn"))) {
            message = messageHelper.getAsFormat("wms.msg.1072", new Object[]{innerLpn, extLpn});
            throw new BusinessException(message);
        }

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // The mn query keeps only mn_out_date from 180 days before to one day after the server
        // time.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // The prefix match selects the inner box's own node and every node below it, so every
        // query counts the whole subtree.
        String nodePathLike = drInnerLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);
        DataTable dsInnerLpn = new DataTable();

        //校验物料和箱建立关系
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("ext_lpn", extLpn);

        // A box with lpn_loc_stat 2 is read only from the mn source. Otherwise stock, ro and scfm
        // are tried in that order, and the first one that returns rows decides the source.
        if (2 == drLpnReg.getInt("lpn_loc_stat")) {
            StringBuilder query = new StringBuilder();
            query.append(" select b.mn_code, b.mn_src_type, b.mtrl_code, sum(b.remain_qty) as lpn_qty,\n");
            query.append("  max(case when b.lpn_mp_stat = 2 then 1 else 0 end) ld_flg \n");
            query.append(" from bs_lpn_stock a\n");
            query.append(" inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id = b.lpn_id \n");
            query.append(" where exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            query.append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            query.append(" and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date \n");
            query.append(" and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code, b.mn_src_type, b.mtrl_code \n");
            // 加载集合
            dsInnerLpn = masterDaoHelper.select(query.toString(), queryParams);
            // An mn-located box with no matching rows in the date window is reported as not found.
            if (dsInnerLpn.isEmpty()) {
                // 没装库存
                message = messageHelper.getAsFormat("wms.msg.0284", new Object[]{innerLpn});
                throw new BusinessException(message);
            }
            // 循环此箱
            BigDecimal sumLpnQty = BigDecimal.ZERO;
            // 存储统一装箱的商品
            Set<String> mtrlCodes = new HashSet<String>(16);
            // 跟上一次的比较  不存在直接提示拆分装箱的信息
            for (int i = 0; i < dsInnerLpn.size(); i++) {
                DataRow innerLpnData = dsInnerLpn.get(i);
                sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                // lpn_mp_stat 为 2 时不允许装箱
                if (innerLpnData.getInt("ld_flg") == 1) {
                    message = messageHelper.getAsFormat("wms.msg.0614", new Object[]{innerLpn});
                    throw new BusinessException(message);
                }
                String curMnCode = innerLpnData.getString("mn_code");
                int mnSrcType = innerLpnData.getInt("mn_src_type");
                if (i > 0) {
                    String lastMnCode = dsInnerLpn.get(i - 1).getString("mn_code");
                    if (!curMnCode.equals(lastMnCode)) {
                        // mn_src_type 2 selects a different source label in the message. Any other
                        // value uses the second label.
                        if (2 == mnSrcType) {
                            message = messageHelper.getAsFormat("wms.msg.0691", new Object[]{innerLpnMsg, innerLpn, messageHelper.get("wms.msg.1103")});
                        } else {
                            message = messageHelper.getAsFormat("wms.msg.0691", new Object[]{innerLpnMsg, innerLpn, messageHelper.get("wms.msg.1148")});
                        }
                        throw new BusinessException(message);
                    }
                }
                if (isUniqueMtrlCode) {
                    // 校验一致性
                    this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                }
                mtrlCodes.add(innerLpnData.getString("mtrl_code"));
            }
            // 校验商品关系
            mtrlCodes.forEach((mtrlCode) -> {
                // checkParams is shared across iterations, and each material overwrites mtrl_code
                // before its relation check runs.
                checkParams.setString("mtrl_code", mtrlCode);
                bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            });
            String mnCode = dsInnerLpn.get(0).getString("mn_code");
            int mnSrcType = dsInnerLpn.get(0).getInt("mn_src_type");
            // tag tells which source the outer box already holds. 0 means none yet, so the inner
            // box must come from the same source or the outer box must still be empty.
            if (!(tag == 0 || tag == 2)) {
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.1107", new Object[]{innerLpn, messageHelper.getColumn("mo_code"), mnCode});
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1107", new Object[]{innerLpn, messageHelper.getColumn("doc_code"), mnCode});
                }
                throw new BusinessException(message);
            }
            drInnerLpn.setString("mn_code", mnCode);
            drInnerLpn.setInt("mn_src_type", mnSrcType);
            drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
            // This branch does not return early. It falls through to the shared result building at
            // the end of the method.
            params.setInt("tag", 2);
            addInnerLpn(params, drInnerLpn);
        } else {
            int extLpnUseType = params.getInt("lpn_use_type");
            boolean isExtLpnPutWay = 1 == extLpnUseType;
            // 获取到库存
            StringBuilder query = getBaseLpnStockSql();
            // The %s placeholder in the base stock SQL is replaced with this select list. Any
            // other %s in that SQL would be replaced too.
            String queryStock = query.toString().replace("%s", "a.org_code, a.lpn_id, a.lpn, a.lpn_qty, " + "a.store_code, a.storeloc_code, a.mtrl_code \n");
            dsInnerLpn = masterDaoHelper.select(queryStock, queryParams);
            if (dsInnerLpn.isNotEmpty()) {
                //判断整箱是否绑储位  绑储位不能装入上架箱
                if (isExtLpnPutWay) {
                    // An outer box with lpn_use_type 1 refuses an inner box if any of its rows has
                    // a bound storeloc_code.
                    boolean isExistBind = dsInnerLpn.stream().anyMatch(dataRow -> dataRow.existsAndNotEmpty("storeloc_code"));
                    if (isExistBind) {
                        message = messageHelper.getAsFormat("wms.msg.2026", new Object[]{
                                extLpn, columnMapHelper.getColumnValueName("lpn_use_type", extLpnUseType), innerLpn});
                        throw new BusinessException(message);
                    }
                }
                BigDecimal sumLpnQty = BigDecimal.ZERO;
                Set<String> mtrlCodes = new HashSet<String>(16);
                for (int i = 0; i < dsInnerLpn.size(); i++) {
                    DataRow innerLpnData = dsInnerLpn.get(i);
                    // inner_lpn is set on each row before the row is passed to the lock check.
                    innerLpnData.setString("inner_lpn", innerLpn);
                    this.checkLpnIdIsTsLock(innerLpnData);
                    sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                    String curStoreCode = innerLpnData.getString("store_code");
                    if (i > 0) {
                        String lastStoreCode = dsInnerLpn.get(i - 1).getString("store_code");
                        if (!curStoreCode.equals(lastStoreCode)) {
                            message = messageHelper.getAsFormat("wms.msg.0692", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                    }
                    if (isUniqueMtrlCode) {
                        // 校验一致性
                        this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                    }
                    mtrlCodes.add(innerLpnData.getString("mtrl_code"));
                }
                // Every row was checked above to share this store_code, so the first row stands
                // for the whole box.
                String storeCode = dsInnerLpn.get(0).getString("store_code");
                // 用户仓库权限
                checkStorePower(orgCode, storeCode);
                // 用户物料权限
                checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));
                // 校验商品关系
                mtrlCodes.forEach((mtrl_code) -> {
                    checkParams.setString("mtrl_code", mtrl_code);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                });
                // The outer box must hold no source yet or already hold stock, tag 1.
                if (!(tag == 0 || tag == 1)) {
                    message = messageHelper.getAsFormat("wms.msg.0627", new Object[]{innerLpn, storeCode});
                    throw new BusinessException(message);
                }
                drInnerLpn.setString("store_code", storeCode);
                drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
                params.setInt("tag", 1);
                addInnerLpn(params, drInnerLpn);
                result.setInt("tag", params.getInt("tag"));
                result.addAll(drInnerLpn);
                return result;
            }
            // 获取到ro来源
            StringBuilder queryRoBuilder = getBaseLpnRoSql();
            queryRoBuilder.append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryRoBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            queryRoBuilder.append(" group by a.ro_code, a.ro_lpn_stat, a.mtrl_code ");
            String queryRo = queryRoBuilder.toString().replace("%s", "a.ro_code, a.ro_lpn_stat, a.mtrl_code, sum(a.lpn_qty) as lpn_qty \n");
            dsInnerLpn = masterDaoHelper.select(queryRo, queryParams);
            if (dsInnerLpn.isNotEmpty()) {
                BigDecimal sumLpnQty = BigDecimal.ZERO;
                Set<String> mtrlCodes = new HashSet<String>(16);
                for (int i = 0; i < dsInnerLpn.size(); i++) {
                    DataRow innerLpnData = dsInnerLpn.get(i);
                    sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                    String curRoCode = innerLpnData.getString("ro_code");
                    int curRoLpnStat = innerLpnData.getInt("ro_lpn_stat");
                    String curMtrlCode = innerLpnData.getString("mtrl_code");
                    if (i > 0) {
                        String lastRoCode = dsInnerLpn.get(i - 1).getString("ro_code");
                        // All ro rows must share one ro_code and, below, one ro_lpn_stat.
                        // mtrl_code may still differ between rows.
                        if (!curRoCode.equals(lastRoCode)) {
                            message = messageHelper.getAsFormat("wms.msg.2044", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                        int lastRoLpnStat = dsInnerLpn.get(i - 1).getInt("ro_lpn_stat");
                        if (curRoLpnStat != lastRoLpnStat) {
                            message = messageHelper.getAsFormat("wms.msg.0693", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                    }
                    if (isUniqueMtrlCode) {
                        // 校验一致性
                        this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                    }
                    mtrlCodes.add(curMtrlCode);
                }
                // 校验商品关系
                mtrlCodes.forEach((mtrl_code) -> {
                    checkParams.setString("mtrl_code", mtrl_code);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                });
                String roCode = dsInnerLpn.get(0).getString("ro_code");
                // Only the first row's mtrl_code is kept on the result, even when the box holds
                // several materials.
                String mtrlCode = dsInnerLpn.get(0).getString("mtrl_code");
                int roLpnStat = dsInnerLpn.get(0).getInt("ro_lpn_stat");
                // The outer box must hold no source yet or already hold ro, tag 3.
                if (!(tag == 0 || tag == 3)) {
                    message = messageHelper.getAsFormat("wms.msg.0629", new Object[]{innerLpn, roCode, mtrlCode});
                    throw new BusinessException(message);
                }
                drInnerLpn.setString("ro_code", roCode);
                drInnerLpn.setString("mtrl_code", mtrlCode);
                drInnerLpn.setInt("ro_lpn_stat", roLpnStat);
                drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
                params.setInt("tag", 3);
                addInnerLpn(params, drInnerLpn);
                result.setInt("tag", params.getInt("tag"));
                result.addAll(drInnerLpn);
                return result;
            }
            // 获取到scfm来源
            StringBuilder queryCfmBuilder = getBaseLpnCfmSql();
            queryCfmBuilder.append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryCfmBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            queryCfmBuilder.append(" group by a.scfm_code, b.mtrl_code \n");
            String queryCfm = queryCfmBuilder.toString().replace("%s", "a.scfm_code, b.mtrl_code, sum(a.lpn_qty) as lpn_qty \n");
            dsInnerLpn = masterDaoHelper.select(queryCfm, queryParams);
            if (dsInnerLpn.isNotEmpty()) {
                BigDecimal sumLpnQty = BigDecimal.ZERO;
                Set<String> mtrlCodes = new HashSet<String>(16);
                for (int i = 0; i < dsInnerLpn.size(); i++) {
                    DataRow innerLpnData = dsInnerLpn.get(i);
                    sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                    String curScfmCode = innerLpnData.getString("scfm_code");
                    if (i > 0) {
                        String lastScfmCode = dsInnerLpn.get(i - 1).getString("scfm_code");
                        // All scfm rows must share one scfm_code. Adjacent comparison is enough
                        // for the same reason as in the mn loop.
                        if (!curScfmCode.equals(lastScfmCode)) {
                            message = messageHelper.getAsFormat("wms.msg.0694", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                    }
                    if (isUniqueMtrlCode) {
                        // 校验一致性
                        this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                    }
                    mtrlCodes.add(innerLpnData.getString("mtrl_code"));
                }
                // 校验商品关系
                mtrlCodes.forEach((mtrl_code) -> {
                    checkParams.setString("mtrl_code", mtrl_code);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                });
                String scfmCode = dsInnerLpn.get(0).getString("scfm_code");
                // The outer box must hold no source yet or already hold scfm, tag 4.
                if (!(tag == 0 || tag == 4)) {
                    message = messageHelper.getAsFormat("wms.msg.0630", new Object[]{innerLpn, scfmCode});
                    throw new BusinessException(message);
                }
                drInnerLpn.setString("scfm_code", scfmCode);
                drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
                params.setInt("tag", 4);
                addInnerLpn(params, drInnerLpn);
                result.setInt("tag", params.getInt("tag"));
                result.addAll(drInnerLpn);
                return result;
            }
            // 没有找到任何来源
            if (dsInnerLpn.isEmpty()) {
                message = messageHelper.getAsFormat("wms.msg.0284", new Object[]{innerLpn});
                throw new BusinessException(message);
            }
        }
        // Only the mn branch reaches here, since every other source either returns or throws
        // earlier.
        result.setInt("tag", params.getInt("tag"));
        result.addAll(drInnerLpn);
        return result;
    }


    /**
     * 校验箱内商品唯一
     */
    private void checkLpnCrsTypeEqualOne(DataRow params, DataRow drInnerLpn) {
        // The first row seen stores its mtrl_code as unique_mtrl_code in the caller's params, and
        // every later row must match it. With materials A, A, B the third call throws. The value
        // stays in params for later calls that share the same params.
        checkHelper.checkParams(params, new String[]{"ext_lpn"}, 3L);
        checkHelper.checkParams(drInnerLpn, new String[]{"mtrl_code"}, 3L);
        String extLpn = params.getString("ext_lpn");
        String mtrlCode = drInnerLpn.getString("mtrl_code");
        String message = "";
        if (params.notExistsOrIsEmpty("unique_mtrl_code")) {
            params.setString("unique_mtrl_code", mtrlCode);
        } else {
            String uniqueMtrlCode = params.getString("unique_mtrl_code");
            if (!uniqueMtrlCode.equals(mtrlCode)) {
                message = messageHelper.getAsFormat("bs.msg.0502", new Object[]{extLpn, uniqueMtrlCode});
                throw new BusinessException(message);
            }
        }
    }
}
