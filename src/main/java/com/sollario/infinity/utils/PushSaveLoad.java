package com.sollario.infinity.utils;

import android.content.Context;

import com.sollario.infinity.location.models.PS_Push;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records are stored as JSON text, each followed by "||". Saves append to the file, and a delete
 * rewrites it completely.
 */
public class PushSaveLoad {

    private static final String FILE_PATH = "push_objects.bodge";

    /**
     * Save new push object to file
     * @param context Calling context
     * @param push New push object to save
     * @throws Exception Can throw exception from FileOutputStream
     */
    public static void saveFile(Context context, PS_Push push) throws Exception {
        // MODE_APPEND creates the file if it is missing and keeps earlier records. A push without
        // content produces "", so nothing is added.
        FileOutputStream fos = context.openFileOutput(FILE_PATH, Context.MODE_APPEND);

        fos.write(createJSON(push).getBytes());
        fos.flush();
        fos.close();

    }

    /**
     * Read cached push objects and return them as JSONObjects
     * @param context Calling context
     * @return ArrayList of JSONObjects (Push)
     * @throws Exception Can throw exceptions from file input stream and JSONObject creation
     */
    public static ArrayList<JSONObject> readPushFile(Context context) throws Exception {
        // This throws if nothing has ever been saved, because the file does not exist yet.
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(context.openFileInput(FILE_PATH)));

        StringBuffer stringBuffer = new StringBuffer();

        // Append all text from the file and store it in a string
        String inputString;
        // readLine drops line breaks, so the records are only separated by "||".
        while((inputString = inputReader.readLine()) != null){
            stringBuffer.append(inputString);
        }
        inputReader.close();

        String result = stringBuffer.toString();

        // Create JSONObjects out of the stored strings
        ArrayList<JSONObject> resultArray = new ArrayList<JSONObject>();
        String[] arrays = result.split("\\|\\|");
        for(int i = 0; i < arrays.length; i++) {
            // Skips the empty pieces left around the separators, such as the text after the final
            // "||".
            if(arrays[i].length() > 0) {
                resultArray.add(new JSONObject(arrays[i]));
            }
        }

        // Newest first, because saveFile appends to the end.
        Collections.reverse(resultArray);

        return resultArray;
    }

    public static void deleteEntries(Context context, ArrayList<JSONObject> notifications, ArrayList<Integer> indexesToDelete) throws Exception {

        // Indexes must be ascending. Reversing them removes from the highest first, so earlier
        // removals don't shift later ones: [1, 3] removes 3, then 1. The caller's list is reversed
        // in place.
        Collections.reverse(indexesToDelete);
        // An int loop variable makes remove() act by position, not by object.
        for(int index : indexesToDelete) {
            notifications.remove(index);
        }

        // The stored objects are written back directly, as createJSON only builds from a PS_Push
        String JsonOutput = "";

        // Restore the file order, as readPushFile returns the entries reversed
        Collections.reverse(notifications);

        for(JSONObject notification : notifications) {
            JsonOutput += notification.toString() + "||";
        }

        // MODE_PRIVATE truncates the file, so only the remaining entries are kept.
        FileOutputStream fos = context.openFileOutput(FILE_PATH, Context.MODE_PRIVATE);
        fos.write(JsonOutput.getBytes());
        fos.flush();
        fos.close();
    }

    private static String createJSON(PS_Push push) {
        JSONObject parent = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            // The ID is stored as a string.
            object.put("NotificationID", "" + push.notificationID);
            object.put("Title", push.title);
            object.put("Message", push.message);

            if (push.content == null) {
                return "";
            }

            JSONObject content = new JSONObject();
            content.put("Type", push.content.type);
            content.put("Value", push.content.value);
            content.put("Caption", push.content.caption);
            object.put("Content", content);

            parent.put("Push", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parent.toString() + "||";
    }

}
