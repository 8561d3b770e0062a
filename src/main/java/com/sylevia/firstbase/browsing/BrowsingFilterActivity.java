/*
 * Lets a logged-in user edit a browsing filter and save it to the server. On create it registers
 * three checkbox groups and inflates one checkbox for each non-zero option code. It then loads the
 * current filter from the "filter" preference, falling back field by field to the profile's
 * seeking preferences. Three two-thumb seekbars hold radius, height and age, and their shared
 * change callback keeps the code fields in step. Saving copies those codes and the checkbox
 * bitfields into the filter params, encodes them into a new profile model and sends it with auth
 * arguments; on success it stores the profile locally and finishes with RESULT_OK.
 */
package com.sylevia.firstbase.browsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.misc.BrowsingFilterCheckbox;
import com.sylevia.firstbase.misc.SeekBarWithTwoThumbs;
import com.sylevia.firstbase.models.BrowsingFilterParams;
import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.models.ProfileDetailModel.ProfileOptionCodes;
import com.sylevia.firstbase.models.ProfileDetailModel.ProfileOptionTypes;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the three group rows and three buttons, and as the change
 * listener for all three seekbars, so one switch and one callback route every user action.
 */
public class BrowsingFilterActivity extends AbstractFirstBaseActivity implements View.OnClickListener, SeekBarWithTwoThumbs.SeekBarChangeListener {

    /**
     * A bitfield of 0 means every option in a group is accepted: setCheckboxValue checks all boxes
     * for it, and retrieveCheckedValues returns it when every box is checked.
     */
    public final static int ALL_CHOSEN = 0;
    /**
     * Radius codes ordered by seekbar index and parallel to radiusDisplayStrings, so index 2 is
     * code 100 and label "100 mi.".
     */
    public final static Integer[] radiusCodes = new Integer[]{25,50,100,400, 9999}; 
    
    private SeekBarWithTwoThumbs ageSeekbar, heightSeekbar, radiusSeekbar;
    private TextView ageText, radiusText, heightText;
    private LayoutInflater inflater;
    /**
     * Map seekbar indices to age and height codes; they are rebuilt by setupAges and setupHeights
     * and read by seekBarValueChanged.
     */
    private Integer[] ages, heights;
    /**
     * Decoded from the "filter" preference and null when that preference is absent;
     * createProfileFromForm reuses it, so fields it does not set are kept.
     */
    private BrowsingFilterParams params;
    private Button restoreDefaultsButton, cancelButton, savePreferencesButton;
    /**
     * Currently selected codes, written by the setup methods and seekBarValueChanged and read by
     * createProfileFromForm when saving.
     */
    private Integer radiusCode, minAgeCode, maxAgeCode, minHeightCode, maxHeightCode;
    private ProfileDetailModel profile;
    private String radiusDisplayStrings[] = {"25 mi.", "50 mi.", "100 mi.", "Regional", "Anywhere"};
    
    
    /** Checkbox options */
    // map of the type of value to its associated view sets
    Map<ProfileOptionTypes, CheckboxContainerTuple> seekingCheckboxOptions = new HashMap<ProfileOptionTypes, BrowsingFilterActivity.CheckboxContainerTuple>();

    public void onCreate(Bundle savedInstanceState){
        // Fills the group map first, so its entries already exist when fillInValues looks up
        // containers and stores checkbox maps in them.
        populateOtherOptionControlSets();
        super.onCreate(savedInstanceState);
        // Created before fillInValues, which inflates the checkboxes through it.
        inflater = LayoutInflater.from(mContext);
        
        hideUnusedViews();
        // Must run before any setCheckboxValue call, since each group's code-to-checkbox map stays
        // null until its container is filled.
        fillInValues();
        addView();

    }
    
    @Override
    protected int getViewId() {
        return R.layout.browsing_filter;
    }

    @Override
    protected boolean needToBeLoggedIn() {
        return true;
    }
    
