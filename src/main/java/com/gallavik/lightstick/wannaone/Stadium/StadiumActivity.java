/*
 * Lets the user pick a concert date, zone, row and seat from concert JSON stored on the device,
 * then passes the result to PlaceConfirmActivity. On creation the JSON is loaded through
 * DownloadHelper. If it is missing, an alert that cannot be cancelled closes the screen; otherwise
 * the date and zone spinners are filled. Each spinner choice is recorded in a ConcertAllData,
 * everything below it is cleared and the next level is filled; a level whose parsed key map has an
 * entry under key 0 is chosen automatically and its picker hidden. The done button runs isValid
 * and either shows a popup or stores the selection in GeneralHelper and opens the confirm screen,
 * closing itself when that screen returns RESULT_OK.
 */
package com.gallavik.lightstick.wannaone.Stadium;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.Base.Constants;
import com.gallavik.lightstick.wannaone.Common.CustomViews.DoneButton;
import com.gallavik.lightstick.wannaone.Helper.DownloadHelper;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.Place.ConcertJsonParser;
import com.gallavik.lightstick.wannaone.Place.PlaceConfirmActivity;
import com.gallavik.lightstick.wannaone.R;

import java.util.ArrayList;
import java.util.Objects;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Extends BaseActivity, which supplies the createPopup used for every validation message; the
 * fields below are shared by the four spinner listeners, typePickerDataSet and isValid.
 */
public class StadiumActivity extends BaseActivity {

    private String TAG = StadiumActivity.class.getSimpleName();

    /**
     * Request code for PlaceConfirmActivity; onActivityResult matches it before passing RESULT_OK
     * up and closing.
     */
    private final int RESULT_PLACE = 1;

    private LinearLayout sectorBaseView;
    private RelativeLayout typePickerView;
    private ImageView baseView;

    private ArrayList<String> mStadiumArray = new ArrayList<>();
    private ArrayList<Integer> mStadiumResIdArray = new ArrayList<>();
    /**
     * Each key list mirrors its adapter minus the prompt entry at position 0: adapter position p
     * holds the same string as list index p-1, which the listeners use as the lookup key into
     * parsed data. typePickerDataSet rebuilds each list together with its adapter to keep that
     * offset.
     */
    private ArrayList<String> mDateList = new ArrayList<String>();
    private ArrayList<String> mSectorList = new ArrayList<String>();
    private ArrayList<String> mRowList = new ArrayList<String>();
    private ArrayList<String> mSeatList = new ArrayList<String>();
    private ArrayAdapter<String> dateAdapter;
    private ArrayAdapter<String> sectionAdapter;
    private ArrayAdapter<String> rowAdapter;
    private ArrayAdapter<String> seatAdapter;
    /**
     * Concert JSON loaded from local storage; stays null when loading fails, which makes the DATE
     * fill return without changes.
     */
    JSONObject mDownloadJson = null;
    ConcertJsonParser mConcertJsonParser = new ConcertJsonParser();
    /**
     * Parsed results for each level, replaced whenever typePickerDataSet refills that level;
     * isValid reads the section maps to tell auto-selected levels from ones the user must pick.
     */
    ConcertJsonParser.ConcertDateData mConcertDateData = null;
    ConcertJsonParser.SectionZoneData mSectionZoneData = null;
    /**
     * Current zone: its jsonArray feeds the row parse, and its defaultData becomes the control
     * data when a seat's data is "0" or the row has no seats. doDone stops while it is null.
     */
    ConcertJsonParser.ZoneData mZoneData;
    ConcertJsonParser.SectionRowData mSectionRowData = null;
    /**
     * Current row; its jsonArray feeds the seat parse.
     */
    ConcertJsonParser.RowData mRowData;
    ConcertJsonParser.SectionSeatData mSectionSeatData = null;
    ConcertJsonParser.SeatData mSeatData;

    private String mDateString;
    /**
     * The selection being built; onCreate creates it before refreshUI runs, so refreshUI takes its
     * non-null branch from there.
     */
    ConcertAllData mConcertAllData = null;

