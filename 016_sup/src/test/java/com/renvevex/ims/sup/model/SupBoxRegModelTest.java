/*
 * Runs SupBoxRegModel against a TestDb schema created for each test. Rows are inserted directly,
 * and the model is wired either by reflection or through wireModel with mocked services. The tests
 * cover the LPN list offered by preLpnList and a box insert followed by an edit through update.
 * They also cover the supplier limits on getDataLists, getPrintLpnData and packingBoxSubmit.
 */
package com.renvevex.ims.sup.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsSupAccTable;
import com.renvevex.ims.bs.dbinit.table.BsSupTable;
import com.renvevex.ims.bs.dbinit.view.ViCreatedNameView;
import com.renvevex.ims.bs.dbinit.view.ViUpdatedNameView;
import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.sup.dbinit.table.SupBoxLpnTable;
import com.renvevex.ims.sup.dbinit.table.SupBoxRegTable;
import com.renvevex.ims.sup.dbinit.table.SupLpnRegTable;
import com.renvevex.ims.sup.service.SupService;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;
import com.renvevex.ims.system.dbinit.table.ImsUserTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 供应商装箱: 可装入箱子的LPN是本组织、本供应商、本物料已打印且未使用的LPN; 供应商用户按编码取箱号与LPN时只得到本供应商的
 */
class SupBoxRegModelTest {

    /**
     * One table definition both creates the LPN table and names it in the lpn helper, so the two
     * agree.
     */
    private final SupLpnRegTable lpnRegTable = new SupLpnRegTable();

    @Test
    void onlyPrintedUnusedLpnsOfTheSupplierAndMaterialCanBePacked() {
        // Each LPN differs from L1 in one respect: L2 is unprinted, L3 is used, L4 belongs to S2
        // and L5 is material M2.
        TestDb db = new TestDb("zt_sup_box");
        db.create(lpnRegTable);
        lpn(db, "L1", "S1", "M1", "y", "n");
        lpn(db, "L2", "S1", "M1", "n", "n");
        lpn(db, "L3", "S1", "M1", "y", "y");
        lpn(db, "L4", "S2", "M1", "y", "n");
        lpn(db, "L5", "S1", "M2", "y", "n");
        SupBoxRegModel model = new SupBoxRegModel();
        // The model is created with new, so its fields are set by reflection, with CheckHelper
        // left as a bare mock.
        ReflectionTestUtils.setField(model, "checkHelper", mock(CheckHelper.class));
        ReflectionTestUtils.setField(model, "masterDaoHelper", db.masterDaoHelper());

        Params params = new Params();
        params.setString("org_code", "O1");
        params.setString("sup_code", "S1");
        params.setString("mtrl_code", "M1");
        DataTable lpns = model.preLpnList(params);

        assertEquals(1, lpns.size());
        assertEquals("L1", lpns.get(0).getString("lpn"));
    }

    @Test
    void boxWithEnteredCodeIsSavedAndEditOfABoxIsAccepted() {
        TestDb db = new TestDb("zt_sup_box_reg");
        db.create(new SupBoxRegTable(), new SupBoxLpnTable(), new ImsLogTable(), new ImsLogDataTable(), new ImsOrgTable());
        // B0 is stored with only its org and box code, so it has no remark before the edit.
        db.insert("sup_box_reg", Map.of("org_code", "O1", "box_code", "B0"));
        SupService supService = mock(SupService.class);
        // The mocked power check reports the caller as a supplier user.
        when(supService.checkUserSupPower()).thenReturn(DataRowImpl.create().setString("sup_user", "y"));
        SupBoxRegModel model = db.wireModel(new SupBoxRegModel(), mock(SupUtilService.class), supService);

        DataRow insert = DataRowImpl.create();
        insert.setString("_update_type_", "insert");
        insert.setString("org_code", "O1");
        insert.setString("box_code", "B1");
        insert.setInt("m_qty", 1);
        insert.setNumeric("box_qty", new BigDecimal(10));
        DataTable table = new DataTable();
        table.add(insert);
        // The insert runs first, so both boxes exist before the edit.
        model.update(table);

        DataRow update = DataRowImpl.create();
        update.setString("_update_type_", "update");
        // The edit names B0 through old_box_code and gives its old remark as null, the value B0
        // was stored with.
        update.setString("old_box_code", "B0");
        update.setNull("old_remark");
        update.setString("remark", "x");
        table = new DataTable();
        table.add(update);
        model.update(table);

        // B1 comes back with 10, the box_qty entered, not the 1 put in m_qty. B0 comes back with
        // quantity 0 and the new remark x.
        assertEquals(List.of("B0/0/x", "B1/10/"), db.jdbc.queryForList(
                "select box_code||'/'||round(m_qty)||'/'||coalesce(remark,'') from sup_box_reg order by box_code", Map.of(), String.class));
    }

