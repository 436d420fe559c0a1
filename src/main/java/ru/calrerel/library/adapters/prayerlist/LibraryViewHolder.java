/*
 * Builds the header view of a library's prayer list once, when the holder is created. It sets up
 * the cover image, the title, purchase and subscription buttons, download, share, favorite and
 * continuous-playback controls, and a play/pause button. Most clicks post a MessageEvent with a
 * numeric code and the library to the default EventBus instead of acting directly. Purchase and
 * subscribe call PayManager, and play/pause calls the audio service. Several views are public so
 * LibraryControlItem can switch their visibility and drive the progress drawable after binding.
 */
package ru.calrerel.library.adapters.prayerlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.drawable.CircleProgressDrawable;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.utils.ThemeUtils;
import ru.calrerel.library.widgets.SubscribeClickableLayout;
import ru.calrerel.library.widgets.ToggleImageButton;

public class LibraryViewHolder extends FlexibleViewHolder
{
  /**
   * Drawn inside downloadProgress; LibraryControlItem sets its level from download progress
   * callbacks.
   */
  public CircleProgressDrawable progressDrawable;

  private ToggleImageButton favoriteButton;
  /**
   * The library this holder was built for. Every listener posts or queries this one instance, so
   * the holder stays tied to one library for its whole life.
   */
  private Library library;
  private TextView titleView;
  public ImageView downloadButton;
  public ImageView downloadedIndicator;
  public ImageView downloadProgress;
  public ImageView shareButton;
  private ImageButton playPauseButton;
  public SubscribeClickableLayout buyButton;
  public LinearLayout payContainer;
  public LinearLayout controlPanel;
  public ToggleImageButton continuousPlaybackButton;

