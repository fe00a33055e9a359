/*
 * Checks that the training ranking picks the latest lot by its number, not by text order. Two
 * users have equal scores and level, and their user remarks name lot 9 and lot 10. Text order puts
 * "第10批次" before "第9批次" because '1' sorts before '9', so a text maximum would choose lot 9. The
 * service must put U10 first.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 培训考核排行: 批次按数字大小取最新批次, 第10批次新于第9批次
 */
class BsStudyTrainingServiceTest {

    @Test
    void lotTenIsNewerThanLotNine() {
        TestDb db = new TestDb("t002_bs_study_training");
        // The lot is read from the remark column of ims_user, and both users share the same
        // created time.
        db.exec("create table ims_user (user_code varchar(20), user_name varchar(20), remark varchar(40), created_date timestamp)",
                "insert into ims_user values ('U9', 'U9', '第9批次', now()), ('U10', 'U10', '第10批次', now())");
        BsStudyTrainingService service = db.wire(new BsStudyTrainingService());
        MasterDaoHelper dao = spy(db.masterDaoHelper());
        DataTable scores = new DataTable();
        // Both scores are 10 and both levels are 1, so the order of the rows can only come from
        // the lot.
        scores.add(DataRowImpl.create().setString("user_code", "U9").setNumeric("score", BigDecimal.TEN).setInt("user_level", 1));
        scores.add(DataRowImpl.create().setString("user_code", "U10").setNumeric("score", BigDecimal.TEN).setInt("user_level", 1));
        // The spy returns these rows for the score query, matched by the text total_score, and all
        // other queries still reach the real database.
        doReturn(scores).when(dao).select(contains("total_score"), any(DataRow.class));
        // A null result for the query that contains score_desc lets the service run without any
        // score description row.
        doReturn(null).when(dao).selectOne(contains("score_desc"), any(DataRow.class));
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);

        DataTable current = (DataTable) service.getAssessmentScore(DataRowImpl.create()).getObject("current_data");
        assertEquals("U10", current.get(0).getString("user_code"));
    }
}
