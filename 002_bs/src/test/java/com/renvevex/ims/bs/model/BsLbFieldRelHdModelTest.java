/*
 * Calls BsLbFieldRelHdModel.afterImport directly with virtual-import parameters and a result that
 * holds two imported rows. It then checks the error left on the second row. ImportHelper is mocked
 * and no table is created for this test.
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
 * 标签字段对应: 虚拟导入明细时重复的字段键值与字段名称标为错误, 没有字段名称的行不影响检查
 */
class BsLbFieldRelHdModelTest {

    @Test
    void importedRowsWithoutFieldNameAreChecked() {
        TestDb db = new TestDb("t002_bs_lb_field_rel_hd");
        BsLbFieldRelHdModel model = db.wireModel(new BsLbFieldRelHdModel(), mock(ImportHelper.class));

        DataTable rows = new DataTable();
        // The first row has key 1 and no field_name; the second repeats key 1 with field_name Qty.
        rows.add(DataRowImpl.create().setNull("_error_message_").setInt("lb_field_rel_key", 1));
        rows.add(DataRowImpl.create().setNull("_error_message_").setInt("lb_field_rel_key", 1).setString("field_name", "Qty"));
        DataRow params = DataRowImpl.create();
        params.setString("step", "import");
        params.setString("model_code", "bs_lb_field_rel_dt");
        // The model code is the detail table name and virtual_import is y, the case the duplicate
        // check is expected to run in.
        params.setString("virtual_import", "y");
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", rows);
        model.afterImport(params, result);

        // The second row should carry the message key common.record.multi.column.exists even
        // though the first row has no field_name.
        assertEquals("common.record.multi.column.exists", rows.get(1).getString("_error_message_"));
    }
}
