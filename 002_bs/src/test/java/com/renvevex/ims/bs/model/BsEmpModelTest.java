/*
 * Checks a virtual import of employee post rows. A row carrying ps_code and gop_code must still
 * run the total_qty check, and that check's exception message must be written into the row's
 * _error_message_ instead of failing the import.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsPostRgopTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.imports.ImportHelper;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 员工岗位明细导入 (虚拟导入): 填了岗位工序序号的行也检查批准数与总数值
 */
class BsEmpModelTest {

    @Test
    void quantitiesOfARowWithProcessAreChecked() {
        TestDb db = new TestDb("t002_bs_emp");
        db.create(new BsPostRgopTable());
        // A matching post row for org 001, P1 and G1.
        db.insert("bs_post_rgop", Map.of("org_code", "001", "ps_code", "P1", "gop_code", "G1"));
        DataRow found = DataRowImpl.create();
        found.setString("ps_name", "P1");
        found.setString("gop_name", "G1");
        found.setInt("gop_level", 1);
        // Every checkData lookup returns the found row, and checkNumberDataRow on total_qty always
        // throws, so any call to that check shows up in the row.
        when(db.checkHelper.checkData(any(DataRow.class))).thenReturn(found);
        doThrow(new BusinessException("total below approved")).when(db.checkHelper)
                .checkNumberDataRow(any(), eq("total_qty"), anyLong(), any(BigDecimal.class), any(BigDecimal.class));
        BsEmpModel model = db.wireModel(new BsEmpModel(), mock(ImportHelper.class));

        DataRowImpl row = new DataRowImpl();
        row.setString("ps_code", "P1");
        row.setString("gop_code", "G1");
        row.setNumeric("aup_qty", BigDecimal.valueOf(5));
        row.setNumeric("total_qty", BigDecimal.valueOf(3));
        // _error_message_ starts null, so the assertion can pass only if afterImport writes it.
        row.setNull("_error_message_");
        DataTable rows = new DataTable();
        rows.add(row);
        DataRow importParams = DataRowImpl.create();
        // Import step with virtual_import 'y' for org 001, and the imported rows passed in
        // result_data.
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_emp_post");
        importParams.setString("virtual_import", "y");
        importParams.setString("org_code", "001");
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", rows);
        model.afterImport(importParams, result);

        assertEquals("total below approved", row.getString("_error_message_"));
    }
}
