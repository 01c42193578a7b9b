/*
 * Shows a settings list for the pilot, the live-tracking services and the gliders, built once as
 * fixed rows and then refreshed from shared preferences. GliderListAdapter owns the row views and
 * tags each one with a negative command code or a glider index. Its UpdateUI rereads preferences,
 * adds any glider waiting under the "Add_" prefix, drops gliders with no ID and resizes the glider
 * rows to match. Row clicks reach ClickItem, which opens a dialog or an activity. Dialog results
 * come back through emailSelected, trackingIDSelected or a fragment result listener, which write
 * preferences and call UpdateUI. The fragment copies the current flight's values into preferences
 * when its view is created and copies them back in onStop.
 */
package com.calvonor.igcdroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class FlightFragment extends Fragment implements
        EmailDialog.OnInputListener,
        SkyLinesTrackingIDDialog.OnResultListener {

    /**
     * Negative codes tag rows that are not gliders, so they never clash with glider rows, which
     * are tagged with their index from 0 upward; ClickItem branches on this value and has no
     * branch for NO_CMD.
     */
    private static final int NO_CMD = -1;
    private static final int ADD_GLIDER_CMD = -2;
    private static final int GLIDER_SETUP_CMD = -3;
    private static final int VALUE_CMD = -4;
    private static final int GLIDEPORT_VALUE_CMD = -5;
    private static final int SKYLINES_VALUE_CMD = -6;
    private static final int OGN_VALUE_CMD = -7;

    /**
     * Null until onCreateView runs; the fragment's UpdateUI checks it to tell whether the adapter
     * exists yet.
     */
    private ListView List = null;
    private GliderListAdapter adapter = null;

    /**
     * Keeps every row as a prebuilt View in Views instead of inflating on demand, in this order:
     * Pilot header, name, Tracking header, GlidePort, SkyLines, OGN, Gliders header, one row per
     * glider, then the add row. With these fixed rows FirstGliderView is 7, so three gliders sit
     * at positions 7 to 9 and the add row at 10.
     */
    public static class GliderListAdapter extends BaseAdapter {
        private final FlightFragment Owner;
        IGCDroidApplication App = null;

        GliderSet GS;
        ArrayList<View> Views = new ArrayList<View>();
        /**
         * Position of the first glider row; GliderViewCount glider rows follow it contiguously,
         * directly before the add row.
         */
        int FirstGliderView = 0;
        int GliderViewCount = 0;
        private Switch GlidePortSwitch = null;
        private Switch SkyLinesSwitch = null;
        private Switch OGNSwitch = null;
        /**
         * Positions in Views of the rows whose summary UpdateUI rewrites.
         */
        int PilotNameView = 0;
        int GlideportAeroView = 0;
        int SkyLinesView = 0;
        int OGNView = 0;

        @Override
        public int getCount() { return Views.size(); }
        @Override
        public long getItemId(int position) {
            // The tag is a command code or a glider index, so the item id is the same value that
            // ClickItem receives.
            return (Integer)Views.get(position).getTag();
        }
        @Override
        public boolean areAllItemsEnabled() { return false; }
        @Override
        public boolean isEnabled(int position) { return true; }
        @Override
        public Object getItem(int position) { return null; }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Returns the stored row and ignores convertView, since each row is a distinct
            // prebuilt view with its own listeners.
            return Views.get(position);
        }

        GliderListAdapter(FlightFragment frag)
        {
            Owner = frag;
            // The glider list read here is replaced on every UpdateUI, which reloads it from
            // preferences.
            GS = new GliderSet(Owner.getActivity());
            App = (IGCDroidApplication)Owner.getActivity().getApplicationContext();
            int i;
            add_HeaderView("Pilot");
            add_ValueView("Name", "Name", "");
            // add_ValueView returns nothing, so the name row's position is taken as the last index
            // just added.
            PilotNameView = Views.size()-1;
            add_HeaderView("Tracking");
            GlideportAeroView = add_GlideportValueView("GlidePort", "GlidePort.aero", "email");
            SkyLinesView = add_SkyLinesValueView("SkyLines", "SkyLines", "tracking ID");
            OGNView = add_OGNValueView("OGN", "OGN glidernet.org", "ICAO hex code");
            add_HeaderView("Gliders");
            // Glider rows are inserted from this position by index, which keeps them ahead of the
            // add row appended after the loop.
            FirstGliderView = Views.size();
            for (i = 0; i<GS.Data.size(); i++)
            {
                add_GliderView(i);
                GliderViewCount++;
            }
            add_NewGliderView();
            // Needs every Switch field set by the add_ methods above, since UpdateUI uses each of
            // them.
            UpdateUI();
        }

        /**
         * Rereads preferences on each call, so values written by dialogs, switches or other
         * screens show up here; the rows only mirror what is stored.
         */
        void UpdateUI()
        {
            int i;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Owner.getActivity());

            String pilotEmail = prefs.getString("prefPilotEmail", "");
            {
                String Summary = pilotEmail;
                if (Summary.isEmpty())
                    Summary = "Account not set";
                TextView summary = (TextView) Views.get(GlideportAeroView).findViewById(R.id.summary);
                summary.setText(Summary);
                boolean enabled = prefs.getBoolean("prefEnableGlideport", false);
                GlidePortSwitch.setChecked(enabled);
                // The switch is hidden while no email is stored, so GlidePort cannot be switched
                // on from here without an account.
                GlidePortSwitch.setVisibility(pilotEmail.isEmpty()? View.INVISIBLE : View.VISIBLE);
            }
            {
                long pilotSkyLinesTrackingKey = prefs.getLong("prefSkyLinesTrackingKey", 0);
                String trackingKey = Utils.ToHex(pilotSkyLinesTrackingKey);
                // A key of 0 counts as unset: the summary says so instead of showing the hex text,
                // and the switch is hidden.
                boolean trackingKey_unset = (pilotSkyLinesTrackingKey == 0);
                String Summary = trackingKey_unset ? "Tracking Key not set" : trackingKey;
                TextView summary = (TextView) Views.get(SkyLinesView).findViewById(R.id.summary);
                summary.setText(Summary);
                boolean enabled = prefs.getBoolean("prefEnableSkyLines", false);
                SkyLinesSwitch.setChecked(enabled);
                SkyLinesSwitch.setVisibility(trackingKey_unset? View.INVISIBLE : View.VISIBLE);
            }

            String pilotName = prefs.getString("prefPilotName", "");
            TextView summary = (TextView)Views.get(PilotNameView).findViewById(R.id.summary);
            summary.setText(pilotName);

            // Reloaded so gliders added or edited in GliderDetailsActivity appear when the
            // fragment resumes.
            GS = new GliderSet(Owner.getActivity());
            GliderDefn Temp = new GliderDefn();
            Temp.FromPreferences(Owner.getActivity(), "Add_");
            boolean dirty = false;
            // A glider completed under the "Add_" prefix is appended to the set. The prefix slot
            // is then overwritten with an empty definition, so the same glider is not appended
            // again on the next call.
            if (!Temp.ID.isEmpty())
            {
                GS.Data.add(Temp);
                Temp = new GliderDefn();
                Temp.PutPreferences(Owner.getActivity(), "Add_");
                dirty = true;
            }
            // Remove entries without an ID
            for (i = GS.Data.size()-1; i>=0; i--)
                if (GS.Data.get(i).ID.isEmpty())
                {
                    // Walking from the end keeps the lower indices valid while removing. Example:
                    // with the current index at 2, removing entry 1 moves the current index to 1,
                    // and removing entry 2 itself sets it to -1.
                    GS.Data.remove(i);
                    // The chosen glider stays current; removing it leaves none.
                    if (GS.CurrentGliderIndex > i) GS.CurrentGliderIndex--;
                    else if (GS.CurrentGliderIndex == i) GS.CurrentGliderIndex = -1;
                    dirty = true;
                }
            // Saved only when an entry was added or removed, so a plain refresh writes nothing.
            if (dirty)
            {
                GS.PutPreferences(Owner.getActivity());
            }
            // Glider rows are trimmed from the end and grown at the end, so row i keeps tag i. For
            // example, going from 3 gliders to 2 removes the row at FirstGliderView+2.
            while (GliderViewCount > GS.Data.size())
            {
                Views.remove(FirstGliderView+GliderViewCount-1);
                GliderViewCount--;
            }
            while (GliderViewCount < GS.Data.size())
            {
                // add_GliderView inserts at FirstGliderView+Index, so passing the current count
                // places the row right after the last glider row.
                add_GliderView(GliderViewCount);
                GliderViewCount++;
            }
            for (i = 0; i<GliderViewCount; i++)
            {
                View view = Views.get(FirstGliderView+i);
                int Index = (Integer)view.getTag();
                if (Index >= 0) {
                    GliderDefn Glider = GS.Data.get(Index);
                    TextView name = (TextView) view.findViewById(R.id.title);
                    name.setText(Glider.Name());
                    summary = (TextView) view.findViewById(R.id.summary);
                    summary.setText(Glider.Summary());
                    Switch on_off = (Switch) view.findViewById(R.id.on_off);
                    // Only the current glider's switch ends up checked. setChecked fires the
                    // switch listener only when the state changes, and that listener stores the
                    // same CurrentGliderIndex this loop compares against, so the nested UpdateUI
                    // it triggers leaves the selection unchanged.
                    if (GS.CurrentGliderIndex == i)
                        on_off.setChecked(true);
                    else
                        on_off.setChecked(false);
                }
            }

            //prefOGNID
            {
                String pilotOGNID = prefs.getString("prefOGNID", "");
                String Summary = pilotOGNID;
                boolean pilotOGNID_unset = Summary.isEmpty();
                if (pilotOGNID_unset)
                    Summary = "Glider ICAO hex code not set";
                boolean ognEnabled = prefs.getBoolean("prefEnableOGN", false);
                OGNSwitch.setChecked(ognEnabled);
                // As with the other services, the switch only shows once an ID is stored.
                OGNSwitch.setVisibility(pilotOGNID_unset? View.INVISIBLE : View.VISIBLE);
                summary = (TextView) Views.get(OGNView).findViewById(R.id.summary);
                summary.setText(Summary);
            }
        }

        /**
         * The row gets no click listener of its own. A tap reaches ClickItem through the
         * ListView's item click as VALUE_CMD, which opens the pilot name dialog.
         */
        void add_ValueView(String value, String title, String summary)
        {
            View view = Owner.getActivity().getLayoutInflater().inflate(R.layout.glider_list_value, null);
            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(title);
            TextView summaryView = (TextView)view.findViewById(R.id.summary);
            summaryView.setText(summary);
            view.setTag(VALUE_CMD);
            Views.add(view);
        }
        /**
         * Returns the row's position so UpdateUI can find its summary later. The row's own click
         * listener opens the account dialog, and the switch writes the enable flag straight to
         * preferences.
         */
        int add_GlideportValueView(String value, String title, String summary)
        {
            View view = Owner.getActivity().getLayoutInflater().inflate(R.layout.glideport_list_value, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { Owner.ClickItem(GLIDEPORT_VALUE_CMD); }
            });
            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(title);
            TextView summaryView = (TextView)view.findViewById(R.id.summary);
            summaryView.setText(summary);
            GlidePortSwitch = (Switch) view.findViewById(R.id.on_off);
            GlidePortSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Owner.getActivity());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("prefEnableGlideport", isChecked);
                    edit.apply();
                    // Refreshes from preferences so the list matches the flag just stored.
                    UpdateUI();
                }
            });
            view.setTag(GLIDEPORT_VALUE_CMD);
            Views.add(view);
            return Views.size()-1;
        }

        int add_SkyLinesValueView(String value, String title, String summary)
        {
            // Same layout and wiring as the GlidePort row; only the command code, the switch field
            // and the preference key differ.
            View view = Owner.getActivity().getLayoutInflater().inflate(R.layout.glideport_list_value, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { Owner.ClickItem(SKYLINES_VALUE_CMD); }
            });
            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(title);
            TextView summaryView = (TextView)view.findViewById(R.id.summary);
            summaryView.setText(summary);
            SkyLinesSwitch = (Switch) view.findViewById(R.id.on_off);
            SkyLinesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Owner.getActivity());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("prefEnableSkyLines", isChecked);
                    edit.apply();
                    UpdateUI();
                }
            });
            view.setTag(SKYLINES_VALUE_CMD);
            Views.add(view);
            return Views.size()-1;
        }

        int add_OGNValueView(String value, String title, String summary)
        {
            // Same layout and wiring again, for OGN, with its own command code and enable key.
            View view = Owner.getActivity().getLayoutInflater().inflate(R.layout.glideport_list_value, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { Owner.ClickItem(OGN_VALUE_CMD); }
            });
            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(title);
            TextView summaryView = (TextView)view.findViewById(R.id.summary);
            summaryView.setText(summary);
            OGNSwitch = (Switch) view.findViewById(R.id.on_off);
            OGNSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Owner.getActivity());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("prefEnableOGN", isChecked);
                    edit.apply();
                    UpdateUI();
                }
            });
            view.setTag(OGN_VALUE_CMD);
            Views.add(view);
            return Views.size()-1;
        }

        void add_HeaderView(String title)
        {
            View view = Owner.getActivity().getLayoutInflater().inflate(R.layout.glider_list_header, null);
            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(title);
            // ClickItem has no branch for NO_CMD, so tapping a header does nothing.
            view.setTag(NO_CMD);
            // Hide previous divider
            if (Views.size()>0)
            {
                // The row above a new header loses its divider, so a section does not end with a
                // line right before the next header; a row whose layout has no divider is left as
                // it is.
                View prev_row = Views.get(Views.size()-1);
                View divider = prev_row.findViewById(R.id.divider);
                if (divider != null)
                    divider.setVisibility(View.INVISIBLE);
            }
            Views.add(view);
        }
        void add_NewGliderView()
        {
            View view = Owner.getActivity().getLayoutInflater().inflate(R.layout.glider_list_add, null);
            // Has no listener of its own; a tap reaches ClickItem through the ListView as
            // ADD_GLIDER_CMD.
            view.setTag(ADD_GLIDER_CMD);
            Views.add(view);
        }
        void add_GliderView(int Index)
        {
            // The glider's index is stored both on the row, for clicks, and on its switch, for
            // selection changes.
            View view = Owner.getActivity().getLayoutInflater().inflate(R.layout.glider_list_glider, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { int Cmd = (Integer)v.getTag(); Owner.ClickItem(Cmd); }
            });
            Switch on_off = (Switch)view.findViewById(R.id.on_off);
            on_off.setTag(Index);
            on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a switch makes that glider current. Unchecking clears the selection
                    // only if it was this glider, so the uncheck UpdateUI applies to the old row
                    // after another glider is picked does not undo the new choice.
                    int Index = (Integer)buttonView.getTag();
                    if (isChecked)
                        GS.CurrentGliderIndex = Index;
                    else if (GS.CurrentGliderIndex == Index)
                        GS.CurrentGliderIndex = -1;
                    GS.PutPreferences(Owner.getActivity());
                    UpdateUI();
                }
            });

            view.setTag(Index);
            // Index must equal the number of glider rows already present, or the rows would fall
            // out of order with their tags.
            Views.add(FirstGliderView + Index, view);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the adapter is built, so the rows read the current flight's values from
        // preferences.
        LoadPreferences();

        View view = inflater.inflate(R.layout.activity_email_settings, container, false);

        List = (ListView)view.findViewById(R.id.list);
        adapter = new GliderListAdapter(this);
        List.setAdapter(adapter);
        List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without a click listener of their own arrive here, with their tag as the
                // command.
                ClickItem((Integer)view.getTag());
            }
        });

        return view;
    }

    /**
     * Dispatches on a row tag: negative codes open the matching dialog or activity, and any value
     * from 0 upward edits the glider at that index. NO_CMD matches no branch and does nothing.
     */
    private void ClickItem(int Index) {
        if (Index == GLIDER_SETUP_CMD)
        {
            Intent intent = new Intent(getActivity(), GliderActivity.class);
            startActivity(intent);
        }
        // Pilot name
        else if (Index == VALUE_CMD)
        {
            NameDialog dialog = new NameDialog();
            dialog.Owner = this;
            dialog.Title = "Name";
            dialog.PrefKey = "prefPilotName";
            dialog.show(getActivity().getSupportFragmentManager(), "namedialog");
        }
        // Glideport
        else if (Index == GLIDEPORT_VALUE_CMD)
        {
            EmailDialog dialog = new EmailDialog();
            dialog.Title = "GlidePort.aero account";
            // The dialog starts from the stored email; its answer comes back through
            // emailSelected.
            dialog.StartupEmail = prefPilotEmail();
            dialog.mOnInputListener = this;
            dialog.show(getActivity().getSupportFragmentManager(), "emaildialog");
        }
        // Skylines
        else if (Index == SKYLINES_VALUE_CMD)
        {
            SkyLinesTrackingIDDialog dialog = new SkyLinesTrackingIDDialog();
            dialog.Title = "SkyLines live tracking key";
            // The key entered here comes back through trackingIDSelected.
            dialog.StartupTrackingKey = prefSkyLinesTrackingKey();
            dialog.mOnResultListener = this;
            dialog.show(getActivity().getSupportFragmentManager(), "trackingid");
        }
        else if (Index == OGN_VALUE_CMD)
        {
            OGNIDDialog dialog = new OGNIDDialog();
            dialog.Title = "OGN Glidernet.org ID";
            dialog.StartupOGNID = prefOGNID();
            dialog.StartupOGNServer = prefOGNServer();

            dialog.show(getActivity().getSupportFragmentManager(), "ognid");

            // Registered against this fragment's lifecycle and keyed by the dialog; a later click
            // registers it again under the same key. An empty ID turns OGN off.
            getActivity().getSupportFragmentManager().setFragmentResultListener(OGNIDDialog.OGNIDDialog_requestKey, this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(String requestKey, Bundle result) {
                    if (requestKey.equals(OGNIDDialog.OGNIDDialog_requestKey))
                    {
                        String New_ID = result.getString("ognid");
                        String New_Server = result.getString("ognserver");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("prefOGNID", New_ID);
                        edit.putString("prefOGNServer", New_Server);
                        edit.putBoolean("prefEnableOGN", !New_ID.isEmpty());
                        edit.apply();
                        UpdateUI();
                    }
                }
            });

        }

        // Add a new glider
        else if (Index == ADD_GLIDER_CMD)
        {
            // Clears the "Add_" slot first so the details screen starts empty. On return, onResume
            // calls UpdateUI, which appends the glider only if its ID was filled in.
            GliderDefn Temp = new GliderDefn();
            Temp.PutPreferences(getActivity(), "Add_");
            Intent intent = new Intent(getActivity(), GliderDetailsActivity.class);
            intent.putExtra("Prefix", "Add_");
            startActivity(intent);
        }
        // Edit an existing glider
        else if (Index >= 0)
        {
            Intent intent = new Intent(getActivity(), GliderDetailsActivity.class);
            // For example, the glider at index 2 is edited under the prefix "Glider_2".
            intent.putExtra("Prefix", "Glider_" + Index);
            startActivity(intent);
        }
    }

    private String prefPilotEmail() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getString("prefPilotEmail", "");
    }
    private long prefSkyLinesTrackingKey()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getLong("prefSkyLinesTrackingKey", 0);
    }
    private String prefOGNID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getString("prefOGNID", "");
    }
    private String prefOGNServer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getString("prefOGNServer", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up changes made while another activity, such as GliderDetailsActivity, was in
        // front.
        UpdateUI();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Preference edits made on this screen reach the current flight when the fragment stops.
        SavePreferences();
    }

    // Copy the preferences into the current flight
    private void SavePreferences()
    {
        IGCDroidApplication app = (IGCDroidApplication)getActivity().getApplicationContext();
        app.PreferencesToCurrent();
    }
    /**
     * The reverse of SavePreferences: it puts the current flight's values into preferences before
     * the list reads them.
     */
    private void LoadPreferences()
    {
        IGCDroidApplication app = (IGCDroidApplication)getActivity().getApplicationContext();
        app.CurrentToPreferences();
    }
    void UpdateUI() {
        // List is null until onCreateView has run, and the adapter is created in the same place,
        // so a call before then does nothing.
        if (this.List != null) {
            adapter.UpdateUI();
            // Posted instead of called directly, so the list learns of the change after the
            // current callback, such as a switch listener, has returned.
            List.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void emailSelected(String email, String summary) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("prefPilotEmail", email);
        // An empty email stores no account and turns GlidePort off; any other email turns it on.
        edit.putBoolean("prefEnableGlideport", !email.isEmpty());
        edit.apply();
        UpdateUI();
    }
    @Override
    public void trackingIDSelected(long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("prefSkyLinesTrackingKey", value);
        // A key of 0 turns SkyLines off, and UpdateUI then shows it as not set.
        edit.putBoolean("prefEnableSkyLines", !(value==0));
        edit.apply();
        UpdateUI();
    }
}
