/*
 * Shows the downloads held by DownloadingService in a themed dialog and lets the user pause,
 * resume, retry, remove, cancel or clear them. onViewCreated builds the ServiceConnection, and
 * onStart starts and binds the service with it. onServiceConnected fills the adapter with the
 * service's downloads and registers the dialog as the listener, and onStop removes the listener
 * and unbinds. State, removal and button events redraw the whole list with notifyDataSetChanged,
 * while progress events change only the visible row through findChildView. onStart and onStop use
 * serviceConnection with !!, so they depend on onViewCreated having run first.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Adapters.AbsListDataAdapter
import air.stellio.player.Datas.main.DownloadData
import air.stellio.player.R
import air.stellio.player.Services.DownloadingService
import air.stellio.player.Utils.ResourcesHelper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import java.util.ArrayList

class DownloadingDialog : AbsThemedDialog(), View.OnClickListener, DownloadingService.DownloadingListener {
    override val fixedHeight: Int get() = resources.getDimensionPixelSize(R.dimen.lyrics_height)

    override val fixedWidth: Int get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutResId: Int get() = R.layout.dialog_downloads

    /**
     * Created in onViewCreated; onStart binds and onStop unbinds with this same object, so it must
     * not be replaced between those calls.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * Non-null only while bound; after onServiceDisconnected it is null, and every call on it goes
     * through ?. so it does nothing instead of throwing.
     */
    private var downloadingService: DownloadingService? = null
    private var adapter: DownloadAdapter? = null
    private var listView: ListView? = null
    private lateinit var buttonDelete: View
    /**
     * Read once from the theme in onViewCreated; getView uses it to decide whether to tint the
     * progress layer of each bar.
     */
    private var progressColored = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonDelete = view.findViewById(R.id.buttonDelete)
        buttonDelete.setOnClickListener(this)
        view.findViewById<View>(R.id.textClear).setOnClickListener(this)
        listView = view.findViewById<ListView>(R.id.listView)

        progressColored = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_download_progress_colored, activity!!)

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                downloadingService = (service as DownloadingService.DownloadingBinder).service
                downloadingService!!.setProgressListener(this@DownloadingDialog)

                // A null download list from the service becomes an empty list, so an adapter is
                // still set and the list shows no rows.
                val newItems = downloadingService!!.downloads ?: arrayListOf()

                // The adapter survives rebinding: on a later connection only its items are
                // swapped, so the list keeps the same adapter object.
                if (adapter == null) {
                    adapter = DownloadAdapter(activity!!, newItems)
                } else {
                    adapter!!.setItems(newItems)
                }
                listView!!.adapter = adapter
                // Scrolls to the position the service exposes statically as current.
                listView!!.setSelection(DownloadingService.currentPosition)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                downloadingService = null
            }
        }

        if (ResourcesHelper.getBooleanFromAttr(R.attr.dialog_right_button_background_colored, context!!)) {
            buttonDelete.background.setColorFilter(AbsMainActivity.colorFilter)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonDelete -> {
                // All downloads are cancelled and the dialog then closes; the notify runs before
                // dismiss so the list is redrawn while still attached.
                downloadingService?.cancelAll()
                adapter?.notifyDataSetChanged()
                dismiss()
            }
            R.id.textClear -> {
                // Unlike the delete button, clearing finished entries leaves the dialog open so
                // the remaining rows are redrawn.
                downloadingService?.clearFinished()
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Inflates a new row on every call and ignores the recycled view, using one layout for
     * unfinished items (controls, progress, sizes) and another for finished ones (name and path).
     * Row buttons store their list position in the view tag, which onClick reads back to find the
     * download.
     */
    private inner class DownloadAdapter(context: Context, items: ArrayList<DownloadData>) : AbsListDataAdapter<DownloadData>(context, items), View.OnClickListener {

        /**
         * Icon resources are resolved from the theme once per adapter, not per row.
         */
        private val playPauseIconAttr: Int = ResourcesHelper.resolveAttrResourceId(R.attr.list_download_play_pause, context)
        private val reloadIconAttr: Int = ResourcesHelper.resolveAttrResourceId(R.attr.list_download_icon_reload, context)
        private val queueIconAttr: Int = ResourcesHelper.resolveAttrResourceId(R.attr.list_download_icon_queue, context)

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val downloadingData = getItems()[position]

            val returnedView: View
            // Every state except finished uses the progress layout, including idle and failed.
            if (downloadingData.state != DownloadData.stateFinished) {
                returnedView = inflateView(R.layout.item_download_proc, parent)

                val imageState = returnedView.findViewById<ImageView>(R.id.imageState)

                val imageDelete = returnedView.findViewById<View>(R.id.imageDelete)
                imageDelete.tag = position
                imageDelete.setOnClickListener(this)

                val textError = returnedView.findViewById<View>(R.id.textError)

                when {
                    downloadingData.state === DownloadData.stateDownloading -> {
                        imageState.setImageResource(playPauseIconAttr)
                        // Downloading and paused use the same icon resource; only isSelected tells
                        // them apart on the view.
                        imageState.isSelected = true
                        imageState.tag = position
                        imageState.setOnClickListener(this)
                        textError.visibility = View.GONE
                    }
                    downloadingData.state === DownloadData.statePaused -> {
                        imageState.setImageResource(playPauseIconAttr)
                        imageState.isSelected = false
                        imageState.tag = position
                        imageState.setOnClickListener(this)
                        textError.visibility = View.GONE
                    }
                    downloadingData.state === DownloadData.stateFailed -> {
                        imageState.setImageResource(reloadIconAttr)
                        imageState.isSelected = true
                        imageState.tag = position
                        imageState.setOnClickListener(this)
                        textError.visibility = View.VISIBLE
                    }
                    // Idle rows get no click handler and no tag, so tapping the queue icon does
                    // nothing.
                    downloadingData.state === DownloadData.stateIdle -> {
                        textError.visibility = View.GONE
                        imageState.setOnClickListener(null)
                        imageState.setImageResource(queueIconAttr)
                    }
                }
                val progress: Int
                // Zero when either count is 0, which also avoids dividing by a zero total;
                // otherwise rounded percent, e.g. 3145728 of 12582912 bytes gives 25.
                progress = if (downloadingData.bytesDownloadedValue == 0L || downloadingData.totalBytesValue == 0L) {
                    0
                } else {
                    Math.round(downloadingData.bytesDownloadedValue * 100f / downloadingData.totalBytesValue)
                }

                val progressBar = returnedView.findViewById<ProgressBar>(R.id.progressBar)
                progressBar.isIndeterminate = false
                progressBar.progress = progress

                if (progressColored) {
                    val progressDrawable = (progressBar.progressDrawable
                            as LayerDrawable).findDrawableByLayerId(android.R.id.progress)
                    progressDrawable.setColorFilter(AbsMainActivity.colorFilter)
                }

                val textProgress = returnedView.findViewById<TextView>(R.id.textProgress)
                textProgress.text = progress.toString() + "%"
                val textSize = returnedView.findViewById<TextView>(R.id.textSize)
                // Bytes are divided by 1048576 and shown with one decimal, e.g. 1572864 bytes
                // gives 1.5; String.format uses the default locale, so the decimal separator can
                // be a comma.
                textSize.text = String.format("%.1f MB/%.1f MB", (downloadingData.bytesDownloadedValue / (1024f * 1024f)),
                        downloadingData.totalBytesValue / (1024f * 1024f))
                val textName = returnedView.findViewById<TextView>(R.id.textName)
                textName.text = downloadingData.displayName
            } else {
                returnedView = inflateView(R.layout.item_download_comp, parent)
                val textName = returnedView.findViewById<TextView>(R.id.textName)
                textName.text = downloadingData.displayName
                val textPath = returnedView.findViewById<TextView>(R.id.textPath)
                textPath.text = downloadingData.destPath
            }
            return returnedView
        }

        override fun onClick(v: View) {
            // The position comes from the tag set in getView, so it is the row's position at the
            // last redraw.
            val downloadPosition = v.tag as Int
            var state: Int
            when (v.id) {
                R.id.imageDelete -> {
                    downloadingService?.remove(downloadPosition)
                    notifyDataSetChanged()
                    // The dialog closes once removing the last download leaves the list empty.
                    if (getItems().size == 0) {
                        dismiss()
                    }
                }
                R.id.imageState -> {
                    // The state is read at click time, not taken from when the row was drawn.
                    state = getItems()[downloadPosition].state
                    when {
                        state === DownloadData.stateFailed -> {
                            downloadingService?.retry(downloadPosition)
                            notifyDataSetChanged()
                        }
                        state === DownloadData.stateDownloading -> {
                            // Pausing or resuming applies to all downloads, not just the tapped
                            // row.
                            downloadingService?.pauseAll()
                            notifyDataSetChanged()
                        }
                        state === DownloadData.statePaused -> {
                            downloadingService?.resumeAll()
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }

    }

    override fun onStateChanged(downloadPosition: Int, newState: Int) {
        adapter?.notifyDataSetChanged()
    }

    override fun onProgressChanged(downloaded: Long, total: Long, downloadPosition: Int, progress: Int) {
        // Ignores progress for positions the adapter's list does not hold, e.g. a download added
        // after the list was last set.
        if (adapter != null && adapter!!.getItems().size > downloadPosition) {
            val childView = findChildView(downloadPosition, listView)
            if (childView != null) {
                val progressBar = childView.findViewById<ProgressBar>(R.id.progressBar)
                // Rows without a progress bar are skipped, so a position showing a finished item
                // is left alone.
                if (progressBar != null) {
                    // The percent comes from the service here, not from the byte ratio that
                    // getView computes.
                    progressBar.progress = progress
                    val textProgress = childView.findViewById<TextView>(R.id.textProgress)
                    textProgress.text = progress.toString() + "%"
                    val textSize = childView.findViewById<TextView>(R.id.textSize)
                    textSize.text = String.format("%.1f MB/%.1f MB", (downloaded / (1024f * 1024f)), total / (1024f * 1024f))
                }
            }
        }
    }

    override fun onItemRemoved(position: Int) {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Maps an adapter position to a child of the ListView, since only visible rows exist as
     * children. With first visible 10 and 5 children, last is 14: position 12 gives child 2, and
     * 15 gives null. A null listView throws here.
     */
    fun findChildView(activePosition: Int, listView: ListView?): View? {
        val first = listView!!.firstVisiblePosition
        val last = first + listView.childCount - 1
        return if (activePosition < first || activePosition > last) {
            null
        } else {
            listView.getChildAt(activePosition - first)
        }
    }

    override fun onStart() {
        super.onStart()
        val activity = activity!!
        val service = Intent(activity, DownloadingService::class.java)
        // Starting the service as well as binding keeps it running after onStop unbinds.
        activity.startService(service)
        activity.bindService(service, serviceConnection!!, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // The listener is cleared before unbinding so the service stops calling into a stopped
        // dialog.
        downloadingService?.setProgressListener(null)
        activity!!.unbindService(serviceConnection!!)
    }
}
