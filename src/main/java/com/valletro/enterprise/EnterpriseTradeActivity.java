/*
 * Shows the trading menu: three fixed entries for trading, order status and portfolio, followed by
 * one entry for each news link the application holds. A click opens the chosen entry's target
 * activity. Without a session id the app is restarted instead. For a news entry, the click maps
 * the list position back to its news link and passes the link's title and URL in the bundle.
 */
package com.valletro.enterprise;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valletro.android.ActivityTargets;
import com.valletro.android.Util;
import com.valletro.android.adapter.MenuAdapter;
import com.valletro.android.model.MenuEntry;
import com.valletro.android.model.NewsLink;
import com.valletro.dzh.BaseActivity;
import com.valletro.dzh.MWinner;
import com.valletro.taishing.R;

import java.util.List;
import java.util.Vector;

public class EnterpriseTradeActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {

    private List<MenuEntry> menuItems;
    private MenuAdapter menuAdapter;

    private ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( ((MWinner) getApplication()).getSessionId() == null ) {
            Util.restartApplication(this,101,false);
        } else {
            setContentView(R.layout.enterprise_trade);

            super.initMenuBar();
            super.setTitle(R.string.main_menu_trading);

            // The adapter must exist before the list is bound to it below.
            loadMenu();

            menuList = (ListView) findViewById(R.id.list_view_home_menu);
            menuList.setAdapter( menuAdapter );
            menuList.setOnItemClickListener( this );
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




    private void loadMenu() {
        menuItems = new Vector<MenuEntry>();
        menuItems.add( new MenuEntry(R.string.home_menu_enterprise_trading,
                R.drawable.ic_trade, false, ActivityTargets.ENTERPRISE_TRADING) );
        menuItems.add( new MenuEntry(R.string.home_menu_enterprise_order_status,
                R.drawable.ic_order_status, false, ActivityTargets.ENTERPRISE_ORDER_STATUS) );
        menuItems.add( new MenuEntry(R.string.home_menu_enterprise_portfolio,
                R.drawable.ic_portfolio, false, ActivityTargets.ENTERPRISE_PORTFOLIO) );

        // A null news list adds nothing. Otherwise the news entries keep the application's order,
        // which onItemClick relies on when mapping positions.
        List<NewsLink> newsItems = ((MWinner) getApplication()).getNewsLinks();
        if (newsItems != null) {
            for (NewsLink item : newsItems) {
                menuItems.add(new MenuEntry( item.getTitle(),
                        R.drawable.ic_information, false, ActivityTargets.NEWS_PAGE) );
            }
        }
        menuAdapter = new MenuAdapter(this, menuItems,R.layout.list_item_news_menu);
    }


    @Override
    public void onDataReceived(String type, List<?> list) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MenuEntry item;
        // A position outside the menu list is ignored.
        try {
            item = menuItems.get(position);
        } catch (Exception e) {
            return;
        }

        // Entries without a target do nothing.
        if(item.getTarget() != null) {
            MWinner app = (MWinner) getApplication();

            Bundle bundle = new Bundle();

            if(item.getTarget() == ActivityTargets.NEWS_PAGE){
                List<NewsLink> newsItems = app.getNewsLinks();
                // news entries follow the three fixed menu entries
                NewsLink newsItem = newsItems.get(position-3);
                bundle.putString("title", newsItem.getTitle());
                bundle.putString("message", newsItem.getUrl());
            }

            // The bundle stays empty for the three fixed entries.
            Util.openActivity(this, item.getTarget(),true, bundle);
        }
    }
}
