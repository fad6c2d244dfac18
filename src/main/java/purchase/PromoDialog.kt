/*
 * A promo dialog with a transparent window that back presses and outside taps cannot cancel, so
 * the user can close it only through the close view. onCreate installs R.layout.b, while
 * setDialogLayout swaps in another layout and makes its R.id.a image dismiss the dialog.
 */
package purchase

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import com.syvano.megapurchasesdk.R

class PromoDialog(private val context: Context) : AlertDialog(context) {

    private fun onCloseClick(dialog: PromoDialog, view: View) {
        dialog.closeDialog()
    }

    private fun closeDialog() {
        this.dismiss()
    }

    fun setDialogLayout(@LayoutRes dialogLayout: Int) {
        setContentView(dialogLayout)
        // If the layout has no R.id.a view, no close handler is set, and the dialog then has no
        // close control of its own.
        this.findViewById<AppCompatImageView>(R.id.a)?.setOnClickListener { view ->
            onCloseClick(
                this,
                view
            )
        }
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.b)
        setCancelable(false)
    }
}
