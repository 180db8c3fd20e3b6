/*
 * Static lookup tables of language codes, colours and arrows, indexed by the user's settings. The
 * colour tables take the theme first (0 light, 1 dark) and, for up and down, the colour mode
 * second (0 green up, 1 red up); the arrow tables take the colour mode only. The UP and DOWN
 * tables mirror each other, so in either mode a rise and a drop never share a colour. Example:
 * dark theme with red up gives UP_COLORS[1][1], the dark red, and DOWN_COLORS[1][1], the dark
 * green, with arrows UP_ARROWS[1] and DOWN_ARROWS[1]. An index outside these ranges throws
 * ArrayIndexOutOfBoundsException.
 */
package com.valletro.android;

import com.valletro.taishing.R;

/**
 * Fixed tables of the app.
 */
public final class Constants {

    /** The language codes, by the settings' language index: English, simplified and traditional Chinese. */
    public static final String[] LANGUAGE_CODES = {"en", "sc", "tc"};

    private Constants() {
    }

    /** The chart's background colour, by theme (0 light, 1 dark). */
    public static final int[] CHART_BG_COLORS = {R.color.theme_light_chart_bg_color, R.color.theme_dark_chart_bg_color};

    /** The colour of plain text, by theme. */
    public static final int[] TEXT_COLORS = {R.color.theme_light_text_color, R.color.theme_dark_text_color};

    /** The colour of an unchanged price, by theme. */
    public static final int[] UNCHANGED_COLORS = {R.color.theme_light_unchanged_color, R.color.theme_dark_unchanged_color};

    /** The colour of a rise, by theme and colour mode (0 green means up, 1 red means up). */
    public static final int[][] UP_COLORS = {
            {R.color.theme_light_green_color, R.color.theme_light_red_color},
            {R.color.theme_dark_green_color, R.color.theme_dark_red_color}};

    /** The colour of a drop, by theme and colour mode. */
    public static final int[][] DOWN_COLORS = {
            {R.color.theme_light_red_color, R.color.theme_light_green_color},
            {R.color.theme_dark_red_color, R.color.theme_dark_green_color}};

    /** The arrow of a rise, by colour mode. */
    public static final int[] UP_ARROWS = {R.drawable.price_arrow_up_green, R.drawable.price_arrow_up_red};

    /** The arrow of a drop, by colour mode. */
    public static final int[] DOWN_ARROWS = {R.drawable.price_arrow_down_red, R.drawable.price_arrow_down_green};

    /**
     * The titles of the teletext demo pages, by page: the tabs that the demo users see only as a
     * sample (bid/ask, dual quote, broker queue, brokers).
     */
    public static final int[] DEMO_PAGE_TITLE_IDS = {R.string.page_title_teletext_bid_ask,
            R.string.page_title_teletext_dual_quote, R.string.page_title_teletext_teletext,
            R.string.page_title_teletext_brokers};
}
