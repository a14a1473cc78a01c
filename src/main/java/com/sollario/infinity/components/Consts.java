/*
 * Holds the shared constants of the program: file names, settings and login keys, view-type names,
 * state names, purchase keys, request codes, bundle keys, placeholders, template keys, event
 * actions and triggers. They are grouped into nested classes that only act as namespaces. Every
 * field is public static final and set from a literal, so each is a compile-time constant that
 * javac copies into the classes that read it. After a value changes, every class using it must be
 * recompiled, or it keeps the old value. Nothing here holds mutable state or runs a method, so no
 * call order applies.
 */
package com.sollario.infinity.components;

/**
 * No instance is needed for any constant, since each is reached through the class name, for
 * example Consts.FILE_SETTINGS.
 */
public class Consts {

    public static final String FILE_SHOWN_VIEWS = "shownViews";
    public static final String FILE_SETTINGS = "appSettings";

    public static final String DATA_CAPTURE_SHOWN = "showDataCapture";

    public static final String LOGGED_IN = "loggedIn";
    public static final String LOGIN_USERNAME = "loginUsername";
    public static final String LOGIN_PASSWORD = "loginPassword";

    /**
     * PRESENTATION_LIGHTBOX has the same value, "lightBox", as Bundles.BUNDLE_ISLIGHTBOX, so a
     * String.equals check cannot tell the two apart. Editing one leaves the other unchanged.
     */
    public static final String PRESENTATION_FULLSCREEN = "fullScreen";
    public static final String PRESENTATION_LIGHTBOX = "lightBox";

    public static final String PDF_PREVIEW = "preview";
    public static final String PDF_PREVIEW_ALT = "image";

    /**
     * Because this is a compile-time constant false, an if (Consts.isDebug) block is allowed by
     * the language to be left out of the compiled class. Flipping it to true only affects callers
     * once they are recompiled.
     */
    public static final boolean isDebug = false;

    /**
     * ordinal() follows declaration order, so PORTRAIT is 0, LANDSCAPE is 1 and BOTH is 2.
     * Reordering the constants changes those numbers, and valueOf accepts only these exact
     * upper-case names.
     */
    public enum ORIENTATION_VISIBILITY {
        PORTRAIT, LANDSCAPE, BOTH
    }

    // View type names as they appear in the template data
    public class Types {
        /**
         * All 25 type names in this class are distinct and begin with "PSL". String.equals is
         * case-sensitive, so "PSLImageView" and "PslImageView" would not match.
         */
        public static final String TYPE_IMAGEVIEW = "PSLImageView";
        public static final String TYPE_TEXTVIEW = "PSLTextView";
        public static final String TYPE_TEXTFIELD = "PSLTextField";
        public static final String TYPE_BUTTON = "PSLButton";
        public static final String TYPE_SCROLLVIEW = "PSLScrollView";
        public static final String TYPE_SCROLLVIEW_HORIZONTAL = "PSLScrollViewHorizontal";
        public static final String TYPE_KEYLINE_HORIZONTAL = "PSLHorizontalKeyline";
        public static final String TYPE_KEYLINE_VERTICAL = "PSLVerticalKeyline";
        public static final String TYPE_LABEL = "PSLLabel";
        public static final String TYPE_VIDEO = "PSLVideoPlayerView";
        public static final String TYPE_WEB_VIEW = "PSLWebView";
        public static final String TYPE_COLLECTIONVIEW = "PSLCollectionView";
        public static final String TYPE_COLLECTIONVIEW_CELL = "PSLCollectionCell";
        public static final String TYPE_TABLEVIEW = "PSLTableView";

        public static final String TYPE_SHAPE = "PSLShape";
        public static final String TYPE_CIRCLE = "PSLCircle";
        public static final String TYPE_PROGRESSBAR = "PSLProgressView";
        public static final String TYPE_DROP_LIST = "PSLDropDown";
        public static final String TYPE_READER = "PSLReaderViewController";
        public static final String TYPE_TABBAR = "PSLTabBarController";
        public static final String TYPE_ADVERT = "PSLAdvertView";
        public static final String TYPE_PUZZLEVIEW = "PSLPuzzleView";
        public static final String TYPE_MINIFLIP = "PSLMiniFlip";

        public static final String TYPE_SCROLLVIEW_CELL = "PSLScrollViewCell";
        public static final String TYPE_VIEWCONTROLLER = "PSLViewController";
    }

