/*
 * A settings row that inflates view_settings_item into itself and shows up to four parts: an icon,
 * a title, a subtitle and a switch. The full constructor inflates the layout, looks up the child
 * views, registers the row as its own click listener and then runs the four setters. The shorter
 * constructors pass 0 or null, which the setters treat as hide. Row clicks are forwarded to the
 * listener given at construction, and isChecked reads the switch.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;

public class SettingsItemView extends LinearLayout implements View.OnClickListener {
    /**
     * May be null, in which case clicks on the row are ignored.
     */
    private View.OnClickListener mOnClick;

    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvSub;
    private SwitchCompat sw;

    public SettingsItemView(Context context) {
        super(context);
    }

    public SettingsItemView(Context context, View.OnClickListener listener) {
        this(context, listener, 0, 0, 0);
    }

    public SettingsItemView(Context context, View.OnClickListener listener, int icon) {
        this(context, listener, icon, 0, 0);
    }

    public SettingsItemView(Context context, View.OnClickListener listener, int icon, int title) {
        this(context, listener, icon, title, 0);
    }

    public SettingsItemView(Context context, View.OnClickListener listener, int icon, int title, int subtitle) {
        this(context, listener, icon, title, subtitle, null);
    }

    public SettingsItemView(Context context, View.OnClickListener listener, int icon, int title,
                            int subtitle, Boolean checked) {
        super(context);
        mOnClick = listener;
        // Must run before the findViewById calls below, which only find the children once the
        // layout is attached to this row.
        inflate(getContext(), R.layout.view_settings_item, this);

        ivIcon = (ImageView) findViewById(R.id.view_settings_time_iv_icon);
        tvTitle = (TextView) findViewById(R.id.view_settings_time_tv_title);
        tvSub = (TextView) findViewById(R.id.view_settings_time_tv_sub);
        sw = (SwitchCompat) findViewById(R.id.view_settings_time_sw);

        setOnClickListener(this);

        setIcon(icon);
        setTitle(title);
        setSubTitle(subtitle);
        setSwitch(checked);
    }

    /**
     * A resource id of 0 means no icon and collapses the view with GONE; the title and subtitle
     * setters follow the same rule, so a later non-zero value shows the part again.
     */
    public void setIcon(int icon) {
        if(icon != 0) {
            ivIcon.setImageResource(icon);
            ivIcon.setVisibility(VISIBLE);
        } else {
            ivIcon.setVisibility(GONE);
        }
    }

    public void setTitle(int title) {
        if(title != 0) {
            tvTitle.setText(title);
            tvTitle.setVisibility(VISIBLE);
        } else {
            tvTitle.setVisibility(GONE);
        }
    }

    public void setSubTitle(int subTitle) {
        if(subTitle != 0) {
            tvSub.setText(subTitle);
            tvSub.setVisibility(VISIBLE);
        } else {
            tvSub.setVisibility(GONE);
        }
    }

    /**
     * Three states: null hides the switch, and true or false show it checked or unchecked; hiding
     * does not change its checked state, which isChecked still returns.
     */
    public void setSwitch(Boolean bool) {
        if(bool != null) {
            sw.setChecked(bool);
            sw.setVisibility(VISIBLE);
        } else {
            sw.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if(mOnClick != null) {
            mOnClick.onClick(view);
        }
    }

    public boolean isChecked() {
        return sw.isChecked();
    }
}
