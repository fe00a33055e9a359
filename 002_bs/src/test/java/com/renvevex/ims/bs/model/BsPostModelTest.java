/*
 * Checks that an update row which changes only the direct superior post is saved, even though the
 * post code itself appears only as old_ps_code.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsGopTable;
import com.renvevex.ims.bs.dbinit.table.BsPostRgopTable;
import com.renvevex.ims.bs.dbinit.table.BsPostTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 岗位维护: 只修改直属上级岗位时 (岗位编码只在 old_ 中) 也能保存
 */
class BsPostModelTest {

    @Test
    void updateOfParentOnlyIsSaved() {
        TestDb db = new TestDb("t002_bs_post");
        db.create(new BsPostTable(), new BsPostRgopTable(), new BsGopTable());
        // P1 and P2 both exist in org 001, so P1 is a valid parent for P2.
        db.insert("bs_post", Map.of("org_code", "001", "ps_code", "P1", "ps_name", "P1"));
        db.insert("bs_post", Map.of("org_code", "001", "ps_code", "P2", "ps_name", "P2"));
        BsPostModel model = db.wireModel(new BsPostModel());

        DataRow post = DataRowImpl.create();
        post.setString("_update_type_", "update");
        post.setString("old_org_code", "001");
        post.setString("old_ps_code", "P2");
        post.setString("parent_ps_code", "P1");
        // old_parent_ps_code is set to null explicitly, matching P2's stored parent, so
        // parent_ps_code is the only column that changes.
        post.setNull("old_parent_ps_code");
        DataTable posts = new DataTable();
        posts.add(post);
        model.update(posts);
        // A single P1 confirms that P2 now points at P1 as its parent.
        assertEquals(List.of("P1"), db.jdbc.queryForList("select parent_ps_code from bs_post where ps_code='P2'", Map.of(), String.class));
    }
}