    /**
     * This and the other nested classes are inner, not static, classes. Their constants are still
     * reachable without an object because constant variables may be static inside an inner class,
     * but constructing one of these classes would need an enclosing Consts instance.
     */
    public class States {
        public static final String STATE_DEFAULT = "default";
        public static final String STATE_PURCHASING = "purchasing";
        public static final String STATE_PURCHASED = "purchased";
        /**
         * STATE_PURCHASE has the same value, "purchase", as
         * Events.EventAction.SubscriptionActions.ACTION_PURCHASE, so one string serves both names.
         */
        public static final String STATE_PURCHASE = "purchase";
        public static final String STATE_DOWNLOADED = "downloaded";
        public static final String STATE_DOWNLOADING = "downloading";
        public static final String STATE_FREE = "free";
        public static final String STATE_SELECTED = "selected";

        public static final String STATE_LOGGEDIN = "loggedin";
    }

    public class Purchases {
        /**
         * The two product keys differ both in the "_android" suffix and in the case of "Id" versus
         * "ID". A case-sensitive lookup of one never finds the other.
         */
        public static final String PRODUCT_ID = "productId_android";
        public static final String PRODUCT_ID_ALT = "productID";

        public static final String PURCHASES_TYPE = "purchaseType";
        public static final String TYPE_ID = "typeID";

        public class PurchaseType {
            /**
             * These are strings, not numbers, so "2".equals(Integer.valueOf(2)) is false. An int
             * must be turned into a String, or the constant parsed, before comparing.
             */
            public static final String TYPE_SINGLE_EDITION = "2";
            public static final String TYPE_SUBSCRIPTION = "3";
        }
    }

    public class Requests {
        /**
         * The nine request codes are distinct and exactly fill 776 through 784, declared out of
         * numeric order. A new code outside that range cannot clash with any of them.
         */
        public static final int REQUEST_RETURNING_PACKET = 777;

        public static final int REQUEST_STARTING_ACTIVITY = 776;
        public static final int REQUEST_PAGES_ACTIVITY = 779;
        public static final int REQUEST_SEARCH_ACTIVITY = 778;
        public static final int REQUEST_DATACAPTURE = 783;
        public static final int REQUEST_SPLASHSCREEN = 782;

        public static final int REQUEST_PAGES_RESULT = 780;
        public static final int REQUEST_SEARCH_RESULT = 781;
        public static final int REQUEST_STARTING_APPLOGIN = 784;
    }

    public class Images {
        /**
         * The scale-type values are lower-case phrases with a space, so "aspect fit" does not
         * equal "aspectFit" or "Aspect Fit".
         */
        public static final String IMAGE_SCALETYPE_ASPECTFIT = "aspect fit";
        public static final String IMAGE_SCALETYPE_ASPECTFILL = "aspect fill";
        public static final String IMAGE_SCALETYPE_SCALEFIT = "scale fit";
    }

    public class Tracking {
        /**
         * The value contains a space and capital letters and is matched only as this exact string.
         */
        public static final String GOOGLE_ANALYTICS = "Google Analytics";
    }

    public class Bundles {
        /**
         * BUNDLE_VIEWID is "viewId", while Keys.KEYS_VIEWID is "viewid". These are two different
         * keys under a case-sensitive comparison.
         */
        public static final String BUNDLE_VIEWID = "viewId";
        public static final String BUNDLE_ISLIGHTBOX = "lightBox";
        public static final String BUNDLE_EVENTS = "eventsBundle";

        public static final String BUNDLE_ITEMDATA = "itemDataBundle";
        public static final String BUNDLE_READER = "readerBundle";

        public static final String BUNDLE_PUSH = "pushNotification";

        public static final String BUNDLE_DOWNLOAD_VIEWID = "viewIdDownload";

        /**
         * WIDTH and HEIGHT carry the same strings as Keys.KEYS_WIDTH and Keys.KEYS_HEIGHT, so the
         * two pairs are interchangeable wherever only the value matters.
         */
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
    }

    public class Adverts {
        public static final String ADVERT_IMAGE = "imageAdvert";
        public static final String ADVERT_DFP = "dfpAdvert";

        /**
         * The constants here are reached as Consts.Adverts.AdvertKeys.KEYS_AD_UNIT and so on.
         * Their "ad" prefix keeps adWidth and adHeight distinct from the plain "width" and
         * "height" keys.
         */
        public class AdvertKeys {
            public static final String KEYS_AD_NETWORK = "adNetwork";
            public static final String KEYS_AD_UNIT = "adUnit";
            public static final String KEYS_AD_TYPE = "adType";
            public static final String KEYS_AD_WIDTH = "adWidth";
            public static final String KEYS_AD_HEIGHT = "adHeight";
            public static final String KEYS_AD_IMGURL = "adImageUrl";

        }
    }