    private PickerState mPickerState = PickerState.DATE;
    boolean isFirstLaunched;

    private int mSelectedStadium = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The enter animation pairs with the exit animation played in finish.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_stadium);

        // Each spinner gets its adapter and listener here; the listeners and typePickerDataSet use
        // these adapter fields, so they must exist before concertInfoDataParse fills them.
        dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        Spinner sp;
        sp = findViewById(R.id.edit_concert_date);
        sp.setAdapter(dateAdapter);
        sp.setOnItemSelectedListener(dateListener);

        sectionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        sp = findViewById(R.id.edit_section);
        sp.setAdapter(sectionAdapter);
        sp.setOnItemSelectedListener(sectionListener);

        rowAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        sp = findViewById(R.id.edit_row);
        sp.setAdapter(rowAdapter);
        sp.setOnItemSelectedListener(rowListener);

        seatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        sp = findViewById(R.id.edit_seat);
        sp.setAdapter(seatAdapter);
        sp.setOnItemSelectedListener(seatListener);

        // Must exist before concertInfoDataParse, which writes the concert name into it and may
        // auto-select a zone and row.
        mConcertAllData = new ConcertAllData();

        // Parsing fills the date and zone pickers and refreshUI then clears and refills them. With
        // no JSON, parsing shows the failure alert and refreshUI shows the not-found text, because
        // the name is still empty.
        concertInfoDataParse();
        refreshUI();
    }

    @SuppressLint("SetTextI18n")
    public void refreshUI() {

        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        TextView titleView = findViewById(R.id.stadium_navititleview);
        AutofitTextView choice_concertView = findViewById(R.id.view_concert_title);

        titleView.setTypeface(boldFont);
        choice_concertView.setTypeface(lightFont);

        ImageView img = findViewById(R.id.connect_state_imageview);
        img.setImageDrawable(null);

        LinearLayout direct_step = findViewById(R.id.stadium_from_layout);
        DoneButton donebutton = findViewById(R.id.place_direct_donebutton);

        // Only a null selection shows the scan animation; any other case hides the image.
        if (mConcertAllData == null) {
            img.setBackgroundResource(R.drawable.scan_animation);
            AnimationDrawable aniDrawable = (AnimationDrawable) img.getBackground();
            aniDrawable.start();
        } else {
            img.setVisibility(View.GONE);
            // The name is empty when concert info was not parsed, so the date, zone, row and seat
            // steps and the done button are hidden.
            if (StringUtil.isBlank(mConcertAllData.getName())) {
                choice_concertView.setText(R.string.kSTRING_STADIUM_SEAT_NOT_FOUND);
                direct_step.setVisibility(View.INVISIBLE);
                donebutton.setVisibility(View.INVISIBLE);
            } else {
                choice_concertView.setText(R.string.kSTRING_DIRECT_INVALID);
                direct_step.setVisibility(View.VISIBLE);
                donebutton.setVisibility(View.VISIBLE);

                // The final title text is the loading label with the concert name on a second
                // line.
                choice_concertView.setText(getResources().getText(R.string.kSTRING_STADIUM_SEAT_LOADING) + "\n" + mConcertAllData.getName());

                // All four adapters are emptied so stale row and seat entries disappear; the DATE
                // fill adds the prompt again after its own clear, and the ZONE fill may also
                // refill rows and seats when a zone is auto-selected.
                dateAdapter.clear();
                sectionAdapter.clear();
                rowAdapter.clear();
                seatAdapter.clear();
                dateAdapter.add(getString(R.string.kSTRING_STADIUM_SELECT_DATE));
                typePickerDataSet(PickerState.DATE);
                typePickerDataSet(PickerState.ZONE);
            }
        }
    }

    AdapterView.OnItemSelectedListener dateListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "section onItemSelected position : " + position + " id : " + id);
            Log.d(TAG, "date onItemSelected : " + Objects.requireNonNull(dateAdapter.getItem(position)));
            // Position 0 is the select-date prompt and records nothing.
            if (position > 0) {
                // isValid reads the spinner's current selection, which already matches position
                // here; a VALID_DATE_LATE result shows a popup and leaves the earlier date in the
                // selection.
                ValidErrorState eState = isValid();
                if (eState == ValidErrorState.VALID_DATE_LATE) {
                    createPopup(StadiumActivity.this, R.drawable.popup_img03, getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED));
                    return;
                }
                mConcertAllData.setDate(dateAdapter.getItem(position));
                // Offset by one from the adapter: with adapter [prompt, A, B], position 2 reads
                // mDateList.get(1) = B. That key's value in the parsed date map becomes dateIndex,
                // which getControlData later appends.
                mConcertAllData.setDateIndex(mConcertDateData.date.get(mDateList.get(position - 1)));

                Log.d(TAG, "mConcertAllData Date : " + mConcertAllData.getDate() + " Date.index : " + mConcertAllData.getDateIndex());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    };

    AdapterView.OnItemSelectedListener sectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "section onItemSelected position : " + position + " id : " + id);
            Log.d(TAG, "section onItemSelected : " + Objects.requireNonNull(sectionAdapter.getItem(position)));
            // A real zone: record it, reset the row and seat picks and the control data so nothing
            // from the old zone remains, then fill rows from the new zone.
            if (position > 0) {
                mConcertAllData.setZone(sectionAdapter.getItem(position));
                // Position p reads mSectorList.get(p-1) as the key into zoneIndex.
                mZoneData = mSectionZoneData.zoneIndex.get(mSectorList.get(position - 1));
                mConcertAllData.setZoneIndex(mZoneData.index);

                Log.d(TAG, "mZoneData.index = " + mZoneData.index);

                rowAdapter.clear();
                seatAdapter.clear();
                Spinner rowSpinner;
                Spinner seatSpinner;

                rowSpinner = findViewById(R.id.edit_row);
                seatSpinner = findViewById(R.id.edit_seat);

                // Moving both spinners back to their first entry keeps them in step with the model
                // fields cleared just below.
                rowSpinner.setSelection(0);
                seatSpinner.setSelection(0);

                mConcertAllData.setRow("");
                mConcertAllData.setRowIndex(0);
                mConcertAllData.setSeat("");
                mConcertAllData.setSeatIndex(0);
                mConcertAllData.setControlData("");
                // May auto-select a row and go on to fill the seats.
                typePickerDataSet(PickerState.ROW);
            } else if (position == 0 && TextUtils.equals(Objects.requireNonNull(sectionAdapter.getItem(position)), getString(R.string.kSTRING_EMPTY))) {
                rowAdapter.clear();
                seatAdapter.clear();
                Spinner rowSpinner;
                Spinner seatSpinner;

                rowSpinner = findViewById(R.id.edit_row);
                seatSpinner = findViewById(R.id.edit_seat);

                rowSpinner.setSelection(0);
                seatSpinner.setSelection(0);

                mConcertAllData.setZone("");
                mConcertAllData.setZoneIndex(0);
                mConcertAllData.setRow("");
                mConcertAllData.setRowIndex(0);
                mConcertAllData.setSeat("");
                mConcertAllData.setSeatIndex(0);
                mConcertAllData.setControlData("");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    };

    AdapterView.OnItemSelectedListener rowListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "row onItemSelected : " + Objects.requireNonNull(rowAdapter.getItem(position)));
            // A real row: record it, drop the old seat and control data, then fill the seat picker
            // from this row.
            if (position > 0) {
                mConcertAllData.setRow(rowAdapter.getItem(position));
                // Position p reads mRowList.get(p-1) as the key into rowIndex.
                mRowData = mSectionRowData.rowIndex.get(mRowList.get(position - 1));
                mConcertAllData.setRowIndex(mRowData.index);

                Log.d(TAG, "mRowData.index = " + mRowData.index);

                seatAdapter.clear();
                mConcertAllData.setSeat("");
                mConcertAllData.setSeatIndex(0);
                mConcertAllData.setControlData("");

                typePickerDataSet(PickerState.SEAT);
            } else if (position == 0 && TextUtils.equals(Objects.requireNonNull(sectionAdapter.getItem(position)), getString(R.string.kSTRING_EMPTY))) {
                // This branch clears the row and seat fields but, unlike the section branch,
                // leaves the control data as it is.
                seatAdapter.clear();
                Spinner seatSpinner;
                seatSpinner = findViewById(R.id.edit_seat);
                seatSpinner.setSelection(0);

                mConcertAllData.setRow("");
                mConcertAllData.setRowIndex(0);
                mConcertAllData.setSeat("");
                mConcertAllData.setSeatIndex(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    };

    AdapterView.OnItemSelectedListener seatListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "seat onItemSelected : " + Objects.requireNonNull(seatAdapter.getItem(position)));
            // A real seat: record it and take the control data from the seat, or from the zone
            // default under the rule below.
            if (position > 0) {
                mConcertAllData.setSeat(seatAdapter.getItem(position));
                // Position p reads mSeatList.get(p-1) as the key into seatData.
                mSeatData = mSectionSeatData.seatData.get(mSeatList.get(position - 1));
                mConcertAllData.setSeatIndex(mSeatData.index);
                Log.d(TAG, "mZoneData.defaultData2 = " + mZoneData.defaultData);

                // seat data "0" means the zone's default control data applies
                if (TextUtils.equals(mSeatData.data,"0")) {
                    mConcertAllData.setControlData(mZoneData.defaultData);
                } else {
                    mConcertAllData.setControlData(mSeatData.data);
                }

                Log.d(TAG, "mSeatData.index = " + mSeatData.index);
                Log.d(TAG, "mConcertAllData.getControlData = " + mConcertAllData.getControlData());
                Log.d(TAG, "mConcertAllData.toString = " + mConcertAllData.toString());
            } else if (position == 0 && TextUtils.equals(Objects.requireNonNull(sectionAdapter.getItem(position)), getString(R.string.kSTRING_EMPTY))) {
                Spinner seatSpinner;
                seatSpinner = findViewById(R.id.edit_seat);
                seatSpinner.setSelection(0);
                mConcertAllData.setSeat("");
                mConcertAllData.setSeatIndex(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
            parentView.getFirstVisiblePosition();
        }
    };

    /**
     * Loads the JSON stored under Constants.CONCERT_JSON_NAME and, if present, parses the concert
     * info: the id goes to GeneralHelper, the name to the selection and the stadium title, then
     * the date and zone pickers are filled. A JSONException is only printed and still counts as
     * loaded, so the name stays empty and refreshUI shows the not-found state.
     */
    private void concertInfoDataParse() {

        int returnValue;

        Log.d(TAG, "loadLocalVersion() 11");
        mDownloadJson = DownloadHelper.getInstance(StadiumActivity.this).loadLocalVersion(Constants.CONCERT_JSON_NAME);
        Log.d(TAG, "loadLocalVersion() 22");

        // A null JSON is the only path to the failure alert.
        if (mDownloadJson == null) {
            returnValue = -1;
        } else {
            try {
                ConcertJsonParser.ConcertInfoData concertInfoData = mConcertJsonParser.concertInfoParser(mDownloadJson);
                Log.d("MainActivity", "id = " + concertInfoData.id);
                Log.d("MainActivity", "name = " + concertInfoData.name);
                Log.d("MainActivity", "deployed = " + concertInfoData.deployed);
                GeneralHelper.getInstance(StadiumActivity.this).setConcertID(concertInfoData.id);
                mConcertAllData.setName(concertInfoData.name);
                mStadiumArray.add(concertInfoData.name);
                TextView stadiumView = findViewById(R.id.stadium_nameview);
                stadiumView.setText(mConcertAllData.getName());
                typePickerDataSet(PickerState.DATE);
                typePickerDataSet(PickerState.ZONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            returnValue = 0;
        }

        if (returnValue == -1) {
            httpFailAlert();
        }
    }

    /**
     * The alert cannot be cancelled and its only button finishes the activity, so the screen
     * cannot stay open without seat data.
     */
    private void httpFailAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        alert.setMessage(getString(R.string.kSTRING_DOWN_CONCERT_SEATS_FAIL))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //  Action for 'OK' Button
                        StadiumActivity.this.finish();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Takes a View so it can serve as a click handler; closes through back() and so through the
     * finish override.
     */
    public void doBack(View view) {
        back();
    }

    public void back() {
        this.finish();
    }

    /**
     * Plays the exit animation after finishing; overridePendingTransition has to follow finish()
     * to apply to this exit. The back button, the alert's OK and a RESULT_OK from the confirm
     * screen all close through here.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Checks the results of isValid in a fixed order and shows one popup for the first failure:
     * date problems get their own messages, the rest share the direct-failed text. The mZoneData
     * test stops the flow when no zone was picked or auto-selected, even if isValid passed.
     */
    public void doDone(View view) {

        ValidErrorState eState =isValid();
        if (eState == ValidErrorState.VALID_DATE) {
            createPopup(this, R.drawable.popup_img03, getString(R.string.kSTRING_STADIUM_SELECT_DATE));
            return;
        } else if (eState == ValidErrorState.VALID_DATE_LATE) {
            createPopup(StadiumActivity.this, R.drawable.popup_img03, getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED));
            return;
        } else if (eState == ValidErrorState.VALID_ZONE || mZoneData == null) {
            createPopup(this, R.drawable.popup_img03, getString(R.string.kSTRING_DIRECT_FAILED));
            return;
        } else if (eState == ValidErrorState.VALID_ROW) {
            createPopup(this, R.drawable.popup_img03, getString(R.string.kSTRING_DIRECT_FAILED));
            return;
        } else if (eState == ValidErrorState.VALID_SEAT) {
            createPopup(this, R.drawable.popup_img03, getString(R.string.kSTRING_DIRECT_FAILED));
            return;
        } else if (eState == ValidErrorState.VALID_CONTROLLDATA) {
            createPopup(this, R.drawable.popup_img03, getString(R.string.kSTRING_DIRECT_FAILED));
            return;
        }

        Log.d(TAG, "mZoneData.defaultData4 = " + mZoneData.defaultData);
        Log.d(TAG, "defaultData mConcertAllData = " + mConcertAllData);
        // The selection is handed over through the GeneralHelper singleton; the Intent itself
        // carries no extras.
        GeneralHelper.getInstance(StadiumActivity.this).putExtraConcertAllData(mConcertAllData);
        Intent i = new Intent(StadiumActivity.this, PlaceConfirmActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Started for result so that a RESULT_OK from the confirm screen closes this screen too.
        startActivityForResult(i, RESULT_PLACE);
    }

    @Override
    protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        super.onActivityResult(_requestCode, _resultCode, _data);
        // if the last acivity indicated OK, then we're ok too.
        if (_requestCode == RESULT_PLACE) {
            if (_resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Rebuilds one picker level from parsed JSON and shows or hides the layouts below it. Each
     * level clears its key list and adapter, adds the first entry, then adds every key of the
     * parsed map in that map's iteration order. ZONE and ROW recurse into the next level when
     * their key map has an entry under 0, so one call can fill several levels.
     */
    private void typePickerDataSet(PickerState eState) {
        LinearLayout sectorLayout = this.findViewById(R.id.section_layout);
        LinearLayout rowLayout = this.findViewById(R.id.row_layout);
        LinearLayout seatLayout = this.findViewById(R.id.seat_layout);

        if (PickerState.DATE == eState) {
            // No JSON loaded: the date picker is left untouched.
            if (mDownloadJson == null || mDateList == null) {
                return;
            }

            try {
                // Dates come from the top-level JSON; the list is rebuilt so its indexes stay
                // aligned with the adapter.
                mConcertDateData = mConcertJsonParser.concertDateParser(mDownloadJson);

                mDateList.clear();

                dateAdapter.clear();
                dateAdapter.add(getString(R.string.kSTRING_STADIUM_SELECT_DATE));
                for (String string : mConcertDateData.date.keySet()) {
                    mDateList.add(string);
                }
                for (String string : mDateList) {
                    dateAdapter.add(string);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (PickerState.ZONE == eState) {
            // Showing the zone step hides the row and seat steps until a zone is known.
            sectorLayout.setVisibility(View.VISIBLE);

            rowLayout.setVisibility(View.INVISIBLE);
            seatLayout.setVisibility(View.INVISIBLE);

            if (mSectorList == null) {
                return;
            }

            try {
                // Both callers reach this only after mDownloadJson has loaded.
                mSectionZoneData = mConcertJsonParser.concertSectionZoneParser(mDownloadJson);

                if (mSectionZoneData.zoneKeyMap.get(0) != null) {
                    // a zone keyed 0 is selected automatically and its picker is hidden
                    sectorLayout.setVisibility(View.INVISIBLE);
                    mConcertAllData.setZone("");
                    // zoneKeyMap maps 0 to a zone key, which then finds the ZoneData in zoneIndex;
                    // the zone name stays empty because the user chose nothing.
                    mZoneData = mSectionZoneData.zoneIndex.get(mSectionZoneData.zoneKeyMap.get(0));
                    mConcertAllData.setZoneIndex(mZoneData.index);

                    Log.d(TAG, "mZoneData.index = " + mZoneData.index);

                    mConcertAllData.setRow("");
                    mConcertAllData.setRowIndex(0);
                    mConcertAllData.setSeat("");
                    mConcertAllData.setSeatIndex(0);
                    mConcertAllData.setControlData("");
                    // Fill rows for the auto-selected zone; the section list below is still
                    // rebuilt, though its layout stays hidden.
                    typePickerDataSet(PickerState.ROW);
                }
                mSectorList.clear();

                sectionAdapter.clear();
                sectionAdapter.add(getString(R.string.kSTRING_EMPTY));
                for (String string : mSectionZoneData.zoneIndex.keySet()) {
                    mSectorList.add(string);
                }
                for (String string : mSectorList) {
                    sectionAdapter.add(string);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (PickerState.ROW == eState) {
            // Rows become visible and seats hidden until a row is known.
            rowLayout.setVisibility(View.VISIBLE);
            seatLayout.setVisibility(View.INVISIBLE);

            // Without a current zone there is no row array to parse.
            if (mRowList == null || mZoneData == null) {
                return;
            }

            try {
                // Rows come from the current zone's JSON array, not from the top-level document.
                mSectionRowData = mConcertJsonParser.concertSectionRowParser(mZoneData.jsonArray);

                if (mSectionRowData.rowKeyMap.get(0) != null) {
                    // a row keyed 0 is selected automatically and its picker is hidden
                    rowLayout.setVisibility(View.INVISIBLE);

                    mConcertAllData.setRow("");
                    // Same key-0 lookup as for zones: rowKeyMap gives the key and rowIndex gives
                    // the RowData.
                    mRowData = mSectionRowData.rowIndex.get(mSectionRowData.rowKeyMap.get(0));
                    mConcertAllData.setRowIndex(mRowData.index);

                    Log.d(TAG, "mRowData.index = " + mRowData.index);

                    mConcertAllData.setSeat("");
                    mConcertAllData.setSeatIndex(0);
                    mConcertAllData.setControlData("");
                    typePickerDataSet(PickerState.SEAT);
                }
                mRowList.clear();

                rowAdapter.clear();
                rowAdapter.add(getString(R.string.kSTRING_EMPTY));
                for (String string : mSectionRowData.rowIndex.keySet()) {
                    mRowList.add(string);
                }
                for (String string : mRowList) {
                    rowAdapter.add(string);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (PickerState.SEAT == eState) {
            // Seats are made visible first; the empty-seat case below hides them again.
            seatLayout.setVisibility(View.VISIBLE);

            if (mSeatList == null) {
                return;
            }

            try {

                // With no current row, the seat data from the previous parse is kept.
                if (mRowData != null) {
                    mSectionSeatData = mConcertJsonParser.concertSectionSeatParser(mRowData.jsonArray);
                }

                if (mSectionSeatData.seatKeyMap.keySet().size() == 0) {
                    // no seats: hide the picker and use the zone's default control data
                    seatLayout.setVisibility(View.INVISIBLE);

                    mConcertAllData.setSeat("");
                    mConcertAllData.setSeatIndex(0);
                    Log.d(TAG, "mZoneData.defaultData3 = " + mZoneData.defaultData);

                    // Setting control data here lets doDone proceed without a seat pick; isValid
                    // runs its seat checks only when the seat key map is non-empty.
                    mConcertAllData.setControlData(mZoneData.defaultData);
                }

                // The list and adapter are still rebuilt, from the keys of seatData.
                mSeatList.clear();

                seatAdapter.clear();
                seatAdapter.add(getString(R.string.kSTRING_EMPTY));
                for (String string : mSectionSeatData.seatData.keySet()) {
                    mSeatList.add(string);
                }
                for (String string : mSeatList) {
                    seatAdapter.add(string);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the selection passed to the confirm screen: the strings shown by the adapters plus the
     * indexes from the parsed data. Empty strings and 0 mean nothing chosen, or a level chosen
     * automatically.
     */
    public static class ConcertAllData {

        private String name = "";
        private String date = "";
        private int dateIndex = 0;

        private String zone = "";
        private int zoneIndex = 0;

        private String row = "";
        private int rowIndex = 0;

        private String seat = "";
        private int seatIndex = 0;

        private String controlData = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getDateIndex() {
            return dateIndex;
        }

        public void setDateIndex(int dateIndex) {
            this.dateIndex = dateIndex;
        }

        public String getZone() {
            return zone;
        }

        public void setZone(String zone) {
            this.zone = zone;
        }

        public int getZoneIndex() {
            return zoneIndex;
        }

        public void setZoneIndex(int zoneIndex) {
            this.zoneIndex = zoneIndex;
        }

        public String getRow() {
            return row;
        }

        public void setRow(String row) {
            this.row = row;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public String getSeat() {
            return seat;
        }

        public void setSeat(String seat) {
            this.seat = seat;
        }

        public int getSeatIndex() {
            return seatIndex;
        }

        public void setSeatIndex(int seatIndex) {
            this.seatIndex = seatIndex;
        }

        /**
         * Appends the date index to non-empty control data: controlData "X" with dateIndex 2 gives
         * "X,2". Empty control data is returned empty, so an unfinished pick never gains a
         * trailing index.
         */
        public String getControlData() {
            if (TextUtils.isEmpty(controlData)) {
                return controlData;
            }
            return controlData + "," + dateIndex;
        }

        /**
         * Control data as stored, without the date index.
         */
        public String getControlDataOriginal() {
            return controlData;
        }

        public void setControlData(String controlData) {
            this.controlData = controlData;
        }

        /**
         * Text listing every field, used in the log calls.
         */
        @Override
        public String toString() {
            return "ConcertAllData{" +
                    ", name='" + name + '\'' +
                    ", date='" + date + '\'' +
                    ", dateIndex=" + dateIndex +
                    ", zone='" + zone + '\'' +
                    ", zoneIndex=" + zoneIndex +
                    ", row='" + row + '\'' +
                    ", rowIndex=" + rowIndex +
                    ", seat='" + seat + '\'' +
                    ", seatIndex=" + seatIndex +
                    ", controlData='" + controlData + '\'' +
                    '}';
        }
    }

    /**
     * The four selection levels, each of which feeds the next; typePickerDataSet branches on it.
     */
    private enum PickerState {
        DATE,
        ZONE,
        ROW,
        SEAT
    }

    /**
     * Returns the first problem, checking the date, then the zone, then the seat when the row was
     * auto-selected, then the row, then the seat. A level counts as unchosen when its spinner
     * shows the prompt or empty entry. Zone and row checks are skipped when that level was
     * auto-selected through key 0; seat checks are skipped when there are no seats or a seat is
     * keyed 0.
     */
    public ValidErrorState isValid() {

        Spinner dateSpinner;
        Spinner sectorSpinner;
        Spinner rowSpinner;
        Spinner seatSpinner;

        dateSpinner = findViewById(R.id.edit_concert_date);
        sectorSpinner = findViewById(R.id.edit_section);
        rowSpinner = findViewById(R.id.edit_row);
        seatSpinner = findViewById(R.id.edit_seat);

        if (dateAdapter != null) {
            if (dateSpinner != null) {
                // The select-date prompt is still selected.
                if (TextUtils.equals(dateAdapter.getItem(dateSpinner.getSelectedItemPosition()), getString(R.string.kSTRING_STADIUM_SELECT_DATE))) {
                    return ValidErrorState.VALID_DATE;
                } else {

                    GeneralHelper generalHelper = GeneralHelper.getInstance(StadiumActivity.this);
                    if (!TextUtils.isEmpty(dateAdapter.getItem(dateSpinner.getSelectedItemPosition()))) {
                        // A true result from GeneralHelper.ticketValidData for the chosen date
                        // string yields VALID_DATE_LATE.
                        if (generalHelper.ticketValidData(dateAdapter.getItem(dateSpinner.getSelectedItemPosition()))) {
                            return ValidErrorState.VALID_DATE_LATE;
                        }
                    }

                }
            }
        }

        if (mSectionZoneData != null) {
            if (sectionAdapter != null) {
                if (sectorSpinner != null) {
                    // The zone must be picked only when it was not auto-selected.
                    if (mSectionZoneData.zoneKeyMap.get(0) == null) {
                        if (TextUtils.equals(sectionAdapter.getItem(sectorSpinner.getSelectedItemPosition()), getString(R.string.kSTRING_EMPTY))) {
                            return ValidErrorState.VALID_ZONE;
                        }
                    }
                }
            }
        }


        if (mSectionRowData != null) {
            if(mSectionSeatData != null) {
                if (seatAdapter != null) {
                    if (seatSpinner != null) {
                        // Row auto-selected and seats exist: an empty seat fails here, before the
                        // row check runs.
                        if (mSectionRowData.rowKeyMap.get(0) != null && mSectionSeatData.seatKeyMap.keySet().size() > 0) {
                            if (TextUtils.equals(seatAdapter.getItem(seatSpinner.getSelectedItemPosition()), getString(R.string.kSTRING_EMPTY))) {
                                if (mSectionSeatData.seatKeyMap.get(0) == null) {
                                    return ValidErrorState.VALID_SEAT;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (mSectionRowData != null) {
            if (rowAdapter != null) {
                if (rowSpinner != null) {
                    // The row must be picked only when it was not auto-selected.
                    if (mSectionRowData.rowKeyMap.get(0) == null) {
                        if (TextUtils.equals(rowAdapter.getItem(rowSpinner.getSelectedItemPosition()), getString(R.string.kSTRING_EMPTY))) {
                            if (mSectionRowData.rowKeyMap.get(0) == null) {
                                return ValidErrorState.VALID_ROW;
                            }
                        }
                    }
                }
            }
        }

        if (mSectionSeatData != null) {
            if (seatAdapter != null) {
                if (seatSpinner != null) {
                    // Seats exist, the empty entry is selected and no seat is keyed 0: the seat is
                    // missing.
                    if (mSectionSeatData.seatKeyMap.keySet().size() > 0 ) {
                        if (TextUtils.equals(seatAdapter.getItem(seatSpinner.getSelectedItemPosition()), getString(R.string.kSTRING_EMPTY))) {
                            if (mSectionSeatData.seatKeyMap.get(0) == null) {
                                return ValidErrorState.VALID_SEAT;
                            }
                        }
                    }
                }
            }
        }

        return ValidErrorState.VALID_SUCCESS;
    }

    /**
     * Results of isValid; doDone maps each failure to a popup message.
     */
    private enum ValidErrorState  {
        VALID_SUCCESS,
        VALID_DATE,
        VALID_DATE_LATE,
        VALID_ZONE,
        VALID_ROW,
        VALID_SEAT,
        VALID_CONTROLLDATA
    }
}
