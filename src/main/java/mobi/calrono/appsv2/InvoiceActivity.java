/*
 * Runs an Android screen where the user fills in an invoice or quote, sees its totals and tax
 * lines, and either hands the invoice back to the calling screen or asks a server to render a
 * preview. onCreate binds views and reads the intent. A background task then loads the app record
 * and invoice settings into an InvoiceModel, and its onPostExecute sets up the sections and fills
 * in the fields. Address, email and phone choices go out to PickItemListActivity under fixed
 * request codes and come back through onActivityResult. The send/preview popup checks the input,
 * then calls returnResult or submitPreview, and approving a preview also ends in returnResult.
 * invoiceModel, selectedTaxItem, loaderDialog and pendingCall are shared by these paths.
 */
package mobi.calrono.appsv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.PickItemListActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.converters.DateTimePickerDialog;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies getToolbar, getContentHelper, contentHelper and
 * applyStatusBarStyle. Most fields are views bound once in bindViews, or data filled in by
 * readIntentExtras and loadInvoiceData before the UI is set up.
 */
public class InvoiceActivity extends BaseActivity {

    /**
     * Both pickers are built in initCalendars around their own Calendar, which the picker's
     * confirm handler updates with the chosen date.
     */
    DateTimePickerDialog dueDatePicker,invoiceDatePicker;
    Calendar dueDateCalendar,invoiceDateCalendar;
    /**
     * Pattern for dates picked in this screen: two-digit day, two-digit month and four-digit year,
     * joined by hyphens. Locale.US keeps the digits ASCII on any device locale.
     */
    SimpleDateFormat  dateFormat = new  SimpleDateFormat("dd-MM-yyyy", Locale.US);
    DefaultTheme2 themeConfig;
    AlertDialog loaderDialog;
    View loaderView;
    public static String vatKey = "vat";
    public static String serviceTaxKey = "serviceTax";
    /**
     * Request code for the preview viewer. A result code of 1 from it is taken as approval and
     * leads to returnResult. The picker screens use codes 1, 2, 3 and 5.
     */
    public static int previewRequestCode = 4;
    Toolbar toolBar;
    TextView dueDateView;
    SemiBoldAutoHideTextView invoiceDateView;
    JSONObject nodesData;
    TextView discountView;
    TextView advanceView;
    TextView amountPayableView;
    TextView totalView;
    TextView subTotalView;
    JSONObject appDetails;
    ScrollView scrollView;
    AlertDialog  taxDialog;
    TextView serviceTaxView;
    SemiBoldAutoHideTextView selectedTaxView;
    LinearLayout discountSection1, customTaxSection;
    LinearLayout gstnHolder,fromGstnHolder;
    RelativeLayout fromAddressHolder;
    RelativeLayout addressSection;
    RelativeLayout emailSection;
    RelativeLayout phoneSection;
    RelativeLayout dueDateSection;
    RelativeLayout invoiceDateSection;
    RelativeLayout taxListSection;
    RelativeLayout serviceTaxSection;
    LinearLayout gstSection;
    RelativeLayout sgstSection;
    RelativeLayout cgstSection;
    RelativeLayout igstSection;
    /**
     * Tax entry the user ticked in the tax dialog. It is read by TaxItemAdapter to mark the
     * checked row and by recalcCustomTaxes to build the custom tax lines. It stays null until
     * something is ticked.
     */
    JSONObject selectedTaxItem;
    SemiBoldAutoHideTextView billingGstnView, fromGstnView, fromAddressView;
    PopupMenu sendMenu;
    InvoiceModel invoiceModel;
    JSONObject invoiceConfig;
    JSONObject workingCopy;
    JSONArray localData;
    JSONObject actionData;
    String  ruleId;
    String  actionId;
    String buttonId;
    ImageView  dueDateIcon;
    ImageView invoiceDateIcon;
    EditText discountEdit;
    ImageView moreNumbersIcon;
    ImageView moreEmailsIcon;
    ImageView moreAddressesIcon;
    ImageView fromAddressIcon;
    TextView  serviceTaxLabel;
    TextView emailView,phoneView,addressView;
    EditText advanceEdit1;
    EditText emailEdit;
    TextView dialogMessageView;
    /**
     * The preview request in flight, assigned in submitPreview. closeOrCancel cancels it when the
     * back key is pressed while the loader is showing.
     */
    MyCall<ResponseBody> pendingCall;
    TextView cgstLabel,sgstLabel,igstLabel;
    TextView cgstValueView,sgstValueView,igstValueView;
    /**
     * Action view of the action_done menu item, set in onCreateOptionsMenu. It is the anchor for
     * the send/preview popup, so setupOverflowMenu must run after it is found.
     */
    View actionDoneView;
    /**
     * Runs from onPostExecute before fillFields. Each setup step decides which sections are
     * visible and which get click handlers, using flags and counts from invoiceModel.
     */
    private void applyVisibility() {
        setupFromSection();
        setupGstSection();
        setupTaxFlags();
        setupDiscount();
        setupDueDate();
        setupInvoiceDate();
        setupAddressSection();
        setupFromAddress();
        setupEmail();
        setupPhone();
    }

