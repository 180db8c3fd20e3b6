/*
 * Returns a single text value from row 0, column 1; column 0 is not read.
 */
package com.valletro.trade.response;

import com.valletro.trade.TextValue;

/**
 * The {@code TextResponse} holds value of the text only response.
 *
*/
public class TextResponse extends ResponseBase implements TextValue {

    /* (non-Javadoc)
     * @see com.valletro.trade.TextValue#getText()
     */
    @Override
    public String getText() {
        return (String) super.getValue(0, 1);
    }

    /**
     * Instantiates a new text response.
     */
    public TextResponse() {
        // 2 covers columns 0 and 1, the highest index read being 1.
        super(2);
    }
}
