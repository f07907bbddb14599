/*
 * Provides an edit text with a ready-made editor-action listener. The view never installs that
 * listener on itself, so it only takes effect once a caller passes getSearchListener() to
 * setOnEditorActionListener. On every editor action the listener clears focus and hides the soft
 * keyboard, then calls the overridable onSearch only for the search action.
 */
package views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class SearchEditText extends AppCompatEditText {

    private TextView.OnEditorActionListener searchListener;

    public SearchEditText(Context context) {
        super(context);
        // Every constructor runs init, so getSearchListener never returns null, whichever
        // inflation path built the view.
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        searchListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden for any action. Returning false for non-search actions
                // lets the default editor handling go on.
                if (hideKeyboard(getContext(), SearchEditText.this, actionId, event)) {
                    onSearch(v, actionId, event);
                    return true;
                }
                return false;
            }
        };
    }

    protected void onSearch(TextView v, int actionId, KeyEvent event) {
        // This method will be implemented at outside
    }

    /**
     * Static, so any EditText can use it. Failures from the input manager are printed and
     * swallowed, so the result depends only on whether actionId is IME_ACTION_SEARCH.
     */
    public static boolean hideKeyboard(Context context, EditText editText, int actionId, KeyEvent event) {
        editText.clearFocus();
        try{
            InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager != null) {
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true; }
        return false;
    }

    public TextView.OnEditorActionListener getSearchListener() {
        return searchListener;
    }
}