    /**
     * Subtotal and discount are read before invoiceModel.reset(), and total, advance and balance
     * after it. Moving the reset call can change which values appear. Called after any change to
     * discount, tax or address.
     */
    private void refreshTotals() {
        subTotalView.setText(String.valueOf(invoiceModel.getSubtotal()));
        discountView.setText(invoiceModel.getDiscount());
        invoiceModel.reset();
        totalView.setText(String.valueOf(invoiceModel.total));
        advanceView.setText(invoiceModel.getAdvance());
        amountPayableView.setText(invoiceModel.getBalanceDue());
    }
    /**
     * Must run before loadInvoiceData, whose background task passes localData into the
     * InvoiceModel constructor. localData comes from ObjectStash under the key in the "local"
     * extra. nodesData is parsed from the "nodes" JSON string.
     */
    private void readIntentExtras(){
        ruleId = getIntent().getStringExtra("ruleId");
        getIntent().getStringExtra("appId");
        getIntent().getStringExtra("accountId");
        getIntent().getStringExtra("userId");
        actionId = getIntent().getStringExtra("actionId");
        buttonId = getIntent().getStringExtra("button_id");
        localData = (JSONArray) ObjectStash.take(getIntent().getStringExtra("local"));
        nodesData = CalronoHelper.parseJson(getIntent().getStringExtra("nodes"));
    }

    /**
     * Builds the invoice payload used by both send and preview. When confInvoiceEnabled is false
     * the document is a proforma: performa is 1, and advance and amountPayable are forced to 0.0.
     * Otherwise performa is 0 and the model's advance and balance are used.
     */
    private  JSONObject buildInvoiceJson(){
       JSONObject  json = new JSONObject();
       CalronoHelper.putSafe(json,"discountAmount",invoiceModel.getDiscountAmount());
       CalronoHelper.putSafe(json,"invoiceDate",invoiceModel.invoiceDate);
       CalronoHelper.putSafe(json,"advance",!(invoiceModel.confInvoiceEnabled) ? 0.0 : invoiceModel.advanceAmount);
       CalronoHelper.putSafe(json,"total",invoiceModel.total);
       CalronoHelper.putSafe(json,"performa",!(invoiceModel.confInvoiceEnabled) ? 1 : 0);
       // Precondition: invoiceModel.dueDate must be non-null, because trim() is called on it
       // directly.
       CalronoHelper.putSafe(json,AppConstants.DUE_DATE,invoiceModel.dueDate.trim());
       CalronoHelper.putSafe(json,"amountPayable",(invoiceModel.confInvoiceEnabled ? invoiceModel.balanceDue : 0.0));
       CalronoHelper.putSafe(json,"subTotal",invoiceModel.getSubtotal());
       CalronoHelper.putSafe(json,"action","linkApp");
       CalronoHelper.putSafe(json,"customerAddress",invoiceModel.getPaymentDetails());
       CalronoHelper.putSafe(json,"fromAddress",invoiceModel.getSourceJsonCopy());
       // stageName holds the recipient email chosen in fillFields or through the email picker. The
       // typed emailEdit text is used only when stageName is null.
       if(invoiceModel.stageName!=null){
           CalronoHelper.putSafe(json,"toEmail",invoiceModel.stageName);
       }else{
           CalronoHelper.putSafe(json,"toEmail",emailEdit.getText().toString());
       }
       // The cc key is added only when the raw CC text is non-empty. Send checks the CC text with
       // hasInvalidCcEmails first, so on that path every non-blank token has already passed.
       if(!ccEmailEdit.getText().toString().equals("")){
           CalronoHelper.putSafe(json,"cc",buildCcArray());
       }

       // orderId holds the phone number set by fillFields or the phone picker, and it is sent as
       // customerPhone.
       CalronoHelper.putSafe(json,"customerPhone",invoiceModel.orderId);
       // Tax components are included only in tax-inclusive mode, the same mode that shows the GST
       // lines in refreshTaxLines.
       if(invoiceModel.isTaxInclusive()){
           CalronoHelper.putSafe(json,"tax",invoiceModel.getTaxComponents());
       }
       CalronoHelper.putSafe(json,"buttonId",buttonId);
       CalronoHelper.putSafe(json,"actionId",actionId);
       CalronoHelper.putSafe(json,"ruleId",ruleId);
       return json;
    }

    // Collects the valid addresses from the comma or space separated CC field
    private JSONArray buildCcArray(){
        JSONArray cc = new JSONArray();
        if(ccEmailEdit.getText().toString().trim().equals("")){
            return  cc;
        }else{
            String[] ccs = ccEmailEdit.getText().toString().split(",| ");
            if(ccs!=null && ccs.length>0){
                for(int i=0;i<ccs.length;i++){
                    if(!ccs[i].trim().equals("") && Patterns.EMAIL_ADDRESS.matcher(ccs[i].trim()).matches()){
                        cc.put(ccs[i]);
                    }
                }
            }
        }
        return  cc;
    }


