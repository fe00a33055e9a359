/*
 * Defines the data model for employee master records and their post-detail child rows. The
 * constructor sets the select SQL and registers the verification rules; the bs_emp_post sub-model
 * is attached to it. The save, import and post-import hooks then add the checks those rules do not
 * cover. beforeUpdateRow handles single saves of either table. beforeImportRow fills and checks
 * imported employee rows. afterImport walks a virtual import of post rows. It writes one error
 * message per failing row instead of throwing, then rebuilds the result. The three hooks share the
 * same post / post-operation lookups, so a change to one lookup usually belongs in all of them.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 核心库 员工信息档案 主数据模型
 *
 */
@DataModel("bs/bsEmp")
public class BsEmpModel extends MasterDataModel {

    /**
     * The constructor order matters: the model code, base SQL, default provider and rules are
     * registered first, and the finished sub-model is added last with add(subModel).
     */
    public BsEmpModel() {
        super();
        // The model code is compared by the hooks below: beforeImportRow tests it against
        // sourceModel, and the post checks pass "bs_emp" as a model_code.
        setModelCode("bs_emp");
        // All joins are left joins, so an employee whose org, department or creator/updater has no
        // match still appears, with the joined name columns null. Department is matched on both
        // org_code and dept_code, so the same dept_code in another organization is not picked up.
        String sql = "select bs_emp.*,\n" +
                "ims_dept.dept_name, \n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_emp\n" +
                "left join ims_org on bs_emp.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_emp.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_emp.updated_by=vi_updated_name.user_code\n" +
                "left join ims_dept on ims_dept.org_code = bs_emp.org_code and ims_dept.dept_code = bs_emp.dept_code \n";
        setBaseSelectSql(sql);

        // The defaults apply to new rows only through this provider, and they feed later logic.
        // For example, trdays defaults to 90, and beforeUpdateRow uses trdays to derive cfdate
        // when the insert leaves it empty.
        setDefaultValueProvider((DataRow values) -> {
            // 默认状态为有效
            values.setString("is_valid", "y");
            // 默认在职状态
            values.setInt("stat", 1);
            // 默认为新员工
            values.setString("isnew", "y");
            // 默认培训周期
            values.setInt("trdays", 90);
            // 默认婚姻状况
            values.setInt("mar", 0);
            // 默认学历
            values.setInt("xl", 0);
        });

        // 机构的校验
        this.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code",
                "ims_org",
                CoreUtils.bitOr(new Object[]{Long.valueOf(1L), Long.valueOf(8L)})
        ));

        // 登录用户的校验
        DataRow columnMap1 = new DataRowImpl();
        // The key is the ims_user column and the value is this model's column, so login_user_code
        // is matched against ims_user.user_code rather than a column of the same name.
        columnMap1.setString("user_code", "login_user_code");
        // The same user check is repeated by hand in beforeUpdateRow and beforeImportRow. There it
        // passes org_code as well, limiting the match to users of the employee's organization.
        this.addVerificationRule(new UpdateRelationVerificationRule(
                "login_user_code",
                "ims_user",
                CoreUtils.bitOr(new Object[]{Long.valueOf(521L)}),
                columnMap1
        ));

        // 部门信息的校验
        this.addVerificationRule(new UpdateRelationVerificationRule(
                "dept_code",
                "ims_dept",
                CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})
        ));

        // 员工年龄的校验
        addVerificationRule(new UpdateNumberVerificationRule(
                "age",
                2048L,
                BigDecimal.valueOf(1L),
                new BigDecimal(110)
        ));

        // 删除检查 员工考勤对象表(班次)
        this.addVerificationRule(new DeleteReferenceVerificationRule(
                "bs_emp_shift"
        ));

        // 设置【员工信息档案】更新关联关系SQL的where条件字段名
        setUpdateWhereColumns(new String[]{"org_code"});

        // 设置主数据子表对象
        // --------------- 员工岗位明细子数据模块 ------------
        SubDataModel subModel = new SubDataModel("bs_emp_post");
        // Joining bs_emp supplies the employee's org_code, which is needed to match bs_post and
        // bs_gop. Both tables are keyed per organization, so a ps_code or gop_code alone could hit
        // another organization's row. The :em_code parameter limits the result to one employee's
        // post rows.
        String subSql = "select bs_emp_post.*, \n" +
                "bs_post.ps_name, \n" +
                "bs_emp.org_code, \n" +
                "bs_gop.gop_level, \n" +
                "bs_gop.gop_name \n" +
                "from bs_emp_post \n" +
                "left join bs_emp on bs_emp.em_code = bs_emp_post.em_code \n" +
                "left join bs_post on bs_post.ps_code = bs_emp_post.ps_code and bs_emp.org_code = bs_post.org_code \n" +
                "left join bs_gop on bs_gop.gop_code = bs_emp_post.gop_code and bs_emp.org_code = bs_gop.org_code \n" +
                "where bs_emp_post.em_code = :em_code\n";
        // The sub-model gets its own where-column list and rules, independent of the master's
        // settings above.
        subModel.setBaseSelectSql(subSql);
        // Relation updates for post rows are keyed on ps_code, while the master uses org_code.
        subModel.setUpdateWhereColumns(new String[]{"ps_code"});
        // 机构的校验
        subModel.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code",
                "ims_org",
                CoreUtils.bitOr(new Object[]{Long.valueOf(1L), Long.valueOf(8L)}),
                new String[]{"org_name"}
        ));

        // 批准数的校验
        subModel.addVerificationRule(new UpdateNumberVerificationRule(
                "aup_qty",
                2048L,
                BigDecimal.ZERO,
                DbConstants.QTY_MAX_VALUE
        ));

        // Registering the sub-model lets beforeUpdateRow find it again through
        // getModel("bs_emp_post") and tell its events apart from master events.
        add(subModel);

    }

    /**
     * 【员工信息档案】保存之前事件: 新增员工时校验入职日期、转正日期和登录用户,
     * 并校验员工岗位明细.
     *
     * @param event event
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Events for both the master and the post sub-model arrive here. Identity against this
        // model or against getModel("bs_emp_post") decides which block runs, so master and sub-row
        // checks never mix.
        boolean isThisModel = event.getModel() == this;
        boolean isInsertTypeFlag = "insert".equals(event.getUpdateType());
        // 新增员工时,检查入职日期和转正日期
        if (isThisModel && isInsertTypeFlag) {
            // The date and user checks run only on insert. Updates to an existing employee are not
            // re-checked here.
            DataRow dataRow = event.getCurrentRow();
            // 获取当前入职日期
            Date indate = dataRow.getDate("indate");
            Date cfdate;
            // 未填写转正日期时,按入职日期加培训周期计算
            if (dataRow.notExistsOrIsEmpty("cfdate")) {
                // The derived value is written back into the row, so it is saved with the
                // employee. With the default trdays of 90 and no cfdate supplied, cfdate comes
                // from indate and 90. If indate is missing, this call receives a null date.
                cfdate = CoreUtils.afterOfDay(dataRow.getDate("indate"), dataRow.getInt("trdays"));
                dataRow.setDate("cfdate", cfdate);
            } else {
                cfdate = dataRow.getDate("cfdate");
            }
            // 如果入职日期晚于转正日期, 抛出一个业务异常
            if (DateTimeUtils.greater(indate, cfdate)) {
                // The insert is aborted with the bs.msg.0318 message when indate is later than
                // cfdate. Equal dates pass, because only "greater" fails.
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0318"));
            }

            // 如果填写了登录用户,校验该用户在当前机构下
            if (dataRow.existsAndNotEmpty("login_user_code")) {
                // The check is built from a fresh row holding just user_code and org_code. The
                // user must therefore exist within the employee's organization, which is narrower
                // than the constructor's rule on login_user_code alone.
                DataRow checkUserParams = DataRowImpl.create();
                checkUserParams.setString("user_code", dataRow.getString("login_user_code"));
                checkUserParams.setString("org_code", dataRow.getString("org_code"));
                // checkData with table name, parameters and flag 521L is expected to throw when
                // the check fails, which stops the save. The same call and flag appear in
                // beforeImportRow.
                checkHelper.checkData("ims_user", checkUserParams, 521L);
            }
        }
        // 员工岗位明细校验
        if (event.getModel() == getModel("bs_emp_post")) {
            // The extra insert checks run only for rows carrying the _import_type_ column. Post
            // rows inserted without that marker rely only on the sub-model's registered rules.
            if (event.getCurrentRow().exists("_import_type_") && "insert".equals(event.getUpdateType())) {

                // org_code is verified on the post row with the combined flags before any lookup
                // below uses the parent's org_code.
                checkHelper.checkParams(event.getCurrentRow(), "org_code", 0x00000001 | 0x00000002);

                // Each lookup below uses the parent (employee) row's org_code rather than the post
                // row's own value, so codes are checked inside the employee's organization.
                if (event.getCurrentRow().existsAndNotEmpty("em_code")) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", event.getParentRow().getString("org_code"));
                    dataRow.setString("em_code", event.getCurrentRow().getString("em_code"));
                    dataRow.setString("model_code", "bs_emp");
                    dataRow.setLong("check_type", 9L);
                    checkHelper.checkData(dataRow);
                }

                // The post must exist in the employee's organization, checked through the bs_post
                // model with check_type 9.
                if (event.getCurrentRow().existsAndNotEmpty("ps_code")) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", event.getParentRow().getString("org_code"));
                    dataRow.setString("ps_code", event.getCurrentRow().getString("ps_code"));
                    dataRow.setString("model_code", "bs_post");
                    dataRow.setLong("check_type", 9L);
                    checkHelper.checkData(dataRow);
                }

                // The gop check carries ps_code too and uses check_type 1033 instead of 9. If
                // gop_code is given without ps_code, a null ps_code is passed to it.
                if (event.getCurrentRow().existsAndNotEmpty("gop_code")) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", event.getParentRow().getString("org_code"));
                    dataRow.setString("gop_code", event.getCurrentRow().getString("gop_code"));
                    dataRow.setString("ps_code", event.getCurrentRow().getString("ps_code"));
                    dataRow.setString("model_code", "bs_gop");
                    dataRow.setLong("check_type", 1033L);
                    checkHelper.checkData(dataRow);
                    // The query returns every post-operation link of the post in the organization.
                    // Matching on gop_code is done in Java below, not in SQL.
                    String postRgopSql =
                            "select \n" +
                                    "org_code, \n" +
                                    "ps_code, \n" +
                                    "gop_code, \n" +
                                    "up_qty \n" +
                                    "from bs_post_rgop \n" +
                                    "where org_code = :org_code and ps_code = :ps_code";
                    DataRow postRgopParam = DataRowImpl.create();
                    postRgopParam.setString("org_code", event.getParentRow().getString("org_code"));
                    postRgopParam.setString("ps_code", event.getCurrentRow().getString("ps_code"));
                    postRgopParam.setString("gop_code", event.getCurrentRow().getString("gop_code"));
                    // An empty result also makes noneMatch true, so a post with no operation links
                    // rejects any gop_code. For example, post P1 linked to G1 and G2 accepts G2
                    // but rejects G3.
                    DataTable dsPostRgop = masterDaoHelper.select(postRgopSql, postRgopParam);

                    // 岗位工序序号必须在当前岗位的岗位工序关联中存在
                    boolean notExist = dsPostRgop.stream().noneMatch(o ->
                            o.getString("gop_code").equals(event.getCurrentRow().getString("gop_code")));
                    // The failure message is built from the org_code, gop_code and ps_code values
                    // in postRgopParam. This tells the user which combination was not found.
                    if (notExist) {
                        String errMsg = checkHelper.getColumnUndefinedMsg(postRgopParam, new String[]{"org_code", "gop_code", "ps_code"});
                        throw new BusinessException(errMsg);
                    }

                }

                // aup_qty must lie between zero and DbConstants.QTY_MAX_VALUE. This repeats the
                // sub-model rule for imported inserts.
                if (event.getCurrentRow().existsAndNotEmpty("aup_qty")) {
                    // 批准数
                    checkHelper.checkNumberDataRow(
                            event.getCurrentRow(),
                            "aup_qty",
                            2048L,
                            BigDecimal.ZERO,
                            DbConstants.QTY_MAX_VALUE
                    );
                }
                // The lower bound for total_qty depends on whether aup_qty is filled. That ties
                // the two fields together on the same row.
                if (event.getCurrentRow().existsAndNotEmpty("total_qty")) {
                    // 有批准数校验总数值 >= 批准数,没有批准数校验总数 >= 0
                    if (event.getCurrentRow().existsAndNotEmpty("aup_qty")) {
                        // The row's own aup_qty becomes the minimum. With aup_qty 5, a total_qty
                        // of 4 fails and 5 passes, assuming the bound is inclusive as the zero
                        // bound case suggests.
                        checkHelper.checkNumberDataRow(
                                event.getCurrentRow(),
                                "total_qty",
                                2048L,
                                event.getCurrentRow().getNumeric("aup_qty"),
                                DbConstants.QTY_MAX_VALUE
                        );
                    } else {
                        // Without aup_qty the range falls back to zero through QTY_MAX_VALUE, the
                        // same as for aup_qty itself.
                        checkHelper.checkNumberDataRow(
                                event.getCurrentRow(),
                                "total_qty",
                                2048L,
                                BigDecimal.ZERO,
                                DbConstants.QTY_MAX_VALUE
                        );
                    }
                }
            }

            // Update checks run for every post-row update, whether imported or not. Only ps_code
            // and gop_code are re-checked; quantities are left to the registered rules.
            if ("update".equals(event.getUpdateType())) {
                if (event.getCurrentRow().existsAndNotEmpty("ps_code")) {
                    DataRow dataRow = DataRowImpl.create();
                    // The key values come from DataRowUtils.getStringOrOld rather than getString.
                    // The trigger, though, is still whether the current row has a non-empty
                    // ps_code.
                    dataRow.setString("org_code", DataRowUtils.getStringOrOld(event.getParentRow(), "org_code"));
                    dataRow.setString("ps_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "ps_code"));
                    dataRow.setString("model_code", "bs_post");
                    dataRow.setLong("check_type", 9L);
                    checkHelper.checkData(dataRow);
                }

                // The same post / operation pair check as on insert, but with values taken through
                // getStringOrOld.
                if (event.getCurrentRow().existsAndNotEmpty("gop_code")) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", DataRowUtils.getStringOrOld(event.getParentRow(), "org_code"));
                    dataRow.setString("gop_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "gop_code"));
                    dataRow.setString("ps_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "ps_code"));
                    dataRow.setString("model_code", "bs_gop");
                    dataRow.setLong("check_type", 1033L);
                    checkHelper.checkData(dataRow);
                    // The query is the same as the insert branch's. Its org_code and ps_code come
                    // from getStringOrOld, so an update that changes only gop_code is still
                    // checked against the post's links.
                    String postRgopSql =
                            "select \n" +
                                    "org_code, \n" +
                                    "ps_code, \n" +
                                    "gop_code, \n" +
                                    "up_qty \n" +
                                    "from bs_post_rgop \n" +
                                    "where org_code = :org_code and ps_code = :ps_code";
                    DataRow postRgopParam = DataRowImpl.create();
                    postRgopParam.setString("org_code", DataRowUtils.getStringOrOld(event.getParentRow(), "org_code"));
                    postRgopParam.setString("ps_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "ps_code"));
                    postRgopParam.setString("gop_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "gop_code"));
                    // The existence test below compares links with the current row's gop_code. The
                    // parameters, by contrast, were filled through getStringOrOld.
                    DataTable dsPostRgop = masterDaoHelper.select(postRgopSql, postRgopParam);

                    // 岗位工序序号必须在当前岗位的岗位工序关联中存在
                    boolean notExist = dsPostRgop.stream().noneMatch(o ->
                            o.getString("gop_code").equals(event.getCurrentRow().getString("gop_code")));
                    // Throwing here aborts the whole update, unlike afterImport, which only tags
                    // the failing row.
                    if (notExist) {
                        String errMsg = checkHelper.getColumnUndefinedMsg(postRgopParam, new String[]{"org_code", "gop_code", "ps_code"});
                        throw new BusinessException(errMsg);
                    }
                }
            }
        }
    }

    /**
     * 执行业务实现of数据导入之前执行事件
     * 员工信息档案 {@link #beforeImportRow}
     * 如果未填写"入职日期",默认服务器时间.
     *
     * @param sourceModel   导入的数据模块模型
     * @param sourceModelDto 导入的数据模块dto对象
     * @param dataRow       行数据对象
     */
    @Override
    protected void beforeImportRow(AbstractModel sourceModel, ModelDto sourceModelDto, DataRow dataRow) {
        // Only employee imports are handled. Post rows imported through this model pass through
        // unchanged.
        if ("bs_emp".equals(sourceModel.getModelCode())) {
            // A missing indate gets the database server's date and time, not the application
            // host's clock.
            if (dataRow.notExistsOrIsEmpty("indate")) {
                dataRow.setDate("indate", masterDaoHelper.getServerDateTime());
            }

            // Imported employees get the same org-scoped user check as interactive inserts in
            // beforeUpdateRow. A failure here throws for the row.
            if (dataRow.existsAndNotEmpty("login_user_code")) {
                DataRow checkUserParams = DataRowImpl.create();
                checkUserParams.setString("user_code", dataRow.getString("login_user_code"));
                checkUserParams.setString("org_code", dataRow.getString("org_code"));
                checkHelper.checkData("ims_user", checkUserParams, 521L);
            }
        }
    }
    /**
     * 员工岗位明细虚拟导入之后, 校验各导入行并重建结果集.
     *
     * @param importParams 导入参数
     * @param result     结果集
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // The block runs only at the "import" step of a virtual import of bs_emp_post. Any other
        // step, model or a missing virtual_import flag leaves result untouched.
        if ("import".equals(importParams.getString("step"))
                && "bs_emp_post".equals(importParams.getString("model_code"))
                && "y".equals(importParams.getString("virtual_import"))) {
            // The map acts as a set of keys seen in this import; a stored value is always "y". It
            // lives only for this one call, so duplicates are detected within the batch, not
            // against saved data.
            Map<String, String> map = new HashMap<>(16);

            // result_data is expected to hold the parsed rows as a DataTable. Rows are changed in
            // place, so the later rebuild sees their messages.
            DataTable dataTable = result.getObject("result_data", DataTable.class);

            // Only rows whose _error_message_ column is present but empty are checked. Rows
            // already failed by earlier import stages keep their first message.
            List<DataRowImpl> dataRows = dataTable.stream()
                    .filter(row -> row.existsAndIsEmpty("_error_message_"))
                    .collect(Collectors.toList());

            // For each row, a failed check records its message and continue skips the remaining
            // checks. That leaves one message per row, from the first failing check.
            for (DataRowImpl row : dataRows) {
                //对唯一性字段进行校验
                List<String> columnCodes = new ArrayList<>();
                // 开始日期
                if (row.existsAndNotEmpty("rm_bdate")) {
                    columnCodes.add("rm_bdate");
                }
                // 结束日期
                if (row.existsAndNotEmpty("rm_edate")) {
                    columnCodes.add("rm_edate");
                }
                // 岗位编号
                if (row.existsAndNotEmpty("ps_code")) {
                    columnCodes.add("ps_code");
                }
                // 岗位工序序号
                if (row.existsAndNotEmpty("gop_code")) {
                    columnCodes.add("gop_code");
                }
                // 批准数
                if (row.existsAndNotEmpty("aup_qty")) {
                    columnCodes.add("aup_qty");
                }
                // 总数值
                if (row.existsAndNotEmpty("total_qty")) {
                    columnCodes.add("total_qty");
                }
                // The key is built only from the listed columns that are filled. For example, two
                // rows both with ps_code P1 and gop_code G1 and nothing else give the same key. A
                // row with only ps_code P1 gives a different key.
                String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                String isUnique = map.get(unique);
                // A repeated key marks the later row, while the first row with that key stays
                // clean. No continue follows, so later checks still run and can replace this
                // message.
                if ("y".equals(isUnique)) {
                    row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                } else {
                    map.put(unique, "y");
                }

                // 结束日期校验
                if (row.existsAndNotEmpty("rm_edate") && row.existsAndNotEmpty("rm_bdate")) {
                    // rm_edate is checked against rm_bdate with flag 4096 only when both are
                    // filled. A rejected row stops here.
                    try {
                        checkHelper.checkDateDataRow(row, "rm_edate", 4096L, row.getDate("rm_bdate"));
                    } catch (Exception e) {
                        row.setString("_error_message_", e.getMessage());
                        // Skipping the remaining checks keeps the date message from being
                        // overwritten by a later check.
                        continue;
                    }
                }

                // 岗位编号校验
                if (row.existsAndNotEmpty("ps_code")) {
                    // The org_code comes from the import parameters, since a virtual import has no
                    // parent row event to read it from.
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", importParams.getString("org_code"));
                    dataRow.setString("ps_code", row.getString("ps_code"));
                    dataRow.setString("model_code", "bs_post");
                    dataRow.setLong("check_type", 9L);
                    try {
                        // A successful check returns the post row, and its ps_name is copied onto
                        // the import row for display in the result.
                        DataRow psRow = checkHelper.checkData(dataRow);
                        row.setString("ps_name", psRow.getString("ps_name"));
                    } catch (Exception e) {
                        row.setString("_error_message_", e.getMessage());
                        continue;
                    }
                }

                // 岗位工序序号校验
                if (row.existsAndNotEmpty("gop_code")) {
                    // The post check has already passed when ps_code is present. This check may
                    // still run with ps_code absent, passing null for it.
                    try {

                        // 岗位工序序号
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", importParams.getString("org_code"));
                        dataRow.setString("gop_code", row.getString("gop_code"));
                        dataRow.setString("ps_code", row.getString("ps_code"));
                        dataRow.setString("model_code", "bs_gop");
                        dataRow.setLong("check_type", 1033L);
                        // gop_name and gop_level are copied from the returned row, matching the
                        // columns the sub-model's select SQL joins in.
                        DataRow gopRow = checkHelper.checkData(dataRow);
                        row.setString("gop_name", gopRow.getString("gop_name"));
                        row.setInt("gop_level", gopRow.getInt("gop_level"));
                    } catch (Exception e) {
                        row.setString("_error_message_", e.getMessage());
                        continue;
                    }

                    // The same link lookup as in beforeUpdateRow, but a missing link only tags the
                    // row instead of throwing.
                    String postRgopSql =
                            "select \n" +
                                    "org_code, \n" +
                                    "ps_code, \n" +
                                    "gop_code, \n" +
                                    "up_qty \n" +
                                    "from bs_post_rgop \n" +
                                    "where org_code = :org_code and ps_code = :ps_code";
                    DataRow postRgopParam = DataRowImpl.create();
                    postRgopParam.setString("org_code", importParams.getString("org_code"));
                    postRgopParam.setString("ps_code", row.getString("ps_code"));
                    postRgopParam.setString("gop_code", row.getString("gop_code"));
                    // The query runs once per row that has a gop_code, so a large import issues
                    // one lookup per such row.
                    DataTable dsPostRgop = masterDaoHelper.select(postRgopSql, postRgopParam);

                    // 岗位工序序号必须在当前岗位的岗位工序关联中存在
                    boolean notExist = dsPostRgop.stream().noneMatch(o ->
                            o.getString("gop_code").equals(row.getString("gop_code")));
                    // A gop_code not linked to the row's post fails with the message built from
                    // org_code, gop_code and ps_code.
                    if (notExist) {
                        String errMsg = checkHelper.getColumnUndefinedMsg(postRgopParam, new String[]{"org_code", "gop_code", "ps_code"});
                        row.setString("_error_message_", errMsg);
                        continue;
                    }
                }
                // 批准数校验
                if (row.existsAndNotEmpty("aup_qty")) {
                    // 批准数
                    try {
                        // Errors from the number check are caught and stored, so one bad quantity
                        // does not abort the whole import.
                        checkHelper.checkNumberDataRow(row, "aup_qty", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
                    } catch (Exception e) {
                        row.setString("_error_message_", e.getMessage());
                        continue;
                    }
                }
                // 总数值
                if (row.existsAndNotEmpty("total_qty")) {
                    try {
                        // The same rule as on insert: total_qty must be at least the row's aup_qty
                        // when given, otherwise at least zero. aup_qty has already passed its own
                        // range check at this point.
                        if (row.existsAndNotEmpty("aup_qty")) {
                            // 有批准数校验总数值 >= 批准数,没有批准数校验总数 >= 0
                            checkHelper.checkNumberDataRow(row, "total_qty", 2048L,
                                    row.getNumeric("aup_qty"), DbConstants.QTY_MAX_VALUE);
                        } else {
                            checkHelper.checkNumberDataRow(row, "total_qty", 2048L,
                                    BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
                        }
                    } catch (Exception e) {
                        // As the last check it needs no continue. After the loop,
                        // importHelper.rebuildResult builds the returned result once every row has
                        // been tagged.
                        row.setString("_error_message_", e.getMessage());
                    }
                }
            }
            // 构建结果集
            importHelper.rebuildResult(importParams, result);
        }
    }

}