  private OnClickListener favoriteClickListener = new OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // The button's checked state at click time picks the event: code 31 when checked, 33
      // otherwise.
      if (favoriteButton.isChecked())
        EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(31, library));
      else
        EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(33, library));
    }
  };

  public LibraryViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter, Library library)
  {
    super(view, adapter);

    FragmentAdapter fragmentAdapter = (FragmentAdapter)adapter;
    // The fragment's context is used for theme lookups and strings. This cast assumes the adapter
    // is a FragmentAdapter.
    final Context context = fragmentAdapter.getFragment().getContext();
    this.library = library;

    ImageView pictureView = view.findViewById(R.id.library_picture);
    final String LIBRARY_PICTURE_URL = "https://media.example/api/v2/picture.php?level=2&id=%s";
    // The library id is formatted into the picture address, which is then passed through
    // AppConfig.serverUrl.
    String path = AppConfig.serverUrl(String.format(LIBRARY_PICTURE_URL, this.library.getId()));
    com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> requestBuilder = Glide.with(fragmentAdapter.getFragment()).load(path);
    // With the cover version as the Glide signature, the cached image no longer matches when the
    // version changes. A new cover is then fetched even from the same address.
    requestBuilder.signature(new ru.calrerel.library.events.IntegerKey(this.library.getCoverVersion()));
    requestBuilder.centerCrop();
    // Until the image loads, the theme's colorPrimary drawable fills the view.
    requestBuilder.placeholder(ThemeUtils.getThemeDrawable(context, R.attr.colorPrimary));
    requestBuilder.into(pictureView);

    pictureView.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(26, LibraryViewHolder.this.library));
      }
    });

    continuousPlaybackButton = view.findViewById(R.id.is_continuous_playback);
    continuousPlaybackButton.setChecked(library.getIsContinuousPlayback());
    continuousPlaybackButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The check reads the library's stored flag, not the button state. Turning on first asks
        // for confirmation; turning off posts code 40 at once.
        if (!library.getIsContinuousPlayback())
        {
          android.app.AlertDialog.Builder builder = new AlertDialog.Builder(continuousPlaybackButton.getContext());
          builder.setTitle(R.string.library_messages_turn_on_continuous_playback_title);
          builder.setMessage(R.string.library_messages_turn_on_continuous_playback);
          builder.setCancelable(false);
          builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Yes posts code 40 with the library, the same event used for turning off.
              EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(40, library));
              dialog.dismiss();
            }
          });
          builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Cancel unchecks the button so it matches the library's stored off flag again.
              continuousPlaybackButton.setChecked(false);
              dialog.dismiss();
            }
          });
          builder.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              continuousPlaybackButton.setChecked(false);
            }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
        }
        else
          EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(40, library));
      }
    });

    favoriteButton = view.findViewById(R.id.favorite_library);
    // The favorite control is wired only in the all-in-one build. In other builds it is hidden and
    // gets no listener.
    if (AppConfig.isAllInOneApp())
    {
      favoriteButton.setOnClickListener(favoriteClickListener);
      favoriteButton.setChecked(LibraryRepository.getInstance().isFavorite(this.library));
    }
    else
      favoriteButton.setVisibility(View.GONE);

    payContainer = view.findViewById(R.id.pay_container);

    SubscribeClickableLayout btnSubscribe = view.findViewById(R.id.subscribe_btn);
    // Subscribe always requests the monthly period. The button is hidden outside subscribe builds,
    // though its listener is still attached.
    btnSubscribe.setOnClickListener( (View v) ->
    {
      PayManager.getInstance().subscribe(PayManager.SubscriptionPeriod.stMonth);
    });
    if (!AppConfig.isSubscribeBuild())
      btnSubscribe.setVisibility(View.GONE);

    buyButton = view.findViewById(R.id.buy_library_btn);
    buyButton.setOnClickListener( v -> PayManager.getInstance().purchaseLibrary(library));
    TextView buyText = view.findViewById(R.id.buy_library_text);
    // The library's price string is inserted into the buy_library text resource.
    buyText.setText(context.getString(R.string.buy_library, this.library.getPriceStr()));

    controlPanel = view.findViewById(R.id.control_panel);

    // Sets the initial pay or control visibility. LibraryControlItem.bindViewHolder repeats the
    // same switch on each bind.
    if (PayManager.getInstance().isUnlocked(this.library))
    {
      payContainer.setVisibility(View.GONE);
      controlPanel.setVisibility(View.VISIBLE);
      continuousPlaybackButton.setVisibility(View.VISIBLE);
    }
    else
    {
      payContainer.setVisibility(View.VISIBLE);
      controlPanel.setVisibility(View.GONE);
      continuousPlaybackButton.setVisibility(View.GONE);
    }

    titleView = view.findViewById(R.id.library_title);
    titleView.setText(this.library.getTitle());
    // AutofitHelper resizes the title text to fit its view.
    AutofitHelper.create(titleView);

    downloadButton = view.findViewById(R.id.download_library_btn);
    downloadButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The download itself is left to the EventBus subscriber for code 25.
        EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(25, LibraryViewHolder.this.library));
      }
    });

    playPauseButton = view.findViewById(R.id.play_pause_library);
    playPauseButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // If this library is playing, playback stops. Otherwise, the current prayer is resumed if
        // its library id equals this library's id. Failing that, the first prayer from the
        // repository is played. A null or empty list does nothing.
        if (AudioConnector.getService().isLibraryPlaying(LibraryViewHolder.this.library))
          AudioConnector.getService().stopPlayback();
        else
        {
          Prayer prayer = AudioConnector.getService().getCurrentPrayer();
          if (prayer != null && prayer.getLibraryId().equals(LibraryViewHolder.this.library.getId()))
            AudioConnector.getService().play(prayer);
          else
          {
            List<Prayer> prayers = LibraryRepository.getInstance().getPrayersByLibrary(LibraryViewHolder.this.library);
            if (prayers != null && prayers.size() > 0)
              AudioConnector.getService().play(prayers.get(0));
          }
        }
      }
    });

    downloadedIndicator = view.findViewById(R.id.indicator_downloaded);
    downloadedIndicator.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(1, LibraryViewHolder.this.library));
      }
    });

    downloadProgress = view.findViewById(R.id.download_progress);
    progressDrawable = new CircleProgressDrawable();
    // The progress arc is pure red; its background color comes from the theme.
    progressDrawable.setProgressColor(Color.rgb(255, 0, 0));
    progressDrawable.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.downloaderBackgroundColor));
    downloadProgress.setImageDrawable(progressDrawable);

    shareButton = view.findViewById(R.id.shareLibraryBtn);
    shareButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        EventBus.getDefault().post(new ru.calrerel.library.events.MessageEvent(35, LibraryViewHolder.this.library));
      }
    });
  }

  /**
   * Queries the service on every call, so the icon follows live playback. LibraryControlItem calls
   * this on bind and on status tags 8 and 9.
   */
  public void updatePlayPauseIcon()
  {
    if (AudioConnector.getService().isLibraryPlaying(library))
      playPauseButton.setImageResource(R.mipmap.library_pause);
    else
      playPauseButton.setImageResource(R.mipmap.library_play);
  }
}
