/*
 * Shows a subscription dialog with month, three-month and year options, each button subscribing
 * through PayManager for its own period. Three SubscriptionLoader fields fetch the period prices.
 * The three-month and year loads start only inside the month callback, because their saving texts
 * are computed from the month price. A descriptive web text loads behind a progress container that
 * contentListener removes when the load finishes or fails, and onDestroyView cancels all three
 * loaders.
 */
package ru.calrerel.library.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.billing.PayManager.SubscriptionPeriod;
import ru.calrerel.library.billing.SubscriptionLoader;
import ru.calrerel.library.widgets.ThinButton;
import ru.calrerel.library.wrappers.PrayerWebLoader;

public class SubscribeDialog extends DialogFragment {

    private RelativeLayout progressContainer;
    private WebView contentDescription;
    private LinearLayout errorContainer;
    private ScrollView contentScroll;
    private RelativeLayout writeSupportButton;
    private RelativeLayout restorePurchaseButton;

    /**
     * One loader per period, kept in fields so onDestroyView can cancel each of them.
     */
    private SubscriptionLoader monthPriceLoader;
    private SubscriptionLoader threeMonthPriceLoader;
    private SubscriptionLoader yearPriceLoader;

    /**
     * Failure and success both hide the progress container and show the scroll content, so the
     * buttons remain reachable. Only success shows the description.
     */
    private PrayerWebLoader.PrayerWebListener contentListener = new PrayerWebLoader.PrayerWebListener() {
        @Override
        public void onLoadStarted(View v) {
            contentDescription.setVisibility(View.GONE);
        }

        @Override
        public void onLoadFailed(View v) {
            contentDescription.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadFinished(View v) {
            contentDescription.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the window exists. Width is 90% of the screen, e.g. 1080 px
        // gives 972. Height wraps content unless isUnlocked is false for a null Library; then it
        // is 90% of screen height, e.g. 2000 px gives 1800.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!PayManager.getInstance().isUnlocked((Library) null)) {
            height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
        }
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is set, which happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.activity_subscribe, null);
        LinearLayout itemsContainer = view.findViewById(R.id.subscribe_items_content);
        progressContainer = view.findViewById(R.id.progress_loader_container);
        progressContainer.setVisibility(View.VISIBLE);
        contentDescription = view.findViewById(R.id.content_description);
        // post defers the loader setup until after onCreateView has returned the view. The
        // description id comes from an integer resource and is widened to long.
        contentDescription.post(() -> {
            Context context = contentDescription.getContext();
            PrayerWebLoader webLoader = PrayerWebLoader.create(contentDescription);
            webLoader.setListener(contentListener);
            Prayer prayer = new Prayer((long) context.getResources().getInteger(R.integer.DYNAMIC_CONTENT_SUBSCRIPTION_TEXT_ID));
            webLoader.loadPrayer(prayer);
        });
        errorContainer = view.findViewById(R.id.error_message_container);
        errorContainer.setVisibility(View.GONE);
        contentScroll = view.findViewById(R.id.content);
        // Hidden until contentListener reports the end of the description load.
        contentScroll.setVisibility(View.GONE);
        writeSupportButton = view.findViewById(R.id.write_to_support_btn);
        writeSupportButton.setOnClickListener(v -> {
            MessageEvent event = new MessageEvent(41, null);
            EventBus.getDefault().post(event);
        });
        restorePurchaseButton = view.findViewById(R.id.restore_purchase_btn);
        restorePurchaseButton.setOnClickListener(v -> PayManager.getInstance().restorePurchases());
        TextView monthPriceTv = view.findViewById(R.id.price_next_time);
        monthPriceLoader = new SubscriptionLoader(SubscriptionPeriod.stMonth);
        threeMonthPriceLoader = new SubscriptionLoader(SubscriptionPeriod.stThreeMonth);
        yearPriceLoader = new SubscriptionLoader(SubscriptionPeriod.stYear);
        ThinButton monthBtn = view.findViewById(R.id.subscribe_month_btn);
        monthBtn.setOnClickListener(v -> PayManager.getInstance().subscribe(SubscriptionPeriod.stMonth));
        ThinButton threeBtn = view.findViewById(R.id.subscribe_3_month_btn);
        threeBtn.setOnClickListener(v -> PayManager.getInstance().subscribe(SubscriptionPeriod.stThreeMonth));
        TextView threeSavingText = view.findViewById(R.id.subscribe_3_month_saving_money_text);
        ThinButton yearBtn = view.findViewById(R.id.subscribe_year_btn);
        yearBtn.setOnClickListener(v -> PayManager.getInstance().subscribe(SubscriptionPeriod.stYear));
        TextView yearSavingText = view.findViewById(R.id.subscribe_year_saving_money_text);
        // Nesting keeps monthPrice in scope for both saving texts. If the month price never
        // arrives, the three-month and year buttons are never updated here.
        monthPriceLoader.loadSubscription(monthPrice -> {
            monthPriceTv.setText(String.format(Formatters.getRussianLocale(), getString(R.string.pay_or_subscribe_dialog_price_next_time), Formatters.formatPrice(monthPrice)));
            threeMonthPriceLoader.loadSubscription(threePrice -> {
                threeBtn.setText(String.format(Formatters.getRussianLocale(), getString(R.string.subscribe_dialog_three_month), Formatters.formatPrice(threePrice)));
                // formatPriceDifference receives the month price, the number of months the period
                // covers (3 here) and the three-month price.
                threeSavingText.setText(String.format(Formatters.getRussianLocale(), getString(R.string.subscribe_dialog_safe_money), Formatters.formatPriceDifference(monthPrice, 3, threePrice)));
            });
            yearPriceLoader.loadSubscription(yearPrice -> {
                yearBtn.setText(String.format(Formatters.getRussianLocale(), getString(R.string.subscribe_dialog_year), Formatters.formatPrice(yearPrice)));
                // The same calculation for the year, with 12 months.
                yearSavingText.setText(String.format(Formatters.getRussianLocale(), getString(R.string.subscribe_dialog_safe_money), Formatters.formatPriceDifference(monthPrice, 12, yearPrice)));
            });
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The helper skips any loader that was never created.
        cancelPriceSubscription(yearPriceLoader);
        cancelPriceSubscription(threeMonthPriceLoader);
        cancelPriceSubscription(monthPriceLoader);
        super.onDestroyView();
    }

    private void cancelPriceSubscription(SubscriptionLoader priceLoader) {
        if (null != priceLoader) {
            priceLoader.cancelLoading();
        }
    }
}