    EditText ccEmailEdit;
    /**
     * Shared by the loader's back key and the toolbar's navigation icon. While a preview is
     * loading it closes the loader and cancels the request. Otherwise it closes the screen. Only
     * submitPreview shows the loader, and it assigns pendingCall in the same main-thread pass, so
     * a showing loader means pendingCall is set.
     */
    private  void closeOrCancel(){
        if(loaderDialog!=null && loaderDialog.isShowing()){
            loaderDialog.dismiss();
            pendingCall.cancel();
        }else{
            finish();
        }
    }
    /**
     * Both calendars start at the current time. Each picker keeps a reference to its calendar,
     * which its confirm handler later changes.
     */
    private void initCalendars() {
        dueDateCalendar= Calendar.getInstance();
        invoiceDateCalendar= Calendar.getInstance();
        dueDatePicker = new DateTimePickerDialog(this, dueDateCalendar, false);
        invoiceDatePicker = new DateTimePickerDialog(this, invoiceDateCalendar, false);
    }
    /**
     * Must run first in onCreate, because setupToolbar uses toolBar and later steps use the other
     * views. loaderView is inflated with no parent, and createLoaderDialog later sets it as the
     * loader's content. dialogMessageView is looked up inside that layout, not in the activity.
     */
    private void bindViews() {
        toolBar =(Toolbar) findViewById(R.id.tool_bar);
        invoiceDateView =  findViewById(R.id.invoiceDate);
        selectedTaxView =  findViewById(R.id.selectedTax);
        invoiceDateIcon =  findViewById(R.id.selectInvoiceDate);
        dueDateIcon =  findViewById(R.id.selectDueDate);
        discountEdit =  findViewById(R.id.etDiscount);
        advanceEdit1 =  findViewById(R.id.etAdvance);
        EditText taxEdit =  findViewById(R.id.etTax);
        ccEmailEdit =  findViewById(R.id.etCCEmailAddress);
        taxListSection =  findViewById(R.id.taxListSection);
        RelativeLayout subTotalSection = findViewById(R.id.subTotalSection);
        serviceTaxSection = findViewById(R.id.serviceTaxSection);
        RelativeLayout discountSection = findViewById(R.id.discountSection);
        discountSection1 = findViewById(R.id.discountSection1);
        LinearLayout amountSection = findViewById(R.id.amountSection);
        gstSection = findViewById(R.id.gstSection);
        RelativeLayout advanceSection = findViewById(R.id.advanceSection);
        LinearLayout taxSection = findViewById(R.id.taxSection);
        gstnHolder = findViewById(R.id.gstnHolder);
        fromGstnHolder = findViewById(R.id.fromGstnHolder);
        fromAddressHolder =  findViewById(R.id.fromAddressHolder);
        customTaxSection = findViewById(R.id.customTaxSection);
        invoiceDateSection = findViewById(R.id.invoiceDateSection);
        dueDateSection = findViewById(R.id.dueDateSection);
        addressSection =  findViewById(R.id.addressSection);
        emailSection =  findViewById(R.id.emailSection);
        phoneSection =  findViewById(R.id.phoneSection);
        RelativeLayout amountPayableSection =  findViewById(R.id.amountPayableSection);
        cgstSection =  findViewById(R.id.cgstSection);
        sgstSection =  findViewById(R.id.sgstSection);
        igstSection =  findViewById(R.id.igstSection);
        billingGstnView = findViewById(R.id.billingGstn);
        fromGstnView = findViewById(R.id.fromGstn);
        fromAddressView = findViewById(R.id.fromAddress);
        subTotalView = findViewById(R.id.subTotal);
        serviceTaxView = findViewById(R.id.serviceTax);
        discountView = findViewById(R.id.discount);
        advanceView = findViewById(R.id.advance);
        amountPayableView = findViewById(R.id.amountPayable);
        serviceTaxLabel = findViewById(R.id.serviceTaxLbl);
        totalView = findViewById(R.id.total);
        addressView = findViewById(R.id.address);
        emailView = findViewById(R.id.emailAddress);
        phoneView = findViewById(R.id.phoneNumber);
        dueDateView = findViewById(R.id.dueDate);
        loaderView = LayoutInflater.from(this).inflate(R.layout.invoice_loader_dlg_layout, null);
        dialogMessageView = loaderView.findViewById(R.id.dlgMsg);
        cgstLabel = findViewById(R.id.cgstLbl);
        sgstLabel = findViewById(R.id.sgstLbl);
        igstLabel = findViewById(R.id.igstLbl);
        cgstValueView = findViewById(R.id.cgstVal);
        sgstValueView = findViewById(R.id.sgstVal);
        igstValueView = findViewById(R.id.igstVal);
        moreNumbersIcon = findViewById(R.id.moreNumbers);
        moreEmailsIcon = findViewById(R.id.moreEmails);
        moreAddressesIcon = findViewById(R.id.moreAddresses);
        fromAddressIcon = findViewById(R.id.fromAddressIcon);
        emailEdit = findViewById(R.id.etEmailAddress);
        scrollView = findViewById(R.id.scrollView);
        // Links each GSTN text view to its holder layout through
        // SemiBoldAutoHideTextView.setAutoHideView.
        billingGstnView.setAutoHideView(gstnHolder);
        fromGstnView.setAutoHideView(fromGstnHolder);
    }

