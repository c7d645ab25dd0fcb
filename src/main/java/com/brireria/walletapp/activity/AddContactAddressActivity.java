/*
 * Reads the phone's address book, strips spaces and dashes from every number and sorts the entries
 * with PinyinComparator so that rows sharing a sort letter sit together. The adapter reads two
 * pieces of shared state: the persons list and the hadFriends numbers. A successful add appends
 * the number to hadFriends and refreshes the list, so that row switches to its added state without
 * a reload. Requests use the application's access token and the logged-in user's id.
 */
package com.brireria.walletapp.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.utils.Person;
import com.brireria.walletapp.utils.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 从通讯录添加联系人: lists the phone's address book by pinyin letter. A number already among the
 * user's contacts (the hadFriends extra) shows added; any other row offers add, which saves it as
 * a contact the way the manual add screen does.
 */
public class AddContactAddressActivity extends BaseActivity {
    private List<Person> persons = new ArrayList<Person>();
    /**
     * Numbers taken from the launching intent. The lookup is an exact string match against the
     * normalised numbers, and it grows as adds succeed.
     */
    private ArrayList<String> hadFriends;
    private PersonAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcontact_addr);
        hadFriends = getIntent().getStringArrayListExtra("hadFriends");
        // The projection fixes column 0 as the display name and column 1 as the number; the reads
        // below depend on that order.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Address books format numbers with spaces and dashes; contacts keep the digits.
                String number = cursor.getString(1).replace(" ", "").replace("-", "");
                persons.add(new Person(cursor.getString(0), number));
            }
            cursor.close();
        }
        // Sorting must come before the adapter is built, because getView decides on headers by
        // comparing neighbouring rows.
        Collections.sort(persons, new PinyinComparator());
        ListView listview = (ListView) findViewById(R.id.listview);
        adapter = new PersonAdapter(this);
        listview.setAdapter(adapter);
    }

    /** PUTs the entry as a new contact (tag = name, contactValue = number) and marks its row added. */
    private void addContact(final Person person) {
        JSONObject data = new JSONObject();
        data.put("tag", person.getName());
        data.put("contactValue", person.getNumber());
        // Needs the user JSON to be loaded, which means a logged-in session.
        data.put("id", GEMApplication.getInstance().getMyJSON().getString("id"));
        HttpHandler handler = new HttpHandler(this, true) {
            @Override
            protected void succeed(JSONObject jObject, int code) {
                super.succeed(jObject, code);
                // Other status codes only dismiss the progress dialog; the row keeps offering add.
                if (code == 200) {
                    // Every row with the same number shows added after the refresh, not just the
                    // row that was tapped.
                    hadFriends.add(person.getNumber());
                    adapter.notifyDataSetChanged();
                }
            }
        };
        new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).put("https://api.coinapp.example/api/Contacts", data);
    }

    private class PersonAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        PersonAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return persons.size();
        }

        @Override
        public Person getItem(int position) {
            return persons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every branch below must set the header visibility, the
            // button text, its enabled state and its listener again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_addcontact_addr, parent, false);
            }
            final Person person = getItem(position);
            TextView tv_header = (TextView) convertView.findViewById(R.id.tv_header);
            // The letter heads the first row of each letter group.
            if (position == 0 || !getItem(position - 1).getSortletter().equals(person.getSortletter())) {
                tv_header.setVisibility(View.VISIBLE);
                tv_header.setText(person.getSortletter());
            } else {
                tv_header.setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(person.getName());
            ((TextView) convertView.findViewById(R.id.tv_tel)).setText(person.getNumber());
            Button btn_add = (Button) convertView.findViewById(R.id.btn_add);
            if (hadFriends.contains(person.getNumber())) {
                btn_add.setText(GEMApplication.getInstance().getResources().getString(R.string.added));
                btn_add.setEnabled(false);
                // A recycled view may still carry the listener of an earlier row, so it is cleared
                // here.
                btn_add.setOnClickListener(null);
            } else {
                btn_add.setText(GEMApplication.getInstance().getResources().getString(R.string.add));
                btn_add.setEnabled(true);
                btn_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addContact(person);
                    }
                });
            }
            return convertView;
        }
    }
}
