/*
 * Keeps the login subscriptions in the map itself: initialise() loads them from the stored JSON
 * object of id to end date, and saveLogin() writes that object back. initialise() must run first,
 * since prefs() needs the context it sets.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/*
 * The subscriptions a login granted, keyed by publication guid (UNIVERSAL_SUB for all publications).
 * Subclasses send the login and read its answer; saveLogin() keeps the subscriptions in SharedPreferences
 * "PS_LoginManager", so that they hold on the next start until logout().
 */
public abstract class PS_LoginManager extends HashMap<String, PS_SubscriptionPurchase> {

    public static final String UNIVERSAL_SUB = "UNIVERSAL_SUB";
    /**
     * Shared with nothing else: logout() clears every key in this preferences file.
     */
    private static final String PREFS = "PS_LoginManager";

    public interface LoginListener {
        void success();

        void failure(String message);
    }

    /**
     * Marked transient, so the context is left out when the map is serialized.
     */
    protected transient Context mContext;
    protected String mApplicationPackage;
    public boolean isDestroyed;

    public void initialise(Context context) {
        mContext = context;
        mApplicationPackage = context.getPackageName();
        try {
            // The "{}" default loads nothing on a first start; a stored value that isn't valid
            // JSON throws here and leaves the map as it was.
            JSONObject saved = new JSONObject(prefs().getString("subscriptions", "{}"));
            Iterator<String> ids = saved.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                // Adds without clearing, so entries already in the map for other ids stay.
                put(id, new PS_SubscriptionPurchase(id, saved.getString(id)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public abstract void login(String username, String password, LoginListener listener);

    protected abstract void loginResult(String username, String password, String result, LoginListener listener);

    protected void saveLogin(String username, String password) {
        // Builds a fresh object from the whole map, replacing what was saved before in the same
        // id-to-end-date form that initialise() reads.
        JSONObject saved = new JSONObject();
        try {
            for (PS_SubscriptionPurchase subscription : values()) {
                saved.put(subscription.id, subscription.endDate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit() writes synchronously, so the subscriptions are on disk when saveLogin()
        // returns.
        prefs().edit().putString("subscriptions", saved.toString()).commit();
    }

    public void logout() {
        clear();
        prefs().edit().clear().commit();
    }

    public boolean isLoggedIn() {
        // An empty map, or one with only expired subscriptions, means not logged in; an empty end
        // date is always active.
        for (PS_SubscriptionPurchase subscription : values()) {
            if (subscription.isActive()) {
                return true;
            }
        }
        return false;
    }

    // An active login subscription for the publication, or a universal one.
    public boolean isSubscribed(String publicationGuid) {
        PS_SubscriptionPurchase subscription = get(publicationGuid);
        PS_SubscriptionPurchase universal = get(UNIVERSAL_SUB);
        // A universal subscription covers every publication guid, even one with its own expired
        // entry.
        return (subscription != null && subscription.isActive()) || (universal != null && universal.isActive());
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
