/*
 * Exposes the row's button publicly so that TrebsItem can attach its click action during binding.
 */
package ru.calrerel.library.navigation;

import android.content.Context;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.widgets.ThinButton;

public class TrebsViewHolder extends FlexibleViewHolder {
    public ThinButton trebsButton;

    public TrebsViewHolder(Context context, View view, FlexibleAdapter adapter) {
        super(view, adapter);
        this.trebsButton = view.findViewById(R.id.trebs_btn);
    }
}
