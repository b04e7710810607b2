/*
 * Static helpers that build a MaterialDialog on the given Context and show it at once. They cover
 * plain OK boxes for errors and info, and confirmation dialogs whose buttons run callbacks the
 * caller supplies. Nothing is returned, so any reaction to a button press must come through those
 * callbacks.
 */
package it.taltemex.mwm.Utility;

import android.content.Context;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.taltemex.mwm.R;

public class Dialogs {


    /**
     * Titled with R.string.attenzione and left cancelable, so back or an outside tap also closes
     * it; the OK callback does nothing extra.
     */
    public static void showDialogError(Context context, String message){
        new MaterialDialog.Builder(context)
                .content(message)
                .title(context.getString(R.string.attenzione))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                    }
                })
                .positiveText("OK")
                .show();
    }

    /**
     * Same shape as showDialogError but titled with R.string.info and non-cancelable, so the user
     * has to press OK.
     */
    public static void showDialogOK(Context context,String message){
        new MaterialDialog.Builder(context)
                .content(message)
                .title(context.getString(R.string.info))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                    }
                })
                .positiveText("OK")
                .show();
    }

    /**
     * Non-cancelable single-button dialog whose OK runs the caller's callback; the title is plain
     * text, not a resource id.
     */
    public static void showDialogButtonOK(Context context, String title, String message, MaterialDialog.SingleButtonCallback callback){
        new MaterialDialog.Builder(context)
                .title(title)
                .cancelable(false)
                .content(message)
                .onPositive(callback)
                .positiveText("OK")
                .show();
    }

    /**
     * SI runs on the positive button and NO on the negative one, with labels from R.string.SI and
     * R.string.NO; since the dialog is non-cancelable, one of these two buttons has to close it.
     */
    public static void showDialogButtonSINO(Context context, String title, String message, MaterialDialog.SingleButtonCallback SI,MaterialDialog.SingleButtonCallback NO){
        new MaterialDialog.Builder(context)
                .title(title)
                .cancelable(false)
                .content(message)
                .onPositive(SI)
                .positiveText(R.string.SI)
                .onNegative(NO)
                .negativeText(R.string.NO)
                .show();
    }



}
