/*
 * Tests BsAgvTransportService.getRefAgvPointDt, which is called without any wiring. The point
 * table holds one point with blank detail codes and one that matches only the material's process.
 * The case runs once with null blanks and once with empty-string blanks.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;

import org.junit.jupiter.api.Test;

/**
 * AGV 搬运推荐暂存点: 按物料的工序、产线、设备与暂存点明细匹配, 物料上没有的代码不算相同
 */
class BsAgvTransportServiceTest {

    @Test
    void materialWithOnlyAProcessGetsThePointOfThatProcess() {
        BsAgvTransportService service = new BsAgvTransportService();
        // 空值为 null (无明细的暂存点) 与空字符串两种
        for (String blank : new String[] {null, ""}) {
            DataTable points = new DataTable();
            // P1 has blank process, line and device codes. P2 has W1 plus a line and device the
            // material does not have.
            points.add(row("P1", blank, blank, blank));
            points.add(row("P2", "W1", "L9", "D9"));
            DataTable material = new DataTable();
            material.add(row(null, "W1", blank, blank));
            // P2 is expected: the material's blank line and device codes do not count as equal to
            // P1's blanks, while its W1 matches P2's process.
            assertEquals("P2", service.getRefAgvPointDt(points, material).getString("agv_point_code"));
        }
    }

    private static DataRowImpl row(final String pointCode, final String wpCode, final String plCode, final String devCode) {
        DataRowImpl row = new DataRowImpl();
        row.setString("agv_point_code", pointCode);
        row.setString("wp_code", wpCode);
        row.setString("pl_code", plCode);
        row.setString("dev_code", devCode);
        return row;
    }
}
