/*
 * Covers the overlap checks that afterImport runs on shift details imported from Excel in virtual
 * mode. The params give the shift type (1 by day, 2 by week) and, under bs_shift_dt, the rows
 * already in the grid. The result carries the Excel rows under result_data, and the model writes
 * any error into each row's _error_message_. The first test expects the second of two overlapping
 * Excel rows to be flagged. The second expects a weekly row that starts exactly where a grid row
 * ends to be accepted.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.imports.ImportHelper;

import org.junit.jupiter.api.Test;

/**
 * 班次明细 Excel 导入 (按天): 导入的行彼此时间重叠时, 后一行报错; (按周) 与表格中的班次首尾相接不算重叠
 */
class BsShiftModelTest {

    @Test
    void overlappingImportedRowsAreRejected() {
        TestDb db = new TestDb("t002_bs_shift");
        BsShiftModel model = db.wireModel(new BsShiftModel(), mock(ImportHelper.class));

        DataTable grid = new DataTable();
        // The grid row from 08:00 to 10:00 overlaps neither Excel row, so the only clash is
        // between the two Excel rows.
        grid.add(detail("08:00", "10:00"));
        DataTable excel = new DataTable();
        excel.add(detail("12:00", "14:00"));
        // 13:00–15:00 overlaps 12:00–14:00 by one hour. Being the later row, it is the one
        // flagged.
        excel.add(detail("13:00", "15:00"));
        DataRow importParams = DataRowImpl.create();
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_shift_dt");
        importParams.setString("virtual_import", "y");
        importParams.setInt("shift_type", 1);
        importParams.setObject("bs_shift_dt", grid);
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", excel);
        model.afterImport(importParams, result);

        // An accepted row gets an empty message rather than the null that detail set.
        assertEquals("", excel.get(0).getString("_error_message_"));
        assertEquals("bs.msg.0107", excel.get(1).getString("_error_message_"));
    }

    @Test
    void weeklyImportedRowStartingWhereAGridRowEndsIsAccepted() {
        TestDb db = new TestDb("t002_bs_shift");
        BsShiftModel model = db.wireModel(new BsShiftModel(), mock(ImportHelper.class));

        DataTable grid = new DataTable();
        grid.add(detail("08:00", "12:00"));
        // Both rows are on wday 1, so they fall on the same day of the week and their times are
        // compared.
        grid.get(0).setInt("wday", 1);
        DataTable excel = new DataTable();
        // This row starts at 12:00, exactly where the grid row ends. Touching ends must not count
        // as an overlap.
        excel.add(detail("12:00", "17:00"));
        excel.get(0).setInt("wday", 1);
        DataRow importParams = DataRowImpl.create();
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_shift_dt");
        importParams.setString("virtual_import", "y");
        importParams.setInt("shift_type", 2);
        importParams.setObject("bs_shift_dt", grid);
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", excel);
        model.afterImport(importParams, result);

        assertEquals("", excel.get(0).getString("_error_message_"));
    }

    private static DataRowImpl detail(final String shiftB, final String shiftE) {
        DataRowImpl row = new DataRowImpl();
        row.setString("shift_b", shiftB);
        row.setString("shift_e", shiftE);
        // The message starts as null, so the assertions can only pass if afterImport writes a
        // value.
        row.setNull("_error_message_");
        return row;
    }
}
