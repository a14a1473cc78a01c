/*
 * Turns a raw JSON feed into a list of FeedContent records. For an object root, parse splits the
 * dot-separated data root path and stepDown walks one object level per segment until the last
 * segment, which names the content array. parseArray turns each element of that array into a
 * FeedContent with parseJson. parseJson recursively sorts every key into the strings, objs or
 * arrays map. Each step catches its own exceptions and returns null instead of throwing.
 */
package com.sollario.infinity.components.parsers;

import com.sollario.infinity.components.objectified.FeedContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonFeedParser {

    /**
     * Parse state shared by parse and the recursive stepDown: the path segments, the next segment
     * to read, and the segment count. parse resets these fields, so one instance can start a new
     * parse only after the previous call has returned.
     */
    protected String[] hierarchy;
    protected int index = 0;
    protected int hierarchyLength;

    public ArrayList<FeedContent> parse(String rawFeedContent, String dataRootPath)
    {
        try
        {
            // Only the first character picks the root type. Leading whitespace or any other first
            // character gives null. An array root goes straight to parseArray, and dataRootPath is
            // ignored.
            if(rawFeedContent.startsWith("{")) {
                JSONObject rootObject = new JSONObject(rawFeedContent);
                if (rootObject != null) {
                    // For example, "data.items" gives the segments ["data","items"]. stepDown
                    // reads object "data", then reads array "items" from it.
                    hierarchy = dataRootPath.split("\\.");
                    hierarchyLength = hierarchy.length;
                    index = 0;
                    return stepDown(rootObject);
                }
            }
            else if(rawFeedContent.startsWith("["))
            {
                JSONArray rootArray = new JSONArray(rawFeedContent);
                if(rootArray != null)
                {
                    return parseArray(rootArray);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected ArrayList<FeedContent> stepDown(JSONObject data)
    {
        try {
            final String path = hierarchy[index];
            // index is advanced before the last-segment test. With a single segment, the array is
            // therefore read directly from the root object.
            index++;

            if (index == hierarchyLength) {
                //Last in hierarchy, the content array is expected here
                JSONArray contentArray = data.optJSONArray(path);
                if(contentArray != null)
                {
                    return parseArray(contentArray);
                }
            } else {
                //Not the last hierarchy, recurse
                JSONObject nextObject = data.optJSONObject(path);
                // A segment that is missing or is not an object ends the walk with null.
                if (nextObject != null) {
                    return stepDown(nextObject);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected ArrayList<FeedContent> parseArray(JSONArray contentArray)
    {
        try {

            final int length = contentArray.length();
            // An empty array returns null, not an empty list. getJSONObject throws on an element
            // that is not an object, and the catch then turns the whole array into null.
            if (length > 0)
            {
                ArrayList<FeedContent> list = new ArrayList<>();
                for (int i = 0; i < length; i++) {

                    FeedContent feedContent = parseJson(contentArray.getJSONObject(i));
                    if (feedContent != null) {
                        list.add(feedContent);
                    }
                }
                list.trimToSize();
                return list;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected FeedContent parseJson(JSONObject data)
    {
        FeedContent feedContent = null;
        try {
            feedContent = new FeedContent();
            feedContent.strings = new HashMap<>();
            feedContent.objs = new HashMap<>();
            feedContent.arrays = new HashMap<>();

            Iterator<String> contentIterator = data.keys();

            while(contentIterator.hasNext())
            {
                String key = contentIterator.next().toString();

                // Each key gets exactly one bucket: an array is checked first, then an object, and
                // everything else goes to strings.
                JSONArray array = data.optJSONArray(key);
                JSONObject object = data.optJSONObject(key);

                if(array != null)
                {
                    int length = array.length();
                    // Empty arrays are left out of the arrays map. Elements that are not objects,
                    // or that fail to parse, are dropped without notice.
                    if(length > 0)
                    {
                        ArrayList<FeedContent> arrayContent = new ArrayList<>();

                        for(int i = 0; i < length; i++) {
                            JSONObject arrayObject = array.optJSONObject(i);
                            if (arrayObject != null) {
                                FeedContent arrayObjectContent = parseJson(arrayObject);
                                if(arrayObjectContent != null)
                                {
                                    arrayContent.add(arrayObjectContent);
                                }
                            }
                        }
                        arrayContent.trimToSize();
                        feedContent.arrays.put(key, arrayContent);
                    }
                }
                else if(object != null)
                {
                    FeedContent objectContent = parseJson(object);
                    if(objectContent != null)
                    {
                        feedContent.objs.put(key, objectContent);
                    }
                }
                else
                {
                    // A value that is neither an array nor an object, such as a number or a
                    // boolean, is stored as its optString text.
                    String content = data.optString(key);
                    feedContent.strings.put(key, content);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure throws away the whole object. The callers above skip null results, so a
            // broken nested object disappears from its parent.
            feedContent = null;
        }
        return feedContent;
    }
}
