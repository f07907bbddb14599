/*
 * Shows the terms and conditions page in a WebView and lets the user go on to login only after
 * accepting them. The checkbox stays disabled until the page finishes loading, and checking it
 * enables the accept button and swaps its background. The accept click records acceptance in
 * PrefManager, starts LoginActivity and closes this screen. The activity itself is the listener
 * for both the checkbox and the button.
 */
package zallarel.sura2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rollbar.android.Rollbar;

import models.MiHelper;
import models.PrefManager;
import models.Util;

import services.media.Media;

public class WelcomeActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    TextView textView2, textViewIntro1, textViewIntro2;
    WebView web_view;
    ProgressDialog progressDialog;
    CheckBox checkBox;
    Util util;
    Context miContext;
    PrefManager prefManager;
    Button btnAccept;
    MiHelper miHelper;
    private int peticiones = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        miContext = this;
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        setContentView(R.layout.activity_welcome);

        // TextView textView2 se escribe por código,  toma el tipo de fuente de la carpeta assets
        textView2 = (TextView)findViewById(R.id.textView2);
        Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf");
        textView2.setTypeface(myTypeFace);

        // check box
        checkBox = (CheckBox)findViewById(R.id.check_box);
        checkBox.setOnCheckedChangeListener(this);

        // fuente para los textos de introducción
        String ruta = "fonts/Arial.ttf";
        Typeface myTypeFace2 = Typeface.createFromAsset(getAssets(), ruta);

        web_view = (WebView)findViewById(R.id.web_view);

        // fuente del textViewIntro1
        textViewIntro1 = (TextView)findViewById(R.id.textViewIntro1);
        textViewIntro1.setTypeface(myTypeFace2);

        // fuente del textViewIntro2
        textViewIntro2= (TextView)findViewById(R.id.textViewIntro2);
        textViewIntro2.setTypeface(myTypeFace2);

        btnAccept = (Button)findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(this);
        // The button starts disabled and is only enabled through onCheckedChanged once the box is
        // checked.
        btnAccept.setEnabled(false);
        // desactivar el check en un principio
        checkBox.setEnabled(false);

        // The page address comes from Media.Url; the WebViewClient set right after enables the
        // checkbox each time a page finishes loading.
        String url = Media.Url.getTermsAndConditions();
        web_view.loadUrl(url);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // ya se termino de cargar el contenido del web_view, activar el checkBox
                checkBox.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.btnAccept) {
            // Clicks are acted on only while the button is enabled, so the acceptance flag is
            // stored only after the box was checked.
            boolean enableButton = btnAccept.isEnabled();
            // el botón solo está habilitado si se marcó el checkBox
            if(enableButton) {
                // Acceptance is saved before LoginActivity starts, and finish removes this screen
                // from the back stack.
                new PrefManager(this).setHasAccepted(true);
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Only the terms checkbox is handled; b is its new checked state and sets both the
        // button's enabled state and its background.
        if(compoundButton.getId() == R.id.check_box ) {
            int version = Build.VERSION.SDK_INT;
            if(b) {
                btnAccept.setEnabled(true);
                if (version < Build.VERSION_CODES.JELLY_BEAN) {
                    btnAccept.setBackgroundResource(R.drawable.double_blue);
                } else {
                    btnAccept.setBackgroundResource(R.drawable.double_blue);
                }
            } else {
                btnAccept.setEnabled(false);
                if(version < Build.VERSION_CODES.JELLY_BEAN) {
                    btnAccept.setBackgroundResource(R.drawable.btn_disabled);
                } else {
                    btnAccept.setBackgroundResource(R.drawable.btn_disabled);
                }

            }
        }
    }
}
