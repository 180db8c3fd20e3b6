/*
 * Represents orders, one per row, with getters that read the currently selected row. Most fields
 * are plain casts or numeric conversions. Three getters add a rule: the reject reason maps "-1" to
 * "", the executed price falls back to 0.0f on error, and the trade type is trimmed. getTrades
 * turns the nested rows in column 16 into an OrderExecutionResponse. It caches that object with
 * the row it came from, and rebuilds it only when the selection moves.
 */
package com.valletro.trade.response;

import com.valletro.trade.Order;
import com.valletro.trade.TradeExecutions;

import java.io.PrintStream;
import java.util.Calendar;

/**
 * The {@code OrderResponse} class represents a value object with
 * information of the specific order.
 *
 */
final class OrderResponse extends ResponseBase implements Order {

    /**
     * The trades of the row {@link #tradesRow}, loaded on first access.
     */
    private TradeExecutions trades;

    /**
     * Starts at -1 so the first getTrades call loads; afterwards it holds the row whose executions
     * are cached in trades.
     */
    private int tradesRow = -1;

    /**
     * Instantiates a new order response.
     */
    public OrderResponse() {
        super(18);
    }

    /**
     * Returns the trade type raw.
     *
     * @return the trade type raw
     */
    private String getTradeTypeRaw() {
        // Private; getTradeType trims what this returns.
        return (String) super.getValue(currentRow(), 10);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getCreatedTime()
     */
    @Override
    public Calendar getCreatedTime() {
        return (Calendar) super.getObject(super.currentRow(), 11, Calendar.class, "yyyy-MM-dd HH:mm:ss");
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getStatus()
     */
    @Override
    public String getStatus() {
        return (String) super.getValue(super.currentRow(), 7);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getBuySellIndicator()
     */
    @Override
    public char getBuySellIndicator() {
        // getObject converts column 1 to a Character; when it returns null the method returns '0'.
        Character c = (Character) super.getObject(super.currentRow(), 1, Character.class, 0);
        return null != c ? c.charValue() : '0';
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getExecutedQty()
     */
    @Override
    public long getExecutedQty() {
        return super.getLong(currentRow(), 5);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getOrderId()
     */
    @Override
    public String getOrderId() {
        return (String) super.getValue(currentRow(), 9);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getPrice()
     */
    @Override
    public float getPrice() {
        return super.getFloat(currentRow(), 2);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getProductCode()
     */
    @Override
    public String getProductCode() {
        return (String) super.getValue(currentRow(), 0);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getProductName()
     */
    @Override
    public String getProductName() {
        return (String) super.getValue(currentRow(), 13);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getQuantity()
     */
    @Override
    public long getQuantity() {
        return super.getLong(currentRow(), 3);
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.Order#getExecutedPrice()
     */
    @Override
    public float getExecutedPrice() {
        // Any exception while reading column 6 yields 0.0f, whereas getPrice lets exceptions reach
        // the caller.
        try {
            return super.getFloat(currentRow(), 6);
        }
        catch (Exception e) {
            return 0.0f;
        }
    }

    /* (non-Javadoc)
     * @see com.valletro.trade.Order#getRejectReason()
     */
    @Override
    public String getRejectReason() {
        // The value "-1" becomes ""; any other value, null included, is returned as is, so "abc"
        // stays "abc".
        String s = (String) super.getValue(super.currentRow(), 12);
        return "-1".equals(s) ? "" : s;
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getLotSize()
     */
    @Override
    public int getLotSize() {
        return super.getInt(currentRow(), 14);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getTradeType()
     */
    @Override
    public String getTradeType() {
        // trim removes surrounding whitespace, so "abc  " is returned as "abc".
        return getTradeTypeRaw().trim();
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#getTrades()
     */
    @Override
    public TradeExecutions getTrades() {
        // Reloads when nothing is cached or the selection has moved; for example, after
        // selectRow(2) with tradesRow 0, the executions of row 2 are loaded.
        if (null == trades || tradesRow != currentRow()) {
            try {
                // Column 16 holds a nested table of execution rows, which becomes the data of a
                // fresh OrderExecutionResponse.
                Object[][] tradeRows = (Object[][]) super.getObject(currentRow(), 16, Object[][].class, null);
                TradeExecutions executions = new OrderExecutionResponse();
                executions.load(tradeRows);
                // trades and tradesRow are assigned only after load returns, so a failure leaves
                // the previous cache and its row unchanged.
                trades = executions;
                tradesRow = currentRow();
            }
            catch (Exception e) {
                // On failure the stack trace is printed and the method returns whatever was cached
                // before, which is null if nothing was ever loaded.
                e.printStackTrace();
            }
        }
        return trades;
    }

    /**
     * Returns the outstanding quantity.
     *
     * @return the outstanding quantity
     */
    public long getOutstandingQty() {
        return super.getLong(currentRow(), 4);
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.Order#print(java.io.PrintStream)
     */
    @Override
    public void print(PrintStream out) {
        if (null == out) {
            return;
        }
        // rowCount is read once; selectRow(i) makes every getter below read order i.
        int size = rowCount();
        for (int i = 0; i < size; i++) {
            selectRow(i);

            out.println("OrderID      : " + getOrderId());
            out.println("Product Code : " + getProductCode());
            out.println("Product Name : " + getProductName());
            out.println("Buy/Sell Ind : " + getBuySellIndicator());
            out.println("Qty          : " + getQuantity());
            out.println("Exec.Qty     : " + getExecutedQty());
            out.println("Out.Qty      : " + getOutstandingQty());
            out.println("Price        : " + getPrice());
            out.println("Status       : " + getStatus());
            out.println("C.Timestamp  : " + (getCreatedTime() != null ? getCreatedTime().getTime() : ""));
            out.println("Lot Size     : " + getLotSize());
            out.println("Trade Type   : " + getTradeType());
            out.println("Trade detail --");
        }
    }

}
