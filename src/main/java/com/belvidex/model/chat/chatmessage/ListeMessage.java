/*
 * Holds a conversation's ordered messages. Per run of consecutive messages from one sender, it
 * marks which message shows a date and which carries the sender flag. moulinette applies both
 * passes.
 */
package com.belvidex.model.chat.chatmessage;

import java.util.ArrayList;

public class ListeMessage {

    public ArrayList<ChatMessageParent> listeMessage;

    public ListeMessage(){


        listeMessage = new ArrayList<>();
    }

    public void addMessage(ChatMessageParent message) {
        listeMessage.add(message);
    }

    public void reinitialiser(){
        listeMessage = new ArrayList<>();
    }
    /*
    pour ne pas afficher les dates en doublon
     */
    public void isLastMessageFromSender() {
        //on parcourt l'ensemble des messages
        if(listeMessage.size() == 0) {
            return;
        }
        String idSender = listeMessage.get(listeMessage.size()-1).idSender;
        // Walks forward over same-sender runs. The first message of each run gets
        // shouldDisplayDate true and the rest false, so senders A, A, B give true, false, true.
        int i = 0;
        while(i < listeMessage.size()) {
            listeMessage.get(i).shouldDisplayDate = true;
            String sender = listeMessage.get(i).idSender;
            i = i+1;
            while(i < listeMessage.size() && listeMessage.get(i).idSender.equals(sender)) {
                listeMessage.get(i).shouldDisplayDate = false;
                i = i+1;
            }
        }
    }

    /*
    on met quelques choses sur sa précédent qui stipule qu'il diffère de l'auteur du message qui le suit
     */
    public void isFirstMessageFromSender() {
        if(listeMessage.size() == 0){
            return;
        }
        // Walks backward, so the last message of each same-sender run gets
        // isFirstMessageFromSender true and earlier ones false. Senders A, A, B give false, true,
        // true.
        int i = listeMessage.size() - 1;
        while(i >= 0) {
            listeMessage.get(i).isFirstMessageFromSender = true;
            String idSender = listeMessage.get(i).idSender;
            i = i-1;
            while(i >= 0 && listeMessage.get(i).idSender.equals(idSender)) {
                listeMessage.get(i).isFirstMessageFromSender = false;
                i = i-1;
            }

        }
    }

    /**
     * Flags are only set by these passes, so this must run again after messages are added or the
     * list is reset.
     */
    public void moulinette() {
        isFirstMessageFromSender();
        isLastMessageFromSender();
    }

}
