/*
 * Holds a tree of feed data in three maps (string values, nested objects and lists of objects) and
 * writes it to and rebuilds it from an Android Parcel. writeToParcel and the Parcel constructor
 * share one layout: for strings, objs and arrays in that order, an int count (or -1 when the map
 * is null or empty) followed by that many key/value pairs. get resolves dotted paths such as "a.b"
 * or "items[2].title" through stepDown, which recurses through objs and arrays and calls get again
 * on the last segment. Every method here catches any exception, prints it and falls back to an
 * empty result.
 */
package com.sollario.infinity.components.objectified;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedContent implements Parcelable {

	/**
	 * get checks this map first for the whole path, so a key that itself contains dots is found
	 * before any path walk.
	 */
	public HashMap<String, String> strings;
	/**
	 * For the same path segment, stepDown searches this map before arrays.
	 */
	public HashMap<String, FeedContent> objs;
	/**
	 * A leading "name[i]" segment selects one element, while a plain segment in stepDown searches
	 * every element in order.
	 */
	public HashMap<String, ArrayList<FeedContent>> arrays;

	/**
	 * All three maps stay null until assigned.
	 */
	public FeedContent() {

	}

	/**
	 * An empty map was written as -1, so it comes back as null. The four branches differ only in
	 * which maps were present. An exception mid-read is printed and leaves the object partly
	 * filled.
	 */
	public FeedContent(Parcel inParcel) {
		try {
			// Handle any raised exceptions safely to prevent application crashes
			int cnt = inParcel.readInt();
			if (cnt != -1) {
				strings = new HashMap<String, String>();

				String key;
				String value;

				for (int i = 0; i < cnt; i++) {

					key = inParcel.readString();
					value = inParcel.readString();

					strings.put(key, value);

				}

				int objs_cnt = inParcel.readInt();
				if (objs_cnt != -1) {
					objs = new HashMap<String, FeedContent>();

					FeedContent feed_content;

					for (int i = 0; i < objs_cnt; i++) {

						key = inParcel.readString();
						feed_content = inParcel.readParcelable(FeedContent.class.getClassLoader());
						objs.put(key, feed_content);

					}

					// Read array feedcontent content
					int arrays_count = inParcel.readInt();
					if (arrays_count != -1) {
						arrays = new HashMap<String, ArrayList<FeedContent>>();

						ArrayList<FeedContent> list_items;
						for (int i = 0; i < arrays_count; i++) {

							key = inParcel.readString();
							list_items = inParcel.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(key, list_items);

						}

					}
				} else {
					int arrays_count = inParcel.readInt();
					if (arrays_count != -1) {
						arrays = new HashMap<String, ArrayList<FeedContent>>();

						ArrayList<FeedContent> list_items;
						for (int i = 0; i < arrays_count; i++) {

							key = inParcel.readString();
							list_items = inParcel.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(key, list_items);

						}

					}

				}
			} else {
				int objs_cnt = inParcel.readInt();
				if (objs_cnt != -1) {
					objs = new HashMap<String, FeedContent>();

					String key;
					FeedContent feed_content;

					for (int i = 0; i < objs_cnt; i++) {

						key = inParcel.readString();
						feed_content = inParcel.readParcelable(FeedContent.class.getClassLoader());
						objs.put(key, feed_content);

					}

					// Read array feedcontent content
					int arrays_count = inParcel.readInt();
					if (arrays_count != -1) {
						arrays = new HashMap<String, ArrayList<FeedContent>>();

						String inner_key;
						ArrayList<FeedContent> list_items;
						for (int i = 0; i < arrays_count; i++) {

							inner_key = inParcel.readString();
							list_items = inParcel.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(inner_key, list_items);

						}

					}
				} else {
					int arrays_count = inParcel.readInt();
					if (arrays_count != -1) {
						arrays = new HashMap<String, ArrayList<FeedContent>>();

						String inner_key;
						ArrayList<FeedContent> list_items;
						for (int i = 0; i < arrays_count; i++) {

							inner_key = inParcel.readString();
							list_items = inParcel.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(inner_key, list_items);

						}

					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns "" when nothing matches, so a stored empty value looks the same as a missing one. A
	 * path with no dot and no exact key also gives "".
	 */
	public String get(String hierarchy) {

		try {
			String output;

			if (strings != null) {

				if (strings.containsKey(hierarchy)) {

					output = strings.get(hierarchy);
					return output;

				}

			}

			if (hierarchy.contains(".")) {

				String[] hierarchies = hierarchy.split("\\.");
				int hierarchies_count = hierarchies.length;

				// For "user.name" the walk starts at segment 0: it finds "user" in objs or arrays,
				// then calls get("name") on what it found.
				if (!(hierarchies[0].contains("["))) {

					output = stepDown(this, hierarchies, 0, hierarchies_count);
					return output;

				} else {

					if (arrays != null && arrays.size() > 0) {

						// For "items[2].title", array_name is "items" and index_value is "2" (the
						// text between '[' and the last character). A bad number or an
						// out-of-range index throws, which is caught and gives "".
						String array_name = hierarchies[0].substring(0, hierarchies[0].indexOf("["));
						String index_value = "";

						ArrayList<FeedContent> array_list = arrays.get(array_name);

						if (array_list != null) {
							index_value = hierarchies[0].substring(hierarchies[0].indexOf("[") + 1, hierarchies[0].length() - 1);
							int index = Integer.parseInt(index_value);

							FeedContent subObject = array_list.get(index);

							if (subObject != null) {
								// Tries stepDown on the element from each segment position and
								// returns the first non-empty answer. For "items[2].title",
								// position 0 looks for "items[2]" inside the element, and position
								// 1 calls get("title") on it.
								for (int i = 0; i < hierarchies.length; i++) {

									output = stepDown(subObject, hierarchies, i, hierarchies_count);
									if (!output.equals("")) {
										return output;
									}

								}

							}
						}
					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "";

	}

	/**
	 * Handles one segment per call. On the last segment it asks content.get. Otherwise it tries
	 * objs[identifier] and then each element of arrays[identifier], returning the first non-empty
	 * result. A null content gives "".
	 */
	protected String stepDown(FeedContent content, String[] hierarchies, int index, int hierarchy_count) {

		try {
			if (content != null) {

				String identifier = hierarchies[index];
				if ((index + 1) == hierarchy_count) {

					return content.get(identifier);

				} else {
					String response;
					if (content.objs != null && content.objs.size() > 0) {

						FeedContent sub_object = content.objs.get(identifier);
						response = stepDown(sub_object, hierarchies, index + 1, hierarchy_count);
						if (!response.equals("")) {
							return response;
						}

					}

					if (content.arrays != null && content.arrays.size() > 0) {

						ArrayList<FeedContent> sub_arrays = content.arrays.get(identifier);

						if (sub_arrays != null) {
							for (FeedContent item : sub_arrays) {

								response = stepDown(item, hierarchies, index + 1, hierarchy_count);
								if (!response.equals("")) {
									return response;
								}

							}

						}

					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "";

	}

	/**
	 * readParcelable and readArrayList use this to rebuild nested FeedContent objects.
	 */
	public static final Parcelable.Creator<FeedContent> CREATOR = new Parcelable.Creator<FeedContent>() {
		public FeedContent createFromParcel(Parcel in) {
			return new FeedContent(in);
		}

		public FeedContent[] newArray(int size) {
			return new FeedContent[size];
		}
	};

	@Override
	public int describeContents() {

		return 0;
	}

	/**
	 * Must stay in step with the Parcel constructor's read order. Nested objects are written with
	 * flags 0, not with the flags passed in.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			if (strings != null && strings.size() > 0) {
				dest.writeInt(strings.size());
				for (Map.Entry<String, String> en : strings.entrySet()) {
					dest.writeString(en.getKey());
					dest.writeString(en.getValue());
				}
			} else {
				dest.writeInt(-1);
			}

			if (objs != null && objs.size() > 0) {
				dest.writeInt(objs.size());
				for (Map.Entry<String, FeedContent> en : objs.entrySet()) {
					dest.writeString(en.getKey());
					dest.writeParcelable(en.getValue(), 0);
				}

			} else {
				dest.writeInt(-1);
			}

			if (arrays != null && arrays.size() > 0) {
				dest.writeInt(arrays.size());
				for (Map.Entry<String, ArrayList<FeedContent>> en : arrays.entrySet()) {
					dest.writeString(en.getKey());
					dest.writeList(en.getValue());
				}
			} else {
				dest.writeInt(-1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Lists keys and values recursively, cutting each string value to 17 characters: a
	 * 20-character value shows only its first 17. Any exception, such as a null value, replaces
	 * the whole text with "[none]".
	 */
	@Override
	public String toString() {
		String output = "";

		try {
			if (strings != null) {
				String s;
				for (Map.Entry<String, String> en : strings.entrySet()) {

					output += " Key: " + en.getKey() + "\n";
					if (en.getValue().length() > 17) {
						s =  en.getValue().substring(0, 17);
						output += " Value: " + s + "\n";
					} else {
						output += " Value: " + en.getValue() + "\n";
					}

				}

			}

			if (objs != null) {
				for (Map.Entry<String, FeedContent> en : objs.entrySet()) {

					output += "\tKey: " + en.getKey() + "\n";
					output += " Value: " + en.getValue().toString() + "\n";
				}

			}

			if (arrays != null) {
				for (Map.Entry<String, ArrayList<FeedContent>> en : arrays.entrySet()) {

					output += "\tKey: " + en.getKey() + "\n";

					ArrayList<FeedContent> items = en.getValue();
					if (items != null && items.size() > 0) {
						for (FeedContent item : items) {
							output += "\tValue: " + item.toString() + "\n";
						}

					}

				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			output = "[none]";
		}

		return output;
	}

}
