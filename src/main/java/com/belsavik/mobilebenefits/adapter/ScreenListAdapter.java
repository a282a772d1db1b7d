package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Composite adapter that determines which adapter to use for an individual item
 */
public class ScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, ScreenListCallback, ListHeaderCounter {
    
    private Context context;                                // Context used for resources and section adapters
    private final ArrayAdapter<String> titleAdapter;        // Each SectionTitle, a string, is stored here
    
    /**
     * Each section takes one title row followed by its items. With sections of 2 and 3 items, the
     * positions are 0 title, 1-2 items, 3 title, 4-6 items, and the count is 7.
     */
    private final List<ListItemAdapter> sections = new ArrayList<>();
    
    public ScreenListAdapter(Context context) {
        this.context = context;
        titleAdapter = new ArrayAdapter<>(context, R.layout.view_lmlseparatedlistheader);
    }
    
    /**
     * The header height scales with the user's font size. For example, 40px at fontScale 1.3 gives
     * 52px.
     */
    private int getHeaderHeight() {
        return (int) (context.getResources().getDimension(R.dimen.height_separatedlistheader) * context.getResources().getConfiguration().fontScale);
    }
    
    /**
     * Given an adapter position, get the ListItemAdapter containing it
     * @param position adapter position
     * @return ListItemAdapter at the specified position, or null for a section title
     */
    private ListItemAdapter getSectionAt(int position) {
        for (ListItemAdapter section : sections) {
            int count = 1 + section.getCount();         // Plus 1 for section title
            if (position == 0) return null;             // Section titles are not tappable
            if (position < count) return section;
            position -= count;
        }
        return null;
    }
    
    /**
     * Collect each ListItem keyed by its list position
     * @param parent AdapterView used to translate adapter positions to list positions
     * @return LinkedHashMap of list position vs ListItem
     */
    private LinkedHashMap<Integer, ListItem> collectListItems(AdapterView<?> parent) {
        LinkedHashMap<Integer, ListItem> result = new LinkedHashMap<>();
        // Relies on getItem returning the section for title rows, which instanceof skips, and null
        // only past the end.
        for (int position = 0; ; position++) {                                                      // Runs until break cuts out
            Object object = getItem(position);
            if (object == null) break;                                                              // Done when finish last section
            if (object instanceof ListItem) {
                result.put(ListPositionHelper.toListPosition(parent, position), (ListItem) object);    // Add each ListItem to the list
            }
        }
        return result;
    }
    
    /**
     * A null title is stored as a stub string that getView draws at height 0. The section keeps
     * its title position but shows no header, and a real title equal to the stub would be hidden
     * too.
     */
    private void addSection(String title, ListItemAdapter section) {
        titleAdapter.add(title == null ? "TITLE_IS_NULL_AND_WAS_REPLACED_BY_STUB" : title); // Must not be null
        sections.add(section);
        section.setSectionPosition(sections.size() - 1);
    }
    
    private int countItems(List<ListItemAdapter> sectionList) {
        int result = 0;
        for (ListItemAdapter section : sectionList) {
            result += 1 + section.getCount();       // Plus 1 for section title
        }
        return result;
    }
    
