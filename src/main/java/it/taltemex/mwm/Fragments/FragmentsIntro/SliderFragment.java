/*
 * Shows one intro page: an image resource and a text set through the setters, shown when the view
 * is created. Both values go into the instance-state Bundle and are read back in onCreate, so a
 * page recreated by the system shows the same content. The setters only change fields; once the
 * view exists, a new value shows only the next time the view is built.
 */
package it.taltemex.mwm.Fragments.FragmentsIntro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;

public class SliderFragment extends Fragment {

    /**
     * Assigned in onCreateView and null before it runs.
     */
    public ImageView img_slider;
    public TextView text_slider;

    /**
     * Without setters being called, the page shows the placeholder image and empty text. A page
     * recreated by the system gets both back from its saved state.
     */
    public int resId_image = R.drawable.placeholder_swiper;
    public String testo_slider = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current field value is the default, so a missing key leaves the field unchanged.
        if (savedInstanceState != null) {
            resId_image = savedInstanceState.getInt("resId_image", resId_image);
            testo_slider = savedInstanceState.getString("testo_slider", testo_slider);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreate, or restored pages fall back to the defaults.
        outState.putInt("resId_image", resId_image);
        outState.putString("testo_slider", testo_slider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inf = inflater.inflate(R.layout.fragment_slider, container, false);

        img_slider = (ImageView) inf.findViewById(R.id.img_slider);
        text_slider = (TextView) inf.findViewById(R.id.text_slider);

        img_slider.setImageResource(resId_image);
        text_slider.setText(testo_slider);
        // Applies the shared typeface held in a static field of MyApplication.
        text_slider.setTypeface(MyApplication.nunito_light);

        return inf;
    }


    public int getResId_image() {
        return resId_image;
    }

    /**
     * Changes only the field; the ImageView is not updated if the view already exists.
     */
    public void setResId_image(int resId_image) {
        this.resId_image = resId_image;
    }

    public String getTesto_slider() {
        return testo_slider;
    }

    public void setTesto_slider(String testo_slider) {
        this.testo_slider = testo_slider;
    }
}
