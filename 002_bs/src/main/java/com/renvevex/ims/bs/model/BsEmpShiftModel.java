/*
 * Assigns employees to shifts by inserting, updating or deleting their rows in bs_emp_shift, and
 * lists employees together with any shift they hold. The constructor sets up the list query and
 * the update rules. Two POST endpoints then change assignments: one covers every employee of a
 * department, and the other covers an explicit list of employee codes. Both read the existing
 * bs_emp_shift rows by em_code before deciding what to write. Each change is preceded by
 * checkHelper.checkData on bs_emp with the code 521.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsEmpShift")
public class BsEmpShiftModel extends MasterDataModel {
  public BsEmpShiftModel() {
    this.setModelCode("bs_emp_shift");
    // The inner select starts from bs_emp, so employees without a shift still appear, with
    // shift_code, shift_name and shift_type null. The subquery is aliased bs_emp_shift so the
    // outer joins treat it as that table. The final join to bs_emp adds no columns, because the
    // outer select list only takes bs_emp_shift.* and two bs_shift columns.
    this.setBaseSelectSql("select bs_emp_shift.* , \n" + //
        "bs_shift.shift_name , \n" + //
        "bs_shift.shift_type \n" + //
        " from (select bs_emp.*, \n" + //
        "ims_dept.dept_name, \n" + //
        "ims_org.org_name, \n" + //
        "vi_created_name.created_name, \n" + //
        "vi_updated_name.updated_name, \n" + //
        "bs_emp_shift.shift_code \n" + //
        "from bs_emp \n" + //
        "left join ims_org on bs_emp.org_code = ims_org.org_code \n" + //
        "left join vi_created_name on bs_emp.created_by=vi_created_name.user_code \n" + //
        "left join vi_updated_name on bs_emp.updated_by=vi_updated_name.user_code \n" + //
        "left join ims_dept on ims_dept.org_code = bs_emp.org_code and ims_dept.dept_code = bs_emp.dept_code \n" + //
        "left join bs_emp_shift on bs_emp.em_code = bs_emp_shift.em_code and bs_emp.org_code = bs_emp_shift.org_code )  bs_emp_shift \n" + //
        "left join bs_shift on bs_shift.org_code = bs_emp_shift.org_code and bs_shift.shift_code = bs_emp_shift.shift_code \n" + //
        "left join bs_emp on bs_emp.em_code = bs_emp_shift.em_code \n");
    this.setUpdateWhereColumns("org_code");
    // Ties org_code to ims_org, passing 1 OR 8, a mask of 9, as the rule's flags.
    this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(
        1L, 8L)));
  }

  /**
   * Mapped to /insertOrDelectBsEmpShiftByShift. A request with shift_code gives that shift to the
   * whole department, and one without shift_code removes the department's assignments.
   */
  @ResponseBody
  @RequestMapping(value = "/insertOrDelectBsEmpShiftByShift", method = RequestMethod.POST)
  @MasterTransactional
  public DataRow insertBsEmpShiftByDept(@RequestBody final Params param) {

    return this.insertBsEmpShiftByDeptMethod(param);
  }

  /**
   * Reads the employees of the org_code and dept_code in param. With a shift_code, it deletes
   * existing assignments and then inserts one bs_emp_shift row per employee, built from the full
   * bs_emp row plus shift_code. Without a shift_code it only deletes. An employee whose check
   * throws is skipped silently.
   */
  public DataRow insertBsEmpShiftByDeptMethod(Params param) {
    DataRow result = new DataRowImpl();
    final String sql = "select \n" + //
        "em_code, \n" + //
        "org_code, \n" + //
        "em_name, \n" + //
        "em_ename, \n" + //
        "dept_code, \n" + //
        "birthday, \n" + //
        "age, \n" + //
        "xb, \n" + //
        "mar, \n" + //
        "stat, \n" + //
        "indate, \n" + //
        "trdays, \n" + //
        "cfdate, \n" + //
        "isnew, \n" + //
        "xl, \n" + //
        "haddress, \n" + //
        "htel_no, \n" + //
        "xaddress, \n" + //
        "mobile, \n" + //
        "email, \n" + //
        "qq, \n" + //
        "wechat, \n" + //
        "nation, \n" + //
        "carid, \n" + //
        "jg, \n" + //
        "login_user_code, \n" + //
        "inter_id, \n" + //
        "inter_time, \n" + //
        "inter_desc, \n" + //
        "jk, \n" + //
        "out_rqdate, \n" + //
        "out_date, \n" + //
        "out_desc, \n" + //
        "is_valid \n" + //
        "from bs_emp \n" + //
        "where bs_emp.org_code = :org_code \n" + //
        "and bs_emp.dept_code = :dept_code";

    // An empty department gives an empty table, so no loop runs and an empty table is returned.
    DataTable bsEmpTable = this.masterDaoHelper.select(sql, param);
    // 如果有班次,插入数据
    if (param.existsAndNotEmpty("shift_code")) {
      // 人员已有班次时,先删除原班次
      for (int i = 0; i < bsEmpTable.size(); i++) {
        DataRow rowParam = DataRowImpl.create();
        // This is only an existence test. The match is on em_code alone, so a row in any org
        // counts and triggers the delete below.
        String empShiftSql = "select 1 \n" + //
            "from bs_emp_shift \n" + //
            "where bs_emp_shift.em_code = :em_code";
        rowParam.setString("em_code", bsEmpTable.get(i).getString("em_code"));
        if (masterDaoHelper.hasData(empShiftSql, rowParam)) {

          try {
            // When this check throws, the employee's old assignment stays in place and the
            // employee is not deleted.
            this.checkHelper.checkData("bs_emp", bsEmpTable.get(i), 521L);
          } catch (Exception e) {

            continue;
          }
          // The employee code goes to deleteTable as old_em_code, next to em_code.
          rowParam.setObject("old_em_code", bsEmpTable.get(i).getObject("em_code"));
          this.masterDaoHelper.deleteTable("bs_emp_shift", rowParam);
        }
      }
      for (int i = 0; i < bsEmpTable.size(); i++) {
        // shift_code is set before the check. As a result, every returned row shows the new shift,
        // even when its insert was skipped.
        bsEmpTable.get(i).setString("shift_code", param.getString("shift_code"));

        try {
          this.checkHelper.checkData("bs_emp", bsEmpTable.get(i), 521L);
        } catch (Exception e) {

          continue;
        }
        // The whole employee row, with every selected bs_emp column plus shift_code, is passed to
        // insertTable. Insert exceptions are not caught and leave the method.
        this.masterDaoHelper.insertTable("bs_emp_shift", bsEmpTable.get(i));
      }
      result.setObject("bs_emp_shift", bsEmpTable);
      return result;
    } else {
      // Without shift_code, the department's assignments are removed and nothing is inserted.
      for (int i = 0; i < bsEmpTable.size(); i++) {
        DataRow rowParam = DataRowImpl.create();
        String empShiftSql = "select bs_emp_shift.* \n" + //
            "from bs_emp_shift \n" + //
            "where bs_emp_shift.em_code = :em_code";
        rowParam.setString("em_code", bsEmpTable.get(i).getString("em_code"));
        if (this.masterDaoHelper.hasData(empShiftSql, rowParam)) {

          try {
            // This check receives rowParam, which holds only em_code, rather than the full
            // employee row used in the other branch.
            this.checkHelper.checkData("bs_emp", rowParam, 521L);
          } catch (Exception e) {

            continue;
          }
          rowParam.setObject("old_em_code", bsEmpTable.get(i).getObject("em_code"));
          this.masterDaoHelper.deleteTable("bs_emp_shift", rowParam);
        }
      }
      result.setObject("bs_emp_shift", bsEmpTable);
      return result;
    }
  }

  /**
   * Takes emp_list as comma-separated em_code values, plus an optional shift_code and org_code,
   * and returns counts and a message.
   */
  @ResponseBody
  @RequestMapping(value = "/insertBsEmpShiftByEmp", method = RequestMethod.POST)
  public DataRow insertBsEmpShiftByEmp(@RequestBody final Params param) {
    DataRow result = new DataRowImpl();
    AtomicInteger faile = new AtomicInteger();
    StringBuilder errorMessage = new StringBuilder();
    String empListParam;
    empListParam = param.getString("emp_list");
    List<String> empList;
    // Splitting keeps surrounding spaces, so "A, B" gives "A" and " B". An empty string gives one
    // empty code.
    empList = Arrays.asList(empListParam.split(","));
    for (int i = 0; i < empList.size(); i++) {
        DataRow empCode = DataRowImpl.create();
        empCode.setString("em_code", empList.get(i));
        // The check runs outside any try, so one rejected code throws before anything is written.
        this.checkHelper.checkData("bs_emp", empCode, 521L);
    }
    // One query fetches all existing rows for the listed codes. It is read once, before any
    // insert, and every loop below works from this snapshot.
    final String sql = "select bs_emp_shift.* \n" + //
        "from bs_emp_shift \n" + //
        "where bs_emp_shift.em_code in (:em_code) ";
    DataRow selectParam = DataRowImpl.create();
    selectParam.setObject("em_code", empList);
    DataTable empShiftTable = this.masterDaoHelper.select(sql, selectParam);

    // 如果有班次,替换班次或插入新班次
    if (param.existsAndNotEmpty("shift_code")) {
      // Listed employees without a row get a new row, and the existing rows are updated.
      for (int i = 0; i < empList.size(); i++) {
        // Employees that already hold a row are left to the update loop. The snapshot is not
        // refreshed, so a code listed twice with no row is inserted twice.
        if (!empShiftTable.subRows("em_code", empList.get(i)).isEmpty()) {
          continue;
        }
        try {
          DataRow insertParam = DataRowImpl.create();
          insertParam.setString("shift_code", param.getString("shift_code"));
          insertParam.setString("em_code", empList.get(i));
          // org_code comes from the request, not from the employee's own record.
          insertParam.setString("org_code", param.getString("org_code"));
          this.masterDaoHelper.insertTable("bs_emp_shift", insertParam);
        } catch (Exception e) {
          // Only the first three exception messages are kept. The count is read before it is
          // incremented, so failures 0, 1 and 2 append their text and later failures are only
          // counted. Messages are joined with no separator.
          if (faile.get() < 3) {
            errorMessage.append(e.getMessage());
          }
          faile.getAndIncrement();
        }
      }
      // Every existing row of a listed employee gets the new shift. The row's current em_code and
      // shift_code are passed as old_em_code and old_shift_code.
      for (int i = 0; i < empShiftTable.size(); i++) {
        try {
          DataRow updateParam = DataRowImpl.create();
          updateParam.setObject("old_em_code", empShiftTable.get(i).getObject("em_code"));
          updateParam.setObject("old_shift_code", empShiftTable.get(i).getObject("shift_code"));
          updateParam.setString("shift_code", param.getString("shift_code"));
          this.masterDaoHelper.updateTable("bs_emp_shift", updateParam);
        } catch (Exception e) {
          if (faile.get() < 3) {
            errorMessage.append(e.getMessage());
          }
          faile.getAndIncrement();
        }
      }
    }
    // 如果无班次,删除存在的人员班次数据
    else {
      // Without shift_code, every existing row of the listed employees is deleted.
      for (int i = 0; i < empShiftTable.size(); i++) {
        try {
          DataRow deleteParam = DataRowImpl.create();
          deleteParam.setObject("old_em_code", empShiftTable.get(i).getObject("em_code"));
          this.masterDaoHelper.deleteTable("bs_emp_shift", deleteParam);
        } catch (Exception e) {
          if (faile.get() < 3) {
            errorMessage.append(e.getMessage());
          }
          faile.getAndIncrement();
        }
      }
    }
    String message = "";
    // Totals count listed codes, but failures count rows attempted, so one employee with two rows
    // can fail twice. For example, 5 codes with 2 failed updates report total 5, success 3 and
    // errors 2.
    if (faile.get() == 0) {

      message = this.messageHelper.getAsFormat(
          "common.ui.batch.operator.msg",
          empList.size(), empList.size() - faile.get(), faile.get());
    } else {
      // The collected exception texts follow the formatted summary on a new line.
      message = this.messageHelper.getAsFormat(
          "common.ui.batch.operator.error.msg",
          empList.size(), empList.size() - faile.get(), faile.get()) + "\n" + errorMessage.toString();
    }
    result.setInt("total_count", empList.size());
    result.setInt("total_error_count", faile.get());
    result.setInt("total_success_count", empList.size() - faile.get());
    result.setString("result_message", message);
    return result;
  }
}
