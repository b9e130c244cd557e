/*
 * Shows the signed-in user's profile and lets them edit and submit it, in one of two modes chosen
 * by the ACTION argument. Edit mode fills the fields from the profile stored in DataRepository and
 * starts read-only. Facebook-registration mode starts editable and fills the fields from a
 * UserProfile passed in the arguments. Pressing Save copies the field text into the upper-case
 * members, checks the names, gets a token and posts the update. On success, edit mode saves the
 * profile locally and refreshes the greeting. Registration mode logs a sign-up and then checks the
 * product list to decide between the main screen and barcode scanning.
 */
package com.quaritec.massagechair.feature.authentication.editprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.adapter.SpinnerDropDownAdapter;
import com.quaritec.massagechair.feature.authentication.common.InputValidator;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.common.TokenAuth;
import com.quaritec.massagechair.feature.authentication.register.CountryCallCodeResponse;
import com.quaritec.massagechair.feature.authentication.register.CountryCityModel;
import com.quaritec.massagechair.feature.barcode.ScanBarCodeActivity;
import com.quaritec.massagechair.feature.dialog.DateDialog;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.response.ProductList;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.Analytics;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;
import com.quaritec.massagechair.util.Greeting;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditProfileFragment extends Fragment {

    public static final String TAG = "EditProfile";
    /**
     * Argument key whose value, one of the two action constants below, picks the setup in
     * prepareUi and the follow-up in onUpdateProfileSuccess.
     */
    public static final String ACTION = "ACTION";
    public static final String ACTION_EDIT_PROFILE = "EDIT_PROFILE";
    public static final String ACTION_FACEBOOK_REGISTER = "FACEBOOK_REGISTER";

    /**
     * These members are filled from the views when Save is pressed, and the request builder and
     * saveUserProfile read them afterwards, so they hold the last submitted values rather than the
     * live field text.
     */
    private String FIRST_NAME = "";
    private String LAST_NAME = "";
    private String PHONECODE;
    private String PHONENUMBER;
    private String EMAIL;
    private String GENDER;

    /**
     * Date parts shared between showDateDialog and its picker listener; month is zero-based, as
     * Calendar and DatePicker give it.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Date of birth as year-month-day text. It is written by the date dialog, then overwritten
     * from the date field on save, and left out of the request when empty.
     */
    String date_dob_select_showfromat = "";
    private String month_str, day_str;
    String time = "";

    //Country call Code
    private ArrayList<String> al_country_phn_code = new ArrayList<>();
    /**
     * Index-aligned with al_country_phn_code: the same position gives the label shown in the
     * dropdown and the code written to the field when that row is picked.
     */
    private ArrayList<String> al_country_name_phn_code = new ArrayList<>();
    /**
     * Localized gender labels in male, female order, backing the gender dropdown.
     */
    private ArrayList<String> al_gender = new ArrayList<>();

    private SpinnerDropDownAdapter gender_DD_Adapter;
    private SpinnerDropDownAdapter country_code_DD_Adapter;


    private TextView txtEmail;
    private TextView txtChangedPassword;
    private TextView txtDateOfBirth;
    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtphonenumber;
    private TextView tv_edit_pro_phn_code;
    private LinearLayout ll_edit_pro_phn_code;
    private LinearLayout ll_edit_profile_lout;
    private TextView txtGenderStatus;

    private LinearLayout account_settings;

    private TextView tv_viewpro_user_name;

    private TextView tv_create_pro_first_name_ck, tv_create_pro_last_name_ck, tv_star_firstname, tv_star_lastname;
    private TextView tv_my_pro_edit_pro;

    /**
     * Created on the first showLoadingDialog call and reused after that.
     */
    protected LoadingDialog loadingDialog;
    private OsimApi osimApi;
    /**
     * Holds every network subscription so that onDetach can dispose of them together.
     */
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    private String productSerialNumber = " ";

    /**
     * The API client is built once per fragment instance, before any view exists.
     */
    public EditProfileFragment() {
        osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // Views must be bound first, because every later step writes to these fields or sets
        // listeners on them.
        initView(view);
        populateCountryCallCode();
        initGenderDropdown();
        initActionBtn();
        prepareUi();
        return view;
    }

    private void initView(View view) {
        tv_viewpro_user_name = view.findViewById(R.id.tv_viewpro_user_name);
        txtEmail = view.findViewById(R.id.tv_viewpro_user_email);
        txtChangedPassword = view.findViewById(R.id.tv_changepwd);
        txtFirstName = view.findViewById(R.id.tv_viewpro_user_first_name);
        txtLastName = view.findViewById(R.id.tv_viewpro_user_last_name);
        txtDateOfBirth = view.findViewById(R.id.tv_viewpro_user_dob);
        txtGenderStatus = view.findViewById(R.id.txtMaleFemale);
        txtphonenumber = view.findViewById(R.id.tv_pro_user_mbl_num);
        tv_edit_pro_phn_code = view.findViewById(R.id.tv_edit_pro_phn_code);
        ll_edit_pro_phn_code = view.findViewById(R.id.ll_edit_pro_phn_code);
        ll_edit_profile_lout = view.findViewById(R.id.ll_edit_profile_lout);
        tv_my_pro_edit_pro = view.findViewById(R.id.tv_my_pro_edit_pro);
        account_settings = view.findViewById(R.id.account_settings);
        tv_create_pro_first_name_ck = view.findViewById(R.id.tv_create_pro_first_name_ck);
        tv_create_pro_last_name_ck = view.findViewById(R.id.tv_create_pro_last_name_ck);
        tv_star_firstname = view.findViewById(R.id.tv_star_firstname);
        tv_star_lastname = view.findViewById(R.id.tv_star_lastname);
    }

    private void initGenderDropdown() {
        // prepareUi later replaces or clears this listener through makeFieldEditable or
        // makeFieldUneditable for the two known actions, so the dropdown opens only while fields
        // are editable.
        txtGenderStatus.setOnClickListener( v -> showGenderDropdown());
        al_gender.add(getString(R.string.male));
        al_gender.add(getString(R.string.female));
        gender_DD_Adapter = new SpinnerDropDownAdapter(getActivity(), al_gender);
    }

    private void initActionBtn() {
        // The button toggles on its own label. With the edit label it unlocks the fields; with the
        // save label it collects, validates and submits them.
        tv_my_pro_edit_pro.setOnClickListener(v -> {
            if (tv_my_pro_edit_pro.getText().toString().equals(getString(R.string.edit_profile))) {
                makeFieldEditable();
                tv_my_pro_edit_pro.setText(getString(R.string.save));
            } else {
                // Clears warnings left by an earlier failed attempt before validation may show
                // them again.
                hideInvalidInputWarning();

                EMAIL = txtEmail.getText().toString().toLowerCase();
                FIRST_NAME = txtFirstName.getText().toString();
                LAST_NAME = txtLastName.getText().toString();
                date_dob_select_showfromat = txtDateOfBirth.getText().toString();
                // The field shows a localized label. The two labels matched here map to the
                // lowercase values male and female; any other text, such as the English labels, is
                // sent exactly as shown.
                if (txtGenderStatus.getText().toString().equalsIgnoreCase("男")) {
                    GENDER = "male";
                } else if (txtGenderStatus.getText().toString().equalsIgnoreCase("女")) {
                    GENDER = "female";
                } else {
                    GENDER = txtGenderStatus.getText().toString();
                }

                PHONENUMBER = txtphonenumber.getText().toString();

                String phoneCode = tv_edit_pro_phn_code.getText().toString().trim();
                // An empty code field falls back to a fixed default, so PHONECODE always has a
                // first character for the substring(1) parsing done later.
                PHONECODE = phoneCode.isEmpty() ? "+65" : phoneCode;

                // Fields are locked and the label is reset as soon as the request starts, not when
                // it finishes. A failed request therefore leaves view mode showing the typed
                // values.
                if (areInputsValid()) {
                    editProfile();
                    makeFieldUneditable();
                    tv_my_pro_edit_pro.setText(getString(R.string.edit_profile));
                }
            }
        });
    }

    private void hideInvalidInputWarning() {
        tv_create_pro_first_name_ck.setVisibility(View.GONE);
        tv_create_pro_last_name_ck.setVisibility(View.GONE);
        tv_star_firstname.setVisibility(View.GONE);
        tv_star_lastname.setVisibility(View.GONE);
    }

    /**
     * Only the first failing check is flagged: an empty first name returns before the last name is
     * checked. What counts as empty is decided by InputValidator.
     */
    private boolean areInputsValid() {
        if(InputValidator.isEmptyInput(FIRST_NAME)) {
            tv_star_firstname.setVisibility(View.VISIBLE);
            tv_create_pro_first_name_ck.setVisibility(View.VISIBLE);
            return false;
        } else if(InputValidator.isEmptyInput(LAST_NAME)) {
            tv_star_lastname.setVisibility(View.VISIBLE);
            tv_create_pro_last_name_ck.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    private void prepareUi() {
        // The arguments must carry ACTION. An action matching neither constant leaves the fields
        // in their inflated state.
        String action = getArguments().getString(ACTION);
        if(action.equals(ACTION_EDIT_PROFILE)) {
            prepareEditProfile();
        } else if(action.equals(ACTION_FACEBOOK_REGISTER)) {
            prepareFacebookRegister();
        }
    }

    private void prepareEditProfile() {
        // Facebook logins hide the whole account-settings block; other logins get the
        // change-password link instead.
        if(Profile.getLoginType(getActivity()).equals( "facebook")) {
            account_settings.setVisibility(View.GONE);
        } else {
            txtChangedPassword.setVisibility(View.VISIBLE);
            txtChangedPassword.setOnClickListener( v -> startActivity(ChangePasswordActivity.newIntent(getActivity())));
        }

        // Locked first, then filled from the stored profile, so the screen opens in view mode.
        makeFieldUneditable();
        populateProfile();
    }

    private void prepareFacebookRegister() {
        account_settings.setVisibility(View.GONE);
        tv_my_pro_edit_pro.setText(getString(R.string.save));

        makeFieldEditable();

        // The profile is read under the key profile. Phone code and number are not filled here, so
        // an empty code field becomes the default on save.
        UserProfile userProfile = (UserProfile) getArguments().getSerializable("profile");
        tv_viewpro_user_name.setText(Greeting.getMessage(getActivity()) + " " + userProfile.getFirstName());
        txtEmail.setText(userProfile.getEmail());
        txtFirstName.setText(userProfile.getFirstName());
        txtLastName.setText(userProfile.getLastName());
        txtDateOfBirth.setText(userProfile.getDateOfBirth());
        // Any non-empty gender other than male (case-insensitive) is shown as the female label.
        if(userProfile.getGender() != null && !userProfile.getGender().isEmpty()) {
            txtGenderStatus.setText(getString(userProfile.getGender().toLowerCase().equals("male") ? R.string.male : R.string.female));
        }
    }

    private void editProfile() {
        showLoadingDialog();
        // Gets a token first, then posts the update with it, and handles results on the main
        // thread. On success the loading dialog stays up so that onUpdateProfileSuccess or
        // getProductList can dismiss it.
        compositeDisposable.add(TokenAuth.auth(getActivity())
                .flatMap(token -> osimApi.updateProfile(token.getIdToken(), RequestHelper.create(createUpdateProfileRequest())).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only message code 1 counts as success. Any other code is shown as an error.
                    if(response.getMessageCode() == 1) {
                        onUpdateProfileSuccess();
                    } else {
                        showConnectionError();
                        dismissLoadingDialog();
                    }
                }, (e) -> {
                    showConnectionError();
                    dismissLoadingDialog();
                })
        );
    }

    /**
     * Edit mode saves locally, refreshes the greeting here and in MainActivity, then dismisses the
     * dialog. Facebook mode logs a sign_up event, saves, and leaves the dialog up until
     * getProductList finishes.
     */
    private void onUpdateProfileSuccess() {
        String action = getArguments().getString(ACTION);
        if(action.equals(ACTION_EDIT_PROFILE)) {
            saveUserProfile();
            updateGreeting();
            dismissLoadingDialog();
        } else if(action.equals(ACTION_FACEBOOK_REGISTER)) {
            Bundle params = new Bundle();
            params.putString("method", "facebook");
            Analytics.logEvent("sign_up", params);
            saveUserProfile();
            getProductList();
        }
    }

    /**
     * Registers the paired chair, identified by the Bluetooth address from AppSetting, as a
     * product, and opens the main screen once the server responds.
     */
    private void addProduct() {
        compositeDisposable.add(osimApi.addProduct(AppToken.getInstance().getIdToken(), RequestHelper.create(createAddProductRequest()))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    startMainActivity();
                }, (e) -> {
                    dismissLoadingDialog();
                    showConnectionError();
                }));
    }

    private void getProductList() {
        // Message code 1 with a product matching the paired chair opens the main screen. Code 1
        // without a match, or code 2, opens barcode scanning. Any other code, or an error, shows
        // the connection toast.
        compositeDisposable.add(osimApi.getProductList(AppToken.getInstance().getIdToken(), 4, 1, Profile.getLoginType(getActivity()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    dismissLoadingDialog();
                    if (response.getMessageCode() == 1) { //success
                        if (isProductExist(response.getProductList())) {
                            startMainActivity();
                        } else {
                            startScanBarcodeActivity();
                        }
                    } else if (response.getMessageCode() == 2) { //no record
                        startScanBarcodeActivity();
                    } else {
                        showConnectionError();
                    }
                }, e -> {
                    dismissLoadingDialog();
                    showConnectionError();
                }));
    }

    /**
     * Compares each product's Bluetooth id with the saved chair address. On the first match it
     * stores that product's serial number and returns true; an empty list returns false.
     */
    private boolean isProductExist(List<ProductList> productList) {
        for (ProductList product : productList) {
            if (product.getBluetoothId().equals(AppSetting.getChairBtAddress(getActivity()))) {
                AppSetting.setProductSerialNumber(getActivity(), product.getProductSerialNumber());
                return true;
            }
        }
        return false;
    }

    private JsonObject createAddProductRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("bluetoothId", AppSetting.getChairBtAddress(getActivity()));
        request.addProperty("productSerialNumber", productSerialNumber);
        request.addProperty("productType", 1);
        request.addProperty("languageCode", AppLanguage.getLanguageCode());
        request.addProperty("appId", 4);
        request.addProperty("loginType", Profile.getLoginType(getActivity()));
        return request;
    }

    private void saveUserProfile() {
        UserProfile userProfile = new UserProfile();
        userProfile.setFirstName(FIRST_NAME);
        userProfile.setLastName(LAST_NAME);
        userProfile.setPhoneNumber(PHONENUMBER);
        userProfile.setDateOfBirth(date_dob_select_showfromat);
        userProfile.setGender(GENDER);
        // Drops the first character, the plus, and parses the rest; for example +65 becomes 65.
        // Text that is not a number after the first character makes Integer.valueOf throw
        // NumberFormatException.
        userProfile.setPhoneCode(Integer.valueOf(PHONECODE.substring(1)));
        userProfile.setEmail(EMAIL);
        // Stored in DataRepository, which populateProfile and updateGreeting read back.
        DataRepository.saveUserProfile(userProfile);
    }

    private void updateGreeting() {
        ((MainActivity) getActivity()).updateGreeting();
        // Reads the name back from DataRepository, so this must run after saveUserProfile.
        tv_viewpro_user_name.setText(Greeting.getMessage(getActivity()) + " " + DataRepository.getUserProfile().getFirstName());
    }

    private JsonObject createUpdateProfileRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("firstName", FIRST_NAME);
        request.addProperty("lastName", LAST_NAME);
        // An empty phone number is sent as a single space; populateProfile treats a stored single
        // space as no number.
        request.addProperty("phoneNumber", PHONENUMBER.isEmpty() ? " " : PHONENUMBER);
        // An empty date or gender is left out of the request rather than sent as empty text.
        if (!date_dob_select_showfromat.isEmpty()) {
            request.addProperty("dateOfBirth", date_dob_select_showfromat);
        }
        if (!GENDER.isEmpty()) {
            request.addProperty("gender", GENDER);
        }
        // Same conversion as in saveUserProfile: +65 is sent as the number 65.
        request.addProperty("phoneCode", Integer.valueOf(PHONECODE.substring(1)));
        request.addProperty("languageCode", AppLanguage.getLanguageCode());
        request.addProperty("deviceType", 2);
        request.addProperty("appId", 4);
        request.addProperty("loginType", Profile.getLoginType(getActivity()));
        return request;
    }

    private void populateProfile() {
        UserProfile userProfile = DataRepository.getUserProfile();
        tv_viewpro_user_name.setText(Greeting.getMessage(getActivity()) + " " + userProfile.getFirstName());
        txtEmail.setText(userProfile.getEmail());
        txtFirstName.setText(userProfile.getFirstName());
        txtLastName.setText(userProfile.getLastName());

        // Stored codes are numbers, so a plus is added in front. A missing code shows the same
        // default that the save handler falls back to.
        tv_edit_pro_phn_code.setText(userProfile.getPhoneCode() != null ? "+" + userProfile.getPhoneCode() : "+65");

        if (userProfile.getPhoneNumber() != null && !userProfile.getPhoneNumber().equals(" ")) {
            txtphonenumber.setText(userProfile.getPhoneNumber());
        }

        if (userProfile.getDateOfBirth() != null) {
            txtDateOfBirth.setText(userProfile.getDateOfBirth());
        }

        if(userProfile.getGender() != null) {
            // An empty or single-space gender leaves the field as inflated.
            if(!userProfile.getGender().isEmpty() && !userProfile.getGender().equals(" ")) {
                txtGenderStatus.setText(getString(userProfile.getGender().toLowerCase().equals("male") ? R.string.male : R.string.female));
            }
        }
    }

    private void makeFieldEditable() {
        // Email stays read-only in both modes. Only the names and phone number become typeable,
        // while gender, date and phone code get click handlers that open pickers.
        makeViewEditable(txtFirstName, txtLastName, txtphonenumber);
        txtGenderStatus.setOnClickListener( v -> showGenderDropdown());

        txtDateOfBirth.setOnClickListener( v -> showDateDialog());

        ll_edit_pro_phn_code.setOnClickListener( v -> showCountryCallCode());
    }

    private void makeFieldUneditable() {
        makeViewUneditable(txtEmail, txtFirstName, txtLastName, txtphonenumber);
        txtGenderStatus.setOnClickListener( null );

        txtDateOfBirth.setOnClickListener( null );

        ll_edit_pro_phn_code.setOnClickListener( null );
    }

    /**
     * Turning off focus, including focus in touch mode, keeps these fields from taking input or
     * opening the keyboard.
     */
    private void makeViewUneditable(View... views) {
        for(View view : views) {
            view.setFocusable(false);
            view.setClickable(false);
            view.setFocusableInTouchMode(false);
        }
    }

    private void makeViewEditable(View... views) {
        for(View view : views) {
            view.setFocusable(true);
            view.setClickable(true);
            view.setFocusableInTouchMode(true);
        }
    }

    private void showGenderDropdown() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dropdown_gender, (ViewGroup) getActivity().findViewById(R.id.ll_gender_dropdown_list_lout));
        final PopupWindow window = new PopupWindow(view, 
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        // A touch outside the popup closes it, and returning true consumes that touch.
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    return true;
                }
                return false;
            }
        });
        float density = getResources().getDisplayMetrics().density;
        // Anchored under the gender field and shifted up by one dp. Density converts dp to pixels;
        // for example, a density of 3.0 gives -3 px.
        window.showAsDropDown(txtGenderStatus, 0, (int) (density * -1));
        ListView listView = view.findViewById(R.id.lv_dd_gender);
        listView.setAdapter(gender_DD_Adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // GENDER briefly holds the localized label here; the save handler derives it again
            // from the field text.
            GENDER = al_gender.get(position);
            txtGenderStatus.setText(GENDER);
            window.dismiss();
        });
    }

    //Country Call diaolog
    private void showCountryCallCode() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dropdown_country_call_code, (ViewGroup) getActivity().findViewById(R.id.ll_country_call_code_dropdown_list_lout));
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    return true;
                }
                return false;
            }
        });
        float density = getResources().getDisplayMetrics().density; // shift the popup up by one dp
        window.showAsDropDown(tv_edit_pro_phn_code, 0, (int) (density * -1));
        ListView listView = view.findViewById(R.id.lv_dd_country_call_code);
        listView.setAdapter(country_code_DD_Adapter);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The same position indexes both lists, so the field shows the code rather than the
            // label that was tapped.
            PHONECODE = al_country_phn_code.get(position);
            tv_edit_pro_phn_code.setText(PHONECODE);
            window.dismiss();
        });
    }

    //Populate country Call Code From Asset folder
    private void populateCountryCallCode() {
        String jsonFilePath;
        String languageCode = AppLanguage.getLanguageCode();

        // The asset file follows the app language: the two Chinese variants each have their own
        // file, and any other language uses the default file.
        switch (languageCode) {
            case AppLanguage.CHINESE_SIMPLIFIED_CODE:
                jsonFilePath = "country/country_code_sc.json";
                break;
            case AppLanguage.CHINESE_TRADITIONAL_CODE:
                jsonFilePath = "country/country_code_tc.json";
                break;
            default:
                jsonFilePath = "country/country_code.json";
        }

        // try-with-resources closes the reader. On IOException the lists stay empty and
        // country_code_DD_Adapter stays null.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(jsonFilePath))) ){

            //create a temporary string
            StringBuilder buf = new StringBuilder();
            String str;

            //read the JSON file line by line
            while ((str = br.readLine()) != null) {
                //append all the lines to the string
                buf.append(str);
            }

            Gson gson = new Gson();
            CountryCallCodeResponse response = gson.fromJson(buf.toString(), CountryCallCodeResponse.class);

            List<CountryCityModel> countryCity = response.getCountryCityList();

            // Each entry adds one value to both lists, which keeps them index-aligned for
            // showCountryCallCode.
            for (int i = 0; i < countryCity.size(); i++) {
                String id = countryCity.get(i).getId();
                al_country_phn_code.add(id);

                String fullCode = countryCity.get(i).getFullCode();
                al_country_name_phn_code.add(fullCode);
            }

            country_code_DD_Adapter = new SpinnerDropDownAdapter(getActivity(), al_country_name_phn_code);

        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    private void showDateDialog() {

        final DateDialog dialog = new DateDialog(getActivity());
        DatePicker dobPicker = dialog.findViewById(R.id.dpicker_sales_Issue_date_from);
        TextView tv_done = dialog.findViewById(R.id.done);
        TextView tv_cancel = dialog.findViewById(R.id.cancel);
        EditText edt_date_click = dialog.findViewById(R.id.date_set);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 0);

        // Calendar months are zero-based, so the month is shifted by one and padded. For example,
        // March 5 gives month 2, shown as 03, and day 05.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        if ((month + 1) < 10) {
            month_str = "0" + (month + 1);
        } else {
            month_str = Integer.toString((month + 1));
        }

        if (day < 10) {
            day_str = "0" + day;
        } else {
            day_str = Integer.toString(day);
        }
        // The starting text uses the same year-month-day form as a picked date, so pressing Done
        // without changing the picker writes today's date in that form.
        date_dob_select_showfromat = year + "-" + month_str + "-" + day_str;

        edt_date_click.setText(date_dob_select_showfromat);

        // Moves the time to the start of today, the latest date that can be picked.
        c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));

        long startOfToday = c.getTime().getTime();
        dobPicker.setMaxDate(startOfToday);
        // The picker starts at today, and each change rebuilds the text in the same way. For
        // example, selectedYear 1990, monthOfYear 11 and dayOfMonth 7 give 1990-12-07.
        dobPicker.init(year, month, day, (datePicker, selectedYear, monthOfYear, dayOfMonth) -> {

            year = selectedYear;

            if ((monthOfYear + 1) < 10) {
                month_str = "0" + (monthOfYear + 1);
            } else {
                month_str = "" + (monthOfYear + 1);
            }

            if (dayOfMonth < 10) {
                day_str = "0" + (dayOfMonth);
            } else {
                day_str = "" + (dayOfMonth);
            }

            time = year + "-" + month_str + "-" + day_str;
            date_dob_select_showfromat = year + "-" + month_str + "-" + day_str;
            edt_date_click.setText(date_dob_select_showfromat);

        });

        // Done copies the latest date text into the profile field. Closing the dialog any other
        // way leaves the field unchanged, and the save handler reads the field, not this member.
        tv_done.setOnClickListener( v -> {
            txtDateOfBirth.setText(date_dob_select_showfromat);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Reuses one dialog per fragment, so show and dismiss always act on the same instance.
     */
    protected void showLoadingDialog() {
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }

        loadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        loadingDialog.dismiss();
    }

    protected void showConnectionError() {
        Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
    }

    private void startMainActivity() {
        Intent intent = MainActivity.newIntent(getActivity());
        startActivity(intent);
    }

    private void startScanBarcodeActivity() {
        Intent intent = ScanBarCodeActivity.newIntent(getActivity());
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Disposing cancels pending requests, so their callbacks no longer run against a detached
        // fragment.
        if(!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }
}
