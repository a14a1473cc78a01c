/*
 * A serializable record pairing a remote file name with its last-modified string.
 */
package com.sollario.infinity.concurrent.remote;

import java.io.Serializable;

public class LastModifiedStore implements Serializable {

	private static final long serialVersionUID = -8955997459431179505L;

	public String remoteFile;
	
	public String lastModified;
}
