package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsNgItemPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsNgItemTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.InterceptHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 不良项目维护: 每个不良项目带一行 PCB 属性 (缺陷分类), 删除项目时一并删除
 */
class BsNgItemModelTest {

    @Test
    void defectItemKeepsItsPcbRowUntilDeleted() {
        TestDb db = new TestDb("t002_bs_ng_item");
        db.create(new BsNgItemTable(), new BsNgItemPcbTable(), new ImsOrgTable());
        db.createKeyTable("mes_mo_lbwp_qc", "org_code", "ng_item_code");
        Object dao = db.masterDaoHelper();
        AppBeanContext context = db.wire(new AppBeanContext(), ReflectionTestUtils.getField(dao, "modelCacheHelper"), mock(InterceptHelper.class));
        BsNgItemModel model = db.wire(new BsNgItemModel(), db.jdbc, context, ReflectionTestUtils.getField(dao, "configHelper"),
                ReflectionTestUtils.getField(dao, "uuidHelper"), ReflectionTestUtils.getField(dao, "modelCacheHelper"),
                ReflectionTestUtils.getField(dao, "requestHelper"), ReflectionTestUtils.getField(dao, "sqlConvertHelper"),
                mock(AuthorityHelper.class), mock(ColumnMapHelper.class), mock(SqlTrackerHelper.class));

        DataRow item = DataRowImpl.create();
        item.setString("_update_type_", "insert");
        item.setString("org_code", "001");
        item.setString("ng_item_code", "NG1");
        item.setString("ng_item_name", "Short");
        model.update(table(item));
        assertEquals(List.of("NG1/0"), db.jdbc.queryForList("select ng_item_code||'/'||ng_item_type from bs_ng_item_pcb", Map.of(), String.class));

        DataRow delete = DataRowImpl.create();
        delete.setString("_update_type_", "delete");
        delete.setString("old_org_code", "001");
        delete.setString("old_ng_item_code", "NG1");
        model.update(table(delete));
        assertEquals(0, db.jdbc.queryForObject("select count(*) from bs_ng_item_pcb", Map.of(), Integer.class));
    }

    private static DataTable table(final DataRow row) {
        DataTable table = new DataTable();
        table.add(row);
        return table;
    }
}
