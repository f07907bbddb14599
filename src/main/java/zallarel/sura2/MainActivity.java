/*
 * Main screen that switches four content fragments in frame_container from a bottom bar, opens a
 * side drawer of links to other screens, and flags new messages and notifications on toolbar
 * icons. onCreate builds the views, picks the starting fragment from the launching intent, copies
 * session values from Singleton and reads the last stored update times from PrefManager. It then
 * registers two Firebase value listeners on per-user paths, and each compares the server time with
 * those stored times to switch an icon between its plain and "on" drawable. Icon changes need the
 * menu from onCreateOptionsMenu, so each one checks for null. onDestroy unregisters both
 * listeners.
 */
package zallarel.sura2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rollbar.android.Rollbar;

import fragments.AwardFragment;
import fragments.FragmentLeyenda;
import fragments.FragmentRetos;
import fragments.FragmentWall;

import java.lang.reflect.Field;
import java.sql.Timestamp;

import models.DbHelper;
import models.MiHelper;
import models.PrefManager;
import models.Singleton;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until onCreateOptionsMenu runs, so a listener callback that arrives earlier changes no
     * icon.
     */
    Menu menu;
    public MiHelper miHelper;
    public Context miContex;
    public String _nombre, _email, _photo, _company, _city, _status;
    /**
     * Copied once in onCreate. _iduser builds both Firebase paths and is passed as the "userId"
     * extra, and _companyID as "company".
     */
    public int _iduser, _puntos, _companyID, _cityID;

    DrawerLayout drawer;
    NavigationView navigationView;
    BottomNavigationView bottomNavigationView;
    RequestQueue queue;
    Timestamp timestamp;
    /**
     * current and current_noti are the local last-update times read from PrefManager. last_sv is
     * the newest message time from the server that was found newer than current.
     */
    long last_sv, current, last_sv_noti, current_noti;
    public PrefManager prefManager;
    /**
     * Kept in fields so onDestroy can unregister exactly the listeners that were added.
     */
    DatabaseReference messageReference, notificationReference;
    ValueEventListener messageListener, notificationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is cleared so the toolbar shows only its icons.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        toolbar.setNavigationIcon(R.drawable.ic_menu_blue);

        drawer = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        toolbar.setNavigationIcon(R.drawable.ic_menu_blue);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Runs before any item is selected, so labels are fixed on every tab from the start.
        disableShiftMode(bottomNavigationView);

        Fragment selectedFragment = null;
        Bundle extras = this.getIntent().getExtras();
        // The "fragment" extra picks the first tab. For example "premios" shows AwardFragment and
        // checks that bottom item. A missing extra, a missing key or an unknown value such as
        // "muro" shows the wall.
        if (extras == null || !extras.containsKey("fragment")) {
            selectedFragment = new FragmentWall();
        } else {
            String extra = extras.getString("fragment", "muro");
            switch (extra) {
                case "retos":
                    selectedFragment = new FragmentRetos();
                    // setSelectedItemId runs before the bottom listener is attached, so it only
                    // moves the highlight and does not add a second fragment transaction.
                    bottomNavigationView.setSelectedItemId(R.id.action_retos);
                    break;
                case "premios":
                    selectedFragment = new AwardFragment();
                    bottomNavigationView.setSelectedItemId(R.id.action_premios);
                    break;
                case "leyendas":
                    selectedFragment = new FragmentLeyenda();
                    bottomNavigationView.setSelectedItemId(R.id.action_leyenda);
                    break;
                default:
                    selectedFragment = new FragmentWall();
                    break;
            }
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, selectedFragment).commit();

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        Fragment selectedFragment = null;
                        // The listener returns false, which tells the view not to select the item
                        // itself, so the item is checked here instead.
                        menuItem.setChecked(true);

                        switch (menuItem.getItemId()){
                            case R.id.action_wall:
                                selectedFragment = new FragmentWall();
                                break;
                            case R.id.action_retos:
                                selectedFragment = new FragmentRetos();
                                break;
                            case R.id.action_premios:
                                selectedFragment = new AwardFragment();
                                break;
                            case R.id.action_leyenda:
                                selectedFragment = new FragmentLeyenda();
                                break;
                        }

                        fragmentManager.beginTransaction().replace(R.id.frame_container, selectedFragment).commit();
                        // Closes the side drawer too, in case it was open when a tab was tapped.
                        drawer.closeDrawer(GravityCompat.START);
                        return false;
                    }
                });

        // drawer2 is the same drawer_layout view as drawer. The toggle links the toolbar icon to
        // the drawer, and syncState sets the icon to match the drawer's current open or closed
        // state.
        DrawerLayout drawer2= findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer2.addDrawerListener(toggle);
        toggle.syncState();

        miContex = this;
        miHelper = new MiHelper();
        prefManager = new PrefManager(miContex);

        Singleton sessionManager = Singleton.getInstance();

        // An empty or null name means the singleton has no session loaded yet, so it is given the
        // application context before any getter is read.
        if(sessionManager.getName() == null || sessionManager.getName().length() == 0){
            sessionManager.setContextDB(getApplicationContext());
        }

        /*User Id*/
        _nombre = sessionManager.getName();
        _iduser = sessionManager.getUserID();
        _photo = sessionManager.getPhoto();
        /*Company Id*/
        _companyID = sessionManager.getCompanyID();
        _status = sessionManager.getSummary();
        _city = sessionManager.getCity();
        _company = sessionManager.getCompany();
        _email = sessionManager.getEmail();

        sessionManager.CheckToken();

        // Captured once. Every later write from the listeners stores this same instant in seconds,
        // for example 5,000,123 ms becomes 5,000.
        timestamp = new Timestamp(System.currentTimeMillis());

        // Read before the listeners are registered, because those values are the baseline that
        // each callback compares against.
        current = prefManager.getLastUpdate();
        current_noti = prefManager.getLastUpdateNoti();

        /*Get active message*/
        try {
            // Both registrations share one try block, so if the first throws, the notification
            // listener is never added.
            GetMessageByUser();
            GetNotificationByUserId();
        }catch (Exception e){
            Log.d(e.getMessage(), String.valueOf(e.getCause()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener field is set only if its registration ran, so a null field means there is
        // nothing to remove.
        if (messageListener != null)
            messageReference.removeEventListener(messageListener);
        if (notificationListener != null)
            notificationReference.removeEventListener(notificationListener);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navigation, menu);
        // Kept so the listeners and checkMessageNotification can change the icons after inflation.
        this.menu = menu;

        return true;
    }

    /**
     * Resets icons to their plain drawables. The message icon goes plain when the stored update
     * time is newer than last_sv: with prefs at 500 and last_sv at 400 it goes plain, and because
     * last_sv starts at 0, any positive stored time does the same until the listener sets it. The
     * notification icon goes plain only when the stored count is zero.
     */
    public void checkMessageNotification(){
        current = prefManager.getLastUpdate();

        if(current > last_sv){
            if(menu != null){
                MenuItem menuItem = menu.findItem(R.id.message);
                if(menuItem != null){
                    menuItem.setIcon(R.drawable.icon_message);
                }
            }
        }

        if(prefManager.getNotificationsCount() == 0) {
            if (menu != null) {
                MenuItem menuItem = menu.findItem(R.id.notification);
                if (menuItem != null) {
                    menuItem.setIcon(R.drawable.icon_notification);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with no title, as with the toolbar's navigation icon, opens the drawer instead
        // of being matched by id.
        if(item.getTitle() == null){
            drawer.openDrawer(GravityCompat.START);
        }else{
            switch (item.getItemId()){
                case R.id.user:
                    Intent profile = new Intent(MainActivity.this, ProfileActivity.class);
                    profile.putExtra("showButtons", false);
                    profile.putExtra("isFollow", false);
                    startActivity(profile);
                    break;
                case R.id.message:
                    Intent message = new Intent(MainActivity.this, MessageActivity.class);
                    startActivity(message);
                    break;
                case R.id.notification:
                    Intent notification = new Intent(MainActivity.this, NotificationActivity.class);
                    startActivity(notification);
                    // Unlike the profile and message screens, opening notifications also finishes
                    // this activity, so back does not return here.
                    MainActivity.this.finish();
                    break;
            }
        }
        // Every item is still passed to the superclass after the switch.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.search_legend:
                Intent search = new Intent(MainActivity.this, SearchSocialLegends.class);
                search.putExtra("userId", _iduser);
                search.putExtra("company", _companyID);
                startActivity(search);
                break;
            case R.id.content_saved:
                Intent save = new Intent(MainActivity.this, ContentSavedActivity.class);
                save.putExtra("userId", _iduser);
                startActivity(save);
                break;
            case R.id.liked_content:
                Intent liked_content = new Intent(MainActivity.this, ContentLikeActivity.class);
                startActivity(liked_content);
                break;
            case R.id.termandcondition:
                Intent term = new Intent(MainActivity.this, TermAndConditionActivity.class);
                startActivity(term);
                break;
            case R.id.faq:
                Intent faq = new Intent(MainActivity.this, FaqActivity.class);
                startActivity(faq);
                break;
            case R.id.photoProfile:
                Intent profile = new Intent(MainActivity.this, EditprofileActivity.class);
                startActivity(profile);
                break;
            case R.id.close_session:
                // Logout deletes the user and token rows, removes the Leyendas.db database, clears
                // the preference session, and finishes after starting LoginActivity so back cannot
                // reopen this screen.
                DbHelper dbHelper = new DbHelper(MainActivity.this);
                dbHelper.deleteUsers();
                dbHelper.deleteToken();
                getApplicationContext().deleteDatabase("Leyendas.db");
                prefManager.clearSession(true);
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                MainActivity.this.finish();
                break;
        }

        // Runs for every drawer item, logout included, and returning true marks the item as
        // handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @SuppressLint("RestrictedApi")
    private void disableShiftMode(BottomNavigationView bottomNavigationView) {
        // Turns off shifting mode by setting the private field mShiftingMode through reflection.
        // If that field does not exist, the exception skips the whole loop, so labels keep the
        // library default. Otherwise every item is set to always show its label, and its checked
        // state is applied again so it is drawn with the new mode.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
                item.setChecked(item.getItemData().isChecked());
                item.buildLayer();
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }
    }

    public void GetMessageByUser() throws Exception {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        // With _iduser 42 this listens at "last/42/time/".
        messageReference = database.getReference("last/"+ _iduser +"/time/");

        /*Leer mensaje activo*/
        messageListener = messageReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means there is no node at the path, so neither the icons nor the
                // preferences change.
                if(dataSnapshot.getValue() != null) {
                    // The listener stays registered until onDestroy and runs again on every change
                    // at this path.
                    // The server value is compared with the local time read once in onCreate, not
                    // with the last value seen here.
                    if (Long.parseLong(dataSnapshot.getValue().toString()) > current) {
                        // The value is parsed from its string form, so a non-numeric node throws
                        // NumberFormatException inside this callback. With a server value of 700
                        // and current at 600, last_sv becomes 700 and the icon turns on.
                        last_sv = Long.parseLong(dataSnapshot.getValue().toString());
                        // Both branches store the onCreate instant, not the server value, so the
                        // next launch compares against the time this screen was opened.
                        prefManager.setLastUpdate(timestamp.getTime()/1000);
                        if (menu != null) {
                            MenuItem menuItem = menu.findItem(R.id.message);
                            if (menuItem != null)
                                menuItem.setIcon(R.drawable.icon_message_on);
                        }
                    } else {
                        // When the server time is not newer, for example 600 against current 600,
                        // the plain icon is shown again.
                        prefManager.setLastUpdate(timestamp.getTime()/1000);
                        if (menu != null) {
                            MenuItem menuItem = menu.findItem(R.id.message);
                            if (menuItem != null)
                                menuItem.setIcon(R.drawable.icon_message);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void GetNotificationByUserId() throws Exception {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Same scheme as the message listener, but under "last_notification" with no trailing
        // slash, and it compares against current_noti.
        notificationReference = database.getReference("last_notification/"+ _iduser +"/time");

        notificationListener = notificationReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    // A server time newer than current_noti, for example 900 against 800, records
                    // it in last_sv_noti and turns the notification icon on. Otherwise the icon
                    // goes plain. Both branches store the onCreate instant in seconds.
                    if (Long.parseLong(dataSnapshot.getValue().toString()) > current_noti) {
                        last_sv_noti = Long.parseLong(dataSnapshot.getValue().toString());
                        prefManager.setLastUpdateNoti(timestamp.getTime()/1000);
                        if (menu != null) {
                            MenuItem menuItem = menu.findItem(R.id.notification);
                            if (menuItem != null)
                                menuItem.setIcon(R.drawable.icon_notification_on);
                        }
                    } else {
                        prefManager.setLastUpdateNoti(timestamp.getTime()/1000);
                        if (menu != null) {
                            MenuItem menuItem = menu.findItem(R.id.notification);
                            if (menuItem != null)
                                menuItem.setIcon(R.drawable.icon_notification);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
