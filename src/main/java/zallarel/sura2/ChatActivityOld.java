/*
 * Runs a one-to-one chat between the signed-in user and the user id passed as "UserTo", using
 * Firebase Realtime Database. The chat key comes from the "id_chat" extra or from a lookup under
 * "chats/". Once the key is known, GetChats streams "messages/<key>" into the adapter. Sending
 * writes the chat summary, the message and a "last" time in one multi-path update. id_chat is the
 * shared state that ties these steps together: GetChats reads it when it is called, and onDestroy
 * detaches the listener that the latest GetChats call stored.
 */
package zallarel.sura2;

import adapters.ChatAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.ChildEventListener;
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

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.chat.Chat;
import models.firebase.MessageGroup;

public class ChatActivityOld extends AppCompatActivity implements View.OnClickListener {


    ProgressDialog progressDialog = null;
    MiHelper miHelper;
    ImageView send;
    TextView txtMsg;
    ArrayList<Chat> list;
    /**
     * Set true in onCreate and onResume and false in onPause and onStop, so it tells whether the
     * screen is in front.
     */
    public  Boolean StatusActivity = false;

    FirebaseDatabase database;

    PrefManager prefManager;
    Context miContext;
    RecyclerView recycler;
    ChatAdapter chatAdapter;
    Query query;
    ValueEventListener listenerKey;
    Query queryChats;
    ChildEventListener listenerChats;
    /**
     * Key of this chat under both "chats/" and "messages/". An empty value means it is not known
     * yet. It is filled from the extra, by a lookup, or by push() in addNewChat.
     */
    String id_chat = "";

    /**
     * Comes from the "UserTo" extra. The fields below are copies of the singleton's profile for
     * the signed-in user.
     */
    public int _userto;
    public int _iduser;
    public String _nombre;
    public String _foto;
    public String _userphoto;
    public String _email;
    public String _city;
    public String _company;
    DatabaseReference myRef;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rollbar.init(this);
        setContentView(R.layout.activity_chat);
        StatusActivity = true;
        this.miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        this.miContext = ChatActivityOld.this;

        Bundle extras = getIntent().getExtras();

        Singleton singleton = Singleton.getInstance();
        // When the singleton holds no name, it is given the application context before any of its
        // getters are read below.
        if(singleton.getName() == null || singleton.getName().length() ==0){
            singleton.setContextDB(getApplicationContext());
        }

        // The extras bundle must be present. Bundle.getInt returns 0 when "UserTo" is missing.
        _userto = extras.getInt("UserTo");
        _foto = singleton.getPhoto();
        _userphoto = singleton.getPhotoChat();
        _iduser = singleton.getUserID();
        _nombre = singleton.getName();
        _email = singleton.getEmail();
        _city = singleton.getCity();
        _company = singleton.getCompany();

        if (extras.containsKey("id_chat"))
            id_chat = extras.getString("id_chat");

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(extras.getString("NameUser"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        txtMsg = (TextView)findViewById(R.id.txtMsg);
        send = (ImageView)findViewById(R.id.send);
        send.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ChatActivityOld.this);
        recycler.setLayoutManager(layoutManager);

        chatAdapter = new ChatAdapter(new ArrayList<Chat>(), this);
        recycler.setAdapter(chatAdapter);



        database = FirebaseDatabase.getInstance();
        myRef = database.getReference("chats/");

        // Each chat node maps every participant's id to the other participant's id (see
        // addNewChat). For users 7 and 12 it holds {"7":12,"12":7}, so
        // orderByChild("7").equalTo(12) finds their chat.
        query = myRef.orderByChild(""+_iduser).equalTo(_userto);

        // Runs once. It takes the key of the first matching node, then starts streaming messages.
        // When nothing matches, it does nothing.
        listenerKey =  new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot postDataSnapshot : dataSnapshot.getChildren()) {
                        id_chat = postDataSnapshot.getKey();
                        GetChats();
                        break;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };


        // Without a known chat id, messages load only after the lookup finds one. If none exists,
        // they load once the first message sent creates the chat.
        if (id_chat.length() == 0)
            query.addListenerForSingleValueEvent(listenerKey);
        else
            GetChats();


        txtMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the active send icon only when the text has non-blank content. An
                // all-space entry keeps it gray.
                if (s.toString().trim().length() > 0) {
                    send.setBackgroundResource(R.drawable.send);

                } else {
                    send.setBackgroundResource(R.drawable.send_gray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    @Override
    public void onPause(){
        super.onPause();  // Always call the superclass method first
        StatusActivity = false;

    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        StatusActivity = true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        StatusActivity = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches only the listener from the latest GetChats call, so no more messages reach the
        // adapter after the screen is gone.
        if (listenerChats != null)
            queryChats.removeEventListener(listenerChats);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle() == null) { // Home - Otherwise the navigation item get a null title.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send)
        {
            // The field is cleared before the write starts. Blank input shows an error on the
            // field instead of sending.
            String msg = txtMsg.getText().toString().trim();
            if (msg.length() > 0) {
                txtMsg.setText("");
                addNewChat(msg);
            }
            else
                txtMsg.setError("Este campo es obligatorio.");
        }
    }

    /**
     * Looks the chat up from the other side: a node whose child named after the other user's id
     * equals this user's id. Either way it calls addNewChat once, with the found key or with an
     * empty id so that a new key is created.
     */
    public void searchKey(final String msg){

        Query query = database.getReference("chats/").orderByChild(""+_userto).equalTo(_iduser);

        ValueEventListener listener =  new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot postDataSnapshot : dataSnapshot.getChildren()) {
                        id_chat = postDataSnapshot.getKey();
                        addNewChat(msg);
                        break;
                    }
                }
                else
                {
                    addNewChat(msg);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        query.addListenerForSingleValueEvent(listener);
    }

    public void addNewChat(String txtMsg){


        // Points at the root, so the multi-path keys below are resolved from the top of the
        // database.
        myRef = database.getReference();  // Padre
        // Both references are built before id_chat may be assigned. With an empty id they point at
        // "chats/" and "messages/". push() still yields a fresh unique key, and only the key is
        // used. A new chat's messages load from then on.
        final DatabaseReference refChat = database.getReference("chats/"+id_chat);  // Hijo Chats
        final DatabaseReference refMsg = database.getReference("messages/"+id_chat);  // Msg

        if (id_chat.length() == 0) {
            id_chat = refChat.push().getKey(); // Para tener el Key
            GetChats();
        }

        // A fresh key under this chat's messages. Push keys sort by creation time.
        String msgID = refMsg.push().getKey();


        // Times are stored in whole seconds. For example, 5999 ms divided by 1000 gives 5.
        Timestamp stamp = new Timestamp(System.currentTimeMillis());
        
        Date date = new Date(stamp.getTime());

        // Holds the time in seconds, the Date.toString text, the sender id and the text. The last
        // two arguments are 0 and an empty string here.
        MessageGroup message = new MessageGroup(stamp.getTime() / 1000,date.toString(),_iduser,txtMsg,0,"");
        Map<String, Object> msgValues = message.toMap();

        //Chat Parent
        Map<String, Object> childUpdates = new HashMap<>();
        // Overwritten on every send. It keeps both id mappings used by the lookups, plus the
        // latest time and text under "ultimo".
        Map<String, Object> chatvalues = new HashMap<>();
        chatvalues.put(""+_iduser,_userto);
        chatvalues.put(""+_userto,_iduser);
        chatvalues.put("time", stamp.getTime() / 1000);
        chatvalues.put("ultimo",txtMsg);

        // Firebase applies all three paths in one atomic update. "/last/<_userto>/time" records
        // when the receiving user last got a message.
        childUpdates.put("/chats/" + id_chat, chatvalues);
        childUpdates.put("/messages/" + id_chat + "/" + msgID, msgValues);
        childUpdates.put("/last/" + _userto + "/time", stamp.getTime() / 1000);



        // A failed write is dropped silently. The text is not restored to the field.
        myRef.updateChildren(childUpdates).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });

    }


    public void GetChats(){
        // Ordering by "time" makes existing messages arrive oldest first. onChildAdded then fires
        // for each later message too, including the ones this user sends.
        queryChats = database.getReference("messages/"+id_chat).orderByChild("time");

        listenerChats = queryChats.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                MessageGroup message = null;
                try {
                    // A child that cannot be mapped to MessageGroup is skipped and never shown.
                    message = dataSnapshot.getValue(MessageGroup.class);
                }
                catch (Exception ex)
                {
                    return;
                }

                // Messages from the signed-in user become type 1 with _foto. All others become
                // type 0 with the photo from getPhotoChat.
                if (message.getFrom() == _iduser)
                {
                    chatAdapter.getList().add(new Chat("",1,message.getFrom(),_foto,"", message.getMessage(), message.getContentId(), message.getContentText() ));
                }
                else
                {
                    chatAdapter.getList().add(new Chat("",0,message.getFrom(),_userphoto,"", message.getMessage(), message.getContentId(), message.getContentText() ));
                }

                // Actualizar adaptador
                chatAdapter.notifyItemInserted(chatAdapter.getList().size() - 1);
                // Scrolls to the newest row after each addition, so the view follows the
                // conversation.
                recycler.smoothScrollToPosition(chatAdapter.getList().size() - 1);
                chatAdapter.notifyDataSetChanged();

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

}
