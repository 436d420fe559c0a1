/*
 * Offers two ways to get a library: a monthly subscription or a one-time purchase, both through
 * the PayManager singleton. onCreateView looks up the library from the LIBRARY_ID argument and
 * starts a PriceLoader. When the library's price arrives, LibraryPriceListener starts a
 * SubscriptionLoader for the monthly period, fills in texts as each result comes back, and swaps
 * the progress view for the content. onPause cancels whichever loaders exist.
 */
package ru.calrerel.library.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import l.b.a.a.t0;

import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.billing.PriceLoader;
import ru.calrerel.library.billing.SubscriptionLoader;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.repository.LibraryRepository;

public class PayLibraryDialog extends DialogFragment {

    private TextView titleText;
    private TextView priceText;
    private TextView payText;
    private View contentView;
    private View progressView;
    private Library library;
    private PriceLoader priceLoader;
    /**
     * Created only inside onPriceLoaded, and cleared in onPause after cancelling.
     */
    private SubscriptionLoader subscriptionLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.pay_library, null);
        contentView = view.findViewById(R.id.llContent);
        progressView = view.findViewById(R.id.progress_loader_container);
        titleText = view.findViewById(R.id.title);
        priceText = view.findViewById(R.id.subscribe_month_price);
        payText = view.findViewById(R.id.pay_text);

        Long libraryId = getArguments().getLong("LIBRARY_ID");
        library = LibraryRepository.getInstance().getLibraryById(libraryId);

        priceLoader = new PriceLoader();
        // The listener gives the loader the product id to price, taken from this dialog's library.
        priceLoader.addListener(new LibraryPriceListener(library));
        priceLoader.loadPrices();

        RelativeLayout btnSubscribe = view.findViewById(R.id.subscribe_month_btn);
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayManager.getInstance().subscribe(PayManager.SubscriptionPeriod.stMonth);
            }
        });

        RelativeLayout btnPay = view.findViewById(R.id.pay_btn);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayManager.getInstance().purchaseLibrary(library);
            }
        });

        return view;
    }

    /**
     * priceLoader is kept after cancelling, while subscriptionLoader is dropped, so only a new
     * price result creates it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (priceLoader != null)
            priceLoader.cancelLoading();
        if (subscriptionLoader != null) {
            subscriptionLoader.cancelLoading();
            subscriptionLoader = null;
        }
    }

    /**
     * Binds one library to the price callback; the loader asks it for the product id through
     * getProductId.
     */
    private class LibraryPriceListener implements PriceLoader.PriceListener {
        private Library library;

        public LibraryPriceListener(Library library){
            this.library = library;
        }

        @Override
        public String getProductId() {
            return library.getProductId();
        }

        /**
         * The subscription lookup starts only after the one-time price is known. The title needs
         * both prices, so it is set in the subscription callback. The pay text and the visibility
         * switch happen at once, and priceText shows "..." until the subscription result arrives.
         */
        @Override
        public void onPriceLoaded(final t0 price, String productId) {
            subscriptionLoader = new SubscriptionLoader(PayManager.SubscriptionPeriod.stMonth);
            priceText.setText("...");
            subscriptionLoader.loadSubscription(new SubscriptionLoader.SubscriptionCallback() {
                @Override
                public void onResult(t0 subscription) {
                    priceText.setText(getString(R.string.library_download_dialog_subscribe_subtext, Formatters.formatPrice(subscription)));
                    // The title format takes the subscription price as its first argument and the
                    // purchase price as its second.
                    titleText.setText(String.format(Locale.getDefault(), getString(R.string.library_download_dialog_title), Formatters.formatPrice(subscription), Formatters.formatPrice(price)));
                }
            });

            payText.setText(getString(R.string.library_download_dialog_pay, Formatters.formatPrice(price)));

            contentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }
}
