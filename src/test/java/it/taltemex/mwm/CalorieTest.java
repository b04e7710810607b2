/*
 * Robolectric tests of the calorie calculator screen reached from NavActivity's drawer, plus two
 * GenericUtility helpers. Each test starts from a reset app state; openCalculator signs up a
 * profile, opens NavActivity and picks the calculator, and calculate then sets the height, weight
 * and activity spinners, taps the apple and reads the kcal text. The expected kcal values follow
 * from those inputs and the age of 30 the profile yields.
 */
package it.taltemex.mwm;

import static it.taltemex.mwm.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.taltemex.mwm.Activities.NavActivity;
import it.taltemex.mwm.Utility.GenericUtility;

@RunWith(RobolectricTestRunner.class)
public class CalorieTest {

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    /** The calculator from the drawer, for a 30-year-old account of the given sex. */
    private static View openCalculator(int sesso) {
        // The profile the calculator takes its age and sex from; without one the apple does
        // nothing, as the last calculator test shows.
        TestSupport.signUp("anna@example.com", "segreta1", "Anna", sesso);
        NavActivity nav = NavigationTest.openNav();
        NavigationTest.select(nav, R.id.nav_calcolo_calorie);
        return NavigationTest.shown(nav).getView();
    }

    /** 165 cm, 60 kg and the given activity, then the apple; the kcal text shown. */
    private static String calculate(View screen, int activity) {
        ((Spinner) screen.findViewById(R.id.spinner_altezza)).setSelection(65);
        ((Spinner) screen.findViewById(R.id.spinner_peso)).setSelection(50);
        ((Spinner) screen.findViewById(R.id.spinner_attivita)).setSelection(activity);
        // Height position 65 is 165 cm, since position 0 is 100 cm, and weight position 50 is 60
        // kg, since position 0 is 10 kg; idle lets posted work finish before the text is read.
        screen.findViewById(R.id.mela_calcola).performClick();
        idle();
        return text(screen, R.id.txt_kcal_calcolate);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void calculatorShowsAgeAndSexFromTheProfileAndTheKcalOnTheApple() {
        View screen = openCalculator(0);
        assertEquals("30", text(screen, R.id.txt_eta));
        assertEquals(screen.getContext().getString(R.string.sesso_donna), text(screen, R.id.txt_sesso));

        Spinner height = screen.findViewById(R.id.spinner_altezza);
        Spinner weight = screen.findViewById(R.id.spinner_peso);
        Spinner activity = screen.findViewById(R.id.spinner_attivita);
        // 151 heights run from 100 to 250 cm in steps of 1, and 190 weights start at 10 kg, so a
        // position maps to its value by adding 100 or 10.
        assertEquals(151, height.getCount());
        assertEquals("100 cm", height.getItemAtPosition(0));
        assertEquals("250 cm", height.getItemAtPosition(150));
        assertEquals(190, weight.getCount());
        assertEquals("10 kg", weight.getItemAtPosition(0));
        assertEquals(3, activity.getCount());
        assertEquals(screen.getContext().getString(R.string.attivita_intensa), activity.getItemAtPosition(2));

        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txt_kcal_calcolate).getVisibility());
        // 655 + 9.6 * 60 + 1.8 * 165 - 4.7 * 30 = 1387, light activity for a woman: * 1.42
        assertEquals("1969,54 kcal", calculate(screen, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_kcal_calcolate).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_label_calorie_da_assumere_giorn).getVisibility());
    }

    @Test
    public void formulaTakesTheFactorOfEachActivityAndSex() {
        View screen = openCalculator(0);
        // Dividing by the base of 1387 gives the woman's factors: 1969,54 / 1387 = 1.42, 2163,72 /
        // 1387 = 1.56 and 2399,51 / 1387 = 1.73. The comma is the decimal separator, and 2357,9
        // shows that a trailing zero is not printed.
        assertEquals("1969,54 kcal", calculate(screen, 0));
        assertEquals("2163,72 kcal", calculate(screen, 1));
        assertEquals("2399,51 kcal", calculate(screen, 2));

        // The new sex is used on the next tap without reopening the screen, so the calculator
        // reads the cached profile when the apple is clicked.
        MyApplication.user.setSesso(1);
        assertEquals("1955,67 kcal", calculate(screen, 0));
        assertEquals("2357,9 kcal", calculate(screen, 1));
        assertEquals("2787,87 kcal", calculate(screen, 2));
    }

    @Test
    public void ageCountsWholeYearsUpToTheBirthday() {
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.JUNE, 15, 10, 0, 0);
        long today = now.getTimeInMillis();
        // born(now, 30, 0) has the birthday today and gives 30, born(now, 30, 1) has it tomorrow
        // and gives 29, and born(now, 1, 1) is one day short of a year, so 0.
        assertEquals(30, GenericUtility.getAge(today, born(now, 30, 0)));
        assertEquals(29, GenericUtility.getAge(today, born(now, 30, 1)));
        assertEquals(30, GenericUtility.getAge(today, born(now, 30, -1)));
        assertEquals(0, GenericUtility.getAge(today, born(now, 1, 1)));
        // a birth time later in the day than now still counts the birthday today
        Calendar evening = (Calendar) now.clone();
        evening.add(Calendar.YEAR, -40);
        evening.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(40, GenericUtility.getAge(today, evening.getTimeInMillis()));
    }

    @Test
    public void theAppleComputesNothingWhileNoProfileIsThere() {
        // Signed in, but no Users/<uid> profile is written, unlike in openCalculator.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna@example.com", "segreta1");
        idle();
        NavActivity nav = NavigationTest.openNav();
        NavigationTest.select(nav, R.id.nav_calcolo_calorie);
        View screen = NavigationTest.shown(nav).getView();

        calculate(screen, 0);
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.txt_kcal_calcolate).getVisibility());
    }

    @Test
    public void currentTimestampSecondsAreExact() {
        // Both bounds are taken in whole seconds around the call, so the value must fall between
        // them even if a second ticks over meanwhile.
        long before = System.currentTimeMillis() / 1000;
        long seconds = Long.parseLong(GenericUtility.getOnlySecondOfCurrentTimeStamp());
        assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
    }

    /** Birth date: years before now, moved by days (1: birthday tomorrow, -1: yesterday). */
    private static long born(Calendar now, int years, int days) {
        // Cloned so the caller's now stays unchanged; years are subtracted first and days added
        // second, so born(now, 30, 1) is the day after the date 30 years ago.
        Calendar birth = (Calendar) now.clone();
        birth.add(Calendar.YEAR, -years);
        birth.add(Calendar.DAY_OF_MONTH, days);
        return birth.getTimeInMillis();
    }
}
