/*
 * Records and carries out a batch removal of material positions from a work order's
 * material-location list, and prepares the rows the user picks from. queryMoMtrllocOfBatDelLoc
 * lists the main-material positions on the old device and sub code. getSelMtrllocOfBatDelLoc fills
 * a suggested usage quantity and a remark into the chosen rows. batDelLoc then writes an
 * adjustment header and one detail row per chosen row, and copies the work order's current
 * positions into a backup table tagged with the adjustment code. It then runs one removal per
 * chosen row and ends with the common save. The chosen rows (sel_datas) pass through all three
 * public methods, and invokeDelloc writes dev_code and sub_code into those same row objects.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 *  工单用料表-工单调整-【批量删位】
 * </p>
 */
public class SmtMoMtrllocAdjBatDelLocService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    protected FormatHelper formatHelper;
    /**
     * Delegate that invokeDelloc calls once for every chosen row.
     */
    @Autowired
    private SmtMoMtrllocAdjDellocService smtMoMtrllocAdjDellocService;

    /**
     * 批量删位-执行
     */
    public DataRow batDelLoc(DataRow params, DataRow bsMoDb) {
        // Every later step reads these keys, and sel_datas must be a DataTable of chosen rows. The
        // caller must also supply bsMoDb, the work order row, because the header takes prod_code
        // and pl_code from it.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type", "adj_code", "dev_code_old", "sub_code_old", "sel_datas"}, 3L);

        //生产工单调整单号
        String adjCode = params.getString("adj_code");

        //1.插入mes_mo_mtrlloc_adj
        insertMesMoMtrllocAdj(params, bsMoDb);

        //2.插入mes_mo_mtrlloc_adj_sub
        insertMesMoMtrllocAdjSub(params);

        //3.将工单当前的bs_mo_mtrlloc备份到bs_mo_mtrlloc_bak
        DataRow mtrllocParam = DataRowImpl.create();
        // Only org_code and mo_code are passed, so the backup covers every position of the work
        // order on all devices, not just the old device and sub code.
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        // The backup is taken before invokeDelloc runs, so it holds the positions as they were
        // before any removal in this adjustment.
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                // Each backup row is stamped with the adjustment code so the snapshot can be
                // matched to this adjustment.
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }
        //4.逐笔调用删位
        invokeDelloc(params, bsMoDb);

        //5.共用的保存
        smtMoMtrllocAdjCommonService.commonSave(params);

        // Only the adjustment code is returned to the caller.
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * Builds one removal request per chosen row and passes it to the single-position removal
     * service in row order.
     */
    private void invokeDelloc(DataRow params, DataRow bsMoDb) {
        DataTable selDatasTable = params.getObject("sel_datas", DataTable.class);
        // One call is made per row, not per material. A material chosen at three positions gives
        // three calls, and each call carries the full list of that material's chosen rows.
        for (int i = 0; i < selDatasTable.size(); i++) {
            DataRow selData = selDatasTable.get(i);
            String curMtrlCode = selData.getString("mtrl_code");
            //先进行单笔删位
            DataRow delLocParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(delLocParam, params, new String[]{"org_code", "mo_code", "adj_type", "adj_code", "dev_code_old", "sub_code_old"});
            delLocParam.setString("pos_code_old", selData.getString("pos_code"));
            delLocParam.setString("main_code", selData.getString("mtrl_code"));
            // Request keys are renamed here: the row's smt_use_qty becomes smt_tj_qty, and
            // smt_tj_remark becomes used_qty_recommend.
            delLocParam.setObject("smt_tj_qty", selData.getObject("smt_use_qty"));
            delLocParam.setString("used_qty_recommend", selData.getString("smt_tj_remark"));
            // is_only_pos is worked out from a fresh query for each row, after earlier rows of
            // this loop have been handled. The is_only_pos value that getSelMtrllocOfBatDelLoc
            // stored in the row is not read.
            String isOnlyPos = getIsOnlyPos(params, selData);
            delLocParam.setString("is_only_pos", isOnlyPos);
            //过滤同物料的所有删位记录，整个列表一并传入
            List<DataRowImpl> sameMtrlDelMtrllocList = selDatasTable.stream().filter(e -> curMtrlCode.equals(e.getString("mtrl_code"))).collect(Collectors.toList());
            //将dev_code_old和sub_code_old补上
            sameMtrlDelMtrllocList.forEach(e -> {
                // Writes into the shared sel_datas rows themselves. Rows of a material chosen
                // several times are rewritten with the same values on each pass.
                e.setString("dev_code", params.getString("dev_code_old"));
                e.setString("sub_code", params.getString("sub_code_old"));
            });
            delLocParam.setObject("del_mtrlloc_list", sameMtrlDelMtrllocList);
            smtMoMtrllocAdjDellocService.excuteSingleDelLoc(delLocParam, bsMoDb);
        }

    }

    /**
     * 判断当前位置是否为该主物料在工单中的唯一位置，是则返回y，否则返回n
     */
    private String getIsOnlyPos(DataRow params, DataRow selData) {
        // Device and sub code come from the request, and the position comes from the chosen row.
        // Together these three values identify the position being checked.
        String devCode = params.getString("dev_code_old");
        String subCode = params.getString("sub_code_old");
        String posCode = selData.getString("pos_code");
        String isOnlyPos = "n";
        //请求数据
        DataRow p = DataRowImpl.create();
        //组装参数
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        p.setObject("main_code", selData.getObject("mtrl_code"));
        // Queries the positions with this main_code across the whole work order, on every device.
        DataTable sameMainPosTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);
        List<DataRowImpl> sameMainOtherPosList = new ArrayList<>(16);
        if (sameMainPosTable.isNotEmpty()) {
            // Keeps only positions whose device, sub code or position differs from the one being
            // removed. Example: material M sits at D1/S1/P1 and D1/S1/P2. Checking P1 leaves P2,
            // so the result is "n".
            sameMainOtherPosList = sameMainPosTable.stream().filter(el -> !(devCode.equals(el.getString("dev_code"))
                    && subCode.equals(el.getString("sub_code"))
                    && posCode.equals(el.getString("pos_code")))).collect(Collectors.toList());
        }
        // An empty list gives "y", whether the query found nothing or found only this position.
        if (CollectionUtils.isEmpty(sameMainOtherPosList)) {
            isOnlyPos = "y";
        }

        return isOnlyPos;
    }

    /**
     * 插入mes_mo_mtrlloc_adj_sub
     */
    private void insertMesMoMtrllocAdjSub(DataRow params) {
        String orgCode = params.getString("org_code");
        String adjCode = params.getString("adj_code");
        DataTable selDatasTable = params.getObject("sel_datas", DataTable.class);
        // seq is the 1-based row index, so the first chosen row gets seq 1.
        for (int i = 0; i < selDatasTable.size(); i++) {
            DataRow selData = selDatasTable.get(i);
            DataRow insertRow = DataRowImpl.create();
            insertRow.setObject("org_code", orgCode);
            insertRow.setObject("adj_code", adjCode);
            insertRow.setObject("seq", i + 1);
            // Device and sub code come from the request and are the same for every detail row.
            insertRow.setObject("dev_code", params.getObject("dev_code_old"));
            insertRow.setObject("sub_code", params.getObject("sub_code_old"));
            insertRow.setObject("mtrl_code", selData.getObject("mtrl_code"));
            insertRow.setObject("pos_code", selData.getObject("pos_code"));
            insertRow.setObject("adj_user_qty", selData.getObject("smt_use_qty"));
            insertRow.setObject("remark", selData.getObject("smt_tj_remark"));
            // adj_cause is added only when the row has a non-empty value. Otherwise the column is
            // left out of the insert.
            if (selData.existsAndNotEmpty("adj_cause")) {
                insertRow.setObject("adj_cause", selData.getObject("adj_cause"));
            }
            masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertRow);
        }

    }

    /**
     * 插入mes_mo_mtrlloc_adj
     */
    private void insertMesMoMtrllocAdj(DataRow params, DataRow bsMoDb) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");
        DataRow insertAdjRow = DataRowImpl.create();
        insertAdjRow.setObject("org_code", orgCode);
        insertAdjRow.setObject("adj_code", adjCode);
        insertAdjRow.setObject("mo_code", moCode);
        insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
        // Product and production line are copied from the work order row passed in by the caller,
        // not from the request.
        insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
        insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
        insertAdjRow.setObject("dev_code_old", params.getObject("dev_code_old"));
        insertAdjRow.setObject("sub_code_old", params.getObject("sub_code_old"));
        // The current user is the default auditor.
        String auditUser = this.requestHelper.getUser().getUserCode();

        // If audit_user is supplied, it is recorded and no authority check runs. Otherwise the
        // current user must pass the "confirm" check for this org before the header is written.
        if (params.existsAndNotEmpty("audit_user")) {
            auditUser = params.getString("audit_user");
        } else {
            this.authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }


    /**
     * 批量删位-查询工单位置信息
     */
    public DataRow queryMoMtrllocOfBatDelLoc(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type", "dev_code_old",
                "sub_code_old"}, 3L);
        DataRow result = DataRowImpl.create();
        //请求数据
        DataRow p = DataRowImpl.create();
        //组装参数
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        // Loads the work order row, and the call fails if it is absent. Its pl_code restricts the
        // position query below.
        DataRow bsMoDb = checkHelper.checkData("bs_mo", p, 9L);
        //执行Sql
        String sql = "select a.global_id,a.mtrlloc_id,a.pos_code,a.mtrl_code,null smt_use_qty,\n" +
                "null smt_tj_remark,null adj_cause,b.mtrl_name,b.mtrl_desc\n" +
                "from bs_mo_mtrlloc a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code\n" +
                "and a.pl_code=:pl_code\n" +
                "and a.dev_code=:dev_code\n" +
                "and a.sub_code=:sub_code\n" +
                "and a.is_main='y'\n" +
                "order by a.mtrl_code,a.pos_code\n";
        // The parameter row is reused, so it is cleared first. This stops keys from the work order
        // lookup being bound into the SQL.
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        //根据参数设置原规格相关数据
        p.setString("dev_code", params.getString("dev_code_old"));
        p.setString("sub_code", params.getString("sub_code_old"));
        p.setString("pl_code", bsMoDb.getString("pl_code"));
        // Positions are read from bs_mo_mtrlloc joined with bs_mtrl, so a position whose material
        // is missing from bs_mtrl is not returned.
        DataTable dataTable = masterDaoHelper.select(sql, p);
        result.setObject("mo_mtrlloc_datatable", dataTable);

        return result;
    }

    /**
     * 批量删位-根据前端选择结果获取工单位置信息
     */
    public DataRow getSelMtrllocOfBatDelLoc(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "adj_type", "dev_code_old",
                "sub_code_old", "sel_datas"}, 3L);
        DataTable selDatasTable = params.getObject("sel_datas", DataTable.class);
        DataRow result = DataRowImpl.create();
        //请求数据
        DataRow p = DataRowImpl.create();
        //组装参数
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        //智能单耗数_T
        DataTable moProgTable = smtMoMtrllocAdjCommonService.queryBsMoProg(p);
        // Sums t_qty over every progress row of the work order. If there are no progress rows,
        // tQty is zero and every suggested quantity below becomes zero times the dosage.
        BigDecimal tQty = moProgTable.stream().map(e -> e.getNumeric("t_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //由于存在同种物料选择多个位置的情况，先找出选择的物料列表，从中找当前行是否是选择的主位，如果是，则赋值，否则，将数量及备注置空
        List<String> mtrlCodeList = selDatasTable.stream().map(e -> e.getString("mtrl_code")).distinct().collect(Collectors.toList());
        Map<String, DataTable> mtrlMoMtrllocGroupMap = new HashMap<>(16);
        // One query per distinct material fetches all of its main positions in the work order.
        // These are then compared with what the user chose.
        for (String mtrlCode : mtrlCodeList) {
            DataRow mtrllocParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
            mtrllocParam.setString("mtrl_code", mtrlCode);
            mtrllocParam.setString("is_main", "y");
            DataTable moMtrllocMainTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
            mtrlMoMtrllocGroupMap.put(mtrlCode, moMtrllocMainTable);
        }
        // Caches the main-material dosage row per material code for this request. It is filled
        // lazily by setSingleSelDataOfAllSelect.
        Map<String, DataRow> mtrlMnMtrlRowMap = new HashMap<>(16);
        //给智能单耗数量列赋值, 同种物料要是选择了所有主物料位置则为选择行中mtrlloc_id最小的一行赋值，其余行都赋空
        for (DataRow selData : selDatasTable.getRows()) {
            String curMtrlCode = selData.getString("mtrl_code");
            DataTable mtrlMoMtrllocTable = mtrlMoMtrllocGroupMap.get(curMtrlCode);
            //相同主物料编码的所有选择记录
            List<DataRow> sameMtrlSelDataList = selDatasTable.stream().filter(e -> curMtrlCode.equals(e.get("mtrl_code"))).collect(Collectors.toList());
            // allSelect stays true only when every main position of the material has a matching
            // mtrlloc_id among the chosen rows. It also stays true when the query returned no main
            // positions.
            boolean allSelect = true;
            for (DataRow mtrlMoMtrlloc : mtrlMoMtrllocTable.getRows()) {
                String mtrllocId = mtrlMoMtrlloc.getString("mtrlloc_id");
                Optional<DataRow> opt = sameMtrlSelDataList.stream().filter(e -> mtrllocId.equals(e.getString("mtrlloc_id"))).findAny();
                if (!opt.isPresent()) {
                    allSelect = false;
                }
            }
            if (allSelect) {
                //判断只有是在全选位置的情况下才进行唯一判断
                if (sameMtrlSelDataList.size() > 1) {
                    //只为该主物料mtrlloc_id最小的位置赋值，否则，置空
                    boolean isSetSelDataFlag = false;
                    // For a fully chosen material, only the row with the smallest mtrlloc_id,
                    // compared as a string, gets the suggested values. Example: chosen ids "5" and
                    // "7" give "5" the quantity and clear "7".
                    String minMtrllocId = sameMtrlSelDataList.stream().min(Comparator.comparing(e -> e.getString("mtrlloc_id"))).map(e -> e.getString("mtrlloc_id")).get();
                    if (selData.getString("mtrlloc_id").equals(minMtrllocId)) {
                        isSetSelDataFlag = true;
                    }
                    if (isSetSelDataFlag) {
                        setSingleSelDataOfAllSelect(params, selData, mtrlMnMtrlRowMap, tQty);
                    } else {
                        // Non-winning rows are marked not editable, and their quantity, remark and
                        // only-position flag are cleared.
                        selData.setString("use_qty_edit", "n");
                        selData.setNumeric("smt_use_qty", null);
                        selData.setString("smt_tj_remark", null);
                        selData.setString("is_only_pos", null);
                    }
                } else {
                    // A single chosen row that covers the material's only main position always
                    // gets the suggested values.
                    setSingleSelDataOfAllSelect(params, selData, mtrlMnMtrlRowMap, tQty);
                }
            } else {
                //没全选的就直接置空
                selData.setString("use_qty_edit", "n");
                selData.setNumeric("smt_use_qty", null);
                selData.setString("smt_tj_remark", null);
                selData.setString("is_only_pos", null);
            }
        }
        // tQty is returned together with the rows, which are the same DataTable objects from the
        // request, updated in place.
        result.setObject("tQty", tQty);
        result.setObject("ret_sel_datas", selDatasTable);
        return result;
    }

    /**
     * 设置选择的主物料行数据，给智能单耗数量和备注列赋值
     *
     * @param params            请求参数
     * @param selData           当前选择行
     * @param mtrlMnMtrlRowMap  主物料用量查询缓存map
     * @param tQty              智能单耗_t
     */
    private void setSingleSelDataOfAllSelect(DataRow params, DataRow selData, Map<String, DataRow> mtrlMnMtrlRowMap, BigDecimal tQty) {
        String curMtrlCode = selData.getString("mtrl_code");
        selData.setString("use_qty_edit", "y");
        //主物料用量
        DataRow mtrlMnMtrlRow = mtrlMnMtrlRowMap.get(curMtrlCode);
        // The bs_mn_mtrl lookup runs once per material per request, and later rows reuse the
        // cached row.
        if (mtrlMnMtrlRow == null) {
            DataRow mnMtrlParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mnMtrlParam, params, new String[]{"org_code", "mo_code"});
            mnMtrlParam.setString("mtrl_code", curMtrlCode);
            mnMtrlParam.setString("is_main", "y");
            DataTable mnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(mnMtrlParam);
            // A material with no main bill row stops the whole request with a BusinessException
            // that names the material and the work order.
            if (mnMtrlTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0507", new Object[]{curMtrlCode, params.getString("mo_code")}));
            }
            // Only the first returned row is used for the dosage.
            mtrlMnMtrlRow = mnMtrlTable.get(0);
            mtrlMnMtrlRowMap.put(curMtrlCode, mtrlMnMtrlRow);
        }
        BigDecimal dosage = mtrlMnMtrlRow.getNumeric("dosage");
        // The suggested quantity is tQty times dosage. Example: tQty 200 and dosage 2 give 400.
        BigDecimal smtUseQty = NumberUtils.multiply(tQty, dosage);
        selData.setNumeric("smt_use_qty", smtUseQty);
        // The remark is formatted from tQty, dosage, the computed quantity and the current server
        // time.
        String smtTjRemark = messageHelper.getAsFormat("smt.msg.0422", new Object[]{tQty, dosage, smtUseQty, formatHelper.formatDateTime(masterDaoHelper.getServerDateTime())});
        selData.setString("smt_tj_remark", smtTjRemark);
        // The row is flagged as the only position here, but batDelLoc works out is_only_pos again
        // itself through getIsOnlyPos.
        selData.setString("is_only_pos", "y");
    }
}
