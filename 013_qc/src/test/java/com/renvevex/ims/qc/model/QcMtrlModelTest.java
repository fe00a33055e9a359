/*
 * Imports material M1 through QcMtrlModel.afterUpdateRow with an insert event, the sampling-type
 * template being two items of which only seq 2 carries the us_qctp flag, and captures what is
 * written to qc_mtrl_prj_mas. The first row written there must carry seq 2, tying the flag row to
 * item B.
 */
package com.renvevex.ims.qc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 物料导入时按抽样类型复制检验项目: 机加标记行 (qc_mtrl_prj_mas) 与复制的检验项目以 seq 对应
 */
class QcMtrlModelTest {

    @Test
    @SuppressWarnings("unchecked")
    void importKeepsTheFlagRowOnItsTemplateItem() {
        DataTable template = new DataTable();
        template.add((DataRowImpl) DataRowImpl.create().setInt("seq", 1).setString("spl_prj_code", "A"));
        template.add((DataRowImpl) DataRowImpl.create().setInt("seq", 2).setString("spl_prj_code", "B").setString("us_qctp", "y"));
        // An anonymous subclass overrides getSplTypeTable, so the template comes from the test
        // rather than from the database.
        QcMtrlModel model = new QcMtrlModel() {
            @Override
            protected DataTable getSplTypeTable(final DataRow params) {
                return template;
            }
        };
        MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);
        // Any other select sees no rows.
        when(masterDaoHelper.select(anyString(), any(DataRow.class))).thenReturn(new DataTable());
        CheckHelper checkHelper = mock(CheckHelper.class);
        // Every three-argument checkData returns pspl_fst_type 0 and global_id G1.
        when(checkHelper.checkData(anyString(), any(DataRow.class), anyLong()))
                .thenReturn(DataRowImpl.create().setInt("pspl_fst_type", 0).setString("global_id", "G1"));
        ReflectionTestUtils.setField(model, "masterDaoHelper", masterDaoHelper);
        ReflectionTestUtils.setField(model, "checkHelper", checkHelper);
        // _import_type_ y marks the row as an imported one.
        DataRow mtrl = DataRowImpl.create().setString("org_code", "001").setString("mtrl_code", "M1")
                .setString("spl_type_code", "T1").setString("_import_type_", "y");

        // The same row serves as both the new and the old row, and insert is the update type.
        model.afterUpdateRow(new UpdateRowEventObject(model, new DataTable(), mtrl, mtrl, "insert"));

        // The captor is built from the raw Collection class, which is why the test suppresses
        // unchecked warnings.
        ArgumentCaptor<Collection<DataRow>> mas = ArgumentCaptor.forClass(Collection.class);
        verify(masterDaoHelper).insertTable(eq("qc_mtrl_prj_mas"), mas.capture());
        // seq 2 is B's seq in the template; a flag row numbered apart from its item would fail
        // here.
        assertEquals(2, mas.getValue().iterator().next().getInt("seq"));
    }
}
