/*
 * Holds the values that place the CAS/VCM bubble popup. They are set once in the constructor and
 * read through getters. Nothing here computes a position, so callers combine the alignment,
 * heights and anchor location themselves.
 */
package com.valletro.android.model;

/**
 * Where the CAS/VCM bubble popup goes: the side it is aligned to, the height of the container
 * above its anchor, the anchor's height and the anchor's position in the window.
 */
public class BubblePopupData {

    private final boolean alignLeft;
    private final int containerHeight;
    /**
     * Both heights are in pixels and aren't checked, so zero or negative values pass through
     * unchanged.
     */
    private final int anchorHeight;
    private final int[] anchorLocation;

    /**
     * @param alignLeft true to align the popup to the left, false to the right
     * @param containerHeight the height of the container that holds the anchor, in pixels
     * @param anchorHeight the height of the anchor, in pixels
     * @param anchorLocation the anchor's x and y in the window, in pixels
     */
    public BubblePopupData(boolean alignLeft, int containerHeight, int anchorHeight, int[] anchorLocation) {
        this.alignLeft = alignLeft;
        this.containerHeight = containerHeight;
        this.anchorHeight = anchorHeight;
        // Stores the caller's array itself rather than a copy, so the caller, this holder and
        // every reader of getAnchorLocation share one array.
        this.anchorLocation = anchorLocation;
    }

    public boolean isAlignLeft() {
        return alignLeft;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    public int getAnchorHeight() {
        return anchorHeight;
    }

    /**
     * Returns the anchor's position in the window.
     *
     * @return x at index 0, y at index 1
     */
    public int[] getAnchorLocation() {
        return anchorLocation;
    }
}
