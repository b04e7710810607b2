/*
 * Estimates daily calories from a height, a weight and an activity level picked in three spinners,
 * plus the age and sex code of the logged-in profile. onCreateView inflates the layout, builds the
 * activity labels, then calls initUI, initAltezzaKG and loadData in that order. loadData reads
 * MyApplication.user or, when that is null, waits for MyApplication.getUser; it fills the age, sex
 * and registration-date labels and keeps the age in a field. onClick turns the selected spinner
 * strings back into numbers, applies a fixed linear formula and an activity factor, and shows the
 * formatted result.
 */
package it.taltemex.mwm.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.taltemex.mwm.Interfaces.CallBackUser;
import it.taltemex.mwm.Model.User;
import it.taltemex.mwm.MyApplication;
import it.taltemex.mwm.R;
import it.taltemex.mwm.Utility.GenericUtility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalcoloCalorieFragment extends Fragment implements View.OnClickListener {


    View parent_view;
    TextView title_fragment;
    ImageView mela_calcola;
    TextView txt_sesso;
    TextView txt_eta;
    Spinner spinner_altezza;
    Spinner spinner_peso;
    Spinner spinner_attivita;
    TextView txt_kcal_calcolate;
    TextView txt_label_calorie_da_assumere_giorn;
    Button btn_registrto_da;
    /**
     * altezza and kg hold exactly the strings shown by the height and weight spinners, so onClick
     * can use a selected position as an index back into them.
     */
    String[] altezza=null;
    String[] kg=null;
    String[] type_attivita;
    /**
     * Age in years from the loaded profile. It stays -1 until loadData or its callback sets it,
     * and onClick uses it as it is.
     */
    int eta=-1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent_view = inflater.inflate(R.layout.fragment_calcolo_calorie, container, false);
        // Filled before initAltezzaKG because the activity spinner's adapter is built from this
        // array. Its order (attivita_leggera, attivita_media, attivita_intensa) fixes positions 0,
        // 1 and 2 as tested in onClick.
        type_attivita = new String[]{getString(R.string.attivita_leggera),getString(R.string.attivita_media),getString(R.string.attivita_intensa)};
        // initUI must run before initAltezzaKG and loadData, which both use the spinners and text
        // views it looks up.
        initUI();
        initAltezzaKG();
        loadData();

        return parent_view;
    }


    public void initUI(){
        title_fragment = (TextView) parent_view.findViewById(R.id.title_fragment);
        mela_calcola = (ImageView) parent_view.findViewById(R.id.mela_calcola);
        txt_sesso = (TextView) parent_view.findViewById(R.id.txt_sesso);
        spinner_altezza = (Spinner) parent_view.findViewById(R.id.spinner_altezza);
        spinner_peso = (Spinner) parent_view.findViewById(R.id.spinner_peso);
        spinner_attivita = (Spinner) parent_view.findViewById(R.id.spinner_attivita);
        txt_eta = (TextView) parent_view.findViewById(R.id.txt_eta);
        txt_kcal_calcolate = (TextView) parent_view.findViewById(R.id.txt_kcal_calcolate);
        txt_label_calorie_da_assumere_giorn  = (TextView) parent_view.findViewById(R.id.txt_label_calorie_da_assumere_giorn);
        title_fragment.setTypeface(MyApplication.oswald_bold);
        btn_registrto_da  = (Button) parent_view.findViewById(R.id.btn_registrto_da);
        // Only this image has a click listener, so tapping it is what triggers the calculation in
        // onClick.
        mela_calcola.setOnClickListener(this);
        btn_registrto_da.setTypeface(MyApplication.oswald_bold);
    }

    public void loadData(){
        User user= MyApplication.user;
        if (user!=null){
            // The age comes from GenericUtility.getAge, given the current time in milliseconds and
            // the profile's getEta value, and txt_eta shows the same result.
            eta=GenericUtility.getAge(new Date().getTime(),user.getEta());
            txt_eta.setText(String.valueOf(GenericUtility.getAge(new Date().getTime(),user.getEta())));
            // Sex code 0 shows the sesso_donna string and any other value shows sesso_uomo.
            // onClick uses the same test to pick its multipliers.
            if (user.getSesso() == 0)
                txt_sesso.setText(getString(R.string.sesso_donna));
            else
                txt_sesso.setText(getString(R.string.sesso_uomo));

            // The pattern uses the default locale, so the label shows the day, the full month name
            // and the year.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
            btn_registrto_da.setText("Iscritta dal " + simpleDateFormat.format(user.getData_iscrizione()));
        }
        else {
            // Without a cached profile, the same fields are filled later when getUser delivers
            // one. A null user leaves the age at -1 and the labels as inflated.
            MyApplication.getUser(getActivity(), new CallBackUser() {
                @Override
                public void getUserObject(User user) {
                    if (user != null) {
                        eta=GenericUtility.getAge(new Date().getTime(),user.getEta());
                        txt_eta.setText(String.valueOf(GenericUtility.getAge(new Date().getTime(),user.getEta())));
                        if (user.getSesso() == 0)
                            txt_sesso.setText(getString(R.string.sesso_donna));
                        else
                            txt_sesso.setText(getString(R.string.sesso_uomo));

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
                        btn_registrto_da.setText("Iscritta dal " + simpleDateFormat.format(user.getData_iscrizione()));
                    }
                }
            });
        }
    }

    public void initAltezzaKG(){
        List<String> list_altezza=new ArrayList<String>();
        // Heights run from 100 to 250 cm inclusive, 151 entries, so spinner position p means 100 +
        // p cm.
        for (int i=100;i<251;i++){
            list_altezza.add(String.valueOf(i)+" cm");
        }
        altezza = new String[list_altezza.size()];
        altezza = list_altezza.toArray(altezza);

        List<String> list_kg=new ArrayList<String>();
        // Weights run from 10 to 199 kg inclusive, 190 entries, so position p means 10 + p kg.
        for (int i=10;i<200;i++){
            list_kg.add(String.valueOf(i)+" kg");
        }

        kg = new String[list_kg.size()];
        kg = list_kg.toArray(kg);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, altezza);
        spinner_altezza.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, kg);
        spinner_peso.setAdapter(adapter2);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, type_attivita);
        spinner_attivita.setAdapter(adapter3);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mela_calcola:
                // Shows at most two decimals, with no grouping separator. The decimal mark follows
                // the default locale.
                DecimalFormat df = new DecimalFormat("#####.##");
                User user= MyApplication.user;
                // Sex and age come from the profile, so nothing is computed until it has loaded.
                if (user == null)
                    break;

                txt_label_calorie_da_assumere_giorn.setVisibility(View.VISIBLE);
                txt_kcal_calcolate.setVisibility(View.VISIBLE);

                // The unit and any whitespace are stripped before parsing, so "170 cm" becomes
                // "170" and then 170.
                int altezza_cm=Integer.parseInt(altezza[spinner_altezza.getSelectedItemPosition()].replaceAll("cm","").replaceAll("\\s",""));
                int kg_kg=Integer.parseInt(kg[spinner_peso.getSelectedItemPosition()].replaceAll("kg","").replaceAll("\\s",""));


                System.out.println(altezza_cm+"\n"+kg_kg);
                // Base value from weight, height and age. For example, 60 kg, 170 cm and age 30
                // give 655 + 576 + 306 - 141 = 1396.
                double calorie_calcolate=655 + (9.6*kg_kg) + (1.8*altezza_cm) - (4.7 * eta);


                // The base is scaled by a factor chosen by activity position and sex code. With
                // the example above, position 0 and code 0 give 1396 * 1.42 = 1982.32, shown as
                // "1982.32 kcal", or with a comma where the locale uses one.
                switch (spinner_attivita.getSelectedItemPosition()){
                    case 0:
                        if (user.getSesso()==0){
                            calorie_calcolate=calorie_calcolate*1.42;
                        }
                        else {
                            calorie_calcolate=calorie_calcolate*1.41;
                        }
                        break;
                    case 1:
                        if (user.getSesso()==0){
                            calorie_calcolate=calorie_calcolate*1.56;
                        }
                        else {
                            calorie_calcolate=calorie_calcolate*1.7;
                        }
                        break;
                    case 2:
                        if (user.getSesso()==0){
                            calorie_calcolate=calorie_calcolate*1.73;
                        }
                        else {
                            calorie_calcolate=calorie_calcolate*2.01;
                        }
                        break;
                }

                txt_kcal_calcolate.setText(df.format(calorie_calcolate)  + " kcal");
                break;
        }
    }
}
