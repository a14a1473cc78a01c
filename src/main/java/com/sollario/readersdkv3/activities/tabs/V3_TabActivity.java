/*
 * Runs the tabbed main screen: on creation it checks the application's running flag and either
 * builds the screen or sends the user back through the splash screen. Tab callbacks from the
 * navigation base class swap fragments into the tab content frame, open settings, or open the
 * reader. Cover and list selections become string Bundles describing an edition or a single page.
 * Those Bundles go to loadReader, which uses two boolean resources to either place a reader
 * fragment in the frame or start one of two reader activities carrying the bundle as the
 * "readerBundle" extra.
 */
package com.sollario.readersdkv3.activities.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.V3_SplashScreen;
import com.sollario.readersdkv3.activities.sections.archive.V3_Archive_Fragment;
import com.sollario.readersdkv3.activities.sections.downloads.V3_Downloads_Fragment;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity_NavDrawer;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Fragment;
import com.sollario.readersdkv3.activities.sections.settings.V3_Settings_Activity;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.sql.models.PS_PageModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

public class V3_TabActivity extends V3_NavigationActivity implements V3_Listeners.OnCoverSelectedListener, V3_Listeners.OnListItemClickedListener 
{
	protected V3_Application application;

	protected Context context;

	private String ARCHIVE_FRAGMENT_TAG = "archive_tab";
	private String READER_FRAGMENT_TAG = "reader_tab";
	private String DOWNLOADS_FRAGMENT_TAG = "downloads_tab";

	 protected Fragment archiveFragment;
	 protected Fragment readerFragment;
	 protected Fragment downloadsFragment;

   @Override
   protected void doCreate(Bundle savedInstanceState) 
   {
      application = (V3_Application)getApplication();

      // When the flag is false, super.doCreate is never called and context is not set; the
      // activity only relaunches and finishes.
      if(application.isReaderRunning) //Checks should app be running
      {

   	   super.doCreate(savedInstanceState);

    	   context = this;
    	 
        	// On recreation the fragment manager restores the previous fragments itself, so the
        	// archive tab is added only on a fresh start.
        	if(savedInstanceState == null) 
      	   {
              setFirstFragment();
           }
	}
    else
    {
    	relaunchApp(); //Relaunches app through splashscreen
    }  
   }
   
  
   /**
    * Set's the fragments to display in the center of the tab host
    */
   protected void setFirstFragment()
   {
	   archiveClicked();
   }
   
   @Override
   protected void archiveClicked()
   {
	   replaceFragment(getArchiveFragment(), ARCHIVE_FRAGMENT_TAG);
   }
   
   @Override
   protected void latestEditionClicked()
   {
	   // Unlike the other tabs, this one opens the reader with the application's latest edition
	   // instead of swapping in a tab fragment.
	   loadReader(getReaderBundle(application.getLatestEdition()));
   }
   
   @Override
   protected void downloadsClicked()
   {
	   replaceFragment(getDownloadsFragment(), DOWNLOADS_FRAGMENT_TAG);
   }
   
   @Override
   protected void settingsClicked()
   {
	   Intent settings = new Intent(context,V3_Settings_Activity.class);
	   context.startActivity(settings);
   }
 
   /**
    * replaceFragment replace's a fragment with another
    *
    *
    * @param fragment - Fragment to replace to previous
    */
   private void replaceFragment(Fragment fragment, String fragmentID)
   {
	   replaceFragment(fragment, fragmentID, null);
   }

/**
 * Looks up the tag first, so asking for a tab whose fragment is already attached under that tag
 * does nothing and keeps the existing instance.
 */
private void replaceFragment(Fragment fragment, String fragmentID, Bundle arguments)
{
	   FragmentManager fm = getSupportFragmentManager();
	   Fragment fragmentToFind = fm.findFragmentByTag(fragmentID);
	   
	   /*A Fragment of id type hasn't been found, so continue*/
	   if(fragmentToFind == null)
	   {
		   if(arguments != null)
		   {
			   // Arguments are attached only when a new fragment is actually committed, before the
			   // transaction runs.
			   fragment.setArguments(arguments);
		   }
		   FragmentTransaction transaction = fm.beginTransaction();
		   // Replace removes whatever sits in tab_content_frame; the transaction is not added to
		   // the back stack, so Back does not return to the previous tab.
		   transaction.replace(R.id.tab_content_frame, fragment, fragmentID);
		   transaction.commit();
	   }
}
   
