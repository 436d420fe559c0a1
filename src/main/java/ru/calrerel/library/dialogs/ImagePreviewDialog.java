/*
 * Shows a library's cover image over the whole screen. The library is looked up by the LIBRARY_ID
 * argument, and its cover is loaded with Glide from a server address built from the library id.
 * onActivityCreated stretches the dialog window to the full display width and height.
 */
package ru.calrerel.library.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;
import androidx.fragment.app.DialogFragment;

import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.IntegerKey;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;

public class ImagePreviewDialog extends DialogFragment {

    private ImageView coverView;
    private Library library;

    @Override
    public void onActivityCreated(Bundle arguments) {
        super.onActivityCreated(arguments);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        this.getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.image_preview, null);

        // getArguments must be set by the caller; getLong yields 0 when the key is absent.
        Long libId = getArguments().getLong("LIBRARY_ID");
        library = LibraryRepository.getInstance().getLibraryById(libId);

        coverView = view.findViewById(R.id.preview_image);

        // The picture address carries the library id as a query parameter and is passed through
        // AppConfig.serverUrl before loading.
        String imageUrl = AppConfig.serverUrl(String.format("https://media-host.example/api/v2/picture.php" + "?level=2&id=%s", library.getId()));

        RequestBuilder<android.graphics.drawable.Drawable> req = Glide.with(getActivity()).load(imageUrl);
        // The cover version becomes Glide's cache signature, so a changed version fetches a new
        // image instead of reusing a cached one.
        req.signature(new IntegerKey(library.getCoverVersion()));
        req.fitCenter();
        req.dontAnimate();
        req.into(coverView);

        return view;
    }

    public boolean a(boolean allowCancel) {
        return false;
    }
}