    public class Placeholders {
        /**
         * Each placeholder is wrapped in percent signs, so "%PAGE%" does not occur inside
         * "%HPAGE%" or "%VPAGE%", and "%PCOUNT%" does not occur inside "%HPCOUNT%". For example,
         * replacing "%PAGE%" in "%HPAGE% of %PAGE%" touches only the second token, so the
         * replacement order does not matter.
         */
        public static final String PLACEHOLDER_PAGE = "%PAGE%";
        public static final String PLACEHOLDER_PAGECOUNT = "%PCOUNT%";

        public static final String PLACEHOLDER_HORIZONTAL_PAGE = "%HPAGE%";
        public static final String PLACEHOLDER_HORIZONTAL_PAGECOUNT = "%HPCOUNT%";

        public static final String PLACEHOLDER_VERTICAL_PAGE = "%VPAGE%";
        public static final String PLACEHOLDER_VERTICAL_PAGECOUNT = "%VPCOUNT%";

        /**
         * "%DOWNLOADS%" shares no percent-delimited token with the page placeholders above.
         */
        public static final String PLACEHOLDER_DOWNLOADS = "%DOWNLOADS%";
    }

    public class Keys {
        public static final String KEYS_KEEPARATIO = "keepAspectRatio";

        public static final String KEYS_XPOS = "x";
        public static final String KEYS_YPOS = "y";
        public static final String KEYS_WIDTH = "width";
        public static final String KEYS_HEIGHT = "height";
        /**
         * KEYS_VIEWID is all lower-case, unlike Bundles.BUNDLE_VIEWID. KEYS_VIEWID_ALT is the
         * unrelated-looking string "url", and both are kept exactly as written.
         */
        public static final String KEYS_VIEWID = "viewid";
        public static final String KEYS_VIEWID_ALT = "url";
        public static final String KEYS_SCALEMODE = "scaleMode";
        public static final String KEYS_OPACITY = "opacity";
        /**
         * KEYS_OPACITY, KEYS_OBJECTOPACITY, KEYS_FOREGOPACITY and KEYS_ALPHA are four separate
         * strings, so a value stored under one is not found under another.
         */
        public static final String KEYS_OBJECTOPACITY = "objectOpacity";

        public static final String KEYS_BACKGCOLOR = "backgroundColor";
        public static final String KEYS_FOREGCOLOR = "foregroundColor";
        public static final String KEYS_FOREGOPACITY = "foregroundOpacity";
        public static final String KEYS_SCROLLHORI = "scrollHorizontally";
        public static final String KEYS_INTERITEMSPACING = "minimumInteritemSpacing";
        public static final String KEYS_LINESPACING = "minimumLineSpacing";

        // Text keys
        public static final String KEYS_TEXT = "text";
        public static final String KEYS_TEXTCOLOR = "textColor";
        public static final String KEYS_TEXTSIZE = "textSize";
        public static final String KEYS_JUSTIFICATION = "justification";
        public static final String KEYS_IGNORE_TRUNCATION = "truncate";

        public static final String KEYS_TARGET = "target";
        public static final String KEYS_CORNRADIUS = "cornerRadius";
        public static final String KEYS_INNERCOLOUR = "innerColor";

        public static final String KEYS_FONTNAME = "font";
        public static final String KEYS_FONTURL = "fontURL";

        public static final String KEYS_HTML_TEXT = "htmlText";
        public static final String KEYS_HTML_BASEURL = "htmlBaseUrl";

        public static final String KEYS_AUTOSCROLL = "autoscroll";

        public static final String KEYS_ALPHA = "alpha";

        public static final String KEYS_PLACEHOLDER_TEXT = "placeHolder";
        public static final String KEYS_TEXT_FIELDTYPE = "textFieldType";

        public static final String KEYS_SHOW_ONCE = "showOnce";

        public static final String KEYS_TIMER_REPEATING = "timerRepeats";
        public static final String KEYS_TIMER_INTERVAL = "interval";

        public static final String KEYS_DATACAPTURE_FIELD = "dataCaptureField";
        public static final String KEYS_DATACAPTURE_TYPE = "dataCaptureType";
        public static final String KEYS_DATACAPTURE_TEXT = "dataCaptureText";
        public static final String KEYS_DATACAPTURE_OPTIONAL = "dataCaptureOptional";

