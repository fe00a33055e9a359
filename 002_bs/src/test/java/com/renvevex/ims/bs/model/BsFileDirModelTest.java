/*
 * Seeds directory D1 with child D2 linked through parent_dir_code, and stubs the directory lookup
 * to read the real table. It then submits a delete of D1. The model must throw bs.msg.1217 and
 * both directories must remain, which shows the child check runs before the delete.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsFileDirTable;
import com.renvevex.ims.bs.dbinit.table.BsFileTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 文件目录: 目录下还有文件或子目录时不能删除
 */
class BsFileDirModelTest {

    @Test
    void directoryWithSubdirectoryIsKept() {
        TestDb db = new TestDb("t002_bs_file_dir");
        db.create(new BsFileDirTable(), new BsFileTable());
        db.insert("bs_file_dir", Map.of("dir_code", "D1", "dir_name", "D1"));
        // D2 is the only content of D1 and bs_file has no rows, so the refusal can come only from
        // the subdirectory.
        db.insert("bs_file_dir", Map.of("dir_code", "D2", "dir_name", "D2", "parent_dir_code", "D1"));
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // Looks up the directory by dir_code from the given row, returning the stored D1.
        when(db.checkHelper.checkData(eq("bs_file_dir"), any(DataRow.class), anyLong())).thenAnswer(inv -> masterDaoHelper.selectOne(
                "select * from bs_file_dir where dir_code = :dir_code", (DataRow) inv.getArgument(1)));
        BsFileDirModel model = db.wireModel(new BsFileDirModel());

        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "delete");
        // The delete row carries only the old key value.
        row.setString("old_dir_code", "D1");
        DataTable table = new DataTable();
        table.add(row);
        assertEquals("bs.msg.1217", assertThrows(BusinessException.class, () -> model.update(table)).getMessage());
        // Both rows survive, showing that neither D1 nor its child was removed.
        assertEquals(List.of("D1", "D2"), db.jdbc.queryForList("select dir_code from bs_file_dir order by dir_code", Map.of(), String.class));
    }
}
