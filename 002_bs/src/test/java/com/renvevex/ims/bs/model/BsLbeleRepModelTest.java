/*
 * Saves a replacement header and its nested detail table in one call to BsLbeleRepModel.update. It
 * then checks that the single detail row's character changed. The details are placed in the header
 * row under the detail table's name, bs_lbele_rep_dt. The seeded detail has rep_ord 0 and is the
 * only detail of R1, so it stands alone before and after the edit.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsLbeleRepDtTable;
import com.renvevex.ims.bs.dbinit.table.BsLbeleRepTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 要素替换: 替换顺序 0 且要素字符为空的明细必须单独存在, 单独的这一行可以修改
 */
class BsLbeleRepModelTest {

    @Test
    void onlyDetailRowCanBeEdited() {
        TestDb db = new TestDb("t002_bs_lbele_rep");
        db.create(new BsLbeleRepTable(), new BsLbeleRepDtTable());
        db.insert("bs_lbele_rep", Map.of("org_code", "O1", "lbrep_code", "R1", "lbrep_name", "R1"));
        // The lone detail of R1: seq 1, rep_ord 0, rep_ele_char A; no other detail row exists for
        // this header.
        db.insert("bs_lbele_rep_dt", Map.of("org_code", "O1", "lbrep_code", "R1", "seq", 1, "rep_ord", 0, "rep_ele_char", "A"));
        BsLbeleRepModel model = db.wireModel(new BsLbeleRepModel());

        DataRow detail = DataRowImpl.create();
        detail.setString("_update_type_", "update");
        detail.setString("old_org_code", "O1");
        detail.setString("old_lbrep_code", "R1");
        // The old_ values describe the detail as it was: seq 1, rep_ord 0, bpos and range 0,
        // ele_char null, rep_ele_char A. Only rep_ele_char moves to B.
        detail.setInt("old_seq", 1);
        detail.setInt("old_rep_ord", 0);
        detail.setInt("old_rep_bpos", 0);
        detail.setInt("old_rep_rag", 0);
        detail.setNull("old_ele_char");
        detail.setString("old_rep_ele_char", "A");
        detail.setString("rep_ele_char", "B");
        DataTable details = new DataTable();
        details.add(detail);
        // The header row changes no fields of its own; it only carries the detail table.
        DataRow rep = DataRowImpl.create();
        rep.setString("_update_type_", "update");
        rep.setString("old_org_code", "O1");
        rep.setString("old_lbrep_code", "R1");
        rep.setObject("bs_lbele_rep_dt", details);
        DataTable table = new DataTable();
        table.add(rep);
        model.update(table);

        // The one detail row now reads B, so editing the stand-alone rep_ord 0 row was accepted.
        assertEquals(List.of("B"), db.jdbc.queryForList("select rep_ele_char from bs_lbele_rep_dt", Map.of(), String.class));
    }
}
