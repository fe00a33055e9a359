/*
 * Checks that mergeGroupFrom joins groups that share any value of the given key into one group,
 * even when two groups are linked only through a third.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 批量产线调拨: 共用 Feeder 的分组合并到同一线程组
 */
class MesTranMtrlQdCommonServiceTest {

    /**
     * Builds a label row carrying only the given feeder code.
     */
    private static DataRow lpn(String feederCode) {
        DataRow row = DataRowImpl.create();
        row.setString("feeder_code", feederCode);
        return row;
    }

    @Test
    void groupSharingFeedersWithTwoGroupsJoinsBoth() {
        Map<String, List<DataRow>> groups = new LinkedHashMap<>();
        groups.put("M1", new ArrayList<>(Arrays.asList(lpn("F1"))));
        groups.put("M2", new ArrayList<>(Arrays.asList(lpn("F2"))));
        // M3 shares F1 with M1 and F2 with M2. M1 and M2 share nothing directly and are joined
        // only through M3.
        groups.put("M3", new ArrayList<>(Arrays.asList(lpn("F1"), lpn("F2"))));

        Map<String, List<DataRow>> result = ReflectionTestUtils.invokeMethod(new MesTranMtrlQdCommonService(), "mergeGroupFrom", groups, "feeder_code");
        assertEquals(1, result.size());
        // The single merged group holds 1 + 1 + 2 = 4 rows. A merge that attached M3 to only one
        // partner would leave two groups.
        assertEquals(4, result.values().iterator().next().size());
    }
}
