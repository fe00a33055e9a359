/*
 * Checks that resubmitting a header already marked as the default SKU, with its default flag
 * unchanged, is not treated as a second default for the material. The update renames the SKU, and
 * the new name is read back from bs_mtrl_sku_hd.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMtrlSkuDtTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlSkuHdTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

/**
 * 物料 SKU 维护: 已是默认 SKU 的表头再次以默认送出时, 不算与自己重复
 */
class BsMtrlSkuHdModelTest {

    @Test
    void defaultSkuMaySendItsDefaultFlagAgain() {
        TestDb db = new TestDb("t002_bs_mtrl_sku_hd");
        db.create(new BsMtrlSkuHdTable(), new BsMtrlSkuDtTable());
        db.insert("bs_mtrl_sku_hd", Map.of("org_code", "001", "mtrl_code", "M1", "sku_code", "S1", "sku_name", "S1", "is_defsku", "y"));
        BsMtrlSkuHdModel model = db.wireModel(new BsMtrlSkuHdModel());
        // 模型自带同名的 masterDaoHelper 字段, 父类的另外接上
        Field daoHelper = ReflectionUtils.findField(MasterDataModel.class, "masterDaoHelper");
        ReflectionUtils.makeAccessible(daoHelper);
        ReflectionUtils.setField(daoHelper, model, db.masterDaoHelper());

        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "001");
        row.setString("old_mtrl_code", "M1");
        row.setString("old_sku_code", "S1");
        // is_defsku is y on both the new and the old side, which keeps the default flag unchanged.
        // That is the case that must not clash with itself.
        row.setString("is_defsku", "y");
        row.setString("old_is_defsku", "y");
        row.setString("sku_name", "Renamed");
        row.setString("old_sku_name", "S1");
        DataTable rows = new DataTable();
        rows.add((DataRowImpl) row);
        model.update(rows);
        // The new name can only appear if the default check let the row through.
        assertEquals("Renamed", db.jdbc.queryForObject("select sku_name from bs_mtrl_sku_hd", Map.of(), String.class));
    }
}
