/*
 * Collects a birth date in a bottom sheet that cannot be cancelled, checks that it is plausible,
 * and stores it as epoch milliseconds in BatteryMonitorService.ageCheckTimestamp and in the
 * default SharedPreferences, together with an outside-EEA flag. Text watchers move focus from
 * month to day to year as digits are typed. The keyboard's done action on the year field fills in
 * missing parts and expands two-digit years, then validates. The OK button validates again, builds
 * the date, saves it and then runs the caller's callback. The age helpers read the stored
 * timestamp, treat Long.MAX_VALUE as no date, and count years as 365 days.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AgeGate {
    /**
     * Returns true only when the strings form a real date that is not in the present year, not in
     * the future, and between 3*365 and 70000 days before now.
     */
    private static boolean isPlausibleBirthDate(String day, String month, String year) {
        if (TextUtils.isEmpty(day) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year))
            return false;

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // With lenient parsing off, impossible dates such as 02/30/2001 throw instead of rolling
        // over into March, so they fail here.
        dateFormat.setLenient(false);
        try {
            // Day and month are padded with AppUtils.padZero and joined as MM/dd/yyyy; a parse
            // failure is logged and counts as implausible.
            dateFormat.parse(AppUtils.padZero(month) + "/" + AppUtils.padZero(day) + "/" + year);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        // The only caller passes strings it has already checked to be digits only.
        int dayInt = Integer.parseInt(day);
        int monthInt = Integer.parseInt(month);
        int yearInt = Integer.parseInt(year);

        // The present date is cut to midnight so that a birthday earlier today, which is also
        // built at midnight, does not count as after it.
        Calendar presentDate = Calendar.getInstance();
        presentDate.set(Calendar.HOUR_OF_DAY, 0);
        presentDate.set(Calendar.MINUTE, 0);
        presentDate.set(Calendar.SECOND, 0);
        presentDate.set(Calendar.MILLISECOND, 0);

        int presentYear = presentDate.get(Calendar.YEAR);
        int presentMonth = presentDate.get(Calendar.MONTH);
        int presentDay = presentDate.get(Calendar.DAY_OF_MONTH);

        // disallow the present year
        if (yearInt == presentYear) {
            return false;
        }

        if (monthInt > 12) {
            return false;
        }

        Calendar birthdayDate = Calendar.getInstance();
        birthdayDate.set(Calendar.YEAR, yearInt);
        // Calendar months are zero-based, so the entered month is shifted down by one.
        birthdayDate.set(Calendar.MONTH, monthInt - 1);
        birthdayDate.set(Calendar.DAY_OF_MONTH, dayInt);
        birthdayDate.set(Calendar.HOUR_OF_DAY, 0);
        birthdayDate.set(Calendar.MINUTE, 0);
        birthdayDate.set(Calendar.SECOND, 0);
        birthdayDate.set(Calendar.MILLISECOND, 0);

        // disallow birthday date later than present date
        if (birthdayDate.after(presentDate)) {
            return false;
        }

        // currentDate keeps the current time of day. daysDiff therefore includes the hours of
        // today, and toDays rounds down.
        Calendar currentDate = Calendar.getInstance();
        final long daysDiff = daysBetween(birthdayDate, currentDate);

        // disallow age under 3 years
        final long n3YearsDays = 3 * 365;

        // Leap days are not counted: three calendar years that span a Feb 29 are 1096 days, which
        // is more than 1095 and passes.
        if (daysDiff < n3YearsDays) {
            return false;
        }

        // disallow implausibly old birthdays
        final long maxAgeDays = 70000;

        // 70000 days is roughly 191 years of 365 days.
        if (daysDiff > maxAgeDays) {
            return false;
        }

        return true;
    }

    // Is present date is older than 'N' years from birthday date?
    public static boolean isOlderThanYears(int limit) {
        // Stays false when no birth date is stored, that is, when ageCheckTimestamp is
        // Long.MAX_VALUE.
        boolean result = false;

        if (BatteryMonitorService.ageCheckTimestamp != Long.MAX_VALUE) {
            Calendar currentDate = Calendar.getInstance();
            Calendar birthdayDate = Calendar.getInstance();
            birthdayDate.setTimeInMillis(BatteryMonitorService.ageCheckTimestamp);
            // Years are 365 days, so a limit of 18 becomes 6570 days.
            long limitDays = limit * 365;
            long daysDiff = daysBetween(birthdayDate, currentDate);

            // The test is strictly greater, so being exactly limitDays days old still returns
            // false.
            if (daysDiff > limitDays) {
                result = true;
            }
        }

        return result;
    }

    public static long daysBetween(Calendar fromDate, Calendar toDate) {
        // Math.abs makes the argument order irrelevant, and toDays truncates, so 47 hours count as
        // 1 day.
        return TimeUnit.MILLISECONDS.toDays(Math.abs(toDate.getTimeInMillis() - fromDate.getTimeInMillis()));
    }

    public static float getAgeInYears() {
        // -999 is returned when no birth date is stored.
        float result = -999;

        if (BatteryMonitorService.ageCheckTimestamp != Long.MAX_VALUE) {
            Calendar currentDate = Calendar.getInstance();
            Calendar birthdayDate = Calendar.getInstance();
            birthdayDate.setTimeInMillis(BatteryMonitorService.ageCheckTimestamp);
            long daysDiff = daysBetween(birthdayDate, currentDate);
            // For example, 9131 days divided by 365 gives about 25.02 years.
            result = (daysDiff/365f);
        }

        return result;
    }

    /**
     * Starts from the current instant, zeroes the time of day and sets the date fields. Its only
     * caller passes texts that validateInputs accepted, so no rollover is expected.
     */
    private static Calendar buildCalendar(String day, String month, String year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(year));

        return calendar;
    }

    private static String readText(TextInputEditText txt) {
        // Returns an empty string when the field or its text is null, or when reading it throws.
        String val = "";
        try {
            if (txt != null && txt.getText() != null) {
                val = txt.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    private static void saveBirthDate(Context context, long birthDate, boolean isOutsideEea) {
        // A null context skips saving entirely.
        if (context == null) return;

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            // The static fields are assigned before the preferences are written. If the write
            // throws, memory already holds the new values while storage does not.
            BatteryMonitorService.ageCheckTimestamp = birthDate;
            editor.putLong("agecheckbirthdatetimestampnum", BatteryMonitorService.ageCheckTimestamp);
            BatteryMonitorService.isOutsideEea = isOutsideEea;
            editor.putBoolean("boutsideeea", BatteryMonitorService.isOutsideEea);
            // commit writes synchronously, so the stored values are on disk before the caller goes
            // on to run onSaved.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed until a valid date is entered. onSaved runs only after a valid
     * save.
     */
    public static void showAgeGate(Context context, Runnable onSaved, boolean isOutsideEea) {
        // With a null context, no dialog appears and onSaved never runs.
        if (context == null) return;

        final BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_age_gate_dialog);
        dialog.setCancelable(false);
        final Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        final Button btnAgeOk = dialog.findViewById(R.id.btnAgeOk);
        final TextInputEditText txtMonth = dialog.findViewById(R.id.txtMonth);
        final TextInputEditText txtDay = dialog.findViewById(R.id.txtDay);
        final TextInputEditText txtYear = dialog.findViewById(R.id.txtYear);
        final TextView tvErrorMessage = dialog.findViewById(R.id.tvErrorMessage);
        // Holds the last text seen for month and day, so each watcher can tell a deletion (shorter
        // text) from typing.
        final Hashtable<String, String> previousValues = new Hashtable<>();
        previousValues.put("txtMonth", "");
        previousValues.put("txtDay", "");
        // While flag.enabled is true, both watchers ignore changes. It is set around the
        // programmatic pre-fill of "01" so that this fill does not move focus.
        final Flag flag = new Flag();

        // If any of these views is missing, no listeners are attached, but the dialog is still
        // shown and cannot be dismissed by the user.
        if (txtDay != null &&
                txtMonth != null &&
                txtYear != null && tvErrorMessage != null && btnAgeOk != null) {
            txtMonth.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (flag.enabled) return;

                        String previousVal = previousValues.get("txtMonth");
                        if (previousVal == null) previousVal = "";

                        String s2 = s.toString();

                        // On a deletion, only the remembered value is updated and focus stays put,
                        // so the user can edit backward.
                        if (previousVal.length() > s2.length()) {
                            // do nothing when deleting
                            previousValues.put("txtMonth", s.toString());
                            return;
                        }

                        // Two characters move focus to the day field whether or not they are
                        // digits.
                        if (s2.length() == 2) {
                            // jump to txtDay once two digits are entered
                            txtDay.requestFocus();
                        } else if (s2.length() == 1) {
                            // a first digit of 2 or more is already a complete month
                            if (TextUtils.isDigitsOnly(s) && Integer.parseInt(s.toString()) > 1) {
                                txtDay.requestFocus();
                            }
                        }

                        previousValues.put("txtMonth", s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            txtDay.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (flag.enabled) return;

                        String previousVal = previousValues.get("txtDay");
                        if (previousVal == null) previousVal = "";

                        String s2 = s.toString();

                        if (previousVal.length() > s2.length()) {
                            // do nothing when deleting
                            previousValues.put("txtDay", s.toString());
                            return;
                        }

                        // Mirrors the month watcher, with the year field as the next target.
                        if (s.length() == 2) {
                            // jump to txtYear once two digits are entered
                            txtYear.requestFocus();
                        } else if (s.length() == 1) {
                            // a first digit of 4 or more is already a complete day
                            if (TextUtils.isDigitsOnly(s) && Integer.parseInt(s.toString()) > 3) {
                                txtYear.requestFocus();
                            }
                        }

                        previousValues.put("txtDay", s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            txtYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The error is hidden for any editor action, not only for done.
                    tvErrorMessage.setVisibility(View.GONE);

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            // These strings are read before the pre-fill below, so sDay and sMonth
                            // keep their original, possibly empty, values.
                            String sDay = txtDay.getText().toString().trim();
                            String sMonth = txtMonth.getText().toString().trim();
                            String sYear = v.getText().toString().trim();

                            // pre-fill missing data
                            if (!TextUtils.isEmpty(sYear)) {
                                flag.enabled = true;

                                if (TextUtils.isEmpty(sDay)) {
                                    txtDay.setText("01");
                                }

                                if (TextUtils.isEmpty(sMonth)) {
                                    txtMonth.setText("01");
                                }

                                flag.enabled = false;
                            }

                            // fill date
                            if (TextUtils.isDigitsOnly(sYear) && sYear.length() > 0) {
                                int year = Integer.parseInt(sYear);

                                String y = "";

                                if (year >= 50 && year < 100) {
                                    y = "19" + sYear;

                                    txtYear.setText(y);
                                    txtYear.setSelection(txtYear.getText().length());
                                    btnAgeOk.requestFocus();
                                } else if (year >= 0 && year < 15) {
                                    year = year + 2000;

                                    y = year + "";

                                    txtYear.setText(y);
                                    txtYear.setSelection(txtYear.getText().length());
                                    btnAgeOk.requestFocus();
                                }
                            }

                            // The result is ignored here. This call only shows any error, and
                            // saving happens only through the OK button.
                            validateInputs(context, tvErrorMessage, txtMonth, txtDay, txtYear);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning false leaves the action unconsumed, so the system's default
                    // handling for it still runs.
                    return false;
                }
            });

            btnAgeOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The toolbar is hidden in landscape and shown in portrait each time OK is
                        // pressed.
                        if (AppUtils.isPortrait(context) == false) {
                            toolbar.setVisibility(View.GONE);
                        } else {
                            toolbar.setVisibility(View.VISIBLE);
                        }

                        tvErrorMessage.setVisibility(View.GONE);

                        // Validation reads the fields again, so any text changed since the done
                        // action is checked anew.
                        if (validateInputs(context, tvErrorMessage, txtMonth, txtDay, txtYear)) {
                            Calendar birthDate = buildCalendar(txtDay.getText().toString().trim(),
                                    txtMonth.getText().toString().trim(), txtYear.getText().toString().trim());

                            // The birth date is saved before onSaved runs, so onSaved can read
                            // the new ageCheckTimestamp.
                            saveBirthDate(context, birthDate.getTimeInMillis(), isOutsideEea);

                            if (context != null) {
                                // onSaved is skipped when the context is not an
                                // AppCompatActivity or is finishing, but the dialog is still
                                // dismissed.
                                if (context instanceof AppCompatActivity) {
                                    if (((AppCompatActivity) context).isFinishing() == false) {
                                        if (onSaved != null) {
                                            onSaved.run();
                                        }
                                    }
                                }
                            }

                            // Reached only after valid input. If onSaved throws, the exception is
                            // caught below and the dialog stays open, with the date already saved.
                            dialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Shown even when the views were not found.
        dialog.show();
    }

    /**
     * Returns true only when the fields are non-empty, the year has at least four characters, all
     * three fields are digits and isPlausibleBirthDate accepts the date. In other cases it may
     * write a message to tvErrorMessage.
     */
    private static boolean validateInputs(final Context context,
                                          final TextView tvErrorMessage,
                                          final TextInputEditText txtMonth,
                                          final TextInputEditText txtDay,
                                          TextInputEditText txtYear) {
        boolean isValid = false;

        if (tvErrorMessage != null &&
                txtDay != null &&
                txtMonth != null &&
                txtYear != null) {
            try {
                tvErrorMessage.setVisibility(View.GONE);
                String sYear = readText(txtYear);
                String sMonth = readText(txtMonth);
                String sDay = readText(txtDay);

                // When all three fields are empty, no error is shown. Focus goes to the month
                // field instead.
                if (sDay.length() == 0 && sMonth.length() == 0 && sYear.length() == 0) {
                    txtMonth.requestFocus();
                    Handler handler = new Handler(Looper.getMainLooper());

                    // The keyboard is toggled 300 ms later on the main looper, and only if the
                    // context is an Activity that is not finishing.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (context != null) {
                                    if (context instanceof Activity) {
                                        if (!((Activity) context).isFinishing()) {
                                            AppUtils.toggleSoftKeyboard(context);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);

                } else {
                    // A year with a missing day or month gets the generic invalid-date message.
                    // The done action pre-fills these fields only when a year was present.
                    if (sDay.length() == 0 || sMonth.length() == 0 ) {
                        tvErrorMessage.setVisibility(View.VISIBLE);
                        tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));
                    } else {
                        if (sYear.length() < 4) {
                            // The short year is selected so that the next keystrokes replace it.
                            txtYear.selectAll();
                            tvErrorMessage.setVisibility(View.VISIBLE);
                            tvErrorMessage.setText(context.getString(R.string.year_error));
                        } else if (TextUtils.isDigitsOnly(sMonth) &&
                                TextUtils.isDigitsOnly(sDay) &&
                                TextUtils.isDigitsOnly(sYear)) {
                            // The plausibility check runs only after every field is known to be
                            // digits only, which keeps its parseInt calls from seeing other
                            // characters.
                            if (isPlausibleBirthDate(sDay, sMonth, sYear)) {
                                tvErrorMessage.setVisibility(View.GONE);
                                isValid = true;
                            } else {
                                tvErrorMessage.setVisibility(View.VISIBLE);
                                tvErrorMessage.setText(context.getString(R.string.please_enter_your_real_birthday));
                            }
                        } else if (sYear.length() < 4) {
                            tvErrorMessage.setVisibility(View.VISIBLE);
                            tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and the method returns false, so the dialog stays open.
                e.printStackTrace();
            }
        }

        return isValid;
    }
}
