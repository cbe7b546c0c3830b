package com.belvidex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.controller.ParentFragment;
import com.belvidex.controller.TchatFragment;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.databases.DatabaseDeviceCams;
import com.belvidex.model.databases.DatabaseTimeTable;
import com.belvidex.model.databases.chat.DatabaseHelp;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.api.CandidateHelper;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

// quand on reçoit une notification FCM on a un broadcastreceiver qui nous
// dirige vers les bonnes fonctions
public class RegistrationBroadcastReceiver extends BroadcastReceiver
{

	// l'activity
	private MainActivity activity;

	// constructeur
	public RegistrationBroadcastReceiver(MainActivity activity)
	{
		// The handlers use this activity, not the context they are passed, for database access and
		// fragment checks.
		this.activity = activity;
	}

    // lorsqu'on reçoit un message FCM
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// on récupère les données du message
    	Bundle b = intent.getExtras();
    	// The FCM payload arrives as a string map under the "data" extra. If that extra is absent,
    	// hm is null and the switch below throws.
    	HashMap<String, String> hm = (HashMap<String, String>)b.get("data");
        // Only the extra keys are logged, never their values.
        for (String s : intent.getExtras().keySet()) {
            ErrorHelper.logError("clé", s);
        }
        // en fonction du type du message on s'occupe du message différemment
        switch(hm.get("type"))
        {
        	case "new-invitation":
        		dealWithNewInvitation(activity, hm);
        		break;
        	case "accepted-invitation":
        		dealWithInvitationAccepted(activity, hm);
        		break;
        	case "refuse-invitation":
        		dealWithRefuseInvitation(activity, hm);
        		break;
        	case "delete-relation":
        		dealWithRelationDelete(activity, hm);
        		break;
        	case "detect-change":
        		dealWithDetectChange(activity, hm);
        		break;
        	case "detect-something":
        		dealWithNewAlert(activity, hm);
        		break;
        	case "limit-videos":
        		dealWithLimitVideos(activity, hm);
        		break;
        	case "update-timetable":
        		dealWithUpdateTimeTable(activity, hm);
        		break;
        	case "web-rtc":
        		dealWithWebRTC(activity, hm);
        		break;
        	case "chat":
        		dealWithChatHelp(activity, hm);
        		break;
        	default:
        		break;
        }
    }

    // quand on a refusé notre invitation
	public void dealWithRefuseInvitation(Context context, HashMap<String, String> hm)
	{
		// on efface la DeviceCam correspondante
		String idUserCible = hm.get("id_user_cible");
        // The DeviceCam row is deleted at once. The dialog only informs, and its callback does
        // nothing.
        new DatabaseDeviceCams(activity).deleteEntry("id_user", idUserCible);
		AlertDialogHelper.createAlertDialogNoInputDrawable(context, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// rien à faire, on ferme juste le dialogue
				return null;
			}
		}, context.getString(R.string.refuse_invitation), context.getString(R.string.ok), false, context.getString(R.string.informations),
				SweetAlertDialog.ERROR_TYPE);
	}

    // lorsqu'on reçoit une nouvelle invitation
    public void dealWithNewInvitation(Context context, HashMap<String, String> hm)
    {

        // on récupère l'id_user
        final String idUserCible = hm.get("id_user_cible");
        // idRoom is both saved with the client and shown to the user in the prompt.
        final String idRoom = hm.get("id_room_cible");
        AlertDialogHelper.createAlertDialogNoInputWithCancelListener(context, new Callable<Object>() {

            // si l'utilisateur clique sur oui
            @Override
            public Object call() throws Exception {
                // on sauvegarde le Client s'il n'existe pas déjà
                if(new DatabaseClients(activity).numberOfRows("id_user", idUserCible) == 0) {
                    // on sauvegarde le client
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("id_room", idRoom);
                    values.put("id_user", idUserCible);
                    new DatabaseClients(activity).insertEntry(values);
                }
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("id_user_cible", idUserCible);
                Router.acceptInvitation.execute(context, params, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject json) {
                        // on met à jour l'affichage, sinon on redémarre l'application
                        switch(json.optString("answer"))
                        {
                            // Only an "OK" answer changes anything. A recording screen is
                            // refreshed in place, and any other screen gets a full app restart.
                            case "OK" :
                                if(activity.getCurrentFragment() instanceof WhileRecordingCameraFragment)
                                    ((WhileRecordingCameraFragment)activity.getCurrentFragment()).update();
                                else
                                    activity.recreateApp();
                                break;
                        }
                    }
                });
                return null;
            }
        }, new Callable<Object>() {
            // une fois c'est clické, on refuse l'invitation de relation
            @Override
            public Object call() throws Exception {
                // The cancel callback declines the invitation, and the server reply is ignored.
                HashMap<String, Object> params = new HashMap<>();
                params.put("id_user_cible", idUserCible);
                Router.refuseInvitation.execute(context, params, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject json) {
                        // ici, rien à faire
                    }
                });
                return null;
            }
        }, context.getString(R.string.newinvitationfrom) + " " + idRoom  + "?", context.getString(R.string.accept), true, context.getString(R.string.informations), SweetAlertDialog.SUCCESS_TYPE);

    }

    // lorsque notre invitation a été acceptée
	public void dealWithInvitationAccepted(Context context, HashMap<String, String> hm)
	{

		// on récupère le nom, prenom, id_room
		final String idRoom = hm.get("id_room_cible");
		final String nom = hm.get("nom_cible");
		final String prenom = hm.get("prenom_cible");
		final String idUserCible = hm.get("id_user_cible");
		// on crée un nouveau deviceCam car la camera a accepté notre 
		// invitation de relation
		AlertDialogHelper.createAlertDialogNoInputDrawable(context, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// The DeviceCam is stored only when the user confirms the dialog, and only if no
				// row for this user exists yet, so a repeated notification adds no second row.
				if(new DatabaseDeviceCams(activity).numberOfRows("id_user", idUserCible) == 0)
				{
					HashMap<String, String> values = new HashMap<String, String>();
					values.put("nom", nom);
					values.put("prenom", prenom);
					values.put("id_room", idRoom);
					values.put("id_user", idUserCible);
                    new DatabaseDeviceCams(activity).insertEntry(values);
				}
				// on reconstruit les connexions WebRTC
				activity.rebuildPeerConnection();
				activity.updateListCams();
				return null;
			}
		}, context.getString(R.string.accepted_invitation) + " " + idRoom  + "!", context.getString(R.string.ok), false, context.getString(R.string.informations),
				SweetAlertDialog.SUCCESS_TYPE);

	}
	// lorsqu'on reçoit une notification de delete relation (l'effacer de la base de données)
	public void dealWithRelationDelete(Context context, HashMap<String, String> hm)
	{
		// on récupère le id_user du device Cam
		String idUserCible = hm.get("id_user_cible");
		// on efface le Client ou le DeviceCam si existe
		if(DeviceCam.getDeviceCam(idUserCible, activity) != null)
			DeviceCam.getDeviceCam(idUserCible, activity).delete(activity);
		// This is checked separately from the DeviceCam above, so a user stored in both tables is
		// removed from both.
		if(Clients.getClient(idUserCible, activity) != null)
			Clients.getClient(idUserCible, activity).delete(activity);

		// si on est sur la page des relations, on l'update
		ParentFragment fragment = activity.getCurrentFragment();
		// Peer connections are rebuilt only when the relations list is showing.
		if(fragment instanceof ListDeviceCamFragment)
		{
			activity.rebuildPeerConnection();
			((ListDeviceCamFragment)fragment).update();
		}
		if(fragment instanceof WhileRecordingCameraFragment)
		// s'il n'y a plus de client, on redémarre l'application
		{
			((WhileRecordingCameraFragment)fragment).update();
			// The no-argument count covers all clients. The app restarts once the last one is
			// gone.
			if(new DatabaseClients(activity).numberOfRows() == 0)
				activity.recreateApp();
		}

	}
	// toutes les détections ont changé
	public void dealWithDetectChange(Context context, HashMap<String, String> hm)
	{
		// le client a changé ses détections, alertes...
		String idUserCible = hm.get("id_user_cible");
		String detectMotion = hm.get("detect_motion");
		String detectSound = hm.get("detect_sound");
		String detectFire = hm.get("detect_fire");
		String detectFlood = hm.get("detect_flood");
		String detectHuman = hm.get("detect_human");
		String detectCrying = hm.get("detect_crying");
		String detectPhone = hm.get("detect_phone");
		String detectAnimals = hm.get("detect_animals");
		String detectEngines = hm.get("detect_engines");
		// Missing detect_* keys go into the map as null values. The row to update is matched on
		// its id_user column.
		HashMap<String, String> map = new HashMap<>();
		map.put("id_user", idUserCible);
		map.put("detect_fire", detectFire);
		map.put("detect_motion", detectMotion);
		map.put("detect_sound", detectSound);
		map.put("detect_flood", detectFlood);
		map.put("detect_human", detectHuman);
		map.put("detect_crying", detectCrying);
		map.put("detect_phone", detectPhone);
		map.put("detect_animals", detectAnimals);
		map.put("detect_engines", detectEngines);
		// on met à jour les détections dans la base de données
		new DatabaseClients(activity).updateEntry("id_user", map);
		if(activity.getCurrentFragment() instanceof WhileRecordingCameraFragment)
		// nécessaire d'update
		{
			((WhileRecordingCameraFragment)activity.getCurrentFragment()).update();
		}
		
	}
	// lorsqu'un client a changé ses timetables
	public void dealWithUpdateTimeTable(Context context, HashMap<String, String> hm)
	{
		String idUserCible = hm.get("id_user_cible");
		// si on ne peut pas communiquer avec le client, on ne fait rien
		if(!new DatabaseClients(activity).canCommunicate(idUserCible))
			return;
		// le client a mis à jour son planning, les indices sont remplacés
		String lindicesNegatifs = hm.get("liste_indices_negatifs");
		// on découpe la chaine de caractères avec les , en un tableau de String
		String[] listeIndicesNegatifs = lindicesNegatifs.split(",");
		// si un élément est vide
		boolean isArrayEmpty = false;
		// split drops trailing empty strings but keeps inner ones, and turns "" into {""}. For
		// example, "3,5," yields {"3","5"}, while "3,,7" yields {"3","","7"}.
		for(String e : listeIndicesNegatifs)
			if(e.equals(""))
				// dans ce cas on met juste un tableau avec la chaine d'origine
				isArrayEmpty = true;
		// Any empty element makes the whole raw string the single index, so "3,,7" is stored as
		// {"3,,7"} and "" as {""}.
		if(isArrayEmpty)
		{
			// on réécrit dessus
			new DatabaseTimeTable(activity).updateIndices(idUserCible, new String[]{lindicesNegatifs});
		}
		else
			new DatabaseTimeTable(activity).updateIndices(idUserCible, listeIndicesNegatifs);
		// on update l'affichage si besoin
		if(activity.getCurrentFragment() instanceof WhileRecordingCameraFragment)
		// nécessaire d'update
		{
			((WhileRecordingCameraFragment)activity.getCurrentFragment()).update();
		}
		
	}
	// dealing with alerts (detection quelquechose)
	public void dealWithNewAlert(Context context, HashMap<String, String> hm)
	{
		// on récupère le id user
		String idUserCible = hm.get("id_user_cible");
		String identifiant = hm.get("identifiant");
		String title = hm.get("title");
		String dateExpiration = hm.get("date_expiration");
		String dateCreation = hm.get("date_creation");
		// Each flag is true only for the exact string "1". A missing is_* key throws
		// NullPointerException here, before the duplicate check.
		boolean isSound = hm.get("is_sound").equals("1");
		boolean isFire = hm.get("is_fire").equals("1");
		boolean isMotion = hm.get("is_motion").equals("1");
		boolean isFlood = hm.get("is_flood").equals("1");
		boolean isHuman = hm.get("is_human").equals("1");
		boolean isPhone = hm.get("is_phone").equals("1");
		boolean isAnimals = hm.get("is_animals").equals("1");
		boolean isEngines = hm.get("is_engines").equals("1");
		boolean isCrying = hm.get("is_crying").equals("1");

		// Alerts are deduplicated by identifiant, so a redelivered notification stores nothing
		// new.
		if(Alerts.getAlert(identifiant, activity) != null)
			// alerte déjà enregistrée
			return;

		// on crée l'alerte
		Alert alert = new Alert();
        // dateExpiration must parse as an int or NumberFormatException is thrown, while
        // dateCreation is kept as the raw string.
        alert.dateExpiration = Integer.parseInt(dateExpiration);
        alert.idUser = idUserCible;
        alert.identifiant = identifiant;
		alert.title = title;
		alert.isSound = isSound;
		alert.isFire = isFire;
		alert.isMotion = isMotion;
		alert.isPhone = isPhone;
        alert.isFlood = isFlood;
        alert.isHuman = isHuman;
        alert.isCrying = isCrying;
        alert.isAnimals = isAnimals;
        alert.isEngines = isEngines;
		alert.dateCreation = dateCreation;
		alert.registerAlertFromVisionneuse(context);
		activity.updateListCams();
		
	}
	
	// le nombre de vidéos dans le storage a changé
	public void dealWithLimitVideos(Context context, HashMap<String, String> hm)
	{
		// rien à faire ici
	}
	
	// si on reçoit un message chat (du tchat)
	public void dealWithChatHelp(Context context, HashMap<String, String> hm)
	{
		// This mutates the caller's map so the stored message starts as unread.
		hm.put("is_read", "0");
		// on sauvegarde dans la base de données
		DatabaseHelp db = new DatabaseHelp(context, null);
		// The message is saved before any UI work, so it is kept whether or not the chat screen is
		// showing.
		db.insertFCMMessage(hm);
		// on doit actualiser l'affichage si on est dans le tchat!!
		if(activity.getCurrentFragment() instanceof TchatFragment)
			((TchatFragment)activity.getCurrentFragment()).update();
		else
		{
			// demander si on veut y aller maintenant
			AlertDialogHelper.createAlertDialogNoInputDrawable(context, new Callable<Object>() {
				// Tapping the button opens the chat. Dismissing leaves the message stored and
				// unread.
				@Override
				public Object call() throws Exception {
					// on ouvre le tchat
					activity.envoiChatHelp();

					return null;

				}
			}, context.getString(R.string.newmessage) + " ! ", context.getString(R.string.voir), false, context.getString(R.string.informations), SweetAlertDialog.SUCCESS_TYPE);
		}
	}
	
	/************************ DANS CETTE FONCTION ON GERE LES MESSAGES WEBRTC QUI ARRIVENT DU SERVEUR *********************************/
    // quand on reçoit un message de type web-rtc
    public void dealWithWebRTC(Context context, HashMap<String, String> hm)
    {
        // on doit s'occuper de son type pour savoir ce qu'on doit en faire
        switch(hm.get("web-rtc"))
        {
            // The "web-rtc" key carries the subtype. "leave" and unknown subtypes are ignored, and
            // a missing key throws.
            case "candidate":
                dealWithCandidate(context , hm);
                break;
            case "remove-candidate":
                dealWithRemoveCandidate(context , hm);
                break;
            case "answer":
                dealWithAnswer(context, hm);
                break;
            case "offer":
                dealWithOffer(context, hm);
                break;
            case "leave":
                break;
        }
    }

    // on s'occupe d'un candidate
    public void dealWithCandidate(Context context, HashMap<String, String> hm)
    {
        // identifiant tags a connection session. A non-numeric value throws NumberFormatException
        // before the session check.
        long identifiant = Long.parseLong(hm.get("identifiant"));
        PeerConnectionDataChannel peerConnectionDataChannel = activity.getPeerConnectionDataChannel(hm.get("id_user_cible"));
        // The candidate is dropped if no connection exists for this user or the connection belongs
        // to another session.
        if(peerConnectionDataChannel == null || peerConnectionDataChannel.identifiant != identifiant)
        {
            return;
        }
        // on crée l'objet Candidate
        IceCandidate candidate = CandidateHelper.toJavaCandidate(hm);
        // on doit l'ajouter à la liste des candidate
        peerConnectionDataChannel.addRemoteIceCandidate(candidate);
    }

    // Remove a candidate
    public void dealWithRemoveCandidate(Context context, HashMap<String, String> hm)
    {
        // on crée l'objet Candidate
        long identifiant = Long.parseLong(hm.get("identifiant"));
        PeerConnectionDataChannel peerConnectionDataChannel = activity.getPeerConnectionDataChannel(hm.get("id_user_cible"));
        IceCandidate candidate = CandidateHelper.toJavaCandidate(hm);
        // This is the same session filter as for added candidates, so removals for an older
        // session are ignored.
        if(peerConnectionDataChannel == null || peerConnectionDataChannel.identifiant != identifiant)
        {
            return;
        }
        // on doit le retirer de la liste des candidate
        peerConnectionDataChannel.removeRemoteIceCandidates(new IceCandidate[]{candidate});
    }

    // quand on reçoit une answer
    public void dealWithAnswer(Context context, HashMap<String, String> hm)
    {
        // on l'ajoute dans la description distante
        long identifiant = Long.parseLong(hm.get("identifiant"));
        PeerConnectionDataChannel peerConnectionDataChannel = activity.getPeerConnectionDataChannel(hm.get("id_user_cible"));

        // on crée l'answer
        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"),
                hm.get("sdp"));
        // The answer is applied only to the connection whose identifiant matches, so replies to an
        // older offer are discarded.
        if(peerConnectionDataChannel == null || peerConnectionDataChannel.identifiant != identifiant)
        {
            return;
        }
        peerConnectionDataChannel.setRemoteDescription(sdp);
    }

    // quand on reçoit une offer (lorsqu'on est le client, on doit accepter une conversation)
    public void dealWithOffer(Context context, HashMap<String, String> hm)
    {
        // on récupère le Client
        String idUserCible = hm.get("id_user_cible");
        long identifiant = Long.parseLong(hm.get("identifiant"));
        ErrorHelper.logError("received new offer", idUserCible + "-" + identifiant);
        // Offers are not matched against an existing connection here. The identifiant is passed on
        // with the offer, and users we cannot communicate with are ignored.
        if(new DatabaseClients(activity).canCommunicate(idUserCible)) // on doit pouvoir communiquer, sinon on discard complètement le message
        {
            // on crée l'offer
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"),
                    hm.get("sdp"));

            // on transmet l'offer au gestionnaire des connexions
            activity.pCDeviceManager.onNewOffer(sdp, hm.get("id_user_cible"), identifiant);

        }
    }
}
