/*
 * Hosts a PDFNet viewer that shows one edition: a whole downloaded file, a remote file opened by
 * URL, or a single saved page. Edition details arrive as fragment arguments in onCreate. Once the
 * activity exists, the bottom bar and the viewer are built, listeners are attached, and the
 * document is loaded. Viewer callbacks then drive the page counter, the seek bar, and the link and
 * Atex loaders, which are created lazily and torn down by closeDoc. Results from the pages and
 * search screens either jump within this edition or switch to another one, reloading the viewer in
 * place.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.reader.atex.PS_AtexLoader;
import com.sollario.readersdkv3.activities.sections.reader.pages.V3_Pages_Activity;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchableActivity;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_LinkLoader;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_ToolsManager;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * Main class for rendering of the PDF
 */
public class V3_Reader_Fragment extends Fragment {

	//application class to give access to settings and paths etc
	protected V3_Application application;
	//page to open once a newly chosen edition has loaded
	private int startingPage = 1;
	//request codes for the pages and search screens
	protected int PAGES_RESULT = 1989;
	/**
	 * Both request codes are checked together in onActivityResult, and their results are handled
	 * the same way.
	 */
	protected int SEARCH_RESULT = 1988;
	//true when one page is shown at a time (portrait or page mode)
	protected boolean singlePageMode;
	/**
	 * Built from the arguments in onCreate and replaced in changeEdition; almost every other
	 * method reads it, so it must be set before setupViews runs.
	 */
	protected PS_Edition edition;
	/**
	 * Stays null unless the ps_use_atex resource is true; every use is null-checked for that
	 * reason.
	 */
	private PS_AtexLoader atexLoader;
	//hidden or not
	private boolean mBarsHidden;
	// used to poll until the pdfviewctrl has finished rendering
	private Handler handler;
	//display the X of X pages
	private TextView tvPageCount;
	//the bottom bar that scrubs through the pages
	private SeekBar seekBar;
	//the viewer
	protected V3_PDFViewCtrl mPDFView;
	/**
	 * Created on the first page-download event or after a local load, and set back to null in
	 * closeDoc so the next edition gets a fresh instance.
	 */
	private PS_LinkLoader linkLoader;
	//the tools, which act on the current edition
	private PS_ToolsManager manager;
	/**
	 * Assigned in onCreateOptionsMenu; disabled while a new edition loads and enabled again by the
	 * document-load listener.
	 */
	private MenuItem downloadPageItem;
	//showing a single saved page
	protected boolean pageMode;
	//the saved page shown in page mode
	protected int pageNumber;
	//bar holding the seek bar and page count
	protected View bottomBar;

	/**
	 * Missing string arguments default to an empty string, and a missing pageNumber defaults to 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (V3_Application) getActivity().getApplication();
		Bundle b = getArguments();
		// load the edition details passed in
		if (b != null) {
			String eGuid = b.getString("eGuid", "");
			String pageCount = b.getString("pageCount", "");
			String pubGuid = b.getString("pubGuid", "");
			String editionName = b.getString("editionName", "");
			String pubName = b.getString("pubName", "");
			String date = b.getString("editionDate", "");
			pageNumber = b.getInt("pageNumber");
			pageMode = b.getBoolean("pageMode", false);
			createEditionObject(eGuid, pageCount, pubGuid, editionName, pubName, date);
		}
		// Relies on createEditionObject having run, since edition is only assigned inside the
		// argument branch.
		Log.d("ReaderLog", "EditionGuid: " + edition.editionguid + " Pages: " + edition.pages);
		setABTitle();
		setABSubTitle();
		handler = new Handler();
		// Without this, onCreateOptionsMenu is never called and downloadPageItem stays unset.
		setHasOptionsMenu(true);
	}

	protected void setABTitle(){
		getActivity().getActionBar().setTitle(edition.pubName);
	}

	protected void setABSubTitle(){
		getActivity().getActionBar().setSubtitle(edition.name);
	}

	/**
	 * Fills a fresh PS_Edition from raw strings; pages stays a string and is parsed wherever a
	 * number is needed.
	 */
	public void createEditionObject(String eGuid, String pageCount, String pubGuid, String editionName, String pubName, String date) {
		edition = new PS_Edition();
		edition.editionguid = eGuid;
		edition.pages = pageCount;
		edition.pubguid = pubGuid;
		edition.name = editionName;
		edition.pubName = pubName;
		edition.date = date;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.v3_reader_frag, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are set up here rather than in onCreateView because setupBottomBar and setupReader
		// look them up through getView().
		setupViews();
	}

