/*
 * Runs the switch-device layer import checks through the model's import hooks, using a test table
 * and a mocked ImportHelper. The first test goes through afterDataParser with spreadsheet rows
 * whose headers are mapped to fields by column_maps. The second goes through afterImport with
 * already typed rows. Each row's _error_message_ starts null, and the checks leave either a
 * message key or an empty string.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsSwhDevlayerTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.imports.ImportHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 道岔设备层导入: 关联组只与同一设备的层比对; 未导入关联组列时照常检查其余行
 */
class BsSwhDevModelTest {

    private BsSwhDevModel model;

    @BeforeEach
    void setUp() {
        TestDb db = new TestDb("t002_bs_swh_dev");
        db.create(new BsSwhDevlayerTable());
        model = db.wireModel(new BsSwhDevModel(), mock(ImportHelper.class));
    }

    @Test
    void linkGroupOfAnotherDeviceIsRejected() {
        DataTable source = new DataTable();
        // D1 points its link group at 2, but group 2 exists only on D2, so the match must fail for
        // D1.
        source.add(excelRow("D1", "1", "2"));
        source.add(excelRow("D2", "2", null));
        DataRow importParams = DataRowImpl.create();
        importParams.setString("model_code", "bs_swh_devlayer");
        importParams.setString("virtual_import", "n");
        // Each header=field pair maps a spreadsheet column to a layer field; for example, link
        // becomes swh_devlink_grp.
        importParams.setString("column_maps", "dev=swh_dev_code,no=swh_devlayer_no,grp=swh_devlayer_grp,link=swh_devlink_grp,num=shwloc_num");
        model.afterDataParser(importParams, source, null);

        assertEquals("bs.msg.2212", source.get(0).getString("_error_message_"));
        // An empty string rather than null shows the row was checked and passed.
        assertEquals("", source.get(1).getString("_error_message_"));
    }

    @Test
    void virtualImportWithoutLinkGroupColumn() {
        DataRowImpl layer = new DataRowImpl();
        layer.setString("swh_dev_code", "D1");
        layer.setLong("swh_devlayer_no", 1);
        layer.setLong("swh_devlayer_grp", 1);
        layer.setNull("_error_message_");
        // These rows have no swh_devlink_grp column at all, yet the check must still run over
        // them.
        DataTable rows = new DataTable();
        rows.add(layer);
        DataRow importParams = DataRowImpl.create();
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_swh_devlayer");
        importParams.setString("virtual_import", "y");
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", rows);
        model.afterImport(importParams, result);

        assertEquals("", layer.getString("_error_message_"));
    }

    private static DataRowImpl excelRow(final String dev, final String grp, final String link) {
        DataRowImpl row = new DataRowImpl();
        row.setString("dev", dev);
        row.setString("no", "1");
        row.setString("grp", grp);
        if (link != null) {
            row.setString("link", link);
        }
        row.setString("num", "1");
        // Starting at null lets the assertions tell a checked row from an untouched one.
        row.setNull("_error_message_");
        return row;
    }
}
