/*
 * Records outbound QC verdicts for a batch of LPNs and updates stock, serial-number trees, receipt
 * notes and work-order LPN state to match. wmsUpdateQltyForOut first calls getMnMoDbToParams,
 * which loads the source header into params and sets wave_ref_type: 10 for a work order, otherwise
 * the receipt note's pmn_type. It then runs doSingleQcCfm once per LPN row, unbinds any collected
 * parent LPNs, and finishes with updateWmsMnOfMnProdSell. Two DataRows carry shared state between
 * methods. params holds aorg_code, amn_code, wms_mn_db or bs_mo_db, wave_ref_type and
 * unbind_ext_lpn_list. Each LPN row holds bs_mn_lpn_db, aevt_code, lpn_db, update_lpn_stock_data
 * and insert_bs_queue_data, so helper calls must keep their order.
 */
package com.renvevex.ims.common.service.wms.oqcmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsMnLpnQcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 描述: OQC服务公共类
 */
public class WmsOqcCommonService extends BaseService {
    @Autowired
    private BsMnLpnQcService bsMnLpnQcService;

    /**
     * Used to generate codes from numbering rules such as BS_SN_TREE_NODE and BS_TRX_CODE, and to
     * write bs_log entries.
     */
    @Autowired
    private BsService bsService;

    /**
     * Expands a single queue row into the rows actually inserted into bs_queue.
     */
    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;

