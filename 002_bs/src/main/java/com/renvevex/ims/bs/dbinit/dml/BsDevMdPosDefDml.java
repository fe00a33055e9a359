/*
 * Seeds table bs_dev_md_pos_def from JSON resource files rather than from rows written in code.
 * The constructor turns on cache mode and sets a four-column key. It then loads each .json file in
 * the initposdefdata classpath folder as a DataTable and passes every row to the overriding add.
 * That add fills defaults for is_mixed, pos_type and track_num before copying the row into an
 * INSERT.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 	设备模型点（需要使用读取json文件初始化数据）。
 */
@DbMetaData
public class BsDevMdPosDefDml extends Dml {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public BsDevMdPosDefDml(final DbMetaContext dbMetaContext) {
		super("bs_dev_md_pos_def", dbMetaContext);

		// 启用缓存模式。
		setCacheMode(true);

		// 设置主键（用于比较数据是否存在/有变更）。
		setKeyColumns("pro_sch_code", "smt_model_pro",
				"sub_code", "pos_code");

		// Runs after the key columns are set, so every loaded row is added under that key.
		initBsDevMdPosDefData();
	}

    /********************************************************** Private methods. */
    /**
     * 	设备库位模型使用统一文件夹中的Json文件初始化数据。
     */
    private void initBsDevMdPosDefData() {
        String folderPath = "classpath:/com/renvevex/ims/bs/dbinit/resource/initposdefdata/*";
        try {
            Resource[] resources = new PathMatchingResourcePatternResolver().getResources(folderPath);
            Arrays.stream(resources).forEach((res) -> {
                try {
                    // Files not ending in .json are skipped. A file that fails to open or parse is
                    // logged and the remaining files still load, because this catch sits inside
                    // the per-file lambda.
                    if (StringUtils.endsWith(res.getFilename(), ".json")) {
                        DataTable convrtData = CoreUtils.jsonToObjectFromStream(res.getInputStream(), DataTable.class);
                        convrtData.forEach((tempRow) -> {
                            add(tempRow);
                        });
                    }
                } catch (Exception ex) {
                    logger.error("Error reading file：" + res.getFilename(), ex);
                }
            });
        } catch (Exception e) {
            // A failure resolving the folder itself is only logged, and the constructor then adds
            // no rows.
            logger.error("Error reading directory：" + folderPath, e);
        }
    }
    /********************************************************* Override methods. */
    /**
	 * 	补全缺省字段后添加记录。
	 * 	@param jsonRow BsDevMdPosDef。
	 */
	public ScriptParams add(final DataRow jsonRow) {
	    if(jsonRow.notExistsOrIsEmpty("is_mixed")) {
            jsonRow.setString("is_mixed","n");
        }

		if(jsonRow.notExistsOrIsEmpty("pos_type")) {
            jsonRow.setInt("pos_type", 0);
        }

		if(jsonRow.notExistsOrIsEmpty("track_num")) {
		    jsonRow.setInt("track_num", 0);
        }



		// The defaults above are written into jsonRow itself before its fields are copied, so the
		// caller's row is changed as well.
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
		// 添加dataRow已填好的字段。
		dataRow.addAll(jsonRow);
		return super.add(dataRow);
	}
}