    @Test
    void supplierUserGetsBoxesAndLpnsOfItsOwnSupplierOnly() {
        TestDb db = new TestDb("zt_sup_box_reg_acc");
        db.create(new SupBoxRegTable(), new SupBoxLpnTable(), lpnRegTable, new BsSupAccTable(), new BsMtrlTable(), new BsSupTable(),
                new ImsOrgTable(), new ImsUserTable());
        db.exec("create view vi_created_name as " + new ViCreatedNameView().getBody(),
                "create view vi_updated_name as " + new ViUpdatedNameView().getBody());
        // Only S1 is linked to user code test.
        db.insert("bs_sup_acc", Map.of("sup_code", "S1", "user_code", "test"));
        // Gives each supplier a box and a printed, unused LPN, so BS1, BS2, LS1 and LS2 exist.
        for (String supCode : List.of("S1", "S2")) {
            db.insert("sup_box_reg", Map.of("org_code", "O1", "box_code", "B" + supCode, "sup_code", supCode));
            lpn(db, "L" + supCode, supCode, "M1", "y", "n");
        }
        db.checkDataReadsStoredRows();
        BsLabelPrintService labelPrintService = mock(BsLabelPrintService.class);
        // thenAnswer builds a fresh empty row on each call instead of sharing one instance.
        when(labelPrintService.checkLabelTempData(any())).thenAnswer(inv -> DataRowImpl.create());
        // SupUtilService is a real instance wired to the test database, not a mock.
        SupBoxRegModel model = db.wireModel(new SupBoxRegModel(), db.wireModel(new SupUtilService()), labelPrintService);

        Params params = new Params();
        params.setString("index", "box_code");
        params.setObject("list", List.of("BS1", "BS2"));
        assertEquals(List.of("BS1"), codes(model.getDataLists(params).getObject("rows", DataTable.class), "box_code"));
        params.setString("index", "lpn");
        params.setObject("list", List.of("LS1", "LS2"));
        assertEquals(List.of("LS1"), codes(model.getDataLists(params).getObject("rows", DataTable.class), "lpn"));
        params = new Params();
        // Every LPN's global_id is selected, leaving the supplier filter to the model.
        params.setObject("select_data", db.masterDaoHelper().select("select global_id from sup_lpn_reg", new Params()));
        assertEquals(List.of("LS1"), codes(model.getPrintLpnData(params).getObject("print_datas", DataTable.class), "lpn"));
        params = new Params();
        params.setString("org_code", "O1");
        params.setString("box_code", "BS1");
        assertEquals("BS1", model.packingBoxSubmit(params).getString("box_code"));
        params.setString("box_code", "BS2");
        // The lambda needs an effectively final variable and params was reassigned above. The same
        // object, now holding BS2, is therefore captured through otherBox.
        Params otherBox = params;
        assertThrows(BusinessException.class, () -> model.packingBoxSubmit(otherBox));
    }

    private List<String> codes(final DataTable rows, final String column) {
        // Keeps row order, so list equality also checks the order.
        return rows.getRows().stream().map(row -> row.getString(column)).collect(Collectors.toList());
    }

    private void lpn(final TestDb db, final String lpn, final String supCode, final String mtrlCode, final String isPrint,
            final String isLpnUsed) {
        // Every LPN belongs to O1; the print and used flags take y or n.
        Map<String, Object> row = new HashMap<>();
        row.put("org_code", "O1");
        row.put("lpn", lpn);
        row.put("sup_code", supCode);
        row.put("mtrl_code", mtrlCode);
        row.put("is_print", isPrint);
        row.put("is_lpn_used", isLpnUsed);
        db.insert(lpnRegTable.getName(), row);
    }
}
