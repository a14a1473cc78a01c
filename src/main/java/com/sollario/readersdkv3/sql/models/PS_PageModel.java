/*
 * Serializable record of one page: its guids, names, date and page number.
 */
package com.sollario.readersdkv3.sql.models;

import java.io.Serializable;

public class PS_PageModel implements Serializable {
	public long id;
	public String guid;
	public String eguid;
	public String pubGuid;
	public String name;
	public String date;
	public int page;
	public String pubName;
}
