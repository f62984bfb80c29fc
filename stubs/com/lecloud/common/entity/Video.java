/*
 * Stand-in for the player SDK's video address entity, which can't be had: read by Gson from
 * play_url.
 */
package com.lecloud.common.entity;

public class Video {

    private String main_url;

    private String definition;

    public String getMain_url() {
        return main_url;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