    protected void cacheViewHandles() {
        super.cacheViewHandles();
        radiusText = (TextView)findViewById(R.id.radius_text);
        radiusSeekbar = (SeekBarWithTwoThumbs) findViewById(R.id.radius_seekbar);
        
        heightText = (TextView) findViewById(R.id.height_text);
        heightSeekbar = (SeekBarWithTwoThumbs) findViewById(R.id.height_seekbar);
        
        ageText = (TextView) findViewById(R.id.age_text);
        ageSeekbar = (SeekBarWithTwoThumbs) findViewById(R.id.age_seekbar);
        restoreDefaultsButton = (Button) findViewById(R.id.restore_defaults_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        savePreferencesButton = (Button) findViewById(R.id.save_preferences_button);
   
    }
    
    protected void setUpResponseHandlers() {

        super.setUpResponseHandlers();
        findViewById(R.id.ethnicity_clickable).setOnClickListener(this);
        findViewById(R.id.education_clickable).setOnClickListener(this);
        findViewById(R.id.bodytype_clickable).setOnClickListener(this);
        restoreDefaultsButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        savePreferencesButton.setOnClickListener(this);
    
    }
    
    public void onClick(View v) {
        // Group rows open a dialog for their option type; the buttons log a click name and then
        // act.
        switch (v.getId()) {
        // checkbox options
            case R.id.ethnicity_clickable:
                createCheckboxDialog(ProfileOptionTypes.ETHNICITY, "Ethnicity");
                break;
                
            case R.id.education_clickable:
                createCheckboxDialog(ProfileOptionTypes.EDUCATION, "Education");
                break;
                
            case R.id.bodytype_clickable:
                createCheckboxDialog(ProfileOptionTypes.BODYTYPES, "Body Types");
                break;
                
            case R.id.restore_defaults_button:
                addClick("RestoreDefaults");
                restoreDefaultsButtonClicked();
                break;
            
            case R.id.cancel_button:
                addClick("Cancel");
                cancelButtonClicked(); 
                break;
                
            case R.id.save_preferences_button:
                addClick("Submit");
                // The profile must be built before saveUserProfile, which reads the profile field
                // to get its request arguments.
                profile = createProfileFromForm();
                saveUserProfile();
                break;
            
            default: break;
        }
    }
    
    private final void restoreDefaultsButtonClicked() {
        // Resets every control from the profile's seeking preferences and ignores any saved filter
        // params.
        SharedPreferences prefs = getSharedPreferences("profile", 0);
        // radius
        radiusCode = Integer.valueOf(prefs.getString("bid", "0")) + 2; // offset by two array elements
        // With true, setupRadius recomputes radiusCode from "bid" itself, overwriting the value
        // set just above.
        setupRadius(true);
        
        // ages
        String[] ageCodesStr = prefs.getString("sa", "18,99").split(",");
        // setupAges(true) re-reads "sa" and clamps the result, so these parsed values are
        // replaced.
        minAgeCode = Integer.parseInt(ageCodesStr[0]);
        maxAgeCode = Integer.parseInt(ageCodesStr[1]);  
        setupAges(true);
        
        // heights
        String[] heightCodesStr = prefs.getString("sh", "0,0").split(",");
        minHeightCode = Integer.parseInt(heightCodesStr[0]);
        maxHeightCode = Integer.parseInt(heightCodesStr[1]);      
        setupHeights(true);
    
        // checkboxes
        List<String> seekingEthnicities = Arrays.asList(prefs.getString("set", "0").split(","));
        setCheckboxValue(ProfileOptionTypes.ETHNICITY, Utils.convertValuesToBitField(seekingEthnicities));

        List<String> seekingEducations = Arrays.asList(prefs.getString("sed", "0").split(","));
        setCheckboxValue(ProfileOptionTypes.EDUCATION, Utils.convertValuesToBitField(seekingEducations));

        List<String> seekingBodytypes = Arrays.asList(prefs.getString("sb", "0").split(","));
        setCheckboxValue(ProfileOptionTypes.BODYTYPES, Utils.convertValuesToBitField(seekingBodytypes));
    
    }
    
    private final void cancelButtonClicked() {
        // Closes without saving; the checkbox and seekbar changes are discarded.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    private final void hideUnusedViews() {
    }

    private final void fillInValues() {
        // fill boxes with ethnicities
        // loop through map
        for (ProfileOptionTypes key : seekingCheckboxOptions.keySet()) {
            // fill checkbox container region
            fillCheckBoxContainerWithValues((LinearLayout)(findViewById(seekingCheckboxOptions.get(key).checkboxContainer)), key);
        }
        
        // fetch values from prefs
        SharedPreferences prefs = getSharedPreferences("profile", 0);
        
        // A saved filter takes priority; each group below falls back to the seeking preferences
        // only when the params lack that field.
        params = BrowsingFilterParams.decode(prefs.getString("filter", null));
        
        if (params != null && params.hasEthnicity()) {   
            setCheckboxValue(ProfileOptionTypes.ETHNICITY, params.getEthnicity());
        } else {
            List<String> seekingEthnicities = Arrays.asList(prefs.getString("set", "0").split(","));
            setCheckboxValue(ProfileOptionTypes.ETHNICITY, Utils.convertValuesToBitField(seekingEthnicities));
        }
        
        if (params != null && params.hasEducation()) {   
            setCheckboxValue(ProfileOptionTypes.EDUCATION, params.getEducation());
        } else {
            List<String> seekingEducations = Arrays.asList(prefs.getString("sed", "0").split(","));
            setCheckboxValue(ProfileOptionTypes.EDUCATION, Utils.convertValuesToBitField(seekingEducations));
        }
        
        if (params != null && params.hasBodyType()) {   
            setCheckboxValue(ProfileOptionTypes.BODYTYPES, params.getBodyType());
        } else {
            List<String> seekingBodytypes = Arrays.asList(prefs.getString("sb", "0").split(","));
            setCheckboxValue(ProfileOptionTypes.BODYTYPES, Utils.convertValuesToBitField(seekingBodytypes));
        }
        
        // Passing false lets saved params win over preferences for radius, height and age.
        setupRadius(false);
        setupHeights(false);
        setupAges(false);
        
        if (params != null) {
            MyLogger.info("HEY", params.encode());
            MyLogger.info("HEY", params.toString());
        }
    }
    
    private void setupRadius(boolean useDefaultOverride) {
        // initialize seekbars

        SharedPreferences sharedPreferences = getSharedPreferences("profile", 0);
        
        // Index 2 is the fallback (code 100) when "bid" does not parse; otherwise "bid" shifts it,
        // for example "1" gives index 3, code 400, "Regional".
        int seekingRadIndex = 2;
        
        try {
            seekingRadIndex = 2 + Integer.valueOf(sharedPreferences.getString("bid", "0"));
        } catch (Exception e) {}

        radiusCode = params != null && params.hasRadius() && !useDefaultOverride ? params.getRadius() : radiusCodes[seekingRadIndex];
        int radiusIndex = Utils.indexOf(radiusCodes, radiusCode); 
        
        // The radius bar uses only thumb 2; thumb 1 is pinned at index 0, so seekBarValueChanged
        // reads the radius from thumb2Index.
        radiusSeekbar.setUseOneThumb(true);
        radiusSeekbar.setNumValues(radiusCodes.length);
        radiusSeekbar.setThumb1Index(0);
        radiusSeekbar.setThumb2Index(radiusIndex);
        radiusSeekbar.setSeekBarChangeListener(this);
        setRadiusLabel(radiusIndex);
    }
    
    /**
     * Set the height seekbar and related values
     *<br/>
     * Must be called from the UI thread
     * 
     * @param useDefaultOverride If true, use data from SharedPreferences; otherwise, use params
     */
    private void setupHeights(boolean useDefaultOverride) {
        // Defaults to the full range "10,260" when "sh" is missing.
        String[] seekingHeights = (getSharedPreferences("profile", 0)
        		.getString("sh", "10,260")).split(",");            
        
        try {
            // Saved params win unless useDefaultOverride is set; if the preference values do not
            // parse, both codes reset to the full range.
            minHeightCode = params != null && params.hasMinHeight() && !useDefaultOverride ? params.getMinHeight() : Integer.valueOf(seekingHeights[0]);
            maxHeightCode = params != null && params.hasMaxHeight() && !useDefaultOverride ? params.getMaxHeight() : Integer.valueOf(seekingHeights[1]);
        } catch (Exception e) {
        	minHeightCode = 10;
        	maxHeightCode = 260;
        }
        
        // A stored 0 means unset and is widened to the range end before clamping.
        if (minHeightCode == 0) minHeightCode = 10;
        if (maxHeightCode == 0) maxHeightCode = 260;
        
        // Keeps codes within 10..260; for example a stored "5,300" becomes 10 and 260.
        minHeightCode = Math.max(10, minHeightCode);
        maxHeightCode = Math.min(260, maxHeightCode);

        // Seekbar order follows the key order of the height code map, and each thumb index is the
        // position of its code in this array.
        heights = ProfileOptionCodes.HEIGHT.codes.keySet().toArray(new Integer[0]);
        
        heightSeekbar.setNumValues(heights.length);
        heightSeekbar.setThumb1Index(Utils.indexOf(heights, minHeightCode));
        heightSeekbar.setThumb2Index(Utils.indexOf(heights, maxHeightCode));
        heightSeekbar.setSeekBarChangeListener(this);
        setHeightLabel(minHeightCode, maxHeightCode);
    }
    
    
    private void setupAges(boolean useDefaultOverride) {
        // initialize seekbars
        String[] seekingAges = (getSharedPreferences("profile", 0).getString("sa", "18,99")).split(",");            
        try {
            // Same pattern as heights: params first, preference "sa" next, and 18..99 if parsing
            // fails.
            minAgeCode = params != null && params.hasAgeLow() && !useDefaultOverride ? params.getAgeLow() : Integer.valueOf(seekingAges[0]);
            maxAgeCode = params != null && params.hasAgeHigh() && !useDefaultOverride ? params.getAgeHigh() : Integer.valueOf(seekingAges[1]);
        } catch (Exception e) {
            minAgeCode = 18;
            maxAgeCode = 99;
        }

        // A 0 code means unset and is treated as the range end, then clamped to 18..99.
        if (minAgeCode == 0) minAgeCode = 18;
        if (maxAgeCode == 0) maxAgeCode = 99;
        
        minAgeCode = Math.max(18, minAgeCode);
        maxAgeCode = Math.min(99, maxAgeCode);
        
        final int myAge = getAge();
    
        // The list of selectable ages depends on the user's own age, so a stored code may be
        // absent from it.
        ages = Utils.getSmartAgeRangeWomen(myAge);

        int minAgeIndex = Utils.indexOf(ages, minAgeCode);
        // An age not in the list puts the min thumb at the first index and the max thumb at the
        // last.
        minAgeIndex = minAgeIndex == -1 ? 0 : minAgeIndex;

        int maxAgeIndex = Utils.indexOf(ages, maxAgeCode);
        maxAgeIndex =  maxAgeIndex == -1? ages.length - 1 : maxAgeIndex;

        ageSeekbar.setNumValues(ages.length);
        ageSeekbar.setThumb1Index(minAgeIndex);
        ageSeekbar.setThumb2Index(maxAgeIndex);
        ageSeekbar.setSeekBarChangeListener(this);
        setAgeLabel(minAgeIndex, maxAgeIndex);
    }
    
    protected void populateOtherOptionControlSets() {
        // Each option type maps to the layout id of its checkbox container.
        seekingCheckboxOptions.put(ProfileOptionTypes.ETHNICITY, new CheckboxContainerTuple(R.id.seeking_ethnicity_box));
        seekingCheckboxOptions.put(ProfileOptionTypes.EDUCATION, new CheckboxContainerTuple(R.id.seeking_education_box));
        seekingCheckboxOptions.put(ProfileOptionTypes.BODYTYPES, new CheckboxContainerTuple(R.id.seeking_body_type_box));
    }

    /**
     * Fill in checkboxes associated with a given ProfileOptionType 
     * @param checkBoxContainer
     * @param optionList The options to populate
     */
    private void fillCheckBoxContainerWithValues (LinearLayout checkBoxContainer, ProfileOptionTypes optionList) {
        BrowsingFilterCheckbox checkbox;
        Map<Integer, BrowsingFilterCheckbox> codeToCheckboxMap = new HashMap<Integer, BrowsingFilterCheckbox>();
        int count = 0;
        // One checkbox is made per option, labelled with the option's text and checked at first;
        // fillInValues then sets the real state.
        for (String key : optionList.options.keySet()) {
            // skip if key represents the "All" value for this item
            if (optionList.options.get(key) == 0) {
                continue;
            }
            checkbox= (BrowsingFilterCheckbox) inflater.inflate(R.layout.filter_checkbox, null, false);
            checkbox.setChecked(true);
            
            checkbox.setText(key);
            checkBoxContainer.addView(checkbox);
            // Keyed by option code so setCheckboxValue can reach a box from a bitfield value.
            codeToCheckboxMap.put(optionList.options.get(key), checkbox);
            count++;
        }
        // record handles to checkboxes in this container
        seekingCheckboxOptions.get(optionList).codeToCheckboxMap = codeToCheckboxMap;
    }

    /**
     * Set the value of the checkbox container corresponding to "optionKey" based on the bitfield "bitfield"
     * @param optionKey The type of field to set.
     * @param bitfield Bitfield where 1 means checked for the given type; 0 checks every box
     */
    private final void setCheckboxValue(ProfileOptionTypes optionKey, Integer bitfield) {

        Integer codeForThisOption;
        // Codes without a checkbox, such as the 0 "All" code skipped when filling, return null
        // here and are passed over.
        for (String codeKey : optionKey.options.keySet()) {
            codeForThisOption = optionKey.options.get(codeKey);
            BrowsingFilterCheckbox checkbox = seekingCheckboxOptions.get(optionKey).codeToCheckboxMap.get(codeForThisOption); 
            if (checkbox != null) {
                 // For example, bitfield 0 checks every box; any other value checks only boxes
                 // whose code prefBitFieldIncludesValue finds in it.
                 checkbox.setChecked(bitfield == ALL_CHOSEN || 
                         BrowsingFilterParams.prefBitFieldIncludesValue(bitfield, codeForThisOption));
            }
        }
    }

    /**
     * Create and show an AlertDialog containing the checkboxes associated
     * with a given ProfileOption type. This will modify the state of the checkboxes in the clickable container.<br/>
     * 
     * Cancelling the dialog writes the chosen values back to the checkboxes in the container.
     * 
     * @param optionKey
     * @param title Title to display in the AlertDialog    
     */
    
    private final void createCheckboxDialog(ProfileOptionTypes optionKey, String title) {
        Set<String> valSet = optionKey.options.keySet();
              
        // One slot shorter than the key set because the first key in iteration order is left out
        // below.
        CharSequence[] values = new CharSequence[valSet.size() - 1];
        
        final boolean[] checked = new boolean[valSet.size() - 1];
        int i = 0;
        int j = 0;
        final CheckboxContainerTuple tuple = seekingCheckboxOptions.get(optionKey);

        // create a copy of the checkbox status in the form so the dialog reflects the current
        // state of the values
        final LinearLayout container = (LinearLayout) (findViewById(tuple.checkboxContainer));
        
        // i counts keys and skips the first; j indexes both the arrays and the container children,
        // and advances only when that child is a checkbox.
        for (String s : valSet) {
            if (i > 0) {
                values[j] = s;
                if (container.getChildAt(j) instanceof BrowsingFilterCheckbox) {
                    BrowsingFilterCheckbox checkbox = (BrowsingFilterCheckbox) (container.getChildAt(j));
                    checked[j] = checkbox.getChecked();
                    j++;
                }
            }
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMultiChoiceItems(values, checked,
            new DialogInterface.OnMultiChoiceClickListener() {
              @Override
                public void onClick(DialogInterface dialog, int id, boolean value) {
                    // Changes stay in this array until the dialog is cancelled.
                    checked[id] = value;
                }
            }
        );
        // Only cancelling the dialog copies the choices back to the form, matching each container
        // child index to the same index in checked.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
            public void onCancel(DialogInterface dialog) {
                // write the values to the checkbox container so they persist
                for (int i=0; i<container.getChildCount(); i++) {
                    if (container.getChildAt(i) instanceof BrowsingFilterCheckbox) {
                        BrowsingFilterCheckbox checkbox = (BrowsingFilterCheckbox) (container.getChildAt(i));
                        checkbox.setChecked(checked[i]);
                    }
                }

            }
        });
        builder.show();
    }
    
