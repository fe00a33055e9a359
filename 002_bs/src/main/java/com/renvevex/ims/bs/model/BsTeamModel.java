/*
 * Defines the bs_team master data model and its four child grids (bs_team_emp, bs_team_post,
 * bs_team_pt, bs_team_dev). The constructor gives each grid a select query filtered by the
 * parent's org_code and team_code, plus relation and delete-reference rules. Validation runs at
 * three points. beforeVirtualImportRow checks each inserted import row against bs_emp, bs_pt,
 * bs_dev or bs_post. afterImport post-processes a virtual import by merging grid and sheet rows,
 * marking duplicates and extra leaders, then rebuilding the result. afterUpdateRow re-runs
 * checkTeamDev for every device of an updated team. Failures surface as a BusinessException or as
 * an _error_message_ value on the row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DataModel("bs/bsTeam")
public class BsTeamModel extends MasterDataModel {
    /**
     * The whole model is built here: the master query, defaults and rules, then each SubDataModel
     * is configured and attached with add(). getModel("bs_team_emp") and the other child codes
     * later resolve to these same instances.
     */
    public BsTeamModel() {
        this.setModelCode("bs_team");
        // The left joins keep a team row even when its org, dept or user-name views have no match.
        // In that case org_name, dept_name, created_name or updated_name come back null. ims_dept
        // is joined on both org_code and dept_code because dept codes are scoped by org.
        this.setBaseSelectSql("select bs_team.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "ims_dept.dept_name \n" +
                "from bs_team\n" +
                "left join ims_org on bs_team.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_team.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_team.updated_by=vi_updated_name.user_code\n" +
                "left join ims_dept on ims_dept.org_code =bs_team.org_code and ims_dept.dept_code =bs_team.dept_code ");
        // New team rows start with is_valid set to "y".
        this.setDefaultValueProvider(values -> {
            values.setObject("is_valid", "y");
        });
        // Checks that org_code and dept_code refer to rows in ims_org and ims_dept, using the flag
        // value built by CoreUtils.bitOr.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
        // Registers five DeleteReferenceVerificationRule instances, one per table named in the
        // constructor.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_fixtp_mas"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_mas"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_tpwp_mas"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("mas_mo_job_dt"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("mes_mo_lbwp_sub"));

        //bs_team_emp
        SubDataModel bsTeamEmpModel = new SubDataModel("bs_team_emp");
        // team_emp_name is an alias for bs_emp.em_name, so the grid can show the employee name
        // under a team-specific column. The :org_code and :team_code parameters limit the grid to
        // the current team's rows.
        bsTeamEmpModel.setBaseSelectSql("select bs_team_emp.*,bs_emp.em_name team_emp_name,vi_created_name.created_name,vi_updated_name.updated_name" +
                " from bs_team_emp\n" +
                "left join bs_team on bs_team.org_code =bs_team_emp.org_code and bs_team.team_code=bs_team_emp.team_code\n" +
                "left join bs_emp on bs_team_emp.org_code=bs_emp.org_code and bs_team_emp.team_emp_code=bs_emp.em_code \n" +
                "left join vi_created_name on bs_team_emp.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_team_emp.updated_by=vi_updated_name.user_code\n" +
                "where bs_team_emp.org_code= :org_code and bs_team_emp.team_code= :team_code ");
        // A child row's org_code is checked against ims_org in the same way as the master row's.
        bsTeamEmpModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // bs_emp keys employees by em_code, while this grid stores the code in team_emp_code. The
        // map pairs em_code with team_emp_code so the relation rule can connect the two, and
        // em_name is listed as the column taken from bs_emp.
        DataRow emCodeColumnMap = new DataRowImpl();
        emCodeColumnMap.setString("em_code", "team_emp_code");
        bsTeamEmpModel.addVerificationRule(new UpdateRelationVerificationRule("team_emp_code", "bs_emp", CoreUtils.bitOr(9L), new String[]{ "em_name"}, emCodeColumnMap));
        // The child model is attached before its default values are set. The default provider is
        // set on the same instance, so later lookups still see it.
        this.add(bsTeamEmpModel);
        // New employee rows default to team_position 3 and process_num 1. afterImport counts only
        // position 1 when it looks for more than one leader, so a defaulted row never counts as a
        // leader.
        bsTeamEmpModel.setDefaultValueProvider(values -> {
            values.setObject("team_position", 3);
            values.setObject("process_num", 1);
        });

        //bs_team_post
        SubDataModel bsTeamPostModel = new SubDataModel("bs_team_post");
        // The six bs_post columns selected here are the same six listed in the ps_code relation
        // rule below.
        bsTeamPostModel.setBaseSelectSql("select bs_team_post.*,\n" +
                "bs_post.std_pnum,bs_post.cur_pnum,bs_post.is_spe,bs_post.parent_ps_code,bs_post.low_gop_code,\n" +
                "bs_post.ps_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from bs_team_post\n" +
                "left join bs_team on bs_team_post.org_code = bs_team.org_code and bs_team_post.team_code = bs_team.team_code\n" +
                "left join bs_post on bs_team_post.org_code = bs_post.org_code and bs_team_post.ps_code = bs_post.ps_code\n" +
                "left join vi_created_name on bs_team_post.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_team_post.updated_by = vi_updated_name.user_code\n" +
                "where bs_team_post.org_code = :org_code and bs_team_post.team_code= :team_code ");
        bsTeamPostModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // ps_code is checked against bs_post with its own flag value (4105). The listed bs_post
        // columns are named in the rule alongside it.
        bsTeamPostModel.addVerificationRule(new UpdateRelationVerificationRule("ps_code", "bs_post", CoreUtils.bitOr(4105L),
                new String[]{"ps_name", "std_pnum", "cur_pnum", "is_spe", "parent_ps_code", "low_gop_code"}));
        this.add(bsTeamPostModel);

        //bs_team_pt
        SubDataModel bsTeamPtModel = new SubDataModel("bs_team_pt");
        // pt_name comes from bs_pt, joined on org_code and pt_code.
        bsTeamPtModel.setBaseSelectSql("select bs_team_pt.*,bs_pt.pt_name,vi_created_name.created_name,vi_updated_name.updated_name " +
                " from bs_team_pt\n" +
                "left join bs_team on bs_team_pt.org_code =bs_team.org_code and bs_team_pt.team_code=bs_team.team_code\n" +
                "left join bs_pt on bs_pt.org_code =bs_team_pt.org_code and bs_pt.pt_code =bs_team_pt.pt_code\n" +
                "left join vi_created_name on bs_team_pt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_team_pt.updated_by=vi_updated_name.user_code\n" +
                "where bs_team_pt.org_code =:org_code and bs_team_pt.team_code= :team_code ");
        bsTeamPtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        bsTeamPtModel.addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt", CoreUtils.bitOr(9L), new String[]{"pt_name"}));
        this.add(bsTeamPtModel);

        //bs_team_dev
        SubDataModel bsTeamDevModel = new SubDataModel("bs_team_dev");
        // dmd_name and pt_name are reached through bs_dev, not through bs_team_dev. A device with
        // no dmd_code or pt_code still appears in the grid, with those names null.
        bsTeamDevModel.setBaseSelectSql("select bs_team_dev.*,bs_dev.dev_name,bs_dev.dmd_code ,bs_dev_md.dmd_name,bs_dev.pt_code ,bs_pt.pt_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from bs_team_dev\n" +
                "left join bs_team on bs_team.org_code =bs_team_dev.org_code and bs_team.team_code =bs_team_dev.team_code\n" +
                "left join bs_dev on bs_dev.org_code =bs_team_dev.org_code and bs_dev.dev_code =bs_team_dev.dev_code\n" +
                "left join bs_dev_md on bs_dev.org_code =bs_dev_md.org_code and bs_dev.dmd_code  =bs_dev_md.dmd_code\n" +
                "left join bs_pt on bs_dev.org_code =bs_pt.org_code and bs_pt.pt_code =bs_dev.pt_code \n" +
                "left join vi_created_name on bs_team_dev.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_team_dev.updated_by=vi_updated_name.user_code\n" +
                "where bs_team_dev.org_code =:org_code and bs_team_dev.team_code= :team_code ");
        bsTeamDevModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // The dev_code rule lists dmd_code and pt_code among its bs_dev columns. The next two
        // rules then check those codes against bs_dev_md and bs_pt and name dmd_name and pt_name.
        bsTeamDevModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev", CoreUtils.bitOr(9L), new String[]{"dev_name", "dmd_code", "pt_code"}));
        bsTeamDevModel.addVerificationRule(new UpdateRelationVerificationRule("dmd_code", "bs_dev_md", CoreUtils.bitOr(9L), new String[]{"dmd_name"}));
        bsTeamDevModel.addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt", CoreUtils.bitOr(9L), new String[]{"pt_name"}));
        this.add(bsTeamDevModel);

    }

    /**
     * Validates one bs_team_dev row against its device and its team. bs_dev must contain org_code
     * plus dev_code, or checkData fails. Only when that device has a non-empty pt_code are two
     * more checks run: the pt_code must appear in this team's bs_team_pt rows, and no other team
     * may list the same device. A device with no pt_code passes without either check.
     */
    private void checkTeamDev(DataRow teamDevRow){
        DataRow param = DataRowImpl.create();
        param.setString("org_code", teamDevRow.getString("org_code"));
        param.setString("dev_code", teamDevRow.getString("dev_code"));
        // bsDevRow is the device record found by checkData. Its pt_code drives the rest of the
        // method.
        DataRow bsDevRow = checkHelper.checkData("bs_dev", param, 1L);
        if(bsDevRow.existsAndNotEmpty("pt_code")){
            String ptCode = checkHelper.checkDataRowAndGetValue(bsDevRow, "pt_code", 3L, String.class);
            //验证机器工种是否在班组工种中
            String sql="select 1 \n" +
                    "from bs_team_pt \n" +
                    "where bs_team_pt.org_code =:org_code \n" +
                    "and bs_team_pt.pt_code =:pt_code and bs_team_pt.team_code =:team_code";
            DataRow teamPtParams = DataRowImpl.create();
            teamPtParams.setString("org_code", teamDevRow.getString("org_code"));
            teamPtParams.setString("pt_code", ptCode);
            teamPtParams.setString("team_code", teamDevRow.getString("team_code"));
            // A missing team/pt pairing raises bs.msg.2707, formatted with the dev code and the pt
            // code. Example: device D1 has pt_code P2 but team T1 only has P1 in bs_team_pt, so
            // the exception names D1 and P2.
            boolean hasData = masterDaoHelper.hasData(sql, teamPtParams);
            if(!hasData){
                String msg= messageHelper.getAsFormat("bs.msg.2707", new Object[]{teamDevRow.getString("dev_code"),ptCode});
                throw new BusinessException(msg);
            }
            //验证机器不能被多个班组使用
            String sqlDev="select bs_team_dev.* \n" +
                    "from bs_team_dev \n" +
                    "where bs_team_dev.org_code =:org_code \n" +
                    "and bs_team_dev.dev_code =:dev_code \n" +
                    "and bs_team_dev.team_code != :team_code ";
            DataRow devParams = DataRowImpl.create();
            devParams.setString("org_code", teamDevRow.getString("org_code"));
            devParams.setString("dev_code", teamDevRow.getString("dev_code"));
            devParams.setString("team_code", teamDevRow.getString("team_code"));
            // The query excludes the row's own team, so a device that appears only under this team
            // finds nothing and passes.
            DataRow bsTeamDevOne = masterDaoHelper.selectOne(sqlDev, devParams);
            if(null != bsTeamDevOne){
                // The message pairs the dev_code with the team_code of the other team found by
                // selectOne.
                String msg=messageHelper.getAsFormat("common.exists.not.opt", new Object[]{
                        messageHelper.get("column.dev_code")+ messageHelper.get("common.colon")+devParams.getString("dev_code"),
                        messageHelper.get("column.team_code")+messageHelper.get("common.colon")+bsTeamDevOne.getString("team_code")}
                );
                throw new BusinessException(msg);
            }
        }
    }


    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        super.beforeVirtualImportRow(event);
        if(!"insert".equals(event.getUpdateType())){
            return;
        }
        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();
        if(null == currentRow){
            return;
        }
        // This org_code check runs for every inserted row, including master rows that match none
        // of the branches below.
        checkHelper.checkDataRow(currentRow, "org_code", 3L);
        if(event.getModel() == this.getModel("bs_team_emp")){
            if("insert".equals(event.getUpdateType())){
                if(event.getCurrentRow().exists("_import_type_")){
                    // The three columns are required. process_num must also lie between zero and
                    // DbConstants.QTY_MAX_VALUE, with 65536 passed as the check flag.
                    checkHelper.checkDataRow(currentRow, new String[]{"team_emp_code","team_position","process_num"}, 3L);
                    checkHelper.checkNumberDataRow(currentRow, "process_num", 65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
                    DataRow checkRow = DataRowImpl.create();
                    // The employee lookup takes org_code from the parent team, not from the
                    // imported row.
                    checkRow.setString("org_code", parentRow.getString("org_code"));
                    checkRow.setString("em_code", currentRow.getString("team_emp_code"));
                    // dept_code and team_code narrow the bs_emp check only when the parent already
                    // has them. For a parent without a team_code, the check uses only org_code,
                    // em_code and any dept_code.
                    if(parentRow.existsAndNotEmpty("dept_code")){
                        checkRow.setString("dept_code", parentRow.getString("dept_code"));
                    }
                    if(parentRow.existsAndNotEmpty("team_code")){
                        checkRow.setString("team_code", parentRow.getString("team_code"));
                    }
                    // 验证人员
                    checkHelper.checkData("bs_emp",checkRow, 29193L);
                }
            }

        }else if(event.getModel() == this.getModel("bs_team_pt")){
            if("insert".equals(event.getUpdateType())){
                if(event.getCurrentRow().exists("_import_type_")){
                    // pt_code is required and must exist in bs_pt for the parent's org.
                    checkHelper.checkDataRow(currentRow, new String[]{"pt_code"}, 3L);
                    DataRow checkRow = DataRowImpl.create();
                    checkRow.setString("org_code", parentRow.getString("org_code"));
                    checkRow.setString("pt_code", currentRow.getString("pt_code"));
                    checkHelper.checkData("bs_pt",checkRow, 9L);
                }
            }
        } else if(event.getModel() == this.getModel("bs_team_dev")){
            if("insert".equals(event.getUpdateType())){
                if(event.getCurrentRow().exists("_import_type_")){
                    checkHelper.checkDataRow(currentRow, new String[]{"dev_code"}, 3L);
                    DataRow checkRow = DataRowImpl.create();
                    checkRow.setString("org_code", parentRow.getString("org_code"));
                    checkRow.setString("dev_code", currentRow.getString("dev_code"));
                    // The device must exist in bs_dev for the parent's org before the cross-team
                    // check runs.
                    checkHelper.checkData("bs_dev",checkRow, 9L);
                    // The other-team check needs the parent's team_code. When the parent has none,
                    // the check is skipped.
                    if(parentRow.existsAndNotEmpty("team_code")){
                        //验证机器不能被多个班组使用
                        String sql="select team_code from bs_team_dev where dev_code =:dev_code and org_code =:org_code and team_code <>:team_code";
                        // team_code is added to the same checkRow used for the bs_dev lookup, so
                        // the query gets org_code, dev_code and team_code together.
                        checkRow.setString("team_code", parentRow.getString("team_code"));
                        DataTable bsTeamDevDataTable = masterDaoHelper.select(sql, checkRow);
                        boolean hasData = masterDaoHelper.hasData(sql, checkRow);
                        if(hasData){
                            // The message names the team_code of the first row returned by the
                            // select.
                            String msg=messageHelper.getAsFormat("common.exists.not.opt", new Object[]{
                                    messageHelper.getColumn("dev_code")+ messageHelper.get("common.colon")+checkRow.getString("dev_code"),
                                    messageHelper.getColumn("team_code")+messageHelper.get("common.colon")+bsTeamDevDataTable.get(0).getString("team_code")}
                            );
                            throw new BusinessException(msg);
                        }
                    }

                }
            }
        } else if(event.getModel() == this.getModel("bs_team_post")){
            if("insert".equals(event.getUpdateType())){
                if(event.getCurrentRow().exists("_import_type_")){
                    // ps_code is required. The bs_post lookup adds the parent's dept_code only
                    // when the parent has one.
                    checkHelper.checkDataRow(currentRow, new String[]{"ps_code"}, 3L);
                    DataRow checkRow = DataRowImpl.create();
                    checkRow.setString("org_code", parentRow.getString("org_code"));
                    checkRow.setString("ps_code", currentRow.getString("ps_code"));
                    if(parentRow.existsAndNotEmpty("dept_code")){
                        checkRow.setString("dept_code", parentRow.getString("dept_code"));
                    }
                    // 验证岗位
                    checkHelper.checkData("bs_post",checkRow, 4105L);
                }
            }

        }
    }

    /**
     * 修改班组后触发
     * @param event 模型更新数据事件
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // Only updates of the team itself trigger this. Changes made through a child grid arrive
        // with a different model and are ignored here.
        if(event.getModel() == this){
            DataRow currentRow = event.getCurrentRow();
            //验证是否有机床
            String sqlDev= "select bs_team_dev.* \n" +
                    "from bs_team_dev \n" +
                    "where bs_team_dev.org_code =:org_code \n" +
                    "and bs_team_dev.team_code =:team_code ";
            DataRow param = new DataRowImpl();
            // org_code and team_code are read through DataRowUtils.getStringOrOld and used to
            // select every device row of the team.
            param.setString("org_code",DataRowUtils.getStringOrOld(currentRow,"org_code"));
            param.setString("team_code",DataRowUtils.getStringOrOld(currentRow,"team_code"));
            DataTable teamDevs = masterDaoHelper.select(sqlDev, param);
            // Each device is re-checked, so an update fails with the first BusinessException that
            // checkTeamDev raises.
            for(DataRowImpl teamDevRow : teamDevs.getRows()){
                this.checkTeamDev(teamDevRow);
            }

        }
    }

    /**
     * Post-processes a virtual import result when step is "import" and virtual_import is "y". Each
     * of the three branches builds a working table from any grid rows already in importParams and
     * the sheet rows in result_data. It then marks rows in place through _error_message_ and
     * finally calls importHelper.rebuildResult.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if("import".equals(importParams.getString("step"))){
            if(("y".equals(importParams.getString("virtual_import")))){
                if("bs_team_emp".equals(importParams.getString("model_code"))){
                    Map<String,String> map=new HashMap<>(16);
                    DataTable dataTable=null;
                    // When the grid table is present and not empty, it is merged with the sheet
                    // rows. Otherwise only the sheet rows are used.
                    DataTable excelDataTable = result.getObject("result_data",DataTable.class);
                    if(importParams.exists("bs_team_emp")){
                        DataTable gridDataTable = importParams.getObject("bs_team_emp",DataTable.class);
                        if(gridDataTable.isEmpty()){
                            dataTable=excelDataTable;
                        }else{
                            dataTable=gridDataTable.mergeDataTable(excelDataTable);
                        }
                    }else{
                        dataTable=excelDataTable;
                    }
                    //拷贝无错误的行,用于统计班长人数
                    DataTable copiedTable = new DataTable();
                    for(DataRowImpl row : dataTable.getRows()){
                        if(row.notExistsOrIsEmpty("_error_message_")){
                            DataRowImpl toParam = new DataRowImpl();
                            // Only the listed key and position columns are copied, and only when
                            // they are not blank.
                            BsUtils.copyNotBlankValue(row, toParam, new String[]{"org_code", "team_code", "team_emp_code", "team_position"});
                            copiedTable.add(toParam);
                        }
                    }
                    List<String> columnCodes = new ArrayList<>();
                    for(DataRowImpl row : dataTable.getRows()){
                        if(row.notExistsOrIsEmpty("_error_message_")){
                            DataRow checkRow = DataRowImpl.create();
                            checkRow.setString("org_code", row.getString("org_code"));
                            checkRow.setString("em_code", row.getString("team_emp_code"));
                            // Every error-free row must name an existing employee. checkData uses
                            // org_code and team_emp_code, and em_name is written back as
                            // team_emp_name.
                            DataRow bsEmpRow = checkHelper.checkData("bs_emp",checkRow, 1L);
                            row.setString("team_emp_name", bsEmpRow.getString("em_name"));
                            //判断是否有多于一个班长
                            if(row.existsAndNotEmpty("team_position")){
                                // Counts the copied rows whose team_position is 1, but only when
                                // the current row's position is also 1. The count includes the
                                // current row itself. Example: positions 1, 1, 3 give a count of 2
                                // for both position-1 rows, so both are marked; the position-3 row
                                // gets 0.
                                long teamLeaders = copiedTable.stream().filter(e -> {
                                    if(e.existsAndNotEmpty("team_position") && row.existsAndNotEmpty("team_position")){
                                        if(e.getInt("team_position") == row.getInt("team_position")){
                                            if(1 == e.getInt("team_position")){
                                                return true;
                                            }
                                        }
                                    }
                                    return false;
                                }).count();
                                if(teamLeaders > 1l){
                                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2731", new Object[]{}));
                                }
                            }
                            // The duplicate key is built only from the non-empty org_code,
                            // team_code and team_emp_code columns. A row missing team_code is
                            // therefore keyed on the other two columns.
                            if(row.existsAndNotEmpty("org_code")){
                                columnCodes.add("org_code");
                            }
                            if(row.existsAndNotEmpty("team_code")){
                                columnCodes.add("team_code");
                            }
                            if(row.existsAndNotEmpty("team_emp_code")){
                                columnCodes.add("team_emp_code");
                            }
                            String unique=checkHelper.getColumnNameAndValue(row,columnCodes.toArray(new String[columnCodes.size()]));
                            String isUnique = map.get(unique);
                            // The first row with a given key is recorded in the map. Every later
                            // row with the same key gets the exists message, which replaces any
                            // leader error already set.
                            if("y".equals(isUnique)){
                                row.setString("_error_message_",checkHelper.getColumnExistsMsg(row,new String[]{"team_emp_code"}));
                            }else{
                                map.put(unique,"y");
                            }
                            // A row with updated_date is emptied only after its key has been
                            // recorded. Later rows with the same key are still marked as
                            // duplicates of it.
                            if(row.existsAndNotEmpty("updated_date")){
                                row.clear();
                            }
                            // columnCodes is reused for the next row, so it must be emptied here.
                            // Otherwise keys would build up across rows.
                            columnCodes.clear();
                        }
                    }
                    importHelper.rebuildResult(importParams, result);
                }else if("bs_team_pt".equals(importParams.getString("model_code"))){
                    // The bs_team_pt branch does the same merge and duplicate marking, keyed on
                    // org_code, team_code and pt_code. It has no employee lookup or leader count.
                    Map<String,String> map=new HashMap<>(16);
                    DataTable dataTable=null;
                    DataTable excelDataTable = result.getObject("result_data",DataTable.class);
                    if(importParams.exists("bs_team_pt")){
                        DataTable gridDataTable = importParams.getObject("bs_team_pt",DataTable.class);
                        if(gridDataTable.isEmpty()){
                            dataTable=excelDataTable;
                        }else{
                            dataTable=gridDataTable.mergeDataTable(excelDataTable);
                        }
                    }else{
                        dataTable=excelDataTable;
                    }
                    List<String> columnCodes = new ArrayList<>();
                    // Unlike the employee branch, this loop does not skip rows that already carry
                    // _error_message_. Those rows take part in the duplicate check, and their
                    // message can be replaced.
                    for(DataRowImpl row : dataTable.getRows()){
                        if(row.existsAndNotEmpty("org_code")){
                            columnCodes.add("org_code");
                        }
                        if(row.existsAndNotEmpty("team_code")){
                            columnCodes.add("team_code");
                        }
                        if(row.existsAndNotEmpty("pt_code")){
                            columnCodes.add("pt_code");
                        }
                        String unique=checkHelper.getColumnNameAndValue(row,columnCodes.toArray(new String[columnCodes.size()]));
                        String isUnique = map.get(unique);
                        if("y".equals(isUnique)){
                            // The duplicate message names pt_code as the conflicting column.
                            row.setString("_error_message_",checkHelper.getColumnExistsMsg(row,new String[]{"pt_code"}));
                        }else{
                            map.put(unique,"y");
                        }
                        if(row.existsAndNotEmpty("updated_date")){
                            row.clear();
                        }
                        columnCodes.clear();
                    }
                    importHelper.rebuildResult(importParams, result);
                } else if("bs_team_dev".equals(importParams.getString("model_code"))){
                    // The bs_team_dev branch matches the bs_team_pt one, keyed on org_code,
                    // team_code and dev_code.
                    Map<String,String> map=new HashMap<>(16);
                    DataTable dataTable=null;
                    DataTable excelDataTable = result.getObject("result_data",DataTable.class);
                    if(importParams.exists("bs_team_dev")){
                        DataTable gridDataTable = importParams.getObject("bs_team_dev",DataTable.class);
                        if(gridDataTable.isEmpty()){
                            dataTable=excelDataTable;
                        }else{
                            dataTable=gridDataTable.mergeDataTable(excelDataTable);
                        }
                    }else{
                        dataTable=excelDataTable;
                    }
                    List<String> columnCodes = new ArrayList<>();
                    // Every merged row is keyed, including rows that already carry an error.
                    for(DataRowImpl row : dataTable.getRows()){
                        if(row.existsAndNotEmpty("org_code")){
                            columnCodes.add("org_code");
                        }
                        if(row.existsAndNotEmpty("team_code")){
                            columnCodes.add("team_code");
                        }
                        if(row.existsAndNotEmpty("dev_code")){
                            columnCodes.add("dev_code");
                        }
                        String unique=checkHelper.getColumnNameAndValue(row,columnCodes.toArray(new String[columnCodes.size()]));
                        String isUnique = map.get(unique);
                        if("y".equals(isUnique)){
                            // A repeat of the same key is marked with a message naming dev_code.
                            row.setString("_error_message_",checkHelper.getColumnExistsMsg(row,new String[]{"dev_code"}));
                        }else{
                            map.put(unique,"y");
                        }
                        if(row.existsAndNotEmpty("updated_date")){
                            row.clear();
                        }
                        columnCodes.clear();
                    }
                    // rebuildResult runs only after all rows have been marked or cleared.
                    importHelper.rebuildResult(importParams, result);
                }

            }
        }
    }
}
