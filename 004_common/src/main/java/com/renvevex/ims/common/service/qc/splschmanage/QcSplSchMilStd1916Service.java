/*
 * Validates rows of four sampling-scheme range tables, looks up a sample quantity for a given lot
 * quantity, and builds default table contents. Row edits and imported rows both go through
 * checkRow, which rejects a start bound that is not below the end bound and passes each of the
 * nine level values to QcSplSchCommonService.checkSpl. getSchResult first rounds a fractional
 * sd_mqty as the org parameter bsp172 directs. It then finds the table row whose bat_b..bat_e
 * range holds that quantity and reads the column chosen by qc_lev, adding k and/or f values for
 * scheme type 6. initData returns default rows in memory, keyed by table name, for the caller to
 * store.
 */
package com.renvevex.ims.common.service.qc.splschmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class QcSplSchMilStd1916Service extends BaseService {

    /**
     * Used only by checkRow, to validate each level value of a row.
     */
    @Autowired
    private QcSplSchCommonService qcSplSchCommonService;

    /**
     * Used after import validation to rebuild the import result from the rows' error messages.
     */
    @Autowired
    private ImportHelper          importHelper;

    /**
     * Supplies org parameter bsp172, which picks how a fractional sd_mqty is rounded before range
     * lookup.
     */
    @Autowired
    private BsOrgPrmService       bsOrgPrmService;

    /**
     * 修改行之前校验
     */
    public void beforeUpdateRow(UpdateRowEventObject event) {
        // A failing check throws out of this handler and so stops the row update; the model code
        // picks which column prefix gets checked.
        checkRow(event.getCurrentRow(), event.getModel().getModelCode());
    }

    /**
     * 导入数据之后校验错误信息
     */
    public void afterImport(DataRow importParams, DataRow result) {
        // Errors are recorded per row in _error_message_ rather than thrown, so one bad row does
        // not stop the rest.
        DataTable dataTable = result.getObject("result_data", DataTable.class);
        for (DataRow row : dataTable.getRows()) {
            // 如果之前已经有错误了，就跳过校验
            if (row.notExistsOrIsEmpty("_error_message_")) {
                try {
                    checkRow(row, importParams.getString("model_code"));
                } catch (RuntimeException e) {
                    // The exception text becomes the row's message, and the loop goes on to the
                    // next row.
                    row.setString("_error_message_", e.getMessage());
                }
            }
        }

        // Runs after every row has been checked, so the rebuilt result sees all messages written
        // above.
        importHelper.rebuildResult(importParams, result);
    }

    /**
     * 获取返回的抽样数ac,re
     */
    public DataRow getSchResult(DataRow dataRow) {
        // spl_sch_type picks the branch: 5 reads qc_spl_sch1916js, 6 reads qc_spl_sch1916jl plus
        // optional k/f tables, and any other value returns only the default ac_re.
        int splSchType = DataRowUtils.getIntOrOld(dataRow, "spl_sch_type");
        DataRow result = DataRowImpl.create();
        // ac_re is fixed at "0 1" for every outcome; none of the lookups below change it.
        result.setString("ac_re", "0 1");
        BigDecimal sdMqty = DataRowUtils.getNumericOrOld(dataRow, "sd_mqty");
        // A quantity counts as fractional when it differs from its truncated int value. For 12.4
        // with bsp172 = 1 (UP) it becomes 13, with 2 (DOWN) 12, and with 3 (HALF_UP) 12. Any other
        // parameter value leaves 12.4 unrounded for the range comparison.
        if (NumberUtils.notEqual(sdMqty, new BigDecimal(sdMqty.intValue()))) {
            // 判断带小数的规则
            int coPrm = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp172", false);
            if (coPrm == 1) {
                sdMqty = sdMqty.setScale(0, RoundingMode.UP);
            } else if (coPrm == 2) {
                sdMqty = sdMqty.setScale(0, RoundingMode.DOWN);
            } else if (coPrm == 3) {
                sdMqty = sdMqty.setScale(0, RoundingMode.HALF_UP);
            }
        }
        if (splSchType == 5) {
            // The bounds are inclusive on both sides, so a quantity of 170 or 171 each matches
            // exactly one of the default rows.
            String sql = "select org_code,spl_sch_code,seq,bat_b,bat_e,spl_js01,spl_js02,spl_js03,spl_js04,spl_js05,spl_js06,spl_js07,spl_js08,spl_js09 from qc_spl_sch1916js where spl_sch_code = :spl_sch_code"
                    + " and org_code = :org_code and bat_b <= :sd_mqty and bat_e >= :sd_mqty ";
            DataRow params = DataRowImpl.create();
            params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setNumeric("sd_mqty", sdMqty);
            DataRow drow = this.masterDaoHelper.selectOne(sql, params);
            // No range holds the quantity, e.g. a quantity of 1 or one above 999999 with the
            // default tables from initData, so the lookup fails with qc.msg.0074.
            if (drow == null) {
                throw new BusinessException(this.messageHelper.get("qc.msg.0074"));
            } else {
                // qc_lev picks one of the nine level columns, zero-padded: qc_lev 3 gives
                // spl_js03. The value is read as text, so "*" entries come back unchanged.
                String columnName = "spl_js" + String.format("%02d", DataRowUtils.getIntOrOld(dataRow, "qc_lev"));
                result.setString("spl_qty", drow.getString(columnName));
            }
        } else if (splSchType == 6) {
            String sql = "select org_code,spl_sch_code,seq,bat_b,bat_e,spl_jl01,spl_jl02,spl_jl03,spl_jl04,spl_jl05,spl_jl06,spl_jl07,spl_jl08,spl_jl09 from qc_spl_sch1916jl where spl_sch_code = :spl_sch_code"
                    + " and org_code = :org_code and bat_b <= :sd_mqty and bat_e >= :sd_mqty ";
            DataRow params = DataRowImpl.create();
            params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setNumeric("sd_mqty", sdMqty);
            DataRow drow = this.masterDaoHelper.selectOne(sql, params);
            if (drow == null) {
                throw new BusinessException(this.messageHelper.get("qc.msg.0074"));
            } else {
                // Same column choice as the js branch: qc_lev 7 gives spl_jl07, e.g. "9" for a
                // quantity of 100 in the default table.
                String columnName = "spl_jl" + String.format("%02d", DataRowUtils.getIntOrOld(dataRow, "qc_lev"));
                result.setString("spl_qty", drow.getString(columnName));
                // spl_lev 31 adds the k value, 32 adds the f value and 33 adds both, k first,
                // joined by a space into spl_value.
                int splLev = DataRowUtils.getIntOrOld(dataRow, "spl_lev");
                // K作用于spl_lev=31,33
                if (splLev == 31 || splLev == 33) {
                    // Uses the same org, scheme code and rounded quantity as the jl lookup, so k
                    // comes from the same lot-size range.
                    sql = "select org_code,spl_sch_code,seq,bat_b,bat_e,spl_k01,spl_k02,spl_k03,spl_k04,spl_k05,spl_k06,spl_k07,spl_k08,spl_k09 from qc_spl_sch1916jl_k where spl_sch_code = :spl_sch_code"
                            + " and org_code = :org_code and bat_b <= :sd_mqty and bat_e >= :sd_mqty ";
                    params = DataRowImpl.create();
                    params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
                    params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    params.setNumeric("sd_mqty", sdMqty);
                    drow = this.masterDaoHelper.selectOne(sql, params);
                    if (drow == null) {
                        throw new BusinessException(this.messageHelper.get("qc.msg.0074"));
                    } else {
                        columnName = "spl_k" + String.format("%02d", DataRowUtils.getIntOrOld(dataRow, "qc_lev"));
                        // spl_value is still unset at this point in the method, so the k value
                        // becomes the first entry.
                        result.setString("spl_value", result.existsAndNotNull("spl_value")
                                ? result.getString("spl_value") + " " + drow.getString(columnName)
                                : drow.getString(columnName));
                    }
                }
                // F作用于spl_lev=32,33
                if (splLev == 32 || splLev == 33) {
                    // Like the k lookup, this must find a matching range row or the whole method
                    // fails, even when the k value was already found.
                    sql = "select org_code,spl_sch_code,seq,bat_b,bat_e,spl_f01,spl_f02,spl_f03,spl_f04,spl_f05,spl_f06,spl_f07,spl_f08,spl_f09 from qc_spl_sch1916jl_f where spl_sch_code = :spl_sch_code"
                            + " and org_code = :org_code and bat_b <= :sd_mqty and bat_e >= :sd_mqty ";
                    params = DataRowImpl.create();
                    params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
                    params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    params.setNumeric("sd_mqty", sdMqty);
                    drow = this.masterDaoHelper.selectOne(sql, params);
                    if (drow == null) {
                        throw new BusinessException(this.messageHelper.get("qc.msg.0074"));
                    } else {
                        columnName = "spl_f" + String.format("%02d", DataRowUtils.getIntOrOld(dataRow, "qc_lev"));
                        // For spl_lev 33 the k value is already present, so f is appended after a
                        // space. With the default tables, a quantity of 100 and qc_lev 3 give "3.0
                        // 0.157".
                        result.setString("spl_value", result.notExistsOrIsEmpty("spl_value") ? drow.getString(columnName)
                                : result.getString("spl_value") + " " + drow.getString(columnName));
                    }

                }
            }
        }
        return result;
    }

    /**
     * Only builds tables in memory and returns them; nothing here reads or writes the database.
     * Any spl_sch_type other than 5 gets the jl, k and f tables.
     */
    @MasterTransactional
    public DataRow initData(DataRow params) {
        DataRow tableParams = DataRowImpl.create();
        if (params.getInt("spl_sch_type") == 5) {
            DataTable qcSplSch1916jsTable = new DataTable();
            // Ranges run 2..170, 171..288 and so on up to 999999, each starting one above the
            // previous end. So every whole quantity in 2..999999 falls in exactly one row, which
            // getSchResult's range query relies on.
            qcSplSch1916jsTable.add(row(2, 170, "*", "*", "*", "*", "80", "32", "12", "5", "3", "js"));
            qcSplSch1916jsTable.add(row(171, 288, "*", "*", "*", "192", "80", "32", "12", "6", "3", "js"));
            qcSplSch1916jsTable.add(row(289, 544, "*", "*", "512", "192", "80", "32", "16", "8", "3", "js"));
            qcSplSch1916jsTable.add(row(545, 960, "*", "*", "512", "192", "80", "40", "20", "10", "4", "js"));
            qcSplSch1916jsTable.add(row(961, 1632, "*", "1280", "512", "192", "96", "48", "24", "12", "5", "js"));
            qcSplSch1916jsTable.add(row(1633, 3072, "*", "1280", "512", "256", "128", "64", "32", "12", "5", "js"));
            qcSplSch1916jsTable.add(row(3073, 5440, "3072", "1280", "640", "320", "160", "80", "32", "12", "5", "js"));
            qcSplSch1916jsTable.add(row(5441, 9216, "4096", "1536", "768", "384", "192", "80", "32", "12", "5", "js"));
            qcSplSch1916jsTable.add(row(9217, 17408, "5120", "2048", "1024", "512", "192", "80", "32", "12", "5", "js"));
            qcSplSch1916jsTable
                    .add(row(17409, 30720, "6144", "2560", "1280", "512", "192", "80", "32", "12", "5", "js"));
            qcSplSch1916jsTable
                    .add(row(30721, 999999, "8192", "3072", "1280", "512", "192", "80", "32", "12", "5", "js"));
            tableParams.setObject("qcSplSch1916jsTable", qcSplSch1916jsTable);
        } else {
            DataTable qcSplSch1916jlTable = new DataTable();
            // The nine values fill spl_jl01..spl_jl09 in order, the columns getSchResult selects
            // by qc_lev.
            qcSplSch1916jlTable.add(row(2, 170, "113", "87", "64", "44", "29", "18", "9", "4", "2", "jl"));
            qcSplSch1916jlTable.add(row(171, 288, "113", "87", "64", "44", "29", "18", "9", "5", "2", "jl"));
            qcSplSch1916jlTable.add(row(289, 544, "113", "87", "64", "44", "29", "18", "11", "7", "2", "jl"));
            qcSplSch1916jlTable.add(row(545, 960, "113", "87", "64", "44", "29", "20", "13", "8", "3", "jl"));
            qcSplSch1916jlTable.add(row(961, 1632, "113", "87", "64", "44", "32", "23", "15", "9", "4", "jl"));
            qcSplSch1916jlTable.add(row(1633, 3072, "113", "87", "64", "49", "37", "26", "18", "9", "4", "jl"));
            qcSplSch1916jlTable.add(row(3073, 5440, "113", "87", "69", "54", "41", "29", "18", "9", "4", "jl"));
            qcSplSch1916jlTable.add(row(5441, 9216, "122", "92", "74", "58", "44", "29", "18", "9", "4", "jl"));
            qcSplSch1916jlTable.add(row(9217, 17408, "129", "100", "81", "64", "44", "29", "18", "9", "4", "jl"));
            qcSplSch1916jlTable.add(row(17409, 30720, "136", "113", "87", "64", "44", "29", "18", "9", "4", "jl"));
            qcSplSch1916jlTable.add(row(30721, 999999, "145", "113", "87", "64", "44", "29", "18", "9", "4", "jl"));
            tableParams.setObject("qcSplSch1916jlTable", qcSplSch1916jlTable);
            // k
            DataTable qcSplSch1916jlkTable = new DataTable();
            // Factors stay strings exactly as written (e.g. "3.0" not "3"), so getSchResult
            // returns this text unchanged in spl_value.
            qcSplSch1916jlkTable.add(row(2, 170, "3.51", "3.27", "3.0", "2.69", "2.4", "2.05", "1.64", "1.21", "1.2", "k"));
            qcSplSch1916jlkTable.add(row(171, 288, "3.51", "3.27", "3.0", "2.69", "2.4", "2.05", "1.64", "1.33", "1.2", "k"));
            qcSplSch1916jlkTable.add(row(289, 544, "3.51", "3.27", "3.0", "2.69", "2.4", "2.05", "1.77", "1.15", "1.2", "k"));
            qcSplSch1916jlkTable.add(row(545, 960, "3.51", "3.27", "3.0", "2.69", "2.4", "2.14", "1.86", "1.56", "1.21", "k"));
            qcSplSch1916jlkTable
                    .add(row(961, 1632, "3.51", "3.27", "3.0", "2.69", "2.46", "2.21", "1.93", "1.64", "1.21", "k"));
            qcSplSch1916jlkTable
                    .add(row(1633, 3072, "3.51", "3.27", "3.07", "2.79", "2.56", "2.32", "2.05", "1.64", "1.21", "k"));
            qcSplSch1916jlkTable
                    .add(row(3073, 5440, "3.51", "3.32", "3.12", "2.86", "2.63", "2.4", "2.05", "1.64", "1.21", "k"));
            qcSplSch1916jlkTable
                    .add(row(5441, 9216, "3.58", "3.4", "3.21", "2.91", "2.69", "2.4", "2.05", "1.64", "1.21", "k"));
            qcSplSch1916jlkTable
                    .add(row(9217, 17408, "3.64", "3.46", "3.27", "3", "2.69", "2.4", "2.05", "1.64", "1.21", "k"));
            qcSplSch1916jlkTable
                    .add(row(17409, 30720, "3.69", "3.51", "3.27", "3", "2.69", "2.4", "2.05", "1.64", "1.21", "k"));
            qcSplSch1916jlkTable
                    .add(row(30721, 999999, "3.76", "3.51", "3.27", "3", "2.69", "2.4", "2.05", "1.64", "1.21", "k"));
            tableParams.setObject("qcSplSch1916jlkTable", qcSplSch1916jlkTable);
            // F
            DataTable qcSplSch1916jlfTable = new DataTable();
            // Same ranges as the jl and k tables, so one rounded quantity selects matching rows in
            // all three tables.
            qcSplSch1916jlfTable
                    .add(row(2, 170, "3.51", "0.145", "0.157", "0.174", "0.193", "0.222", "0.37", "0.37", "0.707", "f"));
            qcSplSch1916jlfTable
                    .add(row(171, 288, "3.51", "0.145", "0.157", "0.174", "0.193", "0.222", "0.37", "0.333", "0.707", "f"));
            qcSplSch1916jlfTable
                    .add(row(289, 544, "3.51", "0.145", "0.157", "0.174", "0.193", "0.222", "0.333", "0.301", "0.707", "f"));
            qcSplSch1916jlfTable
                    .add(row(545, 960, "3.51", "0.145", "0.157", "0.174", "0.193", "0.214", "0.301", "0.283", "0.435", "f"));
            qcSplSch1916jlfTable
                    .add(row(961, 1632, "3.51", "0.145", "0.157", "0.174", "0.188", "0.208", "0.283", "0.271", "0.37", "f"));
            qcSplSch1916jlfTable
                    .add(row(1633, 3072, "3.51", "0.145", "0.154", "0.168", "0.182", "0.199", "0.271", "0.271", "0.37", "f"));
            qcSplSch1916jlfTable
                    .add(row(3073, 5440, "3.51", "0.143", "0.152", "0.165", "0.177", "0.193", "0.271", "0.271", "0.37", "f"));
            qcSplSch1916jlfTable
                    .add(row(5441, 9216, "3.58", "0.14", "0.148", "0.162", "0.174", "0.193", "0.271", "0.271", "0.37", "f"));
            qcSplSch1916jlfTable
                    .add(row(9217, 17408, "3.64", "0.138", "0.145", "0.157", "0.174", "0.193", "0.271", "0.271", "0.37", "f"));
            qcSplSch1916jlfTable
                    .add(row(17409, 30720, "3.69", "0.136", "0.145", "0.157", "0.174", "0.193", "0.271", "0.271", "0.37", "f"));
            qcSplSch1916jlfTable
                    .add(row(30721, 999999, "3.76", "0.136", "0.145", "0.157", "0.174", "0.193", "0.271", "0.271", "0.37", "f"));
            tableParams.setObject("qcSplSch1916jlfTable", qcSplSch1916jlfTable);
        }
        return tableParams;
    }

    /**
     * key builds the column names: key "k" gives spl_k01..spl_k09, the columns getSchResult reads
     * from qc_spl_sch1916jl_k. Only the bounds and the nine values are set; the org, scheme code
     * and seq columns are not filled here.
     */
    private ScriptParams row(Integer batb, Integer bate, String spl01, String spl02, String spl03, String spl04,
            String spl05, String spl06, String spl07, String spl08, String spl09, String key) {
        // Each row is marked INSERT_OR_UPDATE for the script layer that receives the tables.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setInt("bat_b", batb);
        dataRow.setInt("bat_e", bate);
        dataRow.setString("spl_" + key + "01", spl01);
        dataRow.setString("spl_" + key + "02", spl02);
        dataRow.setString("spl_" + key + "03", spl03);
        dataRow.setString("spl_" + key + "04", spl04);
        dataRow.setString("spl_" + key + "05", spl05);
        dataRow.setString("spl_" + key + "06", spl06);
        dataRow.setString("spl_" + key + "07", spl07);
        dataRow.setString("spl_" + key + "08", spl08);
        dataRow.setString("spl_" + key + "09", spl09);
        return dataRow;
    }

    private void checkRow(DataRow row, String modelCode) {
        // 检查起至值
        if (row.existsAndNotNull("bat_b") && row.existsAndNotNull("bat_e")) {
            // The range check runs only when both bounds are present. Equal bounds fail too: bat_b
            // 100 with bat_e 100 raises qc.msg.0025 with both values.
            if (NumberUtils.greaterEqual(row.getNumeric("bat_b"), row.getNumeric("bat_e"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0025",
                        NumberUtils.toStr(row.getNumeric("bat_b")), NumberUtils.toStr(row.getNumeric("bat_e"))));
            }
        }
        // An unrecognised model code leaves key empty, so the loop checks columns spl_01..spl_09.
        String key = "";
        if (Objects.equals(modelCode, "qc_spl_sch1916js")) {
            key = "js";
        } else if (Objects.equals(modelCode, "qc_spl_sch1916jl")) {
            key = "jl";
        } else if (Objects.equals(modelCode, "qc_spl_sch1916jl_k")) {
            key = "k";
        } else if (Objects.equals(modelCode, "qc_spl_sch1916jl_f")) {
            key = "f";
        }
        // 检查标准值
        for (int i = 0; i < 9; i++) {
            String columnName = "spl_" + key + String.format("%02d", i + 1);
            if (row.existsAndNotNull(columnName)) {
                this.qcSplSchCommonService.checkSpl(row.getString(columnName), columnName, modelCode);
            }
        }
    }
}
