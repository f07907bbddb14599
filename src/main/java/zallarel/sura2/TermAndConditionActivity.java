/*
 * Shows the terms and conditions page in a WebView, loading the URL given by Media.Url, under a
 * toolbar with a custom back arrow and no title.
 */
package zallarel.sura2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.rollbar.android.Rollbar;

import services.media.Media;

public class TermAndConditionActivity extends AppCompatActivity {
    WebView web_view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rollbar.init(this);

        setContentView(R.layout.activity_term_and_condition);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The support action bar is null-checked before it is changed.
        if (getSupportActionBar()!= null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        web_view=(WebView)findViewById( R.id.web_view);
        String url = Media.Url.getTermsAndConditions();
        web_view.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with no title is taken as the toolbar back arrow and goes back through
        // onBackPressed.
        if (item.getTitle() == null) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
