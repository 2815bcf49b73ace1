/*
 * Shows a fullscreen form for creating or editing a price alert on a listed symbol and sends it to
 * the alert server. onCreate wires the views and requests the stock list. onQueryComplete turns
 * that reply into two parallel lists that back symbol suggestions and the last-price display.
 * Pressing save checks the target against the shown last price in the chosen direction, then
 * confirmToSubmit asks the user to confirm and sends the alert as URL parameters. A successful
 * save reply closes the dialog and has the AlertActivity reload its alerts, while q_type "edit"
 * switches both the prefill and the request into edit mode.
 */
package com.lornevex.alert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.query_data.QueryDataListener;
import com.lornevex.query_data.QueryDataTask;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.WebApp;
import com.lornevex.rtianalytics.data.model.StockListData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, spinner and query listener, so the stock list request and the save
 * request both report back to onQueryComplete, which tells them apart by the reply's action.
 */
public class AddAlertDialog extends Dialog implements
        View.OnClickListener, QueryDataListener, AdapterView.OnItemSelectedListener {
    private final static String TAG = "AlertDialog#";
    /**
     * Relative path, appended to WebApp's ALERT_URL, of the request whose reply carries the symbol
     * list with last prices.
     */
    private static final String URL = "stocklist.jsp";
    /**
     * Relative path of the save request; the query string built in confirmToSubmit is appended to
     * it.
     */
    private static final String newStockURI = "alertList2.jsp";
    private Button priceBtn;
    private TextView err_msg;
    private TextView memo_tv;
    private Spinner indicatorSpinner;
    /**
     * Spinner position 0 selects the above direction and position 1 the below direction in
     * onItemSelected.
     */
    private String[] indicators = {"Moves above", "Moves below"};
    /**
     * Parallel to stocks: entry i here holds the last price of the symbol at index i there, so an
     * indexOf on stocks finds the matching price here.
     */
    private ArrayList<StockListData> stkList = new ArrayList<>();
    private ArrayList<String> stocks = new ArrayList<>();
    private EditText alertInput;
    private TextView last_traded, saveCmd;
    private AutoCompleteTextView symbolInput_auto;
    private int checked_flag = 1; /* flag for price trigger, 1 only */
    /**
     * Starts on the above direction to match the spinner's first entry.
     */
    private boolean is_upper = true;
    private boolean is_lower = false;
    /**
     * Used for adapters, dialogs and toasts, and told to reload its alerts after a successful
     * save.
     */
    public AlertActivity context;
    private final AlertRecord alert_rec;
    private TextView alertTitle;
    // edit alert: code to be edited & its last traded price
    private String al_code;
    /**
     * al_edit is the current alert target and al_pos is the row sent as row_checked in an edit
     * request.
     */
    private int al_last, al_edit, al_pos;
    private String al_notes;
    /**
     * Sent as the action parameter; the value "edit" switches the title, button text, prefill and
     * confirmation wording, and adds row_checked to the request.
     */
    private final String q_type;

    private AddAlertDialog(AlertActivity context, AlertRecord rec,
                           final String _qType) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        this.context = context;

        alert_rec = rec;
        q_type = _qType;
    }

    AddAlertDialog(AlertActivity context,
                   final String queueType) {
        this(context, null, queueType);
    }

    /**
     * Supplies the alert being edited; call it before the stock list reply arrives, because
     * doStockList reads al_code and calls equals on al_notes in edit mode.
     */
    void setCodeLast(final String _al_code, final int _al_last, final int _edit_to,
                     final int _edit_pos, final String _notes) {
        al_code = _al_code; al_last = _al_last; al_edit = _edit_to;
        al_pos = _edit_pos; al_notes = _notes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_alert_layout);

        RelativeLayout rl = findViewById(R.id.rl);
        rl.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rl.setMinimumHeight(1200);   // match height container to scroll

        /* Map all UI components*/
        symbolInput_auto = findViewById(R.id.symbol_input_suggest);
        symbolInput_auto.setThreshold(2);   // suggest after 2 characters
        alertTitle = findViewById(R.id.unique_id);
        last_traded = findViewById(R.id.price_change);
        err_msg = findViewById(R.id.error_msg);
        memo_tv = findViewById(R.id.user_memo);
        priceBtn = findViewById(R.id.price_btn);
        priceBtn.setOnClickListener(this);

        indicatorSpinner = findViewById(R.id.indicator_spinner);
        indicatorSpinner.setOnItemSelectedListener(this);    //when item is clicked
        ArrayAdapter<String> indicatorAdapter = new ArrayAdapter <>(
                context, android.R.layout.simple_spinner_item, indicators);
        indicatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        indicatorSpinner.setAdapter(indicatorAdapter);
        saveCmd = findViewById(R.id.saveAlert_cmd);
        ImageView dismissCmd = findViewById(R.id.backButton);
        saveCmd.setOnClickListener(this);
        dismissCmd.setOnClickListener(this);

        // Shows the last price once the entry has at least four characters and exactly matches a
        // listed symbol; shorter entries reset the price to "-", which later blocks saving.
        TextWatcher symbolInput_TextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (symbolInput_auto.length()>=4) {
                    int code_pos = stocks.indexOf(symbolInput_auto.getText().toString());
                    if (code_pos != -1)
                        last_traded.setText(customFormat(stkList.get(code_pos).getLast()));
                    // Clears only the "Enter a listed Symbol" message and leaves other warnings in
                    // place.
                    if(err_msg.getText().toString().startsWith("Enter")) err_msg.setText("");
                } else {
                    last_traded.setText("-");  //invalid data
                }
            }

            @Override
            public void afterTextChanged(Editable s) {  /*do nothing */  }
        };

        // Symbol input text changed
        symbolInput_auto.addTextChangedListener(symbolInput_TextWatcher);

        alertInput = findViewById(R.id.alertDetail_input);

        TextWatcher alertChange_TextWatcher = new TextWatcher() {
            int a_val = 0, last_val = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (symbolInput_auto.length() >= 4 && alertInput.length()>0) {
                    if (!last_traded.getText().toString().equals("-")) {

                        a_val = Integer.parseInt(alertInput.getText().toString());
                        last_val = Integer.parseInt(
                                last_traded.getText().toString().replaceAll(",", ""));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { /* do nothing */ }
        };

        alertInput.addTextChangedListener(alertChange_TextWatcher);

        // The stock list is requested after the views it fills are mapped; its reply arrives in
        // onQueryComplete with action "list".
        initAddForm();
        QueryDataTask qTask = new QueryDataTask(this, 2);
        qTask.execute(WebApp.getInstance().ALERT_URL + URL);
    }

    private void initAddForm() {
        // With a record, fills the target input from its upper percentage and locks the symbol
        // field so it can't be changed.
        if (alert_rec != null) {
            if (alert_rec.getUpper() > 0 || alert_rec.getUpperPct() > 0
                    || alert_rec.getLower() > 0 || alert_rec.getLowerPct() > 0) {
                alertInput.setText(alert_rec.getUpperPct()+"");
            }
            symbolInput_auto.setText(alert_rec.getSymbol());
            symbolInput_auto.setEnabled(false);
        }
        symbolInput_auto.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveAlert_cmd:
                // param for query server for alert new
                String v_code = symbolInput_auto.getText().toString().trim();
                // An empty target becomes 0, which confirmToSubmit rejects with a warning instead
                // of sending.
                int alert_value_int = (alertInput.getText().toString().trim().length()==0)
                        ? 0 : Integer.parseInt(alertInput.getText().toString().trim());
                String qLast = last_traded.getText().toString().trim().replaceAll(",", "");

                // A symbol shorter than four characters does nothing at all: no message and no
                // request.
                if (symbolInput_auto.length() >= 4) {
                    // A symbol with no price shown ("-") cannot be checked against a target.
                    if (qLast.equals("-")) { err_msg.setText("Enter a listed Symbol"); break; }
                    int v_last = Integer.parseInt(qLast.replaceAll(",", ""));
                    // Worked case: a shown last of "1,250" gives v_last 1250; with Moves above, a
                    // target of 1300 clears err_msg, while 1200 sets the too-low warning.
                    if (checked_flag == 1) {
                        if (is_upper) {
                            if (alert_value_int > v_last) {
                                Log.d("AlertActivity#", "save upper");
                                err_msg.setText("");
                            } else {
                                err_msg.setText("Warning: Above price is too low");
                            }
                        }
                        if (is_lower) {
                            if (alert_value_int < v_last) {
                                Log.d("AlertActivity#", "save lower");
                                err_msg.setText("");
                            } else {
                                err_msg.setText("Warning: Below Price is too high");
                            }
                        }
                    }
                    // An empty memo is sent as "-", the same placeholder doStockList treats as
                    // having no notes in edit mode.
                    String memo = memo_tv.length() > 0
                            ? memo_tv.getText().toString()
                            : "-";
                    // Each direction branch above either clears err_msg or writes a warning, so a
                    // non-empty message here means this save's check failed and nothing is
                    // submitted.
                    if (err_msg.length() == 0) {
                        confirmToSubmit(v_code, v_last, alert_value_int, "price_f", memo);
                    }
                }
                break;

            case R.id.price_btn:
                // The price trigger is already active when checked_flag is 1, so pressing the
                // button again changes nothing.
                if (checked_flag != 1) {
                    clickPrice();
                }
                break;

            case R.id.backButton:
                dismiss();
                break;

            default:
                dismiss();
        }
    }

    /**
     * Upper-cases the entry before the lookup, shows its last price, marks the price button pink
     * and sets the price trigger flag.
     */
    private void clickPrice() {
        if (!stkList.isEmpty() && symbolInput_auto.getText().length() >= 4) {
            int code_pos = stocks.indexOf(symbolInput_auto.getText().toString().toUpperCase());
            last_traded.setText(customFormat(stkList.get(code_pos).getLast()));
        } else {
            last_traded.setText("-");  // invalid code, entry needed.
        }

        priceBtn.setBackgroundColor(Color.parseColor("#C80469"));     //pink
        checked_flag = 1;
    }

    @Override
    public void onItemSelected (AdapterView parent, View view, int position, long id) {
        // is_upper and is_lower are always set as opposite values, so exactly one direction
        // applies on save. The last price is read only while one is shown, not the "-" placeholder.
        boolean has_last = !last_traded.getText().toString().equals("-");
        if(position == 0) {
            int a_val = (symbolInput_auto.length() >= 4 && alertInput.length()>0)
                    ? Integer.parseInt(alertInput.getText().toString()) : 0;
            int last_val = (symbolInput_auto.length() >= 4 && alertInput.length()>0 && has_last)
                    ? Integer.parseInt(last_traded.getText().toString().replaceAll(",", "")) : 0;
            is_upper = true;
            is_lower = false;

        } else {
            int a_val = (symbolInput_auto.length() >= 4 && alertInput.length()>0)
                    ? Integer.parseInt(alertInput.getText().toString()) : 0;
            int last_val = (symbolInput_auto.length() >=4 && alertInput.length()>0 && has_last)
                    ? Integer.parseInt(last_traded.getText().toString().replaceAll(",", "")) : 0;
            is_lower = true;
            is_upper = false;
            Log.d("AlertActivity#", "position: " + indicators[position]);
        }
    }

    /**
     * Builds a summary of symbol, direction, target and memo, and sends the save request only
     * after the user confirms; a zero target shows a warning instead.
     */
    private void confirmToSubmit(String aCode, int qLast, int alert_value,
                                 final String limitFlag, String note) {
        final String save_code = aCode;
        final int save_last = qLast;
        final int alert_value_int = alert_value;
        final String save_note = note;

        if (alert_value_int != 0) {
            String confirmMsg = "\nSymbol         : " + save_code + "\n";
            if (is_upper) {
                // limitFlag picks the label: "price_f" shows a price, "change_f" a gain or loss
                // amount, and any other value a percentage.
                if(limitFlag.equals("price_f")) {
                    confirmMsg += "Above Price : " + alert_value_int + "\n";
                } else if (limitFlag.equals("change_f")) {
                    confirmMsg += "Gain              : " + alert_value_int + " \n";
                } else {
                    confirmMsg += "Gain               : " + alert_value_int + " %\n";
                }
            } else {
                if(limitFlag.equals("price_f")) {
                    confirmMsg += "Below Price  : " + alert_value_int + "\n";
                } else if (limitFlag.equals("change_f")) {
                    confirmMsg += "Lose              : " + alert_value_int + " \n";
                } else {
                    confirmMsg += "Lose              : " + alert_value_int + " %\n";
                }
            }
            // Any q_type other than "edit" is worded as a new alert.
            if (!q_type.equals("edit"))
                confirmMsg += "Notice           : " + save_note + "\n\nCreate New Alert ?";
            else
                confirmMsg += "Notice           : " + save_note + "\n\nEdit Alert ?";

            AlertDialog.Builder ad_builder = new AlertDialog.Builder(context);
            ad_builder.setTitle("Alert Confirmation")
                    .setMessage(confirmMsg)
                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only one bound carries the target and the other is 0; for example,
                            // target 1300 above gives "&upper_val=1300&lower_val=0".
                            String notify_cnd = is_upper
                                    ? "&upper_val=" + alert_value_int + "&lower_val=0"
                                    : "&upper_val=0" + "&lower_val=" + alert_value_int;

                            // Text values go through encodeParam so spaces and symbols in the memo
                            // or email survive in the query string; qlast and the bounds are ints
                            // and need no encoding.
                            String param = "?uid=" + encodeParam(String.valueOf(WebApp.getInstance().email_add)) +
                                    "&action=" + encodeParam(q_type) + "&code=" + encodeParam(save_code) +
                                    "&qlast=" + save_last + notify_cnd +
                                    "&alert_flag=" + encodeParam(limitFlag) + "&memo=" + encodeParam(save_note);

                            // Edit requests name the row to replace, using the position given to
                            // setCodeLast.
                            if (q_type.equals("edit")) param += "&row_checked=" + al_pos;
                            Log.d("AlertActivity#", TAG + WebApp.getInstance().ALERT_URL + newStockURI + param);
                            // The reply goes to onQueryComplete, where a success without action
                            // "list" closes this dialog.
                            QueryDataTask accessQuery = new QueryDataTask(
                                    AddAlertDialog.this, 1);
                            accessQuery.execute(WebApp.getInstance().ALERT_URL + newStockURI + param);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                final AlertDialog alertDlg = ad_builder.create();
                alertDlg.show();
        } else {
            err_msg.setText("Warning: No Price(Gain/Lose) filled in.");
        }
    }

    /**
     * Every Java platform must support UTF-8, so this checked exception does not occur in practice
     * and is rethrown unchecked.
     */
    public static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rounds to a whole number and groups thousands, for example 12345.6 becomes "12,346". Callers
     * strip ',' before parseInt, so ',' is the grouping separator whatever the device's locale.
     */
    private String customFormat(float currency_value) {
        DecimalFormat myFormatter = new DecimalFormat("###,###", DecimalFormatSymbols.getInstance(Locale.US));
        return myFormatter.format(currency_value);
    }

    /**
     * Expects stock_list to hold symbols and lasts arrays in the same order, paired by index, with
     * the lasts read as ints; both lists are cleared first so a repeated reply replaces the
     * entries rather than appending to them.
     */
    private void doStockList(JSONObject dataObj) throws JSONException {
        JSONObject stk_json = dataObj.getJSONObject("stock_list");
        JSONArray codeArr = stk_json.getJSONArray("symbols");
        JSONArray lastsArr = stk_json.getJSONArray("lasts");

        stkList.clear();
        stocks.clear();
        for (int i = 0; i < codeArr.length(); i++) {
            String v_code = codeArr.getString(i);

            int v_last = lastsArr.getInt(i);
            StockListData stockInfo = new StockListData(v_code, v_last);
            stkList.add(stockInfo);
            stocks.add(v_code);
        }

        // The adapter reads stocks, so suggestions appear from the two-character threshold set in
        // onCreate.
        ArrayAdapter<String> adapterString = new ArrayAdapter <>(context,
                android.R.layout.select_dialog_item, stocks);

        symbolInput_auto.setAdapter(adapterString); /* enable entry selection*/

        if (q_type.equals("edit")) {
            alertTitle.setText(R.string.alert_edit);
            saveCmd.setText("Edit");

            int code_pos = stocks.indexOf(al_code);
            // A target below the last price selects Moves below, whose listener then sets
            // is_lower; for example, target 90 against last 100. An equal or higher target keeps
            // Moves above.
            if (al_edit < al_last)
                indicatorSpinner.setSelection(1);   //Spinner select below
            if (!al_notes.equals("-")) memo_tv.setText(al_notes);
            symbolInput_auto.setText(al_code);  //set code
            // Locking the field keeps the edit on the same symbol.
            symbolInput_auto.setEnabled(false);
            last_traded.setText(customFormat(stkList.get(code_pos).getLast()));  //last of code
            // The current target is selected on focus so that typing replaces it.
            alertInput.setText(al_edit+""); //selected alert value
            alertInput.setSelectAllOnFocus(true);
            alertInput.requestFocus();
        }
        if (stkList.size() > 765)
            Log.d(TAG, "code: " + stkList.get(765).getSymbol() + " | " + stkList.get(765).getLast());
    }

    @Override
    public void onQueryComplete(String queryResult) {
        // Both lists start empty and only the stock list reply refills them, so a save reply keeps
        // them. Until the list arrives, symbol lookups find nothing.

        try {
            // The info field is itself a JSON string, so it is parsed a second time to read error
            // and action.
            JSONObject alertJson = new JSONObject(queryResult);
            JSONObject alertJsonInfo = new JSONObject(alertJson.getString("info"));
            String infoError = alertJsonInfo.getString("error");
            String action = alertJsonInfo.getString("action");
            Log.d(TAG, "action: " + action + " | " + infoError);

            // Error "0" with action "list" is the stock list reply; any other successful action is
            // taken as a finished save, which closes the dialog and has the activity reload with
            // "&action=init".
            if (infoError.equals("0")) {
                if (action.equals("list"))
                    doStockList(alertJson);
                else {
                    dismiss();
                    context.queryMyAlert("&action=init", 0);
                }

            } else if (infoError.startsWith("Warning")) {
                // Server warnings are shown as they are, and the last price is replaced with
                // stock_detail's raw value without customFormat; other errors change nothing on
                // screen.
                err_msg.setText(infoError);
                JSONObject data_obj = new JSONObject(alertJson.getString("stock_detail"));
                last_traded.setText(data_obj.getString("last"));
            }   //code not exist in record error
        } catch (JSONException je) {
            // A malformed reply, including a lasts array shorter than symbols, ends in a toast
            // instead of an exception.
            onQueryFailure("Error[aad-003]: Internal Server Error. Try again Later.");
        }

    }

    /**
     * Called by the QueryDataTask when a query cannot be completed.
     *
     * @param failMessage An error message describing the cause of the failure.
     */
    @Override
    public void onQueryFailure(String failMessage) {
        // Shown as a long toast; the form stays open so the user can try again.
        Toast.makeText(context, failMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Nothing to reset: the direction flags keep their last selection.
     */
    @Override
    public void onNothingSelected(AdapterView parent) { }
}