    /**
     * Used to remove pack relations for unbound parent LPNs and to look up an LPN's current
     * bs_sn_tree node.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    //QC品质管理
    @MasterTransactional
    public DataRow wmsUpdateQltyForOut(DataRow inParam) {
        // Returned exactly as created; no method in this flow writes anything into it.
        DataRow result = DataRowImpl.create();
        //参数校验
        checkHelper.checkParams(inParam, new String[]{"aorg_code", "amn_code", "ds_chk_lpn"}, 3L);
        // Each element describes one LPN judgement and carries mn_inc, out_qc_stat, out_qc_by,
        // out_qc_date and an optional out_qc_code.
        List<DataRow> dsChkLpn = (List<DataRow>) inParam.getObject("ds_chk_lpn");
        //查询工单或者流水单的信息放入inParam中
        this.getMnMoDbToParams(inParam);

        // Rows are handled one at a time in list order. Failed rows may append their former parent
        // LPN to params' unbind_ext_lpn_list, which is consumed after the loop.
        for (DataRow dataRow : dsChkLpn) {
            //OQC品质管理
            this.doSingleQcCfm(dataRow, inParam);
        }

        //脱离LPN处理
        if (inParam.existsAndNotEmpty("unbind_ext_lpn_list")) {
            // This list exists only when updateBsLpnStock saw a stock row whose parent LPN the
            // request cleared. Unbinding happens once, after every row has been judged.
            List<String> unbindExtLpnList = (List<String>) inParam.getObject("unbind_ext_lpn_list", List.class);
            for (String extLpn : unbindExtLpnList) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", inParam.getString("aorg_code"));
                p.setString("ext_lpn", extLpn);
                // Each parent LPN is unbound under the request's organisation code rather than a
                // per-row one.
                bsLpnCommonService.deletePackRelationForBack(p);
            }
        }
        //更新收货单状态
        this.updateWmsMnOfMnProdSell(inParam);

        return result;
    }

    //退货处理完成更新收货单状态
    @MasterTransactional
    public void updateWmsMnOfMnProdSell(DataRow inParam) {
        // Set by getMnMoDbToParams; 11 marks a return-handling receipt note, and any other value
        // makes this method a no-op.
        Integer waveRefType = inParam.getInt("wave_ref_type");
        List<DataRow> dsChkLpn = (List<DataRow>) inParam.getObject("ds_chk_lpn");

        //单据类型不为退货处理单时，退出业务处理
        if (waveRefType != 11) {
            return;
        }

        // One failed row decides the branch for the whole batch. For example, statuses [1, 2, 1]
        // take the failed path, while [1, 1] take the passed path.
        Optional<DataRow> ngLpnRowOpt = dsChkLpn.stream().filter(e -> e.getInt("out_qc_stat") == 2).findAny();

        if (ngLpnRowOpt.isPresent()) {
            //是否存在不合格的LPN，若存在，则更新
            this.updateWmsMnNg(inParam);
        } else {
            //全部合格，则更新
            this.updateWmsMnPass(inParam);
        }
    }

    //OQC品质管理
    @MasterTransactional
    public DataRow doSingleQcCfm(DataRow dataRow, DataRow params) {
        // Returned empty; callers get their effects only through the database and through values
        // written into dataRow and params.
        DataRow result = new DataRowImpl();

        //参数校验
        checkHelper.checkParams(params, new String[]{"amn_code", "wave_ref_type", "aorg_code"}, 3L);
        // A row lacking any of these four keys is rejected before anything is read or written.
        checkHelper.checkDataRow(dataRow, new String[]{"mn_inc", "out_qc_stat", "out_qc_by", "out_qc_date"}, 3L);
        checkHelper.checkDataRow(dataRow, new String[]{"out_qc_code"}, 1L);

        String outQcCode = dataRow.getString("out_qc_code");
        int outQcStat = dataRow.getInt("out_qc_stat");

        //获取BS_MN_LPN表数据
        DataRow bsMnLpnDb = checkHelper.checkData("bs_mn_lpn", dataRow, 1L);

        dataRow.setObject("bs_mn_lpn_db", bsMnLpnDb);

        // A blank out_qc_code logs the judgement as EVT_WMS00023, and any non-blank code logs it
        // as EVT_QCS000029. saveBsMnLpnQc and updateBsLpnStock read this value from aevt_code.
        String aevtCode = StringUtils.isBlank(outQcCode) ? "EVT_WMS00023" : "EVT_QCS000029";
        dataRow.setObject("aevt_code", aevtCode);

        //保存QC品质状态
        this.saveBsMnLpnQc(dataRow, params);

        // Only status 2, a failure, changes stock quality and rebuilds the serial tree. Other
        // statuses skip both steps.
        if (outQcStat == 2) {
            //不合格的才处理
            this.updateBsLpnStock(dataRow, params);

            //删除层级
            this.deleteMnSnTreeAndAddSnTree(bsMnLpnDb);
        }

        //维护收货表实体状态
        this.dealWmsMnNotRece(dataRow, params);

        //不合格更新工单信息
        this.dealBsMoLpn(dataRow, params);

        return result;
    }

    /**
     * 删除出库的lpn对应的bs_sn_tree记录，重新插入相应的记录
     *
     * @param bsMnLpnRow 流水lpn记录
     */
    private void deleteMnSnTreeAndAddSnTree(final DataRow bsMnLpnRow) {
        // Rows without an lpn value leave both bs_mn_sn_tree and bs_sn_tree untouched.
        if (bsMnLpnRow.existsAndNotEmpty("lpn")) {
            DataRow checkParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(bsMnLpnRow, checkParams, new String[]{"org_code", "lpn"});

            final String orgCode = bsMnLpnRow.getString("org_code");
            final String lpn = bsMnLpnRow.getString("lpn");
            //获取被删除的全部lpn
            String sql = "select mn_inc, lpn, ext_lpn from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn = :lpn";
            DataTable dsSnTree = masterDaoHelper.select(sql, bsMnLpnRow);
            // With no children there is nothing to rebuild, so not even a root bs_sn_tree node is
            // created for the LPN.
            if (dsSnTree.isEmpty()) {
                return;
            }
            // Carries the children's LPN values into the next query as the sn_list bind variable.
            final List<String> snList = dsSnTree.stream().map(dataRow -> dataRow.getString("lpn")).collect(Collectors.toList());
            checkParams.setObject("sn_list", snList);

            //取得所有lpn的实际的最新层级表结构
            sql = "select lpn,ext_lpn,mn_inc from (\n" +
                    "  select lpn,ext_lpn,mn_inc,row_number() over (partition by lpn order by mn_inc desc) rw\n" +
                    "  from bs_mn_sn_tree \n" +
                    "  where lpn in (:sn_list)\n" +
                    ") a \n" +
                    "where rw=1";
            // The query keeps, for each child LPN, only its row with the highest mn_inc. For
            // example, if child A has rows with mn_inc 5 and 9, only the row with mn_inc 9
            // remains.
            DataTable mnSnTreeTable = masterDaoHelper.select(sql, checkParams);

            //构建删除集合
            List<DataRow> deleteList = new ArrayList<>();
            //针对所有不一致的lpn的删除
            mnSnTreeTable.forEach((mnSnTreeRow) -> {
                // Every latest child row is queued for deletion, keyed by its mn_inc and lpn.
                DataRow deleteRow1 = DataRowImpl.create();
                deleteRow1.setObject("old_mn_inc", mnSnTreeRow.getObject("mn_inc"));
                deleteRow1.setObject("old_lpn", mnSnTreeRow.getObject("lpn"));
                deleteList.add(deleteRow1);
            });

            sql = "select mn_inc,lpn,ext_lpn from bs_mn_sn_tree where mn_inc = :mn_inc and lpn = :lpn order by mn_inc desc";
            // Looks up the top LPN's own row in the same mn_inc. When found, it is added to the
            // working table if not already present, and it is also queued for deletion.
            DataRow delMnIncRow = masterDaoHelper.selectOne(sql, bsMnLpnRow);
            if (delMnIncRow != null) {
                DataRowImpl topLpnMnSnTree = (DataRowImpl) delMnIncRow;
                if (!mnSnTreeTable.getRows().contains(topLpnMnSnTree)) {
                    // Putting the top row into the table lets a child's ext_lpn chain in
                    // getCurLpnAllExtLpn reach the top LPN. insertSnTreeTable itself skips this
                    // row because its lpn equals the top LPN.
                    mnSnTreeTable.add(topLpnMnSnTree);
                }
                DataRow deleteRow = DataRowImpl.create();
                deleteRow.setObject("old_mn_inc", delMnIncRow.getObject("mn_inc"));
                deleteRow.setObject("old_lpn", delMnIncRow.getObject("lpn"));
                deleteList.add(deleteRow);
            }

            // Deletes only after both lookups, so the queries above still see the rows being
            // removed.
            if (deleteList.size() > 0) {
                masterDaoHelper.deleteTable("bs_mn_sn_tree", deleteList);
            }

            //取得最顶层的lpn对应的sn树节点
            DataRow drTopLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(lpn, orgCode);

            // When the top LPN has no bs_sn_tree node, a level-0 root without a parent is created.
            // For example, a generated node code T1 gives node_path ".T1.".
            if (drTopLpnSnTree == null) {
                DataRow snTreeCodeParams = new DataRowImpl();
                snTreeCodeParams.setString("org_code", orgCode);
                snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
                String lpnOsnTreeNode = bsService.createCode(snTreeCodeParams);

                DataRow insertRow = new DataRowImpl();
                insertRow.setString("sn_tree_node", lpnOsnTreeNode);
                insertRow.setString("org_code", orgCode);
                insertRow.setString("lpn", lpn);
                insertRow.setString("ext_lpn", null);
                insertRow.setString("node_path", "." + lpnOsnTreeNode + ".");
                insertRow.setInt("node_level", 0);
                masterDaoHelper.insertTable("bs_sn_tree", insertRow);
                // The inserted row stands in for the looked-up node, since insertSnTreeTable only
                // needs its lpn and node_path.
                drTopLpnSnTree = insertRow;
            }

            // Every row in mnSnTreeTable except the top LPN's own row gets a new bs_sn_tree node
            // under the top LPN.
            insertSnTreeTable(bsMnLpnRow, drTopLpnSnTree, mnSnTreeTable);
        }
    }