        public static final String KEYS_DOWNLOAD_IDENTIFIER = "downloadIdentifier";

        /**
         * Three page-related keys exist with different spellings: "page" here, "pageNumber" in
         * ValueChangeKeys and "PAGENUMBER" in ReaderBundleKeys. None of them matches another.
         */
        public static final String KEYS_PAGENUM = "page";
        public static final String KEYS_PAGEGROUP_NUM = "pageGroup";

        public class SlideKeys {
            /**
             * The slide keys are plain lower-case words, reached as
             * Consts.Keys.SlideKeys.SLIDE_DIRECTION and so on.
             */
            public static final String SLIDE_DIRECTION = "direction";
            public static final String SLIDE_DURATION = "duration";
            public static final String SLIDE_DISTANCE = "distance";
        }

        public class ValueChangeKeys {
            public static final String VALUE_PAGE_NUMBER = "pageNumber";
        }

        public class ReaderBundleKeys {
            /**
             * Four of these keys are upper-case ("EDITIONNAME", "PUBLICATIONNAME", "EDITIONGUID",
             * "PUBLICATIONGUID", plus "PAGENUMBER"), while "pageCount" and "editionDate" are
             * camelCase. Each must be used with its exact case.
             */
            public static final String READER_BUNDLE_ENAME = "EDITIONNAME";
            public static final String READER_BUNDLE_PUBNAME = "PUBLICATIONNAME";
            public static final String READER_BUNDLE_EGUID = "EDITIONGUID";
            public static final String READER_BUNDLE_PUBGUID = "PUBLICATIONGUID";
            public static final String READER_BUNDLE_PAGECOUNT = "pageCount";
            public static final String READER_BUNDLE_EDATE = "editionDate";
            public static final String READER_BUNDLE_PAGENUM = "PAGENUMBER";
        }
    }

    public class Events {
        /**
         * Actions are split over nested classes up to three levels deep, for example
         * Consts.Events.EventAction.AppActions.ACTION_LAUNCH_APP. ACTION_TRACK_EVENT sits directly
         * in EventAction.
         */
        public class EventAction {
            public static final String ACTION_TRACK_EVENT = "trackEvent";

            public class AppActions {
                public static final String ACTION_LAUNCH_APP = "launchApp";
                public static final String ACTION_SEND_FEEDBACK = "sendFeedback";
                public static final String ACTION_CLEAR_CACHE = "clearCache";
            }

            public class TextActions {
                /**
                 * Action values mix styles: "set text" is lower-case with a space, while
                 * "changeColor" is camelCase. Neither matches a variant in the other style.
                 */
                public static final String ACTION_SET_TEXT = "set text";
                public static final String ACTION_SET_COLOUR = "changeColor";
            }

            public class SubscriptionActions {
                public static final String ACTION_LOGIN = "login";
                public static final String ACTION_LOGOUT = "logout";
                public static final String ACTION_VERIFY_LOGIN = "verifyLogin";
                /**
                 * Same value as States.STATE_PURCHASE.
                 */
                public static final String ACTION_PURCHASE = "purchase";
                public static final String ACTION_RESTORE_PURCHASES = "restorePurchases";
            }

            public class FormActions {
                public static final String ACTION_SUBMIT = "submit";
            }

            public class ViewActions {
                public static final String ACTION_LOAD_VIEW = "loadView";
                public static final String ACTION_REMOVE_VIEW = "removeView";
                public static final String ACTION_MOVE_VIEW = "moveView";
                public static final String ACTION_RELOAD = "reload";
                public static final String ACTION_REFRESH = "refresh";
                /**
                 * "loadURL", "openURL" and "unloadURL" use upper-case "URL", so "loadUrl" would
                 * not equal ACTION_LOAD_URL.
                 */
                public static final String ACTION_LOAD_URL = "loadURL";
                public static final String ACTION_OPEN_URL = "openURL";
                public static final String ACTION_UNLOAD_URL = "unloadURL";
                public static final String ACTION_SLIDE = "slide";
                public static final String ACTION_CHANGE_STATE = "changeState";
                public static final String ACTION_TOGGLE_STATE = "toggleState";

            }

            public class RichMediaPushActions {
                /**
                 * The value is two lower-case words separated by a space.
                 */
                public static final String ACTION_PUSH_INBOX = "push inbox";
            }

