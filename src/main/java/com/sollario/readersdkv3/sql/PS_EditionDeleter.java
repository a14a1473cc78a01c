/*
 * Deletes a downloaded edition's folder on a background thread, with an option to keep files whose
 * names contain "full". The constructor resolves the folder on the calling thread as the parent of
 * the edition's full-file path from V3_Application. doInBackground then walks that folder
 * recursively and reports true.
 */
package com.sollario.readersdkv3.sql;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.readersdkv3.core.V3_Application;

import java.io.File;

public class PS_EditionDeleter extends AsyncTask<String, Integer, Boolean> {

	String guid;
	Context context;
    Boolean leaveFull;
    File folder; // the edition's folder, found while the edition is still in the downloads
	
	public PS_EditionDeleter(String guid, Context context, boolean leaveFull) {
		super();
		this.guid=guid;
		this.context=context;
        this.leaveFull = leaveFull;
        folder = new File(((V3_Application) context.getApplicationContext()).getFullEditionPath(guid)).getParentFile();
	}
	
	@Override
	protected Boolean doInBackground(String... sUrl) {
        deleteRecursive(folder);
		return true;
	}
	
	/**
	 * Recursive delete of files
	 * @param fileOrDirectory
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    // Children are handled before their directory because File.delete removes only an empty
	    // directory.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

        // When leaveFull is set, no directory is removed and only files named with "full" remain.
        // For example, a folder holding full.pdf and page1.jpg keeps just full.pdf.
        if(fileOrDirectory.isDirectory())
        {
            if(!leaveFull)
                fileOrDirectory.delete();
        }
        else
        {
            if(!leaveFull)
                fileOrDirectory.delete();
            else
                if(!fileOrDirectory.getName().contains("full"))
                    fileOrDirectory.delete();

        }


	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Releases the context once the task has finished.
		this.context=null;
	}

}
