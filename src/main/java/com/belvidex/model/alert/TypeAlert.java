/*
 * Alert categories, each carrying a lowercase string returned by getType.
 */
package com.belvidex.model.alert;

public enum TypeAlert {

    MOTION("motion"),
    SOUND("sound"),
    FIRE("fire"),
    FLOOD("flood"),
    HUMAN("human"),
    ANIMALS("animals"),
    ENGINES("engines"),
    PHONE("phone"),
    CRYING("crying");

    String type;

    TypeAlert(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
