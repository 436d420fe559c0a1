/*
 * Shows a dialog for buying one library item or taking a monthly subscription, for the library id
 * passed through newInstance. onCreateView loads the Library record, fills the price texts and
 * buttons, and starts two asynchronous loads: the month subscription price and a descriptive web
 * text. A progress container covers the content until the web listener reports that the text
 * finished or failed. Button clicks go to the PayManager singleton or, for support, to an EventBus
 * event, and onDestroyView cancels the pending price load.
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
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.billing.PayManager.SubscriptionPeriod;
import ru.calrerel.library.billing.SubscriptionLoader;
import ru.calrerel.library.widgets.ThinButton;
import ru.calrerel.library.wrappers.PrayerWebLoader;

public class BookPurchaseDialog extends DialogFragment {

    private WebView contentDescription;
    /**
     * Id of the Library row shown; read in onCreateView from the arguments, or from the saved
     * state after recreation.
     */
    private Long libraryId;
    private RelativeLayout progressContainer;
    private ScrollView contentScroll;
    private ThinButton payButton;
    private RelativeLayout writeSupportButton;
    private RelativeLayout restorePurchaseButton;

    private SubscriptionLoader monthPriceLoader;

    /**
     * While loading, the description stays hidden. A failure or a finish both replace the progress
     * container with the scroll content, so the buttons appear either way, but only a finished
     * load shows the description.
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
        // Runs after onCreateView, so the dialog window exists. Width is 90% of the screen, e.g.
        // 1080 px gives 972. Height wraps content unless isUnlocked is false for a null Library;
        // then it is 90% of screen height, e.g. 2000 px gives 1800. The cast picks the Library
        // overload.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!PayManager.getInstance().isUnlocked((Library) null)) {
            height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
        }
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content view is set, which a DialogFragment does after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Both branches use the same key that newInstance writes.
        if (null == savedInstanceState) {
            libraryId = getArguments().getLong("arg_library_id");
        } else {
            libraryId = savedInstanceState.getLong("arg_library_id");
        }
        Library library = DaoUtils.load(Library.class, libraryId);
        View view = inflater.inflate(R.layout.pay_or_subscribe_dialog, null);
        progressContainer = view.findViewById(R.id.progress_loader_container);
        // Start in the loading state: progress shown, content hidden until contentListener reveals
        // it.
        progressContainer.setVisibility(View.VISIBLE);
        contentScroll = view.findViewById(R.id.content);
        contentScroll.setVisibility(View.GONE);
        TextView monthPriceTv = view.findViewById(R.id.price_next_time);
        ThinButton monthBtn = view.findViewById(R.id.subscribe_month_btn);
        monthBtn.setOnClickListener(v -> PayManager.getInstance().subscribe(SubscriptionPeriod.stMonth));
        monthPriceLoader = new SubscriptionLoader(SubscriptionPeriod.stMonth);
        monthPriceLoader.loadSubscription(monthPrice -> monthPriceTv.setText(String.format(Formatters.getRussianLocale(), getString(R.string.pay_or_subscribe_dialog_price_next_time), Formatters.formatPrice(monthPrice))));
        TextView alreadyPayTV = view.findViewById(R.id.tv_already_pay);
        TextView bookTitle = view.findViewById(R.id.tv_book_title);
        payButton = view.findViewById(R.id.pay_book_btn);
        // A paid item shows only the already-paid note. Otherwise the pay button shows the price
        // string and the title text names the item. The pay listener is attached in both cases,
        // but the button is hidden when the item is paid.
        if (PayManager.getInstance().isPaid(library)) {
            alreadyPayTV.setVisibility(View.VISIBLE);
            bookTitle.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
        } else {
            alreadyPayTV.setVisibility(View.GONE);
            payButton.setText(String.format(Formatters.getRussianLocale(), getString(R.string.pay_or_subscribe_dialog_book_price), library.getPriceStr()));
            bookTitle.setText(getString(R.string.pay_or_subscribe_dialog_paid_books_your_forever, library.getTitle()));
        }
        payButton.setOnClickListener(v -> PayManager.getInstance().purchaseLibrary(library));
        contentDescription = view.findViewById(R.id.content_description);
        // post queues this setup on the view's message queue, so it runs after onCreateView has
        // returned. The text is addressed by an id kept in an integer resource, widened to long
        // for the Prayer constructor.
        contentDescription.post(() -> {
            Context context = contentDescription.getContext();
            PrayerWebLoader webLoader = PrayerWebLoader.create(contentDescription);
            webLoader.setListener(contentListener);
            Prayer prayer = new Prayer((long) context.getResources().getInteger(R.integer.DYNAMIC_CONTENT_SUBSCRIPTION_TEXT_ID));
            webLoader.loadPrayer(prayer);
        });
        writeSupportButton = view.findViewById(R.id.write_to_support_btn);
        writeSupportButton.setOnClickListener(v -> {
            MessageEvent event = new MessageEvent(41, null);
            EventBus.getDefault().post(event);
        });
        restorePurchaseButton = view.findViewById(R.id.restore_purchase_btn);
        restorePurchaseButton.setOnClickListener(v -> PayManager.getInstance().restorePurchases());
        return view;
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view destroyed before onCreateView assigned the loader.
        if (null != monthPriceLoader) {
            monthPriceLoader.cancelLoading();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Stores the id in the arguments so the framework can recreate the dialog with it. putLong
     * unboxes the Long, so a null id throws.
     */
    public static BookPurchaseDialog newInstance(Long libraryId) {
        BookPurchaseDialog dialog = new BookPurchaseDialog();
        Bundle args = new Bundle();
        args.putLong("arg_library_id", libraryId);
        dialog.setArguments(args);
        return dialog;
    }

}