    private List<ListItemAdapter> sectionsBefore(int sectionCount) {
        List<ListItemAdapter> result = new ArrayList<>();
        // The argument is the number of leading sections to take, so it works as a section index.
        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) result.add(sections.get(sectionIndex));
        return result;
    }
    
    private void clearSections() {
        titleAdapter.clear();
        sections.clear();
    }
    
    private int itemsBefore(int sectionIndex) {
        List<ListItemAdapter> beforeList = sectionsBefore(sectionIndex);
        return countItems(beforeList);
    }
    
    /**
     * Given an adapter position, find the position of the item within its section
     * @param position adapter position
     * @return position within the section, or -1 for a section title or past the end
     */
    private int positionInSection(int position) {
        for (ListItemAdapter section : sections) {
            int count = 1 + section.getCount();         // Plus 1 for section title
            if (position == 0) return -1;               // Section titles are not tappable
            if (position < count) return position - 1;
            position -= count;
        }
        return -1;
    }
    
    public int translatePosition(AdapterView<?> parent, int sectionIndex, int position) {
        // Skips the section's own title row. For example, item 0 of section 1 after a 2-item
        // section 0 gives 1 + 3 + 0 = 4, which is then converted to a list position.
        return ListPositionHelper.toListPosition(parent, 1 + itemsBefore(sectionIndex) + position);
    }
    
    /* === ListHeaderCounter ============================================================= */
    @Override
    public int getFirstErrorPosition(ListView view) {
        return ListPositionHelper.findFirstErrorPosition(collectListItems(view));
    }
    
    /* === ScreenListCallback ============================================================= */
    @Override
    public void onScreenListsLoaded(List<ScreenList> screenListList) {
        // Rebuilds from scratch. Titles and sections are cleared together so that titleAdapter
        // index i always matches sections index i.
        clearSections();
        for (int i = 0; i < screenListList.size(); i++) {
            ScreenList screenList = screenListList.get(i);
            ListItemAdapter section = new ListItemAdapter(context);
            addSection(screenList.title, section);
            // The section's index was already set in addSection before its items are added.
            section.addAll(screenList.listItems);                // Populate ListItemAdapter with content
        }
        notifyDataSetChanged();
    }
    
    /* === BaseAdapter =================================================================== */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    @Override
    public int getCount() {
        return countItems(sections);
    }
    
    @Override
    public Object getItem(int position) {
        for (ListItemAdapter section : sections) {
            int count = 1 + section.getCount();         // Plus 1 for section title
            // Title positions return the section rather than null, so null marks only the end of
            // data.
            if (position == 0) return section;         // Return the section, section titles are not tappable
            if (position < count) return section.getItem(position - 1);
            position -= count;
        }
        return null;                                    // Set end position to allow a check for end of data
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Type 0 is for titles, then each section's types are shifted past those of earlier
        // sections. For example, two sections with 2 types each use 1-2 and 3-4, and
        // getViewTypeCount returns 5.
        int viewTypeBase = 1;
        for (ListItemAdapter section : sections) {
            int count = 1 + section.getCount();         // Plus 1 for section title
            if (position == 0) return 0;                // Section title is view type 0
            if (position < count) return viewTypeBase + section.getItemViewType(position - 1);
            position -= count;
            viewTypeBase += section.getViewTypeCount();
        }
        return -1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        for (ListItemAdapter section : sections) {
            int count = 1 + section.getCount();             // Plus 1 for section title
            if (position == 0) {
                // sectionIndex lines up with titleAdapter because titles and sections are filled
                // in the same order.
                TextView titleView = (TextView) titleAdapter.getView(sectionIndex, convertView, parent);
                ThemeColorizer.tintCardHeader(titleView);
                titleView.setHeight("TITLE_IS_NULL_AND_WAS_REPLACED_BY_STUB".equals(titleAdapter.getItem(sectionIndex)) ? 0 : getHeaderHeight());
                return titleView;
            }
            if (position < count) return section.getView(position - 1, convertView, parent);
            position -= count;
            sectionIndex++;
        }
        return null;
    }
    
    @Override
    public int getViewTypeCount() {
        int result = 1;                             // 1 for section titles view type
        for (ListItemAdapter section : sections) {
            result += section.getViewTypeCount();
        }
        return result;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Only title positions are disabled; every other position reports enabled.
        for (ListItemAdapter section : sections) {
            int count = 1 + section.getCount();         // Plus 1 for section title
            if (position == 0) return false;            // Section title is not tappable
            position -= count;
        }
        return true;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        position = ListPositionHelper.toAdapterPosition(parent, position);          // Set position to an Adapter-like view position
        // A title row gives -1 here and a null section below, so taps on titles do nothing.
        int sectionPosition = positionInSection(position);
        sectionPosition = ListPositionHelper.toListPosition(parent, sectionPosition);   // Translate from section position to a list position
        AdapterView.OnItemClickListener listener = getSectionAt(position);
        if(listener != null) listener.onItemClick(parent, view, sectionPosition, id);
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Ignore
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Ignore
    }
    
}