    /**
     * Works in two passes over the same rows. The first pass inserts a level-1 node under the top
     * LPN for each row and records its ancestor chain. The second pass re-parents each row that
     * has ancestors, using that chain.
     */
    private void insertSnTreeTable(final DataRow bsMnLpnRow, final DataRow drTopLpnSnTree, final DataTable dsSnMnTree) {
        final String orgCode = bsMnLpnRow.getString("org_code");
        final String lpn = drTopLpnSnTree.getString("lpn");
        final String lpnNodePath = drTopLpnSnTree.getString("node_path");

        //首先插入所有的bs_sn_tree表层级节点
        for (DataRowImpl drSnMnTree : dsSnMnTree.getRows()) {
            // Skips the top LPN's own row so it is not inserted as its own child.
            if (!lpn.equals(drSnMnTree.getString("lpn"))) {
                String sn = drSnMnTree.getString("lpn");
                //取得与当前的sn在mn_sn_tree中所有的父节点对应的记录。
                List<DataRowImpl> curLpnExtLpnList = new ArrayList<>();
                // Computed before any node is inserted, using the ext_lpn values from the
                // bs_mn_sn_tree query.
                getCurLpnAllExtLpn(dsSnMnTree, drSnMnTree, curLpnExtLpnList);
                // Saved on the row because the second pass needs the chain after addAll has merged
                // the inserted columns into the row.
                drSnMnTree.setObject("ext_lpn_list", curLpnExtLpnList);

                DataRow snTreeCodeParams = new DataRowImpl();
                snTreeCodeParams.setString("org_code", orgCode);
                snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
                String lpnOsnTreeNode = bsService.createCode(snTreeCodeParams);

                DataRow insertRow = new DataRowImpl();
                insertRow.setString("sn_tree_node", lpnOsnTreeNode);
                insertRow.setString("org_code", orgCode);
                insertRow.setString("lpn", sn);
                insertRow.setString("ext_lpn", lpn);
                // Extends the top node's path by one segment. For example, ".T1." plus node N5
                // gives ".T1.N5.".
                insertRow.setString("node_path", lpnNodePath + lpnOsnTreeNode + ".");
                insertRow.setInt("node_level", 1);
                masterDaoHelper.insertTable("bs_sn_tree", insertRow);
                // Merges the inserted values into the working row, so the second pass finds
                // sn_tree_node and uses these just-inserted values as the old_ keys of its update.
                drSnMnTree.addAll(insertRow);
            }
        }

        //更新所有的子节点的父lpn和子层级关系
        for (DataRowImpl drSnMnTree : dsSnMnTree.getRows()) {
            if (!lpn.equals(drSnMnTree.getString("lpn"))) {
                //按父lpn链重新计算父节点、层级和路径
                String snTreeNode = drSnMnTree.getString("sn_tree_node");
                // The list is ordered nearest ancestor first, because getCurLpnAllExtLpn adds a
                // parent before recursing into that parent's own parent.
                List<DataRowImpl> curLpnExtLpnList = (List<DataRowImpl>) drSnMnTree.getObject("ext_lpn_list", List.class);

                // Rows with no ancestor in the table keep the level-1 placement from the first
                // pass.
                if (curLpnExtLpnList.size() > 0) {
                    // The path starts from the node's own code. Each ancestor found is then
                    // prepended in chain order.
                    StringBuilder curNodePath = new StringBuilder("." + snTreeNode + ".");

                    //逐级计算得node_path
                    for (DataRow drExtLpnSnTree : curLpnExtLpnList) {
                        drExtLpnSnTree.setString("org_code", orgCode);
                        // Replaces the loop variable with the ancestor's current bs_sn_tree row,
                        // looked up by lpn and organisation. An ancestor without a node adds
                        // nothing to the path.
                        drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(drExtLpnSnTree.getString("lpn"), orgCode);
                        if (drExtLpnSnTree != null) {
                            // For chain [P, G] and own node S, the path grows from ".S." to
                            // ".P.S." and then to ".G.P.S.".
                            curNodePath.insert(0, "." + drExtLpnSnTree.getString("sn_tree_node"));
                        }
                    }
                    // Sets the nearest ancestor as ext_lpn and the chain length as node_level. For
                    // example, chain [P, G] gives ext_lpn P and node_level 2.
                    DataRow updateSnTree = DataRowImpl.create()
                            .setObject("old_sn_tree_node", snTreeNode)
                            .setObject("old_ext_lpn", drSnMnTree.getObject("ext_lpn"))
                            .setObject("old_node_level", drSnMnTree.getObject("node_level"))
                            .setObject("old_node_path", drSnMnTree.getObject("node_path"))
                            .setObject("ext_lpn", curLpnExtLpnList.get(0).getObject("lpn"))
                            .setObject("node_level", curLpnExtLpnList.size())
                            .setObject("node_path", curNodePath.toString());
                    masterDaoHelper.updateTable("bs_sn_tree", updateSnTree);
                }
            }
        }
    }

    /**
     * 从源lpn层级表取得当前节点所有的父lpn的全部记录
     *
     * @param dsSrcTreeTable 当前要插入的源层级关系表
     * @param drCurLpn       当前行记录
     * @param extLpnDataList 返回关联的lpn记录
     */
    private void getCurLpnAllExtLpn(final DataTable dsSrcTreeTable, final DataRow drCurLpn, List<DataRowImpl> extLpnDataList) {
        //从源表里面取出所有与当前lpn有关的父lpn
        String curExtLpn = drCurLpn.getString("ext_lpn");
        // Scans the whole table for rows whose lpn equals the current row's ext_lpn, adds each
        // match once, and recurses through it. This collects the full chain of parents.
        dsSrcTreeTable.forEach(drSrcTree -> {
            if (curExtLpn.equals(drSrcTree.getString("lpn"))) {
                if (!extLpnDataList.contains(drSrcTree)) {
                    extLpnDataList.add(drSrcTree);
                }
                getCurLpnAllExtLpn(dsSrcTreeTable, drSrcTree, extLpnDataList);
            }
        });
    }

