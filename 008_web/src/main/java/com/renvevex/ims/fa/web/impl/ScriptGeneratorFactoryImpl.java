/*
 * Maps a DatabaseType to a new ScriptGenerator for POSTGRESQL, ORACLE or DM, creating a fresh
 * instance on every call.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dbinit.impl.DmScriptGeneratorImpl;
import com.renvevex.ims.fa.core.dbinit.impl.OracleScriptGeneratorImpl;
import com.renvevex.ims.fa.core.dbinit.impl.PostgreSqlScriptGeneratorImpl;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptGenerator;
import com.renvevex.ims.fa.core.dbinit.util.ScriptGeneratorFactory;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;

public class ScriptGeneratorFactoryImpl implements ScriptGeneratorFactory {

	/**
	 * Enum constants are compared by identity. A null type, or any type without a branch here,
	 * falls through to UnsupportedDbException, so supporting another database means adding a
	 * branch to this method.
	 */
	@Override
	public ScriptGenerator get(final DatabaseType databaseType) throws UnsupportedDbException {
		if (DatabaseType.POSTGRESQL == databaseType) {
			return new PostgreSqlScriptGeneratorImpl();
		}

		if (DatabaseType.ORACLE == databaseType) {
			return new OracleScriptGeneratorImpl();
		}

		if (DatabaseType.DM == databaseType) {
			return new DmScriptGeneratorImpl();
		}

		// 不支持的数据库
		throw new UnsupportedDbException(databaseType);
	}
}
