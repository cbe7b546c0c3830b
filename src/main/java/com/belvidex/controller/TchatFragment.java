/*
 * Shows one chat room's stored messages in a reversed RecyclerView and sends new or resent
 * messages to a server route. setArguments has to run before the view loads, because it picks the
 * database from typeChat and reads infoTchat, the room row whose fields every new send copies.
 * Each load reads 20 times nombreTop rows on the single-thread messageExecutor, builds a fresh
 * ListeMessage and adapter there, and swaps both in on the UI thread. A send first inserts a row
 * with is_sent "2", then runs the route call on the same executor. On the answer it marks that row
 * "1" with the server date or "0", then reloads.
 */
package com.belvidex.controller;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.controller.adapter.chat.Holder.HolderPresentation;
import com.belvidex.controller.adapter.chat.RecycleAdapterTchat;
import com.belvidex.model.SessionManager;
import com.belvidex.model.chat.chatmessage.ChatMessageHelp;
import com.belvidex.model.chat.chatmessage.ChatMessageParent;
import com.belvidex.model.chat.chatmessage.ListeMessage;
import com.belvidex.model.chat.chatmessage.TypeChat;
import com.belvidex.model.databases.chat.DatabaseChatParent;
import com.belvidex.model.databases.chat.DatabaseHelp;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.InternetHelper;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class TchatFragment extends ParentFragment{


    /**
     * Loads and route calls submitted here run one at a time in submission order, so a reload
     * queued during a send waits until that send's route call has returned or thrown.
     */
    public ExecutorService messageExecutor = Executors.newSingleThreadExecutor();



    /**
     * Page count for loads, which read 20 * nombreTop rows. onResume and a tap on the text field
     * reset it to 1, and loadMoreMessage raises it by one, so after two more pages it is 3 and a
     * load asks for 60 rows.
     */
    protected  int nombreTop=1;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Replaced as a whole on the UI thread after every load; the scroll listener and
     * loadMoreMessage read its inner list to find the last item.
     */
    public ListeMessage listeMessage= new ListeMessage();
    public EditText editText;
    public ImageView sendButton;
    public RecycleAdapterTchat adapterTchat;
    public RecyclerView recyclerViewMessage;
    public String idRoom;
    /**
     * Set by setArguments from the database. sendMessage writes into this map directly, while
     * sendMessageUnsent writes into a copy.
     */
    public HashMap<String,String> infoTchat;
    public Bitmap bitmapPresentation;


    public DatabaseChatParent db;
    /**
     * Used both as the map key that carries a row id and as the key name passed to updateEntry and
     * deleteEntry.
     */
    public static final String IDMESSAGE= "_id";
    public ProgressBar progressBar;


    public static final String MENU="MENU";


    /**
     * Only the help value is handled by the switches below; for any other value getDatabase and
     * getRoute return null, and loads add no messages.
     */
    public TypeChat typeChat;

    public TchatFragment()
    {

    }

    /**
     * For help the switch adds nothing, so the request carries only the "msg" entry.
     */
    protected HashMap<String,Object > getParametersMessage(String msg)
    {
        HashMap<String,Object> map=new HashMap<>();
        map.put("msg",msg);
        switch (typeChat)
        {
            case help:
                break;
        }
        return map;

    }

    /**
     * For help the header row gets a fixed text and the app icon, and its top text is cleared; the
     * message argument is not read.
     */
    public void setPresentationForHolder(HolderPresentation holderPresentation, ChatMessageParent chatMessageParent)
    {
        switch (typeChat)
        {

            case help:
                holderPresentation.textViewBas.setText(getString(R.string.helppresentation));
                holderPresentation.imageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),R.drawable.appicon));
                holderPresentation.textViewHaut.setText("");
                break;
        }
    }


    public void setTitle()
    {

        switch (typeChat)
        {
            case help:
                activity.getSupportActionBar().setTitle(getString(R.string.serviceclient));
                break;

        }
    }

    /**
     * Builds a new DatabaseHelp on each call, passing the activity for both constructor arguments.
     */
    public DatabaseChatParent getDatabase(MainActivity activity)
    {
        switch (typeChat)
        {
            case help:
                return new DatabaseHelp(activity,activity);
                default:
                    return null;

        }


    }

    /**
     * Order matters: typeChat must be set before getDatabase switches on it, and db must exist
     * before it loads infoTchat for this idRoom.
     */
    public void setArguments(TypeChat typeChat,String idRoom,MainActivity activity )
    {
        this.idRoom = idRoom;
        this.typeChat = typeChat;
        this.db = getDatabase(activity);
        this.infoTchat= db.getLastInfoTchat("id_room",idRoom);
        ErrorHelper.logError("info room loaded",infoTchat.get("id_room") );
    }



    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tchat_parent, container, false);

        editText = v.findViewById(R.id.editText);

        // A tap on the field goes back to the first page and scrolls to position 0, which the
        // reversed layout draws at the bottom edge.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                nombreTop=1;
                linearLayoutManager.scrollToPosition(0);
                recyclerViewMessage.scrollToPosition(0);
            }
        });
        sendButton=v.findViewById(R.id.TchatSend);

        progressBar=v.findViewById(R.id.progressBarIntra);
        recyclerViewMessage=v.findViewById(R.id.recyclerView);
        recyclerViewMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads another page only once scrolling stops with the last position visible; in
                // the reversed layout that position sits at the top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {

                    if (linearLayoutManager.findLastVisibleItemPosition()==listeMessage.listeMessage.size()-1)
                    {
                        loadMoreMessage();
                    }
                }
            }
        });
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The next load then reads only the first 20 rows again.
        nombreTop=1;


    }

    /**
     * Same load as fetchMessage, but it keeps the view near the top end instead of jumping to
     * position 0. For example, with 40 items it scrolls to position 36.
     */
    private void fetchMessageWithoutScroll()
    {
        progressBar.setVisibility(View.VISIBLE);

        messageExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The limit grows with the page count, so nombreTop 2 asks for up to 40 rows from
                // this room.
                Cursor cursor=db.getMessageAfterId("id_room",idRoom,20*nombreTop);

                ListeMessage listeMessageHelper=new ListeMessage();
                while (cursor.moveToNext())
                {
                    switch (typeChat)
                    {

                        case help:
                            listeMessageHelper.addMessage(new ChatMessageHelp(activity,cursor));
                            break;

                    }

                }
                cursor.close();

                // The list and adapter are built on the worker thread and swapped in on the UI
                // thread, which also reads them.
                listeMessageHelper.moulinette();
                RecycleAdapterTchat adapter=new RecycleAdapterTchat(activity,TchatFragment.this,listeMessageHelper);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both fields are swapped only here on the UI thread, so views never read
                        // a list that is still being filled.
                        listeMessage=listeMessageHelper;
                        adapterTchat=adapter;
                        progressBar.setVisibility(View.GONE);
                        recyclerViewMessage.setAdapter(adapterTchat);

                        recyclerViewMessage.setVisibility(View.VISIBLE);
                        linearLayoutManager.scrollToPosition(listeMessage.listeMessage.size()-4);
                        recyclerViewMessage.scrollToPosition(listeMessage.listeMessage.size()-4);

                    }
                });

            }
        });



    }
    /**
     * Rebuilds the whole list from the database, then scrolls to position 0, the bottom of the
     * reversed list.
     */
    private void fetchMessage()
    {

        progressBar.setVisibility(View.VISIBLE);
        messageExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Cursor cursor=db.getMessageAfterId("id_room",idRoom,20*nombreTop);
                ListeMessage listeMessageHelper=new ListeMessage();
                while (cursor.moveToNext())
                {
                    switch (typeChat)
                    {

                        case help:
                            listeMessageHelper.addMessage(new ChatMessageHelp(activity,cursor));
                            break;

                    }
                }
                cursor.close();
                listeMessageHelper.moulinette();

                RecycleAdapterTchat adapter=new RecycleAdapterTchat(activity,TchatFragment.this,listeMessageHelper);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listeMessage=listeMessageHelper;
                        adapterTchat=adapter;
                        progressBar.setVisibility(View.GONE);
                        recyclerViewMessage.setAdapter(adapterTchat);

                        linearLayoutManager.scrollToPosition(0);
                        recyclerViewMessage.scrollToPosition(0);
                        recyclerViewMessage.setVisibility(View.VISIBLE);
                    }
                });

            }
        });



    }



    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The layout manager is only created here, so fetchMessage, whose UI-thread step scrolls
        // it, is called only after this point. Reverse layout places position 0 at the bottom.
        linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setReverseLayout(true);
        recyclerViewMessage.setLayoutManager(linearLayoutManager);


        setTitle();


       fetchMessage();



        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text is read before the field is cleared, so sendMessage still receives what
                // was typed.
                String msg=editText.getText().toString();
                editText.setText("");
                sendMessage(msg);
            }
        });

    }


    /**
     * Pages further only while the last item's idSender is not "0". For example, nombreTop goes
     * from 1 to 2 and the next read asks for 40 rows.
     */
    public void loadMoreMessage(){
            if (!listeMessage.listeMessage.get(listeMessage.listeMessage.size()-1).idSender.equals("0"))
            {
                nombreTop++;
                fetchMessageWithoutScroll();
            }
    }

    /**
     * Posts to the UI thread even when called from it. It writes the server date and is_sent "1"
     * into the row with this id, then reloads and scrolls to the bottom.
     */
    private void actionMessageIsSent(AtomicInteger id, String date)
    {



        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                HashMap<String,String> map=new HashMap<>();
                map.put(IDMESSAGE,String.valueOf(id.get()));
                map.put("date",date);
                map.put("is_sent","1");

                db.updateEntry(IDMESSAGE,map);

               fetchMessage();


            }
        });
    }
    /**
     * Runs on the caller's thread; the send callbacks call it from UI-thread runnables. It sets
     * is_sent "0" on the row, then reloads.
     */
    private void actionMessageIsNotSent(AtomicInteger id)
    {
        HashMap<String,String>map=new HashMap<String, String>();
        map.put(IDMESSAGE,String.valueOf(id.get()));
        map.put("is_sent","0");

        db.updateEntry(IDMESSAGE,map);
        fetchMessage();
    }

    public Router getRoute()
    {
        switch (typeChat)
        {
            case help:
                return Router.helpChat;
        }return null;
    }

    /**
     * An empty message does nothing except leave the send button dimmed at 0.5 alpha. Any other
     * message is stored as sending, then sent on messageExecutor.
     */
    public void sendMessage(String msg)
    {
        sendButton.setAlpha(0.5f);

        if (msg.length()>0) {
            // Holds the id of the row inserted before the send, which every outcome updates.
            final AtomicInteger id=new AtomicInteger();
            // These keys are written into infoTchat itself and stay there after the insert, so the
            // next send overwrites the same four keys.
            infoTchat.put("msg",msg);
            infoTchat.put("is_read","1");
            infoTchat.put("is_sent","2");
            infoTchat.put("id_sender", SessionManager.getSession(activity).getString("id_user",null));

            // The database returns a long row id, which is cast to int and kept so the answer
            // handlers can update this exact row.
            id.set((int)db.insertEntry(infoTchat));
            HashMap parameters = getParametersMessage(msg);
            Router routerExecutor=getRoute();
            ResponseRoute responseRoute=new ResponseRoute() {
                @Override
                public void onResponseJSON(JSONObject jsonObject) {

                    // "OK" marks the row sent with the server's date. "NO" and any other value,
                    // including the empty string optString gives for a missing key, mark it not
                    // sent. Each branch restores the button alpha.
                    switch (jsonObject.optString("answer"))
                    {
                        case "OK":
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String date=jsonObject.optString("date");
                                    actionMessageIsSent(id,date);
                                    sendButton.setAlpha(1f);


                                }
                            });
                            break;
                        case "NO":
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    actionMessageIsNotSent(id);
                                    sendButton.setAlpha(1f);

                                }
                            });
                            break;
                        default:
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    actionMessageIsNotSent(id);
                                    sendButton.setAlpha(1f);
                                }
                            });
                            break;
                    }


                }
            };
            // The route runs from the executor thread. If it throws, the error is logged and the
            // failure handler is posted to the UI thread.
            messageExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        routerExecutor.executeSameThread(activity,parameters,responseRoute);
                    } catch (Exception e) {

                       ErrorHelper.logError("erreur chat",e.toString());

                       // the failure handler touches views and dialogs, so it must run on the UI thread
                       activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               onFailedSameThreadMessageDo(id);
                           }
                       });

                    }
                }
            });




        }

    }
    /**
     * Shows the connection dialog only when the device is offline. Then it always marks the row
     * not sent, reloads, and shows the generic error, so an offline failure shows both messages.
     */
    public void onFailedSameThreadMessageDo(AtomicInteger id)
    {
        if (!InternetHelper.isConnected(activity))
        {
            AlertDialogHelper.createAlertDialogNoInput(activity, null, activity.getString(R.string.connexionprobleme), activity.getString(R.string.ok), false, activity.getString(R.string.informations));

        }
        HashMap<String,String>map=new HashMap<String, String>();
        map.put(IDMESSAGE,String.valueOf(id.get()));
        map.put("is_sent","0");

        db.updateEntry(IDMESSAGE,map);
        fetchMessage();
        ErrorHelper.classicError(activity);
    }


    /**
     * Resends an existing message's text. On "OK" the old row is deleted by its id and a new row
     * is inserted from infoResend, so the message ends up under a new row id that
     * actionMessageIsSent then marks sent. On "NO" it reloads and shows the generic error; on
     * other answers it only reloads. Neither leaves any change on the old row.
     */
    public void sendMessageUnsent(final ChatMessageParent chatMessageParent)
    {
       // These fields are written into a copy of infoTchat, so a message sent before the answer
       // arrives cannot change what this resend stores.
       final HashMap<String,String> infoResend=new HashMap<>(infoTchat);
       infoResend.put("msg",chatMessageParent.content);
       infoResend.put("is_read","1");
       infoResend.put("is_sent","2");
       infoResend.put("id_sender", SessionManager.getSession(activity).getString("id_user",null));

       HashMap<String,Object> parameters=getParametersMessage(chatMessageParent.content);
        final Router router=getRoute();
        ResponseRoute responseRoute=new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject jsonObject) {

                switch (jsonObject.optString("answer"))
                {
                    case "OK":
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String date=jsonObject.optString("date");

                                final String id=chatMessageParent.id;

                                db.deleteEntry(IDMESSAGE,id);
                                long insertDatabase=db.insertEntry(infoResend);

                                actionMessageIsSent(new AtomicInteger((int)insertDatabase),date);


                            }
                        });
                        break;
                    case "NO":
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchMessage();
                                ErrorHelper.classicError(activity);
                            }
                        });
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchMessage();
                            }
                        });
                        break;

                }


            }

        };
        messageExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    router.executeSameThread(activity,parameters,responseRoute);
                } catch (Exception e) {
                    ErrorHelper.logError("erreur chat",e.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!InternetHelper.isConnected(activity))
                            {
                                // When offline, the dialog is given a Callable that calls
                                // activity.recreateApp(); the reload and generic error follow in
                                // either case.
                                AlertDialogHelper.createAlertDialogNoInput(activity, new Callable() {
                                    @Override
                                    public Object call() throws Exception {
                                        activity.recreateApp();
                                        return null;
                                    }
                                }, activity.getString(R.string.connexionprobleme), activity.getString(R.string.ok), false, activity.getString(R.string.informations));
                            }
                            fetchMessage();
                            ErrorHelper.classicError(activity);
                        }
                    });
                    e.printStackTrace();

                }
            }
        });


    }


    /**
     * Public reload entry. It keeps the current page count and scrolls back to position 0.
     */
    public void update()
    {
       fetchMessage();
    }





}