    //保存QC品质处理方式
    public void saveBsMnLpnQc(DataRow dataRow, DataRow params) {
        // The organisation comes from params because dataRow carries no org code of its own.
        String orgCode = params.getString("aorg_code");

        long mnInc = dataRow.getLong("mn_inc");
        //品质判定状态
        int outQcStat = dataRow.getInt("out_qc_stat");
        //品质判定人
        String outQcBy = dataRow.getString("out_qc_by");
        //品质判定时间
        Date outQcDate = dataRow.getDate("out_qc_date");
        //品质代码
        String outQcCode = dataRow.getString("out_qc_code");

        //备份校验数据
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db",
                3L, DataRow.class);

        // doSingleQcCfm stores aevt_code before calling this method; it becomes the event code of
        // the bs_log entry.
        String aevtCode = dataRow.getString("aevt_code");

        // A missing bs_mn_lpn_qc record means this is the first judgement, so a record is inserted
        // with the inbound-check and online-check defaults shown below.
        DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", dataRow, 0L);

        DataRow saveRow = DataRowImpl.create();
        saveRow.setObject("out_qc_stat", outQcStat);
        saveRow.setObject("out_qc_by", outQcBy);
        saveRow.setObject("out_qc_date", outQcDate);
        saveRow.setObject("out_qc_code", outQcCode);

        if (mnLpnQcDb == null) {
            saveRow.setObject("mn_inc", mnInc);
            saveRow.setObject("in_qc_stat", 0);
            saveRow.setObject("is_online_chk", "n");
            saveRow.setObject("online_chk_qty", BigDecimal.ZERO);
            saveRow.setObject("online_chk_qlty", 0);
            masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
        } else {
            // An existing record may be judged only while its out_qc_stat is 0. Any other value
            // raises message bs.msg.1011 with the mn_inc and the out_qc_stat column name.
            if (0 != mnLpnQcDb.getInt("out_qc_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1011",
                        new Object[]{checkHelper.getColumnNameAndValue(mnLpnQcDb, "mn_inc"),
                                messageHelper.getColumn("out_qc_stat")}));
            }

