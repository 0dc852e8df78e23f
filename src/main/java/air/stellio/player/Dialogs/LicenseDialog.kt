/*
 * Shows the license text from a raw resource in a themed dialog with a fixed title. readRawText
 * copies the resource into memory one byte at a time and converts the bytes to a String with the
 * platform default charset.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.IOException

class LicenseDialog : AbsThemedDialog() {

    override val layoutResId: Int
        get() = R.layout.dialog_license

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = view.findViewById<TextView>(R.id.textLicense)
        val textViewTitle = view.findViewById<TextView>(R.id.textTitle)
        textView.text = LicenseDialogFactory.readRawText(activity!!, R.raw.license)
        textViewTitle.setText(R.string.Licenses)

    }

    companion object LicenseDialogFactory {

        fun newInstance(): LicenseDialog {
            return LicenseDialog()
        }

        /**
         * Reads until read returns -1, so an empty resource yields an empty string; an IOException
         * during reading makes it return null instead.
         */
        fun readRawText(ctx: Context, resId: Int): String? {
            val ins = ctx.resources.openRawResource(resId)
            val os = ByteArrayOutputStream()
            try {
                var i: Int = ins.read()
                while (i != -1) {
                    os.write(i)
                    i = ins.read()
                }
                ins.close()
            } catch (e: IOException) {
                return null
            }

            return os.toString()
        }
    }
}
