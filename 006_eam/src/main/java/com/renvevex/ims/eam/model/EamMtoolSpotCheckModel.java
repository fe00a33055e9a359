/*
 * Maintains spot-check headers in eam_uk_hd, limited to rows with uk_cyc_type 1 and eam_model_src
 * 2. It also maintains their detail rows, tension readings and planeness readings, with attachment
 * rows nested under each detail row. The constructor wires the select SQL, defaults, verification
 * rules and sub-models. The overridden row hooks number and date new headers, and check the stored
 * uk_stat before an update or delete. On import they build detail rows from the model's project
 * items, and after a tension entry they recompute the tension detail's uk_dev_stat. The POST
 * endpoints read project items and their attachments, send spot-check state changes to
 * EamMtoolSpotCheckService by check_type, and set uk_dev_stat on chosen detail rows.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolSpotCheckService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "eam/eamMtoolSpotCheck",supportAtt = true)
public class EamMtoolSpotCheckModel extends MasterDataModel {

    /**
     * Used for code numbering (createCode) and for checking a standard value on import
     * (valueWithInStdRange).
     */
    @Autowired
    private BsService bsService;
    /**
     * Does the spot-check state changes called from modifyEamUk and loads the attachments of a
     * project item.
     */
    @Autowired
    private EamMtoolSpotCheckService eamMtoolSpotCheckService;

    /**
     * These values of check_type are what modifyEamUk switches on; any other value makes it return
     * an empty row without calling the service.
     */
    private static final int START_SPOT_CHECK = 1;//开始点检-已点检
    private static final int CONFIRM_STRART_SPOT_CHECK = 2;//确认开始点检-点检中
    private static final int COMPLETE_SPOT_CHECK = 3;//完成点检 - 已确认

    private static final int CHECK_BEFORE_COMPLETE = 5;//完成本次点检校验

    public EamMtoolSpotCheckModel() {
        setModelCode("eam_uk_hd");
        // Names are joined through the mtool's own org, pl, dev and wp codes, so a header whose
        // ref_code matches no bs_mtool row still lists, with those columns null. The where clause
        // matches the two values beforeUpdateRow forces on every insert, so new headers show up in
        // this select.
        setBaseSelectSql(
                "select eam_uk_hd.*,\n" +
                        "bs_mtool.mtool_code,bs_mtool.mtool_name,bs_mtool.pl_code,bs_mtool.dev_code,bs_wp.wp_code,ims_user.user_name,\n" +
                        "bs_mtool_md.mmd_name,bs_mtool_md.mmd_type,\n"+
                        "bs_pl.pl_name,\n"+
                        "bs_dev.dev_name,\n"+
                        "bs_wp.wp_name,\n"+
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from eam_uk_hd\n" +
                        "left join ims_org on eam_uk_hd.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n" +
                        "left join bs_mtool on eam_uk_hd.org_code=bs_mtool.org_code and eam_uk_hd.ref_code=bs_mtool.mtool_code\n" +
                        "left join bs_mtool_md on eam_uk_hd.org_code=bs_mtool_md.org_code and eam_uk_hd.eam_model_code=bs_mtool_md.mmd_code\n" +
                        "left join bs_pl on bs_mtool.org_code=bs_pl.org_code and bs_mtool.pl_code=bs_pl.pl_code\n" +
                        "left join bs_dev on bs_mtool.org_code=bs_dev.org_code and bs_mtool.dev_code=bs_dev.dev_code\n" +
                        "left join bs_wp on bs_mtool.org_code=bs_wp.org_code and bs_mtool.wp_code=bs_wp.wp_code\n" +
                        "left join ims_user on eam_uk_hd.uk_user = ims_user.user_code\n" +
                        "where eam_uk_hd.uk_cyc_type=1 and eam_uk_hd.eam_model_src=2\n"
        );

        // Applies to new header rows; uk_stat starts at 0, which both the update and the delete
        // checks in beforeUpdateRow accept.
        setDefaultValueProvider(values -> {
            values.setInt("uk_rs", 0);
            values.setInt("pir",  0);
            values.setInt("uk_stat", 0);
            values.setInt("plan_type", 2);//默认为“按需”
            values.setString("is_sick","n");
        });
        // Each relation rule checks a code against another table; the DataRowImpl passed in maps
        // that table's column to the column here, for example bs_mtool.mtool_code to ref_code, and
        // the long flag is passed as is.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        DataRowImpl tempMap = new DataRowImpl();
        tempMap.put("mtool_code","ref_code");
        addVerificationRule(
                new UpdateRelationVerificationRule("ref_code", "bs_mtool", CoreUtils.bitOr(4105L), tempMap)
        );

        DataRowImpl tempMap01 = new DataRowImpl();
        tempMap01.put("mmd_code","eam_model_code");
        addVerificationRule(
                new UpdateRelationVerificationRule("eam_model_code", "bs_mtool_md", CoreUtils.bitOr(9L),tempMap01)
        );

        DataRowImpl tempMap02 = new DataRowImpl();
        tempMap02.put("user_code","uk_user");
        addVerificationRule(
                new UpdateRelationVerificationRule("uk_user", "ims_user", CoreUtils.bitOr(9L),tempMap02)
        );

        // stop_ts and stop_pts are kept between zero and DbConstants.INT_MAX_VALUE.
        addVerificationRule(
                new UpdateNumberVerificationRule("stop_ts",2049L,BigDecimal.ZERO,DbConstants.INT_MAX_VALUE)
        );
        addVerificationRule(
                new UpdateNumberVerificationRule("stop_pts",2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE)
        );
        // beforeUpdateRow also writes uk_code from the EAM_UK_CODE numbering rule on every header
        // insert.
        setAutoCodeColumns("uk_code");
        // mmd_type is not a column of eam_uk_hd; it comes from the bs_mtool_md join in the base
        // select.
        setUpdateWhereColumns("uk_stat", "eam_model_code","mmd_type");

        // Detail rows of one header; the select adds the header's eam_model_code so that the
        // nested dt_atts select can bind :eam_model_code next to the detail's own uk_cyc_type and
        // pj_code.
        final SubDataModel dtModel = new SubDataModel("eam_uk_dt");
        dtModel.setBaseSelectSql(
                "select eam_uk_dt.*,eam_uk_hd.eam_model_code,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from eam_uk_dt\n" +
                        "left join ims_org on eam_uk_dt.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on eam_uk_dt.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on eam_uk_dt.updated_by=vi_updated_name.user_code\n" +
                        " left join eam_uk_hd on eam_uk_hd.org_code =eam_uk_dt.org_code and eam_uk_hd.uk_code = eam_uk_dt.uk_code where eam_uk_dt.org_code = :org_code and eam_uk_dt.uk_code = :uk_code"
        );
        // uk_cyc_type 1 matches the header filter; uk_dev_stat starts at 0 and
        // calUkDevStatByTension later sets the tension detail to 1 or 2.
        dtModel.setDefaultValueProvider(values -> {
            values.setInt("uk_cyc_type", 1);
            values.setInt("pj_type", 0);
            values.setInt("uk_dev_stat", 0);
        });

        dtModel.addVerificationRule(new UpdateNumberVerificationRule("uk_dpart",2049L,BigDecimal.ZERO,DbConstants.INT_MAX_VALUE));
        // seq numbers detail rows from 1 within a header; generateDetail4Mtool sets seq to i+1
        // itself, because it inserts through masterDaoHelper.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        dtModel.add(new ImsAttsDataModel());
        add(dtModel);

        // Tension readings of a header, keyed only by org_code and uk_code; calUkDevStatByTension
        // reads all of them.
        final SubDataModel subDataModel = new SubDataModel("eam_uk_dt_tension");
        subDataModel.setBaseSelectSql(
                "select eam_uk_dt_tension.*,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from eam_uk_dt_tension\n" +
                        "left join ims_org on eam_uk_dt_tension.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on eam_uk_dt_tension.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on eam_uk_dt_tension.updated_by=vi_updated_name.user_code\n" +
                        "where eam_uk_dt_tension.org_code = :org_code and eam_uk_dt_tension.uk_code = :uk_code"
        );
        add(subDataModel);

        // Planeness readings; each new row starts with points a to e set to "n", and
        // planeness_point is numbered from 1.
        final SubDataModel modal = new SubDataModel("eam_uk_dt_planeness");
        modal.setBaseSelectSql(
                "select eam_uk_dt_planeness.*,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from eam_uk_dt_planeness\n" +
                        "left join ims_org on eam_uk_dt_planeness.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on eam_uk_dt_planeness.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on eam_uk_dt_planeness.updated_by=vi_updated_name.user_code\n" +
                        "where eam_uk_dt_planeness.org_code = :org_code and eam_uk_dt_planeness.uk_code = :uk_code"
        );
        modal.setDefaultValueProvider(values -> {
            values.setString("point_a", "n");
            values.setString("point_b", "n");
            values.setString("point_c", "n");
            values.setString("point_d", "n");
            values.setString("point_e", "n");

        });
        modal.setAutoIncColumnCode("planeness_point");
        modal.setAutoIncBaseNum(1);
        add(modal);

        // Reads ims_atts rows whose att_ref_id is the global_id of the eam_mtool_mt_pj item
        // matching the detail row; beforeUpdateRow marks each dt_atts row event as applied.
        final SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql(
                "select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                        "from ims_atts\n" +
                        "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                        " join eam_mtool_mt_pj on eam_mtool_mt_pj.global_id=ims_atts.att_ref_id where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:eam_model_code " +
                        " and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_pj.pj_code=:pj_code ");
        // Attached to the detail model, not the header, so its :pj_code and :uk_cyc_type
        // parameters come from each detail row.
        dtModel.add(dtAttsModel);
    }

    @ResponseBody
    @RequestMapping(value = "/getMtoolMtPjData", method = RequestMethod.POST)
    public DataTable getMtoolMtPjData(@RequestBody Params params) {
        // org_code, mmd_code and uk_cyc_type must be present before the select binds them.
        checkHelper.checkDataRow(params,new String[]{"org_code","mmd_code","uk_cyc_type"},3L);
        // The condition on eam_mtool_mt_hd.is_valid sits in the where clause, so items with no
        // matching header row give null there and are left out just like items of an invalid
        // header.
        final String sql =
        "select eam_mtool_mt_pj.org_code, eam_mtool_mt_pj.mmd_code, eam_mtool_mt_pj.uk_cyc_type, eam_mtool_mt_pj.pj_code, \n" +
                "eam_mtool_mt_pj.pj_name, eam_mtool_mt_pj.mtool_pj_type, eam_mtool_mt_pj.uk_mtd, eam_mtool_mt_pj.uk_std, eam_mtool_mt_pj.sts \n" +
                "from eam_mtool_mt_pj \n" +
                "left join eam_mtool_mt_hd on eam_mtool_mt_hd.org_code = eam_mtool_mt_pj.org_code \n" +
                "and eam_mtool_mt_hd.mmd_code = eam_mtool_mt_pj.mmd_code \n" +
                "and eam_mtool_mt_hd.uk_cyc_type = eam_mtool_mt_pj.uk_cyc_type \n" +
                "where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:mmd_code \n" +
                "and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_hd.is_valid='y'" ;
        final DataTable dataTable = masterDaoHelper.select(sql,params);
        // Every returned item gets a dt_atts key, with an empty DataTable when the service finds
        // no attachments, so callers can read it without a null check.
        if (dataTable.isNotEmpty()) {
            for (DataRow pjRow : dataTable.getRows()){
                DataTable dtAtts = eamMtoolSpotCheckService.getEamMtoolMjAtts(pjRow);
                if (dtAtts.isNotEmpty()) {
                    pjRow.setObject("dt_atts", dtAtts);
                } else {
                    pjRow.setObject("dt_atts",new DataTable());
                }
            }
        }
        return dataTable;
    }

    @ResponseBody
    @RequestMapping(value = "/getMtoolMtPjAttsInfo", method = RequestMethod.POST)
    public DataRow getMtoolMtPjAttsInfo(@RequestBody Params params) {
        // No parameter check here; params go to the service unchanged and its table is wrapped
        // under "data".
        DataRow rs = DataRowImpl.create();
        DataTable dataTable = eamMtoolSpotCheckService.getEamMtoolMjAtts(params);
        rs.setObject("data",dataTable);
        return rs;
    }

    @ResponseBody
    @RequestMapping(value = "/modifyEamUk", method = RequestMethod.POST)
    public DataRow modifyEamUk(@RequestBody Params params){
        // check_type is checked first, then the "modify" right for the org_code, and only then is
        // the service called.
        checkHelper.checkParams(params,"check_type",3L);
        DataRow result = DataRowImpl.create();
        authorityHelper.checkUrl("modify",params.getString("org_code"));
        int checkType = params.getInt("check_type");
        if (checkType == START_SPOT_CHECK){
            eamMtoolSpotCheckService.startSpotCheck(params);
        } else if (checkType == CONFIRM_STRART_SPOT_CHECK) {
            eamMtoolSpotCheckService.confirmStartSpotCheck(params);

        } else if (checkType == COMPLETE_SPOT_CHECK){
            // Only the complete and before-complete branches return the service's row; the start
            // and confirm branches return the empty row made above.
            result = eamMtoolSpotCheckService.completeSpotCheck(params);
        } else if(checkType == CHECK_BEFORE_COMPLETE){
            result = eamMtoolSpotCheckService.beforeCompleteSpotCheck(params);
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/updateUkDevStat", method = RequestMethod.POST)
    public void updateUkDevStat(@RequestBody Params params){
        checkHelper.checkParams(params,"org_code",3L);
        checkHelper.checkParams(params,"uk_code",3L);
        authorityHelper.checkUrl("modify",params.getString("org_code"));
        // uk_dev_stat is required and read as an Integer; the same value is written to every
        // selected detail row.
        Integer devStat = checkHelper.checkParamsAndGetValue(params, "uk_dev_stat", 3L, Integer.class);
        final DataTable dsUkDt = params.getObject("ds_uk_dt",DataTable.class);
        // Only rows whose uk_mtd is 1 are updated; for example, incoming rows with uk_mtd 1, 2 and
        // 1 give two updates.
        final List<DataRowImpl> dsUkDtList =dsUkDt.stream().filter(it->it.getInt("uk_mtd")==1)
                .collect(Collectors.toList());
        for (DataRow dataRow: dsUkDtList) {
            // The header keys are written into the caller's row objects so checkData can load the
            // stored detail row by org_code, uk_code and seq.
            dataRow.setString("org_code",params.getString("org_code"));
            dataRow.setString("uk_code",params.getString("uk_code"));
            DataRow eamUkDt = checkHelper.checkData("eam_uk_dt", dataRow, 3L);
            final DataRow updateP = DataRowImpl.create();
            // The update passes the stored key and the stored uk_dev_stat as old_ values, next to
            // the new uk_dev_stat.
            updateP.setObject("old_org_code",eamUkDt.getObject("org_code"));
            updateP.setObject("old_uk_code",eamUkDt.getObject("uk_code"));
            updateP.setObject("old_seq",eamUkDt.getObject("seq"));
            updateP.setObject("old_uk_dev_stat",eamUkDt.getObject("uk_dev_stat"));
            updateP.setObject("uk_dev_stat",devStat);
            masterDaoHelper.updateTable("eam_uk_dt",updateP);
        }
    }



    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Runs for the header and for every sub-model; isParent limits the header rules to this
        // model's own rows.
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final boolean isDelete = "delete".equals(event.getUpdateType());

        final boolean isParent = event.getModel() == this;
        final DataRow row = event.getCurrentRow();
        if (isParent) {
            if (isInsert) {
                // Dates are filled and checked first; eam_model_src and uk_cyc_type are then
                // forced so the new row falls inside the base select filter.
                setDefaultValueAndValidate4UkPbDateAndUkPeDate(row);
                row.setInt("eam_model_src",2);
                row.setInt("uk_cyc_type",1);
                //设置点检单编号
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code","EAM_UK_CODE");
                params.setString("org_code",row.getString("org_code"));
                // The code comes from the EAM_UK_CODE numbering rule for the row's org_code.
                row.setString("uk_code", bsService.createCode(params));
                // Imported rows carry mtool_code rather than ref_code, and eam_model_code is taken
                // from that mtool; afterUpdateRow uses the same flag to build details.
                if(row.exists("_import_type_")){
                    row.setString("ref_code",row.getString("mtool_code"));
                    setEamModelCode4RefCode(row);
                }
            }

            // Rows carrying enterrvalue skip the status check; calUkDevStatByTension handles those
            // rows after the write.
            if (isUpdate&&(!row.exists("enterrvalue"))) {
                // The stored header is loaded by the old_ key, so a change of org_code or uk_code
                // is checked against the row as it was.
                final DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("uk_code", row.getObject("old_uk_code"));
                final DataRow ukHdDb = checkHelper.checkData("eam_uk_hd", params, 1L);
                // Updates check the stored uk_stat against 0, 1 and 2, while deletes below check
                // it against only 0 and 1.
                checkHelper.checkStat(ukHdDb, "uk_code", "uk_stat", 0, 1, 2);
            }

            if (isDelete) {
                final DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("uk_code", row.getObject("old_uk_code"));
                final DataRow ukHdDb = checkHelper.checkData("eam_uk_hd", params, 1L);
                checkHelper.checkStat(ukHdDb, "uk_code", "uk_stat", 0, 1);
            }
        }

        // Checked for every model, so attachment rows posted under dt_atts are flagged as applied.
        if ("dt_atts".equals(event.getModel().getModelCode())){
            event.setApplied(true);
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final boolean isDelete = "delete".equals(event.getUpdateType());
        final boolean isParent = event.getModel() == this;
        final DataRow row = event.getCurrentRow();
        // Runs after the header row is written, so generated detail rows can use its uk_code, and
        // the pj_type check sees the rows just inserted.
        if (isParent) {
            if (isInsert) {
                if(row.exists("_import_type_")){
                    generateDetail4Mtool(row);
                }
                checkPjTypeRepeat(row);
            }
            if (isUpdate) {
                // The tension status is recomputed before the pj_type check, and the check runs on
                // every header update.
                calUkDevStatByTension(row);
                checkPjTypeRepeat(row);
            }
        }
    }

    /**
     * Keeps to at most one detail row, across pj_type 1 and pj_type 2 together, per header; a
     * second row makes it throw, naming the pj_type of the first row returned.
     */
    private void checkPjTypeRepeat(DataRow row) {
        DataRow params = DataRowImpl.create();
        params.setString("org_code",DataRowUtils.getStringOrOld(row,"org_code"));
        params.setString("uk_code",DataRowUtils.getStringOrOld(row,"uk_code"));
        params.setInt("tension",1);
        params.setInt("planeness",2);
        String sql = "select pj_type from eam_uk_dt where org_code = :org_code and uk_code = :uk_code and (pj_type = :tension or pj_type = :planeness)";
        final DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.size()>1){
            throw new BusinessException(checkHelper.getColumnExistsMsg(dataTable.get(0),"pj_type"));
        }
    }




    /**
     * 根据张力值计算点检设备状态
     * @param row
     */
    private void calUkDevStatByTension(DataRow row) {
        // Runs only when the row carries both enterrvalue and havetension, and reads the keys and
        // model from the old_ columns.
        if (row.exists("enterrvalue")&&row.exists("havetension")){
            String orgCode = row.getString("old_org_code");
            final String mmdCode = row.getString("old_eam_model_code");
            final String ukCode = row.getString("old_uk_code");
            final String mmdType = row.getString("old_mmd_type");
            BigDecimal aLow = BigDecimal.ZERO;
            BigDecimal aHeight = BigDecimal.ZERO;
            BigDecimal aCent = BigDecimal.ZERO;
            String result = "n";
            //01 获取点检张力值
            String sql = "select global_id,org_code,uk_code,tension_type,tension_value,remark from eam_uk_dt_tension where org_code = :old_org_code and uk_code = :old_uk_code";
            // Reads every tension row of the header; if there are none the loop does not run,
            // result stays "n" and the detail status becomes 1.
            final DataTable tensionTable = masterDaoHelper.select(sql, row);
            //02 获取标准参数
            String mdStencilSql ="select global_id,org_code,mmd_code,std_min_tension,std_max_tension,std_angle_max,std_all_diff,remark from bs_mtool_md_stencil where org_code = :old_org_code and mmd_code = :old_eam_model_code";
            // The model's stencil gives the allowed tension range and the two spread limits; if no
            // stencil exists the call fails with eam.msg.0202, naming the model code and the
            // mmd_type display name.
            final DataRow mdStencilRow = masterDaoHelper.selectOne(mdStencilSql, row);
            BusinessAssertion.isNotNull(mdStencilRow,messageHelper.getAsFormat("eam.msg.0202",mmdCode,columnMapHelper.getColumnValueName("mmd_type",mmdType)));
            BigDecimal stdMinTension = mdStencilRow.getNumeric("std_min_tension");
            BigDecimal stdMaxTension = mdStencilRow.getNumeric("std_max_tension");

            for (int i = 0; i < tensionTable.size(); i++) {
                final DataRow tensionRow = tensionTable.get(i);
                final int tensionType = tensionRow.getInt("tension_type");
                final BigDecimal tensionValue = tensionRow.getNumeric("tension_value");
                // Range.between includes both ends, so a value equal to std_min_tension or
                // std_max_tension passes; the first value outside the range ends the loop with
                // result still "n".
                Range<BigDecimal> range = Range.between(stdMinTension, stdMaxTension);
                if (!range.contains(tensionValue)) {
                    break;
                }
                // The type 5 reading is the centre value; aLow treats zero as not yet set, so the
                // first other reading becomes aLow.
                if (tensionType == 5) {
                    aCent = tensionValue;
                } else {
                    aLow = aLow.compareTo(BigDecimal.ZERO) == 0 ? tensionValue : aLow.min(tensionValue);
                    aHeight = aHeight.max(tensionValue);
                }
                //规则符合则状态为2，否则为1
                if (i == tensionTable.size() - 1) {
                    // On the last row all three limits must hold. Example: range 10 to 20,
                    // std_angle_max 2, std_all_diff 3, readings 14, 15, 15, 16 and centre 15 give
                    // 16-14=2, |14-15|=1 and |16-15|=1, so result is "y".
                    boolean rs01 = NumberUtils.subtract(aHeight, aLow).compareTo(mdStencilRow.getNumeric("std_angle_max")) <= 0;
                    boolean rs02 = NumberUtils.subtract(aLow, aCent).abs().compareTo(mdStencilRow.getNumeric("std_all_diff")) <= 0;
                    boolean rs03 = NumberUtils.subtract(aHeight, aCent).abs().compareTo(mdStencilRow.getNumeric("std_all_diff")) <= 0;
                    if (rs01 && rs02 && rs03) {
                        result = "y";
                    }
                }
            }

            // "y" maps to uk_dev_stat 2 and anything else to 1, written to the header's pj_type 1
            // detail row if one exists.
            int newUkDevStat = "y".equals(result)?2:1;
            String dtSql = "select seq, uk_dev_stat from eam_uk_dt where org_code = :old_org_code and uk_code = :old_uk_code and pj_type = 1";
            final DataRow dtRow = masterDaoHelper.selectOne(dtSql,row);
            if (dtRow!=null){
                final DataRow params = DataRowImpl.create();
                params.setObject("old_org_code",orgCode);
                params.setObject("old_uk_code",ukCode);
                params.setObject("old_seq",dtRow.getObject("seq"));
                params.setObject("old_uk_dev_stat",dtRow.getObject("uk_dev_stat"));
                params.setObject("uk_dev_stat",newUkDevStat);
                masterDaoHelper.updateTable("eam_uk_dt",params);
            }
        }
    }

    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // checkVirtualImportRow runs first; every row is then marked applied, including rows of
        // models other than eam_uk_dt.
        checkVirtualImportRow(event);
        final DataRow currentRow = event.getCurrentRow();
        final DataRow parentRow = event.getParentRow();
        final boolean isDt = event.getModel() == getModel("eam_uk_dt");
        if (isDt){
            // The project item is found by the header's eam_model_code with the row's pj_code and
            // uk_cyc_type, and its pj_name, uk_mtd and mtool_pj_type replace the imported values.
            DataRow pjParams = DataRowImpl.create();
            pjParams.setString("model_code","eam_mtool_mt_pj");
            pjParams.setString("org_code",parentRow.getString("org_code"));
            pjParams.setString("pj_code",currentRow.getString("pj_code"));
            pjParams.setString("mmd_code",parentRow.getString("eam_model_code"));
            pjParams.setInt("uk_cyc_type",currentRow.getInt("uk_cyc_type"));
            pjParams.setLong("check_type",1L);
            final DataRow pjRow = checkHelper.checkData(pjParams);
            currentRow.setString("pj_name",pjRow.getString("pj_name"));
            currentRow.setInt("uk_mtd",pjRow.getInt("uk_mtd"));
            currentRow.setInt("pj_type",pjRow.getInt("mtool_pj_type"));
            // An imported uk_std is kept and the item's standard is used only when the column is
            // missing or null.
            if (currentRow.notExistsOrIsNull("uk_std")){
                currentRow.setString("uk_std",pjRow.getString("uk_std"));
            }
            // For uk_mtd 2 the chosen uk_std goes to valueWithInStdRange with acompvalue 0.
            if (pjRow.getInt("uk_mtd")==2){
                final DataRowImpl params = new DataRowImpl();
                params.setString("astdvalue",currentRow.getString("uk_std"));
                params.setInt("acompvalue", 0);
                bsService.valueWithInStdRange(params);
            }
        }
        event.setApplied(true);
    }

    protected void afterUpdate(DataTable dataTable, DataRow result) {
        // Only updated rows with both tension flags copy a status into the result; if several do,
        // the last row's uk_dev_stat is kept.
        final List<DataRowImpl> rows = dataTable.getRows();
        for (int i = 0; i < rows.size(); i++) {
            final DataRow dataRow = rows.get(i);
            if ("update".equals(dataRow.getString("_update_type_"))&&dataRow.exists("enterrvalue")&&dataRow.exists("havetension")) {
                String sql = "select uk_dev_stat from eam_uk_dt where org_code = :old_org_code and uk_code = :old_uk_code and pj_type = 1";
                final DataRow row = masterDaoHelper.selectOne(sql,dataRow);
                if (row!=null){
                    result.setInt("uk_dev_stat",row.getInt("uk_dev_stat"));
                }
            }
        }

    }

    /**
     * 根据设备编号 求型号编码
     *
     * @param row
     */
    private void setEamModelCode4RefCode(DataRow row) {
        // The mtool is loaded by org_code and ref_code and its mtool_stat is checked against 0 and
        // 1; its mmd_code then picks the project items in generateDetail4Mtool.
        final String refCode = row.getString("ref_code");
        final String orgCode = row.getString("org_code");
        DataRow mtoolParams = DataRowImpl.create();
        mtoolParams.setString("model_code", "bs_mtool");
        mtoolParams.setString("org_code", orgCode);
        mtoolParams.setString("mtool_code", refCode);
        mtoolParams.setLong("check_type", 9L);
        final DataRow mtoolRow = checkHelper.checkData(mtoolParams);
        checkHelper.checkStat(mtoolRow,"mtool_code","mtool_stat",0,1);
        row.setString("eam_model_code", mtoolRow.getString("mmd_code"));
    }

    /**
     * 导入点检
     * @param row
     */
    private void generateDetail4Mtool(DataRow row) {
        // Uses the header's eam_model_code and uk_cyc_type, which beforeUpdateRow forced to 1, and
        // only items whose eam_mtool_mt_hd is valid.
        String sql = "select eam_mtool_mt_pj.* \n" +
                "from eam_mtool_mt_pj \n" +
                "left join eam_mtool_mt_hd on eam_mtool_mt_hd.org_code = eam_mtool_mt_pj.org_code \n" +
                "and eam_mtool_mt_hd.mmd_code = eam_mtool_mt_pj.mmd_code \n" +
                "and eam_mtool_mt_hd.uk_cyc_type = eam_mtool_mt_pj.uk_cyc_type \n" +
                "where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:eam_model_code \n" +
                "and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_hd.is_valid='y'" ;
        final DataTable dataTable = masterDaoHelper.select(sql,row);
        // Example: items with mtool_pj_type 1, 2 and 3 give three detail rows with seq 1 to 3,
        // five tension rows and one planeness row with seq 2.
        for (int i = 0; i<dataTable.size(); i++) {
            final DataRowImpl pjRow = dataTable.getRows().get(i);
            final DataRow dtRow = DataRowImpl.create();
            dtRow.setInt("seq",i+1);
            dtRow.setString("org_code",row.getString("org_code"));
            dtRow.setString("uk_code",row.getString("uk_code"));
            dtRow.setInt("uk_cyc_type",1);
            dtRow.setString("pj_code",pjRow.getString("pj_code"));
            dtRow.setString("pj_name",pjRow.getString("pj_name"));
            dtRow.setInt("pj_type",pjRow.getInt("mtool_pj_type"));
            dtRow.setInt("uk_mtd",pjRow.getInt("uk_mtd"));
            dtRow.setString("uk_std",pjRow.getString("uk_std"));
            dtRow.setInt("uk_dev_stat",0);
            dtRow.setObject("uk_dpart",0);
            // Every column is set here, including uk_dev_stat 0 and uk_dpart 0, rather than taken
            // from the sub-model defaults.
            masterDaoHelper.insertTable("eam_uk_dt",dtRow);
            if (pjRow.getInt("mtool_pj_type")==1){
                // Tension types 1 to 5 are created at value 0; type 5 is the one
                // calUkDevStatByTension reads as the centre.
                for (int j = 0; j<5; j++){
                    DataRow tensionRow = DataRowImpl.create();
                    tensionRow.setString("org_code", row.getString("org_code"));
                    tensionRow.setString("uk_code", row.getString("uk_code"));
                    tensionRow.setInt("tension_type",j+1);
                    tensionRow.setInt("tension_value",0);
                    masterDaoHelper.insertTable("eam_uk_dt_tension",tensionRow);
                }
            }
            if (pjRow.getInt("mtool_pj_type")==2){
                final DataRow planenessRow = DataRowImpl.create();
                planenessRow.setString("org_code",row.getString("org_code"));
                planenessRow.setString("uk_code",row.getString("uk_code"));
                // seq follows the detail row's seq, and planeness_point is set to 1.
                planenessRow.setInt("seq",i+1);
                planenessRow.setInt("planeness_point",1);
                planenessRow.setString("point_a","n");
                planenessRow.setString("point_b","n");
                planenessRow.setString("point_c","n");
                planenessRow.setString("point_d","n");
                planenessRow.setString("point_e","n");
                masterDaoHelper.insertTable("eam_uk_dt_planeness",planenessRow);
            }
        }

    }

    private void setDefaultValueAndValidate4UkPbDateAndUkPeDate(DataRow row) {
        // Uses server time, so client clocks do not change the defaults or the checks.
        final Date now = masterDaoHelper.getServerDateTime();
        final Date endOfDate = CoreUtils.endOfDate(now);
        if (row.notExistsOrIsNull("uk_pbdate")) {
            // Default start is now plus 180000 ms; at 23:58:30 that would be 00:01:30 the next
            // day, so it is capped to the end of today.
            Date ukPbDate = new Date(now.getTime() + 3 * 60 * 1000);
            if (ukPbDate.compareTo(endOfDate) > 0) {
                ukPbDate = endOfDate;
            }
            row.setDate("uk_pbdate", ukPbDate);
        }
        if (row.notExistsOrIsNull("uk_pedate")) {
            row.setDate("uk_pedate", endOfDate);
        }

        // uk_pbdate is checked against now and the end of today, and uk_pedate against the start
        // date already set, so an explicit end date is also checked.
        checkHelper.checkDateDataRow(row, "uk_pbdate", 2049L, now, endOfDate);
        checkHelper.checkDateDataRow(row, "uk_pedate", 4097L, row.getDate("uk_pbdate"));
    }
}
