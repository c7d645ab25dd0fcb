/*
 * Copies the contacts cached under contact_jArray, skipping those whose contactState is "deleted".
 * It shows each remaining contact's tag and contactValue. A tap returns that contact's value to
 * the caller as the activity result. With no cache file the list is simply empty.
 */
package com.brireria.walletapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.R;
import com.brireria.walletapp.utils.ACache;

/**
 * 选择联系人 (from PayActivity): lists the cached contacts that are not deleted. A tap returns
 * RESULT_OK with the contact's contactValue.
 */
public class ContactChooseActivity extends BaseActivity {
    /**
     * Holds only the entries that passed the filter, so list positions index this array and not
     * the cache.
     */
    private JSONArray contacts = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactchoose);
        // The contacts tab caches the list under contact_jArray; nothing is cached before its
        // first load.
        JSONArray cached = ACache.get(this).getAsJSONArray("contact_jArray");
        if (cached != null) {
            for (int i = 0; i < cached.size(); i++) {
                JSONObject json = cached.getJSONObject(i);
                if (!json.getString("contactState").equals("deleted")) {
                    contacts.add(json);
                }
            }
        }
        ListView listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(new ContactAdapter(this));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The position is looked up in the filtered array, which matches what the adapter
                // shows.
                intent.putExtra("contactValue", contacts.getJSONObject(position).getString("contactValue"));
                // The caller reads the contactValue extra from the result intent.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private class ContactAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        ContactAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return contacts.getJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are overwritten with both texts, so no stale data remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_contacts, parent, false);
            }
            JSONObject json = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(json.getString("tag"));
            ((TextView) convertView.findViewById(R.id.tv_tel)).setText(json.getString("contactValue"));
            return convertView;
        }
    }
}
