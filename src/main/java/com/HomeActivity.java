/*
 * Hosts the main screen: a bottom navigation bar above one fragment container, which every screen
 * change fills with a replace transaction, most of them added to the back stack. It implements the
 * listener interfaces of the fragments it hosts, so those fragments call back here to open record
 * lists, record details, add and edit forms, reference pickers and the nearby-location screen. It
 * also keeps shared form state: public per-field-type maps that showAddForm and showEditForm reset
 * and that the reference callbacks fill under the label remembered when a picker opened. While
 * resumed, a handler task shows an ad dialog at growing intervals.
 */
package com;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements RecordListerFragment.RecordListerFragmentInteractionListener,
        RecordDetailsFragment.RecordDetailsFragmentInteractionListener,
        RelatedFragment.RelatedFragmentInteractionListener,AddFragment.AddRecordDetailsFragmentInteractionListener,
        EditFragment.EditRecordDetailsFragmentInteractionListener,CalendarFragment.CalendarFragmentInteractionListener
        ,GlobalSearchFragment.GlobalSearchFragmentInteractionListener,NearLocationFragment.NearLocationFragmentInteractionListener ,
        ForecastOpportunities.OnFragmentInteractionListener,
        BottomNavigationView.OnNavigationItemSelectedListener{

    /**
     * Tags let findFragmentByTag find an instance the fragment manager already holds, so the show
     * methods can reuse it instead of building a new one.
     */
    private static final String TAG_RECORDLISTER_FRAGMENT = "RecordListerFragment";
    private static final String TAG_RECORDDETAILS_FRAGMENT = "RecordDetailsFragment";
    private static final String TAG_ADDDETAILS_FRAGMENT = "AddFragment";
    private static final String TAG_EDITDETAILS_FRAGMENT = "EditFragment";
    private static final String TAG_CALENDAR_FRAGMENT = "CalendarFragment";
    private static final String TAG_GLOBAL_SEARCH_FRAGMENT = "GlobalSearchFragment";
    private static final String TAG_NEAR_LOCATION_FRAGMENT = "NearLocationFragment";
    private static final String TAG_FORECAST_OPPORTUNITIES = "ForecastOpportunities";
    /**
     * Label of the form field waiting for a reference. showReferenceRecords and
     * showProductReferenceRecords set it before opening the picker, and the assign callbacks use
     * it as both the map key and the JSON key of the chosen id.
     */
    private  String referenceLabel;
    /**
     * Label of the string field that receives the picked product's list price in
     * assignReferenceValueWithProduct.
     */
    private String productListPriceLabel;
    /**
     * Tags for the bottom-navigation screens. switchFragment commits each fragment under its own
     * tag, so a later lookup finds the same instance.
     */
    private static final String NOTIFICATION_FRAGEMENT_TAG = "NOTIFICATION_FRAGEMENT_TAG";
    private static final String MODULES_FRAGEMENT_TAG = "MODULES_FRAGMENT_TAG";
    private static final String CHARTS_FRAGMENT_TAG = "CHART_FRAGMENT_TAG";
    private static final String PROFILE_FRAGEMENT_TAG = "PROFILE_FRAGEMENT_TAG";
    /**
     * Read once when the activity is built. The getters turn a null into "", and setNewToken
     * replaces only this copy of the token.
     */
    private String userName = ModelsKt.user_name;
    private String userURL = ModelsKt.getUserURL();
    private String userToken = ModelsKt.token;
    /**
     * Form state keyed by field label, one map per field type, public so the add and edit
     * fragments can read and fill it. Each map is reassigned to a new empty one whenever a form
     * opens, so entries from the previous form are dropped.
     */
    public Map<String,EditText>  stringLayoutHolder = new HashMap<>();
    public  Map<String,CheckBox>  booleanLayoutHolder = new HashMap<>();
    public  Map<String,EditText>  dateLayoutHolder = new HashMap<>();
    public  Map<String,EditText>  timeLayoutHolder = new HashMap<>();
    public Map<String,EditText> datetimeLayoutHolder = new HashMap<>();
    public Map<String,EditText> picklistLayoutHolder = new HashMap<>();
    public Map<String,EditText> radiolistlayoutHolder = new HashMap<>();
    public Map<String,JSONObject> referenceLayoutHolder = new HashMap<>();
    public Map<String,String> multipicklistLayoutHolder = new HashMap<>();
    public Map<String,String> convertTimeLayoutHolder = new HashMap<>();
    /**
     * Reset to false each time the add, edit or nearby-location screen opens.
     */
    public  Boolean recordSaved = false;
    /**
     * Reset by showEditForm only; showAddForm leaves it as it was.
     */
    public Boolean calculatePreTotal = false;
    public String currencyName,currencyId;
    /**
     * Line-item rows for the form. The list is emptied when a form opens and seeded with one blank
     * row by getAdditionalItems.
     */
    private List<Map<String,String>> additionalItems = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so posted tasks run on that
     * thread and may touch views.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * Milliseconds before the next ad dialog. 80000 gives 80 s before the first one, and each
     * showing adds 100000, so the waits are 80 s, 180 s, 280 s and so on. onPause does not reset
     * it, so after a resume the first wait continues from the grown value.
     */
    int delay = 80000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView. This works because commit only schedules the transaction,
        // which executes after onCreate returns, when the container view exists.
        showCalendar();
        setContentView(R.layout.activity_home_phone);
        BottomNavigationView navigationView = findViewById(R.id.bottomNavigationView);
        navigationView.setOnNavigationItemSelectedListener(this);
        // The listener is attached first, so if this selection fires it, the selection goes
        // through onNavigationItemSelected like a user tap.
        navigationView.setSelectedItemId(R.id.action_home);


        // The update dialog is offered only when ModelsKt.getOldJoforce() returns true.
        if(ModelsKt.getOldJoforce()){
            showDialog();
        }

        // Set when the activity is opened from a notification. showNotification reads the matching
        // moduleName and recordId extras from the same intent.
        String notificationId = getIntent().getStringExtra("notificationId");
        if (notificationId != null) {
            // Posted: the calendar commits its month view while it starts, so the record replaces it afterwards.
            handler.post(() -> showNotification(notificationId));
        }
    }

    public void showDialog(){
        // getPreferences keeps this flag in a preferences file private to this activity. The flag
        // is stored as the string "true" or "false" and defaults to "false".
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        String update = settings.getString("oldJoforceDontUpdate", "false");
        if(update == "false") {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle("Update available");
            builder.setPositiveButton("Download patch", (dialog, which) -> {
            });
            builder.setNegativeButton("Cancel", null);
            // Writes "true" with apply, which updates memory at once and saves to disk in the
            // background.
            builder.setNeutralButton("Don't ask again", (dialog, which) -> {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("oldJoforceDontUpdate", "true");
                editor.apply();
            });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showNotification(String notificationId){
        // When no fragment is held under this tag, switchFragment shows the upgrade alert and
        // commits nothing. The record details then replace the container either way.
        switchFragment(NOTIFICATION_FRAGEMENT_TAG);
        String moduleName = getIntent().getStringExtra("moduleName");
        String recordId = getIntent().getStringExtra("recordId");
        // Uses the three-argument overload, which opens the record as a RecordDetailsFragment
        // inside this activity rather than starting RecordDetailsActivity.
        showRecordDetails(recordId,moduleName,notificationId);
    }

    public void showRecordDetails(String recordId, String moduleName, String notificationId) {
        // No label is known here, so the label is empty and the list position is -1.
        showRecords(recordId, moduleName, "",-1,notificationId);
    }

    @Override
    public void onResume() {
        // Shows the ad dialog repeatedly, waiting longer before each next time
        handler.postDelayed( runnable = () -> {
            new ShowAdFragment().show(getSupportFragmentManager(), "add_photo_dialog_fragment");
            delay += 100000;
            // runnable is assigned in the same expression that posts it, so when the lambda runs,
            // the field already points to it and the task can repost itself. onPause removes it
            // through the same field.
            handler.postDelayed(runnable, delay);
        }, delay);

        super.onResume();
    }

    public void logout(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder( HomeActivity.this);
        builder.setTitle(getResources().getString(R.string.areYouSureWantToLogout));
        builder.setPositiveButton(getText(R.string.yes), (dialog, which) -> {
            // The credentials file the login writes; commit writes synchronously, unlike apply.
            // Then the login screen, as the profile's logout does.
            SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + ".credentials", MODE_PRIVATE).edit();
            editor.remove("username");
            editor.remove("url");
            editor.remove("password");
            editor.remove("token");
            editor.commit();
            startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            // finish removes this activity, so Back from the login screen does not return to the
            // logged-in home.
            finish();
        });
        builder.setNegativeButton(getText(R.string.no), null);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending ad task so no dialog appears while paused; onResume posts a new one.
        handler.removeCallbacks(runnable);
    }
    /**
     * Shows the forecast screen, reusing the tagged instance if the manager still holds one. The
     * transaction is not added to the back stack, and any exception is printed and dropped,
     * leaving the current screen in place.
     */
    public void showForecast(View v){
        try {
            ForecastOpportunities forecastOpportunities = (ForecastOpportunities) getSupportFragmentManager().findFragmentByTag(TAG_FORECAST_OPPORTUNITIES);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (forecastOpportunities == null) {
                fragmentTransaction.replace(R.id.main_fragment_container, new ForecastOpportunities(), TAG_FORECAST_OPPORTUNITIES);
            } else {
                fragmentTransaction.replace(R.id.main_fragment_container, forecastOpportunities, TAG_FORECAST_OPPORTUNITIES);
            }
            fragmentTransaction.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Follows the same reuse-by-tag pattern as showForecast, also without a back-stack entry. It
     * is called from onCreate and from the home tab.
     */
    public void showCalendar() {
        try {
            CalendarFragment calendarFragment = (CalendarFragment) getSupportFragmentManager().findFragmentByTag(TAG_CALENDAR_FRAGMENT);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (calendarFragment == null) {
                fragmentTransaction.replace(R.id.main_fragment_container, new CalendarFragment(), TAG_CALENDAR_FRAGMENT);
            } else {
                fragmentTransaction.replace(R.id.main_fragment_container, calendarFragment, TAG_CALENDAR_FRAGMENT);
            }
            fragmentTransaction.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Opens global search. When the tagged instance is already visible, the transaction stays
     * empty and the commit changes nothing.
     */
    public void showGlobalSearch(View v) {
        try {
            GlobalSearchFragment globalSearchFragment = (GlobalSearchFragment) getSupportFragmentManager().findFragmentByTag(TAG_GLOBAL_SEARCH_FRAGMENT);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (globalSearchFragment == null) {
                fragmentTransaction.replace(R.id.main_fragment_container, new GlobalSearchFragment(), TAG_GLOBAL_SEARCH_FRAGMENT);
            } else if(!globalSearchFragment.isVisible()) {
                    fragmentTransaction.replace(R.id.main_fragment_container, globalSearchFragment, TAG_GLOBAL_SEARCH_FRAGMENT);
            }
            fragmentTransaction.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the support page with ACTION_VIEW in whatever app handles web links.
     */
    public void support(View v){
        Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.crm-vendor.example/support"));
        startActivity(supportIntent);
    }

    /**
     * Opens the record list for a module in one of three ways: a new lister when none is held, a
     * reload in place through getFiltersAndRecord when one is on screen, or init followed by
     * reattaching the held instance. false is passed here, while the reference pickers pass true.
     */
    @Override
    public void showRecord(JoforceModule module) {
        try {
            RecordListerFragment recordListerFragment = (RecordListerFragment) getSupportFragmentManager().findFragmentByTag(TAG_RECORDLISTER_FRAGMENT);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (recordListerFragment == null) {
                fragmentTransaction.replace(R.id.main_fragment_container, RecordListerFragment.newInstance(module, false), TAG_RECORDLISTER_FRAGMENT);
            } else if (recordListerFragment.isVisible()) {
                recordListerFragment.getFiltersAndRecord(module);
            } else {
                    recordListerFragment.init(module,false);
                    fragmentTransaction.replace(R.id.main_fragment_container, recordListerFragment, TAG_RECORDLISTER_FRAGMENT);
            }
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String getUserName() {
        // Returns "" rather than null so callers need no null check; getUserToken and getUserURL
        // follow the same rule.
        if(userName==null){
            return "";
        }
        return userName;
    }

    @Override
    public String getUserToken() {
        if(userToken==null){
            return "";
        }
        return userToken;
    }

    @Override
    public String getUserURL() {
        if(userURL==null){
            return "";
        }
        return userURL;
    }

    @Override
    public void setNewToken(String token) {
        try {
            this.userToken = token;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Listener entry point that starts RecordDetailsActivity with the module name, record id and
     * notification id as extras. The module object and label are not passed on.
     */
    @Override
    public void showRecordDetails(String recordId, String moduleName, JoforceModule module, String label, String notificationId) {
        Intent recordDetailsContainer = new Intent(HomeActivity.this,RecordDetailsActivity.class);
        recordDetailsContainer.putExtra("moduleName",moduleName);
        recordDetailsContainer.putExtra("recordId",recordId);
        recordDetailsContainer.putExtra("notificationId",notificationId);
        startActivity(recordDetailsContainer);
    }

    /**
     * Builds a fresh RecordDetailsFragment with its arguments and replaces the container with it,
     * adding a back-stack entry so Back returns to the previous screen.
     */
    public void showRecords(String recordId, String moduleName, String recordLabel,int indexPosition,String notificationId){
        RecordDetailsFragment recordDetailsFragment = (RecordDetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG_RECORDDETAILS_FRAGMENT);
        if (recordDetailsFragment != null){
            getSupportFragmentManager().beginTransaction().remove(recordDetailsFragment);
        }
        RecordDetailsFragment fragment = new RecordDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ModuleName",moduleName);
        bundle.putString("RecordId",recordId);
        bundle.putString("Label",recordLabel);
        // The module is rebuilt from the name alone, used as both name and label, so none of the
        // caller's filter or sort state travels with it.
        bundle.putSerializable("JOFORCE_MODULE",new JoforceModule(moduleName,moduleName));
        bundle.putInt("indexPosition",indexPosition);
        bundle.putString("notificationId",notificationId);
        fragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment_container, fragment, TAG_RECORDDETAILS_FRAGMENT).addToBackStack(null).commit();
    }

    /**
     * Starts an add form. Every form map and the item list are replaced with empty ones so no
     * values from an earlier form reach the new one; then AddFragment opens with the module name
     * and label.
     */
    @Override
    public void showAddForm(String moduleName, String moduleLabel) {
        try {
            recordSaved = false;
            stringLayoutHolder = new HashMap<>();
            radiolistlayoutHolder = new HashMap<>();
            booleanLayoutHolder = new HashMap<>();
            dateLayoutHolder = new HashMap<>();
            timeLayoutHolder = new HashMap<>();
            datetimeLayoutHolder = new HashMap<>();
            picklistLayoutHolder = new HashMap<>();
            referenceLayoutHolder = new HashMap<>();
            multipicklistLayoutHolder = new HashMap<>();
            convertTimeLayoutHolder = new HashMap<>();
            additionalItems = new ArrayList<>();
            Bundle bundle = new Bundle();
            bundle.putString("ModuleName", moduleName);
            bundle.putString("ModuleLabel",moduleLabel);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            AddFragment fragment = new AddFragment();
            fragmentTransaction.replace(R.id.main_fragment_container, fragment, TAG_ADDDETAILS_FRAGMENT);
            // Setting arguments after replace is allowed because commit only schedules the
            // transaction, and the fragment is not attached until the transaction runs.
            fragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds a small JSON value for the picked reference and stores it under the remembered label,
     * replacing any earlier pick for that field. For example, with referenceLabel "account_id", id
     * "3x12" and name "North", the map gets "account_id" → {"name":"North","account_id":"3x12"}.
     */
    @Override
    public void assignReferenceValue(String referenceId, String referenceName) {
        try {
            JSONObject value = new JSONObject();
            value.put("name", referenceName);
            value.put(this.referenceLabel, referenceId);
            referenceLayoutHolder.put(this.referenceLabel, value);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Works like assignReferenceValue, with the price added to the JSON under priceLabel. The
     * price is also written to the string field named by productListPriceLabel: an existing
     * EditText gets the new text; otherwise a detached EditText is created to hold it, so the form
     * map still has a value.
     */
    @Override
    public void assignReferenceValueWithProduct(String referenceId, String referenceName, String priceLabel, String priceValue) {
        try {
            JSONObject value = new JSONObject();
            value.put("name", referenceName);
            value.put(this.referenceLabel, referenceId);
            value.put(priceLabel,priceValue);
            referenceLayoutHolder.put(this.referenceLabel, value);
            if (stringLayoutHolder.get(this.productListPriceLabel) == null) {
                EditText editText = new EditText(HomeActivity.this);
                editText.setText(priceValue);
                stringLayoutHolder.put(this.productListPriceLabel, editText);
            } else {
                stringLayoutHolder.get(this.productListPriceLabel).setText(priceValue);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does the same reset as showAddForm, plus calculatePreTotal, then opens EditFragment with the
     * record id, module name and label.
     */
    @Override
    public void showEditForm(String recordId, String moduleName, String label) {
        try {
            recordSaved = false;
            stringLayoutHolder = new HashMap<>();
            radiolistlayoutHolder = new HashMap<>();
            booleanLayoutHolder = new HashMap<>();
            dateLayoutHolder = new HashMap<>();
            timeLayoutHolder = new HashMap<>();
            datetimeLayoutHolder = new HashMap<>();
            picklistLayoutHolder = new HashMap<>();
            referenceLayoutHolder = new HashMap<>();
            multipicklistLayoutHolder = new HashMap<>();
            convertTimeLayoutHolder = new HashMap<>();
            additionalItems = new ArrayList<>();
            calculatePreTotal = false;
            Bundle bundle = new Bundle();
            bundle.putString("ModuleName", moduleName);
            bundle.putString("RecordId", recordId);
            bundle.putString("Label", label);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            EditFragment fragment = new EditFragment();
            fragmentTransaction.replace(R.id.main_fragment_container, fragment, TAG_EDITDETAILS_FRAGMENT);
            fragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showReferenceRecords(JoforceModule module, String referenceLabel) {
        try {
            this.referenceLabel = referenceLabel;
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_fragment_container, RecordListerFragment.newInstance(module, true), TAG_RECORDLISTER_FRAGMENT);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showProductReferenceRecords(JoforceModule module, String referenceLabel, String priceLabelName) {
        try {
            // Both labels are stored before the picker opens, since
            // assignReferenceValueWithProduct reads them when a product is chosen.
            this.referenceLabel = referenceLabel;
            this.productListPriceLabel = priceLabelName;
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_fragment_container, RecordListerFragment.newInstance(module, true), TAG_RECORDLISTER_FRAGMENT);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showNearLocation(String moduleName) {
        // Only recordSaved is reset here; the form maps are kept.
        recordSaved = false;
        Bundle bundle = new Bundle();
        bundle.putString("ModuleName",moduleName);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        NearLocationFragment fragment = new NearLocationFragment();
        fragmentTransaction.replace(R.id.main_fragment_container,fragment, TAG_NEAR_LOCATION_FRAGMENT);
        fragment.setArguments(bundle);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    @Override
    public void showCharts() {
    }

    /**
     * Returns the item list itself, so a caller's changes stay until the next form opens. An empty
     * list first gets one row whose four keys end in 1, each with an empty value.
     */
    public List<Map<String,String>> getAdditionalItems(){
        if(additionalItems.size()==0) {
            Map<String, String> product = new HashMap<>();
            product.put("productid1", "");
            product.put("quantity1", "");
            product.put("comment1", "");
            product.put("listprice1", "");
            additionalItems.add(product);
        }
        return additionalItems;
    }

    /**
     * Returns true for every item, which keeps the tapped tab shown as selected, even for an id
     * the switch does not handle.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case R.id.action_home:
                showCalendar();
                break;
            case R.id.action_modules:
                switchFragment(MODULES_FRAGEMENT_TAG);
                break;
            case R.id.action_notifications:
                switchFragment(NOTIFICATION_FRAGEMENT_TAG);
                break;
            case R.id.action_profile:
                switchFragment(PROFILE_FRAGEMENT_TAG);
                break;
        }
        return true;
    }

    /**
     * Reuses the fragment held under the tag, or else creates the modules or profile screen. For
     * the notification tag nothing is created, so only the upgrade alert appears, and any tag left
     * without a fragment skips the transaction.
     */
    private void switchFragment(String fragmentName){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
        if(fragment==null){
            switch (fragmentName){
                case NOTIFICATION_FRAGEMENT_TAG:
                    getProAlert("Push notification feature is available only in pro version. Get notified when user assigns record to you.");
                    break;
                case MODULES_FRAGEMENT_TAG:
                    fragment = new ModulesFragment();
                    break;
                case PROFILE_FRAGEMENT_TAG:
                    fragment = new ProfileFragment();
                    break;
            }
        }
        if(fragment!=null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_fragment_container, fragment, fragmentName).addToBackStack(null).commit();
        }
    }
    /**
     * Shows an upgrade dialog with the given message. The positive button opens a market: link; if
     * no app handles it, startActivity throws and a short toast appears instead.
     */
    public void getProAlert(String proAlert){
        AlertDialog.Builder builder = new AlertDialog.Builder( HomeActivity.this);
        builder.setTitle("Upgrade to Pro");
        builder.setMessage(proAlert);
        builder.setNeutralButton("Not now", null);
        builder.setPositiveButton("Upgrade to Pro", (dialog, which) -> {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.premium"));
                startActivity(intent);
            }catch(Exception e){
                Toast.makeText(this, "Play store not found", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }
}
