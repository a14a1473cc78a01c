/*
 * Keeps a last-modified string for each remote file name in the app's cache directory. Each value
 * is a serialized LastModifiedStore under lastModified/, in a file named from StaticUtils.makeMd5
 * of the remote name with a .bodge suffix. saveLastModified writes the record and lastModified
 * reads it back, and both first make sure the directory exists.
 */
package com.sollario.infinity.concurrent.remote;

import android.content.Context;

import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LastModifiedManager {
	
	/**
	 * Returns the stored string, or "0" when no record exists or when reading or casting the
	 * record throws.
	 */
	public static String lastModified(Context ctx, String remoteFile) {
		try {
			verifyDirectoryStructure(ctx);
			File lastModifiedFile = new File(ctx.getCacheDir() + "/lastModified/" + StaticUtils.makeMd5(remoteFile) + ".bodge");
			if (lastModifiedFile.exists()) {
				FileInputStream fis = new FileInputStream(lastModifiedFile);
				ObjectInputStream is = new ObjectInputStream(fis);
				LastModifiedStore lastModifiedStore = (LastModifiedStore) is.readObject();
				is.close();
				fis.close();
				return lastModifiedStore.lastModified;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "0";
	}
	
	/**
	 * Opening the stream without append replaces any earlier record for the same remote name. Any
	 * failure is printed and dropped, so callers get no signal.
	 */
	public static void saveLastModified(Context ctx, String remoteFile, String lastModified) {
		try {
			verifyDirectoryStructure(ctx);
			String md5 = StaticUtils.makeMd5(remoteFile);
			File lastModifiedFile = new File(ctx.getCacheDir() + "/lastModified/" + md5 + ".bodge");
			FileOutputStream fos = new FileOutputStream(lastModifiedFile);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			LastModifiedStore lastModifiedStore = new LastModifiedStore();
			lastModifiedStore.remoteFile = remoteFile;
			lastModifiedStore.lastModified = lastModified;
			os.writeObject(lastModifiedStore);
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs before every read and write so the per-file path under lastModified/ can be opened.
	 */
	protected static void verifyDirectoryStructure(Context ctx) {
		File directory = new File(ctx.getCacheDir() + "/lastModified/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}
}
