/*
 * Lists the user's email notification rules, kept in preferences through NotifyRuleSet, as a
 * header row, one row per rule and an add row. Each row view carries an Integer tag: a negative
 * command for the header and add rows, or the rule's index for a rule row. ClickItem dispatches on
 * that tag to open EmailRuleActivity with a preference prefix: "Add_" for a new rule, or "Notify_"
 * plus the index for an existing one. The adapter builds all row views itself. On every resume,
 * UpdateUI reloads the rules, adopts a rule saved under "Add_", drops rules without an address,
 * saves if anything changed, and resizes and refreshes the rule rows.
 */
package com.calvonor.igcdroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Settings screen of user's email addresses
 */
public class EmailSettingsActivity extends AppCompatActivity
{
    /**
     * Command tags are negative so they can never equal a rule index, which starts at 0.
     */
    static final int NO_CMD = -1;
    static final int ADD_EMAIL_CMD = -2;
    ListView List  = null;
    MyListAdapter adapter = null;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_email_settings);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List = (ListView) findViewById (R.id.list);
        adapter = new MyListAdapter (this);
        List.setAdapter (adapter);

        List.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // The row view's tag decides the action, not the list position.
                ClickItem((Integer) view.getTag ());
            }
        });
    }

    void ClickItem (int action)
    {
        switch (action)
        {
            case NO_CMD:
                break;

            case ADD_EMAIL_CMD:
                {
                    NotifyRule add = new NotifyRule ();
                    // Clears the "Add_" slot with an empty rule so the editor starts blank;
                    // UpdateUI later adopts the slot only if an address was saved into it.
                    add.PutPreferences (this, "Add_");

                    Intent setup = new Intent (EmailSettingsActivity.this, EmailRuleActivity.class);
                    setup.putExtra("Prefix", "Add_");
                    startActivity (setup);
                }
                break;

            default:            // must be an existing rule to edit
                // Guards against any other negative tag reaching the rule editor.
                if (action >= 0)
                {
                    Intent setup = new Intent (EmailSettingsActivity.this, EmailRuleActivity.class);
                    setup.putExtra("Prefix", "Notify_" + action);
                    startActivity (setup);
                }
                break;
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        // Refreshing here picks up rules added or changed in EmailRuleActivity when the user comes
        // back.
        UpdateUI ();
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
    }

    public void UpdateUI ()
    {
        if(List !=null)
        {
            adapter.UpdateUI ();        // prepare list data

            // Posting defers the change notice to the list's message queue on the UI thread, after
            // the row data has been rebuilt.
            List.post (new Runnable()
            {
                @Override
                public void run ()
                {
                    adapter.notifyDataSetChanged ();
                }
            });
        }
    }

    /******************************************************************************************************************
     * sets up and fills the settings list
     */
    public static class MyListAdapter extends BaseAdapter
    {
        private final EmailSettingsActivity context;
        IGCDroidApplication App = null;
        NotifyRuleSet RS;
        /**
         * All rows in display order; with three rules this is header, rule 0, rule 1, rule 2, add
         * row, with FirstRuleView 1 and RuleViewCount 3.
         */
        ArrayList<View> Views = new ArrayList<View> ();
        int FirstRuleView = 0;
        int RuleViewCount = 0;

        /******************************************************************************************************************
         * called once to set up the list data
         */
        public MyListAdapter (EmailSettingsActivity context)
        {
            this.context = context;

            RS = new NotifyRuleSet (context);
            App = (IGCDroidApplication) context.getApplicationContext ();

            add_HeaderView ("Email rules");
            // The header occupies index 0, so rule rows start at index 1.
            FirstRuleView = Views.size ();
            for (int i=0; i<RS.Data.size (); i++)
            {
                add_RuleView (i);
                RuleViewCount++;
            }
            add_NewRuleView ();

            // populate data
            UpdateUI ();
        }

        /******************************************************************************************************************
         * enables or disables a view and all of its children
         */
        public void recursiveLoopChildren_setEnabled (View view, boolean enable)
        {
            // Only leaf views are enabled or disabled; the containers themselves keep their own
            // state.
            if (view instanceof ViewGroup)
            {
                ViewGroup container = (ViewGroup) view;
                for (int i = container.getChildCount () - 1; i >= 0; i--)
                {
                    View child = container.getChildAt (i);
                    recursiveLoopChildren_setEnabled (child, enable);
                }
            }
            else
            {
                view.setEnabled (enable);
            }
        }

        /******************************************************************************************************************
         * called when the GUI is to be updated, can be called several times
         */
        void UpdateUI ()
        {
            // Rebuilding from preferences discards any in-memory rule changes, so every edit must
            // be saved before this runs.
            RS = new NotifyRuleSet(context);        // update from Preferences
            NotifyRule rule = new NotifyRule ();
            rule.FromPreferences (context, "Add_");

            boolean changed = false;

            // A non-empty address in the "Add_" slot means the editor saved a new rule; it is
            // appended as the last rule, and the slot is reset so the rule is not added twice.
            if (!rule.eMailAddress.isEmpty())
            {
                RS.Data.add(rule);
                rule = new NotifyRule ();
                rule.PutPreferences (context, "Add_");
                changed = true;
            }

            // Walking backwards keeps the indices of unvisited rules valid when one is removed.
            for (int i=RS.Data.size()-1; i>=0; i--)
            {
                rule = RS.Data.get(i);
                if (rule.eMailAddress.isEmpty())
                {
                    RS.Data.remove (i);
                    changed = true;
                }
            }

            if(changed)
                RS.PutPreferences (context);

            // fix the rule count if a rule change
            while (RuleViewCount > RS.Data.size ())
            {
                // Rule rows are tagged 0 to RuleViewCount-1 in order, so trimming from the end
                // keeps each remaining tag equal to its rule index; with 3 rows and 2 rules this
                // removes Views[3], the row tagged 2.
                Views.remove (FirstRuleView + RuleViewCount-1);
                RuleViewCount--;
            }
            while (RuleViewCount < RS.Data.size ())
            {
                // The new row takes the next index and is inserted just before the add row.
                add_RuleView (RuleViewCount);
                RuleViewCount++;
            }

            // refresh each rule view
            for (int i=0; i<RuleViewCount; i++)
            {
                View parent = Views.get (FirstRuleView + i);
                int RuleID = (Integer) parent.getTag ();        // tag is the rule number, not the list index
                if (RuleID >= 0)
                {
                    rule = RS.Data.get (RuleID);
                    ((TextView) parent.findViewById (R.id.title)).setText (rule.Name ());
                    ((TextView) parent.findViewById (R.id.summary)).setText (rule.Summary ());
                    ((Switch) parent.findViewById (R.id.on_off)).setChecked (rule.MasterOnOff);
                }
            }
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            // Rows are prebuilt, so convertView is ignored and each position returns its own
            // stored view.
            return Views.get (position);
        }

        public void add_HeaderView (String Labels)
        {
            View header = context.getLayoutInflater ().inflate (R.layout.email_settings_list_header, null);
            ((TextView) header.findViewById (R.id.title)).setText (Labels);

            // NO_CMD makes a header click do nothing.
            header.setTag (NO_CMD);
            Views.add (header);
        }

        public void add_NewRuleView ()
        {
            View email = context.getLayoutInflater ().inflate (R.layout.email_settings_list_add, null);
            email.setTag (ADD_EMAIL_CMD);
            Views.add (email);
        }

        public void add_RuleView (final int RuleID)
        {
            View email = context.getLayoutInflater ().inflate (R.layout.email_settings_list_email, null);
            email.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    context.ClickItem ((Integer) v.getTag ());
                }
            });

            Switch onOff = (Switch) email.findViewById (R.id.on_off);
            // The switch carries the rule index so the listener can find and save its rule.
            onOff.setTag (RuleID);
            onOff.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
            {
                @Override
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
                {
                    int ruleIndex = (int) buttonView.getTag ();
                    NotifyRule rule = RS.Data.get (ruleIndex);

                    // The equality check ignores changes that match the stored state, such as
                    // setChecked in UpdateUI, so a refresh neither saves again nor recurses.
                    if (rule.MasterOnOff != isChecked)
                    {
                        rule.MasterOnOff = isChecked;
                        // Saving under "Notify_" plus the index matches the key the editor uses,
                        // and UpdateUI then rereads the rule from preferences.
                        rule.PutPreferences (buttonView.getContext (), "Notify_" + ruleIndex);
                        UpdateUI ();        // prepare list data
                    }
                }
            });
            email.setTag (RuleID);

            // Inserting at FirstRuleView plus the index places the row in rule order; in the
            // constructor this is simply an append, made before the add row exists.
            Views.add (FirstRuleView + RuleID, email);
        }

        @Override
        public int getCount ()
        {
            return Views.size ();
        }

        @Override
        public Object getItem (int position)
        {
            return null;
        }

        @Override
        public long getItemId (int position)
        {
            // The ID is the row tag: -1 for the header, -2 for the add row, otherwise the rule
            // index.
            return (Integer) Views.get (position).getTag ();
        }

        @Override
        public int getViewTypeCount ()
        {
            return (1);
        }

        @Override
        public int getItemViewType (int position)
        {
            return (0);
        }

    }

    /******************************************************************************************************************
     * Callback for when an option item is clicked
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The action-bar up arrow behaves like the back button.
        if (item.getItemId () == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected (item);
    }
}
