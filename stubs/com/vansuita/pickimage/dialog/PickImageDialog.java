// Stand-in for the PickImage library, which is not served: a dialog with the title, a gallery
// button and a cancel button. The gallery button asks the system for an image from a headless
// fragment, copies it into the activity's cache dir and hands its path to the IPickResult.
package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickImageDialog extends Fragment {
    private static final int REQUEST_PICK = 7301;
    private PickSetup setup;
    private IPickResult onPickResult;

    public static PickImageDialog build(PickSetup setup) {
        PickImageDialog dialog = new PickImageDialog();
        dialog.setup = setup;
        return dialog;
    }

    public PickImageDialog show(final FragmentActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(setup.getTitle())
                .setPositiveButton(setup.getGalleryButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        activity.getSupportFragmentManager().beginTransaction().add(PickImageDialog.this, "PickImageDialog").commitNow();
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        startActivityForResult(intent, REQUEST_PICK);
                    }
                })
                .setNegativeButton(setup.getCancelText(), null)
                .show();
        return this;
    }

    public PickImageDialog setOnPickResult(IPickResult onPickResult) {
        this.onPickResult = onPickResult;
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) return;
        getFragmentManager().beginTransaction().remove(this).commit();
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null || data.getData() == null) {
            onPickResult.onPickResult(new PickResult(null, new IOException("No image was returned")));
            return;
        }
        // a local copy named after the picked image, as the picked file keeps its own name
        File file = new File(getActivity().getCacheDir(), data.getData().getLastPathSegment() + ".jpg");
        try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Cannot read " + data.getData());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException | SecurityException e) {
            onPickResult.onPickResult(new PickResult(null, e));
            return;
        }
        onPickResult.onPickResult(new PickResult(file.getPath(), null));
    }
}