    /**
     * Extracts the checked fields for the given checkbox container in the view.
     * 
     * @param options
     * @return a bitfield of selected values; will return all chosen value if all are checked
     */
    private final Integer retrieveCheckedValues(ProfileOptionTypes options) {
        // Builds the bitfield by ORing the mask of each checked box's code, which is looked up
        // from the box's label text.
        Integer selections = 0;
        CheckboxContainerTuple tuple = seekingCheckboxOptions.get(options);
        LinearLayout container = (LinearLayout) (findViewById(tuple.checkboxContainer));
        boolean useAllChosenVal = true;
        for (int i=0; i<container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BrowsingFilterCheckbox) {
                BrowsingFilterCheckbox checkbox = (BrowsingFilterCheckbox) (container.getChildAt(i));
                MyLogger.info(getLogTag(), checkbox.getText() + "");
                if (checkbox.getChecked()) {
                    selections = selections | BrowsingFilterParams.convertValueToBitMask(options.options.get(checkbox.getText()));
                } else {
                    useAllChosenVal = false;
                }
            }
        }
        // If every box is checked, or the container has no checkboxes, the result is ALL_CHOSEN
        // (0) rather than the full mask.
        return useAllChosenVal ? ALL_CHOSEN : selections;
    }


    /**
     * Creates a new ProfileDetailModel whose browsing filter is built from the values in the form.
     * This method should be run from the UI thread.
     */
    private ProfileDetailModel createProfileFromForm()  {
                 
        if (params == null)
            params = new BrowsingFilterParams();
     
        // Seekbar state lives in the code fields, so these values match what the labels currently
        // show.
        params.setRadius(radiusCode);
        
        params.setAgeLow(minAgeCode);
        params.setAgeHigh(maxAgeCode);
        
        params.setMinHeight(minHeightCode);
        params.setMaxHeight(maxHeightCode);
        
        params.setEthnicity(retrieveCheckedValues(ProfileOptionTypes.ETHNICITY));
        params.setEducation(retrieveCheckedValues(ProfileOptionTypes.EDUCATION));
        params.setBodyType(retrieveCheckedValues(ProfileOptionTypes.BODYTYPES));
        final ProfileDetailModel profile = new ProfileDetailModel(this);
       
        
        // Only the encoded filter string is set on the new model.
        profile.setBrowsingFilter(params.encode());
        MyLogger.info("HEY", params.encode());
        return profile;
    }

    protected void saveUserProfile() {
        
        // Dismissed by both the success and the error handler of the task.
        mWaitDialog = new ProgressDialog(this);
        mWaitDialog.setMessage("Applying filter...");
        mWaitDialog.show();
        
        final String url = getString(R.string.api_server);
        final SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);

        final Map<String, String> args = profile.getWebRequestArgs();
        
        MyLogger.info(getLogTag(), args.size() + "");
        
        // Missing token or user id preferences are sent as the literal "NULL".
        args.put("tok", sharedPrefs.getString(getString(R.string.auth_token), "NULL"));
        args.put("uid", sharedPrefs.getString(getString(R.string.user_id), "NULL"));
        args.put("aid", mApp.APP_API_ID);
        args.put("rf", "JSON"); // Response format
        args.put("xid", sharedPrefs.getString(getString(R.string.ralnevan_user_key), ""));
        
        // The request goes to the UpdateAccountService path on the host named by the api_server
        // string.
        new SaveProfileTask("https://" + url + "/UpdateAccountService", args).execute();
    }
    
    /**
     * Task that sends modified profile fields to the server.
     */
    private class SaveProfileTask extends AbstractWebRequestTask {
        
        public SaveProfileTask(String urlStub, Map<String, String> args) {
            super(urlStub, args, true);
            
        }

        @Override
        protected void handleSuccess(String jsonResponse) {
            // Local preferences are updated only after the server accepts the change, so a failure
            // leaves the stored filter unchanged.
            profile.saveToPreferences(BrowsingFilterActivity.this);
            
            mWaitDialog.dismiss();
            
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        protected void handleError(String jsonResponse, int httpErrorCode) {
            mWaitDialog.dismiss();
            
            // A 400 response whose JSON carries either of two error codes starts reauthentication;
            // an unparsable body is only logged.
            if (httpErrorCode == 400) { // bad request
                try {
                    JSONObject json = new JSONObject(jsonResponse);
                    int errorCode = json.getInt("errorCode");
                    if (errorCode == 1404 || errorCode == 1406) {
                        mApp.reauthAndLoginToXMPPSafe(mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Every error shows this toast and leaves the form open for a retry.
            Toast toast = Toast.makeText(mContext, R.string.problem_saving_profile, Toast.LENGTH_SHORT);
            toast.show();
        }
        
    }
    
    /**
     * Callback handler for changing the thumb positions on a SeekBarWithTwoThumbs.
     */
    @Override
    public void seekBarValueChanged(View v, Integer thumb1Index, Integer thumb2Index) {
        // update the labels and associated data values
        if (v.getId() == R.id.age_seekbar) {
            
            // The end indices stand for open-ended bounds, so they map to 18 and 99 whatever value
            // the age list holds there.
            minAgeCode = thumb1Index == 0 ? 18 : ages[thumb1Index];
            maxAgeCode = thumb2Index == ages.length - 1 ? 99 : ages[thumb2Index];
            setAgeLabel(thumb1Index, thumb2Index);
            
        } else if (v.getId() == R.id.height_seekbar) {
            
            // Height indices map straight to codes, with no open-ended handling at the ends.
            minHeightCode = heights[thumb1Index];
            maxHeightCode = heights[thumb2Index];
            setHeightLabel(minHeightCode, maxHeightCode);
            
        } else if (v.getId() == R.id.radius_seekbar) {
            
            // Only thumb 2 moves on the radius bar.
            radiusCode = radiusCodes[thumb2Index];
            setRadiusLabel(thumb2Index);
        } 
    }
    
    
    private void setRadiusLabel(int radiusIndex) {
        // The index must be within 0..4, the length shared by radiusCodes and this array.
        radiusText.setText(radiusDisplayStrings[radiusIndex]);
    }

    
    private String getAgeValueFromIndex(Integer index) {

        Integer code = ages[ index];
        
        // End labels show an open bound: if ages[0] is 25, index 0 reads "<26"; if the last value
        // is 40, it reads ">39"; 18 and 99 print as plain numbers.
        return index == 0 && code != 18 ? "<" + (code + 1) :
            index == ages.length - 1 && code != 99 ? ">" + (code - 1) : code + "";            
    }
    
    private void setAgeLabel(Integer minAgeIndex, Integer maxAgeIndex) {
        ageText.setText("" + getAgeValueFromIndex(minAgeIndex) + " to " + getAgeValueFromIndex(maxAgeIndex) + " years old");    
    }
    
    private void setHeightLabel(int minHeight, int maxHeight) {
        heightText.setText("" + getHeightValueFromCode(minHeight) + " to " + getHeightValueFromCode(maxHeight));      
    }
    
    private String getHeightValueFromCode(int code) {
    	MyLogger.info("wtf", "" + code);
    	// Requires the label to contain '('; a label "A (B)" yields "A", and the end index drops
    	// the space before the parenthesis.
    	String val = ProfileOptionCodes.HEIGHT.codes.get(code);
    	MyLogger.info("wtf", val);
    	return val.substring(0, val.indexOf('(')-1);
    }
    
    private int getHeightCodeFromValue(String value) {
    	return ProfileOptionTypes.HEIGHT.options.get(value);
    }
    
    private int getAge() {
        // fetch values from prefs
        SharedPreferences prefs = getSharedPreferences("profile", 0);
        
        String bday = prefs.getString("b", "");
        // Expects month-day-year separated by '-'; the month is made zero-based below.
        String bdayFields[] = bday.split("-");
        
        int birthMonth = 0;
        int birthDay = 13;
        int birthYear = 1988;
        
        // Fields parsed before a failure are kept and the rest keep their hard-coded fallbacks, so
        // a partial value still yields an age.
        try {
            birthMonth = Integer.parseInt(bdayFields[0]) - 1;
            birthDay = Integer.parseInt(bdayFields[1]);
            birthYear = Integer.parseInt(bdayFields[2]);
            
        } catch (Exception e) {
        }
        return Utils.getAge(birthYear, birthMonth, birthDay);
    }
    
    
    /**
     * Pairs a group's container layout id with the map of its checkboxes by code; the map is null
     * until fillCheckBoxContainerWithValues runs.
     */
    public class CheckboxContainerTuple {
        public final int checkboxContainer;
        public Map<Integer, BrowsingFilterCheckbox> codeToCheckboxMap = null;
        
        public CheckboxContainerTuple(int checkboxContainer) {
            this.checkboxContainer = checkboxContainer; 
        }
    }
    

}
