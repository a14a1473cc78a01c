/*
 * Serializable record of one downloaded edition, with its publication, its download progress and
 * its download state.
 */
package com.sollario.readersdkv3.sql.models;

import java.io.Serializable;

public class PS_EditionModel implements Serializable {
	public long id;
	public String guid;
	public String pubGuid;
	public String name;
	public String date;
	public int pageCount;
	public String pubName;
	public int downloadProgress;
	public String lastModified;
	public int download_state; // 0 queued, 1 paused, 2 downloading, 4 finished
}
