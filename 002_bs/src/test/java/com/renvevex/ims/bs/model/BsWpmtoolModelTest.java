/*
 * Runs BsWpmtoolModel.afterImport in virtual import mode on three tool rows held in memory, then
 * reads the per-row _error_message_ to confirm that checking continues past a failing row. No
 * tables are created; the rows are passed in through result_data.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.imports.ImportHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * 工序治具导入 (虚拟导入): 每一行都检查, 某行出错后其后各行照样检查
 */
class BsWpmtoolModelTest {

    @Test
    void rowsAfterASubstituteWithAnotherDosageAreStillChecked() {
        TestDb db = new TestDb("t002_bs_wpmtool");
        // Only an ImportHelper mock is wired, because nothing here is read from the database.
        BsWpmtoolModel model = db.wireModel(new BsWpmtoolModel(), mock(ImportHelper.class));
        DataTable file = new DataTable();
        file.add(tool("M1", "y", "M1", 2));
        // 替代料用量 3 不等于主料用量 2
        file.add(tool("M2", "n", "M1", 3));
        // 替代料以自己为主料
        file.add(tool("M3", "n", "M3", 0));
        DataRow importParams = DataRowImpl.create();
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_wpmtool_dt");
        // virtual_import = y keeps the import to row checks, with results written back onto each
        // row of result_data.
        importParams.setString("virtual_import", "y");
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", file);
        model.afterImport(importParams, result);
        // The third row (index 2) must still get bs.msg.2210 even though the second row has
        // already failed its dosage check.
        assertEquals("bs.msg.2210", file.get(2).getString("_error_message_"));
    }

    private static DataRowImpl tool(final String mmdCode, final String isMainMmd, final String mainMmdCode, final int dosage) {
        DataRowImpl row = new DataRowImpl();
        row.setString("wp_code", "W1");
        row.setString("mmd_code", mmdCode);
        row.setString("is_main_mmd", isMainMmd);
        row.setString("main_mmd_code", mainMmdCode);
        row.setNumeric("dosage", BigDecimal.valueOf(dosage));
        return row;
    }
}
