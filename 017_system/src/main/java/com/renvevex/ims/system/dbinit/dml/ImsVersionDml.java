/*
 * Registers the release history of this module with the inherited version generator. The
 * constructor makes one add call per release, each giving a version number, the locale zh_CN, a
 * date string parsed by the inherited parseDate, the flag "p" and the path of a text resource for
 * that version and locale. Nothing here reads or checks those resources, so the list is fixed by
 * these calls alone.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsVersionDml;

/**
 * IMS版本生成器。
 */
@DbMetaData
public class ImsVersionDml extends BaseImsVersionDml {

	/**
	 * 构造函数。
	 */
	public ImsVersionDml() {
		// Entries run from the newest release downward, 6.5.7 first and 6.1.0 last, and new lines
		// keep that order. Each resource path is the version, a hyphen, the locale, then .txt, so
		// the version argument and the file name stay in step: 6.5.7 pairs with 6.5.7-zh_CN.txt.
		add("6.5.7", "zh_CN", parseDate("2025-08-01"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.5.7-zh_CN.txt");
		add("6.5.6", "zh_CN", parseDate("2025-07-17"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.5.6-zh_CN.txt");
		add("6.5.5", "zh_CN", parseDate("2025-07-03"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.5.5-zh_CN.txt");
		add("6.5.4", "zh_CN", parseDate("2025-06-20"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.5.4-zh_CN.txt");
		add("6.5.3", "zh_CN", parseDate("2025-06-07"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.5.3-zh_CN.txt");
		add("6.5.2", "zh_CN", parseDate("2025-05-23"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.5.2-zh_CN.txt");
		// The 6.5 series begins at 6.5.1 and has no 6.5.0 entry, while the 6.4, 6.3, 6.2 and 6.1
		// series each start from a .0 release.
		add("6.5.1", "zh_CN", parseDate("2025-05-12"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.5.1-zh_CN.txt");
		add("6.4.8", "zh_CN", parseDate("2025-04-25"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.8-zh_CN.txt");
		add("6.4.7", "zh_CN", parseDate("2025-04-11"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.7-zh_CN.txt");
		add("6.4.6", "zh_CN", parseDate("2025-03-20"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.6-zh_CN.txt");
		add("6.4.5", "zh_CN", parseDate("2025-03-07"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.5-zh_CN.txt");
		add("6.4.4", "zh_CN", parseDate("2025-02-26"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.4-zh_CN.txt");
		add("6.4.3", "zh_CN", parseDate("2025-02-14"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.3-zh_CN.txt");
		add("6.4.2", "zh_CN", parseDate("2025-01-21"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.2-zh_CN.txt");
		add("6.4.1", "zh_CN", parseDate("2025-01-17"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.1-zh_CN.txt");
		add("6.4.0", "zh_CN", parseDate("2025-01-15"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.4.0-zh_CN.txt");
		// The list has no grouping of its own, so a series boundary such as 6.4.0 above and 6.3.8
		// here is only two adjacent calls.
		add("6.3.8", "zh_CN", parseDate("2024-12-27"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.8-zh_CN.txt");
		add("6.3.7", "zh_CN", parseDate("2024-12-20"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.7-zh_CN.txt");
		add("6.3.6", "zh_CN", parseDate("2024-12-13"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.6-zh_CN.txt");
		add("6.3.5", "zh_CN", parseDate("2024-11-26"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.5-zh_CN.txt");
		add("6.3.4", "zh_CN", parseDate("2024-11-13"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.4-zh_CN.txt");
		add("6.3.3", "zh_CN", parseDate("2024-10-29"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.3-zh_CN.txt");
		add("6.3.2", "zh_CN", parseDate("2024-10-11"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.2-zh_CN.txt");
		add("6.3.1", "zh_CN", parseDate("2024-09-29"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.1-zh_CN.txt");
		add("6.3.0", "zh_CN", parseDate("2024-09-25"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.3.0-zh_CN.txt");
		add("6.2.6", "zh_CN", parseDate("2024-09-14"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.2.6-zh_CN.txt");
		add("6.2.5", "zh_CN", parseDate("2024-09-02"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.2.5-zh_CN.txt");
		add("6.2.4", "zh_CN", parseDate("2024-08-22"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.2.4-zh_CN.txt");
		add("6.2.3", "zh_CN", parseDate("2024-08-16"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.2.3-zh_CN.txt");
		add("6.2.2", "zh_CN", parseDate("2024-08-02"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.2.2-zh_CN.txt");
		add("6.2.1", "zh_CN", parseDate("2024-07-22"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.2.1-zh_CN.txt");
		add("6.2.0", "zh_CN", parseDate("2024-07-15"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.2.0-zh_CN.txt");
		add("6.1.4", "zh_CN", parseDate("2024-07-04"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.1.4-zh_CN.txt");
		add("6.1.3", "zh_CN", parseDate("2024-06-20"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.1.3-zh_CN.txt");
		add("6.1.2", "zh_CN", parseDate("2024-06-05"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.1.2-zh_CN.txt");
		add("6.1.1", "zh_CN", parseDate("2024-05-28"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.1.1-zh_CN.txt");
		// 6.1.0 is the oldest release registered, and every entry uses the locale zh_CN, so the
		// list holds no resource for any other locale.
		add("6.1.0", "zh_CN", parseDate("2024-05-20"), "p", "com/renvevex/ims/system/dbinit/resource/version/6.1.0-zh_CN.txt");
	}
}
