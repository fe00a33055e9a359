/*
 * Turns one metadata object into ScriptObjects for a data source and option set. DbMetaDataMgr
 * calls reset between its table pass and its full pass.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import javax.sql.DataSource;

public interface ScriptGenerator {

    ScriptObject[] getScriptObject(final BaseDbMetaDataObject dbObject);

    DataSource getDataSource();

    void setDataSource(final DataSource dataSource);

    ScriptGeneratorOption getOption();

    void setOption(final ScriptGeneratorOption option);

    void reset();
}
