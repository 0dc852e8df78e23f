/*
 * Shows a promotional dialog built from a parcelable "item" argument, plus an "app_id" and a
 * "lang" argument that set up the api client. onViewCreated fills the title, the HTML description
 * and the button, then decodes an optional image on an io thread and sizes the image view to it.
 * onDestroy disposes that load and recycles the bitmap it produced. onResume sets the window
 * width, and onClick opens a link or checks event support before sending a click event. onClick
 * depends on fields that onViewCreated sets, so the view must exist before any tap.
 */
package io.marketing.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import air.stellio.player.R

import com.makeramen.roundedimageview.RoundedImageView

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.Callable

class MarketingDialog : DialogFragment(), View.OnClickListener {

    /**
     * Set in onViewCreated; any access before that throws, because the property is lateinit.
     */
    private lateinit var data: MarketingDialogData

    /**
     * Built in onViewCreated; both the view event and the click event go through it.
     */
    internal lateinit var api: DialogApiClient
    
    /**
     * Written on the main thread once decoding finishes, so that onDestroy can recycle it.
     */
    var bitmap: Bitmap? = null

    /**
     * Disposing this in onDestroy stops a late decode result from reaching the views.
     */
    private var imageDisposable: Disposable? = null

    /**
     * Must be set before a tap on a URL button, because onClick dereferences it with !!. On the
     * events path, a null value simply counts as unsupported.
     */
    var intentResolver: DataSupplier? = null

    private fun getWidthRatio(): Float = 0.9f

    fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.marketing_dialog_width)
    }

    /**
     * Keeps the text after the last File.separatorChar, so "a/b/c.png" gives "c.png"; a path with
     * no separator comes back unchanged.
     */
    fun getFileName(filePath: String): String {
        var filePath = filePath
        val lastSepIndex: Int = filePath.lastIndexOf(File.separatorChar)
        if (lastSepIndex >= 0) {
            filePath = filePath.substring(lastSepIndex + 1, filePath.length)
        }
        return filePath
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing first means a pending decode cannot hand over a bitmap after the recycle
        // below.
        imageDisposable?.dispose()
        bitmap?.recycle()
    }

    override fun onResume() {
        super.onResume()
        val width = getDialogWidth()
        if (width > 0) {
            // Throws if the dialog has no window.
            val window: Window = dialog?.window ?: throw NullPointerException()
            val windowParams: WindowManager.LayoutParams = window.attributes
            val dim: Point = Point()
            val windowManager: WindowManager = activity!!.windowManager
            windowManager.defaultDisplay.getSize(dim)
            if (width > 0) {
                // Uses the dimension if it is narrower than the screen, otherwise 90% of the
                // screen; a 1000px dimension on an 800px screen gives 720px.
                if (width < dim.x) windowParams.width = width else windowParams.width =
                    (dim.x.toFloat() * getWidthRatio()).toInt()
            }
            window.attributes = windowParams
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imageClose -> dismiss()

            R.id.textNext -> {
                dismiss()

                // With no events the URL path runs; with events the click is only reported if the
                // resolver supports them.
                if (TextUtils.isEmpty(data.buttonEvents)) {
                    if (TextUtils.isEmpty(data.buttonUrl)) {
                        return
                    }

                    try {
                        startActivity(intentResolver!!.createLinkIntent(data.buttonUrl!!))
                    } catch (e: ActivityNotFoundException) {
                        // Нет приложения для открытия ссылки, событие клика всё равно отправляется
                    }
                } else {
                    if (intentResolver?.isSupported(data.buttonEvents) != true) {
                        return
                    }
                }

                // Runs on an io thread, and the empty error handler drops any failure.
                Completable.fromCallable {
                    api.sendClickEvent(
                        data.id,
                        data.language
                    )
                }.subscribeOn(Schedulers.io()).subscribe({}, {})
            }
        }
    }

    fun fitViewToBitmap(bitmap: Bitmap, v: View) {
        // Integer math that keeps the aspect ratio: a 600px wide view showing an 800x400 bitmap
        // gets 300px. Multiplying first keeps precision.
        val height: Int = (v.width * bitmap.height / bitmap.width)
        v.layoutParams.height = height
        v.requestLayout()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature has to come before content is added, so it happens here before the layout
        // is inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        dialog?.window?.setBackgroundDrawableResource(R.drawable.marketing_dialog_bg)

        // A touch outside the dialog does not dismiss it.
        dialog?.setCanceledOnTouchOutside(false)

        return inflater.inflate(R.layout.marketing_dialog, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument throws and stops setup.
        data = arguments?.getParcelable("item") ?: throw NullPointerException()
        api = DialogApiClient(
            arguments?.getInt("app_id") ?: throw NullPointerException(),
            arguments?.getString("lang") ?: throw NullPointerException()
        )

        val textTitle = view.findViewById<TextView>(R.id.textTitle)
        val imageView: RoundedImageView = view.findViewById(R.id.imageView)
        val textDescription = view.findViewById<TextView>(R.id.textDescription)
        val textNext = view.findViewById<TextView>(R.id.textNext)

        val radius: Float  = resources.getDimension(R.dimen.marketing_dialog_corner_radius)
        imageView.setCornerRadius(radius, radius, 0f, 0f)

        view.findViewById<View>(R.id.imageClose).setOnClickListener(this)

        // The button gets a listener only when a URL or events are present; otherwise tapping it
        // does nothing.
        if (TextUtils.isEmpty(data.buttonUrl)) {
            if (!TextUtils.isEmpty(data.buttonEvents)) textNext.setOnClickListener(this)
        } else {
            textNext.setOnClickListener(this)
        }

        if (TextUtils.isEmpty(data.buttonText)) {
            textNext.setCompoundDrawables(null, null, null, null)
        }

        textNext.text = data.buttonText
        textTitle.text = data.title
        textDescription.text = Html.fromHtml(data.text)

        val data_imageUrl: String? = data.imageUrl

        if (!data_imageUrl.isNullOrEmpty()) {
            val s: String = getFileName(data.imageUrl ?: throw NullPointerException())
            val activity: Activity = requireActivity()

            // First looks for a local copy in filesDir, named by the URL's file name; if none
            // exists, the URL's path is treated as a local file.
            var file: File = File(activity.filesDir, s)

            if (file.exists()) {
                Uri.fromFile(file)
            } else {
                file = File(Uri.parse(data.imageUrl).path)
            }

            // Decodes off the main thread and delivers on it. If decodeFile returns null,
            // Single.fromCallable signals an error, which the empty handler ignores, so the image
            // stays blank.
            imageDisposable = Callable { // Декодируем bitmap из файла
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                options.inDither = true
                BitmapFactory.decodeFile(file.absolutePath, options)
            }
                .let { Single.fromCallable(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    this.bitmap = bitmap

                    imageView.setImageBitmap(bitmap)

                    // A width of 0 means the view has not been laid out yet. The listener waits
                    // for the first layout and removes itself so that it runs only once.
                    if (imageView.width == 0) {
                        imageView.viewTreeObserver
                            .addOnGlobalLayoutListener(object :
                                ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    imageView.viewTreeObserver
                                        .removeGlobalOnLayoutListener(this)

                                    fitViewToBitmap(bitmap, imageView)
                                }
                            })
                    } else {
                        fitViewToBitmap(bitmap, imageView)
                    }
                }, {})
        }

        // savedInstanceState is null only on first creation, so recreating the dialog does not
        // send the view event again.
        if (savedInstanceState == null) {
            Completable.fromCallable {
                api.sendViewEvent(
                    data.id,
                    data.language
                )
            }.subscribeOn(Schedulers.io())
                .subscribe({}, {})
        }
    }
}
