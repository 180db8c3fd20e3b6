/*
 * An immutable pair of title and url, as ConfigParser builds them from each "title|url" line.
 */
package com.valletro.android.model;

/**
 * A news link of the trading menu: a title and the page it opens.
 */
public class NewsLink {

    private final String title;
    private final String url;

    public NewsLink(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
