/*
 * Runs BsWpmtrlModel.afterImport in virtual import mode and reads _error_message_ on each file
 * row. One test uses phase_type 5, where the process is looked up through a stubbed checkData and
 * BOM tables exist but hold no rows. The other uses phase_type 1 with four rows, to show that a
 * substitute failing the check does not stop the rows that follow it.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsBomMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsBomTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.imports.ImportHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * 工序物料导入 (虚拟导入, 组装阶段): 表格中还没有明细时只检查文件中的行; 一行报错后其余行仍逐行检查
 */
class BsWpmtrlModelTest {

    @Test
    void assemblyImportWithoutGridRowsChecksTheFileRows() {
        TestDb db = new TestDb("t002_bs_wpmtrl");
        // The BOM tables are created but left empty, so there are no existing detail rows to
        // compare against.
        db.create(new BsBomTable(), new BsBomMtrlTable());
        DataRow wp = DataRowImpl.create();
        wp.setInt("wp_work_type", 1);
        // Any bs_wp lookup returns wp_work_type 1, so the process in the file row resolves without
        // a bs_wp table.
        when(db.checkHelper.checkData(eq("bs_wp"), any(DataRow.class), anyLong())).thenReturn(wp);
        BsWpmtrlModel model = db.wireModel(new BsWpmtrlModel(), mock(ImportHelper.class));

        DataRowImpl row = new DataRowImpl();
        row.setString("wp_code", "W1");
        row.setString("mtrl_code", "A");
        row.setString("is_main", "y");
        row.setString("main_code", "A");
        row.setNumeric("dosage", BigDecimal.ONE);
        row.setString("auto_mp", "y");
        row.setString("auto_ld", "y");
        DataTable file = new DataTable();
        file.add(row);
        DataRow importParams = DataRowImpl.create();
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_wpmtrl_dt");
        importParams.setString("virtual_import", "y");
        // phase_type 5 selects the path under test; bom_ver is sent as null, so no version is
        // given.
        importParams.setInt("phase_type", 5);
        importParams.setString("org_code", "001");
        importParams.setString("prod_code", "P1");
        importParams.setNull("bom_ver");
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", file);
        model.afterImport(importParams, result);
        // A single self-referencing main material with dosage 1 must pass with no error message.
        assertTrue(row.notExistsOrIsEmpty("_error_message_"));
    }

    @Test
    void rowsAfterAFailedSubstituteAreStillChecked() {
        TestDb db = new TestDb("t002_bs_wpmtrl");
        BsWpmtrlModel model = db.wireModel(new BsWpmtrlModel(), mock(ImportHelper.class));

        // Row A is the main material with dosage 1. Rows C and D name Z as their main, and Z is
        // not in the file. Row B names A but has dosage 3, not 1. D repeats C's case after B's
        // failure.
        DataTable file = new DataTable();
        file.add(material("A", "y", "A", 1));
        file.add(material("C", "n", "Z", 0));
        file.add(material("B", "n", "A", 3));
        file.add(material("D", "n", "Z", 0));
        DataRow importParams = DataRowImpl.create();
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_wpmtrl_dt");
        importParams.setString("virtual_import", "y");
        importParams.setInt("phase_type", 1);
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", file);
        model.afterImport(importParams, result);
        // The main row A is expected to carry an empty error message.
        assertEquals("", file.get(0).getString("_error_message_"));
        // C and D both get bs.msg.0233 and B gets bs.msg.0732. D's result proves the rows after B
        // were still checked.
        assertEquals("bs.msg.0233", file.get(1).getString("_error_message_"));
        assertEquals("bs.msg.0732", file.get(2).getString("_error_message_"));
        assertEquals("bs.msg.0233", file.get(3).getString("_error_message_"));
    }

    private static DataRowImpl material(final String mtrlCode, final String isMain, final String mainCode, final int dosage) {
        DataRowImpl row = new DataRowImpl();
        row.setString("wp_code", "W1");
        row.setString("mtrl_code", mtrlCode);
        row.setString("is_main", isMain);
        row.setString("main_code", mainCode);
        row.setNumeric("dosage", BigDecimal.valueOf(dosage));
        // Every row starts with prod_dosage 0 and a null error message.
        row.setNumeric("prod_dosage", BigDecimal.ZERO);
        row.setNull("_error_message_");
        return row;
    }
}