            // As elsewhere in this class, updateTable receives the old_ prefixed current values
            // alongside the new ones, including old_mn_inc for the key.
            saveRow.setObject("old_out_qc_stat", mnLpnQcDb.getObject("out_qc_stat"));
            saveRow.setObject("old_out_qc_by", mnLpnQcDb.getObject("out_qc_by"));
            saveRow.setObject("old_out_qc_code", mnLpnQcDb.getObject("out_qc_code"));
            saveRow.setObject("old_mn_inc", mnInc);
            masterDaoHelper.updateTable("bs_mn_lpn_qc", saveRow);
        }

        //插入bs_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", orgCode);
        bsLogDto.getBody().setObject("evt_code", aevtCode);
        bsLogDto.getBody().setObject("mtrl_code", bsMnLpnDb.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", bsMnLpnDb.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", bsMnLpnDb.getObject("lpn"));

        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn_qc");
        // An insert logs only the non-blank values of the new record. An update logs all new and
        // old_ values.
        if (mnLpnQcDb == null) {
            Set<String> copyColumnSet = saveRow.keySet();
            String[] copyColumnArr = copyColumnSet.toArray(new String[copyColumnSet.size()]);
            DataRow inRow = DataRowImpl.create();
            BsUtils.copyNotBlankValue(saveRow, inRow, copyColumnArr);
            otherBsLogRow.addAll(inRow);
        } else {
            otherBsLogRow.addAll(saveRow);
        }
        bsService.insertBsLog(bsLogDto);
    }

    private void updateBsLpnStock(DataRow dataRow, DataRow params) {
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db", 3L, DataRow.class);

        String orgCode = checkHelper.checkDataRowAndGetValue(params, "aorg_code", 3L, String.class);

        String aevtCode = dataRow.getString("aevt_code");

        // Binds org_code and lpn_id from the bs_mn_lpn row.
        String sql = "select lpn_id,lpn,mtrl_code,qlty_stat,ext_lpn from bs_lpn_stock where org_code=:org_code and lpn_id=:lpn_id ";
        DataRow lpnDb = masterDaoHelper.selectOne(sql, bsMnLpnDb);
        // A missing stock row stops the judgement, and the error names org_code and lpn.
        if (lpnDb == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(bsMnLpnDb, new String[]{"org_code", "lpn"}));
        }

        //刷新库存表QC品质状态
        DataRow updateRow = DataRowImpl.create();
        // Quality status 3 is what a failed outbound judgement writes to bs_lpn_stock; the old
        // value is kept both for the update and for the log.
        updateRow.setObject("qlty_stat", 3);
        updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
        // A present ext_lpn key, even an empty one, overwrites the stock row's parent LPN. An
        // absent key leaves the parent unchanged.
        if (dataRow.exists("ext_lpn")) {
            //脱离
            updateRow.setObject("ext_lpn", dataRow.getObject("ext_lpn"));
            updateRow.setObject("old_ext_lpn", lpnDb.getObject("ext_lpn"));
        }
        masterDaoHelper.updateTable("bs_lpn_stock", updateRow);

        // When stock had a parent but the request cleared it, the parent is queued for unbinding.
        // The list is created on first use and stored in params, so later rows in the batch append
        // to the same list.
        if (lpnDb.existsAndNotEmpty("ext_lpn") && dataRow.existsAndIsEmpty("ext_lpn")) {
            //脱离
            List<String> unbindExtLpnList = null;
            if (params.existsAndNotEmpty("unbind_ext_lpn_list")) {
                unbindExtLpnList = (List<String>) params.getObject("unbind_ext_lpn_list", List.class);
            } else {
                unbindExtLpnList = new ArrayList<>(16);
                params.setObject("unbind_ext_lpn_list", unbindExtLpnList);
            }
            unbindExtLpnList.add(lpnDb.getString("ext_lpn"));
        }

        //插入bs_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", orgCode);
        bsLogDto.getBody().setObject("evt_code", aevtCode);
        bsLogDto.getBody().setObject("mtrl_code", lpnDb.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", lpnDb.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", lpnDb.getObject("lpn"));

        // The log detail records only the quality-status change, not any parent LPN change.
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("qlty_stat", 3);
        otherBsLogRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        bsService.insertBsLog(bsLogDto);
    }

    //根据品质判定结果维护相关的表的数据
    public void dealWmsMnNotRece(DataRow dataRow, DataRow params) {
        // Read through checkHelper before the type test, so a missing wave_ref_type is rejected
        // even by callers that are not processing returns.
        Integer waveRefType = checkHelper.checkParamsAndGetValue(params, "wave_ref_type", 3L, Integer.class);
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db", 3L, DataRow.class);
        int outQcStat = dataRow.getInt("out_qc_stat");

        //单据类型不为退货处理单时，退出业务处理
        if (waveRefType != 11) {
            return;
        }

        // Only the receipt-note branch of getMnMoDbToParams sets wms_mn_db, and only that branch
        // can produce type 11.
        DataRow wmsMnDb = params.getObject("wms_mn_db", DataRow.class);
        // Work is done only when rcv_type is not 2 and the LPN has not yet been queued (is_wrqueue
        // "n"). updateLpnDataPass sets it to "y", so a passed LPN is queued once.
        boolean flag = wmsMnDb.getInt("rcv_type") != 2 && "n".equals(bsMnLpnDb.getString("is_wrqueue"));

        if (flag) {
            if (outQcStat == 2) {
                //不合格
                String delSql = " delete from bs_mn_lpn where mn_inc=:mn_inc and lpn_out_stat =:lpn_out_stat ";
                // Removes this LPN's bs_mn_lpn record, bound by its mn_inc and lpn_out_stat. Its
                // quantity is then moved back to unaudited at the next step.
                masterDaoHelper.update(delSql, bsMnLpnDb);
                //更新收货Mtrl表中相关记录的审计不合格数和合格数
                this.updateWmsMnMtrlNg(dataRow, params);
            } else if (outQcStat == 1) {
                String sql = "select * from bs_lpn_stock where org_code=:org_code and lpn_id=:lpn_id ";
                DataRow lpnDb = masterDaoHelper.selectOne(sql, bsMnLpnDb);
                // The helper order matters. updateLpnDataPass stores update_lpn_stock_data, which
                // insertBsLogPass reads. insertBsQueuePass stores insert_bs_queue_data, which
                // insertBsMtrlTranPass reads.
                dataRow.setObject("lpn_db", lpnDb);
                //更新库存LPN表数据
                this.updateLpnDataPass(dataRow, params);
                //插入wms队列表数据
                this.insertBsQueuePass(dataRow, params);
                //插入物料流水表数据
                this.insertBsMtrlTranPass(dataRow, params);
                //插入bs_log
                this.insertBsLogPass(dataRow, params);
            }
        }
    }

    /**
     * Always logs event EVT_WMS00023, whatever aevt_code the row carries.
     */
    private void insertBsLogPass(DataRow dataRow, DataRow params) {
        // Holds both the new stock values and their old_ counterparts, so the log detail shows
        // before and after.
        DataRow updateLpnStock = dataRow.getObject("update_lpn_stock_data", DataRow.class);
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db", 3L, DataRow.class);
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "aorg_code", 3L, String.class);

        //插入bs_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", orgCode);
        bsLogDto.getBody().setObject("evt_code", "EVT_WMS00023");
        bsLogDto.getBody().setObject("mtrl_code", bsMnLpnDb.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", bsMnLpnDb.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", bsMnLpnDb.getObject("lpn"));

        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.addAll(updateLpnStock);
        bsService.insertBsLog(bsLogDto);
    }

    //插入物料流水表
    private void insertBsMtrlTranPass(DataRow dataRow, DataRow params) {
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db", 3L, DataRow.class);
        DataRow lpnDb = checkHelper.checkParamsAndGetValue(dataRow, "lpn_db", 3L, DataRow.class);
        requestHelper.getUser().getUserCode();
        // Transaction code, sequence, type, date, user and source type are copied from the first
        // queue row. This keeps the material transaction aligned with the queue entry.
        DataRow bsQueueRow = dataRow.getObject("insert_bs_queue_data", DataRow.class);

        DataRow insertBsMtrlTranRow = new DataRowImpl();
        // tran_inc comes from the tran_inc database sequence.
        insertBsMtrlTranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        insertBsMtrlTranRow.setString("org_code", params.getString("aorg_code"));
        insertBsMtrlTranRow.setString("lpn_id", bsMnLpnDb.getString("lpn_id"));
        insertBsMtrlTranRow.setString("lpn", bsMnLpnDb.getString("lpn"));
        insertBsMtrlTranRow.setString("mtrl_code", bsMnLpnDb.getString("mtrl_code"));
        insertBsMtrlTranRow.setString("store_code", bsMnLpnDb.getString("out_store_code"));
        insertBsMtrlTranRow.setString("erp_lotno", lpnDb.getString("erp_lotno"));
        insertBsMtrlTranRow.setString("sku_code", lpnDb.getString("sku_code"));
        insertBsMtrlTranRow.setString("pmn_code", params.getString("amn_code"));
        // The quantity is the LPN's initial quantity from bs_mn_lpn, not the current stock
        // quantity, which updateLpnDataPass has already set to zero.
        insertBsMtrlTranRow.setNumeric("trx_qty", bsMnLpnDb.getNumeric("lpn_init_qty"));
        insertBsMtrlTranRow.setString("trx_code", bsQueueRow.getString("trx_code"));
        insertBsMtrlTranRow.setLong("trx_seq", bsQueueRow.getLong("trx_seq"));
        insertBsMtrlTranRow.setString("trx_type", bsQueueRow.getString("trx_type"));
        insertBsMtrlTranRow.setDate("trx_date", bsQueueRow.getDate("trx_date"));
        insertBsMtrlTranRow.setString("trx_by", bsQueueRow.getString("trx_by"));
        insertBsMtrlTranRow.setInt("opt_src_type", bsQueueRow.getInt("opt_src_type"));
        // io_type 2 and is_vmtran "n" are fixed for every transaction written here.
        insertBsMtrlTranRow.setInt("io_type", 2);
        insertBsMtrlTranRow.setString("is_vmtran", "n");
        masterDaoHelper.insertTable("bs_mtrl_tran", insertBsMtrlTranRow);
    }

    //插入wms队列表数据-出库
    private void insertBsQueuePass(DataRow dataRow, DataRow params) {
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db", 3L, DataRow.class);
        DataRow lpnDb = checkHelper.checkParamsAndGetValue(dataRow, "lpn_db", 3L, DataRow.class);
        String userCode = requestHelper.getUser().getUserCode();

        DataRow trxCodeParams = new DataRowImpl();
        trxCodeParams.setString("org_code", params.getString("aorg_code"));
        trxCodeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // One transaction code is generated per LPN from the BS_TRX_CODE rule and shared by every
        // queue row derived from it.
        String trxCode = bsService.createCode(trxCodeParams);

        DataRow insertBsQueueRow = new DataRowImpl();
        // queue_inc comes from the queue_inc database sequence. trx_seq starts at 1, type WMS0007
        // and opt_src_type 32 are fixed.
        insertBsQueueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertBsQueueRow.setString("org_code", params.getString("aorg_code"));
        insertBsQueueRow.setString("trx_code", trxCode);
        insertBsQueueRow.setInt("trx_seq", 1);
        insertBsQueueRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
        insertBsQueueRow.setString("trx_by", userCode);
        insertBsQueueRow.setString("trx_type", "WMS0007");
        insertBsQueueRow.setString("lpn_id", lpnDb.getString("lpn_id"));
        insertBsQueueRow.setString("lpn", lpnDb.getString("lpn"));
        insertBsQueueRow.setString("mtrl_code", bsMnLpnDb.getString("mtrl_code"));
        insertBsQueueRow.setString("main_code", bsMnLpnDb.getString("main_code"));
        insertBsQueueRow.setString("store_code", bsMnLpnDb.getString("out_store_code"));
        insertBsQueueRow.setNumeric("quantity", bsMnLpnDb.getNumeric("lpn_init_qty"));
        insertBsQueueRow.setString("erp_lotno", lpnDb.getString("erp_lotno"));
        insertBsQueueRow.setString("sku_code", lpnDb.getString("sku_code"));
        insertBsQueueRow.setString("pmn_code", bsMnLpnDb.getString("mn_code"));
        insertBsQueueRow.setInt("opt_src_type", 32);

        String rmaSql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
        // An attribute of lpnattr_type 1 supplies rma_code; without one, the queue row has no
        // rma_code.
        DataRow rmaDb = masterDaoHelper.selectOne(rmaSql, lpnDb);
        if (rmaDb != null) {
            insertBsQueueRow.setString("rma_code", rmaDb.getString("lpnattr_value"));
        }

        insertBsQueueRow.setInt("o_inf_type", 1);
        insertBsQueueRow.setString("trx_post", "n");
        insertBsQueueRow.setString("is_del", "n");

        // The template row may be expanded into several queue rows, all inserted together.
        List<DataRow> insQueueList = wmsQueueCommonService.getMtrlOrComplexMtrlQueueResult(dataRow, insertBsQueueRow);

        masterDaoHelper.insertTable("bs_queue", insQueueList);
        // Only the first expanded row is kept for insertBsMtrlTranPass.
        dataRow.setObject("insert_bs_queue_data", insQueueList.get(0));
    }

    //处理退货单状态为已完成
    private void updateWmsMnPass(DataRow params) {
        // Read through checkHelper, so a missing wms_mn_db is rejected.
        DataRow wmsMnDb = checkHelper.checkParamsAndGetValue(params, "wms_mn_db", 3L, DataRow.class);

        String userCode = requestHelper.getUser().getUserCode();

        String sql = "select bm.* from bs_mn_mtrl bm where bm.org_code=:aorg_code and bm.mn_code=:amn_code";
        DataTable mnMtrlDataTable = masterDaoHelper.select(sql, params);

        String mnLpnsql = "select bm.* from bs_mn_lpn bm where bm.org_code=:aorg_code and bm.mn_code=:amn_code";
        DataTable mnLpnDataTable = masterDaoHelper.select(mnLpnsql, params);
        // Counts LPN records already queued. Together with the material count below, it decides
        // whether the note can close.
        long isWrqueueYcount = mnLpnDataTable.stream().filter(e -> "y".equals(e.getString("is_wrqueue"))).count();

        long umcmpQtyCount = mnMtrlDataTable.stream().filter(e -> e.getNumeric("audit_uncmp_qty").compareTo(BigDecimal.ZERO) == 0).count();

        // The note closes only when every bs_mn_mtrl row has audit_uncmp_qty 0 and every bs_mn_lpn
        // row has is_wrqueue "y". For example, 3 material rows at 0 and 4 of 4 LPNs queued close
        // it, while 3 of 4 queued do not. Two empty tables also satisfy this check.
        boolean flag = umcmpQtyCount == mnMtrlDataTable.size() && isWrqueueYcount == mnLpnDataTable.size();

        if (flag) {
            // 更新IMS主单信息
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("old_org_code", wmsMnDb.getObject("org_code"));
            updateRow.setObject("old_pmn_code", wmsMnDb.getObject("pmn_code"));
            // Closing writes pmn_audit_stat 3 with the current user and the server time as
            // close_by and close_date.
            updateRow.setObject("pmn_audit_stat", 3);
            updateRow.setObject("close_by", userCode);
            updateRow.setObject("close_date", masterDaoHelper.getServerDateTime());
            updateRow.setObject("old_close_by", wmsMnDb.getObject("close_by"));
            updateRow.setObject("old_pmn_audit_stat", wmsMnDb.getObject("pmn_audit_stat"));
            masterDaoHelper.updateTable("wms_mn", updateRow);
        }
    }

    //处理单LPN合格
    private void updateLpnDataPass(DataRow dataRow, DataRow params) {
        // lpn_db is the full stock row loaded in dealWmsMnNotRece.
        DataRow lpnDb = checkHelper.checkParamsAndGetValue(dataRow, "lpn_db", 3L, DataRow.class);
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db",
                3L, DataRow.class);

        DataRow updateRow = DataRowImpl.create();
        // A passed LPN is consumed from stock: qlty_stat 2, lpn_qty 0, loc_stat 2 and is_useup
        // "y".
        updateRow.setObject("qlty_stat", 2);
        updateRow.setObject("lpn_qty", BigDecimal.ZERO);
        updateRow.setObject("loc_stat", 2);
        updateRow.setObject("is_useup", "y");

        updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        updateRow.setObject("old_lpn_qty", lpnDb.getObject("lpn_qty"));

        updateRow.setObject("old_loc_stat", lpnDb.getObject("loc_stat"));
        updateRow.setObject("old_is_useup", lpnDb.getObject("is_useup"));
        updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updateRow);

        //将更新库存表的数据放入数据源，下文需要
        dataRow.setObject("update_lpn_stock_data", updateRow);

        DataRow updateMnLpnRow = DataRowImpl.create();
        // Marking the record as queued excludes it from later pass processing and counts it toward
        // closing in updateWmsMnPass.
        updateMnLpnRow.setObject("is_wrqueue", "y");
        updateMnLpnRow.setObject("old_is_wrqueue", bsMnLpnDb.getObject("is_wrqueue"));
        updateMnLpnRow.setObject("old_mn_inc", bsMnLpnDb.getObject("mn_inc"));

        masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
    }


    //品质核检不合格，则更新收货单相应字段
    private void updateWmsMnNg(final DataRow params) {
        DataRow wmsMnDb = checkHelper.checkParamsAndGetValue(params, "wms_mn_db", 3L, DataRow.class);

        String sql = "select bm.* from bs_mn_mtrl bm where bm.org_code=:aorg_code and bm.mn_code=:amn_code";
        DataTable mnMtrlDataTable = masterDaoHelper.select(sql, params);

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code", wmsMnDb.getObject("org_code"));
        updateRow.setObject("old_pmn_code", wmsMnDb.getObject("pmn_code"));

        // Counts material rows with no audited-passed quantity; if every row qualifies, the note's
        // inspection status is reset.
        long cmpQtyCount = mnMtrlDataTable.stream().filter(e -> e.getNumeric("audit_cmp_qty").compareTo(BigDecimal.ZERO) == 0).count();

        long umcmpQtyCount = mnMtrlDataTable.stream().filter(e -> e.getNumeric("audit_uncmp_qty").compareTo(BigDecimal.ZERO) > 0).count();

        // For example, audit_cmp_qty [0, 0] resets pmn_mp_stat to 0 and clears both dates. Values
        // [5, 0] with audit_uncmp_qty [0, 3] and a current status of 2 set status 1 and clear only
        // the end date. Any other case writes nothing.
        if (cmpQtyCount == mnMtrlDataTable.size()) {
            //更新pmn_mp_stat
            updateRow.setObject("pmn_mp_stat", 0);
            updateRow.setObject("pmn_mp_bdate", null);
            updateRow.setObject("pmn_mp_edate", null);
            updateRow.setObject("old_pmn_mp_stat", wmsMnDb.getObject("pmn_mp_stat"));
            masterDaoHelper.updateTable("wms_mn", updateRow);
        } else if (umcmpQtyCount > 0 & wmsMnDb.getInt("pmn_mp_stat") == 2) {
            //更新pmn_mp_stat
            updateRow.setObject("pmn_mp_stat", 1);
            updateRow.setObject("pmn_mp_edate", null);
            updateRow.setObject("old_pmn_mp_stat", wmsMnDb.getObject("pmn_mp_stat"));
            masterDaoHelper.updateTable("wms_mn", updateRow);
        }
    }

    //更新收货物料表相应的记录的审计合格数、未审计量，根据LPN
    private void updateWmsMnMtrlNg(DataRow dataRow, DataRow params) {
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db",
                3L, DataRow.class);
        // The failed LPN's initial quantity is the amount moved from audited-passed back to
        // unaudited.
        BigDecimal lpnInitQty = bsMnLpnDb.getNumeric("lpn_init_qty");

        String rmaSql = "select lpnattr_value rma_code from bs_lpn_attr a where a.lpn_id=:lpn_id and a.lpnattr_type=1 ";
        DataRow rmaParam = DataRowImpl.create();
        rmaParam.setString("lpn_id", bsMnLpnDb.getString("lpn_id"));
        DataRow  rmaRow = masterDaoHelper.selectOne(rmaSql,rmaParam);

        String sql = "select bm.* \n"
                + "from bs_mn_mtrl bm \n"
                + "left join wms_mn_mtrl wm on bm.org_code=wm.org_code and bm.mn_code=wm.mn_code and bm.seq=wm.seq \n"
                + "where bm.org_code=:org_code and bm.mn_code=:mn_code and bm.mtrl_code=:mtrl_code ";

        StringBuilder sqlSb = new StringBuilder(sql);
        // The RMA filter is added only when the LPN has a non-empty RMA attribute. rma_code is
        // written into the shared bs_mn_lpn row so the query can bind it.
        if (rmaRow != null && rmaRow.existsAndNotEmpty("rma_code")) {
            sqlSb.append(" and wm.rma_code=:rma_code ");
            bsMnLpnDb.setString("rma_code",rmaRow.getString("rma_code"));

        }
        // Binds org_code, mn_code and mtrl_code from the bs_mn_lpn row, joining wms_mn_mtrl only
        // so the RMA filter can apply.
        DataRow mnMtrlDb = masterDaoHelper.selectOne(sqlSb.toString(), bsMnLpnDb);
        DataRow updateMnMtrlRow = DataRowImpl.create();

        BigDecimal oldAuditUmcmpQty = mnMtrlDb.getNumeric("audit_uncmp_qty");
        BigDecimal oldAuditCmpQty = mnMtrlDb.getNumeric("audit_cmp_qty");

        // For example, audit_uncmp_qty 2, audit_cmp_qty 10 and LPN quantity 4 become 6 and 6.
        updateMnMtrlRow.setObject("audit_uncmp_qty", oldAuditUmcmpQty.add(lpnInitQty));
        updateMnMtrlRow.setObject("audit_cmp_qty", oldAuditCmpQty.subtract(lpnInitQty));

        updateMnMtrlRow.setObject("old_audit_uncmp_qty", oldAuditUmcmpQty);
        updateMnMtrlRow.setObject("old_audit_cmp_qty", oldAuditCmpQty);
        // The row is matched by org_code, mn_code and seq from the selected record.
        updateMnMtrlRow.setObject("old_org_code", mnMtrlDb.getObject("org_code"));
        updateMnMtrlRow.setObject("old_mn_code", mnMtrlDb.getObject("mn_code"));
        updateMnMtrlRow.setObject("old_seq", mnMtrlDb.getObject("seq"));

        masterDaoHelper.updateTable("bs_mn_mtrl", updateMnMtrlRow);
    }

    //不合格维护工单信息
    public void dealBsMoLpn(DataRow dataRow, DataRow params) {
        // Read through checkHelper before the type test, so every caller must supply
        // wave_ref_type.
        Integer waveRefType = checkHelper.checkParamsAndGetValue(params, "wave_ref_type", 3L, Integer.class);
        DataRow bsMnLpnDb = checkHelper.checkDataRowAndGetValue(dataRow, "bs_mn_lpn_db", 3L, DataRow.class);
        int outQcStat = dataRow.getInt("out_qc_stat");

        //单据类型不为工单时，退出业务处理
        if (waveRefType != 10) {
            return;
        }

        // Set only by the work-order branch of getMnMoDbToParams.
        DataRow bsMoDb = params.getObject("bs_mo_db", DataRow.class);

        // Only a failed LPN whose lpn_mp_stat is 1 is considered.
        boolean flag = 1 == bsMnLpnDb.getInt("lpn_mp_stat") && outQcStat == 2;

        if (flag) {
            Integer moType = bsMoDb.getInt("mo_type");

            //如果mo_type==1或者2，并且工单产品和流水中物料一致
            boolean moFlag = (1 == moType || 2 == moType) && bsMoDb.getString("prod_code").equals(bsMnLpnDb.getString("mtrl_code"));

            if (moFlag) {
                return;
            }
            DataRow updateMnLpnRow = DataRowImpl.create();
            // Otherwise lpn_mp_stat becomes 4, keyed by the record's mn_inc.
            updateMnLpnRow.setObject("lpn_mp_stat", 4);
            updateMnLpnRow.setObject("old_lpn_mp_stat", bsMnLpnDb.getObject("lpn_mp_stat"));
            updateMnLpnRow.setObject("old_mn_inc", bsMnLpnDb.getObject("mn_inc"));

            masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
        }
    }

    public void getMnMoDbToParams(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "aorg_code", 3L, String.class);
        String mnCode = checkHelper.checkParamsAndGetValue(params, "amn_code", 3L, String.class);
        List<DataRow> dsChkLpn = (List<DataRow>) checkHelper.checkParamsAndGetValue(params, "ds_chk_lpn",
                3L, List.class);

        //取得第一行记录的校验信息
        DataRow mnLpnParam = DataRowImpl.create();
        // Only the first row's bs_mn_lpn record is read, so every row in the batch is handled by
        // that row's source type.
        mnLpnParam.setObject("mn_inc", dsChkLpn.get(0).getObject("mn_inc"));
        DataRow bsMnLpnDb = checkHelper.checkData("bs_mn_lpn", mnLpnParam, 3L);
        int mnSrcType = bsMnLpnDb.getInt("mn_src_type");

        //来源单号是否是工单还是收货单，如果是工单
        DataRow mnMoParam = DataRowImpl.create();
        mnMoParam.setObject("org_code", orgCode);
        // Source type 2 means amn_code is a work-order code; the order is loaded from bs_mo and
        // wave_ref_type is set to 10.
        if (mnSrcType == 2) {
            mnMoParam.setString("mo_code", mnCode);
            DataRow bsMoDb = checkHelper.checkData("bs_mo", mnMoParam, 3L);

            params.setObject("bs_mo_db", bsMoDb);
            params.setInt("wave_ref_type", 10);
        } else {
            // Any other source type treats amn_code as a receipt-note code. The note's pmn_type
            // becomes wave_ref_type, and a value of 11 triggers the return handling above.
            mnMoParam.setString("pmn_code", mnCode);
            DataRow wmsMnDb = checkHelper.checkData("wms_mn", mnMoParam, 3L);
            params.setObject("wms_mn_db", wmsMnDb);
            params.setInt("wave_ref_type", wmsMnDb.getInt("pmn_type"));
        }
    }
}
