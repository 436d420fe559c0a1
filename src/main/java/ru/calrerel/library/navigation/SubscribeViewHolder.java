/*
 * Builds the purchase or subscription row, with two modes chosen by AppConfig.isSubscribeBuild. In
 * subscribe builds it shows the subscription title and monthly price, and a tap posts a
 * MessageEvent on the default EventBus. In other builds it shows a buy-all-books title carrying
 * the price, and a tap starts the purchase through PayManager. The constructor registers the
 * holder on the default EventBus, sets visibility and the descriptive text, then calls
 * updatePrices; onMessageEvent calls updatePrices again when a type-12 event arrives on the main
 * thread.
 */
package ru.calrerel.library.navigation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.billing.ProductDetailsLoader;
import ru.calrerel.library.billing.SubscriptionLoader;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.widgets.SubscribeClickableLayout;
import ru.calrerel.library.wrappers.PrayerHtmlWrapper;

public class SubscribeViewHolder extends FlexibleViewHolder {
    private SubscribeClickableLayout subscribeButton;

    private TextView pricesText, purchaseTitle, subscribeTitle;

    /**
     * Held weakly so the holder does not keep the context alive; updatePrices reads it back and
     * stops if it has been collected.
     */
    private WeakReference<Context> contextRef;

    public SubscribeViewHolder(Context context, View view, FlexibleAdapter adapter) {
        super(view, adapter);
        // Registering here lets onMessageEvent receive events from the moment the holder exists.
        EventBus.getDefault().register(this);
        this.contextRef = new WeakReference<>(context);
        this.subscribeButton = view.findViewById(R.id.subscribe_btn);
        // The build type is checked at tap time to pick between posting the event and starting the
        // purchase.
        this.subscribeButton.setOnClickListener(v -> {
            if (AppConfig.isSubscribeBuild()) {
                EventBus.getDefault().post(new MessageEvent(20, null));
            } else {
                PayManager.getInstance().purchaseAllBooks();
            }
        });

        purchaseTitle = view.findViewById(R.id.purchase_title_text);
        subscribeTitle = view.findViewById(R.id.subscribe_title_text);
        pricesText = view.findViewById(R.id.subscribe_prices_text);

        // Only one title stays visible. Buy builds hide the subscribe title and price line and put
        // the price into purchaseTitle instead; subscribe builds hide purchaseTitle.
        if (!AppConfig.isSubscribeBuild()) {
            subscribeTitle.setVisibility(View.GONE);
            pricesText.setVisibility(View.GONE);
        } else {
            purchaseTitle.setVisibility(View.GONE);
        }

        HtmlTextView htmlTextView = view.findViewById(R.id.subscribe_sub_text);
        // The sub-text is shown only in the all-in-one app, but it is still loaded below in every
        // build.
        if (!AppConfig.isAllInOneApp()) {
            htmlTextView.setVisibility(View.GONE);
        }

        if (contextRef.get() == null) {
            return;
        }

        // The context must be an Activity for this cast to succeed.
        PrayerHtmlWrapper htmlWrapper = PrayerHtmlWrapper.create((Activity) context, htmlTextView);
        htmlWrapper.setTextColor(context.getResources().getColor(R.color.dark_grey));
        htmlWrapper.setCentered(true);
        htmlWrapper.loadPrayer(new Prayer(1816L));

        // Price loading starts only after the descriptive text has been set up.
        updatePrices();
    }

    /**
     * Puts the placeholder "..." in the price line, then starts the loader that matches the build
     * type; the loader's callback writes the final text whenever it runs.
     */
    private void updatePrices() {

        Context context = contextRef.get();

        if (context == null) {
            return;
        }

        if (subscribeButton != null && pricesText != null) {
            pricesText.setText("...");

            if (AppConfig.isSubscribeBuild()) {
                loadSubscribePrice(context);

            } else {
                loadBuyAllPrice(context);
            }
        }
    }

    /**
     * Loads details for the product id "all_books" and puts its formatted price into the purchase
     * title as the argument of the navigation_buy_all string.
     */
    private void loadBuyAllPrice(Context context) {
        ProductDetailsLoader productLoader = new ProductDetailsLoader("all_books");
        productLoader.loadProduct(productDetails ->
                purchaseTitle.setText(context.getString(R.string.navigation_buy_all,
                        Formatters.formatPrice(productDetails))));
    }

    /**
     * Requests the monthly subscription and writes its formatted price into pricesText through the
     * navigation_subscribe_price string.
     */
    private void loadSubscribePrice(Context context) {
        new SubscriptionLoader(PayManager.SubscriptionPeriod.stMonth)
                .loadSubscription(skuDetails -> {
                    if (pricesText == null) {
                        return;
                    }

                    pricesText.setText(context.getString(R.string.navigation_subscribe_price,
                            Formatters.formatPrice(skuDetails)));
                });
    }

    /**
     * Runs on the main thread because it updates views; events of any type other than 12 are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.type == 12) {
            updatePrices();
        }
    }
}
