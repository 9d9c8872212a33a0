package daldetra.chariya.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the four playlist screens and the Google Play link, and opens the one
 * chosen. It is the parent that activity_000_classes names for Up.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final Class<?>[] SCREENS = {
            Audio115293.class, Audio115295.class, Audio115373.class, Audio115375.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.Audio115293_activity_title),
                getString(R.string.Audio115295_activity_title),
                getString(R.string.Audio115373_activity_title),
                getString(R.string.Audio115375_activity_title),
                getString(R.string.Googleplay_1580146253_38d88d3f4e_title)
        }));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Googleplay_1580146253_38d88d3f4e().runIntent(this);
        }
    }
}
