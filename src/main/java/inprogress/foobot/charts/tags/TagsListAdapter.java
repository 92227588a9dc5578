/*
 * Builds the rows of a tag-editing list and applies each user choice to the shared tag list for
 * one time window. Rows are one toggle per default tag (the none tag only when includeNone is
 * set), one combined row for all custom tags if any exist, and a last editable row for typing a
 * new custom tag. Incoming tags are attached to rows by matching text. Checking a default row adds
 * a tag for the window; unchecking removes the row's tags but keeps any parts outside the window.
 * Each action logs an analytics event and asks the hosting EditTagsActivity to finish, so the
 * context must be that activity.
 */
package inprogress.foobot.charts.tags;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.DefaultTags;
import inprogress.foobot.model.Tag;
import inprogress.foobot.view.AutoShowEditor;
import inprogress.foobot.view.EditTextBackEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The adapter is its own listener for row toggles and editor callbacks; it finds a row again from
 * the button id, so ids must equal positions in itemList.
 */
public class TagsListAdapter extends BaseAdapter
        implements CompoundButton.OnCheckedChangeListener,
        AutoShowEditor.OnTextValidatedListener, AutoShowEditor.OnEditorBackListener {

    private Context context;
    private DeviceInfoData deviceInfoData;
    /**
     * The caller's list, changed in place by selectItem, removeTagsFrom and onTextValidation, so
     * the caller sees the edits.
     */
    private List<Tag> tagList;
    /**
     * Start of the window being tagged; with duration (in seconds, see getEnd) it bounds every tag
     * created or split here.
     */
    private Date start;
    private Integer duration;
    private ArrayList<Item> itemList;
    /**
     * Passed unchanged to every toggle button in getView.
     */
    private boolean currentlyDangerous;
    private final boolean includeNone;
    protected Tracker appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

    public TagsListAdapter(Context context, DeviceInfoData deviceInfoData, int elementLayoutId,
                           List<Tag> tagItemList, Date start, Integer duration, boolean currentlyDangerous, boolean includeNone) {
        this.context = context;
        this.deviceInfoData = deviceInfoData;
        this.tagList = tagItemList;
        this.start = start;
        this.duration = duration;
        this.currentlyDangerous = currentlyDangerous;
        this.includeNone = includeNone;
        itemList = new ArrayList<>();
        // Rows must exist before the first notify, otherwise getCount would report an empty list.
        populateItemList();
        notifyDataSetChanged();
    }

    private void populateItemList() {
        boolean foundCustomTags = false;
        List<Tag> customTagList = new ArrayList<>();
        Resources resources = context.getResources();

        // add all default tags to list
        for (int i = 0; i < DefaultTags.getCount(); i++) {
            Item newDefaultItem;
            // Compares string resource ids, not texts, to pick out the none tag.
            boolean isNone = DefaultTags.get(i).equals(R.string.tag_none);
            if(isNone && !includeNone){
                continue;
            }
            String nameItem = resources.getString(DefaultTags.get(i));
            newDefaultItem = new Item(nameItem, 0);
            newDefaultItem.setDefaultItem(true);
            newDefaultItem.setDefaultResource(DefaultTags.get(i));
            newDefaultItem.setNoneItem(isNone);
            itemList.add(newDefaultItem);
        }

        // handle added tags
        for (Tag tagItemIterator : tagList) {
            // A default tag goes to the first row whose localized text equals the tag's text; if
            // no row matches, for example the none tag when includeNone is false, it is attached
            // to no row.
            if (tagItemIterator.isDefaultTag()) {
                for (Item itemIterator : itemList) {
                    if (itemIterator.getText().equals(tagItemIterator.getText(resources))) {
                        itemIterator.addTag(tagItemIterator);
                        break;
                    }
                }
            } else {
                foundCustomTags = true;
                customTagList.add(tagItemIterator);
            }
        }

        if (foundCustomTags) {

            // create a list without duplicate custom tags (by description)
            ArrayList<Tag> singleCustomTagList = new ArrayList<>();
            // Keeps the first tag of each description, so descriptions cat, dog, cat give cat,
            // dog.
            for (Tag tagIter : customTagList) {
                boolean same = false;
                for (Tag tag2 : singleCustomTagList) {
                    if (tag2.getDescription().equals(tagIter.getDescription())) {
                        same = true;
                        break;
                    }
                }
                if (!same) singleCustomTagList.add(tagIter);
            }

            // create a item description out of all custom tags
            StringBuilder resume = new StringBuilder();
            // Joins the kept texts with commas, so cat and dog give the row label "cat, dog".
            for (int i = 0; i < singleCustomTagList.size(); i++) {
                resume.append(singleCustomTagList.get(i).getText(resources));

                if (i < singleCustomTagList.size() - 1) {
                    resume.append(", ");
                }
            }

            Item customItem = new Item(resume.toString(), itemList.size());
            customItem.setCustomItem(false);
            // Every custom tag is attached, duplicates included, so unchecking this row removes
            // all of them.
            for (Tag customItemIterator : customTagList) {
                customItem.addTag(customItemIterator);
            }
            itemList.add(customItem);
        }

        // Renumbers ids to positions because buttons get their position as id and getItemById
        // matches on it.
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).setId(i);
        }

        String textAdd = context.getResources().getString(R.string.tag_other);
        // The add row also gets its own position as id; it is marked custom so getView gives it an
        // editor.
        Item addTag = new Item(textAdd, itemList.size());
        addTag.setCustomItem(true);
        itemList.add(addTag);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        // The parent is cast to ListView, so this adapter works only inside a ListView.
        ListView listView = (ListView) parent;

        Item item = itemList.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused.
        TagToggleButton toggleButton = (TagToggleButton)
                inflater.inflate(R.layout.activity_edit_tags_listitem, listView, false);
        listItem = toggleButton;

        if (item.isCustom()) {
            EditTextBackEvent editText = (EditTextBackEvent)
                    inflater.inflate(R.layout.activity_edit_tags_edittext, listView, false);
            // The editor row starts unchecked and does not toggle itself; a custom tag is added
            // only through onTextValidation.
            toggleButton.setAutocheck(false);
            toggleButton.setChecked(false);

            AutoShowEditor autoEditor = new AutoShowEditor(context, null, toggleButton, editText);
            autoEditor.setOnTextValidatedListener(this);
            autoEditor.setOnEditorBackListener(this);
            listItem = autoEditor;
        } else {
            toggleButton.setChecked(item.hasTags());
        }

        toggleButton.setText(item.getText());
        // This id is what onCheckedChanged hands to getItemById.
        toggleButton.setId((int) getItemId(position));
        toggleButton.setDangerous(currentlyDangerous);

        toggleButton.setOnCheckedChangeListener(this);

        return listItem;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int toggleButtonId = buttonView.getId();

        Item currentItem = getItemById(toggleButtonId);

        EditTagsActivity activity = (EditTagsActivity) context;

        // Checking the custom or add row does nothing here; only default rows add a tag.
        if (isChecked) {
            if (!currentItem.isCustom()) {
                if (currentItem.isDefaultItem()) {
                    if(deviceInfoData != null) {
                        selectItem(currentItem);
                    }
                    activity.sendResultAndFinish();
                }

            }
        } else {
            // Unchecking any row, custom rows included, logs a RemoveTag event with the row text.
            Log.i("Analytics", "Action RemoveTag " + currentItem.getText());
            appTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("RemoveTag")
                    .setLabel(currentItem.getText())
                    .build());

            // As when checking, the tags are changed only when device info is present, but the
            // activity finishes either way.
            if(deviceInfoData != null) {
                removeTagsFrom(currentItem);
            }
            activity.sendResultAndFinish();
        }
    }

    /**
     * Creates a tag for the row's default resource over start and duration and records it on both
     * the row and tagList.
     */
    private void selectItem(Item currentItem) {
        String serial = deviceInfoData.getUuid();
        Tag tag = new Tag(currentItem.getDefaultResource(), serial, start, duration);
        currentItem.addTag(tag);
        tagList.add(tag);

        // Choosing the none row strips tags from every other row, so none never stays combined
        // with another tag.
        if(currentItem.isNoneItem()){
            for (Item itemIterator : itemList) {
                if(itemIterator != currentItem){
                    removeTagsFrom(itemIterator);
                }
            }
        }
        // Redraws the list so the other rows show as unchecked after a none selection.
        notifyDataSetChanged();

        Log.i("Analytics", "Action AddTag " + tag.getDescription());
        appTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("AddTag")
                .setLabel(tag.getDescription())
                .build());
    }

    /**
     * Removes a row's tags from the window only. Example: window 10:00 for 3600 s ends 11:00; a
     * tag from 9:30 to 12:00 leaves a tag at 9:30 for 1800 s and a tag at 11:00 for 3600 s, while
     * a tag wholly inside the window leaves nothing.
     */
    private void removeTagsFrom(Item currentItem) {
        String serial = deviceInfoData.getUuid();
        List<Tag> splitedTags = new ArrayList<>();
        int offset;
        for (Tag tagIterator : currentItem.getTags()) {
            Tag beforeTag;
            if(tagIterator.getStart().before(start)){
                // Gap in seconds between the tag start and the window start; in the example above,
                // 1800.
                offset = (int) ((start.getTime() - tagIterator.getStart().getTime()) / 1000);

                if (tagIterator.isDefaultTag()) {
                    beforeTag = new Tag(currentItem.getDefaultResource(), serial, tagIterator.getStart(), offset);
                } else {
                    // Custom tags are rebuilt from their description, default tags from the row's
                    // resource.
                    beforeTag = new Tag(tagIterator.getDescription(), 0, serial, tagIterator.getStart(), offset);
                }
                splitedTags.add(beforeTag);
            }

            if(tagIterator.getEnd().after(getEnd())) {
                offset = (int) ((tagIterator.getEnd().getTime() - getEnd().getTime()) / 1000);
                Tag afterTag;
                if (tagIterator.isDefaultTag()) {
                    afterTag = new Tag(currentItem.getDefaultResource(), serial, getEnd(), offset);
                } else {
                    afterTag = new Tag(tagIterator.getDescription(), 0, serial, getEnd(), offset);
                }
                splitedTags.add(afterTag);
            }
        }

        // removeAll matches by Tag equals; the split parts are added afterwards so this removal
        // cannot drop them.
        tagList.removeAll(currentItem.getTags());
        currentItem.clearTags();
        tagList.addAll(splitedTags);
    }

    /**
     * Linear search by id; returns null when nothing matches, and onCheckedChanged then uses the
     * result without a check.
     */
    private Item getItemById(int toggleButtonId) {
        for (int i=0; (i < getCount()); i++) {
            Item currentItem = (Item) getItem(i);

            if (currentItem.getId() == toggleButtonId) {
                // found current item
                return currentItem;
            }
        }

        // returns null when no item has this id
        return null;
    }

    @Override
    public void onTextValidation(View view, String text) {
        // Empty text is ignored, so no tag is created and the activity stays open.
        if (!text.isEmpty()) {
            AutoShowEditor editor = (AutoShowEditor) view;
            TagToggleButton toggleButton = (TagToggleButton) editor.getPassiveView();

            EditTagsActivity activity = (EditTagsActivity) context;

            // Takes the last row in itemList, which is the add row built at the end of
            // populateItemList.
            Item customItem = itemList.get(itemList.size() - 1);
            String serial = deviceInfoData.getUuid();
            // The new custom tag covers the same window as default selections.
            Tag tag = new Tag(text, 0, serial, start, duration);
            tagList.add(tag);
            customItem.addTag(tag);

            toggleButton.setChecked(true);
            toggleButton.setText(text);
            activity.sendResultAndFinish();

            Log.i("Analytics", "Action AddCustomTag " + tag.getDescription());
            appTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("AddCustomTag")
                    .setLabel(tag.getDescription())
                    .build());
        }
    }

    @Override
    public void onEditorBack(AutoShowEditor autoEditor, String text) {
        // Pressing back in the editor drops the edit without adding a tag.
        autoEditor.cancelEdit();
    }

    /**
     * One list row, holding the tags currently attached to it.
     */
    private class Item {
        private boolean noneItem;
        private List<Tag> tags = new ArrayList<>();
        private String text;
        private int id;
        private boolean customItem;
        private boolean defaultItem;
        private Integer defaultResource;

        public Item(String text, int id) {
            this.text = text;
            this.id = id;
            this.customItem = false;
            this.defaultItem = false;
            // Zero stands for no default resource until setDefaultResource is called.
            this.defaultResource = 0;
        }

        public boolean isNoneItem() {
            return noneItem;
        }

        public void setNoneItem(boolean noneItem) {
            this.noneItem = noneItem;
        }

        public void addTag(Tag tag) {
            tags.add(tag);
        }
        public boolean hasTags() {
            return !tags.isEmpty();
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isCustom() {
            return customItem;
        }

        public void setCustomItem(boolean customItem) {
            this.customItem = customItem;
        }

        public boolean isDefaultItem() {
            return defaultItem;
        }

        public void setDefaultItem(boolean defaultItem) {
            this.defaultItem = defaultItem;
        }

        public Integer getDefaultResource() {
            return defaultResource;
        }

        public void setDefaultResource(Integer defaultTag) {
            this.defaultResource = defaultTag;
        }

        public List<Tag> getTags() {
            return tags;
        }

        public void clearTags() {
            tags.clear();
        }
    }

    /**
     * Returns a new Date each call, so callers may hold it without seeing later changes.
     */
    public Date getEnd(){
        Date end = new Date();
        // duration is in seconds, multiplied as a long so that long windows do not overflow.
        // Worked example: 86400 s (one day) gives 86,400,000 ms.
        end.setTime(start.getTime() + duration * 1000L);
        return end;
    }
}