    /**
     * Database and ObjectStash reads run in doInBackground. All view work waits for onPostExecute
     * on the main thread. The scroll view is made visible only after setup finishes, so the form
     * never shows half-filled.
     */
    private void loadInvoiceData(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                OfflineSyncManager syncMgr = new OfflineSyncManager(InvoiceActivity.this);
                StageRecord record = syncMgr.findApp(getIntent().getStringExtra("appId"), getIntent().getStringExtra("accountId"));
                // If no stored record matches the appId and accountId extras, an empty JSONObject
                // is used so later reads do not see null.
                if (record != null) {
                    appDetails = record.getData();
                }else{
                    appDetails = new JSONObject();
                }
                actionData = CalronoHelper.parseJson(getIntent().getStringExtra("action"));
                workingCopy =  (JSONObject) ObjectStash.take(getIntent().getStringExtra("workingCopyUUID"));
                invoiceConfig =  AppDatabase.getInstance(getApplicationContext()).findAppMetaData("invoice",getApplicationContext(),CacheStore.getCurrentAccountId(getApplicationContext()));
                invoiceModel = new InvoiceModel(workingCopy,actionData,invoiceConfig,localData);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A null invoiceConfig means the invoice app metadata was not found for the
                // current account. The user sees a toast and the screen closes without showing the
                // form.
                if(invoiceConfig!=null){
                    // Order matters: sections are set up first and the fields filled in, then
                    // totals are computed before they are drawn. The loader dialog is also created
                    // here, before any preview can run.
                    applyVisibility();
                    fillFields();
                    invoiceModel.recalculateTotals();
                    refreshTotals();
                    refreshTaxLines();
                    createLoaderDialog();
                    setupTaxPicker();
                    setupTitle();
                    scrollView.setVisibility(View.VISIBLE);
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.invoice_app_not_avail),Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        }.execute();

    }

    private void createLoaderDialog(){
        // Not cancelable, so touching outside does not close the loader. The back key is caught by
        // the key listener below and sent to closeOrCancel.
        loaderDialog = new AlertDialog.Builder(this).setCancelable(false).setView(loaderView).create();
        loaderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    closeOrCancel();
                    return true;
                }
                return false;
            }
        });
    }

     /**
      * Closes the screen with result code 1. The "data" extra is a copy of nodesData with the
      * invoice added under "invoice". Copying through toString and parse leaves nodesData
      * unchanged. buildInvoiceJson runs a second time for the separate "invoice" extra, along with
      * the button, rule and action ids.
      */
     private void returnResult(){
        JSONObject merged = CalronoHelper.parseJson(nodesData.toString());
        CalronoHelper.putSafe(merged,"invoice",buildInvoiceJson());
        Intent intent = new Intent();
        intent.putExtra("data",merged.toString());
        intent.putExtra("invoice",buildInvoiceJson().toString());
        intent.putExtra("buttonId",buttonId);
        intent.putExtra("ruleId",ruleId);
        intent.putExtra("actionId",actionId);
        setResult(1,intent);
        finish();
    }

    /**
     * Sets each default choice in the model, then shows it. The customer address and GSTN come
     * from the first address, and empty text is used when there is no payment detail. The email
     * and phone come from the first entries, and the from-address from the first billing entry.
     * sourceJson must be non-null after setSourceJson, because optString is called on it directly.
     */
    private void fillFields(){
        invoiceDateView.setText(invoiceModel.getInvoiceDate());
        dueDateView.setText(invoiceModel.getDueDate());
        invoiceModel.setPaymentDetails(invoiceModel.getFirstAddress());
        addressView.setText((invoiceModel.getPaymentDetails()!=null?invoiceModel.getPaymentDetails().optString("address"):""));
        billingGstnView.setText((invoiceModel.getPaymentDetails()!=null?invoiceModel.getPaymentDetails().optString("gstn"):""));
        invoiceModel.setStageName(invoiceModel.getFirstEmail());
        emailView.setText(invoiceModel.stageName);
        invoiceModel.setOrderId(invoiceModel.getFirstPhone());
        phoneView.setText(invoiceModel.orderId);
        invoiceModel.setSourceJson(invoiceModel.getFirstBilling());
        fromAddressView.setText(invoiceModel.sourceJson.optString("address"));
        fromGstnView.setText(invoiceModel.sourceJson.optString("gstn"));
    }

    private void setupDiscount(){
         // The discount input appears only when discounts are enabled, the model has a
         // discountField entry, and that entry has no preset value. The watcher is attached only
         // in that case, so a hidden or preset discount is never edited here.
         if(invoiceModel.discountEnabled && invoiceModel.model!=null && invoiceModel.model.optJSONObject("discountField")!=null && !invoiceModel.hasValue(invoiceModel.model.optJSONObject("discountField"))){
             discountSection1.setVisibility(View.VISIBLE);
             discountEdit.addTextChangedListener(discountWatcher);
         }else{
             discountSection1.setVisibility(View.GONE);
         }
    }

    /**
     * When the due date is enabled, invoiceModel.model is dereferenced without a null check, so it
     * must be non-null. A preset due date hides the picker icon and leaves the section without a
     * click handler.
     */
    private void setupDueDate(){
         if(invoiceModel.dueDateEnabled){
             dueDateSection.setVisibility(View.VISIBLE);
             if(invoiceModel.hasValue(invoiceModel.model.optJSONObject(AppConstants.DUE_DATE)))
             {
                 dueDateIcon.setVisibility(View.GONE);
             }else{
                 dueDateSection.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         // The date is confirmed by clicking the picker's title. That handler
                         // closes the picker, stores the date in the calendar and the model as
                         // formatted text, and shows it. Closing the picker any other way leaves
                         // the due date unchanged.
                         dueDatePicker.showDateOnly();
                         dueDatePicker.setTitleClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View view) {
                                 dueDatePicker.dismiss();
                                 Date selectedDate = dueDatePicker.getSelectedDate();
                                 dueDateCalendar.setTime(selectedDate);
                                 String dateVal = dateFormat.format(selectedDate);
                                 invoiceModel.setDueDate(dateVal);
                                 dueDateView.setText(dateVal);
                             }
                         });
                     }
                 });
             }
         }else{
             dueDateSection.setVisibility(View.GONE);
         }
    }

    /**
     * With one email the more-icon is hidden and no picker is attached. With several, tapping the
     * section opens the picker (request code 2). With none, the free-text field is shown, and
     * buildInvoiceJson reads it when stageName is null.
     */
    private void setupEmail(){
        if(invoiceModel.getEmailCount()>0){
            if(invoiceModel.getEmailCount()==1){
                moreEmailsIcon.setVisibility(View.GONE);
            }else{
                emailSection.setOnClickListener(emailPickListener);
            }
        }else{
            emailSection.setVisibility(View.VISIBLE);
            emailEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern as the other pickers: one billing entry hides the icon, several attach the
     * picker (request code 5), and none hides the holder. Runs after setupFromSection in
     * applyVisibility, so a count of 0 hides the holder even if billing details exist.
     */
    private void setupFromAddress(){
        if(invoiceModel.getBillingCount()>0){
            if(invoiceModel.getBillingCount()==1){
                fromAddressIcon.setVisibility(View.GONE);
            }else{
                fromAddressHolder.setOnClickListener(fromAddressListener);
                fromAddressIcon.setVisibility(View.VISIBLE);
            }
        }else{
            fromAddressHolder.setVisibility(View.GONE);
        }

    }

    private void setupFromSection(){
        if(invoiceModel.getBillingDetails()!=null ){
            fromAddressHolder.setVisibility(View.VISIBLE);
        }else {
            fromAddressHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Precondition: invoiceModel.model must be non-null. A preset invoice date hides only the
     * picker icon and adds no click handler. The picker otherwise works like the due date picker,
     * confirmed by clicking its title.
     */
    private void setupInvoiceDate(){
        if(invoiceModel.hasValue(invoiceModel.model.optJSONObject("invoiceDate"))){
            invoiceDateIcon.setVisibility(View.GONE);
        }else{
            invoiceDateSection.setVisibility(View.VISIBLE);
            invoiceDateSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invoiceDatePicker.showDateOnly();
                    invoiceDatePicker.setTitleClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            invoiceDatePicker.dismiss();
                            Date selectedDate = invoiceDatePicker.getSelectedDate();
                            invoiceDateCalendar.setTime(selectedDate);
                            String dateVal = dateFormat.format(selectedDate);
                            invoiceModel.setInvoiceDate(dateVal);
                            invoiceDateView.setText(dateVal);
                        }
                    });
                }
            });
        }
    }

    private void setupTaxFlags(){
         if(invoiceModel.invoiceEnabled && invoiceModel.confInvoiceEnabled){
             invoiceModel.setPlaceholder(true);
         }
         else {
             invoiceModel.setPlaceholder(true);
         }
    }

    /**
     * The tax picker can open only when the model is not tax-inclusive. setupGstSection hides
     * taxListSection in both modes.
     */
    private void setupTaxPicker(){
        if(!invoiceModel.isTaxInclusive()){
            taxListSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTaxDialog();
                }
            });
        }
    }

    /**
     * One number hides the more-icon, several attach the phone picker (request code 3), and none
     * hides the whole section.
     */
    private void setupPhone(){
        if(invoiceModel.getPhoneCount()>0){
            if(invoiceModel.getPhoneCount()==1){
                moreNumbersIcon.setVisibility(View.GONE);
            }else{
                phoneSection.setOnClickListener(phonePickListener);
            }
        }else{
            phoneSection.setVisibility(View.GONE);
        }
    }


    /**
     * Quote mode also hides the due date section here. This runs after setupDueDate, so it wins
     * over the visibility set there.
     */
    private void setupTitle(){
        if(invoiceModel.confInvoiceEnabled){
            getToolbar().setTitle(getString(R.string.invoice_details));
        }else{
            dueDateSection.setVisibility(View.GONE);
            getToolbar().setTitle(R.string.quote_details);
        }
    }

    /**
     * Tax-inclusive mode shows GST lines from getTaxDetails. A true "igst" flag shows one IGST
     * line with the full "amount". Otherwise CGST and SGST lines are shown. A null tax object
     * hides all three lines. Otherwise the service tax line shows getTotal() with getTaxMode() as
     * its label.
     */
    private void refreshTaxLines(){
        if(invoiceModel.isTaxInclusive()){
            JSONObject taxJson = invoiceModel.getTaxDetails();
            if(taxJson!=null){
                if(taxJson.optBoolean("igst")){
                    igstSection.setVisibility(View.VISIBLE);
                    sgstSection.setVisibility(View.GONE);
                    cgstSection.setVisibility(View.GONE);
                    igstLabel.setText(getString(R.string.igst));
                    igstValueView.setText(taxJson.optString("amount"));
                }else{
                    igstSection.setVisibility(View.GONE);
                    sgstSection.setVisibility(View.VISIBLE);
                    cgstSection.setVisibility(View.VISIBLE);
                    Double sgstVal = taxJson.optDouble("value")!=0 ? (taxJson.optDouble("value")/2) : 0;
                    // CGST and SGST each take half of the tax amount
                    Double cgstVal = taxJson.optDouble("amount")!=0 ? (taxJson.optDouble("amount")/2) : 0;
                    cgstLabel.setText(getString(R.string.cgst));
                    // Example: an amount of 180.0 gives a cgstVal of 90.0. Both the CGST and SGST
                    // value views show cgstVal. An amount of 0 shows 0.0.
                    cgstValueView.setText(String.valueOf(cgstVal));
                    sgstLabel.setText(getString(R.string.sgst));
                    sgstValueView.setText(String.valueOf(cgstVal));
                }
            }else{
                igstSection.setVisibility(View.GONE);
                sgstSection.setVisibility(View.GONE);
                cgstSection.setVisibility(View.GONE);
            }
        }else{
            serviceTaxView.setText(String.valueOf(invoiceModel.getTotal()));
            serviceTaxLabel.setText(invoiceModel.getTaxMode());
        }

    }

    /**
     * Only gstSection's visibility depends on the tax mode. The two lines after the branch run in
     * both cases, so taxListSection and serviceTaxSection always end up GONE.
     */
    private void setupGstSection(){
        if(invoiceModel.isTaxInclusive()){
            gstSection.setVisibility(View.VISIBLE);
            taxListSection.setVisibility(View.GONE);
        }else{
            gstSection.setVisibility(View.GONE);
            taxListSection.setVisibility(View.VISIBLE);
        }
        taxListSection.setVisibility(View.GONE);
        serviceTaxSection.setVisibility(View.GONE);
    }

    /**
     * One address hides the more-icon, several show it and attach the address picker (request code
     * 1), and none hides the section.
     */
    private void setupAddressSection(){
        if(invoiceModel.getAddressCount()>0){
            if(invoiceModel.getAddressCount()==1){
                moreAddressesIcon.setVisibility(View.GONE);
            }else{
                moreAddressesIcon.setVisibility(View.VISIBLE);
                addressSection.setOnClickListener(billingAddressListener);
            }
        }else{
            addressSection.setVisibility(View.GONE);
        }
    }



    /**
     * Each listener opens PickItemListActivity with a label, an action kind and the candidate list
     * as a JSON string. The request code tells onActivityResult which field to update: 5
     * from-address, 1 customer address, 2 email, 3 phone.
     */
    View.OnClickListener fromAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent =   new Intent(getApplicationContext(),PickItemListActivity.class);
            intent.putExtra("lbl",getString(R.string.invoice_select_address));
            intent.putExtra("action","address");
            intent.putExtra("source",invoiceModel.getBillingDetails().toString());
            startActivityForResult(intent,5);
        }
    };

    View.OnClickListener billingAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent =   new Intent(getApplicationContext(),PickItemListActivity.class);
            intent.putExtra("lbl",getString(R.string.invoice_select_address));
            intent.putExtra("action","address");
            intent.putExtra("source",invoiceModel.getAddresses().toString());
            startActivityForResult(intent,1);
        }
    };

    View.OnClickListener emailPickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent =   new Intent(getApplicationContext(),PickItemListActivity.class);
            intent.putExtra("lbl",getString(R.string.select_email));
            intent.putExtra("action","email");
            intent.putExtra("source",invoiceModel.getToEmails().toString());
            startActivityForResult(intent,2);
        }
    };


    View.OnClickListener phonePickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent =   new Intent(getApplicationContext(),PickItemListActivity.class);
            intent.putExtra("lbl",getString(R.string.invoice_select_number));
            intent.putExtra("action","phone");
            intent.putExtra("source",invoiceModel.getPhones().toString());
            startActivityForResult(intent,3);
        }
    };

    public TextWatcher discountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // An empty field means a discount of 0.0. Text that does not parse as a number, such as a
        // lone ".", also counts as 0.0.
        @Override
        public void afterTextChanged(Editable editable) {
            if (discountEdit.getText().toString().trim().length() == 0) {
                invoiceModel.discountAmount =  0.0;
            } else {
                try {
                    Double discountVal = Double.parseDouble(discountEdit.getText().toString().trim());
                    invoiceModel.discountAmount =  discountVal;
                } catch (NumberFormatException e) {
                    invoiceModel.discountAmount =  0.0;
                }
            }
             // Custom tax lines are rebuilt first so they use the new discount, then totals are
             // redrawn. recalcCustomTaxes also calls refreshTotals itself when a tax is selected.
             recalcCustomTaxes();
             refreshTotals();
        }
    };

    /**
     * The same split as buildCcArray. Blank or empty CC text counts as valid, so sending with no
     * CC is allowed.
     */
    private boolean hasInvalidCcEmails(){
       if(ccEmailEdit.getText().toString().trim().equals("")){
           return false;
       }else{
           String[] ccs = ccEmailEdit.getText().toString().split(",| ");
           return containsInvalidEmail(ccs);
       }
    }
    private boolean containsInvalidEmail(String[] ccs){
        if(ccs!=null && ccs.length>0){
            for(int i=0;i<ccs.length;i++){
                if(!ccs[i].trim().equals("") && !Patterns.EMAIL_ADDRESS.matcher(ccs[i].trim()).matches()){
                    return true;
                }
            }
        }
        return  false;
    }


    /**
     * Does nothing until a tax is picked. It rebuilds one row per component of the selected tax.
     * The model's tax rate is first reset to 0.0, and each component then passes getTotal() plus
     * its own amount to setTaxRate. Precondition: the selected item has a "components" array,
     * because taxArray.length() is called without a null check.
     */
    public void recalcCustomTaxes() {
        if(selectedTaxItem!=null){
            JSONArray taxArray = selectedTaxItem.optJSONArray("components");
            customTaxSection.removeAllViews();
            if(selectedTaxView!=null){
                invoiceModel.setTaxRate(0.0);
                for(int i=0;i<taxArray.length();i++){
                    JSONObject tax = taxArray.optJSONObject(i);
                    double value = tax.optDouble("value");
                    View  v = getLayoutInflater().inflate(R.layout.invoice_custom_tax,null,false);
                    ((TextView)v.findViewById(R.id.lbl)).setText(new StringBuilder().append(tax.optString("name")).append(" ").append(value).append("%").toString());
                    // Each component is a percentage of the discounted subtotal
                    double taxVal = Double.valueOf(invoiceModel.amountFormat.format((invoiceModel.subtotal-invoiceModel.discountAmount)*value/100.0));
                    // Example: a subtotal of 1000, a discount of 100 and a value of 18 give
                    // (1000-100)*18/100 = 162.0. The result is rounded through amountFormat and
                    // parsed back to a double before it is added here.
                    invoiceModel.setTaxRate(invoiceModel.getTotal()+taxVal);
                    // The computed amount is also written into the component object under "tax".
                    // That object belongs to selectedTaxItem, so the value stays on it.
                    CalronoHelper.putSafe(tax,"tax",taxVal);
                    ((TextView)v.findViewById(R.id.val)).setText("" +taxVal);
                    customTaxSection.addView(v);

                }
                refreshTotals();
            }
        }
    }
    /**
     * Runs in onCreate after bindViews, because it needs toolBar. It also creates themeConfig,
     * which onCreateOptionsMenu later reads for the action text color.
     */
    public void setupToolbar() {
        setSupportActionBar(toolBar);
        themeConfig = new DefaultTheme2(getApplicationContext());
        contentHelper  = new ToolbarStyler(toolBar,themeConfig);
        applyStatusBarStyle(themeConfig.surfaceColor);
    }

    public void  setupOverflowMenu()
    {
        // Item ids 0 and 1 are matched in the click switch below: 0 sends, 1 previews.
        sendMenu = new PopupMenu(this, actionDoneView);
        sendMenu.getMenu().add(Menu.NONE, 0, 0, FeedViewUtils.capitalize("send"));
        sendMenu.getMenu().add(Menu.NONE, 1, 1,FeedViewUtils.capitalize("preview"));

        sendMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Checks run in this order: a network connection, then a non-blank invoice date,
                // then valid CC addresses. Any failure shows a toast and stops. The popup reports
                // the click as handled in every case.
                if(!NetworkUtils.isConnected(getApplicationContext())){
                    Toast.makeText(getApplicationContext(),getString(R.string.network_conn_problems),Toast.LENGTH_SHORT).show();
                }else{
                    if(invoiceModel.invoiceDate.trim().equals("")){
                        Toast.makeText(getApplicationContext(), getString(R.string.invoice_date_not_available),Toast.LENGTH_SHORT).show();
                    }else if(hasInvalidCcEmails()){
                        Toast.makeText(getApplicationContext(), getString(R.string.invalid_email),Toast.LENGTH_SHORT).show();
                    }else{
                        switch (item.getItemId()) {
                            case 0:
                                returnResult();
                                break;
                            case 1:
                                submitPreview();
                                break;
                        }
                    }
                }
                return true;
            }
        });
    }

    // Asks the server to render the invoice and opens the first page once it is loaded
    public  void  submitPreview(){
        // The loader text depends on the document type, with one message for an invoice and
        // another for a proforma.
        if(invoiceModel.confInvoiceEnabled){
            dialogMessageView.setText(R.string.generating_invoice_msg);
        }
        else{
            dialogMessageView.setText(R.string.generating_proforma_invoice_msg);
        }
        loaderDialog.show();
       // The body is nodesData plus the invoice under "invoice", the same shape returnResult sends
       // back. It goes as one multipart form field named "bulkData".
       JSONObject merged = CalronoHelper.parseJson(nodesData.toString());
       CalronoHelper.putSafe(merged,"invoice",buildInvoiceJson());
         MultipartBody.Builder builder =  new MultipartBody.Builder();
         builder.setType(MultipartBody.FORM);
         builder.addFormDataPart("bulkData",merged.toString());
        MultipartBody requestBody = builder.build();
        pendingCall =  RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class).previewInvoice(requestBody);
        pendingCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                loaderDialog.dismiss();
            }

            @Override
            public void onFailure(Throwable t) {
                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                loaderDialog.dismiss();
            }

             @Override
                public void onError(String errorBody) {
                    Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                    loaderDialog.dismiss();
                }

                @Override
                public void onSuccess(ResponseBody responseBody) {
                    // A body that cannot be read or parsed becomes an empty object. That reads as
                    // success=false and ends in the preview-failed toast.
                    JSONObject resp;
                    try {
                        resp = CalronoHelper.parseJson(responseBody.string());
                    } catch (Exception e) {
                        resp = new JSONObject();
                    }
                    if (resp.optBoolean("success")) {
                        // A preview needs success=true and a non-empty result.images array.
                        // Anything else closes the loader and shows the preview-failed toast.
                        if (resp.optJSONObject("result") != null && resp.optJSONObject("result").optJSONArray("images") != null && resp.optJSONObject("result").optJSONArray("images").length() > 0) {
                            final JSONArray images = resp.optJSONObject("result").optJSONArray("images");
                            final String printText = resp.optJSONObject("result").optString("print_text");
                            if (images == null || images.length() <= 0) {
                                loaderDialog.dismiss();
                                Toast.makeText(getApplicationContext(), getString(R.string.preview_generation_failed),Toast.LENGTH_SHORT).show();
                            } else {
                                final JSONObject response = resp;
                                com.squareup.picasso.Callback loadListener = new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        loaderDialog.dismiss();
                                        Intent intent = new Intent(InvoiceActivity.this, FullScreenImageDisply.class);
                                        intent.putExtra("images", response.optJSONObject("result").optJSONArray("images").toString());
                                        intent.putExtra("invoice", true);
                                        intent.putExtra("print_text", printText);
                                        startActivityForResult(intent, previewRequestCode);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        loaderDialog.dismiss();

                                    }
                                };
                                // The first image is loaded into a detached ImageView. The viewer
                                // opens only after that load succeeds, and then it gets the whole
                                // images array and print_text. If the image fails to load, the
                                // loader just closes with no message.
                                ImageLoader.loadDetailWithCallback(images.optString(0), new ImageView(getApplicationContext()), loadListener);
                            }
                        } else {
                            loaderDialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.preview_generation_failed, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.preview_generation_failed, Toast.LENGTH_SHORT).show();
                        loaderDialog.dismiss();
                    }
                }


        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         // Every branch requires result code 1, so cancelling a picker or the preview changes
         // nothing. Address results arrive as a JSON string in "selected", while email and phone
         // results are plain strings. Totals and tax lines are redrawn after either address
         // change.
         if(requestCode==previewRequestCode && resultCode==1){
             returnResult();
         }else if(requestCode==1 && resultCode==1){
             JSONObject selectedAddress = CalronoHelper.parseJson(data.getStringExtra("selected"));
             invoiceModel.setPaymentDetails(selectedAddress);
             addressView.setText(selectedAddress.optString("address"));
             billingGstnView.setText(selectedAddress.optString("gstn"));
             refreshTotals();
             refreshTaxLines();
         }else if (requestCode == 5 && resultCode == 1) {
             JSONObject selectedAddress = CalronoHelper.parseJson(data.getStringExtra("selected"));
             invoiceModel.setSourceJson(selectedAddress);
             fromAddressView.setText(selectedAddress.optString("address"));
             fromGstnView.setText(selectedAddress.optString("gstn"));
             refreshTotals();
             refreshTaxLines();
         }else if (requestCode == 2  && resultCode == 1) {
             String email = data.getStringExtra("selected");
             invoiceModel.setStageName(email);
             emailView.setText(email);
         }else if (requestCode == 3 && resultCode == 1) {
             String phone = data.getStringExtra("selected");
             invoiceModel.setOrderId(phone);
             phoneView.setText(phone);
         }
    }

    /**
     * setupToolbar needs the views from bindViews. readIntentExtras must run before
     * loadInvoiceData, whose background task uses localData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        bindViews();
        setupToolbar();
        initCalendars();
        readIntentExtras();
        loadInvoiceData();
    }

    /**
     * The action_done item's action view is the custom "take action" button. Tapping it shows
     * sendMenu, which exists only when this view is non-null. The navigation arrow goes to
     * closeOrCancel, so back also cancels a running preview.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        menu.findItem(R.id.action_done).setVisible(true);
        getContentHelper().setStyledTitle(getString(R.string.invoice_details));
        actionDoneView = menu.findItem(R.id.action_done).getActionView();
        if(actionDoneView!=null){
            ((TextView)actionDoneView).setText(getString(R.string.take_action));
            ((TextView)actionDoneView).setTextColor(themeConfig.secondaryTextColor);
            actionDoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMenu.show();
                }
            });
            setupOverflowMenu();
        }
        getToolbar().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.outline_arrow_back_24));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOrCancel();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a new dialog on each call and keeps it in taxDialog so the adapter's click handler
     * can close it. The list's rows come from TaxItemAdapter.
     */
    public void showTaxDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.invoice_tax_dialog,null);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(new TaxItemAdapter(new JSONArray()));
        builder.setView(view);
        taxDialog = builder.create();
        taxDialog.show();
    }


    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Shows each tax entry as a checkbox. A row is checked when its "_id" matches
     * selectedTaxItem's, so at most one row shows as checked at a time. getCount treats a null
     * array as empty.
     */
    public class TaxItemAdapter extends BaseAdapter {
        JSONArray items;
        TaxItemAdapter(JSONArray taxItems) {
            this.items = taxItems;
        }

         @Override
        public int getCount() {

            return items == null ? 0 : items.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Recycled row views keep their CheckBox in a ViewHolder tag. The text, checked state,
            // tag and listener are reset on every bind, so a reused row shows no stale data.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.invoice_tax_list, null, false);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            JSONObject tax = items.optJSONObject(i);
            holder.checkBox.setText(tax.optString("name"));
            if(selectedTaxItem!=null && tax.optString("_id").equals(selectedTaxItem.optString("_id"))){
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setTag(tax);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                     // view is the clicked CheckBox itself, so findViewById on it returns that
                     // same view and its tag is the row's tax JSON. notifyDataSetChanged redraws
                     // the rows so only the new choice stays checked. The 300 ms delay lets that
                     // redraw show before the dialog closes and the custom taxes are recalculated.
                     selectedTaxItem = (JSONObject) view.findViewById(R.id.chk).getTag();
                     TaxItemAdapter.this.notifyDataSetChanged();
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectedTaxView.setText((selectedTaxItem.optString("name")));
                            taxDialog.dismiss();
                            recalcCustomTaxes();
                        }
                    },300);
                }
            });
            return view;
        }
        public class ViewHolder {
            private CheckBox checkBox;
        }
    }
}
