package com.cg.brevir.server.dbresolution;

import com.cg.brevir.IWarPathResolver;
import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.obj.Db3DatabaseAge;
import com.cg.brevir.server.dbresolution.obj.Db3DatabaseFileInfo;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the source whose BREVIR db3 file has the newest createDate.
 */
public class CurrentDatabaseSelector {

	private final Logger log = LoggerFactory.getLogger(CurrentDatabaseSelector.class);

	private final IWarPathResolver warPathResolver;

	private final Db3DatabaseAgeResolver ageResolver = new Db3DatabaseAgeResolver();

	public CurrentDatabaseSelector(IWarPathResolver warPathResolver) {
		this.warPathResolver = warPathResolver;
	}

	/**
	 * A missing file is passed over, and so is one whose age can't be read.
	 *
	 * @return the newest database, or null when there is none
	 */
	public Db3DatabaseFileInfo selectCurrentDatabase() {
		Db3DatabaseFileInfo result = null;
		for (Db3SourceEnum source : Db3SourceEnum.values()) {
			String path = Db3DatabaseSourcePathResolver.generateFileName(warPathResolver, source, Db3TypeEnum.BREVIR);
			if (path == null || !new File(path).isFile()) {
				continue;
			}
			try {
				Db3DatabaseAge age = ageResolver.resolveAge(path, source);
				if (result == null || age.compareTo(result.getAge()) > 0) {
					result = new Db3DatabaseFileInfo(source, age);
				}
			} catch (SQLException ex) {
				log.error(String.format("selectCurrentDatabase|%s|%s", path, ex.getMessage()));
			}
		}
		log.debug(String.format("-selectCurrentDatabase|%s", result == null ? null : result.getSource()));
		return result;
	}
}
