/*
 * A list row for one downloaded map, showing its name, its country and a status area whose
 * progress bar, cancel icon and options icon change with the map's download status. set() stores
 * the listener and the AvailableMap/DownloadedMap pair and redraws. While the row is attached to a
 * window, a local broadcast receiver listens for progress and change broadcasts carrying this
 * map's id and either moves the bar or redraws the row. Taps and popup-menu choices become
 * listener callbacks for retry, cancel, open, delete, update and article download.
 */
package com.elbedor.android.lib.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;

public class MyMapListCell extends RelativeLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Callbacks raised by taps and menu choices. Each one is skipped when no listener is set.
     */
    public interface MyMapListCellListener {
        void onMyMapDelete(DownloadedMap downloadedMap);
        /**
         * includeMap and includeWiki say what to fetch. The last flag is true when the download
         * size exceeds the threshold checked in onMenuItemClick.
         */
        void onMyMapUpdate(AvailableMap availableMap, boolean includeMap, boolean includeWiki, boolean hugeDownloadAlarmShowed);
        void onMyMapDownloadWiki(DownloadedMap downloadedMap);
        void onMyMapClick(DownloadedMap downloadedMap);
        void onMyMapRetryDownload(DownloadedMap downloadedMap);
        void onMyMapCancelDownload(DownloadedMap downloadedMap);
    }

    /**
     * Used for the broadcast manager and as the popup menu's context.
     */
    private Context context;
    private MyMapListCellListener listener;
    private DownloadedMap downloadedMap;
    private AvailableMap availableMap;

    /**
     * Created once in init and registered only between onAttachedToWindow and
     * onDetachedFromWindow.
     */
    private BroadcastReceiver progressReceiver;

    private TextView tvTitle;
    private TextView tvCountry;
    private ImageView ivOptions;
    private ImageView ivCancelDownload;
    private ProgressBar pbDownload;
    private LinearLayout llStatus;
    private TextView tvStatus;

    /**
     * Rebuilt on each menu-opening click, so these fields hold the most recently shown menu.
     */
    PopupMenu popupMenu;
    MenuItem miUpdate;
    MenuItem miDelete;
    MenuItem miDownloadWiki;

    /**
     * Leaves the row unbound. set() must run before updateUI, taps or menu choices, because they
     * read downloadedMap.
     */
    public MyMapListCell(Context context) {
        super(context);
        init(context, null, null, null);
    }

    public MyMapListCell(Context context, MyMapListCellListener listener, AvailableMap availableMap, DownloadedMap downloadedMap) {
        super(context);
        init(context, listener, availableMap, downloadedMap);
    }

    private void init(Context context, MyMapListCellListener listener, AvailableMap availableMap, DownloadedMap downloadedMap) {
        this.context = context;

        // Inflates the row layout with this RelativeLayout as its parent, so the findViewById
        // calls below search this cell's own children.
        inflate(context, R.layout.view_drawer_map_list_cell, this);

        tvTitle = (TextView) findViewById(R.id.drawer_map_list_cell_tv_title);
        tvCountry = (TextView) findViewById(R.id.drawer_map_list_cell_tv_subtitle);
        ivOptions = (ImageView) findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon);
        pbDownload = (ProgressBar) findViewById(R.id.drawer_map_list_cell_pg_download);
        ivCancelDownload = (ImageView) findViewById(R.id.drawer_map_list_cell_iv_cancel_download);
        llStatus = (LinearLayout) findViewById(R.id.drawer_map_list_cell_ll_download_status);
        tvStatus = (TextView) findViewById(R.id.drawer_map_list_cell_tv_download_status);

        // The overflow icon, the cancel icon and the whole row share one onClick, which tells them
        // apart by view id and by status.
        ivOptions.setOnClickListener(this);
        ivCancelDownload.setOnClickListener(this);
        setOnClickListener(this);

        // The row is bound only when both models are given. Otherwise the listener is not stored
        // either.
        if (availableMap != null && downloadedMap != null) {
            set(listener, availableMap, downloadedMap);
        }

         progressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {
                    case "download_map.progress_update":
                        // A missing map_id reads as 0, and a missing progress value reads as 0.
                        // Only broadcasts for this row's map are acted on.
                        if(MyMapListCell.this.downloadedMap != null && intent.getIntExtra("map_id", 0) == MyMapListCell.this.downloadedMap.getId()) {
                            updateDownloadProgress(intent.getIntExtra("download_map.progress", 0));
                        }

                        break;

                    case "downloadedMapChanged":
                        if(MyMapListCell.this.downloadedMap != null && intent.getIntExtra("map_id", 0) == MyMapListCell.this.downloadedMap.getId()) {
                            // A status change can switch the whole layout, so the row is redrawn
                            // rather than just the bar.
                            updateUI();
                        }

                        break;
                }

            }
        };

    }

    /**
     * Returns 0 while the row is unbound.
     */
    public int getMapId() {
        return downloadedMap != null ? downloadedMap.getId() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("download_map.progress_update");
        filter.addAction("downloadedMapChanged");
        // Registers for both actions each time the view is attached.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(progressReceiver, filter);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters on detach, pairing with the attach registration so a detached row stops
        // reacting to broadcasts.
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(progressReceiver);
    }

    public MyMapListCell set(MyMapListCellListener listener, @NonNull AvailableMap availableMap, @NonNull DownloadedMap downloadedMap) {
        this.listener = listener;
        this.availableMap = availableMap;
        this.downloadedMap = downloadedMap;

        updateUI();

        return this;
    }

    /**
     * Maps each status to a visible state. The three in-progress statuses show the status text,
     * the bar and the cancel icon. A failed download shows only the error text. All other statuses
     * hide the status row and show the options icon only when shouldShowContextMenu holds.
     */
    private void updateUI() {
        tvTitle.setText(downloadedMap.getNameLocalized());
        tvCountry.setText(downloadedMap.getCountryNameLocalized());

        switch (downloadedMap.getStatus()) {
            case WAITING_FOR_DOWNLOAD:
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_starting));

                tvTitle.setEnabled(true);
                tvCountry.setEnabled(true);

                pbDownload.setVisibility(VISIBLE);
                // The bar stays indeterminate until a progress broadcast reaches
                // updateDownloadProgress, which switches it to determinate.
                pbDownload.setIndeterminate(true);
                pbDownload.setProgress(0);

                ivCancelDownload.setVisibility(VISIBLE);
                ivOptions.setVisibility(GONE);

                break;
            case DOWNLOADING:
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_downloading));

                tvTitle.setEnabled(true);
                tvCountry.setEnabled(true);

                pbDownload.setVisibility(VISIBLE);
                pbDownload.setIndeterminate(false);
                // Every redraw resets the bar to 0, so a downloadedMapChanged broadcast empties
                // the bar until the next progress broadcast arrives.
                pbDownload.setProgress(0);

                ivCancelDownload.setVisibility(VISIBLE);
                ivOptions.setVisibility(GONE);
                break;
            case UNZIPPING:
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_installing));

                tvTitle.setEnabled(true);
                tvCountry.setEnabled(true);

                pbDownload.setVisibility(VISIBLE);
                pbDownload.setIndeterminate(true);
                pbDownload.setProgress(0);

                ivCancelDownload.setVisibility(VISIBLE);
                ivOptions.setVisibility(GONE);

                break;
            case DOWNLOAD_FAILED:
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_error));

                tvTitle.setEnabled(true);
                tvCountry.setEnabled(true);

                pbDownload.setVisibility(GONE);

                ivCancelDownload.setVisibility(GONE);
                // No icons are shown here. A tap anywhere on a failed row triggers a retry in
                // onClick.
                ivOptions.setVisibility(GONE);

                break;
            case NOT_INSTALLED:
            case NOT_RENDERABLE_REMOVED:
            case UNEXPECTEDLY_MISSING:
            case WAITING_FOR_DELETION:
                llStatus.setVisibility(GONE);

                // Greys out the text for statuses that have no usable installed map.
                tvTitle.setEnabled(false);
                tvCountry.setEnabled(false);

                pbDownload.setVisibility(GONE);

                ivCancelDownload.setVisibility(GONE);
                ivOptions.setVisibility(shouldShowContextMenu() ? VISIBLE : GONE);
                ivOptions.setImageResource(R.drawable.ic_action_update_deprecated);

                break;
            case DOWNLOADED_OUTDATED:
                llStatus.setVisibility(GONE);

                tvTitle.setEnabled(true);
                tvCountry.setEnabled(true);

                pbDownload.setVisibility(GONE);

                ivCancelDownload.setVisibility(GONE);
                ivOptions.setVisibility(shouldShowContextMenu() ? VISIBLE : GONE);
                // The missing-articles icon wins when articles are intended but not downloaded;
                // otherwise the plain update icon is shown.
                ivOptions.setImageResource(downloadedMap.isWikiIntended() && !downloadedMap.isWikiIsDownloadedLocalized() ? R.drawable.ic_action_update_missing_wiki : R.drawable.ic_action_update);

                break;
            case DOWNLOADED_UPTODATE:
                llStatus.setVisibility(GONE);

                tvTitle.setEnabled(true);
                tvCountry.setEnabled(true);

                pbDownload.setVisibility(GONE);

                ivCancelDownload.setVisibility(GONE);
                ivOptions.setVisibility(shouldShowContextMenu() ? VISIBLE : GONE);
                ivOptions.setImageResource(downloadedMap.isWikiIntended() && !downloadedMap.isWikiIsDownloadedLocalized() ? R.drawable.ic_action_update_missing_wiki : R.drawable.ic_drawer_map_menu);

                break;
            default:
                // Any status later added to the enum without a case here throws when the row is
                // drawn.
                throw new IllegalStateException("Enum value not covered!");
        }
    }

    /**
     * Clears indeterminate mode set by WAITING_FOR_DOWNLOAD or UNZIPPING, so the first progress
     * value becomes visible.
     */
    public void updateDownloadProgress(int progress) {
        pbDownload.setIndeterminate(false);
        pbDownload.setProgress(progress);
    }

    /**
     * The options icon is shown when at least one of the three menu items would be visible.
     */
    private boolean shouldShowContextMenu() {
        return shouldShowDelete() || shouldShowUpdate() || shouldShowDownloadWiki();
    }

    private boolean shouldShowDelete() {
        return !ElbedorBuildConfig.isGuideApp();
    }

    private boolean shouldShowUpdate() {
        // Update is offered for every status except DOWNLOADED_UPTODATE.
        return downloadedMap.getStatus() != DownloadedMap.Status.DOWNLOADED_UPTODATE;
    }

    private boolean shouldUpdateIncludeWiki() {
        return downloadedMap.isWikiIntended();
    }

    private boolean shouldShowDownloadWiki() {
        // For example, a renderable map without downloaded articles whose article size is 0 gets
        // no download-articles item.
        return downloadedMap.getStatus().isRenderable() && !downloadedMap.isWikiIsDownloadedLocalized() && availableMap.getWikiDownloadSizeLocalized() > 0;
    }

    @Override
    public void onClick(View v) {
        // The failure check runs first, so a failed map retries whichever view was tapped.
        if (downloadedMap.getStatus() == DownloadedMap.Status.DOWNLOAD_FAILED) {
            if (listener != null) {
                listener.onMyMapRetryDownload(downloadedMap);
            }
        }  else if (v.getId() == R.id.drawer_map_list_cell_iv_cancel_download) {
            if (listener != null) {
                listener.onMyMapCancelDownload(downloadedMap);
            }
        } else if ((v.getId() == R.id.drawer_map_list_cell_iv_overflow_menu_icon) || (!downloadedMap.getStatus().isTransient() && !downloadedMap.getStatus().isRenderable())) {
            // The menu is anchored to ivOptions even when the row itself was tapped.
            popupMenu = new PopupMenu(context, ivOptions);
            popupMenu.inflate(R.menu.drawer_my_guide_options);

            miDelete = popupMenu.getMenu().findItem(R.id.context_delete);
            miDelete.setVisible(shouldShowDelete());

            miUpdate = popupMenu.getMenu().findItem(R.id.context_update);
            if (shouldShowUpdate()) {
                // For example, a map of 80,000,000 with articles of 20,000,000 and articles
                // intended gives formatFileSize(100,000,000) in the title.
                long updateSize = availableMap.getDownloadSizeLocalized() + (shouldUpdateIncludeWiki() ? availableMap.getWikiDownloadSizeLocalized() : 0);
                miUpdate.setTitle(getResources().getString(R.string.update) + " (" + StringHelper.formatFileSize(updateSize) + ")");
                miUpdate.setVisible(true);
            } else {
                miUpdate.setVisible(false);
            }

            miDownloadWiki = popupMenu.getMenu().findItem(R.id.context_download_articles);
            if (shouldShowDownloadWiki()) {
                miDownloadWiki.setTitle(getResources().getString(R.string.download_articles) +  " (" + StringHelper.formatFileSize(availableMap.getWikiDownloadSizeLocalized()) + ")");
                miDownloadWiki.setVisible(true);
            } else {
                miDownloadWiki.setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(this);

            popupMenu.show();
        } else {
            // Every remaining tap on the row opens the map.
            if (listener != null) {
                listener.onMyMapClick(downloadedMap);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // Each known item returns true even when there is no listener. Unknown items return false
        // so they can be handled elsewhere.
        if (menuItem.getItemId() == R.id.context_delete) {
            if (listener != null) {
                listener.onMyMapDelete(downloadedMap);
            }

            return true;
        } else if (menuItem.getItemId() == R.id.context_update) {
            if (listener != null) {
                if (shouldUpdateIncludeWiki()) {
                    // For example, a map of 100,000,000 with articles of 60,000,000 sums to
                    // 160,000,000, which exceeds 157286400 and sets the flag. Without articles,
                    // 100,000,000 alone would not.
                    listener.onMyMapUpdate(availableMap, true, true, (availableMap.getDownloadSizeLocalized() + availableMap.getWikiDownloadSizeLocalized() > 157286400L));
                } else {
                    listener.onMyMapUpdate(availableMap, true, false, (availableMap.getDownloadSizeLocalized() > 157286400L));
                }
            }

            return true;
        } else if (menuItem.getItemId() == R.id.context_download_articles) {
            if (listener != null) {
                listener.onMyMapDownloadWiki(downloadedMap);
            }

            return true;
        }

        return false;
    }
}
