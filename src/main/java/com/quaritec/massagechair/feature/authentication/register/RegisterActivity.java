/*
 * Runs the sign-up screen. It collects email, password, names, phone code and number, gender and
 * date of birth, then validates them. It asks the server whether the email is taken and, if not,
 * passes a UserProfile to authPresenter.register. initView binds the views, loads the call-code
 * list from a language-specific asset, and prefills the form when the launch intent carries
 * Facebook extras. Input is copied into the upper-case fields only when the create button is
 * pressed, and wrapInputToProfile reads those fields, so it must run after that copy. Gender and
 * call code are chosen from popup dropdowns, and the date of birth from a dialog that yields both
 * a dd/MM/yyyy label and a yyyy-MM-dd value.
 */
package com.quaritec.massagechair.feature.authentication.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.adapter.SpinnerDropDownAdapter;
import com.quaritec.massagechair.feature.authentication.AuthenticationActivity;
import com.quaritec.massagechair.feature.authentication.common.FacebookActivity;
import com.quaritec.massagechair.feature.authentication.common.InputValidator;
import com.quaritec.massagechair.feature.authentication.login.LoginActivity;
import com.quaritec.massagechair.feature.dialog.DateDialog;
import com.quaritec.massagechair.feature.info.TermsOfServiceActivity;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.InternetUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Builds on FacebookActivity, which supplies the str_fb_* fields, compositeDisposable, osimApi,
 * authPresenter and the loading dialog calls used here. A non-null str_fb_social_id puts the form
 * into Facebook mode, where the password checks are skipped.
 */
public class RegisterActivity extends FacebookActivity {

    /**
     * Display labels for the gender dropdown, filled in initEmailRegister with Chinese or English
     * words. Index 0 is male and index 1 is female, which the Facebook prefill relies on.
     */
    private ArrayList<String> al_gender = new ArrayList<>();

    /**
     * Seeded with today's date each time the date dialog opens. month keeps Calendar's zero-based
     * value, so March is 2.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Two-digit, zero-padded month and day of the current pick, such as "03" and "05". Both the
     * picker listener and the done button use them.
     */
    private String month_str, day_str;
    private String str_phone_code = "+65";
    /**
     * The yyyy-MM-dd date sent as date of birth; it stays empty if the date dialog's done button
     * is never pressed.
     */
    private String str_date_dob_api = "";
    private String time = "";
    private String date_dob_select_showfromat = "";

    /**
     * Parallel to al_country_name_phn_code: the same index holds the code id that is picked and
     * the label that is shown.
     */
    private ArrayList<String> al_country_phn_code = new ArrayList<>();
    private ArrayList<String> al_country_name_phn_code = new ArrayList<>();
    private TextView tv_email_exists;
    /**
     * Snapshot of the form taken when the create button is pressed. checkExistEmail and
     * wrapInputToProfile read these fields rather than the views, and the focus listener also
     * overwrites EMAIL.
     */
    private String EMAIL, PWD, CPWD, FIRSTNAME, LASTNAME, PHONENO, PHONE_CODE, GENDER;

