/*
 * Keeps a live list of conversation rows built from two kinds of realtime listeners.
 * GetChatsByUser rebuilds the sorted conversations on every change under chats and asks GetUser
 * about each partner it finds. GetUser attaches at most one listener per partner and fills that
 * partner's slot in users. Both listeners end in show, which joins conversations with users into
 * rows for the adapter, so the list is redrawn when a chat or a partner's profile changes.
 */
package zallarel.sura2;

import adapters.MessageAdapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rollbar.android.Rollbar;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.Message;
import models.PrefManager;
import models.Singleton;

/**
 * The logged-in user's conversations, newest first. ChatActivity and ShareActivity write each one
 * to chats/<key> as {"<from>": to, "<to>": from, time (seconds), ultimo}, so the chats of this
 * user are those with a child named by the user's id, whose value is the partner's id. The
 * partner's name and picture come from users/<id>.
 */
public class MessageActivity extends AppCompatActivity {
    private RecyclerView recycler;
    MessageAdapter listAdapter;
    FirebaseDatabase database;
    PrefManager prefManager;
    int _iduser;
    /**
     * Replaced whole on each chats update and never edited in place, so show always sees one
     * complete sorted snapshot.
     */
    List<Conversation> conversations = new ArrayList<>();
    /**
     * Partner id to {nombre, imagen}. A partner gets one listener, the first time it is seen.
     */
    Map<Integer, String[]> users = new HashMap<>();

    /**
     * One chat as read from the database; partner stays -1 when the chat has no child named by
     * this user's id.
     */
    static class Conversation {
        String key;
        int partner = -1;
        /**
         * In seconds, as the chat screens write it, and used only for ordering.
         */
        long time;
        String ultimo = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        TextView txtTitle = (TextView) findViewById(R.id.titulo);
        txtTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf"));

        prefManager = new PrefManager(this);
        Singleton singleton = Singleton.getInstance();
        if (singleton.getName() == null || singleton.getName().length() == 0) {
            singleton.setContextDB(getApplicationContext());
        }
        // This id, as a string, is the child name that marks this user's chats.
        _iduser = singleton.getUserID();

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new MessageAdapter(new ArrayList<Message>(), this);
        recycler.setAdapter(listAdapter);

        findViewById(R.id.btnNuevo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MessageActivity.this, NewMessageActivity.class));
            }
        });

        database = FirebaseDatabase.getInstance();
        // Listening starts only once the adapter exists, because every callback ends in show.
        GetChatsByUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // Stored in whole seconds, the unit of last/<id>/time, so Main's message icon turns off.
        prefManager.setLastUpdate(timestamp.getTime() / 1000);
    }

    /**
     * The listener stays attached, so a new or answered conversation reorders the list live.
     */
    public void GetChatsByUser() {
        final String me = String.valueOf(_iduser);
        database.getReference("chats").orderByChild(me).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each change delivers the whole chats node again, so every conversation is
                // rebuilt from scratch.
                List<Conversation> list = new ArrayList<>();
                for (DataSnapshot chat : dataSnapshot.getChildren()) {
                    Conversation conversation = new Conversation();
                    conversation.key = chat.getKey();
                    for (DataSnapshot field : chat.getChildren()) {
                        // Null values are skipped, so toString is never called on them.
                        if (field.getValue() == null) {
                            continue;
                        }
                        String value = field.getValue().toString();
                        // The child named by this user's id holds the partner's id; other id-named
                        // children, such as the partner's own entry, match no branch and are
                        // ignored.
                        if (field.getKey().equals(me)) {
                            conversation.partner = Integer.parseInt(value);
                        } else if (field.getKey().equals("time")) {
                            conversation.time = Long.parseLong(value);
                        } else if (field.getKey().equals("ultimo")) {
                            conversation.ultimo = value;
                        }
                    }
                    // Ordering by a child does not filter: chats of other users come too.
                    if (conversation.partner >= 0) {
                        list.add(conversation);
                        // Called for every chat on every update; GetUser returns at once for
                        // partners it already knows.
                        GetUser(conversation.partner);
                    }
                }
                Collections.sort(list, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation a, Conversation b) {
                        // Newest first: for a chat at 100 and one at 200, compare(a=100, b=200)
                        // returns Long.compare(200, 100), which is positive, so the 200 chat comes
                        // first.
                        return Long.compare(b.time, a.time);
                    }
                });
                conversations = list;
                show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads users/<id> once per partner; its later changes update the rows too.
     */
    void GetUser(int id) {
        if (users.containsKey(id)) {
            return;
        }
        // The placeholder is stored before the listener is attached. Repeat calls then return
        // early, and show can look the partner up at once, drawing an empty name and picture until
        // users/<id> arrives.
        final String[] user = {"", ""};
        users.put(id, user);
        database.getReference("users/" + id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot field : dataSnapshot.getChildren()) {
                    if (field.getValue() == null) {
                        continue;
                    }
                    if (field.getKey().equals("nombre")) {
                        // Writes into the same array held in users, so the map needs no update.
                        user[0] = field.getValue().toString();
                    } else if (field.getKey().equals("imagen")) {
                        user[1] = field.getValue().toString();
                    }
                }
                // Redraws every row, not just this partner's, because show always rebuilds the
                // full list.
                show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Each conversation's partner already has a slot, because GetChatsByUser calls GetUser for it
     * before calling show.
     */
    void show() {
        List<Message> list = new ArrayList<>();
        for (Conversation conversation : conversations) {
            String[] user = users.get(conversation.partner);
            list.add(new Message(conversation.key, conversation.partner, user[0], user[1], conversation.ultimo));
        }
        listAdapter.addAll(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's navigation arrow arrives as an item with no title and is handled as back.
        if (item.getTitle() == null) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
