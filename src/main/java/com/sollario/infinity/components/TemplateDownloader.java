/*
 * Downloads a batch of templates one at a time and hands the parsed results to templatesListener.
 * downloadTemplates fills a stack of view ids or TemplatePackets, and downloadTemplate pops one,
 * builds its URL and chooses a cached or network fetch through PS_HttpRetrieverV25. The
 * retriever's finished callback sends the body to parseJson. That runs a TemplateTask whose
 * callbacks store the Template and call downloadTemplate again. Only one item is in flight, so
 * viewId, templateUrl and downloader always describe the current item. context, appId, platformId,
 * accountId and packageName must be set before downloadTemplates is called.
 */
package com.sollario.infinity.components;

import android.content.Context;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TemplatePacket;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.concurrent.TemplateTask;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class TemplateDownloader
{
	/**
	 * Skips ids that are "0" or empty, and ignores elements of any other type. Because the stack
	 * pops its last element first, the templates are fetched in reverse list order.
	 */
	public void downloadTemplates(ArrayList<Object> templateViews)
	{
		this.application = (InfinityApplication)this.context.getApplicationContext();
		
		downloads = new Stack<Object>();
		for(Object template : templateViews)
		{
			if(template instanceof String)
			{
				String t = (String)template;
				if(!t.equals("0") && !t.equals(""))
				{
					downloads.add(t);
				}
			}
			else if(template instanceof TemplatePacket)
			{
				TemplatePacket t = (TemplatePacket)template;
				if(!t.viewId.equals("0") && !t.viewId.equals(""))
				{
					downloads.add(t);
				}
			}
		}

		this.udid = StaticUtils.getUdid(this.context);
		this.templates = new HashMap<>();
		downloadTemplate();
	}
	
	/**
	 * Uses the caller's stack as it is, with no filtering, so each pop also empties the caller's
	 * stack.
	 */
	public void downloadTemplates(Stack<Object> templateViews)
	{
		this.application = (InfinityApplication)this.context.getApplicationContext();
		
		this.downloads = templateViews;
		this.templates = new HashMap<>();
		this.udid = StaticUtils.getUdid(this.context);
		downloadTemplate();
	}

	protected void downloadTemplate()
	{
		try
		{
			// An empty stack ends the chain, including the case where it was empty from the start.
			if(this.downloads.size() > 0)
			{
				Object nextDownload = this.downloads.pop();

				if(nextDownload instanceof TemplatePacket)
				{
					TemplatePacket templatePack = (TemplatePacket)nextDownload;
					
					this.viewId = templatePack.viewId;
					// A packet without a width or height falls back to the screen size, and a
					// plain String id always uses the screen size.
					if(templatePack.width != null && !templatePack.width.equals(""))
					{
						width = templatePack.width;
					}
					else
					{
						width = this.screenWidth; 
					}
					
					if(templatePack.height != null && !templatePack.height.equals(""))
					{
						height = templatePack.height;
					}
					else
					{
						height = this.screenHeight; 
					}
				}
				else if (nextDownload instanceof String)
				{
					this.viewId = (String) nextDownload;
					
					width = this.screenWidth;
					height = this.screenHeight;
				}
				
				//This will now be a full template url ready to be downloaded
				if(this.viewId.startsWith(this.context.getString(R.string.dns_root)) && this.viewId.contains("get_sub_project.aspx"))
				{
					// The id is already a complete URL, so versionid and android are only added
					// when missing. For example, a URL ending "?id=5" gains
					// "&versionid=…&android=…".
					this.templateUrl = this.viewId;
					
					if(!this.templateUrl.contains("versionid="))
					{
						templateUrl += "&versionid=" + StaticUtils.getAppVersion(context);	
					}
					
					if(!this.templateUrl.contains("android="))
					{
						templateUrl += "&android=" + this.packageName;
					}
				}
				else
				{
					// Fills the placeholders of the view URL resource. When accountId is empty,
					// the {ACCOUNT_ID} placeholder is left in the URL as literal text.
					this.templateUrl = this.context.getString(R.string.dns_root) + this.context.getString(R.string.urls_view).replace("{VIEWID}", this.viewId);
					
					this.templateUrl = this.templateUrl.replace("{WIDTH}", width);
					this.templateUrl = this.templateUrl.replace("{HEIGHT}", height);

					this.templateUrl = this.templateUrl.replace("{APPID}", this.appId);
					this.templateUrl = this.templateUrl.replace("{PLATFORMID}", this.platformId);
					this.templateUrl = this.templateUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(context));
					if(!accountId.equals(""))
					{
						this.templateUrl = this.templateUrl.replace("{ACCOUNT_ID}", this.accountId);
					}
					this.templateUrl = this.templateUrl.replace("{PACKAGE_NAME}", this.packageName);	
				}
				

				if(!this.templateUrl.contains("fonts=true"))
				{
					this.templateUrl += "&fonts=true"; //All templates should have this argument to download font requests at the same time.
				}

				Log.i("Marlow", "TemplateUrl: " + templateUrl);
				// alreadyDownloaded survives between downloadTemplates calls, so a URL parsed in
				// an earlier batch is skipped here and never reaches this batch's templates map.
				if(!this.alreadyDownloaded.contains(templateUrl))
				{
					if(this.listener == null)
					{
						// Created once and reused for every item. Its callbacks read the
						// templateUrl field when they run, which is the current item's URL because
						// the next URL is built only after this one completes.
						this.listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
						{
							public void failed(DownloaderException dError)
							{
								Log.e("TemplateDownloader", "Error - " + dError.getHttpCode() + " : " + dError.error().name() + " for " + templateUrl);
								
				    			// For errors other than BADDOWNLOAD_NOCACHE, the failure is passed
				    			// back to the retriever through fileDidNotParse and the reference
				    			// is dropped. This branch does not call downloadTemplate itself.
				    			if(!dError.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE))
				    			{
				    				if(downloader != null)
				    				{
				    					downloader.fileDidNotParse(TemplateDownloader.this.context, templateUrl, "feeds", false, true, false);
				    					downloader = null;
				    				}
				    			}
				    			else
				    			{
				    				//No copy of this one: go on with the rest, the listener hears at the end
				    				downloadTemplate();
				    			}
							}
							public void cancelled()
							{
							}
							public void finished(String contents, boolean wasCached)
							{
								//Parse the template in a Async task and on finish load into map and iterate.
								parseJson(contents, wasCached);
							}
						};
					}
					
					// The seven-argument retriever, with three true flags, serves from cache in
					// three cases: when offline, when the cached file has not expired, and on
					// mobile data when a file already exists. The five-argument one fetches and
					// overwrites the cache.
					if(PS_HttpUtils.isNetworkAvailable(this.context))
	        		{
	        			if(this.application.hasFileExpired(templateUrl))
	        			{
	        				//Here we need to determine if we should download the data over mobile
	        				if(PS_HttpUtils.isConnectedWifi(this.context))
	        				{
	        					//Normal
	        					this.downloader = new PS_HttpRetrieverV25(this.context, templateUrl, "feeds", true, listener);
	        				}
	        				else
	        				{
	        					if(this.application.fileExists(templateUrl))
	        					{
	        						//We have Mobile, but we have a local cache so use that instead -- Don't overwrite local cache
	        						this.downloader = new PS_HttpRetrieverV25(this.context, templateUrl, "feeds", true, true, true, listener);
	        					}
	        					else
	        					{
	        						//We have Mobile, but we have no local cache, so we will download and overwrite local cache anyway
	        						this.downloader = new PS_HttpRetrieverV25(this.context, templateUrl, "feeds", true, listener);
	        					}
	        				}
		        		}
		        		else
		        		{
		        			//Existing cached copy is valid, no matter what network, never over write a current cached copy -- Display from cache if we can
		        			this.downloader = new PS_HttpRetrieverV25(this.context, templateUrl, "feeds", true, true, true, listener);
		        		}
	        		}
	        		else
	        		{
	        			//No Network connection -- Display from cache if we can
	        			this.downloader = new PS_HttpRetrieverV25(this.context, templateUrl, "feeds", true, true, true, listener);
	        		}
					
					if(this.downloader != null) this.downloader.execute();
					else downloadTemplate();
				}
				else
				{
					Log.w("TemplateDownloader", "Warning - Already downloaded: [" + templateUrl + "]");
					downloadTemplate();
				}
			}
			else
			{
				// Reports errored whenever nothing was parsed, including the case where every URL
				// was skipped as already downloaded.
				if(this.templatesListener != null)
				{
					//Fire off listerner
					if(this.templates.size() > 0)
					{
						this.templatesListener.templatesLoaded(this.templates);
					}
					else
					{
						this.templatesListener.errored();
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception here ends the chain without notifying templatesListener.
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles one downloaded body. Each of the three callbacks either continues the chain or
	 * passes control back to the retriever, so exactly one path moves on to the next item.
	 */
	protected void parseJson(String contents, boolean wasCached)
	{
    	try
    	{
    		TemplateTask templateTask = new TemplateTask();
    		templateTask.udid = StaticUtils.getUdid(this.context);
    		templateTask.templateListener = new Listeners.TemplateListener()
    		{
            	public void templateLoaded(Template template)
            	{
            		try
                	{
						// Tells the retriever that the content parsed, so it can treat its copy as
						// good. This happens before the Template is stored.
						if(downloader != null)
						{
							downloader.fileParsedCorrectly(TemplateDownloader.this.context, templateUrl, "feeds", wasCached);
							downloader = null;
						}
	                	templates.put(viewId, template);
	                	
	                	// The timestamp comes from the URL's "updated" query parameter, for
	                	// example "&updated=1700" saves 1700, and is 0 when absent. A non-numeric
	                	// value throws, so the timestamp is not saved and the URL is not marked as
	                	// downloaded.
	                	long saveDate = 0L;
	                	Map<String, String> params = StaticUtils.splitQuery(templateUrl);
	                	if(params.containsKey("updated"))
	                	{
	                		saveDate = Long.parseLong(params.get("updated"));
	                	}
	                	
	                	InfinityApplication.getInstance().saveTimeStampForUrl(templateUrl, saveDate);
	                	
	                	alreadyDownloaded.add(templateUrl);
                	}
                	catch(Exception e)
                	{
                		e.printStackTrace();
                	}
            		finally
            		{
            			// Runs even if storing fails, so one bad template does not stop the
            			// remaining downloads.
            			downloadTemplate();
            		}
            	}

				@Override
				public void templateFailed()
				{
					if(downloader != null)
					{
						//The cached copy (or the failure) comes back through the listener, which goes on
						downloader.fileDidNotParse(TemplateDownloader.this.context, templateUrl, "feeds", wasCached, true, false);
						downloader = null;
					}
					else
					{
						//Failed to parse the feed, lets try the next one if we can
						downloadTemplate();
					}
				}

				@Override
				public void requestFont(String fontSlug, String url) {
					// Font downloads are started without a callback and are not waited on before
					// the chain continues.
					if(!FontsMinion.isFontAvailable(context, fontSlug, url))
					{
						FontsMinion.downloadFontFile(context, url, fontSlug, null);
					}
				}
    		};
    		templateTask.execute(contents);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	
	public Context context;
	public Listeners.TemplatesListener templatesListener;
	/**
	 * Kept as strings because they are substituted directly into the URL's {WIDTH} and {HEIGHT}
	 * placeholders.
	 */
	public String width = "0";
	public String height = "0";
	public String screenWidth = "0";
	public String screenHeight = "0";
	
	protected InfinityApplication application;
	protected Stack<Object> downloads;
	/**
	 * Keyed by viewId, so two packets with the same id leave only the last parsed Template.
	 */
	protected HashMap<String, Template> templates;
	protected PS_HttpRetrieverV25 downloader;
	/**
	 * Holds URLs only after a successful parse, so a failed URL can be retried in a later batch.
	 */
	protected ArrayList<String> alreadyDownloaded = new ArrayList<String>();
	
	protected String templateUrl;
	protected String viewId;
	protected String udid; 
	
	public String appId;
	public String platformId;
	public String accountId;
	public String packageName;
	
	PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener;
}
