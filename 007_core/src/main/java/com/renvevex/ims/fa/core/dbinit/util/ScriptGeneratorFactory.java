/*
 * Returns the ScriptGenerator for a database type. Unsupported types throw UnsupportedDbException.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.exception.UnsupportedDbException;

public interface ScriptGeneratorFactory {

    ScriptGenerator get(final DatabaseType databaseType) throws UnsupportedDbException;

}
