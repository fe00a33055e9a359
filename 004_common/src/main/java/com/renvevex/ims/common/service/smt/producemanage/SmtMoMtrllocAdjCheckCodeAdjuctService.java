/*
 * Records a check-code adjustment for one production order and rewrites the loading verb on the
 * affected material-location rows. checkCodeAdjuct validates params, then calls
 * insertMesMoMtrllocAdj to write the adjustment record. It then copies every bs_mo_mtrlloc row of
 * the order into bs_mo_mtrlloc_bak, and only after that updates verb_code, so the backup holds the
 * values from before the change. The caller supplies bsMoDb, the already loaded order row, which
 * provides pl_code and prod_code.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtMoMtrllocAdjCheckCodeAdjuctService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Supplies queryMoMtrlloc, which is used both for the order-wide backup and for finding the
     * rows to adjust.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;

    /**
     * 待检调整 (调整物料位置和动作)
     */
    public DataRow checkCodeAdjuct(DataRow params, DataRow bsMoDb) {
        ///////////////// 入参检查 ////////////////////////////
        checkHelper.checkDataRow(
                params,
                new String[]{
                        "org_code", "mo_code",
                        "adj_type", "adj_code",
                        "dev_code_new", "sub_code_new", "pos_code_new", "main_code"
                },
                3L
        );
        // The two verb codes are validated in their own call, with a different check level from
        // the keys above.
        checkHelper.checkDataRow(
                params, new String[]{"verb_code_old", "verb_code_new"}, 1L
        );

        ///////////////// 数据处理 /////////////////////////////

        String adjCode = params.getString("adj_code");

        // 生产物料位置待检-修改记录
        this.insertMesMoMtrllocAdj(params, bsMoDb);

        // bs_mo_mtrlloc 备份
        DataRow mtrllocParam = DataRowImpl.create();
        // The backup filter has only org_code and mo_code, so it copies every location row of the
        // order, not just the adjusted one.
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params,
                new String[]{"org_code", "mo_code"});
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                // adj_code tags each backup copy so the snapshot can be matched to the
                // mes_mo_mtrllocadj record written just before.
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }

        // 修改 计划生产投料表
        mtrllocParam.clear();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params,
                new String[]{"org_code", "mo_code"});
        // pl_code comes from the order row, not from params.
        mtrllocParam.setString("pl_code", bsMoDb.getString("pl_code"));
        mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
        mtrllocParam.setString("main_code", params.getString("main_code"));
        DataTable polaMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        for (DataRow mtrlloc : polaMtrllocTable.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // 修改上料动作
            updateRow.setObject("verb_code", params.getObject("verb_code_new"));

            // The queried verb_code and mtrlloc_id become the update conditions. A row that
            // changed after the query is therefore left untouched.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlloc,
                    new String[]{"verb_code", "mtrlloc_id"});
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
        }


        //////////////////返回结果////////////////////////////////
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * 记录 物料位置调整-记录
     */
    private void insertMesMoMtrllocAdj(final DataRow params,
                                       final DataRow bsMoDb) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");

        DataRow insertAdjRow = DataRowImpl.create();
        insertAdjRow.setObject("org_code", orgCode);
        insertAdjRow.setObject("adj_code", adjCode);
        insertAdjRow.setObject("mo_code", moCode);
        insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
        insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
        insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
        insertAdjRow.setObject("dev_code_new", params.getObject("dev_code_new"));
        insertAdjRow.setObject("sub_code_new", params.getObject("sub_code_new"));
        insertAdjRow.setObject("pos_code_new", params.getObject("pos_code_new"));
        // main_code from params is stored in the record's mtrl_code column.
        insertAdjRow.setObject("mtrl_code", params.getObject("main_code"));
        insertAdjRow.setObject("verb_code_old", params.getObject("verb_code_old"));
        insertAdjRow.setObject("verb_code_new", params.getObject("verb_code_new"));

        if (params.existsAndNotEmpty("adj_cause")) {
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }

        // The current user is recorded unless params name an audit_user. Only when no audit_user
        // is given must the caller pass the "confirm" permission check for the org, which runs
        // before the insert.
        String auditUser = requestHelper.getUser().getUserCode();
        if (params.existsAndNotEmpty("audit_user")) { // 过程
            auditUser = params.getString("audit_user");
        } else { // 马上审核
            authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);

        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }
}
