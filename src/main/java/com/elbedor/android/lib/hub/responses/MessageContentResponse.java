/*
 * Carries a message's content as parsed from a hub response. The title and text each come as
 * separate English and German fields, alongside a header image URL and a list of place stories.
 * The getters that take a language choose between the two copies, so callers do not have to
 * compare language codes themselves.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubPoiStory;

import java.util.ArrayList;
import java.util.Locale;

public class MessageContentResponse extends ElbedorHubResponse {
    @Expose
    private String messageTitle_en;
    @Expose
    private String messageTitle_de;
    @Expose
    private String text_en;
    @Expose
    private String text_de;
    @Expose
    private String headerImageUrl;
    @Expose
    private ArrayList<HubPoiStory> pois;

    public String getMessageTitle_en() {
        return messageTitle_en;
    }

    public void setMessageTitle_en(String messageTitle_en) {
        this.messageTitle_en = messageTitle_en;
    }

    public String getMessageTitle_de() {
        return messageTitle_de;
    }

    public void setMessageTitle_de(String messageTitle_de) {
        this.messageTitle_de = messageTitle_de;
    }

    public String getText_en() {
        return text_en;
    }

    public void setText_en(String text_en) {
        this.text_en = text_en;
    }

    public String getText_de() {
        return text_de;
    }

    public void setText_de(String text_de) {
        this.text_de = text_de;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    /**
     * Returns the German title only when messageLanguage matches Locale.GERMAN's code ignoring
     * case, so "de" and "DE" both give German. Any other value, such as "fr", falls back to
     * English. A null messageLanguage throws NullPointerException.
     */
    public String getMessagetitle(String messageLanguage) {
        return messageLanguage.equalsIgnoreCase(Locale.GERMAN.getLanguage()) ? getMessageTitle_de() : getMessageTitle_en();
    }

    /**
     * Applies the same language choice as getMessagetitle, but to the body text.
     */
    public String getText(String messageLanguage) {
        return messageLanguage.equalsIgnoreCase(Locale.GERMAN.getLanguage()) ? getText_de() : getText_en();
    }

    public ArrayList<HubPoiStory> getPois() {
        return pois;
    }

    public void setPois(ArrayList<HubPoiStory> pois) {
        this.pois = pois;
    }

    /**
     * Prints only the place list. Titles, texts and the image URL are left out.
     */
    @Override
    public String toString() {
        return "MessageContentResponse{" +
                "pois=" + pois +
                '}';
    }
}
