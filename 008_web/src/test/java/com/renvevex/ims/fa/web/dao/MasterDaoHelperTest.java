/*
 * Checks that batch insert through MasterDaoHelper fills the columns an interceptor declares as
 * sequence columns from the database sequence. Table t_seq has the key code and a seq_no column,
 * and a sequence named seq_no is created. The interceptor helper taken from the test database's
 * helper is stubbed to return a mock interceptor naming seq_no. Two rows inserted without seq_no
 * must end up with 1 and 2.
 */
package com.renvevex.ims.fa.web.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.web.intercept.DaoHelperIntercept;
import com.renvevex.ims.fa.web.util.InterceptHelper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 批量插入: 拦截器声明的序列字段取序列值
 */
class MasterDaoHelperTest {

    @Test
    void batchInsertTakesSequenceColumnsFromTheSequence() {
        TestDb db = new TestDb("t008_master_dao_helper");
        Table table = new Table("t_seq", "t_seq");
        table.addColumn(new Column("code", ColumnDescDef.CODE, false));
        table.addColumn(new Column("seq_no", ColumnDescDef.INT64, true));
        table.addIndex(new Index("pk_t_seq", IndexType.PRIMARY_KEY, new String[] {"code"}));
        db.create(table);
        // The sequence carries the same name as the column, seq_no.
        db.exec("create sequence seq_no");
        DaoHelperIntercept intercept = mock(DaoHelperIntercept.class);
        when(intercept.getSequenceColumns()).thenReturn(new String[] {"seq_no"});
        // interceptHelper is read by reflection; when is applied to it next, so it has to be a
        // Mockito mock.
        InterceptHelper interceptHelper = (InterceptHelper) ReflectionTestUtils.getField(db.masterDaoHelper(), "interceptHelper");
        when(interceptHelper.getDaoDataIntercept("t_seq")).thenReturn(intercept);

        // Rows A and B carry only code, leaving seq_no to the sequence.
        db.masterDaoHelper().insertTable("t_seq", new DataRow[] {DataRowImpl.create().setString("code", "A"),
                DataRowImpl.create().setString("code", "B")});

        // Ordered by code, A holds 1 and B holds 2, so the values follow insert order.
        assertEquals(List.of(1L, 2L), db.jdbc.queryForList("select seq_no from t_seq order by code", Map.of(), Long.class));
    }
}
