/*
 * Drives afterSelect of the SPC chart model directly, without a database. It uses select model
 * complete and one chart row that holds one subgroup and its sample values. The helpers read back
 * par_graph_data, a list of histogram groups that each carry a count, and sum those counts. The
 * tests expect every sample to be counted, equal values included, and an empty list when there are
 * no samples.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SPC 管制图查询 (complete): 过程能力直方图计入全部抽样值; 尚无抽样值时照常返回
 */
class BsSpcCmtaModelTest {

    @Test
    void histogramCountsEverySample() {
        assertEquals(2, histogramCount("10.5", "10.7"));
        // Equal values land in the same group, yet the total must still be 2.
        assertEquals(2, histogramCount("10.5", "10.5"));
    }

    @Test
    void cmtaWithoutSamplesIsReturned() {
        // With no samples, afterSelect still completes, and the histogram it returns is empty.
        assertTrue(histogram().isEmpty());
    }

    private static int histogramCount(final String... values) {
        return histogram(values).stream().mapToInt(group -> group.get("count").intValue()).sum();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, BigDecimal>> histogram(final String... values) {
        DataTable samples = new DataTable();
        for (String value : values) {
            DataRowImpl sample = new DataRowImpl();
            // Every sample uses seq 1, which ties it to the single subgroup built below.
            sample.setLong("seq", 1);
            sample.setNumeric("samp_value", new BigDecimal(value));
            samples.add(sample);
        }
        DataRowImpl sub = new DataRowImpl();
        sub.setLong("seq", 1);
        // The audit and remark columns are present on the subgroup row but hold null.
        for (String column : List.of("remark", "created_by", "created_name", "created_date", "updated_by", "updated_name", "updated_date")) {
            sub.setNull(column);
        }
        DataTable subs = new DataTable();
        subs.add(sub);
        DataRowImpl cmta = new DataRowImpl();
        // samp_count stays 1 no matter how many sample values are added.
        cmta.setLong("samp_count", 1);
        cmta.setObject("bs_spc_smta_sub", subs);
        cmta.setObject("bs_spc_smta_sub_dt", samples);
        DataTable result = new DataTable();
        result.add(cmta);
        SelectParams selectParams = new SelectParams();
        selectParams.setSelectModel("complete");
        new BsSpcCmtaModel().afterSelect(selectParams, DataRowImpl.create(), result);
        DataRow row = result.get(0);
        // The histogram is read as a raw List, which is why this method suppresses unchecked
        // warnings.
        return row.getObject("par_graph_data", List.class);
    }
}
