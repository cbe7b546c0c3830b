/*
 * Single chat kind, help; rooms of type "help" become ChatRoomHelp.
 */
package com.belvidex.model.chat.chatmessage;

public enum TypeChat {
    help,

}
