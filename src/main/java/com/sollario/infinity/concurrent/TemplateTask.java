/*
 * Turns a JSON layout description into a Template tree on an AsyncTask worker thread, then reports
 * the outcome to a listener on the main thread. doInBackground parses the string into a JSONObject
 * and hands it to parseComponent, which recurses through "subviews" and "templates". For each node
 * it fills orientation layouts, states, events, data source fields and tabs by calling the smaller
 * parse helpers. Event keys and action names are matched case-insensitively against fixed
 * vocabularies and stored in their canonical spelling. Most helpers catch their own exceptions and
 * return null, so a bad fragment drops only that fragment unless a caller dereferences the null.
 * templateListener is read during parsing, to request fonts, and again in onPostExecute, so it
 * should be set before the task is executed.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;
import android.util.Log;

import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Anchors;
import com.sollario.infinity.components.objectified.Border;
import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Padding;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Tab;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input is a JSON string, no progress is published, and the result is the parsed Template, or
 * null when parsing fails.
 */
public class TemplateTask extends AsyncTask<String, Object, Template> {

    public static final String TAG = "TemplateTask";
    public String udid;


    /**
     * Read from the worker thread when a state names a downloadable font, and from the main thread
     * to deliver templateLoaded or templateFailed; when it is null, both are silently skipped.
     */
    public Listeners.TemplateListener templateListener;

    /**
     * Expects the whole template JSON in params[0]; with no params, or text that is not a JSON
     * object, the exception is caught and null is returned, which makes onPostExecute call
     * templateFailed.
     */
    @Override
    protected Template doInBackground(String... params) {
        Template displayView = null;

        try {
            // JSONObject construction throws on malformed text rather than returning null, so any
            // syntax error goes straight to the catch block below.
            JSONObject templateObject = new JSONObject(params[0]);

            if (templateObject != null) {
                displayView = new Template();
                displayView.viewConfigurations = new HashMap<String, ViewConfiguration>();

                // The root and all its descendants are built here; children stay nested inside
                // each configuration's childTemplates, and only the root is put into
                // viewConfigurations.
                ViewConfiguration parentView = parseComponent(templateObject,displayView.viewConfigurations);

                // If parseComponent caught an error and returned null, this dereference throws,
                // the outer catch nulls displayView, and the listener sees templateFailed instead
                // of a partial template.
                displayView.rootIdentifier = parentView.identifier;
                displayView.viewConfigurations.put(parentView.identifier,parentView);
            }

        } catch (Exception e) {
            e.printStackTrace();

            displayView = null;
        }

        return displayView;
    }

