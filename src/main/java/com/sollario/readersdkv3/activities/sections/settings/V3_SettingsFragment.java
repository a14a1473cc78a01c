/*
 * Builds the app's settings screen from a preference XML resource and wires click actions for
 * clearing cached data, sending feedback mail and opening the terms, privacy and FAQ pages.
 * onCreate keeps the application object, then onActivityCreated inflates the preferences, reads
 * their keys, may drop the subscriptions entry and attaches listeners. The clear-data entry's
 * summary shows the cache size, computed by walking the cache directory. Choosing Yes in its
 * confirmation dialog deletes the cache directory tree, refreshes that summary and reports the
 * outcome in a toast.
 */
package com.sollario.readersdkv3.activities.sections.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Browser;
import android.widget.Toast;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.core.V3_Application;

import java.io.File;

public class V3_SettingsFragment extends PreferenceFragment
{
	/**
	 * Preference keys read from string resources by setStrings; they stay null until
	 * onActivityCreated runs.
	 */
	private String PREF_SUBS;
	private String PREF_CLEARDATA;
	private String PREF_FEEDBACK;
	private String PREF_TERMS;
	private String PREF_PRIVACY;
	private String PREF_FAQ;
	private com.sollario.readersdkv3.core.V3_Application application;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept for hideSubs and sendEmail, which read app settings and the feedback body from it.
		application = (com.sollario.readersdkv3.core.V3_Application)getActivity().getApplication();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	 	
		// The hierarchy must be inflated and the keys loaded before hideSubs and setListeners,
		// because both look preferences up by these keys.
		addPreferencesFromResource(R.xml.preferences);
		setStrings();
        hideSubs();
        setListeners();
	}

	private void setStrings()
	{
		PREF_SUBS = getString(R.string.pref_subs);
		PREF_CLEARDATA = getString(R.string.pref_cleardata);
		PREF_FEEDBACK = getString(R.string.pref_feedback);
		PREF_TERMS = getString(R.string.pref_terms);
		PREF_PRIVACY = getString(R.string.pref_privacy);
		PREF_FAQ = getString(R.string.pref_faq);
	}

	private void hideSubs()
	{
		// Only a usesPayments value of "no", in any letter case, removes the subscriptions entry;
		// every other value keeps it.
		if(application.getAppSettingsManager().getAppSettings().usesPayments.equalsIgnoreCase("no"))
		{
			PreferenceScreen ps=getPreferenceScreen();
			ps.removePreference(findPreference(PREF_SUBS));
		}
	}

	private void setListeners()
	{
		Preference pref = findPreference(PREF_CLEARDATA);
		// Sets the summary to the current cache size before any click.
		resetCacheText(pref);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			     // Both buttons share dialogClickListener, which tells them apart by the which
			     // argument.
			     builder.setMessage(getResources().getString(R.string.str_are_you_sure_application_data)).setPositiveButton(getResources().getString(R.string.str_yes), dialogClickListener)
			        .setNegativeButton(getResources().getString(R.string.str_no), dialogClickListener).show();
			     
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		pref = findPreference(PREF_FEEDBACK);
		 pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		 	{
				
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					sendEmail();
					return true;
				}
			});
		
		 pref = findPreference(PREF_TERMS);
		 pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		 	{
				
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					loadURL(getString(R.string.v3_terms_url));
					return true;
				}
			});
		 
		 pref = findPreference(PREF_PRIVACY);
		 pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		 	{
				
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					loadURL(getString(R.string.v3_privacy_url));
					return true;
				}
			});

		 pref = findPreference(PREF_FAQ);
		 pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		 	{
				
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					loadURL(getString(R.string.v3_faq_url));
					return true;
				}
			});	

	}
	
	private void resetCacheText(Preference pref)
	{
		// Produces, for example, the clear-data text followed by " (12KB)".
		pref.setSummary(getString(R.string.str_clear_all_application_data) + " ("+getCacheSize()+")");
		
	}
	
	/**
	 * Each unit step divides by 1024 with integer division, so values are truncated: 1536 bytes
	 * gives "1KB", and 5,000,000 bytes gives 4882 KB, then "4MB". Any exception while measuring
	 * returns "0B".
	 */
	public String getCacheSize() 
	{
		long size;
		try 
		{
			File cacheDir = getActivity().getCacheDir();
			size = dirSize(cacheDir);
			
			  if( size < 1024 )//Byte - KB
	    	    {
	    	        return Long.toString( size ) + "B" ;
	    	    }
	    	    else if( size < 1048576 )//KB - MB
	    	    {
	    	        return Long.toString( size / 1024 ) + "KB";
	    	    }
	    	    else if( size < 1073741824 )//MB - GB
	    	    {
	    	        return Long.toString( (size / 1024) / 1024 ) + "MB";
	    	    }
	    	    else
	    	    {
	    	        return Long.toString( ((size / 1024) / 1024) / 1024 ) + "GB";
	    	    }
	    	    
		} catch (Exception e) 
		{
			e.printStackTrace();
			return "0B";
		}
	}
	
	/**
	 * Sums the lengths of all files under dir, recursing into subdirectories. A directory that
	 * does not exist yields 0.
	 */
	protected static long dirSize(File dir)
	{
	    long result = 0;
	    if (dir.exists())
	    {
	        File[] fileList = dir.listFiles();
	        for(int i = 0; i < fileList.length; i++) 
	        {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) 
	            {
	                result += dirSize(fileList[i]);
	            } 
	            else 
	            {
	                // Sum the file size in bytes
	                result += fileList[i].length();
	            }
	        }
	    }
	    
	    return result; // return the file size
	}

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
	    	
	        switch (which)
	        {
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	
	        	File dir = getActivity().getCacheDir();
	            // Only an existing directory is deleted; otherwise nothing happens and no toast
	            // appears.
	            if (dir!= null && dir.isDirectory())
	            {
	                // deleteDir removes the cache directory itself as well as its contents. On
	                // success the summary is recomputed, which gives "0B" while the directory is
	                // absent.
	                if(deleteDir(dir))
	                {
	                	  Preference pref = findPreference(PREF_CLEARDATA);
	                	  resetCacheText(pref);
	                	  Toast.makeText(getActivity(), getString(R.string.str_application_data_cleared), Toast.LENGTH_SHORT).show();
	                }
	                else
	                {
	                	Toast.makeText(getActivity(), getString(R.string.str_could_not_clear_data), Toast.LENGTH_SHORT).show();
	                }
	            }
	        	
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }//end of onClick() method
	};
	
	private void sendFeedback()
	{
		
	}
	
	/**
	 * Builds an ACTION_SEND intent with a one-element recipient array, a subject from resources
	 * and the body from the application. Any failure to start it, such as no activity handling the
	 * intent, shows the no-email-client toast.
	 */
	protected void sendEmail()
	{
        try
        {
            String aEmailAddress = getString(R.string.v3_feedback_email);
            String[] aEmailList = { aEmailAddress };
            String subject = getString(R.string.v3_feedback_subject);
            String body = application.getFeedbackEmailBody();
            Intent iMail = new Intent(Intent.ACTION_SEND);
            iMail.setType("application/octet-stream");
            iMail.putExtra(Intent.EXTRA_SUBJECT, subject);
            iMail.putExtra(Intent.EXTRA_EMAIL, aEmailList);
            iMail.putExtra(Intent.EXTRA_TEXT, body);
            getActivity().startActivity(iMail);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	Toast.makeText(getActivity(), getString(R.string.str_no_email_client_found), Toast.LENGTH_SHORT).show();
        }
    }

protected void loadURL(String url)
{
	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // Passing the package name as the browser application id lets a browser reuse one window for
    // links from this app.
    i.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
    startActivity(i);    
}

/**
 * Deletes depth-first and stops at the first failure, returning false and leaving the remaining
 * entries in place. For a plain file the loop is skipped and the file is deleted directly.
 */
public static boolean deleteDir(File dir) 
{
    if (dir != null && dir.isDirectory()) 
    {
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) 
        {
            // Children go first because a directory can only be deleted once it is empty.
            boolean success = deleteDir(new File(dir, children[i]));
            if (!success) 
            {
                return false;
            }
        }
    }

    // The directory is now empty so delete it
    return dir.delete();
}

}