	/**
	 * setup the viewer
	 */
	protected void setupViews() {
		setupBottomBar();
		setupReader();
	}

	/**
	 * Shared by the bottom bar; releasing the thumb jumps the viewer to the chosen page, while
	 * dragging only updates the counter text.
	 */
	protected SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
			jumpToPage(seekBar.getProgress());
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress 0 is pushed back to 1, so the bar never rests before the first page; the
			// counter is also not updated for 0.
			if (progress == 0) {
				seekBar.setProgress(1);
			}
			if (fromUser) {
				if (progress != 0) {
					setPageText(progress);
				}
			}
		}
	};
	
	/**
	 * Will set your PDFNet key, create a V3_PDFViewCtrl object, add
	 * any additional config then attach listeners.
	 */
	private void setupReader() {
		// PDFNet is initialized before the view control is created; a failure here is only logged
		// and setup carries on.
		try {
			//set your PDFNet key
			PDFNet.initialize(getActivity(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
			Log.d("ReaderLog", "PDFVersion: " + PDFNet.getVersion());
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		
		//create a viewCtrl and setup any advanced configs etc
		mPDFView = new V3_PDFViewCtrl(getActivity(), null);
		//50mb cache
		int maxCacheSize = 50 * 1024 * 1024;
		// The cache limit is 50 * 1024 * 1024 = 52,428,800 bytes.
		mPDFView.setupThumbnails(true, false, false, 0, maxCacheSize, 0.1);
		mPDFView.setPageSpacing(0, 3, 0, 0);
		mPDFView.setZoomLimits(2, 1.0, 6.0);
		mPDFView.setBuiltInPageSlidingSpeed(5000, 200);
		mPDFView.setAntiAliasing(true);
		mPDFView.setImageSmoothing(false);
		mPDFView.setCaching(true);
		mPDFView.setClientBackgroundColor(255, 255, 255, false);
		//set 1up or 2up
		setReaderOrientation();
		//seek the pages and refresh the X/X info
		setReaderListeners();
		// The tool manager is built around the viewer and handed the edition before being
		// attached, so the tools act on the current edition from the start.
		manager = new PS_ToolsManager(mPDFView);
		//give the tools the current edition
		manager.setEdition(edition);
		mPDFView.setToolManager(manager);
		FrameLayout container = (FrameLayout) getView().findViewById(R.id.pdf_container);
		container.addView(mPDFView);
		// Page mode shows one saved page file and skips edition tracking, download-state lookup,
		// and the link and Atex loaders.
		if (pageMode) {
			loadSinglePage();
		} else {
			loadPDF();
		}
	}

	/**
	 * A set of listeners
	 */
	private void setReaderListeners() {
		// Listeners are attached before any document is loaded so that the first load and download
		// events are not missed.
		mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
			@Override
			public void onDocumentLoaded() {
				docLoaded();
				downloadPageItem.setEnabled(true);
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress_spinner);
				progress.setVisibility(View.GONE);
				// startingPage is only changed by onActivityResult when switching editions, so a
				// normal first open stays on the viewer's default page.
				if (startingPage != 1) {
					mPDFView.setCurrentPage(startingPage);
				}
			}
		});
		mPDFView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {
			@Override
			public void onPageChange(int old_page, int new_page, int state) {
				setPageText(new_page);
				setSeekPosition(new_page);
				// The counter and seek bar follow every page change, but the subclass hook and
				// Atex loader run only when state is 1.
				if (state == 1) {
					pageChanged(old_page, new_page, state);
					if (atexLoader != null) {
						atexLoader.pageChange(new_page);
						// In two-page mode the Atex loader is also told about the previous page;
						// for example, new_page 5 notifies pages 5 and 4.
						if (!singlePageMode) {
							atexLoader.pageChange(new_page - 1);
						}
					}
				}
			}
		});
		// Receiving events while downloading media
		mPDFView.setDocumentDownloadListener(new PDFViewCtrl.DocumentDownloadListener() {
			public void onDownloadEvent(int type, int pnum, int pages_downloaded, int page_count, String message) {
				switch (type) {
				// Triggered when a page has been downloaded
				case 0:
					// Both create calls do nothing after the first event, so only the first
					// downloaded page builds the loaders; each later event just reports its page
					// number.
					createLinkLoader();
					createAtexLoader();
					if (linkLoader != null) {
						linkLoader.pageReady(pnum);
					}
					if (atexLoader != null) {
						atexLoader.pageDownloaded(pnum);
					}
					break;
				}
			}
		});
		mPDFView.setSingleTapListener(new V3_Listeners.OnReaderSingleTapListener() {
			@Override
			public void onReaderSingleTap(MotionEvent event) {
				showHideBars();
			}
		});
	}

	protected void searchButtonClicked() {
 
	}

	protected void pageChanged(int old_page, int new_page, int state) {
		// fragments will override this method
	}

	protected void docLoaded() {
		// fragments will override this method
	}

	/**
	 * Toggles the bars using mBarsHidden; the action bar is only shown or hidden when the
	 * load_reader_fragment resource is false, while the bottom bar always toggles with a slide
	 * animation.
	 */
	protected void showHideBars() {
		if (!mBarsHidden) {
			if (!getResources().getBoolean(R.bool.load_reader_fragment)) {
				getActivity().getActionBar().hide();
			}
			bottomBar.setVisibility(View.GONE);
			bottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_down));
			mBarsHidden = true;
		} else {
			if (!getResources().getBoolean(R.bool.load_reader_fragment)) {
				getActivity().getActionBar().show();
			}
			bottomBar.setVisibility(View.VISIBLE);
			bottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_up));
			mBarsHidden = false;
		}
	}

	/**
	 * Set the reader in 1up 2up mode this is based on orientation of the
	 * device.
	 */
	private void setReaderOrientation() {
		// Portrait or page mode gives one page at a time; otherwise two pages are shown side by
		// side and zoom is reset. The counter is then refreshed, because getActualPage depends on
		// singlePageMode.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || pageMode) {
			singlePageMode = true;
			mPDFView.setPageViewMode(1);
			mPDFView.setPagePresentationMode(1);
		} else {
			singlePageMode = false;
			mPDFView.setPageViewMode(0);
			mPDFView.setPagePresentationMode(5);
			mPDFView.setZoom(0);
		}		
		setPageText(mPDFView.getCurrentPage());
	}

	/**
	 * Loads a saved single page document so it can be displayed.
	 */
	private void loadSinglePage() {
		// Exceptions are only logged, so a missing or unreadable page file leaves the viewer
		// without a document.
		PDFDoc doc;
		try {
			doc = new PDFDoc(new FileInputStream(application.getPagePath(getActivity(), edition.editionguid,pageNumber)));
			mPDFView.setDoc(doc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (PDFNetException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If the doc exists on the device use this otherwise load dynamically.
	 */
	private void loadPDF() {
		// The edition is tracked before the load path is chosen, so both local and remote opens
		// are counted.
		application.trackEdition(edition.pubguid, edition.editionguid);
		PS_EditionModel thisEdition = application.getDownloadManager().getEditionDataSource().getEdition(edition.editionguid);
		if(thisEdition != null){
			// Only a download_state of exactly 4 opens the local full-edition file; a missing row
			// or any other state falls through to loadDynamic.
			if (thisEdition.download_state == 4) { 
				Log.d("ReaderLog", "Loading from Downloads " + edition.editionguid+ " "+edition.name);
				PDFDoc doc;
				try {
					doc = new PDFDoc(new FileInputStream(application.getFullEditionPath(edition.editionguid)));
					mPDFView.setDoc(doc);
					createLinkLoader();
					createAtexLoader();
					if (atexLoader != null) {
						// A local file already holds every page, so each page from 1 to the
						// edition's page count is reported as downloaded at once.
						for (int i = 1; i <= Integer.parseInt(edition.pages); i++) {
							atexLoader.pageDownloaded(i);
						}
					}
					// Link setup waits for rendering, unlike Atex, which is notified immediately
					// above.
					waitForRendering();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (PDFNetException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				loadDynamic();
			}	
		}else {
			loadDynamic();
		}
	}

	/**
	 * Wait for PDFNet to draw the page then set everything onscreen up.
	 */
	private void waitForRendering() {
		// Polls every 200 ms until the viewer reports rendering finished, and stops quietly once
		// the activity is finishing. Pending polls are removed in onDestroy.
		if (!getActivity().isFinishing()) {
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!getActivity().isFinishing()) {
						if (mPDFView.isFinishedRendering(true)) {
							renderingFinished();
						} else {
							waitForRendering();
						}
					}
				}
			}, 200);
		}
	}
	
	/**
	 * Marks every page ready for the interactive link loader.
	 */
	private void renderingFinished() {
		// Runs once, after rendering completes, marking pages 1 through the edition's page count
		// as ready in one pass.
		if (linkLoader != null) {
			for (int i = 1; i <= Integer.parseInt(edition.pages); i++) {
				linkLoader.pageReady(i);
			}
		}
	}
	
	/**
	 * If we can access the device Internet, open the doc remotely if not
	 * display a toast.
	 */
	protected void loadDynamic() {
		// With no network, the user sees a toast and the hosting activity is finished.
		if (application.isNetworkAvailable()) {
			String url = application.getFullPDFLocation(edition.editionguid);
			Log.d("ReaderLog", "" + url);
			String use_cache = getString(R.string.ps_use_cache);
			// By default every remote edition shares a single cache.pdf. When the ps_use_cache
			// string equals "true" in any letter case, each edition gets its own file, such as
			// <editionguid>.pdf, in the cache directory.
			String cacheFileName = getActivity().getCacheDir() + "/cache.pdf";
			if (use_cache.equalsIgnoreCase("true")) {
				cacheFileName = getActivity().getCacheDir() + "/" + edition.editionguid + ".pdf";
			}
			try {
				mPDFView.openURL(url, cacheFileName, "", null);
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.str_no_network_available), Toast.LENGTH_SHORT).show();
			closeActivity();
		}
	}
	
	protected void closeActivity(){
		getActivity().finish();
	}

	/**
	 * Bottom bar that displays page numbers and allow scrubbing through the
	 * pages.
	 */
	private void setupBottomBar() {
		// The seek range is the edition's page count, or 2 when the count is null or empty; the
		// bar has no explicit minimum, which is why the listener lifts 0 to 1.
		bottomBar = getView().findViewById(R.id.reader_seek_layout);
		seekBar = (SeekBar) getView().findViewById(R.id.reader_seek);
		tvPageCount = (TextView) getView().findViewById(R.id.reader_pagecount);
		if (!pageMode) {
			if (edition.pages != null) {
				if (!edition.pages.equals("")) {
					seekBar.setMax(Integer.parseInt(edition.pages));
				} else {
					seekBar.setMax(2);
				}
			} else {
				seekBar.setMax(2);
			}
			seekBar.setOnSeekBarChangeListener(seekBarListener);
		} else {
			// In page mode the seek bar is removed and the counter is moved from the right edge to
			// the centre.
			seekBar.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvPageCount.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			tvPageCount.setLayoutParams(params);
		}
		tvPageCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the counter opens a go-to-page dialog. The keyboard Done action and the
				// OK button both parse the input and go through checkEdittextResult. Non-numeric
				// input is ignored and the dialog stays open.
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.str_gotopage));
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View dialogView = inflater.inflate(R.layout.v3_page_selector, null);
				final EditText input = (EditText) dialogView.findViewById(R.id.et_page);
				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
				input.setHint("Enter a Page Number" + " " + "(" + "1 - " + edition.pages + ")");
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							if (isInteger(input.getText().toString())) {
								checkEdittextResult(alertDialog, Integer.parseInt(input.getText().toString()));
								handled = true;
							}
						}
						return handled;
					}
				});
				Button okBtn = (Button) dialogView.findViewById(R.id.button_ok);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isInteger(input.getText().toString())) {
							checkEdittextResult(alertDialog, Integer.parseInt(input.getText().toString()));
						}
					}
				});
				Button cancelButton = (Button) dialogView.findViewById(R.id.button_cancel);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alertDialog.dismiss();
					}
				});
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.setView(dialogView);
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Returns true only when Integer.parseInt accepts s; empty text, signs without digits, and
	 * values beyond int range all return false.
	 */
	private boolean isInteger(String s) {
		boolean isInteger = false;
		try {
			Integer.parseInt(s);
			isInteger = true;
		} catch (NumberFormatException ex) {
		}
		return isInteger;
	}

	/**
	 * Jumps to the entered page if it is within the edition, otherwise shows
	 * a toast.
	 */
	private void checkEdittextResult(AlertDialog alertDialog, int inputResult) {
		// With pages "12", an input of 5 jumps and closes the dialog, while 0 or 13 shows the
		// toast and keeps it open. If pages is not a number, any positive input is accepted.
		if (inputResult > 0 && (!isInteger(edition.pages) || inputResult <= Integer.parseInt(edition.pages))) {
			jumpToPage(inputResult);
			alertDialog.dismiss();
		} else {
			createToast("Please enter a page number between 1 and " + edition.pages);
		}
	}

	/**
	 * Called from the seek bar, the go-to dialog and same-edition results, so all page jumps go
	 * through the viewer's setCurrentPage.
	 */
	private void jumpToPage(int pageNumber) {
		mPDFView.setCurrentPage(pageNumber);
	}

	/**
	 * Updates the page counter; in page mode it shows the saved page number.
	 * 
	 * @param page
	 */
	private void setPageText(int page) {
		// A label starting with "0" is shown as "1"; for example, page 0 gives "0" in single mode
		// or "0-1" in two-page mode, and both display as 1.
		String actualPage = getActualPage(page);
		if(actualPage.startsWith("0")) {
			actualPage = "1";
		}
		// In page mode the label always shows the saved page number and ignores page.
		if (pageMode) {
			tvPageCount.setText("Page " + pageNumber);
		} else {
			tvPageCount.setText(actualPage + "/" + edition.pages);
		}
	}

	protected String getActualPage(int page) {
		String p;
		// Two-page labels pair an even page with the next one; for example, page 4 gives "4-5" and
		// page 5 also gives "4-5". Page 1 and the last page, when it matches edition.pages, stay
		// single.
		if (singlePageMode == true || page == 1 || String.valueOf(page).equals(edition.pages)) {
			p = String.valueOf(page);
		} else {
			if (isEven(page)) {
				p = (page) + "-" + (page + 1);
			} else {
				p = (page - 1) + "-" + (page);
			}
		}
		return p;
	}

	private boolean isEven(int x) {
		// 4 % 2 is 0, so 4 is even; 5 % 2 is 1, so 5 is not.
		return 1 != x % 2;
	}

	protected void setSeekPosition(int page) {
		seekBar.setProgress(page);
	}

	private void createToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates the interactive link loaded if it has not already been created.
	 */
	protected void createLinkLoader() {
		// The page count falls back to 1 when the edition's count is null or empty; the value is
		// parsed with parseInt.
		if (linkLoader == null) {
			String pages = "1";
			if (edition.pages != null) {
				if (!edition.pages.equals("")) {
					pages = edition.pages;
				}
			}
			linkLoader = new PS_LinkLoader(getActivity(), edition.editionguid,mPDFView, Integer.parseInt(pages));
		}
	}

	protected void createAtexLoader() {
		// Atex is switched on by the ps_use_atex resource; when it is off, atexLoader stays null
		// and every caller skips it.
		if (getResources().getBoolean(R.bool.ps_use_atex)) {
			if (atexLoader == null) {
				String pages = "1";
				if (edition.pages != null) {
					if (!edition.pages.equals("")) {
						pages = edition.pages;
					}
				}
				atexLoader = new PS_AtexLoader(getActivity(), edition, mPDFView,Integer.parseInt(pages));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reader_main, menu);
		downloadPageItem = menu.findItem(R.id.action_dlpage);
		setupSearchView(menu);
		hideActionBarIcons(menu);
	}
	
	/**
	 * In page mode the page download, search, edition download and pages actions are hidden,
	 * leaving share and any other items visible.
	 */
	protected void hideActionBarIcons(Menu menu){
		if (pageMode) {
			menu.findItem(R.id.action_dlpage).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_dledition).setVisible(false);
			menu.findItem(R.id.action_pages).setVisible(false);
		}
	}
	
	protected void setupSearchView(Menu menu) {
		// Submitting a query collapses and clears the search view before starting the search
		// screen, so the bar is reset when the user comes back.
		final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnSearchClickListener(searchButtonClick);
		searchView.setOnCloseListener(searchButtonClosedClick);
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				searchView.setQuery("", false);
				searchView.setIconified(true);
				doSearch(query);
				return true;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	protected View.OnClickListener searchButtonClick = new View.OnClickListener() {
		public void onClick(View view) {
			searchButtonClicked();
		}
	};

	protected SearchView.OnCloseListener searchButtonClosedClick = new SearchView.OnCloseListener() {
		public boolean onClose() {
			return searchButtonClosed();
		}
	};

	protected boolean searchButtonClosed() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_search) {
			getActivity().onSearchRequested();
		}

		if (id == R.id.action_share) {
			Intent intent = doShare();
			startActivity(Intent.createChooser(intent, getString(R.string.send_text)));
		}

		if (id == R.id.action_pages) {
			openPages();
		}

		if (id == R.id.action_dledition) {
			downloadEdition();
		}

		if (id == R.id.action_dlpage) {
			downloadPage();
		}
		// Several ids are checked in turn with no early return; the item is always passed on to
		// the superclass afterwards.
		return super.onOptionsItemSelected(item);
	}

	protected Intent doShare() {
		String shareText = edition.pubName + " " + edition.name + " - " + getShareText();
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		sendIntent.setType("text/plain");
		return sendIntent;
	}

	/**
	 * The edition guid is appended as the eid query parameter.
	 */
	private String getShareText() {
		return "http://edition.reader.example/launch.aspx?eid=" + edition.editionguid;
	}

	protected void doSearch(String query) {
		Intent intent = new Intent(getActivity(), V3_SearchableActivity.class);
		intent.putExtra("eGuid", edition.editionguid);
		intent.putExtra("query", query);
		startActivityForResult(intent, SEARCH_RESULT);
	}

	protected void openPages() {
		Bundle b = new Bundle();
		b.putString("eGuid", edition.editionguid);
		b.putString("pageCount", edition.pages);
		Intent newIntent = new Intent(getActivity(),V3_Pages_Activity.class);
		newIntent.putExtra("pagesBundle", b);
		startActivityForResult(newIntent, PAGES_RESULT);
	}

	protected void downloadEdition() {
		application.getDownloadManager().downloadEdition(edition, getActivity());
	}

	protected void downloadPage() {
		int pnum = mPDFView.getCurrentPage();
		// The page guid joins the edition guid and page number with an underscore, for example
		// abc_7 for page 7 of edition abc.
		String pageGuid = edition.editionguid + "_" + pnum;
		try {
			application.getDownloadManager().savePage(mPDFView.getDoc().getPage(pnum), pageGuid, edition.editionguid, edition.pubguid, pnum, edition.name, edition.date,edition.pubName);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PAGES_RESULT || requestCode == SEARCH_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				// A result in the current edition only jumps to the returned position. A result in
				// another edition stores the position in startingPage, so the document-load
				// listener can apply it after changeEdition reloads.
				if (data.getExtras().getString("eGuid").equals(edition.editionguid)) {
					jumpToPage(data.getExtras().getInt("position"));
				} else {
					startingPage = data.getExtras().getInt("position");
					changeEdition(data.getExtras().getString("eGuid"));
				}
			}
		}
	}

	/**
	 * Order matters: the new edition and its page range are set first, then the spinner is shown
	 * and page download disabled until the load listener undoes both. closeDoc must run before
	 * loadPDF so the old loaders are dropped and rebuilt for the new edition.
	 */
	private void changeEdition(String eGuid) {
		edition = application.getEdition(eGuid);
		manager.setEdition(edition);
		// Unlike setupBottomBar, this parses pages with no fallback, so the new edition must have
		// a numeric page count.
		seekBar.setMax(Integer.parseInt(edition.pages));
		setPageText(startingPage);
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress_spinner);
		progress.setVisibility(View.VISIBLE);
		downloadPageItem.setEnabled(false);
		setABTitle();
		setABSubTitle();
		closeDoc();
		loadPDF();
	}

	/**
	 * Stop the PDF rendering when this screen is not active.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mPDFView != null) {
			mPDFView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// resume PDFViewCtrl rendering
		if (mPDFView != null) {
			mPDFView.resume();
		}
	}

	protected void closeDoc() {
		if (linkLoader != null) {
			linkLoader.destroy();
			linkLoader = null;
		}
		if (atexLoader != null) {
			atexLoader.destroy();
			atexLoader = null;
		}
		if (mPDFView != null) {
			mPDFView.closeDoc();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop polling for the end of rendering
		handler.removeCallbacksAndMessages(null);
		// Loaders and the document are closed before the viewer is destroyed. mPDFView is then
		// nulled, so later pause, resume and low-memory callbacks skip it.
		closeDoc();
		if (mPDFView != null) {
			// Clean up drawing and editing tools
			mPDFView.closeTool();
			// close PDFViewCtrl and release reasources
			mPDFView.destroy();
			mPDFView = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mPDFView != null) {
			// Clear caches and all the cached bitmaps.
			mPDFView.purgeMemory();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the one-page or two-page layout for the new orientation and refreshes the
		// counter label.
		setReaderOrientation();
	}

	/**
	 * Shows the hidden bars again once the drawer has slid open a little.
	 * 
	 * @param drawerView
	 * @param slideOffset
	 */
	public void drawerSlide(View drawerView, float slideOffset) {
		// Only shows the bars, once the drawer has moved more than a tenth of the way open; it
		// never hides them.
		if (slideOffset > 0.1) {
			if (mBarsHidden) {
				showHideBars();
			}
		}
	}

}