    /**
     * Builds one ViewConfiguration from a component object and recurses into its "subviews" and
     * "templates" entries. Any exception not caught by a helper, for example a subviews entry that
     * is not a JSON object, or a null componentObject, makes the whole component null. The caller
     * then skips it, or, for the root, fails the template.
     */
    protected ViewConfiguration parseComponent(JSONObject componentObject,HashMap<String, ViewConfiguration> viewMap){

        ViewConfiguration view = null;

        try{
            view = new ViewConfiguration();

            // optString yields an empty string for missing keys, so type and identifier are never
            // null, although they may be empty.
            view.type = componentObject.optString("type");
            view.identifier = componentObject.optString("identifier");

            boolean showOnPortrait = componentObject.optBoolean("showOnPortrait");
            boolean showOnLandscape = componentObject.optBoolean("showOnLandscape");

            // Both flags default to false when absent, so only the pair decides the branch:
            // true/true gives BOTH, true/false gives PORTRAIT, and every other combination,
            // including neither flag set, lands in the LANDSCAPE branch.
            if(showOnPortrait && showOnLandscape){
                view.visiblity = Consts.ORIENTATION_VISIBILITY.BOTH;

                view.portraitBackgroundImage = componentObject.optString("portraitBackgroundImage");
                view.landscapeBackgroundImage = componentObject.optString("landscapeBackgroundImage");
                // Spaces are percent-encoded so the image path can be used as a URL, for example
                // "cover art.png" becomes "cover%20art.png"; no other characters are escaped.
                view.portraitBackgroundImage = view.portraitBackgroundImage.replace(" ", "%20");
                view.landscapeBackgroundImage = view.landscapeBackgroundImage.replace(" ", "%20");

                view.portraitConfiguration = parseLayoutConfiguration(componentObject,"portrait");
                view.landscapeConfiguration = parseLayoutConfiguration(componentObject,"landscape");
            }else if(showOnPortrait && !showOnLandscape){
                view.visiblity = Consts.ORIENTATION_VISIBILITY.PORTRAIT;
                view.portraitBackgroundImage = componentObject.optString("portraitBackgroundImage");
                view.portraitBackgroundImage = view.portraitBackgroundImage.replace(" ", "%20");

                view.portraitConfiguration = parseLayoutConfiguration(componentObject,"portrait");
            }else{
                view.visiblity = Consts.ORIENTATION_VISIBILITY.LANDSCAPE;
                view.landscapeBackgroundImage = componentObject.optString("landscapeBackgroundImage");
                view.landscapeBackgroundImage = view.landscapeBackgroundImage.replace(" ", "%20");

                view.landscapeConfiguration = parseLayoutConfiguration(componentObject,"landscape");
            }

            JSONArray stateArray = componentObject.optJSONArray("states");

            if(stateArray != null && stateArray.length() > 0){

                // parseStates returns a two-element array, portrait map first and landscape map
                // second, or null if any state entry failed, in which case the component keeps no
                // states at all.
                Object[] stateArrays = parseStates(stateArray);

                if(stateArrays != null){
                    view.portraitStates = (HashMap<String, State>) stateArrays[0];
                    view.landscapeStates = (HashMap<String, State>) stateArrays[1];
                }
            }

            // look for sub views.
            JSONArray subViewArray = componentObject.optJSONArray("subviews");

            if(subViewArray != null){
                int subViewCount = subViewArray.length();
                if(subViewCount > 0) {
                    // childViews keeps the subview identifiers in document order, and the
                    // LinkedHashMap keeps their configurations in the same insertion order.
                    view.childViews = new ArrayList<String>();
                    view.childTemplates = new LinkedHashMap<String, ViewConfiguration>();

                    for (int i = 0; i < subViewCount; i++) {
                        // getJSONObject throws if an entry is not an object, which aborts this
                        // whole component through the outer catch, not just the one subview.
                        JSONObject aSubView = subViewArray.getJSONObject(i);

                        // The recursion passes viewMap down unchanged; each child's configuration
                        // ends up in this node's childTemplates.
                        ViewConfiguration subView = parseComponent(aSubView,viewMap);

                        if(subView != null){
                            // A duplicate identifier appears twice in childViews, while the map
                            // keeps one entry at its first position holding the later
                            // configuration.
                            view.childViews.add(subView.identifier);

                            view.childTemplates.put(subView.identifier,subView);
                        }
                    }
                    // clean up ChildViews ArrayList
                    view.childViews.trimToSize();
                }
            }

            // "events" is an object keyed by trigger name, each value being an array of event
            // objects.
            JSONObject eventArray = componentObject.optJSONObject("events");

            if(eventArray != null){
                view.events = new HashMap<String, ArrayList<Event>>();

                Iterator<?> eventTypes = eventArray.keys();

                while( eventTypes.hasNext() ){
                    String currentKey = (String)eventTypes.next();

                    // Trigger names are compared case-insensitively and replaced by their
                    // canonical spelling; unrecognized triggers are logged and ignored.
                    String eventType = convertKeyToEventType(currentKey);

                    if(eventType != null){

                        parseEventType(eventArray,eventType,view.events);

                    }else{
                        Log.e(TAG,"Error - unknown event trigger [" + currentKey + "]");
                    }
                }
            }

            // Both values are stored exactly as given, and they are empty strings when absent.
            String dataurl = componentObject.optString("dataURL");
            String rootKeyPath = componentObject.optString("rootKeyPath");

            view.dataUrl = dataurl;
            view.dataRootPath = rootKeyPath;

            // Named templates share the childTemplates map with subviews, so a template id equal
            // to a subview identifier replaces that subview's configuration.
            JSONArray childTemplateArray = componentObject.optJSONArray("templates");

            if(childTemplateArray != null){
                int jsonTemplateArrayLength = childTemplateArray.length();
                if(jsonTemplateArrayLength > 0){
                    // initialize HashMap to hold template objects, unless the sub views made it
                    if(view.childTemplates == null){
                        view.childTemplates = new LinkedHashMap<String, ViewConfiguration>();
                    }

                    for(int i=0; i<jsonTemplateArrayLength; i++){
                        // json object holding the template id and the template itself
                        JSONObject aTemplateObject = childTemplateArray.getJSONObject(i);

                        // json object containing the actual template
                        JSONObject childViewTemplate = aTemplateObject.optJSONObject("template");

                        // Each entry is an {"id", "template"} pair; a missing or empty id skips
                        // the entry without parsing it.
                        String templateId = aTemplateObject.optString("id");

                        // only if there is template id should we bother to parse
                        if(!templateId.equals("")){
                            // If "template" is missing, childViewTemplate is null, the recursive
                            // call fails inside its own try block and returns null, and the entry
                            // is skipped by the check below.
                            ViewConfiguration childTemplate = parseComponent(childViewTemplate,view.childTemplates);

                            if(childTemplate != null){
                                view.childTemplates.put(templateId, childTemplate);
                            }
                        }
                    }
                }
            }

            JSONArray tabsArray = componentObject.optJSONArray("tabs");

            if(tabsArray != null){
                int tabArrayCount = tabsArray.length();
                if(tabArrayCount > 0) {
                    view.tabs = new ArrayList<Tab>();

                    for (int i = 0; i < tabArrayCount; i++) {
                        JSONObject aTabObject = tabsArray.getJSONObject(i);

                        // Entries that are not JSON objects abort this component through
                        // getJSONObject, the same as subviews.
                        Tab tab = parseTab(aTabObject);

                        if(tab != null){
                            view.tabs.add(tab);
                        }
                    }
                    // clean up tabs ArrayList
                    view.tabs.trimToSize();
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            // A null here means the parent drops this component, or, at the root, doInBackground
            // reports failure.
            view = null;
        }

        return view;
    }

    /**
     * Matches a trigger key against the fixed list ignoring case and returns the canonical
     * spelling, for example "ONTOUCH" gives "onTouch"; unknown keys give null. Multi-word names
     * such as "On Purchase Success" must match including their spaces.
     */
    protected String convertKeyToEventType(String key){
        try{

            if(key.equalsIgnoreCase("didEnterBackground")){
                return "didEnterBackground";
            }else if(key.equalsIgnoreCase("didEnterForeground")){
                return "didEnterForeground";
            }else if(key.equalsIgnoreCase("DownloadComplete")){
                return "DownloadComplete";
            }else if(key.equalsIgnoreCase("onComplete")){
                return "onComplete";
            }else if(key.equalsIgnoreCase("onDoubleTap")){
                return "onDoubleTap";
            }else if(key.equalsIgnoreCase("onLongPress")){
                return "onLongPress";
            }else if(key.equalsIgnoreCase("onRotate")){
                return "onRotate";
            }else if(key.equalsIgnoreCase("onSwipe")){
                return "onSwipe";
            }else if(key.equalsIgnoreCase("onSwipeDown")){
                return "onSwipeDown";
            }else if(key.equalsIgnoreCase("onSwipeLeft")){
                return "onSwipeLeft";
            }else if(key.equalsIgnoreCase("onSwipeRight")){
                return "onSwipeRight";
            }else if(key.equalsIgnoreCase("onSwipeUp")){
                return "onSwipeUp";
            }else if(key.equalsIgnoreCase("onTimerFired")){
                return "onTimerFired";
            }else if(key.equalsIgnoreCase("onTouch")){
                return "onTouch";
            }else if(key.equalsIgnoreCase("onValueChange")){
                return "onValueChange";
            }else if(key.equalsIgnoreCase("progressUpdate")){
                return "progressUpdate";
            }else if(key.equalsIgnoreCase("viewDidLoad")){
                return "viewDidLoad";
            }else if(key.equalsIgnoreCase("viewWillAppear")){
                return "viewWillAppear";

            }else if(key.equalsIgnoreCase("On Purchase Success")){
                return "On Purchase Success";
            }else if(key.equalsIgnoreCase("onLoginSucessful")){
                return "onLoginSucessful";
            }else if(key.equalsIgnoreCase("onLoginUnSucessful")){
                return "onLoginUnSucessful";
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves an action name by asking each group helper in turn (reader, download, subscription,
     * view, app, rich media, text, form), then checking "trackEvent". The first non-null answer
     * wins. No name appears in two groups, so the order only changes how many comparisons run.
     * Each helper compares ignoring case and returns the canonical spelling, for example "LOADURL"
     * gives "loadURL".
     */
    protected String convertKeyToEventAction(String key){
        try{
            String result = convertToReaderKey(key);


            if(result != null){
                return result;
            }

            result = convertToDownloadKey(key);

            if(result != null){
                return result;
            }

            result = convertToSubscriptionKey(key);

            if(result != null){
                return result;
            }

            result = convertToViewKey(key);

            if(result != null){
                return result;
            }

            result = convertToAppActions(key);

            if(result != null){
                return result;
            }

            result = convertToRichMediaActions(key);

            if(result != null){
                return result;
            }

            result = convertToTextActions(key);

            if(result != null){
                return result;
            }

            result = convertToFormActions(key);

            if(result != null){
                return result;
            }

            if(key.equalsIgnoreCase("trackEvent")){
                return "trackEvent";
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Reached only when no group recognizes the key; the null makes parseEvent drop the event.
        Log.e(TAG,"Unknown actionType: [" + key + "]");

        return null;
    }

    /**
     * Each group helper has the same shape: a case-insensitive comparison against its own names,
     * the canonical string on a match, and null otherwise.
     */
    protected String convertToFormActions(String key){
        try{
            if(key.equalsIgnoreCase("submit")){
                return "submit";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }

    protected String convertToTextActions(String key){
        try{
            if(key.equalsIgnoreCase("set text")){
                return "set text";
            }else if(key.equalsIgnoreCase("changeColor")){
                return "changeColor";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected String convertToRichMediaActions(String key){
        try{
            if(key.equalsIgnoreCase("push inbox")){
                return "push inbox";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    protected String convertToAppActions(String key){
        try{
            if(key.equalsIgnoreCase("clearCache")){
                return "clearCache";
            }else if(key.equalsIgnoreCase("launchApp")){
                return "launchApp";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }


    protected String convertToSubscriptionKey(String key){
        try{
            if(key.equalsIgnoreCase("purchase")){
                return "purchase";
            }else if(key.equalsIgnoreCase("restorePurchases")){
                return "restorePurchases";
            }else if(key.equalsIgnoreCase("login")){
                return "login";
            }else if(key.equalsIgnoreCase("logout")){
                return "logout";
            }else if(key.equalsIgnoreCase("verifyLogin")){
                return "verifyLogin";
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected String convertToDownloadKey(String key){
        try{
            if(key.equalsIgnoreCase("download")){
                return "download";
            }else if(key.equalsIgnoreCase("setProgress")){
                return "setProgress";
            }else if(key.equalsIgnoreCase("removeDownload")){
                return "removeDownload";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected String convertToViewKey(String key){
        try{
            if(key.equalsIgnoreCase("openURL")){
                return "openURL";
            }else if(key.equalsIgnoreCase("refresh")){
                return "refresh";
            }else if(key.equalsIgnoreCase("loadURL")){
                return "loadURL";
            }else if(key.equalsIgnoreCase("loadView")){
                return "loadView";
            }else if(key.equalsIgnoreCase("reload")){
                return "reload";
            }else if(key.equalsIgnoreCase("removeView")){
                return "removeView";
            }else if(key.equalsIgnoreCase("changeState")){
                return "changeState";
            }else if(key.equalsIgnoreCase("toggleState")){
                return "toggleState";
            }else if(key.equalsIgnoreCase("moveView")){
                return "moveView";
            }else if(key.equalsIgnoreCase("unloadURL")){
                return "unloadURL";
            }else if(key.equalsIgnoreCase("slide")){
                return "slide";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reader actions include phrases with spaces such as "jump to page" and "toggle dps mode",
     * which must match word for word, ignoring only letter case.
     */
    protected String convertToReaderKey(String key){
        try{
            if(key.equalsIgnoreCase("left")){
                return "left";
            }else if(key.equalsIgnoreCase("right")){
                return "right";
            }else if(key.equalsIgnoreCase("up")){
                return "up";
            }else if(key.equalsIgnoreCase("down")){
                return "down";
            }else if(key.equalsIgnoreCase("jump to page")){
                return "jump to page";
            }else if(key.equalsIgnoreCase("dps mode on")){
                return "dps mode on";
            }else if(key.equalsIgnoreCase("dps mode off")){
                return "dps mode off";
            }else if(key.equalsIgnoreCase("toggle dps mode")){
                return "toggle dps mode";
            }else if(key.equalsIgnoreCase("openReaderMenu")){
                return "openReaderMenu";
            }else if(key.equalsIgnoreCase("search")){
                return "search";
            }else if(key.equalsIgnoreCase("tweet")){
                return "tweet";
            }else if(key.equalsIgnoreCase("loadDigitalEdition")){
                return "loadDigitalEdition";
            }else if(key.equalsIgnoreCase("showTutorial")){
                return "showTutorial";
            }else if(key.equalsIgnoreCase("sendFeedback")){
                return "sendFeedback";
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies four string fields, each an empty string when absent; a null tabObject would be
     * caught and yield null.
     */
    protected Tab parseTab(JSONObject tabObject){
        Tab tab = null;
        try{
            tab = new Tab();
            tab.imageUrl = tabObject.optString("imageURL");
            tab.name = tabObject.optString("name");
            tab.type = tabObject.optString("type");
            tab.url = tabObject.optString("url");
        }catch(Exception e){
            e.printStackTrace();
            tab = null;
        }
        return tab;
    }

    /**
     * eventArray is the "events" object, and eventType is the canonical trigger name used both as
     * the lookup key and as the map key. A non-object entry stops processing for that trigger at
     * that point, but events already added are kept.
     */
    protected void parseEventType(JSONObject eventArray,String eventType,HashMap<String, ArrayList<Event>> map){
        try {
            JSONArray eventTypeArray = eventArray.optJSONArray(eventType);

            if(eventTypeArray != null){
                int jsonArrayLength = eventTypeArray.length();

                if(jsonArrayLength > 0){

                    for(int i = 0; i < jsonArrayLength; i++){
                        JSONObject anEventObject = eventTypeArray.getJSONObject(i);

                        // The list is created when the first entry is seen, before that entry is
                        // parsed, so a trigger whose events are all unrecognized still gets an
                        // empty list.
                        if(!map.containsKey(eventType)){
                            map.put(eventType,new ArrayList<Event>());
                        }

                        ArrayList<Event> list = map.get(eventType);

                        Event event = parseEvent(anEventObject);

                        if(event != null){
                            list.add(event);
                            // Trimming after every add keeps the backing array at exactly the
                            // event count, at the cost of a reallocation per event.
                            list.trimToSize();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an Event only when "action" resolves to a known action type. Every other key except
     * "action" and "rules" becomes a string parameter. For example
     * {"action":"openURL","url":"u","delay":2} gives actionType "openURL" and params {url:"u",
     * delay:"2"}.
     */
    protected Event parseEvent(JSONObject eventObject){
        try {
            Event event = new Event();

            String action = eventObject.optString("action");
            String action_type = convertKeyToEventAction(action);

            if(action_type  != null){
                event.actionType = action_type;

                // add the params
                event.params = new HashMap<String, String>();

                Iterator<?> paramNames = eventObject.keys();
                while (paramNames.hasNext()) {

                    String param_name = paramNames.next().toString();

                    // "action" and "rules" are excluded because they are stored in dedicated
                    // fields rather than in params.
                    if(!param_name.equals("action")){
                        if(!param_name.equals("rules")){
                            // optString converts numbers, booleans and nested JSON to their string
                            // form; parameters whose value is an empty string are omitted.
                            String param_value = eventObject.optString(param_name);

                            if(!param_value.equals("")){

                                event.params.put(param_name,param_value);
                            }
                        }
                    }

                }

                // add rules if they exist
                JSONArray rulesArray = eventObject.optJSONArray("rules");

                // parseRules returns null for a missing or empty array, and then event.rules is
                // left as the Event class initializes it.
                ArrayList<String> rules = parseRules(rulesArray);

                if(rules != null){
                    event.rules = rules;
                }

                return event;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for unknown actions and for caught exceptions alike, so callers cannot tell the
        // two apart.
        return null;
    }

    /**
     * Builds the layout for one orientation key ("portrait" or "landscape") by reading that key
     * under "position", "paddings" and "borders".
     */
    protected LayoutConfiguration parseLayoutConfiguration(JSONObject parentObject,String orientation){
        LayoutConfiguration orientationConfig = null;
        try {

            orientationConfig = new LayoutConfiguration();

            // A Position is always created, even when no position data exists, so position is
            // non-null unless an exception occurs.
            orientationConfig.position = parsePosition(parentObject,orientation);

            JSONObject paddingsArray = parentObject.optJSONObject("paddings");
            if(paddingsArray != null){
                // Padding is set only when a padding block exists for this orientation, so a
                // layout without one has a null padding.
                JSONObject portraitOrLandscapePadding = paddingsArray.optJSONObject(orientation);
                if(portraitOrLandscapePadding != null){

                    orientationConfig.padding = parsePadding(portraitOrLandscapePadding);

                }
            }

            JSONObject bordersArray = parentObject.optJSONObject("borders");
            if(bordersArray != null){
                JSONObject portraitOrLandscapeBorder = bordersArray.optJSONObject(orientation);

                if(portraitOrLandscapeBorder != null){
                    // parseBorder returns null for a side that is missing, so each side is
                    // independently present or null.
                    orientationConfig.topBorder = parseBorder(portraitOrLandscapeBorder,"top");
                    orientationConfig.bottomBorder = parseBorder(portraitOrLandscapeBorder,"bottom");
                    orientationConfig.leftBorder = parseBorder(portraitOrLandscapeBorder,"left");
                    orientationConfig.rightBorder = parseBorder(portraitOrLandscapeBorder,"right");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            orientationConfig = null;
        }

        return orientationConfig;
    }

    /**
     * Reads x, y, width and height from position.<orientation>. Any of them that is missing stays
     * at the Position default. optInt also accepts numeric strings, for example "12" gives 12.
     */
    protected Position parsePosition(JSONObject parentObject,String orientation){
        Position position = null;
        try {
            position = new Position();

            JSONObject positionObject = parentObject.optJSONObject("position");
            if(positionObject != null){
                JSONObject portraitOrLandscapePosition = positionObject.optJSONObject(orientation);
                if(portraitOrLandscapePosition != null){
                    position.x = portraitOrLandscapePosition.optInt("x");
                    position.y = portraitOrLandscapePosition.optInt("y");
                    position.width = portraitOrLandscapePosition.optInt("width");
                    position.height = portraitOrLandscapePosition.optInt("height");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            position = null;
        }

        return position;
    }

    /**
     * Missing flags read as false; a null argument is caught and gives null.
     */
    protected Anchors parseAnchors(JSONObject anchorsArray){
        Anchors anchors = null;
        try {
            anchors = new Anchors();

            anchors.anchorBottom = anchorsArray.optBoolean("anchorBottom");
            anchors.anchorTop = anchorsArray.optBoolean("anchorTop");
            anchors.anchorLeft = anchorsArray.optBoolean("anchorLeft");
            anchors.anchorRight = anchorsArray.optBoolean("anchorRight");
            anchors.anchorWidth = anchorsArray.optBoolean("anchorWidth");
            anchors.anchorHeight = anchorsArray.optBoolean("anchorHeight");

        } catch (Exception e) {
            e.printStackTrace();

            anchors = null;
        }

        return anchors;
    }

    /**
     * Each side is an object whose "width" is a pixel string, for example "8px" gives 8. A side
     * present without a plain integer width, such as "" or "1.5px", throws NumberFormatException
     * and nulls the whole Padding.
     */
    protected Padding parsePadding(JSONObject paddingArray){
        Padding padding = null;
        try {
            padding = new Padding();

            JSONObject paddingTopObject = paddingArray.optJSONObject("top");
            if(paddingTopObject != null){
                padding.top = Integer.parseInt(paddingTopObject.optString("width").replace("px", ""));
            }

            JSONObject paddingbottomObject = paddingArray.optJSONObject("bottom");
            if(paddingbottomObject != null){
                padding.bottom = Integer.parseInt(paddingbottomObject.optString("width").replace("px", ""));
            }

            JSONObject paddingleftObject = paddingArray.optJSONObject("left");
            if(paddingleftObject != null){
                padding.left = Integer.parseInt(paddingleftObject.optString("width").replace("px",""));
            }

            JSONObject paddingrightObject = paddingArray.optJSONObject("right");
            if(paddingrightObject != null){
                padding.right = Integer.parseInt(paddingrightObject.optString("width").replace("px",""));
            }

        } catch (Exception e) {
            e.printStackTrace();

            padding = null;
        }

        return padding;
    }

    /**
     * getJSONObject throws when the side is absent, so a missing side yields null. Width is parsed
     * like padding, for example "2px" gives 2, and a non-integer width also yields null. The JSON
     * key "color" is stored in colour.
     */
    protected Border parseBorder(JSONObject borderObject, String type){
        Border border = null;

        try {
            JSONObject typeObject = borderObject.getJSONObject(type);

            if(typeObject != null){
                border = new Border();

                border.width = Integer.parseInt(typeObject.optString("width").replace("px",""));
                border.colour = typeObject.optString("color");
                border.type = typeObject.optString("type");

            }
        } catch (Exception e) {
            e.printStackTrace();

            border = null;
        }

        return border;
    }

    /**
     * Sorts state entries into portrait and landscape maps keyed by state name, so a duplicate
     * name in the same orientation keeps the later state. Any exception, such as a non-object
     * entry, returns null and discards both maps.
     */
    protected Object[] parseStates(JSONArray stateArray){

        Object[] arrayResult = null;

        try {
            HashMap<String, State> portraitStateResult = new HashMap<String, State>();
            HashMap<String, State> landscapeStateResult = new HashMap<String, State>();

            int stateArrayLength = stateArray.length();

            // Declared outside the loop, so a state without an "orientation" object reuses the
            // previous state's value. For example, [{orientation:{portrait:true}}, {name:"b"}]
            // puts "b" in the portrait map, and a first state without orientation goes to
            // landscape.
            boolean isPortrait = false;

            for(int i = 0; i < stateArrayLength; i++){
                JSONObject aStateObject = stateArray.getJSONObject(i);

                JSONObject orientationObject = aStateObject.optJSONObject("orientation");

                if(orientationObject != null){
                    isPortrait = orientationObject.optBoolean("portrait");
                }

                State currentState = new State();

                currentState.name = aStateObject.optString("name");

                currentState.bindings = new HashMap<String, String>();

                JSONObject bindingsObjects = aStateObject.optJSONObject("bindings");
                if(bindingsObjects == null){
                    bindingsObjects = new JSONObject();
                }

                // Every binding is kept as a string; "font" and "fontURL" are also captured so the
                // font can be requested once the whole state has been read.
                Iterator<?> keys = bindingsObjects.keys();

                String fontname = "";
                String fontURL = "";

                while( keys.hasNext() ){
                    String key = (String)keys.next();

                    String value = bindingsObjects.optString(key);

                    // add these values to binding map
                    currentState.bindings.put(key, value);

                    if(key.equals("fontURL")){
                        fontURL = value;

                    }else if(key.equals("font")){
                        fontname = value;

                    }

                }

                // Requests a font only when a listener exists, both the font name and the URL are
                // non-empty, and the name is not exactly "Arial" (case-sensitive). This runs on
                // the worker thread.
                if(templateListener != null && !fontname.equals("") && !fontname.equals("Arial") && !fontURL.equals("") ){

                    templateListener.requestFont(fontname,fontURL);
                }

                // Add templates to state object
                JSONArray templateArray = aStateObject.optJSONArray("templates");

                if(templateArray != null){
                    int jsonTemplateArrayLength = templateArray.length();
                    if(jsonTemplateArrayLength > 0){
                        currentState.templates = new HashMap<String, ChildTemplate>();

                        for(int j=0; j<jsonTemplateArrayLength; j++){
                            // optJSONObject gives null for a non-object entry, and the next line
                            // then throws, which makes the whole parseStates call return null.
                            JSONObject aTemplateObject = templateArray.optJSONObject(j);

                            ChildTemplate currentTemplate = new ChildTemplate();

                            // Templates are keyed by id, so duplicate ids keep the last one;
                            // consumesFeed and default are false when absent.
                            currentTemplate.id = aTemplateObject.optString("id");

                            // Does this template consume the feed?
                            currentTemplate.consumesFeed = aTemplateObject.optBoolean("consumesFeed",false);

                            // Is this template the default to use?
                            currentTemplate.isDefault = aTemplateObject.optBoolean("default",false);

                            // add rules if they exist
                            JSONArray rulesArray = aTemplateObject.optJSONArray("rules");

                            ArrayList<String> rules = parseRules(rulesArray);

                            if(rules != null){
                                currentTemplate.rules = rules;
                            }

                            // Add the template to the state.
                            currentState.templates.put(currentTemplate.id, currentTemplate);
                        }
                    }
                }

                if(isPortrait){
                    portraitStateResult.put(currentState.name, currentState);
                }else{
                    landscapeStateResult.put(currentState.name, currentState);
                }
            }

            // The fixed order, portrait at index 0 and landscape at index 1, is what
            // parseComponent relies on when it casts the two entries.
            arrayResult = new Object[2];
            arrayResult[0] = portraitStateResult;
            arrayResult[1] = landscapeStateResult;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayResult;
    }

    /**
     * Collects the non-empty "rule" strings in order, for example [{"rule":"a"},{"rule":""}] gives
     * ["a"]. It returns null for a null or empty array and on any exception, such as a non-object
     * element, but returns an empty list when every rule string is empty.
     */
    protected ArrayList<String> parseRules(JSONArray rulesArray){

        if(rulesArray != null){
            try {
                int rulesLength = rulesArray.length();

                if(rulesLength > 0){
                    ArrayList<String> list = new ArrayList<String>();

                    for(int j = 0; j < rulesLength; j++){
                        JSONObject aRuleObject = rulesArray.getJSONObject(j);

                        String currentRule = aRuleObject.optString("rule");

                        if(!currentRule.equals("")){
                            list.add(currentRule);
                        }
                    }

                    // trim list.
                    list.trimToSize();

                    return list;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Runs on the main thread with the worker's result and picks exactly one listener callback:
     * templateLoaded for a built template, templateFailed for null.
     */
    @Override
    protected void onPostExecute(Template createdView) {
        super.onPostExecute(createdView);

        if(createdView != null){

            if(templateListener != null){

                templateListener.templateLoaded(createdView);
            }
        }else{
            if(templateListener != null){

                templateListener.templateFailed();
            }
        }
    }

}
