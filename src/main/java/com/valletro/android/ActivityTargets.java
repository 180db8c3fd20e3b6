/*
 * Gives the activity classes that menus and buttons start, keyed by role, so a caller opens a
 * screen through these constants instead of naming the class. Changing a constant redirects every
 * caller, and the private constructor keeps the class from being instantiated.
 */
package com.valletro.android;

import com.valletro.dzh.LandingActivity;
import com.valletro.enterprise.EnterpriseOrderStatusActivity;
import com.valletro.enterprise.EnterprisePortfolioActivity;
import com.valletro.enterprise.EnterpriseTradingActivity;

/**
 * The screens that menus and buttons open by role.
 */
public final class ActivityTargets {

    /** The order form. */
    public static final Class<?> ENTERPRISE_TRADING = EnterpriseTradingActivity.class;

    public static final Class<?> ENTERPRISE_ORDER_STATUS = EnterpriseOrderStatusActivity.class;

    public static final Class<?> ENTERPRISE_PORTFOLIO = EnterprisePortfolioActivity.class;

    /** The page of a news link: it shows the link's address, given as "message". */
    public static final Class<?> NEWS_PAGE = LandingActivity.class;

    private ActivityTargets() {
    }
}
