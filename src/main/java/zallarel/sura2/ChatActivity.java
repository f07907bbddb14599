/*
 * Shows a one-to-one conversation stored in Firebase Realtime Database and sends new messages into
 * it. setInfo builds a ChatSettings from the intent's chat id, other user's id and name, together
 * with the current user from the Singleton. When the chat id is present, loadChats attaches a
 * listener to the messages under that id, ordered by time. Sending goes through addNewChat, which
 * writes the chat summary, the message and the recipient's last time in one multi-path update,
 * assigning a chat id first when the conversation is new. The listener is removed in onDestroy.
 */
package zallarel.sura2;

import adapters.ChatAdapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rollbar.android.Rollbar;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import models.Singleton;
import models.chat.Chat;
import models.chat.ChatSettings;
import models.firebase.MessageGroup;

import org.jcodec.common.StringUtils;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {

    private ChatAdapter chatAdapter;
    private FirebaseDatabase database;
    private RecyclerView     recycler;
    private EditText txtMsg;
    private ImageView        send;
    private Singleton        singleton;
    public  ChatSettings     settings;
    private Query            chatsQuery;
    private ValueEventListener chatsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);

        setContentView(R.layout.activity_chat);

        initViews();
        initListeners();
        setInfo();
    }

    private void initListeners() {
        send.setOnClickListener(this);

        txtMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon reflects whether the trimmed text is non-blank; it does not enable or
                // disable the button.
                if (s.toString().trim().length() > 0){
                    send.setBackgroundResource(R.drawable.send);
                }else {
                    send.setBackgroundResource(R.drawable.send_gray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setInfo() {
        singleton = Singleton.getInstance();
        Bundle parameters = getIntent().getExtras();

        // Without extras nothing below runs, so settings, the adapter and the database stay null.
        if (parameters == null)
            return;

        // An empty chat id marks a new conversation. addNewChat creates the id on the first send
        // and starts listening to it then.
        settings = new ChatSettings(parameters.getString("id_chat"), singleton.getUserID(), parameters.getInt("UserTo"), parameters.getString("NameUser"));

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(settings.getName());

        // The adapter starts with an empty list, which loadChats then fills in place.
        chatAdapter = new ChatAdapter(new ArrayList<Chat>(), this);
        recycler.setAdapter(chatAdapter);
        database = FirebaseDatabase.getInstance();
        if (!StringUtils.isEmpty(settings.getId()))
            loadChats();
    }

    private void loadChats() {
        // Example: chat id abc gives the path messages/abc/.
        String pathChats = "messages/%s/";
        String url = String.format(pathChats, settings.getId());
        // The listener stays attached until onDestroy and receives the whole ordered snapshot on
        // every change. The list is therefore cleared and rebuilt each time.
        chatsQuery = database.getReference(url).orderByChild("time");
        chatsListener = chatsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing through getList keeps the adapter bound to the same list object while
                // it is refilled.
                chatAdapter.getList().clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    MessageGroup messageGroup;
                    // A child that fails to map onto MessageGroup ends this pass. Children before
                    // it stay in the list and the rest are skipped until the next change.
                    try {
                        messageGroup = data.getValue(MessageGroup.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    if (messageGroup != null) {
                        Chat chat;
                        // Messages sent by the current user become type 1 with that user's photo
                        // and name. All others become type 0 with getPhotoChat and the other
                        // participant's name.
                        if (messageGroup.getFrom() == settings.getFrom()){
                            chat = new Chat(settings.getId(), 1, messageGroup.getFrom(), singleton.getPhoto(),
                                    singleton.getName(), messageGroup.getMessage(), messageGroup.getContentId(), messageGroup.getContentText());
                        }else {
                            chat = new Chat(settings.getId(), 0, messageGroup.getFrom(), singleton.getPhotoChat(),
                                    settings.getName(), messageGroup.getMessage(), messageGroup.getContentId(), messageGroup.getContentText());
                        }
                        chatAdapter.getList().add(chat);
                    }

                    // These notifications run once per child, inside the loop. From the second
                    // entry on, the newest position is announced and scrolled to, and
                    // notifyDataSetChanged then refreshes everything. Example: a snapshot of three
                    // messages scrolls to positions 1 and 2 and refreshes three times.
                    if (chatAdapter.getList().size() > 1) {
                        chatAdapter.notifyItemInserted(chatAdapter.getList().size() - 1);
                        recycler.smoothScrollToPosition(chatAdapter.getList().size() - 1);
                    }
                    chatAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        recycler = findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);

        txtMsg = findViewById(R.id.txtMsg);
        send = findViewById(R.id.send);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadChats sets chatsListener together with chatsQuery, so a non-null listener means the
        // query exists too.
        if (chatsListener != null)
            chatsQuery.removeEventListener(chatsListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with a null title acts as back; every item still reaches the default handling.
        if (item.getTitle() == null) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only empty text is rejected with an error. The field is cleared before the write starts.
        if (v.getId() == R.id.send){
            String msg = txtMsg.getText().toString();
            if (!StringUtils.isEmpty(msg)){
                txtMsg.setText("");
                addNewChat(msg);
            }else
                txtMsg.setError("Este campo es obligatorio.");
        }
    }

    public void addNewChat(String msg) {
        // Both references are built from the id before it may be assigned. They serve only to
        // generate push keys, which Firebase creates on the client without writing anything.
        final DatabaseReference root = database.getReference();
        DatabaseReference chatRef = database.getReference("chats/" + settings.getId());
        DatabaseReference msgRef = database.getReference("messages/" + settings.getId());

        // For a new conversation, the generated key becomes the chat id used in every path below.
        if (StringUtils.isEmpty(settings.getId()))
            settings.setId(chatRef.push().getKey());

        String key = msgRef.push().getKey();

        // Times are stored in whole seconds: 5,999 ms becomes 5.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Date date = new Date(ts.getTime());

        MessageGroup messageGroup = new MessageGroup(ts.getTime() / 1000L, date.toString(), settings.getFrom(), msg, 0, "");
        Map<String, Object> messageValues = messageGroup.toMap();

        // The summary maps each participant's id to the other's. Example: users 7 and 9 give key 7
        // with value 9 and key 9 with value 7, plus the time and the last text under ultimo.
        Map<String, Object> chatValues = new HashMap<>();
        chatValues.put(String.valueOf(settings.getFrom()), settings.getTo());
        chatValues.put(String.valueOf(settings.getTo()), settings.getFrom());
        chatValues.put("time", ts.getTime() / 1000L);
        chatValues.put("ultimo", msg);

        // All three paths go in one updateChildren call, which Firebase applies atomically, so the
        // summary and the message are stored together or not at all.
        Map<String, Object> updates = new HashMap<>();
        updates.put("/chats/" + settings.getId(), chatValues);
        updates.put(String.format("/messages/%s/%s/", settings.getId(), key), messageValues);
        updates.put(String.format("/last/%s/time", settings.getTo()), ts.getTime() / 1000L);

        // A failure is only logged. The typed text was already cleared, so the message is kept
        // nowhere.
        root.updateChildren(updates).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("Error FB", "onFailure: " + e.toString());
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("Error FB", "onSuccess: ");
                // A new conversation, whose id was first assigned in this call, starts listening
                // now; an open one already hears of the message.
                if (chatsListener == null)
                    loadChats();
            }
        });
    }
}
