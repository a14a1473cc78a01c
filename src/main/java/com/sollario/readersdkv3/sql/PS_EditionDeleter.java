package com.sollario.readersdkv3.sql;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class PS_EditionDeleter extends AsyncTask<String, Integer, Boolean> {

	String guid;
	Context context;
    Boolean leaveFull;
	
	public PS_EditionDeleter(String guid, Context context, boolean leaveFull) {
		super();
		this.guid=guid;
		this.context=context;
        this.leaveFull = leaveFull;
	}
	
	@Override
	protected Boolean doInBackground(String... sUrl) {
        String filePath = context.getFilesDir() + "/pdf//" + guid + "//full.pdf";
        File file = new File(filePath);
        if (file.exists()) {
            boolean success = file.delete();
            Log.i("Atex", "success: " + success);
        }
		return true;
	}
	
	/**
	 * Recursive delete of files
	 * @param fileOrDirectory
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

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
		this.context=null;
	}

}
