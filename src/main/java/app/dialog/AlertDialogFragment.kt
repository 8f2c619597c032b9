/*
 * Shows an AlertDialog whose text lives in the fragment's arguments Bundle and reports each button
 * press back to a target fragment. The nested Builder writes title, message and button labels into
 * that Bundle under the companion's keys, and build() attaches it and makes the fragment
 * non-cancelable. onCreateDialog later reads the same keys back to configure an
 * AlertDialog.Builder. Positive, negative and neutral clicks call the target's onActivityResult
 * with RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER, with no data Intent. Arguments must be
 * set before the dialog is created, and a target fragment before any click; otherwise the !!
 * checks throw.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment

public class AlertDialogFragment : DialogFragment() {

    /**
     * On click the target fragment gets its own request code with RESULT_CANCELED, so it can match
     * the reply to the request it made.
     */
    private fun addNegativeButton(builder: AlertDialog.Builder) {
        val args = arguments!!

        builder.setNegativeButton(args.getCharSequence(NEGATIVE_BUTTON_ARG)) { _, _ ->
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * RESULT_FIRST_USER lets the target tell this third choice apart from OK and cancel.
     */
    private fun addNeutralButton(builder: AlertDialog.Builder) {
        val args = arguments!!

        builder.setNeutralButton(args.getCharSequence(NEUTRAL_BUTTON_ARG)) { _, _ ->
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_FIRST_USER, null)
        }
    }

    private fun addPositiveButton(builder: AlertDialog.Builder) {
        val args = arguments!!

        builder.setPositiveButton(args.getCharSequence(POSITIVE_BUTTON_ARG)) { _, _ ->
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
        }
    }

    /**
     * Title and message are set only when their keys hold text. All three buttons are registered
     * on every call, whether or not a label was stored.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments!!
        args.getCharSequence(TITLE_ARG)?.let(builder::setTitle)
        args.getCharSequence(MESSAGE_ARG)?.let(builder::setMessage)
        // getInt returns 0 for a missing key, so 0 is treated as "no icon".
        args.getInt(ICON_ARG).let { resId -> if (resId != 0) builder.setIcon(resId) }
        addPositiveButton(builder)
        addNegativeButton(builder)
        addNeutralButton(builder)

        return builder.create()
    }

    /**
     * Setters write into one Bundle and return this for chaining; the Res variants resolve text
     * through context.getText and then delegate to the plain setter.
     */
    public class Builder(private val context: Context) {
        private val args = Bundle()

        public fun build(): AlertDialogFragment {
            val dialogFragment = AlertDialogFragment()
            dialogFragment.arguments = args
            // Not cancelable, so back presses and outside touches do not dismiss the dialog; only
            // a button, which always reports a result, closes it.
            dialogFragment.isCancelable = false
            return dialogFragment
        }

        public fun setMessage(message: CharSequence): Builder {
            args.putCharSequence(messageKey, message)
            return this
        }

        public fun setMessageRes(@StringRes resId: Int): Builder {
            val message = context.getText(resId)
            return setMessage(message)
        }

        public fun setNegativeButton(label: CharSequence): Builder {
            args.putCharSequence(negativeButtonKey, label)
            return this
        }

        public fun setNegativeButtonRes(@StringRes resId: Int): Builder {
            val label = context.getText(resId)
            return setNegativeButton(label)
        }

        public fun setNeutralButton(label: CharSequence): Builder {
            args.putCharSequence(neutralButtonKey, label)
            return this
        }

        public fun setPositiveButton(label: CharSequence): Builder {
            args.putCharSequence(positiveButtonKey, label)
            return this
        }

        public fun setPositiveButtonRes(@StringRes resId: Int): Builder {
            val label = context.getText(resId)
            return setPositiveButton(label)
        }

        public fun setTitle(title: CharSequence): Builder {
            args.putCharSequence(titleKey, title)
            return this
        }

        public fun setTitleRes(@StringRes resId: Int): Builder {
            val title = context.getText(resId)
            return setTitle(title)
        }
    }

    /**
     * Keys stay private, and read-only getters expose them together with the class name as a tag.
     */
    public companion object {
        private val TAG: String = AlertDialogFragment::class.java.name

        private val ICON_ARG = "ARG_ICON"

        private val TITLE_ARG = "ARG_TITLE"

        private val MESSAGE_ARG = "ARG_MESSAGE"

        private val NEGATIVE_BUTTON_ARG = "ARG_NEGATIVE_BUTTON"

        private val NEUTRAL_BUTTON_ARG = "ARG_NEUTRAL_BUTTON"

        private val POSITIVE_BUTTON_ARG = "ARG_POSITIVE_BUTTON"

        public val messageKey: String get() = MESSAGE_ARG

        public val negativeButtonKey: String get() = NEGATIVE_BUTTON_ARG

        public val neutralButtonKey: String get() = NEUTRAL_BUTTON_ARG

        public val positiveButtonKey: String get() = POSITIVE_BUTTON_ARG

        public val titleKey: String get() = TITLE_ARG
        public val tag: String get() = TAG
    }
}
