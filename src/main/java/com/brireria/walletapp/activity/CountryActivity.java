/*
 * Turns each "name,+code" string from a resource array into a two-key map and shows the maps
 * through a SimpleAdapter. A tap hands the chosen map's two values back as the activity result.
 */
package com.brireria.walletapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brireria.walletapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择国家或地区. Each entry of country_code_list is "name,+code", e.g. "中国,+86". A tap returns
 * RESULT_OK with countryName and countryNumber (the code with its "+").
 */
public class CountryActivity extends Activity {
    private final List<Map<String, String>> countries = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        for (String entry : getResources().getStringArray(R.array.country_code_list)) {
            // Worked example: "中国,+86" gives "中国" and "+86". An entry with no comma throws
            // ArrayIndexOutOfBoundsException when parts[1] is read.
            String[] parts = entry.split(",");
            Map<String, String> country = new HashMap<String, String>();
            country.put("countryName", parts[0]);
            country.put("countryNumber", parts[1]);
            countries.add(country);
        }
        ListView listview = (ListView) findViewById(R.id.country_lvcountry);
        // The key array and the view-id array pair up by index: countryName goes to country_name
        // and countryNumber to country_number.
        listview.setAdapter(new SimpleAdapter(this, countries, R.layout.item_country,
                new String[]{"countryName", "countryNumber"},
                new int[]{R.id.country_name, R.id.country_number}));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> country = countries.get(position);
                Intent intent = new Intent();
                intent.putExtra("countryName", country.get("countryName"));
                intent.putExtra("countryNumber", country.get("countryNumber"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Its public View-taking signature is the form an XML onClick attribute calls.
     */
    public void back(View view) {
        finish();
    }
}
