package com.PrideZo.dirchihaja;

import java.io.File;

/**
 * The fetched audio of a track: a local file ready to play.
 */
final class FetchResult {
	/**
	 * Never null: a failed fetch passes null to onFetched instead of a result.
	 */
	final File file;

	FetchResult(final File file) {
		this.file = file;
	}
}
