/*
 * Shows the signed-in user's notifications whose IsViewed is false, from the Firebase Realtime
 * Database under "notifications/<user id>", through a live listener. onCreate sets up the toolbar,
 * an empty adapter and pull-to-refresh, then loads. onResume clears the rows and loads again, and
 * onDestroy detaches the listener. The query and listener fields let each load remove the previous
 * listener, so one stays attached. Each data change refills the adapter's own list in place and
 * reverses it.
 */
package zallarel.sura2;

import adapters.NotificationAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rollbar.android.Rollbar;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import models.MiHelper;
import models.Notification;
import models.PrefManager;
import models.Singleton;

public class NotificationActivity extends AppCompatActivity {
    private RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;
    List<Notification> items;
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    boolean loading = false;
    ProgressDialog progressDialog= null;
    int _iduser,page=0;
    Context miContex;
    NotificationAdapter listAdapter ;
    Menu menu;
    PrefManager prefManager;
    MiHelper miHelper;
    NotificationActivity ref;
    /**
     * Kept together with the listener so the exact query it was attached to can be detached later.
     */
    Query notificationsQuery;
    ValueEventListener notificationsListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        miContex=this;
        ref = this;
        miHelper=new MiHelper();
        prefManager=new PrefManager(this);
        Singleton singleton = Singleton.getInstance();
        if (singleton.getName() == null ||singleton.getName().length() == 0){singleton.setContextDB(getApplicationContext());}
        _iduser = singleton.getUserID();

        //Lista de notificaciones de la actividad
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager llm = new LinearLayoutManager(miContex);
        this.recycler.setLayoutManager(llm);

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetNotificationByUserId();

            }
        });
        // The adapter starts with an empty list, and every later load fills that same list through
        // getList.
        listAdapter = new NotificationAdapter(new ArrayList<Notification>(),ref);
        this.recycler.setAdapter(listAdapter);

        GetNotificationByUserId();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the rows and the cached row views before the reload, so stale rows are not shown
        // while the listener is replaced.
        if(listAdapter!=null) {
            swipeRefreshLayout.setRefreshing(true);
            listAdapter.clear();
            recycler.getRecycledViewPool().clear();
            listAdapter.notifyDataSetChanged();
        }
        this.GetNotificationByUserId();
        Timestamp timestamp=new Timestamp(System.currentTimeMillis());
        if (prefManager==null)
            prefManager=new PrefManager(this);
        // Stores the time in whole seconds, for example 5,432 ms becomes 5.
        prefManager.setLastUpdateNoti(timestamp.getTime()/1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notificationsListener != null)
            notificationsQuery.removeEventListener(notificationsListener);
    }


    public void GetNotificationByUserId(){
        // Locks on the activity for the whole swap of the query and listener.
        synchronized (this) {
            this.swipeRefreshLayout.setRefreshing(true);
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("notifications/"+_iduser);
            // Matches only children whose IsViewed is false. Equal values are ordered by key, so
            // the list arrives in ascending key order. Each load replaces the listener of the one
            // before, so one stays attached until onDestroy.
            if (notificationsListener != null)
                notificationsQuery.removeEventListener(notificationsListener);
            notificationsQuery = myRef.orderByChild("IsViewed").equalTo(false);
            notificationsListener = notificationsQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Every change event delivers the full matching set, so the list is cleared
                    // and rebuilt rather than merged.
                    listAdapter.clear();
                    //Estructura en tiempo real que alimenta a la lista de notificaciones
                    Log.d(NotificationActivity.this.getClass().getName(),dataSnapshot.toString());
                    // An empty result stops the spinner and shows an empty list before any
                    // conversion runs.
                    if(dataSnapshot.getChildrenCount()==0) {
                        swipeRefreshLayout.setRefreshing(false);
                        listAdapter.notifyDataSetChanged();
                        return;
                    }
                    for (DataSnapshot notification : dataSnapshot.getChildren()) {
                        try {
                            // Each child is mapped onto the Notification model. A child that
                            // throws ends this pass at once, so the reverse, the spinner stop and
                            // the redraw are skipped.
                            listAdapter.getList().add(notification.getValue(Notification.class));
                        }catch (Exception e){
                            e.printStackTrace();
                            return;
                        }
                    }
                    Collections.reverse(listAdapter.getList());//(Para que salgan ordeandas las notificaciones de la más nueva a la más antigua)
                    swipeRefreshLayout.setRefreshing(false);
                    listAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with no title opens MainActivity. Any item then closes this screen before the
        // superclass handles it.
        if (item.getTitle() == null) {
            Intent mainActivity = new Intent(this,MainActivity.class);
            startActivity(mainActivity);
        }
        finish();
        return  super.onOptionsItemSelected(item);
    }
}
