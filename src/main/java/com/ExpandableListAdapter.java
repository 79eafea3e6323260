/*
 * Feeds an expandable list with search results grouped under header strings: each group is one
 * entry of listDataHeader, and its children are the JSONObjects in the JSONArray mapped to that
 * header in listDataChild. Child rows show the record's "name", with the first case-insensitive
 * match of the fragment's current search text coloured red. Taps on a row, its delete icon or its
 * edit icon look up the record's "id" in the same map. The id is then passed to the interaction
 * listener or to GlobalSearchFragment.callDelete. Every header needs an array in the map, since
 * child counts and lookups all go through it.
 */
package com;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> listDataHeader; // header titles
    /**
     * Maps each header title to its array of record JSONObjects, each read for "name" and "id";
     * the map is held by reference, not copied.
     */
    private HashMap<String, JSONArray> listDataChild;

    /**
     * Supplies the live search text used for highlighting and carries out deletes for this list.
     */
    private GlobalSearchFragment globalSearchFragment;
    private GlobalSearchFragment.GlobalSearchFragmentInteractionListener mListener;

    ExpandableListAdapter(Context context, List<String> listDataHeader,
                          HashMap<String, JSONArray> listChildData, GlobalSearchFragment globalSearchFragment,GlobalSearchFragment.GlobalSearchFragmentInteractionListener mListener) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.globalSearchFragment = globalSearchFragment;
        this.mListener = mListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        Log.d("child data",this.listDataChild.get(this.listDataHeader.get(groupPosition)).toString());
        // Resolves the group's header, then that header's array, then the child's JSONObject, and
        // returns its "name"; a non-object entry or a missing "name" is caught and yields null.
        try {
            return ((JSONObject) this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon)).getString("name");
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions, which shift as records change, so hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);
        System.out.println("child text" + childText);
        // Inflates only when no recycled row is offered; a recycled row is refilled below,
        // listeners included, so it never keeps a previous record's positions.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        try {
            LinearLayout linearLayout = convertView.findViewById(R.id.title_layout);
            final TextView txtListChild = convertView.findViewById(R.id.lblListItem);
            txtListChild.setText(childText);
            String searchString = globalSearchFragment.getSearchText();
            // Both strings are lowercased so the match ignores case, and the index is then applied
            // to the original text. For example, searching "ac" in "Acme" gives index 0 and
            // colours characters 0 to 2, "Ac".
            int searchIndex = childText.toLowerCase().indexOf(searchString.toLowerCase());
            System.out.println("index:"+searchIndex+searchString+childText);
            if (searchIndex != -1) {
                Spannable highlightText = new SpannableString(childText);
                highlightText.setSpan(new ForegroundColorSpan(Color.RED), searchIndex, searchIndex + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtListChild.setText(highlightText);
            }
            // Each handler looks the record up again by group and child position at tap time,
            // reading the map as it is then.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        JSONObject recordsInfo = (JSONObject) listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                        // The header string serves as both constructor arguments, and the module's
                        // getName() is passed on as the module name.
                        JoforceModule module = new JoforceModule(listDataHeader.get(groupPosition), listDataHeader.get(groupPosition));
                        mListener.showRecordDetails(recordsInfo.getString("id"),
                                module.getName(), module,
                                recordsInfo.getString("name"),null);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            ImageView deleteRecord = convertView.findViewById(R.id.deleteRecord);
            deleteRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        JSONObject recordsInfo = (JSONObject) listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                        // Deletion is delegated to the fragment, which gets the module header and
                        // both positions so it can locate the row to drop.
                        globalSearchFragment.callDelete(recordsInfo.getString("id"),listDataHeader.get(groupPosition),groupPosition,childPosition);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });

            ImageView editRecord = convertView.findViewById(R.id.editRecord);
            editRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        JSONObject recordsInfo = (JSONObject) listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                        JoforceModule module = new JoforceModule(listDataHeader.get(groupPosition), listDataHeader.get(groupPosition));
                        mListener.showEditForm(recordsInfo.getString("id"),module.getName(),recordsInfo.getString("name"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts children as the length of the header's array.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_header, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);

        // The header title is passed through Html.escapeHtml before it is set on the label.
        lblListHeader.setText(Html.escapeHtml(headerTitle));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