    private EditText et_emailaddress;
    private EditText et_firstname;
    private EditText et_lastname;
    private EditText et_password;
    private EditText et_phoneno;
    private EditText et_prod;
    private EditText et_retypepwd;
    private TextView tv_create_pro_confirm_pass_ck;
    private TextView tv_create_pro_email_add_ck;
    private TextView tv_create_pro_first_name_ck;
    private TextView tv_create_pro_gender;
    private TextView tv_create_pro_last_name_ck;
    private TextView tv_create_pro_pass_ck;
    private TextView tv_create_pro_phn_code;
    private TextView tv_dob;
    TextView tv_promo_code_apply_bt;
    TextView tv_star_dob;
    TextView tv_star_email;
    TextView tv_star_firstname;
    TextView tv_star_lastname;
    TextView tv_star_phone;
    TextView tv_star_prod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        initView();

    }

    /**
     * Builds a plain intent with no extras, so the screen starts in email mode.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, RegisterActivity.class);
    }

    private void initView() {

        // Back closes this screen; the three legal links below all open the same terms screen.
        findViewById(R.id.back_btn).setOnClickListener((v) -> finish());

        findViewById(R.id.tv_terms).setOnClickListener(v -> startActivity(TermsOfServiceActivity.newIntent(this)));

        findViewById(R.id.tv_privacy).setOnClickListener(v -> startActivity(TermsOfServiceActivity.newIntent(this)));

        findViewById(R.id.tv_mobile_terms).setOnClickListener(v -> startActivity(TermsOfServiceActivity.newIntent(this)));

        // Views must be bound and al_gender filled before the Facebook prefill below reads the
        // et_* fields and al_gender.get(0) or get(1).
        initEmailRegister();
        initFacebookRegister();

        populateCountryCallCode();

        Intent intent = getIntent();

        // The Facebook social id extra marks a sign-up handed over from Facebook login. Its
        // presence also makes the create button skip the password checks.
        if (intent.getStringExtra("str_fb_social_id") != null) {
            str_fb_social_id = intent.getStringExtra("str_fb_social_id");
            str_fb_email = intent.getStringExtra("str_fb_email");
            str_fb_first_name = intent.getStringExtra("str_fb_first_name");
            str_fb_last_name = intent.getStringExtra("str_fb_last_name");
            str_fb_gender = intent.getStringExtra("str_fb_gender");
            et_firstname.setText(str_fb_first_name);
            et_emailaddress.setText(str_fb_email);
            et_lastname.setText(str_fb_last_name);
            // Email is locked to the Facebook value. The separator, the Facebook button and the
            // password block are hidden.
            et_emailaddress.setFocusable(false);
            et_emailaddress.setClickable(false);
            findViewById(R.id.ll_create_pro_or_line).setVisibility(View.GONE);
            findViewById(R.id.fl_create_new_profile_fb).setVisibility(View.GONE);
            findViewById(R.id.ll_create_new_pro_pass_lout).setVisibility(View.GONE);
            // Gender is chosen by text length. A 4-character value such as "male" selects the
            // first label, and a 6-character value such as "female" selects the second. Any other
            // length leaves the field as laid out.
            if (str_fb_gender.length() == 4) {
                tv_create_pro_gender.setText(al_gender.get(0));
            } else if (str_fb_gender.length() == 6) {
                tv_create_pro_gender.setText(al_gender.get(1));
            }
        }
    }

    private void initFacebookRegister() {
        findViewById(R.id.fl_create_new_profile_fb).setOnClickListener(v -> launchFacebookAuth());
    }

    private void initEmailRegister() {
        et_emailaddress = findViewById(R.id.et_emailaddress);
        et_password = findViewById(R.id.et_password);
        et_retypepwd = findViewById(R.id.et_retypepwd);
        et_firstname = findViewById(R.id.et_firstname);
        et_lastname = findViewById(R.id.et_lastname);
        et_phoneno = findViewById(R.id.et_phoneno);
        tv_dob = findViewById(R.id.tv_dob);
        tv_dob.setOnClickListener(v -> showDateDialog());

        tv_create_pro_phn_code = findViewById(R.id.tv_create_pro_phn_code);
        tv_create_pro_phn_code.setOnClickListener(view -> showCountryCallCode());

        tv_create_pro_gender = findViewById(R.id.tv_create_pro_gender);
        tv_create_pro_gender.setOnClickListener(view -> showGenderDropdown());

        // Labels follow the app language. The create button maps the Chinese labels back to "Male"
        // and "Female", so either label set sends English words.
        if (AppLanguage.isChinese()) {
            al_gender.add("男");
            al_gender.add("女");
        } else {
            al_gender.add("Male");
            al_gender.add("Female");
        }

        // The adapter wraps al_gender, so it is built after the two labels are added.
        gender_DD_Adapter = new SpinnerDropDownAdapter(this, al_gender);

        tv_create_pro_email_add_ck = findViewById(R.id.tv_create_pro_email_add_ck);
        tv_create_pro_pass_ck = findViewById(R.id.tv_create_pro_pass_ck);
        tv_create_pro_confirm_pass_ck = findViewById(R.id.tv_create_pro_confirm_pass_ck);
        tv_create_pro_first_name_ck = findViewById(R.id.tv_create_pro_first_name_ck);
        tv_create_pro_last_name_ck = findViewById(R.id.tv_create_pro_last_name_ck);

        tv_email_exists = findViewById(R.id.email_exists);
        tv_star_email = findViewById(R.id.tv_star_email);
        tv_star_firstname = findViewById(R.id.tv_star_firstname);
        tv_star_lastname = findViewById(R.id.tv_star_lastname);
        tv_star_phone = findViewById(R.id.tv_star_phone);
        // Tapping one of these fields hides its required-field star; the create button shows the
        // name stars again on failure.
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.et_emailaddress:
                    tv_star_email.setVisibility(View.GONE);
                    break;
                case R.id.et_firstname:
                    tv_star_firstname.setVisibility(View.GONE);
                    break;
                case R.id.et_lastname:
                    tv_star_lastname.setVisibility(View.GONE);
                    break;
                case R.id.et_phoneno:
                    tv_star_phone.setVisibility(View.GONE);
                    break;
            }
        };
        et_emailaddress.setOnClickListener(listener);
        et_firstname.setOnClickListener(listener);
        et_lastname.setOnClickListener(listener);
        et_phoneno.setOnClickListener(listener);

        // Validates in a fixed order and stops at the first failure, showing only that field's
        // error. It then checks connectivity before the server email check.
        findViewById(R.id.tv_create_new_pro_create_profile_bt).setOnClickListener(view -> {
            // Clears the markers from any earlier attempt so only the current failure shows.
            tv_create_pro_email_add_ck.setVisibility(View.INVISIBLE);
            tv_create_pro_pass_ck.setVisibility(View.INVISIBLE);
            tv_create_pro_confirm_pass_ck.setVisibility(View.INVISIBLE);

            tv_star_firstname.setVisibility(View.GONE);
            tv_star_lastname.setVisibility(View.GONE);
            tv_create_pro_first_name_ck.setVisibility(View.GONE);
            tv_create_pro_last_name_ck.setVisibility(View.GONE);

            EMAIL = et_emailaddress.getText().toString().trim().toLowerCase();
            PWD = et_password.getText().toString().trim();
            CPWD = et_retypepwd.getText().toString().trim();
            FIRSTNAME = et_firstname.getText().toString().trim();
            LASTNAME = et_lastname.getText().toString().trim();
            PHONE_CODE = tv_create_pro_phn_code.getText().toString().trim();
            PHONE_CODE = PHONE_CODE.isEmpty() ? "+65" : PHONE_CODE;
            PHONENO = et_phoneno.getText().toString().trim();

            // Maps the Chinese labels to English; any other text, including an English label, is
            // sent as shown.
            if (tv_create_pro_gender.getText().toString().equalsIgnoreCase("男")) {
                GENDER = "Male";
            } else if (tv_create_pro_gender.getText().toString().equalsIgnoreCase("女")) {
                GENDER = "Female";
            } else {
                GENDER = tv_create_pro_gender.getText().toString();
            }

            if (!InputValidator.isValidEmail(EMAIL)) {

                tv_create_pro_email_add_ck.setVisibility(View.VISIBLE);
                return;
            } else {
                // The password and its retype are checked only for email sign-up; a Facebook
                // sign-up has the password block hidden.
                if (str_fb_social_id == null) {
                    if (!InputValidator.isValidPassword(PWD)) {
                        tv_create_pro_pass_ck.setVisibility(View.VISIBLE);
                        return;
                    } else if (!PWD.equals(CPWD)) {
                        tv_create_pro_confirm_pass_ck.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
            // First and last name must be non-empty; phone number and date of birth are not
            // checked here.
            if (InputValidator.isEmptyInput(FIRSTNAME)) {
                tv_star_firstname.setVisibility(View.VISIBLE);
                tv_create_pro_first_name_ck.setVisibility(View.VISIBLE);

                return;
            } else if (InputValidator.isEmptyInput(LASTNAME)) {

                tv_star_lastname.setVisibility(View.VISIBLE);
                tv_create_pro_last_name_ck.setVisibility(View.VISIBLE);

                return;
            }
            // Without a connection, only a toast is shown and nothing is sent.
            if (InternetUtil.checkInternetConnection(this))
                checkExistEmail();
            else
                Toast.makeText(this, getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        });
        checkExistEmailAfterLosingFocus();
    }

    /**
     * Server check before registering. Message code 1 means the email is taken and stops with a
     * toast; any other code goes on to registration.
     */
    private void checkExistEmail() {
        showLoadingDialog();
        JsonObject object = new JsonObject();
        object.addProperty("email", EMAIL);
        compositeDisposable.add(osimApi.checkExistEmail(RequestHelper.create(object))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if (s.getMessageCode() == 1) {
                        dismissLoadingDialog();
                        final Toast toast = Toast.makeText(this, R.string.email_exists, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
                        toast.show();
                    } else {
                        // Builds the profile from the fields captured by the create button.
                        authPresenter.register(wrapInputToProfile());
                    }
                }, e -> {
                    // A network or parsing failure ends the attempt with a connection-error toast,
                    // and nothing is registered.
                    dismissLoadingDialog();
                    Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }));
    }

    /**
     * Sets up the early duplicate-email hint: it checks the email whenever the field loses focus
     * and lets the hint link to login.
     */
    private void checkExistEmailAfterLosingFocus() {
        tv_email_exists.setOnClickListener(view -> {
            // The last intent ends up on top, so login opens above the authentication screen. That
            // screen is reused through CLEAR_TOP and SINGLE_TOP, and back from login returns to
            // it.
            startActivities(new Intent[]{
                    AuthenticationActivity.newIntent(this, false).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    LoginActivity.newIntent(RegisterActivity.this)});
        });
        et_emailaddress.setOnFocusChangeListener((v, hasFocus) -> {
            // Only a well-formed email is checked after focus leaves the field. Errors are
            // ignored, so the hint keeps its last state.
            if (!hasFocus) {
                EMAIL = et_emailaddress.getText().toString().trim().toLowerCase();
                if (InputValidator.isValidEmail(EMAIL)) {
                    JsonObject object = new JsonObject();
                    object.addProperty("email", EMAIL);
                    compositeDisposable.add(osimApi.checkExistEmail(RequestHelper.create(object))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(s -> {
                                // Code 1 shows the taken-email hint and any other code hides it,
                                // the same meaning checkExistEmail uses.
                                if (s.getMessageCode() == 1) {
                                    tv_email_exists.setVisibility(View.VISIBLE);
                                } else {
                                    tv_email_exists.setVisibility(View.GONE);
                                }
                            }, e -> {
                            }));
                }
            }
        });
    }

    /**
     * Copies the snapshot fields and the API date string into a new UserProfile; the date is empty
     * when no date was confirmed.
     */
    private UserProfile wrapInputToProfile() {
        UserProfile profile = new UserProfile();
        profile.setFirstName(FIRSTNAME);
        profile.setLastName(LASTNAME);
        // PHONE_CODE is never empty; the create button falls back to "+65". The text is expected
        // to start with '+' followed by digits, so "+65" becomes 65. A label without the leading
        // '+' would lose its first digit, and any non-digit left after the first character makes
        // Integer.valueOf throw.
        profile.setPhoneCode(Integer.valueOf(PHONE_CODE.substring(1)));
        profile.setPassword(PWD);
        profile.setEmail(EMAIL);
        profile.setPhoneNumber(PHONENO);
        profile.setDateOfBirth(str_date_dob_api);
        profile.setGender(GENDER);

        return profile;
    }

    /**
     * Opens a date dialog preset to today. The picker updates a preview text, and only the done
     * button commits the date to tv_dob and str_date_dob_api.
     */
    private void showDateDialog() {
        DateDialog dialog = new DateDialog(this);
        final DatePicker datePicker;

        datePicker = dialog.findViewById(R.id.dpicker_sales_Issue_date_from);
        TextView done, cancel;
        final EditText et_date;
        done = dialog.findViewById(R.id.done);
        cancel = dialog.findViewById(R.id.cancel);
        et_date = dialog.findViewById(R.id.date_set);
        // Today's date seeds both the picker and the preview; adding 0 years leaves it unchanged.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 0);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // Month is zero-based, so one is added and the result padded to two digits: March gives 2,
        // then "03"; day 5 gives "05".
        if ((month + 1) < 10) {
            month_str = "0" + (month + 1);
        } else {
            month_str = Integer.toString(month + 1);
        }
        if (day < 10) {
            day_str = "0" + day;
        } else {
            day_str = Integer.toString(day);
        }

        // The display format is dd/MM/yyyy, for example "05/03/2024". The API value
        // str_date_dob_api is set from the same date when done is pressed.
        date_dob_select_showfromat = day_str + "/" + month_str + "/" + (year);


        et_date.setText(date_dob_select_showfromat);
        /* latest selectable date is today */


        c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));

        // Selection is capped by date, so any day after today cannot be picked.
        datePicker.setMaxDate(c.getTime()
                .getTime());


        // Each change rebuilds the padded strings and refreshes the preview text; tv_dob is
        // untouched until done is pressed.
        datePicker.init(year, month, day, (view, year, monthOfYear, dayOfMonth) -> {
            this.year = year;
            // Picker months are zero-based too: December arrives as 11 and is stored as "12".
            monthOfYear += 1;
            if (monthOfYear < 10) {
                month_str = "0" + monthOfYear;
            } else {
                month_str = "" + monthOfYear;
            }

            if (dayOfMonth < 10) {
                day_str = "0" + dayOfMonth;
            } else {
                day_str = "" + dayOfMonth;
            }
            time = this.year + "-" + month_str + "-" + day_str;
            date_dob_select_showfromat = day_str + "/" + month_str + "/" + this.year;
            // Example: 5 March 1990 gives the preview "05/03/1990" and the API value "1990-03-05".
            str_date_dob_api = this.year + "-" + month_str + "-" + day_str;
            et_date.setText(date_dob_select_showfromat);


        });


        // Done writes the preview to tv_dob and rebuilds the API string, so pressing it without a
        // change records today's date.
        done.setOnClickListener(view -> {

            tv_dob.setText(date_dob_select_showfromat);
            str_date_dob_api = this.year + "-" + month_str + "-" + day_str;
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Reused by each gender popup; the adapter is created once in initEmailRegister.
     */
    private ListView lv_dd_gender;
    private SpinnerDropDownAdapter gender_DD_Adapter;

    /**
     * Shows a focusable popup list under the gender field. Picking an entry sets GENDER and the
     * label, and a touch outside closes it.
     */
    private void showGenderDropdown() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(R.layout.dropdown_gender, (ViewGroup) findViewById(R.id.ll_gender_dropdown_list_lout));
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.transparent));
        // ACTION_OUTSIDE dismisses the popup and consumes the event; other touches pass through to
        // the list.
        popupWindow.setTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                popupWindow.dismiss();
                return true;
            }
            return false;
        });

        // Minus one dp in pixels, for example -2 at density 2.0, so the list overlaps the field's
        // bottom edge by one dp.
        final int offset = (int) (-1 * getResources().getDisplayMetrics().density);
        popupWindow.showAsDropDown(tv_create_pro_gender, 0, offset);

        lv_dd_gender = popupView.findViewById(R.id.lv_dd_gender);

        lv_dd_gender.setAdapter(gender_DD_Adapter);

        lv_dd_gender.setOnItemClickListener((parent, view, position, id) -> {
            // GENDER gets the shown label, which may be Chinese; the create button rereads and
            // maps it anyway.
            GENDER = al_gender.get(position);
            tv_create_pro_gender.setText(GENDER);
            popupWindow.dismiss();
        });
    }

    private SpinnerDropDownAdapter country_code_DD_Adapter;

    /**
     * Same popup pattern as the gender dropdown, listing call-code labels. A pick stores the
     * matching id in str_phone_code and shows it on the code field, where the create button reads
     * it.
     */
    private void showCountryCallCode() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.dropdown_country_call_code, (ViewGroup) findViewById(R.id.ll_country_call_code_dropdown_list_lout));
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                popupWindow.dismiss();
                return true;
            }
            return false;
        });

        final int offset = (int) (-1 * getResources().getDisplayMetrics().density);
        popupWindow.showAsDropDown(tv_create_pro_phn_code, 0, offset);

        ListView lv_dd_country_call_code = popupView.findViewById(R.id.lv_dd_country_call_code);

        // The adapter is null if populateCountryCallCode could not read the asset, and the lists
        // are then empty.
        lv_dd_country_call_code.setAdapter(country_code_DD_Adapter);
        lv_dd_country_call_code.setOnItemClickListener((parent, view, position, id) -> {
            str_phone_code = al_country_phn_code.get(position);
            tv_create_pro_phn_code.setText(str_phone_code);
            popupWindow.dismiss();
        });

    }

    /**
     * Loads the call-code list from a language-specific asset JSON into the two parallel lists and
     * builds the dropdown adapter; initView calls it once.
     */
    private void populateCountryCallCode() {
        String jsonFilePath;

        // Traditional and Simplified Chinese each have their own file; every other language uses
        // the default file.
        switch (AppLanguage.getLanguageCode()) {
            case AppLanguage.CHINESE_TRADITIONAL_CODE:
                jsonFilePath = "country/country_code_tc.json";
                break;
            case AppLanguage.CHINESE_SIMPLIFIED_CODE:
                jsonFilePath = "country/country_code_sc.json";
                break;
            default:
                jsonFilePath = "country/country_code.json";
        }

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open(jsonFilePath)))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators; JSON parsing does not need the line breaks.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            Gson gson = new Gson();
            // Gson maps the whole text onto CountryCallCodeResponse. Its country list is walked in
            // order, so list positions match dropdown rows.
            CountryCallCodeResponse response = gson.fromJson(stringBuilder.toString(), CountryCallCodeResponse.class);

            List<CountryCityModel> countryCityList = response.getCountryCityList();
            String id, fullCode;
            for (int i = 0; i < countryCityList.size(); i++) {
                id = countryCityList.get(i).getId();
                fullCode = countryCityList.get(i).getFullCode();
                // Both lists are filled at the same index, so a dropdown position picks the
                // matching id from al_country_phn_code while the user sees the fullCode label. The
                // id is what ends up as PHONE_CODE and must have the "+digits" form that
                // wrapInputToProfile expects.
                al_country_phn_code.add(id);
                al_country_name_phn_code.add(fullCode);
            }

            country_code_DD_Adapter = new SpinnerDropDownAdapter(RegisterActivity.this, al_country_name_phn_code);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