            public class CustomMenuActions {
                public static final String ACTION_SHARE = "share";
                public static final String ACTION_DOWNLOAD_EDITION = "downloadEdition";
                public static final String ACTION_LATEST_EDITION = "latestEdition";
                /**
                 * ACTION_SEARCH here, ReaderActions.ACTION_SEARCH and Triggers.TRIGGER_SEARCH all
                 * hold "search". A comparison by value cannot tell which of the three was meant.
                 */
                public static final String ACTION_SEARCH = "search";
            }

            public class ReaderActions {
                public static final String ACTION_LOAD_DIGITAL_EDITION = "loadDigitalEdition";
                public static final String ACTION_UP = "up";
                public static final String ACTION_DOWN = "down";
                public static final String ACTION_LEFT = "left";
                public static final String ACTION_RIGHT = "right";
                public static final String ACTION_OPEN_READER_MENU = "openReaderMenu";
                public static final String ACTION_SHOW_TUTORIAL = "showTutorial";
                public static final String ACTION_TWEET = "tweet";
                public static final String ACTION_SEARCH = "search";
                /**
                 * The last four reader actions are lower-case phrases with spaces, such as "jump
                 * to page" and "toggle dps mode". They differ from the camelCase actions above
                 * them.
                 */
                public static final String ACTION_JUMP_TO_PAGE = "jump to page";
                public static final String ACTION_DPS_MODE_ON = "dps mode on";
                public static final String ACTION_DPS_MODE_OFF = "dps mode off";
                public static final String ACTION_TOGGLE_DPS_MODE = "toggle dps mode";
            }

            public class DownloadActions {
                /**
                 * "download" and "removeDownload" differ, but "download" is a prefix of neither,
                 * so a startsWith check on "download" would not match "removeDownload".
                 */
                public static final String ACTION_DOWNLOAD = "download";
                public static final String ACTION_REMOVE_DOWNLOAD = "removeDownload";
                public static final String ACTION_SET_PROGRESS = "setProgress";
            }

        }

        public class Triggers {
            /**
             * Most triggers begin with lower-case "on", but "PageLoaded" and "DownloadComplete"
             * start with a capital. "On Purchase Success" contains spaces, so each one has to be
             * matched exactly as written.
             */
            public static final String TRIGGER_ON_VALUE_CHANGE = "onValueChange";
            public static final String TRIGGER_ON_TIMER_FIRED = "onTimerFired";
            public static final String TRIGGER_PUSH_OPENED = "pushOpened";
            public static final String TRIGGER_ON_TOUCH = "onTouch";
            public static final String TRIGGER_ON_LONG_PRESS = "onLongPress";
            public static final String TRIGGER_ON_ROTATE = "onRotate";
            public static final String TRIGGER_ON_SWIPE_LEFT = "onSwipeLeft";
            public static final String TRIGGER_ON_SWIPE_RIGHT = "onSwipeRight";
            public static final String TRIGGER_ON_SWIPE_UP = "onSwipeUp";
            public static final String TRIGGER_ON_SWIPE_DOWN = "onSwipeDown";
            public static final String TRIGGER_ON_SWIPE = "onSwipe";
            public static final String TRIGGER_ON_DOUBLE_TAP = "onDoubleTap";

            public static final String TRIGGER_PAGELOADED = "PageLoaded";
            public static final String TRIGGER_VIEW_DID_LOAD = "viewDidLoad";
            public static final String TRIGGER_VIEW_WILL_APPEAR = "viewWillAppear";

            /**
             * "DownloadComplete" and "progressUpdate" differ in the case of their first letter.
             */
            public static final String TRIGGER_DOWNLOAD_COMPLETE = "DownloadComplete";
            public static final String TRIGGER_PROGRESS_UPDATE = "progressUpdate";

            public static final String TRIGGER_DID_ENTER_BACKGROUND = "didEnterBackground";
            public static final String TRIGGER_DID_ENTER_FOREGROUND = "didEnterForeground";

            public static final String TRIGGER_ON_COMPLETE = "onComplete";
            public static final String TRIGGER_SEARCH = "search";

            public static final String TRIGGER_LOGIN_SUCCESSFUL = "onLoginSucessful";
            public static final String TRIGGER_LOGIN_UNSUCCESSFUL = "onLoginUnSucessful";
            /**
             * This is the only trigger with spaces between its words.
             */
            public static final String TRIGGER_ON_PURCHASE_SUCCESS = "On Purchase Success";

        }

    }

}
