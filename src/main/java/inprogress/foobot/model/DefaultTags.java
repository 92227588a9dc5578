/*
 * Maps the built-in tag descriptions to string resources so tags can be shown in the device
 * language, and converts back from a resource to the stored description. A separate list fixes the
 * order of the six tags, since the map itself has no order.
 */
package inprogress.foobot.model;

import android.content.res.Resources;

import inprogress.foobot.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DefaultTags {
    private static final HashMap<String, Integer> DEFAULT_TAGS = new HashMap<String, Integer>();
    private static final ArrayList<String> ORDERED_TAGS = new ArrayList<String>();

    static {
        DEFAULT_TAGS.put("Cleaning", R.string.tag_cleaning);
        DEFAULT_TAGS.put("Olfactive decorator", R.string.tag_olfactive_decorator);
        DEFAULT_TAGS.put("Presence", R.string.tag_many_people);
        DEFAULT_TAGS.put("Air renewal", R.string.tag_air_renewal);
        DEFAULT_TAGS.put("Cooking", R.string.tag_cooking);
        DEFAULT_TAGS.put("None", R.string.tag_none);

        ORDERED_TAGS.add("Cleaning");
        ORDERED_TAGS.add("Olfactive decorator");
        ORDERED_TAGS.add("Presence");
        ORDERED_TAGS.add("Air renewal");
        ORDERED_TAGS.add("Cooking");
        ORDERED_TAGS.add("None");
    }

    public DefaultTags() {
    }

    /**
     * Checks the description text exactly as stored, so a tag whose description differs only in
     * case is not a default tag.
     */
    public static boolean isDefaultTag(Tag tag) {
        return DEFAULT_TAGS.containsKey(tag.getDescription());
    }

    public static HashMap<String, Integer> getDefaultTags() {
        return DEFAULT_TAGS;
    }

    public static Integer extractDescriptionResource(Tag tag) {
        return DEFAULT_TAGS.get(tag.getDescription());
    }

    /**
     * Returns null for tags outside the built-in set.
     */
    public static String decodeDescription(Tag tag, Resources r) {
        return isDefaultTag(tag) ? r.getString(DEFAULT_TAGS.get(tag.getDescription())) : null;
    }

    /**
     * Reverse lookup by scanning the map; it returns null if no tag uses the resource.
     */
    public static String encodeDescription(Integer resource) {
        for (Map.Entry<String, Integer> entry : DEFAULT_TAGS.entrySet()) {
            if (entry.getValue().equals(resource)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Index 0 is Cleaning and 5 is None; an index outside 0 to 5 throws from the list.
     */
    public static Integer get(Integer i) {
        String key = ORDERED_TAGS.get(i);
        return DEFAULT_TAGS.get(key);
    }

    public static Integer get(String s) {
        return DEFAULT_TAGS.get(s);
    }

    public static Integer getCount() {
        return DEFAULT_TAGS.size();
    }

}