   private Bundle getReaderBundle(PS_Edition edition)
   {
	   Bundle bundle = new Bundle();
	   bundle.putString("eGuid", edition.editionguid);
	   bundle.putString("pageCount", edition.pages);
	   bundle.putString("pubGuid", edition.pubguid);
	   bundle.putString("editionName",edition.name);
	   bundle.putString("pubName", edition.pubName);
	   bundle.putString("editionDate", edition.date);
	   return bundle;
   }


   /**
    * Matches getReaderBundle's keys, but pageCount is passed through String.valueOf so the key
    * holds a string in both cases.
    */
   private Bundle getDownloadBundle(PS_EditionModel edition)
   {
	   Bundle bundle = new Bundle();
	   bundle.putString("eGuid", edition.guid);
	   bundle.putString("pageCount", String.valueOf(edition.pageCount));
	   bundle.putString("pubGuid", edition.pubGuid);
	   bundle.putString("editionName",edition.name);
	   bundle.putString("pubName", edition.pubName);
	   bundle.putString("editionDate", edition.date);
	   return bundle;
   }

	/**
	 * Carries an int pageNumber instead of a page count and sets pageMode to true, marking the
	 * bundle as a single page rather than a whole edition.
	 */
	private Bundle getPageBundle(PS_PageModel page)
	{
		Bundle bundle = new Bundle();
		bundle.putString("eGuid", page.eguid);
		bundle.putInt("pageNumber", page.page);
		bundle.putString("pubGuid", page.pubGuid);
		bundle.putString("editionName",page.name);
		bundle.putString("pubName", page.pubName);
		bundle.putString("editionDate", page.date);
		bundle.putBoolean("pageMode", true);
		return bundle;
	}

    /**
     * Loads the reader with the given arguments
     *
     * @param bundle - arguments describing the edition or page to load
     */
     protected void loadReader(Bundle bundle)
     {
         // The fragment flag is checked first; only when it is false does the nav-drawer flag
         // choose between the two reader activities.
         if(getResources().getBoolean(R.bool.load_reader_fragment))
         {
        	 // A null tag is passed, so the reader fragment is committed without a tag.
        	 replaceFragment(getReaderFragment(), null, bundle);
         }
         else
         {
        	 Intent readerIntent;
        	 if(getResources().getBoolean(R.bool.load_reader_navdrawer))
        	 {
        		 readerIntent = new Intent(context, V3_Reader_Activity_NavDrawer.class);
        	 }
        	 else
        	 {
        		 readerIntent = new Intent(context, V3_Reader_Activity.class);
        	 }
        	 readerIntent.putExtra("readerBundle", bundle);
        	 startActivity(readerIntent);
         }
     }



     protected Fragment getArchiveFragment()
     {
    	// The archive fragment is created once and cached in the field, while the reader and
    	// downloads getters build a new fragment on every call.
    	if(archiveFragment == null)
    	 {
    		 archiveFragment = new V3_Archive_Fragment();
    	 }
    	return archiveFragment; 
     }

     protected Fragment getReaderFragment()
     {
		 return new V3_Reader_Fragment();
    	 
     }

		protected Fragment getDownloadsFragment()
		{
			return new V3_Downloads_Fragment();
		}
     
     @Override
	public void onCoverItemSelected(int position)
     {
    	 // The position indexes directly into the application's edition list.
    	 loadReader(getReaderBundle(application.getEditions().get(position)));
     }

	@Override
	public void onListItemClicked(String guid, boolean edition)
	{
		// The flag picks the lookup: an edition guid builds a download bundle, anything else is
		// looked up as a page.
		if(edition)
		{
			loadReader(getDownloadBundle(application.getDownloadManager().getEditionDataSource().getEdition(guid)));
		}
		else
		{
			loadReader(getPageBundle(application.getDownloadManager().getEditionDataSource().getPage(guid)));
		}
	}

  protected void relaunchApp()
  {

    Intent newIntent = new Intent(this,V3_SplashScreen.class);
    // CLEAR_TOP with NEW_TASK brings the splash screen up and clears activities above it; finish
    // then removes this one.
    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(newIntent);
    finish();
  }
       
}
